/*
 * Signs a user in with a Google account and turns that sign-in into YouTube live-streaming
 * settings kept in youtubeBean. logIn starts the sign-in activity under RC_SIGN_IN, and
 * handleSignInResult takes the result of that sign-in. From there each step starts the next one
 * from its network callback: the auth code is exchanged for tokens, user info is optionally
 * fetched, a live broadcast is inserted to learn its bound stream id, and that stream's ingestion
 * info is read. Every step writes into the one shared youtubeBean. The chain ends either by
 * posting YOUTUBE_LOGIN_SUCCESS to mHandler or by a toast followed by finishSelf(100).
 */
package com.lanlefen.ultrastream.ui.biz;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Scope;
import com.lanlefen.nlib.utils.GsonUtil;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.YoutubeBean;
import com.lanlefen.ultrastream.db.bean.YoutubeBoundStreamIDBean;
import com.lanlefen.ultrastream.db.bean.YoutubeErrors;
import com.lanlefen.ultrastream.db.bean.YoutubeStreamKey;
import com.lanlefen.ultrastream.db.bean.YoutubeToken;
import com.lanlefen.ultrastream.db.bean.YoutubeUserInfo;
import com.lanlefen.ultrastream.ui.activity.BaseActivity;
import com.lanlefen.ultrastream.utils.Constants;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.RequestQueue;
import com.yanzhenjie.nohttp.rest.Response;
import com.yanzhenjie.nohttp.rest.StringRequest;

/**
 * Each request step builds its own NoHttp queue and calls the next step only from its own
 * listener, so the steps run one after another and never overlap.
 */
public class BizYoutubeLogin extends BizSettingBase {

    /**
     * Message code posted to mHandler once youtubeBean holds the stream key, the ingestion address
     * and the token.
     */
    public static final int YOUTUBE_LOGIN_SUCCESS = 2000;

    /**
     * Request code passed to startActivityForResult in logIn for the sign-in activity.
     */
    public static final int RC_SIGN_IN = 1000;

    /**
     * Filled in stages: name and cover come from the account, may be completed from the user-info
     * reply, and get the stream key, URL and token last. Until YOUTUBE_LOGIN_SUCCESS is sent it
     * may hold only some of these.
     */
    private YoutubeBean youtubeBean = new YoutubeBean();

