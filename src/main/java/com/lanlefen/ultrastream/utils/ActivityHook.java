/*
 * Reads the theme's floating, translucent and, from API 20, swipe-to-dismiss window attributes in
 * one styled-attribute lookup, and reports whether the window counts as translucent or floating.
 * Any failure is logged and gives false.
 */
package com.lanlefen.ultrastream.utils;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Build;

import com.lanlefen.nlib.utils.LogUtil;

/**
 * Android 8.0 throws "Only fullscreen opaque activities can request orientation" when a
 * translucent or floating activity sets its orientation; this tells such activities apart the
 * way the framework does (ActivityInfo.isTranslucentOrFloating).
 */
public class ActivityHook {

    public static boolean isTranslucentOrFloating(Activity activity) {
        boolean isTranslucentOrFloating = false;
        TypedArray ta = null;
        try {
            // attrs in ascending id order, as obtainStyledAttributes expects
            int[] attrs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH
                    ? new int[]{android.R.attr.windowIsFloating, android.R.attr.windowIsTranslucent,
                    android.R.attr.windowSwipeToDismiss}
                    : new int[]{android.R.attr.windowIsFloating, android.R.attr.windowIsTranslucent};
            // Values come back in the order of attrs, so indexes 0, 1 and 2 match floating,
            // translucent and swipe-to-dismiss.
            ta = activity.obtainStyledAttributes(attrs);
            boolean isFloating = ta.getBoolean(0, false);
            boolean isTranslucent = ta.getBoolean(1, false);
            // swipe-to-dismiss windows count as translucent unless windowIsTranslucent is set
            boolean isSwipeToDismiss = attrs.length > 2 && !ta.hasValue(1) && ta.getBoolean(2, false);
            isTranslucentOrFloating = isFloating || isTranslucent || isSwipeToDismiss;
        } catch (Exception e) {
            LogUtil.d("isTranslucentOrFloating fail: " + e.getMessage());
        } finally {
            // Recycled in finally, so the TypedArray is returned even when a read throws.
            if (ta != null) {
                ta.recycle();
            }
        }
        return isTranslucentOrFloating;
    }
}
