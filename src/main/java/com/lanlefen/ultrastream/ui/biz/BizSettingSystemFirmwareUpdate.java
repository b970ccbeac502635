/*
 * Runs the firmware update logic of a box's settings screen: checking for newer versions, starting
 * the install, following the box's progress reports, and posting each outcome as a handler
 * message. mIsUpdating gates progress handling and repeat starts. mBoxStopped records that the box
 * itself ended the update. mBoxStep and mLastRate keep the last progress so it can be shown again
 * later. The two set*Listener methods must run before results can arrive, and onDestroy removes
 * the listeners. StreamManager.isMyUpdateFirmware is shared and is raised only while an update
 * started here runs.
 */
package com.lanlefen.ultrastream.ui.biz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.streamsdk.api.StreamNetCallBack;
import com.lanlefen.streamsdk.bean.boxinfo.NmdBoxInfo;
import com.lanlefen.streamsdk.bean.boxrate.NmdRateCheckUpgrade;
import com.lanlefen.streamsdk.bean.boxrate.NmdRateUpgrade;
import com.lanlefen.streamsdk.bean.boxstatus.BoxStatus;
import com.lanlefen.streamsdk.bean.boxstatus.NmdBoxStatus;
import com.lanlefen.streamsdk.biz.net.StreamNet;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.updatepolicy.ResBean;
import com.lanlefen.ultrastream.db.bean.updatepolicy.UpdatePolicy;
import com.lanlefen.ultrastream.db.entity.BoxEntity;
import com.lanlefen.ultrastream.manager.ArtUpdateManager;
import com.lanlefen.ultrastream.manager.StreamManager;
import com.lanlefen.ultrastream.ui.activity.BaseActivity;
import com.lanlefen.ultrastream.ui.view.dialog.FirmwareUpdateDialog;
import com.lanlefen.ultrastream.ui.view.dialog.HintDialogBean;

import java.util.ArrayList;

/**
 * 固件更新
 * Two ways to update, chosen by the box's capability bit (NmdBoxInfo.isUpgradeByBox):
 * - by app: the update list comes from the update server (ArtUpdateManager), and "update now"
 *   hands the box the package URL through StreamNet.upgrade;
 * - by box: the box checks by itself (control 162) and reports the versions in its status
 *   (NmdBoxStatus.getUpgradeInfo); "update now" tells it to install what it found.
 * In both ways the box then reports its progress as 111 and 203 (NmdRateUpgrade, Step 1..4),
 * shown in a FirmwareUpdateDialog. Everything reaches the screen as handler messages.
 */
public class BizSettingSystemFirmwareUpdate extends BizSettingBase implements ArtUpdateManager.OnUpdateNetCallBack {
    // 检测更新中
    public static final int MSG_CHECK_UPDATEING = 2000;
    // 检测更新失败（更新服务器），obj 为错误提示
    public static final int MSG_CHECK_UPDATE_FAIL = 2001;
    // 检测更新成功，列表见 getUpdateBeans()
    public static final int MSG_CHECK_UPDATE_SUCCESS = 2002;
    // 检测更新失败（设备检测），obj 为错误提示
    public static final int MSG_BOX_CHECK_UPDATE_FAIL = 2003;
    // 更新进度：arg1 对话框步骤 FirmwareUpdateDialog.STEP_*，arg2 进度
    public static final int MSG_UPDATE_PROGRESS = 2100;
    // 下载失败，obj 为错误提示（可为空）
    public static final int MSG_UPDATE_ERROR = 2200;
    /**
     * Sent with arg1 = box result when a failure hits at or before the download step, and empty
     * when startUpdate finds no package URL.
     */
    public static final int MSG_DOWNLOAD_FAIL = 2201;
    // 下载失败：存储空间不足
    public static final int MSG_DOWNLOAD_FAIL_STORAGE = 2202;
    // 下载失败：文件错误
    public static final int MSG_DOWNLOAD_FAIL_FILE = 2203;
    // 关闭更新进度对话框
    public static final int MSG_CLOSE_FIRM_DIALOG = 2208;
    // 固件更新失败
    public static final int MSG_UPDATE_FAIL = 2209;

