/*
 * Builds one frame from two buffers: header fields are read from ext in order, and the payload is
 * copied out of buf. The local timestamp, receive time and VU meter levels are not in the header
 * and are filled in later through the setters.
 */
package com.lanlefen.streamsdk.bean.player;

import com.lanlefen.nlib.utils.ByteBufferUtils;

import java.nio.ByteBuffer;

/**
 * One received frame. ext is 16 bytes, little-endian: Type (StreamPlayerConstant frame ids),
 * Size (payload bytes), then the MWS timestamp in epoch ms as a 64-bit value.
 */
public class FrameInfo {
    private int Type;
    private int Size;
    private byte[] Data;
    private long MwsTimestampMs;
    private long LocalTimestampUs;
    private long ReceiveTimeUs;
    private int AudioVuMeter1;
    private int AudioVuMeter2;

    public FrameInfo() {

    }

    public FrameInfo(ByteBuffer buf, ByteBuffer ext) {
        Type = ByteBufferUtils.getInt(ext);
        // The payload length is capped at what buf still holds. A header claiming 5000 bytes with
        // 3000 remaining yields a 3000-byte Data instead of a BufferUnderflowException.
        Size = Math.min(ByteBufferUtils.getInt(ext), buf.remaining());
        // 低32位无符号，高32位左移
        long low = ByteBufferUtils.getInt(ext) & 0xFFFFFFFFL;
        // E.g. a low word of -1 and a high word of 1 give 0x1FFFFFFFF; the mask stops the low word
        // from sign-extending over the high bits.
        MwsTimestampMs = ((long) ByteBufferUtils.getInt(ext) << 32) | low;
        Data = new byte[Size];
        // Copying into a new array keeps Data valid after buf's contents change; buf's position
        // moves past the payload.
        buf.get(Data, 0, Size);
    }

    public int getType() {
        return Type;
    }

    public int getSize() {
        return Size;
    }

    public byte[] getData() {
        return Data;
    }

    public long getMwsTimestampMs() {
        return MwsTimestampMs;
    }

    public long getLocalTimestampUs() {
        return LocalTimestampUs;
    }

    public void setLocalTimestampUs(long localTimestampUs) {
        LocalTimestampUs = localTimestampUs;
    }

    public void setReceiveTimeUs(long receiveTimeUs) {
        ReceiveTimeUs = receiveTimeUs;
    }

    public int getAudioVuMeter1() {
        return AudioVuMeter1;
    }

    public void setAudioVuMeter1(int audioVuMeter1) {
        AudioVuMeter1 = audioVuMeter1;
    }

    public int getAudioVuMeter2() {
        return AudioVuMeter2;
    }

    public void setAudioVuMeter2(int audioVuMeter2) {
        AudioVuMeter2 = audioVuMeter2;
    }
}
