package com.ixririx.pruksa.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The units of a block or street: each map (unitId, unit, name, email, relation, status,
 * occupancyStatus) becomes a row with the unit number, its owner and how it is occupied.
 */
public class CustomUnitAdapter extends SimpleAdapter {

    public LayoutInflater inflater = null;

    public CustomUnitAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;

        try {
            if (v == null) {
                v = inflater.inflate(R.layout.list_unit_list, null);
                holder = new ViewHolder();
                holder.unit = (TextView) v.findViewById(R.id.tv_unit_no);
                holder.owner = (TextView) v.findViewById(R.id.tv_owner_name);
                holder.occupancy = (TextView) v.findViewById(R.id.tv_occupancy_status);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            HashMap<String, String> unit = (HashMap<String, String>) getItem(position);
            holder.unit.setText(unit.get("unit"));

            // A unit without an owner comes back with a JSON null name, read as "null".
            String owner = unit.get("name");
            holder.owner.setText(owner == null || owner.equals("") || owner.equals("null") ? "-" : owner);
            // For example "OWNER_OCCUPIED" shows as "Owner Occupied".
            holder.occupancy.setText(CommonUtilities.capitalize(unit.get("occupancyStatus")));
        } catch (Exception e) {
            Log.d("CustomUnitAdapter", "Error :" + e.getMessage());
        }
        return v;
    }

    private class ViewHolder {
        TextView unit;
        TextView owner;
        TextView occupancy;
    }
}
