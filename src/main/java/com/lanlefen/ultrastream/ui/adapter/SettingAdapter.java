/*
 * Renders setting rows from SettingListBean items. A row can have left text with icons, right text
 * with an optional warning icon and arrow, a count badge and a spacer above it. getView reuses
 * rows through ViewHolder, attaches the click handler and calls ViewHolder.setData, which sets the
 * spacer, the enabled state and both text views from the bean. A click reaches
 * OnSettingClickListener only for an enabled bean. Only rows bound after the listener is set get a
 * click handler.
 */
package com.lanlefen.ultrastream.ui.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.SettingListBean;

import java.util.ArrayList;

public class SettingAdapter extends BaseAdapter {

    /**
     * setData replaces this with the caller's list, and getCount treats a null list as empty.
     */
    private ArrayList<SettingListBean> mBeanList = null;
    private LayoutInflater mInflater;

    public SettingAdapter(Activity _context) {
        mInflater = LayoutInflater.from(_context);
        mBeanList = new ArrayList<SettingListBean>();
    }

    public void setData(ArrayList<SettingListBean> _list) {
        mBeanList = _list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mBeanList == null ? 0 : mBeanList.size();
    }

    @Override
    public SettingListBean getItem(int position) {
        return mBeanList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.setting_item_layout, parent, false);
            holder = new ViewHolder();
            holder.gapView = convertView.findViewById(R.id.setting_max_gap);
            holder.leftView = (TextView) convertView.findViewById(R.id.setting_left_tv);
            holder.rightView = (TextView) convertView.findViewById(R.id.setting_right_tv);
            holder.rightCountView = (TextView) convertView.findViewById(R.id.setting_right_tv_count);
            holder.clickView = convertView.findViewById(R.id.setting_item_rl);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Rebind on every call so recycled rows report their current position
        if(mListener != null){
            holder.clickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingListBean item = getItem(position);
                    // Checks isEnable at click time on the bean at that position, so an item
                    // disabled after binding no longer reaches the listener.
                    if(item.isEnable()){
                        mListener.OnClick(item);
                    }
                }
            });
        }
        holder.setData(getItem(position));
        return convertView;
    }

    private class ViewHolder {
        View gapView;
        View clickView;
        TextView leftView;
        TextView rightView;
        TextView rightCountView;

        public void setData(SettingListBean data) {
            // Shows the spacer above the row only for beans flagged as gap.
            gapView.setVisibility(data.isGap() ? View.VISIBLE : View.GONE);
            clickView.setEnabled(data.isEnable());
            upDateLeftView(data);
            upDateRightView(data);
        }

        private void upDateRightView(SettingListBean data) {
            rightView.setText(data.getRightText());
            rightView.setEnabled(data.isEnable());
            Drawable warn_drawable = null;
            // -1 means no warning icon. setBounds with the drawable's minimum size is needed
            // because setCompoundDrawables draws each drawable within the bounds already set on
            // it.
            if(data.getRightWarningDrawableId() != -1){
                warn_drawable = rightView.getContext().getResources().getDrawable(data.getRightWarningDrawableId());
                warn_drawable.setBounds(0, 0, warn_drawable.getMinimumWidth(), warn_drawable.getMinimumHeight());
            }
            Drawable arrow_drawable = rightView.getContext().getResources().getDrawable(R.drawable.setting_arrow);
            arrow_drawable.setBounds(0, 0, arrow_drawable.getMinimumWidth(), arrow_drawable.getMinimumHeight());
            // The warning icon goes on the left of the right text. The arrow goes on its right
            // only when the item is both enabled and flagged for an arrow.
            rightView.setCompoundDrawables(warn_drawable, null, (data.isEnable()&&data.isRightArrow())?arrow_drawable:null, null);
            // The badge shows only for a positive count; a count of 0 or less hides it.
            if(data.getCount() > 0){
                rightCountView.setVisibility(View.VISIBLE);
                rightCountView.setText(data.getCount()+"");
            }else{
                rightCountView.setVisibility(View.GONE);
            }
        }

        /**
         * Here -1 also means no icon. The setCompoundDrawables call sits inside the left-icon
         * branch, so the right icon is applied only when a left icon id is set as well.
         */
        private void upDateLeftView(SettingListBean data) {
            leftView.setText(data.getLeftText());
            leftView.setEnabled(data.isEnable());
            Drawable right_drawable = null;
            if (data.getRightDrawableId() != -1) {
                right_drawable = leftView.getContext().getResources().getDrawable(data.getRightDrawableId());
                right_drawable.setBounds(0, 0, right_drawable.getMinimumWidth(), right_drawable.getMinimumHeight());
            }

            if (data.getLeftDrawableId() != -1) {
                Drawable left_drawable = leftView.getContext().getResources().getDrawable(data.getLeftDrawableId());
                left_drawable.setBounds(0, 0, left_drawable.getMinimumWidth(), left_drawable.getMinimumHeight());
                leftView.setCompoundDrawables(left_drawable, null, right_drawable, null);
            }
        }
    }

    private OnSettingClickListener mListener;

    public interface OnSettingClickListener {
        void OnClick(SettingListBean mSettingListBean);
    }

    public void setOnSettingClickListener(OnSettingClickListener listener) {
        mListener = listener;
    }
}
