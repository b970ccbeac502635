/*
 * Drives box pairing and first setup end to end under Robolectric, talking to the box
 * ShadowStreamJNI keeps for SN, over the LAN or through StandInGatt over Bluetooth. Each test
 * places the box and the phone's Wi-Fi, gets an intent from a UIHelp call, then uses open,
 * nextStarted and back to walk the screens in Android's lifecycle order. All of them share one
 * stack of controllers and one flag for whether the front screen is already paused. Time moves
 * only through step and until, which run the main looper in 20 ms slices and give background
 * threads short real sleeps.
 */
package com.lanlefen.ultrastream.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanlefen.nlib.utils.AndroidUtil;
import com.lanlefen.nlib.utils.DateUtil;
import com.lanlefen.nlib.utils.MD5;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxDate;
import com.lanlefen.streamsdk.bean.boxstatus.BoxStatus;
import com.lanlefen.streamsdk.biz.net.StreamNet;
import com.lanlefen.streamsdk.jni.ShadowStreamJNI;
import com.lanlefen.streamsdk.jni.StandInAnnouncer;
import com.lanlefen.streamsdk.jni.StandInBox;
import com.lanlefen.streamsdk.jni.StandInGatt;
import com.lanlefen.ultrastream.AppTestBase;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.StreamArtApplication;
import com.lanlefen.ultrastream.db.bean.BoxFoundBean;
import com.lanlefen.ultrastream.db.dao.BoxDao;
import com.lanlefen.ultrastream.db.entity.BoxEntity;
import com.lanlefen.ultrastream.manager.found.FoundManager;
import com.lanlefen.ultrastream.manager.wifi.ConnectAPManager;
import com.lanlefen.ultrastream.ui.activity.ConfDeviceWifiActivity;
import com.lanlefen.ultrastream.ui.activity.ExcessiveActivity;
import com.lanlefen.ultrastream.ui.activity.PairDeviceActivity;
import com.lanlefen.ultrastream.ui.activity.SelectActivity;
import com.lanlefen.ultrastream.ui.activity.SetDeviceDateTimeActivity;
import com.lanlefen.ultrastream.ui.activity.SetDeviceNameActivity;
import com.lanlefen.ultrastream.ui.activity.SetDevicePasscodeActivity;
import com.lanlefen.ultrastream.ui.activity.SetDeviceToUseActivity;
import com.lanlefen.ultrastream.ui.activity.UseDeviceActivity;
import com.lanlefen.ultrastream.ui.view.PassCodeView;
import com.lanlefen.ultrastream.utils.UIHelp;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

/**
 * Pairing and first setup of a box, over the LAN and over Bluetooth, through the screens the
 * main list opens, with the box stand-in (ShadowStreamJNI and its GATT side StandInGatt).
 */
public class BoxSetupTest extends AppTestBase {

    /**
     * The same serial is used for the box registered with ShadowStreamJNI, the BoxFoundBean given
     * to FoundManager, the lookups by serial, and the access point name in the last test.
     */
    private static final String SN = "C301171116021";
    /**
     * The Bluetooth address that bleBox reports and StandInGatt.attach binds to SN. The two must
     * match.
     */
    private static final String MAC = "00:11:22:33:44:55";
    /**
     * The LAN address lanBox gives the box. bleBox registers the box with an empty address
     * instead.
     */
    private static final String IP = "127.0.0.2";

    /**
     * Runs before each test, so no test sees a ConnectAPManager or choreographer state left from
     * an earlier one.
     */
    @Before
    public void setUp() {
        // ConnectAPManager keeps the WifiManager of the first test's Application
        ReflectionHelpers.setStaticField(ConnectAPManager.class, "instance", null);
        // Clearing both statics makes the manager and its WifiManager be set up again, which is
        // what lets each test's onWifi take effect.
        ReflectionHelpers.setStaticField(ConnectAPManager.class, "wifiManager", null);
        // frames come as the clock passes them; else a spinning wait dialog runs the clock on
        ShadowChoreographer.setPaused(true);
    }

