/*
 * Shows and edits the device's date settings: the auto-time switch, the time zone and the current
 * date/time. upDateViewByData refreshes the views from the biz object's NmdBoxDate and schedules
 * the next MSG_GET_SETTING_TIME poll. handleMessage answers that poll by requesting settings from
 * StreamNet and rescheduling, so the clock keeps updating while the screen is not paused. Every
 * user change is written into modifyDate and saved through the biz object. onPause removes any
 * pending poll.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lanlefen.nlib.utils.DateUtil;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.nlib.view.SwitchButton;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxDate;
import com.lanlefen.streamsdk.biz.net.StreamNet;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.SelectBean;
import com.lanlefen.ultrastream.ui.biz.BizSettingGeneralDate;
import com.lanlefen.ultrastream.utils.UIHelp;

import java.util.Calendar;
import java.util.TimeZone;

public class SettingGeneralDateActivity extends SettingBaseActivity implements
		View.OnClickListener, SwitchButton.OnCheckedChangeListener {

	/**
	 * Serves both as a handler message code and as the request code for the time-zone select
	 * activity.
	 */
	private static final int MSG_MODIFY_DEVICE_DATE = 2000;// 修改设备时间
	private static final int MSG_GET_SETTING_TIME = 2001;// 获取设备当前时间
	private BizSettingGeneralDate mbiz;
	private TextView timeZoneTv;
	private TextView DATTv;
	private SwitchButton autoTimeSB;

	private NmdBoxDate modifyDate;
	/**
	 * Starts true so the first refresh is not taken as a manual-to-auto switch.
	 */
	private boolean lastIsAutoTime = true;

	@Override
	protected void initData() {
		mbiz = new BizSettingGeneralDate(this);
	}

	@Override
	protected void initView() {
		setContentView(R.layout.setting_general_data_activity);
		initTitle();
		initAutoTime();
		initTimeZone();
		initDateTime();
	}

	private void initAutoTime() {
		autoTimeSB = (SwitchButton) findViewById(R.id.general_setting_autotime_sb);
		autoTimeSB.setOnCheckedChangeListener(this);
	}

	private void initTimeZone() {
		timeZoneTv = (TextView) findViewById(R.id.setting_data_time_zone_tv);
		timeZoneTv.setOnClickListener(this);
	}

	private void initDateTime() {
		DATTv = (TextView) findViewById(R.id.setting_data_dat_tv);
		DATTv.setOnClickListener(this);
	}

	private void initTitle() {
		findViewById(R.id.left_back_iv).setOnClickListener(this);
		((TextView) findViewById(R.id.middle_title))
				.setText(R.string.setting_general_date_time);
	}

	@Override
	protected boolean upDateViewByData() {
		modifyDate = mbiz.getNmdBoxDate();
		boolean isAutoTime = modifyDate.isAutoTime();
		if (isAutoTime) {
			// With auto time on, the manual time picker has no use, so it is dismissed.
			mbiz.dismissTimeSelDialog();
		}
		autoTimeSB.setChecked(isAutoTime);
		DATTv.setEnabled(!autoTimeSB.isChecked());
		timeZoneTv.setText(modifyDate.getTimeZone());
		DATTv.setText(modifyDate.getCurrentTimeDisplayStr());
		int[] currentTimeArray = modifyDate.getCurrentTimeArray();
		// The last array element is read as seconds, so short or missing arrays schedule no poll.
		if (null != currentTimeArray && currentTimeArray.length > 5) {
			// A switch from manual to auto starts a fast poll: a 4000 ms message flagged true,
			// with count set to 5 further fast polls.
			if (isAutoTime && !lastIsAutoTime) {
				LogUtil.localLog(" auto time change, so send "
						+ "get_setting_time" + " handler");
				mbiz.sendGetCurrentTimeMsg(4000, true);
				count = 5;
			} else if (count == 0) {
				int sec = currentTimeArray[currentTimeArray.length - 1];
				int delay = 60 * 1000 - sec * 1000;
				LogUtil.localLog("delay:" + delay + " sec:" + sec);
				if (delay <= 0 || delay >= 15 * 1000) {
					mbiz.sendGetCurrentTimeMsg(15 * 1000);
				} else {
					mbiz.sendGetCurrentTimeMsg(delay);
				}
			} else if (count > 0) {
				// During fast polling, a poll is scheduled only if none is pending, so polls do
				// not stack up.
				if (!getHandler().hasMessages(MSG_GET_SETTING_TIME)) {
					mbiz.sendGetCurrentTimeMsg(4000, true);
					LogUtil.localLog("count " + count
							+ " , and has get_setting_time handler");
				}
			}
		}
		// Remembered so the next refresh can detect an off-to-on change.
		lastIsAutoTime = isAutoTime;
		return true;
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_MODIFY_DEVICE_DATE:
			// The picked Calendar is stored to the second but shown only to the minute.
			Bundle data = msg.getData();
			Calendar c = (Calendar) data
					.getSerializable("key.set.device.date&time");
			String formatString = DateUtil.calendar2DateString(c,
					"yyyy-MM-dd HH:mm:ss");
			DATTv.setText(DateUtil.calendar2DateString(c, "yyyy/MM/dd HH:mm"));
			modifyDate.setCurrentTime(formatString);
			mbiz.save(modifyDate);
			break;
		case MSG_GET_SETTING_TIME:
			// While paused, no request is sent and no further poll is scheduled.
			if (!isPause) {
				StreamNet.getInstance().getSettings(mbiz.getOnlineIp());
				// msg.obj carries the fast flag. With count 5, five more 4-second polls run, then
				// the cadence drops to 15 s.
				if ((Boolean) msg.obj && count > 0) {
					mbiz.sendGetCurrentTimeMsg(4000, true);
					count--;
				} else {
					count = 0;
					mbiz.sendGetCurrentTimeMsg(15 * 1000);
				}
			}
			break;
		default:
			return super.handleMessage(msg);
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_back_iv:
			finish();
			break;
		case R.id.setting_data_time_zone_tv:
			UIHelp.goToSelectActivityForResult(this, MSG_MODIFY_DEVICE_DATE,
					new SelectBean(0, timeZoneTv.getText().toString(),
							timeZoneTv.getText().toString()), mbiz.getBoxId());
			break;
		case R.id.setting_data_dat_tv:
			mbiz.selectTime(modifyDate);
			break;
		}
	}

	/**
	 * Number of fast 4-second polls still left.
	 */
	private int count;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case MSG_MODIFY_DEVICE_DATE:
			if (null == data.getExtras()) {
				break;
			}
			SelectBean selectBean = (SelectBean) data.getExtras()
					.getSerializable("key_login_result_data");
			// The old zone is captured before it is overwritten, so the current time can be
			// converted.
			TimeZone oldTimeZone = TimeZone.getTimeZone(modifyDate
					.getTimeZone());
			String timeZone = "";
			if (selectBean != null) {
				timeZone = selectBean.getName();
			}
			// When no bean comes back, an empty zone is shown and saved.
			timeZoneTv.setText(timeZone);
			modifyDate.setTimeZone(timeZoneTv.getText().toString());
			// With manual time, the stored wall time is parsed in the old zone and reformatted in
			// the new one, keeping the same instant. For example, 12:00 in GMT becomes 20:00 in
			// GMT+08:00.
			if (!TextUtils.isEmpty(timeZone) && !autoTimeSB.isChecked()) {
				TimeZone selectedTimeZone = TimeZone.getTimeZone(timeZone);
				long ms = DateUtil.formatString2TimeMs(
						modifyDate.getCurrentTime(), "yyyy-MM-dd HH:mm:ss",
						oldTimeZone);
				String formatString = DateUtil.timeMs2FormatString(ms,
						"yyyy-MM-dd HH:mm:ss", selectedTimeZone);
				modifyDate.setCurrentTime(formatString);
				DATTv.setText(DateUtil.timeMs2FormatString(ms,
						"yyyy/MM/dd HH:mm", selectedTimeZone));
			}
			mbiz.save(modifyDate);
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mbiz.onResume();
		StreamNet.getInstance().getSettings(mbiz.getOnlineIp());
	}

	@Override
	protected void onPause() {
		super.onPause();
		mbiz.onPause();
		// Stops polling while the screen is not visible.
		mbiz.removeGetCurrentTimeMsg();
	}

	@Override
	public void onPauseActivityIsFinishing() {
		super.onPauseActivityIsFinishing();
		mbiz.onPauseActivityIsFinishing();
		modifyDate = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mbiz.onDestroy();
		modifyDate = null;
	}

	@Override
	public void onCheckedChanged(SwitchButton sb, boolean isChecked) {
		switch (sb.getId()) {
		case R.id.general_setting_autotime_sb:
			// The manual date row is enabled only while auto time is off, and the change is saved
			// at once.
			DATTv.setEnabled(!isChecked);
			modifyDate.setAutoTime(isChecked ? 1 : 0);
			mbiz.save(modifyDate);
			break;
		}
	}
}
