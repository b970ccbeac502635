/*
 * Drives one Bluetooth LE session with a stored box, then routes the user onward: to pairing, to
 * Wi-Fi setup, or onto the box's own hotspot. connectBle opens GATT with a 15 s timeout and
 * bounded retries, and the GATT callback posts CONNECT_BLE_SUCCESS to the shared handler. Each
 * step writes a 4-byte command (2-byte opcode plus 2 random bytes in indexByte) to one
 * characteristic. OnWrite then reads the reply characteristic, and OnRead with the checkReadBuffer
 * methods verify the echoed random bytes before posting the public result codes. curOperateType,
 * bleState, mCurrentTimes and cancle are shared by every path and decide whether a retry, poll or
 * give-up happens.
 */
package com.lanlefen.ultrastream.ui.biz;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.nlib.utils.NetWorkUtil;
import com.lanlefen.streamsdk.bean.boxstatus.BoxStatus;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.dao.BoxDao;
import com.lanlefen.ultrastream.db.entity.BoxEntity;
import com.lanlefen.ultrastream.manager.found.FoundManager;
import com.lanlefen.ultrastream.manager.found.bluetooth.BizBlueTooth;
import com.lanlefen.ultrastream.manager.found.bluetooth.BleConstant;
import com.lanlefen.ultrastream.manager.wifi.ApInfo;
import com.lanlefen.ultrastream.manager.wifi.ConnectAPManager;
import com.lanlefen.ultrastream.manager.wifi.ConnectApAsyncTask;
import com.lanlefen.ultrastream.manager.wifi.ConnectApResult;
import com.lanlefen.ultrastream.ui.activity.BaseActivity;
import com.lanlefen.ultrastream.ui.view.dialog.HintDialogBean;
import com.lanlefen.ultrastream.utils.UIHelp;
import com.lanlefen.ultrastream.utils.UiUtil;

import java.util.HashMap;
import java.util.Random;
import java.util.UUID;

/**
 * 过渡类
 * 蓝牙连接，连接失败轮询连接
 * 跳转到相应的页面（配对页面、配置WiFi页面）或连接机盒热点
 */
public class BizExcessive extends BizBase implements BizBlueTooth.OnOperationCharacteristicCallBack, ConnectApAsyncTask.ConnectListener {
    protected String boxId;
    /**
     * Read from the "key_excessive_type" extra, default 0; the value 2 forces the hotspot path in
     * handleWifiNetwork and is passed on to the pairing screen.
     */
    private int mExcessiveType;
    private BoxEntity box;

    public static final String CONNECT_DEVICE_BLE_CODE = "connect.device.ble.code";
    /**
     * Counted in mCurrentTimes only while curOperateType is below TYPE_OPEN_AP; sendOperateApMsg
     * and isDeviceApConnected reset the count to 0.
     */
    private static final int MAX_TIMES = 10; //找蓝牙最多尝试次数
    /**
     * Also used as a delay: every reConnectBle call in this class passes it, so reconnects wait
     * 2000 ms.
     */
    public static final int CONNECT_BLE_ERROR = 2000;   //连不上蓝牙
    public static final int CONNECT_BLE_SUCCESS = 2001; //连接成功
    public static final int CONNECT_BLE_RECONNECT = 2002; //重新连接
    public static final int GET_BOX_STATUS_SUCCESS = 2003; //获取到机盒的状态
    public static final int CONNECT_BLE_OPEN_AP = 2004;
    public static final int CONNECT_BLE_GET_AP_INFO = 2005;
    public static final int CONNECT_AP_RESULT = 2007;
    public static final int CHECK_CONNECT_AP_RESULT = 2008;

    /**
     * The order of these values matters, because checks such as curOperateType >= TYPE_OPEN_AP
     * mean "opening the hotspot has started".
     */
    private static final int TYPE_GET_BOX_STATUS = 1;   //标记操作为获取机盒状态
    private static final int TYPE_OPEN_AP = 2;   //开启热点
    private static final int TYPE_OPEN_AP_RESULT = 3;   //获取开启结果
    private static final int TYPE_GET_AP_INFO = 4;   //获取wifi信息
    private static final int TYPE_CONNECT_WIFI = 5;   //连接手机

