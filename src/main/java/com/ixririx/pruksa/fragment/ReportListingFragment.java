/*
 * Shows the reports for one incident type in an expandable list with up to two groups, fetches
 * them from the web service, and opens a detail fragment when a row is tapped. onCreate reads the
 * session user and the fragment arguments, derives the role sent to the server, and registers a
 * broadcast receiver. onCreateView builds the views, wires the listeners and calls loadReports.
 * loadReports, searchReports and the refresh broadcast each start a GetReportListing task. That
 * task's background step fills the fragment's shared group and child collections, and its UI step
 * wraps them in a new ReportListingAdapter. Tapping a child hides this fragment and adds
 * ReportDetailFragmentNew on the back stack.
 */
package com.ixririx.pruksa.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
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

public class ReportListingFragment extends Fragment {

    // LOG
    private final String logTag = "ReportListingFragment";

    private ImageButton backButton;
    private TextView titleText;

    private LinearLayout visitorView;
    private LinearLayout noReportView;
    private ExpandableListView reportListView;
    private ReportListingAdapter reportAdapter;
    private EditText searchInput;

    /**
     * Shared by every GetReportListing run: shown in onPreExecute with a custom layout and
     * dismissed in onPostExecute.
     */
    ProgressDialog progressDialog;
    /**
     * Written by doInBackground on the worker thread. onPostExecute reads the success field rather
     * than its result parameter, so both must come from the same run.
     */
    HashMap<String, Object> response;
    Boolean success;
    private SessionManager sessionManager;
    /**
     * Filled from the session in onCreate. token and userRole go into each request, and userRole
     * stays empty when the session type matches none of the listed types.
     */
    private String token = "", userId = "", userName = "", userType = "", userRole = "", condoId, companyId, userPhoto;
    /**
     * Taken from the fragment arguments. typeId and type go into each request and are passed on to
     * the detail fragment, and typeName is the title and also switches the child row text format.
     * Without arguments, typeId, type and typeName stay null while the three origin strings keep
     * their empty defaults.
     */
    private String typeId, type, typeName, fragmentFrom = "", fragmentBefore = "", fragmentFromRoot = "";
    private boolean isStaff;

    /**
     * Scratch values overwritten for each report parsed in doInBackground.
     */
    JSONArray reportData, myReportsJson, otherReportsJson;
    private String myReportId, myCaseId, myIncidentName, myLocationRemark, myLocation, myReportStatus, myResolvedTime, myCreatedTime;
    private String otherReportId, otherCaseId, otherIncidentName, otherLocationRemark, otherLocation, otherReportStatus, otherResolvedTime, otherCreatedTime;

    RequestParams requestParams = new RequestParams();
    /**
     * Result of the latest fetch. reportGroups lists the group headers in display order,
     * reportChildren maps each header title to its rows, and myReports and otherReports are those
     * row lists. doInBackground replaces all four with new objects on each run, so an adapter
     * built from an earlier run keeps its own lists.
     */
    ArrayList<HashMap<String, Object>> myReports = new ArrayList<HashMap<String, Object>>();
    ArrayList<HashMap<String, Object>> otherReports = new ArrayList<HashMap<String, Object>>();
    ArrayList<HashMap<String, Object>> reportGroups = new ArrayList<HashMap<String, Object>>();
    HashMap<String, ArrayList<HashMap<String, Object>>> reportChildren = new HashMap<String, ArrayList<HashMap<String, Object>>>();
    private GetReportListing reportTask = null;
    boolean searchSubmitted;

    /**
     * Builds the filter for the single refresh action that the receiver below reacts to.
     */
    private static IntentFilter createRefreshFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.ixririx.pruksa.refresh_report_listing");
        return filter;
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so a refresh broadcast reloads the
     * list for the whole fragment lifetime, including while it is hidden behind the detail
     * fragment.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            Log.d(logTag, "report received: " + intent.getAction());

