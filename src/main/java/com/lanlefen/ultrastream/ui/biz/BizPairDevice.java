/*
 * Pairs the app with a box, either by a network auth call or, for boxes reachable only over
 * Bluetooth LE, by writing an auth frame to GATT characteristics and then polling a result
 * characteristic. login picks the path. The Bluetooth path runs blueToothLogin, then startWrite
 * and OnWrite until both frames are written, then readCharacteristic and OnRead until the box
 * answers. The GATT callback from the constructor uses bleState and curOperateType to resume the
 * interrupted stage after a reconnect. Outside pairing, a 5 s keep-alive read runs.
 */
package com.lanlefen.ultrastream.ui.biz;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.os.Message;
import android.util.SparseArray;

import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.nlib.utils.MD5;
import com.lanlefen.streamsdk.api.StreamNetCallBack;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxKey;
import com.lanlefen.streamsdk.biz.net.StreamNet;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.dao.BoxDao;
import com.lanlefen.ultrastream.manager.found.FoundManager;
import com.lanlefen.ultrastream.manager.found.bluetooth.BizBlueTooth;
import com.lanlefen.ultrastream.manager.found.bluetooth.BleConstant;
import com.lanlefen.ultrastream.ui.activity.BaseActivity;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.UUID;

public class BizPairDevice extends BizSettingBase implements BizBlueTooth.OnOperationCharacteristicCallBack {
    public static final int CONNECT_BLE_RECONNECT = 2007;
    public static final int MSG_START_PING = 2000;
    public static final int MSG_PAIR_DEVICE_TIMEOUT = 2008;
    /**
     * True from login until pairFinish. It decides whether a reconnect resumes pairing or restarts
     * the keep-alive, and it blocks the keep-alive while set.
     */
    private boolean isPairing = false;
    private int position = 0;
    private SparseArray<UUID> keyMap;
    private HashMap<UUID, byte[]> valuesMap;
    /**
     * Two random bytes renewed on every Bluetooth login and sent in the connect-info frame; the
     * box must echo them in bytes 6 and 7 of its reply.
     */
    private byte[] indexByte = new byte[2];
    /**
     * Starts as connected, so the first login writes at once without waiting for a connection
     * callback.
     */
    private int bleState = STATE_CONNECTED;
    private static final int STATE_CONNECTED = 1;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_DISCONNECTED = 3;

    private static final int TYPE_READ_PAIR_RESULT = 2;
    private static final int TYPE_WRITE_PWD = 1;
    /**
     * Stage of the Bluetooth pairing, or -1 when none; after a reconnect the callback uses it to
     * redo the password write or to restart result polling.
     */
    private int curOperateType = -1;