    // hint dialog codes, the screens compare them on 1007
    public static final String FIRMWARE_UPDATE_TIP = "firmware_update_tip";
    public static final String FIRMWARE_UPDATE_ERROR = "firmware_update_error";
    public static final String FIRMWARE_CHECK_UPDATE_ERROR = "firmware_check_update_error";

    /**
     * status argument of StreamNet.upgrade: the package URL is given by the app, or the box
     * installs the package its own check found (URL "").
     */
    public static final int UPGRADE_MODE_URL = 0;
    public static final int UPGRADE_MODE_BOX = 1;

    // 升级包在更新服务器上的目录
    private static final String FIRMWARE_PACKAGE_PATH = "/upgrade/Class/Firmware";

    /**
     * Created lazily by setDialogInfo and dropped by closeFirmDialog, so the next progress message
     * after a close builds a fresh dialog.
     */
    private FirmwareUpdateDialog mFirmDialog;
    /**
     * Newest first; index 0 is what showUpdateDialog offers and startUpdate installs. Each
     * successful check replaces the whole list instead of merging.
     */
    private ArrayList<ResBean> mUpdateBeans = new ArrayList<>();
    /**
     * True only after the latest check succeeded; every new check clears it before asking.
     */
    private boolean mCheckSuc = false;
    // 正在等待更新服务器的结果
    private boolean mIsCheckingNet = false;
    // 本机发起的更新正在进行
    private boolean mIsUpdating = false;
    // 设备已报告更新结束（成功、失败或取消），不需要再通知设备取消
    private boolean mBoxStopped = false;
    // 设备上报的最近一步 (NmdRateUpgrade Step 0..4)
    private int mBoxStep = 0;
    /**
     * Last report with a positive step; it is kept while paused so onResume and showUpdateDialog
     * can redraw it.
     */
    private NmdRateUpgrade mLastRate;

    /**
     * Kept in a field so onDestroy can remove the same instance that was added.
     */
    private StreamNetCallBack.OnRateUpgradeListener mRateUpgradeListener;
    private StreamNetCallBack.OnRateCheckUpgradeListener mRateCheckUpgradeListener;

    public BizSettingSystemFirmwareUpdate(BaseActivity activity) {
        super(activity);
    }

    //-检测更新----------------------------------------------------------------------

    /**
     * Listens to this box's upgrade progress (111 / 203) through StreamManager.
     */
    public void setFirmwareUpdateListener() {
        // The instance is created once, but it is added again on every call. Registration uses the
        // SN of this moment, "" with no box, and onDestroy removes it under the SN current then.
        if (mRateUpgradeListener == null) {
            mRateUpgradeListener = new StreamNetCallBack.OnRateUpgradeListener() {
                @Override
                public void OnRateUpgrade(String ip, NmdRateUpgrade rate, String sn) {
                    // Reports for other boxes or without a body are dropped; isMyBox rejects every
                    // report while this screen has no SN.
                    if (!isMyBox(sn) || rate == null) return;
                    onRateUpgrade(rate);
                }
            };
        }
        StreamManager.addRateUpgradeListener(mRateUpgradeListener, getSNSafe());
    }

    /**
     * Listens to the result of the box's own update check (162 / 203).
     */
    public void setCheckFirmwareUpdateListener() {
        if (mRateCheckUpgradeListener == null) {
            mRateCheckUpgradeListener = new StreamNetCallBack.OnRateCheckUpgradeListener() {
                @Override
                public void OnRateCheckUpgrade(String ip, NmdRateCheckUpgrade rate, String sn) {
                    if (!isMyBox(sn) || rate == null) return;
                    onRateCheckUpgrade(rate.getCheckUpgrade_Result());
                }
            };
            // addRateCheckUpgradeListener does not skip duplicates, so it is added once.
            StreamManager.addRateCheckUpgradeListener(mRateCheckUpgradeListener);
        }
    }

    public boolean isUpgradeByBox() {
        BoxEntity entity = getBoxEntityCache();
        // With no cached box or box info the capability bit cannot be read, so the app path is
        // used.
        if (entity == null || entity.getInfobox() == null) {
            return false;
        }
        return NmdBoxInfo.isUpgradeByBox(entity.getInfobox().getBoxCap());
    }

