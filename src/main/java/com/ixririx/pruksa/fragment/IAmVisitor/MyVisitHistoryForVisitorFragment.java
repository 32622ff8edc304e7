/*
 * Shows the current device's visit history as a paged list, fetching 20 rows at a time from the
 * web service through the GetMyVisit background task. onCreate reads the session and the Android
 * device ID. onCreateView wires the views and requests the first page. Later pages come from
 * scrolling to the bottom of the list, and pull-to-refresh starts again from offset zero. Each
 * finished task appends its parsed rows to visitList, which the adapter displays, and adds to
 * totalLoaded. The scroll listener, the task and cancelPageLoad share pageOffset, isLoading and
 * totalLoaded, and cancelPageLoad steps pageOffset back after a failed request so the same page
 * can be requested again.
 */
package com.ixririx.pruksa.fragment.IAmVisitor;

import android.app.ProgressDialog;
import android.graphics.Color;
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
 * Navigation away adds the next fragment and hides this one instead of replacing it, so the loaded
 * list and paging state are still there after returning through the back stack.
 */
public class MyVisitHistoryForVisitorFragment extends Fragment {

    /**
     * These are filled from the session only when the user is logged in; otherwise they keep their
     * empty defaults.
     */
    private String token = "";
    private String userId = "";
    private String companyId = "";
    /**
     * Holds the Android ID. onCreate sets it before onCreateView starts the first request, and
     * every request sends it as the device parameter.
     */
    private String deviceId;
    private String userType = "";

    private SessionManager sessionManager;

    private TextView messageText;
    private LinearLayout messageLayout;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayout contentLayout;
    private LinearLayout filterLayout;
    private ImageView filterImage;
    private Button preRegisterButton;

    HashMap<String, Object> response;
    boolean success;

    JSONArray visitData;
    /**
     * The adapter's backing list. Rows are appended to it and the adapter is notified, so a
     * refresh clears this list rather than replacing it.
     */
    ArrayList<HashMap<String, Object>> visitList = new ArrayList<>();

    private LinearLayout contactParent;
    private ListView visitListView;
    private AVLoadingIndicatorView loadingIndicator;

    /**
     * Counts the rows received across all pages since the last refresh. Zero means nothing has
     * been shown yet.
     */
    int totalLoaded;
    String noInternetMessage;
    MyVisitsAdapter visitsAdapter;
    ProgressDialog progressDialog;

    /**
     * pageOffset is the start of the most recently requested page and moves in steps of pageSize.
     * isLoading keeps the scroll listener from starting a second page while one is still loading.
     */
    final int pageSize = 20;
    int pageOffset = 0;
    Boolean isLoading = false;

    ImageLoader sharedHelper = ImageLoader.getInstance();

    /**
     * Hides every child of contactParent and then shows the given view, which switches between the
     * content panel and the message panel.
     */
    private void showOnlyChild(View child) {
        int iTotal = this.contactParent.getChildCount();
        for (int i = 0; i < iTotal; i++) {
            contactParent.getChildAt(i).setVisibility(View.GONE);
        }
        child.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_my_visits_for_visitor, container, false);

        messageLayout = (LinearLayout) view.findViewById(R.id.linear_msg);
        messageText = (TextView) view.findViewById(R.id.tv_msg);
        visitListView = (ListView) view.findViewById(R.id.listView);
        loadingIndicator = (AVLoadingIndicatorView) view.findViewById(R.id.loading_indicator);
        contactParent = (LinearLayout) view.findViewById(R.id.ll_contact_parent);
        contentLayout = (LinearLayout) view.findViewById(R.id.linear_show);
        filterLayout = (LinearLayout) view.findViewById(R.id.ll_filter);
        filterImage = (ImageView) view.findViewById(R.id.img_filter);
        preRegisterButton = (Button) view.findViewById(R.id.btn_pre_register);

        // Opens the neighbourhood search on top of this fragment. The transaction hides this
        // fragment and puts it on the back stack, so pressing back brings the list back unchanged.
        preRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                CommonUtilities.prepareNavigation(getActivity(), userType);

                Fragment fragment = new SearchNeighbourhoodFragmentNew();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();

