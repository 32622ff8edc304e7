/*
 * Shows a paged list of transaction records for one hardware id passed in the fragment arguments,
 * fetched from a web service 20 rows at a time. onCreate reads the session token and the
 * arguments, and onCreateView binds the views and starts the first load. Swipe-to-refresh resets
 * paging and reloads, and scrolling to the end of a full page requests the next one. Each load
 * runs a GetBLEHardwareTask, which posts the action, token, id, offset and limit, and parses the
 * JSON rows on the background thread. Its onPostExecute then appends those rows to bleList, which
 * the adapter reads directly. Each task writes its results into fragment fields (response,
 * success, dataArray, loadedCount) that all loads share.
 */
package com.ixririx.pruksa.fragment.Security;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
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
 * Needs an arguments Bundle, because onCreate calls getString on getArguments() without a null
 * check.
 */
public class BLEHardwareNameFragment extends Fragment {

    private static final String TAG = BLEHardwareNameFragment.class.getSimpleName();

    /* Views */
    private ImageButton backButton;
    LinearLayout noHardwareLayout;
    private ListView bleListView;
    private SwipeRefreshLayout refreshLayout;

    /* BLE Details */
    private String bleId, date, vehicleCount, status, caller;
    /**
     * Sent as sAction with every request. doInBackground also compares the task's action against
     * this field before it parses the data array.
     */
    private String actionName = "getBLE2Transactions";

    /* Array of BLE Hardware */
    ArrayList<HashMap<String, Object>> bleList = new ArrayList<>();

    /* List Adapter */
    private CustomBleHardwareAdapter adapter;

    /* Variables */
    HashMap<String, Object> response;
    /**
     * success, dataArray and error are written on the background thread by whichever task is
     * running and read later in onPostExecute, so each new task overwrites the values of the
     * previous one.
     */
    Boolean success;
    JSONArray dataArray;
    String error;

    /**
     * Stops onScroll from starting a second page request while one is pending. onScroll sets it to
     * true and onPostExecute clears it.
     */
    private Boolean isLoading;
    private String accountSetting;
    /**
     * Rows asked for per request. pageOffset is the offset sent as iLastId: it moves forward by
     * pageSize for each further page and returns to 0 on refresh. loadedCount totals the rows
     * received since the last refresh.
     */
    final int pageSize = 20;
    int pageOffset = 0;
    int loadedCount = 0;
    private boolean dataLoaded = false;

    /* Progress Dialog */
    ProgressDialog progressDialog;

    /* Session Manager */
    SessionManager sessionManager;

    /* Account Setting Manager */
    AccountSettingManager accountSettings;

    /* User Details */
    String token, userId, companyId, condoId, companyName, userType;

    /* Request parameters */
    RequestParams request = new RequestParams();

    /* Permission Preferences */
    private SharedPreferences permissionPreferences;

