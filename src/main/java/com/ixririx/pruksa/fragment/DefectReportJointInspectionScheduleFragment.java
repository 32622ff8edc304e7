/*
 * Lets a user propose one or two date/time options plus a remark for a joint inspection and submit
 * them to the web service. onCreate reads the session user and the fragment arguments and sets
 * isAdminUser. onCreateView then runs initViews and setListeners, which both rely on those values.
 * Tapping a date field opens a date picker and then a time picker, which write "dd MMM yyyy, hh:mm
 * a" text. The submit handler splits that text into date and time strings in the date1..time2
 * fields and starts addInspectionTask. The task's background step fills responseData, isSuccess
 * and errorMessage, and onPostExecute reads them on the UI thread.
 */
package com.ixririx.pruksa.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class DefectReportJointInspectionScheduleFragment extends Fragment {
    /**
     * Read from the "fragment_from" argument and compared in the success dialog's OK handler, so
     * it must be non-null by the time OK is tapped.
     */
    private String fragmentFrom;
    private String condoId;
    private String companyId;
    /**
     * Read from the "schedule_type" argument; initViews calls equals on it, so it must be set
     * before onCreateView runs.
     */
    private String scheduleType;

    private View toolbarLayout;
    private ImageButton backButton;
    private TextView toolbarTitle;
    private TextView descriptionText;
    private EditText dateTimeField1;
    private EditText dateTimeField2;
    private EditText remarkField;
    private Button submitButton;
    private LinearLayout rootLayout;

    /**
     * Held as a field so the OK button's listener can dismiss the dialog it belongs to.
     */
    private AlertDialog successDialog;

    /**
     * Written by addInspectionTask.doInBackground on a worker thread and read afterwards in
     * onPostExecute on the UI thread.
     */
    private HashMap<String, Object> responseData;
    private Boolean isSuccess;
    private String errorMessage;

    private String token = "";
    private String userId = "";
    private String userName = "";
    private String userType = "";
    /**
     * Stays false unless onCreate sees a STAFF or OWNER user type; it picks the description text,
     * the success message and the sType value sent to the server.
     */
    private boolean isAdminUser = false;
    private SessionManager sessionManager;

    /**
     * Sent to the server as sAction with every submission.
     */
    private String action = "addDefectInspection";
    /**
     * Replaced with a fresh instance each time the task runs, so parameters never carry over
     * between submissions.
     */
    private RequestParams request = new RequestParams();

    private String ticketId;
    /**
     * date1 to remark are filled by the submit handler just before submitInspection and copied
     * into the task's constructor; date2 and time2 are empty strings when only one option is
     * given.
     */
    private String date1 = "";
    private String time1 = "";
    private String date2 = "";
    private String time2 = "";
    private String remark = "";

    /**
     * Parses the display text written by the pickers and reformats it: "DATE" gives yyyy-MM-dd,
     * and any other req_format gives hh:mm a, so "…, 02:30 PM" yields "02:30 PM". Text that does
     * not match the input pattern, such as an empty string, prints a stack trace and returns null.
     */
    private static String formatDateTime(String dateTime, String req_format) {
        String format = req_format.equals("DATE") ? "yyyy-MM-dd" : "hh:mm a";

        // Locale.ENGLISH keeps month abbreviations and AM/PM markers matching the text the pickers
        // produce, whatever the device locale.
        SimpleDateFormat inputFormat = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH);
        SimpleDateFormat outputFormat = new SimpleDateFormat(format, Locale.ENGLISH);

        String result = null;
        try {
            result = outputFormat.format(inputFormat.parse(dateTime));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Must run after onCreate, because the text chosen here depends on scheduleType and
     * isAdminUser.
     */
    private void initViews(View view) {
        this.toolbarLayout = view.findViewById(R.id.layout_toolbar);
        this.backButton = (ImageButton) this.toolbarLayout.findViewById(R.id.toolbar_back_btn);
        this.toolbarTitle = (TextView) this.toolbarLayout.findViewById(R.id.toolbar_title);
        this.descriptionText = (TextView) view.findViewById(R.id.tv_description);
        this.rootLayout = (LinearLayout) view.findViewById(R.id.ll_root);
        this.dateTimeField1 = (EditText) view.findViewById(R.id.edt_date_time_1);
        this.dateTimeField2 = (EditText) view.findViewById(R.id.edt_date_time_2);
        this.remarkField = (EditText) view.findViewById(R.id.edt_remark);
        this.submitButton = (Button) view.findViewById(R.id.btn_submit);
        // Only the exact value "SCHEDULE" gets the schedule texts; every other value, null
        // excepted, gets the reschedule texts.
        if (this.scheduleType.equals("SCHEDULE")) {
            this.toolbarTitle.setText(getResources().getString(R.string.txt_joint_inspection));
            this.descriptionText.setText(getResources().getString(R.string.txt_schedule_joint_inspection_with_resident));
        } else {
            this.toolbarTitle.setText(getResources().getString(R.string.txt_reschedule));
            // isAdminUser is set from the session user type in onCreate().
            if (isAdminUser) {
                this.descriptionText.setText(getResources().getString(R.string.txt_admin_reschedule_joint_inspection));
            } else {
                this.descriptionText.setText(getResources().getString(R.string.txt_unit_owner_reschedule_joint_inspection));
            }
        }
    }

    private void hideKeyboard(View view) {
        // Needs the fragment to be attached, because getActivity supplies the system service; the
        // view's window token identifies which input to close.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void showSuccessDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The dialog is not cancelable, so the OK button is the only way out, and it always
        // navigates back as well.
        View view = inflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);
        LinearLayout layoutRoot = (LinearLayout) view.findViewById(R.id.layout_root);
        Button okButton = (Button) view.findViewById(R.id.btn_ok);
        TextView textMessage = (TextView) view.findViewById(R.id.tv_msg);
        ImageView imageIcon = (ImageView) view.findViewById(R.id.img_icon);

        // On Lollipop and later the custom background drawables are applied; earlier versions keep
        // the layout's defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // A failure while setting the icon or text is logged, and the dialog is still created and
        // shown.
        try {
            imageIcon.setImageResource(R.drawable.dialog_icon_thick);
            textMessage.setText(isAdminUser ? getResources().getString(R.string.txt_joint_inspection_success_proposed_to_unit_owner_msg) : getResources().getString(R.string.txt_joint_inspection_success_proposed_to_admin_msg));
        } catch (Exception e) {
            Log.e("DRJointInspectionScheduleFragment", "" + e.getMessage());
        }

        successDialog = builder.create();
        // A transparent window background lets the inflated layout's own background shape show
        // instead of the default dialog frame.
        successDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        successDialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                successDialog.dismiss();
                // Only when the screen was opened from DRJointInspectionSelectTimeFragment does it
                // unwind several entries; otherwise only the top entry is popped.
                if (fragmentFrom.equals("DRJointInspectionSelectTimeFragment")) {
                    Log.d("DRJointInspectionScheduleFragment", "here");
                    // With getBackStackEntryCount() returning 4, popFragCount is 3 and index 2 is passed. That entry
                    // and everything above it are then removed.
                    int popFragCount = getActivity().getSupportFragmentManager().getBackStackEntryCount() - 1;
                    navigateBackTo(popFragCount - 1);
                } else {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });
    }

    /**
     * Does nothing when getBackStackEntryCount() reports zero.
     */
    private void navigateBackTo(int fragmentIndex) {
        // Pops by the id of the entry at fragmentIndex, which must lie between 0 and count minus
        // 1; the caller passes count minus 2, so that path needs at least two back-stack entries.
        FragmentManager fm =  getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            // 1 = pop inclusive
            fm.popBackStack(fm.getBackStackEntryAt(fragmentIndex).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Copies every input into final fields on the UI thread at construction, so later edits to the
     * fragment's fields do not affect a request already in flight.
     */
    private class addInspectionTask extends AsyncTask<Void, Void, Void> {
        /**
         * Each task builds its own WebService, and sendRequest is called on it from the worker
         * thread.
         */
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String ticketId;
        private final String type;
        private final String date1;
        private final String time1;
        private final String date2;
        private final String time2;
        private final String remark;

        addInspectionTask(String action, String token, String ticketId, String date1, String time1, String date2, String time2, String remark) {
            this.action = action;
            this.token = token;
            this.ticketId = ticketId;
            this.date1 = date1;
            this.time1 = time1;
            this.date2 = date2;
            this.time2 = time2;
            // The remark is passed through CommonUtilities.encodeText before it is stored and
            // sent.
            this.remark = CommonUtilities.encodeText(remark);
            // sType is fixed from isAdminUser when the task is built, not when the request is
            // sent.
            type = isAdminUser ? "ADMIN" : "RESIDENT";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The progress dialog opened here on the UI thread is closed in onPostExecute, whether
            // the request succeeded or failed.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            request = new RequestParams();
            request.put("sAction", this.action);
            request.put("sToken", this.token);
            request.put("iTicketId", this.ticketId);
            request.put("sType", this.type);
            request.put("sDate1", this.date1);
            request.put("sTime1", this.time1);
            request.put("sDate2", this.date2);
            request.put("sTime2", this.time2);
            request.put("sRemark", this.remark);
            // A blocking call, which is why it runs in doInBackground; the returned map must
            // contain non-null "success" and "error" values, because toString is called on each.
            responseData = this.webService.sendRequest(request);
            // parseBoolean is true only for "true", ignoring case; any other text counts as
            // failure.
            isSuccess = Boolean.parseBoolean(responseData.get("success").toString());
            errorMessage = responseData.get("error").toString();
            Log.d("RESPONSE", String.valueOf(responseData));
            if (!isSuccess) {
                Log.e("DRJointInspectionScheduleFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            // The fragment may have been detached while the request ran, so all UI work is skipped
            // in that case; the progress dialog is still dismissed first.
            if (isAdded()) {
                if (isSuccess) {
                    // refresh defect details
                    Intent intent = new Intent("com.ixririx.pruksa.defect_report.get_defect_details");
                    // The show_progress extra is false so that receivers of this broadcast reload
                    // without their own progress dialog while the success dialog is up.
                    intent.putExtra("show_progress", false);
                    getActivity().sendBroadcast(intent);

                    showSuccessDialog();
                } else {
                    // On failure only a generic toast is shown; the server's error text in
                    // errorMessage is not displayed.
                    Toast.makeText(getActivity(), getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Starts the task only when both a network and the host are reachable; otherwise it dismisses
     * any progress dialog and shows the matching message instead.
     */
    private void submitInspection() {
        String errorMessage;
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new addInspectionTask(action, this.token, this.ticketId, this.date1, this.time1, this.date2, this.time2, this.remark).execute();
                // The logged-out flag is cleared only on the path that actually starts the
                // request; the early return skips the error dialog below.
                CommonUtilities.loggedOutFlag = false;
                return;
            } else {
                CommonUtilities.dismissProgressDialog();
                errorMessage = getResources().getString(R.string.lost_connection_to_host);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            errorMessage = getResources().getString(R.string.no_internet_connection);
        }
        CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
    }

    private void showDatePicker(final int field) {
        // calendar holds the current moment and serves as the initial selection, the minimum date
        // and the base for the one-year maximum.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // A fresh Calendar keeps the current hour and minute, so the text written
                        // here holds a placeholder time until the time picker replaces it.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        SimpleDateFormat selectedTimeFormat = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH);
                        Date selectedTime = calendar.getTime();
                        try {
                            final String formattedTime = selectedTimeFormat.format(selectedTime);
                            if (field == 1) {
                                dateTimeField1.setText(formattedTime);
                            } else if (field == 2) {
                                dateTimeField2.setText(formattedTime);
                            }
                            // The time picker opens straight after a date is chosen; if it is
                            // cancelled, the field keeps the chosen date with the current time.
                            showTimePicker(field);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, year, month, day);

        DatePicker datePicker = datePickerDialog.getDatePicker();
        // Dates before today cannot be picked.
        datePicker.setMinDate(calendar.getTimeInMillis());

        Calendar max = Calendar.getInstance();
        // The latest selectable date is the same day one year ahead, for example any day up to the
        // same month and day of next year.
        max.set(Calendar.YEAR, year + 1);
        datePicker.setMaxDate(max.getTimeInMillis());

        datePickerDialog.show();
    }

    private void setListeners() {
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Returning false leaves the touch unconsumed, so child views still receive it after the
        // keyboard is hidden.
        this.rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        // Each of the three fields hides the keyboard when it loses focus.
        this.dateTimeField1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                }
            }
        });

        this.dateTimeField2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                }
            }
        });

        this.remarkField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                }
            }
        });

        // Tapping a date field starts the date-then-time picker chain for that field; 1 and 2
        // select which EditText receives the text.
        this.dateTimeField1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker(1);
            }
        });

        this.dateTimeField2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker(2);
            }
        });

        this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields empty is rejected. A single filled option is submitted as
                // date1/time1. Two equal options show a toast. Two different options are
                // submitted.
                boolean show_all_done = false;
                // Errors from an earlier attempt are cleared before this one is checked.
                dateTimeField1.setError(null);
                dateTimeField2.setError(null);
                String first_option = dateTimeField1.getText().toString();
                String second_option = dateTimeField2.getText().toString();

                // When both are empty the error is shown on the first field, and the toast at the
                // end of this handler is shown too.
                if (TextUtils.isEmpty(first_option) && TextUtils.isEmpty(second_option)) {
                    dateTimeField1.setError(getResources().getString(R.string.txt_please_select_date_and_time));
                    show_all_done = true;
                }

                if (!show_all_done) {
                    if (TextUtils.isEmpty(first_option)) {
                        date1 = formatDateTime(second_option, "DATE");
                        time1 = formatDateTime(second_option, "TIME");
                        date2 = "";
                        time2 = "";
                        remark = remarkField.getText().toString();
                        submitInspection();
                        return;
                    }

                    if (TextUtils.isEmpty(second_option)) {
                        date1 = formatDateTime(first_option, "DATE");
                        time1 = formatDateTime(first_option, "TIME");
                        date2 = "";
                        time2 = "";
                        remark = remarkField.getText().toString();
                        submitInspection();
                        return;
                    }

                    // Identical texts mean the same slot was picked twice, so a toast is shown and
                    // nothing is submitted.
                    if (first_option.equals(second_option)) {
                        Toast.makeText(getActivity(), "Date and time should be the same!", Toast.LENGTH_SHORT).show();
                    } else {
                        date1 = formatDateTime(first_option, "DATE");
                        time1 = formatDateTime(first_option, "TIME");
                        date2 = formatDateTime(second_option, "DATE");
                        time2 = formatDateTime(second_option, "TIME");
                        remark = remarkField.getText().toString();
                        if (remark == null) {
                            remark = "";
                        }
                        submitInspection();
                    }

                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_please_select_date_and_time), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void showTimePicker(final int field) {
        // The dialog opens at the current hour and minute, in 12-hour mode because of the false
        // flag below.
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);

                SimpleDateFormat selectedTimeFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                SimpleDateFormat selectedTimeFormat2 = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH);
                SimpleDateFormat selectedTimeFormat3 = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
                Date nowTime = new Date();
                Date selectedTime = calendar.getTime();
                try {
                    // hh:mm a formats 14:05 as "02:05 PM"; the replace calls make sure the marker
                    // is upper case before it is appended.
                    final String formattedTime = selectedTimeFormat.format(selectedTime).replace("am", "AM").replace("pm", "PM");
                    if (field == 1) {
                        // The field's full text is parsed and only its date part is kept, so the
                        // date chosen earlier survives and the old time is swapped for the new
                        // one; text that does not parse leaves the field unchanged.
                        String show = selectedTimeFormat3.format(selectedTimeFormat2.parse(dateTimeField1.getText().toString())) + ", " + formattedTime;
                        dateTimeField1.setText(show);
                    } else if (field == 2) {
                        String show = selectedTimeFormat3.format(selectedTimeFormat2.parse(dateTimeField2.getText().toString())) + ", " + formattedTime;
                        dateTimeField2.setText(show);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, hour, minute, false);
        timePickerDialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews must run before setListeners, because the listeners are attached to the views
        // that initViews looks up.
        final View view = inflater.inflate(R.layout.fragment_defect_report_joint_inspection_schedule, container, false);
        initViews(view);
        setListeners();
        return view;
    }

    @Override
    @SuppressLint("LongLogTag")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // redirectToLogin is called before the user details are read below.
        sessionManager.redirectToLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        this.token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        userName = user.get("username");
        condoId = user.get("condoid");
        companyId = user.get("companyid");

        Log.d("DRJointInspectionScheduleFragment", "usertype: " + userType);
        // An empty or unrecognized user type leaves isAdminUser at its default of false.
        if (!TextUtils.isEmpty(userType)) {
            if (userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")) {
                isAdminUser = false;
            } else if (userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")) {
                isAdminUser = true;
            }
        }

        // Without arguments, fragmentFrom, scheduleType and ticketId all stay null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            this.fragmentFrom = bundle.getString("fragment_from");
            this.scheduleType = bundle.getString("schedule_type");
            this.ticketId = bundle.getString("ticket_id");
            Log.d("DRJointInspectionScheduleFragment", "bundle: " + bundle);
        }
    }
}
