/*
 * Shows and edits a box's encoding settings: the main and sub stream parameters, which of the two
 * streams feeds USB recording, server streaming and app preview, the AAC audio bitrate, and links
 * to advanced settings. initData creates the biz helper, initView binds the views and routes their
 * clicks here, and upDateViewByData redraws everything from the biz's box entity. Clicks and the
 * main switch hand the work to the biz, whose replies and dialog results come back through
 * handleMessage. While the box is streaming, recording or net testing, every editable control is
 * disabled and a warning is shown.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.lanlefen.nlib.view.SwitchButton;
import com.lanlefen.streamsdk.bean.boxinfo.NmdBoxInfo;
import com.lanlefen.streamsdk.bean.boxinfo.NmdVideoCupValue;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxSetting;
import com.lanlefen.streamsdk.bean.boxstatus.BoxStatus;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.StreamArtApplication;
import com.lanlefen.ultrastream.db.entity.BoxEntity;
import com.lanlefen.ultrastream.ui.biz.BizSettingGeneralEncodeParam;
import com.lanlefen.ultrastream.ui.view.StopRecLiveView;
import com.lanlefen.ultrastream.ui.view.dialog.ChangeParamBean;
import com.lanlefen.ultrastream.ui.view.dialog.HintDialogBean;
import com.lanlefen.ultrastream.utils.UIHelp;

import java.util.List;

/**
 * 设置一般编码参数界面
 */
public class SettingGeneralEncodeParamActivity extends SettingBaseActivity implements View.OnClickListener, SwitchButton.OnCheckedChangeListener {
    private View spaceTopView;
    private SwitchButton mainEncodingParamSB;
    private TextView mainchangeParamTV;
    private TextView subchangeParamTV;
    private TextView previewOnAppTV;
    private TextView recordToUSBTV;
    private TextView mMianAdvancedTV;
    private TextView mSubAdvancedTV;
    private TextView streamToServerTV;
    private StopRecLiveView encodeWorning;
    private TextView mAAC_TV;
    private View mAAC_Layout;
    private View mAAC_Explain;

    /**
     * Created in initData and used for every read of box state and every change; onDestroy
     * forwards to it before the base class tears down.
     */
    private BizSettingGeneralEncodeParam mbiz;

    @Override
    protected void initData() {
        mbiz = new BizSettingGeneralEncodeParam(this);
    }

    @Override
    protected void initView() {
        setContentView(R.layout.setting_general_encode_param2_activity);
        initTitle();
        encodeWorning = findViewById(R.id.encode_paramer_worning_tv);
        encodeWorning.setOnClickListener(this);
        spaceTopView = findViewById(R.id.space_top);
        mainEncodingParamSB = (SwitchButton) findViewById(R.id.general_encoding_param_main_sb);
        mainEncodingParamSB.setOnCheckedChangeListener(this);
        mainchangeParamTV = (TextView) findViewById(R.id.general_change_parameter_main_tv);
        mainchangeParamTV.setOnClickListener(this);

        subchangeParamTV = (TextView) findViewById(R.id.general_change_parameter_sub_tv);
        subchangeParamTV.setOnClickListener(this);

        recordToUSBTV = (TextView) findViewById(R.id.general_record_to_usb_tv);
        recordToUSBTV.setOnClickListener(this);
        streamToServerTV = findViewById(R.id.general_stream_to_server_tv);
        streamToServerTV.setOnClickListener(this);
        previewOnAppTV = findViewById(R.id.general_param_preview_on_app);
        previewOnAppTV.setOnClickListener(this);
        mAAC_TV = findViewById(R.id.general_change_aac_tv);
        mAAC_Layout = findViewById(R.id.general_change_aac_layout);
        mAAC_Explain = findViewById(R.id.general_change_aac_explain);
        mAAC_TV.setOnClickListener(this);
        mMianAdvancedTV = (TextView) findViewById(R.id.general_change_parameter_main_advanced);
        mMianAdvancedTV.setOnClickListener(this);
        mSubAdvancedTV = (TextView) findViewById(R.id.general_change_parameter_sub_advanced);
        mSubAdvancedTV.setOnClickListener(this);
    }

    private void initTitle() {
        findViewById(R.id.left_back_iv).setOnClickListener(this);

        ((TextView) findViewById(R.id.middle_title)).setText(R.string.setting_general_encoding_parameters);
    }

