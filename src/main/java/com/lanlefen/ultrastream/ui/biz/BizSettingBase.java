/*
 * Settings-screen logic for one streaming box, chosen by the "id" intent extra, with its database
 * record cached in boxEntity. Local broadcasts about that box's online state, status and settings
 * are filtered by id and turned into handler messages: offline, check status, status changed or
 * setting changed. Subclasses then react to these messages or to updateView calls. Stop-record,
 * stop-live and add/set-server commands go through the StreamNet singleton to the IP picked by the
 * lock type. Each stop command first registers a listener, which posts success or failure codes to
 * the handler and shows warning dialogs. getBox refreshes the shared cache and getBoxEntityCache
 * reads it without a database query.
 */
package com.lanlefen.ultrastream.ui.biz;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.lanlefen.nlib.utils.GsonUtil;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.streamsdk.api.StreamNetCallBack;
import com.lanlefen.streamsdk.bean.boxsetting.BoxLivingEventData;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxLiving;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxRecord;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxSetting;
import com.lanlefen.streamsdk.bean.boxstatus.BoxStatus;
import com.lanlefen.streamsdk.bean.boxstatus.NmdBoxStatus;
import com.lanlefen.streamsdk.biz.net.StreamNet;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.StreamEventBean;
import com.lanlefen.ultrastream.db.dao.BoxDao;
import com.lanlefen.ultrastream.db.entity.BoxEntity;
import com.lanlefen.ultrastream.manager.LockManager;
import com.lanlefen.ultrastream.manager.StreamManager;
import com.lanlefen.ultrastream.ui.activity.BaseActivity;
import com.lanlefen.ultrastream.ui.view.dialog.HintDialogBean;

/**
 * Extends BizBase, which supplies mHandler, isPause, the receiver registration and the dialog
 * helpers used here. All status and result values are posted as Message.what codes on that
 * handler.
 */
public class BizSettingBase extends BizBase {
	// sync boxstatus msg
    public static final int MSG_SETTING_CHEK_BOXSTATUS = 1107;
    /**
     * Sent with one of the ARG1_* values below in arg1, carrying the box name in obj.
     */
    public static final int MSG_SETTING_CHECK_CHANGE = 1108;
    public static final int MSG_STATUS_CHANNGED = 1110;
    
    /**
     * ARG1_* values run 1 to 5 in declaration order. They say why MSG_STATUS_CHANNGED or
     * MSG_SETTING_CHECK_CHANGE was posted.
     */
    public static final int ARG1_AUTH_FAIL = 1;
    public static final int ARG1_IS_SETTING_INVISIABLE = ARG1_AUTH_FAIL+1;
    public static final int ARG1_IS_REBOOT = ARG1_IS_SETTING_INVISIABLE+1;
    public static final int ARG1_IS_RESET_ALL = ARG1_IS_REBOOT+1;
    public static final int ARG1_IS_UPDATEING = ARG1_IS_RESET_ALL+1;
    
    //result
    public static final int MSG_SETTING_RESULT_ERROR = 1100;
    /**
     * Result codes 1100 to 1102 sit just below the sync codes 1107 to 1110, so they never share a
     * what value with them.
     */
    public static final int MSG_SETTING_RESULT_SUCCESS = 1101;
    public static final int MSG_SETTING_OFFLINE = 1102;

    /**
     * Stays empty when the intent has no "id" extra. In that case onReceive drops every box
     * broadcast.
     */
    protected String boxId = "";
    /**
     * Shared cache written only by getBox, apart from the disk-change branch that patches its
     * infostatus in place.
     */
    protected BoxEntity boxEntity;

