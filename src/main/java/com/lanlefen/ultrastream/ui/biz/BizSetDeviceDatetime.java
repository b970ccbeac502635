/*
 * Sets a box's date and time. It opens a time picker at the box's own clock and posts the picked
 * Calendar to mHandler. It can also build a date object from the phone's clock. It then moves to
 * the next setup screen with the box name and passcode taken from the starting intent.
 */
package com.lanlefen.ultrastream.ui.biz;

import android.os.Bundle;
import android.os.Message;

import com.lanlefen.nlib.utils.DateUtil;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxDate;
import com.lanlefen.ultrastream.ui.activity.BaseActivity;
import com.lanlefen.ultrastream.ui.view.dialog.TimeSelectorDialog;
import com.lanlefen.ultrastream.utils.UIHelp;

import java.util.Calendar;
import java.util.TimeZone;

public class BizSetDeviceDatetime extends BizSettingBase {
    public static final int MSG_SET_DEVICE_DATE_AND_TIME = 2000;
    public static final String FORMAT_DISPLAY_YYYY_MM_DD_HH_MM = "yyyy/MM/dd HH:mm";
    private TimeSelectorDialog timeSelectDialog;
    public static final String KEY_SET_DEVICE_DATE_AND_TIME = "key.set.device.date&time";
    private String boxName;
    private String passCode;

    public BizSetDeviceDatetime(BaseActivity mContext) {
        super(mContext);
        boxName = mContext.getIntent().getStringExtra("boxname");
        passCode = mContext.getIntent().getStringExtra("password");
    }

    public void goToSetDeviceToUseActivity(int sysTimeMillis, String sysDate, String romanceSefault) {
        UIHelp.goToSetDeviceToUseActivity(mContext, boxId, boxName, passCode, sysTimeMillis, sysDate, romanceSefault);
    }

    /**
     * The dialog and its callback are built once and reused. The box time string is parsed as
     * "yyyy-MM-dd HH:mm:ss" in the box's own zone, so the picker opens at the box's wall-clock
     * time, not the phone's.
     */
    public void selectTime(NmdBoxDate date) {
        if (timeSelectDialog == null) {
            timeSelectDialog = new TimeSelectorDialog(mContext);
            timeSelectDialog.setOnTimeSelectorCallBack(new TimeSelectorDialog.OnTimeSelectorCallBack() {
                @Override
                public void OnTimeSelect(Calendar calendar) {
                    // The picked Calendar travels in the message Bundle under
                    // KEY_SET_DEVICE_DATE_AND_TIME.
                    Message message = new Message();
                    message.what = MSG_SET_DEVICE_DATE_AND_TIME;
                    Bundle data = new Bundle();
                    data.putSerializable(KEY_SET_DEVICE_DATE_AND_TIME, calendar);
                    message.setData(data);
                    mHandler.sendMessage(message);
                }
            });
        }
        TimeZone timeZone = TimeZone.getTimeZone(date.getTimeZone());
        long parse = DateUtil.formatString2TimeMs(date.getCurrentTime(), "yyyy-MM-dd HH:mm:ss", timeZone);
        timeSelectDialog.show(DateUtil.currentMilles2Calendar(timeZone, parse));

    }

    public NmdBoxDate getNmdBoxDate() {
        // Automatic time on, the phone's current time in the format selectTime parses, and the
        // phone's default zone id.
        NmdBoxDate nmdBoxDate = new NmdBoxDate();
        nmdBoxDate.setAutoTime(1);
        nmdBoxDate.setCurrentTime(DateUtil.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"));
        nmdBoxDate.setTimeZone(TimeZone.getDefault().getID());
        return nmdBoxDate;
    }

    @Override
    public void onPauseActivityIsFinishing() {
        super.onPauseActivityIsFinishing();
        dimissTimeSelDialog();
    }


    /**
     * Clearing the field makes a later selectTime build a new dialog.
     */
    public void dimissTimeSelDialog() {
        if (timeSelectDialog != null) {
            timeSelectDialog.onDestroy();
            timeSelectDialog = null;
        }
    }
}
