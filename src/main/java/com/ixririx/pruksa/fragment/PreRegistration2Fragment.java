/*
 * Second step of a visitor pre-registration form: it takes the visited company, person and unit
 * from its arguments, asks the server for the company's form settings to decide whether the
 * vehicle type and number rows appear, and lets the user choose visit type, check-in type,
 * purpose, vehicle and either a visit date and time or a weekly schedule. Picker dialogs built by
 * createDialog write formatted text back into the inputs, and submitForm parses that text again,
 * validates it, converts dates and times to server form and passes everything to
 * PreRegistration3Fragment in a Bundle. Without a session, a sign-in dialog runs a login request,
 * stores the session, loads account settings and then starts the home screen for the user's role.
 * The three background tasks share requestParams, responseMap, success and dataArray, writing them
 * off the main thread and reading them back in onPostExecute.
 */
package com.ixririx.pruksa.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.pruksa.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.pruksa.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.pruksa.BottomMenu.VisitorMemberHomeActivityBM;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.activity.ChooseLoginProfileActivityNew;
import com.ixririx.pruksa.activity.ForgotPasswordActivity;
import com.ixririx.pruksa.fragment.Neighbourhood.SearchNeighbourhoodFragmentNew;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.AlertDialogManager;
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
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreate reads the arguments and starts the company-setting request before any view exists.
 * onCreateView then inflates the layout, binds the views, fills default dates and times and wires
 * the listeners. Most state lives in fields that several callbacks share, so a listener that
 * writes a field such as timeHour or endYear changes where the next picker opens. The background
 * tasks put their results into fields and read them back on the main thread in onPostExecute,
 * which is where the views are touched.
 */
public class PreRegistration2Fragment extends Fragment {
    /**
     * Gets an all-caps input filter in bindViews. submitForm reads it only while both the vehicle
     * group and the vehicle number row are visible, and then requires it to be non-empty.
     */
    private EditText vehicleNoInput;

    /**
     * Built in onCreate. Its logged-in state decides hasSession, and after a sign-in it stores
     * either the full or the partial session, depending on how many profiles the server returned.
     */
    private SessionManager sessionManager;
    /**
     * Opened only when no session exists. The login flow writes the chosen language code into it.
     * That flow is reachable only through the sign-in row, which bindViews hides when a session
     * exists.
     */
    private SharedPreferences appPrefs;
    /**
     * Opened each time the login dialog is built. It holds the saveLogin flag and the last user
     * name, and the login button removes any stored password key.
     */
    private SharedPreferences loginPrefs;
    private SharedPreferences.Editor loginPrefsEditor;
    /**
     * Last Locale that setLocale applied to the app resources.
     */
    private Locale locale;
    /**
     * Each day's time text holds "HH:mm:ss" written by that day's 24-hour picker listener. Its
     * visibility follows the matching checkbox, and collectRecurringDays copies it only for
     * checked days.
     */
    private TextView sundayTimeText;
    private TextView mondayTimeText;
    private TextView tuesdayTimeText;
    private TextView wednesdayTimeText;
    private TextView thursdayTimeText;
    private TextView fridayTimeText;
    private TextView saturdayTimeText;

    /**
     * Date of the last end-date or departure-date pick, with the month zero-based as Calendar and
     * DatePicker use it. initDateTimeFields seeds these with today. The visit, departure and
     * end-date pickers use them as a starting or fallback date, so choosing a departure date also
     * moves where the end-date picker opens.
     */
    private int endYear;
    private int endMonth;
    private int endDay;
    /**
     * Start date of a regular visit, month zero-based. The start-date listener writes it, and
     * opening the start picker (case 13) resets it to today. The end-date picker (case 10) uses it
     * as its minimum and, three months on, as its maximum.
     */
    private int startYear;
    private int startMonth;
    private int startDay;
    /**
     * Last date set in the visit-date picker, month zero-based. The rest of the code works from
     * the formatted text in visitDateInput instead.
     */
    private int visitYear;
    private int visitMonth;
    private int visitDay;
    /**
     * Shared by every time listener and by initDateTimeFields. The visit and departure listeners
     * leave the hour converted to the 12-hour clock. The weekday pickers and the time-picker
     * fallbacks open at whatever value the last listener left here.
     */
    private int timeHour;
    private int timeMinute;
    private int timeSecond;
    /**
     * Back-stack depth read in bindViews. Zero hides the back button and makes the cancel button
     * rebuild the search screen instead of popping.
     */
    private int backStackCount;

    /**
     * Date inputs hold "dd-MMM-yyyy" text, sometimes with a trailing space, and time inputs hold
     * "hh:mm:ss AM" or "PM" text. The listeners, the picker bounds and submitForm all parse this
     * text with English-locale SimpleDateFormat patterns, so text in any other form makes those
     * parses fail.
     */
    private EditText visitDateInput;
    private EditText visitTimeInput;
    private EditText departureDateInput;
    private EditText departureTimeInput;
    private EditText startDateInput;
    private EditText endDateInput;
    private EditText otherSubPurposeInput;

    private Button cancelButton;
    private Button nextButton;
    private Button signInButton;

    private LinearLayout rootLayout;
    /**
     * submitForm picks which checks to run from the visibility of these layouts. Whatever shows or
     * hides them therefore also decides which fields are validated and sent: the visit-type
     * spinner, the check-in-by radios and the company-setting response.
     */
    private LinearLayout vehicleGroupLayout;
    private LinearLayout subPurposeLayout;
    private LinearLayout regularVisitLayout;
    private LinearLayout departureDateTimeLayout;
    private LinearLayout visitDateTimeLayout;
    private LinearLayout vehicleTypeLayout;
    private LinearLayout vehicleNoLayout;
    private LinearLayout signInLayout;

    /**
     * Hidden when the back stack was empty at bind time; otherwise it pops one entry.
     */
    private ImageButton backButton;

    /**
     * Each spinner maps its selected position to a fixed code in its own listener. The order of
     * the matching option array must stay in step with that listener's switch statement.
     */
    private Spinner visitTypeSpinner;
    private Spinner checkInTypeSpinner;
    private Spinner purposeSpinner;
    private Spinner subPurposeSpinner;
    private Spinner vehicleTypeSpinner;

    private ScrollView scrollContent;

    /**
     * The two radios set checkInBy to "Y" for vehicle or "N" for walk-in, and show or hide the
     * vehicle group.
     */
    private RadioGroup checkInByGroup;
    private RadioButton radioVehicle;
    private RadioButton radioWalkIn;

    /**
     * Only the checked state matters on submit. collectRecurringDays flags checked days "Y", and
     * submitForm requires at least one checked day while the regular-visit layout is showing.
     */
    private CheckBox sundayCheck;
    private CheckBox mondayCheck;
    private CheckBox tuesdayCheck;
    private CheckBox wednesdayCheck;
    private CheckBox thursdayCheck;
    private CheckBox fridayCheck;
    private CheckBox saturdayCheck;

    // Login result
    String userRole;
    /**
     * The login result fields are filled by RequestLoginTask.doInBackground on the background
     * thread and read back in its onPostExecute to build the session. A field keeps its previous
     * value when the server sends the string "null" for its section.
     */
    String errorMessage;
    String userName;
    String userGender;
    String userIdentityNo;
    String companyName;
    String sessionCompanyId;
    String companyLogo;
    String userPhoto;
    String osVersion;
    String appVersion;
    /**
     * Raw PROFILE text from the login response, passed unchanged to the session store. It stays ""
     * until a login succeeds.
     */
    String profile = "";
    String user;
    String userLanguage;
    /**
     * unitId and unit stay empty unless the single returned profile carries a UNIT object.
     */
    String unitId = "";
    String unit = "";
    String profileId;
    /**
     * Number of profiles the login returned. Zero builds no home intent, one opens the home screen
     * for that role, and more than one opens the profile chooser.
     */
    int loginCount = 0;
    /**
     * Used only for the login-error dialog in RequestLoginTask.onPostExecute.
     */
    AlertDialogManager alertManager = new AlertDialogManager();
    String sessionToken;
    String userId;
    String companyId;
    String cloudCompanyId;
    /**
     * userType is set to "NEIGHBOUR" only when a single-profile login is saved as a full session.
     */
    String userType;
    String companyType;

    /**
     * Empty unless the arguments carry "fragment_from". The value "FavouriteVisitorDetailFragment"
     * forces both vehicle rows visible and makes cancel pop a single step. The value is forwarded
     * to the next step either way.
     */
    private String fragmentFrom = "";
    private String accountCountText;
    private String sessionUnitNo = "";
    private String sessionUnitId = "";
    /**
     * Scratch month name shared by every date listener and by initDateTimeFields. Each writer sets
     * it just before building its own text.
     */
    private String monthName;
    private String loadingMessage;
    /**
     * These action strings are sent as "sAction". GetAccountSettingTask compares
     * accountSettingAction by identity, so that task must receive this same field and not an equal
     * string built elsewhere.
     */
    private String loginAction = "Login2";
    private String accountSettingAction = "getAccountSetting";
    private String companySettingAction = "getCompanySetting";

    /**
     * "ONE", "MULTIPLE" or "REGULAR", set by the visit-type spinner. submitForm uses it to decide
     * whether the recurring extras go into the bundle.
     */
    private String visitType;
    /**
     * "INDIVIDUAL" or "GROUP". It stays null while the hint row is selected.
     */
    private String checkInType;
    /**
     * A fixed code from the purpose or sub-purpose spinner. When the "other" input is visible,
     * submitForm replaces it with that input's text.
     */
    private String purposeOfVisit;
    private String vehicleType;
    private String otherPurpose;
    private String vehicleNo;
    private String checkInBy;
    private String visitDate;
    private String visitTime;
    private String departureDate;
    private String departureTime;
    private String startDate;
    private String endDate;
    /**
     * The recurring flags default to "N" and the times to "". collectRecurringDays sets a day to
     * "Y", with its time, only when that day's checkbox is ticked. These values reach the next
     * step only for a REGULAR visit.
     */
    private String recurringSunday = "N";
    private String recurringMonday = "N";
    private String recurringTuesday = "N";
    private String recurringWednesday = "N";
    private String recurringThursday = "N";
    private String recurringFriday = "N";
    private String recurringSaturday = "N";
    private String recurringSundayTime = "";
    private String recurringMondayTime = "";
    private String recurringTuesdayTime = "";
    private String recurringWednesdayTime = "";
    private String recurringThursdayTime = "";
    private String recurringFridayTime = "";
    private String recurringSaturdayTime = "";

    /**
     * Company flags from GetDynamicForm: the string "1" makes the matching vehicle row visible.
     * vehiclePhoto is forwarded unchanged as SETTING_PHOTO.
     */
    private String apiVehicleNo;
    private String apiVehicleType;
    private String vehiclePhoto;

    /**
     * Visit target read from the arguments. An absent key reads as null and is forwarded as null.
     */
    private String visitCompanyId;
    private String visitCompanyName;
    private String visitPersonId;
    private String visitPersonName;
    private String visitPersonEmailText;
    private String visitUnitId;
    private String visitUnitNo;
    private String visitBlock;
    private String visitLevel;
    private String visitStreet;

    /**
     * True when a session already existed in onCreate; bindViews then hides the sign-in row.
     */
    private Boolean hasSession = false;
    /**
     * Result of the last date and time check in submitForm. It is reset to true for regular
     * visits, which have no visit-time check.
     */
    private boolean timeValid = true;

    /**
     * Non-null only while a login request runs; onPostExecute and onCancelled clear it.
     */
    private RequestLoginTask loginTask = null;
    private AlertDialog loginDialog;
    private AlertDialog timeoutDialog;

    /**
     * Each option array is rebuilt from string resources whenever its spinner is set up. The
     * labels therefore follow the current locale, while the codes chosen in the listeners stay
     * fixed.
     */
    private String[] visitTypeOptions = null;
    private String[] checkInTypeOptions = null;
    private String[] purposeOptions = null;
    private String[] subPurposeOptions = null;
    private String[] vehicleTypeOptions = null;

    private AccountSettingManager accountSettingManager;

    /**
     * One RequestParams instance is shared by all three background tasks. put replaces a key of
     * the same name, so any key a task sets stays in it for the next request unless that request
     * sets it again.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * responseMap, success and dataArray are also shared. Each task writes them in doInBackground
     * and reads them in its own onPostExecute on the main thread.
     */
    HashMap<String, Object> responseMap;
    Boolean success;
    JSONArray dataArray;

