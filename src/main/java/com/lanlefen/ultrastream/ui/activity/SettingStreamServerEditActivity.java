/*
 * Edits a single stream-server entry (an NmdBoxLiving) of a box and sends it to the device through
 * BizSettingEditStreamServer. initData builds the biz object from the intent extras, and initView
 * picks one fragment by the entry's type. That fragment reports edits back through the callback
 * methods, and OnNotify then recomputes which buttons are enabled from the box status. Results
 * from biz handlers, device-auth helpers and child activities arrive through handleMessage and
 * onActivityResult. Each of those writes the new values into the same fragment and then calls
 * OnNotify again, so the fragment is the single source of the edited data.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxLiving;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxSetting;
import com.lanlefen.streamsdk.bean.boxstatus.BoxStatus;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.FacebookBean;
import com.lanlefen.ultrastream.db.bean.RestreamBean;
import com.lanlefen.ultrastream.db.bean.SelectBean;
import com.lanlefen.ultrastream.db.bean.StreamEventBean;
import com.lanlefen.ultrastream.db.bean.TwitchBean;
import com.lanlefen.ultrastream.db.bean.UstreamBean;
import com.lanlefen.ultrastream.db.bean.YoutubeBean;
import com.lanlefen.ultrastream.db.entity.BoxEntity;
import com.lanlefen.ultrastream.ui.biz.BizSettingBase;
import com.lanlefen.ultrastream.ui.biz.BizSettingEditStreamServer;
import com.lanlefen.ultrastream.ui.biz.LoginFacebookByDeviceAuth;
import com.lanlefen.ultrastream.ui.biz.LoginYoutubeByDeviceAuth;
import com.lanlefen.ultrastream.ui.view.LegalEditText;
import com.lanlefen.ultrastream.ui.view.RulePromptView;
import com.lanlefen.ultrastream.ui.view.StopRecLiveView;
import com.lanlefen.ultrastream.ui.view.dialog.HintDialogBean;
import com.lanlefen.ultrastream.utils.UIHelp;
import com.lanlefen.ultrastream.utils.UiUtil;

/**
 * Hosts the editing fragment and acts as its callback. It also routes device-auth, login and
 * selection results back into that fragment.
 */
public class SettingStreamServerEditActivity extends SettingBaseActivity implements View.OnClickListener ,StreamServerBaseFragment.OnStreamServerFragmentCallBack {

    /**
     * Holds the edited living, its type, the box, and whether a test was started here. Apply,
     * test, stop and the streaming checks all go through it.
     */
    private BizSettingEditStreamServer mbiz;
    private TextView doneView;
    private TextView testView;
    private TextView clearView;
    private StopRecLiveView worningTV;
    /**
     * Used only while initFragment runs; each add goes into this one transaction, which is
     * committed once at the end.
     */
    private FragmentTransaction fragmentTransaction = null;
    /**
     * Stays -1 until the first upDateViewByData, after which it holds the living's type. OnNotify
     * ignores any living whose type differs from it, so no button state is computed before the
     * fragment has been filled.
     */
    private int currentSelect = -1;
    /**
     * The one fragment added by initFragment. After initView it is non-null for every type,
     * because every branch there calls addFragment.
     */
    private StreamServerBaseFragment fragment = null;
    private View mainLayout;
    /**
     * Created only when the type is 2. For other types it stays null, and the null checks here and
     * in the lifecycle methods skip it.
     */
    private LoginYoutubeByDeviceAuth youtubeByDeviceAuth;
    /**
     * Created only when the type is 3, and otherwise left null in the same way as the YouTube
     * helper.
     */
    private LoginFacebookByDeviceAuth facebookByDeviceAuth;
    protected RulePromptView rulePromptView;
    /**
     * The field that most recently gained focus, so that a later blur can tell whether its prompt
     * is still the one on screen.
     */
    private LegalEditText showRulePromptET;



    @Override
    protected void initData() {

        Intent intent = getIntent();

        // The living being edited. new_stream falls back to true when the extra is absent.
        NmdBoxLiving living = (NmdBoxLiving) intent.getSerializableExtra("key_edit_stream_server_data");
        boolean new_stream = intent.getBooleanExtra("key_edit_stream_server_type",true);
        mbiz = new BizSettingEditStreamServer(this,living,new_stream);
    }

