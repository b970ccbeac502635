/*
 * Applies a box's soft-AP settings: AP on or off, SSID visibility, SSID and password. The
 * constructor keeps the box's current soft-AP settings so the screen can show them. setSoftap
 * sends the new values to the box's online address and reports success or failure with
 * sendMessageExecuteResult.
 */
package com.lanlefen.ultrastream.ui.biz;

import android.text.TextUtils;

import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.streamsdk.api.StreamNetCallBack;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxSoftAP;
import com.lanlefen.streamsdk.biz.net.StreamNet;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.entity.BoxEntity;
import com.lanlefen.ultrastream.ui.activity.BaseActivity;

public class BizSettingAp extends BizSettingBase {

    /**
     * Stays null when the constructor finds no box entity or no settings.
     */
    private NmdBoxSoftAP initSoftAp = null;

    public BizSettingAp(BaseActivity self) {
        super(self);
        if (boxEntity != null && boxEntity.getInfosetting() != null) {
            initSoftAp = boxEntity.getInfosetting().getSoftAP();
        }
    }

    public NmdBoxSoftAP getInitSoftAp() {
        return initSoftAp;
    }

    /**
     * With no cached box or an empty online IP, nothing is sent and the screen finishes with 0.
     */
    public void setSoftap(boolean isSoftAP, final boolean isVisible, String ssid, String pwd) {
        final BoxEntity boxEntity = getBoxEntityCache();
        if (boxEntity == null || TextUtils.isEmpty(boxEntity.getOnlineIp())) {
            finishSelf(0);
            return;
        }
        showWaitDialog(getString(R.string.setting_loading));
        //设置AP
        LogUtil.localLog("is_softap:" + isSoftAP + " is_visible:" + isVisible + " ssid:" + ssid);
        // The AP-on-boot and SSID-visible flags are sent as the switches show them.
        boolean ret = StreamNet.getInstance().setSoftap(boxEntity.getSerialnumber(), boxEntity.getOnlineIp(), isSoftAP ? 1 : 0, isVisible ? 1 : 0, ssid, pwd, new StreamNetCallBack.OnSetListener() {
            @Override
            public void OnSet(int what, String Ip, int status, String sn) {
                LogUtil.localLog("what:" + what + " ip:" + Ip + " status:" + status  + " sn:" + sn);
                // Replies from other boxes are ignored. A matching reply clears the control
                // listener and posts the result, and the wait dialog hides after 500 ms.
                if (checkIpAndSN(Ip, sn)) {
                    StreamNet.getInstance().setOnControlListener(null);
                    if (status != 0) {
                        sendMessageExecuteResult(false, what, status, 500L);
                    } else {
                        sendMessageExecuteResult(true, what, status, 500L);
                    }
                    hideWaitDialogDelayed(500L);
                }
            }
        });
        // A false return means the request never left the phone, so failure is posted with code 33
        // and status -10 after 10 ms.
        if (!ret) {
            sendMessageExecuteResult(false, 33, -10, 10L);
            hideWaitDialogDelayed(10L);
        }
    }
}
