/*
 * Exercises the device-use screen under Robolectric, with codec and EGL shadows from UseDeviceRig.
 * open(type) clears a static record flag, reports external storage as mounted and adds the box to
 * ShadowStreamJNI if it is absent. It then joins Wi-Fi, opens the screen through the rig and
 * records every text of the status line in shown. Type 0 gives the local page and type 1 the
 * remote page, as the selection assertions show. Local tests wait with awaitPlaying, which reads
 * that record of texts. Remote tests tap switches through tap(), which sleeps past the switch's
 * fast-click window. leave() closes whatever the rig opened after each test.
 */
package com.lanlefen.ultrastream.ui.use;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanlefen.nlib.utils.AndroidUtil;
import com.lanlefen.nlib.view.SwitchButton;
import com.lanlefen.streamsdk.bean.boxrate.NmdRateRecord;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxSetting;
import com.lanlefen.streamsdk.biz.net.StreamNet;
import com.lanlefen.streamsdk.biz.player.decode.DecodeAudioManager;
import com.lanlefen.streamsdk.jni.ShadowStreamJNI;
import com.lanlefen.streamsdk.jni.StandInBox;
import com.lanlefen.ultrastream.AppTestBase;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.PrefType;
import com.lanlefen.ultrastream.db.bean.UseRemoteBean;
import com.lanlefen.ultrastream.db.dao.BoxDao;
import com.lanlefen.ultrastream.db.dao.SettingDao;
import com.lanlefen.ultrastream.manager.StreamManager;
import com.lanlefen.ultrastream.ui.activity.AlbumLandActivity;
import com.lanlefen.ultrastream.ui.activity.SettingStreamServerActivity;
import com.lanlefen.ultrastream.ui.activity.UseDeviceActivity;
import com.lanlefen.ultrastream.ui.view.StreamVideoViewController;
import com.lanlefen.ultrastream.utils.Constants;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The use-device screen opened from the main list, with the box stand-in; UseDeviceRig stands in
 * for the GL thread and the Surface side of the codecs.
 */
@Config(shadows = {UseDeviceRig.CodecShadow.class, UseDeviceRig.EglShadow.class})
public class UseDeviceActivityTest extends AppTestBase {

    // The rig's handle for the current test's screen, GL thread and box id. leave() closes it, and
    // recordingToThePhone also closes it mid-test to reopen the screen.
    private UseDeviceRig.Opened opened;
    /** Texts the local page's status line showed, in order. */
    private final List<String> shown = new ArrayList<>();

    // Runs after every test, including failed ones. opened is null only when a test failed before
    // its first open.
    @After
    public void leave() throws Exception {
        if (opened != null) {
            opened.close();
        }
    }