    @Override
    protected void initView() {
        setContentView(R.layout.setting_edit_stream_server_activity);
        initTitle();
        // initButton reads mbiz.getType(), so initData must have built mbiz before initView runs.
        initWorning();
        initButton();
        initFragment();
        rulePromptView = (RulePromptView) findViewById(R.id.rule_prompt_view);
    }

    /**
     * The warning view is also a click target; its stop action arrives in onClick as worning_stop.
     */
    private void initWorning() {

        worningTV = (StopRecLiveView) findViewById(R.id.stream_worning_tv);
        worningTV.setOnClickListener(this);
        mainLayout = findViewById(R.id.main_layout);
    }

    private void initButton() {
        doneView = (TextView) findViewById(R.id.right_cancle_tv);
        doneView.setText(R.string.activity_done);
        // Starts disabled and is enabled only by OnNotify once the edited data is legal and
        // changed.
        doneView.setEnabled(false);
        doneView.setOnClickListener(this);

        testView = (TextView) findViewById(R.id.stream_server_test_tv);
        // RTSP servers cannot be tested
        boolean isRtsp = mbiz.getType() == 100;
        if(!isRtsp){
            testView.setOnClickListener(this);
        }else{
            testView.setVisibility(View.GONE);
        }
        clearView = (TextView) findViewById(R.id.stream_server_clear_tv);
        clearView.setOnClickListener(this);
    }

    /**
     * Chooses the fragment from the living's type: 2 and 3 get their own fragments plus a
     * device-auth helper, 1, 4 and 5 share the third-party fragment, 100 gets the RTSP fragment,
     * and any other value gets the RTMP fragment.
     */
    private void initFragment() {
        fragmentTransaction = getFragmentManager().beginTransaction();
        int type = mbiz.getType();
        if(type == 2){
            addFragment(new SettingStreamServerYoutobeFragment(),SettingStreamServerYoutobeFragment.class.getName());
            youtubeByDeviceAuth = new LoginYoutubeByDeviceAuth(this);
        }else if(type == 3){
            addFragment(new SettingStreamServerFacebookFragment(),SettingStreamServerFacebookFragment.class.getName());
            facebookByDeviceAuth = new LoginFacebookByDeviceAuth(this);
        } else if(type == 1
                || type == 4
                || type == 5){
            // The shared third-party fragment learns which of types 1, 4 or 5 it serves only from
            // this argument.
            Bundle bundle = new Bundle();
            bundle.putInt("key_third_party_login_type", type);
            fragment = new SettingStreamServerThirdFragment();
            fragment.setArguments(bundle);

            addFragment(fragment,SettingStreamServerThirdFragment.class.getName());
        }else if(type == 100){
            addFragment(new SettingStreamServerRtspFragment(),SettingStreamServerRtspFragment.class.getName());
        }else{
            addFragment(new SettingStreamServerRtmpFragment(),SettingStreamServerRtmpFragment.class.getName());
        }
        fragmentTransaction.commit();
    }

    /**
     * Wires the callback and stores the fragment before queuing it. Later code reaches the
     * fragment only through this field, never through the fragment manager tag.
     */
    private void addFragment(StreamServerBaseFragment fragment,String tag) {
        fragment.setOnStreamServerFragmentCallBack(this);
        this.fragment = fragment;
        fragmentTransaction.add(R.id.setting_fragment_container,fragment,tag);
    }

    private void initTitle() {
        findViewById(R.id.left_back_iv).setOnClickListener(this);
        ((TextView) findViewById(R.id.middle_title)).setText(R.string.setting_edit_stream_server);
    }

