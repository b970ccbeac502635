/*
 * Parses the soft access point block from a ByteBuffer: two int flags, then a 64-byte SSID and a
 * 64-byte password, read in that order on the buffer shared with NmdBoxSetting. It also provides
 * length and pattern checks on the SSID and password. The no-arg constructor leaves both strings
 * null, which fails isLegal.
 */
package com.lanlefen.streamsdk.bean.boxsetting;

import android.text.TextUtils;

import com.lanlefen.nlib.utils.ByteBufferUtils;
import com.lanlefen.ultrastream.utils.Utils;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class NmdBoxSoftAP implements Serializable {
    private int IsSoftAP;
    private int IsSoftAPVisible;
    private String SSID;
    private String Passwd;

    public NmdBoxSoftAP(ByteBuffer buffer) {
        IsSoftAP = ByteBufferUtils.getInt(buffer);
        IsSoftAPVisible = ByteBufferUtils.getInt(buffer);
        SSID = ByteBufferUtils.getString(buffer, 64);
        Passwd = ByteBufferUtils.getString(buffer, 64);
    }

    public NmdBoxSoftAP(){

    }

    /**
     * Any nonzero IsSoftAP counts as enabled, not just 1.
     */
    public boolean isEnableAPOnBoot(){
        return IsSoftAP != 0;
    }

    public boolean isShowSSID(){
        return IsSoftAPVisible != 0;
    }

    public int getIsSoftAP() {
        return IsSoftAP;
    }

    public void setIsSoftAP(int isSoftAP) {
        this.IsSoftAP = isSoftAP;
    }

    public int getIsSoftAPVisible() {
        return IsSoftAPVisible;
    }

    public void setIsSoftAPVisible(int isSoftAPVisible) {
        this.IsSoftAPVisible = isSoftAPVisible;
    }

    public String getSSID() {
        return SSID;
    }

    public void setSSID(String SSID) {
        this.SSID = SSID;
    }

    public String getPasswd() {
        return Passwd;
    }

    public void setPasswd(String passwd) {
        this.Passwd = passwd;
    }

    /**
     * Both checks must pass; a legal SSID with a 7-character password is rejected.
     */
    public boolean isLegal(){
        return isSsidLegal(SSID)&&isPwdLegal(Passwd);
    }

    @Override
    public boolean equals(Object o) {
        if(o == null){
            return false;
        }
        // Compares password, SSID and visibility flag.
        NmdBoxSoftAP rhs = (NmdBoxSoftAP) o;
        return (getPasswd().equals(rhs.getPasswd())) &&
                (getSSID().equals(rhs.getSSID())) &&
                (getIsSoftAPVisible() == rhs.getIsSoftAPVisible());
    }

    /**
     * Legal only when non-null, 8 to 16 characters and fully matching Utils.name_pattern; for
     * example, a 7- or 17-character password fails before the pattern runs.
     */
    public static boolean isPwdLegal(String pwd){
        if(TextUtils.isEmpty(pwd))return false;
        int maxLen = 16;
        int minLen = 8;
        if (pwd.length() <= maxLen && pwd.length() >= minLen) {
            return Utils.name_pattern.matcher(pwd).matches();
        }
        return false;
    }

    /**
     * SSID needs 1 to 16 characters and the same name_pattern as the password; TextUtils.isEmpty
     * rejects both null and empty strings first.
     */
    public static boolean isSsidLegal(String ssid){
        if(TextUtils.isEmpty(ssid))return false;
        int maxLen = 16;
        int minLen = 1;
        if (ssid.length() <= maxLen && ssid.length() >= minLen) {
            return Utils.name_pattern.matcher(ssid).matches();
        }
        return false;
    }
}
