/*
 * Binds each past-visit map into a history row. It borrows statusDot and showPhoto from
 * CustomResidenceVisitorAdapter. The status code decides which layouts show: the check-in and
 * check-out times, or one of the declined, expired and cancelled marks. It also picks the colour
 * of the dot. Every visibility is set again on each bind, because rows are recycled. An exception
 * while binding is logged, and the row is returned as far as it was bound.
 */
package com.ixririx.pruksa.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ixririx.pruksa.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A resident's past visitors: each record map (visitorName, visitorGender, visitorPhoto, status,
 * checkIn, checkOut) becomes a history row with the check-in and check-out times, or the
 * declined, expired or cancelled mark, and a status dot. Same row as MyVisitAdapterHistory, keyed
 * by visitor, without the QR button.
 */
public class CustomResidenceVisitorAdapterHistory extends SimpleAdapter {

    /**
     * Needed by statusDot to resolve the colour resources for the dot.
     */
    private Context context;
    public LayoutInflater inflater = null;

    public CustomResidenceVisitorAdapterHistory(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // Reused when the list passes in a recycled row. Only a null view causes a new inflation
        // and a new holder.
        View rowView = v;
        ViewHolder holder;

        try {
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.list_single_resident_visitor_item_history, null);
                holder = new ViewHolder();
                holder.photo = (ImageView) rowView.findViewById(R.id.img_photo);
                holder.photoProgress = (ProgressBar) rowView.findViewById(R.id.pb_photo);
                holder.visitorName = (TextView) rowView.findViewById(R.id.tv_visitor_name);
                holder.visitDate = (TextView) rowView.findViewById(R.id.tv_visit_date);
                holder.notesButton = (ImageButton) rowView.findViewById(R.id.img_notes);
                holder.statusIcon = (ImageView) rowView.findViewById(R.id.iv_status);
                holder.checkOutText = (TextView) rowView.findViewById(R.id.tv_check_out);
                holder.checkInLayout = (LinearLayout) rowView.findViewById(R.id.linear_check_in_history);
                holder.checkOutLayout = (LinearLayout) rowView.findViewById(R.id.linear_check_out_history);
                holder.expiredLayout = (LinearLayout) rowView.findViewById(R.id.linear_expired);
                holder.declinedLayout = (LinearLayout) rowView.findViewById(R.id.linear_declined);
                holder.cancelledLayout = (LinearLayout) rowView.findViewById(R.id.linear_cancelled);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            // Values are cast to String as they are read, so the map must hold Strings under these
            // keys.
            HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);
            holder.visitorName.setText((String) item.get("visitorName"));

            // Null or empty times show "-".
            String checkIn = (String) item.get("checkIn");
            String checkOut = (String) item.get("checkOut");
            holder.visitDate.setText(!TextUtils.isEmpty(checkIn) ? checkIn : "-");
            holder.checkOutText.setText(!TextUtils.isEmpty(checkOut) ? checkOut : "-");

            // Hidden on every bind, so no row of this list ever shows the notes button.
            holder.notesButton.setVisibility(View.GONE);

            // Visits that took place or were due show their times; declined, expired and
            // cancelled ones show that mark instead.
            String status = (String) item.get("status");
            // A null status makes equals throw. The catch below then logs it, and the layouts keep
            // the visibility from the row's previous bind. For example, "R" gives times false and
            // leaves only the declined mark. "A" gives times true and leaves no mark at all.
            boolean times = !(status.equals("R") || status.equals("T") || status.equals("C"));
            holder.checkInLayout.setVisibility(times ? View.VISIBLE : View.GONE);
            holder.checkOutLayout.setVisibility(times ? View.VISIBLE : View.GONE);
            // The codes are distinct, so at most one of the three marks is visible, and only when
            // the time layouts are hidden.
            holder.declinedLayout.setVisibility(status.equals("R") ? View.VISIBLE : View.GONE);
            holder.expiredLayout.setVisibility(status.equals("T") ? View.VISIBLE : View.GONE);
            holder.cancelledLayout.setVisibility(status.equals("C") ? View.VISIBLE : View.GONE);

            switch (status) {
                case "A":
                    holder.statusIcon.setImageBitmap(CustomResidenceVisitorAdapter.statusDot(context, R.color.status_approve_color));
                    break;
                case "P":
                    holder.statusIcon.setImageBitmap(CustomResidenceVisitorAdapter.statusDot(context, R.color.status_pending_color));
                    break;
                // Declined, expired and cancelled all share the reject colour. The visible mark,
                // not the dot, tells them apart.
                case "R":
                case "T":
                case "C":
                    holder.statusIcon.setImageBitmap(CustomResidenceVisitorAdapter.statusDot(context, R.color.status_reject_color));
                    break;
                default:
                    // Any other status clears the dot, so a recycled row does not keep the
                    // previous visitor's colour.
                    holder.statusIcon.setImageDrawable(null);
                    break;
            }

            // A missing, empty or "null" photo url shows the gendered default picture. It also
            // cancels any load still running for this reused ImageView.
            CustomResidenceVisitorAdapter.showPhoto(holder.photo, holder.photoProgress,
                    (String) item.get("visitorPhoto"), (String) item.get("visitorGender"));
        } catch (Exception e) {
            Log.d("CustomResidenceVisitor", "Error :" + e.getMessage());
        }
        return rowView;
    }

    /**
     * One holder per inflated row, stored as its tag. Each bind sets the visibility of every
     * layout it holds, so recycled rows carry no stale marks.
     */
    private class ViewHolder {
        ImageView photo;
        ProgressBar photoProgress;
        TextView visitorName;
        TextView visitDate;
        ImageView statusIcon;
        ImageButton notesButton;
        TextView checkOutText;

        LinearLayout checkInLayout, checkOutLayout, expiredLayout, declinedLayout, cancelledLayout;
    }
}
