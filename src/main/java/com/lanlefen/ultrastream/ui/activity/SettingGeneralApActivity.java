/*
 * Lets the user edit the device's soft access point: a boot-enable switch, an SSID-visibility
 * switch, and SSID and password fields. upDateViewByData fills the views from the biz object's
 * initial soft AP, and closes the screen when there is none. Each switch change and each OnLegal
 * callback reruns checkLegality, which gates the Done button. Done sends the four values through
 * the biz object, and a success message shows a toast and closes the screen. Focus is parked on
 * the content layout to drop the keyboard and clear the rule prompt.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.lanlefen.nlib.utils.AndroidUtil;
import com.lanlefen.nlib.view.SwitchButton;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxSoftAP;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.ui.biz.BizSettingAp;
import com.lanlefen.ultrastream.ui.biz.BizSettingBase;
import com.lanlefen.ultrastream.ui.view.LegalEditText;
import com.lanlefen.ultrastream.ui.view.RulePromptView;
import com.lanlefen.ultrastream.utils.Utils;

public class SettingGeneralApActivity extends SettingBaseActivity implements
		View.OnClickListener, SwitchButton.OnCheckedChangeListener, LegalEditText.OnLegalListener {

	private SwitchButton mEnableApSB;
	private SwitchButton mShowSsidSB;

	private LegalEditText mSsidET;
	private LegalEditText mPwdET;

	private TextView rightDone;

	private BizSettingAp mbiz;

	private View contentView;

	@Override
	protected void initData() {
		mbiz = new BizSettingAp(this);
	}

	@Override
	protected void initView() {
		setContentView(R.layout.setting_general_ap_activity);
		contentView = findViewById(R.id.content_layout);
		// Tapping the background goes through onClick, whose releaseFocus moves focus onto this
		// layout and away from the edit fields.
		contentView.setOnClickListener(this);
		findViewById(R.id.left_back_iv).setOnClickListener(this);
		((TextView) findViewById(R.id.middle_title))
				.setText(R.string.setting_general_ap);
		rightDone = (TextView) findViewById(R.id.right_cancle_tv);
		rightDone.setText(R.string.activity_done);
		rightDone.setOnClickListener(this);
		// Done starts disabled, and only checkLegality turns it on.
		rightDone.setEnabled(false);

		mEnableApSB = (SwitchButton) findViewById(R.id.enable_ap_when_boot);
		mEnableApSB.setOnCheckedChangeListener(this);
		mShowSsidSB = (SwitchButton) findViewById(R.id.show_ap_ssid);
		mShowSsidSB.setOnCheckedChangeListener(this);

		rulePromptView = (RulePromptView) findViewById(R.id.rule_prompt_view);
		// The prompt starts empty; onFocusChange fills it with the prompt of whichever field gains
		// focus.
		rulePromptView.showRulePrompt("");

		mSsidET = (LegalEditText) findViewById(R.id.ap_ssid);
		mSsidET.setTitle(getString(R.string.setting_ap_ssid));
		mSsidET.setRulePrompt(getString(R.string.setting_legal_server_name_note));
		mSsidET.setMaxLength(16);
		mSsidET.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		// The SSID is shown read-only, while the password stays editable.
		mSsidET.setEnabledEdit(false);
		mSsidET.setOnLegalListener(this);

		mPwdET = (LegalEditText) findViewById(R.id.ap_pwd);
		mPwdET.setTitle(getString(R.string.setting_ap_change_pwd));
		mPwdET.setRulePrompt(getString(R.string.setting_legal_server_name_note));
		mPwdET.setMaxLength(16);
		mPwdET.setImeOptions(EditorInfo.IME_ACTION_DONE);
		mPwdET.setEnabledEdit(true);
		mPwdET.setOnLegalListener(this);
	}

	@Override
	protected boolean upDateViewByData() {
		// With no initial settings there is nothing to edit, so the screen closes.
		NmdBoxSoftAP softAP = mbiz.getInitSoftAp();
		if (softAP == null) {
			finish();
			return false;
		}
		mEnableApSB.setInitEnable(softAP.isEnableAPOnBoot());
		mEnableApSB.setChecked(softAP.isEnableAPOnBoot());
		mShowSsidSB.setInitEnable(softAP.isShowSSID());
		mShowSsidSB.setChecked(softAP.isShowSSID());
		// Each field keeps its initial string so OnLegal can report 0 (unchanged) when the content
		// matches it again.
		mSsidET.setInitString(softAP.getSSID());
		mSsidET.setContent(softAP.getSSID());
		mPwdET.setInitString(softAP.getPasswd());
		mPwdET.setContent(softAP.getPasswd());
		return false;
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// Sent after setSoftap succeeds; every other message falls through to the base class.
		case BizSettingBase.MSG_SETTING_RESULT_SUCCESS:
			setDeviceSuccessToast();
			finish();
			return true;
		default:
			break;
		}
		return super.handleMessage(msg);
	}

	@Override
	public void onClick(View v) {
		releaseFocus();
		switch (v.getId()) {
		case R.id.left_back_iv:
			finish();
			break;
		case R.id.right_cancle_tv:
			AndroidUtil.hideSoftInputFromWindow(this);
			if (mSsidET == null) {
				return;
			}
			mbiz.setSoftap(mEnableApSB.isChecked(), mShowSsidSB.isChecked(),
					mSsidET.getContent(), mPwdET.getContent());
			break;
		}
	}

	@Override
	public void onCheckedChanged(SwitchButton sb, boolean isChecked) {
		releaseFocus();
		switch (sb.getId()) {
		case R.id.enable_ap_when_boot:
			checkLegality();
			break;
		case R.id.show_ap_ssid:
			checkLegality();
			break;
		default:
			break;
		}

	}

	// 0: unchanged, 1: changed and legal, 2: changed and illegal
	@Override
	public int OnLegal(LegalEditText legalEt, boolean hasFocus) {
		switch (legalEt.getId()) {
		case R.id.ap_pwd:
		case R.id.ap_ssid:
			String newContent = legalEt.getContent();
			// Trimming waits until focus leaves, so spaces typed mid-edit stay; for example " ap1
			// " becomes "ap1" on blur.
			if (!hasFocus && Utils.isStartOrEndWithSpace(newContent)) {
				newContent = newContent.trim();
				legalEt.setContent(newContent);
			}
			// Runs after the trim so the Done button reflects the trimmed content.
			checkLegality();
			// Matching the initial value returns 0 before any legality check is made.
			if (newContent.equals(legalEt.getInitString())) {
				return 0;
			}
			if (legalEt.getId() == R.id.ap_pwd) {
				return NmdBoxSoftAP.isPwdLegal(newContent) ? 1 : 2;
			} else if (legalEt.getId() == R.id.ap_ssid) {
				return NmdBoxSoftAP.isSsidLegal(newContent) ? 1 : 2;
			}
			break;
		}
		return 0;
	}

	/**
	 * Builds a throwaway NmdBoxSoftAP from visibility, SSID and password, but not the boot flag.
	 * Done is enabled only if it is legal and something differs from the initial values. For
	 * example, flipping show-SSID and then flipping it back, with the text unchanged, disables
	 * Done again.
	 */
	private void checkLegality() {
		NmdBoxSoftAP tempSoftAP = new NmdBoxSoftAP();
		tempSoftAP.setIsSoftAPVisible(mShowSsidSB.isChecked() ? 1 : 0);
		tempSoftAP.setSSID(mSsidET.getContent().trim());
		tempSoftAP.setPasswd(mPwdET.getContent().trim());
		NmdBoxSoftAP initSoftAP = mbiz.getInitSoftAp();
		rightDone.setEnabled(tempSoftAP.isLegal()
				&& (initSoftAP == null
						|| mEnableApSB.isChecked() != initSoftAP.isEnableAPOnBoot()
						|| mShowSsidSB.isChecked() != initSoftAP.isShowSSID()
						|| !tempSoftAP.getSSID().equals(initSoftAP.getSSID())
						|| !tempSoftAP.getPasswd().equals(initSoftAP.getPasswd())));
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// NEXT from the SSID field moves to the password and keeps focus. DONE, or NEXT from
		// elsewhere, falls through to releaseFocus. Other actions return false and keep their
		// default handling.
		switch (actionId) {
		case EditorInfo.IME_ACTION_NEXT:
			if (v == mSsidET.getEditText()) {
				mPwdET.getEditText().requestFocus();
				return true;
			}
			break;
		case EditorInfo.IME_ACTION_DONE:
			break;
		default:
			return false;
		}
		releaseFocus();
		return true;
	}

	/**
	 * The field whose rule prompt is currently on screen.
	 */
	private LegalEditText showRulePromptET;
	protected RulePromptView rulePromptView;

	@Override
	public void onFocusChange(LegalEditText socketET, boolean hasFocus) {
		if (hasFocus) {
			showRulePromptET = socketET;
			rulePromptView.showRulePrompt(showRulePromptET.getRulePrompt());
		} else if (showRulePromptET == null || socketET == showRulePromptET) {
			rulePromptView.showRulePrompt("");
		}
	}

	public void releaseFocus() {
		// Skipped while finishing or destroyed, and before initView has set contentView.
		if (!isFinishing() && !isDestroyed() && null != contentView) {
			AndroidUtil.hideSoftInputFromWindow(SettingGeneralApActivity.this);
			contentView.requestFocus();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mbiz.onDestroy();
	}

}
