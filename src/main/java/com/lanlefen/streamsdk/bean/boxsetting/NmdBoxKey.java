/*
 * Pairs a string key with an int value, either read from a ByteBuffer or created with an empty key
 * and -10.
 */
package com.lanlefen.streamsdk.bean.boxsetting;

import com.lanlefen.nlib.utils.ByteBufferUtils;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class NmdBoxKey implements Serializable {
	private String key;
	private int data;

	public NmdBoxKey()
	{
		key  = "";
		data = -10;

	}

    /**
     * Reads the 64-length string before the int; reversing them would give each field the wrong
     * part of the buffer.
     */
    public NmdBoxKey(ByteBuffer buffer) {
        key = ByteBufferUtils.getString(buffer, 64);
        data = ByteBufferUtils.getInt(buffer);
    }

    public String getKey() {
        return key;
    }

    public void setData(int data) {
        this.data = data;
    }

    public int getData() {
        return data;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