            // Only the refresh action triggers a reload, and that reload uses an empty keyword, so
            // any shown search results are replaced by the full list.
            if (intent.getAction().equals("com.ixririx.pruksa.refresh_report_listing")) {

                loadReports();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(logTag, "DESTROY");
        // Pairs with registerReceiver in onCreate. Unregistering a receiver that is not registered
        // throws IllegalArgumentException, so the two calls must stay balanced.
        getActivity().unregisterReceiver(refreshReceiver);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once per fragment and reused by each task run.
        progressDialog = new ProgressDialog(getActivity());
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();

        // get user data from session
        final HashMap<String, String> user = sessionManager.getUserDetails();

        // Missing keys give null. userType is dereferenced right below, so the session must hold a
        // usertype.
        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        userName = user.get("username");
        condoId = user.get("condoid");
        companyId = user.get("companyid");
        userPhoto = user.get("userphoto");

        // Matching is case-insensitive, so "staff" or "OWNER" both set isStaff.
        if (userType.equalsIgnoreCase("Owner") || userType.equalsIgnoreCase("Staff")) {
            isStaff = true;
        } else {
            isStaff = false;
        }

        // RESIDENTOWNER counts as a resident
        if (userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")) {
            userRole = "RESIDENT";
        } else if (userType.equalsIgnoreCase("COMMITTEE") || userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER") || userType.equalsIgnoreCase("COMMUNITY")) {
            userRole = "ADMIN";
        }

        // getString returns null for absent keys, so a bundle without FRAGMENT_FROM replaces the
        // empty default with null.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            typeId = bundle.getString("typeId");
            type = bundle.getString("type");
            typeName = bundle.getString("typeName");
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            fragmentBefore = bundle.getString("fragment_before");
            fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");

            Log.d(logTag, "bundle: " + bundle);
        }

