/*
 * Decides what a format or performance-test request does, based on the cached box status. format()
 * and test() each check the status in a fixed order, so the first state that matches wins. A
 * format already running either reopens the format screen or shows a one-button tip, and recording
 * brings up a stop-or-cancel dialog. An idle box gets a format confirmation dialog or opens the
 * test screen. The dialogs are told apart by the type strings declared at the top, and
 * stopRecord() hands the base class a message with arg1 set to 0 together with the disk flag.
 */
package com.lanlefen.ultrastream.ui.biz;

import android.content.IntentFilter;
import android.os.Message;

import com.lanlefen.streamsdk.bean.boxstatus.BoxStatus;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.entity.BoxEntity;
import com.lanlefen.ultrastream.ui.activity.BaseActivity;
import com.lanlefen.ultrastream.ui.view.dialog.HintDialogBean;
import com.lanlefen.ultrastream.utils.UIHelp;

public class BizSettingDrive extends BizSettingBase {
    /**
     * Dialog type strings passed to HintDialogBean, so each dialog shown here can be told apart by
     * its type.
     */
    public static final String FORMAT = "biz.set.usb.format";
    public static final String IS_RECORD_TEST = "biz.set.usb.is.record.test";
    public static final String IS_RECORD_FORMAT = "biz.set.usb.is.record.format";
    public static final String IS_PERFORMANCE_TESTING = "biz.set.usb.is.performance.testing";
    public static final String IS_DISK_FORMATTING = "disk.is.formatting";

    public BizSettingDrive(BaseActivity activity) {
        super(activity);
    }

    @Override
    public IntentFilter getLocalFilter() {
        IntentFilter lfilter = super.getLocalFilter();
        // Adds the box's disk-status-changed action to the base filter, so this screen also
        // receives that local broadcast.
        lfilter.addAction("com.lanlefen.streambox.status_disk_channged");
        return lfilter;
    }

    public void format(boolean isSDFormat) {
        BoxEntity box = getBoxEntityCache();
        // disk type passed on: 0 is the USB drive, 1 the SD card
        if (BoxStatus.isFormatUsb(box.getStatus())) {
            if (isSDFormat) {
                showTipDialog(IS_DISK_FORMATTING, getString(R.string.warn_usb_is_formatting));
            } else{
                UIHelp.goToSettingDiskFormatActivity(mContext, getBoxId(), 0);
            }
        } else if (BoxStatus.isFormatSD(box.getStatus())) {
            if (isSDFormat) {
                UIHelp.goToSettingDiskFormatActivity(mContext, getBoxId(), 1);
            } else{
                showTipDialog(IS_DISK_FORMATTING, getString(R.string.warn_sd_is_formatting));
            }
        } else if (BoxStatus.isDiskTest(box.getStatus())) {
            showTipDialog(IS_PERFORMANCE_TESTING, getString(R.string.usb_drive_performance_testing_tip));
        } else if (BoxStatus.isRecord(box.getStatus())) {
            // Recording blocks formatting: the dialog offers stop or cancel, carries
            // IS_RECORD_FORMAT, and picks its wording by disk.
            HintDialogBean dialogBean = new HintDialogBean(IS_RECORD_FORMAT, getString(R.string.setting_warning), getString(isSDFormat ? R.string.setting_format_sd_record_warning : R.string.setting_format_usb_record_warning));
            dialogBean.setWarning(true);
            dialogBean.setYes(getString(R.string.stop));
            dialogBean.setNo(getString(R.string.cancel));
            showHintDialog(dialogBean);
        } else {
            // An idle box only gets a warning confirmation tagged FORMAT; the format screen is not
            // opened from here.
            HintDialogBean dialogBean = new HintDialogBean(FORMAT, getString(R.string.setting_warning), getString(isSDFormat ? R.string.setting_format_sd_warning : R.string.setting_format_usb_warning));
            dialogBean.setWarning(true);
            showHintDialog(dialogBean);
        }
    }

    public void test() {
        BoxEntity box = getBoxEntityCache();
        // While either disk is formatting, the tip is tagged IS_PERFORMANCE_TESTING rather than
        // IS_DISK_FORMATTING, so it shares its type with the disk-test tip shown by format().
        if (BoxStatus.isFormatUsb(box.getStatus())) {
            showTipDialog(IS_PERFORMANCE_TESTING, getString(R.string.warn_usb_is_formatting));
        } else if (BoxStatus.isFormatSD(box.getStatus())) {
            showTipDialog(IS_PERFORMANCE_TESTING, getString(R.string.warn_sd_is_formatting));
        } else if (BoxStatus.isRecord(box.getStatus())) {
            HintDialogBean dialogBean = new HintDialogBean(IS_RECORD_TEST, getString(R.string.setting_warning), getString(R.string.setting_usb_test_record_warning));
            dialogBean.setWarning(true);
            dialogBean.setYes(getString(R.string.stop));
            dialogBean.setNo(getString(R.string.cancel));
            showHintDialog(dialogBean);
        } else {
            // Only reached when no format or recording is running.
            UIHelp.goToSettingUSBTestActivity(mContext, getBoxId());
        }
    }

    /**
     * Builds a plain tip whose only labelled button is the done button.
     */
    private void showTipDialog(String type, String tip) {
        HintDialogBean dialogBean = new HintDialogBean(type, "", tip);
        dialogBean.setNo(getString(R.string.dialog_done));
        dialogBean.setYes("");
        showHintDialog(dialogBean);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void stopRecord(boolean isSDFormat) {
        Message msg = new Message();
        msg.arg1 = 0;
        super.stopRecord(msg, isSDFormat);
    }
}
