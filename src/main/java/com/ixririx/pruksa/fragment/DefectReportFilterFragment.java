/*
 * Collects defect-report search criteria (a keyword, a start and end date, a day-taken band and a
 * status) and passes them to the report listing by broadcast. onCreate reads the signed-in user's
 * details from the session. onCreateView then binds the views, wires the listeners and fills both
 * spinners with fixed option lists. The two date fields open date picker dialogs whose listeners
 * write the chosen date as text and also store it in shared fields, which the end-date picker uses
 * as its lower bound. Pressing search maps spinner positions to codes, broadcasts them with the
 * typed text and pops this fragment off the back stack.
 */
package com.ixririx.pruksa.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonString;
import com.ixririx.pruksa.utils.SessionManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class DefectReportFilterFragment extends Fragment {
    private View toolbarLayout;
    private ImageButton toolbarBackButton;
    private LinearLayout rootLayout;
    private TextView toolbarTitle;
    private ProgressDialog progressDialog;

    /**
     * The contents of these three fields are read only when the search button is pressed.
     */
    private EditText searchEditText, startDateEditText, endDateEditText;
    private Spinner dayTakenSpinner, statusSpinner;
    private Button searchButton;

    /**
     * Filled from the session map in onCreate; HashMap.get returns null for a missing key, so any
     * of these can end up null despite the empty defaults.
     */
    private String token = "", userId = "", userName = "", userType = "", companyId, condoId;
    private SessionManager sessionManager;
    /**
     * Set by the search button just before they are put into the broadcast.
     */
    private String dayTakenFilter = "", statusFilter = "", searchFilter = "";
    /**
     * The spinner listeners store the chosen label here, or "" for the placeholder at position 0;
     * the broadcast derives its codes from spinner positions instead.
     */
    private String selectedDayTaken = "", selectedStatus = "", dateFilter = "";
    private ArrayList<String> dayTakenOptions, statusOptions;
    private RequestParams requestHelper = new RequestParams();

    /**
     * Both date listeners write these fields, so they hold whichever date was picked last, start
     * or end. Until a pick they keep the int default 0, and the month is 0-based as DatePicker
     * delivers it.
     */
    private int selectedYear, selectedMonth, selectedDay;
    private String selectedMonthText;


    /**
     * Runs after onCreate, so the session fields are already set; the spinner positions wired here
     * are read only later, when search is clicked.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_defect_report_filter, container, false);
        bindViews(view);
        setListeners();
        setupDayTakenSpinner();
        setupStatusSpinner();
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() is usable here because a fragment is attached before onCreate runs.
        progressDialog = new ProgressDialog(getActivity());
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Called before the user details are read from the same session.
        sessionManager.redirectToLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        userName = user.get("username");
        condoId = user.get("condoid");
        companyId = user.get("companyid");
        Log.d("DRFilterFragment", "usertype: " + userType);
    }

    private void bindViews(View view) {
        toolbarLayout = view.findViewById(R.id.layout_toolbar);
        // The back button and title live inside the included toolbar layout, so they are looked up
        // from toolbarLayout rather than the root view.
        toolbarBackButton = (ImageButton) toolbarLayout.findViewById(R.id.toolbar_back_btn);
        rootLayout = (LinearLayout) view.findViewById(R.id.ll_root);
        toolbarTitle = (TextView) toolbarLayout.findViewById(R.id.toolbar_title);

        searchEditText = (EditText) view.findViewById(R.id.edt_search);
        startDateEditText = (EditText) view.findViewById(R.id.edt_start_date);
        endDateEditText = (EditText) view.findViewById(R.id.edt_end_date);
        dayTakenSpinner = (Spinner) view.findViewById(R.id.spin_day_taken);
        statusSpinner = (Spinner) view.findViewById(R.id.spin_status);
        searchButton = (Button) view.findViewById(R.id.btn_search);

        toolbarTitle.setText(getResources().getString(R.string.txt_filter));
    }

    private void hideKeyboard(View v) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getActivity().getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard for the window that holds v; flag 0 adds no extra conditions.
        inputMethodManager.hideSoftInputFromWindow(
                v.getWindowToken(), 0);
    }

    private void setListeners(){
        toolbarBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves without broadcasting, so the listing keeps its current criteria.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                // Returning false leaves the touch unconsumed, so it still reaches the normal view
                // handling.
                return false;
            }
        });

        // Each text field hides the keyboard when it loses focus, alongside the root-touch handler
        // above.
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        startDateEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        endDateEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        startDateEditText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // A fresh dialog is built on every click, so the end picker's minimum always
                // follows the latest pick.
                createDatePickerDialog(1).show();
            }
        });

        endDateEditText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                createDatePickerDialog(2).show();
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listing's refresh receiver reloads with these criteria: the day-taken band
                // "1" to "4" ("" = its default) and the status code of the picked label.
                int day = dayTakenSpinner.getSelectedItemPosition();
                // Spinner position is used directly as the band number, e.g. position 3 gives "3",
                // and the placeholder at 0 gives "".
                dayTakenFilter = day == 0 ? "" : String.valueOf(day);
                // Indexed by position, so this array must match statusOptions in order and length,
                // e.g. position 2 gives "IP"; a longer option list would index past its end.
                statusFilter = new String[] {"", "N", "IP", "PS", "TC"}[statusSpinner.getSelectedItemPosition()];
                searchFilter = searchEditText.getText().toString().trim();
                Intent intent = new Intent("com.ixririx.pruksa.defect_report.refresh_report_listing");
                intent.putExtra("show_progress", true);
                intent.putExtra("from_filter", true);
                intent.putExtra("day_taken", dayTakenFilter);
                intent.putExtra("keyword", searchFilter);
                // trim drops the trailing space that the date listeners append to the text.
                intent.putExtra("start_date", startDateEditText.getText().toString().trim());
                intent.putExtra("end_date", endDateEditText.getText().toString().trim());
                intent.putExtra("filter_status", statusFilter);
                // The criteria are broadcast before the fragment is popped, so the listing
                // receives them as the filter closes.
                getActivity().sendBroadcast(intent);
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    /**
     * The option order fixes the band numbers the search button sends: position 1 is the 1 to 10
     * day band, through position 4 for more than 30 days.
     */
    private void setupDayTakenSpinner() {
        int defaultSelect = 0;
        dayTakenOptions = new ArrayList<>();
        dayTakenOptions.add(getResources().getString(R.string.txt_please_select));
        dayTakenOptions.add(getResources().getString(R.string.txt_pending_ticket_1_10_days));
        dayTakenOptions.add(getResources().getString(R.string.txt_pending_ticket_11_20_days));
        dayTakenOptions.add(getResources().getString(R.string.txt_pending_ticket_21_30_days));
        dayTakenOptions.add(getResources().getString(R.string.txt_pending_ticket_more_than_30_days));

        dayTakenSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Only the label is kept, for logging; position 0 is the placeholder and maps to
                // "".
                selectedDayTaken = i == 0 ? "" : dayTakenSpinner.getSelectedItem().toString();
                Log.d("DRFilterFragment", "selected day taken: " + selectedDayTaken);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The anonymous subclass has an empty body, so it behaves exactly like a plain
        // ArrayAdapter with a custom closed-spinner layout.
        final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, dayTakenOptions) {
        };

        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dayTakenSpinner.setAdapter(spinnerArrayAdapter);

        //set default selection
        dayTakenSpinner.setSelection(defaultSelect);
    }

    /**
     * The option order must stay aligned with the status code array in the search button handler.
     */
    private void setupStatusSpinner() {
        int defaultSelect = 0;
        statusOptions = new ArrayList<>();
        statusOptions.add(getResources().getString(R.string.txt_please_select));
        statusOptions.add(getResources().getString(R.string.txt_new));
        statusOptions.add(getResources().getString(R.string.txt_in_progress));
        statusOptions.add(getResources().getString(R.string.txt_pending_signature));
        statusOptions.add(getResources().getString(R.string.txt_closed));

        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // As with the day-taken spinner, the label is only logged; the status code comes
                // from the position at search time.
                selectedStatus = i == 0 ? "" : statusSpinner.getSelectedItem().toString();
                Log.d("DRFilterFragment", "selected status: " + selectedStatus);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, statusOptions) {
        };

        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        statusSpinner.setAdapter(spinnerArrayAdapter);

        //set default selection
        statusSpinner.setSelection(defaultSelect);
    }

    /**
     * Pads single digits, e.g. 7 gives "07", while 12 stays "12"; values of 10 or more, such as a
     * year, pass through unchanged.
     */
    private static String padTwoDigits(int number) {
        return (number >= 10) ? String.valueOf(number) : "0" + String.valueOf(number);
    }

    private DatePickerDialog.OnDateSetListener startDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            selectedYear = year;
            selectedMonth = monthOfYear;
            selectedDay = dayOfMonth;
            // DatePicker months are 0-based, so adding 1 passes 1 to 12 to getMonthName.
            selectedMonthText = CommonString.getMonthName(selectedMonth + 1);
            // Produces day, month name and year separated by spaces, plus a trailing space, e.g.
            // day 5 becomes "05 " followed by the month name and the year.
            startDateEditText.setText(new StringBuilder().append(padTwoDigits(selectedDay)).append(" ").append(selectedMonthText).append(" ").append(padTwoDigits(selectedYear)).append(" "));
        }
    };

    /**
     * Same as the start listener except for the field it writes, and it also overwrites the shared
     * date fields.
     */
    private DatePickerDialog.OnDateSetListener endDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            selectedYear = year;
            selectedMonth = monthOfYear;
            selectedDay = dayOfMonth;
            selectedMonthText = CommonString.getMonthName(selectedMonth + 1);
            endDateEditText.setText(new StringBuilder().append(padTwoDigits(selectedDay)).append(" ").append(selectedMonthText).append(" ").append(padTwoDigits(selectedYear)).append(" "));
        }
    };

    /**
     * Id 1 builds the start picker and id 2 the end picker; any other id returns null, which would
     * fail at show(), but both callers pass only 1 or 2.
     */
    protected Dialog createDatePickerDialog(int id) {
        switch (id) {
            case 1:
                try {
                    final Calendar todayCalendar = Calendar.getInstance();
                    int todayYear = todayCalendar.get(Calendar.YEAR);
                    int todayMonth = todayCalendar.get(Calendar.MONTH);
                    int todayDay = todayCalendar.get(Calendar.DAY_OF_MONTH);
                    // The start picker always opens on today's date with no bounds.
                    DatePickerDialog dialog = new DatePickerDialog(getActivity(), startDateSetListener, todayYear, todayMonth, todayDay);
                    DatePicker dp = dialog.getDatePicker();
                    Calendar c = Calendar.getInstance();
                    return dialog;
                } catch (Exception e) {
                    // The fallback opens on the last picked date instead of today.
                    return new DatePickerDialog(getActivity(), startDateSetListener, selectedYear, selectedMonth, selectedDay);
                }
            case 2:
                try {
                    // the end date cannot be earlier than the last picked date
                    final Calendar todayCalendar = Calendar.getInstance();
                    todayCalendar.set(Calendar.YEAR, selectedYear);
                    todayCalendar.set(Calendar.MONTH, selectedMonth);
                    todayCalendar.set(Calendar.DAY_OF_MONTH, selectedDay);
                    todayCalendar.set(selectedYear, selectedMonth, selectedDay);
                    // Opens on the last picked date, which is also used as the minimum.
                    DatePickerDialog dialog = new DatePickerDialog(getActivity(), endDateSetListener, selectedYear, selectedMonth, selectedDay);
                    DatePicker dp = dialog.getDatePicker();
                    // setMinDate takes epoch milliseconds; the calendar keeps the current time of
                    // day, so the bound is that moment on the picked day.
                    dp.setMinDate(todayCalendar.getTimeInMillis());
                    return dialog;
                } catch (Exception e) {
                    // The fallback dialog has no minimum date set.
                    return new DatePickerDialog(getActivity(), endDateSetListener, selectedYear, selectedMonth, selectedDay);
                }
        }
        return null;
    }

}
