/*
 * Runs a provider's web sign-in page inside a WebView and returns the outcome to the calling
 * screen as an activity result. An integer type, read from saved state or the launching intent,
 * selects one LoginBase helper (Twitch, Restream or Ustream) and the matching title texts. The
 * WebView starts with no cache and no cookies and loads the helper's login URL. The provider's
 * redirect URL goes to the helper's requestToken instead of being loaded. Results arrive as
 * handler messages: 3001 cancels, while 3002 to 3004 finish with RESULT_OK and the login bean
 * attached under key_login_result_data.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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

import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.streamsdk.bean.boxstatus.BoxStatus;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.RestreamBean;
import com.lanlefen.ultrastream.db.bean.TwitchBean;
import com.lanlefen.ultrastream.db.bean.UstreamBean;
import com.lanlefen.ultrastream.ui.biz.LoginBase;
import com.lanlefen.ultrastream.ui.biz.LoginRestream;
import com.lanlefen.ultrastream.ui.biz.LoginTwitch;
import com.lanlefen.ultrastream.ui.biz.LoginUstream;

import java.util.Map;

public class ThirdPartyLoginActivity extends SettingBaseActivity implements View.OnClickListener {

    /**
     * Login helper chosen from type in initData(). It supplies the user agent, login URL, headers
     * and box, receives redirect URLs and gets the resume, pause and destroy calls, so it must be
     * set before initView runs.
     */
    private LoginBase mBiz;

    /**
     * Provider code 2003, 2004 or 2005. -1 means none was passed; then no helper is created and
     * initViewByData closes the screen.
     */
    private int type = -1;
    private TextView mTitleTV;//标题
    private TextView mHtmlProviderTV;

    @Override
    protected void initData(Bundle savedInstanceState) {

        // Saved state wins over the intent, so a recreated activity keeps the provider it was
        // opened for; onSaveInstanceState writes the same key.
        if (null != savedInstanceState && savedInstanceState.containsKey("key_third_party_login_type")) {
            type = savedInstanceState.getInt("key_third_party_login_type", -1);
        } else if (getIntent() != null) {
            type = getIntent().getIntExtra("key_third_party_login_type", -1);
        }
    }

    @Override
    protected void initData() {

        // Any other type leaves mBiz null.
        switch (type) {
            case 2003:
                mBiz = new LoginTwitch(this);
                break;
            case 2004:
                mBiz = new LoginRestream(this);
                break;
            case 2005:
                mBiz = new LoginUstream(this);
                break;
            default:
                break;
        }
    }

    @Override
    protected void initView() {
        setContentView(R.layout.third_party_login_activity);
        findViewById(R.id.left_back_iv).setOnClickListener(this);

        mTitleTV = (TextView) findViewById(R.id.middle_title);
        mHtmlProviderTV = (TextView) findViewById(R.id.html_provider);
        initViewByData();

        initWebView();
    }

    private void initViewByData() {
        switch (type) {
            case 2003:
                mTitleTV.setText(R.string.twitch_authentication);
                mHtmlProviderTV.setText(R.string.twitch_provided);
                break;
            case 2004:
                mTitleTV.setText(R.string.restream_io_authentication);
                mHtmlProviderTV.setText(R.string.restream_io_provided);
                break;
            case 2005:
                mTitleTV.setText(R.string.ustream_authentication);
                mHtmlProviderTV.setText(R.string.ustream_provided);
                break;
            default:
                // An unknown type has no title or helper, so the screen closes.
                finish();
                break;
        }
    }

    private ProgressBar progressBar;
    private WebView webview;

    private void initWebView() {

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webview = (WebView) findViewById(R.id.web_view);
        webview.setBackgroundColor(getResources().getColor(R.color.color_00000000));
        webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setBuiltInZoomControls(true);
        // JavaScript is enabled for the provider's sign-in page. An empty user agent from the
        // helper keeps the WebView default.
        webview.getSettings().setJavaScriptEnabled(true);
        if (!TextUtils.isEmpty(mBiz.getUserAgent())) {
            webview.getSettings().setUserAgentString(mBiz.getUserAgent());
        }
        // No cache, a cleared cache and the cookie wipe below mean each visit starts a fresh
        // sign-in rather than reusing a stored provider session.
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webview.clearCache(true);

        // CookieSyncManager is created before CookieManager is used, which older Android versions
        // need.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeAllCookie();
        webview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogUtil.localLog(url);
                // Every branch returns true, so the WebView never navigates on its own. Ordinary
                // URLs are loaded explicitly, and redirect URLs are not loaded at all.
                switch (type) {
                    case 2003: {
                    }
                    case 2004:
                        // the OAuth redirect carries the token
                        if (!url.startsWith("http://localhost")) {
                            view.loadUrl(url);
                        } else {
                            mBiz.requestToken(url);
                        }
                        return true;
                    case 2005:
                        // Ustream redirects to a fixed https prefix instead of localhost. Only
                        // URLs starting with it reach requestToken.
                        if (!url.startsWith("https://www.streamvendor.example/ustream")) {
                            view.loadUrl(url);
                        } else {
                            mBiz.requestToken(url);
                        }
                        return true;
                    default:
                        // Unknown type: the screen closes without loading the URL.
                        finish();
                        break;
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Load errors are only logged. The page stays as it is and no result is set.
                LogUtil.d(description + errorCode);
            }
        });

        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress 40 shows the bar filled to 40. Progress 100 hides it.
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

    @Override
    protected boolean upDateViewByData() {
        // If the box is live, login is cancelled by posting 3001, which ends the screen with
        // RESULT_CANCELED.
        if (BoxStatus.isLiving(mBiz.getBox().getStatus())) {
            getHandler().sendEmptyMessage(3001);
        } else {
            // The login page is loaded only while isResumed is false.
            if (!isResumed) {
                Map<String, String> headers = mBiz.getHeaderMap();
                // Extra headers are sent only when the helper returns a map; null means a plain
                // load.
                if (null == headers) {
                    webview.loadUrl(mBiz.getLoginUrl());
                } else {
                    webview.loadUrl(mBiz.getLoginUrl(), headers);
                }
            }
        }

        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_back_iv:
                // The back arrow posts the same 3001 message as a cancel.
                getHandler().sendEmptyMessage(3001);
                break;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 3001:
                // Any other queued 3001 is dropped, so a second cancel is not handled after the
                // screen has finished.
                getHandler().removeMessages(3001);
                hideWaitDialog();
                // The launching intent is returned unchanged with RESULT_CANCELED.
                setResult(Activity.RESULT_CANCELED, getIntent());
                finish();
                return true;
            case 3002:
            case 3003:
            case 3004: {
                getHandler().removeMessages(msg.what);
                hideWaitDialog();
                Intent intent = getIntent();
                // The bean's class, not the message code, decides what is attached. An object of
                // any other type still gives RESULT_OK, but with no key_login_result_data extra.
                if (msg.obj instanceof TwitchBean) {
                    TwitchBean twitchBean = (TwitchBean) msg.obj;
                    intent.putExtra("key_login_result_data", twitchBean);
                } else if (msg.obj instanceof RestreamBean) {
                    RestreamBean restreamBean = (RestreamBean) msg.obj;
                    intent.putExtra("key_login_result_data", restreamBean);
                } else if (msg.obj instanceof UstreamBean) {
                    UstreamBean ustreamBean = (UstreamBean) msg.obj;
                    intent.putExtra("key_login_result_data", ustreamBean);
                }
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
            return true;
        }
        // Other codes go to the base class.
        return super.handleMessage(msg);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("key_third_party_login_type", type);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        // Each lifecycle call reaches the helper before the base class runs.
        mBiz.onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        mBiz.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mBiz.onDestroy();
        super.onDestroy();
    }
}
