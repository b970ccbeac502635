/*
 * Stand-in for a box's Bluetooth LE advertisement. advertise(sn, mac) makes the box advertise as
 * the Bluetooth device mac: like a scanner reporting every match, each scan that Robolectric's
 * BluetoothLeScanner shadow holds as active gets the advert when its filters match (the app
 * filters on BleConstant.Service.TRANSFER_SERVICE_FOUND), at once and then every INTERVAL_MS of
 * the main looper's clock, on the main thread, for as long as the stand-in has the box (reset()
 * ends it; Robolectric clears the looper after each test). The advert is built each time from the
 * box's current state in the layout BleConstant describes: flags, the FOUND service UUID,
 * manufacturer data so that [10..11] vid 0x2935 and [12..13] pid 0x0808 (both little-endian),
 * [14] 1, [15].[16] version 1.0, [21..24] eth IPv4 and [25..28] wifi IPv4 each last octet first
 * (0.0.0.0 when none), then the complete local name = the box's SN.
 */
package com.lanlefen.streamsdk.jni;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@DoNotInstrument
public final class StandInBleAdvert {

    static final int VID = 0x2935, PID = 0x0808;
    static final int FOUND_SERVICE = 0xFFA0;   // BleConstant.Service.TRANSFER_SERVICE_FOUND
    static final int RSSI = -50;
    static final long INTERVAL_MS = 1000;

    private StandInBleAdvert() {
    }

    /** The box sn starts advertising as the Bluetooth device mac. */
    public static void advertise(String sn, String mac) {
        if (ShadowStreamJNI.box(sn) == null) throw new IllegalArgumentException("no stand-in box " + sn);
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                StandInBox box = ShadowStreamJNI.box(sn);
                if (box == null) return;
                deliver(box, mac);
                main.postDelayed(this, INTERVAL_MS);
            }
        });
    }

    /** Hands the advert to each active scan that takes it (none while Bluetooth is off). */
    private static void deliver(StandInBox box, String mac) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) return;
        byte[] bytes;
        synchronized (ShadowStreamJNI.LOCK) {
            bytes = advert(box);
        }
        ScanResult result = new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(bytes),
                RSSI, SystemClock.elapsedRealtimeNanos());
        List<ShadowBluetoothLeScanner.ScanParams> scans = new ArrayList<>(shadowOf(scanner).getActiveScans());
        for (ShadowBluetoothLeScanner.ScanParams scan : scans) {
            ScanCallback callback = scan.scanCallback();
            if (callback != null && matches(scan.scanFilters(), result)) {
                // Every match goes to onScanResult as CALLBACK_TYPE_ALL_MATCHES, whatever
                // ScanSettings the scan was started with, and every result carries the fixed RSSI
                // of -50. On Android, a scan with a report delay above zero gets its results in
                // batches through onBatchScanResults, and a FIRST_MATCH scan is called back once
                // with CALLBACK_TYPE_FIRST_MATCH. Here, the same advert comes back every
                // INTERVAL_MS.
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) return true;
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) return true;
        }
        return false;
    }

    static byte[] advert(StandInBox box) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // [0..2] flags: LE general discoverable, no BR/EDR
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        // [3..6] complete list of 16-bit service UUIDs
        out.write(3);
        out.write(0x03);
        out.write(FOUND_SERVICE & 0xff);
        out.write(FOUND_SERVICE >> 8);
        // [7..28] manufacturer data: [9] company id low byte, the rest as above
        out.write(21);
        out.write(0xFF);
        out.write(0x00);
        out.write(VID & 0xff);
        out.write(VID >> 8);
        out.write(PID & 0xff);
        out.write(PID >> 8);
        out.write(1);
        out.write(1);
        out.write(0);
        out.write(new byte[4], 0, 4);
        writeIp(out, box.ethIp);
        writeIp(out, box.wifiIp);
        // complete local name
        byte[] name = box.sn.getBytes(StandardCharsets.UTF_8);
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        return out.toByteArray();
    }

    /** Last octet first; 0.0.0.0 for none. */
    private static void writeIp(ByteArrayOutputStream out, String ip) {
        int[] octets = new int[4];
        if (StandInBox.isIpv4(ip)) {
            String[] parts = ip.trim().split("\\.");
            for (int i = 0; i < 4; i++) octets[i] = Integer.parseInt(parts[i]);
        }
        for (int i = 3; i >= 0; i--) out.write(octets[i]);
    }
}