    /**
     * Serves both as the starting curOperateType, which sorts below every TYPE_ value and is
     * handled like TYPE_GET_BOX_STATUS, and as a failure value in arg1.
     */
    private static final int FAIL = -1;

    /**
     * Set only by disconnect and never cleared; once true, connects, writes, reads, dialogs and
     * result messages all stop.
     */
    private boolean cancle = false;
    private int curOperateType;
    /**
     * Maps a write position to a characteristic UUID; it holds only the transfer characteristic,
     * so each command is a single write.
     */
    private SparseArray<UUID> keyMap;
    /**
     * Index of the next keyMap entry for startWrite; OnWrite keeps writing while it is below
     * keyMap.size().
     */
    private int position;
    private int mCurrentTimes = 0;
    private ApInfo mApInfo = new ApInfo();

    private static final int STATE_CONNECTED = 1;

    private static final int STATE_CONNECTING = 2;

    private static final int STATE_DISCONNECTED = 3;


    private int bleState = STATE_DISCONNECTED;

    /**
     * Loads the box by the "id" intent extra; its BLE address and serial number are used by almost
     * every later step.
     */
    public BizExcessive(BaseActivity activity) {
        super(activity);
        boxId = activity.getIntent().getStringExtra("id");
        mExcessiveType = activity.getIntent().getIntExtra("key_excessive_type", 0);
        box = BoxDao.getDao().getEntityById(boxId);
        curOperateType = FAIL;
    }

    /**
     * Starts one GATT connect attempt. Before the hotspot phase it counts attempts and shows the
     * Bluetooth dialog; after that phase begins it stops early if the phone already sits on this
     * box's hotspot.
     */
    public void connectBle() {
        if(cancle){
            return;
        }
        LogUtil.localLog(" BlueTooth==> bletimes:" + mCurrentTimes + " curOperateType:" + curOperateType);
        // Drops any pending reconnect so that only one timeout timer is ever queued.
        mHandler.removeMessages(CONNECT_BLE_RECONNECT);
        // Once hotspot joining has begun, Bluetooth is no longer needed, so the attempt is
        // abandoned.
        if (TYPE_CONNECT_WIFI == curOperateType) {
            bleState = STATE_DISCONNECTED;
            return;
        }
        if (curOperateType >= TYPE_OPEN_AP) {
            if (isDeviceApConnected(box.getSerialnumber())) {
                return;
            } else {
                // Acts as a 15 s timeout; the GATT callback and reConnectBle remove it when a
                // state change or retry happens first.
                mHandler.sendEmptyMessageDelayed(CONNECT_BLE_RECONNECT, 15 * 1000);
                //已经打开了ap
                if (curOperateType == TYPE_GET_AP_INFO) {
                    showConnectDialog(getString(R.string.get_ap_info));
                } else {
                    showConnectDialog(getString(R.string.opening_ap_mode));
                }
            }
 
        } else {
            // Example: after ten counted attempts, the eleventh call reports CONNECT_BLE_ERROR
            // with -1001 instead of connecting.
            if (mCurrentTimes >= MAX_TIMES) {
                bleState = STATE_DISCONNECTED;
                sendOperateApMsg(CONNECT_BLE_ERROR, -1001);
                return;
            }
            mHandler.sendEmptyMessageDelayed(CONNECT_BLE_RECONNECT, 15 * 1000);
            mCurrentTimes++;
            showConnectDialog(getString(R.string.connect_bletooth));
        }
        // The callback is installed before connect so that the coming state change reaches this
        // object.
        FoundManager.getInstance().getBizBlueTooth().setBluetoothGattCallback(bluetoothGattCallback);
        if (!FoundManager.getInstance().getBizBlueTooth().connect(box.getBleAddress())) {
            bleState = STATE_DISCONNECTED;
            sendOperateApMsg(CONNECT_BLE_ERROR, -1001);
            return;
        }
    }

