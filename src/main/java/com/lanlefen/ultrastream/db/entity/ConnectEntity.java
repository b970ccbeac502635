/*
 * Only startTime and sendTimeOut can be read back. startTime stays 0 until set, so any elapsed
 * time measured from it means nothing before setStartTime. The flag keeps the timeout broadcast to
 * one per entry only if it is set right after sending.
 */
package com.lanlefen.ultrastream.db.entity;

/**
 * An ip that StreamNet reports as connecting: when it started and whether the one timeout
 * broadcast was already sent. Kept in memory only.
 */
public class ConnectEntity {

    private String ip = "";
    private String sn = "";
    private long startTime = 0;
    private boolean sendTimeOut = false;

    public ConnectEntity() {
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public boolean isSendTimeOut() {
        return sendTimeOut;
    }

    public void setSendTimeOut(boolean sendTimeOut) {
        this.sendTimeOut = sendTimeOut;
    }
}
