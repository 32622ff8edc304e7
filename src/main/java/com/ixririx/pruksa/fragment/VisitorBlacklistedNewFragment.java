/*
 * Shows a paged, searchable list of blacklisted visitors loaded from a web service, and lets the
 * user open a visitor's profile, view an identity photo, scan a QR code or start a walk-in
 * registration. onCreate reads the session for the token and user type. onCreateView sets up the
 * toolbar, binds views, installs listeners and starts the first load. Every fetch (first load,
 * search, pull-to-refresh or scroll paging) runs a GetTodayPreVisitor task, which appends parsed
 * rows to the shared visitors list that CustomVisitorAdapter draws. Paging state lives in lastId,
 * totalLoaded and isLoadingMore, which the scroll listener, the task and undoScrollLoad all
 * update, while the static callerFragment and the shared CommonUtilities.isClickEnabled flag
 * coordinate with other screens.
 */
package com.ixririx.pruksa.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.daimajia.swipe.SwipeLayout;
import com.ixririx.pruksa.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.activity.ShowImageByUrlActivity;
import com.ixririx.pruksa.fragment.Admin.CommitteeHomeBottomMenuFragment;
import com.ixririx.pruksa.fragment.Security.RegisterWalkInVisitorNew1;
import com.ixririx.pruksa.fragment.Security.SecurityHomeBottomMenuFragment;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds both the list state and the network work; the inner task and adapter read and write this
 * fragment's fields directly instead of receiving them as arguments.
 */
public class VisitorBlacklistedNewFragment extends Fragment {
    /**
     * Reused by the back button, the walk-in button and row taps; each sets it before committing
     * its own transaction, so it holds whatever was chosen last.
     */
    Fragment nextFragment = null;

    private ListView listView;
    private FloatingActionButton walkInButton;
    private AlertDialog dialog;
    ProgressDialog progressDialog;
    private CustomVisitorAdapter adapter;
    SwipeRefreshLayout refreshLayout;
    private EditText searchInput;
    private ImageButton scanQrButton;
    private AVLoadingIndicatorView loadingIndicator;
    private SessionManager sessionManager;

    CoordinatorLayout coordinatorLayout;
    LinearLayout noEventLayout;
    TextView noEventText;
    ImageView noDataImage;
    /**
     * The sAction value sent with every request made from this screen, whatever the refresh type.
     */
    String actionName = "getNeighbourhoodVisitors";
    /**
     * A single instance serves every task; each doInBackground puts the same six keys into it
     * again right before sending, so the request carries the values of the task that is sending.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * Backing list for the adapter; the adapter keeps this same list object, so clearing or
     * appending here changes what the ListView shows once notifyDataSetChanged runs.
     */
    ArrayList<HashMap<String, Object>> visitors = new ArrayList<>();
    /**
     * Written by the background task and read afterwards in onPostExecute, together with success,
     * to decide what the screen shows.
     */
    HashMap<String, Object> responseMap;
    JSONArray dataArray;
    Boolean success;


    private String token = "";
    private String companyId = "";
    private String userType = "";
    private String scopeId;
    private String condoId = "";
    /**
     * Scratch fields that doInBackground overwrites for each JSON row before copying the values
     * into that row's map.
     */
    private String visitorId;
    private String visitorName;
    private String gender;
    private String photo;
    private String identityPhoto;
    private String identityType;
    private String identityNo;
    private String vehicleType;
    private String vehicleNo;
    private String visitTime;
    private String checkIn;
    private String checkOut;
    private String status;
    /**
     * Rows asked for per request, and also the step by which the lastId offset moves: 0, 20, 40
     * and so on.
     */
    final int pageSize = 20;
    /**
     * Offset of the page most recently requested; a scroll adds pageSize before asking, and
     * undoScrollLoad subtracts it again if that request cannot start or fails.
     */
    int lastId = 0;
    /**
     * Rows received since the last reset. onScroll compares it with the adapter's count, and a
     * value of zero after a failed response shows the empty view.
     */
    int totalLoaded = 0;
    /**
     * Guard that lets only one scroll page request be in flight; set in onScroll, cleared on a
     * successful response or by undoScrollLoad.
     */
    Boolean isLoadingMore = false;

    /**
     * Picks which empty-list message is shown; searchVisitors sets it to true.
     */
    private boolean isSearching = false;
    /**
     * Keyword of the current search, passed to scroll paging so later pages keep the same filter;
     * refreshList clears it.
     */
    private String activeKeyword = "";
    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Static, so it can be set before an instance exists; the value MoreUserMenuFragment hides the
     * toolbar back button.
     */
    public static String callerFragment = "";

