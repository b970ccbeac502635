/*
 * Holds the box's name setting read from a ByteBuffer record: an enable flag, a reserved string
 * and the name.
 */
package com.lanlefen.streamsdk.bean.boxsetting;

import com.lanlefen.nlib.utils.ByteBufferUtils;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class NmdBoxName implements Serializable {
    private String Name;
    private int NameEnable;
    private String resv;

    /**
     * Fields are read sequentially, so this order is the record layout; the length arguments 12
     * and 32 bound the reserved and name strings.
     */
    public NmdBoxName(ByteBuffer buffer) {
        NameEnable = ByteBufferUtils.getInt(buffer);
        resv = ByteBufferUtils.getString(buffer, 12);
        Name = ByteBufferUtils.getString(buffer, 32);
    }

    public int getNameEnable() {
        return NameEnable;
    }

    public String getName() {
        return Name;
    }

    public String getResv() {
        return resv;
    }

    public void setName(String name) {
        Name = name;
    }

    public void setNameEnable(int nameEnable) {
        NameEnable = nameEnable;
    }

    public void setResv(String resv) {
        this.resv = resv;
    }
}
