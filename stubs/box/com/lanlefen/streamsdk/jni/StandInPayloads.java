/*
 * Part of the box stand-in (the boxes and their native library can't be had here): builds the
 * bytes ShadowStreamJNI sends, the box structs the app parses (little-endian ints, fixed-width
 * NUL-padded UTF-8 strings, 64-bit fields kept below 2^31) and the media the player gets (format
 * record, H.264 Annex-B access units, ADTS AAC frames, 16-byte frame ext).
 */
package com.lanlefen.streamsdk.jni;

import org.robolectric.annotation.internal.DoNotInstrument;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

@DoNotInstrument
final class StandInPayloads {

    static final int KEY_SIZE = 68, INFO_SIZE = 2344, STATUS_SIZE = 19592, SETTING_SIZE = 42488,
            RATE_SIZE = 628;

    // NmdBoxStatus masks
    static final int STATUS_MAIN = 0x10, STATUS_SIGNAL = 0x20, STATUS_NET = 0x40;
    // NmdBoxSetting masks
    static final int SET_NAME = 0x1_0000, SET_PASSWD = 0x2_0000, SET_DATE = 0x4_0000,
            SET_PARAMETER = 0x8_0000, SET_WIFI = 0x10_0000, SET_ETH = 0x20_0000, SET_AP = 0x40_0000,
            SET_VOLUME = 0x80_0000, SET_LIVING = 0x100_0000, SET_SETTINGS = 0x200_0000,
            SET_COLOR = 0x400_0000, SET_RECORD = 0x1000_0000, SET_EXT = 0x2000_0000,
            SET_SOFTAP = 0x4000_0000, SET_ALL = 0x77FF_0000;
    // NmdBoxRate masks
    static final int RATE_RECORD = 0x01, RATE_LIVING = 0x02, RATE_UPGRADE = 0x04, RATE_FORMAT = 0x08,
            RATE_DISK_TEST = 0x10, RATE_LIVING_TEST = 0x20, RATE_CHECK = 0x40;

    private StandInPayloads() {
    }

    /** Little-endian writer at absolute offsets. */
    @DoNotInstrument
    static final class Le {
        final ByteBuffer b;

        Le(int size) {
            b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        }

        Le i32(int at, int v) {
            b.putInt(at, v);
            return this;
        }

        /** Sizes and times, never below 0. */
        Le i64(int at, long v) {
            b.putLong(at, Math.max(0, v));
            return this;
        }

        Le f32(int at, float v) {
            b.putFloat(at, v);
            return this;
        }

        /** UTF-8, cut to the field width on a character boundary, NUL-padded. */
        Le str(int at, int width, String s) {
            if (s == null) return this;
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            int n = Math.min(width, bytes.length);
            while (n < bytes.length && n > 0 && (bytes[n] & 0xC0) == 0x80) n--;
            for (int i = 0; i < n; i++) b.put(at + i, bytes[i]);
            return this;
        }

        byte[] bytes() {
            return b.array();
        }
    }

    static byte[] i32(int v) {
        return new Le(4).i32(0, v).bytes();
    }

    static byte[] key(String key, int data) {
        return new Le(KEY_SIZE).str(0, 64, key).i32(64, data).bytes();
    }

    static byte[] online(StandInBox box, long now) {
        ByteBuffer all = ByteBuffer.allocate(INFO_SIZE + STATUS_SIZE + SETTING_SIZE);
        all.put(info(box));
        all.put(status(box, STATUS_MAIN | STATUS_SIGNAL | STATUS_NET, now));
        all.put(setting(box, SET_ALL, now));
        return all.array();
    }

    // ---- NmdBoxInfo ----

