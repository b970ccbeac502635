/*
 * Runs the Twitch authorization-code login as a chain of three requests, each with its own
 * anonymous listener: the token exchange, the helix users lookup with the access token, then the
 * stream key lookup for the first returned user's id. getLoginUrl must be called first, because it
 * sets the random state that requestToken checks. A successful chain ends in finishSuccess with a
 * TwitchBean (what 3002) holding the refresh token, display name, image URL and stream key. Other
 * outcomes end in finishError, except an HTTP 403 at either helix step, which ends in a TwitchBean
 * carrying response code 403.
 */
package com.lanlefen.ultrastream.ui.biz;

import android.text.TextUtils;

import com.lanlefen.nlib.utils.AndroidUtil;
import com.lanlefen.nlib.utils.GsonUtil;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.StreamArtApplication;
import com.lanlefen.ultrastream.db.bean.TwitchBean;
import com.lanlefen.ultrastream.db.bean.TwitchData;
import com.lanlefen.ultrastream.db.bean.TwitchToken;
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
 * Twitch platform OAuth 2.0 authorization
 */
public class LoginTwitch extends LoginBase {
    /**
     * Empty until getLoginUrl runs. requestToken rejects every redirect while it is empty.
     */
    private String state = "";

    public LoginTwitch(BaseActivity context) {
        super(context);
    }

    @Override
    public void requestToken(String oauthUrl) {
        String returnedState = getValueByName(oauthUrl, "state");
        // Fails when no login URL has been built yet, or when the redirect's state differs from
        // the latest one.
        if (TextUtils.isEmpty(this.state) || !this.state.equals(returnedState)) {
            LogUtil.localLog("requestToken state is not same");
            finishError("", 0);
            return;
        }
        RequestQueue requestQueue = NoHttp.newRequestQueue();
        String url = "https://id.twitch.tv/oauth2/token";
        Request<String> request = new StringRequest(url, RequestMethod.POST);
        String code = "";
        // An empty code is still sent when none is found. The token endpoint's answer then decides
        // the outcome.
        try {
            code = getCode(oauthUrl);
        } catch (Exception e) {
        }
        request.set("client_id", "YOUR_TWITCH_CLIENT_ID");
        request.set("client_secret", "YOUR_TWITCH_CLIENT_SECRET");
        request.set("code", code);
        request.set("grant_type", "authorization_code");
        request.set("redirect_uri", "http://localhost");

        // The tag value 1 is enough because each request in the chain has its own listener.
        requestQueue.add(1, request, new OnResponseListener<String>() {
            @Override
            public void onStart(int what) {
                // The dialog shown here is hidden only in getTwitchKey's onFinish, at the end of
                // the chain.
                showWaitDialog(StreamArtApplication.getResourcesString(R.string.get_user_info));
            }

            @Override
            public void onSucceed(int what, Response<String> response) {
                if (response == null || TextUtils.isEmpty(response.get())) {
                    finishError("", 0);
                    return;
                }

                TwitchToken token = GsonUtil.parseJsonWithGson(response.get(), TwitchToken.class);
                if (token != null && !TextUtils.isEmpty(token.getAccess_token())
                        && !TextUtils.isEmpty(token.getRefresh_token())) {
                    // The access token authorizes the next two requests. The refresh token is
                    // carried along and stored in the final bean.
                    getUserInfo(token.getAccess_token(), token.getRefresh_token());
                    LogUtil.localLog("requestToken onSucceed");
                } else {
                    LogUtil.localLog("requestToken onSucceed,token is null...");
                    finishError("", 0);
                }
            }

            @Override
            public void onFailed(int what, Response response) {
                LogUtil.e("requestToken onFailed");
                finishError("", 0);
            }

            @Override
            public void onFinish(int what) {
                LogUtil.d("requestToken onFinish");
            }
        });
    }

