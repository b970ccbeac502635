/*
 * Lists SelectBean entries by name in letter sections, with a search filter, section indexing for
 * a letter bar, and a highlighted selected row. setData copies the beans into mZoneAllList.
 * filterData then builds mZoneList from them, wrapping each kept bean in a ZoneData whose title is
 * the first character of its name, and gainLetters rebuilds the section letters from those titles.
 * getFilter only stores the lowercased query and reruns filterData when results are published. A
 * row shows its title only when it differs from the previous row's, so the data must be in name
 * order to get one header per letter.
 */
package com.lanlefen.ultrastream.ui.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.SelectBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class SelectAdapter extends BaseAdapter implements Filterable,SectionIndexer {

    /**
     * Full copy of the last setData list; mZoneList holds the filtered rows, and every row
     * position refers to that filtered list.
     */
    private CopyOnWriteArrayList<SelectBean> mZoneAllList = null;
    private CopyOnWriteArrayList<ZoneData> mZoneList = null;
    private LayoutInflater mInflater;
    private String fliterString = "";
    /**
     * Default sections; filterData replaces them with the titles found in the data each time it
     * runs.
     */
    private String[] letters = new String[]{"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z","#"};

    public SelectAdapter(Activity _context) {
        mInflater = LayoutInflater.from(_context);
        mZoneAllList = new CopyOnWriteArrayList<SelectBean>();
        mZoneList = new CopyOnWriteArrayList<ZoneData>();
    }
    private int selectPos;
    /**
     * pos is the row index to highlight. It indexes the filtered list, so after filtering it can
     * fall on a different bean.
     */
    public void setData(ArrayList<SelectBean> _list,int pos) {
        selectPos = pos;
        mZoneAllList.clear();
        mZoneAllList.addAll(_list);
        filterData();
    }

    /**
     * Skips beans with an empty or null name, which also keeps ZoneData's substring(0, 1) from
     * failing on them. Matching is a case-insensitive substring test: for query "ch", a name
     * "China" is kept because "china" contains "ch". An empty query keeps every named bean.
     */
    private void filterData() {
        mZoneList.clear();
        for (SelectBean zoneInfo : mZoneAllList) {
            if (!TextUtils.isEmpty(zoneInfo.getName())) {
                if (TextUtils.isEmpty(fliterString) || zoneInfo.getName().toLowerCase().contains(fliterString)) {
                    mZoneList.add(new ZoneData(zoneInfo));
                }
            }
        }
        gainLetters(mZoneList);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mZoneList == null ? 0 : mZoneList.size();
    }

    @Override
    public ZoneData getItem(int position) {
        return mZoneList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.time_zone_list_item_layout, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.time_zone_title_tv);
            holder.content = (TextView) convertView.findViewById(R.id.time_zone_content_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A new listener is set on every bind so a recycled row reports the position it shows now,
        // and a click records that row as selectPos.
        holder.content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPos = position;
                mListener.OnSelectClick(mZoneList.get(position).content);
            }
        });
        // The row whose position equals selectPos gets color_0bd369 and every other row gets
        // color_dcdcdc; the color is set on each bind so recycled rows lose an old highlight.
        if(selectPos == position){
            holder.content.setTextColor(mInflater.getContext().getResources().getColor(R.color.color_0bd369));
        }else{
            holder.content.setTextColor(mInflater.getContext().getResources().getColor(R.color.color_dcdcdc));
        }
        holder.setData(position);
        return convertView;
    }

    private OnSelectClickListener mListener;

    public interface OnSelectClickListener {
        void OnSelectClick(SelectBean selectBean);
    }

    public void setOnSelectClickListener(OnSelectClickListener listener) {
        mListener = listener;
    }

    private class ZoneData {
        private SelectBean content;
        private String title;

        ZoneData(SelectBean zoneInfo) {
            this.content = zoneInfo;
            // Uses the first character exactly as written, so "apple" and "Apple" fall into
            // different sections.
            title = this.content.getName().substring(0, 1);
        }

        /**
         * True when there is no previous row or the previous row's first character differs, which
         * marks the start of a new section.
         */
        public boolean showTitle(ZoneData item) {
            if (item == null || !item.title.equals(title)) {
                return true;
            } else {
                return false;
            }
        }
    }


    private class ViewHolder {
        private TextView title;
        private TextView content;

        public void setData(int position) {
            ZoneData item;
            // The first row has no predecessor, so it always shows its title.
            if (position > 0) {
                item = getItem(position - 1);
            } else {
                item = null;
            }

            ZoneData dataItem = getItem(position);
            title.setText(dataItem.title);

            if (dataItem.showTitle(item)) {
                title.setVisibility(View.VISIBLE);
            } else {
                title.setVisibility(View.GONE);
            }
            content.setText(dataItem.content.getName());
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Trims and lowercases the query to match filterData's lowercased names; a null
                // query clears the filter.
                if(charSequence != null){
                    fliterString = charSequence.toString().trim().toLowerCase();
                }else{
                    fliterString = "";
                }
                // No FilterResults are built. The actual filtering happens in filterData, which
                // publishResults calls.
                return null;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                filterData();
            }
        };
    }

    @Override
    public Object[] getSections() {
        return letters;
    }

    public void setLetters(String[] letters) {
        this.letters = letters;
    }

    /**
     * Returns the first row whose title equals letters[sectionIndex], or 0 when no row matches.
     * Example: rows titled A, A, B give position 2 for section "B".
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        int position = 0;
        for (int i = 0; i<mZoneList.size();i++){
            if (mZoneList.get(i).title.equals(letters[sectionIndex])){
                position =i;
                break;
            }
        }
        return position;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 1;
    }

    /**
     * Collects the distinct titles through a HashSet and sorts them, so rows titled C, A, C, B
     * give the letters A, B, C. A null or empty list gives no sections.
     */
    public void gainLetters(CopyOnWriteArrayList<ZoneData> sections) {
        if (null == sections || sections.size() <= 0) {
            letters = new String[0];
            return;
        }
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < sections.size(); i++) {//归类
            titles.add(sections.get(i).title);
        }

        Set<String> lettersSet = new HashSet<>();
        lettersSet.addAll(titles);
        letters = new String[lettersSet.size()];
        int index = 0;
        Iterator<String> it = lettersSet.iterator();
        String next;
        while (index < lettersSet.size()) {
            next = it.next();
            letters[index] = next;
            index++;
        }
        Arrays.sort(letters);
    }
}
