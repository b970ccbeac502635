/*
 * Logs a user in to the Graph API with a device code and then creates live videos to get stream
 * URLs, either on the user's timeline or on a page the user manages. getFacebookCode posts
 * device/login and hands the code to the base class. The screen then calls getFacebookToken
 * repeatedly: each poll either reschedules itself, fails, or, once a token arrives, chains /me and
 * a live_videos POST before reporting 4011. Choosing a target is a second path:
 * getFacebookEventList fills mEvents from /me/accounts, chooseEventDialog opens the picker, and
 * setEvent creates a live video on the picked entry. mTitle, mDesc and mToken are shared state
 * that later calls read, so setLiveInfo and a list load should come first.
 */
package com.lanlefen.ultrastream.ui.biz;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanlefen.nlib.utils.GsonUtil;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.FacebookBean;
import com.lanlefen.ultrastream.db.bean.FacebookCodeBean;
import com.lanlefen.ultrastream.db.bean.StreamEventBean;
import com.lanlefen.ultrastream.ui.activity.BaseActivity;
import com.lanlefen.ultrastream.ui.view.dialog.LoginThirdPlatformaDialog;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.CacheMode;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.RequestQueue;
import com.yanzhenjie.nohttp.rest.Response;
import com.yanzhenjie.nohttp.rest.StringRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Facebook login by the Graph API device login, and the choice of where to go live (the
 * timeline or a page the user manages). Everything runs on the main thread; results go to the
 * screen's handler:
 * <ul>
 * <li>4000 code received, arg1 = poll interval in seconds (the screen shows the code through
 * showGetTokenDialog and calls getFacebookToken arg1 s later); 4005 = next poll, posted here while
 * the user has not finished in the browser; 4006 authorized, user info loading;
 * 4011 obj FacebookBean (a live video was created on the timeline with the setLiveInfo title and
 * description); 4012 obj String toast (login failed or expired).</li>
 * <li>Targets: 4013 obj String Graph error code ("190" = token expired), not sent for a silent
 * list except "190"; 4015 obj String error code of a choice; 4016 obj StreamEventBean chosen
 * (id "me" = timeline, else the page id; boundStreamId = the token to stream with);
 * 4017 = back to the default event (timeline without a user token).</li>
 * </ul>
 */
public class LoginFacebookByDeviceAuth extends LoginDeviceAuthBase<FacebookCodeBean> {

    /**
     * Handler what codes; the constructor passes all nine to the base class in a fixed order, so
     * reordering those arguments would swap their meanings.
     */
    public static final int MSG_CODE_RECEIVED = 4000;
    public static final int MSG_POLL_TOKEN = 4005;
    public static final int MSG_GET_USER_INFO = 4006;
    public static final int MSG_LOGIN_SUCCESS = 4011;
    public static final int MSG_LOGIN_ERROR = 4012;
    public static final int MSG_EVENTS_ERROR = 4013;
    public static final int MSG_SET_EVENT_ERROR = 4015;
    public static final int MSG_SET_EVENT = 4016;
    public static final int MSG_SET_DEFAULT_EVENT = 4017;


    /**
     * url() joins host, version and path for every request, so changing the version here moves all
     * calls at once.
     */
    private static final String GRAPH_HOST = "https://graph.facebook.com";
    private static final String GRAPH_VERSION = "/v19.0";

    private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
    private static final String CLIENT_TOKEN = "YOUR_FACEBOOK_CLIENT_TOKEN";
    /**
     * Comma-separated permissions asked for with the device code; the later /me/accounts and
     * live_videos calls can only do what the user grants here.
     */
    private static final String SCOPE = "public_profile,publish_video,pages_show_list,pages_read_engagement,pages_manage_posts";

    /** device login_status error_subcode values */
    private static final int SUBCODE_PENDING = 1349174;
    /**
     * On this reply getFacebookToken adds DEFAULT_INTERVAL to mInterval before scheduling the next
     * poll.
     */
    private static final int SUBCODE_SLOW_DOWN = 1349172;
    /**
     * Never compared directly; it falls into getFacebookToken's else branch together with refusals
     * and any other error.
     */
    private static final int SUBCODE_EXPIRED = 1349152;

