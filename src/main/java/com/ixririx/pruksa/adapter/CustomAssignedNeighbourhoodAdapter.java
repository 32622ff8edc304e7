package com.ixririx.pruksa.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ixririx.pruksa.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Grid of the neighbourhoods a security company is assigned to: each map (CompanyName, Logo as an
 * already loaded Bitmap) becomes a cell with the logo and the name.
 */
public class CustomAssignedNeighbourhoodAdapter extends SimpleAdapter {

    public LayoutInflater inflater = null;

    public CustomAssignedNeighbourhoodAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;

        try {
            if (v == null) {
                v = inflater.inflate(R.layout.grid_item_neighbourhood, null);
                holder = new ViewHolder();
                holder.logo = (ImageView) v.findViewById(R.id.img_logo);
                holder.name = (TextView) v.findViewById(R.id.tv_neighbourhood_name);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            HashMap<String, Object> company = (HashMap<String, Object>) getItem(position);
            // The logo is null when it could not be loaded; the neighbourhood icon shows instead.
            Bitmap logo = (Bitmap) company.get("Logo");
            if (logo != null) {
                holder.logo.setImageBitmap(logo);
            } else {
                holder.logo.setImageResource(R.drawable.icn_neighbourhood_highrise);
            }
            holder.name.setText((String) company.get("CompanyName"));
        } catch (Exception e) {
            Log.d("CustomAssignedNeighbourhood", "Error :" + e.getMessage());
        }
        return v;
    }

    private class ViewHolder {
        ImageView logo;
        TextView name;
    }
}
