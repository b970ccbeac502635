/*
 * Runs the two remote Wi-Fi actions of a device settings screen: disconnecting the device from its
 * network, and switching it into access-point mode. Each action has two steps. First a
 * confirmation dialog tagged with a public event key is shown, then the matching do-method sends
 * the command through the shared StreamNet singleton behind a wait dialog. isAPMode is cached
 * state that only getNetwork refreshes, so getNetwork must run before disconncet or doDisconncet
 * can choose the AP-mode text and command.
 */
package com.lanlefen.ultrastream.ui.biz;

import android.text.TextUtils;

import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.streamsdk.api.StreamNetCallBack;
import com.lanlefen.streamsdk.bean.boxstatus.BoxStatus;
import com.lanlefen.streamsdk.bean.boxstatus.NmdBoxStatus;
import com.lanlefen.streamsdk.bean.boxstatus.NmdNetwork;
import com.lanlefen.streamsdk.biz.net.StreamNet;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.entity.BoxEntity;
import com.lanlefen.ultrastream.manager.StreamManager;
import com.lanlefen.ultrastream.ui.activity.BaseActivity;
import com.lanlefen.ultrastream.ui.view.dialog.HintDialogBean;

public class BizSettingWifi extends BizSettingBase {
    public static final String SETTING_DISCONNECT_WIFI = "setting.disconnect.wifi";
    public static final String SETTING_START_AP_MODE="setting.start.ap.mode";
    public static final int MSG_DISCONNECT_RESULT=2000;

    /**
     * Milliseconds the wait dialog stays up after a command reports status 0 for a known box id.
     */
    public static final int NMD_OPERATE_TIMEOUT=10000;
    
    /**
     * False until getNetwork runs, and reset to false by getNetwork whenever no box status is
     * cached.
     */
    private boolean isAPMode=false;
    public BizSettingWifi(BaseActivity context) {
        super(context);
    }

    /**
     * 断开连接对话框
     */
    public void disconncet(){
        String message=getString(R.string.setting_disconnect_wifi_tip);
        // Uses the cached flag, so the dialog text only matches the device if getNetwork ran
        // recently.
        if(isAPMode()){
            message=getString(R.string.setting_device_ap_close_tip);
        }
        HintDialogBean bean=new HintDialogBean(SETTING_DISCONNECT_WIFI,getString(R.string.setting_warning),message);
        bean.setWarning(true);
        showHintDialog(bean);
    }

    /**
     * 实现断开WIFI操作
     */
    public void doDisconncet(){
        // The command code is also passed to showWaitDialog with the text. It is replaced by 125
        // when the cached status says AP mode is ready.
        int what=107;

        boolean apMode = isAPMode();
        if(apMode){
            what =125;
            showWaitDialog(getString(R.string.setting_device_ap_close_loading),what);
        }else {
            showWaitDialog(getString(R.string.setting_net_disconnect_loading),what);
        }

        StreamNet.getInstance().control(getOnlineIp(), what, getSN(), new StreamNetCallBack.OnSetListener() {
            @Override
            public void OnSet(int i, String s, int i1, String s1) {
                LogUtil.d("what:"+i+" ip:"+s+" status:"+i1+" sn:"+s1);
                // Replies from other addresses are ignored and leave the listener in place. Only a
                // reply from the online device is handled and then clears the listener.
                if(getOnlineIp().equals(s)){
                    // Success needs status 0 and a non-empty boxId, and keeps the dialog for
                    // NMD_OPERATE_TIMEOUT. Any other status, or an empty boxId, hides the dialog
                    // at once and reports the command and status as an error.
                    if(i1==0&&!TextUtils.isEmpty(boxId)){
                        hideWaitDialogDelayed(NMD_OPERATE_TIMEOUT);
                    }else{
                        hideWaitDialog();
                        sendMessageNetResultError(i,i1);
                    }
                    StreamNet.getInstance().setOnControlListener(null);
                }
            }
        });
    }

    /**
     * 开启设备AP mode
     */
    public void startDeviceAp(boolean showDialog){
        if(showDialog){
            HintDialogBean bean=new HintDialogBean(SETTING_START_AP_MODE,getString(R.string.setting_warning),getString(R.string.device_ap_open_tip));
            bean.setWarning(true);
            showHintDialog(bean);
            return;
        }
        // Same reply handling as doDisconncet, with command 133. With showDialog true, only the
        // confirmation is shown and nothing is sent.
        showWaitDialog(getString(R.string.nmd_start_ap_mode),133);
        StreamNet.getInstance().control(getOnlineIp(), 133, getSN(), new StreamNetCallBack.OnSetListener() {
            @Override
            public void OnSet(int i, String s, int i1, String s1) {
                LogUtil.d("what:"+i+" ip:"+s+" status:"+i1+" sn:"+s1);
                if(getOnlineIp().equals(s)){
                    if(i1==0&&!TextUtils.isEmpty(boxId)){
                        hideWaitDialogDelayed(NMD_OPERATE_TIMEOUT);
                    }else{
                        hideWaitDialog();
                        sendMessageNetResultError(i,i1);
                    }
                    StreamNet.getInstance().setOnControlListener(null);
                }
            }
        });
    }
    /**
     * For an entity with an id, its Wi-Fi address is marked waiting and then removed from
     * StreamManager, and the dialog and screen close after 100. A null or id-less entity closes
     * both with no delay.
     */
    public void handleDisconnectResult(BoxEntity boxEntity){
        if(boxEntity!=null&&!TextUtils.isEmpty(boxEntity.getId())){
            LogUtil.localLog("Wifiip:"+boxEntity.getWifiip());
            StreamManager.getInstance().OnWaiting(boxEntity.getWifiip(),boxEntity.getSerialnumber());
            StreamManager.getInstance().removeIp(boxEntity.getWifiip(),boxEntity.getSerialnumber());
            hideWaitDialogDelayed(100);
            finishSelf(100);
        }else{
            hideWaitDialogDelayed(0);
            finishSelf(0);
        }

    }
    /**
     * As a side effect, refreshes isAPMode from the cached status flags. Returns null when no
     * status is cached.
     */
    public NmdNetwork getNetwork(){
        NmdNetwork net =null;
        NmdBoxStatus status = getBoxEntityCache().getInfostatus();
        isAPMode=false;
        if(status!=null){
            isAPMode=BoxStatus.isAPReady(status.getStatus());
            net = status.getNet();
        }
        return net;
    }
    public boolean isAPMode(){
        return isAPMode;
    }

}
