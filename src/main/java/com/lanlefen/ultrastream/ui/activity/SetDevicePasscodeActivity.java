/*
 * Runs the device-passcode step of first-time device setup, where the user either enters a new
 * passcode or verifies an existing one. PassCodeView hands the typed code to OnPassCode, which
 * passes it to BizSetDevicePasscode. The biz object answers with messages to handleMessage, which
 * clears the input and then either shows an error, refreshes the screen or moves on through
 * goToNextActivity. The skip button and the keyboard's next action both go to the biz Skip call.
 * upDateViewByData leaves for the main screen once the cached box is no longer in first-setup
 * status, and refreshView swaps the layout between portrait and landscape.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.content.res.Configuration;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlefen.nlib.utils.AndroidUtil;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.streamsdk.bean.boxstatus.BoxStatus;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.entity.BoxEntity;
import com.lanlefen.ultrastream.ui.biz.BizSetDevicePasscode;
import com.lanlefen.ultrastream.ui.biz.BizSettingBase;
import com.lanlefen.ultrastream.ui.view.PassCodeView;
import com.lanlefen.ultrastream.ui.view.dialog.HintDialogBean;
import com.lanlefen.ultrastream.utils.UiUtil;

public class SetDevicePasscodeActivity extends SettingBaseActivity implements View.OnClickListener, PassCodeView.OnPassCodeCallBack, TextView.OnEditorActionListener {
    private LinearLayout passcodeLayout;
    private TextView skipPort;
    private TextView skipLand;
    private TextView titleText;
    private TextView tipText;
    private TextView errorText;
    private PassCodeView codeView;
    private BizSetDevicePasscode mbiz;

    @Override
    protected void initData() {
        // Clears the base-class flags isSettingsUI and needCheckAuth, then creates the biz object
        // that every click, editor and message handler below calls.
        isSettingsUI = false;
        needCheckAuth = false;
        mbiz = new BizSetDevicePasscode(this);
    }

    @Override
    protected void initView() {
        setContentView(R.layout.set_device_passcode_activity_layout);
        passcodeLayout = (LinearLayout) findViewById(R.id.passcode_layout);
        findViewById(R.id.normal_back_iv).setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.normal_title_tv);
        tipText = (TextView) findViewById(R.id.enter_passcode_tip);

        codeView = (PassCodeView) findViewById(R.id.pass_code_pcv);
        // IME_ACTION_NEXT makes the keyboard's action key reach onEditorAction with that id, where
        // it acts as skip. The two flags stop the keyboard from going full screen in landscape, so
        // the passcode layout stays visible.
        codeView.getEditText().setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        codeView.getEditText().setOnEditorActionListener(this);
        codeView.setOnPassCodeCallBack(this);
        codeView.requestFocusFromTouch(this);
        errorText = (TextView) findViewById(R.id.enter_passcode_error_tv);


        skipPort = (TextView) findViewById(R.id.skip_tv);
        skipPort.setOnClickListener(this);
        skipLand = (TextView) findViewById(R.id.normal_title_done);
        // In landscape the title bar's done slot becomes a second skip button. Both skip views are
        // routed to the same onClick branch.
        skipLand.setText(R.string.skip);
        skipLand.setOnClickListener(this);

        UiUtil.getInstance().setStatusBarColor(this);
        // Top padding equal to the status bar height keeps the content below the status bar whose
        // colour was just set.
        findViewById(R.id.main_layout).setPadding(0, UiUtil.getInstance().getStatusBarHeight(this), 0, 0);
        // Runs last so that every view refreshView touches has already been bound.
        refreshView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogUtil.d("");
        refreshView();
        super.onConfigurationChanged(newConfig);
    }

    private void refreshView() {
        // A configuration change can arrive before initView has bound the views. All views used
        // here are bound together in initView, so checking this one is enough.
        if (null == passcodeLayout)
            return;
        FrameLayout.LayoutParams nLayoutParams = (FrameLayout.LayoutParams) passcodeLayout.getLayoutParams();
        // Both branches limit the width to the screen's smaller side. Landscape puts the title in
        // the bar row (top margin 0, fixed title_height), uses 30dp tip padding and shows
        // skipLand. Portrait pushes the title down by title_height, uses 70dp tip padding and
        // shows skipPort, so exactly one skip view is visible.
        if (UiUtil.getInstance().isLandscape(this)) {
            nLayoutParams.width = UiUtil.getInstance().getScreenMinWidth(this);
            RelativeLayout.LayoutParams nTitleLayout = (RelativeLayout.LayoutParams) titleText.getLayoutParams();
            tipText.setPadding(0, UiUtil.getInstance().dp2px(30), 0, 0);
            nTitleLayout.topMargin = 0;
            nTitleLayout.height = UiUtil.getInstance().dimenToPx(R.dimen.title_height);
            titleText.setLayoutParams(nTitleLayout);
            skipPort.setVisibility(View.GONE);
            skipLand.setVisibility(View.VISIBLE);
        } else {
            nLayoutParams.width = UiUtil.getInstance().getScreenMinWidth(this);
            RelativeLayout.LayoutParams nTitleLayout = (RelativeLayout.LayoutParams) titleText.getLayoutParams();
            tipText.setPadding(0, UiUtil.getInstance().dp2px(70), 0, 0);
            nTitleLayout.topMargin = UiUtil.getInstance().dimenToPx(R.dimen.title_height);
            nTitleLayout.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            titleText.setLayoutParams(nTitleLayout);
            skipPort.setVisibility(View.VISIBLE);
            skipLand.setVisibility(View.GONE);
        }
        // The params object was changed in place, and setting it again makes the view lay itself
        // out anew.
        passcodeLayout.setLayoutParams(nLayoutParams);
    }

    @Override
    protected boolean upDateViewByData() {
        // When a cached box exists and its status is no longer first-setup, the user is sent to
        // the main screen and false is returned. While paused, the hint is an empty string rather
        // than the formatted message with the box name.
        BoxEntity entity = mbiz.getBoxEntityCache();
        if (null != entity && !BoxStatus.isFirst(entity.getStatus())) {
            goToMainActivity(isPause ? "" : String.format(getString(R.string.device_initialized_by_others), entity.getBoxname()));
            return false;
        }
        // The title and tip switch between verify and enter wording, depending on whether the biz
        // reports that a passcode already exists.
        if (mbiz.hasPassCode()) {
            titleText.setText(Html.fromHtml(getString(R.string.verify_your_passcode_title)));
            tipText.setText(R.string.verify_your_passcode);
        } else {
            titleText.setText(Html.fromHtml(getString(R.string.enter_your_passcode_title)));
            tipText.setText(R.string.enter_your_passcode);
        }
        // isFirst lets only the first update clear the input and error. Later updates keep
        // whatever the user has typed.
        if (isFirst) {
            isFirst = false;
            codeView.setPassCodeText("");
            errorText.setText("");
        }
        return true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // Messages 2000 and 2002 both refresh the screen and clear the input, but only 2002
            // shows the error text.
            case 2000:
                upDateViewByData();
                codeView.setPassCodeText("");
                errorText.setText("");
                return true;
            // These two setting messages are consumed with no action, so the base class never
            // handles them on this screen.
            case BizSettingBase.MSG_SETTING_CHEK_BOXSTATUS:
            case BizSettingBase.MSG_SETTING_CHECK_CHANGE:
                return true;
            case 2002:
                upDateViewByData();
                codeView.setPassCodeText("");
                errorText.setText(R.string.set_device_passcode_error);
                return true;
            // The dialog result carries a HintDialogBean in its data bundle. Only the bean coded
            // "biz.set.device.passcode.skip" moves on with an empty passcode. Any other result
            // falls into the 2003 branch.
            case 1007: {
                HintDialogBean dialogBean = (HintDialogBean) msg.getData().getSerializable("key.hint.dialog.bean");
                if (null != dialogBean && "biz.set.device.passcode.skip".equals(dialogBean.getCode())) {
                    mbiz.goToNextActivity("");
                    codeView.setPassCodeText("");
                    errorText.setText("");
                    return true;
                }
            }
            // fall through
            case 2003:
                // The screen only moves on when msg.obj is a String. Otherwise the message is
                // still consumed and never reaches super.
                if (msg.obj instanceof String) {
                    mbiz.goToNextActivity((String) msg.obj);
                    codeView.setPassCodeText("");
                    errorText.setText("");
                }
                return true;
            default:
                return super.handleMessage(msg);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.normal_back_iv) {
            finish();
        } else if (viewId == R.id.skip_tv || viewId == R.id.normal_title_done) {
            // The keyboard is hidden before skipping, so it does not stay over whatever the biz
            // shows next.
            AndroidUtil.hideSoftInputFromWindow(this);
            mbiz.Skip();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The keyboard's next key is treated the same as the skip button. Other actions return
        // false so the default editor handling still runs.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            AndroidUtil.hideSoftInputFromWindow(this);
            mbiz.Skip();
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The biz is released after the base class has finished its own teardown.
        mbiz.onDestroy();
    }

    @Override
    public void OnPassCode(String passCode) {
        mbiz.setPassCode(passCode);
    }
}
