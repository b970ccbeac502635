/*
 * Holds one storage device's state parsed from a byte buffer and formats sizes and speeds for
 * display. The constructor reads a fixed sequence of ints, longs and 64-byte strings. NmdBoxStatus
 * builds one block for the main disk and one for the SD card from consecutive parts of the same
 * buffer. The static formatters are standalone helpers that toString also uses.
 */
package com.lanlefen.streamsdk.bean.boxstatus;

import com.lanlefen.nlib.utils.ByteBufferUtils;
import com.lanlefen.ultrastream.StreamArtApplication;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class NmdDisk implements Serializable {
    private int DiskStatus;
    /**
     * These values are compared against DiskStatus; per the getter's note, only 1 (statusReady)
     * means the disk can be both read and written.
     */
    public static final int statusNotUDisk = 0;
    public static final int statusReady = 1;
    public static final int statusNotSpace = 3;
    public static final int statusNotWrite = 4;
    public static final int statusLowSpace = 5;
    public static final int statusInvalid = 6;
    private int Resv;
    private long TotalSize;
    private long UsedSize;
    private long FreeSize;
    private int BlockSize;
    private int Usage;
    private String DevPath;
    private String FileType;
    private String MountPath;
    private String Name;
    private int WriteBps;
    private int ReadBps;

    private long FreeSec;//in seconds


    /**
     * Wire order is DiskStatus, Resv, TotalSize, UsedSize, FreeSize, BlockSize, Usage, four
     * 64-byte strings, WriteBps, ReadBps, FreeSec. Each read advances the shared buffer, so
     * whatever NmdBoxStatus reads next starts right after FreeSec.
     */
    public NmdDisk(ByteBuffer buffer) {
        DiskStatus = ByteBufferUtils.getInt(buffer);
        Resv = ByteBufferUtils.getInt(buffer);
        TotalSize = ByteBufferUtils.getLong(buffer);
        UsedSize = ByteBufferUtils.getLong(buffer);
        FreeSize = ByteBufferUtils.getLong(buffer);
        BlockSize = ByteBufferUtils.getInt(buffer);

        Usage = ByteBufferUtils.getInt(buffer);

        DevPath = ByteBufferUtils.getString(buffer, 64);
        FileType = ByteBufferUtils.getString(buffer, 64);
        MountPath = ByteBufferUtils.getString(buffer, 64);
        Name = ByteBufferUtils.getString(buffer, 64);

        WriteBps = ByteBufferUtils.getInt(buffer);
        ReadBps = ByteBufferUtils.getInt(buffer);
        FreeSec = ByteBufferUtils.getLong(buffer);
    }

    /**
     * 获取盘符状态等信息的拼接字符串
     * @return
     */
    public String getNmdDiskStr(){
        // Joins status, name, file type, read and write speed, free seconds, used size and free
        // size with pipes, ending with a trailing pipe. An all-zero disk with name N and type T
        // gives "0|N|T|0|0|0|0|0|".
        StringBuffer sb = new StringBuffer();
        sb.append(String.valueOf(getDiskStatus()));
        sb.append("|"+getName());
        sb.append("|"+getFileType());
        sb.append("|"+getReadBps());
        sb.append("|"+getWriteBps());
        sb.append("|"+getFreeSec());
        sb.append("|"+getUsedSize());
        sb.append("|"+getFreeSize());
        sb.append("|");
        return sb.toString();
    }
    public int getBlockSize() {
        return BlockSize;
    }

    /**
     * U盘是否正常，可写可读为1，其他则为异常
     *
     * @return
     */
    public int getDiskStatus() {
        return DiskStatus;
    }

    public int getReadBps() {
        return ReadBps;
    }

    public int getResv() {
        return Resv;
    }

    public int getUsage() {
        return Usage;
    }

    public int getWriteBps() {
        return WriteBps;
    }

    public long getFreeSize() {
        return FreeSize;
    }

    public long getTotalSize() {
        return TotalSize;
    }

    public long getUsedSize() {
        return UsedSize;
    }

    public String getDevPath() {
        return DevPath;
    }

    public String getFileType() {
        return FileType;
    }

    public String getMountPath() {
        return MountPath;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public void setBlockSize(int blockSize) {
        BlockSize = blockSize;
    }

    public void setDevPath(String devPath) {
        DevPath = devPath;
    }

    public void setDiskStatus(int diskStatus) {
        DiskStatus = diskStatus;
    }

    public void setFileType(String fileType) {
        FileType = fileType;
    }

    public void setFreeSize(long freeSize) {
        FreeSize = freeSize;
    }

    public void setMountPath(String mountPath) {
        MountPath = mountPath;
    }

    public void setReadBps(int readBps) {
        ReadBps = readBps;
    }

    public void setResv(int resv) {
        Resv = resv;
    }

    public void setTotalSize(long totalSize) {
        TotalSize = totalSize;
    }

    public void setUsage(int usage) {
        Usage = usage;
    }

    public void setUsedSize(long usedSize) {
        UsedSize = usedSize;
    }

    public void setWriteBps(int writeBps) {
        WriteBps = writeBps;
    }

    public long getFreeSec() {
        return FreeSec;
    }

    public void setFreeSec(long freeSec) {
        FreeSec = freeSec;
    }

    /**
     * 单位：字节
     *
     * @param size
     * @return
     */
    public static String getSpeedString(double size) {
        // size is in bytes per second. Zero returns a localized unknown label chosen by
        // StreamArtApplication.isChina() instead of a number, while negative values fall through
        // to the B/S branch.
        if (size == 0)
            return StreamArtApplication.isChina() ? "未知" : "Unknown";
        if (size < 1024) {
            return String.format("%.2f B/S", size);
        }
        // Each step divides by 1024. Example: 1536 prints 1.50 KB/S. 3221225472 reduces to 3072
        // MB, which is not below 1024, so the last line prints 3.00 GB/S. String.format uses the
        // default locale, so the decimal separator can vary.
        size /= 1024;
        if (size < 1024) {
            return String.format("%.2f KB/S", size);
        }
        size /= 1024;
        if (size < 1024) {
            return String.format("%.2f MB/S", size);
        }

        return String.format("%.2f GB/S", size / 1024);
    }

    /**
     * 单位：KB
     *
     * @param size
     * @return
     */
    public static String getSizeString(double size) {
        // size is in KB, so KB is the smallest unit printed and zero prints "0.00 KB". Example:
        // 2048 becomes 2.00 MB; 3145728 reaches 3072 MB and then prints 3.00 GB.
        if (size < 1024) {
            return String.format("%.2f KB", size);
        }
        size /= 1024;
        if (size < 1024) {
            return String.format("%.2f MB", size);
        }
        return String.format("%.2f GB", size / 1024);
    }

    @Override
    public String toString() {
        // FreeSize goes through getSizeString, which treats it as KB. WriteBps appears both raw
        // and formatted, while ReadBps appears only formatted.
        return "NmdDisk{" +
                "DiskStatus=" + DiskStatus +
                ", Resv=" + Resv +
                ", TotalSize=" + TotalSize +
                ", UsedSize=" + UsedSize +
                ", FreeSize=" + getSizeString(FreeSize) +
                ", BlockSize=" + BlockSize +
                ", Usage=" + Usage +
                ", DevPath='" + DevPath + '\'' +
                ", FileType='" + FileType + '\'' +
                ", MountPath='" + MountPath + '\'' +
                ", Name='" + Name + '\'' +
                ", WriteBps=" + WriteBps + ", WriteBpsStr=" + getSpeedString(WriteBps) +
                ", ReadBps=" + getSpeedString(ReadBps) +
                ", FreeSec=" + FreeSec +
                '}';
    }
}
