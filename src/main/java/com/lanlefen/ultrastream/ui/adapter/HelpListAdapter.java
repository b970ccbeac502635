/*
 * Shows a two-level help list in an ExpandableListView. Each HelpBean is a group row showing its
 * main title, and its sub-titles are the child rows beneath it. setData swaps in the caller's list
 * and refreshes. Every getter then reads that same list, using group index i and child index j.
 * getSubUrl lets a caller fetch the int stored for a clicked child with the same two indices.
 */
package com.lanlefen.ultrastream.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.HelpBean;

import java.util.ArrayList;

public class HelpListAdapter extends BaseExpandableListAdapter {
    /**
     * Starts as an empty list so the group count is 0 before setData is called.
     */
    private ArrayList<HelpBean> data = new ArrayList<HelpBean>();

    /**
     * Keeps the caller's list itself rather than a copy, so later changes the caller makes to it
     * appear after the next refresh.
     */
    public void setData(ArrayList<HelpBean> data) {
        this.data = data;
        this.notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return data.size();
    }

    @Override
    public int getChildrenCount(int i) {
        return data.get(i).getSubSize();
    }

    @Override
    public Object getGroup(int i) {
        return data.get(i);
    }

    @Override
    public Object getChild(int i, int j) {
        return data.get(i).getSubTitle(j);
    }

    /**
     * Ids are plain positions, and hasStableIds returns true, so the list ties expanded state to
     * the group index rather than to a particular HelpBean.
     */
    @Override
    public long getGroupId(int i) {
        return i;
    }

    /**
     * Child ids repeat across groups (child 0 of every group has id 0), so they are unique only
     * within one group.
     */
    @Override
    public long getChildId(int i, int j) {
        return j;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int i, boolean b, View view, ViewGroup viewGroup) {
        GroupHolder groupHolder = null;
        // Inflates a new row only when no recycled view is passed in; the holder stored as the tag
        // spares the findViewById lookups when a row is reused.
        if (view == null){
            groupHolder = new GroupHolder();
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.help_group_view, null);
            groupHolder.groupName = view.findViewById(R.id.group_help_tv);
            groupHolder.arrow = view.findViewById(R.id.group_help_iv);
            view.setTag(groupHolder);
        } else {
            groupHolder = (GroupHolder) view.getTag();
        }
        // Groups with no sub-items get no arrow. b is the expanded flag, so an open group shows
        // help_item_close and a collapsed one shows help_item_open.
        if (data.get(i).getSubSize() == 0){
            groupHolder.arrow.setVisibility(View.GONE);
        } else {
            groupHolder.arrow.setVisibility(View.VISIBLE);
            groupHolder.arrow.setImageResource(b ? R.drawable.help_item_close : R.drawable.help_item_open);
        }
        groupHolder.groupName.setText(data.get(i).getMainTitle());
        return view;
    }

    @Override
    public View getChildView(int i, int j, boolean b, View view, ViewGroup viewGroup) {
        ChildHolder childHolder = null;
        if (view == null){
            childHolder = new ChildHolder();
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.help_child_view, null);
            childHolder.childName = view.findViewById(R.id.child_help_tv);
            view.setTag(childHolder);
        } else {
            childHolder = (ChildHolder) view.getTag();
        }
        childHolder.childName.setText(data.get(i).getSubTitle(j));
        return view;
    }

    @Override
    public boolean isChildSelectable(int i, int j) {
        return true;
    }

    /**
     * Returns the int stored for child j of group i, read straight from its HelpBean; out-of-range
     * indices throw from the list.
     */
    public int getSubUrl(int i, int j){
        return data.get(i).getSubUrl(j);
    }

    class GroupHolder{
        public TextView groupName;
        public ImageView arrow;
    }

    class ChildHolder{
        public TextView childName;
    }
}
