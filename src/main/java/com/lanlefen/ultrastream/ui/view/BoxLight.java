/*
 * Shows a light built from a SwitchButton with on and off images, plus an ImageView overlay for
 * the breathing effect. The style field holds one of four modes. open, close, flash and breath
 * ignore a request for the current mode; otherwise they store the mode and apply it. Each apply
 * step first cancels pending handler messages and running animations, so two modes never overlap.
 * Flashing toggles the switch through delayed bizHandler messages every 300 ms, either forever or
 * for a set count before closing. Attaching to a window reapplies the stored style, and detaching
 * turns the light off without changing that style.
 */
package com.lanlefen.ultrastream.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanlefen.nlib.view.SwitchButton;
import com.lanlefen.ultrastream.R;

public class BoxLight extends RelativeLayout {
	public static final int STYLE_OPEN = 0;
	public static final int STYLE_CLOSE = 1;
	public static final int STYLE_FLASH = 2;
	public static final int STYLE_BREATH = 3;

	private int currentFlashTimes = 0;
	/**
	 * -1 means flash without limit. Otherwise currentFlashTimes counts the toggles done against
	 * this limit.
	 */
	private int flashTimes = -1;

	private int onResource = -1;
	private int offResource = -1;

	/**
	 * Starts as STYLE_CLOSE.
	 */
	private int style = 1;

	private SwitchButton lightBG;
	private ImageView lightBreath;
	// Set without an initializer so a value stored during the base constructor is kept.
	private OnClickListener pendingClickListener;

	public BoxLight(Context context) {
		super(context);

		initView(context, null);
	}

	public BoxLight(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
	}

