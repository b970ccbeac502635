/*
 * Stand-in for the update servers the app's update managers ask (ArtUpdateManager for the box
 * firmware, AppUpdateManager for the app), served by StandInHttp on each of the hosts they name.
 * The update lists are built on each request from what a test configured, in the layout the app
 * parses (db/bean/updatepolicy):
 *   {"UpdatePolicy":[{"Req":{"ProductID","FirmwareID","HardwareVersion","FirmwareVersion","Class"},
 *                     "Res":[{"SoftwareVersion","FirmwareVersion","Package","MD5","ChangeLog",
 *                             "Property","Class"}]}]}
 * Firmware entries are grouped by their Req (product, firmware id, hardware version, the version
 * updated from); the app list holds the newest app version.
 */
package com.lanlefen.standin.http;

import com.google.gson.Gson;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StandInUpdates {

    /** The update hosts ArtUpdateManager and AppUpdateManager name, in their order. */
    public static final String[] HOSTS = {"10.0.0.30", "updates-a.example", "updates-b.example"};
    public static final String FIRMWARE_LIST = "/upgrade/Class/Firmware/Streamer10.json";
    public static final String APP_LIST = "/upgrade/Class/Software/UltraStreamAndroid.json";

    private final Map<String, List<Map<String, Object>>> firmware = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> firmwareReqs = new LinkedHashMap<>();
    private final List<Map<String, Object>> app = new ArrayList<>();

    /** Serves both lists on every update host of server. */
    public StandInUpdates(StandInHttp server) {
        for (String host : HOSTS) {
            server.route("/" + host + FIRMWARE_LIST, (method, path, query, body) -> StandInHttp.Reply.json(firmwareList()));
            server.route("/" + host + APP_LIST, (method, path, query, body) -> StandInHttp.Reply.json(appList()));
        }
    }

    /**
     * A firmware newVersion for boxes of productId / firmwareId / hardwareVer running fromVersion
     * (full "1.0.0", "major.minor" or "major"). changeLog entries are separated by "##".
     */
    public synchronized StandInUpdates addFirmware(int productId, int firmwareId, String hardwareVer,
                                                   String fromVersion, String newVersion, String pkg,
                                                   String changeLog) {
        String key = productId + "|" + firmwareId + "|" + hardwareVer + "|" + fromVersion;
        if (!firmwareReqs.containsKey(key)) {
            Map<String, Object> req = new LinkedHashMap<>();
            req.put("ProductID", String.valueOf(productId));
            req.put("FirmwareID", String.valueOf(firmwareId));
            req.put("HardwareVersion", hardwareVer);
            req.put("FirmwareVersion", fromVersion);
            req.put("Class", "Firmware");
            firmwareReqs.put(key, req);
            firmware.put(key, new ArrayList<>());
        }
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("SoftwareVersion", "");
        res.put("FirmwareVersion", newVersion);
        res.put("Package", pkg);
        res.put("MD5", md5(pkg + "|" + newVersion));
        res.put("ChangeLog", changeLog);
        res.put("Property", 0);
        res.put("Class", "Firmware");
        firmware.get(key).add(res);
        return this;
    }

    /** The newest app version; pkg is appended to ".../upgrade/Class/Software" by the app. */
    public synchronized StandInUpdates setAppVersion(String version, String pkg, String changeLog) {
        app.clear();
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("SoftwareVersion", version);
        res.put("FirmwareVersion", "");
        res.put("Package", pkg);
        res.put("MD5", md5(pkg + "|" + version));
        res.put("ChangeLog", changeLog);
        res.put("Property", 0);
        res.put("Class", "Software");
        app.add(res);
        return this;
    }

    synchronized String firmwareList() {
        List<Object> policy = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : firmwareReqs.entrySet()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("Req", e.getValue());
            entry.put("Res", firmware.get(e.getKey()));
            policy.add(entry);
        }
        return list(policy);
    }

    synchronized String appList() {
        List<Object> policy = new ArrayList<>();
        Map<String, Object> req = new LinkedHashMap<>();
        req.put("Class", "Software");
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("Req", req);
        entry.put("Res", app);
        policy.add(entry);
        return list(policy);
    }

    private static String list(List<Object> policy) {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("UpdatePolicy", policy);
        return new Gson().toJson(root);
    }

    private static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