    /**
     * Runs on every refresh, including the 1011 and 3006 messages. On the first call it selects
     * the tab and fills the fragment; on later calls while the box is live it reloads the living
     * from the box's settings. Every call ends with OnNotify and returns true.
     */
    @Override
    protected boolean upDateViewByData() {

        BoxEntity entity = mbiz.getBox();
        int status = entity.getStatus();
        boolean isTesting = BoxStatus.isNetTest(status);
        // Once the box is no longer net-testing, the test hint dialog is closed unless
        // checkHintDialog reports it should stay. The local-test flag is cleared so that a later
        // test is treated as remote.
        if(!isTesting){
            boolean isShowDialog = checkHintDialog("biz.setting.streamserver.livingtest");
            if(!isShowDialog) {
                hideHintDialog();
            }
            mbiz.setTestingByThisApp(false);
        }
        boolean isLiving = BoxStatus.isLiving(status);
        String worning = "";
        boolean expandbutton = false;
        // Live takes priority over testing and also expands the stop button. A test that this app
        // started shows no warning.
        if(isLiving){
            worning = getString(R.string.remote_is_streaming);
            expandbutton = true;
        }else if(isTesting && !mbiz.isTestingByThisApp()){
            worning = getString(R.string.remote_is_stream_testing);
        }
        worningTV.setTextEnableStop(worning,expandbutton);
        // Adds 10dp of top padding only when there is no warning. For example, an empty warning
        // gives dimenToPx(length_10dp) and a live warning gives 0.
        mainLayout.setPadding(0,TextUtils.isEmpty(worning)?UiUtil.getInstance().dimenToPx(R.dimen.length_10dp):0,0,0);
        // First refresh: currentSelect is still -1, so the tab is selected and the fragment is
        // filled from the stored living.
        if(currentSelect == -1){
            upDateTab(mbiz.getType());
            NmdBoxLiving living = fragment.getNmdLiving();
            // When the stored living already has a token, the event list of the matching
            // device-auth helper is requested; only the helper for this type is non-null.
            if(living != null && !TextUtils.isEmpty(living.getToken())){
                if(youtubeByDeviceAuth != null)
                    youtubeByDeviceAuth.getYoutubeEventsList(fragment.getNmdLiving().getToken(),true);
                if(facebookByDeviceAuth != null)
                    facebookByDeviceAuth.getFacebookEventList(fragment.getNmdLiving().getDefaultEvent().getBoundStreamId(),true);
            }
        }else{
            // Later refreshes while live: the living with the same id is looked up in the box's
            // current settings and pushed into the fragment. If no entry matches, the fragment
            // keeps what it has.
            if(BoxStatus.isLiving(entity.getStatus())){
                boolean hasExist = false;
                NmdBoxSetting setting = entity.getInfosetting();
                if(setting != null){
                    for(NmdBoxLiving liveinfo : setting.getLivings()){
                        if(liveinfo.getId() == mbiz.getNmdBoxLiving().getId()){
                            mbiz.setCurrentData(liveinfo);
                            hasExist =true;
                            break;
                        }
                    }
                }
                if(hasExist){
                    fragment.restoreInitData(mbiz.getNmdBoxLiving());
                }
                mbiz.hideHindDialog();
            }
        }
        // The fragment's living now has the current type, so OnNotify passes its type check and
        // updates the buttons.
        OnNotify(fragment.getNmdLiving());
        return true;
    }

    private void upDateTab(int currentSelect) {
        // Repeated calls with the same type do nothing, so the fragment is filled only once per
        // type.
        if(this.currentSelect == currentSelect) return;
        this.currentSelect = currentSelect;
        NmdBoxLiving data = mbiz.getNmdBoxLiving();
        fragment.initUpDateViewByBean(data,currentSelect);
    }

    @Override
    public void onClick(View v) {
        // Every click first takes focus off the fragment's fields, so the fragment can finish any
        // edit in progress before its data is read.
        fragment.releaseFocus();
        int id = v.getId();
        if (id == R.id.left_back_iv) {
            finish();
        } else if (id == R.id.right_cancle_tv) {
            mbiz.apply(fragment.getNmdLiving());
        } else if (id == R.id.stream_server_test_tv){
            mbiz.startLivingTest(fragment.getNmdLiving());

        } else if (id == R.id.stream_server_clear_tv) {
            // Clearing is allowed only when checkStreaming returns false.
            if(!mbiz.checkStreaming()) {
                fragment.clearView();
            }
        }else if(id == R.id.worning_stop){
            // The stop button in the warning first closes the dialog, then stops the live stream.
            mbiz.stopLivingDilog();
            mbiz.stopLive();
        }
    }

    /**
     * Only types 1, 2 and 4 open the selection screen. Request 2000 comes back to
     * onActivityResult, which writes the chosen value as the URL; other types are ignored.
     */
    @Override
    public void OnUrl(int type,String value) {
        switch (type){
            case 4:
            case 2:
            case 1:
                UIHelp.goToSelectActivityForResult(this,2000,new SelectBean(type,"",value),mbiz.getBoxId());
                break;
        }
    }