    /**
     * Passed to the base constructor; the code's real lifetime from the reply's expires_in is
     * handed to codeReceived separately.
     */
    private static final int EVENT_DIALOG_TYPE = 201;
    private static final int DEFAULT_EXPIRES_IN = 420;

    /** title and description of the live videos created here */
    private String mTitle = "";
    private String mDesc = "";

    // ---- targets (mEvents: pages, id = page id, boundStreamId = page token, title = page name)
    /** the user access token */
    private String mToken = "";
    /**
     * Kept from chooseEventDialog; when mToken is empty, setEvent falls back to its boundStreamId
     * as the user token.
     */
    private StreamEventBean mDefaultEvent;

    /**
     * createLiveVideo reports through exactly one of these per response, whether success, Graph
     * error or network failure.
     */
    private interface OnLiveVideo {
        void onStreamUrl(String streamUrl);

        void onError(String errorCode);
    }

    public LoginFacebookByDeviceAuth(BaseActivity activity) {
        super(activity, LoginThirdPlatformaDialog.PLATFORM_TYPE_FACEBOOK, DEFAULT_EXPIRES_IN, R.string.facebook,
                EVENT_DIALOG_TYPE, StreamEventBean.FACEBOOK_DEFAULT_ID, R.string.fb_default_publish_to_title, MSG_CODE_RECEIVED,
                MSG_POLL_TOKEN, MSG_GET_USER_INFO, MSG_LOGIN_SUCCESS, MSG_LOGIN_ERROR, MSG_EVENTS_ERROR, MSG_SET_EVENT_ERROR, MSG_SET_EVENT, MSG_SET_DEFAULT_EVENT);
    }

    private static String url(String path) {
        return GRAPH_HOST + GRAPH_VERSION + path;
    }

    /**
     * Title and description for the next live video (login and target choice).
     */
    public void setLiveInfo(String title, String desc) {
        // Null becomes "" so that createLiveVideo's isEmpty checks simply leave the field out of
        // the request.
        mTitle = title == null ? "" : title;
        mDesc = desc == null ? "" : desc;
    }

    // ------------------------------------------------------------------ login

    /**
     * Opens the login dialog and asks Facebook for a device code; 4000 follows, or 4012.
     */
    public void getFacebookCode() {
        stopLogin();
        showLoginDialog();
        Request<String> request = new StringRequest(url("/device/login"), RequestMethod.POST);
        // The device endpoints take an app token in the form APP_ID|CLIENT_TOKEN rather than a
        // user token.
        request.set("access_token", APP_ID + "|" + CLIENT_TOKEN);
        request.set("scope", SCOPE);
        getLoginQueue().add(MSG_CODE_RECEIVED, request, new SimpleListener() {
            @Override
            public void onSucceed(int what, Response<String> response) {
                // A non-OK reply or an unparsable body yields null; a reply missing the code
                // (needed for polling) or the user_code (shown to the user) fails the same way.
                FacebookCodeBean bean = isOk(response) ? GsonUtil.parseJsonWithGson(response.get(), FacebookCodeBean.class) : null;
                if (bean == null || TextUtils.isEmpty(bean.getCode()) || TextUtils.isEmpty(bean.getUser_code())) {
                    LogUtil.localLog("getFacebookCode error:" + body(response));
                    loginError(getString(R.string.login_error));
                    return;
                }
                // Hands over the bean, poll interval and lifetime; later polls read the code back
                // from mCodeBean.
                codeReceived(bean, bean.getInterval(), bean.getExpires_in());
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                LogUtil.e("getFacebookCode failed");
                loginError(getString(R.string.login_error));
            }
        });
    }

