package com.lanlefen.ultrastream.manager.found.callback;

import com.lanlefen.ultrastream.db.bean.BoxFoundBean;

/**
 * Results of box discovery, from Wi-Fi multicast and from the BLE scan.
 */
public interface OnFoundBoxCallBack {

    /**
     * A box announced itself on the LAN.
     */
    void OnWifiFoundBox(BoxFoundBean box);

    /**
     * A box advert was scanned. False means the box still needs its SN read over GATT.
     */
    boolean OnBleScanBox(BoxFoundBean box);

    /**
     * The scan stopped so the SN of this box can be read.
     */
    void OnBleReadBoxSN(BoxFoundBean box);
}
