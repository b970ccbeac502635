/*
 * Draws its lines of text itself when it holds any, and falls back on TextView's drawing when the
 * list is empty or a single line fits with LEFT alignment. A single line too wide for the view
 * scrolls horizontally by 2 pixels per frame. Two or more lines scroll vertically by half a pixel
 * per frame, in a loop. addText, removeText and clearAllText change the list, rebuild state
 * through upDateMath and invalidate the view. While scrolling, onDraw invalidates itself every
 * frame. The mutators and onDraw are synchronized on the view, so a list change never lands in the
 * middle of a draw.
 */
package com.lanlefen.ultrastream.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;

public class AutoScrollTextView extends AppCompatTextView {

    /**
     * Lines to draw. addText keeps duplicates out. One entry scrolls sideways only when it is too
     * wide; two or more entries always scroll vertically.
     */
    private ArrayList<String> paintText = new ArrayList<>();
    private Paint mPaint;
    /**
     * Scroll offset in pixels, shared by both scroll modes. onDraw grows it by 2 (horizontal) or
     * 0.5 (vertical) each frame and wraps it to 0 at the end of a cycle.
     */
    private float step = 0;
    private float y = 0;
    /**
     * Cached drawable positions. A value of 0 means not yet computed: onDraw fills them lazily,
     * and upDateMath resets them to 0 after every list change.
     */
    private float drawableX0 = 0;
    private float drawableX1 = 0;
    private float drawableY = 0;
    private Drawable leftDrawable;
    /**
     * True while onDraw is scheduling its own next frame. The mutators then skip invalidate,
     * because the running loop redraws anyway.
     */
    private boolean removed = false;
    private boolean isWarning = false;
    private boolean isRecLoop = false;

    public AutoScrollTextView(Context context) {
        super(context);
    }

