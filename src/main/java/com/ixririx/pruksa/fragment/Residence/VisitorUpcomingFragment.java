/*
 * Shows a resident's upcoming visitors as a paged, pull-to-refresh list that can be narrowed by a
 * name keyword, a date range and one status. onCreate reads the session values, then onCreateView
 * wires the views and starts the first request. Every listing request goes through fetchVisitors
 * or fetchVisitorsWithStatus into a GetVisitors task, which parses one page off the main thread
 * and appends it in onPostExecute. The fields offset, itemCount, loadingMore, visitors and the
 * stored search and status values are shared by the scroll listener, the search button, the filter
 * dialog and the refresh handler; search, the filter buttons and refresh each reset them before a
 * first-page request. Tapping a row or the pre-register button hides this fragment under a new one
 * on the back stack.
 */
package com.ixririx.pruksa.fragment.Residence;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.adapter.CustomResidenceVisitorAdapter;
import com.ixririx.pruksa.utils.CommonString;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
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
 * Both navigation paths add their fragment to R.id.frame_container through the activity's support
 * fragment manager, so the hosting activity must have that container.
 */
public class VisitorUpcomingFragment extends Fragment {

    /**
     * View references are looked up in onCreateView; the handlers and the GetVisitors callbacks
     * all rely on them being set, which holds because the first request starts only after the
     * lookups.
     */
    private LinearLayout llMessage;
    private TextView tvMessage;
    private ListView listView;
    private LinearLayout llArrowDown;
    private LinearLayout llSearch;
    private LinearLayout llEventListing;
    private EditText etFirstDate;
    private EditText etLastDate;
    private ImageView ivArrowDown;
    private ImageView ivArrowUp;
    private EditText etSearchInput;
    private Button btnSearch;
    private Button btnPreRegister;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Inline loading panel, shown only for the first request; later requests use progressDialog
     * instead.
     */
    private RelativeLayout rlContactLoading;

    //session
    private SessionManager session;
    private final String action = "getVisitors3";
    /**
     * Filled from the session in onCreate, which runs before onCreateView, so token is set by the
     * time the first request is built. userType is passed to CommonUtilities.prepareNavigation
     * before the invitation screen opens.
     */
    private String token = "",
            userId = "",
            companyId = "",
            userType = "";

