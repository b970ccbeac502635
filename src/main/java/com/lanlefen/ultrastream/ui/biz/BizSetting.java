/*
 * Builds the rows of a box's settings list from the cached BoxEntity. Each getter creates a
 * SettingListBean with a fixed type number, a title, an enabled icon and a disabled icon, a gap
 * flag and an enabled state. Most getters also set a right-hand text or icon taken from the box's
 * status, network, settings or firmware info. getSettingBeans calls the getters in display order
 * and leaves out the mobile-network row when there is no mobile IP. onResume and onPause only
 * toggle the inherited isPause flag.
 */
package com.lanlefen.ultrastream.ui.biz;

import android.text.TextUtils;

import com.lanlefen.streamsdk.bean.boxinfo.NmdBoxInfo;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxLiving;
import com.lanlefen.streamsdk.bean.boxstatus.BoxStatus;
import com.lanlefen.streamsdk.bean.boxstatus.NmdBoxStatus;
import com.lanlefen.streamsdk.bean.boxstatus.NmdDisk;
import com.lanlefen.streamsdk.bean.boxstatus.NmdNetwork;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.SettingListBean;
import com.lanlefen.ultrastream.db.bean.updatepolicy.ResBean;
import com.lanlefen.ultrastream.db.entity.BoxEntity;
import com.lanlefen.ultrastream.manager.ArtUpdateManager;
import com.lanlefen.ultrastream.ui.activity.BaseActivity;

import java.util.ArrayList;

public class BizSetting extends BizSettingSystemFirmwareUpdate {

    public BizSetting(BaseActivity self) {
        super(self);
    }

    /**
     * Only the inherited isPause flag changes here, set to false on resume and to true on pause.
     */
    @Override
    public void onResume() {
        isPause = false;
    }

    @Override
    public void onPause() {
        isPause = true;
    }

    /**
     * The rows come in this order: USB, SD, stream server, general, encoding parameters, Wi-Fi,
     * Ethernet, the optional mobile row, firmware, about. That makes 10 rows when a mobile IP
     * exists and 9 when it does not.
     */
    public ArrayList<SettingListBean> getSettingBeans(BoxEntity boxEntity) {
        ArrayList<SettingListBean> beans = new ArrayList<>();
        NmdBoxStatus boxStatus = boxEntity.getInfostatus();
        beans.add(getUSBSettingBean(boxStatus));
        beans.add(getStorageSettingBean(boxStatus));
        beans.add(getStreamServerSettingBean());
        beans.add(getGeneralSettingBean());
        beans.add(getParamSettingBean());
        beans.add(getWifiSettingBean(boxStatus));
        //有线
        beans.add(getEthernetSettingBean(boxStatus.getNet()));
        //用手机网络流量
        SettingListBean mobileNet = getMoblieNetSettingBean(boxStatus.getNet());
        // getMoblieNetSettingBean returns null when there is no mobile IP, so that row is skipped.
        if (mobileNet != null) {
            beans.add(mobileNet);
        }
        //系统
        beans.add(getSystemFirmwareUpdateSettingBean(boxEntity.getInfobox(),boxStatus));
        beans.add(getAboutSettingBean());
        return beans;
    }

    /**
     * Row type 0. A disk status of 0 shows "not found" and disables the row. Any other status
     * shows the total size and enables the row. Statuses 3, 4, 5 and 6 also add a warning icon, so
     * status 1 shows only the size.
     */
    public SettingListBean getUSBSettingBean(NmdBoxStatus boxStatus) {
        SettingListBean bean = new SettingListBean(0);
        bean.setLeft(getString(R.string.setting_usb_drive), R.drawable.setting_usbdrive, R.drawable.setting_usbdrive_disable, 0);
        bean.setGap(false);
        NmdDisk usb = boxStatus.getDisk();
        if (usb.getDiskStatus() == 0) {
            bean.setRight(getString(R.string.notfound)); //暂无指标，显示为NotFound
            bean.setEnable(false);
        } else {
            bean.setRight(NmdDisk.getSizeString(usb.getTotalSize()));
            bean.setEnable(true);
            if (usb.getDiskStatus() == 4 || usb.getDiskStatus() == 5
                    || usb.getDiskStatus() == 3 || usb.getDiskStatus() == 6) {
                bean.setRightWarningDrawableId(R.drawable.setting_warning_1);
            }
        }
        return bean;
    }

