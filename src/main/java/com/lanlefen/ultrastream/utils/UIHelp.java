/*
 * Builds explicit Intents for the app's screens and for several system pages, attaches the device
 * "id" and screen-specific extras under the key constants declared here, and starts them from the
 * caller's Activity. Each public navigator ends in one of four private launch helpers, which pair
 * startActivity or startActivityForResult with an overridePendingTransition animation. The key
 * constants are the contract between these navigators and the screens that read the extras back,
 * so a renamed key must change on both sides. There is no shared state, and each call is an
 * independent launch.
 */
package com.lanlefen.ultrastream.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxLiving;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.AlbumBean;
import com.lanlefen.ultrastream.db.bean.SelectBean;
import com.lanlefen.ultrastream.db.bean.WebViewBean;
import com.lanlefen.ultrastream.ui.activity.AlbumActivity;
import com.lanlefen.ultrastream.ui.activity.AlbumDetailActivity;
import com.lanlefen.ultrastream.ui.activity.AlbumLandActivity;
import com.lanlefen.ultrastream.ui.activity.AppAboutActivity;
import com.lanlefen.ultrastream.ui.activity.ConfDeviceWifiActivity;
import com.lanlefen.ultrastream.ui.activity.DeviceTestActivity;
import com.lanlefen.ultrastream.ui.activity.ExcessiveActivity;
import com.lanlefen.ultrastream.ui.activity.HelpActivity;
import com.lanlefen.ultrastream.ui.activity.LicenseActivity;
import com.lanlefen.ultrastream.ui.activity.MainActivity;
import com.lanlefen.ultrastream.ui.activity.PairDeviceActivity;
import com.lanlefen.ultrastream.ui.activity.SelectActivity;
import com.lanlefen.ultrastream.ui.activity.SetDeviceDateTimeActivity;
import com.lanlefen.ultrastream.ui.activity.SetDeviceNameActivity;
import com.lanlefen.ultrastream.ui.activity.SetDevicePasscodeActivity;
import com.lanlefen.ultrastream.ui.activity.SetDeviceToUseActivity;
import com.lanlefen.ultrastream.ui.activity.SettingActivity;
import com.lanlefen.ultrastream.ui.activity.SettingDiskFormatActivity;
import com.lanlefen.ultrastream.ui.activity.SettingEthernetActivity;
import com.lanlefen.ultrastream.ui.activity.SettingGeneralActivity;
import com.lanlefen.ultrastream.ui.activity.SettingGeneralApActivity;
import com.lanlefen.ultrastream.ui.activity.SettingGeneralDateActivity;
import com.lanlefen.ultrastream.ui.activity.SettingGeneralEncodeAdvanceActivity;
import com.lanlefen.ultrastream.ui.activity.SettingGeneralEncodeParamActivity;
import com.lanlefen.ultrastream.ui.activity.SettingGeneralNameActivity;
import com.lanlefen.ultrastream.ui.activity.SettingGeneralPasscodeActivity;
import com.lanlefen.ultrastream.ui.activity.SettingGeneralResetActivity;
import com.lanlefen.ultrastream.ui.activity.SettingGeneralVedioActivity;
import com.lanlefen.ultrastream.ui.activity.SettingInputSignalActivity;
import com.lanlefen.ultrastream.ui.activity.SettingMoblieNetActivity;
import com.lanlefen.ultrastream.ui.activity.SettingRecordConfActivity;
import com.lanlefen.ultrastream.ui.activity.SettingStorageActivity;
import com.lanlefen.ultrastream.ui.activity.SettingStreamServerActivity;
import com.lanlefen.ultrastream.ui.activity.SettingStreamServerEditActivity;
import com.lanlefen.ultrastream.ui.activity.SettingSystemActivity;
import com.lanlefen.ultrastream.ui.activity.SettingSystemFirmwareUpdateActivity;
import com.lanlefen.ultrastream.ui.activity.SettingSystemLogActivity;
import com.lanlefen.ultrastream.ui.activity.SettingUSBActivity;
import com.lanlefen.ultrastream.ui.activity.SettingUSBTestActivity;
import com.lanlefen.ultrastream.ui.activity.SettingWifiActivity;
import com.lanlefen.ultrastream.ui.activity.ThirdPartyLoginActivity;
import com.lanlefen.ultrastream.ui.activity.UseDeviceActivity;
import com.lanlefen.ultrastream.ui.activity.WebViewActivity;

