/*
 * Builds an access point record from a ByteBuffer by reading a name, a password, an int security
 * value and a reserved string, in that order; setters let the caller change each value afterwards.
 */
package com.lanlefen.streamsdk.bean.boxsetting;

import com.lanlefen.nlib.utils.ByteBufferUtils;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class NmdBoxAP implements Serializable {
	private String Name;
	private String Passwd;
	private int Security;
	private String resv;

	/**
	 * All four reads share one buffer, so their order and the lengths 64, 64 and 12 decide which
	 * bytes each field gets.
	 */
	public NmdBoxAP(ByteBuffer data) {
		Name = ByteBufferUtils.getString(data, 64);
		Passwd = ByteBufferUtils.getString(data, 64);
		Security = ByteBufferUtils.getInt(data);
		resv = ByteBufferUtils.getString(data, 12);
	}

	public String getResv() {
		return resv;
	}

    public int getSecurity() {
        return Security;
    }

    public String getName() {
        return Name;
    }

    public String getPasswd() {
        return Passwd;
    }

    public void setResv(String resv) {
		this.resv = resv;
	}

	public void setName(String name) {
        Name = name;
    }

    public void setPasswd(String passwd) {
        Passwd = passwd;
    }

    public void setSecurity(int security) {
        Security = security;
    }
}
