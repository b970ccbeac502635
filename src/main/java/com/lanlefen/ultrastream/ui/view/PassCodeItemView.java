/*
 * One slot of a pass-code display: inflates a layout holding a single indicator view and shows or
 * hides it, starting hidden; PassCodeView drives four of these.
 */
package com.lanlefen.ultrastream.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.lanlefen.ultrastream.R;

public class PassCodeItemView extends LinearLayout {
    private View passCodeView;
    private boolean showCycle;

    public PassCodeItemView(Context context) {
        super(context);
        initView(context);
    }

    public PassCodeItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PassCodeItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.pass_code_item_view, this, true);
        passCodeView = findViewById(R.id.pass_code_iv);

        // Starting hidden means an empty code shows no filled slots.
        setShowCycle(false);
    }

    /**
     * GONE rather than INVISIBLE, so a hidden indicator takes no space in the item layout.
     */
    public void setShowCycle(boolean showCycle) {
        passCodeView.setVisibility(showCycle ? VISIBLE : GONE);
    }
}
