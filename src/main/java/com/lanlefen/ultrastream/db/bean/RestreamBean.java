/*
 * Carries a Restream login to its receivers. The outer class holds the merged account: tokens,
 * stream key, name and email. The three nested classes each mirror one reply and offer getters
 * only, while the outer bean has setters for every field except iconUrl. The merged account is
 * therefore built by copying values out of the parsed replies.
 */
package com.lanlefen.ultrastream.db.bean;

import java.io.Serializable;

/**
 * Restream.io account after a login (msg 3003, extra "key_login_result_data").
 * The nested classes are the Gson forms of the three Restream replies.
 */
public class RestreamBean implements Serializable {

    private String access_token;
    private String refresh_token;
    private String streamKey;
    /**
     * Holds the display name; the profile reply provides it under the key username, not name.
     */
    private String name;
    private String email;
    /** no Restream reply fills it, so it stays null */
    private String iconUrl;

    public RestreamBean() {
    }

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    public String getStreamKey() {
        return streamKey;
    }

    public void setStreamKey(String streamKey) {
        this.streamKey = streamKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * POST /oauth/token reply: {"access_token", "refresh_token", ...}.
     */
    public static class RestreamToken {
        private String access_token;
        private String refresh_token;

        public String getAccess_token() {
            return access_token;
        }

        public String getRefresh_token() {
            return refresh_token;
        }
    }

    /**
     * GET /v2/user/streamKey reply: {"streamKey", ...}.
     */
    public static class RestreamStreamKey {
        /**
         * Filled only when the reply's key is exactly "streamKey"; any other keys of that reply
         * are skipped by Gson.
         */
        private String streamKey;

        public String getStreamKey() {
            return streamKey;
        }
    }

    /**
     * GET /v2/user/profile reply: {"id", "username", "email"}.
     */
    public static class RestreamUserInfo {
        /**
         * The reply's id is not mapped, and Gson skips JSON keys that have no matching field.
         */
        private String username;
        private String email;

        public String getUsername() {
            return username;
        }

        public String getEmail() {
            return email;
        }
    }
}
