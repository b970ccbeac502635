/*
 * Android screen for editing one stream-server entry (an NmdBoxLiving) of a box. It shows one of
 * four platform fragments (RTMP, Twitch, YouTube, Facebook), picked by the type held in
 * BizSettingEditStreamServer. Fragment callbacks, results from other activities and handler
 * messages all funnel into updates on that single fragment. After each update, OnNotify recomputes
 * which buttons are enabled from the box status and the edited data. mbiz must exist before the
 * view is built, because initFragment reads mbiz.getType() to choose the fragment, and the fields
 * fragment and currentSelect are shared by nearly every method below.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxLiving;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxSetting;
import com.lanlefen.streamsdk.bean.boxstatus.BoxStatus;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.FacebookBean;
import com.lanlefen.ultrastream.db.bean.SelectBean;
import com.lanlefen.ultrastream.db.bean.TwitchBean;
import com.lanlefen.ultrastream.db.bean.YoutubeBean;
import com.lanlefen.ultrastream.db.entity.BoxEntity;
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
 * 设置-编辑流媒体服务器-页面
 */
public class SettingEditStreamServerActivity extends SettingBaseActivity implements View.OnClickListener, StreamServerBaseFragment.OnStreamServerFragmentCallBack {

    /**
     * Business object built in initData from the intent extras; it supplies the box, its status,
     * the saved living and its type, and it carries out test, apply and stop requests.
     */
    private BizSettingEditStreamServer mbiz;
    private FragmentManager fragmentManager = null;
    private FragmentTransaction fragmentTransaction = null;
    /**
     * -1 means no tab is chosen yet, so the first upDateViewByData call runs upDateTab once;
     * OnNotify acts only when this equals the edited living's type.
     */
    private int currentSelect = -1;
    /**
     * The one fragment added in initFragment; if the type matches none of 0 to 3, nothing is added
     * and this stays null.
     */
    private StreamServerBaseFragment fragment = null;
    private TextView doneView, clearView, testView;
    private StopRecLiveView worningTV;
    private View mainLayout;
    protected RulePromptView rulePromptView;
    /**
     * The field whose rule prompt is on screen; it lets a focus loss clear the prompt only when
     * that loss belongs to this same field.
     */
    private LegalEditText showRulePromptET;
    /**
     * Created on demand in OnKey; the 5000-series messages in handleMessage act only while it is
     * non-null.
     */
    private LoginYoutubeByDeviceAuth youtubeByDeviceAuth;
    /**
     * Created on demand in OnKey; the 4000-series messages in handleMessage act only while it is
     * non-null.
     */
    private LoginFacebookByDeviceAuth facebookByDeviceAuth;

    @Override
    protected void initData() {
        Intent intent = getIntent();
        // The second extra defaults to true when it is absent from the intent.
        mbiz = new BizSettingEditStreamServer(this, (NmdBoxLiving) intent.getSerializableExtra("key_edit_stream_server_data"),
                intent.getBooleanExtra("key_edit_stream_server_type", true));
    }

    @Override
    protected void initView() {
        // The content view must be set first, because each init helper below looks up its views in
        // it.
        setContentView(R.layout.setting_edit_stream_server_activity);
        initTitle();
        initWorning();
        initButton();
        initFragment();
        rulePromptView = findViewById(R.id.rule_prompt_view);
    }

    private void initWorning() {
        worningTV = findViewById(R.id.stream_worning_tv);
        worningTV.setOnClickListener(this);
        mainLayout = findViewById(R.id.main_layout);
    }

    private void initButton() {
        doneView = findViewById(R.id.right_cancle_tv);
        doneView.setText(R.string.activity_done);
        // Starts disabled; OnNotify enables it only once the edited living is legal and differs
        // from the saved one.
        doneView.setEnabled(false);
        doneView.setOnClickListener(this);

        testView = findViewById(R.id.stream_server_test_tv);
        testView.setOnClickListener(this);

        clearView = (TextView) findViewById(R.id.stream_server_clear_tv);
        clearView.setOnClickListener(this);
    }

