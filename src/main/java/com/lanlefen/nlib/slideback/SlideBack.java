/*
 * Installs an edge-swipe back gesture on an Activity by laying a full-size transparent FrameLayout
 * over the window's decor view. The layer claims a touch stream only when it starts near the left
 * edge. While dragging, it feeds half the horizontal distance to the DefaultSlideView as the
 * indicator width. On release it compares that same half-distance with the view's max width to
 * decide whether to call onBackPressed.
 */
package com.lanlefen.nlib.slideback;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Swipe from the left edge to go back. Usage:
 * SlideBack.create().slideView(new DefaultSlideView(activity)).attachToActivity(activity).
 * A transparent layer over the decor view takes only touches that start within EDGE_DP of the
 * left edge; releasing after the indicator reached full width calls onBackPressed.
 */
public class SlideBack {
    /**
     * Width of the zone where a touch must start, converted to px once per SlideLayout.
     */
    private static final float EDGE_DP = 20;
    private DefaultSlideView mSlideView;

    private SlideBack() {
    }

    public static SlideBack create() {
        return new SlideBack();
    }

    public SlideBack slideView(DefaultSlideView slideView) {
        mSlideView = slideView;
        return this;
    }

    /**
     * Falls back to a new DefaultSlideView when slideView was never called. Adding the layer as
     * the decor view's last child puts it above the content, so it sees touches first.
     */
    public void attachToActivity(Activity activity) {
        if (mSlideView == null) {
            mSlideView = new DefaultSlideView(activity);
        }
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        SlideLayout layout = new SlideLayout(activity, mSlideView);
        decorView.addView(layout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private static class SlideLayout extends FrameLayout {
        private final Activity mActivity;
        private final DefaultSlideView mSlideView;
        private final float mEdgeSize;
        private float mDownX;
        private boolean mSliding = false;

        SlideLayout(Activity activity, DefaultSlideView slideView) {
            super(activity);
            mActivity = activity;
            mSlideView = slideView;
            mEdgeSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, EDGE_DP,
                    activity.getResources().getDisplayMetrics());
            addView(slideView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Returning true on ACTION_DOWN is what makes the later MOVE and UP events of the same
            // gesture come to this layer.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // 不在左边缘的触摸不消费, 交给下面的界面
                    if (event.getX() > mEdgeSize) return false;
                    mDownX = event.getX();
                    mSliding = true;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (mSliding) {
                        // 拖动距离减半作为阻尼
                        mSlideView.updateSlide((event.getX() - mDownX) / 2, event.getY());
                    }
                    return mSliding;
                case MotionEvent.ACTION_UP:
                    if (mSliding) {
                        mSliding = false;
                        // Uses the raw half-distance, not the clamped width. With a 32dp max, a
                        // drag of at least 64dp to the right goes back.
                        boolean back = (event.getX() - mDownX) / 2 >= mSlideView.getMaxOffset();
                        // The indicator is hidden before onBackPressed, so it is gone even if the
                        // back action keeps the activity open.
                        mSlideView.updateSlide(0, event.getY());
                        // isFinishing stops a second back call while the activity is already
                        // closing.
                        if (back && !mActivity.isFinishing()) {
                            mActivity.onBackPressed();
                        }
                        return true;
                    }
                    return false;
                case MotionEvent.ACTION_CANCEL:
                    if (mSliding) {
                        mSliding = false;
                        mSlideView.updateSlide(0, event.getY());
                    }
                    return false;
                default:
                    // Other actions, such as extra pointers, stay with the layer only while a
                    // slide is in progress.
                    return mSliding;
            }
        }
    }
}
