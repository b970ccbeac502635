/*
 * Finds boxes over Bluetooth LE and runs one characteristic read or write at a time against a
 * chosen box over GATT. Scan results are filtered by a service UUID on Lollipop and later. They
 * are parsed from raw advertisement bytes into BoxFoundBean entries, kept in a cache keyed by MAC
 * address and reported to OnFoundBoxCallBack. Boxes unseen for 20 seconds are marked offline
 * through BoxDao. Once a scan has run past its window, a result stops the scan and hands the
 * strongest box that still needs a serial number to the callback. A GATT operation moves through
 * delayed messages on a main-looper Handler (connect, discover services, collect characteristics,
 * then read or write), with operationType as the single-operation guard, a 17-second timeout and
 * doOperationCallBack() ending it.
 */
package com.lanlefen.ultrastream.manager.found.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.text.TextUtils;

import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.ultrastream.StreamArtApplication;
import com.lanlefen.ultrastream.db.bean.BoxFoundBean;
import com.lanlefen.ultrastream.db.dao.BoxDao;
import com.lanlefen.ultrastream.manager.found.callback.OnFoundBoxCallBack;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Serves as both scan callbacks: the ScanCallback overrides take results from the
 * Lollipop-and-later scanner, onLeScan() takes them from the older adapter API, and both feed
 * handleScanResult(). The instance holds at most one GATT connection, in mBluetoothGatt.
 */
public class BizBlueTooth extends ScanCallback implements BluetoothAdapter.LeScanCallback {
    /**
     * Message codes for mHandler; each one drives a single step of scanning, offline checking or
     * the GATT operation chain in handleMessage().
     */
    private static final int MSG_RESTART_BLE_SCAN = 2000;
    private static final int MSG_GATT_DISCOVER_SERVICES = 2001;
    private static final int MSG_GATT_DISCOVERY_SERVICE_SUCCESS = 2002;
    private static final int MSG_GATT_CONNECT_BLE = 3001;
    private static final int MSG_TIME_OUT = 3003;
    private static final int MSG_CHECK_BLE_BOX_OFFLINE = 3004;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothGatt mBluetoothGatt = null;
    /**
     * Latest bean per Bluetooth MAC address. handleScanResult() replaces entries,
     * checkBleOffLine() marks stale ones with found time -1, and stop() clears the map unless
     * paused.
     */
    private HashMap<String, BoxFoundBean> boxs = new HashMap<>();
    /**
     * Time of the last offline sweep or non-paused stop(); checkBleOffLine() only runs once more
     * than 20000 ms have passed since it.
     */
    private long lastTime = 0l;
    /**
     * Set as soon as startScan() queues a start, so repeated startScan() calls are ignored until a
     * stop, onScanFailed() or a refused start clears it.
     */
    private boolean mScanning = false;
    /**
     * When true, stop() halts the scan but keeps the cache and the database online state.
     */
    private boolean pause = false;
    private OnFoundBoxCallBack mCallBack;
    /**
     * Held by startScan(), stop() and closeBluetoothGatt(); being reentrant, these may nest on one
     * thread.
     */
    private Lock bleLock = new ReentrantLock();
    /**
     * Wait in milliseconds after a GATT close is posted before a scan or connect starts.
     */
    private int DELAY_TIME = 1500;