                // Set fragment indetification here
                bundle.putString("FRAGMENT_FROM", "MyVisitHistoryForVisitorFragment");
                fragment.setArguments(bundle);

                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.add(R.id.frame_container, fragment);
                ft.hide(MyVisitHistoryForVisitorFragment.this);
                ft.addToBackStack("MyVisitHistoryForVisitorFragment");
                ft.commit();
            }
        });

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.pullToRefresh);
        // Pull-to-refresh discards every loaded row and starts paging again at offset zero. The
        // adapter is notified right after the list is cleared, so the list view never shows rows
        // that are no longer in visitList.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isHostReachable()) {
                        refreshLayout.setRefreshing(true);
                        visitList .clear();
                        if (visitsAdapter != null)
                            visitsAdapter.notifyDataSetChanged();
                        totalLoaded = 0;
                        pageOffset = 0;
                        loadVisits(pageOffset, pageSize);
                        CommonUtilities.loggedOutFlag = false;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String lostConnectionMessage = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), lostConnectionMessage, false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String noConnectionMessage = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), noConnectionMessage, false);
                }
                // The swipe spinner stops at once in every branch, because the task shows its own
                // loader while the page loads.
                refreshLayout.setRefreshing(false);
            }
        });

        visitListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // A new page is requested only when every loaded row is in the list, the list is
                // longer than the screen, the last row is visible, the row count is a nonzero
                // multiple of pageSize and no page is loading. Example: with 40 rows, 8 visible
                // and the first visible at 32, 32 + 8 = 40 and 40 % 20 = 0, so the page at offset
                // 40 is requested. If that page then brings 13 rows, 53 is not a multiple of 20
                // and paging stops.
                if(totalLoaded >= totalItemCount){
                    if ((totalItemCount > visibleItemCount) && ((firstVisibleItem + visibleItemCount) == totalItemCount) && (totalItemCount != 0) && (totalItemCount % pageSize == 0) && !isLoading) {
                        isLoading = true;
                        pageOffset += pageSize;
                        loadVisits(pageOffset, pageSize);
                    }
                }
            }
        });

        // Requests the first page. onCreate runs before this method, so deviceId is already set.
        loadVisits(pageOffset, pageSize);

        return view;
    }

    /**
     * Starts a task only when both the network and the host are reachable. If either check fails,
     * any open dialog is dismissed, the page offset is rolled back and a message dialog explains
     * the cause.
     */
    private void loadVisits(int offSet, int limit){
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                // Every request uses the same status filter string.
                new GetMyVisit(offSet, limit, "O,T,R", deviceId).execute();
            } else {
                CommonUtilities.dismissProgressDialog();
                // Rolling back here lets a later scroll ask for the same page again instead of
                // skipping it.
                cancelPageLoad(offSet);
                String lostConnectionMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), lostConnectionMessage, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            cancelPageLoad(offSet);
            noInternetMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), noInternetMessage, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here so that onPreExecute can show it for every load after the first.
        progressDialog = new ProgressDialog(getActivity());

        sessionManager = new SessionManager(getActivity().getApplicationContext());

        if(sessionManager.isLoggedIn()){
            sessionManager.redirectToLogin();
            HashMap<String, String> userDetails = sessionManager.getUserDetails();
            // get user data from session
            token = userDetails.get("token");
            userId = userDetails.get("userid");
            companyId = userDetails.get("companyid");
            userType = userDetails.get("usertype");
        }

        // Get Android's device ID
        deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.d("MyVisitHistoryForVisitorFragment", "android id: " + deviceId);
    }

    /**
     * doInBackground replaces this with a new instance for each request, so parameters from an
     * earlier page never carry over.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * Stays true until the first task finishes, whatever the outcome. It chooses the inline
     * indicator over the dialog and decides whether the content panel is revealed.
     */
    boolean isFirstLoad = true;

    /**
     * Fetches one page off the main thread, parses it into rows in doInBackground, and applies the
     * result to the shared list and paging fields in onPostExecute on the main thread.
     */
    private class GetMyVisit extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();

        private final String action = "getMyVisitsForVisitor";
        private final int offset;
        private final int limit;
        private final String deviceId;
        private String status;
        private HashMap<String, Object> response;
        private boolean success;
        /**
         * Built off the main thread and copied into visitList only in onPostExecute, so the
         * adapter's list is changed only on the main thread.
         */
        private final ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
        private int pageLength;

        GetMyVisit(int offset, int limit, String status, String deviceId){
            this.offset = offset;
            this.limit = limit;
            this.status = status;
            this.deviceId = deviceId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The first load uses the indicator inside the layout. Later pages and refreshes use
            // the modal dialog, which cannot be cancelled, so the user cannot interact while a
            // page loads.
            if (isFirstLoad) {
                CommonUtilities.showLoader(loadingIndicator);
            } else {
                progressDialog.setCancelable(false);
                // The content view is set after show(), which replaces the standard dialog look
                // with the custom indicator layout on a transparent window.
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                progressDialog.show();
                progressDialog.setContentView(R.layout.loading_indicator_view);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {

            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sDeviceId", deviceId);
            requestParams.put("iLastCount", pageOffset);
            requestParams.put("iLimit", pageSize);
            requestParams.put("sStatus", status);

            response = webService.sendRequest(requestParams);
            // This flag controls both the parsing below and the branch taken in onPostExecute.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    visitData = new JSONArray(response.get("data").toString());
                    // totalLoaded counts rows across all pages. onScroll compares it with the list
                    // size, and onPostExecute uses it to tell an empty history from the end of
                    // paging.
                    // onPostExecute adds this page's length to it.
                    pageLength = visitData.length();

                    // Each JSON object must carry all eight keys. A missing key throws
                    // JSONException and ends the loop, while rows parsed before it stay in rows
                    // and are still added later, because success stays true.
                    for (int i = 0; i < visitData.length(); i++) {
                        JSONObject oneObject = visitData.getJSONObject(i);
                        String VisitorId = oneObject.getString("VisitorId");
                        String OwnerName = oneObject.getString("OwnerName");
                        String VisitDate = oneObject.getString("VisitDate");
                        String VisitTime = oneObject.getString("VisitTime");
                        String TrackingNo = oneObject.getString("TrackingNo");
                        String Status = oneObject.getString("Status");
                        String OwnerGender = oneObject.getString("OwnerGender");
                        String Photo = oneObject.getString("Photo");

                        HashMap<String, Object> map = new HashMap<>();
                        map.put("VisitorId", VisitorId);
                        map.put("OwnerName", OwnerName);
                        map.put("VisitDate", VisitDate);
                        map.put("VisitTime", VisitTime);
                        map.put("TrackingNo", TrackingNo);
                        map.put("Status", Status);
                        map.put("OwnerGender", OwnerGender);
                        map.put("Photo", Photo);
                        rows.add(map);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("MyVisitHistoryForVisitorFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("MyVisitHistoryForVisitorFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isFirstLoad) {
                progressDialog.dismiss();
            } else {
                CommonUtilities.hideLoader(loadingIndicator);
            }

            if (success) {
                // Example: a first page of 20 rows and a second page of 7 give a totalLoaded of
                // 27. Since 27 is not a multiple of 20, onScroll requests no further page.
                visitList.addAll(rows);
                totalLoaded = totalLoaded + pageLength;
                if (isFirstLoad) {
                    showOnlyChild(contentLayout);
                }

                // A page at offset zero, meaning the first load or a refresh, gets a new adapter
                // and a new click listener. Later pages only notify the existing adapter, which
                // already shares visitList.
                if (offset == 0) {
                    try {
                        visitsAdapter = new MyVisitsAdapter(getActivity(),
                                visitList,
                                R.layout.list_single_resident_visitor_item,
                                new String[] {},
                                new int[] {});
                        visitListView.setAdapter(visitsAdapter);
                        visitListView.setTextFilterEnabled(true);
                        visitsAdapter.notifyDataSetChanged();
                        visitListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                // The shared flag is cleared before navigating, so further taps
                                // are ignored until something sets it true again. This stops a
                                // quick double tap from opening two detail screens.
                                if (CommonUtilities.rowTapAllowed) {
                                    CommonUtilities.rowTapAllowed = false;
                                    CommonUtilities.prepareNavigation(getActivity(), userType);

                                    // Positions index the adapter's data, which is visitList, so
                                    // the map holds the keys built in doInBackground and VisitorId
                                    // identifies the visit to open.
                                    HashMap<String,Object> visitHistory = (HashMap<String,Object>) visitsAdapter.getItem(position);

                                    String id_vis = (String) visitHistory.get("VisitorId");
                                    Fragment fragment = new MyVisitDetailForVisitorFragment();
                                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("ID", id_vis);
                                    bundle.putString("caller", "MyVisitHistoryFragment");
                                    fragment.setArguments(bundle);

                                    FragmentTransaction ft = fragmentManager.beginTransaction();
                                    // Hiding this fragment, instead of removing it, keeps the list
                                    // and scroll position for when the detail screen is popped.
                                    ft.hide(MyVisitHistoryForVisitorFragment.this);
                                    ft.add(R.id.frame_container, fragment);
                                    ft.addToBackStack("MyVisitHistory");
                                    ft.commit();
                                } else {
                                    Log.d("MyVisitHistoryForVisitorFragment", "flag disable");
                                }
                            }
                        });
                    } catch (Exception e) {
                        Log.e("MyVisitHistoryForVisitorFragment", "ERROR :" + e.getMessage());
                    }
                } else {
                    visitsAdapter.notifyDataSetChanged();
                }
                // isLoading clears after a successful page; cancelPageLoad clears it after a failed one.
                isLoading = false;
            } else {
                // Any error other than "No Record" is treated as a failed page, and the offset is
                // rolled back so the page can be retried.
                Object errorMessage = response.get("error");
                // "No Record" with nothing loaded shows the empty message. With rows already
                // loaded it means paging ran past the end, so a toast is shown instead, unless the
                // screen was left meanwhile (a detached fragment has no resources).
                if (errorMessage.equals("No Record")){
                    Log.d("Jack", String.valueOf(totalLoaded));
                    if (totalLoaded == 0) {
                        showOnlyChild(messageLayout);
                        visitListView.setVisibility(View.GONE);
                        messageLayout.setVisibility(View.VISIBLE);
                    } else if(limit != 1 && isAdded()) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_more_visit), Toast.LENGTH_LONG).show();
                    }

                }
                else
                    cancelPageLoad(offset);
            }
            // Cleared after every result, successful or not, so every later load uses the progress
            // dialog.
            isFirstLoad = false;
        }
    }

    /**
     * Undoes the offset step for a failed page, but only when the page is not the first and no
     * newer request has moved pageOffset since. Example: if the page at offset 40 fails while
     * pageOffset is still 40, pageOffset goes back to 20 and isLoading clears, so the next scroll
     * to the bottom requests offset 40 again. A failure at offset 0 changes nothing.
     */
    private void cancelPageLoad(int offset) {
        if (offset > 0 && pageOffset == offset) {
            pageOffset = offset - pageSize;
            isLoading = false;
        }
    }
}
