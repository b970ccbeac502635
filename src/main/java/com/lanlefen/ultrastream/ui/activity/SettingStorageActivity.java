/*
 * Shows the state of a box's SD storage and lets the user format it or stop a recording.
 * upDateViewByData rebuilds every view from the box cached by BizSettingDrive. It closes the
 * screen when the disk status is 0. Otherwise it picks a warning text and the format button's
 * label and enabled state from the disk and box status, then fills in the name, sizes, progress
 * ring and remaining-time digits. When the record setting's SD option is 2 (loop mode), the page
 * shows a file count and a cached time range instead of used and free space. Dialog confirmations
 * come back through handleMessage and are passed on to the biz object, which also receives every
 * lifecycle call.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lanlefen.nlib.view.RoundProgressBar;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxRecord;
import com.lanlefen.streamsdk.bean.boxstatus.BoxStatus;
import com.lanlefen.streamsdk.bean.boxstatus.NmdBoxStatus;
import com.lanlefen.streamsdk.bean.boxstatus.NmdDisk;
import com.lanlefen.streamsdk.bean.boxstatus.NmdSDInfo;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.entity.BoxEntity;
import com.lanlefen.ultrastream.ui.biz.BizSettingDrive;
import com.lanlefen.ultrastream.ui.view.FormatTimeView;
import com.lanlefen.ultrastream.ui.view.StopRecLiveView;
import com.lanlefen.ultrastream.ui.view.dialog.HintDialogBean;
import com.lanlefen.ultrastream.utils.UIHelp;
import com.lanlefen.ultrastream.utils.UiUtil;

/**
 * 设置存储空间界面
 */
public class SettingStorageActivity extends SettingBaseActivity implements View.OnClickListener {

    private View infoLayout;
    private TextView sdNameTV;
    private TextView sdFileSystemTV;
    private TextView sdVideoCountTV;
    private TextView sdVideoCountTipTV;
    private TextView sdUsedSpaceTV;
    private TextView sdUsedSpaceTipTV;
    private TextView sdFreeSpaceTV;
    private TextView sdFreeSpaceTipTV;

    private RoundProgressBar progressBar;

    private TextView formatView;

    private FormatTimeView timeView;
    private TextView timeViewNote;
    private StopRecLiveView woringTextView;
    private BizSettingDrive mbiz;

    private View recLoopTimeLayout;
    private TextView loopFromTimeTV;
    private TextView loopToTimeTV;

    @Override
    protected void initData() {
        // onResume, onPause, onDestroy, handleMessage, onClick and upDateViewByData all
        // dereference mbiz, so it has to exist before any of them runs.
        mbiz = new BizSettingDrive(this);
    }

    @Override
    protected void initView() {
        setContentView(R.layout.setting_storage_activity);
        // Its top padding is set again on every refresh, depending on whether the warning view is
        // visible.
        infoLayout = findViewById(R.id.usb_drive_info);

        initTitleView();
        // onClick reacts to the id worning_stop, not to the warning view's own id
        // drive_worning_scroll.
        initWorningView();
        initUSBinfoView();
        initActionView();
    }

    private void initActionView() {
        formatView = findViewById(R.id.drive_format_tv);
        formatView.setOnClickListener(this);
    }

    private void initUSBinfoView() {
        sdNameTV = findViewById(R.id.drive_name_tv);
        sdFileSystemTV = findViewById(R.id.drive_file_system_tv);
        sdVideoCountTipTV = findViewById(R.id.rec_video_count_tip);
        sdVideoCountTV = findViewById(R.id.rec_video_count_tv);
        sdUsedSpaceTV = findViewById(R.id.drive_used_space_tv);
        sdUsedSpaceTipTV = findViewById(R.id.drive_used_space_tip);
        sdFreeSpaceTV = findViewById(R.id.drive_free_space_tv);
        sdFreeSpaceTipTV = findViewById(R.id.drive_free_space_tip);
        progressBar = findViewById(R.id.drive_space_rpb);
        timeView = findViewById(R.id.time_view);
        timeViewNote = findViewById(R.id.time_view_note);

        recLoopTimeLayout = findViewById(R.id.rec_loop_time_layout);
        loopFromTimeTV = findViewById(R.id.rec_loop_from_time);
        loopToTimeTV = findViewById(R.id.rec_loop_to_time);
    }

    private void initWorningView() {
        woringTextView = findViewById(R.id.drive_worning_scroll);
        woringTextView.setOnClickListener(this);
    }

