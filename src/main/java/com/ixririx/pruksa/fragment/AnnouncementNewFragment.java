/*
 * Shows a paged list of announcements fetched from a web service and lets OWNER or STAFF users
 * add, open, mark read and delete them. onCreate reads the session user and a role permission,
 * onCreateView binds the toolbar and list views and wires the listeners, and loadAnnouncements
 * checks connectivity before starting GetAnnouncements3Task. That task parses a page on a
 * background thread, then appends it on the main thread to announcementList, which
 * CustomAnnouncementAdapter wraps directly; scrolling to the end of a full page fetches the next
 * one. Read and delete requests go through updateAnnouncement and UpdateAnnouncementTask, which
 * then either opens ViewAnnouncementFragment or reloads from the first page. Both tasks share the
 * fragment's requestParams, responseData, requestSuccess and pagination fields.
 */
package com.ixririx.pruksa.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.daimajia.swipe.SwipeLayout;
import com.ixririx.pruksa.DrawerNew.NavDrawerItemNew;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.AccountSettingManager;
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

public class AnnouncementNewFragment extends Fragment {
    /**
     * Created in onCreate and shown only by UpdateAnnouncementTask, for requests whose source is
     * not "direct"; list loads use the CommonUtilities dialog instead.
     */
    ProgressDialog progressDialog;
    private TextView toolbarTitle;
    private ImageButton toolbarBackButton;
    private ImageView toolbarIcon;
    private Button addAnnouncementButton;

    private CustomAnnouncementAdapter adapter;
    private ListView listView;
    private AVLoadingIndicatorView loadingIndicator;
    private LinearLayout noAnnouncementLayout;
    private CoordinatorLayout listContainer;
    private TextView noAnnouncementText;
    private SwipeRefreshLayout swipeRefreshLayout;
    private FloatingActionButton addFab;
    private LinearLayout announcementContainer;



    private AlertDialog alertDialog;
    /**
     * Together with requestSuccess and dataArray, written by a task in doInBackground and read
     * again in its onPostExecute, so each holds the result of the most recent request of either
     * kind.
     */
    HashMap<String, Object> responseData;
    Boolean requestSuccess;
    JSONArray dataArray;
    SessionManager sessionManager;
    private AccountSettingManager accountSettingManager;


    Fragment parentFragment = null;

    /**
     * Sent as sAction for list requests; GetAnnouncements3Task parses rows only when its action is
     * this same String object.
     */
    private String getAnnouncementsAction = "getAnnouncements3";
    /**
     * Sent as sAction for both READ and DELETE status updates.
     */
    private String updateStatusAction = "updtAnnouncementStatus2";

    /**
     * One instance reused by every request from both tasks; each put overwrites the key of that
     * name, and keys that only the other task sets stay in place.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * The adapter keeps this same list object, so rows appended here appear after
     * notifyDataSetChanged; it is cleared on refresh and after a successful delete.
     */
    ArrayList<HashMap<String, Object>> announcementList = new ArrayList<>();

    /**
     * These user fields are filled from the session in onCreate; when not logged in they stay
     * empty, so the OWNER and STAFF checks fail and the add controls stay hidden.
     */
    private String companyId = "";
    private String userId = "";
    private String token = "";
    private String userType = "";
    private Boolean loggedIn = false;

    /**
     * Read from the "FRAGMENT_FROM" argument; null when the bundle lacks that key.
     */
    private String fragmentFrom = "";

    // Pagination
    final int pageSize = 20;
    /**
     * Row offset of the next page: it is handed to the task as lastId and sent as iLastId, so 0
     * means the first page. onScroll advances it by pageSize; refresh and delete reset it to 0.
     */
    int offset = 0;
    /**
     * Running count of rows received, increased in onPostExecute; when it is still 0 after a
     * failed request the empty-state layout is shown.
     */
    int totalLoaded = 0;
    /**
     * Set in onScroll before a next-page request and cleared after a successful load, so scrolling
     * while a page is pending does not request it again.
     */
    Boolean loadingMore = false;


    // Image
    ImageLoader imageLoader=ImageLoader.getInstance();

    // Role
    private boolean announcementsAllowed = true;


    public AnnouncementNewFragment() {
    }


