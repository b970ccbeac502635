/*
 * Tests the box's soft-AP screen and its loop-record screen, both opened through the hub and the
 * general settings screen with BoxSettingsTestBase's helpers. Each test types into LegalEditText
 * fields and checks whether the Done button (right_cancle_tv) is enabled. It then either checks
 * what reached the box through box(), or checks that Done stays disabled for illegal input. A
 * successful save ends with the success toast, the screen finishing and no new screen started.
 */
package com.lanlefen.ultrastream.ui.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.ui.activity.SettingActivity;
import com.lanlefen.ultrastream.ui.activity.SettingGeneralActivity;
import com.lanlefen.ultrastream.ui.activity.SettingGeneralApActivity;
import com.lanlefen.ultrastream.ui.activity.SettingRecordConfActivity;
import com.lanlefen.ultrastream.ui.view.LegalEditText;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/**
 * The box's soft AP and its loop-record options, from the general screen.
 */
public class ApAndLoopRecordTest extends BoxSettingsTestBase {

    /**
     * Each call opens a fresh hub and general screen, so every test starts from the settings hub.
     */
    private ActivityController<SettingGeneralActivity> openGeneral() throws Exception {
        ActivityController<SettingActivity> hub = openHub();
        tap(row(hub, str(R.string.setting_general)));
        return open(hub, SettingGeneralActivity.class);
    }

    private ActivityController<SettingGeneralApActivity> openAp() throws Exception {
        ActivityController<SettingGeneralActivity> general = openGeneral();
        tap(general.get().findViewById(R.id.general_set_ap));
        return open(general, SettingGeneralApActivity.class);
    }

    private ActivityController<SettingRecordConfActivity> openLoopRecord() throws Exception {
        ActivityController<SettingGeneralActivity> general = openGeneral();
        tap(general.get().findViewById(R.id.general_set_looprecord));
        return open(general, SettingRecordConfActivity.class);
    }

    /**
     * Both screens' input fields are LegalEditText, so a single cast covers them all.
     */
    private static LegalEditText field(ActivityController<?> screen, int id) {
        return screen.get().findViewById(id);
    }

    @Test
    public void apPasswordAndSwitchesReachTheBox() throws Exception {
        addBox();
        ActivityController<SettingGeneralApActivity> ap = openAp();
        // The SSID field is pre-filled as "StandIn-" followed by the serial.
        assertEquals("StandIn-" + SN, field(ap, R.id.ap_ssid).getContent());
        TextView done = text(ap, R.id.right_cancle_tv);
        // Done starts disabled, before anything is edited.
        assertFalse(done.isEnabled());

        field(ap, R.id.ap_pwd).getEditText().setText("goodpass1");
        tap(ap.get().findViewById(R.id.show_ap_ssid));
        // Done becomes enabled only after a valid password is typed and a switch is toggled.
        assertTrue(done.isEnabled());
        tap(done);
        // The password arrives at the box asynchronously, so the test waits for it.
        await("sent", () -> "goodpass1".equals(box().getSoftApPasswd()));
        // not started on boot, SSID hidden: as the switches say
        assertArrayEquals(new int[]{0, 0}, box().getSoftApFlags());
        awaitToast(str(R.string.setting_toast_success));
        await("closed", () -> ap.get().isFinishing());
        assertNothingStarted();
    }

    @Test
    public void apRefusesAnIllegalPassword() throws Exception {
        addBox();
        ActivityController<SettingGeneralApActivity> ap = openAp();
        // Both a short password and one containing '*' leave Done disabled.
        field(ap, R.id.ap_pwd).getEditText().setText("short");
        assertFalse(text(ap, R.id.right_cancle_tv).isEnabled());
        field(ap, R.id.ap_pwd).getEditText().setText("bad*pass*word");
        assertFalse(text(ap, R.id.right_cancle_tv).isEnabled());
    }

    @Test
    public void loopRecordOptionsAfterConfirmingLoopRecording() throws Exception {
        // The box reports an SD card before the screen opens.
        addBox().setSdCard(true);
        ActivityController<SettingRecordConfActivity> conf = openLoopRecord();
        TextView done = text(conf, R.id.right_cancle_tv);
        assertEquals("REC", field(conf, R.id.rec_file_prefix).getContent());

        // 10 min of main stream (8192 + 128 kbps = 1.016 MB/s) is about 609 MB per file
        tap(text(conf, R.id.set_rec_loop_time));
        Dialog times = awaitDialog(R.id.param_pv);
        // The picker entry's text is the formatted time and size string, so it must match the
        // entry exactly.
        pick(times, R.id.param_pv, str(R.string.looprecord_time_unit, "10", "609.38 MB"));
        tap(times.findViewById(R.id.selector_sure_iv));
        tap(text(conf, R.id.set_sd_rec));
        Dialog sd = awaitDialog(R.id.param_pv);
        pick(sd, R.id.param_pv, str(R.string.record_option_param2));
        tap(sd.findViewById(R.id.selector_sure_iv));
        field(conf, R.id.rec_file_prefix).getEditText().setText("CAM");
        assertTrue(done.isEnabled());

        tap(done);
        confirm(str(R.string.looprecord_open_loop_recording_content));
        // Waits on index 3, the 10 minutes chosen above. Index 4 holds the size in whole MB, so
        // the 609.38 MB shown is sent as 609.
        await("sent", () -> box().getRecordOptions()[3] == 10);
        assertArrayEquals(new int[]{1, 2, 0, 10, 609}, box().getRecordOptions());
        assertEquals("CAM", box().getFilePrefix());
        awaitToast(str(R.string.setting_toast_success));
        await("closed", () -> conf.get().isFinishing());
        assertNothingStarted();
    }

    @Test
    public void loopRecordRefusesAnIllegalPrefix() throws Exception {
        addBox();
        ActivityController<SettingRecordConfActivity> conf = openLoopRecord();
        // '*' in the prefix disables Done.
        field(conf, R.id.rec_file_prefix).getEditText().setText("CAM*1");
        assertFalse(text(conf, R.id.right_cancle_tv).isEnabled());
        // With the prefix made legal again, ':' in the root folder path alone still keeps Done
        // disabled, so both fields are checked.
        field(conf, R.id.root_fold_path).getEditText().setText("rec:ord");
        field(conf, R.id.rec_file_prefix).getEditText().setText("CAM1");
        assertFalse(text(conf, R.id.right_cancle_tv).isEnabled());
    }
}
