/*
 * Shows the last first-setup screen, which has a single start button. A click collects the setup
 * values carried in the launching intent (box name, password, key_auto, date and time, timezone)
 * and passes them to BizSetDeviceToUse.startToUse. upDateViewByData sends the user to the main
 * screen once the cached box has left first-setup status. refreshView adjusts title position,
 * content width and button margin for the current orientation.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.streamsdk.bean.boxstatus.BoxStatus;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.entity.BoxEntity;
import com.lanlefen.ultrastream.ui.biz.BizSetDeviceToUse;
import com.lanlefen.ultrastream.ui.biz.BizSettingBase;
import com.lanlefen.ultrastream.utils.UiUtil;

public class SetDeviceToUseActivity extends SettingBaseActivity implements View.OnClickListener {
    private RelativeLayout contentLayout;
    private TextView titleTV;
    private TextView startToUseTV;
    private BizSetDeviceToUse mbiz;

    @Override
    protected void initData() {
        // Clears the same two base-class flags as the passcode screen before creating the biz
        // object that onClick and onDestroy use.
        isSettingsUI = false;
        needCheckAuth = false;
        mbiz = new BizSetDeviceToUse(this);
    }

    @Override
    protected void initView() {
        setContentView(R.layout.set_device_to_use_activity_layout);
        UiUtil.getInstance().setStatusBarColor(this);
        // Top padding equal to the status bar height keeps the content below the coloured status
        // bar.
        findViewById(R.id.main_layout).setPadding(0, UiUtil.getInstance().getStatusBarHeight(this), 0, 0);
        findViewById(R.id.normal_back_iv).setOnClickListener(this);
        contentLayout = (RelativeLayout) findViewById(R.id.content_layout);
        titleTV = (TextView) findViewById(R.id.normal_title_tv);
        titleTV.setText(Html.fromHtml(getString(R.string.start_to_use_title)));
        startToUseTV = (TextView) findViewById(R.id.start_to_use);
        startToUseTV.setOnClickListener(this);
        // Runs after every view it touches has been bound.
        refreshView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogUtil.d("");
        super.onConfigurationChanged(newConfig);
        refreshView();
    }

    private void refreshView() {
        // There is no null guard here, so this relies on initView having bound titleTV,
        // contentLayout and startToUseTV before any configuration change. Landscape puts the title
        // in the bar row, limits the content to the screen's smaller side and uses a 20dp bottom
        // margin. Portrait moves the title down by title_height, uses full width and a 45dp
        // margin.
        boolean islandscape = UiUtil.getInstance().isLandscape(this);
        RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) titleTV.getLayoutParams();
        LinearLayout.LayoutParams contentParams = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
        RelativeLayout.LayoutParams startParams = (RelativeLayout.LayoutParams) startToUseTV.getLayoutParams();
        if (islandscape) {
            titleParams.topMargin = 0;
            titleParams.height = UiUtil.getInstance().dimenToPx(R.dimen.title_height);

            contentParams.width = UiUtil.getInstance().getScreenMinWidth(this);
            startParams.bottomMargin = UiUtil.getInstance().dimenToPx(R.dimen.length_20dp);
        } else {
            titleParams.topMargin = UiUtil.getInstance().dimenToPx(R.dimen.title_height);
            titleParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;

            contentParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            startParams.bottomMargin = UiUtil.getInstance().dimenToPx(R.dimen.length_45dp);
        }
        titleTV.setLayoutParams(titleParams);
        contentLayout.setLayoutParams(contentParams);
        startToUseTV.setLayoutParams(startParams);
    }

    @Override
    protected boolean upDateViewByData() {
        // When a cached box has left first-setup status, the user goes to the main screen and
        // false is returned. While paused, the hint is empty. Otherwise nothing on this screen
        // depends on box data.
        BoxEntity entity = mbiz.getBoxEntityCache();
        if (null != entity && !BoxStatus.isFirst(entity.getStatus())) {
            goToMainActivity(isPause ? "" : String.format(getString(R.string.device_initialized_by_others), entity.getBoxname()));
            return false;
        }
        return true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // These two setting messages are consumed so the base class does not act on them here.
            case BizSettingBase.MSG_SETTING_CHEK_BOXSTATUS:
            case BizSettingBase.MSG_SETTING_CHECK_CHANGE:
                return true;
            default:
                return super.handleMessage(msg);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.normal_back_iv) {
            finish();
        } else if (viewId == R.id.start_to_use) {
            Intent nIntent = getIntent();
            // Without a launching intent, no setup values exist, so the user goes straight to the
            // main screen.
            if (nIntent == null) {
                goToMainActivity("");
                return;
            }
            String boxName = nIntent.getStringExtra("boxname");
            String passWord = nIntent.getStringExtra("password");
            // Missing string extras arrive as null, and a missing key_auto defaults to 1.
            int keyAuto = nIntent.getIntExtra("key_auto", 1);
            String keyDateTime = nIntent.getStringExtra("key_date_and_time");
            String keyTimezone = nIntent.getStringExtra("key_timezone");
            mbiz.startToUse(boxName, passWord, keyAuto, keyDateTime, keyTimezone);

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mbiz.onDestroy();
    }
}
