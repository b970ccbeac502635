/*
 * Displays the mobile network settings read from BizSettingWifi as read-only fields, and closes
 * itself when no mobile address is available. initView sets up the titled fields, and
 * upDateViewByData later fills them from the NmdNetwork object.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lanlefen.streamsdk.bean.boxstatus.NmdNetwork;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.ui.biz.BizSettingWifi;
import com.lanlefen.ultrastream.ui.view.LegalEditText;

public class SettingMoblieNetActivity extends SettingBaseActivity implements View.OnClickListener {
	private LegalEditText ssidTV;
	private LegalEditText ipAddressTV;
	private LegalEditText subNetMaskTV;
	private LegalEditText rounterTV;
	private LegalEditText dnsTV;
	private BizSettingWifi mbiz;

	@Override
	protected void initData() {
		mbiz = new BizSettingWifi(this);
	}

	@Override
	protected void initView() {
		setContentView(R.layout.setting_wifi_activity);

		initTitle();
		initSSID();
		initIpAddress();
		initSubnetMask();
		initRounter();
		initDNS();
	}

	private void initDNS() {
		dnsTV = ((LegalEditText) findViewById(R.id.wifi_dns));
		dnsTV.setTitle(getString(R.string.setting_net_dns));
		// Editing is turned off for every visible field on this screen, so values can only be
		// viewed.
		dnsTV.setEnabledEdit(false);
	}

	private void initRounter() {
		rounterTV = ((LegalEditText) findViewById(R.id.wifi_rounter));
		rounterTV.setTitle(getString(R.string.setting_net_router));
		rounterTV.setEnabledEdit(false);
	}

	private void initSubnetMask() {
		subNetMaskTV = ((LegalEditText) findViewById(R.id.wifi_subnet_mask));
		subNetMaskTV.setTitle(getString(R.string.setting_net_subnet_mask));
		subNetMaskTV.setEnabledEdit(false);
	}

	private void initIpAddress() {
		ipAddressTV = ((LegalEditText) findViewById(R.id.wifi_ip_address));
		ipAddressTV.setTitle(getString(R.string.setting_net_ip_address));

		ipAddressTV.setEnabledEdit(false);
	}

	private void initSSID() {
		ssidTV = ((LegalEditText) findViewById(R.id.wifi_ssid));
		// The layout includes an SSID field, which this screen hides.
		ssidTV.setVisibility(View.GONE);
	}

	private void initTitle() {
		findViewById(R.id.left_back_iv).setOnClickListener(this);
		((TextView) findViewById(R.id.middle_title)).setText(R.string.setting_mobile_net);

	}

	@Override
	protected boolean upDateViewByData() {
		NmdNetwork bc_net = mbiz.getNetwork();
		// Missing network data or an empty mobile IP closes the screen and returns false;
		// otherwise all four fields are filled and true is returned.
		if (bc_net == null || TextUtils.isEmpty(bc_net.getMobileIP())) {
			finish();
			return false;
		}

		ipAddressTV.setContent(bc_net.getMobileIP());
		subNetMaskTV.setContent(bc_net.getMobileMask());
		rounterTV.setContent(bc_net.getMobileRouter());
		dnsTV.setContent(bc_net.getMobileDNS());
		return true;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.left_back_iv) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the biz helper after the base class teardown.
		mbiz.onDestroy();
	}

}
