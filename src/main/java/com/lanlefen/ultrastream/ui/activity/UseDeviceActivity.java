/*
 * Shows a live stream from one box, with a local page (index 0: recording, photos, full-size
 * video) and a remote page (index 1: live, REC, volume and colour controls, with the video shrunk
 * inside margins). BizUseDevice supplies the cached box entity and sends box commands.
 * upDateViewByData copies that entity into the two page layouts and the player. handleMessage
 * handles handler messages, including confirmed dialog answers (1007) and status codes. Player
 * callbacks for recording, play time, photos and the audio vumeter update the layouts. initView
 * needs boxNameWidth and the margins that initData computes.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.viewpager.widget.ViewPager;

import com.lanlefen.nlib.utils.AndroidUtil;
import com.lanlefen.nlib.utils.BitmapUtils;
import com.lanlefen.nlib.utils.DateUtil;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.nlib.view.NoScrollViewPager;
import com.lanlefen.nlib.view.SwitchButton;
import com.lanlefen.streamsdk.api.StreamPlayerCallBack;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxParameter;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxRecord;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxSetting;
import com.lanlefen.streamsdk.bean.boxstatus.BoxStatus;
import com.lanlefen.streamsdk.bean.recorder.RecordMp4Bean;
import com.lanlefen.streamsdk.biz.player.StreamPlayer;
import com.lanlefen.streamsdk.biz.player.encoder.MediaVideoEncoder;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.UseRemoteBean;
import com.lanlefen.ultrastream.db.entity.BoxEntity;
import com.lanlefen.ultrastream.ui.adapter.UseDeviceAdapter;
import com.lanlefen.ultrastream.ui.biz.BizSettingBase;
import com.lanlefen.ultrastream.ui.biz.BizUseDevice;
import com.lanlefen.ultrastream.ui.view.StreamVideoViewController;
import com.lanlefen.ultrastream.ui.view.UseRecordLayout;
import com.lanlefen.ultrastream.ui.view.UseRemoteLayout;
import com.lanlefen.ultrastream.ui.view.api.OnHelpListener;
import com.lanlefen.ultrastream.ui.view.api.OnNotifyUiListener;
import com.lanlefen.ultrastream.ui.view.api.OnPlayTimeListener;
import com.lanlefen.ultrastream.ui.view.api.OnRecordListener;
import com.lanlefen.ultrastream.ui.view.api.OnUseRecordCallBack;
import com.lanlefen.ultrastream.ui.view.api.OnUseRemoteCallBack;
import com.lanlefen.ultrastream.ui.view.dialog.HintDialogBean;
import com.lanlefen.ultrastream.ui.view.tablayout.TabLayout;
import com.lanlefen.ultrastream.utils.Constants;
import com.lanlefen.ultrastream.utils.UIHelp;
import com.lanlefen.ultrastream.utils.UiUtil;
import com.lanlefen.ultrastream.utils.Utils;

import java.util.ArrayList;

/**
 * Implements the callbacks of both page layouts, the player and the help switch, so every UI event
 * goes through this activity.
 */
