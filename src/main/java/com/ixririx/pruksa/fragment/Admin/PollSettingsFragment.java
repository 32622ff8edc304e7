/*
 * Screen for the last step of creating a poll: it gathers an expiry date and hour, a minimum
 * response count, a winning percentage and a participant type, then sends them with the title,
 * description, questions and options handed over in the fragment arguments. Tapping the expiry
 * field opens a date picker whose callback writes the date with a placeholder hour and opens an
 * hour dialog, and that dialog rewrites the field with the chosen hour and AM/PM. On upload the
 * 12-hour text is turned into a 24-hour timestamp, submitPoll checks connectivity, and
 * AddPollingTask posts the data in the background. When the server reports success, a dialog
 * offers to start another poll or go to the polling tabs.
 */
package com.ixririx.pruksa.fragment.Admin;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.Tab_PageViewer.TabEPollingFragment;
import com.ixririx.pruksa.utils.CommonString;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class PollSettingsFragment extends Fragment {

    private static final String TAG = "PollSettingsFragment";

    private Spinner participantSpinner;

    /**
     * Written by AddPollingTask on its background thread and read in onPostExecute to decide
     * whether the success dialog appears.
     */
    Boolean success;

    private ImageButton navigateBackButton;

    private EditText expiryEdit;

    /**
     * Raw server reply from the last upload, kept on the fragment rather than inside the task.
     */
    HashMap<String, Object>  responseMap;

    private String[] emptyOptions = null;
    private String[] participantOptions = null;

    private EditText minResponseEdit;

    SessionManager sessionManager;

    private TextView titleView;

    private Button uploadButton;

    private Button backButton;

    private String companyId = "";

    /**
     * Title, description, questions and options come from the fragment arguments in onCreate;
     * participantType comes from the spinner; minResponse and expiryDate are read again on each
     * upload tap.
     */
    private String pollingTitle,pollingDescription,questionList,optionList,participantType,minResponse,expiryDate;

    private String token;
    private String fragmentFrom = "";
    /**
     * Sent as the sAction parameter of every upload.
     */
    private String actionName = "addPolling";
    private AlertDialog successDialog;
    /**
     * One instance shared by every AddPollingTask this fragment starts, so a second upload puts
     * the same keys into it again.
     */
    RequestParams requestParams = new RequestParams();

    private TextView percentageView;

    private ImageButton plusButton;
    private LinearLayout minusLayout;

    private LinearLayout pollLayout;
    private LinearLayout expiryLayout;

    private NumberPicker onesPicker;
    private NumberPicker tensPicker;

    private AlertDialog percentageDialog;

    private String monthName;

    private int fallbackCounter =0;

    /**
     * Last date picked in the date dialog; year and month shadow the locals of the same name in
     * createDialog and the listener's parameters, so the listener writes them through
     * PollSettingsFragment.this.
     */
    private int year;
    private int month;
    private int dayOfMonth;
    private int hourOfDay;
    private int minute;

    /**
     * Used only to build the date dialog when building the bounded one throws.
     */
    private int fallbackYear;
    private int fallbackMonth;
    private int fallbackDay;
    /**
     * Assigned each time showHourPicker runs and read by setExpiryTime, so setExpiryTime must not
     * run before the hour dialog has been created.
     */
    private NumberPicker hourPicker;

    /**
     * Keeps only the date part of the expiry text and replaces the hour with the hour dialog's
     * value plus the given suffix; with hour 3 and " PM", the date followed by "  12 AM" becomes
     * the same date followed by "  3 PM". The pattern has two spaces before the hour, matching the
     * text dateSetListener writes. If the text does not parse, the stack trace is printed and the
     * field is left as it was.
     */
    private void setExpiryTime(String timeFormat){
        String dateTimeString = expiryEdit.getText().toString();
        String strCurrentDate = dateTimeString;
        SimpleDateFormat dateFormat =  new SimpleDateFormat("dd-MMM-yyyy  h a",Locale.ENGLISH);
        SimpleDateFormat beautyFormat =  new SimpleDateFormat("dd-MMM-yyyy",Locale.ENGLISH);
        Date newDate = null;
        try {
            newDate = dateFormat.parse(strCurrentDate);
            String date = beautyFormat.format(newDate).toUpperCase();
            expiryEdit.setText(date+ "  " +String.valueOf(hourPicker.getValue())+timeFormat);
            Log.d(TAG, "expiry time: "+ expiryEdit.getText().toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a non-cancelable dialog after a successful upload, so the user must pick one of its
     * two buttons. Both buttons replace the content of frame_container and tag the new fragment
     * with FRAGMENT_FROM set to this screen's name.
     */
    private void showSuccessDialog(){
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View dialogView = inflater.inflate(R.layout.dialog_common_two_button, null);
        final android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setCancelable(false);
        LinearLayout buttonLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        final Button negativeButton = (Button) dialogView.findViewById(R.id.btn_negative);
        final Button positiveButton = (Button) dialogView.findViewById(R.id.btn_positive);
        final TextView messageView = (TextView) dialogView.findViewById(R.id.tv_msg);
        final ImageView iconImage = (ImageView) dialogView.findViewById(R.id.img_icon);

        // The rounded backgrounds are applied only on Lollipop and later; older versions keep the
        // layout's defaults.
        int sdk = android.os.Build.VERSION.SDK_INT;
        if(sdk >= android.os.Build.VERSION_CODES.LOLLIPOP){
            buttonLayout.setBackgroundResource(R.drawable.common_dialog);
            negativeButton.setBackgroundResource(R.drawable.common_dialog_button_left);
            positiveButton.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        // A failure to load a text or icon is logged and the dialog is still shown.
        try{
            negativeButton.setText(getResources().getString(R.string.txt_create_more));
            positiveButton.setText(getResources().getString(R.string.txt_close));
            messageView.setText(getResources().getString(R.string.txt_success_upload_poll));
            iconImage.setImageResource(R.drawable.dialog_icon_thick);
        }catch (Exception e){
            Log.e(TAG, e.getMessage() + "");
        }

        successDialog = alertDialogBuilder.create();
        // The transparent window background lets the layout's own drawable shape the dialog.
        successDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        successDialog.show();

        // "Create more" opens a fresh NewPollFragment.
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                successDialog.dismiss();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "PollSettingsFragment");
                Fragment fragment = new NewPollFragment();
                fragment.setArguments(bundle);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.frame_container, fragment);
                transaction.commit();
            }
        });

        // "Close" returns to the polling tabs.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                successDialog.dismiss();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "PollSettingsFragment");
                Fragment fragment = new TabEPollingFragment();
                fragment.setArguments(bundle);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.frame_container, fragment);
                transaction.commit();
            }
        });
    }

    /**
     * Opens a dialog with an hour wheel from 1 to 12 that wraps around; the AM and PM labels act
     * as confirm buttons that write the chosen hour into the expiry field and close the dialog.
     * Closing the dialog any other way leaves the "12 AM" placeholder from the date step in the
     * field.
     */
    private void showHourPicker(){
        final Dialog hourDialog = new Dialog(getActivity());
        hourDialog.setContentView(R.layout.dialog_number_picker);

        TextView amPicker = (TextView) hourDialog.findViewById(R.id.tv_am);
        TextView pmPicker = (TextView) hourDialog.findViewById(R.id.tv_pm);

        hourPicker = (NumberPicker) hourDialog.findViewById(R.id.numberPicker1);

        hourPicker.setMaxValue(12);
        hourPicker.setMinValue(1);
        hourPicker.setWrapSelectorWheel(true);
        hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal){
                Log.d(TAG, "old: "+ oldVal+" new: "+newVal);
            }
        });

        amPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setExpiryTime(" AM");
                hourDialog.dismiss();
            }
        });

        pmPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setExpiryTime(" PM");
                hourDialog.dismiss();
            }
        });
        hourDialog.show();
    }

    /**
     * Left-pads values below 10 with a zero: 7 gives "07", 12 gives "12".
     */
    private static String padTwoDigits(int number) {
        if(number >= 10){
            return String.valueOf(number);
        }
        return "0"+String.valueOf(number);
    }

    /**
     * Builds a fresh percentage dialog on each call from a tens wheel (5 to 10) and a ones wheel
     * (1 to 9), so it always opens at 51. OK writes the two digits side by side with a percent
     * sign into percentageView: tens 7 and ones 3 give "73%", tens 10 and ones 0 give "100%".
     * Cancel closes it without changing the shown value.
     */
    private void showPercentageDialog(){
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View dialogView = inflater.inflate(R.layout.dialog_number_picker_2, null);
        final android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setTitle(getContext().getResources().getString(R.string.txt_percentage));
        percentageDialog = alertDialogBuilder.create();
        // A missing window only skips the transparent background; the dialog is still shown.
        try{
            percentageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }catch (NullPointerException e){

        }

        percentageDialog.show();

        tensPicker = (NumberPicker) dialogView.findViewById(R.id.numberPickerLeft);
        tensPicker.setMaxValue(10);
        tensPicker.setMinValue(5);
        tensPicker.setWrapSelectorWheel(true);

        onesPicker = (NumberPicker) dialogView.findViewById(R.id.numberPickerRight);
        onesPicker.setMaxValue(9);
        onesPicker.setMinValue(1);
        onesPicker.setWrapSelectorWheel(true);

        final Button okButton = (Button) dialogView.findViewById(R.id.btn_ok);
        final Button cancelButton = (Button) dialogView.findViewById(R.id.btn_cancel);

        final LinearLayout buttonLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);

        int sdk = android.os.Build.VERSION.SDK_INT;
        if(sdk >= android.os.Build.VERSION_CODES.LOLLIPOP){
            buttonLayout.setBackgroundResource(R.drawable.common_dialog);
            cancelButton.setBackgroundResource(R.drawable.common_dialog_button_left);
            okButton.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        // keeps the percentage between 51 and 100
        tensPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal){
                // Tens 5 allows ones 1 to 9 (51 to 59), tens 10 allows only 0 (100), and any other
                // tens allows 0 to 9 (60 to 99). Narrowing a wheel's range clamps its current
                // value into the new range.
                if(tensPicker.getValue() == 5){
                    onesPicker.setMaxValue(9);
                    onesPicker.setMinValue(1);
                }else if(tensPicker.getValue() == 10) {
                    onesPicker.setMaxValue(0);
                    onesPicker.setMinValue(0);
                }else{
                    onesPicker.setMaxValue(9);
                    onesPicker.setMinValue(0);
                }
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                percentageView.setText(Integer.toString(tensPicker.getValue()) + Integer.toString(onesPicker.getValue()) +"%");
                percentageDialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                percentageDialog.dismiss();
            }
        });
    }

    /**
     * The host activity is cast to AppCompatActivity to hide its action bar while this screen is
     * shown. bindViews must run before setClickListeners, because the listeners are attached to
     * the views it looks up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_poll_settings, container, false);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

        bindViews(rootView);
        setClickListeners();
        return rootView;
    }

    /**
     * Input filter that limits an EditText to whole numbers between two limits given as strings; a
     * non-numeric limit makes the constructor throw NumberFormatException.
     */
    public class InputFilterMinMax implements InputFilter {

        private int min, max;

        public InputFilterMinMax(String min, String max) {
            this.min = Integer.parseInt(min);
            this.max = Integer.parseInt(max);
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                // The candidate number is the existing text with the inserted text placed at the
                // cursor. Returning null accepts the change and returning "" rejects it. Shorter
                // positive numbers below the lower bound are kept while typing. With limits 10
                // and 100, "5" then "0" gives 50 and is kept, while "9" after "10" gives 109 and
                // is refused. Non-numeric input is refused through the caught exception.
                String candidate = dest.subSequence(0, dstart).toString()
                        + source.subSequence(start, end).toString()
                        + dest.subSequence(dend, dest.length()).toString();
                // Deleting every character is accepted, so the field can end up empty; the upload
                // check reports that case.
                if (candidate.length() == 0)
                    return null;
                int input = Integer.parseInt(candidate);
                if (isInRange(min, max, input) || (input > 0 && input < Math.min(min, max)))
                    return null;
            } catch (NumberFormatException nfe) { }
            return "";
        }

        /**
         * Accepts the bounds in either order: (10, 100, 50) and (100, 10, 50) are both true, and
         * both bounds count as inside.
         */
        private boolean isInRange(int a, int b, int c) {
            return b > a ? c >= a && c <= b : c >= b && c <= a;
        }
    }

    /**
     * Starts the upload only when CommonUtilities reports both a network and a reachable host;
     * otherwise it closes any progress dialog and shows the matching message. The task is created
     * with the fragment's action name and token, and connectionFlag is cleared as soon as the task
     * is started.
     */
    public void submitPoll(String title, String description, String participant, String response, String winPercentage, String expiryDate, String questions, String options){
        if(CommonUtilities.isNetworkAvailable(getActivity())){
            if(CommonUtilities.isHostReachable()){
                new AddPollingTask(actionName, token, title, description, participant, response, winPercentage, expiryDate, questions, options).execute();
                CommonUtilities.connectionFlag = false;
            }else{
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        }else{
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    /**
     * Looks up every view used by the listeners and sets the defaults: the minimum response field
     * starts at "10" and is limited to 10 to 100, and the participant spinner is filled.
     */
    public void bindViews(View rootView){
        percentageView = (TextView) rootView.findViewById(R.id.tv_selectedPercentage);

        titleView = (TextView) rootView.findViewById(R.id.tv_fragment_name);
        navigateBackButton = (ImageButton) rootView.findViewById(R.id.img_navigate_back);

        backButton = (Button) rootView.findViewById(R.id.btn_back);
        uploadButton = (Button) rootView.findViewById(R.id.btn_upload);

        expiryEdit = (EditText) rootView.findViewById(R.id.edt_expiry_datetime);
        minResponseEdit = (EditText) rootView.findViewById(R.id.edt_min_response);

        participantSpinner = (Spinner) rootView.findViewById(R.id.spin_participant_type);

        minusLayout = (LinearLayout) rootView.findViewById(R.id.ll_minus);
        plusButton = (ImageButton) rootView.findViewById(R.id.img_plus);

        pollLayout = (LinearLayout) rootView.findViewById(R.id.ll_poll);
        expiryLayout = (LinearLayout) rootView.findViewById(R.id.ll_poll_expiry);

        titleView.setText(getResources().getString(R.string.txt_settings));
        minResponseEdit.setText("10");
        minResponseEdit.setFilters(new InputFilter[] { new InputFilterMinMax("10", "100") });

        setupParticipantSpinner();
    }

    /**
     * When the session reports a logged-in user, the company id and token are read from its stored
     * details; otherwise the token stays null and is sent as such. The poll's title, description,
     * questions and options come from the arguments of the previous step under the keys shown, and
     * they stay null when there are no arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(getActivity());
        if(sessionManager.isLoggedIn()){
            sessionManager.redirectToLogin();
            HashMap<String, String> user = sessionManager.getUserDetails();
            companyId = user.get("companyid");
            token = user.get("token");
        }

        Bundle bundle = getArguments();
        if(bundle != null){
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            pollingTitle = bundle.getString("pollingTittle");
            pollingDescription = bundle.getString("pollingDesc");
            questionList = bundle.getString("questionlist");
            optionList = bundle.getString("optionlist");
            Log.d(TAG, "bundle: " +bundle);
        }

    }

    /**
     * Hides the soft keyboard for the window that holds the given view.
     */
    public void hideKeyboard(View textField){
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(textField.getWindowToken(), 0);
    }

    public void setClickListeners(){
        // Returning false lets the touch continue to the layout's children after the keyboard is
        // hidden.
        pollLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        expiryEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        minResponseEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        navigateBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Steps the minimum response down by one and falls back to 10 when the field is empty or
        // the result leaves 10 to 100: 50 gives 49, 10 gives 9 and is reset to 10, and a partly
        // typed "5" gives 4 and is reset to 10. parseInt relies on the input filter having kept
        // the text numeric.
        minusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int counter = 10;
                if(!minResponseEdit.getText().toString().equals("")){
                    counter = Integer.parseInt(minResponseEdit.getText().toString());
                }else{
                    counter = 10;
                }
                counter--;
                if(counter< 10 || counter > 100){
                    counter = 10;
                }
                String number = String.valueOf(counter);
                minResponseEdit.setText(number);
            }
        });

        // Steps the minimum response up by one and uses 100 when the result leaves 10 to 100: 55
        // gives 56, 100 gives 101 and is capped at 100, and a partly typed "5" gives 6 and jumps
        // to 100.
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int counter = 10;
                if(!minResponseEdit.getText().toString().equals("")){
                    counter = Integer.parseInt(minResponseEdit.getText().toString());
                }else{
                    counter = 10;
                }
                counter++;
                if(counter > 100 || counter < 10){
                    counter = 100;
                }
                String number = String.valueOf(counter);
                minResponseEdit.setText(number);
            }
        });

        // The expiry field is filled only through the date and hour dialogs.
        expiryEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createDialog(1).show();
            }
        });

        percentageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPercentageDialog();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Checks the expiry first and the minimum response second, so only the first empty field
        // gets an error and focus. The participant type is not checked here; it is whatever the
        // spinner last set. The winning percentage is sent without its percent sign, so "73%" is
        // sent as "73".
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                expiryEdit.setError(null);
                minResponseEdit.setError(null);

                View focusView = null;
                boolean cancel = false;

                expiryDate = expiryEdit.getText().toString();
                minResponse = minResponseEdit.getText().toString();
                String winPercentage = percentageView.getText().toString().replace("%" , "");

                if (TextUtils.isEmpty(expiryDate)) {
                    expiryEdit.setError(getString(R.string.error_field_required));
                    focusView = expiryEdit;
                    cancel = true;
                }else if (TextUtils.isEmpty(minResponse)) {
                    minResponseEdit.setError(getString(R.string.error_field_required));
                    focusView = minResponseEdit;
                    cancel = true;
                }

                if (!cancel) {
                    // Parses the "date  hour AM/PM" text and reformats it as "yyyy-MM-dd H:00:00"
                    // for the server; minutes and seconds are always zero.
                    SimpleDateFormat dateFormat =  new SimpleDateFormat("dd-MMM-yyyy  h a",Locale.ENGLISH);
                    SimpleDateFormat beautyFormat =  new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH);
                    SimpleDateFormat apmFormat =  new SimpleDateFormat("a",Locale.ENGLISH);
                    SimpleDateFormat hourFormat =  new SimpleDateFormat("h",Locale.ENGLISH);
                    Date newDate = null;
                    try{
                        newDate = dateFormat.parse(expiryDate);
                        String date = beautyFormat.format(newDate).toUpperCase();
                        String apm = apmFormat.format(newDate).toUpperCase();
                        int hour = Integer.parseInt(hourFormat.format(newDate));

                        Log.d(TAG, "expiry:"+expiryDate+" after parse:" +date+" "+apm+" "+hour);

                        // convert the 12-hour expiry to a 24-hour time
                        if(apm.equalsIgnoreCase("PM")){
                            if(hour != 12){
                                hour = hour + 12;
                            }
                        }else if(hour == 12){
                            hour = 0;
                        }

                        String data = date+" "+hour+":00:00";
                        Log.d(TAG, "afteragain: " +data);
                        expiryDate = data;

                    }catch (ParseException e){
                        e.printStackTrace();
                        expiryEdit.setError(getString(R.string.error_field_required));
                        expiryEdit.requestFocus();
                        return;
                    }

                    submitPoll(pollingTitle, pollingDescription, participantType, minResponse,winPercentage, expiryDate , questionList, optionList);

                } else if (focusView != null) {
                    focusView.requestFocus();
                }
            }
        });
    }

    /**
     * The spinner's entries are a hint at index 0, owners only at index 1 and owners plus
     * residents at index 2. It starts on index 2, which the listener maps to ALL, while index 1
     * maps to OWNER.
     */
    public void setupParticipantSpinner(){
        participantOptions = new String[]{getResources().getString(R.string.txt_please_select),
                getResources().getString(R.string.txt_only_unit_owner),
                getResources().getString(R.string.txt_unit_owner_residents)};

        participantSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // Selecting the hint leaves participantType at its previous value.
                if(position == 1){
                    participantType = "OWNER";
                }else if(position == 2){
                    participantType = "ALL";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<String> participantAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, participantOptions) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView;
                // hides the "please select" hint from the drop-down list
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    mView = tv;
                } else {
                    // convertView is not passed on because the recycled view could be the
                    // zero-height hint view, and ArrayAdapter would reuse it and hide a real
                    // entry.
                    mView = super.getDropDownView(position, null, parent);
                }
                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };

        participantAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        participantSpinner.setAdapter(participantAdapter);
        int spinnerPosition = participantAdapter.getPosition(participantOptions[2]);
        participantSpinner.setSelection(spinnerPosition);
    }

    /**
     * The expiry field asks for id 1, a date picker; id 2 gives a 12-hour time picker preset from
     * the stored hour and minute, and any other id returns null.
     */
    protected Dialog createDialog(int id){
        int year;
        int month;
        int day;

        switch (id){
            case 2:
                return new TimePickerDialog(getActivity(), timeSetListener, hourOfDay, minute,false);
            case 1:
                try{
                    Calendar calendar = Calendar.getInstance();
                    year = calendar.get(Calendar.YEAR);
                    month = calendar.get(Calendar.MONTH);
                    // The earliest day is three days from today. Calendar.set is lenient, so an
                    // overflowing day rolls into the next month: day 33 of a 30-day month becomes
                    // the 3rd of the following month.
                    day = calendar.get(Calendar.DAY_OF_MONTH) + 3;

                    DatePickerDialog pickerDialog = new DatePickerDialog(getActivity(), dateSetListener, year, month, day);
                    DatePicker datePicker = pickerDialog.getDatePicker();
                    calendar.set(year, month, day);
                    long minDate = calendar.getTimeInMillis();
                    datePicker.setMinDate(minDate);

                    Calendar calendar3 = Calendar.getInstance();
                    // The latest date is three months after the earliest one; a month past
                    // December rolls into the next year, so month 11 plus 3 lands in March of the
                    // following year.
                    calendar3.set(year, month+3, day);
                    long maxDate = calendar3.getTimeInMillis();
                    datePicker.setMaxDate(maxDate);

                    return pickerDialog;
                }catch (Exception e) {
                    return new DatePickerDialog(getActivity(), dateSetListener, fallbackYear, fallbackMonth, fallbackDay);
                }
        }
        return null;
    }

    /**
     * Stores the chosen date and writes it into the expiry field with a placeholder "12 AM". The
     * placeholder gives setExpiryTime a complete "date  hour AM/PM" text to parse before the hour
     * dialog replaces the hour. The picker's month is zero-based, so one is added before the month
     * name is looked up.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            PollSettingsFragment.this.year = year;
            PollSettingsFragment.this.month = month;
            dayOfMonth = day;
            monthName = CommonString.getMonthName((month + 1));
            String date = PollSettingsFragment.padTwoDigits(dayOfMonth)+"-"+monthName+"-"+ PollSettingsFragment.padTwoDigits(PollSettingsFragment.this.year);
            Log.d(TAG, "datepicker: "+date);
            expiryEdit.setText(date+ "  12 AM");
            showHourPicker();
        }
    };

    /**
     * Turns the picker's 24-hour value into 12-hour form and appends it to the current expiry
     * text: 15 gives " 3 PM", 12 gives " 12 PM" and 9 gives " 9 AM".
     */
    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            hourOfDay = hour;
            String tag = "";
            if(hourOfDay > 12){
                hourOfDay = hourOfDay - 12;
                tag = " PM";
            }else if(hourOfDay == 12){
                tag = " PM";
            }else{
                tag = " AM";
            }
            String current = expiryEdit.getText().toString();
            expiryEdit.setText(current+" "+hourOfDay+ tag);
            Log.d(TAG, "timepicker: "+hourOfDay);
        }
    };

    /**
     * Holds a snapshot of the upload values taken when the task is created. The progress dialog is
     * shown before the request starts and closed when it ends, and the success dialog appears only
     * when the reply's success value reads as true.
     */
    private class AddPollingTask extends AsyncTask<Void, Void, Void> {
        private final String action;
        private final String token;
        private final String title;
        private final String description;
        private final String participant;
        private final String response;
        private final String winPercentage;
        private final String expiryDate;
        private final String questions;
        private final String options;

        WebService webService = new WebService();

        AddPollingTask(String action, String token, String title, String description, String participant, String response, String winPercentage, String expiryDate, String questions, String options) {
            this.action = action;
            this.token = token;
            this.title = title;
            this.description = description;
            this.participant = participant;
            this.response = response;
            this.winPercentage = winPercentage;
            this.expiryDate = expiryDate;
            this.questions = questions;
            this.options = options;
        }

        /**
         * Runs off the UI thread and fills the fragment's shared params with the task's values, so
         * later edits to the screen do not change a request already under way.
         * Boolean.parseBoolean yields true only for the text "true" in any case; any other value
         * counts as a failure, which is only logged.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            requestParams.put("sAction", action);
            requestParams.put("sToken" , token);
            requestParams.put("sTittle" , title);
            requestParams.put("sDescription" , description);
            requestParams.put("sParticipant" , participant);
            requestParams.put("sResponse" , response);
            requestParams.put("sWinPercentage" , winPercentage);
            requestParams.put("sExpiryDate" , expiryDate);
            requestParams.put("sQuestions" , questions);
            requestParams.put("sOptions" , options);

            responseMap = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            if(!success){
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        /**
         * Runs on the UI thread after doInBackground, so success is already set. A failed upload
         * closes the progress dialog and shows nothing more.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            if(success){
                showSuccessDialog();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }
}
