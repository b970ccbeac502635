/*
 * Stand-in for the native client library "streamer" and the streaming boxes behind it, which
 * can't be had here. It acts as one or more plain boxes (StandInBox): the app's requests change
 * a box's state, and the replies and pushes are computed from the request and that state, sent
 * on the stand-in's own thread like the library's callbacks. The player side sends a format
 * record and small generated H.264 / AAC frames in real time.
 *
 * Boxes come from addBox(...) in a test, or from -Dbox.config when the first client opens:
 *   -Dbox.config="SN1,127.0.0.2,127.0.0.3,Studio,1234,0;SN2,127.0.0.4,,Desk,,1"
 *   fields: sn, eth ip, wifi ip, name, passcode, first-time (1/0) [, product id, firmware id,
 *   firmware version]
 */
package com.lanlefen.streamsdk.jni;

import com.lanlefen.streamsdk.api.OnJNINetCallBack;
import com.lanlefen.streamsdk.api.OnJNIPlayerCallBack;
import com.lanlefen.streamsdk.bean.player.FrameCount;
import com.lanlefen.streamsdk.bean.player.FrameInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import static com.lanlefen.streamsdk.jni.StandInBox.isEmpty;
import static com.lanlefen.streamsdk.jni.StandInPayloads.*;

@Implements(value = StreamJNI.class, isInAndroidSdk = false)
@DoNotInstrument
public class ShadowStreamJNI {

    /** Guards every box and the client. Never held while calling the app back. */
    static final Object LOCK = new Object();

    /** Case of the MD5 hex the app sends; keys are handed back in the same case. */
    static volatile boolean upperHex;

    static final int ERR_NO_CLIENT = -1003, ERR_NOT_INSERTED = -1, ERR_OFFLINE = -1005;
    // box result codes (StreamNetConstant)
    static final int OK = 0, E_PASSWD = -1, E_OCCUPIED = -2, E_NO_USB = -6, E_BUSY = -9, E_PARAM = -10,
            E_IP = -13, E_NOT_FOUND = -14, E_STREAM_NAME = -27, E_NAME = -28, E_CHANNELS = -29,
            E_NO_SIGNAL = -35, E_SD = -36;

    static final long REPLY_DELAY_MS = 20, TICK_MS = 500, REBOOT_MS = 2500;
    static final int CONNECTING = 0, ONLINE = 1, WAITING = 2;

    private static final Map<String, StandInBox> boxes = new LinkedHashMap<>();
    private static Client client;
    private static int requestIds;
    private static volatile Player player;

