/*
 * Drives the screen that adds or edits one live-stream server entry on a box. The constructor
 * gives an entry with id -1 a unique name. apply runs a chain of checks, each of which shows a
 * hint dialog and stops on failure, before it hands the entry to saveServer. startLivingTest
 * registers a StreamNet listener whose progress callbacks become dialogs. Shared state is
 * currentData (the entry being edited), isAddServer (add or edit mode) and isTestingByThisApp,
 * which decides whether test callbacks are shown; settings-changed broadcasts refresh the key and
 * token, and delayed Handler messages carry refresh and finish requests.
 */
package com.lanlefen.ultrastream.ui.biz;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;

import com.lanlefen.nlib.utils.AndroidUtil;
import com.lanlefen.nlib.utils.GsonUtil;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.streamsdk.api.StreamNetCallBack;
import com.lanlefen.streamsdk.bean.boxrate.NmdRateLivingTest;
import com.lanlefen.streamsdk.bean.boxsetting.BoxLivingEventData;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxLiving;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxSetting;
import com.lanlefen.streamsdk.bean.boxstatus.BoxStatus;
import com.lanlefen.streamsdk.biz.net.StreamNet;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.StreamArtApplication;
import com.lanlefen.ultrastream.ui.activity.BaseActivity;
import com.lanlefen.ultrastream.ui.view.dialog.HintDialogBean;
import com.lanlefen.ultrastream.utils.Utils;

import java.util.ArrayList;

/**
 * 设置界面-直播服务器设置逻辑
 **/
public class BizSettingEditStreamServer extends BizSettingBase {
    /**
     * Handler what codes posted by updateLivingData and finishActivity.
     */
    public static final int MSG_SETTING_EDIT_UPDATE_LIVING = 3006;
    public static final int MSG_SETTING_EDIT_FINISH = 3007;
    /**
     * Keys passed as the first HintDialogBean argument, which tag the flow (check, test, deletion)
     * that raised a dialog.
     */
    public static final String LIVING_DELETED = "biz.setting.streamserver.livingdeleted";
    public static final String LIVING_TEST = "biz.setting.streamserver.livingtest";
    public static final String LIVING_TEST_RESULT = "biz.setting.streamserver.livingtest";
    public static final String LIVING_CHECK = "biz.setting.streamserver.livingcheck";


    /**
     * Dialog keys for the three logout confirmations; logOut passes one of them, so each
     * confirmation carries a distinct key.
     */
    public static final String LIVING_TWICTH_LOGOUT = "biz.setting.streamserver.twitch.logout";
    public static final String LIVING_YOUTUBE_LOGOUT = "biz.setting.streamserver.youtube.logout";
    public static final String LIVING_FACEBOOK_LOGOUT = "biz.setting.streamserver.facebook.logout";


    /**
     * Entry being added or edited. An id of -1 marks an entry not yet stored on the box, and apply
     * copies this id into the submitted entry.
     */
    private NmdBoxLiving currentData;
    /**
     * True when saving should create a new entry; reApply switches it on for good.
     */
    public boolean isAddServer;

    public BizSettingEditStreamServer(BaseActivity activity, NmdBoxLiving currentData, boolean isAddServer) {
        super(activity);
        this.currentData = currentData;
        this.isAddServer = isAddServer;
        // Only entries with id -1 get a generated name, which keeps its own name when it has one
        // and otherwise falls back to "Stream Server", then is made unique against the box's
        // current list.
        if(currentData.getId() == -1){
            //自定义服务器有自定义name
            String defaultName;
            if(!TextUtils.isEmpty(currentData.getName())) {
                defaultName = currentData.getName();
            } else {
                defaultName = "Stream Server";
            }
            String realName = defaultName;
            ArrayList<NmdBoxLiving> livingServers  = boxEntity.getInfosetting().getLivings();
            if (null != livingServers && livingServers.size() > 0) {
                // Suffixes start at (2) because i is pre-incremented from 1. With existing names
                // "Stream Server" and "Stream Server (2)", the loop tries "Stream Server (2)" and
                // then settles on "Stream Server (3)".
                int i = 1;
                while (hasThisName(livingServers, realName)) {
                    realName = defaultName + " (" + (++i) + ")";
                }
            }
            currentData.setName(realName);
        }
    }

