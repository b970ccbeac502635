/*
 * Decodes one status message into seven progress records, each tied to one bit of an int mask.
 * update reads the mask and a reserved int, then the main block of each sub-record in turn, then
 * scattered extra ints, the network fields, seven client ID strings and finally the record
 * object's SD block. The same sub-record instances are refreshed in place on every update, so
 * references returned by the getters keep reflecting the latest decode. The is* methods only test
 * mask bits; they do not decide which parts are read.
 */
package com.lanlefen.streamsdk.bean.boxrate;

import com.lanlefen.nlib.utils.ByteBufferUtils;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class NmdBoxRate implements Serializable {
    /**
     * Single-bit flags, so several can be set in Mask at once; each one is tested by isStatus
     * through its own is* method.
     */
    private static final int NmdRate_Record = 0x01;
    private static final int NmdRate_Living = 0x02;
    private static final int NmdRate_Upgrade = 0x04;
    private static final int NmdRate_Format_Disk = 0x08;
    private static final int NmdRate_Disk_Test = 0x10;
    private static final int NmdRate_Living_Test = 0x20;
    private static final int NmdRate_Check_Upgrade = 0x40;
    /**
     * Raw bitmask from the buffer; Resv is stored alongside it but not otherwise used here.
     */
    private int Mask;
    private int Resv;
    private NmdRateRecord rateRecord = new NmdRateRecord();
    private NmdRateLiving rateLiving = new NmdRateLiving();
    private NmdRateUpgrade rateUpgrade = new NmdRateUpgrade();
    /**
     * NmdRateFormatDisk has no no-arg constructor, so its starting result is passed here.
     */
    private NmdRateFormatDisk rateFormatDisk = new NmdRateFormatDisk(-10);
    private NmdRateDiskTest rateDiskTest = new NmdRateDiskTest();
    private NmdRateLivingTest rateLivingTest = new NmdRateLivingTest();
    private NmdRateCheckUpgrade rateCheckUpgrade = new NmdRateCheckUpgrade();

    public NmdBoxRate() {
    }

    public NmdBoxRate(ByteBuffer data) {
        update(data);
    }

    /**
     * The reads run in sequence, so the call order must match the buffer layout exactly;
     * reordering, adding or removing a call shifts every later value. Every sub-record is read
     * whatever Mask says.
     */
    public void update(ByteBuffer data) {
        Mask = ByteBufferUtils.getInt(data);
        Resv = ByteBufferUtils.getInt(data);
        rateRecord.update(data);
        rateLiving.update(data);
        rateUpgrade.update(data);
        rateFormatDisk.update(data);
        rateDiskTest.update(data);
        rateLivingTest.update(data);
        // These three ints follow the fixed blocks and go through setters rather than update
        // methods; record free seconds and the second living stream's rate and result come only
        // from here.
        rateRecord.setRecord_FreeSec(ByteBufferUtils.getInt(data));
        rateLiving.setLiving2_RecentBps(ByteBufferUtils.getInt(data));
        rateLiving.setLiving2_Result(ByteBufferUtils.getInt(data));
        rateCheckUpgrade.update(data);
        // The network ints are kept apart from the main living and living-test blocks because they
        // come after the check-upgrade result in the stream.
        rateLiving.updateNet(data);
        rateLivingTest.updateNet(data);
        // The seven client ID strings arrive in the same order as the sub-record fields are
        // declared, each read with the same 64 argument.
        rateRecord.setRecord_ClientID(ByteBufferUtils.getString(data, 64));
        rateLiving.setLiving_ClientID(ByteBufferUtils.getString(data, 64));
        rateUpgrade.setUpgrade_ClientID(ByteBufferUtils.getString(data, 64));
        rateFormatDisk.setFormatDisk_ClientID(ByteBufferUtils.getString(data, 64));
        rateDiskTest.setDiskTest_ClientID(ByteBufferUtils.getString(data, 64));
        rateLivingTest.setLivingTest_ClientID(ByteBufferUtils.getString(data, 64));
        rateCheckUpgrade.setCheckUpgrade_ClientID(ByteBufferUtils.getString(data, 64));
        // The SD block closes the layout and is filled through updateSD, which leaves the record's
        // time base untouched.
        rateRecord.updateSD(data);
    }

    public void setMask(int mask) {
        Mask = mask;
    }

    public void setResv(int resv) {
        Resv = resv;
    }
    /**
     * Replacing a sub-record means later update calls write into the new instance.
     */
    public void setRateDiskTest(NmdRateDiskTest rateDiskTest) {
        this.rateDiskTest = rateDiskTest;
    }

    public void setRateFormatDisk(NmdRateFormatDisk rateFormatDisk) {
        this.rateFormatDisk = rateFormatDisk;
    }

    public void setRateLiving(NmdRateLiving rateLiving) {
        this.rateLiving = rateLiving;
    }

    public void setRateLivingTest(NmdRateLivingTest rateLivingTest) {
        this.rateLivingTest = rateLivingTest;
    }

    public void setRateRecord(NmdRateRecord rateRecord) {
        this.rateRecord = rateRecord;
    }

    public void setRateUpgrade(NmdRateUpgrade rateUpgrade) {
        this.rateUpgrade = rateUpgrade;
    }

    public NmdRateCheckUpgrade getRateCheckUpgrade() {
        return rateCheckUpgrade;
    }

    public int getMask() {
        return Mask;
    }

    public int getResv() {
        return Resv;
    }

    public NmdRateDiskTest getRateDiskTest() {
        return rateDiskTest;
    }

    public NmdRateFormatDisk getRateFormatDisk() {
        return rateFormatDisk;
    }

    public NmdRateLiving getRateLiving() {
        return rateLiving;
    }

    public NmdRateLivingTest getRateLivingTest() {
        return rateLivingTest;
    }

    public NmdRateRecord getRateRecord() {
        return rateRecord;
    }

    public NmdRateUpgrade getRateUpgrade() {
        return rateUpgrade;
    }

    /**
     * True when the matching bit is set; for example, Mask 0x03 makes isRateRecord and
     * isRateLiving true and isRateUpgrade false.
     */
    public boolean isRateRecord() {
        return isStatus(NmdRate_Record, Mask);
    }

    public boolean isRateLiving() {
        return isStatus(NmdRate_Living, Mask);
    }

    public boolean isRateUpgrade() {
        return isStatus(NmdRate_Upgrade, Mask);
    }

    public boolean isRateFormatDisk() {
        return isStatus(NmdRate_Format_Disk, Mask);
    }

    public boolean isRateDiskTest() {
        return isStatus(NmdRate_Disk_Test, Mask);
    }

    public boolean isRateLivingTestRate() {
        return isStatus(NmdRate_Living_Test, Mask);
    }

    public boolean isRateCheckUpgradeRate() {
        return isStatus(NmdRate_Check_Upgrade, Mask);
    }


    /**
     * Requires every bit of value to be present in mask; with single-bit constants this is a plain
     * bit test, e.g. 0x03 & 0x04 = 0, which differs from 0x04, so false.
     */
    private boolean isStatus(int value, int mask) {
        return (value == (mask & value));
    }

}
