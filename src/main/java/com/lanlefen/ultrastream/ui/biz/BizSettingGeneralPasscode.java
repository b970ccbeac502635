/*
 * Runs the open, change and close passcode flows as a step counter. Each accepted entry increments
 * step and posts MSG_UPDATE_VIEW_BY_STEP so the screen moves to the next prompt, and most errors
 * reset step to 0. Entries are checked against the box's stored password from getBox and against
 * the cached lastPasscode. The final entry goes to netPassCode, which sends the MD5 of the
 * passcode to the device and, on success, stores the new auth data through BoxDao. devicePwdKey is
 * non-empty only while that request is outstanding, and onReceive uses it to swallow
 * password-change broadcasts during that window.
 */
package com.lanlefen.ultrastream.ui.biz;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.nlib.utils.MD5;
import com.lanlefen.streamsdk.api.StreamNetCallBack;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxKey;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxSetting;
import com.lanlefen.streamsdk.biz.net.StreamNet;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.dao.BoxDao;
import com.lanlefen.ultrastream.db.entity.BoxEntity;
import com.lanlefen.ultrastream.ui.activity.BaseActivity;

/***
 * 设置密码
 *
 */
public class BizSettingGeneralPasscode extends BizSettingBase {

    public static final int MSG_UPDATE_VIEW_BY_STEP = 2000;

    /**
     * 缓存上一次输入密码
     */
    private String lastPasscode;
    /**
     * Per flow: open uses 0 for the new passcode and 1 for the confirmation. Change uses 0 for the
     * old passcode, 1 for the new one and 2 for the confirmation.
     */
    private int step = 0;
    private String devicePwdKey = "";

    public BizSettingGeneralPasscode(BaseActivity host) {
        super(host);
    }

    public void closePassCode(String passcode) {
        BoxEntity boxEntity = getBox();
        if (boxEntity == null) return;
        // Closing needs the currently stored password. A mismatch reports -1 and resets step to 0.
        if (!boxEntity.getPassword().equals(passcode)) {
            sendErrorPasscodeMSG(-1);
            return;
        }
        setPassCodeNet(getOnlineIp(), false, passcode);
    }

    public void openPassCode(String passcode) {
        if (getStep() == 0) {
            /***先输入要更改的密码*/
            saveSetPassCode(passcode);
        } else if (getStep() == 1) {
            /***再次输入,输入验证*/
            if (!lastPasscode.equals(passcode)) {
                /***两次输入密码不一致*/
                sendErrorPasscodeMSG(-1004);
                // A confirmation mismatch reports -1004 through sendErrorPasscodeMSG, which sends
                // the user back to step 0 to enter the new passcode again.
                return;
            }
            /***去设置密码*/
            setPassCodeNet(getOnlineIp(), true, passcode);
        }
    }

    /***
     * 修改密码
     * @param passcode
     */
    public void changePassCode(String passcode) {
        BoxEntity boxEntity = getBox();
        if (boxEntity == null) return;
        if (getStep() == 0) {
            /***先输入原来的密码的密码*/
            if (boxEntity.getPassword().equals(passcode)) {
                // The old passcode matched, so step goes from 0 to 1 and the view asks for the new
                // passcode.
                sendUpDatePasscodeMSG();
            } else {
                /***密码错误-1*/
                sendErrorPasscodeMSG(-1);
            }
        } else if (getStep() == 1) {
            /***再次输入,输入新的密码*/
            if (boxEntity.getPassword().equals(passcode)) {
                // A new passcode equal to the old one is rejected with status 1. step stays at 1,
                // so the user is asked for a new passcode again.
                sendMessageNetResultError(14, 1);
                return;
            }
            saveSetPassCode(passcode);
        } else if (getStep() == 2) {
            /***再次输入,输入新的密码*/
            if (!lastPasscode.equals(passcode)) {
                // Unlike the open flow, this does not restart at 0. step drops from 2 to 1, so
                // only the new passcode and its confirmation are asked for again.
                step--;
                sendMessageNetResultError(14, -1004);
                return;
            }
            setPassCodeNet(getOnlineIp(), true, passcode);
        }
    }

    /***
     * 缓存设置密码
     * @param passcode
     */
    private void saveSetPassCode(String passcode) {
        lastPasscode = passcode;
        sendUpDatePasscodeMSG();
    }

    /***
     * 通知网络更改密码
     * @param onlineIp
     * @param passcode
     */
    private void setPassCodeNet(String onlineIp, boolean isOpen, String passcode) {
        // Maps the flag to the protocol value, 1 for open and 0 for close.
        netPassCode(onlineIp, isOpen ? 1 : 0, passcode);
    }


    private void netPassCode(String onlineIp, int opend, String passcode) {
        showWaitDialog(getString(R.string.setting_loading_general_passcode));
        // Setting devicePwdKey marks a request as in flight for onReceive. The device itself
        // receives the single MD5 of the passcode.
        devicePwdKey = MD5.getMD5Code(MD5.getMD5Code(passcode));
        StreamNet.getInstance().setPasswd(onlineIp, getSN(), opend, MD5.getMD5Code(passcode), new StreamNetCallBack.OnSetPassWordListener() {
            @Override
            public void OnPassWord(String onlineIp, NmdBoxKey nmdBoxKey, String SN) {
                StreamNet.getInstance().setOnSetPassWordListener(null);
                LogUtil.d(" pwd change ... " + nmdBoxKey.getData());
                if (nmdBoxKey.getData() == 0) {
                    // On success a closed passcode is stored as an empty password. The key
                    // returned by the device is saved either way.
                    BoxDao.getDao().updateAuthById(boxId, opend == 1 ? passcode : "", nmdBoxKey.getKey(), 1);
                    // The screen finishes and the wait dialog is hidden, both after 500 ms.
                    finishSelf(500);
                    hideWaitDialogDelayed(500);
                    devicePwdKey = "";
                } else {
                    // A non-zero result code is passed on as the error and resets step to 0.
                    sendErrorPasscodeMSG(nmdBoxKey.getData());
                    hideWaitDialog();
                    devicePwdKey = "";
                }
            }
        });
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!TextUtils.isEmpty(boxId) && boxId.equals(intent.getStringExtra("id"))
                && "com.lanlefen.streambox.setting_channged".equals(action)) {
            NmdBoxSetting settings = (NmdBoxSetting) intent.getExtras().getSerializable("infosetting");
            // While our own request is pending, a password-change broadcast is not handed to the
            // base class. Once devicePwdKey is cleared, such broadcasts reach super.onReceive
            // again.
            if (settings != null && settings.isSettingsPasswd() && settings.getPasswd() != null && !TextUtils.isEmpty(devicePwdKey)) {
                LogUtil.d(" pwd change ... do not deal");
                return;
            }
        }
        super.onReceive(context, intent);
    }

    private void sendErrorPasscodeMSG(int errorCode) {
        step = 0;
        sendMessageNetResultError(14, errorCode);
    }

    private void sendUpDatePasscodeMSG() {
        // step advances even when there is no handler; only the view update is skipped.
        step++;

        if (mHandler == null) return;
        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_VIEW_BY_STEP, 0);
    }

    public int getStep() {
        return step;
    }


}
