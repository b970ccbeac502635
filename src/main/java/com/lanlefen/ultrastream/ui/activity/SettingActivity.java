/*
 * Drives the main settings screen for one box. A header shows the box name and a one-line summary
 * of the current input signal, and a list shows entries built by BizSetting. upDateViewByData
 * rebuilds both from mbiz.getBox(). Header and list clicks dispatch to other setting screens
 * through UIHelp using the biz's box id. handleMessage turns firmware-update progress and error
 * messages into biz calls. The biz gets onResume and onPause before the base class does.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlefen.streamsdk.bean.boxinfo.NmdBoxInfo;
import com.lanlefen.streamsdk.bean.boxinfo.NmdVideoCupValue;
import com.lanlefen.streamsdk.bean.boxstatus.NmdSignal;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.SettingListBean;
import com.lanlefen.ultrastream.db.entity.BoxEntity;
import com.lanlefen.ultrastream.ui.adapter.SettingAdapter;
import com.lanlefen.ultrastream.ui.biz.BizSetting;
import com.lanlefen.ultrastream.ui.view.SettingListHeadView;
import com.lanlefen.ultrastream.ui.view.dialog.HintDialogBean;
import com.lanlefen.ultrastream.utils.UIHelp;

public class SettingActivity extends SettingBaseActivity implements View.OnClickListener, SettingAdapter.OnSettingClickListener {
    private SettingAdapter mAdapter;
    private SettingListHeadView nSettingHead;
    private ListView settingList;
    private BizSetting mbiz;

    @Override
    protected void initData() {
        // Unlike the setup screens, the base-class flags are left at their defaults.
        mbiz = new BizSetting(this);
    }

    @Override
    protected void initView() {
        setContentView(R.layout.setting_activity);
        initTitle();
        initList();
    }

    private void initTitle() {
        findViewById(R.id.left_back_iv).setOnClickListener(this);
        ((TextView) findViewById(R.id.middle_title)).setText(R.string.setting);
        View rightBtn = findViewById(R.id.right_cancle_iv);
        rightBtn.setOnClickListener(this);
        // The right-hand icon is made visible here and opens the help screen.
        rightBtn.setVisibility(View.VISIBLE);
    }

    private void initList() {
        mAdapter = new SettingAdapter(this);
        mAdapter.setOnSettingClickListener(this);

        settingList = (ListView) findViewById(R.id.setting_list);
        nSettingHead = new SettingListHeadView(this);
        // The header is added as non-selectable, so it does not fire list item clicks. Its clicks
        // come through setHeadViewOnClickListener instead. It is added before setAdapter, which
        // older platform versions require.
        settingList.addHeaderView(nSettingHead, null, false);
        settingList.setAdapter(mAdapter);
    }


    @Override
    protected boolean upDateViewByData() {
        // Expects the box and its info status to be present. Only the signal inside them is
        // checked for null.
        BoxEntity box = mbiz.getBox();
        nSettingHead.setBoxName(box.getBoxname());
        NmdSignal nSignal = box.getInfostatus().getSignal();
        // A missing signal or signal status 0 counts as no signal. The header then gets a null
        // listener and cannot be clicked.
        boolean isNosignal = (nSignal == null || nSignal.getSignalStatus() == 0);
        nSettingHead.setHeadViewOnClickListener(isNosignal ? null : this);
        if (!isNosignal) {
            NmdBoxInfo nInfoBox = box.getInfobox();
            // interlaced signals use half of the reported duration
            int durationValue = (int) ((nSignal.getInterlaced() == 1 ? 0.5 : 1.0) * nSignal.getDuration());
            String durationName = "";
            for (NmdVideoCupValue value : nInfoBox.getDurations()) {
                if (value.getValue() == durationValue) {
                    durationName = value.getName();
                    break;
                }
            }
            // When no named duration matches, a rate is derived: 200000 gives 10000000 / 200000 =
            // 50.00 Hz. A value of 0 leaves the name empty, which avoids division by zero.
            if (TextUtils.isEmpty(durationName) && durationValue != 0) {
                durationName = String.format("%.2f Hz", (double) 10000000 / durationValue);
            }
            // For example, 1920 by 1080, interlaced, with an unmatched duration 200000 and sample
            // rate 48000, gives "1920x1080i,50.00 Hz,48.00 KHz". The decimal separator follows the
            // default locale.
            nSettingHead.setSn(new StringBuilder().append(nSignal.getWidth()).append("x").append(nSignal.getHeight()).append(nSignal.getInterlaced() == 1 ? "i" : "p").append(",").append(durationName).append(",").append(String.format("%.2f KHz", (double) nSignal.getSampleRate() / 1000)).toString());
        } else {
            nSettingHead.setSn(getString(R.string.setting_no_signal));
        }
        // The list is rebuilt from the same box on every update.
        mAdapter.setData(mbiz.getSettingBeans(box));
        return true;
    }


    @Override
    protected void onResume() {
        mbiz.onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        mbiz.onPause();
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // The header is matched by identity rather than by id, so it is checked before the
        // id-based branches.
        if (v == nSettingHead) {
            UIHelp.goToSettingGeneralSignalActivity(this, mbiz.getBoxId(), 3);
            return;
        }
        int id = v.getId();
        if (id == R.id.left_back_iv) {
            mbiz.finishSelf(100);
        } else if (id == R.id.right_cancle_iv) {
            UIHelp.goToHelpActivity(this, false, mbiz.getBoxId(), 3);
        }
    }

    @Override
    public void OnClick(SettingListBean item) {
        // Each item type maps to one setting screen for the current box id. Type 9 opens no screen
        // but starts update-file selection in the biz. Types with no branch do nothing.
        if (item.getType() == 0) {
            UIHelp.goToSettingUSBActivity(this, mbiz.getBoxId());
        } else if (item.getType() == 1) {
            UIHelp.goToSettingStorageActivity(this, mbiz.getBoxId());
        } else if (item.getType() == 2) {
            UIHelp.goToSettingStreamServerActivity(this, mbiz.getBoxId());
        } else if (item.getType() == 3) {
            UIHelp.goToSettingGeneralActivity(this, mbiz.getBoxId());
        } else if (item.getType() == 4) {
            UIHelp.goToSettingWifiActivity(this, mbiz.getBoxId());
        } else if (item.getType() == 5) {
            UIHelp.goToSettingEthernetActivity(this, mbiz.getBoxId());
        } else if (item.getType() == 10) {
            UIHelp.goToSettingMoblieNetActivity(this, mbiz.getBoxId());
        } else if (item.getType() == 6) {
            UIHelp.goToSettingSystemLogActivity(this, mbiz.getBoxId());
        } else if (item.getType() == 7) {
            UIHelp.goToSettingSystemFirmwareUpdateActivity(this, mbiz.getBoxId());
        } else if (item.getType() == 9) {
            mbiz.selectUpdateFile();
        } else if (item.getType() == 8) {
            UIHelp.goToSettingSystemActivity(this, mbiz.getBoxId());
        } else if (item.getType() == 11) {
            UIHelp.goToSettingGeneralEncodeParamActivity(this, mbiz.getBoxId());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // Message 2100 hands arg1 and arg2 to the biz dialog.
            case 2100:
                mbiz.setDialogInfo(msg.arg1, msg.arg2);
                return true;
            case 2200:
            // Each download-error message cancels the update with false and then shows its own
            // error text.
            case 2201:
                mbiz.cancleUpdate(false);
                mbiz.firmwareUpdateError(getString(R.string.firmware_update_error_download));
                return true;
            case 2202:
                mbiz.cancleUpdate(false);
                mbiz.firmwareUpdateError(getString(R.string.firmware_update_error_download_sd));
                return true;
            case 2203:
                mbiz.cancleUpdate(false);
                mbiz.firmwareUpdateError(getString(R.string.firmware_update_error_download_file));
                return true;
            // Only the dialog result coded "firmware_update_error" restarts update-file selection.
            // Any other result falls through to the base class.
            case 1007: {
                HintDialogBean dialogBean = (HintDialogBean) msg.getData().getSerializable("key.hint.dialog.bean");
                if (null != dialogBean && "firmware_update_error".equals(dialogBean.getCode())) {
                    mbiz.selectUpdateFile();
                    return true;
                }
            }
            // fall through
            default:
                return super.handleMessage(msg);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The biz is released after the base class has finished its own teardown.
        mbiz.onDestroy();
    }

}
