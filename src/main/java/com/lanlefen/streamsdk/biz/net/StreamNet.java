/*
 * Bridges a native streaming client to Android app code in both directions. Outgoing commands
 * check the ip, call StreamJNI, and pass the native return code through checkRet. Methods that
 * take a listener store it in an inherited field first, and call it at once with a failure status
 * if the native call is rejected. Incoming events arrive through OnNmdCallBack. Info and status
 * events go straight to onBoxInfoListeners. Command results are packed into a Bundle and posted to
 * mHandler, whose switch hands them to the listener field set for that type. init must run before
 * commands, and destroy tears the client and singleton down.
 */
package com.lanlefen.streamsdk.biz.net;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.lanlefen.streamsdk.api.OnJNINetCallBack;
import com.lanlefen.streamsdk.jni.StreamJNI;
import com.lanlefen.nlib.utils.ByteBufferUtils;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.streamsdk.api.StreamNetCallBack;
import com.lanlefen.streamsdk.bean.boxinfo.NmdBoxInfo;
import com.lanlefen.streamsdk.bean.boxrate.NmdBoxRate;
import com.lanlefen.streamsdk.bean.boxrate.NmdRateCheckUpgrade;
import com.lanlefen.streamsdk.bean.boxrate.NmdRateDiskTest;
import com.lanlefen.streamsdk.bean.boxrate.NmdRateFormatDisk;
import com.lanlefen.streamsdk.bean.boxrate.NmdRateLivingTest;
import com.lanlefen.streamsdk.bean.boxrate.NmdRateUpgrade;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxKey;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxSetting;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxVolume;
import com.lanlefen.streamsdk.bean.boxstatus.NmdBoxStatus;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * 封装网络层调用
 */
public final class StreamNet extends StreamNetCallBackInfo implements OnJNINetCallBack {
    /**
     * Created lazily by getInstance and reset to null by destroy, so the next getInstance after a
     * destroy builds a fresh object with a new handler.
     */
    private static StreamNet instance;           //单例对象

    /**
     * Progress cache keyed by sn (the mac argument of OnNmdCallBack). Case 203 writes it on the
     * native callback thread, and the handler's case 203 reads it. Entries are created or updated
     * in place and never removed in this class.
     */
    private HashMap<String, NmdBoxRate> boxRates = new HashMap<>();

    /**
     * Bundle keys shared by the writer (OnNmdCallBack) and the reader (handleMessage). Changing
     * one side alone silently drops that field, because the reader then gets the default value.
     */
    private static final String KEY_DATA_0 = "data0";
    private static final String KEY_STATUS = "status";
    private static final String KEY_IP = "ip";
    private static final String KEY_SEND_ID = "send_id";
    private static final String KEY_SN = "sn";

    /**
     * Double-checked locking, so only the first callers contend on the class lock and a single
     * instance is built even under concurrent first calls.
     */
    public static StreamNet getInstance() {
        if (instance == null) {
            synchronized (StreamNet.class) {
                if (instance == null) {
                    instance = new StreamNet();
                }
            }
        }
        return instance;
    }

    /**
     * Constructing the object runs the mHandler initializer. The no-argument Handler constructor
     * binds it to the Looper of the constructing thread, so the first getInstance caller decides
     * which thread receives command results.
     */
    private StreamNet() {
    }

