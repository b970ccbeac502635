/*
 * Signs a user in to Facebook and turns that login into a live-video stream URL for the box. The
 * activity must pass its results to onActivityResult, which hands them to the CallbackManager
 * registered in the constructor, and that manager calls onSuccess, onCancel or onError. On success
 * two Graph requests run one after the other: the profile request fills facebookBean, and then a
 * POST to that user's live_videos stores the stream URL. When both succeed, FACEBOOK_LOGIN_SUCCESS
 * goes to mHandler and the caller reads the result through getFacebookBean. Any failure shows a
 * toast if needed and closes the screen with code 100.
 */
package com.lanlefen.ultrastream.ui.biz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.FacebookBean;
import com.lanlefen.ultrastream.ui.activity.BaseActivity;

import java.util.Arrays;

import org.json.JSONObject;

public class BizFacebookLogin extends BizSettingBase implements FacebookCallback<LoginResult> {

    /**
     * Created on the first successful profile response and kept afterwards, so a later login
     * overwrites the same object's fields.
     */
    private FacebookBean facebookBean;
    private CallbackManager callbackManager;
    public static final int FACEBOOK_LOGIN_SUCCESS = 2000;

    public BizFacebookLogin(BaseActivity activity) {
        super(activity);
        // Registering this object with the shared LoginManager is what routes the login outcome to
        // onSuccess, onCancel and onError.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, this);
    }

    /**
     * Starts a fresh login. Logging out first drops any cached session, so the user is asked again
     * and the publish_video permission is requested anew. WEB_VIEW_ONLY keeps the login inside a
     * web view.
     */
    public void logIn() {
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_VIEW_ONLY);
        LoginManager.getInstance().logInWithPublishPermissions(mContext, Arrays.asList("publish_video"));
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        AccessToken accessToken = loginResult.getAccessToken();
        getLoginInfo(accessToken);
    }

    @Override
    public void onCancel() {
        // A cancelled login closes the screen with code 100, the same code used for every error
        // path.
        finishSelf(100);
    }

    @Override
    public void onError(FacebookException error) {
        showToast(getString(R.string.login_error));
        finishSelf(100);
    }

    /**
     * Fetches id, name and picture for the token's user. Its callback must fill facebookBean
     * before getStreamServer runs, because the live_videos path is built from the stored id.
     */
    private void getLoginInfo(final AccessToken accessToken) {
        showWaitDialog(getString(R.string.get_user_info));
        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                if (object != null) {
                    if (facebookBean == null) {
                        facebookBean = new FacebookBean();
                    }
                    LogUtil.d(object.toString());
                    facebookBean.setId(object.optString("id"));
                    facebookBean.setName(object.optString("name"));
                    JSONObject picture = object.optJSONObject("picture");
                    JSONObject data = picture.optJSONObject("data");
                    facebookBean.setCoverUrl(data.optString("url"));
                    // The token is kept with the profile so the caller receives both in one bean.
                    facebookBean.setToken(accessToken.getToken());
                    getStreamServer(accessToken);
                } else {
                    showToast(getString(R.string.login_error));
                    finishSelf(100);
                }
            }
        });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,picture");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Creates a live video for the signed-in user. The secure URL is preferred, and the plain one
     * is used only when the secure one is empty. Success is reported through mHandler, not a
     * return value.
     */
    private void getStreamServer(AccessToken accessToken) {
        showWaitDialog("");
        GraphRequest request = GraphRequest.newPostRequest(
                accessToken,
                "/" + facebookBean.getId() + "/live_videos",
                null,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        hideWaitDialog();
                        if (response.getError() != null) {
                            LogUtil.d(response.getError().getErrorMessage());
                            showToast(getString(R.string.login_error));
                            finishSelf(100);
                        } else {
                            JSONObject json = response.getJSONObject();
                            if (json != null) {
                                LogUtil.d("getStreamServer:" + json.toString());
                                String secure_stream_url = json.optString("secure_stream_url");
                                // fall back to the plain stream URL when no secure one is returned
                                if (TextUtils.isEmpty(secure_stream_url)) {
                                    secure_stream_url = json.optString("stream_url");
                                }
                                facebookBean.setStreamURLKey(secure_stream_url);
                                // mHandler is read into a local once, so the null check and the
                                // send use the same reference.
                                Handler handler = mHandler;
                                if (handler != null) {
                                    handler.sendEmptyMessage(FACEBOOK_LOGIN_SUCCESS);
                                }
                            } else {
                                showToast(getString(R.string.login_error));
                                finishSelf(100);
                            }
                        }
                    }
                });
        request.executeAsync();
    }

    /**
     * Without this forwarding, the login callbacks registered in the constructor never fire.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    public FacebookBean getFacebookBean() {
        return facebookBean;
    }
}
