/*
 * Connects the device to a named Wi-Fi access point and reports on the current Wi-Fi link, through
 * a lazily created singleton that holds the system WifiManager in a static field. For the
 * configuration-based path, autoConnectWifi removes any saved entry for the SSID and builds a new
 * WifiConfiguration for the given security type. It then disables a different current network,
 * adds the configuration and enables it. It returns only whether the system accepted these calls,
 * so ConnectApAsyncTask polls isThisDeviceAP to learn whether the link came up. Other helpers test
 * SSIDs against the device naming pattern and convert between packed integer and InetAddress IPv4
 * forms.
 */
package com.lanlefen.ultrastream.manager.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.PatternMatcher;
import android.text.TextUtils;

import com.lanlefen.nlib.utils.AndroidUtil;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.nlib.utils.NetWorkUtil;
import com.lanlefen.ultrastream.StreamArtApplication;
import com.lanlefen.ultrastream.utils.Utils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * 连接ap 管理
 */

public final class ConnectAPManager {
    /**
     * Value addNetwork returns when it cannot add a configuration; autoConnectWifi then falls back
     * to an already saved entry for the same SSID.
     */
    public static final int INVALID_NETWORK_ID = -1;
    /**
     * Shared by every call and set in getInstance and, while still null, by getWifiManager; public
     * methods call getWifiManager before reading this field directly.
     */
    public static WifiManager wifiManager;
    private static ConnectAPManager instance;

    private ConnectAPManager() {
    }

    /**
     * Double-checked creation: the outer null test skips the lock once the instance exists, and
     * the inner test stops two threads that both saw null from each creating one. The WifiManager
     * is looked up from the application context.
     */
    public static ConnectAPManager getInstance() {
        if (instance == null) {
            synchronized (ConnectAPManager.class) {
                if (instance == null) {
                    instance = new ConnectAPManager();
                    wifiManager = (WifiManager) StreamArtApplication.getContext().getApplicationContext()
                            .getSystemService(Context.WIFI_SERVICE);
                }
            }
        }

        return instance;
    }

    /**
     * Retries the system-service lookup on each call while the field is null; a null result is
     * turned by callers into false, an empty string or a no-op.
     */
    private WifiManager getWifiManager() {
        if (wifiManager == null) {
            wifiManager = (WifiManager) StreamArtApplication.getContext().getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
        }
        return wifiManager;
    }

    public boolean isWifiEnabled() {
        if (getWifiManager()==null){
            LogUtil.e("wifiManager is null............");
            return false;
        }
        return wifiManager.isWifiEnabled();
    }

    /**
     * Tests the currently connected SSID against the device access-point naming pattern; an empty
     * or missing SSID gives false.
     */
    public boolean isDeviceAP() {
        String ssid = getSSID();
        return isDeviceAP(ssid);
    }

    /**
     * Thirteen characters: one letter, three digits, two digits, a month 01-12, a day 01-31 and
     * three digits. Example: A123451231001 splits as A, 123, 45, 12, 31, 001 and matches;
     * A123451331001 fails because 13 is not a valid month.
     */
    private static final String regex = "^[a-z|A-Z]\\d{3}\\d{2}(0[1-9]|1[0-2])(0[1-9]|[1-2][0-9]|3[0-1])\\d{3}$";

    /**
     * 判断ssid是否符合设备AP的命名格式（字母开头，中间含月、日）
     * @param ssid
     * @return
     */
    public boolean isDeviceAP(String ssid) {
        if (!TextUtils.isEmpty(ssid)) {
            // matches() must cover the whole string, so a valid name with any extra characters
            // before or after it is rejected.
            return ssid.matches(regex);
        }
        return false;
    }

