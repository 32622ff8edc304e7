/*
 * Loads a property's key-collection booking history from the web service in pages of 20 and shows
 * it in a pull-to-refresh list. onCreate reads the session and the property id and resident name
 * from the arguments; onCreateView binds views, resets paging and starts the first page. Each page
 * runs in a GetBookingHistoryTask that posts the request, parses rows into maps on the worker
 * thread, then appends them to historyEntries on the UI thread. The adapter wraps that same list,
 * so changing it and calling notifyDataSetChanged updates the screen. Scrolling to the end
 * requests the next page, and a swipe clears everything and starts again from the first page.
 */
package com.ixririx.pruksa.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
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

public class KeyCollectionHistoryFragment extends android.support.v4.app.Fragment {

    //Global Variable
    private String token = "";
    /**
     * userId, companyId and userType are filled in onCreate from the SessionManager user details,
     * next to token; only token is put into the request, as sToken.
     */
    private String userId = "";
    private String companyId = "";
    private String userType = "";
    /**
     * Both come from the argument Bundle read in onCreate(). They stay null when no Bundle is given, and
     * null is then passed on as the title and the iPropertyId value.
     */
    private String propertyId, residentName;

    private ImageButton backButton;
    private ListView historyListView;
    private KeyCollectionHistoryAdapter historyAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout noHistoryLayout;

    /**
     * request, historyItems, response and success are shared with GetBookingHistoryTask.
     * doInBackground writes them on the worker thread and onPostExecute reads them afterwards on
     * the UI thread.
     */
    RequestParams request = new RequestParams();
    JSONArray historyItems;
    HashMap<String, Object> response;
    Boolean success;

    private SessionManager sessionManager;

    android.support.v4.app.Fragment targetFragment = null;

    //History action
    private String getBookingHistoryAction = "getKCBookingHistory";

    /**
     * Adds up the rows received across all pages, e.g. pages of 20 and 7 give 27. Pull-to-refresh
     * and a rebuilt view reset it, so a failed first page shows the empty layout.
     */
    int totalCount = 0;
    Boolean loading = false;

    /**
     * Sent as iLimit. It also decides whether a page was full, and only a full page lets the
     * scroll listener ask for another one.
     */
    final int pageSize = 20;
    /**
     * Paging cursor sent as iLastId. A value of 0 means first page: a new adapter is built. Any
     * other value only re-notifies the adapter that already exists.
     * The list's scroll listener moves it on to totalCount, the offset of the next page.
     */
    int lastId = 0;
    private boolean initialLoad = true;

    /**
     * Backing list for the adapter, which keeps the same object in its items field. Rows are only
     * added or removed here, on the UI thread, followed by notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, Object>> historyEntries = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        {
            ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

            View rootView = inflater.inflate(
                    R.layout.fragment_key_collection_history, container, false);

            View commonToolbar = rootView.findViewById(R.id.common_toolbar);

            //Bind Title bar component
            backButton = (ImageButton) commonToolbar.findViewById(R.id.toolbar_back_btn);
            backButton.setBackgroundResource(R.drawable.icon_action_navigation_previous_item);
            backButton.setVisibility(View.VISIBLE);

            //Show the resident name in the title bar
            TextView toolbarTitle = (TextView) commonToolbar
                    .findViewById(R.id.toolbar_title);
            toolbarTitle.setText(residentName);


            // Must run before loadHistory and setupRefresh, because the task's onPostExecute and
            // the refresh listener use the views bound here.
            bindViews(rootView);

            setupBackButton();

            // Starts a fetch of the first page every time the view is built.
            lastId = 0;
            totalCount = 0;
            // historyEntries is a fragment field and survives a rebuilt view, so it is emptied
            // before the first page builds a new adapter over it.
            historyEntries.clear();
            loadHistory();

            setupRefresh();

            // With the last row on screen after full pages, the next page is asked for from the
            // rows received so far. lastId equal to totalCount means it was asked for already.
            historyListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Example: after two full pages totalCount is 40 and lastId is 20, so offset
                    // 40 is requested. After 47 rows, 47 % 20 is 7 and paging stops. While a
                    // request is in flight totalCount has not grown yet, so lastId equals it and
                    // no second request is made.
                    if (firstVisibleItem + visibleItemCount == totalItemCount && lastId < totalCount && totalCount % pageSize == 0) {
                        lastId = totalCount;
                        loadHistory();
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }
            });

            return rootView;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Runs before the user details are read below.
        sessionManager.redirectToLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");

        // onCreate runs before onCreateView, so residentName is already set when the toolbar title
        // is written.
        Bundle args = getArguments();
        if (args != null) {
            propertyId = args.getString("bundle_propertyId");
            residentName = args.getString("bundle_residentName");
        }

    }

    private void bindViews(View rootView) {
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeKcHistory);
        noHistoryLayout = (LinearLayout) rootView.findViewById(R.id.ll_no_kc_history);
        historyListView = (ListView) rootView.findViewById(R.id.lv_kc_history);
    }


    /**
     * Fetches one page of history. Its arguments are copied into final fields at construction, so
     * its own lastId field, not the fragment's, decides in onPostExecute whether this was the
     * first page.
     */
    public class GetBookingHistoryTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String sessionToken;
        private final String action;
        private final String propertyId;
        private final int limit;
        private final int lastId;
        private final ArrayList<HashMap<String, Object>> pageEntries = new ArrayList<>();

