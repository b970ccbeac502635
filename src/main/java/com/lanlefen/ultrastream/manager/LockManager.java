/*
 * Keeps one box locked for this device through StreamNet. lockDelay schedules a lock request on
 * the handler and arms a 10 s timeout. The handler runs the lock call on a worker thread and
 * stores the returned request code, and OnResult later matches the reply against it. Every outcome
 * goes through lockCallback, which posts the status to the listener once, 100 ms later. Broadcasts
 * about the locked box's links or lock status can fail the lock, confirm it or ask for a relock.
 * init must run before replies and broadcasts arrive, and unInit undoes it.
 */
package com.lanlefen.ultrastream.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.lanlefen.nlib.utils.AndroidUtil;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.streamsdk.api.StreamNetCallBack;
import com.lanlefen.streamsdk.bean.boxstatus.BoxStatus;
import com.lanlefen.streamsdk.bean.boxstatus.NmdBoxStatus;
import com.lanlefen.streamsdk.biz.net.StreamNet;
import com.lanlefen.ultrastream.StreamArtApplication;
import com.lanlefen.ultrastream.db.bean.BoxListBean;
import com.lanlefen.ultrastream.db.dao.BoxDao;
import com.lanlefen.ultrastream.db.entity.BoxEntity;

public final class LockManager extends BroadcastReceiver
        implements StreamNetCallBack.OnLockListener, StreamNetCallBack.OnErrorLockListener {

    private String lastBoxId = "";              // 最后一个请求锁的设备Id
    /**
     * Empty means no box; it is reset on any nonzero lockCallback, on an unLockCallback for the
     * same id, and when OnResult finds no database entry for it.
     */
    private String boxId = "";                   // 已上锁的设备Id
    /**
     * -1 means no request pending; OnResult accepts a lock reply only when its sendId equals this
     * value or is 0.
     */
    private int requestCodeLock = -1;           // 已上锁的requestcode
    /**
     * 0 pairs with the ethernet address and 1 with the wifi address, both in the lock call and in
     * the online-change check; unLock sets it back to -1.
     */
    private int mLastLockType = -1;                 // 上次锁的设备网络连接类型
    private boolean lockStart = false;         // 是否已请求锁

    private static final int MSG_TIME_OUT = 1000;
    private static final int MSG_DO_UNLOCK = 1001;
    private static final int MSG_LOCK_STATUS = 1002;
    private static final int MSG_LOCK = 1003;

    /**
     * Bound to the looper of the thread that creates the instance, so all message-driven state
     * changes run there, while lock and unlock calls run on their own threads.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Fires only if lockCallback did not cancel it first. unLock(0) removes pending
                // status messages, so lockCallback must come after it or the -12 would be dropped.
                case MSG_TIME_OUT:
                    requestCodeLock = -1;
                    unLock(0);
                    lockCallback(-12);
                    break;
                case MSG_LOCK:
                    // A request for another box while a lock is in progress releases that box
                    // and starts a new request.
                    if (lockStart && !boxId.equals(msg.obj)) {
                        unLock(boxId, null);
                        lockStart = false;
                    }
                    // lastBoxId keeps the id even after a failure clears boxId, so a later
                    // MSG_DO_UNLOCK can still reach this box.
                    lastBoxId = (String) msg.obj;
                    boxId = (String) msg.obj;
                    // Preferred link: 0 or 1 pick ethernet or wifi if that link is online; -1 from
                    // the short lockDelay overload, or any other value, falls to the box's online
                    // address.
                    final int lastLockType = msg.arg1;

                    // A request for the box whose lock is already in progress starts no second
                    // request.
                    StreamNet.getInstance().setOnLockListener(LockManager.this);
                    if (lockStart) {
                        return;
                    }
                    lockStart = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            lockStart = true;
                            // Reads the boxId field when the thread runs, not msg.obj.
                            BoxEntity boxEntity = BoxDao.getDao().getEntityById(boxId);
                            // lockCallback with -10 or -1005 also clears boxId, so the next
                            // lockDelay for this id starts a fresh request.
                            if (boxEntity == null) {
                                lockCallback(-10);
                                return;
                            }
                            if (boxEntity.isOffline()) {
                                lockCallback(-1005);
                                return;
                            }

                            int code;
                            // Example: lastLockType 1 with getWonline() 0 falls to the last
                            // branch, which locks on getOnlineIp() and records getOnlineType().
                            if(lastLockType == 0 && boxEntity.getEonline() == 1){
                                mLastLockType = lastLockType;
                                code = StreamNet.getInstance().lock(boxEntity.getEthip(), boxEntity.getClientkey(), (System.currentTimeMillis() / 1000));
                            }else if (lastLockType == 1 && boxEntity.getWonline() == 1){
                                mLastLockType = lastLockType;
                                code = StreamNet.getInstance().lock(boxEntity.getWifiip(), boxEntity.getClientkey(), (System.currentTimeMillis() / 1000));
                            } else {
                                mLastLockType =  boxEntity.getOnlineType();
                                code = StreamNet.getInstance().lock(boxEntity.getOnlineIp(), boxEntity.getClientkey(), (System.currentTimeMillis() / 1000));
                            }

                            LogUtil.d("lockdevice code:" + code + " lastLockType:" + lastLockType + " lockType:" + mLastLockType);

                            // A non-negative code is the request id that OnResult matches later; a
                            // negative one is reported at once as the status.
                            if (code >= 0) {
                                requestCodeLock = code;
                            } else {
                                lockCallback(code);
                            }
                        }
                    }).start();

                    break;
                case MSG_DO_UNLOCK:
                    // After a failed lock has cleared boxId, the last requested box is unlocked
                    // instead.
                    if (TextUtils.isEmpty(boxId)) {
                        unLock(lastBoxId, null);
                    } else {
                        unLock(boxId, null);
                    }
                    break;
                case MSG_LOCK_STATUS:
                    // Delivers the status with what 11, then drops the listener, so later statuses
                    // reach no one until lockDelay sets a new one.
                    if (mLockListener != null) {
                        mLockListener.OnSet(11, boxId, msg.arg1, null);
                        mLockListener = null;
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private static LockManager instance;

    /**
     * Lazily creates the single instance; the constructor registers it for StreamNet's error-lock
     * callbacks.
     */
    public static LockManager getInstance() {
        if (instance == null) {
            synchronized (LockManager.class) {
                if (instance == null) {
                    instance = new LockManager();
                }
            }
        }
        return instance;
    }

    private LockManager() {
        StreamNet.getInstance().setOnErrorLockListener(this);
    }

    @Override
    public void onReceive(Context arg0, Intent intent) {
        // Broadcasts for any box other than the current boxId are ignored.
        if (intent == null
                || intent.getStringExtra("id") == null
                || !intent.getStringExtra("id").equals(boxId)) {
            return;
        }
        String action = intent.getAction();
        if (action.equals("com.lanlefen.streambox.online_channged")) {
            int ethonline = intent.getIntExtra("eonline", 0);
            int wifionline = intent.getIntExtra("wonline", 0);
            LogUtil.localLog("lockdevice box_online_channged lastLockType:" + mLastLockType + " ethonline:"
                    + ethonline + " wifionline:" + wifionline);
            // Fails the lock with -10 only if the link it was made on went down; with any other
            // lock type, such as -1 after an unlock, it always fails.
            switch (mLastLockType) {
                case 0:
                    if (ethonline != 1) {
                        lockCallback(-10);
                    }
                    break;
                case 1:
                    if (wifionline != 1) {
                        lockCallback(-10);
                    }
                    break;
                default:
                    lockCallback(-10);
                    break;
            }

        } else if (action.equals("com.lanlefen.streambox.status_channged")) {
            NmdBoxStatus boxStatus = (NmdBoxStatus) intent.getExtras().getSerializable("infostatus");
            if (boxStatus == null) {
                return;
            }
            // Not held by this device and not occupied asks for a relock; held by this device
            // reports success; occupied by another device changes nothing.
            boolean isThis = AndroidUtil.isThis(StreamArtApplication.getContext(), boxStatus.getLockUserMap());
            if (!isThis && !BoxStatus.isOccupied(boxStatus.getStatus())) {
                LogUtil.localLog("lockdevice BOX_STATUS_CHANNGED  onNeedLock......");
                OnNeedLock();
            } else if (isThis) {
                LogUtil.localLog("lockdevice BOX_STATUS_CHANNGED  is this device......");
                lockCallback(0);
            }
        }
    }

    /**
     * init
     */
    public void init() {
        // Both actions arrive through the application's local receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lanlefen.streambox.online_channged");
        intentFilter.addAction("com.lanlefen.streambox.status_channged");
        StreamArtApplication.registerLocalReceiver(this, intentFilter);
        StreamNet.getInstance().setOnLockListener(this);
        StreamNet.getInstance().setOnUnLockListener(this);
    }

    /**
     * unInit
     */
    public void unInit() {
        StreamArtApplication.unregisterLocalReceiver(this);
        StreamNet.getInstance().setOnLockListener(null);
        StreamNet.getInstance().setOnUnLockListener(null);
    }

    /**
     * 延迟自动上锁
     */
    public synchronized void lockDelay(String boxId, StreamNetCallBack.OnSetListener listener, long delay) {
        // A lastLock of -1 makes the handler lock on the box's online address.
        lockDelay(boxId, listener, delay, -1);
    }

    /**
     * 延迟自动上锁
     */
    public synchronized void lockDelay(String id, StreamNetCallBack.OnSetListener listener, long delay, int lastLock) {
        LogUtil.localLog("lockdevice --> boxId:" + boxId + " --> " + id);
        // While a lock message is still waiting, only the listener is replaced; this call's id,
        // delay and link type are dropped and the earlier request goes ahead.
        if (mhandler.hasMessages(MSG_LOCK)) {
            mLockListener = listener;
            return;
        }
        mhandler.removeMessages(MSG_LOCK);
        // Dropping MSG_DO_UNLOCK keeps a scheduled unlock from releasing the box about to be
        // locked; a status not yet delivered to the old listener is also discarded.
        mhandler.removeMessages(MSG_LOCK_STATUS);
        mhandler.removeMessages(MSG_DO_UNLOCK);
        mLockListener = listener;
        // Same box as the current lock: success is reported without a new request when held;
        // while still in progress the pending request reports to this listener.
        if (boxId.equals(id)) {
            if (!lockStart) {
                lockCallback(0);
            }
            return;
        }

        // 超时处理
        mhandler.removeMessages(MSG_TIME_OUT);
        // The timeout counts from now, including the delay: with a delay of 3000 ms the reply has
        // about 7 s left.
        mhandler.sendEmptyMessageDelayed(MSG_TIME_OUT, 10 * 1000);

        // 延迟锁定
        Message msg = new Message();
        msg.what = MSG_LOCK;
        msg.arg1 = lastLock;
        msg.obj = id;
        mhandler.sendMessageDelayed(msg, delay);
    }

    private StreamNetCallBack.OnSetListener mLockListener;        // 请求上锁监听
    private StreamNetCallBack.OnSetListener mUnLockListener;      // 请求解锁监听

    /**
     * 解锁
     *
     * @param unLockId       解锁的设备Id
     * @param unLockListener 解锁监听
     */
    private synchronized void unLock(final String unLockId, StreamNetCallBack.OnSetListener unLockListener) {
        // Replaces any earlier unlock listener; the -1 lock type makes a later online-change
        // broadcast for this box report -10.
        mUnLockListener = unLockListener;
        mLastLockType = -1;
        StreamNet.getInstance().setOnUnLockListener(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                BoxEntity boxEntity = BoxDao.getDao().getEntityById(unLockId);
                if (boxEntity == null) {
                    unLockCallback(-10, unLockId);
                    return;
                }
                // Each link that is online gets its own unlock call, so both addresses may be
                // unlocked.
                if (boxEntity.getEonline() == 1) {
                    LogUtil.localLog(" unlockdevice Eip，code:" + StreamNet.getInstance().unlock(boxEntity.getEthip()));
                }

                if (boxEntity.getWonline() == 1) {
                    LogUtil.localLog(" unlockdevice Wip, code:" + StreamNet.getInstance().unlock(boxEntity.getWifiip()));
                }

                // Always reports -10, whatever the unlock codes were; unLockCallback then clears
                // boxId unless it now names another box.
                unLockCallback(-10, unLockId);
            }
        }).start();
    }

    /**
     * Cancels any pending lock, timeout, status and earlier unlock, then schedules exactly one
     * unlock; a delay of 0 still goes through the handler.
     */
    public void unLock(long delay) {
        mhandler.removeMessages(MSG_LOCK_STATUS);
        mhandler.removeMessages(MSG_LOCK);
        mhandler.removeMessages(MSG_TIME_OUT);
        mhandler.removeMessages(MSG_DO_UNLOCK);
        mhandler.sendEmptyMessageDelayed(MSG_DO_UNLOCK, delay);
    }

    /**
     * Clears lockStart and the timeout, and replaces any status not yet delivered with this one;
     * any nonzero status also forgets boxId.
     */
    private void lockCallback(int status) {
        LogUtil.d(" lockdevice status:" + status);
        lockStart = false;
        mhandler.removeMessages(MSG_TIME_OUT);
        mhandler.removeMessages(MSG_LOCK_STATUS);
        Message msg = new Message();
        msg.what = MSG_LOCK_STATUS;
        msg.arg1 = status;
        mhandler.sendMessageDelayed(msg, 100);
        if (status != 0) {
            boxId = "";
        }
    }

    private void unLockCallback(int status, String unLockId) {
        LogUtil.d(" unlockdevice status:" + status);
        // Reports what 12 with the current boxId, not unLockId, which can differ when another box
        // was requested meanwhile.
        if (mUnLockListener !=null)
            mUnLockListener.OnSet(12, boxId, status, null);
        if (boxId.equals(unLockId)) {
            boxId = "";
        }
    }

    @Override
    public void OnResult(int what, int sendId, String ip, int status, String sn) {
        LogUtil.localLog("lockdevice/unlockdevice what:" + what + " sn:" + sn + " send_id:" + sendId + " ip:" + ip + " status:" + status);
        // The reply is matched to the current boxId by serial number or by either IP; replies
        // whose what is not 11 do nothing here.
        BoxEntity boxEntity = BoxDao.getDao().getEntityById(boxId);
        if (boxEntity == null) {
            boxId = "";
            return;
        }
        if (boxEntity.getSerialnumber().equals(sn) || boxEntity.getWifiip().equals(ip) || boxEntity.getEthip().equals(ip)) {
            if (what == 11) {
                // Stale replies are dropped: with requestCodeLock 5, sendId 3 is ignored while
                // sendId 5 or 0 is accepted.
                if (requestCodeLock != sendId && sendId != 0) {
                    return;
                }
                requestCodeLock = -1;
                BoxListBean boxListBean = new BoxListBean(boxEntity);
                boolean isThis = AndroidUtil.isThis(StreamArtApplication.getContext(), boxListBean.getLockUserMap());
                // 已被本机锁定时视为成功
                if ((status == 1 && isThis) ||
                        (status == -2 && isThis)) {
                    status = 0;
                }
                lockCallback(status);
                // Each successful lock adds one to the box's stored lock count.
                if (status == 0) {
                    BoxListBean bean = new BoxListBean(boxEntity);
                    BoxDao.getDao().updateLockTime(boxId, bean.getLockedTimes() + 1);
                }
            }
        }
    }

    /**
     * 取消借连接
     */
    public void cancleConnect() {
        // unLock(0) also cancels the timeout and any pending lock; clearing lockStart allows new
        // requests.
        requestCodeLock = -1;
        unLock(0);
        lockStart = false;
    }

    /**
     * 获取当前最后一次锁的网络类型
     */
    public int getLockType() {
        return mLastLockType;
    }

    @Override
    public void OnNeedLock() {
        if (lockStart) {
            return;
        }
        mhandler.removeMessages(MSG_TIME_OUT);
        mhandler.sendEmptyMessageDelayed(MSG_TIME_OUT, 10 * 1000);
        mhandler.removeMessages(MSG_LOCK);
        Message msg = new Message();
        msg.what = MSG_LOCK;
        msg.obj = boxId;
        mhandler.sendMessageDelayed(msg, 1000);
    }
}
