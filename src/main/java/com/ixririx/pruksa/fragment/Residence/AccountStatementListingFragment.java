/*
 * Shows a paged, searchable list of account statements fetched from a web service, and opens a
 * tapped statement's HTML in EAccountStatementFragment. onCreate reads the session token and an
 * optional FRAGMENT_FROM argument. onCreateView sets up the toolbar, binds the views (which starts
 * the first load) and then wires the listeners. Every load goes through loadStatements, which
 * checks connectivity and then runs GetAccountStatementsTask: the task sends the request and
 * parses rows off the main thread, then appends them on the main thread to statementItems, the
 * list the adapter shares. The fields lastId, loadedCount, isLoading and isSearching coordinate
 * paging between the scroll listener, search, refresh and the task.
 */
package com.ixririx.pruksa.fragment.Residence;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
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
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonString;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountStatementListingFragment extends Fragment {

    /**
     * Sent as sAction with every request this fragment makes, and also checked by the task before
     * it parses rows.
     */
    private String actionName = "getMyStatement";
    /**
     * Filled from the session's user details in onCreate; of these four, only the token is passed
     * on to requests.
     */
    private String token = "";
    private String companyId = "";
    private String userType = "";
    private String userId = "";

    /**
     * Date last chosen in either picker, with the zero-based month DatePicker reports; both
     * listeners overwrite it, and createDatePicker case 2 uses it as the earliest date the end
     * picker allows.
     */
    private int pickedYear;
    private int pickedMonth;
    private int pickedDay;

    /**
     * Month name that CommonString returns for the chosen month number, 1 to 12, used to build the
     * date field text.
     */
    private String displayMonth;

    // JSON Node names
    private static final String TAG_SUCCESS = "success";
    /**
     * Keys used both in the web service response and in each row map; TAG_HTML is also the bundle
     * key that hands a statement's HTML to EAccountStatementFragment.
     */
    private static final String TAG_DATA = "data";
    private static final String TAG_ERROR = "error";
    private static final String TAG_NAME = "name";
    private static final String TAG_TYPE = "type";
    private static final String TAG_DATE = "date";
    private static final String TAG_HTML = "html";
    private static final String TAG_LATEST = "latest";

    /**
     * One parameter set reused by every task; each task overwrites its keys before sending.
     */
    private RequestParams requestParams = new RequestParams();
    private SessionManager sessionManager;
    /**
     * Written by the task's background step and read by onPostExecute on the main thread.
     */
    HashMap<String, Object> responseMap;
    Boolean success;
    JSONArray dataArray;
    String error;

    /**
     * Scratch values for the row currently being parsed in doInBackground, copied into a fresh map
     * for each row.
     */
    private String statementName;
    private String statementType;
    private String statementDate;
    private String statementHtml;
    private String latestFlag;

    /**
     * Saved when a search is submitted so that scroll paging can repeat the same query; the two
     * dates hold yyyy-MM-dd text after conversion, or null when the typed text did not parse.
     */
    private String searchKeyword;
    private String searchFromDate;
    private String searchToDate;

    /**
     * Backing list handed to the adapter, so rows appended here show after notifyDataSetChanged;
     * search and refresh clear it before reloading.
     */
    ArrayList<HashMap<String, Object>> statementItems = new ArrayList<>();
    AccountStatementListingFragment.AccountStatementAdapter statementAdapter = null;
    /**
     * Set by the search button; from then on, paging repeats the saved query and an empty result
     * shows the no-result message instead of the no-statement one.
     */
    private boolean isSearching = false;

    private LinearLayout rootLayout;
    private LinearLayout arrowDownLayout;
    private LinearLayout arrowUpLayout;
    private LinearLayout searchLayout;
    private RelativeLayout noStatementLayout;
    private TextView noStatementText;
    private ListView statementList;

    private Button searchButton;

    private EditText searchInput;
    private EditText firstDateInput;
    private EditText lastDateInput;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Rows asked for per request; the scroll listener's divisibility test by 20 assumes this same
     * page size.
     */
    final int pageSize = 20;
    /**
     * Offset of the last page that was applied. The next page asks for lastId + pageSize, for
     * example 0, then 20, then 40; it only advances when a response succeeds.
     */
    int lastId = 0;
    /**
     * Running total of rows received, added in doInBackground; the scroll listener pages only when
     * this is at least the list's item count.
     */
    int loadedCount = 0;

    /**
     * Paging lock that stops repeated scroll callbacks from starting overlapping loads; it is set
     * in the scroll listener and cleared when a task finishes or a connectivity check fails.
     */
    Boolean isLoading = false;

    /**
     * Caller name from the FRAGMENT_FROM argument; it decides what the toolbar back button does.
     */
    private String fragmentFrom = "";

    public AccountStatementListingFragment() {
    }


    /**
     * Starts a task only when the network is available and the host is reachable. Otherwise it
     * dismisses any progress dialog, releases the paging lock so a later scroll can retry, and
     * shows a message saying which check failed. The lastId parameter is the offset to request,
     * not the field.
     */
    private void loadStatements(String keyword, String searchFrom, String searchTo, int lastId, int iLimit) {
        String alertmessage;
        if(CommonUtilities.isNetworkAvailable(getActivity())){
            if(CommonUtilities.isHostReachable()) {
                new AccountStatementListingFragment.GetAccountStatementsTask(actionName, token, keyword, searchFrom, searchTo, lastId, iLimit).execute();
                CommonUtilities.loggedOutFlag = false;
            }else{
                CommonUtilities.dismissProgressDialog();
                isLoading = false;

                alertmessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(),
                        alertmessage,
                        false);
            }
        }else{
            CommonUtilities.dismissProgressDialog();
            isLoading = false;

            alertmessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(),
                    alertmessage,
                    false);
        }
    }

    /**
     * Turns the pickers' "dd MMM yyyy" text into yyyy-MM-dd using the default locale. For example,
     * "05 Mar 2020 " under an English locale parses to 5 March 2020 and returns "2020-03-05"; the
     * trailing space is left unread by parse. Text that fails to parse is logged and gives null.
     */
    public static String toIsoDate(String dateString) {
        SimpleDateFormat inFormat = new SimpleDateFormat("dd MMM yyyy");
        SimpleDateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            date = inFormat.parse(dateString);
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
        // an unparsable date yields null
        return date == null ? null : outFormat.format(date);
    }

    /**
     * Looks up every view this fragment uses and then starts the first unfiltered load at the
     * current lastId. The load must come after the lookups, because onPostExecute writes to these
     * views.
     */
    private void bindViews(View view) {
        rootLayout = (LinearLayout) view.findViewById(R.id.ll_root);

        arrowDownLayout = (LinearLayout) view.findViewById(R.id.ll_arrow_down);
        arrowUpLayout = (LinearLayout) view.findViewById(R.id.ll_arrow_up);
        searchLayout = (LinearLayout) view.findViewById(R.id.ll_search);

        noStatementLayout = (RelativeLayout)view.findViewById(R.id.rl_no_account_statement);

        statementList = (ListView)view.findViewById(R.id.lv_account_statement);

        searchButton = (Button) view.findViewById(R.id.btn_search);

        searchInput = (EditText) view.findViewById(R.id.edt_input_search);
        firstDateInput = (EditText)view.findViewById(R.id.edt_first_date);
        lastDateInput = (EditText)view.findViewById(R.id.edt_last_date);

        noStatementText = (TextView)view.findViewById(R.id.tv_no_account_statement);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);

        //load statement here.
        loadStatements("","","",lastId,pageSize);
    }

    /**
     * Left-pads with one zero below 10, so 7 gives "07" and 12 gives "12"; larger values such as
     * 2020 pass through unchanged.
     */
    private static String padTwoDigits(int val) {
        return (val >= 10) ? String.valueOf(val) : "0" + String.valueOf(val);
    }

    /**
     * Inflates the layout, shows the activity's action bar, sets the toolbar title, and hides the
     * toolbar icon before the back button is configured.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_statement_listing, container, false);

        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
        ((TextView) getActivity().findViewById(R.id.toolbar_title)).setText(getResources().getString(R.string.txt_account_statement));
        ((ImageButton) getActivity().findViewById(R.id.toolbar_icon)).setVisibility(View.GONE);

        // When opened from NotificationDialogActivity, the back button defers to the activity's
        // own back handling; otherwise it pops this fragment's back stack entry and hides the
        // action bar again.
        ImageButton back_btn = (ImageButton)getActivity().findViewById(R.id.toolbar_back_btn);
        back_btn.setVisibility(View.VISIBLE);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(fragmentFrom.equalsIgnoreCase("NotificationDialogActivity")){
                    getActivity().onBackPressed();
                }else {
                    getActivity().getSupportFragmentManager().popBackStack();
                    ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
                }
            }
        });

        // bindViews must run first, because setListeners uses the view fields it fills.
        bindViews(view);
        setListeners();

        return view;
    }

    //hide keyboard
    public void hideKeyboard(View view) {
        // Hides the soft keyboard for the window that holds the given view, so any attached view
        // in this layout works.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Asks the session manager to redirect to login before reading the token and other user
     * details from the session.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();

        // get user details
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        userId = user.get("userid");

        Bundle bundle = getArguments();
        // The argument is optional; without it fragmentFrom stays empty and the back button pops
        // the back stack.
        if (bundle != null && bundle.containsKey("FRAGMENT_FROM")) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
        }

        Log.d("AccountStatementListingFragment", "bundle: "+bundle);
    }

    /**
     * Attaches every listener: keyboard hiding, the search panel toggles, the date pickers,
     * search, pull to refresh, row taps and scroll paging.
     */
    public void setListeners() {
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hides the keyboard when the root layout holds focus, then returns false so the
                // touch is not consumed.
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        // Each of the three inputs hides the keyboard as soon as it loses focus.
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        firstDateInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        lastDateInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // The down arrow opens the search panel and the up arrow inside it closes it; only one of
        // the two is visible at a time.
        arrowDownLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                arrowDownLayout.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);
            }
        });

        arrowUpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
            }
        });

        // Each date field opens its own picker: id 1 for the start date and id 2 for the end date.
        firstDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDatePicker(1).show();
            }
        });

        lastDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDatePicker(2).show();
            }
        });

        // Validates and submits a search. The query is saved into fields before the inputs are
        // cleared, so later pages can repeat it.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                // Reset errors.
                boolean cancel = false;
                View focusView = null;

                isSearching = true;

                searchKeyword = searchInput.getText().toString();
                searchFromDate = firstDateInput.getText().toString();
                searchToDate = lastDateInput.getText().toString();

                firstDateInput.setError(null);
                lastDateInput.setError(null);

                // A start date without an end date is rejected; an end date alone, or no dates at
                // all, is accepted. For example, a start of "05 Mar 2020 " with an empty end puts
                // an error on the end field, moves focus there and sends nothing.
                if ((!TextUtils.isEmpty(searchFromDate)) && TextUtils.isEmpty(searchToDate)){
                    String firstDateerror = getString(R.string.error_field_required);
                    lastDateInput.setError(firstDateerror);
                    focusView = lastDateInput;
                    cancel = true;
                }

                if (cancel) {

                    focusView.requestFocus();
                }else{
                    searchLayout.setVisibility(View.GONE);
                    arrowDownLayout.setVisibility(View.VISIBLE);
                    // Conversion happens only after validation; text that fails to parse becomes
                    // null and is sent that way.
                    searchFromDate = toIsoDate(searchFromDate);
                    searchToDate = toIsoDate(searchToDate);
                    statementItems.clear();
                    // Resetting the offset to 0 makes onPostExecute build a fresh adapter over the
                    // cleared list, not just notify the old one.
                    lastId = 0;
                    loadStatements(searchKeyword,searchFromDate,searchToDate,lastId,pageSize);
                    searchInput.setText("");
                    firstDateInput.setText("");
                    lastDateInput.setText("");
                }
            }
        });

        // Pull to refresh reloads the first unfiltered page after the same two connectivity checks
        // as loadStatements. The spinner is stopped at the end in every case, because the task
        // shows its own progress dialog.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                String alertmessage;
                if(CommonUtilities.isNetworkAvailable(getActivity())){
                    if(CommonUtilities.isHostReachable()) {
                        refreshLayout.setRefreshing(true);
                        statementItems.clear();
                        lastId = 0;
                        loadStatements("" , "", "", lastId, pageSize);
                        CommonUtilities.loggedOutFlag = false;
                    }else{
                        CommonUtilities.dismissProgressDialog();

                        alertmessage = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(),
                                alertmessage,
                                false);
                    }
                }else{
                    CommonUtilities.dismissProgressDialog();

                    alertmessage = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(),
                            alertmessage,
                            false);
                }
                refreshLayout.setRefreshing(false);
            }
        });

        // Opens the tapped row's HTML in EAccountStatementFragment. This fragment is hidden rather
        // than replaced, so its list and scroll position stay in place, and the named back stack
        // entry brings it back.
        statementList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                HashMap<String, Object> statementItemMap = (HashMap<String, Object>) statementAdapter.getItem(position);
                String statemetHtml = (String) statementItemMap.get(TAG_HTML);

                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "AccountStatementListingFragment");
                bundle.putString(TAG_HTML, statemetHtml);

                Fragment fragment = new EAccountStatementFragment();
                fragment.setArguments(bundle);

                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

                ft.hide(AccountStatementListingFragment.this);
                ft.add(R.id.frame_container, fragment);
                ft.addToBackStack("AccountStatementListingFragment");
                ft.commit();
            }
        });

        statementList.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Requests the next page only when every loaded row is in the adapter, the list
            // overflows the screen, and the last row is visible. Example: 20 rows, 8 visible,
            // first visible 12, so 12 + 8 = 20 and 20 % 20 = 0; offset 20 is requested. If that
            // page returns 15 rows, the total of 35 is not a multiple of 20 and paging stops.
            @Override
            public void onScroll(AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                if (loadedCount >= totalItemCount) {
                    if (totalItemCount > visibleItemCount &&
                            (firstVisibleItem + visibleItemCount == totalItemCount) &&
                            totalItemCount != 0) {
                        boolean loadMore = (totalItemCount % 20 == 0);

                        if (loadMore && !isLoading) {
                            isLoading = true;

                            // Derived from the last applied offset, so a page whose response
                            // failed is asked for again at the same offset on the next scroll.
                            int nextId = lastId + pageSize;

                            if (isSearching){
                                loadStatements(searchKeyword,searchFromDate,searchToDate,nextId,pageSize);
                            } else {
                                loadStatements("","","",nextId,pageSize);
                            }
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any change in scroll state hides the keyboard.
                hideKeyboard(view);
            }
        });
    }

    /**
     * Stores the chosen start date and writes it as "dd <month name> yyyy " with a trailing space;
     * for example, year 2020, monthOfYear 2 and day 5 asks CommonString for month 3 and yields "05
     * <name> 2020 ". It also enables the end date field once a start date exists.
     */
    private DatePickerDialog.OnDateSetListener firstDateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            pickedYear = year;
            pickedMonth = monthOfYear;
            pickedDay = dayOfMonth;

            // Display Selected date in TextView
            displayMonth = CommonString.getMonthName(pickedMonth+1);

            firstDateInput.setText(padTwoDigits(pickedDay) + " " + displayMonth + " " + padTwoDigits(pickedYear) + " ");
            lastDateInput.setEnabled(true);
        }
    };

    /**
     * Same formatting as the start listener, writing into the end field; it also overwrites the
     * shared picked date.
     */
    private DatePickerDialog.OnDateSetListener lastDateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year,
                              int monthOfYear, int dayOfMonth) {
            pickedYear = year;
            pickedMonth = monthOfYear;
            pickedDay = dayOfMonth;

            // Display Selected date in TextView
            displayMonth = CommonString.getMonthName(pickedMonth+1);

            lastDateInput.setText(padTwoDigits(pickedDay) + " " + displayMonth + " " + padTwoDigits(pickedYear) + " ");
        }
    };

    /**
     * Builds the picker for the given id; callers only pass 1 or 2, and any other id returns null.
     * Case 1 opens at today, falling back to the last picked date if building it throws.
     */
    protected Dialog createDatePicker(int id) {
        switch (id) {
            case 1:
                try{
                    Calendar today = Calendar.getInstance();
                    int mYear = today.get(Calendar.YEAR);
                    int mMonth = today.get(Calendar.MONTH);
                    int mDay = today.get(Calendar.DAY_OF_MONTH);

                    // set up the datepickerdialog
                    DatePickerDialog dialog = new DatePickerDialog(getActivity(), firstDateListener, mYear, mMonth, mDay);
                    DatePicker datePicker = dialog.getDatePicker();
                    Calendar cal = Calendar.getInstance();

                    return dialog;

                } catch(Exception e) {
                    return new DatePickerDialog(getActivity(), firstDateListener, pickedYear, pickedMonth, pickedDay);
                }

            case 2:
                try{
                    Calendar today = Calendar.getInstance();

                    // set() below replaces the year, month and day produced by these adds, so the
                    // minimum is the picked date at the current time of day. For example, picked
                    // 2020, 2, 5 gives a minimum of 5 March 2020, which stops the end date from
                    // falling before the start date.
                    today.add(Calendar.YEAR,pickedYear);
                    today.add(Calendar.MONTH,pickedMonth);
                    today.add(Calendar.DAY_OF_MONTH,pickedDay);
                    today.set(pickedYear, pickedMonth, pickedDay);

                    // set up the datepickerdialog
                    DatePickerDialog dialog = new DatePickerDialog(getActivity(), lastDateListener, pickedYear, pickedMonth, pickedDay);
                    DatePicker datePicker = dialog.getDatePicker();
                    datePicker.setMinDate(today.getTimeInMillis());
                    return dialog;

                } catch(Exception e) {
                    return new DatePickerDialog(getActivity(), lastDateListener, pickedYear, pickedMonth, pickedDay);
                }
        }
        return null;
    }

    /**
     * SimpleAdapter subclass given empty from/to arrays, so getView does all the binding itself.
     * It keeps the same list reference it was given, which is why the task can append to
     * statementItems and only call notifyDataSetChanged.
     */
    private class AccountStatementAdapter extends SimpleAdapter {

        public LayoutInflater inflater = null;
        private Context context;
        private ArrayList<HashMap<String, Object>> items = new ArrayList<>();

        AccountStatementAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);

            this.context = context;
            items = (ArrayList<HashMap<String, Object>>) data;
            this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Inflates a row and caches its three text views in a ViewHolder on first use; recycled
         * rows reuse the holder stored in their tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                AccountStatementListingFragment.AccountStatementAdapter.ViewHolder holder;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_single_account_statement, null);
                    holder = new AccountStatementListingFragment.AccountStatementAdapter.ViewHolder();
                    holder.monthView = (TextView) convertView.findViewById(R.id.tv_month);
                    holder.dateView = (TextView) convertView.findViewById(R.id.tv_date);
                    holder.nameView = (TextView) convertView.findViewById(R.id.tv_statement_name);
                    convertView.setTag(holder);
                } else {
                    holder = (AccountStatementListingFragment.AccountStatementAdapter.ViewHolder) convertView.getTag();
                }

                HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);

                String statementName = (String) item.get(TAG_NAME);
                String statementDate = (String) item.get(TAG_DATE);

                // Parses the row's date with an English locale to get an upper-case month
                // abbreviation, for example "05 Mar 2020" gives "MAR". If parsing fails, the month
                // label is blank but the raw date text is still shown.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
                SimpleDateFormat monthFormat = new SimpleDateFormat("MMM", Locale.ENGLISH);

                String monthName = "";
                Date itemDate = new Date();

                try{
                    itemDate = dateFormat.parse(statementDate);
                    monthName = monthFormat.format(itemDate).toUpperCase();
                } catch (ParseException e){
                    e.printStackTrace();
                }

                Log.d("AccountStatementListingFragment", "parse date: "+itemDate);
                Log.d("AccountStatementListingFragment", "month text: "+monthName);

                holder.monthView.setText(monthName);
                holder.nameView.setText(statementName);
                holder.dateView.setText(statementDate);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        private class ViewHolder {
            TextView monthView, dateView, nameView;
        }
    }

    /**
     * Fetches one page. The constructor copies the query, offset and limit into final fields, so
     * later changes to the fragment's fields do not alter a request that is already running.
     */
    private class GetAccountStatementsTask extends AsyncTask<Void, Void, Void> {

        private final String action;
        private final String token;
        private final String keyword;
        private final String searchFrom;
        private final String searchTo;
        private final int lastId;
        private final int limit;
        private final ArrayList<HashMap<String, Object>> newItems = new ArrayList<>();

        WebService webService = new WebService();

        GetAccountStatementsTask(String action, String token, String keyword, String searchFrom, String searchTo, int lastId, int limit) {
            this.action = action;
            this.token = token;
            this.keyword = keyword;
            this.searchFrom = searchFrom;
            this.searchTo = searchTo;
            this.lastId = lastId;
            this.limit = limit;
        }

        /**
         * Runs off the main thread: it fills the shared parameters, waits for the web service
         * response, and parses success, error and, on success, the data array into row maps.
         */
        @Override
        protected Void doInBackground(Void... params) {
            // Clears the previous date filters before the new values are put.
            requestParams.remove("sSearchFrom");
            requestParams.remove("sSearchTo");
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sKeyword", keyword);
            requestParams.put("sSearchFrom", searchFrom);
            requestParams.put("sSearchTo", searchTo);
            requestParams.put("iLastId", lastId);
            requestParams.put("iLimit", limit);

            responseMap = webService.sendRequest(requestParams);

            // Expects both success and error entries in every response map.
            success = Boolean.parseBoolean(responseMap.get(TAG_SUCCESS).toString());
            error =  responseMap.get(TAG_ERROR).toString();

            Log.d("RESPONSE", String.valueOf(responseMap));

            if(success){
                try{
                    if(action == actionName){

                        dataArray = new JSONArray(responseMap.get(TAG_DATA).toString());
                        // Counts every row in the array, before parsing, toward the total the
                        // scroll listener compares against.
                        loadedCount += dataArray.length();

                        // Each row needs all five keys. A missing key throws JSONException, which
                        // ends the loop, but the rows already collected in newItems are still
                        // appended in onPostExecute.
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject c = dataArray.getJSONObject(i);

                            statementName = c.getString(TAG_NAME);
                            statementType = c.getString(TAG_TYPE);
                            statementDate = c.getString(TAG_DATE);
                            statementHtml = c.getString(TAG_HTML);
                            latestFlag = c.getString(TAG_LATEST);

                            HashMap<String, Object> map = new HashMap<>();

                            map.put(TAG_NAME, statementName);
                            map.put(TAG_TYPE, statementType);
                            map.put(TAG_DATE, statementDate);
                            map.put(TAG_HTML, statementHtml);
                            map.put(TAG_LATEST, latestFlag);

                            // Rows are collected here and appended on the main thread to the list
                            // the adapter shares, so a later page only needs notifyDataSetChanged.
                            newItems.add(map);
                        }

                        Log.d("AccountStatementListingFragment", "Account statatement list[" + statementItems.size() + "]" + statementItems);
                    }
                } catch (JSONException e){
                    e.printStackTrace();
                    Log.d("AccountStatementListingFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("AccountStatementListingFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        /**
         * Runs on the main thread. On success it hides the empty state, records the requested
         * offset, appends the new rows, and either builds a new adapter (offset 0: first load,
         * search or refresh) or notifies the existing one. Any unsuccessful response, including
         * one for a later page, hides the list and shows the empty message.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            Log.d("AccountStatementListingFragment", "status: " + success);

            if(success) {

                noStatementLayout.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.VISIBLE);
                // Copies the offset this task requested into the fragment, so the next scroll asks
                // for this offset plus pageSize.
                AccountStatementListingFragment.this.lastId = lastId;
                statementItems.addAll(newItems);

                try {
                    if (lastId == 0) {
                        statementAdapter = new AccountStatementListingFragment.AccountStatementAdapter(getActivity(), statementItems,
                                R.layout.list_single_account_statement, new String[] {}, new int[] {});
                        statementList.setAdapter(statementAdapter);
                        statementAdapter.notifyDataSetChanged();
                    } else {
                        statementAdapter.notifyDataSetChanged();
                    }
                    // The paging lock is released here after a successful response, and in the
                    // failure branch below.
                    isLoading = false;
                } catch (Exception e){
                    e.printStackTrace();
                }

            } else {

                isLoading = false;
                refreshLayout.setVisibility(View.GONE);
                // Chooses the no-result message after a search, and the no-statement message
                // otherwise.
                noStatementText.setText(isSearching ? getResources().getString(R.string.txt_no_result_account_statement) : getResources().getString(R.string.txt_no_account_statement));
                noStatementLayout.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Shows the progress dialog on the main thread before the request starts; onPostExecute
         * dismisses it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }
}
