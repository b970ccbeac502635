/*
 * Gathers the fixed UUIDs and two-byte codes of the box's Bluetooth LE protocol, plus helpers that
 * turn advert and reply bytes into numbers and addresses. Services and characteristics are built
 * from 16-bit ids on the Bluetooth base UUID. Each request code has a matching response code with
 * the high bit of its first byte set (0x01 is answered by 0x81, 0x05 by 0x85), so a reply can be
 * paired with its request. Every decode helper masks each byte with 0xff because Java bytes are
 * signed.
 */
package com.lanlefen.ultrastream.manager.found.bluetooth;

import java.util.UUID;

/**
 * The box's BLE protocol: advertised service, GATT services and characteristics, and the 2-byte
 * command codes written to / read back from the characteristics. Multi-byte numbers on the wire
 * are little-endian (lowest byte first).
 *
 * Scan record of a box (read by BizBlueTooth.readScanRecode): [10..11] vid 0x2935 and [12..13]
 * pid 0x0808, both little-endian; [14] = 1; [15],[16] version 1.0; [21..24] eth IPv4 and [25..28]
 * wifi IPv4, each with the last octet first; the advertised device name is the SN.
 */
public final class BleConstant {

    private BleConstant() {
    }

    /**
     * Bluetooth base UUID with a 16-bit id: 0000xxxx-0000-1000-8000-00805f9b34fb.
     */
    private static UUID fromShort(int id) {
        // The & 0xffff keeps 16 bits and %04x pads to four lowercase hex digits, so
        // fromShort(0xFFA0) puts "ffa0" into the base UUID. Any higher bits of a larger int are
        // dropped.
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id & 0xffff));
    }

    public static final class Service {
        //广播中的服务,扫描时按此过滤
        public static final UUID TRANSFER_SERVICE_FOUND = fromShort(0xFFA0);
        //盒子信息: CHAR_TRANSFER_WIFI_BOXINFO_SN
        public static final UUID TRANSFER_SERVICE_BOXINFO = fromShort(0xFFB0);
        //wifi名称: CHAR_TRANSFER_WIFI_NAME_1 / _2
        public static final UUID TRANSFER_SERVICE_NAME = fromShort(0xFFC0);
        //wifi配置/命令: CHAR_TRANSFER_WIFI_SECUID / _PASSWORD / _CONNECTINFO
        public static final UUID TRANSFER_SERVICE_WIFI = fromShort(0xFFD0);
    }

    public static final class Characteristic {
        //读: 盒子序列号(字符串)
        public static final UUID CHAR_TRANSFER_WIFI_BOXINFO_SN = fromShort(0xFFB1);
        //写: ssid 0-17字节; 读: 连通测试
        public static final UUID CHAR_TRANSFER_WIFI_NAME_1 = fromShort(0xFFC1);
        //写: ssid 18-35字节; 读: 应答码(2) + AP的ssid
        public static final UUID CHAR_TRANSFER_WIFI_NAME_2 = fromShort(0xFFC2);
        //写: 命令头 请求码(2) + 参数; 读: 应答码(2) + 序号(2)
        public static final UUID CHAR_TRANSFER_WIFI_SECUID = fromShort(0xFFD1);
        //写: 密码 0-17字节; 读: 应答码(2) + AP的密码
        public static final UUID CHAR_TRANSFER_WIFI_PASSWORD = fromShort(0xFFD2);
        //写: 请求码(2) + 密码18-33字节或序号; 读: 应答码(2) + 状态(4) + 序号(2)
        public static final UUID CHAR_TRANSFER_WIFI_CONNECTINFO = fromShort(0xFFD3);
    }

    //请求码
    public static final byte[] requestBleWifi = {0x01, 0x00};//配置wifi
    public static final byte[] requestBleAuth = {0x02, 0x00};//密码认证
    public static final byte[] requestBleStatus = {0x03, 0x00};//获取状态
    public static final byte[] requestBleOpenAP = {0x04, 0x00};//开启AP
    public static final byte[] requestBleApInfo = {0x05, 0x00};//获取AP信息

    //应答码
    public static final byte[] responseBleWifi = {(byte) 0x81, 0x00};
    public static final byte[] responseBleAuth = {(byte) 0x82, 0x00};
    public static final byte[] responseBleStatus = {(byte) 0x83, 0x00};
    public static final byte[] responseBleOpenAP = {(byte) 0x84, 0x00};
    public static final byte[] responseBleApInfo = {(byte) 0x85, 0x00};

    //加密方式, getInt(b0,b1) 得到 0 无/1 WEP/2 WPA/3 WPA2
    public static final byte[] security_none = {0x00, 0x00};
    public static final byte[] security_wep = {0x01, 0x00};
    public static final byte[] security_psk = {0x02, 0x00};
    public static final byte[] security_2psk = {0x03, 0x00};

    //ip类型
    public static final byte[] ipv4 = {0x04, 0x00};

    /**
     * Little-endian 16-bit value: b0 is the low byte. getInt(0x35, 0x29) = 0x2935.
     */
    public static int getInt(byte b0, byte b1) {
        // Masking stops sign extension: without & 0xff, (byte) 0x81 would become -127 and set all
        // the upper bits. With it, getInt((byte) 0x81, 0x00) = 0x81 = 129.
        return (b0 & 0xff) | ((b1 & 0xff) << 8);
    }

    /**
     * Little-endian 32-bit value: b0 is the lowest byte.
     */
    public static int getInt(byte b0, byte b1, byte b2, byte b3) {
        // The fourth byte lands in the sign bit, so b3 >= 0x80 gives a negative int; for example,
        // getInt(0, 0, 0, (byte) 0x80) = Integer.MIN_VALUE.
        return (b0 & 0xff) | ((b1 & 0xff) << 8) | ((b2 & 0xff) << 16) | ((b3 & 0xff) << 24);
    }

    /**
     * "a.b.c.d" with a as the first octet; "" for 0.0.0.0 (no address).
     */
    public static String getIP(byte a, byte b, byte c, byte d) {
        // Octets are printed in argument order, so a record stored last-octet-first must be passed
        // in reverse. Each byte is masked before printing because (byte) 200 is -56 unmasked.
        if (a == 0 && b == 0 && c == 0 && d == 0) {
            return "";
        }
        return (a & 0xff) + "." + (b & 0xff) + "." + (c & 0xff) + "." + (d & 0xff);
    }
}
