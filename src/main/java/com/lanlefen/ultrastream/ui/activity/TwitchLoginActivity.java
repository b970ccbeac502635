package com.lanlefen.ultrastream.ui.activity;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanlefen.nlib.utils.GsonUtil;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.streamsdk.bean.boxstatus.BoxStatus;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.StreamArtApplication;
import com.lanlefen.ultrastream.db.bean.TwitchBean;
import com.lanlefen.ultrastream.db.bean.TwitchToken;
import com.lanlefen.ultrastream.ui.biz.BizTwitchLogin;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Response;

/**
 * @info TwitchLoginActivity主要显示加载Twitch授权页面。
 */
public class TwitchLoginActivity extends SettingBaseActivity implements View.OnClickListener {

    /**
     * Intent extra key under which the TwitchBean result is put, for both the normal and the 403
     * outcome.
     */
    public static final String KEY_RESULT = "twitch.login.result";
    public static final int REQUEST_CODE = 1001;
    /**
     * isForbidden turns this response code into RESULT_OK carrying a bean with only this code set.
     * A caller therefore has to check the response code before reading a stream key.
     */
    public static final int RESPONSE_CODE_FORBIDDEN = 403;
    private BizTwitchLogin mBiz;
    private WebView webview;
    private ProgressBar progressBar;

    @Override
    protected void initData() {
        mBiz = new BizTwitchLogin(this);
    }

    @Override
    protected void initView() {
        setContentView(R.layout.twitch_login_activity);
        initTitle();
        initWebView();
    }

    private void initTitle() {
        findViewById(R.id.left_back_iv).setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.middle_title);
        title.setText(R.string.twitch_authentication);
    }

    private void initWebView() {
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webview = (WebView) findViewById(R.id.web_view);
        webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setJavaScriptEnabled(true);
        // The cache is disabled and cleared and the cookies are removed, so the auth page loads
        // without any earlier session.
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webview.clearCache(true);
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeAllCookie();

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                LogUtil.d(url);
                // the authorization redirect goes to localhost; exchange it for a token
                if (!url.startsWith("http://localhost")) {
                    // Other URLs are loaded in the same WebView. Because the method returns true
                    // for every URL, the WebView loads only what this method loads itself, and the
                    // localhost redirect is never fetched as a page.
                    view.loadUrl(url);
                } else {
                    mBiz.requestToken(url, new OnResponseListener<String>() {
                        @Override
                        public void onStart(int what) {
                            // The wait dialog opened here stays up through the following key
                            // request. It is closed in getTwitchKey's onFinish, in isForbidden or
                            // in finishError.
                            showWaitDialog(StreamArtApplication.getResourcesString(R.string.get_user_info));
                        }

                        @Override
                        public void onSucceed(int what, Response<String> response) {
                            if (response == null || TextUtils.isEmpty(response.get())) {
                                finishError();
                                return;
                            }
                            TwitchToken token = GsonUtil.parseJsonWithGson(response.get(), TwitchToken.class);

                            // Both tokens are required: the access token fetches the key, and the
                            // refresh token is what is handed back.
                            if (token == null || TextUtils.isEmpty(token.getAccess_token()) || TextUtils.isEmpty(token.getRefresh_token())) {
                                LogUtil.localLog("requestToken onSucceed,token is null...");
                                finishError();
                            } else {
                                getTwitchKey(token.getAccess_token(), token.getRefresh_token());
                                LogUtil.localLog("requestToken onSucceed");
                            }
                        }

                        @Override
                        public void onFailed(int what, Response response) {
                            LogUtil.e("requestToken onFailed");
                            finishError();
                        }

                        @Override
                        public void onFinish(int what) {
                            LogUtil.d("requestToken onFinish");
                        }
                    });
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                LogUtil.d(description + errorCode);
            }
        });

        webview.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the page has finished and the bar is hidden; any lower value shows the
                // bar again with that progress.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
    }

    private void getTwitchKey(final String accessToken, final String refreshToken) {
        mBiz.getTwitchKey(new OnResponseListener() {
            @Override
            public void onStart(int what) {
            }

            @Override
            public void onSucceed(int what, Response response) {
                // The body is checked for null before its string form is tested for emptiness,
                // since it is parsed through that string.
                if (response == null || response.get() == null || TextUtils.isEmpty(response.get() + "")) {
                    finishError();
                    return;
                }
                // A 403 can arrive on either the success or the failure path, so both check it
                // first. Once isForbidden has finished the activity, they return.
                if (isForbidden(response)) {
                    return;
                }
                TwitchBean bean = (TwitchBean) GsonUtil.parseJsonWithGson(response.get() + "", TwitchBean.class);
                if (bean == null || TextUtils.isEmpty(bean.getStreamKey())) {
                    LogUtil.e("getTwitchKey bean is empty! ");
                    finishError();
                } else {
                    // The refresh token, not the access token, is stored in the bean as its token.
                    bean.setToken(refreshToken);
                    // The launching intent is reused to carry the result back.
                    Intent intent = getIntent();
                    intent.putExtra(KEY_RESULT, bean);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }

            @Override
            public void onFailed(int what, Response response) {
                LogUtil.e("getTwitchKey failed, what:" + what + (response != null ? (" responseCode:" + response.responseCode()) : "response is null"));
                if (isForbidden(response)) {
                    return;
                }
                finishError();
            }

            @Override
            public void onFinish(int what) {
                LogUtil.d("getTwitchKey onFinish");
                hideWaitDialog();
            }
        }, accessToken);
    }


    private boolean isForbidden(Response response) {
        if (response != null && response.responseCode() == RESPONSE_CODE_FORBIDDEN) {
            TwitchBean twitchBean = new TwitchBean();
            twitchBean.setResponseCode(RESPONSE_CODE_FORBIDDEN);
            hideWaitDialog();
            Intent intent = getIntent();
            intent.putExtra(KEY_RESULT, twitchBean);
            setResult(RESULT_OK, intent);
            finish();
            return true;
        }
        return false;
    }


    @Override
    protected boolean upDateViewByData() {
        // A live box cancels the login instead of loading the page.
        if (BoxStatus.isLiving(mBiz.getBox().getStatus())) {
            finishError();
            return true;
        }

        // The auth URL is loaded only while isResumed is false.
        if (!isResumed) {
            webview.loadUrl(mBiz.getTwitchUrl());
        }
        return true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // Message 1011 reruns upDateViewByData, so the live check is repeated each time it
            // arrives.
            case 1011:
                upDateViewByData();
                return true;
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


    /**
     * Public, and the single cancel path. The back button, OnFinish, a live box and every failed
     * or empty response end here, closing the wait dialog before finishing with RESULT_CANCELED.
     */
    public void finishError() {
        hideWaitDialog();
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
