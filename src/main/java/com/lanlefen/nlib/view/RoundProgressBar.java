/*
 * Draws a circular progress ring: a full background circle, then an arc clockwise from 12 o'clock
 * whose sweep is middlePress / max of 360°, with round dots at both ends once the value is above
 * zero. progress is the target set by setProgress, and middlePress is the value shown. Without a
 * listener, setProgress moves middlePress straight to the target. With a listener, each onDraw
 * while the view is attached advances middlePress by stepProgress, reports it, and schedules the
 * next frame until it reaches progress.
 */
package com.lanlefen.nlib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lanlefen.nlib.R;

public class RoundProgressBar extends View {

	private int roundColor;
	private int roundProgressColor;
	private float roundWidth;
	private long max;
	private long progress;
	private OnProgressListener listener;
	private boolean onwin = false;
	private long middlePress = 0;
	private Paint paint0,paint1,paint2;
	/**
	 * stepProgress is the amount added per frame and step the number of frames; both are derived
	 * from the remaining gap, and onDraw waits 1000 / step ms between frames.
	 */
	private long stepProgress = 1;
	private long step = 1;
	private int style;
	public final static int STROKE = 0;
	public final static int FILL = 1;

	public RoundProgressBar(Context context) {
		this(context, null);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray mTypedArray = context.obtainStyledAttributes(attrs,
				R.styleable.RoundProgressBar);


		roundColor = mTypedArray.getColor(R.styleable.RoundProgressBar_roundColor, 0);
		roundProgressColor = mTypedArray.getColor(
				R.styleable.RoundProgressBar_roundProgressColor, 0xFF00FF00);
		roundWidth = mTypedArray.getDimension(R.styleable.RoundProgressBar_roundWidth, 8);
		max = mTypedArray.getInteger(R.styleable.RoundProgressBar_r_max, 100);
		style = mTypedArray.getInt(R.styleable.RoundProgressBar_r_style, STROKE);
		mTypedArray.recycle();
		
		
		paint0 = new Paint();
		paint0.setColor(roundColor);
		paint0.setStyle(Paint.Style.STROKE);
		paint0.setStrokeWidth(roundWidth);
		paint0.setAntiAlias(true);
		
		paint1 = new Paint();
		paint1.setStrokeWidth(roundWidth);
		paint1.setColor(roundProgressColor);
		paint1.setAntiAlias(true);
		
		paint2 = new Paint();
		paint2.setStrokeWidth(0);
		paint2.setAntiAlias(true);
		paint2.setColor(roundProgressColor);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int centre = getWidth() / 2;
		// The width gives both coordinates of the centre, and pulling the radius in by half the
		// stroke keeps the ring inside the view.
		int radius = (int) (centre - roundWidth / 2);
		canvas.drawCircle(centre, centre, radius, paint0);

		RectF oval = new RectF(centre - radius, centre - radius,
				centre + radius, centre + radius);

		// This is integer arithmetic, so the sweep is in whole degrees; e.g. middlePress 25 and
		// max 100 give 25 * 360 / 100 = 90°.
		float angle = max == 0 ? 0
				: (middlePress * 360 / max);
		switch (style) {
		case STROKE:
			paint1.setStyle(Paint.Style.STROKE);
			canvas.drawArc(oval, -90, angle, false, paint1);
			break;
		case FILL:
			paint1.setStyle(Paint.Style.FILL_AND_STROKE);
			canvas.drawArc(oval, -90, angle, true, paint1);
			break;
		}
		
		// 在进度弧的起点和终点画圆形端点
		if (middlePress > 0){
			// The end dots use θ = sweep - 180° with x = centre - r·sinθ and y = centre + r·cosθ;
			// a sweep of 0 gives (centre, centre - r), the top, and 90 gives (centre + r, centre),
			// the right side, matching the ends of the clockwise arc.
			canvas.drawCircle(
					(float) (centre -radius*Math.sin(((-90)-90)*Math.PI/180)), 
					(float) (centre + radius*Math.cos(((-90)-90)*Math.PI/180)), 
					roundWidth/2, paint2);
			canvas.drawCircle(
					(float) (centre - radius*Math.sin((angle + (-90)-90.0)*Math.PI/180)), 
					(float) (centre + radius*Math.cos((angle + (-90)-90.0)*Math.PI/180)), 
					roundWidth/2, paint2);
		}
		long nProgress = middlePress;
		
		// The listener is posted rather than called, so it runs after this draw on the UI thread.
		if (listener != null && max > 0 && this.onwin) {
			post(new Runnable(){
				@Override
				public void run() {
					listener.OnProgress(middlePress);
				}
			});
			// If the target has dropped below the shown value, the ring jumps back at once and the
			// step values are reset.
			if (middlePress > progress){
				middlePress = progress;
				stepProgress = 1;
				step = 1;
				postInvalidateDelayed(0);
			}else if (middlePress < progress){
				middlePress += Math.abs(stepProgress);
				if (middlePress >= progress) middlePress = progress;
				postInvalidateDelayed((1000/step));
			}
		}
	}

	public synchronized long getMax() {
		return max;
	}

	public synchronized void setMax(long max) {
		if (max < 0) {
			throw new IllegalArgumentException("max not less than 0");
		}
		this.max = max;
	}

	public synchronized long getProgress() {
		return progress;
	}

	public synchronized void setProgress(long progress) {
		if (progress < 0) {
			progress = 0;
		}
		if (progress > max) {
			progress = max;
		}
		this.progress = progress;
		if (listener != null){
			// The gap is split into about 50 frames, about 1 s in all: from 0 to 500, stepProgress
			// = 10 and step = 50, one frame every 20 ms; a gap of 30 gives stepProgress 1 and step
			// 30, one frame every 33 ms.
			stepProgress = (this.progress - middlePress)/50 > 1 ? (this.progress - middlePress)/50 : 1;
			step = (this.progress - middlePress)/stepProgress;
		}else {
			middlePress = progress;
		}
		postInvalidate();
	}

	public void setOnProgressListener(OnProgressListener listener){
		this.listener = listener;
		stepProgress = (this.progress - middlePress)/50 > 1 ? (this.progress - middlePress)/50 : 1;
		step = (this.progress - middlePress)/stepProgress;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		onwin = true;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		onwin = false;
	}

	public int getCricleColor() {
		return roundColor;
	}

	public void setCricleColor(int cricleColor) {
		this.roundColor = cricleColor;
		paint0.setColor(cricleColor);
		postInvalidate();
	}

	public int getCricleProgressColor() {
		return roundProgressColor;
	}

	public void setCricleProgressColor(int cricleProgressColor) {
		this.roundProgressColor = cricleProgressColor;
		paint1.setColor(cricleProgressColor);
		paint2.setColor(cricleProgressColor);
		postInvalidate();
	}

	public float getRoundWidth() {
		return roundWidth;
	}

	public void setRoundWidth(float roundWidth) {
		this.roundWidth = roundWidth;
	}
	
	public interface OnProgressListener {
		void OnProgress(long press);
	}
}
