/*
 * Static helpers for an Android app. They cover screen size and dp conversion, an identifier that
 * is generated once and kept in SharedPreferences, external-storage paths and JPEG saving, runtime
 * permission requests and checks, location state, traffic counters, soft keyboard control and
 * click debouncing. requestPermission builds the list of permissions that are not yet granted and
 * hands it to requestPermissions. For each permission it asks for, requestPermissions stores a
 * flag under "key_" plus the permission name. hasAppliedStoragePermissions and
 * hasAppliedLocationPermissions read those same flags. The identifier and the click timestamps
 * live in static fields shared by all callers.
 */
package com.lanlefen.nlib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.lanlefen.nlib.SignaturesMsg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class AndroidUtil {
    private static final String TAG = "AndroidUtil";
    /**
     * These three constants are the return codes of isLocationEnable. 0 means a provider is on and
     * the permissions are held, 1 means a provider is on but permissions are missing, and 2 means
     * both the GPS and network providers are off.
     */
    public static final int LOCATION_ON_ENABLE = 0;
    public static final int LOCATION_ON_DISABLE = 1;
    public static final int LOCATION_OFF = 2;
    private static final String UNIQUEID_SUFFIX = "ABCDEFABCDEF";
    /**
     * In-memory cache of the identifier; once getDeviceUniqueId has set it, later calls return it
     * without reading SharedPreferences.
     */
    private static String uniqueId;

    /**
     * Fills the Point with the default display size in pixels. From API 13 it uses
     * Display.getSize, and below that the older getWidth and getHeight; "window" is the window
     * service name.
     */
    public static Point getDeviceSize(Context context) {
        Point outSize = new Point(0, 0);
        if (Build.VERSION.SDK_INT >= 13) {
            ((WindowManager) context.getSystemService("window")).getDefaultDisplay().getSize(outSize);
        } else {
            Display display = ((WindowManager) context.getSystemService("window")).getDefaultDisplay();
            outSize.x = display.getWidth();
            outSize.y = display.getHeight();
        }
        return outSize;
    }

    /**
     * Resolves the identifier in three steps: the static cache, then the value stored under
     * key_device_unique_id, then a fresh value. The fresh value is a random UUID, a dash and the
     * current millisecond time, and it is stored so later launches reuse it.
     */
    public static String getDeviceUniqueId(Context context) {
        if (!TextUtils.isEmpty(uniqueId)) {
            Log.d(TAG, "uniqueId=" + uniqueId);
            return uniqueId;
        }
        SharedPreHelper sharedPreHelper = new SharedPreHelper(context);
        uniqueId = (String) sharedPreHelper.getSharedPreference("key_device_unique_id", "");
        if (!TextUtils.isEmpty(uniqueId)) {
            Log.d(TAG, "sp uniqueId=" + uniqueId);
            return uniqueId;
        }
        uniqueId = getUUID() + "-" + System.currentTimeMillis();
        Log.d(TAG, "getUUID uniqueId=" + uniqueId);
        sharedPreHelper.put("key_device_unique_id", uniqueId);
        return uniqueId;
    }

    public static String getDeviceName() {
        Build build = new Build();
        return Build.MODEL;
    }

    /**
     * True only when the map has a key equal to this device's identifier; a null map gives false.
     * The call may create and persist the identifier as a side effect.
     */
    public static boolean isThis(Context context, HashMap devices) {
        if (devices == null) {
            return false;
        }
        return devices.containsKey(getDeviceUniqueId(context));
    }

    /**
     * Compares the identifier with devIp by string equality, so a null devIp gives false.
     */
    public static boolean isCurrentDevice(Context context, String devIp) {
        return getDeviceUniqueId(context).equals(devIp);
    }

    /**
     * Broadcasts a media scanner request for the file and returns before the scan runs. The
     * class-level lock only serializes sending the broadcast.
     */
    public static synchronized void scanFileAsync(Context context, String filePath) {
        Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        scanIntent.setData(Uri.fromFile(new File(filePath)));
        context.sendBroadcast(scanIntent);
    }

    public static Uri getUriForFile(Context context, String authority, File file) {
        Uri uri;
        if (context == null || file == null) {
            throw new NullPointerException();
        } else if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(context.getApplicationContext(), authority, file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    /**
     * Unit 1 is COMPLEX_UNIT_DIP, so the value is multiplied by the display density and then
     * truncated. At density 2.0, 10dp gives 20 and 10.3dp also gives 20, because 20.6 is
     * truncated.
     */
    public static int dip2px(Context context, float dpValue) {
        return (int) TypedValue.applyDimension(1, dpValue, context.getResources().getDisplayMetrics());
    }

    /**
     * Returns null for an empty path, a missing file, an exception during decoding, or data
     * BitmapFactory cannot decode.
     */
    public static Bitmap getLoacalBitmap(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        if (new File(url).exists()) {
            try {
                return BitmapFactory.decodeStream(new FileInputStream(url));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Appends path to the primary external storage root and creates the directories if needed. The
     * path is returned even when mkdirs fails, which is only logged. When storage is not mounted,
     * an empty string is returned.
     */
    public static String getFilePath(String path) {
        boolean islog;
        String sdDir = "";
        String state = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if (state.equals("mounted")) {
            sdDir = Environment.getExternalStorageDirectory().toString();
        }
        if (!TextUtils.isEmpty(sdDir)) {
            sdDir = sdDir + File.separator + path;
        }
        File dest = new File(sdDir);
        if (!dest.exists()) {
            islog = dest.mkdirs();
        } else {
            islog = true;
        }
        if (!islog) {
            Log.d("LogToFileUtil", "sd卡不可用或者没有权限等原因导致无法创建目录");
        }
        return sdDir;
    }

    /**
     * Does nothing for a null bitmap or when no app-specific external path can be made. The bitmap
     * is compressed in memory to JPEG at quality 90, and any existing file at the path is deleted.
     * The bytes are then copied to a new file, and an IOException is printed and otherwise
     * ignored.
     */
    public static void saveImageToSDCard(Context context, Bitmap bitmap, String dirName, String fileName) {
        if (bitmap == null) {
            return;
        }
        String logFilePath = "";
        if (Environment.getExternalStorageState().equals("mounted")) {
            logFilePath = getExternalFilePath(context, dirName, fileName);
        }
        if (TextUtils.isEmpty(logFilePath)) {
            LogUtil.d("getExternalFilePath = null");
            return;
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
        byte[] bytes = os.toByteArray();
        ByteArrayInputStream is = new ByteArrayInputStream(bytes);
        try {
            File file = new File(logFilePath);
            if (file.exists()) {
                file.delete();
            }
            FileOutputStream fos = new FileOutputStream(file);
            byte[] buff = new byte[1024];
            // Copies 1024 bytes at a time; read returns -1 once the in-memory stream is exhausted,
            // which ends the loop.
            while (true) {
                int len = is.read(buff);
                if (len <= 0) {
                    break;
                }
                fos.write(buff, 0, len);
            }
            is.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the app's external files directory for dirName, creating it if absent. It returns
     * null when context is null, storage is not mounted, the system gives no directory, or
     * creation fails.
     */
    public static File mkExternalFileDir(Context context, String dirName) {
        if (context == null || !Environment.getExternalStorageState().equals("mounted")) {
            return null;
        }
        File file = context.getExternalFilesDir(dirName);
        String logFilePath = file == null ? "" : file.getAbsolutePath();
        if (TextUtils.isEmpty(logFilePath)) {
            return null;
        }
        File dest = new File(logFilePath);
        Log.d("mkExternalFileDir", "dest.exists" + dest.exists() + " path:" + logFilePath);
        if (dest.exists() || dest.mkdirs()) {
            return dest;
        }
        Log.d("LogToFileUtil", "sd卡不可用或者没有权限等原因导致无法创建目录");
        return null;
    }

    /**
     * Does the same lookup and creation as mkExternalFileDir but returns a string. It gives the
     * directory path when fileName is empty, the directory plus a separator plus fileName
     * otherwise, and an empty string on any failure. saveImageToSDCard treats that empty string as
     * a signal not to write.
     */
    public static String getExternalFilePath(Context context, String dirName, String fileName) {
        File file;
        String logFilePath = "";
        boolean islog = false;
        if (Environment.getExternalStorageState().equals("mounted") && context != null && (file = context.getExternalFilesDir(dirName)) != null) {
            logFilePath = file.getAbsolutePath();
        }
        if (!TextUtils.isEmpty(logFilePath)) {
            File destDir = new File(logFilePath);
            islog = destDir.exists();
            if (!islog) {
                islog = destDir.mkdirs();
            }
        }
        if (!islog) {
            Log.d("getExternalFilePath", "sd卡不可用或者没有权限,创建目录失败");
            return "";
        } else if (TextUtils.isEmpty(fileName)) {
            return logFilePath;
        } else {
            return logFilePath + File.separator + fileName;
        }
    }

    /**
     * API 29 is Android 10 (Q); the permission code below uses it as the point where
     * WRITE_EXTERNAL_STORAGE and READ_EXTERNAL_STORAGE stop being requested or checked.
     */
    public static boolean isAndroidQ() {
        return Build.VERSION.SDK_INT >= 29;
    }

    /**
     * On API 29 and above the name gets a Pictures/ prefix, so "cam" becomes "Pictures/cam"; below
     * that, the name is returned unchanged.
     */
    public static String getAlbumPath(String dirName) {
        return isAndroidQ() ? "Pictures" + File.separator + dirName : dirName;
    }

    /**
     * 0 is PackageManager.PERMISSION_GRANTED. Below API 23 permissions are granted at install
     * time, so the method returns true there without checking.
     */
    public static boolean isPermissionGranted(Activity activity, String permission) {
        return Build.VERSION.SDK_INT < 23 || activity.checkSelfPermission(permission) == 0;
    }

    /**
     * Storage-only form of requestPermission; the activity's permission-result callback receives
     * code.
     */
    public static void requestWritePermission(Activity activity, int code) {
        requestPermission(activity, false, true, code);
    }

    /**
     * Collects only permissions not yet granted. The location flag adds coarse and fine location,
     * plus Bluetooth scan and connect on API 31+, matching hasLocationPermission. The write flag
     * adds WRITE_EXTERNAL_STORAGE below API 29, both READ_MEDIA permissions on 33+, and
     * READ_EXTERNAL_STORAGE below 29. Example: on API 30 with only the write flag nothing is
     * added.
     */
    public static void requestPermission(Activity activity, boolean isRequestLocationPermission, boolean isRequestWritePermission, int code) {
        ArrayList<String> neededPermissions = new ArrayList<>();
        if (isRequestLocationPermission) {
            boolean isNeedCoarsePermission = !isPermissionGranted(activity, "android.permission.ACCESS_COARSE_LOCATION");
            boolean isNeedFinePermission = !isPermissionGranted(activity, "android.permission.ACCESS_FINE_LOCATION");
            if (isNeedCoarsePermission) {
                neededPermissions.add("android.permission.ACCESS_COARSE_LOCATION");
            }
            if (isNeedFinePermission) {
                neededPermissions.add("android.permission.ACCESS_FINE_LOCATION");
            }
            if (Build.VERSION.SDK_INT >= 31) {
                boolean isNeedBlueScanPermission = !isPermissionGranted(activity, "android.permission.BLUETOOTH_SCAN");
                boolean isNeedBlueConnectPermission = !isPermissionGranted(activity, "android.permission.BLUETOOTH_CONNECT");
                if (isNeedBlueScanPermission) {
                    neededPermissions.add("android.permission.BLUETOOTH_SCAN");
                }
                if (isNeedBlueConnectPermission) {
                    neededPermissions.add("android.permission.BLUETOOTH_CONNECT");
                }
            }
        }
        if (isRequestWritePermission) {
            if (!isAndroidQ() && !isPermissionGranted(activity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                neededPermissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
            }
            if (Build.VERSION.SDK_INT >= 33) {
                boolean isNeedImagePermission = !isPermissionGranted(activity, "android.permission.READ_MEDIA_IMAGES");
                boolean isNeedVideoPermission = !isPermissionGranted(activity, "android.permission.READ_MEDIA_VIDEO");
                if (isNeedImagePermission) {
                    neededPermissions.add("android.permission.READ_MEDIA_IMAGES");
                }
                if (isNeedVideoPermission) {
                    neededPermissions.add("android.permission.READ_MEDIA_VIDEO");
                }
            } else if (!isAndroidQ() && !isPermissionGranted(activity, "android.permission.READ_EXTERNAL_STORAGE")) {
                neededPermissions.add("android.permission.READ_EXTERNAL_STORAGE");
            }
        }
        int length = neededPermissions.size();
        LogUtil.localLog("requestPermission size=", Integer.valueOf(length));
        // An empty list skips the request, so no dialog appears.
        if (length > 0) {
            requestPermissions(activity, neededPermissions.toArray(new String[length]), code);
        }
    }

    /**
     * Skips any permission whose "key_" flag is already set, and sets the flag for the rest before
     * asking. As a result, each permission reaches the system dialog at most once through this
     * method, even if it is denied; later calls for it do nothing.
     */
    private static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        SharedPreHelper spHelper = new SharedPreHelper(activity);
        ArrayList<String> items = new ArrayList<>();
        for (String key : permissions) {
            boolean isApplied = ((Boolean) spHelper.getSharedPreference("key_" + key, false)).booleanValue();
            if (!isApplied) {
                spHelper.put("key_" + key, true);
                items.add(key);
            }
        }
        int len = items.size();
        if (len > 0) {
            ActivityCompat.requestPermissions(activity, items.toArray(new String[len]), requestCode);
        }
    }

    /**
     * Reports whether the storage request was made before, using the flags set by
     * requestPermissions, not whether it was granted. On API 33+ it reads the READ_MEDIA_IMAGES
     * flag, and on API 23 to 28 the WRITE_EXTERNAL_STORAGE flag. At every other level it returns
     * true.
     */
    public static boolean hasAppliedStoragePermissions(Context context) {
        SharedPreHelper spHelper = new SharedPreHelper(context);
        boolean isApplied = true;
        if (Build.VERSION.SDK_INT >= 33) {
            isApplied = ((Boolean) spHelper.getSharedPreference("key_android.permission.READ_MEDIA_IMAGES", false)).booleanValue();
        } else if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 29) {
            isApplied = ((Boolean) spHelper.getSharedPreference("key_android.permission.WRITE_EXTERNAL_STORAGE", false)).booleanValue();
        }
        return isApplied;
    }

    /**
     * API 33+ needs both media permissions; API 29 to 32 count reading as allowed without any
     * permission; below 29, READ_EXTERNAL_STORAGE decides.
     */
    private static boolean hasReadStoragePermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= 33) {
            if (isPermissionGranted(activity, "android.permission.READ_MEDIA_IMAGES") && isPermissionGranted(activity, "android.permission.READ_MEDIA_VIDEO")) {
                return true;
            }
            return false;
        } else if (isAndroidQ()) {
            return true;
        } else {
            return isPermissionGranted(activity, "android.permission.READ_EXTERNAL_STORAGE");
        }
    }

    /**
     * The read check must pass first; on API 29+ that is enough, while below 29
     * WRITE_EXTERNAL_STORAGE must also be granted.
     */
    public static boolean hasWriteStoragePermission(Activity activity) {
        boolean read = hasReadStoragePermission(activity);
        LogUtil.d("hasWriteStoragePermission", Boolean.valueOf(read));
        if (!read) {
            return false;
        }
        if (isAndroidQ()) {
            return true;
        }
        return isPermissionGranted(activity, "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /**
     * Returns LOCATION_OFF (2) when neither the gps nor the network provider is enabled. Otherwise
     * it returns LOCATION_ON_ENABLE (0) or LOCATION_ON_DISABLE (1), depending on
     * hasLocationPermission.
     */
    public static int isLocationEnable(Activity activity) {
        LocationManager locationManager = (LocationManager) activity.getSystemService("location");
        boolean isGpsProvider = locationManager.isProviderEnabled("gps");
        boolean isNetworkProvider = locationManager.isProviderEnabled("network");
        if (!isGpsProvider && !isNetworkProvider) {
            return 2;
        }
        return hasLocationPermission(activity) ? 0 : 1;
    }

    /**
     * Tells whether ACCESS_FINE_LOCATION has been asked for before, from the flag set by
     * requestPermissions, not whether it is granted; below API 23 it returns true.
     */
    public static boolean hasAppliedLocationPermissions(Context context) {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        SharedPreHelper spHelper = new SharedPreHelper(context);
        boolean isApplied = ((Boolean) spHelper.getSharedPreference("key_android.permission.ACCESS_FINE_LOCATION", false)).booleanValue();
        return isApplied;
    }

    /**
     * Both coarse and fine location must be granted, and on API 31+ Bluetooth scan and connect as
     * well; if any one is missing the result is false.
     */
    public static boolean hasLocationPermission(Activity activity) {
        int hasFineLocation;
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        int hasCoarseLocation = activity.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION");
        if (hasCoarseLocation != 0 || (hasFineLocation = activity.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION")) != 0) {
            return false;
        }
        if (Build.VERSION.SDK_INT < 31) {
            return true;
        }
        int hasBlueScan = activity.checkSelfPermission("android.permission.BLUETOOTH_SCAN");
        int hasBlueConnect = activity.checkSelfPermission("android.permission.BLUETOOTH_CONNECT");
        if (hasBlueScan != 0 || hasBlueConnect != 0) {
            return false;
        }
        return true;
    }

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Returns the manifest versionName, or the literal "version name" if the package lookup
     * throws.
     */
    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "version name";
        }
    }

    /**
     * Builds a worker thread that samples received bytes, sleeps for one second, samples again and
     * turns the difference into KB per second.
     */
    public static void netSpeed(final Context context) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    long start_time = System.currentTimeMillis();
                    long netSize = AndroidUtil.getUsedNetSize(context);
                    Thread.sleep(1000);
                    // Multiplies the byte delta by 1000 and divides by elapsed ms times 1024,
                    // giving KB/s: 204800 bytes over 1000 ms gives 204800*1000/(1000*1024) = 200.
                    long result = ((AndroidUtil.getUsedNetSize(context) - netSize) * 1000) / ((System.currentTimeMillis() - start_time) * 1024);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns the bytes received by this app's uid. TrafficStats returns -1 (UNSUPPORTED) where
     * the counters are missing, and that is mapped to 0.
     */
    public static long getUsedNetSize(Context context) {
        int uid = context.getApplicationInfo().uid;
        if (TrafficStats.getUidRxBytes(uid) == -1) {
            return 0;
        }
        return TrafficStats.getUidRxBytes(uid);
    }

    /**
     * Uses the decor view's window token, so the keyboard is hidden without knowing which view has
     * focus; any exception is swallowed.
     */
    public static void hideSoftInputFromWindow(Activity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService("input_method");
            if (imm != null) {
                imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Asks the input method to show the keyboard for view; a missing manager is skipped and
     * exceptions are swallowed.
     */
    public static void showSoftInputFromWindow(Context activity, View view) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService("input_method");
            if (imm != null) {
                imm.showSoftInput(view, 0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Timestamps shared by every isFastClick caller; lastTime holds the time of the last accepted
     * click.
     */
    public static long currentTime = 0;
    public static long lastTime = 0;

    /**
     * Returns true when less than 500 ms have passed since the last accepted click. lastTime only
     * moves on accepted clicks. With a click accepted at 1000 ms, one at 1300 is rejected and one
     * at 1600 is accepted, because 600 ms have passed since 1000.
     */
    public static boolean isFastClick() {
        currentTime = System.currentTimeMillis();
        if (currentTime - lastTime < 500) {
            return true;
        }
        lastTime = currentTime;
        return false;
    }

    /**
     * Flag 64 is PackageManager.GET_SIGNATURES. The signature array is passed to
     * SignaturesMsg.signatureSHA1, and defValue is returned if anything throws.
     */
    public static String getSHA1(Context context, String defValue) {
        try {
            return SignaturesMsg.signatureSHA1(context.getPackageManager().getPackageInfo(context.getPackageName(), 64).signatures);
        } catch (Exception e) {
            return defValue;
        }
    }
}
