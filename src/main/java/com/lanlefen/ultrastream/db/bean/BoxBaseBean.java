/*
 * Caches one box's identity (serial number, BLE address, id, name) and its reachability state
 * (Ethernet and Wi-Fi IPs, per-link online flags, BLE discovery time, and a network-connecting
 * flag with its timestamp). update fills the bean from a database Cursor through the getString,
 * getInt and getLong helpers it inherits, and toContentValue turns it back into a column map. -1
 * in the int and long fields marks a value as unknown, and toContentValue leaves those columns out
 * of the map. The copy constructor duplicates every field so a subclass can start from another
 * bean.
 */
package com.lanlefen.ultrastream.db.bean;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.lanlefen.ultrastream.db.entity.BaseEntity;

public class BoxBaseBean extends BaseEntity {

    //固定属性
    private String serialnumber = "";
    private String bleAddress = "";
    private String id = "";
    private String boxname = "";


    //网络广播相关信息
    private String ethip = "";
    private String wifiip = "";

    /**
     * -1 is the unset sentinel for these fields; update overwrites them with whatever the cursor
     * holds.
     */
    private int status = -1;
    private int eonline = -1;
    private int wonline = -1;
    private int bleonline = -1;//ble在线 0不在线,1在线
    private long bleFoundTime = -1;

    private int netconnecting = -1;
    private long netconnectingTime = -1;


    /**
     * Returns true only when the flag is 1, at least one IP is non-empty, and the flag was set at
     * most 10000 ms ago; for example, a timestamp 12 s old gives false even with the flag at 1.
     * Joining ethip and wifiip tests both addresses with one isEmpty call.
     */
    public boolean getNetconnecting() {
        if (netconnecting != 1) return false;
        else if (TextUtils.isEmpty(ethip + wifiip)) return false;
        else return System.currentTimeMillis() - this.netconnectingTime <= 10000;
    }

    public void setNetconnecting(int netconnecting) {
        this.netconnecting = netconnecting;
    }

    public void setNetconnectingTime(long netconnectingTime) {
        this.netconnectingTime = netconnectingTime;
    }

    /**
     * Maps a null or empty serial number to the empty string; getWifiip and getEthip do the same
     * for their addresses.
     */
    public String getSerialnumber() {
        if (TextUtils.isEmpty(this.serialnumber)) return "";
        return this.serialnumber;
    }

    public void setSerialnumber(String serialnumber) {
        this.serialnumber = serialnumber;
    }

    public String getId() {
        return this.id;
    }

    public int getBleonline() {
        return bleonline;
    }

    public int getEonline() {
        return eonline;
    }

    public int getWonline() {
        return wonline;
    }

    public String getWifiip() {
        if (TextUtils.isEmpty(this.wifiip)) return "";
        return this.wifiip;
    }


    public int getStatus() {
        return this.status;
    }

    /**
     * Trims and upper-cases the address on every read, so differently cased stored values read
     * back the same; unlike the IP getters, this does not map null to empty.
     */
    public String getBleAddress() {
        return this.bleAddress.trim().toUpperCase();
    }

    /**
     * Removes every newline character from the stored name.
     */
    public String getBoxname() {
        return this.boxname.replace("\n","");
    }

    public String getEthip() {
        if (TextUtils.isEmpty(this.ethip)) return "";
        return this.ethip;
    }

