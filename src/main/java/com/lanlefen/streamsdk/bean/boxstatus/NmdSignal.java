/*
 * Holds a signal description decoded as eighteen consecutive ints, with no strings and no padding
 * reads in between. The constructor's read order is the only definition of which int lands in
 * which field. Getters and setters give unchecked access to the stored values and never re-encode
 * anything back into a buffer.
 */
package com.lanlefen.streamsdk.bean.boxstatus;

import com.lanlefen.nlib.utils.ByteBufferUtils;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class NmdSignal implements Serializable {
    private int SignalStatus;
    private int Width;
    private int Height;
    private int Interlaced;
    private int Duration;
    private int Format;
    private int ScanWidth;
    private int ScanHeight;
    private int ActiveX;
    private int ActiveY;
    private int RatioX;
    private int RatioY;
    private int Qualitization;
    private int Saturation;
    private int ChannelValid;
    private int SampleRate;
    private int LPCM;
    private int BitsPerSample;

    /**
     * Each field's place in the buffer equals its position in this sequence. For example, Width is
     * the second int, ScanWidth the seventh and BitsPerSample the eighteenth. Values are stored
     * exactly as read, with no range checks, so zero, negative or odd values pass straight through
     * to callers.
     */
    public NmdSignal(ByteBuffer buf) {
        SignalStatus = ByteBufferUtils.getInt(buf);
        Width = ByteBufferUtils.getInt(buf);
        Height = ByteBufferUtils.getInt(buf);
        Interlaced = ByteBufferUtils.getInt(buf);
        Duration = ByteBufferUtils.getInt(buf);
        Format = ByteBufferUtils.getInt(buf);
        // ScanWidth and ScanHeight are separate from Width and Height and sit four ints later.
        // Swapping the two pairs would silently exchange their values.
        ScanWidth = ByteBufferUtils.getInt(buf);
        ScanHeight = ByteBufferUtils.getInt(buf);
        // ActiveX/ActiveY and RatioX/RatioY are each read as adjacent pairs, X before Y.
        ActiveX = ByteBufferUtils.getInt(buf);
        ActiveY = ByteBufferUtils.getInt(buf);
        RatioX = ByteBufferUtils.getInt(buf);
        RatioY = ByteBufferUtils.getInt(buf);
        Qualitization = ByteBufferUtils.getInt(buf);
        Saturation = ByteBufferUtils.getInt(buf);
        ChannelValid = ByteBufferUtils.getInt(buf);
        // The last four reads follow ChannelValid in the order SampleRate, LPCM, BitsPerSample.
        // Inserting a read before them would shift all three.
        SampleRate = ByteBufferUtils.getInt(buf);
        LPCM = ByteBufferUtils.getInt(buf);
        BitsPerSample = ByteBufferUtils.getInt(buf);
    }

    /**
     * Getters return the raw ints. For example, Interlaced and SignalStatus are not turned into
     * booleans or enums, so callers must apply their own meaning to the numbers.
     */
    public int getActiveX() {
        return ActiveX;
    }

    public int getActiveY() {
        return ActiveY;
    }

    public int getBitsPerSample() {
        return BitsPerSample;
    }

    public int getChannelValid() {
        return ChannelValid;
    }

    public int getDuration() {
        return Duration;
    }

    public int getFormat() {
        return Format;
    }

    public int getHeight() {
        return Height;
    }

    public int getInterlaced() {
        return Interlaced;
    }

    public int getLPCM() {
        return LPCM;
    }

    public int getQualitization() {
        return Qualitization;
    }

    public int getRatioX() {
        return RatioX;
    }

    public int getRatioY() {
        return RatioY;
    }

    public int getSampleRate() {
        return SampleRate;
    }

    public int getSaturation() {
        return Saturation;
    }

    public int getScanHeight() {
        return ScanHeight;
    }

    public int getScanWidth() {
        return ScanWidth;
    }

    public int getSignalStatus() {
        return SignalStatus;
    }

    public int getWidth() {
        return Width;
    }

    /**
     * Setters change only this in-memory copy. Nothing here writes the values back to the buffer
     * they came from.
     */
    public void setActiveX(int activeX) {
        ActiveX = activeX;
    }

    public void setActiveY(int activeY) {
        ActiveY = activeY;
    }

    public void setBitsPerSample(int bitsPerSample) {
        BitsPerSample = bitsPerSample;
    }

    public void setChannelValid(int channelValid) {
        ChannelValid = channelValid;
    }

    public void setDuration(int duration) {
        Duration = duration;
    }

    public void setFormat(int format) {
        Format = format;
    }

    public void setHeight(int height) {
        Height = height;
    }

    public void setInterlaced(int interlaced) {
        Interlaced = interlaced;
    }

    public void setLPCM(int LPCM) {
        this.LPCM = LPCM;
    }

    public void setQualitization(int qualitization) {
        Qualitization = qualitization;
    }

    public void setRatioX(int ratioX) {
        RatioX = ratioX;
    }

    public void setRatioY(int ratioY) {
        RatioY = ratioY;
    }

    public void setSampleRate(int sampleRate) {
        SampleRate = sampleRate;
    }

    public void setSaturation(int saturation) {
        Saturation = saturation;
    }

    public void setScanHeight(int scanHeight) {
        ScanHeight = scanHeight;
    }

    public void setScanWidth(int scanWidth) {
        ScanWidth = scanWidth;
    }

    public void setSignalStatus(int signalStatus) {
        SignalStatus = signalStatus;
    }

    public void setWidth(int width) {
        Width = width;
    }
}