/**
 * Static-only navigation helper. Callers pass the Activity that is currently showing, because the
 * transition override below acts on that Activity.
 */
public class UIHelp {
    /**
     * Both keys are written by goToUseDeviceActivity: the int type under the first key and the
     * clear flag under the second, so the opened screen can tell whether it became the root of a
     * fresh task.
     */
    public static final String KEY_USE_DEVICE_TYPE = "uihelp.key.use.device.type";
    public static final String KEY_USE_DEVICE_CLEAR = "uihelp.key.use.device.clear";
    /**
     * Boolean extra for PairDeviceActivity. The four-argument goToPairDeviceActivity writes false,
     * and the id-only overload writes true.
     */
    public static final String KEY_PAIR_DEVICE_TYPE = "uihelp.key.pair.device.type";

    public static final int VALUE_USE_DEVICE_TYPE_RECORD = 0;
    public static final int VALUE_USE_DEVICE_TYPE_REMOTE = 1;

    /**
     * Not referenced inside this class.
     */
    public static final int TYPE_ADVANCE_MAIN = 0;
    public static final int TYPE_ADVANCE_SUB = 1;

    /**
     * Int extra written by both goToExcessiveActivity and the status-carrying
     * goToPairDeviceActivity, so the same excessive type can reach either screen under one key.
     */
    public static final String KEY_EXCESSIVE_TYPE = "key_excessive_type";
    public static final int EXCESSIVE_TYPE_CON_BLE_FOR_WIFI = 1;
    public static final int EXCESSIVE_TYPE_CON_BLE_FOR_AP = 2;
    public static final int EXCESSIVE_TYPE_CON_BLE_FOR_INIT = 3;
    public static final int EXCESSIVE_TYPE_CON_BLE_FOR_PAIR = 4;

    /**
     * Int extra written by goToSettingDiskFormatActivity from its diskType argument.
     */
    public static final String KEY_DISK_TYPE = "key_disk_type";

    /**
     * The edit screen gets the boolean type under the first key and the NmdBoxLiving object under
     * the second.
     */
    public static final String KEY_EDIT_STREAM_SERVER_TYPE = "key_edit_stream_server_type";
    public static final String KEY_EDIT_STREAM_SERVER_DATA = "key_edit_stream_server_data";

    /**
     * Read by AlbumDetailActivity: the bean itself, its int album type (1 or 2 when derived by the
     * short overload), and a boolean stored under the title-type key.
     */
    public static final String KEY_MEDIA_ALBUM_BEAN = "key.media.album.bean";
    public static final String KEY_MEDIA_ALBUM_TYPE = "key.media.album.type";
    public static final String KEY_MEDIA_ALBUM_TITLE_TYPE = "key.media.album.title.type";

    /**
     * Int orientation forwarded unchanged by goToAlbumDetailActivity.
     */
    public static final String KEY_SCREEN_ORIENTATION = "key.screen.orientation";

    /**
     * goToHelpActivity checks the value it sends under this key: FROM_APP_ABOUT_ACTIVITY gets the
     * slide-from-right animation, and any other value, including 2 and 3, gets the bottom
     * animation.
     */
    public static final String KEY_HELP_FROM_WHICH_PAGE = "from_which_page";
    public static final int FROM_APP_ABOUT_ACTIVITY = 1;
    public static final int FROM_USE_DEVICE_ACTIVITY = 2;
    public static final int FROM_SETTINGS_ACTIVITY = 3;