    /**
     * By app: asks the update server for the update list. The answer comes in OnUpdateNet.
     */
    public void checkUpdate() {
        mCheckSuc = false;
        // Lets onDestroy detach the update server callback if the screen closes before the answer
        // comes.
        mIsCheckingNet = true;
        sendEmptyMessage(MSG_CHECK_UPDATEING);
        ArtUpdateManager.getInstance().request(this);
    }

    @Override
    public void OnUpdateNet(boolean isSucceed, UpdatePolicy policy) {
        // Cleared first, so onDestroy will not detach a callback that has already answered. With
        // no handler the answer is dropped and the old list stays.
        mIsCheckingNet = false;
        if (mHandler == null) return;
        // A missing box turns even a successful answer into a failure message.
        BoxEntity entity = getBox();
        if (isSucceed && entity != null) {
            // newest first, only the versions newer than the box's firmware
            ArrayList<ResBean> beans = ArtUpdateManager.getInstance().getUpdateResBean(policy, entity.getInfobox());
            LogUtil.d("firmware check by app: " + beans.size() + " update(s) for " + (entity.getInfobox() == null ? "" : entity.getInfobox().getFirmwareVer()));
            mUpdateBeans = beans;
            mCheckSuc = true;
            sendEmptyMessage(MSG_CHECK_UPDATE_SUCCESS);
        } else {
            mCheckSuc = false;
            sendMessage(MSG_CHECK_UPDATE_FAIL, 0, 0, getString(R.string.firmware_update_checked_error));
        }
    }

    /**
     * By box: asks the box to look for a new firmware (control 162). The box reports through
     * OnRateCheckUpgrade and its status (check-upgrade flag, then the upgrade info).
     */
    public void boxCheckUpgrade() {
        // Returns without any message when no box is cached, so the screen gets neither the
        // checking state nor a failure.
        mCheckSuc = false;
        BoxEntity entity = getBoxEntityCache();
        if (entity == null) return;
        sendEmptyMessage(MSG_CHECK_UPDATEING);
        // false means the request was not sent. An accepted request is answered later through
        // onRateCheckUpgrade, not here.
        if (!StreamNet.getInstance().control(getOnlineIp(), 162)) {
            LogUtil.localLog("firmware boxCheckUpgrade send fail", getSNSafe());
            sendMessage(MSG_BOX_CHECK_UPDATE_FAIL, 0, 0, getString(R.string.firmware_update_checked_error));
        }
    }

    /**
     * By box: the versions the box reported (newer than its firmware, may be empty for newest).
     */
    public void boxCheckUSuccess(ArrayList<ResBean> beans) {
        // null becomes an empty list, so getUpdateBeans is non-null after this. An empty list
        // still counts as a successful check with nothing newer.
        mUpdateBeans = beans == null ? new ArrayList<ResBean>() : beans;
        mCheckSuc = true;
        sendEmptyMessage(MSG_CHECK_UPDATE_SUCCESS);
    }

    /**
     * Result 2 means the box is checking, 0 that it finished (the list follows in its status),
     * any other value that the check failed.
     */
    private void onRateCheckUpgrade(int result) {
        if (mHandler == null) return;
        LogUtil.localLog("firmware OnRateCheckUpgrade", result);
        if (result == 2) {
            sendEmptyMessage(MSG_CHECK_UPDATEING);
        } else if (result == 0) {
            // Result 0 carries no versions; the view is rebuilt from the box record, whose status
            // holds them.
            getBox();
            updateView();
        } else {
            // -9 is the busy code (RET_ERR_BUSY in sendUpdateError) and gets its own text; the raw
            // result also goes in arg1.
            String err = result == -9 ? getString(R.string.system_busy) : getString(R.string.firmware_update_checked_error);
            sendMessage(MSG_BOX_CHECK_UPDATE_FAIL, result, 0, err);
        }
    }

    public ArrayList<ResBean> getUpdateBeans() {
        return mUpdateBeans;
    }

    public boolean isCheckSuc() {
        return mCheckSuc;
    }