    @Override
    public void OnKey(int type,String channelkey) {

        switch (type){
            case 5:
                // With no channel key there is nothing to replace, so login starts at once. With
                // an existing key it starts only when checkStreaming returns false.
                if(TextUtils.isEmpty(channelkey)){
                    UIHelp.goToThirdLoginActivityForResult(this,2005,getIntent().getStringExtra("id"));
                }else{
                    if(!mbiz.checkStreaming()) {
                        UIHelp.goToThirdLoginActivityForResult(this, 2005, getIntent().getStringExtra("id"));
                    }
                }
                break;
            case 4:
                if(TextUtils.isEmpty(channelkey)){
                    UIHelp.goToThirdLoginActivityForResult(this,2004,getIntent().getStringExtra("id"));
                }else{
                    if(!mbiz.checkStreaming()) {
                        UIHelp.goToThirdLoginActivityForResult(this, 2004, getIntent().getStringExtra("id"));
                    }
                }
                break;
            case 3:
                facebookByDeviceAuth.getFacebookCode();
                break;
            case 2:
                youtubeByDeviceAuth.getYoutubeCode();
                break;
            case 1:
                if(TextUtils.isEmpty(channelkey)){
                    UIHelp.goToThirdLoginActivityForResult(this,2003,getIntent().getStringExtra("id"));
                }else{
                    if(!mbiz.checkStreaming()) {
                        UIHelp.goToThirdLoginActivityForResult(this, 2003, getIntent().getStringExtra("id"));
                    }
                }
                break;
        }
    }

    /**
     * The orientation view opens the event chooser only when the entry already has a token. For
     * type 3 the title and description are passed to the helper before the chooser opens.
     */
    @Override
    public void OnClickView(int type, StreamServerBaseFragment.OnStreamServerFragmentCallBack.ClickViewType viewType) {
        if(viewType == StreamServerBaseFragment.OnStreamServerFragmentCallBack.ClickViewType.VIEW_ORIENTATION){
            if(type == 2 && youtubeByDeviceAuth != null){
                NmdBoxLiving living = fragment.getNmdLiving();
                if (living != null && !TextUtils.isEmpty(living.getToken())) {
                    youtubeByDeviceAuth.chooseEventDialog(living.getSelectEvent());
                }
            }else if(type == 3 && facebookByDeviceAuth != null){
                NmdBoxLiving living = fragment.getNmdLiving();
                if(living != null && !TextUtils.isEmpty(living.getToken())){
                    facebookByDeviceAuth.setLiveInfo(living.getInfoTitle(),living.getInfoDesc());
                    facebookByDeviceAuth.chooseEventDialog(living.getDefaultEvent(),living.getSelectEvent(),true);
                }
            }
        }

    }

    /**
     * Re-evaluates every control from the box status and the given living. The callback may fire
     * for a type that is not the current tab, and such calls stop here with no change.
     */
    @Override
    public void OnNotify(NmdBoxLiving living) {
        if(currentSelect == living.getType()){
        }else{
            return;
        }
        int status = mbiz.getBox().getStatus();
        // While live, every control and the fragment are disabled, and any open device-auth
        // dialogs are closed and their requests cancelled.
        if(BoxStatus.isLiving(status)){
            doneView.setEnabled(false);
            clearView.setEnabled(false);
            testView.setEnabled(false);
            fragment.setEnable(false);
            if(facebookByDeviceAuth != null) {
                facebookByDeviceAuth.closeEventDialog();
                facebookByDeviceAuth.cancel("");
                facebookByDeviceAuth.closeLoginDialog();
            }
            if(youtubeByDeviceAuth != null) {
                youtubeByDeviceAuth.closeEventDialog();
                youtubeByDeviceAuth.cancel("");
                youtubeByDeviceAuth.closeLoginDialog();
            }
        }else{
            // Done needs legal data that differs from the stored living, or an RTSP entry that is
            // new. For example, legal data equal to the stored entry on an existing stream leaves
            // Done disabled, and any edit that stays legal enables it.
            boolean enable = living.isLegal() && (!living.equals(mbiz.getNmdBoxLiving()) || mbiz.isNewRtsp());
            doneView.setEnabled(enable);
            clearView.setEnabled(!living.isEmpty());
            // Testing is blocked only when the box is testing for another client. Otherwise the
            // test button follows legality.
            boolean isTesting = BoxStatus.isNetTest(status) && !mbiz.isTestingByThisApp();
            if(isTesting){
                testView.setEnabled(false);
            }else {
                testView.setEnabled(living.isLegal());
            }
            fragment.setEnable(true);
        }
    }

