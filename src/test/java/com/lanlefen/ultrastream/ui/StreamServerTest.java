/*
 * Tests the stream-server list and its editor screens under Robolectric: turning servers on and
 * off, deleting and adding up to 16 of them, input rules, the RTSP address tips, the living test,
 * web and device-code logins, and the server URL picker. The static opened list acts as a back
 * stack: open pauses the top screen and pushes a new one, next and nextForResult open whatever a
 * screen started, closed pops a finished screen, hands its result down and resumes the one below,
 * and the After hook unwinds what is left. Servers are set up on the box with StandInServers and
 * read back by name after each save; logins go through StandInSignIn on a StandInHttp server.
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
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlefen.nlib.view.SwitchButton;
import com.lanlefen.standin.http.StandInHttp;
import com.lanlefen.standin.http.StandInSignIn;
import com.lanlefen.standin.http.StandInSignIn.Account;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxLiving;
import com.lanlefen.streamsdk.jni.ShadowStreamJNI;
import com.lanlefen.streamsdk.jni.StandInBox;
import com.lanlefen.streamsdk.jni.StandInServers;
import com.lanlefen.ultrastream.AppTestBase;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.ui.activity.SelectActivity;
import com.lanlefen.ultrastream.ui.activity.SettingStreamServerActivity;
import com.lanlefen.ultrastream.ui.activity.SettingStreamServerEditActivity;
import com.lanlefen.ultrastream.ui.activity.ThirdPartyLoginActivity;
import com.lanlefen.ultrastream.ui.view.LegalEditText;
import com.lanlefen.ultrastream.ui.view.StreamServerView;
import com.lanlefen.ultrastream.utils.UIHelp;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The box's stream servers: the list, the editor for each server type, the living test, the
 * platform logins and the server URL picker, opened as the settings hub's stream-server row opens
 * them, with the box stand-in and the HTTP stand-in.
 */
public class StreamServerTest extends AppTestBase {

    /**
     * Serial number and LAN address the box is registered and found under; both calls must use the
     * same pair.
     */
    private static final String SN = "C301171116021";
    private static final String IP = "127.0.0.2";

    /**
     * Screens from bottom to top; static, so closeScreens must empty it after every test.
     */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /**
     * Set by boxOnline; tests read saved servers from it and change its signal.
     */
    private StandInBox box;
    private String boxId;

    /**
     * Screens left open, and the box's replies still on their way to them (a lock), would reach
     * the next test's screens and database: the screens close and the replies are run out while
     * the box is still in the database.
     */
    @After
    public void closeScreens() {
        // Unwinds from the top: only the top screen is resumed and needs pausing, because every
        // screen below was paused when another opened over it.
        for (int i = opened.size() - 1; i >= 0; i--) {
            (i == opened.size() - 1 ? opened.get(i).pause() : opened.get(i)).stop().destroy();
        }
        opened.clear();
        // Ten rounds of 300 ms main-looper time, plus 20 ms of real sleep for the background
        // threads to post their replies: about 3 s of simulated time in all.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the interruption is not lost.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** A screen opens over the top one, which pauses first, as the platform does. */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Pauses the current top first, so at most one screen is resumed at a time.
        if (!opened.isEmpty()) {
            opened.get(opened.size() - 1).pause();
        }
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        opened.add(screen);
        return screen.get();
    }

    /** The top screen finished: it closes, its result (if it was asked for one) goes to the screen below, which resumes. */
    private static void closed(Activity screen) throws Exception {
        await(screen.getClass().getSimpleName() + " finished", screen::isFinishing);
        ActivityController<?> top = opened.remove(opened.size() - 1);
        // The screen that finished must be the top one; anything else means the stack is out of
        // step with the screens.
        assertTrue(top.get() == screen);
        top.pause().stop().destroy();
        ActivityController<?> below = opened.get(opened.size() - 1);
        // A result is passed on only when the screen set a result Intent; a result code with no
        // Intent is not passed.
        if (shadowOf(screen).getResultIntent() != null) {
            // The closing screen's own Intent stands for the request, and the result goes to the
            // screen below as if the platform had delivered it.
            shadowOf(below.get()).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        }
        below.resume();
    }

