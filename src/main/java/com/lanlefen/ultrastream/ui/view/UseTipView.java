/*
 * Compound tip bar with two slots: the first shows either a short text or an icon, and the second
 * shows a scrolling line of text whose color and leading loop icon follow warning, loop and
 * enabled flags. The constructors inflate the layout and prepare a hidden loop drawable. setTip
 * and the setTip1 overloads push text and flags into the scrolling view. setTip1TextColor then
 * reads the loop flag back from that view to size and tint the drawable and to pick a text color.
 */
package com.lanlefen.ultrastream.ui.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.utils.UiUtil;

public class UseTipView extends RelativeLayout {
    private TextView tip0View_str;
    private ImageView tip0View_icon;
    private AutoScrollTextView tip10View;

    /**
     * Loop icon reused as the left compound drawable of the scrolling text. Zero bounds and zero
     * alpha keep it invisible and taking no width until setTip1TextColor resizes it in loop mode.
     */
    private Drawable left =  null;

    public UseTipView(Context context) {
        super(context);
        initView(context);
    }

    public UseTipView(Context context, AttributeSet attr) {
        super(context, attr);
        initView(context);
    }

    public UseTipView(Context context, AttributeSet attr, int defaultStype) {
        super(context, attr, defaultStype);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.use_tip_view_layout, this, true);

        tip0View_icon = (ImageView) findViewById(R.id.use_tip_tip0_ic);
        tip0View_str = (TextView) findViewById(R.id.use_tip_tip0_tx);
        tip10View = (AutoScrollTextView) findViewById(R.id.use_tip_tip10);

        left = getResources().getDrawable(R.drawable.icon_recording_loop);
        left.setBounds(0, 0, 0, 0);
        left.setAlpha(0);
        tip10View.setCompoundDrawables(left, null, null, null);
    }

    public void setTip(int res_id, String str, boolean warning, boolean recLoop, boolean enable) {
        // Passing an empty string forces the icon branch of setTip0, so a res_id of -1 hides the
        // first slot entirely.
        setTip0("", res_id);
        setTip1(str, warning, recLoop, enable);
    }

    public void setTip0(String str, int res_id) {
        if (TextUtils.isEmpty(str)) {
            tip0View_str.setText("");
            // -1 means no icon; any other value must be a drawable resource id.
            if (res_id == -1) {
                tip0View_icon.setVisibility(View.GONE);
            } else {
                tip0View_icon.setBackground(getResources().getDrawable(res_id, null));
                tip0View_icon.setVisibility(View.VISIBLE);
            }
            tip0View_str.setVisibility(View.GONE);
        } else {
            // A non-empty string takes priority over the icon, which is hidden.
            tip0View_str.setText(str);
            tip0View_icon.setVisibility(View.GONE);
            tip0View_str.setVisibility(View.VISIBLE);
        }
    }


    public void setTip1(String str, boolean warning, boolean enable) {
        setTip1(str, warning, false, enable);
    }

    public void setTip1(String str, boolean warning, boolean recLoop, boolean enable) {
        // Flags are stored on the scrolling view before setTip1TextColor runs, because that method
        // reads isRecLoop() back from the view. Reversing the order would size the loop icon for
        // the previous flag.
        tip10View.setWarning(warning);
        tip10View.setRecLoop(recLoop);
        tip10View.addSingleText(str, Paint.Align.RIGHT);
        setTip1TextColor(warning, enable);
    }

    public void setTip1TextColor(boolean warning, boolean enable) {
        if (isRecLoop()) {
            int icon_rec_loop_w = UiUtil.getInstance().dimenToPx(R.dimen.icon_recording_loop_w);
            int icon_rec_loop_h = UiUtil.getInstance().dimenToPx(R.dimen.icon_recording_loop_h);
            left.setBounds(0, 0, icon_rec_loop_w, icon_rec_loop_h);
            // Full opacity when enabled, half (128 of 255) when disabled.
            left.setAlpha(enable ? 255 : 128);
            tip10View.setCompoundDrawables(left, null, null, null);
        } else {
            left.setBounds(0, 0, 0, 0);
            left.setAlpha(0);
            tip10View.setCompoundDrawables(left, null, null, null);
        }

        // The warning color takes priority over both enabled and disabled colors.
        if (warning) {
            tip10View.setTextColor(getResources().getColor(R.color.color_e58631));
        } else {
            if (enable) {
                tip10View.setTextColor(getResources().getColor(R.color.color_dcdcdc));
            } else {
                tip10View.setTextColor(getResources().getColor(R.color.color_9b9b9b));
            }
        }
    }

    public boolean isWarning() {
        // Returns false when the child view is absent instead of delegating to it.
        if (tip10View == null) {
            return false;
        } else {
            return tip10View.isWarning();
        }
    }

    public boolean isRecLoop() {
        if (tip10View == null) {
            return false;
        } else {
            return tip10View.isRecLoop();
        }
    }
}