        GetBookingHistoryTask(String action, String sessionToken, String propertyId, int limit, int lastId) {
            this.action = action;
            this.sessionToken = sessionToken;
            this.propertyId = propertyId;
            this.limit = limit;
            this.lastId = lastId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Only dismissed inside the isAdded() branch of onPostExecute, so the dialog stays up when
            // that branch is skipped.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));

        }

        @Override
        protected Void doInBackground(Void... params) {


            // A fresh RequestParams is built for each run and stored in the shared request field.
            request = new RequestParams();

            request.put("sAction", action);
            request.put("sToken", sessionToken);
            request.put("iPropertyId", propertyId);
            request.put("iLimit", limit);
            request.put("iLastId", lastId);

            //Convert the string response to hashMap
            response = webService.sendRequest(request);

            //Convert the success object to boolean
            success = Boolean.parseBoolean(response.get("success").toString());

            //For debugging
            Log.d("RESPONSE", String.valueOf(response));

            // success came from Boolean.parseBoolean on the response's success value, so only
            // "true" in any letter case counts; any other text takes the else branch.
            if (success) {

                try {
                    // loadHistory always passes getBookingHistoryAction, so this branch is the
                    // only one that parses rows.
                    if(action.equals(getBookingHistoryAction)) {
                        historyItems = new JSONArray(response.get("data").toString());

                        // Updated on the worker thread. The scroll listener reads it on the UI
                        // thread to decide whether to fetch the next page.
                        totalCount += historyItems.length();

                        for (int i = 0; i < historyItems.length(); i++) {
                            // getString throws JSONException for a missing key, which ends parsing
                            // of this page. A JSON null comes back as the text "null", which is
                            // why getView compares values with "null".
                            JSONObject c = historyItems.getJSONObject(i);
                            String id = c
                                    .getString("id");
                            String date = c
                                    .getString("date");
                            String status = c
                                    .getString("status");
                            String adminName = c
                                    .getString("adminName");
                            String remark = c
                                    .getString("remark");
                            String createdTime = c
                                    .getString("createdTime");
                            String modifiedTime = c
                                    .getString("modifiedTime");


                            // The keys match the names getView reads back, such as date, status,
                            // adminName, remark and modifiedTime.
                            HashMap<String, Object> map = new HashMap<String, Object>();

                            map.put("id", id);
                            map.put("date", date);
                            map.put("status", status);
                            map.put("adminName", adminName);
                            map.put("remark", remark);
                            map.put("createdTime", createdTime);
                            map.put("modifiedTime", modifiedTime);

                            // Collected on the worker thread and added to historyEntries in
                            // onPostExecute, followed by notifyDataSetChanged.
                            pageEntries.add(map);
                        }
                    }

                } catch (JSONException e) {
                    // Rows parsed before the failing one stay in pageEntries, and success stays
                    // true, so onPostExecute still shows them.
                    e.printStackTrace();
                    Log.d("KeyCollectionSearchFragment", "Fail to catch json data. ");
                }


            } else {
                Log.e("KeyCollectionSearchFragment", "Couldn't get any data from the url");
            }
            return null;

        }