    /**
     * The record is loaded before the offline check, so the check sees current eonline/wonline
     * flags. For example, eonline 0 and wonline 0 with checkOffline true posts MSG_SETTING_OFFLINE
     * at once. The receiver is registered only after that.
     */
    public BizSettingBase(BaseActivity activity, boolean checkOffline) {
        super(activity);
        boxId = activity.getIntent().getStringExtra("id");
        getBox();
        if(getBoxEntityCache() != null && checkOffline){
            if (getBoxEntityCache().getEonline() == 0 && getBoxEntityCache().getWonline() == 0) {
                bizoffline();
            }
        }
        registerReceiver();

    }


    /**
     * Defaults to checking offline state at construction.
     */
    public BizSettingBase(BaseActivity activity) {
        this(activity,true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The receiver is dropped as soon as a finishing activity pauses. onDestroy also unregisters,
     * so it is released on either path.
     */
    @Override
    public void onPauseActivityIsFinishing() {
        unRegisterReceiver();
    }
    @Override
    public void onDestroy() {
        unRegisterReceiver();
        super.onDestroy();
    }

    @Override
    public IntentFilter getLocalFilter() {
        // Adds the three box actions on top of whatever actions the parent filter already holds.
        IntentFilter filter = super.getLocalFilter();
        filter.addAction("com.lanlefen.streambox.online_channged");
        filter.addAction("com.lanlefen.streambox.status_channged");
        filter.addAction("com.lanlefen.streambox.setting_channged");
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Without a handler none of the branches could post, so the broadcast is ignored.
        if(TextUtils.isEmpty(action) || mHandler == null) return;
        // Connectivity changes are handled for any box; only the box actions below are filtered by
        // id.
        if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)){
            checkNetWork();
        } else {
            // A box broadcast must carry an "id" extra equal to boxId. A null extra or a different
            // id is dropped.
            if(TextUtils.isEmpty(boxId) || !boxId.equals(intent.getStringExtra("id"))){//不从此主机出来的广播
                return;
            }
            if(action.equals("com.lanlefen.streambox.online_channged")){
                // Online changes are ignored while paused.
                if(isPause) return;
                getBox();
                // Lock type 0 watches only ethernet, 1 only Wi-Fi, and any other value accepts
                // either link.
                int lastLockType = LockManager.getInstance().getLockType();
                int ethonline = intent.getIntExtra("eonline", 0);
                int wifionline = intent.getIntExtra("wonline", 0);
                LogUtil.d("lockdevice  lastLockType:"+lastLockType+" ethonline:"+ethonline+" wifionline:"+wifionline);
                if (lastLockType == 0){//ethernet
                    if(ethonline == 1){
                        bizonline();
                    }else{
                        // Both offline paths post with zero delay. The difference: when the cached
                        // entity has no IP for this link, any pending offline message is removed
                        // first. A fresh one is then queued with the current box name, instead of
                        // keeping the pending one. Example: lock 0, eonline 0, ethip "" gives
                        // removeMessages then bizoffline(0).
                        if(getBoxEntityCache() != null && !TextUtils.isEmpty(getBoxEntityCache().getEthip())){
                            bizoffline();
                        }else{
                            mHandler.removeMessages(MSG_SETTING_OFFLINE);
                            bizoffline(0);
                        }
                    }
                } else if ( lastLockType == 1) {//wifi
                    if (wifionline == 1) {
                        bizonline();
                    } else {
                        if(getBoxEntityCache() != null && !TextUtils.isEmpty(getBoxEntityCache().getWifiip())){
                            bizoffline();
                        }else{
                            mHandler.removeMessages(MSG_SETTING_OFFLINE);
                            bizoffline(0);
                        }
                    }
                }  else {//auto
                    if (ethonline == 1 || wifionline == 1) {
                        bizonline();
                    }else{
                    	// In auto mode the box counts as offline only when both flags are 0. The
                    	// pending offline message is kept if either IP is known.
                    	if(getBoxEntityCache() != null&&(!TextUtils.isEmpty(getBoxEntityCache().getWifiip())||!TextUtils.isEmpty(getBoxEntityCache().getEthip()))){
                            bizoffline();
                        } else{
                            mHandler.removeMessages(MSG_SETTING_OFFLINE);
                            bizoffline(0);
                        }
                    }
                }
            } else if(action.equals("com.lanlefen.streambox.status_channged")) {//sync status
                Bundle bundle = intent.getExtras();
                if(bundle == null) return;
                NmdBoxStatus s = (NmdBoxStatus) bundle.getSerializable("infostatus");
                if(s == null) return;
                // Upgrade, reset-all and reboot are checked in that order and before the pause
                // check, so even a paused screen is told. An upgrade is not reported while
                // StreamManager.isMyUpdateFirmware is set.
                if(!StreamManager.isMyUpdateFirmware && BoxStatus.isUpgrade(s.getStatus())){//upgrading
                    sendHandleMessage(MSG_STATUS_CHANNGED, ARG1_IS_UPDATEING, -1);
                    return;
                }
                if(BoxStatus.isBoxResetAll(s.getStatus())){//setting reset all
                    sendHandleMessage(MSG_STATUS_CHANNGED, ARG1_IS_RESET_ALL, -1);
                    return;
                }

                if(BoxStatus.isBoxRebooting(s.getStatus())){//setting timeshift is Rebooting....
                    sendHandleMessage(MSG_STATUS_CHANNGED, ARG1_IS_REBOOT, -1);
                    return;
                }
                // Only ordinary status changes respect the pause. The record is then reloaded and
                // the view refreshed.
                if(isPause) return;
                getBox();
                updateView(action);
            } else if(action.equals("com.lanlefen.streambox.status_disk_channged")) {
                // Unlike the other branches, the new disk status is written into the cached entity
                // without reloading it from the database.
                Bundle bundle = intent.getExtras();
                if(isPause || bundle == null) return;
                NmdBoxStatus s = (NmdBoxStatus) bundle.getSerializable("infostatus");
                if(s == null) return;
                if(boxEntity != null ){
                    LogUtil.localLog("BOX_STATUS_CHANNGED-->Disk change "+getSN()+" "+String.valueOf(getClass()));
                    boxEntity.setInfostatus(s);
                    updateView(action);
                }
            } else if(action.equals("com.lanlefen.streambox.setting_channged")){
                Bundle bundle = intent.getExtras();
                if(isPause || bundle == null) return;
                NmdBoxSetting setting = (NmdBoxSetting) bundle.getSerializable("infosetting");
                // Settings flagged for display with isSettings equal to 1 post
                // MSG_SETTING_CHECK_CHANGE with arg2 set to 1.
                if(setting != null && setting.isSettingsDisplaySetting() && setting.getIsSettings() == 1){
                    LogUtil.d("MSG_SETTING_CHECK_CHANGE--> setting invisiable....");
                    sendHandleMessage(MSG_SETTING_CHECK_CHANGE, ARG1_IS_SETTING_INVISIABLE, 1);
                    return;
                }
                // Reloads first so the password check below uses the stored auth state.
                getBox();
                // An auth status of 0 for a password-protected setting posts the auth-fail message
                // with arg2 0, and no view update follows.
                if(setting != null && setting.isSettingsPasswd() && getBoxEntityCache().getAuthStatus(setting) == 0){
                    LogUtil.d("MSG_SETTING_CHECK_CHANGE--> auth fail....");
                    sendHandleMessage(MSG_SETTING_CHECK_CHANGE, ARG1_AUTH_FAIL, 0);
                    return;
                }
                updateView(action);
            }
        }
    }
    
