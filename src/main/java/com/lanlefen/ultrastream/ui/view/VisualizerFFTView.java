/*
 * Bar visualizer that reduces a byte array to 128 peak magnitudes. Each magnitude is drawn as a
 * vertical bar with a separate short cap above it, plus a baseline, all shaded by a vertical color
 * gradient. updateVisualizer fills the shared mBytes array and requests a redraw. onDraw turns
 * mBytes into line segments in mPoints and draws them with a single drawLines call.
 */
package com.lanlefen.ultrastream.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class VisualizerFFTView extends View {

    private Paint mForePaint = new Paint();
    /**
     * Peak magnitude per band, 0 to 128, written by updateVisualizer and read by onDraw.
     */
    private int[] mBytes;
    private float[] mPoints;
    private int mSpectrumNum = 128;
    private int mColors [] = new int [] {0xffffff00, 0xffffff00, 0xffffff00, 0xffffff00, 0xffffff00,
            0xffeeff00, 0xffeeff00, 0xffeeff00,
            0xffccff00, 0xffccff00, 0xffccff00, 0xffaaff00,
            0xff99ff00, 0xff88ff00, 0xff00ff00};

    public VisualizerFFTView(Context context) {
        super(context);
        init();
    }

    public VisualizerFFTView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VisualizerFFTView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mBytes = new int[mSpectrumNum];
        mForePaint.setStrokeWidth(8f);
        mForePaint.setAntiAlias(true);
    }

    public void updateVisualizer(byte[] bytes) {
        // Bytes per band: with 1024 bytes, band i covers indices 8i to 8i+7. Fewer than 128 bytes
        // gives 0, so every band reads 0. Bytes past 128*div are ignored.
        int div = bytes.length / mSpectrumNum;
        int value = 0;
        for(int i = 0; i < mSpectrumNum; i++) {
            value = 0;
            for(int j = 0; j < div; j++) {
                // abs is applied to the promoted int, so -128 yields 128.
                value = Math.max(value, Math.abs(bytes[i * div + j]));
            }
            mBytes[i] = value;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBytes == null) {
            return;
        }
        // Four floats per segment, two segments per band, plus 4 floats for the baseline: 1028
        // floats for 128 bands.
        if (mPoints == null || mPoints.length < mBytes.length * 8){
            mPoints = new float[mBytes.length * 8 + 4];
        }

        final int baseX = getWidth() / mSpectrumNum;
        final int height = getHeight();
        for(int i = 0; i < mSpectrumNum; i++)  {
            // Each band is centered in a slot of width getWidth()/128; the integer-division
            // remainder stays unused on the right.
            int left = baseX * i + baseX/2;
            mPoints[i * 8] = left;
            mPoints[i * 8 + 1] = height;
            mPoints[i * 8 + 2] = left;
            // Example with height 200 and peak 10: the bar runs from 200 up to 156, and the cap
            // from 128 to 120, leaving a 28-pixel gap.
            mPoints[i * 8 + 3] = height - mBytes[i] * 4 - 4;
            mPoints[i * 8 + 4] = left;
            mPoints[i * 8 + 5] = height - mBytes[i] * 4 - 28 - 4;
            mPoints[i * 8 + 6] = left;
            mPoints[i * 8 + 7] = height - mBytes[i] * 4 - 28 - 8 - 4;
        }

        // baseline along the bottom edge
        int lastIndex = mSpectrumNum * 8 + 0;
        mPoints[lastIndex++] = 4;
        mPoints[lastIndex++] = height;
        mPoints[lastIndex++] = getWidth() - 8;
        mPoints[lastIndex++] = height;

        // Null positions spread the colors evenly from the top (first entry) to the bottom (last
        // entry).
        LinearGradient mFFTGradient = new LinearGradient(0f, 0f, 0, getHeight(), mColors, null, Shader.TileMode.CLAMP);
        mForePaint.setShader(mFFTGradient);
        canvas.drawLines(mPoints, mForePaint);
    }
}