    /** The box (its servers set up first) is found on the LAN and comes online. */
    private void boxOnline(Consumer<StandInBox> setUp) throws Exception {
        box = ShadowStreamJNI.addBox(SN, IP, "", "Studio", "", false);
        // setUp runs before the box comes online, so its servers are already on the box when the
        // list first asks for them.
        setUp.accept(box);
        joinWifi();
        boxId = foundOnLan(SN, IP, "").getId();
    }

    /** The stream-server list, opened as the settings hub's row opens it. */
    private SettingStreamServerActivity openList() throws Exception {
        // A blank activity at the bottom of the stack, used as the settings hub that starts the
        // list.
        Activity hub = open(Activity.class, new Intent());
        UIHelp.goToSettingStreamServerActivity(hub, boxId);
        return next(hub, SettingStreamServerActivity.class);
    }

    /** The screen that from starts next, opened with the intent it was started with. */
    private static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        Intent[] started = new Intent[1];
        // The one-element array lets the polling lambda keep the Intent, which
        // getNextStartedActivity hands out only once.
        await(type.getSimpleName() + " started", () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return open(type, started[0]);
    }

    private static Dialog dialogShowing(String text) throws Exception {
        await("dialog: " + text, () -> {
            // Only the latest dialog is searched, so the wanted text must be in the one on top.
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && findText(d.getWindow().getDecorView(), text) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    /** The list's rows and the screens' switches drop taps within 500 ms of the last one. */
    private static void tap(View view) throws Exception {
        // 550 ms is more than the 500 ms window, so this tap is never dropped for following the
        // previous one too soon.
        Thread.sleep(550);
        view.performClick();
    }

    /** The list row showing name. */
    private static StreamServerView row(SettingStreamServerActivity list, String name) throws Exception {
        ListView listView = list.findViewById(R.id.setting_stream_server_list);
        StreamServerView[] found = new StreamServerView[1];
        await("row " + name, () -> {
            View v = findText(listView, name);
            // Climbs from the view with the text up to its row; if the text has not yet been put
            // in a row, found stays null and polling goes on.
            while (v != null && !(v instanceof StreamServerView)) {
                v = (View) v.getParent();
            }
            found[0] = (StreamServerView) v;
            return v != null;
        });
        return found[0];
    }

    /** The list's footer (add server). */
    private static View addServer(SettingStreamServerActivity list) {
        ListView listView = list.findViewById(R.id.setting_stream_server_list);
        // The adapter's last position holds the footer, which is why server counts elsewhere take
        // one from getCount.
        return listView.getAdapter().getView(listView.getAdapter().getCount() - 1, null, listView)
                .findViewById(R.id.stream_server_addserver);
    }

    /** Add server (in the list's footer, or on the empty list's page), type chosen, its editor. */
    private static SettingStreamServerEditActivity add(SettingStreamServerActivity list, String type, int button) throws Exception {
        View empty = list.findViewById(R.id.no_server);
        // With no servers, the list shows an empty page with its own add button instead of the
        // footer.
        boolean isEmpty = empty != null && empty.getVisibility() == View.VISIBLE;
        (isEmpty ? list.findViewById(R.id.stream_add_server_ssbv).findViewById(R.id.stream_server_addserver) : addServer(list)).performClick();
        // The type dialog is found by the type's label; button picks the matching icon, which
        // starts the editor.
        dialogShowing(type).findViewById(button).performClick();
        return editor(list);
    }

    /** The row's server opened in the editor (a tap on the row). */
    private static SettingStreamServerEditActivity edit(SettingStreamServerActivity list, String name) throws Exception {
        // The row takes raw touches, so a performClick would not open it.
        touch(row(list, name));
        return editor(list);
    }

    /** The editor the list (or another screen) started for its result, opened with that intent. */
    private static SettingStreamServerEditActivity editor(Activity from) throws Exception {
        return next(from, SettingStreamServerEditActivity.class);
    }

    /** Types text into the screen's field (a LegalEditText) and leaves it. */
    private static void type(Activity screen, int field, String text) {
        LegalEditText edit = screen.findViewById(field);
        // Focus, text, then loss of focus: the field checks and trims its content when it loses
        // focus, so without clearFocus its mark and the Done button would not update.
        edit.getEditText().requestFocus();
        edit.getEditText().setText(text);
        edit.getEditText().clearFocus();
    }

    private static TextView text(Activity screen, int id) {
        return screen.findViewById(id);
    }

    /** A tap on the row (the row handles its own touches). */
    private static void touch(View row) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart, which the row treats as a tap.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** The field's mark shows its content refused. */
    private static boolean illegal(Activity screen, int field) {
        View icon = screen.findViewById(field).findViewById(R.id.legal_icon);
        // The mark is visible in both states; only a disabled mark means refused.
        return icon.getVisibility() == View.VISIBLE && !icon.isEnabled();
    }

    /** The screen from started for a result, opened with that intent; its request code is checked. */
    private static <T extends Activity> T nextForResult(Activity from, Class<T> type, int requestCode) throws Exception {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        await(type.getSimpleName() + " started", () -> (started[0] = shadowOf(from).getNextStartedActivityForResult()) != null);
        assertEquals(type.getName(), started[0].intent.getComponent().getClassName());
        // The request code matters, since the editor tells results from different screens apart by
        // it.
        assertEquals(requestCode, started[0].requestCode);
        return open(type, started[0].intent);
    }

    /**
     * Login on the editor's key row: the sign-in screen opens for request, loads its sign-in page
     * and the page redirects (to the URL signIn makes of the page's address).
     */
    private static ThirdPartyLoginActivity webLogin(SettingStreamServerEditActivity edit, int request,
                                                    Function<String, String> signIn) throws Exception {
        // Before login the key row shows the login label, and pressing it starts the sign-in
        // screen.
        assertEquals(edit.getString(R.string.twitch_login), text(edit, R.id.stream_server_key).getText().toString());
        text(edit, R.id.stream_server_key).performClick();
        ThirdPartyLoginActivity login = nextForResult(edit, ThirdPartyLoginActivity.class, request);
        WebView web = login.findViewById(R.id.web_view);
        // Waits for the sign-in screen to load its page, whose address signIn needs.
        await("sign-in page", () -> shadowOf(web).getLastLoadedUrl() != null);
        // The redirect is handed straight to the page's WebViewClient, as if the page had
        // navigated there; Robolectric's WebView loads no real pages.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, signIn.apply(shadowOf(web).getLastLoadedUrl()));
        // Closing the sign-in screen delivers its result to the editor, which then fills in the
        // account.
        closed(login);
        // Returned so the caller can check the result code, for example after a denied login.
        return login;
    }

    /** The editor shows the account; Done saves the server the box then holds under name. */
    private StandInServers.Server savedAfterLogin(SettingStreamServerEditActivity edit, Account account,
                                                  String urlName, String name) throws Exception {
        assertEquals(account.name, text(edit, R.id.user_name_tv).getText().toString());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.image_icon_iv).getVisibility());
        // After login the key row shows the logout label.
        assertEquals(edit.getString(R.string.twitch_logout), text(edit, R.id.stream_server_key).getText().toString());
        assertEquals(urlName, text(edit, R.id.stream_server_url).getText().toString());
        // right_cancle_tv is the editor's Done button; it saves to the box and finishes the
        // editor.
        text(edit, R.id.right_cancle_tv).performClick();
        closed(edit);
        StandInServers.Server saved = StandInServers.named(box, name);
        assertEquals(account.streamKey, saved.key);
        assertEquals(account.name, saved.user);
        return saved;
    }

    /**
     * Login on the editor's key row by device code: the code dialog shows the verification address
     * and the user code, which the user enters there as account; the dialog closes once the
     * account is read.
     */
    private static void deviceLogin(SettingStreamServerEditActivity edit, StandInSignIn services, Account account,
                                    String verificationUrl) throws Exception {
        text(edit, R.id.stream_server_key).performClick();
        // The dialog shows device_auth_desc as HTML, so the expected text is built the same way
        // and turned into plain text before searching.
        String address = Html.fromHtml(String.format(edit.getString(R.string.device_auth_desc), verificationUrl)).toString();
        Dialog codeDialog = dialogShowing(address);
        String userCode = ((TextView) codeDialog.findViewById(R.id.dialog_login_code)).getText().toString();
        // The user code is two groups of four upper-case hex digits joined by a hyphen.
        assertTrue(userCode, userCode.matches("[0-9A-F]{4}-[0-9A-F]{4}"));
        // The code is approved on the sign-in service; the app is then expected to get the account
        // by polling, after which it closes the dialog.
        services.approveDevice(userCode, account);
        await("logged in", () -> !codeDialog.isShowing());
    }

    /** The target chooser of the orientation row, once the account's targets are loaded: the next one is taken. */
    private static void chooseNextTarget(SettingStreamServerEditActivity edit, StandInHttp http, String listPath) throws Exception {
        // Waits until the app has asked for the account's targets, then gives the reply thread 200
        // ms and runs what it posted to the main looper, so the chooser opens with its list
        // filled.
        await("targets asked", () -> http.asked().contains(listPath));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        text(edit, R.id.orientation_value).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        View picker = chooser.findViewById(R.id.param_pv);
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // The picker is drawn before the drag so it has laid out its entries, and drawn again
        // after so it settles on the new one.
        picker.draw(canvas);
        long t = SystemClock.uptimeMillis();
        // Dragging up from y 500 to y 0 scrolls the picker on to the entry after the current one,
        // which is then confirmed.
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 500, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 0, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 0, 0));
        picker.draw(canvas);
        shadowOf(Looper.getMainLooper()).idle();
        chooser.findViewById(R.id.selector_sure_iv).performClick();
    }

    /**
     * Sixteen servers fill the list, so adding is disabled until one is deleted.
     */
    @Test
    public void listSwitchesDeletesAndAddsServersUpTo16() throws Exception {
        boxOnline(b -> {
            for (int i = 1; i <= 16; i++) {
                StandInServers.add(b, 0, "rtmp://live.example/app" + i, "key" + i, "", "Server " + i);
            }
        });
        SettingStreamServerActivity list = openList();
        row(list, "Server 1");
        // One less than the adapter's count, because of the footer row.
        assertEquals(16, ((ListView) list.findViewById(R.id.setting_stream_server_list)).getAdapter().getCount() - 1);
        assertFalse(addServer(list).isEnabled());

        SwitchButton used = row(list, "Server 2").findViewById(R.id.stream_server_is_used);
        tap(used);
        // The box must change first, and only then is the switch seen to follow.
        await("enabled on the box", () -> StandInServers.named(box, "Server 2").isUsed == 1);
        await("switch on", used::isChecked);
        tap(used);
        await("disabled on the box", () -> StandInServers.named(box, "Server 2").isUsed == 0);
        await("switch off", () -> !used.isChecked());

        ((TextView) list.findViewById(R.id.right_cancle_tv)).performClick();
        tap(row(list, "Server 3").findViewById(R.id.stream_server_edit));
        View delete = row(list, "Server 3").findViewById(R.id.stream_server_delete_text);
        await("delete shown", delete::isEnabled);
        tap(delete);
        dialogShowing(list.getString(R.string.setting_delete_stream_server)).findViewById(R.id.hint_yes_tv).performClick();
        // The box no longer holds the server, and with 15 left adding is allowed again.
        await("deleted on the box", () -> StandInServers.named(box, "Server 3") == null);
        await("add allowed", () -> addServer(list).isEnabled());
        assertEquals(15, ((ListView) list.findViewById(R.id.setting_stream_server_list)).getAdapter().getCount() - 1);

        addServer(list).performClick();
        dialogShowing("RTMP").findViewById(R.id.stream_server_addserver_rtmp_iv).performClick();
        // The editor is started for a result but not opened; only its Intent is checked.
        Intent editor = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(SettingStreamServerEditActivity.class.getName(), editor.getComponent().getClassName());
        // The new server passed to the editor has type 0 for the RTMP choice, and the boolean
        // extra is true.
        assertEquals(0, ((NmdBoxLiving) editor.getSerializableExtra("key_edit_stream_server_data")).getType());
        assertTrue(editor.getBooleanExtra("key_edit_stream_server_type", false));
    }

    @Test
    public void customRtmpServerIsAddedThenEdited() throws Exception {
        boxOnline(b -> StandInServers.add(b, 0, "rtmp://live.example/app1", "key1", "", "Server 1"));
        SettingStreamServerActivity list = openList();
        SettingStreamServerEditActivity add = add(list, "RTMP", R.id.stream_server_addserver_rtmp_iv);
        // A new RTMP server starts with the default name Stream Server.
        assertEquals("Stream Server", ((LegalEditText) add.findViewById(R.id.stream_server_user_defined_name)).getContent());
        TextView done = text(add, R.id.right_cancle_tv);
        // Done stays disabled until a URL and a key have been entered.
        assertFalse(done.isEnabled());
        type(add, R.id.stream_server_url, "rtmps://ingest.example:443/live");
        type(add, R.id.stream_server_key, "studio-key");
        // The authentication switch is turned on before the user name and password are entered,
        // and the box saves auth as 1.
        tap(add.findViewById(R.id.stream_server_authentication_sb));
        type(add, R.id.stream_server_user_name, "studio");
        type(add, R.id.stream_server_password, "secret");
        assertTrue(done.isEnabled());
        done.performClick();
        closed(add);
        assertEquals(add.getString(R.string.setting_toast_success), ShadowToast.getTextOfLatestToast());
        StandInServers.Server saved = StandInServers.named(box, "Stream Server");
        assertEquals("rtmps://ingest.example:443/live", saved.url);
        assertEquals("studio-key", saved.key);
        assertEquals(1, saved.auth);
        assertEquals("studio", saved.user);
        assertEquals("secret", saved.passwd);

        // Reopening the saved server shows its key, then a new key and a new name are saved.
        SettingStreamServerEditActivity edit = edit(list, "Stream Server");
        assertEquals("studio-key", ((LegalEditText) edit.findViewById(R.id.stream_server_key)).getContent());
        type(edit, R.id.stream_server_key, "studio-key-2");
        type(edit, R.id.stream_server_user_defined_name, "Studio RTMP");
        text(edit, R.id.right_cancle_tv).performClick();
        closed(edit);
        assertNull(StandInServers.named(box, "Stream Server"));
        assertEquals("studio-key-2", StandInServers.named(box, "Studio RTMP").key);
        // Renaming updates the same entry, keeping its id, rather than adding a new one; the old
        // name is gone.
        assertEquals(saved.id, StandInServers.named(box, "Studio RTMP").id);
        row(list, "Studio RTMP");
    }

    @Test
    public void customRtmpServerRefusesIllegalAndDuplicateInput() throws Exception {
        boxOnline(b -> StandInServers.add(b, 0, "rtmp://live.example/app1", "key1", "", "Server 1"));
        SettingStreamServerActivity list = openList();
        SettingStreamServerEditActivity add = add(list, "RTMP", R.id.stream_server_addserver_rtmp_iv);
        TextView done = text(add, R.id.right_cancle_tv);
        String urlRule = add.getString(R.string.setting_illegal_server_url_tip);

        type(add, R.id.stream_server_url, "live.example");            // no application path
        assertFalse(done.isEnabled());
        assertTrue(illegal(add, R.id.stream_server_url));
        ((LegalEditText) add.findViewById(R.id.stream_server_url)).getEditText().requestFocus();
        assertNotNull(findText(add.findViewById(R.id.rule_prompt_view), urlRule));

        type(add, R.id.stream_server_url, " live.example/app2 ");      // trimmed when left
        assertFalse(illegal(add, R.id.stream_server_url));
        type(add, R.id.stream_server_user_defined_name, "Cam #2");     // '#' is not allowed
        assertFalse(done.isEnabled());
        assertTrue(illegal(add, R.id.stream_server_user_defined_name));

        // A name already in use is refused with a dialog when Done is pressed; no keeps the editor
        // open.
        type(add, R.id.stream_server_user_defined_name, "Server 1");
        done.performClick();
        dialogShowing(add.getString(R.string.setting_stream_server_name_repeat)).findViewById(R.id.hint_no_tv).performClick();

        type(add, R.id.stream_server_user_defined_name, "Server 2");
        // Same URL and key as Server 1 under a different name: the exists dialog shows, nothing is
        // saved, and the editor stays open.
        type(add, R.id.stream_server_url, "rtmp://live.example/app1");
        type(add, R.id.stream_server_key, "key1");
        done.performClick();
        dialogShowing(add.getString(R.string.setting_server_is_exist)).findViewById(R.id.hint_no_tv).performClick();
        assertEquals(1, StandInServers.of(box).size());
        assertFalse(add.isFinishing());
    }

    @Test
    public void rtspServerShowsItsAddressesAndIsAdded() throws Exception {
        boxOnline(b -> { });
        SettingStreamServerActivity list = openList();
        SettingStreamServerEditActivity rtsp = add(list, "RTSP", R.id.stream_server_addserver_rtsp_iv);
        String tip = rtsp.getString(R.string.stream_server_rtsp_tip);
        // RTSP has no living test button.
        assertEquals(View.GONE, rtsp.findViewById(R.id.stream_server_test_tv).getVisibility());
        assertEquals("RTSP Server", ((LegalEditText) rtsp.findViewById(R.id.stream_server_user_defined_name)).getContent());
        // The tip is filled with the box's IP, the port and the stream name; the defaults are 554
        // and mainstream.
        assertEquals(String.format(tip, IP, "554", "mainstream"), text(rtsp, R.id.rtsp_main_stream_url_tip).getText().toString());
        // The sub-stream address is hidden until its switch is turned on.
        assertEquals(View.GONE, rtsp.findViewById(R.id.rtsp_sub_stream_url).getVisibility());

        tap(rtsp.findViewById(R.id.stream_server_rtsp_sub_sb));
        assertEquals(View.VISIBLE, rtsp.findViewById(R.id.rtsp_sub_stream_url).getVisibility());
        type(rtsp, R.id.stream_server_port, "10554");
        type(rtsp, R.id.stream_server_key_sub, "preview");
        // Changing the port updates both tips; the sub-stream tip uses the sub key.
        assertEquals(String.format(tip, IP, "10554", "mainstream"), text(rtsp, R.id.rtsp_main_stream_url_tip).getText().toString());
        assertEquals(String.format(tip, IP, "10554", "preview"), text(rtsp, R.id.rtsp_sub_stream_url_tip).getText().toString());
        tap(rtsp.findViewById(R.id.stream_server_rtsp_audio_control));

        text(rtsp, R.id.right_cancle_tv).performClick();
        closed(rtsp);
        StandInServers.Server saved = StandInServers.named(box, "RTSP Server");
        assertEquals(100, saved.type);
        // For this type, the port is saved in the url field, the main stream name in key and the
        // sub stream name in token.
        assertEquals("10554", saved.url);
        assertEquals("mainstream", saved.key);
        assertEquals("preview", saved.token);
        assertEquals(3, saved.netMode);       // main and sub stream
        assertEquals(1, saved.auth);          // audio off
        row(list, "RTSP Server");
    }

    @Test
    public void livingTestShowsProgressAndResultAndCanBeCancelled() throws Exception {
        boxOnline(b -> StandInServers.add(b, 0, "rtmp://live.example/app1", "key1", "", "Server 1"));
        SettingStreamServerActivity list = openList();
        SettingStreamServerEditActivity edit = edit(list, "Server 1");
        TextView test = text(edit, R.id.stream_server_test_tv);
        await("test allowed", test::isEnabled);

        // The first run succeeds: a dialog with the result, then a completion dialog that no
        // dismisses.
        test.performClick();
        dialogShowing(String.format(edit.getString(R.string.living_test_success), 16.0));
        dialogShowing(edit.getString(R.string.living_test_complete_success)).findViewById(R.id.hint_no_tv).performClick();

        // With no signal on the box, the test ends in the fail dialog.
        box.setSignal(false);
        test.performClick();
        dialogShowing(edit.getString(R.string.living_test_complete_fail)).findViewById(R.id.hint_no_tv).performClick();

        box.setSignal(true);
        test.performClick();
        await("testing", () -> (box.getStatusBits() & 0x8000) != 0);     // ST_NET_TEST
        // No on the connecting dialog cancels the running test, and the box must clear its test
        // bit.
        dialogShowing(String.format(edit.getString(R.string.living_test_connecting_tip),
                edit.getString(R.string.living_test_connecting))).findViewById(R.id.hint_no_tv).performClick();
        await("test stopped", () -> (box.getStatusBits() & 0x8000) == 0);
    }

    @Test
    public void twitchRestreamAndUstreamLoginsFillTheEditor() throws Exception {
        // The server is closed when the block ends, so its routes do not reach later tests.
        try (StandInHttp http = StandInHttp.start().pointApp()) {
            StandInSignIn services = new StandInSignIn(http);
            Account twitch = services.account(StandInSignIn.TWITCH, "StudioCaster");
            Account restream = services.account(StandInSignIn.RESTREAM, "studio_re");
            Account ustream = services.account(StandInSignIn.USTREAM, "studio_u");
            boxOnline(b -> { });
            SettingStreamServerActivity list = openList();

            SettingStreamServerEditActivity edit = add(list, "Twitch", R.id.stream_server_addserver_twitch_iv);
            // Twitch login uses request code 2003, and its page must be the OAuth authorize
            // address.
            webLogin(edit, 2003, page -> {
                assertTrue(page, page.startsWith("https://id.twitch.tv/oauth2/authorize?"));
                return services.approve(page, twitch);
            });
            // The default name Stream Server is saved as is; later servers added with the default
            // name become Stream Server (2), then (3), as the name is already taken.
            StandInServers.Server saved = savedAfterLogin(edit, twitch, "Default", "Stream Server");
            assertEquals(1, saved.type);
            assertEquals("rtmp://live-jfk.twitch.tv/app", saved.url);
            assertEquals(services.refreshTokenOf(twitch), saved.token);
            // The account's avatar is saved in the passwd field.
            assertEquals(twitch.avatar, saved.passwd);

            edit = add(list, "Restream.io", R.id.stream_server_addserver_restream_iv);
            webLogin(edit, 2004, page -> services.approve(page, restream));
            saved = savedAfterLogin(edit, restream, "Default", "Stream Server (2)");
            assertEquals(4, saved.type);
            assertEquals("rtmp://live.restream.io/live", saved.url);
            assertEquals(services.refreshTokenOf(restream), saved.token);

            edit = add(list, "Ustream", R.id.stream_server_addserver_ustream_iv);
            webLogin(edit, 2005, page -> services.approve(page, ustream));
            // The ingest URL of the third login type is built from the account id, both as host
            // prefix and as path.
            String ingest = "rtmp://" + ustream.id + ".fme.ustream.tv/ustreamVideo/" + ustream.id;
            saved = savedAfterLogin(edit, ustream, ingest, "Stream Server (3)");
            assertEquals(5, saved.type);
            assertEquals(ingest, saved.url);
            assertEquals(ustream.avatar, saved.passwd);
            assertEquals(services.refreshTokenOf(ustream), saved.token);

            edit = add(list, "Twitch", R.id.stream_server_addserver_twitch_iv);
            // A denied login returns RESULT_CANCELED and leaves the editor as it was: login label
            // on the key row and Done disabled.
            ThirdPartyLoginActivity refused = webLogin(edit, 2003, services::deny);
            assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
            assertEquals(edit.getString(R.string.twitch_login), text(edit, R.id.stream_server_key).getText().toString());
            assertFalse(text(edit, R.id.right_cancle_tv).isEnabled());
        }
    }

    @Test
    public void youtubeAndFacebookDeviceLoginsChooseAnEvent() throws Exception {
        try (StandInHttp http = StandInHttp.start().pointApp()) {
            StandInSignIn services = new StandInSignIn(http);
            Account google = services.account(StandInSignIn.GOOGLE, "Studio Channel");
            // Each account is given one event, which is the target chooseNextTarget should pick.
            StandInSignIn.Event show = services.addEvent(google, "Morning show");
            Account facebook = services.account(StandInSignIn.FACEBOOK, "Studio Team");
            StandInSignIn.Event page = services.addEvent(facebook, "Studio Page");
            boxOnline(b -> { });
            SettingStreamServerActivity list = openList();

            SettingStreamServerEditActivity youtube = add(list, "YouTube", R.id.stream_server_addserver_youtube_iv);
            deviceLogin(youtube, services, google, "https://www.google.com/device");
            assertEquals(google.name, text(youtube, R.id.youtobe_user_name_tv).getText().toString());
            // Before a target is chosen, the URL row shows Primary.
            assertEquals("Primary", text(youtube, R.id.stream_server_url).getText().toString());
            chooseNextTarget(youtube, http, "/www.googleapis.com/youtube/v3/liveBroadcasts");
            await("event chosen", () -> show.title.equals(text(youtube, R.id.orientation_value).getText().toString()));
            text(youtube, R.id.right_cancle_tv).performClick();
            closed(youtube);
            StandInServers.Server saved = StandInServers.named(box, "Stream Server");
            assertEquals(2, saved.type);
            assertEquals(show.streamKey, saved.key);
            assertEquals("rtmp://a.rtmp.youtube.com/live2", saved.url);
            // The saved token is the refresh token prefixed with youtube:.
            assertEquals("youtube:" + services.refreshTokenOf(google), saved.token);

            SettingStreamServerEditActivity fb = add(list, "Facebook Live", R.id.stream_server_addserver_facebooklive_iv);
            deviceLogin(fb, services, facebook, "https://www.facebook.com/device");
            assertEquals(facebook.name, text(fb, R.id.facebook_user_name_tv).getText().toString());
            assertEquals("rtmps://live-api-s.facebook.com:443/rtmp", text(fb, R.id.stream_server_url).getText().toString());
            assertEquals(fb.getString(R.string.fb_default_publish_to_title), text(fb, R.id.orientation_value).getText().toString());
            chooseNextTarget(fb, http, StandInSignIn.GRAPH_PATH + "/me/accounts");
            await("page chosen", () -> page.title.equals(text(fb, R.id.orientation_value).getText().toString()));
            text(fb, R.id.right_cancle_tv).performClick();
            closed(fb);
            saved = StandInServers.named(box, "Stream Server (2)");
            assertEquals(3, saved.type);
            // The key must start with FB-, and the token saved is the chosen page's token, not the
            // account's.
            assertTrue(saved.key, saved.key.startsWith("FB-"));
            assertEquals(page.token, saved.token);

            // Once both logins are revoked, reopening either server must toast that the access
            // token has expired.
            services.revoke(google);
            services.revoke(facebook);
            String expired = list.getString(R.string.orientation_access_token_expired);
            SettingStreamServerEditActivity again = edit(list, "Stream Server");
            await("youtube login expired", () -> expired.equals(ShadowToast.getTextOfLatestToast()));
            // The back arrow closes the editor without saving, and the list resumes.
            again.findViewById(R.id.left_back_iv).performClick();
            closed(again);
            // Clears the earlier toast, so the next wait cannot be met by the YouTube toast left
            // from before.
            ShadowToast.reset();
            edit(list, "Stream Server (2)");
            await("facebook login expired", () -> expired.equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test
    public void serverUrlIsPickedFromTheList() throws Exception {
        // A type 1 server, which the editor shows with a labelled server URL instead of the raw
        // address.
        boxOnline(b -> StandInServers.add(b, 1, "rtmp://live-jfk.twitch.tv/app", "live_1", "refresh-1", "Twitch"));
        SettingStreamServerActivity list = openList();
        SettingStreamServerEditActivity edit = edit(list, "Twitch");
        await("url shown", () -> "Default".equals(text(edit, R.id.stream_server_url).getText().toString()));

        text(edit, R.id.stream_server_url).performClick();
        // The URL row starts the picker for a result with request code 2000.
        SelectActivity select = nextForResult(edit, SelectActivity.class, 2000);
        assertEquals(select.getString(R.string.twitch_select_server), text(select, R.id.middle_title).getText().toString());
        assertEquals("Default", text(select, R.id.current_select_tv).getText().toString());
        ListView servers = select.findViewById(R.id.select_lv);
        // Six entries in the list; the wait below lets their labels be filled in before one is
        // tapped.
        assertEquals(6, servers.getAdapter().getCount());
        await("entries", () -> findText(servers, "Europe") != null);
        findText(servers, "Europe").performClick();
        // Closing the picker hands the chosen entry back to the editor, whose URL row then shows
        // its label.
        closed(select);
        assertEquals("Europe", text(edit, R.id.stream_server_url).getText().toString());

        text(edit, R.id.right_cancle_tv).performClick();
        closed(edit);
        // Done saves the address that belongs to the chosen label, not the label itself.
        assertEquals("rtmp://live-eu.twitch.example/app", StandInServers.named(box, "Twitch").url);
    }
}