    public void showCheckUpdateErrorDialog(String msg) {
        String content = TextUtils.isEmpty(msg) ? getString(R.string.firmware_update_checked_error) : msg;
        showErrorDialog(FIRMWARE_CHECK_UPDATE_ERROR, content, false);
    }

    //-更新----------------------------------------------------------------------

    /**
     * "Update now": asks to confirm the version to install, or shows the progress again while an
     * update is running. Confirming comes back as 1007 with FIRMWARE_UPDATE_TIP.
     */
    public void showUpdateDialog() {
        if (mIsUpdating) {
            // Before any step report, this resends download at 0, since toDialogStep(0) maps to
            // download.
            sendProgress(toDialogStep(mBoxStep), mLastRate == null ? 0 : toDialogProgress(mLastRate));
            return;
        }
        ResBean bean = getInstallBean();
        // null covers both a check that found nothing and a box version that is not newer than its
        // firmware.
        if (bean == null) {
            showToast(getString(R.string.app_about_checkupdate_nest));
            return;
        }
        HintDialogBean dialogBean = new HintDialogBean(FIRMWARE_UPDATE_TIP, getString(R.string.setting_firmware_update),
                bean.getFirmwareVersion(), bean.parseChangeLog(bean.getChangeLog()));
        dialogBean.setYes(getString(R.string.yes));
        dialogBean.setNo(getString(R.string.cancel));
        showHintDialog(dialogBean);
    }

    /**
     * By app: gives the box the package URL of the newest version on the update server.
     */
    public void startUpdate() {
        ResBean bean = getInstallBean();
        String url = getPackageUrl(bean);
        // An empty URL covers no version, an empty Package and no known server; all of these end
        // as MSG_DOWNLOAD_FAIL without contacting the box.
        if (TextUtils.isEmpty(url)) {
            LogUtil.localLog("firmware startUpdate no package url", bean == null ? "" : bean.getFirmwareVersion());
            sendEmptyMessage(MSG_DOWNLOAD_FAIL);
            return;
        }
        upgrade(url, UPGRADE_MODE_URL);
    }

    /**
     * By box: the box installs the package found by its own check.
     */
    public void startUpdateByBox() {
        upgrade("", UPGRADE_MODE_BOX);
    }

    private void upgrade(String url, int mode) {
        // A second call while one runs is ignored, so repeated taps send a single request.
        if (mIsUpdating || getBoxEntityCache() == null) return;
        mIsUpdating = true;
        // Progress state is reset before the request so values from an earlier update are not
        // mixed in.
        mBoxStopped = false;
        mBoxStep = 0;
        mLastRate = null;
        // 本机发起的升级，状态广播不再当作被他人升级而退出
        StreamManager.isMyUpdateFirmware = true;
        StreamManager.getInstance().removeRateUpgrades(getSN());
        // The dialog opens at download 0 before the box answers.
        sendProgress(FirmwareUpdateDialog.STEP_FIRMWARE_UPDATE_DOWNLOAD, 0);
        LogUtil.localLog("firmware upgrade", getOnlineIp(), url, mode, getSN());
        if (!StreamNet.getInstance().upgrade(getOnlineIp(), url, mode, getSN())) {
            // Marks the update as ended, so a later cancel sends no stop command to the box.
            mBoxStopped = true;
            sendEmptyMessage(MSG_UPDATE_FAIL);
        }
    }

