/*
 * Tracks disk format progress and result from two ints, plus a client ID set separately and a disk
 * type that only the setter changes, using the USB and SD constants.
 */
package com.lanlefen.streamsdk.bean.boxrate;

import com.lanlefen.nlib.utils.ByteBufferUtils;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class NmdRateFormatDisk implements Serializable {

    private int FormatDisk_Percent = 0;
    private int FormatDisk_Result;
    private String FormatDisk_ClientID = "";
    private int formatDiskType = 0;//0 usb 1sd

    public final static int FORMAT_DISK_TYPE_USB = 0;
    public final static int FORMAT_DISK_TYPE_SD = 1;

    /**
     * With no no-arg constructor, the owner supplies the starting result; percent begins at 0 and
     * the type at USB.
     */
    public NmdRateFormatDisk(int result) {
        this.FormatDisk_Result = result;
    }

    /**
     * Reads percent then result, and forces the type to USB.
     */
    public NmdRateFormatDisk(ByteBuffer data) {
        FormatDisk_Percent = ByteBufferUtils.getInt(data);
        FormatDisk_Result = ByteBufferUtils.getInt(data);
        formatDiskType = 0;
    }



    public int getFormatDisk_Percent() {
        return FormatDisk_Percent;
    }

    public void setFormatDisk_Percent(int formatDisk_Percent) {
        FormatDisk_Percent = formatDisk_Percent;
    }

    public int getFormatDisk_Result() {
        return FormatDisk_Result;
    }

    public void setFormatDisk_Result(int formatDisk_Result) {
        FormatDisk_Result = formatDisk_Result;
    }

    /**
     * Leaves formatDiskType and the client ID as they were, so a type chosen with
     * setFormatDiskType survives later updates.
     */
    public void update(ByteBuffer data) {
        FormatDisk_Percent = ByteBufferUtils.getInt(data);
        FormatDisk_Result = ByteBufferUtils.getInt(data);
    }

    public void setFormatDisk_ClientID(String formatDisk_ClientID) {
        FormatDisk_ClientID = formatDisk_ClientID;
    }

    public String getFormatDisk_ClientID() {
        return FormatDisk_ClientID;
    }

    public int getFormatDiskType() {
        return formatDiskType;
    }

    /**
     * Any int is accepted; only 0 and 1 have named constants.
     */
    public void setFormatDiskType(int formatDiskType) {
        this.formatDiskType = formatDiskType;
    }
}
