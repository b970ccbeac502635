/*
 * Drives a device-code login and an event chooser for a subclass. The subclass requests a code and
 * hands it to codeReceived, which stores it with an expiry and posts the first message; each poll
 * must pass startPoll, and a poll with no reply is rescheduled through the handler's next-poll
 * message. Every result reaches the screen as a message code taken from mMessages, so the order of
 * that array is a contract with the caller. Two lazily created NoHttp queues keep login and event
 * requests apart so each can be cancelled alone. cancel and onDestroy tear down in order: login,
 * pending list replies, event queue, wait dialog, then the dialogs and only this class's messages.
 */
package com.lanlefen.ultrastream.ui.biz;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.StreamEventBean;
import com.lanlefen.ultrastream.ui.activity.BaseActivity;
import com.lanlefen.ultrastream.ui.view.dialog.ChooseParamBean;
import com.lanlefen.ultrastream.ui.view.dialog.ChooseParamerDialog;
import com.lanlefen.ultrastream.ui.view.dialog.LoginThirdPlatformaDialog;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.RequestQueue;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;

/**
 * What the two device-code logins (LoginYoutubeByDeviceAuth, LoginFacebookByDeviceAuth) share:
 * the login dialog, the device code with its poll interval and expiry, the chooser of the event
 * to stream to, their login and event request queues, results posted to the screen's handler,
 * the reply checks, and on destroy the clean-up of their own messages only. C is the service's
 * device code reply.
 */
abstract class LoginDeviceAuthBase<C> extends BizBase implements LoginThirdPlatformaDialog.OnLoginThirdPlatformCallBack {

    /** used when a reply leaves out interval; also the slow-down step */
    protected static final int DEFAULT_INTERVAL = 5;

    /**
     * Created by the first getLoginQueue call; stopLogin cancels it and sets it back to null, so
     * the next login starts with a fresh queue.
     */
    protected RequestQueue mLoginQueue;
    /**
     * Cleared only by cancel, not by stopLogin, so stopping a login alone leaves pending event
     * requests running.
     */
    protected RequestQueue mEventQueue;
    /**
     * the message codes this login posts to the screen's handler: code received, next poll, user
     * info loading, login success, login error, then its others
     */
    private final int[] mMessages;
    /**
     * Passed to the login dialog only when that dialog is first created; the same dialog is reused
     * afterwards.
     */
    private final int mPlatformType;
    /** seconds a device code lives when the reply leaves out expires_in */
    private final int mDefaultExpiresIn;

    protected LoginThirdPlatformaDialog mLoginDialog;
    /** null when no login is waiting for the user */
    protected C mCodeBean;
    protected int mInterval = DEFAULT_INTERVAL;
    /**
     * Absolute time on the elapsedRealtime clock, which wall-clock changes do not move; e.g. a
     * code received at 1,000,000 ms with expires_in 1800 expires at 2,800,000.
     */
    private long mCodeExpireAt;
    /**
     * Set in startPoll and cleared by pollFailed or stopLogin, so a poll that gets a usable reply
     * has to clear it itself or later polls are refused.
     */
    protected boolean isPolling;

    // ---- the event chooser: its title, dialog type, and the default event listed first
    private final int mEventTitleRes;
    private final int mEventDialogType;
    private final String mDefaultEventId;
    private final int mDefaultEventTitleRes;
    private ChooseParamerDialog mEventDialog;
    private ChooseParamBean mEventParam;
    /** the events to choose from; null until loaded */
    protected ArrayList<StreamEventBean> mEvents;
    /** bumped to drop the replies of older list requests */
    protected int mListSeq;
    protected String mSelectedId;
    /** whether the chooser lists the default event */
    protected boolean isShowDefault = true;
    /**
     * Lets stopWaiting hide the wait dialog only after startWaiting showed it, so cancel can call
     * stopWaiting every time.
     */
    private boolean isWaiting;

