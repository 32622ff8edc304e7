/*
 * Binds visit-history rows from a list of string-keyed maps. Each row shows the resident's photo,
 * name, check-in and check-out times, a status mark, and a button that opens the visit's QR code
 * in a dialog. getView fills a ViewHolder for each row, stores the row's ProgressBar in
 * progressBars at the row's list position, and tags the photo with that position. The shared
 * imageLoadListener reads the tag back to find which spinner to toggle while ImageLoader fetches
 * the photo. The status code decides which of the check-in, check-out, expired, declined and
 * cancelled layouts are visible, and the color of the round status icon, which passes through the
 * statusColor field.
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
import android.widget.LinearLayout;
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
 * Extends SimpleAdapter for its data list and getItem, but replaces getView with its own
 * inflation. In this class the resource, from and to arguments are only handed to the superclass.
 */
public class MyVisitAdapterHistory extends SimpleAdapter {

    private Context context;
    /**
     * Refers to the same list object the constructor received, since the cast does not copy it;
     * rows are read through getItem rather than through this field.
     */
    private ArrayList<HashMap<String, Object>> records = new ArrayList<HashMap<String, Object>>();

    public LayoutInflater inflater = null;
    private ImageLoader imageLoader;
    /**
     * Indexed by list position: entry i is the ProgressBar of the row view last bound to position
     * i, or null for a padded position not yet bound. getView writes it and every listener
     * callback reads it.
     */
    private ArrayList<ProgressBar> progressBars = new ArrayList<ProgressBar>();

    /**
     * Holds a color int written as signed decimal text by getView, for example -65536, and parsed
     * back just before drawing; each status that draws an icon assigns it first.
     */
    private String statusColor = "#fffffff";

