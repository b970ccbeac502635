/*
 * Edits a box's date, time and time zone. selectTime opens a time picker at the box's own clock,
 * and the chosen Calendar returns through the handler as MSG_SET_DEVICE_DATE_AND_TIME. save sends
 * the setting over the stream SDK and, after the reply, schedules a MSG_GET_SETTING_CURRENT_TIME
 * refresh. Refresh messages are kept to at most one pending: each schedule first removes the
 * previous one, and save cancels any pending refresh before sending. The picker is destroyed when
 * the activity finishes or is destroyed.
 */
package com.lanlefen.ultrastream.ui.biz;

import android.os.Bundle;
import android.os.Message;

import com.lanlefen.nlib.utils.DateUtil;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.streamsdk.api.StreamNetCallBack;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxDate;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxSetting;
import com.lanlefen.streamsdk.biz.net.StreamNet;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.entity.BoxEntity;
import com.lanlefen.ultrastream.ui.activity.BaseActivity;
import com.lanlefen.ultrastream.ui.view.dialog.TimeSelectorDialog;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * 日期和时间设置
 */
public class BizSettingGeneralDate extends BizSettingBase {
    public final static String FORMAT_DISPLAY_YYYY_MM_DD_HH_MM = "yyyy/MM/dd HH:mm";
    /**
     * Bundle key under which the picked Calendar travels in the MSG_SET_DEVICE_DATE_AND_TIME
     * message.
     */
    public final static String KEY_SET_DEVICE_DATE_AND_TIME = "key.set.device.date&time";

    public static final int MSG_SET_DEVICE_DATE_AND_TIME = 2000;
    public static final int MSG_GET_SETTING_CURRENT_TIME = 2001;

    /**
     * A refresh 4 seconds after a save reply; the 15-second value is for callers that poll less
     * often.
     */
    public final static int GET_CURRENT_SHORT_DELAY_TIME = 4*1000;
    public final static int GET_CURRENT_LONG_DELAY_TIME = 15*1000;
    private TimeSelectorDialog timeSelectDialog;

    public BizSettingGeneralDate(BaseActivity activity){
        super(activity);
    }

    public void selectTime(NmdBoxDate nmdBoxDate) {
        // The picker and its callback are created once and reused; later calls only show it again
        // with new values.
        if (timeSelectDialog == null) {
            timeSelectDialog = new TimeSelectorDialog(mContext);
            timeSelectDialog.setOnTimeSelectorCallBack(new TimeSelectorDialog.OnTimeSelectorCallBack() {
                @Override
                public void OnTimeSelect(Calendar calendar) {
                    Message message = new Message();
                    message.what = MSG_SET_DEVICE_DATE_AND_TIME;
                    Bundle args = new Bundle();
                    args.putSerializable(KEY_SET_DEVICE_DATE_AND_TIME, calendar);
                    message.setData(args);
                    mHandler.sendMessage(message);
                }
            });
        }

        // The box's time string is parsed in the box's own zone, so the picker shows the box's
        // wall-clock time rather than the phone's.
        TimeZone tz = TimeZone.getTimeZone(nmdBoxDate.getTimeZone());
        long displayTimeInMilles = DateUtil.formatString2TimeMs(nmdBoxDate.getCurrentTime(),
                "yyyy-MM-dd HH:mm:ss", tz);
        timeSelectDialog.show(DateUtil.currentMilles2Calendar(tz, displayTimeInMilles));
    }

    public NmdBoxDate getNmdBoxDate() {
        BoxEntity boxEntity = getBoxEntityCache();
        if (boxEntity != null) {
            NmdBoxSetting nmdBoxSetting = boxEntity.getInfosetting();
            if (nmdBoxSetting != null && nmdBoxSetting.getDate() != null) {
                return nmdBoxSetting.getDate();
            }
        }
        // With no cached date setting, the fallback is auto time on, with the phone's current time
        // and default zone.
        NmdBoxDate nmdBoxDate = new NmdBoxDate();
        nmdBoxDate.setAutoTime(1);
        nmdBoxDate.setCurrentTime(DateUtil.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"));
        nmdBoxDate.setTimeZone(TimeZone.getDefault().getID());
        return nmdBoxDate;
    }

    /**
     * 保存设置
     */
    public boolean save(NmdBoxDate nmdBoxDate) {
        // A null setting posts result code 15 as a success and returns false, and nothing is sent.
        if (nmdBoxDate == null) {
            sendMessageNetResultSuccess(15);
            return false;
        }
        // A pending refresh is cancelled so it cannot overwrite the state while the save is in
        // flight.
        removeGetCurrentTimeMsg();

        String datatime = nmdBoxDate.getCurrentTime();
        // 秒重置为00
        datatime = datatime.substring(0, datatime.lastIndexOf(":") + 1) + "00";
        LogUtil.d("  " + datatime + "   " + nmdBoxDate.getAutoTime() + "   " + nmdBoxDate.getTimeZone());
        showWaitDialog(getString(R.string.setting_loading));
        // Returns whether the SDK accepted the request; the success or failure result comes later
        // through the callback.
        return StreamNet.getInstance().setDate(getOnlineIp(), getSN(), nmdBoxDate.getAutoTime(), datatime,
                nmdBoxDate.getTimeZone(), new StreamNetCallBack.OnSetListener() {
                    @Override
                    public void OnSet(int what, String ip, int status, String sn) {
                        // Replies from other boxes are ignored, so the wait dialog stays until
                        // this box answers.
                        if (checkIpAndSN(ip, sn)) {
                            hideWaitDialog();
                            // 移除监听接口
                            StreamNet.getInstance().setOnSetDateListener(null);
                            if(status == 0) {
                                sendMessageNetResultSuccess(what);
                            }else{
                                sendMessageNetResultError(what, status);
                            }
                            // 延时再获取日期和时间信息
                            sendGetCurrentTimeMsg(GET_CURRENT_SHORT_DELAY_TIME);
                        }
                    }
                });
    }

    // 获取当前时间信息
    public void sendGetCurrentTimeMsg(int delayTime) {
        sendGetCurrentTimeMsg(delayTime, false);
    }

    /**
     * 若要立即获取，延时时间设置为0
     * @param delayTime 延时
     * @param needDismissDialog 是否需要关闭对话框
     */
    public void sendGetCurrentTimeMsg(int delayTime, boolean needDismissDialog) {
        // Any queued refresh is removed first, so repeated calls delay the refresh rather than
        // stack it.
        removeGetCurrentTimeMsg();
        Message message = new Message();
        message.what = MSG_GET_SETTING_CURRENT_TIME;
        // The handler receives the dismiss flag as a Boolean in obj; a delay of 0 refreshes as
        // soon as the handler runs.
        message.obj = needDismissDialog;
        mHandler.sendMessageDelayed(message, delayTime);
    }

    public void removeGetCurrentTimeMsg() {
        mHandler.removeMessages(MSG_GET_SETTING_CURRENT_TIME);
    }

    @Override
    public void onPauseActivityIsFinishing() {
        super.onPauseActivityIsFinishing();
        dismissTimeSelDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissTimeSelDialog();
    }

    /**
     * Safe to call repeatedly; the null check and reset make a second call a no-op.
     */
    public void dismissTimeSelDialog(){
        if (timeSelectDialog != null) {
            timeSelectDialog.onDestroy();
            timeSelectDialog = null;
        }
    }
}