    public AutoScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoScrollTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Creates the paint once, from the text size and color at that moment; only setTextColor
     * updates it afterwards. With lines present, it sets the first baseline and takes the left
     * compound drawable, the only one the custom paths draw.
     */
    private synchronized void upDateMath() {
        if (mPaint == null) {
            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setTextSize(getTextSize());
            mPaint.setColor(getCurrentTextColor());
            mPaint.setTypeface(Typeface.DEFAULT);
        }
        if (paintText == null) {
            paintText = new ArrayList<>();
        }
        if (paintText != null && paintText.size() > 0) {
            y = getTextSize() + getPaddingTop();

            Drawable[] drawables = getCompoundDrawables();
            leftDrawable = drawables[0];
            drawableX0 = 0;
            drawableX1 = 0;
            drawableY = 0;
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
    }

    public void addSingleText(String text) {
        addSingleText(text, Paint.Align.LEFT);
    }

    /**
     * Replaces all lines with one trimmed line, so text must not be null. setText is also called
     * so that the LEFT case can use TextView's own drawing. addText runs before the alignment is
     * set because, on the first call, addText is what creates mPaint.
     */
    public synchronized void addSingleText(String text, Paint.Align mode) {
        text = text.trim();
        if (paintText != null) {
            paintText.clear();
            setText(text);
            addText(text);
        }
        if (mPaint != null) {
            mPaint.setTextAlign(mode);
        }

    }

    public synchronized void addText(String text) {
        if (paintText != null) {
            // A duplicate is ignored entirely, with no redraw.
            if (!paintText.contains(text)) {
                paintText.add(text);
                upDateMath();
                if (!removed) {
                    invalidate();
                }
            }
        }
    }

    public synchronized void removeText(String text) {
        if (paintText != null) {
            paintText.remove(text);
            upDateMath();
            if (!removed) {
                invalidate();
            }
        }
    }

    public synchronized void clearAllText() {
        if (paintText != null) {
            paintText.clear();
            upDateMath();
            if (!removed) {
                invalidate();
            }
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Dropping the flag here makes the next mutation invalidate again.
        if (paintText == null || paintText.size() == 0) {
            removed = false;
            super.onDraw(canvas);
            return;
        }
        int drawPadding = 0;
        if (leftDrawable != null) {
            // Centres the drawable vertically. Example: height 100 with compound top and bottom
            // padding of 10 each gives a content height of 80. A 20-pixel drawable then sits at 30
            // plus the top padding.
            if (drawableY == 0) {
                int contentHeight = (getBottom() - getTop() - getCompoundPaddingBottom()) - getCompoundPaddingTop();

                Rect dr = leftDrawable.getBounds();
                if (dr.height() > 0) {
                    drawableY = (contentHeight - dr.height()) / 2 + getPaddingTop();
                } else {
                    drawableY = (contentHeight - leftDrawable.getMinimumHeight()) / 2
                            + getPaddingTop();
                }
            }
            if (drawableX0 == 0) {
                // Start x for a drawable that scrolls along with the text from the right side.
                drawableX0 = getWidth() - getCompoundPaddingLeft() + getPaddingLeft();
            }
            if (drawableX1 == 0) {
                drawableX1 = getPaddingLeft();
            }
            // Compound left padding covers the drawable and its gap, so the text needs that much
            // room in addition to its own width.
            drawPadding = getCompoundPaddingLeft();
        }

        if (paintText.size() == 1) {
            float textWidth = mPaint.measureText(paintText.get(0));
            if (textWidth + drawPadding <= getWidth()) {
                removed = false;
                switch (mPaint.getTextAlign()) {
                    // LEFT relies on TextView rendering the text stored by addSingleText.
                    case LEFT:
                        super.onDraw(canvas);
                        break;
                    case RIGHT:
                        if (leftDrawable != null) {
                            canvas.save();
                            canvas.translate((getWidth() - textWidth - drawPadding), drawableY);
                            leftDrawable.draw(canvas);
                            canvas.restore();
                        }

                        // With RIGHT alignment the x is where the text ends, so the text finishes
                        // at the right edge and the drawable is translated to just left of it.
                        canvas.drawText(paintText.get(0), getWidth(), y, mPaint);
                        break;
                    case CENTER:
                        if (leftDrawable != null) {
                            canvas.save();
                            canvas.translate(drawableX0 - step, drawableY);
                            leftDrawable.draw(canvas);
                            canvas.restore();
                        }

                        canvas.drawText(paintText.get(0), getWidth() / 2, y, mPaint);
                        break;
                }
            } else {
                if (leftDrawable != null) {
                    canvas.save();
                    canvas.translate(drawableX0 - step, drawableY);
                    leftDrawable.draw(canvas);
                    canvas.restore();
                }

                switch (mPaint.getTextAlign()) {
                    case LEFT:
                        if (drawableY > 0 && getCompoundPaddingLeft() > 0) {
                            canvas.drawText(paintText.get(0), drawableX0 + drawPadding - step,
                                    y + drawableY - (getCompoundPaddingLeft() - y) / 2f, mPaint);
                        } else {
                            // The text starts at the right edge and slides left by step.
                            canvas.drawText(paintText.get(0), getWidth() - step, y, mPaint);
                        }
                        break;
                    case RIGHT:
                        canvas.drawText(paintText.get(0), getWidth() + textWidth - step, y,
                                mPaint);
                        break;
                    case CENTER:
                        canvas.drawText(paintText.get(0), getWidth() / 2 + textWidth - step, y,
                                mPaint);
                }

                // The cycle ends once the text has fully left the view. Example: with width 300
                // and text width 500, step resets after passing 800, about 400 frames later.
                step += 2F;
                if (step > getWidth() + textWidth) {
                    step = 0;
                }
                removed = true;
                invalidate();
            }
        } else {
            float textY = y - step;
            for (int i = 0; i < paintText.size(); i++) {
                canvas.drawText(paintText.get(i), drawableX1 + getCompoundPaddingLeft(), textY
                        + (2 * i * getTextSize()), mPaint);
            }
            // The first line is drawn again after the last one. When step reaches the full period,
            // this copy sits where the first line began, so the wrap to 0 shows no jump.
            canvas.drawText(paintText.get(0), drawableX1 + getCompoundPaddingLeft(), textY
                    + (2 * paintText.size() * getTextSize()), mPaint);

            if (leftDrawable != null) {
                canvas.save();
                canvas.translate(drawableX1, drawableY);
                leftDrawable.draw(canvas);
                canvas.restore();
            }

            // Lines are 2 text sizes apart. Example: 3 lines at size 20 give a period of 120
            // pixels, which takes 240 frames.
            step += 0.5F;
            if (step > 2 * paintText.size() * getTextSize()) {
                step = 0;
            }

            removed = true;
            invalidate();
        }
    }

    /**
     * Returns the longest line, the last one on a tie, plus four spaces. An empty list yields only
     * the four spaces.
     */
    public String getMaxText() {
        String temp = "";
        for (String text : paintText) {
            if (text.length() >= temp.length()) {
                temp = text;
            }
        }
        return temp + "    ";
    }

    public boolean isWarning() {
        return isWarning;
    }

    public void setWarning(boolean isWarning) {
        this.isWarning = isWarning;
    }

    /**
     * Keeps the custom paint's color in step with TextView's. Before mPaint exists, upDateMath
     * reads the current color when it creates it.
     */
    @Override
    public void setTextColor(@ColorInt int color) {
        super.setTextColor(color);
        if (mPaint != null) {
            mPaint.setColor(getCurrentTextColor());
        }
    }

    public boolean isRecLoop() {
        return isRecLoop;
    }

    public void setRecLoop(boolean recLoop) {
        isRecLoop = recLoop;
    }
}
