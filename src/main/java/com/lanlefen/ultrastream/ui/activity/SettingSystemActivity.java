/*
 * Activity that shows read-only device details for the box whose id arrives in the intent extra
 * "id". initView binds one row per detail, and each row is an instance of a shared layout whose
 * left text is set to a fixed label. upDateViewByData then fills the right-hand texts from the
 * BoxDao record. The back arrow closes the screen, and the license and warranty links open local
 * HTML pages through UIHelp.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.view.View;
import android.widget.TextView;

import com.lanlefen.streamsdk.bean.boxinfo.NmdBoxInfo;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.WebViewBean;
import com.lanlefen.ultrastream.db.dao.BoxDao;
import com.lanlefen.ultrastream.utils.UIHelp;

/**
 * 系统设置界面
 */
public class SettingSystemActivity extends SettingBaseActivity implements View.OnClickListener {

    private String boxId;
    private TextView productNameTV;
    private TextView firmwareVersionTV;
    private TextView snTV;
    private TextView blueToothTV;
    private TextView wifiTV;
    private TextView ethnetTV;

    /**
     * 初始化数据
     */
    @Override
    protected void initData() {
        // The id is read once here and reused for the database lookup and for both web-view links.
        boxId = getIntent().getStringExtra("id");
    }

    /**
     * 初始化界面
     */
    @Override
    protected void initView() {
        setContentView(R.layout.setting_system_activity);
        initTitle();
        initProductName();
        initFirmwareVersion();
        initSN();
        initBlueTooth();
        initWifi();
        initEthnet();
        initLicense();
        initWarranty();
    }

    private void initFirmwareVersion() {
        // Every detail row reuses the same child ids, so each lookup is scoped to that row's view
        // to reach the right pair of text views.
        View child = findViewById(R.id.system_firmware_version);
        TextView leftTV = (TextView) child.findViewById(R.id.setting_system_left_tv);
        leftTV.setText(R.string.setting_about_firmware_version);
        firmwareVersionTV = (TextView) child.findViewById(R.id.setting_system_right_tv);
    }

    private void initWarranty() {
        TextView warrantyTV = (TextView) findViewById(R.id.system_warranty_tv);
        warrantyTV.setOnClickListener(this);
    }

    private void initLicense() {
        TextView licenseTV = (TextView) findViewById(R.id.system_license_tv);
        licenseTV.setOnClickListener(this);
    }

    private void initProductName() {
        View child = findViewById(R.id.system_name);
        TextView leftTV = (TextView) child.findViewById(R.id.setting_system_left_tv);
        leftTV.setText(R.string.setting_about_product_name);
        productNameTV = (TextView) child.findViewById(R.id.setting_system_right_tv);
    }

    private void initEthnet() {
        View child = findViewById(R.id.system_ethnet_address);
        TextView leftTV = (TextView) child.findViewById(R.id.setting_system_left_tv);
        leftTV.setText(R.string.setting_about_ethnet_address);
        ethnetTV = (TextView) child.findViewById(R.id.setting_system_right_tv);
    }

    private void initWifi() {
        View child = findViewById(R.id.system_wifi_address);
        TextView leftTV = (TextView) child.findViewById(R.id.setting_system_left_tv);
        leftTV.setText(R.string.setting_about_wifi_mac_address);
        wifiTV = (TextView) child.findViewById(R.id.setting_system_right_tv);
    }

    private void initBlueTooth() {
        View child = findViewById(R.id.system_bluetooth_address);
        TextView leftTV = (TextView) child.findViewById(R.id.setting_system_left_tv);
        leftTV.setText(R.string.setting_about_bluetooth_address);
        blueToothTV = (TextView) child.findViewById(R.id.setting_system_right_tv);
    }

    private void initSN() {
        View child = findViewById(R.id.system_sn);
        TextView leftTV = (TextView) child.findViewById(R.id.setting_system_left_tv);
        leftTV.setText(R.string.setting_about_serial_number);
        snTV = (TextView) child.findViewById(R.id.setting_system_right_tv);
    }

    private void initTitle() {
        findViewById(R.id.left_back_iv).setOnClickListener(this);
        TextView titleTV = (TextView) findViewById(R.id.middle_title);
        titleTV.setText(R.string.setting_about);
    }

    @Override
    protected boolean upDateViewByData() {
        NmdBoxInfo boxInfo = BoxDao.getDao().getNmdBoxInfoById(boxId);
        // Returns true when there is no stored record for boxId, leaving every value text
        // unfilled. It returns false only after all fields are filled.
        if (boxInfo == null)
            return true;
        productNameTV.setText(boxInfo.getProductName());
        // An asterisk is appended when the firmware ID, converted to text, equals "1". For
        // example, version "2.0" with ID 1 shows "2.0*".
        firmwareVersionTV.setText(boxInfo.getFirmwareVer() + ("1".equals(boxInfo.getFirmwareID() + "") ? "*" : ""));
        snTV.setText(boxInfo.getSerialNumber());
        // MAC addresses are shown in upper case whatever case the record stores.
        blueToothTV.setText(boxInfo.getBlueMacAddr().toUpperCase());
        wifiTV.setText(boxInfo.getWifiMacAddr().toUpperCase());
        ethnetTV.setText(boxInfo.getEthMacAddr().toUpperCase());
        return false;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.left_back_iv) {
            finish();
        } else if (id == R.id.system_license_tv) {
            // Each page is given as two bundled asset files, the second carrying the _ch suffix,
            // and is opened in the web view together with the box id.
            WebViewBean licenseWebViewBean = new WebViewBean(R.string.setting_about_license,
                    "file:///android_asset/License.html",
                    "file:///android_asset/License_ch.html", 0);
            UIHelp.goToWebViewActivity(this, boxId, licenseWebViewBean);
        } else if (id == R.id.system_warranty_tv) {
            WebViewBean warrantyWebViewBean = new WebViewBean(R.string.setting_about_warranty,
                    "file:///android_asset/Warranty.html", "file:///android_asset/Warranty_ch.html", 0);
            UIHelp.goToWebViewActivity(this, boxId, warrantyWebViewBean);
        }
    }
}
