/*
 * Runs a box's first-time setup and sends it the server name, the password and the date settings.
 * On the box's reply it either stores the returned key or reports an error. startToUse registers a
 * password listener on the StreamNet singleton before calling setFirstOver. A reply whose IP
 * matches this box clears that listener again. The date comes either from the phone's own clock or
 * from the caller's values, and its seconds are always replaced with "00".
 */
package com.lanlefen.ultrastream.ui.biz;

import android.text.TextUtils;

import com.lanlefen.nlib.utils.DateUtil;
import com.lanlefen.nlib.utils.GsonUtil;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.nlib.utils.MD5;
import com.lanlefen.streamsdk.api.StreamNetCallBack;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxDate;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxKey;
import com.lanlefen.streamsdk.biz.net.StreamNet;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.dao.BoxDao;
import com.lanlefen.ultrastream.ui.activity.BaseActivity;
import com.lanlefen.ultrastream.utils.UIHelp;

import java.util.TimeZone;

public class BizSetDeviceToUse extends BizSettingBase {

    public BizSetDeviceToUse(BaseActivity self) {
        super(self);
    }

    /**
     * Describes the phone's clock: auto-time is set to 1, the current local time is formatted as
     * "yyyy-MM-dd HH:mm:ss", and the default time zone ID is used.
     */
    private NmdBoxDate getNmdBoxDate() {
        NmdBoxDate nmdBoxDate = new NmdBoxDate();
        nmdBoxDate.setAutoTime(1);
        String currentDate = DateUtil.getCurrentDateTime("yyyy-MM-dd HH:mm:ss");
        nmdBoxDate.setCurrentTime(currentDate);
        TimeZone tz1 = TimeZone.getDefault();
        nmdBoxDate.setTimeZone(tz1.getID());
        return nmdBoxDate;
    }

    public void startToUse(String serverName, final String pwd, int isAutoTime , String timeString ,String zoneId) {
        showWaitDialog(getString(R.string.setting_loading));
        // Replies for other IPs are ignored and leave this listener in place. Only a reply for
        // getOnlineIp() hides the wait dialog and unregisters it.
        StreamNet.getInstance().setOnSetPassWordListener(new StreamNetCallBack.OnSetPassWordListener() {
            @Override
            public void OnPassWord(String onlineIP, NmdBoxKey boxKey , String extra) {
                if (getOnlineIp().equals(onlineIP)) {
                    hideWaitDialog();
                    StreamNet.getInstance().setOnSetPassWordListener(null);
                    // A data value of 0 means success: the server name, the plain password and the
                    // returned key are saved for boxId before the use-device screen opens. Any
                    // other value is reported as error 101 with that value.
                    if (boxKey.getData() == 0) {
                        BoxDao boxDao = BoxDao.getDao();
                        boxDao.updateBoxInitSuccessInfoById(boxId, serverName, pwd, boxKey.getKey());
                        UIHelp.goToUseDeviceActivity(mContext, boxId, 0, true);
                    } else {
                        LogUtil.e("boxKey.getData()" + boxKey.getData());

                        sendMessageNetResultError(101, boxKey.getData());
                    }
                }
            }
        });
        NmdBoxDate nmdBoxDate;
        // If timeString is empty or "0", the phone's clock is used, and isAutoTime and zoneId are
        // then ignored.
        if(TextUtils.isEmpty(timeString) || "0".equals(timeString) ){
            nmdBoxDate = getNmdBoxDate();
        }else{
            nmdBoxDate = new NmdBoxDate();
            nmdBoxDate.setAutoTime(isAutoTime);
            nmdBoxDate.setCurrentTime(timeString);
            nmdBoxDate.setTimeZone(zoneId);
        }
        // seconds are always sent as "00"
        String curTime = nmdBoxDate.getCurrentTime();
        // The text is cut after its last colon, so "12:34:56" becomes "12:34:" and then
        // "12:34:00". If there is no colon, lastIndexOf returns -1, the cut is empty, and only
        // "00" is sent.
        String s = curTime.substring(0 , curTime.lastIndexOf(":") + 1);
        nmdBoxDate.setCurrentTime(s + "00");
        LogUtil.localLog(getOnlineIp() + " | " + serverName + "  " + GsonUtil.toJson(nmdBoxDate));
        // The password flag is 0 for an empty password and 1 otherwise. The MD5 of pwd is sent in
        // both cases.
        boolean ret = StreamNet.getInstance().setFirstOver(getOnlineIp(), serverName, TextUtils.isEmpty(pwd) == true ? 0 : 1,
                MD5.getMD5Code(pwd), nmdBoxDate.getAutoTime(), nmdBoxDate.getCurrentTime(), nmdBoxDate.getTimeZone());
        // A false return means the request was never sent, so the code reports the local error
        // -1006 under code 101.
        if (!ret) {
            hideWaitDialog();
            LogUtil.e("StreamNetConstant.RET_ERR_LOCAL");
            sendMessageNetResultError(101, -1006);
        }
    }

}
