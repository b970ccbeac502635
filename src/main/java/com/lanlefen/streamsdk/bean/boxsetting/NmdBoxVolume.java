/*
 * Parses the audio volume block from a ByteBuffer as eight ints in a fixed order: enable and gain
 * pairs for MIC, SPI and Phone, then two reserved ints. The buffer is shared with NmdBoxSetting's
 * other parsers, so reordering these reads would shift every field read after this block. The
 * no-arg constructor leaves every value at 0. Getters and setters expose all eight values,
 * including the reserved ones.
 */
package com.lanlefen.streamsdk.bean.boxsetting;

import com.lanlefen.nlib.utils.ByteBufferUtils;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class NmdBoxVolume implements Serializable {
    private int MICEnable;
    private int MICGain;
    private int SPIEnable;
    private int SPIGain;
    private int PhoneEnable;
    private int PhoneGain;

    /**
     * Reserved ints are still read and kept so the buffer position stays right, and they can be
     * read back or changed through their own getters and setters.
     */
    private int resv1;
    private int resv2;

    public NmdBoxVolume(ByteBuffer buffer) {
        MICEnable = ByteBufferUtils.getInt(buffer);
        MICGain = ByteBufferUtils.getInt(buffer);
        SPIEnable = ByteBufferUtils.getInt(buffer);
        SPIGain = ByteBufferUtils.getInt(buffer);
        PhoneEnable = ByteBufferUtils.getInt(buffer);
        PhoneGain = ByteBufferUtils.getInt(buffer);
        resv1 = ByteBufferUtils.getInt(buffer);
        resv2 = ByteBufferUtils.getInt(buffer);
    }

    /**
     * Builds an all-zero volume block, with every enable and gain at 0.
     */
    public NmdBoxVolume(){

    }
    public int getMICEnable() {
        return MICEnable;
    }

    public int getMICGain() {
        return MICGain;
    }

    public int getPhoneEnable() {
        return PhoneEnable;
    }

    public int getPhoneGain() {
        return PhoneGain;
    }

    public int getResv1() {
        return resv1;
    }

    public int getResv2() {
        return resv2;
    }

    public int getSPIEnable() {
        return SPIEnable;
    }

    public int getSPIGain() {
        return SPIGain;
    }

    public void setMICEnable(int MICEnable) {
        this.MICEnable = MICEnable;
    }

    public void setMICGain(int MICGain) {
        this.MICGain = MICGain;
    }

    public void setPhoneEnable(int phoneEnable) {
        PhoneEnable = phoneEnable;
    }

    public void setPhoneGain(int phoneGain) {
        PhoneGain = phoneGain;
    }

    public void setResv1(int resv1) {
        this.resv1 = resv1;
    }

    public void setResv2(int resv2) {
        this.resv2 = resv2;
    }

    public void setSPIEnable(int SPIEnable) {
        this.SPIEnable = SPIEnable;
    }

    public void setSPIGain(int SPIGain) {
        this.SPIGain = SPIGain;
    }

    @Override
    public String toString() {
        // Lists the three enable and gain pairs only; resv1 and resv2 are left out of the text.
        return "NmdBoxVolume{" +
                "MICEnable=" + MICEnable +
                ", MICGain=" + MICGain +
                ", SPIEnable=" + SPIEnable +
                ", SPIGain=" + SPIGain +
                ", PhoneEnable=" + PhoneEnable +
                ", PhoneGain=" + PhoneGain +
                '}';
    }

}
