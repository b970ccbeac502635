/*
 * Runs the device-initialisation step that names the box. The edit box is filled once from the
 * cached box name. A TextWatcher strips newlines, keeps the text within 32 bytes and enables the
 * next button only when Utils.isNameLegal accepts the trimmed text. The next button, the title-bar
 * done button and the keyboard's Next action all call initName. If the cached box leaves its
 * first-setup state, the screen jumps to the main activity.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.content.res.Configuration;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.streamsdk.bean.boxstatus.BoxStatus;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.entity.BoxEntity;
import com.lanlefen.ultrastream.ui.biz.BizSetDeviceName;
import com.lanlefen.ultrastream.ui.biz.BizSettingBase;
import com.lanlefen.ultrastream.utils.UiUtil;
import com.lanlefen.ultrastream.utils.Utils;

public class SetDeviceNameActivity extends SettingBaseActivity implements View.OnClickListener, TextWatcher, TextView.OnEditorActionListener {

    private BizSetDeviceName mbiz;

    private TextView titleTV;
    private EditText nameEt;
    private TextView nextStep;
    private TextView nextStepDone;
    private LinearLayout editNameLayout;

    @Override
    protected void initData() {
        isSettingsUI = false;
        needCheckAuth = false;
        mbiz = new BizSetDeviceName(this);
    }

    @Override
    protected void initView() {
        setContentView(R.layout.set_device_name_activity);
        findViewById(R.id.normal_back_iv).setOnClickListener(this);

        titleTV = (TextView) findViewById(R.id.normal_title_tv);
        // Html.fromHtml parses markup in the title string, so the resource can carry formatting.
        titleTV.setText(Html.fromHtml(getString(R.string.set_device_name_title)));
        nextStepDone = (TextView) findViewById(R.id.normal_title_done);
        nextStepDone.setOnClickListener(this);

        nextStep = (TextView) findViewById(R.id.init_name_next_action_tv);
        nextStep.setOnClickListener(this);
        nameEt = (EditText) findViewById(R.id.init_name_et);
        nameEt.addTextChangedListener(this);
        nameEt.setOnEditorActionListener(this);

        editNameLayout = (LinearLayout) findViewById(R.id.edit_name_layout);


        UiUtil.getInstance().setStatusBarColor(this);
        findViewById(R.id.main_layout).setPadding(0,UiUtil.getInstance().getStatusBarHeight(this),0,0);
        refreshView();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogUtil.d("");
        refreshView();
        super.onConfigurationChanged(newConfig);
    }

    private void refreshView(){
        if(editNameLayout == null){
            return;
        }
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) editNameLayout.getLayoutParams();
        // The edit column is the smaller screen dimension minus 34dp on each side, so it keeps the
        // same width after rotation.
        flp.width = UiUtil.getInstance().getScreenMinWidth(this) - (getResources().getDimensionPixelSize(R.dimen.length_34dp)*2);
        RelativeLayout.LayoutParams pamas =  (RelativeLayout.LayoutParams) titleTV.getLayoutParams();
        if(UiUtil.getInstance().isLandscape(this)){
            editNameLayout.setPadding(0, UiUtil.getInstance().dp2px(40),0,0);
            pamas.topMargin = 0;
            pamas.height = UiUtil.getInstance().dimenToPx(R.dimen.title_height);
        } else {
            editNameLayout.setPadding(0, UiUtil.getInstance().dp2px(120),0,0);
            pamas.topMargin = UiUtil.getInstance().dimenToPx(R.dimen.title_height);
            pamas.height = RelativeLayout.LayoutParams.WRAP_CONTENT;

        }
        // Only one next control is shown: the title-bar done button in landscape, or the bottom
        // button in portrait.
        if (UiUtil.getInstance().isLandscape(this)) {
            nextStep.setVisibility(View.GONE);
            nextStepDone.setVisibility(View.VISIBLE);
        }else {
            nextStep.setVisibility(View.VISIBLE);
            nextStepDone.setVisibility(View.GONE);
        }
        titleTV.setLayoutParams(pamas);
        editNameLayout.setLayoutParams(flp);
    }

    @Override
    protected boolean upDateViewByData() {
        //设备状态不为空，且设备状态不再初始化阶段直接弹回去
        BoxEntity box = mbiz.getBoxEntityCache();
        // A null cache is allowed to continue; a box that has left first-setup status sends the
        // user to the main activity.
        if (box != null && !BoxStatus.isFirst(box.getStatus())) {
            goToMainActivity(isPause ? "" : String.format(getString(R.string.device_initialized_by_others), box.getBoxname()));
            return false;
        }

        if (isFirst) {
            isFirst = false;
            // The name is prefilled only once, so later refreshes do not overwrite what the user
            // has typed.
            this.nameEt.setText(mbiz.getBox().getBoxname());
            //让光标显示在结尾
            nameEt.setSelection(nameEt.getText().length());
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.normal_back_iv:
                finish();
                break;
            case R.id.init_name_next_action_tv:
            case R.id.normal_title_done:
            initName();
                break;
        }
    }

    private void initName() {
        String name = nameEt.getText().toString().trim();
        // An illegal name is ignored with no message; nothing is sent to the biz layer.
        if (Utils.isNameLegal(name)) {
            mbiz.initName(name);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
            // Only the IME Next action is consumed; any other action returns false so the default
            // handling runs.
            case EditorInfo.IME_ACTION_NEXT:
                initName();
                return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mbiz.onDestroy();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {


    }

    @Override
    public void afterTextChanged(Editable s) {
        boolean change = false;
        String name = s.toString();
        // Newlines are removed, and the change flag forces the cleaned text back into the field
        // even when it is within the byte limit.
        if (name.contains("\n")) {
            name = name.replace("\n", "");
            change = true;
        }
        // This counts bytes in the platform default charset, which is UTF-8 on Android, so one CJK
        // character counts as 3 bytes.
        int length = name.getBytes().length;
        // over the byte limit: drop the last code point
        if (length > 32) {
            // The loop finds the smallest tail whose removal drops exactly one code point. For a
            // final BMP character that is i = 1. For a final emoji stored as a surrogate pair, i =
            // 1 leaves a lone high surrogate that still counts as a code point, so the loop goes
            // on to i = 2 and drops both chars.
            int pointCount = name.codePointCount(0, name.length());
            for (int i = 1; i < name.length(); ++i) {
                if (pointCount - name.codePointCount(0, name.length() - i) == 1) {
                    // setText calls this watcher again, so an over-long paste loses one code point
                    // per pass until it fits: eleven 3-byte characters (33 bytes) become ten (30
                    // bytes).
                    nameEt.setText(name.substring(0, name.length() - i));
                    //让光标显示在结尾
                    nameEt.setSelection(nameEt.getText().length());
                    break;
                }
            }
        } else {
            // Within the limit, the field is rewritten only if newlines were removed; this avoids
            // an endless setText-watcher loop.
            if (change) {
                nameEt.setText(name);
                //让光标显示在结尾
                nameEt.setSelection(nameEt.getText().length());
            }
        }

        // This uses the field's current text, not the local name, so it reflects any trimming done
        // above. Only the bottom button is enabled or disabled here.
        nextStep.setEnabled(Utils.isNameLegal(nameEt.getText().toString().trim()));
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case BizSettingBase.MSG_SETTING_CHEK_BOXSTATUS:
            case BizSettingBase.MSG_SETTING_CHECK_CHANGE:
                // consumed without refreshing the view
                break;
            default:
                return super.handleMessage(msg);
        }
        return true;
    }
}
