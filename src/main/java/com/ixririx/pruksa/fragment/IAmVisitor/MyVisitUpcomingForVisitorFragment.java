/*
 * Shows a visitor's upcoming visits as a paged list loaded 20 rows at a time from the web service,
 * with pull-to-refresh, a status filter dialog, and navigation to a pre-registration search and to
 * a visit's details. Every load goes through fetchVisits, which checks the network and starts a
 * GetMyVisit task that sends the request in the background and appends the page's rows to
 * visitItems on the UI thread. The fields offset, loadedCount, loadingMore and firstLoad are
 * shared by the scroll listener, the refresh and filter handlers and the task, and decide which
 * page is asked for next and which loading view is shown. Refresh and a new filter reset offset
 * and loadedCount to zero and clear the list before fetching again. onCreate reads the session
 * token and user type before onCreateView starts the first load.
 */
package com.ixririx.pruksa.fragment.IAmVisitor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.adapter.MyVisitsAdapter;
import com.ixririx.pruksa.fragment.Neighbourhood.SearchNeighbourhoodFragmentNew;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The rows live in visitItems, and the adapter is built over that same list, so showing a new page
 * only needs an append to it followed by notifyDataSetChanged.
 */
public class MyVisitUpcomingForVisitorFragment extends Fragment{


    private SessionManager sessionManager;
    private String token = "";
    private String userId = "";
    private String companyId = "";
    private String userType = "";
    /**
     * Filled from Settings.Secure.ANDROID_ID in onCreate and sent as sDeviceId with each visit
     * request.
     */
    private String deviceId;
    /**
     * Each GetMyVisit.doInBackground replaces this with a new instance, so parameters from an
     * earlier request are not carried over.
     */
    RequestParams requestParams = new RequestParams();
    HashMap<String, Object> response;
    boolean success;
    private LinearLayout emptyMessageLayout, contentLayout;
    private TextView messageText;
    private ListView visitList;
    /**
     * Holds the raw JSON rows of the latest page, written from the background thread.
     */
    JSONArray visitsArray;
    /**
     * Number of rows the server has returned since the last reset. Each page's length is added in
     * doInBackground, refresh and the filter set it back to zero, and both the scroll listener and
     * the empty-list check read it.
     */
    int loadedCount;
    private LinearLayout filterLayout;
    private ImageView filterImage;
    private LinearLayout stateContainer;
    private Button preRegisterButton;
    /**
     * True until the first task finishes. While it is true, loads use the inline indicator and a
     * success switches the content view in; after that, loads use the progress dialog.
     */
    boolean firstLoad = true;
    private AVLoadingIndicatorView loadingIndicator;
    private SwipeRefreshLayout refreshLayout;
    /**
     * All rows loaded so far, in the order the pages arrived; the adapter holds this same list.
     */
    ArrayList<HashMap<String, Object>> visitItems = new ArrayList<>();
    MyVisitsAdapter visitsAdapter;
    final int pageSize = 20;
    /**
     * Start index of the most recently requested page: 0, then 20, 40 and so on as the user
     * scrolls.
     */
    int offset = 0;
    /**
     * Set while a scroll-triggered page is in flight so that repeated onScroll calls at the bottom
     * do not request it twice.
     */
    Boolean loadingMore = false;
    ProgressDialog progressDialog;
    String noInternetMessage;

