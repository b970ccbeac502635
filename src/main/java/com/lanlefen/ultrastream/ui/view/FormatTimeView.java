/*
 * Shows two groups of three digit images, each followed by a unit label. The leading digit of each
 * group is hidden when it is zero. Digits are mapped to drawables by getImageResourceId.
 */
package com.lanlefen.ultrastream.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlefen.ultrastream.R;

public class FormatTimeView extends LinearLayout {
    private ImageView time1, time2, time3, time4, time5, time6;
    private TextView unitTv1, unitTv2;

    public FormatTimeView(Context context) {
        super(context);
        initView(context);
    }

    public FormatTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public FormatTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_remain_time_layout, this);
        time1 = findViewById(R.id.time1);
        time2 = findViewById(R.id.time2);
        time3 = findViewById(R.id.time3);
        time4 = findViewById(R.id.time4);
        time5 = findViewById(R.id.time5);
        time6 = findViewById(R.id.time6);
        unitTv1 = findViewById(R.id.unit_tv1);
        unitTv2 = findViewById(R.id.unit_tv2);
    }

    /**
     * dateTime needs at least six entries: three digits for the first group, then three for the
     * second. The unit arguments are string resource ids. Example: {0,0,5,1,2,3} shows "05"
     * followed by the first unit, then "123" followed by the second unit.
     */
    public void updateTime(int[] dateTime, int unitTv1, int unitTv2) {
        this.time1.setVisibility(dateTime[0] == 0 ? GONE : VISIBLE);
        this.time1.setImageResource(getImageResourceId(dateTime[0]));
        this.time2.setImageResource(getImageResourceId(dateTime[1]));
        this.time3.setImageResource(getImageResourceId(dateTime[2]));
        this.unitTv1.setText(unitTv1);
        this.time4.setVisibility(dateTime[3] == 0 ? GONE : VISIBLE);
        this.time4.setImageResource(getImageResourceId(dateTime[3]));
        this.time5.setImageResource(getImageResourceId(dateTime[4]));
        this.time6.setImageResource(getImageResourceId(dateTime[5]));
        this.unitTv2.setText(unitTv2);
    }


    public int getImageResourceId(int num) {
        switch (num) {
            case 0:
                return R.drawable.remaining_time_0;
            case 1:
                return R.drawable.remaining_time_1;
            case 2:
                return R.drawable.remaining_time_2;
            case 3:
                return R.drawable.remaining_time_3;
            case 4:
                return R.drawable.remaining_time_4;
            case 5:
                return R.drawable.remaining_time_5;
            case 6:
                return R.drawable.remaining_time_6;
            case 7:
                return R.drawable.remaining_time_7;
            case 8:
                return R.drawable.remaining_time_8;
            case 9:
                return R.drawable.remaining_time_9;
            // Any value outside 0 to 9 is drawn as the zero image.
            default:
                return R.drawable.remaining_time_0;
        }
    }


}
