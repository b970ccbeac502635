/*
 * Collects a passcode entered twice and checks that both entries match, reporting each step to
 * mHandler. The confirmed passcode is then passed on to the date and time screen.
 */
package com.lanlefen.ultrastream.ui.biz;

import android.os.Message;
import android.text.TextUtils;

import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.ui.activity.BaseActivity;
import com.lanlefen.ultrastream.ui.view.dialog.HintDialogBean;
import com.lanlefen.ultrastream.utils.UIHelp;

public class BizSetDevicePasscode extends BizSettingBase {
    public static final String SKIP = "biz.set.device.passcode.skip";
    public static final int MSG_CONFIRM_PASSCODE = 2000;
    public static final int MSG_CONFIRM_PASSCODE_ERROR = 2002;
    public static final int MSG_CONFIRM_PASSCODE_SUCCESS = 2003;
    private String passCode;
    private String boxName;

    public BizSetDevicePasscode(BaseActivity mContext) {
        super(mContext);
        boxName = mContext.getIntent().getStringExtra("boxname");
    }

    public boolean hasPassCode() {
        return !TextUtils.isEmpty(passCode);
    }

    /**
     * The first entry is stored and a confirmation is requested. A different second entry clears
     * it, so the next entry starts over; "1234" then "1243" gives an error. An equal second entry
     * is sent with MSG_CONFIRM_PASSCODE_SUCCESS.
     */
    public void setPassCode(String passCode) {
        if (TextUtils.isEmpty(this.passCode)) {
            this.passCode = passCode;
            mHandler.sendEmptyMessage(MSG_CONFIRM_PASSCODE);
        } else {
            if (!this.passCode.equals(passCode)) {
                this.passCode = null;
                mHandler.sendEmptyMessage(MSG_CONFIRM_PASSCODE_ERROR);
            } else {
                Message message = new Message();
                message.what = MSG_CONFIRM_PASSCODE_SUCCESS;
                message.obj = passCode;
                mHandler.sendMessage(message);
            }
        }

    }

    public void Skip() {
        showHintDialog(new HintDialogBean(SKIP, getString(R.string.skip), getString(R.string.skip_tip_text)));

    }

    /**
     * Resetting to empty makes hasPassCode false, so the next setPassCode counts as a first entry.
     */
    public void goToNextActivity(String passCode) {
        UIHelp.goToSetDeviceDateTimeActivity(mContext, boxId, boxName, passCode);
        this.passCode="";
    }
}
