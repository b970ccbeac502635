/*
 * Shows the box's current Wi-Fi settings as read-only fields and offers buttons to disconnect
 * Wi-Fi, close the device AP, or start the device AP. initData creates the BizSettingWifi helper,
 * and initView binds the views; upDateViewByData needs both before it can redraw from the helper's
 * NmdNetwork and AP-mode flag. Button clicks are passed to the helper. Messages that come back
 * through handleMessage carry either a disconnect result (what 2000) or a hint-dialog result (what
 * 1007), and each is routed to the matching helper call.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.streamsdk.bean.boxstatus.NmdNetwork;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.entity.BoxEntity;
import com.lanlefen.ultrastream.manager.wifi.ConnectAPManager;
import com.lanlefen.ultrastream.ui.biz.BizSettingWifi;
import com.lanlefen.ultrastream.ui.view.LegalEditText;
import com.lanlefen.ultrastream.ui.view.dialog.HintDialogBean;

public class SettingWifiActivity extends SettingBaseActivity implements View.OnClickListener {

    private LegalEditText ssidTV;
    private LegalEditText ipAddressTV;
    private LegalEditText subNetMaskTV;
    private LegalEditText rounterTV;
    private LegalEditText dnsTV;
    /**
     * Holds the network data and AP-mode state that the screen reads, and performs every
     * disconnect or AP action the screen triggers.
     */
    private BizSettingWifi mbiz;
    private TextView disconnectTV;
    private TextView startDeviceApTV;
    private View btnSplitLine;
    /**
     * Shown in place of the detail fields whenever the network has no Wi-Fi IP.
     */
    private View wifiUnavailableLayout;

    @Override
    protected void initData() {
        mbiz = new BizSettingWifi(this);
    }

    @Override
    protected void initView() {
        // All five detail fields are made non-editable in their init methods, so this screen only
        // displays values and never collects them.
        setContentView(R.layout.setting_wifi_activity);
        initTitle();
        initSSID();
        initIpAddress();
        initSubnetMask();
        initRounter();
        initDNS();
        disconnectTV = findViewById(R.id.wifi_disconnect_tv);
        disconnectTV.setOnClickListener(this);
        startDeviceApTV = findViewById(R.id.start_device_ap);
        startDeviceApTV.setOnClickListener(this);
        btnSplitLine = findViewById(R.id.btn_split_line);
        wifiUnavailableLayout = findViewById(R.id.wifi_unavailable_layout);
    }

    private void initDNS() {
        dnsTV = findViewById(R.id.wifi_dns);
        dnsTV.setTitle(getString(R.string.setting_net_dns));
        dnsTV.setEnabledEdit(false);
    }

    private void initRounter() {
        rounterTV = findViewById(R.id.wifi_rounter);
        rounterTV.setTitle(getString(R.string.setting_net_router));
        rounterTV.setEnabledEdit(false);
    }

    private void initSubnetMask() {
        subNetMaskTV = findViewById(R.id.wifi_subnet_mask);
        subNetMaskTV.setTitle(getString(R.string.setting_net_subnet_mask));
        subNetMaskTV.setEnabledEdit(false);
    }

    private void initIpAddress() {
        ipAddressTV = findViewById(R.id.wifi_ip_address);
        ipAddressTV.setTitle(getString(R.string.setting_net_ip_address));
        ipAddressTV.setEnabledEdit(false);
    }

    private void initSSID() {
        ssidTV = findViewById(R.id.wifi_ssid);
        ssidTV.setTitle(getString(R.string.setting_net_ssid));
        ssidTV.setEnabledEdit(false);
    }

    private void initTitle() {
        View leftBackArrowView = findViewById(R.id.left_back_iv);
        leftBackArrowView.setOnClickListener(this);
        TextView middleTitleTV = findViewById(R.id.middle_title);
        middleTitleTV.setText(R.string.setting_wifi);
    }

    @Override
    protected boolean upDateViewByData() {
        // isAPMode is read before and after getNetwork. The hint dialog is closed only if the mode
        // reported after that call differs from the one read before it.
        boolean beforeAPMode = mbiz.isAPMode();
        NmdNetwork nmdNetwork = mbiz.getNetwork();
        if (beforeAPMode != mbiz.isAPMode()) {
            hideHintDialog();
        }
        // A pending wait dialog is closed with a delay that depends on the mode: code 133 after
        // 500 ms in AP mode, or code 125 after 1000 ms otherwise.
        if (mbiz.isAPMode()) {
            if (checkWaitDialog(133)) {
                mbiz.hideWaitDialogDelayed(500);
            }
        } else {
            if (checkWaitDialog(125)) {
                mbiz.hideWaitDialogDelayed(1000);
            }
        }
        // Wi-Fi counts as available only when the network object exists and its Wi-Fi IP is
        // non-empty. A null network or an empty IP takes the unavailable branch.
        if (nmdNetwork != null && !TextUtils.isEmpty(nmdNetwork.getWifiIP())) {
            wifiUnavailableLayout.setVisibility(View.GONE);
            ssidTV.setContent(nmdNetwork.getWifiName());
            ipAddressTV.setContent(nmdNetwork.getWifiIP());
            subNetMaskTV.setContent(nmdNetwork.getWifiMask());
            rounterTV.setContent(nmdNetwork.getWifiRouter());
            dnsTV.setContent(nmdNetwork.getWifiDNS());
            disconnectTV.setVisibility(View.VISIBLE);
            // In AP mode the single action button becomes "close AP", and the start-AP button and
            // its divider are hidden. Otherwise the button is "disconnect" and start-AP is
            // offered.
            if (mbiz.isAPMode()) {
                disconnectTV.setText(R.string.setting_device_ap_close);
                startDeviceApTV.setVisibility(View.GONE);
                btnSplitLine.setVisibility(View.GONE);
            } else {
                disconnectTV.setText(R.string.setting_net_disconnect);
                startDeviceApTV.setVisibility(View.VISIBLE);
                btnSplitLine.setVisibility(View.VISIBLE);
            }
            // Router and DNS rows are hidden in AP mode and shown otherwise.
            rounterTV.setVisibility(mbiz.isAPMode() ? View.GONE : View.VISIBLE);
            dnsTV.setVisibility(mbiz.isAPMode() ? View.GONE : View.VISIBLE);
        } else {
            wifiUnavailableLayout.setVisibility(View.VISIBLE);
            btnSplitLine.setVisibility(View.GONE);
            disconnectTV.setVisibility(View.GONE);
            // Even without a Wi-Fi IP, AP mode re-shows the action button, which was hidden just
            // above, as "close AP", so the AP can still be closed.
            if (mbiz.isAPMode()) {
                startDeviceApTV.setVisibility(View.GONE);
                disconnectTV.setVisibility(View.VISIBLE);
                disconnectTV.setText(R.string.setting_device_ap_close);
            } else {
                startDeviceApTV.setVisibility(View.VISIBLE);
            }
            // With no connection left, a pending wait dialog with code 107 and an open
            // disconnect-confirmation hint have nothing more to wait for, so both are closed.
            if (checkWaitDialog(107)) {
                mbiz.hideWaitDialogDelayed(500);
            }
            if (checkHintDialog("setting.disconnect.wifi")) {
                hideHintDialog();
            }
        }
        return true;
    }

    @Override
    public void handleNetWork(int nowNetWorkStatus) {
        LogUtil.d(nowNetWorkStatus + "");
        if (nowNetWorkStatus != 1001
                && !ConnectAPManager.getInstance().isWifiEnabled()) {
            goToMainActivity("");
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 2000:
                // For what 2000, msg.obj must be a BoxEntity; the cast fails on any other type.
                BoxEntity hostEntity = (BoxEntity) msg.obj;
                mbiz.handleDisconnectResult(hostEntity);
                break;
            case 1007:
                Bundle bundle = msg.getData();
                HintDialogBean hintDialogBean = (HintDialogBean) bundle.getSerializable("key.hint.dialog.bean");
                // A 1007 message without a hint bean is consumed here and does not reach super.
                if (hintDialogBean == null) {
                    return true;
                }
                String code = hintDialogBean.getCode();
                // Confirmed hint codes start the real action: the disconnect confirmation calls
                // doDisconncet, and the start-AP confirmation calls startDeviceAp(false). Any
                // other code breaks out to super.handleMessage.
                if ("setting.disconnect.wifi".equals(code)) {
                    mbiz.doDisconncet();
                    return true;
                } else if ("setting.start.ap.mode".equals(code)) {
                    mbiz.startDeviceAp(false);
                    return true;
                }
                break;

        }
        return super.handleMessage(msg);
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.left_back_iv) {
            finish();

        } else if (i == R.id.wifi_disconnect_tv) {
            // A click starts disconncet on the helper. The actual doDisconncet runs only when a
            // 1007 message with the "setting.disconnect.wifi" code arrives.
            mbiz.disconncet();

        } else if (i == R.id.start_device_ap) {
            // The click path passes true, while the confirmed hint in handleMessage passes false.
            mbiz.startDeviceAp(true);

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The helper is released after the base class finishes its own teardown.
        mbiz.onDestroy();
    }
}
