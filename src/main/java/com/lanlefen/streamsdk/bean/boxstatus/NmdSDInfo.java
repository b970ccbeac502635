/*
 * Reads a storage summary from a ByteBuffer in fixed order: a file count, one skipped int, two
 * 32-length time strings and a long total cache time, all exposed read-only.
 */
package com.lanlefen.streamsdk.bean.boxstatus;

import com.lanlefen.nlib.utils.ByteBufferUtils;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class NmdSDInfo implements Serializable{
    private long FileCount;
    private String BeginTime;
    private String EndTime;

    private long TotalCacheTime;


    public NmdSDInfo(ByteBuffer buf) {
        // FileCount is a long but is filled from getInt, so its range is that of the int read, and
        // a negative int stays negative.
        FileCount = ByteBufferUtils.getInt(buf);
        // unused int field, read only to advance the buffer
        ByteBufferUtils.getInt(buf);
        BeginTime = ByteBufferUtils.getString(buf, 32);
        EndTime = ByteBufferUtils.getString(buf,32);
        // The long is read last, after the two 32-length strings, so it depends on both string
        // widths being correct.
        TotalCacheTime = ByteBufferUtils.getLong(buf);
    }
    public long getFileCount() {
        return FileCount;
    }

    public String getBeginTime() {
        return BeginTime;
    }

    public String getEndTime() {
        return EndTime;
    }

    public long getTotalCacheTime() {
        return TotalCacheTime;
    }
}
