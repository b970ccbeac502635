/*
 * Drives a two-tab video settings screen (input and capture) whose rows are wired up once in
 * initView and then respond to clicks, switch toggles and ratio-control changes. Each auto switch
 * enables or disables its own manual controls. Tapping a parameter row opens one shared choice
 * dialog, and a confirmed pick is written back into that row. Ratio-control changes are only
 * logged. Switching tabs shows or hides the crop and saturation rows, and every click and toggle
 * hides the soft keyboard and moves focus to a dedicated view.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.view.View;
import android.widget.TextView;

import com.lanlefen.nlib.utils.AndroidUtil;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.nlib.view.SwitchButton;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.ui.view.CustomRatioView;
import com.lanlefen.ultrastream.ui.view.dialog.ChooseParamBean;
import com.lanlefen.ultrastream.ui.view.dialog.ChooseParamerDialog;

import java.util.ArrayList;

public class SettingGeneralVedioActivity extends SettingBaseActivity implements View.OnClickListener,
		SwitchButton.OnCheckedChangeListener, CustomRatioView.OnCustomRatioListener {

	private CustomRatioView mAspectAddSub;
	private CustomRatioView mCropAddSubUp;
	private CustomRatioView mCropAddSubDown;

	private SwitchButton mAspectAuto;
	private SwitchButton mCropAuto;
	private SwitchButton mColorFormatAuto;
	private SwitchButton mQuantizationAuto;
	private SwitchButton mSaturationAuto;

	private TextView mColorFormatParam;
	private TextView mQuantizationParam;
	private TextView mSaturationParam;

	private TextView inputTab;
	private TextView captureTab;
	private static final int TAB_INPUT = 0;
	private static final int TAB_CAPTURE = 1;
	/**
	 * Starts at -1, which matches neither tab, so the first upDateTab call always applies its tab
	 * instead of returning early as a repeat.
	 */
	private int currentPosition = -1;

	private View mCustomCorpView;
	private View mColorFormatView;
	private View mQuantizationView;
	private View mSaturationView;

	/**
	 * These codes travel inside the ChooseParamBean and come back in the dialog callback, which
	 * switches on them to pick the row whose text is updated; they must stay distinct.
	 */
	private static final int TYPE_COLOR_FORMAT_PARAM = 11;
	private static final int TYPE_QUANTIZATION_PARAM = 12;
	private static final int TYPE_SATURATION_PARAM = 13;
	private ChooseParamerDialog chooseDialog;

	/**
	 * Shared by all three parameter rows: each click clears and refills both lists, keeping each
	 * label paired by index with its value.
	 */
	private ArrayList<String> customDataStr = new ArrayList<String>();
	private ArrayList<Integer> customDataValue = new ArrayList<Integer>();

	@Override
	protected void initData() {

	}

	@Override
	protected void initView() {
		// The content view must be set before any findViewById call below, or every lookup returns
		// null.
		setContentView(R.layout.setting_general_video_activity);

		initTitle();

		AndroidUtil.hideSoftInputFromWindow(SettingGeneralVedioActivity.this);

		initTab();
		initContent();

		// Must run after initContent because upDateTab changes the visibility of mCustomCorpView
		// and mSaturationView, which are null until then; starting on the input tab hides the crop
		// and saturation rows.
		upDateTab(TAB_INPUT);

	}

	private void initTitle() {
		findViewById(R.id.left_back_iv).setOnClickListener(this);
		((TextView) findViewById(R.id.middle_title)).setText(R.string.setting_general_video);

	}

	private void initTab() {
		inputTab = (TextView) findViewById(R.id.video_input);
		captureTab = (TextView) findViewById(R.id.video_capture);
		inputTab.setOnClickListener(this);
		captureTab.setOnClickListener(this);
	}

	private void initContent() {

		// onClick has no branch for these container views; registering them means a tap on empty
		// space still hides the keyboard and moves focus to the dealwithfocus view.
		findViewById(R.id.content_ll).setOnClickListener(this);
		findViewById(R.id.video_activity_layout).setOnClickListener(this);

		mAspectAuto = (SwitchButton) findViewById(R.id.video_aspect_auto);
		mAspectAuto.setOnCheckedChangeListener(this);
		mAspectAddSub = (CustomRatioView) findViewById(R.id.video_aspect_addsub);
		mAspectAddSub.setOnCustomRatioListener(this);

		mCustomCorpView = findViewById(R.id.video_custom_corp);
		mCropAuto = (SwitchButton) findViewById(R.id.video_crop_auto);
		mCropAuto.setOnCheckedChangeListener(this);
		mCropAddSubUp = (CustomRatioView) findViewById(R.id.video_crop_addsub_up);
		mCropAddSubUp.setOnCustomRatioListener(this);
		mCropAddSubDown = (CustomRatioView) findViewById(R.id.video_crop_addsub_down);
		mCropAddSubDown.setOnCustomRatioListener(this);

		mColorFormatView = findViewById(R.id.video_color_format);
		mColorFormatAuto = (SwitchButton) findViewById(R.id.video_color_format_auto);
		mColorFormatAuto.setOnCheckedChangeListener(this);
		mColorFormatParam = (TextView) findViewById(R.id.color_format_param_right);
		mColorFormatParam.setOnClickListener(this);

		mQuantizationView = findViewById(R.id.video_quantization);
		mQuantizationAuto = (SwitchButton) findViewById(R.id.video_quantization_auto);
		mQuantizationAuto.setOnCheckedChangeListener(this);
		mQuantizationParam = (TextView) findViewById(R.id.quantization_param_right);
		mQuantizationParam.setOnClickListener(this);

		mSaturationView = findViewById(R.id.video_saturation);
		mSaturationAuto = (SwitchButton) findViewById(R.id.video_saturation_auto);
		mSaturationAuto.setOnCheckedChangeListener(this);
		mSaturationParam = (TextView) findViewById(R.id.saturation_param_right);
		mSaturationParam.setOnClickListener(this);

	}

	@Override
	protected boolean upDateViewByData() {

		return false;
	}

	@Override
	public void onClick(View v) {
		LogUtil.localLog("view:" + v);
		AndroidUtil.hideSoftInputFromWindow(SettingGeneralVedioActivity.this);
		// This runs before the id dispatch below, so it also happens for clicks that no branch
		// handles, such as the containers registered in initContent.
		findViewById(R.id.dealwithfocus).requestFocus();
		int id = v.getId();
		if (id == R.id.left_back_iv) {
			finish();

		} else if (id == R.id.video_input) {
			upDateTab(TAB_INPUT);

		} else if (id == R.id.video_capture) {

			upDateTab(TAB_CAPTURE);

		} else if (id == R.id.color_format_param_right) {
			customDataStr.clear();
			customDataStr.add("str1");
			customDataStr.add("str2");
			customDataStr.add("str3");
			customDataStr.add("str4");

			customDataValue.clear();
			customDataValue.add(1);
			customDataValue.add(2);
			customDataValue.add(3);
			customDataValue.add(4);

			// Opens the dialog with four label/value pairs and default position 2; the
			// quantization and saturation branches differ only in their pairs, type code, title
			// and default position (1 and 0).
			chooseDailog(TYPE_COLOR_FORMAT_PARAM, 2, getString(R.string.setting_video_color_format), customDataStr,
					customDataValue);

		} else if (id == R.id.quantization_param_right) {
			customDataStr.clear();
			customDataStr.add("str5");
			customDataStr.add("str6");
			customDataStr.add("str7");
			customDataStr.add("str8");

			customDataValue.clear();
			customDataValue.add(5);
			customDataValue.add(6);
			customDataValue.add(7);
			customDataValue.add(8);

			chooseDailog(TYPE_QUANTIZATION_PARAM, 1, getString(R.string.setting_video_quantization), customDataStr,
					customDataValue);

		} else if (id == R.id.saturation_param_right) {
			customDataStr.clear();
			customDataStr.add("str9");
			customDataStr.add("str2");
			customDataStr.add("str3");
			customDataStr.add("str4");

			customDataValue.clear();
			customDataValue.add(9);
			customDataValue.add(2);
			customDataValue.add(3);
			customDataValue.add(4);

			chooseDailog(TYPE_SATURATION_PARAM, 0, getString(R.string.setting_video_saturation), customDataStr,
					customDataValue);

		}
	}

	@Override
	public void onCheckedChanged(SwitchButton view, boolean isChecked) {
		LogUtil.localLog("SwitchButton:" + view);

		int id = view.getId();
		if (id == R.id.video_aspect_auto) {
			// The checked state is passed straight through, so a checked switch enables the
			// control and an unchecked one disables it; every other branch follows the same rule.
			mAspectAddSub.setEnabledCustomView(isChecked);

		} else if (id == R.id.video_crop_auto) {
			mCropAddSubUp.setEnabledCustomView(isChecked);
			mCropAddSubDown.setEnabledCustomView(isChecked);

		} else if (id == R.id.video_color_format_auto) {
			mColorFormatParam.setEnabled(isChecked);

		} else if (id == R.id.video_quantization_auto) {
			mQuantizationParam.setEnabled(isChecked);

		} else if (id == R.id.video_saturation_auto) {
			mSaturationParam.setEnabled(isChecked);

		}
		AndroidUtil.hideSoftInputFromWindow(SettingGeneralVedioActivity.this);
		findViewById(R.id.dealwithfocus).requestFocus();
	}

	/**
	 * Only logs. For example, a left-side change on the aspect control with rightMargin 10 and
	 * leftMargin 5 logs " Rm:10 Lm:5 Left  mAspectAddSub". Views are matched by reference, so a
	 * view that is none of the three fields logs only the margins and the side.
	 */
	@Override
	public void onCustomRatioChange(View view, boolean isLeft, int rightMargin, int leftMargin) {
		if (view == null) {
			return;
		}
		StringBuffer sb = new StringBuffer();
		sb.append(" Rm:" + rightMargin);
		sb.append(" Lm:" + leftMargin);
		if (isLeft) {
			sb.append(" Left ");
		} else {
			sb.append(" Right ");
		}
		if (mAspectAddSub == view) {
			sb.append(" mAspectAddSub");

		} else if (mCropAddSubUp == view) {
			sb.append(" mCropAddSubUp");

		} else if (mCropAddSubDown == view) {
			sb.append(" mCropAddSubDown");
		}
		LogUtil.localLog(sb.toString());
	}

	private void upDateTab(int position) {
		// A repeat tap on the selected tab returns here without reapplying visibility; a position
		// that is neither tab still updates currentPosition but changes no view.
		if (position == currentPosition) {
			return;
		} else {
			currentPosition = position;
		}

		if (position == TAB_CAPTURE) {
			inputTab.setSelected(false);
			captureTab.setSelected(true);
			mCustomCorpView.setVisibility(View.VISIBLE);
			mSaturationView.setVisibility(View.VISIBLE);

		} else if (position == TAB_INPUT) {
			inputTab.setSelected(true);
			captureTab.setSelected(false);
			mCustomCorpView.setVisibility(View.GONE);
			mSaturationView.setVisibility(View.GONE);
		}
	}

	private void chooseDailog(int type, int defaultPostion, String title, ArrayList<String> StrData,
			ArrayList<Integer> ValueData) {
		ChooseParamBean bean = new ChooseParamBean(type, defaultPostion, title, StrData, ValueData);

		// The dialog and its callback are created once and reused. Because that one callback
		// serves every parameter row, it uses the type code in the returned bean, not the row that
		// was clicked, to decide what to update.
		if (chooseDialog == null) {
			chooseDialog = new ChooseParamerDialog(this);
			chooseDialog.setOnChooseParamerCallBack(new ChooseParamerDialog.OnChooseParamerCallBack() {

				@Override
				public void OnChooseParamerCallBack(boolean isConfirm, ChooseParamBean callbackbean) {

					// A cancelled choice leaves the row text unchanged; a confirmed choice with an
					// unknown type code is only logged.
					if (isConfirm) {
						switch (callbackbean.getType()) {
						case TYPE_COLOR_FORMAT_PARAM:
							mColorFormatParam.setText(callbackbean.getSelectString());
							break;

						case TYPE_QUANTIZATION_PARAM:
							mQuantizationParam.setText(callbackbean.getSelectString());
							break;

						case TYPE_SATURATION_PARAM:
							mSaturationParam.setText(callbackbean.getSelectString());
							break;

						}
						LogUtil.localLog("str:"+callbackbean.getSelectString()+" value:"+callbackbean.getSelectValue());
					}

				}
			});
		}

		// A new bean is built on each call, so each showing carries the type, default position and
		// lists of the row that was just clicked.
		chooseDialog.show(bean);
	}

}