    /**
     * Inflates without attaching, since the fragment manager attaches the view, and hides the
     * activity's support action bar, which the cancel button shows again. Views are bound before
     * listeners are set because setListeners uses the bound fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_pre_registration2, container, false);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

        this.bindViews(view);
        this.setListeners();

        return view;
    }

    /**
     * Runs before onCreateView, so it only reads the session and the arguments and starts the
     * company-setting request. That request's result reaches the vehicle rows later, in
     * onPostExecute.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(getActivity());
        // With a session, the unit and profile values come from the stored user details and
        // hasSession later hides sign-in. Without one, appPrefs is opened so that a later sign-in
        // can store the language code.
        if (sessionManager.isLoggedIn()) {
            hasSession = true;
            sessionManager.redirectToLogin();
            HashMap<String, String> user = sessionManager.getUserDetails();
            accountCountText = user.get("useraccountcount");
            sessionUnitNo = user.get("unitno");
            sessionUnitId = user.get("unitid");
            profileId = user.get("profileid");

        } else {
            appPrefs = getActivity().getSharedPreferences("iNeighbourAppPref", Context.MODE_PRIVATE);
        }
        // The settings store built on the application context is what
        // GetAccountSettingTask.onPostExecute writes into.
        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());

        // getArguments must be non-null here, because containsKey is called on it directly; the
        // fragment has to be created with a Bundle.
        Bundle bundle = getArguments();
        if (bundle.containsKey("fragment_from"))
            fragmentFrom = bundle.getString("fragment_from");

        visitCompanyId = bundle.getString("VISIT_COMPANY_ID");
        visitCompanyName = bundle.getString("VISIT_COMPANY_NAME");
        visitPersonId = bundle.getString("VISIT_PERSON_ID");
        visitPersonName = bundle.getString("VISIT_PERSON_NAME");
        visitPersonEmailText = bundle.getString("VISIT_PERSON_EMAIL");
        visitUnitId = bundle.getString("VISIT_UNIT_ID");
        visitUnitNo = bundle.getString("VISIT_UNIT_NO");
        visitBlock = bundle.getString("VISIT_BLOCK");
        visitLevel = bundle.getString("VISIT_LEVEL");
        visitStreet = bundle.getString("VISIT_STREET");

        Log.d("Pre-RegistrationForm", "bundle: " + bundle);

        // fetchDynamicForm sends visitCompanyId, so it must run after the arguments are read.
        fetchDynamicForm();
    }

    /**
     * Asks the input method manager to close the soft keyboard for the window that owns v, with no
     * flags. Used by the touch and focus listeners and before each picker opens.
     */
    public void hideKeyboard(View v) {
        InputMethodManager m = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        m.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Builds the picker for an id: 1 visit date, 2 visit time, 3 to 9 the Sunday to Saturday times
     * in 24-hour mode, 10 end date, 11 departure date, 12 departure time, 13 start date. Any other
     * id returns null, and the click listeners call show on the result. fromTo is a visit date and
     * time in "dd-MMM-yyyy hh:mm:ss a" form and is read by ids 2, 11 and 12. Each case falls back
     * to a picker without bounds if parsing or building throws.
     */
    protected Dialog createDialog(int id, String fromTo) {
        // c starts at the current instant; the time pickers replace it with fromTo when one is
        // given.
        Calendar c = Calendar.getInstance();
        SimpleDateFormat f = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a", Locale.ENGLISH);

        switch (id) {
            case 1:
                // Visit date, from today up to one year ahead
                try {
                    // calMin stays at the current instant, so today is the earliest selectable
                    // day. calFrom is overwritten with the date already shown in visitDateInput,
                    // so the picker opens there.
                    Calendar calMin = Calendar.getInstance();
                    Calendar calMax = Calendar.getInstance();
                    Calendar calFrom = Calendar.getInstance();
                    calMin.get(Calendar.YEAR);
                    calMin.get(Calendar.MONTH);
                    calMin.get(Calendar.DATE);

                    final int maxYear = calMax.get(Calendar.YEAR);
                    final int maxMon = calMax.get(Calendar.MONTH);
                    final int maxDay = calMax.get(Calendar.DATE);

                    SimpleDateFormat simpleDateFor = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
                    // Text that does not parse throws ParseException, and the catch then opens a
                    // picker at endYear, endMonth, endDay with no bounds.
                    calFrom.setTime(simpleDateFor.parse(visitDateInput.getText().toString()));

                    final int fromYear = calFrom.get(Calendar.YEAR);
                    final int fromMon = calFrom.get(Calendar.MONTH);
                    final int fromDay = calFrom.get(Calendar.DATE);

                    // calMax keeps today's time of day and moves the date one year on. For
                    // example, today 15-Mar-2024 gives 15-Mar-2025 as the last selectable day.
                    calMax.set(maxYear + 1, maxMon, maxDay);

                    DatePickerDialog dpd = new DatePickerDialog(getActivity(), visitDateListener, fromYear, fromMon, fromDay);
                    DatePicker datePicker = dpd.getDatePicker();

                    datePicker.setMinDate(calMin.getTimeInMillis());
                    datePicker.setMaxDate(calMax.getTimeInMillis());

                    return dpd;
                } catch (Exception e) {
                    return new DatePickerDialog(getActivity(), visitDateListener, endYear, endMonth, endDay);
                }
            case 2:
                // Visit time
                TimePickerDialog tpd = null;
                boolean is24HourMode = false;

                // The visit-time click passes null, so c stays at the current time and the picker
                // opens at now, not at the time shown in the input.
                try {
                    if (fromTo != null) {
                        c.setTime(f.parse(fromTo));
                    }

                    int hours = c.get(Calendar.HOUR_OF_DAY);
                    int minutes = c.get(Calendar.MINUTE);

                    c.set(Calendar.HOUR_OF_DAY, hours);

                    // is24HourMode false only changes the dial. The listener still receives the
                    // hour as 0 to 23 and converts it itself.
                    tpd = new TimePickerDialog(getActivity(), visitTimeListener, hours, minutes, is24HourMode);

                } catch (Exception e) {
                    // The fallback opens at timeHour and timeMinute, which may hold the 12-hour
                    // value left by an earlier listener.
                    tpd = new TimePickerDialog(getActivity(), visitTimeListener, timeHour, timeMinute, is24HourMode);
                }

                return tpd;
            case 3:
                TimePickerDialog sundayPicker = null;
                // The weekday pickers use the 24-hour dial and open at the shared timeHour and
                // timeMinute, so each starts from the last time set in any picker.
                sundayPicker = new TimePickerDialog(getActivity(), sundayTimeListener, timeHour, timeMinute, true);
                return sundayPicker;
            case 4:
                TimePickerDialog mondayPicker = null;
                mondayPicker = new TimePickerDialog(getActivity(), mondayTimeListener, timeHour, timeMinute, true);
                return mondayPicker;
            case 5:
                TimePickerDialog tuesdayPicker = null;
                tuesdayPicker = new TimePickerDialog(getActivity(), tuesdayTimeListener, timeHour, timeMinute, true);
                return tuesdayPicker;
            case 6:
                TimePickerDialog wednesdayPicker = null;
                wednesdayPicker = new TimePickerDialog(getActivity(), wednesdayTimeListener, timeHour, timeMinute, true);
                return wednesdayPicker;
            case 7:
                TimePickerDialog thursdayPicker = null;
                thursdayPicker = new TimePickerDialog(getActivity(), thursdayTimeListener, timeHour, timeMinute, true);
                return thursdayPicker;
            case 8:
                TimePickerDialog fridayPicker = null;
                fridayPicker = new TimePickerDialog(getActivity(), fridayTimeListener, timeHour, timeMinute, true);
                return fridayPicker;
            case 9:
                TimePickerDialog saturdayPicker = null;
                saturdayPicker = new TimePickerDialog(getActivity(), saturdayTimeListener, timeHour, timeMinute, true);
                return saturdayPicker;
            case 10:
                // End date of a regular visit
                try {
                    // The picker opens at the shared end fields, which the departure-date listener
                    // also writes.
                    DatePickerDialog endDatePicker = new DatePickerDialog(getActivity(), endDateListener, endYear, endMonth, endDay);
                    DatePicker endDateMax = endDatePicker.getDatePicker();
                    Calendar min = Calendar.getInstance();
                    min.add(Calendar.YEAR, startYear);
                    min.add(Calendar.MONTH, startMonth);
                    min.add(Calendar.DAY_OF_MONTH, startDay);
                    // set overwrites the year, month and day left by the add calls above. min
                    // therefore ends up as the start date at the current clock time.
                    min.set(startYear, startMonth, startDay);
                    endDateMax.setMinDate(min.getTimeInMillis());
                    Calendar c2 = Calendar.getInstance();
                    c2.add(Calendar.YEAR, startYear);
                    c2.add(Calendar.MONTH, startMonth);
                    c2.add(Calendar.DAY_OF_MONTH, startDay);
                    // Calendar is lenient, so a month past December rolls into the next year.
                    // Start 10-Nov-2024 (month 10) sets month 13, giving 10-Feb-2025 as the latest
                    // end date.
                    c2.set(startYear, startMonth + 3, startDay);
                    endDateMax.setMaxDate(c2.getTimeInMillis());
                    return endDatePicker;
                } catch (Exception e) {
                    // If the bounded picker throws, the start fields are reset to today and the
                    // picker opens at today, with today as its only bound. If that also throws, a
                    // plain picker opens at the same date.
                    try {
                        Calendar c5 = Calendar.getInstance();
                        startYear = c5.get(Calendar.YEAR);
                        startMonth = c5.get(Calendar.MONTH);
                        startDay = c5.get(Calendar.DAY_OF_MONTH);
                        DatePickerDialog endDatePickerError = new DatePickerDialog(getActivity(), endDateListener, startYear, startMonth, startDay);
                        DatePicker endDateMaxError = endDatePickerError.getDatePicker();
                        endDateMaxError.setMinDate(c5.getTimeInMillis());
                        return endDatePickerError;
                    } catch (Exception e2) {
                        return new DatePickerDialog(getActivity(), endDateListener, startYear, startMonth, startDay);
                    }
                }
            case 11:
                // Departure date, from the visit date and time up to one year ahead
                try {
                    // calMin9 takes the visit date and time from fromTo, so the visit day is the
                    // earliest selectable departure day. The caller always builds fromTo from the
                    // visit inputs.
                    Calendar calMin9 = Calendar.getInstance();
                    Calendar calMax9 = Calendar.getInstance();
                    Calendar calFrom9 = Calendar.getInstance();

                    if (fromTo != null) {
                        calMin9.setTime(f.parse(fromTo));
                    }

                    calMin9.get(Calendar.YEAR);
                    calMin9.get(Calendar.MONTH);
                    calMin9.get(Calendar.DATE);
                    final int maxYear = calMax9.get(Calendar.YEAR);
                    final int maxMon = calMax9.get(Calendar.MONTH);
                    final int maxDay = calMax9.get(Calendar.DATE);

                    SimpleDateFormat simpleDateFor = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
                    // Opens at the current departure text. If either text fails to parse, the
                    // catch opens a picker at the shared end fields with no bounds.
                    calFrom9.setTime(simpleDateFor.parse(departureDateInput.getText().toString()));

                    final int fromYear = calFrom9.get(Calendar.YEAR);
                    final int fromMon = calFrom9.get(Calendar.MONTH);
                    final int fromDay = calFrom9.get(Calendar.DATE);

                    // The latest departure day counts one year from today, not from the visit:
                    // today 01-Jun-2024 allows departures up to 01-Jun-2025.
                    calMax9.set(maxYear + 1, maxMon, maxDay);

                    DatePickerDialog departureDatePicker = new DatePickerDialog(getActivity(), departureDateListener, fromYear, fromMon, fromDay);
                    DatePicker departureDateMax = departureDatePicker.getDatePicker();

                    departureDateMax.setMinDate(calMin9.getTimeInMillis());
                    departureDateMax.setMaxDate(calMax9.getTimeInMillis());

                    return departureDatePicker;
                } catch (Exception e) {
                    return new DatePickerDialog(getActivity(), departureDateListener, endYear, endMonth, endDay);
                }
            case 12:
                // Departure time, not before the visit time on the same day
                is24HourMode = false;
                // Hours and minutes come from the visit time in fromTo, and the picker opens five
                // minutes later: a 09:30 visit opens the dial at 09:35.
                try {
                    if (fromTo != null) {
                        c.setTime(f.parse(fromTo));
                    }

                    int hours = c.get(Calendar.HOUR_OF_DAY);
                    int minutes = c.get(Calendar.MINUTE);
                    int minminutes = c.get(Calendar.MINUTE) + 5;

                    c.set(Calendar.HOUR_OF_DAY, hours);

                    RangeTimePickerDialog timePickerDialog = new RangeTimePickerDialog(getActivity(), departureTimeListener, hours, minminutes, is24HourMode);
                    String currentDate = visitDateInput.getText().toString();
                    String departureDate = departureDateInput.getText().toString();

                    // The lower bound applies only when the two date texts are equal strings. For
                    // a departure on a later day, any time can be chosen.
                    if (departureDate.equals(currentDate)) {
                        timePickerDialog.setMinTime(hours, minutes);
                    }

                    return timePickerDialog;
                } catch (Exception e) {
                    // If fromTo does not parse, the departure time opens as a plain picker without
                    // any range.
                    return new TimePickerDialog(getActivity(), departureTimeListener, timeHour, timeMinute, is24HourMode);
                }
            case 13:
                // Start date of a regular visit, from today up to twelve months ahead
                try {
                    // Opening the start picker always resets the start fields to today, so it
                    // opens at today even after a start date was chosen earlier.
                    Calendar c6 = Calendar.getInstance();
                    startYear = c6.get(Calendar.YEAR);
                    startMonth = c6.get(Calendar.MONTH);
                    startDay = c6.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog fromDatePicker = new DatePickerDialog(getActivity(), startDateListener, startYear, startMonth, startDay);
                    DatePicker startDateMax = fromDatePicker.getDatePicker();
                    startDateMax.setMinDate(c6.getTimeInMillis());
                    Calendar c3 = Calendar.getInstance();
                    c3.add(Calendar.YEAR, startYear);
                    c3.add(Calendar.MONTH, startMonth);
                    c3.add(Calendar.DAY_OF_MONTH, startDay);
                    // Twelve months past today, normalised by the lenient Calendar. Today
                    // 20-May-2024 (month 4) sets month 16, giving 20-May-2025 as the latest start
                    // date.
                    c3.set(startYear, startMonth + 12, startDay);
                    startDateMax.setMaxDate(c3.getTimeInMillis());
                    return fromDatePicker;
                } catch (Exception e) {
                    return new DatePickerDialog(getActivity(), startDateListener, startYear, startMonth, startDay);
                }
        }

        // Ids outside 1 to 13 reach here.
        return null;
    }

    /*
    * Date and Time Listener
     */
    private DatePickerDialog.OnDateSetListener visitDateListener
            = new DatePickerDialog.OnDateSetListener() {

        // the callback received when the user "sets" the date in the dialog
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Records the chosen date (month zero-based from the picker), writes it as
            // "dd-MMM-yyyy" without a trailing space, and pulls the departure date forward when it
            // would fall before the visit.
            visitYear = year;
            visitMonth = month;
            visitDay = day;

            // getMonthName is given a one-based month. The name it returns must be one that
            // English "MMM" parses, because every later parse of this text uses that pattern.
            monthName = CommonString.getMonthName(visitMonth + 1);

            String formattedVisitDay = pad(visitDay);
            // Years are at least ten, so pad returns them unchanged; only the day gets a leading
            // zero, e.g. 7 becomes "07".
            String formattedVisitYear = pad(visitYear);
            String visitString = formattedVisitDay + "-" + monthName + "-" + formattedVisitYear;
            visitDateInput.setText(visitString);

            String departureDateString = departureDateInput.getText().toString();
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
            Date visitDate = null;
            Date departureDate = null;
            try {
                visitDate = dateFormat.parse(visitString);
                departureDate = dateFormat.parse(departureDateString);
                // Example: departure text 05-Mar-2024 and a new visit of 07-Mar-2024 move the
                // departure text to 07-Mar-2024. A departure text that fails to parse is only
                // logged and left as it is.
                if (visitDate.after(departureDate)) {
                    departureDateInput.setText(visitString);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    };

    private DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {

        // the callback received when the user "sets" the date in the dialog
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {

            // Writes the chosen end date into the shared end fields and the end input, followed by
            // a trailing space; submitForm converts it with toServerDate.
            endYear = year;
            endMonth = month;
            endDay = day;

            monthName = CommonString.getMonthName(endMonth + 1);

            String formattedEndDay = pad(endDay);
            String formattedEndYear = pad(endYear);
            endDateInput.setText(formattedEndDay + "-" + monthName + "-" + formattedEndYear + " ");

        }
    };

    private DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {

        // the callback received when the user "sets" the date in the dialog
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {

            // The start fields written here become the minimum of the end-date picker the next
            // time it opens.
            startYear = year;
            startMonth = month;
            startDay = day;

            monthName = CommonString.getMonthName(startMonth + 1);

            String formattedStartDay = pad(startDay);
            String formattedStartYear = pad(startYear);
            startDateInput.setText(formattedStartDay + "-" + monthName + "-" + formattedStartYear + " ");

        }
    };
    private TimePickerDialog.OnTimeSetListener visitTimeListener = new TimePickerDialog.OnTimeSetListener() {

        // the callback received when the user "sets" the time in the dialog
        @Override
        public void onTimeSet(TimePicker view, int hour, int min) {
            // Converts the picker's 0 to 23 hour to the 12-hour text the input holds: 14:05
            // becomes "02:05:00 PM", 12:30 becomes "12:30:00 PM" and 09:15 becomes "09:15:00 AM".
            // Seconds are always zero.
            String am_pm = "";
            timeHour = hour;
            timeMinute = min;
            timeSecond = 0;

            if (timeHour > 12) {
                timeHour = timeHour - 12;
                am_pm = " PM";

            } else if (timeHour == 12) {
                am_pm = " PM";

            } else {
                am_pm = " AM";

            }

            String formattedTimeHour = pad(timeHour);
            String formattedTimeMinute = pad(timeMinute);
            String formattedTimeSecond = pad(timeSecond);

            visitTimeInput.setText(formattedTimeHour + ":" + formattedTimeMinute + ":" + formattedTimeSecond + am_pm);

            // After the visit time is written, the combined visit and departure values are
            // compared. If the visit now falls after the departure, only the departure time text
            // is set to the visit time; the departure date is left alone.
            String visitDateString = visitDateInput.getText().toString();
            String visitTimeString = visitTimeInput.getText().toString();
            String departureDateString = departureDateInput.getText().toString();
            String departureTimeString = departureTimeInput.getText().toString();

            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a", Locale.ENGLISH);
            Date visitDate = null;
            Date departureDate = null;

            try {
                visitDate = dateFormat.parse(visitDateString + " " + visitTimeString);
                departureDate = dateFormat.parse(departureDateString + " " + departureTimeString);
                // Example on one day: departure 10:00:00 AM and a new visit of 11:30:00 AM move
                // the departure time to 11:30:00 AM. A parse failure is only logged.
                if (visitDate.after(departureDate)) {
                    departureTimeInput.setText(visitTimeString);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Writes 24-hour "HH:mm:ss" text with zero seconds into the Sunday time, e.g. 7:05 gives
     * "07:05:00", and leaves the shared time fields at that value. The other weekday listeners do
     * the same for their own day.
     */
    private TimePickerDialog.OnTimeSetListener sundayTimeListener = new TimePickerDialog.OnTimeSetListener() {

        // the callback received when the user "sets" the time in the dialog
        @Override
        public void onTimeSet(TimePicker view, int hour, int min) {

            timeHour = hour;
            timeMinute = min;
            timeSecond = 0;

            String formattedTimeHour = pad(timeHour);
            String formattedTimeMinute = pad(timeMinute);
            String formattedTimeSecond = pad(timeSecond);

            sundayTimeText.setText(formattedTimeHour + ":" + formattedTimeMinute + ":" + formattedTimeSecond);

        }
    };
    /**
     * Same 24-hour formatting as the Sunday listener, written to the Monday time text.
     */
    private TimePickerDialog.OnTimeSetListener mondayTimeListener = new TimePickerDialog.OnTimeSetListener() {

        // the callback received when the user "sets" the time in the dialog
        @Override
        public void onTimeSet(TimePicker view, int hour, int min) {

            timeHour = hour;
            timeMinute = min;
            timeSecond = 0;

            String formattedTimeHour = pad(timeHour);
            String formattedTimeMinute = pad(timeMinute);
            String formattedTimeSecond = pad(timeSecond);

            mondayTimeText.setText(formattedTimeHour + ":" + formattedTimeMinute + ":" + formattedTimeSecond);

        }
    };
    /**
     * Same 24-hour formatting as the Sunday listener, written to the Tuesday time text.
     */
    private TimePickerDialog.OnTimeSetListener tuesdayTimeListener = new TimePickerDialog.OnTimeSetListener() {

        // the callback received when the user "sets" the time in the dialog
        @Override
        public void onTimeSet(TimePicker view, int hour, int min) {
            timeHour = hour;
            timeMinute = min;
            timeSecond = 0;

            String formattedTimeHour = pad(timeHour);
            String formattedTimeMinute = pad(timeMinute);
            String formattedTimeSecond = pad(timeSecond);

            tuesdayTimeText.setText(formattedTimeHour + ":" + formattedTimeMinute + ":" + formattedTimeSecond);

        }
    };
    /**
     * Same 24-hour formatting as the Sunday listener, written to the Wednesday time text.
     */
    private TimePickerDialog.OnTimeSetListener wednesdayTimeListener = new TimePickerDialog.OnTimeSetListener() {

        // the callback received when the user "sets" the time in the dialog
        @Override
        public void onTimeSet(TimePicker view, int hour, int min) {

            timeHour = hour;
            timeMinute = min;
            timeSecond = 0;

            String formattedTimeHour = pad(timeHour);
            String formattedTimeMinute = pad(timeMinute);
            String formattedTimeSecond = pad(timeSecond);

            wednesdayTimeText.setText(formattedTimeHour + ":" + formattedTimeMinute + ":" + formattedTimeSecond);

        }
    };
    /**
     * Same 24-hour formatting as the Sunday listener, written to the Thursday time text.
     */
    private TimePickerDialog.OnTimeSetListener thursdayTimeListener = new TimePickerDialog.OnTimeSetListener() {

        // the callback received when the user "sets" the time in the dialog
        @Override
        public void onTimeSet(TimePicker view, int hour, int min) {

            timeHour = hour;
            timeMinute = min;
            timeSecond = 0;

            String formattedTimeHour = pad(timeHour);
            String formattedTimeMinute = pad(timeMinute);
            String formattedTimeSecond = pad(timeSecond);

            thursdayTimeText.setText(formattedTimeHour + ":" + formattedTimeMinute + ":" + formattedTimeSecond);

        }
    };
    /**
     * Same 24-hour formatting as the Sunday listener, written to the Friday time text.
     */
    private TimePickerDialog.OnTimeSetListener fridayTimeListener = new TimePickerDialog.OnTimeSetListener() {

        // the callback received when the user "sets" the time in the dialog
        @Override
        public void onTimeSet(TimePicker view, int hour, int min) {

            timeHour = hour;
            timeMinute = min;
            timeSecond = 0;

            String formattedTimeHour = pad(timeHour);
            String formattedTimeMinute = pad(timeMinute);
            String formattedTimeSecond = pad(timeSecond);

            fridayTimeText.setText(formattedTimeHour + ":" + formattedTimeMinute + ":" + formattedTimeSecond);

        }
    };
    /**
     * Same 24-hour formatting as the Sunday listener, written to the Saturday time text.
     */
    private TimePickerDialog.OnTimeSetListener saturdayTimeListener = new TimePickerDialog.OnTimeSetListener() {

        // the callback received when the user "sets" the time in the dialog
        @Override
        public void onTimeSet(TimePicker view, int hour, int min) {

            timeHour = hour;
            timeMinute = min;
            timeSecond = 0;

            String formattedTimeHour = pad(timeHour);
            String formattedTimeMinute = pad(timeMinute);
            String formattedTimeSecond = pad(timeSecond);

            saturdayTimeText.setText(formattedTimeHour + ":" + formattedTimeMinute + ":" + formattedTimeSecond);

        }
    };

    /* Departure Date */
    private DatePickerDialog.OnDateSetListener departureDateListener
            = new DatePickerDialog.OnDateSetListener() {
        // the callback received when the user "sets" the date in the dialog
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {

            // A departure date goes into the same end fields as the regular-visit end date, so
            // after this runs the end-date picker opens at the departure date.
            endYear = year;
            endMonth = month;
            endDay = day;

            monthName = CommonString.getMonthName(endMonth + 1);

            String formattedDepartureDay = pad(endDay);
            String formattedDepartureYear = pad(endYear);
            String departureString = formattedDepartureDay + "-" + monthName + "-" + formattedDepartureYear;
            departureDateInput.setText(departureString);

            String visitDateString = visitDateInput.getText().toString();
            String visitTimeString = visitTimeInput.getText().toString();
            String departureDateString = departureDateInput.getText().toString();
            String departureTimeString = departureTimeInput.getText().toString();

            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a", Locale.ENGLISH);
            Date visitDate = null;
            Date departureDate = null;

            try {
                visitDate = dateFormat.parse(visitDateString + " " + visitTimeString);
                departureDate = dateFormat.parse(departureDateString + " " + departureTimeString);
                // A departure before the visit only raises a short toast here and the chosen text
                // stays. submitForm later rejects it by setting timeValid to false.
                if (visitDate.after(departureDate)) {
                    Toast.makeText(getActivity(), "Error!", Toast.LENGTH_SHORT).show();
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
    };

    /* Departure Time */
    private TimePickerDialog.OnTimeSetListener departureTimeListener = new TimePickerDialog.OnTimeSetListener() {
        // the callback received when the user "sets" the time in the dialog
        @Override
        public void onTimeSet(TimePicker view, int hour, int min) {
            // Same 12-hour conversion as the visit-time listener, e.g. 18:45 becomes "06:45:00
            // PM", written into the departure time.
            String am_pm = "";

            timeHour = hour;
            timeMinute = min;
            timeSecond = 0;

            if (timeHour > 12) {
                timeHour = timeHour - 12;
                am_pm = " PM";

            } else if (timeHour == 12) {
                am_pm = " PM";

            } else {
                am_pm = " AM";

            }

            String formattedDepartureTimeHour = pad(timeHour);
            String formattedDepartureTimeMinute = pad(timeMinute);
            String formattedDepartureTimeSecond = pad(timeSecond);

            departureTimeInput.setText(formattedDepartureTimeHour + ":" + formattedDepartureTimeMinute + ":" + formattedDepartureTimeSecond + am_pm);

            String visitDateString = visitDateInput.getText().toString();
            String visitTimeString = visitTimeInput.getText().toString();
            String departureDateString = departureDateInput.getText().toString();
            String departureTimeString = departureTimeInput.getText().toString();

            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a", Locale.ENGLISH);
            Date visitDate = null;
            Date departureDate = null;

            try {
                visitDate = dateFormat.parse(visitDateString + " " + visitTimeString);
                departureDate = dateFormat.parse(departureDateString + " " + departureTimeString);
                // As with the date, an earlier departure only shows a toast; the check that blocks
                // the next step is in submitForm.
                if (visitDate.after(departureDate)) {
                    Toast.makeText(getActivity(), "Error!", Toast.LENGTH_SHORT).show();
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }


        }
    };


    /*
* Setup Custom Spinner Class
*/
    public void setupVisitTypeSpinner() {
        // The order here must match the switch below: 0 one-time, 1 multiple in and out, 2
        // regular.
        visitTypeOptions = new String[3];
        visitTypeOptions[0] = getResources().getString(R.string.txt_one_time);
        visitTypeOptions[1] = getResources().getString(R.string.txt_multiple_inout);
        visitTypeOptions[2] = getResources().getString(R.string.txt_recurring);

        visitTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> spinner, View container,
                                       int position, long id) {

                // Android spinners report their initial position once laid out, so visitType
                // starts as "ONE" without any user action.
                switch (position) {
                    case 0:
                        visitType = "ONE";
                        checkInTypeSpinner.setEnabled(true);
                        regularVisitLayout.setVisibility(View.GONE);
                        visitDateTimeLayout.setVisibility(View.VISIBLE);
                        break;

                    // Multiple visits force the individual check-in entry and lock that spinner;
                    // setSelection(1) makes the check-in listener record "INDIVIDUAL". The return
                    // skips the shared line at the end, so the departure row stays visible.
                    case 1:
                        visitType = "MULTIPLE";
                        checkInTypeSpinner.setSelection(1);
                        checkInTypeSpinner.setEnabled(false);
                        regularVisitLayout.setVisibility(View.GONE);
                        visitDateTimeLayout.setVisibility(View.VISIBLE);
                        departureDateTimeLayout.setVisibility(View.VISIBLE);
                        return;

                    // Regular visits also lock check-in to individual and swap the visit date and
                    // time for the weekly schedule, then reach the shared line that hides the
                    // departure row.
                    case 2:
                        visitType = "REGULAR";
                        checkInTypeSpinner.setSelection(1);
                        checkInTypeSpinner.setEnabled(false);
                        regularVisitLayout.setVisibility(View.VISIBLE);
                        visitDateTimeLayout.setVisibility(View.GONE);
                        break;

                    default:
                        return;
                }
                // Reached only from the one-time and regular cases.
                departureDateTimeLayout.setVisibility(View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                getActivity(),
                R.layout.spinner_with_front_change,
                visitTypeOptions) {

        };

        // The closed spinner uses the app's own row layout, while the open list uses the
        // platform's standard drop-down rows.
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // set the adapter for the spinner
        visitTypeSpinner.setAdapter(dataAdapter);

    }

    public void setupCheckInTypeSpinner() {
        // Position 0 is a "select" hint that the drop-down hides; submitForm treats it as no
        // choice.
        checkInTypeOptions = new String[3];
        checkInTypeOptions[0] = getResources().getString(R.string.txt_select_type);
        checkInTypeOptions[1] = getResources().getString(R.string.txt_individual);
        checkInTypeOptions[2] = getResources().getString(R.string.txt_group);

        checkInTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> spinner, View container,
                                       int position, long id) {

                // Position 0 leaves checkInType as it was, which is null before any choice.
                switch (position) {
                    case 1:
                        checkInType = "INDIVIDUAL";
                        break;
                    case 2:
                        checkInType = "GROUP";
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                getActivity(),
                R.layout.spinner_with_front_change,
                checkInTypeOptions) {
            // hides the "select" hint row in the drop-down
            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup container) {
                View v = null;

                // The hint row comes back as a zero-height TextView set to GONE, so it cannot be
                // picked from the list. null is passed instead of convertView so that this hidden
                // view is never recycled into a real row.
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    v = tv;
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                } else {
                    v = super.getDropDownView(position, null, container);
                }

                container.setVerticalScrollBarEnabled(false);
                return v;
            }
        };

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // set the adapter for the spinner
        checkInTypeSpinner.setAdapter(dataAdapter);
    }

    public void setupPurposeSpinner() {
        // Positions: 0 hint, 1 contractor, 2 family, 3 friend, 4 open house, 5 other.
        purposeOptions = new String[6];
        purposeOptions[0] = getResources().getString(R.string.txt_select_type);
        purposeOptions[1] = getResources().getString(R.string.txt_contractor);
        purposeOptions[2] = getResources().getString(R.string.txt_family);
        purposeOptions[3] = getResources().getString(R.string.txt_friend);
        purposeOptions[4] = getResources().getString(R.string.txt_open_house_party);
        purposeOptions[5] = getResources().getString(R.string.txt_other);

        purposeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> spinner, View container,
                                       int position, long id) {


                switch (position) {
                    // Contractor leaves purposeOfVisit to the sub-purpose spinner, which
                    // populateSubPurposes fills for position 1.
                    case 1:
                        otherSubPurposeInput.setVisibility(View.GONE);
                        break;
                    case 2:
                        purposeOfVisit = "FAMILY";
                        otherSubPurposeInput.setVisibility(View.GONE);
                        break;
                    case 3:
                        purposeOfVisit = "FRIEND";
                        otherSubPurposeInput.setVisibility(View.GONE);
                        break;
                    case 4:
                        purposeOfVisit = "OPEN HOUSE";
                        otherSubPurposeInput.setVisibility(View.GONE);
                        break;
                    // "Other" shows the free-text input; submitForm then copies its text into
                    // purposeOfVisit.
                    case 5:
                        otherSubPurposeInput.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }

                // Runs for every position, so choosing anything but contractor empties and hides
                // the sub-purpose list.
                populateSubPurposes(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                getActivity(),
                R.layout.spinner_with_front_change,
                purposeOptions) {
            // hides the "select" hint row in the drop-down
            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup container) {
                View v = null;

                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    v = tv;
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                } else {
                    v = super.getDropDownView(position, null, container);
                }

                container.setVerticalScrollBarEnabled(false);
                return v;
            }
        };

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // set the adapter for the spinner
        purposeSpinner.setAdapter(dataAdapter);
    }

    /**
     * Rebuilds the sub-purpose options, listener and adapter on each purpose change. Position 1
     * gives five trade entries and shows the row; anything else gives an empty list and INVISIBLE,
     * which keeps the row's space in the layout.
     */
    public void populateSubPurposes(int position) {

        if (position == 1) {
            subPurposeOptions = new String[5];
            subPurposeOptions[0] = getResources().getString(R.string.txt_carpenter);
            subPurposeOptions[1] = getResources().getString(R.string.txt_gas);
            subPurposeOptions[2] = getResources().getString(R.string.txt_tutor);
            subPurposeOptions[3] = getResources().getString(R.string.txt_wiringman);
            subPurposeOptions[4] = getResources().getString(R.string.txt_other);
            subPurposeLayout.setVisibility(View.VISIBLE);
        } else {
            subPurposeOptions = new String[0];
            subPurposeLayout.setVisibility(View.INVISIBLE);
        }

        subPurposeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> spinner, View container,
                                       int position, long id) {


                // Positions 0 to 3 set a trade code and hide the free text. The last entry,
                // "other", shows the free-text input, whose text replaces purposeOfVisit on
                // submit.
                switch (position) {
                    case 0:
                        purposeOfVisit = "CARPENTER";
                        otherSubPurposeInput.setVisibility(View.GONE);
                        break;
                    case 1:
                        purposeOfVisit = "GAS";
                        otherSubPurposeInput.setVisibility(View.GONE);
                        break;
                    case 2:
                        purposeOfVisit = "TUTOR";
                        otherSubPurposeInput.setVisibility(View.GONE);
                        break;
                    case 3:
                        purposeOfVisit = "WIRINGMAN";
                        otherSubPurposeInput.setVisibility(View.GONE);
                        break;
                    default:
                        otherSubPurposeInput.setVisibility(View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                getActivity(),
                R.layout.spinner_with_front_change,
                subPurposeOptions) {

        };

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // set the adapter for the spinner
        subPurposeSpinner.setAdapter(dataAdapter);
    }

    /**
     * Brings checkInBy and the vehicle group into line with whichever radio the layout starts
     * checked, then follows later changes by radio id. With neither radio checked, checkInBy stays
     * null until the user picks one.
     */
    public void setupCheckInByGroup() {
        if (radioVehicle.isChecked()) {
            vehicleGroupLayout.setVisibility(View.VISIBLE);
            checkInBy = "Y";
        } else if (radioWalkIn.isChecked()) {
            vehicleGroupLayout.setVisibility(View.GONE);
            checkInBy = "N";
        }

        checkInByGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radio_vehicle:
                        vehicleGroupLayout.setVisibility(View.VISIBLE);
                        checkInBy = "Y";
                        break;
                    case R.id.radio_walk_in:
                        vehicleGroupLayout.setVisibility(View.GONE);
                        checkInBy = "N";
                        break;
                }
            }
        });
    }

    /*
    * End Setup Custom Spinner Class
    */

    // customized timepicker for max and min time
    public class RangeTimePickerDialog extends TimePickerDialog {

        /**
         * -1 means no lower bound, since the picker never reports an hour below 0; setMinTime
         * replaces it.
         */
        private int minHour = -1;
        private int minMinute = -1;

        /**
         * 25 lies above any hour the picker reports (0 to 23), so the upper-bound test never
         * rejects a time.
         */
        private int maxHour = 25;
        private int maxMinute = 25;

        /**
         * Last accepted time; a pick outside the range snaps back to it.
         */
        private int currentHour = 0;
        private int currentMinute = 0;

        /**
         * Reused calendar plus a short time format in the default locale, for the title.
         */
        private Calendar calendar = Calendar.getInstance();
        private DateFormat dateFormat;

        public RangeTimePickerDialog(Context context, OnTimeSetListener callBack,
                                     int hourOfDay, int minute, boolean is24HourView) {
            super(context, callBack, hourOfDay, minute, is24HourView);
            currentHour = hourOfDay;
            currentMinute = minute;

            dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

            // listen to the inner picker so out-of-range times can be reset
            try {
                // Reads the private mTimePicker field of TimePickerDialog by reflection and
                // registers this dialog, which already implements the change-listener interface,
                // as its listener, so onTimeChanged sees every scroll. If the field cannot be
                // found or read, the exception is swallowed and the dialog acts as a plain
                // TimePickerDialog without range checks.
                Class<?> superclass = getClass().getSuperclass();
                Field mTimePickerField = superclass.getDeclaredField("mTimePicker");
                mTimePickerField.setAccessible(true);
                TimePicker mTimePicker = (TimePicker) mTimePickerField.get(this);
                mTimePicker.setOnTimeChangedListener(this);
            } catch (NoSuchFieldException e) {
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            }
        }

        /**
         * Sets hour and minute on the reused calendar and shows them as the title, e.g. "9:35 AM"
         * in a US English locale.
         */
        private void updateTitle(TimePicker timePicker, int hourOfDay, int minute) {

            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);

            this.setTitle(dateFormat.format(calendar.getTime()));

        }

        /**
         * Sets the lower bound only. createDialog case 12 calls it when the departure and visit
         * dates match.
         */
        public void setMinTime(int hour, int minute) {
            minHour = hour;
            minMinute = minute;
        }

        /**
         * Compares the new time with the bounds, hour first and then minute. With a minimum of
         * 09:30, 09:20 is refused and the picker is reset to the last accepted time, while 09:45
         * or 10:05 is accepted. In both cases the title shows the time that is kept.
         */
        @Override
        public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {

            //validate the selected time
            boolean validTime = true;
            if (hourOfDay < minHour) {
                validTime = false;
            } else if (hourOfDay == minHour && minute < minMinute) {
                validTime = false;
            }
            if (hourOfDay > maxHour) {
                validTime = false;
            } else if (hourOfDay == maxHour && minute > maxMinute) {
                validTime = false;
            }

            if (validTime) {
                currentHour = hourOfDay;
                currentMinute = minute;
            }

            updateTime(currentHour, currentMinute);
            updateTitle(timePicker, currentHour, currentMinute);
        }

    }

    /**
     * Fills visit and departure with the same current date and time, so a new form starts with
     * departure equal to visit. It also seeds each weekday's time text and sets the shared end
     * fields to today for the picker fallbacks.
     */
    public void initDateTimeFields() {
        // Get current date by calender
        final Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, 0);

        // Today's date goes into the end fields, which the date pickers use as their starting or
        // fallback date.
        endYear = c.get(Calendar.YEAR);
        endMonth = c.get(Calendar.MONTH);
        endDay = c.get(Calendar.DAY_OF_MONTH);

        // Get current time by calender
        timeHour = c.get(Calendar.HOUR_OF_DAY);
        // Seconds come from the clock here, unlike in the listeners: 15:07:42 shows as "03:07:42
        // PM".
        timeMinute = c.get(Calendar.MINUTE);
        timeSecond = c.get(Calendar.SECOND);

        // Show current date
        monthName = CommonString.getMonthName(endMonth + 1);

        //Change the 24 Hours Format into 12 Hours
        String am_pm = "";
        String formattedVisitDay = pad(endDay);
        String formattedVisitYear = pad(endYear);
        // This text ends with a space, like the start and end listeners' text and unlike the visit
        // and departure listeners' text.
        visitDateInput.setText(formattedVisitDay + "-"
                + monthName + "-" + formattedVisitYear + " ");

        // Same 12-hour conversion as the time listeners, applied to timeHour in place so the
        // shared field keeps the 12-hour value.
        if (timeHour > 12) {
            timeHour = timeHour - 12;
            am_pm = " PM";

        } else if (timeHour == 12) {
            am_pm = " PM";

        } else {
            am_pm = " AM";
        }

        // Show current time
        String formattedTimeHour = pad(timeHour);
        String formattedTimeMinute = pad(timeMinute);
        String formattedTimeSecond = pad(timeSecond);
        visitTimeInput.setText(formattedTimeHour + ":" + formattedTimeMinute + ":" + formattedTimeSecond + am_pm);

        // Show current date
        departureDateInput.setText(formattedVisitDay + "-"
                + monthName + "-" + formattedVisitYear + " ");
        // Show current time
        departureTimeInput.setText(formattedTimeHour + ":" + formattedTimeMinute + ":" + formattedTimeSecond + am_pm);

        // Show current time
        sundayTimeText.setText(formattedTimeHour + ":" + formattedTimeMinute + ":" + formattedTimeSecond);
        mondayTimeText.setText(formattedTimeHour + ":" + formattedTimeMinute + ":" + formattedTimeSecond);
        tuesdayTimeText.setText(formattedTimeHour + ":" + formattedTimeMinute + ":" + formattedTimeSecond);
        wednesdayTimeText.setText(formattedTimeHour + ":" + formattedTimeMinute + ":" + formattedTimeSecond);
        thursdayTimeText.setText(formattedTimeHour + ":" + formattedTimeMinute + ":" + formattedTimeSecond);
        fridayTimeText.setText(formattedTimeHour + ":" + formattedTimeMinute + ":" + formattedTimeSecond);
        saturdayTimeText.setText(formattedTimeHour + ":" + formattedTimeMinute + ":" + formattedTimeSecond);
    }

    // pads values below 10 with a leading zero
    private static String pad(int value) {
        // Adds a leading zero below ten: 7 gives "07", 12 gives "12". It is called only with days,
        // years, hours, minutes and seconds, which are never negative.
        String toStr = "";

        if (value >= 10)
            toStr = String.valueOf(value);

        else
            toStr = "0" + String.valueOf(value);

        return toStr;
    }

    // format day from picker format to server format
    public static String toServerDate(String datePickerFormattedDate) {
        // Example: "05-Mar-2024 " becomes "2024-03-05". DateFormat.parse(String) stops at the end
        // of the pattern, so a trailing space is ignored. Text that does not parse, empty text
        // included, returns null, which submitForm reports as a required field.
        SimpleDateFormat datePickerFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
        SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        String serverFormattedDate = null;
        try {
            serverFormattedDate = serverFormat.format(datePickerFormat.parse(datePickerFormattedDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return serverFormattedDate;
    }

    // format time from picker format (12 hours) to server format (24 hours)
    public static String toServerTime(String datePickerFormattedTime) {
        // Examples: "02:05:00 PM" becomes "14:05:00" and "12:30:00 AM" becomes "00:30:00". Text
        // that does not parse returns null.
        SimpleDateFormat datePickerFormat = new SimpleDateFormat("hh:mm:ss a", Locale.ENGLISH);
        SimpleDateFormat serverFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        String serverFormattedTime = null;
        try {
            if (datePickerFormattedTime != "null") {
                serverFormattedTime = serverFormat.format(datePickerFormat.parse(datePickerFormattedTime));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return serverFormattedTime;
    }

    /**
     * Sets "Y" and copies the time text for each checked day. Unchecked days keep the values they
     * already have, which are "N" and "" on a fresh form.
     */
    public void collectRecurringDays() {

        if (sundayCheck.isChecked()) {
            recurringSunday = "Y";
            recurringSundayTime = sundayTimeText.getText().toString();
            sundayCheck.getText().toString();
        }
        if (mondayCheck.isChecked()) {
            recurringMonday = "Y";
            recurringMondayTime = mondayTimeText.getText().toString();
            mondayCheck.getText().toString();
        }
        if (tuesdayCheck.isChecked()) {
            recurringTuesday = "Y";
            recurringTuesdayTime = tuesdayTimeText.getText().toString();
            tuesdayCheck.getText().toString();
        }
        if (wednesdayCheck.isChecked()) {
            recurringWednesday = "Y";
            recurringWednesdayTime = wednesdayTimeText.getText().toString();
            wednesdayCheck.getText().toString();
        }
        if (thursdayCheck.isChecked()) {
            recurringThursday = "Y";
            recurringThursdayTime = thursdayTimeText.getText().toString();
            thursdayCheck.getText().toString();
        }
        if (fridayCheck.isChecked()) {
            recurringFriday = "Y";
            recurringFridayTime = fridayTimeText.getText().toString();
            fridayCheck.getText().toString();
        }
        if (saturdayCheck.isChecked()) {
            recurringSaturday = "Y";
            recurringSaturdayTime = saturdayTimeText.getText().toString();
            saturdayCheck.getText().toString();
        }

    }

    /**
     * Only the "Submit" action does anything. The checks run in a fixed order and each failure
     * overwrites focusView, so the last failure takes focus. Empty required inputs (cancel) win
     * over missing choices (selectionMissing), which win over the date and time check. The next
     * step opens only when all three pass.
     */
    public void submitForm(String action) {
        if (action.equals("Submit")) {

            // Clears earlier error marks so only this round's failures show.
            otherSubPurposeInput.setError(null);
            vehicleNoInput.setError(null);

            startDateInput.setError(null);

            endDateInput.setError(null);

            String error;
            View focusView;

            // a missing choice shows a toast, an empty field only takes the focus
            boolean selectionMissing;
            boolean cancel = false;

            // Multiple and regular visits lock this spinner to position 1, so this check can fail
            // only for one-time visits.
            if (checkInTypeSpinner.getSelectedItemPosition() == 0) {
                focusView = checkInTypeSpinner;
                selectionMissing = true;
            } else {
                focusView = null;
                selectionMissing = false;
            }

            if (purposeSpinner.getSelectedItemPosition() == 0) {
                focusView = purposeSpinner;
                selectionMissing = true;
            }

            // The vehicle number is required only while both rows show: the vehicle group
            // (check-in by vehicle) and the number row (company setting "1" or a favourite
            // visitor). Walk-in clears vehicleType, so no type is sent.
            if (vehicleGroupLayout.getVisibility() == View.VISIBLE) {
                if (vehicleNoLayout.getVisibility() == View.VISIBLE) {
                    vehicleNo = vehicleNoInput.getText().toString();

                    if (TextUtils.isEmpty(vehicleNo)) {
                        vehicleNoInput.setError(getString(R.string.error_field_required));
                        focusView = vehicleNoInput;
                        cancel = true;
                    }
                }
            } else {
                vehicleType = "";
            }

            // The free text overrides any code from the spinners; empty text is flagged as
            // required.
            if (otherSubPurposeInput.getVisibility() == View.VISIBLE) {
                otherPurpose = otherSubPurposeInput.getText().toString();
                purposeOfVisit = otherPurpose;
                if (TextUtils.isEmpty(purposeOfVisit)) {
                    otherSubPurposeInput.setError(getString(R.string.error_field_required));
                    focusView = otherSubPurposeInput;
                    cancel = true;
                }
            }

            // Regular visits have no visit-time check, so timeValid is reset to true here. Start
            // and end dates are converted to "yyyy-MM-dd", and a null from a failed conversion
            // counts as missing.
            if (regularVisitLayout.getVisibility() == View.VISIBLE) {
                timeValid = true;
                collectRecurringDays();
                startDate = startDateInput.getText().toString();
                startDate = toServerDate(startDate);
                if (TextUtils.isEmpty(startDate)) {
                    startDateInput.setError(getString(R.string.error_field_required));
                    focusView = startDateInput;
                    cancel = true;
                }
                endDate = endDateInput.getText().toString();
                endDate = toServerDate(endDate);
                if (TextUtils.isEmpty(endDate)) {
                    endDateInput.setError(getString(R.string.error_field_required));
                    focusView = endDateInput;
                    cancel = true;
                }
                // No weekday ticked counts as a missing choice: the schedule layout takes focus
                // and a toast is shown.
                if (!mondayCheck.isChecked() && !tuesdayCheck.isChecked() && !wednesdayCheck.isChecked() &&
                        !thursdayCheck.isChecked() && !fridayCheck.isChecked() && !saturdayCheck.isChecked() && !sundayCheck.isChecked()) {
                    focusView = regularVisitLayout;
                    selectionMissing = true;
                }
            }

            //Check if something wrong for the date and time
            if (visitDateTimeLayout.getVisibility() == View.VISIBLE) {
                // For one-time and multiple visits the visit must lie after the current time. Now
                // is formatted with the same pattern and parsed back, so the comparison is to the
                // second: now 10:00:30 AM and a visit at 10:00:00 AM on the same day make
                // timeValid false.
                visitDate = visitDateInput.getText().toString();
                visitTime = visitTimeInput.getText().toString();
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a", Locale.ENGLISH);

                // Get the current date and time
                String currentDateTimeStr = dateFormat.format(Calendar.getInstance().getTime());
                Date currentDateTime = null;
                Date visitDateTime = null;

                try {
                    String visitDateTimeStr = visitDate + " " + visitTime;
                    currentDateTime = dateFormat.parse(currentDateTimeStr);
                    visitDateTime = dateFormat.parse(visitDateTimeStr);
                } catch (ParseException e) {
                    // retry with the "a.m."/"p.m." markers some locales use
                    try {
                        visitTime = visitTime.replace("PM", "p.m.");
                        visitTime = visitTime.replace("AM", "a.m.");
                        String visitDateTimeStr = visitDate + " " + visitTime;
                        currentDateTime = dateFormat.parse(currentDateTimeStr);
                        visitDateTime = dateFormat.parse(visitDateTimeStr);
                    } catch (ParseException e1) {
                        e1.printStackTrace();
                    }
                }
                if (currentDateTime.after(visitDateTime)) {
                    timeValid = false;
                } else {
                    timeValid = true;
                }
                // The visit time is sent in 24-hour server form, e.g. "02:05:00 PM" becomes
                // "14:05:00".
                visitTime = toServerTime(visitTime);
            }

            // For multiple visits the visit must also be after now and no later than the
            // departure. Equal visit and departure pass, since only a visit strictly after the
            // departure fails.
            if (departureDateTimeLayout.getVisibility() == View.VISIBLE) {
                visitDate = visitDateInput.getText().toString();
                visitTime = visitTimeInput.getText().toString();
                departureDate = departureDateInput.getText().toString();
                departureTime = departureTimeInput.getText().toString();
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a", Locale.ENGLISH);
                Date currentDateTime = null;
                Date sdate = null;
                Date edate = null;

                // Get the current date and time
                String currentDateTimeStr = dateFormat.format(Calendar.getInstance().getTime());

                try {
                    String visitDateTimeStr = visitDate + " " + visitTime;
                    String departureDateTimeStr = departureDate + " " + departureTime;
                    sdate = dateFormat.parse(visitDateTimeStr);
                    edate = dateFormat.parse(departureDateTimeStr);
                    currentDateTime = dateFormat.parse(currentDateTimeStr);
                } catch (ParseException e) {
                    currentDateTime = null;
                    try {
                        visitTime = visitTime.replace("PM", "p.m.");
                        visitTime = visitTime.replace("AM", "a.m.");
                        String visitDateTimeStr = visitDate + " " + visitTime;
                        String departureDateTimeStr = departureDate + " " + departureTime;
                        sdate = dateFormat.parse(visitDateTimeStr);
                        edate = dateFormat.parse(departureDateTimeStr);
                        currentDateTime = dateFormat.parse(currentDateTimeStr);
                    } catch (ParseException e1) {
                        e1.printStackTrace();
                    }
                }
                if (sdate.after(currentDateTime) && !sdate.after(edate)) {
                    timeValid = true;
                } else {
                    timeValid = false;
                }
                // The departure time is sent in 24-hour server form, converted the same way as the
                // visit time.
                departureTime = toServerTime(departureTime);
            }

            // Required-field errors take priority: the field flagged last gets focus and shows its
            // error mark.
            if (cancel) {
                // There was an error; focus the first form field with an error.
                focusView.requestFocus();
            } else if (selectionMissing) {
                // requestFocusFromTouch lets views such as spinners and layouts take focus, where
                // a plain requestFocus may not.
                focusView.requestFocusFromTouch();
                error = getActivity().getResources().getString(R.string.error_field_required);
                Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
            } else {
                if (timeValid) {

                    // Everything the next step needs goes into its arguments. The visit target is
                    // copied unchanged from this fragment's own arguments, and the choices made
                    // here are added beside it.
                    Fragment navFragment = new PreRegistration3Fragment();

                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                    Bundle bundle = new Bundle();
                    bundle.putString("fragment_from", fragmentFrom);
                    bundle.putString("VISIT_PERSON_ID", visitPersonId);
                    bundle.putString("VISIT_PERSON_NAME", visitPersonName);
                    bundle.putString("VISIT_PERSON_EMAIL", visitPersonEmailText);
                    bundle.putString("VISIT_COMPANY_ID", visitCompanyId);
                    bundle.putString("VISIT_COMPANY_NAME", visitCompanyName);
                    bundle.putString("VISIT_UNIT_ID", visitUnitId);
                    bundle.putString("VISIT_UNIT_NO", visitUnitNo);
                    bundle.putString("VISIT_BLOCK", visitBlock);
                    bundle.putString("VISIT_LEVEL", visitLevel);
                    bundle.putString("VISIT_STREET", visitStreet);
                    bundle.putString("SETTING_PHOTO", vehiclePhoto);
                    bundle.putString("VISIT_TYPE", visitType);
                    bundle.putString("CHECK_IN_TYPE", checkInType);
                    bundle.putString("PURPOSE_VISIT", purposeOfVisit);
                    bundle.putString("CHECK_IN_BY", checkInBy);
                    bundle.putString("VEHICLE_TYPE", vehicleType);
                    bundle.putString("VEHICLE_NO", vehicleNo);
                    bundle.putString("VISIT_DATE", visitDate);
                    bundle.putString("VISIT_TIME", visitTime);
                    bundle.putString("DEPARTURE_DATE", departureDate);
                    bundle.putString("DEPARTURE_TIME", departureTime);

                    // The start and end dates and the weekly flags and times are added only for
                    // regular visits; other visit types send just the common keys.
                    if (visitType.equals("REGULAR")) {
                        bundle.putString("START_DATE", startDate);
                        bundle.putString("END_DATE", endDate);
                        bundle.putString("RECURRING_SUNDAY", recurringSunday);
                        bundle.putString("RECURRING_MONDAY", recurringMonday);
                        bundle.putString("RECURRING_TUESDAY", recurringTuesday);
                        bundle.putString("RECURRING_WEDNESDAY", recurringWednesday);
                        bundle.putString("RECURRING_THURSDAY", recurringThursday);
                        bundle.putString("RECURRING_FRIDAY", recurringFriday);
                        bundle.putString("RECURRING_SATURDAY", recurringSaturday);
                        bundle.putString("RECURRING_SUNDAY_TIME", recurringSundayTime);
                        bundle.putString("RECURRING_MONDAY_TIME", recurringMondayTime);
                        bundle.putString("RECURRING_TUESDAY_TIME", recurringTuesdayTime);
                        bundle.putString("RECURRING_WEDNESDAY_TIME", recurringWednesdayTime);
                        bundle.putString("RECURRING_THURSDAY_TIME", recurringThursdayTime);
                        bundle.putString("RECURRING_FRIDAY_TIME", recurringFridayTime);
                        bundle.putString("RECURRING_SATURDAY_TIME", recurringSaturdayTime);
                    }


                    // This form is hidden, not removed, and the next fragment is added on top
                    // under the back-stack name "VisitorPreRegistration". Going back pops that
                    // entry and shows this form again with its inputs intact.
                    navFragment.setArguments(bundle);
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.hide(this);
                    fragmentTransaction.addToBackStack("VisitorPreRegistration");
                    fragmentTransaction.add(R.id.frame_container, navFragment);
                    fragmentTransaction.commit();
                } else {
                    // A failed date or time check only shows a toast; all inputs stay as entered.
                    error = getResources().getString(R.string.txt_request_time_invalid);
                    Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    public void setupVehicleTypeSpinner() {
        // Four types and no hint row. Because the spinner reports its initial position,
        // vehicleType starts as "MOTORCYCLE".
        vehicleTypeOptions = new String[4];
        vehicleTypeOptions[0] = getResources().getString(R.string.txt_motorcycle);
        vehicleTypeOptions[1] = getResources().getString(R.string.txt_car);
        vehicleTypeOptions[2] = getResources().getString(R.string.txt_van);
        vehicleTypeOptions[3] = getResources().getString(R.string.txt_lorry);

        vehicleTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> spinner, View container,
                                       int position, long id) {


                switch (position) {
                    case 0:
                        vehicleType = "MOTORCYCLE";
                        break;
                    case 1:
                        vehicleType = "CAR";
                        break;
                    case 2:
                        vehicleType = "VAN";
                        break;
                    case 3:
                        vehicleType = "LORRY";
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                getActivity(),
                R.layout.spinner_with_front_change,
                vehicleTypeOptions) {

        };

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // set the adapter for the spinner
        vehicleTypeSpinner.setAdapter(dataAdapter);
    }

    /**
     * Shown from GetDynamicForm.onCancelled and not cancelable, so the user must choose: OK
     * retries fetchDynamicForm, and cancel pops the back stack.
     */
    private void showTimeoutDialog() {
        LayoutInflater inflater = null;
        View promptView = null;

        inflater = LayoutInflater.from(getActivity());
        promptView = inflater.inflate(R.layout.dialog_common_two_button, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setView(promptView);
        alertDialogBuilder.setCancelable(false);

        final LinearLayout dialog = (LinearLayout) promptView.findViewById(R.id.layout_root);
        Button btnNegative = (Button) promptView.findViewById(R.id.btn_negative);
        Button btnPositive = (Button) promptView.findViewById(R.id.btn_positive);
        TextView msg = (TextView) promptView.findViewById(R.id.tv_msg);

        ImageView icon = (ImageView) promptView.findViewById(R.id.img_icon);
        // Rounded backgrounds apply on API 21 and later. The transparent window background set
        // below lets the layout's own drawable show.
        if (Build.VERSION.SDK_INT >= 21) {
            dialog.setBackgroundResource(R.drawable.common_dialog);
            btnNegative.setBackgroundResource(R.drawable.common_dialog_button_left);
            btnPositive.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        // Texts and icon are set inside the try; a failure is logged and the dialog is still
        // shown.
        try {
            btnNegative.setText(getResources().getString(R.string.txt_action_cancel));
            btnPositive.setText(getResources().getString(R.string.txt_action_ok));
            msg.setText(getResources().getString(R.string.txt_request_time_out));
            icon.setImageResource(R.drawable.icn_dashboard_pruksa);

        } catch (Exception e) {
            Log.e("Pre-RegistrationForm", "" + e.getMessage());
        }

        timeoutDialog = alertDialogBuilder.create();
        timeoutDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        timeoutDialog.show();

        // retry loading the form
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                timeoutDialog.dismiss();
                fetchDynamicForm();
            }
        });

        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                timeoutDialog.dismiss();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Pops back to and including the first entry's id, which empties the back stack; it does
     * nothing when the stack is already empty.
     */
    private void clearBackStack() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            // pop everything up to and including the first entry
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Shows a login form in a non-cancelable dialog. A valid entry saves the user name and starts
     * login; cancel closes the dialog, and forgot password closes it and opens
     * ForgotPasswordActivity.
     */
    private void showLoginDialog() {
        final EditText email;
        final EditText password;

        /*
        * Login Dialog
        * */
        LayoutInflater inflater = null;
        View promptView = null;

        inflater = LayoutInflater.from(getActivity());
        promptView = inflater.inflate(R.layout.dialog_login_form, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(promptView);
        alertDialogBuilder.setCancelable(false);

        Button login = (Button) promptView.findViewById(R.id.btnLogin);
        Button cancel = (Button) promptView.findViewById(R.id.btn_cancel);
        email = (EditText) promptView.findViewById(R.id.txt_email);
        password = (EditText) promptView.findViewById(R.id.txt_password);
        Button forgotPassword = (Button) promptView.findViewById(R.id.btnForgot);
        final LinearLayout dialog = (LinearLayout) promptView.findViewById(R.id.layout_root);

        if (Build.VERSION.SDK_INT >= 21) {
            dialog.setBackgroundResource(R.drawable.common_dialog);
            login.setBackgroundResource(R.drawable.common_dialog_button_left);
            cancel.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        loginPrefs = getActivity().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        loginPrefsEditor = loginPrefs.edit();

        Boolean saveLogin = loginPrefs.getBoolean("saveLogin", false);

        // When saveLogin is set, the saved user name and any saved password are filled in.
        if (saveLogin == true) {
            email.setText(loginPrefs.getString("username", ""));
            password.setText(loginPrefs.getString("password", ""));
        }

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                email.setError(null);
                password.setError(null);

                String emailsend = email.getText().toString();
                String pwdsend = password.getText().toString();

                View focusView = null;
                boolean cancel = false;

                // Password is checked before email, so when both are empty the email field takes
                // focus.
                if (TextUtils.isEmpty(pwdsend)) {
                    password.setError(getString(R.string.error_field_required));
                    focusView = password;
                    cancel = true;
                }

                if (TextUtils.isEmpty(emailsend)) {
                    email.setError(getString(R.string.error_field_required));
                    focusView = email;
                    cancel = true;
                }

                if (cancel) {

                    focusView.requestFocus();
                } else {
                    // Remembers the user name and removes any stored password, committing
                    // synchronously before the request starts.
                    loginPrefsEditor.putBoolean("saveLogin", true);
                    loginPrefsEditor.putString("username", emailsend);
                    loginPrefsEditor.remove("password");
                    loginPrefsEditor.commit();

                    // login starts the request and progress dialog; the form closes right away,
                    // and the result arrives in RequestLoginTask.onPostExecute.
                    login(emailsend, pwdsend);

                    loginDialog.dismiss();
                }

            }
        });

        // The dialog is created after the login listener is set, but before any click can reach
        // it, so loginDialog is assigned when that listener dismisses it.
        loginDialog = alertDialogBuilder.create();
        loginDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        loginDialog.show();


        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                loginDialog.dismiss();
            }
        });

        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                loginDialog.dismiss();

                Intent i = new Intent(getActivity(), ForgotPasswordActivity.class);
                startActivity(i);

            }
        });
    }

    /**
     * Runs the login request off the main thread, copies the response into the fragment's login
     * fields, and chooses the next screen as an Intent in doInBackground. onPostExecute then
     * stores the session and hands that intent to getAccountSetting.
     */
    private class RequestLoginTask extends AsyncTask<Void, Void, Boolean> {

        private final String userName;
        private final String action;
        private final String password;
        private final String deviceModel;
        private final String deviceVersion;
        private final String appVersion;
        private Intent in = null;
        WebService webService = new WebService();

        RequestLoginTask(String action, String userName, String password, String deviceModel, String deviceVersion, String appVersion) {
            this.action = action;
            this.userName = userName;
            this.password = password;
            this.deviceModel = deviceModel;
            this.deviceVersion = deviceVersion;
            this.appVersion = appVersion;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Parameters go into the shared requestParams; the password is passed through
            // CommonUtilities.md5Hex before being added.
            requestParams.put("sAction", action);
            requestParams.put("sUserName", userName);
            requestParams.put("sPassword", CommonUtilities.md5Hex(password));
            requestParams.put("sDeviceModel", deviceModel);
            requestParams.put("sDeviceVersion", deviceVersion);
            requestParams.put("sAppVersion", appVersion);

            // Call the login API web service
            responseMap = webService.sendRequest(requestParams);
            // The response must contain "success". Boolean.parseBoolean treats anything but
            // "true", in any case, as failure.
            success = Boolean.parseBoolean(responseMap.get("success").toString());

            // the response carries the session token, so only the outcome is logged
            Log.d("RESPONSE", String.valueOf(success));

            if (success) {

                try {

                    dataArray = new JSONArray(responseMap.get("data").toString());

                    // Each element of data writes the same fields, so the last element decides the
                    // result.
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject dataObj = dataArray.getJSONObject(i);

                        sessionToken = dataObj.getString("TOKEN");
                        loginCount = dataObj.getInt("COUNT");
                        user = dataObj.getString("USER");
                        profile = dataObj.getString("PROFILE");

                        // The string "null" marks an absent user; otherwise USER is parsed as a
                        // JSON object and its fields copied. userName is qualified with the outer
                        // class because this task has its own userName field.
                        if (!user.equalsIgnoreCase("null")) {
                            JSONObject json = new JSONObject(user);
                            userId = json.getString("userId");
                            PreRegistration2Fragment.this.userName = json.getString("userName");
                            userGender = json.getString("userGender");
                            userIdentityNo = json.getString("userIdentityNo");
                            userPhoto = json.getString("userPhoto");
                            userLanguage = json.getString("userLanguage");
                        }

                        // Company, unit and role are read only when exactly one profile exists.
                        // Each key of that profile object is a role name whose value is JSON text
                        // with COMPANY and UNIT entries, either of which may be "null". With
                        // several keys, the last one read sets userRole.
                        if (!profile.equalsIgnoreCase("null")) {
                            JSONArray profileArray = new JSONArray(profile);
                            if (profileArray.length() == 1) {
                                for (int j = 0; j < profileArray.length(); j++) {

                                    JSONObject jsonObj = profileArray.getJSONObject(j);
                                    Iterator<String> itr = jsonObj.keys();

                                    while (itr.hasNext()) {
                                        userRole = itr.next();
                                        String jsonName = jsonObj.getString(userRole);

                                        JSONObject jsonObj2 = new JSONObject(jsonName);
                                        if (!jsonObj2.getString("COMPANY").equalsIgnoreCase("null")) {
                                            String company = jsonObj2.getString("COMPANY");
                                            JSONObject json2 = new JSONObject(company);
                                            companyId = json2.getString("companyId");
                                            cloudCompanyId = json2.getString("cloudCompanyId");
                                            companyType = json2.getString("companyType");
                                            companyName = json2.getString("companyName");
                                            companyLogo = json2.getString("companyLogo");
                                        }

                                        if (!jsonObj2.getString("UNIT").equalsIgnoreCase("null")) {
                                            String unitString = jsonObj2.getString("UNIT");
                                            JSONObject unitJson = new JSONObject(unitString);
                                            unitId = unitJson.getString("unitId");
                                            unit = unitJson.getString("unit");
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Redirect to intent
                    if (loginCount > 0) {

                        // One profile picks the home screen by role: resident roles, committee
                        // roles, security and visitor. A role outside these leaves in null, which
                        // onPostExecute reports as no neighbourhood assigned. More than one
                        // profile opens the profile chooser, marked as coming from this form.
                        if (loginCount == 1) {

                            switch (userRole) {
                                case "RESIDENTOWNER":
                                case "RESIDENT":
                                    in = new Intent(getActivity(), ResidenceHomeActivityBM.class);
                                    break;

                                case "OWNER":
                                case "STAFF":
                                    in = new Intent(getActivity(), CommitteeHomeActivityBM.class);
                                    break;

                                case "SECGUARDHS":
                                    in = new Intent(getActivity(), SecurityHomeActivityBM.class);
                                    break;

                                case "VISITOR":
                                    in = new Intent(getActivity(), VisitorMemberHomeActivityBM.class);
                                    break;
                            }
                        } else {

                            in = new Intent(getActivity(), ChooseLoginProfileActivityNew.class);
                            in.putExtra("FRAGMENT_FROM", "Pre-RegistrationForm");
                        }
                    }

                } catch (JSONException e) {
                    // A JSON error is only logged. success stays true, so onPostExecute runs its
                    // success path with whatever fields and intent were set before the error.
                    e.printStackTrace();
                    Log.d("Pre-RegistrationForm", "Fail to catch json data. ");
                }

            } else {
                // On failure the server's error text is kept for onPostExecute.
                errorMessage = responseMap.get("error").toString();
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Clears the running-task reference and the progress dialog before the result is
            // handled.
            loginTask = null;
            CommonUtilities.dismissProgressDialog();

            if (success) {

                if (action.equalsIgnoreCase(loginAction)) {

                    try {
                        // A null intent means no home screen was chosen and falls through to the
                        // no-neighbourhood message.
                        if (in != null) {

                            String languageToLoad;

                            // The server's language code is saved and mapped to a locale language:
                            // "SC" gives "zh", "MY" gives "ms", and any code not listed gives
                            // "th".
                            appPrefs.edit().putString("languageCode", userLanguage).commit();
                            if (userLanguage.equalsIgnoreCase("EN"))
                                languageToLoad = "en";

                            else if (userLanguage.equalsIgnoreCase("SP"))
                                languageToLoad = "es";

                            else if (userLanguage.equalsIgnoreCase("IN"))
                                languageToLoad = "in";

                            else if (userLanguage.equalsIgnoreCase("MY"))
                                languageToLoad = "ms";

                            else if (userLanguage.equalsIgnoreCase("SC"))
                                languageToLoad = "zh";

                            else if (userLanguage.equalsIgnoreCase("TC"))
                                languageToLoad = "za";

                            else if (userLanguage.equalsIgnoreCase("TH"))
                                languageToLoad = "th";

                            else if (userLanguage.equalsIgnoreCase("AR"))
                                languageToLoad = "ar";

                            else if (userLanguage.equalsIgnoreCase("VI"))
                                languageToLoad = "vi";

                            else if (userLanguage.equalsIgnoreCase("HI"))
                                languageToLoad = "hi";

                            else if (userLanguage.equalsIgnoreCase("TK"))
                                languageToLoad = "tr";

                            else if (userLanguage.equalsIgnoreCase("NE"))
                                languageToLoad = "ne";

                            else
                                languageToLoad = "th";

                            // setLocale changes the app resources before the next screen starts.
                            setLocale(languageToLoad);

                            if (loginCount > 0) {

                                // A single profile is saved as a full session, with companyId also
                                // used as sessionCompanyId. Several profiles are saved as a
                                // partial session with the token, user and profile data only.
                                if (loginCount == 1) {
                                    userType = "NEIGHBOUR";
                                    sessionCompanyId = companyId;

                                    sessionManager.saveFullLoginSession(sessionToken, userId, companyId, cloudCompanyId, userType, companyType, userRole,
                                            PreRegistration2Fragment.this.userName, userGender, userIdentityNo, companyName,
                                            sessionCompanyId, companyLogo, userPhoto, profile, String.valueOf(loginCount), unit, unitId, profileId);
                                    Log.d("Pre-RegistrationForm", "here2");
                                } else {
                                    Log.d("Pre-RegistrationForm", "here1");
                                    sessionManager.saveLoginSession(sessionToken, userId, PreRegistration2Fragment.this.userName, userGender,
                                            userIdentityNo, userPhoto, profile, String.valueOf(loginCount));
                                }
                            }

                            // The account-settings request starts the chosen intent when it
                            // finishes. The return skips the no-neighbourhood message below.
                            CommonUtilities.moduleSettingPending = false;
                            getAccountSetting(in);
                            return;
                        }

                        // Reached when no home intent was built, either because there was no
                        // profile or because the role is not handled.
                        String noNeighbourhood = getResources().getString(R.string.error_no_neighbourhood_assigned);
                        CommonUtilities.showMessageDialog(getActivity(), noNeighbourhood, false);

                    } catch (Exception e) {
                        Log.e("Pre-RegistrationForm", "ERROR:Undefine user type login." + e.getMessage());
                    }
                } else if (action.equalsIgnoreCase(loginAction)) {
                    alertManager.showMessageDialog(getActivity(),
                            getResources().getString(R.string.error_login), errorMessage, null);
                }
            } else {
                // On failure a generic invalid user name or password message is shown.
                errorMessage = responseMap.get("error").toString();
                String loginError = getResources().getString(R.string.error_invalid_username_password);

                CommonUtilities.showMessageDialog(getActivity(), loginError, false);
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation clears the same state as onPostExecute but shows no message.
            loginTask = null;
            CommonUtilities.dismissProgressDialog();

        }

    }

    /**
     * Loads the account's feature settings after login, saves them through accountSettingManager,
     * then starts the home intent and finishes the activity. Every setting defaults to "", so a
     * section that is missing or "null" is saved as an empty string.
     */
    private class GetAccountSettingTask extends AsyncTask<Void, Void, Void> {

        private final String action;
        private final String userToken;
        private final String accountType;
        WebService webService = new WebService();
        private String facilityAvailable = "";
        private String facilityRequireBooking = "";
        private String smartLockAvailable = "";
        private String epiCameraAvailable = "";
        private String ble2Available = "";
        private String block = "";
        private String iadvEnable = "";
        private String iadvSuspended = "";
        private String iadvSetting = "";
        private String popupFullscreen = "";
        private String bottomBanner = "";
        private String scrollerAdv = "";
        private String bleLiftAvailable = "";
        private String emergencyContact = "";
        private String panicEnable = "";
        private String panicLatitude = "";
        private String panicLongitude = "";
        private String panicRadius = "";
        private String systemRole = "";
        private String blockLevel = "";
        private String moduleSetting = "";
        private String defectReport = "";
        private String keyCollection = "";
        private String accounting = "";
        private final Intent in;
        private final String profileId;

        GetAccountSettingTask(String action, String userToken, String accountType, Intent in, String profileId) {
            this.action = action;
            this.userToken = userToken;
            this.accountType = accountType;
            this.in = in;
            this.profileId = profileId;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Sends the session token, the role as sType and the profile id through the shared
            // requestParams.
            requestParams.put("sAction", action);
            requestParams.put("sToken", userToken);
            requestParams.put("sType", accountType);
            requestParams.put("iProfileId", profileId);

            // Call the get account setting web service
            responseMap = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            if (success) {
                try {
                    // Identity comparison: getAccountSetting passes accountSettingAction itself,
                    // so this holds for that caller.
                    if (action == accountSettingAction) {
                        dataArray = new JSONArray(responseMap.get("data").toString());

                        // Get the event object from the array
                        JSONObject eventObj = dataArray.getJSONObject(0);
                        if (!eventObj.getString("FACILITY").equalsIgnoreCase("null")) {
                            String facility = eventObj.getString("FACILITY");
                            JSONArray facilityArray = new JSONArray(facility);
                            JSONObject facilityObj = facilityArray.getJSONObject(0);
                            facilityAvailable = facilityObj.getString("available");

                            facilityRequireBooking = facilityObj.getString("facilityRequireBooking");
                        }

                        if (!eventObj.getString("SMART_LOCK").equalsIgnoreCase("null")) {
                            String smartLock = eventObj.getString("SMART_LOCK");
                            JSONArray smartLockArray = new JSONArray(smartLock);
                            JSONObject smartLockObj = smartLockArray.getJSONObject(0);
                            smartLockAvailable = smartLockObj.getString("available");

                        }

                        if (!eventObj.getString("EPI_CAMERA").equalsIgnoreCase("null")) {
                            String epiCamera = eventObj.getString("EPI_CAMERA");
                            JSONArray epiCameraArray = new JSONArray(epiCamera);
                            JSONObject epiCameraObj = epiCameraArray.getJSONObject(0);
                            epiCameraAvailable = epiCameraObj.getString("available");
                        }

                        if (!eventObj.getString("BLE2").equalsIgnoreCase("null")) {
                            String ble2 = eventObj.getString("BLE2");
                            JSONArray ble2Array = new JSONArray(ble2);
                            JSONObject ble2Obj = ble2Array.getJSONObject(0);
                            ble2Available = ble2Obj.getString("available");
                        }

                        if (!eventObj.getString("IADV").equalsIgnoreCase("null")) {
                            String iadv = eventObj.getString("IADV");
                            JSONArray iadvArray = new JSONArray(iadv);
                            JSONObject iadvObj = iadvArray.getJSONObject(0);
                            iadvEnable = iadvObj.getString("enable");
                            iadvSuspended = iadvObj.getString("suspended");

                            // The advert section carries a nested "setting" object; its three
                            // display options are read only when it is not "null".
                            if (!iadvObj.getString("setting").equalsIgnoreCase("null")) {
                                iadvSetting = iadvObj.getString("setting");
                                JSONObject iadvSettingJson = new JSONObject(iadvSetting);
                                popupFullscreen = iadvSettingJson.getString("popup_fullscreen");
                                bottomBanner = iadvSettingJson.getString("bottom_banner");
                                scrollerAdv = iadvSettingJson.getString("scroller_adv");
                            }
                        }

                        if (!eventObj.getString("BLE_LIFT").equalsIgnoreCase("null")) {
                            String bleLift = eventObj.getString("BLE_LIFT");
                            JSONArray bleLiftArray = new JSONArray(bleLift);
                            JSONObject bleLiftObj = bleLiftArray.getJSONObject(0);
                            bleLiftAvailable = bleLiftObj.getString("available");
                        }

                        // Emergency contact and panic settings are read only for resident roles,
                        // and block, system role and block level only for committee roles.
                        if (accountType.equalsIgnoreCase("RESIDENTOWNER") || accountType.equalsIgnoreCase("RESIDENT")) {
                            if (!eventObj.getString("EMERGENCY_CONTACT").equalsIgnoreCase("null")) {
                                emergencyContact = eventObj.getString("EMERGENCY_CONTACT");
                            }

                            if (!eventObj.getString("PANIC").equalsIgnoreCase("null")) {
                                String panic = eventObj.getString("PANIC");
                                JSONArray panicArray = new JSONArray(panic);
                                JSONObject panicObj = panicArray.getJSONObject(0);
                                panicEnable = panicObj.getString("enablePanic");
                                panicLatitude = panicObj.getString("latitude");
                                panicLongitude = panicObj.getString("longitude");
                                panicRadius = panicObj.getString("radius");
                            }
                        }

                        if (accountType.equalsIgnoreCase("OWNER") || accountType.equalsIgnoreCase("STAFF")) {
                            if (!eventObj.getString("BLOCK").equalsIgnoreCase("null"))
                                block = eventObj.getString("BLOCK");

                            // The shared static flags, reset to false in getAccountSetting, are
                            // set to true only when the response carries these sections.
                            if (!eventObj.getString("SYSTEM_ROLE").equalsIgnoreCase("null")) {
                                systemRole = eventObj.getString("SYSTEM_ROLE");
                                CommonUtilities.hasSystemRole = true;
                            }

                            if (!eventObj.getString("BLOCK_LEVEL").equalsIgnoreCase("null"))
                                blockLevel = eventObj.getString("BLOCK_LEVEL");
                        }

                        if (!eventObj.getString("MODULE_SETTING").equalsIgnoreCase("null")) {
                            moduleSetting = eventObj.getString("MODULE_SETTING");
                            CommonUtilities.hasModuleSetting = true;
                        }

                        if (!eventObj.getString("DEFECT_REPORT").equalsIgnoreCase("null"))
                            defectReport = eventObj.getString("DEFECT_REPORT");

                        if (!eventObj.getString("KEY_COLLECTION").equalsIgnoreCase("null"))
                            keyCollection = eventObj.getString("KEY_COLLECTION");

                        if (!eventObj.getString("ACCOUNTING").equalsIgnoreCase("null"))
                            accounting = eventObj.getString("ACCOUNTING");
                    }
                } catch (JSONException e) {
                    // A missing key ends parsing at that point. Fields read before it keep their
                    // values and, since success stays true, are saved together with the ""
                    // defaults.
                    e.printStackTrace();
                    Log.d("Pre-RegistrationForm", "Fail to catch json data. ");
                }
            } else {
                Log.e("Pre-RegistrationForm", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // dismiss the progress bar after receiving data
            CommonUtilities.dismissProgressDialog();

            // Row taps are allowed again whatever the result.
            CommonUtilities.rowTapAllowed = true;
            if (success) {

                // Values are passed by position, in the order saveAccountSettings expects. After
                // that, the home intent from login is started and the hosting activity finished.
                // On failure the user stays on this form with the progress dialog closed.
                accountSettingManager.saveAccountSettings(facilityAvailable, facilityRequireBooking, smartLockAvailable, epiCameraAvailable, ble2Available,
                        block, iadvEnable, iadvSuspended, popupFullscreen, bottomBanner, scrollerAdv, bleLiftAvailable,
                        emergencyContact, panicEnable, panicLatitude, panicLongitude, panicRadius,
                        systemRole, blockLevel, moduleSetting, defectReport, keyCollection, accounting);

                startActivity(in);
                getActivity().finish();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
    }

    /**
     * Loads the visited company's form settings, which decide whether the vehicle type and number
     * rows show. A request timeout cancels the task, and cancellation opens the retry dialog.
     */
    private class GetDynamicForm extends AsyncTask<Void, Void, Void> {
        private final String action;
        private final String companyId;
        WebService webService = new WebService();
        private GetDynamicForm selfTask;

        GetDynamicForm(String action, String companyId) {
            this.action = action;
            this.companyId = companyId;
            // Keeps a reference to itself so onPreExecute can hand the task to the timeout helper.
            selfTask = this;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The progress dialog and the timeout start on the main thread before the request.
            // When the helper cancels the task, AsyncTask calls onCancelled instead of
            // onPostExecute.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
            CommonUtilities.startRequestTimeout(selfTask);
        }

        @Override
        protected Void doInBackground(Void... params) {

            // iCompanyId carries visitCompanyId from the arguments.
            requestParams.put("sAction", action);
            requestParams.put("iCompanyId", companyId);

            // Call the get company setting web service
            responseMap = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            if (success) {
                try {
                    // data may be absent. The vehicle flags then stay as they were, and neither
                    // row is shown by them.
                    if (responseMap.get("data") != null) {

                        dataArray = new JSONArray(responseMap.get("data").toString());
                        JSONObject eventObj = dataArray.getJSONObject(0);

                        // Vehicle number flag, vehicle type flag and photo setting come from the
                        // first element of data.
                        apiVehicleNo = eventObj.getString("VehicleNo");
                        apiVehicleType = eventObj.getString("VehicleType");
                        vehiclePhoto = eventObj.getString("Photo");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("Pre-RegistrationForm", "Fail to catch json data. ");
                }
            } else {
                Log.e("Pre-RegistrationForm", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // dismiss the progress bar after receiving data
            CommonUtilities.dismissProgressDialog();

            // The timeout is cancelled once a response arrives, so it cannot trigger the retry
            // dialog later.
            CommonUtilities.cancelRequestTimeout();

            // A favourite visitor shows both vehicle rows whatever the company flags say.
            if (!fragmentFrom.equalsIgnoreCase("")) {

                if (fragmentFrom.equalsIgnoreCase("FavouriteVisitorDetailFragment")) {

                    vehicleTypeLayout.setVisibility(View.VISIBLE);
                    vehicleNoLayout.setVisibility(View.VISIBLE);
                }
            }

            // The flags touch views, so they are applied only while the fragment is still added.
            if (isAdded()) {

                if (success) {
                    // Only the exact string "1" shows a row; any other value, null included,
                    // leaves the row at its layout default.
                    if ("1".equals(apiVehicleType)) {
                        vehicleTypeLayout.setVisibility(View.VISIBLE);
                    }
                    if ("1".equals(apiVehicleNo)) {
                        vehicleNoLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        /**
         * Reached when the request timeout cancels the task: the progress dialog closes and the
         * retry or cancel dialog appears.
         */
        @Override
        protected void onCancelled() {
            CommonUtilities.dismissProgressDialog();
            showTimeoutDialog();
        }
    }

    /**
     * Checks the network first and then whether the host is reachable, and only then starts
     * GetDynamicForm; otherwise it shows a message dialog. onCreate calls it, and so does the
     * timeout dialog's OK button.
     */
    public void fetchDynamicForm() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new GetDynamicForm(companySettingAction, visitCompanyId).execute((Void) null);
                CommonUtilities.loggedOutFlag = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                String loginFail = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), loginFail, false);
            }

        } else {
            String no_connection = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), no_connection, true);
        }
    }

    /**
     * Resets the static module and role flags so values from an earlier login do not carry over;
     * the task sets them again only when the response has those sections. The same network and
     * host checks guard the request.
     */
    public void getAccountSetting(Intent in) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                CommonUtilities.hasModuleSetting = false;
                CommonUtilities.hasSystemRole = false;
                new GetAccountSettingTask(accountSettingAction, sessionToken, userRole, in, profileId).execute((Void) null);
                CommonUtilities.loggedOutFlag = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                String loginFail = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), loginFail, false);
            }

        } else {
            CommonUtilities.dismissProgressDialog();
            String no_connection = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), no_connection, false);
        }
    }

    /**
     * loadAppInfo must run first, because the task constructor copies osVersion and appVersion.
     */
    public void login(String userName, String password) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                loadAppInfo();
                CommonUtilities.showProgressDialog(getActivity(), loadingMessage);
                loginTask = new RequestLoginTask(loginAction, userName, password, CommonUtilities.deviceModel, osVersion, appVersion);
                loginTask.execute((Void) null);
                CommonUtilities.loggedOutFlag = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                String loginFail = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), loginFail, false);
            }

        } else {
            CommonUtilities.dismissProgressDialog();
            String no_connection = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), no_connection, false);
        }
    }

    /**
     * Sets the language on the app's Resources configuration, e.g. "es" for Spanish, so later
     * resource lookups use it.
     */
    public void setLocale(String languageToLoad) {
        locale = new Locale(languageToLoad);
        Resources res = getResources();
        // change locale settings in the app.
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = locale;
        res.updateConfiguration(conf, dm);
    }

    /**
     * Builds version strings for the login request. Version name 2.4 with code 57 gives "v2.4
     * (Build 57)"; Android 9 gives "9 (28)". A missing package only logs the error and leaves
     * appVersion unchanged.
     */
    public void loadAppInfo() {
        PackageManager pm = getActivity().getPackageManager();
        PackageInfo pi;
        // Version
        try {
            pi = pm.getPackageInfo(getActivity().getPackageName(), 0);
            appVersion = "v" + pi.versionName + " (Build " + pi.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Android OS version
        osVersion = Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
    }

    /**
     * Binds every view, then fills default dates and times, sets up the spinners and the radio
     * group, and adjusts the sign-in and back rows from the session and the back stack.
     */
    public void bindViews(View view) {
        cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        nextButton = (Button) view.findViewById(R.id.btn_next);
        signInButton = (Button) view.findViewById(R.id.btn_sign_in);
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        visitTypeSpinner = (Spinner) view.findViewById(R.id.spin_visit_type);
        checkInTypeSpinner = (Spinner) view.findViewById(R.id.spin_check_in_type);
        purposeSpinner = (Spinner) view.findViewById(R.id.spin_purpose_of_visit);
        subPurposeSpinner = (Spinner) view.findViewById(R.id.spin_sub_purpose_of_visit);
        otherSubPurposeInput = (EditText) view.findViewById(R.id.edt_other_sub_purpose);
        vehicleNoInput = (EditText) view.findViewById(R.id.edt_vehicle_no);
        vehicleTypeSpinner = (Spinner) view.findViewById(R.id.spin_vehicle_type);
        checkInByGroup = (RadioGroup) view.findViewById(R.id.radioGrp_check_in_by);
        radioVehicle = (RadioButton) view.findViewById(R.id.radio_vehicle);
        radioWalkIn = (RadioButton) view.findViewById(R.id.radio_walk_in);
        scrollContent = (ScrollView) view.findViewById(R.id.sv_content);
        rootLayout = (LinearLayout) view.findViewById(R.id.linear_root);
        vehicleGroupLayout = (LinearLayout) view.findViewById(R.id.linear_vehicle_group);
        subPurposeLayout = (LinearLayout) view.findViewById(R.id.linear_sub_purpose);
        regularVisitLayout = (LinearLayout) view.findViewById(R.id.linear_regular_visit);
        departureDateTimeLayout = (LinearLayout) view.findViewById(R.id.linear_departure_date_time);
        visitDateTimeLayout = (LinearLayout) view.findViewById(R.id.linear_visit_date_time);
        vehicleTypeLayout = (LinearLayout) view.findViewById(R.id.linear_vehicle_type);
        vehicleNoLayout = (LinearLayout) view.findViewById(R.id.linear_vehicle_no);
        signInLayout = (LinearLayout) view.findViewById(R.id.linear_sign_in);
        visitDateInput = (EditText) view.findViewById(R.id.edt_visit_date);
        visitTimeInput = (EditText) view.findViewById(R.id.edt_visit_time);
        departureDateInput = (EditText) view.findViewById(R.id.edt_departure_date);
        departureTimeInput = (EditText) view.findViewById(R.id.edt_departure_time);
        startDateInput = (EditText) view.findViewById(R.id.edt_start_date);
        endDateInput = (EditText) view.findViewById(R.id.edt_end_date);
        sundayCheck = (CheckBox) view.findViewById(R.id.chkSunday);
        mondayCheck = (CheckBox) view.findViewById(R.id.chkMonday);
        tuesdayCheck = (CheckBox) view.findViewById(R.id.chkTuesday);
        wednesdayCheck = (CheckBox) view.findViewById(R.id.chkWednesday);
        thursdayCheck = (CheckBox) view.findViewById(R.id.chkThursday);
        fridayCheck = (CheckBox) view.findViewById(R.id.chkFriday);
        saturdayCheck = (CheckBox) view.findViewById(R.id.chkSaturday);
        sundayTimeText = (TextView) view.findViewById(R.id.tvSunday);
        mondayTimeText = (TextView) view.findViewById(R.id.tvMonday);
        tuesdayTimeText = (TextView) view.findViewById(R.id.tvTuesday);
        wednesdayTimeText = (TextView) view.findViewById(R.id.tvWednesday);
        thursdayTimeText = (TextView) view.findViewById(R.id.tvThursday);
        fridayTimeText = (TextView) view.findViewById(R.id.tvFriday);
        saturdayTimeText = (TextView) view.findViewById(R.id.tvSaturday);
        // Letters typed into the vehicle number are turned to upper case as they are entered.
        vehicleNoInput.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        // Inputs get their default text before the spinners are set up. setupCheckInByGroup reads
        // the radios' checked state from the layout as it was inflated.
        initDateTimeFields();
        setupVisitTypeSpinner();
        setupCheckInTypeSpinner();
        setupPurposeSpinner();
        setupVehicleTypeSpinner();
        setupCheckInByGroup();

        if (hasSession) {
            signInLayout.setVisibility(View.GONE);
        }

        // Zero here means this form is the first screen in the container, so there is no step to
        // go back to.
        backStackCount = getActivity().getSupportFragmentManager().getBackStackEntryCount();

        if (backStackCount == 0) {
            backButton.setVisibility(View.GONE);
        }
    }

    /**
     * Wires the keyboard, navigation, picker and checkbox listeners. Every touch listener returns
     * false, so scrolling and opening a spinner still work after the keyboard is hidden.
     */
    public void setListeners() {
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        scrollContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        // Closes the keyboard when a focused spinner is touched, before its list opens.
        checkInTypeSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        visitTypeSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        purposeSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        subPurposeSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        // Leaving the free-text input closes the keyboard.
        otherSubPurposeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        vehicleNoInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // Cancel button click listener
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();

                // When opened as the first screen, the back stack is cleared and the search screen
                // replaces this form in the container.
                if (backStackCount == 0) {
                    SearchNeighbourhoodFragmentNew searchFragment = new SearchNeighbourhoodFragmentNew();

                    clearBackStack();

                    FragmentTransaction searchTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    searchTransaction.replace(R.id.frame_container, searchFragment);
                    searchTransaction.commit();
                } else {

                    // A favourite visitor goes back one step with the action bar hidden again.
                    // Otherwise the pop by name needs an earlier transaction added to the back
                    // stack under "SearchNeighbourhoodFragmentNew".
                    if (fragmentFrom.equalsIgnoreCase("FavouriteVisitorDetailFragment")) {
                        FragmentManager fm = getActivity().getSupportFragmentManager();

                        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
                        fm.popBackStack();
                    } else {
                        // pop back to and including the search entry
                        getActivity().getSupportFragmentManager().popBackStack("SearchNeighbourhoodFragmentNew", FragmentManager.POP_BACK_STACK_INCLUSIVE);

                    }
                }
            }
        });
        // Next button validates the form and opens the next step
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception from submitForm is logged and the form stays on screen.
                try {
                    submitForm("Submit");
                } catch (Exception e) {
                    Log.e("Pre-RegistrationForm", "Error :" + e);
                }

            }

        });

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reachable only without a session, since bindViews hides this row when one
                // exists.
                showLoginDialog();

            }

        });


        // Back button goes back one step
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops one entry; the button is hidden when there was none at bind time.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Visit time picker
        visitTimeInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);

                // Passes null, so the visit-time picker opens at the current time.
                Dialog arrivalDialog = createDialog(2, null);
                arrivalDialog.show();
            }
        });

        // Visit date picker
        visitDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                // Opens at the date in the input, limited to today through one year ahead.
                Dialog arrivalDialog = createDialog(1, null);
                arrivalDialog.show();
            }

        });

        // Departure date picker
        departureDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                // Builds fromTo from the visit inputs so the departure date cannot come before the
                // visit.
                String fromTo = visitDateInput.getText().toString() + " " + visitTimeInput.getText().toString();
                Dialog arrivalDialog = createDialog(11, fromTo);
                arrivalDialog.show();
            }

        });

        // Departure time picker
        departureTimeInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                // The same fromTo sets where the departure time opens and, on the visit's date,
                // the earliest allowed time.
                String fromTo = visitDateInput.getText().toString() + " " + visitTimeInput.getText().toString();
                Dialog arrivalDialog = createDialog(12, fromTo);
                arrivalDialog.show();
            }
        });

        //Regular Visit Date Range
        startDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                // Choosing a start date first enables the end-date input, since the end picker
                // takes its bounds from the start fields.
                Dialog arrivalDialog = createDialog(13, null);
                arrivalDialog.show();
                endDateInput.setEnabled(true);
                endDateInput.setClickable(true);
            }
        });

        endDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                // The end-date picker runs from the chosen start date to three months after it.
                Dialog arrivalDialog = createDialog(10, null);
                arrivalDialog.show();
            }
        });

        //Regular Visit Recurring Days
        sundayTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                // Each weekday text opens its own 24-hour picker (ids 3 to 9), which writes back
                // only to that day's text.
                Dialog arrivalDialog = createDialog(3, null);
                arrivalDialog.show();
            }

        });

        mondayTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                Dialog arrivalDialog = createDialog(4, null);
                arrivalDialog.show();
            }

        });

        tuesdayTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                Dialog arrivalDialog = createDialog(5, null);
                arrivalDialog.show();
            }

        });

        wednesdayTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                Dialog arrivalDialog = createDialog(6, null);
                arrivalDialog.show();
            }

        });

        thursdayTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                Dialog arrivalDialog = createDialog(7, null);
                arrivalDialog.show();
            }

        });

        fridayTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                Dialog arrivalDialog = createDialog(8, null);
                arrivalDialog.show();
            }

        });

        saturdayTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                Dialog arrivalDialog = createDialog(9, null);
                arrivalDialog.show();
            }

        });

        sundayCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                // Each weekday checkbox shows or hides its time text. The time is sent only for
                // checked days, through collectRecurringDays.
                CheckBox cb = (CheckBox) v;
                if (cb.isChecked()) {
                    sundayTimeText.setVisibility(View.VISIBLE);
                } else {
                    sundayTimeText.setVisibility(View.GONE);
                }
            }
        });

        mondayCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                CheckBox cb = (CheckBox) v;
                if (cb.isChecked()) {
                    mondayTimeText.setVisibility(View.VISIBLE);
                } else {
                    mondayTimeText.setVisibility(View.GONE);
                }
            }
        });

        tuesdayCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                CheckBox cb = (CheckBox) v;
                if (cb.isChecked()) {
                    tuesdayTimeText.setVisibility(View.VISIBLE);
                } else {
                    tuesdayTimeText.setVisibility(View.GONE);
                }
            }
        });

        wednesdayCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                CheckBox cb = (CheckBox) v;
                if (cb.isChecked()) {
                    wednesdayTimeText.setVisibility(View.VISIBLE);
                } else {
                    wednesdayTimeText.setVisibility(View.GONE);
                }
            }
        });

        thursdayCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                CheckBox cb = (CheckBox) v;
                if (cb.isChecked()) {
                    thursdayTimeText.setVisibility(View.VISIBLE);
                } else {
                    thursdayTimeText.setVisibility(View.GONE);
                }
            }
        });

        fridayCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                CheckBox cb = (CheckBox) v;
                if (cb.isChecked()) {
                    fridayTimeText.setVisibility(View.VISIBLE);
                } else {
                    fridayTimeText.setVisibility(View.GONE);
                }
            }
        });

        saturdayCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                CheckBox cb = (CheckBox) v;
                if (cb.isChecked()) {
                    saturdayTimeText.setVisibility(View.VISIBLE);
                } else {
                    saturdayTimeText.setVisibility(View.GONE);
                }
            }
        });
    }
}
