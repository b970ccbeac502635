/*
 * Runs a screen that first connects to a device over Bluetooth and then joins the device's Wi-Fi
 * access point. Each step is driven by numeric message codes that arrive in handleMessage and are
 * handed back to BizExcessive. The screen finishes itself on any failure or on success. If joining
 * the access point fails but the SSID is known, a panel shows the network name, security and
 * password. It then polls every 3 seconds with message 2008 until the phone is on that network.
 * Polling stops in onPause and restarts in onResume while the panel is visible. A recreated
 * instance closes at once because saved state marks it to finish.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.manager.wifi.ApInfo;
import com.lanlefen.ultrastream.manager.wifi.ConnectAPManager;
import com.lanlefen.ultrastream.ui.biz.BizExcessive;
import com.lanlefen.ultrastream.ui.view.dialog.HintDialogBean;
import com.lanlefen.ultrastream.utils.UiUtil;

public class ExcessiveActivity extends BaseActivity implements  View.OnLongClickListener,View.OnClickListener{

    private RelativeLayout mConApFailLayout;
    private TextView mApNameTV;
    private TextView mApPasswordTV;
    private TextView mApSecurityTV;
    /**
     * Bundle key set to true in onSaveInstanceState and read back in initData(Bundle) to close a
     * restored instance.
     */
    private String FINISH_SELF = "FINISH_SELF";
    private BizExcessive mbiz;


    @Override
    protected void initData(Bundle savedInstanceState) {
        // A null bundle means a fresh start. Any restored instance carries the flag and is
        // finished instead of resuming a half-done connection flow.
        if(savedInstanceState!=null){
            if( savedInstanceState.getBoolean(FINISH_SELF,false)){
                finish();
            }
        }
    }

    @Override
    protected void initData() {
        mbiz = new BizExcessive(this);
    }

    @Override
    protected void initView() {
        setContentView(R.layout.excessive_activity_layout);

        initConnectApFailView();

    }



    private void initConnectApFailView(){
        mConApFailLayout = (RelativeLayout) findViewById(R.id.dialog_ap_connect_fail_layout);
        mApNameTV = (TextView)findViewById(R.id.ap_name_value);
        mApSecurityTV = (TextView)findViewById(R.id.ap_security_value);
        mApPasswordTV = (TextView)findViewById(R.id.ap_password_value);
        mApNameTV.setOnLongClickListener(this);
        mApPasswordTV.setOnLongClickListener(this);
        TextView techTextNote = (TextView) findViewById(R.id.dialog_title_note);
        techTextNote.setText(Html.fromHtml(getString(R.string.dialog_connect_ap_fail_note)));

        findViewById(R.id.dialog_connect_ap_cancel).setOnClickListener(this);
        findViewById(R.id.dialog_connect_ap_by_setting).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The panel is only visible after an access point failure, so polling resumes only in that
        // state.
        if(mConApFailLayout.getVisibility()==View.VISIBLE){
            checkWifiConnected();
        }
    }

    @Override
    protected boolean upDateViewByData() {
        // Starting point of the flow: the Bluetooth connecting dialog is shown before the
        // reconnect request, so the user sees progress at once.
        mbiz.showConnectDialog(getString(R.string.connect_bletooth));
        mbiz.reConnectBle(2000);
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels the pending 2008 poll so no network checks run while the screen is in the
        // background.
        getHandler().removeMessages(2008);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mbiz.onDestroy();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what){
            case 1008:
                // result of the hint dialog
                HintDialogBean bean = (HintDialogBean)msg.getData().getSerializable("key.hint.dialog.bean");
                // Only the specific hint code disconnects. Any other result, including a null
                // bean, retries the Bluetooth connection.
                if(bean!=null && "connect.device.ble.code".equals(bean.getCode())){
                    LogUtil.d("CONNECT_DEVICE_BLE_CODE");
                    mbiz.disconnect();
                    return true;
                }
                mbiz.connectBle();
                break;
            // Bluetooth connection failed, so the screen shows a toast and then asks BizExcessive
            // to close it.
            case 2000:
                UiUtil.showToast(getString(R.string.connect_bletooth_fail));
                mbiz.finishSelf(1000);
                return true;
            case 2001:
                mbiz.bleConnectSuccess(msg);
                break;
            case 2002:
                mbiz.connectBle();
                break;
            case 2003:
                mbiz.goToNextBle(msg.arg1);
                return true;
            // arg1 of 0 means success and moves on to fetching access point info. Any other value
            // ends the flow with a toast.
            case 2004:
                if(msg.arg1==0){
                    mbiz.obtianApInfo();
                }else{
                    UiUtil.showToast(getString(R.string.open_ap_mode_fail));
                    mbiz.finishSelf(10);
                }
                break;
            case 2005:
                // Same success check as 2004, but success here moves on to joining the access
                // point.
                if(msg.arg1==0){
                    mbiz.connectAp();
                }else{
                    UiUtil.showToast(getString(R.string.open_ap_mode_fail));
                    mbiz.finishSelf(10);
                }
                break;
            case 2007:
                // result of connecting to the device's AP
                mbiz.updateBleBoxsCache();
                // ssid stays "" when msg.obj is not an ApInfo. The success toast then shows an
                // empty name, and a -1 result takes the toast-and-finish branch.
                ApInfo apInfo = null;
                String ssid = "";
                if(msg.obj instanceof ApInfo){
                    apInfo = (ApInfo) msg.obj;
                    ssid = apInfo.getSsid();
                }
                // Only 0 and -1 are handled. Any other arg1 leaves the screen as it is.
                if(msg.arg1==0){
                    UiUtil.showToast(String.format(getString(R.string.connect_ap_wifi_success),ssid));
                    mbiz.finishSelf(500);
                }else if(msg.arg1==-1){
                    if(apInfo!=null && !TextUtils.isEmpty(ssid)){
                        mConApFailLayout.setVisibility(View.VISIBLE);
                        mApNameTV.setText(ssid);
                        // The security label is fixed text and is not read from apInfo.
                        mApSecurityTV.setText("WPA2");
                        mApPasswordTV.setText(apInfo.getPassword());
                        // Checks right away in case the phone is already on the network, then
                        // keeps polling.
                        checkWifiConnected();
                    }else{
                        UiUtil.showToast(getString(R.string.connect_ap_wifi_fail));
                        mbiz.finishSelf(500);
                    }
                }
                return false;
            case 2008:
                checkWifiConnected();
                return false;
        }
        return false;
    }

    private void checkWifiConnected(){
        // Compares the current connection with the SSID shown in the panel. On a match, all
        // pending handler work is dropped so no later poll or step runs after finish.
        if(mbiz.isDeviceApConnected(mApNameTV.getText().toString())){
            getHandler().removeCallbacksAndMessages(null);
            finish();
        }else{
            // Removing before re-sending keeps at most one 2008 poll pending. For example, a check
            // from onResume and one from the timer do not stack.
            getHandler().removeMessages(2008);
            getHandler().sendEmptyMessageDelayed(2008,3000);
        }
    }

    @Override
    public void handleNetWork(int netWorkName) {
        // Turning Wi-Fi off ends the session through BizExcessive. Any other network change is
        // ignored.
        if(!ConnectAPManager.getInstance().isWifiEnabled()){
            mbiz.disconnect();
        }
    }



    /**
     * Returning true consumes the back key, so the user leaves only through the cancel button or
     * the end of the flow.
     */
    @Override
    public boolean onBackKeyDown() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Continues only for request 1001 with RESULT_OK and a "success" result extra, passing on
        // its "status" int. A cancel, missing extras or any other outcome closes the screen.
        if(resultCode == RESULT_OK && requestCode == 1001
                && data!=null&&data.getExtras()!=null&&"success".equals(data.getExtras().getString("result"))){
           mbiz.handleWifiNetwork(data.getExtras().getInt("status"));
        }else{
            finish();
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        LogUtil.d("");
        super.onSaveInstanceState(outState);
        // Written after super so the flag is in the bundle that a recreated instance receives.
        outState.putBoolean(FINISH_SELF,true);
    }

    @Override
    public void onClick(View v) {
        if(v==null)
            return ;
        if(v.getId()==R.id.dialog_connect_ap_cancel){
            finish();
        }else if(v.getId()==R.id.dialog_connect_ap_by_setting){
            // Tries the standard Wi-Fi settings action first, then an explicit Settings component.
            // If both fail it only logs, and the panel stays open.
            try {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }catch (Exception e){
                LogUtil.e("open Setting wifi fail! e1: "+e.getMessage());
                try {
                    Intent intent = new Intent();
                    intent.setClassName("com.android.settings","com.android.settings.Settings$WifiSettingsActivity");
                    startActivity(intent);
                }catch (Exception e2){
                    LogUtil.e("open Setting wifi fail! e2: "+e2.getMessage());
                }
            }

        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Copies the long-pressed name or password to the clipboard as plain text and returns true
        // when it handles the click. Other views, or any Throwable, return false.
        try {
            if (v==mApNameTV){
                ClipboardManager cm = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("ap_name", mApNameTV.getText());
                cm.setPrimaryClip(clipData);
                LogUtil.showToast(this, this.getString(R.string.ultrastream_copied_toast));
                return true;
            }else if (v == mApPasswordTV){
                ClipboardManager cm = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("ap_password", mApPasswordTV.getText());
                cm.setPrimaryClip(clipData);
                LogUtil.showToast(this, this.getString(R.string.ultrastream_copied_toast));
                return true;
            }
        } catch (Throwable tr) {
            return false;
        }
        return false;
    }
}