    /**
     * Shows a spinning wait dialog tagged CONNECT_DEVICE_BLE_CODE with only a cancel button; it
     * does nothing after disconnect.
     */
    public void showConnectDialog(String msg) {
        if (cancle) {
            return;
        }
        HintDialogBean bean = new HintDialogBean(CONNECT_DEVICE_BLE_CODE, "", msg);
        bean.setDrawRes(R.drawable.n_wait_loading);
        bean.setSpeed(1000);
        bean.setNo(getString(R.string.cancel));
        bean.setYes("");
        showHintDialog(bean);
    }


    /**
     * Resumes whichever step curOperateType records, after a (re)connect or after the delayed post
     * from OnWrite.
     */
    public void bleConnectSuccess(Message msg) {
        LogUtil.localLog(" BlueTooth curOperateType:" + curOperateType);
        switch (curOperateType) {
            case FAIL:
            case TYPE_GET_BOX_STATUS:
                getBoxStatus();
                break;
            case TYPE_OPEN_AP:
                openDeviceAP();
                break;
            case TYPE_OPEN_AP_RESULT:
                // Only OnWrite attaches a UUID. A message from the GATT callback has no obj, so
                // the status request is written again, and getBoxStatus turns it into hotspot
                // polling.
                if (msg.obj instanceof UUID) {
                    readCharacteristic((UUID) msg.obj);
                } else {
                    getBoxStatus();
                }
                break;
            case TYPE_GET_AP_INFO:
                obtianApInfo();
                break;
        }
    }


    /**
     * In the hotspot phase, this switches to TYPE_OPEN_AP_RESULT so that checkReadBuffer4 reads
     * the status reply as a readiness poll rather than as a final status.
     */
    public void getBoxStatus() {
        LogUtil.localLog(" BlueTooth ");
        if (curOperateType >= TYPE_OPEN_AP) {
            if (isDeviceApConnected(box.getSerialnumber())) {
                return;
            }
            curOperateType = TYPE_OPEN_AP_RESULT;
        }
        if (bleState == STATE_CONNECTED) {
            initKeyMap();
            valuesMap.clear();
            // Command layout: bytes 0-1 are the opcode and bytes 2-3 are the fresh random index
            // that the box must echo in its reply.
            byte[] command = new byte[4];
            System.arraycopy(BleConstant.requestBleStatus, 0, command, 0, 2);
            System.arraycopy(indexByte, 0, command, 2, 2);
            valuesMap.put(BleConstant.Characteristic.CHAR_TRANSFER_WIFI_SECUID, command);
            position = 0;
            startWrite();
        } else if (bleState == STATE_DISCONNECTED){
            reConnectBle(CONNECT_BLE_ERROR);
        }
    }

    /**
     * Requests the box to open its hotspot; the reply is polled through CONNECTINFO once OnWrite
     * sees the write finish.
     */
    public void openDeviceAP() {
        LogUtil.localLog("BlueTooth");
        curOperateType = TYPE_OPEN_AP;
        if (bleState == STATE_CONNECTED) {
            initKeyMap();
            valuesMap.clear();
            byte[] command = new byte[4];
            System.arraycopy(BleConstant.requestBleOpenAP, 0, command, 0, 2);
            System.arraycopy(indexByte, 0, command, 2, 2);
            valuesMap.put(BleConstant.Characteristic.CHAR_TRANSFER_WIFI_SECUID, command);
            position = 0;
            startWrite();
        } else if (bleState == STATE_DISCONNECTED){
            reConnectBle(CONNECT_BLE_ERROR);
        }
    }

