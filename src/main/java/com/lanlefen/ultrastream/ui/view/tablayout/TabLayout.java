/*
 * Horizontal bar of two tab views, looked up by id, that hands its click listener on to its
 * children and draws an error dot over the remote tab after the children. setEnabled is the one
 * place that changes tab selection and the dot flag. It redraws the bar only when the flag
 * changes, since the tabs' own state changes redraw them.
 */
package com.lanlefen.ultrastream.ui.view.tablayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlefen.ultrastream.R;

/**
 * Local / remote tab bar of the use-device screen. The two children (R.id.local, R.id.remote) get
 * the click listener; the marked tab is drawn selected, and a dot on the remote tab shows that the
 * last recording ended with an error.
 */
public class TabLayout extends LinearLayout {
    private OnClickListener mTabClickListener;
    /**
     * Changed only by setEnabled and read in dispatchDraw.
     */
    private boolean mShowRecError = false;
    private Paint mDotPaint;
    private float mDotRadius;

    public TabLayout(Context context) {
        super(context);
        initView(context);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(HORIZONTAL);
        // dispatchDraw must run for the error dot even without a background.
        setWillNotDraw(false);
        // 3 dp in pixels; for example, 9 px at density 3.
        mDotRadius = 3 * context.getResources().getDisplayMetrics().density;
        mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDotPaint.setColor(context.getResources().getColor(R.color.color_e58631));
    }

    /**
     * The listener goes to the tabs, so the caller sees the tab's id (R.id.local / R.id.remote).
     * The bar itself stays not clickable.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        mTabClickListener = l;
        // Only direct children get the listener, and a null listener clears theirs as well.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setOnClickListener(l);
        }
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // Tabs added after the listener was set get it too.
        if (mTabClickListener != null) {
            child.setOnClickListener(mTabClickListener);
        }
    }

    /**
     * Marks the local and/or remote tab as the chosen one.
     *
     * @param local         local tab selected
     * @param remote        remote tab selected
     * @param lastRecStatus the box's last recording status; non-zero marks the remote tab with a dot
     */
    public void setEnabled(boolean local, boolean remote, int lastRecStatus) {
        setTabSelected(findViewById(R.id.local), local);
        setTabSelected(findViewById(R.id.remote), remote);
        // Any non-zero status shows the dot, whatever its value.
        boolean showError = lastRecStatus != 0;
        if (showError != mShowRecError) {
            mShowRecError = showError;
            invalidate();
        }
    }

    private void setTabSelected(View tab, boolean selected) {
        // A missing tab id is skipped, so a layout that has only one of the two tabs still works.
        if (tab == null) {
            return;
        }
        tab.setSelected(selected);
        if (tab instanceof TextView) {
            ((TextView) tab).setTextColor(getResources().getColor(selected ? R.color.color_0bd369 : R.color.color_dcdcdc));
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children so the dot lies on top of the remote tab.
        super.dispatchDraw(canvas);
        if (!mShowRecError) {
            return;
        }
        View remote = findViewById(R.id.remote);
        // A hidden remote tab hides the dot too, while mShowRecError keeps its value.
        if (remote == null || remote.getVisibility() != VISIBLE) {
            return;
        }
        // Top-right corner of the remote tab, inside its padding.
        float cx = remote.getRight() - remote.getPaddingRight() / 2f;
        float cy = remote.getTop() + remote.getHeight() / 4f;
        canvas.drawCircle(cx, cy, mDotRadius, mDotPaint);
    }
}
