/*
 * Edits a ratio as two AddSubtractControls number pickers with a symbol between them. The starting
 * numbers and the symbol come from XML attributes. A symbol string takes precedence over a symbol
 * resource, and ":" is the fallback. Whenever either picker changes, the registered
 * OnCustomRatioListener receives which side changed and the current values of both pickers.
 */
package com.lanlefen.ultrastream.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlefen.ultrastream.R;

public class CustomRatioView extends LinearLayout implements AddSubtractControls.OnNumChangeListener, View.OnClickListener{
    private Context mContext;
    private View mLayoutView;
    private int defaultId = -1;
    private AddSubtractControls left, right;
    private TextView middle;
    private OnCustomRatioListener mCustomRatioListener;

    //xml设置
    private int leftNum;
    private int rightNum;
    private int midSymbolResId;
    private String midSymbol = ":";

    public interface OnCustomRatioListener {
        void onCustomRatioChange(View v, boolean isLeft, int num, int num1);
    }

    public void setOnCustomRatioListener(OnCustomRatioListener customRatioListener) {
        mCustomRatioListener = customRatioListener;
    }

    public CustomRatioView(Context context) {
        super(context);
        initView(context, null);
    }

    public CustomRatioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public CustomRatioView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    /**
     * Without attrs, leftNum and rightNum stay 0; with attrs, a missing number defaults to 1.
     */
    private void initView(Context context, AttributeSet attrs) {
        if(context == null)
            return;

        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomRatioView);
            leftNum = typedArray.getInteger(0, 1);
            rightNum = typedArray.getInteger(3, 1);
            midSymbolResId = typedArray.getResourceId(2, defaultId);
            String symbol = typedArray.getString(1);
            // Uses the string attribute first, then the resource id, and keeps ":" if neither is
            // set.
            if (symbol != null) {
                midSymbol = symbol;
            } else if (midSymbolResId != defaultId) {
                midSymbol = context.getString(midSymbolResId);
            }
        }
        mContext = context;
        // With a non-null root, inflate returns the root, so mLayoutView is this view.
        mLayoutView = inflate(context, R.layout.view_custom_ratio, this);

        left = mLayoutView.findViewById(R.id.left);
        left.setOnNumChangeListener(this);
        left.setEditTextText(leftNum);

        right = mLayoutView.findViewById(R.id.right);
        right.setOnNumChangeListener(this);
        right.setEditTextText(rightNum);

        middle = mLayoutView.findViewById(R.id.middle);
        middle.setText(midSymbol);

        // Registering a listener makes the container clickable, so taps on it stop here while
        // onClick does nothing.
        findViewById(R.id.custom_ratio_layout).setOnClickListener(this);

    }

    /**
     * Changes only the children; this layout's own enabled state is left as it is.
     */
    public void setEnabledCustomView(boolean isEnabled) {
        left.setEnabledAddSubView(isEnabled);
        middle.setEnabled(isEnabled);
        right.setEnabledAddSubView(isEnabled);
    }

    @Override
    public void onNumChange(View v, int num) {
        if(mCustomRatioListener == null)
            return;
        // Ignores num and reads both pickers. It passes the right value first and the left value
        // second, and isLeft is true when the left picker fired.
        mCustomRatioListener.onCustomRatioChange(mLayoutView, v.getId() == R.id.left, right.getNum(), left.getNum());
    }

    @Override
    public void onClick(View v) {
    }
}
