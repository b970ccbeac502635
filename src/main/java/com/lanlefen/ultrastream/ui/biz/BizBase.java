/*
 * Holds the business logic behind one screen and talks to its activity only by posting Message
 * codes to the activity's Handler, which the UI side then acts on. The constructor takes that
 * Handler from the activity and then runs the onCreate hook. An inner receiver, registered and
 * unregistered as a pair, turns connectivity and Wi-Fi broadcasts into a network check and passes
 * every other action to this class's own onReceive. Helper methods post toasts, wait and hint
 * dialogs, view refreshes and finish requests, and each does nothing once onDestroy has cleared
 * the Handler. For updates, showVersionDialog shows the prompt and goToDownLoadVersion opens a
 * browser or the Play Store, returning a result code.
 */
package com.lanlefen.ultrastream.ui.biz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.nlib.utils.NetWorkUtil;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.StreamArtApplication;
import com.lanlefen.ultrastream.db.bean.updatepolicy.ResBean;
import com.lanlefen.ultrastream.manager.AppUpdateManager;
import com.lanlefen.ultrastream.ui.activity.BaseActivity;
import com.lanlefen.ultrastream.ui.view.dialog.HintDialogBean;
import com.lanlefen.ultrastream.utils.Constants;

/**
 * 业务处理基类
 */

public abstract class BizBase extends BroadcastReceiver {
    /* 请求UI操作升级的整型，以供参考 */
    //根据网络状态修改UI
    public static final int MSG_HAS_NOT_NETWORK = 1000;
    /**
     * Wi-Fi and Ethernet share one message code; checkNetWork puts the exact kind in arg1 (1 for
     * Wi-Fi, 2 for Ethernet).
     */
    public final static int MSG_HAS_NETWORK_WIFI_ETHERNET = 1001;
    public static final int MSG_HAS_NETWORK_PHONE = 1002;

    //显示等待对话框
    public static final int MSG_SHOW_WAIT_DIALOG = 1003;
    //隐藏等待对话框
    public static final int MSG_HIDE_WAIT_DIALOG = 1004;
    //点击等待对话框取消按钮
    public static final int MSG_CANCLE_WAIT_DIALOG = 1005;

    //显示提示对话框
    public static final int MSG_SHOW_HINT_DIALOG = 1006;
    //点击提示对话框确定按钮
    public static final int MSG_CLICK_HINT_DIALOG_YES = 1007;
    //点击提示对话框取消按钮
    public static final int MSG_CLICK_HINT_DIALOG_NO = 1008;
    //隐藏提示对话框
    public static final int MSG_HIDE_HINT_DIALOG = 1009;

    // finish Activity delay
    public static final int MSG_FINISH_SELF = 1010;

    // 更新UI
    public static final int MSG_UPDATE_VIEW = 1011;

    // show toast
    public static final int MSG_SHOW_TOAST = 1012;
    //版本更新
    public static final String VERSION_UPDATE_CODE = "version.update";
    //连接设备提示
    public static final String CONNECT_DEVICE_CODE = "connect.device";
    // 参数错误提示框ID
    public static final String SET_PARAM_ERROR = "biz.set.set_param_error";

    //SET 参数错误提示
    public static final String SET_PARAM_ERROR2 = "biz.set.set_param_error2";


    //-------------------------------------------------------------------------------------------
    /**
     * 打开下载页面对话框点击确定结果
     */
    //dialog_cmd_download_yes
    public static final int OPEN_DOWNLOAD_UI_SUCCESS = 0;
    //dialog_cmd_download_no
    public static final int OPEN_DOWNLOAD_UI_CANCLE = 1;
    /**
     * Negative codes are failures returned by goToDownLoadVersion; 0 means a download page was
     * started, and 1 is returned when no update was requested or the context is gone.
     */
    public static final int OPEN_DOWNLOAD_GOOGLE_PLAY_FAIL = -1;
    public static final int OPEN_DOWNLOAD_BROWSER_FAIL = -2;
    //HintDialogBean
    public static final String KEY_HINT_DIALOG_BEAN = "key.hint.dialog.bean";

