/*
 * Declares the listener interfaces that a caller implements to receive box results: lock events,
 * SDK initialisation, authentication and password setting, box info, status and settings, the
 * outcome of a setting, and rate beans for recording, living, upgrade, upgrade check, disk format,
 * disk test and living test. It holds no state and no code of its own. Most callbacks name the box
 * by its serial number `sn` and pass a `msg` string next to the decoded bean, so one
 * implementation can route results from several boxes.
 */
package com.lanlefen.streamsdk.api;

import com.lanlefen.streamsdk.bean.boxinfo.NmdBoxInfo;
import com.lanlefen.streamsdk.bean.boxrate.NmdRateCheckUpgrade;
import com.lanlefen.streamsdk.bean.boxrate.NmdRateDiskTest;
import com.lanlefen.streamsdk.bean.boxrate.NmdRateFormatDisk;
import com.lanlefen.streamsdk.bean.boxrate.NmdRateLiving;
import com.lanlefen.streamsdk.bean.boxrate.NmdRateLivingTest;
import com.lanlefen.streamsdk.bean.boxrate.NmdRateRecord;
import com.lanlefen.streamsdk.bean.boxrate.NmdRateUpgrade;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxKey;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxSetting;
import com.lanlefen.streamsdk.bean.boxstatus.NmdBoxStatus;

/**
 * @class StreamNetCallBack
 * @brief 返回回调类
 */
public class StreamNetCallBack {
    /**
     * @brief Box检测到需要上锁的回调方法
     */
    public interface OnErrorLockListener {
        /**
         * Takes no arguments, so an implementation learns only that the event fired, not which box
         * raised it.
         */
        void OnNeedLock();
    }
    
    /**
     * @brief box检测到有效的上锁编码的回调方法
     */
    public interface OnLockListener {
        /**
         * Unlike the other callbacks here, the serial number comes third, after the int `id` and
         * `time` values.
         */
        void OnResult(int id, int time, String sn, int code, String msg);
    }

    /**
     * SDK 初始化 MagicBox 完成的回调方法
     */
    public interface OnInitListener {
        void OnInit();
    }

    /**
     * OnAuth and OnPassWord share the same (sn, NmdBoxKey, msg) shape, so one handler body can
     * serve both.
     */
    public interface OnAuthListener {
        void OnAuth(String sn, NmdBoxKey key, String msg);
    }

    public interface OnSetPassWordListener {
        void OnPassWord(String sn, NmdBoxKey key, String msg);
    }

    /**
     * @brief 获取Box信息的回调方法
     */
    public interface OnBoxInfoListener {
        /**
         * Box在线后回调返回信息
         *
         * @param sn         Box Sn
         * @param playerName 播放器名称
         * @param box        Box 信息
         * @param status     Box 状态
         * @param setting    Box 设置
         */
        void OnLine(String sn, String playerName, NmdBoxInfo box, NmdBoxStatus status, NmdBoxSetting setting);


        /**
         * OnConnecting and OnWaiting carry only the serial number and player name, with no box
         * beans.
         */
        void OnConnecting(String sn, String playerName);

        void OnWaiting(String sn, String playerName);

        /**
         * OnBoxStatusInfo and OnBoxSettingInfo pair their bean with a boolean `states` flag, while
         * OnBoxInfo below has no such flag.
         */
        void OnBoxStatusInfo(String sn, NmdBoxStatus box, boolean states, String msg);

        void OnBoxSettingInfo(String sn, NmdBoxSetting box, boolean states, String msg);

        void OnBoxInfo(String sn, NmdBoxInfo box, String msg);
    }

    /**
     * @brief 获取设置结果回调方法
     */
    public interface OnSetListener {
        /**
         * 获取设置结果
         *
         * @param states 设置结果状态
         * @param sn     设置的SN
         * @param code   错误码
         * @param msg    错误信息
         */
        void OnSet(int states, String sn, int code, String msg);
    }

    /**
     * @brief 获取录制速率的回调方法
     */
    public interface OnRateRecordListener {
        /**
         * Each rate listener follows the same (sn, rate bean, msg) pattern, and only the bean type
         * differs.
         */
        void OnRateRecord(String sn, NmdRateRecord rate, String msg);
    }

    /**
     * @brief 获取直播速率的回调方法
     */
    public interface OnRateLivingListener {
        void OnRateLiving(String sn, NmdRateLiving rate, String msg);
    }

    public interface OnRateUpgradeListener {
        void OnRateUpgrade(String sn, NmdRateUpgrade rate, String msg);
    }

    public interface OnRateCheckUpgradeListener {
        void OnRateCheckUpgrade(String sn, NmdRateCheckUpgrade rate, String msg);
    }

    public interface OnRateFormatDiskListener {
        void OnRateFormatDisk(String sn, NmdRateFormatDisk rate, String msg);
    }

    public interface OnRateDiskTestListener {
        /**
         * OnRateDiskTest and OnRateLivingTest add a leading int `state` that the other rate
         * listeners lack.
         */
        void OnRateDiskTest(int state, String sn, NmdRateDiskTest rate, String msg);
    }

    public interface OnRateLivingTestListener {
        void OnRateLivingTest(int state, String sn, NmdRateLivingTest rate, String msg);
    }
}
