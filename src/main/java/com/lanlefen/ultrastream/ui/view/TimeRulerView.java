/*
 * Draws a horizontally scrolling time ruler whose green centre line marks the play position plus a
 * user drag offset, and lets the user drag, fling, pinch or double-tap to change its scale. Times
 * are kept in seconds. setValue turns milliseconds into playValue and maxValue, and setType picks
 * the pixels and seconds per tick. onDraw works out the left-edge time and pixel shift that
 * onDrawLine uses to place ticks and date labels. Touch handling changes offsetValue and the scale
 * index, and a fling runnable keeps moving offsetValue after release. A click on a paired control
 * view shows the ruler, and a delayed runnable hides it again and restores that control.
 */
package com.lanlefen.ultrastream.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.TextView;

import com.lanlefen.nlib.utils.AndroidUtil;

import java.util.TimeZone;

public class TimeRulerView extends View {
    /**
     * Scale names accepted by setType(String) and reported to OnTypeListener; their order from
     * 1MIN to 1MONTH matches the internal index 0 to 4 that zoom gestures step through.
     */
    public final static String TYPE_ONE_MIN = "1MIN";
    public final static String TYPE_TEN_MIN = "10MIN";
    public final static String TYPE_ONE_HOUR = "1HOUR";
    public final static String TYPE_ONE_DAY = "1DAY";
    public final static String TYPE_ONE_MONTH = "1MONTH";
    /**
     * While this stays -1 onDraw draws nothing, so a scale must be set once before anything shows.
     */
    private int type = -1;//-1:未选择
    private int height;
    private int width;
    //change zoom type
    private int stepSize = 0;
    /**
     * Number of minor ticks that fit across the width; 0 means not yet computed, and setType
     * resets it to 0 so the next onDraw recomputes it and maxScaleTime for the new step size.
     */
    private double maxScaleCount = 0;
    /**
     * Seconds between two minor ticks; together with stepSize in pixels this sets how many pixels
     * stand for one second.
     */
    private int stepTime = 0;
    /**
     * Seconds between major ticks; a tick whose time is an exact multiple of this gets the long
     * line and label.
     */
    private int maxStepTime = 0;
    private double maxScaleTime = 0;
    /**
     * Total length and current play position in whole seconds, both set by setValue from
     * milliseconds.
     */
    private long maxValue = 0;
    private long playValue = 0;
    /**
     * Offset at touch-down, so each drag is applied from this baseline and adds to earlier drags
     * instead of restarting.
     */
    private long lastOffsetValue = 0;
    /**
     * Seconds the user has dragged or flung away from playValue; the centre line shows playValue
     * plus this.
     */
    private long offsetValue = 0;
    /**
     * Time of the first tick drawn and its x offset in pixels, both recomputed on every onDraw.
     */
    private long startScaleTime = 0;
    private long startPosition = 0;
    private long maxHeightLine = 0;
    private long minHeightLine = 0;


    private Paint scalePaint = new Paint();
    private Paint scalePaintTextSmall = new Paint();
    private Paint scalePaintTextBig = new Paint();
    private Paint middlePaint = new Paint();

    private TimeZone timeZone;
    /**
     * Seconds the set time zone is ahead of GMT, computed in setTimeZone; it is added to the start
     * time only for the day and month scales.
     */
    private long offsetTime = 0;

    public TimeRulerView(Context context) {
        super(context);
        initView();
    }

