/*
 * Keeps disk test progress, read and write rates and result from four consecutive ints, plus a
 * client ID set apart from that block.
 */
package com.lanlefen.streamsdk.bean.boxrate;

import com.lanlefen.nlib.utils.ByteBufferUtils;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class NmdRateDiskTest implements Serializable {
    private int DiskTest_Percent;
    private int DiskTest_ReadBps;
    private int DiskTest_WriteBps;
    private int DiskTest_Result;
    private String DiskTest_ClientID = "";

    /**
     * The given result stands until a buffer read; the other counters stay 0 and the client ID
     * stays empty.
     */
    public NmdRateDiskTest(int result) {
       this.DiskTest_Result = result;
    }

    /**
     * Reads the same four ints in the same order as update, so both must change together if the
     * layout changes.
     */
    public NmdRateDiskTest(ByteBuffer data) {
        DiskTest_Percent = ByteBufferUtils.getInt(data);
        DiskTest_ReadBps = ByteBufferUtils.getInt(data);
        DiskTest_WriteBps = ByteBufferUtils.getInt(data);
        DiskTest_Result = ByteBufferUtils.getInt(data);
    }

    /**
     * Uses -10 as the result before any data arrives.
     */
    public NmdRateDiskTest() {
        this(-10);
    }

    public int getDiskTest_Percent() {
        return DiskTest_Percent;
    }

    public int getDiskTest_ReadBps() {
        return DiskTest_ReadBps;
    }

    public int getDiskTest_Result() {
        return DiskTest_Result;
    }

    public void setDiskTest_Percent(int diskTest_Percent) {
        DiskTest_Percent = diskTest_Percent;
    }

    public int getDiskTest_WriteBps() {
        return DiskTest_WriteBps;
    }

    public void setDiskTest_Result(int diskTest_Result) {
        DiskTest_Result = diskTest_Result;
    }

    /**
     * The order is percent, read rate, write rate, result; the client ID is not read here.
     */
    public void update(ByteBuffer data) {
        DiskTest_Percent = ByteBufferUtils.getInt(data);
        DiskTest_ReadBps = ByteBufferUtils.getInt(data);
        DiskTest_WriteBps = ByteBufferUtils.getInt(data);
        DiskTest_Result = ByteBufferUtils.getInt(data);
    }

    public void setDiskTest_ClientID(String diskTest_ClientID) {
        DiskTest_ClientID = diskTest_ClientID;
    }

    public String getDiskTest_ClientID() {
        return DiskTest_ClientID;
    }
}