    /**
     * Requests security, SSID and password, which come back over three chained reads: CONNECTINFO,
     * then NAME_2, then PASSWORD.
     */
    public void obtianApInfo() {
        LogUtil.localLog("BlueTooth");
        curOperateType = TYPE_GET_AP_INFO;
        if (bleState == STATE_CONNECTED) {
            showConnectDialog(getString(R.string.get_ap_info));
            initKeyMap();
            valuesMap.clear();
            byte[] command = new byte[4];
            System.arraycopy(BleConstant.requestBleApInfo, 0, command, 0, 2);
            System.arraycopy(indexByte, 0, command, 2, 2);
            valuesMap.put(BleConstant.Characteristic.CHAR_TRANSFER_WIFI_SECUID, command);
            position = 0;
            startWrite();
        } else if (bleState == STATE_DISCONNECTED){
            reConnectBle(CONNECT_BLE_ERROR);
        }
    }

    /**
     * Regenerated for every command by initKeyMap. Replies carry it at bytes 6-7 (status and
     * open-hotspot) or at bytes 4-5 (hotspot info), so a reply to an older command is rejected.
     */
    private byte[] indexByte = new byte[2];

    /**
     * Payload per characteristic for the current command; it is cleared before each new command.
     */
    private HashMap<UUID, byte[]> valuesMap = new HashMap<>();

    private void initKeyMap() {
        if (keyMap == null) {
            keyMap = new SparseArray<>();
            keyMap.put(0, BleConstant.Characteristic.CHAR_TRANSFER_WIFI_SECUID);
        }
        new Random().nextBytes(indexByte);
    }


    /**
     * Writes the payload for keyMap.get(position), skipping positions without a payload by
     * recursing. The outcome arrives in OnWrite through the callback argument this.
     */
    private void startWrite() {
        LogUtil.localLog("BlueTooth");
        if(cancle){
            return;
        }
        UUID key = keyMap.get(position);
        position++;
        if (!valuesMap.containsKey(key)) {
            startWrite();
            return;
        }
        // A false return means the write could not be queued, so the link is rebuilt after 2000
        // ms.
        if (!FoundManager.getInstance().writeCharacteristic(box.getBleAddress(), key, valuesMap.get(key), this, 3)) {

            reConnectBle(CONNECT_BLE_ERROR);
        }
    }


    @Override
    public void OnRead(boolean success, UUID characteristicUUID, BluetoothGattCharacteristic characteristic) {
        if(cancle){
            return;
        }
        LogUtil.localLog(" BlueTooth " + characteristicUUID.toString() + " success:" + success);

        // On failure the characteristic value carries error text, and a "ble_operate_timeout"
        // prefix is treated as a lost link rather than as a retryable read.
        if (!success && characteristic != null) {
            String errInfo = characteristic.getStringValue(0);
            if (errInfo != null && (errInfo.startsWith("ble_operate_timeout"))) {
                reConnectBle(CONNECT_BLE_ERROR);
                return;
            }
        }
        if (!success) {
            readCharacteristic(characteristicUUID);
            return;
        }
        byte[] buffer = characteristic.getValue();
        if (buffer != null && buffer.length >= 2) {
            if (BleConstant.Characteristic.CHAR_TRANSFER_WIFI_NAME_2.equals(characteristicUUID)) {
                checkReadBuffer2(characteristicUUID, characteristic, buffer);
            } else if (BleConstant.Characteristic.CHAR_TRANSFER_WIFI_PASSWORD.equals(characteristicUUID)) {
                checkReadBuffer3(characteristicUUID, characteristic, buffer);
            } else if (BleConstant.Characteristic.CHAR_TRANSFER_WIFI_CONNECTINFO.equals(characteristicUUID)) {
                checkReadBuffer4(characteristicUUID, characteristic, buffer);
            }
        } else {
            readCharacteristic(characteristicUUID);
        }
    }