    private void initFragment() {
        fragmentManager = getFragmentManager();
        // One transaction is opened here, shared with addFragment, and committed after the type
        // switch, so exactly one add is committed at most.
        fragmentTransaction = fragmentManager.beginTransaction();

        // Type 0 shows the RTMP fragment, 1 Twitch, 2 YouTube and 3 Facebook.
        if (mbiz.getType() == 0) {
            addFragment(new SettingStreamServerRtmpFragment(), SettingStreamServerRtmpFragment.class.getName());
        } else if (mbiz.getType() == 1) {
            addFragment(new SettingStreamServerTwitchFragment(), SettingStreamServerTwitchFragment.class.getName());
        } else if (mbiz.getType() == 2) {
            addFragment(new SettingStreamServerYoutobeFragment(), SettingStreamServerYoutobeFragment.class.getName());
        } else if (mbiz.getType() == 3) {
            addFragment(new SettingStreamServerFacebookFragment(), SettingStreamServerFacebookFragment.class.getName());
        }

        fragmentTransaction.commit();
    }

    private void addFragment(StreamServerBaseFragment fragment, String Tag) {
        // The callback is registered before the fragment is added, so its OnUrl, OnKey and
        // OnNotify calls reach this activity; the field is kept for all later calls.
        fragment.setOnStreamServerFragmentCallBack(this);
        this.fragment = fragment;
        fragmentTransaction.add(R.id.setting_fragment_container, fragment, Tag);
    }

    private void initTitle() {
        findViewById(R.id.left_back_iv).setOnClickListener(this);
        ((TextView) findViewById(R.id.middle_title)).setText(R.string.setting_edit_stream_server);
    }

    @Override
    protected boolean upDateViewByData() {
        BoxEntity boxEntity = mbiz.getBox();
        int status = boxEntity.getStatus();

        boolean isStopStream = false;
        String warning = "";

        // Once the box leaves the network-test state, the hint dialog is hidden unless
        // checkHintDialog returns true for the living-test code, and the flag marking a test
        // started by this app is reset.
        if (!BoxStatus.isNetTest(status)) {
            if (!checkHintDialog("biz.setting.streamserver.livingtest"))
                hideHintDialog();
            mbiz.setTestingByThisApp(false);
        }


        // Live has priority: it shows the streaming warning with a stop control. A network test
        // shows its warning only when this app did not start it, so a test started here leaves the
        // banner empty.
        if (BoxStatus.isLiving(status)) {
            warning = getString(R.string.remote_is_streaming);
            isStopStream = true;
        } else if (BoxStatus.isNetTest(status)) {
            if (!mbiz.isTestingByThisApp())
                warning = getString(R.string.remote_is_stream_testing);
        }
        worningTV.setTextEnableStop(warning, isStopStream);
        // Top padding is 10dp only when there is no warning; for example, while live the banner
        // shows and the padding is 0.
        mainLayout.setPadding(0, TextUtils.isEmpty(warning) ? UiUtil.getInstance().dimenToPx(R.dimen.length_10dp) : 0, 0, 0);

        // The first call only selects the tab. Later calls while live search the box setting for a
        // living with the same id. If one is found, it replaces the biz data and reloads the
        // fragment. If none is found, isDestory stays true and the fragment keeps its data. The
        // biz dialog is hidden in both cases.
        if (currentSelect == -1) {
            upDateTab(mbiz.getType());
        } else if (BoxStatus.isLiving(boxEntity.getStatus())) {
            NmdBoxSetting setting = boxEntity.getInfosetting();
            boolean isDestory = true;
            if (setting != null) {
                for (NmdBoxLiving living : setting.getLivings()) {
                    if (living.getId() == mbiz.getNmdBoxLiving().getId()) {
                        mbiz.setCurrentData(living);
                        isDestory = false;
                        break;
                    }
                }
            }
            if (!isDestory) {
                //刷新UI
                fragment.restoreInitData(mbiz.getNmdBoxLiving());
            }
            mbiz.hideHindDialog();
        }
        OnNotify(fragment.getNmdLiving());
        return true;
    }

    private void upDateTab(int type) {
        // This guard makes initUpDateViewByBean run once per type, so repeated status refreshes do
        // not overwrite what the user has typed.
        if (currentSelect == type) return;
        currentSelect = type;
        fragment.initUpDateViewByBean(mbiz.getNmdBoxLiving(), type);
    }

    @Override
    public void onClick(View v) {
        fragment.releaseFocus();
        switch (v.getId()) {
            case R.id.stream_server_test_tv:
                // Tests the values currently in the fragment, not the saved living.
                mbiz.startlivingTest(fragment.getNmdLiving());
                break;
            case R.id.stream_server_clear_tv:
                // Clearing happens only when checkStreaming returns false.
                if (!mbiz.checkStreaming())
                    fragment.clearView();
                break;
            case R.id.right_cancle_tv:
                // Applies the values currently being edited in the fragment.
                mbiz.apply(fragment.getNmdLiving());
                break;
            case R.id.left_back_iv:
                finish();
                break;
            case R.id.worning_stop:
                // Shows the stop dialog, then asks the biz to stop the live stream.
                mbiz.stopLivingDilog();
                mbiz.stopLive();
                break;
        }
    }

