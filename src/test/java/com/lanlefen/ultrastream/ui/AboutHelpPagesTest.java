/*
 * Drives the About, help, web-page, time-zone, license and device-test screens as Robolectric
 * activities, each built from the intent the previous screen started. open hands a UIHelp
 * navigation method a bare host activity, then next takes that host's next started intent, checks
 * its target class and builds the screen. started waits because some screens start the next one
 * from a callback. StandInHttp answers the update and help requests, and boxOnline brings box SN
 * online for screens that need a box id. getNextStartedActivity consumes the intent, so each
 * started intent can be read only once.
 */
package com.lanlefen.ultrastream.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lanlefen.nlib.view.SideBar;
import com.lanlefen.standin.http.StandInHelp;
import com.lanlefen.standin.http.StandInHttp;
import com.lanlefen.standin.http.StandInUpdates;
import com.lanlefen.streamsdk.jni.ShadowStreamJNI;
import com.lanlefen.ultrastream.AppTestBase;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.PrefType;
import com.lanlefen.ultrastream.db.bean.SelectBean;
import com.lanlefen.ultrastream.db.dao.SettingDao;
import com.lanlefen.ultrastream.manager.AppUpdateManager;
import com.lanlefen.ultrastream.ui.activity.AppAboutActivity;
import com.lanlefen.ultrastream.ui.activity.DeviceTestActivity;
import com.lanlefen.ultrastream.ui.activity.HelpActivity;
import com.lanlefen.ultrastream.ui.activity.LicenseActivity;
import com.lanlefen.ultrastream.ui.activity.MainActivity;
import com.lanlefen.ultrastream.ui.activity.SelectActivity;
import com.lanlefen.ultrastream.ui.activity.SetDeviceDateTimeActivity;
import com.lanlefen.ultrastream.ui.activity.WebViewActivity;
import com.lanlefen.ultrastream.utils.UIHelp;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * About (app update check, its pages), the online help, the web pages, the time-zone list, the
 * license page and the device test, opened as the app opens them, with the HTTP and box stand-ins.
 */
public class AboutHelpPagesTest extends AppTestBase {

    private static final String SN = "C301171116021";
    private static final String IP = "127.0.0.2";
    /**
     * This is the path on the StandInHttp server where help pages are expected; every help URL
     * below is server.base() plus this path plus a page name.
     */
    private static final String HELP = "/www.help-site.example/onlinehelp/ultrastreamhdmi/1.4.0-eng/";

    /**
     * Set by boxOnline and passed to the screens that open on a box.
     */
    private String boxId;

    @After
    public void dropUpdateState() {
        // AppUpdateManager is a static singleton that the base class does not reset. Nulling it
        // here makes each test's update check start on a new instance.
        ReflectionHelpers.setStaticField(AppUpdateManager.class, "instance", null);
    }

    /** The box is found on the LAN and comes online. */
    private void boxOnline(boolean firstTime) throws Exception {
        ShadowStreamJNI.addBox(SN, IP, "", "Studio", "", firstTime);
        joinWifi();
        // foundOnLan returns only once the box row is online, so boxId always names an online box.
        boxId = foundOnLan(SN, IP, "").getId();
    }

