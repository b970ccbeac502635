/*
 * Stand-in for the Bluetooth LE GATT side of the stand-in boxes (StandInBox), which can't be had
 * here: the services and characteristics of BleConstant as a box serves them, each answer
 * computed from the box's state. (The box's advertisements are not here.)
 *
 * attach(sn, bleAddress) puts the box behind Robolectric's BluetoothDevice for that address
 * (Robolectric forgets its devices after each test, so each test attaches its boxes). The
 * app's connectGatt (ShadowBluetoothDevice) hands the new BluetoothGatt to this file, which offers
 * the box's three services to ShadowBluetoothGatt.discoverServices and stands between that shadow
 * and the app's callback. The shadow calls back at once, inside the app's call; this file passes
 * each event on later on the main looper, as the Bluetooth stack calls back from its own thread,
 * and drops it once the app has closed that BluetoothGatt. A write is taken by the box when it
 * arrives, a read is answered from the box's state at that moment. A box that is away
 * (boxGone, rebooting) refuses the connection (status 133).
 *
 * What the box does with each characteristic (numbers little-endian, index = the 2 bytes the app
 * sends with a command and the box echoes):
 *   SECUID write       request(2) + index(2): status / open AP / AP info command;
 *                      Wi-Fi: request, security(2), index(2), ipv4(2), zeros (18 bytes);
 *                      auth: request + the 16 bytes of the passcode MD5
 *   SECUID read        response(2) of the current command + index(2)
 *   CONNECTINFO write  auth: request + index (starts it); Wi-Fi: request + password bytes 18-33
 *                      (ends the Wi-Fi settings: the box starts joining)
 *   CONNECTINFO read   status:  response + status bits(4) + index
 *                      auth:    response + result(4) (2 until the MD5 came, 0 right, -1 wrong) + index
 *                      open AP: response + state(4) (2 while opening, 0 open) + index
 *                      AP info: response + security(2) (0 open, 3 WPA2) + index
 *                      Wi-Fi:   response + result(4) (2 while joining, 0 joined, -14 no such
 *                               network, -20 no password given, -1 wrong password) + the box's
 *                               new IPv4 address, last octet first
 *   NAME_1/NAME_2/PASSWORD write  SSID bytes 0-17 / 18-35, password bytes 0-17
 *   NAME_2/PASSWORD read          response + the AP's SSID / password (after AP info)
 *   NAME_1 read        the SSID bytes 0-17 the box was last given (the app's ping)
 *   BOXINFO_SN read    the serial number
 *
 * The Wi-Fi networks in the box's range come from addNetwork(ssid, password, ip): a box that
 * joins one takes ip as its Wi-Fi address and so becomes reachable through ShadowStreamJNI
 * (insert, online). The AP the box opens is its soft AP (softApSsid / softApPasswd, as control
 * 133 opens it); setAccessPoint sets them.
 */
package com.lanlefen.streamsdk.jni;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.lanlefen.ultrastream.manager.found.bluetooth.BleConstant;

import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

@DoNotInstrument
public final class StandInGatt {

    static final UUID SERVICE_BOXINFO = BleConstant.Service.TRANSFER_SERVICE_BOXINFO,
            SERVICE_NAME = BleConstant.Service.TRANSFER_SERVICE_NAME,
            SERVICE_WIFI = BleConstant.Service.TRANSFER_SERVICE_WIFI;
    static final UUID CH_SN = BleConstant.Characteristic.CHAR_TRANSFER_WIFI_BOXINFO_SN,
            CH_NAME_1 = BleConstant.Characteristic.CHAR_TRANSFER_WIFI_NAME_1,
            CH_NAME_2 = BleConstant.Characteristic.CHAR_TRANSFER_WIFI_NAME_2,
            CH_SECUID = BleConstant.Characteristic.CHAR_TRANSFER_WIFI_SECUID,
            CH_PASSWORD = BleConstant.Characteristic.CHAR_TRANSFER_WIFI_PASSWORD,
            CH_CONNECTINFO = BleConstant.Characteristic.CHAR_TRANSFER_WIFI_CONNECTINFO;

    // request codes of BleConstant (first byte; the response is 0x80 | request)
    static final int REQ_WIFI = 1, REQ_AUTH = 2, REQ_STATUS = 3, REQ_OPEN_AP = 4, REQ_AP_INFO = 5;
    static final int WORKING = 2, E_PASSWD = -1, E_NOT_FOUND = -14, E_WIFI_EMPTY = -20;
    /** How long joining a network and opening the AP take (main looper time). */
    static final long JOIN_MS = 1500, AP_OPEN_MS = 1500;

    /** A Wi-Fi network in the box's range and the address it hands the box. */
    @DoNotInstrument
    static final class Network {
        final String password, ip;

        Network(String password, String ip) {
            this.password = password == null ? "" : password;
            this.ip = ip;
        }
    }

    final StandInBox box;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Network> networks = new LinkedHashMap<>();

