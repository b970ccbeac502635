/*
 * Gson target for the token reply; only the two tokens are mapped, and other keys are ignored.
 */
package com.lanlefen.ultrastream.db.bean;

/**
 * Reply of https://id.twitch.tv/oauth2/token: {"access_token", "refresh_token", ...}.
 */
public class TwitchToken {

    private String access_token;
    private String refresh_token;

    public String getAccess_token() {
        return access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }
}