    /**
     * Looks up and wires every view, then starts the first page at offset 0 with the empty search
     * fields, so the initial list uses the default status set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_resident_visitor_upcoming, container, false);

        llMessage = (LinearLayout) view.findViewById(R.id.linear_msg);
        tvMessage = (TextView) view.findViewById(R.id.tv_msg);
        listView = (ListView) view.findViewById(R.id.listView);
        llArrowDown = (LinearLayout) view.findViewById(R.id.vh_ll_arrow_down);
        llSearch = (LinearLayout) view.findViewById(R.id.vh_ll_search);
        llEventListing = (LinearLayout) view.findViewById(R.id.vh_ll_event_listing);
        etSearchInput = (EditText) view.findViewById(R.id.vh_edt_input_search);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.pullToRefresh);

        llContactParent = (LinearLayout) view.findViewById(R.id.ll_contact_parent);
        llShow = (LinearLayout) view.findViewById(R.id.linear_show);
        llFilter = (LinearLayout) view.findViewById(R.id.ll_filter);
        llFilterApproved = (LinearLayout) view.findViewById(R.id.ll_filter_approved);
        llFilterPending = (LinearLayout) view.findViewById(R.id.ll_filter_pending);
        llFilterDeclined = (LinearLayout) view.findViewById(R.id.ll_filter_declined);

        // The filter field is forced visible here, whatever the layout itself sets.
        llFilter.setVisibility(View.VISIBLE);

        // The filter control is an EditText used as a button: tapping it opens the status dialog,
        // and the chosen status's label is written into it.
        etFilter = (EditText) view.findViewById(R.id.img_filter);
        etFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFilterDialog();
            }
        });

        etSearchInput.setHint(getResources().getString(R.string.txt_search_name));

        // Both date fields open a picker rather than taking typed text; the picker listeners write
        // the text that onSearch later parses with formatDate.
        etFirstDate = (EditText) view.findViewById(R.id.vh_edt_first_date);
        etFirstDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDatePickerDialog(1).show();
            }
        });

        etLastDate = (EditText) view.findViewById(R.id.vh_edt_last_date);
        etLastDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDatePickerDialog(2).show();
            }
        });
        // The two arrows switch between the open search panel and the collapsed arrow row; after
        // either tap exactly one of llSearch and llArrowDown is visible.
        ivArrowDown = (ImageView) view.findViewById(R.id.vh_in_arrow_down);
        ivArrowDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                llSearch.setVisibility(View.VISIBLE);
                llArrowDown.setVisibility(View.GONE);
            }
        });
        ivArrowUp = (ImageView) view.findViewById(R.id.vh_iv_arrow_up);
        ivArrowUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                llSearch.setVisibility(View.GONE);
                llArrowDown.setVisibility(View.VISIBLE);
            }
        });

        btnSearch = (Button) view.findViewById(R.id.vh_btn_search);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception from onSearch or from hiding the keyboard is caught here and
                // reported as a toast and a log line.
                try {
                    onSearch("Search", v);
                    hideKeyboard(v);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Search Error", Toast.LENGTH_SHORT).show();
                    Log.e("VisitorUpcoming", "Error :" + e);
                }
            }
        });

        btnPreRegister = (Button) view.findViewById(R.id.btn_pre_register);
        btnPreRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the invitation screen over this fragment: this one is hidden, not removed,
                // so its list and paging state are still there when the back stack pops.
                CommonUtilities.prepareNavigation(getActivity(), userType);
                Fragment fragment = new InvitationFragment();
                Bundle data = new Bundle();
                data.putString("FRAGMENT_FROM", "VisitorUpcoming");
                fragment.setArguments(data);
                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.frame_container, fragment);
                ft.hide(VisitorUpcomingFragment.this);
                ft.addToBackStack("VisitorUpcoming");
                ft.commit();
            }
        });

        rlContactLoading = (RelativeLayout) view.findViewById(R.id.rl_contact_loading);

        //Pull to refresh listener
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The reload runs only when both CommonUtilities checks pass; otherwise the
                // matching message dialog is shown and the current list stays as it is.
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isHostReachable()) {
                        refreshLayout.setRefreshing(true);
                        filteredVisitors.clear();
                        // offset goes back to 0 so the next scroll page counts from the start
                        // again.
                        offset = 0;
                        // With selectedStatuses set, the list is rebuilt locally from the rows
                        // already in visitors and no request is made. Rows are grouped in the
                        // order of the list: for "PENDING,APPROVED", every PENDING row comes
                        // first, then every APPROVED row.
                        if (!selectedStatuses.equals("")) {
                            String[] statuses = selectedStatuses.split(",");
                            for (int i = 0; i < statuses.length; i++) {
                                String status = statuses[i];
                                for (int j = 0; j < visitors.size(); j++) {
                                    if (visitors.get(j).get("status").equals(status)) {
                                        filteredVisitors.add(visitors.get(j));
                                    }
                                }
                            }
                            try {
                                // A new adapter over filteredVisitors replaces the current one,
                                // and the row click handler reads through the adapter field, so
                                // taps map to the filtered list.
                                adapter = new CustomResidenceVisitorAdapter(getActivity(), filteredVisitors,
                                        R.layout.list_single_resident_visitor_item,
                                        new String[]{}, new int[]{});
                                listView.setAdapter(adapter);
                                listView.setTextFilterEnabled(true);
                                adapter.notifyDataSetChanged();
                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                                        // The shared CommonUtilities.rowTapAllowed flag is cleared
                                        // before navigating, so a second tap that arrives before
                                        // the profile opens is only logged.
                                        if (CommonUtilities.rowTapAllowed) {
                                            CommonUtilities.rowTapAllowed = false;

                                            HashMap<String, Object> selectedVisitor = (HashMap<String, Object>) adapter.getItem(position);

                                            String visitorId = (String) selectedVisitor.get("visitorId");
                                            String visitorType = (String) selectedVisitor.get("visitorType");
                                            String regFormType = (String) selectedVisitor.get("regFormType");
                                            Fragment fragment = new ResidentVisitorProfileFragment();
                                            FragmentManager fm = getActivity().getSupportFragmentManager();
                                            Bundle data = new Bundle();

                                            data.putString("ID", visitorId);
                                            data.putString("caller", "VisitorUpcoming");
                                            // fragmentFromRoot is passed on unchanged. It is
                                            // whatever onCreate() read from the arguments, or "" when
                                            // there were none.
                                            data.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                                            fragment.setArguments(data);
                                            FragmentTransaction ft = fm.beginTransaction();
                                            // The profile is added over this fragment, which is
                                            // hidden rather than removed; the back stack entry
                                            // lets back return to this list with its state.
                                            ft.hide(VisitorUpcomingFragment.this);
                                            ft.add(R.id.frame_container, fragment);
                                            ft.addToBackStack("VisitorProfileFragment");
                                            ft.commit();
                                        } else {
                                            Log.d("VisitorUpcoming", "flag disable");
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                Log.e("VisitorUpcoming", "ERROR :" + e.getMessage());
                            }
                        } else {
                            // Without a status selection the whole listing goes back to its
                            // defaults (rows, count, stored search, the default status set and the
                            // filter label), then a fresh first page is requested.
                            visitors.clear();
                            // The adapter holds the visitors list itself, so it is told about the
                            // clear before the reload fills the list again.
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                            itemCount = 0;
                            searchKeyword = "";
                            searchFrom = "";
                            searchTo = "";
                            statusFilter = "APPROVED,PENDING,UPCOMING_REJECTED,UPCOMING_CANCELLED";
                            etFilter.getText().clear();
                            // offset is 0 here, so GetVisitors builds a new adapter in
                            // onPostExecute.
                            fetchVisitors(offset, pageSize, "", "", "");
                        }

                        CommonUtilities.loggedOutFlag = false;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
                }
                // fetchVisitors only starts an AsyncTask, so the swipe spinner stops at once and
                // the GetVisitors loading indicator covers the wait.
                refreshLayout.setRefreshing(false);
            }
        });

        //Load next 20 item(20/20)
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstItemIndex, int nVisibleItem, int totalItem) {
                // Asks for the next page only when all loaded rows are in the list, the list is
                // taller than the screen, its last row is visible and the row count is a whole
                // number of pages. With 40 rows, 8 visible and the first at index 32, 32 + 8 = 40
                // and 40 % 20 = 0, so offset 40 is requested; after a short last page of 13 rows
                // the total is 33, 33 % 20 = 13, and no further request starts.
                if (itemCount >= totalItem && totalItem > nVisibleItem && firstItemIndex + nVisibleItem == totalItem && totalItem != 0 && totalItem % pageSize == 0 ? true : false) {
                    // onScroll fires many times while the last row stays visible. loadingMore lets
                    // only one page request start, and it is set back to false in onPostExecute
                    // after a successful page.
                    // cancelPageLoad also clears it when the page cannot be sent or fails.
                    if (!loadingMore) {
                        loadingMore = true;
                        // offset moves ahead before the request so the page asked for starts right
                        // after the rows held; cancelPageLoad moves it back if the request cannot
                        // be sent or fails.
                        offset += pageSize;
                        // With selectedStatuses set this path makes no page request; the list is
                        // built from visitors the same way as in the refresh handler.
                        if (!selectedStatuses.equals("")) {
                            String[] statuses = selectedStatuses.split(",");
                            for (int i = 0; i < statuses.length; i++) {
                                String status = statuses[i];
                                for (int j = 0; j < visitors.size(); j++) {
                                    if (visitors.get(j).get("status").equals(status)) {
                                        filteredVisitors.add(visitors.get(j));
                                    }
                                }
                            }
                            try {
                                adapter = new CustomResidenceVisitorAdapter(getActivity(), filteredVisitors,
                                        R.layout.list_single_resident_visitor_item,
                                        new String[]{}, new int[]{});
                                listView.setAdapter(adapter);
                                listView.setTextFilterEnabled(true);
                                adapter.notifyDataSetChanged();
                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                                        if (CommonUtilities.rowTapAllowed) {
                                            CommonUtilities.rowTapAllowed = false;

                                            HashMap<String, Object> selectedVisitor = (HashMap<String, Object>) adapter.getItem(position);

                                            String visitorId = (String) selectedVisitor.get("visitorId");
                                            String visitorType = (String) selectedVisitor.get("visitorType");
                                            String regFormType = (String) selectedVisitor.get("regFormType");
                                            Fragment fragment = new ResidentVisitorProfileFragment();
                                            FragmentManager fm = getActivity().getSupportFragmentManager();
                                            Bundle data = new Bundle();

                                            data.putString("ID", visitorId);
                                            data.putString("caller", "VisitorUpcoming");
                                            data.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                                            fragment.setArguments(data);
                                            FragmentTransaction ft = fm.beginTransaction();
                                            ft.hide(VisitorUpcomingFragment.this);
                                            ft.add(R.id.frame_container, fragment);
                                            ft.addToBackStack("VisitorProfileFragment");
                                            ft.commit();
                                        } else {
                                            Log.d("VisitorUpcoming", "flag disable");
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                Log.e("VisitorUpcoming", "ERROR :" + e.getMessage());
                            }
                        } else {
                            // Paging sends the stored keyword and dates of the last search, and
                            // fetchVisitors adds statusFilter, so each page matches the first one.
                            fetchVisitors(offset, pageSize, searchKeyword, searchFrom, searchTo);
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
        });

        // On first creation firstLoad is still true, so this request shows the inline loading
        // panel.
        fetchVisitors(offset, pageSize, searchKeyword, searchFrom, searchTo);
        return view;
    }

    /**
     * Runs the search panel's query; only the type "Search" does anything. A start date without an
     * end date marks the end field and stops; an end date alone, or no dates, goes ahead. The
     * current statusFilter is kept, so a search runs inside the last chosen status.
     */
    public void onSearch(String type, View view) {
        if (type.equals("Search")) {
            searchMode = true;
            boolean cancel = false;
            View focusView = null;

            //reset errors
            etFirstDate.setError(null);
            etLastDate.setError(null);

            // The inputs are copied into fields, not locals, because later page requests from the
            // scroll listener send the same values.
            searchKeyword = etSearchInput.getText().toString();
            searchFrom = etFirstDate.getText().toString();
            searchTo = etLastDate.getText().toString();

            if (!TextUtils.isEmpty(searchFrom) && TextUtils.isEmpty(searchTo)) {
                etLastDate.setError(getString(R.string.error_field_required));
                focusView = etLastDate;
                cancel = true;
            }

            if (cancel) {
                focusView.requestFocus();
            } else {
                //hide search box
                llSearch.setVisibility(View.GONE);
                llArrowDown.setVisibility(View.VISIBLE);

                //formatDate
                if (!searchFrom.equals("")) {
                    searchFrom = formatDate(searchFrom);
                }
                if (!searchTo.equals("")) {
                    searchTo = formatDate(searchTo);
                }
                //searchKeyword from Upper Case
                searchKeyword = searchKeyword.toUpperCase();
                // List, offset and count are reset so the results start a new listing at offset 0,
                // which makes onPostExecute build a new adapter.
                visitors.clear();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                offset = 0;
                itemCount = 0;
                fetchVisitors(offset, pageSize, searchKeyword, searchFrom, searchTo);
                // The inputs are cleared after the request starts; searchKeyword, searchFrom and
                // searchTo keep the query for paging.
                etFirstDate.setText("");
                etLastDate.setText("");
                etSearchInput.setText("");
            }
        }
    }

