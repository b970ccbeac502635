/*
 * Runs an OAuth authorization-code login and collects what is needed to stream to the user's first
 * channel. getLoginUrl resets state and builds the authorize URL, and requestToken checks the
 * redirect and posts the code. The class is its own response listener: onSucceed moves through
 * three steps keyed by the what code (token, then channels, then ingest). Each step fills
 * ustreamBean or accessToken and starts the next, so they only work in that order, and any bad
 * reply ends the login with finishError. The request queue is created on first use and cancelled
 * in onDestroy.
 */
package com.lanlefen.ultrastream.ui.biz;

import android.text.TextUtils;
import android.util.Base64;

import com.lanlefen.nlib.utils.AndroidUtil;
import com.lanlefen.nlib.utils.GsonUtil;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.StreamArtApplication;
import com.lanlefen.ultrastream.db.bean.UstreamBean;
import com.lanlefen.ultrastream.ui.activity.BaseActivity;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.CacheMode;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.RequestQueue;
import com.yanzhenjie.nohttp.rest.Response;
import com.yanzhenjie.nohttp.rest.StringRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Ustream (IBM Video Streaming) OAuth 2.0 authorization-code login.
 * The web view loads getLoginUrl; ThirdPartyLoginActivity hands the redirect to REDIRECT_URI to
 * requestToken. Then: token → the user's channels → the chosen channel's ingest settings →
 * UstreamBean as msg 3004; any failure → 3001.
 */
public class LoginUstream extends LoginBase implements OnResponseListener<String> {


    private static final String AUTH_HOST = "https://authentication.video.ibm.com";
    private static final String TOKEN_HOST = "https://video.ibm.com";
    private static final String API_HOST = "https://api.video.ibm.com";

    private static final String CLIENT_ID = "YOUR_USTREAM_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_USTREAM_CLIENT_SECRET";
    /**
     * Must match ThirdPartyLoginActivity's redirect prefix for type 2005.
     */
    public static final String REDIRECT_URI = "https://www.streamvendor.example/ustream";

    /**
     * Third what code, next to REQUEST_TOKEN_CODE and REQUEST_USER_INFO_CODE from LoginBase;
     * onSucceed tells the steps apart by these values, so they must differ.
     */
    private static final int REQUEST_INGEST_CODE = 1003;

    /**
     * Random per login page and compared with the redirect's state; isRequestToken is set once a
     * token request is sent and is checked under mSync.
     */
    private String state = "";
    private boolean isRequestToken;
    /** token reply and channel data, filled step by step */
    private UstreamBean ustreamBean;
    private String accessToken;
    /**
     * Created lazily by getQueue and released in onDestroy.
     */
    private RequestQueue requestQueue;

    public LoginUstream(BaseActivity context) {
        super(context);
    }

    private static String url(String realHost, String path) {
        return realHost + path;
    }

    /**
     * 登录地址. A fresh state each time; only the redirect carrying it is accepted.
     */
    @Override
    public String getLoginUrl() {
        ustreamBean = null;
        accessToken = null;
        isRequestToken = false;
        // A UUID without its four dashes is 32 hex characters, already URL-safe, so it is appended
        // without encoding.
        state = AndroidUtil.getUUID().replace("-", "");
        StringBuilder url = new StringBuilder(url(AUTH_HOST, "/authorize"));
        url.append("?response_type=code");
        url.append("&client_id=").append(encode(CLIENT_ID));
        url.append("&redirect_uri=").append(encode(REDIRECT_URI));
        url.append("&state=").append(state);
        LogUtil.localLog(url.toString());
        return url.toString();
    }