    //将回调从子线程切换到Handler所在的线程
    private Handler mHandler = new Handler() {
        // Receives Messages posted by OnNmdCallBack. msg.what is the native callback type, and the
        // Bundle carries ip and sn, plus status for most types. Each type goes to the listener
        // field currently stored, and is dropped if that field is null.
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String ip = bundle.getString(KEY_IP);
            String sn = bundle.getString(KEY_SN);
            // Both ints default to 0 when OnNmdCallBack did not put the key. Only types 11 and 12
            // carry send_id, and types such as 10 or 20 carry no status.
            int send_id = bundle.getInt(KEY_SEND_ID, 0);
            int status = bundle.getInt(KEY_STATUS, 0);

            int what = msg.what;
            switch (what) {
                // Auth result. The NmdBoxKey was parsed from the native buffer in OnNmdCallBack,
                // so only the serialized object crosses threads, not the ByteBuffer.
                case 10:
                    NmdBoxKey boxKey = (NmdBoxKey) bundle.getSerializable(KEY_DATA_0);
                    if (onAuthListener != null) {
                        onAuthListener.OnAuth(ip, boxKey, sn);
                    }
                    break;
                case 11:
                    if (onLockListener != null) {
                        onLockListener.OnResult(msg.what, send_id, ip, status, sn);
                    }
                    break;
                case 12:
                    if (onUnLockListener != null) {
                        onUnLockListener.OnResult(msg.what, send_id, ip, status, sn);
                    }
                    break;
                case 13:
                    if (onSetNameListener != null) {
                        onSetNameListener.OnSet(msg.what, ip, status, sn);
                    }
                    break;
                case 14:
                // Types 14 and 22 both deliver a parsed box key to the password listener. The key
                // is read only when a listener exists.
                case 22:
                    if (onSetPassWordListener != null) {
                        boxKey = (NmdBoxKey) bundle.getSerializable(KEY_DATA_0);
                        onSetPassWordListener.OnPassWord(ip, boxKey, sn);
                    }
                    break;
                case 15:
                    if (onSetDateListener != null) {
                        onSetDateListener.OnSet(msg.what, ip, status, sn);
                    }
                    break;
                case 29:
                    if (onSetAudioListener != null) {
                        onSetAudioListener.OnSet(msg.what, ip, status, sn);
                    }
                    break;
                case 21:
                    if (onSetStreamListener != null) {
                        onSetStreamListener.OnSet(msg.what, ip, status, sn);
                    }
                    break;
                case 23:
                // Types 23 and 25 share one listener, and msg.what is passed through so the
                // listener can tell them apart.
                case 25:
                    if (onSetLivingListener != null) {
                        onSetLivingListener.OnSet(msg.what, ip, status, sn);
                    }
                    break;

                case 104:
                    if (onLivingStartListener != null) {
                        onLivingStartListener.OnSet(msg.what, ip, status, sn);
                    }
                    break;
                case 105:
                    if (onLivingStopListener != null) {
                        onLivingStopListener.OnSet(msg.what, ip, status, sn);
                    }
                    break;

                case 26:
                case 27:
                    if (onSetEnableServerListener != null) {
                        onSetEnableServerListener.OnSet(msg.what, ip, status, sn);
                    }
                    break;

                case 28:
                    if (onSetParameterListener != null) {
                        onSetParameterListener.OnSet(msg.what, ip, status, sn);
                    }
                    break;

                case 24:
                    if (onSetDelLivingListener != null) {
                        onSetDelLivingListener.OnSet(msg.what, ip, status, sn);
                    }
                    break;

                // These types all share the single onControlListener field. A later control,
                // setColor, setRecord, setExt, setSoftap or setAutoRec call replaces it, so a
                // pending result may reach the newer listener.
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 107:
                case 125:
                case 131:
                case 133:
                case 163:
                    if (onControlListener != null) {
                        onControlListener.OnSet(msg.what, ip, status, sn);
                    }
                    break;
                case 19:
                    if (onSetNetListener != null) {
                        onSetNetListener.OnSet(msg.what, ip, status, sn);
                    }
                    break;

                case 101:
                    if (onSetFirstListener != null) {
                        onSetFirstListener.OnSet(msg.what, ip, status, sn);
                    }
                    break;
                case 102:
                    if (onRecordStartListener != null) {
                        onRecordStartListener.OnSet(msg.what, ip, status, sn);
                    }
                    break;
                case 103:
                    if (onRecordStopListener != null) {
                        onRecordStopListener.OnSet(msg.what, ip, status, sn);
                    }
                    break;
                case 111:
                    if (onRateUpgradeListener != null) {
                        // Builds the upgrade progress straight from the raw status, with no
                        // remapping, unlike types 112, 113 and 162.
                        onRateUpgradeListener.OnRateUpgrade(ip, new NmdRateUpgrade(status), sn);
                    }
                    break;
                case 112:
                case 117:
                    if (onRateFormatDiskListener != null) {
                        // Native status 0 is remapped to 2 before the object is built. For
                        // example, status 0 gives NmdRateFormatDisk(2), while status 5 stays
                        // NmdRateFormatDisk(5).
                        if (status == 0) {
                            status = 2;
                        }
                        NmdRateFormatDisk rateFormatDisk = new NmdRateFormatDisk(status);
                        // Only type 117 sets format type 1, so 112 and 117 are told apart inside
                        // the same listener call.
                        if (msg.what == 117) {
                            rateFormatDisk.setFormatDiskType(1);
                        }
                        onRateFormatDiskListener.OnRateFormatDisk(ip, rateFormatDisk, sn);
                    }
                    break;
                case 113:
                    if (onRateDiskTestListener != null) {
                        // Same 0-to-2 remap as format disk. msg.what (113) is passed as well,
                        // because case 203 reuses this listener with what 203.
                        if (status == 0) {
                            status = 2;
                        }
                        NmdRateDiskTest rateDiskTest = new NmdRateDiskTest(status);
                        onRateDiskTestListener.OnRateDiskTest(msg.what, ip, rateDiskTest, sn);
                    }
                    break;
                case 114:
                    if (onStopDiskTestListener != null) {
                        onStopDiskTestListener.OnSet(msg.what, ip, status, sn);
                    }
                    break;
                case 109:
                    if (onResetAllListener != null) {
                        onResetAllListener.OnSet(msg.what, ip, status, sn);
                    }
                    break;
                case 110:
                    if (onResetFactoryListener != null) {
                        onResetFactoryListener.OnSet(msg.what, ip, status, sn);
                    }
                    break;
                case 108:
                    if (onRebootListener != null) {
                        onRebootListener.OnSet(msg.what, ip, status, sn);
                    }
                    break;
                // These types are consumed without any callback. As a result, onSetVolumeListener
                // is reached only through setVolume's immediate failure path with code 20.
                case 20:
                case 106:
                case 116:
                    break;
                case 162:
                    if (onRateCheckUpgradeListener != null) {
                        // Same 0-to-2 remap as the disk cases, before wrapping the status in
                        // NmdRateCheckUpgrade.
                        if (status == 0) {
                            status = 2;
                        }
                        onRateCheckUpgradeListener.OnRateCheckUpgrade(ip, new NmdRateCheckUpgrade(status), sn);
                    }
                    break;
                case 205:
                    if (onVumeterListener != null) {
                        onVumeterListener.OnSet(what, ip, status, sn);
                    }
                    break;
                case 206:
                    if (onClientKeyListener != null) {
                        onClientKeyListener.OnSet(what, ip, status, sn);
                    }
                    break;

                case 203:
                    // Reads the progress that OnNmdCallBack cached for this sn before posting. One
                    // progress message can fire several listeners: one for each rate flag set on
                    // the cached NmdBoxRate, in the order below. An unknown sn returns with no
                    // callback.
                    NmdBoxRate rate = boxRates.get(sn);
                    if (rate == null) {
                        return;
                    }
                    if (rate.isRateDiskTest() && onRateDiskTestListener != null) {
                        onRateDiskTestListener.OnRateDiskTest(msg.what, ip, rate.getRateDiskTest(), sn);
                    }
                    if (rate.isRateFormatDisk() && onRateFormatDiskListener != null) {
                        onRateFormatDiskListener.OnRateFormatDisk(ip, rate.getRateFormatDisk(), sn);
                    }
                    if (rate.isRateLiving() && onRateLivingListener != null) {
                        onRateLivingListener.OnRateLiving(ip, rate.getRateLiving(), sn);
                    }
                    if (rate.isRateLivingTestRate() && onRateLivingTestListener != null) {
                        onRateLivingTestListener.OnRateLivingTest(msg.what, ip, rate.getRateLivingTest(), sn);
                    }
                    if (rate.isRateRecord() && onRateRecordListener != null) {
                        onRateRecordListener.OnRateRecord(ip, rate.getRateRecord(), sn);
                    }
                    if (rate.isRateUpgrade() && onRateUpgradeListener != null) {
                        onRateUpgradeListener.OnRateUpgrade(ip, rate.getRateUpgrade(), sn);
                    }
                    if (rate.isRateCheckUpgradeRate() && onRateCheckUpgradeListener != null) {
                        onRateCheckUpgradeListener.OnRateCheckUpgrade(ip, rate.getRateCheckUpgrade(), sn);
                    }
                    break;
                case 115:
                    if (onRateLivingTestListener != null) {
                        // Living-test progress arrives here with the raw status. Cached progress
                        // from case 203 reaches the same listener with what 203.
                        onRateLivingTestListener.OnRateLivingTest(msg.what, ip, new NmdRateLivingTest(status), sn);
                    }
                    break;
                default:
                    break;

            }
        }
    };

    /**
     * 初始化，在子线程中创建client
     * clientId:ID
     * clientName:NAME
     */
    public void init(final String clientId, final String clientName) {
        // open runs on a new thread, so init returns before the native client has been opened.
        // Null id or name is sent as "" through checkString.
        new Thread(new Runnable() {
            @Override
            public void run() {
                StreamJNI.getInstance().open(checkString(clientId), checkString(clientName), StreamNet.this);
            }
        }).start();
    }

    /**
     * 销毁client
     */
    @Override
    public void destroy() {
        // The native client is closed before mHandler is cleared. Pending messages are removed and
        // the handler is set to null, so OnNmdCallBack's guard drops any later events. A second
        // destroy, once instance is null, does nothing.
        if (instance != null) {
            StreamJNI.getInstance().close();
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
            super.destroy();
            instance = null;
        }
    }

    /**
     * 向列表添加服务器
     */
    public boolean insert(String ip) {
        LogUtil.d("nmdclient_insert:" + ip);
        // Empty or null ip is rejected before reaching native code. The same guard is repeated in
        // the other ip-based commands.
        if (TextUtils.isEmpty(ip)) {
            return false;
        }
        int ret = StreamJNI.getInstance().insert(ip);
        // true only when the native code returns 0. Codes -1003 and -7 also notify the init and
        // lock listeners through checkRet.
        return checkRet(ret);
    }

    /**
     * 移除服务器
     */
    public boolean remove(String ip) {
        LogUtil.d("nmdclient_remove:" + ip);
        if (TextUtils.isEmpty(ip)) {
            return false;
        }
        int ret = StreamJNI.getInstance().remove(ip);
        return checkRet(ret);
    }

    /**
     * 获取设备信息
     */
    public boolean getInfo(String ip) {
        if (TextUtils.isEmpty(ip)) {
            return false;
        }
        int ret = StreamJNI.getInstance().getInfo(ip);
        return checkRet(ret);
    }

    /**
     * 获取设备状态
     */
    public boolean getStatus(String ip) {
        if (TextUtils.isEmpty(ip)) {
            return false;
        }
        int ret = StreamJNI.getInstance().getStatus(ip);
        return checkRet(ret);
    }


    /**
     * 获取设备详细设置
     */
    public boolean getSettings(String ip) {
        if (TextUtils.isEmpty(ip)) {
            return false;
        }
        int ret = StreamJNI.getInstance().getSettings(ip);
        return checkRet(ret);
    }


    /**
     * 登录
     */
    public void auth(String ip, String sn, String passwd, StreamNetCallBack.OnAuthListener onAuthListener) {
        // The listener is stored before the call. On rejection it is invoked right away, on the
        // caller's thread, with an empty NmdBoxKey. On success the key arrives later as callback
        // type 10.
        this.onAuthListener = onAuthListener;
        if (!auth(ip, passwd)) {
            //失败，直接回调失败结果
            this.onAuthListener.OnAuth(ip, new NmdBoxKey(), sn);
        }
    }

    /**
     * 登录
     */
    public boolean auth(String ip, String passwd) {
        if (TextUtils.isEmpty(ip)) {
            return false;
        }
        int ret = StreamJNI.getInstance().auth(ip, passwd);
        return checkRet(ret);
    }

    /**
     * 一体机加锁
     */
    public int lock(String ip, String user, double pass) {
        LogUtil.d(ip);
        int ret = StreamJNI.getInstance().lock(ip, user, pass);
        // Unlike the other commands, there is no empty-ip check here. The raw code is returned,
        // and for -7 checkRet is skipped so onErrorLockListener is not fired.
        if (ret != -7) {//-7 时不触发需要加锁的回调
            checkRet(ret);
        }
        return ret;
    }

    /**
     * 一体机解锁
     */
    public int unlock(String ip) {
        if (TextUtils.isEmpty(ip)) {
            // -10 matches the failure status the listener wrappers pass for rejected calls.
            return -10;
        }
        int ret = StreamJNI.getInstance().unlock(ip);
        checkRet(ret);
        return ret;
    }

    /**
     * 设置设备机器名
     */
    public void setName(String ip, String sn, int box_id, String newName, StreamNetCallBack.OnSetListener onSetNameListener) {
        this.onSetNameListener = onSetNameListener;
        // Failure reports type 13 with status -10, the same pair a native result would carry
        // through handler case 13.
        if (!setName(ip, box_id, newName)) {
            //失败，直接回调失败结果
            this.onSetNameListener.OnSet(13, ip, -10, sn);
        }
    }

    /**
     * 设置设备机器名
     */
    private boolean setName(String ip, int box_id, String newName) {
        if (TextUtils.isEmpty(ip)) {
            return false;
        }
        // box_id identifies the target inside the device, and a null name is sent as "".
        int ret = StreamJNI.getInstance().setName(ip, box_id, checkString(newName));
        return checkRet(ret);
    }

    /**
     * 设置设备登录密码
     */
    public void setPasswd(String ip, String sn, int box_id, String password, StreamNetCallBack.OnSetPassWordListener onSetPassWordListener) {
        this.onSetPassWordListener = onSetPassWordListener;
        // Failure reports an empty NmdBoxKey, mirroring the rejected auth path.
        if (!setPasswd(ip, box_id, password)) {
            //失败，直接回调失败结果
            this.onSetPassWordListener.OnPassWord(ip, new NmdBoxKey(), sn);
        }
    }

    /**
     * 设置设备登录密码
     */
    private boolean setPasswd(String ip, int box_id, String password) {
        if (TextUtils.isEmpty(ip)) {
            return false;
        }
        int ret = StreamJNI.getInstance().setPasswd(ip, box_id, checkString(password));
        return checkRet(ret);
    }

    /**
     * 设置时区与日期
     */
    public boolean setDate(String ip, String sn, int zone, String date, String time, StreamNetCallBack.OnSetListener onSetDateListener) {
        this.onSetDateListener = onSetDateListener;
        // Unlike the other wrappers, this one also returns whether the command was accepted. The
        // failure callback uses type 15 with status -10.
        if (!setDate(ip, zone, date, time)) {
            //失败，直接回调失败结果
            this.onSetDateListener.OnSet(15, ip, -10, sn);
            return false;
        }
        return true;
    }

    /**
     * 设置时区与日期
     */
    public boolean setDate(String ip, int zone, String date, String time) {
        if (TextUtils.isEmpty(ip)) {
            return false;
        }
        // date is passed as given, even null, while a null time becomes "".
        int ret = StreamJNI.getInstance().setDate(ip, zone, date, checkString(time));
        return checkRet(ret);
    }

    /**
     * 设置编码
     */
    public void setParameter(String ip, String sn, int box_id, int video_rate_mode, int video_bitrate,
                             int video_frame_rate, int video_max_bitrate, int video_min_bitrate,
                             int audio_bitrate,
                             int video_left, int video_top, int video_width, int video_height, StreamNetCallBack.OnSetListener onSetParameterListener) {

        this.onSetParameterListener = onSetParameterListener;
        // Failure reports type 28 with status -10. Success arrives later through handler case 28.
        if (!setParameter(ip, box_id, video_rate_mode, video_bitrate,
                video_frame_rate, video_max_bitrate, video_min_bitrate,
                audio_bitrate, video_left, video_top, video_width, video_height)) {
            //失败，直接回调失败结果
            this.onSetParameterListener.OnSet(28, ip, -10, sn);
        }
    }

    /**
     * 设置编码
     */
    public boolean setParameter(String ip, int box_id, int video_rate_mode, int video_bitrate,
                                int video_frame_rate, int video_max_bitrate, int video_min_bitrate,
                                int audio_bitrate,
                                int video_left, int video_top, int video_width, int video_height) {
        if (TextUtils.isEmpty(ip)) {
            return false;
        }
        int ret = StreamJNI.getInstance().setParameter(ip, box_id, video_rate_mode, video_bitrate,
                video_frame_rate, video_max_bitrate, video_min_bitrate,
                audio_bitrate, video_left, video_top, video_width, video_height);
        return checkRet(ret);
    }


    /**
     * 设置音频参数
     */
    public void setAudio(String ip, String sn, int box_id, int audio_source, StreamNetCallBack.OnSetListener onSetAudioListener) {
        this.onSetAudioListener = onSetAudioListener;
        // Failure reports type 29 with status -10.
        if (!setAudio(ip, box_id, audio_source)) {
            //失败，直接回调失败结果
            this.onSetAudioListener.OnSet(29, ip, -10, sn);
        }
    }

    /**
     * 设置音频参数
     */
    public boolean setAudio(String ip, int box_id, int audio_source) {
        if (TextUtils.isEmpty(ip)) {
            return false;
        }
        int ret = StreamJNI.getInstance().setAudio(ip, box_id, audio_source);
        return checkRet(ret);
    }

    /**
     * 分辨率设置
     */
    public void setStream(String ip, String sn, int box_id, int video_type, int video_fps, StreamNetCallBack.OnSetListener onSetStreamListener) {
        this.onSetStreamListener = onSetStreamListener;
        // Failure reports type 21 with status -10.
        if (!setStream(ip, box_id, video_type, video_fps)) {
            //失败，直接回调失败结果
            this.onSetStreamListener.OnSet(21, ip, -10, sn);
        }
    }

    /**
     * 分辨率设置
     */
    public boolean setStream(String ip, int box_id, int video_type, int video_fps) {
        if (TextUtils.isEmpty(ip)) {
            return false;
        }
        int ret = StreamJNI.getInstance().setStream(ip, box_id, video_type, video_fps);
        return checkRet(ret);
    }

    /**
     * 设置推流
     */
    public boolean setServer(String ip, int box_id, int server_id,
                             String server_name, String server_auth, int service_type,
                             String service_name, String url,
                             String stream_id, int flash_format, String record_name,
                             String record_path) {

        if (TextUtils.isEmpty(ip)) {
            return false;
        }

        // record_name is passed without checkString, so null reaches native code unchanged, while
        // the other strings become "".
        int ret = StreamJNI.getInstance().setServer(ip, box_id, server_id, checkString(server_name), checkString(server_auth),
                service_type, checkString(service_name), checkString(url), checkString(stream_id),
                flash_format, record_name, checkString(record_path));
        return checkRet(ret);
    }

    /**
     * 添加推流服务
     */
    public boolean addServer(String ip, int box_id,
                             String server_name, String server_auth, int service_type,
                             String service_name, String url,
                             String auth_name, int flash_format, String record_name,
                             String record_path) {
        if (TextUtils.isEmpty(ip)) {
            return false;
        }

        // Like setServer, record_name is not null-checked, and auth_name goes in the slot
        // setServer uses for stream_id.
        int ret = StreamJNI.getInstance().addServer(ip, box_id, checkString(server_name), checkString(server_auth),
                service_type, checkString(service_name), checkString(url), checkString(auth_name),
                flash_format, record_name, checkString(record_path));
        return checkRet(ret);
    }

    /**
     * 试推流
     */
    public boolean livingTest(String ip, int server_id,
                              String server_name, String server_auth, int service_type,
                              String service_name, String url,
                              String stream_id, int flash_format, String record_name) {

        if (TextUtils.isEmpty(ip)) {
            return false;
        }

        // Progress for the test is later delivered as type 115 to onRateLivingTestListener, which
        // this method does not set.
        int ret = StreamJNI.getInstance().livingTest(ip, server_id, checkString(server_name), checkString(server_auth),
                service_type, checkString(service_name), checkString(url), checkString(stream_id),
                flash_format, checkString(record_name));
        return checkRet(ret);
    }

    /**
     * 使能推流
     */
    public void enableServer(int cmd, String ip, String sn, int box_id, int server_id, StreamNetCallBack.OnSetListener onSetEnableServerListener) {
        this.onSetEnableServerListener = onSetEnableServerListener;
        // exe stays false for an empty ip, so the failure callback fires both for a missing ip and
        // for a nonzero native code. cmd is used only in that callback, while real results come
        // back as type 26 or 27.
        boolean exe = false;
        if (!TextUtils.isEmpty(ip)) {
            int ret = StreamJNI.getInstance().enableServer(ip, box_id, server_id);
            exe = checkRet(ret);
        }
        if (!exe) {
            //失败，直接回调失败结果
            this.onSetEnableServerListener.OnSet(cmd, ip, -10, sn);
        }
    }

    /**
     * 删除推流
     */
    public boolean delServer(String ip, int server_id) {
        if (TextUtils.isEmpty(ip)) {
            return false;
        }
        // No listener is stored here. The result arrives as type 24 to whatever
        // onSetDelLivingListener is already set.
        int ret = StreamJNI.getInstance().delServer(ip, server_id);
        return checkRet(ret);
    }

    /**
     * 网络设置
     */
    public void setNet(String ip, String sn, int box_id, int method, String ip_addr, String netmask, String gateway, String dnsserver, StreamNetCallBack.OnSetListener onSetNetListener) {

        this.onSetNetListener = onSetNetListener;
        // Failure reports type 19 with status -10.
        if (!setNet(ip, box_id, method, ip_addr, netmask, gateway, dnsserver)) {
            //失败，直接回调失败结果
            this.onSetNetListener.OnSet(19, ip, -10, sn);
        }
    }

    /**
     * 网络设置
     */
    public boolean setNet(String ip, int box_id, int method, String ip_addr, String netmask, String gateway, String dnsserver) {
        if (TextUtils.isEmpty(ip)) {
            return false;
        }
        // Null address strings become "" so native code never receives null.
        int ret = StreamJNI.getInstance().setNet(ip, box_id, method, checkString(ip_addr), checkString(netmask), checkString(gateway), checkString(dnsserver));
        return checkRet(ret);
    }

    /**
     * 音量设置
     */
    public void setVolume(String ip, String sn, NmdBoxVolume boxVolume, StreamNetCallBack.OnSetListener onSetVolumeListener) {
        this.onSetVolumeListener = onSetVolumeListener;
        // boxVolume must be non-null, because its getters are read before the ip is checked.
        if (!setVolume(ip, boxVolume.getMICEnable(), boxVolume.getMICGain(), boxVolume.getSPIEnable(), boxVolume.getSPIGain(), boxVolume.getPhoneEnable(), boxVolume.getPhoneGain())) {
            //失败，直接回调失败结果
            this.onSetVolumeListener.OnSet(20, ip, -10, sn);
        }
    }

    /**
     * 音量设置
     */
    public boolean setVolume(String ip, int mic_enable, int mic_gain, int spi_enable, int spi_gain, int phone_enable, int phone_gain) {
        if (TextUtils.isEmpty(ip)) {
            return false;
        }
        int ret = StreamJNI.getInstance().setVolume(ip, mic_enable, mic_gain, spi_enable, spi_gain, phone_enable, phone_gain);
        return checkRet(ret);
    }

    /**
     * 重置所有
     */
    public void resetAll(String ip, String sn, StreamNetCallBack.OnSetListener onResetAllListener) {
        this.onResetAllListener = onResetAllListener;
        // Reset is sent as control action 109. A native result comes back through handler case 109
        // to this listener.
        if (!control(ip, 109)) {
            //失败，直接回调失败结果
            this.onResetAllListener.OnSet(109, ip, -10, sn);
        }
    }

    /**
     * 恢复出厂
     */
    public void resetFactory(String ip, String sn, StreamNetCallBack.OnSetListener onResetFactoryListener) {
        this.onResetFactoryListener = onResetFactoryListener;
        // Factory reset uses control action 110, and results go through handler case 110.
        if (!control(ip, 110)) {
            //失败，直接回调失败结果
            this.onResetFactoryListener.OnSet(110, ip, -10, sn);
        }
    }

    /**
     * 开启音量表
     */
    public void startVumeter(String ip, StreamNetCallBack.OnSetListener onVumeterListener) {
        this.onVumeterListener = onVumeterListener;
        // The return value is ignored. Meter readings arrive as type 205, forwarded with their
        // status to onVumeterListener.
        control(ip, 121);
    }

    /**
     * 关闭音量表
     */
    public void stopVumeter(String ip) {
        // The listener is cleared before action 122 is sent, so type 205 messages still in flight
        // are dropped by the handler.
        this.onVumeterListener = null;
        control(ip, 122);
    }

    /**
     * 硬盘测试
     */
    public void startDiskTest(String ip, String sn, StreamNetCallBack.OnRateDiskTestListener onRateDiskTestListener) {
        // Unlike the other wrappers, the listener is stored only when the command is accepted. A
        // rejection goes straight to the argument with NmdRateDiskTest(-10), without the 0-to-2
        // remap.
        if (!control(ip, 113)) {
            onRateDiskTestListener.OnRateDiskTest(113, ip, new NmdRateDiskTest(-10), sn);
        } else {
            this.onRateDiskTestListener = onRateDiskTestListener;
        }
    }

    /**
     * 停止硬盘测试
     */
    public boolean stopDiskTest(String ip) {
        return control(ip, 114);
    }

    /**
     * 格式化硬盘
     */
    public void formatDisk(String ip, String sn, int cmd, StreamNetCallBack.OnRateFormatDiskListener onRateFormatDiskListener) {
        this.onRateFormatDiskListener = onRateFormatDiskListener;
        // cmd is sent as the control action itself. With 117 the later handler result is marked as
        // format type 1, while 112 leaves it unmarked.
        if (!control(ip, cmd)) {
            this.onRateFormatDiskListener.OnRateFormatDisk(ip, new NmdRateFormatDisk(-10), sn);
        }
    }


    /**
     * 简单的一些控制，没有特别的参数，主要用于统一进行监听与回调控制
     */
    public void control(String ip, int action, String sn, StreamNetCallBack.OnSetListener onControlListener) {
        this.onControlListener = onControlListener;
        // action doubles as the failure callback type. Success results are routed by action number
        // in the handler, so only actions in the shared control group reach this listener.
        if (!control(ip, action)) {
            //失败，直接回调失败结果
            this.onControlListener.OnSet(action, ip, -10, sn);
        }
    }

    /**
     * 简单的一些控制，没有特别的参数，主要用于统一进行监听与回调控制
     */
    public boolean control(String ip, int action) {
        if (TextUtils.isEmpty(ip)) {
            return false;
        }
        // Shared path for the parameterless actions used by the wrappers in this class.
        int ret = StreamJNI.getInstance().control(ip, action);
        return checkRet(ret);
    }

    public boolean upgrade(String ip, String url, int status, String sn) {
        if (TextUtils.isEmpty(ip)) {
            return false;
        }

        // Null url and sn become "". Progress later comes back as type 111.
        int ret = StreamJNI.getInstance().upgrade(ip, checkString(url), status, checkString(sn));
        return checkRet(ret);
    }

    public boolean setFirstOver(String ip, String bindKey, int boxId, String serverAuth, int serviceType, String serviceName, String auth) {

        if (TextUtils.isEmpty(ip)) {
            return false;
        }

        // serviceName is passed without checkString, unlike the other strings.
        int ret = StreamJNI.getInstance().setFirstOver(ip, checkString(bindKey), boxId, checkString(serverAuth), serviceType, serviceName, checkString(auth));
        return checkRet(ret);
    }

    public boolean setColor(String ip, String sn, int box_id, int box_brightness, int box_contrast, int box_saturation, StreamNetCallBack.OnSetListener onControlListener) {

        // Requires a listener and a non-empty sn, and ip is never used. Native code is addressed
        // by sn here, and no immediate failure callback is made.
        if (onControlListener == null || TextUtils.isEmpty(sn)) {
            return false;
        }
        this.onControlListener = onControlListener;
        int ret = StreamJNI.getInstance().setColor(sn, box_id, box_brightness, box_contrast, box_saturation);
        return checkRet(ret);
    }


    /**
     * Same sn-addressed pattern as setColor. file_type and rec_file_pre reach native code without
     * null conversion.
     */
    public boolean setRecord(String ip, String sn, int box_id, int rec_overwrite, int rec_split, int rec_stream_id, int rec_is_ts, String file_type, String rec_file_pre, StreamNetCallBack.OnSetListener onControlListener) {
        if (onControlListener == null || TextUtils.isEmpty(sn)) {
            return false;
        }
        this.onControlListener = onControlListener;
        int ret = StreamJNI.getInstance().setRecord(sn, box_id, rec_overwrite, rec_split, rec_stream_id, rec_is_ts, file_type, rec_file_pre);
        return checkRet(ret);
    }

    /**
     * Sn-addressed like setColor, and the shared onControlListener is replaced before the call.
     */
    public boolean setExt(String ip, String sn, int box_id, int ext_mode, int ext_resolution, int ext_fps, StreamNetCallBack.OnSetListener onControlListener) {
        if (onControlListener == null || TextUtils.isEmpty(sn)) {
            return false;
        }
        this.onControlListener = onControlListener;
        int ret = StreamJNI.getInstance().setExt(sn, box_id, ext_mode, ext_resolution, ext_fps);
        return checkRet(ret);
    }

    /**
     * ssid and password are passed as given, with no null conversion.
     */
    public boolean setSoftap(String ip, String sn, int box_id, int enabled, String ssid, String password, StreamNetCallBack.OnSetListener onControlListener) {
        if (onControlListener == null || TextUtils.isEmpty(sn)) {
            return false;
        }
        this.onControlListener = onControlListener;
        int ret = StreamJNI.getInstance().setSoftap(sn, box_id, enabled, ssid, password);
        return checkRet(ret);
    }

    /**
     * Replaces the shared control listener, then addresses the device by sn.
     */
    public boolean setAutoRec(String ip, String sn, int box_id, StreamNetCallBack.OnSetListener onControlListener) {
        if (onControlListener == null || TextUtils.isEmpty(sn)) {
            return false;
        }
        this.onControlListener = onControlListener;
        int ret = StreamJNI.getInstance().setAutoRec(sn, box_id);
        return checkRet(ret);
    }

    /**
     * 错误处理，根据错误码以及是否有监听，给监听回调
     */
    private boolean checkRet(int ret) {
        // Side effects happen on the calling thread. -1003 calls onInitListener, and -7 calls
        // onErrorLockListener. For example, ret -7 notifies the lock listener and returns false,
        // and only ret 0 returns true.
        if (ret == -1003) {
            if (onInitListener != null) {
                onInitListener.OnInit();
            }
        }
        if (ret == -7) {
            if (onErrorLockListener != null) {
                onErrorLockListener.OnNeedLock();
            }
        }
        return ret == 0;
    }

    /**
     * 底层事件回调，数据通过pReqData传入
     * macAddr:设备ip
     * callBackType:消息动作
     * pReqData:二进制数据
     * mac:采用sn号
     */
    @Override
    public synchronized void OnNmdCallBack(String macAddr, int callBackType, ByteBuffer pReqData, int extra, String mac, int id) {
        //已销毁时不再处理
        if (mHandler == null || onBoxInfoListeners == null || instance == null) {
            // Events are dropped once destroy has nulled the handler or instance, or when
            // onBoxInfoListeners is null.
            return;
        }
        // ip and sn go into every posted Bundle. Each case below adds at most a status, id or
        // parsed key.
        Bundle pData = new Bundle();
        pData.putString(KEY_IP, macAddr);
        pData.putString(KEY_SN, mac);
        switch (callBackType) {
            // Type 4 is ignored entirely.
            case 4:
                return;

            case 5:
                // Connecting and waiting notices are delivered on the native thread itself, not
                // through the handler.
                if (onBoxInfoListeners != null) {
                    for (StreamNetCallBack.OnBoxInfoListener onBoxInfoListener : onBoxInfoListeners) {
                        onBoxInfoListener.OnConnecting(macAddr, mac);
                    }
                }
                return;
            case 6:
                if (onBoxInfoListeners != null) {
                    for (StreamNetCallBack.OnBoxInfoListener onBoxInfoListener : onBoxInfoListeners) {
                        onBoxInfoListener.OnWaiting(macAddr, mac);
                    }
                }
                return;

            case 10:
            case 14:
            case 22:
                // The key is parsed here, while the native buffer is still valid, and only the
                // Serializable object is posted.
                NmdBoxKey boxKey = new NmdBoxKey(pReqData);
                pData.putSerializable(KEY_DATA_0, boxKey);
                break;
            case 11:
            case 12:
                // Lock and unlock results also carry the request id, so listeners can match them
                // to a send.
                pData.putInt(KEY_SEND_ID, id);
                pData.putInt(KEY_STATUS, ByteBufferUtils.getInt(pReqData));
                break;
            case 20:
            case 106:
            case 116:
                // Posted with only ip and sn. The handler then ignores these types.
                break;
            case 13:
            case 15:
            case 19:
            case 21:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 107:
            case 108:
            case 109:
            case 110:
            case 111:
            case 112:
            case 113:
            case 114:
            case 115:
            case 117:
            case 125:
            case 131:
            case 133:
            case 162:
            case 163:
            case 205:
            case 206:
                // Each of these types carries a single int status, read from the buffer with
                // ByteBufferUtils.getInt.
                pData.putInt(KEY_STATUS, ByteBufferUtils.getInt(pReqData));
                break;
            case 7:
                // Info, status and setting events are parsed and delivered directly to every
                // box-info listener on this thread. The boolean is false for the partial types 8
                // and 9, and true for the full types 201 and 202.
                NmdBoxInfo nmdBoxInfo = new NmdBoxInfo(pReqData);
                for (StreamNetCallBack.OnBoxInfoListener onBoxInfoListener : onBoxInfoListeners) {
                    onBoxInfoListener.OnBoxInfo(macAddr, nmdBoxInfo, mac);
                }
                return;
            case 8:
                NmdBoxStatus status = new NmdBoxStatus(pReqData);
                for (StreamNetCallBack.OnBoxInfoListener onBoxInfoListener : onBoxInfoListeners) {
                    onBoxInfoListener.OnBoxStatusInfo(macAddr, status, false, mac);
                }
                return;
            case 9:
                NmdBoxSetting boxSetting = new NmdBoxSetting(pReqData);
                for (StreamNetCallBack.OnBoxInfoListener onBoxInfoListener : onBoxInfoListeners) {
                    onBoxInfoListener.OnBoxSettingInfo(macAddr, boxSetting, false, mac);
                }
                return;
            case 202:
                NmdBoxSetting boxSettingAll = new NmdBoxSetting(pReqData);
                for (StreamNetCallBack.OnBoxInfoListener onBoxInfoListener : onBoxInfoListeners) {
                    onBoxInfoListener.OnBoxSettingInfo(macAddr, boxSettingAll, true, mac);
                }
                return;
            case 201:
                NmdBoxStatus statusAll = new NmdBoxStatus(pReqData);
                for (StreamNetCallBack.OnBoxInfoListener onBoxInfoListener : onBoxInfoListeners) {
                    onBoxInfoListener.OnBoxStatusInfo(macAddr, statusAll, true, mac);
                }
                return;
            case 204://设备上线
                // A device coming online builds info, status and setting objects from the same
                // buffer and hands all three to OnLine together.
                NmdBoxInfo boxInfo = new NmdBoxInfo(pReqData);
                NmdBoxStatus onLineStatus = new NmdBoxStatus(pReqData);
                NmdBoxSetting onLineSetting = new NmdBoxSetting(pReqData);
                for (StreamNetCallBack.OnBoxInfoListener onBoxInfoListener : onBoxInfoListeners) {
                    onBoxInfoListener.OnLine(macAddr, mac, boxInfo, onLineStatus, onLineSetting);
                }
                return;
            case 203:
                //按sn缓存进度信息
                if (boxRates.containsKey(mac)) {
                    boxRates.get(mac).update(pReqData);
                } else {
                    boxRates.put(mac, new NmdBoxRate(pReqData));
                }
                break;
            default:
                // Unlisted types are still posted with only ip and sn. The handler's default case
                // then drops them.
                break;
        }
        if (mHandler != null) {
            // The Message carries the callback type as what. This moves delivery from the native
            // thread to mHandler's Looper thread.
            Message message = new Message();
            message.what = callBackType;
            message.setData(pData);
            mHandler.sendMessage(message);
        }
    }

    public boolean startRecord(String ip) {
        // Results come back as type 102 to onRecordStartListener, which this method does not set.
        return control(ip, 102);
    }

    public boolean stopRecord(String ip) {
        return control(ip, 103);
    }

    public boolean startLiving(String ip) {
        // Results return as type 104 to onLivingStartListener, which must be set elsewhere.
        return control(ip, 104);
    }

    public boolean stopLiving(String ip) {
        return control(ip, 105);
    }

    /**
     * null 转为空字符串
     */
    private String checkString(String string) {
        // Null becomes "" so the native calls always receive a String object.
        return string == null ? "" : string;
    }
}
