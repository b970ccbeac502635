/*
 * Backs a list of NmdBoxLiving entries, each shown in a StreamServerView built in code rather than
 * inflated. getView creates one StreamServerView for each new row, keeps it in a ViewHolder tag,
 * and on every bind passes it the position and the item. The edit and delete switches are not
 * stored per row. setEdit and setCanDelete forward to static methods of StreamServerView and do
 * not refresh the list themselves.
 */
package com.lanlefen.ultrastream.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxLiving;
import com.lanlefen.ultrastream.ui.view.StreamServerView;

import java.util.ArrayList;

public class SettingStreamServerAdapter extends BaseAdapter {

    private ArrayList<NmdBoxLiving> mBeanList = null;

    public SettingStreamServerAdapter() {
        mBeanList = new ArrayList<NmdBoxLiving>();
    }

    public void setEdit(boolean _isEdit){
        StreamServerView.setEdit(_isEdit);
    }

    public void setCanDelete(boolean _canDelete) {
        StreamServerView.setCanDelete(_canDelete);
    }

    /**
     * Keeps the caller's list itself; getCount treats a null list as empty.
     */
    public void setData(ArrayList<NmdBoxLiving> _list) {
        mBeanList = _list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mBeanList == null ? 0 : mBeanList.size();
    }

    @Override
    public NmdBoxLiving getItem(int position) {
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
            holder.listItemView = new StreamServerView(parent.getContext());
            view = holder.listItemView;
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        // Passes the position along with the item, and recycled rows receive both again on every
        // bind.
        holder.setData(position,getItem(position));
        return view;
    }

    private class ViewHolder {
        private StreamServerView listItemView;

        public void setData(int position,NmdBoxLiving item) {
            listItemView.setUpdateData(position,item);
        }
    }
}
