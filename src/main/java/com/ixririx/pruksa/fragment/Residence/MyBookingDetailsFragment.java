/*
 * Shows one facility booking of the logged-in user and lets the user cancel or delete it. onCreate
 * reads the session values and the booking id from the arguments. onCreateView then binds the
 * views, wires the listeners and starts GetMyBookingTask, which fills the booking fields in the
 * background and draws them on the main thread. The cancel and delete buttons go through
 * showConfirmDialog to submitBookingStatus or deleteBooking, which start UpdateBookingTask or
 * DeleteBookingTask. All three tasks share the params, responseData and success fields, and each
 * request starts only after a network and host check.
 */
package com.ixririx.pruksa.fragment.Residence;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.DownloadProfilePhoto;
import com.ixririx.pruksa.utils.SendPushNotification;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyBookingDetailsFragment extends Fragment {

    // variable
    private ImageButton backButton;
    /**
     * Header title, facility details, slot list, coloured status text and the reason line that
     * only rejected ("R") and unavailable ("NA") bookings show.
     */
    private TextView hostNameView,bookingDateView,slotView,statusView,rejectReasonView,facilityNameView ;
    /**
     * Only one of these two is made visible for a loaded booking: cancel for open bookings (P, A,
     * AT), delete for closed ones (C, R, T, NA).
     */
    private Button cancelButton,deleteButton;
    private ImageView photoView;
    /**
     * Shown in place of the photo while the facility image is being prepared, then hidden again.
     */
    private ProgressBar progressBar;
    private ScrollView scrollView;
    /**
     * Response state shared by all three tasks: doInBackground writes these on a worker thread and
     * onPostExecute reads them on the main thread, so only one request should be in flight at a
     * time.
     */
    HashMap<String, Object> responseData;
    Boolean success;
    /**
     * Last parsed "data" array of the fetch request.
     */
    JSONArray bookingArray;

    private String logTag = "MyBookingDetailsFragment";
    private int bookingId;
    /**
     * Values sent as "sAction" to tell the server which operation to run.
     */
    private String getBookingAction = "getFacilityBooking";
    private String deleteBookingAction = "deleteBooking";
    private String updateBookingAction = "updtBookingStatus";
    /**
     * Booking fields copied out of the fetch response by GetMyBookingTask and read by its
     * onPostExecute; slotJson holds a JSON array in text form that is parsed only when drawn.
     */
    private String facilityId,bookingStatus,bookingRemark,bookingDate,facilityName,facilityType,facilityIcon,residentName,
            unit,slotJson,latestTime;
    private AlertDialog dialog;
    private SendPushNotification pushNotification;

    private SessionManager sessionManager;
    /**
     * One request object for the whole fragment; every task puts its keys into it before sending,
     * so a later request reuses the same instance.
     */
    RequestParams params = new RequestParams();
    /**
     * Session values loaded in onCreate; only token is sent by the requests here.
     */
    private String token = "", userId = "", userType = "",condoId,companyId;
    /**
     * Name of the screen that opened this one, read from the "FRAGMENT_FROM" argument and used by
     * the back button to choose how to leave.
     */
    private String fragmentFrom = "";

    public MyBookingDetailsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order of the next steps matters: listeners need the bound views, and the load runs
        // last so its result has views to fill.
        View view = inflater.inflate(R.layout.fragment_my_booking_details, container, false);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
        bindViews(view);
        setListeners();
        loadMyBooking();
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pushNotification = new SendPushNotification();
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // The user details are read right after this session check.
        sessionManager.redirectToLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();

        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        condoId = user.get("condoid");
        companyId = user.get("companyid");

        // The arguments must be present and hold "bookingid" and "FRAGMENT_FROM", because getInt
        // is called on the bundle directly and the back listener calls equals on fragmentFrom.
        Bundle bundle = getArguments();
        bookingId = bundle.getInt("bookingid");
        fragmentFrom = bundle.getString("FRAGMENT_FROM");
        Log.d(logTag, "bundle: " + bundle);
    }

    private void bindViews(View view) {
        backButton = view.findViewById(R.id.img_navigate_back);
        hostNameView = view.findViewById(R.id.tv_host_name);
        photoView = view.findViewById(R.id.img_photo);
        progressBar = view.findViewById(R.id.pBar);
        facilityNameView = view.findViewById(R.id.tv_facility_name);
        bookingDateView = view.findViewById(R.id.tv_booking_date);
        slotView = view.findViewById(R.id.tv_slot);
        statusView = view.findViewById(R.id.tv_status);
        rejectReasonView = view.findViewById(R.id.tv_reject_reason);
        cancelButton = view.findViewById(R.id.btn_cancel);
        deleteButton = view.findViewById(R.id.btn_delete);
        scrollView = view.findViewById(R.id.sv_mybooking_details);

        // The shared header view gets this screen's title here rather than from the layout.
        hostNameView.setText(getResources().getString(R.string.txt_my_booking));
    }

    /**
     * Starts the fetch only when a network is present and the host answers; otherwise it dismisses
     * any progress dialog and shows the matching error message instead.
     */
    public void loadMyBooking() {

        String message;

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new GetMyBookingTask(getBookingAction, token,bookingId).execute();
                // The shared host-check flag is cleared once a task has been started.
                CommonUtilities.hostCheckFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    /**
     * Sends a new status code for this booking with an empty remark; the confirm dialog calls it
     * with "C" to cancel, and it uses the same network and host checks as loadMyBooking.
     */
    public void submitBookingStatus(String status) {

        String message;

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new UpdateBookingTask(updateBookingAction, token,bookingId,status,"").execute();
                CommonUtilities.hostCheckFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    /**
     * Requests removal of this booking on the server, guarded by the same network and host checks
     * as loadMyBooking.
     */
    public void deleteBooking() {

        String message;

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new DeleteBookingTask(deleteBookingAction, token,bookingId).execute();
                CommonUtilities.hostCheckFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    public void setListeners() {

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Callers from the calendar or the booking list keep the action bar hidden, a
                // notification caller is handed back to the activity's own back handling, and any
                // other caller gets the action bar shown again before the pop.
                if (fragmentFrom.equals("MyCalendarDetails") || fragmentFrom.equalsIgnoreCase("MyBookingFragment")) {
                    ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
                } else if (fragmentFrom.equalsIgnoreCase("NotificationDialogActivity")) {
                    getActivity().onBackPressed();
                    // Returning here skips the back-stack pop below, so the activity's back
                    // handling alone decides where the user lands.
                    return;
                } else {
                    ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
                }
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the image currently on screen (downloaded photo or bundled icon) full size
                // in a translucent dialog that closes on back, on an outside tap or on the close
                // button.
                Bitmap mBitmap = ((BitmapDrawable) photoView.getDrawable()).getBitmap();
                final Dialog previewDialog = new Dialog(getActivity(),android.R.style.Theme_Translucent_NoTitleBar);
                previewDialog.requestWindowFeature(1);
                previewDialog.setCancelable(true);
                previewDialog.setCanceledOnTouchOutside(true);
                previewDialog.setContentView(R.layout.dialog_image_preview);
                Button button_close = previewDialog.findViewById(R.id.btnIvClose);
                ImageView iv_preview_image = previewDialog.findViewById(R.id.iv_preview_image);
                iv_preview_image.setImageBitmap(mBitmap);

                button_close.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        previewDialog.dismiss();
                    }
                });
                previewDialog.show();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The cancel and delete buttons only open the confirmation dialog; no request is
                // sent until the user confirms there.
                showConfirmDialog("cancel");
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showConfirmDialog("delete");
            }
        });
    }

    /**
     * Fetches one booking by id; the work splits into a background request and parse step and a
     * main-thread draw step, and the draw step runs only when success is still true after parsing.
     */
    private class GetMyBookingTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final int bookingId;

        GetMyBookingTask(String action, String token, int bookingId) {
            this.action = action;
            this.token = token;
            this.bookingId = bookingId;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // The keys go into the fragment-wide params object, so any keys an earlier task added
            // remain in it as well.
            params.put("sAction", action);
            params.put("sToken", token);
            params.put("iBookingId", bookingId);

            responseData = webService.sendRequest(params);
            // A missing "success" key would make get return null and toString throw, so the
            // response must always carry it.
            success = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));

           if (success) {
                try {
                    // A reference comparison: loadMyBooking passes this same field into the
                    // constructor, so it holds for this task's only caller.
                    if (action == getBookingAction) {
                        bookingArray = new JSONArray(responseData.get("data").toString());
                        // Every element overwrites the same fields, so when the array holds
                        // several bookings the last one is the one shown.
                        for (int i = 0; i < bookingArray.length(); i++) {
                            JSONObject c = bookingArray.getJSONObject(i);

                            facilityId = c.getString("facilityid");
                            bookingStatus = c.getString("bookingstatus");
                            bookingRemark = c.getString("bookingremark");
                            bookingDate = c.getString("bookingdate");
                            facilityName = c.getString("facilityname");
                            facilityType = c.getString("facilitytype");
                            facilityIcon = c.getString("facilityicon");
                            residentName = c.getString("residentname");
                            unit = c.getString("unit");
                            slotJson = c.getString("slot");
                            latestTime = c.getString("latesttime");
                        }
                        // An empty array leaves no booking to show, so it counts as a failure.
                        success = bookingArray.length() > 0;
                    }

                } catch (JSONException e) {
                    // A parse error leaves success true, so onPostExecute still runs its draw step
                    // with whatever fields had been set before the error.
                    e.printStackTrace();
                    Log.d(logTag, "Fail to catch json data. ");
                }
            } else {
                Log.e(logTag, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog opened here is closed in onPostExecute, or by the error paths of
            // the request methods.
            String message = getResources().getString(R.string.loading_progress);
            CommonUtilities.showProgressDialog(getActivity(), message);
        }

        @Override
        protected void onPostExecute(Void resultCode) {
            // The dialog is closed before the result check, so a failed fetch leaves the screen
            // with no message and its layout defaults.
            CommonUtilities.dismissProgressDialog();
            super.onPostExecute(resultCode);

            if (success) {
                facilityNameView.setText(facilityName);
                bookingDateView.setText(bookingDate);

                // A bundled icon is used unless the icon value is a non-blank string containing
                // ".jpg"; for example "null", "" or "pool.png" all take the icon path, while
                // "pool.jpg" is downloaded.
                if (facilityIcon == null || facilityIcon.equals("null") || facilityIcon.trim().equals("") || !facilityIcon.contains(".jpg")) {
                    // The photo is hidden while the icon is chosen and shown again after the delay
                    // below.
                    progressBar.setVisibility(View.VISIBLE);
                    photoView.setVisibility(View.GONE);
                    // An empty or "null" type gets the generic facility icon; a type not listed in
                    // the switch matches the default case and keeps whatever image the view
                    // already has.
                    if (!facilityType.equals("null") && !facilityType.equals("")) {
                        switch (facilityType) {
                            case "BADMINTON":
                                photoView.setImageResource(R.drawable.icn_badminton);
                                break;
                            case "SQUASH":
                                photoView.setImageResource(R.drawable.icn_squash);
                                break;
                            case "TENNIS":
                                photoView.setImageResource(R.drawable.icn_tennis);
                                break;
                            case "BASKETBALL":
                                photoView.setImageResource(R.drawable.icn_basketball);
                                break;
                            case "SWIMMING_POOL":
                                photoView.setImageResource(R.drawable.icn_pool);
                                break;
                            case "SAUNAS":
                                photoView.setImageResource(R.drawable.icn_sauna);
                                break;
                            case "GYM":
                                photoView.setImageResource(R.drawable.icn_gymroom);
                                break;
                            case "YOGA_ROOM":
                                photoView.setImageResource(R.drawable.icn_yoga);
                                break;
                            case "CHILD_PLAYGROUND":
                                photoView.setImageResource(R.drawable.icn_playground);
                                break;
                            case "BARBEQUE_PIT":
                                photoView.setImageResource(R.drawable.icn_bbqpit);
                                break;
                            case "LAUNDRY_SERVICE":
                                photoView.setImageResource(R.drawable.icn_laundry);
                                break;
                            case "OTHER":
                                photoView.setImageResource(R.drawable.icn_facility);
                                break;
                            default:
                                break;
                        }
                    } else {
                        photoView.setImageResource(R.drawable.icn_facility);
                    }

                    // The Handler is created on the main thread here, so the runnable swaps the
                    // progress bar back to the photo on that thread after 1000 ms.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            photoView.setVisibility(View.VISIBLE);
                        }
                    }, 1000);
                } else {

                    // DownloadProfilePhoto is given the icon URL together with both views, so the
                    // progress bar and photo visibility during a download are left to it.
                    new DownloadProfilePhoto(facilityIcon, "", progressBar, photoView).execute();
                }

                try {
                    // parse slot json string to json array
                    JSONArray array = new JSONArray(slotJson);
                    // Builds one line per slot as "slotname (courtname)" joined by newlines; for
                    // example two entries "09:00-10:00"/"Court 1" and "10:00-11:00"/"Court 2" give
                    // "09:00-10:00 (Court 1)\n10:00-11:00 (Court 2)", and an empty array gives an
                    // empty text.
                    String slot = "";

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);

                        String courtName = object.getString("courtname");

                        slot = slot + object.getString("slotname") + " (" + courtName + ")";

                        // The newline goes between entries only, so the last line has no trailing
                        // break.
                        if (i != array.length() - 1) {
                            slot = slot + "\n";
                        }
                    }

                    slotView.setText(slot);
                } catch (JSONException e) {
                    // On a slot parse error the slot text is left unset, but the status section
                    // below is still drawn.
                    e.printStackTrace();
                    Log.d(logTag, "Fail to catch json data. ");
                }

                // Maps the server status code to a label, a colour and the one allowed action; a
                // code that matches no case changes neither buttons nor status text.
                switch (bookingStatus) {
                    case "P":
                        cancelButton.setVisibility(View.VISIBLE);
                        deleteButton.setVisibility(View.GONE);
                        statusView.setTextColor(Color.parseColor("#ff9a02"));
                        statusView.setText(getResources().getString(R.string.txt_pending));
                        break;
                    case "A":
                        cancelButton.setVisibility(View.VISIBLE);
                        deleteButton.setVisibility(View.GONE);
                        statusView.setTextColor(Color.parseColor("#6fff1b"));
                        statusView.setText(getResources().getString(R.string.txt_approved));
                        break;
                    case "AT":
                        cancelButton.setVisibility(View.VISIBLE);
                        deleteButton.setVisibility(View.GONE);
                        statusView.setTextColor(Color.parseColor("#6fff1b"));
                        statusView.setText(getResources().getString(R.string.txt_auto_approved));
                        break;
                    case "C":
                        cancelButton.setVisibility(View.GONE);
                        deleteButton.setVisibility(View.VISIBLE);
                        statusView.setTextColor(Color.parseColor("#ff0202"));
                        statusView.setText(getResources().getString(R.string.txt_cancelled));
                        break;
                    case "R":
                        cancelButton.setVisibility(View.GONE);
                        deleteButton.setVisibility(View.VISIBLE);

                        // An empty remark shows a fixed "no reason" text rather than a bare
                        // "Reason: " label.
                        if (!bookingRemark.equals("")) {
                            rejectReasonView.setText(getResources().getString(R.string.txt_reason) +": " + bookingRemark);
                        } else {
                            rejectReasonView.setText(getResources().getString(R.string.txt_no_reason_provided));
                        }

                        rejectReasonView.setVisibility(View.VISIBLE);
                        statusView.setTextColor(Color.parseColor("#ff0202"));
                        statusView.setText(getResources().getString(R.string.txt_status_reject));
                        break;
                    case "T":
                        cancelButton.setVisibility(View.GONE);
                        deleteButton.setVisibility(View.VISIBLE);
                        statusView.setTextColor(Color.parseColor("#ff0202"));
                        statusView.setText(getResources().getString(R.string.txt_expired));
                        break;
                    case "NA":
                        cancelButton.setVisibility(View.GONE);
                        deleteButton.setVisibility(View.VISIBLE);

                        if (!bookingRemark.equals("")) {
                            rejectReasonView.setText(getResources().getString(R.string.txt_reason) +": " + bookingRemark);
                        } else {
                            rejectReasonView.setText(getResources().getString(R.string.txt_no_reason_provided));
                        }

                        rejectReasonView.setVisibility(View.VISIBLE);
                        statusView.setTextColor(Color.parseColor("#ff0202"));
                        statusView.setText(getResources().getString(R.string.txt_unavailable));
                        break;
                }
            }
        }
    }

    /**
     * Sends a status change (used for cancel) and, on success, replaces this screen with a fresh
     * booking list; on failure it only closes the progress dialog.
     */
    private class UpdateBookingTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final int bookingId;
        private final String status;
        private final String remark;

        UpdateBookingTask(String action, String token, int bookingId, String status, String remark) {
            this.action = action;
            this.token = token;
            this.bookingId = bookingId;
            this.status = status;
            this.remark = remark;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            params.put("sAction", action);
            params.put("sToken", token);
            params.put("iBookingId", bookingId);
            params.put("sStatus", status);
            // The remark is always sent, even when empty, as submitBookingStatus passes "".
            params.put("sRemark", remark);

            responseData = webService.sendRequest(params);
            success = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            String message = getResources().getString(R.string.loading_progress);
            CommonUtilities.showProgressDialog(getActivity(), message);
        }

        @Override
        protected void onPostExecute(Void resultCode) {
            CommonUtilities.dismissProgressDialog();
            super.onPostExecute(resultCode);

            if (success) {
                // The list gets this screen's log tag as its caller name and is pushed under the
                // same tag.
                Fragment mFragment = new MyBookingFragment();
                FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", logTag);
                // The back stack is trimmed before the new transaction is built, so the new list
                // sits directly above the first entry instead of above this details screen.
                popToPreviousFragment();

                mFragment.setArguments(bundle);
                FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                mFragmentTransaction.replace(R.id.frame_container, mFragment);
                mFragmentTransaction.addToBackStack(logTag);
                mFragmentTransaction.commit();
            }
        }
    }

    /**
     * Deletes the booking and, on success, opens a fresh booking list in the same way as
     * UpdateBookingTask; on failure it only closes the progress dialog.
     */
    private class DeleteBookingTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final int bookingId;

        DeleteBookingTask(String action, String token, int bookingId) {
            this.action = action;
            this.token = token;
            this.bookingId = bookingId;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            params.put("sAction", action);
            params.put("sToken", token);
            params.put("iBookingId", bookingId);

            responseData = webService.sendRequest(params);
            success = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            String message = getResources().getString(R.string.loading_progress);
            CommonUtilities.showProgressDialog(getActivity(), message);
        }

        @Override
        protected void onPostExecute(Void resultCode) {
            CommonUtilities.dismissProgressDialog();
            super.onPostExecute(resultCode);

            if (success) {
                Fragment mFragment = new MyBookingFragment();
                FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", logTag);
                // For example, a stack of list then details (two entries) is trimmed back to the
                // first entry, and the new list is then pushed on top of it.
                popToPreviousFragment();

                mFragment.setArguments(bundle);
                FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                mFragmentTransaction.replace(R.id.frame_container, mFragment);
                mFragmentTransaction.addToBackStack(logTag);
                mFragmentTransaction.commit();
            }
        }
    }

    /**
     * Builds a two-button confirm dialog for "cancel" or "delete"; for any other value the message
     * stays empty and the positive button only dismisses.
     */
    private void showConfirmDialog(String status) {

        // Held in a final local so the click listener below can read it.
        final String action = status;
        LayoutInflater inflater1 = LayoutInflater.from(getActivity());
        View view = inflater1.inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(view);
        // Not cancelable, so only the two buttons can close the dialog.
        alertDialogBuilder.setCancelable(false);
        LinearLayout layoutRoot = view.findViewById(R.id.layout_root);
        Button btnNegative = view.findViewById(R.id.btn_negative);
        Button btnPositive = view.findViewById(R.id.btn_positive);
        TextView tvMessage = view.findViewById(R.id.tv_msg);
        ImageView ivIcon = view.findViewById(R.id.img_icon);

        // Change button background color if Android Lolipop and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnPositive.setBackgroundResource(R.drawable.common_dialog_button_right);
            btnNegative.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        String msg;
        // A failure while setting texts is only logged, and the dialog is still created and shown
        // below.
        try {
            btnPositive.setText(getResources().getString(R.string.txt_action_yes));
            ivIcon.setImageResource(R.drawable.icon_alert);

            if (action.equalsIgnoreCase("cancel")) {
                msg = getResources().getString(R.string.txt_cancel_booking);
                tvMessage.setText(msg);
            } else if (action.equalsIgnoreCase("delete")) {
                msg = getResources().getString(R.string.txt_delete_booking);
                tvMessage.setText(msg);
            }
        } catch (Exception e) {
            Log.e(logTag, "" + e.getMessage());
        }

        // create alert dialog
        dialog = alertDialogBuilder.create();
        // The window background is made transparent so only the layout's own rounded background
        // shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // positive button click event listener.
        btnPositive.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Cancelling sends status "C", the same code the detail screen shows as cancelled;
                // deleting calls the separate delete request.
                if (action.equalsIgnoreCase("cancel")) {
                    submitBookingStatus("C");
                } else if (action.equalsIgnoreCase("delete")) {
                    deleteBooking();
                }

                // The dialog is dismissed right after the request starts, and the task then shows
                // its own progress dialog.
                dialog.dismiss();
            }
        });

        // negative button click event listener.
        btnNegative.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Declining only closes the dialog; nothing is sent.
                dialog.dismiss();
            }
        });
    }

    /**
     * Does nothing when the back stack holds fewer than two entries.
     */
    private void popToPreviousFragment() {
        FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();

        // Entry 1 and every entry above it are popped, leaving only the first entry; for example a
        // stack of home, list, details (count 3) becomes just home.
        if (mFragmentManager.getBackStackEntryCount() > 1) {
            // 1: pop inclusive
            mFragmentManager.popBackStack(mFragmentManager.getBackStackEntryAt(1).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