    static byte[] info(StandInBox box) {
        Le w = new Le(INFO_SIZE);
        w.str(0, 16, box.sn).str(16, 16, box.hardwareVer).str(32, 32, box.productName).str(64, 32, box.name);
        w.i32(96, box.productId).i32(100, box.firmwareId).i64(104, box.boxCap).str(112, 16, box.firmwareVer);
        mac(w, 128, box.sn + "/blue");
        mac(w, 144, box.sn + "/eth");
        mac(w, 160, box.sn + "/wifi");
        for (int at = 176; at <= 208; at += 16) {   // HDMI, Mic, Phone: Min, Max, Default, resv
            w.f32(at, 0f).f32(at + 4, 100f).f32(at + 8, 50f);
        }
        w.i64(224, box.bornEpochSec);
        int[][] res = {{1920, 1080}, {1280, 720}, {960, 540}, {640, 360}};
        for (int i = 0; i < res.length; i++) {
            w.i32(232 + i * 8, res[i][0]).i32(236 + i * 8, res[i][1]);
        }
        caps(w, 488, 16, new Object[]{"60 FPS", 166666, "50 FPS", 200000, "30 FPS", 333333, "25 FPS", 400000});
        caps(w, 808, 16, new Object[]{"20 Mbps", 20480, "12 Mbps", 12288, "8 Mbps", 8192, "4 Mbps", 4096,
                "2 Mbps", 2048, "1 Mbps", 1024});
        caps(w, 1128, 16, new Object[]{"Baseline", 66, "Main", 77, "High", 100, "HEVC Main", 1});
        caps(w, 1208, 16, new Object[]{"1 s", 1, "2 s", 2, "3 s", 3, "5 s", 5});
        caps(w, 1528, 16, new Object[]{"VBR", 0, "CBR", 1});
        caps(w, 1688, 32, new Object[]{"Limited", 0, "Full", 1});
        caps(w, 1760, 16, new Object[]{"64 Kbps", 64, "96 Kbps", 96, "128 Kbps", 128, "192 Kbps", 192,
                "256 Kbps", 256});
        caps(w, 1920, 32, new Object[]{"H.264", 0, "H.265", 1});
        caps(w, 1992, 32, new Object[]{"10 min", 10, "30 min", 30, "60 min", 60});
        for (int at = 2280; at < 2344; at += 16) {  // Contrast, Brightness, Saturation, Hue
            w.i32(at, 0).i32(at + 4, 100).i32(at + 8, 50);
        }
        return w.bytes();
    }