    /**
     * Removing queued messages of the same type first keeps at most one pending. obj holds the box
     * name, or "" when nothing is cached.
     */
    protected void sendHandleMessage(int type , int arg1,int arg2){
        mHandler.removeMessages(type);
        String id = getBoxEntityCache() != null ? getBoxEntityCache().getBoxname() : "";
        Message message = new Message();
        message.what = type;
        message.arg1 = arg1;
        message.arg2 = arg2;
        message.obj = id;
        mHandler.sendMessageDelayed(message, 0);
    }
    
    /**
     * Cancels a pending offline notice and asks for a status check 500 ms later, passing boxId in
     * obj. Does nothing while paused.
     */
    protected void bizonline(){
        if(isPause) return;
        mHandler.removeMessages(MSG_SETTING_OFFLINE);
    	Message message = new Message();
        message.what = MSG_SETTING_CHEK_BOXSTATUS;
        message.obj = boxId;
        mHandler.sendMessageDelayed(message, 500);
    }
    
    protected void bizoffline(){
    	bizoffline(0);
    }
    
    /**
     * A second offline notice is not queued while one is pending, so the first delay wins. Callers
     * that want a new one must remove the old one first, as onReceive does.
     */
    protected void bizoffline(long delay){
        if(isPause || mHandler==null) return;
        if(mHandler.hasMessages(MSG_SETTING_OFFLINE)) return;
        Message message = new Message();
        message.what = MSG_SETTING_OFFLINE;
        message.obj = getBoxEntityCache() != null ? getBoxEntityCache().getBoxname() : boxId;
        mHandler.sendMessageDelayed(message, delay);
    }


