/*
 * Binds one list_block_list row per map that SimpleAdapter holds, and shows only the map's "name"
 * value. A row's TextView is kept in the view's tag so that recycled rows skip the lookup. Any
 * exception while binding is logged, and the view is returned as it stands.
 */
package com.ixririx.pruksa.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ixririx.pruksa.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The blocks and streets of a neighbourhood: each map (id, name, type) becomes a row with the
 * name.
 */
public class CustomBlockAdapter extends SimpleAdapter {

    public LayoutInflater inflater = null;

    public CustomBlockAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        // The inflater is fetched once here, and getView uses it for every row that has no
        // recycled view.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        TextView name;

        try {
            if (v == null) {
                v = inflater.inflate(R.layout.list_block_list, null);
                name = (TextView) v.findViewById(R.id.tv_block_name);
                // The tag holds the bare TextView, so the else branch casts the tag straight back
                // to TextView.
                v.setTag(name);
            } else {
                name = (TextView) v.getTag();
            }

            HashMap<String, String> blockStreet = (HashMap<String, String>) getItem(position);
            name.setText(blockStreet.get("name"));
        } catch (Exception e) {
            Log.d("CustomBlockAdapter", "Error :" + e.getMessage());
        }
        return v;
    }
}
