/*
 * Keeps live-stream test progress, upload rate and result from one block, with the network value
 * and client ID supplied later through updateNet and a setter.
 */
package com.lanlefen.streamsdk.bean.boxrate;

import com.lanlefen.nlib.utils.ByteBufferUtils;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class NmdRateLivingTest implements Serializable {
    private int LivingTest_Percent;
    private int LivingTest_UploadBps;
    private int LivingTest_Result;
    private int LivingTest_Net;
    private String LivingTest_ClientID = "";

    /**
     * Percent, upload rate and network value start at 0.
     */
    public NmdRateLivingTest(int result) {
        LivingTest_Result = result;
    }

    /**
     * Makes the same three reads as update, so keep the two in step if the layout changes.
     */
    public NmdRateLivingTest(ByteBuffer data) {
        LivingTest_Percent = ByteBufferUtils.getInt(data);
        LivingTest_UploadBps = ByteBufferUtils.getInt(data);
        LivingTest_Result = ByteBufferUtils.getInt(data);
    }

    /**
     * Starts with a result of -10.
     */
    public NmdRateLivingTest() {
        this(-10);
    }

    public int getLivingTest_Percent() {
        return LivingTest_Percent;
    }

    public int getLivingTest_Result() {
        return LivingTest_Result;
    }

    public int getLivingTest_UploadBps() {
        return LivingTest_UploadBps;
    }

    public void update(ByteBuffer data) {
        LivingTest_Percent = ByteBufferUtils.getInt(data);
        LivingTest_UploadBps = ByteBufferUtils.getInt(data);
        LivingTest_Result = ByteBufferUtils.getInt(data);
    }

    /**
     * Kept separate from update because this int comes after other records in the stream
     * NmdBoxRate reads.
     */
    public void updateNet(ByteBuffer data) {
        LivingTest_Net = ByteBufferUtils.getInt(data);
    }

    public void setLivingTest_ClientID(String livingTest_ClientID) {
        LivingTest_ClientID = livingTest_ClientID;
    }

    public String getLivingTest_ClientID() {
        return LivingTest_ClientID;
    }

    public int getLivingTest_Net() {
        return LivingTest_Net;
    }
}
