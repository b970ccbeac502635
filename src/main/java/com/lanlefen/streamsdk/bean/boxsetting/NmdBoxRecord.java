/*
 * Holds the recording settings block that NmdBoxSetting parses from its shared buffer, and checks
 * the folder and file-prefix strings. The ByteBuffer constructor reads six ints, skips two more,
 * then reads a 128-byte prefix and a 256-byte root folder string. The no-arg constructor leaves
 * the strings null. isLegal then returns false, because each checker treats an empty or null
 * string as illegal.
 */
package com.lanlefen.streamsdk.bean.boxsetting;

import android.text.TextUtils;

import com.lanlefen.nlib.utils.ByteBufferUtils;
import com.lanlefen.ultrastream.utils.Utils;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class NmdBoxRecord implements Serializable {
    private int UsbOption;

    private int SdOption;

    private int FileExt;

    private int TimeUnit;

    private int SeparateMB;
    private int AutoRec;

    private String FilePrefix;
    private String RootFold;

    public NmdBoxRecord(ByteBuffer buffer) {
        UsbOption = ByteBufferUtils.getInt(buffer);
        SdOption = ByteBufferUtils.getInt(buffer);
        FileExt = ByteBufferUtils.getInt(buffer);
        TimeUnit = ByteBufferUtils.getInt(buffer);
        SeparateMB = ByteBufferUtils.getInt(buffer);
        AutoRec = ByteBufferUtils.getInt(buffer);
        // These two ints are read and discarded so that FilePrefix and RootFold are read from the
        // offsets the layout puts them at; removing either read shifts both strings.
        ByteBufferUtils.getInt(buffer);
        ByteBufferUtils.getInt(buffer);
        FilePrefix = ByteBufferUtils.getString(buffer, 128);
        RootFold = ByteBufferUtils.getString(buffer, 256);
    }

    /**
     * All ints default to 0 and both strings to null until the setters are called.
     */
    public NmdBoxRecord() {

    }

    public int getUsbOption() {
        return UsbOption;
    }

    public void setUsbOption(int usbOption) {
        this.UsbOption = usbOption;
    }

    public int getSdOption() {
        return SdOption;
    }

    public void setSdOption(int sdOption) {
        this.SdOption = sdOption;
    }

    public String getRootFold() {
        return RootFold;
    }

    public void setRootFold(String rootFold) {
        this.RootFold = rootFold;
    }

    public String getFilePrefix() {
        return FilePrefix;
    }

    public void setFilePrefix(String filePrefix) {
        this.FilePrefix = filePrefix;
    }

    public int getTimeUnit() {
        return TimeUnit;
    }

    public void setTimeUnit(int timeUnit) {
        this.TimeUnit = timeUnit;
    }

    public int getFileExt() {
        return FileExt;
    }

    public void setFileExt(int fileExt) {
        this.FileExt = fileExt;
    }

    public int getSeparateMB() {
        return SeparateMB;
    }

    public void setSeparateMB(int separateMB) {
        SeparateMB = separateMB;
    }

    public int getAutoRec() {
        return AutoRec;
    }

    public void setAutoRec(int autoRec) {
        AutoRec = autoRec;
    }

    /**
     * Record type values 0, 1 and 2 exposed to callers; nothing in this class reads them.
     */
    public static final int REC_TYPE_NONE = 0x00;
    public static final int REC_TYPE_ORDINARY = 0x01;
    public static final int REC_TYPE_LOOP = 0x02;

    /**
     * Requires both the root folder and the file prefix to pass their checkers; either one failing
     * makes the whole record illegal.
     */
    public boolean isLegal(){
        return isRootFoldLegal(RootFold)&&isFilePrefixLegal(FilePrefix);
    }


    @Override
    public boolean equals(Object o) {
        if(o == null){
            return false;
        }
        NmdBoxRecord rhs = (NmdBoxRecord) o;
        return (getUsbOption() == rhs.getUsbOption()) &&
                (getSdOption() == rhs.getSdOption()) &&
                (getFileExt() == rhs.getFileExt()) &&
                (getRootFold().equals(rhs.getRootFold())) &&
                (getFilePrefix().equals(rhs.getFilePrefix())) &&
                (getTimeUnit() == rhs.getTimeUnit());

    }
    /**
     * Legal only when non-null, 1 to 32 characters long and fully matching Utils.name_pattern; for
     * example, an empty string or a 33-character prefix returns false before the pattern is tried.
     */
    public static boolean isFilePrefixLegal(String filePrefix){
        if(TextUtils.isEmpty(filePrefix))return false;
        int maxLen = 32;
        int minLen = 1;
        if (filePrefix.length() <= maxLen && filePrefix.length() >= minLen) {
                return Utils.name_pattern.matcher(filePrefix).matches();
        }
        return false;
    }

    /**
     * Same 1 to 32 length bound as the prefix, but matched against Utils.file_path_pattern instead
     * of name_pattern, so the two checks can accept different character sets.
     */
    public static boolean isRootFoldLegal(String rootFold){
        if(TextUtils.isEmpty(rootFold))return false;
        int maxLen = 32;
        int minLen = 1;
        if (rootFold.length() <= maxLen && rootFold.length() >= minLen) {
           return  Utils.file_path_pattern.matcher(rootFold).matches();

        }
        return false;
    }

}
