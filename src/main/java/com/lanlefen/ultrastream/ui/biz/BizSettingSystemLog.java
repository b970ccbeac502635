/*
 * Backs a system-log settings screen with simulated operations. Delete, refresh and load never
 * call the network; each finishes by posting a delayed handler message, and the refresh and
 * loading lists are built in memory. selectedMsgIds holds the ids of the pending delete. Deleting
 * a single id asks for confirmation first, while deleting a list starts right away.
 */
package com.lanlefen.ultrastream.ui.biz;

import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.SystemLogMsgBean;
import com.lanlefen.ultrastream.ui.activity.BaseActivity;
import com.lanlefen.ultrastream.ui.view.dialog.HintDialogBean;

import java.util.ArrayList;

/**
 * 设置-->系统日志
 */

public class BizSettingSystemLog extends BizSettingBase {
	public static final String DELETE_SYSTEM_LOG = "biz.set.delete.system.log";
	public static final int MSG_REFRESH_SUCCESS = 2002;
	public static final int MSG_REFRESH_FAIL = 2003;
	public static final int MSG_HIDE_REFRESH_COUNT = 2001;
	public static final int MSG_LOADING_SUCCESS = 2102;
	public static final int MSG_LOADING_FAIL = 2203;//初始化加载失败
	public static final int MSG_SHOW_LOADING_COUNT = 2100;
	public static final int MSG_HIDE_LOADING_COUNT = 2101;
	public static final int MSG_DELETE_SUCCESS = 2300;
	public static final int MSG_DELETE_SUCCESS_FAIL = 2301;
	/**
	 * A public shared list that each delete call replaces in place. getDeletedMsgIds returns this
	 * same object, not a copy.
	 */
	public ArrayList<Long> selectedMsgIds=new ArrayList<>();
	public BizSettingSystemLog(BaseActivity context) {
		super(context);
	}

	public void delete(ArrayList<Long> ids) {
		// The list is cleared first so ids from an earlier selection do not carry over.
		this.selectedMsgIds.clear();
		this.selectedMsgIds.addAll(ids);
		delete();
	}

	public void delete(){
		// Shows the wait dialog, then reports success after 1 s without deleting anything here.
		// mHandler must not be null, because unlike getRefreshCount this does not check it.
		showWaitDialog(getString(R.string.delete_log_loading));
		mHandler.sendEmptyMessageDelayed(MSG_DELETE_SUCCESS,1000);
	}

	/**
	 * Stores the id and opens the DELETE_SYSTEM_LOG confirmation; delete() has to follow once the
	 * user confirms.
	 */
	public void delete(long id) {
		this.selectedMsgIds.clear();
		this.selectedMsgIds.add(id);
		showHintDialog(new HintDialogBean(DELETE_SYSTEM_LOG,getString(R.string.setting_warning),getString(R.string.delete_log)));
	}

	public ArrayList<Long> getDeletedMsgIds() {
		return selectedMsgIds;
	}

	/**
	 * 测试数据
	 */
	public ArrayList<SystemLogMsgBean> getRefreshSystemLogMsgBeans() {
		ArrayList<SystemLogMsgBean> list = new ArrayList<>();
		// Ids are the current millis plus offsets 0 to 4, so one call gives five distinct ids;
		// with baseId 1000 they are 1000 through 1004. Two calls in the same millisecond would
		// produce the same ids.
		long baseId = System.currentTimeMillis();
		list.add(new SystemLogMsgBean(baseId, 1001, System.currentTimeMillis(), baseId + "Refresh0", true));
		list.add(new SystemLogMsgBean(baseId + 1, 2002, System.currentTimeMillis(), baseId + "Refresh1", true));
		list.add(new SystemLogMsgBean(baseId + 2, 2001, System.currentTimeMillis(), baseId + "Refresh2", true));
		list.add(new SystemLogMsgBean(baseId + 3, 3001, System.currentTimeMillis(), baseId + "Refresh3", false));
		// The fifth entry uses the constructor that takes two version strings instead of a single
		// text.
		list.add(new SystemLogMsgBean(baseId + 4, 3002, System.currentTimeMillis(), "1.0.0", "1.0.1", false));
		return list;
	}

	public ArrayList<SystemLogMsgBean> getLoadingSystemLogMsgBeans() {
		ArrayList<SystemLogMsgBean> list = new ArrayList<>();
		long baseId = System.currentTimeMillis();
		list.add(new SystemLogMsgBean(baseId, 1001, System.currentTimeMillis(), baseId + "Loading0", true));
		list.add(new SystemLogMsgBean(baseId + 1, 2002, System.currentTimeMillis(), baseId + "Loading1", true));
		list.add(new SystemLogMsgBean(baseId + 2, 2001, System.currentTimeMillis(), baseId + "Loading2", true));
		list.add(new SystemLogMsgBean(baseId + 3, 3001, System.currentTimeMillis(), baseId + "Loading3", false));
		list.add(new SystemLogMsgBean(baseId + 4, 3002, System.currentTimeMillis(), "1.0.0", "1.0.1", false));
		return list;
	}

	public String getRefreshCount() {
		if(mHandler!=null){
			// Schedules the count banner to hide after 1 s.
			mHandler.sendEmptyMessageDelayed(MSG_HIDE_REFRESH_COUNT,1000);
		}
		ArrayList<SystemLogMsgBean> list=getRefreshSystemLogMsgBeans();
		// The count is the size of a freshly built list, which always has five entries, so the
		// text is formatted with 5.
		return String.format(getString(R.string.system_log_refresh_count),list.size());
	}

	public void refreshSystemLog() {
		mHandler.sendEmptyMessageDelayed(MSG_REFRESH_SUCCESS, 2000);
	}

	public String getLoadingCount() {
		if(mHandler!=null){
			// Pending show and hide messages are removed first so that repeated calls restart the
			// timing: show at 100 ms and hide at 1000 ms.
			mHandler.removeMessages(MSG_SHOW_LOADING_COUNT);
			mHandler.removeMessages(MSG_HIDE_LOADING_COUNT);
			mHandler.sendEmptyMessageDelayed(MSG_SHOW_LOADING_COUNT,100);
			mHandler.sendEmptyMessageDelayed(MSG_HIDE_LOADING_COUNT,1000);
		}
		// This counts the refresh list, not the loading list, and both have five entries.
		ArrayList<SystemLogMsgBean> list=getRefreshSystemLogMsgBeans();
		return String.format(getString(R.string.system_log_loading_count),list.size());
	}

	public void loadingSystemLog() {
		mHandler.sendEmptyMessageDelayed(MSG_LOADING_SUCCESS, 2000);
	}
}
