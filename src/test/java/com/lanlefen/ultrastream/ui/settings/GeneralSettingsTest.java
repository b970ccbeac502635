/*
 * Drives the general settings screen through Robolectric. Each test adds a box and opens the
 * settings hub, taps the general row, and then opens one sub-screen from general. Results are
 * checked on the box (box()), on the stored entity (entity()) and on general's own views. back()
 * waits for the sub-screen to finish, tears it down and resumes general, so general is checked
 * only after it has shown again. The passcode screen gets one whole code per enter() call, so the
 * calls must follow the order of the screen's prompts.
 */
package com.lanlefen.ultrastream.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.lanlefen.nlib.utils.MD5;
import com.lanlefen.nlib.view.SwitchButton;
import com.lanlefen.streamsdk.bean.boxstatus.BoxStatus;
import com.lanlefen.streamsdk.biz.net.StreamNet;
import com.lanlefen.streamsdk.jni.ShadowStreamJNI;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.ui.activity.SelectActivity;
import com.lanlefen.ultrastream.ui.activity.SettingActivity;
import com.lanlefen.ultrastream.ui.activity.SettingGeneralActivity;
import com.lanlefen.ultrastream.ui.activity.SettingGeneralDateActivity;
import com.lanlefen.ultrastream.ui.activity.SettingGeneralNameActivity;
import com.lanlefen.ultrastream.ui.activity.SettingGeneralPasscodeActivity;
import com.lanlefen.ultrastream.ui.activity.SettingGeneralResetActivity;
import com.lanlefen.ultrastream.ui.view.PassCodeView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/**
 * Jobs 2-6: name, passcode, reset and reboot, date and time, auto-record, from the general screen.
 */
public class GeneralSettingsTest extends BoxSettingsTestBase {

    /**
     * Starts at the settings hub and taps the row whose text is the general string, then opens the
     * general screen the hub launched. Every test calls this after addBox, so the screen has a box
     * to show.
     */
    private ActivityController<SettingGeneralActivity> openGeneral() throws Exception {
        ActivityController<SettingActivity> hub = openHub();
        tap(row(hub, str(R.string.setting_general)));
        return open(hub, SettingGeneralActivity.class);
    }

    /**
     * The whole code is put into the PassCodeView's edit text at once rather than key by key. The
     * await with an always-true condition is only a step between this entry and the next entry or
     * assertion.
     */
    private static void enter(ActivityController<SettingGeneralPasscodeActivity> screen, String code) throws Exception {
        ((PassCodeView) screen.get().findViewById(R.id.pass_code_pcv)).getEditText().setText(code);
        await("entered", () -> true);
    }

    /** The covering screen is gone and general shows again. */
    private static void back(ActivityController<?> screen, ActivityController<SettingGeneralActivity> general)
            throws Exception {
        // The order matters. The sub-screen must report isFinishing before its controller is
        // paused, stopped and destroyed. General is resumed only after that, so the values general
        // shows come from the state the sub-screen left behind.
        await("closed", () -> screen.get().isFinishing());
        screen.pause().stop().destroy();
        general.resume();
        await("general again", () -> true);
    }

    @Test
    public void renamesTheBox() throws Exception {
        addBox();
        ActivityController<SettingGeneralActivity> general = openGeneral();
        tap(general.get().findViewById(R.id.setting_general_name_rl));
        ActivityController<SettingGeneralNameActivity> name = open(general, SettingGeneralNameActivity.class);
        EditText field = name.get().findViewById(R.id.setting_name_et);
        // The box was added with the name Studio, and the name field must show it before any edit.
        assertEquals("Studio", field.getText().toString());

        // Tapping the right-hand text view commits the name. The test waits for the box's name and
        // then for the success toast, and only after back() are the general row and the stored
        // entity checked.
        field.setText("Stage left");
        tap(text(name, R.id.right_cancle_tv));
        await("box renamed", () -> "Stage left".equals(box().getName()));
        awaitToast(str(R.string.setting_toast_success));
        back(name, general);
        assertEquals("Stage left", text(general, R.id.setting_general_name_tv).getText().toString());
        assertEquals("Stage left", entity().getBoxname());
        assertNothingStarted();
    }

    @Test
    public void nameRefusesIllegalOrTooLong() throws Exception {
        addBox();
        ActivityController<SettingGeneralActivity> general = openGeneral();
        tap(general.get().findViewById(R.id.setting_general_name_rl));
        ActivityController<SettingGeneralNameActivity> name = open(general, SettingGeneralNameActivity.class);
        EditText field = name.get().findViewById(R.id.setting_name_et);
        TextView done = text(name, R.id.right_cancle_tv);

        // An asterisk disables the done button. A 40-character input is cut to its first 32
        // characters, ending in "D1". That text is all letters and digits, so done is enabled
        // again.
        field.setText("Stage*left");
        assertFalse(done.isEnabled());
        field.setText("A123456789B123456789C123456789D123456789");
        assertEquals("A123456789B123456789C123456789D1", field.getText().toString());
        assertTrue(done.isEnabled());
    }