    /**
     * Third read of the hotspot-info chain: the SSID starts at byte 2 with NUL characters removed;
     * an empty result reports FAIL, otherwise the password read follows.
     */
    private void checkReadBuffer2(UUID characteristicUUID, BluetoothGattCharacteristic characteristic, byte[] buffer) {
        if (buffer[0] == BleConstant.responseBleApInfo[0] && buffer[1] == BleConstant.responseBleApInfo[1]) {

            String apName = characteristic.getStringValue(2);
            apName = apName.replace("\0", "");
            if (TextUtils.isEmpty(apName)) {
                sendOperateApMsg(CONNECT_BLE_GET_AP_INFO, FAIL);
            } else {
                mApInfo.setSsid(apName);
                readCharacteristic(BleConstant.Characteristic.CHAR_TRANSFER_WIFI_PASSWORD);
            }
        } else {
            readCharacteristic(characteristicUUID);
        }
    }

    /**
     * Last read of the chain: on a non-empty password, mApInfo now holds security, SSID and
     * password, and result 0 is posted.
     */
    private void checkReadBuffer3(UUID characteristicUUID, BluetoothGattCharacteristic characteristic, byte[] buffer) {
        if (buffer[0] == BleConstant.responseBleApInfo[0] && buffer[1] == BleConstant.responseBleApInfo[1]) {
            String password = characteristic.getStringValue(2);
            password = password.replace("\0", "");
            if (TextUtils.isEmpty(password)) {
                sendOperateApMsg(CONNECT_BLE_GET_AP_INFO, FAIL);
            } else {
                mApInfo.setPassword(password);
                sendOperateApMsg(CONNECT_BLE_GET_AP_INFO, 0);
            }
        } else {
            readCharacteristic(characteristicUUID);
        }
    }


    /**
     * The status, open-hotspot and hotspot-info replies all arrive on CONNECTINFO and are told
     * apart by the 2-byte header. State values are built by BleConstant.getInt from bytes 2-5.
     */
    private void checkReadBuffer4(UUID characteristicUUID, BluetoothGattCharacteristic characteristic, byte[] buffer) {
        if (buffer[0] == BleConstant.responseBleStatus[0] &&
                buffer[1] == BleConstant.responseBleStatus[1] &&
                buffer[6] == indexByte[0] && buffer[7] == indexByte[1]) {
            int state = BleConstant.getInt(buffer[2], buffer[3], buffer[4], buffer[5]);
            // When polling after an open request, the status is only used to wait for hotspot
            // readiness; otherwise it is the final result for goToNextBle.
            if (curOperateType == TYPE_OPEN_AP_RESULT) {
                if (BoxStatus.isAPReady(state)) {
                    obtianApInfo();
                } else {
                    readCharacteristic(characteristicUUID);
                }
            } else {
                sendOperateApMsg(GET_BOX_STATUS_SUCCESS, state);
            }
        } else if (buffer[0] == BleConstant.responseBleOpenAP[0] && buffer[1] == BleConstant.responseBleOpenAP[1]) {
            // A mismatched echo here is reported as FAIL rather than re-read, unlike the status
            // reply.
            if (buffer[6] == indexByte[0] && buffer[7] == indexByte[1]) {
                int state = BleConstant.getInt(buffer[2], buffer[3], buffer[4], buffer[5]);
                LogUtil.localLog("BlueTooth responseBleOpenAP state:" + state);
                if (state == 2) {
                    //进入正在开启过程
                    readCharacteristic(characteristicUUID);
                } else {
                    sendOperateApMsg(CONNECT_BLE_OPEN_AP, state);
                }
            } else {
                LogUtil.localLog("BlueTooth responseBleOpenAP failed");
                sendOperateApMsg(CONNECT_BLE_OPEN_AP, FAIL);
            }
        } else if (buffer[0] == BleConstant.responseBleApInfo[0] && buffer[1] == BleConstant.responseBleApInfo[1]) {
            // Hotspot-info header reply: the 2-byte security value at bytes 2-3 and the echo at
            // bytes 4-5; a matching echo moves on to the SSID read.
            if (buffer[4] == indexByte[0] && buffer[5] == indexByte[1]) {
                int security = BleConstant.getInt(buffer[2], buffer[3]);
                mApInfo.setSecurity(security);
                readCharacteristic(BleConstant.Characteristic.CHAR_TRANSFER_WIFI_NAME_2);
            } else {
                sendOperateApMsg(CONNECT_BLE_GET_AP_INFO, FAIL);
            }
        } else {
            readCharacteristic(characteristicUUID);
        }
    }