    /**
     * Focus shows the field's rule prompt. A blur clears the prompt only if no field is recorded
     * or the blurred field is the recorded one, so an older field losing focus cannot wipe a newer
     * field's prompt.
     */
    @Override
    public void onFocusChange(LegalEditText editText,boolean hasFocus) {
        if (hasFocus) {
            showRulePromptET = editText;
            rulePromptView.showRulePrompt(showRulePromptET.getRulePrompt());
        } else {
            if (showRulePromptET == null || editText == showRulePromptET) {
                rulePromptView.showRulePrompt("");
            }
        }
    }

    /**
     * Handles results posted by the biz class, the device-auth helpers and dialogs. Cases that
     * consume the message return true; the rest break out to the base handler.
     */
    @Override
    public boolean handleMessage(Message msg) {

        switch (msg.what){
            case 1008:
                HintDialogBean bean_1008 = (HintDialogBean) msg.getData().getSerializable("key.hint.dialog.bean");
                if(bean_1008 != null && "biz.setting.streamserver.livingtest".equals(bean_1008.getCode())){
                    // Closing the test hint with the cancel text stops the running test. Any other
                    // button just closes the dialog.
                    if(getString(R.string.cancel).equals(bean_1008.getNo())){
                        mbiz.stoplivingTest();
                    }
                    return true;
                }else if(bean_1008 != null && "biz.setting.streamserver.livingdeleted".equals(bean_1008.getCode())){
                    finish();
                    return true;
                }
                break;
            case 1007:
                HintDialogBean bean_1007 = (HintDialogBean) msg.getData().getSerializable("key.hint.dialog.bean");
                if (bean_1007 == null) return super.handleMessage(msg);
                // All three logout confirmations clear the fragment in the same way.
                if("biz.setting.streamserver.twitch.logout".equals(bean_1007.getCode())){
                    fragment.clearView();
                    return true;
                }else if("biz.setting.streamserver.youtube.logout".equals(bean_1007.getCode())){
                    fragment.clearView();
                    return true;
                }else if("biz.setting.streamserver.facebook.logout".equals(bean_1007.getCode())){
                    fragment.clearView();
                    return true;
                }else if("biz.setting.streamserver.livingdeleted".equals(bean_1007.getCode())){
                    mbiz.reApply(fragment.getNmdLiving());
                    return true;
                }
                break;
            case 1011:
                // Refreshes the views and then still falls through to the base handler.
                upDateViewByData();
                break;
            case 3007:
                String warning_3007 = (String) msg.obj;
                warning_3007 = TextUtils.isEmpty(warning_3007)?"":warning_3007;
                Intent intent_3007 = new Intent();
                intent_3007.putExtra("warning", warning_3007);
                // Result code -1 equals Activity.RESULT_OK. The warning extra is never null, since
                // a null or empty text becomes "".
                setResult(-1, intent_3007);
                finish();
                break;
            case 3006:
                // Pushes the key and token now held by the biz object into the fragment before the
                // refresh reads them back.
                if(fragment != null){
                    NmdBoxLiving data = mbiz.getNmdBoxLiving();
                    fragment.upDateStreamKey(data.getKey());
                    fragment.upDateToken(data.getToken());
                }
                upDateViewByData();
                break;
            case BizSettingBase.MSG_SETTING_RESULT_SUCCESS:
                setDeviceSuccessToast();
                finish();
                break;
            case 4000://get facebook web link
                if (facebookByDeviceAuth != null) {
                    facebookByDeviceAuth.showGetTokenDialog();
                    // arg1 is a delay in seconds, so arg1 of 5 schedules 4005 after 5000 ms.
                    getHandler().sendEmptyMessageDelayed(4005, msg.arg1 * 1000);
                }
                return true;
            case 4005://get facebook access_token
                if(facebookByDeviceAuth != null){
                    NmdBoxLiving data = fragment.getNmdLiving();
                    if(data != null){
                        // The title and description are handed to the helper before the token
                        // request.
                        facebookByDeviceAuth.setLiveInfo(data.getInfoTitle(), data.getInfoDesc());
                    }
                    facebookByDeviceAuth.getFacebookToken();
                }
                return true;
            case 4006:
                if(facebookByDeviceAuth != null){
                    facebookByDeviceAuth.showGetUserInfoDialog();
                }
                return true;
            case 4011:
                if(facebookByDeviceAuth != null){
                    FacebookBean userBean = (FacebookBean) msg.obj;
                    // Fills the fragment from the signed-in account. A default event built from
                    // the same key, URL and token is set as both default and selected event, the
                    // privacy is set to EVERYONE, and then the event list is fetched. The login
                    // dialog closes even when the bean is null.
                    if(userBean != null){
                        fragment.upDateAuthentication(true,userBean.getName(), userBean.getCoverUrl());
                        fragment.upDateStreamKey(userBean.getStreamKey());
                        fragment.upDateUrl(userBean.getStreamurl());
                        fragment.upDateToken(userBean.getToken());
                        StreamEventBean event = StreamEventBean.getDefFacebookEvent(userBean.getStreamKey(),userBean.getStreamurl(),userBean.getToken());
                        event.setTitle("");
                        fragment.upDateOrientation(event,event);
                        fragment.upDateStreamInfo("","","EVERYONE",null);
                        LogUtil.d(" token received");
                        OnNotify(fragment.getNmdLiving());
                        facebookByDeviceAuth.getFacebookEventList(userBean.getToken(),true);
                    }
                    facebookByDeviceAuth.closeLoginDialog();
                }

                return true;
            case 4012:
                // A non-empty message is shown as a toast, and the login dialog is closed either
                // way.
                if (!TextUtils.isEmpty((String) msg.obj)) {
                    LogUtil.showToast(this, (String) msg.obj);
                }
                if (facebookByDeviceAuth != null) {
                    facebookByDeviceAuth.closeLoginDialog();
                }
                return true;
            case 4016:
                if(facebookByDeviceAuth != null && msg.obj instanceof StreamEventBean){
                    StreamEventBean streamInfoBean = (StreamEventBean) msg.obj;
                    // Only events that carry a stream key replace the selection. The event's bound
                    // stream id is stored as the token.
                    if(!TextUtils.isEmpty(streamInfoBean.getStreamKey())){
                        fragment.upDateOrientation(streamInfoBean,null);
                        fragment.upDateStreamKey(streamInfoBean.getStreamKey());
                        fragment.upDateUrl(streamInfoBean.getStreamUrl());
                        fragment.upDateToken(streamInfoBean.getBoundStreamId());
                        OnNotify(fragment.getNmdLiving());
                    }
                }
                return true;
            case 4013:
                if(facebookByDeviceAuth != null){
                    String error_code = (String) msg.obj;
                    // Code 190 shows the expired-token text. Any other code is wrapped in
                    // parentheses in the failure text; for example, "12" becomes "(12)", and an
                    // empty code leaves the slot blank.
                    LogUtil.showToast(this,"190".equals(error_code)? getString(R.string.orientation_access_token_expired):String.format(getString(R.string.orientation_get_fb_events_fail),(TextUtils.isEmpty(error_code)?"":"("+error_code+")")));
                }
                return true;
            case 4015:
                if(facebookByDeviceAuth != null){
                    String error_code = (String) msg.obj;
                    LogUtil.showToast(this,"190".equals(error_code)? getString(R.string.orientation_access_token_expired):String.format(getString(R.string.ultra_stream_set_failed),(TextUtils.isEmpty(error_code)?"":"("+error_code+")")));
                }
                return true;
            case 4017:
            case 5017:
                // fall back to the default event
                StreamEventBean defaultEvent = fragment.getNmdLiving().getDefaultEvent();
                if(defaultEvent != null){
                    fragment.upDateStreamKey(defaultEvent.getStreamKey());
                    fragment.upDateUrl(defaultEvent.getStreamUrl());
                    fragment.upDateOrientation(defaultEvent,null);
                    OnNotify(fragment.getNmdLiving());
                }
                return true;
            case 5000://get youtube web link
                if(youtubeByDeviceAuth != null){
                    youtubeByDeviceAuth.showGetTokenDialog();
                    // Same timing as 4000: a delay of arg1 seconds before the token request in
                    // 5005.
                    getHandler().sendEmptyMessageDelayed(5005,msg.arg1*1000);//wait polling token
                }
                return true;
            case 5005://get youtube access_token
                if(youtubeByDeviceAuth != null){
                    youtubeByDeviceAuth.getYoutubeToken();
                }
                return true;
            case 5006:
                if(youtubeByDeviceAuth != null){
                    youtubeByDeviceAuth.showGetUserInfoDialog();
                }
                return true;
            case 5011:
                if(youtubeByDeviceAuth != null){
                    YoutubeBean userBean = (YoutubeBean) msg.obj;
                    // Sign-in keeps only the account and token. The key is emptied, the URL is set
                    // to the fixed ingest address, the orientation is cleared and the privacy is
                    // set to public, so a key must come from an event chosen later. The event list
                    // is cleared before it is fetched again.
                    if(userBean != null){
                        fragment.upDateAuthentication(true,userBean.getName(), userBean.getCoverUrl());
                        fragment.upDateStreamKey("");
                        fragment.upDateUrl("rtmp://a.rtmp.youtube.com/live2");
                        fragment.upDateToken(userBean.getToken());
                        StreamEventBean eventBean = StreamEventBean.getDefYoutubeEvent("");
                        eventBean.setTitle("");
                        eventBean.setBoundStreamId("");
                        fragment.upDateOrientation(null,null);
                        fragment.upDateStreamInfo("","","public",null);
                        LogUtil.d(" token received");
                        OnNotify(fragment.getNmdLiving());
                        youtubeByDeviceAuth.clearEventList();
                        youtubeByDeviceAuth.getYoutubeEventsList(userBean.getToken(),true);
                    }
                    youtubeByDeviceAuth.closeLoginDialog();
                }
                return true;
            case 5012:
                // A non-empty message is shown as a toast, and the login dialog is closed either
                // way.
                if (!TextUtils.isEmpty((String) msg.obj)) {
                    LogUtil.showToast(this, (String) msg.obj);
                }
                if (youtubeByDeviceAuth != null) {
                    youtubeByDeviceAuth.closeLoginDialog();
                }
                return true;
            case 5014:
                // A true value means no channel or event was found, and the user is told so by a
                // toast.
                if(youtubeByDeviceAuth != null && msg.obj instanceof  Boolean){
                    boolean noevent = (boolean) msg.obj;
                    if(noevent){
                        LogUtil.showToast(this,getString(R.string.not_create_channel_or_event));
                    }
                }
                return true;
            case 5015:
                if(youtubeByDeviceAuth != null){
                    String error_code = (String) msg.obj;
                    // invalid_grant shows the expired-token text; any other code goes into the
                    // failure text inside parentheses.
                    LogUtil.showToast(this,"invalid_grant".equals(error_code)? getString(R.string.orientation_access_token_expired):String.format(getString(R.string.ultra_stream_set_failed),(TextUtils.isEmpty(error_code)?"":"("+error_code+")")));
                }
                return true;
            case 5013:
                if(youtubeByDeviceAuth != null){
                    String error_code = (String) msg.obj;
                    String str_ret;
                    // arg1 of 1 normally suppresses the toast, but invalid_grant always shows one.
                    // For example, arg1 of 1 with code "4031" stays silent, while arg1 of 0 with
                    // the same code shows the permission text.
                    boolean toast = msg.arg1 != 1;
                    if("invalid_grant".equals(error_code)){
                        str_ret = getString(R.string.orientation_access_token_expired);
                        toast = true;
                    }else if("4031".equals(error_code)){
                        str_ret = getString(R.string.youtube_live_permission_blocked);
                    }else if("4032".equals(error_code)){
                        str_ret = getString(R.string.youtube_live_streaming_disabled);
                    }else{
                        str_ret = getString(R.string.orientation_get_events_fail);
                    }
                    if(toast) {
                        LogUtil.showToast(this, str_ret);
                    }
                }
                return true;
            case 5016:
                // Same as 4016, except that the token is left unchanged.
                if(youtubeByDeviceAuth != null && msg.obj instanceof StreamEventBean){
                    StreamEventBean streamInfoBean = (StreamEventBean) msg.obj;
                    if(!TextUtils.isEmpty(streamInfoBean.getStreamKey())){
                        fragment.upDateOrientation(streamInfoBean,null);
                        fragment.upDateStreamKey(streamInfoBean.getStreamKey());
                        fragment.upDateUrl(streamInfoBean.getStreamUrl());
                        OnNotify(fragment.getNmdLiving());
                    }
                }
                return true;
        }

        return super.handleMessage(msg);
    }

