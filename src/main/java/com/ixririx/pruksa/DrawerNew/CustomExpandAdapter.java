/*
 * Feeds a two-level ExpandableListView from a list of NavDrawerItemNew groups and a map from group
 * title to child rows. Each row view is inflated once and then reused through a holder kept in its
 * tag. Every bind rewrites the icon, title and badge, so a reused view keeps nothing from the row
 * it showed before.
 */
package com.ixririx.pruksa.DrawerNew;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixririx.pruksa.R;

import java.util.List;
import java.util.Map;

/**
 * The navigation drawer's two-level menu. Groups are the menu entries (icon, title and badge
 * count); each group's children are looked up by the group's title. A badge shows only for a
 * count above 0; the home screens update counts and call notifyDataSetChanged.
 */
public class CustomExpandAdapter extends BaseExpandableListAdapter {

    private Activity activity;
    private List<NavDrawerItemNew> groups;
    /**
     * Keyed by group title, so two groups with the same title share one child list, and a title
     * with no entry counts as a childless group.
     */
    private Map<String, List<NavDrawerItemChildNew>> children;
    /**
     * Set only when an activity is given; both view methods inflate through it, so rows can be
     * drawn only when the adapter was built with a non-null activity.
     */
    private LayoutInflater inflater = null;

    public CustomExpandAdapter(Activity activity, List<NavDrawerItemNew> groups,
                               Map<String, List<NavDrawerItemChildNew>> children) {
        this.activity = activity;
        this.groups = groups;
        this.children = children;
        if (this.activity != null) {
            inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    /**
     * Caches the looked-up child views of one inflated row, so a recycled row skips findViewById.
     */
    private class ViewHolderGroup {
        ImageView icon;
        TextView title;
        TextView counter;
    }

    private class ViewHolderChild {
        TextView title;
        TextView counter;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public NavDrawerItemNew getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions and so do not follow an item when the lists change order, which
        // is why hasStableIds returns false.
        return groupPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<NavDrawerItemChildNew> list = children.get(getGroup(groupPosition).getTitle());
        // A title missing from the map gives 0 instead of failing.
        return list == null ? 0 : list.size();
    }

    @Override
    public NavDrawerItemChildNew getChild(int groupPosition, int childPosition) {
        // There is no null check here, so this relies on being asked only for positions below
        // getChildrenCount, which is 0 when the title has no list.
        return children.get(getGroup(groupPosition).getTitle()).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View v, ViewGroup parent) {
        ViewHolderGroup holder;
        // A null view means nothing can be recycled, so the layout is inflated and its holder is
        // stored in the tag; otherwise the holder saved earlier is reused.
        if (v == null) {
            v = inflater.inflate(R.layout.drawer_list_group, null);
            holder = new ViewHolderGroup();
            holder.icon = (ImageView) v.findViewById(R.id.iv_drawer_icon);
            holder.title = (TextView) v.findViewById(R.id.tv_drawer_title);
            holder.counter = (TextView) v.findViewById(R.id.tv_drawer_counter);
            v.setTag(holder);
        } else {
            holder = (ViewHolderGroup) v.getTag();
        }

        NavDrawerItemNew item = getGroup(groupPosition);
        holder.icon.setImageResource(item.getIcon());
        holder.title.setText(item.getTitle());
        showCount(holder.counter, item.getCount());
        return v;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View v, ViewGroup parent) {
        ViewHolderChild holder;
        if (v == null) {
            v = inflater.inflate(R.layout.drawer_list_child, null);
            holder = new ViewHolderChild();
            holder.title = (TextView) v.findViewById(R.id.tv_drawer_title);
            holder.counter = (TextView) v.findViewById(R.id.tv_drawer_counter);
            v.setTag(holder);
        } else {
            holder = (ViewHolderChild) v.getTag();
        }

        NavDrawerItemChildNew item = getChild(groupPosition, childPosition);
        holder.title.setText(item.getTitle());
        showCount(holder.counter, item.getCount());
        return v;
    }

    /**
     * A count of 0 or less hides the badge with GONE, so it takes no space. The hide branch
     * matters because of recycling: a row that showed 3, reused for an item with 0, would
     * otherwise keep showing 3.
     */
    private static void showCount(TextView counter, int count) {
        if (count > 0) {
            counter.setText(String.valueOf(count));
            counter.setVisibility(View.VISIBLE);
        } else {
            counter.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
