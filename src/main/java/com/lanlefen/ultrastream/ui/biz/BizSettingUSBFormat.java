/*
 * Starts a USB disk format on the box and turns the box's asynchronous progress reports into
 * handler messages or warning dialogs. format() first checks that a disk is present and then
 * passes formatDiskListener to StreamNet. The listener ignores reports from any other box and
 * sends progress to mHandler as MSG_USB_FORMAT_PROGRESS with the percent in arg1. Error codes
 * become dialogs that share the USB_FORMAT_START_FAIL tag. onDestroy unregisters the listener from
 * StreamNet.
 */
package com.lanlefen.ultrastream.ui.biz;

import android.os.Message;

import com.lanlefen.nlib.utils.GsonUtil;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.streamsdk.api.StreamNetCallBack;
import com.lanlefen.streamsdk.bean.boxrate.NmdRateFormatDisk;
import com.lanlefen.streamsdk.bean.boxstatus.BoxStatus;
import com.lanlefen.streamsdk.bean.boxstatus.NmdBoxStatus;
import com.lanlefen.streamsdk.biz.net.StreamNet;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.entity.BoxEntity;
import com.lanlefen.ultrastream.ui.activity.BaseActivity;
import com.lanlefen.ultrastream.ui.view.dialog.HintDialogBean;

public class BizSettingUSBFormat extends BizSettingBase {
    public static final int MSG_USB_FORMAT_PROGRESS = 2000;
    private StreamNetCallBack.OnRateFormatDiskListener formatDiskListener = new StreamNetCallBack.OnRateFormatDiskListener() {
        @Override
        public void OnRateFormatDisk(String ip, NmdRateFormatDisk format, String sn) {
            // Reports whose ip or serial number does not match this screen's box are dropped.
            if (!checkIpAndSN(ip, sn)) {
                return;
            }
            LogUtil.d(GsonUtil.toJson(format));
            int result = format.getFormatDisk_Result();
            switch (result) {
                case 0:
                    // Result 0 is shown as complete, sending 100. Result 2 sends the box's own
                    // percent, and result 1 changes nothing on screen.
                    sendFormatProgressMSG(100);
                    break;
                case 1:
                    break;
                case 2:
                    sendFormatProgressMSG(format.getFormatDisk_Percent());
                    break;
                case -9:
                    // the box is busy; explain why based on its current status
                    NmdBoxStatus boxStatus = getBoxEntityCache().getInfostatus();
                    if (BoxStatus.isFormatDisk(boxStatus.getStatus())) {
                        showFormatWorning(R.string.start_record_errbusy_title, R.string.setting_format_retrepeat_content);
                    } else if (BoxStatus.isRecord(boxStatus.getStatus())) {
                        showFormatWorning(R.string.start_record_errbusy_title, R.string.start_record_errbusy_content);
                    } else if (BoxStatus.isDiskTest(boxStatus.getStatus())) {
                        showFormatWorning(R.string.usb_test_errbusy_title, R.string.usb_test_errbusy_content);
                    } else {
                        showFormatWorning(R.string.usb_test_errbusy_title, R.string.setting_format_errbusy_content);
                    }
                    break;
                case -5:
                    // checkFormat shows the removed-drive warning itself when the disk status is
                    // 0, so returning here avoids a second dialog. The disk-error dialog appears
                    // only when a disk is still reported.
                    if (!checkFormat()) {
                        return;
                    }
                    showFormatWorning(R.string.usb_test_errdisk_title, R.string.usb_test_errdisk_content);
                    break;
                default:
                    showFormatWorning(R.string.setting_error, R.string.setting_format_usb_fail_start);
                    // Any other code also reports the raw result through sendMessageNetResultError
                    // with 112 as the first argument.
                    sendMessageNetResultError(112, format.getFormatDisk_Result());
                    break;
            }
        }
    };
    public static final String USB_FORMAT_START_FAIL = "usb_format_start_fail";

    public BizSettingUSBFormat(BaseActivity activity) {
        super(activity);
    }

    public void format() {
        if (!checkFormat()) {
            return;
        }

        StreamNet.getInstance().formatDisk(getOnlineIp(), getSN(), formatDiskListener);
    }

    /**
     * Nothing is sent while there is no handler. For a report of result 2 with 45 percent, the
     * message has what 2000 and arg1 45.
     */
    public void sendFormatProgressMSG(int format) {
        if (mHandler != null) {
            Message message = new Message();
            message.what = MSG_USB_FORMAT_PROGRESS;
            message.arg1 = format;
            mHandler.sendMessage(message);
        }
    }

    @Override
    public void onDestroy() {
        // Clears StreamNet's format listener before the base teardown.
        StreamNet.getInstance().setOnRateFormatDiskListener(null);
        super.onDestroy();
    }

    /**
     * Reads the cached box info. A disk status of 0 shows the drive-removed warning and returns
     * false.
     */
    public boolean checkFormat() {
        BoxEntity boxEntity = getBox();
        if (boxEntity.getInfostatus().getDisk().getDiskStatus() == 0) {
            showFormatWorning(R.string.setting_error, R.string.remote_record_worning_usb_isremove);
            return false;
        }
        return true;
    }

    /**
     * Every warning shows only a Done button and uses the same tag, so a reply cannot tell which
     * error caused it.
     */
    private void showFormatWorning(int title, int content) {
        HintDialogBean hintDialogBean = new HintDialogBean(USB_FORMAT_START_FAIL, getString(title), getString(content));
        hintDialogBean.setYes("");
        hintDialogBean.setNo(getString(R.string.dialog_done));
        hintDialogBean.setWarning(true);
        showHintDialog(hintDialogBean);
    }
}