    // the command in progress, all on the main looper
    private int command = REQ_STATUS;
    private final byte[] index = new byte[2];
    private byte[] authMd5;
    private final byte[] ssid = new byte[36], password = new byte[34];
    private int wifiResult = WORKING;
    private String lease = "";
    private boolean apOpening;

    private StandInGatt(StandInBox box) {
        this.box = box;
    }

    // =====================================================================================
    // For tests
    // =====================================================================================

    /** Gives the box with this serial number a GATT side at bleAddress (a MAC, "AA:BB:..."). */
    public static StandInGatt attach(String sn, String bleAddress) {
        StandInBox box = ShadowStreamJNI.box(sn);
        if (box == null) throw new IllegalArgumentException("no stand-in box " + sn);
        StandInGatt gatt = new StandInGatt(box);
        ShadowBluetoothDevice device = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bleAddress));
        device.setGattConnectionInterceptor(gatt::connected);
        return gatt;
    }

    /** A Wi-Fi network in the box's range ("" password = open); joining it gives the box ip. */
    public StandInGatt addNetwork(String ssid, String password, String ip) {
        networks.put(ssid, new Network(password, ip));
        return this;
    }

    /** The box's own access point: the soft AP it opens when asked over Bluetooth. */
    public StandInGatt setAccessPoint(String ssid, String password) {
        synchronized (ShadowStreamJNI.LOCK) {
            box.softApSsid = ssid;
            box.softApPasswd = password == null ? "" : password;
        }
        return this;
    }

    // =====================================================================================
    // The connection
    // =====================================================================================

    /** A new BluetoothGatt for this address: the box's services, and the relay in front of the app. */
    private void connected(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        BluetoothGattService info = new BluetoothGattService(SERVICE_BOXINFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        info.addCharacteristic(characteristic(CH_SN));
        BluetoothGattService name = new BluetoothGattService(SERVICE_NAME, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        name.addCharacteristic(characteristic(CH_NAME_1));
        name.addCharacteristic(characteristic(CH_NAME_2));
        BluetoothGattService wifi = new BluetoothGattService(SERVICE_WIFI, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        wifi.addCharacteristic(characteristic(CH_SECUID));
        wifi.addCharacteristic(characteristic(CH_PASSWORD));
        wifi.addCharacteristic(characteristic(CH_CONNECTINFO));
        shadow.addDiscoverableService(info);
        shadow.addDiscoverableService(name);
        shadow.addDiscoverableService(wifi);
        shadow.setGattCallback(new Relay(shadow, shadow.getGattCallback()));
    }

    private static BluetoothGattCharacteristic characteristic(UUID id) {
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(id,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // ShadowBluetoothGatt calls no read back for a characteristic without a value
        ch.setValue(new byte[0]);
        return ch;
    }

    private boolean present() {
        synchronized (ShadowStreamJNI.LOCK) {
            return box.available();
        }
    }

    /** Takes the shadow's immediate callbacks and hands them to the app later. */
    @DoNotInstrument
    private final class Relay extends BluetoothGattCallback {
        final ShadowBluetoothGatt shadow;
        final BluetoothGattCallback app;

        Relay(ShadowBluetoothGatt shadow, BluetoothGattCallback app) {
            this.shadow = shadow;
            this.app = app;
        }

        private void later(Runnable r) {
            main.post(() -> {
                if (!shadow.isClosed() && app != null) r.run();
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED && !present()) {
                later(() -> app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED));
            } else {
                later(() -> app.onConnectionStateChange(gatt, status, newState));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            later(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value, int status) {
            byte[] answer = read(ch.getUuid());
            ch.setValue(answer);
            later(() -> app.onCharacteristicRead(gatt, ch, answer, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            ch.setValue(read(ch.getUuid()));
            later(() -> app.onCharacteristicRead(gatt, ch, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            write(ch.getUuid(), ch.getValue());
            later(() -> app.onCharacteristicWrite(gatt, ch, status));
        }
    }

    // =====================================================================================
    // The box's side
    // =====================================================================================

    private void write(UUID ch, byte[] v) {
        if (v == null) v = new byte[0];
        int request = v.length >= 2 ? v[0] & 0xff : 0;
        if (CH_SECUID.equals(ch)) {
            if (request == REQ_AUTH) {
                command = REQ_AUTH;
                authMd5 = v.length >= 18 ? Arrays.copyOfRange(v, 2, 18) : null;
            } else if (request >= REQ_WIFI && request <= REQ_AP_INFO && v.length >= 4) {
                command = request;
                index[0] = v[request == REQ_WIFI ? 4 : 2];
                index[1] = v[request == REQ_WIFI ? 5 : 3];
                if (request == REQ_WIFI) {
                    Arrays.fill(ssid, (byte) 0);
                    Arrays.fill(password, (byte) 0);
                    wifiResult = WORKING;
                } else if (request == REQ_OPEN_AP) {
                    openAp();
                }
            }
        } else if (CH_NAME_1.equals(ch)) {
            copy(v, 0, ssid, 0, 18);
        } else if (CH_NAME_2.equals(ch)) {
            copy(v, 0, ssid, 18, 18);
        } else if (CH_PASSWORD.equals(ch)) {
            copy(v, 0, password, 0, 18);
        } else if (CH_CONNECTINFO.equals(ch)) {
            if (request == REQ_AUTH && v.length >= 4) {
                command = REQ_AUTH;
                index[0] = v[2];
                index[1] = v[3];
                authMd5 = null;
            } else if (request == REQ_WIFI && command == REQ_WIFI) {
                copy(v, 2, password, 18, 16);
                join();
            }
        }
    }

    private byte[] read(UUID ch) {
        if (CH_SN.equals(ch)) {
            return box.sn.getBytes(StandardCharsets.UTF_8);
        } else if (CH_NAME_1.equals(ch)) {
            return Arrays.copyOf(ssid, 18);
        } else if (CH_SECUID.equals(ch)) {
            return le(4).put(response()).put(index).array();
        } else if (CH_NAME_2.equals(ch) || CH_PASSWORD.equals(ch)) {
            String text;
            synchronized (ShadowStreamJNI.LOCK) {
                text = CH_NAME_2.equals(ch) ? box.softApSsid : box.softApPasswd;
            }
            byte[] b = text.getBytes(StandardCharsets.UTF_8);
            return le(2 + b.length).put(response()).put(b).array();
        } else if (CH_CONNECTINFO.equals(ch)) {
            return connectInfo();
        }
        return new byte[0];
    }

    private byte[] connectInfo() {
        ByteBuffer b = le(command == REQ_WIFI ? 10 : 8).put(response());
        switch (command) {
            case REQ_AUTH: {
                int result = authMd5 == null ? WORKING : passcodeMatches() ? 0 : E_PASSWD;
                return b.putInt(result).put(index).array();
            }
            case REQ_OPEN_AP:
                return b.putInt(apOpening ? WORKING : 0).put(index).array();
            case REQ_AP_INFO: {
                boolean open;
                synchronized (ShadowStreamJNI.LOCK) {
                    open = box.softApPasswd.isEmpty();
                }
                return b.putShort((short) (open ? 0 : 3)).put(index).putShort((short) 0).array();
            }
            case REQ_WIFI: {
                b.putInt(wifiResult);
                String[] octets = wifiResult == 0 ? lease.split("\\.") : new String[]{"0", "0", "0", "0"};
                for (int i = 3; i >= 0; i--) b.put((byte) Integer.parseInt(octets[i]));
                return b.array();
            }
            default:
                return b.putInt(box.getStatusBits()).put(index).array();
        }
    }

    private byte[] response() {
        return new byte[]{(byte) (0x80 | command), 0};
    }

    private boolean passcodeMatches() {
        String md5;
        boolean enabled;
        synchronized (ShadowStreamJNI.LOCK) {
            md5 = box.passcodeMd5;
            enabled = box.passwdEnabled;
        }
        if (!enabled) return true;
        byte[] want = new byte[16];
        for (int i = 0; i < 16; i++) want[i] = (byte) Integer.parseInt(md5.substring(i * 2, i * 2 + 2), 16);
        return Arrays.equals(want, authMd5);
    }

    /** The AP comes up AP_OPEN_MS later, unless it is already up. */
    private void openAp() {
        synchronized (ShadowStreamJNI.LOCK) {
            if (box.apReady || box.softAp == 1 || apOpening) return;
        }
        apOpening = true;
        main.postDelayed(() -> {
            apOpening = false;
            synchronized (ShadowStreamJNI.LOCK) {
                box.apReady = true;
            }
            ShadowStreamJNI.statusChanged(box);
        }, AP_OPEN_MS);
    }

    /** Tries the network it was given; JOIN_MS later it has joined (and has the address) or failed. */
    private void join() {
        String name = text(ssid), pwd = text(password);
        Network net = networks.get(name);
        int result;
        if (net == null) {
            result = E_NOT_FOUND;
        } else if (!net.password.isEmpty() && pwd.isEmpty()) {
            result = E_WIFI_EMPTY;
        } else if (!net.password.equals(pwd)) {
            result = E_PASSWD;
        } else {
            result = 0;
        }
        wifiResult = WORKING;
        main.postDelayed(() -> {
            if (result == 0) {
                synchronized (ShadowStreamJNI.LOCK) {
                    box.wifiIp = net.ip;
                    box.wifiRouter = box.wifiDns = StandInBox.routerOf(net.ip);
                }
                lease = net.ip;
            }
            wifiResult = result;
        }, JOIN_MS);
    }

    // ---- helpers ----

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void copy(byte[] from, int at, byte[] to, int to0, int len) {
        for (int i = 0; i < len; i++) {
            to[to0 + i] = at + i < from.length ? from[at + i] : 0;
        }
    }

    /** UTF-8 text up to the first NUL. */
    private static String text(byte[] b) {
        int n = 0;
        while (n < b.length && b[n] != 0) n++;
        return new String(b, 0, n, StandardCharsets.UTF_8);
    }
}
