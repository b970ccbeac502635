/*
 * Lets the user pair with a box by typing its passcode, with a BizPairDevice helper doing the
 * Bluetooth work. The code entered in PassCodeView goes to the helper's login, and results come
 * back as messages to handleMessage; only results with arg1 10 are handled here, and the rest go
 * to the base class. On success, an offline box has the string in msg.obj registered with
 * StreamManager under its id, and the flow then moves on to Wi-Fi setup or returns RESULT_OK with
 * the box status. On failure the code field is cleared for another try. Lifecycle callbacks reach
 * the helper after the base class has run.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlefen.nlib.utils.NetWorkUtil;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.manager.StreamManager;
import com.lanlefen.ultrastream.manager.wifi.ConnectAPManager;
import com.lanlefen.ultrastream.ui.biz.BizPairDevice;
import com.lanlefen.ultrastream.ui.biz.BizSettingBase;
import com.lanlefen.ultrastream.ui.view.PassCodeView;
import com.lanlefen.ultrastream.utils.UIHelp;
import com.lanlefen.ultrastream.utils.UiUtil;

public class PairDeviceActivity extends SettingBaseActivity implements View.OnClickListener,PassCodeView.OnPassCodeCallBack{

private TextView enterPwdTip;
private PassCodeView codeView;
private BizPairDevice mbiz;
private TextView titleTV;
private int boxStatus;
/**
 * Pairing-flow type from the key_excessive_type extra, 0 by default; a value of 2 skips the move
 * to Wi-Fi setup after success.
 */
private int mExcessiveType;

@Override
protected void initData() {
    // Turns off the base class's settings-screen, lock and auth-check flags for this screen.
    isSettingsUI = false;
    needLocked = false;
    needCheckAuth = false;
    // Must be created before the next line, whose default status is read from the helper's box.
    mbiz = new BizPairDevice(this,getIntent().getBooleanExtra("uihelp.key.pair.device.type",false));
    boxStatus = getIntent().getIntExtra("status",mbiz.getBox().getStatus());
    mExcessiveType = getIntent().getIntExtra("key_excessive_type",0);
}

@Override
protected void initView() {
    setContentView(R.layout.pair_device_activity_layout);


    findViewById(R.id.normal_back_iv).setOnClickListener(this);
    titleTV = (TextView)findViewById(R.id.normal_title_tv);
    titleTV.setText(Html.fromHtml(getString(R.string.device_pair_title)));

    enterPwdTip = (TextView)findViewById(R.id.enter_passcode_tip);
    codeView = (PassCodeView)findViewById(R.id.pass_code_pcv);
    codeView.setOnPassCodeCallBack(this);
    // Keeps the keyboard out of the full-screen extract mode and gives it a Done action.
    codeView.getEditText().setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE);


    // Focuses the code field and keeps the keyboard visible, resizing the layout around it.
    codeView.requestFocusFromTouch(this);
    codeView.setSoftInputMode(this,WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

    UiUtil.getInstance().setStatusBarColor(this);
    // Top padding equal to the status bar height keeps content below the colored status bar.
    findViewById(R.id.main_layout).setPadding(0, UiUtil.getInstance().getStatusBarHeight(this), 0, 0);
    refreshView();
}

@Override
public void onConfigurationChanged(Configuration newConfig) {
    // The title layout is rebuilt for the new orientation before the base class handles the
    // change.
    refreshView();
    super.onConfigurationChanged(newConfig);
}

private void refreshView(){
    // Returns if initView hasn't run yet.
    if(enterPwdTip == null){
        return;
    }
    RelativeLayout.LayoutParams codeViewlayoutParams = (RelativeLayout.LayoutParams)titleTV.getLayoutParams() ;
    // Landscape uses 36dp of tip padding, no title margin and a fixed title height; portrait uses
    // 100dp of padding, pushes the title down by one title height and lets it wrap its content.
    if(UiUtil.getInstance().isLandscape(this)){
        enterPwdTip.setPadding(0, UiUtil.getInstance().dp2px(36), 0, 0);
        codeViewlayoutParams.topMargin = 0;
        codeViewlayoutParams.height = UiUtil.getInstance().dimenToPx(R.dimen.title_height);
    }else {
        enterPwdTip.setPadding(0, UiUtil.getInstance().dp2px(100), 0, 0);
        codeViewlayoutParams.topMargin = UiUtil.getInstance().dimenToPx(R.dimen.title_height);
        codeViewlayoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
    }
    titleTV.setLayoutParams(codeViewlayoutParams);
}

