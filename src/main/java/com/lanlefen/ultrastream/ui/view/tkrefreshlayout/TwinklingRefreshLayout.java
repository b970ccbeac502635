/*
 * Moves one content view with translationY to uncover a header above it or a footer below it. A
 * single offset drives all three views through applyOffset: positive uncovers the header, negative
 * the footer. A drag past the touch slop, in a direction the content cannot scroll, moves the
 * state from idle to pulling. On release the state becomes refreshing or loading if the pull went
 * far enough, else idle again. animateTo eases the offset to 0 or to the header or footer height.
 * Header and footer must be set before pulls work.
 */
package com.lanlefen.ultrastream.ui.view.tkrefreshlayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.ultrastream.ui.view.tkrefreshlayout.footer.LoadingMoreView;
import com.lanlefen.ultrastream.ui.view.tkrefreshlayout.header.RefreshView;

/**
 * Pull-to-refresh / pull-to-load-more around one content child (the first child in XML).
 * Dragging down while the content is at its top moves the content down and uncovers the header;
 * released past the header height it stays there and onRefresh is called until finishRefreshing().
 * Dragging up at the content's end does the same with the footer and onLoadMore / finishLoadmore().
 * With auto load-more on, reaching the end by scrolling starts the load-more by itself.
 */
public class TwinklingRefreshLayout extends FrameLayout {
    private static final int STATE_IDLE = 0;
    private static final int STATE_PULLING_DOWN = 1;
    private static final int STATE_PULLING_UP = 2;
    private static final int STATE_REFRESHING = 3;
    private static final int STATE_LOADING = 4;

    // 拖动阻尼: the content moves half as far as the finger
    private static final float DRAG_RATE = 0.5f;
    private static final long ANIM_DURATION = 250;

    /**
     * Cached content view, taken from the first inflated child or found later by getContentView;
     * nothing ever clears it.
     */
    private View mChildView;
    private RefreshView mHeaderView;
    private LoadingMoreView mBottomView;
    private RefreshListenerAdapter mRefreshListener;
    private boolean mAutoLoadMore = false;

    private int mState = STATE_IDLE;
    // >0: header uncovered by that many px; <0: footer uncovered
    private float mOffset = 0;
    private float mDownY;
    /**
     * Y of the previous handled move; each move adds only the distance since this point, so the
     * offset grows step by step and is clamped per step.
     */
    private float mLastY;
    private final int mTouchSlop;
    private final int mHeaderHeight;
    private final int mBottomHeight;
    private final int mMaxPullHeight;
    private ValueAnimator mAnimator;

