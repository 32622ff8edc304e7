package com.ixririx.pruksa.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Neighbourhood search results: each map (CompanyName, CompanyLogo, PropertyType, CompanyStatus,
 * CompanyTotalUnit, hasOwner) becomes a row with the logo, or the property-type icon, the name,
 * and the platform badge for a neighbourhood that takes pre-registrations. Same row as the recent
 * and nearby lists of SearchNeighbourhoodFragmentNew.
 */
public class CustomNeighbourhoodAdapterNew extends SimpleAdapter {

    public LayoutInflater inflater = null;
    private ImageLoader imageLoader = ImageLoader.getInstance();

    public CustomNeighbourhoodAdapterNew(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;

        try {
            if (v == null) {
                v = inflater.inflate(R.layout.list_single_neighbourhood_item, null);
                holder = new ViewHolder();
                holder.photo = (ImageView) v.findViewById(R.id.img_photo);
                holder.photoProgress = (ProgressBar) v.findViewById(R.id.pb_photo);
                holder.name = (TextView) v.findViewById(R.id.tv_neighbourhood_name);
                holder.status = (ImageView) v.findViewById(R.id.iv_status);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            HashMap<String, Object> company = (HashMap<String, Object>) getItem(position);
            holder.name.setText((String) company.get("CompanyName"));

            // The badge marks the neighbourhoods a tap opens pre-registration for: status A, an
            // owner and at least one unit. A JSON null unit count arrives as "null" and counts 0.
            String totalUnit = String.valueOf(company.get("CompanyTotalUnit"));
            int units = totalUnit.equals("null") ? 0 : Integer.parseInt(totalUnit);
            if ("A".equalsIgnoreCase((String) company.get("CompanyStatus"))
                    && "Y".equalsIgnoreCase((String) company.get("hasOwner")) && units > 0) {
                holder.status.setImageResource(R.drawable.ineighbourlogo);
                holder.status.setVisibility(View.VISIBLE);
            } else {
                holder.status.setImageResource(0);
                holder.status.setVisibility(View.GONE);
            }

            String logo = (String) company.get("CompanyLogo");
            // Any type other than HIGHRISE gets the landed icon.
            int icon = "HIGHRISE".equals(company.get("PropertyType"))
                    ? R.drawable.icn_neighbourhood_highrise : R.drawable.icn_neighbourhood_landed;

            holder.photoProgress.setVisibility(View.GONE);
            holder.photo.setVisibility(View.VISIBLE);
            if (logo != null && !logo.equals("") && !logo.equals("null")) {
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(icon)
                        .showImageOnFail(icon)
                        .build();
                imageLoader.displayImage(logo, holder.photo, options);
            } else {
                holder.photo.setImageResource(icon);
                imageLoader.cancelDisplayTask(holder.photo);
            }
        } catch (Exception e) {
            Log.d("CustomNeighbourhoodAdapter", "Error :" + e.getMessage());
        }
        return v;
    }

    private class ViewHolder {
        ImageView photo;
        ProgressBar photoProgress;
        TextView name;
        ImageView status;
    }
}
