/*
 * Holds what was read of the box's own access point. Fields start as "" and 0, so an unset value
 * reads as an open network with an empty name. Setters accept null, which toString reports as
 * password length 0.
 */
package com.lanlefen.ultrastream.manager.wifi;

/**
 * The box's own AP as read over BLE. security: 0 open, 1 WEP, 2/3 WPA/WPA2-PSK (the type given
 * to ConnectApAsyncTask).
 */
public class ApInfo {

    private String ssid = "";
    private String password = "";
    private int security = 0;

    public ApInfo() {
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getSecurity() {
        return security;
    }

    public void setSecurity(int security) {
        this.security = security;
    }

    @Override
    public String toString() {
        // 密码不打印明文,只给长度
        return "ApInfo{ssid='" + ssid + "', password length=" + (password == null ? 0 : password.length())
                + ", security=" + security + "}";
    }
}