    public TimeRulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public TimeRulerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Sets up white paints for ticks and labels and a green centre-line paint; text sizes go
     * through dip2px so labels follow screen density, and the alignment set here is overwritten by
     * setType.
     */
    private void initView() {
        scalePaint.setColor(Color.WHITE);
        scalePaint.setAntiAlias(true);
        scalePaint.setDither(true);
        scalePaint.setStyle(Paint.Style.STROKE);
        scalePaint.setFakeBoldText(true);

        scalePaintTextSmall.setColor(Color.WHITE);
        scalePaintTextSmall.setAntiAlias(true);
        scalePaintTextSmall.setDither(true);
        scalePaintTextSmall.setStyle(Paint.Style.STROKE);
        scalePaintTextSmall.setFakeBoldText(true);
        scalePaintTextSmall.setTextSize(AndroidUtil.dip2px(getContext(), 10));
        scalePaintTextSmall.setTextAlign(Paint.Align.LEFT);

        scalePaintTextBig.setColor(Color.WHITE);
        scalePaintTextBig.setAntiAlias(true);
        scalePaintTextBig.setDither(true);
        scalePaintTextBig.setStyle(Paint.Style.STROKE);
        scalePaintTextBig.setFakeBoldText(true);
        scalePaintTextBig.setTextSize(AndroidUtil.dip2px(getContext(), 18));
        scalePaintTextBig.setTextAlign(Paint.Align.LEFT);

        middlePaint.setColor(Color.GREEN);
        middlePaint.setAntiAlias(true);
        middlePaint.setDither(true);
        middlePaint.setStyle(Paint.Style.STROKE);
        middlePaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Reports the new scale name to the listener first, then applies it through setType(String);
     * only zoom gestures reach this path, so calling the public setType(String) never fires the
     * listener. Indexes outside 0 to 4 do nothing.
     */
    private void setType(int type) {
        switch (type) {
            case 0:
                if (onTypeListener != null) {
                    onTypeListener.OnTypeChannged(TYPE_ONE_MIN);
                }
                setType(TYPE_ONE_MIN);
                break;
            case 1:
                if (onTypeListener != null) {
                    onTypeListener.OnTypeChannged(TYPE_TEN_MIN);
                }
                setType(TYPE_TEN_MIN);
                break;
            case 2:
                if (onTypeListener != null) {
                    onTypeListener.OnTypeChannged(TYPE_ONE_HOUR);
                }
                setType(TYPE_ONE_HOUR);
                break;
            case 3:
                if (onTypeListener != null) {
                    onTypeListener.OnTypeChannged(TYPE_ONE_DAY);
                }
                setType(TYPE_ONE_DAY);
                break;
            case 4:
                if (onTypeListener != null) {
                    onTypeListener.OnTypeChannged(TYPE_ONE_MONTH);
                }
                setType(TYPE_ONE_MONTH);
                break;
        }
    }

    /**
     * Maps a scale name to its index, then sets the tick width in pixels, the seconds per minor
     * and major tick, and the label alignment. An unknown name leaves every setting unchanged but
     * still requests a redraw.
     */
    public void setType(String type) {
        int typeInt = -1;
        switch (type) {
            case TYPE_ONE_MIN:
                typeInt = 0;
                break;
            case TYPE_TEN_MIN:
                typeInt = 1;
                break;
            case TYPE_ONE_HOUR:
                typeInt = 2;
                break;
            case TYPE_ONE_DAY:
                typeInt = 3;
                break;
            case TYPE_ONE_MONTH:
                typeInt = 4;
                break;
        }
        switch (typeInt) {
            case 0:
                this.type = 0;
                stepSize = AndroidUtil.dip2px(getContext(), 12);
                stepTime = 10;
                maxStepTime = 60;
                maxScaleCount = 0;
                scalePaintTextSmall.setTextAlign(Paint.Align.LEFT);
                scalePaintTextBig.setTextAlign(Paint.Align.LEFT);
                break;
            case 1:
                this.type = 1;
                stepSize = AndroidUtil.dip2px(getContext(), 15);
                stepTime = 120;
                maxStepTime = 600;
                maxScaleCount = 0;
                scalePaintTextSmall.setTextAlign(Paint.Align.LEFT);
                scalePaintTextBig.setTextAlign(Paint.Align.LEFT);
                break;
            case 2:
                this.type = 2;
                stepSize = AndroidUtil.dip2px(getContext(), 12);
                stepTime = 600;
                maxStepTime = 3600;
                maxScaleCount = 0;
                scalePaintTextSmall.setTextAlign(Paint.Align.LEFT);
                scalePaintTextBig.setTextAlign(Paint.Align.LEFT);
                break;
            case 3:
                this.type = 3;
                //12h--35dp
                stepSize = AndroidUtil.dip2px(getContext(), 35);
                stepTime = 43200;
                maxStepTime = 86400;
                maxScaleCount = 0;
                // Day and month scales centre labels on their tick, while minute and hour scales
                // align them LEFT so text starts just right of the tick.
                scalePaintTextSmall.setTextAlign(Paint.Align.CENTER);
                scalePaintTextBig.setTextAlign(Paint.Align.CENTER);
                break;
            case 4:
                this.type = 4;
                //15day--45dp
                stepSize = AndroidUtil.dip2px(getContext(), 45);
                stepTime = 1296000;
                maxStepTime = 2592000;
                maxScaleCount = 0;
                scalePaintTextSmall.setTextAlign(Paint.Align.CENTER);
                scalePaintTextBig.setTextAlign(Paint.Align.CENTER);
                break;
            default:
                break;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn before a scale is chosen, or while both the play position and the total
        // length are zero.
        if (type == -1 || (playValue == 0 && maxValue == 0)) {
            return;
        }
        width = getWidth();
        height = getHeight();
        // Long lines reach three quarters of the height and short lines a third; labels are drawn
        // just below these heights.
        maxHeightLine = height * 3 / 4;
        minHeightLine = height / 3;
        // maxScaleTime is the number of seconds the full width spans: 360 px wide with 36 px per
        // 10 s tick gives 10 ticks and 100 s.
        if (maxScaleCount == 0) {
            //计算总共刻度个数
            maxScaleCount = width * 1.0 / stepSize;
            maxScaleTime = maxScaleCount * stepTime;
        }
        //计算最左测刻度对应的时间和偏移量
        startScaleTime = (long) (playValue + offsetValue - (maxScaleTime / 2.0));
        if (type == 3 || type == 4) {
            startScaleTime = startScaleTime + offsetTime;
        }
        // Rounds the start down to a tick boundary and turns the cut-off seconds into pixels, so
        // the first tick lands at or left of the edge: stepTime 10, stepSize 36 and start 1234
        // give 1230 and (1230 - 1234) * 36 / 10 = -14 px. Long division truncates toward zero, so
        // a negative start rounds up instead.
        startPosition = (startScaleTime / stepTime * stepTime - startScaleTime) * stepSize / stepTime;
        startScaleTime = startScaleTime / stepTime * stepTime;
        canvas.drawLine(width / 2, 0, width / 2, height, middlePaint);
        onDrawLine(canvas);
    }

    /**
     * Both arguments are milliseconds and are stored as whole seconds; the total limits how far
     * ticks are drawn.
     */
    public void setValue(long currentTime, long allTime) {
        this.maxValue = allTime / 1000;
        setPlayValue(currentTime);
    }

    /**
     * Shows the centre time (play position plus drag offset) in the set time zone on the linked
     * text view, and redraws only while visible. Dragging alone does not refresh that text; it
     * catches up on the next call here.
     */
    private void setPlayValue(long currentTTime) {
        this.playValue = currentTTime / 1000;
        if (currentTime != null) {
            currentTime.setText(
                    com.lanlefen.nlib.utils.DateUtil.formatMs2String(timeZone, (playValue + offsetValue) * 1000, "HH:mm:ss"));
        }
        if (this.getVisibility() == VISIBLE) {
            postInvalidate();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        if (getVisibility() == visibility) {
            return;
        }
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            postInvalidate();
        }
    }

    public static interface OnTypeListener {
        public void OnTypeChannged(String type);
    }

    /**
     * Splits the formatted time on '-': index 0 is the year with a leading space, 1 the short
     * month name, 2 the day of month and 3 HH:mm, the order onDrawLine reads.
     */
    private String[] getDateStrings(long timeMiss) {
        String date = com.lanlefen.nlib.utils.DateUtil
                .formatMs2String(timeZone, timeMiss, " yyyy-MMM-dd-HH:mm");
        String[] strings = date.split("-");
        return strings;
    }

    /**
     * Walks ticks one stepTime apart from startScaleTime, the count that fits across the view plus
     * extra ones past the edge, and places tick i at x = stepSize * i + startPosition (rulerTop
     * holds that x). When a total length is set, the loop stops once a tick's time passes it by
     * more than one step.
     */
    private void onDrawLine(Canvas canvas) {
        long rulerTop = 0;
        for (int i = 0; i <= (maxScaleCount + 1); i++) {
            long timeMiss = startScaleTime + stepTime * i;

            if (maxValue != 0) {
                if (timeMiss > maxValue + stepTime) {
                    break;
                }
            }
            rulerTop = stepSize * i + startPosition;
            boolean isMax = isMaxStep(timeMiss);
            String[] dates = getDateStrings(timeMiss * 1000);
            switch (type) {
                case 0:
                case 1:
                case 2:
                    // Minute and hour scales: a major tick gets a long line and its HH:mm label.
                    // At midnight the line is replaced by a full-height bar, with the day number
                    // in large text and the month plus year beside it.
                    if (isMax) {
                        String timeString = dates[3];
                        if (timeString.equals("00:00")) {
                            canvas.drawText(dates[2], rulerTop + 10, (height + scalePaintTextBig.getTextSize()) / 2, scalePaintTextBig);
                            canvas.drawText(dates[1] + dates[0], rulerTop + 15 + scalePaintTextBig.measureText(dates[2]), (height + scalePaintTextBig.getTextSize()) / 2, scalePaintTextSmall);
                            canvas.drawRect(rulerTop - 1, 0, rulerTop + 1, height, scalePaint);
                        } else {
                            canvas.drawLine(rulerTop, 0, rulerTop, isMax ? maxHeightLine : minHeightLine, scalePaint);
                        }
                        canvas.drawText(timeString, rulerTop + 10, maxHeightLine + scalePaintTextSmall.getTextSize(), scalePaintTextSmall);
                    } else {
                        canvas.drawLine(rulerTop, 0, rulerTop, minHeightLine, scalePaint);
                    }
                    break;
                // Day scale (12 h ticks, 24 h major): a major tick is only a full-height line with
                // no label. Labels go on the minor tick between them: the day number and month,
                // plus the year on the first of the month.
                case 3:
                    canvas.drawLine(rulerTop, 0, rulerTop, isMax ? height : minHeightLine, scalePaint);
                    if (isMax) {
                        break;
                    }
                    canvas.drawText(dates[2], rulerTop, minHeightLine + scalePaintTextBig.getTextSize(), scalePaintTextBig);
                    if (dates[2].equals("01")) {
                        canvas.drawText(dates[1] + dates[0], rulerTop, maxHeightLine + scalePaintTextSmall.getTextSize(), scalePaintTextSmall);
                    } else {
                        canvas.drawText(dates[1], rulerTop, maxHeightLine + scalePaintTextSmall.getTextSize(), scalePaintTextSmall);
                    }
                    break;
                // Month scale (15 day ticks, 30 day major): major ticks draw a full-height line,
                // and minor ticks carry the month name and the year.
                case 4:
                    //主要刻度,副刻度
                    if (isMax) {
                        canvas.drawLine(rulerTop, 0, rulerTop, isMax ? height : minHeightLine, scalePaint);
                    } else {
                        canvas.drawText(dates[1], rulerTop, minHeightLine + scalePaintTextBig.getTextSize(), scalePaintTextBig);
                        canvas.drawText(dates[0], rulerTop, maxHeightLine + scalePaintTextSmall.getTextSize(), scalePaintTextSmall);
                    }
                    break;
            }
        }
    }

    /**
     * True when timeMiss is an exact multiple of maxStepTime: with maxStepTime 60, 120 gives 120 -
     * 120 = 0 and true, while 130 gives 120 - 130 = -10 and false.
     */
    private boolean isMaxStep(long timeMiss) {
        long modValue = timeMiss / maxStepTime * maxStepTime - timeMiss;
        return modValue == 0;
    }

    private OnTypeListener onTypeListener;
    private VelocityTracker velocityTracker;
    private float startX = 0;
    /**
     * moved true means single-finger drag mode and a second finger switches it to pinch mode; done
     * blocks further moves, once a pinch has changed the scale, until the next touch-down.
     */
    private boolean moved = false;
    private boolean done = false;
    /**
     * Finger distance in pixels when the second finger went down; pinch detection compares against
     * it.
     */
    private double DS = 0;
    private long downTime = 0;
    /**
     * Latest horizontal speed in pixels per second; lastVelocity keeps the sample before it, and
     * the fling starts from that earlier one.
     */
    private long XVelocity = 0;
    private long lastVelocity = 0;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A new touch cancels any pending auto-hide and fling, and a second touch-down
                // within 300 ms of the previous one steps the scale up toward the month scale.
                removeCallbacks(hideSelf);
                removeCallbacks(fastMove);
                if ((System.currentTimeMillis() - downTime) < 300) {
                    upType();
                }
                downTime = System.currentTimeMillis();
                startX = event.getRawX();
                lastOffsetValue = offsetValue;
                if (velocityTracker != null) {
                    velocityTracker.clear();
                }
                moved = true;
                done = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (done) {
                    return true;
                }
                if (moved) {
                    int mv = (int) (startX - event.getRawX());
                    // Pixels moved left become seconds forward: with stepTime 10 and stepSize 36,
                    // dragging 72 px left adds 72 * 10 / 36 = 20 s to the offset, and dragging
                    // right subtracts.
                    offsetValue = lastOffsetValue + (long) mv * stepTime / stepSize;
                    if (velocityTracker == null) {
                        velocityTracker = VelocityTracker.obtain();
                    }
                    //将ev的点添加到tracker中
                    velocityTracker.addMovement(event);
                    // 以每1000毫秒移动的像素计算速度，最大为4000
                    velocityTracker.computeCurrentVelocity(1000, 4000);
                    lastVelocity = XVelocity;
                    XVelocity = (long) velocityTracker.getXVelocity();
                    invalidate();
                } else {
                    // Compares the current finger distance with DS and, once they differ by more
                    // than 40 px, changes the scale one step: spreading goes toward the month
                    // scale and pinching toward the minute scale.
                    float xL = event.getX(0) - event.getX(1);
                    float yL = event.getY(0) - event.getY(1);
                    double newDS = xL * xL + yL * yL;
                    if (Math.abs(DS - Math.sqrt(newDS)) > 40) {
                        done = true;
                        if (DS < Math.sqrt(newDS)) {
                            upType();
                        } else {
                            downType();
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Release schedules the auto-hide after 5 s and starts the fling 50 ms later from
                // the second-to-last velocity sample.
                moved = false;
                postDelayed(hideSelf, 5000);
                XVelocity = lastVelocity;
                postDelayed(fastMove, 50);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When one of two fingers lifts, move events go back to drag handling.
                moved = true;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:            //多点触控操作类型
                moved = false;
                float Dx = event.getX(0) - event.getX(1);            //获取X轴方向的触摸距离
                float Dy = event.getY(0) - event.getY(1);            //获取Y轴方向的触摸距离
                DS = Math.sqrt(Dx * Dx + Dy * Dy);
                break;
        }
        return true;
    }

    /**
     * Steps the scale index one toward the minute scale and notifies through setType(int); does
     * nothing at index 0 or while unset.
     */
    private void downType() {
        if (type > 0) {
            type--;
            setType(type);
        }
    }

    /**
     * Steps the scale index one toward the month scale; does nothing at index 4, and an unset
     * index of -1 becomes 0, the minute scale.
     */
    private void upType() {
        if (type < 4) {
            type++;
            setType(type);
        }
    }

    public void setOnTypeListener(OnTypeListener onTypeListener) {
        this.onTypeListener = onTypeListener;
    }

    private TextView currentTime;
    private View rulerControl;

    /**
     * Links the text view that shows the centre time and the control that swaps places with the
     * ruler. Clicking the control disables the text view, hides the control, shows the ruler and
     * restarts the 5 s auto-hide.
     */
    public void setCurrentTextView(final TextView currentTextView, View rulerControl) {
        this.currentTime = currentTextView;
        this.rulerControl = rulerControl;
        rulerControl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTextView.setEnabled(false);
                TimeRulerView.this.rulerControl.setVisibility(GONE);
                setVisibility(VISIBLE);
                removeCallbacks(hideSelf);
                postDelayed(hideSelf, 5000);
            }
        });
    }

