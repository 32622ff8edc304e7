package com.ixririx.pruksa.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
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
 * A resident's visitors (upcoming and checked in): each record map (visitorName, visitorGender,
 * visitorPhoto, status, visitDate, visitTime) becomes a row with the visitor photo, the visit
 * date and a status dot. Same row as MyVisitsAdapter, keyed by visitor; a resident has no QR pass
 * for a visitor, so the QR button stays hidden.
 */
public class CustomResidenceVisitorAdapter extends SimpleAdapter {

    private Context context;
    public LayoutInflater inflater = null;

    public CustomResidenceVisitorAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        // getView below binds the rows itself, so super only supplies getCount and getItem.
        super(context, data, resource, from, to);
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        View rowView = v;
        ViewHolder holder;

        try {
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.list_single_resident_visitor_item, null);
                holder = new ViewHolder();
                holder.photo = (ImageView) rowView.findViewById(R.id.img_photo);
                holder.photoProgress = (ProgressBar) rowView.findViewById(R.id.pb_photo);
                holder.visitorName = (TextView) rowView.findViewById(R.id.tv_visitor_name);
                holder.visitDate = (TextView) rowView.findViewById(R.id.tv_visit_date);
                holder.notesButton = (ImageButton) rowView.findViewById(R.id.img_notes);
                holder.statusIcon = (ImageView) rowView.findViewById(R.id.iv_status);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);
            holder.visitorName.setText((String) item.get("visitorName"));

            String vDate = (String) item.get("visitDate");
            String vTime = (String) item.get("visitTime");
            // For example "mon 3 jun" and "10:30 am" show as "MON 3 JUN, 10:30 AM".
            holder.visitDate.setText(vDate.toUpperCase() + ", " + vTime.toUpperCase());

            holder.notesButton.setVisibility(View.GONE);

            // Approved, pending and rejected visits get a coloured dot; other statuses none.
            String status = (String) item.get("status");
            switch (status) {
                case "A":
                    holder.statusIcon.setImageBitmap(statusDot(context, R.color.status_approve_color));
                    break;
                case "P":
                    holder.statusIcon.setImageBitmap(statusDot(context, R.color.status_pending_color));
                    break;
                case "R":
                    holder.statusIcon.setImageBitmap(statusDot(context, R.color.status_reject_color));
                    break;
                default:
                    holder.statusIcon.setImageDrawable(null);
                    break;
            }

            // Last, so that a photo that cannot be loaded leaves the rest of the row bound.
            showPhoto(holder.photo, holder.photoProgress, (String) item.get("visitorPhoto"), (String) item.get("visitorGender"));
        } catch (Exception e) {
            Log.d("CustomResidenceVisitor", "Error :" + e.getMessage());
        }
        return rowView;
    }

    /**
     * Loads the visitor photo, or shows the default visitor picture by gender when there is none
     * or it fails to load. The row's spinner is not used: the default shows while loading.
     */
    static void showPhoto(ImageView photo, ProgressBar progress, String url, String gender) {
        int defaultPhoto = "F".equals(gender) ? R.drawable.default_photo_female_visitor : R.drawable.default_photo_male_visitor;
        progress.setVisibility(View.GONE);
        photo.setVisibility(View.VISIBLE);
        if (url != null && !url.equals("") && !url.equals("null")) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(defaultPhoto)
                    .showImageOnFail(defaultPhoto)
                    .build();
            ImageLoader.getInstance().displayImage(url, photo, options);
        } else {
            // A recycled row may still have a load running for its previous visitor.
            photo.setImageResource(defaultPhoto);
            ImageLoader.getInstance().cancelDisplayTask(photo);
        }
    }

    /**
     * A filled 100 px circle in the given colour, as the siblings draw their status dots.
     */
    static Bitmap statusDot(Context context, int colorRes) {
        Bitmap bmp = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(context.getResources().getColor(colorRes));
        canvas.drawCircle(50, 50, 50, paint);
        return bmp;
    }

    private class ViewHolder {
        ImageView photo;
        ProgressBar photoProgress;
        TextView visitorName;
        TextView visitDate;
        ImageView statusIcon;
        ImageButton notesButton;
    }
}