    /**
     * One poll of device/login_status. Still pending: 4005 again after the interval. Authorized:
     * 4006, then /me and a timeline live video, and 4011. Refused or expired: 4012.
     */
    public void getFacebookToken() {
        // When startPoll refuses, nothing is sent and no further poll is scheduled from here.
        if (!startPoll("facebook")) {
            return;
        }
        Request<String> request = new StringRequest(url("/device/login_status"), RequestMethod.POST);
        request.set("access_token", APP_ID + "|" + CLIENT_TOKEN);
        request.set("code", mCodeBean.getCode());
        getLoginQueue().add(MSG_POLL_TOKEN, request, new SimpleListener() {
            @Override
            public void onSucceed(int what, Response<String> response) {
                // Cleared on every reply so the next scheduled poll may start; the null check then
                // drops replies arriving after mCodeBean was cleared, for example by the success
                // branch below.
                isPolling = false;
                if (mCodeBean == null) {
                    return;
                }
                TokenReply token = isOk(response) ? GsonUtil.parseJsonWithGson(response.get(), TokenReply.class) : null;
                if (token != null && !TextUtils.isEmpty(token.access_token)) {
                    // Clearing the code first makes any poll reply still in flight return at the
                    // null check, so getUserInfo runs only once per login.
                    mCodeBean = null;
                    sendMessage(MSG_GET_USER_INFO, 0, null);
                    getUserInfo(token.access_token);
                    return;
                }
                // errorSubcode gives 0 when there is no subcode. For example, with mInterval 5, a
                // pending reply polls again after 5 s, while two slow-down replies stretch the
                // wait to 5 plus twice DEFAULT_INTERVAL.
                int subcode = errorSubcode(response);
                if (subcode == SUBCODE_PENDING) {
                    schedulePoll();
                } else if (subcode == SUBCODE_SLOW_DOWN) {
                    mInterval += DEFAULT_INTERVAL;
                    schedulePoll();
                } else {
                    // SUBCODE_EXPIRED, a refusal, or any other error
                    LogUtil.localLog("getFacebookToken error:" + body(response));
                    loginError(getString(R.string.login_error));
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                // Network failures are left to the base class's pollFailed instead of ending the
                // login here.
                pollFailed();
            }
        });
    }

    /**
     * /me (id, name, picture), then a live video on the user's timeline for the stream URL/key.
     */
    private void getUserInfo(final String accessToken) {
        Request<String> request = new StringRequest(url("/me"));
        // Forces a network call so that /me is never answered from the NoHttp cache.
        request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
        request.set("fields", "id,name,picture");
        request.set("access_token", accessToken);
        getLoginQueue().add(MSG_GET_USER_INFO, request, new SimpleListener() {
            @Override
            public void onSucceed(int what, Response<String> response) {
                UserReply user = isOk(response) ? GsonUtil.parseJsonWithGson(response.get(), UserReply.class) : null;
                if (user == null || TextUtils.isEmpty(user.id)) {
                    LogUtil.localLog("getUserInfo error:" + body(response));
                    loginError(getString(R.string.login_error));
                    return;
                }
                final FacebookBean bean = new FacebookBean();
                // A missing name or picture becomes an empty string and does not fail the login; a
                // missing id does, because the id names the timeline target below.
                bean.setName(user.name == null ? "" : user.name);
                bean.setCoverUrl(user.picture != null && user.picture.data != null && user.picture.data.url != null
                        ? user.picture.data.url : "");
                bean.setToken(accessToken);
                // The live video is created on /{user id}, the timeline, and 4011 is sent only
                // once its stream URL exists, so a failed live_videos call turns the whole login
                // into 4012.
                createLiveVideo(getLoginQueue(), "/" + user.id, accessToken, new OnLiveVideo() {
                    @Override
                    public void onStreamUrl(String streamUrl) {
                        bean.setStreamURLKey(streamUrl);
                        sendMessage(MSG_LOGIN_SUCCESS, 0, bean);
                    }

                    @Override
                    public void onError(String errorCode) {
                        LogUtil.localLog("login live video error:" + errorCode);
                        loginError(getString(R.string.login_error));
                    }
                });
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                loginError(getString(R.string.login_error));
            }
        });
    }

    /**
     * POST {target}/live_videos with the live info; the reply's secure_stream_url (else stream_url)
     * is the full stream URL.
     */
    private void createLiveVideo(RequestQueue queue, String target, String accessToken, final OnLiveVideo callBack) {
        // The target is "/" plus a user id, a page id or the timeline id; status LIVE_NOW asks for
        // a broadcast that starts right away.
        Request<String> request = new StringRequest(url(target + "/live_videos"), RequestMethod.POST);
        request.set("access_token", accessToken);
        request.set("status", "LIVE_NOW");
        if (!TextUtils.isEmpty(mTitle)) {
            request.set("title", mTitle);
        }
        if (!TextUtils.isEmpty(mDesc)) {
            request.set("description", mDesc);
        }
        // what is 0 because the result goes to callBack, not through the handler codes.
        queue.add(0, request, new SimpleListener() {
            @Override
            public void onSucceed(int what, Response<String> response) {
                LiveVideoReply live = isOk(response) ? GsonUtil.parseJsonWithGson(response.get(), LiveVideoReply.class) : null;
                // secure_stream_url wins; a reply with only stream_url uses that, and a reply with
                // neither gives "" and the error path.
                String streamUrl = live == null ? "" : (TextUtils.isEmpty(live.secure_stream_url) ? live.stream_url : live.secure_stream_url);
                if (TextUtils.isEmpty(streamUrl)) {
                    LogUtil.localLog("createLiveVideo error:" + body(response));
                    // The error code is the Graph code such as "190", else the HTTP status;
                    // setEvent forwards it as 4015.
                    callBack.onError(graphErrorCode(response));
                    return;
                }
                callBack.onStreamUrl(streamUrl);
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                // No reply to read, so the code is empty.
                callBack.onError("");
            }
        });
    }

    // ------------------------------------------------------------------ targets

    /**
     * Loads the pages the user manages (/me/accounts). silent: only "190" (expired token) is sent
     * as 4013.
     */
    public void getFacebookEventList(String token, final boolean silent) {
        if (TextUtils.isEmpty(token)) {
            return;
        }
        // Stored before the request, so reloadEvents and the timeline case of setEvent reuse this
        // token even if the list load fails.
        mToken = token;
        // Every load takes a new number, and replies whose seq no longer equals mListSeq are
        // dropped. For example, after two quick loads numbered 3 and 4, the reply for 3 returns at
        // the check, so only the latest load changes mEvents or reports errors.
        final int seq = ++mListSeq;
        Request<String> request = new StringRequest(url("/me/accounts"));
        request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
        request.set("fields", "id,name,access_token");
        // Only the first 100 pages are read; any paging in the reply is not followed.
        request.set("limit", "100");
        request.set("access_token", token);
        getEventQueue().add(0, request, new SimpleListener() {
            @Override
            public void onSucceed(int what, Response<String> response) {
                if (seq != mListSeq) {
                    return;
                }
                PageList list = isOk(response) ? GsonUtil.parseJsonWithGson(response.get(), PageList.class) : null;
                if (list == null) {
                    LogUtil.localLog("getFacebookEventList error:" + body(response));
                    eventsError(graphErrorCode(response), silent);
                    return;
                }
                ArrayList<StreamEventBean> events = new ArrayList<>();
                if (list.data != null) {
                    for (Page page : list.data) {
                        // Pages without an id or a token are skipped, since setEvent needs both to
                        // create a live video.
                        if (TextUtils.isEmpty(page.id) || TextUtils.isEmpty(page.access_token)) {
                            continue;
                        }
                        // The page token goes into boundStreamId; the stream URL and key stay
                        // empty until setEvent creates a live video.
                        events.add(new StreamEventBean(page.id, page.access_token, "", "", page.name == null ? "" : page.name));
                    }
                }
                // Replaced as a whole, even by an empty list, and then the open dialog is
                // refreshed.
                mEvents = events;
                refreshEventDialog();
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                if (seq == mListSeq) {
                    eventsError("", silent);
                }
            }
        });
    }

    private void eventsError(String errorCode, boolean silent) {
        // For example, a silent load failing with "403" sends nothing, while "190", or any error
        // from a non-silent load, sends 4013.
        if (!silent || "190".equals(errorCode)) {
            sendMessage(MSG_EVENTS_ERROR, 0, errorCode);
        }
    }

    /**
     * Lists the timeline (when showDefault) and the loaded pages; the confirmed one gets a new live
     * video and comes back as 4016 (or 4015 / 4017). The dialog's refresh icon reloads the pages.
     */
    public void chooseEventDialog(StreamEventBean defaultEvent, StreamEventBean selectEvent, boolean showDefault) {
        mDefaultEvent = defaultEvent;
        isShowDefault = showDefault;
        // With no list loaded yet, the default event's boundStreamId serves as the user token, so
        // a refresh from the dialog can still fetch pages.
        if (TextUtils.isEmpty(mToken) && defaultEvent != null && !TextUtils.isEmpty(defaultEvent.getBoundStreamId())) {
            mToken = defaultEvent.getBoundStreamId();
        }
        openEventDialog(selectEvent);
    }

    @Override
    protected void reloadEvents() {
        // A refresh from the dialog is never silent, so every error reaches the screen as 4013.
        getFacebookEventList(mToken, false);
    }

    @Override
    protected void setEvent(String id) {
        // An empty id, or a page id no longer found in mEvents below, returns without any message
        // to the screen.
        if (TextUtils.isEmpty(id)) {
            return;
        }
        final String eventId;
        final String token;
        final String title;
        // For the timeline, the token is mToken, else the default event's boundStreamId; with
        // neither, 4017 resets to the default event instead of creating a video.
        if (StreamEventBean.FACEBOOK_DEFAULT_ID.equals(id)) {
            // the timeline, with the user token
            token = !TextUtils.isEmpty(mToken) ? mToken
                    : (mDefaultEvent == null ? "" : mDefaultEvent.getBoundStreamId());
            if (TextUtils.isEmpty(token)) {
                sendMessage(MSG_SET_DEFAULT_EVENT, 0, null);
                return;
            }
            eventId = StreamEventBean.FACEBOOK_DEFAULT_ID;
            title = "";
        } else {
            StreamEventBean page = findEvent(id);
            if (page == null) {
                return;
            }
            eventId = page.getId();
            token = page.getBoundStreamId();
            title = page.getTitle();
        }
        // Both callbacks call stopWaiting, so the wait state ends on success and on failure alike.
        startWaiting();
        createLiveVideo(getEventQueue(), "/" + eventId, token, new OnLiveVideo() {
            @Override
            public void onStreamUrl(String streamUrl) {
                stopWaiting();
                // The FacebookBean only splits the full stream URL through setStreamURLKey, so the
                // event sent as 4016 carries the server URL and the key separately, plus the token
                // used.
                FacebookBean split = new FacebookBean();
                split.setStreamURLKey(streamUrl);
                sendMessage(MSG_SET_EVENT, 0, new StreamEventBean(eventId, token, split.getStreamurl(), split.getStreamKey(), title));
            }

            @Override
            public void onError(String errorCode) {
                stopWaiting();
                sendMessage(MSG_SET_EVENT_ERROR, 0, errorCode);
            }
        });
    }

    // ------------------------------------------------------------------ helpers

    private static JsonObject graphError(Response<String> response) {
        // Null when the body is not a JSON object or has no error object, as on a successful
        // reply.
        JsonObject root = parseObject(response);
        if (root != null && root.has("error") && root.get("error").isJsonObject()) {
            return root.getAsJsonObject("error");
        }
        return null;
    }

    /**
     * Graph error {"error": {"code": 190, ...}} gives "190"; no error body gives the HTTP code, or
     * "" without a reply.
     */
    private static String graphErrorCode(Response<String> response) {
        JsonObject error = graphError(response);
        JsonElement code = error == null ? null : error.get("code");
        if (code != null && code.isJsonPrimitive()) {
            return code.getAsString();
        }
        // For example, a non-JSON 500 page gives "500", and a failure with no response code gives
        // "".
        return response == null || response.responseCode() <= 0 ? "" : String.valueOf(response.responseCode());
    }

    private static int errorSubcode(Response<String> response) {
        JsonObject error = graphError(response);
        JsonElement subcode = error == null ? null : error.get("error_subcode");
        // A subcode such as "abc" makes getAsInt throw NumberFormatException; it maps to 0 like a
        // missing one, so the poll ends in the error branch.
        try {
            return subcode != null && subcode.isJsonPrimitive() ? subcode.getAsInt() : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- Gson forms of the Graph replies

    /** device/login_status reply once authorized */
    private static class TokenReply {
        /**
         * Gson fills fields by exact name, so these snake_case names must match the JSON keys.
         */
        String access_token;
    }

    /** /me?fields=id,name,picture */
    private static class UserReply {
        String id;
        String name;
        Picture picture;
    }

    private static class Picture {
        PictureData data;
    }

    private static class PictureData {
        String url;
    }

    /** POST /{id}/live_videos */
    private static class LiveVideoReply {
        String stream_url;
        String secure_stream_url;
    }

    /** /me/accounts */
    private static class PageList {
        /**
         * Null when the reply has no data; getFacebookEventList then stores an empty list.
         */
        List<Page> data;
    }

    private static class Page {
        String id;
        String name;
        String access_token;
    }
}