	public BoxLight(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context, attrs);
	}

	private void initView(Context context, @Nullable AttributeSet attrs) {
		inflate(context, R.layout.box_light_view, this);
		lightBG = (SwitchButton) findViewById(R.id.box_light_bg);
		lightBreath = (ImageView) findViewById(R.id.box_light_breathing);
		// Applies a listener that arrived while lightBG was still null.
		if (pendingClickListener != null) {
			lightBG.setOnClickListener(pendingClickListener);
			pendingClickListener = null;
		}
		if (attrs == null) {
			return;
		}

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BoxLight);
		// Styleable indices: 0 is the style, 1 the off image, 2 the on image. Without attrs these
		// keep their defaults and no style is applied here.
		onResource = typedArray.getResourceId(2, onResource);
		offResource = typedArray.getResourceId(1, offResource);
		lightBG.setOnBackgroundResource(onResource);
		lightBG.setOffBackgroundResource(offResource);

		style = typedArray.getInt(0, style);
		lightBreath.setImageResource(onResource);
		upDateViewByStyle();

		typedArray.recycle();
	}

	/**
	 * Swapping images reapplies the current style, which also restarts a flash or breath.
	 */
	public void setImageResource(int on, int off) {
		onResource = on;
		offResource = off;
		lightBG.setOnBackgroundResource(onResource);
		lightBG.setOffBackgroundResource(offResource);

		lightBreath.setImageResource(onResource);
		upDateViewByStyle();
	}

	private void upDateViewByStyle() {
		switch (style) {
			case STYLE_OPEN:
				openView();
				break;
			case STYLE_CLOSE:
				closeView();
				break;
			case STYLE_FLASH:
				flashView();
				break;
			case STYLE_BREATH:
				breathView();
				break;
		}
	}

	private void closeView() {
		removeAllMessages();
		lightBG.setChecked(false);
		lightBreath.setVisibility(GONE);
	}

	public void close() {
		if (style == STYLE_CLOSE) {
			return;
		}
		style = STYLE_CLOSE;
		closeView();
	}

	private void openView() {
		removeAllMessages();
		lightBG.setChecked(true);
		lightBreath.setVisibility(GONE);
	}

	public void open() {
		if (style == STYLE_OPEN) {
			return;
		}
		style = STYLE_OPEN;
		openView();
	}

	private void flashView() {
		removeAllMessages();
		lightBreath.setVisibility(GONE);
		flashAnimation();
	}

	/**
	 * Example: flash(3) toggles while the count goes 0 to 3, which is four toggles 300 ms apart.
	 * The fifth message then closes the light.
	 */
	private void flashAnimation() {
		if (flashTimes == -1) {
			lightBG.Switch();
			bizHandler.removeMessages(MSG_ANIMATION_BG, MSG_FLASH_DELAY_TIME);
			bizHandler.sendEmptyMessageDelayed(MSG_ANIMATION_BG, MSG_FLASH_DELAY_TIME);
		} else {
			if (currentFlashTimes <= flashTimes) {
				currentFlashTimes++;
				lightBG.Switch();
				bizHandler.removeMessages(MSG_ANIMATION_BG, MSG_FLASH_DELAY_TIME);
				bizHandler.sendEmptyMessageDelayed(MSG_ANIMATION_BG, MSG_FLASH_DELAY_TIME);
			} else {
				close();
			}
		}
	}

	public void flash() {
		flash(-1);
	}

	/**
	 * The counter is reset even when already flashing, so calling again during a flash restarts
	 * the count without starting a second loop.
	 */
	public void flash(int times) {
		flashTimes = times;
		currentFlashTimes = 0;
		if (style == STYLE_FLASH) {
			return;
		}
		style = STYLE_FLASH;
		flashView();
	}


	/**
	 * The switch is turned off so that only the fading overlay shows.
	 */
	private void breathView() {
		removeAllMessages();
		lightBG.setChecked(false);
		lightBreath.setVisibility(VISIBLE);
		lightBreath.startAnimation(getAlphaAnimation10());
	}

	public void breath() {
		if (style == STYLE_BREATH) {
			return;
		}
		style = STYLE_BREATH;
		breathView();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		lightBG.setEnabled(enabled);
		lightBreath.setEnabled(enabled);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		upDateViewByStyle();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Calls closeView rather than close, so the stored style survives and onAttachedToWindow
		// restores it.
		closeView();
	}

	/**
	 * A null token removes every callback and message on bizHandler.
	 */
	private void removeAllMessages() {
		bizHandler.removeCallbacksAndMessages(null);
		lightBreath.clearAnimation();
		lightBG.clearAnimation();
	}

	private static final int MSG_ANIMATION_BG = 2;
	private static final int MSG_FLASH_DELAY_TIME = 300;
	/**
	 * The no-argument Handler is bound to the Looper of the thread that builds the view.
	 */
	protected Handler bizHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_ANIMATION_BG:
					flashAnimation();
					break;
			}
		}
	};

	/**
	 * Holds 0 up to 0.3, ramps linearly to 1 at 0.7, then holds 1. Example: 0.5 gives 2.5 × 0.5 −
	 * 0.75 = 0.5.
	 */
	public static class BreathInterpolator implements Interpolator {
		@Override
		public float getInterpolation(float input) {
			if (input >= 0.7f) {
				return 1.0f;
			} else if (input <= 0.3f) {
				return 0.0f;
			} else {
				return 2.5f * input - 0.75f;
			}
		}
	}

	private AlphaAnimation alphaAnimation0;

	/**
	 * The animation is built once and reused. It fades from 1 to 0 over 3000 ms, then back,
	 * repeating endlessly.
	 */
	private AlphaAnimation getAlphaAnimation10() {
		if (null == alphaAnimation0) {
			alphaAnimation0 = new AlphaAnimation(1.0f, 0f);
			alphaAnimation0.setFillAfter(false);
			alphaAnimation0.setRepeatCount(Animation.INFINITE);
			alphaAnimation0.setRepeatMode(Animation.REVERSE);
			alphaAnimation0.setInterpolator(new BreathInterpolator());
		}
		alphaAnimation0.setDuration(3000);

		return alphaAnimation0;
	}

	private AlphaAnimation alphaAnimation1;

	private AlphaAnimation getAlphaAnimation01() {
		if (null == alphaAnimation1) {
			alphaAnimation1 = new AlphaAnimation(0f, 1.0f);
			alphaAnimation1.setFillAfter(false);
			alphaAnimation1.setRepeatCount(Animation.INFINITE);
			alphaAnimation1.setRepeatMode(Animation.REVERSE);
			alphaAnimation1.setInterpolator(new BreathInterpolator());
		}
		alphaAnimation1.setDuration(3000);

		return alphaAnimation1;
	}

	/**
	 * Clicks go to the switch rather than to this layout. Before initView has run, the listener is
	 * parked in pendingClickListener.
	 */
	@Override
	public void setOnClickListener(@Nullable OnClickListener onClickListener) {
		if (lightBG == null) {
			pendingClickListener = onClickListener;
			return;
		}
		lightBG.setOnClickListener(onClickListener);
	}
}
