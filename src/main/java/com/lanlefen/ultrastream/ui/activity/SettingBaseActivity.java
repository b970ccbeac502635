/*
 * Base page for screens that work on one device, named by the "id" extra. On each resume it loads
 * the device record from BoxDao. If authentication failed or settings are forbidden it posts a
 * message that sends the user to the main page; otherwise it requests a lock through LockManager,
 * which onPause releases. Lock results, offline messages and status-change messages all lead to
 * goToMainActivity, which only sets maskFinish while the page is paused so that the next onResume
 * makes the jump. Subclasses provide upDateViewByData, which runs after a successful lock while
 * reloadView is set, and can clear needLocked, needCheckAuth, canUnLock or isSettingsUI to skip
 * those steps.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.streamsdk.api.StreamNetCallBack;
import com.lanlefen.streamsdk.bean.boxstatus.BoxStatus;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.dao.BoxDao;
import com.lanlefen.ultrastream.db.entity.BoxEntity;
import com.lanlefen.ultrastream.manager.LockManager;
import com.lanlefen.ultrastream.ui.view.dialog.HintDialogBean;
import com.lanlefen.ultrastream.utils.AndroidBug5497Workaround;
import com.lanlefen.ultrastream.utils.UIHelp;
import com.lanlefen.ultrastream.ui.biz.BizSettingBase;

/**
 * 所有需要操作设备信息的页面的基类
 * 
 */
public abstract class SettingBaseActivity extends BaseActivity {
	protected boolean needLocked = true;// 默认需要锁定
	/**
	 * Delay in milliseconds passed to LockManager.unLock in onPause.
	 */
	protected long unlockTime = 1000;
	protected boolean needCheckAuth = true;// 默认需要检验是否通过认证
	protected String boxId = "";
	protected boolean canUnLock = true;// 默认可解锁
	protected boolean maskFinish = false;// 暂停时需要返回主页则为true
	protected boolean isFirst = true;// 首次加载标记，供子类区分首次与后续的数据刷新
	protected boolean isResumed = false;
	/**
	 * Lock type read from LockManager after the last successful lock and passed back into
	 * lockDelay on the next lock; it stays -1 until a lock succeeds.
	 */
	private int lastLockType = -1;
	protected AndroidBug5497Workaround keyboardInstance;
	/**
	 * When false, a box whose infosetting has isSettings == 1 is still locked rather than sent
	 * back to the main page.
	 */
	protected boolean isSettingsUI = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A recreated page takes the id from the saved state written in onSaveInstanceState
		// instead of the intent; boxId is set before super.onCreate, so any code reached from
		// there already sees it.
		if (savedInstanceState != null) {
			boxId = savedInstanceState.getString("id");
		} else {
			if (getIntent() != null) {
				boxId = getIntent().getStringExtra("id");
			}
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (maskFinish) {// 暂停期间已要求返回主页，恢复时再执行跳转
			goToMainActivity("");
			return;
		}
		isResumed = true;
		// With no box id, or no stored entity for it, nothing is checked and no lock is taken.
		if (TextUtils.isEmpty(boxId)) {
			return;
		}
		BoxEntity boxEntity = BoxDao.getDao().getEntityById(boxId);

		// The checks run in order: auth status 0 comes first, then the settings flag, and only a
		// box that passes both is locked. The first two post message 1108 with arg1 1 or 2 and
		// arg2 0 or 1 instead of leaving at once.
		if (boxEntity == null) {
			return;
		} else if (needCheckAuth && boxEntity.getAuthStatus() == 0) {
			LogUtil.d("MSG_SETTING_CHECK_CHANGE--> auth fail....");
			sendHandleMessage(1108, 1, 0,
					boxEntity.getBoxname());
		} else if (isSettingsUI
				&& boxEntity.getInfosetting() != null
				&& boxEntity.getInfosetting().getIsSettings() == 1) {
			LogUtil.d("MSG_SETTING_CHECK_CHANGE--> setting invisiable....");
			sendHandleMessage(1108, 2, 1,
					boxEntity.getBoxname());
		} else {
			lock(boxEntity);
		}

	}

