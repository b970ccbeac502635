/*
 * Closes, opens or changes the device passcode, with the mode taken from the
 * "key_set_general_passcode_type" extra (0 close, 1 open, 2 change). Each complete entry from
 * PassCodeView arrives in OnPassCode and goes to the matching biz call, while the biz tracks the
 * step of the multi-entry flows. Its replies come back through handleMessage, which clears the
 * input, shows any error and refreshes the prompt for the current step.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.ui.biz.BizSettingBase;
import com.lanlefen.ultrastream.ui.biz.BizSettingGeneralPasscode;
import com.lanlefen.ultrastream.ui.view.PassCodeView;

/**
 * 修改 设置一般密码界面
 */
public class SettingGeneralPasscodeActivity extends SettingBaseActivity implements View.OnClickListener, PassCodeView.OnPassCodeCallBack {
    private PassCodeView codeView;
    private TextView errorText;
    private TextView tipText;
    private BizSettingGeneralPasscode mbiz;
    /**
     * Defaults to 0, close mode, when the extra is missing.
     */
    private int settingType = 0;//设置界面类型

    @Override
    protected void initData() {
        settingType = getIntent().getIntExtra("key_set_general_passcode_type", settingType);
        mbiz = new BizSettingGeneralPasscode(this);

    }

    @Override
    protected void initView() {
        setContentView(R.layout.setting_general_passcode_activity);
        initTitle();
        initPassCode();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    private void initPassCode() {
        tipText = findViewById(R.id.enter_passcode_tip);
        codeView = (PassCodeView) findViewById(R.id.pass_code_pcv);
        codeView.setOnPassCodeCallBack(this);
        codeView.requestFocusFromTouch(this);
        errorText = findViewById(R.id.enter_passcode_error_tv);
    }

    private void initTitle() {
        findViewById(R.id.left_back_iv).setOnClickListener(this);
        // Reads settingType, which initData fills from the intent; an unknown type leaves the
        // title as laid out.
        switch (settingType) {
            case 0:
                ((TextView) findViewById(R.id.middle_title)).setText(R.string.setting_general_passcode_close);
                break;
            case 1:
                ((TextView) findViewById(R.id.middle_title)).setText(R.string.setting_general_passcode_open);
                break;
            case 2:
                ((TextView) findViewById(R.id.middle_title)).setText(R.string.setting_general_passcode_change);
                break;
        }

    }

    @Override
    protected boolean upDateViewByData() {
        upDataTipView();
        codeView.setPassCodeText("");
        errorText.setText("");
        return false;
    }

    /**
     * The prompt follows the biz step: in open mode, step 0 asks for the passcode and step 1 for
     * verification; change mode has three prompts for steps 0 to 2; close mode has one. Any other
     * step leaves the prompt unchanged.
     */
    private void upDataTipView() {
        switch (settingType) {
            case 0:
                tipText.setText(R.string.setting_general_passcode_enter);
                break;
            case 1:
                if (mbiz.getStep() == 0)
                    tipText.setText(R.string.setting_general_passcode_enter);
                else if (mbiz.getStep() == 1)
                    tipText.setText(R.string.setting_general_passcode_verify);
                break;
            case 2:
                if (mbiz.getStep() == 0)
                    tipText.setText(R.string.setting_general_passcode_change_tip0);
                else if (mbiz.getStep() == 1)
                    tipText.setText(R.string.setting_general_passcode_open_tip0);
                else if (mbiz.getStep() == 2)
                    tipText.setText(R.string.setting_general_passcode_open_tip1);
                break;
        }

    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case BizSettingBase.MSG_SETTING_RESULT_ERROR:
                // arg2 selects the message: -1 means a wrong passcode, 1 a new passcode equal to
                // the old one, and anything else a generic failure. The input is cleared in every
                // case and the prompt refreshed for the biz's current step.
                if (msg.arg2 == -1) {
                    codeView.setPassCodeText("");
                    errorText.setText(R.string.device_incorrect_passcode);
                } else if (msg.arg2 == 1) {
                    codeView.setPassCodeText("");
                    errorText.setText(R.string.device_same_passcode);
                } else {
                    codeView.setPassCodeText("");
                    errorText.setText(R.string.set_device_passcode_error);
                }
                upDataTipView();


                return true;
            // 2000 refreshes the prompt for the biz's current step and clears both the input and
            // the error text.
            case 2000:
                upDataTipView();
                codeView.setPassCodeText("");
                errorText.setText("");
                return true;
        }

        return super.handleMessage(msg);
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        if (v.getId() == R.id.left_back_iv) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mbiz.onDestroy();
    }

    @Override
    public void OnPassCode(String passcode) {
        // Unknown modes are ignored, so nothing is sent.
        switch (settingType) {
            case 0:
                mbiz.closePassCode(passcode);
                break;
            case 1:
                mbiz.openPassCode(passcode);
                break;
            case 2:
                mbiz.changePassCode(passcode);
                break;
        }
    }
}
