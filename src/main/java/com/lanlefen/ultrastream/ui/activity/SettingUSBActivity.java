/*
 * Shows the state of a box's USB drive and lets the user start a format or a speed test, or stop
 * recording. initData creates a BizSettingDrive helper. The lifecycle callbacks, button clicks and
 * hint-dialog confirmations are all forwarded to that helper. upDateViewByData reads the helper's
 * current box and works through several checks. The disk status and recording flag decide the
 * warning text, which action buttons are enabled, and which open hint dialogs get closed.
 * Afterwards the size, remaining-time and speed fields are refreshed from the same disk record.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.lanlefen.nlib.view.RoundProgressBar;
import com.lanlefen.streamsdk.bean.boxstatus.BoxStatus;
import com.lanlefen.streamsdk.bean.boxstatus.NmdDisk;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.entity.BoxEntity;
import com.lanlefen.ultrastream.ui.biz.BizSettingDrive;
import com.lanlefen.ultrastream.ui.view.FormatTimeView;
import com.lanlefen.ultrastream.ui.view.StopRecLiveView;
import com.lanlefen.ultrastream.ui.view.dialog.HintDialogBean;
import com.lanlefen.ultrastream.utils.UIHelp;
import com.lanlefen.ultrastream.utils.UiUtil;

public class SettingUSBActivity extends SettingBaseActivity implements View.OnClickListener {
    /**
     * Created in initData and used by every lifecycle override, refresh and action, so it must
     * exist before onResume runs.
     */
    private BizSettingDrive mbiz;
    /**
     * Warning bar above the info area. setTextEnableStop receives true only in the recording
     * branch. Its visibility decides the info area's top padding at the end of upDateWorningView.
     */
    private StopRecLiveView woringTextView;

    private RoundProgressBar progressBar;
    /**
     * Receives a six-digit array plus two unit string ids from updateSizeView.
     */
    private FormatTimeView remaintimeView;
    private TextView testView;
    private TextView formatView;

    private View infoLayout;
    private TextView usbNameTV;
    private TextView usbFileSystemTV;
    private TextView usbVideoCountTV;
    private TextView usbReadSpeedTV;
    private TextView usbWriteSpeedTV;
    private TextView usbUsedSpaceTV;
    private TextView usbFreeSpaceTV;

    @Override
    protected void initData() {
        mbiz = new BizSettingDrive(this);

    }

    @Override
    protected void initView() {
        // The layout must be set before any findViewById call. Every view field read later by
        // upDateWorningView is assigned in the helpers below, so a refresh must not run before
        // initView.
        setContentView(R.layout.setting_usb_activity);
        infoLayout = findViewById(R.id.usb_drive_info);
        initTitleView();
        initWorningView();
        initUSBinfoView();
        initActionView();
    }

    private void initActionView() {

        testView = findViewById(R.id.drive_performance_test_tv);
        testView.setOnClickListener(this);
        formatView = findViewById(R.id.drive_format_tv);
        formatView.setOnClickListener(this);
    }

    private void initUSBinfoView() {
        usbNameTV = findViewById(R.id.drive_name_tv);
        usbFileSystemTV = findViewById(R.id.drive_file_system_tv);
        usbVideoCountTV = findViewById(R.id.rec_video_count_tv);

        usbReadSpeedTV = findViewById(R.id.drive_read_speed_tv);
        usbWriteSpeedTV = findViewById(R.id.drive_write_speed_tv);


        usbUsedSpaceTV = findViewById(R.id.drive_used_space_tv);
        usbFreeSpaceTV = findViewById(R.id.drive_free_space_tv);

        progressBar = findViewById(R.id.drive_space_rpb);

        remaintimeView = findViewById(R.id.time_view);

    }

    private void initWorningView() {
        woringTextView = findViewById(R.id.drive_worning_scroll);
        woringTextView.setOnClickListener(this);

    }

    private void initTitleView() {
        findViewById(R.id.left_back_iv).setOnClickListener(this);
        ((TextView) findViewById(R.id.middle_title)).setText(R.string.setting_usb_drive);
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

    /**
     * Returns false only when the disk is reported as absent and the activity is finishing;
     * otherwise true.
     */
    @Override
    protected boolean upDateViewByData() {
        return upDateWorningView(mbiz.getBox());
    }

    /**
     * The progress bar's max is the total size, used plus free, so the progress shows the used
     * share. freeSec is rounded up to whole minutes and then laid out in one of three digit
     * formats, chosen by the hour count.
     */
    private void updateSizeView(long usedSpace, long freeSpace, long freeSec) {
        usbUsedSpaceTV.setText(NmdDisk.getSizeString(usedSpace));
        usbFreeSpaceTV.setText(NmdDisk.getSizeString(freeSpace));
        progressBar.setMax(freeSpace + usedSpace);
        progressBar.setProgress(usedSpace);

        //剩余秒数换算为分钟
        int m = (int) freeSec / 60;
        // Rounds up a partial minute. For freeSec = 3601, m starts at 60, 3600 < 3601 gives m =
        // 61, and h = 1.
        m = (m * 60) < freeSec ? m + 1 : m;//不是整分钟,分钟+1
        int h = m / 60;

        if (h < 24) {
            //0~23小时 hhh:mm
            //[时百位,时十位,时个位,0,分十位,分个位]
            //有文本单位："hr    min"

            int h100 = h / 100;
            // With h below 24, h100 is always 0. For h = 1 and m = 61 the digits are h10 = 0 and
            // h1 = 1.
            int h10 = (h - h100 * 100) / 10;
            int h1 = (h - h100 * 100) - h10 * 10;

            // Minutes are taken as the remainder after whole hours. For m = 61 and h = 1 this
            // gives m10 = 0 and m1 = 1.
            int m10 = (m - h * 60) / 10;
            int m1 = (m - h * 60) - m10 * 10;
            // The fourth slot is a fixed 0 in both the hour and the day layouts; only the year
            // layout fills all six digits. The traced case yields {0,0,1,0,0,1}.
            int[] times = {h100, h10, h1, 0, m10, m1};

            remaintimeView.updateTime(times, R.string.usb_drive_estimated_recording_time_hr, R.string.usb_drive_estimated_recording_time_min);
        } else if (h < 24 * 1000) {//未超过千天
            //1~999天 ddd:hh
            //[天百位,天十位,天个位,0,时十位,时个位]
            //有文本单位“day”，“hr”
            int day = h / 24;
            // Reached for 24 to 23999 hours, which is 1 to 999 days. For h = 50, day = 2 and the
            // hour remainder is 2, giving {0,0,2,0,0,2}.
            int d100 = day / 100;
            int d10 = (day - d100 * 100) / 10;
            int d1 = (day - d100 * 100) - d10 * 10;

            int h10 = (h - day * 24) / 10;
            int h1 = (h - day * 24) - h10 * 10;

            int[] times = {d100, d10, d1, 0, h10, h1};
            remaintimeView.updateTime(times, R.string.usb_drive_estimated_recording_time_day, R.string.usb_drive_estimated_recording_time_hr);
        }
//        year    day
        else {
            // Reached for 24000 hours or more, counting 365-day years. For h = 24000, day = 1000,
            // year = 2, and the leftover days are 1000 - 730 = 270, giving {0,0,2,2,7,0}.
            int day = h / 24;
            int year = day / 365;
            int y100 = year / 100;
            int y10 = (year - y100 * 100) / 10;
            int y1 = (year - y100 * 100) - y10 * 10;


            day = (day - year * 365);
            int d100 = day / 100;
            int d10 = (day - d100 * 100) / 10;
            int d1 = (day - d100 * 100) - d10 * 10;


            int[] times = {y100, y10, y1, d100, d10, d1};

            remaintimeView.updateTime(times, R.string.usb_drive_estimated_recording_time_year, R.string.usb_drive_estimated_recording_time_day);
        }

    }

    private boolean upDateWorningView(BoxEntity box) {
        // Disk status 0 ends the screen at once with a toast. Statuses 6, 4 and 3 go through
        // handleDiskUnusualStatus, and 1 and 5 take the normal path. Any other status, while not
        // recording, leaves the warning and buttons as they were.
        NmdDisk disk = box.getInfostatus().getDisk();
        if (disk.getDiskStatus() == 0) {//未插入U盘
            UiUtil.showToast(getString(R.string.remote_record_worning_usb_isremove));
            finish();
            return false;
        }
        boolean isRecoRding = BoxStatus.isRecord(box.getStatus());
        boolean closeHint = false;//是否需要关闭格式化的提示框
        //未在录像时，关闭停止录像的提示
        if (!isRecoRding && checkHintDialog("biz.set.usb.is.record.stop")) {
            hideHintDialog();
        }

        //判断是否要停止录像设备提示警告的弹出框
        if (checkHintDialog("device.warning.stop.record") && !mbiz.isAutoRecEnable(box)) {
            hideHintDialog();

        }

        //格式化，测速时，绑定参数不同，界面的状态屏蔽不同 禁用启用不同，错误提示不同
        if (!isRecoRding) {//如果U盘未处于录制状态，根据不同磁盘状态设置不同的UI来告诉用户磁盘的状态
            if (disk.getDiskStatus() == 6) {//不可用磁盘状态
                handleDiskUnusualStatus(box.getStatus(), disk, getString(R.string.usb_drive_unavailable));
                closeHint = false;

            } else if (disk.getDiskStatus() == 4) {//只读磁盘状态
                handleDiskUnusualStatus(box.getStatus(), disk, getString(R.string.usb_no_write_content));
                closeHint = false;
            } else if (disk.getDiskStatus() == 3) {//没有空白空间的磁盘状态
                handleDiskUnusualStatus(box.getStatus(), disk, getString(R.string.usb_info_no_free_space_warn));
                closeHint = false;
            } else if (disk.getDiskStatus() == 1 ||
                    disk.getDiskStatus() == 5) {//正常使用的磁盘，根据磁盘可用空间的情况提供数据

                if (disk.getDiskStatus() == 5) {
                    woringTextView.setTextEnableStop(getString(R.string.usb_info_low_space_warn), false);
                } else {
                    woringTextView.setTextEnableStop("", false);
                }
                // During a USB format, the format button stays enabled with the alternate label
                // and the test button is disabled. During an SD format, both buttons are disabled.
                // During a disk test, only the test button stays enabled, with its alternate
                // label.
                if (BoxStatus.isFormatUsb(box.getStatus())) {//格式化中
                    testView.setText(R.string.usb_drive_performance_test);
                    formatView.setText(R.string.setting_drive_format1);

                    testView.setEnabled(false);
                    formatView.setEnabled(true);
                    closeHint = true;
                } else if (BoxStatus.isFormatSD(box.getStatus())) {//格式化中
                    testView.setText(R.string.usb_drive_performance_test);
                    formatView.setText(R.string.setting_drive_format);

                    testView.setEnabled(false);
                    formatView.setEnabled(false);
                    closeHint = true;
                } else if (BoxStatus.isDiskTest(box.getStatus())) {//磁盘测速中
                    testView.setText(R.string.usb_drive_performance_test1);
                    formatView.setText(R.string.setting_drive_format);

                    testView.setEnabled(true);
                    formatView.setEnabled(false);
                    closeHint = true;
                } else {

                    testView.setText(R.string.usb_drive_performance_test);
                    formatView.setText(R.string.setting_drive_format);

                    testView.setEnabled(true);
                    formatView.setEnabled(true);
                }
            }

        } else {//录像中
            woringTextView.setTextEnableStop(getString(R.string.remote_is_recording), true);
            testView.setEnabled(false);
            formatView.setEnabled(false);
            closeHint = true;
        }

        // closeHint is true during a format, a disk test or recording, on the normal path. In
        // those cases an open format confirmation is dismissed.
        if (closeHint && checkHintDialog("biz.set.usb.format")) {
            hideHintDialog();
        }

        // These fields are refreshed in every case that does not finish, including the unusual
        // disk statuses.
        updateSizeView(disk.getUsedSize(), disk.getFreeSize(), disk.getFreeSec());
        usbNameTV.setText(disk.getName());
        usbFileSystemTV.setText(disk.getFileType());
        usbReadSpeedTV.setText(NmdDisk.getSpeedString(disk.getReadBps()));
        //写入速度为0时用警示色显示
        if (disk.getWriteBps() == 0) {
            usbWriteSpeedTV.setTextColor(getResources().getColor(R.color.color_e58631));
        } else {
            usbWriteSpeedTV.setTextColor(getResources().getColor(R.color.color_dcdcdc));
        }

        usbWriteSpeedTV.setText(NmdDisk.getSpeedString(disk.getWriteBps()));

        //根据提示栏是否显示调整信息区域的上边距
        if (woringTextView.getVisibility() == View.VISIBLE) {
            // A visible warning bar pushes the info area down 55dp instead of 38dp.
            infoLayout.setPadding(0, UiUtil.getInstance().dimenToPx(R.dimen.length_55dp), 0, 0);
        } else {
            infoLayout.setPadding(0, UiUtil.getInstance().dimenToPx(R.dimen.length_38dp), 0, 0);
        }
        return true;
    }

    //处理非一般情况的磁盘
    private void handleDiskUnusualStatus(int status, NmdDisk disk, String woringStrin) {
        // The speed test is always disabled here. The format button follows the same format-state
        // rules as the normal path.
        woringTextView.setTextEnableStop(woringStrin, false);
        testView.setEnabled(false);
        // Any open hint other than the format confirmation is closed, so a pending format prompt
        // survives.
        if (!checkHintDialog("biz.set.usb.format")) {
            hideHintDialog();
        }

        if (BoxStatus.isFormatUsb(status)) {//格式化中
            formatView.setEnabled(true);
            formatView.setText(R.string.setting_drive_format1);
        } else if (BoxStatus.isFormatSD(status)) {//格式化中
            formatView.setEnabled(false);
            formatView.setText(R.string.setting_drive_format);
        } else {
            formatView.setEnabled(true);
            formatView.setText(R.string.setting_drive_format);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // For message 1007, the format confirmation opens the format screen with the box id and 0.
        // The two record-conflict codes stop recording with true. The device warning passes the
        // dialog's message and false. Unmatched codes, and message 1104 after it hides the dialog,
        // fall through to the base class.
        switch (msg.what) {
            case 1007://Hint 响应确认点击
                HintDialogBean hintBean = (HintDialogBean) msg.getData().getSerializable("key.hint.dialog.bean");
                if (hintBean != null && "biz.set.usb.format".equals(hintBean.getCode())) {
                    UIHelp.goToSettingDiskFormatActivity(this, mbiz.getBoxId(), 0);
                    return true;
                } else if (hintBean != null && "biz.set.usb.is.record.format".equals(hintBean.getCode())) {
                    mbiz.stopRecord(true);
                    return true;
                } else if (hintBean != null && "biz.set.usb.is.record.test".equals(hintBean.getCode())) {
                    mbiz.stopRecord(true);
                    return true;
                } else if (hintBean != null && "device.warning.stop.record".equals(hintBean.getCode())) {
                    mbiz.stopRecord(hintBean.getMessage(), false);
                    return true;
                }
                break;
            case 1104:
                hideHintDialog();
                break;
        }
        return super.handleMessage(msg);
    }


    @Override
    public void onClick(View v) {
        // Each action is delegated to the helper. The worning_stop id is handled here too,
        // alongside the three listeners set in initView.
        switch (v.getId()) {
            case R.id.left_back_iv:
                finish();
                break;
            case R.id.drive_format_tv:
                mbiz.format(false);
                break;
            case R.id.drive_performance_test_tv:
                mbiz.test();
                break;

            case R.id.worning_stop:
                mbiz.stopRecord(true);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mbiz.onDestroy();
    }
}