    private void initTitleView() {
        findViewById(R.id.left_back_iv).setOnClickListener(this);
        ((TextView) findViewById(R.id.middle_title)).setText(R.string.setting_sd_drive);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mbiz.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mbiz.onPause();
    }

    @Override
    protected boolean upDateViewByData() {
        // Box, status, disk and SD info are dereferenced without null checks, so the biz object
        // must already hold a populated box before this runs.
        BoxEntity box = mbiz.getBox();
        NmdBoxStatus infostatus = box.getInfostatus();
        NmdDisk sd = infostatus.getSD();
        NmdSDInfo sdInfo = infostatus.getSDInfo();

        // Disk status 0 ends the screen at once. Returning false here skips all of the view
        // updates below.
        if (sd.getDiskStatus() == 0) {
            UiUtil.showToast(getString(R.string.sd_remote_record_worning_isremove));
            finish();
            return false;
        }

        boolean isrecord = BoxStatus.isRecord(box.getStatus());

        // The stop-recording prompt is closed once the box is no longer recording, since there is
        // nothing left to stop.
        if (!isrecord && checkHintDialog("biz.set.usb.is.record.stop")) {
            hideHintDialog();
        }

        // The stop-record warning dialog is closed when auto recording is not enabled for this
        // box.
        if (checkHintDialog("device.warning.stop.record") && !mbiz.isAutoRecEnable(box)) {
            hideHintDialog();
        }

        NmdBoxRecord recordSetting = box.getInfosetting().getRecord();
        // A missing record setting counts as not looping.
        boolean isLoop = recordSetting != null && recordSetting.getSdOption() == 2;
        boolean isContain = false;

        // While not recording, statuses 6, 4 and 3 each get their own warning through
        // handleDiskUnusualStatus. Statuses 1 and 5 are usable, and 5 adds a low-space warning.
        // Any other status leaves the warning and button as the previous refresh set them.
        // isContain marks the states in which a pending format prompt must be closed.
        if (!isrecord) {
            if (sd.getDiskStatus() == 6) {
                handleDiskUnusualStatus(box.getStatus(), sd, getString(R.string.sd_drive_unavailable));
                isContain = false;
            } else if (sd.getDiskStatus() == 4) {
                handleDiskUnusualStatus(box.getStatus(), sd, getString(R.string.sd_no_write_content));
                isContain = false;
            } else if (sd.getDiskStatus() == 3) {
                handleDiskUnusualStatus(box.getStatus(), sd, getString(R.string.sd_info_no_free_space_warn));
                isContain = false;
            } else if (sd.getDiskStatus() == 1 || sd.getDiskStatus() == 5) {

                if (sd.getDiskStatus() == 5) {
                    woringTextView.setTextEnableStop(getString(R.string.sd_info_low_space_warn), false);
                } else {
                    woringTextView.setTextEnableStop("", false);
                }

                // During a USB format or a disk test the button is disabled. During an SD format
                // it shows the alternate label and stays enabled. In all three cases the format
                // prompt is closed further down.
                if (BoxStatus.isFormatUsb(box.getStatus())) {
                    formatView.setText(R.string.setting_drive_format);
                    formatView.setEnabled(false);
                    isContain = true;
                } else if (BoxStatus.isFormatSD(box.getStatus())) {
                    formatView.setText(R.string.setting_drive_format1);
                    formatView.setEnabled(true);
                    isContain = true;
                } else if (BoxStatus.isDiskTest(box.getStatus())) {
                    formatView.setText(R.string.setting_drive_format);
                    formatView.setEnabled(false);
                    isContain = true;
                } else {
                    formatView.setText(R.string.setting_drive_format);
                    formatView.setEnabled(true);
                }
            }
        } else {
            // This is the only call that passes true as the second argument, unlike the warnings
            // above.
            woringTextView.setTextEnableStop(getString(R.string.remote_is_recording), true); // 正在录制
            formatView.setEnabled(false);
            isContain = true;
        }

        // Closes a pending format prompt while recording or while a format or disk test is
        // running.
        if (isContain && checkHintDialog("biz.set.usb.format")) {
            hideHintDialog();
        }

        updateSizeView(sd, isLoop, sdInfo);

        sdNameTV.setText(sd.getName());
        sdFileSystemTV.setText(sd.getFileType());

        if (isLoop) {
            sdVideoCountTipTV.setVisibility(View.VISIBLE);
            sdVideoCountTV.setVisibility(View.VISIBLE);
            // Concatenating with "" passes a String. TextView.setText with an int would look the
            // number up as a resource id.
            sdVideoCountTV.setText("" + sdInfo.getFileCount());

            sdUsedSpaceTV.setVisibility(View.GONE);
            sdUsedSpaceTipTV.setVisibility(View.GONE);
            sdFreeSpaceTV.setVisibility(View.GONE);
            sdFreeSpaceTipTV.setVisibility(View.GONE);
            timeViewNote.setText(R.string.cached_video_length);
            recLoopTimeLayout.setVisibility(View.VISIBLE);

            // An empty begin or end time is shown as the mlw_none string.
            loopFromTimeTV.setText(TextUtils.isEmpty(sdInfo.getBeginTime()) ? getString(R.string.mlw_none) : sdInfo.getBeginTime());
            loopToTimeTV.setText(TextUtils.isEmpty(sdInfo.getEndTime()) ? getString(R.string.mlw_none) : sdInfo.getEndTime());
        } else {
            sdVideoCountTipTV.setVisibility(View.GONE);
            sdVideoCountTV.setVisibility(View.GONE);

            sdUsedSpaceTV.setVisibility(View.VISIBLE);
            sdUsedSpaceTipTV.setVisibility(View.VISIBLE);
            sdFreeSpaceTV.setVisibility(View.VISIBLE);
            sdFreeSpaceTipTV.setVisibility(View.VISIBLE);
            timeViewNote.setText(R.string.drive_estimated_recording_time);
            recLoopTimeLayout.setVisibility(View.GONE);
        }

        // worning 显示时 infoLayout 顶部留出更大的间距
        if (woringTextView.getVisibility() == View.VISIBLE) {
            infoLayout.setPadding(0, UiUtil.getInstance().dimenToPx(R.dimen.length_55dp), 0, 0);
        } else {
            infoLayout.setPadding(0, UiUtil.getInstance().dimenToPx(R.dimen.length_38dp), 0, 0);
        }

        return true;
    }