    public BizYoutubeLogin(BaseActivity context) {
        super(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    /**
     * If Play services are not available, only the library's resolution dialog is shown (request
     * code 20000) and sign-in is not started.
     */
    public void logIn() {
        LogUtil.d("Clent id:" + Constants.YOUTUBE_CLIENT_ID);
        int playAvailabilityCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
        if (playAvailabilityCode != ConnectionResult.SUCCESS) {
            GoogleApiAvailability.getInstance().getErrorDialog(mContext, 20000, playAvailabilityCode).show();
        } else {
            try {
                // The server auth code is requested with forceCodeForRefreshToken set to true, so
                // the later code exchange also returns a refresh token. The two YouTube scopes are
                // the ones the live broadcast and stream calls run under.
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder()
                        .requestId()
                        .requestProfile()
                        .requestServerAuthCode(Constants.YOUTUBE_CLIENT_ID, true)
                        .requestScopes(new Scope("https://www.googleapis.com/auth/youtube"))
                        .requestScopes(new Scope("https://www.googleapis.com/auth/youtube.force-ssl"))
                        .requestEmail()
                        .build();
                GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(mContext, gso);
                // Signing out first means the sign-in intent asks for an account again instead of
                // reusing the last one.
                mGoogleSignInClient.signOut();
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                mContext.startActivityForResult(signInIntent, RC_SIGN_IN);
            } catch (Exception e) {
                LogUtil.e(" logIn exception:" + e.getMessage());
                loginError();
            }
        }
    }

    /**
     * A null result, a failed result or a missing account all go to loginError. Otherwise the wait
     * dialog opens here and stays up until getStreamKey finishes.
     */
    public void handleSignInResult(GoogleSignInResult result) {
        LogUtil.localLog(" handleSignInResult:" + GsonUtil.toJson(result));
        if (result != null && result.isSuccess()) {
            showWaitDialog(getString(R.string.get_user_info));
            if (youtubeBean == null) {
                youtubeBean = new YoutubeBean();
            }
            GoogleSignInAccount acct = result.getSignInAccount();
            if (acct != null) {
                // An empty display name falls back to the account email as the shown name.
                if (TextUtils.isEmpty(acct.getDisplayName())) {
                    youtubeBean.setName(acct.getEmail());
                } else {
                    youtubeBean.setName(acct.getDisplayName());
                }
                if (acct.getPhotoUrl() != null) {
                    youtubeBean.setCoverUrl(acct.getPhotoUrl().toString());
                } else {
                    // An empty cover URL is the signal requestAccessToken checks to decide whether
                    // to call getUserInfo before getBoundStreamId.
                    youtubeBean.setCoverUrl("");
                }
                // The code is only present because of requestServerAuthCode. A null or empty code
                // is rejected at the start of requestAccessToken.
                String authCode = acct.getServerAuthCode();
                requestAccessToken(authCode);
            } else {
                loginError();
            }
        } else {
            loginError();
        }
    }

    /**
     * POSTs the auth code with the client id, client secret and grant_type authorization_code to
     * the OAuth token endpoint. It goes on only when the body parses into a YoutubeToken with a
     * non-empty access token; otherwise it calls loginError.
     */
    private void requestAccessToken(String authCode) {
        LogUtil.d("auth code present:" + !TextUtils.isEmpty(authCode));
        if (TextUtils.isEmpty(authCode)) {
            loginError();
            return;
        }
        RequestQueue queue = NoHttp.newRequestQueue();
        Request<String> request = new StringRequest("https://accounts.google.com/o/oauth2/token", RequestMethod.POST);
        request.set("code", authCode);
        request.set("client_id", Constants.YOUTUBE_CLIENT_ID);
        request.set("client_secret", Constants.YOUTUBE_CLIENT_SECRET);
        request.set("grant_type", "authorization_code");
        LogUtil.d("client_id:" + Constants.YOUTUBE_CLIENT_ID);
        queue.add(1, request, new OnResponseListener<String>() {
            @Override
            public void onStart(int what) {
            }

            @Override
            public void onSucceed(int what, Response<String> response) {
                if (response == null || TextUtils.isEmpty(response.get())) {
                    loginError();
                    return;
                }
                LogUtil.localLog(" requestAccessToken: response received");
                YoutubeToken YoutubeToken = GsonUtil.parseJsonWithGson(response.get(), YoutubeToken.class);
                if (YoutubeToken == null || TextUtils.isEmpty(YoutubeToken.getAccess_token())) {
                    loginError();
                    return;
                }
                if (TextUtils.isEmpty(youtubeBean.getCoverUrl())) {
                    // No photo from the account, fetch it from the user info endpoint first
                    getUserInfo(YoutubeToken.getAccess_token(), Constants.YOUTUBE_CLIENT_TOKEN_START + YoutubeToken.getRefresh_token());
                } else {
                    // The refresh token is prefixed with YOUTUBE_CLIENT_TOKEN_START and carried
                    // through both branches. getStreamKey later stores it as the bean's token.
                    getBoundStreamId(YoutubeToken.getAccess_token(), Constants.YOUTUBE_CLIENT_TOKEN_START + YoutubeToken.getRefresh_token());
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                LogUtil.localLog("requestAccessToken onFailed what:" + what + (response == null ? " null " : response.get()));
                loginError();
            }

            @Override
            public void onFinish(int what) {
            }
        });
    }

    /**
     * Best effort: an empty body, an unparsable body or a failed request just returns without any
     * error toast. A picture only replaces the cover when it is non-empty, and a name is only
     * taken when the bean has none yet.
     */
    private void getUserInfo(String accesstoken, String freshtoken) {
        RequestQueue queue = NoHttp.newRequestQueue();
        Request<String> request = new StringRequest("https://openidconnect.googleapis.com/v1/userinfo", RequestMethod.POST);
        request.addHeader("Content-Type", "application/json");
        request.addHeader("Authorization", " Bearer " + accesstoken);
        queue.add(2, request, new OnResponseListener<String>() {
            @Override
            public void onStart(int what) {
            }

            @Override
            public void onSucceed(int what, Response<String> response) {
                if (response == null || TextUtils.isEmpty(response.get())) {
                    return;
                }
                LogUtil.localLog(" getUserInfo:" + response.get());
                YoutubeUserInfo YoutubeUserInfo = GsonUtil.parseJsonWithGson(response.get(), YoutubeUserInfo.class);
                if (YoutubeUserInfo == null) {
                    return;
                }
                if (!TextUtils.isEmpty(YoutubeUserInfo.getPicture())) {
                    youtubeBean.setCoverUrl(YoutubeUserInfo.getPicture());
                }
                if (TextUtils.isEmpty(youtubeBean.getName()) && !TextUtils.isEmpty(YoutubeUserInfo.getName())) {
                    youtubeBean.setName(YoutubeUserInfo.getName());
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {
            }

            @Override
            public void onFinish(int what) {
                // The next step is called from onFinish rather than onSucceed, so the chain
                // reaches getBoundStreamId whether or not the user-info request worked.
                getBoundStreamId(accesstoken, freshtoken);
            }
        });

    }

    /**
     * POSTs a liveBroadcasts insert with a fixed snippet and public privacy status. A 200 reply
     * carries contentDetails.boundStreamId, which names the stream whose key getStreamKey reads.
     */
    private void getBoundStreamId(String accesstoken, String freshtoken) {
        RequestQueue queue = NoHttp.newRequestQueue();
        Request<String> request = new StringRequest("https://www.googleapis.com/youtube/v3/liveBroadcasts?part=id,snippet,contentDetails,status", RequestMethod.POST);
        request.addHeader("Content-Type", "application/json");
        request.addHeader("Authorization", " Bearer " + accesstoken);
        request.setDefineRequestBodyForJson("{\"snippet\":{\"scheduledStartTime\":\"2018-01-23T09:00:00.000Z\",\"title\":\"9527\",\"isDefaultBroadcast\": true},\"status\":{\"privacyStatus\":\"public\"}}");
        queue.add(2, request, new OnResponseListener<String>() {
            @Override
            public void onStart(int what) {
            }

            @Override
            public void onSucceed(int what, Response<String> response) {
                if (response == null || TextUtils.isEmpty(response.get())) {
                    loginError();
                    return;
                }
                LogUtil.localLog(" getBoundStreamId code:" + response.responseCode() + "\n" + response.get());
                // A non-200 body is parsed as YoutubeErrors. errType 1 shows
                // youtube_live_permission_blocked, 2 shows youtube_live_streaming_disabled, and
                // anything else shows login_error. A body that fails to parse keeps errorCode at
                // -1 and lands in the last branch. Every branch ends with finishSelf(100), like
                // loginError.
                if (response.responseCode() != 200) {
                    YoutubeErrors YoutubeErrorMsg = GsonUtil.parseJsonWithGson(response.get(), YoutubeErrors.class);
                    int errorCode = -1;
                    if (YoutubeErrorMsg != null) {
                        errorCode = YoutubeErrorMsg.getErrType();
                    }
                    if (errorCode == 1) {
                        showToast(getString(R.string.youtube_live_permission_blocked));
                        finishSelf(100);
                    } else if (errorCode == 2) {
                        showToast(getString(R.string.youtube_live_streaming_disabled));
                        finishSelf(100);
                    } else {
                        showToast(getString(R.string.login_error));
                        finishSelf(100);
                    }
                } else {
                    YoutubeBoundStreamIDBean youtubeBoundStreamIDBean = GsonUtil.parseJsonWithGson(response.get(), YoutubeBoundStreamIDBean.class);
                    // Without contentDetails there is no bound stream id to look up, so login
                    // fails here.
                    if (youtubeBoundStreamIDBean == null || youtubeBoundStreamIDBean.getContentDetails() == null) {
                        loginError();
                        return;
                    }
                    getStreamKey(youtubeBoundStreamIDBean.getContentDetails().getBoundStreamId(), accesstoken, freshtoken);
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                LogUtil.localLog("getBoundStreamId onFailed what:" + what + (response == null ? " null " : response.get()));
                loginError();
            }


            @Override
            public void onFinish(int what) {

            }
        });

    }

    /**
     * Reads the liveStreams entry whose id is the bound stream id, sending the access token as a
     * bearer header.
     */
    private void getStreamKey(String StreamID, String accesstoken, String freshtoken) {
        if (TextUtils.isEmpty(StreamID + accesstoken)) {
            loginError();
            return;
        }
        RequestQueue queue = NoHttp.newRequestQueue();
        Request<String> request = new StringRequest("https://www.googleapis.com/youtube/v3/liveStreams?part=id,snippet,cdn,status&id=" + StreamID);
        request.addHeader("Authorization", " Bearer " + accesstoken);
        queue.add(1, request, new OnResponseListener<String>() {
            @Override
            public void onStart(int what) {
            }

            @Override
            public void onSucceed(int what, Response<String> response) {
                if (response == null || TextUtils.isEmpty(response.get())) {
                    loginError();
                    return;
                }
                LogUtil.localLog(" getStreamKey: response received");
                YoutubeStreamKey youtubeStreamKey = GsonUtil.parseJsonWithGson(response.get(), YoutubeStreamKey.class);
                try {
                    // Only the first returned item is used. A null cdn or ingestion info throws
                    // inside the try and is turned into loginError by the catch.
                    if (youtubeStreamKey != null && youtubeStreamKey.getItems() != null && youtubeStreamKey.getItems().size() > 0) {
                        YoutubeStreamKey.ItemsBean.CdnBean.IngestionInfoBean ingestionInfoBean = youtubeStreamKey.getItems().get(0).getCdn().getIngestionInfo();
                        youtubeBean.setStreamKey(ingestionInfoBean.getStreamName());
                        youtubeBean.setStreamurl(ingestionInfoBean.getIngestionAddress());
                        // The stored token is the prefixed refresh token, not the short-lived
                        // access token.
                        youtubeBean.setToken(freshtoken);
                        // Sent only after the stream key, ingestion address and token are all set,
                        // so a handler reading getYoutubeBean sees all three.
                        mHandler.sendEmptyMessage(YOUTUBE_LOGIN_SUCCESS);
                    } else {
                        loginError();
                    }
                } catch (Exception e) {
                    loginError();
                }

            }

            @Override
            public void onFailed(int what, Response<String> response) {
                LogUtil.localLog("getStreamKey onFailed what:" + what + (response == null ? " null " : response.get()));
                loginError();
            }


            @Override
            public void onFinish(int what) {
                // Closes the wait dialog opened in handleSignInResult once the last request of the
                // chain finishes, whether it succeeded or failed.
                hideWaitDialog();
            }
        });

    }

    /**
     * Shared failure exit for every step: shows the login_error toast, then calls finishSelf(100).
     */
    private void loginError() {
        showToast(getString(R.string.login_error));
        finishSelf(100);
    }

    /**
     * Returns the live instance that the callbacks keep filling, not a copy.
     */
    public YoutubeBean getYoutubeBean() {
        return youtubeBean;
    }

}