        // Registered on the activity rather than the fragment, so onDestroy must remove it through
        // the same activity.
        getActivity().registerReceiver(refreshReceiver, createRefreshFilter());

    }

    /**
     * Converts density-independent pixels to whole pixels, rounding to nearest by adding 0.5
     * before truncation. For example, 40 dp at density 2.0 gives 80.5, returned as 80, and 10 dp
     * at 1.5 gives 15.5, returned as 15.
     */
    public int dpToPx(float dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return (int) (dp * displayMetrics.density + 0.5f);
    }

    @Override
    public View onCreateView(LayoutInflater inflateView, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching. The host activity must be an AppCompatActivity with a
        // support action bar; the bar is hidden next and shown again by the back button.
        View rootView = inflateView.inflate(R.layout.fragment_report_listing_new, container, false);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

        // initViews must run before setListeners, which dereferences the views it finds.
        // loadReports then starts the first fetch, whose result is applied to those same views in
        // onPostExecute.
        initViews(rootView);

        setListeners();

        loadReports();

        return rootView;
    }

    public void initViews(View view) {

        backButton = (ImageButton) view.findViewById(R.id.ib_navigate_back);

        titleText = (TextView) view.findViewById(R.id.tv_title);
        // typeName comes from the arguments read in onCreate, which runs before onCreateView.
        titleText.setText(typeName);

        searchInput = (EditText) view.findViewById(R.id.edt_input_search);
        noReportView = (LinearLayout) view.findViewById(R.id.ll_no_report);
        visitorView = (LinearLayout) view.findViewById(R.id.ll_visitor);
        reportListView = (ExpandableListView) view.findViewById(R.id.lv_report);
    }

    public void hideKeyboard(View view) {
        //This will hide the keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the given view's window token, so any view attached to this window works.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Starts an unfiltered fetch with an empty keyword after checking connectivity. On failure it
     * dismisses the CommonUtilities progress dialog and shows a message dialog instead, leaving
     * the current list unchanged.
     */
    public void loadReports() {

        String errorReports = "";

        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            // Host reachability is checked only after the network check passes, which gives two
            // distinct error messages.
            if (CommonUtilities.isHostReachable()) {

                // Each call starts a new task. Its results replace the fragment's shared lists
                // and, on the UI thread, the list adapter.
                new GetReportListing(token, typeId, userRole, type, "").execute();                // Load reports task

                // Reset the flag
                CommonUtilities.refreshRequired = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                errorReports = getResources().getString(R.string.lost_connection_to_host);

                // Display error message on the screen
                CommonUtilities.showMessageDialog(getActivity(), errorReports, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            errorReports = getResources().getString(R.string.no_internet_connection);

            // Display error message on the screen
            CommonUtilities.showMessageDialog(getActivity(), errorReports, false);
        }
    }

    /**
     * Same flow as loadReports but sends the current text of the search field as sKeyword. An
     * empty field gives the same request as loadReports.
     */
    public void searchReports() {

        String searchKeyword = searchInput.getText().toString();
        String errorReports = "";

        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isHostReachable()) {

                new GetReportListing(token, typeId, userRole, type, searchKeyword).execute();                // Load reports task

                // Reset the flag
                CommonUtilities.refreshRequired = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                errorReports = getResources().getString(R.string.lost_connection_to_host);

                // Display error message on the screen
                CommonUtilities.showMessageDialog(getActivity(), errorReports, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            errorReports = getResources().getString(R.string.no_internet_connection);

            // Display error message on the screen
            CommonUtilities.showMessageDialog(getActivity(), errorReports, false);
        }
    }

    /**
     * Requires initViews to have run, since every listener is set on a view it assigned.
     */
    public void setListeners() {

        // OnClick back button
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Pops the top back-stack entry of the activity's fragment manager and shows the
                // action bar that was hidden in onCreateView.
                getActivity().getSupportFragmentManager().popBackStack();

                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
            }
        });

        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Hiding only on focus loss leaves the keyboard up while the field is being
                // edited.
                if (!hasFocus) {
                    // Hide keyboard
                    hideKeyboard(v);
                }
            }
        });

        // Search when the enter key is pressed
        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    if (keyCode != KeyEvent.KEYCODE_ENTER) return true;

                    searchSubmitted = true;

                    // Load data from server
                    searchReports();

                    // Hide keyboard
                    hideKeyboard(v);

                    // Consuming the enter key-down keeps the field from handling it. Key-up and
                    // every other key return false and reach the field normally.
                    return true;
                }
                return false;
            }
        });

        // Hide the keyboard when the user touches the screen outside the search field
        visitorView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // v is visitorView itself, so the keyboard is hidden only when that layout holds
                // focus. Returning false leaves the touch to the view's normal handling.
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        // Hide the keyboard when the user scrolls the listview
        reportListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Runs on every scroll state change, including the return to idle, so the keyboard
                // is hidden as soon as a scroll starts.
                hideKeyboard(view);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

    }


    /**
     * Presents reportGroups as group headers and reportChildren as their rows, finding a group's
     * rows by its groupTitle string. A new instance is built in every successful onPostExecute, so
     * its child view cache never outlives one result set.
     */
    public class ReportListingAdapter extends BaseExpandableListAdapter {

        private Activity activity;
        private ArrayList<HashMap<String, Object>> groups;
        private HashMap<String, ArrayList<HashMap<String, Object>>> childrenByGroup;
        private LayoutInflater inflater = null;
        private HashMap<String, ProgressBar> progressBars = new HashMap<String, ProgressBar>();

        private final int EMPTY_STATE_SET[] = {};
        private final int EXPANDED_STATE_SET[] = {android.R.attr.state_expanded};
        private final int[][] GROUP_STATE_SETS = {EMPTY_STATE_SET, // 0
                EXPANDED_STATE_SET // 1
        };

        // Internal Variables
        HashMap<String, View> childViews = new HashMap<String, View>();

        /**
         * Keeps the lists passed in by reference. The inflater is obtained only when an activity
         * is given.
         */
        public ReportListingAdapter(Activity a, ArrayList<HashMap<String, Object>> parentlist, HashMap<String, ArrayList<HashMap<String, Object>>> listDataChild) {

            groups = parentlist;
            childrenByGroup = listDataChild;
            activity = a;

            if (activity != null) {
                inflater = (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            Log.d(logTag, "parentlist: " + groups + " childlist: " + childrenByGroup);
        }

        //  ================================================================================================
//  ChildItems Logics
//  ================================================================================================
//  getChild method will return the report for a particular group/master item
//  ================================================================================================
        @Override
        public HashMap<String, Object> getChild(int groupPosition, int childPosition) {
            // Resolves the row through the group's title. For example, a group titled with
            // txt_my_report maps to the list stored under that same text. Every group title must
            // have an entry in childrenByGroup, and doInBackground adds each header and its list
            // together.
            HashMap<String, Object> groupList = getGroup(groupPosition);
            String groupListTitle = (String) groupList.get("groupTitle");
            return childrenByGroup.get(groupListTitle).get(childPosition);
        }

//  ================================================================================================
//  This method provides the ID for the Child
//  ================================================================================================

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Positions serve as ids, which matches hasStableIds returning false.
            return childPosition;
        }

//  ================================================================================================
//  This method provides the child count of the selected Parent/Group item
//  ================================================================================================

        @Override
        public int getChildrenCount(int groupPosition) {
            HashMap<String, Object> groupList = getGroup(groupPosition);
            String groupListTitle = (String) groupList.get("groupTitle");
            // Same lookup as getChild, so a group's count is the size of the list stored under its
            // title.
            return childrenByGroup.get(groupListTitle).size();
        }

        @Override
        public boolean isChildSelectable(int arg0, int arg1) {
            return true;
        }

        //  ================================================================================================
//  Child views are cached per group/child position.
//  ================================================================================================

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            // Cache key built from positions; for example, group 1 child 0 gives "1-0".
            // convertView is not used, and each position keeps the first view inflated for it for
            // the adapter's lifetime.
            final String childKey = groupPosition + "-" + childPosition;

            final HashMap<String, Object> object = getChild(groupPosition, childPosition);
            final String incidentName = (String) object.get("incidentname");
            final String createdTime = (String) object.get("createdtime");
            final String caseId = (String) object.get("caseid");
            final String location = (String) object.get("location");
            final String reportStatus = (String) object.get("reportstatus");
            final String resolvedTime = (String) object.get("resolvedtime");

            HashMap<String, Object> groupList = getGroup(groupPosition);
            String parentId = (String) groupList.get("groupTitle");

            View vi = childViews.get(childKey);
            ViewHolderTier2 holder;

            try {
                if (vi == null) {
                    holder = new ViewHolderTier2();

                    vi = inflater.inflate(R.layout.list_item_report, null);

                    holder.dateTimeView = (TextView) vi.findViewById(R.id.tv_datetime);
                    holder.caseIdView = (TextView) vi.findViewById(R.id.tv_caseId);
                    holder.locationView = (TextView) vi.findViewById(R.id.tv_location);
                    holder.statusView = (TextView) vi.findViewById(R.id.tv_status);

                    vi.setTag(holder);

                    childViews.put(childKey, vi);
                } else {
                    holder = (ViewHolderTier2) vi.getTag();
                }

                // For the Others type, each row also shows the incident name after the formatted
                // creation time, as "<formatted time> , <incidentname>".
                if(typeName.equalsIgnoreCase("Others")){
                    holder.dateTimeView.setText(CommonUtilities.formatDateTime(createdTime) + " , " + incidentName);
                }
                else {
                    holder.dateTimeView.setText(CommonUtilities.formatDateTime(createdTime));
                }

                holder.caseIdView.setText(caseId);

                holder.locationView.setText(CommonUtilities.decodeText(location));

                // Status codes are matched case-insensitively. N, RO and IP show the status label
                // with a coloured state word, RS shows the resolved-on label with the formatted
                // resolvedtime, and any other code shows "-".
                if (reportStatus.equalsIgnoreCase("N")) {

                    holder.statusView.setText(Html.fromHtml(getResources().getString(R.string.txt_status2) + " <font color='#f00000'>" + getResources().getString(R.string.txt_new) + "</font>"));
                } else if (reportStatus.equalsIgnoreCase("RO")) {

                    holder.statusView.setText(Html.fromHtml(getResources().getString(R.string.txt_status2) + " <font color='#4bcff6'>" + getResources().getString(R.string.txt_reopen) + "</font>"));
                } else if (reportStatus.equalsIgnoreCase("IP")) {

                    holder.statusView.setText(Html.fromHtml(getResources().getString(R.string.txt_status2) + " <font color='#f8ae0d'>" + getResources().getString(R.string.txt_in_progress) + "</font>"));
                } else if (reportStatus.equalsIgnoreCase("RS")) {

                    // Only resolved reports use resolvedtime; the other statuses ignore it.
                    holder.statusView.setText(Html.fromHtml(getResources().getString(R.string.txt_resolved_on) + " <font color='#31d912'>" + CommonUtilities.formatDateTime(resolvedTime) + "</font>"));

                } else {
                    holder.statusView.setText("-");
                }

            }
            catch (Exception e) {
            }

            return vi;
        }

//  ================================================================================================
//  This method returns the particular Parent/Group value from the ParentItems list item.
//  ================================================================================================

        @Override
        public HashMap<String, Object> getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

//  ================================================================================================
//  This method returns the total number of ParentItems in the list.
//  ================================================================================================        	

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        //  =================================================================================================
//  This methods returns the position of the particular Parent item when selected
//  =================================================================================================

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

//  =================================================================================================
//  This methods contains the convertview logic controlled for better performance on the list items.
//  =================================================================================================

        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Unlike child rows, group headers reuse convertView with the view-holder pattern.
            View vi = convertView;

            HashMap<String, Object> groupList = getGroup(groupPosition);
            getChildrenCount(groupPosition);

            ViewHolderTier1 holder;

            try {
                if (convertView == null) {
                    vi = inflater.inflate(R.layout.list_group_common, null);
                    holder = new ViewHolderTier1();

                    holder.groupLayout = (LinearLayout) vi.findViewById(R.id.ll_group);
                    holder.groupTitleView = (TextView) vi.findViewById(R.id.tv_parent_title);

                    vi.setTag(holder);
                } else {

                    holder = (ViewHolderTier1) vi.getTag();
                }

                if (isExpanded) {
                    holder.groupTitleView.setTextColor(Color.parseColor("#757575"));
                } else {
                    holder.groupTitleView.setTextColor(Color.parseColor("#757575"));
                }


                // The header text is the same title string used as the key into childrenByGroup.
                holder.groupTitleView.setText((String) groupList.get("groupTitle"));


            } catch (Exception e) {
            }

            return vi;
        }

