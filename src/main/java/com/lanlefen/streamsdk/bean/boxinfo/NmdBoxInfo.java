/*
 * Decodes one fixed-layout binary box description from a ByteBuffer into identity strings, three
 * MAC addresses, three float ranges, a capability bitmask, and lists of supported resolutions and
 * video options. The constructor reads every field in strict sequence, so the order of the reads
 * is the record layout and the buffer position ends just past the record. Fixed-size slot arrays
 * are always read in full, but empty slots are dropped, so list sizes vary with the box. Getters
 * and setters expose the decoded values, isUpgradeByBox tests a capability bit, and hasAdvanceSet
 * reports whether any advanced video option list has entries.
 */
package com.lanlefen.streamsdk.bean.boxinfo;

import android.text.TextUtils;

import com.lanlefen.nlib.utils.ByteBufferUtils;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * @class NmdBoxInfo
 * @brief Box收到设备信息
 */
public class NmdBoxInfo implements Serializable {

    /**
     * Single-bit mask, the lowest bit, tested against a capability value by isUpgradeByBox.
     */
    public static final long upgradeByBox = 0x00000001;

    /**
     * Box Serial Number
     */
    private String SerialNumber;
    /**
     * Box Hardware Version
     */
    private String HardwareVer;
    /**
     * Box Product Name
     */
    private String ProductName;
    /**
     * Box Name
     */
    private String BoxName;
    /**
     * Box Product id
     */
    private int ProductID;
    /**
     * Box Firmware id
     */
    private int FirmwareID;
    /**
     * Box Capabilities
     */
    private long BoxCap;
    /**
     * Box Firmware version
     */
    private String FirmwareVer;
    /**
     * Box BlueMac Address
     */
    private String BlueMacAddr;
    /**
     * Box Ethernet Mac address
     */
    private String EthMacAddr;
    /**
     * Box wifi Mac address
     */
    private String WifiMacAddr;
    /**
     * Box Hdmi info {@link NmdRange}
     */
    private NmdRange HDMI;
    /**
     * Box Mic info {@link NmdRange}
     */
    private NmdRange Mic;
    /**
     * Box Phone info {@link NmdRange}
     */
    private NmdRange Phone;
    /**
     * Box OSStartTime
     */
    private long OSStartTime;
    /**
     * Box录制分辨率 {@link NmdResolution}
     */
    private List<NmdResolution> Resolutions;
    /**
     * Box支持的时长和码率 {@link NmdVideoCupValue}
     */
	private List<NmdVideoCupValue> Durations;
	private List<NmdVideoCupValue> Bitrates;
    /**
     * Box视频高级设置的支持参数
     */
	private List<NmdVideoCupValue> Profile;
	private List<NmdVideoCupValue> GOP;
	private List<NmdVideoCupValue> CBRStat;
	private List<NmdVideoCupValue> FullRange;
	private List<NmdVideoCupValue> AACBitrate;
	private List<NmdVideoCupValue> Codec;
	private List<NmdVideoCupValue> TimeUnit;
	private NmdColorRange ColorRange;


    private List<NmdVideoCupValue> FileExt;

