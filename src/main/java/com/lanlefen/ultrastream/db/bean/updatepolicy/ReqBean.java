/*
 * Gson request descriptor for an update-policy entry, holding product, firmware, hardware and
 * firmware version strings. The capitalized field names are the JSON keys Gson uses, except
 * FirmwareClass, which is read and written under "Class". It is filled through setters or by
 * deserialization and read back through getters.
 */
package com.lanlefen.ultrastream.db.bean.updatepolicy;

import com.google.gson.annotations.SerializedName;

public class ReqBean {

    private String ProductID;
    private String FirmwareID;
    private String HardwareVersion;
    private String FirmwareVersion;
    @SerializedName(value = "Class")
    private String FirmwareClass;

    public ReqBean() {
    }

    public String getProductID() {
        return ProductID;
    }

    public void setProductID(String ProductID) {
        this.ProductID = ProductID;
    }

    public String getFirmwareID() {
        return FirmwareID;
    }

    public void setFirmwareID(String FirmwareID) {
        this.FirmwareID = FirmwareID;
    }

    public String getHardwareVersion() {
        return HardwareVersion;
    }

    public void setHardwareVersion(String HardwareVersion) {
        this.HardwareVersion = HardwareVersion;
    }

    public String getFirmwareVersion() {
        return FirmwareVersion;
    }

    public void setFirmwareVersion(String FirmwareVersion) {
        this.FirmwareVersion = FirmwareVersion;
    }

    public String getFirmwareClass() {
        return FirmwareClass;
    }

    public void setFirmwareClass(String FirmwareClass) {
        this.FirmwareClass = FirmwareClass;
    }
}
