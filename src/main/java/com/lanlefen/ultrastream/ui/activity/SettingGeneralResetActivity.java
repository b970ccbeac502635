/*
 * Offers two device actions, reboot and reset all settings, in two steps: a click calls
 * rebootConfig or resetAllConfig on the biz, and the reboot or reset itself runs only when a 1007
 * message arrives carrying a hint dialog bean with the matching code.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.ui.biz.BizSettingGeneralReset;
import com.lanlefen.ultrastream.ui.view.dialog.HintDialogBean;

/**
 * 设置一般重置界面
 */
public class SettingGeneralResetActivity extends SettingBaseActivity implements View.OnClickListener {
    BizSettingGeneralReset mbiz;
    @Override
    protected void initData() {
        mbiz = new BizSettingGeneralReset(this);
    }

    @Override
    protected void initView() {
        setContentView(R.layout.setting_general_reset_activity);
        initTitle();
        findViewById(R.id.setting_reset_all_tv).setOnClickListener(this);
        findViewById(R.id.setting_reboot_tv).setOnClickListener(this);
    }

    private void initTitle() {
        findViewById(R.id.left_back_iv).setOnClickListener(this);
        ((TextView) findViewById(R.id.middle_title)).setText(R.string.setting_general_reset);
    }

    /**
     * No box data is shown on this screen; returns false.
     */
    @Override
    protected boolean upDateViewByData() {
        return false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.left_back_iv) {
            finish();
        } else if (id == R.id.setting_reboot_tv) {
            mbiz.rebootConfig();
        } else if (id == R.id.setting_reset_all_tv) {
            mbiz.resetAllConfig();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Only code 1007 with one of the two reset codes is handled here; everything else,
        // including unmatched beans, goes to the base class.
        switch (msg.what) {
            case 1007:
                HintDialogBean bean = (HintDialogBean) msg.getData().getSerializable("key.hint.dialog.bean");
                if (bean != null && "biz.setting.general.reset.all".equals(bean.getCode())) {
                    mbiz.resetAll();
                    return true;
                }
                if (bean != null && "biz.setting.general.reset.reboot".equals(bean.getCode())) {
                    mbiz.reboot();
                    return true;
                }
                break;
        }

        return super.handleMessage(msg);
    }

    /**
     * super runs before the biz's onDestroy.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mbiz.onDestroy();
    }
}