    /** The screen goTo starts from a plain activity, opened with the intent it was started with. */
    private static <T extends Activity> ActivityController<T> open(Class<T> type, Consumer<Activity> goTo) throws Exception {
        // The host is a bare Activity, so anything it starts comes from goTo alone.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        goTo.accept(host);
        return next(host, type);
    }

    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) throws Exception {
        Intent intent = started(from);
        // Fails at once if the screen started anything other than the expected class. The same
        // intent, extras included, builds the new activity.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static Intent started(Activity from) throws Exception {
        // A one-element array is used because the lambda cannot assign a local; the consumed
        // intent is kept there and returned.
        Intent[] started = new Intent[1];
        await("started from " + from.getClass().getSimpleName(),
                () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    /** What a chooser offers. */
    private static Intent offered(Intent chooser) {
        // These screens wrap their outgoing intents in a chooser; the intent actually offered is
        // carried in EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        // Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void toast(String text) throws Exception {
        // Waits until the latest toast equals the text exactly. An older toast with the same text
        // left over from earlier in the test would also satisfy it.
        await("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String loaded(Activity activity, int webViewId) {
        // The shadow WebView only records the URLs it is given, so this is the address the screen
        // asked for, not the content of a page.
        return shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadedUrl();
    }

    /** A link in the page is followed: the WebView asks its client first. */
    private static void follow(Activity activity, int webViewId, String url) {
        WebView web = activity.findViewById(webViewId);
        // The client's shouldOverrideUrlLoading is called directly and its return value ignored;
        // the tests judge the outcome by the URL loaded next or the activity started.
        web.getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    @Test
    public void aboutFromTheMainScreenChecksForAnAppUpdate() throws Exception {
        // try-with-resources closes the server at the end of the test, whether it passes or fails.
        try (StandInHttp server = StandInHttp.start().pointApp()) {
            StandInUpdates updates = new StandInUpdates(server).setAppVersion("1.5.0", "/UltraStream-1.5.0.apk", "Faster");
            server.failHost("10.0.0.30", 503).failHost("updates-a.example", 503);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            main.findViewById(R.id.title_help_iv).performClick();
            AppAboutActivity about = next(main, AppAboutActivity.class).get();
            // Before any check, the screen shows the app's current version and the red dot is
            // hidden.
            assertEquals("1.4.10", text(about, R.id.appabout_current_version));
            assertFalse(shown(about, R.id.reddot));

            about.findViewById(R.id.appabout_new_version_layout).performClick();
            await("update dialog", () -> ShadowDialog.getLatestDialog() != null
                    && findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "1.5.0") != null);
            // The red dot appears once the check has found 1.5.0, and is awaited separately from
            // the dialog.
            await("red dot", () -> shown(about, R.id.reddot));
            ShadowDialog.getLatestDialog().findViewById(R.id.hint_yes_tv).performClick();
            // The dialog's yes offers an ACTION_VIEW of the apk URL in a chooser; nothing is
            // downloaded inside the app.
            Intent download = offered(started(about));
            assertEquals(Intent.ACTION_VIEW, download.getAction());
            assertEquals("http://updates-b.example/upgrade/Class/Software/UltraStream-1.5.0.apk", download.getDataString());

            // Now the server offers the installed version, 1.4.10, so the second check reports
            // that there is no newer version and hides the red dot again.
            updates.setAppVersion("1.4.10", "/UltraStream-1.4.10.apk", "");
            about.findViewById(R.id.appabout_new_version_layout).performClick();
            toast(about.getString(R.string.app_about_checkupdate_nest));
            await("no red dot", () -> !shown(about, R.id.reddot));
        }
    }

    @Test
    public void failedUpdateCheckIsShown() throws Exception {
        try (StandInHttp server = StandInHttp.start().pointApp()) {
            new StandInUpdates(server).setAppVersion("1.5.0", "/UltraStream-1.5.0.apk", "");
            // Every host in StandInUpdates.HOSTS answers 500, so no host succeeds: the failure
            // toast shows and the 1.5.0 set up above is never seen.
            for (String host : StandInUpdates.HOSTS) {
                server.failHost(host, 500);
            }
            // Here About opens through UIHelp from a bare host rather than from the main screen's
            // title bar.
            AppAboutActivity about = open(AppAboutActivity.class, UIHelp::goToAppAboutActivity).get();
            about.findViewById(R.id.appabout_new_version_layout).performClick();
            toast(about.getString(R.string.app_about_checkupdate_fail));
            assertFalse(shown(about, R.id.reddot));
        }
    }

    @Test
    public void helpTopicsOpenTheirPagesFromTheHelpSite() throws Exception {
        try (StandInHttp server = StandInHttp.start().pointApp()) {
            new StandInHelp(server, "overview-devicelist.html", "update-firmware.html");
            AppAboutActivity about = open(AppAboutActivity.class, UIHelp::goToAppAboutActivity).get();
            about.findViewById(R.id.appabout_help).performClick();
            HelpActivity help = next(about, HelpActivity.class).get();
            ExpandableListView list = help.findViewById(R.id.main_help_list);
            // There are 11 topic groups. The list is shown and the page layout hidden until a page
            // opens.
            assertEquals(11, list.getExpandableListAdapter().getGroupCount());
            assertTrue(shown(help, R.id.main_help_list) && !shown(help, R.id.help_web_view_layout));

            // a topic with entries opens, and an entry shows its page
            list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(0)), 0);
            assertTrue(list.isGroupExpanded(0));
            list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
            String page = server.base() + HELP + "overview-devicelist.html";
            assertEquals(page, loaded(help, R.id.help_web_view));
            assertTrue(shown(help, R.id.help_web_view_layout) && !shown(help, R.id.main_help_list));
            // The page is fetched over HTTP because the shadow WebView does not load it; its links
            // are then taken from the real HTML.
            String html = fetch(page);

            // its links: another help page stays here, mail goes to the mail app
            follow(help, R.id.help_web_view, server.base() + HELP + href(html, "update-firmware[^\"]*"));
            assertEquals(server.base() + HELP + "update-firmware.html", loaded(help, R.id.help_web_view));
            assertNull(shadowOf(help).getNextStartedActivity());
            follow(help, R.id.help_web_view, href(html, "mailto:[^\"]*"));
            // A mailto link leaves the app as an ACTION_SEND offered in a chooser, with
            // StandInHelp.SUPPORT_MAIL as the only EXTRA_EMAIL address.
            Intent mail = offered(started(help));
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertArrayEquals(new String[]{StandInHelp.SUPPORT_MAIL}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

            // back to the topics; a topic without entries shows its page at once
            help.findViewById(R.id.help_main_iv).performClick();
            assertTrue(shown(help, R.id.main_help_list));
            // Group 8 has no children, so clicking it loads its page at once instead of expanding.
            list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(8)), 0);
            assertEquals(server.base() + HELP + "update-firmware.html", loaded(help, R.id.help_web_view));
        }
    }

    @Test
    public void bubbleOfTheLivePageOpensItsHelpPage() throws Exception {
        try (StandInHttp server = StandInHttp.start().pointApp()) {
            new StandInHelp(server, "live-streaming-control-stream.html");
            boxOnline(false);
            // goToHelpActivity gets true, the box id, the live page's bubble layout id and 2. The
            // matching page then opens directly, without going through the list.
            HelpActivity help = open(HelpActivity.class,
                    host -> UIHelp.goToHelpActivity(host, true, boxId, R.id.remote_bubble_layout_live, 2)).get();
            String page = server.base() + HELP + "live-streaming-control-stream.html";
            assertEquals(page, loaded(help, R.id.help_web_view));
            // The screen asks for landscape and shows the back text instead of the topic list.
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, help.getRequestedOrientation());
            assertTrue(shown(help, R.id.help_back_tv) && !shown(help, R.id.main_help_list));
            // the live stream topic is the one opened in the list behind
            assertTrue(((ExpandableListView) help.findViewById(R.id.main_help_list)).isGroupExpanded(3));
        }
    }

    @Test
    public void aboutPagesLoadInThePhonesLanguageAndLinksLeaveTheApp() throws Exception {
        AppAboutActivity about = open(AppAboutActivity.class, UIHelp::goToAppAboutActivity).get();
        // items, pages and titles are parallel arrays: clicking items[i] must open pages[i] with
        // titles[i] as its title.
        int[] items = {R.id.appabout_features, R.id.privacy, R.id.service};
        String[] pages = {"features/en/feature-en.html", "privacy/privacy-en.html", "service/service-en.html"};
        String[] titles = {"Features of version 1.4.10", "Privacy Policy", "Terms of Service"};
        for (int i = 0; i < items.length; i++) {
            about.findViewById(items[i]).performClick();
            // Each click is consumed by next, so the screen is free for the next item's intent.
            WebViewActivity web = next(about, WebViewActivity.class).get();
            assertEquals("file:///android_asset/" + pages[i], loaded(web, R.id.web_view));
            assertEquals(titles[i], text(web, R.id.middle_title));
        }

        // startedAgain clicks the item anew because next already consumed the earlier intents.
        WebViewActivity privacy = Robolectric.buildActivity(WebViewActivity.class, startedAgain(about, R.id.privacy)).setup().get();
        // An outside https link leaves the app as ACTION_VIEW on the same URL, started directly
        // without a chooser.
        follow(privacy, R.id.web_view, "https://www.example.org/contact");
        Intent out = started(privacy);
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://www.example.org/contact", out.getDataString());

        // a Chinese phone
        RuntimeEnvironment.setQualifiers("zh");
        WebViewActivity zh = Robolectric.buildActivity(WebViewActivity.class, startedAgain(about, R.id.privacy)).setup().get();
        assertEquals("file:///android_asset/privacy/privacy-zh.html", loaded(zh, R.id.web_view));
    }

    private static Intent startedAgain(Activity about, int item) throws Exception {
        // Clicks and returns the intent this click started.
        about.findViewById(item).performClick();
        return started(about);
    }

    @Test
    public void timeZonePickedFromTheListWithSideBarAndSearch() throws Exception {
        boxOnline(true);
        ActivityController<SetDeviceDateTimeActivity> date = open(SetDeviceDateTimeActivity.class,
                host -> UIHelp.goToSetDeviceDateTimeActivity(host, boxId, "Studio", ""));
        SetDeviceDateTimeActivity setup = date.get();
        setup.findViewById(R.id.timezone).performClick();
        // The time-zone row starts SelectActivity for a result with request code 2000; the same
        // intent is used later to deliver the result.
        ShadowActivity.IntentForResult asked = shadowOf(setup).getNextStartedActivityForResult();
        assertEquals(2000, asked.requestCode);
        // The date screen is paused while SelectActivity runs and resumed before the result is
        // delivered, the order the platform follows.
        date.pause();
        SelectActivity select = Robolectric.buildActivity(SelectActivity.class, asked.intent).setup().get();
        assertEquals(select.getString(R.string.setting_general_time_zone), text(select, R.id.middle_title));
        ListView list = select.findViewById(R.id.select_lv);
        // 74 zones are listed, and their first letters give only four sections.
        assertEquals(74, list.getAdapter().getCount());

        // the side bar: letters of the zones; its middle is P
        SideBar bar = select.findViewById(R.id.select_side_bar);
        assertArrayEquals(new String[]{"A", "E", "P", "U"}, ((SectionIndexer) list.getAdapter()).getSections());
        long t = SystemClock.uptimeMillis();
        // With four letters, each takes a quarter of the bar's height, so a touch at height/2
        // lands on index 2, P. The list then scrolls until position 66, Pacific/Auckland, is the
        // first row shown.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, bar.getHeight() / 2f, 0));
        await("list at P", () -> list.getFirstVisiblePosition() == 66);
        assertEquals("Pacific/Auckland", ((TextView) list.getChildAt(0).findViewById(R.id.time_zone_content_tv)).getText().toString());

        ((TextView) select.findViewById(R.id.search_select_cet)).setText("TOKYO");
        await("filtered", () -> list.getAdapter().getCount() == 1);
        // Waiting for the adapter count is not enough: the row must also be laid out before it can
        // be tapped.
        await("row shown", () -> list.getChildCount() == 1);
        // Tapping the row's text finishes SelectActivity with RESULT_OK and a SelectBean stored
        // under key_login_result_data.
        list.getChildAt(0).findViewById(R.id.time_zone_content_tv).performClick();
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        Intent result = shadowOf(select).getResultIntent();
        assertEquals("Asia/Tokyo", ((SelectBean) result.getSerializableExtra("key_login_result_data")).getName());

        date.resume();
        // receiveResult hands the chosen bean back to the date screen, which shows its name in the
        // timezone field.
        shadowOf(setup).receiveResult(asked.intent, Activity.RESULT_OK, result);
        assertEquals("Asia/Tokyo", text(setup, R.id.timezone));
    }

    @Test
    public void searchWithNoMatchEmptiesTheList() throws Exception {
        boxOnline(true);
        SelectActivity select = open(SelectActivity.class, host ->
                UIHelp.goToSelectActivityForResult(host, 2000, new SelectBean(0, "Asia/Tokyo", "Asia/Tokyo"), boxId)).get();
        ListView list = select.findViewById(R.id.select_lv);
        assertEquals("Asia/Tokyo", text(select, R.id.current_select_tv));
        ((TextView) select.findViewById(R.id.search_select_cet)).setText("Atlantis");
        // A search with no match leaves zero rows and zero side-bar sections.
        await("empty", () -> list.getAdapter().getCount() == 0);
        assertEquals(0, ((SectionIndexer) list.getAdapter()).getSections().length);
    }

    @Test
    public void licensePageAcceptedOpensMain() throws Exception {
        ActivityController<LicenseActivity> screen = open(LicenseActivity.class,
                host -> UIHelp.goToLicenseActivity(host, R.string.license_agreement_title));
        LicenseActivity license = screen.get();
        assertEquals("License Agreement", text(license, R.id.middle_title));
        assertEquals("file:///android_asset/License.html", loaded(license, R.id.web_view));
        assertTrue(shown(license, R.id.web_view_action) && !shown(license, R.id.left_back_iv));

        license.findViewById(R.id.web_view_action_accept_tv).performClick();
        // Accepting stores KEY_VERSION_CODE as 59373, where reading with the -1 default would
        // expose a missing write, and starts MainActivity.
        assertEquals("59373", SettingDao.getDao().getKeyValue(PrefType.KEY_VERSION_CODE, "-1"));
        assertEquals(MainActivity.class.getName(), started(license).getComponent().getClassName());
    }

    @Test
    public void deviceTestShowsTheStreamSpeed() throws Exception {
        boxOnline(false);
        // Besides 1280x720, the call passes two more numbers; per the trailing comment they mean
        // 25 frames a second. The check accepts a measured rate above 20 and below 30 F/S.
        ShadowStreamJNI.setPlayerFormat(SN, 1280, 720, 400000, 4000);   // 25 frames a second
        ActivityController<DeviceTestActivity> screen = open(DeviceTestActivity.class,
                host -> UIHelp.goToDeviceTestActivity(host, boxId));
        DeviceTestActivity test = screen.get();
        assertEquals(SN, text(test, R.id.sn));
        assertEquals(IP, text(test, R.id.ip));
        // The status must read connected before a rate appears. video_fps is parsed after removing
        // its " F/S" suffix.
        await("connected", () -> "connected".equals(text(test, R.id.nws_status)));
        await("measured", () -> {
            String fps = text(test, R.id.video_fps);
            return fps.endsWith(" F/S") && Double.parseDouble(fps.replace(" F/S", "")) > 20;
        });
        assertTrue(text(test, R.id.video_fps), Double.parseDouble(text(test, R.id.video_fps).replace(" F/S", "")) < 30);

        // the box drops off: both links are counted as lost
        ShadowStreamJNI.boxGone(SN);
        await("reconnecting", () -> "connecting".equals(text(test, R.id.nws_status))
                && "0".equals(text(test, R.id.nws_offline_count)) && "1".equals(text(test, R.id.nmd_offline_count)));
        // Pausing the screen must also stop the ShadowStreamJNI player.
        screen.pause();
        await("player stopped", () -> !ShadowStreamJNI.isPlaying());
    }

    /** The page the stand-in gives for url (the address the WebView was given). */
    private static String fetch(String url) throws Exception {
        // A plain HttpURLConnection to the same URL. Any status other than 200 fails the test
        // before the body is read.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, conn.getResponseCode());
        try (InputStream in = conn.getInputStream()) {
            // The whole body is read and decoded as UTF-8, and try-with-resources closes the
            // stream.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String href(String html, String pattern) {
        // pattern sits inside a capture group within href="...", so group 1 is the link without
        // its quotes. Only the first match is used, and on failure the whole HTML is the assertion
        // message.
        Matcher m = Pattern.compile("href=\"(" + pattern + ")\"").matcher(html);
        assertTrue(html, m.find());
        return m.group(1);
    }
}
