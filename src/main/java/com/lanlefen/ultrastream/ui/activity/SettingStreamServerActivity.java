/*
 * Lists a box's stream servers and lets the user add, edit, delete and switch them on or off.
 * upDateViewByData rebuilds the list from BizSettingStreamServer. While the box is streaming live,
 * editing, deleting and adding are all disabled and a warning with a stop control is shown.
 * Otherwise they are allowed, and the add footer is enabled only while fewer than 16 servers
 * exist. Edit mode is a static flag in StreamServerView that the list rows share. This screen
 * resets that flag on start and registers itself as the row callback only between onResume and
 * onPause.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxLiving;
import com.lanlefen.streamsdk.bean.boxstatus.BoxStatus;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.entity.BoxEntity;
import com.lanlefen.ultrastream.ui.adapter.SettingStreamServerAdapter;
import com.lanlefen.ultrastream.ui.biz.BizSettingStreamServer;
import com.lanlefen.ultrastream.ui.view.StopRecLiveView;
import com.lanlefen.ultrastream.ui.view.StreamServerBottomView;
import com.lanlefen.ultrastream.ui.view.StreamServerView;
import com.lanlefen.ultrastream.ui.view.dialog.HintDialogBean;
import com.lanlefen.ultrastream.utils.UIHelp;
import com.lanlefen.ultrastream.utils.UiUtil;

import java.util.ArrayList;

/**
 * 设置流服务器页面
 */