    private UseDeviceActivity open(int type) throws Exception {
        // static: the last screen of an earlier test left it set
        StreamVideoViewController.canRecord = false;
        // Every test starts with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Tests that need special box flags add the box before calling open. This adds a plain box
        // named Studio only when none exists, so those flags are kept.
        if (ShadowStreamJNI.box(UseDeviceRig.SN) == null) {
            ShadowStreamJNI.addBox(UseDeviceRig.SN, UseDeviceRig.IP, "", "Studio", "", false);
        }
        joinWifi();
        // The rig is given AppTestBase's await to wait on its own setup.
        opened = UseDeviceRig.open(type, AppTestBase::await);
        // the player starts 150 ms (looper time) later, so every status text is seen
        shown.clear();
        ((TextView) opened.activity().findViewById(R.id.use_recording_message)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every text change is appended, so tests can check the first text shown and the
                // newest one.
                shown.add(s.toString());
            }
        });
        return opened.activity();
    }

    private static String text(UseDeviceActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Status line: "Connecting…" was the last text, then the first frame hid it. */
    private void awaitPlaying(UseDeviceActivity a) throws Exception {
        // Playing means three things: the controller allows recording, the status line is hidden,
        // and the newest recorded text is Connecting. shown is not cleared between calls, so after
        // a restart this passes only once Connecting is again the newest entry.
        String connecting = a.getString(R.string.video_stream_connecting);
        await("playing", () -> StreamVideoViewController.canRecord
                && a.findViewById(R.id.use_recording_message).getVisibility() == View.GONE
                && !shown.isEmpty() && connecting.equals(shown.get(shown.size() - 1)));
    }

    @Test
    public void livePreviewPlaysAndRestartsOnSurfaceOrFormatChange() throws Exception {
        UseDeviceActivity a = open(0);
        awaitPlaying(a);
        assertEquals(a.getString(R.string.video_stream_connecting), shown.get(0));
        assertEquals(UseDeviceRig.IP, ((StreamVideoViewController) a.findViewById(R.id.stream_video_view)).getSource());
        // Each surface decoder the rig saw is listed as its mime type and size. The first one
        // matches the box's 1280x720 stream.
        assertEquals("video/avc 1280x720", UseDeviceRig.surfaceDecoders.get(0));
        await("audio decoded", () -> DecodeAudioManager.getInstance().getTime() > 0);
        assertTrue(a.findViewById(R.id.local).isSelected());

        // a new GL surface (the view paused and resumed): the decoder is built again to draw on it
        opened.gl.finish();
        // A new GL thread on the same player view gives the view a new surface. The decoder list
        // must then grow to two entries.
        opened.gl = new UseDeviceRig.GlThread(a.findViewById(R.id.stream_player_view));
        opened.gl.start();
        await("decoder for the new surface", () -> UseDeviceRig.surfaceDecoders.size() == 2);

        // Switching the box's stream to 640x360 must bring a decoder of that size. The buffering
        // text must then appear before playback is reached again.
        ShadowStreamJNI.setPlayerFormat(UseDeviceRig.SN, 640, 360, 333333, 1024);
        await("decoder for the new size", () -> UseDeviceRig.surfaceDecoders.contains("video/avc 640x360"));
        // the screen sees the new stream parameters as an error: the player pauses, then restarts
        await("restart", () -> shown.contains(a.getString(R.string.video_stream_buffering)));
        awaitPlaying(a);
    }

    @Test
    public void snapshotGoesToTheAlbum() throws Exception {
        // Storage is granted first, so the snapshot can go to the album.
        grantStorage(true);
        UseDeviceActivity a = open(0);
        awaitPlaying(a);
        File album = new File(AndroidUtil.getFilePath(Constants.ALBUM));
        a.findViewById(R.id.use_take_photo_iv).performClick();
        // The album must hold exactly one file after the shutter click, and the file must grow
        // beyond two bytes before its header is read.
        await("photo", () -> album.list().length == 1);
        File photo = album.listFiles()[0];
        await("written", () -> photo.length() > 2);
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(photo)) {
            assertEquals(2, in.read(head));
        }
        // The first two bytes must be FF D8, the JPEG start-of-image marker.
        assertEquals(0xFF, head[0] & 0xFF);
        assertEquals(0xD8, head[1] & 0xFF);
        ImageView thumb = a.findViewById(R.id.use_album_iv);
        // The thumbnail must be a bitmap made from something other than the error image. Its width
        // must equal the 44dp dimension in pixels.
        await("thumbnail", () -> thumb.getDrawable() instanceof BitmapDrawable
                && shadowOf(thumb.getDrawable()).getCreatedFromResId() != R.drawable.alum_error_image);
        int side = a.getResources().getDimensionPixelSize(R.dimen.length_44dp);
        assertEquals(side, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void recordingToThePhone() throws Exception {
        // Storage starts denied, so the first record tap asks for permission instead of recording.
        grantStorage(false);
        File storage = Environment.getExternalStorageDirectory();
        ShadowStatFs.registerStats(storage, 4_000_000, 3_000_000, 3_000_000);   // about 12 GB free
        UseDeviceActivity a = open(0);
        awaitPlaying(a);
        choose(a, R.id.select_recode_time, R.id.select_view_0);    // 15 s
        choose(a, R.id.select_recode_type, R.id.select_view_3);    // 360p
        // Choices are saved as settings at once: the time as "15" and the size as "360p".
        assertEquals("15", SettingDao.getDao().getKeyValue(PrefType.KEY_RECORD_TIME, ""));
        assertEquals("360p", SettingDao.getDao().getKeyValue(PrefType.KEY_RECORD_SIZE, ""));

        a.findViewById(R.id.start_record_iv).performClick();
        // With storage denied, the tap only requests permissions under code 4001, and the stop
        // control stays hidden. The test then grants storage and sends a granted result for both
        // requested permissions.
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(4001, request.requestCode);
        View stop = a.findViewById(R.id.stop_record_prb);
        assertEquals(View.GONE, stop.getVisibility());
        grantStorage(true);
        a.onRequestPermissionsResult(4001, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Recording shows the stop control. The elapsed counter reaching one second shows that
        // time passes.
        await("recording", () -> stop.getVisibility() == View.VISIBLE);
        await("elapsed time", () -> "00:00:01".equals(text(a, R.id.use_recording_time_up)));
        stop.performClick();
        File album = new File(AndroidUtil.getFilePath(Constants.ALBUM));
        await("stopped", () -> stop.getVisibility() == View.GONE);
        // Stopping must leave exactly one non-empty .mp4 file in the album.
        String[] files = album.list();
        assertEquals(1, files.length);
        assertTrue(files[0].endsWith(".mp4"));
        assertTrue(new File(album, files[0]).length() > 0);

        // The second recording is not stopped by hand. The loop polls until the stop control hides
        // or 25 s of wall time pass, which is longer than the 15 s length chosen. So the length
        // limit must end it and add a second file.
        a.findViewById(R.id.start_record_iv).performClick();
        await("recording again", () -> stop.getVisibility() == View.VISIBLE);
        long end = System.currentTimeMillis() + 25000;
        while (stop.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end) {
            await("tick", () -> true);
        }
        assertEquals("15 s length stops it", View.GONE, stop.getVisibility());
        assertEquals(2, album.list().length);

        // Closing and reopening the screen shows that the saved choices are read back into both
        // selectors.
        opened.close();
        UseDeviceActivity again = open(0);
        assertEquals(again.getString(R.string.s_time_15), selected(again, R.id.select_recode_time));
        assertEquals(again.getString(R.string.p360), selected(again, R.id.select_recode_type));
    }

    @Test
    public void boxRecordingFromTheRemotePage() throws Exception {
        UseDeviceActivity a = open(1);
        assertTrue(a.findViewById(R.id.remote).isSelected());
        SwitchButton rec = a.findViewById(R.id.use_rec_sb);
        await("usb ready", rec::isEnabled);
        tap(rec);
        // The box must report recording and the switch must be checked. The remote record time,
        // read from its digit images, must be a non-zero HH:MM:SS.
        await("recording", () -> ShadowStreamJNI.box(UseDeviceRig.SN).isRecording() && rec.isChecked());
        View recTime = a.findViewById(R.id.remote_recording_time_ttv);
        await("record time", () -> clock(recTime).matches("\\d\\d:\\d\\d:\\d\\d") && !"00:00:00".equals(clock(recTime)));
        // The free-time tip must equal the rate record's free seconds as formatted by
        // UseRemoteBean.
        await("free time from the rate", () -> {
            NmdRateRecord rate = StreamManager.getInstance().getRateRecord(UseDeviceRig.SN, UseDeviceRig.IP, true);
            return rate != null && UseRemoteBean.getRemaingTimeString(rate.getRecord_FreeSec())
                    .equals(tip(a, R.id.remote_recording_utv));
        });

        // Stopping asks first. While the dialog shows, the box is still recording, and only the
        // yes button stops it.
        tap(rec);
        Dialog ask = awaitDialog(a.getString(R.string.use_device_ask_stop_record));
        assertTrue(ShadowStreamJNI.box(UseDeviceRig.SN).isRecording());
        ask.findViewById(R.id.hint_yes_tv).performClick();
        await("stopped", () -> !ShadowStreamJNI.box(UseDeviceRig.SN).isRecording() && !rec.isChecked());
    }

    @Test
    public void diskChecksRefuseARecordingStart() throws Exception {
        // The box is added before open with an SD card and no USB disk, so open keeps these flags.
        StandInBox box = ShadowStreamJNI.addBox(UseDeviceRig.SN, UseDeviceRig.IP, "", "Studio", "", false);
        box.setSdCard(true).setDisk(false);
        UseDeviceActivity a = open(1);
        final List<Integer> set = new ArrayList<>();
        // the box records to its USB disk and its SD card (as the record settings screen sets it)
        StreamNet.getInstance().setRecord(UseDeviceRig.IP, UseDeviceRig.IP, 1, 1, 0, 0, 0, "REC", "record",
                (code, ip, status, sn) -> set.add(status));
        // The record setting must be acknowledged exactly once, and the SD tip must leave its
        // closed text before the switch is used.
        await("record to usb and sd", () -> set.size() == 1 && !tip(a, R.id.remote_sdcard_utv)
                .equals(a.getString(R.string.record_is_closed)));
        SwitchButton rec = a.findViewById(R.id.use_rec_sb);
        await("sd ready", rec::isEnabled);

        // With no USB disk, the tap shows the no-USB dialog, and no dismisses it.
        tap(rec);
        awaitDialog(a.getString(R.string.no_usb_content)).findViewById(R.id.hint_no_tv).performClick();

        String noTime = UseRemoteBean.getRemaingTimeString(0);
        // Setting used space to Long.MAX_VALUE brings the free record time to zero, so the tip
        // shows the zero-time string. The next tap then shows the no-space dialog.
        box.setDisk(true).setDiskUsedKb(Long.MAX_VALUE);
        await("full", () -> noTime.equals(tip(a, R.id.remote_recording_utv)));
        tap(rec);
        awaitDialog(a.getString(R.string.start_record_errnospace_content)).findViewById(R.id.hint_no_tv).performClick();

        // With used space back at 0 and a write speed of 256*1024, the tap shows the
        // low-write-speed dialog. The box is still not recording at the end.
        box.setDiskWriteSpeed(256 * 1024).setDiskUsedKb(0);
        await("slow", () -> !noTime.equals(tip(a, R.id.remote_recording_utv)));
        tap(rec);
        awaitDialog(a.getString(R.string.low_usb_write_content1));
        assertFalse(box.isRecording());
    }

    @Test
    public void liveStreamingFromTheRemotePage() throws Exception {
        UseDeviceActivity a = open(1);
        SwitchButton live = a.findViewById(R.id.use_live_sb);
        tap(live);
        // With no server configured, the live switch offers to set one up. Yes starts the
        // stream-server screen with the box id as the extra "id".
        awaitDialog(a.getString(R.string.no_configuration_content)).findViewById(R.id.hint_yes_tv).performClick();
        await("stream servers", () -> {
            Intent next = shadowOf(a).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(SettingStreamServerActivity.class.getName())
                    && opened.boxId.equals(next.getStringExtra("id"));
        });

        // a server is added and put in use (as the stream-server screens do)
        final List<Integer> set = new ArrayList<>();
        // The listener collects the add acknowledgement, and enableServer's own callback adds a
        // second one. So set holds two entries before the tip shows the server's name.
        StreamNet.getInstance().setOnSetLivingListener((code, ip, status, sn) -> set.add(status));
        StreamNet.getInstance().addServer(UseDeviceRig.IP, 0, "rtmp://127.0.0.1/live", "key", 0, "", "", "", 0,
                "Studio feed", "");
        await("added", () -> set.size() == 1);
        StreamNet.getInstance().enableServer(26, UseDeviceRig.IP, UseDeviceRig.SN, 1, 1, (code, ip, status, sn) -> set.add(status));
        await("in use", () -> set.size() == 2 && "Studio feed".equals(tip(a, R.id.remote_living_0_utv)));

        // Once a server is in use, live starts on the first tap. It stops only after yes in the
        // confirmation dialog.
        tap(live);
        await("living", () -> ShadowStreamJNI.box(UseDeviceRig.SN).isLiving() && live.isChecked());
        tap(live);
        Dialog ask = awaitDialog(a.getString(R.string.use_device_ask_stop_living));
        assertTrue(ShadowStreamJNI.box(UseDeviceRig.SN).isLiving());
        ask.findViewById(R.id.hint_yes_tv).performClick();
        await("stopped", () -> !ShadowStreamJNI.box(UseDeviceRig.SN).isLiving() && !live.isChecked());
    }

    @Test
    public void volumeAndColourDialogs() throws Exception {
        UseDeviceActivity a = open(1);
        a.findViewById(R.id.use_remote_voice).performClick();
        // In the volume dialog, a drag to 70 is stored as the headset gain. Reset brings back gain
        // 50 with the microphone enabled.
        Dialog volume = awaitDialogWith(R.id.setting_volum_headset_seekbar);
        drag(volume.findViewById(R.id.setting_volum_headset_seekbar), 70);
        await("headset gain", () -> setting().getVolume().getPhoneGain() == 70);
        volume.findViewById(R.id.reset).performClick();
        await("defaults", () -> setting().getVolume().getPhoneGain() == 50 && setting().getVolume().getMICEnable() == 1);
        volume.findViewById(R.id.done).performClick();

        a.findViewById(R.id.use_remote_color).performClick();
        Dialog colour = awaitDialogWith(R.id.seekbar_color_brightness);
        SeekBar brightness = colour.findViewById(R.id.seekbar_color_brightness);
        TextView value = colour.findViewById(R.id.tv_color_brightness);
        // A drag to 70 is stored while the box has a signal. With the signal off, a drag to 20
        // first shows 20. The dialog then reloads 70 into both the label and the bar, and the
        // stored brightness stays 70.
        drag(brightness, 70);
        await("brightness", () -> setting().getColor().getBrightness() == 70);
        ShadowStreamJNI.box(UseDeviceRig.SN).setSignal(false);
        drag(brightness, 20);
        assertEquals("20", value.getText().toString());
        await("refused and reloaded", () -> "70".equals(value.getText().toString()) && brightness.getProgress() == 70);
        assertEquals(70, setting().getColor().getBrightness());
    }

    @Test
    public void lastRecordingErrorBanner() throws Exception {
        // A last recording status of -16 is set on the box before open. The banner shows the
        // no-space text. Closing the banner resets the stored status to 0.
        ShadowStreamJNI.addBox(UseDeviceRig.SN, UseDeviceRig.IP, "", "Studio", "", false).setLastRecStatus(-16);
        UseDeviceActivity a = open(1);
        View banner = a.findViewById(R.id.last_rec_status_ll);
        await("banner", () -> banner.getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.last_rec_status_u_err_nospace), text(a, R.id.last_rec_status_tv));
        a.findViewById(R.id.last_rec_status_close).performClick();
        await("cleared", () -> banner.getVisibility() == View.GONE);
        assertEquals(0, BoxDao.getDao().getEntityBySN(UseDeviceRig.SN).getInfostatus().getLastRecStatus());
    }

    @Test
    public void helpBubblesAndAlbum() throws Exception {
        UseDeviceActivity a = open(0);
        // Help shows the bubbles, and clicking the recording-time bubble hides it. Started
        // activities are then cleared, so the album click is the next start seen.
        tap(a.findViewById(R.id.use_device_help));
        View bubble = a.findViewById(R.id.local_bubble_layout_recode_time);
        assertEquals(View.VISIBLE, bubble.getVisibility());
        bubble.performClick();
        assertEquals(View.GONE, bubble.getVisibility());
        shadowOf(a).clearNextStartedActivities();

        // The album thumbnail starts the landscape album with the box id as the extra "id".
        a.findViewById(R.id.use_album_iv).performClick();
        Intent album = shadowOf(a).getNextStartedActivity();
        assertEquals(AlbumLandActivity.class.getName(), album.getComponent().getClassName());
        assertEquals(opened.boxId, album.getStringExtra("id"));
    }

    private static NmdBoxSetting setting() {
        // Reads the box's stored settings, which the volume and colour dialogs update.
        return BoxDao.getDao().getEntityBySN(UseDeviceRig.SN).getInfosetting();
    }

    /** A drag on a seek bar that ends at progress. */
    private static void drag(SeekBar bar, int progress) {
        // Sets the bar's progress first, then calls its listener's stop-tracking callback, the
        // call that ends a drag.
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /** SwitchButton drops a click within 500 ms of the last one (AndroidUtil.isFastClick). */
    private static void tap(View v) throws InterruptedException {
        // 550 ms is just past the 500 ms window, so each tap in a test is accepted. The sleep uses
        // wall time.
        Thread.sleep(550);
        v.performClick();
    }

    private static Dialog awaitDialog(String content) throws Exception {
        // Looks only at the latest dialog. It must be showing and contain a view with the given
        // text. An older dialog that is still showing is ignored.
        await(content, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), content) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static Dialog awaitDialogWith(int viewId) throws Exception {
        // Same as awaitDialog, but the latest dialog must contain a view with the given id.
        await("dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String tip(UseDeviceActivity a, int tipView) {
        // Each tip view holds its text in a child with the id use_tip_tip10.
        return ((TextView) a.findViewById(tipView).findViewById(R.id.use_tip_tip10)).getText().toString();
    }

    /** HH:MM:SS as a TimeLayout's digit images show it. */
    private static String clock(View timeLayout) {
        // Each of the six digit images is turned back into its digit by finding its drawable's
        // position in the 0 to 9 list. Colons go after the hour and minute pairs. Images for
        // 0,0,0,1,2,3 give 00:01:23, and a drawable outside the list gives -1 in its place.
        int[] places = {R.id.hour_0, R.id.hour_1, R.id.min_0, R.id.min_1, R.id.sec_0, R.id.sec_1};
        List<Integer> digits = Arrays.asList(R.drawable.digital_0, R.drawable.digital_1, R.drawable.digital_2,
                R.drawable.digital_3, R.drawable.digital_4, R.drawable.digital_5, R.drawable.digital_6,
                R.drawable.digital_7, R.drawable.digital_8, R.drawable.digital_9);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < places.length; i++) {
            ImageView d = timeLayout.findViewById(places[i]);
            sb.append(digits.indexOf(shadowOf(d.getDrawable()).getCreatedFromResId()));
            if (i == 1 || i == 3) {
                sb.append(':');
            }
        }
        return sb.toString();
    }

    private static void choose(UseDeviceActivity a, int select, int option) {
        // Opens the selector by its header row, then clicks the option inside it.
        View buttons = a.findViewById(select);
        buttons.findViewById(R.id.select_view_rl).performClick();
        buttons.findViewById(option).performClick();
    }

    private static String selected(UseDeviceActivity a, int select) {
        return ((TextView) a.findViewById(select).findViewById(R.id.select_view_tv)).getText().toString();
    }

    private static void grantStorage(boolean granted) {
        // Grants or denies the two media permissions on the application. The snapshot and
        // recording tests switch these before and during their flows.
        String[] storage = {"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO"};
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(storage);
        }
    }
}
