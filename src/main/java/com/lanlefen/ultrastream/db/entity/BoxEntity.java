/*
 * Holds one box's database row: auth data, three JSON documents describing the box, and per-link
 * client key counters. update(cursor) reloads every field and clears the parsed beans, so the
 * getters parse the JSON again lazily on their next call. setInfostatus keeps the status bean and
 * its JSON string in step. The auth status comes from the parsed setting's password config and
 * falls back to the stored column value. The client key is a hash built from the counter of
 * whichever link is active.
 */
package com.lanlefen.ultrastream.db.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.lanlefen.nlib.utils.AndroidUtil;
import com.lanlefen.nlib.utils.GsonUtil;
import com.lanlefen.nlib.utils.MD5;
import com.lanlefen.streamsdk.bean.boxinfo.NmdBoxInfo;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxSetting;
import com.lanlefen.streamsdk.bean.boxstatus.NmdBoxStatus;
import com.lanlefen.ultrastream.StreamArtApplication;
import com.lanlefen.ultrastream.db.bean.BoxBaseBean;
import com.lanlefen.ultrastream.db.bean.BoxFoundBean;
import com.lanlefen.ultrastream.db.table.BoxTable;

import java.io.Serializable;

public class BoxEntity extends BoxBaseBean implements Serializable {

    private String authkey;
    private int authStatus = 0;
    private String password;
    private String infobox;
    private String infosetting;
    private String infostatus;
    private String extinfo;
    private int wificlientkey = 0;
    private int ethclientkey = 0;
    private int lockedTimes = 0;

    /**
     * Parsed forms of the three JSON strings; null means "not parsed yet", and update() resets
     * them to that state.
     */
    private NmdBoxInfo infoboxbean = null;
    private NmdBoxSetting infosettingbean = null;
    private NmdBoxStatus infostatusbean = null;

    public BoxEntity() {}

    public BoxEntity(BoxFoundBean foundBox) {
        super(foundBox);
    }

    /**
     * Clearing each bean right after its JSON string is reloaded stops a getter from returning
     * data parsed from the old row.
     */
    @Override
    public void update(Cursor cursor) {
        super.update(cursor);
        authkey = getString(cursor, BoxTable.KEY_AUTHKEY);
        password = getString(cursor, BoxTable.KEY_AUTHPASSWORD);
        authStatus = getInt(cursor, BoxTable.KEY_AUTHSTATUS);
        infobox = getString(cursor, BoxTable.KEY_INFO_BOX);
        infoboxbean = null;
        infosetting = getString(cursor, BoxTable.KEY_INFO_SETTING);
        infosettingbean = null;
        infostatus = getString(cursor, BoxTable.KEY_INFO_STATUS);
        infostatusbean = null;
        extinfo = getString(cursor, BoxTable.KEY_EXTINFO);
        wificlientkey = getInt(cursor, BoxTable.KEY_WIFI_CLIENTKEY);
        ethclientkey = getInt(cursor, BoxTable.KEY_ETH_CLIENTKEY);
        lockedTimes = getInt(cursor, BoxTable.KEY_LOCK_TIMES);
    }

    public int getAuthStatus() {
        return getAuthStatus(getInfosetting());
    }

    /**
     * Trace: passwdEnable 0 gives STATUS_SUCCESS. passwdEnable 1 gives STATUS_SUCCESS only when
     * the stored authkey is non-empty and equal to the setting's key, so an empty authkey yields
     * STATUS_FAIL. Any other value, or a missing setting or password block, falls back to the
     * stored authStatus.
     */
    public int getAuthStatus(NmdBoxSetting setting) {
        if (setting == null || setting.getPasswd() == null) {
            return authStatus;
        }
        if (setting.getPasswd().getPasswdEnable() == 0) {
            return STATUS_SUCCESS;
        } else if (setting.getPasswd().getPasswdEnable() == 1) {
            if (!TextUtils.isEmpty(authkey) && authkey.equals(setting.getPasswd().getKey())) {
                return STATUS_SUCCESS;
            } else {
                return STATUS_FAIL;
            }
        } else {
            return authStatus;
        }
    }

