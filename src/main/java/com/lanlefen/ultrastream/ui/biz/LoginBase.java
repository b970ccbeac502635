/*
 * Base for the platform OAuth logins. Subclasses override getLoginUrl, requestToken, getUserAgent
 * and getHeaderMap, whose defaults here return empty strings, do nothing or return null. Results
 * leave through finishError and finishSuccess, which post Message objects to mHandler.
 * getValueByName extracts query parameters from a redirect URL, and getCode uses it for the
 * authorization code. The request code constants and the mSync lock are shared with subclasses.
 */
package com.lanlefen.ultrastream.ui.biz;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.ultrastream.ui.activity.BaseActivity;

import java.util.Map;

/**
 * 平台OAuth login base class
 */
public class LoginBase extends BizSettingBase {
    /**
     * Tags passed with queued HTTP requests, so one shared response listener can tell which call
     * answered.
     */
    protected final int REQUEST_TOKEN_CODE = 1000;
    protected final int REQUEST_STREAM_KEY_CODE = 1001;
    protected final int REQUEST_USER_INFO_CODE = 1002;
    protected final Object mSync = new Object();

    public LoginBase(BaseActivity context) {
        super(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    /**
     * 登录地址
     */
    public String getLoginUrl() {
        return "";
    }


    public String getUserAgent() {
        return "";
    }


    /**
     * 获取token
     */
    public void requestToken(String code) {

    }

    public Map<String, String> getHeaderMap() {
        return null;
    }

    protected String getCode(String url) {
        return getValueByName(url, "code");
    }

    /**
     * Function:获取地址栏的参数
     */
    public static String getValueByName(String url, String name) {
        String result = "";
        try {
            // With no '?' in the URL, pos is -1 and substring(0) keeps the whole string.
            int pos = url.indexOf("?");
            url = url.substring(pos + 1);
            String[] tokens = url.split("&");
            for (String param : tokens) {
                // The first token containing the name is returned, with "name=" removed. When
                // nothing matches, the result is "".
                if (param.contains(name)) {
                    return param.replace(name + "=", "");
                }
            }
        } catch (Exception e) {
            // Any exception, including one from a null url, is logged and ends with "" being
            // returned.
            LogUtil.e("getValueByName Exception-->", e);
        }
        return result;
    }


    protected void finishError(String message, long delay) {
        // Does nothing when mHandler is null.
        if (mHandler != null) {
            Message msg = new Message();
            // Errors always use what 3001. The delay lets the caller defer the report.
            msg.what = 3001;
            msg.obj = message;
            mHandler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Posted at once, with the caller choosing what, so each platform can use its own success
     * code.
     */
    protected void finishSuccess(Object obj, int what) {
        if (mHandler != null) {
            Message msg = new Message();
            msg.what = what;
            msg.obj = obj;
            mHandler.sendMessage(msg);
        }
    }
}