    @Test
    public void passcodeOpensChangesAndCloses() throws Exception {
        addBox();
        ActivityController<SettingGeneralActivity> general = openGeneral();
        // open: the passcode twice
        tap(general.get().findViewById(R.id.general_passcode_sb));
        // Switching the passcode on opens the passcode screen in set mode: a first entry, then the
        // verify prompt, then the same code again.
        ActivityController<SettingGeneralPasscodeActivity> open = open(general, SettingGeneralPasscodeActivity.class);
        enter(open, "1234");
        assertEquals(str(R.string.setting_general_passcode_verify), text(open, R.id.enter_passcode_tip).getText().toString());
        enter(open, "1234");
        await("passcode on", () -> box().isPasscodeEnabled());
        // The box keeps the lowercase MD5 hex of the code, not the code itself.
        assertEquals(MD5.getMD5Code("1234").toLowerCase(), box().getPasscodeMd5());
        back(open, general);
        // The entity keeps the plain code, and its auth key equals the key in its passwd setting.
        assertEquals("1234", entity().getPassword());
        assertEquals(entity().getInfosetting().getPasswd().getKey(), entity().getAuthkey());
        assertTrue(((SwitchButton) general.get().findViewById(R.id.general_passcode_sb)).isChecked());

        // change: the old one, then the new one twice
        tap(general.get().findViewById(R.id.general_change_passcode_tv));
        // Change mode takes three entries in order: the current code, then the new code twice. The
        // await compares the box's stored hash with the hash of the new code.
        ActivityController<SettingGeneralPasscodeActivity> change = open(general, SettingGeneralPasscodeActivity.class);
        enter(change, "1234");
        enter(change, "5678");
        enter(change, "5678");
        await("passcode changed", () -> MD5.getMD5Code("5678").toLowerCase().equals(box().getPasscodeMd5()));
        back(change, general);
        assertEquals("5678", entity().getPassword());

        // close: the current one
        tap(general.get().findViewById(R.id.general_passcode_sb));
        // Closing takes only the current code. Afterwards the entity's stored password is cleared
        // and the switch is unchecked.
        ActivityController<SettingGeneralPasscodeActivity> close = open(general, SettingGeneralPasscodeActivity.class);
        enter(close, "5678");
        await("passcode off", () -> !box().isPasscodeEnabled());
        back(close, general);
        assertEquals("", entity().getPassword());
        assertFalse(((SwitchButton) general.get().findViewById(R.id.general_passcode_sb)).isChecked());
        assertNothingStarted();
    }

    @Test
    public void passcodeRefusesAMismatchAndAWrongOldOne() throws Exception {
        addBox();
        ActivityController<SettingGeneralActivity> general = openGeneral();
        tap(general.get().findViewById(R.id.general_passcode_sb));
        ActivityController<SettingGeneralPasscodeActivity> open = open(general, SettingGeneralPasscodeActivity.class);
        // A second entry that differs from the first shows the mismatch error. Two more matching
        // entries are then needed before the passcode is on.
        enter(open, "1234");
        enter(open, "4321");
        assertEquals(str(R.string.set_device_passcode_error), text(open, R.id.enter_passcode_error_tv).getText().toString());
        enter(open, "1234");
        enter(open, "1234");
        await("passcode on", () -> box().isPasscodeEnabled());
        back(open, general);

        tap(general.get().findViewById(R.id.general_change_passcode_tv));
        ActivityController<SettingGeneralPasscodeActivity> change = open(general, SettingGeneralPasscodeActivity.class);
        // A wrong current code in change mode shows the incorrect-passcode error, and the box
        // keeps the hash of the old code.
        enter(change, "9999");
        assertEquals(str(R.string.device_incorrect_passcode), text(change, R.id.enter_passcode_error_tv).getText().toString());
        assertEquals(MD5.getMD5Code("1234").toLowerCase(), box().getPasscodeMd5());
    }

