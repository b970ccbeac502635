/*
 * Android settings screen for editing a box's advanced encoder values: video codec, profile, GOP,
 * full range and CBR. mbiz.getAdvanceType() chooses what is edited: type 0 edits the main
 * parameter set, and type 1 edits the second entry of the second parameter list. upDateViewByData
 * reads the cached box, blocks editing while the box streams, records or runs a net test, and
 * loads the current choices. Each row opens a choice dialog whose result returns through
 * OnChooseParamerCallBack. Done sends a clone of curParameter carrying the chosen values to
 * mbiz.apply. initData must run before initView, because initView already calls
 * mbiz.getAdvanceType().
 */
package com.lanlefen.ultrastream.ui.activity;

import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.lanlefen.streamsdk.bean.boxinfo.NmdBoxInfo;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxParameter;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxSetting;
import com.lanlefen.streamsdk.bean.boxstatus.BoxStatus;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.SelectObject;
import com.lanlefen.ultrastream.db.entity.BoxEntity;
import com.lanlefen.ultrastream.ui.biz.BizSettingAdvancedEncodeParam;
import com.lanlefen.ultrastream.ui.view.StopRecLiveView;
import com.lanlefen.ultrastream.ui.view.dialog.ChooseParamBean;
import com.lanlefen.ultrastream.ui.view.dialog.ChooseParamerDialog;
import com.lanlefen.ultrastream.ui.view.dialog.HintDialogBean;
import com.lanlefen.ultrastream.utils.UiUtil;

public class SettingGeneralEncodeAdvanceActivity extends SettingBaseActivity implements View.OnClickListener, ChooseParamerDialog.OnChooseParamerCallBack {
	/**
	 * When the selected codec value equals HEVC, the profile is forced to this value and its row
	 * is locked.
	 */
	private static final int HEVC_PROFILE_VALUE = 1;
	private static final int HEVC = 1;
	private TextView doneView;
	private View contentLayout;
	private StopRecLiveView encodeWorning;
	private TextView setVideoCodecTV;
	private TextView setProfileTV;
	private TextView setGopTV;
	private TextView setVedioFullRange;
	private TextView setCBRStat;
	private NmdBoxInfo boxInfo;
	/**
	 * Holds the parameter set being edited and is the baseline for spotting changes in
	 * OnChooseParamerCallBack. It stays null until upDateViewByData finds a set.
	 */
	private NmdBoxParameter curParameter = null;
	/**
	 * Each SelectObject keeps a name, value and pos for one field; pos is passed to the dialog as
	 * the preselected entry.
	 */
	private SelectObject codeTypeSelect;
	private SelectObject profileSelect;
	private SelectObject gopSelect;
	private SelectObject fullRangeSelect;
	private SelectObject cbrStatSelect;

	private BizSettingAdvancedEncodeParam mbiz;

	@Override
	protected void initData() {
		mbiz = new BizSettingAdvancedEncodeParam(this);
	}

	@Override
	protected void initView() {
		setContentView(R.layout.setting_general_encode_advance_param_activity);

		initTitle();

		contentLayout = findViewById(R.id.content_ll);

		encodeWorning = (StopRecLiveView) findViewById(R.id.encode_paramer_worning_tv);
		encodeWorning.setOnClickListener(this);

		View advanced_set_video_codec_layout = findViewById(R.id.advanced_set_video_codec_layout);
		setVideoCodecTV = (TextView) findViewById(R.id.advanced_set_video_codec);
		// The codec row is shown only for advance type 0, so other types can never change the
		// codec from this screen.
		if(mbiz.getAdvanceType() == 0){
			advanced_set_video_codec_layout.setVisibility(View.VISIBLE);
			setVideoCodecTV.setOnClickListener(this);
		}else{
			advanced_set_video_codec_layout.setVisibility(View.GONE);
		}
		setProfileTV = (TextView) findViewById(R.id.advanced_set_profile);
		setProfileTV.setOnClickListener(this);
		setGopTV = (TextView) findViewById(R.id.advanced_set_gop);
		setGopTV.setOnClickListener(this);
		setVedioFullRange = (TextView) findViewById(R.id.advanced_set_vedio_full_range);
		setVedioFullRange.setOnClickListener(this);
		setCBRStat = (TextView) findViewById(R.id.advanced_set_cbr);
		setCBRStat.setOnClickListener(this);
	}