    // 判断当前wifi ssid就是设备ap
    public boolean isThisDeviceAP(String deviceSsid) {
        // Exact, case-sensitive comparison with the current SSID after getSSID has stripped its
        // quotes; a null deviceSsid never matches.
        String ssid = getSSID();
        if (TextUtils.isEmpty(ssid)) {
            return false;
        }
        if (ssid.equals(deviceSsid)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the system's answer to the enable request, not whether Wi-Fi was already on; false
     * when there is no WifiManager.
     */
    public boolean openWifi() {
        if (getWifiManager()==null){
            LogUtil.e("wifiManager is null............");
            return false;
        }
        return wifiManager.setWifiEnabled(true);
    }

    // 0:无密码   1:WEP  2:wpa   3:wpa2
    public boolean autoConnectWifi(String ssid, String password, int type, ConnectApAsyncTask.ActionListener actionListener) {
        if (getWifiManager()==null){
            LogUtil.e("wifiManager is null............");
            return false;
        }
        // When AndroidUtil.isAndroidQ() reports true, this path returns false at once without
        // touching any saved configuration.
        if (AndroidUtil.isAndroidQ()) {
            return false;
        }
        // Any saved entry for this SSID is removed first, so the configuration added below carries
        // the given password and type; the removal result is only logged.
        boolean forgetSuc = forgetNetwork(ssid);
        WifiConfiguration config = createWifiConfig(ssid, password, type);
        if (config == null) {
            LogUtil.d("Create Wifi Config fail...");
            return false;
        }
        // Runs before addNetwork so a different network the device is on gets disabled; when the
        // device is already on the target SSID nothing is disabled.
        disableCurWifi(ssid);
        int netId = wifiManager.addNetwork(config);
        LogUtil.d(" addNetwork --> netId=" + netId + " forgetSuc:" + forgetSuc);
        // If adding failed, a still-saved configuration with the same quoted SSID is reused, for
        // example one the removal above could not delete.
        if (netId == INVALID_NETWORK_ID) {
            WifiConfiguration configuration = isExist(wifiManager, ssid);
            if (configuration == null) {
                return false;
            }
            netId = configuration.networkId;
        }
        // The result only says the system accepted the enable request; association happens later
        // and is checked by the caller.
        boolean isEnable = wifiManager.enableNetwork(netId, false);
        LogUtil.d(" enableNetwork--> enable: " + isEnable + " netId:" + netId);
        return isEnable;
    }

    /**
     * Looks up WifiManager$ActionListener and connect(WifiConfiguration, ActionListener) by name
     * at runtime, builds a dynamic proxy for the listener type and invokes connect with it.
     * Returns true once the call is made and false if any lookup or invocation throws; the outcome
     * arrives later through the proxy.
     */
    private boolean connectWifiByReflect(WifiConfiguration config, final ConnectApAsyncTask.ActionListener listener) {
        try {
            Class actionListener = Class.forName("android.net.wifi.WifiManager$ActionListener");
            InvocationHandler handler = new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    if (listener == null) {
                        LogUtil.localLog("connectWifi listener==null");
                        return null;
                    }
                    // onSuccess maps to listener.onSuccess(); every other method called on the
                    // proxy is treated as a failure, with its first argument parsed as the reason
                    // and -1 as fallback.
                    if ("onSuccess".equals(method.getName())) {
                        listener.onSuccess(); //回调成功
                    } else { //回调失败
                        int reason = -1;
                        if (args != null) {
                            reason = Utils.parseInt(args[0], -1);
                        }
                        listener.onFailure(reason);
                    }
                    return null;
                }
            };
            Object listenerObj = Proxy.newProxyInstance(handler.getClass().getClassLoader(),
                    new Class[]{actionListener}, handler);
            // getDeclaredMethod searches only the runtime class of wifiManager itself, not its
            // superclasses.
            Method method = wifiManager.getClass().getDeclaredMethod("connect",
                    new Class[]{WifiConfiguration.class, actionListener});
            method.invoke(wifiManager, config, listenerObj);
            return true;
        } catch (Exception e0) {
            LogUtil.e("connectWifiByReflect Exception ", e0);
        }
        return false;
    }

    /**
     * Requests a Wi-Fi network whose SSID equals ssid literally and uses password as WPA2
     * passphrase. Returns true once the request is registered, false when AndroidUtil.isAndroidQ()
     * is false or no ConnectivityManager exists; actionListener must be non-null because both
     * callbacks call it unchecked.
     */
    private boolean autoConnectWifiAndroidQ(String ssid, String password, final ConnectApAsyncTask.ActionListener actionListener) {
        if (AndroidUtil.isAndroidQ()) {
            WifiNetworkSpecifier wifiNetworkSpecifier = new WifiNetworkSpecifier.Builder()
                    .setSsidPattern(new PatternMatcher(ssid, PatternMatcher.PATTERN_LITERAL))
                    .setWpa2Passphrase(password)
                    .build();
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) //不需要Internet网络
                    .setNetworkSpecifier(wifiNetworkSpecifier)
                    .build();
            ConnectivityManager manager = (ConnectivityManager) StreamArtApplication.getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) {
                return false;
            }
            manager.requestNetwork(request, new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    LogUtil.d("onAvailable:" + network);
                    // The granted Network is handed on through onSuccess(Object), not onSuccess().
                    actionListener.onSuccess(network);
                }