    @Test
    public void resetsAndRebootsAfterConfirmingUnlessBusy() throws Exception {
        addBox();
        ActivityController<SettingGeneralActivity> general = openGeneral();
        tap(general.get().findViewById(R.id.general_reset_tv));
        ActivityController<SettingGeneralResetActivity> reset = open(general, SettingGeneralResetActivity.class);

        // busy: the USB drive is being formatted
        assertTrue(StreamNet.getInstance().control(ETH, 112));
        // The control call must succeed, and the status bits must show USB formatting before reset
        // is tapped. While formatting, reset all ends at the retry dialog instead of resetting.
        // The test then waits for formatting to clear before it goes on.
        await("formatting", () -> BoxStatus.isFormatUsb(box().getStatusBits()));
        tap(text(reset, R.id.setting_reset_all_tv));
        confirm(str(R.string.setting_reset_all));
        awaitDialog(str(R.string.setting_format_retrepeat_content));
        await("format done", () -> !BoxStatus.isFormatUsb(box().getStatusBits()));

        // the substream was changed: reset all brings back its default
        ShadowStreamJNI.setPlayerFormat(SN, 640, 360, 333333, 2048);
        tap(text(reset, R.id.setting_reset_all_tv));
        confirm(str(R.string.setting_reset_all));
        backToMainWith("");
        assertEquals(1280, box().getParameter(1)[1]);

        // Once confirmed, reboot leaves the box's status bits showing rebooting and not an error
        // device.
        tap(text(reset, R.id.setting_reboot_tv));
        confirm(str(R.string.setting_reboot));
        backToMainWith("");
        assertTrue(BoxStatus.isBoxRebooting(box().getStatusBits()));
        assertFalse(BoxStatus.isErrorDevice(box().getStatusBits()));
    }

    @Test
    public void dateTimeAndZoneManualOrAuto() throws Exception {
        addBox();
        ActivityController<SettingGeneralActivity> general = openGeneral();
        tap(general.get().findViewById(R.id.general_set_date_time));
        ActivityController<SettingGeneralDateActivity> date = open(general, SettingGeneralDateActivity.class);
        SwitchButton auto = date.get().findViewById(R.id.general_setting_autotime_sb);
        TextView zone = text(date, R.id.setting_data_time_zone_tv);
        TextView clock = text(date, R.id.setting_data_dat_tv);
        // The date screen opens with automatic time on and the zone shown as UTC.
        assertTrue(auto.isChecked());
        assertEquals("UTC", zone.getText().toString());

        // manual time
        tap(auto);
        // Switching automatic time off sets the box's auto-time flag to 0 and enables the clock
        // row.
        await("manual", () -> box().getAutoTime() == 0);
        assertTrue(clock.isEnabled());

        // the zone from the zone list
        tap(zone);
        // The zone row starts SelectActivity. The test builds it from the started intent, filters
        // it with "berlin" and taps the match. It then passes the select screen's result intent to
        // the date screen by hand with receiveResult.
        Intent request = started(SelectActivity.class);
        ActivityController<SelectActivity> select = build(SelectActivity.class, request);
        ((EditText) select.get().findViewById(R.id.search_select_cet)).setText("berlin");
        await("found", () -> findText(root(select), "Europe/Berlin") != null);
        tap(findText(root(select), "Europe/Berlin"));
        assertEquals(Activity.RESULT_OK, shadowOf(select.get()).getResultCode());
        shadowOf(date.get()).receiveResult(request, Activity.RESULT_OK, shadowOf(select.get()).getResultIntent());
        await("zone", () -> "Europe/Berlin".equals(box().getTimeZone()));
        await("zone shown", () -> "Europe/Berlin".equals(zone.getText().toString()));

        // a date and time from the picker
        tap(clock);
        // The picker is the dialog that holds the year picker view. Only year, hour and minute are
        // changed. Confirming writes a clock string of the form 2030-…07:45:… to the box, while
        // the row shows 2030/…07:45.
        Dialog picker = awaitDialog(R.id.year_pv);
        pick(picker, R.id.year_pv, "2030");
        pick(picker, R.id.hour_pv, "07");
        pick(picker, R.id.minute_pv, "45");
        tap(picker.findViewById(R.id.selector_sure_iv));
        await("clock set", () -> box().getClock().startsWith("2030-") && box().getClock().contains(" 07:45:"));
        await("clock shown", () -> clock.getText().toString().startsWith("2030/") && clock.getText().toString().endsWith("07:45"));

        // back to automatic time
        tap(auto);
        // Turning automatic time back on sets the flag to 1. The row then stops showing the picked
        // 2030 date and is disabled.
        await("auto", () -> box().getAutoTime() == 1);
        await("box clock shown", () -> !clock.getText().toString().startsWith("2030/"));
        assertFalse(clock.isEnabled());
        assertNothingStarted();
    }

    @Test
    public void autoRecordOnAfterConfirmingAndOff() throws Exception {
        addBox();
        ActivityController<SettingGeneralActivity> general = openGeneral();
        SwitchButton autoRec = general.get().findViewById(R.id.general_auto_record);
        assertFalse(autoRec.isChecked());

        // The first tap does not flip the switch; it shows the warning dialog. Only after
        // confirming does the box's auto-record value become 1 and the switch show as on.
        tap(autoRec);
        assertFalse(autoRec.isChecked());
        confirm(str(R.string.start_auto_record_warn_content));
        await("auto-record on", () -> box().getAutoRec() == 1);
        await("switch on", autoRec::isChecked);

        // Turning auto-record off needs no confirmation.
        tap(autoRec);
        await("auto-record off", () -> box().getAutoRec() == 0);
        await("switch off", () -> !autoRec.isChecked());
        assertNothingStarted();
    }
}
