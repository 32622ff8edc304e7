/*
 * Binds an expandable list of calendar events: each group row is a map whose "type" value
 * (MYVISIT, VISITORS, INVITE or BOOKING) picks its title and the list of child maps stored under
 * that same key in children. Child rows come from one of three layouts, chosen by the group type
 * and, for bookings, by the static MyCalendarDetailsFragment.separateSlot flag. A "group-child"
 * key ties the pieces together: it indexes the cached row in childViews, is set as the photo
 * view's tag and indexes the spinner in progressBars, so the shared image loading listener can map
 * a finished or failed download back to its spinner and child data. Remote images go through the
 * ImageLoader singleton; when no image is given or a download fails, an icon is chosen from the
 * facility type or the gender.
 */
package com.ixririx.pruksa.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.fragment.Residence.MyCalendarDetailsFragment;
import com.ixririx.pruksa.helper.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Every group's "type" must have an entry in children, since getChild and getChildrenCount look
 * the list up by that type with no null check.
 */
public class CustomEventExpandAdapter extends BaseExpandableListAdapter {

    private static final int[] emptyStateSet = {};
    private Activity activity = null;
    private ArrayList<HashMap<String, String>> groups;
    private HashMap<String, ArrayList<HashMap<String, Object>>> children;
    private LayoutInflater inflater = null;
    private static final int[] expandedStateSet = {android.R.attr.state_expanded};
    /**
     * Indexed by isExpanded ? 1 : 0 in getGroupView and applied to the arrow drawable, so a
     * state-list drawable can switch between its collapsed and expanded images.
     */
    private static final int[][] stateSets = {emptyStateSet, expandedStateSet};
    /**
     * One spinner per child row, keyed by the same "group-child" string stored as the photo view's
     * tag; getChildView fills it before starting a load because every listener callback looks the
     * spinner up here.
     */
    private HashMap<String, ProgressBar> progressBars = new HashMap<>();
    private ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance
    /**
     * Keeps one inflated row per "group-child" key for the adapter's lifetime; getChildView reuses
     * this cached row instead of the convertView it is given, so each position keeps its own view
     * and holder.
     */
    HashMap<String, View> childViews = new HashMap<>();
    /**
     * Handles callbacks for downloads started in getChildView; each callback reads the key from
     * the view's tag, so the tag has to be set before displayImage is called.
     */
    private ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

			ImageView imageView = (ImageView) view;
			String key = (String) imageView.getTag();
			// A key such as "1-3" splits into group 1 and child 3; the child map is looked up
			// again at callback time rather than captured when the load began.
			String[] id = key.split("-");
			int groupPosition  = Integer.parseInt(id[0]);
			int childPosition = Integer.parseInt(id[1]);
			HashMap<String,Object> child = getChild(groupPosition, childPosition);

			ProgressBar spinner = progressBars.get(key);
			imageView.setVisibility(View.VISIBLE);
			spinner.setVisibility(View.GONE);
			
