/*
 * Feeds an ExpandableListView from two structures the caller owns: a list of slot maps and a map
 * from slot id to that slot's child rows. Every child lookup goes through the group's "id" value,
 * so the two structures must agree, and a slot with no entry reports zero children. Child views
 * come in two types chosen by position, and each type keeps its own view holder, so a recycled
 * view is reused only for a row of the same layout. The constructor keeps the caller's collections
 * as given, so later changes show once the list is notified.
 */
package com.ixririx.pruksa.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.ixririx.pruksa.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Approved key-collection appointments of one day. Each group is a time slot (id, time,
 * totalBooked, totalBookAvailable, adminInCharge); its children, keyed by the slot id, start with
 * a summary row (booked count and admin in charge) followed by one row per booking (residentName,
 * unit, residentMobile), or by one blank row when the slot has no booking.
 */
public class CustomApproveExpandAdapter extends BaseExpandableListAdapter {

    /**
     * These are child view types; ExpandableListView needs them in the range 0 to
     * getChildTypeCount() - 1.
     */
    private static final int CHILD_SUMMARY = 0;
    private static final int CHILD_BOOKING = 1;

    private Activity activity;
    private ArrayList<HashMap<String, String>> groups;
    private HashMap<String, ArrayList<HashMap<String, String>>> children;
    /**
     * Stays null when no activity is given, and every view method inflates through it.
     */
    private LayoutInflater inflater = null;

    public CustomApproveExpandAdapter(Activity activity,
                                      ArrayList<HashMap<String, String>> groups,
                                      HashMap<String, ArrayList<HashMap<String, String>>> children) {
        this.activity = activity;
        this.groups = groups;
        this.children = children;
        if (this.activity != null) {
            inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    private class ViewHolderSlot {
        TextView time;
        TextView booked;
    }

    private class ViewHolderSummary {
        TextView booked;
        TextView adminInCharge;
    }

    private class ViewHolderBooking {
        TextView residentName;
        TextView unit;
        TextView residentMobile;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public HashMap<String, String> getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions, which is why hasStableIds reports false.
        return groupPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Looks up the child list by the group's "id". For example, a slot {id=7} reads
        // children.get("7"), and a slot missing from the map shows no rows instead of failing.
        ArrayList<HashMap<String, String>> list = children.get(getGroup(groupPosition).get("id"));
        return list == null ? 0 : list.size();
    }

    @Override
    public HashMap<String, String> getChild(int groupPosition, int childPosition) {
        // Unlike getChildrenCount, this reads the slot's list without a null check; the list view
        // only asks for positions below the count it was given.
        return children.get(getGroup(groupPosition).get("id")).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildTypeCount() {
        // With two types, the list keeps separate recycled views for summary rows and booking
        // rows, so each getTag() cast below meets the matching holder.
        return 2;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        // The first child of every slot is the summary row; all later children are bookings.
        return childPosition == 0 ? CHILD_SUMMARY : CHILD_BOOKING;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View v, ViewGroup parent) {
        ViewHolderSlot holder;
        if (v == null) {
            v = inflater.inflate(R.layout.list_approve_slot, null);
            holder = new ViewHolderSlot();
            holder.time = (TextView) v.findViewById(R.id.tv_slot_time);
            holder.booked = (TextView) v.findViewById(R.id.tv_slot_booked);
            v.setTag(holder);
        } else {
            holder = (ViewHolderSlot) v.getTag();
        }

        HashMap<String, String> slot = getGroup(groupPosition);
        holder.time.setText(slot.get("time"));
        // For example " (2/5)": two of five appointments booked.
        holder.booked.setText(" (" + slot.get("totalBooked") + "/" + slot.get("totalBookAvailable") + ")");
        return v;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View v, ViewGroup parent) {
        HashMap<String, String> child = getChild(groupPosition, childPosition);

        // The position is tested directly, matching getChildType, so the convertView handed in
        // here was built from the summary layout.
        if (childPosition == 0) {
            ViewHolderSummary holder;
            if (v == null) {
                v = inflater.inflate(R.layout.list_approve_slot_summary, null);
                holder = new ViewHolderSummary();
                holder.booked = (TextView) v.findViewById(R.id.tv_total_booked);
                holder.adminInCharge = (TextView) v.findViewById(R.id.tv_admin_in_charge);
                v.setTag(holder);
            } else {
                holder = (ViewHolderSummary) v.getTag();
            }
            // With totalBooked 2 and totalBookAvailable 5, this reads "<booked label>: 2 / 5",
            // where the label comes from string resources.
            holder.booked.setText(activity.getString(R.string.txt_booked) + ": "
                    + child.get("totalBooked") + " / " + child.get("totalBookAvailable"));
            holder.adminInCharge.setText(activity.getString(R.string.txt_admin_in_charge) + ": "
                    + child.get("adminInCharge"));
            return v;
        }

        ViewHolderBooking holder;
        if (v == null) {
            v = inflater.inflate(R.layout.list_approve_booking, null);
            holder = new ViewHolderBooking();
            holder.residentName = (TextView) v.findViewById(R.id.tv_resident_name);
            holder.unit = (TextView) v.findViewById(R.id.tv_unit);
            holder.residentMobile = (TextView) v.findViewById(R.id.tv_resident_mobile);
            v.setTag(holder);
        } else {
            holder = (ViewHolderBooking) v.getTag();
        }

        // The blank row of a slot without bookings has an empty bookingId.
        if ("".equals(child.get("bookingId"))) {
            holder.residentName.setText(activity.getString(R.string.txt_no_booking));
            // Clearing the unit and mobile is needed because a recycled booking view still holds
            // the previous resident's text.
            holder.unit.setText("");
            holder.residentMobile.setText("");
        } else {
            holder.residentName.setText(child.get("residentName"));
            holder.unit.setText(child.get("unit"));
            holder.residentMobile.setText(child.get("residentMobile"));
        }
        return v;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every row accepts clicks, summary and blank rows included.
        return true;
    }
}