    /* Contact permissions */
    String[] permissions = new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_ble_hardware, container, false);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

        // The views must be bound before the listeners and the first load, because all of them use
        // these fields. The first load runs with pageOffset 0, so its onPostExecute creates the
        // adapter.
        bindViews(view);
        setupBackButton();
        loadBleData();
        setupRefreshListener();
        setupScrollListener();

        return view;
    }

    /**
     * Each id must exist in fragment_ble_hardware. A missing view leaves a null field that fails
     * later, when a listener is set or a visibility is changed.
     */
    private void bindViews(View view) {
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);

        noHardwareLayout = (LinearLayout) view.findViewById(R.id.ll_no_hardware);

        bleListView = (ListView) view.findViewById(R.id.lv_ble_hardware);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.ble_srl_refresh);
    }

    /**
     * Pops this fragment off the back stack and keeps the action bar hidden for the screen that
     * shows again.
     */
    private void setupBackButton() {
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                /* Return to previous fragment */
                getActivity().getSupportFragmentManager().popBackStack();

                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }
        });
    }

    private void setupRefreshListener() {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                if(CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isHostReachable()) {

                        refreshLayout.setRefreshing(true);
                        // The adapter wraps bleList itself, so the list is cleared and the adapter
                        // notified at once. Without this, the old rows would stay on screen until
                        // the new first page arrives.
                        bleList.clear();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        // With pageOffset back at 0, the new task's lastId is 0, so onPostExecute
                        // builds a fresh adapter and clears isLoading.
                        pageOffset = 0;
                        loadedCount = 0;
                        loadBleData();
                        CommonUtilities.connectionLost = false;

                    } else {

                        CommonUtilities.dismissProgressDialog();
                        String message = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), message, false);
                    }
                }else{
                    CommonUtilities.dismissProgressDialog();
                    String message = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), message, false);
                }

                // Runs straight after the task is started, so the swipe spinner stops before the
                // data arrives. The progress dialog shown by the task covers the wait instead.
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Asks for the next page only when the user reaches the bottom of a list that exactly fills
     * whole pages.
     */
    private void setupScrollListener() {
        /* Pagination */
        bleListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: loadedCount 20, totalItemCount 20, visibleItemCount 8. Once
                // firstVisibleItem reaches 12, 12 + 8 == 20 and 20 % 20 == 0, so a load at offset
                // 20 starts. If that page returns 7 rows, the total becomes 27, 27 % 20 != 0, and
                // no more loads are made.
                if (loadedCount >= totalItemCount && totalItemCount > visibleItemCount) {
                    boolean loadMore = firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0 && totalItemCount % pageSize == 0;
                    if (loadMore) {
                        if (!isLoading) {
                            isLoading = true;
                            // The offset moves forward before the task is built, because the task
                            // captures pageOffset in its constructor.
                            pageOffset += pageSize;
                            loadBleData();
                        }
                    }
                }
            }
        });
    }

    /**
     * Starts a task for the current pageOffset only when there is a network and the host answers.
     * Otherwise it dismisses any progress dialog and shows the matching message, and it does not
     * change the paging state.
     */
    private void loadBleData() {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new GetBLEHardwareTask(actionName, token, bleId, pageOffset, pageSize).execute();
                // Clears the shared lost-connection flag once a request has been started.
                CommonUtilities.connectionLost = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }

    }

    /**
     * Runs before onCreateView, so the token, bleId and the single ProgressDialog that every task
     * reuses are ready before the first load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissionPreferences = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);
        progressDialog = new ProgressDialog(getActivity());

        /* Session Manager */
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        /* Get User Details */
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        condoId = user.get("condoid");
        companyName = user.get("companyname");
        userType = user.get("usertype");

        /* Account Setting Manager*/
        accountSettings = new AccountSettingManager(getActivity().getApplicationContext());
        /* Get Account Settings*/
        accountSetting = accountSettings.getLatestUpdate();
        // A null latest update is stored as an empty string.
        if (accountSetting == null) {
            accountSetting = "";
        }

        /* In-Coming Arguments */
        Bundle bundle = this.getArguments();
        // bleId is the value each request sends as iBLE2Id.
        bleId = bundle.getString("bleID");
        date = bundle.getString("date");
        vehicleCount = bundle.getString("vehicleCount");
        status = bundle.getString("status");
        caller = bundle.getString("caller");
    }

    /* Custom Adapter */
    public class CustomBleHardwareAdapter extends SimpleAdapter implements Filterable {
        private Context context;
        private ArrayList<HashMap<String, Object>> items = new ArrayList<>();
        public LayoutInflater inflater = null;

        /**
         * from and to are empty because getView binds every field by hand. data must really be an
         * ArrayList of HashMaps, or the cast throws. The adapter holds the list it was given
         * (bleList), so adding rows to bleList and notifying the adapter updates the screen.
         */
        public CustomBleHardwareAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.context = context;
            items = (ArrayList<HashMap<String, Object>>) data;
            inflater = (LayoutInflater) this.context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Reuses recycled row views through the ViewHolder stored in the view's tag. It reads the
         * four keys that doInBackground puts into each row map. Any exception is logged and the
         * row view is returned as it stands.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            try {

                ViewHolder holder;

                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_single_ble2_item, null);
                    holder = new ViewHolder();

                    holder.dateText = (TextView) convertView.findViewById(R.id.tv_ble_date);
                    holder.vehicleCountText = (TextView) convertView.findViewById(R.id.tv_ble_vehicle_count);
                    holder.statusText = (TextView) convertView.findViewById(R.id.tv_ble_true_status);
                    holder.monthText = (TextView) convertView.findViewById(R.id.tv_ble_month);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                HashMap<String, Object> bleitem = (HashMap<String, Object>) getItem(position);

                String bleId = (String) bleitem.get("bleId");
                String bleDate = (String) bleitem.get("bleDate");
                String bleVehicleCount = (String) bleitem.get("bleTotalCard");
                String bleStatus = (String) bleitem.get("bleStatus");

                /* Display information */
                holder.dateText.setText(bleDate);
                holder.vehicleCountText.setText("Total Vehicle Access: " + bleVehicleCount);

                // Status "I" shows in red as failed. Every other value, including an empty one,
                // shows in green as success.
                if (bleStatus.equals("I")) {
                    holder.statusText.setTextColor(Color.parseColor("#FF0000"));
                    holder.statusText.setText(R.string.failed);
                } else {
                    holder.statusText.setTextColor(Color.parseColor("#32CD32"));
                    holder.statusText.setText(R.string.success);
                }

                // The month label comes from the first three-letter English abbreviation found,
                // checked from Jan to Dec. For example, a date string containing "Mar" shows
                // "MAR". If none is found, the label is empty.
                String createdAt = bleDate;

                if (createdAt.contains("Jan")) {
                    holder.monthText.setText("JAN");

                } else if (createdAt.contains("Feb")) {
                    holder.monthText.setText("FEB");

                } else if (createdAt.contains("Mar")) {
                    holder.monthText.setText("MAR");

                } else if (createdAt.contains("Apr")) {
                    holder.monthText.setText("APR");

                } else if (createdAt.contains("May")) {
                    holder.monthText.setText("MAY");

                } else if (createdAt.contains("Jun")) {
                    holder.monthText.setText("JUN");

                } else if (createdAt.contains("Jul")) {
                    holder.monthText.setText("JUL");

                } else if (createdAt.contains("Aug")) {
                    holder.monthText.setText("AUG");

                } else if (createdAt.contains("Sep")) {
                    holder.monthText.setText("SEP");

                } else if (createdAt.contains("Oct")) {
                    holder.monthText.setText("OCT");

                } else if (createdAt.contains("Nov")) {
                    holder.monthText.setText("NOV");

                } else if (createdAt.contains("Dec")) {
                    holder.monthText.setText("DEC");

                } else {
                    holder.monthText.setText("");
                }

            } catch (Exception e) {
                Log.e(TAG, "Error: " + e.getMessage());
            }

            return convertView;
        }

        /**
         * Caches the four TextViews of one row so that findViewById runs only when the row is
         * first inflated.
         */
        public class ViewHolder {
            TextView dateText;
            TextView vehicleCountText;
            TextView statusText;
            TextView monthText;
        }
    }

    /**
     * An AsyncTask instance can execute only once, so loadBleData builds a new one for each
     * request.
     */
    private class GetBLEHardwareTask extends AsyncTask<Void, Void, Void> {

        private final String action;
        private final String token;
        private final String bleId;
        /**
         * Holds the pageOffset at the time the task was built. A value of 0 marks a first page,
         * after the initial load or after a refresh.
         */
        private final int lastId;
        private final int limit;
        /**
         * Each task has its own buffer, so rows from one page never mix into another task's
         * results.
         */
        private final ArrayList<HashMap<String, Object>> pageRows = new ArrayList<>();

        WebService webService = new WebService();

        GetBLEHardwareTask(String action, String token, String bleId, int lastId, int limit) {
            this.action = action;
            this.token = token;
            this.bleId = bleId;
            this.lastId = lastId;
            this.limit = limit;
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            /* Make a Request is using name/value pairs */
            request = new RequestParams();
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("iBLE2Id", bleId);
            request.put("iLastId", lastId);
            request.put("iLimit", limit);

            // The blocking call runs here, off the UI thread. The returned map must hold "success"
            // and "error" entries, because calling toString on a missing one throws.
            response = webService.sendRequest(request);

            /* To get the values from HashMap */
            success = Boolean.parseBoolean(response.get("success").toString());
            error = response.get("error").toString();

            Log.d("RESPONSE", String.valueOf(response));
            Log.d(TAG, "status: " + success);

            if (success) {
                try {
                    if (action == actionName) {
                        dataArray = new JSONArray(response.get("data").toString());

                        // The count grows by the page length before the rows reach bleList.
                        // onScroll compares it against the adapter's item count.
                        loadedCount += dataArray.length();

                        // Each element needs id, date, totalCard and status. A missing key throws
                        // a JSONException, which ends the loop, but rows already in pageRows are
                        // kept.
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject data = dataArray.getJSONObject(i);

                            String bleId = data.getString("id");
                            String bleDate = data.getString("date");
                            String bleTotalCard = data.getString("totalCard");
                            String bleStatus = data.getString("status");

                            HashMap<String, Object> bleDetails = new HashMap<>();

                            bleDetails.put("bleId", bleId);
                            bleDetails.put("bleDate", bleDate);
                            bleDetails.put("bleTotalCard", bleTotalCard);
                            bleDetails.put("bleStatus", bleStatus);

                            // Rows are gathered here and join bleList when the adapter is
                            // notified later, in onPostExecute.
                            pageRows.add(bleDetails);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }

            } else {
                Log.e(TAG, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The dialog is dismissed before the isAdded check, so it closes even if the fragment
            // has been detached.
            progressDialog.dismiss();
            // If the fragment is no longer attached, the task makes no view updates.
            boolean isActive = isAdded();

            if (isActive) {
                if (success) {
                    refreshLayout.setVisibility(View.VISIBLE);
                    noHardwareLayout.setVisibility(View.GONE);
                    bleList.addAll(pageRows);

                    // A first page builds a new adapter over bleList. Later pages only notify the
                    // adapter that already exists.
                    if (lastId == 0) {
                        try {
                            if (getActivity() != null) {
                                adapter = new CustomBleHardwareAdapter(getActivity(), bleList, R.layout.list_single_ble2_item, new String[]{}, new int[]{});
                                bleListView.setAdapter(adapter);
                                bleListView.setTextFilterEnabled(true);
                                adapter.notifyDataSetChanged();

                            }
                        } catch (Exception e) {
                            Log.e(TAG, "onPostExecute Error:" + e.getMessage());
                        }
                    } else {
                        adapter.notifyDataSetChanged();
                    }

                    // An empty later page leaves isLoading true, so onScroll makes no further
                    // requests until a refresh loads a first page again. For example, a page at
                    // offset 40 that returns no rows stops the paging.
                    if (lastId == 0 || !pageRows.isEmpty()) {
                        isLoading = false;
                    }

                } else {
                    Log.d(TAG, "onPostExecute: " + String.valueOf(loadedCount));

                    // The empty-state layout appears only when nothing has been loaded since the
                    // last refresh. A failed later page leaves the rows already shown in place.
                    if (loadedCount == 0) {
                        refreshLayout.setVisibility(View.GONE);
                        noHardwareLayout.setVisibility(View.VISIBLE);
                    } else {
                        int limit = this.limit;
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog cannot be cancelled and has a transparent window. Its content is replaced
            // with the loading indicator only after show(), because the dialog installs its
            // default content while it is being shown.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            progressDialog.show();

            // Including the xml file for our loading screen
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }
    }

}