    @Override
    public void OnWrite(boolean success, UUID characteristicUUID, BluetoothGattCharacteristic characteristic) {
        LogUtil.localLog(" BlueTooth==> " + success + " position:" + position + " curOperateType:" + curOperateType);
        if (!success) {
            reConnectBle(CONNECT_BLE_ERROR);
            return;
        }
        if (position < keyMap.size()) {
            startWrite();
        } else {
            // Gives the box 1 s to start the hotspot. The posted CONNECT_BLE_SUCCESS carries the
            // CONNECTINFO UUID, so bleConnectSuccess reads that reply instead of re-sending
            // status.
            if (curOperateType == TYPE_OPEN_AP) {
                curOperateType = TYPE_OPEN_AP_RESULT;
                LogUtil.d(" BlueTooth getBoxStatus after openAP 1s...");
                mHandler.removeMessages(CONNECT_BLE_SUCCESS);
                Message msg = new Message();
                msg.what = CONNECT_BLE_SUCCESS;
                msg.obj = BleConstant.Characteristic.CHAR_TRANSFER_WIFI_CONNECTINFO;
                mHandler.sendMessageDelayed(msg, 1000);
            } else {
                readCharacteristic(BleConstant.Characteristic.CHAR_TRANSFER_WIFI_CONNECTINFO);
            }
        }
    }

    /**
     * Closes GATT and schedules CONNECT_BLE_RECONNECT after delayMillis, while marking the link as
     * connecting so command methods wait. It does nothing once the phone is on this box's hotspot
     * or hotspot joining has begun.
     */
    public synchronized void reConnectBle(int delayMillis) {
        if(mHandler == null){
            return;
        }
        mHandler.removeMessages(CONNECT_BLE_RECONNECT);
        if (curOperateType >= TYPE_OPEN_AP && isDeviceApConnected(box.getSerialnumber())) {
            bleState = STATE_DISCONNECTED;
            return;
        }
        if (TYPE_CONNECT_WIFI == curOperateType) {
            bleState = STATE_DISCONNECTED;
            return;
        }
        if (mHandler != null) {
            bleState = STATE_CONNECTING;
            FoundManager.getInstance().getBizBlueTooth().sendCloseBluetoothGattMsg();
            mHandler.sendEmptyMessageDelayed(CONNECT_BLE_RECONNECT, delayMillis);

            LogUtil.localLog(" BlueTooth==> Connect Ble after " + delayMillis + "ms...");
        } else {
            bleState = STATE_DISCONNECTED;
        }
    }

    /**
     * Reads with the same callback and argument 3 as the writes; if the read cannot be queued, the
     * link is rebuilt after 2000 ms.
     */
    private void readCharacteristic(UUID characteristicUUID) {
        if(cancle){
            return;
        }
        if (!FoundManager.getInstance().readCharacteristic(box.getBleAddress(), characteristicUUID, this, 3)) {
            reConnectBle(CONNECT_BLE_ERROR);
        }
    }

    private void sendOperateApMsg(int code, int result) {
        sendOperateApMsg(code, result, null, 0);
    }

    private void sendOperateApMsg(int code, int result, long delayMillis) {
        sendOperateApMsg(code, result, null, delayMillis);
    }

    /**
     * Ends the current step: it hides the dialog after the same delay, resets the attempt count,
     * cancels the pending reconnect, and posts code as what and result as arg1.
     */
    private void sendOperateApMsg(int code, int result, Object obj, long delayMillis) {
        if (cancle||mHandler == null) {
            return;
        }
        hideHindDialog(delayMillis);
        mCurrentTimes = 0;
        Message msg = new Message();
        msg.what = code;
        msg.arg1 = result;
        if (obj != null)
            msg.obj = obj;
        mHandler.removeMessages(CONNECT_BLE_RECONNECT);
        mHandler.sendMessageDelayed(msg, delayMillis);
    }


