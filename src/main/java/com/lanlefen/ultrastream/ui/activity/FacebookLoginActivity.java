/*
 * Screen that runs Facebook login through BizFacebookLogin and returns the outcome to the screen
 * that launched it. initData creates the helper, upDateViewByData starts the login, and every
 * activity result is forwarded to the helper. When handleMessage receives 2000, the login bean is
 * put on the launching intent and returned with RESULT_OK. The back icon and OnFinish return
 * RESULT_CANCELED instead. upDateViewByData, onDestroy and onActivityResult all use mBiz without a
 * null check, so initData must run first.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.ui.biz.BizFacebookLogin;

/**
 * Facebook登录界面
 */
public class FacebookLoginActivity extends SettingBaseActivity implements View.OnClickListener {
    //数据返回码
    public static final int REQUEST_CODE = 1003;
    //登录结果的返回参数键
    public static final String KEY_RESULT = "facebook.login.result";
    //处理Facebook登录逻辑
    private BizFacebookLogin mBiz;

    @Override
    protected void initData() {
        // 初始化处理逻辑业务类
        mBiz = new BizFacebookLogin(this);
    }

    @Override
    protected void initView() {
        //界面xml文件
        setContentView(R.layout.facebook_login_activity);
        //标题栏设置
        initTitle();
    }

    private void initTitle() {
        //标题文字改为Facebook登录
        (findViewById(R.id.left_back_iv)).setOnClickListener(this);
        TextView middle = findViewById(R.id.middle_title);
        middle.setText(R.string.facebook_authentication);
    }

    @Override
    protected boolean upDateViewByData() {
        //进行登录操作
        mBiz.logIn();
        return false;
    }

    /**
     * 消息处理逻辑，登录成功后返回Facebook登录信息
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // The result goes on the intent that started this screen, so the caller reads the bean
            // under KEY_RESULT.
            case 2000://登录信息获取成功
                //设置返回页面的返回值为成功
                Intent intent = getIntent();
                //添加Facebook登录信息作为返回参数
                intent.putExtra(FacebookLoginActivity.KEY_RESULT, mBiz.getFacebookBean());
                setResult(RESULT_OK, intent);
                finish();
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_back_iv://标题栏返回键
                finishError();
                break;
        }

    }

    /**
     * 返回前处理逻辑
     */
    public void finishError() {
        // Returns the launching intent unchanged with RESULT_CANCELED.
        setResult(RESULT_CANCELED, getIntent());
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //销毁业务逻辑类
        mBiz.onDestroy();
    }

    /**
     * super is not called, so every result reaches only mBiz.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //UI界面不处理授权的返回事件，交给处理逻辑类执行
        mBiz.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean OnFinish() {
        finishError();
        // finishError has already called finish before the superclass OnFinish runs.
        return super.OnFinish();
    }
}
