/*
 * Shows help content in two modes on one screen: an expandable list of topics, and a WebView
 * detail page with back, forward and home buttons. BizHelp supplies the topic beans, the starting
 * topic and the URLs. upDateViewByData chooses which mode opens first. updateMainHelp and
 * updateDetail switch modes by toggling visibility, and the back key leaves detail mode before it
 * closes the screen. The "from_which_page" extra decides the animation, fullscreen mode, which
 * back control is shown, the exit transition and whether network changes are handled. Load
 * failures are turned into an about:blank load, which onPageFinished shows as an error view.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.HelpBean;
import com.lanlefen.ultrastream.ui.adapter.HelpListAdapter;
import com.lanlefen.ultrastream.ui.biz.BizHelp;
import com.lanlefen.ultrastream.utils.Utils;

public class HelpActivity extends SettingBaseActivity implements View.OnClickListener{

    private BizHelp mbiz;
    private WebView helpWebView;
    private ProgressBar progressBar;
    private ExpandableListView helpList;
    private HelpListAdapter mAdapter;
    private View helpWebViewLayout;
    private ImageView canForwardView;
    private ImageView canBackView;
    private ImageView mainHelpView;
    private TextView titleView;
    private TextView done;
    private ImageView helpBackIV;
    /**
     * Set from "from_which_page", default 0. 1 gives left-in animation, the back icon, the default
     * exit and skips network handling. 2 is fullscreen and 3 marks the settings UI. Every value
     * except 1 uses the bottom animation.
     */
    private int fromWhichPage;




    @Override
    protected void initData() {
        fromWhichPage=getIntent().getIntExtra("from_which_page",0);
        isSettingsUI = (fromWhichPage == 3);
        if(fromWhichPage==2){
            fullScreen();
        }
        if(fromWhichPage==1){
            mAnimType = AnimType.LEFT_IN_RIGHT_OUT;
        }else {
            mAnimType = AnimType.BUTTOM;
        }
        // Orientation is fixed from the "forceLandscape" extra. Portrait is used when the extra is
        // absent.
        if(getIntent().getBooleanExtra("forceLandscape",false)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        mbiz = new BizHelp(this,getIntent().getIntExtra("key_help_id",0),fromWhichPage);
    }

    @Override
    protected void initView() {
        setContentView(R.layout.help_activity);
        initTitle();
        initList();
        initWebView();
    }

    private void initTitle(){
        mainHelpView = (ImageView)findViewById(R.id.help_main_iv);
        mainHelpView.setOnClickListener(this);
        canBackView = (ImageView) findViewById(R.id.help_can_back_iv);
        canBackView.setOnClickListener(this);
        canForwardView = (ImageView)findViewById(R.id.help_can_forward_iv);
        canForwardView.setOnClickListener(this);
        titleView = (TextView)findViewById(R.id.help_title);
        done = (TextView) findViewById(R.id.help_back_tv);
        helpBackIV = (ImageView)findViewById(R.id.help_back_iv);
        // Page 1 shows the back icon. Every other page shows the text button instead, so only one
        // back control is visible.
        if(fromWhichPage==1){
            helpBackIV .setOnClickListener(this);
            done.setVisibility(View.GONE);
        }else {
            done.setVisibility(View.VISIBLE);
            done.setOnClickListener(this);
            helpBackIV.setVisibility(View.GONE);
        }

    }



    private void initList(){
        helpList = (ExpandableListView)findViewById(R.id.main_help_list);
        mAdapter = new HelpListAdapter();
        helpList.setAdapter(mAdapter);
        helpList.setGroupIndicator(null);
        helpList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                HelpBean helpBean = (HelpBean) mAdapter.getGroup(groupPosition);
                // A group with no sub-items opens its page directly, and returning true stops the
                // list from trying to expand it. Groups with children return false so they expand
                // normally.
                if(helpBean.getSubSize()==0){
                    updateDetail(mbiz.getHelpIdUrl(helpBean.getMainUrl()));
                    return true;
                }
                return false;
            }
        });
        helpList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                updateDetail(mbiz.getHelpIdUrl(mAdapter.getSubUrl(groupPosition,childPosition)));
                return false;
            }
        });
    }

    private void initWebView(){
        helpWebViewLayout = findViewById(R.id.help_web_view_layout);
        progressBar = (ProgressBar)findViewById(R.id.progressbar);
        helpWebView = (WebView) findViewById(R.id.help_web_view);
        WebSettings settings = helpWebView.getSettings();
        // Single-column layout, no zoom, no cache and JavaScript with DOM storage enabled.
        // Together with clearCache, each page is fetched fresh from the network.
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        helpWebView.clearCache(true);

        helpWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // mailto links go to Utils.sendEmail and tel links are swallowed. Other http(s)
                // links outside the help site open in an external chooser. Help-site pages, other
                // schemes and links whose chooser launch throws all load inside this WebView.
                LogUtil.localLog("url:"+url);
                Uri uri = Uri.parse(url);
                if ("mailto".equalsIgnoreCase(uri.getScheme())) {
                    Utils.sendEmail(HelpActivity.this, url);
                    return true;
                }else  if ("tel".equalsIgnoreCase(uri.getScheme())) {
                    return true;
                }else if(url.startsWith("http") && !url.contains("help-site.example/onlinehelp/ultrastreamhdmi")) {
                    //其他链接
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(Intent.createChooser(intent, getString(R.string.device_auth_browser_way)));
                        return true;
                    } catch (Throwable tr) {
                    }
                }
                hideLoadError();
                view.loadUrl(url);
                return true;
            }


            @Override
            public void onPageFinished(WebView view, String url) {
                LogUtil.localLog("url:"+url);
                super.onPageFinished(view, url);
                // about:blank is only loaded through loadBlankUrl after a failure, so reaching it
                // disables navigation and shows the error view. Other pages enable each button
                // from the WebView's history.
                if(url.equals("about:blank")){
                    canBackView.setEnabled(false);
                    canForwardView.setEnabled(false);
                    showLoadError();
                }else {
                    canBackView.setEnabled(view.canGoBack());
                    canForwardView.setEnabled(view.canGoForward());
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // On this newer callback, failures of sub-resources such as images leave the page
                // in place. A main-frame failure, or a null request, blanks the page.
                String imgUrl = "";
                if(request!=null&&request.getUrl()!=null){
                    imgUrl = request.getUrl().toString();
                }
                // Logging runs only on N and above. Only main frame errors end in loadBlankUrl.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    LogUtil.localLog((error==null?"null":error.getDescription())+" request:: "+(request==null?"null":" isRedirect:"+request.isRedirect()+" failUrl:"+imgUrl));
                }
                super.onReceivedError(view, request, error);
                if(request==null||request.isForMainFrame()){
                    loadBlankUrl();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                LogUtil.localLog(" description:"+description+" failingUrl:"+failingUrl);
                loadBlankUrl();
            }


        });

        helpWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar hides at 100 and otherwise shows the current progress, so a new load
                // brings it back.
                if(newProgress==100){
                    progressBar.setVisibility(View.GONE);//加载完网页进度条消失
                }
                else{
                    progressBar.setVisibility(View.VISIBLE);//开始加载网页时显示进度条
                    progressBar.setProgress(newProgress);//设置进度值
                }
                super.onProgressChanged(view, newProgress);

            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // A title containing "404" counts as a failed page even when the load itself
                // reported no error.
                if(title.contains("404")){
                    loadBlankUrl();
                }
            }
        });
    }

    /**
     * Stays null until the first showLoadError, which is why hideLoadError checks for null.
     */
    private View errorView;

    private void hideLoadError(){
        if(errorView!=null){
            errorView.setVisibility(View.GONE);
        }
    }


    private void showLoadError(){
        if(errorView==null){
            // The container is made visible and its error view looked up only once. Later calls
            // just toggle errorView.
            findViewById(R.id.view_sub_web_view_vs).setVisibility(View.VISIBLE);
            errorView = findViewById(R.id.web_page_error);
        }
        errorView.setVisibility(View.VISIBLE);
    }

    private void loadBlankUrl(){
        helpWebView.loadUrl("about:blank");
    }

    @Override
    protected boolean upDateViewByData() {
        // An empty URL for the starting topic opens the list. Otherwise the detail page opens
        // directly. For example, with id 0 the result depends entirely on BizHelp.getHelpIdUrl.
        mAdapter.setData(mbiz.getHelpBeans());
        String helpUrl = mbiz.getHelpIdUrl(mbiz.getHelpUrlId());
        if(TextUtils.isEmpty(helpUrl)){
            updateMainHelp();
        }else{
            updateDetail(helpUrl);
        }
        int position = mbiz.getOpenGroupId();
        // A negative id such as -1, or one at or beyond the group count, expands nothing.
        if(position>-1&&position<mAdapter.getGroupCount()){
            helpList.expandGroup(position,true);
        }
        return false;
    }

    private void updateMainHelp(){
        // Back to list mode: on page 1 the back icon comes back. Any load still running is stopped
        // so it cannot finish on a hidden WebView.
        if(fromWhichPage==1) {
            helpBackIV.setVisibility(View.VISIBLE);
        }
        mainHelpView.setVisibility(View.GONE);
        canBackView.setVisibility(View.GONE);
        canForwardView.setVisibility(View.GONE);
        titleView.setVisibility(View.VISIBLE);
        helpList.setVisibility(View.VISIBLE);
        hideLoadError();
        helpWebViewLayout.setVisibility(View.GONE);
        stopWebViewLoading();
    }

    private void stopWebViewLoading(){
        if(helpWebView!=null){
            helpWebView.stopLoading();
        }
    }

    private void updateDetail(String url){
        if(fromWhichPage==1) {
            helpBackIV.setVisibility(View.GONE);
        }
        mainHelpView.setVisibility(View.VISIBLE);
        canBackView.setVisibility(View.VISIBLE);
        // Both navigation buttons start disabled and are enabled only when onPageFinished sees
        // history.
        canBackView.setEnabled(false);
        canForwardView.setVisibility(View.VISIBLE);
        canForwardView.setEnabled(false);
        titleView.setVisibility(View.GONE);
        helpList.setVisibility(View.GONE);
        helpWebViewLayout.setVisibility(View.VISIBLE);
        hideLoadError();
        helpWebView.loadUrl(url);
    }


    @Override
    public boolean onBackKeyDown() {
        // A visible home button means detail mode, so back returns to the list. From the list it
        // closes the screen. The key is always consumed.
        if(mainHelpView!=null&&mainHelpView.getVisibility()==View.VISIBLE){
            updateMainHelp();
        }else{
            finish();
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id==R.id.help_back_iv || id==R.id.help_back_tv){
            finish();
        }else if(id==R.id.help_main_iv){
            updateMainHelp();
        }else if(id==R.id.help_can_forward_iv){
            helpWebView.goForward();
        }else if(id==R.id.help_can_back_iv){
            helpWebView.goBack();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mbiz.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mbiz.onResume();
    }

    @Override
    public void finish() {
        // Page 1 keeps the default transition. All other pages slide out with bottom_exit,
        // matching the bottom entry animation chosen in initData.
        if(fromWhichPage==1){
            super.finish();
        }else{
            super.finish();
            overridePendingTransition(0, R.anim.bottom_exit);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mbiz.onDestroy();
        if(helpWebView!=null){
            // The WebView is emptied and its history cleared, then removed from its parent before
            // destroy. Nulling the field makes stopWebViewLoading skip it afterwards.
            helpWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            helpWebView.clearHistory();

            ((ViewGroup) helpWebView.getParent()).removeView(helpWebView);
            helpWebView.destroy();
            helpWebView = null;
        }
    }

    @Override
    public void handleNetWork(int netWorkName) {
        // Network changes reach the base handling only when the screen was not opened as page 1.
        if(fromWhichPage!=1){
            super.handleNetWork(netWorkName);
        }
    }
}
