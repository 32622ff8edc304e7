/*
 * Shows the signed-in resident's invoices, loaded from a web service in pages of up to 100 rows,
 * with a search panel that filters by status and date range, swipe-to-refresh, and a button that
 * sends a payment buzz. onCreate reads the session token and the accounting software type.
 * onCreateView then binds the views, which starts the first load, and sets up the listeners.
 * loadInvoices checks connectivity and starts GetMyInvoicesTask, whose background step fills the
 * shared payment and requestSuccess fields; its onPostExecute then shows the list, extends it, or
 * shows an empty-state panel. offset, loadedCount, loadingMore and searchActive are shared between
 * the scroll listener and that task to drive paging. Tapping an invoice number opens its document
 * through GetMyInvoiceTask, and tapping a row opens InvoiceDetailsFragment.
 */
package com.ixririx.pruksa.fragment.Residence;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.entity.eBilling.Invoice;
import com.ixririx.pruksa.entity.eBilling.Payment;
import com.ixririx.pruksa.utils.AccountSettingManager;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentPendingFragment extends Fragment {

    /**
     * One progress dialog is shared by all three task types: each onPreExecute shows it and each
     * onPostExecute dismisses it. The connectivity-failure branches dismiss CommonUtilities'
     * dialog instead, not this one.
     */
    ProgressDialog progressDialog;

    /** Session Manager Class **/
    private SessionManager sessionManager;
    /**
     * Supplies accountingSoftware in onCreate, which decides which request actions are used.
     */
    private AccountSettingManager accountSettings;

    /** Layout **/
    private LinearLayout paymentLayout,noSubscriptionLayout,arrowUpLayout, arrowDownLayout, searchLayout;
    private ListView paymentListView;
    private RelativeLayout noPaymentLayout;
    private TextView noPaymentText;
    private ImageView noPaymentIcon;
    private Button makePaymentButton, buzzManagementButton, searchButton;
    private SwipeRefreshLayout refreshLayout;
    private EditText firstDateField, lastDateField;
    private Spinner filterSpinner;

    /** Http Connection **/
    private RequestParams requestParams = new RequestParams();
    /**
     * Values sent as sAction. The SQL variants are chosen when accountingSoftware equals
     * "SQL_ACC", and the plain ones for any other value.
     */
    private String invoicesAction = "getMyInvoices2";
    private String invoiceAction = "getMyInvoice";
    private String buzzAction = "sendPaymentBuzzToManagement";
    private String invoicesSqlAction = "getMyInvoicesSQL";
    private String invoiceSqlAction = "getMyInvoiceSQL";
    /**
     * The first four are filled from the session in onCreate. fromFragment comes from the
     * FRAGMENT_FROM argument and is passed on to the details screen as FRAGMENT_FROM_ROOT.
     */
    private String token = "", companyId = "", userType = "", userId = "", fromFragment = "";

    /** Set data **/
    private Payment payment;
    /**
     * invoiceUrl holds the webInvoice of the last element of the latest single-invoice response.
     * filterBy holds the status filter sent as sType.
     */
    private String invoiceUrl, buzzedTime, filterBy ;
    /**
     * After a search these hold yyyy-MM-dd strings, or empty or null, and they are reused for
     * every later page while searchActive is true.
     */
    private String searchFromDate, searchToDate;
    /**
     * Response fields shared by the tasks: each doInBackground overwrites them, and the matching
     * onPostExecute reads them back on the main thread.
     */
    private JSONArray responseArray;
    private HashMap<String, Object> responseData;
    private Boolean requestSuccess;
    private String errorMessage;
    private String filterOptions[] = null;

    /**
     * Kept in a field so the button listeners created in showBuzzConfirmDialog can dismiss it.
     */
    private AlertDialog confirmDialog;
    /**
     * Stays null until a first page with at least one invoice arrives with offset 0. Later pages
     * reuse it.
     */
    InvoiceAdapter invoiceAdapter = null;

    /**
     * Set by the search button and never set back to false in this class. Once set, paging keeps
     * sending the stored search terms and the empty state uses the not-found message.
     */
    private boolean searchActive = false;
    /**
     * Used both as the request limit and as the offset step. The scroll listener asks for more
     * only when the row count is a multiple of it.
     */
    final int pageSize = 100;
    /**
     * offset is the start position of the last requested page. loadedCount adds up the rows
     * returned by the non-SQL action only.
     */
    int offset = 0, loadedCount = 0;
    /**
     * Stops the scroll listener from starting a second page request before the first one's
     * onPostExecute clears it.
     */
    Boolean loadingMore = false;

    /**
     * Defaults to "IFCA" but is replaced in onCreate. "IFCA" also controls whether the search
     * panel's arrow is shown and whether the panel collapses after a search or a row tap.
     */
    private String accountingSoftware = "IFCA";

    /** Date **/
    private int pickedYear, pickedMonth, pickedDay;
    private String pickedMonthText;

    /** FOR DATE PICKER **/
    private DatePickerDialog.OnDateSetListener firstDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            pickedYear = year;
            pickedMonth = monthOfYear;
            pickedDay = dayOfMonth;
            pickedMonthText = CommonString.getMonthName(pickedMonth+1);

            firstDateField.setText(
                    padTwoDigits(pickedDay) + " " + pickedMonthText + " " + padTwoDigits(pickedYear) + " "
            );
            lastDateField.setEnabled(true);
        }
    };

    /**
     * Fills the to-date field with the same "dd MonthName yyyy " text, trailing space included.
     * convertDateFormat later parses that text.
     */
    private DatePickerDialog.OnDateSetListener lastDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            pickedYear = year;
            pickedMonth = monthOfYear;
            pickedDay = dayOfMonth;
            pickedMonthText = CommonString.getMonthName(pickedMonth+1);

            lastDateField.setText(
                    padTwoDigits(pickedDay) + " " + pickedMonthText + " " + padTwoDigits(pickedYear) + " "
            );
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindViews must run before setListeners because every listener is attached to a view it
        // binds. bindViews also starts the first invoice request.
        View rootView = inflater.inflate(R.layout.fragment_payment_listing, container, false);

        //Bind all object
        bindViews(rootView);

        //Held Form event
        setListeners();

        return rootView;
    }

    /**
     * Hides the soft keyboard using the given view's window token. The view must be attached to a
     * window, and getActivity() must be non-null.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here and reused by every task, so it exists before bindViews starts the first
        // load.
        progressDialog = new ProgressDialog(getActivity());

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();

        // The keys "token", "companyid", "usertype" and "userid" are read from the session map. A
        // missing key leaves the matching field null.
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        userId = user.get("userid");

        Bundle bundle = this.getArguments();
        if(bundle!=null){
            // The caller's tag is recorded so it can be forwarded when a row opens
            // InvoiceDetailsFragment.
            fromFragment = bundle.getString("FRAGMENT_FROM");

            Log.d("PaymentPendingFragment", "bundle: "+bundle);
        }

        //Init account settings variable for accounting related field
        accountSettings = new AccountSettingManager(getActivity().getApplicationContext());
        // This must be read before onCreateView, because bindViews checks it to show the arrow and
        // loadInvoices checks it to pick the action.
        accountingSoftware = accountSettings.getAccountingValue("accountingSoftwareType");
    }

    public void setListeners() {
        // Returning false lets the touch go on to normal handling. The listener only hides the
        // keyboard when the layout holds focus.
        paymentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(v.hasFocus()){
                    hideKeyboard(v);
                }
                return false;
            }
        });

        // Hides the keyboard as soon as the from-date field loses focus.
        firstDateField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    hideKeyboard(v);
                }
            }
        });

        // The down arrow opens the search panel, and the up arrow below closes it again.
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

        // Ids 1 and 2 choose the from-date and to-date pickers in createDatePickerDialog.
        firstDateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDatePickerDialog(1).show();
            }
        });

        lastDateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDatePickerDialog(2).show();
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets searchActive before checking the fields, so it stays true even when
                // validation stops the search.
                hideKeyboard(v);

                searchActive = true;

                //get the filter by string
                filterBy = filterSpinner.getSelectedItem().toString();
                // The placeholder label at position 0 means no status filter, so an empty type is
                // sent.
                if(filterBy.equalsIgnoreCase(getResources().getString(R.string.txt_filter_by))){
                    filterBy = "";
                }

                // Reset errors.
                firstDateField.setError(null);
                lastDateField.setError(null);

                // Store values at the time of the create form attempt.
                searchFromDate = firstDateField.getText().toString();
                searchToDate = lastDateField.getText().toString();

                boolean cancel = false;
                View focusView = null;

                // Only a from-date without a to-date is rejected. A to-date alone, or both fields
                // empty, passes through to the request.
                if (!TextUtils.isEmpty(searchFromDate) && TextUtils.isEmpty(searchToDate)) {
                    lastDateField.setError(getString(R.string.error_field_required));
                    focusView = lastDateField;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; focus the form field with an error.
                    focusView.requestFocus();
                }else{

                    // Only IFCA collapses the panel after a successful search. Other software
                    // types leave it open.
                    if(accountingSoftware.equals("IFCA")){
                        searchLayout.setVisibility(View.GONE);
                        arrowDownLayout.setVisibility(View.VISIBLE);
                    }

                    // Converts the displayed "dd MonthName yyyy " text to yyyy-MM-dd. An empty
                    // field stays empty, and text that can't be parsed becomes null.
                    if (!searchFromDate.equals(""))
                        searchFromDate = convertDateFormat(searchFromDate);

                    if (!searchToDate.equals(""))
                        searchToDate = convertDateFormat(searchToDate);

                    // filterBy is rebuilt here from the selected item's label, so the value sent
                    // is the upper-cased label text. The PENDING or PAID set by the spinner
                    // listener does not survive to this point.
                    filterBy = filterBy.toUpperCase();

                    //Clear existing content first
                    if (payment != null)
                        payment.getInvoices().clear();
                    offset = 0;
                    loadInvoices(offset, pageSize, filterBy, searchFromDate, searchToDate);

                    // The form is cleared only after the request has started. The converted values
                    // stay in the fields for later pages.
                    firstDateField.setText("");
                    lastDateField.setText("");
                    filterSpinner.setSelection(0);
                }
            }
        });

        // Swipe-to-refresh reloads the first page with no filter or dates. It does not change
        // searchActive.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isHostReachable()) {
                        // The indicator is switched off again at the end of this method. During
                        // the load, the shared progress dialog is the visible cue.
                        refreshLayout.setRefreshing(true);

                        //Clear existing content first
                        if (payment != null)
                            payment.getInvoices().clear();
                        offset = 0;
                        loadInvoices(offset, pageSize, "", "", "");
                        // After starting a request, this class always resets this shared
                        // CommonUtilities flag.
                        CommonUtilities.loggedOutFlag = false;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host),false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection),false);
                }

                refreshLayout.setRefreshing(false);
            }
        });

        buzzManagementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBuzzConfirmDialog();
            }
        });

        paymentListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any change in scroll state hides the keyboard, including the start of a fling.
                hideKeyboard(view);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // Load the next page once the end of a full page is reached
                if (loadedCount >= totalItemCount && totalItemCount > visibleItemCount) {
                    // For example, with 100 rows loaded and 8 visible, the request fires once rows
                    // 92 to 99 are on screen, because 92 + 8 = 100 = totalItemCount.
                    if (((firstVisibleItem + visibleItemCount) == totalItemCount) && totalItemCount != 0) {
                        // 100 % 100 = 0, so another page is requested at offset 100. With 57 rows,
                        // 57 % 100 = 57, so a short last page ends the paging.
                        int lastItem = totalItemCount % pageSize;
                        if (lastItem == 0 && !loadingMore) {
                            loadingMore = true;
                            offset = offset + pageSize;

                            // Later pages reuse the stored search terms while a search is active.
                            // Otherwise they use the unfiltered request.
                            if(searchActive)
                                loadInvoices(offset, pageSize, filterBy, searchFromDate, searchToDate);
                            else
                                loadInvoices(offset, pageSize, "", "", "");
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds a three-entry spinner: a placeholder label, then the pending and paid labels. It must
     * run after bindViews has set filterSpinner.
     */
    public void setupFilterSpinner() {
        filterOptions = new String[3];
        filterOptions[0] = getString(R.string.txt_filter_by);
        filterOptions[1] = getString(R.string.txt_pending_filter);
        filterOptions[2] = getString(R.string.txt_paid_filter);

        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View v, int position, long id) {
                // v can be null, so the cast result is checked before the text size is set.
                TextView itemTextView = (TextView) v;
                // getDimension returns pixels, so the size is applied in COMPLEX_UNIT_PX to avoid
                // scaling it twice.
                float textSizeValue = getResources().getDimension(R.dimen.common_font_size);

                if(itemTextView!=null){
                    itemTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeValue);
                }

                // Position 0, the placeholder, leaves filterBy unchanged.
                switch(position){
                    case 0:
                        //Do nothing
                        break;
                    case 1:
                        filterBy = "PENDING";
                        break;
                    case 2:
                        filterBy = "PAID";
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        ArrayAdapter<String> filterAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_white_font, filterOptions) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                final View v;
                // The placeholder is replaced by a zero-height TextView set to GONE, so it never
                // appears as a choice in the open dropdown.
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    v = tv;
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                } else {
                    // Passing null instead of convertView forces a fresh row, so the hidden
                    // placeholder view is never reused as a visible item.
                    v = super.getDropDownView(position, null, parent);
                }

                // Turns off the vertical scrollbar of the dropdown list each time a row is built.
                parent.setVerticalScrollBarEnabled(false);
                return v;

            }
        };
        // The closed spinner uses the white-font layout given to the constructor. The open list
        // uses the platform's standard dropdown item.
        filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        filterSpinner.setAdapter(filterAdapter);
    }

    /**
     * Returns a picker for id 1 (from-date) or id 2 (to-date). Any other id returns null, so
     * callers that call show() directly must pass 1 or 2.
     */
    protected Dialog createDatePickerDialog(int id) {
        switch (id) {
            case 1:
                try {
                    // The from-date picker always opens on today's date.
                    Calendar today = Calendar.getInstance();
                    int year = today.get(Calendar.YEAR); // current year
                    int month = today.get(Calendar.MONTH); // current month
                    int day = today.get(Calendar.DAY_OF_MONTH); // current day
                    DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), firstDateListener, year, month, day);

                    DatePicker datePicker = datePickerDialog.getDatePicker();
                    Calendar cal = Calendar.getInstance();

                    return datePickerDialog;
                } catch (Exception ex) {
                    // The fallback dialog opens at the last picked date.
                    return new DatePickerDialog(getActivity(), firstDateListener, pickedYear, pickedMonth, pickedDay);
                }
            case 2:
                try {
                    final Calendar today = Calendar.getInstance();
                    // The add calls are superseded by the set call below, which sets the year,
                    // month and day to the picked values. For example, day 5 with month index 2
                    // gives day 5 of March, at the current time of day.
                    today.add(Calendar.YEAR, pickedYear);
                    today.add(Calendar.MONTH, pickedMonth);
                    today.add(Calendar.DAY_OF_MONTH, pickedDay);
                    today.set(pickedYear, pickedMonth, pickedDay);

                    DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), lastDateListener, pickedYear, pickedMonth, pickedDay);

                    DatePicker datePicker = datePickerDialog.getDatePicker();
                    // The to-date can't be set earlier than the picked date. Because that date
                    // carries the current clock time, the picked day itself stays selectable.
                    datePicker.setMinDate(today.getTimeInMillis());

                    return datePickerDialog;
                } catch (Exception ex) {
                    return new DatePickerDialog(getActivity(), lastDateListener, pickedYear, pickedMonth, pickedDay);
                }
        }

        return null;
    }

    /**
     * Turns "dd MMM yyyy" text into "yyyy-MM-dd". Month text is matched against the default
     * locale's names. If parsing fails, the stack trace is printed and null is returned.
     */
    public static String convertDateFormat(String str) {
        String finalDate = null;
        SimpleDateFormat dateTransform = new SimpleDateFormat("dd MMM yyyy");
        SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd");

        Date date = null;
        try {
            // parse(String) reads from the start and ignores leftover text, so the trailing space
            // the date listeners add does no harm.
            date = dateTransform.parse(str);
            finalDate = myFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return finalDate;
    }

    /**
     * Opens one invoice's document. It checks the network first, then host reachability, then
     * picks the SQL or plain action. If a check fails, a message dialog is shown and no task
     * starts.
     */
    private void fetchInvoice(String invoiceId){
        if (CommonUtilities.isNetworkAvailable(getActivity())){
            if (CommonUtilities.isHostReachable()){
                if(accountingSoftware.equals("SQL_ACC")){
                    new GetMyInvoiceTask(invoiceSqlAction, token, invoiceId).execute();
                }else
                    new GetMyInvoiceTask(invoiceAction, token, invoiceId).execute();
                CommonUtilities.loggedOutFlag = false;
            }else{
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host),false);
            }

        }else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection),false);
        }
    }

    /**
     * The parameters shadow the fields of the same name, so the task receives exactly the offset
     * and filters the caller passes in.
     */
    private void loadInvoices(int offset, int limit, String filterBy, String searchFromDate, String searchToDate){
        if (CommonUtilities.isNetworkAvailable(getActivity())){
            if (CommonUtilities.isHostReachable()){
                if(accountingSoftware.equals("SQL_ACC")){
                    new GetMyInvoicesTask(invoicesSqlAction, token, filterBy, searchFromDate, searchToDate, offset, limit).execute();
                }else
                    new GetMyInvoicesTask(invoicesAction, token, filterBy, searchFromDate, searchToDate, offset, limit).execute();
                CommonUtilities.loggedOutFlag = false;
            }else{
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host),false);
            }
        }else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection),false);
        }
    }

    /**
     * Fetches one invoice by id and opens its document link in an external viewer. It shares
     * requestParams, responseData, requestSuccess and invoiceUrl with the outer fragment.
     */
    private class GetMyInvoiceTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action, token, invoiceId;

        GetMyInvoiceTask(String action, String token, String _invoiceId) {
            this.action = action;
            this.token = token;
            this.invoiceId = _invoiceId;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // A new RequestParams is built on each run, so keys from an earlier request are not
            // carried over.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iInvoiceId", invoiceId);

            responseData = webService.sendRequest(requestParams);
            // The response map must contain "success" and "error" entries, because toString is
            // called on both. Any text other than "true" parses as false.
            requestSuccess = Boolean.parseBoolean(responseData.get("success").toString());
            errorMessage = responseData.get("error").toString();

            Log.d("RESPONSE", String.valueOf(responseData));

            if (requestSuccess) {
                try {
                    responseArray = new JSONArray(responseData.get("data").toString());

                    // When the data array has several elements, invoiceUrl ends up holding the
                    // last element's webInvoice.
                    for (int i = 0; i < responseArray.length(); i++) {
                        JSONObject obj = responseArray.getJSONObject(i);
                        invoiceUrl = obj.getString("webInvoice");
                    }

                    Log.d("PaymentPendingFragment", "Url: "+invoiceUrl);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("PaymentPendingFragment","Fail to catch json data. ");
                }
            } else {
                Log.e("PaymentPendingFragment","Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            // On failure the progress dialog is closed and nothing else is shown.
            if (requestSuccess) {
                try{
                    //Launch in browser
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The invoice address is encoded into a viewer link and opened with
                    // ACTION_VIEW; if no activity can handle it, the exception is printed and
                    // nothing else happens.
                    intent.setData(Uri.parse("http://drive.google.com/viewerng/viewer?embedded=true&url=" + Uri.encode(invoiceUrl)));
                    getActivity().startActivity(intent);
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog can't be dismissed by the user. Colour 0 is fully transparent, so only
            // the custom loading layout is visible.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            progressDialog.show();
            // setContentView is called after show(), so the loading layout replaces the content
            // the dialog installs when it is first shown.
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }
    }

    /**
     * Loads one page of invoices into the shared payment field and updates the list. Its own
     * offset field shadows the fragment's, so onPostExecute uses the offset this request was
     * started with.
     */
    private class GetMyInvoicesTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action, token, invoiceType, searchFrom, searchTo;
        private final int limit, offset;

        GetMyInvoicesTask(String action, String token, String invoiceType, String searchFrom, String searchTo, int offset, int limit) {
            this.action = action;
            this.token = token;
            this.invoiceType = invoiceType;
            this.searchFrom = searchFrom;
            this.searchTo = searchTo;
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // The type and search dates are sent as given. Empty strings mean no status filter and
            // no date range.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sType", invoiceType);
            requestParams.put("sSearchFrom", searchFrom);
            requestParams.put("sSearchTo", searchTo);

            // The SQL action and the other action take differently named paging keys; both
            // carry the offset.
            if(action.equals(invoicesSqlAction))
                requestParams.put("iLastCount", offset);
            else
                requestParams.put("iLastId", offset);

            // iLimit carries the page size, which is 100 from every caller in this class.
            requestParams.put("iLimit", limit);

            responseData = webService.sendRequest(requestParams);
            requestSuccess = Boolean.parseBoolean(responseData.get("success").toString());
            errorMessage = responseData.get("error").toString();

            Log.d("RESPONSE", String.valueOf(responseData));

            if (requestSuccess) {
                try {
                    // The SQL action returns a single object, which becomes payment directly.
                    // loadedCount is not changed on this path.
                    if(action.equals(invoicesSqlAction)){
                        JSONObject obj = new JSONObject(responseData.get("data").toString());
                        payment = new Payment(obj);
                    }else{
                        responseArray = new JSONArray(responseData.get("data").toString());

                        // Counts every row returned so far. The scroll listener compares this
                        // count with the list size, and the failure path uses it to choose between
                        // a toast and the empty page.
                        loadedCount = loadedCount + responseArray.length();

                        for (int i = 0; i < responseArray.length(); i++) {
                            JSONObject obj = responseArray.getJSONObject(i);

                            // Each element replaces payment, so only the last object in the array
                            // is used.
                            payment = new Payment(obj);
                        }
                        // An empty array carries no payment, so it is treated as a failed load.
                        if (responseArray.length() == 0)
                            requestSuccess = false;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    requestSuccess = false;
                    Log.d("PaymentPendingFragment","Fail to catch json data. ");
                }
            } else {
                Log.e("PaymentPendingFragment","Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            Log.d("PaymentPendingFragment", "status: "+requestSuccess);
            // Cleared before the isAdded check, so paging can resume even if the views are gone.
            loadingMore = false;

            // Views are touched only when isAdded() holds.
            if(isAdded()){
                if (requestSuccess) {

                    // A successful response with no invoices falls through to the empty-state page
                    // below.
                    if(payment.getInvoices().size() > 0){
                        //show list
                        refreshLayout.setVisibility(View.VISIBLE);
                        paymentListView.setVisibility(View.VISIBLE);
                        noPaymentLayout.setVisibility(View.GONE);
                        noSubscriptionLayout.setVisibility(View.GONE);

                        try{
                            // A new adapter is built only for the first page; later pages are
                            // appended after the rows the adapter already holds.
                            if(offset == 0){
                                // For the first page, the adapter takes the payment's invoice list
                                // as its own list.
                                invoiceAdapter = new InvoiceAdapter(getActivity(), payment.getInvoices());
                                paymentListView.setAdapter(invoiceAdapter);

                            }else{
                                // The adapter's earlier rows are inserted at index 0 of the new
                                // page, which keeps older rows first. For example, 100 existing
                                // rows plus 100 new ones give 200 rows, with the new page at
                                // positions 100 to 199.
                                payment.getInvoices().addAll(0, invoiceAdapter.invoices);
                                invoiceAdapter.invoices = payment.getInvoices();
                            }

                            // Tells the list to redraw with the current rows.
                            invoiceAdapter.notifyDataSetChanged();

                            // The click listener is set again on every page. It reads payment at
                            // tap time, so a position indexes the combined list.
                            paymentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                    if(accountingSoftware.equals("IFCA")){
                                        searchLayout.setVisibility(View.GONE);
                                        arrowDownLayout.setVisibility(View.VISIBLE);
                                    }

                                    // The details screen receives the caller chain, the
                                    // subscription flag, and the tapped invoice's id and status.
                                    Bundle bundle = new Bundle();
                                    bundle.putString("FRAGMENT_FROM", "PaymentPendingFragment");
                                    bundle.putString("FRAGMENT_FROM_ROOT", fromFragment);
                                    bundle.putString("subscribed", payment.getSubscribed());
                                    bundle.putString("invoiceId", payment.getInvoices().get(position).getInvoiceId());
                                    bundle.putString("invoiceStatus", payment.getInvoices().get(position).getStatus());

                                    Fragment paymentDetailsFragment = new InvoiceDetailsFragment();
                                    paymentDetailsFragment.setArguments(bundle);

                                    // This fragment is hidden rather than replaced, and the
                                    // transaction is put on the back stack, so Back shows the list
                                    // again with its scroll position and rows kept.
                                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                                    fragmentTransaction.hide(PaymentPendingFragment.this);
                                    fragmentTransaction.add(R.id.frame_container, paymentDetailsFragment);
                                    fragmentTransaction.addToBackStack("PaymentPendingFragment");
                                    fragmentTransaction.commit();
                                }
                            });
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                    }else{
                        //show no content page
                        paymentListView.setVisibility(View.GONE);
                        refreshLayout.setVisibility(View.GONE);
                        noSubscriptionLayout.setVisibility(View.GONE);
                        noPaymentLayout.setVisibility(View.VISIBLE);

                        if(!searchActive) {
                            noPaymentIcon.setImageResource(R.drawable.icn_question_grey);
                            noPaymentText.setText(getResources().getString(R.string.txt_no_invoice_yet));
                        }
                        else{
                            noPaymentIcon.setImageResource(R.drawable.ic_questiongrey);
                            noPaymentText.setText(getResources().getString(R.string.txt_no_invoice_found_msg));
                        }
                    }
                } else {
                    // A failure after rows have already been counted is treated as the end of the
                    // list, so a toast appears and the current rows stay visible.
                    if(loadedCount != 0) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_more_payment), Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        //show no content page
                        paymentListView.setVisibility(View.GONE);
                        refreshLayout.setVisibility(View.GONE);
                        noSubscriptionLayout.setVisibility(View.GONE);
                        noPaymentLayout.setVisibility(View.VISIBLE);

                        if(!searchActive) {
                            noPaymentIcon.setImageResource(R.drawable.icn_question_grey);
                            noPaymentText.setText(getResources().getString(R.string.txt_no_invoice_yet));
                        }
                        else{
                            noPaymentIcon.setImageResource(R.drawable.ic_questiongrey);
                            noPaymentText.setText(getResources().getString(R.string.txt_no_invoice_found_msg));
                        }
                    }
                }
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }
    }

    /** METHOD TO SEND BUZZ TO MANAGEMENT**/
    private void showBuzzConfirmDialog() {
        // Builds a custom confirmation dialog that can't be cancelled. Only its yes button sends
        // the buzz.
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_common_confirm, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        LinearLayout rootLayout = (LinearLayout) dialogView.findViewById(R.id.ll_root);
        ImageView alertImg = (ImageView) dialogView.findViewById(R.id.img_icon);
        TextView alertDesc = (TextView) dialogView.findViewById(R.id.tv_confirm_desc);
        Button cancelBtn = (Button) dialogView.findViewById(R.id.btn_negative);
        Button yesBtn = (Button) dialogView.findViewById(R.id.btn_positive);

        // The rounded dialog and button backgrounds are applied only on API 21 and above. Older
        // versions keep the layout's defaults.
        if (Build.VERSION.SDK_INT >= 21) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            cancelBtn.setBackgroundResource(R.drawable.common_dialog_button_left);
            yesBtn.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        alertImg.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_alert));
        alertDesc.setText(getString(R.string.txt_buzz_confirm_description));
        confirmDialog = dialogBuilder.create();
        // The window background is made transparent so that only the layout's own background
        // shows.
        confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        confirmDialog.show();


        // Because the dialog is built with setCancelable(false), Back and outside taps don't
        // cancel it.
        confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                confirmDialog.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // dismiss confirmation
                confirmDialog.dismiss();
            }
        });

        // The buzz request starts before the dialog closes. Its progress dialog appears on top.
        yesBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                sendBuzzToManagement();
                // dismiss confirmation
                confirmDialog.dismiss();
            }
        });
    }

    /**
     * Checks the network, then host reachability, before starting the buzz task. If either check
     * fails, a message dialog is shown instead.
     */
    private void sendBuzzToManagement() {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new SendBuzzToManagementTask(buzzAction, token).execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host),false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection),false);
        }
    }

    /**
     * Sends the action and token, and stores the last element's buzzedtime. Its onPostExecute only
     * closes the progress dialog.
     */
    private class SendBuzzToManagementTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action, token;

        SendBuzzToManagementTask(String action, String token) {
            this.action = action;
            this.token = token;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);

            responseData = webService.sendRequest(requestParams);
            // The same response contract applies as in the other tasks: "success" and "error" must
            // be present.
            requestSuccess = Boolean.parseBoolean(responseData.get("success").toString());
            errorMessage = responseData.get("error").toString();

            Log.d("RESPONSE", String.valueOf(responseData));

            if (requestSuccess) {
                try {
                    // The action is compared by reference. It matches because the task is built
                    // from the buzzAction field itself.
                    if (action == buzzAction) {
                        responseArray = new JSONArray(responseData.get("data").toString());

                        for (int i = 0; i < responseArray.length(); i++) {
                            JSONObject obj = responseArray.getJSONObject(i);
                            buzzedTime = obj.getString("buzzedtime");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("PaymentPendingFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("PaymentPendingFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            requestSuccess.booleanValue();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }
    }

    /**
     * A ViewHolder-based list adapter over the invoice list. The list object is swapped in from
     * outside when later pages arrive.
     */
    private class InvoiceAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<Invoice> invoices = new ArrayList<>();

        public InvoiceAdapter(Context context, List<Invoice> invoices)
        {
            this.context = context;
            // The list is cast, not copied, so the caller must pass an ArrayList. Later changes to
            // that list show up here after notifyDataSetChanged.
            this.invoices = (ArrayList<Invoice>) invoices;

            if(context!=null)
                this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Log.d("PaymentPendingFragment", "invoice list: "+this.invoices);
        }
        @Override
        public int getCount() {
            return invoices.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions past the end return null instead of throwing.
            if (invoices.size() > position)
                return invoices.get(position);
            else
                return null;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so ids change when rows are prepended.
            return position;
        }

        public LayoutInflater inflater = null;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewholder = null;
            try {
                // A new row is inflated and its child views are looked up once. Recycled rows
                // reuse the holder stored in their tag.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_single_payment_new, null);
                    viewholder = new ViewHolder();

                    viewholder.icon = (ImageView) convertView.findViewById(R.id.iv_month);
                    viewholder.monthText = (TextView) convertView.findViewById(R.id.tv_month);
                    viewholder.dateText = (TextView) convertView.findViewById(R.id.tv_invoice_date);
                    viewholder.invoiceNoText = (TextView) convertView.findViewById(R.id.tv_invoice_no);
                    viewholder.descriptionText = (TextView) convertView.findViewById(R.id.tv_description);
                    viewholder.balanceText = (TextView) convertView.findViewById(R.id.tv_balance);
                    viewholder.statusText = (TextView) convertView.findViewById(R.id.tv_status);

                    convertView.setTag(viewholder);
                } else {
                    viewholder = (ViewHolder) convertView.getTag();
                }

                final Invoice invoice = invoices.get(position);
                String status = "";

                viewholder.dateText.setText(invoice.getInvoiceDate());
                viewholder.monthText.setText(invoice.getInvoiceMonth());
                // The leading space separates the number from the label text in the row layout.
                viewholder.invoiceNoText.setText(" "+invoice.getInvoiceNo());

                // Descriptions that are empty or exactly "-" are treated as missing and collapse
                // the line.
                if(!invoice.getDescription().equalsIgnoreCase("") && !invoice.getDescription().equalsIgnoreCase("-")){
                    viewholder.descriptionText.setText(invoice.getDescription());
                    viewholder.descriptionText.setVisibility(View.VISIBLE);
                }else{
                    viewholder.descriptionText.setText("");
                    viewholder.descriptionText.setVisibility(View.GONE);
                }

                // With a due date, the "[date]" placeholder in the due-on text is replaced by it.
                // Without one, only the total outstanding is shown. The amount is bold and
                // prefixed with "RM".
                if(!invoice.getDueDate().equalsIgnoreCase("") && !invoice.getDueDate().equalsIgnoreCase("-")){
                    viewholder.balanceText.setText(Html.fromHtml(getResources().getString(R.string.txt_balance)+" <b>"+"RM"+invoice.getBalance()+"</b> "+getResources().getString(R.string.txt_due_on).replace("[date]",invoice.getDueDate())));
                }else{
                    viewholder.balanceText.setText(Html.fromHtml(getResources().getString(R.string.txt_total_outstanding)+" <b>"+"RM"+invoice.getBalance()+"</b> "));
                }

                if (invoice.getStatus().equalsIgnoreCase("Pending")) {
                    // Pending ELECTRICITY and WATER invoices hide the balance line. Other pending
                    // invoices show it.
                    if(invoice.getTemplateType().equalsIgnoreCase("ELECTRICITY") || invoice.getTemplateType().equalsIgnoreCase("WATER"))
                         viewholder.balanceText.setVisibility(View.GONE);
                    else
                        viewholder.balanceText.setVisibility(View.VISIBLE);

                    viewholder.icon.setImageResource(R.drawable.shape_circle_month);
                    status = getResources().getString(R.string.txt_status2) + " " + "<font color='#fdb62c'>" + getResources().getString(R.string.txt_pending) + "</font>";
                } else if (invoice.getStatus().equalsIgnoreCase("Paid")) {
                    viewholder.balanceText.setVisibility(View.GONE);
                    viewholder.icon.setImageResource(R.drawable.shape_circle_grey);
                    status = getResources().getString(R.string.txt_status2) + " " + "<font color='#999999'>" + getResources().getString(R.string.txt_paid) + "</font>";
                }

                // For a status that is neither Pending nor Paid, the status line is empty, and the
                // icon and balance visibility keep the values set on the recycled row.
                viewholder.statusText.setText(Html.fromHtml(status));

                // Tapping the invoice number fetches and opens the document. Tapping elsewhere on
                // the row goes to the list's item listener for the details screen.
                viewholder.invoiceNoText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fetchInvoice(invoice.getInvoiceId());
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }

        private class ViewHolder {

            public TextView monthText, dateText, invoiceNoText, descriptionText, balanceText, statusText;
            public ImageView icon;
        }
    }

    /** UTILITIES**/
    private static String padTwoDigits(int n) {
        // Left-pads single digits with a zero: 7 becomes "07" and 12 stays "12". Years are
        // returned unchanged.
        return (n >= 10) ? String.valueOf(n) : ("0" + String.valueOf(n));
    }

    /**
     * Binds the layout's views, shows the search arrow for IFCA, starts the first load, and fills
     * the filter spinner.
     */
    private void bindViews(View rootView){
        paymentLayout = (LinearLayout)rootView.findViewById(R.id.ll_payment);
        noSubscriptionLayout = (LinearLayout)rootView.findViewById(R.id.ll_no_subscription);
        paymentListView = (ListView)rootView.findViewById(R.id.lv_payment);
        noPaymentLayout = (RelativeLayout)rootView.findViewById(R.id.rl_no_payment);
        noPaymentText = (TextView)rootView.findViewById(R.id.tv_no_payment);
        noPaymentIcon = (ImageView)rootView.findViewById(R.id.img_no_payment);
        makePaymentButton = (Button)rootView.findViewById(R.id.btn_make_payment_now);
        buzzManagementButton = (Button)rootView.findViewById(R.id.btn_buzz_management);
        refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.srl_refresh);

        arrowDownLayout = (LinearLayout)rootView.findViewById(R.id.ll_arrow_down);
        arrowUpLayout = (LinearLayout)rootView.findViewById(R.id.ll_arrow_up);
        searchLayout = (LinearLayout)rootView.findViewById(R.id.ll_search);
        searchButton = (Button) rootView.findViewById(R.id.btn_search);
        filterSpinner = (Spinner)rootView.findViewById(R.id.spin_filterby);
        firstDateField = (EditText)rootView.findViewById(R.id.edt_first_date);
        lastDateField = (EditText)rootView.findViewById(R.id.edt_last_date);

        // For other software types, the arrow keeps the visibility set in the layout.
        if(accountingSoftware.equals("IFCA")){
           arrowDownLayout.setVisibility(View.VISIBLE);
        }

        // The first page is requested here with no filter. The task runs asynchronously, so the
        // spinner is set up before its results arrive.
        loadInvoices(offset, pageSize, "", "", "");
        setupFilterSpinner();

    }
}