    /**
     * Fires for scrolls anywhere in the window's view tree, not only this content, so
     * checkAutoLoadMore rechecks the content's own position each time.
     */
    private final ViewTreeObserver.OnScrollChangedListener mScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            checkAutoLoadMore();
        }
    };

    public TwinklingRefreshLayout(Context context) {
        this(context, null);
    }

    public TwinklingRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mHeaderHeight = dp2px(60);
        mBottomHeight = dp2px(50);
        // Farthest either pull may go, two and a half header heights: a 180px header gives 450px.
        mMaxPullHeight = mHeaderHeight * 5 / 2;
    }

    /**
     * The cast truncates, so 50dp at density 2.75 gives 137px from 137.5.
     */
    private int dp2px(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Header and footer are added later by addView and go after this child, so index 0 stays
        // the content.
        if (getChildCount() > 0) {
            mChildView = getChildAt(0);
        }
    }

    // The wrapped content: the first child that is neither header nor footer.
    private View getContentView() {
        if (mChildView == null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != mHeaderView && child != mBottomView) {
                    mChildView = child;
                    break;
                }
            }
        }
        return mChildView;
    }

    public void setHeaderView(RefreshView headerView) {
        if (mHeaderView != null) {
            removeView(mHeaderView);
        }
        // Fills the content cache before the new header becomes a child, so an empty layout never
        // caches the header as its content.
        getContentView();
        mHeaderView = headerView;
        if (headerView != null) {
            addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight, Gravity.TOP));
        }
        // Places the new header at the current offset; at 0 it sits one header height above the
        // top and is invisible.
        applyOffset(mOffset);
    }

    public void setBottomView(LoadingMoreView bottomView) {
        if (mBottomView != null) {
            removeView(mBottomView);
        }
        getContentView();
        mBottomView = bottomView;
        if (bottomView != null) {
            addView(bottomView, new LayoutParams(LayoutParams.MATCH_PARENT, mBottomHeight, Gravity.BOTTOM));
        }
        applyOffset(mOffset);
    }

    public void setOnRefreshListener(RefreshListenerAdapter refreshListener) {
        mRefreshListener = refreshListener;
    }

    /**
     * On: scrolling the content to its end starts a load-more without pulling.
     */
    public void setAutoLoadMore(boolean autoLoadMore) {
        mAutoLoadMore = autoLoadMore;
    }

    /**
     * Opens the header and calls onRefresh at once, as if the user had pulled it.
     */
    public void startRefresh() {
        if (mHeaderView == null || mState != STATE_IDLE) {
            return;
        }
        startRefreshing();
    }

    public void finishRefreshing() {
        if (mState != STATE_REFRESHING) {
            return;
        }
        // The state goes idle before the close, so onOffsetSettled at offset 0 resets the header;
        // while still refreshing it would skip the reset.
        mState = STATE_IDLE;
        animateTo(0);
    }

    /**
     * Hides the footer and calls onFinishLoadMore, only when a load-more is running.
     */
    public void finishLoadmore() {
        if (mState != STATE_LOADING) {
            return;
        }
        mState = STATE_IDLE;
        animateTo(0);
        if (mRefreshListener != null) {
            mRefreshListener.onFinishLoadMore();
        }
    }

    private void startRefreshing() {
        LogUtil.d("");
        // The state is set before onRefresh, so a listener that calls finishRefreshing from inside
        // onRefresh sees a refresh running and closes the header, cancelling the opening
        // animation.
        mState = STATE_REFRESHING;
        mHeaderView.onRefreshing();
        animateTo(mHeaderHeight);
        if (mRefreshListener != null) {
            mRefreshListener.onRefresh(this);
        }
    }

    private void startLoadingMore() {
        LogUtil.d("");
        mState = STATE_LOADING;
        mBottomView.onLoading();
        animateTo(-mBottomHeight);
        if (mRefreshListener != null) {
            mRefreshListener.onLoadMore(this);
        }
    }

    /**
     * Needs the content to scroll back toward its top but not further down; a list short enough to
     * fit can scroll neither way and never triggers.
     */
    private void checkAutoLoadMore() {
        View content = getContentView();
        // Only when the content really scrolled to its end (not a list too short to scroll).
        if (mAutoLoadMore && mBottomView != null && content != null && mState == STATE_IDLE
                && mOffset == 0 && isEnabled()
                && content.canScrollVertically(-1) && !content.canScrollVertically(1)) {
            startLoadingMore();
        }
    }

    /**
     * canScrollVertically(-1) is true when the content is not at its top, so a pull-down is
     * allowed only when this is false.
     */
    private boolean canChildScrollUp() {
        View content = getContentView();
        return content != null && content.canScrollVertically(-1);
    }

    private boolean canChildScrollDown() {
        View content = getContentView();
        return content != null && content.canScrollVertically(1);
    }

    // Starts a pull once the finger moved past the touch slop in a direction the content cannot scroll.
    private boolean startPullIfNeeded(float y) {
        // No pull starts during a refresh, load or settle animation, so the finger and the
        // animator never both write the offset.
        if (mState != STATE_IDLE || !isEnabled() || (mAnimator != null && mAnimator.isRunning())) {
            return false;
        }
        // Positive dy means the finger moved down: with a 24px slop, down at 100 and a move to 130
        // gives 30 and starts a pull-down if the content is at its top.
        float dy = y - mDownY;
        if (dy > mTouchSlop && mHeaderView != null && !canChildScrollUp()) {
            mState = STATE_PULLING_DOWN;
            // The pull counts from here, so the slop distance already travelled never moves the
            // content.
            mLastY = y;
            return true;
        }
        if (dy < -mTouchSlop && mBottomView != null && !canChildScrollDown()) {
            mState = STATE_PULLING_UP;
            mLastY = y;
            return true;
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once a move starts a pull, returning true takes the gesture from the child, and later
        // events go to onTouchEvent.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mLastY = mDownY;
                break;
            case MotionEvent.ACTION_MOVE:
                if (startPullIfNeeded(ev.getY())) {
                    return true;
                }
                break;
        }
        return mState == STATE_PULLING_DOWN || mState == STATE_PULLING_UP;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when no child took the down event; keep the gesture to allow a pull.
                mDownY = y;
                mLastY = y;
                // During a refresh or load the down is not taken, so this layout gets no more
                // events of that gesture.
                return mState == STATE_IDLE;
            case MotionEvent.ACTION_MOVE:
                // Moves are consumed while idle even when no pull starts, so a later move past the
                // slop can still begin one.
                if (mState == STATE_IDLE) {
                    startPullIfNeeded(y);
                    return true;
                }
                if (mState == STATE_PULLING_DOWN) {
                    // Half the finger travel, kept between 0 and mMaxPullHeight. From 0, a 40px
                    // move down gives 20. Moving back above the start holds the offset at 0 and
                    // leaves the state pulling down.
                    float offset = Math.max(0, Math.min(mMaxPullHeight, mOffset + (y - mLastY) * DRAG_RATE));
                    mLastY = y;
                    applyOffset(offset);
                    // The fraction passes 1 at the header height and reaches 2.5 at the limit; the
                    // header clamps it for alpha.
                    mHeaderView.onPullingDown(offset / mHeaderHeight);
                    return true;
                }
                if (mState == STATE_PULLING_UP) {
                    float offset = Math.min(0, Math.max(-mMaxPullHeight, mOffset + (y - mLastY) * DRAG_RATE));
                    mLastY = y;
                    applyOffset(offset);
                    mBottomView.onPullingUp(-offset / mBottomHeight);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel is handled like a release, so a pull already past the height still
                // starts a refresh or load.
                if (mState == STATE_PULLING_DOWN) {
                    // With a 165px header, releasing at 170 starts the refresh, while releasing at
                    // 100 closes the header and reports a cancel.
                    if (mOffset >= mHeaderHeight) {
                        startRefreshing();
                    } else {
                        mState = STATE_IDLE;
                        animateTo(0);
                        if (mRefreshListener != null) {
                            mRefreshListener.onRefreshCanceled();
                        }
                    }
                    return true;
                }
                if (mState == STATE_PULLING_UP) {
                    if (-mOffset >= mBottomHeight) {
                        startLoadingMore();
                    } else {
                        mState = STATE_IDLE;
                        animateTo(0);
                        if (mRefreshListener != null) {
                            mRefreshListener.onLoadmoreCanceled();
                        }
                    }
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Only one settle animation runs at a time; the cancelled one's listener then skips
     * onOffsetSettled.
     */
    private void animateTo(float target) {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        // Already at the target nothing animates and the settle step runs at once.
        if (mOffset == target) {
            applyOffset(target);
            onOffsetSettled();
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(mOffset, target);
        animator.setDuration(ANIM_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                applyOffset((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean canceled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Clears the field only if it still holds this animator, so an ending old animator
                // never drops a newer one.
                if (mAnimator == animation) {
                    mAnimator = null;
                }
                if (!canceled) {
                    onOffsetSettled();
                }
            }
        });
        mAnimator = animator;
        animator.start();
    }

    // Once fully closed, header and footer go back to their idle look.
    private void onOffsetSettled() {
        if (mOffset != 0) {
            return;
        }
        // A refresh or load started again before the close ended keeps its spinner; only the view
        // not in use is reset.
        if (mHeaderView != null && mState != STATE_REFRESHING) {
            mHeaderView.reset();
        }
        if (mBottomView != null && mState != STATE_LOADING) {
            mBottomView.reset();
        }
    }

    /**
     * Content moves by the offset itself. With a 165px header, offset 100 puts the header at -65,
     * so its bottom edge meets the content's top. With a 137px footer, offset -50 gives the footer
     * 87.
     */
    private void applyOffset(float offset) {
        mOffset = offset;
        View content = getContentView();
        if (content != null) {
            content.setTranslationY(offset);
        }
        if (mHeaderView != null) {
            // The header's bottom edge follows the content's top edge.
            mHeaderView.setTranslationY(Math.max(offset, 0) - mHeaderHeight);
            mHeaderView.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
        }
        if (mBottomView != null) {
            mBottomView.setTranslationY(mBottomHeight + Math.min(offset, 0));
            mBottomView.setVisibility(offset < 0 ? VISIBLE : INVISIBLE);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnScrollChangedListener(mScrollChangedListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnScrollChangedListener(mScrollChangedListener);
        // Cancelling stops frames from moving detached views, and the cancel flag means no settle
        // step runs.
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        super.onDetachedFromWindow();
    }
}
