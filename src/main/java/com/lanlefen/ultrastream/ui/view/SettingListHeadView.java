/*
 * Header row of a settings list that shows a box name and an sn string and can make the whole row
 * clickable. The arrow icon's visibility follows whether a click listener is set, so the row shows
 * the arrow only when tapping it does something.
 */
package com.lanlefen.ultrastream.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlefen.ultrastream.R;

public class SettingListHeadView extends LinearLayout {
    private TextView boxName;
    private TextView sn;
    private ImageView arrow;

    public SettingListHeadView(Context context) {
        super(context);
        initView(context);
    }

    public SettingListHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SettingListHeadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.setting_list_head_view, this, true);
        boxName = (TextView) findViewById(R.id.setting_sbox_name_tv);
        sn = (TextView) findViewById(R.id.setting_sbox_sn_tv);
        arrow = (ImageView) findViewById(R.id.setting_sbox_arrow);
    }

    public void setBoxName(String boxName) {
        this.boxName.setText(boxName);
    }

    public void setSn(String sn) {
        this.sn.setText(sn);
    }

    /**
     * A single call switches the row between modes: a listener attaches to the whole row and shows
     * the arrow, while null detaches the listener and hides the arrow.
     */
    public void setHeadViewOnClickListener(View.OnClickListener onClickListener) {
        if (onClickListener != null) {
            setOnClickListener(onClickListener);
            arrow.setVisibility(VISIBLE);
        } else {
            setOnClickListener(null);
            arrow.setVisibility(GONE);
        }
    }
}