	private void initTitle() {
		this.findViewById(R.id.left_back_iv).setOnClickListener(this);
		((TextView) this.findViewById(R.id.middle_title)).setText(R.string.setting_general_param_advanced);

		doneView = (TextView) this.findViewById(R.id.right_cancle_tv);
		doneView.setVisibility(View.VISIBLE);
		doneView.setText(R.string.activity_done);
		// Done starts disabled and is enabled only when a chosen value differs from curParameter.
		doneView.setEnabled(false);
		doneView.setOnClickListener(this);
	}

	@Override
	protected boolean upDateViewByData() {
		// Only advance types 0 and 1 are supported; anything else closes the activity
		if(mbiz.getAdvanceType() != 0 && mbiz.getAdvanceType() != 1){
			this.finish();
			return false;
		}
		boolean isRecord = false;
		boolean isStream = false;
		boolean isWarning = false;
		BoxEntity boxEntity = mbiz.getBox();
		NmdBoxSetting boxSetting = boxEntity.getInfosetting();
		if (BoxStatus.isLiving(boxEntity.getStatus())) {
			isStream = true;
		}
		if (BoxStatus.isRecord(boxEntity.getStatus())) {
			isRecord = true;
		}
		// The checks run in a fixed order: stream and record together, then record only, then
		// stream only. Net test is checked only when the box does neither. Each of these branches
		// locks the rows and closes any open choice dialog so a stale choice can't be saved.
		if (isStream && isRecord) {
			isWarning = true;
			setEnableAction(false);
			contentLayout.setPadding(0, 0, 0, 0);
			encodeWorning.setTextEnableStop(getString(R.string.remote_is_recording_a_remoting), true);
			mbiz.closeChooseDialog();
		} else if (!isStream && isRecord) {
			isWarning = true;
			setEnableAction(false);
			contentLayout.setPadding(0, 0, 0, 0);
			encodeWorning.setTextEnableStop(getString(R.string.remote_is_recording), true);
			mbiz.closeChooseDialog();
		} else if (isStream) {
			isWarning = true;
			setEnableAction(false);
			contentLayout.setPadding(0, 0, 0, 0);
			encodeWorning.setTextEnableStop(getString(R.string.remote_is_streaming), true);
			mbiz.closeChooseDialog();
		} else if (BoxStatus.isNetTest(boxEntity.getStatus())) {
			isWarning = true;
			setEnableAction(false);
			contentLayout.setPadding(0, 0, 0, 0);
			// Only the net-test warning passes false as the second argument to setTextEnableStop.
			encodeWorning.setTextEnableStop(getString(R.string.remote_is_stream_testing), false);
			mbiz.closeChooseDialog();
		} else {
			// In the idle state any hint dialog is hidden except the set_param_error warning, so
			// that warning survives a refresh.
			if (!checkHintDialog("biz.set.set_param_error")) {
				hideHintDialog();
			}
			contentLayout.setPadding(0, UiUtil.getInstance().dimenToPx(R.dimen.length_10dp), 0, 0);
			encodeWorning.setTextEnableStop("", true);
			if(mbiz.getAdvanceType() == 0){
				// For type 0 an autoSet value of 1 keeps the rows locked even when the box is
				// idle. Type 1 ignores autoSet.
				if (boxSetting.getParameter().getAutoSet() == 1) {
					isWarning = true;
					// Parameters are set automatically, so editing is disabled
					setEnableAction(false);
					mbiz.closeChooseDialog();
				} else {
					setEnableAction(true);
				}
			}else{
				setEnableAction(true);
			}
		}

		this.boxInfo = boxEntity.getInfobox();
		if(mbiz.getAdvanceType() == 0){
			curParameter = boxSetting.getParameter();
		}else{
			// Type 1 takes the second entry only when the list has exactly two entries. If no set
			// is found, curParameter is not reassigned here.
			if(boxSetting.getParameter2Count() == 2){
				curParameter = boxSetting.getParameter2().get(1);
			}
		}
		if(curParameter == null){
			this.finish();
			return false;
		}
		// Maps each stored device value to its entry in the option list the box reports.
		codeTypeSelect = SelectObject.getCurSelectName(boxInfo.getCodec(), curParameter.getVideoCodec());
		gopSelect = SelectObject.getCurSelectName(boxInfo.getGOP(), curParameter.getGOP());
		fullRangeSelect = SelectObject.getCurSelectName(boxInfo.getFullRange(), curParameter.getFullRange());
		cbrStatSelect = SelectObject.getCurSelectName(boxInfo.getCBRStat(), curParameter.getCBRStat());
		setVideoCodecTV.setText(codeTypeSelect.name);
		setGopTV.setText(gopSelect.name);
		setVedioFullRange.setText(fullRangeSelect.name);
		setCBRStat.setText(cbrStatSelect.name);
		// Just after loading, the selections match curParameter, so Done is disabled again.
		doneView.setEnabled(false);

		// For type 0 with HEVC selected, the stored profile is replaced by HEVC_PROFILE_VALUE. Its
		// row is disabled even if setEnableAction(true) ran above.
		if(mbiz.getAdvanceType() == 0 && HEVC == codeTypeSelect.value){
			profileSelect = SelectObject.getCurSelectName(boxInfo.getProfile(), HEVC_PROFILE_VALUE);
			setProfileTV.setEnabled(false);
		}else{
			profileSelect = SelectObject.getCurSelectName(boxInfo.getProfile(), curParameter.getProfile());
		}
		setProfileTV.setText(profileSelect.name);
		// Once a status warning is showing, the set_param_error hint is dismissed.
		if(isWarning && checkHintDialog("biz.set.set_param_error")){
			hideHintDialog();
		}
		return true;
	}

