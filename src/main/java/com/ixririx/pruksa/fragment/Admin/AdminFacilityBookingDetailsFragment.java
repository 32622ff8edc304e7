/*
 * Loads one booking by its id, fills the detail views, and shows only the action buttons that the
 * current status allows. onCreate reads the session token and the id and origin arguments, and
 * onCreateView wires the views and starts loadBooking. An action button opens a confirmation
 * dialog whose Yes calls submitBookingStatus, which runs UpdateBookingTask. On success that task
 * calls loadBooking again, so GetBookingTask redraws the screen with the new status and buttons.
 * Both tasks use the shared progress dialog in CommonUtilities and work on the token and bookingId
 * that were copied into them when they were built.
 */
package com.ixririx.pruksa.fragment.Admin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Management view of one facility booking ("bookingid" argument): who booked what and when, and
 * the status change the management may make - approve or reject a pending booking (a rejection
 * carries a reason), cancel an approved one.
 */
public class AdminFacilityBookingDetailsFragment extends Fragment {

    /**
     * GetBookingTask.onPostExecute fills these views and sets which buttons are visible; the
     * reject-reason view is shown only for some statuses and only when there is a remark.
     */
    private TextView facilityNameView, residentNameView, unitView, bookingDateView, slotView, statusView, rejectReasonView;
    private ImageView photoView;
    private Button approveButton, rejectButton, cancelButton;

    /**
     * Server action names sent as sAction: the first fetches one booking, the second changes its
     * status.
     */
    private String getBookingAction = "getFacilityBooking";
    private String updateBookingAction = "updtBookingStatus";
    /**
     * token is sent with every request as sToken; fragmentFrom decides what the back button does.
     */
    private String token = "", fragmentFrom = "";
    private int bookingId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The token is read once, after redirectToLogin, and each task keeps its own copy.
        SessionManager sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        token = sessionManager.getUserDetails().get("token");

