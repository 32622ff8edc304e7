/*
 * Binds the user's visit rows from a list of string-keyed maps: photo, name, visit date and time,
 * a round status icon, and a button that opens the visit's QR code in a dialog. Maps that carry
 * the guest-side keys are rewritten in place to the resident keys before binding, so the rest of
 * getView reads one set of keys. Each newly inflated row appends its ProgressBar to progressBars
 * and tags its photo with that index, while a second tag under R.id.img_photo carries the current
 * list position. imageLoadListener uses the first tag to toggle the spinner and the second to look
 * up the row's map. Whether the QR button shows depends on status, regFormType and visitorType
 * together.
 */
package com.ixririx.pruksa.adapter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.qrcode.QRCodeEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends SimpleAdapter for its data list and getItem; getView inflates its own layout, so
 * resource, from and to are only passed to the superclass.
 */
public class MyVisitsAdapter extends SimpleAdapter {

    private Context context;
    /**
     * The same list object the constructor received; getView reads rows through getItem instead.
     */
    private ArrayList<HashMap<String, Object>> records = new ArrayList<HashMap<String, Object>>();

    public LayoutInflater inflater = null;
    private ImageLoader imageLoader;
    /**
     * Grows by one entry for each row view inflated, not for each position, and nothing here
     * removes entries, so its size equals the number of row views created so far.
     */
    private ArrayList<ProgressBar> progressBars = new ArrayList<ProgressBar>();

    /**
     * Decimal text of a color int, set by getView for A, P, R and C just before it is parsed for
     * drawing.
     */
    private String statusColor = "#fffffff";

