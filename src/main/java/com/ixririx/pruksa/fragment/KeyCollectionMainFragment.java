/*
 * Lists the approved key collection appointments for a signed-in management user and links to the
 * calendar, the search, the pending list and each appointment. onCreate reads the session token
 * and user type and registers a receiver for the refresh_calendar broadcast, which onDestroy
 * unregisters. onCreateView binds the toolbar and list, then calls loadAppointments with a
 * progress dialog. GetKCAppointmentsTask sends two requests in order on one background thread, the
 * count and settings call and then the APPROVED list, and swaps the new rows into bookingList on
 * the UI thread for AppointmentAdapter. Every click target opens a fragment through openFragment,
 * which hides this one rather than removing it, so it still receives refreshes.
 */
package com.ixririx.pruksa.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Management's key collection screen: the approved appointments still to be served, the number
 * waiting for approval, and the way into the calendar (approve, pending, walk-in booking) and the
 * search. A row opens the appointment (KeyCollectionVisitorFragment).
 */
public class KeyCollectionMainFragment extends Fragment {

    /**
     * Action that returns the pending count and the booking settings.
     */
    private String countAction = "getKCAppointmentCount";
    /**
     * Action that returns the appointment rows, filtered by sStatus.
     */
    private String appointmentsAction = "getKCAppointments";

    /**
     * Shared by both requests of a task; each request assigns a new instance before filling it.
     */
    RequestParams requestParams = new RequestParams();
    HashMap<String, Object> responseMap;
    SessionManager sessionManager;

    /**
     * token goes with every request; userType is handed to prepareNavigation when a row is
     * clicked.
     */
    private String token = "", userType = "";
    /**
     * Company key collection settings handed on to the calendar.
     */
    private String enableBooking = "", advanceBookingDay = "", pendingCount = "0";
    /**
     * Backing list of AppointmentAdapter; it is changed only in onPostExecute, so item-click
     * positions match the rows on screen.
     */
    private ArrayList<HashMap<String, String>> bookingList = new ArrayList<>();

    private ImageButton backButton, calendarButton;
    private EditText searchInput;
    private TextView pendingCountView, noResultMessage;
    private ListView listView;
    private LinearLayout noResultLayout;