    /** The app-side client made by open(): its callback, tracked addresses and its thread. */
    @DoNotInstrument
    static final class Client {
        final String id, name;
        final OnJNINetCallBack cb;
        volatile Thread thread;
        final ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "streamer-stand-in");
            t.setDaemon(true);
            thread = t;
            return t;
        });
        final Map<String, Conn> conns = new LinkedHashMap<>();
        volatile boolean closed;
        long ticks;

        Client(String id, String name, OnJNINetCallBack cb) {
            this.id = id == null ? "" : id;
            this.name = name == null ? "" : name;
            this.cb = cb;
        }

        void later(long delayMs, Runnable r) {
            if (closed) return;
            try {
                exec.schedule(r, delayMs, TimeUnit.MILLISECONDS);
            } catch (RejectedExecutionException ignored) {
                // closed meanwhile
            }
        }
    }

    /** One inserted address. */
    @DoNotInstrument
    static final class Conn {
        final String ip;
        int state = CONNECTING;
        final int clientKey = ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE);  // pushed as 206

        Conn(String ip) {
            this.ip = ip;
        }
    }

    /** One callback to make: OnNmdCallBack(ip, code, payload, len, sn, id). */
    @DoNotInstrument
    static final class Msg {
        final String ip, sn;
        final int code, id;
        final byte[] payload;

        Msg(String ip, int code, byte[] payload, String sn, int id) {
            this.ip = ip;
            this.code = code;
            this.payload = payload;
            this.sn = sn;
            this.id = id;
        }
    }

    /** Box-side handling of one request; runs on the client thread under LOCK and adds to out. */
    private interface Work {
        void run(Client c, Conn conn, StandInBox box, long now, List<Msg> out);
    }

    // =====================================================================================
    // Configuration for tests and the start command
    // =====================================================================================

    /** Forgets every box, the client and the player. Tests call it in @Before. */
    public static void reset() {
        synchronized (LOCK) {
            closeLocked();
            boxes.clear();
            requestIds = 0;
            upperHex = false;
            Player p = player;
            player = null;
            if (p != null) p.stop();
        }
    }

    /** Adds (or replaces) a box. Either ip may be empty; passcode "" means none. */
    public static StandInBox addBox(String sn, String ethIp, String wifiIp, String name, String passcode,
                                    boolean firstTime) {
        if (isEmpty(sn)) throw new IllegalArgumentException("box needs a serial number");
        StandInBox box = new StandInBox(sn, ethIp, wifiIp, name, passcode, firstTime);
        synchronized (LOCK) {
            boxes.put(box.sn, box);
        }
        return box;
    }

    /** Reads "sn,eth,wifi,name,passcode,first[,productId,firmwareId,firmwareVer];..." */
    public static void configure(String spec) {
        if (isEmpty(spec)) return;
        for (String entry : spec.split(";")) {
            if (isEmpty(entry)) continue;
            String[] f = entry.split(",", -1);
            for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
            String first = f.length > 5 ? f[5].toLowerCase(java.util.Locale.ROOT) : "";
            StandInBox box = addBox(f[0], field(f, 1), field(f, 2), field(f, 3), field(f, 4),
                    first.equals("1") || first.equals("true") || first.equals("yes"));
            if (f.length > 6) {
                box.setProduct(null, number(f, 6, box.productId), number(f, 7, box.firmwareId),
                        f.length > 8 && !f[8].isEmpty() ? f[8] : null);
            }
        }
    }

    public static StandInBox box(String sn) {
        synchronized (LOCK) {
            return boxes.get(sn);
        }
    }

    public static List<StandInBox> boxes() {
        synchronized (LOCK) {
            return new ArrayList<>(boxes.values());
        }
    }

    /** The box drops off the network: its tracked addresses get 6 (waiting). */
    public static void boxGone(String sn) {
        List<Msg> out = new ArrayList<>();
        Client c;
        synchronized (LOCK) {
            StandInBox box = boxes.get(sn);
            c = client;
            if (box == null) return;
            box.present = false;
            if (c != null) dropBox(c, box, out);
        }
        send(c, out);
    }

    /** The box is back: tracked addresses get 5 and 204 again. */
    public static void boxBack(String sn) {
        Client c;
        synchronized (LOCK) {
            StandInBox box = boxes.get(sn);
            c = client;
            if (box == null) return;
            box.present = true;
        }
        if (c != null) c.later(REPLY_DELAY_MS, () -> upkeep(c, false));
    }

    /** Changes the stream the player shows (the box's app-stream parameters); pushes 202. */
    public static void setPlayerFormat(String sn, int width, int height, int frameDuration100ns, int bitrateKbps) {
        StandInBox box;
        synchronized (LOCK) {
            box = boxes.get(sn);
            if (box == null) return;
            int[] p = box.param(box.appStream);
            p[StandInBox.P_W] = width;
            p[StandInBox.P_H] = height;
            p[StandInBox.P_DUR] = frameDuration100ns;
            p[StandInBox.P_VBR] = bitrateKbps;
        }
        settingChanged(box, SET_PARAMETER);
    }

    public static boolean isClientOpen() {
        synchronized (LOCK) {
            return client != null;
        }
    }

    /** The client id given to open(), or null. */
    public static String clientId() {
        synchronized (LOCK) {
            return client == null ? null : client.id;
        }
    }

    public static List<String> insertedIps() {
        synchronized (LOCK) {
            return client == null ? new ArrayList<>() : new ArrayList<>(client.conns.keySet());
        }
    }

    /** True when ip is inserted and its box is online on it. */
    public static boolean isOnline(String ip) {
        synchronized (LOCK) {
            Conn k = client == null ? null : client.conns.get(ip);
            return k != null && k.state == ONLINE;
        }
    }

    public static boolean isPlaying() {
        Player p = player;
        return p != null && p.running && !p.stopped;
    }

    private static String field(String[] f, int i) {
        return i < f.length ? f[i] : "";
    }

    private static int number(String[] f, int i, int def) {
        try {
            return i < f.length && !f[i].isEmpty() ? Integer.parseInt(f[i]) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    // called by StandInBox setters
    static void statusChanged(StandInBox box) {
        List<Msg> out = new ArrayList<>();
        Client c;
        synchronized (LOCK) {
            c = client;
            if (c == null) return;
            pushStatus(out, c, box, STATUS_MAIN | STATUS_SIGNAL, System.currentTimeMillis());
        }
        send(c, out);
    }

    static void settingChanged(StandInBox box, int mask) {
        List<Msg> out = new ArrayList<>();
        Client c;
        synchronized (LOCK) {
            c = client;
            if (c == null) return;
            pushSetting(out, c, box, mask, System.currentTimeMillis());
        }
        send(c, out);
    }

    // =====================================================================================
    // Shadowed natives: client
    // =====================================================================================

    @Implementation
    protected static void __staticInitializer__() {
        // no System.loadLibrary("streamer")
    }

    @Implementation
    protected boolean open(String id, String name, OnJNINetCallBack callback) {
        if (callback == null) return false;
        synchronized (LOCK) {
            if (boxes.isEmpty()) configure(System.getProperty("box.config"));
            if (client != null) {
                if (client.cb == callback) return true;   // the app may init more than once
                closeLocked();
            }
            Client c = new Client(id, name, callback);
            client = c;
            c.exec.scheduleAtFixedRate(() -> tick(c), TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
        }
        return true;
    }

    @Implementation
    protected void close() {
        synchronized (LOCK) {
            closeLocked();
        }
    }

    private static void closeLocked() {
        Client c = client;
        if (c == null) return;
        client = null;
        c.closed = true;
        for (StandInBox box : boxes.values()) {
            if (box.lockId.equals(c.id)) {
                box.lockId = "";
                box.lockName = "";
            }
        }
        c.exec.shutdownNow();
    }

    @Implementation
    protected int insert(String ip) {
        Client c;
        Conn k;
        synchronized (LOCK) {
            c = client;
            if (c == null) return ERR_NO_CLIENT;
            if (isEmpty(ip)) return ERR_NOT_INSERTED;
            if (c.conns.containsKey(ip)) return OK;
            k = new Conn(ip);
            c.conns.put(ip, k);
        }
        c.later(REPLY_DELAY_MS, () -> {
            List<Msg> out = new ArrayList<>();
            synchronized (LOCK) {
                if (c.closed || c.conns.get(ip) != k) return;
                StandInBox box = boxAt(ip);
                out.add(new Msg(ip, 5, i32(0), box == null ? "" : box.sn, 0));
                if (box != null && box.available()) goOnline(k, box, System.currentTimeMillis(), out);
            }
            send(c, out);
        });
        return OK;
    }

    @Implementation
    protected int remove(String ip) {
        synchronized (LOCK) {
            if (client == null) return ERR_NO_CLIENT;
            if (ip != null) client.conns.remove(ip);
            return OK;
        }
    }

    @Implementation
    protected int getInfo(String ip) {
        return ask(ip, (c, conn, box, now, out) -> reply(out, conn, box, 7, info(box), 0));
    }

    @Implementation
    protected int getStatus(String ip) {
        return ask(ip, (c, conn, box, now, out) ->
                reply(out, conn, box, 8, status(box, STATUS_MAIN | STATUS_SIGNAL | STATUS_NET, now), 0));
    }

    @Implementation
    protected int getSettings(String ip) {
        return ask(ip, (c, conn, box, now, out) -> reply(out, conn, box, 9, setting(box, SET_ALL, now), 0));
    }

    @Implementation
    protected int auth(String ip, String md5) {
        return ask(ip, (c, conn, box, now, out) -> {
            learnCase(md5);
            boolean good = !box.passwdEnabled || (md5 != null && md5.trim().equalsIgnoreCase(box.passcodeMd5));
            reply(out, conn, box, 10, good ? key(box.key(upperHex), OK) : key("", E_PASSWD), 0);
        });
    }

    @Implementation
    protected int lock(String ip, String clientKey, double epochSec) {
        int id;
        synchronized (LOCK) {
            id = ++requestIds;
        }
        int r = ask(ip, (c, conn, box, now, out) -> {
            learnCase(clientKey);
            String k = clientKey == null ? "" : clientKey.trim();
            int status = OK;
            if (box.heldByOther) {
                status = E_OCCUPIED;
            } else if (box.passwdEnabled && !signedByLink(c, box, k)) {
                status = E_PASSWD;
            }
            boolean changed = status == OK && !c.id.equals(box.lockId);
            if (changed) {
                box.lockId = c.id;
                box.lockName = c.name;
            }
            reply(out, conn, box, 11, i32(status), id);
            if (changed) pushStatus(out, c, box, STATUS_MAIN | STATUS_SIGNAL, now);
        });
        return r == OK ? id : r;
    }

    /** A passcoded box's lock is signed with MD5(client id + sn + key of one of the client's links to it). */
    private static boolean signedByLink(Client c, StandInBox box, String cert) {
        for (Conn k : c.conns.values()) {
            if (box.hasAddress(k.ip) && cert.equalsIgnoreCase(StandInBox.md5Hex(c.id + box.sn + k.clientKey, false))) {
                return true;
            }
        }
        return false;
    }

    @Implementation
    protected int unlock(String ip) {
        return ask(ip, (c, conn, box, now, out) -> {
            boolean mine = box.lockId.equals(c.id);
            int status = !mine && box.heldByOther ? E_OCCUPIED : OK;
            if (mine) {
                box.lockId = "";
                box.lockName = "";
            }
            reply(out, conn, box, 12, i32(status), 0);
            if (mine) pushStatus(out, c, box, STATUS_MAIN | STATUS_SIGNAL, now);
        });
    }

    @Implementation
    protected int setName(String ip, int boxId, String name) {
        return ask(ip, (c, conn, box, now, out) -> {
            int status = validName(name) ? OK : E_NAME;
            if (status == OK) box.name = name.trim();
            answer(out, c, conn, box, 13, status, SET_NAME, now);
        });
    }

    @Implementation
    protected int setPasswd(String ip, int enable, String md5) {
        return ask(ip, (c, conn, box, now, out) -> {
            learnCase(md5);
            if (enable == 1 && !StandInBox.isMd5(md5)) {
                reply(out, conn, box, 14, key("", E_PARAM), 0);
                return;
            }
            box.setPasscodeMd5(enable == 1 ? md5 : null);
            reply(out, conn, box, 14, key(box.key(upperHex), OK), 0);
            pushSetting(out, c, box, SET_PASSWD, now);
            pushStatus(out, c, box, STATUS_MAIN | STATUS_SIGNAL, now);
        });
    }

    @Implementation
    protected int setDate(String ip, int autoTime, String dateTime, String zone) {
        return ask(ip, (c, conn, box, now, out) -> {
            int status = box.setClock(autoTime, dateTime, zone, now) ? OK : E_PARAM;
            answer(out, c, conn, box, 15, status, SET_DATE, now);
        });
    }

    /** (ip, stream 0 main / 1 sub, operation = AutoSet, width, height, duration, bitrate, GOP,
     * profile, CBR, full range, codec) */
    @Implementation
    protected int setParameter(String ip, int stream, int operation, int width, int height, int duration,
                               int bitrate, int gop, int profile, int cbr, int fullRange, int codec) {
        return ask(ip, (c, conn, box, now, out) -> {
            int status = OK;
            if (box.recording() || box.living()) {
                status = E_BUSY;
            } else if ((stream != 0 && stream != 1) || width <= 0 || height <= 0 || duration <= 0 || bitrate <= 0) {
                status = E_PARAM;
            } else {
                int[] p = box.param(stream);
                p[StandInBox.P_AUTOSET] = operation;
                p[StandInBox.P_W] = width;
                p[StandInBox.P_H] = height;
                p[StandInBox.P_DUR] = duration;
                p[StandInBox.P_VBR] = bitrate;
                if (gop > 0) p[StandInBox.P_GOP] = gop;
                p[StandInBox.P_PROFILE] = profile;
                p[StandInBox.P_CBR] = cbr;
                p[StandInBox.P_FULL] = fullRange;
                p[StandInBox.P_CODEC] = codec;
            }
            answer(out, c, conn, box, 28, status, SET_PARAMETER, now);
        });
    }

    @Implementation
    protected int setAudio(String ip, int sampleRate, int bitrateKbps) {
        return ask(ip, (c, conn, box, now, out) -> {
            int status = OK;
            if (box.recording() || box.living()) {
                status = E_BUSY;
            } else if (!Arrays.asList(64, 96, 128, 192, 256).contains(bitrateKbps)) {
                status = E_PARAM;
            } else {
                for (int[] p : box.params) {
                    if (sampleRate > 0) p[StandInBox.P_SR] = sampleRate;
                    p[StandInBox.P_ABR] = bitrateKbps;
                }
            }
            answer(out, c, conn, box, 29, status, SET_PARAMETER, now);
        });
    }

    /** (ip, record stream, live stream, app stream), each 0 main / 1 sub. */
    @Implementation
    protected int setStream(String ip, int recStream, int liveStream, int appStream) {
        return ask(ip, (c, conn, box, now, out) -> {
            int status = OK;
            if (((recStream | liveStream | appStream) & ~1) != 0) {
                status = E_PARAM;
            } else if (box.recording() || box.living()) {
                status = E_BUSY;
            } else {
                box.recStream = recStream;
                box.liveStream = liveStream;
                box.appStream = appStream;
            }
            answer(out, c, conn, box, 21, status, SET_PARAMETER, now);
        });
    }

    @Implementation
    protected int addServer(String ip, int type, String url, String key, int auth, String user, String passwd,
                            String token, int netMode, String name, String eventData) {
        return ask(ip, (c, conn, box, now, out) -> {
            int status = OK;
            if (isEmpty(url) && isEmpty(key) && isEmpty(token)) {
                status = E_PARAM;
            } else if (box.livings.size() >= StandInBox.MAX_LIVINGS) {
                status = E_CHANNELS;
            } else if (nameTaken(box, name, -1)) {
                status = E_STREAM_NAME;
            } else {
                StandInBox.Living l = new StandInBox.Living();
                l.id = box.nextLivingId++;
                fillLiving(l, type, url, key, auth, user, passwd, token, netMode, name, eventData);
                box.livings.add(l);
            }
            answer(out, c, conn, box, 23, status, SET_LIVING, now);
        });
    }

    @Implementation
    protected int setServer(String ip, int id, int type, String url, String key, int auth, String user,
                            String passwd, String token, int netMode, String name, String eventData) {
        return ask(ip, (c, conn, box, now, out) -> {
            StandInBox.Living l = box.living(id);
            int status = OK;
            if (l == null) {
                status = E_NOT_FOUND;
            } else if (l.isUsed == 1 && box.living()) {
                status = E_BUSY;
            } else if (nameTaken(box, name, id)) {
                status = E_STREAM_NAME;
            } else {
                fillLiving(l, type, url, key, auth, user, passwd, token, netMode, name, eventData);
            }
            answer(out, c, conn, box, 25, status, SET_LIVING, now);
        });
    }

    @Implementation
    protected int delServer(String ip, int id) {
        return ask(ip, (c, conn, box, now, out) -> {
            StandInBox.Living l = box.living(id);
            int status = l == null ? E_NOT_FOUND : l.isUsed == 1 && box.living() ? E_BUSY : OK;
            if (status == OK) box.livings.remove(l);
            answer(out, c, conn, box, 24, status, SET_LIVING, now);
        });
    }

    /** (ip, server id, 1 enable / 0 disable): replies 26 / 27. */
    @Implementation
    protected int enableServer(String ip, int id, int enable) {
        return ask(ip, (c, conn, box, now, out) -> {
            StandInBox.Living l = box.living(id);
            int status = OK;
            if (l == null) {
                status = E_NOT_FOUND;
            } else if (box.living()) {
                status = E_BUSY;
            } else if (enable == 1 && l.isUsed != 1 && box.usedLivings() >= 2) {
                status = E_CHANNELS;
            } else {
                l.isUsed = enable == 1 ? 1 : 0;
            }
            answer(out, c, conn, box, enable == 1 ? 26 : 27, status, SET_LIVING, now);
        });
    }

    @Implementation
    protected int livingTest(String ip, int type, String url, String key, int auth, String user, String passwd,
                             String token, int netMode, String eventData) {
        return ask(ip, (c, conn, box, now, out) -> {
            int status = OK;
            if (isEmpty(url) && isEmpty(key) && isEmpty(token)) {
                status = E_PARAM;
            } else if (box.livingTesting || box.living()) {
                status = E_BUSY;
            } else if (!box.hasSignal) {
                status = E_NO_SIGNAL;
            } else {
                box.livingTesting = true;
                box.livingTestPercent = 0;
                box.livingTestResult = 23;
                box.livingTestTicks = 0;
                box.livingTestBy = c.id;
            }
            reply(out, conn, box, 115, i32(status), 0);
            if (status == OK) pushStatus(out, c, box, STATUS_MAIN | STATUS_SIGNAL, now);
        });
    }

    /** (ip, type 1 ethernet / else Wi-Fi, dhcp, address, mask, router, dns) */
    @Implementation
    protected int setNet(String ip, int type, int dhcp, String addr, String mask, String router, String dns) {
        return ask(ip, (c, conn, box, now, out) -> {
            boolean eth = type == 1;
            boolean fixed = dhcp == 0;
            boolean bad = fixed && (!StandInBox.isIpv4(addr) || !StandInBox.isIpv4(mask)
                    || (!isEmpty(router) && !StandInBox.isIpv4(router))
                    || (!isEmpty(dns) && !StandInBox.isIpv4(dns)));
            if (bad) {
                reply(out, conn, box, 19, i32(E_IP), 0);
                return;
            }
            String old = eth ? box.ethIp : box.wifiIp;
            if (eth) {
                box.ethDhcp = fixed ? 0 : 1;
                if (fixed) {
                    box.ethIp = addr.trim();
                    box.ethMask = mask.trim();
                    box.ethRouter = isEmpty(router) ? StandInBox.routerOf(box.ethIp) : router.trim();
                    box.ethDns = isEmpty(dns) ? box.ethRouter : dns.trim();
                }
            } else {
                box.wifiDhcp = fixed ? 0 : 1;
                if (fixed) {
                    box.wifiIp = addr.trim();
                    box.wifiMask = mask.trim();
                    box.wifiRouter = isEmpty(router) ? StandInBox.routerOf(box.wifiIp) : router.trim();
                    box.wifiDns = isEmpty(dns) ? box.wifiRouter : dns.trim();
                }
            }
            reply(out, conn, box, 19, i32(OK), 0);
            pushSetting(out, c, box, eth ? SET_ETH : SET_WIFI, now);
            if (!old.isEmpty() && !box.hasAddress(old)) {
                // moved: the old address loses the box
                dropAddress(c, old, box.sn, out);
                pushStatus(out, c, box, STATUS_MAIN | STATUS_SIGNAL | STATUS_NET, now);
            }
        });
    }

    @Implementation
    protected int setVolume(String ip, int micEnable, int micGain, int spiEnable, int spiGain, int phoneEnable,
                            int phoneGain) {
        return ask(ip, (c, conn, box, now, out) -> {
            int[] v = {micEnable, micGain, spiEnable, spiGain, phoneEnable, phoneGain};
            int status = OK;
            for (int x : v) {
                if (x < 0 || x > 100) status = E_PARAM;
            }
            if (status == OK) System.arraycopy(v, 0, box.volume, 0, 6);
            answer(out, c, conn, box, 20, status, SET_VOLUME, now);
        });
    }

    @Implementation
    protected int upgrade(String ip, String url, int status, String sn) {
        return ask(ip, (c, conn, box, now, out) -> {
            int result = OK;
            if (box.upgrading || box.formatting || box.recording()) {
                result = E_BUSY;
            } else if (box.availableFirmware.isEmpty() && isEmpty(url)) {
                result = E_NOT_FOUND;
            } else {
                box.upgrading = true;
                box.upgradeStep = 1;
                box.upgradePercent = 0;
                box.upgradeResult = 2;
                box.upgradeBy = c.id;
                box.upgradeUrl = url == null ? "" : url;
            }
            reply(out, conn, box, 111, i32(result), 0);
            if (result == OK) pushStatus(out, c, box, STATUS_MAIN | STATUS_SIGNAL, now);
        });
    }

    /** (ip, name, passcode on 1/0, MD5 of passcode, auto time, "yyyy-MM-dd HH:mm:ss", zone): 22. */
    @Implementation
    protected int setFirstOver(String ip, String name, int passwdOn, String md5, int autoTime, String time,
                               String zone) {
        return ask(ip, (c, conn, box, now, out) -> {
            learnCase(md5);
            if (!validName(name)) {
                reply(out, conn, box, 22, key("", E_NAME), 0);
                return;
            }
            if (passwdOn == 1 && !StandInBox.isMd5(md5)) {
                reply(out, conn, box, 22, key("", E_PARAM), 0);
                return;
            }
            box.name = name.trim();
            box.setPasscodeMd5(passwdOn == 1 ? md5 : null);
            box.setClock(autoTime, time, zone, now);
            box.firstTime = false;
            reply(out, conn, box, 22, key(box.key(upperHex), OK), 0);
            pushSetting(out, c, box, SET_NAME | SET_PASSWD | SET_DATE, now);
            pushStatus(out, c, box, STATUS_MAIN | STATUS_SIGNAL, now);
        });
    }

    /** The five setters below get the box's ip (or sn) first; replies go to the control listener.
     * The picture is adjusted on the input, so a box without signal refuses colours. */
    @Implementation
    protected int setColor(String ipOrSn, int contrast, int brightness, int saturation, int hue) {
        return ask(connIp(ipOrSn), (c, conn, box, now, out) -> {
            int[] v = {contrast, brightness, saturation, hue};
            int status = box.hasSignal ? OK : E_NO_SIGNAL;
            for (int x : v) {
                if (x < 0 || x > 100) status = E_PARAM;
            }
            if (status == OK) System.arraycopy(v, 0, box.color, 0, 4);
            answer(out, c, conn, box, 30, status, SET_COLOR, now);
        });
    }

    @Implementation
    protected int setRecord(String ipOrSn, int usbOption, int sdOption, int fileExt, int timeUnit, int separateMb,
                            String filePrefix, String rootFold) {
        return ask(connIp(ipOrSn), (c, conn, box, now, out) -> {
            int status = OK;
            if (box.recording()) {
                status = E_BUSY;
            } else if ((usbOption & ~1) != 0 || sdOption < 0 || sdOption > 2 || (fileExt & ~1) != 0
                    || timeUnit < 0 || separateMb < 0) {
                status = E_PARAM;
            } else if (sdOption > 0 && !box.hasSd) {
                status = E_SD;
            } else {
                box.usbOption = usbOption;
                box.sdOption = sdOption;
                box.fileExt = fileExt;
                box.timeUnit = timeUnit;
                box.separateMb = separateMb;
                if (filePrefix != null) box.filePrefix = filePrefix;
                if (rootFold != null) box.rootFold = rootFold;
            }
            answer(out, c, conn, box, 31, status, SET_RECORD, now);
        });
    }

    /** (ip, auto live, auto record, airplay/SSDP, signal-lost) into Ext {isSSDP, isStartupRec,
     * isStartupLive, isSignalLost}. */
    @Implementation
    protected int setExt(String ipOrSn, int autoLive, int autoRecord, int airplay, int signalLost) {
        return ask(connIp(ipOrSn), (c, conn, box, now, out) -> {
            int status = ((autoLive | autoRecord | airplay | signalLost) & ~1) == 0 ? OK : E_PARAM;
            if (status == OK) {
                box.ext[0] = airplay;
                box.ext[1] = autoRecord;
                box.ext[2] = autoLive;
                box.ext[3] = signalLost;
            }
            answer(out, c, conn, box, 32, status, SET_EXT, now);
        });
    }

    @Implementation
    protected int setSoftap(String ipOrSn, int enabled, int visible, String ssid, String password) {
        return ask(connIp(ipOrSn), (c, conn, box, now, out) -> {
            String pwd = password == null ? "" : password;
            int status = OK;
            if ((enabled == 1 && isEmpty(ssid)) || (!pwd.isEmpty() && pwd.length() < 8)) {
                status = E_PARAM;
            } else {
                box.softAp = enabled == 1 ? 1 : 0;
                box.softApVisible = visible == 1 ? 1 : 0;
                if (!isEmpty(ssid)) box.softApSsid = ssid.trim();
                box.softApPasswd = pwd;
            }
            answer(out, c, conn, box, 33, status, SET_SOFTAP, now);
            if (status == OK) pushStatus(out, c, box, STATUS_MAIN | STATUS_SIGNAL, now);
        });
    }

    @Implementation
    protected int setAutoRec(String ipOrSn, int autoRec) {
        return ask(connIp(ipOrSn), (c, conn, box, now, out) -> {
            int status = (autoRec & ~1) == 0 ? OK : E_PARAM;
            if (status == OK) box.autoRec = autoRec;
            answer(out, c, conn, box, 34, status, SET_RECORD, now);
        });
    }

    @Implementation
    protected int control(String ip, int action) {
        return ask(ip, (c, conn, box, now, out) -> doControl(c, conn, box, action, now, out));
    }

    private static void doControl(Client c, Conn conn, StandInBox box, int action, long now, List<Msg> out) {
        int status = OK;
        boolean statusPush = false;
        int ratePush = 0;
        boolean diskBusy = box.formatting || box.diskTesting;
        switch (action) {
            case 102: // start recording
                if (!box.hasDisk) status = E_NO_USB;
                else if (!box.hasSignal) status = E_NO_SIGNAL;
                else if (box.recording() || diskBusy || box.upgrading) status = E_BUSY;
                else {
                    box.recordStart = now;
                    box.recordBy = c.id;
                    statusPush = true;
                    ratePush = RATE_RECORD;
                }
                break;
            case 103: // stop recording
                if (box.recording()) {
                    box.usedKb = box.usedKbNow(now);
                    box.recordStart = 0;
                    box.lastRecStatus = 0;
                    statusPush = true;
                }
                break;
            case 104: // start live
                if (box.usedLivings() == 0) status = E_NOT_FOUND;
                else if (!box.hasSignal) status = E_NO_SIGNAL;
                else if (box.living() || box.livingTesting || box.upgrading) status = E_BUSY;
                else {
                    box.liveStart = now;
                    box.liveBy = c.id;
                    box.liveTicks = 0;
                    statusPush = true;
                    ratePush = RATE_LIVING;
                }
                break;
            case 105: // stop live
                if (box.living()) {
                    box.liveStart = 0;
                    statusPush = true;
                }
                break;
            case 107: // disconnect Wi-Fi
                if (!box.wifiIp.isEmpty()) {
                    String old = box.wifiIp;
                    box.wifiIp = "";
                    reply(out, conn, box, action, i32(OK), 0);
                    dropAddress(c, old, box.sn, out);
                    pushStatus(out, c, box, STATUS_MAIN | STATUS_SIGNAL | STATUS_NET, now);
                    return;
                }
                break;
            case 108: // reboot
            case 110: // factory reset
                if (box.formatting || box.upgrading) {
                    status = E_BUSY;
                    break;
                }
                if (action == 110) {
                    box.restoreSettings();
                    box.name = box.configuredName;
                    box.setPasscodeMd5(null);
                    box.firstTime = true;
                }
                reply(out, conn, box, action, i32(OK), 0);
                reboot(c, box, now, out);
                return;
            case 109: // reset settings
                if (box.formatting || box.upgrading) {
                    status = E_BUSY;
                } else if (box.recording() || box.living()) {
                    status = E_BUSY;
                } else {
                    box.restoreSettings();
                    reply(out, conn, box, action, i32(OK), 0);
                    pushSetting(out, c, box, SET_ALL, now);
                    pushStatus(out, c, box, STATUS_MAIN | STATUS_SIGNAL, now);
                    return;
                }
                break;
            case 112: // format USB
            case 117: // format SD
                if (action == 112 && !box.hasDisk) status = E_NO_USB;
                else if (action == 117 && !box.hasSd) status = E_SD;
                else if (action == 112 && box.diskBroken) status = E_DEVICE;
                else if (box.recording() || diskBusy || box.upgrading) status = E_BUSY;
                else {
                    box.formatting = true;
                    box.formatSd = action == 117;
                    box.formatPercent = 0;
                    box.formatResult = 2;
                    box.formatBy = c.id;
                    statusPush = true;
                }
                break;
            case 113: // disk speed test
                if (!box.hasDisk) status = E_NO_USB;
                else if (box.recording() || diskBusy) status = E_BUSY;
                else {
                    box.diskTesting = true;
                    box.diskTestPercent = 0;
                    box.diskTestResult = 2;
                    box.diskTestBy = c.id;
                    statusPush = true;
                }
                break;
            case 114: // stop disk test
                if (box.diskTesting) {
                    box.diskTesting = false;
                    box.diskTestResult = 5;
                    statusPush = true;
                    ratePush = RATE_DISK_TEST;
                }
                break;
            case 116: // stop living test
                if (box.livingTesting) {
                    box.livingTesting = false;
                    box.livingTestResult = 5;
                    statusPush = true;
                    ratePush = RATE_LIVING_TEST;
                }
                break;
            case 121: // VU meter on / off
            case 122:
                box.vumeter = action == 121;
                break;
            case 125: // close / open the access point
            case 133:
                box.apReady = action == 133;
                statusPush = true;
                break;
            case 126: // clear record status
                box.lastRecStatus = 0;
                statusPush = true;
                break;
            case 131: // clear upgrade info
                box.upgradeInfoShown = false;
                statusPush = true;
                break;
            case 162: // check for firmware
                if (box.upgrading || box.checking) status = E_BUSY;
                else {
                    box.checking = true;
                    box.checkResult = 2;
                    box.checkBy = c.id;
                    box.upgradeInfoShown = true;
                    statusPush = true;
                }
                break;
            case 163: // cancel the download
                if (box.upgrading && box.upgradeStep == 1) {
                    box.upgrading = false;
                    box.upgradeResult = 5;
                    statusPush = true;
                    ratePush = RATE_UPGRADE;
                }
                break;
            case 123: // identify: the box shows itself
                box.identified++;
                break;
            default: // 106 snapshot and the rest: accepted
                break;
        }
        reply(out, conn, box, action, i32(status), 0);
        if (statusPush) pushStatus(out, c, box, STATUS_MAIN | STATUS_SIGNAL, now);
        if (ratePush != 0) pushRate(out, c, box, ratePush, now);
    }

    /** Status shows the reboot, the box drops its connections and is back after REBOOT_MS. */
    private static void reboot(Client c, StandInBox box, long now, List<Msg> out) {
        box.stopJobs(now);
        box.rebootUntil = now + REBOOT_MS;
        pushStatus(out, c, box, STATUS_MAIN | STATUS_SIGNAL, now);
        dropBox(c, box, out);
    }

    // =====================================================================================
    // Shadowed natives: player
    // =====================================================================================

    /** One player session: mwsOpen .. mwsClose. */
    @DoNotInstrument
    static final class Player {
        final String ip;
        final OnJNIPlayerCallBack cb;
        volatile boolean stopped, running, keyFrame = true;

        Player(String ip, OnJNIPlayerCallBack cb) {
            this.ip = ip;
            this.cb = cb;
        }

        synchronized void stop() {
            stopped = true;
            notifyAll();
        }

        synchronized void pause(long nanos) throws InterruptedException {
            if (!stopped && nanos > 0) wait(nanos / 1_000_000, (int) (nanos % 1_000_000));
        }
    }

    @Implementation
    protected boolean mwsOpen(String ip, OnJNIPlayerCallBack callback) {
        synchronized (LOCK) {
            StandInBox box = isEmpty(ip) ? null : boxAt(ip);
            if (callback == null || box == null || !box.available()) return false;
            player = new Player(ip, callback);
            return true;
        }
    }

    @Implementation
    protected int setBufferSize(int size) {
        return 0;
    }

    @Implementation
    protected int setAudioPrebufferDuration(int duration) {
        return 0;
    }

    @Implementation
    protected int setDispatchDuration(int duration) {
        return 0;
    }

    @Implementation
    protected int setDropSize(int dropSize, int bufferSize) {
        return 0;
    }

    @Implementation
    protected int setLocalBpsDuration(int duration) {
        return 0;
    }

    @Implementation
    protected int reqKeyFrame() {
        Player p = player;
        if (p == null) return -1;
        p.keyFrame = true;
        return 0;
    }

    /** The pull model (BizFrame) is not served: nothing is ever queued. */
    @Implementation
    protected int getFrameCount(FrameCount count) {
        return 0;
    }

    @Implementation
    protected int getFrame(FrameInfo info) {
        return 0;
    }

    @Implementation
    protected void mwsStop() {
        Player p = player;
        if (p != null) p.stop();
    }

    @Implementation
    protected void mwsClose() {
        Player p = player;
        player = null;
        if (p != null) p.stop();
    }

    /** Blocks until mwsStop: status, format record, then video and audio frames in real time. */
    @Implementation
    protected void mwsRun() {
        Player p = player;
        if (p == null || p.stopped) return;
        p.running = true;
        try {
            play(p);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            p.running = false;
        }
    }

    private static void play(Player p) throws InterruptedException {
        call(() -> p.cb.OnMwsCallBack(2002, 0, 0));
        boolean online = false;
        int[] fmt = null;
        long t0 = 0, epoch0 = 0, video = 0, audio = 0;
        int sinceKey = 0, idrId = 0;
        while (!p.stopped) {
            int[] now;
            synchronized (LOCK) {
                StandInBox box = boxAt(p.ip);
                now = box != null && box.available() ? box.playerFormat() : null;
            }
            if (now == null) {              // box away: reconnecting
                if (online) call(() -> p.cb.OnMwsCallBack(1, 0, 0));
                online = false;
                p.pause(200_000_000L);
                continue;
            }
            if (!online) {
                call(() -> p.cb.OnMwsCallBack(2, 0, 0));
                online = true;
                fmt = null;
            }
            if (!Arrays.equals(now, fmt)) {
                fmt = now;
                ByteBuffer record = direct(format(fmt));
                call(() -> p.cb.OnMwsFormatChanged(record));
                t0 = System.nanoTime();
                epoch0 = System.currentTimeMillis();
                video = 0;
                audio = 0;
                p.keyFrame = true;
            }
            long videoNs = fmt[3] * 100L;
            long audioNs = fmt[9] * 1_000_000_000L / Math.max(1, fmt[8]);
            long elapsed = System.nanoTime() - t0;
            if (elapsed - video * videoNs > 1_000_000_000L) video = elapsed / videoNs;  // fell behind: skip
            if (elapsed - audio * audioNs > 1_000_000_000L) audio = elapsed / audioNs;
            if (elapsed >= video * videoNs) {
                boolean key = p.keyFrame || sinceKey >= fmt[5];
                if (key) {
                    sinceKey = 0;
                    idrId++;
                    p.keyFrame = false;
                }
                byte[] au = h264(fmt[0], fmt[1], key, sinceKey++, idrId);
                ByteBuffer ext = ext(key ? 1 : 4, au.length, epoch0 + video * videoNs / 1_000_000);
                call(() -> p.cb.OnMwsVideoFrame(direct(au), ext));
                video++;
            }
            if (elapsed >= audio * audioNs) {
                byte[] frame = aac(fmt[8], fmt[7]);
                ByteBuffer ext = ext(5, frame.length, epoch0 + audio * audioNs / 1_000_000);
                call(() -> p.cb.OnMwsAudioFrame(direct(frame), ext, 0, 0));
                audio++;
            }
            p.pause(Math.min(video * videoNs, audio * audioNs) - (System.nanoTime() - t0));
        }
    }

    private static void call(Runnable r) {
        try {
            r.run();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private static ByteBuffer direct(byte[] bytes) {
        ByteBuffer b = ByteBuffer.allocateDirect(bytes.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put(bytes).flip();
        return b;
    }

    // =====================================================================================
    // Request plumbing
    // =====================================================================================

    /** Checks the client and the address, then lets the box handle the request on its thread. */
    private static int ask(String ip, Work work) {
        Client c;
        Conn conn;
        synchronized (LOCK) {
            c = client;
            if (c == null) return ERR_NO_CLIENT;
            conn = ip == null ? null : c.conns.get(ip);
            if (conn == null) return ERR_NOT_INSERTED;
            StandInBox box = boxAt(ip);
            if (conn.state != ONLINE || box == null || !box.available()) return ERR_OFFLINE;
        }
        c.later(REPLY_DELAY_MS, () -> {
            List<Msg> out = new ArrayList<>();
            synchronized (LOCK) {
                StandInBox box = boxAt(conn.ip);
                boolean gone = c.closed || c.conns.get(conn.ip) != conn || conn.state != ONLINE;
                if (gone || box == null || !box.available() || box.silent) return;
                work.run(c, conn, box, System.currentTimeMillis(), out);
            }
            send(c, out);
        });
        return OK;
    }

    /** Every 500 ms: progress of running jobs (203), VU meter (205), connection upkeep. */
    private static void tick(Client c) {
        List<Msg> out = new ArrayList<>();
        synchronized (LOCK) {
            if (c.closed) return;
            c.ticks++;
            long now = System.currentTimeMillis();
            for (StandInBox box : boxes.values()) {
                if (box.available()) advance(c, box, now, out);
            }
        }
        send(c, out);
        upkeep(c, c.ticks % 6 == 0);
    }

    private static void advance(Client c, StandInBox box, long now, List<Msg> out) {
        int rate = 0;
        boolean status = false;
        if (box.recording()) rate |= RATE_RECORD;
        if (box.living()) {
            box.liveTicks++;
            rate |= RATE_LIVING;
        }
        if (box.formatting) {
            box.formatPercent = Math.min(100, box.formatPercent + 25);
            box.formatResult = box.formatPercent < 100 ? 2 : 0;
            if (box.formatPercent == 100) {
                box.formatting = false;
                if (!box.formatSd) box.usedKb = 0;
                status = true;
            }
            rate |= RATE_FORMAT;
        }
        if (box.diskTesting) {
            box.diskTestPercent = Math.min(100, box.diskTestPercent + 20);
            box.diskTestResult = box.diskTestPercent < 100 ? 2 : 0;
            if (box.diskTestPercent == 100) {
                box.diskTesting = false;
                status = true;
            }
            rate |= RATE_DISK_TEST;
        }
        if (box.livingTesting) {
            if (box.livingTestTicks++ > 0) box.livingTestPercent = Math.min(100, box.livingTestPercent + 25);
            box.livingTestResult = box.livingTestTicks == 1 ? 23 : box.livingTestPercent < 100 ? 22 : 0;
            if (box.livingTestPercent == 100) {
                box.livingTesting = false;
                status = true;
            }
            rate |= RATE_LIVING_TEST;
        }
        if (box.checking) {
            box.checking = false;
            box.checkResult = 0;
            status = true;
            rate |= RATE_CHECK;
        }
        if (box.upgrading && box.upgradeStep == 1 && box.downloadError != 0) {  // the package can't be had
            box.upgrading = false;
            box.upgradeResult = box.downloadError;
            status = true;
            rate |= RATE_UPGRADE;
        }
        boolean upgraded = false;
        if (box.upgrading) {
            int step = box.upgradeStep;
            box.upgradePercent = Math.min(100, box.upgradePercent + (step == 2 ? 25 : 50));
            if (box.upgradePercent == 100 && step < 3) {
                box.upgradeStep++;
                box.upgradePercent = 0;
            } else if (box.upgradePercent == 100) {
                box.upgradeStep = 4;
                box.upgradeResult = 0;
                box.upgrading = false;
                if (!box.availableFirmware.isEmpty()) box.firmwareVer = box.availableFirmware;
                box.availableFirmware = "";
                upgraded = true;
            }
            rate |= RATE_UPGRADE;
        }
        if (rate != 0) pushRate(out, c, box, rate, now);
        if (status) pushStatus(out, c, box, STATUS_MAIN | STATUS_SIGNAL, now);
        if (box.vumeter) {
            int level = box.hasSignal ? 30 + (int) (c.ticks * 7 % 40) : 0;
            for (Conn k : onlineConns(c, box)) out.add(new Msg(k.ip, 205, i32(level), box.sn, 0));
        }
        if (upgraded) reboot(c, box, now, out);     // the new firmware starts
    }

    /** Addresses whose box is reachable again come online (5, 204); waiting ones repeat 5. */
    private static void upkeep(Client c, boolean repeatConnecting) {
        List<Msg> out = new ArrayList<>();
        synchronized (LOCK) {
            if (c.closed) return;
            long now = System.currentTimeMillis();
            for (Conn k : c.conns.values()) {
                StandInBox box = boxAt(k.ip);
                String sn = box == null ? "" : box.sn;
                if (k.state != ONLINE && box != null && box.available()) {
                    if (k.state == WAITING) out.add(new Msg(k.ip, 5, i32(0), sn, 0));
                    goOnline(k, box, now, out);
                } else if (k.state == CONNECTING && repeatConnecting) {
                    out.add(new Msg(k.ip, 5, i32(0), sn, 0));
                }
            }
        }
        send(c, out);
    }

    /** The address comes online: this link's client key (206), then the box (204). */
    private static void goOnline(Conn k, StandInBox box, long now, List<Msg> out) {
        k.state = ONLINE;
        out.add(new Msg(k.ip, 206, i32(k.clientKey), box.sn, 0));
        out.add(new Msg(k.ip, 204, online(box, now), box.sn, 0));
    }

    /** The box's connections go waiting with a 6. */
    private static void dropBox(Client c, StandInBox box, List<Msg> out) {
        for (Conn k : c.conns.values()) {
            if (box.hasAddress(k.ip)) drop(k, box.sn, out);
        }
    }

    /** An address the box left goes waiting with a 6. */
    private static void dropAddress(Client c, String ip, String sn, List<Msg> out) {
        Conn k = c.conns.get(ip);
        if (k != null) drop(k, sn, out);
    }

    private static void drop(Conn k, String sn, List<Msg> out) {
        if (k.state == WAITING) return;
        k.state = WAITING;
        out.add(new Msg(k.ip, 6, i32(0), sn, 0));
    }

    /** Runs the callbacks on the client's thread, outside LOCK. */
    private static void send(Client c, List<Msg> out) {
        if (c == null || out.isEmpty()) return;
        if (Thread.currentThread() != c.thread) {
            c.later(0, () -> send(c, out));
            return;
        }
        for (Msg m : out) {
            if (c.closed) return;
            ByteBuffer buf = direct(m.payload);
            try {
                c.cb.OnNmdCallBack(m.ip, m.code, buf, m.payload.length, m.sn, m.id);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private static void reply(List<Msg> out, Conn conn, StandInBox box, int code, byte[] payload, int id) {
        out.add(new Msg(conn.ip, code, payload, box.sn, id));
    }

    /** A setter's reply (i32 status); on success the changed settings are pushed as 202. */
    private static void answer(List<Msg> out, Client c, Conn conn, StandInBox box, int code, int status, int mask,
                               long now) {
        reply(out, conn, box, code, i32(status), 0);
        if (status == OK) pushSetting(out, c, box, mask, now);
    }

    private static void pushStatus(List<Msg> out, Client c, StandInBox box, int mask, long now) {
        byte[] b = status(box, mask, now);
        for (Conn k : onlineConns(c, box)) out.add(new Msg(k.ip, 201, b, box.sn, 0));
    }

    private static void pushSetting(List<Msg> out, Client c, StandInBox box, int mask, long now) {
        byte[] b = setting(box, mask, now);
        for (Conn k : onlineConns(c, box)) out.add(new Msg(k.ip, 202, b, box.sn, 0));
    }

    private static void pushRate(List<Msg> out, Client c, StandInBox box, int mask, long now) {
        byte[] b = rate(box, mask, now);
        for (Conn k : onlineConns(c, box)) out.add(new Msg(k.ip, 203, b, box.sn, 0));
    }

    private static List<Conn> onlineConns(Client c, StandInBox box) {
        List<Conn> list = new ArrayList<>();
        for (Conn k : c.conns.values()) {
            if (k.state == ONLINE && box.hasAddress(k.ip)) list.add(k);
        }
        return list;
    }

    private static StandInBox boxAt(String ip) {
        for (StandInBox b : boxes.values()) {
            if (b.hasAddress(ip)) return b;
        }
        return null;
    }

    /** The sn-keyed setters are called with the box ip in practice; accept an sn too. */
    private static String connIp(String ipOrSn) {
        synchronized (LOCK) {
            Client c = client;
            if (c == null || ipOrSn == null || c.conns.containsKey(ipOrSn)) return ipOrSn;
            StandInBox box = boxes.get(ipOrSn);
            if (box != null) {
                for (Conn k : onlineConns(c, box)) return k.ip;
            }
            return ipOrSn;
        }
    }

    private static void learnCase(String md5) {
        if (!StandInBox.isMd5(md5)) return;
        boolean upper = md5.chars().anyMatch(ch -> ch >= 'A' && ch <= 'F');
        boolean lower = md5.chars().anyMatch(ch -> ch >= 'a' && ch <= 'f');
        if (upper != lower) upperHex = upper;
    }

    private static boolean validName(String name) {
        return !isEmpty(name) && name.trim().getBytes(StandardCharsets.UTF_8).length <= 32;
    }

    private static boolean nameTaken(StandInBox box, String name, int exceptId) {
        if (isEmpty(name)) return false;
        for (StandInBox.Living l : box.livings) {
            if (l.id != exceptId && name.trim().equals(l.name)) return true;
        }
        return false;
    }

    private static void fillLiving(StandInBox.Living l, int type, String url, String key, int auth, String user,
                                   String passwd, String token, int netMode, String name, String eventData) {
        l.type = type;
        l.url = url == null ? "" : url;
        l.key = key == null ? "" : key;
        l.auth = auth;
        l.user = user == null ? "" : user;
        l.passwd = passwd == null ? "" : passwd;
        l.token = token == null ? "" : token;
        l.netMode = netMode;
        l.name = name == null ? "" : name.trim();
        l.eventData = eventData == null ? "" : eventData;
    }

    // ---- added for the storage screens ----

    static final int E_DEVICE = -4;     // RET_ERR_DEVICE

    // ---- another phone acting on a box (for the settings screens) ----

    /** Another phone restarts the box (its control 108): status with the reboot bit, then the drop. */
    public static void rebootByOther(String sn) {
        List<Msg> out = new ArrayList<>();
        Client c;
        synchronized (LOCK) {
            StandInBox box = boxes.get(sn);
            c = client;
            if (box == null || c == null || !box.available()) return;
            reboot(c, box, System.currentTimeMillis(), out);
        }
        send(c, out);
    }

    /** Another phone resets all settings (its control 109): the status reports the reset while it runs. */
    public static void resetAllByOther(String sn) {
        List<Msg> out = new ArrayList<>();
        Client c;
        synchronized (LOCK) {
            StandInBox box = boxes.get(sn);
            c = client;
            if (box == null || c == null || !box.available()) return;
            long now = System.currentTimeMillis();
            box.restoreSettings();
            byte[] b = status(box, STATUS_MAIN | STATUS_SIGNAL, now);
            ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).putInt(0, box.statusBits() | StandInBox.ST_RESET);
            for (Conn k : onlineConns(c, box)) out.add(new Msg(k.ip, 201, b, box.sn, 0));
            pushSetting(out, c, box, SET_ALL, now);
        }
        send(c, out);
    }
}
