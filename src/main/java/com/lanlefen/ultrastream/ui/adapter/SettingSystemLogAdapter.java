/*
 * Shows system log messages in SystemLogView rows and supports a multi-select mode. The selection
 * state lives in static members of SystemLogView, not in the adapter, and the constructor turns
 * selection mode off. Every data or mode change goes through the overridden notifyDataSetChanged,
 * so SystemLogView.onSelectChannged runs each time. setData replaces the list, addRefreshData
 * prepends new items, addLoadingData appends them, and clearDelete drops items by message id.
 */
package com.lanlefen.ultrastream.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lanlefen.ultrastream.db.bean.SystemLogMsgBean;
import com.lanlefen.ultrastream.ui.view.SystemLogView;

import java.util.ArrayList;

public class SettingSystemLogAdapter extends BaseAdapter {

    private ArrayList<SystemLogMsgBean> mBeanList = null;

    public SettingSystemLogAdapter() {
        mBeanList = new ArrayList<SystemLogMsgBean>();
        SystemLogView.setCanSelected(false);
    }

    public boolean isCanSelected(){
        return SystemLogView.isCanSelected();
    }

    public void setCanSelected(boolean _canSelected) {
        SystemLogView.setCanSelected(_canSelected);
        notifyDataSetChanged();
    }

    /**
     * Toggles by count: with 5 rows and 5 selected ids everything is cleared, while with 3
     * selected ids all 5 rows are selected.
     */
    public void selectAllOrNone(){
        if(SystemLogView.getSelectedMsgIds().size() == mBeanList.size()){
            SystemLogView.clearAll();
        }else{
            SystemLogView.selectAll(mBeanList);
        }
        notifyDataSetChanged();
    }

    /**
     * Prepends the new batch: the caller's list gets the current items appended and then becomes
     * the backing list, so the caller's list is changed in place.
     */
    public void addRefreshData(ArrayList<SystemLogMsgBean> _list) {
        _list.addAll(mBeanList);
        mBeanList = _list;
        notifyDataSetChanged();
    }

    public void addLoadingData(ArrayList<SystemLogMsgBean> _list) {
        mBeanList.addAll(_list);
        notifyDataSetChanged();
    }

    public void setData(ArrayList<SystemLogMsgBean> _list) {
        mBeanList = _list;
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        SystemLogView.onSelectChannged();
    }

    @Override
    public int getCount() {
        return mBeanList == null ? 0 : mBeanList.size();
    }

    @Override
    public SystemLogMsgBean getItem(int position) {
        return mBeanList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;
        if (convertView == null) {
            holder = new ViewHolder();
            holder.listItemView = new SystemLogView(parent.getContext());
            view = holder.listItemView;
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        holder.setData(getItem(position));
        return view;
    }

    private class ViewHolder {
        private SystemLogView listItemView;

        public void setData(SystemLogMsgBean item) {
            listItemView.setUpdateData(item);
        }
    }

    /**
     * Each id removes at most one matching row. The break right after remove exits the for-each
     * before its iterator is used again, which avoids a ConcurrentModificationException. The list
     * view shows the removals only when notifyDataSetChanged is next called.
     */
    public void clearDelete(ArrayList<Long> mDeleteList) {
        for (long msgId : mDeleteList) {
            for (SystemLogMsgBean systemLogMsgBean : mBeanList) {
                if(systemLogMsgBean.getMsgId() == msgId){
                    mBeanList.remove(systemLogMsgBean);
                    break;
                }
            }
        }
    }
}