    /** {char[n] Name, i32 Value} entries from name/value pairs. */
    private static void caps(Le w, int at, int nameLen, Object[] pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            int off = at + (i / 2) * (nameLen + 4);
            w.str(off, nameLen, (String) pairs[i]).i32(off + nameLen, (Integer) pairs[i + 1]);
        }
    }

    /** 6 slots of 2 hex chars, a locally administered address derived from the seed. */
    private static void mac(Le w, int at, String seed) {
        String h = StandInBox.md5Hex(seed, true);
        w.str(at, 2, "02");
        for (int i = 1; i < 6; i++) w.str(at + i * 2, 2, h.substring(i * 2, i * 2 + 2));
    }

    // ---- NmdBoxStatus ----

    static byte[] status(StandInBox box, int mask, long now) {
        Le w = new Le(STATUS_SIZE);
        w.i32(0, box.statusBits()).i32(4, mask);
        w.i64(8, box.recording() ? now - box.recordStart : 0);
        w.i64(16, box.living() ? now - box.liveStart : 0);
        boolean mine = !box.lockId.isEmpty();
        String holderId = mine ? box.lockId : box.heldByOther ? "other-client" : "";
        String holderName = mine ? box.lockName : box.heldByOther ? "Other phone" : "";
        w.str(24, 64, holderId).str(88, 64, holderName);
        if (box.hasDisk) {
            long used = box.usedKbNow(now);
            disk(w, 152, box.diskBroken ? 6 : used >= box.totalKb ? 3 : 1, box.totalKb, used, "/dev/sda1", "/mnt/usb", "USB Disk",
                    (box.totalKb - used) * 1024 / box.bytesPerSec(box.recStream));
            w.i32(152 + 296, box.diskWriteBps);
        }
        int[] sig = box.hasSignal
                ? new int[]{1, 1920, 1080, 0, 333333, 0, 2200, 1125, 192, 41, 16, 9, 0, 0, 2, 48000, 1, 16}
                : new int[18];
        for (int i = 0; i < 18; i++) w.i32(464 + i * 4, sig[i]);
        int n = 536;    // Net
        if (!box.wifiIp.isEmpty()) {
            w.str(n, 32, "StandIn-WiFi").str(n + 32, 16, box.wifiIp).str(n + 48, 16, box.wifiMask)
                    .str(n + 64, 64, box.wifiRouter).str(n + 128, 64, box.wifiDns).i32(n + 352, -45);
        }
        w.str(n + 192, 16, box.ethIp);
        if (!box.ethIp.isEmpty()) {
            w.str(n + 208, 16, box.ethMask).str(n + 224, 64, box.ethRouter).str(n + 288, 64, box.ethDns);
        }
        if (!box.mobileIp.isEmpty()) {
            w.str(n + 624, 16, box.mobileIp).str(n + 640, 16, "255.255.255.0")
                    .str(n + 656, 64, StandInBox.routerOf(box.mobileIp)).str(n + 720, 64, StandInBox.routerOf(box.mobileIp));
        }
        w.i32(n + 912, box.ethDhcp).i32(n + 916, box.wifiDhcp);
        w.i32(1464, box.lastRecStatus);
        if (box.upgradeInfoShown && !box.availableFirmware.isEmpty()) {
            w.i32(1468, 32 * 1024 * 1024).str(1472, 32, box.availableFirmware)
                    .str(1504, 32, box.currentTime(now).substring(0, 10));
            w.str(1536, 32, box.availableFirmware).str(1568, 2048, "Stand-in firmware##Fixes");
        }
        if (mine || box.heldByOther) {
            w.str(18176, 64, holderId).str(18240, 64, holderName);
        }
        if (box.hasSd) {
            disk(w, 19200, 1, 32L * 1024 * 1024, 0, "/dev/mmcblk0p1", "/mnt/sd", "SD Card",
                    32L * 1024 * 1024 * 1024 / box.bytesPerSec(box.recStream));
        }
        return w.bytes();
    }

    private static void disk(Le w, int at, int state, long totalKb, long usedKb, String dev, String mount,
                             String name, long freeSec) {
        w.i32(at, state).i64(at + 8, totalKb).i64(at + 16, usedKb).i64(at + 24, totalKb - usedKb);
        w.i32(at + 32, 4096).i32(at + 36, (int) (usedKb * 100 / Math.max(1, totalKb)));
        w.str(at + 40, 64, dev).str(at + 104, 64, "exfat").str(at + 168, 64, mount).str(at + 232, 64, name);
        w.i32(at + 296, 60 * 1024 * 1024).i32(at + 300, 80 * 1024 * 1024).i64(at + 304, freeSec);
    }

    // ---- NmdBoxSetting ----

    static byte[] setting(StandInBox box, int mask, long now) {
        Le w = new Le(SETTING_SIZE);
        w.i32(0, mask);
        w.i32(16, 1).str(32, 32, box.name);
        w.i32(64, box.passwdEnabled ? 1 : 0);
        if (box.passwdEnabled) {
            boolean up = ShadowStreamJNI.upperHex;
            w.str(68, 44, up ? box.passcodeMd5.toUpperCase(java.util.Locale.ROOT) : box.passcodeMd5).str(112, 64, box.key(up));
        }
        w.i32(176, box.autoTime).i32(180, 0).str(192, 48, box.timeZone).str(240, 48, box.currentTime(now));
        param(w, 288, box.param(0));
        net(w, 340, 2, box.wifiDhcp, box.wifiIp, box.wifiMask, box.wifiRouter, box.wifiDns);
        net(w, 516, 1, box.ethDhcp, box.ethIp, box.ethMask, box.ethRouter, box.ethDns);
        w.str(868, 64, box.softApSsid).str(932, 64, box.softApPasswd).i32(996, box.softApPasswd.isEmpty() ? 0 : 3);
        for (int i = 0; i < 6; i++) w.i32(1012 + i * 4, box.volume[i]);
        if (!box.livings.isEmpty()) living(w, 1044, box.livings.get(0));
        w.i32(3440, 2);
        param(w, 3444, box.param(0));
        param(w, 3496, box.param(1));
        w.i32(3548, box.livings.size());
        for (int i = 0; i < box.livings.size() && i < StandInBox.MAX_LIVINGS; i++) {
            living(w, 3552 + i * 2396, box.livings.get(i));
        }
        w.i32(41888, box.recStream).i32(41892, box.liveStream).i32(41896, box.appStream).i32(41900, box.isSettings);
        for (int i = 0; i < 4; i++) w.i32(41904 + i * 4, box.color[i]);
        w.i32(41920, box.usbOption).i32(41924, box.sdOption).i32(41928, box.fileExt).i32(41932, box.timeUnit)
                .i32(41936, box.separateMb).i32(41940, box.autoRec)
                .str(41952, 128, box.filePrefix).str(42080, 256, box.rootFold);
        for (int i = 0; i < 4; i++) w.i32(42336 + i * 4, box.ext[i]);
        w.i32(42352, box.softAp).i32(42356, box.softApVisible).str(42360, 64, box.softApSsid)
                .str(42424, 64, box.softApPasswd);
        return w.bytes();
    }

    private static void param(Le w, int at, int[] p) {
        for (int i = 0; i < 13; i++) w.i32(at + i * 4, p[i]);
    }

    private static void net(Le w, int at, int type, int dhcp, String ip, String mask, String router, String dns) {
        if (ip.isEmpty()) return;
        w.i32(at, type).i32(at + 4, dhcp).str(at + 16, 16, ip).str(at + 32, 16, mask)
                .str(at + 48, 64, router).str(at + 112, 64, dns);
    }

    private static void living(Le w, int at, StandInBox.Living l) {
        w.str(at, 256, l.url).str(at + 256, 256, l.key).str(at + 512, 256, l.user).str(at + 768, 256, l.passwd);
        w.i32(at + 1024, l.auth).i32(at + 1028, l.type).i32(at + 1032, 3).i32(at + 1040, l.isUsed);
        w.str(at + 1044, 256, l.token).i32(at + 1300, l.netMode).i32(at + 1304, l.id)
                .str(at + 1308, 64, l.name).str(at + 1372, 1024, l.eventData);
    }

    // ---- NmdBoxRate ----

    static byte[] rate(StandInBox box, int mask, long now) {
        Le w = new Le(RATE_SIZE);
        w.i32(0, mask);
        int recBps = box.bytesPerSec(box.recStream);
        long usedKb = box.usedKbNow(now);
        long freeKb = box.totalKb - usedKb;
        if (box.recording()) {
            w.i64(8, now - box.recordStart).i64(16, freeKb).i64(24, usedKb);
            w.i32(32, recBps).i32(36, recBps).i32(40, 0);
            w.i32(116, (int) Math.min(Integer.MAX_VALUE, freeKb * 1024 / recBps));
        }
        if (box.living()) {
            int liveBps = box.bytesPerSec(box.liveStream);
            int result = box.liveTicks > 1 ? 22 : 23;
            w.i32(44, liveBps).i64(48, now - box.liveStart).i32(56, liveBps).i32(60, result);
            if (box.usedLivings() > 1) w.i32(120, liveBps).i32(124, result);
        }
        w.i32(64, box.upgradeStep).i32(68, box.upgradePercent).i32(72, box.upgradeResult);
        w.i32(80, box.formatPercent).i32(84, box.formatResult);
        int testBps = box.diskTestResult == 2 || box.diskTestResult == 0 ? 1 : 0;
        w.i32(88, box.diskTestPercent).i32(92, testBps * 80 * 1024 * 1024).i32(96, testBps * box.diskWriteBps)
                .i32(100, box.diskTestResult);
        int upBps = box.livingTestResult == 22 || box.livingTestResult == 0 ? 2 * 1024 * 1024 : 0;
        w.i32(104, box.livingTestPercent).i32(108, upBps).i32(112, box.livingTestResult);
        w.i32(128, box.checkResult);
        w.str(144, 64, box.recording() ? box.recordBy : "").str(208, 64, box.living() ? box.liveBy : "")
                .str(272, 64, box.upgradeBy).str(336, 64, box.formatBy).str(400, 64, box.diskTestBy)
                .str(464, 64, box.livingTestBy).str(528, 64, box.checkBy);
        if (box.hasSd) {
            w.i64(592, 32L * 1024 * 1024).i64(600, 0);
        }
        return w.bytes();
    }

    // ---- player ----

    /** 11 LE ints: video Width, Height, Codec, FrameDuration, Bitrate, GOPSize; audio Codec,
     * Channels, Samplerate, SamplePerFrame, Bitrate. */
    static byte[] format(int[] f) {
        Le w = new Le(44);
        for (int i = 0; i < 11; i++) w.i32(i * 4, f[i]);
        return w.bytes();
    }

    /** Frame ext: i32 Type (1 IDR, 4 P, 5 AAC), i32 Size, i64 epoch ms. */
    static ByteBuffer ext(int type, int size, long epochMs) {
        ByteBuffer b = ByteBuffer.allocateDirect(16).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(type).putInt(size).putLong(epochMs).flip();
        return b;
    }

    /** MSB-first bit writer for H.264 / AAC syntax. */
    @DoNotInstrument
    static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int cur, n;

        Bits u(int bits, long value) {
            for (int i = bits - 1; i >= 0; i--) {
                cur = (cur << 1) | (int) ((value >> i) & 1);
                if (++n == 8) {
                    out.write(cur);
                    cur = 0;
                    n = 0;
                }
            }
            return this;
        }

        Bits ue(int v) {
            long x = (long) v + 1;
            int len = 64 - Long.numberOfLeadingZeros(x);
            return u(len - 1, 0).u(len, x);
        }

        Bits se(int v) {
            return ue(v <= 0 ? -2 * v : 2 * v - 1);
        }

        /** rbsp_trailing_bits: a 1 then zeros to the byte boundary. */
        Bits trailing() {
            u(1, 1);
            while (n != 0) u(1, 0);
            return this;
        }

        Bits align() {
            while (n != 0) u(1, 0);
            return this;
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }

    /** Start code, NAL header, then the RBSP with emulation prevention bytes. */
    private static void nal(ByteArrayOutputStream au, int header, byte[] rbsp) {
        au.write(0);
        au.write(0);
        au.write(0);
        au.write(1);
        au.write(header);
        int zeros = 0;
        for (byte b : rbsp) {
            int v = b & 0xFF;
            if (zeros >= 2 && v <= 3) {
                au.write(3);
                zeros = 0;
            }
            au.write(v);
            zeros = v == 0 ? zeros + 1 : 0;
        }
    }

    private static int mbs(int pixels) {
        return (Math.max(16, pixels) + 15) / 16;
    }

    /**
     * Constrained-baseline H.264 access unit for width x height. A key frame is SPS + PPS + an IDR
     * slice of flat grey I16x16 macroblocks; other frames are a P slice with every macroblock
     * skipped. frameNum counts frames since the last IDR.
     */
    static byte[] h264(int width, int height, boolean key, int frameNum, int idrId) {
        int mbW = mbs(width), mbH = mbs(height), count = mbW * mbH;
        ByteArrayOutputStream au = new ByteArrayOutputStream();
        if (key) {
            Bits sps = new Bits().u(8, 66).u(8, 0xC0).u(8, count <= 1620 ? 32 : count <= 8192 ? 42 : 51)
                    .ue(0).ue(0).ue(2).ue(1).u(1, 0).ue(mbW - 1).ue(mbH - 1).u(1, 1).u(1, 1);
            int cropRight = (mbW * 16 - width) / 2, cropBottom = (mbH * 16 - height) / 2;
            if (width > 0 && height > 0 && (cropRight > 0 || cropBottom > 0)) {
                sps.u(1, 1).ue(0).ue(Math.max(0, cropRight)).ue(0).ue(Math.max(0, cropBottom));
            } else {
                sps.u(1, 0);
            }
            sps.u(1, 0).trailing();
            nal(au, 0x67, sps.bytes());
            Bits pps = new Bits().ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0)
                    .se(0).se(0).se(0).u(1, 1).u(1, 0).u(1, 0).trailing();
            nal(au, 0x68, pps.bytes());
            // slice header: first_mb, type I, pps, frame_num, idr_pic_id, ref marking, qp delta, no deblock
            Bits idr = new Bits().ue(0).ue(7).ue(0).u(4, 0).ue(idrId & 0xFFFF).u(1, 0).u(1, 0).se(0).ue(1);
            for (int i = 0; i < count; i++) {
                // mb_type I_16x16_2_0_0 (DC), chroma DC, qp delta 0, empty DC block
                idr.ue(3).ue(0).se(0).u(1, 1);
            }
            nal(au, 0x65, idr.trailing().bytes());
        } else {
            Bits p = new Bits().ue(0).ue(5).ue(0).u(4, frameNum & 0xF).u(1, 0).u(1, 0).u(1, 0).se(0).ue(1)
                    .ue(count).trailing();
            nal(au, 0x41, p.bytes());
        }
        return au.toByteArray();
    }

    /** One ADTS-headed AAC-LC frame of silence (1024 samples), 1 or 2 channels. */
    static byte[] aac(int sampleRate, int channels) {
        int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000};
        int sf = 3;
        for (int i = 0; i < rates.length; i++) {
            if (rates[i] == sampleRate) sf = i;
        }
        int ch = channels == 1 ? 1 : 2;
        Bits raw = new Bits().u(3, ch == 1 ? 0 : 1).u(4, 0);     // SCE or CPE, tag 0
        if (ch == 2) raw.u(1, 0);                                // common_window 0
        for (int c = 0; c < ch; c++) {
            // global_gain, ics_info (long window, max_sfb 0, no prediction), no pulse/tns/gain control
            raw.u(8, 100).u(1, 0).u(2, 0).u(1, 0).u(6, 0).u(1, 0).u(3, 0);
        }
        byte[] body = raw.u(3, 7).align().bytes();               // END
        int len = 7 + body.length;
        Bits adts = new Bits().u(12, 0xFFF).u(1, 0).u(2, 0).u(1, 1).u(2, 1).u(4, sf).u(1, 0).u(3, ch)
                .u(1, 0).u(1, 0).u(1, 0).u(1, 0).u(13, len).u(11, 0x7FF).u(2, 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(adts.bytes());
        out.writeBytes(body);
        return out.toByteArray();
    }
}
