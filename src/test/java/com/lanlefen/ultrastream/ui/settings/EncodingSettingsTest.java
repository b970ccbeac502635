/*
 * Drives the encoding screen, reached through the settings hub, against the added box and checks
 * both what the box receives and what the rows then show. Each change follows the same path: a row
 * tap opens a picker dialog, one or more wheels are settled, and the confirm icon applies them.
 * The box's write and the row's refresh land separately, so each change has two waits.
 * getParameter(0) is read as the main stream's array and getParameter(1) as the sub stream's, both
 * by index.
 */
package com.lanlefen.ultrastream.ui.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.lanlefen.streamsdk.biz.net.StreamNet;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.ui.activity.SettingActivity;
import com.lanlefen.ultrastream.ui.activity.SettingGeneralEncodeAdvanceActivity;
import com.lanlefen.ultrastream.ui.activity.SettingGeneralEncodeParamActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/**
 * The encoding screen and its advanced screen.
 */
public class EncodingSettingsTest extends BoxSettingsTestBase {

    /**
     * Opens encoding the way a user does, through the hub row, so a box must already have been
     * added.
     */
    private ActivityController<SettingGeneralEncodeParamActivity> openEncoding() throws Exception {
        ActivityController<SettingActivity> hub = openHub();
        tap(row(hub, str(R.string.setting_general_encoding_parameters)));
        return open(hub, SettingGeneralEncodeParamActivity.class);
    }

    /** Opens the picker dialog of a row, settles it on an entry and applies it. */
    private static void choose(TextView rowView, int pickerId, String entry) throws Exception {
        tap(rowView);
        Dialog dialog = awaitDialog(pickerId);
        pick(dialog, pickerId, entry);
        tap(dialog.findViewById(R.id.selector_sure_iv));
    }

    @Test
    public void resolutionFrameRateStreamsAndAac() throws Exception {
        addBox();
        ActivityController<SettingGeneralEncodeParamActivity> enc = openEncoding();
        TextView main = text(enc, R.id.general_change_parameter_main_tv);
        TextView sub = text(enc, R.id.general_change_parameter_sub_tv);
        TextView record = text(enc, R.id.general_record_to_usb_tv);
        TextView aac = text(enc, R.id.general_change_aac_tv);
        // These are the added box's starting values: 1080p at 30 FPS on main, recording from the
        // main stream, and AAC at 128 Kbps.
        assertTrue(main.getText().toString().startsWith("1920x1080,30 FPS,"));
        assertEquals(str(R.string.setting_general_main_parameter), record.getText().toString());
        assertEquals("128 Kbps", aac.getText().toString());

        tap(main);
        Dialog params = awaitDialog(R.id.haw_pv);
        pick(params, R.id.haw_pv, "1280x720");
        // Both wheels of one dialog are settled before a single confirm, so resolution and frame
        // rate go out together: 1280 at index 1 and 720 at index 2.
        pick(params, R.id.fps_pv, "25 FPS");
        tap(params.findViewById(R.id.selector_sure_iv));
        // Waiting on the width first means the height and the next field are read only after the
        // write has landed.
        await("main sent", () -> box().getParameter(0)[1] == 1280);
        assertEquals(720, box().getParameter(0)[2]);
        assertEquals(400000, box().getParameter(0)[3]);
        await("main shown", () -> main.getText().toString().startsWith("1280x720,25 FPS,"));

        choose(sub, R.id.haw_pv, "960x540");
        await("sub sent", () -> box().getParameter(1)[1] == 960);
        await("sub shown", () -> sub.getText().toString().startsWith("960x540,"));

        // Record uses the generic param picker and is chosen by the sub-stream label; only the
        // first stream entry becomes 1, and the other two are asserted as 0 and 1.
        choose(record, R.id.param_pv, str(R.string.setting_general_sub_parameter));
        await("record stream sent", () -> box().getStreams()[0] == 1);
        assertArrayEquals(new int[]{1, 0, 1}, box().getStreams());
        await("record stream shown", () -> str(R.string.setting_general_sub_parameter).equals(record.getText().toString()));

        choose(aac, R.id.param_pv, "192 Kbps");
        // The AAC choice lands at index 7 of the main array as the bare number, 192 for "192
        // Kbps".
        await("aac sent", () -> box().getParameter(0)[7] == 192);
        await("aac shown", () -> "192 Kbps".equals(aac.getText().toString()));
        assertNothingStarted();
    }