	private void setEnableAction(boolean enable){
		// The codec row is toggled here too, even when it is hidden for type 1.
		setVideoCodecTV.setEnabled(enable);
		setProfileTV.setEnabled(enable);
		setGopTV.setEnabled(enable);
		setVedioFullRange.setEnabled(enable);
		setCBRStat.setEnabled(enable);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Any choice dialog left open is closed each time the screen resumes.
		mbiz.closeChooseDialog();
	}

	@Override
	public boolean handleMessage(Message message) {
		switch (message.what) {
		// For 1103 and 1104, a live cached box is told to stop streaming. Otherwise the hint hides
		// when there is no cache or the code is 1104. For 1103 with a cached box that isn't live,
		// the dialog stays.
		case 1103:
		case 1104:
			BoxEntity boxEntityCache = mbiz.getBoxEntityCache();
			if(boxEntityCache != null && BoxStatus.isLiving(boxEntityCache.getStatus())){
				mbiz.stopLive();
			}else if(boxEntityCache == null || message.what == 1104){
				hideHintDialog();
			}
			return true;
		case 1106:
			hideHintDialog();
			return true;
		case 1007:
			// Code 1007 carries the hint dialog's bean, and its code picks the follow-up action.
			// Codes not matched here fall through to super.handleMessage.
			HintDialogBean hintDialogBean = (HintDialogBean) message.getData().getSerializable("key.hint.dialog.bean");
			if(hintDialogBean != null && "biz.set.usb.is.living.recording".equals(hintDialogBean.getCode())){
				Message retryMessage = new Message();
				retryMessage.arg1 = 1;
				mbiz.stopRecord(retryMessage,true);
				return true;
			}else if(hintDialogBean != null && "biz.set.usb.is.recording".equals(hintDialogBean.getCode())){
				Message retryMessage = new Message();
				retryMessage.arg1 = 0;
				mbiz.stopRecord(retryMessage, true);
				return true;
			}else if(hintDialogBean != null && "device.warning.stop.record".equals(hintDialogBean.getCode())){
				mbiz.stopRecord(hintDialogBean.getMessage(),false);
				return true;
			}else if (hintDialogBean != null && "biz.set.usb.is.living".equals(hintDialogBean.getCode())){
				mbiz.stopLivingDilog();
				mbiz.stopLive();
				return true;
			}
			break;
		}
		return super.handleMessage(message);
	}

	@Override
	public void onClick(View v) {
		int i = v.getId();
		if (i == R.id.left_back_iv) {
			this.finish();
		} else if (i == R.id.right_cancle_tv) {
			// The chosen values go onto the object returned by clone(), and curParameter stays the
			// comparison baseline until the box data is reloaded.
			NmdBoxParameter dParameter = curParameter.clone();
			dParameter.setVideoCodec(codeTypeSelect.value);
			dParameter.setProfile(profileSelect.value);
			dParameter.setGOP(gopSelect.value);
			dParameter.setFullRange(fullRangeSelect.value);
			dParameter.setCBRStat(cbrStatSelect.value);
			mbiz.apply(dParameter);
		} else if (i == R.id.worning_stop) {
			mbiz.stopLivingOrRecording();
		} else if (i == R.id.advanced_set_video_codec) {
			// Dialog type codes are 15 codec, 11 profile, 12 GOP, 13 full range and 14 CBR. The
			// same codes return through bean.getType().
			mbiz.chooseParemer(15, codeTypeSelect.pos, boxInfo, getString(R.string.setting_advanced_video_codec), this);
		} else if (i == R.id.advanced_set_profile) {
			mbiz.chooseParemer(11, profileSelect.pos, boxInfo, getString(R.string.setting_advanced_profile), this);
		} else if (i == R.id.advanced_set_gop) {
			mbiz.chooseParemer(12, gopSelect.pos, boxInfo, getString(R.string.setting_advanced_gop), this);
		} else if (i == R.id.advanced_set_vedio_full_range) {
			mbiz.chooseParemer(13, fullRangeSelect.pos, boxInfo, getString(R.string.setting_advanced_video_full_range), this);
		} else if (i == R.id.advanced_set_cbr) {
			mbiz.chooseParemer(14, cbrStatSelect.pos, boxInfo, getString(R.string.setting_advanced_cbr), this);
		}
	}

