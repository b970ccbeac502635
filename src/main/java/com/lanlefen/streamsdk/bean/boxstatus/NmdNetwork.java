/*
 * Decodes a fixed-layout network status record into Wi-Fi, Ethernet and mobile address strings,
 * plus a Wi-Fi level and three DHCP ints. The constructor reads every value from one ByteBuffer in
 * a fixed sequence of widths, so that sequence alone defines the byte layout. After construction
 * the object is a plain holder: getters and setters do no checks. getEthString and toString only
 * join stored values for display.
 */
package com.lanlefen.streamsdk.bean.boxstatus;

import com.lanlefen.nlib.utils.ByteBufferUtils;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class NmdNetwork implements Serializable{
    private String WifiName;
    private String WifiIP;
    private String WifiMask;
    private String WifiRouter;
    private String WifiDNS;
    private String EthIP;
    private String EthMask;
    private String EthRouter;
    private String EthDNS;
    private int WifiLevel;
    /**
     * Reserved 12-length string. It is kept and exposed through getResv and setResv.
     */
    private String resv;
    private String EthIPv6;
    private String EthRouterv6;
    private String WifiIPv6;
    private String WifiRouterv6;
    private int EthDHCP;
    private int WifiDHCP;
    private int MobileDHCP;
    private int resv2;

    private String MobileIP;
    private String MobileMask;
    private String MobileRouter;
    private String MobileDNS;
    private String MobileIPv6;
    private String MobileRouterv6;

    /**
     * The string length arguments sum to 908 (Wi-Fi 192, Ethernet 160, reserved 12, Ethernet and
     * Wi-Fi IPv6 256, mobile 288), followed by five getInt reads. Any change to a width or to the
     * order of the calls moves every field read after it.
     */
    public NmdNetwork(ByteBuffer buf) {
        WifiName = ByteBufferUtils.getString(buf, 32);
        WifiIP = ByteBufferUtils.getString(buf, 16);
        WifiMask = ByteBufferUtils.getString(buf, 16);
        WifiRouter = ByteBufferUtils.getString(buf, 64);
        WifiDNS = ByteBufferUtils.getString(buf, 64);
        EthIP = ByteBufferUtils.getString(buf, 16);
        EthMask = ByteBufferUtils.getString(buf, 16);
        EthRouter = ByteBufferUtils.getString(buf, 64);
        EthDNS = ByteBufferUtils.getString(buf,64);
        // WifiLevel sits between the Ethernet DNS and the reserved block, not beside the other
        // Wi-Fi fields, so it must be read at exactly this point.
        WifiLevel = ByteBufferUtils.getInt(buf);
        // The reserved block must still be read so that EthIPv6 starts after it.
        resv = ByteBufferUtils.getString(buf,12);
        EthIPv6 = ByteBufferUtils.getString(buf,64);
        EthRouterv6 = ByteBufferUtils.getString(buf,64);
        WifiIPv6 = ByteBufferUtils.getString(buf,64);
        WifiRouterv6 = ByteBufferUtils.getString(buf,64);
        // The mobile strings are read here, after the Wi-Fi IPv6 router and before the DHCP ints,
        // even though their fields are declared last. Declaration order does not matter, but read
        // order does.
        MobileIP = ByteBufferUtils.getString(buf,16);
        MobileMask = ByteBufferUtils.getString(buf,16);
        MobileRouter = ByteBufferUtils.getString(buf,64);
        MobileDNS = ByteBufferUtils.getString(buf,64);
        MobileIPv6 = ByteBufferUtils.getString(buf,64);
        MobileRouterv6 = ByteBufferUtils.getString(buf,64);
        // The four trailing ints come after all strings. resv2 is stored with no getter or setter.
        EthDHCP = ByteBufferUtils.getInt(buf);
        WifiDHCP = ByteBufferUtils.getInt(buf);
        MobileDHCP = ByteBufferUtils.getInt(buf);
        resv2 = ByteBufferUtils.getInt(buf);
    }

    public int getWifiLevel() {
        return WifiLevel;
    }

    public String getEthDNS() {
        return EthDNS;
    }

    public String getEthIP() {
        return EthIP;
    }

    public String getEthMask() {
        return EthMask;
    }

    public String getEthRouter() {
        return EthRouter;
    }

    public String getResv() {
        return resv;
    }

    public String getWifiDNS() {
        return WifiDNS;
    }

    public String getWifiIP() {
        return WifiIP;
    }

    public String getWifiMask() {
        return WifiMask;
    }

    public String getWifiName() {
        return WifiName;
    }

    public String getWifiRouter() {
        return WifiRouter;
    }


    public String getMobileIP() {
        return MobileIP;
    }

    public String getMobileMask() {
        return MobileMask;
    }

    public String getMobileRouter() {
        return MobileRouter;
    }

    public String getMobileDNS() {
        return MobileDNS;
    }

    public int getEthDHCP() {
        return EthDHCP;
    }

    public int getWifiDHCP() {
        return WifiDHCP;
    }

    public int getMobileDHCP() {
        return MobileDHCP;
    }

    public void setEthDNS(String ethDNS) {
        this.EthDNS = ethDNS;
    }

    public void setEthIP(String ethIP) {
        this.EthIP = ethIP;
    }

    public void setEthMask(String ethMask) {
        this.EthMask = ethMask;
    }

    public void setEthRouter(String ethRouter) {
        this.EthRouter = ethRouter;
    }

    public void setResv(String resv) {
        this.resv = resv;
    }

    public void setWifiDNS(String wifiDNS) {
        this.WifiDNS = wifiDNS;
    }

    public void setWifiIP(String wifiIP) {
        this.WifiIP = wifiIP;
    }

    public void setWifiLevel(int wifiLevel) {
        this.WifiLevel = wifiLevel;
    }

    public void setWifiMask(String wifiMask) {
        this.WifiMask = wifiMask;
    }

    public void setWifiName(String wifiName) {
        this.WifiName = wifiName;
    }

    public void setWifiRouter(String wifiRouter) {
        this.WifiRouter = wifiRouter;
    }

    public void setEthDHCP(int ethDHCP) {
        EthDHCP = ethDHCP;
    }

    public void setWifiDHCP(int wifiDHCP) {
        WifiDHCP = wifiDHCP;
    }

    public void setMobileDHCP(int mobileDHCP) {
        MobileDHCP = mobileDHCP;
    }

    /**
     * Joins the Ethernet values with "|" in the fixed order IP, mask, router, DNS, giving for
     * example "a|b|c|d". A null field appears as the text "null", and no escaping is done if a
     * value itself contains "|".
     */
    public String getEthString() {
        return getEthIP() + "|" + getEthMask() + "|" + getEthRouter() + "|" + getEthDNS();
    }

    @Override
    public String toString() {
        // Shows only the Wi-Fi name, IP and mask plus the Ethernet and mobile IP and mask, and the
        // result begins with a leading space. Routers, DNS, IPv6, level and DHCP values are left
        // out.
        return " NmdNetwork{" +
                "WifiName='" + WifiName + '\'' +
                ", WifiIP='" + WifiIP + '\'' +
                ", WifiMask='" + WifiMask + '\'' +
                ", EthIP='" + EthIP + '\'' +
                ", EthMask='" + EthMask + '\'' +
                ", MobileIP='" + MobileIP + '\'' +
                ", MobileMask='" + MobileMask + '\'' +
                '}';
    }
}