	/**
	 * 需要加锁时对设备进行加锁
	 */
	private void lock(BoxEntity boxEntity) {
		if (needLocked) {// 需要加锁
			final String boxId = boxEntity.getId();
			final String name = boxEntity.getBoxname();
			// An offline box shows the cancellable connect dialog and gets a 2000 ms lock delay
			// instead of 500 ms.
			if (boxEntity.isOffline()) {
				showConnectDevice();
			}
			// Drops any pending offline message before a new lock request is made.
			bizHandler.removeMessages(BizSettingBase.MSG_SETTING_OFFLINE);
			LockManager.getInstance().lockDelay(boxId,
					new StreamNetCallBack.OnSetListener() {
						@Override
						public void OnSet(int arg0, String boxId, int arg1,
								String arg2) {
							// The connect dialog is closed whatever status comes back.
							if (checkHintDialog("connect.device")) {
								hideHintDialog();
							}
							LogUtil.localLog("lockdevice/unlockdevice what:" + arg0 + " boxID:" + boxId + " status:"
									+ arg1);
							// Statuses -2 and -1005 and every other non-zero status leave for the
							// main page. Only 0 keeps the page: it records the lock type and, if
							// reloadView is still set, stores the result of upDateViewByData as
							// the new reloadView.
							if (arg1 == -2) {// 设备正被使用
								LogUtil.showToast(
										SettingBaseActivity.this,
										getString(R.string.device_in_use));
								goToMainActivity("");
							} else if (arg1 == 0) {
								lastLockType = LockManager.getInstance()
										.getLockType();
								if (reloadView) {// 强制加载界面，避免未加锁之前的网络请求，数据已经更改但是界面未收到通知。
									reloadView = upDateViewByData();
								}
							} else if (arg1 == -1005) {
								goToMainActivity(String.format(
										getString(R.string.device_disconnected),
										name));
							} else {
								LogUtil.showToast(
										SettingBaseActivity.this,
										getString(R.string.device_lock_error));
								goToMainActivity("");// 异常
							}
						}
					}, boxEntity.isOffline() ? 2000 : 500, lastLockType);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case BizSettingBase.MSG_SETTING_OFFLINE:
			goToMainActivity(String.format(
					getString(R.string.device_disconnected), msg.obj));
			return true;
		case BizSettingBase.MSG_SETTING_CHECK_CHANGE:// 在lock之前执行
			// A paused page ignores these checks, because the next onResume runs the same checks
			// again.
			if (isPause) {
				return true;
			}
			// arg1 1 with arg2 0 means failed authentication and arg1 2 with arg2 1 means settings
			// are forbidden, matching the values onResume posts.
			if (msg.arg1 == 1) {
				if (msg.arg2 == 0 && needCheckAuth) {
					goToMainActivity(String.format(
							getString(R.string.device_password_fail), (String) msg.obj));
				}
			} else if (msg.arg1 == 2) {
				if (msg.arg2 == 1 && isSettingsUI) {
					goToMainActivity(String.format(
							getString(R.string.setting_is_forbidden), (String) msg.obj));
				}
			}
			return true;
		case BizSettingBase.MSG_SETTING_CHEK_BOXSTATUS:
			if (isPause) {
				return true;
			} else {
				BoxEntity boxEntity = BoxDao.getDao().getEntityById(
						getIntent().getStringExtra("id"));
				if (boxEntity == null) {
					return true;
				}
				// A box whose status counts as first access leaves all of its pages; any other
				// status takes the lock again.
				if (BoxStatus.isFirst(boxEntity.getStatus())) {// 是第一次访问 退出该设备所有页面去首页
					goToMainActivity("");
				} else {
					lock(boxEntity);
				}
				return true;
			}
		// Message 1008 carries a HintDialogBean. Only the connect dialog's code is handled: it
		// cancels the pending connect and leaves. Any other dialog returns false.
		case 1008:
			HintDialogBean hintBean = (HintDialogBean) msg.getData()
					.getSerializable("key.hint.dialog.bean");
			if (hintBean != null) {
				if ("connect.device".equals(hintBean
						.getCode())) {
					LockManager.getInstance().cancleConnect();
					hideHintDialog();
					finish();
					// 退出该设备去首页
					goToMainActivity("");
					return true;
				}
			}
			return false;
		case BizSettingBase.MSG_SETTING_RESULT_ERROR:// 操作失败
			setDeviceFailToast(msg.arg2);
			return true;
		case BizSettingBase.MSG_STATUS_CHANNGED:
			// arg1 3, 4 or 5 leaves with a reboot, reset or update message that names the device,
			// and other codes do nothing. A paused page or a missing name leaves with no message.
			if (!isPause && !TextUtils.isEmpty((String) msg.obj)) {
				switch (msg.arg1) {
				case 3:
					goToMainActivity(String.format(
							getString(R.string.device_rebooted_by_others),
							(String) msg.obj));
					break;
				case 4:
					goToMainActivity(String.format(
							getString(R.string.device_reseted_byother),
							(String) msg.obj));
					break;
				case 5:
					goToMainActivity(String.format(
							getString(R.string.device_in_updateing),
							(String) msg.obj));
					break;
				default:
					break;
				}
			} else {
				goToMainActivity("");
			}
			return true;
		default:
			return false;
		}
	}