    private void getUserInfo(String access_token, String refresh_token) {
        RequestQueue requestQueue = NoHttp.newRequestQueue();
        String mUrl = "https://api.twitch.tv/helix/users";
        Request<String> request = new StringRequest(mUrl);
        request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
        request.addHeader("Client-ID", "YOUR_TWITCH_CLIENT_ID");
        request.addHeader("Authorization", "Bearer " + access_token);

        requestQueue.add(1, request, new OnResponseListener<String>() {
            @Override
            public void onStart(int what) {

            }

            @Override
            public void onSucceed(int what, Response<String> response) {
                if (response == null || response.get() == null || TextUtils.isEmpty("" + response.get())) {
                    finishError("", 0);
                    return;
                }
                // A 403 is checked even after a success callback, so every 403 ends the login the
                // same way.
                if (isForbidden(response)) {
                    return;
                }
                TwitchData data = GsonUtil.parseJsonWithGson("" + response.get(), TwitchData.class);
                if (data != null && data.getData() != null && data.getData().size() > 0) {
                    // Only the first user entry is used. Its id, display name and image URL are
                    // passed on to getTwitchKey.
                    TwitchData.DataItem item = data.getData().get(0);
                    getTwitchKey(access_token, refresh_token, item);
                } else {
                    LogUtil.e("getUserInfo bean is empty! ");
                    finishError("", 0);
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                LogUtil.e("getUserInfo failed, what:" + what + (response == null ? "response is null" : (" responseCode:" + response.responseCode())));
                if (isForbidden(response)) {
                    return;
                }
                finishError("", 0);
            }

            @Override
            public void onFinish(int what) {
                LogUtil.d("getUserInfo onFinish");
            }
        });

    }

    private void getTwitchKey(String access_token, String refresh_token, TwitchData.DataItem item) {
        RequestQueue requestQueue = NoHttp.newRequestQueue();
        // The broadcaster id is the user id from the users lookup.
        String mUrl = "https://api.twitch.tv/helix/streams/key?broadcaster_id=" + item.getId();
        Request<String> request = new StringRequest(mUrl);
        request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
        request.addHeader("Client-ID", "YOUR_TWITCH_CLIENT_ID");
        request.addHeader("Authorization", "Bearer " + access_token);
        requestQueue.add(1, request, new OnResponseListener<String>() {
            @Override
            public void onStart(int what) {

            }

            @Override
            public void onSucceed(int what, Response<String> response) {
                if (response == null || response.get() == null || TextUtils.isEmpty("" + response.get())) {
                    finishError("", 0);
                    return;
                }
                if (isForbidden(response)) {
                    return;
                }

                TwitchData data = GsonUtil.parseJsonWithGson("" + response.get(), TwitchData.class);
                if (data != null && data.getData() != null && data.getData().size() > 0) {
                    TwitchBean bean = new TwitchBean();
                    // The bean stores the refresh token, not the access token.
                    bean.setToken(refresh_token);
                    bean.setName(item.getDisplay_name());
                    bean.setIconUrl(item.getProfile_image_url());
                    // The stream key comes from the first entry of the key response.
                    bean.setStreamKey(data.getData().get(0).getStream_key());
                    finishSuccess(bean, 3002);
                } else {
                    LogUtil.e("getTwitchKey bean is empty! ");
                    finishError("", 0);
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                LogUtil.e("getTwitchKey failed, what:" + what + (response == null ? "response is null" : (" responseCode:" + response.responseCode())));
                if (isForbidden(response)) {
                    return;
                }
                finishError("", 0);
            }

            @Override
            public void onFinish(int what) {
                LogUtil.d("getTwitchKey onFinish");
                // Runs after any success or failure of this last request, which closes the wait
                // dialog opened at the token step.
                hideWaitDialog();
            }
        });

    }

    /**
     * Turns an HTTP 403 into a success message whose bean carries only response code 403, so the
     * receiver can tell it apart from a normal error. Returning true tells the caller to stop.
     */
    private boolean isForbidden(Response<String> response) {
        if (response != null && response.responseCode() == 403) {
            LogUtil.localLog(" getTwitchKey:" + response.get());
            TwitchBean bean = new TwitchBean();
            bean.setResponseCode(403);
            finishSuccess(bean, 3002);
            return true;
        }
        return false;
    }

    /**
     * 登录地址
     */
    @Override
    public String getLoginUrl() {
        // A new state on every call makes redirects from any earlier URL fail in requestToken.
        state = AndroidUtil.getUUID().replace("-", "");
        // The scope asks to read the user's email and the channel stream key, which the users and
        // stream key requests need.
        return "https://id.twitch.tv/oauth2/authorize?client_id=" + "YOUR_TWITCH_CLIENT_ID" + "&redirect_uri=" + "http://localhost" + "&response_type=code&scope=user:read:email channel:read:stream_key" + "&state=" + state;
    }


    @Override
    public String getUserAgent() {
        return "";
    }

}
