/*
 * Shows the signed-in user a searchable list of polls and opens the create, detail or result
 * screen from it. onCreate reads the session (token, user id, user type), the caller name from the
 * arguments and the feature control that sets canAddPoll. onCreateView relies on those values, so
 * onCreate must run first; it then wires the toolbar, search box and list listeners and makes the
 * first loadPollings call. loadPollings checks the network and host, then runs a GetPollingsTask
 * that posts the action, token and keyword, turns the JSON rows into string maps, filters and
 * bubble-sorts them off the main thread, and finally gives them to a new CustomPollAdapter or
 * shows the empty state. The task and the fragment share response, success, requestParams and the
 * per-row scratch fields, and CustomPollAdapter's status button adds the chosen poll screen over
 * this hidden fragment on the back stack.
 */
package com.ixririx.pruksa.fragment.Admin;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.AccountSettingManager;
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

/**
 * Needs a host AppCompatActivity with a support action bar and with toolbar_back_btn,
 * toolbar_title, toolbar_icon and frame_container views, all reached by id through the activity
 * below.
 */
public class PollListingFragment extends Fragment {

    Fragment targetFragment = null;
    ProgressDialog progressDialog;
    /**
     * Map returned by the last WebService call; doInBackground reads its success, error and data
     * entries as strings.
     */
    HashMap<String, Object> response;
    /**
     * Array parsed from the last successful response; onPostExecute logs its length whenever it
     * shows a non-empty list.
     */
    JSONArray pollingData;
    String errorMessage;
    AccountSettingManager accountSettings;

    /**
     * Action name sent as sAction; GetPollingsTask parses rows only when it receives this same
     * String object.
     */
    private String pollingsAction = "getPollings2";
    /**
     * One instance shared by every GetPollingsTask; each run puts sAction, sToken and sKeyword
     * into it before sending.
     */
    RequestParams requestParams = new RequestParams();
    SessionManager session;
    /**
     * Written from the response's success entry in doInBackground and read in onPostExecute to
     * choose between the list and the empty state.
     */
    Boolean success;

    private String companyId = "";
    private String userId = "";
    private String token = "";
    private String userType = "";
    private Boolean isLoggedIn = false;
    /**
     * Name of the screen that opened this one, from the FRAGMENT_FROM argument; it selects the
     * voter-only filter in the task and is passed on to poll screens as FRAGMENT_FROM_ROOT.
     */
    private String fragmentFrom = "";
    /**
     * Becomes ADMIN in onCreateView for STAFF and OWNER users, and then controls the add-now
     * button both at setup and in the empty state.
     */
    private String userRole = "";
    /**
     * Set when a search is submitted with Enter; it switches the empty state to the
     * no-search-result text and keeps the add-now button hidden.
     */
    private boolean isSearching = false;

    private ListView pollList;
    private LinearLayout pollContainer;
    private ImageButton toolbarIcon;
    private EditText searchInput;
    private SwipeRefreshLayout refreshLayout;
    private Button addNowButton;
    private RelativeLayout noPollLayout;
    private TextView noPollText;
    private TextView toolbarTitle;

    private CustomPollAdapter pollAdapter;

    /**
     * Scratch fields that the task overwrites for each JSON row before copying the values into
     * that row's map, so afterwards they hold only the last parsed row.
     */
    private String pollingTitle;
    private String pollingStatus;
    private String canVote;
    private String voted;
    private String creatorId;
    private String creatorName;
    private int pollingId;
    private int totalResponse;
    private int expiryDays;

    /**
     * Page length for the scroll check: a load-more is only considered when the item count is a
     * multiple of 30, and each trigger moves pageOffset on by 30.
     */
    final int PAGE_SIZE = 30;
    int pageOffset = 0;
    Boolean isLoadingMore = false;
    int knownItemCount;

