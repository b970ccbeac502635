/*
 * Edits a box's name, starting from the name passed in the "boxname" intent extra. Each text
 * change strips newlines, trims the text to at most 32 bytes and enables Done only for a legal
 * name that differs from the original. Done saves through the biz, and the success message shows a
 * toast and closes the screen.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lanlefen.nlib.utils.AndroidUtil;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.ui.biz.BizSettingBase;
import com.lanlefen.ultrastream.ui.biz.BizSettingGeneralName;
import com.lanlefen.ultrastream.utils.Utils;

/**
 * 设置一般名称界面
 */
public class SettingGeneralNameActivity extends SettingBaseActivity implements View.OnClickListener,TextWatcher {
    private EditText nameEt;
    private TextView rightDone;

    private BizSettingGeneralName mbiz;
    /**
     * Original name, used to prefill the field and to detect an unchanged name on Done.
     */
    private String boxName;
    @Override
    protected void initData() {
        mbiz = new BizSettingGeneralName(this);
        boxName = getIntent().getStringExtra("boxname");
    }

    @Override
    protected void initView() {
        setContentView(R.layout.setting_general_name_activity);
        initTitle();
        initNameEt();
    }

    private void initNameEt() {
        this.nameEt = (EditText) findViewById(R.id.setting_name_et);
        this.nameEt.addTextChangedListener(this);
    }

    private void initTitle() {
        findViewById(R.id.left_back_iv).setOnClickListener(this);

        ((TextView) findViewById(R.id.middle_title)).setText(R.string.setting_general_name);
        rightDone =  findViewById(R.id.right_cancle_tv);
        rightDone.setText(R.string.activity_done);
        rightDone.setOnClickListener(this);
        // Done starts disabled; only afterTextChanged can turn it on.
        rightDone.setEnabled(false);
    }
    @Override
    protected boolean upDateViewByData() {
        // Prefills the original name, puts the cursor at its end and forces the soft keyboard
        // open; returns false.
        nameEt.setText(boxName);
        nameEt.setSelection(nameEt.getText().length());
        nameEt.setFocusable(true);
        nameEt.setFocusableInTouchMode(true);
        nameEt.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        return false;
    }
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case BizSettingBase.MSG_SETTING_RESULT_SUCCESS:
                setDeviceSuccessToast();
                finish();
                return true;
        }

        return super.handleMessage(msg);
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.left_back_iv) {
            finish();
        } else if (id == R.id.right_cancle_tv) {
            // A name equal to the original after trimming closes the screen without sending
            // anything.
            if(boxName.equals(this.nameEt.getText().toString().trim())){
                finish();
                return;
            }
            AndroidUtil.hideSoftInputFromWindow(this);
            mbiz.saveName(nameEt.getText().toString().trim());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mbiz.onDestroy();
    }



    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }



    @Override
    public void afterTextChanged(Editable s) {
        String editable = s.toString();
        boolean enterNr = editable.contains("\n");
        if(enterNr){
            editable = editable.replace("\n","");
        }
        boolean isEffective = true;
        // getBytes uses the platform default charset, UTF-8 on Android, so a CJK character costs 3
        // bytes: ten of them fit in 30 bytes, while an eleventh makes 33 and gets cut.
        byte[] bytes = editable.getBytes();
        if (bytes.length > 32) {
            // drop the last code point; setText re-triggers this check until the name fits
            int codePointCount = editable.codePointCount(0, editable.length());
            // Finds the shortest tail whose removal drops exactly one code point: i = 1 for an
            // ordinary character, i = 2 when the text ends in a surrogate pair such as an emoji,
            // because cutting one char leaves a lone surrogate that still counts as a code point.
            for (int i = 1; i < editable.length(); i++) {
                int codePointCount1 = editable.codePointCount(0, editable.length() - i);
                LogUtil.d(codePointCount1+"||"+ codePointCount);
                if (codePointCount - codePointCount1 == 1) {
                    nameEt.setText(editable.substring(0, editable.length() - i));
                    nameEt.setSelection(nameEt.getText().length());
                    break;
                }
            }
        } else if(enterNr){
            nameEt.setText(editable);
            nameEt.setSelection(nameEt.getText().length());
        }

        // Judged on the field's current text, which may just have been rewritten above.
        String nameString = this.nameEt.getText().toString().trim();
        if (Utils.isNameLegal(nameString)&&!nameString.equals(boxName)) {
            isEffective &= true;
        } else {
            isEffective = false;
        }
        rightDone.setEnabled(isEffective);
    }
}
