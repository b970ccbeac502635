/*
 * Checks for a newer app version from the About screen. checkAppUpdate shows a waiting dialog and
 * registers this object as the callback for the update request. OnUpdateNet then shows either the
 * version dialog or a toast and closes the waiting dialog.
 */
package com.lanlefen.ultrastream.ui.biz;

import android.content.Context;
import android.content.Intent;

import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.updatepolicy.ResBean;
import com.lanlefen.ultrastream.db.bean.updatepolicy.UpdatePolicy;
import com.lanlefen.ultrastream.manager.AppUpdateManager;
import com.lanlefen.ultrastream.manager.ArtUpdateManager;
import com.lanlefen.ultrastream.ui.activity.BaseActivity;

public class BizAppAbout extends BizBase implements ArtUpdateManager.OnUpdateNetCallBack {
    public BizAppAbout(BaseActivity context) {
        super(context);
    }

    public void checkAppUpdate() {
        showWaitDialog(getString(R.string.app_about_checkupdating));
        AppUpdateManager.getInstance().request(this);
    }

    @Override
    public void OnUpdateNet(boolean suc, UpdatePolicy updatePolicy) {
        if (suc) {
            // On success the result comes from the manager's stored ResBean; null means no newer
            // version.
            ResBean resBean = AppUpdateManager.getInstance().getUpdateResBean();
            updateView();
            if (resBean != null) { // 有更新
                showVersionDialog(resBean);
            } else {
                showToast(getString(R.string.app_about_checkupdate_nest));
            }
        } else {
            showToast(getString(R.string.app_about_checkupdate_fail));
        }
        // Hidden after every outcome, so the waiting dialog from checkAppUpdate never stays open.
        hideWaitDialog();
    }

    /**
     * Broadcasts are ignored on this screen.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

    }

}
