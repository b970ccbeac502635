/*
 * Logs a living into YouTube through Google's OAuth device flow, then finds the stream address and
 * key of a chosen upcoming broadcast. All work happens in request callbacks on the base class's
 * login and event queues, and every outcome is reported through sendMessage. A finished login
 * gives a YoutubeBean whose token is the refresh token behind
 * Constants.YOUTUBE_CLIENT_TOKEN_START, and later event calls pass that token back in.
 * withAccessToken strips the prefix and exchanges the refresh token for an access token, cached in
 * three fields keyed by that refresh token. mListSeq tags each list load so that replies of a
 * superseded or cleared load are dropped.
 */
package com.lanlefen.ultrastream.ui.biz;

import android.os.SystemClock;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.lanlefen.nlib.utils.GsonUtil;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.StreamEventBean;
import com.lanlefen.ultrastream.db.bean.YoutubeBean;
import com.lanlefen.ultrastream.db.bean.YoutubeCodeBean;
import com.lanlefen.ultrastream.ui.activity.BaseActivity;
import com.lanlefen.ultrastream.ui.view.dialog.LoginThirdPlatformaDialog;
import com.lanlefen.ultrastream.utils.Constants;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.CacheMode;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;
import com.yanzhenjie.nohttp.rest.StringRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * YouTube login by Google's OAuth 2.0 device flow, and the choice of the live event to stream to.
 * Everything runs on the main thread; results go to the screen's handler:
 * <ul>
 * <li>5000 code received, arg1 = poll interval in seconds (the screen shows the code through
 * showGetTokenDialog and calls getYoutubeToken arg1 s later); 5005 = next poll, posted here
 * while the user has not finished in the browser; 5006 authorized, user info loading;
 * 5011 obj YoutubeBean; 5012 obj String toast (login failed or expired).</li>
 * <li>Events: 5013 obj String error code, arg1 1 = silent ("invalid_grant" = login expired,
 * "4031" live permission blocked, "4032" live streaming not enabled); 5014 obj Boolean, true =
 * the account has no upcoming event; 5015 obj String error code of an event choice;
 * 5016 obj StreamEventBean chosen (id "new" = let the box create a new broadcast).</li>
 * </ul>
 */
public class LoginYoutubeByDeviceAuth extends LoginDeviceAuthBase<YoutubeCodeBean> {

    /**
     * The constructor hands all nine message codes to the base class, and five of them also tag
     * the requests added to the queues below.
     */
    public static final int MSG_CODE_RECEIVED = 5000;
    public static final int MSG_POLL_TOKEN = 5005;
    public static final int MSG_GET_USER_INFO = 5006;
    public static final int MSG_LOGIN_SUCCESS = 5011;
    public static final int MSG_LOGIN_ERROR = 5012;
    public static final int MSG_EVENTS_ERROR = 5013;
    public static final int MSG_EVENTS_LOADED = 5014;
    public static final int MSG_SET_EVENT_ERROR = 5015;
    public static final int MSG_SET_EVENT = 5016;


    /**
     * url() joins a host to a path: OAUTH_HOST takes the device code and token requests, and
     * API_HOST the Data API reads.
     */
    private static final String OAUTH_HOST = "https://oauth2.googleapis.com";
    private static final String API_HOST = "https://www.googleapis.com";

    /**
     * This is the only scope requested, so every access token obtained here carries just this
     * scope.
     */
    private static final String SCOPE = "https://www.googleapis.com/auth/youtube";
    /**
     * Every poll in getYoutubeToken uses this grant; refreshes in withAccessToken use the plain
     * refresh_token grant instead.
     */
    private static final String GRANT_DEVICE_CODE = "urn:ietf:params:oauth:grant-type:device_code";
    private static final int EVENT_DIALOG_TYPE = 200;
    /** used when a reply leaves out expires_in */
    private static final int DEFAULT_EXPIRES_IN = 1800;

    // ---- events (mEvents: upcoming broadcasts with a bound stream)
    /** the living's token: Constants.YOUTUBE_CLIENT_TOKEN_START + refresh token */
    private String mToken = "";
    /**
     * Access token cache. mAccessRefresh is the refresh token the access token came from, so a
     * token for a different living forces a new refresh.
     */
    private String mAccessToken;
    private String mAccessRefresh;
    /**
     * Milliseconds on SystemClock.elapsedRealtime, which keeps counting through sleep and ignores
     * changes to the wall clock.
     */
    private long mAccessExpireAt;

