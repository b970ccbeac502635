/*
 * Holds the check-upgrade result int and its client ID, which NmdBoxRate fills in two separate
 * steps.
 */
package com.lanlefen.streamsdk.bean.boxrate;

import com.lanlefen.nlib.utils.ByteBufferUtils;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class NmdRateCheckUpgrade implements Serializable {
    private int CheckUpgrade_Result;
    private String CheckUpgrade_ClientID = "";

    public NmdRateCheckUpgrade(int result) {
        CheckUpgrade_Result = result;
    }

    /**
     * The result is -15 until update reads one.
     */
    public NmdRateCheckUpgrade() {
        this(-15);
    }

    /**
     * Reads only the result; the client ID arrives later in the stream through its setter.
     */
    public void update(ByteBuffer data) {
        CheckUpgrade_Result = ByteBufferUtils.getInt(data);
    }

    public int getCheckUpgrade_Result() {
        return CheckUpgrade_Result;
    }

    public void setCheckUpgrade_ClientID(String checkUpgrade_ClientID) {
        CheckUpgrade_ClientID = checkUpgrade_ClientID;
    }

    public String getCheckUpgrade_ClientID() {
        return CheckUpgrade_ClientID;
    }
}
