/*
 * Runs a disk performance test on the box's USB drive through StreamNet and reports progress and
 * failures on screen. startTest checks the cached disk status and free space with checkTest, posts
 * a start message, and then requests the test with rateDiskTestListener attached. Each progress
 * reply is passed to the handler as MSG_USB_TEST_RAW_SPEED. stopTest sets isMyCancleTest, so the
 * later interrupted result closes the screen instead of warning that someone else cancelled the
 * test. Both listeners are detached and set to null when the activity is finishing.
 */
package com.lanlefen.ultrastream.ui.biz;

import android.content.IntentFilter;
import android.os.Message;

import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.streamsdk.api.StreamNetCallBack;
import com.lanlefen.streamsdk.bean.boxrate.NmdRateDiskTest;
import com.lanlefen.streamsdk.bean.boxstatus.BoxStatus;
import com.lanlefen.streamsdk.bean.boxstatus.NmdBoxStatus;
import com.lanlefen.streamsdk.bean.boxstatus.NmdDisk;
import com.lanlefen.streamsdk.biz.net.StreamNet;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.entity.BoxEntity;
import com.lanlefen.ultrastream.ui.activity.BaseActivity;
import com.lanlefen.ultrastream.ui.view.dialog.HintDialogBean;

/**
 * 设置-->USB性能测试
 */

public class BizSettingUSBTest extends BizSettingBase {
	public static final String DIALOG_CODE_USB_TEST_FAIL = "dialog_code_usb_test_fail";
	public static final String DIALOG_CODE_USB_TEST_CANCLE = "dialog_code_usb_test_cancle";
	public static final int MSG_USB_TEST_RAW_SPEED = 2000;
	public static final int MSG_USB_TEST_RAW_START = 2001;

	/**
	 * True from the user's stop request until its outcome. It is reset when the stop request
	 * cannot be sent, when the stop reply is not a success, or when the interrupted result has
	 * been handled.
	 */
	public boolean isMyCancleTest=false;

	public BizSettingUSBTest(BaseActivity context) {
		super(context);
	}

	@Override
	public IntentFilter getLocalFilter() {
		IntentFilter localFilter=super.getLocalFilter();
		// Adds the disk-status broadcast to the base filter so disk changes reach this screen.
		localFilter.addAction("com.lanlefen.streambox.status_disk_channged");
		return localFilter;
	}

	public void startTest() {
		BoxEntity entity = getBoxEntityCache();
		// On failure checkTest has already shown its own warning, so returning is enough.
		if (!checkTest(entity)) {
			return;
		}
		mHandler.sendEmptyMessage(MSG_USB_TEST_RAW_START);

		StreamNet.getInstance().startDiskTest(getOnlineIp(), getSN(), rateDiskTestListener);
	}

	public void stopTest() {
		// The wait dialog and the flag are set before the request. If stopDiskTest returns false,
		// the request never left, so both are undone and a later interruption counts as external.
		showWaitDialog(getString(R.string.setting_loading));
		isMyCancleTest=true;
		// The stop listener is registered before sending so that an early reply is not lost.
		StreamNet.getInstance().setOnStopDiskTestListener(stopDiskTestListener);
		if (!StreamNet.getInstance().stopDiskTest(getOnlineIp())) {
			hideWaitDialog();
			isMyCancleTest=false;
		}
	}

	private StreamNetCallBack.OnRateDiskTestListener rateDiskTestListener = new StreamNetCallBack.OnRateDiskTestListener() {
		@Override
		public void OnRateDiskTest(int what, String ip ,NmdRateDiskTest nmdRateDiskTest, String sn) {
			if (checkIpAndSN(ip, sn)) {
				// Following the inline notes: 0 means written, 2 means in progress, 5 interrupted,
				// -9 busy and -16 no space. Code 4 shows the low-space warning, and code 1 is
				// ignored.
				switch (nmdRateDiskTest.getDiskTest_Result()) {
                    case 0: {//写成功
                        // Forcing 100 makes sendRAWSpeedMessage drop queued progress messages
                        // before posting the final one.
                        nmdRateDiskTest.setDiskTest_Percent(100);
                        sendRAWSpeedMessage(nmdRateDiskTest);
                    }break;
                    case 1: {
                    }break;
                    case 2: {//测试中
                        sendRAWSpeedMessage(nmdRateDiskTest);
                    }break;
                    case 5: {//被中断
                        // An interruption the user did not ask for gets a warning. One the user
                        // did ask for clears the flag and closes the screen.
                        if(!isMyCancleTest){
                            showTestCancleByOthers();
                        }else{
							isMyCancleTest=false;
                            finishSelf(0);
                        }
                    }
                    break;
                    case -9: {//忙碌

                    	// The busy reason is read from the cached box status and checked in this
                    	// order: USB format, SD format, recording, disk test, and otherwise a
                    	// generic message.
                    	NmdBoxStatus status=getBoxEntityCache().getInfostatus();
                        if (BoxStatus.isFormatUsb(status.getStatus())) {//格式化USB
                            showTestWorning(R.string.start_record_errbusy_title, R.string.setting_format_retrepeat_content);
                        }else if (BoxStatus.isFormatSD(status.getStatus())) {//格式化SD
                            showTestWorning(R.string.start_record_errbusy_title, R.string.setting_sd_maybe_formatting);
                        } else if (BoxStatus.isRecord(status.getStatus())) {//录制中
                            showTestWorning(R.string.start_record_errbusy_title, R.string.start_record_errbusy_content);
                        } else if (BoxStatus.isDiskTest(status.getStatus())) {//测试中
                            showTestWorning(R.string.usb_test_errbusy_title, R.string.usb_test_errbusy_content);
                        } else {//其他
                            showTestWorning(R.string.usb_test_errbusy_title, R.string.setting_format_errbusy_content);
                        }
                    }
                    break;
                    case -16:{//空间不足
                        showTestWorning(R.string.err_no_space_title, R.string.start_record_errnospace_content);
                    }break;
                    case 4: {
                        showTestWorning(R.string.low_space_title, R.string.usb_drive_performance_start_test_not_enough_space);
                    }break;
                    default: {//其他
                        // checkTest runs again here. If the disk state explains the failure, its
                        // warning is shown and the generic one is skipped. Otherwise the generic
                        // warning appears and error 113 is reported with the result code.
                        if(!checkTest(getBoxEntityCache())){//检测
                            return;
                        }
                        showTestWorning(R.string.setting_error, R.string.usb_drive_performance_start_test_fail); //usb开启测试失败
                        sendMessageNetResultError(113, nmdRateDiskTest.getDiskTest_Result());
                    }
                    break;
                }
			}
		}
	};

