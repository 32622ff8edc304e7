/*
 * Lists the bookable key-collection slots for one day and books the slot the user taps. onCreate
 * reads the session token and turns the "date" argument into the server's format. onCreateView
 * starts a slot fetch. SlotTask handles both the fetch and the booking, and shares the fields
 * response, success and slotList with the fragment. Its onPostExecute branches on the action it
 * was given: a fetch shows either the list or the no-slots panel. A booking shows the result and,
 * on success, returns to the key-collection screen through backToKeyCollection. Tapping an enabled
 * row opens a confirmation dialog, and confirming starts a booking SlotTask.
 */
package com.ixririx.pruksa.fragment.Residence;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.DateUtils;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Key-collection time slots of one day, shown under the calendar of
 * ResidentKeyCollectionOnlineBookingCalendarFragment (its child fragment, argument "date" as
 * d-M-yyyy). Tapping a slot that still has room books it; after the booking the key-collection
 * screen is shown again and reloads.
 */
public class ResidentKeyCollectionTimeSlotListFragment extends Fragment {

    private String tag = "ResidentKCTimeSlotList";
    /**
     * Besides being sent as sAction, these values tell SlotTask whether to parse slots and which
     * result branch to take.
     */
    private String getSlotAction = "getVPSlot", bookAction = "bookKCAppointment";

    /**
     * After onCreate, date holds yyyy-MM-dd. That value is sent with both requests and formatted
     * for display.
     */
    private String token = "", date = "";

    private ListView slotListView;
    private LinearLayout noSlotsLayout;
    private TextView dateText;
    private AlertDialog dialog;

    RequestParams requestParams = new RequestParams();
    HashMap<String, Object> response;
    boolean success;
    /**
     * Filled by SlotTask.doInBackground and read on the main thread by showSlots and by the click
     * and enabled checks. Rows are built in the same order, so a list position is also an index
     * into this list.
     */
    ArrayList<HashMap<String, String>> slotList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SessionManager sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");

        Bundle bundle = getArguments();
        if (bundle != null) {
            // The server takes yyyy-MM-dd; the calendar passes d-M-yyyy without zero padding.
            date = DateUtils.convertDate("d-M-yyyy", "yyyy-MM-dd", bundle.getString("date", ""));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_resident_key_collection_time_slot_list, container, false);

        dateText = (TextView) view.findViewById(R.id.tv_date);
        slotListView = (ListView) view.findViewById(R.id.lv_time_slot);
        noSlotsLayout = (LinearLayout) view.findViewById(R.id.ll_no_slots);

        // Shows the converted date in the app's display format.
        dateText.setText(CommonUtilities.formatDate(date));

