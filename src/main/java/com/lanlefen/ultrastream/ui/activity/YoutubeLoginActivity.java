/*
 * Starts a YouTube sign-in through BizYoutubeLogin and returns the result to the caller.
 * upDateViewByData cancels if the box is live and otherwise calls logIn. The sign-in result comes
 * back under request code 1000 and is passed to handleSignInResult. Message 2000 then returns
 * getYoutubeBean under KEY_RESULT with RESULT_OK, and back or OnFinish cancels with
 * RESULT_CANCELED.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.lanlefen.streamsdk.bean.boxstatus.BoxStatus;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.ui.biz.BizYoutubeLogin;

/**
 * @info YoutubeLoginActivity主要显示加载Youtube授权页面。
 */

public class YoutubeLoginActivity extends SettingBaseActivity implements View.OnClickListener {

    /**
     * Intent extra key under which the bean from getYoutubeBean is returned.
     */
    public static final String KEY_RESULT = "youtube.login.result";
    public static final int REQUEST_CODE = 1002;
    private BizYoutubeLogin mBiz;

    @Override
    protected void initData() {
        mBiz = new BizYoutubeLogin(this);
    }

    @Override
    protected void initView() {
        setContentView(R.layout.youtube_login_activity);
        initTitle();
    }

    private void initTitle() {
        findViewById(R.id.left_back_iv).setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.middle_title);
        title.setText(R.string.youtube_authentication);
    }

    @Override
    protected boolean upDateViewByData() {
        if (BoxStatus.isLiving(mBiz.getBox().getStatus())) {
            finishError();
            return true;
        }
        // logIn runs only while isResumed is false.
        if (!isResumed) {
            mBiz.logIn();
        }
        return true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1011:
                upDateViewByData();
                return true;
            case 2000:
                // The bean goes on the launching intent and the activity finishes, yet the message
                // is still passed to the base handler afterwards.
                Intent intent = getIntent();
                intent.putExtra(KEY_RESULT, mBiz.getYoutubeBean());
                setResult(RESULT_OK, intent);
                finish();
                return super.handleMessage(msg);
            default:
                return super.handleMessage(msg);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_back_iv:
                finishError();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1000 is decoded with the Google Sign-In API; any other code goes to
        // the base class unchanged.
        if (requestCode == 1000) {
            mBiz.handleSignInResult(Auth.GoogleSignInApi.getSignInResultFromIntent(data));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void finishError() {
        setResult(RESULT_CANCELED, getIntent());
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mBiz.onDestroy();
    }

    @Override
    public boolean OnFinish() {
        finishError();
        return true;
    }
}
