/*
 * Parses a password settings block from a ByteBuffer: an int enable flag, then a 44-byte and a
 * 64-byte string field, read in that order. Each read moves the shared buffer on, so the caller's
 * next parser starts where this one stops.
 */
package com.lanlefen.streamsdk.bean.boxsetting;

import com.lanlefen.nlib.utils.ByteBufferUtils;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class NmdBoxPasswd implements Serializable {
    private int PasswdEnable;
    private String Passwd;
    private String Key;

    public NmdBoxPasswd(ByteBuffer byteBuffer) {
        PasswdEnable = ByteBufferUtils.getInt(byteBuffer);
        Passwd = ByteBufferUtils.getString(byteBuffer, 44);
        Key = ByteBufferUtils.getString(byteBuffer, 64);
    }

    public int getPasswdEnable() {
        return PasswdEnable;
    }

    public String getPasswd() {
        return Passwd;
    }

    public void setPasswd(String passwd) {
        this.Passwd = passwd;
    }

    public void setPasswdEnable(int passwdEnable) {
        this.PasswdEnable = passwdEnable;
    }

    public String getKey() {
        return Key;
    }

    public void setKey(String key) {
        Key = key;
    }

}
