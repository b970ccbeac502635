/*
 * Checks that each settings hub row's right-hand value follows the added box, that every row
 * starts its screen with the box's id, and that the hub sends the app back to the main list when
 * the box forbids settings, is reset or rebooted by another client, or drops off. Rows are found
 * by their label, and their values are read through value(). The optional features are switched on
 * through chained setters on addBox() before the hub opens.
 */
package com.lanlefen.ultrastream.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.lanlefen.streamsdk.jni.ShadowStreamJNI;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.ui.activity.HelpActivity;
import com.lanlefen.ultrastream.ui.activity.SettingActivity;
import com.lanlefen.ultrastream.ui.activity.SettingEthernetActivity;
import com.lanlefen.ultrastream.ui.activity.SettingGeneralActivity;
import com.lanlefen.ultrastream.ui.activity.SettingGeneralEncodeParamActivity;
import com.lanlefen.ultrastream.ui.activity.SettingMoblieNetActivity;
import com.lanlefen.ultrastream.ui.activity.SettingStorageActivity;
import com.lanlefen.ultrastream.ui.activity.SettingStreamServerActivity;
import com.lanlefen.ultrastream.ui.activity.SettingSystemActivity;
import com.lanlefen.ultrastream.ui.activity.SettingSystemFirmwareUpdateActivity;
import com.lanlefen.ultrastream.ui.activity.SettingUSBActivity;
import com.lanlefen.ultrastream.ui.activity.SettingWifiActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/**
 * The settings hub opened from the main list's settings button.
 */
public class SettingHubTest extends BoxSettingsTestBase {

    /**
     * The value text sits in this child of each row; findViewById gives null for a row that has
     * none.
     */
    private static TextView value(View row) {
        return row.findViewById(R.id.setting_right_tv);
    }

    @Test
    public void rowsFollowTheBoxAndOpenTheirScreens() throws Exception {
        // An SD card, a mobile address and a newer firmware are set so that the optional rows fill
        // in; the other test leaves them off.
        addBox().setSdCard(true).setMobileNet("127.0.0.9").setAvailableFirmware("2.0.0");
        ActivityController<SettingActivity> hub = openHub();

        assertNotNull(findText(root(hub), "Studio"));
        // The encoding summary gives the resolution with a p suffix, then the frame rate and the
        // audio sample rate.
        assertNotNull(findText(root(hub), "1920x1080p,30 FPS,48.00 KHz"));
        assertEquals("64.00 GB", value(row(hub, "USB drive")).getText().toString());
        assertEquals("32.00 GB", value(row(hub, str(R.string.setting_sd_drive))).getText().toString());
        assertEquals(str(R.string.notset), value(row(hub, str(R.string.setting_stream_server))).getText().toString());
        assertEquals("StandIn-WiFi", value(row(hub, str(R.string.setting_wifi))).getText().toString());
        assertEquals(str(R.string.setting_net_connected), value(row(hub, str(R.string.setting_ethernet))).getText().toString());
        assertEquals("127.0.0.9", value(row(hub, str(R.string.setting_mobile_net))).getText().toString());
        // an update is known: the warning icon instead of the version
        TextView firmware = value(row(hub, str(R.string.setting_firmware_update)));
        assertEquals("", firmware.getText().toString());
        assertNotNull(firmware.getCompoundDrawables()[0]);

        // Each label is paired with the screen its row must start.
        Object[][] rows = {
                {"USB drive", SettingUSBActivity.class},
                {str(R.string.setting_sd_drive), SettingStorageActivity.class},
                {str(R.string.setting_stream_server), SettingStreamServerActivity.class},
                {str(R.string.setting_general), SettingGeneralActivity.class},
                {str(R.string.setting_general_encoding_parameters), SettingGeneralEncodeParamActivity.class},
                {str(R.string.setting_wifi), SettingWifiActivity.class},
                {str(R.string.setting_ethernet), SettingEthernetActivity.class},
                {str(R.string.setting_mobile_net), SettingMoblieNetActivity.class},
                {str(R.string.setting_firmware_update), SettingSystemFirmwareUpdateActivity.class},
                {str(R.string.setting_about), SettingSystemActivity.class},
        };
        for (Object[] r : rows) {
            tap(row(hub, (String) r[0]));
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) r[1];
            // Each screen gets the box's id under the "id" extra, the same id the saved entity
            // holds.
            assertEquals(entity().getId(), started(type).getStringExtra("id"));
        }
        // The top-right icon opens help.
        tap(hub.get().findViewById(R.id.right_cancle_iv));
        started(HelpActivity.class);
    }

    @Test
    public void leavesForMainWhenTheBoxForbidsIsResetRebootedOrGone() throws Exception {
        addBox();
        ActivityController<SettingActivity> hub = openHub();
        // With no mobile address the mobile row is absent, with no SD card its row is disabled and
        // shows not-found, and with no update known the firmware row shows the version.
        assertNull(findText(root(hub), str(R.string.setting_mobile_net)));
        assertFalse(row(hub, str(R.string.setting_sd_drive)).isEnabled());
        assertEquals(str(R.string.setting_sd_notfound), value(row(hub, str(R.string.setting_sd_drive))).getText().toString());
        assertEquals("1.0.0", value(row(hub, str(R.string.setting_firmware_update))).getText().toString());

        box().setSettingsForbidden(true);
        backToMainWith(str(R.string.setting_is_forbidden, "Studio"));
        // The flag is cleared so that the later departures come only from the reset and the
        // reboot.
        box().setSettingsForbidden(false);

        ShadowStreamJNI.resetAllByOther(SN);
        backToMainWith(str(R.string.device_reseted_byother, "Studio"));

        ShadowStreamJNI.rebootByOther(SN);
        backToMainWith(str(R.string.device_rebooted_by_others, "Studio"));
        // the restarting box drops off the network
        backToMainWith(str(R.string.device_disconnected, "Studio"));
        assertTrue(hub.get().findViewById(R.id.setting_list).isShown());
    }
}