    // Helper : Ask for confirmation before deleting an announcement
    private void showDeleteConfirmDialog(String announcementId, String status) {

        // Inflated with no parent because the AlertDialog built below hosts the view.
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        // not cancelable
        builder.setCancelable(false);

        ImageView icon = (ImageView) dialogView.findViewById(R.id.img_icon);
        Button negativeButton = (Button) dialogView.findViewById(R.id.btn_negative);
        Button positiveButton = (Button) dialogView.findViewById(R.id.btn_positive);
        TextView msg = (TextView) dialogView.findViewById(R.id.tv_msg);
        LinearLayout layoutRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);

        // Lollipop and later get rounded dialog and button drawables; older versions keep the
        // layout's own backgrounds.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            positiveButton.setBackgroundResource(R.drawable.common_dialog_button_right);
            negativeButton.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        // Resource lookups are wrapped so a failure only logs, and the dialog still shows with the
        // layout's default text.
        try {
            icon.setImageResource(R.drawable.icon_alert);
            positiveButton.setText(getResources().getString(R.string.txt_action_yes).toUpperCase());
            negativeButton.setText(getResources().getString(R.string.txt_action_cancel).toUpperCase());
            msg.setText(getResources().getString(R.string.txt_delete_announcement_msg2));
        }
        catch (Exception e) {
            Log.e("AnnouncementNewFragment", "" + e.getMessage());
        }