    /**
     * Registered on the activity in onCreate and removed in onDestroy, so it keeps working while
     * this fragment is hidden behind a child screen.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Approvals, bookings and status updates made deeper in the flow change this list.
            if (intent.getAction().equals("com.ixririx.pruksa.refresh_calendar")) {
                // false reloads without a progress dialog, so a refresh started from another
                // screen does not put up or dismiss one.
                loadAppointments(false);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");

        // Must stay paired with the unregister in onDestroy, which uses the same activity.
        getActivity().registerReceiver(refreshReceiver, new IntentFilter("com.ixririx.pruksa.refresh_calendar"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(refreshReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        View rootView = inflater.inflate(R.layout.fragment_key_collection_main, container, false);

        View toolbar = rootView.findViewById(R.id.common_toolbar);
        backButton = (ImageButton) toolbar.findViewById(R.id.toolbar_back_btn);
        backButton.setBackgroundResource(R.drawable.icon_action_navigation_previous_item);
        calendarButton = (ImageButton) toolbar.findViewById(R.id.toolbar_icon);
        calendarButton.setBackgroundResource(R.drawable.icn_calendar);
        calendarButton.setVisibility(View.VISIBLE);
        TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        title.setText(getActivity().getString(R.string.txt_key_collection));

        searchInput = (EditText) rootView.findViewById(R.id.edt_input_search);
        pendingCountView = (TextView) rootView.findViewById(R.id.tv_pending_count);
        listView = (ListView) rootView.findViewById(R.id.lv_collection);
        noResultLayout = (LinearLayout) rootView.findViewById(R.id.ll_no_result);
        noResultMessage = (TextView) rootView.findViewById(R.id.tv_no_result_msg);
        // The search box only leads to the search screen, which has its own input.
        searchInput.setFocusable(false);

        // Listeners are set before the first load, so the views respond even if the load fails.
        setListeners();
        loadAppointments(true);

        return rootView;
    }

    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        calendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the settings from the last completed count request; before the first load
                // finishes they are still "".
                Bundle bundle = new Bundle();
                bundle.putString("enableBooking", enableBooking);
                bundle.putString("advanceBookingDay", advanceBookingDay);
                openFragment(new KeyCollectionCalendarFragment(), bundle);
            }
        });

        searchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFragment(new KeyCollectionSearchFragment(), null);
            }
        });

        pendingCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFragment(new KeyCollectionPendingFragment(), null);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CommonUtilities.prepareNavigation(getActivity(), userType);
                Bundle bundle = new Bundle();
                // position indexes bookingList directly, which is valid because the adapter's
                // count and rows come from the same list.
                bundle.putString("bundle_bookingId", bookingList.get(position).get("bookingId"));
                bundle.putString("bundle_residentName", bookingList.get(position).get("residentName"));
                bundle.putString("FRAGMENT_FROM", "KeyCollectionMainFragment");
                openFragment(new KeyCollectionVisitorFragment(), bundle);
            }
        });
    }

    /**
     * add plus hide, instead of replace, keeps this fragment and its views alive, so back pops the
     * child and shows this screen again as it was. A null bundle leaves the fragment without
     * arguments.
     */
    private void openFragment(Fragment fragment, Bundle bundle) {
        if (bundle != null) fragment.setArguments(bundle);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.frame_container, fragment);
        transaction.hide(KeyCollectionMainFragment.this);
        transaction.addToBackStack("KeyCollectionMainFragment");
        transaction.commit();
    }

    /**
     * showProgress is true for the first load and false for broadcast refreshes; when a check
     * fails, any open dialog is dismissed before the message is shown.
     */
    private void loadAppointments(boolean showProgress) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new GetKCAppointmentsTask(showProgress).execute();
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
     * Reads the pending count and booking settings (getKCAppointmentCount), then the approved
     * appointments (getKCAppointments).
     */
    private class GetKCAppointmentsTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The same flag decides both showing and dismissing, so a silent refresh neither opens nor
         * closes the progress dialog.
         */
        private final boolean showProgress;
        WebService webService = new WebService();
        /**
         * Built off the UI thread and copied into bookingList only in onPostExecute, so the
         * adapter's list changes only on the UI thread.
         */
        private final ArrayList<HashMap<String, String>> loadedList = new ArrayList<>();

        GetKCAppointmentsTask(boolean showProgress) {
            this.showProgress = showProgress;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showProgress)
                CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A fresh params object for each request keeps the first call's keys out of the
            // second.
            requestParams = new RequestParams();
            requestParams.put("sAction", countAction);
            requestParams.put("sToken", token);
            responseMap = webService.sendRequest(requestParams);
            Log.d("RESPONSE", String.valueOf(responseMap));
            // If this call fails or its JSON lacks a key, the fields keep their earlier values
            // ("0" and "" at first), and the list request still runs.
            if (Boolean.parseBoolean(responseMap.get("success").toString())) {
                try {
                    JSONObject count = new JSONObject(responseMap.get("data").toString());
                    pendingCount = count.getString("PENDING");
                    enableBooking = count.getString("enableBooking");
                    advanceBookingDay = count.getString("advanceBookingDay");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            requestParams = new RequestParams();
            requestParams.put("sAction", appointmentsAction);
            requestParams.put("sToken", token);
            // Only approved appointments are asked for; the empty keyword is sent as an empty
            // parameter.
            requestParams.put("sStatus", "APPROVED");
            requestParams.put("sKeyword", "");
            responseMap = webService.sendRequest(requestParams);
            Log.d("RESPONSE", String.valueOf(responseMap));

            loadedList.clear();
            boolean success = Boolean.parseBoolean(responseMap.get("success").toString());
            if (success) {
                try {
                    // getString throws on the first missing key and ends the loop, so rows parsed
                    // before it are kept; if the third object lacks "unit", the list holds the
                    // first two.
                    JSONArray dataArray = new JSONArray(responseMap.get("data").toString());
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject data = dataArray.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("bookingId", data.getString("bookingId"));
                        map.put("date", data.getString("date"));
                        map.put("status", data.getString("status"));
                        map.put("residentName", data.getString("residentName"));
                        map.put("unit", data.getString("unit"));
                        loadedList.add(map);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("KeyCollectionMainFragment", "Fail to catch json data. ");
                }
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (showProgress) CommonUtilities.dismissProgressDialog();
            // bookingList is replaced even when the fragment is detached; a failed request leaves
            // loadedList empty, so the list empties and the no-result panel shows.
            bookingList.clear();
            bookingList.addAll(loadedList);
            if (!isAdded()) return;

            // For a PENDING value of "3", the label reads as the txt_pending_approval text
            // followed by " (3)".
            pendingCountView.setText(getResources().getString(R.string.txt_pending_approval) + " (" + pendingCount + ")");
            // A new adapter is set on each load, so the list redraws from the replaced
            // bookingList.
            listView.setAdapter(new AppointmentAdapter());
            // Empty covers both a failed request and a successful reply with no rows.
            if (bookingList.isEmpty()) {
                noResultLayout.setVisibility(View.VISIBLE);
                noResultMessage.setText(getResources().getString(R.string.txt_no_approved));
                listView.setVisibility(View.GONE);
            } else {
                noResultLayout.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Rows in the shared list_item_collections layout; approved rows carry no approve/reject
     * action.
     */
    private class AppointmentAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return bookingList.size();
        }

        @Override
        public Object getItem(int position) {
            return bookingList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Row views are reused when the ListView passes one in; every field is set again
            // below, so no old values are left.
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_collections, parent, false);
            }
            HashMap<String, String> row = bookingList.get(position);
            ((TextView) view.findViewById(R.id.tv_date)).setText(row.get("date"));
            ((TextView) view.findViewById(R.id.tv_block_unit)).setText(row.get("unit"));
            ((TextView) view.findViewById(R.id.tv_name)).setText(row.get("residentName"));
            TextView statusText = (TextView) view.findViewById(R.id.tv_status);
            // Every row is labelled approved, because only APPROVED rows are requested; the row's
            // own status value is not read here.
            statusText.setText(getResources().getString(R.string.txt_approved));
            statusText.setTextColor(getResources().getColor(R.color.status_approve_color));
            // Approved rows have no approve or reject action, so that strip of the shared row
            // layout is hidden.
            view.findViewById(R.id.ll_approve_reject).setVisibility(View.GONE);
            return view;
        }
    }
}