    private void handleDiskUnusualStatus(int boxStatus, NmdDisk sd, String text) {
        // Passing false hides the stop control that the recording branch enables.
        woringTextView.setTextEnableStop(text, false);

        // Hides whichever hint dialog is open unless it is the format prompt, which stays up so
        // the user can still format an unusable disk.
        if (!checkHintDialog("biz.set.usb.format")) {
            hideHintDialog();
        }

        // The button is disabled only during a USB format. It stays enabled otherwise, so a
        // damaged or full disk can still be formatted.
        if (BoxStatus.isFormatUsb(boxStatus)) {
            formatView.setEnabled(false);
            formatView.setText(R.string.setting_drive_format);
        } else if (BoxStatus.isFormatSD(boxStatus)) {
            formatView.setEnabled(true);
            formatView.setText(R.string.setting_drive_format1);
        } else {
            formatView.setEnabled(true);
            formatView.setText(R.string.setting_drive_format);
        }
    }

    private void updateSizeView(NmdDisk sd, boolean isLoop, NmdSDInfo info) {
        long usedSize = sd.getUsedSize();
        long freeSize = sd.getFreeSize();
        sdUsedSpaceTV.setText(NmdDisk.getSizeString(usedSize));
        sdFreeSpaceTV.setText(NmdDisk.getSizeString(freeSize));
        // The ring's maximum is used plus free. For example, 30 used and 70 free fill it to 30
        // percent, whatever units getUsedSize returns.
        progressBar.setMax(usedSize + freeSize);
        progressBar.setProgress(usedSize);

        // The estimate is the disk's free seconds, or the total cached time in loop mode.
        long remainRecordTime = sd.getFreeSec();
        if (isLoop) {
            remainRecordTime = info.getTotalCacheTime();
        }
        updateRemainTimeView(remainRecordTime);
    }