    @Test
    public void refusedWhileRecordingUntilStopped() throws Exception {
        addBox();
        ActivityController<SettingGeneralEncodeParamActivity> enc = openEncoding();
        // After this control call the screen shows the recording warning and disables the sub row.
        assertTrue(StreamNet.getInstance().control(ETH, 102));
        await("warning shown", () -> findText(root(enc), str(R.string.remote_is_recording)) != null);
        assertFalse(text(enc, R.id.general_change_parameter_sub_tv).isEnabled());

        // a tap on the warning bar offers to stop
        tap(enc.get().findViewById(R.id.worning_stop));
        // Stopping from the bar needs no confirm, and the rows come back enabled once the box
        // stops.
        await("stopped", () -> !box().isRecording());
        await("controls back", () -> text(enc, R.id.general_change_parameter_sub_tv).isEnabled());

        assertTrue(StreamNet.getInstance().control(ETH, 102));
        await("recording again", () -> !text(enc, R.id.general_change_parameter_sub_tv).isEnabled());
        // Tapping a row while recording asks to stop first; after confirming, recording ends, and
        // AAC is still 128 because no picker value was chosen.
        tap(text(enc, R.id.general_change_aac_tv));
        confirm(str(R.string.setting_general_encoding_recording_worning));
        await("stopped again", () -> !box().isRecording());
        assertEquals(128, box().getParameter(0)[7]);
        assertNothingStarted();
    }

    @Test
    public void advancedCodecProfileGopRangeAndCbr() throws Exception {
        addBox();
        ActivityController<SettingGeneralEncodeParamActivity> enc = openEncoding();
        tap(enc.get().findViewById(R.id.general_change_parameter_main_advanced));
        ActivityController<SettingGeneralEncodeAdvanceActivity> adv = open(enc, SettingGeneralEncodeAdvanceActivity.class);
        TextView done = text(adv, R.id.right_cancle_tv);
        assertEquals("H.264", text(adv, R.id.advanced_set_video_codec).getText().toString());
        // Done is disabled before any change and enabled after the four choices below.
        assertFalse(done.isEnabled());

        choose(text(adv, R.id.advanced_set_video_codec), R.id.param_pv, "H.265");
        // Choosing H.265 switches the profile to HEVC Main and locks its row, so the profile is
        // not picked on its own.
        assertEquals("HEVC Main", text(adv, R.id.advanced_set_profile).getText().toString());
        assertFalse(text(adv, R.id.advanced_set_profile).isEnabled());
        choose(text(adv, R.id.advanced_set_gop), R.id.param_pv, "2 s");
        choose(text(adv, R.id.advanced_set_vedio_full_range), R.id.param_pv, "Full");
        choose(text(adv, R.id.advanced_set_cbr), R.id.param_pv, "CBR");
        assertTrue(done.isEnabled());

        tap(done);
        // Index 4 reaching 1 marks the H.265 write; the width at index 1 is still 1920, so this
        // write leaves the resolution as it was.
        await("advanced sent", () -> box().getParameter(0)[4] == 1);
        int[] p = box().getParameter(0);
        assertEquals(1, p[10]);     // profile HEVC Main
        assertEquals(2, p[8]);      // GOP
        assertEquals(1, p[12]);     // full range
        assertEquals(1, p[11]);     // CBR
        assertEquals(1920, p[1]);
        await("closed", () -> adv.get().isFinishing());
        assertNothingStarted();
    }
}