    /**
     * Result of withAccessToken; each path in it ends in one call, and onError gets an OAuth or
     * Data API code, or "" when the request itself failed.
     */
    private interface OnAccessToken {
        void onToken(String accessToken);

        void onError(String errorCode);
    }

    /**
     * Passes, in order, the platform type, the default code lifetime, the display strings, the
     * default event id and the message codes.
     */
    public LoginYoutubeByDeviceAuth(BaseActivity activity) {
        super(activity, LoginThirdPlatformaDialog.PLATFORM_TYPE_YOUTUBE, DEFAULT_EXPIRES_IN, R.string.youtube,
                EVENT_DIALOG_TYPE, StreamEventBean.YOUTUBE_DEFAULT_ID, R.string.youtube_default_event_title, MSG_CODE_RECEIVED,
                MSG_POLL_TOKEN, MSG_GET_USER_INFO, MSG_LOGIN_SUCCESS, MSG_LOGIN_ERROR, MSG_EVENTS_ERROR, MSG_EVENTS_LOADED, MSG_SET_EVENT_ERROR, MSG_SET_EVENT);
    }

    private static String url(String realHost, String path) {
        return realHost + path;
    }

    // ------------------------------------------------------------------ login

    /**
     * Opens the login dialog and asks Google for a device code; 5000 follows, or 5012.
     */
    public void getYoutubeCode() {
        stopLogin();
        showLoginDialog();
        // Only client_id and scope go out here; the client secret is sent only in the token
        // requests.
        Request<String> request = new StringRequest(url(OAUTH_HOST, "/device/code"), RequestMethod.POST);
        request.set("client_id", Constants.YOUTUBE_CLIENT_ID);
        request.set("scope", SCOPE);
        getLoginQueue().add(MSG_CODE_RECEIVED, request, new SimpleListener() {
            @Override
            public void onSucceed(int what, Response<String> response) {
                // A reply that is not OK or that Gson cannot map becomes null, and a missing
                // device_code or user_code is treated the same way, because polling needs the
                // first and the user must be shown the second.
                YoutubeCodeBean bean = isOk(response) ? GsonUtil.parseJsonWithGson(response.get(), YoutubeCodeBean.class) : null;
                if (bean == null || TextUtils.isEmpty(bean.getDevice_code()) || TextUtils.isEmpty(bean.getUser_code())) {
                    LogUtil.localLog("getYoutubeCode error:" + body(response));
                    loginError(getString(R.string.login_error));
                    return;
                }
                codeReceived(bean, bean.getInterval(), bean.getExpires_in());
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                LogUtil.e("getYoutubeCode failed");
                loginError(getString(R.string.login_error));
            }
        });
    }

