/*
 * Drives the box's storage screens and firmware update screen under Robolectric, with the box
 * simulated by StandInBox. Each test first calls boxOnline, which registers the box through
 * ShadowStreamJNI, joins Wi-Fi and has the app find it on the LAN; this sets the shared box and
 * boxId fields that open then passes to a UIHelp navigation method. Tests then poll with await
 * until the screen shows what the box reports, press views and confirm dialogs, and check the
 * screen, the box's status bits or the URL the box was given. Firmware tests also start a
 * StandInHttp server filled by StandInUpdates before the box comes online. The After hook resets
 * the update state that outlives a test.
 */
package com.lanlefen.ultrastream.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlefen.nlib.view.NumberProgressBar;
import com.lanlefen.standin.http.StandInHttp;
import com.lanlefen.standin.http.StandInUpdates;
import com.lanlefen.streamsdk.bean.boxstatus.BoxStatus;
import com.lanlefen.streamsdk.biz.net.StreamNet;
import com.lanlefen.streamsdk.jni.ShadowStreamJNI;
import com.lanlefen.streamsdk.jni.StandInBox;
import com.lanlefen.ultrastream.AppTestBase;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.updatepolicy.ResBean;
import com.lanlefen.ultrastream.db.dao.BoxDao;
import com.lanlefen.ultrastream.manager.ArtUpdateManager;
import com.lanlefen.ultrastream.manager.StreamManager;
import com.lanlefen.ultrastream.ui.activity.SettingDiskFormatActivity;
import com.lanlefen.ultrastream.ui.activity.SettingStorageActivity;
import com.lanlefen.ultrastream.ui.activity.SettingSystemFirmwareUpdateActivity;
import com.lanlefen.ultrastream.ui.activity.SettingUSBActivity;
import com.lanlefen.ultrastream.ui.activity.SettingUSBTestActivity;
import com.lanlefen.ultrastream.utils.UIHelp;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * The box's storage screens (USB drive, SD card, format, speed test) and the firmware update
 * screen, opened as the settings hub opens them, with the box stand-in and the update stand-in.
 */
public class SettingDiskFirmwareTest extends AppTestBase {

    /**
     * Serial number and LAN address the box is registered under; foundOnLan must be given the same
     * pair as addBox for the app to match them.
     */
    private static final String SN = "C301171116021";
    private static final String IP = "127.0.0.2";

    /**
     * Set by boxOnline; tests change it mid-test (disk size, disk present, disk broken, signal) to
     * alter what the box reports to the open screen.
     */
    private StandInBox box;
    /**
     * Database id returned by foundOnLan; every UIHelp navigation method receives it, so boxOnline
     * must run before open.
     */
    private String boxId;

    @After
    public void dropUpdateState() {
        // ArtUpdateManager holds a static instance, and static state survives from one test to the
        // next in the same JVM, so it is cleared by reflection.
        ReflectionHelpers.setStaticField(ArtUpdateManager.class, "instance", null);
        // Static flag, reset for the same reason as the instance above.
        StreamManager.isMyUpdateFirmware = false;
    }

    private void boxOnline() throws Exception {
        boxOnline(b -> { });
    }

    /** The box (set up first as given) is found on the LAN and comes online. */
    private void boxOnline(Consumer<StandInBox> setUp) throws Exception {
        // The box is registered before setUp runs, and setUp before joinWifi, so its settings are
        // already in place when the app first reaches it.
        box = ShadowStreamJNI.addBox(SN, IP, "", "Studio", "", false);
        setUp.accept(box);
        joinWifi();
        boxId = foundOnLan(SN, IP, "").getId();
    }

    /** Opens a screen with the intent UIHelp builds for it. */
    private <T extends Activity> ActivityController<T> open(Class<T> type, BiConsumer<Activity, String> goTo) throws Exception {
        // A blank host activity gives the UIHelp method a context to start from; its shadow
        // records the Intent instead of starting anything.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        goTo.accept(host, boxId);
        return next(host, type);
    }