    // Converts a "dd MMM yyyy" date to "yyyy-MM-dd"; null if it cannot be parsed
    public static String formatDate(String date) {
        // The English locale lets English month abbreviations parse whatever the device language
        // is.
        SimpleDateFormat inputFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        String formatted;
        try {
            formatted = outputFormat.format(inputFormat.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
            formatted = null;
        }
        return formatted;
    }

    /**
     * Hides every direct child of llContactParent, then shows viewToShow, so the loading panel,
     * the list container and the message panel replace each other. A view outside llContactParent
     * would be shown while all children stay hidden.
     */
    private void showOnlyView(View viewToShow) {
        for (int i = 0; i < llContactParent.getChildCount(); i++) {
            (llContactParent.getChildAt(i)).setVisibility(View.GONE);
        }
        viewToShow.setVisibility(View.VISIBLE);
    }

    /**
     * Pads 0 to 9 with a leading zero: 5 gives "05", 12 gives "12", and a four-digit year such as
     * 2024 comes back unchanged.
     */
    private static String padTwoDigits(int n) {
        return (n >= 10) ? String.valueOf(n) : "0" + String.valueOf(n);
    }

    /**
     * Builds the picker for the start field (id 1) or the end field (id 2); any other id returns
     * null, so callers must pass 1 or 2 before calling show().
     */
    protected Dialog createDatePickerDialog(int id) {

        switch (id) {
            case 1:
                //show date picker
                try {
                    // The start picker always opens on today's date with no limits.
                    final Calendar c = Calendar.getInstance();
                    int year = c.get(c.YEAR);
                    int month = c.get(c.MONTH);
                    int day = c.get(c.DAY_OF_MONTH);

                    DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), fromDateListener, year, month, day);
                    DatePicker datePicker = datePickerDialog.getDatePicker();
                    final Calendar calendar = Calendar.getInstance();
                    return datePickerDialog;
                } catch (Exception e) {
                    return new DatePickerDialog(getActivity(), fromDateListener, selectedYear, selectedMonth, selectedDay);
                }
            case 2:
                //show date picker
                try {
                    // Field numbers 1, 2 and 5 are Calendar.YEAR, MONTH and DAY_OF_MONTH. With
                    // nothing picked all three selected values are 0, so the adds leave today's
                    // date; once a date is picked, set() replaces the sum with that date.
                    final Calendar c = Calendar.getInstance();
                    c.add(1, selectedYear);
                    c.add(2, selectedMonth);
                    c.add(5, selectedDay);// set(year,month,day)
                    if (selectedYear != 0) {
                        c.set(selectedYear, selectedMonth, selectedDay);
                    }

                    DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), toDateListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                    DatePicker datePicker = datePickerDialog.getDatePicker();
                    long min = c.getTimeInMillis();
                    // The minimum applies only after a date was picked. selectedYear,
                    // selectedMonth and selectedDay are shared by both listeners, so the end
                    // picker opens on, and cannot go before, whichever date was picked last, start
                    // or end.
                    if (selectedYear != 0) datePicker.setMinDate(min);
                    return datePickerDialog;
                } catch (Exception e) {
                    // If building the picker throws, a plain picker opens on the stored date
                    // without a minimum.
                    return new DatePickerDialog(getActivity(), toDateListener, selectedYear, selectedMonth, selectedDay);
                }
        }
        return null;
    }

    /**
     * Hides the soft keyboard for the window holding view; it asks getActivity() for the service,
     * so the fragment must be attached.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Last date picked in either picker, as DatePicker gives it, with months counted from 0.
     * selectedYear 0 means nothing has been picked yet.
     */
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;
    private String monthName;

    private DatePickerDialog.OnDateSetListener fromDateListener =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    //Save selected date
                    selectedYear = year;
                    selectedMonth = monthOfYear;
                    selectedDay = dayOfMonth;
                    // getMonthName gets the month counted from 1, so the picker's 0 becomes 1. The
                    // text is day, month name and year plus a trailing space, read back by
                    // formatDate with the pattern dd MMM yyyy.
                    monthName = CommonString.getMonthName(selectedMonth + 1);

                    etFirstDate.setText(new StringBuilder().append(padTwoDigits(selectedDay)).append(" ").append(monthName).append(" ").append(padTwoDigits(selectedYear)).append(" "));

                }
            };
    private DatePickerDialog.OnDateSetListener toDateListener =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    //Save selected date
                    selectedYear = year;
                    selectedMonth = monthOfYear;
                    selectedDay = dayOfMonth;
                    monthName = CommonString.getMonthName(selectedMonth + 1);
                    // Same text shape as the start field, written to the end field.
                    etLastDate.setText(new StringBuilder().append(padTwoDigits(selectedDay)).append(" ").append(monthName).append(" ").append(padTwoDigits(selectedYear)).append(" "));
                }
            };

    /**
     * Modal loading dialog for every request after the first, created in onCreate with the
     * activity.
     */
    private ProgressDialog progressDialog;

    /**
     * Runs before onCreateView, so the session values and fragmentFromRoot are ready before the
     * first request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity());
        // session manager
        session = new SessionManager(getActivity().getApplicationContext());

        session.redirectToLogin();

        // get user data from session
        HashMap<String, String> user = session.getUserDetails();

        // get token
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // Bundle.getString returns null when the key is absent, so arguments without
            // FRAGMENT_FROM_ROOT replace the default "" with null.
            fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
        }
        Log.d("VisitorUpcoming", "fragment from root: " + fragmentFromRoot);
    }

    /**
     * Loads one page of visitors. lastId is the row offset and limit the page size. The shared
     * fields response, success and dataArray are written in the background
     * and read in onPostExecute.
     * onPostExecute then adds the page to visitors and its length to itemCount.
     */
    private class GetVisitors extends AsyncTask<Void, Void, Void> {
        /**
         * Request values are copied at construction, so later changes to the outer search fields
         * or statusFilter do not alter a request already running.
         */
        private final String action;
        private final String token;
        private final String searchType, keyword, searchFrom, searchTo;
        private final int limit, lastId;
        /**
         * Rows parsed in the background collect here and are merged into visitors only in
         * onPostExecute, on the main thread, so the adapter's list is not changed off that thread.
         */
        private final ArrayList<HashMap<String, Object>> page = new ArrayList<>();
        private int pageLength;
        WebService webService = new WebService();

        GetVisitors(String action, String token, String type, String keyword, String searchFrom, String searchTo, int lastId, int limit) {
            this.action = action;
            this.token = token;
            this.searchType = type;
            this.keyword = keyword;
            this.searchFrom = searchFrom;
            this.searchTo = searchTo;
            this.limit = limit;
            this.lastId = lastId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (firstLoad) {
                showOnlyView(rlContactLoading);
            } else {
                progressDialog.setCancelable(false);
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                progressDialog.show();
                // The custom layout is set after show(), once the dialog has built its own
                // content, so it replaces the default progress view.
                progressDialog.setContentView(R.layout.loading_indicator_view);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            requestParams = new RequestParams();
            // sType carries the status list, iLastId the row offset and iLimit the page size; for
            // the third page with the default size that is iLastId 40 and iLimit 20.
            requestParams.put("sToken", token);
            requestParams.put("sAction", action);
            requestParams.put("sType", searchType);
            requestParams.put("sKeyword", keyword);
            requestParams.put("sSearchFrom", searchFrom);
            requestParams.put("sSearchTo", searchTo);
            requestParams.put("iLimit", limit);
            requestParams.put("iLastId", lastId);

            response = webService.sendRequest(requestParams);
            // Boolean.parseBoolean gives true only for the text "true" in any case, so any other
            // value skips reading the data array.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (success) {
                try {
                    dataArray = new JSONArray(response.get("data").toString());
                    // pageLength is taken before parsing, so itemCount also counts
                    // rows after one that fails.
                    pageLength = dataArray.length();
                    for (int i = 0; i < dataArray.length(); i++) {
                        // Each key is read with getString, which throws when a key is absent; the
                        // catch below then ends the page with the rows parsed before it.
                        JSONObject data = dataArray.getJSONObject(i);
                        String visitorId = data.getString("visitorId");
                        String regFormType = data.getString("regFormType");
                        String visitorType = data.getString("visitorType");
                        String visitorGender = data.getString("visitorGender");
                        String visitorName = data.getString("visitorName");
                        String visitorPhoto = data.getString("visitorPhoto");
                        String visitType = data.getString("visitType");
                        String status = data.getString("status");
                        String visitDate = data.getString("visitDate");
                        String visitTime = data.getString("visitTime");
                        String checkIn = data.getString("checkIn");
                        String checkOut = data.getString("checkOut");
                        // These map keys are the ones read back later: visitorId by the row click
                        // handlers and status by the local status rebuild.
                        HashMap<String, Object> visitor = new HashMap<>();
                        visitor.put("visitorId", visitorId);
                        visitor.put("regFormType", regFormType);
                        visitor.put("visitorType", visitorType);
                        visitor.put("visitorName", visitorName);
                        visitor.put("visitorGender", visitorGender);
                        visitor.put("visitorPhoto", visitorPhoto);
                        visitor.put("visitType", visitType);
                        visitor.put("status", status);
                        visitor.put("visitDate", visitDate);
                        visitor.put("visitTime", visitTime);
                        visitor.put("checkIn", checkIn);
                        visitor.put("checkOut", checkOut);
                        page.add(visitor);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("VisitorUpcoming", "Fail to catch json data. ");
                }
            } else {
                // On failure page stays empty and pageLength 0, so onPostExecute adds nothing and
                // decides from the response's error text.
                Log.e("VisitorUpcoming", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Rows are added even when the fragment is no longer attached; only the view updates
            // below depend on isAdded().
            visitors.addAll(page);
            itemCount += pageLength;
            // a new listing's first page lets paging start again
            if (lastId == 0) loadingMore = false;
            if (!firstLoad) {
                // Only requests after the first showed the dialog, so only they dismiss it.
                progressDialog.dismiss();
            }
            if (isAdded()) {
                if (success) {
                    showOnlyView(llShow);
                    refreshLayout.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.VISIBLE);
                    llMessage.setVisibility(View.GONE);
                    // A first page (offset 0) builds a new adapter over visitors itself, not a
                    // copy, so later pages need only notifyDataSetChanged.
                    if (lastId == 0) {
                        try {
                            adapter = new CustomResidenceVisitorAdapter(getActivity(), visitors,
                                    R.layout.list_single_resident_visitor_item,
                                    new String[]{}, new int[]{});
                            listView.setAdapter(adapter);
                            listView.setTextFilterEnabled(true);
                            adapter.notifyDataSetChanged();
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                                    if (CommonUtilities.rowTapAllowed) {
                                        CommonUtilities.rowTapAllowed = false;

                                        HashMap<String, Object> selectedVisitor = (HashMap<String, Object>) adapter.getItem(position);

                                        String visitorId = (String) selectedVisitor.get("visitorId");
                                        String regFormType = (String) selectedVisitor.get("regFormType");
                                        String visitorType = (String) selectedVisitor.get("visitorType");
                                        Fragment fragment = new ResidentVisitorProfileFragment();
                                        FragmentManager fm = getActivity().getSupportFragmentManager();
                                        Bundle data = new Bundle();

                                        data.putString("ID", visitorId);
                                        data.putString("caller", "VisitorUpcoming");
                                        data.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                                        fragment.setArguments(data);
                                        FragmentTransaction ft = fm.beginTransaction();
                                        ft.hide(VisitorUpcomingFragment.this);
                                        ft.add(R.id.frame_container, fragment);
                                        ft.addToBackStack("VisitorProfileFragment");
                                        ft.commit();
                                    } else {
                                        Log.d("VisitorUpcoming", "flag disable");
                                    }
                                }
                            });
                        } catch (Exception e) {
                            Log.e("VisitorUpcoming", "ERROR :" + e.getMessage());
                        }
                    } else {
                        // Later pages were already appended to the shared visitors list above.
                        adapter.notifyDataSetChanged();
                    }
                    loadingMore = false;
                } else if (response.get("error").equals("No Record")) {
                    if (itemCount == 0) {
                        showOnlyView(llMessage);
                        refreshLayout.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                        llMessage.setVisibility(View.VISIBLE);
                        if (searchMode) {
                            tvMessage.setText(getResources().getString(R.string.txt_no_check_in_search));
                            btnPreRegister.setVisibility(View.GONE);
                        } else {
                            tvMessage.setText(getResources().getString(R.string.txt_not_invited_yet));
                        }
                    } else {
                        // The toast is skipped only for requests with limit 1. loadingMore is not
                        // cleared on this path, so no further page request starts until a new
                        // first page resets it.
                        if (limit != 1) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_more_visitor), Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Any other error keeps the list container and gives the page back through
                    // cancelPageLoad so a later scroll can ask for it again.
                    showOnlyView(llShow);
                    cancelPageLoad(lastId);
                }
            }
            // Cleared even when the fragment is detached, so every request after the first uses
            // the modal dialog.
            firstLoad = false;
        }
    }

    String errorMessage;
    /**
     * Replaced on each first page and on each local status rebuild; the row click handlers always
     * read the current one.
     */
    CustomResidenceVisitorAdapter adapter;
    HashMap<String, Object> response;
    boolean success;
    JSONArray dataArray;

    /**
     * Starts one page request when both CommonUtilities checks pass; when either fails, the
     * matching message is shown and cancelPageLoad gives the page offset back.
     */
    private void fetchVisitors(int lastId, int limit, String keyword, String searchFrom, String searchTo) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                // Always sends statusFilter: the full comma-separated default set, or the single
                // status that a filter button last sent through fetchVisitorsWithStatus.
                new GetVisitors("getVisitors3", token, statusFilter, keyword, searchFrom, searchTo, lastId, limit).execute();
            } else {
                CommonUtilities.dismissProgressDialog();
                cancelPageLoad(lastId);
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            cancelPageLoad(lastId);
            errorMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
        }
    }

    /**
     * A next page that could not be sent, or failed, is given back, so scrolling can ask for it again.
     */
    private void cancelPageLoad(int lastId) {
        // Only a later page that is still the newest one is given back. Example: offset went from
        // 20 to 40 and the request for 40 failed, so offset returns to 20 and the next scroll asks
        // for 40 again; a first page (lastId 0) changes nothing.
        if (lastId > 0 && offset == lastId) {
            offset = lastId - pageSize;
            loadingMore = false;
        }
    }

    /**
     * Stores the chosen status in statusFilter before sending, so later pages and searches keep
     * that status until refresh restores the default set. It does not call cancelPageLoad; the
     * filter buttons call it only with offset 0, where that would change nothing.
     */
    private void fetchVisitorsWithStatus(int lastId, int limit, String keyword, String searchFrom, String searchTo, String status) {
        statusFilter = status;
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new GetVisitors("getVisitors3", token, status, keyword, searchFrom, searchTo, lastId, limit).execute();
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            errorMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
        }
    }


    private LinearLayout llFilter;
    private LinearLayout llFilterApproved;
    private LinearLayout llFilterPending;
    private LinearLayout llFilterDeclined;
    /**
     * Shows the chosen status's label; refresh clears it.
     */
    private EditText etFilter;
    private AlertDialog filterDialog;

    /**
     * Parent whose direct children showOnlyView switches between; llShow is the view shown once a
     * page arrives.
     */
    private LinearLayout llContactParent;
    private LinearLayout llShow;
    private String fragmentFromRoot = "";

    //ListView data
    RequestParams requestParams = new RequestParams();
    /**
     * True until the first GetVisitors finishes; chooses between the inline loading panel and the
     * modal dialog.
     */
    boolean firstLoad = true;
    /**
     * All rows loaded for the current listing, in server order; the adapter built for a first page
     * holds this same list.
     */
    ArrayList<HashMap<String, Object>> visitors = new ArrayList<>();
    ArrayList<HashMap<String, Object>> filteredVisitors = new ArrayList<>();
    /**
     * Sent as iLimit; the scroll test takes a row count that is not a multiple of it as the end of
     * the list.
     */
    final int pageSize = 20;
    /**
     * Sum of pageLength over this listing's pages; search, refresh and the filter buttons reset it
     * to 0, and the scroll test and empty-state checks read it.
     */
    int itemCount;
    /**
     * Row offset of the newest page asked for, sent as iLastId.
     */
    int offset = 0;
    Boolean loadingMore = false;

    /**
     * Query of the last search in the form sent, keyword upper-cased and dates as yyyy-MM-dd;
     * refresh empties them.
     */
    String searchKeyword = "";
    String searchFrom = "";
    String searchTo = "";
    /**
     * Statuses sent as sType: the comma-separated default set, or the single status last chosen.
     */
    String statusFilter = "APPROVED,PENDING,UPCOMING_REJECTED,UPCOMING_CANCELLED";
    /**
     * Set by a search or by opening the filter dialog; it then selects the search-result empty
     * message and hides the pre-register button.
     */
    private boolean searchMode = false;
    ImageLoader appSettings = ImageLoader.getInstance();

    String[] flags = {"Y", "Y", "Y"};
    /**
     * Comma-separated statuses for the local rebuild in the refresh and scroll handlers; while
     * empty, those handlers make requests instead.
     */
    private String selectedStatuses = "";

    /**
     * Shows the empty message when itemCount is 0. The filter buttons call it right after starting
     * their request, when itemCount has just been reset, so the message shows until onPostExecute
     * shows the list.
     */
    public void updateEmptyState() {
        if (itemCount == 0) {
            showOnlyView(llMessage);
            refreshLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            llMessage.setVisibility(View.VISIBLE);
            if (searchMode) {
                tvMessage.setText(getResources().getString(R.string.txt_no_check_in_search));
                btnPreRegister.setVisibility(View.GONE);
            } else {
                tvMessage.setText(getResources().getString(R.string.txt_no_invited_visitor));
            }
        }
    }

    /**
     * Shows a four-choice status dialog; each choice resets the listing and requests a first page
     * for that one status.
     */
    public void showFilterDialog() {


        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View subView = inflater.inflate(R.layout.dialog_filter_status, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(subView);
        builder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) subView.findViewById(R.id.layout_root);
        Button btnAll = (Button) subView.findViewById(R.id.btn_chk_all);
        Button btnApprove = (Button) subView.findViewById(R.id.btn_chk_approve);
        Button btnPending = (Button) subView.findViewById(R.id.btn_chk_pending);
        Button btnRejected = (Button) subView.findViewById(R.id.btn_chk_rejected);

        // On Lollipop and later the root and the top and bottom buttons get the dialog
        // backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnAll.setBackgroundResource(R.drawable.common_dialog_button_white_top);
            btnRejected.setBackgroundResource(R.drawable.common_dialog_button_white);
        }

        try {
            // Button ids and labels differ: btnAll shows the accepted label and sends APPROVED,
            // btnApprove sends PENDING, btnPending UPCOMING_REJECTED and btnRejected
            // UPCOMING_CANCELLED.
            btnAll.setText(getResources().getString(R.string.txt_status_accept));
            btnApprove.setText(getResources().getString(R.string.txt_status_pending));
            btnPending.setText(getResources().getString(R.string.txt_rejected));
            btnRejected.setText(getResources().getString(R.string.txt_cancelled));
        } catch (Exception e) {
            Log.e("VisitorUpcoming", "" + e.getMessage());
        }


        filterDialog = builder.create();
        filterDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        filterDialog.show();
        // searchMode is set as soon as the dialog opens, before any choice is made.
        searchMode = true;

        btnAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each choice resets offset, rows and count, so GetVisitors treats the response as
                // a first page and builds a new adapter.
                offset = 0;
                visitors.clear();
                etFilter.setText(getResources().getString(R.string.txt_status_accept));
                itemCount = 0;
                fetchVisitorsWithStatus(offset, pageSize, searchKeyword, searchFrom, searchTo, "APPROVED");
                filterDialog.dismiss();
                //hide search box
                llSearch.setVisibility(View.GONE);
                llArrowDown.setVisibility(View.VISIBLE);

                updateEmptyState();

                hideKeyboard(v);
            }
        });

        btnApprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                offset = 0;
                visitors.clear();
                etFilter.setText(getResources().getString(R.string.txt_status_pending));
                itemCount = 0;
                fetchVisitorsWithStatus(offset, pageSize, searchKeyword, searchFrom, searchTo, "PENDING");
                filterDialog.dismiss();
                //hide search box
                llSearch.setVisibility(View.GONE);
                llArrowDown.setVisibility(View.VISIBLE);

                updateEmptyState();

                hideKeyboard(v);
            }
        });

        btnPending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                offset = 0;
                visitors.clear();
                etFilter.setText(getResources().getString(R.string.txt_rejected));
                itemCount = 0;
                fetchVisitorsWithStatus(offset, pageSize, searchKeyword, searchFrom, searchTo, "UPCOMING_REJECTED");
                filterDialog.dismiss();
                //hide search box
                llSearch.setVisibility(View.GONE);
                llArrowDown.setVisibility(View.VISIBLE);

                updateEmptyState();

                hideKeyboard(v);
            }
        });

        btnRejected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                offset = 0;
                visitors.clear();
                etFilter.setText(getResources().getString(R.string.txt_cancelled));
                itemCount = 0;
                fetchVisitorsWithStatus(offset, pageSize, searchKeyword, searchFrom, searchTo, "UPCOMING_CANCELLED");
                filterDialog.dismiss();
                //hide search box
                llSearch.setVisibility(View.GONE);
                llArrowDown.setVisibility(View.VISIBLE);

                updateEmptyState();

                hideKeyboard(v);
            }
        });

        // A touch outside closes the dialog without a choice, leaving the listing and statusFilter
        // as they were.
        filterDialog.setCanceledOnTouchOutside(true);
    }
}
