/*
 * Stand-in for one streaming box, which can't be had here (part of the box stand-in with
 * ShadowStreamJNI): who it is, how it is set up and what it is doing. All fields are guarded by
 * ShadowStreamJNI.LOCK; tests tweak a box through the setters and read it through the getters.
 */
package com.lanlefen.streamsdk.jni;

import org.robolectric.annotation.internal.DoNotInstrument;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@DoNotInstrument
public class StandInBox {

    // BoxStatus bits
    static final int ST_FIRST = 0x1, ST_RECORD = 0x2, ST_LIVING = 0x4, ST_STREAMER = 0x8,
            ST_DISK = 0x10, ST_RTMP = 0x20, ST_AP = 0x40, ST_DISK_TEST = 0x1000,
            ST_UPGRADE = 0x4000, ST_NET_TEST = 0x8000, ST_PASSWD = 0x1_0000,
            ST_OCCUPIED = 0x2_0000, ST_FORMAT_USB = 0x10_0000, ST_FORMAT_SD = 0x20_0000,
            ST_CHECK_UPGRADE = 0x200_0000, ST_RESET = 0x400_0000, ST_REBOOT = 0x800_0000;

    // indexes into a parameter block (NmdBoxParameter order)
    static final int P_AUTOSET = 0, P_W = 1, P_H = 2, P_DUR = 3, P_CODEC = 4, P_VBR = 5,
            P_SR = 6, P_ABR = 7, P_GOP = 8, P_FOURCC = 9, P_PROFILE = 10, P_CBR = 11, P_FULL = 12;

    static final int MAX_LIVINGS = 16;

    /** One streaming server entry (NmdBoxLiving). */
    @DoNotInstrument
    static final class Living {
        int id, type, auth, netMode, isUsed;
        String url = "", key = "", user = "", passwd = "", token = "", name = "", eventData = "";
    }

    // identity
    final String sn;
    String ethIp, wifiIp;
    final String configuredName;
    String productName = "StandIn Box";
    String hardwareVer = "1.0";
    int productId = 1, firmwareId = 1;
    String firmwareVer = "1.0.0";
    String availableFirmware = "";
    final long bornEpochSec = System.currentTimeMillis() / 1000;

    // switches a test can flip
    boolean present = true;
    long rebootUntil;                      // epoch ms; the box is away until then
    boolean heldByOther, silent, hasDisk = true, hasSd, hasSignal = true;

    // settings
    String name;
    String passcodeMd5;            // lower-case MD5 of the passcode ("" passcode when disabled)
    boolean passwdEnabled, firstTime;
    int autoTime;
    String timeZone;
    long clockOffsetMs;
    final int[][] params = new int[2][13];
    int recStream, liveStream, appStream;
    final int[] volume = new int[6];    // MIC en/gain, SPI en/gain, phone en/gain
    final int[] color = new int[4];     // contrast, brightness, saturation, hue
    int usbOption, sdOption, fileExt, timeUnit, separateMb, autoRec;
    String filePrefix, rootFold;
    final int[] ext = new int[4];       // isSSDP, isStartupRec, isStartupLive, isSignalLost
    int softAp, softApVisible;
    String softApSsid, softApPasswd;
    boolean apReady;
    int ethDhcp, wifiDhcp;
    String ethMask, ethRouter, ethDns, wifiMask, wifiRouter, wifiDns;
    final List<Living> livings = new ArrayList<>();
    int nextLivingId;

    // what the box is doing
    long recordStart, liveStart;           // epoch ms, 0 when off
    String recordBy = "", liveBy = "";
    int liveTicks;
    long usedKb = 2L * 1024 * 1024;        // 2 GB used on the USB disk
    long totalKb = 64L * 1024 * 1024;       // 64 GB disk unless setDiskSizeKb
    int lastRecStatus;
    String lockId = "", lockName = "";
    boolean formatting, formatSd;
    int formatPercent, formatResult = -10;
    String formatBy = "";
    boolean diskTesting;
    int diskTestPercent, diskTestResult = -10;
    String diskTestBy = "";
    boolean livingTesting;
    int livingTestPercent, livingTestResult = -10, livingTestTicks;
    String livingTestBy = "";
    boolean upgrading;
    int upgradeStep, upgradePercent, upgradeResult = -15;
    String upgradeBy = "";
    boolean checking;
    int checkResult = -10;
    String checkBy = "";
    boolean vumeter;
    boolean upgradeInfoShown = true;