    /**
     * Progress from the box. Result 0 or 2 with Step 1 download, 2 install, 3 reboot, 4 done;
     * Step 0 is the answer to the upgrade request. 5 is a cancelled download, other results are
     * failures.
     */
    private void onRateUpgrade(NmdRateUpgrade rate) {
        // Only an update started here is followed, so reports of an update begun elsewhere do not
        // open the dialog.
        if (!mIsUpdating || mHandler == null) return;
        int result = rate.getUpgrade_Result();
        LogUtil.localLog("firmware OnRateUpgrade", rate.getUpgrade_Step(), rate.getUpgrade_Percent(), result);
        if (result == 0 || result == 2) {
            // Keeping step 0 out of mBoxStep and mLastRate leaves the dialog in its initial
            // download state.
            if (rate.getUpgrade_Step() <= 0) {
                return; // 设备已接受升级请求
            }
            mBoxStep = rate.getUpgrade_Step();
            mLastRate = rate;
            // Step 4 means done; from here a cancel no longer sends control 163.
            if (mBoxStep >= 4) {
                mBoxStopped = true;
            }
            // 暂停时只记录，恢复时再显示
            if (!isPause) {
                sendProgress(toDialogStep(mBoxStep), toDialogProgress(rate));
            }
        } else if (result == 5) { // 下载已取消
            // Ends the update without an error dialog; the screen only closes the progress dialog
            // on 2208.
            mBoxStopped = true;
            mIsUpdating = false;
            StreamManager.isMyUpdateFirmware = false;
            sendEmptyMessage(MSG_CLOSE_FIRM_DIALOG);
        } else if (result == 1) {
            // RET_REPEAT: the request was already running, nothing changes
        } else {
            // The box has ended the update; mIsUpdating stays true until cancleUpdate runs.
            mBoxStopped = true;
            sendUpdateError(result, rate.getUpgrade_Step());
        }
    }

    /**
     * Download failures (before or during Step 1) go as 2200..2203, later ones as 2209.
     */
    private void sendUpdateError(int result, int step) {
        // Specific codes win over the step. -15 at step 3 still goes as MSG_DOWNLOAD_FAIL_FILE,
        // while an unlisted -20 at step 3 goes as MSG_UPDATE_FAIL with arg1 -20.
        if (result == -16 || result == -39) { // RET_ERR_NOSPACE / RET_ERR_SD_NOSPACE
            sendEmptyMessage(MSG_DOWNLOAD_FAIL_STORAGE);
        } else if (result == -15) { // RET_ERR_FILE
            sendEmptyMessage(MSG_DOWNLOAD_FAIL_FILE);
        } else if (result == -9) { // RET_ERR_BUSY
            sendMessage(MSG_UPDATE_ERROR, result, 0, getString(R.string.system_busy));
        } else if (step <= 1) {
            sendMessage(MSG_DOWNLOAD_FAIL, result, 0, null);
        } else {
            sendMessage(MSG_UPDATE_FAIL, result, 0, null);
        }
    }

    private int toDialogStep(int boxStep) {
        // Step 4 also maps to reboot, so the final report leaves the dialog on the reboot step at
        // 100.
        if (boxStep >= 3) {
            return FirmwareUpdateDialog.STEP_FIRMWARE_UPDATE_REBOOT;
        } else if (boxStep == 2) {
            return FirmwareUpdateDialog.STEP_FIRMWARE_UPDATE_INSTALL;
        }
        // Step 0, step 1 and any negative step map to download.
        return FirmwareUpdateDialog.STEP_FIRMWARE_UPDATE_DOWNLOAD;
    }

    /**
     * Download and install show the whole progress (0..20, 20..98); the reboot bar its own.
     */
    private int toDialogProgress(NmdRateUpgrade rate) {
        // A step-2 report with getPercent 50 shows 50 on the install bar. A step-3 report with
        // getUpgrade_Percent 30 shows 30 on the reboot bar.
        int step = rate.getUpgrade_Step();
        if (step >= 4) {
            return 100;
        } else if (step == 3) {
            return rate.getUpgrade_Percent();
        }
        return rate.getPercent();
    }

    private void sendProgress(int dialogStep, int progress) {
        // With no handler the value is dropped, but mBoxStep and mLastRate still let onResume
        // resend it.
        if (mHandler == null) return;
        Message msg = new Message();
        msg.what = MSG_UPDATE_PROGRESS;
        msg.arg1 = dialogStep;
        msg.arg2 = progress;
        mHandler.sendMessage(msg);
    }