    /**
     * Written together by goToSetDeviceToUseActivity: KEY_AUTO holds an int, and the other two
     * hold strings.
     */
    public static final String KEY_TIMEZONE = "key_timezone";
    public static final String KEY_AUTO = "key_auto";
    public static final String KEY_DATE_AND_TIME = "key_date_and_time";

    public static final String KEY_MAIN_WARNING = "key_main_warning";

    /**
     * Only the status-carrying goToPairDeviceActivity with hasResult true uses 1001, and
     * goToSettingEditStreamServerActivity always uses 2001. The for-result select and
     * third-party-login navigators use the caller's type as the request code, so those types must
     * differ from 1001 and 2001 for onActivityResult to tell results apart.
     */
    public static final int PAIR_DEVICE_REQUEST_CODE = 1001;
    public static final int EDIT_STREAM_SERVER_REQUEST_CODE = 2001;

    /**
     * Carries a WebViewBean for both WebViewActivity and LicenseActivity. KEY_IS_FULLSCREEN is
     * written by the album list and album detail navigators.
     */
    public static final String KEY_WEB_VIEW_DATA = "key_web_view_data";
    public static final String KEY_IS_FULLSCREEN = "fullscreen";

    /**
     * The passcode screen receives whatever int the caller passes under this key; nothing here
     * checks it against the three values below.
     */
    public static final String KEY_SET_GENERAL_PASSCODE_TYPE = "key_set_general_passcode_type";
    /**
     * One generic key shared by the input-signal and encode-advance screens, each reading its own
     * meaning of the int.
     */
    public static final String EXTRA_TYPE = "extra_type";

    public static final int VALUE_SET_GENERAL_PASSCODE_OPEN = 1;
    public static final int VALUE_SET_GENERAL_PASSCODE_CLOSE = 0;
    public static final int VALUE_SET_GENERAL_PASSCODE_CHANGLE = 2;

    /**
     * Help extras: the int help id (0 from the short overload) and the forceLandscape boolean.
     */
    public static final String KEY_HELP_ID ="key_help_id";
    public static final String KEY_HELP_FORCE_LANDSCAPE ="forceLandscape";

    /**
     * Logs the id and then restarts MainActivity as the only activity, so Back cannot return to
     * earlier screens. The warning string goes to the new screen under KEY_MAIN_WARNING.
     */
    public static void goToMainActivity(Activity activity, String warning, String id) {
        LogUtil.d(id);
        Intent intent = new Intent(activity, MainActivity.class);
        // CLEAR_TASK only takes effect together with NEW_TASK. The pair finishes every activity in
        // the current task before MainActivity starts.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(KEY_MAIN_WARNING, warning);
        intent.putExtra("id", id);
        startActivityFadeInFadeOut(activity, intent);
    }

    /**
     * The device setup navigators pass values forward: each later one takes the earlier values
     * again (id, then boxname, then passcode, then auto/date/timezone) and re-attaches them, so
     * every screen in the chain has what the previous ones collected.
     */
    public static void goToSetDeviceNameActivity(Activity activity, String id) {
        Intent intent = new Intent(activity, SetDeviceNameActivity.class);
        intent.putExtra("id", id);
        startActivityRightInLeftOut(activity, intent);
    }