    /**
     * messages must hold at least five codes in the documented order; indexes 0 to 4 are read
     * directly by codeReceived, schedulePoll, stopLogin, loginError and cancel.
     */
    LoginDeviceAuthBase(BaseActivity activity, int platformType, int defaultExpiresIn, int eventTitleRes,
                        int eventDialogType, String defaultEventId, int defaultEventTitleRes, int... messages) {
        super(activity);
        mPlatformType = platformType;
        mDefaultExpiresIn = defaultExpiresIn;
        mEventTitleRes = eventTitleRes;
        mEventDialogType = eventDialogType;
        mDefaultEventId = defaultEventId;
        mDefaultEventTitleRes = defaultEventTitleRes;
        mSelectedId = defaultEventId;
        mMessages = messages;
    }

    /** Loads the chooser's events again (none loaded yet, or the dialog's refresh icon). */
    protected abstract void reloadEvents();

    /** The user confirmed the chooser's entry with this id. */
    protected abstract void setEvent(String id);

    /** Stops the login and every pending request; a non-empty message is sent as login error. */
    public void cancel(String message) {
        // stopLogin runs first so no code, poll or loading message is still queued when the error
        // message below is posted.
        stopLogin();
        // Invalidates list requests already sent; once mEventQueue is nulled, the next
        // getEventQueue call builds a new queue.
        mListSeq++;
        if (mEventQueue != null) {
            mEventQueue.cancelAll();
            mEventQueue = null;
        }
        stopWaiting();
        if (!TextUtils.isEmpty(message)) {
            // Index 4 is the login-error code. An empty message, as OnCancle and onDestroy pass,
            // ends the login quietly without one.
            sendMessage(mMessages[4], 0, message);
        }
    }

    /** A device code came: kept until it expires, polled every interval s; "code received" follows. */
    protected void codeReceived(C bean, int interval, int expiresIn) {
        mCodeBean = bean;
        // A zero or negative interval falls back to 5 s; e.g. an interval of 0 gives a poll every
        // 5000 ms.
        mInterval = interval > 0 ? interval : DEFAULT_INTERVAL;
        // Multiplying by 1000L makes the product a long. E.g. an expiresIn of 600 expires 600,000
        // ms from now, and 0 uses mDefaultExpiresIn.
        mCodeExpireAt = SystemClock.elapsedRealtime() + (expiresIn > 0 ? expiresIn : mDefaultExpiresIn) * 1000L;
        // arg1 carries the effective interval to the screen's handler.
        sendMessage(mMessages[0], mInterval, null);
    }

    /**
     * Before a poll: false with no code or a poll running, and false after ending the login with
     * an error when the code has expired; else the poll runs.
     */
    protected boolean startPoll(String service) {
        if (mCodeBean == null || isPolling) {
            return false;
        }
        // Expiry is checked only when a poll is about to start, so an expired code stays set until
        // the next poll attempt or a cancel.
        if (SystemClock.elapsedRealtime() > mCodeExpireAt) {
            LogUtil.localLog(service + " device code expired");
            // loginError clears mCodeBean, so later startPoll calls return false at the first
            // check.
            loginError(getString(R.string.login_error));
            return false;
        }
        isPolling = true;
        return true;
    }

    /** The poll got no reply: try again at the next interval, until the code expires. */
    protected void pollFailed() {
        isPolling = false;
        // A null code means the login was stopped while the request was out, so no new poll is
        // scheduled.
        if (mCodeBean != null) {
            schedulePoll();
        }
    }

    protected void schedulePoll() {
        if (mHandler == null) {
            return;
        }
        // Removing first keeps at most one pending poll message; e.g. two failures in a row still
        // give a single poll mInterval seconds later.
        mHandler.removeMessages(mMessages[1]);
        mHandler.sendEmptyMessageDelayed(mMessages[1], mInterval * 1000L);
    }

    protected void loginError(String message) {
        stopLogin();
        sendMessage(mMessages[4], 0, message);
    }

    protected void stopLogin() {
        mCodeBean = null;
        isPolling = false;
        if (mHandler != null) {
            // Only indexes 0 to 2 (code received, next poll, user info loading) are removed, so a
            // success or error at 3 or 4 that is already posted still reaches the screen.
            for (int i = 0; i < 3; i++) {
                mHandler.removeMessages(mMessages[i]);
            }
        }
        if (mLoginQueue != null) {
            mLoginQueue.cancelAll();
            mLoginQueue = null;
        }
    }