    /**
     * Shows the progress dialog (on the UI thread, from message 2100).
     *
     * @param step     FirmwareUpdateDialog.STEP_*
     * @param progress download: whole progress 0..20; install: 0..100; reboot: 0..100
     */
    public void setDialogInfo(int step, int progress) {
        // A finishing activity cannot host a dialog, so the update is skipped.
        if (mContext == null || mContext.isFinishing()) return;
        boolean isNew = false;
        if (mFirmDialog == null) {
            mFirmDialog = new FirmwareUpdateDialog(mContext);
            mFirmDialog.setOnFirmWareUpdateCallBack(new FirmwareUpdateDialog.OnFirmWareUpdateCallBack() {
                @Override
                public void OnCancle() {
                    // The dialog's cancel both clears local state and, while still downloading,
                    // asks the box to stop.
                    cancleUpdate(true);
                }
            });
        }
        if (!mFirmDialog.isShowing()) {
            // show() puts the views back to the download step
            mFirmDialog.show(null);
            isNew = true;
        }
        // show() has just reset a new dialog to download, so setStep is skipped only when download
        // is wanted and getStep agrees. An open dialog changes only on a new step: the first
        // install report calls setStep, and later ones just move the bar.
        if (isNew ? step != FirmwareUpdateDialog.STEP_FIRMWARE_UPDATE_DOWNLOAD || mFirmDialog.getStep() != step
                : mFirmDialog.getStep() != step) {
            mFirmDialog.setStep(step);
        }
        mFirmDialog.setProgress(progress, step == FirmwareUpdateDialog.STEP_FIRMWARE_UPDATE_DOWNLOAD);
    }

    public void closeFirmDialog() {
        if (mFirmDialog != null) {
            // The field is cleared so the next progress message builds a new dialog with its
            // cancel callback.
            mFirmDialog.onDestroy();
            mFirmDialog = null;
        }
    }

    /**
     * Stops following the update and closes the progress dialog.
     *
     * @param cancelBox true to also tell the box to stop downloading (control 163), when it is
     *                  still in the download step and has not ended the update itself
     */
    public void cancleUpdate(boolean cancelBox) {
        // The stop command goes only for an update started here, at step 0 or 1, and only if the
        // box has not ended it. At step 2 the local flags are cleared, but the box is not told to
        // stop.
        if (cancelBox && mIsUpdating && !mBoxStopped && mBoxStep <= 1 && getBoxEntityCache() != null) {
            StreamNet.getInstance().control(getOnlineIp(), 163, getSN(), new StreamNetCallBack.OnSetListener() {
                @Override
                public void OnSet(int requestid, String key, int result, String arg) {
                    // The reply is only logged; the local state below is reset without waiting for
                    // it.
                    LogUtil.localLog("firmware cancel download", key, result, arg);
                }
            });
        }
        mIsUpdating = false;
        mBoxStopped = false;
        mBoxStep = 0;
        mLastRate = null;
        // Undoes what upgrade set on the shared flag, so status broadcasts are handled as before
        // the update.
        StreamManager.isMyUpdateFirmware = false;
        if (mHandler != null) {
            // Removing queued progress keeps a message posted before the cancel from reopening the
            // dialog.
            mHandler.removeMessages(MSG_UPDATE_PROGRESS);
        }
        closeFirmDialog();
    }

    /**
     * Error dialog of the update; its confirm button comes back as 1007 with
     * FIRMWARE_UPDATE_ERROR (try again).
     */
    public void firmwareUpdateError(String msg) {
        String content = TextUtils.isEmpty(msg) ? getString(R.string.firmware_update_error) : msg;
        HintDialogBean dialogBean = new HintDialogBean(FIRMWARE_UPDATE_ERROR, getString(R.string.setting_error), content);
        dialogBean.setYes(getString(R.string.setting_firmware_update));
        dialogBean.setNo(getString(R.string.setting_close));
        dialogBean.setWarning(true);
        showHintDialog(dialogBean);
    }

    //-----------------------------------------------------------------------

    /**
     * The version to install: the newest of the last check, or by box the newest the box reported
     * in its status if it is newer than its firmware.
     */
    private ResBean getInstallBean() {
        // A list from the last check wins, even in box mode; the status is read only when that
        // list is empty.
        if (mUpdateBeans != null && mUpdateBeans.size() > 0) {
            return mUpdateBeans.get(0);
        }
        BoxEntity entity = getBoxEntityCache();
        // isUpgradeByBox is false with no cached box or box info, so entity and getInfobox are not
        // null past this line.
        if (!isUpgradeByBox() || entity.getInfostatus() == null) {
            return null;
        }
        ArrayList<ResBean> beans = entity.getInfostatus().getUpgradeInfo();
        if (beans == null || beans.size() == 0 || TextUtils.isEmpty(beans.get(0).getFirmwareVersion())) {
            return null;
        }
        // Equal versions give null, since only a result > 0 offers the reported version.
        if (ArtUpdateManager.getInstance().compareFirmVer(entity.getInfobox().getFirmwareVer(), beans.get(0).getFirmwareVersion()) > 0) {
            return beans.get(0);
        }
        return null;
    }

