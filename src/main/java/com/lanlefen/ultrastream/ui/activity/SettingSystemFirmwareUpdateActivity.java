/*
 * Drives the firmware-update settings screen for a box in one of two modes, chosen once in
 * initData: upgrade driven by the box, or upgrade driven by the App. Data passes arrive through
 * upDateViewByData. In box mode it compares the cached box status against network upgrade info,
 * then asks the biz object either to report success or to start a check. The biz object and other
 * sources post numbered messages to handleMessage, which turns them into calls on updateArrayView.
 * That method shows exactly one of four state panels, and lastSuccessViewID carries the previous
 * result between calls so a failed check can keep an earlier result on screen.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlefen.streamsdk.bean.boxinfo.NmdBoxInfo;
import com.lanlefen.streamsdk.bean.boxstatus.BoxStatus;
import com.lanlefen.streamsdk.bean.boxstatus.NmdBoxStatus;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.updatepolicy.ResBean;
import com.lanlefen.ultrastream.db.entity.BoxEntity;
import com.lanlefen.ultrastream.manager.ArtUpdateManager;
import com.lanlefen.ultrastream.ui.adapter.FirmUpdateAdapter;
import com.lanlefen.ultrastream.ui.biz.BizSettingSystemFirmwareUpdate;
import com.lanlefen.ultrastream.ui.view.dialog.HintDialogBean;

import java.util.ArrayList;

/**
 * 固件更新
 */

public class SettingSystemFirmwareUpdateActivity extends SettingBaseActivity implements View.OnClickListener {
    /**
     * Set in initData; every other method here dereferences it without a null check.
     */
    private BizSettingSystemFirmwareUpdate mbiz;
    private TextView firmwareVersionTV;
    private TextView firmFailTV;
    private FirmUpdateAdapter mAdapter;
    private ListView firmUpdateList;
    private ArrayList<View> views;
    /**
     * Read once from the biz object in initData and not changed afterward. It picks the branch
     * taken in updateArrayView, upDateViewByData, handleMessage and onClick.
     */
    boolean isUpgradeByBox = false; // 升级方式是否box 默认是App升级。
    /**
     * Stays true until the first box-mode data pass. While it is true, refreshUpdateVersionInfo
     * may ask the box for a network check instead of reporting the newest version.
     */
    boolean isFirst = true;

    /**
     * Holds one of the four state constants below, not a view id; it starts at 0, the checking
     * state.
     */
    private int lastSuccessViewID = 0; // 记录上次更新成果的 视图的id
    /**
     * The four state constants double as positions in views, so a value of i selects the panel
     * added at index i in initArraryView.
     */
    private int CHECK_UPDATEING = 0; // view 正在检测更新
    private int CHECK_UPDATE_FAIL = 1; // view 检测更新失败
    private int CHECK_UPDATE_SUCCESS_NEWEST = 2; // view 检测更新成功，最新版本
    private int CHECK_UPDATE_SUCCESS = 3; // view 检测更新成功，有新版本

    @Override
    protected void initData() {
        mbiz = new BizSettingSystemFirmwareUpdate(this);
        mbiz.setFirmwareUpdateListener();
        mbiz.setCheckFirmwareUpdateListener();
        isUpgradeByBox = mbiz.isUpgradeByBox();
    }

    @Override
    protected void initView() {
        setContentView(R.layout.setting_system_firmware_update_activity);
        initTitle();
        initArraryView();
        initSystemInfoView();

        findViewById(R.id.firmware_update_now_tv).setOnClickListener(this);
        findViewById(R.id.firmware_update_retry).setOnClickListener(this);
        findViewById(R.id.firmware_check_retry).setOnClickListener(this);
        findViewById(R.id.firmware_update_check_update).setOnClickListener(this);
        firmwareVersionTV = (TextView) findViewById(R.id.firmware_current_version);
        firmFailTV = (TextView) findViewById(R.id.firmware_update_error);

    }

