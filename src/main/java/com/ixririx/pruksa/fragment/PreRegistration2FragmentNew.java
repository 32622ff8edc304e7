/*
 * Builds a visitor pre-registration form: the user picks a visit purpose, a visit type, a group
 * size, dates and times, and the form is sent to a web service by a background task. onCreate
 * loads session values and arguments, and onCreateView wires the views, listeners, default date
 * and time texts and the three spinners. The submit handler reads the fields, checks them with
 * validateDates and calls submitPreRegVisitor. The add task saves the returned visitorId and
 * visitorToken, and showResultDialog reports the outcome; from there a cancel-reason dialog can
 * start a second task that cancels the same visit. Date and time pickers share the year, month,
 * hour and minute fields and write formatted text into the form, which validateDates later parses
 * back.
 */
package com.ixririx.pruksa.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.fragment.Neighbourhood.SearchNeighbourhoodFragmentNew;
import com.ixririx.pruksa.fragment.Residence.FavouriteVisitorListingFragment;
import com.ixririx.pruksa.fragment.Residence.MyCalendarFragment;
import com.ixririx.pruksa.utils.CommonString;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreRegistration2FragmentNew extends Fragment {
    /**
     * Row containers whose visibility the visit-type spinner switches; recurringLayout is also the
     * focus target on submit when no recurring day is checked.
     */
    private LinearLayout contentLayout,arrivalDateLayout,arrivalTimeLayout,departureDateLayout,departureTimeLayout,recurringLayout;
    private ScrollView contentScrollView;
    private TextView hostNameView;
    private ImageButton backButton;
    private Spinner visitPurposeSpinner, visitTypeSpinner, visitorGroupSpinner;
    /**
     * Date fields hold text in the form dd-<month name>-yyyy and time fields text like 02:05 PM.
     * validateDates and the time pickers parse these texts back with dd-MMM-yyyy and hh:mm a
     * patterns in English, so the listeners and initDateTimeFields must keep writing exactly these
     * shapes.
     */
    private EditText arrivalDateField, arrivalTimeField, departureDateField, departureTimeField,startDateField,endDateField,
    sundayTimeField,mondayTimeField,tuesdayTimeField,wednesdayTimeField,thursdayTimeField,fridayTimeField,saturdayTimeField,
            visitorNameField, idLicenseField, carPlateNoField;

    private TextInputLayout arrivalDateInputLayout,arrivalTimeInputLayout,departureDateInputLayout,departureTimeInputLayout,
            startDateInputLayout,endDateInputLayout;

    private CheckBox sundayCheckBox,mondayCheckBox,tuesdayCheckBox,wednesdayCheckBox,thursdayCheckBox,fridayCheckBox,saturdayCheckBox;

    private Button submitButton;


    /**
     * Last values chosen in any date or time dialog; every picker listener writes into these
     * shared fields. hour and minute also seed the fallback TimePickerDialog when building the
     * normal one throws. After a time is set, hour holds the 12-hour value, not the 24-hour one.
     */
    private int pickedYear,pickedMonth,pickedDay,hour, minute, second;
    /**
     * visitType and visitPurpose hold the codes set by the spinners, such as ONE, MULTIPLE or
     * REGULAR and FAMILY_FRIEND; the submit handler reads visitType directly, so it relies on the
     * visit-type spinner having reported a selection.
     */
    private String monthName,visitType,visitPurpose;
    /**
     * Visitor count from the group spinner, always the selected position plus one; sent as
     * sTotalVisitor.
     */
    private int visitorNo;

    /**
     * Today's date captured by initDateTimeFields; used only by the fallback DatePickerDialog
     * branches in createPickerDialog.
     */
    private int currentYear,currentMonth,currentDay;
    /**
     * visitorToken and visitorId come from a successful add response and identify the visit in the
     * cancel request; cancelReason is filled by the cancel-reason dialog just before cancelVisit
     * runs.
     */
    private String carPlateNo,cancelReason,visitorToken;
    /**
     * The dialog on screen from showResultDialog or showCancelReasonDialog; their button handlers
     * dismiss it through this field, so each of those methods assigns it before wiring its
     * buttons.
     */
    private AlertDialog currentDialog;

    /**
     * Action names sent as sAction for the add request and the status-update request.
     */
    private String addVisitorAction = "addPreRegVisitor";
    private String updateStatusAction = "updtVisitorStatus2";
    /**
     * One parameter set shared by both background tasks; each doInBackground puts its keys into
     * this same object before sending it.
     */
    RequestParams requestParams = new RequestParams();

    private boolean loaded = false;

    private String[] visitPurposes = null;
    private String[] visitTypes = null;
    private String[] groupNumbers = null;
    /**
     * Session values loaded in onCreate when the user is logged in; userId is also sent as the
     * visitor member id when submitting, and token is sent with the cancel request.
     */
    String token;
    String companyName;
    String userId = "";
    String visitorId;
    String username = "";
    String userIdLicense = "";
    private String placeholderText = "";

    private String originFragment = "";
    private boolean timeAllowed = true;

    /**
     * Day name set by a weekday time field's click handler just before picker type 7 opens;
     * dayTimeListener reads it to choose which day field receives the time.
     */
    private String selectedDay = "";

    /**
     * Values copied out of the form on submit and passed to validateDates and the add request.
     * Values a visit type does not read keep the empty string or what an earlier submit left, so
     * departure text stays empty for a ONE visit unless a MULTIPLE submit happened before.
     */
    private String arrivalDate = "";
    private String arrivalTime = "";
    private String departureDate = "";
    private String departureTime = "";
    private String startDate = "";
    private String endDate = "";
    private String sundayTime = "";
    private String mondayTime = "";
    private String tuesdayTime = "";
    private String wednesdayTime = "";
    private String thursdayTime = "";
    private String fridayTime = "";
    private String saturdayTime = "";
    /**
     * recurringDates is startDate and endDate joined by a comma, and recurringDays the joined list
     * of checked days with their times, both built on submit for REGULAR visits.
     */
    private String recurringDates = "";
    private String recurringDays = "";
    String companyIdValue,condoId;

    /**
     * Read from the arguments in onCreate; fragmentFrom starts empty so the equalsIgnoreCase check
     * in showResultDialog still works when the argument is absent.
     */
    private String fragmentFrom = "";
    private String companyId = "";
    private String propertyId = "";
    private String residentId = "";

    private String successMessage;
    JSONArray dataArray;
    String errorMessage;
    SessionManager sessionManager;

    /**
     * Written by whichever task ran last on its background thread and read again in that task's
     * onPostExecute on the main thread.
     */
    HashMap<String, Object> response;
    Boolean success;

    /**
     * Loads login details from SessionManager when a session exists, and reads the company,
     * property and resident ids from the arguments; those ids are later sent unchanged in the add
     * request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //session manager to check if login session available
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        if (sessionManager.isLoggedIn()) {
            sessionManager.redirectToLogin();
            HashMap<String, String> user = sessionManager.getUserDetails();
            token = user.get("token");
            userId = user.get("userid");
            companyIdValue = user.get("companyid");
            condoId = user.get("condoid");
            companyName = user.get("companyname");
            username = user.get("username");
            userIdLicense = user.get("userIdLicense");
        }

        // Bundle.getString returns null for a missing key, so the three ids can be null when the
        // caller omits them, while fragmentFrom is only overwritten when its key is present and
        // otherwise stays empty.
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("fragment_from")) {
                fragmentFrom = bundle.getString("fragment_from");
            }

            companyId = bundle.getString("companyId");
            propertyId = bundle.getString("propertyId");
            residentId = bundle.getString("residentId");

            Log.d("PreRegistration2FragmentNew", "bundle: " + bundle);
        }

    }

    /**
     * Inflates the form and runs setup in a fixed order: initViews comes first because every later
     * step uses the view fields it assigns, setupListeners attaches the handlers,
     * initDateTimeFields fills the default texts, and the spinner setups install adapters whose
     * listeners set visitPurpose, visitType and visitorNo. The activity's action bar is hidden
     * while the form shows.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pre_registration2_new, container, false);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

        initViews(rootView);
        setupListeners();
        initDateTimeFields();
        setupPurposeSpinner();
        setupVisitTypeSpinner();
        setupGroupNoSpinner();

        return rootView;
    }

    /**
     * Shows the outcome of the add request in a non-cancelable two-button dialog. resultCode is
     * SUCCESS or the error string from the server; only SUCCESS, VEHICLE_BLACKLISTED and
     * IDENTITY_BLACKLISTED, compared ignoring case, produce a message, so other codes show the
     * alert icon with a blank text. The positive button leaves the form on success and only closes
     * the dialog otherwise; the negative button opens the cancel-reason dialog.
     */
    private void showResultDialog(final String resultCode) {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialog_layout = inflater.inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(dialog_layout);
        alertDialogBuilder.setCancelable(false);

        Button btnPositive = (Button) dialog_layout.findViewById(R.id.btn_positive);
        Button btnNegative = (Button) dialog_layout.findViewById(R.id.btn_negative);
        TextView dialogMsg = (TextView) dialog_layout.findViewById(R.id.tv_msg);
        ImageView imgIcon = (ImageView) dialog_layout.findViewById(R.id.img_icon);
        LinearLayout dialog_root_layout = (LinearLayout) dialog_layout.findViewById(R.id.layout_root);

        try {
            // Stays null for an unrecognised code; setText(null) leaves the message view blank.
            Spanned message = null;
            if(resultCode.equalsIgnoreCase("SUCCESS")) {
                imgIcon.setImageResource(R.drawable.dialog_icon_thick);
                btnNegative.setText(getResources().getString(R.string.txt_cancel_visitation));
                String messageStr = getResources().getString(R.string.txt_pre_registration_success);
                message = Html.fromHtml(messageStr);
            } else {
                imgIcon.setImageResource(R.drawable.icon_alert);
                if(resultCode.equalsIgnoreCase("VEHICLE_BLACKLISTED")) {
                    // Blacklist messages are built as HTML, a bold title, a blank line, then the
                    // detail text, and Html.fromHtml turns that into styled text.
                    String titleString = "<b>" + getResources().getString(R.string.txt_visitor_blacklisted) + "</b>";
                    String messageStr = titleString + "<br/><br/>" + getResources().getString(R.string.txt_visitor_vehicle_is_blacklisted_msg);
                    message = Html.fromHtml(messageStr);
                } else if(resultCode.equalsIgnoreCase("IDENTITY_BLACKLISTED")) {
                    String titleString = "<b>" + getResources().getString(R.string.txt_visitor_blacklisted) + "</b>";
                    String messageStr = titleString + "<br/><br/>" + getResources().getString(R.string.txt_visitor_identity_is_blacklisted_msg);
                    message = Html.fromHtml(messageStr);
                }
            }
            dialogMsg.setText(message);
        } catch (Exception ex) {
            Log.e("PreRegistration2FragmentNew", ""+ex.getMessage());
        }

        // Rounded dialog and button backgrounds are applied from Lollipop onward; older versions
        // keep the layout's own backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog_root_layout.setBackgroundResource(R.drawable.common_dialog);
            btnPositive.setBackgroundResource(R.drawable.common_dialog_button_right);
            btnNegative.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        currentDialog = alertDialogBuilder.create();

        // The window background is made transparent so only the layout's shaped background shows
        // around the content.
        currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        currentDialog.show();

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(resultCode.equalsIgnoreCase("SUCCESS")) {
                    currentDialog.dismiss();
                    // Coming from the favourite visitor detail screen, the whole back stack is
                    // cleared and the listing replaces this fragment without a back-stack entry,
                    // told through FRAGMENT_FROM where it came from; any other origin gets the
                    // search screen, added to the back stack under this fragment's name.
                    if(fragmentFrom.equalsIgnoreCase("FavouriteVisitorDetailFragment")) {
                        Fragment nextFragment = new FavouriteVisitorListingFragment();
                        popFragmentStack(0);

                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        Bundle args = new Bundle();
                        args.putString("FRAGMENT_FROM", "PreRegistration2FragmentNew");
                        nextFragment.setArguments(args);

                        FragmentTransaction fragmentTransaction = fm.beginTransaction();
                        fragmentTransaction.replace(R.id.frame_container, nextFragment);
                        fragmentTransaction.commit();
                    } else {
                        Fragment nextFragment = new SearchNeighbourhoodFragmentNew();
                        popFragmentStack(0);

                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.frame_container, nextFragment);
                        fragmentTransaction.addToBackStack("PreRegistration2FragmentNew");
                        fragmentTransaction.commit();
                    }
                } else {
                    currentDialog.dismiss();
                }
            }
        });

        // Closes the result dialog, hides the keyboard and asks for a cancellation reason; the
        // later cancel request uses the visitorId and visitorToken saved by AddPreRegVisitorTask.
        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentDialog.dismiss();

                hideKeyboard(v);

                showCancelReasonDialog();
            }
        });
    }

    /**
     * Pops every back-stack entry: taking the entry at index 0, the oldest, with
     * POP_BACK_STACK_INCLUSIVE removes it and all entries above it. Example: with entries A, B and
     * C, popping A inclusive leaves none. With an empty stack nothing happens.
     */
    private void popFragmentStack(int stackCount) {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        if(manager.getBackStackEntryCount() > 0)
        {
            FragmentManager.BackStackEntry entry = manager.getBackStackEntryAt(0);
            manager.popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Zero-pads values below 10 to two characters: 7 gives 07, 12 stays 12, and a four-digit year
     * passes through unchanged.
     */
    private static String twoDigits(int n) {
        return (n>=10)?(String.valueOf(n)):("0"+String.valueOf(n));
    }

    //task of adding pre reg visitor
    private class AddPreRegVisitorTask extends AsyncTask<Void, Void, Void> {
        /**
         * Sends the pre-registration on a background thread and reports it on the main thread.
         * onPreExecute shows the progress dialog that onPostExecute dismisses. doInBackground
         * copies the stored values into the shared requestParams under the server's key names,
         * reads success from the response and, on success, saves visitorToken and visitorId from
         * the first element of the data array so a later cancel can refer to this visit.
         */
        WebService webService = new WebService();

        private final String action;
        private final String platform;
        private final String companyId;
        private final String propertyId;
        private final String residentId;
        private final String visitorMemberId;
        private final String visitorName;
        private final String identityNo;
        private final String vehicleNo;
        private final String visitPurposeParam;
        private final String visitTypeParam;
        private final String visitDate;
        private final String visitTime;
        private final String departDate;
        private final String departTime;
        private final String totalVisitor;
        private final String recurringDate;
        private final String recurrings;

        /**
         * Only stores the eighteen values; nothing is sent until execute runs doInBackground.
         */
        AddPreRegVisitorTask(String action, String platform, String companyId, String propertyId, String residentId, String visitorMemberId, String visitorName, String identityNo, String vehicleNo, String visitPurposeParam, String visitTypeParam, String visitDate, String visitTime, String departDate, String departTime, String totalVisitor, String recurringDate, String recurrings) {
            this.action = action;
            this.platform = platform;
            this.companyId = companyId;
            this.propertyId = propertyId;
            this.residentId = residentId;
            this.visitorMemberId = visitorMemberId;
            this.visitorName = visitorName;
            this.identityNo = identityNo;
            this.vehicleNo = vehicleNo;
            this.visitPurposeParam = visitPurposeParam;
            this.visitTypeParam = visitTypeParam;
            this.visitDate = visitDate;
            this.visitTime = visitTime;
            this.departDate = departDate;
            this.departTime = departTime;
            this.totalVisitor = totalVisitor;
            this.recurringDate = recurringDate;
            this.recurrings = recurrings;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // recurringDate and recurrings go out as the plain joined strings built on submit,
            // such as startDate,endDate and SUN,09:00 AM//WED,06:30 PM.
            requestParams.put("sAction", action);
            requestParams.put("sPlatform", platform);
            requestParams.put("iCompanyId", companyId);
            requestParams.put("iPropertyId", propertyId);
            requestParams.put("iResidentId", residentId);
            requestParams.put("iVisitorMemberId", visitorMemberId);
            requestParams.put("sVisitorName", visitorName);
            requestParams.put("sIdentityNo", identityNo);
            requestParams.put("sVehicleNo", vehicleNo);
            requestParams.put("sVisitPurpose", visitPurposeParam);
            requestParams.put("sVisitType", visitTypeParam);
            requestParams.put("sVisitDate", visitDate);
            requestParams.put("sVisitTime", visitTime);
            requestParams.put("sDepartDate", departDate);
            requestParams.put("sDepartTime", departTime);
            requestParams.put("sTotalVisitor", totalVisitor);
            requestParams.put("arrRecurringDate", recurringDate);
            requestParams.put("arrRecurrings", recurrings);

            response = webService.sendRequest(requestParams);

            // Boolean.parseBoolean returns true only for the text true ignoring case, so any other
            // success value counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());

            // the response carries the visitor token, so only the outcome is logged
            Log.d("RESPONSE", "success: " + success);

            if(success) {
                try {
                    // The data value is parsed as a JSON array and only its first object is read;
                    // a JSONException is logged and leaves visitorToken and visitorId as they
                    // were, while success stays true.
                    dataArray = new JSONArray(response.get("data").toString());

                    JSONObject visObj = dataArray.getJSONObject(0);
                    visitorToken = (visObj.getString("visitorToken"));
                    visitorId = (visObj.getString("visitorId"));

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("PreRegistration2FragmentNew", "Fail to catch json data. ");
                }
            } else {
                Log.e("PreRegistration2FragmentNew", "Couldn't get any data from the url");
                // The error text becomes the result code for showResultDialog, which matches it
                // against the blacklist codes.
                errorMessage = response.get("error").toString();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            CommonUtilities.dismissProgressDialog();

            // isAdded keeps the dialog from being built after the fragment has left its activity
            // during the request, since showResultDialog needs the activity and resources.
            if(isAdded()) {
                if(success) {
                    showResultDialog("SUCCESS");
                } else {
                    showResultDialog(errorMessage);
                }
            }
        }

        /**
         * Shows the progress dialog on the main thread before the request; onPostExecute dismisses
         * it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }

    /**
     * Sends the cancellation of the registered visit: action, session token, visitorId, the type
     * CANCEL_MY_VISIT as passed by cancelVisit, the reason and the visitor token. Like the add
     * task it fills the shared requestParams and sets the shared response and success fields in
     * the background, then on the main thread shows a success dialog or a short toast.
     */
    private class updtVisitorStatus extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();

        private final String action;
        /**
         * This token field hides the fragment's session token inside the task; cancelVisit passes
         * the session value in.
         */
        private final String token;
        private final String visitorId;
        private final String type;
        private final String reason;
        private final String visitorTokenParam;

        updtVisitorStatus(String action, String token, String visitorId, String type, String reason, String visitorTokenParam) {
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
            this.type = type;
            this.reason = reason;
            this.visitorTokenParam = visitorTokenParam;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iVisitorId", visitorId);
            requestParams.put("sType", type);
            requestParams.put("sReason", reason);
            requestParams.put("sVisitorToken", visitorTokenParam);

            response = webService.sendRequest(requestParams);

            // success true means the server accepted the cancellation; onPostExecute branches on
            // it.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            CommonUtilities.dismissProgressDialog();

            // Both checks must pass before resources or dialogs are touched, since the fragment
            // may have left its activity while the request ran.
            if(getActivity() != null) {
                if (isAdded()) {
                    if(success) {
                        successMessage = getResources().getString(R.string.txt_visitation_cancelled_successfully);
                        showCancelledDialog(getActivity(), successMessage, false);
                    } else {

                        Toast.makeText(getActivity(), "Something went wrong, please try again", Toast.LENGTH_SHORT).show();

                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }

    /**
     * Builds the picker for a field from a type code: 1 arrival date, 2 departure date, 5 start
     * date and 6 end date give date pickers limited to today through twelve months ahead; 3
     * arrival time and 7 weekday time give plain time pickers; 4 departure time gives a
     * RangeTimePickerDialog. timeFrom, when not null, must match hh:mm a and sets the starting
     * time. If building throws, each case falls back to an unbounded picker seeded from the stored
     * date or hour and minute.
     */
    protected Dialog createPickerDialog(int type, String timeFrom){
        switch(type){
            case 1:{
                try
                {
                    final Calendar calToday = Calendar.getInstance();
                    int yearNow = calToday.get(Calendar.YEAR);
                    int monthNow = calToday.get(Calendar.MONTH);
                    int dayNow = calToday.get(Calendar.DAY_OF_MONTH);
                    DatePickerDialog datePicker = new DatePickerDialog(getActivity(),arrivalDateListener,yearNow,monthNow,dayNow);
                    final DatePicker dp = datePicker.getDatePicker();
                    // The minimum is the current instant, so today is the earliest selectable day.
                    dp.setMinDate(calToday.getTimeInMillis());
                    Calendar yearFromNow=Calendar.getInstance();
                    // Calendar is lenient by default, so month overflow rolls into the next year:
                    // month index 3 plus 12 is 15, which becomes index 3 of the following year,
                    // giving the same day one year ahead as the maximum.
                    yearFromNow.set(yearNow, monthNow+12, dayNow);
                    dp.setMaxDate(yearFromNow.getTimeInMillis());
                    return datePicker;
                }
                catch(Exception e2)
                {
                    // The fallback picker has no minimum or maximum and opens on the date stored
                    // by initDateTimeFields.
                    return new DatePickerDialog(getActivity(), arrivalDateListener, currentYear, currentMonth, currentDay);
                }
            }
            case 2:{
                try
                {
                    final Calendar calToday = Calendar.getInstance();
                    int yearNow = calToday.get(Calendar.YEAR);
                    int monthNow = calToday.get(Calendar.MONTH);
                    int dayNow = calToday.get(Calendar.DAY_OF_MONTH);
                    DatePickerDialog datePicker = new DatePickerDialog(getActivity(),departureDateListener,yearNow,monthNow,dayNow);
                    final DatePicker dp = datePicker.getDatePicker();
                    dp.setMinDate(calToday.getTimeInMillis());
                    Calendar yearFromNow=Calendar.getInstance();
                    yearFromNow.set(yearNow, monthNow+12, dayNow);
                    dp.setMaxDate(yearFromNow.getTimeInMillis());
                    return datePicker;
                }
                catch(Exception e2)
                {
                    return new DatePickerDialog(getActivity(), departureDateListener, currentYear, currentMonth, currentDay);
                }
            }
            case 3:{
                try
                {
                    Calendar calr = Calendar.getInstance();
                    // The click handlers pass null, so the picker opens at the current time; a
                    // text such as 02:05 PM would instead be parsed with the English 12-hour
                    // pattern and read back as hour 14, minute 5.
                    if(timeFrom!=null)
                        calr.setTime(new SimpleDateFormat("hh:mm a", Locale.ENGLISH).parse(timeFrom));
                    int hourValue = calr.get( Calendar.HOUR_OF_DAY );
                    int minuteValue = calr.get( Calendar.MINUTE );

                    calr.set( Calendar.HOUR_OF_DAY, hourValue );

                    return new TimePickerDialog(getActivity(),arrivalTimeListener,hourValue,minuteValue,false);
                }
                catch(Exception e2)
                {
                    return new TimePickerDialog(getActivity(), arrivalTimeListener, hour, minute, false);
                }
            }
            case 4:{
                try
                {
                    Calendar calr = Calendar.getInstance();

                    if(timeFrom!=null)
                        calr.setTime(new SimpleDateFormat("hh:mm a", Locale.ENGLISH).parse(timeFrom));

                    int hourValue = calr.get( Calendar.HOUR_OF_DAY );
                    int minuteValue = calr.get( Calendar.MINUTE );

                    calr.set(Calendar.HOUR_OF_DAY, hourValue );

                    // Departure time uses the range dialog so a lower bound can be set on it.
                    RangeTimePickerDialog mTimePicker =new RangeTimePickerDialog(getActivity(), departureTimeListener, hourValue, minuteValue, false);

                    String timeArrival = arrivalTimeField.getText().toString();
                    String timeDeparture = departureTimeField.getText().toString();

                    // The minimum is set only when both time fields show the same text, and then
                    // equals the picker's starting time, the current time. Example: both fields
                    // still show the default 02:05 PM and the picker opens at 14:07, so any time
                    // before 14:07 snaps back; with differing texts there is no bound.
                    if(timeDeparture.equals(timeArrival))
                        mTimePicker.setMinTime(hourValue, minuteValue);
                    return mTimePicker;
                }
                catch(Exception e2)
                {
                    return new TimePickerDialog(getActivity(), departureTimeListener, hour, minute, false);
                }
            }
            case 5:{
                try
                {
                    final Calendar calToday = Calendar.getInstance();
                    int yearNow = calToday.get(Calendar.YEAR);
                    int monthNow = calToday.get(Calendar.MONTH);
                    int dayNow = calToday.get(Calendar.DAY_OF_MONTH);
                    DatePickerDialog datePicker = new DatePickerDialog(getActivity(),startDateListener,yearNow,monthNow,dayNow);
                    final DatePicker dp = datePicker.getDatePicker();
                    dp.setMinDate(calToday.getTimeInMillis());
                    Calendar yearFromNow=Calendar.getInstance();
                    yearFromNow.set(yearNow, monthNow+12, dayNow);
                    dp.setMaxDate(yearFromNow.getTimeInMillis());
                    return datePicker;
                }
                catch(Exception e2)
                {
                    return new DatePickerDialog(getActivity(), startDateListener, currentYear, currentMonth, currentDay);
                }
            }
            case 6:{
                try
                {
                    final Calendar calToday = Calendar.getInstance();
                    int yearNow = calToday.get(Calendar.YEAR);
                    int monthNow = calToday.get(Calendar.MONTH);
                    int dayNow = calToday.get(Calendar.DAY_OF_MONTH);
                    DatePickerDialog datePicker = new DatePickerDialog(getActivity(),endDateListener,yearNow,monthNow,dayNow);
                    final DatePicker dp = datePicker.getDatePicker();
                    dp.setMinDate(calToday.getTimeInMillis());
                    Calendar yearFromNow=Calendar.getInstance();
                    yearFromNow.set(yearNow, monthNow+12, dayNow);
                    dp.setMaxDate(yearFromNow.getTimeInMillis());
                    return datePicker;
                }
                catch(Exception e2)
                {
                    return new DatePickerDialog(getActivity(), endDateListener, currentYear, currentMonth, currentDay);
                }
            }
            case 7:{
                try
                {
                    Calendar calr = Calendar.getInstance();
                    if(timeFrom!=null)
                        calr.setTime(new SimpleDateFormat("hh:mm a", Locale.ENGLISH).parse(timeFrom));
                    int hourValue = calr.get( Calendar.HOUR_OF_DAY );
                    int minuteValue = calr.get( Calendar.MINUTE );

                    calr.set( Calendar.HOUR_OF_DAY, hourValue );

                    return new TimePickerDialog(getActivity(),dayTimeListener,hourValue,minuteValue,false);
                }
                catch(Exception e2)
                {
                    return new TimePickerDialog(getActivity(), dayTimeListener, hour, minute, false);
                }
            }
        }
        // Reached only for a code outside 1 to 7; the click handlers pass only 1 to 7.
        return null;
    }


    /**
     * TimePickerDialog that keeps the chosen time inside a minimum and maximum. It listens to its
     * own inner TimePicker and on every change either accepts the new time or pushes the last
     * accepted time back into the picker, showing the result in the dialog title.
     */
    public class RangeTimePickerDialog extends TimePickerDialog
    {

        /**
         * -1 lies below every real hour, so until setMinTime replaces both values no time is too
         * early.
         */
        private int minHour = -1;
        private int minMinute = -1;

        /**
         * 25 lies above every real hour, so no time is ever too late.
         */
        private int maxHour = 25;
        private int maxMinute = 25;

        /**
         * Last accepted time; starts as the opening time and is what the picker reverts to when a
         * change falls outside the range.
         */
        private int currentHour = 0;
        private int currentMinute = 0;

        private Calendar calendar = Calendar.getInstance();
        private DateFormat dateFormat;

        public RangeTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView)
        {
            super(context, callBack, hourOfDay, minute, is24HourView);
            currentHour = hourOfDay;
            currentMinute = minute;

            // Short time format of the default locale, used only for the title text.
            dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

            // hook into the framework's picker to be told about every time change
            try
            {
                // The inner TimePicker is a private field of the framework superclass, read by
                // reflection so that this dialog receives onTimeChanged. If the field is missing
                // or inaccessible the exceptions are swallowed and the dialog behaves as a plain
                // TimePickerDialog without the range check.
                Class<?> superclass = getClass().getSuperclass();
                Field mTimePickerField = superclass.getDeclaredField("mTimePicker");
                mTimePickerField.setAccessible(true);
                TimePicker mTimePicker = (TimePicker) mTimePickerField.get(this);
                mTimePicker.setOnTimeChangedListener(this);
            }
            catch (NoSuchFieldException e)
            {

            }
            catch (IllegalArgumentException e)
            {

            }
            catch (IllegalAccessException e)
            {

            }
        }

        /**
         * Shows the hour and minute in the title with the locale's short time format; the other
         * calendar fields keep their current values and do not appear in that output.
         */
        private void updateTitle(TimePicker timePicker,int hour, int minute)
        {
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            setTitle(dateFormat.format(calendar.getTime()));
        }

        /**
         * Sets the lower bound; it takes effect on the next time change.
         */
        public void setMinTime(int hour, int minute)
        {
            minHour = hour;
            minMinute = minute;
        }

        /**
         * Rejects a time before the minimum or after the maximum by restoring the last accepted
         * time. Example with minimum 14:30: scrolling to 14:10 fails the first test (same hour, 10
         * is below 30), so currentHour and currentMinute keep their values and updateTime moves
         * the wheels back; scrolling to 15:00 passes and becomes the new current time.
         */
        @Override
        public void onTimeChanged(TimePicker timePicker, int hour, int minute)
        {
            boolean validTime = true;
            if (hour < minHour || (hour == minHour && minute < minMinute))
            {
                validTime = false;
            }

            if (hour > maxHour || (hour == maxHour && minute > maxMinute))
            {
                validTime = false;
            }

            if (validTime)
            {
                currentHour = hour;
                currentMinute = minute;
            }
            updateTime(currentHour, currentMinute);
            updateTitle(timePicker,currentHour, currentMinute);
        }
    }

    /**
     * Writes the chosen date into the arrival field as dd-<month name>-yyyy. DatePicker months are
     * zero-based, so one is added before looking up the name: month index 0 asks getMonthName for
     * 1. The four-digit year passes through twoDigits unchanged.
     */
    @SuppressWarnings("deprecation")
    private DatePickerDialog.OnDateSetListener arrivalDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int Y, int M, int D) {
            pickedYear = Y;
            pickedMonth = M;
            pickedDay = D;
            monthName= CommonString.getMonthName(pickedMonth+1);
            String DateSelected= twoDigits(pickedDay)+"-"+monthName+"-"+twoDigits(pickedYear);
            arrivalDateField.setText(DateSelected);
        }
    };

    /**
     * Same formatting as the arrival listener, for the departure date field.
     */
    @SuppressWarnings("deprecation")
    private DatePickerDialog.OnDateSetListener departureDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int Y, int M, int D) {
            pickedYear = Y;
            pickedMonth = M;
            pickedDay = D;
            monthName= CommonString.getMonthName(pickedMonth+1);
            String DateSelected= twoDigits(pickedDay)+"-"+monthName+"-"+twoDigits(pickedYear);
            departureDateField.setText(DateSelected);
        }
    };

    /**
     * Converts the 24-hour picker result into the hh:mm AM/PM text the form uses: hours above 12
     * lose 12 and get PM, 12 stays 12 PM, 0 becomes 12 AM, 1 to 11 are AM. Examples: 14:05 becomes
     * 02:05 PM, 00:30 becomes 12:30 AM. The text must stay parseable by the hh:mm a patterns used
     * elsewhere in this class.
     */
    private TimePickerDialog.OnTimeSetListener arrivalTimeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
            hour = hourOfDay;
            minute = minuteOfHour;
            second = 0;
            String ampm = "";
            if (hour > 12) {
                ampm = " PM";
                hour -= 12;
            }
            else if (hour == 12) {
                ampm = " PM";
            } else {
                ampm = " AM";
                if (hour == 0)
                    hour = 12;
            }

            Log.d("PreRegistration2FragmentNew", "arrivalTimePickerListener hour: "+hour+" minute: "+minute);

            String timeSelected = new StringBuilder().append(twoDigits(hour)).append(":").append(twoDigits(minute)).append(ampm).toString();
            arrivalTimeField.setText(timeSelected);
        }
    };

    /**
     * Same 24-hour to 12-hour conversion as the arrival time listener, writing into the departure
     * time field.
     */
    private TimePickerDialog.OnTimeSetListener departureTimeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
            hour = hourOfDay;
            minute = minuteOfHour;
            second = 0;
            String ampm = "";
            if (hour > 12) {
                ampm = " PM";
                hour -= 12;
            }
            else if (hour == 12) {
                ampm = " PM";
            } else {
                ampm = " AM";
                if (hour == 0)
                    hour = 12;
            }

            String timeSelected = new StringBuilder().append(twoDigits(hour)).append(":").append(twoDigits(minute)).append(ampm).toString();
            departureTimeField.setText(timeSelected);
        }
    };

    /**
     * Start date of a recurring visit, formatted like the arrival date.
     */
    @SuppressWarnings("deprecation")
    private DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int Y, int M, int D) {
            pickedYear = Y;
            pickedMonth = M;
            pickedDay = D;
            monthName= CommonString.getMonthName(pickedMonth+1);
            String DateSelected= twoDigits(pickedDay)+"-"+monthName+"-"+twoDigits(pickedYear);
            startDateField.setText(DateSelected);
        }
    };

    /**
     * End date of a recurring visit, formatted like the arrival date.
     */
    @SuppressWarnings("deprecation")
    private DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int Y, int M, int D) {
            pickedYear = Y;
            pickedMonth = M;
            pickedDay = D;
            monthName= CommonString.getMonthName(pickedMonth+1);
            String DateSelected= twoDigits(pickedDay)+"-"+monthName+"-"+twoDigits(pickedYear);
            endDateField.setText(DateSelected);
        }
    };

    /**
     * Shared by all seven weekday time fields: after the usual 12-hour conversion it routes the
     * text by selectedDay, which the field's click handler set just before opening the picker.
     */
    private TimePickerDialog.OnTimeSetListener dayTimeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
            hour = hourOfDay;
            minute = minuteOfHour;
            second = 0;
            String ampm;
            if (hour > 12) {
                ampm = " PM";
                hour -= 12;
            }
            else if (hour == 12) {
                ampm = " PM";
            } else {
                ampm = " AM";
                if (hour == 0)
                    hour = 12;
            }

            Log.d("PreRegistration2FragmentNew", "dayTimePickerListener hour: "+hour+" minute: "+minute);

            String timeSelected = new StringBuilder().append(twoDigits(hour)).append(":").append(twoDigits(minute)).append(ampm).toString();

            int dayNum = -1;

            // Maps the day name to 0 for Sunday through 6 for Saturday; an empty or unknown
            // selectedDay leaves dayNum at -1, and then the next switch changes no field.
            switch(selectedDay) {
                case "SUNDAY":
                    dayNum = 0;
                    break;
                case "MONDAY":
                    dayNum = 1;
                    break;
                case "TUESDAY":
                    dayNum = 2;
                    break;
                case "WEDNESDAY":
                    dayNum = 3;
                    break;
                case "THURSDAY":
                    dayNum = 4;
                    break;
                case "FRIDAY":
                    dayNum = 5;
                    break;
                case "SATURDAY":
                    dayNum = 6;
                    break;
            }

            switch(dayNum) {
                case 0:
                    sundayTimeField.setText(timeSelected);
                    break;
                case 1:
                    mondayTimeField.setText(timeSelected);
                    break;
                case 2:
                    tuesdayTimeField.setText(timeSelected);
                    break;
                case 3:
                    wednesdayTimeField.setText(timeSelected);
                    break;
                case 4:
                    thursdayTimeField.setText(timeSelected);
                    break;
                case 5:
                    fridayTimeField.setText(timeSelected);
                    break;
                case 6:
                    saturdayTimeField.setText(timeSelected);
                    break;
            }
        }
    };

    /**
     * Shows a message in a non-cancelable single-button dialog. OK closes it, finishes the
     * activity when finishActivity is true, clears the back stack and replaces this fragment with
     * FavouriteVisitorListingFragment when originFragment equals FavouriteVisitor ignoring case,
     * otherwise with MyCalendarFragment plus a toolbar reset. Used after a cancellation succeeds
     * and when cancelVisit cannot reach the server.
     */
    public void showCancelledDialog(final Activity activity, String message, final boolean finishActivity) {
        View dialog_layout = LayoutInflater.from(activity).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setView(dialog_layout);
        alertDialogBuilder.setCancelable(false);

        LinearLayout dialog_root_layout = (LinearLayout) dialog_layout.findViewById(R.id.layout_root);
        Button btnOk = (Button) dialog_layout.findViewById(R.id.btn_ok);
        TextView dialogMsg = (TextView) dialog_layout.findViewById(R.id.tv_msg);
        ImageView imgIcon = (ImageView) dialog_layout.findViewById(R.id.img_icon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog_root_layout.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // A failure while setting the icon or text is only logged, so the dialog still shows.
        try {
            imgIcon.setImageResource(R.drawable.dialog_icon_thick);
            dialogMsg.setText(message);
        } catch (Exception ex) {
            Log.e("CommonUtilities", ""+ex.getMessage());
        }

        // The dialog is held in a local final so the OK handler can dismiss it; currentDialog is
        // not changed here.
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                if(finishActivity) {
                    activity.finish();
                }
                // Both targets receive FRAGMENT_FROM naming this fragment, so they can tell where
                // the user came from.
                if(originFragment.equalsIgnoreCase("FavouriteVisitor")) {
                    popFragmentStack(0);
                    Fragment nextFragment = new FavouriteVisitorListingFragment();

                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    Bundle args = new Bundle();
                    args.putString("FRAGMENT_FROM", "PreRegistration2FragmentNew");
                    nextFragment.setArguments(args);

                    FragmentTransaction fragmentTransaction = fm.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, nextFragment);
                    fragmentTransaction.commit();
                } else {
                    popFragmentStack(0);
                    Fragment nextFragment = new MyCalendarFragment();

                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    Bundle args = new Bundle();
                    args.putString("FRAGMENT_FROM", "PreRegistration2FragmentNew");
                    nextFragment.setArguments(args);

                    FragmentTransaction fragmentTransaction = fm.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, nextFragment);
                    fragmentTransaction.commit();

                    setupToolbar();
                }
            }
        });
    }

    /**
     * Looks up every view the fragment uses and sets uppercase hints on the date and time input
     * layouts. The visitor name and identity fields are prefilled from the session values read in
     * onCreate.
     */
    public void initViews(View view) {

        contentLayout = (LinearLayout) view.findViewById(R.id.ll_pre_registration);
        contentScrollView = (ScrollView) view.findViewById(R.id.sv_pre_registration);
        hostNameView = (TextView) view.findViewById(R.id.tv_host_name);
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        visitPurposeSpinner = (Spinner) view.findViewById(R.id.spin_visit_purpose);
        visitTypeSpinner = (Spinner) view.findViewById(R.id.spin_visit_type);
        arrivalDateLayout = (LinearLayout) view.findViewById(R.id.ll_arrival_date);
        arrivalTimeLayout = (LinearLayout) view.findViewById(R.id.ll_arrival_time);
        departureDateLayout = (LinearLayout) view.findViewById(R.id.ll_departure_date);
        departureTimeLayout = (LinearLayout) view.findViewById(R.id.ll_departure_time);
        recurringLayout = (LinearLayout) view.findViewById(R.id.ll_recurring);
        arrivalDateInputLayout = (TextInputLayout) view.findViewById(R.id.input_layout_arrival_date);
        arrivalTimeInputLayout = (TextInputLayout) view.findViewById(R.id.input_layout_arrival_time);
        departureDateInputLayout = (TextInputLayout) view.findViewById(R.id.input_layout_departure_date);
        departureTimeInputLayout = (TextInputLayout) view.findViewById(R.id.input_layout_departure_time);
        startDateInputLayout = (TextInputLayout) view.findViewById(R.id.input_layout_start_date);
        endDateInputLayout = (TextInputLayout) view.findViewById(R.id.input_layout_end_date);

        arrivalDateField = (EditText) view.findViewById(R.id.edt_arrival_date);
        arrivalTimeField = (EditText) view.findViewById(R.id.edt_arrival_time);
        departureDateField = (EditText) view.findViewById(R.id.edt_departure_date);
        departureTimeField = (EditText) view.findViewById(R.id.edt_departure_time);
        startDateField = (EditText) view.findViewById(R.id.edt_start_date);
        endDateField = (EditText) view.findViewById(R.id.edt_end_date);
        sundayTimeField = (EditText) view.findViewById(R.id.edt_sunday_time);
        mondayTimeField = (EditText) view.findViewById(R.id.edt_monday_time);
        tuesdayTimeField = (EditText) view.findViewById(R.id.edt_tuesday_time);
        wednesdayTimeField = (EditText) view.findViewById(R.id.edt_wednesday_time);
        thursdayTimeField = (EditText) view.findViewById(R.id.edt_thursday_time);
        fridayTimeField = (EditText) view.findViewById(R.id.edt_friday_time);
        saturdayTimeField = (EditText) view.findViewById(R.id.edt_saturday_time);

        sundayCheckBox = (CheckBox) view.findViewById(R.id.cb_sunday);
        mondayCheckBox = (CheckBox) view.findViewById(R.id.cb_monday);
        tuesdayCheckBox = (CheckBox) view.findViewById(R.id.cb_tuesday);
        wednesdayCheckBox = (CheckBox) view.findViewById(R.id.cb_wednesday);
        thursdayCheckBox = (CheckBox) view.findViewById(R.id.cb_thursday);
        fridayCheckBox = (CheckBox) view.findViewById(R.id.cb_friday);
        saturdayCheckBox = (CheckBox) view.findViewById(R.id.cb_saturday);

        visitorNameField = (EditText) view.findViewById(R.id.edt_name);
        idLicenseField = (EditText) view.findViewById(R.id.edt_id_license);
        carPlateNoField = (EditText) view.findViewById(R.id.edt_car_plate_no);
        visitorGroupSpinner = (Spinner) view.findViewById(R.id.spin_visitor_group_no);
        submitButton = (Button) view.findViewById(R.id.btn_submit);

        hostNameView.setText(getResources().getString(R.string.txt_pre_registration));
        arrivalDateInputLayout.setHint(getResources().getString(R.string.txt_arrival_date).toUpperCase());
        arrivalTimeInputLayout.setHint(getResources().getString(R.string.txt_arrival_time).toUpperCase());
        departureDateInputLayout.setHint(getResources().getString(R.string.txt_departure_date).toUpperCase());
        departureTimeInputLayout.setHint(getResources().getString(R.string.txt_departure_time).toUpperCase());
        startDateInputLayout.setHint(getResources().getString(R.string.txt_start_date).toUpperCase());
        endDateInputLayout.setHint(getResources().getString(R.string.txt_end_date).toUpperCase());

        // With an empty session value the field is explicitly enabled and left blank for input;
        // otherwise it receives the stored value.
        if(username.equalsIgnoreCase("")) {
            visitorNameField.setEnabled(true);
        } else {
            visitorNameField.setText(username);
        }

        if(userIdLicense.equalsIgnoreCase("")) {
            idLicenseField.setEnabled(true);
        } else {
            idLicenseField.setText(userIdLicense);
        }

        // The all-caps filter stores typed car plate letters in upper case.
        carPlateNoField.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
    }

    /**
     * Hides the soft keyboard for the window that holds the given view; any view attached to the
     * fragment's window works.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =(InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Installs the activity's toolbar as the support action bar with home, up and title display
     * turned off; called on the paths that leave for MyCalendarFragment.
     */
    public void setupToolbar() {
        final Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        ((android.support.v7.app.AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * Fills every date field with today's date and every time field with the current time, in the
     * same texts the picker listeners write, and stores today's year, month and day for the picker
     * fallbacks. Example: at 14:05 the hour becomes 2 with PM, so all time fields read 02:05 PM;
     * at 09:07 they read 09:07 AM.
     */
    public void initDateTimeFields() {
        final Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, 0);

        currentYear = cal.get(Calendar.YEAR);
        currentMonth = cal.get(Calendar.MONTH);
        currentDay = cal.get(Calendar.DAY_OF_MONTH);
        hour = cal.get(Calendar.HOUR_OF_DAY);
        minute = cal.get(Calendar.MINUTE);
        second = cal.get(Calendar.SECOND);
        monthName = CommonString.getMonthName(currentMonth+1);

        String ampm = "";
        if (hour > 12) {
            ampm = " PM";
            hour -= 12;
        }
        else if (hour == 12) {
            ampm = " PM";
        } else {
            ampm = " AM";
        }

        arrivalDateField.setText(new StringBuilder().append(twoDigits(currentDay)).append("-").append(monthName).append("-").append(twoDigits(currentYear)));
        arrivalTimeField.setText(new StringBuilder().append(twoDigits(hour)).append(":").append(twoDigits(minute)).append(ampm));

        departureDateField.setText(new StringBuilder().append(twoDigits(currentDay)).append("-").append(monthName).append("-").append(twoDigits(currentYear)));
        departureTimeField.setText(new StringBuilder().append(twoDigits(hour)).append(":").append(twoDigits(minute)).append(ampm));

        startDateField.setText(new StringBuilder().append(twoDigits(currentDay)).append("-").append(monthName).append("-").append(twoDigits(currentYear)));
        endDateField.setText(new StringBuilder().append(twoDigits(currentDay)).append("-").append(monthName).append("-").append(twoDigits(currentYear)));

        sundayTimeField.setText(new StringBuilder().append(twoDigits(hour)).append(":").append(twoDigits(minute)).append(ampm));
        mondayTimeField.setText(new StringBuilder().append(twoDigits(hour)).append(":").append(twoDigits(minute)).append(ampm));
        tuesdayTimeField.setText(new StringBuilder().append(twoDigits(hour)).append(":").append(twoDigits(minute)).append(ampm));
        wednesdayTimeField.setText(new StringBuilder().append(twoDigits(hour)).append(":").append(twoDigits(minute)).append(ampm));
        thursdayTimeField.setText(new StringBuilder().append(twoDigits(hour)).append(":").append(twoDigits(minute)).append(ampm));
        fridayTimeField.setText(new StringBuilder().append(twoDigits(hour)).append(":").append(twoDigits(minute)).append(ampm));
        saturdayTimeField.setText(new StringBuilder().append(twoDigits(hour)).append(":").append(twoDigits(minute)).append(ampm));
    }

    /**
     * Attaches every handler on the form: keyboard hiding on touch and on focus loss, checkbox
     * toggles for the weekday time fields, clicks that open the matching picker from
     * createPickerDialog, and the submit handler that checks the form and starts the request.
     */
    public void setupListeners() {
        // Touching the scroll area or the content hides the keyboard when that view holds focus;
        // returning false lets the touch go on to scrolling and children.
        contentScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        contentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        // Back pops this fragment off the back stack and keeps the action bar hidden.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }
        });

        // Each text field hides the keyboard when it loses focus.
        arrivalDateField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        arrivalTimeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        departureDateField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        departureTimeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        startDateField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        endDateField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        sundayTimeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        mondayTimeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        tuesdayTimeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        wednesdayTimeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        thursdayTimeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        fridayTimeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        saturdayTimeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        visitorNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        idLicenseField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        carPlateNoField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // A checked day shows its time field; unchecking uses INVISIBLE so the field keeps its
        // space and the row does not shift. Hidden fields keep their text, but only checked days
        // are read on submit.
        sundayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    sundayTimeField.setVisibility(View.VISIBLE);
                } else {
                    sundayTimeField.setVisibility(View.INVISIBLE);
                }
            }
        });

        mondayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    mondayTimeField.setVisibility(View.VISIBLE);
                } else {
                    mondayTimeField.setVisibility(View.INVISIBLE);
                }
            }
        });

        tuesdayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    tuesdayTimeField.setVisibility(View.VISIBLE);
                } else {
                    tuesdayTimeField.setVisibility(View.INVISIBLE);
                }
            }
        });


        wednesdayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    wednesdayTimeField.setVisibility(View.VISIBLE);
                } else {
                    wednesdayTimeField.setVisibility(View.INVISIBLE);
                }
            }
        });

        thursdayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    thursdayTimeField.setVisibility(View.VISIBLE);
                } else {
                    thursdayTimeField.setVisibility(View.INVISIBLE);
                }
            }
        });

        fridayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    fridayTimeField.setVisibility(View.VISIBLE);
                } else {
                    fridayTimeField.setVisibility(View.INVISIBLE);
                }
            }
        });

        saturdayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    saturdayTimeField.setVisibility(View.VISIBLE);
                } else {
                    saturdayTimeField.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Each field opens its picker by type code; all pass null, so time pickers start at the
        // current time rather than at the field's text.
        arrivalDateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createPickerDialog(1,null).show();
            }
        });

        arrivalTimeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createPickerDialog(3,null).show();
            }
        });

        departureDateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createPickerDialog(2,null).show();
            }
        });

        departureTimeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createPickerDialog(4,null).show();
            }
        });

        startDateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createPickerDialog(5,null).show();
            }
        });

        endDateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createPickerDialog(6,null).show();
            }
        });

        // selectedDay must be set before the picker opens because dayTimeListener uses it to find
        // the target field.
        sundayTimeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedDay = "SUNDAY";
                createPickerDialog(7,null).show();
            }
        });

        mondayTimeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedDay = "MONDAY";
                createPickerDialog(7,null).show();
            }
        });

        tuesdayTimeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedDay = "TUESDAY";
                createPickerDialog(7,null).show();
            }
        });

        wednesdayTimeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedDay = "WEDNESDAY";
                createPickerDialog(7,null).show();
            }
        });

        thursdayTimeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedDay = "THURSDAY";
                createPickerDialog(7,null).show();
            }
        });

        fridayTimeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedDay = "FRIDAY";
                createPickerDialog(7,null).show();
            }
        });

        saturdayTimeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedDay = "SATURDAY";
                createPickerDialog(7,null).show();
            }
        });

        // Checks and submits the form. An empty visitor name sets visitorNameValid true, which
        // blocks submission and focuses the name field. REGULAR visits need at least one checked
        // day, otherwise the recurring area is focused and a toast asks for the data. Times must
        // pass validateDates or a toast reports them invalid; only when all three checks pass does
        // submitPreRegVisitor run.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //reset keyboard
                hideKeyboard(view);

                //reset error indicators
                View focusView = null;
                // dataMissing starts true and is cleared only by a branch that finds the data its
                // visit type needs.
                boolean dataMissing = true;
                boolean visitorNameValid = false;

                visitorNameField.setError(null);

                Log.d("PreRegistration2FragmentNew", "visitorno: "+visitorNo+" visittype: "+visitType+" visitpurpose: "+visitPurpose);

                // Car plate and identity are read as plain text; empty strings are sent as they
                // are.
                carPlateNo = carPlateNoField.getText().toString();

                String visitorName = visitorNameField.getText().toString();
                String identityNo = idLicenseField.getText().toString();

                // the visitor name is required
                if (TextUtils.isEmpty(visitorName)) {
                    visitorNameField.setError(getString(R.string.error_field_required));
                    focusView = visitorNameField;
                    visitorNameValid = true;
                }

                // REGULAR reads the start and end dates and all seven day times; the other types
                // read arrival and, for MULTIPLE, departure.
                if(visitType.equalsIgnoreCase("REGULAR")) {
                    startDate = startDateField.getText().toString();
                    endDate = endDateField.getText().toString();

                    sundayTime = sundayTimeField.getText().toString();
                    mondayTime = mondayTimeField.getText().toString();
                    tuesdayTime = tuesdayTimeField.getText().toString();
                    wednesdayTime = wednesdayTimeField.getText().toString();
                    thursdayTime = thursdayTimeField.getText().toString();
                    fridayTime = fridayTimeField.getText().toString();
                    saturdayTime = saturdayTimeField.getText().toString();

                    // Start and end dates are joined by a comma into the single recurring-dates
                    // value.
                    recurringDates = startDate + "," + endDate;
                    recurringDays = "";

                    // each checked day becomes "DAY,time", joined by "//"
                    if(sundayCheckBox.isChecked()) {
                        // Sunday uses plain assignment, which matches appending here because
                        // recurringDays was just reset to empty.
                        recurringDays = "SUN,"+sundayTime+"//";
                    }

                    if(mondayCheckBox.isChecked()) {
                        recurringDays += "MON,"+mondayTime+"//";
                    }

                    if(tuesdayCheckBox.isChecked()) {
                        recurringDays += "TUE,"+tuesdayTime+"//";
                    }

                    if(wednesdayCheckBox.isChecked()) {
                        recurringDays += "WED,"+wednesdayTime+"//";
                    }

                    if(thursdayCheckBox.isChecked()) {
                        recurringDays += "THU,"+thursdayTime+"//";
                    }

                    if(fridayCheckBox.isChecked()) {
                        recurringDays += "FRI,"+fridayTime+"//";
                    }

                    if(saturdayCheckBox.isChecked()) {
                        // Saturday is added last and without a trailing separator, so the trim
                        // below is skipped when Saturday is checked.
                        recurringDays += "SAT,"+saturdayTime;
                    }

                    // No checked day leaves the string empty, so the recurring area becomes the
                    // focus target and dataMissing stays true.
                    if(recurringDays.equalsIgnoreCase("")) {
                        focusView = recurringLayout;
                    } else {
                        dataMissing = false;
                    }

                    //drop the trailing separator
                    if(recurringDays.endsWith("//")) {
                        // Removes the final two-character separator. Example: Sunday at 09:00 AM
                        // and Wednesday at 06:30 PM build SUN,09:00 AM//WED,06:30 PM//, which
                        // becomes SUN,09:00 AM//WED,06:30 PM.
                        Log.d("PreRegistration2FragmentNew", "2recurrdays: "+ recurringDays);
                        recurringDays = recurringDays.substring(0, recurringDays.length() -2);
                    }
                } else {
                    // ONE and MULTIPLE both read arrival values; departure values are read only
                    // for MULTIPLE, so for ONE they keep what they held before.
                    arrivalDate = arrivalDateField.getText().toString();
                    arrivalTime = arrivalTimeField.getText().toString();

                    if(visitType.equalsIgnoreCase("MULTIPLE")) {
                        departureDate = departureDateField.getText().toString();
                        departureTime = departureTimeField.getText().toString();
                    } else if(visitType.equalsIgnoreCase("ONE")) {
                        // nothing more is read for a one-time visit
                    }
                    dataMissing = false;
                }

                // Validation runs for every visit type, before the name and data results are
                // consulted.
                timeAllowed = validateDates(visitType, arrivalDate, arrivalTime, departureDate, departureTime, startDate, endDate);
                Log.d("PreRegistration2FragmentNew", "timeallowed: "+ timeAllowed);
                Log.d("PreRegistration2FragmentNew", "arrival date: "+ arrivalDate+" arrival time: "+ arrivalTime+" depart date: "+ departureDate+" depart time: "+ departureTime);
                Log.d("PreRegistration2FragmentNew", "recurrdate: "+ recurringDates+" recurrdays: "+ recurringDays);

                // The name check takes priority: with an empty name, focus goes to the name field
                // even when recurring data is also missing.
                if (!(visitorNameValid) && !(dataMissing)) {
                    if(timeAllowed) {
                        // userId is passed where the add task expects the visitor member id, and
                        // visitorNo is sent as text.
                        submitPreRegVisitor(companyId, propertyId, residentId, userId, visitorName, identityNo, carPlateNo, visitPurpose, visitType, arrivalDate, arrivalTime,
                                departureDate, departureTime, String.valueOf(visitorNo), recurringDates, recurringDays);
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.txt_request_time_invalid), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if(visitorNameValid) {
                        // There was an error; don't attempt pre reg and focus the field
                        focusView.requestFocus();
                    } else {
                        if(dataMissing) {
                            // There was an error; don't attempt pre reg and focus the field
                            focusView.requestFocusFromTouch();
                            Toast.makeText(getActivity(), getResources().getString(R.string.txt_please_select_required_data), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Offers group sizes 1 to 10 and keeps visitorNo equal to the selected position plus one, so
     * position 0 gives 1 and position 9 gives 10.
     */
    public void setupGroupNoSpinner() {
        groupNumbers = new String[10];
        groupNumbers[0] = "1";
        groupNumbers[1] = "2";
        groupNumbers[2] = "3";
        groupNumbers[3] = "4";
        groupNumbers[4] = "5";
        groupNumbers[5] = "6";
        groupNumbers[6] = "7";
        groupNumbers[7] = "8";
        groupNumbers[8] = "9";
        groupNumbers[9] = "10";

        visitorGroupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long arg3) {
                // A position outside 0 to 9 falls to default and leaves visitorNo unchanged.
                switch (position) {
                    case 0:
                        visitorNo = 1;
                        break;
                    case 1:
                        visitorNo = 2;
                        break;
                    case 2:
                        visitorNo = 3;
                        break;
                    case 3:
                        visitorNo = 4;
                        break;
                    case 4:
                        visitorNo = 5;
                        break;
                    case 5:
                        visitorNo = 6;
                        break;
                    case 6:
                        visitorNo = 7;
                        break;
                    case 7:
                        visitorNo = 8;
                        break;
                    case 8:
                        visitorNo = 9;
                        break;
                    case 9:
                        visitorNo = 10;
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // getDropDownView passes null instead of convertView, so every dropdown row is inflated
        // fresh, and the dropdown list's vertical scrollbar is turned off.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, groupNumbers) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView = super.getDropDownView(position, null, parent);
                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        visitorGroupSpinner.setAdapter(adapter);
    }

    /**
     * Shows five localized purpose labels and maps the selected position to the code sent to the
     * server.
     */
    public void setupPurposeSpinner() {
        visitPurposes = new String[5];
        visitPurposes[0] = getResources().getString(R.string.txt_family_friend);
        visitPurposes[1] = getResources().getString(R.string.txt_contractor);
        visitPurposes[2] = getResources().getString(R.string.txt_drop_off_pick_up);
        visitPurposes[3] = getResources().getString(R.string.txt_open_house_party);
        visitPurposes[4] = getResources().getString(R.string.txt_others);

        visitPurposeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long arg3) {
                // The mapping is by position, so the label array above and these codes must stay
                // in the same order: 0 FAMILY_FRIEND, 1 CONTRACTOR, 2 DROPOFF, 3 OPENHOUSE, 4
                // OTHERS.
                if (position == 0) {
                    visitPurpose = "FAMILY_FRIEND";
                } else if (position == 1) {
                    visitPurpose = "CONTRACTOR";
                } else if (position == 2) {
                    visitPurpose = "DROPOFF";
                } else if (position == 3) {
                    visitPurpose = "OPENHOUSE";
                } else if (position == 4) {
                    visitPurpose = "OTHERS";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, visitPurposes) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView = super.getDropDownView(position, null, parent);
                parent.setVerticalScrollBarEnabled(false);

                return mView;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        visitPurposeSpinner.setAdapter(adapter);
    }

    /**
     * Maps the three visit types by position to the codes ONE, MULTIPLE and REGULAR, which the
     * submit handler and validateDates branch on.
     */
    public void setupVisitTypeSpinner() {
        visitTypes = new String[3];
        visitTypes[0] = getResources().getString(R.string.txt_one_time);
        visitTypes[1] = getResources().getString(R.string.txt_multiple_inout);
        visitTypes[2] = getResources().getString(R.string.txt_recurring);

        visitTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long arg3) {
                // Only the rows a type uses are shown: arrival rows for ONE, arrival and departure
                // rows for MULTIPLE, and only the recurring section for REGULAR; GONE removes
                // hidden rows from the layout.
                if (position == 0) {
                    visitType = "ONE";
                    arrivalDateLayout.setVisibility(View.VISIBLE);
                    arrivalTimeLayout.setVisibility(View.VISIBLE);
                    departureDateLayout.setVisibility(View.GONE);
                    departureTimeLayout.setVisibility(View.GONE);
                    recurringLayout.setVisibility(View.GONE);
                } else if (position == 1) {
                    visitType = "MULTIPLE";
                    arrivalDateLayout.setVisibility(View.VISIBLE);
                    arrivalTimeLayout.setVisibility(View.VISIBLE);
                    departureDateLayout.setVisibility(View.VISIBLE);
                    departureTimeLayout.setVisibility(View.VISIBLE);
                    recurringLayout.setVisibility(View.GONE);
                } else if (position == 2) {
                    visitType = "REGULAR";
                    arrivalDateLayout.setVisibility(View.GONE);
                    arrivalTimeLayout.setVisibility(View.GONE);
                    departureDateLayout.setVisibility(View.GONE);
                    departureTimeLayout.setVisibility(View.GONE);
                    recurringLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, visitTypes) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView = super.getDropDownView(position, null, parent);
                parent.setVerticalScrollBarEnabled(false);

                return mView;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        visitTypeSpinner.setAdapter(adapter);
    }

    /**
     * Asks for a reason before cancelling the just-registered visit. The confirm button needs a
     * non-empty reason and then calls cancelVisit. The exit icon and the cancel button both drop
     * the cancellation and leave the form the same way showCancelledDialog's OK does, clearing the
     * back stack and opening the favourite listing or the calendar.
     */
    public void showCancelReasonDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialog_layout = inflater.inflate(R.layout.dialog_prompt_two_btn, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(dialog_layout);
        alertDialogBuilder.setCancelable(false);

        LinearLayout dialog_root_layout = (LinearLayout) dialog_layout.findViewById(R.id.ll_visitor_pass);
        Button btnCancel = (Button) dialog_layout.findViewById(R.id.btn_check_in_cancel);
        Button btnConfrim = (Button) dialog_layout.findViewById(R.id.btn_check_in1);

        final EditText reasonBox = (EditText) dialog_layout.findViewById(R.id.edt_txt_dialog);
        // The reason is limited to 100 characters at input time.
        reasonBox.setFilters(new InputFilter[] {new InputFilter.LengthFilter(100)});

        TextView tvTitle = (TextView) dialog_layout.findViewById(R.id.tv_title_dialog);
        ImageView imgExit = (ImageView) dialog_layout.findViewById(R.id.img_exit2);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog_root_layout.setBackgroundResource(R.drawable.common_dialog);
            btnConfrim.setBackgroundResource(R.drawable.common_dialog_button_left);
            btnCancel.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        try {
            btnConfrim.setText(getResources().getString(R.string.txt_action_yes));
            btnCancel.setText(getResources().getString(R.string.txt_action_cancel));
            tvTitle.setText(getResources().getString(R.string.txt_reason_cancel_visitation));
        } catch (Exception ex) {
            Log.e("PreRegistration2FragmentNew", ""+ex.getMessage());
        }

        // Stored in currentDialog so every button handler below dismisses this dialog.
        currentDialog = alertDialogBuilder.create();
        currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        currentDialog.show();
        currentDialog.setCanceledOnTouchOutside(true);

        // Leaving through the exit icon clears the back stack and picks the target by
        // originFragment; the calendar path also resets the toolbar.
        imgExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentDialog.dismiss();
                if(originFragment.equalsIgnoreCase("FavouriteVisitor")) {
                    popFragmentStack(0);
                    Fragment nextFragment = new FavouriteVisitorListingFragment();

                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    Bundle args = new Bundle();
                    args.putString("FRAGMENT_FROM", "PreRegistration2FragmentNew");
                    nextFragment.setArguments(args);

                    FragmentTransaction fragmentTransaction = fm.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, nextFragment);
                    fragmentTransaction.commit();
                } else {
                    popFragmentStack(0);
                    Fragment nextFragment = new MyCalendarFragment();

                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    Bundle args = new Bundle();
                    args.putString("FRAGMENT_FROM", "PreRegistration2FragmentNew");
                    nextFragment.setArguments(args);

                    FragmentTransaction fragmentTransaction = fm.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, nextFragment);
                    fragmentTransaction.commit();

                    setupToolbar();
                }
            }
        });

        btnConfrim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //dont allow empty
                cancelReason = String.valueOf(reasonBox.getText());
                // An empty reason only shows a field error and keeps the dialog open; a filled one
                // closes it and starts the cancellation.
                if (TextUtils.isEmpty(cancelReason)) {
                    reasonBox.setError(getString(R.string.error_field_required));
                } else {
                    currentDialog.dismiss();
                    hideKeyboard(v);
                    cancelVisit();
                }
            }
        });

        // Same navigation as the exit icon.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentDialog.dismiss();
                if(originFragment.equalsIgnoreCase("FavouriteVisitor")) {
                    popFragmentStack(0);
                    Fragment nextFragment = new FavouriteVisitorListingFragment();

                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    Bundle args = new Bundle();
                    args.putString("FRAGMENT_FROM", "PreRegistration2FragmentNew");
                    nextFragment.setArguments(args);

                    FragmentTransaction fragmentTransaction = fm.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, nextFragment);
                    fragmentTransaction.commit();
                } else {
                    popFragmentStack(0);
                    Fragment nextFragment = new MyCalendarFragment();

                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    Bundle args = new Bundle();
                    args.putString("FRAGMENT_FROM", "PreRegistration2FragmentNew");
                    nextFragment.setArguments(args);

                    FragmentTransaction fragmentTransaction = fm.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, nextFragment);
                    fragmentTransaction.commit();

                    setupToolbar();
                }
            }
        });
    }

    /**
     * Starts the status-update task only when the network is available and the host is reachable,
     * passing the session token, the saved visitorId and visitorToken, and the entered reason.
     * With no reachable host it shows the connection message through showCancelledDialog; with no
     * network at all it shows the no-internet message and finishes the activity once OK is
     * pressed.
     */
    private void cancelVisit() {
        if(CommonUtilities.isNetworkAvailable(getActivity()) == true){
            if (CommonUtilities.isHostReachable() == true) {
                // The progress dialog is shown by the task's onPreExecute; loggedOutFlag is
                // cleared once the request has been started.
                new updtVisitorStatus(updateStatusAction, token, visitorId, "CANCEL_MY_VISIT", cancelReason, visitorToken).execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                showCancelledDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            showCancelledDialog(getActivity(), message, true);
        }
    }

    /**
     * Starts AddPreRegVisitorTask with platform ANDROID after the same network and host checks as
     * cancelVisit; on either failure it dismisses any progress dialog and shows a message through
     * CommonUtilities while the form stays open for another try.
     */
    public void submitPreRegVisitor(String companyID,String propertyID,String residentID,String userId,String visitorName,String idLicense,
                                    String carPlateNo,String visitPurpose,String visitType,String arrivalDate,String arrivalTime,String departureDate,String departureTime,
                                    String visitorNo,String recurrringDates,String recurringDays) {
        String message;
        if(CommonUtilities.isNetworkAvailable(getActivity()) == true){
            if (CommonUtilities.isHostReachable() == true) {
                new AddPreRegVisitorTask(addVisitorAction, "ANDROID", companyID, propertyID, residentID,userId,visitorName,idLicense,carPlateNo,visitPurpose,
                        visitType,arrivalDate,arrivalTime,departureDate,departureTime,visitorNo,recurrringDates,recurringDays).execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    /**
     * Decides whether the entered times may be submitted. ONE: the arrival must not be before the
     * present minute. MULTIPLE: the same, and the departure must be strictly after the arrival.
     * REGULAR: the start date must be today or later and the end date strictly after the start.
     * Any other type is rejected. Arrival and departure are parsed as date plus time, recurring
     * dates as dates only.
     */
    public boolean validateDates(String type, String arrivalDate, String arrivalTime, String departureDate, String departureTime, String startDate, String endDate) {
        String arrivalDateInput = arrivalDate + ", " + arrivalTime;
        String departureDateInput = departureDate + ", " + departureTime;

        SimpleDateFormat format1 = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);
        SimpleDateFormat format2 = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);

        // The present moment is formatted and parsed back with the same patterns, which drops the
        // seconds for ONE and MULTIPLE and the time of day for REGULAR, so comparisons run at
        // minute or day precision. Example: at 10:00:40 an arrival of 10:00 AM today is not before
        // the present and passes, while 09:59 AM fails.
        String presentDate = format1.format(Calendar.getInstance().getTime());
        String presentDate2 = format2.format(Calendar.getInstance().getTime());

        Date present = null;
        Date arrivalDateObj = null;
        Date departureDateObj = null;
        Date start = null;
        Date end = null;
        Date today = null;
        try {
            //check for valid user input
            if(type.equalsIgnoreCase("REGULAR")) {
                today = format2.parse(presentDate2);
                start = format2.parse(startDate);
                end = format2.parse(endDate);
            } else {
                present = format1.parse(presentDate);
                arrivalDateObj = format1.parse(arrivalDateInput);
                if (type.equalsIgnoreCase("MULTIPLE")) {
                    departureDateObj = format1.parse(departureDateInput);
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // present.after(arrivalDateObj) is true only for an arrival strictly earlier than the
        // present minute, so an arrival in the current minute is allowed.
        if(type.equalsIgnoreCase("MULTIPLE") || type.equalsIgnoreCase("ONE")) {
            Log.d("PreRegistration2FragmentNew", "after arrival date: "+presentDate+" "+arrivalDateInput+" "+present.after(arrivalDateObj));
            if(present.after(arrivalDateObj)) {
                return false;
            }

            // Equal arrival and departure are rejected as well as a departure before the arrival.
            // Example: arrival and departure both 09:00 AM on the same date return false;
            // departure 09:30 AM returns true.
            if (type.equalsIgnoreCase("MULTIPLE")) {
                // departure must be later than arrival
                if(!arrivalDateObj.equals(departureDateObj)) {

                    Log.d("PreRegistration2FragmentNew", "after depart date: "+departureDateInput+" "+arrivalDateObj.after(departureDateObj));
                    if (arrivalDateObj.after(departureDateObj)) {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        } else if(type.equalsIgnoreCase("REGULAR")) {
            // today is midnight of the current date, so a start date of today passes and only
            // earlier start dates fail.
            Log.d("PreRegistration2FragmentNew", "after start date: "+presentDate2+" "+startDate+" "+today.after(start));
            if(today.after(start)) {
                return false;
            }

            Log.d("PreRegistration2FragmentNew", "after end date: "+endDate+" "+start.after(end));
            // The end must fall on a later day than the start; a range that starts and ends on the
            // same day is rejected.
            if(start.equals(end) || start.after(end)) {
                return false;
            }
        } else {
            // A type other than ONE, MULTIPLE or REGULAR is never allowed.
            return false;
        }

        return true;
    }
}
