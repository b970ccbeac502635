/*
 * Edit field that shows its right compound drawable as a clear button only while it has focus and
 * holds text, and empties the text when a touch ends over that button. The drawable comes from the
 * XML right drawable at construction or is set later by resource or instance. Focus changes, text
 * changes and drawable changes each recompute visibility from the shared hasFoucs flag and the
 * text length.
 */
package com.lanlefen.nlib.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class ClearEditText extends EditText implements View.OnFocusChangeListener, TextWatcher {

    private Drawable mClearDrawable = null;

    public ClearEditText(Context context) {
        super(context);
        initView();
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        // Index 2 is the right drawable of the left, top, right, bottom array. It is captured
        // first because setClearDrawable then hides it while the field has no focus.
        setClearDrawable(getCompoundDrawables()[2]);
        setOnFocusChangeListener(this);
        addTextChangedListener(this);
    }

    public void setClearResource(int resId) {
        Drawable drawable = null;
        try {
            drawable = getContext().getResources().getDrawable(resId);
        } catch (Exception e) {
            // If the lookup fails, null is passed on, and touching the right edge no longer clears
            // the text.
            e.printStackTrace();
        }
        setClearDrawable(drawable);
    }

    public void setClearDrawable(Drawable clearDrawable) {
        mClearDrawable = clearDrawable;
        if (null != mClearDrawable) {
            // Bounds are required because setCompoundDrawables draws with the bounds already set
            // on the drawable.
            mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());
        }
        setClearIconVisible(hasFoucs && getText().length() > 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // The hit zone runs from the start of the drawable area to the inner edge of the right
            // padding. Example: width 300, padding 10, drawable 40 gives totalPaddingRight 50, so
            // x in (250, 290) clears the text. While the icon is hidden the two bounds meet and
            // the zone is empty.
            boolean touchable = ((event.getX() > (getWidth() - getTotalPaddingRight()))
                    && (event.getX() < ((getWidth() - getPaddingRight()))));

            if (null != mClearDrawable && touchable) {
                setText("");
            }
        }
        // The event is still passed on, so normal editing touch handling continues after a clear.
        return super.onTouchEvent(event);
    }

    private boolean hasFoucs = false;

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        hasFoucs = hasFocus;
        setClearIconVisible(hasFoucs && getText().length() > 0);
    }

    private void setClearIconVisible(boolean visible) {
        if (mClearDrawable == null){
            return;
        }
        Drawable right = visible ? mClearDrawable : null;
        // Only the right slot changes; the other three drawables are put back as they are.
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        setClearIconVisible(hasFoucs && getText().length() > 0);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
