/*
 * Answers connectivity questions through ConnectivityManager and WifiManager. It reports whether
 * the default network is up, whether any network of a given transport is connected, and what
 * security the joined Wi-Fi uses. getSecurity matches the current connection against the latest
 * scan results and maps the capability string to one of the SECURITY_ codes.
 */
package com.lanlefen.nlib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * Network state. The per-type checks look at every network, not only the default one, so Wi-Fi
 * to a device AP without internet still counts as connected while mobile data is the default.
 */
public class NetWorkUtil {
    /**
     * Codes returned by getSecurity. They are only distinct values and have no order.
     */
    public static final int SECURITY_NONE = 0;
    public static final int SECURITY_WEP = 1;
    public static final int SECURITY_PSK = 2;
    public static final int SECURITY_WPA2_PSK = 3;

    private static ConnectivityManager getConnectivityManager(Context context) {
        // The service is always looked up from the application context, whatever context is passed
        // in.
        return (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * A default network exists and is available (it may still be connecting).
     */
    public static boolean isAvailableNetwork(Context context) {
        ConnectivityManager cm = getConnectivityManager(context);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Only the default network is checked here, unlike the per-transport checks below.
        return info != null && info.isAvailable();
    }

    /**
     * The default network is connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = getConnectivityManager(context);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        return isTransportConnected(context, NetworkCapabilities.TRANSPORT_WIFI);
    }

    public static boolean isEthernetConnected(Context context) {
        return isTransportConnected(context, NetworkCapabilities.TRANSPORT_ETHERNET);
    }

    public static boolean isMobileConnected(Context context) {
        return isTransportConnected(context, NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    private static boolean isTransportConnected(Context context, int transport) {
        ConnectivityManager cm = getConnectivityManager(context);
        if (cm == null) return false;
        // Each network is checked separately. A network that went away after getAllNetworks can
        // return null capabilities and is skipped.
        Network[] networks = cm.getAllNetworks();
        if (networks == null) return false;
        for (Network network : networks) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps == null || !caps.hasTransport(transport)) continue;
            // Having the transport is not enough, because the network must also report connected.
            // A Wi-Fi that is still associating does not count.
            NetworkInfo info = cm.getNetworkInfo(network);
            if (info != null && info.isConnected()) return true;
        }
        return false;
    }

    /**
     * The current Wi-Fi connection; its SSID is quoted, or "<unknown ssid>" without location
     * permission.
     */
    public static WifiInfo getWifiInfo(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager == null ? null : wifiManager.getConnectionInfo();
    }

    /**
     * Security of the connected Wi-Fi, read from its scan result's capabilities, e.g.
     * "[WPA2-PSK-CCMP][ESS]" gives SECURITY_WPA2_PSK. SECURITY_NONE when open or not found.
     */
    public static int getSecurity(WifiManager wifiManager) {
        if (wifiManager == null) return SECURITY_NONE;
        WifiInfo info = wifiManager.getConnectionInfo();
        List<ScanResult> results = wifiManager.getScanResults();
        if (info == null || results == null) return SECURITY_NONE;
        String bssid = info.getBSSID();
        String ssid = info.getSSID();
        // WifiInfo returns a UTF-8 SSID wrapped in double quotes, while ScanResult.SSID has none,
        // so the quotes are stripped before comparing. The length check leaves a lone quote
        // character alone.
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        ScanResult found = null;
        for (ScanResult result : results) {
            // A BSSID match identifies the exact access point and ends the search.
            if (bssid != null && bssid.equalsIgnoreCase(result.BSSID)) {
                found = result;
                break;
            }
            // The first SSID match is only a fallback. The loop goes on, and a later BSSID match
            // replaces it.
            if (found == null && ssid != null && ssid.equals(result.SSID)) {
                found = result;
            }
        }
        if (found == null || found.capabilities == null) return SECURITY_NONE;
        String cap = found.capabilities;
        // WPA2-PSK and RSN-PSK both contain PSK, so they are tested before the plain PSK check.
        // "[WPA-PSK-TKIP][ESS]" gives SECURITY_PSK, and a mixed "[WPA-PSK-TKIP][WPA2-PSK-CCMP]"
        // gives SECURITY_WPA2_PSK.
        if (cap.contains("WEP")) {
            return SECURITY_WEP;
        } else if (cap.contains("WPA2-PSK") || cap.contains("RSN-PSK")) {
            return SECURITY_WPA2_PSK;
        } else if (cap.contains("PSK")) {
            return SECURITY_PSK;
        }
        return SECURITY_NONE;
    }
}
