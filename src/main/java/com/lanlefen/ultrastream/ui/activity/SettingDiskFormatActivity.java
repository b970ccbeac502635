/*
 * Page that formats a storage disk. It picks SD or USB texts from BizSettingDiskFormat.isSDFormat
 * and starts the format as soon as its views are set up. Progress arrives as message 2000 and
 * drives the RoundProgressBar. The bar's OnProgress callback updates the percent text and, at 100,
 * switches to the success panel 200 ms later, while an error message switches to the fail panel.
 * Lifecycle events and the back button are passed on to the biz object.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.lanlefen.nlib.view.RoundProgressBar;
import com.lanlefen.streamsdk.biz.net.StreamNet;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.ui.biz.BizSettingBase;
import com.lanlefen.ultrastream.ui.biz.BizSettingDiskFormat;

/**
 * 存储盘（USB/SD）格式化页面
 * 
 */
public class SettingDiskFormatActivity extends SettingBaseActivity implements View.OnClickListener, RoundProgressBar.OnProgressListener{
	private BizSettingDiskFormat mbiz;
	private RoundProgressBar formatProRPB;
	private TextView formatProTV;
	private View success, fail, formatWaring, formating;

	@Override
	protected void initData() {
		// mbiz must exist before initView, which calls isSDFormat and format on it.
		mbiz = new BizSettingDiskFormat(this);
	}

	@Override
	protected void initView() {
		setContentView(R.layout.setting_usb_format_activity);
		formatWaring=findViewById(R.id.format_usb_waring_rl);
		// initTitle shows formatWaring, so it must run after that view is looked up.
		initTitle();
		formating=findViewById(R.id.setting_usb_formating);
		formatProRPB=(RoundProgressBar)findViewById(R.id.setting_usb_format_count_rpb);
		formatProRPB.setOnProgressListener(this);
		formatProTV=(TextView) findViewById(R.id.setting_usb_format_count_tv);
		success=findViewById(R.id.setting_usb_formated_success);
		fail=findViewById(R.id.setting_usb_formated_fail);
		TextView tipTv=(TextView) findViewById(R.id.setting_format_tip_tv);
		TextView successTipTv=(TextView) findViewById(R.id.formated_success_tip);
		if (mbiz.isSDFormat()){//是SD格式化显示
			tipTv.setText(R.string.setting_format_sd_tip);
			successTipTv.setText(R.string.setting_format_sd_success);
		}else{
			tipTv.setText(R.string.setting_format_usb_tip);
			successTipTv.setText(R.string.setting_format_usb_success);
		}
		mbiz.format();
	}

	private void initTitle() {
		findViewById(R.id.left_back_iv).setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.middle_title);
		title.setText(R.string.setting_drive_format);
		formatWaring.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected boolean upDateViewByData() {
		// The first call, after the first successful lock, only clears the flag because format was
		// just started; later calls, after a relock on resume, run checkFormat. Returning true
		// keeps reloadView set, so every successful lock reaches this method.
		if (isFirst){
			isFirst=false;
		}
		else{
			mbiz.checkFormat();
		}
		return true;
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 1008:
			// Here 1008 finishes the page for any dialog, so the base class's handling of the
			// connect dialog is never reached.
			finish();return true;
		case 2000:
			upDateFormatProgress(msg.arg1);return true;
		case BizSettingBase.MSG_SETTING_RESULT_ERROR:
			// The fail panel is shown first, and a warning dialog follows only when checkFormat
			// returns true.
			upDateFailViews();
			if (mbiz.checkFormat()){
				mbiz.showFormatWorning(R.string.setting_error, R.string.setting_format_usb_fail_start);
			}
			return true;
		case 2008:// 有录制发生时，需要提醒
			// The recording-busy warning appears only while the format panel is visible, and the
			// format-rate listener on StreamNet is then set to null.
			if (formatWaring.getVisibility()==View.VISIBLE){
				mbiz.showFormatWorning(R.string.start_record_errbusy_title, msg.arg1);
				StreamNet.getInstance().setOnRateFormatDiskListener(null);
			}
			return true;
		default:
			return super.handleMessage(msg);
		}
	}
	
	private void upDateSuccessViews(){
		formatWaring.setVisibility(View.GONE);
		formating.setVisibility(View.GONE);
		success.setVisibility(View.VISIBLE);
		fail.setVisibility(View.GONE);
		// Progress and text reset to 0 so a later format starts from an empty ring.
		formatProRPB.setProgress(0);
		formatProTV.setText(0 + "%");
	}
	
	private void upDateFailViews(){
		formatWaring.setVisibility(View.GONE);
		formating.setVisibility(View.GONE);
		success.setVisibility(View.GONE);
		fail.setVisibility(View.VISIBLE);
		formatProRPB.setProgress(0);
		formatProTV.setText(0 + "%");
	}

	private void upDateFormatProgress(int progress) {
		// Each progress update hides any hint dialog. The panels switch back to formatting only
		// when the warning panel is hidden, for example after an earlier success or failure.
		hideHintDialog();
		if (formatWaring.getVisibility()!=View.VISIBLE){
			formatWaring.setVisibility(View.VISIBLE);
			formating.setVisibility(View.VISIBLE);
			success.setVisibility(View.GONE);
			fail.setVisibility(View.GONE);
		}
		formatProRPB.setProgress(progress);
	}

	@Override
	public void OnProgress(long progress) {
		formatProTV.setText(progress + "%");
		// Only exactly 100 leads to success; the 200 ms delay lets the full ring and the 100% text
		// show before the success panel replaces them.
		if (progress == 100) {
			formatProTV.postDelayed(new Runnable() {
				@Override
				public void run() {
					upDateSuccessViews();
				}
			}, 200);
		}
	}
	
	@Override
	protected void onPauseActivityIsFinishing() {
		super.onPauseActivityIsFinishing();
		// The biz object gets the finishing pause after the base class has handled it.
		mbiz.onPauseActivityIsFinishing();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mbiz.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_back_iv:
			// Back is handed to the biz object with argument 100 instead of finishing directly.
			mbiz.finishSelf(100);
			break;
		}
	}
}
