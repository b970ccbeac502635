/*
 * Runs one background receiver that listens on a UDP port, turns each text line of a datagram into
 * a found-box record and passes it to the registered callback. start and stop are synchronized and
 * share the socket, the thread and the Wi-Fi multicast lock. The volatile isStart flag tells the
 * thread when to quit. Each start creates a new socket and thread, so the object can be started
 * again after stop. parseMessage is static and stateless.
 */
package com.lanlefen.ultrastream.manager.found.multicast;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.ultrastream.StreamArtApplication;
import com.lanlefen.ultrastream.db.bean.BoxFoundBean;
import com.lanlefen.ultrastream.manager.found.callback.OnFoundBoxCallBack;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;

/**
 * Listens on the LAN for box announcements and hands every box heard to
 * OnFoundBoxCallBack.OnWifiFoundBox, on the listening thread.
 *
 * A box sends UDP datagrams to GROUP:PORT (a datagram sent straight to PORT of this device is
 * taken too). Each datagram is UTF-8 text, one box per line:
 * "sn=<serial>;name=<box name>;eth=<ip>;wifi=<ip>". Keys may come in any order, unknown keys are
 * ignored; sn and at least one of eth/wifi are required.
 */
public class BizMulticast {

    public static final String GROUP = "239.255.60.60";
    public static final int PORT = 35000;

    public static final String KEY_SN = "sn";
    public static final String KEY_NAME = "name";
    public static final String KEY_ETH = "eth";
    public static final String KEY_WIFI = "wifi";
    public static final String FIELD_SEPARATOR = ";";
    public static final String VALUE_SEPARATOR = "=";

    private static final int BUFFER_SIZE = 2048;

    private OnFoundBoxCallBack mCallBack;
    private MulticastSocket mSocket;
    private Thread mThread;
    private WifiManager.MulticastLock mMulticastLock;
    /**
     * Volatile because the receiving thread reads it without the lock, while start and stop write
     * it under the lock.
     */
    private volatile boolean isStart = false;

    public BizMulticast() {
    }

    public void setOnFoundBoxCallBack(OnFoundBoxCallBack callBack) {
        this.mCallBack = callBack;
    }

    /**
     * Binds PORT, joins GROUP and starts the listening thread. True when listening (also when it
     * already was); false when the port cannot be bound.
     */
    public synchronized boolean start() {
        // A repeated start keeps the running socket and thread rather than opening a second one.
        if (isStart) {
            return true;
        }
        MulticastSocket socket;
        try {
            socket = new MulticastSocket(PORT);
        } catch (IOException e) {
            LogUtil.e("multicast bind " + PORT + " failed", e);
            return false;
        }
        try {
            // -Dmulticast.if names the interface to join on (the tests keep it on this machine)
            String nif = System.getProperty("multicast.if", "");
            if (nif.isEmpty()) {
                socket.joinGroup(InetAddress.getByName(GROUP));
            } else {
                socket.joinGroup(new InetSocketAddress(GROUP, PORT), NetworkInterface.getByName(nif));
            }
        } catch (Exception e) {
            // 加组失败仍可收到发往本端口的单播
            LogUtil.e("multicast joinGroup " + GROUP + " failed: " + e.getMessage());
        }
        acquireMulticastLock();
        mSocket = socket;
        // isStart must be true before the thread starts, or its loop condition would fail at once
        // and it would end without receiving anything.
        isStart = true;
        mThread = new Thread(new ReceiveRunnable(socket), "BizMulticast");
        mThread.start();
        LogUtil.d("multicast start " + GROUP + ":" + PORT);
        return true;
    }

    public boolean isStart() {
        return isStart;
    }

    /**
     * Closing the socket ends the blocked receive, so the thread exits.
     */
    public synchronized void stop() {
        // The flag is cleared first, so a datagram already received is not delivered: the thread
        // checks isStart before each callback.
        isStart = false;
        if (mSocket != null) {
            // close() makes the blocked receive throw. The thread then sees a closed socket and
            // exits without calling onReceiveError.
            mSocket.close();
            mSocket = null;
        }
        mThread = null;
        releaseMulticastLock();
        LogUtil.d("multicast stop");
    }