    /**
     * Exact, case-sensitive match. An entry with a null name never matches, because name is the
     * receiver of equals.
     */
    public boolean hasThisName(ArrayList<NmdBoxLiving> livingServers, String name) {
        for (NmdBoxLiving living:livingServers) {
            if (name.equals(living.getName())) {
                return true;
            }
        }
        return false;
    }

    public int getType() {
        return currentData.getType();
    }

    public NmdBoxLiving getNmdBoxLiving() {
        return currentData;
    }

    /**
     * True only when adding an entry of type 100, the type that apply treats as RTSP.
     */
    public boolean isNewRtsp() {
        return isAddServer && getType() == 100;
    }

    public void setCurrentData(NmdBoxLiving currentData) {
        this.currentData = currentData;
    }

    /**
     * Only key and token are replaced; the other fields of the edited entry are left as they are.
     */
    public void updateNmdBoxLiving(String key, String token) {
        if(null != currentData) {
            currentData.setKey(key);
            currentData.setToken(token);
        }
    }

    /**
     * Handles the box-settings-changed broadcast for this box in edit mode. If the new settings
     * still hold an entry with the same id, its key and token are copied in, a refresh is
     * scheduled and the broadcast is not passed on. Every other case falls through to
     * super.onReceive, including no match and an exception such as a missing id extra, which is
     * logged.
     */
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.lanlefen.streambox.setting_channged")) {
            try {
                if (!isAddServer && null != currentData && (intent.getStringExtra("id").equals(boxId))) {
                    NmdBoxSetting boxSetting = (NmdBoxSetting) intent.getExtras().getSerializable("infosetting");
                    if (null != boxSetting && boxSetting.isSettingsLiving() && (boxSetting.getLivings()) != null && (boxSetting.getLivings()).size() > 0) {
                        ArrayList<NmdBoxLiving> livingServers = boxSetting.getLivings();
                        NmdBoxLiving living = null;
                        // Matching is by id only, so an entry renamed on the box is still found.
                        for (NmdBoxLiving tempLiving : livingServers) {
                            if (tempLiving.getId() == currentData.getId()) {
                                living = tempLiving;
                                break;
                            }
                        }
                        if (null != living) {
                            updateNmdBoxLiving(living.getKey(), living.getToken());
                            updateLivingData();
                            return;
                        }
                    }

                }
            } catch (Exception e) {
                LogUtil.e("box setting change,operate exception: " + e.getMessage());
            }
        }
        super.onReceive(context, intent);
    }

    /**
     * Returns true when, in edit mode, the edited entry's id is missing from the given list. It
     * then drops the test listener, hides any hint dialog and shows a LIVING_DELETED warning with
     * yes and no. When the entry still exists, its isUsed flag is refreshed from the box copy as a
     * side effect. In add mode it always returns false.
     */
    public boolean isLivingDeleted(ArrayList<NmdBoxLiving> livingServers) {
        if (!isAddServer && null != currentData) {
            boolean exist = false;
            for (NmdBoxLiving living:livingServers) {
                if (living.getId() == currentData.getId()) {
                    currentData.setIsUsed(living.getIsUsed());
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                StreamNet.getInstance().setOnRateLivingTestListener(null);
                hideHindDialog();
                HintDialogBean bean = new HintDialogBean(LIVING_DELETED, getString(R.string.setting_warning), getString(R.string.setting_living_server_deleted));
                bean.setWarning(true);
                bean.setYes(getString(R.string.yes));
                bean.setNo(getString(R.string.no));
                showHintDialog(bean);
                return true;
            }
        }
        return false;
    }

    /**
     * Coalesces refreshes: while one MSG_SETTING_EDIT_UPDATE_LIVING message is pending, later
     * calls are dropped, so a burst of broadcasts causes one update 10 ms later. Nothing happens
     * without a handler.
     */
    public void updateLivingData() {
        if (null == mHandler) {
            return;
        }
        if (mHandler.hasMessages(MSG_SETTING_EDIT_UPDATE_LIVING)) {
            return;
        }
        mHandler.sendEmptyMessageDelayed(MSG_SETTING_EDIT_UPDATE_LIVING, 10);
    }

    /**
     * Posts the finish request with msgDetail as the message object after 100 ms. While one is
     * pending, later calls and their text are ignored, so the first reason wins.
     */
    public void finishActivity(String msgDetail) {
        if (null == mHandler) {
            return;
        }
        if (mHandler.hasMessages(MSG_SETTING_EDIT_FINISH)) {
            return;
        }

        Message msg = new Message();
        msg.what = MSG_SETTING_EDIT_FINISH;
        msg.obj = msgDetail;
        mHandler.sendMessageDelayed(msg, 100);
    }

    /**
     * Whether the running living test was started from this device. It is seeded from livingTest's
     * return value, recomputed from the client id in each callback that carries one, and cleared
     * when a result dialog ends the test.
     */
    private boolean isTestingByThisApp = false;

    /**
     * Runs the same streaming, URL and key checks as apply, then shows the connecting dialog
     * (status 23) before it registers the listener and sends the test request.
     */
    public void startLivingTest(final NmdBoxLiving living) {
        if (checkStreaming()) {
            return;
        }
        if (checkStreamingUrl(living.getURL())) {
            return;
        }
        if (checkStreamingKey(living.getKey(), living.getType())) {
            return;
        }
        showLivingRateChangedDialog(23, 0, 0);
        StreamNet.getInstance().setOnRateLivingTestListener(new StreamNetCallBack.OnRateLivingTestListener() {
            @Override
            public void OnRateLivingTest(int what, String boxIP, NmdRateLivingTest rateLivingTest, String boxSN) {
                // checkIpAndSN filters out callbacks from other boxes; after that, only tests this
                // device started are shown.
                if (checkIpAndSN(boxIP, boxSN)) {
                    double uploadMbps = 0.0d;
                    // An empty client id leaves the flag as it was, so such a callback is shown
                    // only if this app's own request succeeded.
                    if (!TextUtils.isEmpty(rateLivingTest.getLivingTest_ClientID())) {
                        isTestingByThisApp = AndroidUtil.isCurrentDevice(StreamArtApplication.getContext(), rateLivingTest.getLivingTest_ClientID());
                    }

                    if(!isTestingByThisApp) {
                        return;
                    }
                    // Code 115 goes to the final-result dialog and code 203 to the progress
                    // dialog; other codes are only logged. Example: an upload value of 131072
                    // gives 131072 * 8 / 1048576 = 1.0 for uploadMbps.
                    if (what == 115) {
                        uploadMbps = rateLivingTest.getLivingTest_UploadBps() * 8.0 / (1024 * 1024.0d);
                        showLivingTestDialog(rateLivingTest.getLivingTest_Result(), uploadMbps);
                    } else if (what == 203) {
                        uploadMbps = rateLivingTest.getLivingTest_UploadBps() * 8.0 / (1024 * 1024.0d);
                        showLivingRateChangedDialog(rateLivingTest.getLivingTest_Result(), uploadMbps, rateLivingTest.getLivingTest_Percent());
                    }
                    LogUtil.localLog(" what:" + what + " ResultStatus=:" + rateLivingTest.getLivingTest_Result() + " Percent:" + rateLivingTest.getLivingTest_Percent() + " uploadMbps:" + uploadMbps+ " ClientID:" + rateLivingTest.getLivingTest_ClientID()+ " Net:" + rateLivingTest.getLivingTest_Net());
                }
            }
        });
        // Title, description, events and privacy travel together as one JSON string in the last
        // livingTest argument.
        BoxLivingEventData boxLivingEventData = new BoxLivingEventData();
        boxLivingEventData.setTitle(living.getInfoTitle());
        boxLivingEventData.setDesc(living.getInfoDesc());
        boxLivingEventData.setDefaultEvent(living.getDefaultEvent());
        boxLivingEventData.setSelectEvent(living.getSelectEvent());
        boxLivingEventData.setPrivacy(living.getPrivacy());
        String data = GsonUtil.toJson(boxLivingEventData);
        // If the request could not be sent, the flag is false, and later callbacks are ignored
        // unless a client id names this device.
        if(StreamNet.getInstance().livingTest(getOnlineIp(), living.getType(), living.getURL(),living.getKey(), living.getAuth(), living.getUser(),living.getPasswd(), living.getToken(), living.getNetMode(), data)){
        	isTestingByThisApp = true;
        }else{
        	isTestingByThisApp = false;
        }
    }

    /**
     * Turns a final result into a dialog. Statuses 0 and 2 are ignored and leave the test running,
     * and every other status clears isTestingByThisApp first. Statuses 30, 1 and -9 show their own
     * warnings and detach the listener; 3 shows a low-speed warning; anything else detaches the
     * listener and shows the generic failure.
     */
    private void showLivingTestDialog(int resultStatus, double uploadMbps) {
        if (resultStatus == 2 || resultStatus == 0) {
            return;
        }
        isTestingByThisApp = false;
        if (resultStatus == 30){
        	StreamNet.getInstance().setOnRateLivingTestListener(null);
            HintDialogBean bean = new HintDialogBean(LIVING_TEST_RESULT, "", getString(R.string.remote_record_living_authfail));
            bean.setDrawRes(R.drawable.setting_failed);
            bean.setNo(getString(R.string.dialog_done));
            bean.setYes("");
            showHintDialog(bean);
            return;
        }else if(resultStatus == 1) {
            StreamNet.getInstance().setOnRateLivingTestListener(null);
            HintDialogBean bean = new HintDialogBean(LIVING_TEST_RESULT, getString(R.string.setting_warning), getString(R.string.start_live_errbusy_content));
            bean.setNo(getString(R.string.dialog_done));
            bean.setYes("");
            bean.setWarning(true);
            showHintDialog(bean);
            return;
        }else if(resultStatus == -9) {//该状态为区分录制和直播之间的互斥
            StreamNet.getInstance().setOnRateLivingTestListener(null);
            HintDialogBean bean = new HintDialogBean(LIVING_TEST_RESULT, getString(R.string.start_record_errbusy_title), getString(R.string.start_live_errbusy_content));
            bean.setNo(getString(R.string.dialog_done));
            bean.setYes("");
            bean.setWarning(true);
            showHintDialog(bean);
            return;
        } else if(resultStatus == 3) {
            HintDialogBean bean = new HintDialogBean(LIVING_TEST_RESULT, getString(R.string.start_live_lownetspeed_title), getString(R.string.start_live_lownetspeed_content));
            bean.setNo(getString(R.string.dialog_done));
            bean.setYes("");
            bean.setWarning(true);
            showHintDialog(bean);
            return;
        }else{
        	StreamNet.getInstance().setOnRateLivingTestListener(null);
            showConnectFailDialog();
        }

    }

    /**
     * Maps a progress status to a dialog. Status 0 means done only at percent 100; otherwise it
     * shows the running speed, as 2 and 22 do. Statuses 23, 24, 25 and 28 fill the connecting tip
     * with a stage text. Status 30 shows an auth failure and clears the flag but keeps the
     * listener, -6 detaches the listener and shows the generic failure, and other statuses change
     * nothing.
     */
    private void showLivingRateChangedDialog(int resultStatus, double uploadMbps, int percent) {
        switch (resultStatus) {
            case 0:
                if(percent == 100){
                    showConnectSuccessDialog();
                }else {
                    showConnectingDialog(String.format(getString(R.string.living_test_success), uploadMbps));
                }
                break;
            case 2:
            case 22:
                showConnectingDialog(String.format(getString(R.string.living_test_success), uploadMbps));
                break;
            // Also the initial state that startLivingTest shows before any callback arrives.
            case 23:
                showConnectingDialog(String.format(getString(R.string.living_test_connecting_tip), getString(R.string.living_test_connecting)));
                break;
            case 24:
                showConnectingDialog(String.format(getString(R.string.living_test_connecting_tip), getString(R.string.remote_record_living_waiting)));
                break;
            case 25:
                showConnectingDialog(String.format(getString(R.string.living_test_connecting_tip), getString(R.string.remote_record_living_authing)));
                break;
            case 28:
                showConnectingDialog(String.format(getString(R.string.living_test_connecting_tip), getString(R.string.remote_record_living_resolving_dns)));
                break;
            case 30://认证失败
                HintDialogBean bean = new HintDialogBean(LIVING_TEST_RESULT, "", getString(R.string.remote_record_living_authfail));
                bean.setDrawRes(R.drawable.setting_failed);
                bean.setNo(getString(R.string.dialog_done));
                bean.setYes("");
                showHintDialog(bean);
                isTestingByThisApp = false;
                break;
            case -6:
                StreamNet.getInstance().setOnRateLivingTestListener(null);
                showConnectFailDialog();
                break;
            default:
                break;
        }
    }

    /**
     * The success and failure dialogs set only a done label and end this app's claim on the test
     * by clearing the flag.
     */
    private void showConnectSuccessDialog() {
        HintDialogBean bean = new HintDialogBean(LIVING_TEST_RESULT, "", getString(R.string.living_test_complete_success));
        bean.setDrawRes(R.drawable.setting_succeed);
        bean.setNo(getString(R.string.dialog_done));
        bean.setYes( "");
        showHintDialog(bean);
        isTestingByThisApp = false;
    }

    private void showConnectFailDialog() {
        HintDialogBean bean = new HintDialogBean(LIVING_TEST_RESULT, "", getString(R.string.living_test_complete_fail));
        bean.setDrawRes(R.drawable.setting_failed);
        bean.setNo(getString(R.string.dialog_done));
        bean.setYes( "");
        showHintDialog(bean);
        isTestingByThisApp = false;
    }

    /**
     * Progress dialog with an animated loading drawable and a cancel label. It leaves
     * isTestingByThisApp set, so further updates are still shown.
     */
    private void showConnectingDialog(String desc) {
        HintDialogBean bean = new HintDialogBean(LIVING_TEST_RESULT, "", desc);
        bean.setDrawRes(R.drawable.n_wait_loading);
        bean.setSpeed(1000);
        bean.setNo( getString(R.string.cancel));
        bean.setYes( "");
        showHintDialog(bean);
    }

    public void onPause() {
        super.onPause();
    }

    /**
     * Sends control code 116 to the online box, then detaches the listener and hides the dialog,
     * so callbacks that arrive after the cancel find no listener.
     */
    public void stoplivingTest() {
        StreamNet.getInstance().control(getOnlineIp(), 116);
        StreamNet.getInstance().setOnRateLivingTestListener(null);
        hideHindDialog();
    }

    /**
     * Saves the edited data as a new entry: it switches to add mode and resets currentData's id to
     * -1, which apply then copies into boxLiving. The mode change stays for the life of this
     * object.
     */
    public void reApply(NmdBoxLiving boxLiving) {
        isAddServer = true;
        currentData.setId(-1);
        apply(boxLiving);
    }

    /**
     * Validates and saves boxLiving. It refreshes boxEntity and finishes the screen if the box is
     * gone, then runs the checks in order. Each failing check shows its own dialog and ends the
     * call, so only the first problem is reported; the deletion check runs last, just before the
     * save.
     */
    public void apply(NmdBoxLiving boxLiving) {
        boxEntity = getBox();
        if (null == boxEntity) {
            finishSelf(0);
            return;
        }
        // Type 100 entries skip the URL and key validation below, and checkUser gives them the
        // main/sub stream check instead.
        boolean isRtsp = (boxLiving.getType() == 100);
        // A create-new request skips the duplicate-server check entirely.
        boolean isYoutubeCreateNew = boxLiving.isYoutubeCreateNew();

        if (checkStreaming()) {
            return;
        }

        if (!isYoutubeCreateNew && checkUser(boxLiving, isRtsp)) {
            return;
        }

        if (checkStreamingNameRepeat(boxLiving.getName())) {
            return;
        }

        if (!isRtsp) {
            if (checkStreamingUrl(boxLiving.getURL())) {
                return;
            }
            if (checkStreamingKey(boxLiving.getKey(), boxLiving.getType())) {
                return;
            }
        }
        if(checkYoutubeTitle(boxLiving)) {
            return;
        }
        boolean isDeleted = isLivingDeleted(boxEntity.getInfosetting().getLivings());
        if (isDeleted) {
            return;
        }

        // Save-result handler. It ignores other boxes, then hides the wait dialog and clears the
        // set-living listener. Code 0 reports success; -27 and -28 keep the screen open with a tip
        // so the name can be corrected; the other listed codes finish the screen with a reason;
        // any other code goes to the generic network error path.
        StreamNetCallBack.OnSetListener listener = new StreamNetCallBack.OnSetListener() {
            @Override
            public void OnSet(int type, String boxIP, int errorCode, String sn) {
                if (checkIpAndSN(boxIP, sn)) {
                    hideWaitDialog();
                    StreamNet.getInstance().setOnSetLivingListener(null);
                    switch (errorCode) {
                        case 0:
                            sendMessageExecuteResult(true, type, errorCode, 100);
                            break;
                        case -31:
                            finishActivity(getString(R.string.setting_live_facebook_error));
                            break;
                        case -29:
                            finishActivity(getString(R.string.setting_live_more_2_stream_error));
                            break;
                        case -30:
                            finishActivity(getString(R.string.setting_live_2_stream_outrange2));
                            break;
                        case -27:
                            showTipHintDialog(LIVING_CHECK,R.string.setting_stream_server_name_repeat);
                            break;
                        case -28:
                            showTipHintDialog(LIVING_CHECK,R.string.setting_illegal_server_name);
                            break;
                        case -41:
                            finishActivity(getString(R.string.setting_live_rtsp_error));
                            break;
                        case -42:
                            finishActivity(getString(R.string.setting_live_stream_rtsp_err2));
                            break;
                        default:
                        	sendMessageNetResultError(type, errorCode);
                            break;
                    }
                }
            }
        };
        // The submitted entry takes currentData's id, so the save targets the edited entry, or -1
        // for a new one.
        boxLiving.setId(currentData.getId());
        saveServer(isAddServer, boxLiving, listener);
    }

    /**
     * Returns true, with a dialog, when boxLiving would duplicate another stored server; in edit
     * mode the edited entry itself is skipped. Type 100 entries are compared by check URL, and
     * only with other type 100 entries. Other types skip type 100 entries and match on equal key,
     * but two type 0 entries with different check URLs count as distinct. Example: a type 0 and a
     * type 2 entry with the same key are duplicates, while two type 0 entries with that key and
     * different check URLs are not.
     */
    private boolean checkUser(NmdBoxLiving boxLiving, boolean isRtsp) {
        if(isRtsp && isSameMainSubStream(boxLiving)) {
            return true;
        }
        ArrayList<NmdBoxLiving> livingServers = boxEntity.getInfosetting().getLivings();
        for (NmdBoxLiving living : livingServers) {
            if (!isAddServer && currentData.getId() == living.getId()) {
                continue;
            }
            if (boxLiving.getType() == 100) {
                if (living.getType() == 100 && boxLiving.getCheckURL().equals(living.getCheckURL())) {
                   showSameServerDialog();
                    return true;
                }
            } else if (living.getType() == 100) {
                continue;
            } else {
                boolean isSpecialType = boxLiving.getType() == 0 && living.getType() == 0;
                boolean isUserNameChange = isSpecialType && !boxLiving.getCheckURL().equals(living.getCheckURL());
                if (isUserNameChange) {
                    continue;
                } else if (!boxLiving.getKey().equals(living.getKey())) {
                    continue;
                }
                showSameServerDialog();
                return true;
            }
        }
        return false;
    }

    /**
     * Rejects an entry whose net mode enables both the main and the sub stream while key and token
     * hold the same value; a null key never triggers this.
     */
    private boolean isSameMainSubStream(NmdBoxLiving livingServer) {
        boolean isMainSubNetMode =  Utils.isRtspMainStreamEnable(livingServer.getNetMode()) && Utils.isRtspSubStreamEnable(livingServer.getNetMode());
        if(isMainSubNetMode && livingServer.getKey()!= null && livingServer.getKey().equals(livingServer.getToken())) {
            HintDialogBean bean = new HintDialogBean(LIVING_CHECK, getString(R.string.setting_warning), getString(R.string.rtsp_main_sub_is_same_err));
            bean.setNo(getString(R.string.dialog_done));
            bean.setYes("");
            bean.setWarning(true);
            showHintDialog(bean);
            return true;
        }
        return false;
    }

    private void showSameServerDialog(){
        HintDialogBean bean = new HintDialogBean(LIVING_CHECK, getString(R.string.setting_warning), getString(R.string.setting_server_is_exist));
        bean.setNo(getString(R.string.dialog_done));
        bean.setYes("");
        bean.setWarning(true);
        showHintDialog(bean);
    }

    /**
     * Blocks edits, tests and logouts while the box status counts as living: it shows the warning
     * and returns true.
     */
    public boolean checkStreaming() {
        int boxStatus = boxEntity.getStatus();
        if (BoxStatus.isLiving(boxStatus)) {
            HintDialogBean bean = new HintDialogBean(LIVING_CHECK, getString(R.string.setting_warning), getString(R.string.setting_server_is_streaming));
            bean.setNo(getString(R.string.dialog_done));
            bean.setYes("");
            bean.setWarning(true);
            showHintDialog(bean);
            return true;
        }
        return false;
    }

    /**
     * Only a type 2 entry whose key is the literal "new" needs a title; an empty or null title
     * then blocks the save.
     */
    public boolean checkYoutubeTitle(NmdBoxLiving living) {
        if(living.getType() == 2 && "new".equals(living.getKey()) && TextUtils.isEmpty(living.getInfoTitle())) {
            showTipHintDialog(LIVING_CHECK, R.string.info_title_cant_none);
            return true;
        }
        return false;
    }

    /**
     * The legality rules live in NmdBoxLiving. A false result shows the matching tip and returns
     * true, so the caller stops.
     */
    private boolean checkStreamingUrl(String url) {
        if (!NmdBoxLiving.isUrlLegal(url)) {
            showTipHintDialog(LIVING_CHECK,R.string.setting_illegal_server_url_tip);
            return true;
        }
        return false;
    }

    /**
     * Key legality depends on the server type passed along with it.
     */
    private boolean checkStreamingKey(String token, int type) {
        if (!NmdBoxLiving.isKeyLegal(token, type)) {
            showTipHintDialog(LIVING_CHECK,R.string.setting_illegal_server_key_tip);
            return true;
        }
        return false;
    }

    /**
     * Name legality and duplicates are checked only when the box already lists servers, so with an
     * empty or null list any name passes. A duplicate is another entry with exactly the same name
     * and an id different from currentData's.
     */
    private boolean checkStreamingNameRepeat(String name) {
        ArrayList<NmdBoxLiving> livingServers = boxEntity.getInfosetting().getLivings();
        if(null != livingServers && livingServers.size() > 0) {
            if(!Utils.isNameLegal(name)){
                showTipHintDialog(LIVING_CHECK,R.string.setting_illegal_server_name);
                return true;
            }
            for (NmdBoxLiving living : livingServers) {
                if (name.equals(living.getName()) && (living.getId() != currentData.getId())) {
                    showTipHintDialog(LIVING_CHECK,R.string.setting_stream_server_name_repeat);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Generic tip dialog under the set_tip title, with only a done label set.
     */
    private void showTipHintDialog(String type, int msgId) {
        HintDialogBean bean = new HintDialogBean(type, getString(R.string.set_tip), getString(msgId));
        bean.setNo(getString(R.string.dialog_done));
        bean.setYes("");
        showHintDialog(bean);
    }

    public void twitchLogOut() {
        logOut(LIVING_TWICTH_LOGOUT);
    }

    public void youtubeLogOut() {
        logOut(LIVING_YOUTUBE_LOGOUT);
    }

    public void faceBookLogOut() {
        logOut(LIVING_FACEBOOK_LOGOUT);
    }

    /**
     * Asks for confirmation instead of logging out directly, and is refused while the box is
     * streaming. taskKey tells which of the three logout calls raised the dialog, and all three
     * share the same message text.
     */
    private void logOut(String taskKey) {
        if(checkStreaming()) {
            return;
        }
        HintDialogBean bean = new HintDialogBean(taskKey, getString(R.string.setting_warning),
                getString(R.string.twitch_logout_tip));
        bean.setWarning(true);
        bean.setNo(getString(R.string.setting_close));
        bean.setYes(getString(R.string.setting_confirm));
        showHintDialog(bean);
    }

    public boolean isTestingByThisApp() {
        return isTestingByThisApp;
    }

    public void setTestingByThisApp(boolean testingByThisApp) {
        isTestingByThisApp = testingByThisApp;
    }
}