    protected void sendMessageNetResultSuccess(int operation){
        sendMessageExecuteResult(true,operation,0,0);
    }
    
    protected void sendMessageNetResultError(int operation,int error){
        sendMessageExecuteResult(false,operation,error,0);
    }
    
    /**
     * arg1 carries the caller's operation code and arg2 the error, which is 0 on success. Nothing
     * is posted when the handler is gone.
     */
    protected void sendMessageExecuteResult(boolean s,int operation,int error,long delay){
        if(mHandler != null) {
            Message msg = new Message();
            msg.what = s ? MSG_SETTING_RESULT_SUCCESS : MSG_SETTING_RESULT_ERROR;
            msg.arg1 = operation;
            msg.arg2 = error;
            mHandler.sendMessageDelayed(msg, delay);
        }
    }
    /**
     * Drops both queued result types, whichever is pending.
     */
    protected void removeMessageExecuteResult(){
        if(mHandler != null) {
            mHandler.removeMessages(MSG_SETTING_RESULT_SUCCESS);
            mHandler.removeMessages(MSG_SETTING_RESULT_ERROR);
        }
    }

    public String getBoxId() {
        return boxId;
    }

    /**
     * Each call queries BoxDao and overwrites the cache. Both accessors lock on this object, so a
     * reader never overlaps a reload.
     */
    public synchronized BoxEntity  getBox(){
        boxEntity = BoxDao.getDao().getEntityById(boxId);
        return boxEntity;
    }

    public synchronized BoxEntity getBoxEntityCache(){
        return boxEntity;
    }

    /**
     * Use only for setting command.
     * @return current useable server ip.
     */
    public String getOnlineIp(){
        // Lock type 0 uses the ethernet IP and 1 the Wi-Fi IP. Any other value uses the entity's
        // own online IP. The cache must already hold an entity.
        int lockType = LockManager.getInstance().getLockType();
        String ip;
        if (lockType == 0) {
            ip=getBoxEntityCache().getEthip();
        } else if ( lockType == 1){
            ip=getBoxEntityCache().getWifiip();
        } else {
            ip=getBoxEntityCache().getOnlineIp();
        }
        return ip;
    }

    public String getSN(){
        return getBoxEntityCache().getSerialnumber();
    }

    /**
     * 检测IP与SN一致性
     * @return true:一致
     */
    public boolean checkIpAndSN(String ip,String sn){
        // Network callbacks pass the box IP as key and its serial as arg. A callback from another
        // box fails this test.
        return getOnlineIp().equals(ip) && getSN().equals(sn);
    }