    /**
     * 获取token. oauthUrl is the redirect, e.g. REDIRECT_URI?code=...&state=..., or with
     * error=access_denied when the user refused.
     */
    @Override
    public void requestToken(String oauthUrl) {
        // The state is compared first; an empty state means getLoginUrl has not run, so the
        // redirect is rejected.
        String returnedState = decode(getValueByName(oauthUrl, "state"));
        if (TextUtils.isEmpty(state) || !state.equals(returnedState)) {
            LogUtil.localLog("requestToken state is not same");
            finishError("", 0);
            return;
        }
        String code = decode(getCode(oauthUrl));
        if (TextUtils.isEmpty(code)) {
            LogUtil.localLog("requestToken code is empty");
            finishError("", 0);
            return;
        }
        // one token request per login page
        synchronized (mSync) {
            // A second redirect for the same login page returns here; only getLoginUrl resets the
            // flag.
            if (isRequestToken) {
                LogUtil.localLog("requesting Token...");
                return;
            }
            isRequestToken = true;
        }
        Request<String> request = new StringRequest(url(TOKEN_HOST, "/oauth2/token"), RequestMethod.POST);
        request.setConnectTimeout(30 * 1000);
        // client authentication: HTTP Basic with client id and secret
        String basic = Base64.encodeToString((CLIENT_ID + ":" + CLIENT_SECRET).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        request.addHeader("Authorization", "Basic " + basic);
        request.set("grant_type", "authorization_code");
        request.set("code", code);
        // redirect_uri must equal the one sent in the authorize URL; client_id is also sent in the
        // body, alongside the Basic header.
        request.set("redirect_uri", REDIRECT_URI);
        request.set("client_id", CLIENT_ID);
        getQueue().add(REQUEST_TOKEN_CODE, request, this);
    }

    private void getChannels() {
        Request<String> request = new StringRequest(url(API_HOST, "/users/self/channels.json"));
        request.setConnectTimeout(30 * 1000);
        request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
        // Precondition: accessToken was set by the token step just before this call.
        request.addHeader("Authorization", "Bearer " + accessToken);
        getQueue().add(REQUEST_USER_INFO_CODE, request, this);
    }

    private void getIngest(String channelId) {
        // The channel id is encoded because it becomes a path segment.
        Request<String> request = new StringRequest(url(API_HOST, "/channels/" + encode(channelId) + "/ingest.json"));
        request.setConnectTimeout(30 * 1000);
        request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
        request.addHeader("Authorization", "Bearer " + accessToken);
        getQueue().add(REQUEST_INGEST_CODE, request, this);
    }

    @Override
    public void onStart(int what) {
        if (what == REQUEST_TOKEN_CODE) {
            // Only the first step shows the wait dialog; the channel and ingest steps do not show
            // it again.
            showWaitDialog(StreamArtApplication.getResourcesString(R.string.get_user_info));
        }
    }

    @Override
    public void onSucceed(int what, Response<String> response) {
        // An empty body or a status of 400 or more fails the whole login before parsing; for
        // example, a 401 at the ingest step goes straight to finishError.
        if (response == null || TextUtils.isEmpty(response.get()) || response.responseCode() >= 400) {
            LogUtil.localLog("onSucceed(" + what + ") error reply:" + (response == null ? "null" : response.responseCode() + " " + response.get()));
            finishError("", 0);
            return;
        }
        if (what == REQUEST_TOKEN_CODE) {
            TokenReply token = GsonUtil.parseJsonWithGson(response.get(), TokenReply.class);
            if (token == null || TextUtils.isEmpty(token.access_token)) {
                LogUtil.localLog("requestToken onSucceed,token is null...");
                finishError("", 0);
                return;
            }
            accessToken = token.access_token;
            ustreamBean = new UstreamBean();
            // The refresh token is kept in the bean ("" when absent); the access token stays only
            // in the field, for the two calls that follow.
            ustreamBean.setRefresh_token(token.refresh_token == null ? "" : token.refresh_token);
            getChannels();
        } else if (what == REQUEST_USER_INFO_CODE) {
            ChannelsReply reply = GsonUtil.parseJsonWithGson(response.get(), ChannelsReply.class);
            // channels is a map keyed by id, and only its first entry is used; with Gson's default
            // map that is the first entry of the JSON object.
            Channel channel = reply == null || reply.channels == null || reply.channels.isEmpty()
                    ? null : reply.channels.values().iterator().next();
            // owner is required because the account name and picture are taken from it.
            if (ustreamBean == null || channel == null || TextUtils.isEmpty(channel.id) || channel.owner == null) {
                LogUtil.localLog("no channel");
                finishError("", 0);
                return;
            }
            // account name and picture come from the channel owner
            ustreamBean.setName(channel.owner.username);
            ustreamBean.setIconUrl(channel.owner.picture);
            getIngest(channel.id);
        } else if (what == REQUEST_INGEST_CODE) {
            IngestReply reply = GsonUtil.parseJsonWithGson(response.get(), IngestReply.class);
            Ingest ingest = reply == null ? null : reply.ingest;
            if (ustreamBean == null || ingest == null || TextUtils.isEmpty(ingest.rtmp_url)) {
                LogUtil.localLog("ingest is empty");
                finishError("", 0);
                return;
            }
            // the permanent channel key; the temporary streaming key only when there is none
            String key = TextUtils.isEmpty(ingest.channel_key) ? ingest.streaming_key : ingest.channel_key;
            // For example, when both channel_key and streaming_key are empty there is no usable
            // key and the login fails.
            if (TextUtils.isEmpty(key)) {
                finishError("", 0);
                return;
            }
            ustreamBean.setStreamUrl(ingest.rtmp_url);
            ustreamBean.setChannelKey(key);
            // Message 3004 carries the filled bean: refresh token, name, icon, RTMP URL and key.
            finishSuccess(ustreamBean, 3004);
        }
    }

    @Override
    public void onFailed(int what, Response<String> response) {
        LogUtil.localLog("onFailed(" + what + ")  response:" + ((response == null) ? "null" : response.get()));
        // A network failure at any of the three steps ends the login.
        finishError("", 0);
    }

    @Override
    public void onFinish(int what) {
        LogUtil.localLog("onFinish(" + what + ")");
    }

    @Override
    public void onDestroy() {
        if (requestQueue != null) {
            // Pending steps are cancelled before the base cleanup, and the queue is dropped so
            // getQueue would create a new one.
            requestQueue.cancelAll();
            requestQueue = null;
        }
        super.onDestroy();
    }

    private RequestQueue getQueue() {
        if (requestQueue == null) {
            requestQueue = NoHttp.newRequestQueue();
        }
        return requestQueue;
    }

    private static String encode(String value) {
        try {
            // UTF-8 is a charset every Java runtime must support, so the fallback to the raw value
            // is not reached in practice.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private static String decode(String value) {
        try {
            // Empty or null input gives ""; a malformed escape such as "%zz" throws
            // IllegalArgumentException, and the raw value is returned.
            return TextUtils.isEmpty(value) ? "" : URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }

    /** POST /oauth2/token reply */
    private static class TokenReply {
        String access_token;
        String refresh_token;
    }

    /** GET /users/self/channels.json reply: {"channels": {"<id>": {...}}} */
    private static class ChannelsReply {
        /**
         * Keyed by channel id; the id read later comes from inside each value, not from the key.
         */
        Map<String, Channel> channels;
    }

    private static class Channel {
        String id;
        Owner owner;
    }

    private static class Owner {
        String username;
        String picture;
    }

    /** GET /channels/{id}/ingest.json reply: {"ingest": {...}} */
    private static class IngestReply {
        Ingest ingest;
    }

    private static class Ingest {
        String rtmp_url;
        String channel_key;
        String streaming_key;
    }
}
