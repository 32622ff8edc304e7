/*
 * Binds each resident map to a grid cell, reusing recycled cells through a ViewHolder stored in
 * the view's tag. A usable photo value is passed to Universal Image Loader, which loads it
 * asynchronously and shows the gender default while loading or on failure. Without a usable value,
 * the default is set directly and any pending load for that view is cancelled. Exceptions during
 * binding are logged and the cell is returned anyway.
 */
package com.ixririx.pruksa.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The owner and residents of one unit: each map (name, relation, photo, gender, mobile, email)
 * becomes a cell with the photo, or the default picture by gender, the name and the relation.
 */
public class UnitResidentsAdapter extends SimpleAdapter {

    public LayoutInflater inflater = null;
    /**
     * The library's process-wide singleton; it must be initialised with a configuration before
     * displayImage is called, otherwise the call throws and the catch below only logs it.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();

    public UnitResidentsAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;

        try {
            if (v == null) {
                v = inflater.inflate(R.layout.grid_item_resident, null);
                holder = new ViewHolder();
                holder.photo = (ImageView) v.findViewById(R.id.img_photo);
                holder.name = (TextView) v.findViewById(R.id.tv_name);
                holder.relation = (TextView) v.findViewById(R.id.tv_relationship);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            HashMap<String, Object> resident = (HashMap<String, Object>) getItem(position);
            holder.name.setText((String) resident.get("name"));
            holder.relation.setText((String) resident.get("relation"));

            String photo = (String) resident.get("photo");
            // Only "F" picks the female default; any other value, including null or lower-case
            // "f", gets the male default.
            int defaultPhoto = "F".equals(resident.get("gender"))
                    ? R.drawable.default_photo_female_user : R.drawable.default_photo_male_user;
            // The literal text "null" counts as no photo, the same as null and "".
            if (photo != null && !photo.equals("") && !photo.equals("null")) {
                // Using the default as the loading image stops a recycled cell from showing the
                // previous resident's photo while the new one loads.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(defaultPhoto)
                        .showImageOnFail(defaultPhoto)
                        .build();
                imageLoader.displayImage(photo, holder.photo, options);
            } else {
                holder.photo.setImageResource(defaultPhoto);
                // Cancels a load still pending on this recycled ImageView, so an earlier
                // resident's photo cannot arrive later and replace the default.
                imageLoader.cancelDisplayTask(holder.photo);
            }
        } catch (Exception e) {
            Log.d("UnitResidentsAdapter", "Error :" + e.getMessage());
        }
        return v;
    }

    private class ViewHolder {
        ImageView photo;
        TextView name;
        TextView relation;
    }
}
