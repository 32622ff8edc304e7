/*
 * Lets a visitor search their own visits by name and a required date range, and shows the matches
 * in a list that loads more pages as it is scrolled. Tapping a date field opens a picker from
 * createDialog, and its listener writes the chosen date as text. search checks both dates,
 * converts them to yyyy-MM-dd, resets the paging state and calls loadVisitors, which checks the
 * connection and starts a GetVisitors task. The task fetches one page on a background thread, and
 * onPostExecute appends it to visitList, the list the adapter holds. The scroll listener asks for
 * further pages, and the loading flag keeps to one request in flight.
 */
package com.ixririx.pruksa.fragment.IAmVisitor;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.adapter.MyVisitsAdapter;
import com.ixririx.pruksa.utils.CommonString;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.WebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the search form, the result list and the paging state that the listeners, the search
 * method and the GetVisitors tasks share.
 */
public class AdvanceSearchMyVisitForVisitorFragment extends Fragment {

    private ListView listView;
    private EditText edtFirstDate, edtLastDate, edtSearchInput;
    private ImageButton btnBack;
    private Button btnSearch;
    private TextView tvMsg;
    private LinearLayout llMsg, llVisitor;
    /**
     * Last date picked in either dialog, with month zero-based as DatePicker reports it; the
     * end-date dialog opens on it and both fallback dialogs use it.
     */
    private int year, month, day;
    /**
     * Start date last picked; the end-date dialog uses it as its minimum date, and all three are
     * zero until a start date is picked.
     */
    private int startYear, startMonth, startDay;
    private String monthText;
    /**
     * Rows received since the last search; the scroll listener compares it with the list size, and
     * zero after a "No Record" reply means the search found nothing.
     */
    int totalCount;
    String message;
    /**
     * Written by the background task and read in onPostExecute on the UI thread.
     */
    boolean success;

    RequestParams request = new RequestParams();
    JSONArray visitsJson;
    /**
     * Shared with the adapter: search clears it, and each finished task appends its page to it.
     */
    ArrayList<HashMap<String, Object>> visitList = new ArrayList<HashMap<String, Object>>();
    /**
     * Latest reply map from WebService; onPostExecute reads its "error" entry when the request
     * failed.
     */
    HashMap<String, Object> response;
    MyVisitsAdapter adapter;
    /**
     * Created once in onCreate; each GetVisitors task shows it before its request and dismisses it
     * afterwards.
     */
    ProgressDialog progressDialog;

    /**
     * Device identifier, read once and sent as sDeviceId with every page request.
     */
    private String androidId;

    final int pageSize = 20;
    /**
     * Offset of the next page, advanced by pageSize per scroll load, so pages start at 0, 20, 40
     * and so on.
     */
    int lastId = 0;
    /**
     * True while a scroll-triggered page is loading, so repeated scroll events do not start
     * duplicate requests.
     */
    Boolean loading = false;

    /**
     * Query of the last accepted search, kept so scroll paging repeats it; after search the dates
     * are in yyyy-MM-dd form.
     */
    private String startDate, endDate, searchName;