    public BizPairDevice(BaseActivity mContext, boolean isPairing) {
        super(mContext, false);
        LogUtil.localLog(" BlueTooth==> OnlineType:" + boxEntity.getOnlineType());
        if (isOffline()) {
            FoundManager.getInstance().getBizBlueTooth().setBluetoothGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    // Any state change answers the pending connect, so the 15 s fallback queued
                    // earlier is dropped.
                    mHandler.removeMessages(CONNECT_BLE_RECONNECT);
                    // The box went online meanwhile: Bluetooth is closed and detached, and a
                    // pairing in progress continues as a network login with the stored password.
                    if (!isOffline()) {
                        FoundManager.getInstance().getBizBlueTooth().sendCloseBluetoothGattMsg();
                        FoundManager.getInstance().getBizBlueTooth().setBluetoothGattCallback(null);
                        bleState = STATE_DISCONNECTED;
                        if (BizPairDevice.this.isPairing) {
                            netLogin();
                        }
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            bleState = STATE_CONNECTED;
                            if (BizPairDevice.this.isPairing) {
                                // The password write is redone with no delay; result polling gets
                                // a fresh 17 s window.
                                if (curOperateType == TYPE_WRITE_PWD) {
                                    blueToothLogin(0);
                                } else if (curOperateType == TYPE_READ_PAIR_RESULT) {
                                    showWaitDialog(getString(R.string.device_pairing));
                                    firstReadTime = System.currentTimeMillis();
                                    readCharacteristic();
                                }
                            } else {
                                startBlePingCharacteristic();
                            }
                        } else {
                            reConnectBle(2000);
                        }
                    } else {
                        reConnectBle(2000);
                    }
                }
            });
        }
    }


    /**
     * Queues a 15 s fallback message before connecting; the connection callback removes it once
     * the stack answers. An immediate refusal reports -1001.
     */
    public void connectBle() {
        mHandler.removeMessages(CONNECT_BLE_RECONNECT);
        mHandler.sendEmptyMessageDelayed(CONNECT_BLE_RECONNECT, 15 * 1000);
        if (!FoundManager.getInstance().getBizBlueTooth().connect(boxEntity.getBleAddress())) {
            bleState = STATE_DISCONNECTED;
            sendMessageNetResultError(10, -1001);
        }
    }

    /**
     * Keep-alive and earlier reconnect messages are removed first, so only one reconnect is
     * queued. Marking the state connecting makes blueToothLogin wait for the callback instead of
     * queuing another retry.
     */
    private void reConnectBle(int intervalTime) {
        if (mHandler != null) {
            bleState = STATE_CONNECTING;
            mHandler.removeMessages(MSG_START_PING);
            mHandler.removeMessages(CONNECT_BLE_RECONNECT);
            FoundManager.getInstance().getBizBlueTooth().sendCloseBluetoothGattMsg();
            mHandler.sendEmptyMessageDelayed(CONNECT_BLE_RECONNECT, intervalTime);
            LogUtil.localLog(" BlueTooth==> Connect Ble after " + intervalTime + "ms... offline:" + isOffline());
        } else {
            bleState = STATE_DISCONNECTED;
        }
    }

    public boolean isOffline() {
        return boxEntity.getOnlineType() == 2 || boxEntity.getOnlineType() == 3;
    }

    /**
     * The password is stored on the box entity first, because both paths read it from there. The
     * Bluetooth path arms a 60 s overall timeout and waits 1.2 s before the first write.
     */
    public void login(String auth) {
        isPairing = true;
        showWaitDialog(getString(R.string.device_pairing));
        mHandler.removeMessages(MSG_START_PING);
        boxEntity.setPassword(auth);
        if (isOffline()) {
            curOperateType = TYPE_WRITE_PWD;
            mHandler.sendEmptyMessageDelayed(MSG_PAIR_DEVICE_TIMEOUT, 60 * 1000);
            blueToothLogin(1200);
        } else {
            netLogin();
        }
    }

    public void pairDeviceTimeout() {
        LogUtil.localLog(" BlueTooth...........pairDeviceTimeout.");
        sendMessageNetResultError(10, -12);
    }

    /**
     * Only success detaches the GATT callback. After a failure, a reconnect with curOperateType at
     * -1 starts the keep-alive instead.
     */
    public void pairFinish(boolean pairSuccess) {
        isPairing = false;
        mHandler.removeMessages(MSG_PAIR_DEVICE_TIMEOUT);
        curOperateType = -1;
        if (pairSuccess) {
            FoundManager.getInstance().getBizBlueTooth().setBluetoothGattCallback(null);
        }
    }

    private void netLogin() {
        // Sends the password's MD5. checkIpAndSN ignores replies for other boxes, and the listener
        // is cleared only on a matching reply. Data 0 means success: the returned key goes to the
        // handler and is saved with auth state 1. Any other value is reported as the error code.
        StreamNet.getInstance().auth(getOnlineIp(), getSN(), MD5.getMD5Code(boxEntity.getPassword()), new StreamNetCallBack.OnAuthListener() {
            @Override
            public void OnAuth(String factoryCode, NmdBoxKey useKey, String sn) {
                if (checkIpAndSN(factoryCode, sn)) {
                    StreamNet.getInstance().setOnAuthListener(null);
                    if (useKey.getData() == 0) {
                        Message message = new Message();
                        message.what = MSG_SETTING_RESULT_SUCCESS;
                        message.arg1 = 10;
                        message.obj = useKey.getKey();
                        mHandler.sendMessage(message);
                        BoxDao.getDao().updateAuthById(boxId, boxEntity.getPassword(), useKey.getKey(), 1);
                    } else {
                        sendMessageNetResultError(10, useKey.getData());
                    }
                }
            }
        });
    }


    /**
     * The secuid frame is the 2-byte request prefix plus the password MD5 as raw bytes. The
     * connect-info frame is the same prefix plus the 2 random bytes. When not connected, a
     * disconnected link schedules a reconnect, while a connecting one is left for the callback.
     */
    private void blueToothLogin(long maxDelayTime) {
        mHandler.removeMessages(MSG_START_PING);
        LogUtil.localLog(" BlueTooth blueToothLogin() bleState:" + bleState);
        if (bleState == STATE_CONNECTED) {
            initKeyMap();
            valuesMap = new HashMap<>();
            String password = MD5.getMD5Code(boxEntity.getPassword());
            byte[] wifiPwd = new byte[password.length() / 2 + 2];
            System.arraycopy(BleConstant.requestBleAuth, 0, wifiPwd, 0, 2);
            int i = 0;
            // Each pair of hex characters becomes one byte; "ff" decodes to 255, and byteValue
            // turns it into -1. A 32-character digest gives 18 bytes in all.
            while (i < password.length() / 2) {
                wifiPwd[i + 2] = Integer.decode("0x" +
                        password.substring(i * 2, i * 2 + 1) +
                        password.substring(i * 2 + 1, i * 2 + 2)).byteValue();
                i++;
            }
            valuesMap.put(BleConstant.Characteristic.CHAR_TRANSFER_WIFI_SECUID, wifiPwd);
            byte[] connectByte = new byte[4];
            System.arraycopy(BleConstant.requestBleAuth, 0, connectByte, 0, 2);
            System.arraycopy(indexByte, 0, connectByte, 2, 2);
            valuesMap.put(BleConstant.Characteristic.CHAR_TRANSFER_WIFI_CONNECTINFO, connectByte);
            position = 0;
            if (maxDelayTime > 0) {
                // The Thread is posted as a plain Runnable, so startWrite runs on the handler's
                // thread.
                mHandler.postDelayed(new Thread() {
                    public void run() {
                        startWrite();
                    }
                }, maxDelayTime);
            } else {
                startWrite();
            }
        } else {
            if (bleState == STATE_DISCONNECTED) {
                reConnectBle(2000);
            }
        }
    }

    /**
     * Index 0 is connect info and index 1 is secuid, so the nonce frame is written before the
     * password frame.
     */
    private void initKeyMap() {
        if (keyMap == null) {
            keyMap = new SparseArray<>();
            keyMap.put(0, BleConstant.Characteristic.CHAR_TRANSFER_WIFI_CONNECTINFO);
            keyMap.put(1, BleConstant.Characteristic.CHAR_TRANSFER_WIFI_SECUID);
        }
        new SecureRandom().nextBytes(indexByte);
    }

    /**
     * Advances position before writing; a key missing from valuesMap is skipped by recursing. A
     * false return from the write is logged as three failed tries and leads to a reconnect after 2
     * s.
     */
    private void startWrite() {
        UUID key = keyMap.get(position);
        position++;
        if (!valuesMap.containsKey(key)) {
            startWrite();
            return;
        }
        if (!FoundManager.getInstance().writeCharacteristic(boxEntity.getBleAddress(), key, valuesMap.get(key), this, 3)) {
            LogUtil.localLog(" BlueTooth==> write fail 3 times");
            reConnectBle(2000);
        }
    }

    private long firstReadTime;

    /**
     * Only connect-info replies are handled, so keep-alive reads fall through. A valid reply has
     * at least 8 bytes and the response prefix. Bytes 2 to 5 form the return code: 0 is success, 2
     * means still waiting and is read again, and other codes are reported. A wrong echo of the
     * nonce gives -1001.
     */
    @Override
    public void OnRead(boolean isSuccess, UUID characteristicUuid, BluetoothGattCharacteristic characteristic) {
        LogUtil.localLog(characteristicUuid.toString() + " BlueTooth==>" + isSuccess);
        if (BleConstant.Characteristic.CHAR_TRANSFER_WIFI_CONNECTINFO.equals(characteristicUuid)) {
            // Text is read only from a failed read; a "ble_operate_timeout" prefix reconnects, and
            // other failures read again.
            String stringValue = isSuccess || characteristic == null ? null : characteristic.getStringValue(0);
            if (stringValue == null || !stringValue.startsWith("ble_operate_timeout")) {
                if (!isSuccess) {
                    readCharacteristic();
                } else {
                    byte[] read = characteristic.getValue();
                    if (read != null && read.length >= 8) {
                        if (read[0] == BleConstant.responseBleAuth[0] && read[1] == BleConstant.responseBleAuth[1]) {
                            if (read[6] != indexByte[0] || read[7] != indexByte[1]) {
                                sendMessageNetResultError(10, -1001);
                                return;
                            }
                            int returnCode = BleConstant.getInt(read[2], read[3], read[4], read[5]);
                            if (returnCode == 0) {
                                // The key reported and saved is the MD5 of the password's MD5.
                                Message message = new Message();
                                message.what = MSG_SETTING_RESULT_SUCCESS;
                                message.arg1 = 10;
                                message.obj = MD5.getMD5Code(MD5.getMD5Code(boxEntity.getPassword()));
                                mHandler.sendMessage(message);
                                BoxDao.getDao().updateAuthById(boxId, boxEntity.getPassword(), MD5.getMD5Code(MD5.getMD5Code(boxEntity.getPassword())), 1);
                            } else if (returnCode == 2) {//still wait
                                readCharacteristic();
                            } else {
                                sendMessageNetResultError(10, returnCode);
                            }
                        } else {
                            readCharacteristic();
                        }
                    } else {
                        readCharacteristic();
                    }
                }
            } else {
                LogUtil.localLog(" BlueTooth==> ble_operate_timeout   reConnectBle");
                reConnectBle(2000);
            }
        }
    }

    /**
     * A failed write reconnects, and the callback then rewrites both frames because curOperateType
     * is still TYPE_WRITE_PWD. After the second frame, polling starts.
     */
    @Override
    public void OnWrite(boolean isSuccess, UUID characteristicUuid, BluetoothGattCharacteristic characteristic) {
        LogUtil.localLog(characteristicUuid.toString() + " BlueTooth==>" + isSuccess);
        if (!isSuccess) {
            reConnectBle(2000);
        } else {
            if (position < keyMap.size()) {
                startWrite();
            } else {
                showWaitDialog(getString(R.string.device_pairing));
                firstReadTime = System.currentTimeMillis();
                curOperateType = TYPE_READ_PAIR_RESULT;
                readCharacteristic();
            }
        }
    }

    /**
     * Every retry from OnRead comes back here, so the 17 s window since firstReadTime bounds the
     * whole poll; a retry at 17.5 s reports -12.
     */
    private void readCharacteristic() {
        if (System.currentTimeMillis() - firstReadTime > 17 * 1000) {
            sendMessageNetResultError(10, -12);
        } else {
            if (!FoundManager.getInstance().readCharacteristic(boxEntity.getBleAddress(), BleConstant.Characteristic.CHAR_TRANSFER_WIFI_CONNECTINFO, BizPairDevice.this, 3)) {
                LogUtil.localLog(" BlueTooth==> readCharacteristic  fail 3 times");
                reConnectBle(2000);
            }
        }
    }

    /**
     * Reads a name characteristic every 5 s via MSG_START_PING. It runs only for offline boxes
     * that are connected, not paused and not pairing. The reply is ignored by OnRead.
     */
    public void startBlePingCharacteristic() {
        mHandler.removeMessages(MSG_START_PING);
        if (isOffline() && !isPause && bleState == STATE_CONNECTED && !isPairing) {
            FoundManager.getInstance().readCharacteristic(boxEntity.getBleAddress(), BleConstant.Characteristic.CHAR_TRANSFER_WIFI_NAME_1, BizPairDevice.this, 3);
            mHandler.sendEmptyMessageDelayed(MSG_START_PING, 5 * 1000);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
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
        // A finishing screen drops any queued reconnect message.
        mHandler.removeMessages(CONNECT_BLE_RECONNECT);
    }
}