    /**
     * Runs every 30 ms. Each run moves the speed 100 px/s toward zero and, while the speed keeps
     * its sign, shifts the offset by speed / 10 seconds in the direction a drag would, at any
     * scale. A start of 1000 gives nine shifts (90, 80 ... 10), moving the offset back 450 s. Each
     * continuing run cancels the pending auto-hide and posts a new one, so hiding waits about 5 s
     * after the fling ends.
     */
    private Runnable fastMove = new Runnable() {
        @Override
        public void run() {
            if (XVelocity > 0) {
                XVelocity = XVelocity - 100;
                if (XVelocity > 0) {
                    offsetValue -= XVelocity / 10;
                    postDelayed(fastMove, 30);
                    removeCallbacks(hideSelf);
                }
            } else {
                XVelocity = XVelocity + 100;
                if (XVelocity < 0) {
                    offsetValue -= XVelocity / 10;
                    postDelayed(fastMove, 30);
                    removeCallbacks(hideSelf);
                }
            }
            invalidate();
            postDelayed(hideSelf, 5000);
        }
    };

    /**
     * Swaps back: re-enables the text view, shows the control and hides the ruler. It uses both
     * linked views, so setCurrentTextView must have been called before a touch or click schedules
     * this.
     */
    private Runnable hideSelf = new Runnable() {
        @Override
        public void run() {
            currentTime.setEnabled(true);
            rulerControl.setVisibility(VISIBLE);
            setVisibility(GONE);
        }
    };

    /**
     * Stores the zone used for labels and the centre time text, then derives offsetTime: epoch
     * zero is formatted as wall-clock text in this zone and parsed back as GMT, so the difference
     * in seconds is the zone's offset, e.g. 28800 for a zone eight hours ahead.
     */
    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
        offsetTime = com.lanlefen.nlib.utils.DateUtil.formatString2Date(com.lanlefen.nlib.utils.DateUtil.formatMs2String(timeZone, 0, "yyyy-MM-dd HH:mm"),
                "yyyy-MM-dd HH:mm", TimeZone.getTimeZone("GMT+:00:00")).getTime() / 1000;
    }
}