    private void initSystemInfoView() {
        firmUpdateList = (ListView) findViewById(R.id.firmware_update_list);
        mAdapter = new FirmUpdateAdapter(this);

        firmUpdateList.setAdapter(mAdapter);
    }

    /**
     * Order matters: index 0 is checking, 1 is the error panel, 2 and 3 are the two success
     * panels, matching the CHECK_* constants.
     */
    private void initArraryView() {
        views = new ArrayList<View>();
        views.add(findViewById(R.id.firmware_updateing));
        views.add(findViewById(R.id.firmware_update_error_rl));
        views.add(findViewById(R.id.firmware_update_success_0));
        views.add(findViewById(R.id.firmware_update_success_1));
    }

    private void updateArrayView(int index) {
        updateArrayView(index, "");
    }

    /**
     * In box mode a failure may be rewritten into a success state before display. In App mode only
     * a change into or out of the checking state repaints. Example: App mode, last state 3, then a
     * failure (1) arrives; neither value is 0, so nothing changes until message 2000 starts a new
     * check.
     */
    private void updateArrayView(int index, String msg) {
        // 1、兼容Box 升级的提示显示控制
        if (isUpgradeByBox) {
            if (index == CHECK_UPDATE_FAIL) {
                // No success panel is on screen yet, so fall back on the upgrade info already
                // cached in the box status.
                if (lastSuccessViewID != CHECK_UPDATE_SUCCESS_NEWEST && lastSuccessViewID != CHECK_UPDATE_SUCCESS) {
                    BoxEntity entity = mbiz.getBoxEntityCache();
                    ArrayList<ResBean> resBeans = getNetVersionInfo(entity);
                    if (resBeans != null && resBeans.size() > 0) {
                        // The cached info holds a newer version, so the error goes only into a
                        // dialog and the new-version panel is shown with that list.
                        lastSuccessViewID = CHECK_UPDATE_SUCCESS; // 有新的网络版本升级
                        mbiz.showCheckUpdateErrorDialog(msg);
                        index = lastSuccessViewID;
                        if (mAdapter != null) mAdapter.setData(resBeans); // 只是请求网络升级包信息失败，也要显示的升级信息
                    } else { // 没有更新的升级版本，只显示错误提示
                        // An empty msg falls back to the generic check-error string; index stays
                        // 1, so the error panel is shown.
                        firmFailTV.setText(TextUtils.isEmpty(msg) ? getString(R.string.firmware_update_checked_error) : msg);
                    }
                } else {
                    // A success panel is already showing: keep it and report the failure in a
                    // dialog.
                    mbiz.showCheckUpdateErrorDialog(msg);
                    index = lastSuccessViewID;
                }

            }
            // Remember any success state so that a later failure can restore it.
            if (index == CHECK_UPDATE_SUCCESS_NEWEST || index == CHECK_UPDATE_SUCCESS) {
                lastSuccessViewID = index;
            }
            // Shows only the panel whose position equals index; all the others become GONE.
            for (int i = 0; i < views.size(); i++) {
                views.get(i).setVisibility(index == i ? View.VISIBLE : View.GONE);
            }
        } else { // App 软件升级的提示显示控制
            // lastSuccessViewID is updated only here in App mode, so it tracks the last displayed
            // state.
            if (lastSuccessViewID == CHECK_UPDATEING || index == CHECK_UPDATEING) {
                lastSuccessViewID = index;
                for (int i = 0; i < views.size(); i++) {
                    views.get(i).setVisibility(index == i ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    private void initTitle() {
        findViewById(R.id.left_back_iv).setOnClickListener(this);
        ((TextView) findViewById(R.id.middle_title)).setText(R.string.setting_firmware_update);
    }

    @Override
    protected boolean upDateViewByData() {
        // Without a box there is nothing to show, so the screen closes itself and returns false.
        BoxEntity boxEntity = mbiz.getBox();
        if (boxEntity == null) {
            SettingSystemFirmwareUpdateActivity.this.finish();
            return false;
        }
        // 更新当前版本
        NmdBoxInfo info = boxEntity.getInfobox();
        if (info != null) {
            firmwareVersionTV.setText(info.getFirmwareVer());
        }
        // 2、兼容Box 升级的数据逻辑处理
        if (isUpgradeByBox) {
            NmdBoxStatus nmdBoxStatus = boxEntity.getInfostatus();

            // While the box is still checking, message 2000 shows the checking panel and any
            // leftover check-error dialog is dropped. Clearing isFirst here means a later refresh
            // reports results instead of starting another check.
            if (BoxStatus.isCheckUpgrade(boxEntity.getStatus())) {
                getHandler().sendEmptyMessage(2000); // 更新检测中的状态
                if(checkHintDialog("firmware_check_update_error") ) { // 当前显示检测更新失败的弹窗
                    hideHintDialog();
                }
                isFirst = false;
                return true;
            }

            // refreshUpdateVersionInfo reads isFirst, so the flag must be cleared only after the
            // call.
            if (isFirst) {
                refreshUpdateVersionInfo();
                isFirst = false;
            } else if ((nmdBoxStatus != null && nmdBoxStatus.isStatusCheckUpgradeResult()) || (!BoxStatus.isCheckUpgrade(boxEntity.getStatus()) && views != null && views.get(CHECK_UPDATEING).getVisibility() == View.VISIBLE)) {
                refreshUpdateVersionInfo();
            }

            return true;
        }
        // 3、兼容App 升级的数据逻辑处理
        mbiz.checkUpdate();
        return false;
    }

    /**
     * Returns without action when the cached entity or its status is missing, or when the activity
     * is going away. Example: if nothing newer is cached, getNetVersionInfo gives an empty list or
     * null. On the first pass that starts a box check; on later passes it reports an empty success
     * list, which message 2002 may show as the newest-version panel.
     */
    private void refreshUpdateVersionInfo() {
        BoxEntity entity = mbiz.getBoxEntityCache();
        if (entity == null || entity.getInfostatus() == null || isFinishing() || isDestroyed()) {
            return;
        }

        ArrayList<ResBean> resBeans = getNetVersionInfo(entity);

        if (resBeans != null && resBeans.size() > 0) {
            mbiz.boxCheckUSuccess(resBeans);
        } else if (isFirst) { // 首次进入且没有升级信息时，检测网络升级信息
            mbiz.boxCheckUpgrade();
        } else { // 请求网络更新后，没有新的更新版本，就显示为最新版本
            mbiz.boxCheckUSuccess(new ArrayList<ResBean>());
        }
    }

    /**
     * Returns null when there is no entity, no box info, or the first upgrade entry has no firmware version.
     * Returns the list when the network version compares as bigger, and an empty list otherwise.
     * Only the first entry's version is compared.
     */
    private ArrayList<ResBean> getNetVersionInfo(BoxEntity entity) {
        if (entity == null) return null;
        // 获取网络的版本信息
        NmdBoxInfo boxInfo = entity.getInfobox();
        NmdBoxStatus nmdBoxStatus = entity.getInfostatus();

        // Dereferenced directly, so callers must pass an entity whose status is set.
        ArrayList<ResBean> resBeans = nmdBoxStatus.getUpgradeInfo();
        String firmVer = "";
        if (resBeans != null && resBeans.size() > 0) {
            firmVer = resBeans.get(0).getFirmwareVersion();
        }

        if (TextUtils.isEmpty(firmVer) || boxInfo == null) return null;

        int isBiggerNetVer = ArtUpdateManager.getInstance().compareFirmVer(boxInfo.getFirmwareVer(), firmVer);
        if (isBiggerNetVer > 0) {
            return resBeans;
        } else {
            return new ArrayList<>();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Message codes are shared with the biz object and the base activity; cases that break,
        // and codes not listed, go on to super.handleMessage.
        switch (msg.what) {
            case 1007: // 提示弹窗确认
                HintDialogBean bean = (HintDialogBean) msg.getData().getSerializable("key.hint.dialog.bean");
                // Confirming the update-error dialog reopens the update dialog so the user can try
                // again.
                if (bean != null && "firmware_update_error".equals(bean.getCode())) {// 再次点击打开
                    mbiz.showUpdateDialog();
                    return true;
                } else if (bean != null && "firmware_update_tip".equals(bean.getCode())) {
                    // Confirming the update tip starts the upgrade on the path chosen in initData.
                    if (isUpgradeByBox) {
                        mbiz.startUpdateByBox();
                    } else {
                        mbiz.startUpdate();
                    }

                    return true;
                }
                break;
            case 2208:
                // Closes the firmware dialog, then breaks so the base class also sees the message.
                mbiz.closeFirmDialog();
                break;
            case 2209: // 固件更新失败
                // Each failure case cancels the running update with true before reporting its
                // error text.
                mbiz.cancleUpdate(true);
                mbiz.firmwareUpdateError(getString(R.string.firmware_update_error));
                return true;
            case 2200:
            case 2201: // 下载失败
                mbiz.cancleUpdate(true);
                // The failure text comes in msg.obj; a null or empty one falls back to the generic
                // download-error string.
                String err = (String) msg.obj;
                mbiz.firmwareUpdateError(TextUtils.isEmpty(err) ? getString(R.string.firmware_update_error_download) : err);
                return true;
            case 2202: // 下载失败：存储
                mbiz.cancleUpdate(true);
                mbiz.firmwareUpdateError(getString(R.string.firmware_update_error_download_sd));
                return true;
            case 2203: // 下载失败：文件
                mbiz.cancleUpdate(true);
                mbiz.firmwareUpdateError(getString(R.string.firmware_update_error_download_file));
                return true;
            case 2000: // 检测更新中
                updateArrayView(CHECK_UPDATEING);
                return true;
            case 2001:
            case 2003: // 检测更新失败
                // A String in msg.obj is passed on as the failure message; otherwise the default
                // text is used.
                if (msg.obj instanceof String) { // 通过是否网络检测错误的提示显示
                    updateArrayView(CHECK_UPDATE_FAIL, (String) msg.obj);
                } else {
                    updateArrayView(CHECK_UPDATE_FAIL);
                }

                return true;
            case 2002: // 检测更新成功
                // A non-empty list from the biz shows the new-version panel. An empty or missing
                // list shows the newest-version panel only when the biz reports the check
                // succeeded; otherwise nothing changes.
                if (mbiz.getUpdateBeans() != null && mbiz.getUpdateBeans().size() > 0) {
                    mAdapter.setData(mbiz.getUpdateBeans());
                    updateArrayView(CHECK_UPDATE_SUCCESS);
                } else if (mbiz.isCheckSuc()) {
                    updateArrayView(CHECK_UPDATE_SUCCESS_NEWEST);
                }
                return true;
            case 2100: // 更新进度弹窗
                // arg1 and arg2 are forwarded unchanged to the progress dialog.
                mbiz.setDialogInfo(msg.arg1, msg.arg2);
                return true;
        }
        return super.handleMessage(msg);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.left_back_iv) {
            finish();
        } else if (id == R.id.firmware_update_now_tv) {
            mbiz.showUpdateDialog();
        } else if (id == R.id.firmware_update_retry || id == R.id.firmware_check_retry
                || id == R.id.firmware_update_check_update) {
            // All three retry and check buttons start a fresh check on the mode's own path.
            if(isUpgradeByBox) {
                mbiz.boxCheckUpgrade();
            } else {
                mbiz.checkUpdate();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Lifecycle events are passed to the biz object after the framework call.
        mbiz.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mbiz.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mbiz.onDestroy();
    }
}
