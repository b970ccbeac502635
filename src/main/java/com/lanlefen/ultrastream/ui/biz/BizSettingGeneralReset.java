/*
 * Handles two destructive device actions, reset to defaults and reboot, each in two stages.
 * resetAllConfig and rebootConfig only show a confirmation hint dialog tagged RESET_ALL or
 * RESET_REBOOT. resetAll and reboot perform the network request. Both result handlers treat status
 * 0 or 1 as success and return to the main activity with this boxId. Status -9 is explained from
 * the box's cached status (USB formatting, SD formatting or upgrading) with a warning dialog, or
 * falls back to the generic error.
 */
package com.lanlefen.ultrastream.ui.biz;

import com.lanlefen.streamsdk.api.StreamNetCallBack;
import com.lanlefen.streamsdk.bean.boxstatus.BoxStatus;
import com.lanlefen.streamsdk.bean.boxstatus.NmdBoxStatus;
import com.lanlefen.streamsdk.biz.net.StreamNet;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.ui.activity.BaseActivity;
import com.lanlefen.ultrastream.ui.view.dialog.HintDialogBean;
import com.lanlefen.ultrastream.utils.UIHelp;

/***
 * reset
 *
 */
public class BizSettingGeneralReset extends BizSettingBase {
    /**
     * These codes are the HintDialogBean ids that let the dialog handler tell the reset
     * confirmation, the reboot confirmation and the plain warning apart.
     */
    public static final String RESET_ALL = "biz.setting.general.reset.all";
    public static final String RESET_REBOOT = "biz.setting.general.reset.reboot";
    public static final String DIALOG_CODE_RESET_WORNING = "reset.worning";

    public BizSettingGeneralReset(BaseActivity host) {
        super(host);
    }

    /***
     * reset All
     */
    public void resetAllConfig() {
        // Only asks for confirmation; nothing is sent to the device until resetAll runs.
        HintDialogBean hint = new HintDialogBean(RESET_ALL, getString(R.string.setting_warning), getString(R.string.setting_reset_all));
        hint.setWarning(true);
        hint.setNo(getString(R.string.setting_close));
        hint.setYes(getString(R.string.setting_confirm));
        showHintDialog(hint);
    }

    /***
     * 恢复默认设置网络触发
     */
    public void resetAll() {
        showWaitDialog(getString(R.string.setting_reset_all_settings));
        StreamNet.getInstance().resetAll(getOnlineIp(), getSN(), new StreamNetCallBack.OnSetListener() {
            @Override
            public void OnSet(int what, String ip, int status, String serialNumber) {
                // Replies from another IP or serial number are ignored, and the listener stays
                // registered until a matching reply arrives.
                if (checkIpAndSN(ip, serialNumber)) {
                    StreamNet.getInstance().setOnResetAllListener(null);
                    // Both 0 and 1 count as accepted. For example, status 1 goes to the main
                    // activity exactly as 0 does.
                    if (status == 0 || status == 1) {

                        /***
                         * 跳转到主界面 默认选择第一个
                         */
                        UIHelp.goToMainActivity(mContext, "", boxId);
                    } else if (status == -9) {
                        // The busy reason comes from the cached box status, not from the reply.
                        // The three checks run in order, so USB formatting wins over SD formatting
                        // and over upgrading.
                        NmdBoxStatus boxStatus = getBoxEntityCache().getInfostatus();
                        if (BoxStatus.isFormatUsb(boxStatus.getStatus())) {
                            showWorning(getString(R.string.start_record_errbusy_title), getString(R.string.setting_format_retrepeat_content), true);
                        } else if (BoxStatus.isFormatSD(boxStatus.getStatus())) {
                            showWorning(getString(R.string.start_record_errbusy_title), getString(R.string.setting_sd_maybe_formatting), true);
                        } else if (BoxStatus.isUpgrade(boxStatus.getStatus())) {
                            showWorning(getString(R.string.start_record_errbusy_title), getString(R.string.device_in_update_ble), true);
                        } else {
                            sendMessageNetResultError(what, status);
                        }
                    } else {
                        sendMessageNetResultError(what, status);
                    }
                    // The wait dialog is closed for every matched reply, whether it succeeded or
                    // failed.
                    hideWaitDialog();
                }
            }
        });
    }


    /***
     * reboot config
     */
    public void rebootConfig() {
        HintDialogBean hint = new HintDialogBean(RESET_REBOOT, getString(R.string.setting_warning), getString(R.string.setting_reboot));
        hint.setWarning(true);
        hint.setNo(getString(R.string.setting_close));
        hint.setYes(getString(R.string.setting_confirm));
        showHintDialog(hint);
    }


    /***
     * 发送断电重启指令 & 等到回包
     */
    public void reboot() {
        // The listener is registered before the control command goes out, so a fast reply still
        // has a handler.
        StreamNet.getInstance().setOnRebootListener(new StreamNetCallBack.OnSetListener() {
            @Override
            public void OnSet(int what, String ip, int status, String serialNumber) {
                if (checkIpAndSN(ip, serialNumber)) {
                    StreamNet.getInstance().setOnRebootListener(null);
                    if (status == 0 || status == 1) {
                        UIHelp.goToMainActivity(mContext, "", boxId);
                    } else if (status == -9) {
                        NmdBoxStatus boxStatus = getBoxEntityCache().getInfostatus();
                        if (BoxStatus.isFormatUsb(boxStatus.getStatus())) {
                            showWorning(getString(R.string.start_record_errbusy_title), getString(R.string.setting_format_retrepeat_content), true);
                        } else if (BoxStatus.isFormatSD(boxStatus.getStatus())) {
                            showWorning(getString(R.string.start_record_errbusy_title), getString(R.string.setting_sd_maybe_formatting), true);
                        } else if (BoxStatus.isUpgrade(boxStatus.getStatus())) {
                            showWorning(getString(R.string.start_record_errbusy_title), getString(R.string.device_in_update_ble), true);
                        } else {
                            sendMessageNetResultError(what, status);
                        }
                    } else {
                        sendMessageNetResultError(what, status);
                    }
                    hideWaitDialog();
                }
            }
        });

        // control returning false means the command was not sent. In that case error -10 is posted
        // under code 108 and no wait dialog is shown.
        if (StreamNet.getInstance().control(getOnlineIp(), 108)) {
            showWaitDialog(getString(R.string.setting_reboot_title));
        } else {
            sendMessageNetResultError(108, -10);
        }
    }

    /**
     * Builds an information-only dialog with a "done" No label and an empty Yes label. isReal
     * switches on the warning styling.
     */
    public void showWorning(String title, String content, boolean isReal) {
        HintDialogBean hint = new HintDialogBean(DIALOG_CODE_RESET_WORNING, title, content);
        hint.setNo(getString(R.string.dialog_done));
        hint.setYes("");
        hint.setWarning(isReal);
        showHintDialog(hint);
    }
}