    /**
     * Shared by every row. The ImageView tag indexes progressBars, and the tag keyed by
     * R.id.img_photo holds the row position.
     */
    private ImageLoadingListener imageLoadListener = new ImageLoadingListener() {

        @Override
        public void onLoadingStarted(String imageUri, View imageView) {
            ImageView img = (ImageView) imageView;
            // The plain tag is the progressBars index fixed at inflation, not the list position.
            int position = (Integer) img.getTag();

            ProgressBar progressBar = progressBars.get(position);
            img.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadingComplete(String imageUri, View imageView, Bitmap loadedImage) {
            ImageView img = (ImageView) imageView;
            int position = (Integer) img.getTag();
            // The list position comes from the keyed tag, which getView refreshes on every bind
            // before calling displayImage.
            HashMap<String, Object> item = (HashMap<String, Object>) getItem((Integer) img.getTag(R.id.img_photo));

            String visitorPhotoprofile = (String) item.get("residentPhoto");
            img.setImageBitmap(loadedImage);

            ProgressBar progressBar = progressBars.get(position);
            img.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingFailed(String imageUri, View imageView, FailReason failReason) {
            ImageView img = (ImageView) imageView;
            int position = (Integer) img.getTag();

            try {
                // A null residentGender or a stale position throws here; the error is logged, no
                // default photo is set, and the spinner is still hidden below.
                HashMap<String, Object> item2 = (HashMap<String, Object>) getItem((Integer) img.getTag(R.id.img_photo));
                String vGender = (String) item2.get("residentGender");

                if (vGender.equals("M")) {
                    img.setImageResource(R.drawable.default_photo_male_user);
                } else if (vGender.equals("F")) {
                    img.setImageResource(R.drawable.default_photo_female_user);
                } else {
                    img.setImageResource(R.drawable.default_photo_male_user);
                }
            } catch (Exception e) {
                Log.wtf("Robin", "Error :" + e.getMessage());
            }

            ProgressBar progressBar = progressBars.get(position);
            img.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingCancelled(String s, View view) {

            ImageView img = (ImageView)view;
            // Cancellation leaves the image as it is and only shows the photo again in place of
            // the spinner.
            int position = (Integer) img.getTag();
            ProgressBar progressBar = progressBars.get(position);

            img.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

        }
    };
    /**
     * constructor
     *
     * @param context
     */
    public MyVisitsAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
        // data must be an ArrayList of HashMap for this cast.
        records = (ArrayList<HashMap<String, Object>>) data;
        // displayImage requires this library singleton to be initialised with a configuration
        // beforehand.
        this.imageLoader = ImageLoader.getInstance();
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Any exception during binding is logged, and the row is returned as far as it was filled.
     */
    @Override
    public View getView(int position, View v, final ViewGroup parent) {

        View rowView = v;
        final ViewHolder holder;

        try {
            if (rowView == null) {

                rowView = inflater.inflate(R.layout.list_single_resident_visitor_item, null);
                holder = new ViewHolder();

                // get view object
                holder.photo = (ImageView) rowView.findViewById(R.id.img_photo);
                holder.photoProgress = (ProgressBar) rowView.findViewById(R.id.pb_photo);
                holder.visitorName = (TextView) rowView.findViewById(R.id.tv_visitor_name);
                holder.visitDate = (TextView) rowView.findViewById(R.id.tv_visit_date);
                holder.notesButton = (ImageButton) rowView.findViewById(R.id.img_notes);
                holder.statusIcon = (ImageView) rowView.findViewById(R.id.iv_status);

                rowView.setTag(holder);

                // Each freshly inflated row appends its bar, and its photo tag keeps that bar's
                // index while the view is recycled.
                holder.photo.setTag(progressBars.size());
                progressBars.add(holder.photoProgress);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            final HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);
            // Refreshed on every bind, so the listener resolves the map of the position this
            // recycled view now shows.
            holder.photo.setTag(R.id.img_photo, position);
            // The guest's lists (fragment.IAmVisitor) keep the host and the visit under their own
            // keys; their visits are the guest's own pre-registrations, and TrackingNo is the pass.
            if (item.containsKey("OwnerName") && !item.containsKey("residentName")) {
                // Writing into the same map makes containsKey("residentName") true afterwards, so
                // the copy runs once per map even when OwnerName's value is null; the change stays
                // in the adapter's list for later binds.
                item.put("residentName", item.get("OwnerName"));
                item.put("residentGender", item.get("OwnerGender"));
                item.put("residentPhoto", item.get("Photo"));
                item.put("visitDate", item.get("VisitDate"));
                item.put("visitTime", item.get("VisitTime"));
                item.put("status", item.get("Status"));
                item.put("qrCode", item.get("TrackingNo"));
                // Fixed values put these rows on the PRE-REG, VISITOR branch, which shows the QR
                // button when status is A or I.
                item.put("regFormType", "PRE-REG");
                item.put("visitorType", "VISITOR");
            }
            String visitorPhotoprofile = (String) item.get("residentPhoto");
            String vGender = (String) item.get("residentGender");
            final String qrCode = (String) item.get("qrCode");

            // A null or empty residentPhoto shows the default photo for residentGender.
            if (!TextUtils.isEmpty(visitorPhotoprofile)) {
                imageLoader.displayImage(visitorPhotoprofile, holder.photo, imageLoadListener);
            } else {
                if ("M".equals(vGender)) {
                    holder.photo.setImageResource(R.drawable.default_photo_male_user);
                } else if ("F".equals(vGender)) {
                    holder.photo.setImageResource(R.drawable.default_photo_female_user);
                } else {
                    holder.photo.setImageResource(R.drawable.default_photo_male_user);
                }
            }

            String vName = (String) item.get("residentName");

            holder.visitorName.setText(vName);

            String vDate = (String) item.get("visitDate");
            String vTime = (String) item.get("visitTime");

            // Both parts are uppercased and joined with a comma, for example "mon" and "9:00 am"
            // give "MON, 9:00 AM". A null date or time throws, and the remaining steps for this
            // row are skipped.
            holder.visitDate.setText(vDate.toUpperCase() + ", " + vTime.toUpperCase());

            // A new listener on every bind makes a recycled button capture the qrCode of its
            // current row.
            holder.notesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                String qrcodeContent = qrCode;
                Bitmap bitmap = null;


                //generating qrcode
                QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(qrcodeContent, null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 500);

                // On WriterException the trace is printed and the dialog opens with a null preview
                // bitmap.
                try {
                    bitmap = qrCodeEncoder.encodeAsBitmap();


                } catch (WriterException e) {
                    e.printStackTrace();
                }

                // A new dialog is created on each tap; back, a touch outside it, or the close
                // button dismisses it.
                final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setContentView(R.layout.dialog_image_preview);

                Button btnCLose = (Button) dialog.findViewById(R.id.btnIvClose);
                ImageView iv = (ImageView) dialog.findViewById(R.id.iv_preview_image);
                iv.setImageBitmap(bitmap);

                // Close button click event
                btnCLose.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
                }
            });

            //set status icon
            String status = (String) item.get("status");
            // Empty instead of null keeps the string switch from throwing NullPointerException;
            // empty matches no case.
            if (status == null) {
                status = "";
            }
            String regFormType = (String) item.get("regFormType");
            String visitorType = (String) item.get("visitorType");
            // Cleared before the switch so that O, I, T and unknown codes show no icon, even on a
            // recycled view.
            holder.statusIcon.setImageDrawable(null);
            // Only A, P, R and C draw a circle; every other code leaves the icon cleared.
            switch (status) {
                case "O":

                    break;
                case "I":

                    break;
                case "A":
                case "P":
                case "R":
                case "C":
                    switch (status) {
                        case "A":
                            statusColor = String.valueOf(context.getResources().getColor(R.color.status_approve_color));
                            break;
                        case "P":
                            statusColor = String.valueOf(context.getResources().getColor(R.color.status_pending_color));
                            break;
                        case "R":
                        case "C":
                            // R and C share the reject color.
                            statusColor = String.valueOf(context.getResources().getColor(R.color.status_reject_color));
                            break;
                    }

                    Bitmap.Config conf = Bitmap.Config.ARGB_8888;
                    // The radius-50 circle centred at (50, 50) fills the 100 by 100 bitmap edge to
                    // edge, with transparent corners.
                    Bitmap bmp = Bitmap.createBitmap(100, 100, conf);
                    Canvas canvas1 = new Canvas(bmp);

                    Paint color = new Paint(Paint.ANTI_ALIAS_FLAG);
                    // parseInt reads back the signed decimal written above, so -65536 becomes
                    // 0xFFFF0000 again.
                    color.setColor(Integer.parseInt(statusColor));
                    canvas1.drawCircle(50, 50, 50, color);

                    holder.statusIcon.setImageBitmap(bmp);
                    break;
            }

            holder.notesButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icn_qrcode_blue));

            // With A or I, the button shows for PRE-REG with NEIGHBOUR or VISITOR and hides for
            // INVITE or WALK-IN with those types. Any other combination keeps the visibility the
            // recycled view last had. A null regFormType or visitorType throws here and is logged.
            if (status.equals("A") || status.equals("I")) {
                if (regFormType.equals("PRE-REG")) {
                    if (visitorType.equals("NEIGHBOUR") || visitorType.equals("VISITOR")) {
                        holder.notesButton.setVisibility(View.VISIBLE);
                    }
                } else if (regFormType.equals("INVITE") || regFormType.equals("WALK-IN")) {
                    if (visitorType.equals("NEIGHBOUR") || visitorType.equals("VISITOR")) {
                        holder.notesButton.setVisibility(View.GONE);
                    }
                }

            }else {
                holder.notesButton.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            // If inflation threw, rowView is still the null passed in, and null is returned.
            Log.e("MyVisitsAdapter", "Error binding row " + position, e);
        }
        return rowView;

    }

    /**
     * View Holder pattern
     */
    private class ViewHolder {
        ImageView photo;
        ProgressBar photoProgress;
        TextView visitorName;
        TextView visitDate;
        ImageView statusIcon;
        ImageButton notesButton;
    }
}
