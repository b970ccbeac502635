/*
 * Stand-in for the sign-in and stream-key services the stream-server logins ask, served by
 * StandInHttp on the hosts the app names: Twitch (id.twitch.tv, api.twitch.tv), Restream
 * (api.restream.io), Ustream / IBM Video (video.ibm.com, api.video.ibm.com), Google's device flow
 * and the YouTube Data API (oauth2.googleapis.com, www.googleapis.com) and Facebook's device login
 * and Graph API (graph.facebook.com). It answers just enough for the app's code to run, computed
 * from each request and the accounts a test made:
 * - a sign-in page's redirect (approve / deny, played by the test for the login URL the app
 *   loaded) carries a code issued for that account and the state of the login URL;
 * - a code buys one token pair; access and refresh tokens name their account; a revoked account's
 *   tokens are refused (Google "invalid_grant", Graph error 190);
 * - a device code is pending until the test, as the user at the verification page, approves its
 *   user code; polls come every second (interval 1);
 * - user names, ids, avatars (on this loopback server), stream keys, ingest addresses, channels,
 *   broadcasts, pages and live videos are made per account.
 */
package com.lanlefen.standin.http;

import com.google.gson.Gson;

import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StandInSignIn {

    public static final String TWITCH = "twitch", RESTREAM = "restream", USTREAM = "ustream",
            GOOGLE = "google", FACEBOOK = "facebook";
    public static final String GRAPH_PATH = "/graph.facebook.com/v19.0";

    /** An account on one of the services. */
    public static final class Account {
        public final String provider, name, id;
        /** the account's stream key (Twitch, Restream, Ustream channel) */
        public final String streamKey;
        /** the account's picture, served here */
        public final String avatar;
        final List<Event> events = new ArrayList<>();
        boolean revoked;

        Account(String provider, String name, String id, String avatar) {
            this.provider = provider;
            this.name = name;
            this.id = id;
            this.avatar = avatar;
            this.streamKey = key(provider, id, name);
        }
    }

    /** A YouTube upcoming broadcast bound to its stream, or a Facebook page with its token. */
    public static final class Event {
        public final String id, title, streamId, streamKey, token;

        Event(String id, String title, String streamId, String streamKey, String token) {
            this.id = id;
            this.title = title;
            this.streamId = streamId;
            this.streamKey = streamKey;
            this.token = token;
        }
    }

    private static final class Device {
        final String provider, code, userCode;
        Account approved;

        Device(String provider, String code, String userCode) {
            this.provider = provider;
            this.code = code;
            this.userCode = userCode;
        }
    }

    private final StandInHttp server;
    private final Gson gson = new Gson();
    private final Map<String, Account> codes = new LinkedHashMap<>();
    private final Map<String, Account> accessTokens = new LinkedHashMap<>();
    private final Map<String, Account> refreshTokens = new LinkedHashMap<>();
    private final Map<String, Event> pageTokens = new LinkedHashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private int serial;

    /** Serves every sign-in and stream-key path the logins ask on server. */
    public StandInSignIn(StandInHttp server) {
        this.server = server;
        // Twitch: authorization code, then helix users and stream key
        server.route("/id.twitch.tv/oauth2/token", (m, p, q, body) -> codeToken(TWITCH, form(body)));
        // The Client-Id header is never checked here. Twitch's Helix API refuses a request whose
        // Client-Id is missing or does not match the token.
        server.route("/api.twitch.tv/helix/users", (m, p, q, body) -> {
            Account a = bearer(TWITCH);
            if (a == null) return error(401, map("status", 401, "message", "Invalid OAuth token"));
            return json(map("data", list(map("id", a.id, "login", a.name.toLowerCase(), "display_name", a.name,
                    "profile_image_url", a.avatar))));
        });
        // Any live Twitch token of the account gets the key here, whatever scopes it was granted.
        // Twitch requires the channel:read:stream_key scope for this endpoint.
        server.route("/api.twitch.tv/helix/streams/key", (m, p, q, body) -> {
            Account a = bearer(TWITCH);
            if (a == null) return error(401, map("status", 401, "message", "Invalid OAuth token"));
            if (!a.id.equals(form(q).get("broadcaster_id"))) {
                return error(403, map("status", 403, "message", "The ID in broadcaster_id must match the user ID"));
            }
            return json(map("data", list(map("stream_key", a.streamKey))));
        });
        // Restream: authorization code, then stream key and profile
        server.route("/api.restream.io/oauth/token", (m, p, q, body) -> codeToken(RESTREAM, form(body)));
        server.route("/api.restream.io/v2/user/streamKey", (m, p, q, body) -> {
            Account a = bearer(RESTREAM);
            return a == null ? error(401, map("error", "invalid_token")) : json(map("streamKey", a.streamKey));
        });
        server.route("/api.restream.io/v2/user/profile", (m, p, q, body) -> {
            Account a = bearer(RESTREAM);
            return a == null ? error(401, map("error", "invalid_token"))
                    : json(map("id", Integer.parseInt(a.id), "username", a.name, "email", a.name.toLowerCase() + "@restream.example"));
        });
        // Ustream: authorization code (client authenticated by HTTP Basic), channels, ingest
        server.route("/video.ibm.com/oauth2/token", (m, p, q, body) -> {
            Map<String, String> form = form(body);
            String basic = StandInHttp.header("Authorization");
            String client = basic.startsWith("Basic ")
                    ? new String(Base64.getDecoder().decode(basic.substring(6)), StandardCharsets.UTF_8) : "";
            if (!client.startsWith(form.get("client_id") + ":")) return error(401, map("error", "invalid_client"));
            return codeToken(USTREAM, form);
        });
        server.route("/api.video.ibm.com/users/self/channels.json", (m, p, q, body) -> {
            Account a = bearer(USTREAM);
            if (a == null) return error(401, map("error", "invalid_token"));
            Map<String, Object> channels = new LinkedHashMap<>();
            channels.put(a.id, map("id", a.id, "owner", map("id", a.id, "username", a.name, "picture", a.avatar)));
            return json(map("channels", channels));
        });
        // Google device flow and the YouTube Data API
        server.route("/oauth2.googleapis.com/device/code", (m, p, q, body) -> {
            Device d = newDevice(GOOGLE);
            return json(map("device_code", d.code, "user_code", d.userCode,
                    "verification_url", "https://www.google.com/device", "expires_in", 1800, "interval", 1));
        });
        // A device code made here never expires, despite expires_in 1800. Polling faster than the
        // interval is never refused either, whereas Google answers slow_down.
        server.route("/oauth2.googleapis.com/token", (m, p, q, body) -> googleToken(form(body)));
        server.route("/www.googleapis.com/youtube/v3/channels", (m, p, q, body) -> {
            Account a = bearer(GOOGLE);
            if (a == null) return youtubeError(401, "authError");
            return json(map("items", list(map("id", "UC" + a.id, "snippet", map("title", a.name,
                    "thumbnails", map("default", map("url", a.avatar)))))));
        });
        // The part parameter is not read, and the whole entry is always returned. The YouTube Data
        // API requires part, answers 400 without it, and returns only the parts named.
        server.route("/www.googleapis.com/youtube/v3/liveStreams", (m, p, q, body) -> {
            Account a = bearer(GOOGLE);
            if (a == null) return youtubeError(401, "authError");
            String id = form(q).get("id");
            List<Object> items = new ArrayList<>();
            for (Event e : a.events) {
                if (e.streamId.equals(id)) items.add(liveStream(e.streamId, e.streamKey));
            }
            return json(map("items", items));
        });
        // No query parameter is read here: part, mine and broadcastStatus are all ignored, and
        // every event of the account is listed on one page. The YouTube Data API requires part and
        // a filter, and it pages its results.
        server.route("/www.googleapis.com/youtube/v3/liveBroadcasts", (m, p, q, body) -> {
            Account a = bearer(GOOGLE);
            if (a == null) return youtubeError(401, "authError");
            List<Object> items = new ArrayList<>();
            for (Event e : a.events) {
                items.add(map("id", e.id, "snippet", map("title", e.title), "contentDetails", map("boundStreamId", e.streamId)));
            }
            return json(map("items", items));
        });
        // Facebook device login and the Graph API
        server.route(GRAPH_PATH + "/device/login", (m, p, q, body) -> {
            Device d = newDevice(FACEBOOK);
            return json(map("code", d.code, "user_code", d.userCode,
                    "verification_uri", "https://www.facebook.com/device", "expires_in", 420, "interval", 1));
        });
        server.route(GRAPH_PATH + "/device/login_status", (m, p, q, body) -> facebookStatus(form(body)));
        // The fields parameter is ignored, and picture is always included. The Graph API returns
        // only id and name for /me unless fields asks for more.
        server.route(GRAPH_PATH + "/me", (m, p, q, body) -> {
            Account a = graphUser(form(q).get("access_token"));
            if (a == null) return graphError(190, 0, "Error validating access token");
            return json(map("id", a.id, "name", a.name, "picture", map("data", map("url", a.avatar))));
        });
        server.route(GRAPH_PATH + "/me/accounts", (m, p, q, body) -> {
            Account a = graphUser(form(q).get("access_token"));
            if (a == null) return graphError(190, 0, "Error validating access token");
            List<Object> pages = new ArrayList<>();
            for (Event e : a.events) pages.add(map("id", e.id, "name", e.title, "access_token", e.token));
            return json(map("data", pages));
        });
    }

    // ---- what a test sets up and plays ----

    /** An account of provider named name. */
    public synchronized Account account(String provider, String name) {
        String id = String.valueOf(++serial + (FACEBOOK.equals(provider) ? 10_000 : 0));
        Account a = new Account(provider, name, id, server.base() + "/avatars.example/" + provider + "/" + id + ".png");
        if (USTREAM.equals(provider)) {
            server.route("/api.video.ibm.com/channels/" + id + "/ingest.json", (m, p, q, body) -> {
                Account owner = bearer(USTREAM);
                if (owner != a) return error(403, map("error", "forbidden"));
                return json(map("ingest", map("rtmp_url", "rtmp://" + id + ".fme.ustream.tv/ustreamVideo/" + id,
                        "channel_key", a.streamKey, "streaming_key", key("tmp", id, name))));
            });
        } else if (FACEBOOK.equals(provider)) {
            liveVideos(id, a.id, null);
        }
        return a;
    }

    /** A YouTube upcoming broadcast (bound to its own stream) or a Facebook page of account. */
    public synchronized Event addEvent(Account account, String title) {
        int n = ++serial;
        Event e;
        if (FACEBOOK.equals(account.provider)) {
            e = new Event(String.valueOf(20_000 + n), title, "", "", "page-token-" + n + "-" + account.id);
            pageTokens.put(e.token, e);
            liveVideos(e.id, null, e);
        } else {
            e = new Event("bc-" + n, title, "stream-" + n, key("event", String.valueOf(n), title), "");
        }
        account.events.add(e);
        return e;
    }

    /** From now on the account's tokens are refused as expired or revoked. */
    public synchronized void revoke(Account account) {
        account.revoked = true;
    }

    /**
     * The sign-in page's redirect once the user signed in as account: the login URL's
     * redirect_uri with a code issued for the account and the login URL's state.
     */
    public synchronized String approve(String loginUrl, Account account) {
        Map<String, String> q = form(loginUrl.substring(loginUrl.indexOf('?') + 1));
        String code = "code-" + (++serial) + "-" + account.id;
        codes.put(code, account);
        return q.get("redirect_uri") + "?code=" + code + "&state=" + q.get("state");
    }

    /** The sign-in page's redirect when the user refuses access. */
    public String deny(String loginUrl) {
        Map<String, String> q = form(loginUrl.substring(loginUrl.indexOf('?') + 1));
        return q.get("redirect_uri") + "?error=access_denied&error_description=The+user+denied+access&state=" + q.get("state");
    }

    /** The user enters userCode at the verification page and allows the app, as account. */
    public synchronized void approveDevice(String userCode, Account account) {
        for (Device d : devices.values()) {
            if (d.userCode.equals(userCode) && d.provider.equals(account.provider)) {
                d.approved = account;
                return;
            }
        }
        throw new IllegalArgumentException("no device code shows " + userCode);
    }

    /** The refresh token the app keeps for account (the latest issued), or null. */
    public synchronized String refreshTokenOf(Account account) {
        String found = null;
        for (Map.Entry<String, Account> e : refreshTokens.entrySet()) {
            if (e.getValue() == account) found = e.getKey();
        }
        return found;
    }

    // ---- the services' answers ----

    private synchronized StandInHttp.Reply codeToken(String provider, Map<String, String> form) {
        Account a = codes.remove(form.getOrDefault("code", ""));
        if (!"authorization_code".equals(form.get("grant_type")) || a == null || !a.provider.equals(provider)) {
            return error(400, map("error", "invalid_grant", "message", "Invalid authorization code"));
        }
        return json(issue(a));
    }

    /**
     * Access and refresh tokens issued here stay valid until revoke() is called, despite
     * expires_in 3600. Real access tokens are refused once that time has passed.
     */
    private synchronized Map<String, Object> issue(Account a) {
        int n = ++serial;
        String access = a.provider + "-access-" + n + "-" + a.id;
        String refresh = a.provider + "-refresh-" + n + "-" + a.id;
        accessTokens.put(access, a);
        refreshTokens.put(refresh, a);
        return map("access_token", access, "refresh_token", refresh, "expires_in", 3600, "token_type", "bearer");
    }

    private synchronized StandInHttp.Reply googleToken(Map<String, String> form) {
        String grant = form.getOrDefault("grant_type", "");
        if (grant.endsWith("device_code")) {
            Device d = devices.get(form.getOrDefault("device_code", ""));
            if (d == null || !GOOGLE.equals(d.provider)) return error(400, map("error", "invalid_grant"));
            if (d.approved == null) return error(428, map("error", "authorization_pending", "error_description", "Precondition Required"));
            devices.remove(d.code);
            return json(issue(d.approved));
        }
        if ("refresh_token".equals(grant)) {
            Account a = refreshTokens.get(form.getOrDefault("refresh_token", ""));
            if (a == null || a.revoked) {
                return error(400, map("error", "invalid_grant", "error_description", "Token has been expired or revoked."));
            }
            String access = "google-access-" + (++serial) + "-" + a.id;
            accessTokens.put(access, a);
            return json(map("access_token", access, "expires_in", 3599, "token_type", "Bearer"));
        }
        return error(400, map("error", "unsupported_grant_type"));
    }

    private synchronized StandInHttp.Reply facebookStatus(Map<String, String> form) {
        Device d = devices.get(form.getOrDefault("code", ""));
        if (d == null || !FACEBOOK.equals(d.provider)) return graphError(100, 1349152, "The code has expired");
        if (d.approved == null) return graphError(31, 1349174, "User has not yet authorized your application");
        devices.remove(d.code);
        return json(map("access_token", issue(d.approved).get("access_token"), "expires_in", 5183999));
    }

    /** POST /<target>/live_videos: a live video on the user's timeline (owner) or a page. */
    private void liveVideos(String target, String ownerId, Event page) {
        server.route(GRAPH_PATH + "/" + target + "/live_videos", (m, p, q, body) -> {
            Map<String, String> form = form(body);
            String token = form.getOrDefault("access_token", "");
            synchronized (this) {
                Account user = graphUser(token);
                boolean allowed = page == null ? user != null && user.id.equals(ownerId) : pageTokens.get(token) == page;
                if (!allowed) return graphError(190, 0, "Error validating access token");
                String video = String.valueOf(++serial + 30_000);
                String key = "FB-" + video + "-0-" + key("video", video, form.getOrDefault("title", ""));
                return json(map("id", video, "stream_url", "rtmp://live-api-s.facebook.com:80/rtmp/" + key,
                        "secure_stream_url", "rtmps://live-api-s.facebook.com:443/rtmp/" + key));
            }
        });
    }

    private synchronized Device newDevice(String provider) {
        int n = ++serial;
        String userCode = String.format("%04X-%04X", n * 7919 % 0xFFFF, n * 104729 % 0xFFFF);
        Device d = new Device(provider, provider + "-device-" + n, userCode);
        devices.put(d.code, d);
        return d;
    }

    /** The account the request's bearer token names, if it is a live token of provider. */
    private synchronized Account bearer(String provider) {
        String auth = StandInHttp.header("Authorization");
        Account a = auth.startsWith("Bearer ") ? accessTokens.get(auth.substring(7).trim()) : null;
        return a != null && a.provider.equals(provider) && !a.revoked ? a : null;
    }

    private synchronized Account graphUser(String token) {
        Account a = token == null ? null : accessTokens.get(token);
        return a != null && FACEBOOK.equals(a.provider) && !a.revoked ? a : null;
    }

    private static Map<String, Object> liveStream(String id, String key) {
        return map("id", id, "cdn", map("ingestionInfo", map("streamName", key,
                "ingestionAddress", "rtmp://a.rtmp.youtube.com/live2")));
    }

    private StandInHttp.Reply json(Object body) {
        return StandInHttp.Reply.json(gson.toJson(body));
    }

    private StandInHttp.Reply error(int status, Object body) {
        return new StandInHttp.Reply(status, "application/json; charset=utf-8", gson.toJson(body));
    }

    private StandInHttp.Reply youtubeError(int status, String reason) {
        return error(status, map("error", map("code", status, "errors", list(map("reason", reason)))));
    }

    private StandInHttp.Reply graphError(int code, int subcode, String message) {
        Map<String, Object> error = map("message", message, "type", "OAuthException", "code", code);
        if (subcode != 0) error.put("error_subcode", subcode);
        return error(400, map("error", error));
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static List<Object> list(Object... items) {
        List<Object> l = new ArrayList<>();
        for (Object o : items) l.add(o);
        return l;
    }

    /** a=b&c=d (query or form body), decoded. */
    static Map<String, String> form(String text) {
        Map<String, String> m = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return m;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                m.put(k, v);
            }
        }
        return m;
    }

    /** A stream key made from what it belongs to. */
    static String key(String kind, String id, String name) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((kind + "|" + id + "|" + name).getBytes(StandardCharsets.UTF_8));
            return "live_" + id + "_" + String.format("%064x", new BigInteger(1, d)).substring(0, 20);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
