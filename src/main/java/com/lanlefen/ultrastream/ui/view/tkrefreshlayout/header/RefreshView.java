/*
 * Builds a header with a 24dp indeterminate spinner and a hidden result text side by side,
 * centered in one row. The layout drives it: onPullingDown sets the spinner's alpha from pull
 * progress, onRefreshing makes it opaque, and reset restores the idle look once the header is
 * closed. setRefreshCountText swaps the spinner for the text.
 */
package com.lanlefen.ultrastream.ui.view.tkrefreshlayout.header;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanlefen.ultrastream.R;

/**
 * Pull-to-refresh header: a spinner that fades in while pulling and spins while refreshing, and a
 * text that shows the refresh result (setRefreshCountText).
 */
public class RefreshView extends FrameLayout {
    private ProgressBar mProgress;
    private TextView mCountText;

    public RefreshView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER);

        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        mProgress = new ProgressBar(context);
        mProgress.setIndeterminate(true);
        content.addView(mProgress, new LinearLayout.LayoutParams(size, size));

        mCountText = new TextView(context);
        mCountText.setTextColor(getResources().getColor(R.color.color_dcdcdc));
        mCountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        mCountText.setGravity(Gravity.CENTER);
        // GONE rather than invisible, so the spinner alone stays centered until a result is shown.
        mCountText.setVisibility(GONE);
        content.addView(mCountText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        reset();
    }

    /**
     * Shows the result text in place of the spinner until the refresh is finished.
     */
    public void setRefreshCountText(String text) {
        // GONE rather than invisible, so the text alone is centered in the row.
        mProgress.setVisibility(GONE);
        mCountText.setText(text);
        mCountText.setVisibility(VISIBLE);
    }

    /**
     * @param fraction pulled distance / header height; 1 or more means a release starts the refresh
     */
    public void onPullingDown(float fraction) {
        // A new pull always hides any result text left from the previous refresh.
        mCountText.setVisibility(GONE);
        mProgress.setVisibility(VISIBLE);
        // Clamped to 0..1: a pull of half the header height gives alpha 0.5.
        mProgress.setAlpha(Math.max(0f, Math.min(1f, fraction)));
    }

    public void onRefreshing() {
        mCountText.setVisibility(GONE);
        mProgress.setVisibility(VISIBLE);
        mProgress.setAlpha(1f);
    }

    /**
     * Back to the idle look, once the header has been hidden.
     */
    public void reset() {
        // Clears the text too, so an old result cannot reappear.
        mCountText.setText("");
        mCountText.setVisibility(GONE);
        mProgress.setVisibility(View.VISIBLE);
        mProgress.setAlpha(0f);
    }
}
