/*
 * Shows the box's general settings: its name, a passcode switch, an auto-record switch and links
 * to sub-pages, each opened through UIHelp with the box id from BizSettingGeneral.
 * upDateViewByData redraws everything from the stored BoxEntity; the record-related rows appear
 * only when the record settings carry a non-empty root folder. The auto-record switch is set back
 * at once when tapped and changes only after the box reports success through handleMessage.
 * Turning it on goes through a hint dialog whose confirm and cancel arrive as messages 1007 and
 * 1008. Lifecycle calls are forwarded to the biz.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lanlefen.nlib.view.SwitchButton;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxRecord;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxSetting;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.entity.BoxEntity;
import com.lanlefen.ultrastream.ui.biz.BizSettingBase;
import com.lanlefen.ultrastream.ui.biz.BizSettingGeneral;
import com.lanlefen.ultrastream.ui.view.dialog.HintDialogBean;
import com.lanlefen.ultrastream.utils.UIHelp;

public class SettingGeneralActivity extends SettingBaseActivity implements View.OnClickListener,
        SwitchButton.OnCheckedChangeListener {
    private View mAutoRecordLayout;
    private SwitchButton passCodeSB;
    private TextView changePassCodeTV;
    private TextView nameTextView;
    private BizSettingGeneral mbiz;
    private SwitchButton mAutoRecordSB;
	private TextView mLoopRecordTV;
	private TextView mApTV;
	private TextView mDateTimeTV;

    @Override
    protected void initData() {
        mbiz = new BizSettingGeneral(this);
    }

    @Override
    protected void initView() {
        setContentView(R.layout.setting_general_activity);
        initTitle();
        initNameView();
        initPassCodeView();
        initResetView();
        findViewById(R.id.general_video).setOnClickListener(this);
        findViewById(R.id.general_hdmi).setOnClickListener(this);
        mAutoRecordLayout = findViewById(R.id.general_auto_record_layout);
        mAutoRecordSB = ((SwitchButton) findViewById(R.id.general_auto_record));
        mAutoRecordSB.setOnCheckedChangeListener(this);

		mLoopRecordTV = (TextView) findViewById(R.id.general_set_looprecord);
		mApTV = (TextView) findViewById(R.id.general_set_ap);
		mDateTimeTV = (TextView) findViewById(R.id.general_set_date_time);

		mLoopRecordTV.setOnClickListener(this);
		mDateTimeTV.setOnClickListener(this);
		mApTV.setOnClickListener(this);


    }

    private void initResetView() {
        findViewById(R.id.general_reset_tv).setOnClickListener(this);
    }

    private void initPassCodeView() {
        passCodeSB = (SwitchButton) findViewById(R.id.general_passcode_sb);
        passCodeSB.setOnCheckedChangeListener(this);
        changePassCodeTV = (TextView) findViewById(R.id.general_change_passcode_tv);
        changePassCodeTV.setOnClickListener(this);
    }

    private void initNameView() {
        nameTextView = (TextView) findViewById(R.id.setting_general_name_tv);
        findViewById(R.id.setting_general_name_rl).setOnClickListener(this);
        findViewById(R.id.setting_general_name_tv).setOnClickListener(this);
    }

    private void initTitle() {
        findViewById(R.id.left_back_iv).setOnClickListener(this);
        TextView rightTV = (TextView) findViewById(R.id.middle_title);
        rightTV.setText(R.string.setting_general);

    }

    @Override
    protected boolean upDateViewByData() {
        BoxEntity box = mbiz.getBox();
        upDateNameView(box);
        upDatePassCodeView(box);
        // When the box or its settings are null, the record rows keep their current visibility.
        NmdBoxSetting infoSetting = box == null ? null : box.getInfosetting();
        if (infoSetting != null) {
            NmdBoxRecord record = infoSetting.getRecord();
            // The date-time, auto-record, loop-record and AP rows are shown together only when a
            // non-empty root folder is set; otherwise all four are hidden.
            if (record != null && !TextUtils.isEmpty(record.getRootFold())) {
            	mDateTimeTV.setVisibility(View.VISIBLE);
                mAutoRecordLayout.setVisibility(View.VISIBLE);
                boolean checked = record.getAutoRec() == 1;
                mAutoRecordSB.setChecked(checked);
                // When checkHintDialog accepts the start-auto-recording code and the box already
                // reports auto recording on (1), that dialog is closed.
                if (checkHintDialog("biz.set.start.auto.recording")
                        && checked) {
                    hideHintDialog();
                }
                
                mLoopRecordTV.setVisibility(View.VISIBLE);
                mApTV.setVisibility(View.VISIBLE);
            } else {
            	mDateTimeTV.setVisibility(View.GONE);
            	mAutoRecordLayout.setVisibility(View.GONE);
            	
                mLoopRecordTV.setVisibility(View.GONE);
                mApTV.setVisibility(View.GONE);
            }
           
        }
        return true;
    }

    private void upDatePassCodeView(BoxEntity box) {
        if (box == null) {
            return;
        }
        NmdBoxSetting infoSetting = box.getInfosetting();
        if (infoSetting == null) {
            return;
        }
        boolean passCodeEnable = infoSetting.getPasswd().getPasswdEnable() == 1;
        passCodeSB.setChecked(passCodeEnable);

        // The change-passcode link is enabled only while the passcode switch is on.
        setEnabledChangePassCode(passCodeSB.isChecked());
    }

    private void upDateNameView(BoxEntity box) {
        if (box == null) {
            return;
        }
        nameTextView.setText(box.getBoxname());

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.left_back_iv) {
            finish();
        } else if (id == R.id.setting_general_name_rl || id == R.id.setting_general_name_tv) {
            UIHelp.goToSettingGeneralNameActivity(this, mbiz.getBoxId(), nameTextView
                    .getText().toString());
        } else if (id == R.id.general_change_passcode_tv) {
            // 2: change the passcode
            UIHelp.goToSettingGeneralPasscodeActivity(this, mbiz.getBoxId(),
                    2);
        } else if (id == R.id.general_reset_tv) {
            UIHelp.goToSettingGeneralResetActivity(this, mbiz.getBoxId());
        } else if (id == R.id.general_video) {
            UIHelp.goToSettingGeneralVedioActivity(this, mbiz.getBoxId());
        } else if (id == R.id.general_hdmi) {// no HDMI settings page yet
        }else if (id == R.id.general_set_looprecord) {
			UIHelp.goToSettingRecordConfActivity(this,mbiz.getBoxId());
		}else if (id == R.id.general_set_ap) {
			UIHelp.goToSettingApActivity(this,mbiz.getBoxId());
		}else if (id == R.id.general_set_date_time) {
			UIHelp.goToSettingGeneralDateActivity(this, mbiz.getBoxId());
		}
    }

    @Override
    public void onCheckedChanged(SwitchButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        if (id == R.id.general_passcode_sb) {
            // 1: turn the passcode on, 0: turn it off
            int type = 0;
            if (isChecked) {
                type = 1;
            } else {
                type = 0;
            }
            UIHelp.goToSettingGeneralPasscodeActivity(this, mbiz.getBoxId(), type);
            // The link follows the new switch state at once, without waiting for the passcode
            // screen.
            setEnabledChangePassCode(isChecked);
        } else if (id == R.id.general_auto_record) {
            mAutoRecordSB.setChecked(!isChecked);  //此处的按下延时到开关打开或关闭成功之后 （开启需要询问后确定 ，关闭 则是事后确认恢复开启）
            // isChecked still holds the state the user asked for. On calls openAutoRecording, and
            // the start-auto-recording dialog's confirm in case 1007 then calls
            // setAutoRecording(1). Off calls setAutoRecording(0) directly.
            if (isChecked) {
                mbiz.openAutoRecording();
            } else {
                mbiz.setAutoRecording(0);
            }
        } 
    }

    @Override
    public boolean handleMessage(Message msg) {
        HintDialogBean dialogBean = null;
        switch (msg.what) {
            case BizSettingBase.MSG_SETTING_RESULT_ERROR: {
                // After a failure toast built from arg2, the views are redrawn from the stored box
                // data.
                setDeviceFailToast(msg.arg2);
                upDateViewByData();
                return true;
            }
            case BizSettingBase.MSG_SETTING_RESULT_SUCCESS: {
                // Only successes with arg1 34 flip the auto-record switch; every other success is
                // consumed without change.
                if (msg.arg1 == 34 && mAutoRecordSB != null) {
                    mAutoRecordSB.setChecked(!mAutoRecordSB.isChecked());  //设置成功，这里同步成功后的check值
                }
                return true;
            }

            // A 1007 with a different dialog code falls into the 1008 case and then the default,
            // so super.handleMessage still receives it.
            case 1007: {
                dialogBean = (HintDialogBean) (msg.getData()
                        .getSerializable("key.hint.dialog.bean"));
                if (dialogBean != null
                        && "biz.set.start.auto.recording".equals(dialogBean.getCode())) {
                    mbiz.setAutoRecording(1);
                    return true;
                }
            }
            case 1008: {
                dialogBean = (HintDialogBean) (msg.getData()
                        .getSerializable("key.hint.dialog.bean"));
                if (dialogBean != null
                        && "biz.set.start.auto.recording".equals(dialogBean.getCode())) {
                    // Cancelling the start dialog redraws from the stored data, which keeps the
                    // switch in the state the box reports.
                    upDateViewByData();
                    return true;
                }
            }
            default:
                break;
        }

        return super.handleMessage(msg);
    }

    @Override
    protected void onResume() {
        mbiz.onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Pause and resume reach the biz before super; onDestroy also releases the biz first.
        mbiz.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mbiz.onDestroy();
        super.onDestroy();
    }

    public void setEnabledChangePassCode(boolean isEnabled) {
        if (isEnabled) {
            changePassCodeTV.setEnabled(true);
            // setCompoundDrawables draws using the drawable's own bounds, so the bounds are set to
            // its minimum size first; the disabled state removes the arrow.
            Drawable drawable = getResources().getDrawable(R.drawable.setting_arrow);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            changePassCodeTV.setCompoundDrawables(null, null, drawable, null);
        } else {
            changePassCodeTV.setEnabled(false);
            changePassCodeTV.setCompoundDrawables(null, null, null, null);
        }
    }
}