    /**
     * Rebuilds the screen from the box entity held by the biz, then uses the box status to decide
     * whether editing is allowed; every path returns true.
     */
    @Override
    protected boolean upDateViewByData() {
        BoxEntity box = mbiz.getBox();
        ChangeParamBean mainParamBean = mbiz.getChangeMainParamBean();
        // With no main parameter bean the label is blanked and the switch shown off, so in the
        // idle branch below the main parameter label also ends up disabled.
        if (mainParamBean != null) {
            mainchangeParamTV.setText(mainParamBean.toString());
            mainEncodingParamSB.setChecked(mainParamBean.isEnable());
        } else {
            mainchangeParamTV.setText("");
            mainEncodingParamSB.setChecked(false);
        }

        ChangeParamBean subParamBean = mbiz.getChangeSubParamBean();
        if (subParamBean != null) {
            subchangeParamTV.setText(subParamBean.toString());
        } else {
            subchangeParamTV.setText("");
        }

        NmdBoxSetting setting = box.getInfosetting();
        // Each of these settings holds a stream index that getParamString turns into a label: 0 is
        // the main stream, 1 the sub stream, anything else an empty label.
        recordToUSBTV.setText(getParamString(setting.getRecStream()));
        streamToServerTV.setText(getParamString(setting.getLiveStream()));
        previewOnAppTV.setText(getParamString(setting.getAppStream()));

        int audioBitrate = setting.getParameter().getAudioBitrate();
        NmdBoxInfo boxinfo = box.getInfobox();
        List<NmdVideoCupValue> aacBitrate = boxinfo.getAACBitrate();
        // The AAC row appears only when the box lists bitrate options. The label is the name of
        // the first option whose value equals the current audio bitrate; if none matches, the
        // label stays empty while the row is still shown.
        if (aacBitrate != null && aacBitrate.size() > 0) {
            String name = "";
            for (NmdVideoCupValue data : aacBitrate) {
                if (data.getValue() == audioBitrate) {
                    name = data.getName();
                    break;
                }
            }
            mAAC_TV.setText(name);
            mAAC_Layout.setVisibility(View.VISIBLE);
            mAAC_Explain.setVisibility(View.VISIBLE);
        } else {
            mAAC_Layout.setVisibility(View.GONE);
            mAAC_Explain.setVisibility(View.GONE);
        }

        // Both advanced links follow a single box capability flag.
        if (boxinfo.hasAdvanceSet()) {
            mMianAdvancedTV.setVisibility(View.VISIBLE);
            mSubAdvancedTV.setVisibility(View.VISIBLE);
        } else {
            mMianAdvancedTV.setVisibility(View.GONE);
            mSubAdvancedTV.setVisibility(View.GONE);
        }

        // The combined streaming-and-recording case must be tested before the single cases, and
        // net testing is checked only when neither is active. Each busy branch disables all
        // controls, shows its warning and closes any open parameter dialog so no edit can be sent
        // meanwhile; only net testing passes false as the warning's second argument.
        boolean isLiving = BoxStatus.isLiving(box.getStatus());
        boolean isRecording = BoxStatus.isRecord(box.getStatus());
        if (isLiving && isRecording) {
            setEnableAction(false);
            encodeWorning.setTextEnableStop(getString(R.string.remote_is_recording_a_remoting), true);
            mbiz.closeParamerDialog();
        } else if (!isLiving && isRecording) {
            setEnableAction(false);
            encodeWorning.setTextEnableStop(getString(R.string.remote_is_recording), true);
            mbiz.closeParamerDialog();
        } else if (isLiving && !isRecording) {
            setEnableAction(false);
            encodeWorning.setTextEnableStop(getString(R.string.remote_is_streaming), true);
            mbiz.closeParamerDialog();
        } else if (BoxStatus.isNetTest(box.getStatus())) {
            setEnableAction(false);
            encodeWorning.setTextEnableStop(getString(R.string.remote_is_stream_testing), false);
            mbiz.closeParamerDialog();
        } else {
            // Idle: the warning is cleared and everything enabled, then the main parameter label
            // is disabled again if the switch is off; swapping these steps would leave that label
            // enabled.
            encodeWorning.setTextEnableStop("", true);
            setEnableAction(true);
            mainchangeParamTV.setEnabled(mainEncodingParamSB.isChecked());
            // In the idle case a parameter-error dialog is left open and any other hint dialog is
            // hidden; the busy cases below do the reverse and hide only the parameter-error
            // dialogs.
            if (checkHintDialog("biz.set.set_param_error") || checkHintDialog("biz.set.set_param_error2")) {
            } else
                hideHintDialog();
            return true;
        }
        if (checkHintDialog("biz.set.set_param_error") || checkHintDialog("biz.set.set_param_error2")) {
            hideHintDialog();
        }
        return true;
    }

    public String getParamString(int prevsType) {
        switch (prevsType) {
            case 0:
                return StreamArtApplication.getResourcesString(R.string.setting_general_main_parameter);
            case 1:
                return StreamArtApplication.getResourcesString(R.string.setting_general_sub_parameter);
            default:
                return "";
        }
    }