//  =================================================================================================
//  Indicates whether the child and group Ids are stable across changes to the underlying data.
//  =================================================================================================

        @Override
        public boolean hasStableIds() {
            return false;
        }


//  =================================================================================================
//  View Holder approach for reducing the lag in getview method
//  =================================================================================================

        private class ViewHolderTier1 {

            private LinearLayout groupLayout;
            private TextView groupTitleView;

        }

        /**
         * Holds the four text views of a list_item_report row and is stored as that row's tag.
         */
        private class ViewHolderTier2 {
            private TextView dateTimeView, caseIdView, locationView, statusView;
        }
    }

    /**
     * Runs one getReports2 request off the UI thread and parses the response into the fragment's
     * shared group and child collections. On the UI thread it then either binds them through a new
     * adapter or shows the no-report view. Constructor arguments become the request parameters in
     * order: token, incident id, user role, type and keyword.
     */
    public class GetReportListing extends AsyncTask<Void, Void, Boolean> {

        private final String token;
        private final String incidentId;
        private final String userType;
        private final String reportType;
        private final String keyword;

        WebService webService = new WebService();
        private final String action = "getReports2";

        /**
         * Callers pass typeId as the second argument, userRole as the third and type as the
         * fourth; the fourth, named status here, becomes sType.
         */
        GetReportListing(String token2, String incidentId2, String userType2, String status, String keyWord) {
            token = token2;
            incidentId = incidentId2;
            userType = userType2;
            reportType = status;
            keyword = keyWord;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Send request to WebService to get the reports data
            requestParams = new RequestParams();

            // A fresh RequestParams per run keeps the parameters of an earlier request from
            // carrying over. The six keys set here are what the server action receives.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iIncidentId", incidentId);
            requestParams.put("sUserType", userType);
            requestParams.put("sType", reportType);
            requestParams.put("sKeyword", keyword);

            // Blocking call on the worker thread. The response map must contain a success entry;
            // its toString is parsed, so only the text "true", in any letter case, counts as
            // success.
            response = webService.sendRequest(requestParams);

            success = Boolean.parseBoolean(response.get("success").toString());

            // Collections are replaced before parsing, so a failed or empty response leaves them
            // empty rather than still holding the previous result.
            reportGroups = new ArrayList<HashMap<String, Object>>();
            reportChildren = new HashMap<String, ArrayList<HashMap<String, Object>>>();
            myReports = new ArrayList<HashMap<String, Object>>();
            otherReports = new ArrayList<HashMap<String, Object>>();

            if (success) {
                try {
                    // data is expected as a JSON array string whose elements may each carry a "My
                    // Report" and an "Others" entry.
                    reportData = new JSONArray(response.get("data").toString());

                    // Buffer the reports data
                    String myReports1 = "", otherReports1 = "";

                    for (int i = 0; i < reportData.length(); i++) {
                        JSONObject c = reportData.getJSONObject(i);
                        myReports1 = "";
                        otherReports1 = "";

                        // getString renders a JSON null as the text "null", which is treated like
                        // an absent list. A missing key throws JSONException and stops parsing of
                        // everything after it, while success stays true.
                        if (!c.getString("My Report").equals("null")) {
                            myReports1 = c.getString("My Report");
                        }
                        // Both strings are reset per element, so a list found in an earlier
                        // element is not parsed again.
                        if (!myReports1.equals("")) {
                            myReportsJson = new JSONArray(myReports1);
                            // Every report must have all eight keys. Each report becomes one row
                            // map with the same key names that getChildView and the click handler
                            // read.
                            for (int j = 0; j < myReportsJson.length(); j++) {

                                JSONObject d = myReportsJson.getJSONObject(j);
                                myReportId = d.getString("reportid");
                                myCaseId = d.getString("caseid");
                                myIncidentName = d.getString("incidentname");
                                myLocationRemark = d.getString("locationremark");
                                myLocation = d.getString("location");
                                myReportStatus = d.getString("reportstatus");
                                myResolvedTime = d.getString("resolvedtime");
                                myCreatedTime = d.getString("createdtime");

                                final HashMap<String, Object> myReport = new HashMap<String, Object>();
                                myReport.put("reportid", myReportId);
                                myReport.put("caseid", myCaseId);
                                myReport.put("incidentname", myIncidentName);
                                myReport.put("locationremark", myLocationRemark);
                                myReport.put("location", myLocation);
                                myReport.put("reportstatus", myReportStatus);
                                myReport.put("resolvedtime", myResolvedTime);
                                myReport.put("createdtime", myCreatedTime);
                                myReports.add(myReport);
                            }

                            // reportData has at least one element inside this loop, so a My Report
                            // group is added whenever this element had a non-empty list. Its title
                            // string is the group key and is compared again in the click handler.
                            if (reportData.length() > 0) {
                                final HashMap<String, Object> groupList = new HashMap<String, Object>();
                                final String parentListTitle1 = getResources().getString(R.string.txt_my_report);
                                groupList.put("groupTitle", parentListTitle1);

                                reportGroups.add(groupList);
                                reportChildren.put(parentListTitle1, myReports);
                            }
                        }

                        // Handled the same way as My Report, giving a second group after it when
                        // both are present. With only Others present, it becomes group 0.
                        if (!c.getString("Others").equals("null")) {
                            otherReports1 = c.getString("Others");
                        }
                        if (!otherReports1.equals("")) {
                            otherReportsJson = new JSONArray(otherReports1);
                            for (int j = 0; j < otherReportsJson.length(); j++) {
                                JSONObject e = otherReportsJson.getJSONObject(j);
                                otherReportId = e.getString("reportid");
                                otherCaseId = e.getString("caseid");
                                otherIncidentName = e.getString("incidentname");
                                otherLocationRemark = e.getString("locationremark");
                                otherLocation = e.getString("location");
                                otherReportStatus = e.getString("reportstatus");
                                otherResolvedTime = e.getString("resolvedtime");
                                otherCreatedTime = e.getString("createdtime");

                                final HashMap<String, Object> otherReport = new HashMap<String, Object>();
                                otherReport.put("reportid", otherReportId);
                                otherReport.put("caseid", otherCaseId);
                                otherReport.put("incidentname", otherIncidentName);
                                otherReport.put("locationremark", otherLocationRemark);
                                otherReport.put("location", otherLocation);
                                otherReport.put("reportstatus", otherReportStatus);
                                otherReport.put("resolvedtime", otherResolvedTime);
                                otherReport.put("createdtime", otherCreatedTime);
                                otherReports.add(otherReport);
                            }

                            if (reportData.length() > 0) {
                                final HashMap<String, Object> groupList = new HashMap<String, Object>();
                                final String parentListTitle2 = getResources().getString(R.string.txt_other_report);
                                groupList.put("groupTitle", parentListTitle2);

                                reportGroups.add(groupList);
                                reportChildren.put(parentListTitle2, otherReports);
                            }
                        }
                    }

                } catch (JSONException e) {
                    // Parsing errors are only logged. Groups already added remain, and
                    // onPostExecute still shows them because success is unchanged.
                    Log.e(logTag, action + " Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                } catch (NullPointerException e) {
                    // Raised, for example, when the response lacks a data entry, since toString is
                    // then called on null.
                    Log.e(logTag, "Webservice " + action + " returns null. Error: " + e);
                }
            }

            // The same value stays in the success field that onPostExecute reads.
            return success;

        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // Not cancelable, so the user cannot dismiss it while the request runs.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            // Set after show(), since the dialog builds its own layout when first shown and would
            // replace a view set earlier.
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected void onPostExecute(final Boolean result) {

            // Dismisses the dialog before anything else, so it is closed even if setting up the
            // list throws below.
            reportTask = null;
            progressDialog.dismiss();

            // Uses the shared success field. A successful response with no reports still shows the
            // list, now with zero groups, and keeps the no-report view hidden.
            if (success) { // If retrieve the data from server successfully

                // Show report's data on the screen
                reportListView.setVisibility(View.VISIBLE);
                noReportView.setVisibility(View.GONE);

                try {

                    DisplayMetrics metrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);


                    // Places the group indicator between 40 dp and 10 dp from the right edge. For
                    // example, a width of 1080 px at density 3.0 gives bounds 960 to 1050.
                    final int deviceWidth = metrics.widthPixels;


                    // setIndicatorBoundsRelative is used only from JELLY_BEAN_MR2 on; older
                    // devices use the absolute variant.
                    if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
                        reportListView.setIndicatorBounds(deviceWidth - dpToPx(40), deviceWidth - dpToPx(10));
                    }
                    else
                    {
                        reportListView.setIndicatorBoundsRelative(deviceWidth - dpToPx(40), deviceWidth - dpToPx(10));
                    }

                    // A new adapter per result binds the lists this run created. The old adapter
                    // and its cached child views are dropped.
                    reportAdapter = new ReportListingAdapter(getActivity(), reportGroups, reportChildren);
                    reportListView.setAdapter(reportAdapter);

                    reportListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

                    // expand all groups
                    for (int i = 0; i < reportGroups.size(); i++) {
                        // Expands each group so all rows are visible without tapping the headers.
                        reportListView.expandGroup(i);
                    }





                    // Set again on every successful load, replacing the previous listener. It
                    // reads the fragment fields at click time, so it sees the lists of the latest
                    // completed run.
                    reportListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                        @Override
                        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                            boolean isMyReport;

                            final HashMap<String, Object> groupList = reportGroups.get(groupPosition);
                            final String groupName = (String) groupList.get("groupTitle");

                            // Group identity comes from comparing titles with the txt_my_report
                            // string, the same text doInBackground used as the header.
                            if (groupName.equals(getResources().getString(R.string.txt_my_report))) {
                                isMyReport = true;
                            } else {
                                isMyReport = false;
                            }

                            final ArrayList<HashMap<String, Object>> children = reportChildren.get(groupName);

                            String reportId = (String) children.get(childPosition).get("reportid");
                            // reportid must be a decimal integer string; otherwise parseInt throws
                            // NumberFormatException here.
                            int id2 = Integer.parseInt(reportId);

                            // Bundle for the report detail fragment
                            final Bundle data = new Bundle();
                            // Keys read by the detail fragment. FRAGMENT_FROM names this screen,
                            // and FRAGMENT_FROM_ROOT passes on the value received in the
                            // arguments.
                            data.putBoolean("is_my_report", isMyReport);
                            data.putString("incident_type_id", typeId);
                            data.putInt("report_id", id2);
                            data.putString("FRAGMENT_FROM", "ReportListingFragment");
                            data.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                            data.putString("type", type);
                            data.putString("typeName", typeName);

                            // Update the fragment
                            final Fragment fFragment = new ReportDetailFragmentNew();
                            fFragment.setArguments(data);

                            // Hide this fragment and add the detail fragment on top
                            final FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                            // Hiding instead of replacing keeps this fragment's views and list
                            // state. Popping the back-stack entry named ReportListingFragment then
                            // shows it again as it was.
                            transaction.hide(ReportListingFragment.this);
                            transaction.add(R.id.frame_container, fFragment);
                            transaction.addToBackStack("ReportListingFragment");
                            transaction.commit();


                            // Returning true marks the click as handled.
                            return true;
                        }
                    });

                } catch (Exception e) {
                    // Any setup error is only logged, leaving the list visible with whatever
                    // adapter it had before.
                    Log.e(logTag, "Error :" + e.getMessage());
                }

            } else {
                // The no-report view is shown only when the request did not succeed.
                reportListView.setVisibility(View.GONE);
                noReportView.setVisibility(View.VISIBLE);
            }

        }
    }


}