public class SettingStreamServerActivity extends SettingBaseActivity implements View.OnClickListener,
        StreamServerView.OnStreamServerCallBack {

    private ListView mStreamServerList;
    private SettingStreamServerAdapter mAdapter;
    private StreamServerBottomView bottomView;

    private BizSettingStreamServer mbiz;
    private View noServerView;
    private StopRecLiveView worningTV;

    private TextView titleRightView;

    @Override
    protected void initData() {
        mbiz = new BizSettingStreamServer(this);
    }

    /**
     * noServerView stays null until showNoServerView first reveals it, so on that path there is
     * nothing to hide.
     */
    private void hideNoServerView() {
        mStreamServerList.setVisibility(View.VISIBLE);
        if (noServerView == null) {
            return;
        }
        noServerView.setVisibility(View.GONE);
    }

    private void showNoServerView() {
        mStreamServerList.setVisibility(View.GONE);
        if (noServerView == null) {
            // no_server_vs is made visible before no_server is looked up. The add button inside it
            // is wired only on this first pass.
            findViewById(R.id.no_server_vs).setVisibility(View.VISIBLE);
            noServerView = findViewById(R.id.no_server);

            StreamServerBottomView addServerView = findViewById(R.id.stream_add_server_ssbv);
            addServerView.setOnClickListener(this);
        }
        noServerView.setVisibility(View.VISIBLE);
        // With no servers there is nothing to edit, so the title action is disabled.
        titleRightView.setEnabled(false);
    }

    @Override
    protected void initView() {
        setContentView(R.layout.setting_stream_server_activity);

        initTitle();
        initWorning();
        initList();
    }

    private void initList() {
        mStreamServerList = findViewById(R.id.setting_stream_server_list);
        mAdapter = new SettingStreamServerAdapter();

        bottomView = new StreamServerBottomView(this);
        bottomView.setOnClickListener(this);
        // The footer is added before setAdapter. On older platform versions, addFooterView throws
        // if it is called after the adapter is set.
        mStreamServerList.addFooterView(bottomView);

        mStreamServerList.setAdapter(mAdapter);
    }

    private void initWorning() {
        worningTV = findViewById(R.id.stream_worning_tv);
        worningTV.setOnClickListener(this);
    }

    private void initTitle() {
        findViewById(R.id.left_back_iv).setOnClickListener(this);
        ((TextView) findViewById(R.id.middle_title)).setText(R.string.setting_stream_server);
        titleRightView = findViewById(R.id.right_cancle_tv);

        titleRightView.setOnClickListener(this);

        // The edit flag is static and outlives earlier screens. Clearing it here makes the check
        // below always choose the edit label.
        StreamServerView.setEdit(false);

        if (StreamServerView.isEdit()) {
            titleRightView.setText(R.string.activity_done);
        } else {
            titleRightView.setText(R.string.system_edit);
        }
    }

    @Override
    protected boolean upDateViewByData() {
        BoxEntity box = mbiz.getBox();
        if (BoxStatus.isLiving(box.getStatus())) {
            // Any open hint dialog and the add-server dialog are closed while streaming, because
            // none of those actions is allowed then.
            hideHintDialog();

            mStreamServerList.setPadding(0, 0, 0, 0);
            worningTV.setTextEnableStop(getString(R.string.remote_is_streaming), true);

            mAdapter.setCanDelete(false);
            mAdapter.setEdit(false);
            if (StreamServerView.isEdit()) {
                titleRightView.setText(R.string.activity_done);
            } else {
                titleRightView.setText(R.string.system_edit);
            }
            titleRightView.setEnabled(false);
            bottomView.setEnabled(false);

            mbiz.hideAddServerDialog();

            // The list is still filled while streaming, only without edit or delete.
            mAdapter.setData(mbiz.getNmdBoxLivings());
            if (mAdapter.getCount() == 0) {
                showNoServerView();
            } else {
                hideNoServerView();
            }
        } else {
            worningTV.setTextEnableStop("", false);
            mStreamServerList.setPadding(0, UiUtil.getInstance().dimenToPx(R.dimen.length_10dp), 0, 0);
            mAdapter.setCanDelete(true);

            titleRightView.setEnabled(true);

            ArrayList<NmdBoxLiving> nmdboxLivings = mbiz.getNmdBoxLivings();

            // && binds tighter than ||. The dialog is hidden if the live-stop prompt is open, or
            // if the delete prompt is open and showHideDeleteDialog returns true for the current
            // list.
            if (checkHintDialog("biz.set.usb.is.record.living.stop")
                    || checkHintDialog("biz.set.delete.stream.server") && mbiz.showHideDeleteDialog(nmdboxLivings)) {
                hideHintDialog();
            }

            mAdapter.setData(nmdboxLivings);

            if (mAdapter.getCount() == 0) {
                showNoServerView();
            } else {
                hideNoServerView();
            }

            int liveNum = mAdapter.getCount();
            // Once the list holds 16 servers, the add footer is disabled.
            bottomView.setEnabled(liveNum < 16);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.left_back_iv) {
            finish();
        } else if (id == R.id.stream_server_addserver) {
            mbiz.addServer();
        } else if (id == R.id.worning_stop) {
            // stopLivingDilog is called before stopLive.
            mbiz.stopLivingDilog();
            mbiz.stopLive();
        } else if (id == R.id.right_cancle_tv) {
            // Toggles edit mode, flips the title label and redraws the rows so they show or hide
            // their edit controls.
            if (StreamServerView.isEdit()) {
                mAdapter.setEdit(false);
                titleRightView.setText(R.string.system_edit);
            } else {
                titleRightView.setText(R.string.activity_done);
                mAdapter.setEdit(true);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 2200:
                BoxEntity box = mbiz.getBoxEntityCache();
                // Message 2200 triggers a rebuild only when the live state disagrees with the
                // warning's visibility, so a message with an unchanged state causes no rebuild.
                if (box != null && worningTV != null) {
                    boolean isLiving = BoxStatus.isLiving(box.getStatus());
                    if (isLiving && worningTV.getVisibility() != View.VISIBLE || (!isLiving && worningTV.getVisibility() == View.VISIBLE)) {
                        upDateViewByData();
                    }
                }
                break;
            case 1007:
                Bundle bundle = msg.getData();
                HintDialogBean dialogBean = (HintDialogBean) bundle.getSerializable("key.hint.dialog.bean");
                // Only a confirmed delete prompt is handled here. Other codes go to the base
                // class.
                if (dialogBean != null && "biz.set.delete.stream.server".equals(dialogBean.getCode())) {
                    mbiz.deleteLiving();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.handleMessage(msg);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mbiz.onResume();
        // The callback is cleared in onPause, so row clicks stop reaching this screen while it is
        // not in front.
        StreamServerView.setOnStreamServerCallBack(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mbiz.onPause();
        StreamServerView.setOnStreamServerCallBack(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mbiz.onDestroy();
    }

    @Override
    public void onClick(NmdBoxLiving living) {
        // Before the editor opens, the server entry is given the box's IP as chosen by
        // getIpByPriority. getBoxEntityCache is dereferenced here without a null check, unlike in
        // handleMessage.
        living.setIp(mbiz.getBoxEntityCache().getInfostatus().getIpByPriority());
        UIHelp.goToSettingEditStreamServerActivity(this, living, mbiz.getBoxId(), false);
    }

    @Override
    public void onClickDelete(NmdBoxLiving living) {
        mbiz.deleteLiving(living);
    }

    @Override
    public void onClickUsed(boolean isUsed, NmdBoxLiving living) {
        mbiz.setLiving(isUsed, living);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After request 2001 succeeds, a non-empty warning extra is shown in the out-of-range
        // warning dialog.
        if (resultCode == Activity.RESULT_OK && requestCode == 2001) {
            if (data != null && data.getExtras() != null) {
                String outrangeNotice = data.getExtras().getString("warning");
                if (!TextUtils.isEmpty(outrangeNotice)) {
                    mbiz.showWarningDialog("use.device.warning.fb.outrange", outrangeNotice);
                }
            }
        }
    }

}