        /**
         * Runs on the UI thread once doInBackground has finished.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // When isAdded() is false, everything below is skipped, including dismissing the dialog and
            // clearing initialLoad.
            if(isAdded()) {

                initialLoad = false;

                CommonUtilities.dismissProgressDialog();

                if (success) {

                    // The whole page is added in one step, on the UI thread, before the adapter is
                    // created or notified.
                    historyEntries.addAll(pageEntries);

                    swipeRefreshLayout.setVisibility(View.VISIBLE);
                    noHistoryLayout.setVisibility(View.GONE);

                    // The arrays are empty because getView binds every row itself, so
                    // SimpleAdapter's own key-to-view mapping is not used.
                    String[] from = new String[0];
                    int[] to = new int[0];

                    // lastId is the task's copy here. A value of 0 means this is the first page,
                    // so a new adapter is built over historyEntries; any later page only notifies
                    // the adapter from the first page.
                    if(lastId == 0){

                        Log.d("KeyCollectionSearchFragment", "onPostExecute: " + String.valueOf(historyItems.length()));

                        try {
                            if (getActivity() != null) {

                                historyAdapter = new KeyCollectionHistoryAdapter(
                                        getActivity(), historyEntries,
                                        R.layout.list_item_kc_history, from, to);

                                historyListView.setAdapter(historyAdapter);
                                historyListView.setTextFilterEnabled(true);

                                historyAdapter.notifyDataSetChanged();

                            }
                        } catch (Exception ex) {
                            Log.e("KeyCollectionSearchFragment", "onPostExecute: " + " Error:" + ex.getMessage());
                        }
                    }else{

                        historyAdapter.notifyDataSetChanged();
                    }

                    loading = false;


                } else {
                    Log.d("KeyCollectionSearchFragment", "onPostExecute: " + String.valueOf(totalCount));

                    // The empty layout only appears when no rows have arrived yet. Example: with
                    // 20 rows shown, a failed second page leaves the list as it is.
                    if(totalCount == 0) {

                        swipeRefreshLayout.setVisibility(View.GONE);
                        noHistoryLayout.setVisibility(View.VISIBLE);

                    }


                }
            }
        }

    }


    /**
     * SimpleAdapter over the historyEntries maps. getView fills each row from the map's keys and
     * does not use SimpleAdapter's from/to binding.
     */
    public class KeyCollectionHistoryAdapter extends SimpleAdapter implements Filterable {

        public LayoutInflater inflater = null;
        private Context context;
        private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

        private KeyCollectionHistoryAdapter(Context context,
                                            List<? extends Map<String, ?>> data, int resource, String[] from,
                                            int[] to) {

            super(context, data, resource, from, to);
            this.context = context;
            // Cast to the concrete list type; the fragment always passes historyEntries, an
            // ArrayList of HashMaps.
            items = (ArrayList<HashMap<String, Object>>) data;
            inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Rows are recycled, so every visibility set here has to be set again on each call. If any
         * exception is thrown, it is logged and the row is returned as bound so far.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder holder;
                // A new row is inflated once and its child views are cached in a ViewHolder tag; a
                // reused row takes them from the tag.
                if (convertView == null) {

                    //setup the layout
                    convertView = inflater.inflate(
                            R.layout.list_item_kc_history, null);
                    holder = new ViewHolder();
                    holder.dateText = (TextView) convertView.findViewById(R.id.tv_date);
                    holder.updatedText = (TextView) convertView.findViewById(R.id.tv_updated);
                    holder.remarkText = (TextView) convertView.findViewById(R.id.tv_remark);
                    holder.statusText = (TextView) convertView.findViewById(R.id.tv_status);
                    holder.updatedLayout = (LinearLayout) convertView.findViewById(R.id.ll_updated);
                    holder.remarkLayout = (LinearLayout) convertView.findViewById(R.id.ll_remark);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // getItem returns the map at this position in the list passed to the constructor.
                HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);
                String date = (String) item.get("date");
                String adminName = (String) item.get("adminName");
                String modifiedTime = (String) item.get("modifiedTime");
                String remark = (String) item.get("remark");
                String status = (String) item.get("status");

                // The text "null" is what getString returns for a JSON null, so it is treated as
                // missing along with null and empty.
                if(status!= null && !status.equals("null") && !TextUtils.isEmpty(status)){

                    // A status outside these seven clears the text, so a reused row does not
                    // keep its previous status.
                    switch(status){

                        case "APPROVED":
                            holder.statusText.setText(context.getResources().getString(R.string.txt_approved));
                            holder.statusText.setTextColor(context.getResources().getColor(R.color.status_approve_color));
                            break;
                        
                        case "COLLECTED":
                            holder.statusText.setText(context.getResources().getString(R.string.txt_collected));
                            holder.statusText.setTextColor(context.getResources().getColor(R.color.status_approve_color));
                            break;
                        case "PENDING":
                            holder.statusText.setText(context.getResources().getString(R.string.txt_status_pending));
                            holder.statusText.setTextColor(context.getResources().getColor(R.color.status_pending_color));
                            break;
                        case "ABSENT":
                            holder.statusText.setText(getActivity().getResources().getString(R.string.txt_unsuccessful));
                            holder.statusText.setTextColor(context.getResources().getColor(R.color.status_reject_text_color));
                            break;
                        case "DECLINED":
                            holder.statusText.setText(getActivity().getResources().getString(R.string.txt_rejected));
                            holder.statusText.setTextColor(context.getResources().getColor(R.color.status_reject_text_color));
                            break;
                        case "CANCELLED":
                            holder.statusText.setText(getActivity().getResources().getString(R.string.txt_cancelled));
                            holder.statusText.setTextColor(context.getResources().getColor(R.color.status_reject_text_color));
                            break;
                        case "EXPIRED":
                            holder.statusText.setText(getResources().getString(R.string.txt_expired));
                            holder.statusText.setTextColor(getResources().getColor(R.color.text_grey_light));
                            break;
                        default:
                            holder.statusText.setText("");
                            break;
                    }


                }

                // The remark row is made visible for every status except EXPIRED. This comes
                // before the remark check below, which can still hide it when the remark is empty.
                if(status.equals("EXPIRED")) {
                    holder.remarkLayout.setVisibility(View.GONE);
                }else{
                    holder.remarkLayout.setVisibility(View.VISIBLE);
                }

                // A null date leaves the previous text in place; the text "null" or an empty
                // string shows "-".
                if(date!= null) {
                    if(!date.equals("null") && !TextUtils.isEmpty(date)) {
                        holder.dateText.setText(date);
                    }else{
                        holder.dateText.setText("-");
                    }
                }

                if (remark!=null && !remark.equals("null") && !TextUtils.isEmpty(remark)) {
                    holder.remarkText.setText(remark);
                } else {
                    holder.remarkLayout.setVisibility(View.GONE);
                }

                // The updated line appears only when both the admin name and the modified time are
                // present and not "null".
                if (adminName==null || modifiedTime==null || adminName.equals("null") || TextUtils.isEmpty(adminName) || modifiedTime.equals("null") || TextUtils.isEmpty(modifiedTime) ) {
                    holder.updatedLayout.setVisibility(View.GONE);


                }else{
                    // Fills the string resource's template by replacing "[admin name]" with the
                    // admin name and "[date,time]" with the modified time.
                    String updatedAdminTime = context.getResources().getString(R.string.txt_updated_admin_time)
                            .replace("[admin name]", adminName);
                    updatedAdminTime = updatedAdminTime.replace("[date,time]", modifiedTime);
                    holder.updatedText.setText(updatedAdminTime);
                    // Recycled rows may have hidden this layout before
                    holder.updatedLayout.setVisibility(View.VISIBLE);
                }


            } catch (Exception ex) {
                Log.e("KeyCollectionSearchFragment", "Error Message: " + ex.getMessage());
            }
            return convertView;
        }