    /**
     * Shows the verification URL and user code of the current device code.
     */
    public void showGetTokenDialog() {
        // Nothing is shown unless showLoginDialog created the dialog and it is still on screen.
        if (mCodeBean == null || mLoginDialog == null || !mLoginDialog.isShowing()) {
            return;
        }
        Message step = Message.obtain();
        step.what = LoginThirdPlatformaDialog.STEP_GET_TOKEN;
        step.obj = mCodeBean;
        mLoginDialog.updateViewByStep(step);
    }

    public void showGetUserInfoDialog() {
        if (mLoginDialog == null || !mLoginDialog.isShowing()) {
            return;
        }
        Message step = Message.obtain();
        step.what = LoginThirdPlatformaDialog.STEP_GET_USER_INFO;
        mLoginDialog.updateViewByStep(step);
    }

    public void closeLoginDialog() {
        if (mLoginDialog != null) {
            mLoginDialog.dimiss();
        }
    }

    @Override
    public void OnCancle(int platformType, int step) {
        // The empty message lets a user cancel end everything without posting a login error.
        cancel("");
        closeLoginDialog();
    }

    protected void showLoginDialog() {
        if (mContext == null) {
            return;
        }
        if (mLoginDialog == null) {
            mLoginDialog = new LoginThirdPlatformaDialog(mContext, mPlatformType);
            mLoginDialog.setOnLoginThirdPlatformCallBack(this);
        }
        // The same show(null) is used for every open; the content for each step is pushed
        // afterwards by showGetTokenDialog and showGetUserInfoDialog.
        mLoginDialog.show(null);
    }

    /** Opens the chooser on selectEvent, else on the default event; loads the events if there are none. */
    protected void openEventDialog(StreamEventBean selectEvent) {
        // An event that is missing or has an empty id selects the default id.
        mSelectedId = selectEvent == null || TextUtils.isEmpty(selectEvent.getId())
                ? mDefaultEventId : selectEvent.getId();
        showEventDialog();
        // The dialog opens at once, even when only the default entry can be listed; a load starts
        // only while no list is held.
        if (mEvents == null) {
            reloadEvents();
        }
    }

    public void closeEventDialog() {
        if (mEventDialog != null) {
            mEventDialog.dimiss();
        }
    }

    private void showEventDialog() {
        if (mContext == null) {
            return;
        }
        if (mEventDialog == null) {
            mEventDialog = new ChooseParamerDialog(mContext);
            mEventDialog.setOnChooseParamerCallBack(new ChooseParamerDialog.OnChooseParamerCallBack() {
                @Override
                public void OnChooseParamerCallBack(boolean isSure, ChooseParamBean bean) {
                    // Dismissing without confirming, or a null bean, leaves the current event
                    // unchanged.
                    if (isSure && bean != null) {
                        setEvent(bean.getSelectValue1());
                    }
                }
            });
            // set before the first show: the dialog decides on the refresh icon when it inflates
            mEventDialog.setOnRefreshCallBack(new ChooseParamerDialog.OnRefreshCallBack() {
                @Override
                public void OnRefreshCallBack(ChooseParamBean bean) {
                    // The dialog's current pick is stored as mSelectedId so the reloaded list
                    // reopens on it.
                    if (bean != null && !TextUtils.isEmpty(bean.getSelectValue1())) {
                        mSelectedId = bean.getSelectValue1();
                    }
                    reloadEvents();
                }
            });
        }
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> ids = new ArrayList<>();
        // With isShowDefault false, the default id is absent from ids, so a selected default falls
        // back to index 0, the first loaded event.
        if (isShowDefault) {
            names.add(getString(mDefaultEventTitleRes));
            ids.add(mDefaultEventId);
        }
        if (mEvents != null) {
            for (StreamEventBean event : mEvents) {
                names.add(event.getTitle());
                ids.add(event.getId());
            }
        }
        // indexOf gives -1 for an id not in the list, and max turns that into the first entry;
        // e.g. ids [default, a, b] with mSelectedId b gives position 2.
        int position = Math.max(0, ids.indexOf(mSelectedId));
        mEventParam = new ChooseParamBean(getString(mEventTitleRes), mEventDialogType, position, names, ids);
        mEventDialog.show(mEventParam);
    }

