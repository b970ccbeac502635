/*
 * In the device authorization flow, device_code is what the token polls send, and user_code with
 * verification_url is what the user enters. There are no setters, so values come only from
 * reflective JSON parsing into these exactly named fields.
 */
package com.lanlefen.ultrastream.db.bean;

import java.io.Serializable;

/**
 * Reply of Google's device authorization request (POST /device/code):
 * {"device_code", "user_code", "verification_url", "expires_in", "interval"}.
 */
public class YoutubeCodeBean implements Serializable {

    private String device_code;
    private String user_code;
    private String verification_url;
    /** seconds the code stays valid */
    private int expires_in;
    /** seconds to wait between two token polls */
    private int interval;

    public String getDevice_code() {
        return device_code;
    }

    public String getUser_code() {
        return user_code;
    }

    public String getVerification_url() {
        return verification_url;
    }

    public int getExpires_in() {
        return expires_in;
    }

    public int getInterval() {
        return interval;
    }
}