    StandInBox(String sn, String ethIp, String wifiIp, String name, String passcode, boolean firstTime) {
        this.sn = sn == null ? "" : sn.trim();
        this.ethIp = clean(ethIp);
        this.wifiIp = clean(wifiIp);
        String last = this.sn.length() > 4 ? this.sn.substring(this.sn.length() - 4) : this.sn;
        this.configuredName = isEmpty(name) ? "Box-" + last : name.trim();
        restoreSettings();
        this.name = configuredName;
        this.firstTime = firstTime;
        setPasscodeMd5(isEmpty(passcode) ? null : md5Hex(passcode, false));
    }

    /** Default settings, as after "reset all settings" (name, passcode and network stay). */
    void restoreSettings() {
        autoTime = 1;
        timeZone = "UTC";
        clockOffsetMs = 0;
        params[0] = new int[]{0, 1920, 1080, 333333, 0, 8192, 48000, 128, 1, 0, 100, 0, 0};
        params[1] = new int[]{0, 1280, 720, 333333, 0, 2048, 48000, 128, 1, 0, 100, 0, 0};
        recStream = 0;
        liveStream = 0;
        appStream = 1;
        System.arraycopy(new int[]{0, 50, 1, 50, 1, 50}, 0, volume, 0, 6);
        System.arraycopy(new int[]{50, 50, 50, 50}, 0, color, 0, 4);
        usbOption = 1;
        sdOption = 0;
        fileExt = 0;
        timeUnit = 0;
        separateMb = 0;
        autoRec = 0;
        filePrefix = "REC";
        rootFold = "record";
        System.arraycopy(new int[]{1, 0, 0, 0}, 0, ext, 0, 4);
        softAp = 0;
        softApVisible = 1;
        softApSsid = "StandIn-" + sn;
        softApPasswd = "";
        apReady = false;
        ethDhcp = 1;
        wifiDhcp = 1;
        ethMask = "255.255.255.0";
        wifiMask = "255.255.255.0";
        ethRouter = ethDns = routerOf(ethIp);
        wifiRouter = wifiDns = routerOf(wifiIp);
        livings.clear();
        nextLivingId = 1;
    }

    /** md5 null or empty turns the passcode off (the box then keeps MD5("")). */
    void setPasscodeMd5(String md5) {
        passwdEnabled = !isEmpty(md5);
        passcodeMd5 = passwdEnabled ? md5.toLowerCase(Locale.ROOT) : md5Hex("", false);
    }

    /** Key handed out after a good login: MD5 of the passcode MD5, like the app's MD5(MD5(pwd)). */
    String key(boolean upperHex) {
        String base = upperHex ? passcodeMd5.toUpperCase(Locale.ROOT) : passcodeMd5;
        return md5Hex(base, upperHex);
    }

    boolean rebooting() {
        return System.currentTimeMillis() < rebootUntil;
    }

    boolean available() {
        return present && !rebooting();
    }

    boolean hasAddress(String ip) {
        return !isEmpty(ip) && (ip.equals(ethIp) || ip.equals(wifiIp));
    }

    boolean recording() {
        return recordStart > 0;
    }

    boolean living() {
        return liveStart > 0;
    }

    int statusBits() {
        int s = ST_STREAMER;
        if (firstTime) s |= ST_FIRST;
        if (recording()) s |= ST_RECORD;
        if (living()) s |= ST_LIVING | ST_RTMP;
        if (hasDisk) s |= ST_DISK;
        if (apReady || softAp == 1) s |= ST_AP;
        if (diskTesting) s |= ST_DISK_TEST;
        if (upgrading) s |= ST_UPGRADE;
        if (livingTesting) s |= ST_NET_TEST;
        if (passwdEnabled) s |= ST_PASSWD;
        if (heldByOther || !isEmpty(lockId)) s |= ST_OCCUPIED;
        if (formatting) s |= formatSd ? ST_FORMAT_SD : ST_FORMAT_USB;
        if (checking) s |= ST_CHECK_UPGRADE;
        if (rebooting()) s |= ST_REBOOT;
        return s;
    }

    /** What a restart ends: recording, live, tests, checks, the lock. */
    void stopJobs(long now) {
        usedKb = usedKbNow(now);
        recordStart = 0;
        liveStart = 0;
        formatting = false;
        diskTesting = false;
        livingTesting = false;
        checking = false;
        upgrading = false;
        vumeter = false;
        lockId = "";
        lockName = "";
    }