    /**
     * Applies results from the login and selection screens to the fragment, then calls OnNotify.
     * Nothing happens unless the result is OK and extras are present.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        LogUtil.w(requestCode + "|" + resultCode);
        if(resultCode == Activity.RESULT_OK && mbiz != null){
            if (data != null && data.getExtras() != null) {
                // While the cached box status is live, every result is dropped so that running
                // settings are not edited.
                if(mbiz.getBox() != null && BoxStatus.isLiving(mbiz.getBoxEntityCache().getStatus()))//if living, ignore the result.
                    return;
                switch (requestCode) {
                    case 2005:
                        // For request 2005 the bean's refresh token becomes the entry's token.
                        UstreamBean ustreamBean = (UstreamBean) data.getExtras().getSerializable("key_login_result_data");
                        if(ustreamBean != null){
                            fragment.upDateAuthentication(true,ustreamBean.getName(), ustreamBean.getIconUrl());
                            fragment.upDateStreamKey(ustreamBean.getChannelKey());
                            fragment.upDateUrl(ustreamBean.getStreamUrl());
                            fragment.upDateToken(ustreamBean.getRefresh_token());
                            LogUtil.d(" token received");
                            OnNotify(fragment.getNmdLiving());
                        }else{
                            return;
                        }
                        break;
                    case 2004:
                        RestreamBean restreamBean = (RestreamBean) data.getExtras().getSerializable("key_login_result_data");
                        if(restreamBean != null){
                            fragment.upDateAuthentication(true,restreamBean.getName(), restreamBean.getIconUrl());
                            fragment.upDateStreamKey(restreamBean.getStreamKey());
                            // For request 2004 the URL is fixed, and only the key, account and
                            // token come from the bean.
                            fragment.upDateUrl("rtmp://live.restream.io/live");
                            fragment.upDateToken(restreamBean.getRefresh_token());
                            LogUtil.d(" token received");
                            OnNotify(fragment.getNmdLiving());
                        }else{
                            return;
                        }
                        break;
                    case 2003:
                        TwitchBean twitchUser = (TwitchBean) data.getExtras().getSerializable("key_login_result_data");
                        if(twitchUser != null){
                            int ret = twitchUser.getResponseCode();
                            // A response code of 403 shows the stream-key error and leaves the
                            // fragment unchanged.
                            if(ret == 403){
                                LogUtil.showToast(this,getString(R.string.twitch_get_streamkey_error));
                                return;
                            }
                            fragment.upDateAuthentication(true,twitchUser.getName(), twitchUser.getIconUrl());
                            fragment.upDateStreamKey(twitchUser.getStreamKey());
                            fragment.upDateUrl("rtmp://live-jfk.twitch.tv/app");
                            fragment.upDateToken(twitchUser.getToken());
                            LogUtil.d(" token received");
                            OnNotify(fragment.getNmdLiving());
                        }else{
                            return;
                        }
                        break;
                    case 2000:
                        // For request 2000 the chosen value from the selection screen becomes the
                        // URL.
                        SelectBean orientationInfoBean= (SelectBean) data.getExtras().getSerializable("key_login_result_data");
                        if(orientationInfoBean != null){
                            fragment.upDateUrl(orientationInfoBean.getValue());
                            OnNotify(fragment.getNmdLiving());
                        }else{
                            return;
                        }
                        break;
                    default:break;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The biz object and any device-auth helper follow the activity's resume.
        mbiz.onResume();
        if(youtubeByDeviceAuth != null)
            youtubeByDeviceAuth.onResume();
        if(facebookByDeviceAuth != null)
            facebookByDeviceAuth.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The biz object and any device-auth helper follow the activity's pause.
        mbiz.onPause();
        if(youtubeByDeviceAuth != null)
            youtubeByDeviceAuth.onPause();
        if(facebookByDeviceAuth != null)
            facebookByDeviceAuth.onPause();
    }

    @Override
    protected void onDestroy() {
        // The helpers are torn down before super.onDestroy, and the biz object after it.
        if(facebookByDeviceAuth != null)
            facebookByDeviceAuth.onDestroy();
        if(youtubeByDeviceAuth != null)
            youtubeByDeviceAuth.onDestroy();
        super.onDestroy();
        mbiz.onDestroy();
    }
}
