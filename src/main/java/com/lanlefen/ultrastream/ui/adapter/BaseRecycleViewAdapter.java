/*
 * Splits RecyclerView positions into three bands: mHeaderCount header rows, then the list content,
 * then mBottomCount bottom rows. getItemViewType maps each position to a band, and
 * onCreateViewHolder calls the matching abstract factory. Subclasses set the two counts and bind
 * the holders.
 */
package com.lanlefen.ultrastream.ui.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * 实现RecyclerView显示是，分成3类View显示的基类 Header/Bottom/Content
 */

public abstract class BaseRecycleViewAdapter<T> extends RecyclerView.Adapter {
    public static final int ITEM_TYPE_HEADER = 0;
    public static final int ITEM_TYPE_BOTTOM = 1;
    public static final int ITEM_TYPE_CONTENT = 2;

    public abstract RecyclerView.ViewHolder getHeadViewHolder(ViewGroup parent);

    public abstract RecyclerView.ViewHolder getContentViewHolder(ViewGroup parent);

    public abstract RecyclerView.ViewHolder getBottomViewHolder(ViewGroup parent);

    // header数量
    protected int mHeaderCount = 0;
    // foot数量
    protected int mBottomCount = 0;

    public int getBottomCount() {
        return mBottomCount;
    }

    //list里的数据
    protected ArrayList<T> list;

    public BaseRecycleViewAdapter() {
        list = new ArrayList<>();
    }

    /**
     * Copies the elements into the adapter's own list, so later changes to arrayList are not seen.
     * A null argument throws in addAll.
     */
    public void setData(ArrayList<T> arrayList) {
        list.clear();
        list.addAll(arrayList);
        notifyItemInserted(getItemCount());
        notifyDataSetChanged();
    }

    /**
     * Subtracts the header offset, so it only suits content positions.
     */
    public Object getItem(int position) {
        return list.get(position - mHeaderCount);
    }

    @Override
    public int getItemViewType(int position) {
        // Example with 1 header, 5 items and 1 bottom row: position 0 is header, 1 to 5 are
        // content, and 6 is bottom.
        if (0 != mHeaderCount && position < mHeaderCount) {
            return ITEM_TYPE_HEADER;
        }
        if (0 != mBottomCount && position >= mHeaderCount + (list != null ? list.size() : 0)) {
            return ITEM_TYPE_BOTTOM;
        }
        return ITEM_TYPE_CONTENT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case ITEM_TYPE_HEADER:
                return getHeadViewHolder(parent);
            case ITEM_TYPE_BOTTOM:
                return getBottomViewHolder(parent);
            case ITEM_TYPE_CONTENT:
                return getContentViewHolder(parent);
        }
        // Any type other than the three constants yields a null holder.
        return null;
    }

    @Override
    public int getItemCount() {
        return getDataSize() + mHeaderCount + mBottomCount;
    }

    public int getDataSize() {
        return list != null ? list.size() : 0;
    }
}
