/*
 * Welcome screen that shows a tagline and closes itself when it is not the task root. It reacts to
 * three handler messages: 2000 opens the main screen, 2001 shows the privacy dialog and 2002 loads
 * app data.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.widget.TextView;

import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.ui.biz.BizWelcome;
import com.lanlefen.ultrastream.utils.UIHelp;
import com.lanlefen.ultrastream.utils.UiUtil;

/**
 * 欢迎界面
 */

public class WelcomeActivity extends BaseActivity {

    private BizWelcome mbiz;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window background is cleared before super.onCreate, so only the layout draws the
        // screen.
        getWindow().setBackgroundDrawable(null);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initData() {

        mAnimType = AnimType.FADE;

        mbiz = new BizWelcome(this);
    }

    @Override
    protected void initView() {

        LogUtil.start();

        UiUtil.getInstance().setStatusBarColor(this);

        setContentView(R.layout.welcome_activity_layout);

        TextView remarkably = (TextView) findViewById(R.id.remarkably_tv);
        String source = "Making Streaming Remarkably Easy";
        // Only the word Streaming is wrapped in a green font tag; Html.fromHtml turns the tag into
        // colored text.
        source = source.replace("Streaming", "<font color=\"#0bd369\">Streaming</font>");
        remarkably.setText(Html.fromHtml(source));

        LogUtil.end();
    }

    @Override
    protected boolean upDateViewByData() {
        LogUtil.start();
        if (!isTaskRoot()) { // 如果当前Activity不是根任务  则将其关闭
            finish();
            return false;
        }

        LogUtil.end();

        return false;
    }

    @Override
    protected void onResume() {
        LogUtil.start();
        super.onResume();
        // The helper is resumed after super.onResume, and destroyed after super.onDestroy.
        mbiz.onResume();
        LogUtil.end();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mbiz.onDestroy();
        LogUtil.start();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 2000: {

                UIHelp.goToMainActivity(this, "", "");

            }
            return true;
            case 2001:
                mbiz.showPrivacyDialog();
                return true;
            case 2002:
                mbiz.loadingAppData();
                return true;
        }
        // Unhandled codes return false without calling the base handler.
        return false;
    }

    /**
     * Empty override: network changes are ignored on this screen.
     */
    @Override
    public void handleNetWork(int netState) {

    }
}
