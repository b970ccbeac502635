/*
 * Reads one lock-user record from a byte buffer as two fixed 64-byte strings, an identifier and
 * then a name. The record counts as empty only when both strings are null or empty; NmdBoxStatus
 * reads eight of these in a row and drops the empty ones.
 */
package com.lanlefen.streamsdk.bean.boxstatus;

import android.text.TextUtils;

import com.lanlefen.nlib.utils.ByteBufferUtils;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class NmdBoxLockUser implements Serializable {

    /**
     * Client Identifier
     */
    private String ClientID;

    /**
     * Client Name
     */
    private String ClientName;

    public NmdBoxLockUser(ByteBuffer buffer) {
        ClientID = ByteBufferUtils.getString(buffer, 64);
        ClientName = ByteBufferUtils.getString(buffer, 64);
    }

    public String getClientID() {
        return ClientID;
    }

    public String getClientName() {
        return ClientName;
    }

    public boolean isEmpty(){
        return TextUtils.isEmpty(ClientID)&&TextUtils.isEmpty(ClientName);
    }
}