    /**
     * One poll of the token endpoint. Still pending: 5005 again after the interval. Authorized:
     * 5006, then the account is read and 5011 follows. Refused or expired: 5012.
     */
    public void getYoutubeToken() {
        // startPoll in the base class decides whether this poll may go out; when it returns false,
        // no request is sent.
        if (!startPoll("youtube")) {
            return;
        }
        Request<String> request = new StringRequest(url(OAUTH_HOST, "/token"), RequestMethod.POST);
        request.set("client_id", Constants.YOUTUBE_CLIENT_ID);
        request.set("client_secret", Constants.YOUTUBE_CLIENT_SECRET);
        // The reply handler checks mCodeBean again, because it can be cleared while the request is
        // out, for example by a successful poll.
        request.set("device_code", mCodeBean.getDevice_code());
        request.set("grant_type", GRANT_DEVICE_CODE);
        getLoginQueue().add(MSG_POLL_TOKEN, request, new SimpleListener() {
            @Override
            public void onSucceed(int what, Response<String> response) {
                // Reset on every reply, before any early return below.
                isPolling = false;
                // A null code bean means the login has ended meanwhile, so the reply is ignored
                // and no message is sent.
                if (mCodeBean == null) {
                    return;
                }
                TokenReply token = isOk(response) ? GsonUtil.parseJsonWithGson(response.get(), TokenReply.class) : null;
                // Both tokens are required: the refresh token becomes the living's stored token,
                // and the access token is used to read the channel.
                if (token != null && !TextUtils.isEmpty(token.access_token) && !TextUtils.isEmpty(token.refresh_token)) {
                    // With mCodeBean cleared, any later poll reply returns at the null check
                    // above.
                    mCodeBean = null;
                    // Caching under the refresh token means the first events load after login
                    // finds the access token at once, with no extra refresh request.
                    cacheAccessToken(token.refresh_token, token.access_token, token.expires_in);
                    sendMessage(MSG_GET_USER_INFO, 0, null);
                    getUserInfo(token.access_token, token.refresh_token);
                    return;
                }
                // Pending and slow_down arrive as a plain OAuth error string, which errorCode
                // returns as is.
                String error = errorCode(response);
                if ("authorization_pending".equals(error)) {
                    schedulePoll();
                } else if ("slow_down".equals(error)) {
                    // mInterval is not reset here, so each slow_down lengthens every later wait as
                    // well.
                    mInterval += DEFAULT_INTERVAL;
                    schedulePoll();
                } else {
                    // access_denied, expired_token, invalid_grant, ...
                    LogUtil.localLog("getYoutubeToken error:" + body(response));
                    loginError(getString(R.string.login_error));
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                // A transport failure goes to pollFailed in the base class instead of ending the
                // login here.
                pollFailed();
            }
        });
    }

    /**
     * Channel title and picture (channels?mine=true), then 5011.
     */
    private void getUserInfo(final String accessToken, String refreshToken) {
        // The bean and its token are built before the request, so a channel without a snippet
        // still logs in, only without a name and cover.
        final YoutubeBean bean = new YoutubeBean();
        // withAccessToken strips this prefix again before refreshing.
        bean.setToken(Constants.YOUTUBE_CLIENT_TOKEN_START + refreshToken);
        Request<String> request = new StringRequest(url(API_HOST, "/youtube/v3/channels?part=snippet&mine=true"));
        // The HTTP cache is bypassed, so the channel is always read from the network.
        request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
        request.addHeader("Authorization", "Bearer " + accessToken);
        getLoginQueue().add(MSG_GET_USER_INFO, request, new SimpleListener() {
            @Override
            public void onSucceed(int what, Response<String> response) {
                ApiList list = isOk(response) ? GsonUtil.parseJsonWithGson(response.get(), ApiList.class) : null;
                // Only an unreadable reply fails the login; an empty items list still succeeds,
                // with no name or picture.
                if (list == null) {
                    LogUtil.localLog("getUserInfo error:" + body(response));
                    loginError(getString(R.string.login_error));
                    return;
                }
                if (list.items != null && !list.items.isEmpty() && list.items.get(0).snippet != null) {
                    Snippet snippet = list.items.get(0).snippet;
                    bean.setName(snippet.title == null ? "" : snippet.title);
                    bean.setCoverUrl(snippet.getThumbnailUrl());
                }
                sendMessage(MSG_LOGIN_SUCCESS, 0, bean);
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                loginError(getString(R.string.login_error));
            }
        });
    }

    // ------------------------------------------------------------------ events

    /**
     * Loads the account's upcoming broadcasts for the event chooser. silent: errors other than
     * "invalid_grant" are sent with arg1 1 and no 5014 is sent.
     */
    public void getYoutubeEventsList(String token, final boolean silent) {
        // An empty token returns without any message, so the screen gets neither 5013 nor 5014.
        if (TextUtils.isEmpty(token)) {
            return;
        }
        // Kept for reloadEvents and setEvent, which both reuse the token of the last load.
        mToken = token;
        // Each load takes a new number. For example, with loads 3 and 4 both in flight, mListSeq
        // is already 4 when load 3's reply arrives, so that reply is dropped at these checks.
        final int seq = ++mListSeq;
        withAccessToken(token, new OnAccessToken() {
            @Override
            public void onToken(String accessToken) {
                if (seq != mListSeq) {
                    return;
                }
                Request<String> request = new StringRequest(url(API_HOST,
                        "/youtube/v3/liveBroadcasts?part=id,snippet,contentDetails&broadcastStatus=upcoming&broadcastType=all&maxResults=50"));
                request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
                request.addHeader("Authorization", "Bearer " + accessToken);
                getEventQueue().add(MSG_EVENTS_LOADED, request, new SimpleListener() {
                    @Override
                    public void onSucceed(int what, Response<String> response) {
                        if (seq != mListSeq) {
                            return;
                        }
                        ApiList list = isOk(response) ? GsonUtil.parseJsonWithGson(response.get(), ApiList.class) : null;
                        if (list == null) {
                            LogUtil.localLog("getYoutubeEventsList error:" + body(response));
                            // apiErrorCode turns an HTTP 401 into "invalid_grant", so an expired
                            // login is reported the same way as a refused refresh.
                            sendMessage(MSG_EVENTS_ERROR, silent ? 1 : 0, apiErrorCode(response));
                            return;
                        }
                        ArrayList<StreamEventBean> events = new ArrayList<>();
                        if (list.items != null) {
                            // A broadcast with no id, no contentDetails or an empty boundStreamId
                            // is skipped.
                            for (ApiItem item : list.items) {
                                // only a broadcast bound to a stream has a key to stream to
                                if (TextUtils.isEmpty(item.id) || item.contentDetails == null
                                        || TextUtils.isEmpty(item.contentDetails.boundStreamId)) {
                                    continue;
                                }
                                String title = item.snippet == null || item.snippet.title == null ? "" : item.snippet.title;
                                // The ingestion address and stream name stay empty here; setEvent
                                // fills them in from the bound stream.
                                events.add(new StreamEventBean(item.id, item.contentDetails.boundStreamId, "", "", title));
                            }
                        }
                        // The list is replaced as a whole, on silent loads too.
                        mEvents = events;
                        if (!silent) {
                            // true means no usable broadcast, which also covers upcoming
                            // broadcasts that have no bound stream.
                            sendMessage(MSG_EVENTS_LOADED, 0, Boolean.valueOf(events.isEmpty()));
                        }
                        refreshEventDialog();
                    }

                    @Override
                    public void onFailed(int what, Response<String> response) {
                        if (seq == mListSeq) {
                            // A transport failure has no error code, so "" is sent.
                            sendMessage(MSG_EVENTS_ERROR, silent ? 1 : 0, "");
                        }
                    }
                });
            }

            @Override
            public void onError(String errorCode) {
                if (seq == mListSeq) {
                    sendMessage(MSG_EVENTS_ERROR, silent ? 1 : 0, errorCode);
                }
            }
        });
    }

    /**
     * Bumping the sequence makes any load in flight drop its reply, and the loaded list is
     * discarded.
     */
    public void clearEventList() {
        mListSeq++;
        mEvents = null;
    }

    /**
     * Lists "new event" and the loaded broadcasts; the confirmed one comes back as 5016 (or 5015).
     * The dialog's refresh icon reloads the list.
     */
    public void chooseEventDialog(StreamEventBean selectEvent) {
        openEventDialog(selectEvent);
    }

    @Override
    protected void reloadEvents() {
        // A reload is never silent, so its result always arrives as 5014, or as 5013 with arg1 0.
        getYoutubeEventsList(mToken, false);
    }

    @Override
    protected void setEvent(String id) {
        // When findEvent returns null, the choice is treated as the new-event case.
        final StreamEventBean event = findEvent(id);
        if (event == null) {
            // "new": the box creates the broadcast when it goes live
            sendMessage(MSG_SET_EVENT, 0, StreamEventBean.getDefYoutubeEvent(""));
            return;
        }
        // Every path below calls stopWaiting before sending its message.
        startWaiting();
        // Uses mToken, the token of the last list load, so the event is read with the account
        // whose list it came from.
        withAccessToken(mToken, new OnAccessToken() {
            @Override
            public void onToken(String accessToken) {
                Request<String> request = new StringRequest(url(API_HOST,
                        "/youtube/v3/liveStreams?part=id,cdn&id=" + event.getBoundStreamId()));
                request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
                request.addHeader("Authorization", "Bearer " + accessToken);
                getEventQueue().add(MSG_SET_EVENT, request, new SimpleListener() {
                    @Override
                    public void onSucceed(int what, Response<String> response) {
                        stopWaiting();
                        ApiList list = isOk(response) ? GsonUtil.parseJsonWithGson(response.get(), ApiList.class) : null;
                        if (list == null) {
                            LogUtil.localLog("setEvent error:" + body(response));
                            sendMessage(MSG_SET_EVENT_ERROR, 0, apiErrorCode(response));
                            return;
                        }
                        // A stream that has no ingestion info with a stream name leads to 5015
                        // with an empty code.
                        IngestionInfo info = list.firstIngestion();
                        if (info == null) {
                            sendMessage(MSG_SET_EVENT_ERROR, 0, "");
                            return;
                        }
                        // Rebuilt with the same id, stream id and title, now together with the
                        // ingestion address and stream name.
                        sendMessage(MSG_SET_EVENT, 0, new StreamEventBean(event.getId(), event.getBoundStreamId(),
                                info.ingestionAddress, info.streamName, event.getTitle()));
                    }

                    @Override
                    public void onFailed(int what, Response<String> response) {
                        stopWaiting();
                        sendMessage(MSG_SET_EVENT_ERROR, 0, "");
                    }
                });
            }

            @Override
            public void onError(String errorCode) {
                stopWaiting();
                sendMessage(MSG_SET_EVENT_ERROR, 0, errorCode);
            }
        });
    }

    /**
     * An access token for the living's refresh token, from the cache or the token endpoint
     * (grant_type refresh_token). A refused refresh token gives "invalid_grant".
     */
    private void withAccessToken(String token, final OnAccessToken callBack) {
        // A null token counts as empty and ends in "invalid_grant".
        String refresh = token == null ? "" : token;
        // The prefix is optional, so a bare refresh token is accepted too.
        if (refresh.startsWith(Constants.YOUTUBE_CLIENT_TOKEN_START)) {
            refresh = refresh.substring(Constants.YOUTUBE_CLIENT_TOKEN_START.length());
        }
        if (TextUtils.isEmpty(refresh)) {
            callBack.onError("invalid_grant");
            return;
        }
        // A cache hit needs the same refresh token, a non-empty access token and a time before
        // mAccessExpireAt; the callback then runs before this method returns.
        if (refresh.equals(mAccessRefresh) && !TextUtils.isEmpty(mAccessToken)
                && SystemClock.elapsedRealtime() < mAccessExpireAt) {
            callBack.onToken(mAccessToken);
            return;
        }
        final String refreshToken = refresh;
        Request<String> request = new StringRequest(url(OAUTH_HOST, "/token"), RequestMethod.POST);
        request.set("client_id", Constants.YOUTUBE_CLIENT_ID);
        request.set("client_secret", Constants.YOUTUBE_CLIENT_SECRET);
        request.set("refresh_token", refreshToken);
        request.set("grant_type", "refresh_token");
        getEventQueue().add(0, request, new SimpleListener() {
            @Override
            public void onSucceed(int what, Response<String> response) {
                TokenReply token = isOk(response) ? GsonUtil.parseJsonWithGson(response.get(), TokenReply.class) : null;
                if (token == null || TextUtils.isEmpty(token.access_token)) {
                    LogUtil.localLog("refresh token error:" + body(response));
                    // errorCode gives the OAuth error string, such as "invalid_grant" for a
                    // revoked refresh token, and otherwise falls back to the Data API parsing.
                    callBack.onError(errorCode(response));
                    return;
                }
                // The refresh token that was sent stays the cache key; a refresh_token in this
                // reply is not used.
                cacheAccessToken(refreshToken, token.access_token, token.expires_in);
                callBack.onToken(token.access_token);
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                callBack.onError("");
            }
        });
    }

    /**
     * The lifetime counts from now, less a minute. For example, expires_in 3600 gives 3,540,000
     * ms, and 0 (absent) also counts as 3600. A value of 30 gives -30,000, floored at 0, so the
     * token is cached already expired and every use refreshes again.
     */
    private void cacheAccessToken(String refreshToken, String accessToken, int expiresIn) {
        mAccessRefresh = refreshToken;
        mAccessToken = accessToken;
        // a minute early, so a token is not used just as it runs out
        long lifeMs = (expiresIn > 0 ? expiresIn : 3600) * 1000L - 60 * 1000L;
        mAccessExpireAt = SystemClock.elapsedRealtime() + Math.max(0, lifeMs);
    }

    // ------------------------------------------------------------------ helpers

    /**
     * OAuth error: {"error": "authorization_pending", ...} gives the error string.
     */
    private static String errorCode(Response<String> response) {
        // The OAuth form, where error is a string, is tried first; an object error or none falls
        // through to apiErrorCode.
        JsonObject root = parseObject(response);
        if (root != null && root.has("error") && root.get("error").isJsonPrimitive()) {
            return root.get("error").getAsString();
        }
        return apiErrorCode(response);
    }

    /**
     * Data API error: {"error": {"code": 403, "errors": [{"reason": "..."}]}}. The live-streaming
     * refusals map to "4031" (livePermissionBlocked) and "4032" (liveStreamingNotEnabled), an
     * HTTP 401 to "invalid_grant"; else the reason, else the code.
     */
    private static String apiErrorCode(Response<String> response) {
        // A null response gives ""; a 401 is checked before the body is read, so any unauthorized
        // reply becomes "invalid_grant".
        if (response == null) {
            return "";
        }
        if (response.responseCode() == 401) {
            return "invalid_grant";
        }
        JsonObject root = parseObject(response);
        JsonElement error = root == null ? null : root.get("error");
        // With no error member, the result is the HTTP status as text, such as "500", or "" when
        // the status is not positive.
        if (error == null) {
            return response.responseCode() > 0 ? String.valueOf(response.responseCode()) : "";
        }
        if (error.isJsonPrimitive()) {
            return error.getAsString();
        }
        if (error.isJsonObject()) {
            JsonObject object = error.getAsJsonObject();
            JsonElement errors = object.get("errors");
            // Only the first entry of errors is read.
            if (errors != null && errors.isJsonArray() && ((JsonArray) errors).size() > 0
                    && errors.getAsJsonArray().get(0).isJsonObject()) {
                JsonElement reason = errors.getAsJsonArray().get(0).getAsJsonObject().get("reason");
                if (reason != null && reason.isJsonPrimitive()) {
                    String value = reason.getAsString();
                    if ("livePermissionBlocked".equals(value)) {
                        return "4031";
                    } else if ("liveStreamingNotEnabled".equals(value)) {
                        return "4032";
                    }
                    return value;
                }
            }
            // With no usable reason, the error's own code is returned, such as "403".
            JsonElement code = object.get("code");
            if (code != null && code.isJsonPrimitive()) {
                return code.getAsString();
            }
        }
        // Otherwise, the HTTP status as text.
        return String.valueOf(response.responseCode());
    }

    // ---- Gson forms of the Google replies

    /** POST /token reply */
    private static class TokenReply {
        /**
         * The field names match the JSON keys, so Gson fills them without annotations; expires_in
         * stays 0 when absent, and cacheAccessToken handles that case.
         */
        String access_token;
        String refresh_token;
        int expires_in;
    }

    /** {"items": [...]} of channels, liveBroadcasts and liveStreams */
    private static class ApiList {
        /**
         * One shape serves three replies: channels fill snippet, liveBroadcasts fill snippet and
         * contentDetails, and liveStreams fill cdn; any member missing from a reply stays null.
         */
        List<ApiItem> items;

        /**
         * Returns the first item whose ingestion info has a non-empty stream name, or null; the
         * items are scanned in reply order.
         */
        IngestionInfo firstIngestion() {
            if (items == null) {
                return null;
            }
            for (ApiItem item : items) {
                if (item.cdn != null && item.cdn.ingestionInfo != null
                        && !TextUtils.isEmpty(item.cdn.ingestionInfo.streamName)) {
                    return item.cdn.ingestionInfo;
                }
            }
            return null;
        }
    }

    private static class ApiItem {
        String id;
        Snippet snippet;
        ContentDetails contentDetails;
        Cdn cdn;
    }

    private static class Snippet {
        String title;
        Thumbnails thumbnails;

        String getThumbnailUrl() {
            if (thumbnails == null) {
                return "";
            }
            // The first non-empty url wins, in the order default, medium, high.
            for (Thumbnail thumbnail : new Thumbnail[]{thumbnails.defaultThumbnail, thumbnails.medium, thumbnails.high}) {
                if (thumbnail != null && !TextUtils.isEmpty(thumbnail.url)) {
                    return thumbnail.url;
                }
            }
            return "";
        }
    }

    private static class Thumbnails {
        /**
         * default is a Java keyword, so the JSON key is mapped to this field by name.
         */
        @SerializedName("default")
        Thumbnail defaultThumbnail;
        Thumbnail medium;
        Thumbnail high;
    }

    private static class Thumbnail {
        String url;
    }

    private static class ContentDetails {
        String boundStreamId;
    }

    private static class Cdn {
        IngestionInfo ingestionInfo;
    }

    private static class IngestionInfo {
        String streamName;
        String ingestionAddress;
    }
}
