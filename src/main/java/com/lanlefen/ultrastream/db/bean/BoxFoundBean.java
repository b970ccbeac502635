/*
 * Adds scan-only state to the stored box record: signal strength, whether the SN can be read, and
 * a version string. The copy constructor wraps an existing box record, and the extra fields start
 * at their defaults (-1, false, "").
 */
package com.lanlefen.ultrastream.db.bean;

import java.io.Serializable;

/**
 * A box heard by a scan (BLE advert or Wi-Fi multicast). rssi, canRead and version only live
 * during the scan; toContentValue is inherited, so they are never stored.
 */
public class BoxFoundBean extends BoxBaseBean implements Serializable {

    private int rssi = -1;
    private boolean canRead = false;//是否满足读取SN的条件
    private String version = "";

    public BoxFoundBean() {
    }

    public BoxFoundBean(BoxBaseBean bean) {
        super(bean);
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public boolean isCanRead() {
        return canRead;
    }

    public void setCanRead(boolean canRead) {
        this.canRead = canRead;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
