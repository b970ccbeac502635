/*
 * Wraps a TimeRulerView together with its current-time label and control view from the layout.
 * They are wired together at construction, and the wrapper forwards type, listener, time zone and
 * playback values to the ruler. setValue is dropped while this wrapper is not VISIBLE, so the
 * ruler only receives position updates while shown.
 */
package com.lanlefen.ultrastream.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlefen.ultrastream.R;

import java.util.TimeZone;

public class RulerView extends LinearLayout {
    private TimeRulerView timeRulerView;

    public RulerView(Context context) {
        super(context);
        initView(context);
    }

    public RulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public RulerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.ruler_view, this, true);
        timeRulerView = findViewById(R.id.time_ruler_view);
        // The label and control view are handed over during construction, before any forwarding
        // method can reach the ruler.
        timeRulerView.setCurrentTextView((TextView) findViewById(R.id.current_time), findViewById(R.id.ruler_control));
    }

    public void setType(String type) {
        timeRulerView.setType(type);
    }

    public void setOnTypeListener(TimeRulerView.OnTypeListener onTypeListener) {
        timeRulerView.setOnTypeListener(onTypeListener);
    }

    /**
     * Only this view's own visibility is checked, not its ancestors'; pts and duration pass
     * through unchanged when it is visible.
     */
    public void setValue(long pts, long duration) {
        if (getVisibility() == VISIBLE) {
            timeRulerView.setValue(pts, duration);
        }
    }

    public void setTimeZone(TimeZone timeZone) {
        timeRulerView.setTimeZone(timeZone);
    }
}
