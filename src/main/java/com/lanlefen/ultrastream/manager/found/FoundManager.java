/*
 * Finds boxes over Wi-Fi multicast and Bluetooth LE scanning and passes each found bean to
 * StreamManager. A BLE result with no serial number starts a read cycle. OnBleReadBoxSN stores the
 * bean and asks for the GATT connection to close. After a delay, the main-looper handler reads the
 * serial-number characteristic with retries. OnRead sets the serial, and OnBleReadSnEnd restarts
 * the scan unless scanning was stopped and forwards the bean if a serial was read. isReadingSN and
 * isBleStop are shared between these callbacks and the start/stop methods.
 */
package com.lanlefen.ultrastream.manager.found;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.ultrastream.StreamArtApplication;
import com.lanlefen.ultrastream.db.bean.BoxFoundBean;
import com.lanlefen.ultrastream.manager.StreamManager;
import com.lanlefen.ultrastream.manager.found.bluetooth.BizBlueTooth;
import com.lanlefen.ultrastream.manager.found.bluetooth.BleConstant;
import com.lanlefen.ultrastream.manager.found.callback.OnFoundBoxCallBack;
import com.lanlefen.ultrastream.manager.found.multicast.BizMulticast;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class FoundManager implements OnFoundBoxCallBack, BizBlueTooth.OnOperationCharacteristicCallBack {
    private static final int MSG_BLE_READ_BOX_INFO = 0x1;
    private BizMulticast bizMulticast;
    private BizBlueTooth bizBlueTooth;
    /**
     * Index of the next UUID to read in uuidReadList.
     */
    private int position = 0;
    private ArrayList<UUID> uuidReadList;
    private BoxFoundBean blefoundBean;
    /**
     * True from OnBleReadBoxSN until the read ends; OnBleScanBox returns it for beans
     * StreamManager rejects.
     */
    private boolean isReadingSN = false;
    /**
     * Set by stopBlueTooth and cleared by startBlueTooth; while set, read results are dropped and
     * the scan is not restarted.
     */
    private boolean isBleStop = false;
    /**
     * Static lock that lets only one worker thread at a time run checkBleInfo for beans that
     * already have a serial.
     */
    private static Lock dealWithBleBoxLock = new ReentrantLock();

    /**
     * 单例
     */
    private FoundManager() {
        init();
    }

    private static FoundManager instance;

    public static FoundManager getInstance() {
        if (instance == null) {
            synchronized (FoundManager.class) {
                if (instance == null) {
                    instance = new FoundManager();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化
     */
    private void init() {
        bizMulticast = new BizMulticast();
        bizMulticast.setOnFoundBoxCallBack(this);
        bizBlueTooth = new BizBlueTooth();
        bizBlueTooth.setOnFoundBoxCallBack(this);
    }

    /**
     * 在wifi上搜索盒子
     */
    public boolean startWifi() {
        return bizMulticast.start();
    }

    /**
     * 判断wifi上是否启动了
     */
    public boolean isStartWifi() {
        return bizMulticast.isStart();
    }

    /**
     * 停止wifi搜索
     */
    public void stopWifi() {
        bizMulticast.stop();
    }

    /**
     * 开始蓝牙扫描
     */
    public void startBlueTooth() {
        isBleStop = false;
        bizBlueTooth.startScan();
    }

    /**
     * 停止蓝牙扫描
     */
    public void stopBlueTooth() {
        // Cancels a scheduled serial read before closing the GATT connection and stopping the
        // scan.
        if (mHandler != null) {
            mHandler.removeMessages(MSG_BLE_READ_BOX_INFO);
        }
        bizBlueTooth.sendCloseBluetoothGattMsg();
        bizBlueTooth.stop();
        isReadingSN = false;
        isBleStop = true;
    }

    public BizBlueTooth getBizBlueTooth() {
        return bizBlueTooth;
    }

    public BizMulticast getBizMulticast() {
        return bizMulticast;
    }


    /**
     * Wifi搜索盒子回调
     */
    @Override
    synchronized public void OnWifiFoundBox(BoxFoundBean box) {
        StreamManager.getInstance().insertFoundBean(box);
    }

    /**
     * Ble扫描盒子回调
     */
    @Override
    synchronized public boolean OnBleScanBox(BoxFoundBean box) {
        // A bean with a serial is handled on a worker thread and returns true; without one, it
        // returns true when checkBleInfo accepts it, else the current isReadingSN.
        if (!TextUtils.isEmpty(box.getSerialnumber())) {
            dealwithBleSnBox(box);
            return true;
        } else {
            if (!StreamManager.getInstance().checkBleInfo(box)) {
                return isReadingSN;
            } else {
                return true;
            }
        }
    }

    /**
     * 读取盒子sn回调
     */
    @Override
    synchronized public void OnBleReadBoxSN(BoxFoundBean blefoundBean) {
        isReadingSN = true;
        this.blefoundBean = blefoundBean;
        // Waits 2 s before reading when a close message was sent, 1 s otherwise; a new call
        // replaces a read still waiting.
        boolean isSend = bizBlueTooth.sendCloseBluetoothGattMsg();
        mHandler.removeMessages(MSG_BLE_READ_BOX_INFO);
        if (isSend) {
            mHandler.sendEmptyMessageDelayed(MSG_BLE_READ_BOX_INFO, 2000);
        } else {
            mHandler.sendEmptyMessageDelayed(MSG_BLE_READ_BOX_INFO, 1000);
        }
    }

    /**
     * 处理已读取SN的盒子
     */
    public void dealwithBleSnBox(final BoxFoundBean box) {
        // Each call starts its own thread; exceptions are logged inside the try, so the lock is
        // always released.
        new Thread(new Runnable() {
            @Override
            public void run() {
                dealWithBleBoxLock.lock();
                try {
                    StreamManager.getInstance().checkBleInfo(box);
                } catch (Exception e) {
                    LogUtil.e(" dealwithBleSnBox Exception ", e);
                } finally {
                    dealWithBleBoxLock.unlock();
                }
            }
        }
        ).start();
    }

    /**
     * 连接断开或读sn失败
     */
    private void OnBleReadSnEnd(BoxFoundBean blefoundBean) {
        // A bean whose serial was read goes through OnWifiFoundBox, the same insert path as
        // multicast results.
        isReadingSN = false;
        if (!isBleStop) {
            bizBlueTooth.restartScan(blefoundBean);
        }
        if (!TextUtils.isEmpty(blefoundBean.getSerialnumber())) {
            OnWifiFoundBox(blefoundBean);
        }
    }


    /**
     * Uses the main looper, so readBoxInfo and the read chain start on the main thread.
     */
    private Handler mHandler = new Handler(StreamArtApplication.getContext().getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_BLE_READ_BOX_INFO) {
                readBoxInfo(blefoundBean);
            }
        }
    };

    /**
     * 开始读取设备信息
     */
    private void readBoxInfo(BoxFoundBean ble) {
        // Reads the field, not the parameter; without an address only the flag is cleared and the
        // scan is not restarted here.
        if (blefoundBean != null && !TextUtils.isEmpty(blefoundBean.getBleAddress())) {
            uuidReadList = new ArrayList<>();
            uuidReadList.add(BleConstant.Characteristic.CHAR_TRANSFER_WIFI_BOXINFO_SN);
            position = 0;
            startRead();
        } else {
            isReadingSN = false;
        }
    }

    /**
     * 读取
     */
    private void startRead() {
        // With the single SN UUID, the first call reads it and the call after OnRead finds
        // position 1 equal to the size and ends the cycle.
        if (position < uuidReadList.size()) {
            UUID uuid = uuidReadList.get(position);
            position++;
            // Three retries allow up to four read attempts; if all fail, the cycle ends at once.
            if (!readCharacteristic(blefoundBean.getBleAddress(), uuid, this, 3)) {
                OnBleReadSnEnd(blefoundBean);
            }
        } else {
            OnBleReadSnEnd(blefoundBean);
        }
    }

    @Override
    public void OnRead(boolean success, UUID uuid, BluetoothGattCharacteristic characteristic) {
        if (isBleStop) {
            isReadingSN = false;
            return;
        }
        if (!success) {
            OnBleReadSnEnd(blefoundBean);
            return;
        }
        if (BleConstant.Characteristic.CHAR_TRANSFER_WIFI_BOXINFO_SN.equals(uuid)) {
            // Takes the whole characteristic value from offset 0 as a string.
            blefoundBean.setSerialnumber(characteristic.getStringValue(0));
            LogUtil.d(" BlueTooth OnRead------>position = " + position + " SN:" + blefoundBean.getSerialnumber());
            startRead();
        }
    }

    @Override
    public void OnWrite(boolean success, UUID uuid, BluetoothGattCharacteristic characteristic) {
    }


    /**
     * 读取蓝牙指令
     *
     * @param address   mac地址
     * @param uuid      指令uuid
     * @param onRead    回调
     * @param repeatcnt 重试次数
     */
    public boolean readCharacteristic(String address, UUID uuid, BizBlueTooth.OnOperationCharacteristicCallBack onRead, int repeatcnt) {
        // An empty address fails without any attempt; each failure retries recursively, so
        // repeatcnt 3 gives at most four calls to bizBlueTooth.read.
        if (TextUtils.isEmpty(address)) {
            return false;
        }
        boolean isSucess = bizBlueTooth.read(address, uuid, onRead);
        if (repeatcnt != 0 && !isSucess) {
            return readCharacteristic(address, uuid, onRead, --repeatcnt);
        }
        return isSucess;
    }

    /**
     * 发送蓝牙指令
     *
     * @param address   mac地址
     * @param uuid      指令uuid
     * @param values    指令内容
     * @param onWrite   回调
     * @param repeatcnt 重试次数
     */
    public boolean writeCharacteristic(String address, UUID uuid, byte[] values, BizBlueTooth.OnOperationCharacteristicCallBack onWrite, int repeatcnt) {
        // Same retry rule as readCharacteristic: repeatcnt 2 gives at most three write attempts.
        if (TextUtils.isEmpty(address)) {
            return false;
        }
        boolean isSucess = bizBlueTooth.write(address, uuid, values, onWrite);
        if (repeatcnt != 0 && !isSucess) {
            return writeCharacteristic(address, uuid, values, onWrite, --repeatcnt);
        }
        return isSucess;
    }
}