	@Override
	public void OnChooseParamerCallBack(boolean isSave, ChooseParamBean bean) {
		if (isSave) {
			boolean canShow = false;
			switch (bean.getType()) {
			case 15:
				codeTypeSelect.name = bean.getSelectString();
				codeTypeSelect.value = bean.getSelectValue();
				codeTypeSelect.pos = bean.getPosition();
				setVideoCodecTV.setText(codeTypeSelect.name);
				// Picking HEVC resets the profile to HEVC_PROFILE_VALUE and locks its row. Picking
				// any other codec unlocks the row but keeps the last profile choice.
				if (HEVC == codeTypeSelect.value) {
					profileSelect = SelectObject.getCurSelectName(boxInfo.getProfile(), HEVC_PROFILE_VALUE);
					setProfileTV.setText(profileSelect.name);
					setProfileTV.setEnabled(false);
				} else {
					setProfileTV.setEnabled(true);
				}
				break;
			case 11:
				profileSelect.name = bean.getSelectString();
				profileSelect.value = bean.getSelectValue();
				profileSelect.pos = bean.getPosition();
				setProfileTV.setText(profileSelect.name);
				break;
			case 12:
				gopSelect.name = bean.getSelectString();
				gopSelect.value = bean.getSelectValue();
				gopSelect.pos = bean.getPosition();
				setGopTV.setText(gopSelect.name);
				// A GOP value above 2 shows the keyframe warning only when the live-stream setting
				// matches the advance type: type 0 with liveStream 0, or type 1 with liveStream 1.
				// For example, type 1 with liveStream 1 and GOP value 3 warns, while liveStream 0
				// does not.
				if(gopSelect.value > 2 ){
					if(mbiz.getBoxEntityCache() != null && mbiz.getBoxEntityCache().getInfosetting() != null){
						NmdBoxSetting boxSetting = mbiz.getBoxEntityCache().getInfosetting();
						if(mbiz.getAdvanceType() == 0 && boxSetting.getLiveStream() == 0 ){
							mbiz.showWarningDialog("biz.set.set_param_error",R.string.setting_keyframe_lessthan_2sec);
						}else if(mbiz.getAdvanceType() == 1 && boxSetting.getLiveStream() == 1 ){
							mbiz.showWarningDialog("biz.set.set_param_error",R.string.setting_keyframe_lessthan_2sec);
						}
					}
				}
				break;
			case 13:
				fullRangeSelect.name = bean.getSelectString();
				fullRangeSelect.value = bean.getSelectValue();
				fullRangeSelect.pos = bean.getPosition();
				setVedioFullRange.setText(fullRangeSelect.name);
				break;
			case 14:
				cbrStatSelect.name = bean.getSelectString();
				cbrStatSelect.value = bean.getSelectValue();
				cbrStatSelect.pos = bean.getPosition();
				setCBRStat.setText(cbrStatSelect.name);
				break;
			}
			// Done is enabled if any of the five values differs from curParameter. If the user
			// re-picks the stored GOP after changing it, and nothing else differs, Done turns off
			// again. A cancelled dialog (isSave false) leaves everything untouched.
			if (curParameter != null
					&& (curParameter.getVideoCodec() != codeTypeSelect.value
					|| curParameter.getProfile() != profileSelect.value
					|| curParameter.getGOP() != gopSelect.value
					|| curParameter.getFullRange() != fullRangeSelect.value
					|| curParameter.getCBRStat() != cbrStatSelect.value)) {
				canShow = true;
			}
			doneView.setEnabled(canShow);
		}
	}

	@Override
	protected void onDestroy() {
		// The biz object is released before the base class tears down the activity.
		mbiz.onDestroy();
		super.onDestroy();
	}
}