    /**
     * With no Bluetooth manager or adapter, the adapter stays null and no filters or settings are
     * built; the start and stop runnables then do nothing at the adapter and the flag ends false.
     */
    public BizBlueTooth() {
        if (mBluetoothAdapter == null) {
            BluetoothManager manage = (BluetoothManager) StreamArtApplication.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            if (manage != null) {
                mBluetoothAdapter = manage.getAdapter();
                if (mBluetoothAdapter == null) {
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (mScanFilters == null) {
                        mScanFilters = new ArrayList<>();
                    }
                    mScanFilters.clear();
                    // Only advertisements carrying this service UUID reach the Lollipop scanner
                    // callbacks; the legacy onLeScan() path has no filter and relies on
                    // readScanRecode() to reject other devices.
                    mScanFilters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BleConstant.Service.TRANSFER_SERVICE_FOUND)).build());
                    ScanSettings.Builder builder = new ScanSettings.Builder();
                    builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // On Android M and later every matching advertisement is reported, not
                        // only the first, so found times keep being refreshed for the offline
                        // check.
                        builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                        builder.setMatchMode(ScanSettings.MATCH_MODE_STICKY);
                    }
                    mScanSettings = builder.build();
                }
            }
        }
    }

    public boolean isScanning() {
        return mScanning;
    }

    public void setPause(boolean pause) {
        this.pause = pause;
    }

    public void startScan() {
        bleLock.lock();
        LogUtil.d(" begin, mScanning = " + mScanning);
        try {
            // Setting the flag before the delayed start lets the queued StartScanRunnable proceed
            // and stops a StopScanRunnable that runs in between from clearing it.
            if (!isScanning()) {
                mScanning = true;
                mHandler.removeMessages(MSG_RESTART_BLE_SCAN);
                // An open GATT is closed first and the scan starts 1500 ms later; with no GATT it
                // starts after 800 ms.
                if (mBluetoothGatt != null) {
                    sendCloseBluetoothGattMsg();
                    mHandler.sendEmptyMessageDelayed(MSG_RESTART_BLE_SCAN, DELAY_TIME );
                } else {
                    mHandler.sendEmptyMessageDelayed(MSG_RESTART_BLE_SCAN, 800);
                }
            }
        } catch (Exception e) {
            LogUtil.e(" startScan Exception:" + e.getMessage());
        } finally {
            bleLock.unlock();
        }
    }

    private Handler mHandler = new Handler(StreamArtApplication.getContext().getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RESTART_BLE_SCAN:
                    startScanning();
                    break;
                case MSG_CHECK_BLE_BOX_OFFLINE:
                    checkBleOffLine(System.currentTimeMillis(), "");
                    break;
                case MSG_TIME_OUT:
                    LogUtil.i("time out..........(MSG_TIME_OUT)");
                    // The timeout builds a throwaway characteristic for the current UUID holding a
                    // marker string, so the listener gets a failure it can tell apart from the
                    // other failure paths, which pass null.
                    BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(currentUUid, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
                    ch.setValue("ble_operate_timeout");
                    doOperationCallBack(false, currentUUid, ch);
                    break;
                case MSG_GATT_DISCOVER_SERVICES:
                    // This only starts discovery; the 17000 ms timeout covers the wait for
                    // onServicesDiscovered().
                    if (discoverServices()) {
                        LogUtil.i("discoverServices............... true");
                        mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, 17000);
                    } else {
                        LogUtil.i("discoverServices...............  false");
                        doOperationCallBack(false, currentUUid, null);
                    }
                    break;
                case MSG_GATT_DISCOVERY_SERVICE_SUCCESS:
                    // charsList holds only characteristics of the three services accepted in
                    // onServicesDiscovered(); any other UUID fails the operation here.
                    BluetoothGattCharacteristic ch1 = charsList.get(currentUUid);
                    if (ch1 == null) {
                        LogUtil.w(" MSG_GATT_DISCOVERY_SERVICE_SUCCESS-->ch is null");
                        doOperationCallBack(false, currentUUid, null);
                        break;
                    }
                    // If operationType is already NONE, for example after a timeout or a close,
                    // neither branch runs and nothing is reported.
                    if (operationType == OPERATION_TYPE_READ) {
                        if (!readCharacteristic(ch1)) {
                            LogUtil.w(" MSG_GATT_DISCOVERY_SERVICE_SUCCESS-->readCharacteristic  false");
                            doOperationCallBack(false, currentUUid, null);
                        } else {
                            mHandler.removeMessages(MSG_TIME_OUT);
                            mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, 17000);
                        }
                    } else if (operationType == OPERATION_TYPE_WRITE) {
                        // The value saved by write() is set on the characteristic just before the
                        // write is issued.
                        ch1.setValue(currentValue);
                        if (!writeCharacteristic(ch1)) {
                            LogUtil.w(" MSG_GATT_DISCOVERY_SERVICE_SUCCESS-->writeCharacteristic  false");
                            doOperationCallBack(false, currentUUid, null);
                        } else {
                            mHandler.removeMessages(MSG_TIME_OUT);
                            mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, 17000);
                        }
                    }
                    break;
                case MSG_GATT_CONNECT_BLE:
                    // A failed connect is fed to the GATT callback as status 0 with state 0
                    // (disconnected). Without an external listener that takes the failure path,
                    // which fails the operation and closes the GATT; with one, the event is only
                    // forwarded, with a null gatt.
                    if (!doConnect()) {
                        LogUtil.i("doConnect().............  error");
                        mBleCallback.onConnectionStateChange(null, 0, 0);
                    }
                    break;
                default:
                    break;
            }

        }
    };
    /**
     * Cancels the queued restart and the periodic offline check, then stops scanning. Unless
     * paused it also marks every Bluetooth box offline in the database, empties the cache and
     * stamps lastTime, which holds off checkBleOffLine() for 20 seconds.
     */
    public void stop() {
        bleLock.lock();
        try {
            if (mHandler != null) {
                mHandler.removeMessages(MSG_RESTART_BLE_SCAN);
                mHandler.removeMessages(MSG_CHECK_BLE_BOX_OFFLINE);
            }
            if (!pause) {
                lastTime = System.currentTimeMillis();
                int count = BoxDao.getDao().updateBlueToOffLine(null, null);
                LogUtil.localLog("updateBlueToOffLine..." + count);
                boxs.clear();
            }
            stopScanning();
        } catch (Exception e) {
            LogUtil.e(" stop Exception:" + e.getMessage());
        } finally {
            bleLock.unlock();
            LogUtil.localLog(" end");
        }
    }

    private void startScanning() {
        if (mHandler != null) {
            mHandler.post(new StartScanRunnable());
        }
    }

    /**
     * Runs through the handler and gives up when the flag was cleared while the start waited, so a
     * stop() within the delay wins.
     */
    private class StartScanRunnable implements Runnable {
        @Override
        public void run() {
            if (!isScanning()) {
                return;
            }
            mHandler.removeMessages(MSG_RESTART_BLE_SCAN);
            // A fresh scan begins with no GATT operation active, which releases the guard in
            // read() and write().
            operationType = OPERATION_TYPE_NONE;
            boolean startScanRet = false;
            // Anchors the window that handleScanResult() compares against mScanTime.
            mStartScanTime = System.currentTimeMillis();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mBluetoothAdapter != null && mBluetoothAdapter.getBluetoothLeScanner() != null)
                    try {
                        mBluetoothAdapter.getBluetoothLeScanner().startScan(mScanFilters, mScanSettings, BizBlueTooth.this);
                        startScanRet = true;
                    } catch (Exception e) {
                        LogUtil.d(" startScan Scan(>=5.0) fail.........." + e.getMessage());
                    }
            } else {
                if (mBluetoothAdapter != null)
                    startScanRet = mBluetoothAdapter.startLeScan(BizBlueTooth.this);
            }
            // The flag ends up showing whether the platform accepted the start; an exception or
            // refusal leaves it false so a later startScan() is not ignored.
            BizBlueTooth.this.mScanning = startScanRet;
            LogUtil.d(" startScan Scan.........." + startScanRet);
        }
    }

    /**
     * The flag is cleared at once, before the posted runnable reaches the adapter, so
     * StartScanRunnable and startScan() see the stop immediately; without a handler the stop runs
     * on a new thread.
     */
    private void stopScanning() {
        mScanning = false;
        if (mHandler != null) {
            mHandler.post(new StopScanRunnable());
        } else {
            new Thread(new StopScanRunnable()).start();
        }

    }

    private class StopScanRunnable implements Runnable {
        @Override
        public void run() {
            LogUtil.d(" stop Ble Scan.......mScanning = false");
            if (mBluetoothAdapter == null) {
                BizBlueTooth.this.mScanning = false;
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mBluetoothAdapter != null && mBluetoothAdapter.getBluetoothLeScanner() != null)
                    mBluetoothAdapter.getBluetoothLeScanner().stopScan(BizBlueTooth.this);
            } else {
                if (mBluetoothAdapter != null)
                    mBluetoothAdapter.stopLeScan(BizBlueTooth.this);
            }
            // If startScan() has queued a restart meanwhile, its flag is left set so that restart
            // still proceeds.
            if (mHandler == null || !mHandler.hasMessages(MSG_RESTART_BLE_SCAN)) {
                BizBlueTooth.this.mScanning = false;
            }
        }
    }

    /**
     * A box with a serial number gets its cache entry stamped DELAY_TIME ms ahead before scanning
     * resumes. A box without one is sent back for another serial-number read while retries remain
     * (handleScanResult() grants one), and scanning then stays stopped. A null box or exhausted
     * retries just restarts the scan.
     */
    public void restartScan(BoxFoundBean box) {
        if (box != null && !TextUtils.isEmpty(box.getSerialnumber())) {
            updateBleBoxsCache(box.getBleAddress(), box.getSerialnumber(),
                    System.currentTimeMillis() + DELAY_TIME);
        } else if (null != box && this.readSnRetryTimes > 0) {
            // 上一次的扫描有box，但没有拿到SN，再去拿SN
            mCallBack.OnBleReadBoxSN(box);
            this.readSnRetryTimes--;
            return;
        }
        startScan();
    }

    /**
     * Only refreshes an address already in the cache; empty or unknown addresses are ignored.
     * Synchronized on the instance, like checkBleOffLine().
     */
    public synchronized void updateBleBoxsCache(String address, String sn, long foundTime) {
        if (!TextUtils.isEmpty(address)) {
            if (boxs != null && boxs.containsKey(address)) {
                BoxFoundBean bean = boxs.get(address);
                bean.setBleFoundTime(foundTime);
                bean.setSerialnumber(sn);
                boxs.put(address, bean);
            }
        }
    }

    /**
     * Returns whether a GATT existed when called; the close itself runs later on the handler. Any
     * queued connect is dropped first, so connect() queues its own connect after calling this.
     */
    public boolean sendCloseBluetoothGattMsg() {
        boolean result = mBluetoothGatt != null;
        if (mHandler != null) {
            mHandler.removeMessages(MSG_GATT_CONNECT_BLE);
            mHandler.post(mCloseBleGatt);
        } else {
            new Thread(mCloseBleGatt).start();
        }
        return result;
    }

    private CloseBleGattRunnable mCloseBleGatt = new CloseBleGattRunnable();

    private class CloseBleGattRunnable implements Runnable {
        @Override
        public void run() {
            closeBluetoothGatt();
        }
    }

    ////////////////////////////////蓝牙扫描回调//////////////////////////////////////////////
    private long mStartScanTime = 0l, mScanTime = 8000;
    /**
     * Best candidate for a serial-number read in the current scan, chosen among results whose
     * OnBleScanBox() returned false. mScanTime, declared above, is the window length in ms: 8000
     * at first, cut to 5000 once a read is triggered.
     */
    private BoxFoundBean needReadSnBox = null;//记录当前需要读取sn的设备
    /**
     * Extra read attempts restartScan() may still make for a box that still has no serial number.
     */
    private int readSnRetryTimes = 0;

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        handleScanResult(device, rssi, scanRecord, null);
    }

    @Override
    public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
        android.bluetooth.le.ScanRecord record = result.getScanRecord();
        // Results without a scan record are dropped; otherwise the parsed record goes along so its
        // device name is not parsed again.
        if (record == null) return;
        handleScanResult(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes(), result.getScanRecord());
    }

    @Override
    public void onScanFailed(int errorCode) {
        LogUtil.localLog(" errorCode--> " + errorCode);
        // Clearing the flag lets the next startScan() try again instead of being ignored.
        mScanning = false;
    }

    private void handleScanResult(BluetoothDevice device, int rssi, byte[] scanRecord, android.bluetooth.le.ScanRecord record) {
        String mac = device.getAddress();
        long foundtime = System.currentTimeMillis();
        boolean isCanReadBox = false;
        // Results in the first mScanTime ms after the start only update the cache; later ones also
        // sweep for offline boxes and may trigger a read. Example: start at 0, mScanTime 8000,
        // result at 9000 gives 9000 > 8000, so it can read.
        if (foundtime - mStartScanTime > mScanTime) {
            checkBleOffLine(foundtime, mac);
            isCanReadBox = true;
        } else {
            isCanReadBox = false;
        }
        // Advertisements that do not match yield null and stop here, before any cache or callback
        // work.
        BoxFoundBean bean = readScanRecode(scanRecord);
        if (bean == null) {
            return;
        }

        bean.setRssi(rssi);
        bean.setBleAddress(mac);
        bean.setBleonline(1);
        bean.setBleFoundTime(foundtime);
        bean.setCanRead(isCanReadBox);// 是否满足可以读取SN的条件
        // A serial number already learned for this MAC wins over the advertised device name, which
        // is used otherwise.
        if (boxs.containsKey(mac) && !TextUtils.isEmpty(boxs.get(mac).getSerialnumber())) {
            bean.setSerialnumber(boxs.get(mac).getSerialnumber());
        } else {
            String name = (null != record) ? record.getDeviceName() : ScanRecord.parseFromBytes(scanRecord).getDeviceName();
            bean.setSerialnumber(name);
        }

        if (BoxDao.getDao().isDeleteDevice(bean.getSerialnumber()))
            return;  //该设备已被删除

        // The cached entry is replaced by the fresh bean, which carries over only the serial
        // number.
        boxs.put(mac, bean);

        if (!mCallBack.OnBleScanBox(bean)) {
            //缓存满足读取sn的数据
            if (needReadSnBox == null || needReadSnBox.getRssi() < bean.getRssi() || needReadSnBox.getBleAddress().equals(bean.getBleAddress())) {
                needReadSnBox = bean;
            }
        }
        // Only a result arriving after the window triggers a read, even if the candidate was seen
        // earlier. The scan stops, one retry is granted, and the callback gets the current cached
        // bean for the candidate's address.
        if (bean.isCanRead() && needReadSnBox != null) {
            mScanTime = 5000;//在可读sn的时候就缩短扫描时间

            stopScanning();

            this.readSnRetryTimes = 1;

            mCallBack.OnBleReadBoxSN(boxs.get(needReadSnBox.getBleAddress()));
            needReadSnBox = null;
        }
        LogUtil.localLog(mac + " | " + bean.getRssi() + " | " + bean.isCanRead()
                + " | " + (System.currentTimeMillis() - foundtime) + " | " + bean.getSerialnumber());
    }

    /**
     * Marks cached boxes offline, in memory and in the database, once unseen for over 20000 ms. It
     * re-arms itself every 40000 ms through MSG_CHECK_BLE_BOX_OFFLINE, so boxes go offline even
     * when no results arrive. The box at mac is excluded; the handler passes an empty mac.
     */
    private synchronized void checkBleOffLine(long foundtime, String mac) {
        if (foundtime - lastTime > 20000 && boxs != null && boxs.size() > 0) {//距上次检查超过20s，则检查所有的设备状态信息
            if (mHandler != null)
                mHandler.removeMessages(MSG_CHECK_BLE_BOX_OFFLINE);
            lastTime = foundtime;
            Set<String> bles = boxs.keySet();
            StringBuilder sql = new StringBuilder();
            List<String> list = new ArrayList<>();
            for (String ble : bles) {
                BoxFoundBean box = boxs.get(ble);
                // Boxes with no serial number, already marked offline (found time -1) or deleted
                // are skipped.
                if (TextUtils.isEmpty(box.getSerialnumber()) || box.getBleFoundTime() == -1 || BoxDao.getDao().isDeleteDevice(box.getSerialnumber()))
                    continue;
                long s = foundtime - box.getBleFoundTime();
                // Example: a sweep at 100000 for a box last seen at 70000 gives 30000 > 20000, so
                // it goes offline. A negative gap, from a found time later than the sweep, counts
                // as stale too.
                if (s < 0 || s > 20000) {
                    if (!mac.equals(ble)) {
                        box.setBleFoundTime(-1);
                        boxs.put(ble, box);
                        list.add(ble);
                        if (sql.length() > 0)
                            sql.append(" or ");
                        // Builds one placeholder clause per address, for two boxes "bleaddress=?
                        // or bleaddress=?", matched by position with the values in list.
                        sql.append("bleaddress").append("=?");

                    }
                }
            }
            if (list.size() > 0) {
                String[] val = new String[list.size()];
                list.toArray(val);
                BoxDao.getDao().updateBlueToOffLine(sql.toString(), val);
            }
            if (mHandler != null) {
                mHandler.sendEmptyMessageDelayed(MSG_CHECK_BLE_BOX_OFFLINE, 40000);
            }
        }
    }

    /**
     * Kind of GATT operation in progress; any value but NONE makes read() and write() refuse new
     * requests until doOperationCallBack() resets it.
     */
    private static final int OPERATION_TYPE_NONE = 0;
    private static final int OPERATION_TYPE_READ = 1;
    private static final int OPERATION_TYPE_WRITE = 2;
    /**
     * Target characteristic, value and listener of the operation in progress, set by read() or
     * write() once its first step has started.
     */
    private UUID currentUUid;
    private byte[] currentValue;
    private OnOperationCharacteristicCallBack operationCallBack;
    private int operationType = OPERATION_TYPE_NONE;

    private BoxFoundBean readScanRecode(byte[] scanRecord) {//所有Productor数据都是从第十个字节开始,产品类型是2个字节
        // 29 bytes are required because the highest offset read is 28.
        if (scanRecord == null || scanRecord.length < 29) return null;
        // The two-byte ids at offsets 10-11 and 12-13, the byte at 14 and the version bytes 15-16
        // must all equal fixed values, or the advertisement is rejected.
        int vid = BleConstant.getInt(scanRecord[10], scanRecord[11]);
        int pid = BleConstant.getInt(scanRecord[12], scanRecord[13]);
        int belongTo = scanRecord[14] & 0xff;
        String version = (scanRecord[15] & 0xff) + "." + (scanRecord[16] & 0xff);
        if (!"1.0".equals(version)) return null;  //版本号固定只支持这个版本
        if (pid != 0x0808 || vid != 0x2935 || belongTo != 1) return null;
        BoxFoundBean bean = new BoxFoundBean();
        bean.setVersion(version);
        // Offsets 21-24 hold the setEthip value and 25-28 the setWifiip value, each passed to
        // getIP() with its four bytes in reverse order.
        bean.setEthip(BleConstant.getIP(scanRecord[24], scanRecord[23], scanRecord[22], scanRecord[21]));
        bean.setWifiip(BleConstant.getIP(scanRecord[28], scanRecord[27], scanRecord[26], scanRecord[25]));
        return bean;
    }

    /**
     * Listener for read() and write(); on failure isSuccess is false and the characteristic is
     * null or the timeout marker.
     */
    public interface OnOperationCharacteristicCallBack {
        void OnRead(boolean isSuccess, UUID uuid, BluetoothGattCharacteristic characteristic);

        void OnWrite(boolean isSuccess, UUID uuid, BluetoothGattCharacteristic characteristic);
    }

    /**
     * These wrappers return false when there is no GATT instead of throwing, so handler steps can
     * turn that into a failed operation.
     */
    private boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt == null) {
            return false;
        }
        return mBluetoothGatt.readCharacteristic(characteristic);
    }

    private boolean discoverServices() {
        LogUtil.w("");
        if (mBluetoothGatt == null) {
            return false;
        }
        return mBluetoothGatt.discoverServices();
    }

    private boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        LogUtil.w("");
        if (mBluetoothGatt == null) {
            return false;
        }
        return mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Optional external listener. When set it receives every GATT event, and connection changes
     * are only forwarded, so the built-in discovery chain does not start.
     */
    private BluetoothGattCallback mBluetoothGattCallback;

    public void setBluetoothGattCallback(BluetoothGattCallback bluetoothGattCallback) {
        mBluetoothGattCallback = bluetoothGattCallback;
    }

    /**
     * Characteristics of the accepted services, keyed by UUID, from the last successful discovery;
     * cleared on connect and on close.
     */
    HashMap<UUID, BluetoothGattCharacteristic> charsList = new HashMap<>();

    /**
     * Returns true as soon as a connect is queued; the real outcome arrives through mBleCallback.
     * Any open GATT is closed first, and the connect runs 1500 ms later in both cases.
     */
    public boolean connect(String address) {

        charsList.clear();
        mHandler.removeMessages(MSG_TIME_OUT);

        this.currentAddress = address;
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        long nextDo = DELAY_TIME;
        if (mBluetoothGatt != null) {
            sendCloseBluetoothGattMsg();
            nextDo = 1500;
        }
        mHandler.sendEmptyMessageDelayed(MSG_GATT_CONNECT_BLE, nextDo);
        return true;
    }

    private String currentAddress = "";
    /**
     * Written by the GATT callback and closeBluetoothGatt(); read() and write() reuse the
     * connection only when it is CONNECTED to the same address.
     */
    private int mBluetoothGattConnectState = BluetoothProfile.STATE_DISCONNECTED;

    /**
     * Calls connectGatt by reflection, with the LE transport on API 21 and later and the
     * three-argument form before. An exception is only printed and leaves mBluetoothGatt as it
     * was; the result is true only when a GATT exists and its connect() returns true.
     */
    private boolean doConnect() {
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(currentAddress);
        if (device == null) {
            return false;
        }
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                Method connectGatt = device.getClass().getMethod("connectGatt", Context.class, boolean.class, BluetoothGattCallback.class, int.class);
                Field fieldTRANSPORT_LE = device.getClass().getDeclaredField("TRANSPORT_LE");
                int tRANSPORT_LE = fieldTRANSPORT_LE.getInt(null);
                mBluetoothGatt = (BluetoothGatt) connectGatt.invoke(device, StreamArtApplication.getContext(), false, mBleCallback, tRANSPORT_LE);
            } else {
                mBluetoothGatt = (BluetoothGatt) device.getClass().getMethod("connectGatt", new Class[]{Context.class, Boolean.TYPE, BluetoothGattCallback.class}).invoke(device, StreamArtApplication.getContext(), false, mBleCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtil.d(" connectGatt--------------->" + currentAddress);
        return mBluetoothGatt != null && mBluetoothGatt.connect();
    }

    /**
     * Resets connection state, the current operation (unless a connect is queued for it) and the
     * characteristics even when there is no GATT. It also drops queued discovery steps, and the
     * timeout unless a connect is queued, so none run against a closed GATT. It
     * holds bleLock, like startScan() and stop().
     */
    private boolean closeBluetoothGatt() {
        bleLock.lock();
        LogUtil.localLog(" begin");
        try {
            // State and characteristics are reset before the null check, so a close with no GATT
            // still leaves no stale connection state.
            mBluetoothGattConnectState = BluetoothProfile.STATE_DISCONNECTED;
            // When connect() posted this close, its connect message is still queued; keeping
            // operationType and the timeout then lets the pending read or write survive the close
            // it caused.
            boolean connectPending = mHandler != null && mHandler.hasMessages(MSG_GATT_CONNECT_BLE);
            if (!connectPending) {
                operationType = OPERATION_TYPE_NONE;
            }
            charsList.clear();
            if (mBluetoothGatt == null) {
                return false;
            }
            if (mHandler != null) {
                if (!connectPending) {
                    mHandler.removeMessages(MSG_TIME_OUT);
                }
                mHandler.removeMessages(MSG_GATT_DISCOVER_SERVICES);
                mHandler.removeMessages(MSG_GATT_DISCOVERY_SERVICE_SUCCESS);
            }

            refreshDeviceCache(mBluetoothGatt); // 先清缓存
            // The cache is refreshed while the GATT object is still open; after close() the field
            // is nulled so every wrapper returns false.
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
            LogUtil.localLog(" close gatt ");
            return true;
        } catch (Exception e) {
            LogUtil.e(" closeBluetoothGatt Exception:" + e.getMessage());
        } finally {
            bleLock.unlock();
        }
        return false;
    }

    /**
     * Refreshes the device cache.
     *
     * @return true if the device cache is refreshed.
     */
    public boolean refreshDeviceCache(BluetoothGatt gatt) {
        if (gatt != null) {
            try {
                BluetoothGatt localBluetoothGatt = gatt;
                Method localMethod = localBluetoothGatt.getClass().getMethod("refresh", new Class[0]);
                if (localMethod != null) {
                    boolean bool = ((Boolean) localMethod.invoke(localBluetoothGatt, new Object[0])).booleanValue();
                    return bool;
                }
            } catch (Exception localException) {
                localException.printStackTrace();
            }
        }
        return false;
    }

    private final BluetoothGattCallback mBleCallback = new BluetoothGattCallback() {
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            StringBuffer logBuffer = new StringBuffer();
            // Only GATT_SUCCESS together with CONNECTED counts as connected; every other pair,
            // including the (null, 0, 0) from a failed doConnect(), counts as a failure.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothGattConnectState = BluetoothProfile.STATE_CONNECTED;
                logBuffer.append("success ");
            } else {
                mBluetoothGattConnectState = BluetoothProfile.STATE_DISCONNECTED;
                logBuffer.append("fail ( ").append(status).append(" - ").append(newState).append(" )");
            }
            // The timeout is cleared on any state change; on success the discovery step arms a new
            // one once discovery starts.
            mHandler.removeMessages(MSG_TIME_OUT);
            if (mBluetoothGattCallback != null) {
                LogUtil.localLog(" callback: " + logBuffer.toString());
                mBluetoothGattCallback.onConnectionStateChange(gatt, status, newState);
            } else {
                LogUtil.localLog(" main: " + logBuffer.toString());
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    mHandler.removeMessages(MSG_GATT_DISCOVER_SERVICES);
                    // Discovery starts 1000 ms after the connection, through the handler.
                    mHandler.sendEmptyMessageDelayed(MSG_GATT_DISCOVER_SERVICES, 1000);
                } else {
                    mHandler.removeMessages(MSG_GATT_DISCOVER_SERVICES);
                    doOperationCallBack(false, currentUUid, null);
                    sendCloseBluetoothGattMsg();
                }
            }
        }

        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            LogUtil.localLog("" + status);
            if (mBluetoothGattCallback != null)
                mBluetoothGattCallback.onServicesDiscovered(gatt, status);

            // The timeout is cleared here and armed again once the read or write is issued.
            mHandler.removeMessages(MSG_TIME_OUT);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                charsList.clear();
                List<BluetoothGattService> services = gatt.getServices();
                // A characteristic UUID present in more than one accepted service keeps the entry
                // from the later service.
                for (BluetoothGattService service : services) {
                    if(service.getUuid().equals(BleConstant.Service.TRANSFER_SERVICE_BOXINFO)
                    || service.getUuid().equals(BleConstant.Service.TRANSFER_SERVICE_NAME)
                            || service.getUuid().equals(BleConstant.Service.TRANSFER_SERVICE_WIFI)) {
                        List<BluetoothGattCharacteristic> chs = service.getCharacteristics();
                        for (BluetoothGattCharacteristic ch : chs) {
                            charsList.put(ch.getUuid(), ch);
                        }
                    }
                }
                mHandler.removeMessages(MSG_GATT_DISCOVERY_SERVICE_SUCCESS);
                // The read or write is issued 600 ms later from the handler.
                mHandler.sendEmptyMessageDelayed(MSG_GATT_DISCOVERY_SERVICE_SUCCESS, 600);
            } else {
                doOperationCallBack(false, currentUUid, null);
            }
        }

        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            LogUtil.localLog("" + status);
            if (mBluetoothGattCallback != null)
                mBluetoothGattCallback.onCharacteristicRead(gatt, characteristic, status);
            // Responses for other characteristics are forwarded but do not complete the operation.
            if (characteristic.getUuid().equals(currentUUid)) {
                mHandler.removeMessages(MSG_TIME_OUT);
                doOperationCallBack(status == BluetoothGatt.GATT_SUCCESS, currentUUid, characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            LogUtil.localLog("" + status);
            if (mBluetoothGattCallback != null)
                mBluetoothGattCallback.onCharacteristicWrite(gatt, characteristic, status);
            if (characteristic.getUuid().equals(currentUUid)) {
                mHandler.removeMessages(MSG_TIME_OUT);
                doOperationCallBack(status == BluetoothGatt.GATT_SUCCESS, currentUUid, characteristic);
            }
        }
    };

    public boolean isEnable() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    public void setOnFoundBoxCallBack(OnFoundBoxCallBack mCallBack) {
        this.mCallBack = mCallBack;
    }

    private List<ScanFilter> mScanFilters;
    private ScanSettings mScanSettings;

    /**
     * Starts an asynchronous read of ch at address and returns false when another operation is
     * active or the first step could not start. operationType is claimed first and released if
     * that step fails; the 17000 ms timeout bounds the whole operation.
     */
    public boolean read(String address, UUID ch, OnOperationCharacteristicCallBack callBack) {
        if (operationType != OPERATION_TYPE_NONE) return false;
        operationType = OPERATION_TYPE_READ;
        if (!readCharacteristic(address, ch, callBack)) {
            operationType = OPERATION_TYPE_NONE;
        } else {
            mHandler.removeMessages(MSG_TIME_OUT);
            mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, 17000);
            this.currentAddress = address;
            currentUUid = ch;
            operationCallBack = callBack;
        }
        return operationType == OPERATION_TYPE_READ;
    }

    /**
     * Reuses the connection to the same connected address by starting discovery directly;
     * otherwise queues a new connect.
     */
    private boolean readCharacteristic(String address, UUID ch, OnOperationCharacteristicCallBack callBack) {
        if (currentAddress.equals(address) && mBluetoothGattConnectState == BluetoothProfile.STATE_CONNECTED) {
            return discoverServices();
        } else {
            return connect(address);
        }
    }

    /**
     * Same flow as read(), plus the value that the discovery step writes into the characteristic.
     */
    public boolean write(String address, UUID ch, byte[] value, OnOperationCharacteristicCallBack callBack) {
        if (operationType != OPERATION_TYPE_NONE) return false;
        operationType = OPERATION_TYPE_WRITE;
        if (!writeCharacteristic(address, ch, value, callBack)) {
            operationType = OPERATION_TYPE_NONE;
        } else {
            mHandler.removeMessages(MSG_TIME_OUT);
            mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, 17000);
            this.currentAddress = address;
            currentUUid = ch;
            currentValue = value;
            operationCallBack = callBack;
        }
        return operationType == OPERATION_TYPE_WRITE;
    }

    private boolean writeCharacteristic(String address, UUID ch, byte[] value, OnOperationCharacteristicCallBack callBack) {
        if (currentAddress.equals(address) && mBluetoothGattConnectState == BluetoothProfile.STATE_CONNECTED) {
            return discoverServices();
        } else {
            return connect(address);
        }
    }

    /**
     * operationType is reset before the listener runs, so the listener can start the next read or
     * write. With no operation active nothing is reported, which drops responses that arrive after
     * a timeout.
     */
    private void doOperationCallBack(boolean isSuccess, UUID ch, BluetoothGattCharacteristic characteristic) {
        if (operationType == OPERATION_TYPE_READ) {
            operationType = OPERATION_TYPE_NONE;
            if (operationCallBack != null) {
                operationCallBack.OnRead(isSuccess, ch, characteristic);
            }
        } else if (operationType == OPERATION_TYPE_WRITE) {
            operationType = OPERATION_TYPE_NONE;
            if (operationCallBack != null) {
                operationCallBack.OnWrite(isSuccess, ch, characteristic);
            }
        } else {
            operationType = OPERATION_TYPE_NONE;
        }
    }
}