    /**
     * The box name travels under the literal key "boxname", which is also used by
     * goToSettingGeneralNameActivity.
     */
    public static void goToSetDevicePasscodeActivity(Activity activity, String id, String boxname) {
        Intent intent = new Intent(activity, SetDevicePasscodeActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("boxname", boxname);
        startActivityRightInLeftOut(activity, intent);
    }

    /**
     * The passcode argument is stored under the key "password", so the receiving screen must read
     * that key, not "passcode".
     */
    public static void goToSetDeviceDateTimeActivity(Activity activity, String id, String boxname, String passcode) {
        Intent intent = new Intent(activity, SetDeviceDateTimeActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("boxname", boxname);
        intent.putExtra("password", passcode);
        startActivityRightInLeftOut(activity, intent);
    }

    /**
     * auto is an int extra while the date/time and timezone values are strings, so the receiver
     * must use getIntExtra and getStringExtra respectively.
     */
    public static void goToSetDeviceToUseActivity(Activity activity, String id, String boxname,
                                                  String passcode, int auto, String dateandtime, String timezone) {
        Intent intent = new Intent(activity, SetDeviceToUseActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("boxname", boxname);
        intent.putExtra("password", passcode);
        intent.putExtra(UIHelp.KEY_AUTO, auto);
        intent.putExtra(UIHelp.KEY_DATE_AND_TIME, dateandtime);
        intent.putExtra(UIHelp.KEY_TIMEZONE, timezone);
        startActivityRightInLeftOut(activity, intent);
    }

    /**
     * Passes the int status alongside the id under the literal key "status".
     */
    public static void goToConfDeviceWifiActivity(Activity activity, String id, int status) {
        Intent intent = new Intent(activity, ConfDeviceWifiActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("status", status);
        startActivityRightInLeftOut(activity, intent);
    }

    /**
     * Full pairing launch. With hasResult true the screen is started for result with
     * PAIR_DEVICE_REQUEST_CODE, so the caller's onActivityResult receives 1001. With false it is a
     * plain start and no result comes back.
     */
    public static void goToPairDeviceActivity(Activity activity, String id, int status, boolean hasResult, int excessiveType) {
        Intent intent = new Intent(activity, PairDeviceActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("status", status);
        // Always false here, which marks this launch as the status-carrying variant for the
        // receiving screen.
        intent.putExtra(KEY_PAIR_DEVICE_TYPE, false);
        intent.putExtra(KEY_EXCESSIVE_TYPE, excessiveType);
        if (hasResult) {
            startActivityRightInLeftOut(activity, intent, PAIR_DEVICE_REQUEST_CODE);
        } else {
            startActivityRightInLeftOut(activity, intent);
        }
    }

    /**
     * Short pairing launch: it writes true under KEY_PAIR_DEVICE_TYPE and attaches no status or
     * excessive type, so a receiver reading those gets its own default. It is never started for
     * result.
     */
    public static void goToPairDeviceActivity(Activity activity, String id) {
        Intent intent = new Intent(activity, PairDeviceActivity.class);
        intent.putExtra("id", id);
        intent.putExtra(KEY_PAIR_DEVICE_TYPE, true);
        startActivityRightInLeftOut(activity, intent);
    }

    /**
     * The caller chooses via clear whether UseDeviceActivity replaces the whole task or is pushed
     * on top of the current one.
     */
    public static void goToUseDeviceActivity(Activity activity, String id, int type, boolean clear) {
        // A null or empty id logs the value and returns without launching, so the caller gets no
        // screen and no error.
        if(TextUtils.isEmpty(id)){
            LogUtil.d("error"+id);
            return;
        }
        Intent intent = new Intent(activity, UseDeviceActivity.class);
        if (clear) {
            // setFlags replaces any earlier flags. With clear false the intent keeps no flags and
            // is a normal push.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        intent.putExtra("id", id);
        intent.putExtra(KEY_USE_DEVICE_TYPE, type);
        intent.putExtra(KEY_USE_DEVICE_CLEAR, clear);
        startActivityFadeInFadeOut(activity, intent);
    }

    /**
     * The fullscreen flag chooses the class (true opens AlbumLandActivity, false opens
     * AlbumActivity) and is also sent as an extra, so the opened screen sees the same value.
     */
    public static void goToMediaListActivity(Activity activity, boolean fullscreen, String id) {
        Intent intent;
        if(fullscreen) {
            intent = new Intent(activity, AlbumLandActivity.class);
        } else {
            intent = new Intent(activity, AlbumActivity.class);
        }
        intent.putExtra("id", id);
        intent.putExtra(KEY_IS_FULLSCREEN, fullscreen);
        startActivityRightInLeftOut(activity, intent);
    }

    /**
     * Long form used when the caller already knows the album type. albumType1 is a boolean stored
     * under the title-type key. AlbumBean must be Parcelable or Serializable for putExtra to
     * accept it.
     */
    public static void goToAlbumDetailActivity(Activity activity, int screenorientation, AlbumBean albumBean, String id, int albumType, boolean albumType1, boolean fullscreen) {
        Intent intent = new Intent(activity, AlbumDetailActivity.class);
        intent.putExtra(KEY_SCREEN_ORIENTATION, screenorientation);
        intent.putExtra(KEY_MEDIA_ALBUM_BEAN, albumBean);
        intent.putExtra(KEY_MEDIA_ALBUM_TYPE, albumType);
        intent.putExtra("id", id);
        intent.putExtra(KEY_MEDIA_ALBUM_TITLE_TYPE, albumType1);
        intent.putExtra(KEY_IS_FULLSCREEN, fullscreen);
        startActivityRightInLeftOut(activity, intent);
    }

    public static void goToAlbumDetailActivity(Activity activity, int screenorientation, AlbumBean albumBean, String id, boolean fullscreen) {
        // Derives the album type from the bean: getType() of 0 gives 1, and any other value gives
        // 2 (for example, 3 gives 2). It sends false as the title type. albumBean must be
        // non-null, or getType() throws a NullPointerException before anything launches.
        goToAlbumDetailActivity(activity, screenorientation, albumBean, id,  albumBean.getType() == 0 ? 1 : 2, false, fullscreen);
    }

    /**
     * The type argument is the request code for startActivityForResult, so the result comes back
     * to the caller tagged with it. The SelectBean is stored under "key_login_result_data".
     */
    public static void goToSelectActivityForResult(Activity activity, int type, SelectBean selectBean, String id) {
        Intent intent = new Intent(activity, SelectActivity.class);
        intent.putExtra("key_login_result_data", selectBean);
        intent.putExtra("id", id);
        startActivityRightInLeftOut(activity, intent, type);
    }

    public static void goToSettingActivity(Activity activity, String id) {
        Intent intent = new Intent(activity, SettingActivity.class);
        intent.putExtra("id", id);
        startActivityRightInLeftOut(activity, intent);
    }

    /**
     * The settings navigators below differ only in target class and, for some, one extra. They all
     * attach the id and slide in from the right.
     */
    public static void goToSettingUSBActivity(Activity context, String id) {
        Intent intent = new Intent(context, SettingUSBActivity.class);
        intent.putExtra("id", id);
        startActivityRightInLeftOut(context, intent);
    }

    public static void goToSettingStorageActivity(Activity context, String id) {
        Intent intent = new Intent(context, SettingStorageActivity.class);
        intent.putExtra("id", id);
        startActivityRightInLeftOut(context, intent);
    }

    public static void goToSettingRecordConfActivity(Activity context, String id) {
        Intent intent = new Intent(context, SettingRecordConfActivity.class);
        intent.putExtra("id", id);
        startActivityRightInLeftOut(context, intent);
    }

    public static void goToSettingApActivity(Activity context, String id) {
        Intent intent = new Intent(context, SettingGeneralApActivity.class);
        intent.putExtra("id", id);
        startActivityRightInLeftOut(context, intent);
    }

    public static void goToSettingUSBTestActivity(Activity context, String id) {
        Intent intent = new Intent(context, SettingUSBTestActivity.class);
        intent.putExtra("id", id);
        startActivityRightInLeftOut(context, intent);
    }

    /**
     * Forwards diskType unchanged under KEY_DISK_TYPE.
     */
    public static void goToSettingDiskFormatActivity(Activity context, String id, int diskType) {
        Intent intent = new Intent(context, SettingDiskFormatActivity.class);
        intent.putExtra("id", id);
        intent.putExtra(KEY_DISK_TYPE,diskType);
        startActivityRightInLeftOut(context, intent);
    }

    /**
     * Always started for result with EDIT_STREAM_SERVER_REQUEST_CODE, so the caller can reload its
     * server list from onActivityResult when it sees 2001. The boolean type and the NmdBoxLiving
     * go in separate extras.
     */
    public static void goToSettingEditStreamServerActivity(Activity context, NmdBoxLiving liveBean, String id, boolean type) {
        Intent intent = new Intent(context, SettingStreamServerEditActivity.class);
        intent.putExtra("id", id);
        intent.putExtra(KEY_EDIT_STREAM_SERVER_DATA, liveBean);
        intent.putExtra(KEY_EDIT_STREAM_SERVER_TYPE, type);
        startActivityRightInLeftOut(context, intent, EDIT_STREAM_SERVER_REQUEST_CODE);
    }

    public static void goToSettingStreamServerActivity(Activity context, String id) {
        Intent intent = new Intent(context, SettingStreamServerActivity.class);
        intent.putExtra("id", id);
        startActivityRightInLeftOut(context, intent);
    }

    /**
     * Opens the same SettingStreamServerActivity as goToSettingStreamServerActivity. The only
     * difference is the fade transition instead of the slide.
     */
    public static void goToSettingStreamServer1Activity(Activity context, String id) {
        Intent intent = new Intent(context, SettingStreamServerActivity.class);
        intent.putExtra("id", id);
        startActivityFadeInFadeOut(context, intent);
    }

    public static void goToSettingGeneralActivity(Activity context, String id) {
        Intent intent = new Intent(context, SettingGeneralActivity.class);
        intent.putExtra("id", id);
        startActivityRightInLeftOut(context, intent);
    }

    /**
     * The box name is stored under "boxname", matching the setup chain's key.
     */
    public static void goToSettingGeneralNameActivity(Activity context, String id, String boxName) {
        Intent intent = new Intent(context, SettingGeneralNameActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("boxname", boxName);
        startActivityRightInLeftOut(context, intent);
    }

    /**
     * Forwards type unchecked under KEY_SET_GENERAL_PASSCODE_TYPE.
     */
    public static void goToSettingGeneralPasscodeActivity(Activity context, String id, int type) {
        Intent intent = new Intent(context, SettingGeneralPasscodeActivity.class);
        intent.putExtra("id", id);
        intent.putExtra(KEY_SET_GENERAL_PASSCODE_TYPE, type);
        startActivityRightInLeftOut(context, intent);
    }

    public static void goToSettingGeneralResetActivity(Activity context, String id) {
        Intent intent = new Intent(context, SettingGeneralResetActivity.class);
        intent.putExtra("id", id);
        startActivityRightInLeftOut(context, intent);
    }

    /**
     * Opens SettingInputSignalActivity, not a general-settings class, and sends type under the
     * shared EXTRA_TYPE key.
     */
    public static void goToSettingGeneralSignalActivity(Activity context, String id, int type) {
        Intent intent = new Intent(context, SettingInputSignalActivity.class);
        intent.putExtra("id", id);
        intent.putExtra(EXTRA_TYPE, type);
        startActivityRightInLeftOut(context, intent);
    }

    public static void goToSettingGeneralVedioActivity(Activity context, String id) {
        Intent intent = new Intent(context, SettingGeneralVedioActivity.class);
        intent.putExtra("id", id);
        startActivityRightInLeftOut(context, intent);
    }

    public static void goToSettingGeneralEncodeParamActivity(Activity context, String id) {
        Intent intent = new Intent(context, SettingGeneralEncodeParamActivity.class);
        intent.putExtra("id", id);
        startActivityRightInLeftOut(context, intent);
    }

    /**
     * Uses the same EXTRA_TYPE key as the input-signal navigator, so each receiver must interpret
     * the int in its own context.
     */
    public static void goToSettingGeneralEncodeAdvanceActivity(Activity context, String id, int type) {
        Intent intent = new Intent(context, SettingGeneralEncodeAdvanceActivity.class);
        intent.putExtra("id", id);
        intent.putExtra(EXTRA_TYPE, type);
        startActivityRightInLeftOut(context, intent);
    }

    public static void goToSettingGeneralDateActivity(Activity context, String id) {
        Intent intent = new Intent(context, SettingGeneralDateActivity.class);
        intent.putExtra("id", id);
        startActivityRightInLeftOut(context, intent);
    }

    public static void goToSettingWifiActivity(Activity context, String id) {
        Intent intent = new Intent(context, SettingWifiActivity.class);
        intent.putExtra("id", id);
        startActivityRightInLeftOut(context, intent);
    }

    public static void goToSettingMoblieNetActivity(Activity context, String id) {
        Intent intent = new Intent(context, SettingMoblieNetActivity.class);
        intent.putExtra("id", id);
        startActivityRightInLeftOut(context, intent);
    }

    public static void goToSettingEthernetActivity(Activity context, String id) {
        Intent intent = new Intent(context, SettingEthernetActivity.class);
        intent.putExtra("id", id);
        startActivityRightInLeftOut(context, intent);
    }

    public static void goToSettingSystemActivity(Activity context, String id) {
        Intent intent = new Intent(context, SettingSystemActivity.class);
        intent.putExtra("id", id);
        startActivityRightInLeftOut(context, intent);
    }

    public static void goToSettingSystemLogActivity(Activity context, String id) {
        Intent intent = new Intent(context, SettingSystemLogActivity.class);
        intent.putExtra("id", id);
        startActivityRightInLeftOut(context, intent);
    }

    public static void goToSettingSystemFirmwareUpdateActivity(Activity context, String id) {
        Intent intent = new Intent(context, SettingSystemFirmwareUpdateActivity.class);
        intent.putExtra("id", id);
        startActivityRightInLeftOut(context, intent);
    }

    /**
     * Forwards excessiveType under KEY_EXCESSIVE_TYPE with a slide transition.
     */
    public static void goToExcessiveActivity(Activity activity, String id, int excessiveType) {
        Intent intent = new Intent(activity, ExcessiveActivity.class);
        intent.putExtra("id", id);
        intent.putExtra(KEY_EXCESSIVE_TYPE, excessiveType);
        startActivityRightInLeftOut(activity, intent);
    }

    /**
     * Uses the platform's fade animations. overridePendingTransition must run right after
     * startActivity, because it applies only to the transition just requested; reordering the two
     * lines would lose the animation.
     */
    private static void startActivityFadeInFadeOut(Activity activity, Intent intent) {
        activity.startActivity(intent);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Plain slide launch with no result; most navigators here end in this helper.
     */
    private static void startActivityRightInLeftOut(Activity activity, Intent intent) {
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.fade_right_in, R.anim.fade_left_out);
    }

    /**
     * Same slide as above, but the type argument becomes the requestCode, so the result reaches
     * the calling Activity's onActivityResult with that value.
     */
    private static void startActivityRightInLeftOut(Activity activity, Intent intent, int type) {
        activity.startActivityForResult(intent, type);
        activity.overridePendingTransition(R.anim.fade_right_in, R.anim.fade_left_out);
    }

    /**
     * Vertical animation pair, used only by goToHelpActivity when the source page is not
     * FROM_APP_ABOUT_ACTIVITY.
     */
    private static void startActivityBottomInOut(Activity activity, Intent intent) {
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.bottom_enter, R.anim.top_exit);
    }

    /**
     * The WebViewBean is sent under KEY_WEB_VIEW_DATA, the same key goToLicenseActivity uses, so
     * both screens read it the same way.
     */
    public static void goToWebViewActivity(Activity activity, String id, WebViewBean webViewBean) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra(KEY_WEB_VIEW_DATA, webViewBean);
        intent.putExtra("id", id);
        startActivityRightInLeftOut(activity, intent);
    }

    /**
     * Builds its own WebViewBean from the caller's fromwhere value, two packaged asset pages and
     * the int 1. It sends an empty id, because the license screen is not tied to a device.
     */
    public static void goToLicenseActivity(Activity activity, int fromwhere) {
        Intent intent = new Intent(activity, LicenseActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(KEY_WEB_VIEW_DATA, new WebViewBean(
                fromwhere, "file:///android_asset/License.html", "file:///android_asset/License_ch.html", 1));
        intent.putExtra("id", "");
        startActivityFadeInFadeOut(activity, intent);
    }

    /**
     * The login type is used twice: once as an extra and once as the request code. A result
     * therefore arrives with requestCode equal to the type the caller passed in.
     */
    public static void goToThirdLoginActivityForResult(Activity activity, int type, String id) {
        Intent intent = new Intent(activity, ThirdPartyLoginActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("key_third_party_login_type", type);
        startActivityRightInLeftOut(activity, intent, type);
    }

    /**
     * Opens the device test screen with only the id attached.
     */
    public static void goToDeviceTestActivity(Activity activity, String id) {
        Intent intent = new Intent(activity, DeviceTestActivity.class);
        intent.putExtra("id", id);
        startActivityRightInLeftOut(activity, intent);
    }

    /**
     * Opens the system app-info page for this app: the package URI is built from the calling
     * Activity's own package name.
     */
    public static void goToAppDetailSettings(Activity activity){
        Intent intent = new Intent();
        // NEW_TASK puts the system settings page in its own task instead of stacking it inside
        // this app's task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package",
                activity.getPackageName(), null));
        startActivityRightInLeftOut(activity, intent);
    }


    /**
     * Opens the system Bluetooth settings page in a new task, with the same slide transition as
     * the app's own screens.
     */
    public static void goToAppBluetoothSettings(Activity activity){
        Intent intent=new Intent();
        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityRightInLeftOut(activity, intent);
    }

    /**
     * Same pattern as above for the system location settings page.
     */
    public static void goToAppLocationSettings(Activity activity){
        Intent intent=new Intent();
        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityRightInLeftOut(activity, intent);
    }

    /**
     * Sends the help id, source page and forceLandscape flag. The source page also picks the
     * animation: FROM_APP_ABOUT_ACTIVITY slides in from the right, and anything else enters from
     * the bottom.
     */
    public static void goToHelpActivity(Activity activity, boolean forceLandscape, String id, int helpId, int fromWhichPage) {
        Intent intent = new Intent(activity, HelpActivity.class);
        intent.putExtra(KEY_HELP_ID, helpId);
        intent.putExtra("id", id);
        intent.putExtra(KEY_HELP_FROM_WHICH_PAGE, fromWhichPage);
        intent.putExtra(KEY_HELP_FORCE_LANDSCAPE, forceLandscape);
        if(fromWhichPage == FROM_APP_ABOUT_ACTIVITY){
            startActivityRightInLeftOut(activity, intent);
        }else{
            startActivityBottomInOut(activity, intent);
        }
    }

    /**
     * Short form that passes 0 as the help id and otherwise behaves like the full overload.
     */
    public static void goToHelpActivity(Activity activity, boolean forceLandscape, String id, int fromWhichPage) {
        goToHelpActivity(activity, forceLandscape, id, 0, fromWhichPage);
    }

    /**
     * Opens the about screen with no extras at all, not even an id.
     */
    public static void goToAppAboutActivity(Activity activity) {
        Intent intent = new Intent(activity, AppAboutActivity.class);
        startActivityRightInLeftOut(activity, intent);
    }


    public static void openSystemFile(Activity activity){
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // If no installed app handles the request, startActivity throws. The exception is caught
        // and shown as a long toast instead of crashing the caller.
        try {
            UIHelp.startActivityRightInLeftOut(activity, intent);
        } catch (Exception e) {
            Toast.makeText(activity, "openSystemFile error", Toast.LENGTH_LONG).show();
        }
    }
}
