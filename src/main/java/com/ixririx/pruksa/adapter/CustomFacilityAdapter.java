/*
 * Binds each facility map into a list_single_facility row. When booking is allowed, it wires the
 * row's Book button to put FacilityBookingFragment into frame_container. getView shows the
 * preloaded bitmap or falls back to the type icon, and localises the name through CommonString. It
 * also formats the opening hours and decides whether the button shows. openBooking builds the
 * fragment's arguments from the same map that the row was bound from. A binding error is caught
 * and logged, and the row's view is still returned.
 */
package com.ixririx.pruksa.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.fragment.FacilityBookingFragment;
import com.ixririx.pruksa.utils.CommonString;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The neighbourhood's facilities: each map (id, name, type, bitmapicon, opentime, closeTime,
 * enablebooking, allowToBook, closeday, advancbookingday, autoapproval, ...) becomes a row with
 * the icon, the name and the opening hours. A facility open for booking gets a Book button that
 * opens FacilityBookingFragment for it, with fragment_from "CustomFacilityAdapter".
 */
public class CustomFacilityAdapter extends SimpleAdapter {

    /**
     * Kept for the name localisation in getView and for the fragment manager that openBooking
     * reaches by casting it.
     */
    private Context context;
    public LayoutInflater inflater = null;

    public CustomFacilityAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;

        try {
            if (v == null) {
                v = inflater.inflate(R.layout.list_single_facility, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) v.findViewById(R.id.img_facility);
                holder.name = (TextView) v.findViewById(R.id.tv_facility_name);
                holder.hours = (TextView) v.findViewById(R.id.tv_operation_hours);
                holder.bookButton = (Button) v.findViewById(R.id.btn_book);
                // A focusable button would keep the list from receiving row clicks.
                holder.bookButton.setFocusable(false);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            // Final so the anonymous listener below can capture this map. Every bind either sets a
            // new listener or clears it, so a recycled row never books the facility it showed
            // before.
            final HashMap<String, Object> facility = (HashMap<String, Object>) getItem(position);

            // The caller has loaded the icon already; without one the facility type's icon shows.
            Bitmap icon = (Bitmap) facility.get("bitmapicon");
            if (icon != null) {
                holder.icon.setImageBitmap(icon);
            } else {
                holder.icon.setImageResource(getFacilityIcon((String) facility.get("type")));
            }

            holder.name.setText(CommonString.getLocalizedFacilityName(context, (String) facility.get("name")));

            String openTime = (String) facility.get("opentime");
            String closeTime = (String) facility.get("closeTime");
            // The literal "null" is checked as well as null, since a JSON null can arrive as text.
            // If either time is missing, the row shows "-". For example, "8:00 am" and "10:00 pm"
            // show as "8:00 AM - 10:00 PM". Locale.ENGLISH keeps the upper-casing the same on any
            // device locale.
            if (openTime == null || openTime.equals("null") || closeTime == null || closeTime.equals("null")) {
                holder.hours.setText("-");
            } else {
                holder.hours.setText(openTime.toUpperCase(Locale.ENGLISH) + " - " + closeTime.toUpperCase(Locale.ENGLISH));
            }

            // Same rule as the details screen: booking enabled and the user allowed to book.
            if ("Y".equalsIgnoreCase((String) facility.get("enablebooking"))
                    && "Y".equalsIgnoreCase((String) facility.get("allowToBook"))) {
                // Both flags must be "Y" in any case. A missing flag makes equalsIgnoreCase return
                // false, so the button is hidden.
                holder.bookButton.setVisibility(View.VISIBLE);
                holder.bookButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openBooking(facility);
                    }
                });
            } else {
                // The button is hidden and its listener is cleared together. A recycled row could
                // otherwise keep the previous facility's click handler.
                holder.bookButton.setVisibility(View.GONE);
                holder.bookButton.setOnClickListener(null);
            }
        } catch (Exception e) {
            Log.d("CustomFacilityAdapter", "Error :" + e.getMessage());
        }
        return v;
    }

    /**
     * Opens the booking form for this facility, with the arguments FacilityBookingFragment reads
     * (the id as an int, as FacilityBookingDetailsFragment passes it).
     */
    private void openBooking(HashMap<String, Object> facility) {
        Fragment bookingFragment = new FacilityBookingFragment();
        Bundle args = new Bundle();
        args.putString("fragment_from", "CustomFacilityAdapter");
        args.putString("name", (String) facility.get("name"));
        // The map holds the id as a String. A non-numeric or null id makes parseInt throw here,
        // inside onClick and outside getView's catch.
        args.putInt("id", Integer.parseInt((String) facility.get("id")));
        args.putString("type", (String) facility.get("type"));
        args.putString("closeday", (String) facility.get("closeday"));
        args.putString("advancbookingday", (String) facility.get("advancbookingday"));
        args.putString("autoapproval", (String) facility.get("autoapproval"));
        bookingFragment.setArguments(args);

        // The cast requires the adapter's context to be a FragmentActivity whose layout holds
        // frame_container.
        FragmentTransaction transaction = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_container, bookingFragment);
        // Adding the replace to the back stack lets Back restore the fragment that was replaced.
        // The name labels the back-stack entry.
        transaction.addToBackStack("FacilitiesFragment");
        transaction.commit();
    }

    /**
     * The built-in icon for a facility type; unknown, empty and "null" types get the generic one.
     */
    private static int getFacilityIcon(String type) {
        if (type == null) {
            return R.drawable.icn_facility;
        }
        // The match is exact and case-sensitive. "badminton", "" and "null" all get icn_facility.
        // A switch on a null String would throw, which is why the null check comes first.
        switch (type) {
            case "BADMINTON":
                return R.drawable.icn_badminton;
            case "SQUASH":
                return R.drawable.icn_squash;
            case "TENNIS":
                return R.drawable.icn_tennis;
            case "BASKETBALL":
                return R.drawable.icn_basketball;
            case "SWIMMING_POOL":
                return R.drawable.icn_pool;
            case "SAUNAS":
                return R.drawable.icn_sauna;
            case "GYM":
                return R.drawable.icn_gymroom;
            case "YOGA_ROOM":
                return R.drawable.icn_yoga;
            case "CHILD_PLAYGROUND":
                return R.drawable.icn_playground;
            case "BARBEQUE_PIT":
                return R.drawable.icn_bbqpit;
            case "LAUNDRY_SERVICE":
                return R.drawable.icn_laundry;
            default:
                return R.drawable.icn_facility;
        }
    }

    /**
     * Holds the four views of one row, stored as the row's tag, so a recycled row is bound without
     * findViewById.
     */
    private class ViewHolder {
        ImageView icon;
        TextView name;
        TextView hours;
        Button bookButton;
    }
}
