/*
 * Runs the Restream authorization-code login. getLoginUrl resets the per-login state and builds
 * the authorization URL with a fresh random state. requestToken checks the redirect's state and
 * code, then posts the code to get tokens. A token success starts the stream key and profile
 * requests together; this same listener answers both, and the request codes tell them apart.
 * loginOk lets only the second of those answers call loginSuccess, which posts the filled
 * RestreamBean with what 3003, or an error when no stream key was obtained. Any failed request
 * goes to finishError.
 */
package com.lanlefen.ultrastream.ui.biz;

import android.text.TextUtils;

import com.lanlefen.nlib.utils.AndroidUtil;
import com.lanlefen.nlib.utils.GsonUtil;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.StreamArtApplication;
import com.lanlefen.ultrastream.db.bean.RestreamBean;
import com.lanlefen.ultrastream.ui.activity.BaseActivity;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.CacheMode;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.RequestQueue;
import com.yanzhenjie.nohttp.rest.Response;
import com.yanzhenjie.nohttp.rest.StringRequest;

/**
 * Restream platform OAuth 2.0 authorization
 */
public class LoginRestream extends LoginBase implements OnResponseListener<String> {
    /**
     * Created when the token response arrives and then filled in by the stream key and profile
     * responses. getLoginUrl resets it to null.
     */
    private RestreamBean restreamBean;
    /**
     * Lets only one token request run per login URL. getLoginUrl clears it.
     */
    private boolean isRequestToken;
    private String state = "";
    /**
     * Counts follow-up responses; loginOk reads and advances it.
     */
    private int loginState = 0;//0: neither stream key nor user info received yet, 1: one of them received

    public LoginRestream(BaseActivity context) {
        super(context);
    }


    /**
     * 登录地址
     */
    @Override
    public String getLoginUrl() {
        restreamBean = null;
        isRequestToken = false;
        // A hyphen-free UUID that requestToken later compares with the state returned in the
        // redirect.
        state = AndroidUtil.getUUID().replace("-", "");
        StringBuffer url = new StringBuffer();
        url.append("https://api.restream.io/login?response_type=code");
        url.append("&client_id=").append("YOUR_RESTREAM_CLIENT_ID");
        url.append("&redirect_uri=").append("http://localhost");
        url.append("&state=").append(state);
        LogUtil.localLog(url.toString());
        return url.toString();
    }

    public String getState() {
        return state;
    }

    /**
     * 获取token
     */
    @Override
    public void requestToken(String oauthUrl) {
        LogUtil.localLog("requestToken");
        String state = getValueByName(oauthUrl, "state");
        // Rejects a redirect whose state differs from the one made by the latest getLoginUrl.
        if (!this.state.equals(state)) {
            LogUtil.localLog("requestToken state is not same");
            finishError("", 0);
            return;
        }

        String code = getCode(oauthUrl);
        if (TextUtils.isEmpty(code)) {
            LogUtil.localLog("requestToken code is empty");
            finishError("", 0);
            return;
        }

        // The check and the set happen under mSync, so only the first call after getLoginUrl sends
        // a request. Later calls return silently.
        synchronized (mSync) {
            if (isRequestToken) {
                LogUtil.localLog("requesting Token...");
                return;
            } else {
                isRequestToken = true;
            }
        }
        LogUtil.localLog("code received");
        RequestQueue requestQueue = NoHttp.newRequestQueue();
        String url = "https://api.restream.io/oauth/token";
        Request<String> request = new StringRequest(url, RequestMethod.POST);
        request.setConnectTimeout(30 * 1000);
        request.addHeader("Content-Type", "application/x-www-form-urlencoded");
        request.set("client_id", "YOUR_RESTREAM_CLIENT_ID");
        request.set("client_secret", "YOUR_RESTREAM_CLIENT_SECRET");
        request.set("code", code);
        request.set("grant_type", "authorization_code");
        request.set("redirect_uri", "http://localhost");
        requestQueue.add(REQUEST_TOKEN_CODE, request, this);
    }

    private void getStreamKey() {
        RequestQueue requestQueue = NoHttp.newRequestQueue();
        String url = "https://api.restream.io/v2/user/streamKey";
        Request<String> request = new StringRequest(url);
        request.setConnectTimeout(30 * 1000);
        request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
        request.addHeader("Content-Type", "application/x-www-form-urlencoded");
        // restreamBean is set before this runs, because it is only called after a token success.
        request.addHeader("Authorization", " Bearer " + restreamBean.getAccess_token());
        requestQueue.add(REQUEST_STREAM_KEY_CODE, request, this);
    }