    /**
     * Consumes the buffer from its current position, which must be the start of the record.
     * Moving, adding or removing any read shifts every later field onto the wrong bytes.
     */
    public NmdBoxInfo(ByteBuffer par) {
        SerialNumber = ByteBufferUtils.getString(par, 16);
        HardwareVer = ByteBufferUtils.getString(par, 16);
        ProductName = ByteBufferUtils.getString(par, 32);
        BoxName = ByteBufferUtils.getString(par, 32);
        ProductID = ByteBufferUtils.getInt(par);
        FirmwareID = ByteBufferUtils.getInt(par);
        BoxCap = ByteBufferUtils.getLong(par);
        FirmwareVer = ByteBufferUtils.getString(par, 16);
        // Reads eight 2-character slots and skips empty ones, and a colon follows slots 0 to 4
        // only. For example, slots AA, BB, CC, DD, EE, FF and two empty slots give
        // "AA:BB:CC:DD:EE:FF".
        BlueMacAddr = "";
        for (int i = 0; i < 8; i++) {
            String mac = ByteBufferUtils.getString(par, 2);
            if (!TextUtils.isEmpty(mac)) {
                BlueMacAddr += mac + (i >= 5 ? "" : ":");
            }
        }
        // Same eight-slot MAC scheme as the Bluetooth address above.
        EthMacAddr = "";
        for (int i = 0; i < 8; i++) {
            String mac = ByteBufferUtils.getString(par, 2);
            if (!TextUtils.isEmpty(mac)) {
                EthMacAddr += mac + (i >= 5 ? "" : ":");
            }
        }
        // Same eight-slot MAC scheme again, and it ends the MAC block before the three ranges.
        WifiMacAddr = "";
        for (int i = 0; i < 8; i++) {
            String mac = ByteBufferUtils.getString(par, 2);
            if (!TextUtils.isEmpty(mac)) {
                WifiMacAddr += mac + (i >= 5 ? "" : ":");
            }
        }
        // Java evaluates arguments left to right, so the four floats map in buffer order to min,
        // max, default and resv.
        HDMI = new NmdRange(ByteBufferUtils.getFloat(par),
                ByteBufferUtils.getFloat(par),
                ByteBufferUtils.getFloat(par),
                ByteBufferUtils.getFloat(par));
        Mic = new NmdRange(ByteBufferUtils.getFloat(par),
                ByteBufferUtils.getFloat(par),
                ByteBufferUtils.getFloat(par),
                ByteBufferUtils.getFloat(par));
        Phone = new NmdRange(ByteBufferUtils.getFloat(par),
                ByteBufferUtils.getFloat(par),
                ByteBufferUtils.getFloat(par),
                ByteBufferUtils.getFloat(par));
        OSStartTime = ByteBufferUtils.getLong(par);
        // All 32 resolution slots are read even when blank, which keeps the buffer aligned. Only
        // slots where both width and height are positive are kept.
        Resolutions = new ArrayList<>();
        for (int i = 0; i < 32; i++) {
            NmdResolution resolution = new NmdResolution(par);
            if (!resolution.isEmpty()) {
                Resolutions.add(resolution);
            }
        }
        // Each slot-count and name-width pair must match the record layout. For example, Durations
        // reads 16 slots, each made of a 16-wide name and an int.
        Durations = fillDatas(  16, 16, par);
        Bitrates = fillDatas(   16, 16, par);
        Profile = fillDatas(    4, 16, par);
	    GOP = fillDatas(16, 16, par);
	    CBRStat = fillDatas(8, 16, par);
	    FullRange = fillDatas(2, 32, par);
	    AACBitrate = fillDatas(8, 16, par);
	    Codec = fillDatas(2, 32, par);
	    TimeUnit = fillDatas(8, 32, par);
	    // The colour ranges follow the TimeUnit slots: four NmdColor blocks read in a row.
	    ColorRange = new NmdColorRange(par);
        // Not read from the buffer. It is a fixed list with mp4 as 0 and mov as 1.
        FileExt = new ArrayList<>();
        FileExt.add(new NmdVideoCupValue("mp4", 0));
        FileExt.add(new NmdVideoCupValue("mov", 1));
    }

    /**
     * Reads `arrayCount` entries, each a name of `itemLen` width followed by an int, and keeps
     * only the non-empty ones. Every slot is consumed whatever its content. For example, Profile
     * with 4 slots of which 2 are blank returns a list of 2.
     */
    private List<NmdVideoCupValue> fillDatas(int arrayCount, int itemLen, ByteBuffer par) {
        List<NmdVideoCupValue> list = new ArrayList<>();
        for (int i = 0; i < arrayCount; i++) {
            NmdVideoCupValue cap = new NmdVideoCupValue(par, itemLen);
            if (!cap.isEmpty()) {
                list.add(cap);
            }
        }
        return list;
    }

	public String getSerialNumber() {return SerialNumber; }

	public String getHardwareVer() { return HardwareVer;}

	public int getProductID() { return ProductID;}

	public int getFirmwareID() { return FirmwareID;}

	public long getBoxCap() { return BoxCap;}

	public long getOSStartTime() { return OSStartTime;}

    public List<NmdVideoCupValue> getBitrates() { return Bitrates; }

