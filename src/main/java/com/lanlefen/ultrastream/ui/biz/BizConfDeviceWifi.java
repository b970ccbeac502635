package com.lanlefen.ultrastream.ui.biz;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.nlib.utils.NetWorkUtil;
import com.lanlefen.ultrastream.StreamArtApplication;
import com.lanlefen.ultrastream.db.bean.BoxFoundBean;
import com.lanlefen.ultrastream.manager.StreamManager;
import com.lanlefen.ultrastream.manager.found.FoundManager;
import com.lanlefen.ultrastream.manager.found.bluetooth.BizBlueTooth;
import com.lanlefen.ultrastream.manager.found.bluetooth.BleConstant;
import com.lanlefen.ultrastream.ui.activity.ConfDeviceWifiActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.UUID;

public class BizConfDeviceWifi  extends BizSettingBase implements BizBlueTooth.OnOperationCharacteristicCallBack {
    public static final int MSG_CONF_WIFI_SUCCESS = 2000;
    public static final int MSG_CONF_WIFI_ERROR = 2001;
    public static final int MSG_CONF_WIFI_DISCONNECTED = 2002;
    public static final int MSG_START_PING = 2003;
    public static final int CONNECT_BLE_SUCCESS = 2006;
    public static final int CONNECT_BLE_RECONNECT = 2007;
    public static final int MSG_WIFI_CONNECT_TIME_OUT = 2008;
    public static final int MSG_READ_CHARACTERISTIC_DELAY = 2009;
    private static final int STATE_CONNECTED = 1;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_DISCONNECTED = 3;
    private int bleState = STATE_CONNECTED;
    private static final int TYPE_CONF_WIFI = 1;//配置
    private static final int TYPE_READ_CONF_WIFI_RESULT = 2;//读配置结果
    private int curOperateType = -1;
    private BluetoothGattCallback bleConnectCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mHandler.removeMessages(CONNECT_BLE_RECONNECT);
            if (isRetSucceed) {
                bleState = STATE_DISCONNECTED;
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                bleState = STATE_CONNECTED;
                mHandler.removeMessages(CONNECT_BLE_SUCCESS);
                mHandler.sendEmptyMessageDelayed(CONNECT_BLE_SUCCESS, 1000);
            } else {
                reConnectBle(2000);
            }
        }
    };
    private SparseArray<UUID> keyMap;
    private int position;
    private HashMap<UUID, byte[]> valuesMap;
    private byte[] indexByte = new byte[2];
    private boolean isRetSucceed = false;

    public BizConfDeviceWifi(ConfDeviceWifiActivity activity) {
        super(activity, false);
        FoundManager.getInstance().getBizBlueTooth().setBluetoothGattCallback(bleConnectCallback);
    }

    /**
     * 连接蓝牙
     */
    public void connectBle() {
        mHandler.removeMessages(CONNECT_BLE_RECONNECT);
        mHandler.sendEmptyMessageDelayed(CONNECT_BLE_RECONNECT, 15000);
        FoundManager.getInstance().getBizBlueTooth().setBluetoothGattCallback(bleConnectCallback);
        if (!FoundManager.getInstance().getBizBlueTooth().connect(boxEntity.getBleAddress())) {
            bleState = STATE_DISCONNECTED;
            confResult(MSG_CONF_WIFI_ERROR, -1001);
        }
    }

    private void reConnectBle(int delayed) {
        if (mHandler != null) {
            mHandler.removeMessages(MSG_START_PING);
            mHandler.removeMessages(MSG_READ_CHARACTERISTIC_DELAY);
            if (!isRetSucceed) {
                bleState = STATE_CONNECTING;
                mHandler.removeMessages(CONNECT_BLE_RECONNECT);
                FoundManager.getInstance().getBizBlueTooth().sendCloseBluetoothGattMsg();
                mHandler.sendEmptyMessageDelayed(CONNECT_BLE_RECONNECT, delayed);
                LogUtil.localLog(" BlueTooth==> Connect Ble after " + delayed + "ms...");
                return;
            }
        }
        bleState = STATE_DISCONNECTED;
    }

    public void confWifi(String ssid, String password) {
        mHandler.removeMessages(MSG_WIFI_CONNECT_TIME_OUT);
        mHandler.sendEmptyMessageDelayed(MSG_WIFI_CONNECT_TIME_OUT, 60000);
        isRetSucceed = false;
        reConfWifi(ssid, password, 1200);
    }

    public void confWifiTimeout() {
        LogUtil.localLog(" BlueTooth...........confWifiTimeout.");
        confResult(MSG_CONF_WIFI_ERROR, -12);
    }

    public void reConfWifi(String ssid, String password, long delayMillis) {
        showWaitDialog("");
        LogUtil.localLog("BlueTooth " + ssid + "||***||" + bleState);
        mHandler.removeMessages(MSG_START_PING);
        mHandler.removeMessages(MSG_READ_CHARACTERISTIC_DELAY);
        curOperateType = TYPE_CONF_WIFI;
        switch (bleState) {
            case STATE_CONNECTED:
                if (TextUtils.isEmpty(ssid) || getBoxEntityCache() == null) {
                    confResult(MSG_CONF_WIFI_ERROR, -10);
                    return;
                }

                if (TextUtils.isEmpty(password)) {
                    password = "\u0000";
                }
                ArrayList<byte[]> ssidSplit = splitByteArray(ssid.getBytes());
                ArrayList<byte[]> passwordSplit = splitByteArray(password.getBytes());
                boolean ssidSplitFlag = ssidSplit.size() > 1;
                initKeyMap(ssidSplitFlag);

                valuesMap = new HashMap<>();
                final byte[] wifiName_0 = new byte[18];
                System.arraycopy(BleConstant.requestBleWifi, 0, wifiName_0, 0, 2);
                int level = NetWorkUtil.getSecurity((WifiManager) StreamArtApplication.getContext().getApplicationContext().
                        getSystemService(Context.WIFI_SERVICE));
                switch (level) {
                    case 0:
                        System.arraycopy(BleConstant.security_none, 0, wifiName_0, 2, 2);
                        break;
                    case 1:
                        System.arraycopy(BleConstant.security_wep, 0, wifiName_0, 2, 2);
                        break;
                    case 2:
                        System.arraycopy(BleConstant.security_psk, 0, wifiName_0, 2, 2);
                        break;
                    case 3:
                        System.arraycopy(BleConstant.security_2psk, 0, wifiName_0, 2, 2);
                        break;
                    default:
                        break;
                }
                System.arraycopy(indexByte, 0, wifiName_0, 4, 2);
                System.arraycopy(BleConstant.ipv4, 0, wifiName_0, 6, 2);
                for (int i = 8; i < 18; i++) {
                    wifiName_0[i] = 0;
                }

                valuesMap.put(BleConstant.Characteristic.CHAR_TRANSFER_WIFI_SECUID, wifiName_0);
                valuesMap.put(BleConstant.Characteristic.CHAR_TRANSFER_WIFI_NAME_1, ssidSplit.get(0));
                valuesMap.put(BleConstant.Characteristic.CHAR_TRANSFER_WIFI_NAME_2, ssidSplit.get(1));
                valuesMap.put(BleConstant.Characteristic.CHAR_TRANSFER_WIFI_PASSWORD, passwordSplit.get(0));

                final byte[] wifiPass_1 = new byte[18];
                System.arraycopy(BleConstant.requestBleWifi, 0, wifiPass_1, 0, 2);
                System.arraycopy(passwordSplit.get(1), 0, wifiPass_1, 2, 16);
                valuesMap.put(BleConstant.Characteristic.CHAR_TRANSFER_WIFI_CONNECTINFO, wifiPass_1);

                position = 0;
                if (delayMillis > 0) {
                    mHandler.postDelayed(new Thread() {
                        @Override
                        public void run() {
                            startWrite();
                        }
                    }, delayMillis);
                } else {
                    startWrite();
                }
                break;
            case STATE_DISCONNECTED:
                reConnectBle(2000);
                break;
            default:
                break;
        }
    }

    private ArrayList<byte[]> splitByteArray(byte[] array) {
        ArrayList<byte[]> sites = new ArrayList<>();
        int length = array.length;
        byte[] values1 = new byte[18];
        byte[] values2 = new byte[18];
        for (int i = 0; i < length; i++) {
            if (i < 18) {
                values1[i] = array[i];
            } else if (i - 18 < values2.length) {
                values2[i - 18] = array[i];
            }
        }
        for (int i = values1.length; i < 18; i++) {
            values1[i] = 0;
        }
        for (int i = values2.length; i < 18; i++) {
            values2[i] = 0;
        }

        sites.add(values1);
        sites.add(values2);
        return sites;
    }

    private void initKeyMap(boolean ssidSplitFlag) {
        if (keyMap != null) {
            keyMap.clear();
        } else {
            keyMap = new SparseArray<>();
        }
        keyMap.put(0, BleConstant.Characteristic.CHAR_TRANSFER_WIFI_SECUID);
        keyMap.put(1, BleConstant.Characteristic.CHAR_TRANSFER_WIFI_NAME_1);
        keyMap.put(2, BleConstant.Characteristic.CHAR_TRANSFER_WIFI_NAME_2);
        keyMap.put(3, BleConstant.Characteristic.CHAR_TRANSFER_WIFI_PASSWORD);
        keyMap.put(4, BleConstant.Characteristic.CHAR_TRANSFER_WIFI_CONNECTINFO);

        Random random = new Random();
        random.nextBytes(indexByte);
    }

    private void startWrite() {
        UUID uuid = keyMap.get(position);
        if (uuid == null) {
            return;
        }
        position++;
        if (!valuesMap.containsKey(uuid)) {
            LogUtil.localLog("BlueTooth valuesMap  don't contains this uuid");
            startWrite();
            return;
        }
        boolean isWriteSuccess = FoundManager.getInstance().writeCharacteristic(getBox().getBleAddress(), uuid, valuesMap.get(uuid), this, 3);
        if (!isWriteSuccess) {
            reConnectBle(2000);
            LogUtil.localLog(" BlueTooth writeCharacteristic 3 times fail....");
        }
    }

    private void confResult(int what, int code) {
        LogUtil.localLog(" BlueTooth what:" + what + " code:" + code);
        curOperateType = -1;
        if (mHandler != null) {
            mHandler.removeMessages(MSG_WIFI_CONNECT_TIME_OUT);
            if (mHandler.hasMessages(CONNECT_BLE_RECONNECT)) {
                if (code == -1001 || code == 2000 || code == 0 || isRetSucceed) {
                    bleState = STATE_DISCONNECTED;
                    mHandler.removeMessages(CONNECT_BLE_RECONNECT);
                }
            }
            mHandler.removeMessages(MSG_READ_CHARACTERISTIC_DELAY);
            Message message = new Message();
            message.what = what;
            message.arg1 = code;
            mHandler.sendMessage(message);
            hideWaitDialog();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        if (intent.getAction().equals("com.lanlefen.streambox.online_channged")) {
            if (!intent.getStringExtra("id").equals(boxId)) return;
            int eOnline = intent.getIntExtra("eonline", 0);
            int wOnline = intent.getIntExtra("wonline", 0);
            LogUtil.localLog(" BlueTooth BOX_ONLINE_CHANNGED wifionline:" + wOnline + " ethonline:" + eOnline);
            switch (wOnline) {
                case 1:
                    mHandler.removeMessages(MSG_CONF_WIFI_DISCONNECTED);
                    FoundManager.getInstance().stopWifi();
                    FoundManager.getInstance().getBizBlueTooth().sendCloseBluetoothGattMsg();
                    if (isPause) {
                        confResult(MSG_CONF_WIFI_SUCCESS, -2000);
                    } else {
                        confResult(MSG_CONF_WIFI_SUCCESS, 0);
                    }
                    break;
            }
        } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            checkNetWork();
        }
    }

    @Override
    public void OnRead(boolean success, UUID uuid, BluetoothGattCharacteristic characteristic) {
        if (!BleConstant.Characteristic.CHAR_TRANSFER_WIFI_SECUID.equals(uuid) && !BleConstant.Characteristic.CHAR_TRANSFER_WIFI_CONNECTINFO.equals(uuid)) {
            return;
        }
        if (!success && characteristic != null) {
            String operateResult = characteristic.getStringValue(0);
            if (operateResult != null && operateResult.startsWith("ble_operate_timeout")) {
                reConnectBle(2000);
                return;
            }
        }
        if (!success && characteristic == null) {//读失败
            LogUtil.localLog(" BlueTooth success: false  fail! uuid: " + uuid.toString());
            readCharacteristicDelayed(uuid, 3000);
            return;
        }
        byte[] bytes = characteristic.getValue();
        if (bytes == null || bytes.length < 2) {//不成功
            LogUtil.localLog(" BlueTooth bytes is null,  fail!");
            readCharacteristicDelayed(uuid, 3000);
            return;
        }
        if (BleConstant.Characteristic.CHAR_TRANSFER_WIFI_SECUID.equals(uuid)) {
            checkReadBuffer0(uuid, bytes);
        } else if (BleConstant.Characteristic.CHAR_TRANSFER_WIFI_CONNECTINFO.equals(uuid)) {
            checkReadBuffer4(uuid, bytes);
        }
    }

    private void checkReadBuffer0(UUID uuid, byte[] wifiName_0) {
        if (wifiName_0[0] != BleConstant.responseBleWifi[0] || wifiName_0[1] != BleConstant.responseBleWifi[1]) {
            readCharacteristic(uuid);
            return;
        }
        if (wifiName_0[2] == indexByte[0] && wifiName_0[3] == indexByte[1]) {
            //读取配置结果
            readCharacteristic(BleConstant.Characteristic.CHAR_TRANSFER_WIFI_CONNECTINFO);
        } else {
            LogUtil.localLog("BlueTooth read error!");
            readCharacteristic(uuid);
        }
    }

    private void checkReadBuffer4(UUID uuid, byte[] wifiPass_4) {
        if (wifiPass_4.length < 10 || wifiPass_4[0] != BleConstant.responseBleWifi[0] || wifiPass_4[1] != BleConstant.responseBleWifi[1]) {
            readCharacteristic(uuid);
            return;
        }
        int code = BleConstant.getInt(wifiPass_4[2], wifiPass_4[3], wifiPass_4[4], wifiPass_4[5]);
        switch (code) {
            case 0:
                //连接成功
                String ip = BleConstant.getIP(wifiPass_4[9], wifiPass_4[8], wifiPass_4[7], wifiPass_4[6]);
                if (!TextUtils.isEmpty(ip)) {
                    BoxFoundBean boxFoundBean = new BoxFoundBean(getBox());
                    boxFoundBean.setWifiip(ip);
                    StreamManager.getInstance().insertFoundBean(boxFoundBean);
                }
                LogUtil.localLog(" BlueTooth read success! ip:" + ip);
                FoundManager.getInstance().getBizBlueTooth().sendCloseBluetoothGattMsg();
                FoundManager.getInstance().startWifi();
                isRetSucceed = true;
                break;
            case 2:
                //正在连接中
                readCharacteristicDelayed(uuid, 2000);
                LogUtil.localLog("BlueTooth read running!");
                break;
            default:
                LogUtil.localLog(" BlueTooth read fail! state:" + code);
                confResult(MSG_CONF_WIFI_ERROR, code);
                break;
        }
    }
    
    public boolean isRetSucceed() {
        return isRetSucceed;
    }

    @Override
    public void OnWrite(boolean success, UUID uuid, BluetoothGattCharacteristic characteristic) {
        if (!success) {
            //三次写失败
            reConnectBle(2000);
            return;
        }
        if (position < keyMap.size()) {
            startWrite();
        } else {
            FoundManager.getInstance().startWifi();
            LogUtil.localLog("BlueTooth after wirte,start TYPE_READ_CONF_WIFI_RESULT after 4s");
            curOperateType = TYPE_READ_CONF_WIFI_RESULT;
            readCharacteristicDelayed(BleConstant.Characteristic.CHAR_TRANSFER_WIFI_SECUID, 4000);
        }
    }

    public void bleConnectSuccess(String ssid, String password) {
        LogUtil.localLog(" BlueTooth bleConnectSuccess....curOperateType:" + curOperateType);
        mHandler.removeMessages(CONNECT_BLE_RECONNECT);
        if (curOperateType == TYPE_CONF_WIFI) {
            reConfWifi(ssid, password, 0);
        } else if (curOperateType == TYPE_READ_CONF_WIFI_RESULT) {
            readCharacteristic(BleConstant.Characteristic.CHAR_TRANSFER_WIFI_SECUID);
        } else {
            startBlePingCharacteristic();
        }
    }

    private void readCharacteristicDelayed(UUID uuid, long delayed) {
        Message msg = new Message();
        msg.what = MSG_READ_CHARACTERISTIC_DELAY;
        msg.obj = uuid;
        mHandler.removeMessages(MSG_READ_CHARACTERISTIC_DELAY);
        mHandler.sendMessageDelayed(msg, delayed);
    }

    public void readCharacteristic(UUID uuid) {
        boolean status = FoundManager.getInstance().readCharacteristic(getBox().getBleAddress(), uuid, this, 3);
        if (!status) {
            LogUtil.localLog(" BlueTooth readCharacteristic 3 times fail....");
            reConnectBle(2000);
        }
    }

    public void startBlePingCharacteristic() {
        mHandler.removeMessages(MSG_START_PING);
        int type = boxEntity.getOnlineType();
        if (type != 2 && type != 3) {
            return;
        }
        if (isPause) return;
        if (bleState != STATE_CONNECTED || curOperateType > 0) return;
        UUID uuid = BleConstant.Characteristic.CHAR_TRANSFER_WIFI_NAME_1;
        FoundManager.getInstance().readCharacteristic(boxEntity.getBleAddress(), uuid, BizConfDeviceWifi.this, 3);
        mHandler.sendEmptyMessageDelayed(MSG_START_PING, 5000);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (FoundManager.getInstance().getBizBlueTooth().isScanning()) return;
        startBlePingCharacteristic();
    }

    @Override
    public void onPause() {
        super.onPause();
        mHandler.removeMessages(MSG_START_PING);
    }

    @Override
    public void onPauseActivityIsFinishing() {
        super.onPauseActivityIsFinishing();
        mHandler.removeMessages(CONNECT_BLE_RECONNECT);
        FoundManager.getInstance().getBizBlueTooth().setBluetoothGattCallback(null);
    }

}
