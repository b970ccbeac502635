/*
 * Drives the welcome screen: each onResume reads the stored agreement marker from SettingDao and
 * posts either MSG_GO_LICENSE after 300 ms or MSG_LOADING_DATA after 10 ms to mHandler.
 * loadingAppData does startup work on a background thread and then posts MSG_GO_MAIN. The privacy
 * dialog reports the user's choice back through onOperate: agreeing stores the marker and opens
 * the main activity, declining finishes the activity, and the other choices open bundled HTML
 * pages. The dialog is created on first use, reused, and released in onDestroy.
 */
package com.lanlefen.ultrastream.ui.biz;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.PrefType;
import com.lanlefen.ultrastream.db.bean.WebViewBean;
import com.lanlefen.ultrastream.db.dao.BoxDao;
import com.lanlefen.ultrastream.db.dao.SettingDao;
import com.lanlefen.ultrastream.manager.AppUpdateManager;
import com.lanlefen.ultrastream.manager.ArtUpdateManager;
import com.lanlefen.ultrastream.manager.StreamManager;
import com.lanlefen.ultrastream.ui.activity.BaseActivity;
import com.lanlefen.ultrastream.ui.view.dialog.PrivacyDialog;
import com.lanlefen.ultrastream.utils.UIHelp;
import com.lanlefen.ultrastream.utils.Utils;

import java.io.File;

public class BizWelcome extends BizBase implements PrivacyDialog.OnPrivacyListener {
    /**
     * Message codes this class posts to mHandler. They are public so code outside this class can
     * match them.
     */
    public static final int MSG_GO_MAIN = 2000;
    public static final int MSG_GO_LICENSE = 2001;
    public static final int MSG_LOADING_DATA = 2002;

    /**
     * Built on the first showPrivacyDialog call and reused after that. onDestroy releases it and
     * sets it back to null, so a later show builds a new one.
     */
    private PrivacyDialog mPrivacyDialog;

    public BizWelcome(BaseActivity context) {
        super(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onResume() {
        super.onResume();
        // A missing key falls back to "-1", so a first launch parses to -1 and takes the license
        // branch. A stored "59373" is not below the constant, so it goes to data loading.
        int mCurVersionCode = Utils.parseInt(SettingDao.getDao().getKeyValue(PrefType.KEY_VERSION_CODE, "-1"));
        // terms not yet accepted for this version: show the license first
        if (mCurVersionCode < 59373) {
            mHandler.sendEmptyMessageDelayed(MSG_GO_LICENSE, 300);
        } else {
            mHandler.sendEmptyMessageDelayed(MSG_LOADING_DATA, 10);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPrivacyDialog != null) {
            mPrivacyDialog.onDestroy();
            // Clearing the field keeps hidePrivacyDialog and showPrivacyDialog from touching the
            // destroyed dialog.
            mPrivacyDialog = null;
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {

    }

    /**
     * 加载预设数据
     */
    public void loadingAppData() {
        // The update requests, database clearing and file deletion run off the main thread. The
        // only result sent back is the delayed MSG_GO_MAIN, posted after every earlier step in
        // run() has returned.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArtUpdateManager.getInstance().request(null);
                AppUpdateManager.getInstance().request(null);
                BoxDao.getDao().clearAllList();
                StreamManager.getInstance();
                // When KEY_RECORD_VIDEO_PATH holds a path, that file is deleted and the key is
                // reset to empty, so the next start does not try again.
                String mTempPath = SettingDao.getDao().getKeyValue(PrefType.KEY_RECORD_VIDEO_PATH, "");
                if (!TextUtils.isEmpty(mTempPath)) {
                    new File(mTempPath).delete();
                    SettingDao.getDao().setKeyValue(PrefType.KEY_RECORD_VIDEO_PATH, "");
                }

                mHandler.sendEmptyMessageDelayed(MSG_GO_MAIN, 500);
            }
        }).start();

    }


    public void hidePrivacyDialog() {
        if (mPrivacyDialog != null) {
            mPrivacyDialog.dimiss();
        }
    }

    public void showPrivacyDialog() {
        if (mPrivacyDialog == null) {
            mPrivacyDialog = new PrivacyDialog(mContext);
            mPrivacyDialog.setOnPrivacyListener(this);
        }

        // show is called on every request, including when the dialog already exists.
        mPrivacyDialog.show("");
    }

    @Override
    public void onOperate(int id) {
        switch (id) {
            case 1001: // agreed
                // Writes the same value onResume compares against, so later resumes skip the
                // license branch and load data.
                SettingDao.getDao().setKeyValue(PrefType.KEY_VERSION_CODE, "59373");
                UIHelp.goToMainActivity(mContext, "", "");
                break;
            case 1002: // not agreed
                mContext.finish();
                break;
            case 1003: // privacy policy
                // Each document is opened as a title string plus two bundled asset pages wrapped
                // in a WebViewBean.
                WebViewBean bean = new WebViewBean(
                        R.string.app_about_privacy,
                        "file:///android_asset/privacy/privacy-en.html",
                        "file:///android_asset/privacy/privacy-zh.html", 0);
                UIHelp.goToWebViewActivity(mContext, "", bean);
                break;

            case 1004: // terms of service
                bean = new WebViewBean(R.string.app_about_service,
                        "file:///android_asset/service/service-en.html",
                        "file:///android_asset/service/service-zh.html", 0);
                UIHelp.goToWebViewActivity(mContext, "", bean);
                break;
            case 1005: // license agreement
                bean = new WebViewBean(R.string.license_agreement_title,
                        "file:///android_asset/License.html",
                        "file:///android_asset/License_ch.html", 0);
                UIHelp.goToWebViewActivity(mContext, "", bean);
                break;

        }
    }

}
