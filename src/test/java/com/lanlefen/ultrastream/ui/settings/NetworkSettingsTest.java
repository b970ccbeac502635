/*
 * Covers the box's network screens opened from the hub: Wi-Fi with the box's access point and
 * disconnect, the read-only mobile screen, and Ethernet in static and DHCP modes. Fields are
 * LegalEditText views: getContent reads the shown value, and typing goes into their inner edit
 * text. After each action the test waits first for the box to change, then for the screen to show
 * it. getEthNet() is read with the mode first, "0" for static and "1" for DHCP, followed by
 * address, mask, router and DNS.
 */
package com.lanlefen.ultrastream.ui.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.ui.activity.SettingActivity;
import com.lanlefen.ultrastream.ui.activity.SettingEthernetActivity;
import com.lanlefen.ultrastream.ui.activity.SettingMoblieNetActivity;
import com.lanlefen.ultrastream.ui.activity.SettingWifiActivity;
import com.lanlefen.ultrastream.ui.view.LegalEditText;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/**
 * The box's Wi-Fi, Ethernet and mobile network screens.
 */
public class NetworkSettingsTest extends BoxSettingsTestBase {

    /**
     * The generic findViewById takes LegalEditText from the return type, so an id for any other
     * view type fails here with a ClassCastException.
     */
    private static LegalEditText field(ActivityController<?> screen, int id) {
        return screen.get().findViewById(id);
    }

    private static void type(ActivityController<?> screen, int id, String text) {
        field(screen, id).getEditText().setText(text);
    }

    private ActivityController<SettingEthernetActivity> openEthernet(ActivityController<SettingActivity> hub)
            throws Exception {
        tap(row(hub, str(R.string.setting_ethernet)));
        return open(hub, SettingEthernetActivity.class);
    }

    @Test
    public void wifiApOpenCloseAndDisconnect() throws Exception {
        addBox();
        ActivityController<SettingActivity> hub = openHub();
        tap(row(hub, str(R.string.setting_wifi)));
        ActivityController<SettingWifiActivity> wifi = open(hub, SettingWifiActivity.class);
        assertEquals("StandIn-WiFi", field(wifi, R.id.wifi_ssid).getContent());
        assertEquals(WIFI, field(wifi, R.id.wifi_ip_address).getContent());
        // This one view is used twice below: while the access point is open it closes it, and
        // afterwards it disconnects Wi-Fi, each behind its own confirm.
        View disconnect = wifi.get().findViewById(R.id.wifi_disconnect_tv);

        tap(wifi.get().findViewById(R.id.start_device_ap));
        confirm(str(R.string.device_ap_open_tip));
        await("AP open", () -> box().isApReady());
        await("close AP offered", () -> findText(root(wifi), str(R.string.setting_device_ap_close)) != null);

        tap(disconnect);
        confirm(str(R.string.setting_device_ap_close_tip));
        await("AP closed", () -> !box().isApReady());
        await("disconnect offered", () -> findText(root(wifi), str(R.string.setting_net_disconnect)) != null);

        tap(disconnect);
        confirm(str(R.string.setting_disconnect_wifi_tip));
        // Leaving Wi-Fi empties the box's Wi-Fi address, and the screen switches to its
        // unavailable layout.
        await("Wi-Fi left", () -> box().getWifiIp().isEmpty());
        await("unavailable shown", () -> wifi.get().findViewById(R.id.wifi_unavailable_layout).isShown());
        assertNothingStarted();
    }

