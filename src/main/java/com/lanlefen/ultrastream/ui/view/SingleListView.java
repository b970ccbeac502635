/*
 * Bottom panel showing at most one box entry: a ListHeadView header, one BoxListItemView row, a
 * spacer and a count line. setData configures the header and decides whether the row is removed,
 * kept as blank space or filled. updateSearchDeviceCount then rewrites the count text from the
 * same bean. The count is only ever zero or one, coloured green through an HTML font tag.
 */
package com.lanlefen.ultrastream.ui.view;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.BoxListBean;

public class SingleListView extends LinearLayout {
    private ListHeadView headView;
    private TextView boxCountTV;
    private BoxListItemView boxItemView;
    private View spaceView;
    public SingleListView(Context context) {
        super(context);
        initView(context);
    }

    public SingleListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SingleListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.box_list_bottom_view_layout, this, true);

        boxCountTV = findViewById(R.id.search_bottom_device_count_tv);
        boxItemView = (BoxListItemView) findViewById(R.id.bottom_box_item);
        headView = (ListHeadView) findViewById(R.id.box_list_head);
        spaceView = findViewById(R.id.space_view);
    }

    /**
     * 底部提示发现的设备数目
     */
    private void updateSearchDeviceCount(BoxListBean deviceEntity) {
        // Runs after setData has set the row's visibility, so with a null bean it always takes the
        // else branch.
        if (boxItemView.getVisibility() == View.VISIBLE && deviceEntity != null) {
            int count = 0;
            if (deviceEntity != null && !deviceEntity.isOffline()) {
                // An offline box counts as zero, which selects the plural text for none found.
                count = 1;
            }

            // The second argument picks the plural form and the third fills the format
            // placeholder.
            String text = getResources().getQuantityString(R.plurals.device_number_found, count, count);
            // For example, "1" in the text becomes a green 1 once Html.fromHtml renders the
            // markup.
            text = text.replace("" + count, "<font color=\"#0bd369\">" + count + "</font>");
            boxCountTV.setText(Html.fromHtml(text));
            boxCountTV.setVisibility(VISIBLE);
        } else {
            // This branch does not touch the count view's visibility, so it keeps whatever state
            // it had.
            boxCountTV.setText(R.string.no_device);
        }
    }

    /**
     * When single is true, a null bean removes the row (GONE) and hides the spacer. When single is
     * false, a null bean keeps the row's space (INVISIBLE) and shows the spacer, so the layout
     * height stays unchanged. index and count go only to the header.
     */
    public void setData(BoxListBean boxListBean, boolean single, int index, int count) {
        headView.setSingle(single, true, index, count);
        spaceView.setVisibility(single? GONE : VISIBLE);
        if (boxListBean == null) {
            if (single) {
                boxItemView.setVisibility(GONE);
            } else {
                boxItemView.setVisibility(INVISIBLE);
            }
            updateSearchDeviceCount(null);
        } else {
            boxItemView.setVisibility(VISIBLE);
            boxItemView.setData(boxListBean);
            updateSearchDeviceCount(boxListBean);
        }
    }

    public ListHeadView getHeadView() {
        return headView;
    }
}