			// Set default image due to failed to load photo
			String type = getGroup(groupPosition).get("type");
			// The fallback follows the same rules as getChildView: bookings get a facility icon,
			// MYVISIT rows a user silhouette, and all other groups a visitor silhouette.
			if(type.equals("BOOKING")){

				String facilityType = (String)child.get("facilitytype");
				// The comparison with the text "null" covers a missing value that arrived as a
				// string; a facility type not listed in the switch below leaves the view's current
				// image in place.
				if(facilityType.equals("null") || facilityType.equals("")){
					imageView.setImageResource(R.drawable.icn_facility);
				} else{

					switch (facilityType){
						case "BADMINTON":
							imageView.setImageResource(R.drawable.icn_badminton);
							break;
						case "SQUASH":
							imageView.setImageResource(R.drawable.icn_squash);
							break;
						case "TENNIS":
							imageView.setImageResource(R.drawable.icn_tennis);
							break;
						case "BASKETBALL":
							imageView.setImageResource(R.drawable.icn_basketball);
							break;
						case "SWIMMING_POOL":
							imageView.setImageResource(R.drawable.icn_pool);
							break;
						case "SAUNAS":
							imageView.setImageResource(R.drawable.icn_sauna);
							break;
						case "GYM":
							imageView.setImageResource(R.drawable.icn_gymroom);
							break;
						case "YOGA_ROOM":
							imageView.setImageResource(R.drawable.icn_yoga);
							break;
						case "CHILD_PLAYGROUND":
							imageView.setImageResource(R.drawable.icn_playground);
							break;
						case "BARBEQUE_PIT":
							imageView.setImageResource(R.drawable.icn_bbqpit);
							break;
						case "LAUNDRY_SERVICE":
							imageView.setImageResource(R.drawable.icn_laundry);
							break;
						case "OTHER":
							imageView.setImageResource(R.drawable.icn_facility);
							break;
					}
				}
			} else if(type.equals("MYVISIT")){

				String gender = (String) child.get("gender");

				// Any gender other than "F", including an unexpected value, gets the male default.
				if(gender.equals("M")){
					imageView.setImageResource(R.drawable.default_photo_male_user);
				} else if(gender.equals("F")){
					imageView.setImageResource(R.drawable.default_photo_female_user);
				} else {
					imageView.setImageResource(R.drawable.default_photo_male_user);
				}
			} else{

				String gender = (String) child.get("gender");
				if(gender.equals("M")){
					imageView.setImageResource(R.drawable.default_photo_male_visitor);
				} else if(gender.equals("F")){
					imageView.setImageResource(R.drawable.default_photo_female_visitor);
				} else {
					imageView.setImageResource(R.drawable.default_photo_male_visitor);
				}
			}
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {

			// Cancellation only restores visibility; the view keeps whatever image it already had.
			ImageView imageView = (ImageView) view;
			String key = (String) imageView.getTag();
			ProgressBar spinner = progressBars.get(key);
			imageView.setVisibility(View.VISIBLE);
			spinner.setVisibility(View.GONE);
		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			
			// Hides the photo and shows the spinner while the download runs; the complete, failed
			// and cancelled callbacks each undo this.
			ImageView imageView = (ImageView) view;
			String key = (String) imageView.getTag();
			ProgressBar spinner = progressBars.get(key);
			imageView.setVisibility(View.GONE);
			spinner.setVisibility(View.VISIBLE);
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

			ImageView imageView = (ImageView) view;
			String key = (String) imageView.getTag();
			String[] id = key.split("-");
			int groupPosition  = Integer.parseInt(id[0]);
			int childPosition = Integer.parseInt(id[1]);
			HashMap<String,Object> child = getChild(groupPosition, childPosition);
			
			// Bookings keep their image URL under "facilityicon", other groups under "photo". The
			// bitmap is set only if it still matches the child's current URL, so a late download
			// cannot overwrite a row whose data now points elsewhere; the spinner is hidden in
			// both cases.
			String compareUri = (String) child.get(getGroup(groupPosition).get("type").equals("BOOKING") ? "facilityicon" : "photo");

			if(compareUri.equals(imageUri)){
				imageView.setImageBitmap(loadedImage);
			}
			
			ProgressBar spinner = progressBars.get(key);
			imageView.setVisibility(View.VISIBLE);
			spinner.setVisibility(View.GONE);
		}
	};

    /**
     * Turns a 24-hour "HH:mm:ss" string into 12-hour text with a trailing space, for example
     * "14:30:00" becomes "02:30 PM " in an English locale. On a parse failure it prints the stack
     * trace and returns null; both formatters are created on every call.
     */
    public static String formatTime(String time){
    	SimpleDateFormat tym_24 = new SimpleDateFormat("HH:mm:ss");
		SimpleDateFormat tym_12 = new SimpleDateFormat("hh:mm a ");
		String formatted = null;
		try{
			if(time!="null"){
				formatted = tym_12.format(tym_24.parse(time));
			}
		}catch(ParseException e){
			e.printStackTrace();
		}
		return  formatted;
	}

    /**
     * Stores the given collections as they are, without copying, so changes made to them by the
     * caller show up after a data-set refresh. With a null activity the inflater stays null and
     * the inflate calls in the view methods fail inside their try blocks.
     */
    public CustomEventExpandAdapter(
    		Activity activity,
			ArrayList<HashMap<String, String>> groups,
			HashMap<String,
					ArrayList<HashMap<String, Object>>> children) {

        this.groups = groups;
        this.children = children;
        this.activity = activity;

        if (this.activity != null) {
            inflater = (LayoutInflater) this.activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    /**
     * Holder for group rows: the localized title and the bracketed child count.
     */
    private class ViewHolderTier1 {
        private TextView title;
        private TextView childCount;
    }

    /**
     * Shared by the visit/visitor/invite child layout and the separate-slot booking layout;
     * facilityName is looked up only in the booking layout.
     */
    private class ViewHolderTier2 {
        private CircleImageView photo;
        private ImageView statusIcon;
        private TextView facilityName;
        private TextView time;
        private TextView name;
        private ProgressBar progressBar;
    }

    /**
     * Holder for the combined booking layout, which shows a bitmap already stored in the child map
     * instead of loading one by URL.
     */
    private class ViewHolderTier2Booking {
        ImageView photo;
        TextView facilityName;
        TextView bookingDate;
        TextView slot;
        TextView status;
        ProgressBar progressBar;
    }

    @Override
    public HashMap<String, Object> getChild(int groupPosition, int childPosition) {
        String type = getGroup(groupPosition).get("type");
        return children.get(type).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        // Same format the listener parses back with split("-"); used for the photo tag,
        // progressBars and childViews.
        String key = groupPosition + "-" + childPosition;
        String group = getGroup(groupPosition).get("type");
        HashMap<String, Object> child = getChild(groupPosition, childPosition);

        // Non-null when this position was bound before; convertView is never consulted.
        View v = childViews.get(key);
        ViewHolderTier2 holder;
        ViewHolderTier2Booking holderbooking;

        // Later replaced by the decimal text of a colour int read from resources and parsed back
        // with Integer.parseInt; the three hex strings below are only used through
        // Color.parseColor in the combined booking layout.
        String bitmapTypeStatus = "#fffffff";
        String colorPending = "#ff9a02";
        String colorApprove = "#6fff1b";
        String colorReject = "#ff0202";

        if (group.equals("BOOKING")) {

	        // False gives one row per booking with its date and slot summary; true gives one row
	        // per slot showing the court name and slot name.
	        if (!MyCalendarDetailsFragment.separateSlot) {

		        // This branch shows the Bitmap stored under "bitmapicon" directly and never starts
		        // a download through the image loader.
		        Bitmap bitmapIcon = (Bitmap) child.get("bitmapicon");
		        String facilityType = (String) child.get("facilitytype");
		        String facilityName = (String) child.get("facilityname");
		        String bookingStatus = (String) child.get("bookingstatus");
		        String bookingDate = (String) child.get("bookingdate");
		        String slotDur = (String) child.get("slotsummary");
		        String latestTime = (String) child.get("latesttime");
		        // Parsed before the try block, so "bookingid" has to hold decimal text for this
		        // row to bind.
		        int bookingID = Integer.parseInt((String) child.get("bookingid"));

		        String statusTxt = "";
		        // An unknown status leaves statusCode at -1, so the status text becomes empty and
		        // its colour is left as it was.
		        int statusCode = -1;
		        try {
			        if (v == null) {
				        holderbooking = new ViewHolderTier2Booking();
				        v = inflater.inflate(R.layout.list_single_event_child_booking, null);

				        holderbooking.photo = (ImageView) v.findViewById(R.id.img_photo);
				        holderbooking.facilityName = (TextView) v.findViewById(R.id.tv_facility_name);
				        holderbooking.bookingDate = (TextView) v.findViewById(R.id.tv_booking_date);
				        holderbooking.slot = (TextView) v.findViewById(R.id.tv_slot);
				        holderbooking.status = (TextView) v.findViewById(R.id.tv_status);
				        holderbooking.progressBar = (ProgressBar) v.findViewById(R.id.pb_photo);

				        v.setTag(holderbooking);
				        childViews.put(key, v);
			        } else {
				        holderbooking = (ViewHolderTier2Booking) v.getTag();
			        }

			        // Tag and spinner are refreshed on every bind, not just on inflation, so
			        // lookups by key always land on this row.
			        holderbooking.photo.setTag(key);
			        progressBars.put(key, holderbooking.progressBar);

			        if (bitmapIcon != null) {
				        try {
					        holderbooking.photo.setImageBitmap(bitmapIcon);
				        } catch (Exception e) {
					        Log.e("CustomEventExpandAdapter", "image loader Error :" + e.getMessage());
				        }
				        // Default Image for boOking, if photo is loading failed or something else
			        } else {
				        // Type is current facility type
				        if (facilityType.equals("null") || facilityType.equals("")) {
					        holderbooking.photo.setImageResource(R.drawable.icn_facility);
				        } else {

					        // Same type-to-icon table as the listener's failure path; a type
					        // outside the list keeps whatever image the cached view showed before.
					        switch (facilityType) {
						        case "BADMINTON":
							        holderbooking.photo.setImageResource(R.drawable.icn_badminton);
							        break;
						        case "SQUASH":
							        holderbooking.photo.setImageResource(R.drawable.icn_squash);
							        break;
						        case "TENNIS":
							        holderbooking.photo.setImageResource(R.drawable.icn_tennis);
							        break;
						        case "BASKETBALL":
							        holderbooking.photo.setImageResource(R.drawable.icn_basketball);
							        break;
						        case "SWIMMING_POOL":
							        holderbooking.photo.setImageResource(R.drawable.icn_pool);
							        break;
						        case "SAUNAS":
							        holderbooking.photo.setImageResource(R.drawable.icn_sauna);
							        break;
						        case "GYM":
							        holderbooking.photo.setImageResource(R.drawable.icn_gymroom);
							        break;
						        case "YOGA_ROOM":
							        holderbooking.photo.setImageResource(R.drawable.icn_yoga);
							        break;
						        case "CHILD_PLAYGROUND":
							        holderbooking.photo.setImageResource(R.drawable.icn_playground);
							        break;
						        case "BARBEQUE_PIT":
							        holderbooking.photo.setImageResource(R.drawable.icn_bbqpit);
							        break;
						        case "LAUNDRY_SERVICE":
							        holderbooking.photo.setImageResource(R.drawable.icn_laundry);
							        break;
						        case "OTHER":
							        holderbooking.photo.setImageResource(R.drawable.icn_facility);
							        break;
					        }
				        }

				        // No download is in flight on this path, so no listener callback will
				        // reset visibility; it is done here directly.
				        holderbooking.photo.setVisibility(View.VISIBLE);
				        holderbooking.progressBar.setVisibility(View.GONE);
			        }

			        holderbooking.facilityName.setText(facilityName);
			        holderbooking.bookingDate.setText(bookingDate);
			        holderbooking.slot.setText(slotDur);

			        // Show booking status
			        switch (bookingStatus) {

				        // Each status code maps to a localized label and a colour group used by
				        // the next switch: P pending, A and AT approved, R, T, NA and C rejected.
				        case "P":
					        statusTxt = activity.getString(R.string.txt_pending);
					        statusCode = 0;
					        break;

				        case "A":
					        statusTxt = activity.getString(R.string.txt_approved);
					        statusCode = 1;
					        break;

				        case "AT":
					        statusTxt = activity.getString(R.string.txt_auto_approved);
					        statusCode = 2;
					        break;

				        case "R":
					        statusTxt = activity.getString(R.string.txt_status_reject);
					        statusCode = 3;
					        break;

				        case "T":
					        statusTxt = activity.getString(R.string.txt_expired);
					        statusCode = 4;
					        break;

				        case "NA":
					        statusTxt = activity.getString(R.string.txt_unavailable);
					        statusCode = 5;
					        break;

				        case "C":
					        statusTxt = activity.getString(R.string.txt_cancelled);
					        statusCode = 6;
					        break;
			        }

			        // Codes 0 to 6 come from the switch above: 0 orange, 1 and 2 green, 3 to 6
			        // red; -1 matches no case.
			        switch (statusCode) {
				        case 0: //PENDING
					        holderbooking.status.setTextColor(Color.parseColor(colorPending));
					        break;
				        case 1:
				        case 2: //APPROVE
					        holderbooking.status.setTextColor(Color.parseColor(colorApprove));
					        break;
				        case 3:
				        case 4:
				        case 5:
				        case 6: //DECLINED
					        holderbooking.status.setTextColor(Color.parseColor(colorReject));
					        break;
			        }

			        holderbooking.status.setText(statusTxt);

		        } catch (Exception e) {
		        }

	        } else {

			    // Separate-slot rows reuse the visitor-style holder: the court name goes into the
			    // name field and the slot name into the time field.
			    String facilityType = (String) child.get("facilitytype");
			    String facilityName = (String) child.get("facilityname");
			    String facilityTiming = (String) child.get("courtname");
			    String bookingTime = (String) child.get("slotname");
			    String facilityIcon = (String) child.get("facilityicon");
			    String bookingStatus = (String) child.get("bookingstatus");
		        try {
				    if (v == null) {
				        holder = new ViewHolderTier2();
				        v = inflater.inflate(R.layout.list_single_event_child_booking_separate, null);

				        holder.photo = (CircleImageView) v.findViewById(R.id.civ_child_photo);
				        holder.statusIcon = (ImageView) v.findViewById(R.id.iv_child_status);
				        holder.progressBar = (ProgressBar) v.findViewById(R.id.pb_child_photo);
				        holder.facilityName = (TextView) v.findViewById(R.id.tv_facility_name);
				        holder.time = (TextView) v.findViewById(R.id.tv_child_time);
				        holder.name = (TextView) v.findViewById(R.id.tv_child_name);

				        v.setTag(holder);

				        childViews.put(key, v);
				    } else {
				        holder = (ViewHolderTier2) v.getTag();
				    }

				    holder.photo.setTag(key);
				    progressBars.put(key, holder.progressBar);

				    holder.facilityName.setText(facilityName);
				    holder.time.setText(bookingTime);
				    holder.name.setText(facilityTiming);

				    // Show facility icon
				    if (facilityIcon != null && !facilityIcon.equals("") && !facilityIcon.trim().equals("") && facilityIcon.contains(".jpg")) {
					    // The URL is used only when it is non-blank and contains ".jpg"; anything
					    // else, including null, takes the type icon below. Spinner and photo
					    // visibility for this download are driven by imageLoadingListener.
					    imageLoader.displayImage(facilityIcon, holder.photo, imageLoadingListener);
					    // Default Image for boOking, if photo is loading failed or something else
				    } else {

					    if (facilityType.equals("null") || facilityType.equals("")) {
						    holder.photo.setImageResource(R.drawable.icn_facility);
					    } else {

						    switch (facilityType) {
							    case "BADMINTON":
								    holder.photo.setImageResource(R.drawable.icn_badminton);
								    break;
							    case "SQUASH":
								    holder.photo.setImageResource(R.drawable.icn_squash);
								    break;
							    case "TENNIS":
								    holder.photo.setImageResource(R.drawable.icn_tennis);
								    break;
							    case "BASKETBALL":
								    holder.photo.setImageResource(R.drawable.icn_basketball);
								    break;
							    case "SWIMMING_POOL":
								    holder.photo.setImageResource(R.drawable.icn_pool);
								    break;
							    case "SAUNAS":
								    holder.photo.setImageResource(R.drawable.icn_sauna);
								    break;
							    case "GYM":
								    holder.photo.setImageResource(R.drawable.icn_gymroom);
								    break;
							    case "YOGA_ROOM":
								    holder.photo.setImageResource(R.drawable.icn_yoga);
								    break;
							    case "CHILD_PLAYGROUND":
								    holder.photo.setImageResource(R.drawable.icn_playground);
								    break;
							    case "BARBEQUE_PIT":
								    holder.photo.setImageResource(R.drawable.icn_bbqpit);
								    break;
							    case "LAUNDRY_SERVICE":
								    holder.photo.setImageResource(R.drawable.icn_laundry);
								    break;
							    case "OTHER":
								    holder.photo.setImageResource(R.drawable.icn_facility);
								    break;
						    }
					    }

					    holder.photo.setVisibility(View.VISIBLE);
					    holder.progressBar.setVisibility(View.GONE);
				    }

				    switch (bookingStatus) {
					    case "P":
						    // Resources return an ARGB colour int, which is negative when its
						    // alpha byte is 0xFF; it is kept as decimal text and Integer.parseInt
						    // reads the minus sign back. A and AT share the approve colour, R, T,
						    // NA and C the reject colour.
						    bitmapTypeStatus = String.valueOf(activity.getResources().getColor(R.color.status_pending_color));
						    break;
					    case "A":
						    bitmapTypeStatus = String.valueOf(activity.getResources().getColor(R.color.status_approve_color));
						    break;
					    case "AT":
						    bitmapTypeStatus = String.valueOf(activity.getResources().getColor(R.color.status_approve_color));
						    break;
					    case "R":
						    bitmapTypeStatus = String.valueOf(activity.getResources().getColor(R.color.status_reject_color));
						    break;
					    case "T":
						    bitmapTypeStatus = String.valueOf(activity.getResources().getColor(R.color.status_reject_color));
						    break;
					    case "NA":
						    bitmapTypeStatus = String.valueOf(activity.getResources().getColor(R.color.status_reject_color));
						    break;
					    case "C":
						    bitmapTypeStatus = String.valueOf(activity.getResources().getColor(R.color.status_reject_color));
						    break;
				    }

				    // Show status icon
				    Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
				    Canvas canvas = new Canvas(bitmap);
				    Paint paint = new Paint();
				    paint.setAntiAlias(true);
				    paint.setColor(Integer.parseInt(bitmapTypeStatus));
				    // A 100 by 100 bitmap with a circle of radius 50 centred at (50, 50) is filled
				    // edge to edge, giving a round status dot in the requested colour.
				    canvas.drawCircle(50, 50, 50, paint);

				    try {
				        holder.statusIcon.setImageBitmap(bitmap);
				    } catch (Exception e) {
				    }

		        } catch (Exception e) {
			    }

	        }

        } else {

	        // Visit, visitor and invite rows read name, time, photo URL, gender and status from
	        // the child map.
	        String name = (String) child.get("name");
	        String time = (String) child.get("time");
	        String photo = (String) child.get("photo");
	        String gender = (String) child.get("gender");
	        String ivStatus = (String) child.get("status");

	        try {
		        if (v == null) {
			        holder = new ViewHolderTier2();
			        v = inflater.inflate(R.layout.list_single_event_child, null);

			        holder.photo = (CircleImageView) v.findViewById(R.id.civ_child_photo);
			        holder.statusIcon = (ImageView) v.findViewById(R.id.iv_child_status);
			        holder.progressBar = (ProgressBar) v.findViewById(R.id.pb_child_photo);
			        holder.time = (TextView) v.findViewById(R.id.tv_child_time);
			        holder.name = (TextView) v.findViewById(R.id.tv_child_name);

			        v.setTag(holder);

			        childViews.put(key, v);
		        } else {
			        holder = (ViewHolderTier2) v.getTag();
		        }

		        holder.photo.setTag(key);
		        progressBars.put(key, holder.progressBar);

		        // formatTime can return null, which TextView shows as empty text.
		        holder.time.setText(formatTime(time));
		        holder.name.setText(name);

		        // Any non-empty photo value is handed to the loader; an empty one picks a
		        // silhouette by group and gender instead.
		        if (!photo.equals("")) {
			        imageLoader.displayImage(photo, holder.photo, imageLoadingListener); // Default options will be used
		        } else {

			        // MYVISIT rows use the user silhouettes and every other non-booking group the
			        // visitor silhouettes.
			        if (group.equals("MYVISIT")) {

				        if (gender.equals("M")) {
					        holder.photo.setImageResource(R.drawable.default_photo_male_user);
				        } else if (gender.equals("F")) {
					        holder.photo.setImageResource(R.drawable.default_photo_female_user);
				        } else {
					        holder.photo.setImageResource(R.drawable.default_photo_male_user);
				        }
			        } else {

				        if (gender.equals("M")) {
					        holder.photo.setImageResource(R.drawable.default_photo_male_visitor);
				        } else if (gender.equals("F")) {
					        holder.photo.setImageResource(R.drawable.default_photo_female_visitor);
				        } else {
					        holder.photo.setImageResource(R.drawable.default_photo_male_visitor);
				        }
			        }
		        }

		        // Only approved, pending and rejected entries get a status dot
		        switch (ivStatus) {
			        case "A":
			        case "P":
			        case "R":
				        // The outer switch limits drawing to these three codes; for any other
				        // status the status icon keeps whatever the cached row showed before.
				        switch (ivStatus) {
					        case "A":
						        bitmapTypeStatus = String.valueOf(activity.getResources().getColor(R.color.status_approve_color));
						        break;
					        case "P":
						        bitmapTypeStatus = String.valueOf(activity.getResources().getColor(R.color.status_pending_color));
						        break;
					        case "R":
						        bitmapTypeStatus = String.valueOf(activity.getResources().getColor(R.color.status_reject_color));
						        break;
				        }

				        // Same full-square circle as the separate-slot booking rows, 100 by 100
				        // with radius 50.
				        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
				        Canvas canvas = new Canvas(bitmap);
				        Paint paint = new Paint();
				        paint.setAntiAlias(true);
				        paint.setColor(Integer.parseInt(bitmapTypeStatus));
				        canvas.drawCircle(50, 50, 50, paint);

				        try {
					        holder.statusIcon.setImageBitmap(bitmap);
				        } catch (Exception e) {
				        }
				        break;
		        }
	        } catch (Exception e) {
	        }
        }

        // Returns the cached or newly inflated row; if inflation itself threw inside the try, v is
        // still null here.
        return v;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
    	// Counts the list stored under the group's type; a type missing from children throws a
    	// NullPointerException here.
    	String type = getGroup(groupPosition).get("type");
        return children.get(type).size();
    }

    @Override
    public HashMap<String, String> getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Position-based, like getChildId.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View v,
                             ViewGroup parent) {

        HashMap<String, String> group = getGroup(groupPosition);
        int childCount = getChildrenCount(groupPosition);

        try {
            ViewHolderTier1 holder = null;

            // Group rows follow the usual convertView reuse with a tag holder, unlike child rows,
            // which come from childViews.
            if (v == null) {
                v = inflater.inflate(R.layout.list_single_event, null);
                holder = new ViewHolderTier1();
                holder.title = (TextView) v.findViewById(R.id.tv_parent_title);
                holder.childCount = (TextView) v.findViewById(R.id.tv_child_count);
                v.setTag(holder);
            } else {
                holder = (ViewHolderTier1) v.getTag();
            }

            // The arrow view is looked up each time and may be absent from the layout, hence the
            // null check.
            View view = v.findViewById(R.id.iv_navigation);

            if (view != null) {
                ImageView navigation = (ImageView) view;
                if (childCount == 0) {
                    // INVISIBLE rather than GONE, so the arrow still takes its space in empty
                    // groups.
                    navigation.setVisibility(View.INVISIBLE);
                }else{
                    navigation.setVisibility(View.VISIBLE);
                    // Index 1 selects the state_expanded set; setting it on the drawable lets a
                    // state-list drawable show the expanded image.
                    int stateSetIndex = (isExpanded ? 1 : 0);
                    Drawable drawable = navigation.getDrawable();
                    drawable.setState(stateSets[stateSetIndex]);
                }
            }

            String title = "";

            // A type outside these four cases leaves the title empty.
            switch (group.get("type")) {
                case "MYVISIT":
                    title = activity.getString(R.string.txt_my_visit);
                    break;
                case "VISITORS":
                    title = activity.getString(R.string.txt_visitors);
                    break;
                case "INVITE":
                    title = activity.getString(R.string.txt_invitation);
                    break;
                case "BOOKING":
                    title = activity.getString(R.string.txt_facility_booking);
                    break;
            }


            holder.title.setText(title);
            // A group with three children shows " (3)" next to its title.
            holder.childCount.setText(" (" + childCount + ")");

        } catch (Exception e) {
        }

        return v;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, so they change whenever the data does.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row can be selected, whatever its type or status.
        return true;
    }

}
