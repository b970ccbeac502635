/*
 * Drives a device-authorization dialog for one platform through three steps: fetching a code,
 * showing the code and verification URL, and fetching user info. Callers move it forward by
 * passing a Message to updateViewByStep. The Message's what field selects the step, and for the
 * code step its obj must be a Facebook or YouTube code bean. Cancel reports the platform and the
 * current step to the registered callback. The login button copies the code to the clipboard for
 * YouTube only, then opens loginUrl through a browser chooser.
 */
package com.lanlefen.ultrastream.ui.view.dialog;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.nlib.view.BaseDialog;
import com.lanlefen.nlib.view.RotateView;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.FacebookCodeBean;
import com.lanlefen.ultrastream.db.bean.YoutubeCodeBean;

public class LoginThirdPlatformaDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Selects the title and button text in refreshUi; any other value leaves the layout's default
     * text.
     */
    public static final int PLATFORM_TYPE_FACEBOOK = 0x01;
    public static final int PLATFORM_TYPE_YOUTUBE = 0x02;

    /**
     * Matched against Message.what in updateViewByStep; any other value is still stored as the
     * step but changes no views.
     */
    public static final int STEP_GET_CODE = 0x01;
    public static final int STEP_GET_TOKEN = 0x02;
    public static final int STEP_GET_USER_INFO = 0x03;

    private View mDialogView;
    private int step = STEP_GET_CODE;
    private int platformType;

    private OnLoginThirdPlatformCallBack callback;

    private TextView dialogTitleTV;
    private View loadingLayout;
    private TextView loadingTipTV;
    private TextView loadingWarnTipTV;
    private View gotoLoginLayout;
    private TextView loginUrlTV;
    private TextView loginCodeTV;
    private TextView loginTV;

    /**
     * Cleared on every getView and filled only when the code step gets a bean with a non-empty
     * code, so until then the login button opens an empty URI.
     */
    private String loginUrl = "";

    public interface OnLoginThirdPlatformCallBack{

        /**
         * Receives the step reached at cancel time, for example STEP_GET_TOKEN once a code has
         * been shown.
         */
        void OnCancle(int platformType, int step);

    }

    public LoginThirdPlatformaDialog(Activity activity , int platformType) {
        super(activity);
        this.platformType = platformType;
    }

    /**
     * Inflates and binds the views only once and reuses them until dimissView drops mDialogView,
     * after which the next call inflates again.
     */
    @Override
    protected View getView(Activity activity) {
        loginUrl = "";
        if (mDialogView == null) {

            mDialogView = LayoutInflater.from(activity)
                    .inflate(R.layout.login_third_platform_dialog_layout, null);

            dialogTitleTV = mDialogView.findViewById(R.id.dialog_title);

            loadingLayout = mDialogView.findViewById(R.id.dialog_loading);
            RotateView loadingRV = mDialogView.findViewById(R.id.dialog_rotateview);
            loadingRV.setSpeed(1000);

            loadingTipTV = mDialogView.findViewById(R.id.dialog_loading_tip);
            loadingWarnTipTV = mDialogView.findViewById(R.id.dialog_warn_tip);

            gotoLoginLayout = mDialogView.findViewById(R.id.dialog_login_layout);
            loginUrlTV = mDialogView.findViewById(R.id.dialog_login_url);
            loginCodeTV = mDialogView.findViewById(R.id.dialog_login_code);

            TextView cancleTV = mDialogView.findViewById(R.id.login_cancle);
            cancleTV.setOnClickListener(this);

            loginTV = mDialogView.findViewById(R.id.goto_login);
            loginTV.setOnClickListener(this);
        }

        refreshUi();

        return mDialogView;
    }

    private void refreshUi(){
        if (platformType == PLATFORM_TYPE_FACEBOOK){
            dialogTitleTV.setText(R.string.device_auth_title_facebook);
            loginTV.setText(R.string.device_auth_goto_facebook);
        } else if (platformType == PLATFORM_TYPE_YOUTUBE){
            dialogTitleTV.setText(R.string.device_auth_title_youbube);
            loginTV.setText(R.string.device_auth_goto_youbube);
        }
    }

    /**
     * Ignores its argument and always restarts at STEP_GET_CODE, so a reopened dialog shows the
     * loading spinner instead of a stale code.
     */
    @Override
    protected void updateView(Object object) {
        refreshUi();

        Message updateStep = new Message();
        updateStep.what = STEP_GET_CODE;
        updateViewByStep(updateStep);
    }


    @Override
    protected void dimissView() {
        mDialogView = null;
    }

    public int getStep() {
        return step;
    }

    /**
     * Closes the dialog instead of updating it when there is no message or the host activity is
     * finishing or destroyed, because the views belong to that activity.
     */
    public void updateViewByStep(Message updateStep){
        if (updateStep == null || mActivity == null || mActivity.isFinishing()
                || mActivity.isDestroyed()){
            dimiss();
            return;
        }

        step = updateStep.what;
        switch (step){
            case STEP_GET_CODE:
                loadingLayout.setVisibility(View.VISIBLE);
                gotoLoginLayout.setVisibility(View.GONE);
                loginTV.setVisibility(View.GONE);

                loadingTipTV.setText(R.string.device_auth_get_code);
                loadingWarnTipTV.setText(R.string.device_auth_get_code_desc);
                break;
            case STEP_GET_TOKEN:
                loadingLayout.setVisibility(View.GONE);
                gotoLoginLayout.setVisibility(View.VISIBLE);
                loginTV.setVisibility(View.VISIBLE);

                // For Facebook, the URL opened is the verification URI plus the user code as a
                // query, e.g. uri "<uri>" with user_code "AB12" gives "<uri>?user_code=AB12",
                // while the screen shows only the bare URI.
                String code = "";
                if (updateStep.obj instanceof FacebookCodeBean){
                    FacebookCodeBean facebookCodeBean = (FacebookCodeBean) updateStep.obj;
                    code = facebookCodeBean.getCode();
                    if (!TextUtils.isEmpty(code)){
                        loginUrl = facebookCodeBean.getVerification_uri() + "?user_code=" + facebookCodeBean.getUser_code();
                        loginUrlTV.setText(Html.fromHtml(String.format(mActivity.getString(R.string.device_auth_desc), facebookCodeBean.getVerification_uri())));
                        loginCodeTV.setText(facebookCodeBean.getUser_code());
                    } else {
                        dimiss();
                    }
                } else if (updateStep.obj instanceof YoutubeCodeBean){
                    YoutubeCodeBean youtubeCodeBean = (YoutubeCodeBean) updateStep.obj;
                    code = youtubeCodeBean.getDevice_code();
                    if (!TextUtils.isEmpty(code)){
                        loginUrl = youtubeCodeBean.getVerification_url();
                        loginUrlTV.setText(Html.fromHtml(String.format(mActivity.getString(R.string.device_auth_desc), youtubeCodeBean.getVerification_url())));
                        loginCodeTV.setText(youtubeCodeBean.getUser_code());
                    } else {
                        dimiss();
                    }
                } else {
                    // Any other obj closes the dialog, even though the views above have already
                    // been switched.
                    dimiss();
                }

                break;
            case STEP_GET_USER_INFO:
                loadingLayout.setVisibility(View.VISIBLE);
                gotoLoginLayout.setVisibility(View.GONE);
                loginTV.setVisibility(View.GONE);

                loadingTipTV.setText(R.string.device_auth_get_information);
                loadingWarnTipTV.setText(R.string.device_auth_get_information_desc);
                break;
        }
    }

    /**
     * Repeats the activity check because a click can arrive after the activity has started
     * finishing.
     */
    @Override
    public void onClick(View v) {
        if (mActivity == null || mActivity.isFinishing() || mActivity.isDestroyed()){
            dimiss();
            return;
        }

        int id = v.getId();
        if (id == R.id.login_cancle){
            if (callback != null){
                callback.OnCancle(platformType, step);
            }
        } else if (id == R.id.goto_login){
            // Only YouTube needs the copy, since its loginUrl does not include the code the user
            // must type.
            if (platformType == PLATFORM_TYPE_YOUTUBE){
                try {
                    ClipboardManager clipboardManager = (ClipboardManager) mActivity.getSystemService(mActivity.CLIPBOARD_SERVICE);
                    if (clipboardManager != null){
                        ClipData clipData = ClipData.newPlainText("auth_code", loginCodeTV.getText());
                        clipboardManager.setPrimaryClip(clipData);

                        LogUtil.showToast(mActivity, mActivity.getString(R.string.ultrastream_copied_toast));
                    }
                } catch (Throwable e){}
            }


            // A chooser lets the user pick a browser; if no activity can start, a toast is shown
            // instead.
            try {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse(loginUrl);
                intent.setData(content_url);

                mActivity.startActivity(Intent.createChooser(intent, mActivity.getString(R.string.device_auth_browser_way)));
            } catch (Throwable e) {
                LogUtil.showToast(mActivity, mActivity.getResources().getString(R.string.device_auth_goto_facebook_fail));
            }
        }
    }

    /**
     * Without a callback, cancel does nothing beyond the activity check.
     */
    public void setOnLoginThirdPlatformCallBack(OnLoginThirdPlatformCallBack callback) {
        this.callback = callback;
    }
}
