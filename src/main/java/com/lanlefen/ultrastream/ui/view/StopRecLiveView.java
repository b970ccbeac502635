/*
 * Inflates a warning strip: a text line with a warning icon sized to a square from a dimension
 * resource, plus an optional stop view, on a fixed background colour. setTextEnableStop shows the
 * strip only when there is text, sets the stop view's visibility and skips setText when the text
 * is unchanged. Click listeners set on the strip go only to the stop view.
 */
package com.lanlefen.ultrastream.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.utils.UiUtil;

/**
 * 带警告图标的提示条，可显示停止按钮
 */
public class StopRecLiveView extends RelativeLayout {
    private TextView scrollTextView1;
    private TextView scrollStop;

    public StopRecLiveView(Context context) {
        super(context);
        initView(context, null);
    }

    public StopRecLiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public StopRecLiveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.auto_scroll_view_layout, this, true);
        this.scrollTextView1 = findViewById(R.id.worning_tv1);
        // setBounds is required because setCompoundDrawables draws the drawable with whatever
        // bounds it already has, unlike the intrinsic-bounds variant.
        Drawable warnning = getResources().getDrawable(R.drawable.setting_warning_2);
        int dimenToPx = UiUtil.getInstance().dimenToPx(R.dimen.length_11dp);
        warnning.setBounds(0, 0, dimenToPx, dimenToPx);
        scrollTextView1.setCompoundDrawables(warnning, null, null, null);
        scrollStop = findViewById(R.id.worning_stop);

        setBackgroundResource(R.color.color_232323);
    }

    public void setTextEnableStop(String str, boolean canCancle) {
        // Empty text hides the strip first and still updates its contents. Non-empty text is
        // applied before showing, so the strip never appears with the old message.
        if (TextUtils.isEmpty(str)) {
            setVisibility(GONE);
            setTextAndStop(str, canCancle);
        } else {
            setTextAndStop(str, canCancle);
            setVisibility(VISIBLE);
        }
    }

    private void setTextAndStop(String str, boolean canCancle) {
        if (canCancle) {
            scrollStop.setVisibility(VISIBLE);
        } else {
            scrollStop.setVisibility(GONE);
        }

        // Skips setText when the shown text already equals str; a null str always passes through
        // to setText.
        if (str != null && str.equals(scrollTextView1.getText())) {
            return;
        }
        scrollTextView1.setText(str);
    }

    /**
     * Overridden without super, so the strip container never gets the listener; only the stop view
     * does.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        findViewById(R.id.worning_stop).setOnClickListener(l);
    }
}
