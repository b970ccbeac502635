/*
 * Drives the USB drive format screen, toggling four panels: warning, formatting, success and fail.
 * Formatting starts as soon as initView has bound the views, and the business object reports back
 * through messages handled in handleMessage. Message 2000 carries progress in arg1, the settings
 * error message switches to the fail panel, and message 1008 closes the screen. The success panel
 * is reached only when the progress bar itself reports 100.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.lanlefen.nlib.view.RoundProgressBar;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.ui.biz.BizSettingBase;
import com.lanlefen.ultrastream.ui.biz.BizSettingUSBFormat;

public class SettingUSBFormatActivity extends SettingBaseActivity implements
        View.OnClickListener {

    private BizSettingUSBFormat mbiz;
    private View formatWaring;
    private View formating;
    private View success;
    private View fail;
    private View back;
    private TextView formatProTV;
    private RoundProgressBar formatProRPB;
    private TextView failTextView;

    @Override
    protected void initData() {
        mbiz = new BizSettingUSBFormat(this);
    }

    @Override
    protected void initView() {
        setContentView(R.layout.setting_usb_format_activity);

        formatWaring = findViewById(R.id.format_usb_waring_rl);
        initTitle();
        formating = findViewById(R.id.setting_usb_formating);
        formatProRPB = findViewById(R.id.setting_usb_format_count_rpb);
        formatProTV = findViewById(R.id.setting_usb_format_count_tv);
        success = findViewById(R.id.setting_usb_formated_success);
        fail = findViewById(R.id.setting_usb_formated_fail);
        failTextView = findViewById(R.id.setting_usb_formated_fail_text);
        // Formatting starts immediately, so every view above must already be bound before progress
        // or error messages can arrive.
        mbiz.format();
    }

    private void initTitle() {
        back = findViewById(R.id.left_back_iv);
        back.setOnClickListener(this);
        TextView title = findViewById(R.id.middle_title);
        title.setText(R.string.usb_drive_format);
        formatWaring.setVisibility(View.VISIBLE);
    }

    @Override
    protected boolean upDateViewByData() {
        if (!isFirst) {
            isFirst = false;
        } else {
            mbiz.checkFormat();
        }
        return true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case BizSettingBase.MSG_SETTING_RESULT_ERROR:
                upDateFailViews();
                return true;
            case 2000:
                upDateFormatProgress(msg.arg1);
                return true;
            case 1008:
                finish();
                return true;
            default:
                return super.handleMessage(msg);
        }

    }

    /**
     * Both end states reset the ring and its text to 0%, so a later progress message starts the
     * display from zero.
     */
    private void upDateSuccessViews() {
        formatWaring.setVisibility(View.GONE);
        formating.setVisibility(View.GONE);
        success.setVisibility(View.VISIBLE);
        fail.setVisibility(View.GONE);

        formatProRPB.setProgress(0);
        formatProTV.setText("0%");
    }

    private void upDateFailViews() {
        formatWaring.setVisibility(View.GONE);
        formating.setVisibility(View.GONE);
        success.setVisibility(View.GONE);
        fail.setVisibility(View.VISIBLE);

        formatProRPB.setProgress(0);
        formatProTV.setText("0%");
    }

    private void upDateFormatProgress(int progress) {
        hideHintDialog();
        // Both end states hide the warning panel, so the next progress message brings the warning
        // and formatting panels back and hides success and fail.
        if (formatWaring.getVisibility() != View.VISIBLE) {
            formatWaring.setVisibility(View.VISIBLE);
            formating.setVisibility(View.VISIBLE);
            success.setVisibility(View.GONE);
            fail.setVisibility(View.GONE);
        }

        formatProRPB.setProgress(progress);
        // The listener is registered again on every update. When the bar reports 100, it waits 200
        // ms before switching to the success panel, so the full ring is visible briefly.
        formatProRPB
                .setOnProgressListener(new RoundProgressBar.OnProgressListener() {

                    @Override
                    public void OnProgress(long progress) {
                        formatProTV.setText(progress + "%");
                        if (progress == 100) {
                            formatProTV.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    upDateSuccessViews();
                                }
                            }, 200);
                        }

                    }
                });
        formatProTV.setText(progress + "%");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mbiz.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_back_iv:
                // Leaving, whether from the title button here or through OnFinish, goes through
                // finishSelf(100) on the business object rather than a direct finish().
                mbiz.finishSelf(100);
                break;
        }
    }

    @Override
    public boolean OnFinish() {
        mbiz.finishSelf(100);
        return true;
    }

}