    /**
     * Enables or disables every editable control together; the top spacer is shown when enabled
     * and removed when disabled. The advanced links are not touched here, since their visibility
     * depends only on the box capability.
     */
    private void setEnableAction(boolean enable) {
        mainEncodingParamSB.setEnabled(enable);
        mainchangeParamTV.setEnabled(enable);
        subchangeParamTV.setEnabled(enable);
        recordToUSBTV.setEnabled(enable);
        streamToServerTV.setEnabled(enable);
        previewOnAppTV.setEnabled(enable);
        mAAC_TV.setEnabled(enable);
        spaceTopView.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /**
     * Closes any parameter dialog left open whenever the screen returns to the foreground, for
     * example after coming back from the advanced settings screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mbiz.closeParamerDialog();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Dialog results arrive as a HintDialogBean whose code selects the action; a bean matching
        // none of the codes breaks out to the base class handler.
        switch (msg.what) {
            case 1007:
                HintDialogBean bean = (HintDialogBean) msg.getData().getSerializable("key.hint.dialog.bean");
                if (bean != null && "biz.set.usb.is.living.recording".equals(bean.getCode())) {
                    // The two stop-record requests differ only in arg1: 1 when the box was both
                    // streaming and recording, 0 when only recording. A streaming-only stop closes
                    // the living dialog before stopping the live stream.
                    Message newMessage = new Message();
                    newMessage.arg1 = 1;
                    mbiz.stopRecord(newMessage, true);
                    return true;
                }
                if (bean != null && "biz.set.usb.is.recording".equals(bean.getCode())) {
                    Message newMessage = new Message();
                    newMessage.arg1 = 0;
                    mbiz.stopRecord(newMessage, true);
                    return true;
                }
                if (bean != null && "biz.set.usb.is.living".equals(bean.getCode())) {
                    mbiz.stopLivingDilog();
                    mbiz.stopLive();
                    return true;
                }
                // This code reuses the Message carried in the bean and passes false instead of
                // building a new message.
                if (bean != null && "device.warning.stop.record".equals(bean.getCode())) {
                    mbiz.stopRecord(bean.getMessage(), false);
                    return true;
                }
                break;
            case 1008:
                bean = (HintDialogBean) msg.getData().getSerializable("key.hint.dialog.bean");
                // A set-parameter error redraws the screen from the box data held by the biz.
                if (bean != null && "biz.set.set_param_error".equals(bean.getCode())) {
                    upDateViewByData();
                    return true;
                }
                break;
            case 1103:
            case 1104:
                // With a cached box that is streaming, a live stop is sent. Otherwise the hint
                // dialog is hidden when no box is cached or the code is 1104; 1103 with a cached
                // box that is not streaming does nothing but is still consumed.
                BoxEntity box = mbiz.getBoxEntityCache();
                if (box != null && BoxStatus.isLiving(box.getStatus())) {
                    mbiz.stopLive();
                } else if (box == null || msg.what == 1104) {
                    hideHintDialog();
                }
                return true;
            case 1106:
                hideHintDialog();
                return true;
        }
        return super.handleMessage(msg);
    }


    /**
     * Each row hands its action to the biz: chooseParemer takes a row index (0 USB recording, 1
     * server streaming, 3 AAC bitrate, 4 app preview), and the advanced links open another screen
     * for this box, passing 0 from the main link and 1 from the sub link.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.left_back_iv) {//返回
            finish();
        } else if (id == R.id.general_change_parameter_sub_tv) {//副码流编码参数
            mbiz.changeSubParamer();
        } else if (id == R.id.general_change_parameter_main_tv) {//主码流编码参数
            mbiz.changeMainParamer();
        } else if (id == R.id.general_record_to_usb_tv) {//usb录制编码参数
            mbiz.chooseParemer(0);
        } else if (id == R.id.general_stream_to_server_tv) {//流式传输到服务器
            mbiz.chooseParemer(1);
        } else if (id == R.id.worning_stop) {
            mbiz.stopLivingOrRecording();
        } else if (id == R.id.general_change_aac_tv) {
            mbiz.chooseParemer(3);
        } else if (id == R.id.general_change_parameter_main_advanced) {
            UIHelp.goToSettingGeneralEncodeAdvanceActivity(this, mbiz.getBoxId(), 0);
        } else if (id == R.id.general_change_parameter_sub_advanced) {
            UIHelp.goToSettingGeneralEncodeAdvanceActivity(this, mbiz.getBoxId(), 1);
        } else if (id == R.id.general_param_preview_on_app) {
            mbiz.chooseParemer(4);
        }
    }

    /**
     * The biz decides whether the main parameter switch may change; when it refuses, the switch is
     * put back to its previous state, otherwise the main parameter label is enabled exactly when
     * the switch is on.
     */
    @Override
    public void onCheckedChanged(SwitchButton view, boolean isChecked) {
        if (view.getId() == R.id.general_encoding_param_main_sb) {
            if (mbiz.setMainParameter(isChecked)) {
                if (isChecked) {
                    mainchangeParamTV.setEnabled(true);
                } else {
                    mainchangeParamTV.setEnabled(false);
                }
            } else {
                view.setChecked(!isChecked);
            }
        }
    }

    /**
     * The biz is shut down before the base class's onDestroy, unlike the other setting screens
     * here, which call super first.
     */
    @Override
    protected void onDestroy() {
        mbiz.onDestroy();
        super.onDestroy();

    }
}
