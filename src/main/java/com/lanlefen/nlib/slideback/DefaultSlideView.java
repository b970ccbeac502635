/*
 * Draws the edge-swipe back indicator that SlideBack drives. Each updateSlide call stores a
 * clamped width and a vertical centre, then requests a redraw. onDraw turns those two values into
 * a filled curved bump and a stroked arrow. Both shapes are scaled in opacity by how far the width
 * has reached its maximum.
 */
package com.lanlefen.nlib.slideback;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.TypedValue;
import android.view.View;

/**
 * Back indicator drawn at the left edge: a dark bump whose width follows the drag, with a white
 * '<' arrow that fades in as the bump grows. Full width means releasing will go back.
 */
public class DefaultSlideView extends View {
    /**
     * 32dp in px, fixed at construction. It is both the clamp for mOffset and the divisor for the
     * fade rate.
     */
    private float mMaxOffset;
    private float mOffset = 0;
    private float mY = 0;
    private Path mPath = new Path();
    private Paint mBgPaint;
    private Paint mArrowPaint;

    public DefaultSlideView(Context context) {
        super(context);
        mMaxOffset = dp2px(32);
        mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBgPaint.setStyle(Paint.Style.FILL);
        mBgPaint.setColor(Color.BLACK);
        mArrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mArrowPaint.setStyle(Paint.Style.STROKE);
        mArrowPaint.setStrokeWidth(dp2px(2));
        mArrowPaint.setStrokeCap(Paint.Cap.ROUND);
        mArrowPaint.setStrokeJoin(Paint.Join.ROUND);
        mArrowPaint.setColor(Color.WHITE);
    }

    private float dp2px(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Widest bump in px; SlideBack goes back when the drag reaches it.
     */
    public float getMaxOffset() {
        return mMaxOffset;
    }

    /**
     * offset is the bump width (0 hides it), y its vertical centre, both in px.
     */
    public void updateSlide(float offset, float y) {
        // Clamped to 0..mMaxOffset, so a drag past the limit keeps the bump at full width and a
        // negative drag hides it.
        mOffset = Math.max(0, Math.min(offset, mMaxOffset));
        mY = y;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mOffset <= 0) return;
        float rate = mOffset / mMaxOffset;
        // The bump is always five times the max width tall (160dp), centred on mY, whatever the
        // current width.
        float height = mMaxOffset * 5;
        float top = mY - height / 2;
        float bottom = mY + height / 2;
        // 左边缘上的平滑半圆形凸起
        mPath.reset();
        mPath.moveTo(0, top);
        // The tip reaches exactly x = mOffset at mY. The control points keep both ends flat
        // against x = 0, so the bump meets the edge without a corner.
        mPath.cubicTo(0, top + height * 0.25f, mOffset, top + height * 0.3f, mOffset, mY);
        mPath.cubicTo(mOffset, bottom - height * 0.3f, 0, bottom - height * 0.25f, 0, bottom);
        mPath.close();
        // At half width, rate 0.5 gives background alpha 0xB0 * 0.5 = 88 and arrow alpha 127. At
        // full width they are 176 and 255.
        mBgPaint.setAlpha((int) (0xB0 * rate));
        canvas.drawPath(mPath, mBgPaint);

        // The arrow is 6.4dp wide by 12.8dp tall and sits at half the bump width, so it moves
        // outward as the bump grows. mPath is reused for it after the bump has been drawn.
        float size = mMaxOffset * 0.2f;
        float centerX = mOffset / 2;
        mPath.reset();
        mPath.moveTo(centerX + size / 2, mY - size);
        mPath.lineTo(centerX - size / 2, mY);
        mPath.lineTo(centerX + size / 2, mY + size);
        mArrowPaint.setAlpha((int) (0xFF * rate));
        canvas.drawPath(mPath, mArrowPaint);
    }
}