    /**
     * Called by the thread when receiving fails on its own (not by stop()).
     */
    private synchronized void onReceiveError(MulticastSocket socket) {
        // Comparing sockets makes an error from an old thread, whose socket a newer start has
        // already replaced, unable to stop the new listener.
        if (mSocket == socket) {
            stop();
        }
    }

    private class ReceiveRunnable implements Runnable {
        private final MulticastSocket socket;

        ReceiveRunnable(MulticastSocket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            // One buffer serves every datagram; its text is decoded before the next receive
            // overwrites it. Datagrams longer than 2048 bytes are cut to the buffer size.
            byte[] buffer = new byte[BUFFER_SIZE];
            while (isStart && !socket.isClosed()) {
                // A fresh packet resets the length to the full buffer; receive shrinks a packet's
                // length to the datagram it got.
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (IOException e) {
                    if (!socket.isClosed()) {
                        LogUtil.e("multicast receive failed", e);
                        onReceiveError(socket);
                    }
                    break;
                }
                String text = new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8);
                // Lines may end in \n or \r\n, and empty or invalid lines come back null from
                // parseMessage and are skipped.
                for (String line : text.split("\\r?\\n")) {
                    BoxFoundBean bean = parseMessage(line);
                    if (bean == null) {
                        continue;
                    }
                    // Copied to a local so the null check and the call see the same callback even
                    // if setOnFoundBoxCallBack runs meanwhile.
                    OnFoundBoxCallBack callBack = mCallBack;
                    if (isStart && callBack != null) {
                        // A throwing callback is only logged, so one bad delivery does not end the
                        // receiving thread.
                        try {
                            callBack.OnWifiFoundBox(bean);
                        } catch (Exception e) {
                            LogUtil.e("OnWifiFoundBox failed", e);
                        }
                    }
                }
            }
            LogUtil.d("multicast thread end");
        }
    }

    /**
     * Parses one announcement line. Returns null when sn is missing or neither eth nor wifi is
     * given. Online flags stay -1 (unknown).
     */
    public static BoxFoundBean parseMessage(String line) {
        if (TextUtils.isEmpty(line)) {
            return null;
        }
        String sn = "";
        String name = "";
        String eth = "";
        String wifi = "";
        // Only the first '=' splits a field, so "name=a=b;sn=S;wifi=W" gives name "a=b". A field
        // without '=' or starting with it is skipped (index <= 0), and a repeated key keeps its
        // last value.
        for (String field : line.trim().split(FIELD_SEPARATOR)) {
            int index = field.indexOf(VALUE_SEPARATOR);
            if (index <= 0) {
                continue;
            }
            String key = field.substring(0, index).trim();
            String value = field.substring(index + 1).trim();
            if (KEY_SN.equals(key)) {
                sn = value;
            } else if (KEY_NAME.equals(key)) {
                name = value;
            } else if (KEY_ETH.equals(key)) {
                eth = value;
            } else if (KEY_WIFI.equals(key)) {
                wifi = value;
            }
        }
        // "sn=S;name=N" is dropped because no address is given. Any non-empty text counts as eth
        // or wifi, since addresses are not validated.
        if (TextUtils.isEmpty(sn) || (TextUtils.isEmpty(eth) && TextUtils.isEmpty(wifi))) {
            return null;
        }
        BoxFoundBean bean = new BoxFoundBean();
        bean.setSerialnumber(sn);
        bean.setBoxname(name);
        bean.setEthip(eth);
        bean.setWifiip(wifi);
        return bean;
    }

    private void acquireMulticastLock() {
        try {
            // Without an application context or Wi-Fi service the lock is skipped, and listening
            // goes on without it.
            Context context = StreamArtApplication.getContext();
            if (context == null) {
                return;
            }
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return;
            }
            if (mMulticastLock == null) {
                mMulticastLock = wifiManager.createMulticastLock("BizMulticast");
                // Not reference-counted, so the acquire in every start needs only one release in
                // stop.
                mMulticastLock.setReferenceCounted(false);
            }
            mMulticastLock.acquire();
        } catch (Exception e) {
            LogUtil.e("multicast lock failed: " + e.getMessage());
        }
    }

    private void releaseMulticastLock() {
        try {
            if (mMulticastLock != null && mMulticastLock.isHeld()) {
                mMulticastLock.release();
            }
        } catch (Exception e) {
            LogUtil.e("multicast unlock failed: " + e.getMessage());
        }
    }
}