    ImageLoader appHelper = ImageLoader.getInstance();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_visits_for_visitor, container, false);

        emptyMessageLayout = (LinearLayout) rootView.findViewById(R.id.linear_msg);
        messageText = (TextView) rootView.findViewById(R.id.tv_msg);

        visitList = (ListView) rootView.findViewById(R.id.listView);
        loadingIndicator = (AVLoadingIndicatorView) rootView.findViewById(R.id.loading_indicator);


        stateContainer = (LinearLayout) rootView.findViewById(R.id.ll_contact_parent);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.linear_show);

        filterLayout = (LinearLayout) rootView.findViewById(R.id.ll_filter);
        // The filter icon is made visible here, and a tap opens the status dialog.
        filterLayout.setVisibility(View.VISIBLE);
        filterImage = (ImageView) rootView.findViewById(R.id.img_filter);
        filterImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStatusFilter();
            }
        });

        preRegisterButton = (Button) rootView.findViewById(R.id.btn_pre_register);
        preRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Adds the search screen over frame_container and hides this fragment instead of
                // replacing it, so Back pops the transaction and shows this list again with its
                // loaded rows.
                CommonUtilities.prepareNavigation(getActivity(), userType);

                String caller = "MyVisitUpcomingForVisitorFragment";
                Fragment currentFragment = new SearchNeighbourhoodFragmentNew();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", caller);
                currentFragment.setArguments(args);
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add( R.id.frame_container,currentFragment);
                transaction.hide(MyVisitUpcomingForVisitorFragment.this);
                transaction.addToBackStack("MyVisitUpcomingForVisitorFragment");
                transaction.commit();
            }
        });



        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // The list is cleared only after both checks pass, so without a connection the old
                // rows stay on screen and only a message is shown.
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isHostReachable()) {
                        refreshLayout.setRefreshing(true);
                        // Clearing before the fetch keeps the new first page from being appended
                        // after stale rows, and notifying the adapter stops it from drawing rows
                        // that are gone.
                        visitItems.clear();
                        if (visitsAdapter != null)
                            visitsAdapter.notifyDataSetChanged();
                        offset = 0;
                        loadedCount = 0;

                        fetchVisits(offset, pageSize, statusFilter);

                        CommonUtilities.loggedOutFlag = false;
                    }else{
                        CommonUtilities.dismissProgressDialog();
                        String tmpMessage = getResources().getString(R.string.lost_connection_to_host);

                        CommonUtilities.showMessageDialog(getActivity(), tmpMessage, false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String tmpMessage = getResources().getString(R.string.no_internet_connection);

                    CommonUtilities.showMessageDialog(getActivity(), tmpMessage, false);
                }


                // This runs right after the task is started, so the swipe spinner stops at once
                // and the task's own progress view shows the load.
                refreshLayout.setRefreshing(false);

            }
        });


        visitList.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int first, int topVisible, int totalItemCount) {
                // A next page is asked for only when every received row is in the list, the list
                // is longer than the screen, the last row is visible, and the row count is a whole
                // number of pages. For example, with 40 rows and the last one on screen, 40 % 20
                // == 0, so the page at offset 40 is fetched; with 45 rows the last page was short,
                // so nothing is fetched.
                if (loadedCount >= totalItemCount) {

                    if (totalItemCount > topVisible) {
                        if (first + topVisible == totalItemCount && totalItemCount != 0) {

                            if ((totalItemCount % pageSize) == 0) {

                                // offset is advanced before the fetch, so a failed fetch must roll
                                // it back through cancelPageLoad for the same page to be asked for
                                // again.
                                if (!loadingMore) {
                                    loadingMore = true;
                                    offset += pageSize;
                                    fetchVisits(offset, pageSize, statusFilter);
                                }
                            }
                        }
                    }
                }
            }
        });

        /** SHOW DATA **/
        CommonUtilities.clickEnabled = true;
        // The first load uses offset 0 and the empty filter; firstLoad is still true, so it shows
        // the inline indicator.
        fetchVisits(offset, pageSize, statusFilter);

        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Back from a visit's details the list is shown again, and its rows take a tap again.
        if (!hidden) CommonUtilities.clickEnabled = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once and reused by every non-first load's onPreExecute and onPostExecute.
        progressDialog = new ProgressDialog(getActivity());

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // The user fields are filled only for a logged-in session; otherwise they stay empty
        // strings, and requests carry an empty sToken.
        if (sessionManager.isLoggedIn()) {
            sessionManager.redirectToLogin();
            HashMap<String, String> user = sessionManager.getUserDetails();

            token = user.get("token");
            userId = user.get("userid");
            companyId = user.get("companyid");
            userType = user.get("usertype");
        }

        deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.d("MyVisitUpcomingForVisitorFragment", "android id: " + deviceId);

    }

    private AlertDialog statusDialog;
    /**
     * Last applied choices for approved, pending and rejected (indexes 0, 1, 2) as "Y" or "N".
     * They start all "Y" and change only when OK is pressed with a connection, so a cancelled
     * dialog reopens showing the previous selection.
     */
    String[] statusFlags = new String[] { "Y", "Y", "Y" };
    /**
     * Comma-joined status letters sent to the server, or empty when every status is wanted.
     */
    private String statusFilter = "";
    /**
     * Builds and shows the filter dialog. On OK it saves the choices into statusFlags and
     * statusFilter, clears the list and reloads from the first page.
     */
    private void showStatusFilter() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_status, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(true);

        Button btnOk = view.findViewById(R.id.btn_ok);

        final CheckBox allCheckBox = view.findViewById(R.id.chk_all);
        final CheckBox approveCheckBox = view.findViewById(R.id.chk_approve);
        final CheckBox pendingCheckBox = view.findViewById(R.id.chk_pending);
        final CheckBox rejectedCheckBox = view.findViewById(R.id.chk_rejected);

        LinearLayout lLayoutRoot = (LinearLayout) view.findViewById(R.id.layout_root);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            lLayoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // The boxes are set before any listener is attached, so restoring the saved state here
        // does not set off the linked updates below.
        if (statusFlags[0].toString().equalsIgnoreCase("Y")) {
            approveCheckBox.setChecked(true);
        } else {
            approveCheckBox.setChecked(false);
        }

        if (statusFlags[1].toString().equalsIgnoreCase("Y")) {
            pendingCheckBox.setChecked(true);
        } else {
            pendingCheckBox.setChecked(false);
        }

        if (statusFlags[2].toString().equalsIgnoreCase("Y")) {
            rejectedCheckBox.setChecked(true);
        } else {
            rejectedCheckBox.setChecked(false);
        }



        // "All" starts checked only when all three saved flags are "Y".
        if (approveCheckBox.isChecked()
                && pendingCheckBox.isChecked()
                && rejectedCheckBox.isChecked()) {
            allCheckBox.setChecked(true);
        }

        // Checking "All" checks the three status boxes. Unchecking it clears them only if all
        // three are still checked, which means the user unchecked "All" itself; when a status box
        // was unchecked, its own listener unchecks "All" and the other boxes are left alone.
        allCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    approveCheckBox.setChecked(true);
                    pendingCheckBox.setChecked(true);
                    rejectedCheckBox.setChecked(true);
                } else {
                    if (approveCheckBox.isChecked()
                            && pendingCheckBox.isChecked()
                            && rejectedCheckBox.isChecked()) {

                        approveCheckBox.setChecked(false);
                        pendingCheckBox.setChecked(false);
                        rejectedCheckBox.setChecked(false);
                    }
                }
            }
        });

        // Each status box keeps "All" in step: checking the last unchecked one checks "All", and
        // unchecking any one unchecks it. For example, unchecking pending unchecks "All", whose
        // listener then sees pending off and leaves approved and rejected checked.
        approveCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (pendingCheckBox.isChecked() && rejectedCheckBox.isChecked()) {
                        allCheckBox.setChecked(true);
                    }
                } else {
                    allCheckBox.setChecked(false);
                }
            }
        });

        pendingCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (approveCheckBox.isChecked() && rejectedCheckBox.isChecked()) {
                        allCheckBox.setChecked(true);
                    }
                } else {
                    allCheckBox.setChecked(false);
                }
            }
        });

        rejectedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    if (approveCheckBox.isChecked() && pendingCheckBox.isChecked()) {
                        allCheckBox.setChecked(true);
                    }
                } else {
                    allCheckBox.setChecked(false);
                }
            }
        });



        statusDialog = builder.create();
        // The transparent window lets the rounded dialog background set above show without the
        // default frame.
        statusDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        statusDialog.show();

        // The listener is set after show, which still takes effect because taps are handled on
        // this same UI thread later.
        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Because of the linked listeners, "All" unchecked with this test passing means at
                // least one status box is checked, which the substring below depends on.
                if (allCheckBox.isChecked()
                        || approveCheckBox.isChecked()
                        || pendingCheckBox.isChecked()
                        || rejectedCheckBox.isChecked()) {


                    // On a failed check nothing is saved or cleared, and the dialog stays open
                    // behind the message.
                    if (CommonUtilities.isNetworkAvailable(getActivity())) {
                        if (CommonUtilities.isHostReachable()) {

                            visitItems.clear();
                            if (visitsAdapter != null)
                                visitsAdapter.notifyDataSetChanged();

                            offset = 0;
                            loadedCount = 0;


                            if (approveCheckBox.isChecked()) {
                                // The pattern is the whole current one-letter value, so replaceAll
                                // yields exactly "Y" or "N".
                                statusFlags[0] = statusFlags[0].replaceAll(statusFlags[0], "Y");
                            } else {
                                statusFlags[0] = statusFlags[0].replaceAll(statusFlags[0], "N");
                            }

                            if (pendingCheckBox.isChecked()) {
                                statusFlags[1] = statusFlags[1].replaceAll(statusFlags[1], "Y");
                            } else {
                                statusFlags[1] = statusFlags[1].replaceAll(statusFlags[1], "N");
                            }

                            if (rejectedCheckBox.isChecked()) {
                                statusFlags[2] = statusFlags[2].replaceAll(statusFlags[2], "Y");
                            } else {
                                statusFlags[2] = statusFlags[2].replaceAll(statusFlags[2], "N");
                            }

                            // With "All" checked, the filter stays empty. Otherwise each checked
                            // status adds its letter and a comma, and the final comma is cut off;
                            // for example, approved and rejected give "A,R," and then "A,R".
                            statusFilter = "";
                            if (allCheckBox.isChecked()) {
                                statusFilter = "";
                            } else {
                                statusFilter = "";
                                if (approveCheckBox.isChecked()) {
                                    statusFilter += "A,";
                                }
                                if (pendingCheckBox.isChecked()) {
                                    statusFilter += "P,";
                                }
                                if (rejectedCheckBox.isChecked()) {
                                    statusFilter += "R,";
                                }
                                statusFilter = statusFilter.substring(0, (statusFilter.length()-1));
                                loadedCount = 0;
                            }

                            // offset is 0 here, so the task builds a new adapter over the cleared
                            // list.
                            fetchVisits(offset, pageSize, statusFilter);

                            statusDialog.dismiss();

                            CommonUtilities.loggedOutFlag = false;
                        }else{
                            CommonUtilities.dismissProgressDialog();
                            String tmpMessage = getResources().getString(R.string.lost_connection_to_host);

                            CommonUtilities.showMessageDialog(getActivity(), tmpMessage, false);
                        }
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String tmpMessage = getResources().getString(R.string.no_internet_connection);

                        CommonUtilities.showMessageDialog(getActivity(), tmpMessage, false);
                    }


                } else {
                    // With nothing checked, the dialog stays open and only a log line is written.
                    Log.e("MyVisitUpcomingForVisitorFragment", "Please select status");
                }
            }
        });
    }


    /**
     * Starts a GetMyVisit task for the page at lastCount when the network and host are reachable.
     * Otherwise it dismisses any shared progress dialog, rolls back a pending page through
     * cancelPageLoad and shows the matching message.
     */
    private void fetchVisits(int lastCount, int limit, String status_al) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {

                // An empty filter is passed to the task as null.
                if(status_al == ""){
                    status_al = null;
                }
                new MyVisitUpcomingForVisitorFragment.GetMyVisit(lastCount, limit, status_al, deviceId)
                        .execute();
            }else{
                CommonUtilities.dismissProgressDialog();
                // If a scroll had already advanced offset to lastCount, this moves it back and
                // clears loadingMore so the same page can be retried.
                cancelPageLoad(lastCount);
                String tmpMessage = getResources().getString(R.string.lost_connection_to_host);

                CommonUtilities.showMessageDialog(getActivity(), tmpMessage, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            cancelPageLoad(lastCount);
            noInternetMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), noInternetMessage, false);
        }
    }

    /**
     * Loads one page of visits. doInBackground writes the task's own response and success, the
     * shared loadedCount, and collects the page's rows, which onPostExecute then appends to
     * visitItems on the UI thread.
     */
    private class GetMyVisit extends AsyncTask<Void, Void, Void> {

        /**
         * Each task has its own WebService and its own response and success, so tasks do not share
         * these results.
         */
        WebService webService = new WebService();
        private final String action = "getMyVisitsForVisitor";
        /**
         * Page start captured when the task was created. onPostExecute uses it to choose between
         * building a new adapter and notifying the old one, and to roll back a failed page.
         */
        private final int offset;
        private final int limit;
        private String status;
        private final String deviceId;
        /**
         * Rows are collected here off the UI thread and moved into visitItems only in
         * onPostExecute, so the adapter's list changes on the UI thread only.
         */
        private final ArrayList<HashMap<String, Object>> pageItems = new ArrayList<>();
        private HashMap<String, Object> response;
        private boolean success;

        GetMyVisit(int offset, int limit, String status, String deviceId){
            this.offset = offset;
            this.limit = limit;
            this.status = status;
            this.deviceId = deviceId;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sDeviceId", deviceId);
            // The page start sent is the fragment's offset field as it stands when the background
            // work runs, and the page size sent is pageSize.
            requestParams.put("iLastCount", MyVisitUpcomingForVisitorFragment.this.offset);
            requestParams.put("iLimit", pageSize);
            requestParams.put("sStatus", status);

            response = webService.sendRequest(requestParams);

            // success comes from the text of the response's "success" entry, so only a value
            // reading "true" in any letter case counts as success.
            success = Boolean.parseBoolean(response.get("success").toString());


            Log.d("RESPONSE", String.valueOf(response));


            if (success) {

                try {
                    visitsArray = new JSONArray(response.get("data").toString());

                    // The count is raised by the page's full length before any row is parsed.
                    loadedCount += visitsArray.length();

                    for (int i = 0; i < visitsArray.length(); i++) {

                        JSONObject objects = visitsArray.getJSONObject(i);

                        // getString throws if a key is missing. The loop then stops in the catch
                        // below, and the rows collected before it are still appended in
                        // onPostExecute.
                        String visitorId = objects.getString("VisitorId");
                        String ownerName = objects.getString("OwnerName");
                        String visitDate    = objects.getString("VisitDate");
                        String visitTime    = objects.getString("VisitTime");
                        String trackingNo =objects.getString("TrackingNo");
                        String status =objects.getString("Status");
                        String ownerGender =objects.getString("OwnerGender");
                        String photo =objects.getString("Photo");

                        HashMap<String, Object> hashMap = new HashMap<>();
                        hashMap.put("VisitorId",visitorId);
                        hashMap.put("OwnerName",ownerName);
                        hashMap.put("VisitDate",visitDate);
                        hashMap.put("VisitTime", visitTime);
                        hashMap.put("TrackingNo", trackingNo);
                        hashMap.put("Status", status);
                        hashMap.put("OwnerGender", ownerGender);
                        hashMap.put("Photo", photo);
                        pageItems.add(hashMap);
                    }
                } catch (JSONException e) {

                    e.printStackTrace();
                    Log.d("MyVisitUpcomingForVisitorFragment", "Fail to catch json data. ");

                }

            } else {
                Log.e("MyVisitUpcomingForVisitorFragment", "Couldn't get any data from the url");
            }

            return null;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The first load shows the inline indicator in the layout; later loads show a
            // non-cancelable dialog over the list.
            if (firstLoad) {
                CommonUtilities.showLoader(loadingIndicator);
            } else {
                progressDialog.setCancelable(false);
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                progressDialog.show();
                // The content view is set after show because the dialog installs its own layout
                // when it is first shown, and setting it here replaces that layout.
                progressDialog.setContentView(R.layout.loading_indicator_view);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);


            if (!firstLoad) {
                progressDialog.dismiss();
            } else {
                CommonUtilities.hideLoader(loadingIndicator);
            }

            // Appended before the success check; after a failed request pageItems is empty, so
            // nothing is added.
            visitItems.addAll(pageItems);


            if (success) {

                if (firstLoad) {
                    showStateView(contentLayout);
                }

                // For the first page, a new adapter is built over visitItems and the row tap
                // handler is set; for later pages, notifying the existing adapter is enough.
                if (offset == 0) {

                    try {

                        visitsAdapter = new MyVisitsAdapter(getActivity(), visitItems, R.layout.list_single_resident_visitor_item,
                                new String[] {}, new int[] {});

                        visitList.setAdapter(visitsAdapter);
                        visitList.setTextFilterEnabled(true);

                        visitsAdapter.notifyDataSetChanged();



                        visitList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                                // This shared flag lets only one tap through until the list is
                                // shown again, so fast double taps do not open two detail screens.
                                if (CommonUtilities.clickEnabled) {
                                    CommonUtilities.clickEnabled = false;

                                    CommonUtilities.prepareNavigation(getActivity(), userType);


                                    // The adapter returns the row map built in doInBackground, so
                                    // VisitorId is the string read from the JSON.
                                    HashMap<String, Object> hashMap = (HashMap<String, Object>) visitsAdapter.getItem(position);
                                    String visitor_id = (String) hashMap.get("VisitorId");
                                    Fragment currentFragment = new MyVisitDetailForVisitorFragment();
                                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                    Bundle args = new Bundle();
                                    args.putString("ID", visitor_id);
                                    args.putString("caller", "MyUpcomingVisitFragment");
                                    currentFragment.setArguments(args);
                                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                                    // The detail screen is added over this one, which is hidden
                                    // and kept. Popping the back stack shows this fragment again,
                                    // and onHiddenChanged then turns taps back on.
                                    transaction.hide(MyVisitUpcomingForVisitorFragment.this);
                                    transaction.add(R.id.frame_container, currentFragment);
                                    transaction.addToBackStack("MyVisitUpcoming");
                                    transaction.commit();

                                } else {
                                    Log.d("MyVisitUpcomingForVisitorFragment", "flag disable");
                                }
                            }

                        });

                    } catch (Exception e) {
                        Log.e("MyVisitUpcomingForVisitorFragment", "ERROR :" + e.getMessage());
                    }
                } else
                    visitsAdapter.notifyDataSetChanged();

                // Cleared only on success, so the scroll listener can ask for the next page again.
                loadingMore = false;

            } else {
                // "No Record" with nothing loaded shows the empty message. With rows already
                // loaded, it only tells the user there are no more visits, and loadingMore is left
                // as it was, so scrolling makes no further request until a later successful load.
                // Any other error rolls back the page through cancelPageLoad.
                if (response.get("error").equals("No Record")) {
                    Log.d("Robin", String.valueOf(loadedCount));
                    // loadedCount is zero here after a refresh or a new filter that returned
                    // nothing, as well as on the very first load.
                    if (loadedCount == 0) {
                        showStateView(emptyMessageLayout);
                        visitList.setVisibility(View.GONE);
                        emptyMessageLayout.setVisibility(View.VISIBLE);
                    } else {
                        // Not once the screen was left (a detached fragment has no resources).
                        if (limit != 1 && isAdded())
                            Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_more_visit), Toast.LENGTH_LONG).show();
                    }
                }
                else
                    cancelPageLoad(offset);
            }

            // Set after the first result, whether it succeeded or failed, so every later load uses
            // the progress dialog.
            firstLoad = false;

        }
    }

    /**
     * Undoes a scroll-triggered offset advance only when the failed page is still the latest one
     * requested. For example, if offset is 40 and the page at 40 fails, offset returns to 20, and
     * the next scroll to the bottom asks for 40 again; a failed first page (lastCount 0) needs no
     * rollback.
     */
    private void cancelPageLoad(int lastCount) {
        if (lastCount > 0 && offset == lastCount) {
            offset = lastCount - pageSize;
            loadingMore = false;
        }
    }

    /**
     * Hides every child of the state container and then shows the given view, so only one of the
     * content and empty-message views is visible at a time.
     */
    private void showStateView(View v) {

        int count = stateContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            stateContainer.getChildAt(i).setVisibility(View.GONE);
        }

        v.setVisibility(View.VISIBLE);
    }



}