    /**
     * Package URL on the update server that answered the check, e.g.
     * http://updates-a.example/upgrade/Class/Firmware/xxx.bin. An absolute Package is used as is.
     */
    private String getPackageUrl(ResBean bean) {
        if (bean == null || TextUtils.isEmpty(bean.getPackage())) {
            return "";
        }
        String pkg = bean.getPackage().trim();
        if (pkg.startsWith("http://") || pkg.startsWith("https://")) {
            return pkg;
        }
        // Without a known server the package cannot be located, so startUpdate reports a download
        // failure.
        String server = ArtUpdateManager.getInstance().getServerUrl();
        if (TextUtils.isEmpty(server)) {
            return "";
        }
        // A '/' is added only when Package lacks one, so "a.bin" and "/a.bin" both end in
        // FIRMWARE_PACKAGE_PATH + "/a.bin".
        return server + FIRMWARE_PACKAGE_PATH + (pkg.startsWith("/") ? "" : "/") + pkg;
    }

    private boolean isMyBox(String sn) {
        String mySn = getSNSafe();
        // An empty own SN matches nothing, so no report is taken before the box is known.
        return !TextUtils.isEmpty(mySn) && mySn.equals(sn);
    }

    private String getSNSafe() {
        BoxEntity entity = getBoxEntityCache();
        // Never null, so it can serve as a listener key and in equals checks.
        return entity == null || entity.getSerialnumber() == null ? "" : entity.getSerialnumber();
    }

    private void sendEmptyMessage(int what) {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(what);
        }
    }

    private void sendMessage(int what, int arg1, int arg2, Object obj) {
        if (mHandler != null) {
            Message msg = new Message();
            msg.what = what;
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            msg.obj = obj;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * While this phone's update is running, the reboot of the box is part of it and is not
     * reported as a reboot by others.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only a status broadcast for this box, during an update started here, is inspected;
        // everything else goes to the base class unchanged.
        if (mIsUpdating && mHandler != null && "com.lanlefen.streambox.status_channged".equals(intent.getAction())
                && !TextUtils.isEmpty(boxId) && boxId.equals(intent.getStringExtra("id"))) {
            Bundle bundle = intent.getExtras();
            NmdBoxStatus s = bundle == null ? null : (NmdBoxStatus) bundle.getSerializable("infostatus");
            // A rebooting status is swallowed so the base class never sees it; any other status
            // still passes through.
            if (s != null && BoxStatus.isBoxRebooting(s.getStatus())) {
                return;
            }
        }
        super.onReceive(context, intent);
    }

    /**
     * Progress that came while paused is shown again from the last report.
     */
    @Override
    public void onResume() {
        super.onResume();
        // mLastRate stays null until a report with step 1 or more arrives, so nothing is resent
        // right after the request.
        if (mIsUpdating && mLastRate != null) {
            sendProgress(toDialogStep(mBoxStep), toDialogProgress(mLastRate));
        }
    }

    @Override
    public void onDestroy() {
        if (mRateUpgradeListener != null) {
            // Removed under the SN current now, which matches the registration only if the box did
            // not change in between.
            StreamManager.removeRateUpgradeListener(mRateUpgradeListener, getSNSafe());
            mRateUpgradeListener = null;
        }
        if (mRateCheckUpgradeListener != null) {
            StreamManager.removeRateCheckUpgradeListener(mRateCheckUpgradeListener);
            mRateCheckUpgradeListener = null;
        }
        if (mIsCheckingNet) {
            // 不再接收更新服务器的结果
            ArtUpdateManager.getInstance().setCallback(null);
            mIsCheckingNet = false;
        }
        // Closed here so the dialog does not outlive its activity.
        closeFirmDialog();
        super.onDestroy();
    }
}
