/*
 * Reads fixed-size values from a ByteBuffer by copying raw bytes and assembling them little-endian
 * by hand, so the buffer's own byte order setting has no effect. It also converts a short back
 * into two little-endian bytes. Each read advances the buffer position by the bytes consumed.
 */
package com.lanlefen.nlib.utils;

import java.nio.ByteBuffer;

public class ByteBufferUtils {
    /**
     * Reads length bytes, decodes them with the platform default charset, trims them, and cuts at
     * the first NUL that remains: bytes a, b, 0, c, d give "ab".
     */
    public static String getString(ByteBuffer byteBuffer, int length) {
        String temp = new String(getBytes(byteBuffer, length)).trim();
        int index = temp.indexOf(0);
        if (index == -1) {
            return temp;
        }
        return temp.substring(0, index);
    }

    public static float getFloat(ByteBuffer byteBuffer) {
        return Float.intBitsToFloat(getInt(byteBuffer));
    }

    public static int getInt(ByteBuffer byteBuffer) {
        byte[] bArr = getBytes(byteBuffer, 4);
        return getInt(bArr[0], bArr[1], bArr[2], bArr[3]);
    }

    public static long getLong(ByteBuffer byteBuffer) {
        byte[] bArr = getBytes(byteBuffer, 8);
        return getLong(bArr[0], bArr[1], bArr[2], bArr[3], bArr[4], bArr[5], bArr[6], bArr[7]);
    }

    /**
     * Throws BufferUnderflowException when fewer than length bytes remain.
     */
    public static byte[] getBytes(ByteBuffer byteBuffer, int length) {
        byte[] lengthByte = new byte[length];
        byteBuffer.get(lengthByte, 0, lengthByte.length);
        return lengthByte;
    }

    /**
     * Low byte first: 0x1234 gives {0x34, 0x12}.
     */
    public static byte[] shortToByte(short number) {
        int temp = number;
        byte[] b = new byte[2];
        for (int i = 0; i < b.length; i++) {
            b[i] = Integer.valueOf(temp & 255).byteValue();
            temp >>= 8;
        }
        return b;
    }

    /**
     * Masking with 255 stops sign extension: bytes FF 00 00 00 give 255, not -1.
     */
    public static int getInt(byte param1, byte param2, byte param3, byte param4) {
        return (param1 & 255) | ((param2 & 255) << 8) | ((param3 & 255) << 16) | ((param4 & 255) << 24);
    }

    /**
     * 255L makes each part a long, so shifts of 32 and above keep their bits instead of wrapping
     * as int shifts would.
     */
    public static long getLong(byte param1, byte param2, byte param3, byte param4, byte param5, byte param6, byte param7, byte param8) {
        return (param1 & 255L) | ((param2 & 255L) << 8) | ((param3 & 255L) << 16) | ((param4 & 255L) << 24) | ((param5 & 255L) << 32) | ((param6 & 255L) << 40) | ((param7 & 255L) << 48) | ((param8 & 255L) << 56);
    }

    public static short getShort(byte param1, byte param2) {
        return (short) ((param1 & 255) | ((param2 & 255) << 8));
    }
}