        // Kept in the alertDialog field; both button listeners dismiss through that field, so it
        // always refers to the most recently built dialog.
        alertDialog = builder.create();
        // Set transparent background
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        // Listener
        positiveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Dismisses first, then sends DELETE with an empty source, so
                // UpdateAnnouncementTask shows its progress dialog and, on success, resets paging
                // and reloads from the first page.
                alertDialog.dismiss();
                updateAnnouncement(announcementId, "DELETE", "");
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel only closes the dialog; since it is not cancelable, one of the two
                // buttons is the way out.
                alertDialog.dismiss();
            }
        });
    }


    private void openAnnouncement() {
        // Marks the id held in CommonUtilities.notificationTypeId as READ with source "direct",
        // which skips the progress dialog; on success UpdateAnnouncementTask opens that
        // announcement, clears the notification fields and reloads the list.
        updateAnnouncement(CommonUtilities.notificationTypeId, "READ", "direct");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_announcement_new, container, false);
        ((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar().show();
        // Initialize the views
        initViews(rootView);
        // Runs after initViews because it attaches listeners to the views initViews looked up, and
        // it may start the first load.
        setListeners();
        return rootView;
    }


    // Load announcement
    public void loadAnnouncements(int lastId, int limit, String loadMode) {
        // If no internet
        if (!CommonUtilities.isNetworkAvailable(getActivity())) {
            // Offline path: closes any shared progress dialog and shows a message; no task starts,
            // so the list stays as it was.
            CommonUtilities.dismissProgressDialog();
            String error = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), error, false);
            return;
        }
        boolean proceedAction = CommonUtilities.isHostReachable();
        if (proceedAction) {
            // lastId and limit go straight into the request; loadMode "first" uses the inline
            // loader, while other modes use a modal progress dialog.
            new GetAnnouncements3Task(getAnnouncementsAction, token, userType, lastId, limit, loadMode).execute();
            CommonUtilities.loggedOutFlag = false;
        }
        else {
            CommonUtilities.dismissProgressDialog();
            String error = getResources().getString(R.string.lost_connection_to_host);
            CommonUtilities.showMessageDialog(getActivity(), error, false);
        }
    }


    // Update Announcement
    public void updateAnnouncement(String announcementId, String methodType, String from) {
        // If no internet
        if (!CommonUtilities.isNetworkAvailable(getActivity())) {
            // Same connectivity checks as loadAnnouncements; when either fails no status request
            // is sent and the local list is not changed.
            CommonUtilities.dismissProgressDialog();
            String error = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), error, false);
            return;
        }
        boolean proceedAction = CommonUtilities.isHostReachable();
        if (proceedAction) {
            // Shown callers pass "READ" or "DELETE" as methodType, and "direct" as from only for
            // the notification path.
            new UpdateAnnouncementTask(updateStatusAction, token, announcementId, methodType, from).execute();
            CommonUtilities.loggedOutFlag = false;
        }
        else {
            CommonUtilities.dismissProgressDialog();
            String error = getResources().getString(R.string.lost_connection_to_host);
            CommonUtilities.showMessageDialog(getActivity(), error, false);
        }
    }


    public void initViews(View rootView) {
        // The toolbar views belong to the activity layout, so they are looked up on the activity
        // and not in rootView.
        toolbarTitle = (TextView) getActivity().findViewById(R.id.toolbar_title);
        toolbarIcon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        toolbarBackButton = (ImageButton) getActivity().findViewById(R.id.toolbar_back_btn);
        // Keeps the soft keyboard hidden when this screen's window is shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);;
        listView = (ListView) rootView.findViewById(R.id.lv_announcement);
        announcementContainer = (LinearLayout) rootView.findViewById(R.id.ll_announcement);
        loadingIndicator = (AVLoadingIndicatorView) rootView.findViewById(R.id.loading_indicator);
        listContainer = (CoordinatorLayout) rootView.findViewById(R.id.cl_announcement_list);
        addFab = (FloatingActionButton) rootView.findViewById(R.id.fab_add_announcement);
        noAnnouncementLayout = (LinearLayout) rootView.findViewById(R.id.ll_no_announcement);
        noAnnouncementText = (TextView) rootView.findViewById(R.id.tv_no_announcement);
        addAnnouncementButton = (Button) rootView.findViewById(R.id.btn_add_announcement);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srl_refresh);

        // Set title and action button
        toolbarTitle.setText(getResources().getString(R.string.txt_announcements));
        // The add drawable is set but the icon stays hidden until the role check below decides.
        toolbarIcon.setBackgroundResource(R.drawable.ic_action_content_add);
        toolbarIcon.setVisibility(View.GONE);

        toolbarBackButton.setVisibility(View.VISIBLE);

        // userType and announcementsAllowed are set in onCreate, which runs before onCreateView,
        // so this check sees the session values; for example a STAFF user whose
        // NEIGHBOUR_ANNOUNCEMENTS permission is denied gets no add icon.
        if ((userType.equalsIgnoreCase("OWNER") || userType.equalsIgnoreCase("STAFF"))
                && announcementsAllowed) {
            toolbarIcon.setVisibility(View.VISIBLE);
        }
        else {
            toolbarIcon.setVisibility(View.GONE);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built here against the activity so UpdateAnnouncementTask can show it later.
        progressDialog = new ProgressDialog(getActivity());

        sessionManager = new SessionManager(getActivity());
        // User details are read only for a logged-in session; otherwise the fields keep their
        // empty defaults.
        if (sessionManager.isLoggedIn()) {
            loggedIn = true;

            sessionManager.redirectToLogin();

            // Get user info
            HashMap<String, String> user = sessionManager.getUserDetails();
            // Keys "token", "companyid", "userid" and "usertype" of the session map feed the
            // request token and the role and sender checks.
            token = user.get("token");
            companyId = user.get("companyid");
            userId = user.get("userid");
            userType = user.get("usertype");
        }

        // Get passed values
        Bundle bundle = getArguments();
        // Arguments are optional; with no bundle, fragmentFrom stays an empty string.
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            Log.d("AnnouncementNewFragment", "bundle: " + bundle);
        }

        // Setting manager
        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());


        // Get account permission
        accountSettingManager.getAvailabilityMap();

        // Check role
        if (CommonUtilities.hasSystemRole) {
            // The permission is checked only when a system role exists and the manager map is
            // non-empty; otherwise announcementsAllowed keeps its default of true.
            if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                if (!CommonUtilities.systemRoleManagers
                        .get("NEIGHBOUR_ANNOUNCEMENTS").hasPermission()) {
                    // Adding announcements is not permitted
                    announcementsAllowed = false;
                }
            }
        }

        // Open the pending announcement directly
        if (CommonUtilities.openedFromNotification) {
            // Started from onCreate, before any view exists; setListeners then skips the first
            // load, so on success the list is loaded once, by the reload UpdateAnnouncementTask
            // runs after the read.
            openAnnouncement();
        }
    }


    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard for the window that the given view belongs to.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }


    public void setListeners() {
        toolbarBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops this screen and hides the action bar that onCreateView showed.
                getActivity().getSupportFragmentManager().popBackStack();
                ((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar().hide();
            }
        });

        // The empty-state button and the toolbar icon below open the same editor, with action_type
        // "Add".
        addAnnouncementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = new EditAnnouncementFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "AnnouncementNewFragment");
                bundle.putString("action_type", "Add");
                fragment.setArguments(bundle);

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Hiding instead of replacing keeps this fragment and its loaded list alive;
                // popping the "AnnouncementNewFragment" back stack entry shows it again.
                fragmentTransaction.hide(AnnouncementNewFragment.this);
                fragmentTransaction.add(R.id.frame_container, fragment);
                fragmentTransaction.addToBackStack("AnnouncementNewFragment");
                fragmentTransaction.commit();
            }
        });

        toolbarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = new EditAnnouncementFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "AnnouncementNewFragment");
                bundle.putString("action_type", "Add");
                fragment.setArguments(bundle);

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.hide(AnnouncementNewFragment.this);
                fragmentTransaction.add(R.id.frame_container, fragment);
                fragmentTransaction.addToBackStack("AnnouncementNewFragment");
                fragmentTransaction.commit();
            }
        });

        // Pull-to-refresh restarts paging from the first page once connectivity checks pass; when
        // they fail the current list is kept.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // If no internet
                if (!CommonUtilities.isNetworkAvailable(getActivity())) {
                    CommonUtilities.dismissProgressDialog();
                    String error = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), error, false);
                }
                else{
                    boolean proceedAction = CommonUtilities.isHostReachable();
                    if (proceedAction) {
                        swipeRefreshLayout.setRefreshing(true);
                        // The list is emptied and the adapter notified before the reload, so no
                        // stale rows show; with offset and totalLoaded at 0 the reload uses lastId
                        // 0, which builds a new adapter.
                        announcementList.clear();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        offset = 0;
                        totalLoaded = 0;
                        loadAnnouncements(offset, pageSize, "refresh");
                        CommonUtilities.loggedOutFlag = false;
                    }
                    else {
                        CommonUtilities.dismissProgressDialog();
                        String error = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), error, false);
                    }
                }
                // Runs on every path at the end of the callback, so the swipe spinner is cleared
                // right after the request is started or refused.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        announcementContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns false so the touch still reaches the children after the keyboard is
                // hidden.
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Requests the next page only when every loaded row is in the list, the list is
                // longer than the screen, its last row is visible, the row count is a whole number
                // of pages and no request is pending. Example: 20 rows with 8 visible; at
                // firstVisibleItem 12, 12 + 8 equals 20 and 20 % 20 is 0, so offset becomes 20 and
                // rows from 20 are requested. If that page brings 13 rows, 33 % 20 is 13 and no
                // further request is made.
                if (totalLoaded >= totalItemCount) {
                    if (totalItemCount > visibleItemCount) {
                        if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
                            if ((totalItemCount != 0) && (totalItemCount % pageSize == 0) && (!loadingMore)) {
                                // Set before the request starts so later onScroll calls during the
                                // same fling cannot send it again.
                                loadingMore = true;
                                offset += pageSize;
                                loadAnnouncements(offset, pageSize, "scroll");
                            }
                        }
                    }
                }
            }
        });

        // When opened from a notification the first load is left to the reload that follows the
        // READ request.
        if (!CommonUtilities.openedFromNotification) {
            // Load first time
            loadAnnouncements(offset, pageSize, "first");
        }
    }



    /**
     * Fetches one page on a background thread. onPostExecute appends its rows to
     * announcementList and then decides between a new adapter and a notify.
     */
    private class GetAnnouncements3Task extends AsyncTask<Void, Void, Void> {
        /**
         * Each task builds its own WebService; only the request parameters and response fields are
         * shared with the fragment.
         */
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String type;
        private final int lastId;
        private final int limit;
        private final String loadMode;
        /**
         * Rows are collected here off the main thread and handed to announcementList only in
         * onPostExecute.
         */
        private final ArrayList<HashMap<String, Object>> pageRows = new ArrayList<>();
        /**
         * Number of elements in the returned data array; stays 0 when the request fails.
         */
        private int pageCount = 0;

        GetAnnouncements3Task(String action, String token, String type, int lastId, int limit, String loadMode) {
            this.action = action;
            this.token = token;
            this.type = type;
            this.lastId = lastId;
            this.limit = limit;
            this.loadMode = loadMode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Must match onPostExecute: "first" shows the inline indicator, while "refresh" and
            // "scroll" show the modal progress dialog.
            if (loadMode.equalsIgnoreCase("first")) {
                CommonUtilities.showLoader(loadingIndicator);
            }
            else {
                CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Written into the fragment's shared requestParams, so the same keys of any earlier
            // request are overwritten.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sType", type);
            requestParams.put("iLastId", lastId);
            requestParams.put("iLimit", limit);

            // Stored in the fragment fields that onPostExecute reads again after this method
            // returns.
            responseData = webService.sendRequest(requestParams);
            requestSuccess = Boolean.parseBoolean(responseData.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseData));

            if (requestSuccess) {
                try {
                    // Compared by reference; loadAnnouncements builds the task with the
                    // getAnnouncementsAction field itself, so the check matches for those
                    // requests.
                    if (action == getAnnouncementsAction) {
                        dataArray = new JSONArray(responseData.get("data").toString());
                        // pageCount takes the array length before any row is parsed.
                        pageCount = dataArray.length();

                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject c = dataArray.getJSONObject(i);
                            // getString throws JSONException for a missing key, which ends the
                            // loop in the catch below; rows already parsed remain in pageRows.
                            String announcementId = c.getString("announcementId");
                            String senderId = c.getString("senderId");
                            String senderName = c.getString("senderName");
                            String senderGender = c.getString("senderGender");
                            String senderPhoto = c.getString("senderPhoto");
                            String title = c.getString("title");
                            String content = c.getString("content");
                            String read = c.getString("read");
                            String status = c.getString("status");
                            String postNow = c.getString("postNow");
                            String postTime = c.getString("postTime");
                            String shareManagement = c.getString("shareManagement");
                            String shareResidentOwner = c.getString("shareResidentOwner");
                            String shareResident = c.getString("shareResident");
                            String shareCommittee = c.getString("shareCommittee");
                            String shareSecurity = c.getString("shareSecurity");
                            String createdTime = c.getString("createdTime");
                            String modifiedTime = c.getString("modifiedTime");


                            // Individual announcement
                            HashMap<String, Object> announcement = new HashMap<>();
                            announcement.put("announcementId", announcementId);
                            announcement.put("senderId", senderId);
                            announcement.put("senderName", senderName);
                            announcement.put("senderGender", senderGender);
                            announcement.put("title", title);
                            announcement.put("content", content);
                            announcement.put("read", read);
                            announcement.put("status", status);
                            announcement.put("postNow", postNow);
                            announcement.put("postTime", postTime);
                            announcement.put("shareManagement", shareManagement);
                            announcement.put("shareResidentOwner", shareResidentOwner);
                            announcement.put("shareResident", shareResident);
                            announcement.put("shareCommittee", shareCommittee);
                            announcement.put("shareSecurity", shareSecurity);
                            announcement.put("createdTime", createdTime);
                            announcement.put("modifiedTime", modifiedTime);

                            // Check if any photo is set or not
                            Bitmap userBitmap = null;
                            // The photo is fetched synchronously on this background thread,
                            // skipping the text "null" and empty text; the map then holds a Bitmap
                            // or null under senderPhoto instead of the URL.
                            if (!senderPhoto.equals("null") && !senderPhoto.equals("")) {
                                userBitmap = imageLoader.loadImageSync(senderPhoto);
                            }
                            announcement.put("senderPhoto", userBitmap);

                            // Add single announcement into array list
                            pageRows.add(announcement);
                        }
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("AnnouncementNewFragment", "Fail to catch json data. ");
                }
            }
            else {
                Log.e("AnnouncementNewFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Rows are appended here on the main thread, where the adapter reads them.
            totalLoaded = totalLoaded + pageCount;
            announcementList.addAll(pageRows);
            // Dismiss the progress dialog
            if (loadMode.equalsIgnoreCase("first")) {
                CommonUtilities.hideLoader(loadingIndicator);
            }
            else {
                CommonUtilities.dismissProgressDialog();
            }

            // View and resource work runs only while the fragment is still attached to its
            // activity.
            if (isAdded()) {
                if (requestSuccess) {
                    // Show list view
                    listContainer.setVisibility(View.VISIBLE);
                    noAnnouncementLayout.setVisibility(View.GONE);

                    // lastId is 0 for the first load, a refresh and the reload after delete or
                    // pending read. Those calls build a new adapter over announcementList. Later
                    // pages only notify, because the adapter wraps that same list, to which
                    // the rows were appended above.
                    if (lastId == 0) {
                        // First page: create a new adapter
                        Log.d("Jack", String.valueOf(dataArray.length()));
                        try {
                            // getActivity is checked because the adapter needs a Context for its
                            // inflater.
                            if (getActivity() != null) {
                                adapter = new CustomAnnouncementAdapter(getActivity(), announcementList,
                                        R.layout.list_single_announcement, new String[]{}, new int[]{});
                                listView.setAdapter(adapter);
                                listView.setTextFilterEnabled(true);
                                adapter.notifyDataSetChanged();

                                // Set each time a new adapter is built, so it always reads through
                                // the current adapter.
                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
                                        try {
                                            // getItem reads from announcementList, the same list
                                            // indexed by position further down.
                                            HashMap<String, Object> selectItem = (HashMap<String, Object>) adapter.getItem(position);
                                            final String announcementId = (String) selectItem.get("announcementId");
                                            String updateItemRead = (String) selectItem.get("read");
                                            // Unread rows decrement the drawer badge, turn the
                                            // read colour, are marked read locally and send READ;
                                            // on success UpdateAnnouncementTask opens the viewer.
                                            // Rows already read open the viewer directly without a
                                            // request.
                                            if (updateItemRead.equalsIgnoreCase("N")) {
                                                // Minus total count of unread announcement
                                                for (Map.Entry<String, List<NavDrawerItemNew>> entry : CommonUtilities.navDrawerSections.entrySet()) {
                                                    String key = entry.getKey();
                                                    List<NavDrawerItemNew> value = entry.getValue();

                                                    // Update for Announcement
                                                    if (key.equals(getString(R.string.txt_e_info))) {
                                                        for (NavDrawerItemNew single : value) {
                                                            if (single.getTitle()
                                                                    .equals(getString(R.string.txt_announcements))) {
                                                                single.setCount(single.getCount() - 1);
                                                            }
                                                        }
                                                    }
                                                }

                                                LinearLayout backgroundLayout = (LinearLayout) v.findViewById(R.id.ll_noti_bg);
                                                // Same translucent colour getView gives read rows,
                                                // so the row looks read before the list redraws.
                                                backgroundLayout.setBackgroundColor(Color.parseColor("#33eef9fd"));
                                                // Changes the shared map, so later binding and
                                                // clicks on this row treat it as read.
                                                announcementList.get(position).put("read", "Y");
                                                updateAnnouncement(announcementId, "READ", "");
                                            }
                                            else {
                                                // Opens the viewer with the id, using the same
                                                // hide-and-add transaction as the editor.
                                                Bundle bundle = new Bundle();
                                                bundle.putString("announcementId", announcementId);
                                                bundle.putString("FRAGMENT_FROM", "AnnouncementNewFragment");
                                                Fragment fragment = new ViewAnnouncementFragment();
                                                fragment.setArguments(bundle);
                                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                                fragmentTransaction.hide(AnnouncementNewFragment.this);
                                                fragmentTransaction.add(R.id.frame_container, fragment);
                                                fragmentTransaction.addToBackStack("AnnouncementNewFragment");
                                                fragmentTransaction.commit();
                                            }
                                        }
                                        catch (IndexOutOfBoundsException e) {
                                            Log.e("AnnouncementNewFragment", "Index out of bound Error :" + e.getMessage());
                                        }
                                    }
                                });
                            }
                        }
                        catch(Exception e) {
                            Log.e("AnnouncementNewFragment", "Error :" + e.getMessage());
                        }
                    }
                    else {
                        // Later pages reach the same list object through the existing adapter, so
                        // a notify is enough.
                        adapter.notifyDataSetChanged();
                    }
                    // Cleared only after a successful load, allowing onScroll to request another
                    // page.
                    loadingMore = false;
                }
                else {
                    Log.d("Jack", String.valueOf(totalLoaded));
                    // A failure with nothing loaded shows the empty state and hides the toolbar
                    // add icon.
                    if (totalLoaded == 0) {
                        listContainer.setVisibility(View.GONE);
                        noAnnouncementLayout.setVisibility(View.VISIBLE);
                        toolbarIcon.setVisibility(View.GONE);

                        // OWNER or STAFF with permission get the add button and the no-new text;
                        // without permission, the no-announcement-yet text; other user types, the
                        // no-new text without a button.
                        if (userType.equalsIgnoreCase("OWNER") || userType.equalsIgnoreCase("STAFF")) {
                            if (announcementsAllowed) {
                                addAnnouncementButton.setVisibility(View.VISIBLE);
                                noAnnouncementText.setText(getResources().getString(R.string.txt_no_new_announcement));
                            }
                            else {
                                addAnnouncementButton.setVisibility(View.GONE);
                                noAnnouncementText.setText(getResources().getString(R.string.txt_no_announcement_yet2));
                            }
                        }
                        else {
                            addAnnouncementButton.setVisibility(View.GONE);
                            noAnnouncementText.setText(getResources().getString(R.string.txt_no_new_announcement));
                        }
                    }
                    else {
                        // no more data
                        if (limit != 1) {
                            // Reached when a request fails after rows were already loaded, such as
                            // a page past the end; skipped when limit is 1.
                            Toast.makeText(getActivity(), "No more announcement", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }



    /**
     * The from and to mappings are passed empty, so SimpleAdapter binds nothing itself; getView
     * fills each row from the row's map.
     */
    public class CustomAnnouncementAdapter extends SimpleAdapter implements Filterable {
        private Context context;
        private ArrayList<HashMap<String, Object>> items = new ArrayList<>();

        public LayoutInflater inflater=null;
        private ImageLoader imageLoader = ImageLoader.getInstance();

        public CustomAnnouncementAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
                                    String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.context = context;
            // Keeps the same list object it was given, which must be an ArrayList of HashMaps or
            // the cast throws.
            items=(ArrayList<HashMap<String, Object>>) data;
            inflater = (LayoutInflater)(this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder viewHolder;
                // New rows inflate the layout, cache their views in a ViewHolder tag and set up
                // swiping once; recycled rows reuse the tag.
                if (convertView == null) {
                    convertView=inflater.inflate(R.layout.list_single_announcement, null);
                    viewHolder = new ViewHolder();
                    viewHolder.titleView = (TextView) convertView.findViewById(R.id.tvTitle);
                    viewHolder.contentView = (TextView) convertView.findViewById(R.id.tvContent);
                    viewHolder.timeView = (TextView) convertView.findViewById(R.id.tvTime);
                    viewHolder.trashIcon = (ImageView) convertView.findViewById(R.id.ivTrash);
                    viewHolder.backgroundLayout = (LinearLayout) convertView.findViewById(R.id.ll_noti_bg);

                    viewHolder.swipeLayout = (SwipeLayout)convertView.findViewById(R.id.sl_reveal);
                    convertView.setTag(viewHolder);

                    // Init swipe menu
                    viewHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
                    viewHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right,
                            convertView.findViewById(R.id.bottom_wrapper));
                    // Every swipe callback only writes a debug log.
                    viewHolder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                        @Override
                        public void onStartOpen(SwipeLayout layout) {
                            Log.d("AnnouncementNewFragment", "onStartOpen");
                        }

                        @Override
                        public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                            //when user's hand released.
                            Log.d("AnnouncementNewFragment", "onHandRelease");
                        }

                        @Override
                        public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                            //you are swiping.
                            Log.d("AnnouncementNewFragment", "onUpdate");
                        }

                        @Override
                        public void onOpen(SwipeLayout layout) {
                            Log.d("AnnouncementNewFragment", "onStartClose");
                        }

                        @Override
                        public void onStartClose(SwipeLayout layout) {
                            //when the Surface totally Open.
                            Log.d("AnnouncementNewFragment", "onOpen");
                        }

                        @Override
                        public void onClose(SwipeLayout layout) {
                            //when the Surface totally Close.
                            Log.d("AnnouncementNewFragment", "onClose");
                        }
                    });
                }
                else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }


                // Get the data of the item
                HashMap<String, Object> selectItem = (HashMap<String, Object>) getItem(position);
                final String announcementId = (String) selectItem.get("announcementId");
                String senderId = (String) selectItem.get("senderId");
                String title = (String) selectItem.get("title");
                String content = (String) selectItem.get("content");
                String readStatus = (String) selectItem.get("read");
                String status = (String) selectItem.get("status");
                String postNow = (String) selectItem.get("postNow");
                String postTime = (String) selectItem.get("postTime");
                String createdTime = (String) selectItem.get("createdTime");
                String timeText;
                int timeTextColor;

                // "Y" gets the translucent colour and "N" the opaque one; any other value leaves
                // the colour of whatever row the view last showed.
                if (readStatus.equalsIgnoreCase("Y")) {
                    // Set background color in separate layout
                    viewHolder.backgroundLayout.setBackgroundColor(Color.parseColor("#33eef9fd"));
                }
                else if (readStatus.equalsIgnoreCase("N")) {
                    viewHolder.backgroundLayout.setBackgroundColor(Color.parseColor("#eef9fd"));
                }

                // Set title and content
                viewHolder.titleView.setText(CommonUtilities.decodeText(title));
                viewHolder.contentView.setText(CommonUtilities.decodeText(content));
                // Status "A" with postNow "Y" shows createdTime, "A" with anything else shows
                // postTime, and every other status shows the scheduled message with "[date, time]"
                // replaced by postTime, in the error colour.
                if (status.equalsIgnoreCase("A")) {
                    if (postNow.equalsIgnoreCase("Y")) {
                        // Only show the date posted of the announcement
                        timeText = createdTime;
                        timeTextColor = getResources().getColor(R.color.txt_subtitle_light_black_color);
                    }
                    else {
                        timeText = postTime;
                        timeTextColor = getResources().getColor(R.color.txt_subtitle_light_black_color);
                    }
                }
                else {
                    timeText = getResources().getString(R.string.txt_scheduled_to_post_on_msg).replace("[date, time]", postTime);
                    timeTextColor = getResources().getColor(R.color.txt_error);
                }

                // Set timeView
                viewHolder.timeView.setTextColor(timeTextColor);
                viewHolder.timeView.setText(timeText);

                // Only allow an owner or staff sender to swipe their own announcement
                if ((userType.equalsIgnoreCase("OWNER") || userType.equalsIgnoreCase("STAFF"))
                        && senderId.equalsIgnoreCase(userId)) {
                    viewHolder.swipeLayout.setSwipeEnabled(true);
                }
                else {
                    viewHolder.swipeLayout.setSwipeEnabled(false);
                }

                // Set action for trash icon
                viewHolder.trashIcon.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        showDeleteConfirmDialog(announcementId, readStatus);
                    }
                });
            }
            catch (Exception e) {
                // Any binding error is logged and the view is still returned.
                Log.e("AnnouncementNewFragment", "Error :" + e.getMessage());
            }
            return convertView;
        }


        /**
         * Caches the row's view lookups so recycled rows skip findViewById.
         */
        private class ViewHolder {
            TextView titleView;
            TextView contentView;
            TextView timeView;
            ImageView trashIcon;
            LinearLayout backgroundLayout;
            SwipeLayout swipeLayout;
        }
    }




    // Update Announcement
    private class UpdateAnnouncementTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String announcementId;
        private final String statusType;
        private final String source;

        UpdateAnnouncementTask(String action, String token, String announcementId, String statusType, String source) {
            this.action = action;
            this.token = token;
            this.announcementId = announcementId;
            this.statusType = statusType;
            this.source = source;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // "direct" requests run without the progress dialog; every other source shows it until
            // onPostExecute.
            if (!source.equalsIgnoreCase("direct")) {
                progressDialog.setCancelable(false);
                // A transparent window leaves only the custom loading layout visible.
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                progressDialog.show();
                // Set after show because the dialog builds its own content when first shown, which
                // this layout then replaces.
                progressDialog.setContentView(R.layout.loading_indicator_view);
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iAnnouncementId", announcementId);
            requestParams.put("sStatusType", statusType);
            // The status type travels in sStatusType; the rest names the action, token and
            // announcement id.
            requestParams.put("sRequestType", "GET");

            responseData = webService.sendRequest(requestParams);
            requestSuccess = Boolean.parseBoolean(responseData.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseData));

            if (!requestSuccess) {
                Log.e("AnnouncementNewFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismiss the progress dialog after receiving all data from API
            if (!source.equalsIgnoreCase("direct")) {
                progressDialog.dismiss();
            }

            // Results are ignored once the fragment has left its activity.
            if (isAdded()) {
                // Check for success data
                if (requestSuccess) {
                    // A delete resets paging and empties the list, then falls through to the
                    // reload below, whose lastId 0 builds a new adapter.
                    if (statusType.equalsIgnoreCase("DELETE")) {
                        // Reset data
                        offset = 0;
                        totalLoaded = 0;
                        announcementList.clear();

                    }
                    else if (statusType.equalsIgnoreCase("READ")) {
                        Bundle bundle = new Bundle();
                        bundle.putString("announcementId", announcementId);
                        bundle.putString("FRAGMENT_FROM", "AnnouncementNewFragment");
                        Fragment fragment = new ViewAnnouncementFragment();
                        fragment.setArguments(bundle);
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.hide(AnnouncementNewFragment.this);
                        fragmentTransaction.add(R.id.frame_container, fragment);
                        fragmentTransaction.addToBackStack("AnnouncementNewFragment");
                        fragmentTransaction.commit();

                        if (!CommonUtilities.openedFromNotification) {
                            return;
                        }
                        // Set back to false
                        CommonUtilities.openedFromNotification = false;
                        CommonUtilities.notificationTypeId = "";
                        CommonUtilities.notificationType = "";
                    }
                    else {
                        // Any other status type ends here without reloading the list.
                        return;
                    }
                    // Load announcements again
                    loadAnnouncements(offset, pageSize, "first");
                }
            }
        }
    }
}
