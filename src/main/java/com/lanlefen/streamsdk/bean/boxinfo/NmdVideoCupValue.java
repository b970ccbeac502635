/*
 * Name and value pair for one supported video option, either given directly or read from a
 * ByteBuffer as a fixed-width name followed by an int. isEmpty flags unused slots and similarity
 * compares values.
 */
package com.lanlefen.streamsdk.bean.boxinfo;

import android.text.TextUtils;

import com.lanlefen.nlib.utils.ByteBufferUtils;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * @class NmdVideoCupValue
 * @brief NmdBoxInfo视频支持的参数项
 */
public class NmdVideoCupValue implements Serializable {
    private int     Value = 0;
    private String  Name;

    public NmdVideoCupValue(String name, int value) {
        this.Name   = name;
        this.Value  = value;
    }

    /**
     * Uses a fixed name width of 16, the same as calling the two-argument form with 16.
     */
    public NmdVideoCupValue(ByteBuffer par) {
        Name = ByteBufferUtils.getString(par, 16);
        Value = ByteBufferUtils.getInt(par);
    }

    public NmdVideoCupValue(ByteBuffer par, int itemLen) {
        Name = ByteBufferUtils.getString(par, itemLen);
        Value = ByteBufferUtils.getInt(par);
    }

    public void setName(String name){
        Name = name;
    }

    /**
     * Video item name
     */
    public String getName() {
        return Name;
    }

    /**
     * Video item value
     */
    public int getValue() {
        return Value;
    }

    public void setValue(int value){
        Value = value;
    }

    /**
     * Empty only when the name is empty and the value is 0 together. For example, ("", 3) and
     * ("x", 0) both count as non-empty.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(Name) && Value == 0;
    }

    /**
     * Absolute difference of the values, ignoring names. For example, 8000 against 6000 gives
     * 2000.
     */
    public double similarity(NmdVideoCupValue i) {
        return Math.abs(Value - i.Value);
    }
}
