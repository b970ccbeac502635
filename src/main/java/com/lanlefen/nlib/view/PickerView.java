/*
 * Draws a vertical wheel of strings that the user drags through. The selected item sits at the
 * vertical centre, shifted by the live drag offset mMoveLen, with three neighbours drawn above and
 * three below. Each row's size and alpha fall off along a parabola of its distance from the
 * centre. A drag past half a row spacing moves mCurrentSelected by one, and resetPosition wraps or
 * clamps each index depending on loop. onDraw detects selection changes and reports them through
 * updateHandler; call setData before setCurrentSelect, which searches the current list.
 */
package com.lanlefen.nlib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lanlefen.nlib.R;

import java.util.ArrayList;
import java.util.List;

public class PickerView extends View {
    /**
     * Rows sit MARGIN_ALPHA * mMinTextSize apart, 1.8 * 25 = 45 px with the defaults, and doMove
     * uses the same spacing for its step threshold.
     */
    public static final float MARGIN_ALPHA = 1.8f;
    private int mCurrentSelected;
    private Paint mPaint;
    private Paint nPaint;

    private float mMaxTextSize = 30.0f;
    private float mMinTextSize = 25.0f;
    private float mMaxTextAlpha = 255.0f;
    private float mMinTextAlpha = 150.0f;

    private int mColorText = 775017;
    private int nColorText = 3618615;

    private List<String> mDataList;
    private boolean loop = true;// 是否可以循环
    private int textAlign = 0;// 0居中,1左对齐,2右对齐

