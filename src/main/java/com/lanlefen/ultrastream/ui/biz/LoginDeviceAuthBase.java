package com.lanlefen.ultrastream.ui.biz;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanlefen.ultrastream.ui.activity.BaseActivity;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.RequestQueue;
import com.yanzhenjie.nohttp.rest.Response;

/**
 * What the two device-code logins (LoginYoutubeByDeviceAuth, LoginFacebookByDeviceAuth) share:
 * their login and event request queues, results posted to the screen's handler, the reply checks,
 * and on destroy the clean-up of their own messages only.
 */
abstract class LoginDeviceAuthBase extends BizBase {

    protected RequestQueue mLoginQueue;
    protected RequestQueue mEventQueue;
    /** the message codes this login posts to the screen's handler */
    private final int[] mMessages;

    LoginDeviceAuthBase(BaseActivity activity, int... messages) {
        super(activity);
        mMessages = messages;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    @Override
    public void onDestroy() {
        // the handler is the screen's: drop only this class's messages (BizBase would drop all)
        if (mHandler != null) {
            for (int what : mMessages) {
                mHandler.removeMessages(what);
            }
        }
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
        return response != null && response.responseCode() >= 200 && response.responseCode() < 300
                && !TextUtils.isEmpty(response.get());
    }

    protected static String body(Response<String> response) {
        return response == null ? "null" : response.responseCode() + " " + response.get();
    }

    /** The reply's JSON object, or null. */
    protected static JsonObject parseObject(Response<String> response) {
        if (response == null || TextUtils.isEmpty(response.get())) {
            return null;
        }
        try {
            JsonElement root = JsonParser.parseString(response.get());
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