    /**
     * When two parameter sets exist and recStream is non-zero, the second set's bitrates are used;
     * otherwise the main parameter's. The sum is divided by 8192. Example: 4000 + 128 gives 4128 /
     * 8192 ≈ 0.504.
     */
    public float getMbps(NmdBoxSetting set){
        int vb;
        int ab;
        if(set.getParameter2Count() == 2 && set.getRecStream() != 0) {
            vb = set.getParameter2().get(1).getVideoBitrate();
            ab = set.getParameter2().get(1).getAudioBitrate();
        } else {
            vb = set.getParameter().getVideoBitrate();
            ab = set.getParameter().getAudioBitrate();
        }
        float res = (vb+ab) / (1024 * 8f);
        return res;
    }
    /**
     * Same choice of parameter set as getMbps, but read from a fresh database load and returned as
     * the raw sum.
     */
    public int getUSBWriteNeedbitrate(){
        NmdBoxSetting set = getBox().getInfosetting();
        int vb;
        int ab;
        if(set.getParameter2Count() == 2 && set.getRecStream() != 0) {
            vb = set.getParameter2().get(1).getVideoBitrate();
            ab = set.getParameter2().get(1).getAudioBitrate();
        } else {
            vb = set.getParameter().getVideoBitrate();
            ab = set.getParameter().getAudioBitrate();
        }
        return vb+ab;
    }
    //-STOP RECORD----------------------------------------------------------------
    public final static String STOP_RECORD = "biz.set.usb.is.record.stop";
    public final static String STOP_LIVING = "biz.set.usb.is.living.stop";
    public final static String STOP_RECORD_LIVING = "biz.set.usb.is.record.living.stop";
    public final static String STOP_REC_FAIL = "stop_rec_fail";
    public final static String STOP_LIVE_FAIL = "stop_live_fail";
    public final static String WARNING_STOP_RECORD = "device.warning.stop.record";

    /**
     * The operation values travel in msg.arg1 of stopRecord. The result codes run 1103 to 1106,
     * between the offline and box-status what values.
     */
    public final static int STOP_RECORD_OPERATION = 0;
    public final static int STOP_RECORD_LIVE_OPERATION = STOP_RECORD_OPERATION + 1;
    public final static int STOP_RECORD_SUCCESS = 1103;
    public final static int STOP_RECORD_FAIL = STOP_RECORD_SUCCESS + 1;
    public final static int STOP_LIVING_SUCCESS = STOP_RECORD_FAIL +1;
    public final static int STOP_LIVING_FAIL = STOP_LIVING_SUCCESS +1;

    /**
     * With the warning requested and auto-record on, only a confirm dialog is shown, holding msg,
     * and nothing is sent. Otherwise a progress dialog chosen by arg1 appears before the stop
     * command. If the command cannot be sent, the failure code and a warning are posted at once.
     */
    public void stopRecord(Message msg, boolean isShowWaring){
        if(mHandler == null) return;
        if(isShowWaring && isAutoRecEnable(boxEntity)){
            showStopWarning(WARNING_STOP_RECORD, getString(R.string.setting_warning), getString(R.string.warn_content_remote_stop_record),msg);
            return;
        }
        if(msg.arg1 == STOP_RECORD_OPERATION) {
            stopRecordDilog();
        }else if(msg.arg1 == STOP_RECORD_LIVE_OPERATION) {
            stopRecordAndLivingDilog();
        }
        if(!stopRecordToUSB()){
            mHandler.sendEmptyMessage(STOP_RECORD_FAIL);
            showWarningDialog(STOP_REC_FAIL, getString(R.string.stop_rec_failed));
        }
    }
    /**
     * True only when the cached settings have a record block whose autoRec is 1. A null entity,
     * settings or record gives false.
     */
    public boolean isAutoRecEnable(BoxEntity entity){
        if(entity != null && entity.getInfosetting() != null) {
            NmdBoxRecord record = entity.getInfosetting().getRecord();
            if(record != null && record.getAutoRec() == 1) {
                return true;
            }
        }
        return false;
    }
    /**
     * The listener is registered before the command is sent, so a fast reply is not missed. It
     * ignores replies for other boxes and unregisters itself on the first match. Results 0 and 2
     * post success; -9 and every other result post failure, each with its own warning text.
     */
    public boolean stopRecordToUSB(){
        StreamNet.getInstance().setOnRecordStopListener(new StreamNetCallBack.OnSetListener(){
            public void OnSet(int requestid, String key, int result, String arg) {
                if(!checkIpAndSN(key,arg)) return;
                StreamNet.getInstance().setOnRecordStopListener(null);
                if(mHandler != null) {
                    // results 0 and 2 both count as stopped
                    if(result == 0 || result == 2){
                        mHandler.sendEmptyMessage(STOP_RECORD_SUCCESS);
                    } else{
                        mHandler.sendEmptyMessage(STOP_RECORD_FAIL);
                        if(result == -9){
                            showWarningDialog(STOP_REC_FAIL, getString(R.string.system_busy));
                        }else{
                            showWarningDialog(STOP_REC_FAIL, getString(R.string.stop_rec_failed));
                        }
                    }
                }
            }
        });
        // The return value only tells whether StreamNet accepted the request. The outcome arrives
        // later through the listener.
        return  StreamNet.getInstance().stopRecord(getOnlineIp());
    }

