/*
 * Holds one Ustream login: channel name and picture, the ingest key and RTMP server URL used for
 * streaming, and a refresh token. Every field is a plain property with a setter and starts as
 * null, so a reader must handle unset values. Nothing is derived or validated here.
 */
package com.lanlefen.ultrastream.db.bean;

import java.io.Serializable;

/**
 * Ustream (IBM Video Streaming) channel after a login (msg 3004, extra "key_login_result_data").
 * channelKey/streamUrl are the channel's ingest channel_key and rtmp_url.
 */
public class UstreamBean implements Serializable {

    private String name;
    private String iconUrl;
    private String channelKey;
    private String streamUrl;
    private String refresh_token;

    public UstreamBean() {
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

    public String getChannelKey() {
        return channelKey;
    }

    public void setChannelKey(String channelKey) {
        this.channelKey = channelKey;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }
}
