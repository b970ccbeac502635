/*
 * Shows the about screen: the current version text, a red dot when the update manager already
 * holds an update result, and entries that open local feature, privacy and service pages, the help
 * screen, or an update check. Update prompts come back through the base class's hint dialog as
 * messages 1007 and 1008, and both hand off to the biz helper's download method.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.WebViewBean;
import com.lanlefen.ultrastream.manager.AppUpdateManager;
import com.lanlefen.ultrastream.ui.biz.BizAppAbout;
import com.lanlefen.ultrastream.ui.view.dialog.HintDialogBean;
import com.lanlefen.ultrastream.utils.UIHelp;

public class AppAboutActivity extends BaseActivity implements View.OnClickListener {


    private BizAppAbout mBiz;
    private TextView curVersionTV;
    private TextView featuresTV;
    private TextView newVersionNumTV;
    private TextView helpTV;
    private TextView reddotTV;

    private LinearLayout newVersionLayout;


    @Override
    protected void initData() {
        // Created in initData, which BaseActivity.onCreate runs before initView, so the helper
        // exists before any click or message can reach it.
        mBiz = new BizAppAbout(this);
    }

    @Override
    protected void initView() {
        // The layout must be set before the lookups below, since each findViewById searches this
        // content view.
        setContentView(R.layout.app_about_activity);

        findViewById(R.id.left_back_iv).setOnClickListener(this);
        ((TextView)findViewById(R.id.middle_title)).setText(R.string.app_about_title);

        curVersionTV = findViewById(R.id.appabout_current_version);

        featuresTV = findViewById(R.id.appabout_features);
        newVersionLayout = findViewById(R.id.appabout_new_version_layout);
        newVersionNumTV = findViewById(R.id.appabout_new_version_number);

        helpTV = findViewById(R.id.appabout_help);
        reddotTV = findViewById(R.id.reddot);

        featuresTV.setOnClickListener(this);
        newVersionLayout.setOnClickListener(this);
        helpTV.setOnClickListener(this);
        findViewById(R.id.privacy).setOnClickListener(this);
        findViewById(R.id.service).setOnClickListener(this);
    }

    @Override
    protected boolean upDateViewByData() {
        curVersionTV.setText("1.4.10");


        // The dot only reflects whether the update manager already holds a result. This method
        // runs on every resume while it returns true, so the dot is re-evaluated each time the
        // screen comes back.
        if (AppUpdateManager.getInstance().getUpdateResBean() != null) {
            reddotTV.setVisibility(View.VISIBLE);
        }
        else {
            reddotTV.setVisibility(View.GONE);
        }

        // Returning true keeps BaseActivity's reloadView set, so onResume and message 1011 keep
        // refreshing this screen.
        return true;
    }

    @Override
    public void handleNetWork(int what) {

    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // 1007 is posted by the hint dialog when the chosen text equals the bean's yes option.
            // Only the version update prompt is consumed here; other beans fall through to the
            // base handler.
            case 1007:
                HintDialogBean bean = (HintDialogBean)msg.getData().getSerializable("key.hint.dialog.bean");
                if (bean != null && "version.update".equals(bean.getCode())) {
                    // The result code selects the toast: -1 and -2 each map to a different
                    // open-failure message, and any other value shows nothing.
                    int ret = mBiz.goToDownLoadVersion(true);
                    if (ret == -1) {
                        LogUtil.showToast(this, getString(R.string.open_download_google_play_fail));
                    }
                    else if (ret == -2){
                        LogUtil.showToast(this, getString(R.string.open_download_browser_fail));
                    }
                    return true;
                }
                break;
            // 1008 covers every other choice on the dialog. The helper is still called, with
            // false, and its result is ignored.
            case 1008:
                HintDialogBean bean2 = (HintDialogBean)msg.getData().getSerializable("key.hint.dialog.bean");
                if (bean2 != null && "version.update".equals(bean2.getCode())) {
                    mBiz.goToDownLoadVersion(false);
                    return true;
                }
                break;
        }
        // Unconsumed messages go on to BaseActivity's default dispatch.
        return false;
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.left_back_iv) {
            finish();
        } else if (id == R.id.appabout_features) {
            // Each page is described by a title resource plus two local asset pages, one under an
            // en path and one under a zh path.
            UIHelp.goToWebViewActivity(this, "", new WebViewBean(R.string.app_about_features_title, "file:///android_asset/features/en/feature-en.html", "file:///android_asset/features/zh/feature-zh.html", 2));
        } else if (id == R.id.appabout_new_version_layout) {
            // The new-version row starts an update check through the helper instead of opening a
            // page.
            mBiz.checkAppUpdate();
        } else if (id == R.id.appabout_help) {
            UIHelp.goToHelpActivity(this, false, "", 1);
        } else if (id == R.id.privacy) {
            UIHelp.goToWebViewActivity(this, "", new WebViewBean(R.string.app_about_privacy_title, "file:///android_asset/privacy/privacy-en.html", "file:///android_asset/privacy/privacy-zh.html", 2));
        } else if (id == R.id.service) {
            UIHelp.goToWebViewActivity(this, "", new WebViewBean(R.string.app_about_service_title, "file:///android_asset/service/service-en.html", "file:///android_asset/service/service-zh.html", 2));
        }
    }

}