@Override
protected boolean upDateViewByData() {
    return false;
}

@Override
protected void onResume() {
    super.onResume();
    mbiz.onResume();
}

@Override
public boolean handleMessage(Message msg) {
    switch (msg.what) {
        case BizSettingBase.MSG_SETTING_RESULT_ERROR://配对失败
            // Failure ends the attempt, hides the wait dialog and restarts the BLE ping. arg2 -1
            // reports a wrong passcode and -12 a timeout; -1001 reports a Bluetooth connection
            // failure and closes the screen; any other code is appended to the generic failure
            // text.
            if (msg.arg1 == 10) {
                mbiz.pairFinish(false);
                hideWaitDialog();
                mbiz.startBlePingCharacteristic();
                if (msg.arg2 == -1) {
                    UiUtil.showToast(getString(R.string.device_incorrect_passcode));
                } else if (msg.arg2 == -12) {
                    UiUtil.showToast(getString(R.string.device_time_out));
                }else if(msg.arg2 == -1001){
                    UiUtil.showToast(getString(R.string.connect_bletooth_fail));
                    finish();
                }else {
                    UiUtil.showToast(getString(R.string.device_pair_fail) + msg.arg2);
                }
                codeView.setPassCodeText("");
                return true;
            }
            break;
        case BizSettingBase.MSG_SETTING_RESULT_SUCCESS://配对成功
            if (msg.arg1 == 10) {
                mbiz.pairFinish(true);
                // Hides the keyboard before the screen closes or moves on.
                codeView.releaseFocus(this);
                codeView.setSoftInputMode(this, WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                hideWaitDialog();
                if(mbiz.isOffline()){
                    StreamManager.getInstance().addBleAuthBoxId(mbiz.getBoxId(),(String) msg.obj);
                    // Moves on to Wi-Fi setup only when the flow type isn't 2, Wi-Fi is connected
                    // and the phone isn't on the device's own hotspot; otherwise it returns
                    // success and the box status to the caller.
                    if (mExcessiveType != 2 && NetWorkUtil.isWifiConnected(this) && !ConnectAPManager.getInstance().isDeviceAP()) {
                        UIHelp.goToConfDeviceWifiActivity(this,mbiz.getBoxId(),boxStatus);
                        mbiz.finishSelf(200,false);
                    }else {
                        Intent intent = new Intent();
                        intent.putExtra("result","success");
                        intent.putExtra("status",boxStatus);
                        setResult(RESULT_OK,intent);
                        mbiz.finishSelf(500);
                    }
                }else {
                    UiUtil.showToast(getString(R.string.device_pair_success));
                    // An online box just shows a success toast and closes after the same 500
                    // delay.
                    mbiz.finishSelf(500);
                }


                return true;
            }
            break;
        case 2008:
            mbiz.pairDeviceTimeout();
            return true;
        case 2007:
            mbiz.connectBle();
            return true;
        case 2000:
            // Pings only when no pairing is under way, then still passes the message on to the
            // base class.
            if(codeView != null && !codeView.isPairing()){
                mbiz.startBlePingCharacteristic();
            }
            break;
        case BizSettingBase.MSG_SETTING_CHECK_CHANGE:
            // Consumed here so that the base class doesn't act on it.
            return true;

    }
    return super.handleMessage(msg);
}

@Override
public void handleNetWork(int status) {
    // Uses the status as received: anything but 1001 with the Wi-Fi radio off sends the user back
    // to the main screen.
    if(status != 1001 && !ConnectAPManager.getInstance().isWifiEnabled()){
        goToMainActivity("");
    }
}


@Override
public void onClick(View v) {
   if (v.getId() == R.id.normal_back_iv) {
       finish();
   }
}

@Override
protected void onPause() {
    super.onPause();
    mbiz.onPause();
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
public void OnPassCode(String passCode) {
    // Each complete passcode starts a login attempt; its result arrives later as a message.
    mbiz.login(passCode);
}
}
