/*
 * Drives the main box-list screen: it reacts to system and local broadcasts, schedules list
 * reloads, runs device discovery and opens per-box screens. Reloads all go through
 * MSG_FOUND_NEW_BOX on mHandler, either coalesced by the private getAllBoxs(int) or forced by the
 * public getAllBoxs() and deleteBox. Screens that need exclusive use of a box first show a waiting
 * dialog and request a lock through LockManager.lockDelay, and open only when the callback reports
 * 0. onResume registers receivers and reloads; onPause unregisters them, stops discovery and
 * broadcasts the activity status.
 */
package com.lanlefen.ultrastream.ui.biz;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.text.TextUtils;

import com.lanlefen.nlib.utils.AndroidUtil;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.nlib.utils.NetWorkUtil;
import com.lanlefen.streamsdk.api.StreamNetCallBack;
import com.lanlefen.streamsdk.biz.net.StreamNet;
import com.lanlefen.streamsdk.biz.player.StreamPlayer;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.StreamArtApplication;
import com.lanlefen.ultrastream.db.bean.BoxListBean;
import com.lanlefen.ultrastream.db.dao.BoxDao;
import com.lanlefen.ultrastream.db.entity.BoxEntity;
import com.lanlefen.ultrastream.manager.LockManager;
import com.lanlefen.ultrastream.manager.StreamManager;
import com.lanlefen.ultrastream.manager.found.FoundManager;
import com.lanlefen.ultrastream.manager.wifi.ConnectAPManager;
import com.lanlefen.ultrastream.ui.activity.BaseActivity;
import com.lanlefen.ultrastream.ui.view.BoxListItemView;
import com.lanlefen.ultrastream.ui.view.dialog.HintDialogBean;
import com.lanlefen.ultrastream.utils.UIHelp;

public class BizMain extends BizBase {

    /**
     * Set when a list update arrives while the list is being dragged or the screen is paused. A
     * later move_box_item_stop clears it and schedules one reload.
     */
    private boolean hasNewBox = false;

    /**
     * True between the move_box_item_start and move_box_item_stop broadcasts; while set, list
     * updates are only remembered in hasNewBox.
     */
    private boolean listMoved = false;

    /**
     * Milliseconds the connecting dialog stays up after a successful lock has started the next
     * screen.
     */
    private final int CLOSE_DIALOG_DELAY_TIME = 100;

    // 这个消息用于更新列表
    public final static int MSG_FOUND_NEW_BOX = 2000;

    /**
     * Each construction initialises the StreamPlayer singleton with this phone's unique id and
     * device name.
     */
    public BizMain(BaseActivity activity) {
        super(activity);
        StreamPlayer.getInstance().init(AndroidUtil.getDeviceUniqueId(StreamArtApplication.getContext()),
                AndroidUtil.getDeviceName());
    }