    private void getUserInfo() {
        RequestQueue requestQueue = NoHttp.newRequestQueue();
        String url = "https://api.restream.io/v2/user/profile";
        Request<String> request = new StringRequest(url);
        request.setConnectTimeout(30 * 1000);
        request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
        request.addHeader("Content-Type", "application/x-www-form-urlencoded");
        request.addHeader("Authorization", " Bearer " + restreamBean.getAccess_token());
        requestQueue.add(REQUEST_USER_INFO_CODE, request, this);
    }

    @Override
    public void onStart(int what) {
        if (what == REQUEST_TOKEN_CODE) {
            // The wait dialog is shown only when the token request starts, not for the two
            // follow-up requests.
            showWaitDialog(StreamArtApplication.getResourcesString(R.string.get_user_info));
        }
    }

    @Override
    public void onSucceed(int what, Response<String> response) {
        // An empty body counts as failure for all three request codes.
        if (response == null || TextUtils.isEmpty(response.get())) {
            finishError("", 0);
            return;
        }

        String name = "", email = "";
        if (what == REQUEST_TOKEN_CODE) {
            RestreamBean.RestreamToken token = GsonUtil.parseJsonWithGson(response.get(), RestreamBean.RestreamToken.class);
            if (token != null && !TextUtils.isEmpty(token.getAccess_token())
                    && !TextUtils.isEmpty(token.getRefresh_token())) {
                // Resets the counter before the two follow-up requests, so loginOk counts from
                // zero for this login.
                loginState=0;
                restreamBean = new RestreamBean();
                restreamBean.setAccess_token(token.getAccess_token());
                restreamBean.setRefresh_token(token.getRefresh_token());
                // Both requests go out back to back. Either may answer first, and loginOk handles
                // either order.
                getStreamKey();
                getUserInfo();
            } else {
                LogUtil.d("requestToken onSucceed,token is null...");
                finishError("", 0);
            }
            return;
        } else if (what == REQUEST_STREAM_KEY_CODE) {
            RestreamBean.RestreamStreamKey data = GsonUtil.parseJsonWithGson(response.get(), RestreamBean.RestreamStreamKey.class);
            if (data != null && !TextUtils.isEmpty(data.getStreamKey())) {
                // The local email here carries the stream key. It stays "" when the key is
                // missing.
                email = data.getStreamKey();
            }

            // The null check covers a getLoginUrl call that reset the bean while the requests were
            // in flight.
            if (restreamBean != null) {
                restreamBean.setStreamKey(email);
            }
            if (loginOk()) {
                loginSuccess();
            }

            return;
        } else if (what == REQUEST_USER_INFO_CODE) {
            RestreamBean.RestreamUserInfo data = GsonUtil.parseJsonWithGson(response.get(), RestreamBean.RestreamUserInfo.class);
            if (data != null && !TextUtils.isEmpty(data.getUsername())) {
                // The email is taken only when a username is present. Otherwise both name and
                // email are stored as "".
                name = data.getUsername();
                email = data.getEmail();
            }

            if (restreamBean != null) {
                restreamBean.setName(name);
                restreamBean.setEmail(email);
            }

            if (loginOk()) {
                loginSuccess();
            }
        }
    }

    private void loginSuccess() {
        // A profile without a stream key does not count as a login. That case is reported as an
        // error.
        if (restreamBean == null || TextUtils.isEmpty(restreamBean.getStreamKey())) {
            finishError("", 0);
        } else {
            finishSuccess(restreamBean, 3003);
        }
    }

    @Override
    public void onFailed(int what, Response<String> response) {
        // Any failed request, whatever its code, ends the login with an error.
        LogUtil.localLog("onFailed(" + what + ")  response:" + ((response == null) ? "null" : response.get()));
        finishError("", 0);
    }

    @Override
    public void onFinish(int what) {
        LogUtil.localLog("onFinish(" + what + ")");
    }


    /**
     * Synchronized so two responses on different threads cannot both see 0. The first call sets
     * loginState to 1 and returns false; the second returns true. Example: the stream key arrives
     * first and gets false, then the profile arrives, gets true and calls loginSuccess.
     */
    private synchronized boolean loginOk() {
        if (loginState > 0) {
            LogUtil.localLog("loginOk()................OK ");
            return true;
        } else {
            loginState = 1;
            LogUtil.localLog("loginOk()................NO ");
            return false;
        }


    }
}
