/*
 * Shows a paged list of facilities fetched from a web service, and opens a booking detail screen
 * for a tapped row or a my-booking screen from the toolbar icon. onCreate reads the session token
 * and arguments, then onCreateView wires the views and listeners and asks for the first page with
 * start id 0. Scrolling to the end of the list asks for further pages through loadFacilities,
 * which checks connectivity before starting GetFacilitiesTask. That task posts the token, start id
 * and limit, parses the returned rows off the UI thread, and on the UI thread merges them into
 * facilityList, the one list the adapter is bound to. The fields facilityList, totalItems, lastId,
 * isLoading and success are shared between the fragment and the task.
 */
package com.ixririx.pruksa.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.adapter.CustomFacilityAdapter;
import com.ixririx.pruksa.fragment.Residence.MyBookingFragment;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacilitiesFragment extends Fragment {
    /**
     * Holds the most recent MyBookingFragment built by the toolbar icon; each tap makes a new one.
     */
    Fragment childFragment = null;

    private ImageButton toolbarBackButton, toolbarIconButton;
    private LinearLayout facilityLayout;
    private RelativeLayout noBookingLayout;
    private TextView toolbarTitle, noBookingText;

    private ListView facilitiesList;
    private CustomFacilityAdapter adapter;

    /**
     * Created in onCreate and shown and dismissed by every GetFacilitiesTask, so all page requests
     * share one dialog.
     */
    private ProgressDialog progressDialog; // Progress Dialog
    private SessionManager sessionManager;
    /**
     * Sent as sAction. Every task is built with this same value, so its parsing branch in
     * doInBackground runs.
     */
    private String actionName = "getFacilities";

    /**
     * One instance serves every request; each task writes the same four keys into it before
     * sending.
     */
    private RequestParams requestParams = new RequestParams();
    /**
     * Cleared only when a first page (start id 0) succeeds; later pages append to it, and the
     * adapter reads it directly.
     */
    private ArrayList<HashMap<String, Object>> facilityList = new ArrayList<>();
    /**
     * responseMap, data and success are written in doInBackground and read afterwards in
     * onPostExecute.
     */
    private HashMap<String, Object> responseMap;
    private JSONArray data;
    private Boolean success;

    /**
     * Filled in onCreate only when the session is logged in, otherwise they stay empty; only token
     * is sent with requests.
     */
    private String companyId = "";
    private String userId = "";
    private String token = "";
    private String userType = "";

    private Boolean loggedIn = false;
    private String fragmentFrom = "";

    /**
     * Scratch values for the row being parsed. Each loop pass overwrites them, so after a page
     * they hold that page's last row.
     */
    private String id, type, name, description, openTime, closeTime, breakStart, breakEnd, closeDay, personName, email, contact, totalCourt, enableBooking, deposit, advanceBookingDay, autoApproval, remark, maintenance, maintenanceStart, maintenanceEnd, allowToBook, icon, documentType, document, photo1, photo2, photo3, photo4, photo5;
    /**
     * Used both as the limit of each request and as the step between start ids. onScroll also
     * needs the row count to be a multiple of it.
     */
    final int pageSize = 30;
    /**
     * totalItems is the row count after the last merged page and starts at 0 as a field. lastId is
     * the start id of the last page merged.
     */
    int totalItems, lastId = 0;
    /**
     * Guards against starting a second request while one is running or after paging has stopped.
     */
    Boolean isLoading = false;

    /**
     * Shared loader instance, used in the background loop to fetch icons synchronously.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Empty public constructor, which the framework needs to recreate the fragment.
     */
    public FacilitiesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_facilities, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        toolbarTitle = (TextView) rootView.findViewById(R.id.toolbar_title);
        toolbarBackButton = (ImageButton) rootView.findViewById(R.id.toolbar_back_btn);
        toolbarIconButton = (ImageButton) rootView.findViewById(R.id.toolbar_icon);

        facilitiesList = (ListView) rootView.findViewById(R.id.lv_facilities);
        facilityLayout = (LinearLayout) rootView.findViewById(R.id.ll_facility);
        noBookingLayout = (RelativeLayout) rootView.findViewById(R.id.rl_no_booking);
        noBookingText = (TextView) rootView.findViewById(R.id.tv_no_booking);

        // Sets the toolbar title and shows the icon that opens the booking list.
        toolbarTitle.setText(getResources().getString(R.string.txt_facilities));
        toolbarIconButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ic_navigation_more_horiz_white));
        toolbarIconButton.setVisibility(View.VISIBLE);

        //hide the keyboard when touch any point outside edit text focus
        facilityLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch for other handlers, so taps still reach the
                // views beneath.
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        facilitiesList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // A further page is requested only when the list is scrolled to its end, holds
                // more rows than fit on screen, has a row count that is an exact multiple of
                // pageSize (so the last page came back full), that count does not exceed
                // totalItems, and no request is running. For example, with 30 rows, 10 visible and
                // the first visible at 20: 20 + 10 = 30 and 30 % 30 == 0, so loadFacilities(30, 30)
                // runs and lastId moves from 0 to 30 once that page arrives.
                if (totalItems >= totalItemCount && totalItemCount > visibleItemCount && (firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount != 0 && (totalItemCount % pageSize == 0) && !isLoading) {
                    // Set before the request starts so that the many onScroll calls during one
                    // fling start only one task. It goes back to false when a page arrives, the
                    // first page fails, or the request cannot be started.
                    isLoading = true;
                    loadFacilities(lastId + pageSize, pageSize);
                }
            }
        });

        //onClick listener
        toolbarBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops this screen off the back stack and keeps the action bar hidden for the
                // screen shown next.
                getActivity().getSupportFragmentManager().popBackStack();
                ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }
        });

        toolbarIconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides this fragment rather than replacing it, so its view and loaded rows stay
                // alive, and popping the back stack shows it again unchanged.
                childFragment = new MyBookingFragment();
                Bundle bundle = new Bundle();
                // Passes this fragment's name under the same FRAGMENT_FROM key that onCreate reads
                // from its own arguments.
                bundle.putString("FRAGMENT_FROM","FacilitiesFragment");
                childFragment.setArguments(bundle);

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.hide(FacilitiesFragment.this);
                transaction.add(R.id.frame_container, childFragment);
                transaction.addToBackStack("FacilitiesFragment");
                transaction.commit();
            }
        });

        // Resets lastId on each view creation, for example after returning from the detail screen
        // opened with replace. The first page then clears the list and rebuilds the adapter
        // instead of appending duplicates.
        lastId = 0;
        loadFacilities(lastId, pageSize);

        return rootView;
    }

    /**
     * Checks the network first and then the host. If either check fails, it dismisses the shared
     * progress dialog, clears isLoading so a later scroll can try again, and shows a message
     * dialog. No task is started in that case.
     */
    public void loadFacilities(int startId, int limit) {
        String toastMessage = "";
        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isHostReachable()) {
                new GetFacilitiesTask(actionName, token, startId, limit).execute();
                // Resets the shared reconnectPending flag once a request has been started.
                CommonUtilities.reconnectPending = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                isLoading = false;
                toastMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), toastMessage,false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            isLoading = false;
            toastMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), toastMessage,false);
        }
    }

    public void hideKeyboard(View view) {
        // Hides the soft keyboard for the window that holds the given view.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so both exist before onCreateView calls loadFacilities.
        progressDialog = new ProgressDialog(getActivity());
        sessionManager = new SessionManager(getActivity());

        // When not logged in, token stays empty and the empty value is still sent with each
        // request.
        if (sessionManager.isLoggedIn()) {
            loggedIn = true;
            sessionManager.redirectToLogin();

            //Fetch user details
            HashMap<String, String> user = sessionManager.getUserDetails();
            // The values are read from the map returned by getUserDetails under these lowercase
            // keys.
            token = user.get("token");
            companyId = user.get("companyid");
            userId = user.get("userid");
            userType = user.get("usertype");
        }

        Bundle bundle = getArguments();
        // Arguments are optional; without them fragmentFrom stays empty.
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            Log.d("FacilitiesFragment","bundle: "+bundle);
        }
    }

    /**
     * Loads one page of facilities off the UI thread. It fills rows, data and success for
     * onPostExecute to use. The constructor captures the start id and limit, so later scrolling
     * cannot change a request that is already running.
     */
    private class GetFacilitiesTask extends AsyncTask<Void, Void, Void> {
        /**
         * Each task has its own WebService instance.
         */
        WebService webService = new WebService();
        private final String action, token;
        /**
         * These shadow the fragment's lastId and token. onPostExecute writes the start id back
         * through FacilitiesFragment.this once a page succeeds.
         */
        private final int lastId, limit;
        private final ArrayList<HashMap<String, Object>> rows = new ArrayList<>();

        GetFacilitiesTask(String act, String token, int startId, int limit) {
            action = act;
            this.token = token;
            this.lastId = startId;
            this.limit = limit;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Overwrites the keys in the shared requestParams, so the values sent are always those
            // of this task.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iLastId", lastId);
            requestParams.put("iLimit", limit);

            // Blocking call, made here because doInBackground runs off the UI thread.
            responseMap = webService.sendRequest(requestParams);
            // Boolean.parseBoolean yields true only for the text "true" in any case, so any other
            // value counts as failure.
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            // On failure rows stays empty and onPostExecute shows the no-facility view only for a
            // first page.
            if (success) {
                try {
                    if (action == actionName) {
                        data = new JSONArray(responseMap.get("data").toString());
                        // Rows are collected here and added to the shared list in onPostExecute,
                        // on the UI thread. Later pages reuse the adapter built on the first page,
                        // which is bound to that list object.

                        for (int i = 0; i < data.length(); i++) {
                            // getString throws JSONException when a key is missing. That ends the
                            // loop, but the rows already added are kept, success stays true, and
                            // that partial page is still merged.
                            JSONObject c = data.getJSONObject(i);
                            id = c.getString("id");
                            type = c.getString("type");
                            name = c.getString("name");
                            description = c.getString("description");
                            openTime = c.getString("opentime");
                            closeTime = c.getString("closeTime");
                            breakStart = c.getString("breakstart");
                            breakEnd = c.getString("breakend");
                            closeDay = c.getString("closeday");
                            personName = c.getString("personname");
                            email = c.getString("email");
                            contact = c.getString("contact");
                            totalCourt = c.getString("totalcourt");
                            enableBooking = c.getString("enablebooking");
                            deposit = c.getString("deposit");
                            advanceBookingDay = c.getString("advancbookingday");
                            autoApproval = c.getString("autoapproval");
                            remark = c.getString("Remark");
                            maintenance = c.getString("Maintenence");
                            maintenanceStart = c.getString("MaintenenceStart");
                            maintenanceEnd = c.getString("MaintenenceEnd");
                            allowToBook = c.getString("allowToBook");
                            icon = c.getString("icon");
                            documentType = c.getString("documenttype");
                            document = c.getString("document");
                            photo1 = c.getString("photo1");
                            photo2 = c.getString("photo2");
                            photo3 = c.getString("photo3");
                            photo4 = c.getString("photo4");
                            photo5 = c.getString("photo5");

                            // Keys keep the server's spelling. The click handler and the detail
                            // bundle use exactly these strings, so renaming one means renaming all
                            // three.
                            HashMap<String, Object> hashMap = new HashMap<>();
                            hashMap.put("id", id);
                            hashMap.put("type", type);
                            hashMap.put("name", name);
                            hashMap.put("description", description);
                            hashMap.put("opentime", openTime);
                            hashMap.put("closeTime", closeTime);
                            hashMap.put("breakstart", breakStart);
                            hashMap.put("breakend", breakEnd);
                            hashMap.put("closeday", closeDay);
                            hashMap.put("personname", personName);
                            hashMap.put("email", email);
                            hashMap.put("contact", contact);
                            hashMap.put("totalcourt", totalCourt);
                            hashMap.put("enablebooking", enableBooking);
                            hashMap.put("deposit", deposit);
                            hashMap.put("advancbookingday", advanceBookingDay);
                            hashMap.put("autoapproval", autoApproval);
                            hashMap.put("Remark", remark);
                            hashMap.put("Maintenence", maintenance);
                            hashMap.put("MaintenenceStart", maintenanceStart);
                            hashMap.put("MaintenenceEnd", maintenanceEnd);
                            hashMap.put("allowToBook", allowToBook);

                            // A JSON null read with getString comes back as the text "null", so
                            // both that and an empty string skip the image load. b then stays
                            // null.
                            Bitmap b = null;
                            if(!icon.equals("null")&&!icon.equals("")){
                                // Loads synchronously on this background thread, so each icon adds
                                // to the time before the page appears.
                                b = imageLoader.loadImageSync(icon);
                            }

                            // Both the URL and the decoded bitmap are stored; bitmapicon may be
                            // null.
                            hashMap.put("urlicon", icon);
                            hashMap.put("bitmapicon", b);
                            Log.d("FacilitiesFragment","bmp: "+b);
                            hashMap.put("documenttype", documentType);
                            hashMap.put("document", document);
                            hashMap.put("photo1", photo1);
                            hashMap.put("photo2", photo2);
                            hashMap.put("photo3", photo3);
                            hashMap.put("photo4", photo4);
                            hashMap.put("photo5", photo5);
                            // The same placeholder drawable id, stored as a string, for every row.
                            hashMap.put("picture", Integer.toString(R.drawable.icn_facility));

                            // Adding item to list view
                            rows.add(hashMap);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("FacilitiesFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("FacilitiesFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog cannot be cancelled by the user, so it stays up until onPostExecute
            // dismisses it.
            progressDialog.setCancelable(false);
            // A ColorDrawable of 0 is fully transparent, so only the custom layout shows.
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            progressDialog.show();
            // Called after show so the loading layout replaces the content ProgressDialog builds
            // when it is first shown.
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // dismiss the dialog after loading the facilities
            progressDialog.dismiss();

            if (success) {
                // A first page clears old rows, so a reload after the view is recreated does not
                // duplicate them.
                if (lastId == 0) {
                    facilityList.clear();
                }
                facilityList.addAll(rows);
                // onScroll compares this with the list's row count before asking for another page.
                totalItems = facilityList.size();
                // Copies this task's start id to the fragment. For example, after the page at 30
                // merges, the next scroll request asks for start id 60.
                FacilitiesFragment.this.lastId = lastId;
                facilitiesList.setVisibility(View.VISIBLE);
                noBookingLayout.setVisibility(View.GONE);
                // Only a first page builds the adapter and the click listener; later pages just
                // notify the existing adapter.
                if (lastId == 0) {
                    Log.d("Jack", String.valueOf(data.length()));
                    try {
                        // getActivity is null if the fragment was detached while the task ran, and
                        // then no adapter is set.
                        if (getActivity() != null) {
                            adapter = new CustomFacilityAdapter(getActivity(), facilityList,
                                    R.layout.list_single_facility, new String[]{}, new int[]{});

                            facilitiesList.setAdapter(adapter);

                            facilitiesList.setTextFilterEnabled(true);
                            adapter.notifyDataSetChanged();
                            // Launching new screen on Selecting Single ListItem
                            facilitiesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // getting values from selected ListItem
                                    String bFacilityId, bFacilityType, bFacilityName, bFacilityDescription, bOpenTime, bCloseTime, bBreakStart, bBreakEnd, bCloseDay, bPersonName, bEmail, bContact, bTotalCourt, bEnableBooking, bDeposit, bAdvanceBookingDay, bAutoApproval, bRemark, bMaintenance, bMaintenanceStart, bMaintenanceEnd, bAllowToBook, bIcon, bDocumentType, bDocument, bPhoto1, bPhoto2, bPhoto3, bPhoto4, bPhoto5;
                                    // Reads the row map built in doInBackground from the adapter
                                    // at the tapped position.
                                    HashMap<String, Object> facObj = (HashMap<String, Object>) FacilitiesFragment.this.adapter.getItem(position);
                                    // Every value is cast to String; the bitmapicon entry is not
                                    // read, so the bitmap is not passed on.
                                    bFacilityId = (String) facObj.get("id");
                                    bFacilityType = (String) facObj.get("type");
                                    bFacilityName = (String) facObj.get("name");
                                    bFacilityDescription = (String) facObj.get("description");
                                    bOpenTime = (String) facObj.get("opentime");
                                    bCloseTime = (String) facObj.get("closeTime");
                                    bBreakStart = (String) facObj.get("breakstart");
                                    bBreakEnd = (String) facObj.get("breakend");
                                    bCloseDay = (String) facObj.get("closeday");
                                    bPersonName = (String) facObj.get("personname");
                                    bEmail = (String) facObj.get("email");
                                    bContact = (String) facObj.get("contact");
                                    bTotalCourt = (String) facObj.get("totalcourt");
                                    bEnableBooking = (String) facObj.get("enablebooking");
                                    bDeposit = (String) facObj.get("deposit");
                                    bAdvanceBookingDay = (String) facObj.get("advancbookingday");
                                    bAutoApproval = (String) facObj.get("autoapproval");
                                    bRemark = (String) facObj.get("Remark");
                                    bMaintenance = (String) facObj.get("Maintenence");
                                    bMaintenanceStart = (String) facObj.get("MaintenenceStart");
                                    bMaintenanceEnd = (String) facObj.get("MaintenenceEnd");
                                    bAllowToBook = (String) facObj.get("allowToBook");
                                    bIcon = (String) facObj.get("urlicon");
                                    bDocumentType = (String) facObj.get("documenttype");
                                    bDocument = (String) facObj.get("document");
                                    bPhoto1 = (String) facObj.get("photo1");
                                    bPhoto2 = (String) facObj.get("photo2");
                                    bPhoto3 = (String) facObj.get("photo3");
                                    bPhoto4 = (String) facObj.get("photo4");
                                    bPhoto5 = (String) facObj.get("photo5");

                                    // Bundle keys repeat the row map keys, with urlicon carrying
                                    // the icon URL.
                                    Bundle bundle = new Bundle();
                                    bundle.putString("id", bFacilityId);
                                    bundle.putString("type", bFacilityType);
                                    bundle.putString("name", bFacilityName);
                                    bundle.putString("description", bFacilityDescription);
                                    bundle.putString("opentime", bOpenTime);
                                    bundle.putString("closeTime", bCloseTime);
                                    bundle.putString("breakstart", bBreakStart);
                                    bundle.putString("breakend", bBreakEnd);
                                    bundle.putString("closeday", bCloseDay);
                                    bundle.putString("personname", bPersonName);
                                    bundle.putString("email", bEmail);
                                    bundle.putString("contact", bContact);
                                    bundle.putString("totalcourt", bTotalCourt);
                                    bundle.putString("enablebooking", bEnableBooking);
                                    bundle.putString("deposit", bDeposit);
                                    bundle.putString("advancbookingday", bAdvanceBookingDay);
                                    bundle.putString("autoapproval", bAutoApproval);
                                    bundle.putString("Remark", bRemark);
                                    bundle.putString("Maintenence", bMaintenance);
                                    bundle.putString("MaintenenceStart", bMaintenanceStart);
                                    bundle.putString("MaintenenceEnd", bMaintenanceEnd);
                                    bundle.putString("allowToBook", bAllowToBook);
                                    bundle.putString("urlicon", bIcon);
                                    bundle.putString("documenttype", bDocumentType);
                                    bundle.putString("document", bDocument);
                                    bundle.putString("photo1", bPhoto1);
                                    bundle.putString("photo2", bPhoto2);
                                    bundle.putString("photo3", bPhoto3);
                                    bundle.putString("photo4", bPhoto4);
                                    bundle.putString("photo5", bPhoto5);

                                    Fragment detailFragment = new FacilityBookingDetailsFragment();
                                    detailFragment.setArguments(bundle);

                                    // Replace removes this fragment's view. Coming back through
                                    // the back stack runs onCreateView again, which reloads from
                                    // start id 0.
                                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                    transaction.replace(R.id.frame_container, detailFragment);
                                    transaction.addToBackStack("FacilitiesFragment");
                                    transaction.commit();
                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.e("FacilitiesFragment", "Error :" + e.getMessage());
                    }
                } else {
                    // The adapter is bound to facilityList, so the rows appended above appear
                    // after this notify.
                    adapter.notifyDataSetChanged();
                }
                // Cleared only after a successful page, which allows the next scroll request.
                isLoading = false;
            } else if (lastId == 0) {
                // A later page that fails or has no rows ("No Record" after a full page) keeps the
                // rows shown and leaves isLoading set, so paging stops there.
                isLoading = false;
                // With a failed first page, the list is hidden and the no-facility message is
                // shown instead.
                facilitiesList.setVisibility(View.GONE);
                noBookingLayout.setVisibility(View.VISIBLE);
                noBookingText.setText(getResources().getString(R.string.txt_no_facility_provided));
            }
        }
    }
}