    @Override
    public IntentFilter getFilter() {
        // Bluetooth state changes and, from API 23, location provider changes are both routed to
        // checkNetWork in onReceive.
        IntentFilter filter = super.getFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        }
        return filter;
    }

    @Override public IntentFilter getLocalFilter() {
        // Each action added here has a case in onReceive; an action without a matching case would
        // be received and ignored.
        IntentFilter filter = super.getLocalFilter();
        filter.addAction("com.lanlefen.streambox.online_channged");
        filter.addAction("com.lanlefen.streambox.update.list");
        filter.addAction("move_box_item_start");
        filter.addAction("move_box_item_stop");
        filter.addAction("com.lanlefen.streambox.setting_channged");
        filter.addAction("com.lanlefen.streambox.status_channged");
        return filter;
    }

    public final static int PERMISSION_REQUEST = 3000;//使用动态权限的code

    /**
     * Logs the value returned by startWifi alongside the message.
     */
    public void startFoundDeviceByWIFI() {
        LogUtil.d("open find device wifi thread " + FoundManager.getInstance().startWifi());
    }

    public void requestPermission(boolean force, boolean showExplain) {
        AndroidUtil.requestPermission(mContext, force, showExplain, PERMISSION_REQUEST);
    }

    public void startFoundDeviceByBLUETOOTH_Down6() {
        FoundManager.getInstance().startBlueTooth();
    }

    public void stopFoundDeviceByWIFI() {
        FoundManager.getInstance().stopWifi();
    }

    public void stopFoundDeviceByBLUETOOTH() {
        FoundManager.getInstance().stopBlueTooth();
    }

    /**
     * Un-pauses Bluetooth discovery, which goToConfDeviceWifiActivity paused, then registers
     * receivers and forces an immediate reload.
     */
    @Override public void onResume() {
        super.onResume();
        FoundManager.getInstance().getBizBlueTooth().setPause(false);
        LockManager.getInstance().unLock(0L);
        registerReceiver();
        getAllBoxs();
    }

    @Override public void onPause() {
        super.onPause();
        // Receivers are unregistered first, so no list broadcast is handled after discovery stops
        // and listeners are cleared.
        unRegisterReceiver();
        stopFoundDeviceByBLUETOOTH();
        stopFoundDeviceByWIFI();
        StreamManager.clearListener();
        // 向用户界面广播
        Intent intent = new Intent();
        intent.setAction("action_activity_stauts");
        intent.putExtra("activity_stauts",
                "on_pause");
        StreamArtApplication.sendLocalBroadcast(intent);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // 向用户界面广播
        Intent intent = new Intent();
        // Uses the same action as onPause; receivers tell the two apart only by the exact extra
        // strings "on_pause" and "on_destory".
        intent.setAction("action_activity_stauts");
        intent.putExtra("activity_stauts",
                "on_destory");
        StreamArtApplication.sendLocalBroadcast(intent);
    }

    @Override public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A switch on a String throws NullPointerException if the intent carries no action.
        switch (action) {
            case LocationManager.PROVIDERS_CHANGED_ACTION:
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                checkNetWork();
                break;
            case "com.lanlefen.streambox.online_channged"://箱子上线了
            case "com.lanlefen.streambox.update.list"://需要更新箱子数据
                // Example: a box comes online during a drag, so hasNewBox becomes true; the stop
                // broadcast then calls getAllBoxs(1000) once.
                if (listMoved || isPause) {
                    hasNewBox = true;
                    break;
                }
                boolean immediately = intent.getBooleanExtra("immediately", false);
                // Without the immediately extra the reload waits 1000 ms, and getAllBoxs(int)
                // skips posting while one is pending. Ten broadcasts within that second therefore
                // yield a single reload.
                getAllBoxs(immediately ? 0 : 1000);
                break;
            case "move_box_item_start":
                listMoved = true;
                break;
            case "move_box_item_stop":
                listMoved = false;
                if (hasNewBox) {
                    hasNewBox = false;
                    getAllBoxs(1000);
                }
                break;
            case "com.lanlefen.streambox.setting_channged":
            case "com.lanlefen.streambox.status_channged":
                // Status and setting changes are forwarded under "box_stauts_or_setting_change"
                // with the same id, and dropped while paused or when the id is empty or absent.
                if (isPause) return;
                String id = "";
                Intent intent1 = new Intent();
                intent1.setAction(
                        "box_stauts_or_setting_change");
                id = intent.getStringExtra("id");
                if (TextUtils.isEmpty(id)) return;
                intent1.putExtra("id", id);
                StreamArtApplication.sendLocalBroadcast(intent1);
                break;
        }
    }

    public boolean isPause() {
        return isPause;
    }

    /**
     * Deletes the stored row by id and serial number, then removes the box's Ethernet and Wi-Fi
     * addresses from StreamManager, skipping any address equal to sSN.
     */
    public void deleteBox(String id) {
        BoxEntity box = BoxDao.getDao().getEntityById(id);
        if (box != null) {
            String serialnumber = box.getSerialnumber();
            BoxDao.getDao().deleteById(id, serialnumber);
            String sSN = "";
            // When the phone is on Wi-Fi joined to a device AP, sSN starts as that AP's SSID. It
            // becomes the Wi-Fi IP of the box stored under that serial, but only if that box
            // differs from the deleted one and has an IP; otherwise it becomes empty.
            if (NetWorkUtil.isWifiConnected(StreamArtApplication.getContext().getApplicationContext())
                    && ConnectAPManager.getInstance().isDeviceAP()) {
                sSN = ConnectAPManager.getInstance().getSSID();
                BoxEntity entity = BoxDao.getDao().getEntityBySN(sSN);
                if (entity != null && !sSN.equals(serialnumber) && !TextUtils.isEmpty(
                        entity.getWifiip())) {
                    sSN = entity.getWifiip();
                } else {
                    sSN = "";
                }
            }
            if (!TextUtils.isEmpty(box.getEthip()) && !sSN.equals(box.getEthip())) {
                StreamManager.getInstance().removeIp(box.getEthip(), box.getSerialnumber());
            }
            if (!TextUtils.isEmpty(box.getWifiip()) && !sSN.equals(box.getWifiip())) {
                StreamManager.getInstance()
                        .removeIp(box.getWifiip(), box.getSerialnumber());
            }
        }
        // Runs even when the id is not found, replacing any pending delayed reload with an
        // immediate one.
        mHandler.removeMessages(MSG_FOUND_NEW_BOX);
        mHandler.sendEmptyMessageDelayed(MSG_FOUND_NEW_BOX, 0);
    }

    private void showConnectDevice() {
        // The empty yes text leaves only the cancel button on the spinning "connecting" dialog.
        HintDialogBean bean = new HintDialogBean("connect.device", "",
                getString(R.string.connect_device));
        bean.setDrawRes(R.drawable.n_wait_loading);
        bean.setSpeed(1000);
        bean.setNo(getString(R.string.cancel));
        bean.setYes("");
        showHintDialog(bean);
    }

    public void cancleConnect() {
        // Cancels the pending lock request in LockManager before hiding the dialog.
        LockManager.getInstance().cancleConnect();
        hideHindDialog();
    }

    public void goToUseDeviceActivity(final String id, final int type) {
        showConnectDevice();
        // Lock result -2 means the box is in use, 0 opens the screen with the given type and
        // false, and any other value shows the lock-error toast; every branch closes the dialog.
        LockManager.getInstance().lockDelay(id, new StreamNetCallBack.OnSetListener() {
            @Override public void OnSet(int cmd, String lockId, int result, String errmsg) {
                if (result == -2) {
                    showToast(getString(R.string.device_in_use));
                    hideHindDialog();
                } else if (result == 0) {
                    UIHelp.goToUseDeviceActivity(mContext, id, type, false);
                    hideHindDialogDelayed(CLOSE_DIALOG_DELAY_TIME);
                } else {
                    showToast(getString(R.string.device_lock_error));
                    hideHindDialog();
                }
            }
        }, 0);
    }

    public void goToSettingActivity(final String id) {
        showConnectDevice();
        // Same lock flow as goToUseDeviceActivity, except that the result is logged and success
        // opens the settings screen.
        LockManager.getInstance().lockDelay(id, new StreamNetCallBack.OnSetListener() {
            @Override public void OnSet(int cmd, String lockId, int result, String errmsg) {
                LogUtil.d(result + "");
                if (result == -2) {
                    showToast(getString(R.string.device_in_use));
                    hideHindDialog();
                } else if (result == 0) {
                    UIHelp.goToSettingActivity(mContext, id);
                    hideHindDialogDelayed(CLOSE_DIALOG_DELAY_TIME);
                } else {
                    showToast(getString(R.string.device_lock_error));
                    hideHindDialog();
                }

            }
        }, 0);
    }

    public void goToInitActivity(String id) {
        BoxListBean item = BoxDao.getDao().getBoxListBeanById(id);
        int type = item.getOnlineType();
        // Online type 2 goes straight to the Wi-Fi configuration screen with type 3 and takes no
        // lock; types 0 and 1 lock first; any other type does nothing.
        switch (type) {
            case 2:
                goToConfDeviceWifiActivity(id, 3);
                break;
            case 0:
            case 1:
                showConnectDevice();
                // The callback's own id parameter, the lock id, shadows the method argument, so
                // uid keeps the id the screen is opened with.
                final String uid = id;
                LockManager.getInstance().lockDelay(id, new StreamNetCallBack.OnSetListener() {
                    @Override public void OnSet(int cmd, String id, int result, String errmsg) {
                        if (result == -2) {
                            showToast(getString(R.string.device_in_use));
                            hideHindDialog();
                        } else if (result == 0) {
                            UIHelp.goToSetDeviceNameActivity(mContext, uid);
                            hideHindDialogDelayed(CLOSE_DIALOG_DELAY_TIME);
                        } else {
                            showToast(getString(R.string.device_lock_error));
                            hideHindDialog();
                        }
                    }
                }, 0);
                break;
        }


    }

    public void goToPairDeviceActivity(String id) {
        BoxListBean item = BoxDao.getDao().getBoxListBeanById(id);
        int type = item.getOnlineType();
        // Type 2 goes to Wi-Fi configuration with type 4; types 0 and 1 open pairing directly,
        // without a lock; other types do nothing.
        switch (type) {
            case 2:
                goToConfDeviceWifiActivity(id, 4);
                break;
            case 0:
            case 1:
                UIHelp.goToPairDeviceActivity(mContext, id);
                break;
        }
    }

    public void goToConfDeviceWifiActivity(String id, int type) {
        // Bluetooth discovery stays paused until onResume runs again on this screen.
        FoundManager.getInstance().getBizBlueTooth().setPause(true);
        UIHelp.goToExcessiveActivity(mContext, id, type);
    }

    public void setWarning(String warning) {
        // The warning text serves as both the dialog id and its message; only the done button is
        // shown, and the dialog is flagged as a warning.
        HintDialogBean bean = new HintDialogBean(warning,
                getString(R.string.setting_warning),
                warning);
        bean.setNo(getString(R.string.dialog_done));
        bean.setYes("");
        bean.setWarning(true);
        showHintDialog(bean);
    }

    public boolean isBizBlueToothEnable() {
        return FoundManager.getInstance().getBizBlueTooth().isEnable();
    }

    public void findDevice(String id) {
        BoxListBean temp = BoxDao.getDao().getBoxListBeanById(id);
        // Sends control command 123 to the address the box is currently reachable at.
        StreamNet.getInstance().control(temp.getOnlineIp(),
                123);
    }

    /**
     * Time of the previous back press in milliseconds; 0 after an exit sequence.
     */
    private long lastTime = 0;

    public boolean onBackKeyDown() {
        long _now = System.currentTimeMillis();
        // Example: a press at 10000 shows the toast; a press at 11500 (1500 apart) exits; a press
        // at 12500 instead (2500 apart) shows the toast again.
        if (_now - lastTime > 2000) {
            lastTime = _now;
            showToast(getString(R.string.main_back_toast));
        } else {
            lastTime = 0;
            // The exit runs the same teardown as the lifecycle: release item resources, pause,
            // uninitialise LockManager, destroy and shut down StreamManager, then end the process.
            BoxListItemView.releaseRes();
            onPause();
            LockManager.getInstance().unInit();
            onDestroy();
            StreamManager.onDestroy();
            System.exit(0);
        }
        // Always true, so the back event is consumed and the activity never finishes through the
        // default path.
        return true;
    }

    private void getAllBoxs(int delay) {
        // Coalesces reloads: while one is queued, later requests are dropped, and their delays do
        // not shorten the queued one.
        if (!mHandler.hasMessages(MSG_FOUND_NEW_BOX)) {
            mHandler.sendEmptyMessageDelayed(MSG_FOUND_NEW_BOX, delay);
        }
    }

    public void getAllBoxs() {
        // Forces a reload now by discarding any queued, possibly delayed, message first.
        mHandler.removeMessages(MSG_FOUND_NEW_BOX);
        mHandler.sendEmptyMessageDelayed(MSG_FOUND_NEW_BOX, 0);
    }

    /**
     * 只有在线类型为0或1时才能进入设备测试界面
     */
    public void testDevice(final String id) {
        // Types other than 0 and 1, including 2, do nothing here.
        BoxListBean item = BoxDao.getDao().getBoxListBeanById(id);
        int type = item.getOnlineType();
        switch (type) {
            case 0:
            case 1:
                final String uid = id;
                showConnectDevice();
                // Same lock flow as the other screens; on success it opens the device test screen
                // for uid.
                LockManager.getInstance().lockDelay(id, new StreamNetCallBack.OnSetListener() {
                    @Override public void OnSet(int cmd, String id, int result, String errmsg) {
                        if (result == -2) {
                            showToast(getString(R.string.device_in_use));
                            hideHindDialog();
                        } else if (result == 0) {
                            UIHelp.goToDeviceTestActivity(mContext, uid);
                            hideHindDialogDelayed(CLOSE_DIALOG_DELAY_TIME);
                        } else {
                            showToast(getString(R.string.device_lock_error));
                            hideHindDialog();
                        }
                    }
                }, 0);
                break;
        }
    }
}
