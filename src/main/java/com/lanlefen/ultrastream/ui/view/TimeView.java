/*
 * Compound view that inflates a label next to a TimeLayout and shows whether the running time
 * belongs to recording or streaming. setData sets the label text and its leading icon from
 * runningType and passes every argument on to the TimeLayout, and setEnabled carries the enabled
 * state to both children.
 */
package com.lanlefen.ultrastream.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlefen.ultrastream.R;

public class TimeView extends RelativeLayout {
    private TextView tipView;
    private TimeLayout textView;
    public TimeView(Context context) {
        super(context);
        initView(context,null);
    }

    public TimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context,attrs);
    }

    public TimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context,attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        // The inflated layout is attached to this view, so both children are found directly on it.
        LayoutInflater.from(context).inflate(R.layout.time_view_layout,this,true);
        tipView=(TextView)findViewById(R.id.time_tip_tv);
        textView=(TimeLayout)findViewById(R.id.time_time_tv);
    }

    /**
     * runningType 0 selects the recording label and icon; any other value selects streaming.
     */
    public void setData(String sn ,String ip, boolean isRunTime, int runningType){
        // 0: recording
        if (runningType==0)
        {
            tipView.setText(R.string.recording_time);
            setTipIcon(R.drawable.main_recording_cycle_bg,7);
        }
        else
        {
            tipView.setText(R.string.streaming_time);
            setTipIcon(R.drawable.main_living_cycle_bg,7);
        }
        textView.setData(sn,ip,isRunTime,runningType);
    }
    public TimeLayout getTimeLayout(){
        return textView;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        tipView.setEnabled(enabled);
        textView.setEnabled(enabled);
    }

    /**
     * A drawableRes of -1 leaves the current icon unchanged. setCompoundDrawables needs bounds, so
     * they are set to the drawable's minimum size, and the padding is in pixels.
     */
    private void setTipIcon(int drawableRes, int padding) {
        if (drawableRes != -1) {
            Drawable drawable = getContext().getResources().getDrawable(drawableRes);
            drawable.setBounds(0, 0,
                    drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tipView.setCompoundDrawables(drawable, null, null, null);
            tipView.setCompoundDrawablePadding(padding);
        }
    }
}
