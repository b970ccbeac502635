/*
 * Describes a video stream format as six ints (width, height, codec, frame duration, bitrate, GOP
 * size), either read from a ByteBuffer in fixed order or built empty and filled by setters. equals
 * compares all six values.
 */
package com.lanlefen.streamsdk.bean.player;

import com.lanlefen.nlib.utils.ByteBufferUtils;

import java.nio.ByteBuffer;

public class VideoFormatBean extends MediaFormatBean{
    private int Width;
    private int Height;
    private int FrameDuration;
    private int GOPSize;

    /**
     * Leaves every int at 0, so getMimeTypeByCodec returns AVC until setCodec(1) is called.
     */
    public VideoFormatBean(){

    }

    /**
     * Reads Width and Height first, then Codec, FrameDuration, Bitrate and GOPSize, so the
     * inherited Codec is the third int of the record, not the first.
     */
    public VideoFormatBean(ByteBuffer buf){
        Width = ByteBufferUtils.getInt(buf);
        Height = ByteBufferUtils.getInt(buf);
        Codec = ByteBufferUtils.getInt(buf);
        FrameDuration = ByteBufferUtils.getInt(buf);
        Bitrate = ByteBufferUtils.getInt(buf);
        GOPSize = ByteBufferUtils.getInt(buf);
    }

    public int getFrameDuration() {
        return FrameDuration;
    }

    public int getGOPSize() {
        return GOPSize;
    }

    public int getHeight() {
        return Height;
    }

    public int getWidth() {
        return Width;
    }

    public void setFrameDuration(int frameDuration) {
        FrameDuration = frameDuration;
    }

    public void setGOPSize(int GOPSize) {
        this.GOPSize = GOPSize;
    }

    public void setHeight(int height) {
        Height = height;
    }

    public void setWidth(int width) {
        Width = width;
    }

    @Override
    public boolean equals(Object obj){
        if(null == obj) return false;
        boolean flag = false;
        VideoFormatBean videoFormat = (VideoFormatBean) obj;
        if(videoFormat.getCodec() == Codec
                && videoFormat.getWidth() == Width
                && videoFormat.getHeight() == Height
                && videoFormat.getFrameDuration() == FrameDuration
                && videoFormat.getBitrate() == Bitrate
                && videoFormat.getGOPSize() == GOPSize)
            return true;
        return flag;
    }
    @Override
    public String toString() {
        // Lists all six values, subclass fields first and then the inherited Codec and Bitrate.
        return "VideoFormatBean{" +
                "Width=" + Width +
                ", Height=" + Height +
                ", FrameDuration=" + FrameDuration +
                ", GOPSize=" + GOPSize +
                ", Codec=" + Codec +
                ", Bitrate=" + Bitrate +
                '}';
    }
}