    private float mLastDownY;
    private int mViewHeight;
    private int mViewWidth;
    /**
     * Live drag offset in pixels, positive when the content moves down; doMove rebases it by a row
     * spacing and doUp zeroes it.
     */
    private float mMoveLen = 0;
    private OnSelectListener mSelectListener = new OnSelectListener.Null();

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the listener runs as a
     * separate message after the current onDraw instead of inside it.
     */
    Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mDataList.size() == 0) return;
            mSelectListener.onSelect(PickerView.this, getDataByPosition(mCurrentSelected));
        }
    };

    /**
     * Stays -1 until the first draw, which records the starting index without firing the listener.
     */
    private int prePosition = -1;

    public PickerView(Context context) {
        super(context);
        init();
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // These are read before init() because init copies textAlign and both colours into the
        // paints.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PickerView);
        loop = a.getBoolean(R.styleable.PickerView_isLoop, loop);
        mColorText = a.getColor(R.styleable.PickerView_maxTextColor, mColorText);
        nColorText = a.getColor(R.styleable.PickerView_minTextColor, nColorText);
        mMaxTextSize = a.getDimension(R.styleable.PickerView_maxTextSize, mMaxTextSize);
        mMinTextSize = a.getDimension(R.styleable.PickerView_minTextSize, mMinTextSize);
        mMaxTextAlpha = a.getFloat(R.styleable.PickerView_maxTextAlpha, mMaxTextAlpha);
        mMinTextAlpha = a.getFloat(R.styleable.PickerView_minTextAlpha, mMinTextAlpha);
        textAlign = a.getInt(R.styleable.PickerView_textAlign, textAlign);
        a.recycle();
        init();
    }

    public void setOnSelectListener(OnSelectListener listener) {
        mSelectListener = listener;
    }

    /**
     * mCurrentSelected is not reset here; reads go through resetPosition, so an old index is
     * wrapped or clamped into the new list.
     */
    public void setData(List<String> datas) {
        mDataList = datas;
        invalidate();
    }

    /**
     * 选中回调
     */
    public interface OnSelectListener {
        void onSelect(PickerView view, String text);

        static class Null implements OnSelectListener {
            @Override
            public void onSelect(final PickerView view, final String text) {
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        mViewHeight = getMeasuredHeight();
        mViewWidth = getMeasuredWidth();
        invalidate();
    }


    private void init() {
        mDataList = new ArrayList<>();

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        switch (textAlign) {
            case 0:
                mPaint.setTextAlign(Paint.Align.CENTER);
                break;
            case 1:
                mPaint.setTextAlign(Paint.Align.LEFT);
                break;
            case 2:
                mPaint.setTextAlign(Paint.Align.RIGHT);
        }
        mPaint.setColor(mColorText);

        nPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        nPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        switch (textAlign) {
            case 0:
                nPaint.setTextAlign(Paint.Align.CENTER);
                break;
            case 1:
                nPaint.setTextAlign(Paint.Align.LEFT);
                break;
            case 2:
                nPaint.setTextAlign(Paint.Align.RIGHT);
        }
        nPaint.setColor(nColorText);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDataList.size() == 0) {
            return;
        }
        if (prePosition == -1) prePosition = mCurrentSelected;
        // A change made by a drag or a setter is reported once, on the draw that first sees it.
        if (mCurrentSelected != prePosition) {
            prePosition = mCurrentSelected;
            updateHandler.sendEmptyMessage(0);
        }
        // 先绘制中间的text
        String text = getDataByPosition(mCurrentSelected);
        // 控制透明度
        float per = parabola(mViewHeight / 3.0f, mMoveLen);
        // The weight per is 1 at the centre and 0 at a third of the view height; e.g. with height
        // 300 and offset 45, 1 - (45/100)^2 = 0.7975, so the size is 25 + 5 * 0.7975 ≈ 29 with the
        // defaults.
        mPaint.setTextSize(mMinTextSize + (mMaxTextSize - mMinTextSize) * per);
        mPaint.setAlpha((int) (mMinTextAlpha + (mMaxTextAlpha - mMinTextAlpha) * per));

        float y = (float) (mViewHeight / 2.0 + mMoveLen);
        Paint.FontMetricsInt fmi = mPaint.getFontMetricsInt();
        // Subtracting the midpoint of the font's top and bottom metrics centres the glyph box on
        // y, instead of putting the baseline there.
        float baseline = (float) (y - (fmi.bottom / 2.0 + fmi.top / 2.0));
        switch (textAlign) {
            case 0:
                canvas.drawText(text, mViewWidth / 2, baseline, mPaint);
                break;
            case 1:
                canvas.drawText(text, 0, baseline, mPaint);
                break;
            case 2:
                canvas.drawText(text, mViewWidth, baseline, mPaint);
        }
        // Three rows are drawn on each side, -1 above and 1 below; rows beyond a third of the
        // height get weight 0 and stay at the minimum size and alpha.
        for (int i = 1; i < 4; i++) {
            drawOtherText(canvas, i,-1);
            drawOtherText(canvas, i, 1);
        }
    }

    /**
     * 绘制上下多余的text
     *
     * @param position
     * @param scrollPosition
     */
    private void drawOtherText(Canvas canvas, int position, int scrollPosition) {
        // d is position row spacings, plus the drag offset for rows below or minus it for rows
        // above; e.g. row 1 above with mMoveLen 10 gives d = 45 - 10 = 35 and y = h/2 - 35, so the
        // row follows the finger.
        float d = MARGIN_ALPHA * mMinTextSize * position + scrollPosition * mMoveLen;
        float per = parabola(mViewHeight / 3.0f, d);

        nPaint.setTextSize(mMinTextSize + (mMaxTextSize - mMinTextSize) * per);
        nPaint.setAlpha((int) (mMinTextAlpha + (mMaxTextAlpha - mMinTextAlpha) * per));

        float y = (float) (mViewHeight / 2.0 + scrollPosition * d);
        Paint.FontMetricsInt fmi = nPaint.getFontMetricsInt();
        float baseline = (float) (y - (fmi.bottom / 2.0 + fmi.top / 2.0));

        int cPosition = mCurrentSelected + scrollPosition * position;
        int nextPosition = resetPosition(cPosition);
        String text = getDataByPosition(cPosition);
        // Without loop, resetPosition clamps an index off either end to a different value, which
        // marks it as outside the list, and the row is left blank instead of repeating the first
        // or last item.
        if (nextPosition !=cPosition && !loop){
            text = "";
        }
        switch (textAlign) {
            case 0:
                canvas.drawText(text, mViewWidth / 2, baseline, nPaint);
                break;
            case 1:
                canvas.drawText(text, 0, baseline, nPaint);
                break;
            case 2:
                canvas.drawText(text, mViewWidth, baseline, nPaint);
        }
    }


    /*
     * 抛物线
     * c 二次都函数的a参数
     * x 二次函数的x参数
     */
    private float parabola(float c, float x) {
        float y = (float) (1 - Math.pow(x / c, 2));
        return y < 0 ? 0 : y;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                doDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                doMove(event);
                break;
            case MotionEvent.ACTION_UP:
                doUp();
                break;
        }

        // Returning true for every event keeps the MOVE and UP events of the gesture coming to
        // this view.
        return true;
    }

    private void doDown(MotionEvent event) {
        mLastDownY = event.getY();
    }

    private void doMove(MotionEvent event) {
        mMoveLen += (event.getY() - mLastDownY);

        // Past half a row spacing, the selection steps one item and the offset is rebased by a
        // full spacing; e.g. an offset of 30 with spacing 45 moves to the previous item and leaves
        // -15, so the rows do not jump on screen.
        if (mMoveLen > MARGIN_ALPHA * mMinTextSize / 2) {
            // 往下滑超过离开距离
            mCurrentSelected--;
            mMoveLen = mMoveLen - MARGIN_ALPHA * mMinTextSize;
        } else if (mMoveLen < -MARGIN_ALPHA * mMinTextSize / 2) {
            // 往上滑超过离开距离
            mCurrentSelected++;
            mMoveLen = mMoveLen + MARGIN_ALPHA * mMinTextSize;
        }

        mCurrentSelected = resetPosition(mCurrentSelected);

        mLastDownY = event.getY();
        invalidate();
    }

    private void doUp() {
        // On release the offset drops to zero, so the selected row snaps straight to the centre
        // with no settling animation.
        mMoveLen = 0;
        mLastDownY = 0;
        invalidate();
    }

    private String getDataByPosition(int position) {
        if (mDataList.size() == 0) return "";
        return mDataList.get(resetPosition(position));
    }

    private int resetPosition(int position) {
        int size = mDataList.size();
        if (size == 0) return 0;
        if (position < 0) {
            // The recursion adds or subtracts size until the index is in range; e.g. with size 5,
            // position -7 goes -7 → -2 → 3 under loop, and gives 0 without it.
            return loop ? resetPosition(position + size) : 0;
        } else if (position >= size) {
            return loop ? resetPosition(position - size) : size - 1;
        }
        return position;
    }

    public void setCurrentSelect(String currentTime) {
        // Defaults to the last item when no string matches, and then no redraw is requested;
        // currentTime must be non-null because equals is called on it.
        mCurrentSelected = mDataList.size() - 1;
        for (int i = 0; i < mDataList.size(); i++) {
            if (currentTime.equals(mDataList.get(i))) {
                mCurrentSelected = i;
                invalidate();
                break;
            }
        }
    }

    public void setIsLoop(boolean loop) {
        this.loop = loop;
    }

    public int getCurrentSelected() {
        return mCurrentSelected;
    }

    public void setCurrentSelected(int currentSelected) {
        this.mCurrentSelected = currentSelected;
        invalidate();
    }
}