        Bundle bundle = getArguments();
        // getArguments is used without a null check, so the caller has to supply a Bundle; a
        // missing bookingid key gives getInt's default of 0.
        bookingId = bundle.getInt("bookingid");
        // The back handler calls equalsIgnoreCase on this value, so callers are expected to set
        // FRAGMENT_FROM.
        fragmentFrom = bundle.getString("FRAGMENT_FROM");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This screen draws its own header, so the activity's action bar is hidden here; the
        // non-notification back path shows it again before popping.
        View view = inflater.inflate(R.layout.fragment_admin_facility_booking_details, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        ImageButton backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        TextView hostNameView = (TextView) view.findViewById(R.id.tv_host_name);
        photoView = (ImageView) view.findViewById(R.id.img_photo);
        facilityNameView = (TextView) view.findViewById(R.id.tv_facility_name);
        residentNameView = (TextView) view.findViewById(R.id.tv_resident_name);
        unitView = (TextView) view.findViewById(R.id.tv_unit);
        bookingDateView = (TextView) view.findViewById(R.id.tv_booking_date);
        slotView = (TextView) view.findViewById(R.id.tv_slot);
        statusView = (TextView) view.findViewById(R.id.tv_status);
        rejectReasonView = (TextView) view.findViewById(R.id.tv_reject_reason);
        approveButton = (Button) view.findViewById(R.id.btn_approve);
        rejectButton = (Button) view.findViewById(R.id.btn_reject);
        cancelButton = (Button) view.findViewById(R.id.btn_cancel);

        hostNameView.setText(getResources().getString(R.string.txt_facility_booking));

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From NotificationDialogActivity the activity's own back handling is used and the
                // action bar stays hidden. Otherwise the action bar is restored and the back stack
                // popped, which unhides the list fragment that hid itself to open this screen.
                if (fragmentFrom.equalsIgnoreCase("NotificationDialogActivity")) {
                    getActivity().onBackPressed();
                    return;
                }
                ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        approveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Status codes sent to the server: A approve, R reject, C cancel, the same codes
                // that statusLabel maps.
                showConfirmDialog("A", R.string.txt_approve_booking);
            }
        });

        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmDialog("R", R.string.txt_reject_booking);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmDialog("C", R.string.txt_cancel_booking);
            }
        });

        // The fetch starts only after every view field above is assigned, because onPostExecute
        // writes into them.
        loadBooking();
        return view;
    }

    private void loadBooking() {
        // Both checks run before a task is started; if either fails, any open progress dialog is
        // dismissed and a message shown, and nothing is retried.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new GetBookingTask(getBookingAction, token, bookingId).execute();
                // loggedOutFlag is a static on CommonUtilities and is cleared each time a request
                // is sent from here.
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
    }

    private void submitBookingStatus(String status, String remark) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                // remark is the trimmed reason for R and an empty string for A and C.
                new UpdateBookingTask(updateBookingAction, token, bookingId, status, remark).execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Asks before the status change. A rejection also takes the reason shown to the resident.
     */
    private void showConfirmDialog(final String status, int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getResources().getString(messageId));
        // The input is created for every dialog but is added to the dialog only for a rejection;
        // for approve and cancel its text is never read.
        final EditText reasonInput = new EditText(getActivity());
        if (status.equals("R")) {
            reasonInput.setHint(getResources().getString(R.string.txt_reason));
            builder.setView(reasonInput);
        }
        builder.setPositiveButton(getResources().getString(R.string.txt_action_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The reason is trimmed, so "  pool closed  " is sent as "pool closed"; an empty
                // reason is still sent, as an empty sRemark.
                submitBookingStatus(status, status.equals("R") ? reasonInput.getText().toString().trim() : "");
            }
        });
        // A null listener on No just dismisses the dialog with no request.
        builder.setNegativeButton(getResources().getString(R.string.txt_action_no), null);
        builder.show();
    }

    /**
     * Fetches the booking on a background thread and binds it on the UI thread; success, booking
     * and error carry the result from doInBackground to onPostExecute.
     */
    private class GetBookingTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action, token;
        private final int bookingId;
        private Boolean success = false;
        private JSONObject booking;
        private String error = "";

        GetBookingTask(String action, String token, int bookingId) {
            this.action = action;
            this.token = token;
            this.bookingId = bookingId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            RequestParams params = new RequestParams();
            params.put("sAction", action);
            params.put("sToken", token);
            params.put("iBookingId", bookingId);

            HashMap<String, Object> response = webService.sendRequest(params);
            // The map must contain "success"; Boolean.parseBoolean is case-insensitive, so only
            // "true" in any case counts, and every other value is a failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (success) {
                try {
                    // data is JSON array text and only its first element is used; an empty array
                    // throws JSONException, which turns the result into a failure with the
                    // exception message as error.
                    booking = new JSONArray(response.get("data").toString()).getJSONObject(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                    error = String.valueOf(e.getMessage());
                    success = false;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            // A failure reported by the server leaves error empty, so it only closes the dialog;
            // only a parse failure is shown, and a detached fragment touches no views.
            if (!success || !isAdded()) {
                if (isAdded() && !error.equals("")) {
                    CommonUtilities.showMessageDialog(getActivity(), error, false);
                }
                return;
            }
            try {
                // Each getString throws if its key is missing, which skips every later binding and
                // leaves the earlier ones in place.
                facilityNameView.setText(booking.getString("facilityname"));
                residentNameView.setText(booking.getString("residentname"));
                unitView.setText(booking.getString("unit"));
                bookingDateView.setText(booking.getString("bookingdate"));

                String icon = booking.getString("facilityicon");
                // The icon may be blank or the text "null", which is what org.json's getString
                // gives for a JSON null; either case shows the bundled facility drawable.
                if (icon.equals("null") || icon.trim().equals("")) {
                    photoView.setImageResource(R.drawable.icn_facility);
                } else {
                    ImageLoader.getInstance().displayImage(icon, photoView);
                }

                // One line per slot, "slotname (courtname)".
                JSONArray slots = new JSONArray(booking.getString("slot"));
                // slot holds a JSON array encoded as a string; two slots give "Morning (Court
                // 1)\nEvening (Court 2)".
                StringBuilder slotText = new StringBuilder();
                for (int i = 0; i < slots.length(); i++) {
                    if (i > 0) {
                        slotText.append("\n");
                    }
                    slotText.append(slots.getJSONObject(i).getString("slotname"))
                            .append(" (").append(slots.getJSONObject(i).getString("courtname")).append(")");
                }
                slotView.setText(slotText.toString());

                String status = booking.getString("bookingstatus");
                String remark = booking.getString("bookingremark");
                // Label and colour come from the list fragment's static helpers, so both screens
                // show a code the same way; an unknown code gives an empty label in red.
                statusView.setText(AdminFacilityBookingFragment.statusLabel(getActivity(), status));
                statusView.setTextColor(Color.parseColor(AdminFacilityBookingFragment.statusColor(status)));

                // The remark is shown only for R or NA and is skipped if empty or the literal
                // "null"; R with remark "maintenance" shows the localized reason word followed by
                // ": maintenance".
                if ((status.equals("R") || status.equals("NA")) && !remark.equals("") && !remark.equals("null")) {
                    rejectReasonView.setText(getResources().getString(R.string.txt_reason) + ": " + remark);
                    rejectReasonView.setVisibility(View.VISIBLE);
                } else {
                    rejectReasonView.setVisibility(View.GONE);
                }

                // Pending: approve or reject. Approved: cancel. Closed bookings: nothing to do.
                approveButton.setVisibility(status.equals("P") ? View.VISIBLE : View.GONE);
                rejectButton.setVisibility(status.equals("P") ? View.VISIBLE : View.GONE);
                // AT (auto-approved) can be cancelled just like A; every other status hides all
                // three buttons.
                cancelButton.setVisibility(status.equals("A") || status.equals("AT") ? View.VISIBLE : View.GONE);
            } catch (JSONException e) {
                // A parse error here is only logged, and the views keep whatever was bound before
                // it.
                Log.e("AdminFacilityBooking", "Error :" + e.getMessage());
            }
        }
    }

    /**
     * Sends the new status; on success the booking is fetched again, so the screen shows it.
     */
    private class UpdateBookingTask extends AsyncTask<Void, Void, Void> {
        /**
         * Sends the status and remark, then hands the outcome to the UI thread through success and
         * error.
         */
        WebService webService = new WebService();
        private final String action, token, status, remark;
        private final int bookingId;
        private Boolean success = false;
        private String error = "";

        UpdateBookingTask(String action, String token, int bookingId, String status, String remark) {
            this.action = action;
            this.token = token;
            this.bookingId = bookingId;
            this.status = status;
            this.remark = remark;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            RequestParams params = new RequestParams();
            params.put("sAction", action);
            params.put("sToken", token);
            params.put("iBookingId", bookingId);
            params.put("sStatus", status);
            params.put("sRemark", remark);

            HashMap<String, Object> response = webService.sendRequest(params);
            success = Boolean.parseBoolean(response.get("success").toString());
            // error takes whatever the server returned; String.valueOf turns a missing key into
            // the text "null", which is what the failure dialog would then show.
            error = String.valueOf(response.get("error"));
            Log.d("RESPONSE", String.valueOf(response));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            // The progress dialog is dismissed before this check, so it closes even when the
            // fragment has been detached.
            if (!isAdded()) {
                return;
            }
            if (success) {
                // Fetching again, rather than changing the views here, makes the status, reason
                // and buttons all come from the server's current record.
                loadBooking();
            } else {
                CommonUtilities.showMessageDialog(getActivity(), error, false);
            }
        }
    }
}