public class UseDeviceActivity extends SettingBaseActivity
        implements View.OnClickListener, OnUseRecordCallBack, OnUseRemoteCallBack,
        ViewPager.OnPageChangeListener, OnNotifyUiListener, OnRecordListener, OnPlayTimeListener,
        SwitchButton.OnCheckedChangeListener, OnHelpListener,
        StreamPlayerCallBack.OnTakePhotoListener {

    /**
     * Current page index, 0 for local and 1 for remote. It starts from the intent extra and is
     * reassigned whenever a page is selected.
     */
    private int type = 0;
    /**
     * When true, leaving with back also opens the main activity (see onBackKeyDown).
     */
    private boolean clearTag = false;
    private TextView ultraName;
    private StreamVideoViewController videoPlayer;
    private SwitchButton helpSwitch;
    private NoScrollViewPager mViewPager;
    private TabLayout mTabLayout;
    /**
     * left, top, right and bottom are the margins applied to the player in videoToMin.
     * updateAudioVumeterLevelUI also reuses top and right.
     */
    private int left = 0;
    private int top = 0;
    private int right = 0;
    private int bottom = 0;
    private int boxNameWidth = 0;
    /**
     * Set when message code 1013 arrives. While it is set, OnMessage drops messages with empty
     * text; message 4005 clears it.
     */
    private boolean isNetNotGoodShow = false;
    private BizUseDevice mBiz;
    /**
     * Last recording status from the box info. It is passed to every mTabLayout.setEnabled call.
     */
    private int lastRecStatus = 0;

    private UseRecordLayout useLocalLayout;
    private UseRemoteLayout useRemoteLayout;

    private View controlVolume, controlColor;
    private ImageView useDeviceLevel;

    /**
     * The last seen sub or main stream parameter string and the last seen stream/codec/size key. A
     * change between two refreshes makes upDateViewByData stop recording or restart the player.
     */
    private String curStreamParamStr = "";
    private String curVideoParamStr = "";
    private View backView, backIconView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Clears the window background before the layout is inflated, because a full-screen
        // background image covers it anyway.
        getWindow().setBackgroundDrawable(null);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initData() {
        // Runs before the views exist. It reads the page and clear flag from the intent and
        // computes the shrunk-video margins used later by videoToMin.
        mAnimType = AnimType.FADE;
        isSettingsUI = false;
        fullScreen();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mBiz = new BizUseDevice(this);
        type = this.getIntent().getIntExtra("uihelp.key.use.device.type", 0);
        clearTag = this.getIntent().getBooleanExtra("uihelp.key.use.device.clear", clearTag);
        left = (int) (getResources().getDimension(R.dimen.stream_video_left));
        right = (int) getResources().getDimension(R.dimen.stream_video_right);
        bottom = getBottomHeight();
        // bottom is clamped to at least 40dp. On a wide screen the 16:9 video can be taller than
        // the space left, which makes getBottomHeight small or negative.
        int bottomMIn = UiUtil.getInstance().dimenToPx(R.dimen.length_40dp);
        if(bottom < bottomMIn){
            bottom = bottomMIn;
        }
        // top is always 30dp more than bottom, which leaves room above the shrunk video.
        top = bottom + UiUtil.getInstance().dimenToPx(R.dimen.length_30dp);
        StreamPlayer.getInstance().setFirstSetSource(true);
    }

    /**
     * Centres a 16:9 video of width (screenWidth - left - right) vertically, with 30dp reserved.
     * Example with a 1920x1080 screen, left=right=160 px and 30dp=90 px: video height = 1600*9/16
     * = 900, so it returns (1080-900-90)/2 = 45. It also sets boxNameWidth to half the screen
     * width minus 114dp.
     */
    private int getBottomHeight() {
        int[] size = UiUtil.getInstance().getScreemWidthAndHeight(this);
        boxNameWidth = size[0] / 2 - UiUtil.getInstance().dimenToPx(R.dimen.length_114dp);
        int videoHeight = (size[0] - left - right) * 9 / 16;
        return (size[1] - videoHeight - UiUtil.getInstance().dimenToPx(R.dimen.length_30dp)) / 2;
    }

    private ImageView background;
    private Bitmap remoteBgBitmap;

    @Override
    protected void initView() {
        setContentView(R.layout.use_device_activity);
        background = findViewById(R.id.use_device_bg);

        // Decodes the background downsampled to about 201x113 to keep memory low. onDestroy
        // recycles this bitmap, and the plain drawable is the fallback when decoding fails.
        remoteBgBitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.remote_bg, 201, 113);
        if (remoteBgBitmap != null) {
            LogUtil.localLog("remoteBgBitmap:", remoteBgBitmap.getByteCount(), remoteBgBitmap.getWidth(), remoteBgBitmap.getHeight());
            background.setImageBitmap(remoteBgBitmap);
        } else {
            background.setImageDrawable(getDrawable(R.drawable.remote_bg));
        }

        ultraName = findViewById(R.id.use_device_back_tv);
        // Caps the box name width so a long name cannot run into the controls at the centre of the
        // top bar.
        ultraName.setMaxWidth(boxNameWidth);
        backView = findViewById(R.id.use_device_back);
        backView.setOnClickListener(this);
        backIconView = findViewById(R.id.use_device_back_ic);
        videoPlayer = findViewById(R.id.stream_video_view);
        videoPlayer.setBufferSizeChangeable(bufferSizeChangeable);
        videoPlayer.setOnNotifyUiListener(this);
        videoPlayer.setOnRecordListener(this);
        videoPlayer.setOnPlayTimeListener(this);
        videoPlayer.setOnTakePhotoListener(this);
        // Both page views are created in code, not inflated. recordUiNotifyStop/Start later put
        // them into the ViewPager through a fresh adapter.
        useLocalLayout = new UseRecordLayout(this);
        useLocalLayout.setBufferSizeChangeable(bufferSizeChangeable);
        useLocalLayout.setOnUseRecordCallBack(this);
        useLocalLayout.setOnNotifyUiListener(this);
        useLocalLayout.setOnHelpListener(this);
        useRemoteLayout = new UseRemoteLayout(this);
        useRemoteLayout.setVideoViewPadding(left,right,top,bottom);
        useRemoteLayout.setOnUseRemoteCallBack(this);
        useRemoteLayout.setOnNotifyUiListener(this);
        useRemoteLayout.setOnHelpListener(this);
        mTabLayout = findViewById(R.id.tab_layout);
        mTabLayout.setOnClickListener(this);
        mViewPager = findViewById(R.id.tab_viewpager);
        mViewPager.addOnPageChangeListener(this);

        helpSwitch = findViewById(R.id.use_device_help);
        helpSwitch.setOnCheckedChangeListener(this);

        controlVolume = findViewById(R.id.use_remote_voice);
        controlVolume.setOnClickListener(this);
        controlColor = findViewById(R.id.use_remote_color);
        controlColor.setOnClickListener(this);

        useDeviceLevel = this.findViewById(R.id.audio_vumeter_level);
        useDeviceLevel.setImageResource(R.drawable.level_0); //切换 level
        // The tag holds the level currently shown. refreshVumeterRunnable casts it to int, so it
        // must start as an Integer.
        useDeviceLevel.setTag(0);
    }

    @Override
    protected boolean upDateViewByData() {
        BoxEntity entity = mBiz.getBoxEntityCache();
        if (entity == null) {
            LogUtil.d("error==null");
            finish();
            return false;
        }
        boolean isLiving = BoxStatus.isLiving(entity.getStatus());//是否正在直播
        boolean isRecord = BoxStatus.isRecord(entity.getStatus());//是否正在录像
        ultraName.setText(entity.getBoxname());
        UseRemoteBean bean = new UseRemoteBean(entity, mBiz.getOnlineIp());
        mViewPager.setCurrentItem(type, false);
        if (entity.getInfostatus() != null) {
            lastRecStatus = entity.getInfostatus().getLastRecStatus();
        }
        // The tab states and the volume and colour buttons follow the page. Those buttons are
        // shown only on the remote page.
        boolean realismType = (type == 0);
        mTabLayout.setEnabled(realismType, !realismType, lastRecStatus);
        if (realismType) {
            controlVolume.setVisibility(View.GONE);
            controlColor.setVisibility(View.GONE);
        } else {
            controlVolume.setVisibility(View.VISIBLE);
            controlColor.setVisibility(View.VISIBLE);
        }
        useRemoteLayout.setRemoteInfo(bean);
        useLocalLayout.setNoSignal(bean.getHdmistate() != 0);
        useLocalLayout.setTimeZone(mBiz.getTimeZone());
        // The size defaults to 1280x720 when the setting does not hold exactly two parameter sets.
        // In that case the change checks below are skipped.
        boolean isStart = false;
        int width = 1280;
        int height = 720;
        NmdBoxSetting setting = entity.getInfosetting();
        if (setting.getParameter2Count() == 2) {
            NmdBoxParameter parameter;
            String subParamStr;
            // A non-zero appStream means the app uses the second parameter set and its sub-stream
            // string. Otherwise it uses the main parameter and its main string.
            if (setting.getAppStream() != 0) {
                parameter = setting.getParameter2().get(1);
                subParamStr = parameter.getSubParamStr();
            } else {
                parameter = setting.getParameter();
                subParamStr = parameter.getMainParamStr();
            }
            height = parameter.getHeight();
            width = parameter.getWidth();
            // The key joins appStream, codec, height and width with no separators. For appStream
            // 1, height 720 and width 1280 it reads "1 " + codec + "7201280". isStart is set only
            // when an earlier key exists and differs, so the first refresh never restarts.
            String curParamStr = setting.getAppStream() + " " + parameter.getVideoCodec();
            curParamStr = curParamStr + height + width;
            if (!TextUtils.isEmpty(curVideoParamStr) && !curVideoParamStr.equals(curParamStr)) {
                isStart = true;
            }
            // A recording in progress is stopped, and the user warned, when the stream parameter
            // string changed since the last refresh.
            if (videoPlayer.isRecordStarted() && !TextUtils.isEmpty(curStreamParamStr) && !curStreamParamStr.equals(subParamStr)) {
                videoPlayer.stopRecord();
                OnRecordError(getString(R.string.substream_encoding_format_changed));
            }
            curVideoParamStr = curParamStr;
            curStreamParamStr = subParamStr;
            useLocalLayout.setSelectRecodeTypeData(height);
        }else{
            useLocalLayout.setSelectRecodeTypeData(height);
        }
        updateAudioVumeter(0);
        videoPlayer.setWifiThreshold(bean.getbitrate());
        videoPlayer.setBackImage(bean.getSn(), width, height, bean.getHdmistate() != 0);
        // When the video key changed, the player gets OnError to restart instead of a new source.
        if (isStart) {
            LogUtil.localLog("Video--> MSG_ERROR MSG_ON_VIDEO_SIZE restart .....");
            videoPlayer.OnError();
        } else {
            videoPlayer.setSource(mBiz.getOnlineIp());
        }
        // Dismisses at most one stale confirmation: a stop-living prompt while not living, a
        // stop-record prompt while not recording, or a no-configuration prompt while living. The
        // labelled break ends the block after the first match.
        checkHintTag:
        {
            if (!isLiving) {
                if (checkHintDialog("use.device.warning.stop.living")) {
                    hideHintDialog();
                    break checkHintTag;
                }
            }
            if (!isRecord) {
                if (checkHintDialog("use.device.warning.stop.record")) {
                    hideHintDialog();
                    break checkHintTag;
                }
            }
            if (isLiving) {
                if (checkHintDialog("use.device.living.no.configuration")) {
                    hideHintDialog();
                    break checkHintTag;
                }
            }
        }
        // While the box is recording, the start-record warning is closed only when it has a yes
        // button.
        if (isRecord) {
            HintDialogBean hRec = getHintDialogBean("use.device.worning");
            if (hRec != null && !TextUtils.isEmpty(hRec.getYes())) {
                hideHintDialog();
            }
        }
        return true;
    }

    @Override
    protected void showHintDialog(HintDialogBean bean) {
        super.showHintDialog(bean);
        if (mViewPager.getCurrentItem() == 0) {
            recordUiNotifyStop();
        }
    }

    @Override
    protected void onResume() {
        LogUtil.start();
        // Resets the pager to both pages and shows the controls again, because onPause may have
        // stopped a recording that had hidden them.
        recordUiNotifyStop();
        videoPlayer.onResume();
        //第一次进入不用取数据
        if (!isFirst) {
            mBiz.getBox();
        }
        isFirst = false;
        mBiz.onResume();
        // Reapplies the layout of the current page (video size, tabs, vumeter position) after the
        // adapter reset.
        onPageSelected(type);
        super.onResume();
        LogUtil.end();
    }

    @Override
    protected void onPause() {
        LogUtil.start();
        videoPlayer.onPause();
        // A recording never continues past pause; the player stops it here.
        videoPlayer.stopRecord();
        mBiz.onPause();
        // Clears the remote info so the remote page does not show stale box data until the next
        // refresh.
        useRemoteLayout.setRemoteInfo(null);
        super.onPause();
        LogUtil.end();
    }

    @Override
    public void finish() {
        // The activity is landscape while open. Portrait is requested again on finish, and also in
        // onDestroy, on API 27 and later.
        super.finish();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            LogUtil.localLog("setRequestedOrientation--> SENSOR_PORTRAIT");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isNetNotGoodShow = false;
        mBiz.onDestroy();
        // Player listeners are cleared before the field is set to null, so player callbacks no
        // longer reach this activity.
        videoPlayer.setOnNotifyUiListener(null);
        videoPlayer.setOnRecordListener(null);
        videoPlayer.setOnPlayTimeListener(null);
        videoPlayer.setOnTakePhotoListener(null);
        videoPlayer = null;
        useLocalLayout.onDestroy();
        useLocalLayout = null;
        useRemoteLayout.onDestroy();
        useRemoteLayout = null;
        mViewPager.removeOnPageChangeListener(this);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Removes pending vumeter steps before useDeviceLevel is set to null, because the runnable
        // dereferences it without a check.
        useDeviceLevel.removeCallbacks(refreshVumeterRunnable);
        if (remoteBgBitmap != null) {
            remoteBgBitmap.recycle();
            remoteBgBitmap = null;
        }
        useDeviceLevel = null;
        mViewPager = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            LogUtil.localLog("setRequestedOrientation--> SENSOR_PORTRAIT");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1008: {
                // Message 1008 with the out-of-range live warning turns the live light back on and
                // consumes the message. Any other bean goes to the superclass.
                HintDialogBean bean = (HintDialogBean) msg.getData().getSerializable("key.hint.dialog.bean");
                if (bean != null && "use.device.warning.fb.outrange".equals(bean.getCode())) {
                    useRemoteLayout.setLiveLightEnable(true);
                    return true;
                }
                break;
            }
            // Message 1007 carries a confirmed hint dialog. Each dialog code below turns into a
            // box action, and most of them consume the message.
            case 1007: {
            	HintDialogBean bean = (HintDialogBean) msg.getData().getSerializable("key.hint.dialog.bean");
    			if (bean == null) return false;
                String code = bean.getCode();
                if ("use.device.worning".equals(code)) {
                	Message message = bean.getMessage();
                	// A start-record warning can carry a follow-up dialog in its message. That
                	// dialog is shown instead of starting recording.
                	if(message != null && message.obj instanceof HintDialogBean){
                		showHintDialog((HintDialogBean)message.obj);
                		return true;
                	}
                    // The REC light is disabled while the request runs and enabled again only when
                    // startRecordToUSB reports failure.
                    useRemoteLayout.setRecLightEnable(false);
                    if(mBiz.startRecordToUSB(false)){
                        useRemoteLayout.setRecLightEnable(false);
                    }else{
                    	useRemoteLayout.setRecLightEnable(true);
                    }
                    return true;
                }
                if ("use.device.living.no.configuration".equals(code)){
					BoxEntity entity = mBiz.getBoxEntityCache();
					// If the box marks its settings as forbidden (isSettings == 1), the app shows
					// a warning with only a done button (yes is set empty). Otherwise it opens the
					// stream server settings for this box.
					if(entity != null && mBiz.getBoxEntityCache().getInfosetting().getIsSettings() == 1){
						bean = new HintDialogBean("setting_invisible_warning",
								getString(R.string.setting_warning),
								String.format(getString(R.string.setting_is_forbidden),entity.getBoxname()));
						bean.setNo(getString(R.string.dialog_done));
						bean.setYes("");
						bean.setWarning(true);
						showHintDialog(bean);
					}else{
						UIHelp.goToSettingStreamServer1Activity(this, mBiz.getBoxId());
					}
	                return true;
                }
                if("key_no_local_space".equals(code)){
                    return true;
                }
                if ("use.device.warning.fb.outrange".equals(code)) {
                    useRemoteLayout.setLiveLightEnable(false);
                    if(mBiz.startLiveToServer(false)){
                        useRemoteLayout.setLiveLightEnable(false);
                        useRemoteLayout.stopLivingSuccess();
                    }else{
                    	useRemoteLayout.setLiveLightEnable(true);
                    }
                    return true;
                }
                // Stop confirmations follow the same light rule: disable first, and re-enable only
                // if the stop call fails.
                if ("use.device.warning.stop.living".equals(code)) {
                	useRemoteLayout.setLiveLightEnable(false);
                    if(!mBiz.stopLiveToServer()){
                    	useRemoteLayout.setLiveLightEnable(true);
                    }
                    return true;
                }
                if ("use.device.warning.stop.record".equals(code)) {
                	useRemoteLayout.setRecLightEnable(false);
                    if(!mBiz.stopRecordToUSB()){
                    	useRemoteLayout.setRecLightEnable(true);
                    }
                    return true;
                }
                // Opens the app's system settings so the user can grant storage, then the message
                // still goes to the superclass.
                if ("use.device.setting_write_external_storage".equals(code)) {
                    UIHelp.goToAppDetailSettings(this);
                }
                break;
            }
            // Going offline stops playback and any recording before the superclass also handles
            // the message.
            case BizSettingBase.MSG_SETTING_OFFLINE:
                videoPlayer.stop();
                videoPlayer.stopRecord();
                break;
            case 1103:{//录像请求，只标记为成功
            	useRemoteLayout.stopRecordSuccess();
				break;
            }
            case 1104: {//录像状态错误
                useRemoteLayout.setRecLightEnable(true);
                return true;
            }
            case 1105: //直播请求，只标记为成功
            {
                useRemoteLayout.stopLivingSuccess();
                return true;
            }
            case 1106: {
                useRemoteLayout.setLiveLightEnable(true);
                return true;
            }
            // Message 4004 refreshes the remote page's online state and marks the player offline.
            // videoPlayer is checked because it is null after onDestroy.
            case 4004: {
                useRemoteLayout.updateOffLineView();//重置刷新在线 离线 的view
                if (videoPlayer != null) {
                	videoPlayer.deviceOffline();
                }
                return true;
            }
            // Message 4005 ends the bad-network state and hands its code (arg2) with empty text to
            // both layouts. OnMessage cancels a pending 4005 whenever a code other than 1013
            // arrives.
            case 4005: {
                isNetNotGoodShow = false;
                useLocalLayout.setPlayerMessage(false, msg.arg2, "");
                useRemoteLayout.setPlayerMessage(false, msg.arg2, "");
                return true;
            }
            // Message 4006 is posted by setVideoBufferSize. It resumes the paused player and sets
            // its source again.
            case 4006: {
                if (videoPlayer != null) {
                    videoPlayer.onResume();
                    videoPlayer.setSource(mBiz.getOnlineIp());
                }
                return true;
            }
            default:
                break;
        }
        return super.handleMessage(msg);
    }

    private void recordUiNotifyRecording(int recordedSeconds, long threshold) {
    	useLocalLayout.recordUiNotifyRecording(recordedSeconds, threshold);
    }

    /**
     * Rebuilds the pager with both pages and shows the top-bar controls and the vumeter again. It
     * is the counterpart of recordUiNotifyStart.
     */
    private void recordUiNotifyStop() {
        ArrayList<View> ls = new ArrayList<>();
        ls.add(useLocalLayout);
        ls.add(useRemoteLayout);
        mViewPager.setAdapter(new UseDeviceAdapter(ls));
        ultraName.setVisibility(View.VISIBLE);
        backView.setVisibility(View.VISIBLE);
        backIconView.setVisibility(View.VISIBLE);
        helpSwitch.setVisibility(View.VISIBLE);
        mTabLayout.setVisibility(View.VISIBLE);
        useLocalLayout.recordUiNotifyStop();
        useDeviceLevel.setVisibility(View.VISIBLE);
    }

    /**
     * While recording, the pager holds only the local page and the top-bar controls are hidden, so
     * the user cannot switch pages mid-recording.
     */
    private void recordUiNotifyStart() {
        ArrayList<View> ls = new ArrayList<>();
        ls.add(useLocalLayout);
        mViewPager.setAdapter(new UseDeviceAdapter(ls));
        ultraName.setVisibility(View.GONE);
        backView.setVisibility(View.GONE);
        backIconView.setVisibility(View.GONE);
        helpSwitch.setVisibility(View.GONE);
        mTabLayout.setVisibility(View.GONE);
        useLocalLayout.recordUiNotifyStart();
        useDeviceLevel.setVisibility(View.GONE);
    }

    @Override
    public boolean onBackKeyDown() {
        // The guard prevents a second stop and finish when back is pressed during teardown. The
        // key is always consumed.
        if (!isFinishing() && !isDestroyed()) {
        	videoPlayer.stop();
            if (clearTag) {
                goToMainActivity("");
            }
            finish();
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // While help is switched on, any click only hides the help bubbles of both pages. No other
        // action runs.
        if (helpSwitch.isChecked()) {
            useLocalLayout.hideHelp();
            useRemoteLayout.hideHelp();
            return;
        }
        int id = v.getId();
        if (id == R.id.use_device_back) {
            onBackKeyDown();
        } else if (id == R.id.use_remote_voice) {
            mBiz.showVolumeDialog();
        } else if (id == R.id.use_remote_color) {
            mBiz.showColorDialog();
        } else if (id == R.id.local) {
            type = 0;
            mViewPager.setCurrentItem(type, false);
            mTabLayout.setEnabled(true, false, lastRecStatus);
        } else if (id == R.id.remote) {
            type = 1;
            mViewPager.setCurrentItem(type, false);
            mTabLayout.setEnabled(false, true, lastRecStatus);
        }
    }

    @Override
    public void startRecord(RecordMp4Bean bean) {
        // The recording width is recalculated from the player's width-to-height ratio. The
        // threshold is the bytes per second of video plus audio: a 4,000,000 bps video bitrate and
        // 128,000 bps audio give 516,000 B/s, which the local layout uses for its storage checks.
        if (AndroidUtil.hasWriteStoragePermission(this)) {
            float ratio = videoPlayer.getWidthAndHeightRatio();
            bean.setWidth(getRecordWidth(bean.getWidth(), bean.getHeight(), ratio));
            int audioBitrate_bps = StreamPlayer.getInstance().getAudioBitrate_bps();
            bean.setAudioBitrate(audioBitrate_bps);
            long threshold = (MediaVideoEncoder.getVideoBitrate(bean.getWidth(), bean.getHeight()) + audioBitrate_bps) / 8;
            useLocalLayout.setCurrentThreshold(threshold);
            LogUtil.localLog(" w:" + bean.getWidth() + " h:" + bean.getHeight() +
                    " ratio:" + ratio + "  " + threshold + " B");
            if (useLocalLayout.checkSDCard()) {
                videoPlayer.startRecord(bean);
            }
        } else if (AndroidUtil.hasAppliedStoragePermissions(this)) {
            mBiz.showSettingWarn(getString(R.string.set_tip), getString(R.string.no_write_external_storage_permission), "use.device.setting_write_external_storage");
        } else {
            AndroidUtil.requestWritePermission(this, 4001);
        }
    }

    // Rounds the width for the given ratio to a multiple of 16
    private int getRecordWidth(int width, int height, float heightRatio) {
        // A non-positive ratio leaves the width as given. Otherwise height*ratio is rounded to the
        // nearest multiple of 16, with a remainder of 8 rounding up: 1084 becomes 1088 (remainder
        // 12), 1090 becomes 1088 (remainder 2), and 1080 becomes 1088 (remainder 8).
        if (heightRatio <= 0) return width;
        int w = (int) (height * heightRatio);
        if (w % 16 > 0 && w % 16 < 8) w -= w % 16;
        else if (w % 16 >= 8) w += 16 - w % 16;
        return w;
    }

    @Override
    public void stopRecord() {
        videoPlayer.stopRecord();
    }

    @Override
    public void takePhoto() {
        // Uses the same three-way permission flow as startRecord, with request code 4000.
        if (AndroidUtil.hasWriteStoragePermission(this)) {
            videoPlayer.takePhoto(AndroidUtil.getFilePath(Constants.ALBUM));
        } else if (AndroidUtil.hasAppliedStoragePermissions(this)) {
            mBiz.showSettingWarn(getString(R.string.set_tip), getString(R.string.no_write_external_storage_permission), "use.device.setting_write_external_storage");
        } else {
            AndroidUtil.requestWritePermission(this, 4000);
        }
    }

    @Override
    public void goToAlbum() {
        UIHelp.goToMediaListActivity(this, true, mBiz.getBoxId());
    }

    @Override
    public void setVideoBufferSize(String bufferSize) {
        // A buffer size that cannot be parsed falls back to 2. The type is carried in arg1 of the
        // 4006 message.
        int videoBufferType = Utils.parseInt(bufferSize, 2);
        LogUtil.localLog("Video-->" + bufferSize + " --> " + videoBufferType);
        if (videoPlayer != null) {
            // Recording is stopped and the player paused now. After 1200 ms, message 4006 resumes
            // it and sets the source again.
            videoPlayer.stopRecord();
            videoPlayer.onPauseForRestart();
        }
        if (getHandler() != null) {
            Message message = new Message();
            message.what = 4006;
            message.arg1 = videoBufferType;
            getHandler().sendMessageDelayed(message, 1200);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int i) {
        LogUtil.localLog(i);
        if (i == 0) {
            upDateRecordView();
        } else if (i == 1) {
            upDateRemoteView();
        }
    }

    /**
     * The remote page resumes before the local page pauses. The video then shrinks into the
     * margins and the vumeter moves to the video's corner.
     */
    private void upDateRemoteView() {
        type = 1;
        mTabLayout.setEnabled(false, true, lastRecStatus);
        controlVolume.setVisibility(View.VISIBLE);
        controlColor.setVisibility(View.VISIBLE);
        useRemoteLayout.onResume();
        useLocalLayout.onPause();
        videoToMin();
        updateAudioVumeterLevelUI(type);
    }

    /**
     * Mirror of upDateRemoteView for the local page: the volume and colour buttons are hidden and
     * the video fills the screen.
     */
    private void upDateRecordView() {
        type = 0;
        mTabLayout.setEnabled(true, false, lastRecStatus);
        controlVolume.setVisibility(View.GONE);
        controlColor.setVisibility(View.GONE);
        useRemoteLayout.onPause();
        useLocalLayout.onResume();
        videoToMax();
        updateAudioVumeterLevelUI(type);
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * Full-screen video with zero margins; fill mode 2 and move direction 1 belong to the local
     * page.
     */
    private void videoToMax() {
        videoPlayer.setVideoRound(false);
        videoPlayer.setAudioControl(true);
        videoPlayer.setVideoFill(2);
        videoPlayer.setMoveDirection(1);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoPlayer.getLayoutParams();
        params.setMargins(0, 0, 0, 0);
        videoPlayer.setLayoutParams(params);
    }

    /**
     * Rounded video inside the margins computed in initData; fill mode 3 and move direction 0
     * belong to the remote page.
     */
    private void videoToMin() {
        videoPlayer.setVideoRound(true);
        videoPlayer.setAudioControl(true);
        videoPlayer.setVideoFill(3);
        videoPlayer.setMoveDirection(0);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoPlayer.getLayoutParams();
        params.setMargins(left, top, right, bottom);
        videoPlayer.setLayoutParams(params);
    }

    @Override
    public boolean OnClickLive(boolean isStartLive) {
        if (isStartLive) {
            return mBiz.startLiveToServer(true);
        } else {
            mBiz.showStopWarning("use.device.warning.stop.living", getString(R.string.setting_warning),
                    getString(R.string.use_device_ask_stop_living));
        }
        return false;
    }

    @Override
    public boolean OnClickREC(boolean isStartRec) {
        if (isStartRec) {
            return mBiz.startRecordToUSB(true);
        } else {
            BoxEntity entity = mBiz.getBoxEntityCache();
            if (entity != null && entity.getInfosetting() != null) {
                NmdBoxRecord nmdBoxRecord = entity.getInfosetting().getRecord();
                if (nmdBoxRecord != null && nmdBoxRecord.getAutoRec() == 1) {
                    //自动
                    mBiz.showStopWarning("use.device.warning.stop.record", getString(R.string.setting_warning),
                            getString(R.string.warn_content_remote_stop_record));
                    return false;
                }
            }
            mBiz.showStopWarning("use.device.warning.stop.record", getString(R.string.setting_warning),
                    getString(R.string.use_device_ask_stop_record));
        }
        return false;
    }

    @Override
    public void OnWorning(int type, String title, String content) {
        if (type == this.type)
            mBiz.showWorning(title, content, false);
        if (type == 2) {
            useLocalLayout.setPlayerMessage(true, 0, content);
            useRemoteLayout.setPlayerMessage(true, 0, content);
        }

    }

    @Override
    public synchronized void OnMessage(int type, int code, String message) {
        if (type == 2) {
            if (code == 1013) {
                isNetNotGoodShow = true;
                mBiz.dismissNetNotGoodDelayed(type, code);
            }
            if (isNetNotGoodShow && TextUtils.isEmpty(message)) {
                return;
            }
            if (code != 1013) {
                getHandler().removeMessages(4005);
            }
            useLocalLayout.setPlayerMessage(false, code, message);
            useRemoteLayout.setPlayerMessage(false, code, message);
        }
    }

    @Override
    public void OnRecordStart() {
        recordUiNotifyStart();
    }

    @Override
    public void OnRecordStop(boolean save) {
        // A recording that could not be saved shows a toast. The full UI is restored in both
        // cases.
        if (!save) {
            UiUtil.showToast(getString(R.string.record_save_file_fail));
        }
        recordUiNotifyStop();
    }

    @Override
    public void OnRecordError(String msg) {
        // Empty error text falls back to a generic storage warning.
        if (TextUtils.isEmpty(msg)) {
            mBiz.showWorning(getString(R.string.setting_warning), getString(R.string.firmware_update_error_download_sd), true);
        } else {
            mBiz.showWorning(getString(R.string.setting_warning), msg, true);
        }
    }

    @Override
    public void OnRecordingTime(int second, long threshold) {
        recordUiNotifyRecording(second, threshold);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 4001: {
                // A grant replays the request: recording uses the local layout's current bean
                // (4001), and a photo is taken at once (4000). A denial shows the storage warning.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRecord(useLocalLayout.getMp4RecordBean());
                } else {
                    mBiz.showWorning(getString(R.string.setting_warning), getString(R.string.firmware_update_error_download_sd), true);
                }
                break;
            }
            case 4000: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    videoPlayer.takePhoto(AndroidUtil.getFilePath(Constants.ALBUM));
                } else {
                    mBiz.showWorning(getString(R.string.setting_warning), getString(R.string.firmware_update_error_download_sd), true);
                }
                break;
            }
        }
    }

    @Override
    public void OnTakePhoto(final String path) {
        LogUtil.d("" + path);
        // The new file is scanned at once, so it appears in media lists. The EXIF tags are written
        // 1500 ms later on the UI thread, and any failure there is only printed.
        AndroidUtil.scanFileAsync(this, path);
        videoPlayer.postDelayed(new Runnable() {
            @Override
            public void run() {
                //给照片添加exif信息
                try {
                    ExifInterface exif = new ExifInterface(path);
                    exif.setAttribute(ExifInterface.TAG_ARTIST, "Ultra Stream");
                    exif.setAttribute(ExifInterface.TAG_USER_COMMENT, "Created by ExampleCorp Ultra Stream");
                    exif.setAttribute(ExifInterface.TAG_MAKE, "ExampleCorp");
                    exif.setAttribute(ExifInterface.TAG_MODEL, "Ultra Stream HDMI");
                    exif.setAttribute(ExifInterface.TAG_SOFTWARE, "Ultra Stream");
                    exif.setAttribute(ExifInterface.TAG_DATETIME, DateUtil.formatMs2String(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
                    exif.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, "Snopshot image");
                    exif.saveAttributes();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1500);
        // The local layout is told of the photo right away, before the delayed EXIF write.
        useLocalLayout.takePhotoSuccess(path);
    }

    @Override
    public void OnTakePhotoError() {
        mBiz.showWorning(getString(R.string.setting_warning), getString(R.string.firmware_update_error_download_sd), true);
    }

    @Override
    public void OnPlayerTime(long time) {
        useLocalLayout.setPlayerTime(time);
    }

    @Override
    public void onCheckedChanged(SwitchButton switchButton, boolean b) {
        int id = switchButton.getId();
        if (id == R.id.use_device_help) {
            // Help opens or closes only on the current page.
            if (type == 0) {
                if (b) {
                    useLocalLayout.showHelp();
                } else {
                    useLocalLayout.hideHelp();
                }
            } else {
                if (b) {
                    useRemoteLayout.showHelp();
                } else {
                    useRemoteLayout.hideHelp();
                }
            }
        }
    }

    @Override
    public boolean OnHelpClick(int id) {
        // Only these bubble ids open the help screen for this box and consume the click. Others
        // return false.
        if (id == R.id.local_bubble_layout_recode_time
                || id == R.id.local_bubble_layout_recode_type
                || id == R.id.remote_bubble_layout_light
                || id == R.id.remote_bubble_layout_rec_time
                || id == R.id.remote_bubble_layout_live_time
                || id == R.id.remote_bubble_layout_volume
                || id == R.id.remote_bubble_rec_error
                || id == R.id.remote_bubble_layout_color) {
            UIHelp.goToHelpActivity(this, true, mBiz.getBoxId(), id, 2);
            return true;
        }
        return false;
    }

    @Override
    public void OnHelpHide() {
        // Called when the help overlay closes by itself, so the switch matches the hidden help.
        helpSwitch.setChecked(false);
    }

    /**
     * Passed to the player and the local layout in initView.
     */
    boolean bufferSizeChangeable = false;

    /**
     * Target vumeter level, from 0 to 9. It starts at -1 so the first updateAudioVumeter(0) call
     * counts as a change and draws level 0.
     */
    private int audioVumeterLevel = -1;
    private final Object updateVumeterSYNC = new Object();
    // Steps the shown level one unit at a time towards audioVumeterLevel
    private Runnable refreshVumeterRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (updateVumeterSYNC) {
                int vumeterLevel = (int) useDeviceLevel.getTag();
                int audioLevel = audioVumeterLevel;
                // A negative tag is treated as 0.
                vumeterLevel = vumeterLevel >= 0 ? vumeterLevel : 0;
                if (vumeterLevel < audioLevel) {
                    vumeterLevel++;
                } else if (vumeterLevel > audioLevel) {
                    vumeterLevel--;
                }
                int dId = getResources().getIdentifier("level_" + vumeterLevel, "drawable", getPackageName());
                useDeviceLevel.setImageResource(dId);
                useDeviceLevel.setTag(vumeterLevel);
                if (vumeterLevel != audioLevel) {
                    useDeviceLevel.removeCallbacks(refreshVumeterRunnable);
                    useDeviceLevel.postDelayed(refreshVumeterRunnable, 21);
                }
            }
        }
    };

    @Override
    public void onAudioVumeter(int vumeterLevel) {
        updateAudioVumeter(vumeterLevel);
    }

    // Maps the vumeter value to a level from 0 to 9
    private void updateAudioVumeter(final int vumeterTarget) {
        // Values of 29 or below give level 0. Above that, level = ceil(v*v*9/10000), clamped to
        // 0..9: v=30 gives 8100, so 1; v=50 gives 22500, so 3; v=100 gives 90000, so 9. The clamps
        // keep overflowed products in range.
        synchronized (updateVumeterSYNC) {
            if (useDeviceLevel == null) return;
            int audioLevel = 0;
            if (vumeterTarget > 29) {
                int cTarget = vumeterTarget * vumeterTarget * 9;
                audioLevel = cTarget / 10000;
                if (cTarget % 10000 > 0) audioLevel++;
                if (audioLevel < 0) audioLevel = 0;
                if (audioLevel > 9) audioLevel = 9;
            }
            // An unchanged target posts nothing. Otherwise any pending step is removed, so only
            // one stepping chain runs.
            if (audioLevel == audioVumeterLevel) return;
            audioVumeterLevel = audioLevel;
            useDeviceLevel.removeCallbacks(refreshVumeterRunnable);
            useDeviceLevel.post(refreshVumeterRunnable);
        }
    }

    /**
     * On the local page the meter sits at the top, to the start of the help switch. On the remote
     * page it aligns to the parent end, offset by the video's top and right margins plus 10dp so
     * it sits in the shrunk video's corner. Any other type hides it.
     */
    private void updateAudioVumeterLevelUI(int type) {
        if (useDeviceLevel == null) return;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) useDeviceLevel.getLayoutParams();
        int margin = UiUtil.getInstance().dimenToPx(R.dimen.length_10dp);
        if (type == 0) {
            // The opposite rule is removed first, because the same LayoutParams object is reused
            // when switching between pages.
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
            layoutParams.addRule(RelativeLayout.START_OF, helpSwitch.getId());
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.topMargin = UiUtil.getInstance().dimenToPx(R.dimen.length_12dp);
            layoutParams.setMarginEnd(margin);
            useDeviceLevel.setLayoutParams(layoutParams);
            useDeviceLevel.setVisibility(View.VISIBLE);
        } else if (type == 1) {
            layoutParams.removeRule(RelativeLayout.START_OF);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.topMargin = top + margin;
            layoutParams.setMarginEnd(right + margin);
            useDeviceLevel.setLayoutParams(layoutParams);
            useDeviceLevel.setVisibility(View.VISIBLE);
        } else {
            useDeviceLevel.setVisibility(View.GONE);
        }
    }

}
