/*
 * Binds each visitor record map of the SimpleAdapter list to a row view, reusing recycled rows
 * through a ViewHolder kept in the view's tag. getView inflates the row layout only when no
 * recycled view is passed in. It then fills the photo, name, formatted time, capitalised purpose
 * and a coloured status dot from the map. Any exception while binding is logged, and the view is
 * still returned in whatever state it reached.
 */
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
import com.ixririx.pruksa.utils.CommonUtilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The visitors invited for one day: each record map (VisitorName, Sex, Photo as an already loaded
 * Bitmap, VisitTime, VisitPurpose, Status) becomes a row with the photo, the visit time and
 * purpose and a status dot.
 */
public class CustomVisitorDailyAdapter extends SimpleAdapter {

    private Context context;
    public LayoutInflater inflater = null;

    public CustomVisitorDailyAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
        // The inflater is looked up once here and reused for every new row that getView inflates.
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;

        try {
            if (v == null) {
                // Inflated without a parent; the holder stored by setTag below lets later calls
                // with a recycled view skip the findViewById lookups.
                v = inflater.inflate(R.layout.list_visitor_daily_item, null);
                holder = new ViewHolder();
                holder.photo = (ImageView) v.findViewById(R.id.img_photo);
                holder.name = (TextView) v.findViewById(R.id.tv_visitor_name);
                holder.time = (TextView) v.findViewById(R.id.tv_visit_time);
                holder.purpose = (TextView) v.findViewById(R.id.tv_visit_purpose);
                holder.statusIcon = (ImageView) v.findViewById(R.id.iv_status);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            // The cast assumes every list element is a HashMap. Any other Map type throws
            // ClassCastException, which the catch below logs, leaving the row unbound.
            HashMap<String, Object> visitor = (HashMap<String, Object>) getItem(position);

            // The caller has loaded the photo already; a missing one gets the default by sex.
            Bitmap photo = (Bitmap) visitor.get("Photo");
            if (photo != null) {
                holder.photo.setImageBitmap(photo);
            } else if ("F".equals(visitor.get("Sex"))) {
                holder.photo.setImageResource(R.drawable.default_photo_female_visitor);
            } else {
                holder.photo.setImageResource(R.drawable.default_photo_male_visitor);
            }

            holder.name.setText((String) visitor.get("VisitorName"));
            holder.time.setText(CommonUtilities.formatTime((String) visitor.get("VisitTime")));
            // For example "FAMILY_FRIEND" shows as "Family Friend".
            holder.purpose.setText(CommonUtilities.capitalize((String) visitor.get("VisitPurpose")));

            String status = (String) visitor.get("Status");
            if ("A".equals(status) || "I".equals(status) || "O".equals(status)) {
                holder.statusIcon.setImageBitmap(CustomResidenceVisitorAdapter.statusDot(context, R.color.status_approve_color));
            } else if ("P".equals(status)) {
                holder.statusIcon.setImageBitmap(CustomResidenceVisitorAdapter.statusDot(context, R.color.status_pending_color));
            } else {
                holder.statusIcon.setImageBitmap(CustomResidenceVisitorAdapter.statusDot(context, R.color.status_reject_color));
            }
        } catch (Exception e) {
            // The row is returned even after a failure, so a recycled row may keep values of the
            // record it showed before.
            Log.d("CustomVisitorDaily", "Error :" + e.getMessage());
        }
        return v;
    }

    /**
     * Holds the child views found once per inflated row, stored as that row's tag.
     */
    private class ViewHolder {
        ImageView photo;
        TextView name;
        TextView time;
        TextView purpose;
        ImageView statusIcon;
    }
}