    /**
     * Row type 1 follows the same status rules as the USB row, but uses the SD disk and its own
     * "not found" text.
     */
    private SettingListBean getStorageSettingBean(NmdBoxStatus boxStatus) {
        SettingListBean bean = new SettingListBean(1);
        bean.setLeft(getString(R.string.setting_sd_drive), R.drawable.setting_list_storage, R.drawable.setting_list_storage, 0);
        bean.setGap(false);
        NmdDisk sd = boxStatus.getSD();
        if (sd.getDiskStatus() == 0) {
            bean.setRight(getString(R.string.setting_sd_notfound));
            bean.setEnable(false);
        } else {
            bean.setRight(NmdDisk.getSizeString(sd.getTotalSize()));
            bean.setEnable(true);
            if (sd.getDiskStatus() == 4 || sd.getDiskStatus() == 5 ||
                    sd.getDiskStatus() == 3 || sd.getDiskStatus() == 6) {
                bean.setRightWarningDrawableId(R.drawable.setting_warning_1);
            }
        }
        return bean;
    }

    public SettingListBean getStreamServerSettingBean() {
        SettingListBean bean = new SettingListBean(2);
        bean.setLeft(getString(R.string.setting_stream_server), R.drawable.setting_streaming_server, R.drawable.setting_streaming_server, 0);
        // Only the first two living entries are checked, so the list must hold at least two. If
        // neither is used, the row shows "not set"; otherwise no right-hand text is set.
        ArrayList<NmdBoxLiving> livings = getBox().getInfosetting().getUsedLivings();
        if (livings.get(0).getIsUsed() == 0 && livings.get(1).getIsUsed() == 0) {
            bean.setRight(getString(R.string.notset));
        }
        bean.setGap(false);
        bean.setEnable(true);
        return bean;
    }

    public SettingListBean getGeneralSettingBean() {
        SettingListBean bean = new SettingListBean(3);
        bean.setLeft(getString(R.string.setting_general), R.drawable.setting_general_set, R.drawable.setting_general_set, 0);
        bean.setRight("");
        bean.setGap(true);
        bean.setEnable(true);
        return bean;
    }

    public SettingListBean getParamSettingBean() {
        SettingListBean bean = new SettingListBean(11);
        bean.setLeft(getString(R.string.setting_general_encoding_parameters), R.drawable.setting_encodingparam, R.drawable.setting_encodingparam_disable, 0);
        bean.setRight("");
        bean.setGap(false);
        bean.setEnable(true);
        return bean;
    }

    /**
     * The Wi-Fi row stays enabled whether or not it is connected. An empty Wi-Fi IP shows "not
     * connected". Otherwise the network name is shown, with an AP icon added when the box status
     * passes isAPReady.
     */
    public SettingListBean getWifiSettingBean(NmdBoxStatus boxStatus) {
        NmdNetwork net = boxStatus.getNet();
        SettingListBean bean = new SettingListBean(4);
        bean.setLeft(getString(R.string.setting_wifi), R.drawable.setting_wifi, R.drawable.setting_wifi_disable, 0);
        bean.setGap(true);
        if (TextUtils.isEmpty(net.getWifiIP())) {
            bean.setRight(getString(R.string.setting_net_not_connected));
            bean.setEnable(true);
        } else {
            bean.setRight(net.getWifiName());
            if (BoxStatus.isAPReady(boxStatus.getStatus())) {//通过AP连接到设备
                bean.setRightDrawableId(R.drawable.setting_wifi_ap, R.drawable.setting_wifi_ap);
            }
            bean.setEnable(true);
        }
        return bean;
    }

