/*
 * Tests the About screen and the screens that only read data, each reached from the settings hub
 * through BoxSettingsTestBase's open, tap and row helpers. The About test compares the shown box
 * fields and the WebViewBean URLs passed to WebViewActivity. The other test walks through the
 * input-signal, system-log and general-video screens. It snapshots the box's parameter block 0
 * first and checks at the end that it is unchanged and that no further screen was started.
 */
package com.lanlefen.ultrastream.ui.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.SettingListBean;
import com.lanlefen.ultrastream.db.bean.WebViewBean;
import com.lanlefen.ultrastream.ui.activity.SettingActivity;
import com.lanlefen.ultrastream.ui.activity.SettingGeneralActivity;
import com.lanlefen.ultrastream.ui.activity.SettingGeneralVedioActivity;
import com.lanlefen.ultrastream.ui.activity.SettingInputSignalActivity;
import com.lanlefen.ultrastream.ui.activity.SettingSystemActivity;
import com.lanlefen.ultrastream.ui.activity.SettingSystemLogActivity;
import com.lanlefen.ultrastream.ui.activity.WebViewActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/**
 * The About screen, and the video, input-signal and system-log screens, which only
 * show local data.
 */
public class AboutAndLocalScreensTest extends BoxSettingsTestBase {

    /**
     * Every About row holds a view with id setting_system_right_tv. The lookup first narrows to
     * the row rowId so it reads that row's value, not the first match in the window.
     */
    private static String right(ActivityController<?> screen, int rowId) {
        return ((TextView) screen.get().findViewById(rowId).findViewById(R.id.setting_system_right_tv)).getText().toString();
    }

    @Test
    public void aboutShowsTheBoxInfoAndOpensLicenceAndWarranty() throws Exception {
        addBox();
        ActivityController<SettingActivity> hub = openHub();
        tap(row(hub, str(R.string.setting_about)));
        ActivityController<SettingSystemActivity> about = open(hub, SettingSystemActivity.class);
        assertEquals("StandIn Box", right(about, R.id.system_name));
        assertEquals("1.0.0*", right(about, R.id.system_firmware_version));
        assertEquals(SN, right(about, R.id.system_sn));
        // Each MAC must be "02" followed by five colon-separated pairs of uppercase hex digits.
        for (int id : new int[]{R.id.system_bluetooth_address, R.id.system_wifi_address, R.id.system_ethnet_address}) {
            assertTrue(right(about, id), right(about, id).matches("02(:[0-9A-F]{2}){5}"));
        }
        // The Ethernet MAC shown is the one stored in the box's database entity, upper-cased.
        assertEquals(entity().getInfobox().getEthMacAddr().toUpperCase(), right(about, R.id.system_ethnet_address));

        tap(about.get().findViewById(R.id.system_license_tv));
        // started hands out intents oldest first, so this is the licence page's intent even if the
        // warranty tap's intent were already queued.
        WebViewBean licence = (WebViewBean) started(WebViewActivity.class).getSerializableExtra("key_web_view_data");
        tap(about.get().findViewById(R.id.system_warranty_tv));
        WebViewBean warranty = (WebViewBean) started(WebViewActivity.class).getSerializableExtra("key_web_view_data");
        // Only the English URL of each page is checked; both are bundled asset files.
        assertArrayEquals(new String[]{"file:///android_asset/License.html", "file:///android_asset/Warranty.html"},
                new String[]{licence.getUrl_en(), warranty.getUrl_en()});
    }

    @Test
    public void videoInputSignalAndSystemLogShowLocalData() throws Exception {
        addBox();
        // Parameter block 0 is snapshotted here and compared at the end, so none of these screens
        // may change it.
        int[] mainBefore = box().getParameter(0);
        ActivityController<SettingActivity> hub = openHub();

        // input signal: the hub's header, shown with the box's signal; its rows open the details
        ListView list = hub.get().findViewById(R.id.setting_list);
        // The hub list's first child is the input-signal header.
        tap(list.getChildAt(0));
        ActivityController<SettingInputSignalActivity> signal = open(hub, SettingInputSignalActivity.class);
        assertNotNull(findText(root(signal), str(R.string.setting_general_input_signal)));
        ListView rows = signal.get().findViewById(R.id.setting_list);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        // The detail screen is the same activity class, started from the signal screen.
        ActivityController<SettingInputSignalActivity> video = open(signal, SettingInputSignalActivity.class);
        assertNotNull(findText(root(video), "TYPE_VEDIO_SIGNAL_STATUS"));

        // system log: the hub's handler for row 6; it loads its sample entries
        hub.get().OnClick(new SettingListBean(6));
        // The video detail screen is the top screen at this point, so it is the one paused. The
        // hub was already paused by the first open.
        ActivityController<SettingSystemLogActivity> log = open(video, SettingSystemLogActivity.class);
        ListView logs = log.get().findViewById(R.id.setting_system_log_list);
        await("entries", () -> logs.getAdapter().getCount() == 5);
        tap(log.get().findViewById(R.id.right_cancle_tv));
        assertTrue(log.get().findViewById(R.id.system_log_action_delete).isShown());

        // video: the general screen's video row
        hub.resume();
        tap(row(hub, str(R.string.setting_general)));
        ActivityController<SettingGeneralActivity> general = open(hub, SettingGeneralActivity.class);
        tap(general.get().findViewById(R.id.general_video));
        ActivityController<SettingGeneralVedioActivity> vedio = open(general, SettingGeneralVedioActivity.class);
        View saturation = vedio.get().findViewById(R.id.video_saturation);
        // Saturation stays hidden until the capture option is tapped.
        assertTrue(!saturation.isShown());
        tap(vedio.get().findViewById(R.id.video_capture));
        assertTrue(saturation.isShown());
        tap(vedio.get().findViewById(R.id.color_format_param_right));
        Dialog choose = awaitDialog(R.id.param_pv);
        // Confirmed without moving the picker, so the selection the picker opens with is taken.
        tap(choose.findViewById(R.id.selector_sure_iv));
        // The colour-format row then shows "str3".
        assertEquals("str3", text(vedio, R.id.color_format_param_right).getText().toString());

        assertArrayEquals(mainBefore, box().getParameter(0));
        assertNothingStarted();
    }
}
