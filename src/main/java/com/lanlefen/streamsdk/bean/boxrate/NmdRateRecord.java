/*
 * Holds recording statistics for a main storage block and a separate SD block, each filled from
 * the buffer by its own method, plus free seconds and a client ID set from outside. The recorded
 * duration keeps growing between updates by adding the wall-clock time since update ran; SD reads
 * do not touch that time base. Both result fields start at -10 until read.
 */
package com.lanlefen.streamsdk.bean.boxrate;

import com.lanlefen.nlib.utils.ByteBufferUtils;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class NmdRateRecord implements Serializable {
    /**
     * The received duration; getRecord_MilliSecond adds elapsed time on top of it.
     */
    private long Record_MilliSecond = 0;
    private long Record_FreeSize;
    private long Record_UsedSize;
    private int Record_Result = -10;
    /**
     * Not in the update block; NmdBoxRate fills it through setRecord_FreeSec.
     */
    private int Record_FreeSec;
    /**
     * Set only by update; it stays 0 until then, which turns off extrapolation.
     */
    private long currentTime;
    private int Record_AvgBps;
    private int Record_RecentBps;
    private String Record_ClientID = "";
    /**
     * The SD_* fields come only from updateSD or their setters and keep their defaults if updateSD
     * is never called.
     */
    private long SD_FreeSize;
    private long SD_UsedSize;
    private int SD_AvgBps;
    private int SD_RecentBps;
    private int SD_Result = -10;
    private int SD_FreeSec;
    private int SD_TotalCache;

    public NmdRateRecord() {
    }

    public NmdRateRecord(ByteBuffer data) {
        update(data);
    }

    /**
     * Reads three longs (duration, free size, used size), then three ints (average rate, recent
     * rate, result), and stamps currentTime; the order must match the buffer.
     */
    public void update(ByteBuffer data) {
        Record_MilliSecond = ByteBufferUtils.getLong(data);
        Record_FreeSize = ByteBufferUtils.getLong(data);
        Record_UsedSize = ByteBufferUtils.getLong(data);
        Record_AvgBps = ByteBufferUtils.getInt(data);
        Record_RecentBps = ByteBufferUtils.getInt(data);
        Record_Result = ByteBufferUtils.getInt(data);
        currentTime = System.currentTimeMillis();
    }

    /**
     * Reads two longs then five ints: free size, used size, average rate, recent rate, result,
     * free seconds, total cache. It does not refresh currentTime.
     */
    public void updateSD(ByteBuffer data) {
        SD_FreeSize = ByteBufferUtils.getLong(data);
        SD_UsedSize = ByteBufferUtils.getLong(data);
        SD_AvgBps = ByteBufferUtils.getInt(data);
        SD_RecentBps = ByteBufferUtils.getInt(data);
        SD_Result = ByteBufferUtils.getInt(data);
        SD_FreeSec = ByteBufferUtils.getInt(data);
        SD_TotalCache = ByteBufferUtils.getInt(data);
    }

    public void setRecord_AvgBps(int record_AvgBps) {
        Record_AvgBps = record_AvgBps;
    }

    public void setRecord_FreeSize(long record_FreeSize) {
        Record_FreeSize = record_FreeSize;
    }

    /**
     * Does not reset currentTime, so after an update the getter still adds time elapsed since that
     * update, not since this call.
     */
    public void setRecord_MilliSecond(long record_MilliSecond) {
        Record_MilliSecond = record_MilliSecond;
    }

    public void setRecord_RecentBps(int record_RecentBps) {
        Record_RecentBps = record_RecentBps;
    }

    public void setRecord_Result(int record_Result) {
        Record_Result = record_Result;
    }

    public int getRecord_AvgBps() {
        return Record_AvgBps;
    }

    public int getRecord_RecentBps() {
        return Record_RecentBps;
    }

    public int getRecord_Result() {
        return Record_Result;
    }

    public long getRecord_FreeSize() {
        return Record_FreeSize;
    }

    /**
     * For example, 30000 received and read 2500 ms after update gives 32500; if currentTime is 0
     * or the clock is behind it, the raw value is returned.
     */
    public long getRecord_MilliSecond() {
        long temp = 0;
        if (currentTime != 0)
            temp = System.currentTimeMillis() - currentTime;
        return Record_MilliSecond + (temp <= 0 ? 0 : temp);
    }

    public long getRecord_UsedSize() {
        return Record_UsedSize;
    }

    public void setRecord_UsedSize(long record_UsedSize) {
        Record_UsedSize = record_UsedSize;
    }

    public void setRecord_FreeSec(int record_FreeSec) {
        Record_FreeSec = record_FreeSec;
    }

    public int getRecord_FreeSec() {
        return Record_FreeSec;
    }

    public String getRecord_ClientID() {
        return Record_ClientID;
    }

    /**
     * Filled by NmdBoxRate from the client ID strings, not by update.
     */
    public void setRecord_ClientID(String record_ClientID) {
        Record_ClientID = record_ClientID;
    }

    public long getSD_FreeSize() {
        return SD_FreeSize;
    }

    public void setSD_FreeSize(long SD_FreeSize) {
        this.SD_FreeSize = SD_FreeSize;
    }

    public long getSD_UsedSize() {
        return SD_UsedSize;
    }

    public void setSD_UsedSize(long SD_UsedSize) {
        this.SD_UsedSize = SD_UsedSize;
    }

    public int getSD_AvgBps() {
        return SD_AvgBps;
    }

    public void setSD_AvgBps(int SD_AvgBps) {
        this.SD_AvgBps = SD_AvgBps;
    }

    public int getSD_RecentBps() {
        return SD_RecentBps;
    }

    public void setSD_RecentBps(int SD_RecentBps) {
        this.SD_RecentBps = SD_RecentBps;
    }

    public int getSD_Result() {
        return SD_Result;
    }

    public void setSD_Result(int SD_Result) {
        this.SD_Result = SD_Result;
    }

    public int getSD_FreeSec() {
        return SD_FreeSec;
    }

    public void setSD_FreeSec(int SD_FreeSec) {
        this.SD_FreeSec = SD_FreeSec;
    }

    public int getSD_TotalCache() {
        return SD_TotalCache;
    }

    public void setSD_TotalCache(int SD_TotalCache) {
        this.SD_TotalCache = SD_TotalCache;
    }

    @Override
    public String toString() {
        return "NmdRateRecord{" +
                ", Record_MilliSecond=" + Record_MilliSecond +
                ", Record_FreeSize=" + Record_FreeSize +
                ", Record_UsedSize=" + Record_UsedSize +
                ", Record_Result=" + Record_Result +
                ", Record_FreeSec=" + Record_FreeSec +
                ", SD_FreeSize=" + SD_FreeSize +
                ", SD_UsedSize=" + SD_UsedSize +
                ", SD_Result=" + SD_Result +
                ", SD_FreeSec=" + SD_FreeSec +
                ", SD_TotalCache=" + SD_TotalCache +
                '}';
    }
}