    public String getAuthkey() {
        return authkey;
    }

    /**
     * Parsed once and then cached; if parsing yields null, the next call parses again because null
     * is the not-yet-parsed marker.
     */
    public NmdBoxInfo getInfobox() {
        if (infoboxbean == null) {
            infoboxbean = GsonUtil.parseJsonWithGson(infobox, NmdBoxInfo.class);
        }
        return infoboxbean;
    }
    public NmdBoxSetting getInfosetting() {
        if (infosettingbean == null) {
            infosettingbean = GsonUtil.parseJsonWithGson(infosetting, NmdBoxSetting.class);
        }
        return infosettingbean;
    }
    public NmdBoxStatus getInfostatus() {
        if (infostatusbean == null) {
            infostatusbean = GsonUtil.parseJsonWithGson(infostatus, NmdBoxStatus.class);
        }
        return infostatusbean;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * MD5 of the device's unique id, the serial number and a counter, joined as text. When eonline
     * is 1 the Ethernet counter is used, otherwise the Wi-Fi counter; for example, with eonline 0
     * and wificlientkey 5 the input is devid + serial + "5".
     */
    public String getClientkey() {
        String devid = AndroidUtil.getDeviceUniqueId(StreamArtApplication.getContext());
        String key;
        if (getEonline() == 1) {
            key = MD5.getMD5Code(devid + getSerialnumber() + ethclientkey);
        } else {
            key = MD5.getMD5Code(devid + getSerialnumber() + wificlientkey);
        }
        return key;
    }

    /**
     * Adds the auth and JSON columns on top of the values the superclass provides.
     */
    @Override
    public ContentValues toContentValue() {
        ContentValues values = super.toContentValue();
        values.put(BoxTable.KEY_AUTHKEY, authkey);
        values.put(BoxTable.KEY_AUTHPASSWORD, password);
        values.put(BoxTable.KEY_AUTHSTATUS, authStatus);
        values.put(BoxTable.KEY_INFO_BOX, infobox);
        values.put(BoxTable.KEY_INFO_SETTING, infosetting);
        values.put(BoxTable.KEY_INFO_STATUS, infostatus);
        values.put(BoxTable.KEY_EXTINFO, extinfo);
        return values;
    }

    /**
     * Sets both forms, so getInfostatus returns this object without parsing it again.
     */
    public void setInfostatus(NmdBoxStatus infostatus) {
        this.infostatusbean = infostatus;
        this.infostatus = GsonUtil.toJson(infostatus);
    }

    public int getOnlineType() {
        return getOnlineType(getEonline(), getWonline(), getBleonline());
    }

    /**
     * Auth status values, matching the 0/1 meaning given for the authstatus column.
     */
    public static final int STATUS_FAIL = 0;
    public static final int STATUS_SUCCESS = 1;

    public static final int TYPE_ETH_ONLINE = 0;
    public static final int TYPE_WIFI_ONLINE = 1;
    public static final int TYPE_BLE_ONLINE = 2;
    public static final int TYPE_OFFLINE = 3;

    /**
     * Priority is Ethernet, then Wi-Fi, then Bluetooth, and only the value 1 counts as online:
     * eonline 0, wonline 1, bleonline 1 gives TYPE_WIFI_ONLINE.
     */
    public static int getOnlineType(int eonline, int wonline, int bleonline) {
        if (eonline == 1) {
            return TYPE_ETH_ONLINE;
        } else if (wonline == 1) {
            return TYPE_WIFI_ONLINE;
        } else if (bleonline == 1) {
            return TYPE_BLE_ONLINE;
        } else {
            return TYPE_OFFLINE;
        }
    }

    /**
     * True only when none of the three online flags equals 1.
     */
    public boolean isOffline(){
        return getOnlineType() == TYPE_OFFLINE;
    }

    public int getLockedTimes() {
        return lockedTimes;
    }
}