    public List<NmdVideoCupValue> getDurations() { return Durations; }

    public List<NmdResolution> getResolutions() { return Resolutions; }

    public NmdRange getHDMI() { return HDMI; }

    public NmdRange getMic() { return Mic; }

    public NmdRange getPhone() { return Phone; }

	public String getBlueMacAddr() { return BlueMacAddr; }

	public String getBoxName() { return BoxName; }

	public String getEthMacAddr() { return EthMacAddr; }

	public String getFirmwareVer() { return FirmwareVer;}

	public String getProductName() { return ProductName; }

	public String getWifiMacAddr() { return WifiMacAddr; }

	public void setSerialNumber(String SerialNumber){this.SerialNumber = SerialNumber;}

	public void setBlueMacAddr(String BlueMacAddr) { this.BlueMacAddr = BlueMacAddr;}

	public void setBoxCap(long BoxCap) { this.BoxCap = BoxCap;}

	public void setBoxName(String BoxName) { this.BoxName = BoxName;}

	public void setEthMacAddr(String EthMacAddr){this.EthMacAddr = EthMacAddr;}

	public void setFirmwareID(int FirmwareID) { this.FirmwareID = FirmwareID;}

	public void setFirmwareVer(String FirmwareVer) { this.FirmwareVer = FirmwareVer;}

	public void setHardwareVer(String HardwareVer) { this.HardwareVer = HardwareVer;}

	public void setHDMI(NmdRange HDMI) { this.HDMI = HDMI;}

	public void setMic(NmdRange Mic) { this.Mic = Mic;}

	public void setOSStartTime(long OSStartTime) { this.OSStartTime = OSStartTime;}

	public void setPhone(NmdRange Phone) { this.Phone = Phone;}

	public void setProductID(int ProductID) { this.ProductID = ProductID;}

	public void setProductName(String ProductName) { this.ProductName = ProductName;}

	public void setWifiMacAddr(String WifiMacAddr) { this.WifiMacAddr = WifiMacAddr;}

    /**
     * The setters accept ArrayList, although the fields and getters are typed as List.
     */
    public void setBitrates(ArrayList<NmdVideoCupValue> caps) { Bitrates = caps; }

    public void setDurations(ArrayList<NmdVideoCupValue> durations) { Durations = durations; }

    public void setResolutions(ArrayList<NmdResolution> caps) { Resolutions = caps; }

    /**
     * Static, so the caller supplies the mask, for example from getBoxCap(). With 0x5 the result
     * is true because 0x5 & 1 is 1, and with 0x4 it is false.
     */
    public static boolean isUpgradeByBox(long caps){ return isStatus(upgradeByBox, caps); }

	public List<NmdVideoCupValue> getProfile() { return Profile; }

	public List<NmdVideoCupValue> getGOP() { return GOP; }

	public List<NmdVideoCupValue> getCBRStat() { return CBRStat; }

	public List<NmdVideoCupValue> getCodec() { return Codec; }

	public void setCodec(List<NmdVideoCupValue> codec) { Codec = codec; }

	public List<NmdVideoCupValue> getFullRange() { return FullRange; }

	public List<NmdVideoCupValue> getAACBitrate() { return AACBitrate; }

	public List<NmdVideoCupValue> getTimeUnit() { return TimeUnit; }

	public NmdColorRange getColorRange() { return ColorRange; }

	public List<NmdVideoCupValue> getFileExt() { return FileExt;}

	/**
	 * True when at least one of Profile, GOP, FullRange or CBRStat is non-null and non-empty.
	 * AACBitrate, Codec and TimeUnit are not considered.
	 */
	public boolean hasAdvanceSet(){
		return !(Profile == null || Profile.size() <= 0)
				|| !(GOP == null || GOP.size() <= 0)
				|| !(FullRange == null || FullRange.size() <= 0)
				|| !(CBRStat == null || CBRStat.size() <= 0);
	}

	/**
	 * True only when every bit of `s` is set in `caps`. For example, s = 0x3 and caps = 0x1 gives
	 * 0x1, which is not 0x3, so the result is false.
	 */
	private static boolean isStatus(long s, long caps){ return s == (caps & s); }
}
