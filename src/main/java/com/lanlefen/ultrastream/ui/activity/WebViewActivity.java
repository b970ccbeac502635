/*
 * Shows a web page described by a WebViewBean from the launching intent. It appears either as an
 * ordinary page with a back arrow or, for page type 1, with accept and cancel buttons. The bean
 * supplies the title plus a Chinese and an English URL; upDateViewByData picks one by region and
 * loads it. Links are never followed inside the view: web links open in an external app, privacy
 * asset links map to bundled files, and the rest are dropped. BizWebView gets the resume, pause
 * and destroy calls, and its box id decides whether network changes reach the base class.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.StreamArtApplication;
import com.lanlefen.ultrastream.db.bean.PrefType;
import com.lanlefen.ultrastream.db.bean.WebViewBean;
import com.lanlefen.ultrastream.db.dao.SettingDao;
import com.lanlefen.ultrastream.ui.biz.BizWebView;
import com.lanlefen.ultrastream.utils.UIHelp;

import java.io.Serializable;

public class WebViewActivity extends SettingBaseActivity implements View.OnClickListener {

    private TextView mTitleTV;//标题
    /**
     * Null when the intent has no WebViewBean extra; upDateViewByData then closes the screen.
     */
    private WebViewBean webViewBean;
    private BizWebView mBiz;
    private ProgressBar progressBar;
    private WebView webview;
    private String url = "";
    /**
     * Page type from the bean, or 0 when there is no bean. Type 1 selects the accept and cancel
     * layout and blocks leaving by the back key.
     */
    private int type = 0;
    /**
     * Read only in initWebView, so setNeedProgress has an effect only if it is called before
     * initView.
     */
    private boolean needProgress = true;

    @Override
    protected void initData() {
        if (getIntent() != null) {
            Serializable serializable = getIntent().getSerializableExtra("key_web_view_data");
            if (serializable instanceof WebViewBean) {
                webViewBean = (WebViewBean) serializable;
                type = webViewBean.getPageType();
            }
        }
        mBiz = new BizWebView(this);
    }

    @Override
    public void handleNetWork(int netState) {

        // With no box id, the network state is ignored.
        if (TextUtils.isEmpty(mBiz.getBoxId())){
            return;
        }

        super.handleNetWork(netState);
    }

    @Override
    protected void initView() {
        setContentView(R.layout.web_view_activity);
        initTitle();
        initWebView();
    }

    private void initTitle() {
        // Type 1 swaps the back arrow for the accept and cancel bar.
        if (type == 1) {
            findViewById(R.id.left_back_iv).setVisibility(View.GONE);
            findViewById(R.id.web_view_action).setVisibility(View.VISIBLE);
            findViewById(R.id.web_view_action_accept_tv).setOnClickListener(this);
            findViewById(R.id.web_view_action_cancle_tv).setOnClickListener(this);
            setBack(false);
        } else {
            findViewById(R.id.web_view_action).setVisibility(View.GONE);
            findViewById(R.id.left_back_iv).setOnClickListener(this);
        }
        mTitleTV = (TextView) findViewById(R.id.middle_title);
        if (webViewBean != null) {
            mTitleTV.setText(webViewBean.getTitleStr(this));
        }
    }

    private void initWebView() {
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webview = (WebView) findViewById(R.id.web_view);
        WebSettings webSettings = webview.getSettings();
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setLoadWithOverviewMode(true);
        // Zoom and the wide viewport are off, so pages render at device width without pinch zoom.
        webSettings.setSupportZoom(false);
        webSettings.setUseWideViewPort(false);
        webSettings.setBuiltInZoomControls(false);

        webview.setBackgroundColor(0);

        webview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Empty URLs are swallowed. The method returns true in every branch, so the
                // WebView itself never navigates and unmatched URLs are dropped.
                if (TextUtils.isEmpty(url)) {
                    return true;
                }
                LogUtil.localLog(" url:" + url);
                if (url.startsWith("tel://")) {
                    // phone links are ignored
                } else if (url.startsWith("http:") || url.startsWith("https:")) {
                    // Web links leave the app through ACTION_VIEW and open in whatever app handles
                    // them.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }else if (url.startsWith("file:///android_asset/") && url.contains("privacy-")){
                    StringBuilder localUrl = new StringBuilder("file:///android_asset/privacy/");
                    if (url.contains("privacy-zh.html")){
                        localUrl.append("privacy-zh.html");
                    }else {
                        localUrl.append("privacy-en.html");
                    }
                    view.loadUrl(localUrl.toString());
                }

                return true;
            }
        });

        if (needProgress) {
            webview.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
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
    }

    @Override
    protected boolean upDateViewByData() {
        if (webViewBean == null) {
            finish();
            return false;
        }
        mTitleTV.setText(webViewBean.getTitleStr(this));
        // Chinese-region devices get url_ch and others get url_en. An empty result falls back to
        // url_en, so a China-region device with an empty url_ch still loads url_en.
        if (StreamArtApplication.isChina()){
            url = webViewBean.getUrl_ch();
        }else {
            url = webViewBean.getUrl_en();
        }

        if (TextUtils.isEmpty(url)){
            url = webViewBean.getUrl_en();
        }
        webview.loadUrl(url);
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_back_iv:
                // The arrow follows the back-key rules: web history first, then the base handling.
                // The screen finishes only if that returns false.
                if (!onBackKeyDown()) {
                    finish();
                }
                break;
            case R.id.web_view_action_accept_tv:
                // Accept stores a fixed value under PrefType.KEY_VERSION_CODE and then opens the
                // main screen.
                SettingDao.getDao().setKeyValue(PrefType.KEY_VERSION_CODE, "59373");
                UIHelp.goToMainActivity(WebViewActivity.this,"","");
                break;
            case R.id.web_view_action_cancle_tv:
                // Cancel only closes this screen, without storing anything.
                finish();
                break;
        }
    }

    @Override
    public boolean onBackKeyDown() {
        // History inside the WebView is unwound before anything else.
        if (webview.canGoBack()) {
            webview.goBack();
            return true;
        }

        // For type 1, an empty history still consumes back, so the user must choose accept or
        // cancel.
        if (type == 1) {
            return true;
        }

        return super.onBackKeyDown();
    }

    @Override
    protected void onResume() {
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

    public boolean isNeedProgress() {
        return needProgress;
    }

    public void setNeedProgress(boolean needProgress) {
        this.needProgress = needProgress;
    }
}