	@Override
	public void handleNetWork(int state) {
		LogUtil.d(state + "");
		// Any network state other than 1001 sends the page to the main page.
		if (state != 1001) {
			goToMainActivity("");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unlocks only when this page takes locks and the subclass allows release.
		if (needLocked && canUnLock) {
			LockManager.getInstance().unLock(unlockTime);
		}
	}

	@Override
	protected void onDestroy() {
		// The keyboard listener is removed before super.onDestroy and the reference is dropped.
		if (keyboardInstance != null) {
			keyboardInstance.removeKeyBoardListener();
			keyboardInstance = null;
		}
		super.onDestroy();
		isResumed = false;
	}

	private void showConnectDevice() {
		HintDialogBean bean = new HintDialogBean(
				"connect.device", "",
				getString(R.string.connect_device));
		bean.setDrawRes(R.drawable.n_wait_loading);
		bean.setSpeed(1000);
		bean.setNo(getString(R.string.cancel));
		bean.setYes("");
		showHintDialog(bean);
	}

	private void sendHandleMessage(int what, int arg1, int arg2, String str) {
		// Pending messages with the same what are removed first, so only the latest check result
		// stays queued; a zero delay still goes through the handler queue rather than running
		// inline.
		getHandler().removeMessages(what);
		Message message = new Message();
		message.what = what;
		message.arg1 = arg1;
		message.arg2 = arg2;
		message.obj = str;
		getHandler().sendMessageDelayed(message, 0);
	}

	/**
	 * 返回主页；页面暂停时只做标记，待onResume时再跳转。
	 */
	protected void goToMainActivity(String boxName) {
		if (!isPause) {
			// The device id comes from the intent extra, not from boxId.
			UIHelp.goToMainActivity(this, boxName,
					getIntent().getStringExtra("id"));// 连接异常时需要退出本页面
		} else {
			maskFinish = true;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that onCreate can read the id back after recreation.
		outState.putString("id", boxId);
	}

	protected void setDeviceFailToast(int infoId) {
		// infoId is shown in parentheses after the failure text; for example, 5 gives the error
		// string followed by "(5)".
		LogUtil.showToast(SettingBaseActivity.this,
				(getString(R.string.setting_toast_error) + "(" + infoId + ")"));
	}

	protected void setDeviceSuccessToast() {
		LogUtil.showToast(SettingBaseActivity.this,
				(getString(R.string.setting_toast_success)));
	}

}