    /** new list while the chooser is open: keep the entry the user is on */
    protected void refreshEventDialog() {
        if (mEventDialog == null || !mEventDialog.isShowing()) {
            return;
        }
        // Takes the pick from the bean handed to the open dialog before rebuilding, so a reload
        // does not jump back to an older mSelectedId.
        if (mEventParam != null && !TextUtils.isEmpty(mEventParam.getSelectValue1())) {
            mSelectedId = mEventParam.getSelectValue1();
        }
        showEventDialog();
    }

    protected StreamEventBean findEvent(String id) {
        // Null or empty ids, and ids not in the loaded list, give null, so the default entry gives
        // null unless a loaded event has the same id.
        if (mEvents == null || TextUtils.isEmpty(id)) {
            return null;
        }
        for (StreamEventBean event : mEvents) {
            if (id.equals(event.getId())) {
                return event;
            }
        }
        return null;
    }

    protected void startWaiting() {
        isWaiting = true;
        showWaitDialog("");
    }

    protected void stopWaiting() {
        if (isWaiting) {
            isWaiting = false;
            hideWaitDialog();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    @Override
    public void onDestroy() {
        // An empty message, so destroying the screen posts no login error.
        cancel("");
        if (mEventDialog != null) {
            mEventDialog.onDestroy();
            mEventDialog = null;
        }
        if (mLoginDialog != null) {
            // After this, mContext is null too, so showLoginDialog and showEventDialog return
            // without creating new dialogs.
            mLoginDialog.onDestroy();
            mLoginDialog = null;
        }
        // the handler is the screen's: drop only this class's messages (BizBase would drop all)
        if (mHandler != null) {
            for (int what : mMessages) {
                mHandler.removeMessages(what);
            }
        }
        // Nulling the handler turns sendMessage and schedulePoll into no-ops for any reply that
        // arrives after destroy.
        mHandler = null;
        mContext = null;
    }

    protected void sendMessage(int what, int arg1, Object obj) {
        if (mHandler == null) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = arg1;
        msg.obj = obj;
        mHandler.sendMessage(msg);
    }

    protected RequestQueue getLoginQueue() {
        if (mLoginQueue == null) {
            mLoginQueue = NoHttp.newRequestQueue();
        }
        return mLoginQueue;
    }

    protected RequestQueue getEventQueue() {
        if (mEventQueue == null) {
            mEventQueue = NoHttp.newRequestQueue();
        }
        return mEventQueue;
    }

    protected static boolean isOk(Response<String> response) {
        // Accepts any 2xx code with a non-empty body; e.g. 204 with an empty body fails, and 200
        // with an empty JSON object passes.
        return response != null && response.responseCode() >= 200 && response.responseCode() < 300
                && !TextUtils.isEmpty(response.get());
    }

    protected static String body(Response<String> response) {
        // Formats code and body for logs, e.g. code 400 with body error gives "400 error"; a null
        // response gives the text null.
        return response == null ? "null" : response.responseCode() + " " + response.get();
    }

    /** The reply's JSON object, or null. */
    protected static JsonObject parseObject(Response<String> response) {
        if (response == null || TextUtils.isEmpty(response.get())) {
            return null;
        }
        try {
            JsonElement root = JsonParser.parseString(response.get());
            // Valid JSON that is an array or a primitive also gives null, so callers handle every
            // unusable reply as the same null case.
            return root.isJsonObject() ? root.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** onStart/onFinish are not needed by the login steps */
    protected abstract static class SimpleListener implements OnResponseListener<String> {
        @Override
        public void onStart(int what) {
        }

        @Override
        public void onFinish(int what) {
        }
    }
}