        private class ViewHolder {
            TextView dateText;
            TextView updatedText;
            TextView remarkText;
            TextView statusText;
            LinearLayout updatedLayout;
            LinearLayout remarkLayout;

        }
    }

    /**
     * Starts the task only when the device is online and the host answers. Otherwise it dismisses
     * any progress dialog and shows a message, with no request sent. The page fetched is the one
     * set by the current lastId.
     */
    private void loadHistory(){

        String message = "";

        //check internet is available or not
        boolean isConnected = CommonUtilities.isNetworkAvailable(getActivity());

        if(isConnected){

            //check server is connected or not
            if(CommonUtilities.isHostReachable()){

                GetBookingHistoryTask getBookingHistoryTask = new GetBookingHistoryTask(getBookingHistoryAction,
                        token, propertyId, pageSize, lastId);
                getBookingHistoryTask.execute();
                // Cleared once a request has been started.
                CommonUtilities.refreshRequired = false;

            }else{

                CommonUtilities.dismissProgressDialog();

                message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);

            }

        }else{

            CommonUtilities.dismissProgressDialog();
            message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);

        }
    }

    /**
     * On a swipe it resets the paging state and empties the list, then loads the first page. The
     * adapter is notified right away so the old rows vanish before the new ones arrive.
     */
    private void setupRefresh() {
        // Swipe Refresh
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                String message = "";

                //check internet is available or not
                boolean isConnected = CommonUtilities.isNetworkAvailable(getActivity());

                if(isConnected){

                    //check server is connected or not
                    if(CommonUtilities.isHostReachable()){

                        //set the refresh progress visible
                        swipeRefreshLayout.setRefreshing(true);

                        lastId = 0;
                        totalCount = 0;

                        //clear the list
                        historyEntries.clear();
                        // historyAdapter stays null until a first page has succeeded.
                        if (historyAdapter != null) {
                            historyAdapter.notifyDataSetChanged();
                        }

                        loadHistory();
                        CommonUtilities.refreshRequired = false;

                    }else{

                        CommonUtilities.dismissProgressDialog();
                        message = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), message, false);

                    }

                }else{

                    CommonUtilities.dismissProgressDialog();
                    message = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), message, false);

                }

                // Runs just after the task has been started, so the swipe spinner stops at once;
                // the progress dialog from onPreExecute covers the load.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

    }

    private void setupBackButton() {

        // Go to parent fragment
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Returns to the previous fragment on the activity's back stack.
                getActivity().getSupportFragmentManager().popBackStack();

            }
        });
    }
}
