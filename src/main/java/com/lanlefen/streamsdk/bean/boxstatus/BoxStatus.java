/*
 * Decodes a device status word as a set of flag bits. Each constant holds one bit, and each public
 * predicate tests its own bit through the shared isStatus helper. All methods are static and keep
 * no state, so callers pass in the raw int they received, and several flags can be true at once.
 */
package com.lanlefen.streamsdk.bean.boxstatus;

public class BoxStatus {
    /**
     * Every constant has exactly one bit set, so a predicate returns true whenever that bit is on,
     * whatever the other bits in the word are.
     */
    private static final int statusFirst = 0x0001;
    private static final int statusRecord = 0x0002;
    private static final int statusLiving = 0x0004;
    private static final int statusStreamer = 0x0008;
    private static final int statusRTMPReady = 0x0020;
    private static final int statusAPReady = 0x0040;
    private static final int statusDiskReady = 0x0010;
    private static final int statusMIC = 0x0100;
    private static final int statusPHONE = 0x0200;
    private static final int statusOutput = 0x0400;
    private static final int statusDiskTest = 0x1000;
    private static final int statusBlue = 0x2000;
    private static final int statusUpgrade = 0x4000;
    private static final int statusNetTest = 0x8000;
    private static final int statusPasswd = 0x1_0000;
    private static final int statusOccupied = 0x2_0000;
    private static final int statusFormatUSB = 0x10_0000;
    private static final int statusFormatSD = 0x20_0000;
    private static final int statusCheckUpgrade = 0x200_0000;
    private static final int statusReset = 0x400_0000;
    private static final int statusReboot = 0x800_0000;
    /**
     * The highest bit used is 0x2000_0000, which is below the int sign bit, so every mask here is
     * a positive int.
     */
    private static final int statusErrorSystem = 0x1000_0000;
    private static final int statusErrorDevice = 0x2000_0000;

    public static boolean isFirst(int status) {
        return isStatus(statusFirst, status);
    }

    public static boolean isRecord(int status) {
        return isStatus(statusRecord, status);
    }
    public static boolean isLiving(int status) {
        return isStatus(statusLiving, status);
    }
    public static boolean isStreamer(int status) {
        return isStatus(statusStreamer, status);
    }
    public static boolean isRTMPReady(int status) {
        return isStatus(statusRTMPReady, status);
    }
    public static boolean isAPReady(int status) {
        return isStatus(statusAPReady, status);
    }
    public static boolean isMIC(int status) {
        return isStatus(statusMIC, status);
    }
    public static boolean isPHONE(int status) {
        return isStatus(statusPHONE, status);
    }
    public static boolean isOutput(int status) {
        return isStatus(statusOutput, status);
    }
    public static boolean isDiskTest(int status) {
        return isStatus(statusDiskTest, status);
    }
    public static boolean isBlue(int status) {
        return isStatus(statusBlue, status);
    }
    public static boolean isUpgrade(int status) {
        return isStatus(statusUpgrade, status);
    }
    public static boolean isNetTest(int status) {
        return isStatus(statusNetTest, status);
    }
    public static boolean isPasswd(int status) {
        return isStatus(statusPasswd, status);
    }
    public static boolean isOccupied(int status) {
        return isStatus(statusOccupied, status);
    }
    public static boolean isFormatUsb(int status) {
        return isStatus(statusFormatUSB, status);
    }
    public static boolean isFormatSD(int status) {
        return isStatus(statusFormatSD, status);
    }
    public static boolean isErrorSystem(int status) {
        return isStatus(statusErrorSystem, status);
    }
    public static boolean isErrorDevice(int status) {
        return isStatus(statusErrorDevice, status);
    }
    public static boolean isCheckUpgrade(int status) {
        return isStatus(statusCheckUpgrade, status);
    }
    /**
     * isBoxResetAll and isBoxRebooting are the only predicates whose names don't match their
     * constants: they test statusReset and statusReboot.
     */
    public static boolean isBoxResetAll(int status) {
        return isStatus(statusReset, status);
    }
    public static boolean isBoxRebooting(int status) {
        return isStatus(statusReboot, status);
    }
    /**
     * ANDs status with condition and requires every bit of condition to survive. Example:
     * condition 0x0004 with status 0x0006 gives 0x0006 & 0x0004 = 0x0004, which equals condition,
     * so the result is true. With status 0x0003 the AND is 0, so the result is false. A condition
     * of 0 would always return true.
     */
    private static boolean isStatus(int condition, int status) {
        return (condition == (status & condition));
    }

}
