/*
 * Carrier for one decoded audio buffer and its presentation time in microseconds. The array is
 * stored as given, not copied, so a producer that reuses it changes what holders see.
 */
package com.lanlefen.streamsdk.bean.player;

/**
 * Decoded PCM handed on by DecodeAudioManager; the bytes are valid from offset for size.
 */
public class FrameDataBean {
    private byte[] Data;
    private int Offset;
    private int Size;
    private long PtsUs;

    public FrameDataBean(byte[] data, int offset, int size, long ptsUs) {
        Data = data;
        Offset = offset;
        Size = size;
        PtsUs = ptsUs;
    }

    public byte[] getData() {
        return Data;
    }

    public int getOffset() {
        return Offset;
    }

    public int getSize() {
        return Size;
    }

    public long getPtsUs() {
        return PtsUs;
    }
}