    @Test
    public void mobileNetShownReadOnly() throws Exception {
        // Only the mobile address is set on the box; the mask and router shown below come from the
        // box.
        addBox().setMobileNet("127.0.0.9");
        ActivityController<SettingActivity> hub = openHub();
        tap(row(hub, str(R.string.setting_mobile_net)));
        ActivityController<SettingMoblieNetActivity> mobile = open(hub, SettingMoblieNetActivity.class);
        assertEquals("127.0.0.9", field(mobile, R.id.wifi_ip_address).getContent());
        assertEquals("255.255.255.0", field(mobile, R.id.wifi_subnet_mask).getContent());
        assertEquals("127.0.0.1", field(mobile, R.id.wifi_rounter).getContent());
        // The screen uses the wifi_ field ids, but its fields are disabled and the SSID field is
        // not shown.
        assertFalse(field(mobile, R.id.wifi_ip_address).getEditText().isEnabled());
        assertFalse(field(mobile, R.id.wifi_ssid).isShown());
    }

    @Test
    public void ethernetStaticThenDhcp() throws Exception {
        addBox();
        ActivityController<SettingActivity> hub = openHub();
        ActivityController<SettingEthernetActivity> eth = openEthernet(hub);
        // The box starts in DHCP with the ETH address shown.
        assertTrue(eth.get().findViewById(R.id.ethnet_dhcp_tv).isSelected());
        assertEquals(ETH, field(eth, R.id.ethernet_ip_address).getContent());

        tap(eth.get().findViewById(R.id.ethnet_static_tv));
        type(eth, R.id.ethernet_ip_address, "127.0.0.5");
        type(eth, R.id.ethernet_subnet_mask, "255.255.255.0");
        type(eth, R.id.ethernet_rounter, "127.0.0.254");
        type(eth, R.id.ethernet_dns, "127.0.0.253");
        // Save is enabled once all four static fields are filled with legal values.
        assertTrue(eth.get().findViewById(R.id.ethernet_save_tv).isEnabled());
        tap(eth.get().findViewById(R.id.ethernet_save_tv));
        await("static sent", () -> "0".equals(box().getEthNet()[0]));
        assertArrayEquals(new String[]{"0", "127.0.0.5", "255.255.255.0", "127.0.0.254", "127.0.0.253"}, box().getEthNet());
        await("closed", () -> eth.get().isFinishing());
        // The saved entity follows the box to its new address and shows it online.
        await("box at its new address", () -> "127.0.0.5".equals(entity().getEthip()) && entity().getEonline() == 1);

        assertNothingStarted();
        // back on the hub, Ethernet again: the static tab, then DHCP after confirming
        eth.pause().stop().destroy();
        hub.resume();
        ActivityController<SettingEthernetActivity> again = openEthernet(hub);
        assertTrue(again.get().findViewById(R.id.ethnet_static_tv).isSelected());
        assertEquals("127.0.0.5", field(again, R.id.ethernet_ip_address).getContent());
        // Going back to DHCP asks first; after confirming, mode "1" is sent and the screen closes.
        tap(again.get().findViewById(R.id.ethnet_dhcp_tv));
        confirm(str(R.string.setting_net_auto_ethnet));
        await("dhcp sent", () -> "1".equals(box().getEthNet()[0]));
        await("closed again", () -> again.get().isFinishing());
        assertNothingStarted();
    }

    @Test
    public void ethernetRefusesAnInvalidOrTakenAddress() throws Exception {
        addBox();
        ActivityController<SettingEthernetActivity> eth = openEthernet(openHub());
        View save = eth.get().findViewById(R.id.ethernet_save_tv);
        tap(eth.get().findViewById(R.id.ethnet_static_tv));
        // An octet of 300 makes the address illegal, so save stays disabled.
        type(eth, R.id.ethernet_ip_address, "127.0.0.300");
        type(eth, R.id.ethernet_subnet_mask, "255.255.255.0");
        assertFalse(save.isEnabled());

        // the box's own Wi-Fi address
        type(eth, R.id.ethernet_ip_address, WIFI);
        assertTrue(save.isEnabled());
        // An address equal to the box's own Wi-Fi address passes the field check but is refused on
        // save with an error toast, and the box stays on DHCP at ETH.
        tap(save);
        awaitToast(str(R.string.setting_toast_ip_error));
        assertArrayEquals(new String[]{"1", ETH}, new String[]{box().getEthNet()[0], box().getEthNet()[1]});
    }
}