    public void setWifiip(String wifiip) {
        this.wifiip = wifiip;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setBleAddress(String bleAddress) {
        this.bleAddress = bleAddress;
    }

    public void setBoxname(String boxname) {
        this.boxname = boxname;
    }

    public void setEthip(String ethip) {
        this.ethip = ethip;
    }

    public void setBleonline(int bleonline) {
        this.bleonline = bleonline;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setEonline(int eonline) {
        this.eonline = eonline;
    }

    public void setWonline(int wonline) {
        this.wonline = wonline;
    }

    public void setBleFoundTime(long bleFoundTime) {
        this.bleFoundTime = bleFoundTime;
    }

    public long getBleFoundTime() {
        return this.bleFoundTime;
    }

    /**
     * Status is written only when it is known and the box is online over Ethernet or Wi-Fi, so a
     * status seen while neither link is up is left out. ethip and wifiip are always written, even
     * when empty, so an empty address replaces the stored one.
     */
    @Override
    public ContentValues toContentValue() {
        ContentValues cv = new ContentValues();
        if (!TextUtils.isEmpty(this.id)) {
            cv.put("id", this.id);
        }
        if (!TextUtils.isEmpty(this.boxname)) {
            cv.put("boxname", this.boxname);
        }
        if (this.status != -1 && (this.eonline == 1 || this.wonline == 1)) {
            cv.put("status", this.status);
        }
        if (this.eonline != -1) {
            cv.put("eonline", this.eonline);
        }
        cv.put("ethip", this.ethip);
        if (this.wonline != -1) {
            cv.put("wonline", this.wonline);
        }
        cv.put("wifiip", this.wifiip);
        if (!TextUtils.isEmpty(this.bleAddress)) {
            cv.put("bleaddress", this.bleAddress);
        }
        // Column names differ from the field names here: bleonline is written to bleline and
        // bleFoundTime to blefindtime; update reads the same names.
        if (this.bleonline != -1) {
            cv.put("bleline", this.bleonline);
        }
        if (this.bleFoundTime != -1) {
            cv.put("blefindtime", this.bleFoundTime);
        }
        if (!TextUtils.isEmpty(this.serialnumber)) {
            cv.put("serialnumber", this.serialnumber);
        }
        if (this.netconnectingTime != -1) {
            cv.put("netconnectingtime", this.netconnectingTime);
        }
        if (this.netconnecting != -1) {
            cv.put("netconnecting", this.netconnecting);
        }
        return cv;
    }

    public BoxBaseBean() {

    }

    /**
     * Copies every field, sentinels included, so the copy puts the same columns into
     * toContentValue as the source.
     */
    public BoxBaseBean(BoxBaseBean inputbean) {
        this.id = inputbean.id;
        this.serialnumber = inputbean.serialnumber;
        this.boxname = inputbean.boxname;
        this.status = inputbean.status;
        this.ethip = inputbean.ethip;
        this.wifiip = inputbean.wifiip;
        this.bleAddress = inputbean.bleAddress;
        this.eonline = inputbean.eonline;
        this.wonline = inputbean.wonline;
        this.bleonline = inputbean.bleonline;
        this.bleFoundTime = inputbean.bleFoundTime;
        this.netconnecting = inputbean.netconnecting;
        this.netconnectingTime = inputbean.netconnectingTime;
    }



    /**
     * serialnumber is set before boxname so that an empty stored name can fall back to the serial
     * number.
     */
    public void update(Cursor cursor) {
        this.setId(getString(cursor, "id"));

        this.setSerialnumber(getString(cursor, "serialnumber"));
        String boxname = getString(cursor, "boxname");
        this.setBoxname(TextUtils.isEmpty(boxname) ? this.getSerialnumber() : boxname);
        this.setStatus(getInt(cursor, "status"));

        this.setEthip(getString(cursor, "ethip"));
        this.setWifiip(getString(cursor, "wifiip"));
        this.setBleAddress(getString(cursor, "bleaddress"));
        this.setEonline(getInt(cursor, "eonline"));
        this.setWonline(getInt(cursor, "wonline"));
        this.setBleonline(getInt(cursor, "bleline"));

        this.setNetconnecting(getInt(cursor, "netconnecting"));
        this.setNetconnectingTime(getLong(cursor, "netconnectingtime"));

        this.setBleFoundTime(getLong(cursor, "blefindtime"));
    }

    /**
     * Prefers Ethernet: returns ethip when eonline is 1, otherwise wifiip when wonline is 1,
     * otherwise empty; with both links online it returns ethip.
     */
    public String getOnlineIp(){
        return eonline == 1 ? this.ethip : (wonline == 1 ? this.wifiip : "");
    }

}