    /** The screen that from starts next, opened with the intent it was started with. */
    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) throws Exception {
        // One-element array, because the polling lambda cannot assign a local;
        // getNextStartedActivity consumes the Intent it returns, so each start can be read once
        // only.
        Intent[] started = new Intent[1];
        await(type.getSimpleName() + " started", () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        Intent intent = started[0];
        // Fails here, with a clear message, if a different screen was started.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup takes the screen through create, start and resume with the exact Intent it was
        // started with, so it reads the same extras (such as the box id) as a real launch would.
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static TextView text(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static Dialog dialogShowing(String text) throws Exception {
        // Only the latest dialog is checked: if a newer dialog opens over the one wanted, the wait
        // keeps polling until it times out.
        await("dialog: " + text, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && findText(d.getWindow().getDecorView(), text) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    /** A frame of the display: Robolectric draws nothing itself, and the round bars animate in onDraw. */
    private static void drawn(Activity activity, int id) {
        // A 1x1 bitmap is enough, because what matters is that onDraw runs; each call is one more
        // frame of the bar's animation.
        activity.findViewById(id).draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
    }

    private static int digit(Activity activity, int id) {
        // Gives the resource id that the digit ImageView's drawable was built from, so a digit can
        // be compared to an R.drawable id.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The drive info comes from the box's report, and the screen follows later changes: a bigger
     * disk updates the figures, and a removed disk closes the screen.
     */
    @Test
    public void usbDriveInfoAndClosesWhenTheDiskGoes() throws Exception {
        boxOnline();
        SettingUSBActivity usb = open(SettingUSBActivity.class, UIHelp::goToSettingUSBActivity).get();
        // Waits on the name because the info arrives after the box answers; the assertions that
        // follow read the fields without waiting again.
        await("drive info", () -> "USB Disk".equals(text(usb, R.id.drive_name_tv).getText().toString()));
        assertEquals("exfat", text(usb, R.id.drive_file_system_tv).getText().toString());
        assertEquals("80.00 MB/S", text(usb, R.id.drive_read_speed_tv).getText().toString());
        assertEquals("60.00 MB/S", text(usb, R.id.drive_write_speed_tv).getText().toString());
        assertEquals("2.00 GB", text(usb, R.id.drive_used_space_tv).getText().toString());
        assertEquals("62.00 GB", text(usb, R.id.drive_free_space_tv).getText().toString());
        // 62 GB at the 8 Mbps main stream (1 MiB/s): 63488 s, 17 hr 39 min (rounded up)
        assertEquals(usb.getString(R.string.usb_drive_estimated_recording_time_hr), text(usb, R.id.unit_tv1).getText().toString());
        // time2 and time3 hold the hour digits, and time5 and time6 the minute digits, so together
        // they read 17 and 39.
        assertEquals(R.drawable.remaining_time_1, digit(usb, R.id.time2));
        assertEquals(R.drawable.remaining_time_7, digit(usb, R.id.time3));
        assertEquals(R.drawable.remaining_time_3, digit(usb, R.id.time5));
        assertEquals(R.drawable.remaining_time_9, digit(usb, R.id.time6));
        assertTrue(text(usb, R.id.drive_format_tv).isEnabled());

        box.setDiskSizeKb(4L * 1024 * 1024 * 1024);                    // 4 TB: sizes above 32 bits
        // 4 × 1024 × 1024 × 1024 KB is 4096 GB; taking away the 2.00 GB in use gives the 4094.00
        // GB that is expected.
        await("4 TB drive", () -> "4094.00 GB".equals(text(usb, R.id.drive_free_space_tv).getText().toString()));

        // Removing the disk must both finish the screen and post the disk-removed toast.
        box.setDisk(false);
        await("closed", usb::isFinishing);
        assertEquals(usb.getString(R.string.remote_record_worning_usb_isremove), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sdCardFormatsAfterConfirmationWithProgress() throws Exception {
        boxOnline();
        // Set before the storage screen opens, so its first read of the box already finds the
        // card.
        box.setSdCard(true);
        ActivityController<SettingStorageActivity> storage = open(SettingStorageActivity.class, UIHelp::goToSettingStorageActivity);
        SettingStorageActivity sd = storage.get();
        await("card info", () -> "SD Card".equals(text(sd, R.id.drive_name_tv).getText().toString()));
        assertEquals("32.00 GB", text(sd, R.id.drive_free_space_tv).getText().toString());

        text(sd, R.id.drive_format_tv).performClick();
        // The format button asks first; only the yes button in that warning starts the format
        // screen.
        dialogShowing(sd.getString(R.string.setting_format_sd_warning)).findViewById(R.id.hint_yes_tv).performClick();
        ActivityController<SettingDiskFormatActivity> screen = next(sd, SettingDiskFormatActivity.class);
        // The storage screen is paused before the format screen is used, as the platform would
        // pause it when another screen opens over it.
        storage.pause();
        SettingDiskFormatActivity format = screen.get();
        assertEquals(format.getString(R.string.setting_format_sd_tip), text(format, R.id.setting_format_tip_tv).getText().toString());

        // Holds every distinct percentage seen across polls, in order; polling can skip values, so
        // only 50% and 100% are required.
        Set<String> shown = new LinkedHashSet<>();
        boolean[] warned = new boolean[1];
        await("formatted", () -> {
            // Drawn on each poll so the round bar moves on and its percentage text changes.
            drawn(format, R.id.setting_usb_format_count_rpb);
            shown.add(text(format, R.id.setting_usb_format_count_tv).getText().toString());
            Dialog d = ShadowDialog.getLatestDialog();
            // OR-ed in so that a dialog shown at any poll, even for a moment, is still recorded.
            warned[0] |= d != null && d.isShowing();
            return format.findViewById(R.id.setting_usb_formated_success).getVisibility() == View.VISIBLE;
        });
        assertTrue(shown.toString(), shown.contains("50%") && shown.contains("100%"));
        assertTrue("no warning while formatting", !warned[0]);
        assertEquals(format.getString(R.string.setting_format_sd_success), text(format, R.id.formated_success_tip).getText().toString());
        assertEquals(0, box.getStatusBits() & 0x30_0000);     // no format running on the box
    }

    @Test
    public void formatRefusedByABusyBoxOrAFaultyDisk() throws Exception {
        boxOnline();
        // Recording on the box is what makes the format screen refuse to start.
        StreamNet.getInstance().startRecord(IP);
        // Waits until the recording state is in the database, where the format screen reads it;
        // opening the screen earlier would not show the busy dialog.
        await("recording", () -> BoxStatus.isRecord(BoxDao.getDao().getEntityById(boxId).getStatus()));
        ActivityController<SettingDiskFormatActivity> busy = open(SettingDiskFormatActivity.class,
                (host, id) -> UIHelp.goToSettingDiskFormatActivity(host, id, 0));
        dialogShowing(busy.get().getString(R.string.start_record_errbusy_content));
        // The busy screen goes through its whole lifecycle before recording stops and the USB
        // screen opens.
        busy.pause().stop().destroy();
        StreamNet.getInstance().stopRecord(IP);

        // A broken disk still leaves format enabled on the USB screen; the refusal only comes from
        // the format screen, as a fail-to-start dialog with the fail view showing.
        box.setDiskBroken(true);
        SettingUSBActivity usb = open(SettingUSBActivity.class, UIHelp::goToSettingUSBActivity).get();
        await("unusable disk", () -> findText(usb.getWindow().getDecorView(), usb.getString(R.string.usb_drive_unavailable)) != null);
        text(usb, R.id.drive_format_tv).performClick();
        dialogShowing(usb.getString(R.string.setting_format_usb_warning)).findViewById(R.id.hint_yes_tv).performClick();
        SettingDiskFormatActivity format = next(usb, SettingDiskFormatActivity.class).get();
        dialogShowing(format.getString(R.string.setting_format_usb_fail_start));
        assertEquals(View.VISIBLE, format.findViewById(R.id.setting_usb_formated_fail).getVisibility());
    }

    @Test
    public void diskSpeedTestPassesAndCancelStopsIt() throws Exception {
        boxOnline();
        ActivityController<SettingUSBActivity> usbScreen = open(SettingUSBActivity.class, UIHelp::goToSettingUSBActivity);
        SettingUSBActivity usb = usbScreen.get();
        // The test button is enabled only after the drive info has arrived, so pressing it sooner
        // would do nothing.
        await("drive info", () -> text(usb, R.id.drive_performance_test_tv).isEnabled());
        text(usb, R.id.drive_performance_test_tv).performClick();
        ActivityController<SettingUSBTestActivity> run = next(usb, SettingUSBTestActivity.class);
        // Paused before the test screen is used, as in the format test.
        usbScreen.pause();
        SettingUSBTestActivity test = run.get();
        Set<String> shown = new LinkedHashSet<>();
        await("passed", () -> {
            drawn(test, R.id.setting_usb_test_count_rpb);
            shown.add(text(test, R.id.setting_usb_test_count_tv).getText().toString());
            return test.findViewById(R.id.usb_test_rad_success).getVisibility() == View.VISIBLE;
        });
        // The progress can skip values between polls, so only 40% and 100% are required.
        assertTrue(shown.toString(), shown.contains("40%") && shown.contains("100%"));
        // 60 MB/s measured against the 8 Mbps + 128 kbps the recording needs
        NumberProgressBar write = test.findViewById(R.id.usb_test_write_npb);
        NumberProgressBar need = test.findViewById(R.id.usb_test_need_write_npb);
        assertEquals(60f, write.getProgress(), 0.01f);
        // 8 Mbps plus 128 kbps is 8192 + 128 = 8320 kbps; the need bar counts 8192 kbps as 1 MB/s,
        // so it shows 8320 / 8192, about 1.016.
        assertEquals(8320 / 8192f, need.getProgress(), 0.01f);
        // The finished test screen is closed before the USB screen resumes and starts a second
        // run.
        run.pause().stop().destroy();

        usbScreen.resume();
        text(usb, R.id.drive_performance_test_tv).performClick();
        run = next(usb, SettingUSBTestActivity.class);
        usbScreen.pause();
        SettingUSBTestActivity again = run.get();
        // Waits until the box reports the test running, so that cancel stops a running test rather
        // than one that has not begun.
        await("testing", () -> (box.getStatusBits() & 0x1000) != 0);     // ST_DISK_TEST
        text(again, R.id.cancel_performance_test).performClick();
        dialogShowing(again.getString(R.string.performance_testing_cancel_tip)).findViewById(R.id.hint_yes_tv).performClick();
        await("closed", again::isFinishing);
        // Confirming the cancel both closes the screen and clears the box's test bit.
        assertEquals(0, box.getStatusBits() & 0x1000);
    }

    /** Which result view of the firmware screen shows (checking, error, newest, new versions). */
    private static boolean showing(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Update now, confirmed for version, then the box's progress up to the end of its reboot step. */
    private static Set<String> updateNow(SettingSystemFirmwareUpdateActivity screen, String version) throws Exception {
        // Update now opens a confirm dialog that names the version; yes starts the update.
        text(screen, R.id.firmware_update_now_tv).performClick();
        dialogShowing(version).findViewById(R.id.hint_yes_tv).performClick();
        Set<String> shown = new LinkedHashSet<>();
        await("update done", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // The latest dialog may not have these views (for example the confirm dialog), so
            // findViewById can give null, which the checks allow for.
            TextView progress = d == null ? null : d.findViewById(R.id.firmware_update_progress_tv);
            // Percentages are taken only while the progress text is visible, so hidden, stale text
            // is not counted.
            if (progress != null && progress.getVisibility() == View.VISIBLE) {
                shown.add(progress.getText().toString());
            }
            NumberProgressBar reboot = d == null ? null : d.findViewById(R.id.firmware_update_reboot_npb);
            // Done once the reboot tip shows and the reboot bar is at 100.
            return reboot != null && d.findViewById(R.id.firmware_update_reboot_tip_tv).getVisibility() == View.VISIBLE
                    && reboot.getProgress() == 100;
        });
        return shown;
    }

    @Test
    public void firmwareCheckedByTheAppIsInstalledFromTheUpdateServer() throws Exception {
        // The server is closed when the block ends, even if a check fails.
        try (StandInHttp server = StandInHttp.start().pointApp()) {
            new StandInUpdates(server)
                    .addFirmware(1, 1, "1.0", "1.0", "1.1.0", "Streamer10-1.1.0.bin", "Faster start##Fixes")
                    .addFirmware(1, 1, "1.0", "1.0", "1.2.0", "Streamer10-1.2.0.bin", "New menu")
                    .addFirmware(2, 1, "1.0", "1.0", "2.0.0", "Other-2.0.0.bin", "Another product");
            // One update host gives no answer and another fails with 503, so the check has to move
            // on to a host that works; the URL later given to the box is on such a host.
            server.silentHost("10.0.0.30", true).failHost("updates-a.example", 503);
            // With upgrade-by-box turned off, the app checks the update server itself rather than
            // asking the box.
            boxOnline(b -> b.setUpgradeByBox(false));
            SettingSystemFirmwareUpdateActivity screen = open(SettingSystemFirmwareUpdateActivity.class,
                    UIHelp::goToSettingSystemFirmwareUpdateActivity).get();
            await("new versions", () -> showing(screen, R.id.firmware_update_success_1));
            assertEquals("1.0.0", text(screen, R.id.firmware_current_version).getText().toString());
            ListView list = screen.findViewById(R.id.firmware_update_list);
            assertEquals(2, list.getAdapter().getCount());
            // Newest first: 1.2.0 is above 1.1.0.
            assertEquals("1.2.0", ((ResBean) list.getAdapter().getItem(0)).getFirmwareVersion());
            assertNotNull(findText(list, "1.New menu"));
            // Release notes are split on "##" and numbered: "Faster start##Fixes" becomes
            // "1.Faster start" and "2.Fixes" on separate lines.
            assertNotNull(findText(list, "1.Faster start\n2.Fixes"));

            // Confirming 1.2.0 installs the newest version; the box is then given its download
            // URL.
            Set<String> shown = updateNow(screen, "1.2.0");
            assertEquals("http://updates-b.example/upgrade/Class/Firmware/Streamer10-1.2.0.bin", box.getUpgradeUrl());
            // The box's download and install progress must show at least 10% and 59% in the
            // dialog.
            assertTrue(shown.toString(), shown.contains("10%") && shown.contains("59%"));
        }
    }

    @Test
    public void failedDownloadShowsItsMessage() throws Exception {
        try (StandInHttp server = StandInHttp.start().pointApp()) {
            new StandInUpdates(server).addFirmware(1, 1, "1.0", "1.0.0", "1.1.0", "Streamer10-1.1.0.bin", "Fixes");
            // The box fails its download with the given error code; the app must show its download
            // error dialog.
            boxOnline(b -> b.setUpgradeByBox(false).setDownloadError(-21));
            SettingSystemFirmwareUpdateActivity screen = open(SettingSystemFirmwareUpdateActivity.class,
                    UIHelp::goToSettingSystemFirmwareUpdateActivity).get();
            await("new version", () -> showing(screen, R.id.firmware_update_success_1));
            text(screen, R.id.firmware_update_now_tv).performClick();
            dialogShowing("1.1.0").findViewById(R.id.hint_yes_tv).performClick();
            dialogShowing(screen.getString(R.string.firmware_update_error_download));
        }
    }

    @Test
    public void failedCheckShowsItsMessage() throws Exception {
        try (StandInHttp server = StandInHttp.start().pointApp()) {
            // Every known update host fails, so the check has nowhere left to try and ends in the
            // error view.
            for (String host : StandInUpdates.HOSTS) {
                server.failHost(host, 500);
            }
            boxOnline(b -> b.setUpgradeByBox(false));
            SettingSystemFirmwareUpdateActivity screen = open(SettingSystemFirmwareUpdateActivity.class,
                    UIHelp::goToSettingSystemFirmwareUpdateActivity).get();
            await("check failed", () -> showing(screen, R.id.firmware_update_error_rl));
            assertEquals(screen.getString(R.string.firmware_update_checked_error),
                    text(screen, R.id.firmware_update_error).getText().toString());
        }
    }

    @Test
    public void firmwareCheckedByTheBoxIsInstalledByTheBox() throws Exception {
        // The box itself reports 1.1.0 as available, and the screen shows it without asking the
        // update server.
        boxOnline(b -> b.setAvailableFirmware("1.1.0"));
        SettingSystemFirmwareUpdateActivity screen = open(SettingSystemFirmwareUpdateActivity.class,
                UIHelp::goToSettingSystemFirmwareUpdateActivity).get();
        await("found by the box", () -> showing(screen, R.id.firmware_update_success_1));

        // Check update makes the box check again.
        text(screen, R.id.firmware_update_check_update).performClick();
        boolean[] checking = new boolean[1];
        // checking is OR-ed in so the checking view must be seen at least once; without it, the
        // success view still showing from the first check would end the wait at once.
        await("box checked", () -> (checking[0] |= showing(screen, R.id.firmware_updateing))
                && showing(screen, R.id.firmware_update_success_1));
        ListView list = screen.findViewById(R.id.firmware_update_list);
        assertEquals(1, list.getAdapter().getCount());
        // The notes come from the box's own report and are numbered as in the server case.
        assertNotNull(findText(list, "1.Stand-in firmware\n2.Fixes"));

        Set<String> shown = updateNow(screen, "1.1.0");
        assertTrue(shown.toString(), shown.contains("10%") && shown.contains("59%"));
        assertEquals("", box.getUpgradeUrl());
        // The box installs the update itself, and its reported firmware version changes to 1.1.0.
        await("installed", () -> "1.1.0".equals(box.getFirmwareVer()));
    }
}