    /**
     * The wrong code has to be refused, with no state change, before the right code is tried on
     * the same open screen.
     */
    @Test
    public void pairingOverTheLan() throws Exception {
        // The box needs passcode 2468 and has already been set up (first is false), so the list
        // opens the pair screen rather than the setup flow.
        BoxEntity box = lanBox("2468", false);
        assertEquals(0, box.getAuthStatus());
        PairDeviceActivity screen = open(PairDeviceActivity.class,
                startedBy(host -> UIHelp.goToPairDeviceActivity(host, box.getId())));
        PassCodeView code = screen.findViewById(R.id.pass_code_pcv);

        // 1111 is not the box's code. The refusal shows as a toast, and the until call below polls
        // for it.
        typePasscode(screen, "1111");
        until("refused", () -> screen.getString(R.string.device_incorrect_passcode).equals(ShadowToast.getTextOfLatestToast()));
        // After a refusal the view is cleared, so the next typePasscode starts from an empty
        // field.
        assertEquals("", code.getPassCode());
        assertEquals(0, BoxDao.getDao().getEntityById(box.getId()).getAuthStatus());

        typePasscode(screen, "2468");
        until("paired", () -> screen.getString(R.string.device_pair_success).equals(ShadowToast.getTextOfLatestToast()));
        BoxEntity row = BoxDao.getDao().getEntityById(box.getId());
        assertEquals(1, row.getAuthStatus());
        // The row keeps the MD5 of the MD5 of the passcode. The box itself keeps a single MD5, as
        // firstSetupOfANewBox checks.
        assertEquals(MD5.getMD5Code(MD5.getMD5Code("2468")), row.getAuthkey());
        until("closed", screen::isFinishing);
    }

