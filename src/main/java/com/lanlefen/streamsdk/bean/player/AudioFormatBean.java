/*
 * Describes an audio stream format read from a ByteBuffer as five ints: codec, channels, sample
 * rate, samples per frame and bitrate. The inherited Codec and Bitrate are filled directly by the
 * constructor, and equals compares all five values.
 */
package com.lanlefen.streamsdk.bean.player;

import com.lanlefen.nlib.utils.ByteBufferUtils;

import java.nio.ByteBuffer;

public class AudioFormatBean extends MediaFormatBean{
    private int Channels;
    private int Samplerate;
    private int SamplePerFrame;

    /**
     * The read order is Codec, Channels, Samplerate, SamplePerFrame, Bitrate. It fills the
     * inherited Codec first and Bitrate last, unlike the video layout, where Codec is third.
     */
    public AudioFormatBean(ByteBuffer buf) {
        Codec = ByteBufferUtils.getInt(buf);
        Channels = ByteBufferUtils.getInt(buf);
        Samplerate = ByteBufferUtils.getInt(buf);
        SamplePerFrame = ByteBufferUtils.getInt(buf);
        Bitrate = ByteBufferUtils.getInt(buf);
    }

    public int getSamplePerFrame() {
        return SamplePerFrame;
    }

    public void setSamplePerFrame(int samplePerFrame) {
        SamplePerFrame = samplePerFrame;
    }

    public int getSamplerate() {
        return Samplerate;
    }

    public void setSamplerate(int samplerate) {
        Samplerate = samplerate;
    }

    public int getChannels() {
        return Channels;
    }

    public void setChannels(int channels) {
        Channels = channels;
    }

    @Override
    public boolean equals(Object obj) {
        if (null == obj) return false;
        boolean flag = false;
        AudioFormatBean audioFormat = (AudioFormatBean)obj;
        if (audioFormat.getCodec() == Codec && audioFormat.getSamplerate() == Samplerate && audioFormat.getChannels() == Channels && audioFormat.getSamplePerFrame() == SamplePerFrame && audioFormat.getBitrate() == Bitrate)
            return true;
        return flag;
    }

    @Override
    public String toString() {
        return "AudioFormatBean{" +
                "Channels=" + Channels +
                ", Samplerate=" + Samplerate +
                ", SamplePerFrame=" + SamplePerFrame +
                ", Codec=" + Codec +
                ", Bitrate=" + Bitrate +
                '}';
    }
}
