/*
 * Holds one Facebook login's profile name, cover picture URL, access token and live stream target,
 * all starting as "". The stream target can only be written through setStreamURLKey, which derives
 * both parts from one full URL. Because of that, the server URL and key always come from the same
 * input.
 */
package com.lanlefen.ultrastream.db.bean;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * Facebook account and live target after a device login (msg 4011).
 * token is the user access token; streamurl/streamKey come from the Graph live video's
 * secure_stream_url (or stream_url), split by setStreamURLKey.
 */
public class FacebookBean implements Serializable {

    private String name = "";
    private String coverUrl = "";
    private String token = "";
    private String streamurl = "";
    private String streamKey = "";

    public FacebookBean() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Splits a full stream URL at the last '/' before any query into server URL and key, e.g.
     * "rtmps://live-api-s.facebook.com:443/rtmp/FB-1-0-Ab?s=1" gives
     * "rtmps://live-api-s.facebook.com:443/rtmp" and "FB-1-0-Ab?s=1". Without a path both become
     * "" (key) and the whole value (URL).
     */
    public void setStreamURLKey(String streamURLKey) {
        // Both parts are cleared first, so a null, empty or pathless input never leaves the
        // previous target behind.
        streamurl = "";
        streamKey = "";
        if (TextUtils.isEmpty(streamURLKey)) {
            return;
        }
        String value = streamURLKey.trim();
        int query = value.indexOf('?');
        // When a '?' is present, the search for '/' starts there and goes backwards, so a '/'
        // inside the query stays in the key: "a/b?c/d" gives URL "a" and key "b?c/d".
        int slash = value.lastIndexOf('/', query < 0 ? value.length() - 1 : query);
        int hostStart = value.indexOf("://");
        // a '/' inside "scheme://" is no path separator
        if (slash < 0 || (hostStart >= 0 && slash <= hostStart + 2)) {
            streamurl = value;
            return;
        }
        streamurl = value.substring(0, slash);
        streamKey = value.substring(slash + 1);
    }

    public String getStreamurl() {
        return streamurl;
    }

    public String getStreamKey() {
        return streamKey;
    }
}
