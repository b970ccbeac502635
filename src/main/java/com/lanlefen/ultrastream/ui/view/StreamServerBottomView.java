/*
 * Footer of the stream server list that inflates a layout with one add control and routes clicks
 * and enabled state to it. A click listener set on the footer attaches only to that control.
 * setEnabled updates both the footer and the control, so disabling the footer also disables the
 * add control.
 */
package com.lanlefen.ultrastream.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.lanlefen.ultrastream.R;

/**
 * <p/>
 * 流媒体服务器列表底部视图
 */
public class StreamServerBottomView extends RelativeLayout {
    private View addView;

    public StreamServerBottomView(Context context) {
        super(context);
        initView(context);
    }

    public StreamServerBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public StreamServerBottomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.list_stream_server_bottom_view_layout, this, true);
        addView = findViewById(R.id.stream_server_addserver);
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // super is not called, so the footer container itself keeps no click listener.
        addView.setOnClickListener(l);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Calling super keeps isEnabled() on the footer consistent with the add control.
        super.setEnabled(enabled);
        addView.setEnabled(enabled);
    }
}
