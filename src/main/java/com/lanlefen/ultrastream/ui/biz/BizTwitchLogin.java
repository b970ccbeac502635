/*
 * Runs the Twitch authorization-code login with NoHttp. getTwitchUrl builds the authorize URL that
 * the user opens. requestToken takes the redirect URL that comes back, extracts its code and posts
 * it to the token endpoint. getTwitchKey then requests the channel resource with the resulting
 * token. Each request goes on a new queue and reports to the caller's listener with request id 1.
 */
package com.lanlefen.ultrastream.ui.biz;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lanlefen.ultrastream.ui.activity.BaseActivity;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.CacheMode;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.RequestQueue;
import com.yanzhenjie.nohttp.rest.StringRequest;

public class BizTwitchLogin extends BizSettingBase {

    private static final String TWITCH_CLIENT_ID = "YOUR_TWITCH_CLIENT_ID";
    private static final String TWITCH_CLIENT_SECRET = "YOUR_TWITCH_CLIENT_SECRET";
    private static final String TWITCH_TOKEN_URL = "https://id.twitch.tv/oauth2/token";
    private static final String TWITCH_STREAM_KRY = "https://api.twitch.tv/kraken/channel";
    private static final String TWITCH_CODE_URL = "https://id.twitch.tv/oauth2/authorize";

    public BizTwitchLogin(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    /**
     * The redirect_uri must match the one sent in getTwitchUrl, or the token exchange is rejected
     * under the OAuth authorization-code rules. If extracting the code fails, the request is still
     * sent with an empty code.
     */
    public void requestToken(String url, OnResponseListener onResponseListener) {
        RequestQueue requestQueue = NoHttp.newRequestQueue();
        Request<String> request = new StringRequest(TWITCH_TOKEN_URL, RequestMethod.POST);
        String responseCode = "";
        try {
            responseCode = getTwitchCode(url);
        } catch (Exception e) {
            // a malformed redirect URL leaves the code empty
        }
        request.set("client_id", TWITCH_CLIENT_ID);
        request.set("client_secret", TWITCH_CLIENT_SECRET);
        request.set("code", responseCode);
        request.set("grant_type", "authorization_code");
        request.set("redirect_uri", "http://localhost");
        requestQueue.add(1, request, onResponseListener);
    }

    public void getTwitchKey(OnResponseListener onResponseListener, String token) {
        RequestQueue requestQueue = NoHttp.newRequestQueue();
        Request<String> request = new StringRequest(TWITCH_STREAM_KRY);
        request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
        request.addHeader("Accept", "application/vnd.twitchtv.v5+json");
        request.addHeader("Client-ID", TWITCH_CLIENT_ID);
        // The token goes in the Authorization header after the OAuth word, together with the v5
        // Accept header and the client id.
        request.addHeader("Authorization", " OAuth " + token);
        requestQueue.add(1, request, onResponseListener);
    }

    private String getTwitchCode(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        return url.substring(url.indexOf("code="), url.indexOf("&")).replace("code=", "");
    }

    /**
     * The scope asks only for channel reading, which getTwitchKey needs.
     */
    public String getTwitchUrl() {
        return TWITCH_CODE_URL + "?client_id=" + TWITCH_CLIENT_ID +
                "&redirect_uri=http://localhost&response_type=code&scope=channel_read";
    }
}
