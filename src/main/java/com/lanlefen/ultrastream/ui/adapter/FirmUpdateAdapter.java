/*
 * Lists firmware update entries from ResBean in a ListView with recycled rows. setData replaces
 * the contents and refreshes the list. The row at position 0 shows the system-name section, and
 * all other rows hide it.
 */
package com.lanlefen.ultrastream.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.updatepolicy.ResBean;

import java.util.ArrayList;

/**
 * 升级适配器
 */
public class FirmUpdateAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private ArrayList<ResBean> data = null;

    public FirmUpdateAdapter(Activity activity) {
        mInflater = LayoutInflater.from(activity);
        data = new ArrayList<>();
    }

    /**
     * Copies the entries into the adapter's own list. A null argument throws in addAll.
     */
    public void setData(ArrayList<ResBean> datas) {
        data.clear();
        data.addAll(datas);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public ResBean getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.firm_update_list_item_layout, parent, false);
            holder = new ViewHolder();
            // Only the visibility of this view is changed, so it is kept as a plain View.
            holder.icon = convertView.findViewById(R.id.firmware_update_system_name_ll);
            holder.name = (TextView) convertView.findViewById(R.id.firmware_update_system_name);
            holder.size = (TextView) convertView.findViewById(R.id.firmware_update_system_size);
            holder.version = (TextView) convertView.findViewById(R.id.firmware_update_version);
            holder.feature = (TextView) convertView.findViewById(R.id.firmware_update_new_feature);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Set on every bind because rows are recycled. Without it, a reused first row would keep
        // the section visible lower down.
        holder.icon.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        ResBean res = getItem(position);
        holder.setData(res);
        return convertView;
    }

    private class ViewHolder {
        private TextView name;
        private TextView size;
        private TextView version;
        private TextView feature;
        private View icon;

        /**
         * The feature text comes from parseChangeLog applied to the bean's own changelog.
         */
        public void setData(ResBean res) {
            name.setText(res.getFirmwareVersion());
            version.setText(res.getFirmwareVersion());
            feature.setText(res.parseChangeLog(res.getChangeLog()));
        }
    }
}
