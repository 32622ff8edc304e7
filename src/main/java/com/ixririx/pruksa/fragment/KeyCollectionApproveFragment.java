/*
 * Lists the key-collection time slots for one day together with the bookings in each, as an
 * expandable list. onCreate reads the session token and the date argument, and onCreateView shows
 * that date in the toolbar, wires the back and pull-to-refresh controls and starts the fetch.
 * GetApprovedTask sends the action, token and date to the web service off the main thread and
 * flattens the reply into the shared slotGroups and slotChildren collections. onPostExecute then
 * builds the adapter from those collections. Tapping a booking row opens
 * KeyCollectionVisitorFragment on top of this one, and pull-to-refresh clears both collections
 * before fetching again.
 */
package com.ixririx.pruksa.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.adapter.CustomApproveExpandAdapter;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyCollectionApproveFragment extends Fragment {

    /**
     * The "data" array of the last successful reply; it is filled in the background and read in
     * onPostExecute.
     */
    JSONArray approvedSlots;
    /**
     * Written by doInBackground, forced to false on a JSON error, and read in onPostExecute to
     * decide whether to build the list.
     */
    Boolean success;
    HashMap<String, Object> approvedData;
    private ImageButton backButton;
    private String date;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Sent as sAction; the task parses the reply only when its own action equals this value.
     */
    private String approvalAction = "getApprovedKCAppointments";
    /**
     * Replaced with a fresh instance at the start of each background run, so parameters from an
     * earlier request do not carry over.
     */
    RequestParams requestParams = new RequestParams();
    private ExpandableListView slotListView;
    private String token = "";
    private String userId = "";
    private String companyId = "";
    private String userType = "";
    Fragment visitorFragment = null;
    private SessionManager sessionManager;
    private ArrayList<HashMap<String, Object>> approvedList = new ArrayList<>();
    /**
     * One map per slot, in reply order, so group position i is slotGroups.get(i). The task appends
     * to it and never clears it; only refresh does.
     */
    ArrayList<HashMap<String, String>> slotGroups = new ArrayList<>();
    /**
     * Children per slot, keyed by slot id rather than by position. Index 0 is always a summary
     * row, followed by the bookings or a single empty placeholder. If two slots share an id, the
     * later list replaces the earlier one.
     */
    HashMap<String, ArrayList<HashMap<String, String>>> slotChildren = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());

        sessionManager.redirectToLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        // These values come from the session after redirectToLogin has been called; only token is
        // used later, to sign the request.
        userType = user.get("usertype");

        Bundle bundle = getArguments();

        if (bundle != null) {
            // Expected in "yyyy-MM-dd" form; the same string is parsed for the toolbar and sent
            // unchanged as sDate.
            date = bundle.getString("bundle_date");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

        View v = inflater.inflate(R.layout.fragment_key_collection_approved, container, false);
        View toolbarView = v.findViewById(R.id.common_toolbar);
        backButton = (ImageButton) toolbarView.findViewById(R.id.toolbar_back_btn);
        backButton.setBackgroundResource(R.drawable.icon_action_navigation_previous_item);
        //show the date in the toolbar title
        TextView toolbarDate = (TextView) toolbarView.findViewById(R.id.toolbar_title);
        DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
        // The date is shown with the day, the full English month name and the year, then
        // upper-cased. Locale.ENGLISH fixes the month names whatever language the device uses.
        DateFormat outputFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH);
        Date dateStr = null;
        try {
            dateStr = inputFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String dateDisplay = outputFormat.format(dateStr);
        toolbarDate.setText(dateDisplay.toUpperCase());

        // Views must be bound before the fetch and the refresh handler start, because
        // onPostExecute and the listener use slotListView and refreshLayout.
        bindViews(v);
        setupBackButton();
        fetchApprovedSlots();
        setupRefresh();

        return v;
    }

    private void bindViews(View v) {
        slotListView = (ExpandableListView) v.findViewById(R.id.elv_approve);
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.srl_refresh);
    }

    /**
     * Starts the task only when a network is available and the host answers; otherwise it
     * dismisses any open progress dialog and shows the matching error message instead.
     */
    private void fetchApprovedSlots() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                GetApprovedTask approvedTask = new GetApprovedTask(approvalAction, token, date);
                approvedTask.execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String errMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errMsg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String errMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errMsg, false);
        }

    }

    /**
     * Copies action, token and date when it is created, so the request uses the values current
     * when the fetch started. Its results go into the enclosing fragment's fields.
     */
    public class GetApprovedTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String date;

        GetApprovedTask(String aAction, String aToken, String aDate) {
            super();
            action = aAction;
            token = aToken;
            date = aDate;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // This dialog is dismissed in onPostExecute, but only while the fragment is still
            // attached.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {

            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sDate", date);
            approvedData = webService.sendRequest(requestParams);
            // Boolean.parseBoolean is true only for "true", ignoring case; any other text makes
            // success false and nothing is parsed.
            success = (Boolean.parseBoolean(approvedData.get("success").toString()));
            Log.d("RESPONSE", String.valueOf(approvedData));

            if (success) {

                try {

                    if (action.equals(approvalAction)) {

                        approvedSlots = new JSONArray(approvedData.get("data").toString());

                        for (int i = 0; i < approvedSlots.length(); i++) {
                            HashMap<String, String> map = new HashMap<>();

                            JSONObject jsonObject = approvedSlots.getJSONObject(i);
                            // SLOT holds a JSON object encoded as a string, so it needs a second
                            // parse into slotData.
                            String slot = jsonObject.getString("SLOT");

                            JSONObject slotData = new JSONObject(slot);
                            String id = slotData.getString("id");
                            String time = slotData.getString("time");
                            String totalBookAvailable = slotData.getString("totalBookAvailable");
                            String totalBooked = slotData.getString("totalBooked");
                            String adminInCharge = slotData.getString("adminInCharge");

                            map.put("id", id);
                            map.put("time", time);
                            map.put("totalBookAvailable", totalBookAvailable);
                            map.put("totalBooked", totalBooked);
                            map.put("adminInCharge", adminInCharge);

                            slotGroups.add(map);

                            // The summary row is built first so that it always sits at child index
                            // 0, ahead of any booking.
                            ArrayList<HashMap<String, String>> list = new ArrayList<>();

                            HashMap<String, String> map2 = new HashMap<>();
                            map2.put("totalBooked", totalBooked);
                            map2.put("totalBookAvailable", totalBookAvailable);
                            map2.put("adminInCharge", adminInCharge);
                            list.add(map2);

                            String booking = jsonObject.getString("BOOKINGS");

                            // BOOKINGS is read with getString, so a JSON null comes back as the
                            // text "null"; both that and an empty string take the placeholder
                            // branch.
                            if (!booking.equals("null") && !TextUtils.isEmpty(booking)) {
                                JSONArray bookingArray = new JSONArray(booking);
                                for (int j = 0; j < bookingArray.length(); j++) {
                                    JSONObject bookingObject = bookingArray.getJSONObject(j);
                                    String bookingId = bookingObject.getString("bookingId");
                                    String residentName = bookingObject.getString("residentName");
                                    String residentMobile = bookingObject.getString("residentMobile");
                                    String unit = bookingObject.getString("unit");

                                    HashMap<String, String> map3 = new HashMap<>();
                                    map3.put("bookingId", bookingId);
                                    map3.put("residentName", residentName);
                                    map3.put("residentMobile", residentMobile);
                                    map3.put("unit", unit);
                                    // A slot with two bookings ends up with the children [summary,
                                    // booking1, booking2].
                                    list.add(map3);
                                }
                                slotChildren.put(id, list);
                            } else {
                                // With no bookings the slot gets [summary, placeholder]. The
                                // placeholder's empty bookingId makes the click handler ignore it,
                                // and position records the slot's index i.
                                HashMap<String, String> map3 = new HashMap<>();
                                map3.put("bookingId", "");
                                map3.put("residentName", "");
                                map3.put("residentMobile", "");
                                map3.put("unit", "");
                                map3.put("position", String.valueOf(i));
                                list.add(map3);
                                slotChildren.put(id, list);
                            }
                            Log.d("KeyCollectionApproveFragment", "running listtier2: " + slotChildren);

                        }
                    }
                } catch (JSONException e) {
                    // Marking the run as failed stops onPostExecute from building the list; any
                    // slots added before the bad element stay in the collections until a refresh
                    // clears them.
                    success = false;
                    e.printStackTrace();
                    Log.d("KeyCollectionApproveFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("KeyCollectionApproveFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Skips all UI work if the fragment has been detached while the request ran.
            if (isAdded()) {
                CommonUtilities.dismissProgressDialog();

                if (success) {
                    Log.d("KeyCollectionApproveFragment", "onPostExecute: " + String.valueOf(approvedSlots.length()));
                    try {
                        if (getActivity() != null) {
                            Log.d("KeyCollectionApproveFragment", "listier1: " + slotGroups);
                            Log.d("KeyCollectionApproveFragment", "listtier2: " + slotChildren);

                            CustomApproveExpandAdapter adapter = new CustomApproveExpandAdapter(getActivity(), slotGroups, slotChildren);
                            slotListView.setAdapter(adapter);
                            // Single choice mode is set and the first slot is expanded as soon as
                            // the list appears; any exception here is caught and logged below.
                            slotListView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
                            slotListView.expandGroup(0);
                            slotListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                                @Override
                                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                                    // Child 0 is the summary row, so only later positions are
                                    // looked up. The placeholder is then skipped by its empty
                                    // bookingId. Returning true consumes every child click,
                                    // including the ignored ones.
                                    if (childPosition > 0) {
                                        String slotId = slotGroups.get(groupPosition).get("id");
                                        HashMap<String, String> bookingChild = slotChildren.get(slotId).get(childPosition);
                                        if (!TextUtils.isEmpty(bookingChild.get("bookingId"))) {
                                            openBooking(bookingChild);
                                        }
                                    }
                                    return true;
                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.e("KeyCollectionApproveFragment", "onPostExecute:  Error:" + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Passes the booking id and resident name to KeyCollectionVisitorFragment and marks this
     * fragment as the source.
     */
    public void openBooking(HashMap<String, String> booking) {
        String bookingId = booking.get("bookingId");
        String residentName = booking.get("residentName");
        visitorFragment = new KeyCollectionVisitorFragment();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Bundle bundle = new Bundle();
        bundle.putString("bundle_bookingId", bookingId);
        bundle.putString("bundle_residentName", residentName);
        bundle.putString("FRAGMENT_FROM", "KeyCollectionApproveFragment");
        visitorFragment.setArguments(bundle);

        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Adding the new fragment and hiding this one, rather than replacing it, keeps this
        // fragment's view and loaded list; popping the back stack shows it again without a new
        // fetch.
        ft.add(R.id.frame_container, visitorFragment);
        ft.hide(this);
        ft.addToBackStack("KeyCollectionApproveFragment");
        ft.commit();
    }

    /**
     * Clearing the adapter and both collections before the fetch matters, because the task appends
     * to them: without it, refreshed slots would be added after the old ones.
     */
    private void setupRefresh() {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isHostReachable()) {
                        refreshLayout.setRefreshing(true);
                        slotListView.setAdapter((ExpandableListAdapter) null);
                        slotGroups.clear();
                        slotChildren.clear();
                        fetchApprovedSlots();
                        CommonUtilities.loggedOutFlag = false;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String errMsg = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), errMsg, false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String errMsg = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), errMsg, false);
                }
                // Runs as soon as the task has been started, not when data arrives, so the swipe
                // spinner stops at once and the task's progress dialog covers the wait.
                refreshLayout.setRefreshing(false);
            }
        });
    }

    private void setupBackButton() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops the top back-stack entry, which returns to the caller when this fragment
                // was added with addToBackStack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }
}