    /**
     * 页面是否处于暂停状态
     */

    protected boolean isPause = false;
    /**
     * Taken from the activity and set to null by onDestroy; every posting helper checks for null
     * first and returns if it is.
     */
    protected Handler mHandler;
    protected BaseActivity mContext;
    //-------------------------------------------------------------------------------------------
    private BroadcastReceiver mReceiver;
    /**
     * Lock for mReceiver, so registerReceiver and unRegisterReceiver cannot register or remove the
     * receiver twice.
     */
    private final Object mReceiverSync = new Object();

    /**
     * The Handler is fetched before onCreate runs, so a subclass onCreate can already post
     * messages; mContext must not be null.
     */
    public BizBase(BaseActivity mContext) {
        this.mContext = mContext;
        this.mHandler = this.mContext.getHandler();
        this.onCreate();
    }

    /**
     * Network broadcasts are handled here and never reach the subclass onReceive; only actions not
     * matched below are forwarded.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                checkNetWork();
            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                // 得到当前热点状态
                int inetnetworkStateNumber = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                // Only the settled states trigger a check; ENABLING and DISABLING are ignored, and
                // UNKNOWN is also the default when the extra is missing.
                if (inetnetworkStateNumber == WifiManager.WIFI_STATE_DISABLED ||
                        inetnetworkStateNumber == WifiManager.WIFI_STATE_ENABLED ||
                        inetnetworkStateNumber == WifiManager.WIFI_STATE_UNKNOWN) {
                    checkNetWork();
                }
            } else {
                // Actions added through getLocalFilter, or extra actions in an overridden
                // getFilter, reach the subclass here.
                BizBase.this.onReceive(context, intent);
            }
        }
    }

    /**
     * Subclasses may override this to add system actions; any added action ends in the forwarding
     * branch of MyBroadcastReceiver.
     */
    public IntentFilter getFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        return intentFilter;
    }

    /**
     * A second call while a receiver is registered does nothing. The one receiver object is
     * registered both with the activity for system broadcasts and through the application for
     * local broadcasts.
     */
    public void registerReceiver() {
        synchronized (mReceiverSync) {
            //如果有一个为null就都为null
            if (mReceiver == null) {
                mReceiver = new MyBroadcastReceiver();
                mContext.registerReceiver(mReceiver, getFilter());
                StreamArtApplication.registerLocalReceiver(mReceiver, getLocalFilter());
            }
        }
    }

    public void unRegisterReceiver() {
        synchronized (mReceiverSync) {
            //如果有一个为null就都为null
            if (mReceiver != null) {
                // This needs mContext, so it must run before onDestroy clears it; both
                // registrations are removed together, and the field is cleared so registerReceiver
                // can register again.
                mContext.unregisterReceiver(mReceiver);
                StreamArtApplication.unregisterLocalReceiver(mReceiver);
                mReceiver = null;
            }
        }
    }

    /**
     * Empty by default, so no local actions are received unless a subclass overrides this.
     */
    public IntentFilter getLocalFilter() {
        return new IntentFilter();
    }


    /**
     * Called from the BizBase constructor, so when a subclass overrides it, the subclass's own
     * field initializers have not run yet.
     */
    public void onCreate() {
    }

    public void onResume() {
        isPause = false;
    }

    /**
     * The flag is only recorded here; subclasses read isPause to decide whether to act.
     */
    public void onPause() {
        isPause = true;
    }

    public void onDestroy() {
        // Drops every pending message, including delayed finishes and network updates, so none
        // reaches a destroyed activity; later helper calls then return early.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        mContext = null;
    }

    /**
     * 显示atast
     *
     * @param text
     */
    public void showToast(String text) {
        if (null == mHandler) {
            return;
        }
        // A pending toast is replaced, so several quick calls show only the latest text.
        mHandler.removeMessages(MSG_SHOW_TOAST);
        Message msg = new Message();
        msg.what = MSG_SHOW_TOAST;
        msg.obj = text;
        mHandler.sendMessage(msg);
    }

    /**
     * 延迟显示atast
     *
     * @param text
     * @param dalaytime
     */
    public void showToastDelay(String text, long dalaytime) {
        if (null == mHandler) {
            return;
        }
        // This also cancels an immediate toast not yet handled: showToast("a") followed at once by
        // showToastDelay("b", 2000) shows only "b", after 2 seconds.
        mHandler.removeMessages(MSG_SHOW_TOAST);
        Message msg = new Message();
        msg.what = MSG_SHOW_TOAST;
        msg.obj = text;
        mHandler.sendMessageDelayed(msg, dalaytime);
    }

    /**
     * 显示进度对话框
     */
    public void showWaitDialog(String message) {
        if (null == mHandler) {
            return;
        }
        // Not deduplicated, so each call posts a new show request; arg1 stays 0 in this overload.
        Message msg = new Message();
        msg.what = MSG_SHOW_WAIT_DIALOG;
        msg.obj = message;
        mHandler.sendMessage(msg);
    }

    /**
     * 显示进度对话框
     *
     * @param type 对话框类型
     */
    public void showWaitDialog(String message, int type) {
        if (null == mHandler) {
            return;
        }
        Message msg = new Message();
        msg.what = MSG_SHOW_WAIT_DIALOG;
        msg.obj = message;
        // The dialog type travels in arg1; what each value means is decided by the activity's
        // handler.
        msg.arg1 = type;
        mHandler.sendMessage(msg);
    }


    /**
     * 延时隐藏进度对话框
     *
     * @param delattime
     */
    public void hideWaitDialogDelayed(long delattime) {
        if (null == mHandler) {
            return;
        }
        // Calling again resets the timer: hideWaitDialogDelayed(500) followed by
        // hideWaitDialogDelayed(2000) hides only after 2000 ms.
        mHandler.removeMessages(MSG_HIDE_WAIT_DIALOG);
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_WAIT_DIALOG, delattime);
    }

    /**
     * 隐藏进度对话框
     */
    public void hideWaitDialog() {
        if (null == mHandler) {
            return;
        }
        // Also cancels any pending delayed hide, so the dialog is hidden once, now.
        mHandler.removeMessages(MSG_HIDE_WAIT_DIALOG);
        mHandler.sendEmptyMessage(MSG_HIDE_WAIT_DIALOG);
    }

    /**
     * 隐藏提示对话框(确保UI能执行这条指令)
     */
    public void hideHindDialog() {
        if (null == mHandler) {
            return;
        }
        // Removing a pending delayed hide first means only this immediate hide is delivered.
        mHandler.removeMessages(MSG_HIDE_HINT_DIALOG);
        mHandler.sendEmptyMessage(MSG_HIDE_HINT_DIALOG);
    }


    /**
     * 隐藏提示对话框(确保UI能执行这条指令)
     */
    public void hideHindDialogDelayed(long delaytime) {
        if (null == mHandler) {
            return;
        }
        mHandler.removeMessages(MSG_HIDE_HINT_DIALOG);
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_HINT_DIALOG, delaytime);
    }

    /**
     * 显示提示对话框
     *
     * @param bean
     */
    public void showHintDialog(HintDialogBean bean) {
        if (null == mHandler) {
            return;
        }
        Message msg = new Message();
        msg.what = MSG_SHOW_HINT_DIALOG;
        Bundle bundle = new Bundle();
        // The bean travels in the Bundle under KEY_HINT_DIALOG_BEAN; its code lets the YES and NO
        // click messages be matched to this dialog.
        bundle.putSerializable(KEY_HINT_DIALOG_BEAN, bean);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * Empty hook for subclasses.
     */
    public void onPauseActivityIsFinishing() {

    }

    /**
     * 网络更新
     */
    public synchronized int checkNetWork() {
        StringBuffer sb = new StringBuffer();
        int what = MSG_HAS_NOT_NETWORK;
        // Starts as "no network" and changes only when one of the checks below matches.
        int net_type = 4;//1:wifi net 2:ethernet net 3:phone net 4:no net
        sb.append(" phone_Net_Change  ");
        // Checked in order Wi-Fi, Ethernet, mobile, and the first match wins; if connected but
        // none match, the result stays MSG_HAS_NOT_NETWORK with arg1 4.
        if (NetWorkUtil.isNetworkConnected(mContext)) {
            if (NetWorkUtil.isWifiConnected(mContext)) {
                net_type = 1;
                sb.append(" is wifi net....");
                what = MSG_HAS_NETWORK_WIFI_ETHERNET;
            } else if (NetWorkUtil.isEthernetConnected(mContext)) {
                sb.append(" is eth net....");
                net_type = 2;
                what = MSG_HAS_NETWORK_WIFI_ETHERNET;
            } else if (NetWorkUtil.isMobileConnected(mContext)) {
                sb.append(" is phone net....");
                net_type = 3;
                what = MSG_HAS_NETWORK_PHONE;
            } else {
                what = MSG_HAS_NOT_NETWORK;
            }
        }
        // Without a Handler, the state is still worked out and returned, but nothing is posted.
        if (null != mHandler) {
            LogUtil.d(sb.toString());
            Message msg = new Message();
            msg.what = what;
            msg.arg1 = net_type;
            // Pending network messages of all three kinds are dropped, so a burst collapses into
            // one: two broadcasts 100 ms apart deliver only the second result, 300 ms after it.
            mHandler.removeMessages(MSG_HAS_NOT_NETWORK);
            mHandler.removeMessages(MSG_HAS_NETWORK_WIFI_ETHERNET);
            mHandler.removeMessages(MSG_HAS_NETWORK_PHONE);
            mHandler.sendMessageDelayed(msg, 300);
        }
        return what;
    }


    /**
     * Returns "" instead of a resource when the id is negative or mContext has been cleared.
     */
    public String getString(int id) {
        String str = "";
        if (id >= 0 && null != mContext) {
            str = mContext.getResources().getString(id);
        }
        return str;
    }

    /**
     * 延迟关闭自身
     *
     * @param delay
     */
    public void finishSelf(int delay) {
        if (null == mHandler) {
            return;
        }
        // Only the latest finish request stays pending; its delay replaces any earlier one.
        mHandler.removeMessages(MSG_FINISH_SELF);
        mHandler.sendEmptyMessageDelayed(MSG_FINISH_SELF, delay);

    }

    /**
     * 延迟关闭自身
     *
     * @param delay
     */
    public void finishSelf(int delay, boolean isfinishPIP) {
        if (null == mHandler) {
            return;
        }
        mHandler.removeMessages(MSG_FINISH_SELF);
        Message message = new Message();
        message.what = MSG_FINISH_SELF;
        // obj holds a boxed Boolean here, while the one-argument finishSelf leaves obj null, so
        // the handler can tell the two apart.
        message.obj = isfinishPIP;
        mHandler.sendMessageDelayed(message, delay);
    }


    public void updateView(String cmd) {
        // cmd is ignored here; subclasses may override this to use it.
        updateView();
    }

    public void updateView() {
        if (null == mHandler) {
            return;
        }
        // At most one refresh is pending, so all calls within the 100 ms window collapse into one
        // update.
        if (mHandler.hasMessages(MSG_UPDATE_VIEW)) {
            return;
        }
        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_VIEW, 100);
    }


    /**
     * 显示版本升级信息
     *
     * @param bean
     */
    public void showVersionDialog(ResBean bean) {

        if (null == mHandler) {
            return;
        }
        if (null == bean) {
            return;
        }
        // VERSION_UPDATE_CODE marks this dialog so its click results can be routed to
        // goToDownLoadVersion; the text shows the software version from the bean.
        HintDialogBean dialogBean = new HintDialogBean(VERSION_UPDATE_CODE, getString(R.string.app_version_update_title), bean.getSoftwareVersion(), getString(R.string.app_version_update_tip));
        dialogBean.setYes(getString(R.string.app_version_update_download));
        dialogBean.setNo(getString(R.string.app_version_update_cancle));
        Message msg = new Message();
        msg.what = MSG_SHOW_HINT_DIALOG;
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_HINT_DIALOG_BEAN, dialogBean);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    public int goToDownLoadVersion(boolean isUpdate) {
        int code = OPEN_DOWNLOAD_UI_CANCLE;
        // Fetched before the isUpdate check, but used only in the local branch.
        ResBean resBean = AppUpdateManager.getInstance().getUpdateResBean();
        if (isUpdate && null != mContext) {
            // Constants.isLocal picks a direct download link in a browser; otherwise the Play
            // Store listing is opened.
            if (Constants.isLocal) {
                code = openBrowser(mContext, AppUpdateManager.getInstance().getDownLoadUri(resBean));
            } else {
                code = launchGooglePlay(mContext);
            }
        }
        return code;
    }

    private static int openBrowser(Context context, String path) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse(path);
            intent.setData(content_url);
            // The chooser makes the user pick an app; any Throwable, for example when no app can
            // open the link, gives OPEN_DOWNLOAD_BROWSER_FAIL.
            Intent chooser = Intent.createChooser(intent, StreamArtApplication.getResourcesString(R.string.app_version_update_way));
            context.startActivity(chooser);
            return OPEN_DOWNLOAD_UI_SUCCESS;
        } catch (Throwable e) {
        }
        return OPEN_DOWNLOAD_BROWSER_FAIL;
    }

    private static int launchGooglePlay(Context context) {
        try {
            final String packageName = context.getPackageName();
            if (!TextUtils.isEmpty(packageName)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + packageName));
                // Limited to the Play Store package; resolveActivity returns null when it is not
                // installed, so that case returns the fail code without throwing.
                intent.setPackage("com.android.vending");

                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    // NEW_TASK lets startActivity work even when the context is not an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    return OPEN_DOWNLOAD_UI_SUCCESS;
                }
            }
        } catch (Throwable e) {
        }

        return OPEN_DOWNLOAD_GOOGLE_PLAY_FAIL;
    }


    /**
     * 提示参数错误
     */
    public void showWarningDialog(String code, int stringId) {
        // A negative id, or a cleared mContext, gives empty content through getString.
        String content = getString(stringId);
        showWarningDialog(code, content);
    }

    public void showWarningDialog(String code, String content) {
        // isPipPage defaults to true in this overload.
        showWarningDialog(code, content, true);
    }

    /**
     * 提示参数错误(带)
     */
    public void showWarningDialog(String code, String content, boolean isPipPage) {
        HintDialogBean dialogBean = new HintDialogBean(code, getString(R.string.setting_warning), content);
        dialogBean.setNo(getString(R.string.dialog_done));
        // The yes label is set to an empty string, and only the no button gets a label
        // (dialog_done); isPipPage is passed on through setWarning.
        dialogBean.setYes("");
        dialogBean.setWarning(isPipPage);
        showHintDialog(dialogBean);
    }

    /**
     * 提示错误
     */
    public void showErrorDialog(String code, String content, boolean isPipPage) {
        // Same as showWarningDialog, but with the error title.
        HintDialogBean dialogBean = new HintDialogBean(code, getString(R.string.setting_error), content);
        dialogBean.setNo(getString(R.string.dialog_done));
        dialogBean.setYes("");
        dialogBean.setWarning(isPipPage);
        showHintDialog(dialogBean);
    }
}
