/*
 * Image view that, given an exact width and a positive ratio attribute, forces its height to width
 * divided by ratio, rounded to the nearest pixel. Otherwise it measures as usual. It also stores a
 * string tag and a long time for callers to set and read. Exceptions thrown by the superclass
 * while drawing are swallowed.
 */
package com.lanlefen.nlib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.lanlefen.nlib.R;

public class LoweImageView extends AppCompatImageView {
    public LoweImageView(Context context) {
        this(context, null);
    }

    public LoweImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoweImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private float mRatio;

    private void init(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.LoweImageView);
        // The default of 0 means no ratio, so measuring is left unchanged.
        mRatio = array.getFloat(R.styleable.LoweImageView_ratio, 0.f);
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        if (widthMode == MeasureSpec.EXACTLY) {
            if (mRatio > 0) {
                //mRatio > 0，保持给定mRatio
                int heightSize = (int) (widthSize / mRatio + 0.5f);
                // Example: width 300 and ratio 1.5 give 200.5, truncated to 200; the added 0.5
                // rounds to the nearest pixel. EXACTLY makes the superclass take this height
                // whatever the parent offered.
                int measureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
                super.onMeasure(widthMeasureSpec, measureSpec);
                return;
            }
        }
        // A width that is not exact, such as wrap_content, ignores the ratio.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Plain values kept for callers; nothing in this class reads them.
     */
    private String viewTag = "";
    private long requestPicTime = 0;

    public String getViewTag() {
        return viewTag;
    }

    public void setViewTag(String viewTag) {
        this.viewTag = viewTag;
    }

    public long getRequestPicTime() {
        return requestPicTime;
    }

    public void setRequestPicTime(long requestPicTime) {
        this.requestPicTime = requestPicTime;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only Exception is caught, so Errors still propagate. A failed frame is simply left
        // undrawn.
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
            // 忽略绘制异常
        }
    }
}
