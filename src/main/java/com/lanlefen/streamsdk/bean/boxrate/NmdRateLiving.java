/*
 * Holds live-stream statistics for two streams. The first stream's block comes through update, the
 * network pair through updateNet, and the second stream's rate and result plus the client ID
 * through setters. The reported duration is extrapolated from the moment of the last update.
 */
package com.lanlefen.streamsdk.bean.boxrate;

import com.lanlefen.nlib.utils.ByteBufferUtils;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class NmdRateLiving implements Serializable {
    private int Living_AvgBps;
    private int Living_RecentBps;
    private int Living_Result;
    private long Living_MilliSecond;
    /**
     * Wall-clock time of the last update; 0 means no update has happened yet.
     */
    private long currentTime = 0;
    private int Living_Net;
    private int Living2_Net;
    private int Living2_RecentBps;
    private int Living2_Result;
    private String Living_ClientID = "";

    public int getLiving_AvgBps() {
        return Living_AvgBps;
    }

    public int getLiving_RecentBps() {
        return Living_RecentBps;
    }

    public int getLiving_Result() {
        return Living_Result;
    }

    /**
     * Adds the time elapsed since the last update to the received value, e.g. 5000 received and
     * read 1200 ms later gives 6200; before any update, or if the clock reads earlier than
     * currentTime, nothing is added.
     */
    public long getLiving_MilliSecond() {
        long temp = 0;
        if (currentTime != 0)
            temp = System.currentTimeMillis() - currentTime;
        return Living_MilliSecond + (temp <= 0 ? 0 : temp);
    }

    /**
     * The order is average rate, a long duration, recent rate, result; stamping currentTime last
     * starts the extrapolation from this read.
     */
    public void update(ByteBuffer data) {
        Living_AvgBps = ByteBufferUtils.getInt(data);
        Living_MilliSecond = ByteBufferUtils.getLong(data);
        Living_RecentBps = ByteBufferUtils.getInt(data);
        Living_Result = ByteBufferUtils.getInt(data);
        currentTime = System.currentTimeMillis();
    }

    /**
     * Reads the first and then the second stream's network int.
     */
    public void updateNet(ByteBuffer data) {
        Living_Net = ByteBufferUtils.getInt(data);
        Living2_Net = ByteBufferUtils.getInt(data);
    }

    public int getLiving2_RecentBps() {
        return Living2_RecentBps;
    }

    public void setLiving2_RecentBps(int living2_RecentBps) {
        Living2_RecentBps = living2_RecentBps;
    }

    public int getLiving2_Result() {
        return Living2_Result;
    }

    public void setLiving2_Result(int living2_Result) {
        Living2_Result = living2_Result;
    }

    public int getLiving_Net() {
        return Living_Net;
    }

    public int getLiving2_Net() {
        return Living2_Net;
    }

    public String getLiving_ClientID() {
        return Living_ClientID;
    }

    public void setLiving_ClientID(String living_ClientID) {
        Living_ClientID = living_ClientID;
    }
}
