/*
 * Holds encoder settings for a stream, read as thirteen consecutive ints from a ByteBuffer record.
 * Callers may edit them through setters, take an independent copy with clone, and render them as
 * short key=value text through getMainParamStr or getSubParamStr.
 */
package com.lanlefen.streamsdk.bean.boxsetting;

import com.lanlefen.nlib.utils.ByteBufferUtils;
import com.lanlefen.nlib.utils.LogUtil;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class NmdBoxParameter implements Serializable, Cloneable{
    private int AutoSet;
    private int Width;
    private int Height;
    private int Duration;
    private int VideoCodec;
    private int VideoBitrate;
    private int SampleRate;
    private int AudioBitrate;
    private int GOP;
    private int Fourcc;
    private int Profile;
    private int CBRStat;
    private int FullRange;

    /**
     * The read order is the record layout, with AutoSet first and FullRange last; reordering these
     * lines would shift every later value.
     */
    public NmdBoxParameter(ByteBuffer buffer) {
        AutoSet = ByteBufferUtils.getInt(buffer);
        Width = ByteBufferUtils.getInt(buffer);
        Height = ByteBufferUtils.getInt(buffer);
        Duration = ByteBufferUtils.getInt(buffer);
        VideoCodec = ByteBufferUtils.getInt(buffer);
        VideoBitrate = ByteBufferUtils.getInt(buffer);
        SampleRate = ByteBufferUtils.getInt(buffer);
        AudioBitrate = ByteBufferUtils.getInt(buffer);
        GOP = ByteBufferUtils.getInt(buffer);
        Fourcc = ByteBufferUtils.getInt(buffer);
        Profile = ByteBufferUtils.getInt(buffer);
        CBRStat = ByteBufferUtils.getInt(buffer);
        FullRange = ByteBufferUtils.getInt(buffer);
    }

    public int getAudioBitrate() {
        return AudioBitrate;
    }

    public int getAutoSet() {
        return AutoSet;
    }

    public int getDuration() {
        return Duration;
    }

    public int getHeight() {
        return Height;
    }

    public int getSampleRate() {
        return SampleRate;
    }

    public int getVideoBitrate() {
        return VideoBitrate;
    }

    public int getVideoCodec() {
        return VideoCodec;
    }

    public int getWidth() {
        return Width;
    }

    public int getGOP() {
        return GOP;
    }

    public int getFourcc() {
        return Fourcc;
    }

    public int getProfile() {
        return Profile;
    }

    public int getCBRStat() {
        return CBRStat;
    }

    public int getFullRange() {
        return FullRange;
    }

    public void setAudioBitrate(int audioBitrate) {
        AudioBitrate = audioBitrate;
    }

    public void setAutoSet(int autoSet) {
        AutoSet = autoSet;
    }

    public void setDuration(int duration) {
        Duration = duration;
    }

    public void setHeight(int height) {
        Height = height;
    }

    public void setSampleRate(int sampleRate) {
        SampleRate = sampleRate;
    }

    public void setVideoBitrate(int videoBitrate) {
        VideoBitrate = videoBitrate;
    }

    public void setVideoCodec(int videoCodec) {
        VideoCodec = videoCodec;
    }

    public void setWidth(int width) {
        Width = width;
    }

    public void setGOP(int GOP) {
        this.GOP = GOP;
    }

    public void setFourcc(int fourcc) {
        Fourcc = fourcc;
    }

    public void setProfile(int profile) {
        Profile = profile;
    }

    public void setCBRStat(int CBRStat) {
        this.CBRStat = CBRStat;
    }

    public void setFullRange(int fullRange) {
        FullRange = fullRange;
    }

    /**
     * Because every field is an int, super.clone yields a fully independent copy. On failure the
     * error is logged and null is returned, so callers must handle null.
     */
    @Override
    public NmdBoxParameter clone(){
        try{
            return (NmdBoxParameter) super.clone();
        }catch (Exception e){
            LogUtil.e(" clone NmdBoxParameter fail: "+ e.getMessage());
           return null;
        }
    }

    /**
     * The sub-stream text leaves out AutoSet, VideoCodec, SampleRate and Fourcc.
     */
    public String getSubParamStr() {

        return "w=" + Width + ", h=" + Height + ", d=" + Duration + ", vb=" + VideoBitrate + ", ab="
                + AudioBitrate +", GOP="+ GOP+", P="+ Profile+", CBR="+ CBRStat+ ", FR="+ FullRange;
    }

    /**
     * Adds AutoSet and VideoCodec to the sub-stream fields; SampleRate and Fourcc appear in
     * neither string.
     */
    public String getMainParamStr() {
        //包含编码格式
        return "auto="+ AutoSet + ", w=" + Width + ", h=" + Height + ", d=" + Duration+ ", d=" + VideoCodec + ", vb=" + VideoBitrate + ", ab="
                + AudioBitrate +", GOP="+ GOP+", P="+ Profile+", CBR="+ CBRStat+ ", FR="+ FullRange;
    }
}
