/*
 * Maps the device login code reply. The private fields have no setters, so values arrive only
 * through reflective JSON mapping. Their snake_case names equal the reply keys, so renaming a
 * field stops it from being filled.
 */
package com.lanlefen.ultrastream.db.bean;

import java.io.Serializable;

/**
 * Reply of Facebook's device login request (POST /device/login):
 * {"code", "user_code", "verification_uri", "expires_in", "interval"}.
 * The page the user opens is verification_uri + "?user_code=" + user_code.
 */
public class FacebookCodeBean implements Serializable {

    private String code;
    private String user_code;
    private String verification_uri;
    /** seconds the code stays valid */
    private int expires_in;
    /** seconds to wait between two status polls */
    private int interval;

    public String getCode() {
        return code;
    }

    public String getUser_code() {
        return user_code;
    }

    public String getVerification_uri() {
        return verification_uri;
    }

    public int getExpires_in() {
        return expires_in;
    }

    public int getInterval() {
        return interval;
    }
}
