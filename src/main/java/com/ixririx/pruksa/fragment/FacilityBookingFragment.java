/*
 * Runs a facility booking form. It loads the bookable facilities and the user's name, lets the
 * user pick a facility and a date, fetches the free slots for that pair, and posts the checked
 * slots as one booking. onCreate reads the session and the fragment arguments and starts the
 * facility and user requests, and onCreateView binds the views and attaches the listeners.
 * Choosing a date or a facility runs the close-day check, parseMaintenance and loadAvailableSlots,
 * whose task rebuilds the slot checkboxes. The book button validates the form, checks the chosen
 * slots against the maintenance window and starts the booking task. The origin string passed as
 * "fragment_from" decides where the facility id, close day and advance days come from, and where
 * the success dialog navigates. The background tasks share the requestParams, responseMap and
 * jsonData fields, and each task replaces them with its own request and response.
 */
package com.ixririx.pruksa.fragment;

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
import android.support.v7.app.AppCompatActivity;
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
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.fragment.Residence.MyBookingFragment;
import com.ixririx.pruksa.fragment.Residence.MyCalendarDetailsFragment;
import com.ixririx.pruksa.utils.CommonString;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacilityBookingFragment extends Fragment {
    /**
     * Sent as iLimit with lastId when requesting facilities; lastId is never assigned in this
     * class, so the request always starts from 0.
     */
    final int pageSize = 20;
    /**
     * Used by the slot and booking tasks with a custom loading layout; the facility task shows the
     * CommonUtilities progress dialog instead.
     */
    ProgressDialog progressDialog;
    SessionManager session;
    private Boolean success;
    Boolean loading = false;
    /**
     * The tasks compare facilitiesAction and slotAction by reference, so they must be given these
     * same field values. fragmentFrom starts empty, which matches none of the origin checks, until
     * onCreate reads it from the arguments.
     */
    private String token, userId, facilitiesAction = "getFacilities", userAction = "getUser2",
            slotAction = "getFacilityAvailableSlot", bookAction = "addBookFacility2",
            facilityName, facilityType, closeDay, autoApproval,
            facilityItemId, facilityItemName, closeDayText, advanceDaysText, enableBooking,
            typedName, unitNo, typedUnitNo, typedDate, selectedMonthText,
            allowToBook, selectedDate, slotId,
            slotName, courtId, courtName, selectedSlotIds, slotErrorMessage, userName,
            unitNumber, errorMessage, fragmentFrom = "";
    private TextView titleText, errorDateText, slotNameView, noSlotsText,
            noBookingText, facilityErrorText, errorSlotText;
    private ImageButton backButton;
    private Button bookButton;
    private LinearLayout facilityLayout, slotsLayout, noSlotsLayout;
    private ScrollView scrollView;
    private EditText nameField, unitNoField2, bookingDateField;
    private Spinner facilitySpinner;
    private RelativeLayout noBookingLayout;
    private ImageView moreDetailIcons[];
    private CheckBox slotCheckBox;
    /**
     * closeDayWeekday holds the close day as 1–7 from dayOfWeekNumber and is recomputed before
     * each comparison. It is 0 when the close-day text is not a known abbreviation, and no real
     * weekday matches 0.
     */
    private int facilityId, closeDayWeekday, selectedYear, selectedMonth, selectedDay;
    int lastId;
    /**
     * Overwritten by every task's doInBackground, so each onPostExecute relies on values the task
     * copied into its own fields.
     */
    private HashMap<String, Object> responseMap;
    private JSONArray jsonData;
    private RequestParams requestParams = new RequestParams();
    /**
     * One map per court from the last successful slot response, with indexed keys slotid0,
     * slotname0 and isNextDay0 up to slotcount minus one.
     */
    ArrayList<HashMap<String, Object>> slotCourts = new ArrayList<HashMap<String, Object>>();
    /**
     * Holds only bookable facilities, in the same order as their names after the hint entry, so
     * spinner position p maps to facilities index p-1.
     */
    ArrayList<HashMap<String, Object>> facilities = new ArrayList<HashMap<String, Object>>();
    private ArrayList<String> facilityNames = new ArrayList<String>();
    /**
     * The spinner's items: the hint first, then one localized name per bookable facility. It stays
     * null until a facility response parses successfully.
     */
    private String[] facilityArray = null;
    private String companyId = "";
    /**
     * These two lists run in parallel. A check appends a slot id and its name at the same index,
     * and an uncheck removes both at the id's index. The book button sends the ids and
     * isValidSlotTime checks the names.
     */
    private ArrayList<Integer> selectedSlotIdList = new ArrayList<>();
    private ArrayList<String> selectedSlotNames = new ArrayList<>();
    /**
     * A single expand flag that every court's toggle icon reads and flips; it is not kept per
     * court.
     */
    private Boolean slotsExpanded = true;
    private boolean isFirstLoad = true;
    private String rootFragment = "", advanceBookingDay="";

    /**
     * Set when a booking result dialog opens and cleared by that dialog's OK button. While it is
     * set, another booking result opens no dialog.
     */
    private boolean bookingDone = false;
    /**
     * GetFacilitiesTask writes these three fields for each item it parses. parseMaintenance reads
     * same-named locals from the chosen facility instead.
     */
    private String maintenance = "", maintenanceStart="", maintenanceEnd="";
    /**
     * These four fields are derived by parseMaintenance for the chosen facility. Dates use
     * upper-case dd-MMM-yyyy to match the booking date text, and times use upper-case hh:mm a. All
     * four are empty when the facility has no maintenance.
     */
    private String maintenanceStartDate="";
    private String maintenanceEndDate="";
    private String maintenanceStartTime="";
    private String maintenanceEndTime="";

    // Returns false when a selected slot overlaps the maintenance period on its start or end date.
    private boolean isValidSlotTime(ArrayList<String> mSlotTimes) {
        // Trimmed because the date listener writes the date with a trailing space.
        String mBookingDate = bookingDateField.getText().toString().trim();
        // Only a booking on the maintenance start date or end date is compared. For any other date
        // the method returns true without parsing a slot.
        if(mBookingDate.equalsIgnoreCase(maintenanceStartDate)
                || mBookingDate.equalsIgnoreCase(maintenanceEndDate) ) {
            for(int mIndex=0; mIndex<mSlotTimes.size(); mIndex++) {
                String mSlotTime = mSlotTimes.get(mIndex);
                // Each slot name is split on '-' into a start and an end time, both parsed as
                // hh:mm a. For example, "09:00 AM-10:00 AM" gives "09:00 AM" and "10:00 AM".
                String mSlotTime1 = mSlotTime.split("-")[0];
                String mSlotTime2 = mSlotTime.split("-")[1];
                SimpleDateFormat desiredFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                try {
                    Date mainStartTimeAs = desiredFormat.parse(maintenanceStartTime);
                    Date mainEndTimeAs = desiredFormat.parse(maintenanceEndTime);
                    Date slotTime1 = desiredFormat.parse(mSlotTime1);
                    Date slotTime2 = desiredFormat.parse(mSlotTime2);
                    // On the start date a slot fails if its start or end is later than the
                    // maintenance start. With maintenance starting at 02:00 PM, 03:00 PM-04:00 PM
                    // returns false and 10:00 AM-11:00 AM passes. Because of the else-if, when
                    // start and end fall on the same day only this rule is applied.
                    if (mBookingDate.equalsIgnoreCase(maintenanceStartDate)) {
                        if(slotTime1.after(mainStartTimeAs) || slotTime2.after(mainStartTimeAs)) {
                            return false;
                        }
                    } else if (mBookingDate.equalsIgnoreCase(maintenanceEndDate)) {
                        // On the end date a slot fails if its start or end is earlier than the
                        // maintenance end. With an end of 06:00 PM, 05:00 PM-07:00 PM fails on its
                        // start, while 06:00 PM-07:00 PM passes because equal times are not
                        // before.
                        if(slotTime1.before(mainEndTimeAs)) {
                            return false;
                        }
                        if(slotTime2.before(mainEndTimeAs)) {
                            return false;
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }
    /**
     * Shows the server's booking error in a non-cancelable dialog, using localized text for the
     * error strings it knows.
     */
    private void showActionFailDialog(String message) {
        final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_action_fail, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);
        LinearLayout layoutRootDialog = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        Button okButton = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView messageText = (TextView) dialogView.findViewById(R.id.tv_msg);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRootDialog.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            // Three server messages each map to their own string; any other message shows the
            // not-yet-approved text. A null message throws inside the try, so the layout's default
            // text is shown.
            messageText.setText(message.equals("Book limit reached") ? getResources().getString(R.string.txt_not_allow_to_book_more_than_allowed) :
                    message.equals("Slot not available") ? getResources().getString(R.string.txt_not_allow_to_book_at_same_time) :
                            message.equals("PROCEED_BOOKING_FALSE") ? getResources().getText(R.string.txt_not_allow_to_book_before_use) : getResources().getString(R.string.txt_not_allow_to_book_not_yet_approved));
        } catch (Exception e) {
            Log.e("FacilityBookingFragment", "" + e.getMessage());
        }

        // Stored in the shared dialog field so the OK listener can dismiss it; any later dialog
        // from this class replaces it.
        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
                // Clears the guard set by BookFacilityTask2 so that the next booking result can
                // open a dialog.
                if(bookingDone) {
                    bookingDone = false;
                }

            }
        });
    }
    private AlertDialog dialog;
    /**
     * Pops back-stack entry num and every entry above it. popBackStack(0) empties the stack,
     * popBackStack(1) keeps only the bottom entry, and an empty stack is left alone.
     */
    private void popBackStack(int num) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if(fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(num).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
    /**
     * Reads the maintenance flag and window of facilities[mPosition], a zero-based list index, so
     * callers pass the spinner position minus one. The keys are always present because
     * GetFacilitiesTask puts all three for every stored facility.
     */
    private void parseMaintenance(int mPosition) {
        String maintenance = facilities.get(mPosition).get("Maintenence").toString();
        String maintenanceStart = facilities.get(mPosition).get("MaintenenceStart").toString();
        String maintenanceEnd = facilities.get(mPosition).get("MaintenenceEnd").toString();
        // Maintenance fields are cleared first and only filled when the flag is "Y". Each part is
        // filled only if its raw string is non-empty.
        maintenanceStartDate = "";
        maintenanceEndDate = "";
        maintenanceStartTime = "";
        maintenanceEndTime = "";
        if(maintenance.equalsIgnoreCase("Y")) {
            // Input in "dd MMM yyyy hh:mm a" form is split into a "dd-MMM-yyyy" date and an "hh:mm
            // a" time such as "02:30 PM". Both are upper-cased so they compare with the booking
            // date text and the parsed slot times.
            SimpleDateFormat timeFormat = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.ENGLISH);
            SimpleDateFormat desiredDateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
            SimpleDateFormat desiredTimeFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
            try {
                if (maintenanceStart != null && !maintenanceStart.equalsIgnoreCase("")) {
                    // If the start fails to parse, the catch also skips the end, which leaves the
                    // end date and time empty.
                    Date startDate = timeFormat.parse(maintenanceStart);
                    maintenanceStartDate = desiredDateFormat.format(startDate).toUpperCase();
                    maintenanceStartTime = desiredTimeFormat.format(startDate).toUpperCase();
                }
                if (maintenanceEnd != null && !maintenanceEnd.equalsIgnoreCase("")) {
                    Date endDate = timeFormat.parse(maintenanceEnd);
                    maintenanceEndDate = desiredDateFormat.format(endDate).toUpperCase();
                    maintenanceEndTime = desiredTimeFormat.format(endDate).toUpperCase();
                }
                Log.d("FacilityBookingFragment", "mainstartdate: "+ maintenanceStartDate +" mainstarttime: "+ maintenanceStartTime);
                Log.d("FacilityBookingFragment", "mainenddate: "+ maintenanceEndDate +" mainendtime: "+ maintenanceEndTime);
            } catch (ParseException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Confirms a booking in a non-cancelable dialog; its OK button leaves this screen for a
     * booking or calendar view.
     */
    private void showBookingSuccessDialog() {
        final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_action_success, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);
        LinearLayout layoutRootDialog = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        Button okButton = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView messageText = (TextView) dialogView.findViewById(R.id.tv_msg);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRootDialog.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            messageText.setText(getResources().getString(R.string.txt_booking_success));
        } catch (Exception e) {
            Log.e("FacilityBookingFragment", "" + e.getMessage());
        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(bookingDone) {
                    bookingDone = false;
                }
                // Navigation depends on the origin. CustomFacilityAdapter and MyCalendarFragment
                // clear the whole back stack and open MyBookingFragment. MyCalendarDetails clears
                // it and reopens MyCalendarDetailsFragment. Any other origin keeps the bottom
                // entry and opens MyBookingFragment without adding a back-stack entry.
                Fragment newFragment = new MyBookingFragment();
                FragmentManager fragmentM = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction;
                if(fragmentFrom.equalsIgnoreCase("CustomFacilityAdapter")) {
                    popBackStack(0);
                    fragmentTransaction = fragmentM.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, newFragment);
                    fragmentTransaction.addToBackStack("FacilityBookingFragment");
                } else if(fragmentFrom.equalsIgnoreCase("MyCalendarDetails")) {
                    popBackStack(0);
                    // Gets back the selected_date and selected_day arguments this fragment
                    // received from the calendar details origin, under the keys selectedDate and
                    // selectedDay.
                    newFragment = new MyCalendarDetailsFragment();
                    Bundle args = new Bundle();
                    args.putString("selectedDate", selectedDate);
                    args.putString("selectedDay", selectedDayName);
                    newFragment.setArguments(args);
                    fragmentTransaction = fragmentM.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, newFragment);
                    fragmentTransaction.addToBackStack("FacilityBookingFragment");
                } else if(fragmentFrom.equalsIgnoreCase("MyCalendarFragment")) {
                    popBackStack(0);
                    fragmentTransaction = fragmentM.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, newFragment);
                    fragmentTransaction.addToBackStack("FacilityBookingFragment");
                } else {
                    popBackStack(1);
                    fragmentTransaction = fragmentM.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, newFragment);
                }
                fragmentTransaction.commit();
            }
        });
    }
    /**
     * Set only for the MyCalendarDetails origin, and passed back to that screen after a successful
     * booking.
     */
    private String selectedDayName;
    /**
     * Localized name of the argument facility, which restoreSelectedFacility looks for among the
     * spinner entries.
     */
    private String localFacilityName = "";
    /**
     * Left-pads single digits with a zero: 7 gives "07" and 12 gives "12". A four-digit year
     * passes through unchanged.
     */
    private static String padTwoDigits (final int n) {
        return n >= 10 ? String.valueOf(n) : "0" + String.valueOf(n);
    }
    /**
     * Shown by the book button when isValidSlotTime rejects the chosen slots; the message is a
     * fixed English string rather than a resource.
     */
    private void showMaintenanceDialog() {
        final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);
        LinearLayout layoutRootDialog = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        Button okButton = (Button) dialogView.findViewById(R.id.btn_ok);
        ImageView imageIcon = (ImageView) dialogView.findViewById(R.id.img_icon);
        TextView messageText = (TextView) dialogView.findViewById(R.id.tv_msg);
        String maint_str = "Maintenance in progress.";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRootDialog.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            imageIcon.setImageResource(R.drawable.icon_alert);
            messageText.setText(maint_str);
        } catch (Exception e) {
            Log.e("FacilityBookingFragment", "" + e.getMessage());
        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
    public FacilityBookingFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Creating view corresponding to the fragment
        View v = inflater.inflate(R.layout.fragment_facility_booking, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        // The views must be bound before setListeners attaches to them. bindViews also shows
        // unitNo, which onCreate has already read from the session.
        bindViews(v);
        setListeners();
        return v;
    }
    /**
     * Moves a date that is too early up to the earliest allowed day, then requests slots for
     * whatever date the field now holds. mAdvanceBookingWeeks is added as a number of days; an
     * empty value or "0" skips the check.
     */
    public void loadAvailableSlots(int facilityID, String bookingDate, String mAdvanceBookingWeeks) {
        if(!bookingDate.equalsIgnoreCase("")) {
            Log.d("FacilityBookingFragment", "book date: " + bookingDate);
            if(!TextUtils.isEmpty(mAdvanceBookingWeeks)
                    && !mAdvanceBookingWeeks.equalsIgnoreCase("")
                    && !mAdvanceBookingWeeks.equalsIgnoreCase("0")) {
                // Formatting today plus N and parsing it again drops the time of day, so the
                // comparison is by calendar day. With N=3 and a chosen date of tomorrow, the field
                // is replaced by today plus 3 in upper case.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
                Calendar mMonthCalendar = Calendar.getInstance();
                mMonthCalendar.add(Calendar.DATE, Integer.parseInt(mAdvanceBookingWeeks));
                String advanceRequireDate2 = dateFormat.format(mMonthCalendar.getTime());
                Log.d("FacilityBookingFragment", "currentavailabledate: "+ advanceRequireDate2);
                Date advanceDate = null, bookingDateValue = null;
                try {
                    advanceDate = dateFormat.parse(advanceRequireDate2);
                    bookingDateValue = dateFormat.parse(bookingDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Log.d("FacilityBookingFragment", "is before: "+bookingDateValue.before(advanceDate));
                if (bookingDateValue.before(advanceDate)) {
                    bookingDateField.setText(advanceRequireDate2.toUpperCase(Locale.ENGLISH));
                }
            }
        }

        if(CommonUtilities.isNetworkAvailable(getActivity())) {
            if(CommonUtilities.isHostReachable()) {
                // The request sends the field text, not the bookingDate argument, so a date moved
                // forward above is the one that gets queried.
                String mDate = bookingDateField.getText().toString();
                new GetAvailableSlotTask(slotAction, token, facilityID, mDate).execute();
                // The shared connectionLost flag is reset once a request has started.
                CommonUtilities.connectionLost = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }
    /**
     * Maps an English three-letter day abbreviation, in any case, to Calendar.DAY_OF_WEEK
     * numbering, SUN=1 through SAT=7. Any other text, such as a full day name, gives 0. No real
     * weekday equals 0, so that facility is never treated as closed.
     */
    public int dayOfWeekNumber(String day) {
        int dayNum = 0;

        String day2 = day.toUpperCase();
        switch (day2) {
            case "SUN":
                dayNum = 1;
                break;
            case "MON":
                dayNum = 2;
                break;
            case "TUE":
                dayNum = 3;
                break;
            case "WED":
                dayNum = 4;
                break;
            case "THU":
                dayNum = 5;
                break;
            case "FRI":
                dayNum = 6;
                break;
            case "SAT":
                dayNum = 7;
                break;
        }

        return dayNum;
    }
    public void bindViews(View v) {
        titleText = (TextView) v.findViewById(R.id.tv_fragment_name);
        backButton = (ImageButton) v.findViewById(R.id.img_navigate_back);
        facilitySpinner = (Spinner) v.findViewById(R.id.spin_facility);
        bookButton = (Button) v.findViewById(R.id.btn_book);
        bookingDateField = (EditText) v.findViewById(R.id.edt_booking_date);
        nameField = (EditText) v.findViewById(R.id.edt_name);
        unitNoField2 = (EditText) v.findViewById(R.id.edt_unit_no);
        facilityLayout = (LinearLayout) v.findViewById(R.id.ll_facility);
        scrollView = (ScrollView) v.findViewById(R.id.sv_facility);
        slotsLayout = (LinearLayout) v.findViewById(R.id.linear_slots_parent);
        noSlotsLayout = (LinearLayout) v.findViewById(R.id.linear_no_slots);
        noSlotsText = (TextView) v.findViewById(R.id.tv_no_slots_msg);
        noBookingLayout = (RelativeLayout) v.findViewById(R.id.rl_no_booking);
        noBookingText = (TextView) v.findViewById(R.id.tv_no_booking);
        facilityErrorText = (TextView) v.findViewById(R.id.tv_error_select_facility);
        errorDateText = (TextView) v.findViewById(R.id.tv_error_select_date);
        errorSlotText = (TextView) v.findViewById(R.id.tv_error_select_slot);
        titleText.setText(getResources().getString(R.string.txt_facility_booking));
        unitNoField2.setText(unitNo);
        // Both slot areas stay hidden until a facility and a date produce either a slot response
        // or the closed message.
        slotsLayout.setVisibility(View.GONE);
        noSlotsLayout.setVisibility(View.GONE);
        noSlotsText.setText(getResources().getString(R.string.txt_no_booking_date_selected));

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());

        // Session Manager
        session = new SessionManager(getActivity());
        // All fields and requests depend on a logged-in session; without one nothing is read and
        // no request starts.
        if (session.isLoggedIn()) {
            session.redirectToLogin();
            HashMap<String, String> user = session.getUserDetails();
            token = user.get("token");
            userId = user.get("userid");
            companyId = user.get("companyid");
            unitNo = user.get("unitno");
            // The arguments give the facility's id, name, type, close day, advance days and
            // auto-approval, plus the origin screen and a root-fragment value.
            Bundle bundle = this.getArguments();
            if(bundle != null) {
                facilityId = bundle.getInt("id");
                facilityName = bundle.getString("name");
                facilityType = bundle.getString("type");
                closeDay = bundle.getString("closeday");
                advanceBookingDay = bundle.getString("advancbookingday");
                autoApproval = bundle.getString("autoapproval");
                rootFragment = bundle.getString("FRAGMENT_FROM_ROOT");
                fragmentFrom = bundle.getString("fragment_from");
                if(fragmentFrom.equalsIgnoreCase("MyCalendarDetails")) {
                    // SELECTED_DATE is a space-separated date that GetFacilitiesTask later puts
                    // into the date field in dash form. selected_date and selected_day are only
                    // handed back to the calendar details screen after a booking.
                    selectedDateArg = bundle.getString("SELECTED_DATE");
                    selectedDate = bundle.getString("selected_date");
                    selectedDayName = bundle.getString("selected_day");
                }
                Log.d("FacilityBookingFragment", "bundle: "+bundle);
            }
            if(CommonUtilities.isNetworkAvailable(getActivity())) {
                if(CommonUtilities.isHostReachable()) {
                    // Both requests start here: the facility list feeds the spinner, and the user
                    // request fills the name field.
                    new GetFacilitiesTask(facilitiesAction, token, lastId, pageSize, "").execute();
                    new getUserDetail(userAction, token, userId).execute();
                    CommonUtilities.connectionLost = false;
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String message = getResources().getString(R.string.lost_connection_to_host);
                    CommonUtilities.showMessageDialog(getActivity(), message, false);
                }
            } else {
                String message = getResources().getString(R.string.no_internet_connection);
                CommonUtilities.showMessageDialog(getActivity(), message, true);
            }
        }
    }

    /**
     * Hides the soft keyboard using the window token of the given view.
     */
    public void hideKeyboard(View v) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                v.getWindowToken(), 0);
    }
    /**
     * Builds a date picker that opens on today. Its minimum is today plus the advance days and its
     * maximum is twelve months ahead. The argument advanceBookingDay takes precedence. Without it,
     * advanceDaysText is used, holding the value of the facility last handled by the spinner or
     * date listener, or of the last item GetFacilitiesTask parsed.
     */
    protected Dialog createDatePickerDialog() {
        // Use the current date as the default date in the picker
        Calendar c = Calendar.getInstance();
        try {
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), dateSetListener, year, month, day);
            DatePicker dp = datePickerDialog.getDatePicker();
            if (!TextUtils.isEmpty(advanceBookingDay) && !advanceBookingDay.equalsIgnoreCase("")) {
                if(advanceBookingDay.equalsIgnoreCase("0")) {
                    // One second before now keeps today selectable when no advance days are
                    // required.
                    dp.setMinDate(System.currentTimeMillis() - 1000);
                } else {
                    Calendar mMonthCalendar = Calendar.getInstance();
                    // Calendar is lenient, so a day past the end of the month rolls into the next
                    // month. Day 30 plus 5 lands on the 4th or 5th of the following month.
                    mMonthCalendar.set(year, month, day + Integer.parseInt(advanceBookingDay));
                    dp.setMinDate(mMonthCalendar.getTimeInMillis());
                }
            } else if (TextUtils.isEmpty(advanceDaysText) || advanceDaysText.equalsIgnoreCase("")
                    || advanceDaysText.equalsIgnoreCase("0")) {
                dp.setMinDate(System.currentTimeMillis() - 1000);
            } else {
                Calendar mMonthCalendar = Calendar.getInstance();
                mMonthCalendar.set(year, month, day + Integer.parseInt(advanceDaysText));
                dp.setMinDate(mMonthCalendar.getTimeInMillis());
            }

            Calendar maxCalendar = Calendar.getInstance();
            // Month plus 12 rolls over into the next year, so the last selectable date is the same
            // day one year ahead.
            maxCalendar.set(year, month + 12, day);

            dp.setMaxDate(maxCalendar.getTimeInMillis());
            return datePickerDialog;
        } catch (Exception e) {
            return new DatePickerDialog(getActivity(), dateSetListener, c.get(Calendar.YEAR),
                    c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        }
    }
    /**
     * Runs only for the FacilityBookingDetailsFragment origin. It selects the spinner entry whose
     * text matches the argument facility's localized name, ignoring case. The loop checks every
     * entry, so the last match wins. The adapter must already be set, which setupFacilitySpinner
     * does just before.
     */
    public void restoreSelectedFacility() {
        if(fragmentFrom.equalsIgnoreCase("FacilityBookingDetailsFragment")) {
            localFacilityName = CommonString.getLocalizedFacilityName(getActivity(), facilityName);
            for(int i=0; i<facilityArray.length; i++) {
                if(facilitySpinner.getItemAtPosition(i).toString().equalsIgnoreCase(localFacilityName)) {
                    facilitySpinner.setSelection(i);
                }
            }
        }
    }

    public void setListeners() {

        // These touch handlers only hide the keyboard, and they return false so the touch still
        // reaches scrolling and the child views.
        facilityLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(view.hasFocus())
                    hideKeyboard(view);
                return false;
            }
        });

        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(view.hasFocus())
                    hideKeyboard(view);
                return false;
            }
        });
        nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });
        unitNoField2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });
        bookingDateField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });
        // Back shows the action bar hidden in onCreateView again, except for the MyCalendarDetails
        // origin, where it stays hidden.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!fragmentFrom.equals("MyCalendarDetails")) {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                } else {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
                }
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        bookingDateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Position 0 is the hint entry, so the picker opens only after a real facility has
                // been chosen.
                int selectedFacility = facilitySpinner.getSelectedItemPosition();
                if(selectedFacility != 0) {
                    createDatePickerDialog().show();
                } else {
                    String message = getResources().getString(R.string.txt_please_select_required_data);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }

            }
        });

        bookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                hideKeyboard(view);

                // Reset errors.
                facilityErrorText.setVisibility(View.GONE);
                errorDateText.setVisibility(View.GONE);
                errorSlotText.setVisibility(View.GONE);
                View focusView = null;
                boolean isSelectVisitor = false;
                boolean isSelectSlot = false;
                boolean isEmptyDate = false;
                boolean isEmptyUnitNo = false;

                nameField.setError(null);
                bookingDateField.setError(null);

                typedName = nameField.getText().toString();
                typedUnitNo = unitNoField2.getText().toString();
                typedDate = bookingDateField.getText().toString();
                // Checks run in a fixed order: facility, unit number, name, date, then slots. They
                // stop at the first failure, so each tap reports only one error.
                int selectedFacility = facilitySpinner.getSelectedItemPosition();

                if(selectedFacility == 0) {
                    isSelectVisitor = true;
                    focusView = facilitySpinner;
                } else {
                    if(TextUtils.isEmpty(typedUnitNo)) {
                        unitNoField2.setError(getString(R.string.error_field_required));
                        isEmptyUnitNo = true;
                        focusView = unitNoField2;
                    } else {
                        if(TextUtils.isEmpty(typedName)) {
                            nameField.setError(getString(R.string.error_field_required));
                            // A missing name reuses the unit-number flag, so both text fields go
                            // through the same focus branch below.
                            isEmptyUnitNo = true;
                            focusView = nameField;
                        } else {
                            if(TextUtils.isEmpty(typedDate)) {
                                isEmptyDate = true;
                                focusView = bookingDateField;
                            } else {
                                if(selectedSlotIdList.size() == 0) {
                                    isSelectSlot = true;
                                    focusView = slotsLayout;
                                }
                            }
                        }
                    }
                }
                Log.d("FacilityBookingFragment", "focus: "+focusView);
                if (isEmptyUnitNo || isSelectVisitor || isSelectSlot || isEmptyDate) {
                    if (isEmptyUnitNo) {
                        // There was an error; focus the first form field with an error.
                        focusView.requestFocus();
                    } else if (isSelectVisitor) {
                        facilityErrorText.setVisibility(View.VISIBLE);
                    } else if (isSelectSlot) {
                        errorSlotText.setVisibility(View.VISIBLE);
                    } else if (isEmptyDate) {
                        errorDateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Reset on each tap so ids from an earlier attempt are not carried over.
                    selectedSlotIds = "";
                    if(isValidSlotTime(selectedSlotNames)) {
                        // Ids are sorted ascending and joined with commas: checked ids 12, 5 and 9
                        // are sent as "5,9,12".
                        Collections.sort(selectedSlotIdList);
                        for (int i = 0; i < selectedSlotIdList.size(); i++) {
                            selectedSlotIds += selectedSlotIdList.get(i).toString();
                            if (i != selectedSlotIdList.size() - 1) {
                                selectedSlotIds += ",";
                            }
                        }
                        if (CommonUtilities.isNetworkAvailable(getActivity())) {
                            if (CommonUtilities.isHostReachable()) {
                                Log.d("FacilityBookingFragment", "idslot: " + selectedSlotIds);
                                int mFacilityId = 0;
                                // Origins that pass a single facility book the argument's facility
                                // id. List-based origins use the id of facilities[position-1]. Any
                                // other origin sends 0.
                                if (fragmentFrom.equalsIgnoreCase("FacilityBookingDetailsFragment")
                                        || fragmentFrom.equalsIgnoreCase("CustomFacilityAdapter")) {
                                    mFacilityId = facilityId;
                                } else if (fragmentFrom.equalsIgnoreCase("MyBookingFragment")
                                        || fragmentFrom.equalsIgnoreCase("MyCalendarFragment")
                                        || fragmentFrom.equalsIgnoreCase("MyCalendarDetails")) {
                                    mFacilityId = Integer.parseInt(facilities.get(selectedFacility - 1).get("id").toString());
                                }

                                new BookFacilityTask2(bookAction, token, mFacilityId, typedDate, selectedSlotIds).execute();
                                CommonUtilities.connectionLost = false;
                            } else {
                                CommonUtilities.dismissProgressDialog();
                                String message = getResources().getString(R.string.lost_connection_to_host);
                                CommonUtilities.showMessageDialog(getActivity(), message, false);
                            }
                        } else {
                            CommonUtilities.dismissProgressDialog();
                            String message = getResources().getString(R.string.no_internet_connection);
                            CommonUtilities.showMessageDialog(getActivity(), message, false);
                        }
                    } else {
                        showMaintenanceDialog();
                    }
                }
            }
        });

    }
    /**
     * Preset date from the MyCalendarDetails origin, in spaced form. When it is present, it fills
     * and locks the date field once facilities have loaded.
     */
    private String selectedDateArg;
    /**
     * Attaches the selection handler and the adapter over facilityArray. It is called only after a
     * successful facility load, when facilityArray and facilities are filled.
     */
    public void setupFacilitySpinner() {

        // Spinner click listener
        facilitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View arg1, int position, long id) {
                int mFacilityId = 0;
                String mAdvanceBookingWeeks = "0";
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEE", Locale.ENGLISH);
                String bookingDate = bookingDateField.getText().toString();
                // Nothing loads until a date has been chosen and a real facility, not the hint at
                // 0, is selected. This also ignores the first selection callback, which arrives
                // before any date is set.
                if(!bookingDate.equals("") && position != 0) {
                    facilityErrorText.setVisibility(View.GONE);
                    errorDateText.setVisibility(View.GONE);
                    // The date text is parsed with the legacy Date(String) constructor and
                    // formatted as an English three-letter day, so dayOfWeekNumber can compare it
                    // with the close day.
                    Date date = new Date(bookingDate);
                    String datetoBeDisplayed = dateFormat.format(date);
                    int dayNumber = dayOfWeekNumber(datetoBeDisplayed);
                    // The CustomFacilityAdapter origin uses the argument's id, advance days and
                    // close day. List-based origins read them from facilities[position-1] and also
                    // update advanceDaysText for the next date picker.
                    if(fragmentFrom.equalsIgnoreCase("CustomFacilityAdapter")) {
                        mFacilityId = facilityId;
                        mAdvanceBookingWeeks = advanceBookingDay;
                        closeDayWeekday = dayOfWeekNumber(closeDay);
                    } else if(fragmentFrom.equalsIgnoreCase("MyBookingFragment") ||
                            fragmentFrom.equalsIgnoreCase("MyCalendarFragment") ||
                            fragmentFrom.equalsIgnoreCase("MyCalendarDetails") ||
                            fragmentFrom.equalsIgnoreCase("FacilityBookingDetailsFragment")
                    ) {
                        mFacilityId = Integer.parseInt(facilities.get(position-1).get("id").toString());
                        mAdvanceBookingWeeks = facilities.get(position-1).get("advancbookingday").toString();
                        advanceDaysText = mAdvanceBookingWeeks;
                        closeDayWeekday = dayOfWeekNumber(facilities.get(position-1).get("closeday").toString());
                    }
                    // On the close day the slot area is replaced by the closed message and no
                    // request is sent.
                    if(dayNumber == closeDayWeekday) {
                        slotsLayout.setVisibility(View.GONE);
                        noSlotsLayout.setVisibility(View.VISIBLE);
                        noSlotsText.setText(getResources().getString(R.string.txt_facility_close));
                    } else {
                        // Maintenance is parsed before slots load, because the book button checks
                        // the chosen slots against it.
                        parseMaintenance(position-1);
                        loadAvailableSlots(mFacilityId, bookingDate, mAdvanceBookingWeeks);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Creating adapter for spinner
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_with_front_change, facilityArray){
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View returnView;

                // Position 0 is the hint. In the drop-down it becomes a zero-height, hidden
                // TextView so it cannot be picked, while it still shows as the collapsed spinner's
                // text.
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0); // Hide the first item (actual hint)
                    tv.setVisibility(View.GONE);
                    returnView = tv;
                } else {
                    // Passing null instead of convertView keeps a recycled hint view from being
                    // reused for a real entry.
                    returnView = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return returnView;
            }
        };

        // The drop down view
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        facilitySpinner.setAdapter(spinnerArrayAdapter);
    }
    /**
     * Fetches the facilities and turns the bookable ones into the spinner's hint-first name array
     * and the matching facilities list; onPostExecute then sets up the form for the origin.
     */
    private class GetFacilitiesTask extends AsyncTask <Void, Void, Void> {

        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final int lastId;
        private final int limit;
        private final String keyword;
        private Boolean success;

        GetFacilitiesTask(String action, String token, int lastId, int limit, String keyword) {
            this.action = action;
            this.token = token;
            this.lastId = lastId;
            this.limit = limit;
            this.keyword = keyword;
        }

        @Override
        protected Void doInBackground(Void...args) {

            requestParams = new RequestParams();

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iLastId", lastId);
            requestParams.put("iLimit", limit);
            requestParams.put("sKeyword", keyword);

            responseMap  = webService.sendRequest(requestParams);

            success = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            if(success) {
                try {
                    // This reference comparison holds because onCreate passes the facilitiesAction
                    // field itself.
                    if(action == facilitiesAction) {
                        jsonData = new JSONArray(responseMap.get("data").toString());
                        // Starts at 1 to count the hint entry added on the next line.
                        int facilitySize = 1;

                        facilityNames.add(getResources().getString(R.string.txt_please_select));
                        for(int i=0; i<jsonData.length(); i++) {
                            JSONObject jsonObject = jsonData.getJSONObject(i);
                            facilityItemId = jsonObject.getString("id");
                            facilityItemName = jsonObject.getString("name");
                            closeDayText = jsonObject.getString("closeday");
                            enableBooking = jsonObject.getString("enablebooking");
                            // advanceDaysText and the maintenance fields are overwritten for each
                            // item, so after the loop they hold the last item's values, whether or
                            // not that item is bookable.
                            advanceDaysText = jsonObject.getString("advancbookingday");
                            allowToBook = jsonObject.getString("allowToBook");
                            maintenance = jsonObject.getString("Maintenence");
                            maintenanceStart = jsonObject.getString("MaintenenceStart");
                            maintenanceEnd = jsonObject.getString("MaintenenceEnd");

                            HashMap<String, Object> facilityItem = new HashMap<String, Object>();
                            facilityItem.put("id", facilityItemId);
                            facilityItem.put("name", facilityItemName);
                            facilityItem.put("closeday", closeDayText);
                            facilityItem.put("advancbookingday", advanceDaysText);
                            facilityItem.put("allowToBook", allowToBook);
                            facilityItem.put("Maintenence", maintenance);
                            facilityItem.put("MaintenenceStart", maintenanceStart);
                            facilityItem.put("MaintenenceEnd", maintenanceEnd);

                            // Only facilities whose enablebooking and allowToBook are both Y,
                            // ignoring case, are listed. With five items of which three qualify,
                            // facilitySize ends at 4 and the array is the hint plus three names.
                            if(enableBooking.equalsIgnoreCase("Y") && allowToBook.equalsIgnoreCase("Y")) {
                                facilityNames.add(CommonString.getLocalizedFacilityName(getActivity(), facilityItemName));

                                facilities.add(facilityItem);
                                facilitySize += 1;
                            }
                        }
                        // Copies exactly the hint and the listed names into the array that backs
                        // the spinner.
                        facilityArray = new String[facilitySize];

                        for (int j = 0; j < facilitySize; j++) {
                            facilityArray[j] = facilityNames.get(j);
                        }
                    }

                } catch (JSONException ex) {
                    ex.printStackTrace();
                    Log.d("FacilityBookingFragment", "Fail to catch json data. ");
                }

            } else {
                Log.e("FacilityBookingFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(),getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();
            // The form shows only when at least one bookable facility exists beyond the hint;
            // otherwise the no-facility message replaces it.
            if (success && facilityArray.length > 1) {
                scrollView.setVisibility(View.VISIBLE);
                noBookingLayout.setVisibility(View.GONE);
                setupFacilitySpinner();
                restoreSelectedFacility();
                if(fragmentFrom.equalsIgnoreCase("CustomFacilityAdapter") || fragmentFrom.equalsIgnoreCase("FacilityBookingDetailsFragment")) {
                    // For single-facility origins the spinner is set to the argument facility's
                    // localized name and locked. The index comes from facilityNames, which lines
                    // up with the spinner entries.
                    facilitySpinner.setSelection(facilityNames.indexOf(CommonString.getLocalizedFacilityName(getActivity(), facilityName)));
                    facilitySpinner.setEnabled(false);
                } else if(fragmentFrom.equalsIgnoreCase("MyCalendarDetails") || fragmentFrom.equalsIgnoreCase("MyCalendarFragment")) {
                    facilitySpinner.setEnabled(true);
                    // For calendar origins with a preset date, the date field is filled in dash
                    // form and locked. GetAvailableSlotTask unlocks it after slots load
                    // successfully.
                    if(!TextUtils.isEmpty(selectedDateArg) && !selectedDateArg.equalsIgnoreCase("")) {
                        bookingDateField.setEnabled(false);
                        bookingDateField.setText(selectedDateArg.replace(" ", "-"));
                    }
                } else {
                    facilitySpinner.setEnabled(true);
                }

                // Unit number and name are display-only, filled from the session and from the user
                // request.
                unitNoField2.setEnabled(false);
                nameField.setEnabled(false);
            } else {
                scrollView.setVisibility(View.GONE);
                noBookingLayout.setVisibility(View.VISIBLE);
                String message = getResources().getString(R.string.txt_no_facility_provided);
                noBookingText.setText(message);
            }

        }
    }

    /**
     * Fetches the current user and keeps the name and unit from the first element of the data
     * array.
     */
    private class getUserDetail extends AsyncTask <Void, Void, Void> {

        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String userId;
        private Boolean success;

        getUserDetail(String action, String token, String userId) {
            this.action = action;
            this.token = token;
            this.userId = userId;
        }

        @Override
        protected Void doInBackground(Void...args) {

            requestParams = new RequestParams();

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);

            responseMap  = webService.sendRequest(requestParams );

            success = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            if(success) {
                try {
                    jsonData = new JSONArray(responseMap.get("data").toString());

                    JSONObject jsonObject = jsonData.getJSONObject(0);
                    userName = jsonObject.getString("name");
                    unitNumber = jsonObject.getString("unit");

                } catch (JSONException ex) {
                    ex.printStackTrace();
                    Log.d("FacilityBookingFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("FacilityBookingFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // When the request fails, the name field keeps whatever text it already had.
            if (success) {
                nameField.setText(userName);
            }
        }
    }

    /**
     * Requests the free slots for one facility and date and rebuilds the slot checkboxes. The same
     * date string is used to label slots that run into the next day.
     */
    private class GetAvailableSlotTask extends AsyncTask <Void, Void, Void> {

        WebService webService = new WebService();
        private final String action, date;
        private final String token;
        private final int facilityId;

        GetAvailableSlotTask(String action, String token, int facilityId, String date) {
            this.action = action;
            this.token = token;
            this.facilityId = facilityId;
            this.date = date;
        }

        @Override
        protected Void doInBackground(Void...args) {

            requestParams = new RequestParams();

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iFacilityId", facilityId);
            requestParams.put("sDate", date);

            responseMap  = webService.sendRequest(requestParams);

            success = Boolean.parseBoolean(responseMap.get("success").toString());
            // The error text is read from every response, and it is shown in place of the slots
            // when success is false.
            slotErrorMessage = responseMap.get("error").toString();

            Log.d("RESPONSE", String.valueOf(responseMap));

            if(success) {
                try {
                    if(action == slotAction) {

                        jsonData = new JSONArray(responseMap.get("data").toString());
                        // Cleared only inside a successful response, just before refilling, so a
                        // failed request leaves the previous courts in place.
                        slotCourts.clear();
                        for (int i = 0; i < jsonData.length(); i++) {
                            JSONObject jsonObject = jsonData.getJSONObject(i);
                            Log.d("FacilityBookingFragment", "courts: " + jsonObject);
                            courtId = jsonObject.getString("courtid");
                            courtName = jsonObject.getString("courtname");
                            String courtChild = jsonObject.getString("CourtChild");
                            JSONArray jsonArrayChild = new JSONArray(courtChild);
                            HashMap<String, Object> slots = new HashMap<>();
                            slots.put("courtid", courtId);
                            slots.put("courtname", courtName);
                            // Each court's slots are flattened into indexed keys. A court with two
                            // slots gets slotcount 2 plus slotid0, slotname0, isNextDay0, slotid1,
                            // slotname1 and isNextDay1.
                            slots.put("slotcount", jsonArrayChild.length());
                            for (int j = 0; j < jsonArrayChild.length(); j++) {
                                JSONObject jsonObjectChild = jsonArrayChild.getJSONObject(j);
                                slotId = jsonObjectChild.getString("slotid");
                                slotName = jsonObjectChild.getString("slotname");
                                String isNextDay = jsonObjectChild.getString("isNextDay");
                                slots.put("slotid" + j, slotId);
                                slots.put("slotname" + j, slotName);
                                slots.put("isNextDay"+j, isNextDay);
                            }
                            slotCourts.add(slots);
                        }


                    }


                } catch (JSONException ex) {
                    ex.printStackTrace();
                    Log.d("FacilityBookingFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("FacilityBookingFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Uses this fragment's own ProgressDialog, which onPostExecute dismisses whatever the
            // outcome.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            progressDialog.dismiss();
            if (success) {
                // Unlocks a date field that was locked for a preset calendar date.
                if (!bookingDateField.isEnabled())
                    bookingDateField.setEnabled(true);

                // The old views are removed, so every new checkbox starts unchecked, and the
                // selection lists are emptied to match.
                selectedSlotIdList.clear();
                selectedSlotNames.clear();
                slotsLayout.removeAllViews();

                // Each court adds a header view with a toggle icon, followed by a vertical list of
                // its checkboxes, in that order.
                moreDetailIcons = new ImageView[slotCourts.size()];
                for (int k = 0; k < slotCourts.size(); k++) {
                    View listItemView = LayoutInflater.from(getContext()).inflate(R.layout.list_single_slot, null);
                    slotNameView = (TextView) listItemView.findViewById(R.id.tv_slot_name);
                    moreDetailIcons[k] = (ImageView) listItemView.findViewById(R.id.img_more_detail);
                    final LinearLayout layout = new LinearLayout(getContext());
                    layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    layout.setOrientation(LinearLayout.VERTICAL);
                    slotNameView.setText(slotCourts.get(k).get("courtname").toString());
                    int slotCount = Integer.parseInt(slotCourts.get(k).get("slotcount").toString());
                    final int counter = k;
                    for (int i = 0; i < slotCount; i++) {
                        final int counter2 = i;
                        View listCheckBoxView = LayoutInflater.from(getContext()).inflate(R.layout.list_single_checkbox, null);
                        slotCheckBox = (CheckBox) listCheckBoxView.findViewById(R.id.cb_slot);
                        final String _slotName = slotCourts.get(counter).get("slotname" + i).toString();
                        String isNextDay = slotCourts.get(counter).get("isNextDay" + i).toString();
                        // A slot flagged isNextDay shows the day after the booking date in its
                        // label. On day D the label reads the upper-case slot name followed by D+1
                        // in brackets, as upper-case dd-MMM-yyyy.
                        if(isNextDay.equalsIgnoreCase("Y")) {
                            try {
                                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
                                Date bookingDate = dateFormat.parse(date);
                                Calendar mCalendar = Calendar.getInstance();
                                mCalendar.setTime(bookingDate);
                                mCalendar.add(Calendar.DATE, 1);
                                String mNextDate = dateFormat.format(mCalendar.getTime());
                                slotCheckBox.setText(_slotName.toUpperCase(Locale.ENGLISH) + " (" + mNextDate.toUpperCase(Locale.ENGLISH) + ")");
                            } catch (ParseException mE) {
                                mE.printStackTrace();
                            }
                        } else {
                            slotCheckBox.setText(_slotName.toUpperCase(Locale.ENGLISH));
                        }

                        slotCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                try {
                                    // A check appends the id and the name together. An uncheck
                                    // finds the id's index and removes both entries there, keeping
                                    // the lists aligned. An id missing from the list gives index
                                    // -1, and the IndexOutOfBoundsException that follows is
                                    // caught.
                                    if (isChecked) {
                                        selectedSlotIdList.add(Integer.parseInt(slotCourts.get(counter).get("slotid" + counter2).toString()));
                                        selectedSlotNames.add(slotCourts.get(counter).get("slotname" + counter2).toString());
                                    } else {
                                        int index = selectedSlotIdList.indexOf(Integer.parseInt(slotCourts.get(counter).get("slotid" + counter2).toString()));
                                        selectedSlotIdList.remove(index);
                                        selectedSlotNames.remove(index);
                                    }
                                } catch (IndexOutOfBoundsException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        layout.addView(listCheckBoxView);


                    }
                    final int counter3 = k;
                    moreDetailIcons[k].
                            setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Shows or hides this court's checkbox list and swaps the
                                    // icon. The state it reads is the single slotsExpanded field.
                                    if (slotsExpanded) {
                                        layout.setVisibility(View.GONE);
                                        slotsExpanded = false;
                                        moreDetailIcons[counter3].setImageDrawable(getResources().getDrawable(R.drawable.icn_dot_horizontal));
                                    } else {
                                        layout.setVisibility(View.VISIBLE);
                                        slotsExpanded = true;
                                        moreDetailIcons[counter3].setImageDrawable(getResources().getDrawable(R.drawable.icn_dot_vertical));
                                    }
                                }
                            });


                    slotsLayout.addView(listItemView);
                    slotsLayout.addView(layout);
                }
                slotsLayout.setVisibility(View.VISIBLE);
                noSlotsLayout.setVisibility(View.GONE);
            } else {
                // A failed response hides the slots and shows the server's error text.
                slotsLayout.setVisibility(View.GONE);
                noSlotsLayout.setVisibility(View.VISIBLE);
                String message = slotErrorMessage;
                noSlotsText.setText(message);
            }
        }
    }

    /**
     * Posts the facility id, the date and the comma-joined slot ids as one booking, then shows the
     * success or failure dialog.
     */
    private class BookFacilityTask2 extends AsyncTask <Void, Void, Void> {

        WebService webService = new WebService();
        private final String action, date, slotIds;
        private final String token;
        private final int facilityId;

        BookFacilityTask2(String action, String token, int facilityId, String date, String slotIds) {
            this.action = action;
            this.token = token;
            this.facilityId = facilityId;
            this.date = date;
            this.slotIds = slotIds;
        }

        @Override
        protected Void doInBackground(Void...args) {

            requestParams = new RequestParams();

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iFacilityId", facilityId);
            requestParams.put("sDate", date);
            requestParams.put("iSlotsId", slotIds);

            responseMap  = webService.sendRequest(requestParams);

            success = Boolean.parseBoolean(responseMap.get("success").toString());
            // The error text is read only on failure; showActionFailDialog later turns it into a
            // message.
            if(!success)
                errorMessage = responseMap.get("error").toString();
            Log.d("RESPONSE", String.valueOf(responseMap));

            if(!success) {
                Log.e("FacilityBookingFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            progressDialog.dismiss();
            if (success) {
                // bookingDone allows only one result dialog to open until that dialog's OK button
                // clears the flag.
                if(!bookingDone) {
                    bookingDone = true;
                    showBookingSuccessDialog();
                }
            } else {
                if(!bookingDone) {
                    bookingDone = true;
                    showActionFailDialog(errorMessage);
                }
            }
        }
    }
    /**
     * A single listener instance, created with the fragment and passed to every picker that
     * createDatePickerDialog builds.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DateSetListener();
    /**
     * Writes the picked date into the field, checks the selected facility's close day and
     * maintenance, and loads its slots.
     */
    private class DateSetListener implements DatePickerDialog.OnDateSetListener {
        public void onDateSet(DatePicker view, int year, int month, int day) {
            Calendar c = Calendar.getInstance();
            selectedYear = year;
            selectedMonth = month;
            selectedDay = day;
            c.set(Calendar.YEAR, selectedYear);
            c.set(Calendar.MONTH, selectedMonth);
            c.set(Calendar.DAY_OF_MONTH, selectedDay);
            // getMonthName takes a 1-based month, so Calendar's 0-based month is shifted up by
            // one.
            selectedMonthText = CommonString.getMonthName(selectedMonth+1);

            // The field text is day, month name and year joined by dashes, with a trailing space;
            // day 5 starts it with "05-". isValidSlotTime trims the space, and SimpleDateFormat
            // parsing stops before it.
            bookingDateField.setText(padTwoDigits(selectedDay) + "-" +
                    selectedMonthText + "-" + padTwoDigits(selectedYear) + " ");

            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE", Locale.ENGLISH);
            Date date = new Date(selectedYear, selectedMonth, selectedDay-1);
            String datetoBeDisplayed = dateFormat.format(date);
            // The English day abbreviation is mapped to 1–7 for the close-day comparison below.
            int dayNumber = dayOfWeekNumber(datetoBeDisplayed);
            String bookingDate = bookingDateField.getText().toString();
            String closeDayValue;
            int selectedFacility = facilitySpinner.getSelectedItemPosition();
            // Nothing happens unless a real facility is selected, which is already required before
            // the picker can open.
            if(!bookingDate.equals("") && selectedFacility != 0) {
                // The close day comes from the arguments for CustomFacilityAdapter and from
                // facilities[position-1] for the list-based origins.
                if(fragmentFrom.equalsIgnoreCase("CustomFacilityAdapter")) {
                    closeDayValue = closeDay;
                    closeDayWeekday = dayOfWeekNumber(closeDayValue);
                } else if(fragmentFrom.equalsIgnoreCase("MyBookingFragment") ||
                        fragmentFrom.equalsIgnoreCase("MyCalendarFragment") ||
                        fragmentFrom.equalsIgnoreCase("MyCalendarDetails") ||
                        fragmentFrom.equalsIgnoreCase("FacilityBookingDetailsFragment")
                        ) {
                    closeDayValue = facilities.get(selectedFacility - 1).get("closeday").toString();
                    closeDayWeekday = dayOfWeekNumber(closeDayValue);
                }
                String mAdvanceBookingDay = "0";
                int mFacilityId = 0;
                Calendar mCalendar = Calendar.getInstance();
                int daysText = Integer.parseInt(facilities.get(selectedFacility - 1).get("advancbookingday").toString());
                mCalendar.add(Calendar.DATE, daysText);
                SimpleDateFormat dateFormat3 = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
                String todayDate2 = dateFormat3.format(mCalendar.getTime());
                Date todayDateAdvance, selectedDateAdvance;
                todayDateAdvance = new Date(todayDate2);
                selectedDateAdvance = new Date(bookingDate);
                // On the close day the slot area is replaced by the closed message and no request
                // is sent.
                if (dayNumber == closeDayWeekday) {
                    slotsLayout.setVisibility(View.GONE);
                    noSlotsLayout.setVisibility(View.VISIBLE);
                    noSlotsText.setText(getResources().getString(R.string.txt_facility_close));
                } else {
                    facilityErrorText.setVisibility(View.GONE);
                    errorDateText.setVisibility(View.GONE);
                    // Uses the same origin split as the spinner handler: the argument's id and
                    // advance days for CustomFacilityAdapter, list values otherwise, with
                    // advanceDaysText kept in step for the next picker.
                    if(fragmentFrom.equalsIgnoreCase("CustomFacilityAdapter")) {
                        mFacilityId = facilityId;
                        mAdvanceBookingDay = advanceBookingDay;
                    } else if(fragmentFrom.equalsIgnoreCase("MyBookingFragment") ||
                            fragmentFrom.equalsIgnoreCase("MyCalendarFragment") ||
                            fragmentFrom.equalsIgnoreCase("MyCalendarDetails") ||
                            fragmentFrom.equalsIgnoreCase("FacilityBookingDetailsFragment")
                            ) {
                        mFacilityId = Integer.parseInt(facilities.get(selectedFacility-1).get("id").toString());
                        mAdvanceBookingDay = facilities.get(selectedFacility-1).get("advancbookingday").toString();
                        advanceDaysText = mAdvanceBookingDay;
                    }
                    // Maintenance is always read from the list entry at the spinner position.
                    // Slots are then requested, possibly for a date that loadAvailableSlots moves
                    // up to the advance limit.
                    parseMaintenance(selectedFacility-1);
                    loadAvailableSlots(mFacilityId, bookingDate, mAdvanceBookingDay);
                }
            }
        }
    }
}
