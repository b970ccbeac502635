/*
 * An ImageView that acts as an on/off switch, showing one of two image resources according to its
 * checked state. initView reads the images, the start state and the fast-click setting from XML
 * attributes, while setChecked and the resource setters keep the displayed image in step with
 * isCheck. Clicks toggle the state and notify the listener, but the view only handles its own
 * clicks once setOnCheckedChangeListener has been called. Rapid repeat clicks are dropped through
 * AndroidUtil.isFastClick unless canFastClick is set.
 */
package com.lanlefen.nlib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.lanlefen.nlib.R;
import com.lanlefen.nlib.utils.AndroidUtil;

public class SwitchButton extends ImageView implements View.OnClickListener {
    /**
     * Interface definition for a callback to be invoked when the checked state
     * of a compound button changed.
     */
    public interface OnCheckedChangeListener {

        /**
         * Called when the checked state of a compound button has changed.
         *
         * @param buttonView The compound button view whose state has changed.
         * @param isChecked The new checked state of buttonView.
         */
        void onCheckedChanged(SwitchButton buttonView, boolean isChecked);
    }

    private OnCheckedChangeListener mListener = null;
    private boolean isCheck;
    /**
     * When false, clicks leave the state unchanged; the image is not altered to show this.
     */
    private boolean clickEnable = true;
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private boolean initEnable;
    /**
     * -1 marks an unset image; it is declared before onResource and offResource because their
     * initializers read it.
     */
    private int defaultId = -1;
    private int onResource = defaultId;
    private int offResource = defaultId;
    private boolean canFastClick = false;

    public SwitchButton(Context context) {
        super(context);
        initView(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        // Without attributes both images stay at -1, so setChecked(false) only records the state.
        if (null == attrs) {
            setChecked(false);
            return;
        }
        TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.SwitchButton);
        onResource = array.getResourceId(R.styleable.SwitchButton_onImageResource, defaultId);
        offResource = array.getResourceId(R.styleable.SwitchButton_offImageResource, defaultId);
        setChecked(array.getBoolean(R.styleable.SwitchButton_isCheck, false));
        canFastClick = array.getBoolean(R.styleable.SwitchButton_canFastClick, false);
    }

    /**
     * Updates the state and image but does not notify the listener; only a click does that.
     */
    public void setChecked(boolean isChecked) {
        this.isCheck = isChecked;
        setResource(isCheck ? onResource : offResource);
    }

    private void setResource(int resId) {
        // An unset image leaves whatever drawable the view already shows.
        if (resId == defaultId) {
            return;
        }
        setImageResource(resId);
    }

    public void setOnBackgroundResource(int onResource) {
        this.onResource = onResource;
        // Re-applies the image for the current state, so the new drawable appears at once only
        // when the switch is checked.
        setResource(isCheck ? this.onResource : offResource);
    }

    public void setOffBackgroundResource(int offResource) {
        this.offResource = offResource;
        setResource(isCheck ? onResource : this.offResource);
    }

    private void setChecked(boolean isChecked, boolean needCallback) {
        setChecked(isChecked);
        if (needCallback) {
            if (mListener != null) {
                mListener.onCheckedChanged(this, isCheck);
            }
        }
    }

    /**
     * Flips the state without notifying the listener.
     */
    public void Switch() {
        setChecked(!isCheck, false);
    }

    public boolean isChecked() {
        return isCheck;
    }

    /**
     * Register a callback to be invoked when the checked state of this button
     * changes.
     *
     * @param listener the callback to call on checked state change
     */
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.mListener = listener;
        // Registering a listener is also what makes the view react to its own clicks.
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The fast-click check runs before clickEnable is tested, so it is consulted even when the
        // switch is disabled.
        if (!canFastClick) {
            if (AndroidUtil.isFastClick()) {
                return;
            }
        }
        if (clickEnable) {
            setChecked(!isCheck, true);
        }
    }

    /**
     * 设置开关可用状态
     */
    public void setClickEnable(boolean enable) {
        clickEnable = enable;
    }

    public boolean isClickEnable() {
        return clickEnable;
    }

    /**
     * 初始化使用按钮的初始状态，解决有时初始化为disable显示为enable状态
     */
    public void setInitEnable(boolean enable) {
        initEnable = enable;
    }

    public boolean getInitEnable() {
        return initEnable;
    }
}
