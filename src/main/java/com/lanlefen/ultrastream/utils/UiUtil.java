/*
 * Gathers UI helpers: one instance serves the size, unit and system-bar methods, and static toast
 * methods route through a handler on the main looper. Toasts share one static Toast, so each new
 * message replaces the last.
 */
package com.lanlefen.ultrastream.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.ultrastream.StreamArtApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Screen sizes, unit conversion, system bars and toasts.
 */
public class UiUtil {

    /**
     * Created lazily by getInstance; the instance holds no fields, and all state lives in the
     * statics.
     */
    private static UiUtil instance;
    /**
     * The toast now showing; read and replaced only in show, which always runs on the main thread.
     */
    private static Toast mToast;
    /**
     * Bound to the main looper when the class loads, so posting from any thread runs the toast on
     * the main thread.
     */
    private static final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private UiUtil() {
    }

    public static UiUtil getInstance() {
        if (instance == null) {
            synchronized (UiUtil.class) {
                if (instance == null) {
                    instance = new UiUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Android P shows a "Detected problems with API compatibility" dialog in debuggable apps;
     * marking the warning as already shown in ActivityThread hides it. Any failure is ignored.
     */
    public void closeAndroidPDialog() {
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.P) {
            return;
        }
        try {
            // Gets the process's ActivityThread through its static currentActivityThread method,
            // then sets the flag on that object. Throwable is caught, so a missing method or field
            // only logs.
            Class<?> cls = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = cls.getDeclaredMethod("currentActivityThread");
            currentActivityThread.setAccessible(true);
            Object activityThread = currentActivityThread.invoke(null);
            Field warningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            warningShown.setAccessible(true);
            warningShown.setBoolean(activityThread, true);
        } catch (Throwable e) {
            LogUtil.d("closeAndroidPDialog fail: " + e.getMessage());
        }
    }

    public int dimenToPx(int dimenRes) {
        return StreamArtApplication.getContext().getResources().getDimensionPixelSize(dimenRes);
    }

    public int dp2px(int dp) {
        return dp2px(StreamArtApplication.getContext(), dp);
    }

    public int dp2px(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to nearest instead of truncating: at density 2.75, 1dp gives 3 from
        // 2.75 and 24dp gives 66.
        return (int) (dp * density + 0.5f);
    }

    /**
     * Always draws into a new bitmap, so the caller may recycle it without touching the
     * drawable's own bitmap.
     */
    public Bitmap drawableToBitmap(Drawable drawable) {
        // A drawable with no intrinsic size reports -1, and createBitmap rejects sizes below 1, so
        // such drawables get a 1x1 bitmap.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds match the bitmap so the drawable fills it exactly; this also changes the
        // drawable's own bounds.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * {width, height} of the activity's display in pixels, in the current orientation.
     */
    public int[] getScreemWidthAndHeight(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    /**
     * The shorter screen side, the same in either orientation.
     */
    public int getScreenMinWidth(Activity activity) {
        int[] size = getScreemWidthAndHeight(activity);
        // A 1080x2340 display in portrait and 2340x1080 in landscape both give 1080.
        return Math.min(size[0], size[1]);
    }

    public int getStatusBarHeight(Activity activity) {
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the system has no such dimen; then 24dp is assumed.
        if (resourceId > 0) {
            return activity.getResources().getDimensionPixelSize(resourceId);
        }
        return dp2px(activity, 24);
    }

    /**
     * Transparent status bar with the content drawn under it; callers pad their root view by
     * getStatusBarHeight.
     */
    public void setStatusBarColor(Activity activity) {
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The translucent-status flag would override the color set below, and drawing system
            // bar backgrounds is needed for setStatusBarColor to take effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            View decorView = window.getDecorView();
            // The layout flags keep the content laid out under the status bar, without shifting
            // when bars show or hide.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else {
            // Before Lollipop a translucent status bar flag is used instead of a color.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Hides the navigation bar (it comes back on a swipe and hides again), keeping the other
     * system UI flags.
     */
    public void immersiveNavigationView(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        // ORs into the current flags, so flags set by setStatusBarColor stay in place in either
        // call order.
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public boolean isLandscape(Context context) {
        return isLandscape(context.getResources().getConfiguration());
    }

    public boolean isLandscape(Configuration configuration) {
        return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Safe from any thread: the toast is shown on the main looper, replacing the previous one.
     */
    public static void showToast(final String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        // On the main thread the toast is shown at once; otherwise it is posted and shown later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show(msg);
        } else {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    show(msg);
                }
            });
        }
    }

    private static void show(String msg) {
        Context context = StreamArtApplication.getContext();
        // A null application context skips the toast.
        if (context == null) {
            return;
        }
        if (mToast != null) {
            // Cancelling the previous toast makes the new message appear at once instead of
            // waiting behind it.
            mToast.cancel();
        }
        mToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        mToast.show();
    }

    /**
     * Tells the user a permission was refused, naming it by the system's label when there is
     * one (else by the last part of its name).
     */
    public static void showPermissionToast(Activity activity, String permission) {
        String label = permission;
        if (!TextUtils.isEmpty(permission)) {
            // Fallback label: "android.permission.CAMERA" gives "CAMERA"; with no dot, lastIndexOf
            // is -1 and the whole string is kept.
            label = permission.substring(permission.lastIndexOf('.') + 1);
            try {
                PackageManager pm = activity.getPackageManager();
                // An unknown permission throws NameNotFoundException, which is caught and leaves
                // the fallback label.
                PermissionInfo info = pm.getPermissionInfo(permission, 0);
                CharSequence name = info.loadLabel(pm);
                if (!TextUtils.isEmpty(name)) {
                    label = name.toString();
                }
            } catch (Exception e) {
                LogUtil.d("permission label not found: " + permission);
            }
        }
        showToast("Permission denied: " + label + ". Please allow it in Settings.");
    }
}