    @Override
    public void OnUrl(int type, String url) {
        // Types 1 and 2 both open the selection screen with request code 1000, which
        // onActivityResult then handles; any other type is ignored.
        switch (type) {
            case 1:
                UIHelp.goToSelectActivityForResult(this, 1000, new SelectBean(1, "", url), mbiz.getBoxId());
                break;
            case 2:
                UIHelp.goToSelectActivityForResult(this, 1000, new SelectBean(2, "", url), mbiz.getBoxId());
                break;
        }
    }

    @Override
    public void OnKey(int type, String value) {
        // Type 1 opens Twitch login with request code 1001, always when there is no current value
        // and otherwise only if checkStreaming returns false. Types 2 and 3 start a device-code
        // login whose steps come back as handler messages.
        switch (type) {
            case 1:
                if (TextUtils.isEmpty(value))
                    UIHelp.goToTwitchLoginActivityForResult(this, 1001, getIntent().getStringExtra("id"));
                else if (!mbiz.checkStreaming())
                    UIHelp.goToTwitchLoginActivityForResult(this, 1001, getIntent().getStringExtra("id"));
                break;
            case 2:
                youtubeByDeviceAuth = new LoginYoutubeByDeviceAuth(this);
                youtubeByDeviceAuth.getYoutubeCode();
                break;
            case 3:
                facebookByDeviceAuth = new LoginFacebookByDeviceAuth(this);
                facebookByDeviceAuth.getFacebookCode();
                break;
        }
    }

    @Override
    public void OnNotify(NmdBoxLiving living) {
        if (currentSelect == living.getType()) {
            int status = mbiz.getBox().getStatus();
            if (BoxStatus.isLiving(status)) {
                doneView.setEnabled(false);
                clearView.setEnabled(false);
                testView.setEnabled(false);
                fragment.setEnable(false);
            } else {
                doneView.setEnabled(living.isLegal() && !living.equals(mbiz.getNmdBoxLiving()));
                clearView.setEnabled(!living.isEmpty());
                if (!(BoxStatus.isNetTest(status) && !mbiz.isTestingByThisApp())) {
                    testView.setEnabled(living.isLegal());
                } else {
                    testView.setEnabled(false);
                }
                fragment.setEnable(true);
            }
        }
    }