    /**
     * No progress dialog is shown here; a caller can show stopLivingDilog itself.
     */
    public void stopLive(){
        if(mHandler == null) return;
        if(!stopLiveToServer()){
            mHandler.sendEmptyMessage(STOP_LIVING_FAIL);
            showWarningDialog(STOP_LIVE_FAIL, getString(R.string.stop_live_failed));
        }
    }

    public boolean stopLiveToServer(){
        StreamNet.getInstance().setOnLivingStopListener(new StreamNetCallBack.OnSetListener(){
            public void OnSet(int requestid, String key, int result, String arg) {
                // Every callback is logged, including ones for other boxes that the next line
                // drops.
                LogUtil.localLog("stopLiveToServer",requestid,key,result,arg);
                if(!checkIpAndSN(key,arg)) return;
                StreamNet.getInstance().setOnLivingStopListener(null);
                if (mHandler != null){
                    // results 0 and 2 both count as stopped
                    if(result == 0 || result == 2){
                        mHandler.sendEmptyMessage(STOP_LIVING_SUCCESS);
                    }else{
                        mHandler.sendEmptyMessage(STOP_LIVING_FAIL);
                        if(result == -9){
                            showWarningDialog(STOP_LIVE_FAIL, getString(R.string.system_busy));
                        }else if(result == -43){
                        	showWarningDialog(STOP_LIVE_FAIL, getString(R.string.live_lock));
                        } else{
                            showWarningDialog(STOP_LIVE_FAIL, getString(R.string.stop_live_failed));
                        }
                    }
                }
            }
        });
        return  StreamNet.getInstance().stopLiving(getOnlineIp());
    }
    /**
     * Progress dialogs show the loading animation at speed 1000 with only a cancel button, since
     * the yes text is empty. This one and stopLivingDilog share the STOP_RECORD_LIVING key.
     */
    private void stopRecordAndLivingDilog(){
        HintDialogBean stopDialog = new HintDialogBean(STOP_RECORD_LIVING, "", getString(R.string.setting_record_stream_stoping));
        stopDialog.setDrawRes(R.drawable.n_wait_loading);
        stopDialog.setSpeed(1000);
        stopDialog.setNo(getString(R.string.cancel));
        stopDialog.setYes("");
        showHintDialog(stopDialog);
    }
    private void stopRecordDilog(){
        HintDialogBean stopDialog = new HintDialogBean(STOP_RECORD, "", getString(R.string.setting_record_stoping));
        stopDialog.setDrawRes(R.drawable.n_wait_loading);
        stopDialog.setSpeed(1000);
        stopDialog.setNo(getString(R.string.cancel));
        stopDialog.setYes("");
        showHintDialog(stopDialog);
    }
    public void stopLivingDilog(){
        HintDialogBean stopDialog = new HintDialogBean(STOP_RECORD_LIVING, "", getString(R.string.setting_stream_stoping));
        stopDialog.setDrawRes(R.drawable.n_wait_loading);
        stopDialog.setSpeed(1000);
        stopDialog.setNo(getString(R.string.cancel));
        stopDialog.setYes("");
        showHintDialog(stopDialog);
    }

