/*
 * Extends BizSettingBase and overrides only the broadcast entry point, so every other behaviour
 * comes from the parent. The one added rule is a gate on boxId, checked on each broadcast rather
 * than once at construction, so an id set later starts the following.
 */
package com.lanlefen.ultrastream.ui.biz;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lanlefen.ultrastream.ui.activity.BaseActivity;

/**
 * Biz of the web page screen (WebViewActivity, LicenseActivity). The screen itself picks the
 * English or Chinese page of its WebViewBean, handles links and the accept/cancel actions. This
 * class only follows the box the page was opened for: with a box id (About of a box) the box
 * broadcasts reach BizSettingBase, so going offline or being taken over leaves the page like the
 * other box pages; without an id (consent pages, app About) nothing is followed.
 */
public class BizWebView extends BizSettingBase {

    public BizWebView(BaseActivity activity) {
        super(activity);
    }

    /**
     * Box broadcasts are handled only while a box id is set.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // TextUtils.isEmpty treats null and an empty id alike, so a page opened without an id
        // drops every broadcast instead of passing it to the parent.
        if (!TextUtils.isEmpty(boxId)) {
            super.onReceive(context, intent);
        }
    }
}
