/*
 * Adapts a list of BoxListBean to a ListView whose row layout has two BoxListItemView slots. In
 * landscape each row shows COL_NUM (2) items, so getCount, getView, getFirstVisiableItem and
 * getPosition convert between row and item index. In portrait each row shows one item and hides
 * the second slot. setData changes orientation and contents without notifying, so the caller must
 * refresh the list.
 */
package com.lanlefen.ultrastream.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.BoxListBean;
import com.lanlefen.ultrastream.ui.view.BoxListItemView;

import java.util.ArrayList;
import java.util.List;

/**
 * box适配器
 */
public class BoxAdapter extends BaseAdapter {
    private boolean isLandScape = false;
    private int COL_NUM = 2;
    protected LayoutInflater inflater;
    protected Context context;
    private ArrayList<BoxListBean> boxListBeen = new ArrayList<>();

    public BoxAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * A null list leaves the adapter empty. No notifyDataSetChanged is sent here.
     */
    public void setData(ArrayList<BoxListBean> list, Boolean isLand) {
        this.isLandScape = isLand;
        boxListBeen.clear();
        if (list != null)
            boxListBeen.addAll(list);
    }

    @Override
    public int getCount() {
        if (boxListBeen == null)
            return 0;
        if (isLandScape) {
            int itemCount = boxListBeen.size();
            // Rounds rows up: 5 items give 5/2 + 1 = 3 rows, and 4 items give 2.
            if (itemCount % COL_NUM > 0) {
                return (boxListBeen.size() / COL_NUM) + 1;
            }
            return boxListBeen.size() / COL_NUM;
        }
        return boxListBeen.size();
    }

    @Override
    public BoxListBean getItem(int position) {
        return boxListBeen.get(position);
    }

    /*
     * 获取第一个显示的item
     */
    public BoxListBean getFirstVisiableItem(int position) {
        // Returns null for a negative position or an empty list.
        if (position < 0 || boxListBeen == null || boxListBeen.size() <= 0)
            return null;
        if (isLandScape) {
            // In landscape a row index becomes the index of its first item, row * COL_NUM, e.g.
            // row 3 gives 6. Past the end it falls back to the last item.
            position *= COL_NUM;
        }
        if (position < boxListBeen.size()) {
            return boxListBeen.get(position);
        }
        return boxListBeen.get(boxListBeen.size() - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // Every row inflates the same two-slot layout, so recycled rows always hold both
            // slots.
            convertView = inflater.inflate(R.layout.box_list_item_cols, null);
            viewHolder = new ViewHolder();
            viewHolder.listItemView0 = (BoxListItemView) convertView.findViewById(R.id.box_list_item_0);
            viewHolder.listItemView1 = (BoxListItemView) convertView.findViewById(R.id.box_list_item_1);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if (isLandScape) {
            // Example with 5 items, row 2: index 4 leaves 1 item, so subList(4, 5) fills the first
            // slot. The second slot goes INVISIBLE, which keeps its width so the single item does
            // not stretch.
            int index = position * COL_NUM;
            int leftItemCount = boxListBeen.size() - index;
            int viewNumbers = leftItemCount >= COL_NUM ? COL_NUM : leftItemCount;
            int startIdx = position * COL_NUM;
            int endIdx = startIdx + viewNumbers;
            List<BoxListBean> itemSet = boxListBeen.subList(startIdx, endIdx);
            int size = itemSet.size();
            if (size > 0) {
                viewHolder.setData(viewHolder.listItemView0, itemSet.get(0));
                if (size > 1) {
                    viewHolder.setData(viewHolder.listItemView1, itemSet.get(1));
                    viewHolder.listItemView1.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.listItemView1.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            BoxListBean bl = getItem(position);
            viewHolder.setData(viewHolder.listItemView0, bl);
            // GONE removes the second slot so the one item fills the row.
            viewHolder.listItemView1.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount();
    }

    private class ViewHolder {
        private BoxListItemView listItemView0;
        private BoxListItemView listItemView1;

        public void setData(BoxListItemView boxListItemView0, BoxListBean item) {
            boxListItemView0.setData(item);
        }

    }

    /**
     * Returns 0 when no id matches, which is the same result as a match on the first item or row.
     */
    public int getPosition(String id) {
        for (int i = 0; i < boxListBeen.size(); i++) {
            BoxListBean box = boxListBeen.get(i);
            if (box.getId().equals(id)) {
                if (isLandScape) {
                    // In landscape the index is divided by COL_NUM, giving the row that shows it.
                    return i / COL_NUM;
                }
                return i;
            }
        }
        return 0;
    }
}
