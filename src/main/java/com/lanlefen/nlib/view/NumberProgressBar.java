/*
 * Draws a percentage progress bar. Sizes come from dp and sp at construction, colours from the
 * field defaults, and two colour setters and a listener can change them later. onMeasure asks for
 * the height of the text line or the thicker bar, whichever is greater, plus padding. onDraw lays
 * out the reached bar, the label and the unreached bar from left to right along the vertical
 * centre. Every setter calls invalidate, so the next draw picks up the change.
 */
package com.lanlefen.nlib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Horizontal progress bar: a thick reached bar, the percentage text right after it, then a thin
 * unreached bar to the end. With an OnDrawPercentListener the drawn fraction comes from the
 * listener instead of progress / max; the text is always progress / max.
 */
public class NumberProgressBar extends View {
    /**
     * Only setProgress(int, int) changes this, and only to a positive value, so it stays above 0.
     */
    private int mMax = 100;
    private float mProgress = 0;
    private int mReachedBarColor = Color.rgb(66, 145, 241);
    private int mUnreachedBarColor = Color.rgb(204, 204, 204);
    private int mTextColor = Color.rgb(66, 145, 241);
    private float mTextSize;
    private float mReachedBarHeight;
    private float mUnreachedBarHeight;
    private float mTextOffset;
    private Paint mReachedPaint;
    private Paint mUnreachedPaint;
    private Paint mTextPaint;
    private OnDrawPercentListener mOnDrawPercentListener;

    public NumberProgressBar(Context context) {
        this(context, null);
    }

    public NumberProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumberProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The label size is in sp, so it follows the user's font scale, while the bar sizes below
        // use dp.
        mTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics());
        mReachedBarHeight = dp2px(1.5f);
        mUnreachedBarHeight = dp2px(1.0f);
        mTextOffset = dp2px(3.0f);

        mReachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mReachedPaint.setColor(mReachedBarColor);
        mUnreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mUnreachedPaint.setColor(mUnreachedBarColor);
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(mTextColor);
        mTextPaint.setTextSize(mTextSize);
    }

    private float dp2px(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 高度取文字和进度条中较高者
        float content = Math.max(mTextPaint.descent() - mTextPaint.ascent(),
                Math.max(mReachedBarHeight, mUnreachedBarHeight));
        // E.g. a 14 px text line with 2 px top and bottom padding asks for 18 px, which
        // resolveSize then fits to the parent's spec.
        int height = (int) Math.ceil(content) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float centerY = getHeight() / 2f;
        float fraction = mOnDrawPercentListener != null
                ? mOnDrawPercentListener.OnDrawPercent(this)
                : (mMax > 0 ? mProgress / mMax : 0);
        // Clamping keeps a listener's out-of-range result, or progress above max, from drawing
        // past the end; NaN counts as empty.
        if (Float.isNaN(fraction) || fraction < 0) fraction = 0;
        if (fraction > 1) fraction = 1;

        // The label always shows mProgress / mMax, even when a listener sets a different drawn
        // fraction; e.g. 37.5 of 100 shows "38%", and 150 of 100 shows "150%" over a full bar.
        String text = Math.round(mMax > 0 ? mProgress * 100 / mMax : 0) + "%";
        float textWidth = mTextPaint.measureText(text);
        // 文字紧跟在已完成部分之后, 但不超出右边界
        float reachedEnd = left + (right - left - textWidth - mTextOffset) * fraction;
        if (reachedEnd > left) {
            canvas.drawRect(left, centerY - mReachedBarHeight / 2, reachedEnd,
                    centerY + mReachedBarHeight / 2, mReachedPaint);
        }
        // At zero progress the label starts right at the left padding, with no leading gap.
        float textStart = fraction > 0 ? reachedEnd + mTextOffset : left;
        float textY = centerY - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        canvas.drawText(text, textStart, textY, mTextPaint);
        // The thin bar starts one gap after the label and is skipped when the label already
        // reaches the right edge.
        float unreachedStart = textStart + textWidth + mTextOffset;
        if (unreachedStart < right) {
            canvas.drawRect(unreachedStart, centerY - mUnreachedBarHeight / 2, right,
                    centerY + mUnreachedBarHeight / 2, mUnreachedPaint);
        }
    }

    /**
     * Negative values count as 0. Values above max are kept (getProgress returns them) and drawn
     * as full.
     */
    public void setProgress(float progress) {
        mProgress = progress < 0 ? 0 : progress;
        invalidate();
    }

    /**
     * Sets the maximum and the progress together, e.g. setProgress(100, 100) shows a full bar.
     */
    public void setProgress(int progress, int max) {
        // A max of 0 or less is ignored and the previous max is kept; the progress is still
        // applied.
        if (max > 0) {
            mMax = max;
        }
        setProgress(progress);
    }

    public float getProgress() {
        return mProgress;
    }

    public int getMax() {
        return mMax;
    }

    public void setProgressTextColor(int color) {
        mTextColor = color;
        mTextPaint.setColor(color);
        invalidate();
    }

    public void setReachedBarColor(int color) {
        mReachedBarColor = color;
        mReachedPaint.setColor(color);
        invalidate();
    }

    public void setOnDrawPercentListener(OnDrawPercentListener listener) {
        mOnDrawPercentListener = listener;
        invalidate();
    }

    /**
     * onDraw clamps the returned value to 0..1, so any value is accepted, including NaN.
     */
    public interface OnDrawPercentListener {
        /**
         * The fraction of the bar (0..1) to draw as reached.
         */
        float OnDrawPercent(NumberProgressBar bar);
    }
}
