/*
 * Collects a Wi-Fi password for the network the phone is on and hands the SSID and password to
 * BizConfDeviceWifi. Password edits are cleaned and capped in afterTextChanged, which also enables
 * the action button. A tap on the button or the keyboard action calls confWifi. BizConfDeviceWifi
 * reports back through handleMessage with numeric codes: some toggle the loading state, some route
 * to the next screen or show an error, and others drive the Bluetooth steps. The needCheckCurWifi
 * flag links handleNetWork and onResume, so a Wi-Fi change that happens while paused is checked on
 * return. Lifecycle calls are forwarded to the biz object.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlefen.nlib.utils.AndroidUtil;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.nlib.utils.NetWorkUtil;
import com.lanlefen.streamsdk.bean.boxstatus.BoxStatus;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.entity.BoxEntity;
import com.lanlefen.ultrastream.ui.biz.BizConfDeviceWifi;
import com.lanlefen.ultrastream.ui.biz.BizSettingBase;
import com.lanlefen.ultrastream.utils.UIHelp;
import com.lanlefen.ultrastream.utils.UiUtil;

import java.util.UUID;

public class ConfDeviceWifiActivity extends SettingBaseActivity implements View.OnClickListener, TextWatcher, TextView.OnEditorActionListener{
    /**
     * These limits are compared against the byte length from getBytes(), not the character count,
     * so a multibyte character uses more than one unit of the 32.
     */
    private final int MAX_PASSWORD_LENTH = 32;
    private final int MIN_PASSWORD_LENTH = 8;
    /**
     * Set by handleNetWork while the activity is paused and cleared once in onResume, which then
     * either re-reads the SSID or leaves for the main screen.
     */
    private boolean needCheckCurWifi = false;
    /**
     * Starts true to match the masked field and closed-eye icon from the layout, and flips on each
     * tap inside the eye area.
     */
    private boolean isHidePwd = true;

    // control
    private View wifiConfigLayout;
    private TextView titleTV;
    private TextView wifiNameDecTV;
    private TextView wifiNameText;
    private EditText wifiPassCodeEText;
    private TextView wifiConnErrorText;//密码错误的提示即连接 wifi 时，超时的提示
    private View confAction;
    private TextView confActionText;
    private View confActionLoading;
    private BizConfDeviceWifi mbiz;
    private WifiInfo info;
    private String wifiName;
    /**
     * Taken from the "status" intent extra, falling back to the cached box entity;
     * upDateViewByData uses it to pick the button label and IME action.
     */
    private int boxStatus;

    @Override
    protected void initData() {
        isSettingsUI = false;
        needLocked = false;
        needCheckAuth = false;
        info = NetWorkUtil.getWifiInfo(this);
        // getSSID() wraps a UTF-8 network name in double quotes, so every quote is stripped before
        // the name is shown or sent with the password.
        wifiName = info.getSSID().replace("\"", "");
        mbiz = new BizConfDeviceWifi(this);
        if (getIntent() != null) {
            boxStatus = getIntent().getIntExtra("status", mbiz.getBoxEntityCache().getStatus());
        }
    }

    @Override
    protected void initView() {
        setContentView(R.layout.conf_device_wifi_activity_layout);
        UiUtil.getInstance().setStatusBarColor(this);

        View mainLayout = findViewById(R.id.main_layout);
        mainLayout.setPadding(0, UiUtil.getInstance().getStatusBarHeight(this), 0, 0);
        findViewById(R.id.normal_back_iv).setOnClickListener(this);
        wifiConfigLayout = findViewById(R.id.wifi_configure_layout);
        titleTV = (TextView) findViewById(R.id.normal_title_tv);
        titleTV.setText(Html.fromHtml(getString(R.string.con_wifi_title)));
        wifiNameDecTV = (TextView) findViewById(R.id.wifi_name_tip);
        wifiNameText = (TextView) findViewById(R.id.wifi_name_tv);
        wifiPassCodeEText = (EditText) findViewById(R.id.wifi_pass_code_et);
        wifiPassCodeEText.addTextChangedListener(this);
        wifiPassCodeEText.setOnEditorActionListener(this);
        // Index 2 is the right-hand drawable, so the layout must give the field one; its width
        // sets the size of the tap zone for the eye toggle.
        final Drawable[] drawables = wifiPassCodeEText.getCompoundDrawables();
        final int eyeWidth = drawables[2].getBounds().width();
        final Drawable drawableEyeOpen = getResources().getDrawable(R.drawable.pwd_eye_open);
        // The open-eye icon copies the closed icon's bounds because setCompoundDrawables draws
        // with the bounds already set and does not measure the drawable.
        drawableEyeOpen.setBounds(drawables[2].getBounds());
        wifiPassCodeEText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // With a 600 px wide field, a 48 px eye and 20 px right padding, only taps
                    // with x between 532 and 600 and y inside the view toggle the mask.
                    float showStart = v.getWidth() - eyeWidth - wifiPassCodeEText.getPaddingRight(); // 眼睛按下的区域的起始位置
                    float showEnd = v.getWidth(); //眼睛按下的区域的结束位置
                    float dX = event.getX();
                    float dY = event.getY();
                    if (dX < showEnd && dX > showStart && dY > 0 && dY < v.getHeight()) {
                        isHidePwd = !isHidePwd;
                        if (isHidePwd) {
                            wifiPassCodeEText.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
                            wifiPassCodeEText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        } else {
                            wifiPassCodeEText.setCompoundDrawables(drawables[0], drawables[1], drawableEyeOpen, drawables[3]);
                            wifiPassCodeEText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        }
                        setWifiPassCodeETextSize();
                    }
                }
                // Returning false lets the EditText handle the same touch too, so the cursor and
                // keyboard still respond to taps on the eye.
                return false;
            }
        });
        wifiConnErrorText = (TextView) findViewById(R.id.conf_wifi_error_tv);
        confAction = findViewById(R.id.conf_action_rl);
        confAction.setOnClickListener(this);
        confActionText = (TextView) findViewById(R.id.conf_action_tv);
        confActionLoading = findViewById(R.id.conf_action_loading);
        refreshView();
        wifiPassCodeEText.requestFocus();
    }

    /**
     * Only the text colour and caret change here. An empty field gets one colour; non-empty text
     * gets a colour that depends on isHidePwd, and the caret moves to the end.
     */
    private void setWifiPassCodeETextSize() {
        if (isHidePwd) {
            if (TextUtils.isEmpty(wifiPassCodeEText.getText())) {
                wifiPassCodeEText.setTextColor(getResources().getColor(R.color.color_585858));
            } else {
                wifiPassCodeEText.setTextColor(getResources().getColor(R.color.color_dcdcdc));
                wifiPassCodeEText.setSelection(wifiPassCodeEText.getText().toString().length());
            }
        } else {
            if (TextUtils.isEmpty(wifiPassCodeEText.getText())) {
                wifiPassCodeEText.setTextColor(getResources().getColor(R.color.color_585858));
            } else {
                wifiPassCodeEText.setTextColor(getResources().getColor(R.color.color_0bd369));
                wifiPassCodeEText.setSelection(wifiPassCodeEText.getText().toString().length());
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogUtil.d("");
        // The layout is recomputed before super so the new orientation's margins are in place when
        // the base class handles the change.
        refreshView();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Returns early until initView has found the views. The panel width is the smaller screen side
     * minus 30dp on each side; for example 1080 px − 2×90 px = 900 px at density 3.
     */
    private void refreshView() {
        if (wifiConfigLayout == null) {
            return;
        }
        FrameLayout.LayoutParams wifiConfigLayoutLp = (FrameLayout.LayoutParams) wifiConfigLayout.getLayoutParams();
        RelativeLayout.LayoutParams titleTVLp = (RelativeLayout.LayoutParams) titleTV.getLayoutParams();
        LinearLayout.LayoutParams wifiNameDecTVLp = (LinearLayout.LayoutParams) wifiNameDecTV.getLayoutParams();
        wifiConfigLayoutLp.width = UiUtil.getInstance().getScreenMinWidth(this) - getResources().getDimensionPixelSize(R.dimen.length_30dp) * 2;
        if (UiUtil.getInstance().isLandscape(this)) {
            titleTVLp.topMargin = 0;
            titleTVLp.height = UiUtil.getInstance().dimenToPx(R.dimen.title_height);
            wifiConfigLayoutLp.topMargin = 0;
            wifiNameDecTVLp.topMargin = UiUtil.getInstance().dp2px(this, 20);
        } else {
            titleTVLp.topMargin = UiUtil.getInstance().dimenToPx(R.dimen.title_height);
            titleTVLp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            wifiConfigLayoutLp.topMargin = UiUtil.getInstance().dp2px(this, 46);
            // Side margins are set only in portrait, so landscape keeps whichever values were
            // applied last.
            wifiConfigLayoutLp.leftMargin = wifiConfigLayoutLp.rightMargin = UiUtil.getInstance().dp2px(this, 30);
            wifiNameDecTVLp.topMargin = UiUtil.getInstance().dp2px(this, 40);
        }
        wifiConfigLayout.setLayoutParams(wifiConfigLayoutLp);
        titleTV.setLayoutParams(titleTVLp);
        wifiNameDecTV.setLayoutParams(wifiNameDecTVLp);
    }

    /**
     * While loading, the error text is cleared, the field is disabled and the label is swapped for
     * the spinner. onClick, onEditorAction and message 2003 treat a visible spinner as "request in
     * progress".
     */
    public void loading(boolean isLoading) {
        if (isLoading) {
            wifiConnErrorText.setText("");
            wifiPassCodeEText.setEnabled(false);
            confActionText.setVisibility(View.GONE);
            confActionLoading.setVisibility(View.VISIBLE);
        } else {
            wifiPassCodeEText.setEnabled(true);
            confActionText.setVisibility(View.VISIBLE);
            confActionLoading.setVisibility(View.GONE);
        }
    }

    @Override
    protected boolean upDateViewByData() {
        wifiNameText.setText(wifiName);
        // The IME action matches the label: NEXT with the next-step label, DONE with the configure
        // label; the fullscreen flags keep the keyboard from covering the layout.
        if (BoxStatus.isFirst(boxStatus)) {
            confActionText.setText(R.string.next_step);
            wifiPassCodeEText.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        } else {
            confActionText.setText(R.string.configure);
            wifiPassCodeEText.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        }
        loading(false);
        return false;
    }

    @Override
    public void handleNetWork(int state) {
        // While paused the check is deferred to onResume; otherwise losing Wi-Fi sends the user
        // back to the main screen.
        if (isPause) {
            needCheckCurWifi = true;
        } else {
            if (!NetWorkUtil.isWifiConnected(this)) {
                goToMainActivity("");
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1003:
                loading(true);
                return true;
            case 1004:
                loading(false);
                return true;
            case BizSettingBase.MSG_SETTING_CHEK_BOXSTATUS:
            case BizSettingBase.MSG_SETTING_CHECK_CHANGE:
                return true;
            case 2000: {
                // An arg1 of -2000 goes straight back to the main screen; any other value picks a
                // destination from the box state.
                if (msg.arg1 == -2000) {
                    goToMainActivity("");
                } else {
                    BoxEntity box = mbiz.getBox();
                    // && binds tighter than ||, so this reads (box present and first-time) or (no
                    // box and the label still shows the next-step text set by upDateViewByData).
                    if (box != null && BoxStatus.isFirst(box.getStatus()) || (box == null && confActionText.getText().equals(getString(R.string.next_step)))) {
                        UIHelp.goToSetDeviceNameActivity(this, mbiz.getBoxId());
                        mbiz.finishSelf(200, false);
                    } else if (box != null && box.getAuthStatus() == 0) {
                        // An auth status of 0 returns to the main screen with a message that has
                        // the box name formatted into it.
                        goToMainActivity(String.format(getString(R.string.device_password_fail), box.getBoxname()));
                    } else {
                        UIHelp.goToUseDeviceActivity(this, mbiz.getBoxId(), 0, true);
                    }
                }
                return true;
            }
            case 2001: {
                loading(false);
                // arg1 0 shows a toast and closes; any other value restarts the BLE ping and stays
                // on screen, except for -12 with isRetSucceed() and -1001.
                if (msg.arg1 == 0) {
                    UiUtil.showToast(getString(R.string.device_pair_fail));
                    finish();
                } else {
                    mbiz.startBlePingCharacteristic();
                    if (msg.arg1 == -1 || msg.arg1 == -20) {
                        wifiConnErrorText.setText(getString(R.string.config_wifi_passcode_error));
                    } else if (msg.arg1 == -14) {
                        wifiConnErrorText.setText(getString(R.string.config_unknow_wifi));
                    } else if (msg.arg1 == -12) {
                        if (mbiz.isRetSucceed()) {
                            finish();
                        } else {
                            wifiConnErrorText.setText(getString(R.string.config_wifi_timeout));
                        }
                    } else if (msg.arg1 == -1001){
                        UiUtil.showToast(getString(R.string.connect_bletooth_fail));
                        finish();
                    } else {
                        // Codes not handled above are shown with the raw number formatted into the
                        // generic error text.
                        wifiConnErrorText.setText(String.format(getString(R.string.config_wifi_error), msg.arg1));
                    }
                }
                return true;
            }
            case 2002:
                UiUtil.showToast(getString(R.string.connect_bletooth_fail));
                finish();
                return super.handleMessage(msg);
            case 2003: {
                // The ping is restarted only when no configuration request is in progress, as
                // judged by spinner visibility.
                if (confActionLoading != null && confActionLoading.getVisibility() != View.VISIBLE) {
                    mbiz.startBlePingCharacteristic();
                }
                return super.handleMessage(msg);
            }
            case 2006:
                // The password is read from the field when this message arrives, so it reflects
                // the current text rather than the text at click time.
                mbiz.bleConnectSuccess(wifiName, wifiPassCodeEText.getText().toString());
                return true;
            case 2007:
                mbiz.connectBle();
                return true;
            case 2008: {
                mbiz.confWifiTimeout();
                return super.handleMessage(msg);
            }
            case 2009: {
                // A null UUID in msg.obj is skipped rather than passed to readCharacteristic.
                UUID uuid = (UUID) msg.obj;
                if (uuid != null) {
                    mbiz.readCharacteristic(uuid);
                }
                return super.handleMessage(msg);
            }
        }
        return super.handleMessage(msg);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needCheckCurWifi) {
            needCheckCurWifi = false;
            // A Wi-Fi change while paused is handled here: if still connected, the SSID is re-read
            // and the views refreshed; otherwise the user goes to the main screen.
            if (NetWorkUtil.isWifiConnected(this)) {
                info = NetWorkUtil.getWifiInfo(this);
                wifiName = info.getSSID().replace("\"", "");
                upDateViewByData();
            } else {
                goToMainActivity("");
            }
        }
        if (!maskFinish) {
            mbiz.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mbiz.onPause();
    }

    @Override
    public void onPauseActivityIsFinishing() {
        super.onPauseActivityIsFinishing();
        mbiz.onPauseActivityIsFinishing();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mbiz.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.normal_back_iv) {
            finish();
        } else if (v.getId() == R.id.conf_action_rl) {
            // Submitting requires no spinner showing and an enabled label; afterTextChanged
            // disables the label for invalid lengths, so the button ignores such passwords.
            if (confActionLoading != null && confActionLoading.getVisibility() != View.VISIBLE) {
                if (confActionText != null && confActionText.isEnabled()) {
                    AndroidUtil.hideSoftInputFromWindow(this);
                    mbiz.confWifi(wifiName, wifiPassCodeEText.getText().toString());
                }
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Both actions are accepted because upDateViewByData sets either one. Returning false when
        // not submitting lets the default editor handling run.
        if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
            if (confActionLoading != null && confActionLoading.getVisibility() != View.VISIBLE) {
                if (confActionText != null && confActionText.isEnabled()) {
                    AndroidUtil.hideSoftInputFromWindow(this);
                    mbiz.confWifi(wifiName, wifiPassCodeEText.getText().toString());
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        String inText = s.toString();
        // Pasted or typed newlines are removed, since the field may receive them and they are not
        // kept in the password.
        boolean hasNewline = inText.contains("\n");
        if (hasNewline) {
            inText = inText.replace("\n", "");
        }
        if (inText.getBytes().length > MAX_PASSWORD_LENTH) {
            // drop the last code point; setText re-enters here until the text fits
            String str = inText;
            // Example: 31 ASCII bytes plus one 3-byte Chinese character (34 bytes) drops that
            // character at i=1. With a trailing emoji, i=1 leaves an unpaired high surrogate that
            // still counts as one code point, so i=2 removes the whole pair.
            int curLen = str.codePointCount(0, str.length());
            for (int i = 1; i < str.length(); i++) {
                int newLen = str.codePointCount(0, str.length() - i);
                if (curLen - newLen == 1) {
                    wifiPassCodeEText.setText(str.substring(0, str.length() - i));
                    wifiPassCodeEText.setSelection(wifiPassCodeEText.getText().length());
                    break;
                }
            }
        } else if (hasNewline) {
            // setText is called only when a newline was removed. Rewriting unchanged text would
            // re-trigger this watcher and move the caret for nothing.
            wifiPassCodeEText.setText(inText);
            wifiPassCodeEText.setSelection(wifiPassCodeEText.getText().length());
        }
        int passcodeLen = wifiPassCodeEText.getText().toString().getBytes().length;
        // Empty text is accepted, and otherwise 8 to 32 bytes; for example 5 bytes disables the
        // button and 12 enables it.
        boolean canConf = (passcodeLen == 0 || (passcodeLen >= MIN_PASSWORD_LENTH && passcodeLen <= MAX_PASSWORD_LENTH));
        confActionText.setEnabled(canConf);
        confAction.setEnabled(canConf);
        setWifiPassCodeETextSize();
    }
}
