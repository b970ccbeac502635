/*
 * Name, cover URL and token start as "" rather than null, so an unset account reads as empty
 * strings. Only a setter given null changes that, and no value is derived or checked here.
 */
package com.lanlefen.ultrastream.db.bean;

import java.io.Serializable;

/**
 * YouTube account after a login (msg 5011, or extra "youtube.login.result").
 * token is Constants.YOUTUBE_CLIENT_TOKEN_START + refresh token.
 */
public class YoutubeBean implements Serializable {

    private String name = "";
    private String coverUrl = "";
    private String token = "";

    public YoutubeBean() {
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
}
