/*
 * Shows a scrollable list of defect-report tickets fetched page by page from a web service.
 * onCreate reads the session values, and onCreateView binds the views, wires the listeners and
 * requests the first page of 20. Each request runs getDefectReportTask: its background step posts
 * the parameters and turns the JSON rows into maps, and onPostExecute appends them to
 * defectReportList on the UI thread. Scrolling to the end requests the next page, and
 * pull-to-refresh clears the list and starts again. The offset, row count, loading flag and last
 * response live in fields shared by the listeners and every task.
 */
package com.ixririx.pruksa.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefectReportLinkedTicketListingFragment extends Fragment {

    private String token = "";
    private String userId = "";
    private String userName = "";
    private String userType = "";
    private String actionName = "";
    private String condoId;
    private String companyId;
    private SessionManager sessionManager;
    /**
     * A single instance reused by every task; each request puts the same four keys into it before
     * sending.
     */
    private RequestParams requestParams = new RequestParams();
    /**
     * Backing list for the adapter. Rows reach it only in onPostExecute, and it is cleared before
     * any request with offset 0.
     */
    ArrayList<HashMap<String, Object>> defectReportList = new ArrayList<>();
    private DefectReportAdapter defectReportAdapter = null;
    /**
     * These three fields hold the outcome of the most recent task's background step, and its
     * onPostExecute reads them.
     */
    private HashMap<String, Object> responseData;
    private Boolean requestSuccess;
    private String errorMessage;
    private ProgressDialog progressDialog;
    private JSONArray dataArray;
    /**
     * Size of the first page. The scroll listener uses the literal 20 for later pages and for its
     * multiple-of-20 test, so changing this alone would make the two disagree.
     */
    private final int pageSize = 20;
    /**
     * lastId is the offset sent as iLastId and grows by 20 per extra page. loadedCount counts rows
     * parsed since the last reset and is updated on the background thread.
     */
    private int lastId = 0, loadedCount = 0;
    /**
     * Guards the scroll listener against starting a second page request while one is still
     * pending.
     */
    private Boolean isLoading = false;

    private View toolbarLayout;
    private ImageButton toolbarBackButton;
    private TextView toolbarTitle;
    private LinearLayout rootLayout;
    private RelativeLayout noDefectReportLayout;
    private SwipeRefreshLayout refreshLayout;
    private ListView defectReportListView;

    public DefectReportLinkedTicketListingFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_defect_report_linked_ticket_listing, container, false);

        bindViews(view);
        setListeners();

        // Reset before the first request: fields outlive the view, so a recreated view would
        // otherwise append page one to the old rows.
        defectReportList.clear();
        lastId = 0;
        loadedCount = 0;
        loadDefectReports(lastId, pageSize);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());

        sessionManager = new SessionManager(getActivity().getApplicationContext());

        sessionManager.redirectToLogin();
        // The token read here goes into every request as sToken. The other session values are kept
        // in fields.
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        userName = user.get("username");
        condoId = user.get("condoid");
        companyId = user.get("companyid");
        Log.d("DRLinkedTicketListingFragment", "usertype: " + userType);
    }


    private void bindViews(View view) {
        toolbarLayout = view.findViewById(R.id.layout_toolbar);
        toolbarBackButton = (ImageButton)toolbarLayout.findViewById(R.id.toolbar_back_btn);
        toolbarTitle = (TextView) toolbarLayout.findViewById(R.id.toolbar_title);

        rootLayout = (LinearLayout) view.findViewById(R.id.ll_root);
        noDefectReportLayout = (RelativeLayout) view.findViewById(R.id.rl_no_defect_report);
        defectReportListView = (ListView) view.findViewById(R.id.lv_defect_report);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);

        toolbarTitle.setText(getResources().getString(R.string.txt_defect_report));
    }

    private void setListeners(){

        // Toolbar Back Button
        toolbarBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Set setOnRefreshListener on SwipeRefreshLayout
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Uses the same network and host checks as loadDefectReports, but resets the list
                // only after both pass. On failure the rows already shown stay in place.
                if (CommonUtilities.isNetworkAvailable(getActivity())){
                    if (CommonUtilities.isHostReachable()){
                        refreshLayout.setRefreshing(true);

                        defectReportList.clear();
                        lastId = 0;
                        loadedCount = 0;
                        loadDefectReports(lastId, pageSize);

                        // Logout Flag
                        CommonUtilities.loggedOutFlag = false;
                    }else {
                        CommonUtilities.dismissProgressDialog();
                        String message = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), message, false);
                    }
                } else {
                    String message = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.dismissProgressDialog();
                    CommonUtilities.showMessageDialog(getActivity(), message, false);
                }
                // Runs right after the task is started, so the swipe spinner stops at once. The
                // progress dialog from onPreExecute shows the loading state instead.
                refreshLayout.setRefreshing(false);
            }
        });

        defectReportListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads the next page only once every parsed row is in the list and the list is
                // taller than the screen. Example: after page one, loadedCount and totalItemCount
                // are 20 and visibleItemCount is 8. When firstVisibleItem reaches 12, 12 + 8 = 20
                // and 20 % 20 == 0, so lastId becomes 20 and 20 more rows are requested. If that
                // page returns 15 rows, the total of 35 is not a multiple of 20, so a short page
                // ends paging.
                if (loadedCount >= totalItemCount && totalItemCount > visibleItemCount) {
                    // when the scrollbar is at the end of the list
                    if ((firstVisibleItem + visibleItemCount == totalItemCount) && totalItemCount != 0 && (totalItemCount % 20 == 0) && !isLoading) {
                        // Set before the request so further scroll callbacks during the fetch
                        // cannot start a second load; it is cleared when the response arrives.
                        isLoading = true;
                        lastId += 20;
                        loadDefectReports(lastId, 20);
                    }
                }
            }
        });
    }

    /**
     * The adapter is built with empty from/to arrays, so SimpleAdapter binds nothing itself.
     * getView fills every field by hand from each row map.
     */
    private class DefectReportAdapter extends SimpleAdapter {
        private Context context;
        private ArrayList<HashMap<String, Object>> dataList = new ArrayList<>();
        public LayoutInflater inflater = null;

        DefectReportAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.context = context;
            // Later pages depend on the adapter reading this same list, since they only append to
            // it and call notifyDataSetChanged.
            this.dataList=(ArrayList<HashMap<String, Object>>) data;
            this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Log.d("DRLinkedTicketListingFragment", "defect report list: " + dataList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder viewHolder;
                // A view holder is created once per recycled row view and stored as its tag, so
                // findViewById runs only when a new view is inflated.
                if (convertView == null) {

                    convertView = inflater.inflate(R.layout.list_single_defect_report_admin, null);

                    viewHolder = new ViewHolder();
                    viewHolder.ticketIdView = (TextView) convertView.findViewById(R.id.tv_ticket_id);
                    viewHolder.dateView = (TextView) convertView.findViewById(R.id.tv_date);
                    viewHolder.unitView = (TextView) convertView.findViewById(R.id.tv_unit);
                    viewHolder.reporterView = (TextView) convertView.findViewById(R.id.tv_reporter);
                    viewHolder.statusView = (TextView) convertView.findViewById(R.id.tv_status);
                    viewHolder.dayView = (TextView) convertView.findViewById(R.id.tv_day);

                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                HashMap<String, Object> data = (HashMap<String, Object>) getItem(position);

                // These keys must match the field names the server returns, because rows are
                // stored under those names unchanged.
                String ticketId = (String) data.get("ticketId");
                String date = (String) data.get("date");
                String unit = (String) data.get("unit");
                String reporter = (String) data.get("reporter");
                String status = (String) data.get("status");
                String day = (String) data.get("day");

                // The input pattern reads the hour as 0-23 (HH) and the output writes it as 1-12
                // (hh). For example, an hour of 14 comes out as 02 and 09 stays 09, with the AM/PM
                // marker carried over. If parsing fails, the trace is printed and newDate keeps
                // its initial value.
                SimpleDateFormat inputFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm aa", Locale.ENGLISH);
                SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy, hh:mm aa", Locale.ENGLISH);
                Date d = new Date();
                String newDate = "";

                try {
                    newDate = outputFormat.format(inputFormat.parse(date));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                viewHolder.ticketIdView.setText(ticketId);
                viewHolder.dateView.setText(newDate);
                viewHolder.unitView.setText(unit);
                viewHolder.reporterView.setText(reporter);
                // If binding throws here, for example on a row with no status, the outer catch
                // prints the trace and the row keeps only the fields set so far.
                if(status.equalsIgnoreCase("New")){
                    viewHolder.statusView.setText(getResources().getString(R.string.txt_new));
                    viewHolder.statusView.setTextColor(getResources().getColor(R.color.txt_error));
                }else if(status.equalsIgnoreCase("In-Progress")){
                    viewHolder.statusView.setText(getResources().getString(R.string.txt_in_progress_dash));
                    viewHolder.statusView.setTextColor(getResources().getColor(R.color.status_pending_blacklist_text_color));
                }else if(status.equalsIgnoreCase("PendingSignature")){
                    viewHolder.statusView.setText(getResources().getString(R.string.txt_pending_signature));
                    viewHolder.statusView.setTextColor(getResources().getColor(R.color.common_text_color));
                }else if(status.equalsIgnoreCase("Closed")){
                    // Puts the raw server date string, not the reformatted one, into the resource
                    // text's "[date, time]" placeholder.
                    String closedOnDateTime = getResources().getString(R.string.txt_closed_on_date_time).replace("[date, time]", date);
                    viewHolder.statusView.setText(closedOnDateTime);
                    viewHolder.statusView.setTextColor(getResources().getColor(R.color.status_active));
                }else {
                    // Any unrecognised status shows a dash and keeps whatever text colour the
                    // recycled view last had.
                    viewHolder.statusView.setText("-");
                }
                viewHolder.dayView.setText(day);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }

        private class ViewHolder {
            TextView ticketIdView, dateView, unitView, reporterView, statusView, dayView;

        }
    }

    // Load Defect report
    private void loadDefectReports(int lastId, int limit){
        // Starts a task only when the network is available and the host is reachable. Otherwise it
        // dismisses any shared progress dialog and shows the matching message.
        if (CommonUtilities.isNetworkAvailable(getActivity())){
            if(CommonUtilities.isHostReachable()) {
                getDefectReportTask task = new getDefectReportTask(actionName, token, lastId, limit);
                task.execute();

                // Logout Flag
                CommonUtilities.loggedOutFlag = false;
            }else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    /**
     * Each task captures its own action, token, offset and limit, so onPostExecute judges the
     * request it actually sent even if the fragment's lastId has moved.
     */
    private class getDefectReportTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final int lastId;
        private final int limit;
        /**
         * Rows are built here off the UI thread and are handed to defectReportList only in
         * onPostExecute.
         */
        private final ArrayList<HashMap<String, Object>> page = new ArrayList<>();

        getDefectReportTask(String action, String token, int lastId, int limit){
            this.action = action;
            this.token = token;
            this.lastId = lastId;
            this.limit = limit;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The fields shown on screen are read only from rows parsed into page inside the
            // success branch below.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iLastId", lastId);
            requestParams.put("iLimit", limit);
            responseData = webService.sendRequest(requestParams);

            // Both success and error are read from every response before success is checked.
            requestSuccess = Boolean.parseBoolean(responseData.get("success").toString());
            errorMessage = responseData.get("error").toString();

            Log.d("RESPONSE", String.valueOf(responseData));

            if (requestSuccess){
                try{
                    if (action == actionName){
                        dataArray = new JSONArray(responseData.get("data").toString());
                        // Counted before the rows reach the list. The scroll listener's
                        // loadedCount >= totalItemCount test holds back paging until onPostExecute
                        // has appended them.
                        loadedCount += dataArray.length();
                        // Each row keeps the names the server gives its fields, which the adapter reads.
                        for (int i = 0; i < dataArray.length(); i++){
                            JSONObject row = dataArray.getJSONObject(i);
                            HashMap<String, Object> ticket = new HashMap<>();
                            for (Iterator<String> keys = row.keys(); keys.hasNext(); ){
                                String key = keys.next();
                                ticket.put(key, row.getString(key));
                            }
                            page.add(ticket);
                        }
                    }
                } catch (JSONException e){
                    e.printStackTrace();
                    Log.d("DRLinkedTicketListingFragment", "Fail to catch json data. ");
                }
            }else Log.e("DRLinkedTicketListingFragment", "Couldn't get any data from the url");

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            progressDialog.dismiss();
            CommonUtilities.dismissProgressDialog();

            // Views are updated only when isAdded() returns true; otherwise the result is dropped.
            if(isAdded()) {

                if (requestSuccess){

                    refreshLayout.setVisibility(View.VISIBLE);
                    defectReportListView.setVisibility(View.VISIBLE);
                    noDefectReportLayout.setVisibility(View.GONE);
                    // Appending this task's page on the UI thread keeps the list the adapter reads
                    // from being changed by the background step.
                    defectReportList.addAll(page);

                    try{

                        // An offset of 0 means the first page after load or refresh, so a fresh
                        // adapter is bound. Later pages only notify the existing one.
                        if (lastId == 0){
                            defectReportAdapter = new DefectReportAdapter(getActivity(), defectReportList, R.layout.list_single_defect_report_admin, new String[]{ }, new int[]{ });
                            defectReportListView.setAdapter(defectReportAdapter);
                        }
                        defectReportAdapter.notifyDataSetChanged();
                        // Cleared only after the rows are visible, which re-enables loading
                        // another page from the scroll listener.
                        isLoading = false;

                        //set onItemClickListener
                        defectReportListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                HashMap<String, Object> data = (HashMap<String, Object>) defectReportAdapter.getItem(position);

                            }
                        });
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }else{
                    // The flag is cleared here too, so a failed page does not block future scroll
                    // loads.
                    isLoading = false;
                    // Rolls back the offset this failed page advanced. For example, a failed
                    // request at lastId 40 with limit 20 sets the fragment's lastId back to 20, so
                    // the next scroll asks for 40 again.
                    if (lastId > 0){
                        DefectReportLinkedTicketListingFragment.this.lastId = lastId - limit;
                    }
                    // The empty-state layout replaces the list only when no rows have been parsed
                    // since the last reset. A failed later page leaves the existing rows visible.
                    if (loadedCount == 0){
                        refreshLayout.setVisibility(View.GONE);
                        defectReportListView.setVisibility(View.GONE);
                        noDefectReportLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }
}
