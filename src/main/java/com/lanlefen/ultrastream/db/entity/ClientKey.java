/*
 * Fixed triple of a client key number, a serial number and an IP, set only in the constructor and
 * read through getters; the "" initial values are replaced by the constructor arguments, nulls
 * included.
 */
package com.lanlefen.ultrastream.db.entity;

public class ClientKey {

    private int clientkey;
    private String sn = "";
    private String ip = "";

    public ClientKey(int clientkey, String sn, String ip) {
        this.clientkey = clientkey;
        this.sn = sn;
        this.ip = ip;
    }

    public int getClientkey() {
        return clientkey;
    }

    public String getSn() {
        return sn;
    }

    public String getIp() {
        return ip;
    }

}
