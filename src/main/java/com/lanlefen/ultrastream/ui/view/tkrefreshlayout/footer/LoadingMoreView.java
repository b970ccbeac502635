/*
 * Builds a footer holding one centered 24dp indeterminate spinner whose alpha shows pull progress;
 * the layout calls onPullingUp while dragging, onLoading while loading and reset once closed.
 */
package com.lanlefen.ultrastream.ui.view.tkrefreshlayout.footer;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Pull-to-load-more footer: a spinner that fades in while pulling up and spins while loading.
 */
public class LoadingMoreView extends FrameLayout {
    private ProgressBar mProgress;

    public LoadingMoreView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        mProgress = new ProgressBar(context);
        mProgress.setIndeterminate(true);
        addView(mProgress, new LayoutParams(size, size, Gravity.CENTER));
        // Starts fully transparent, the closed look.
        reset();
    }

    /**
     * @param fraction pulled distance / footer height; 1 or more means a release starts loading
     */
    public void onPullingUp(float fraction) {
        // Clamped to 0..1: a fraction of 0.5 gives half opacity, and 1.4 from an overpull stays
        // fully opaque.
        mProgress.setAlpha(Math.max(0f, Math.min(1f, fraction)));
    }

    public void onLoading() {
        mProgress.setAlpha(1f);
    }

    /**
     * Back to the idle look, once the footer has been hidden.
     */
    public void reset() {
        mProgress.setAlpha(0f);
    }
}
