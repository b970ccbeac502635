/*
 * Holds one Twitch login's account name, avatar URL, stream key and token, plus the status code of
 * the key request. It is built either field by field through the setters or by Gson. In the Gson
 * case, @SerializedName maps the reply's own key names onto name, iconUrl and streamKey.
 */
package com.lanlefen.ultrastream.db.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Twitch account after a login (msg 3002 / extra "twitch.login.result"). token is the refresh
 * token. responseCode 403 means Twitch refused the key and the other fields are empty.
 * LoginTwitch fills it by hand; TwitchLoginActivity parses it from the kraken /channel reply,
 * whose keys are stream_key, display_name and logo.
 */
public class TwitchBean implements Serializable {

    /**
     * token and responseCode have no key in the channel reply, so Gson leaves them null and 0;
     * they come only from the setters.
     */
    private String token;
    @SerializedName("display_name")
    private String name;
    @SerializedName("logo")
    private String iconUrl;
    @SerializedName("stream_key")
    private String streamKey;
    private int responseCode;

    public TwitchBean() {
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getStreamKey() {
        return streamKey;
    }

    public void setStreamKey(String streamKey) {
        this.streamKey = streamKey;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }
}