    /**
     * Start-date picker callback; it also records the pick in startYear, startMonth and startDay,
     * which become the end picker's minimum.
     */
    private DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
            AdvanceSearchMyVisitForVisitorFragment.this.year = year;
            AdvanceSearchMyVisitForVisitorFragment.this.month = monthOfYear;
            AdvanceSearchMyVisitForVisitorFragment.this.day = dayOfMonth;
            startYear = year;
            startMonth = monthOfYear;
            startDay = dayOfMonth;
            // DatePicker months run 0 to 11, so picking March gives 2 and the month name is looked
            // up for 3.
            monthText = CommonString.getMonthName(month + 1);
            // Builds day, month name and year separated by spaces, with a trailing space; picking
            // the 5th gives "05", and twoDigits leaves a four-digit year unchanged.
            edtFirstDate.setText(new StringBuilder().append(twoDigits(day)).append(" ")
                    .append(monthText).append(" ")
                    .append(twoDigits(AdvanceSearchMyVisitForVisitorFragment.this.year)).append(" "));
        }
    };
    /**
     * End-date picker callback; unlike the start listener it leaves startYear, startMonth and
     * startDay alone, so the end picker's minimum stays the start date.
     */
    private DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
            AdvanceSearchMyVisitForVisitorFragment.this.year = year;
            AdvanceSearchMyVisitForVisitorFragment.this.month = monthOfYear;
            AdvanceSearchMyVisitForVisitorFragment.this.day = dayOfMonth;
            monthText = CommonString.getMonthName(month + 1);
            edtLastDate.setText(new StringBuilder().append(twoDigits(day)).append(" ")
                    .append(monthText).append(" ")
                    .append(twoDigits(AdvanceSearchMyVisitForVisitorFragment.this.year)).append(" "));
        }
    };

    /**
     * Android recreates fragments through a public no-argument constructor, so this one is needed.
     */
    public AdvanceSearchMyVisitForVisitorFragment(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The progress dialog needs the activity as its context, so it is built here rather than
        // as a field initializer.
        progressDialog = new ProgressDialog(getActivity());
        androidId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

    }

    // Builds the fragment's view and wires up its listeners
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_advance_search_for_visitor, container, false);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

        // onCreateView hides the action bar above; the back button shows it again before leaving.
        listView = (ListView) rootView.findViewById(R.id.listview);
        edtFirstDate = (EditText) rootView.findViewById(R.id.edt_first_date);
        edtLastDate = (EditText) rootView.findViewById(R.id.edt_last_date);
        edtSearchInput = (EditText) rootView.findViewById(R.id.edt_input_search);

        btnBack = (ImageButton) rootView.findViewById(R.id.ib_navigate_back);

        tvMsg = (TextView) rootView.findViewById(R.id.tv_msg);
        llMsg = (LinearLayout) rootView.findViewById(R.id.linear_msg);
        llVisitor = (LinearLayout) rootView.findViewById(R.id.ll_visitor);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
                // Popping the back stack returns to the screen that opened this fragment.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Id 1 in createDialog is the start-date picker, and id 2 below is the end-date picker.
        edtFirstDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDialog(1).show();

            }
        });

        edtLastDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDialog(2).show();

            }
        });

        btnSearch = (Button) rootView.findViewById(R.id.btn_search);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is closed before searching; any exception thrown while searching is
                // only logged.
                try{
                    View view = getActivity().getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }

                    search("Search");

                }
                catch (Exception e){
                    Log.e("AdvanceSearchVisitorFragment","Error :"+ e);
                }
            }
        });


        // Touching the container closes the keyboard when the container holds focus; returning
        // false lets the touch go on to normal handling.
        llVisitor.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                if (v.hasFocus()){
                    AdvanceSearchMyVisitForVisitorFragment.this.hideKeyboard(v);
                }
                return false;
            }
        });

        // Each input field closes the keyboard when it loses focus.
        edtSearchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {

                    AdvanceSearchMyVisitForVisitorFragment.this.hideKeyboard(v);
                }

            }
        });

        edtFirstDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {

                    AdvanceSearchMyVisitForVisitorFragment.this.hideKeyboard(v);
                }

            }
        });

        edtLastDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {

                    AdvanceSearchMyVisitForVisitorFragment.this.hideKeyboard(v);
                }

            }
        });


        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view,int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view,int firstVisibleItem,int visibleItemCount, int totalItemCount) {

                // Load the next page once the end of a full page is reached
                if (totalCount >= totalItemCount) {

                    // Only lists longer than the screen can page; a short result that fits never
                    // triggers a load.
                    if (totalItemCount > visibleItemCount) {
                        if ((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount != 0) {
                            // A full page count means more rows may exist: with pageSize 20, a
                            // list of 20 asks for offset 20, while 33 rows (20 plus 13) stops,
                            // since 33 % 20 is 13.
                            if (totalItemCount % pageSize == 0 && loading == false) {
                                loading = true;
                                lastId = lastId + pageSize;
                                loadVisitors(lastId, pageSize, searchName, startDate, endDate);
                            }
                        }
                    }
                }
            }
        });

        return rootView;
    }

    /**
     * Closes the soft keyboard attached to the given view's window.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Turns the picker text into the format sent to the server, e.g. "05 Mar 2024" becomes
     * "2024-03-05"; on a ParseException it prints the trace and returns null.
     */
    public static String convertDate(String inputDate){

        SimpleDateFormat simpleinputDateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        SimpleDateFormat outputDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        String str = null;
        try {
            str = outputDateFormat.format(simpleinputDateFormat.parse(inputDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return  str;
    }

    /**
     * Pads single digits with a leading zero: 7 becomes "07" and 12 stays "12".
     */
    private static String twoDigits(int n) {
        return (n >= 10) ? String.valueOf(n) : ("0" + String.valueOf(n));
    }

    /**
     * Starts a page request only when a network is available and the host is reachable; otherwise
     * it dismisses the progress dialog through CommonUtilities and shows a message.
     */
    private void loadVisitors(int lastId, int pageSize, String searchName, String startDate,  String endDate) {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            Boolean hostConnected = CommonUtilities
                    .isHostReachable();

            if (hostConnected) {
                new GetVisitors(lastId,
                        pageSize,
                        searchName,
                        startDate,
                        endDate).execute();

            } else {
                CommonUtilities.dismissProgressDialog();
                String lostConnection = getResources().getString(
                        R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), lostConnection,
                        false);
            }

        } else {
            CommonUtilities.dismissProgressDialog();
            message = getResources().getString(
                    R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(),message, false);
        }

    }

    /**
     * Fetches one page of matching visits: the request runs in doInBackground, and the list is
     * updated in onPostExecute on the UI thread.
     */
    private class GetVisitors extends AsyncTask<Void, Void, Void> {

        private final int lastId, limit;
        private final String action;
        private String name,startDate,endDate;
        /**
         * Rows parsed by this task alone; they reach visitList only in onPostExecute.
         */
        private final ArrayList<HashMap<String, Object>> pageItems = new ArrayList<HashMap<String, Object>>();

        WebService webService = new WebService();

        GetVisitors(int lastId, int limit, String name, String startDate, String endDate) {
            // Server action name for this search, sent as sAction.
            this.action = "searchMyVisitsForVisitor";
            this.lastId = lastId;
            this.limit = limit;
            this.name = name;

            this.startDate = startDate;
            this.endDate = endDate;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The shared progress dialog cannot be cancelled, so the user waits for the page to
            // finish.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            progressDialog.show();

            // The content view is replaced after show(), once the dialog has built its own layout,
            // so the loading indicator layout is what appears.
            progressDialog.setContentView(R.layout.loading_indicator_view);

        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // iLastId is read from the fragment's lastId field and iLimit from its pageSize, which
            // search and the scroll listener set before starting the task.
            request = new RequestParams();
            request.put("sAction", action);
            request.put("sDeviceId", androidId);
            request.put("iLastId", AdvanceSearchMyVisitForVisitorFragment.this.lastId);
            request.put("iLimit", pageSize);
            request.put("sName", name);
            request.put("sStartDate", startDate);
            request.put("sEndDate", endDate);

            response = webService.sendRequest(request);

            // success is parsed from the text of the reply's "success" entry, so any value other
            // than "true" counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    visitsJson = new JSONArray(response
                            .get("data").toString());
                    // totalCount grows by the whole page size before the rows are read.
                    totalCount = totalCount + visitsJson.length();


                    for (int i = 0; i < visitsJson.length(); i++) {

                        // Each row must have all eight keys; a missing one throws JSONException,
                        // and the rows already collected stay in pageItems.
                        JSONObject c = visitsJson.getJSONObject(i);

                        String Id = c.getString("VisitorId");
                        String visitorName = c.getString("OwnerName");
                        String visitDate = c.getString("VisitDate");
                        String visitTime = c.getString("VisitTime");
                        String trackingNo = c.getString("TrackingNo");
                        String status = c.getString("Status");
                        String ownerGender = c.getString("OwnerGender");
                        String photo = c.getString("Photo");

                        HashMap<String, Object> item = new HashMap<String, Object>();
                        item.put("VisitorId", Id);
                        item.put("OwnerName", visitorName);
                        item.put("VisitDate", visitDate);
                        item.put("VisitTime", visitTime);
                        item.put("TrackingNo", trackingNo);
                        item.put("Status", status);
                        item.put("OwnerGender", ownerGender);
                        item.put("Photo", photo);

                        // Rows are collected here and appended to visitList, the list the adapter
                        // holds, on the UI thread in onPostExecute.
                        pageItems.add(item);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("AdvanceSearchVisitorFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("AdvanceSearchVisitorFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        /**
         * Runs on the UI thread, so it can change visitList and the views.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            progressDialog.dismiss();

            // Appended even on failure, when pageItems is empty.
            visitList.addAll(pageItems);

            if (success){
                // lastId 0 marks the first page of a search: a new adapter is bound to visitList,
                // and later pages only notify it, since it holds the same list.
                if (lastId == 0) {
                    llMsg.setVisibility(View.GONE);
                    try {
                        listView.setVisibility(View.VISIBLE);

                        adapter = new MyVisitsAdapter(getActivity(), visitList,
                                R.layout.list_single_resident_visitor_item, new String[]{}, new int[]{});

                        listView.setAdapter(adapter);
                        listView.setTextFilterEnabled(true);

                        adapter.notifyDataSetChanged();

                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view,
                                                    int position, long id) {

                                // Taps count only while CommonUtilities.rowTapAllowed is true, and
                                // it is cleared before opening the detail so a second quick tap is
                                // ignored.
                                if (CommonUtilities.rowTapAllowed){
                                    CommonUtilities.rowTapAllowed = false;

                                    // The adapter row is the map built in doInBackground, and its
                                    // VisitorId is passed to the detail as "ID", along with this
                                    // fragment's name as "caller".
                                    String visitorId = (String) ((HashMap<String, Object>)adapter.getItem(position)).get("VisitorId");

                                    // Open the visit detail on top of this fragment
                                    Fragment fragment = new MyVisitDetailForVisitorFragment();

                                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                                    Bundle bundle = new Bundle();
                                    bundle.putString("ID", visitorId);
                                    bundle.putString("caller", "AdvanceSearchMyVisitForVisitorFragment");
                                    fragment.setArguments(bundle);

                                    // Hiding this fragment rather than replacing it keeps its list
                                    // and scroll position; popping the transaction removes the
                                    // detail and shows this fragment again.
                                    FragmentTransaction ft = fragmentManager.beginTransaction();
                                    ft.hide(AdvanceSearchMyVisitForVisitorFragment.this);
                                    ft.add(R.id.frame_container, fragment);
                                    ft.addToBackStack("AdvanceSearchMyVisitForVisitorFragment");
                                    ft.commit();
                                }
                                else{
                                    Log.d("AdvanceSearchVisitorFragment", "flag disable");
                                }
                            }
                        });


                    } catch (Exception e) {
                        Log.e("AdvanceSearchVisitorFragment", "ERROR :" + e.getMessage());
                    }
                } else {
                    adapter.notifyDataSetChanged();
                }

                // Only a successful page clears the flag, so scrolling can request the next one.
                loading = false;
            }
            else {

                // A "No Record" reply with no rows since the search shows the no-result message in
                // place of the list.
                if (response.get("error").equals("No Record")){
                    if (totalCount == 0){
                        listView.setVisibility(View.GONE);

                        llMsg.setVisibility(View.VISIBLE);
                        tvMsg.setText(getActivity().getResources().getString(R.string.txt_no_search_result));
                    } else {
                        if (limit == pageSize){

                        }
                    }
                }

            }
        }
    }

    /**
     * Only the "Search" action is handled; any other value does nothing.
     */
    public void search(String action){

        if (action.equals("Search")) {

            edtFirstDate.setError(null);
            edtLastDate.setError(null);

            searchName = edtSearchInput.getText().toString();
            startDate = edtFirstDate.getText().toString();
            endDate = edtLastDate.getText().toString();


            boolean cancel = false;
            View focusView = null;

            // The start date is checked first, so only one missing field is flagged at a time, and
            // focus moves to it.
            if (TextUtils.isEmpty(startDate)) {
                edtFirstDate.setError(getString(R.string.error_field_required));
                focusView = edtFirstDate;
                cancel = true;
            } else if (TextUtils.isEmpty(endDate)) {
                edtLastDate.setError(getString(R.string.error_field_required));
                focusView = edtLastDate;
                cancel = true;
            }

            if (cancel) {
                focusView.requestFocus();
            } else {

                startDate = convertDate(startDate);
                endDate = convertDate(endDate);

                // Paging restarts from zero, so the first reply builds a fresh adapter that shows
                // only this search's rows.
                visitList.clear();
                lastId = 0;
                totalCount = 0;
                loading = false;

                loadVisitors(lastId,
                        pageSize,
                        searchName,
                        startDate,
                        endDate);
            }
        }
    }

    /**
     * Builds the picker for id 1 (start date) or id 2 (end date) and returns null for any other
     * id.
     */
    protected Dialog createDialog(int id) {
        switch (id) {
            case 1: {

                try {

                    // The start-date picker always opens on today's date.
                    Calendar calendar1 = Calendar.getInstance();
                    int mYear = calendar1.get(Calendar.YEAR);
                    int mMonth = calendar1.get(Calendar.MONTH);
                    int mDay = calendar1.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog dpd3 = new DatePickerDialog(
                            getActivity(),
                            startDateListener, mYear, mMonth,
                            mDay);

                    dpd3.getDatePicker();
                    Calendar calendar = Calendar.getInstance();

                    return dpd3;
                } catch (Exception e) {
                    // If building the picker throws, a plain picker opens on the last picked date.
                    return new DatePickerDialog(this.getActivity(),
                            startDateListener, year, month, day);
                }

            }
            case 2: {

                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.YEAR, year);
                    calendar.add(Calendar.MONTH, month);
                    calendar.add(Calendar.DAY_OF_MONTH, day);

                    // The end date cannot be before the picked start date
                    calendar.set(startYear, startMonth, startDay);
                    // The end picker opens on the last date picked in either dialog, which is the
                    // start date right after one is picked.
                    DatePickerDialog dpd = new DatePickerDialog(getActivity(),
                            endDateListener, year, month, day);
                    dpd.getDatePicker().setMinDate(
                            calendar.getTimeInMillis());

                    return dpd;
                } catch (Exception e) {
                    // The fallback picker has no minimum date.
                    return new DatePickerDialog(this.getActivity(),
                            endDateListener, year, month, day);
                }
            }
        }
        return null;
    }
}
