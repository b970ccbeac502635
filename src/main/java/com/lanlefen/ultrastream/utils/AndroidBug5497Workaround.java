/*
 * Shrinks the activity's root content child to the visible window height while the keyboard is
 * open, and restores the full height when it closes. The constructor hooks a global layout
 * listener on that child. Each layout compares the visible frame's bottom with the last seen value
 * and resizes only on a change. Keep the returned object to call removeKeyBoardListener, the only
 * place the listener is removed.
 */
package com.lanlefen.ultrastream.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Full-screen activities do not resize for the soft keyboard (adjustResize is ignored, Android
 * issue 5497). This shrinks the content view to the visible area while the keyboard is shown.
 */
public class AndroidBug5497Workaround {

    private View mChildOfContent;
    private int usableHeightPrevious;
    private FrameLayout.LayoutParams frameLayoutParams;
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;

    private AndroidBug5497Workaround(Activity activity) {
        // Requires android.R.id.content to be a FrameLayout whose first child has FrameLayout
        // layout params; otherwise the casts throw.
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
        mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        };
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
    }

    public static AndroidBug5497Workaround assistActivity(Activity activity) {
        return new AndroidBug5497Workaround(activity);
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        // usableHeightPrevious starts at 0, so the first layout always sizes the child.
        if (usableHeightNow != usableHeightPrevious) {
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            // A gap over a quarter of the root height counts as the keyboard: root 2000px and
            // visible bottom 1200 gives 800 > 500, so the child becomes 1200 high. A 100px gap
            // counts as system bars, and the child gets the full 2000.
            if (heightDifference > (usableHeightSansKeyboard / 4)) {
                // 键盘弹出
                frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
            } else {
                // 键盘收起
                frameLayoutParams.height = usableHeightSansKeyboard;
            }
            mChildOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        // full screen: the visible frame starts at 0, so its bottom is the usable height
        return r.bottom;
    }

    public void removeKeyBoardListener() {
        if (mChildOfContent != null && mGlobalLayoutListener != null) {
            mChildOfContent.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
        }
        mGlobalLayoutListener = null;
        mChildOfContent = null;
    }
}