    /**
     * One listener for every row; each callback casts the view to ImageView and reads its tag as
     * the list position that getView set before calling displayImage.
     */
    private ImageLoadingListener imageLoadListener = new ImageLoadingListener() {

        @Override
        public void onLoadingStarted(String imageUri, View imageView) {
            ImageView img = (ImageView) imageView;
            int position = (Integer) img.getTag();

            ProgressBar progressBar = progressBars.get(position);
            // The photo is hidden and the spinner shown while the download runs.
            img.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadingComplete(String imageUri, View imageView, Bitmap loadedImage) {
            ImageView img = (ImageView) imageView;
            int position = (Integer) img.getTag();
            HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);

            String visitorPhotoprofile = (String) item.get("residentPhoto");
            // The fetched bitmap goes on the photo, which is then made visible again in place of
            // the spinner.
            img.setImageBitmap(loadedImage);

            ProgressBar progressBar = progressBars.get(position);
            img.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingFailed(String imageUri, View imageView, FailReason failReason) {
            ImageView img = (ImageView) imageView;
            int position = (Integer) img.getTag();

            // An out-of-range position or a null residentGender throws inside this try; the error
            // is logged, no default photo is set, and the spinner is still hidden below.
            try {
                HashMap<String, Object> item2 = (HashMap<String, Object>) getItem(position);
                String vGender = (String) item2.get("residentGender");

                // M gives the male default photo, F the female one, and any other code falls back
                // to the male default.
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

            // A cancelled load keeps whatever image the view holds and only swaps the spinner back
            // out for the photo.
            ImageView img = (ImageView)view;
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
    public MyVisitAdapterHistory(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        // SimpleAdapter keeps data so that getItem can return the map at a position.
        super(context, data, resource, from, to);
        this.context = context;
        // At runtime this cast checks only that data is an ArrayList (the HashMap type argument is
        // erased); any other List type throws ClassCastException here, outside any try.
        records = (ArrayList<HashMap<String, Object>>) data;
        // displayImage requires this library singleton to have been initialised with a
        // configuration first.
        this.imageLoader = ImageLoader.getInstance();
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Every binding step runs inside one try. A bad cast stops binding at that step, the error is
     * logged, and the row is returned partly filled.
     */
    @Override
    public View getView(int position, View v, final ViewGroup parent) {

        View rowView = v;
        final ViewHolder holder;

        try {
            if (rowView == null) {

                rowView = inflater.inflate(R.layout.list_single_resident_visitor_item_history, null);
                holder = new ViewHolder();

                // get view object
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


                // The holder rides on the row's tag, so a recycled row skips the findViewById
                // calls.
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            // progressBars is indexed by list position. The photo is tagged on every bind and the
            // entry at this position points at this row's bar.
            holder.photo.setTag(position);
            // Pads with nulls so that set can reach this index. For example, binding position 5
            // while the list holds three entries adds nulls at 3, 4 and 5, then set replaces index
            // 5 with this row's bar.
            while (progressBars.size() <= position) {
                progressBars.add(null);
            }
            progressBars.set(position, holder.photoProgress);

            // SimpleAdapter's getItem returns the map at this position of the constructor's list.
            final HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);
            String visitorPhotoprofile = (String) item.get("residentPhoto");
            String vGender = (String) item.get("residentGender");
            final String qrCode = (String) item.get("qrCode");
            String vDate = (String) item.get("visitDate");
            String vTime = (String) item.get("visitTime");
            String checkIn = (String) item.get("checkIn");
            String checkOut = (String) item.get("checkOut");

            // A null or empty residentPhoto shows the default photo for residentGender.
            if (!TextUtils.isEmpty(visitorPhotoprofile)) {
                // displayImage drives the listener callbacks above, which use the tag just set to
                // reach this row's spinner.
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

            // The visitDate view shows the check-in time here, or "-" when checkIn is null or
            // empty.
            if (!TextUtils.isEmpty(checkIn)){
                holder.visitDate.setText(checkIn);
            }else {
                holder.visitDate.setText("-");
            }

            // Check-out follows the same rule: its time, or "-" when null or empty.
            if (!TextUtils.isEmpty(checkOut)){
                holder.checkOutText.setText(checkOut);
            }else {
                holder.checkOutText.setText("-");
            }

            // A new listener is set on every bind, so a recycled button always captures the qrCode
            // of the row it now shows.
            holder.notesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                String qrcodeContent = qrCode;
                Bitmap bitmap = null;


                //generating qrcode
                QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(qrcodeContent, null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 500);

                // If encoding throws WriterException, the stack trace is printed and the dialog
                // still opens, with a null bitmap in the preview.
                try {
                    bitmap = qrCodeEncoder.encodeAsBitmap();


                } catch (WriterException e) {
                    e.printStackTrace();
                }

                // A new dialog is built on each tap; it closes on back, on a touch outside it, or
                // through the close button.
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
            // A null status becomes empty so that the string switch below does not throw
            // NullPointerException; the empty string matches no case.
            if (status == null) {
                status = "";
            }
            switch (status) {
                case "O":
                    holder.statusIcon.setImageDrawable(null);
                    holder.checkInLayout.setVisibility(View.VISIBLE);
                    holder.checkOutLayout.setVisibility(View.VISIBLE);
                    holder.expiredLayout.setVisibility(View.GONE);
                    holder.declinedLayout.setVisibility(View.GONE);
                    holder.cancelledLayout.setVisibility(View.GONE);
                    break;
                case "I":
                    holder.statusIcon.setImageDrawable(null);
                    holder.checkInLayout.setVisibility(View.VISIBLE);
                    holder.checkOutLayout.setVisibility(View.VISIBLE);
                    holder.expiredLayout.setVisibility(View.GONE);
                    holder.declinedLayout.setVisibility(View.GONE);
                    holder.cancelledLayout.setVisibility(View.GONE);
                    break;
                case "A":
                case "P":
                case "R":
                case "C":
                case "T":
                    // The inner switch only sets the color and the layout visibility; the drawing
                    // code after it is shared by all five codes.
                    switch (status) {
                        case "A":
                            // getColor returns a packed ARGB int, stored here as decimal text and
                            // parsed back at the drawing step.
                            statusColor = String.valueOf(context.getResources().getColor(R.color.status_approve_color));
                            holder.checkInLayout.setVisibility(View.VISIBLE);
                            holder.checkOutLayout.setVisibility(View.VISIBLE);
                            holder.expiredLayout.setVisibility(View.GONE);
                            holder.declinedLayout.setVisibility(View.GONE);
                            holder.cancelledLayout.setVisibility(View.GONE);
                            break;
                        case "P":
                            statusColor = String.valueOf(context.getResources().getColor(R.color.status_pending_color));
                            holder.checkInLayout.setVisibility(View.VISIBLE);
                            holder.checkOutLayout.setVisibility(View.VISIBLE);
                            holder.expiredLayout.setVisibility(View.GONE);
                            holder.declinedLayout.setVisibility(View.GONE);
                            holder.cancelledLayout.setVisibility(View.GONE);
                            break;
                        case "R":
                            statusColor = String.valueOf(context.getResources().getColor(R.color.status_reject_color));
                            // R hides check-in and check-out and shows only the declined layout.
                            holder.checkInLayout.setVisibility(View.GONE);
                            holder.checkOutLayout.setVisibility(View.GONE);
                            holder.expiredLayout.setVisibility(View.GONE);
                            holder.declinedLayout.setVisibility(View.VISIBLE);
                            holder.cancelledLayout.setVisibility(View.GONE);
                            break;
                        // T and C use the reject color, as the sibling lists do.
                        case "T":
                            statusColor = String.valueOf(context.getResources().getColor(R.color.status_reject_color));
                            // T shows only the expired layout; C below shows only the cancelled
                            // layout.
                            holder.checkInLayout.setVisibility(View.GONE);
                            holder.checkOutLayout.setVisibility(View.GONE);
                            holder.expiredLayout.setVisibility(View.VISIBLE);
                            holder.declinedLayout.setVisibility(View.GONE);
                            holder.cancelledLayout.setVisibility(View.GONE);
                            break;
                        case "C":
                            statusColor = String.valueOf(context.getResources().getColor(R.color.status_reject_color));
                            holder.checkInLayout.setVisibility(View.GONE);
                            holder.checkOutLayout.setVisibility(View.GONE);
                            holder.expiredLayout.setVisibility(View.GONE);
                            holder.declinedLayout.setVisibility(View.GONE);
                            holder.cancelledLayout.setVisibility(View.VISIBLE);
                            break;
                    }

                    Bitmap.Config conf = Bitmap.Config.ARGB_8888;
                    // A 100 by 100 bitmap with a radius-50 circle centred at (50, 50) is filled
                    // edge to edge, leaving the corners transparent.
                    Bitmap bmp = Bitmap.createBitmap(100, 100, conf);
                    Canvas canvas1 = new Canvas(bmp);

                    Paint color = new Paint(Paint.ANTI_ALIAS_FLAG);
                    // parseInt accepts the signed decimal that String.valueOf produced, so an
                    // opaque color such as 0xFFFF0000 round-trips through "-65536".
                    color.setColor(Integer.parseInt(statusColor));
                    canvas1.drawCircle(50, 50, 50, color);

                    holder.statusIcon.setImageBitmap(bmp);
                    break;
            }

            // The QR icon is set on every bind, whatever the status.
            holder.notesButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icn_qrcode_blue));

            if (status.equals("A") || status.equals("I")) {
                    holder.notesButton.setVisibility(View.VISIBLE);
            }else {
                holder.notesButton.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            // If inflation itself threw, rowView still holds the null that was passed in, and null
            // is returned.
            Log.e("MyVisitAdapterHistory", "Error binding row " + position, e);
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
        TextView checkOutText;

        LinearLayout checkInLayout, checkOutLayout, expiredLayout, declinedLayout, cancelledLayout;
    }
}