    /**
     * Posts message 1009 after delayMillis, replacing any earlier one so that only the latest
     * delay applies.
     */
    public void hideHindDialog(long delayMillis) {
        if (mHandler == null) {
            return;
        }
        mHandler.removeMessages(1009);
        mHandler.sendEmptyMessageDelayed(1009, delayMillis);
    }


    /**
     * result is a box status. The upgrade and occupied checks run before the password check, so a
     * busy box ends the screen even if it needs a password.
     */
    public void goToNextBle(int result) {
        LogUtil.localLog("BlueTooth status:" + result);
        if (cancle) {
            finishSelf(500);
            return;
        }
        if (BoxStatus.isUpgrade(result)) {
            UiUtil.showToast(getString(R.string.device_in_update_ble));
            finishSelf(0);
        } else if (BoxStatus.isOccupied(result)) {
            UiUtil.showToast(getString(R.string.device_in_use));
            finishSelf(0);
        } else if (BoxStatus.isPasswd(result)) {
            UIHelp.goToPairDeviceActivity(mContext, boxId, result, true, mExcessiveType);
        } else {
            handleWifiNetwork(result);
        }
    }

    /**
     * Example: the phone is on another box's hotspot, so havePhoneAp is true and the hotspot path
     * is taken. On ordinary Wi-Fi with type 2 the hotspot path is also taken; without type 2 the
     * user goes to Wi-Fi setup. On Ethernet only, the screen closes without moving on.
     */
    public void handleWifiNetwork(int result) {
        boolean haveWifi = NetWorkUtil.isWifiConnected(mContext);
        boolean haveEthernet = NetWorkUtil.isEthernetConnected(mContext);
        boolean havePhoneAp = false;
        if (haveWifi && ConnectAPManager.getInstance().isDeviceAP()) {
            if (!ConnectAPManager.getInstance().isThisDeviceAP(box.getSerialnumber())) {
                //当前WIFI是其他机盒的WIFI
                havePhoneAp = true;
            }
        }

        if (haveWifi && ConnectAPManager.getInstance().isThisDeviceAP(box.getSerialnumber())) {
            UiUtil.showToast(String.format(getString(R.string.is_this_device_ap_wifi), box.getSerialnumber()));
            finishSelf(1000);
        } else if (havePhoneAp || (!haveWifi && !haveEthernet) || mExcessiveType == 2) {
            LogUtil.localLog(" BlueTooth isAPReady:" + BoxStatus.isAPReady(result));
            FoundManager.getInstance().getBizBlueTooth().setBluetoothGattCallback(bluetoothGattCallback);
            if (BoxStatus.isAPReady(result)) {
                obtianApInfo();
            } else {
                showConnectDialog(getString(R.string.opening_ap_mode));
                openDeviceAP();
            }
        } else {
            if (haveWifi) {
                UIHelp.goToConfDeviceWifiActivity(mContext, boxId, result);
            }
            finishSelf(0, false);
        }
    }

    /**
     * Marks the session cancelled, clears every queued handler message and cancels the hotspot
     * task before closing the screen.
     */
    public void disconnect() {
        cancle = true;
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        if (mConnectAsyncTask != null) {
            mConnectAsyncTask.cancel(true);
            mConnectAsyncTask = null;
        }
        curOperateType = FAIL;
        finishSelf(0);
    }

