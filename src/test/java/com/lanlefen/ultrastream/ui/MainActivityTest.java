/*
 * Drives MainActivity under Robolectric against ShadowStreamJNI's boxes, the LAN announcer, the
 * Bluetooth advertiser and a local HTTP server, and checks what the list shows and which screen
 * each action starts. Each test first sets up the world: knownBox stores a box in the database,
 * bluetooth sets the adapter, location and permissions, and joinWifi and preload bring up the
 * network and the client. openMain then builds Main from the intent UIHelp makes. The view helpers
 * find rows and buttons by their visible text, and opens clicks and waits for the next started
 * activity. The before and after hooks reset static state that rows and managers keep between
 * tests.
 */
package com.lanlefen.ultrastream.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlefen.streamsdk.jni.ShadowStreamJNI;
import com.lanlefen.streamsdk.jni.StandInAnnouncer;
import com.lanlefen.streamsdk.jni.StandInBleAdvert;
import com.lanlefen.ultrastream.AppTestBase;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.BoxBaseBean;
import com.lanlefen.ultrastream.db.bean.BoxListBean;
import com.lanlefen.ultrastream.db.dao.BoxDao;
import com.lanlefen.ultrastream.db.entity.BoxEntity;
import com.lanlefen.ultrastream.manager.AppUpdateManager;
import com.lanlefen.ultrastream.manager.LockManager;
import com.lanlefen.ultrastream.manager.StreamManager;
import com.lanlefen.ultrastream.manager.wifi.ConnectAPManager;
import com.lanlefen.ultrastream.ui.activity.AlbumActivity;
import com.lanlefen.ultrastream.ui.activity.AppAboutActivity;
import com.lanlefen.ultrastream.ui.activity.ExcessiveActivity;
import com.lanlefen.ultrastream.ui.activity.MainActivity;
import com.lanlefen.ultrastream.ui.activity.PairDeviceActivity;
import com.lanlefen.ultrastream.ui.activity.SetDeviceNameActivity;
import com.lanlefen.ultrastream.ui.activity.SettingActivity;
import com.lanlefen.ultrastream.ui.activity.UseDeviceActivity;
import com.lanlefen.ultrastream.ui.view.BoxListItemView;
import com.lanlefen.ultrastream.ui.view.PassCodeView;
import com.lanlefen.ultrastream.utils.UIHelp;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The main screen: boxes found on the LAN and over Bluetooth, the list, each row's actions, the
 * title bar and leaving, with the box stand-in. A tall phone, so every row of the list is laid out.
 */
@Config(qualifiers = "h1600dp")
public class MainActivityTest extends AppTestBase {

    private static final String SN = "C301171116021";
    private static final String SN2 = "C301171116022";
    private static final String MAC = "00:11:22:33:44:55";

    private ActivityController<MainActivity> main;
    private HttpServer updateServer;
    /**
     * Read once when the test instance is built, so leaveMain can put the property back after the
     * title-bar test points it at its own server.
     */
    private final String nohttpHost = System.getProperty("nohttp.host");

    @Before
    public void freshWifiManager() {
        // a singleton AppTestBase leaves: it would keep the Wi-Fi service of an earlier test's app
        ReflectionHelpers.setStaticField(ConnectAPManager.class, "instance", null);
    }

    @After
    public void leaveMain() {
        // Ends the LAN announcements that boxAnnouncedOnTheLanIsListedOnline starts; the other
        // tests never start them.
        StandInAnnouncer.stop();
        // leaving the app (back twice) releases the rows' shared state
        ReflectionHelpers.setStaticField(BoxListItemView.class, "bitmapCache", new HashMap<>());
        ReflectionHelpers.setStaticField(BoxListItemView.class, "receivers", new ArrayList<>());
        ReflectionHelpers.setStaticField(BoxListItemView.class, "openId", "");
        ReflectionHelpers.setStaticField(BoxListItemView.class, "moveId", "");
        if (main != null) {
            // Teardown runs in the reverse order of setup. main is null when no test opened Main,
            // and backTwiceUnlocksAndEndsTheApp clears it after the app has already exited.
            main.pause().stop().destroy();
        }
        if (updateServer != null) {
            // Stops with no delay. The property is restored only here, so tests that never start
            // the server leave it untouched.
            updateServer.stop(0);
            System.setProperty("nohttp.host", nohttpHost);
        }
        // Drops the update manager so an update found by the title-bar test does not show the dot
        // in a later test.
        ReflectionHelpers.setStaticField(AppUpdateManager.class, "instance", null);
    }