    int[] param(int index) {
        return params[index == 1 ? 1 : 0];
    }

    /** Bytes per second of the stream a job uses (kbps setting x 1024 / 8). */
    int bytesPerSec(int streamIndex) {
        return Math.max(1, param(streamIndex)[P_VBR]) * 128;
    }

    long usedKbNow(long now) {
        if (!recording()) return usedKb;
        return Math.min(totalKb, usedKb + (now - recordStart) * bytesPerSec(recStream) / 1000 / 1024);
    }

    Living living(int id) {
        for (Living l : livings) {
            if (l.id == id) return l;
        }
        return null;
    }

    int usedLivings() {
        int n = 0;
        for (Living l : livings) {
            if (l.isUsed == 1) n++;
        }
        return n;
    }

    /** Box clock: "yyyy-MM-dd HH:mm:ss" in its own time zone. */
    String currentTime(long now) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone(timeZone));
        return f.format(now + clockOffsetMs);
    }

    /** Sets the clock from "yyyy-MM-dd HH:mm:ss" in the zone; false when the text is not a date. */
    boolean setClock(int auto, String time, String zone, long now) {
        String z = isEmpty(zone) ? timeZone : zone.trim();
        long offset = 0;
        if (auto != 1 && !isEmpty(time) && !"0".equals(time.trim())) {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone(z));
            f.setLenient(false);
            try {
                offset = f.parse(time.trim()).getTime() - now;
            } catch (ParseException e) {
                return false;
            }
        }
        autoTime = auto == 1 ? 1 : 0;
        timeZone = z;
        clockOffsetMs = offset;
        return true;
    }

    /** Player format record: 11 ints, video from the app stream parameters, AAC stereo audio. */
    int[] playerFormat() {
        int[] p = param(appStream);
        int duration = p[P_DUR] > 0 ? p[P_DUR] : 333333;
        int fps = Math.max(1, Math.round(10_000_000f / duration));
        int gop = Math.max(1, p[P_GOP]) * fps;
        int sampleRate = p[P_SR] > 0 ? p[P_SR] : 48000;
        return new int[]{p[P_W], p[P_H], 0, duration, p[P_VBR], gop, 0, 2, sampleRate, 1024, p[P_ABR]};
    }

    // ---- for tests: switches (they push a status change to a connected client) ----

    public StandInBox setHeldByOther(boolean held) {
        synchronized (ShadowStreamJNI.LOCK) {
            heldByOther = held;
        }
        ShadowStreamJNI.statusChanged(this);
        return this;
    }

    /** A silent box takes requests but never answers them (it still comes online and pushes). */
    public StandInBox setSilent(boolean s) {
        synchronized (ShadowStreamJNI.LOCK) {
            silent = s;
        }
        return this;
    }

    public StandInBox setDisk(boolean usb) {
        synchronized (ShadowStreamJNI.LOCK) {
            hasDisk = usb;
        }
        ShadowStreamJNI.statusChanged(this);
        return this;
    }

    public StandInBox setSdCard(boolean sd) {
        synchronized (ShadowStreamJNI.LOCK) {
            hasSd = sd;
        }
        ShadowStreamJNI.statusChanged(this);
        return this;
    }

    public StandInBox setSignal(boolean signal) {
        synchronized (ShadowStreamJNI.LOCK) {
            hasSignal = signal;
        }
        ShadowStreamJNI.statusChanged(this);
        return this;
    }

    /** Identity as the box reports it in NmdBoxInfo (takes effect on the next 204/7). */
    public StandInBox setProduct(String productName, int productId, int firmwareId, String firmwareVer) {
        synchronized (ShadowStreamJNI.LOCK) {
            if (productName != null) this.productName = productName;
            this.productId = productId;
            this.firmwareId = firmwareId;
            if (firmwareVer != null) this.firmwareVer = firmwareVer;
        }
        return this;
    }

    /** Firmware a check (control 162) finds and an upgrade (111) installs; "" = none. */
    public StandInBox setAvailableFirmware(String version) {
        synchronized (ShadowStreamJNI.LOCK) {
            availableFirmware = version == null ? "" : version;
        }
        return this;
    }

    // ---- for tests: reads ----

    public String getSn() {
        return sn;
    }

    public String getEthIp() {
        synchronized (ShadowStreamJNI.LOCK) {
            return ethIp;
        }
    }

    public String getWifiIp() {
        synchronized (ShadowStreamJNI.LOCK) {
            return wifiIp;
        }
    }

    public String getName() {
        synchronized (ShadowStreamJNI.LOCK) {
            return name;
        }
    }

    public int getStatusBits() {
        synchronized (ShadowStreamJNI.LOCK) {
            return statusBits();
        }
    }

    public boolean isFirstTime() {
        synchronized (ShadowStreamJNI.LOCK) {
            return firstTime;
        }
    }

    public boolean isRecording() {
        synchronized (ShadowStreamJNI.LOCK) {
            return recording();
        }
    }

    public boolean isLiving() {
        synchronized (ShadowStreamJNI.LOCK) {
            return living();
        }
    }

    public boolean isPasscodeEnabled() {
        synchronized (ShadowStreamJNI.LOCK) {
            return passwdEnabled;
        }
    }

    /** Lower-case MD5 of the current passcode. */
    public String getPasscodeMd5() {
        synchronized (ShadowStreamJNI.LOCK) {
            return passcodeMd5;
        }
    }

    /** The client id holding the lock, "" when free (a lock marked held-by-other is not here). */
    public String getLockHolder() {
        synchronized (ShadowStreamJNI.LOCK) {
            return lockId;
        }
    }

    public int getServerCount() {
        synchronized (ShadowStreamJNI.LOCK) {
            return livings.size();
        }
    }

    public String getFirmwareVer() {
        synchronized (ShadowStreamJNI.LOCK) {
            return firmwareVer;
        }
    }

    /** A copy of parameter block 0 (main) or 1 (sub), in NmdBoxParameter order. */
    public int[] getParameter(int index) {
        synchronized (ShadowStreamJNI.LOCK) {
            return param(index).clone();
        }
    }

    // ---- helpers ----

    static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    static String clean(String s) {
        return s == null ? "" : s.trim();
    }

    /** x.y.z.1 for an IPv4 address, "" otherwise. */
    static String routerOf(String ip) {
        if (!isIpv4(ip)) return "";
        return ip.substring(0, ip.lastIndexOf('.')) + ".1";
    }

    static boolean isIpv4(String ip) {
        if (ip == null) return false;
        String[] parts = ip.trim().split("\\.", -1);
        if (parts.length != 4) return false;
        for (String p : parts) {
            if (p.isEmpty() || p.length() > 3 || !p.chars().allMatch(Character::isDigit)) return false;
            if (Integer.parseInt(p) > 255) return false;
        }
        return true;
    }

    static boolean isMd5(String s) {
        return s != null && s.length() == 32 && s.chars().allMatch(c -> Character.digit(c, 16) >= 0);
    }

    static String md5Hex(String text, boolean upper) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format(upper ? "%02X" : "%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- added for the storage and firmware update screens ----

    boolean diskBroken;            // the USB disk reports 6 (unusable) and can't be formatted
    long boxCap = 1;               // NmdBoxInfo.BoxCap; bit 0: the box checks and upgrades by itself
    String upgradeUrl = "";        // package URL of the last upgrade request ("" = the box's own)
    int downloadError;             // result a download ends with (0: the download works)

    /** A faulty USB disk: status 6 (unusable), a format request fails (RET_ERR_DEVICE). */
    public StandInBox setDiskBroken(boolean broken) {
        synchronized (ShadowStreamJNI.LOCK) {
            diskBroken = broken;
        }
        ShadowStreamJNI.statusChanged(this);
        return this;
    }

    /** Whether the box checks for firmware itself (BoxCap bit 0; takes effect on the next 204/7). */
    public StandInBox setUpgradeByBox(boolean byBox) {
        synchronized (ShadowStreamJNI.LOCK) {
            boxCap = byBox ? boxCap | 1 : boxCap & ~1L;
        }
        return this;
    }

    /** Downloads of the firmware package fail with this result (e.g. -21 RET_ERR_NETWORK); 0 = they work. */
    public StandInBox setDownloadError(int result) {
        synchronized (ShadowStreamJNI.LOCK) {
            downloadError = result;
        }
        return this;
    }

    /** The package URL the app gave with its last accepted upgrade request. */
    public String getUpgradeUrl() {
        synchronized (ShadowStreamJNI.LOCK) {
            return upgradeUrl;
        }
    }

    // ---- identify (control 123) ----

    int identified;

    /** How many times the app asked the box to identify itself. */
    public int getIdentifyCount() {
        synchronized (ShadowStreamJNI.LOCK) {
            return identified;
        }
    }

    // ---- for the settings screens: a mobile uplink and settings locked on the box ----

    /** Mobile uplink address in the status Net block, "" = none (sent with the next 204/8). */
    String mobileIp = "";
    /** NmdBoxSetting.IsSettings: 1 while the box forbids changing its settings. */
    int isSettings;

    public StandInBox setMobileNet(String ip) {
        synchronized (ShadowStreamJNI.LOCK) {
            mobileIp = clean(ip);
        }
        return this;
    }

    /** The box forbids (or allows again) changing its settings; pushes the setting change. */
    public StandInBox setSettingsForbidden(boolean forbidden) {
        synchronized (ShadowStreamJNI.LOCK) {
            isSettings = forbidden ? 1 : 0;
        }
        ShadowStreamJNI.settingChanged(this, StandInPayloads.SET_SETTINGS);
        return this;
    }

    public int getAutoTime() {
        synchronized (ShadowStreamJNI.LOCK) {
            return autoTime;
        }
    }

    public String getTimeZone() {
        synchronized (ShadowStreamJNI.LOCK) {
            return timeZone;
        }
    }

    /** The box clock, "yyyy-MM-dd HH:mm:ss" in its own time zone. */
    public String getClock() {
        synchronized (ShadowStreamJNI.LOCK) {
            return currentTime(System.currentTimeMillis());
        }
    }

    /** {record stream, live stream, app stream}, each 0 main / 1 sub. */
    public int[] getStreams() {
        synchronized (ShadowStreamJNI.LOCK) {
            return new int[]{recStream, liveStream, appStream};
        }
    }

    public int getAutoRec() {
        synchronized (ShadowStreamJNI.LOCK) {
            return autoRec;
        }
    }

    /** {enabled on boot, SSID visible} and the SSID and password of the soft AP. */
    public int[] getSoftApFlags() {
        synchronized (ShadowStreamJNI.LOCK) {
            return new int[]{softAp, softApVisible};
        }
    }

    public String getSoftApPasswd() {
        synchronized (ShadowStreamJNI.LOCK) {
            return softApPasswd;
        }
    }

    /** {usb option, sd option, file ext, time unit, split MB}. */
    public int[] getRecordOptions() {
        synchronized (ShadowStreamJNI.LOCK) {
            return new int[]{usbOption, sdOption, fileExt, timeUnit, separateMb};
        }
    }

    public String getFilePrefix() {
        synchronized (ShadowStreamJNI.LOCK) {
            return filePrefix;
        }
    }

    public boolean isApReady() {
        synchronized (ShadowStreamJNI.LOCK) {
            return apReady;
        }
    }

    /** {dhcp, ip, mask, router, dns} of the Ethernet port. */
    public String[] getEthNet() {
        synchronized (ShadowStreamJNI.LOCK) {
            return new String[]{String.valueOf(ethDhcp), ethIp, ethMask, ethRouter, ethDns};
        }
    }

    // ---- for tests: the USB disk's fill and write speed, the last recording's result ----

    /** Write speed of the USB disk in bytes/s, as the box measured it (NmdDisk WriteBps). */
    int diskWriteBps = 60 * 1024 * 1024;

    /** KB used on the USB disk (64 GB unless setDiskSizeKb); a full disk reports disk status 3 (no space). */
    public StandInBox setDiskUsedKb(long kb) {
        synchronized (ShadowStreamJNI.LOCK) {
            usedKb = Math.max(0, Math.min(totalKb, kb));
        }
        ShadowStreamJNI.statusChanged(this);
        return this;
    }

    /** Size of the USB disk in KB. */
    public StandInBox setDiskSizeKb(long kb) {
        synchronized (ShadowStreamJNI.LOCK) {
            totalKb = kb;
        }
        ShadowStreamJNI.statusChanged(this);
        return this;
    }

    public StandInBox setDiskWriteSpeed(int bytesPerSec) {
        synchronized (ShadowStreamJNI.LOCK) {
            diskWriteBps = bytesPerSec;
        }
        ShadowStreamJNI.statusChanged(this);
        return this;
    }

    /** How the last recording ended (NmdBoxStatus LastRecStatus, e.g. -16 USB disk full); 0 = fine. */
    public StandInBox setLastRecStatus(int code) {
        synchronized (ShadowStreamJNI.LOCK) {
            lastRecStatus = code;
        }
        ShadowStreamJNI.statusChanged(this);
        return this;
    }
}
