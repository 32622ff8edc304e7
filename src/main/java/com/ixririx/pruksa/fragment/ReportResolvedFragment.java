/*
 * Shows the resolved-report categories for the signed-in user as a list, each row opening a
 * listing of that category. onCreate reads the session into fields, maps the usertype to a role
 * and registers a refresh receiver on the host activity. onCreateView binds the views and calls
 * loadReports, which the receiver also calls on each refresh broadcast. loadReports checks the
 * network and host, then starts ReqReportTask, which posts getReportsByCategory with type RESOLVED
 * and parses the categories off the UI thread. Its onPostExecute fills the shared reportItems
 * list, shows the total and binds CustomReportAdapter, whose getView lays out and colours each
 * row.
 */
package com.ixririx.pruksa.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.daimajia.swipe.SwipeLayout;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportResolvedFragment extends Fragment {

    private SessionManager sessionManager;
    /**
     * userRole stays "" for any usertype not named in onCreate(), and that empty value is then sent as
     * sUserType.
     */
    private String token = "", userId = "", companyId = "", userType = "", adminRole = "", userRole = "";

    private String fragmentFrom = "";
    /**
     * Read from the FRAGMENT_FROM_ROOT argument and forwarded unchanged under the same key when a
     * row opens ReportListingFragment; null if the arguments lack that key.
     */
    private String fragmentFromRoot = "";

    private ReportResolvedFragment.ReqReportTask reportTask = null;
    /**
     * request, response, isSuccess, the JSON arrays and the parsed strings below are overwritten
     * by each ReqReportTask run in doInBackground, and isSuccess and totalCount are read back on
     * the UI thread in onPostExecute.
     */
    RequestParams request = new RequestParams();
    HashMap<String, Object> response;
    Boolean isSuccess;
    JSONArray dataArray, typeArray;
    /**
     * Built once in onCreate and reused for every load: shown in onPreExecute and dismissed in
     * onPostExecute.
     */
    ProgressDialog progressDialog;
    private ListView reportListView;
    private LinearLayout noReportLayout, descriptionLayout;
    private TextView noReportText, incidentCountText;
    private String typeId, totalCount, typeName, typeStatus, latestReportTime, latestUpdateTime, count;
    /**
     * The adapter is given this same list instance, so replacing its contents in onPostExecute also
     * changes the data the current adapter shows.
     */
    ArrayList<HashMap<String, Object>> reportItems = new ArrayList<>();
    /**
     * Replaced by a new adapter on each successful load; the row click listener reads the tapped
     * row through whichever adapter is current.
     */
    ReportResolvedFragment.CustomReportAdapter reportAdapter;

    /**
     * Unregisters the receiver registered in onCreate(). The two calls must stay paired, because
     * unregistering a receiver that was never registered throws IllegalArgumentException.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.d("ReportResolvedFragment", "DESTROY");
        // Unregister refresh receiver
        getActivity().unregisterReceiver(refreshReceiver);
    }

    /**
     * Matches only the refresh_report_listing action, the same string onReceive checks before
     * reloading.
     */
    private static IntentFilter createRefreshFilter() {

        IntentFilter intentFilter = new IntentFilter();
        // Add actions here:
        intentFilter.addAction("com.ixririx.pruksa.refresh_report_listing");

        return intentFilter;
    }

    /**
     * Stays registered from onCreate until onDestroy, so a broadcast reloads the list also while
     * this fragment is hidden behind a listing opened from it.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("ReportResolvedFragment", "report received: " + intent.getAction());

            // The filter already admits only this action; the check keeps other actions from
            // reloading if more are added to the filter.
            if (intent.getAction().equals("com.ixririx.pruksa.refresh_report_listing")) {
                loadReports();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The views are bound before loadReports because onPostExecute writes to them; a new view
        // on each onCreateView also means a fresh load.
        View rootView = inflater.inflate(R.layout.fragment_report_new, container, false);
        descriptionLayout = (LinearLayout) rootView.findViewById(R.id.ll_description);
        descriptionLayout.setBackgroundColor(Color.parseColor("#e7e7e7")); //light gray
        incidentCountText = (TextView) rootView.findViewById(R.id.tv_incident_count);
        noReportLayout = (LinearLayout) rootView.findViewById(R.id.ll_no_report);
        noReportText = (TextView) rootView.findViewById(R.id.tv_no_report);
        reportListView = (ListView) rootView.findViewById(R.id.lvReport);

        loadReports();

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Called before the session values are read below.
        sessionManager.redirectToLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();

        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        // userType must be non-null: both checks below call equalsIgnoreCase on it and would throw
        // otherwise.
        userType = user.get("usertype");

        if (userType.equalsIgnoreCase("Owner") || userType.equalsIgnoreCase("Staff")) {
            // Set only for Owner or Staff, in any case; every other usertype leaves adminRole as
            // "".
            adminRole = "ADMIN";

        }

        // Case-insensitive mapping to the role sent to the server: for example "resident" or
        // "ResidentOwner" give RESIDENT, and "Committee", "staff", "OWNER" or "community" give
        // ADMIN.
        if (userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")) {
            userRole = "RESIDENT";
        } else if (userType.equalsIgnoreCase("COMMITTEE") || userType.equalsIgnoreCase("STAFF")
                || userType.equalsIgnoreCase("OWNER") || userType.equalsIgnoreCase("COMMUNITY") ) {
            userRole = "ADMIN";
        }

        Bundle bundle = getArguments();

        // Arguments are optional; without them fragmentFrom and fragmentFromRoot keep their ""
        // defaults.
        if(bundle != null)
        {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");

            Log.d("ReportResolvedFragment", "bundle: " + bundle);
        }

        /* CONFIGURE INTENT-FILTER */
        getActivity().registerReceiver(refreshReceiver, createRefreshFilter());
    }

    /**
     * Needs an attached activity, as it is called from onCreateView and from the receiver. When
     * offline or the host is unreachable it starts no task and only shows a message, so any rows
     * already on screen stay as they are.
     */
    public void loadReports() {
        boolean connected = CommonUtilities.isNetworkAvailable(getActivity());

        if (connected) {

            if (CommonUtilities.isHostReachable()) {

                // The task builds its own list and swaps it into reportItems on the UI thread, so
                // rows from an earlier load never show twice.
                new ReportResolvedFragment.ReqReportTask(token, userRole).execute();
                // Cleared only on the path that actually starts a request.
                CommonUtilities.loggedOutFlag = false;

            } else {
                // Dismisses the dialog held by CommonUtilities, not this fragment's
                // progressDialog, which is shown only once a task starts.
                CommonUtilities.dismissProgressDialog();
                String title = getResources().getString(R.string.lost_connection_to_host);

                CommonUtilities.showMessageDialog(getActivity(), title, false);
            }

        } else {
            CommonUtilities.dismissProgressDialog();
            String title = getResources().getString(R.string.no_internet_connection);

            CommonUtilities.showMessageDialog(getActivity(), title, false);
        }
    }

    /**
     * Sends getReportsByCategory off the UI thread and builds the rows in doInBackground. They are
     * copied into reportItems and bound to the list afterwards, in onPostExecute.
     */
    public class ReqReportTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Each task holds its own WebService and its own loadedItems, so a new task starts from an
         * empty row list.
         */
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String userType;
        private final String type;
        /**
         * Filled only in doInBackground and read only in onPostExecute, which runs after it, so
         * the two threads never use it at once.
         */
        private final ArrayList<HashMap<String, Object>> loadedItems = new ArrayList<>();

        /**
         * The second argument receives the fragment's userRole, not its raw usertype; type is
         * fixed to RESOLVED.
         */
        ReqReportTask(String token, String userType) {

            action = "getReportsByCategory";
            this.token = token;
            this.userType = userType;
            this.type = "RESOLVED";
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            request = new RequestParams();
            request.put("sAction", action);
            request.put("sToken", this.token);
            request.put("sUserType", this.userType);
            request.put("sType", this.type);

            response = webService.sendRequest(request);
            // parseBoolean is true only for the text "true" in any case; "TRUE" gives true, while
            // "1" or "yes" give false and skip parsing, so the no-report message is shown.
            isSuccess = Boolean.parseBoolean(response.get("success").toString());

            //checking response success.
            //Skip the json parsing if no data is found.

            try {
                if (isSuccess) {
                    // Only the first element of data is used; an empty data array makes
                    // getJSONObject(0) throw JSONException, which ends in the no-report message.
                    dataArray = new JSONArray(response.get("data").toString());
                    JSONObject mainData = dataArray.getJSONObject(0);

                    //obj inside data array
                    totalCount = mainData.getString("total");
                    // The value is re-parsed from its string form, so it may arrive as a JSON
                    // array or as a string holding one.
                    typeArray = new JSONArray(mainData.get("type").toString());

                    // An empty type array still counts as success: the total is shown over an
                    // empty list instead of the no-report message.
                    for (int x = 0; x < typeArray.length(); x++) {

                        JSONObject content = typeArray.getJSONObject(x);

                        // getString throws JSONException when a key is missing. Maps already added
                        // are dropped, and the catch below shows the no-report message.
                        typeId = content.getString("typeId");
                        typeName = content.getString("typeName");
                        typeStatus = content.getString("typeStatus");
                        latestReportTime = content.getString("latestReportTime");
                        latestUpdateTime = content.getString("latestUpdateTime");
                        count = content.getString("count");

                        // Each row map holds exactly these six string keys, which getView and the
                        // row click listener read back.
                        HashMap<String, Object> map = new HashMap<String, Object>();

                        map.put("typeId", typeId);
                        map.put("typeName", typeName);
                        map.put("typeStatus", typeStatus);
                        map.put("latestReportTime", latestReportTime);
                        map.put("latestUpdateTime", latestUpdateTime);
                        map.put("count", count);



                        loadedItems.add(map);
                    }
                }
            }catch (JSONException e) {
                isSuccess = false;
                Log.e("ReportResolvedFragment", action + " Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
            } catch (NullPointerException e){
                isSuccess = false;
                Log.e("ReportResolvedFragment", "Webservice "+action+" returns null. Error: "+e);
            }
            // onPostExecute reads the isSuccess field, which holds this same value.
            return isSuccess;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Not cancellable, so the user cannot dismiss it while the request runs;
            // setContentView follows show() and replaces the dialog's own content with the loading
            // layout.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(android.graphics.Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            reportTask = null;

            // When the fragment is no longer attached, nothing is shown, since getResources and
            // getActivity need a host.
            if (isAdded()) {
                progressDialog.dismiss();

                if (isSuccess) {
                    // reportItems is the instance the adapter is given, so clearing before adding
                    // replaces the rows of an earlier load instead of appending to them.
                    reportItems.clear();
                    reportItems.addAll(loadedItems);
                    descriptionLayout.setVisibility(View.VISIBLE);
                    String incidentTotal = getResources().getString(R.string.txt_total_resolved_report);
                    // For example, the label followed by a space and "12" when the server sent a
                    // total of 12.
                    incidentCountText.setText(incidentTotal + " " +
                            totalCount);
                    noReportLayout.setVisibility(View.GONE);
                    reportListView.setVisibility(View.VISIBLE);

                    try {
                        // The empty from and to arrays leave SimpleAdapter binding nothing itself;
                        // getView in CustomReportAdapter fills every row.
                        reportAdapter = new CustomReportAdapter(getActivity(),
                                reportItems,
                                R.layout.list_group_common,
                                new String[0],
                                new int[0]);

                        reportListView.setAdapter(reportAdapter);

                        reportListView.setTextFilterEnabled(true);
                        reportAdapter.notifyDataSetChanged();

                        reportListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                                // The qualified name picks the fragment's raw usertype;
                                // unqualified, userType would resolve to the task's field, which
                                // holds userRole.
                                CommonUtilities.prepareNavigation(getActivity(), ReportResolvedFragment.this.userType);

                                // i is the tapped position, read through the current adapter, so
                                // it maps to the same row map that getView bound.
                                HashMap<String, Object> selectedItem = (HashMap<String, Object>) reportAdapter.getItem(i);

                                String selectedTypeId = (String) selectedItem.get("typeId");
                                String selectedTypeName = (String) selectedItem.get("typeName");
                                String selectedTypeStatus = (String) selectedItem.get("typeStatus");
                                String selectedLatestReportTime = (String) selectedItem.get("latestReportTime");
                                String selectedLatestUpdateTime = (String) selectedItem.get("latestUpdateTime");
                                String selectedCount = (String) selectedItem.get("count");

                                Bundle bundle = new Bundle();
                                Fragment reportListingFragment = new ReportListingFragment();

                                bundle.putString("typeId", selectedTypeId);
                                bundle.putString("typeName", selectedTypeName);
                                bundle.putString("typeStatus", selectedTypeStatus);
                                bundle.putString("latestReportTime", selectedLatestReportTime);
                                bundle.putString("latestUpdateTime", selectedLatestUpdateTime);
                                bundle.putString("count", selectedCount);
                                // FRAGMENT_FROM names this fragment as the caller, and type
                                // RESOLVED matches the category filter this list was loaded with.
                                bundle.putString("FRAGMENT_FROM", "ReportResolvedFragment");
                                bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                                bundle.putString("type", "RESOLVED");

                                reportListingFragment.setArguments(bundle);

                                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                                // Hiding and adding instead of replacing keeps this fragment and
                                // its rows alive underneath; the back-stack entry lets Back return
                                // to them.
                                ft.hide(ReportResolvedFragment.this);
                                ft.add(R.id.frame_container, reportListingFragment);
                                ft.addToBackStack("ReportResolvedFragment");
                                ft.commit();
                            }
                        });

                    } catch (Exception e) {
                        Log.e("ReportResolvedFragment", "Error :" + e.getMessage());
                    }
                } else {
                    // Covers a false success flag, a parse error and a missing data key alike.
                    descriptionLayout.setVisibility(View.GONE);
                    reportListView.setVisibility(View.GONE);
                    noReportLayout.setVisibility(View.VISIBLE);

                    String noReportString = getResources().getString(R.string.txt_no_resolved_incident_report_msg);
                    noReportText.setText(noReportString);
                }
            }
        }
    }

    /**
     * Binds the row maps built by ReqReportTask into list_single_report_new rows; all binding is
     * done here, not by SimpleAdapter's from and to mapping.
     */
    public class CustomReportAdapter extends SimpleAdapter implements Filterable {

        private Context context;
        private ArrayList<HashMap<String, Object>> items = new ArrayList<>();
        public LayoutInflater inflater = null;
        private ArrayList<ProgressBar> progressBars = new ArrayList<>();

        public CustomReportAdapter(Context context, List<? extends Map<String, ?>> contacts, int resource, String[] from, int[] to) {

            super(context, contacts, resource, from, to);

            this.context = context;
            // The list passed in must be an ArrayList of HashMap or this cast throws; the fragment
            // always passes reportItems.
            this.items = (ArrayList<HashMap<String, Object>>) contacts;

            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Log.d("ReportResolvedFragment", "reportList: " + items);
        }

        @Override
        public View getView(int position, View viewGroup, ViewGroup parent) {

            // viewGroup is the recycled row view; when it is null a row is inflated and its child
            // views are cached in a ViewHolder stored as the tag.
            ViewHolder viewHolder;
            String typeName, typeStatus, latestReportTime, latestUpdateTime, count;

            try {
                if (viewGroup == null) {
                    viewGroup = inflater.inflate(R.layout.list_single_report_new, null);

                    viewHolder = new ViewHolder();

                    viewHolder.photoProgress = (ProgressBar) viewGroup.findViewById(R.id.pb_photo);
                    viewHolder.titleView = (TextView) viewGroup.findViewById(R.id.tv_report_title);
                    // Captured from the freshly inflated title so a recycled row can be reset to
                    // the layout colour after a coloured status.
                    viewHolder.titleColors = viewHolder.titleView.getTextColors();
                    viewHolder.latestReportView = (TextView) viewGroup.findViewById(R.id.tv_latest_date);
                    viewHolder.latestUpdateView = (TextView) viewGroup.findViewById(R.id.tv_latest_update);
                    viewHolder.countView = (TextView) viewGroup.findViewById(R.id.tv_count);
                    viewHolder.countView.setTextColor(Color.parseColor("#666666"));

                    viewHolder.swipeLayout = (SwipeLayout) viewGroup.findViewById(R.id.sl_reveal);
                    // Swiping is turned off, so rows behave as plain list items.
                    viewHolder.swipeLayout.setSwipeEnabled(false);

                    viewGroup.setTag(viewHolder);

                } else {
                    viewHolder = (ViewHolder) viewGroup.getTag();
                }

                HashMap<String, Object> data = (HashMap<String, Object>) getItem(position);

                typeName = (String) data.get("typeName");
                typeStatus = (String) data.get("typeStatus");
                latestReportTime = (String) data.get("latestReportTime");
                latestUpdateTime = (String) data.get("latestUpdateTime");
                count = (String) data.get("count");

                viewHolder.titleView.setText(typeName);

                // A status other than HIGH, MEDIUM or LOW restores the layout's own title colour.
                if (typeStatus.equalsIgnoreCase("HIGH")) {
                    viewHolder.titleView.setTextColor(Color.parseColor("#f00000")); //red color
                } else if (typeStatus.equalsIgnoreCase("MEDIUM")) {
                    viewHolder.titleView.setTextColor(Color.parseColor("#f8ae0d")); //yellow color
                } else if (typeStatus.equalsIgnoreCase("LOW")) {
                    viewHolder.titleView.setTextColor(Color.parseColor("#31d912")); //green color
                } else {
                    viewHolder.titleView.setTextColor(viewHolder.titleColors);
                }

                // getString turns a JSON null into the text "null", so both that text and "" show
                // "-" after the label; any other value is passed through formatDateTime.
                if (!latestReportTime.equalsIgnoreCase("null") && !latestReportTime.equalsIgnoreCase("")) {
                    viewHolder.latestReportView.setText(getResources().getString(R.string.txt_latest_report) + " " +
                            CommonUtilities.formatDateTime(latestReportTime));
                } else {
                    viewHolder.latestReportView.setText(getResources().getString(R.string.txt_latest_report) + " " + "-");
                }

                if (!latestUpdateTime.equalsIgnoreCase("null") && !latestUpdateTime.equalsIgnoreCase("")) {
                    viewHolder.latestUpdateView.setText(getResources().getString(R.string.txt_latest_update) + " " +
                            CommonUtilities.formatDateTime(latestUpdateTime));
                } else {
                    viewHolder.latestUpdateView.setText(getResources().getString(R.string.txt_latest_update) + " " + "-");
                }

                viewHolder.countView.setText(count);

            } catch (Exception e) {
                Log.e("CustomReportAdapter", "Error :" + e.getMessage());
            }

            return viewGroup;
        }

        /**
         * Caches a row's child views and its default title colours, so recycling a row needs no
         * further findViewById calls.
         */
        private class ViewHolder {
            ProgressBar photoProgress;
            TextView titleView, latestReportView, latestUpdateView, countView;
            ColorStateList titleColors;
            SwipeLayout swipeLayout;
        }
    }
}