	private StreamNetCallBack.OnSetListener stopDiskTestListener = new StreamNetCallBack.OnSetListener() {
		@Override
		public void OnSet(int what, String ip, int value, String sn) {
			if (checkIpAndSN(ip, sn)) {
				LogUtil.localLog(" ip:" + ip + " sn:" + sn + " what:" + what + " status:" + value);
				// Only value 0 together with what 114 counts as a successful stop. Any other
				// matching reply clears the flag, so a later interruption would be reported as
				// caused by someone else.
				if (value == 0 && (what == 114)) {// 停止成功
					finishSelf(0);
				}else{
					isMyCancleTest=false;
				}
				// The wait dialog is hidden after every matching reply, whether the stop succeeded
				// or not.
				hideWaitDialog();
			}
		}
	};

	@Override
	public void onPauseActivityIsFinishing() {
		super.onPauseActivityIsFinishing();
		// Both StreamNet registrations are cleared before the fields are set to null, so no reply
		// reaches this object after the screen finishes.
		StreamNet.getInstance().setOnRateDiskTestListener(null);
		StreamNet.getInstance().setOnStopDiskTestListener(null);
		stopDiskTestListener = null;
		rateDiskTestListener = null;
	}

	/**
	 * 发送磁盘相关信息
	 */
	private void sendRAWSpeedMessage(NmdRateDiskTest nmdRateDiskTest) {
		if(mHandler==null||nmdRateDiskTest==null){
			return;
		}
		// On completion, pending progress messages are removed so that an older, lower percentage
		// is not delivered after the 100 percent one.
		if(nmdRateDiskTest.getDiskTest_Percent()==100){
			mHandler.removeMessages(MSG_USB_TEST_RAW_SPEED);
		}

		Message msg = new Message();
		msg.what = MSG_USB_TEST_RAW_SPEED;
		Object object = nmdRateDiskTest;
		msg.obj = object;
		mHandler.sendMessage(msg);
	}

	/**
	 * Checks run in this order: disk status 0, 6 and 4 (the USB drive removed, unavailable, and
	 * test-start failure messages), then free size 0 for no space and below 204800 for low space.
	 * For example, a free size of 100000 shows the low-space warning and returns false. The
	 * entity, its status and its disk must all be non-null.
	 */
	public boolean checkTest(BoxEntity entity){

		NmdBoxStatus status=entity.getInfostatus();
		NmdDisk disk=status.getDisk();
		int dStatus=disk.getDiskStatus();
		if (dStatus == 0) {
			showTestWorning(R.string.setting_error, R.string.remote_record_worning_usb_isremove);
			return false;
		}
		if(dStatus == 6) {
			showTestWorning(R.string.setting_error, R.string.usb_drive_unavailable);
			return false;
		}

		if(dStatus ==4){
			showTestWorning(R.string.setting_error, R.string.usb_drive_performance_start_test_fail);
			return false;
		}
		if(disk.getFreeSize() ==0){//无空间
			showTestWorning(R.string.err_no_space_title, R.string.start_record_errnospace_content);
			return false;
		}else if(disk.getFreeSize() <204800L){//空间不足
			showTestWorning(R.string.low_space_title, R.string.usb_drive_performance_start_test_not_enough_space);
			return false;
		}
		return true;
	}

	/**
	 * An empty yes label leaves only the done button. The warning style is used, and every failure
	 * shares the DIALOG_CODE_USB_TEST_FAIL code.
	 */
	private void showTestWorning(int title,int content){
		HintDialogBean bean=new HintDialogBean(DIALOG_CODE_USB_TEST_FAIL,getString(title),getString(content));
		bean.setYes("");
		bean.setNo(getString(R.string.dialog_done));
		bean.setWarning(true);
		showHintDialog(bean);
	}

	/**
	 * Uses the same dialog code as failures, but without the warning style.
	 */
	private void showTestCancleByOthers(){
		HintDialogBean bean=new HintDialogBean(DIALOG_CODE_USB_TEST_FAIL,getString(R.string.setting_warning),getString(R.string.performance_test_cancel_by_others));
		bean.setYes("");
		bean.setNo(getString(R.string.dialog_done));
		showHintDialog(bean);
	}

	/**
	 * Uses DIALOG_CODE_USB_TEST_CANCLE so the screen can tell the user's cancel confirmation apart
	 * from failure notices.
	 */
	public void showCancleTestingWarning() {
		HintDialogBean hintBean=new HintDialogBean(DIALOG_CODE_USB_TEST_CANCLE,getString(R.string.setting_warning),getString(R.string.performance_testing_cancel_tip));
		hintBean.setNo(getString(R.string.setting_close));
		hintBean.setYes(getString(R.string.setting_confirm));
		showHintDialog(hintBean);

	}
}
