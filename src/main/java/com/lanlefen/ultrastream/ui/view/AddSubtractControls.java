/*
 * A horizontal number stepper held between 0 and 9999, with text buttons that step by one around
 * an EditText for typed numbers. Every change from code or from a button goes through setNum,
 * which clamps the value and writes the text with mSettingText raised, so the TextWatcher ignores
 * its own writes. Typed values are parsed in afterTextChanged and reported from there. Values set
 * through setEditTextText are never reported back.
 */
package com.lanlefen.ultrastream.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlefen.ultrastream.R;

/**
 * A number box with "−" and "+" around it. Each change, by a button or typed, is reported to the
 * listener with this view and the new number.
 */
public class AddSubtractControls extends LinearLayout implements View.OnClickListener {
    /**
     * The bounds hold on every path: setNum clamps, the buttons stop at them, and typed values are
     * pulled back inside.
     */
    private static final int MIN_NUM = 0;
    private static final int MAX_NUM = 9999;

    private TextView mSubtractView;
    private TextView mAddView;
    private EditText mNumEdit;
    private int mNum = MIN_NUM;
    // Set while the text is written from code, so the watcher does not report it again.
    private boolean mSettingText = false;
    private OnNumChangeListener mNumChangeListener;

    public interface OnNumChangeListener {
        void onNumChange(View v, int num);
    }

    public AddSubtractControls(Context context) {
        super(context);
        initView(context);
    }

    public AddSubtractControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int buttonSize = dp2px(36);

        mSubtractView = createButton(context, "\u2212");
        addView(mSubtractView, new LayoutParams(buttonSize, buttonSize));

        mNumEdit = new EditText(context);
        mNumEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        mNumEdit.setSingleLine(true);
        mNumEdit.setGravity(Gravity.CENTER);
        mNumEdit.setMinWidth(dp2px(48));
        mNumEdit.setTextColor(getResources().getColor(R.color.color_dcdcdc));
        mNumEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mNumEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mSettingText) {
                    return;
                }
                // An empty or unparsable entry keeps the last number until a valid one is typed.
                try {
                    // Text too long for an int, such as 99999999999, throws; the box keeps that
                    // text while mNum keeps the last value.
                    int num = Integer.parseInt(s.toString().trim());
                    int clamped = Math.max(MIN_NUM, Math.min(MAX_NUM, num));
                    // Out of range, such as 12345: setNum rewrites the text to 9999 and reports
                    // 9999 once, and the rewrite itself is skipped through mSettingText.
                    if (clamped != num) {
                        setNum(clamped, true);
                    } else if (num != mNum) {
                        mNum = num;
                        notifyNumChange();
                    }
                } catch (NumberFormatException e) {
                    // keep mNum
                }
            }
        });
        addView(mNumEdit, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mAddView = createButton(context, "+");
        addView(mAddView, new LayoutParams(buttonSize, buttonSize));

        // Shows the starting 0 without a listener call.
        setEditTextText(mNum);
    }

    private TextView createButton(Context context, String text) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(getResources().getColor(R.color.color_0bd369));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        button.setOnClickListener(this);
        return button;
    }

    private int dp2px(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public void setOnNumChangeListener(OnNumChangeListener listener) {
        mNumChangeListener = listener;
    }

    /**
     * Sets the number shown, without calling the listener.
     */
    public void setEditTextText(int num) {
        setNum(num, false);
    }

    public int getNum() {
        return mNum;
    }

    /**
     * Disabling greys the buttons and the number with color_585858; enabling restores the normal
     * colors.
     */
    public void setEnabledAddSubView(boolean enabled) {
        mSubtractView.setEnabled(enabled);
        mAddView.setEnabled(enabled);
        mNumEdit.setEnabled(enabled);
        int color = getResources().getColor(enabled ? R.color.color_0bd369 : R.color.color_585858);
        mSubtractView.setTextColor(color);
        mAddView.setTextColor(color);
        mNumEdit.setTextColor(getResources().getColor(enabled ? R.color.color_dcdcdc : R.color.color_585858));
    }

    private void setNum(int num, boolean notify) {
        // Clamped again here, so callers of setEditTextText may pass any int.
        mNum = Math.max(MIN_NUM, Math.min(MAX_NUM, num));
        mSettingText = true;
        String text = String.valueOf(mNum);
        mNumEdit.setText(text);
        // Puts the caret at the end, so typing continues after the number.
        mNumEdit.setSelection(text.length());
        // Can be lowered right after setText, because the TextWatcher runs synchronously inside
        // it.
        mSettingText = false;
        if (notify) {
            notifyNumChange();
        }
    }

    private void notifyNumChange() {
        if (mNumChangeListener != null) {
            // This view is passed, so the owner can tell its controls apart by id.
            mNumChangeListener.onNumChange(this, mNum);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mSubtractView) {
            // At a bound the click does nothing and reports nothing.
            if (mNum > MIN_NUM) {
                setNum(mNum - 1, true);
            }
        } else if (v == mAddView) {
            if (mNum < MAX_NUM) {
                setNum(mNum + 1, true);
            }
        }
    }
}