    @Override
    public void onFocusChange(LegalEditText view, boolean hasFocus) {
        if (hasFocus) {
            showRulePromptET = view;
            rulePromptView.showRulePrompt(showRulePromptET.getRulePrompt());
        } else {
            if (showRulePromptET == null || (showRulePromptET != null && view == showRulePromptET)) {
                rulePromptView.showRulePrompt("");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.w(requestCode + "|" + resultCode);
        // Only RESULT_OK results are used, and they are dropped while the box is live, so a stream
        // in progress is not changed from here.
        if (resultCode == RESULT_OK) {
            if (mbiz != null && mbiz.getBox() != null && BoxStatus.isLiving(mbiz.getBox().getStatus())) {
                return;
            }
            // Both selection types just replace the URL and refresh the buttons.
            if (requestCode == 1000) {//选择URL
                Bundle bundle = data.getExtras();
                SelectBean selectBean = (SelectBean) bundle.getSerializable("select.result");
                if (selectBean != null) {
                    switch (selectBean.getType()) {
                        case 1:
                            fragment.upDateUrl(selectBean.getValue());
                            OnNotify(fragment.getNmdLiving());
                            break;
                        case 2:
                            fragment.upDateUrl(selectBean.getValue());
                            OnNotify(fragment.getNmdLiving());
                            break;
                    }
                }
            } else if (requestCode == 1001) {           //登录Twitch
                Bundle bundle = data.getExtras();
                TwitchBean twitchBean = (TwitchBean) bundle.getSerializable("twitch.login.result");
                // A 403 response code shows an error toast and leaves the fragment unchanged.
                if (twitchBean.getResponseCode() == 403) {
                    LogUtil.showToast(this, getString(R.string.twitch_get_streamkey_error));
                    return;
                }
                fragment.upDateAuthentication(true, twitchBean.getName(), twitchBean.getIconUrl());
                fragment.upDateStreamKey(twitchBean.getStreamKey());
                // Twitch always uses this fixed ingest URL; the other platforms take the URL from
                // their result bean.
                fragment.upDateUrl("rtmp://live-jfk.twitch.tv/app");
                fragment.upDateToken(twitchBean.getToken());
                OnNotify(fragment.getNmdLiving());

            } else if (requestCode == 1002) {        //登录Youtube
                // Fills authentication, stream key, URL and token from the YouTube result, then
                // refreshes the buttons.
                Bundle bundle = data.getExtras();
                YoutubeBean youtubeBean = (YoutubeBean) bundle.getSerializable("youtube.login.result");
                fragment.upDateAuthentication(true, youtubeBean.getName(), youtubeBean.getCoverUrl());
                fragment.upDateStreamKey(youtubeBean.getStreamKey());
                fragment.upDateUrl(youtubeBean.getStreamurl());
                fragment.upDateToken(youtubeBean.getToken());
                OnNotify(fragment.getNmdLiving());
            } else if (requestCode == 1003) {        //登录Facebook
                // Same filling as for YouTube, from the Facebook result bean.
                Bundle bundle = data.getExtras();
                FacebookBean facebookBean = (FacebookBean) bundle.getSerializable("facebook.login.result");
                fragment.upDateAuthentication(true, facebookBean.getName(), facebookBean.getCoverUrl());
                fragment.upDateStreamKey(facebookBean.getStreamKey());
                fragment.upDateUrl(facebookBean.getStreamurl());
                fragment.upDateToken(facebookBean.getToken());
                OnNotify(fragment.getNmdLiving());
            }
        }
    }

    @Override
    public boolean OnFinish() {
        finish();
        return true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // 1007 and 1008 carry a HintDialogBean whose code picks the action; an unknown code breaks
        // out to the base handler. For 1007, each logout clears the fragment, and the Facebook one
        // also logs out of the Facebook SDK; a deleted living is re-applied.
        switch (msg.what) {
            case 1007:
                HintDialogBean bean = (HintDialogBean) msg.getData().getSerializable("key.hint.dialog.bean");
                if (bean == null) return super.handleMessage(msg);

                if ("biz.setting.streamserver.twitch.logout".equals(bean.getCode())) {
                    fragment.clearView();
                    return true;
                } else if ("biz.setting.streamserver.youtube.logout".equals(bean.getCode())) {
                    fragment.clearView();
                    return true;
                } else if ("biz.setting.streamserver.facebook.logout".equals(bean.getCode())) {
                    LoginManager.getInstance().logOut();
                    fragment.clearView();
                    return true;
                } else if ("biz.setting.streamserver.livingdeleted".equals(bean.getCode())) {
                    mbiz.reApply(fragment.getNmdLiving());
                    return true;
                }
                break;
            case 1008:
                bean = (HintDialogBean) msg.getData().getSerializable("key.hint.dialog.bean");
                if (bean == null) return super.handleMessage(msg);

                if ("biz.setting.streamserver.livingtest".equals(bean.getCode())) {
                    // The test is stopped only when the dialog's no-button text equals the cancel
                    // string.
                    if (getString(R.string.cancel).equals(bean.getNo())) {
                        mbiz.stoplivingTest();
                    }
                    return true;
                } else if ("biz.setting.streamserver.livingdeleted".equals(bean.getCode())) {
                    // For a deleted living, this answer closes the screen instead of re-applying.
                    finish();
                    return true;
                }
                break;
            case 1011:
                // Refresh, then fall through to the base handler after the switch.
                upDateViewByData();
                break;
            case 3006:
                if (fragment != null) {
                    // Copies the biz living's key and token into the fragment before the refresh,
                    // so that OnNotify compares against current values.
                    NmdBoxLiving nmdBoxLiving = mbiz.getNmdBoxLiving();
                    fragment.upDateStreamKey(nmdBoxLiving.getKey());
                    fragment.upDateToken(nmdBoxLiving.getToken());
                }
                upDateViewByData();
                break;
            case 3007:
                String warning = (String) msg.obj;
                // A null or empty warning is returned as "", so the caller always gets a non-null
                // extra.
                warning = TextUtils.isEmpty(warning) ? "" : warning;
                Intent intent = new Intent();
                intent.putExtra("warning", warning);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case 5000:           //Youtube获取CODE
                // YouTube step one shows the code dialog and schedules the token poll after arg1
                // seconds, for example arg1 = 5 gives 5000 ms. The 5005 message then fetches the
                // token, 5006 shows the user-info dialog, 5011 applies the bean and 5012 reports
                // an error.
                if (youtubeByDeviceAuth != null) {
                    youtubeByDeviceAuth.showGetTokenDialog();
                    getHandler().sendEmptyMessageDelayed(5005, msg.arg1 * 1000);
                }
                return true;
            case 5005:          //获取YoutubeToken
                if (youtubeByDeviceAuth != null) {
                    youtubeByDeviceAuth.getYoutubeToken();
                }
                return true;
            case 5006:          //获取YoutubeUser
                if (youtubeByDeviceAuth != null) {
                    youtubeByDeviceAuth.showGetUserInfoDialog();
                }
                return true;
            case 5011:        //获取Youtube数据
                if (youtubeByDeviceAuth != null) {
                    // A null bean still closes the login dialog, but it leaves the fragment
                    // unchanged.
                    YoutubeBean youtubeBean = (YoutubeBean) msg.obj;
                    if (youtubeBean != null) {
                        fragment.upDateAuthentication(true, youtubeBean.getName(), youtubeBean.getCoverUrl());
                        fragment.upDateStreamKey(youtubeBean.getStreamKey());
                        fragment.upDateUrl(youtubeBean.getStreamurl());
                        fragment.upDateToken(youtubeBean.getToken());
                        OnNotify(fragment.getNmdLiving());
                    }
                    youtubeByDeviceAuth.closeLoginDialog();
                }
                return true;
            case 5012:         //Youtube出错
                // The toast appears only when the error text is non-empty; the dialog closes
                // either way.
                if (!TextUtils.isEmpty((String) msg.obj))
                    LogUtil.showToast(this, (String) msg.obj);
                if (youtubeByDeviceAuth != null) {
                    youtubeByDeviceAuth.closeLoginDialog();
                }
                return true;
            case 4000:           //Facebook获取CODE
                // Facebook uses the same sequence as YouTube: 4000 shows the dialog and schedules
                // 4005 after arg1 seconds, 4005 fetches the token, 4006 shows the user dialog,
                // 4011 applies the data and 4012 reports an error.
                if (facebookByDeviceAuth != null) {
                    facebookByDeviceAuth.showGetTokenDialog();
                    getHandler().sendEmptyMessageDelayed(4005, msg.arg1 * 1000);
                }
                return true;
            case 4006:          //获取FacebookUser
                if (facebookByDeviceAuth != null) {
                    facebookByDeviceAuth.showGetUserInfoDialog();
                }
                return true;
            case 4005:          //获取FacebookToken
                if (facebookByDeviceAuth != null) {
                    facebookByDeviceAuth.getFacebookToken();
                }
                return true;
            case 4011:        //获取Facebook数据
                if (facebookByDeviceAuth != null) {
                    FacebookBean facebookBean = (FacebookBean) msg.obj;
                    if (facebookBean != null) {
                        fragment.upDateAuthentication(true, facebookBean.getName(), facebookBean.getCoverUrl());
                        fragment.upDateStreamKey(facebookBean.getStreamKey());
                        fragment.upDateUrl(facebookBean.getStreamurl());
                        fragment.upDateToken(facebookBean.getToken());
                        OnNotify(fragment.getNmdLiving());
                    }
                    facebookByDeviceAuth.closeLoginDialog();
                }
                return true;
            case 4012:         //Facebook出错
                if (!TextUtils.isEmpty((String) msg.obj))
                    LogUtil.showToast(this, (String) msg.obj);
                if (facebookByDeviceAuth != null) {
                    facebookByDeviceAuth.closeLoginDialog();
                }
                return true;
            default:
                // Unknown codes go to the base activity's handler.
                return super.handleMessage(msg);
        }
        return super.handleMessage(msg);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards the resume to the biz, after the base class has resumed.
        mbiz.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwards the pause to the biz, after the base class has paused.
        mbiz.onPause();
    }

    @Override
    protected void onDestroy() {
        // Login dialogs are closed and pending device-auth flows are cancelled first, so no
        // scheduled poll acts on a destroyed screen; after that the base class and the biz are
        // torn down.
        if (facebookByDeviceAuth != null) {
            facebookByDeviceAuth.closeLoginDialog();
            facebookByDeviceAuth.cancel("");
        }
        if (youtubeByDeviceAuth != null) {
            youtubeByDeviceAuth.closeLoginDialog();
            youtubeByDeviceAuth.cancel("");
        }
        super.onDestroy();
        mbiz.onDestroy();
    }
}