    /**
     * 更新剩余录像时间。<br>
     * 剩余时间先是从分钟时间多区域显示(1时10分)，如果超过小时时间后，显示天小时。<br>
     * 剩余时间天小时以内的区域显示 ---天---小时(20天10小时)，超过的天的时间显示
     * --年---天(10年100天)
     *
     * @param remainRecordTime
     *            剩余录像时间
     */
    private void updateRemainTimeView(long remainRecordTime) {
        // The input is rounded up to whole minutes. For example, 3601 seconds gives 60 minutes
        // with a remainder, so 61. The cast applies before the division.
        int allRemainMin = (int) remainRecordTime / 60;
        if ((allRemainMin * 60) < remainRecordTime) {
            allRemainMin = allRemainMin + 1;
        }
        int remainHrs = allRemainMin / 60;
        // Below 24 hours, six digits show three for hours, a fixed 0, then two for minutes. For
        // example, 61 minutes gives hrs 1 and min 1, which is {0,0,1,0,0,1}.
        if (remainHrs < 24) {// 显示小时以下
            int hrs0 = remainHrs / 100;
            int hrs1 = (remainHrs - hrs0 * 100) / 10;
            int hrs2 = (remainHrs - hrs0 * 100 - hrs1 * 10);
            int min = allRemainMin - remainHrs * 60;
            int min0 = min / 10;
            int min1 = min - min0 * 10;
            timeView.updateTime(new int[]{hrs0, hrs1, hrs2, 0, min0, min1}, R.string.usb_drive_estimated_recording_time_hr,
                    R.string.usb_drive_estimated_recording_time_min);
        } else if (remainHrs < 24 * 1000) {// 显示天以下
            int days = remainHrs / 24;
            int day0 = days / 100;
            int day1 = (days - day0 * 100) / 10;
            int day2 = (days - day0 * 100 - day1 * 10);
            int hrs = remainHrs - days * 24;
            int hrs0 = hrs / 10;
            int hrs1 = hrs - hrs0 * 10;
            timeView.updateTime(new int[]{day0, day1, day2, 0, hrs0, hrs1}, R.string.usb_drive_estimated_recording_time_day,
                    R.string.usb_drive_estimated_recording_time_hr);
        } else { // 显示年以下
            // Years are counted as 365 days. For example, 24000 hours is 1000 days, which is 2
            // years and 270 days, giving {0,0,2,2,7,0}.
            int days = remainHrs / 24;
            int year = days / 365;
            int year0 = year / 100;
            int year1 = (year - year0 * 100) / 10;
            int year2 = (year - year0 * 100 - year1 * 10);
            int day = days - year * 365;
            int day0 = day / 100;
            int day1 = (day - day0 * 100) / 10;
            int day2 = (day - day0 * 100 - day1 * 10);
            timeView.updateTime(new int[]{year0, year1, year2, day0, day1, day2}, R.string.usb_drive_estimated_recording_time_year,
                    R.string.usb_drive_estimated_recording_time_day);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // Message 1104 only closes the current hint dialog.
            case 1104:
                hideHintDialog();
                break;
            case 1007:
                // Message 1007 carries the confirmed HintDialogBean under the key
                // key.hint.dialog.bean. Codes not matched below fall through to the base class.
                Bundle bundle = msg.getData();
                HintDialogBean dialogBean = (HintDialogBean) bundle.getSerializable("key.hint.dialog.bean");
                if (dialogBean != null && "biz.set.usb.format".equals(dialogBean.getCode())) {
                    // A confirmed format prompt opens the disk format screen for this box with
                    // mode 1.
                    UIHelp.goToSettingDiskFormatActivity(SettingStorageActivity.this, mbiz.getBoxId(), 1);
                    return true;
                } else if (dialogBean != null && "biz.set.usb.is.record.format".equals(dialogBean.getCode())) {
                    // Both the format and the disk-test prompts shown during recording are
                    // answered by stopping the recording with true.
                    mbiz.stopRecord(true);
                    return true;
                } else if (dialogBean != null && "biz.set.usb.is.record.test".equals(dialogBean.getCode())) {
                    mbiz.stopRecord(true);
                    return true;
                } else if (dialogBean != null && "device.warning.stop.record".equals(dialogBean.getCode())) {
                    // The stop-record warning passes the dialog's message text and false to
                    // stopRecord.
                    mbiz.stopRecord(dialogBean.getMessage(), false);
                    return true;
                }
                break;
            default:
                break;
        }
        return super.handleMessage(msg);
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.left_back_iv) {
            finish();
        } else if (vId == R.id.drive_format_tv) {
            // The format button hands off to the biz object, which decides what prompt to show.
            mbiz.format(true);
        } else if (vId == R.id.worning_stop) {
            mbiz.stopRecord(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The biz object is torn down after the base class.
        mbiz.onDestroy();
    }
}