        // The slot fetch runs only when the network is up and the host answers. Otherwise a
        // message is shown and neither the list nor the no-slots panel is changed.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                RequestParams params = new RequestParams();
                params.put("sAction", getSlotAction);
                params.put("sToken", token);
                params.put("sDate", date);
                new SlotTask(getSlotAction, params).execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }

        return view;
    }

    /**
     * Turns slotList into two-line display rows and attaches the adapter and the tap handler.
     */
    private void showSlots() {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        for (HashMap<String, String> slot : slotList) {
            HashMap<String, String> row = new HashMap<>();
            // Each row reads as the formatted start time, " - ", then the formatted end time.
            row.put("time", CommonUtilities.formatTime(slot.get("startTime")) + " - " + CommonUtilities.formatTime(slot.get("endTime")));
            row.put("available", getResources().getString(R.string.txt_available_slot) + ": " + slot.get("availableSlot"));
            rows.add(row);
        }
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), rows, R.layout.list_single_time_slot,
                new String[]{"time", "available"}, new int[]{R.id.tv_time, R.id.tv_available_slot}) {
            @Override
            public boolean isEnabled(int position) {
                // A row is disabled only when availableSlot is exactly "0". Such a row ignores
                // taps, while values such as "" or "3" stay tappable.
                return !"0".equals(slotList.get(position).get("availableSlot"));
            }
        };
        slotListView.setAdapter(adapter);
        slotListView.setVisibility(View.VISIBLE);
        noSlotsLayout.setVisibility(View.GONE);

        slotListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, String> slot = slotList.get(position);
                // The slot id is used for the booking request, and the formatted start time
                // appears in the confirmation message.
                showConfirmDialog(slot.get("id"), CommonUtilities.formatTime(slot.get("startTime")));
            }
        });
    }

    /**
     * Asks the user to confirm booking the chosen slot, then starts the booking request.
     */
    private void showConfirmDialog(final String slotId, String time) {
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout);
        builder.setCancelable(true);

        LinearLayout rootLayout = (LinearLayout) layout.findViewById(R.id.layout_root);
        Button yesButton = (Button) layout.findViewById(R.id.btn_positive);
        Button cancelButton = (Button) layout.findViewById(R.id.btn_negative);
        TextView msgText = (TextView) layout.findViewById(R.id.tv_msg);
        ImageView iconImage = (ImageView) layout.findViewById(R.id.img_icon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            yesButton.setBackgroundResource(R.drawable.common_dialog_button_right);
            cancelButton.setBackgroundResource(R.drawable.common_dialog_button_left);
        }
        yesButton.setText(getResources().getString(R.string.txt_action_yes));
        cancelButton.setText(getResources().getString(R.string.txt_action_cancel));
        iconImage.setImageResource(R.drawable.icon_alert);
        // The message adds a second line with the formatted date and the slot's start time.
        msgText.setText(getResources().getString(R.string.txt_kc_confirm_booking) + "\n" + CommonUtilities.formatDate(date) + ", " + time);

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Network and host checks are combined here, so a host that does not answer also
                // shows the no-internet message.
                if (CommonUtilities.isNetworkAvailable(getActivity()) && CommonUtilities.isHostReachable()) {
                    RequestParams params = new RequestParams();
                    params.put("sAction", bookAction);
                    params.put("sToken", token);
                    params.put("sDate", date);
                    // The booking sends the slot id together with the same date and token as the
                    // fetch.
                    params.put("iSlotId", slotId);
                    new SlotTask(bookAction, params).execute();
                    CommonUtilities.loggedOutFlag = false;
                } else {
                    CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Back to the key-collection screen, which sits under the calendar's back stack entry; its
     * view is rebuilt so it loads the new booking.
     */
    private void backToKeyCollection() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // The immediate pop completes before findFragmentById runs, so the lookup sees the
        // fragment restored under that entry. Inclusive means the named entry and everything above
        // it are removed.
        fm.popBackStackImmediate("ResidentKeyCollectionMainFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment mainFragment = fm.findFragmentById(R.id.frame_container);
        if (mainFragment instanceof ResidentKeyCollectionMainFragment) {
            // Detaching and attaching rebuilds the fragment's view, which loads the data again.
            // Any other fragment in the container is left as it is.
            fm.beginTransaction().detach(mainFragment).attach(mainFragment).commit();
        }
    }

    /**
     * Runs either the slot request or the booking request; the action decides how the reply is
     * read.
     */
    private class SlotTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        /**
         * Prebuilt by the caller for either the fetch or the booking; only the action value tells
         * the two apart here.
         */
        private final RequestParams params;

        SlotTask(String action, RequestParams params) {
            this.action = action;
            this.params = params;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Stored in the shared field so the fragment's own requestParams matches the last
            // request sent.
            requestParams = params;
            response = webService.sendRequest(requestParams);
            // As elsewhere, only the text "true", in any letter case, counts as success.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            // Booking replies are read only for success and error; only a successful fetch parses
            // the data.
            if (success && action.equals(getSlotAction)) {
                try {
                    // The data is expected to be a JSON object whose "SLOT" entry holds the array
                    // of slots.
                    JSONObject schedule = new JSONObject(response.get("data").toString());
                    JSONArray slots = new JSONArray(schedule.getString("SLOT"));
                    // Cleared only once "data" and "SLOT" have parsed, so a failed fetch keeps the
                    // previous list.
                    slotList.clear();
                    for (int i = 0; i < slots.length(); i++) {
                        JSONObject slot = slots.getJSONObject(i);
                        HashMap<String, String> slotMap = new HashMap<>();
                        slotMap.put("id", slot.getString("id"));
                        slotMap.put("startTime", slot.getString("startTime"));
                        slotMap.put("endTime", slot.getString("endTime"));
                        slotMap.put("availableSlot", slot.getString("availableSlot"));
                        slotList.add(slotMap);
                    }
                } catch (JSONException e) {
                    // If a slot is missing a field, the loop stops there and the slots already
                    // added stay in slotList.
                    Log.d(tag, "Fail to catch json data. ");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            // The result is dropped if the fragment has been detached, because the views and
            // resources would no longer be usable.
            if (!isAdded())
                return;

            if (action.equals(getSlotAction)) {
                // A successful fetch with zero slots also shows the no-slots panel.
                if (success && !slotList.isEmpty()) {
                    showSlots();
                } else {
                    // NO_SLOT_AVAILABLE, NO_SCHEDULE_AVAILABLE and CLOSED_TODAY all mean nothing
                    // can be booked on this day.
                    slotListView.setVisibility(View.GONE);
                    noSlotsLayout.setVisibility(View.VISIBLE);
                }
            } else if (success) {
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.txt_kc_appointment_success), false);
                // The message dialog is opened before the navigation runs.
                backToKeyCollection();
            } else {
                String error = response.get("error").toString();
                // These two codes become one localized text; any other error code is shown exactly
                // as the server sent it.
                if (error.equals("PENDING_BOOKING_EXIST") || error.equals("APPROVED_BOOKING_EXIST")) {
                    error = getResources().getString(R.string.txt_kc_booking_exist);
                }
                CommonUtilities.showMessageDialog(getActivity(), error, false);
            }
        }
    }
}
