/*
 * Runs a USB drive write-speed test and shows its progress and outcome. initView shows the
 * in-progress panel and calls mbiz.startTest. Message 2000 then delivers NmdRateDiskTest samples
 * that move the write-speed bar and the round percent bar. When the round bar reports 100, the
 * measured speed is compared with the required one after a 100 ms delay to pick the success or
 * fail panel. viewId records which panel is showing. A record-rate event for the same serial
 * number closes the screen.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.lanlefen.nlib.view.NumberProgressBar;
import com.lanlefen.nlib.view.RoundProgressBar;
import com.lanlefen.streamsdk.api.StreamNetCallBack;
import com.lanlefen.streamsdk.bean.boxrate.NmdRateDiskTest;
import com.lanlefen.streamsdk.bean.boxrate.NmdRateRecord;
import com.lanlefen.streamsdk.bean.boxstatus.BoxStatus;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.entity.BoxEntity;
import com.lanlefen.ultrastream.ui.biz.BizSettingBase;
import com.lanlefen.ultrastream.ui.biz.BizSettingUSBTest;
import com.lanlefen.ultrastream.ui.view.dialog.HintDialogBean;

import java.util.ArrayList;

public class SettingUSBTestActivity extends SettingBaseActivity implements View.OnClickListener, NumberProgressBar.OnDrawPercentListener, RoundProgressBar.OnProgressListener, StreamNetCallBack.OnRateRecordListener {
    private BizSettingUSBTest mbiz;
    private RoundProgressBar testPercentBar;
    private TextView testPercentTv;
    /**
     * Indexed by the STEP_TEST_* constants. The add order in initView must match them, because
     * upDateViews compares each index with viewId.
     */
    private ArrayList<View> views;
    private View colorView;
    private NumberProgressBar writeBar;
    private NumberProgressBar writeNeedBar;

    private TextView cancelTestTV;

    private final int STEP_TEST_IN_PROCESS = 0;
    private final int STEP_TEST_FAIL = 1;
    private final int STEP_TEST_SUCCESS = 2;

    /**
     * Stays -1 until initView calls upDateViews(0).
     */
    private int viewId = -1;

    @Override
    protected void initData() {
        mbiz = new BizSettingUSBTest(this);
    }

    @Override
    protected void initView() {
        setContentView(R.layout.setting_usb_test_activity);
        initTitle();
        views = new ArrayList<>();
        views.add(STEP_TEST_IN_PROCESS, findViewById(R.id.usb_test_rad_ing));
        views.add(STEP_TEST_FAIL, findViewById(R.id.usb_test_rad_fail));
        views.add(STEP_TEST_SUCCESS, findViewById(R.id.usb_test_rad_success));

        writeNeedBar = findViewById(R.id.usb_test_need_write_npb);
        writeNeedBar.setOnDrawPercentListener(this);
        writeBar = findViewById(R.id.usb_test_write_npb);
        writeBar.setOnDrawPercentListener(this);

        colorView = findViewById(R.id.use_test_speed_color_view);

        testPercentBar = findViewById(R.id.setting_usb_test_count_rpb);
        testPercentBar.setOnProgressListener(this);
        testPercentTv = findViewById(R.id.setting_usb_test_count_tv);

        cancelTestTV = findViewById(R.id.cancel_performance_test);
        cancelTestTV.setOnClickListener(this);
        upDateViews(0);
        // Started last, so the panels and listeners exist before any test message arrives.
        mbiz.startTest();
    }

    private void initTitle() {
        findViewById(R.id.left_back_iv).setOnClickListener(this);
        ((TextView) findViewById(R.id.middle_title)).setText(R.string.usb_drive_performance_test);
    }

    @Override
    protected boolean upDateViewByData() {
        // The required bar is filled the first time it is found empty. It shows the helper's
        // bitrate divided by 8192, so 16384 becomes 2.0.
        if (writeNeedBar.getProgress() == 0) {
            writeNeedBar.setProgress((float) (mbiz.getUSBWriteNeedbitrate() / (1024.0 * 8)));
        }

        // isFirst is inherited. The first refresh skips the box checks, and later ones finish the
        // screen if the box is gone.
        if (isFirst) {

            isFirst = false;
        } else {

            BoxEntity box = mbiz.getBox();
            if (box == null) {
                finish();
                return false;
            }

            if (box.getInfosetting().isSettingsParameter()) {
                writeNeedBar.setProgress((float) (mbiz.getUSBWriteNeedbitrate() / (1024.0 * 8)));
            }

            // While the helper reports the test as valid and the box is in disk-test status, an
            // open failure dialog is dismissed.
            if (mbiz.checkTest(box)) {
                if (BoxStatus.isDiskTest(box.getStatus())) {
                    if (checkHintDialog("dialog_code_usb_test_fail")) {
                        hideHintDialog();
                    }
                }
            }

        }
        return true;
    }

    /**
     * Shows only the panel whose index equals viewId. The speed colour is color_0bd369 for success
     * and color_ffa401 otherwise. Leaving the in-progress panel resets the percent bar and its
     * text to 0 and closes any cancel prompt.
     */
    private void upDateViews(int viewId) {
        this.viewId = viewId;
        for (int i = 0; i < views.size(); i++) {
            views.get(i).setVisibility(viewId == i ? View.VISIBLE : View.GONE);
        }
        int color = getResources().getColor(viewId == STEP_TEST_SUCCESS ? R.color.color_0bd369 : R.color.color_ffa401);
        colorView.setBackgroundColor(color);
        writeBar.setProgressTextColor(color);
        writeBar.setReachedBarColor(color);

        if (viewId == STEP_TEST_IN_PROCESS) {
            cancelTestTV.setVisibility(View.VISIBLE);
        } else {
            cancelTestTV.setVisibility(View.GONE);
            testPercentBar.setProgress(0);
            testPercentTv.setText("0%");
            if (checkHintDialog("dialog_code_usb_test_cancle")) {
                hideHintDialog();
            }
        }

    }

    @Override
    public boolean handleMessage(Message msg) {
        // Unlike the other branches, non-matching 1007 and 1008 hints return false without
        // reaching the base class. Message 2000 first switches back to the in-progress panel if
        // another one is showing.
        switch (msg.what) {
            case 1007: {//Hint 响应确认点击
                HintDialogBean hintBean = (HintDialogBean) msg.getData().getSerializable("key.hint.dialog.bean");
                if (hintBean != null && "dialog_code_usb_test_cancle".equals(hintBean.getCode())) {
                    mbiz.stopTest();
                    return true;
                }
                return false;
            }
            case 1008: {
                HintDialogBean hintBean = (HintDialogBean) msg.getData().getSerializable("key.hint.dialog.bean");
                if (hintBean != null && "dialog_code_usb_test_fail".equals(hintBean.getCode())) {
                    finish();
                    return true;
                }
                return false;
            }
            case BizSettingBase.MSG_SETTING_RESULT_ERROR:
                upDateViews(STEP_TEST_FAIL);
                return true;
            case 2001:
                upDateViews(STEP_TEST_IN_PROCESS);
                return true;
            case 2000:
                if (viewId != STEP_TEST_IN_PROCESS) {
                    upDateViews(STEP_TEST_IN_PROCESS);
                }
                upDataRAWSpeed((NmdRateDiskTest) msg.obj);
                return true;
        }
        return super.handleMessage(msg);
    }

    private void upDataRAWSpeed(NmdRateDiskTest test) {
        // Samples that arrive after finish() or destruction are dropped, so views are not touched
        // then.
        if (!isFinishing() && !isDestroyed()) {
            // Write speed is shown as the reported bytes per second divided by 1048576. This is
            // the value OnProgress later compares with the required bar.
            writeBar.setProgress((float) (test.getDiskTest_WriteBps() / (1024.0 * 1024)));
            testPercentBar.setProgress(test.getDiskTest_Percent());
        }
    }


    @Override
    public float OnDrawPercent(NumberProgressBar npb) {
        //按比例分段放大绘制宽度
        float width = npb.getProgress() / npb.getMax();
        if (width < 0.01) {
            width = width * 10;
        } else if (width >= 0.01 && width < 0.1) {
            width = (float) (0.08 + width * 2f);
        } else if (width >= 0.1) {
            width = (float) (0.2 + width * 0.8);
        }

        return width < 1 ? width : 1;
    }

    @Override
    public void OnProgress(long percent) {
        // At 100 percent the verdict is posted 100 ms later. Success needs the measured write
        // value to be strictly greater than the required one; an equal value counts as failure.
        testPercentTv.setText(percent + "%");

        if (percent == 100) {
            testPercentTv.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (writeNeedBar.getProgress() < writeBar.getProgress()) {
                        upDateViews(STEP_TEST_SUCCESS);
                    } else {
                        upDateViews(STEP_TEST_FAIL);
                    }
                }
            }, 100);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_back_iv:
                finish();
                break;
            case R.id.cancel_performance_test:
                // A cancel prompt is only offered while the in-progress panel is visible.
                if (views.get(STEP_TEST_IN_PROCESS).getVisibility() == View.VISIBLE) {
                    mbiz.showCancleTestingWarning();
                }

                break;
        }
    }

    @Override
    protected void onPauseActivityIsFinishing() {
        super.onPauseActivityIsFinishing();
        mbiz.onPauseActivityIsFinishing();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mbiz.onDestroy();
    }


    @Override
    public void OnRateRecord(String key, NmdRateRecord rateRecord, String sn) {
        // Only an event whose serial number equals the helper's SN closes the screen.
        if (mbiz.getSN().equals(sn)) {
            finish();
        }
    }
}