    /**
     * Walks name, passcode, date and time, and "start to use" in order. Each screen is opened from
     * the intent the one before started, and the box and the row are checked at the end.
     */
    @Test
    public void firstSetupOfANewBox() throws Exception {
        // first is true and there is no passcode, so the box counts as new until the flow sets it
        // up.
        BoxEntity box = lanBox("", true);
        SetDeviceNameActivity name = open(SetDeviceNameActivity.class,
                startedBy(host -> UIHelp.goToSetDeviceNameActivity(host, box.getId())));
        ((EditText) name.findViewById(R.id.init_name_et)).setText("Stage left");
        name.findViewById(R.id.init_name_next_action_tv).performClick();

        // nextStarted pauses the name screen before the passcode screen is built in front of it.
        SetDevicePasscodeActivity passcode = open(SetDevicePasscodeActivity.class, nextStarted());
        typePasscode(passcode, "1357");
        // The code is typed twice, once to set it and once to confirm it. The short step lets the
        // view take the first entry before the second replaces its text.
        step(100);
        typePasscode(passcode, "1357");

        SetDeviceDateTimeActivity date = open(SetDeviceDateTimeActivity.class, nextStarted());
        // The end check expects autoTime 0 once this click has been made.
        date.findViewById(R.id.auto_time).performClick();
        // manual date: a year on in the picker
        date.findViewById(R.id.datetime).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // One swipe up moves the year wheel to the next item. That is where the roughly 365-day
        // offset checked at the end comes from.
        swipeUp(picker.findViewById(R.id.year_pv));
        picker.findViewById(R.id.selector_sure_iv).performClick();
        step(100);
        // time zone from the list
        date.findViewById(R.id.timezone).performClick();
        // The intent is kept so that the result the zone list sets can be handed back to the date
        // screen against the same request.
        Intent pick = nextStarted();
        SelectActivity zones = open(SelectActivity.class, pick);
        ((EditText) zones.findViewById(R.id.search_select_cet)).setText("Tokyo");
        TextView[] tokyo = new TextView[1];
        // A one-element array lets the lambda hand out the view it finds, since the lambda can
        // only capture effectively final locals.
        until("Tokyo listed", () -> (tokyo[0] = findText(zones.getWindow().getDecorView(), "Asia/Tokyo")) != null);
        tokyo[0].performClick();
        // Robolectric does not pass results between controllers built one by one, so the zone
        // list's result is delivered by hand. It goes in before back() resumes the date screen, as
        // Android would do.
        shadowOf(date).receiveResult(pick, Activity.RESULT_OK, shadowOf(zones).getResultIntent());
        back();
        assertEquals("Asia/Tokyo", ((TextView) date.findViewById(R.id.timezone)).getText().toString());
        date.findViewById(R.id.next_tv).performClick();

        SetDeviceToUseActivity use = open(SetDeviceToUseActivity.class, nextStarted());
        use.findViewById(R.id.start_to_use).performClick();
        Intent next = nextStarted();
        assertEquals(UseDeviceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(box.getId(), next.getStringExtra("id"));
        // After a further second nothing else has started, so the flow ends on UseDeviceActivity.
        step(1000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The box's own state shows the flow reached the device and not only the app's database.
        StandInBox standIn = ShadowStreamJNI.box(SN);
        assertFalse(standIn.isFirstTime());
        assertEquals("Stage left", standIn.getName());
        assertEquals(MD5.getMD5Code("1357"), standIn.getPasscodeMd5());
        BoxEntity row = BoxDao.getDao().getEntityById(box.getId());
        assertEquals("Stage left", row.getBoxname());
        assertEquals(1, row.getAuthStatus());
        // The date push can finish after the screens have moved on, so the row is polled until
        // both the zone and autoTime 0 appear.
        until("box date pushed", () -> {
            NmdBoxDate d = BoxDao.getDao().getEntityById(box.getId()).getInfosetting().getDate();
            return "Asia/Tokyo".equals(d.getTimeZone()) && d.getAutoTime() == 0;
        });
        NmdBoxDate d = BoxDao.getDao().getEntityById(box.getId()).getInfosetting().getDate();
        // The box's clock string is read as Tokyo time, so a zone mismatch does not shift the
        // result.
        long boxClock = DateUtil.formatString2TimeMs(d.getCurrentTime(), "yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("Asia/Tokyo"));
        long day = 24 * 3600 * 1000L;
        // The box clock must be within two days of now plus 365 days. For example, 366 days ahead
        // (a leap year) is one day off and still passes.
        assertTrue(Math.abs(boxClock - System.currentTimeMillis() - 365 * day) < 2 * day);
    }

    /**
     * The slash makes the name illegal: the next button is disabled, and a click on it starts
     * nothing.
     */
    @Test
    public void illegalNameIsRefused() throws Exception {
        BoxEntity box = lanBox("", true);
        SetDeviceNameActivity name = open(SetDeviceNameActivity.class,
                startedBy(host -> UIHelp.goToSetDeviceNameActivity(host, box.getId())));
        ((EditText) name.findViewById(R.id.init_name_et)).setText("Stage/left");
        assertFalse(name.findViewById(R.id.init_name_next_action_tv).isEnabled());
        name.findViewById(R.id.init_name_next_action_tv).performClick();
        step(100);
        assertNull(shadowOf(name).getNextStartedActivity());
    }

    /**
     * The confirmation differs from the first entry, so an error is shown and nothing starts. The
     * skip path afterwards must still continue without a passcode.
     */
    @Test
    public void passcodeMismatchIsRefusedAndSkipGoesOn() throws Exception {
        BoxEntity box = lanBox("", true);
        SetDevicePasscodeActivity passcode = open(SetDevicePasscodeActivity.class,
                startedBy(host -> UIHelp.goToSetDevicePasscodeActivity(host, box.getId(), "Studio")));
        typePasscode(passcode, "1357");
        step(100);
        typePasscode(passcode, "2468");
        step(100);
        // The error text is compared with the string resource, so a wording change does not break
        // the test.
        assertEquals(passcode.getString(R.string.set_device_passcode_error),
                ((TextView) passcode.findViewById(R.id.enter_passcode_error_tv)).getText().toString());
        assertNull(shadowOf(passcode).getNextStartedActivity());

        passcode.findViewById(R.id.skip_tv).performClick();
        step(100);
        // Skipping asks for confirmation in a dialog, and the yes button in that dialog is what
        // goes on.
        ShadowDialog.getLatestDialog().findViewById(R.id.hint_yes_tv).performClick();
        Intent next = nextStarted();
        assertEquals(SetDeviceDateTimeActivity.class.getName(), next.getComponent().getClassName());
        // Skipping passes an empty password to the date screen.
        assertEquals("", next.getStringExtra("password"));
    }

    /**
     * With mode 1, the status screen reads the box over Bluetooth and hands off to Wi-Fi setup.
     */
    @Test
    public void bluetoothStatusLeadsToWifiSetup() throws Exception {
        onWifi("Home");
        BoxEntity box = bleBox("", true);
        // The GATT side has to be attached to SN and MAC before ExcessiveActivity opens, or there
        // is nothing for it to read.
        StandInGatt.attach(SN, MAC);

        // Mode 1 is given to the status screen. With it, the test expects ConfDeviceWifiActivity
        // next.
        open(ExcessiveActivity.class, startedBy(host -> UIHelp.goToExcessiveActivity(host, box.getId(), 1)));
        Intent next = nextStarted();
        assertEquals(ConfDeviceWifiActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(box.getId(), next.getStringExtra("id"));
        // the status the box reported over Bluetooth
        assertEquals(ShadowStreamJNI.box(SN).getStatusBits(), next.getIntExtra("status", -1));
    }

    /**
     * Pairing by Bluetooth is followed by the Wi-Fi join. After that, the LAN client opens only
     * once the box is announced, and it takes the box's lock.
     */
    @Test
    public void pairingOverBluetooth() throws Exception {
        onWifi("Home");
        BoxEntity box = bleBox("2468", false);
        // The network the box can join is set up here. The password typed later must equal
        // home-pass-1 for the join to succeed.
        StandInGatt.attach(SN, MAC).addNetwork("Home", "home-pass-1", "127.0.0.7");
        // Mode 4 is given to the status screen. With it, the test expects the pair screen next.
        open(ExcessiveActivity.class, startedBy(host -> UIHelp.goToExcessiveActivity(host, box.getId(), 4)));
        // the box reports a passcode
        PairDeviceActivity screen = open(PairDeviceActivity.class, nextStarted());

        // Unlike the LAN pairing, a correct code here leads on to Wi-Fi setup rather than closing
        // the screen.
        typePasscode(screen, "2468");
        ConfDeviceWifiActivity wifi = open(ConfDeviceWifiActivity.class, nextStarted());
        BoxEntity row = BoxDao.getDao().getEntityById(box.getId());
        assertEquals(1, row.getAuthStatus());
        assertEquals(MD5.getMD5Code(MD5.getMD5Code("2468")), row.getAuthkey());

        // no box client is open yet: it opens once the box, on the Wi-Fi, is heard on the LAN
        assertFalse(ShadowStreamJNI.isClientOpen());
        // The announcer has to run before the join, so that the box can be heard on the LAN once
        // it is on the Wi-Fi.
        StandInAnnouncer.start();
        try {
            ((EditText) wifi.findViewById(R.id.wifi_pass_code_et)).setText("home-pass-1");
            wifi.findViewById(R.id.conf_action_rl).performClick();
            UseDeviceActivity use = open(UseDeviceActivity.class, nextStarted());
            // The lock holder must be this phone's client id, which shows the setup screen took
            // the box's lock over the new connection.
            until("locked by this phone", () -> ShadowStreamJNI.isClientOpen()
                    && ShadowStreamJNI.clientId().equals(ShadowStreamJNI.box(SN).getLockHolder()));
            // A further second without finishing and without a new screen shows the use screen
            // stays put once the lock is held.
            step(1000);
            assertFalse(use.isFinishing());
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        } finally {
            // It is stopped in finally, so a failed assertion does not leave announcements running
            // into later tests.
            StandInAnnouncer.stop();
        }
    }

    /**
     * The client is opened first here, so the box can be seen online as soon as it joins the
     * Wi-Fi.
     */
    @Test
    public void boxJoinsThePhonesWifiAndComesOnline() throws Exception {
        onWifi("Home");
        clientOpen();
        BoxEntity box = bleBox("", true);
        StandInGatt.attach(SN, MAC).addNetwork("Home", "home-pass-1", "127.0.0.7");

        wifiScreen(box, "home-pass-1");
        Intent next = nextStarted();
        // The box is new (first is true), so a successful join leads on to naming it.
        assertEquals(SetDeviceNameActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("127.0.0.7", ShadowStreamJNI.box(SN).getWifiIp());
        assertTrue(ShadowStreamJNI.isOnline("127.0.0.7"));
        BoxEntity row = BoxDao.getDao().getEntityById(box.getId());
        assertEquals("127.0.0.7", row.getWifiip());
        // The row takes the box's Wi-Fi address, and wonline is 1.
        assertEquals(1, row.getWonline());
    }

    @Test
    public void wrongWifiPasswordIsRefused() throws Exception {
        onWifi("Home");
        BoxEntity box = bleBox("", true);
        StandInGatt.attach(SN, MAC).addNetwork("Home", "home-pass-1", "127.0.0.7");

        // The password does not match the one given to addNetwork, so the join must fail.
        ConfDeviceWifiActivity screen = wifiScreen(box, "not-the-pass");
        TextView error = screen.findViewById(R.id.conf_wifi_error_tv);
        // The error arrives asynchronously, so the test polls until the text is no longer empty
        // before comparing it.
        until("error shown", () -> error.getText().length() > 0);
        assertEquals(screen.getString(R.string.config_wifi_passcode_error), error.getText().toString());
        // An empty Wi-Fi address on the box shows it never joined.
        assertEquals("", ShadowStreamJNI.box(SN).getWifiIp());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /**
     * Mode 2 makes the box open its access point. The screen then shows its name and password for
     * the user to join by hand, and it finishes once the phone is on that network.
     */
    @Test
    public void boxAccessPointIsOpenedAndShownForAManualJoin() throws Exception {
        onWifi("Home");
        BoxEntity box = bleBox("", false);
        // The access point's name is the serial, and ap-pass-123 is the password the panel is
        // expected to show.
        StandInGatt.attach(SN, MAC).setAccessPoint(SN, "ap-pass-123");

        ExcessiveActivity screen = open(ExcessiveActivity.class,
                startedBy(host -> UIHelp.goToExcessiveActivity(host, box.getId(), 2)));
        View panel = screen.findViewById(R.id.dialog_ap_connect_fail_layout);
        // on Android 10+ ConnectAPManager.autoConnectWifi refuses, so the join fails at once
        until("manual panel", () -> panel.getVisibility() == View.VISIBLE);
        // The status bits must report the access point as ready, and BoxStatus.isAPReady is the
        // check used for that.
        assertTrue(BoxStatus.isAPReady(ShadowStreamJNI.box(SN).getStatusBits()));
        assertEquals(SN, ((TextView) screen.findViewById(R.id.ap_name_value)).getText().toString());
        assertEquals("ap-pass-123", ((TextView) screen.findViewById(R.id.ap_password_value)).getText().toString());

        // the user joins it in the system settings; the screen sees it on its next check
        onWifi(SN);
        // Polling keeps the looper running until the screen's own periodic check sees the new SSID
        // and finishes it.
        until("closed", screen::isFinishing);
    }

    // ---- the box and the phone ----

    /** The phone is on the Wi-Fi network ssid. */
    private static void onWifi(String ssid) {
        // The SSID is set on the Application's WifiManager, the one setUp makes ConnectAPManager
        // obtain again.
        joinWifi();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        WifiManager wm = (WifiManager) StreamArtApplication.getContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setConnectionInfo(info);
    }

    /** A box on the LAN, found and online. */
    private static BoxEntity lanBox(String passcode, boolean first) throws Exception {
        // The box is registered with its LAN address. The phone goes on Wi-Fi before the box is
        // reported found.
        ShadowStreamJNI.addBox(SN, IP, "", "Studio", passcode, first);
        onWifi("Home");
        return foundOnLan(SN, IP, "");
    }

    /** A box heard only over Bluetooth, listed as BizBlueTooth reports it. */
    private static BoxEntity bleBox(String passcode, boolean first) throws Exception {
        // The box is registered without an address, so it can only be reached over Bluetooth until
        // it joins a network.
        ShadowStreamJNI.addBox(SN, "", "", "Studio", passcode, first);
        BoxFoundBean bean = new BoxFoundBean();
        bean.setSerialnumber(SN);
        bean.setBleAddress(MAC);
        bean.setBleonline(1);
        // The bean is handed to FoundManager as a scan result, the same path a real Bluetooth scan
        // takes.
        FoundManager.getInstance().OnBleScanBox(bean);
        // The row is written asynchronously. await waits until it exists with online type 2 before
        // the row is returned.
        await("listed over Bluetooth", () -> BoxDao.getDao().getEntityBySN(SN) != null
                && BoxDao.getDao().getEntityBySN(SN).getOnlineType() == 2);
        return BoxDao.getDao().getEntityBySN(SN);
    }

    /** The app's box client is open, as after its first request (StreamArtApplication's OnInit). */
    private static void clientOpen() throws Exception {
        // The client opens with this phone's id and name, the id that ShadowStreamJNI.clientId()
        // later returns.
        Context ctx = StreamArtApplication.getContext();
        StreamNet.getInstance().init(AndroidUtil.getDeviceUniqueId(ctx), AndroidUtil.getDeviceName());
        await("client", ShadowStreamJNI::isClientOpen);
    }

    /** The list's "configure device Wi-Fi": the Bluetooth status, then the Wi-Fi screen, password sent. */
    private ConfDeviceWifiActivity wifiScreen(BoxEntity box, String password) throws Exception {
        // The status screen opens with mode 1 and hands off to the Wi-Fi screen. The password is
        // typed and sent, and the caller checks what follows.
        open(ExcessiveActivity.class, startedBy(host -> UIHelp.goToExcessiveActivity(host, box.getId(), 1)));
        ConfDeviceWifiActivity screen = open(ConfDeviceWifiActivity.class, nextStarted());
        ((EditText) screen.findViewById(R.id.wifi_pass_code_et)).setText(password);
        screen.findViewById(R.id.conf_action_rl).performClick();
        return screen;
    }

    // ---- the screens ----

    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * Set when nextStarted has already paused the front screen, so that open or back does not
     * pause it a second time.
     */
    private boolean frontPaused;

    /** The intent a UIHelp call starts (from a plain host screen). */
    private static Intent startedBy(Consumer<Activity> nav) {
        // The host is a bare Activity, so the UIHelp call's intent lands in that host's started
        // queue, which is read right after.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        nav.accept(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /**
     * Builds the screen an intent names in front of the one before, which stops (and goes if it
     * finished), as Android does; then lets it settle (a setup screen takes the box's lock).
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
        // Fails at once if the intent names a different screen than the caller expects.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The new screen is created and started before the old one stops. Only after that is it
        // resumed, matching Android's order.
        ActivityController<T> next = Robolectric.buildActivity(type, intent).create().start();
        ActivityController<? extends Activity> before = screens.peek();
        if (before != null) {
            if (!frontPaused) before.pause();
            before.stop();
            // A screen that has finished leaves the stack and is destroyed. One still open stays
            // stopped behind the new screen, for back() to restart.
            if (before.get().isFinishing()) screens.pop().destroy();
        }
        next.resume().visible();
        screens.push(next);
        frontPaused = false;
        // The 1500 ms settle gives onResume work, such as taking the box's lock, time to complete
        // before the caller looks at the screen.
        step(1500);
        return next.get();
    }

    /** The front screen has finished: it goes and the one behind comes back. */
    private void back() throws Exception {
        // At least one screen must stay on the stack, since the one behind is restarted right
        // after the front one goes.
        ActivityController<? extends Activity> gone = screens.pop();
        if (!frontPaused) gone.pause();
        gone.stop().destroy();
        // restart and resume bring the screen behind back to the front after a result, as Android
        // does.
        screens.peek().restart().resume();
        frontPaused = false;
        step(1500);
    }

    /** Runs the main looper until a screen is started; the front screen then pauses, as on Android. */
    private Intent nextStarted() throws Exception {
        Intent[] next = new Intent[1];
        // The application's queue is polled, so a start from any screen or context is caught.
        until("next screen", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // Only the front screen is paused, and only once. The flag carries this over to the open
        // or back call that follows.
        if (!screens.isEmpty() && !frontPaused) {
            screens.peek().pause();
            frontPaused = true;
        }
        return next[0];
    }

    /**
     * The whole code is set in one call, rather than typed digit by digit.
     */
    private static void typePasscode(Activity screen, String code) {
        ((PassCodeView) screen.findViewById(R.id.pass_code_pcv)).getEditText().setText(code);
    }

    /**
     * A swipe up on a picker wheel, which then shows the next item. The wheel reports a choice when
     * it draws it, and Robolectric draws nothing, so the frames before and after are drawn here.
     */
    private static void swipeUp(View wheel) throws Exception {
        // The wheel needs a width and height above zero for createBitmap, so a step first lets
        // layout run.
        step(100);
        Canvas frame = new Canvas(Bitmap.createBitmap(wheel.getWidth(), wheel.getHeight(), Bitmap.Config.ARGB_8888));
        wheel.draw(frame);
        long t = SystemClock.uptimeMillis();
        // The finger goes down at y=100 and lifts at y=55, a drag of 45 px upward over 100 ms that
        // the wheel takes as a move to the next item.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 55, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 55, 0));
        // This second draw is the one after which the wheel reports the item it now shows.
        wheel.draw(frame);
        step(100);
    }

    // ---- time ----

    /** Main looper time runs on ms in 20 ms steps, each giving the stand-in's threads a moment. */
    private static void step(long ms) throws InterruptedException {
        // Looper time is counted in 20 ms slices and rounded up. For example, step(30) runs two
        // slices, which is 40 ms of looper time.
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The 2 ms real sleep lets other threads answer between slices. step(1500) runs 75
            // slices, about 150 ms of real time.
            Thread.sleep(2);
        }
    }

    /** Runs the code's own delays until the condition holds. */
    private static void until(String what, Callable<Boolean> condition) throws Exception {
        // The limit is 30 s of real time, not looper time, so a condition that never holds fails
        // instead of hanging.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Each failed check moves the looper on by a single 20 ms slice before the next try.
            step(20);
        }
    }
}
