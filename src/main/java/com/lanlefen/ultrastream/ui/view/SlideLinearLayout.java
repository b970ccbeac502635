/*
 * Lets a rightward swipe drag the layout's content sideways and, when released far enough, animate
 * it off screen and notify an OnFinishListener. onInterceptTouchEvent takes the gesture from
 * children once a mostly horizontal move goes more than 50 px to the right. onTouchEvent then
 * follows the finger with scrollTo at negative x values and, on release, starts either the
 * full-close or the snap-back runnable. Both runnables step the scroll every 5 ms until they reach
 * their target. deviceSize defaults to 0, so setDeviceSize should be called before use: both the
 * release threshold and the end position depend on it.
 */
package com.lanlefen.ultrastream.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.lanlefen.ultrastream.ui.view.api.OnFinishListener;

/*
* 右滑返回
*
* */
public class SlideLinearLayout extends LinearLayout {

    private boolean canBack = true;// 是否可以返回
    /**
     * Raw screen coordinates stay valid while the content itself scrolls.
     */
    private float X = 0f, Y = 0f;//手势按下时的坐标
    private int startX = 0, lastX = 0;//滑动过程中的x轴坐标
    private int deviceSize;//滑动关闭的总宽度

    /**
     * Step per tick of postMoveFull, recomputed by scrollToFull before each animation.
     */
    private int dfullwidth = 1;//每次滚动的距离
    private Runnable postMoveFull = new Runnable() {
        @Override
        public void run() {
            int scrollx = getScrollX() - dfullwidth;
            // The clamp stops overshoot, and a zero step would never move, so it jumps straight to
            // the end.
            if (scrollx < -deviceSize || dfullwidth == 0) {
                scrollx = -deviceSize;
            }
            scrollTo(scrollx, 0);
            // Example: deviceSize 1000 and scrollX -400 give a step of (-400+1000)/20 = 30,
            // reaching -1000 after 20 ticks of 5 ms.
            if (scrollx != -deviceSize) {
                postDelayed(this, 5);
            } else {
                // The listener is told the finish came from a slide before OnFinish is called.
                if (onFinishListener != null) {
                    onFinishListener.finishBySlide(true);
                    onFinishListener.OnFinish();
                }
            }
        }
    };

    private int dclosewidth = 1;
    private Runnable postMoveZero = new Runnable() {
        @Override
        public void run() {
            // scrollX is negative, so dclosewidth is negative too, and subtracting it moves toward
            // 0; for example -200 gives a step of -10 and reaches 0 in 20 ticks.
            int scrollx = getScrollX() - dclosewidth;
            // Covers a step that rounds to 0; for example scrollX -15 gives -15/20 = 0 and snaps
            // straight back.
            if (scrollx > 0 || dclosewidth == 0) {
                scrollx = 0;
            }
            scrollTo(scrollx, 0);
            if (scrollx != 0) {
                postDelayed(this, 5);
            }
        }
    };

    public SlideLinearLayout(Context context) {
        super(context);
    }

    public SlideLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean isIntercept = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                X = event.getRawX();
                Y = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (canBack) {
                    // Only a move more horizontal than vertical and more than 50 px rightward is
                    // taken, which leaves vertical moves and taps to the children.
                    if (Math.abs(X - event.getRawX()) > Math.abs(Y - event.getRawY())) {
                        if (event.getRawX() - X > 50) {
                            isIntercept = canBack;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        return isIntercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = (int) event.getRawX();
                break;
            case MotionEvent.ACTION_MOVE:
                if (canBack) {
                    startX = (int) event.getRawX();
                    // lastX of 0 marks the first move of a gesture, so that move scrolls by zero
                    // instead of jumping.
                    if (lastX == 0) {
                        lastX = startX;
                    }
                    //不允许滚动到大于0的位置（即不允许向左滑出）
                    scrollTo(getScrollX() + lastX - startX > 0 ? 0 : getScrollX() + lastX - startX, 0);
                    lastX = startX;
                }
                break;
            case MotionEvent.ACTION_UP:
                startX = 0;
                lastX = 0;
                if (canBack) {
                    // A release past a quarter of deviceSize closes the view; otherwise it snaps
                    // back. With 1000, a drag of 300 closes and a drag of 200 snaps back.
                    if (Math.abs(getScrollX()) > deviceSize / 4)
                        scrollToFull();
                    else
                        scrollToZero();
                }
                break;
        }
        // Always true, so the rest of the gesture keeps arriving here.
        return true;
    }

    private void scrollToFull() {
        // Dividing the remaining distance by 20 makes each animation take about 20 ticks, whatever
        // the distance.
        dfullwidth = (getScrollX() + deviceSize) / 20;
        postDelayed(postMoveFull, 5);
    }

    private void scrollToZero() {
        dclosewidth = getScrollX() / 20;
        postDelayed(postMoveZero, 5);
    }

    private OnFinishListener onFinishListener;

    public void setOnFinishListener(OnFinishListener onFinishListener) {
        this.onFinishListener = onFinishListener;
    }

    public void setBack(boolean canBack) {
        this.canBack = canBack;
    }

    public void setDeviceSize(int deviceSize) {
        this.deviceSize = deviceSize;
    }

}
