/*
 * Pulls the advertised device name out of raw Bluetooth LE advertising bytes. parseFromBytes walks
 * the packet's length-type-data structures once and keeps the last short and the last complete
 * name it meets. It then wraps the chosen name in an immutable instance that getDeviceName
 * returns.
 */
package com.lanlefen.ultrastream.manager.found.bluetooth;

import java.nio.charset.StandardCharsets;

/**
 * Minimal parser of raw advertising data, for the pre-Lollipop scan path where no
 * android.bluetooth.le.ScanRecord is given. Only the local name is taken.
 */
public final class ScanRecord {

    private static final int DATA_TYPE_LOCAL_NAME_SHORT = 0x08;
    private static final int DATA_TYPE_LOCAL_NAME_COMPLETE = 0x09;

    private final String mDeviceName;

    private ScanRecord(String deviceName) {
        mDeviceName = deviceName;
    }

    /**
     * null when the advert carries no name.
     */
    public String getDeviceName() {
        return mDeviceName;
    }

    /**
     * Walks the AD structures (length, type, data...). A complete name wins over a short one;
     * parsing stops at a zero length or a structure running past the end. Never returns null.
     */
    public static ScanRecord parseFromBytes(byte[] scanRecord) {
        String shortName = null;
        String completeName = null;
        if (scanRecord != null) {
            int pos = 0;
            while (pos < scanRecord.length) {
                // The length byte counts the type byte plus the data, so after pos++ one structure
                // covers pos to pos + length - 1, and the data starts at pos + 1.
                int length = scanRecord[pos++] & 0xff;
                // Trailing zero bytes end the walk, and the bounds check keeps new String from
                // reading past the array. For example, {2, 0x09, 'A', 0, 0} yields the name "A"
                // and then stops at the zero.
                if (length == 0 || pos + length > scanRecord.length) {
                    break;
                }
                int type = scanRecord[pos] & 0xff;
                int dataLength = length - 1;
                if (type == DATA_TYPE_LOCAL_NAME_COMPLETE) {
                    completeName = new String(scanRecord, pos + 1, dataLength, StandardCharsets.UTF_8);
                } else if (type == DATA_TYPE_LOCAL_NAME_SHORT) {
                    shortName = new String(scanRecord, pos + 1, dataLength, StandardCharsets.UTF_8);
                }
                pos += length;
            }
        }
        return new ScanRecord(completeName != null ? completeName : shortName);
    }
}
