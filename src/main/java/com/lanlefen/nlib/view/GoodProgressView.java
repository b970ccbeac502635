/*
 * Draws a horizontal progress bar as a background rectangle over the whole view, then a rectangle
 * from the left edge, filled with a linear gradient, covering the progress percentage. The colors
 * are read once from styled attributes in the constructor. setProgressValue stores the value and
 * requests a redraw, and onDraw turns it into a filled width.
 */
package com.lanlefen.nlib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.lanlefen.nlib.R;

public class GoodProgressView extends View {

    private Paint mPaintBg, mPaintShader;

    /**
     * Both entries are replaced in the constructor, and each falls back to red when its attribute
     * is unset.
     */
    private int[] mColors = new int[]{Color.RED, Color.MAGENTA};

    public GoodProgressView(Context context) {
        this(context, null);
    }

    public GoodProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GoodProgressView(Context context, AttributeSet attrs, int defAttribute) {
        super(context, attrs, defAttribute);

        TypedArray array = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.GoodProgressView, defAttribute, 0);
        mColors[0]= array.getColor(R.styleable.GoodProgressView_startColor,Color.RED);
        mColors[1]=array.getColor(R.styleable.GoodProgressView_endColor,Color.RED);


        mPaintBg = new Paint();
        mPaintBg.setAntiAlias(true);
        mPaintBg.setStyle(Paint.Style.FILL);
        mPaintBg.setStrokeCap(Paint.Cap.ROUND);
        mPaintBg.setShader(null);
        mPaintBg.setColor(array.getColor(R.styleable.GoodProgressView_backgroundColor,Color.GRAY));

        mPaintShader = new Paint();
        mPaintShader.setAntiAlias(true);
        mPaintShader.setStyle(Paint.Style.FILL);
        mPaintShader.setStrokeCap(Paint.Cap.ROUND);

        progressValue = 0;
        // Recycled only after the last attribute read.
        array.recycle();

    }

    private int progressValue = 0;


    public void setProgressValue(int value) {
        // Capped at 100 only from above.
        this.progressValue = value > 100 ? 100 : value;
        // postInvalidate lets this be called from threads other than the UI thread.
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        int size = MeasureSpec.getSize(widthMeasureSpec);
        int width;
        int height;

        switch (mode) {
            case MeasureSpec.EXACTLY:
                width = size;
                break;
            case MeasureSpec.AT_MOST:
                // With wrap_content the width is only the horizontal padding, not the offered
                // size. Example: padding 8 + 8 gives width 16 and, below, height 16 / 10 = 1.
                width = getPaddingLeft() + getPaddingRight();
                break;
            default:
                // An unspecified mode measures to 0.
                width = 0;
                break;
        }
        mode = MeasureSpec.getMode(heightMeasureSpec);
        size = MeasureSpec.getSize(heightMeasureSpec);
        switch (mode) {
            case MeasureSpec.EXACTLY:
                height = size;
                break;
            case MeasureSpec.AT_MOST:
                // Integer division, so any width under 10 yields height 0.
                height = width / 10;
                break;
            default:
                height = 0;
                break;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Padding is ignored here; both rectangles cover the full measured size.
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        float prgs = (float)progressValue / 100.0f;
        prgs = prgs > 1.0f ? 1.0f : prgs;

        float evw = width,evh=height;

        canvas.drawRect(0, 0, evw, evh, mPaintBg);

        // The gradient spans the full width, not just the filled part, so at 50% only the first
        // half of the color range shows. A new shader is created on each draw.
        LinearGradient shader = new LinearGradient(0,0,evw,0,mColors,null,Shader.TileMode.CLAMP);
        mPaintShader.setShader(shader);
        // Example: width 200 and progress 35 give prgs 0.35 and a filled width of 70.
        float pw = prgs *evw;
        float ph = evh;
        canvas.drawRect(0,0,pw,ph,mPaintShader);

    }
}