    /**
     * Row type 5. It is enabled only when the Ethernet IP is not empty, and it then reads
     * "connected".
     */
    public SettingListBean getEthernetSettingBean(NmdNetwork net) {
        SettingListBean bean = new SettingListBean(5);
        bean.setLeft(getString(R.string.setting_ethernet), R.drawable.setting_ethernet, R.drawable.setting_ethernet_disable, 0);
        bean.setGap(false);
        if (TextUtils.isEmpty(net.getEthIP())) {
            bean.setRight(getString(R.string.setting_net_not_connected));
            bean.setEnable(false);
        } else {
            bean.setRight(getString(R.string.setting_net_connected));
            bean.setEnable(true);
        }
        return bean;
    }

    /**
     * Returns null instead of a row when the mobile IP is empty, so callers must check for null.
     * Otherwise the mobile IP itself is shown.
     */
    public SettingListBean getMoblieNetSettingBean(NmdNetwork net) {
        SettingListBean bean = new SettingListBean(10);
        bean.setLeft(getString(R.string.setting_mobile_net), R.drawable.setting_mobile_net, R.drawable.setting_mobile_net_disable, 0);
        bean.setGap(false);
        String mobileIP = net.getMobileIP();
        if (TextUtils.isEmpty(mobileIP)) {
            return null;
        } else {
            bean.setRight(mobileIP);
            bean.setEnable(true);
        }
        return bean;
    }

    /**
     * leftFlag is passed through as the last argument of setLeft, where the other rows pass 0.
     */
    private SettingListBean getSystemLogSettingBean(int leftFlag) {
        SettingListBean bean = new SettingListBean(6);
        bean.setLeft(getString(R.string.setting_system_log), R.drawable.firm_upgrade, R.drawable.firm_upgrade, leftFlag);
        bean.setGap(true);
        bean.setEnable(true);
        return bean;
    }

    /**
     * When the box's capability says the box upgrades itself, the newest version is the first
     * upgrade-info entry, and the row counts as new if compareFirmVer(current, newest) is
     * positive. Otherwise the update manager decides with hasNewUpdate. For example, an empty
     * upgrade list gives newest "", so the row is not new and shows the current firmware version.
     * A new version shows an icon instead of text.
     */
    public SettingListBean getSystemFirmwareUpdateSettingBean(NmdBoxInfo info, NmdBoxStatus status) {
        SettingListBean bean = new SettingListBean(7);
        bean.setLeft(getString(R.string.setting_firmware_update), R.drawable.firm_upgrade, R.drawable.firm_upgrade, 0);
        bean.setGap(true);
        bean.setEnable(true);
        boolean isNew = false;
        if(NmdBoxInfo.isUpgradeByBox(info.getBoxCap())){
            String newestVersion = "";
            ArrayList<ResBean> beans = status.getUpgradeInfo();
            if(beans != null && beans.size() > 0){
                newestVersion = beans.get(0).getFirmwareVersion();
            }
            isNew =  !TextUtils.isEmpty(newestVersion) && ArtUpdateManager.getInstance().compareFirmVer(info.getFirmwareVer(), newestVersion) > 0;
        }else{
            isNew = ArtUpdateManager.getInstance().hasNewUpdate(info);
        }
        if (isNew) {
            bean.setRightWarningDrawableId(R.drawable.setting_new_system);
        } else {
            bean.setRight(info.getFirmwareVer());
        }
        return bean;
    }

    public SettingListBean getSelectSystemFirmwareUpdateSettingBean() {
        SettingListBean bean = new SettingListBean(9);
        bean.setLeft(getString(R.string.setting_firmware_local), R.drawable.firm_upgrade, R.drawable.firm_upgrade, 0);
        bean.setGap(false);
        bean.setEnable(true);
        return bean;
    }

    public SettingListBean getAboutSettingBean() {
        SettingListBean bean = new SettingListBean(8);
        bean.setLeft(getString(R.string.setting_about), R.drawable.setting_system, R.drawable.setting_system, 0);
        bean.setRight("");
        bean.setGap(false);
        bean.setEnable(true);
        return bean;
    }

    public void selectUpdateFile() {
    }

}
