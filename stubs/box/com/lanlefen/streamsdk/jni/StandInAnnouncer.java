/*
 * Stand-in for the boxes' LAN announcement. While started, every stand-in box that is on the
 * network announces itself the way BizMulticast listens: one UTF-8 line
 * "sn=<serial>;name=<box name>;eth=<ip>;wifi=<ip>" per UDP datagram, every PERIOD_MS. The
 * datagrams go to 127.0.0.1:BizMulticast.PORT only (BizMulticast also takes datagrams sent
 * straight to its port), so nothing leaves this machine. Tests start it when a box should be
 * heard and stop it after; the start command (StartApp) runs it for the -Dbox.config boxes.
 */
package com.lanlefen.streamsdk.jni;

import com.lanlefen.ultrastream.manager.found.multicast.BizMulticast;

import org.robolectric.annotation.internal.DoNotInstrument;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps at most one daemon sender thread, tracked in a static field; start and stop are
 * synchronized on the class. Each round copies the announcement lines while holding
 * ShadowStreamJNI.LOCK and sends them after releasing it, so a box changed mid-round is reported
 * either whole before the change or whole after it.
 */
@DoNotInstrument
public final class StandInAnnouncer {

    static final long PERIOD_MS = 100;

    private static Thread thread;

    private StandInAnnouncer() {
    }

    /** Starts announcing (again a no-op while running); with no box yet, -Dbox.config's boxes. */
    public static synchronized void start() {
        if (thread != null) return;
        if (ShadowStreamJNI.boxes().isEmpty()) ShadowStreamJNI.configure(System.getProperty("box.config"));
        Thread t = new Thread(StandInAnnouncer::run, "stand-in-announcer");
        t.setDaemon(true);
        thread = t;
        t.start();
    }

    public static synchronized void stop() {
        Thread t = thread;
        thread = null;
        if (t != null) {
            t.interrupt();
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The line a box sends, from its current state. */
    static String announcement(StandInBox box) {
        return BizMulticast.KEY_SN + BizMulticast.VALUE_SEPARATOR + box.sn
                + BizMulticast.FIELD_SEPARATOR + BizMulticast.KEY_NAME + BizMulticast.VALUE_SEPARATOR + box.name
                + BizMulticast.FIELD_SEPARATOR + BizMulticast.KEY_ETH + BizMulticast.VALUE_SEPARATOR + nonNull(box.ethIp)
                + BizMulticast.FIELD_SEPARATOR + BizMulticast.KEY_WIFI + BizMulticast.VALUE_SEPARATOR + nonNull(box.wifiIp);
    }

    private static void run() {
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            InetAddress to = InetAddress.getLoopbackAddress();
            while (!Thread.currentThread().isInterrupted()) {
                List<String> lines = new ArrayList<>();
                synchronized (ShadowStreamJNI.LOCK) {
                    for (StandInBox box : ShadowStreamJNI.boxes()) {
                        // a box away (gone, rebooting) or without an address says nothing
                        if (box.available() && !(StandInBox.isEmpty(box.ethIp) && StandInBox.isEmpty(box.wifiIp))) {
                            lines.add(announcement(box));
                        }
                    }
                }
                for (String line : lines) {
                    byte[] data = line.getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(data, data.length, to, BizMulticast.PORT));
                }
                Thread.sleep(PERIOD_MS);
            }
        } catch (InterruptedException e) {
            // stopped
        } catch (Exception e) {
            System.out.println("stand-in announcer stopped: " + e);
        }
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