    public void showStopWarning(String key,String title,String msg){
        showStopWarning(key,title,msg,null);
    }
    /**
     * When a message is given it is stored in the dialog bean, so the confirm handling can reach
     * the original request.
     */
    public void showStopWarning(String key,String title,String msg,Message message){
        HintDialogBean hintDialogBean = new HintDialogBean(key, title, msg);
        if(message != null){
            hintDialogBean.setMessage(message);
        }
        hintDialogBean.setNo(getString(R.string.setting_close));
        hintDialogBean.setYes(getString(R.string.setting_confirm));
        showHintDialog(hintDialogBean);
    }

    //------------------------------------------------------------------
    /**
     * 保存服务器配置
     */
    public void saveServer(boolean add, NmdBoxLiving nmdBoxLiving, StreamNetCallBack.OnSetListener listener){
        // Builds the extend JSON sent with the server command from title, description, selected
        // event and privacy.
        BoxLivingEventData extend = new BoxLivingEventData();
        extend.setTitle(nmdBoxLiving.getInfoTitle());
        extend.setDesc(nmdBoxLiving.getInfoDesc());
        StreamEventBean eventBean = nmdBoxLiving.getSelectEvent();
        // When a new event is to be created, a missing event is replaced by one with an empty
        // stream key, and the title is always copied onto it. Otherwise the default event is set
        // and the selected event is passed as is.
        if (nmdBoxLiving.isYoutubeCreateNew()){
            if (eventBean == null)
            {
                eventBean = new StreamEventBean();
                eventBean.setStreamKey("");
            }
            eventBean.setTitle(nmdBoxLiving.getInfoTitle());
        } else {
            extend.setDefaultEvent(nmdBoxLiving.getDefaultEvent());
        }
        extend.setSelectEvent(eventBean);
        extend.setPrivacy(nmdBoxLiving.getPrivacy());
        String extendData = GsonUtil.toJson(extend);
        LogUtil.localLog(extendData);
        // The caller's listener is set before the command so it receives the reply.
        StreamNet.getInstance().setOnSetLivingListener(listener);
        boolean b = false;
        // Adding omits the server id; updating passes nmdBoxLiving.getId() so the box can find the
        // entry.
        if(add){
            b = StreamNet.getInstance().addServer(getOnlineIp(), nmdBoxLiving.getType(),nmdBoxLiving.getURL(), nmdBoxLiving.getKey(), nmdBoxLiving.getAuth(),nmdBoxLiving.getUser(),nmdBoxLiving.getPasswd(),nmdBoxLiving.getToken(), nmdBoxLiving.getNetMode(), nmdBoxLiving.getName(),extendData);
        } else {
            b = StreamNet.getInstance().setServer(getOnlineIp(), nmdBoxLiving.getId(), nmdBoxLiving.getType(),nmdBoxLiving.getURL(), nmdBoxLiving.getKey(), nmdBoxLiving.getAuth(),nmdBoxLiving.getUser(),nmdBoxLiving.getPasswd(),nmdBoxLiving.getToken(), nmdBoxLiving.getNetMode(), nmdBoxLiving.getName(),extendData);
        }
        // The wait dialog appears only when the command was accepted. A false return shows nothing
        // here.
        if(b){
            showWaitDialog(getString(R.string.setting_loading));
        }
    }
}
