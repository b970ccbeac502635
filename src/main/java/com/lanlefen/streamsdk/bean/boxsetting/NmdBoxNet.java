/*
 * Holds the box's network configuration as read from a ByteBuffer record. Setters let the values
 * be edited, and getNetString joins the address fields into one string.
 */
package com.lanlefen.streamsdk.bean.boxsetting;

import com.lanlefen.nlib.utils.ByteBufferUtils;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class NmdBoxNet implements Serializable {
    private int Type;
    private int DHCP;
    private String resv;
    private String IP;
    private String Mask;
    private String Router;
    private String DNS;

    public NmdBoxNet() {
    }

    /**
     * Reads the type, the DHCP flag, a reserved string, and then the IP, mask, router and DNS
     * strings in a fixed order and length. The no-argument constructor instead leaves strings null
     * and ints zero.
     */
    public NmdBoxNet(ByteBuffer buffer) {
        Type = ByteBufferUtils.getInt(buffer);
        DHCP = ByteBufferUtils.getInt(buffer);
        resv = ByteBufferUtils.getString(buffer, 8);
        IP = ByteBufferUtils.getString(buffer, 16);
        Mask = ByteBufferUtils.getString(buffer, 16);
        Router = ByteBufferUtils.getString(buffer, 64);
        DNS = ByteBufferUtils.getString(buffer, 64);
    }

    public String getResv() {
        return resv;
    }

    public int getDHCP() {
        return DHCP;
    }

    public int getType() {
        return Type;
    }

    public String getDNS() {
        return DNS;
    }

    public String getIP() {
        return IP;
    }

    public String getMask() {
        return Mask;
    }

    public String getRouter() {
        return Router;
    }

    public void setDHCP(int DHCP1) {
        DHCP = DHCP1;
    }

    public void setDNS(String param) {
        DNS = param;
    }

    public void setIP(String param) {
        IP = param;
    }

    public void setMask(String param) {
        Mask = param;
    }

    public void setResv(String resv1) {
        resv = resv1;
    }

    public void setRouter(String param) {
        Router = param;
    }

    public void setType(int type) {
        Type = type;
    }

    public String getNetString() {
        return getIP() + "|" + getMask() + "|" + getRouter() + "|" + getDNS();
    }
}