    /**
     * The toolbar widgets belong to the activity layout, so they are looked up through
     * getActivity(). bindViews must run before setListeners, because the listeners attach to the
     * bound views, and the first load comes last, once everything it touches exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_visitors_list, container, false);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
        // The toolbar icon gets a history background but is then hidden, so it does not appear on
        // this screen.
        ImageButton addButton = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        addButton.setBackgroundResource(R.drawable.icn_history);
        addButton.setVisibility(View.GONE);
        TextView headerText = (TextView) getActivity().findViewById(R.id.toolbar_title);
        headerText.setText(getResources().getString(R.string.txt_blacklisted_visitor));
        ImageButton backBtn = (ImageButton) getActivity().findViewById(R.id.toolbar_back_btn);

        // The match ignores case, so any casing of the caller name hides the back button.
        if (callerFragment.equalsIgnoreCase("MoreUserMenuFragment")) {
            backBtn.setVisibility(View.GONE);
        } else {
            backBtn.setVisibility(View.VISIBLE);

        }

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The oldest back stack entry's name decides which home screen the back button
                // opens.
                FragmentManager.BackStackEntry bEntry = getFragmentManager().getBackStackEntryAt(0);

                // Pick the home screen to return to from the user type and the first back stack entry
                switch (userType) {
                    // Security roles go to MoreUserMenuFragment, or to the security home when the
                    // first entry is the security home or RegisterWalkInVisitorNew4; any other
                    // entry name leaves nextFragment unchanged.
                    case "SECGUARDHS":
                    case "SECGUARD":
                    case "SECADMIN":

                        if (bEntry.getName().equals("MoreUserMenuFragment")) {
                            nextFragment = new MoreUserMenuFragment();
                        } else {
                            if (bEntry.getName().equals("SecurityHomeBottomMenuFragment") || bEntry.getName().equals("RegisterWalkInVisitorNew4")) {
                                nextFragment = new SecurityHomeBottomMenuFragment();
                            }
                        }

                        break;

                    // Owner, committee and staff go to the committee home or to
                    // MoreUserMenuFragment, depending on the first entry's name.
                    case "OWNER":
                    case "COMMITTEE":
                    case "STAFF":

                        if (bEntry.getName().equals("CommitteeHomeBottomMenuFragment")) {
                            nextFragment = new CommitteeHomeBottomMenuFragment();
                        } else {
                            if (bEntry.getName().equals("MoreUserMenuFragment")) {
                                nextFragment = new MoreUserMenuFragment();
                            }
                        }

                        break;

                    // Other user types leave nextFragment as it was, so a null value means the
                    // button does nothing.
                    default:
                        break;
                }


                FragmentManager mainFragmentManager = VisitorBlacklistedNewFragment.this.getActivity().getSupportFragmentManager();

                // The top back stack entry is popped first, then the chosen home replaces whatever
                // sits in the frame container.
                if (nextFragment != null) {
                    getActivity().getSupportFragmentManager().popBackStack();
                    FragmentTransaction transaction = mainFragmentManager.beginTransaction();
                    transaction.replace(R.id.frame_container, nextFragment);
                    transaction.hide(VisitorBlacklistedNewFragment.this);
                    transaction.commit();
                }

            }
        });


        // Keeps the soft keyboard closed when the screen opens, even though the search field is on
        // screen.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        bindViews(view);
        setListeners();
        CommonUtilities.isClickEnabled = true;
        // Token comes from onCreate, which runs before this method. lastId is 0 here, and the
        // refresh type "first" makes the task use the inline loading indicator instead of a
        // progress dialog.
        loadVisitors(actionName, token, "BLACKLISTED", "", lastId, pageSize, "first");

        return view;
    }

    /**
     * Starts a GetTodayPreVisitor task only when the network is available and the host is
     * reachable. On either failure it rolls back the paging change through undoScrollLoad, closes
     * any progress dialog and shows a message. The scroll listener uses this method, and so does
     * the first load.
     */
    public void loadVisitors(String actionName, String token, String type, String searchKeyword, int lastId, int pageSize, String refreshType) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new VisitorBlacklistedNewFragment.GetTodayPreVisitor(actionName, token, type, searchKeyword, lastId, pageSize, refreshType).execute(new Void[0]);
                CommonUtilities.retryRequest = false;
            } else {
                // A scroll request that cannot start must give back its offset, or the next scroll
                // would skip a page.
                undoScrollLoad(refreshType, lastId, pageSize);
                CommonUtilities.dismissProgressDialog();
                String whatICanSee = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), whatICanSee, false);
            }
        } else {
            undoScrollLoad(refreshType, lastId, pageSize);
            CommonUtilities.dismissProgressDialog();
            String whatICanSee = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), whatICanSee, false);
        }
    }

    /**
     * Rolls back the offset taken by a scroll request that did not complete. Example: a scroll
     * moves lastId from 20 to 40 and the request fails, so 40 - 20 sets it back to 20 and the next
     * scroll asks for offset 40 again. The parameter lastId shadows the field, which is why the
     * field is written through this. Clearing isLoadingMore lets onScroll try again.
     */
    private void undoScrollLoad(String refreshType, int lastId, int pageSize) {
        isLoadingMore = false;
        if (refreshType.equalsIgnoreCase("scroll")) {
            this.lastId = lastId - pageSize;
        }
    }

    /**
     * Looks up the list, search, buttons, loader and empty-state views from the inflated layout;
     * the other methods use these fields, so it must run before them.
     */
    public void bindViews(View view) {
        listView = view.findViewById(R.id.list_visitor);
        searchInput = view.findViewById(R.id.edt_input_search);
        scanQrButton = view.findViewById(R.id.img_scan_qr);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.pullToRefresh);
        walkInButton = (FloatingActionButton) view.findViewById(R.id.fab_walkin_registration);
        refreshLayout.setVisibility(View.VISIBLE);
        loadingIndicator = (AVLoadingIndicatorView) view.findViewById(R.id.loading_indicator);
        coordinatorLayout = view.findViewById(R.id.cl_visitorList);
        noEventLayout = view.findViewById(R.id.ll_no_event);
        noEventText = view.findViewById(R.id.tv_no_event);
        noDataImage = view.findViewById(R.id.no_data_image);
        // The empty-state text defaults to the blacklisted message; onPostExecute swaps it for the
        // search message when a search finds nothing.
        noEventText.setText(R.string.txt_no_blacklisted);
        noDataImage.setImageResource(R.drawable.icn_no_visitor);

    }

    /**
     * Runs before onCreateView, so token, userType and the other ids are set before the first load
     * and before the back button reads userType.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity());
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        // The session map keys are token, companyid, usertype and condoid; a missing key gives
        // null.
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        VisitorBlacklistedNewFragment.this.condoId = user.get("condoid");
        // Security users work on the condo, everyone else on the company
        switch (VisitorBlacklistedNewFragment.this.userType) {
            case "SECADMIN":
            case "SECGUARD":
            case "SECGUARDHS":
                scopeId = condoId;
                break;
            default:
                scopeId = companyId;
                break;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Back from a row's profile the list is shown again, and its rows take a tap again.
        if (!hidden) CommonUtilities.isClickEnabled = true;
    }

    /**
     * Closes the soft keyboard that belongs to the window of the given view.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputmanager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputmanager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Starts a fresh search with the text in the search field. The list and counters reset only
     * when the request can actually start, so a connection failure leaves the current list on
     * screen. An empty field sends an empty keyword, the same as the first load.
     */
    public void searchVisitors() {
        isSearching = true;
        String sKeyword = searchInput.getText().toString();
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                // Clearing before the task starts lets onPostExecute append to an empty list, and
                // since lastId is 0 it builds a new adapter.
                visitors.clear();
                lastId = 0;
                totalLoaded = 0;
                activeKeyword = sKeyword;
                new VisitorBlacklistedNewFragment.GetTodayPreVisitor(actionName, token, "BLACKLISTED", sKeyword, lastId, pageSize, "search").execute(new Void[0]);
                CommonUtilities.retryRequest = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String whatICanSee = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), whatICanSee, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String whatICanSee = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), whatICanSee, false);
        }
    }

    public void setListeners() {
        // Reacts only to Enter on ACTION_DOWN and returns true to consume it; every other key
        // returns false and reaches the field as usual.
        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    searchVisitors();
                    hideKeyboard(v);
                    return true;
                }
                return false;
            }
        });
        // Closes the keyboard whenever the search field loses focus.
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });
        // Returning false lets the list still scroll and receive item clicks after the keyboard is
        // closed.
        listView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        // The QR scanner is added over this fragment, which is hidden, not replaced, and the step
        // is put on the back stack as "BlacklistedVisitor", so Back returns to this list with its
        // rows intact. API 23 and above use ScanQRcodeFragment2.
        scanQrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtilities.prepareNavigation(getActivity(), userType);
                // A static field in SecurityHomeActivityBM, set here to "TabVisitorFragment"
                // before the scanner opens.
                SecurityHomeActivityBM.previousFragmentTag = "TabVisitorFragment";
                Fragment scanQRcodeFragment;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    scanQRcodeFragment = new ScanQRcodeFragment2();
                } else {
                    scanQRcodeFragment = new ScanQRcodeFragment();
                }
                FragmentManager mainFragmentManager = VisitorBlacklistedNewFragment.this.getActivity().getSupportFragmentManager();
                getActivity().getSupportFragmentManager().getBackStackEntryCount();
                FragmentTransaction transaction = mainFragmentManager.beginTransaction();
                transaction.add(R.id.frame_container, scanQRcodeFragment);
                transaction.hide(VisitorBlacklistedNewFragment.this);
                transaction.addToBackStack("BlacklistedVisitor");
                transaction.commit();
            }
        });

        // Opens the first walk-in registration step the same way as the scanner: it is added on
        // top, this list is hidden, and the step goes on the back stack under
        // "BlacklistedVisitor".
        walkInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtilities.prepareNavigation(getActivity(), userType);
                SecurityHomeActivityBM.previousFragmentTag = "TabVisitorFragment";
                nextFragment = new RegisterWalkInVisitorNew1();
                if (nextFragment != null) {

                    FragmentTransaction transaction = VisitorBlacklistedNewFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.frame_container, nextFragment);
                    transaction.hide(VisitorBlacklistedNewFragment.this);
                    transaction.addToBackStack("BlacklistedVisitor");
                    transaction.commit();
                }
            }
        });

        // Pull-to-refresh reloads from the first page and drops any search keyword.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshList();
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Load the next page once the end of a full page is reached
                if (totalLoaded >= totalItemCount && totalItemCount > visibleItemCount) {
                    // True when the last row is visible. Example: with 20 rows and 8 visible
                    // starting at row 12, 12 + 8 equals 20.
                    if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                        // Only a full last page suggests that more rows exist. With 40 rows, 40 %
                        // 20 == 0 and a fetch starts; with 33 rows the remainder is 13 and paging
                        // stops. isLoadingMore blocks the repeated onScroll calls until a response
                        // arrives; an empty page past the end leaves it set.
                        if (totalItemCount % pageSize == 0 && !isLoadingMore) {
                            isLoadingMore = true;
                            // The offset moves forward before the request is made; the task keeps
                            // its own copy, and undoScrollLoad reverts this if the request does
                            // not go through.
                            lastId = lastId + pageSize;
                            loadVisitors(actionName, token, "BLACKLISTED", activeKeyword, lastId, pageSize, "scroll");
                        }
                    }
                }
            }
        });
    }

    /**
     * Clears the list, the offsets, the search text and the keyword, then loads the first page
     * with refresh type "refresh". The swipe spinner is switched off as soon as the task is
     * started, so from then on the progress dialog from onPreExecute shows the loading.
     */
    private void refreshList() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                refreshLayout.setRefreshing(true);
                visitors.clear();
                lastId = 0;
                totalLoaded = 0;
                // The hint is set again together with clearing the text, so the empty field shows
                // the search prompt.
                searchInput.setText("");
                searchInput.setHint(getResources().getString(R.string.txt_search_by_visitor_name_id_plateNO));
                activeKeyword = "";
                new VisitorBlacklistedNewFragment.GetTodayPreVisitor(actionName, token, "BLACKLISTED", "", lastId, pageSize, "refresh").execute(new Void[0]);
                CommonUtilities.retryRequest = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String whatICanSee = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), whatICanSee, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String whatICanSee = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), whatICanSee, false);
        }
        refreshLayout.setRefreshing(false);
    }

    /**
     * One instance runs one request. It keeps its own copy of the paging arguments, so later
     * changes to the fragment's lastId do not affect it. The background part collects rows, which
     * onPostExecute appends to the fragment's visitors list, and sets success, totalLoaded and
     * responseMap, which onPostExecute then reads.
     */
    private class GetTodayPreVisitor extends AsyncTask<Void, Void, Void> {
        /**
         * A new WebService is created for each task instance.
         */
        WebService webService = new WebService();
        /**
         * Filled on the background thread, and only handed to the shared visitors list in
         * onPostExecute, which runs on the main thread.
         */
        private final ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
        private final String action;
        private final String token;
        private final String type;
        private final String keyword;
        /**
         * Shadows the fragment's lastId; it is the offset this request was made with, and
         * onPostExecute copies it back to the fragment on success.
         */
        private final int lastId;
        private final int limit;
        private final String refreshType;

        /**
         * Takes a copy of all request arguments, so the request uses the values as they were when
         * the task was made.
         */
        GetTodayPreVisitor(String action, String sToken, String type, String sKeyword, int iLastId, int iLimit, String rType) {
            this.action = action;
            this.token = sToken;
            this.type = type;
            this.keyword = sKeyword;
            this.lastId = iLastId;
            this.limit = iLimit;
            this.refreshType = rType;

        }

        @Override
        protected Void doInBackground(Void... params) {
            VisitorBlacklistedNewFragment.this.requestParams.put("sAction", action);
            VisitorBlacklistedNewFragment.this.requestParams.put("sToken", token);
            VisitorBlacklistedNewFragment.this.requestParams.put("sType", type);
            VisitorBlacklistedNewFragment.this.requestParams.put("sKeyword", this.keyword);
            VisitorBlacklistedNewFragment.this.requestParams.put("iLastId", lastId);
            VisitorBlacklistedNewFragment.this.requestParams.put("iLimit", limit);
            // sendRequest is called directly here, so the call blocks this background thread until
            // a reply comes back.
            responseMap = webService.sendRequest(VisitorBlacklistedNewFragment.this.requestParams);
            // Boolean.parseBoolean gives true only for the text "true" in any case, and false for
            // anything else.
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));
            if (success) {
                try {
                    dataArray = new JSONArray(responseMap.get("data").toString());
                    // The fragment's counter grows by the size of the whole data array, before any
                    // row is parsed.
                    totalLoaded = totalLoaded + dataArray.length();
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject c = dataArray.getJSONObject(i);

                        // org.json returns a JSON null as the text "null", which is why the
                        // adapter compares photo and identityPhoto with "null".
                        visitorId = c.getString("id");
                        visitorName = c.getString("name");
                        gender = c.getString("gender");
                        photo = c.getString("photo");
                        identityPhoto = c.getString("identityPhoto");
                        status = c.getString("status");
                        identityType = c.getString("identityType");
                        identityNo = c.getString("identityNo");
                        vehicleType = c.getString("vehicleType");
                        vehicleNo = c.getString("vehicleNo");
                        visitTime = c.getString("visitTime");
                        checkIn = c.getString("checkIn");
                        checkOut = c.getString("checkOut");

                        // "visitorID" holds the record id used to open the profile, while "id"
                        // holds the identity number that the row displays.
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("visitorID", visitorId);
                        map.put("id", identityNo);
                        map.put("name", visitorName);
                        map.put("status", status);
                        map.put("checkIn", checkIn);
                        map.put("gender", gender);
                        map.put("photo", photo);
                        map.put("vehicleNo", vehicleNo);
                        map.put("identityPhoto", identityPhoto);
                        rows.add(map);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("BlacklistedVisitor", "Fail to catch json data. ");
                }

            } else {
                Log.e("BlacklistedVisitor", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            visitors.addAll(rows);
            // An empty page past the end keeps isLoadingMore set, so scrolling does not ask again.
            if (!success && !"No Record".equals(responseMap.get("error"))) {
                undoScrollLoad(refreshType, lastId, limit);
            }
            // Closes the same kind of loader that onPreExecute opened for this refresh type.
            if (refreshType.equalsIgnoreCase("first")) {
                CommonUtilities.hideLoader(loadingIndicator);
            } else {
                CommonUtilities.dismissProgressDialog();
            }
            // Skips the view work once the fragment is no longer attached to its activity, since
            // the views and resources below need it.
            if (isAdded()) {
                if (success) {
                    // Stores the offset this response belongs to, so the fragment's lastId matches
                    // the last page that loaded.
                    VisitorBlacklistedNewFragment.this.lastId = lastId;
                    refreshLayout.setVisibility(View.VISIBLE);
                    noEventLayout.setVisibility(View.GONE);
                    coordinatorLayout.setVisibility(View.VISIBLE);

                    // An offset of 0 means a first, search or refresh page, so a new adapter is
                    // built over the same visitors list; later pages only notify the existing
                    // adapter.
                    if (lastId == 0) {
                        try {
                            if (getActivity() != null) {
                                // The from and to arrays are empty because getView fills every
                                // view itself.
                                adapter = new VisitorBlacklistedNewFragment.CustomVisitorAdapter(getActivity(), visitors, R.layout.list_item_visitor, new String[]{},
                                        new int[]{});
                                listView.setAdapter(adapter);
                                listView.setTextFilterEnabled(true);

                                adapter.notifyDataSetChanged();

                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        // The shared flag is cleared on the first tap, so further
                                        // taps are ignored until the list is shown again, which
                                        // sets it back to true.
                                        if (CommonUtilities.isClickEnabled) {
                                            CommonUtilities.isClickEnabled = false;
                                            try {
                                                CommonUtilities.prepareNavigation(getActivity(), userType);
                                                // getItem returns the row map from visitors, which
                                                // holds the record id under "visitorID".
                                                HashMap<String, Object> visitor = (HashMap<String, Object>) adapter.getItem(position);
                                                String vstID = (String) visitor.get("visitorID");
                                                nextFragment = new VisitorProfileFragment();
                                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                                                Bundle args = new Bundle();
                                                args.putString("ID", vstID);
                                                // The profile receives the visitor id and the caller
                                                // name "CheckInVisitor".
                                                args.putString("caller", "CheckInVisitor");

                                                nextFragment.setArguments(args);
                                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                                transaction.add(R.id.frame_container, nextFragment);
                                                transaction.hide(VisitorBlacklistedNewFragment.this);
                                                // The profile is added over this hidden list and put
                                                // on the back stack, so Back shows this list again
                                                // and onHiddenChanged re-enables taps.
                                                transaction.addToBackStack("VisitorProfileFragment");
                                                transaction.commit();
                                            } catch (Exception e) {
                                                Log.d("BlacklistedVisitor", e.getMessage());
                                            }
                                        } else {
                                            Log.d("Jack", "flag disable");
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            Log.e("BlacklistedVisitor", "Error :" + e.getMessage());
                        }
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    // Success frees the scroll guard so the next full page can be requested.
                    isLoadingMore = false;
                } else {

                    // With nothing loaded, the list is hidden and the empty view shown; its text
                    // depends on whether a search has run.
                    if (totalLoaded == 0) {
                        refreshLayout.setVisibility(View.GONE);
                        coordinatorLayout.setVisibility(View.VISIBLE);
                        noEventLayout.setVisibility(View.VISIBLE);
                        if (isSearching) {
                            noEventText.setText(getResources().getString(R.string.txt_no_check_in_search));
                        } else {
                            noEventText.setText(getResources().getString(R.string.txt_no_blacklisted));
                        }
                    } else {
                        if (limit == 1) {
                            refreshLayout.setVisibility(View.VISIBLE);
                            coordinatorLayout.setVisibility(View.VISIBLE);
                            noEventLayout.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (refreshType.equalsIgnoreCase("first")) {
                CommonUtilities.showLoader(loadingIndicator);
            } else {
                CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
            }
        }
    }

    /**
     * Shows a modal alert that no photo was captured; it cannot be dismissed with Back or by
     * tapping outside, only with its OK button.
     */
    public void showNoPhotoDialog() {
        LayoutInflater mLayoutInflater = LayoutInflater.from(getActivity());
        View convertView = mLayoutInflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setView(convertView);
        alertDialog.setCancelable(false);

        LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.layout_root);
        Button dialog_button = (Button) convertView.findViewById(R.id.btn_ok);
        TextView dialog_Content = (TextView) convertView.findViewById(R.id.tv_msg);
        ImageView iconView = (ImageView) convertView.findViewById(R.id.img_icon);

        // The rounded dialog and button backgrounds are applied only on Lollipop (API 21) and
        // above.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            layout.setBackgroundResource(R.drawable.common_dialog);
            dialog_button.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            iconView.setImageResource(R.drawable.icon_alert);
            dialog_Content.setText(getResources().getString(R.string.txt_no_photo_captured));
        } catch (Exception e) {
            Log.e("BlacklistedVisitor", "" + e.getMessage());
        }

        dialog = alertDialog.create();
        // A transparent window background lets the layout's own background form the dialog's
        // visible shape.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // The listener can be set after show because the button belongs to the view the dialog
        // already shows.
        dialog_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * A SimpleAdapter given empty mappings, so getView binds every field by hand, using a view
     * holder cached on each row view.
     */
    public class CustomVisitorAdapter extends SimpleAdapter implements Filterable {

        private Context context;
        /**
         * Set to the same list object the fragment passes in, so rows the fragment appends show up
         * after notifyDataSetChanged.
         */
        private ArrayList<HashMap<String, Object>> visitors = new ArrayList<HashMap<String, Object>>();
        public LayoutInflater inflater = null;
        private ImageLoader imageLoader = ImageLoader.getInstance();
        /**
         * Collects each row's progress bar by position until there are as many entries as rows.
         */
        private ArrayList<ProgressBar> progressBars = new ArrayList<ProgressBar>();

        private CustomVisitorAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.context = context;
            // The cast needs the data passed in to be an ArrayList of HashMaps, which is what the
            // fragment passes.
            visitors = (ArrayList<HashMap<String, Object>>) data;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Cached on each row view with setTag, so findViewById runs only when a row is first
         * inflated.
         */
        private class ViewHolder {
            ImageView photo, statusIcon;
            TextView id, name, vehicleNo, status;
            SwipeLayout swipeLayout;
            DisplayImageOptions displayOptions;
            ImageLoader imageLoader;
            ProgressBar progressBar;
            LinearLayout statusLayout;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            try {
                final ViewHolder viewHolder;
                // A null convertView means a new row must be inflated; otherwise the recycled
                // row's holder is reused.
                if (convertView == null) {
                    view = inflater.inflate(R.layout.list_item_visitor, null);
                    viewHolder = new ViewHolder();
                    viewHolder.photo = (ImageView) view.findViewById(R.id.ivPhoto);
                    viewHolder.name = (TextView) view.findViewById(R.id.tvName);
                    viewHolder.id = (TextView) view.findViewById(R.id.tvID);
                    viewHolder.vehicleNo = (TextView) view.findViewById(R.id.tvCar);
                    viewHolder.status = (TextView) view.findViewById(R.id.tvStatus);
                    viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.pb_photo);
                    viewHolder.statusIcon = (ImageView) view.findViewById(R.id.ivStatus);
                    viewHolder.statusLayout = (LinearLayout) view.findViewById(R.id.llStatus);
                    viewHolder.swipeLayout = (SwipeLayout) view.findViewById(R.id.sl_reveal);
                    viewHolder.imageLoader = ImageLoader.getInstance();
                    // Images are cached in memory and on disk, and the EXIF orientation is applied
                    // when decoding.
                    DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                    builder.cacheInMemory(true);
                    builder.cacheOnDisk(true);
                    builder.considerExifParams(true);
                    viewHolder.displayOptions = builder.build();
                    view.setTag(viewHolder);

                    if (progressBars.size() < visitors.size()) {
                        viewHolder.photo.setTag(Integer.valueOf(position));
                        progressBars.add(position, viewHolder.progressBar);
                    }

                } else {
                    viewHolder = (ViewHolder) view.getTag();
                    // A recycled row adds its progress bar only when its position is the next free
                    // index in the list.
                    if (progressBars.size() < visitors.size()) {
                        if (progressBars.size() == position) {
                            progressBars.add(position, viewHolder.progressBar);
                        }
                    }
                }
                viewHolder.statusLayout.setVisibility(View.VISIBLE);
                HashMap<String, Object> visitor = new HashMap<String, Object>();
                visitor = (HashMap<String, Object>) getItem(position);
                final String pic = (String) visitor.get("photo");
                String visitor_name = (String) visitor.get("name");
                String visitor_id = (String) visitor.get("id");
                String visitor_car = (String) visitor.get("vehicleNo");
                String visitor_status = (String) visitor.get("status");
                String visitor_checkIn = (String) visitor.get("checkIn");
                final String gender = (String) visitor.get("gender");
                final String identityPhoto = (String) visitor.get("identityPhoto");
                VisitorBlacklistedNewFragment.this.identityPhoto = identityPhoto;

                // Only owner, committee and staff users get a tap action on the photo; security
                // roles get none.
                switch (VisitorBlacklistedNewFragment.this.userType) {
                    case "OWNER":
                    case "COMMITTEE":
                    case "STAFF":
                        viewHolder.photo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                try {

                                    // An empty or "null" identity photo shows the no-photo dialog.
                                    // Otherwise the URL opens in ShowImageByUrlActivity, and
                                    // overridePendingTransition(0, 0) turns off the switch
                                    // animation.
                                    if (identityPhoto.equalsIgnoreCase("") || identityPhoto.equals("null") || identityPhoto == null) {
                                        showNoPhotoDialog();
                                    } else {
                                        Intent i = new Intent(getActivity(), ShowImageByUrlActivity.class);
                                        i.putExtra("url", identityPhoto);
                                        i.putExtra("from", "vstChckIn");
                                        startActivity(i);
                                        getActivity().overridePendingTransition(0, 0);
                                    }
                                } catch (Exception e) {
                                    Log.e("BlacklistedVisitor", "Error : " + e.getMessage());
                                }
                            }
                        });
                        break;
                }


                // A photo URL that is neither empty nor "null" loads asynchronously with the
                // spinner swapped in; otherwise the row shows a default picture chosen by gender.
                if (!TextUtils.isEmpty(pic) && !pic.equalsIgnoreCase("null")) {
                    viewHolder.imageLoader.displayImage(pic, viewHolder.photo, viewHolder.displayOptions, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            // The photo stays hidden and the spinner shows until loading
                            // completes, fails or is cancelled.
                            viewHolder.photo.setVisibility(View.GONE);
                            viewHolder.progressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            viewHolder.photo.setVisibility(View.VISIBLE);
                            viewHolder.progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                            viewHolder.photo.setVisibility(View.VISIBLE);
                            viewHolder.progressBar.setVisibility(View.GONE);
                            // Only "F" gives the female default; "M" and any other value give the
                            // male default.
                            if (gender.equalsIgnoreCase("M")) {
                                viewHolder.photo.setImageResource(R.drawable.default_photo_male_visitor);
                            } else if (gender.equalsIgnoreCase("F")) {
                                viewHolder.photo.setImageResource(R.drawable.default_photo_female_visitor);
                            } else {
                                viewHolder.photo.setImageResource(R.drawable.default_photo_male_visitor);
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            viewHolder.photo.setVisibility(View.VISIBLE);
                            viewHolder.progressBar.setVisibility(View.GONE);
                            if (gender.equalsIgnoreCase("M")) {
                                viewHolder.photo.setImageResource(R.drawable.default_photo_male_visitor);
                            } else if (gender.equalsIgnoreCase("F")) {
                                viewHolder.photo.setImageResource(R.drawable.default_photo_female_visitor);
                            } else {
                                viewHolder.photo.setImageResource(R.drawable.default_photo_male_visitor);
                            }
                        }
                    });
                }
                else{
                    // No URL means nothing to wait for, so the spinner is hidden and the default
                    // picture is set right away.
                    viewHolder.photo.setVisibility(View.VISIBLE);
                    viewHolder.progressBar.setVisibility(View.GONE);
                    if (gender.equalsIgnoreCase("M")) {
                        viewHolder.photo.setImageResource(R.drawable.default_photo_male_visitor);
                    } else if (gender.equalsIgnoreCase("F")) {
                        viewHolder.photo.setImageResource(R.drawable.default_photo_female_visitor);
                    } else {
                        viewHolder.photo.setImageResource(R.drawable.default_photo_male_visitor);
                    }
                }
                viewHolder.name.setText(visitor_name);
                // An empty identity number shows "-".
                if (!visitor_id.equalsIgnoreCase("") && !visitor_id.equalsIgnoreCase(null)) {
                    viewHolder.id.setText(visitor_id);
                } else {
                    viewHolder.id.setText("-");
                }

                if (!visitor_car.equalsIgnoreCase("") && !visitor_car.equalsIgnoreCase(null)) {
                    viewHolder.vehicleNo.setText(visitor_car);
                } else {
                    viewHolder.vehicleNo.setText("-");
                }

                if (!visitor_status.equalsIgnoreCase("") && !visitor_status.equalsIgnoreCase(null)) {
                    // Status "B" shows Blacklisted in the reject colour and "PB" shows Pending
                    // Blacklist in the pending colour; any other code shows "-".
                    if (visitor_status.equalsIgnoreCase("B")) {
                        viewHolder.status.setText("Blacklisted");
                        viewHolder.status.setTextColor(getResources().getColor(R.color.status_reject_text_color));
                        viewHolder.statusIcon.setImageResource(R.drawable.icn_blacklist_red);
                    } else if (visitor_status.equalsIgnoreCase("PB")) {
                        viewHolder.status.setText("Pending Blacklist");
                        viewHolder.status.setTextColor(getResources().getColor(R.color.status_pending_text_color));
                        viewHolder.statusIcon.setImageResource(R.drawable.icn_blacklist_pending);
                    } else {
                        viewHolder.status.setText("-");
                    }
                } else {
                    viewHolder.status.setText("-");
                }


            } catch (Exception e) {
                // Any exception while binding is logged and the row view is still returned,
                // possibly only partly filled.
                Log.e("BlacklistedVisitor", "Error :" + e.getMessage());
            }
            return view;
        }
    }
}