                @Override
                public void onUnavailable() {
                    actionListener.onFailure(-1);
                }
            });
            return true;
        } else {
            return false;
        }
    }

    /**
     * Registers one network suggestion instead of a configuration: type 0 builds an open
     * suggestion, and any other type uses password as a WPA2 passphrase. Returns true only when
     * addNetworkSuggestions reports status 0, its success code; whether to connect is left to the
     * system.
     */
    private boolean autoConnectWifiAndroidQ(String ssid, String password, int type) {
        LogUtil.localLog("autoConnectWifiAndroidQ  ssid:", ssid, "password:", password, "type:", type);
        WifiNetworkSuggestion wifiNetworkSuggestion;
        if (type == 0) {
            wifiNetworkSuggestion = new WifiNetworkSuggestion.Builder()
                    .setSsid(ssid)
                    .setIsAppInteractionRequired(true)
                    .build();
        } else {
            wifiNetworkSuggestion = new WifiNetworkSuggestion.Builder()
                    .setSsid(ssid)
                    .setWpa2Passphrase(password)// WPA2 password
                    .setIsAppInteractionRequired(true)
                    .build();
        }

        final List<WifiNetworkSuggestion> list = new ArrayList<>();
        list.add(wifiNetworkSuggestion);
        try {
            //每次先移除已有的
            wifiManager.removeNetworkSuggestions(new ArrayList<WifiNetworkSuggestion>());
            Thread.sleep(500);
        } catch (Exception e1) {
            LogUtil.d("Exception " + e1.getMessage());
        }
        int status = wifiManager.addNetworkSuggestions(list);
        if (status == 0) {
            LogUtil.localLog("connect wifi onSuccess---------------");
            return true;
        } else {
            LogUtil.localLog("connect wifi failed---------------status:", status);
        }
        return false;
    }

    /**
     * Always returns a non-null configuration. SSID, WEP key and pre-shared key are wrapped in
     * double quotes, the form WifiConfiguration uses for ASCII values; ssid A123451231001 is
     * stored as "A123451231001" with the quotes included. A type outside 0 to 3 gets only the
     * quoted SSID and no key-management bit.
     */
    private WifiConfiguration createWifiConfig(String ssid, String password, int type) {
        WifiConfiguration wifiConfig = new WifiConfiguration();

        // Clearing all five bit sets starts from an empty security profile, so only the bits set
        // for the chosen type apply.
        wifiConfig.allowedAuthAlgorithms.clear();
        wifiConfig.allowedGroupCiphers.clear();
        wifiConfig.allowedKeyManagement.clear();
        wifiConfig.allowedPairwiseCiphers.clear();
        wifiConfig.allowedProtocols.clear();

        wifiConfig.SSID = "\"" + ssid + "\"";

        if (type == 0) //当加密方式为WIFI_CIPHER_NO_PASS
        { //open
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (type == 1) //当加密方式为WIFI_CIPHER_WEP
        { //wep
            // hiddenSSID makes the system probe for the network by name, so the access point can
            // be joined even if it does not broadcast; the WPA branch sets the same flag.
            wifiConfig.hiddenSSID = true;
            wifiConfig.wepKeys[0] = "\"" + password + "\"";
            wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            // Key slot 0 holds the password and is also the slot used for transmission.
            wifiConfig.wepTxKeyIndex = 0;
        } else if (type == 2 || type == 3) //当加密方式为WIFI_CIPHER_WPA 或者 WIFI_CIPHER_WPA2
        { //wpa or wpa2
            //Support WPA2 WPA  Personal.Not support Enterprise
            wifiConfig.preSharedKey = "\"" + password + "\"";
            wifiConfig.hiddenSSID = true;
            // Allowing both TKIP and CCMP lets one profile serve type 2 and type 3 alike.
            wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            //For WPA2
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfig.status = WifiConfiguration.Status.ENABLED;
        }

        return wifiConfig;
    }

    /**
     * 断开当前连接的wifi
     */
    private void disableCurWifi(String ssid) {
        String curSsid = ConnectAPManager.getInstance().getSSID();
        // Disables, rather than removes, the current network, and only when Wi-Fi is connected,
        // its SSID is known and it differs from ssid; ssid must be non-null because equals is
        // called on it.
        if (NetWorkUtil.isWifiConnected(StreamArtApplication.getContext()) && !TextUtils.isEmpty(curSsid) && !ssid.equals(curSsid)) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            boolean suc = wifiManager.disableNetwork(wifiInfo.getNetworkId());
            LogUtil.localLog("disableCurWifi--> curSsid: " + curSsid + " curNetId:" + wifiInfo.getNetworkId() + " suc:" + suc);
        }

    }


    /**
     * Removes the first saved configuration whose quoted SSID equals ssid, then waits 500 ms.
     * Returns the removal result: false when the manager is missing, nothing matched, the saved
     * list is null or empty, or getConfiguredNetworks throws.
     */
    private boolean forgetNetwork(String ssid) {
        if (wifiManager == null) {
            return false;
        }
        boolean removeSuc=false;
        try {
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            if (configuredNetworks != null && configuredNetworks.size() > 0) {
                WifiConfiguration configuration = isExist(configuredNetworks, ssid);
                if (configuration != null) {
                    removeSuc = wifiManager.removeNetwork(configuration.networkId);
                    LogUtil.d("removeNetwork--> networkId:" + configuration.networkId + "  SSID:" + configuration.SSID + " success:" + removeSuc);
                    Thread.sleep(500);
                }
            }
        } catch (Exception e){
           LogUtil.d("forgetNetwork-->Exception "+e.getMessage());
        }

        return removeSuc;
    }

    private WifiConfiguration isExist(WifiManager wifiManager, String SSID) {

        List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
        if (existingConfigs != null && existingConfigs.size() > 0) {
            return isExist(existingConfigs, SSID);
        } else {
            return null;
        }

    }

    /**
     * Saved SSIDs carry surrounding quotes, so the plain SSID is quoted before comparing; the
     * first match is returned.
     */
    private WifiConfiguration isExist(List<WifiConfiguration> existingConfigs, String SSID) {
        for (WifiConfiguration existingConfig : existingConfigs) {
            if (existingConfig.SSID.equals("\"" + SSID + "\"")) {
                return existingConfig;
            }
        }
        return null;
    }

    public String getSSID() {

        if (getWifiManager()==null){
            LogUtil.e("wifiManager is null............");
            return "";
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return "";
        }
        // Returns an empty string when there is no manager or connection info, otherwise the
        // reported SSID with its first and last characters removed, so a quoted "A123451231001"
        // becomes A123451231001; a null SSID from WifiInfo is returned as null.
        String ssid = wifiInfo.getSSID();
        if (ssid != null) {
            ssid = ssid.substring(1, ssid.length() - 1);//去掉""
        }
        return ssid;
    }

    /**
     * 获取当前wifi ip
     * @return
     */
    public String getIpAddress() {
        if (getWifiManager()==null){
            LogUtil.e("wifiManager is null............");
            return "";
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // WifiInfo packs the IPv4 address into an int with the first octet in the lowest byte,
        // which is the order intToInetAddress unpacks.
        int i = wifiInfo.getIpAddress();
        InetAddress inetAddress = intToInetAddress(i);
        if (inetAddress == null) {
            return "";
        }
        String ipAddress = inetAddress.getHostAddress();
        return ipAddress;
    }

    /**
     * Takes bytes from least to most significant: 0x0101A8C0 gives C0, A8, 01, 01, that is
     * 192.168.1.1. Four bytes is always a valid length for getByAddress, so the catch is not
     * reached in practice.
     */
    public InetAddress intToInetAddress(int ip) {
        byte[] bytes = { (byte) (ip & 0xff), (byte) (ip >> 8 & 0xff),
                (byte) (ip >> 16 & 0xff), (byte) (ip >> 24 & 0xff) };
        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            throw new AssertionError();
        }
    }

    public static int inetAddressToInt(InetAddress address) throws IllegalArgumentException {
        byte[] addressBytes = address.getAddress();
        int address1 = ((addressBytes[3] & 0xff) << 24) | ((addressBytes[2] & 0xff) << 16)
                | ((addressBytes[1] & 0xff) << 8) | (addressBytes[0] & 0xff);
        return address1;
    }

    /**
     * Turns Wi-Fi off only if it is currently on, and returns quietly when no WifiManager is
     * available.
     */
    private void closeWifi() {
        if (getWifiManager()==null){
            LogUtil.e("wifiManager is null............");
            return;
        }
        if (wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(false);
        }
    }


}
