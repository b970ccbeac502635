/*
 * One response entry of an update policy: firmware version, package, MD5, change log, property,
 * class and software version. It is filled by Gson through the capitalized field names, with
 * FirmwareClass mapped to the JSON key "Class". It can also be built from a ByteBuffer, which
 * fills only the version and change log. parseChangeLog formats a "##"-separated change log into a
 * numbered multi-line text.
 */
package com.lanlefen.ultrastream.db.bean.updatepolicy;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.lanlefen.nlib.utils.ByteBufferUtils;

import java.nio.ByteBuffer;

public class ResBean {

    private String FirmwareVersion;
    private String Package;
    private String MD5;
    private String ChangeLog;
    /**
     * Keeps 0 when the JSON omits Property or when built from a ByteBuffer.
     */
    private int Property = 0;
    @SerializedName(value = "Class")
    private String FirmwareClass;
    private String SoftwareVersion;

    public ResBean() {
    }

    /**
     * Reads two fixed-length strings in order, 32 for the version and then 2048 for the change
     * log, so the call order must match the buffer layout; all other fields stay null or 0.
     */
    public ResBean(ByteBuffer buf) {
        FirmwareVersion = ByteBufferUtils.getString(buf, 32);

        ChangeLog = ByteBufferUtils.getString(buf, 2048);
    }

    public String getFirmwareVersion() {
        return FirmwareVersion;
    }

    public void setFirmwareVersion(String FirmwareVersion) {
        this.FirmwareVersion = FirmwareVersion;
    }

    public String getPackage() {
        return Package;
    }

    public void setPackage(String Package) {
        this.Package = Package;
    }

    public String getMD5() {
        return MD5;
    }

    public void setMD5(String MD5) {
        this.MD5 = MD5;
    }

    public String getChangeLog() {
        return ChangeLog;
    }

    // Splits the log on "##" and numbers each non-empty entry, one per line
    public String parseChangeLog(String changeLog) {
        // A null or empty log yields an empty string rather than a numbered list.
        if (TextUtils.isEmpty(changeLog)) return "";
        String clog = changeLog;
        // Empty pieces from repeated or edge separators are skipped below. Example: "a##b####c"
        // splits into a, b, an empty piece and c, and produces "1.a\n2.b\n3.c".
        String[] changeLogs = clog.split("\\#\\#");
        // The counter only advances for kept pieces, so the numbering stays consecutive, and only
        // pieces after the first get a leading newline.
        int i = 1;
        String log = "";
        for (String msg : changeLogs) {
            if (!TextUtils.isEmpty(msg)) {
                String str = "";
                if (i != 1) str = "\n";
                log += (str + (i++) + "." + msg);
            }
        }
        return log;
    }

    public void setChangeLog(String changeLog) {
        this.ChangeLog = changeLog;
    }

    public String getFirmwareClass() {
        return FirmwareClass;
    }

    public void setFirmwareClass(String FirmwareClass) {
        this.FirmwareClass = FirmwareClass;
    }

    public String getSoftwareVersion() {
        return SoftwareVersion;
    }

    public void setSoftwareVersion(String SoftwareVersion) {
        this.SoftwareVersion = SoftwareVersion;
    }

    public int getProperty() {
        return Property;
    }

    public void setProperty(int Property) {
        this.Property = Property;
    }

}
