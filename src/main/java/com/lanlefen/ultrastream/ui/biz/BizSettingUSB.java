/*
 * Checks the box's recorded status before formatting or speed-testing its USB drive. Each action
 * then shows either a blocking tip, a stop-recording prompt or a confirmation dialog, or it opens
 * the test screen. Each dialog carries a string tag so its reply can be told apart from the
 * others. The box status is requested from StreamNet on construction and on every resume, so the
 * checks read a recently refreshed BoxEntity. Disk-change broadcasts are added to the local
 * receiver filter.
 */
package com.lanlefen.ultrastream.ui.biz;

import android.content.IntentFilter;

import com.lanlefen.streamsdk.bean.boxstatus.BoxStatus;
import com.lanlefen.streamsdk.biz.net.StreamNet;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.entity.BoxEntity;
import com.lanlefen.ultrastream.ui.activity.BaseActivity;
import com.lanlefen.ultrastream.ui.view.dialog.HintDialogBean;
import com.lanlefen.ultrastream.utils.UIHelp;

public class BizSettingUSB extends BizSettingBase {

    public final static String FORMAT = "biz.set.usb.format";
    public static final String IS_FORMATING = "biz.set.usb.is.formating";
    public static final String IS_PERFORMANCE_TESTING = "biz.set.usb.is.performance.testing";
    public static final String IS_RECORD_FORMAT = "biz.set.usb.is.record.format";
    public static final String IS_RECORD_TEST = "biz.set.usb.is.record.test";

    @Override
    public IntentFilter getLocalFilter() {
        IntentFilter intentFilter = super.getLocalFilter();
        // Adds the disk-change action to the base filter so this screen also hears when the box's
        // disk changes.
        intentFilter.addAction("com.lanlefen.streambox.status_disk_channged");
        return intentFilter;
    }

    public BizSettingUSB(BaseActivity activity) {
        super(activity);
        StreamNet.getInstance().getStatus(getOnlineIp());
    }

    /**
     * An active disk test blocks formatting with a tip. Active recording shows a warning whose Yes
     * button reads Stop, tagged IS_RECORD_FORMAT. Otherwise a warning tagged FORMAT asks the user
     * to confirm. The disk-test check runs first, so it wins when a status matches both.
     */
    public void format() {
        BoxEntity boxEntity = getBox();
        if (BoxStatus.isDiskTest(boxEntity.getStatus())) {
            showTipDialog(IS_PERFORMANCE_TESTING,
                    getString(R.string.usb_drive_performance_testing_tip));
            return;
        } else if (BoxStatus.isRecord(boxEntity.getStatus())) {
            HintDialogBean hintDialogBean = new HintDialogBean(IS_RECORD_FORMAT,
                    getString(R.string.setting_warning), getString(R.string.setting_format_usb_record_warning));
            hintDialogBean.setWarning(true);
            hintDialogBean.setYes(getString(R.string.stop));
            hintDialogBean.setNo(getString(R.string.cancel));
            showHintDialog(hintDialogBean);
            return;
        }
        HintDialogBean hintDialogBean = new HintDialogBean(FORMAT, getString(R.string.setting_warning),
                getString(R.string.setting_format_usb_warning));
        hintDialogBean.setWarning(true);
        showHintDialog(hintDialogBean);
    }

    /**
     * Mirrors format(): an active format blocks the test, and recording asks to stop under
     * IS_RECORD_TEST. Only an idle box opens the test activity for this box id. The formatting tip
     * reuses the IS_PERFORMANCE_TESTING tag.
     */
    public void test() {
        BoxEntity boxEntity = getBox();
        if (BoxStatus.isFormatDisk(boxEntity.getStatus())) {
            showTipDialog(IS_PERFORMANCE_TESTING,
                    getString(R.string.remote_record_worning_formatting));
            return;
        } else if (BoxStatus.isRecord(boxEntity.getStatus())) {
            HintDialogBean hintDialogBean = new HintDialogBean(IS_RECORD_TEST,
                    getString(R.string.setting_warning), getString(R.string.setting_usb_test_record_warning));
            hintDialogBean.setWarning(true);
            hintDialogBean.setYes(getString(R.string.stop));
            hintDialogBean.setNo(getString(R.string.cancel));
            showHintDialog(hintDialogBean);
            return;
        }
        UIHelp.goToSettingUSBTestActivity(mContext, getBoxId());
    }

    /**
     * Shows an information-only dialog with no title and an empty Yes label, leaving just the Done
     * button.
     */
    private void showTipDialog(String tag, String content) {
        HintDialogBean hintDialogBean = new HintDialogBean(tag, "", content);
        hintDialogBean.setNo(getString(R.string.dialog_done));
        hintDialogBean.setYes("");
        showHintDialog(hintDialogBean);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks again for the box status after each resume so format() and test() do not act on
        // state from before the pause.
        StreamNet.getInstance().getStatus(getOnlineIp());
    }

    @Override
    public void stopRecord() {
        // The stop-record dialog step runs before the base stopRecord call.
        super.stopRecordDilog();
        super.stopRecord();
    }

    /**
     * Maps one decimal digit to its countdown image, for example 7 to remaining_time_7. Any value
     * outside 0 to 9, such as 12 or -1, falls back to the image for 0.
     */
    public int getImageResourceId(int digit) {
        switch (digit) {
            case 0:
                return R.drawable.remaining_time_0;
            case 1:
                return R.drawable.remaining_time_1;
            case 2:
                return R.drawable.remaining_time_2;
            case 3:
                return R.drawable.remaining_time_3;
            case 4:
                return R.drawable.remaining_time_4;
            case 5:
                return R.drawable.remaining_time_5;
            case 6:
                return R.drawable.remaining_time_6;
            case 7:
                return R.drawable.remaining_time_7;
            case 8:
                return R.drawable.remaining_time_8;
            case 9:
                return R.drawable.remaining_time_9;
        }
        return R.drawable.remaining_time_0;
    }
}
