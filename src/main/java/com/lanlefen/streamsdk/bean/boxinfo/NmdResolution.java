/*
 * Width and height pair, built directly or by reading two ints from a ByteBuffer. isEmpty marks
 * unused slots, toString gives "WxH", and similarity returns a distance between two resolutions.
 */
package com.lanlefen.streamsdk.bean.boxinfo;

import com.lanlefen.nlib.utils.ByteBufferUtils;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class NmdResolution implements Serializable {

    /**
     * 分辨宽
     */
    private int Width;

    /**
     * 分辨高
     */
    private int Height;

    public NmdResolution(int Width, int Height) {
        this.Width = Width;
        this.Height = Height;
    }

    public NmdResolution(ByteBuffer par) {
        Width = ByteBufferUtils.getInt(par);
        Height = ByteBufferUtils.getInt(par);
    }

    public int getWidth() {
        return Width;
    }

    public int getHeight() {
        return Height;
    }

    public void setHeight(int Height) {
        this.Height = Height;
    }

    public void setWidth(int Width) {
        this.Width = Width;
    }

    /**
     * Empty when either side is zero or negative, and NmdBoxInfo drops such slots.
     */
    public boolean isEmpty() {
        return this.Width <= 0 || this.Height <= 0;
    }

    @Override
    public String toString() {
        return Width + "x" + Height;
    }

    /**
     * Sum of the absolute width and height differences, where lower means closer and 0 means
     * identical. For example, 1920x1080 against 1280x720 gives 640 + 360 = 1000.
     */
    public double similarity(NmdResolution r) {
        int dw = Math.abs(Width - r.Width);
        int dh = Math.abs(Height - r.Height);
        int ds = Math.abs(dw) + Math.abs(dh);
        return ds;
    }
}