    /**
     * Starts true and is cleared in onCreate when the polling feature control denies permission;
     * for STAFF and OWNER users it gates both the toolbar add icon and the add-now button.
     */
    private boolean canAddPoll = true;

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_epolling, container, false);

        // The back button belongs to the activity toolbar, so it is found through the activity
        // rather than through this fragment's view.
        ImageButton back_button = (ImageButton) getActivity().findViewById(R.id.toolbar_back_btn);
        back_button.setVisibility(View.VISIBLE);
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {

                // Popping the back stack returns to the previous screen, and the action bar is
                // hidden again because this method shows it a few lines below.
                PollListingFragment.this.getActivity().getSupportFragmentManager().popBackStack();
                ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

            }

        });

        ((AppCompatActivity) PollListingFragment.this.getActivity()).getSupportActionBar().show();

        // Get toolbar title
        toolbarTitle = (TextView) PollListingFragment.this.getActivity().findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.txt_epolling));

        // Get toolbar icon
        toolbarIcon = (ImageButton) PollListingFragment.this.getActivity().findViewById(R.id.toolbar_icon);

        // Set Add button visibility
        if (userType.equalsIgnoreCase("RESIDENTOWNER") || userType.equalsIgnoreCase("RESIDENT")) {

            // Residents never get the add icon; an empty userType, as when no session exists,
            // matches neither branch and leaves the icon as it was.
            toolbarIcon.setVisibility(View.GONE);

        } else if (userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")) {

            //---------------- NEIGHBOR MODULE --------------------
                if (canAddPoll) {
                    // Staff and owners see the icon, with the add drawable as its background, only
                    // while canAddPoll is true.
                    toolbarIcon.setVisibility(View.VISIBLE);
                    toolbarIcon.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_content_add));
                } else {
                    toolbarIcon.setVisibility(View.GONE);
                }
            //---------------- END NEIGHBOR MODULE --------------------
        }

        // Keeps the soft keyboard closed when the screen opens, even though it contains the search
        // box.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        searchInput = (EditText) view.findViewById(R.id.edt_input_search);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);
        pollList = (ListView) view.findViewById(R.id.lv_poll);
        pollContainer = (LinearLayout) view.findViewById(R.id.ll_poll);
        addNowButton = (Button) view.findViewById(R.id.btn_add_now);
        noPollLayout = (RelativeLayout) view.findViewById(R.id.rl_no_poll);
        noPollText = (TextView) view.findViewById(R.id.tv_no_poll);

        searchInput.setHint(R.string.txt_search);
        noPollText.setText(getResources().getString(R.string.txt_no_poll_created));

        // Clears any text so the first loadPollings call at the end of this method sends an empty
        // keyword.
        if(!searchInput.getText().toString().equals("")) {
            searchInput.setText("");
        }

        // The admin role comes from the same user types that may see the add icon; nothing in this
        // class sets it back once it is ADMIN.
        if (userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")) {
            userRole = "ADMIN";

        }

        // The add-now button follows the same rule as the toolbar icon: admins only, and only
        // while canAddPoll holds.
        if (userRole.equalsIgnoreCase("ADMIN")) {
            //---------------- NEIGHBOR MODULE --------------------
            if(canAddPoll) {
                addNowButton.setVisibility(View.VISIBLE);
            } else {
                addNowButton.setVisibility(View.GONE);
            }
            //---------------- END NEIGHBOR MODULE --------------------
        } else {
            addNowButton.setVisibility(View.GONE);
        }

        // Losing focus closes the keyboard through the search box's own window token.
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(view);
                }
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // A pull checks the device network first and then the host; either failure shows a
                // message dialog and nothing loads.
                if(CommonUtilities.isNetworkAvailable(PollListingFragment.this.getActivity())) {
                    if(CommonUtilities.isHostReachable()) {
                        refreshLayout.setRefreshing(true);

                        // Resets the page offset before reloading with whatever text is in the
                        // search box.
                        pageOffset = 0;

                        // Retrieve data
                        loadPollings();
                        //Reset "Lost connection to host"
                        CommonUtilities.isLostConnectionShown = false;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String message = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(PollListingFragment.this.getActivity(), message, false);
                    }
                } else {
                    // Display no internet
                    CommonUtilities.dismissProgressDialog();
                    String message = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(PollListingFragment.this.getActivity(), message, false);
                }

                // The refresh spinner is cleared straight after the task starts, so the task's
                // progress dialog is what shows the load.
                refreshLayout.setRefreshing(false);
            }
        });

        // Touching the container or the list closes the keyboard only if that view has focus;
        // returning false lets the touch go on to scrolling and item clicks.
        pollContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }
                return false;
            }
        });

        pollList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }
                return false;
            }
        });

        searchInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter on key-down submits the search, and returning true consumes the key so the
                // EditText does not handle it as well.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        // Marks the load as a search so that an empty result shows the search
                        // message instead of the no-poll text.
                        isSearching = true;
                        loadPollings();
                        hideKeyboard(v);
                        return true;
                    }
                }
                return false;
            }
        });

        toolbarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The new-poll screen is added on top and this fragment is hidden rather than
                // replaced, so popping the PollListingFragment entry shows the list again with its
                // state; this path passes no arguments.
                Fragment fragment = new NewPoll2Fragment();

                FragmentTransaction fragmentTransaction = PollListingFragment.this.getFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.frame_container, fragment, null);
                fragmentTransaction.hide(PollListingFragment.this);
                fragmentTransaction.addToBackStack("PollListingFragment");
                fragmentTransaction.commit();

            }

        });

        addNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle bundle = new Bundle();
                Fragment newFragment = new NewPoll2Fragment();
                FragmentManager fragmentManager = PollListingFragment.this.getActivity().getSupportFragmentManager();
                // Unlike the toolbar icon, this path tells NewPoll2Fragment that it was opened
                // from this list.
                bundle.putString("FRAGMENT_FROM", "PollListingFragment");
                newFragment.setArguments(bundle);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.hide(PollListingFragment.this);
                fragmentTransaction.add(R.id.frame_container, newFragment);
                fragmentTransaction.addToBackStack("PollListingFragment");
                fragmentTransaction.commit();
            }
        });

        pollList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                // Row taps only close the keyboard; navigation starts from each row's status
                // button in the adapter.
                hideKeyboard(view);
            }
        });

        pollList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // Any change of scroll state closes the keyboard.
                hideKeyboard(absListView);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // User has scrolled to the bottom of a full page.
                if( knownItemCount >= totalItemCount && totalItemCount > visibleItemCount
                        && firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0
                        && totalItemCount % PAGE_SIZE == 0 && !isLoadingMore ) {
                    // Reached only when the last row is visible, the list is longer than one
                    // screen, the count is a whole number of pages, knownItemCount is at least the
                    // count and no load is running. Example: 60 rows with 10 visible from row 50
                    // gives 50 + 10 = 60 and 60 % 30 = 0. The flag stops repeat triggers while the
                    // list sits at the bottom.
                    isLoadingMore = true;
                    pageOffset += PAGE_SIZE;

                    // Retrieve data
                    loadPollings();
                }
            }

        });

        // Retrieve data
        loadPollings();

        // The initial load has been started by now and reads searchInput, the list and the
        // empty-state views assigned earlier in this method, so it must stay after them.
        return view;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once here and reused by every GetPollingsTask as its loading indicator.
        progressDialog = new ProgressDialog(getActivity());

        // Session Manager
        session = new SessionManager(getActivity());
        if (session.isLoggedIn())
        {
            isLoggedIn = true;
            //get user data from session
            session.redirectToLogin();
            // Token, company id, user id and user type come from the session map; without a
            // session they keep their empty defaults, and every role check in onCreateView then
            // fails.
            HashMap<String, String> user = session.getUserDetails();
            token = user.get("token");
            companyId = user.get("companyid");
            userId = user.get("userid");
            userType = user.get("usertype");
            Log.d("PollListingFragment", "usertype: " + userType);
            Log.d("PollListingFragment", "userId: " + userId);
        }

        // Get parameter from the previous page
        Bundle bundle = getArguments();
        // Arguments are optional; without them fragmentFrom stays empty and the task keeps every
        // row.
        if(bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            Log.d("PollListingFragment", "bundle: " + bundle + fragmentFrom);
        }

        // Getting user permission settings
        accountSettings = new AccountSettingManager(getActivity().getApplicationContext());
        accountSettings.loadMenuAvailability();

        //---------------- NEIGHBOR MODULE --------------------
        // Check whether the user is permitted to Set New Poll
        if (CommonUtilities.hasSystemRole && !CommonUtilities.featureControls.isEmpty()
                && !CommonUtilities.featureControls.get("NEIGHBOUR_E_POLLING").hasPermission()) {
            // canAddPoll is cleared only when the user has a system role, the feature map is
            // non-empty and its NEIGHBOUR_E_POLLING entry reports no permission; otherwise it
            // stays true.
            canAddPoll = false;
        }
        //---------------- END NEIGHBOR MODULE --------------------

    }

    /// Hide keyboard
    public void hideKeyboard(View view) {
        // Hides the soft keyboard for the window that holds the given view; only the view's window
        // token is used, so any view on the screen will do.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Fetches polls off the main thread. Results go into the fragment's shared fields (response,
     * success) and this task's own row list, and the UI is updated only in onPostExecute.
     */
    private class GetPollingsTask extends AsyncTask<Void, Void, Void> {
        // Rows for this load only, handed to a new adapter in onPostExecute.
        private final ArrayList<HashMap<String,Object>> pollings = new ArrayList<>();
        /**
         * Captured when the task is created, so editing the search box afterwards does not change
         * this request.
         */
        private final String token;
        private final String action;
        private final String keyword;

        GetPollingsTask(String action, String token, String keyword) {
            this.action = action;
            this.token = token;
            this.keyword = keyword;
        }

        /**
         * A new WebService is created for each task.
         */
        WebService webService = new WebService();

        @Override
        protected Void doInBackground(Void... params) {
            // Building parameters
            requestParams.put ("sAction",action );
            requestParams.put ("sToken", token );
            requestParams.put ("sKeyword", this.keyword );

            // Making a request to url and getting response
            response = webService.sendRequest(requestParams);
            // success drives both the parsing below and the choice made in onPostExecute.
            success = Boolean.parseBoolean(response.get("success").toString());
            errorMessage = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));
            Log.d("PollListingFragment", "status: " + success);

            if (success) {

                try {

                    // Compares references; it holds because loadPollings passes the pollingsAction
                    // field itself.
                    if(action == pollingsAction) {

                        // data arrives as a JSON array string; each element becomes one map of
                        // strings, with the int values turned into text that the adapter parses
                        // back.
                        pollingData = new JSONArray(response.get("data").toString());

                        for (int i = 0; i < pollingData.length(); i++) {
                            JSONObject v = pollingData.getJSONObject(i);

                            pollingId = v.getInt("pollingId");
                            pollingTitle = v.getString("pollingTittle");
                            totalResponse = v.getInt("totalResponse");
                            pollingStatus = v.getString("pollingStatus");
                            expiryDays = v.getInt("expiryDays");
                            canVote = v.getString("canVote");
                            voted = v.getString("voted");
                            creatorName = v.getString("creatorName");
                            creatorId = v.getString("creatorId");

                            HashMap<String, Object> map = new HashMap<String, Object>();
                            map.put ("pollingId", Integer.toString(pollingId));
                            map.put ("pollingTittle", pollingTitle);
                            map.put ("totalResponse", Integer.toString(totalResponse));
                            map.put ("pollingStatus", pollingStatus);
                            map.put("expiryDays", Integer.toString(expiryDays));
                            map.put("canVote", canVote);
                            map.put("voted", voted);
                            map.put("creatorName", creatorName);
                            map.put("creatorId", creatorId);

                            // When opened from either menu screen, only rows whose canVote is Y
                            // are kept, because the first clause adds nothing once canVote is Y.
                            // Example: a row with canVote N created by this user is dropped, and a
                            // row with canVote Y is kept. Any other caller keeps every row.
                            if (fragmentFrom.equalsIgnoreCase("ResidenceHomeBottomMenuFragment")
                                    || fragmentFrom.equalsIgnoreCase("MoreUserMenuFragment")) {

                                if (!(canVote.equalsIgnoreCase("N") && creatorId.equals(userId))
                                        && canVote.equalsIgnoreCase("Y")) {
                                    pollings.add(map);
                                }

                            } else {
                                // Add map data into array list
                                pollings.add(map);
                            }

                        }

                        // Sort the polling list by polling status and expiry days
                        Log.d("PollListingFragment", "Poll List Before Sort: " + pollings.toString());

                        // Bubble sort over adjacent pairs: a pair is swapped when the condition
                        // below says the right-hand row belongs first. Active (A) rows end up
                        // first, then result (T), then cancelled (C). T and C rows run by
                        // ascending expiryDays. Active rows go can-vote and not yet voted, then
                        // can-vote and voted, then cannot vote, each by descending expiryDays.
                        // Pairs the condition does not name are never swapped and keep server
                        // order.
                        HashMap<String,Object> tempMap = new HashMap<String, Object>();
                        for(int i = 0; i < pollings.size() -1; i++) {
                            for(int j = 0; j < pollings.size() -i -1; j++) {
                                String tempPollingStatus = pollings.get(j).get("pollingStatus").toString();
                                String pollingStatus = pollings.get(j+1).get("pollingStatus").toString();
                                String tempCanVote = pollings.get(j).get("canVote").toString();
                                String canVote = pollings.get(j+1).get("canVote").toString();
                                String tempVoted = pollings.get(j).get("voted").toString();
                                String voted = pollings.get(j+1).get("voted").toString();
                                // Despite their names, tempPollingId and pollingId hold the two
                                // rows' expiryDays.
                                int tempPollingId = Integer.parseInt(pollings.get(j).get("expiryDays").toString());
                                int pollingId = Integer.parseInt(pollings.get(j+1).get("expiryDays").toString());

                                // Check polling status
                                if( (tempPollingStatus.equalsIgnoreCase("C") && pollingStatus.equalsIgnoreCase("C") && tempPollingId > pollingId) // Both cancelled
                                        || (tempPollingStatus.equalsIgnoreCase("C") && pollingStatus.equalsIgnoreCase("T")) // One cancelled, one result
                                        || (tempPollingStatus.equals("T") && pollingStatus.equalsIgnoreCase("T") && tempPollingId > pollingId) // Both result
                                        || (tempPollingStatus.equalsIgnoreCase("C") && pollingStatus.equalsIgnoreCase("A")) // One cancelled, one active
                                        || (tempPollingStatus.equalsIgnoreCase("T") && pollingStatus.equalsIgnoreCase("A")) // One result, one active
                                        || (tempPollingStatus.equalsIgnoreCase("A") && pollingStatus.equalsIgnoreCase("A")
                                            && tempCanVote.equalsIgnoreCase("N") && canVote.equalsIgnoreCase("N")
                                            && tempPollingId < pollingId) // Both active created
                                        || (tempPollingStatus.equalsIgnoreCase("A") && pollingStatus.equalsIgnoreCase("A")
                                            && tempCanVote.equalsIgnoreCase("N") && canVote.equalsIgnoreCase("Y")) // One active created, one can vote
                                        || (tempPollingStatus.equalsIgnoreCase("A") && pollingStatus.equalsIgnoreCase("A")
                                            && tempCanVote.equalsIgnoreCase("Y") && canVote.equalsIgnoreCase("Y")
                                            && tempVoted.equalsIgnoreCase("Y") && voted.equalsIgnoreCase("Y")
                                            && tempPollingId < pollingId) // Both can vote and both have voted
                                        || (tempPollingStatus.equalsIgnoreCase("A") && pollingStatus.equalsIgnoreCase("A")
                                            && tempCanVote.equalsIgnoreCase("Y") && canVote.equalsIgnoreCase("Y")
                                            && tempVoted.equalsIgnoreCase("Y") && voted.equalsIgnoreCase("N")) // One vote, one not vote
                                        || (tempPollingStatus.equalsIgnoreCase("A") && pollingStatus.equalsIgnoreCase("A")
                                            && tempCanVote.equalsIgnoreCase("Y") && canVote.equalsIgnoreCase("Y")
                                            && tempVoted.equalsIgnoreCase("N") && voted.equalsIgnoreCase("N")
                                            && tempPollingId < pollingId)) { // Both can vote but not vote yet

                                    // Swap between two elements
                                    tempMap = pollings.get(j);
                                    // Example: [C 5, A 3, T 2]; the first pass swaps C with A and
                                    // then C with T, giving [A, T, C], and the second pass finds A
                                    // before T and leaves it.
                                    pollings.set(j, pollings.get(j+1));
                                    pollings.set(j+1, tempMap);

                                }

                            }
                        }

                        Log.d("PollListingFragment", "Poll List After Sort: " + pollings.toString());

                    }

                } catch (final JSONException e) {
                    // A JSON error stops the loop and skips the sort, but success stays true, so
                    // the rows parsed so far are shown in server order.
                    e.printStackTrace();
                    Log.d("PollListingFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("PollListingFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the user cannot close it while the request runs; onPostExecute
            // dismisses it.
            progressDialog.setCancelable(false); // set cancelable to false
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            // The layout is set after show(), once the dialog has built its default content, so
            // the loading view replaces that content.
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            if (success) {

                    // A successful request with at least one kept row shows the list; one with
                    // none, for example when the menu filter drops every row, falls through to the
                    // empty state.
                    if (!pollings.isEmpty()) {

                        refreshLayout.setVisibility(View.VISIBLE);
                        pollList.setVisibility(View.VISIBLE);
                        noPollLayout.setVisibility(View.GONE);
                        Log.d("Robin", String.valueOf(pollingData.length()));
                        // Each load builds a new adapter over its own row list and replaces the
                        // old one, so rows from earlier loads are not kept; the empty from and to
                        // arrays leave all binding to getView.
                        try {
                            // Passing data to adapter and connecting with layout
                            pollAdapter = new CustomPollAdapter(getActivity()
                                    , pollings, R.layout.list_single_poll
                                    , new String[] {}, new int[] {});

                            pollList.setAdapter(pollAdapter);
                            pollList.setTextFilterEnabled(true);

                            pollAdapter.notifyDataSetChanged();
                        }
                        catch (Exception e) {
                            Log.e("PollListingFragment", "Error :" + e.getMessage());
                        }

                    } else {

                        // Same rules as the failure branch below: a search shows the no-result
                        // text with the add button hidden, and otherwise only admins with
                        // canAddPoll get the add-now button.
                        if (isSearching == true) {
                            addNowButton.setVisibility(View.GONE);
                            noPollText.setText(getResources().getString(R.string.txt_no_search_result_poll));
                        } else {
                            if (userRole.equalsIgnoreCase("ADMIN")) {
                                //---------------- NEIGHBOR MODULE --------------------
                                if(canAddPoll) {
                                    addNowButton.setVisibility(View.VISIBLE);
                                } else {
                                    addNowButton.setVisibility(View.GONE);
                                }
                                //---------------- END NEIGHBOR MODULE --------------------
                            } else {
                                addNowButton.setVisibility(View.GONE);
                            }
                            noPollText.setText(getResources().getString(R.string.txt_no_poll_created));
                        }

                        pollList.setVisibility(View.GONE);
                        noPollLayout.setVisibility(View.VISIBLE);
                        refreshLayout.setVisibility(View.GONE);

                    }

            } else {

                // A failed request shows the same empty state as an empty result, so no server
                // error text reaches the screen.
                if (isSearching == true) {
                    addNowButton.setVisibility(View.GONE);
                    noPollText.setText(getResources().getString(R.string.txt_no_search_result_poll));
                } else {
                    if (userRole.equalsIgnoreCase("ADMIN")) {
                        //---------------- NEIGHBOR MODULE --------------------
                        if(canAddPoll) {
                            addNowButton.setVisibility(View.VISIBLE);
                        } else {
                            addNowButton.setVisibility(View.GONE);
                        }
                        //---------------- END NEIGHBOR MODULE --------------------
                    } else {
                        addNowButton.setVisibility(View.GONE);
                    }
                    noPollText.setText(getResources().getString(R.string.txt_no_poll_created));
                }

                pollList.setVisibility(View.GONE);
                noPollLayout.setVisibility(View.VISIBLE);
                refreshLayout.setVisibility(View.GONE);

            }
        }

    }

    /**
     * Starts one GetPollingsTask with the current search text after checking the network and then
     * the host; if either check fails it shows a dialog instead. It reads searchInput, so it can
     * only run after onCreateView has bound that view.
     */
    public void loadPollings() {
        String keyword = searchInput.getText().toString();
        String message;

        if (CommonUtilities.isNetworkAvailable(PollListingFragment.this.getActivity())) {
            if(CommonUtilities.isHostReachable()) {
                // Initialize task for Get Pollings URL
                // Creating and executing new GetPollingsTask object
                GetPollingsTask task = new GetPollingsTask(pollingsAction, token, keyword);
                // execute runs onPreExecute on the main thread to show the dialog, doInBackground
                // to fetch and sort, and then onPostExecute back on the main thread to update the
                // list.
                task.execute();
                //Reset "Lost connection to host" message
                CommonUtilities.isLostConnectionShown = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                message = PollListingFragment.this.getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(PollListingFragment.this.getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            message = PollListingFragment.this.getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(PollListingFragment.this.getActivity(), message, false);
        }

    }

    /**
     * Binds each poll map to a list_single_poll row and routes taps on its status button. As an
     * inner class it reads userId, fragmentFrom and the fragment's resources directly.
     */
    public class CustomPollAdapter extends SimpleAdapter implements Filterable {

        private Context context;
        private ArrayList<HashMap<String, Object>> items = new ArrayList<>();
        public LayoutInflater inflater = null;

        public CustomPollAdapter(Context c, List<? extends Map<String, ?>> posts
                , int noPollLayout, String[] strings, int[] ints) {
            super(c, posts, noPollLayout, strings, ints);

            this.context = c;
            // posts must be an ArrayList of HashMaps or this cast throws. items is the caller's
            // list itself, so clearing that list also empties this adapter.
            items = (ArrayList<HashMap<String, Object>>) posts;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Log.d("PollListingFragment", "polllist: " + items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reuses convertView with its tagged ViewHolder when one is given, and otherwise
            // inflates a row and tags a new holder, so the view lookups run once per row view.
            View vi = convertView;
            ViewHolder holder;

            try {

                if (convertView != null) {
                    holder = (ViewHolder) vi.getTag();
                } else {
                    vi = inflater.inflate(R.layout.list_single_poll, null);
                    holder = new ViewHolder();

                    holder.titleView = (TextView) vi.findViewById(R.id.tv_poll_name);
                    holder.createdByView = (TextView) vi.findViewById(R.id.tv_created_by);
                    holder.responsesView = (TextView) vi.findViewById(R.id.tv_responses);
                    holder.durationView = (TextView) vi.findViewById(R.id.tv_remaining_duration);
                    holder.statusButton = (Button) vi.findViewById(R.id.btn_poll_status);

                    vi.setTag(holder);
                }

                // Getting data and using temp variable to set into element component
                HashMap<String, Object> items = (HashMap<String, Object>) getItem(position);

                // The task stored every value as a string; ids and counts are parsed back to int
                // here, and the final ones are captured by the click listener.
                final int pollingId = Integer.parseInt(items.get("pollingId").toString());
                final String pollingTitle = (String) items.get("pollingTittle");
                int totalResponse = Integer.parseInt(items.get("totalResponse").toString());
                final String status = (String) items.get("pollingStatus");
                String expiryDays = (String) items.get("expiryDays");
                final String canVote = (String) items.get("canVote");
                final String voted = (String) items.get("voted");
                String creatorName = (String) items.get("creatorName");
                final String creatorId = (String) items.get("creatorId");

                // Default duration text, for example the label, a colon, 4 and the days word for
                // expiryDays 4; result and cancelled rows replace it with the expired text.
                String duration = getResources().getString(R.string.txt_remaining_duration)
                        + ": " + expiryDays
                        + " " + getResources().getString(R.string.txt_days);


                // Titles pass through CommonUtilities.decodeText before display, and the creator
                // line fills the [name] placeholder in its string.
                holder.titleView.setText(CommonUtilities.decodeText(pollingTitle));
                holder.responsesView.setText(getResources().getString(R.string.txt_participants) + ": " + totalResponse);
                holder.createdByView.setText(getResources().getString(R.string.txt_created_by).replace("[name]", creatorName));

                // Check polling status
                if (status.equalsIgnoreCase("T")) {
                    // Result (T) rows show the result label and, like cancelled rows, an expired
                    // duration.
                    holder.statusButton.setText(getResources().getString(R.string.txt_result));
                    holder.statusButton.setTextColor(Color.parseColor("#3dcdf2"));
                    holder.statusButton.setBackgroundResource(R.drawable.button_poll_result);
                    duration = getResources().getString(R.string.txt_remaining_duration)
                            + ": " + getResources().getString(R.string.txt_expired);
                } else if (status.equalsIgnoreCase("A")) {
                    // Active rows show View when the user created the poll and cannot vote; when
                    // voting is allowed they show Voted or Vote, chosen by the voted flag.
                    if (canVote.equalsIgnoreCase("N") && creatorId.equals(userId)) {
                        holder.statusButton.setText(getResources().getString(R.string.txt_view));
                        holder.statusButton.setTextColor(Color.parseColor("#0969d0"));
                        holder.statusButton.setBackgroundResource(R.drawable.button_poll_view);
                    } else if (canVote.equalsIgnoreCase("Y")) {
                        if (voted.equalsIgnoreCase("Y")) {
                            holder.statusButton.setText(getResources().getString(R.string.txt_voted));
                            holder.statusButton.setTextColor(Color.parseColor("#31d550"));
                            holder.statusButton.setBackgroundResource(R.drawable.button_poll_voted);
                        } else if (voted.equalsIgnoreCase("N")) {
                            holder.statusButton.setText(getResources().getString(R.string.txt_vote));
                            holder.statusButton.setTextColor(Color.parseColor("#e90100"));
                            holder.statusButton.setBackgroundResource(R.drawable.button_poll_vote);
                        }
                    }
                } else if (status.equalsIgnoreCase("C")) {
                    // Cancelled (C) rows get the cancelled label in grey and the expired duration.
                    holder.statusButton.setText(getResources().getString(R.string.txt_cancelled));
                    holder.statusButton.setTextColor(Color.parseColor("#646464"));
                    holder.statusButton.setBackgroundResource(R.drawable.button_poll_cancelled);
                    duration = getResources().getString(R.string.txt_remaining_duration)
                            + ": " + getResources().getString(R.string.txt_expired);
                }

                // Set after the status branches so the expired text chosen there takes effect.
                holder.durationView.setText(duration);

                // A new listener is set on every bind, so a recycled button always opens the poll
                // now shown in its row.
                holder.statusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Every target gets the caller chain, creatorId and pollingId; status
                        // carries the label string for the chosen state.
                        Bundle bundle = new Bundle();
                        bundle.putString("FRAGMENT_FROM", "PollListingFragment");
                        bundle.putString("FRAGMENT_FROM_ROOT", fragmentFrom);
                        bundle.putString("creatorId", creatorId);
                        bundle.putInt("pollingId", pollingId);

                        Fragment fragment = null;

                        // Check polling status
                        if (status.equalsIgnoreCase("T")) {
                            // Result rows open PollResultNewFragment. Every other handled state
                            // opens PollDetailFragment, including active rows with canVote N
                            // whoever created them, and cancelled rows with the result label.
                            fragment = new PollResultNewFragment();
                            String statusStr = getResources().getString(R.string.txt_result);
                            bundle.putString("status", statusStr);
                        } else if (status.equalsIgnoreCase("A")) {
                            if (canVote.equalsIgnoreCase("N")) {
                                fragment = new PollDetailFragment();
                                String statusStr = getResources().getString(R.string.txt_view);
                                bundle.putString("status", statusStr);
                            } else if (canVote.equalsIgnoreCase("Y")) {
                                if (voted.equalsIgnoreCase("Y")) {
                                    fragment = new PollDetailFragment();
                                    String statusStr = getResources().getString(R.string.txt_voted);
                                    bundle.putString("status", statusStr);
                                } else if (voted.equalsIgnoreCase("N")) {
                                    fragment = new PollDetailFragment();
                                    String statusStr = getResources().getString(R.string.txt_vote);
                                    bundle.putString("status", statusStr);
                                }
                            }
                        } else if (status.equalsIgnoreCase("C")) {
                            fragment = new PollDetailFragment();
                            String statusStr = getResources().getString(R.string.txt_result);
                            bundle.putString("status", statusStr);
                        }

                        // fragment stays null for combinations not matched above, such as an
                        // unknown status letter, and then nothing opens.
                        if (null != fragment) {
                            fragment.setArguments(bundle);
                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            // As with the add buttons, this list is hidden and the target is added
                            // in frame_container with a back stack entry, so back returns to the
                            // list as it was.
                            fragmentTransaction.hide(PollListingFragment.this);
                            fragmentTransaction.add(R.id.frame_container, fragment);
                            fragmentTransaction.addToBackStack("PollListingFragment");
                            fragmentTransaction.commit();
                        }
                    }

                });


            } catch (Exception e) {
                // Any binding error is only logged, and the row view is returned as far as it had
                // been filled.
                Log.e("CustomPollAdapter", "Error :" + e.getMessage());
            }

            return vi;
        }


        //Data holding of each element into listview
        private class ViewHolder {

            // Declare element of object
            TextView titleView, createdByView, responsesView, durationView;
            /**
             * Holds a row's views, found once when the row is inflated; getView gets them back
             * through the view's tag.
             */
            Button statusButton;

        }

    }

}
