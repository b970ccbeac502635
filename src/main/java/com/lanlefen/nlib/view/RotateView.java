/*
 * Spins an ImageView around its own centre, one full turn every mSpeed milliseconds, while it is
 * visible and mSpeed is positive. Changes to speed and visibility, and attaching or detaching, all
 * go through doRotateAnimation. That method restarts or clears a single RotateAnimation that is
 * reused.
 */
package com.lanlefen.nlib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.lanlefen.nlib.R;

public class RotateView extends ImageView {
    private int mSpeed = 0;
    private RotateAnimation mRotateAnimation;

    public RotateView(Context context) {
        super(context);
        initView(context, null);
    }

    public RotateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public RotateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs){
        // With null attrs the default of 0 is returned, so a view built in code stays still until
        // setSpeed is called.
        TypedArray ta = context.obtainStyledAttributes(attrs,R.styleable.RotateView);
        setSpeed(ta.getInteger(R.styleable.RotateView_speed,0));
        ta.recycle();
    }



    public void setSpeed(int speed){
        mSpeed = speed;
        doRotateAnimation();
    }

    @Override
    public void setVisibility(int visibility) {
        // An unchanged visibility returns early, so a repeated call does not restart the spin from
        // 0°.
        if (getVisibility() == visibility) return;
        super.setVisibility(visibility);
        doRotateAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        doRotateAnimation();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        doRotateAnimation();
    }

    private void doRotateAnimation(){
        if (getVisibility() == VISIBLE && mSpeed > 0){
            // Clearing before starting makes a new speed take effect at once with the new
            // duration.
            this.clearAnimation();
            this.startAnimation(getRotateAnimation());
        }else {
            this.clearAnimation();
        }
    }

    private RotateAnimation getRotateAnimation(){
        // The animation is built once and reused, with its duration refreshed on each call;
        // infinite repeat and a linear interpolator keep the rotation speed constant.
        if (mRotateAnimation == null){
            mRotateAnimation = new RotateAnimation(0.0f,360.0f, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF,0.5f);
            mRotateAnimation.setFillAfter(false);
            mRotateAnimation.setRepeatCount(Animation.INFINITE);
            mRotateAnimation.setInterpolator(new LinearInterpolator());
        }
        mRotateAnimation.setDuration(mSpeed);
        return mRotateAnimation;

    }

}
