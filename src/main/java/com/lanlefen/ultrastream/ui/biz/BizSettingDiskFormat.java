/*
 * Starts formatting the box's SD card or USB drive and turns the box's format callbacks into
 * handler messages or warning dialogs. The constructor reads from the launching intent which disk
 * to format. format() first runs checkFormat(), which stops the request when that disk's status is
 * 0, and then asks StreamNet to format, passing formatDiskListener. Each callback is checked
 * against this box's IP and serial, then compared with the cached box status, so a format already
 * running on the other disk is reported as busy before the result code is read.
 * onPauseActivityIsFinishing() clears StreamNet's format listener when the screen closes.
 */
package com.lanlefen.ultrastream.ui.biz;

import android.os.Message;

import com.lanlefen.streamsdk.api.StreamNetCallBack;
import com.lanlefen.streamsdk.bean.boxrate.NmdRateFormatDisk;
import com.lanlefen.streamsdk.bean.boxstatus.BoxStatus;
import com.lanlefen.streamsdk.bean.boxstatus.NmdBoxStatus;
import com.lanlefen.streamsdk.biz.net.StreamNet;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.ui.activity.BaseActivity;
import com.lanlefen.ultrastream.ui.view.dialog.HintDialogBean;

public class BizSettingDiskFormat extends BizSettingBase {
    /**
     * Type tag shared by every warning dialog built in showFormatWorning, for SD and USB alike.
     */
    public static final String USB_FORMAT_START_FAIL = "usb_format_start_fail";
    /**
     * what codes posted to mHandler: a progress message carries the percent in arg1, a busy
     * message carries a string resource id in arg1.
     */
    public static final int MSG_USB_FORMAT_PROGRESS = 2000;
    public static final int MSG_FORMAT_BUSY = 2008;
    /**
     * Set once in the constructor; a missing extra defaults to 0, which selects the USB drive.
     */
    private boolean isSDFormat;
    public BizSettingDiskFormat(BaseActivity activity) {
        super(activity);
        // disk type 1 is the SD card, 0 the USB drive
        isSDFormat = activity.getIntent().getIntExtra("key_disk_type", 0) == 1;
    }

    /**
     * The msg parameter is a string resource id placed in arg1, not a percent; nothing is sent
     * while mHandler is null.
     */
    private void sendFormatBusyMessage(int type, int msg){
        if (mHandler != null) {
            Message msgUsb = new Message();
            msgUsb.what = type;
            msgUsb.arg1 = msg;
            mHandler.sendMessage(msgUsb);
        }
    }

    private StreamNetCallBack.OnRateFormatDiskListener formatDiskListener = new StreamNetCallBack.OnRateFormatDiskListener() {
        @Override
        public void OnRateFormatDisk(String ip, NmdRateFormatDisk result, String sn) {
            if(checkIpAndSN(ip, sn)){
                NmdBoxStatus status = getBoxEntityCache().getInfostatus();
                int progress = result.getFormatDisk_Result();
                // The busy checks run before the result code is read: an SD request while the
                // cached status shows a USB format, or the reverse, sends MSG_FORMAT_BUSY whatever
                // the box reports.
                if (isSDFormat && BoxStatus.isFormatUsb(status.getStatus())) {
                    sendFormatBusyMessage(MSG_FORMAT_BUSY,R.string.setting_format_retrepeat_content);
                } else if (!isSDFormat && BoxStatus.isFormatSD(status.getStatus())) {
                    sendFormatBusyMessage(MSG_FORMAT_BUSY, R.string.setting_sd_maybe_formatting);
                } else {
                    // Result 0 is sent as 100 percent, 1 sends nothing, 2 forwards the box's
                    // percent, -9 shows a busy dialog, and any other code is reported as a failed
                    // execution with the disk code and the raw result.
                    switch (progress) {
                        case 0:
                            sendFormatProgressMSG(100);
                            break;
                        case 1:
                            break;
                        case 2:
                            sendFormatProgressMSG(result.getFormatDisk_Percent());
                            break;
                        case -9:
                            // The current status picks the wording, checked in order: USB format,
                            // SD format, recording, disk test, then a generic busy text for the
                            // requested disk.
                            if (BoxStatus.isFormatUsb(status.getStatus())) {
                                showFormatWorning(R.string.start_record_errbusy_title, R.string.setting_format_retrepeat_content);
                            } else if (BoxStatus.isFormatSD(status.getStatus())) {
                                showFormatWorning(R.string.start_record_errbusy_title, R.string.setting_sd_maybe_formatting);
                            } else if (BoxStatus.isRecord(status.getStatus())) {
                                showFormatWorning(R.string.start_record_errbusy_title, R.string.start_record_errbusy_content);
                            } else if (BoxStatus.isDiskTest(status.getStatus())) {
                                showFormatWorning(R.string.usb_test_errbusy_title, R.string.usb_test_errbusy_content);
                            } else {
                                showFormatWorning(R.string.usb_test_errbusy_title, !isSDFormat ? R.string.setting_format_errbusy_content : R.string.sd_format_errbusy_content);
                            }
                            break;
                        default:
                            sendMessageExecuteResult(false, isSDFormat ? 117 : 112, result.getFormatDisk_Result(), 500);
                            break;
                    }
                }
            }
        }
    };

    public void format(){
        if(!checkFormat()){
            return;
        }
        // 117 formats the SD card, 112 the USB drive
        if(isSDFormat) {
            StreamNet.getInstance().formatDisk(getOnlineIp(), getSN(), 117, formatDiskListener);
        }else{
            StreamNet.getInstance().formatDisk(getOnlineIp(), getSN(), 112, formatDiskListener);
        }
    }

    /**
     * At 100, progress messages still queued are removed first, so an older lower percent cannot
     * be handled after completion; for example, if 40 is still waiting in the queue when 100
     * arrives, the 40 is dropped.
     */
    public void sendFormatProgressMSG(int progress){
        if(mHandler != null){
            if(progress == 100){
                mHandler.removeMessages(MSG_USB_FORMAT_PROGRESS);
            }
            Message msg = new Message();
            msg.what = MSG_USB_FORMAT_PROGRESS;
            msg.arg1 = progress;
            mHandler.sendMessage(msg);
        }
    }

    @Override
    public void onPauseActivityIsFinishing() {
        StreamNet.getInstance().setOnRateFormatDiskListener(null);
        super.onPauseActivityIsFinishing();
    }

    /**
     * Returns false and shows the removed-disk warning when the chosen disk's status is 0;
     * format() then sends no request.
     */
    public boolean checkFormat(){
        if(isSDFormat){
            if(getBox().getInfostatus().getSD().getDiskStatus() == 0){
                showFormatWorning(R.string.setting_error, R.string.sd_remote_record_worning_isremove);
                return false;
            }
        }else{
            if(getBox().getInfostatus().getDisk().getDiskStatus() == 0){
                showFormatWorning(R.string.setting_error, R.string.remote_record_worning_usb_isremove);
                return false;
            }
        }
        return true;
    }

    public void showFormatWorning(int title, int res){
        HintDialogBean dialogBean = new HintDialogBean(USB_FORMAT_START_FAIL, getString(title), getString(res));
        dialogBean.setYes("");
        dialogBean.setNo(getString(R.string.dialog_done));
        dialogBean.setWarning(true);
        showHintDialog(dialogBean);
    }


    public boolean isSDFormat() {
        return isSDFormat;
    }
}