    private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Any state change ends the current 15 s timeout, whether the link came up or dropped.
            mHandler.removeMessages(CONNECT_BLE_RECONNECT);
            if (TYPE_CONNECT_WIFI == curOperateType) {
                bleState = STATE_DISCONNECTED;
                return;
            }
            // Waits 1 s after connecting before posting CONNECT_BLE_SUCCESS to resume the step.
            if ((status == BluetoothGatt.GATT_SUCCESS) && (newState == BluetoothProfile.STATE_CONNECTED)) {
                bleState = STATE_CONNECTED;
                mHandler.removeMessages(CONNECT_BLE_SUCCESS);
                mHandler.sendEmptyMessageDelayed(CONNECT_BLE_SUCCESS, 1000);
            } else {
                // Gives up with -12 only before the hotspot phase; once the hotspot is being
                // opened, drops keep retrying without a limit.
                if (mCurrentTimes >= MAX_TIMES && curOperateType < TYPE_OPEN_AP) {
                    bleState = STATE_DISCONNECTED;
                    LogUtil.localLog(" BlueTooth==> bletimes:" + mCurrentTimes + " curOperateType:" + curOperateType);
                    FoundManager.getInstance().getBizBlueTooth().sendCloseBluetoothGattMsg();
                    sendOperateApMsg(CONNECT_BLE_ERROR, -12);
                } else {
                    reConnectBle(CONNECT_BLE_ERROR);
                }
            }
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    private ConnectApAsyncTask mConnectAsyncTask = null;

    /**
     * Requires an SSID. Setting TYPE_CONNECT_WIFI stops all later Bluetooth retries, and GATT is
     * closed before the phone joins the hotspot.
     */
    public void connectAp() {
        if (cancle || mApInfo == null || TextUtils.isEmpty(mApInfo.getSsid())) {
            return;
        }
        curOperateType = TYPE_CONNECT_WIFI;
        FoundManager.getInstance().getBizBlueTooth().sendCloseBluetoothGattMsg();
        LogUtil.localLog("BlueTooth " + mApInfo.toString());
        if (isDeviceApConnected(mApInfo.getSsid())) {
            return;
        }
        // Only one join task runs at a time; any earlier task is cancelled first.
        if (mConnectAsyncTask != null) {
            mConnectAsyncTask.cancel(true);
            mConnectAsyncTask = null;
        }
        mConnectAsyncTask = new ConnectApAsyncTask(ConnectAPManager.getInstance(), mApInfo.getSsid(), mApInfo.getPassword(), mApInfo.getSecurity(), this);
        mConnectAsyncTask.execute();
    }

    @Override
    public void onStart(String ssid) {
        showConnectDialog(String.format(getString(R.string.connect_ap_wifi), ssid));
    }

    /**
     * Success is posted after 500 ms with mApInfo, result code 2 is passed through without it, and
     * a null result or any other code posts FAIL.
     */
    @Override
    public void onEnd(ConnectApResult result) {
        mConnectAsyncTask = null;
        if (result != null && result.isSuccess) {
            sendOperateApMsg(CONNECT_AP_RESULT, 0, mApInfo, 500);
        } else if (result != null && result.resultCode == 2) {
            sendOperateApMsg(CONNECT_AP_RESULT, 2);
        } else {
            sendOperateApMsg(CONNECT_AP_RESULT, FAIL, mApInfo, 0);
        }
    }

    public void updateBleBoxsCache() {
        if (box == null) {
            return;
        }
        FoundManager.getInstance().getBizBlueTooth().updateBleBoxsCache(box.getBleAddress(), box.getSerialnumber(),1000);
    }

    /**
     * On a match this has side effects: it resets attempts, shows a toast, refreshes the Bluetooth
     * cache and closes the screen in 1 s, so callers simply return on true.
     */
    public boolean isDeviceApConnected(String sn) {
        if (NetWorkUtil.isWifiConnected(mContext) && ConnectAPManager.getInstance().isThisDeviceAP(sn)) {
            LogUtil.localLog(" BlueTooth==> isDeviceApConnected = true sn:" + sn);
            mCurrentTimes = 0;
            UiUtil.showToast(String.format(getString(R.string.is_this_device_ap_wifi), sn));
            updateBleBoxsCache();
            finishSelf(1000);
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        mHandler.removeMessages(CONNECT_BLE_RECONNECT);
        FoundManager.getInstance().getBizBlueTooth().setBluetoothGattCallback(null);
        super.onDestroy();
    }
}