    /** A box found on an earlier visit; returns its id. */
    private static String knownBox(String sn, String ip, String name, String passcode, boolean firstTime) {
        // Registers the box with the JNI shadow, with its passcode and first-time flag, and
        // inserts a database row holding only the serial number and wired address. Main therefore
        // starts with a box seen before; the returned database id is what openMain and the started
        // intents carry.
        ShadowStreamJNI.addBox(sn, ip, "", name, passcode, firstTime);
        BoxBaseBean found = new BoxBaseBean();
        found.setSerialnumber(sn);
        found.setEthip(ip);
        return BoxDao.getDao().insertBoxBaseBean(found);
    }

    /** What the start's preload does before Main on a later launch: its first insert opens the client. */
    private static void preload() throws Exception {
        // Creating the StreamManager singleton is what starts the client. The wait lets later
        // steps see the client open instead of racing its startup.
        StreamManager.getInstance();
        await("client", ShadowStreamJNI::isClientOpen);
    }

    /** Bluetooth, the location providers and the location/Bluetooth permissions, then the broadcast. */
    private static void bluetooth(boolean on, boolean location, boolean permitted) {
        Application app = RuntimeEnvironment.getApplication();
        // All four switches are set before the single broadcast, so whatever handles it reads a
        // consistent state. The broadcast intent itself carries no extras.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, location);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, location);
        // Location and both Bluetooth permissions are granted or denied together;
        // listFollowsTheBoxes denies them all to reach the no-permission prompt.
        String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        if (permitted) {
            shadowOf(app).grantPermissions(permissions);
        } else {
            shadowOf(app).denyPermissions(permissions);
        }
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /** Main opened the way the app opens it (UIHelp.goToMainActivity), for the box id. */
    private MainActivity openMain(String id) {
        // A bare activity is the starting point so goToMainActivity builds its intent, flags and
        // extras exactly as the app does. The started intent is then taken from that activity's
        // shadow.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        UIHelp.goToMainActivity(from, "", id);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // setup runs create, start and resume. The controller is kept in main so leaveMain and the
        // tests can pause and resume it.
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return main.get();
    }

    private static TextView shown(Activity activity, String text) {
        // Returns null when no view shows the text, which the awaits below use as the not-yet
        // case.
        return findText(activity.getWindow().getDecorView(), text);
    }

    private static TextView shown(Activity activity, int text) {
        return shown(activity, activity.getString(text));
    }

    /** The row showing the box name, or null. */
    private static View row(Activity activity, String name) {
        View view = shown(activity, name);
        // Climbs from the matching TextView through its parents until it reaches the
        // BoxListItemView holding it; returns null when the text is not shown.
        while (view != null && !(view instanceof BoxListItemView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** A row's action button showing the text. */
    private static View action(Activity activity, int text) {
        // The button is the text's direct parent. The text must already be shown, because a null
        // from shown makes this throw, so callers await it first.
        return (View) shown(activity, text).getParent();
    }

    private static boolean online(Activity activity, String name) {
        View row = row(activity, name);
        // A row counts as online when its name label is enabled; a missing row counts as offline.
        return row != null && row.findViewById(R.id.box_name_tv).isEnabled();
    }

    /** The drawable a row shows beside the box name: the box's link. */
    private static int linkIcon(View row) {
        TextView name = row.findViewById(R.id.box_name_tv);
        // getCompoundDrawables returns left, top, right and bottom, so index 2 is the drawable to
        // the right of the name. The resource id it was created from is compared with R.drawable
        // constants.
        return shadowOf(name.getCompoundDrawables()[2]).getCreatedFromResId();
    }

    /** The first shown view with the id under root. */
    private static View visible(View root, int id) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole. findViewById, by contrast, returns the first match whether it is shown or
        // not.
        if (!root.isShown()) {
            return null;
        }
        if (root.getId() == id) {
            return root;
        }
        if (root instanceof ViewGroup) {
            // Searches depth-first in child order and returns the first match that is shown.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = visible(((ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the view and returns the screen it starts. */
    private static Intent opens(View view) throws Exception {
        view.performClick();
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda hand the intent back. getNextStartedActivity
        // removes the intent from the queue, so an intent consumed here is never returned again by
        // a later call.
        await("next screen", () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    private static String toast() {
        // The shadow keeps only the latest toast's text; awaits compare it with the expected
        // string until it appears.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void boxAnnouncedOnTheLanIsListedOnline() throws Exception {
        // The box is known only to the JNI shadow, not to the database, so Main must learn of it
        // from the announcement and create its row.
        ShadowStreamJNI.addBox(SN, "127.0.0.2", "", "Studio", "", false);
        joinWifi();
        StandInAnnouncer.start();
        MainActivity activity = openMain("");

        await("listed online", () -> online(activity, "Studio"));
        // The announcement fills the database row with the announced wired address and marks it
        // online, and the client side reports that address online too.
        BoxEntity box = BoxDao.getDao().getEntityBySN(SN);
        assertEquals("127.0.0.2", box.getEthip());
        assertEquals(1, box.getEonline());
        assertTrue(ShadowStreamJNI.isOnline("127.0.0.2"));
    }

    @Test
    public void boxAdvertisedOverBluetoothIsListedAsBluetoothBox() throws Exception {
        // in Bluetooth range, not on the phone's LAN
        ShadowStreamJNI.addBox(SN, "127.0.0.2", "127.0.0.3", "Studio", "", false);
        // boxGone takes the box off the LAN, so only the Bluetooth advertisement can bring it into
        // the list.
        ShadowStreamJNI.boxGone(SN);
        bluetooth(true, true, true);
        StandInBleAdvert.advertise(SN, MAC);
        joinWifi();
        MainActivity activity = openMain("");

        // The row is looked up by serial number, which is the text this row shows for a box found
        // only over Bluetooth.
        await("listed", () -> row(activity, SN) != null);
        View row = row(activity, SN);
        assertEquals(R.drawable.bluetooth_connected, linkIcon(row));
        // Finding the device is not offered for a box reached only over Bluetooth.
        assertFalse(row.findViewById(R.id.box_click_find_device).isEnabled());
        BoxEntity box = BoxDao.getDao().getEntityBySN(SN);
        // The database row carries the advertised MAC, onlineType 2 and both addresses given to
        // addBox. The wait below shows that both addresses were then inserted into the client.
        assertEquals(MAC, box.getBleAddress());
        assertEquals(2, box.getOnlineType());
        assertEquals("127.0.0.2", box.getEthip());
        assertEquals("127.0.0.3", box.getWifiip());
        await("addresses inserted", () -> ShadowStreamJNI.insertedIps().contains("127.0.0.2")
                && ShadowStreamJNI.insertedIps().contains("127.0.0.3"));
    }

    @Test
    public void listFollowsTheBoxes() throws Exception {
        String studio = knownBox(SN, "127.0.0.2", "Studio", "", false);
        ShadowStreamJNI.addBox(SN2, "", "", "Desk", "", false);
        bluetooth(true, true, true);
        joinWifi();
        // Calling preload before openMain mirrors a later launch: the client is already open when
        // Main starts.
        preload();
        // back from a box's screen, for that box
        MainActivity activity = openMain(studio);
        // goToMainActivity opens Main in a fresh task, clearing the screen it came back from.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, activity.getIntent().getFlags());
        await("one box in the single panel", () -> online(activity, "Studio"));
        // With one box, the single-box panel shows instead of the list, and the wired login icon
        // marks its link.
        assertTrue(activity.findViewById(R.id.single_device_list).isShown());
        assertEquals(R.drawable.ethernet_connected_login, linkIcon(row(activity, "Studio")));

        View decor = activity.getWindow().getDecorView();
        // Each step changes one switch and restores the previous one, so exactly one condition
        // explains each prompt: Bluetooth off, then location off, then permissions denied. The
        // last two share the open_gps button but start different settings screens.
        bluetooth(false, true, true);
        await("Bluetooth off", () -> shown(activity, R.string.bluetooth_unavailable) != null);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, opens(visible(decor, R.id.open_bluetooth)).getAction());
        bluetooth(true, false, true);
        await("location off", () -> shown(activity, R.string.open_gps) != null);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, opens(visible(decor, R.id.open_gps)).getAction());
        bluetooth(true, true, false);
        await("no permission", () -> shown(activity, R.string.auth_gps) != null);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opens(visible(decor, R.id.open_gps)).getAction());
        bluetooth(true, true, true);

        // a second box comes into Bluetooth range: both in the list, the one asked for selected
        StandInBleAdvert.advertise(SN2, MAC);
        ListView list = activity.findViewById(R.id.main_device_list);
        // The list replaces the single panel once a second box appears. The selected item is the
        // id Main was opened with.
        await("two boxes in the list", () -> list.isShown() && row(activity, SN2) != null);
        assertEquals(studio, ((BoxListBean) list.getSelectedItem()).getId());
        assertEquals(R.drawable.bluetooth_connected, linkIcon(row(activity, SN2)));
        // Taking the first box off the LAN keeps its row but switches its icon to offline and
        // shows the offline warning.
        ShadowStreamJNI.boxGone(SN);
        await("offline", () -> linkIcon(row(activity, "Studio")) == R.drawable.offline);
        assertTrue(row(activity, "Studio").findViewById(R.id.text_warning_offline_tv).isShown());

        // Sets no active network and Wi-Fi off, then sends a sticky connectivity broadcast, which
        // a receiver still gets if it registers later. The no-Wi-Fi page then replaces the box
        // page.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        activity.getApplicationContext().getSystemService(WifiManager.class).setWifiEnabled(false);
        activity.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await("no Wi-Fi page", () -> visible(decor, R.id.main_no_wifi) != null);
        assertFalse(activity.findViewById(R.id.main_has_wifi).isShown());
    }

    @Test
    public void rowActionsLockTheBoxAndOpenItsScreen() throws Exception {
        String studio = knownBox(SN, "127.0.0.2", "Studio", "", false);
        // firstTime true makes this row offer the first-use setup action instead of the normal
        // actions.
        String fresh = knownBox(SN2, "127.0.0.4", "Fresh", "", true);
        joinWifi();
        preload();
        MainActivity activity = openMain("");
        await("both online", () -> online(activity, "Studio") && online(activity, "Fresh"));
        View row = row(activity, "Studio");

        // The record action locks the box for this client before opening UseDeviceActivity with
        // type 0, and the database counts one lock.
        Intent record = opens(row.findViewById(R.id.next_action_record));
        assertEquals(UseDeviceActivity.class.getName(), screen(record));
        assertEquals(studio, record.getStringExtra("id"));
        assertEquals(0, record.getIntExtra(UIHelp.KEY_USE_DEVICE_TYPE, -1));
        assertEquals(ShadowStreamJNI.clientId(), ShadowStreamJNI.box(SN).getLockHolder());
        assertEquals(1, BoxDao.getDao().getEntityById(studio).getLockedTimes());
        // back on the list, the box is let go
        main.pause();
        main.resume();
        await("unlocked", () -> ShadowStreamJNI.box(SN).getLockHolder().isEmpty());
        // The row view found before the pause is still in the window, so its buttons can be
        // clicked again; the remote action passes type 1.
        Intent remote = opens(row.findViewById(R.id.next_action_remote));
        assertEquals(1, remote.getIntExtra(UIHelp.KEY_USE_DEVICE_TYPE, -1));
        assertEquals(SettingActivity.class.getName(), screen(opens(row.findViewById(R.id.next_action_setting))));

        // The first-time box's setup action locks that box too and opens the naming screen for its
        // id.
        Intent setup = opens(action(activity, R.string.device_in_first));
        assertEquals(SetDeviceNameActivity.class.getName(), screen(setup));
        assertEquals(fresh, setup.getStringExtra("id"));
        assertEquals(ShadowStreamJNI.clientId(), ShadowStreamJNI.box(SN2).getLockHolder());
    }

    @Test
    public void boxHeldElsewhereOrSilentIsNotOpened() throws Exception {
        knownBox(SN, "127.0.0.2", "Studio", "", false);
        String other = knownBox(SN2, "127.0.0.4", "Other", "", false);
        joinWifi();
        preload();
        MainActivity activity = openMain("");
        await("online", () -> online(activity, "Studio") && online(activity, "Other"));
        View record = row(activity, "Studio").findViewById(R.id.next_action_record);

        // When another client holds the box, the lock fails at once with the in-use toast.
        ShadowStreamJNI.box(SN).setHeldByOther(true);
        record.performClick();
        await("in use", () -> activity.getString(R.string.device_in_use).equals(toast()));
        // A silent box never answers, so the lock is left waiting; setHeldByOther returns the box,
        // so the calls chain.
        ShadowStreamJNI.box(SN).setHeldByOther(false).setSilent(true);
        record.performClick();
        // the lock waits 10 s for the box
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        await("timeout", () -> activity.getString(R.string.device_lock_error).equals(toast()));
        // No screen is started after the timeout.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // another box asked for while the silent box's lock still waits is locked and opened
        record.performClick();
        // lockStart is read from LockManager by reflection to know that the silent box's new wait
        // has begun before the second box is asked for. The second lock then succeeds while the
        // first still waits.
        await("lock waits", () -> ReflectionHelpers.<Boolean>getField(LockManager.getInstance(), "lockStart"));
        Intent opened = opens(row(activity, "Other").findViewById(R.id.next_action_record));
        assertEquals(other, opened.getStringExtra("id"));
        assertEquals(ShadowStreamJNI.clientId(), ShadowStreamJNI.box(SN2).getLockHolder());
    }

    @Test
    public void pairingAndBluetoothBoxActions() throws Exception {
        // A passcode is set, so this known box asks for pairing before it offers its actions.
        String studio = knownBox(SN, "127.0.0.2", "Studio", "2468", false);
        // a new box, not on any network yet, in Bluetooth range
        ShadowStreamJNI.addBox(SN2, "", "", "Desk", "", false);
        bluetooth(true, true, true);
        StandInBleAdvert.advertise(SN2, MAC);
        joinWifi();
        preload();
        MainActivity activity = openMain("");
        // Both actions must be on screen: pairing for the passcoded box and Wi-Fi setup for the
        // Bluetooth-only box.
        await("pair and Bluetooth actions", () -> shown(activity, R.string.pair_to_device) != null
                && shown(activity, R.string.configure_device_wifi) != null);

        Intent pair = opens(action(activity, R.string.pair_to_device));
        assertEquals(PairDeviceActivity.class.getName(), screen(pair));
        assertEquals(studio, pair.getStringExtra("id"));
        // Desk's database row exists only once the box was found over Bluetooth, so its id is read
        // after the list shows it.
        String desk = BoxDao.getDao().getEntityBySN(SN2).getId();
        Intent configure = opens(action(activity, R.string.configure_device_wifi));
        assertEquals(ExcessiveActivity.class.getName(), screen(configure));
        assertEquals(desk, configure.getStringExtra("id"));
        // Configuring the box's Wi-Fi and connecting to its hotspot open the same screen for the
        // same box; only the excessive type extra tells them apart.
        assertEquals(UIHelp.EXCESSIVE_TYPE_CON_BLE_FOR_WIFI, configure.getIntExtra(UIHelp.KEY_EXCESSIVE_TYPE, -1));
        Intent hotspot = opens(action(activity, R.string.connect_device_ap));
        assertEquals(UIHelp.EXCESSIVE_TYPE_CON_BLE_FOR_AP, hotspot.getIntExtra(UIHelp.KEY_EXCESSIVE_TYPE, -1));
    }

    @Test
    public void passcodedBoxPairedOnTheListOpens() throws Exception {
        String studio = knownBox(SN, "127.0.0.2", "Studio", "2468", false);
        joinWifi();
        preload();
        MainActivity activity = openMain("");
        await("pair", () -> shown(activity, R.string.pair_to_device) != null);
        Intent pairing = opens(action(activity, R.string.pair_to_device));
        // Main is paused while the pairing screen is in front and resumed once it finishes.
        main.pause();
        // PairDeviceActivity is built from the very intent Main started. Typing the right code is
        // enough to pair, with no confirm click.
        PairDeviceActivity pair = Robolectric.buildActivity(PairDeviceActivity.class, pairing).setup().get();
        ((PassCodeView) pair.findViewById(R.id.pass_code_pcv)).getEditText().setText("2468");
        await("paired", () -> pair.getString(R.string.device_pair_success).equals(toast()));
        await("back on the list", pair::isFinishing);
        main.resume();
        // After pairing, the resumed list no longer asks for the passcode, and the row's normal
        // actions work.
        await("row actions", () -> shown(activity, R.string.pair_to_device) == null);
        View row = row(activity, "Studio");

        Intent record = opens(row.findViewById(R.id.next_action_record));
        assertEquals(UseDeviceActivity.class.getName(), screen(record));
        assertEquals(studio, record.getStringExtra("id"));
        assertEquals(ShadowStreamJNI.clientId(), ShadowStreamJNI.box(SN).getLockHolder());
        assertEquals(UseDeviceActivity.class.getName(), screen(opens(row.findViewById(R.id.next_action_remote))));
        assertEquals(SettingActivity.class.getName(), screen(opens(row.findViewById(R.id.next_action_setting))));
    }

    @Test
    public void findDeviceAndDeleteBox() throws Exception {
        knownBox(SN, "127.0.0.2", "Studio", "", false);
        joinWifi();
        preload();
        MainActivity activity = openMain("");
        await("online", () -> online(activity, "Studio"));
        BoxListItemView row = (BoxListItemView) row(activity, "Studio");

        // The find-device button makes the box identify itself exactly once per click.
        row.findViewById(R.id.box_click_find_device).performClick();
        await("box identifies itself", () -> ShadowStreamJNI.box(SN).getIdentifyCount() == 1);

        // swipe the row left: its menu opens
        long down = SystemClock.uptimeMillis();
        // The finger goes down at x 320 and moves to 300, 280 and 200 at the same height, 120 px
        // leftwards in all. Every event reuses the down time, so the gesture takes no time.
        float[] xs = {300, 280, 200};
        row.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 320, 100, 0));
        for (float x : xs) {
            row.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, x, 100, 0));
        }
        row.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 200, 100, 0));
        await("menu", () -> row.findViewById(R.id.box_item_menu_delete).isShown());
        row.findViewById(R.id.box_item_menu_delete).performClick();
        await("row gone", () -> shown(activity, "Studio") == null);
        // Deleting marks the serial number as deleted in the database and removes the box's
        // address from the client.
        assertTrue(BoxDao.getDao().isDeleteDevice(SN));
        assertFalse(ShadowStreamJNI.insertedIps().contains("127.0.0.2"));
    }

    @Test
    public void titleBarOpensAlbumAndHelpAndShowsUpdateDot() throws Exception {
        MainActivity activity = openMain("");
        // The red dot stays hidden until an update is known.
        View dot = activity.findViewById(R.id.title_reddot);
        assertFalse(dot.isShown());
        assertEquals(AlbumActivity.class.getName(), screen(opens(activity.findViewById(R.id.title_album_iv))));
        assertEquals(AppAboutActivity.class.getName(), screen(opens(activity.findViewById(R.id.title_help_iv))));

        // the update servers know a newer app
        updateServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        updateServer.createContext("/", exchange -> {
            // The body is one update policy whose response lists a software version; every path
            // returns it.
            byte[] body = "{\"UpdatePolicy\":[{\"Req\":{},\"Res\":[{\"SoftwareVersion\":\"1.4.11\"}]}]}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        updateServer.start();
        // Update requests go to the host in this property; leaveMain stops the server and restores
        // the property.
        System.setProperty("nohttp.host", "http://127.0.0.1:" + updateServer.getAddress().getPort());
        AppUpdateManager.getInstance().request(null);
        await("update known", () -> AppUpdateManager.getInstance().hasNewUpdate());
        // The dot is checked again on resume, so a pause and resume makes Main show it.
        main.pause().resume();
        assertTrue(dot.isShown());
    }

    /** System.exit ends the app: here it is stopped at the check. */
    private static final class ExitCalled extends SecurityException {
    }

    @Test
    public void backTwiceUnlocksAndEndsTheApp() throws Exception {
        knownBox(SN, "127.0.0.2", "Studio", "", false);
        joinWifi();
        preload();
        MainActivity activity = openMain("");
        await("online", () -> online(activity, "Studio"));
        opens(row(activity, "Studio").findViewById(R.id.next_action_record));
        assertEquals(ShadowStreamJNI.clientId(), ShadowStreamJNI.box(SN).getLockHolder());

        // The first back press only shows a hint toast; the second, right after, exits.
        activity.onBackPressed();
        await("hint", () -> activity.getString(R.string.main_back_toast).equals(toast()));
        // Both checkPermission overloads allow everything, so installing this manager blocks
        // nothing but exit. checkExit throws instead of letting System.exit end the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                // Thrown from inside System.exit, so it unwinds through onBackPressed to the catch
                // below.
                throw new ExitCalled();
            }
        });
        try {
            activity.onBackPressed();
            fail("the app did not end");
        } catch (ExitCalled expected) {
            // ended
        } finally {
            // Removed in finally so that later tests and the runner can exit normally.
            System.setSecurityManager(null);
        }
        // Main has already run its exit path; leaveMain skips the controller when this is null.
        main = null;
        // Because exit threw before returning, these checks show that the client was closed and
        // the lock released before System.exit was called.
        assertFalse(ShadowStreamJNI.isClientOpen());
        assertEquals("", ShadowStreamJNI.box(SN).getLockHolder());
    }
}
