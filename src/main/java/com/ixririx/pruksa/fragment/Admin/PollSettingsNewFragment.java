/*
 * Collects the last settings of a new poll (expiry date and hour, participant groups, minimum
 * responses and winning percentage), validates them and sends the whole poll to the server. The
 * title, description, questions and options arrive in the fragment arguments and are held until
 * upload. Toggling a group edits selectedParticipants, rebuilds the comma-joined recipientList and
 * asks the server for that selection's head count. That count fills the total field and caps the
 * minimum-participant check. Three AsyncTasks call WebService and store results in fields that
 * their onPostExecute applies on the UI thread.
 */
package com.ixririx.pruksa.fragment.Admin;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TimePicker;

import com.loopj.android.http.RequestParams;

import com.shawnlin.numberpicker.NumberPicker;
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

/**
 * Expects onCreate to run before onCreateView. The session token and poll content read there are
 * used by the requests that initViews starts and by the upload handler.
 */
public class PollSettingsNewFragment extends Fragment {

    /**
     * Each participant group has an unselected and a selected layout, and clicking the visible one
     * swaps which is shown. dummyLayout takes the committee option's place when the server returns
     * no committee members.
     */
    private LinearLayout adminLayout, committeeLayout, unitOwnerLayout, residentLayout, adminSelectedLayout, committeeSelectedLayout, unitOwnerSelectedLayout, residentSelectedLayout, dummyLayout;
    private LinearLayout pollLayout;
    /**
     * Kept in a field so onDestroyView can detach the same instance from pollLayout's tree
     * observer.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;
    private TextInputLayout expiryLayout, totalParticipantLayout, minParticipantLayout, minPercentageLayout;
    private TextView textFragmentName, participantLabel, selectParticipantWarning, participantExceededError, participantEmptyError, expiryEmptyError, percentageEmptyError, invalidPercentageError, unitOwnerSelectedText, unitOwnerText;
    private EditText expiryEditText, totalParticipantEdit, minParticipantEdit, minPercentageEdit;
    private ImageButton navigateBackButton;
    private ScrollView scrollView;
    private Button backButton, uploadButton;

    // Poll Variable
    private String pollTitle, pollDescription, questionList, optionList, minParticipant, minPercentage, expiryDateTime, totalParticipants;

    /**
     * Server action sent as sAction by AddPollingTask.
     */
    private String action = "addPolling2";
    /**
     * Head count from the last successful count response, kept as text. It stays null until one
     * arrives, and the upload check treats null the same as the minimum being exceeded.
     */
    private String recipientCount;
    /**
     * These flags mirror the contents of selectedParticipants. Unit owners and residents start
     * selected, matching the two entries added in initViews. The upload check uses them only to
     * require at least one group.
     */
    private boolean adminSelected = false, committeeSelected = false, unitOwnerSelected = true, residentSelected = true;
    /**
     * Filled from the session in onCreate when the user is logged in. Otherwise token stays null
     * and is still passed to every request.
     */
    private String companyId = "", token, fragmentFrom = "";

    // Additional List Variable
    ArrayList<HashMap<String, Object>> adminList = new ArrayList<>();
    /**
     * Admin and committee names, each a map with a single name key. GetAdminsAndCommitteeTask
     * appends to them and showAdminCommitteeDialog lists them.
     */
    ArrayList<HashMap<String, Object>> committeeList = new ArrayList<>();
    /**
     * Group codes in the order they were selected. Adding admins to the defaults gives
     * RESIDENTOWNER, RESIDENT, ADMIN, which updateRecipientList joins with commas.
     */
    private ArrayList<String> selectedParticipants;
    /**
     * Comma-joined form of selectedParticipants, sent both to the count request and as
     * sParticipant on upload.
     */
    private String recipientList = "";
    CustomAdminCommitteeAdapter adapter;
    private AlertDialog alertDialog;

    // Session Manager Variable
    SessionManager session;
    /**
     * Loading indicator used only by CountSelectedRecipientTask; the other requests use the
     * CommonUtilities progress dialog.
     */
    ProgressDialog progressDialog;

    // WebService Variable
    HashMap<String, Object> response;
    /**
     * Server actions for fetching names and for counting the chosen groups. Each task compares its
     * action with these before parsing the data array.
     */
    private String action2 = "getAdminsAndCommittee", action3 = "countSelectedRecipient";

    /**
     * Shared by all three tasks; each doInBackground replaces it with a fresh instance before
     * adding its own parameters.
     */
    RequestParams requestParams = new RequestParams();
    JSONArray dataArray;
    /**
     * Written from the response by AddPollingTask and GetAdminsAndCommitteeTask and read in their
     * onPostExecute. CountSelectedRecipientTask declares its own field of the same name, which
     * hides this one inside that task.
     */
    Boolean success;

    // API Return Variable
    private String adminName, committeeName;

    private int selectedRecipientCount = 0;

    //Date Picker
    private int pickedYear, pickedMonth, pickedDay, defaultYear, defaultMonth, defaultDay;
    /**
     * Set by the date callback from CommonString.getMonthName for the one-based month.
     */
    private String pickedMonthName;

    //Time Picker
    private int pickedHour, pickedMinute;
    /**
     * Assigned by showHourPickerDialog. setExpiryHour reads its value, so the hour dialog must be
     * built before AM or PM can be tapped.
     */
    private NumberPicker numberPicker;

    /**
     * Left-pads single-digit values with a zero: 5 becomes 05 and 12 stays 12. A four-digit year
     * passes through unchanged.
     */
    private static String padTwoDigits(int n) {
        return ((n < 10) ? ("0" + String.valueOf(n)) : String.valueOf(n));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.fragment_poll_setting_new,
                container, false);

        // Hide the action bar
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        // Order matters. initViews assigns the views that setListeners and
        // adjustSelectedUnitOwnerText use, and it also starts the first count and name requests.
        initViews(rootview);
        setListeners();
        adjustSelectedUnitOwnerText();

        return rootview;
    }

    @Override
    public void onDestroyView() {
        // The layout listener refers to this view hierarchy, so it is removed before the views go
        // away. The null checks cover a view that was never fully set up.
        if (pollLayout != null && keyboardLayoutListener != null) {
            pollLayout.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardLayoutListener);
        }
        super.onDestroyView();
    }

    /**
     * Starts AddPollingTask only when the network is available and the host answers. Otherwise it
     * dismisses any shown progress dialog and shows a connection message. The arguments are the
     * validated and converted values from the upload handler.
     */
    public void addPolling(String pollTitle, String pollDescription, String participants, String minParticpant, String minPercentage,
                  String expiryDateTime, String questionList, String optionList, String totalParticipants){
        if(CommonUtilities.isNetworkAvailable(getActivity())){
            if(CommonUtilities.isHostReachable()){
                new AddPollingTask(action, token, pollTitle, pollDescription, participants, minParticpant, minPercentage,
                        expiryDateTime, questionList, optionList, totalParticipants).execute();

                // The connection flag is reset after each request is started, as in the other two
                // request methods.
                CommonUtilities.connectionChecked = false;
            } else {
                CommonUtilities.dismissProgressDialog();

                String errorMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();

            String errorMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
        }
    }

    /**
     * Looks up every view, sets the upper-cased hints and labels, seeds the default groups, then
     * starts the count and name requests. Must run before setListeners.
     */
    public void initViews(View rootview){

        adminLayout = (LinearLayout) rootview.findViewById(R.id.ll_participant_admin);
        adminSelectedLayout = (LinearLayout) rootview.findViewById(R.id.ll_participant_admin_selected);

        committeeLayout = (LinearLayout) rootview.findViewById(R.id.ll_participant_committee);
        committeeSelectedLayout = (LinearLayout) rootview.findViewById(R.id.ll_participant_committee_selected);

        unitOwnerLayout = (LinearLayout) rootview.findViewById(R.id.ll_participant_unitowner);
        unitOwnerSelectedLayout = (LinearLayout) rootview.findViewById(R.id.ll_participant_unitowner_selected);

        residentLayout = (LinearLayout) rootview.findViewById(R.id.ll_participant_resident);
        residentSelectedLayout = (LinearLayout) rootview.findViewById(R.id.ll_participant_resident_selected);

        dummyLayout = (LinearLayout) rootview.findViewById(R.id.ll_participant_dummy);

        pollLayout = (LinearLayout) rootview.findViewById(R.id.ll_poll);
        scrollView = (ScrollView) rootview.findViewById(R.id.sv_poll_setting);

        expiryLayout = (TextInputLayout) rootview.findViewById(R.id.til_poll_expiry);
        totalParticipantLayout = (TextInputLayout) rootview.findViewById(R.id.til_total_participant);
        minParticipantLayout = (TextInputLayout) rootview.findViewById(R.id.til_minimum_participant);
        minPercentageLayout = (TextInputLayout) rootview.findViewById(R.id.til_minimum_percentage);

        expiryEditText = (EditText) rootview.findViewById(R.id.edt_expiry_datetime);
        totalParticipantEdit = (EditText) rootview.findViewById(R.id.edt_total_participant);
        minParticipantEdit = (EditText) rootview.findViewById(R.id.edt_minimum_participant);
        minPercentageEdit = (EditText) rootview.findViewById(R.id.edt_minimum_percentage);

        textFragmentName = (TextView) rootview.findViewById(R.id.tv_fragment_name);
        participantLabel = (TextView) rootview.findViewById(R.id.tv_participant);
        selectParticipantWarning = (TextView) rootview.findViewById(R.id.tv_please_select_participant);
        participantExceededError = (TextView) rootview.findViewById(R.id.tv_num_participant_exceeded);
        participantEmptyError = (TextView) rootview.findViewById(R.id.tv_num_participant_empty);
        expiryEmptyError = (TextView) rootview.findViewById(R.id.tv_poll_expiry_empty);
        percentageEmptyError = (TextView) rootview.findViewById(R.id.tv_minimum_percentage_empty);
        invalidPercentageError = (TextView) rootview.findViewById(R.id.tv_invalid_percentage);
        unitOwnerSelectedText = (TextView) rootview.findViewById(R.id.tv_participant_unitowner_selected);
        unitOwnerText = (TextView) rootview.findViewById(R.id.tv_participant_unitowner);

        navigateBackButton = (ImageButton) rootview.findViewById(R.id.img_navigate_back);
        backButton = (Button) rootview.findViewById(R.id.btn_back);
        uploadButton = (Button) rootview.findViewById(R.id.btn_upload);

        textFragmentName.setText(getResources().getString(R.string.txt_settings));
        expiryLayout.setHint(getResources().getString(R.string.txt_poll_expiry).toUpperCase());
        participantLabel.setText(getResources().getString(R.string.txt_participants).toUpperCase());
        totalParticipantLayout.setHint(getResources().getString(R.string.txt_total_num_participants).toUpperCase());
        minParticipantLayout.setHint(getResources().getString(R.string.txt_min_participant_required).toUpperCase());
        minPercentageLayout.setHint(getResources().getString(R.string.txt_min_percentage_needed_to_win_poll).toUpperCase());

        // Default selection matching unitOwnerSelected and residentSelected being true. The
        // updateRecipientList call that follows requests the count for these two groups.
        selectedParticipants = new ArrayList<>();
        selectedParticipants.add("RESIDENTOWNER");
        selectedParticipants.add("RESIDENT");

        updateRecipientList();
        getAdminsAndCommittee();
    }

    /**
     * Same connection guard as addPolling. On success CountSelectedRecipientTask shows its own
     * loading dialog and later writes the returned count into the total participants field.
     */
    public void countSelectedRecipient(String recipientList){
        if(CommonUtilities.isNetworkAvailable(getActivity())){
            if(CommonUtilities.isHostReachable()){
                new CountSelectedRecipientTask(action3, token, recipientList).execute();

                CommonUtilities.connectionChecked = false;
            } else {
                CommonUtilities.dismissProgressDialog();

                String errorMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();

            String errorMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());
        session = new SessionManager(getActivity());

        // Reads companyid and token from the stored user details only when the session reports a
        // login.
        if (session.isLoggedIn()) {
            session.redirectToLogin();
            HashMap<String, String> session = this.session.getUserDetails();
            companyId = session.get("companyid");
            token = session.get("token");
        }

        Bundle bundle = this.getArguments();

        // Poll content from the previous step. A missing key leaves its field null, and the value
        // is sent as it stands on upload.
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            pollTitle = bundle.getString("pollingTittle");
            pollDescription = bundle.getString("pollingDesc");
            questionList = bundle.getString("questionlist");
            optionList = bundle.getString("optionlist");

            Log.d("PollSettingsNewFragment", "bundle: " + bundle);

        }
    }

    /**
     * Shows a non-cancellable dialog listing the admins or committee members loaded so far, with
     * the list size replacing the [Count] placeholder in the title. Any other argument shows the
     * dialog with no adapter. The progress bar is swapped for the list right after the adapter is
     * set, because the data is already in memory.
     */
    private void showAdminCommitteeDialog(final String adminOrCommittee){
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View dialogView = inflater.inflate(R.layout.dialog_committee_list, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);

        // Initialize Dialog Layout
        LinearLayout rootLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        ListView adminCommitteeListView = (ListView) dialogView.findViewById(R.id.lv_admin_committee);

        Button buttonProceed = (Button) dialogView.findViewById(R.id.btn_proceed);

        final TextView committeeTitle = (TextView) dialogView.findViewById(R.id.tv_title);
        final ProgressBar progressBar = (ProgressBar) dialogView.findViewById(R.id.pb_dialog);
        committeeTitle.setVisibility(View.GONE);
        adminCommitteeListView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        try{
            if(adminOrCommittee.equals("ADMIN")){
                committeeTitle.setText(getResources().getString(R.string.txt_list_admins).replace("[Count]",String.valueOf(adminList.size())));

                adapter = new CustomAdminCommitteeAdapter(getActivity(), adminList,
                        R.layout.list_single_committee_name, new String[] {}, new int[] {});
                adminCommitteeListView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            } else if(adminOrCommittee.equals("COMMITTEE")){
                committeeTitle.setText(getResources().getString(R.string.txt_list_committee_members).replace("[Count]",String.valueOf(committeeList.size())));

                adapter = new CustomAdminCommitteeAdapter(getActivity(), committeeList,
                        R.layout.list_single_committee_name, new String[] {}, new int[] {});
                adminCommitteeListView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }

            progressBar.setVisibility(View.GONE);
            committeeTitle.setVisibility(View.VISIBLE);
            adminCommitteeListView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Rounded backgrounds are applied only on API 21 and later; older versions keep the layout
        // defaults.
        if(Build.VERSION.SDK_INT >= 21){
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            buttonProceed.setBackgroundResource(R.drawable.common_dialog_button);
        }

        alertDialog = builder.create();
        // The transparent window background lets the layout's own background give the dialog its
        // shape.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        // Proceed only closes the dialog; the group chosen before it opened stays selected.
        buttonProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Hides the soft keyboard for the window that holds the given view.
     */
    public void hideKeyboard(View view){
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Same connection guard as addPolling. Names are appended to adminList and committeeList, so a
     * second call adds to the entries already loaded.
     */
    public void getAdminsAndCommittee(){
        if(CommonUtilities.isNetworkAvailable(getActivity())){
            if(CommonUtilities.isHostReachable()){
                new GetAdminsAndCommitteeTask(action2, token).execute();

                CommonUtilities.connectionChecked = false;
            } else {
                CommonUtilities.dismissProgressDialog();

                String errorMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();

            String errorMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
        }
    }

    /**
     * Rewrites only the hour of the expiry text with the picker's value. The text is parsed with
     * the pattern the date callback produces, the date part is reformatted, and the new hour and
     * suffix are appended; the suffix carries its own leading space. With the picker on 7 and "
     * PM" the text ends in ", 7 PM". Text that cannot be parsed is left unchanged.
     */
    private void setExpiryHour(String amOrPM){
        String dateText = expiryEditText.getText().toString();
        SimpleDateFormat beforeDateFormat = new SimpleDateFormat("dd MMM yyyy, h a", Locale.ENGLISH);
        SimpleDateFormat afterDateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        Date date;

        try {
            date = beforeDateFormat.parse(dateText);

            String newDate = afterDateFormat.format(date).toUpperCase();

            expiryEditText.setText( newDate + ", " + String.valueOf(numberPicker.getValue()) + amOrPM );

            Log.d("PollSettingsNewFragment", "expiry time: " + expiryEditText.getText().toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public void setListeners(){
        // Detects the soft keyboard by comparing the root view height with the bottom of the
        // visible window frame. With a 2000 px root and a visible bottom at 1200, the difference
        // of 800 exceeds the 15 percent threshold of 300, so the buttons hide. A difference of 100
        // keeps them visible.
        keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                Rect r = new Rect();
                pollLayout.getWindowVisibleDisplayFrame(r);
                int heightDiff = pollLayout.getRootView().getHeight() - (r.bottom);
                Log.d("PollSettingsNewFragment", "keypadHeight = " + heightDiff);

                // Hide the bottom buttons while the keyboard is shown
                if (heightDiff > pollLayout.getRootView().getHeight() * 0.15) {
                    uploadButton.setVisibility(View.GONE);
                    backButton.setVisibility(View.GONE);
                } else {
                    uploadButton.setVisibility(View.VISIBLE);
                    backButton.setVisibility(View.VISIBLE);
                }
            }
        };
        pollLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);

        // A touch on the form hides the keyboard when the touched view holds focus. Returning
        // false lets normal touch handling and scrolling continue.
        pollLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(view.hasFocus()){
                    hideKeyboard(view);
                }

                return false;
            }
        });

        // The same keyboard hiding applies to touches that land on the scroll view.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(view.hasFocus()){
                    hideKeyboard(view);
                }

                return false;
            }
        });

        // Each editable field hides the keyboard when it loses focus.
        expiryEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                if(!focused){
                    hideKeyboard(view);
                }
            }
        });

        // Focus loss on the minimum field only hides the keyboard; no formatting is applied.
        minParticipantEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                if(!focused){
                    hideKeyboard(view);
                }
            }
        });

        // On focus loss the percentage gets a trailing percent sign if it has none, so 50 shows as
        // 50%, and an empty field becomes just the sign. The upload handler strips the sign again
        // before checking.
        minPercentageEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                if(!focused){
                    hideKeyboard(view);

                    if(!minPercentageEdit.getText().toString().contains("%")){
                        minPercentageEdit.setText(minPercentageEdit.getText() + "%");
                    }
                }
            }
        });

        // Editing the minimum clears both participant errors, so an old message does not stay on
        // screen while the user types.
        minParticipantEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                participantExceededError.setVisibility(View.GONE);
                participantEmptyError.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Editing the percentage clears both percentage errors. This is the only place in the form
        // logic that hides invalidPercentageError, because hidePercentageErrors hides just the
        // empty error.
        minPercentageEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                percentageEmptyError.setVisibility(View.GONE);
                invalidPercentageError.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Both back controls pop this fragment off the back stack without saving anything.
        navigateBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Opening the expiry picker starts the date-then-hour sequence. The date callback writes
        // the date with a default hour and then opens the hour dialog.
        expiryEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideParticipantErrors();
                hidePercentageErrors();
                createDialog(1).show();
            }
        });

        // Selecting admins swaps the layouts, shows the admin names and adds ADMIN before
        // requesting a new count. The layout swap makes the add and remove handlers alternate for
        // this group.
        adminLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adminLayout.setVisibility(View.GONE);
                adminSelectedLayout.setVisibility(View.VISIBLE);
                selectParticipantWarning.setVisibility(View.GONE);

                hideParticipantErrors();
                hidePercentageErrors();

                showAdminCommitteeDialog("ADMIN");

                adminSelected = true;
                selectedParticipants.add("ADMIN");

                updateRecipientList();
            }
        });

        // Deselecting removes the ADMIN entry and requests a new count; no dialog is shown.
        adminSelectedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adminSelectedLayout.setVisibility(View.GONE);
                adminLayout.setVisibility(View.VISIBLE);

                hideParticipantErrors();
                hidePercentageErrors();

                adminSelected = false;
                selectedParticipants.remove("ADMIN");

                updateRecipientList();
            }
        });

        // Works like the admin handler, but shows committee names and adds COMMITTEE.
        committeeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                committeeLayout.setVisibility(View.GONE);
                committeeSelectedLayout.setVisibility(View.VISIBLE);
                selectParticipantWarning.setVisibility(View.GONE);

                hideParticipantErrors();
                hidePercentageErrors();

                showAdminCommitteeDialog("COMMITTEE");

                committeeSelected = true;
                selectedParticipants.add("COMMITTEE");

                updateRecipientList();
            }
        });

        // Removes COMMITTEE and requests a new count.
        committeeSelectedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                committeeSelectedLayout.setVisibility(View.GONE);
                committeeLayout.setVisibility(View.VISIBLE);

                hideParticipantErrors();
                hidePercentageErrors();

                committeeSelected = false;
                selectedParticipants.remove("COMMITTEE");

                updateRecipientList();
            }
        });

        // Adds RESIDENTOWNER and requests a new count. Unlike admins and committee, no name list
        // is shown.
        unitOwnerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unitOwnerLayout.setVisibility(View.GONE);
                unitOwnerSelectedLayout.setVisibility(View.VISIBLE);
                selectParticipantWarning.setVisibility(View.GONE);

                hideParticipantErrors();
                hidePercentageErrors();

                unitOwnerSelected = true;
                selectedParticipants.add("RESIDENTOWNER");

                updateRecipientList();

            }
        });

        // Besides removing RESIDENTOWNER and requesting a new count, re-fits the unselected unit
        // owner label once layout has run.
        unitOwnerSelectedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unitOwnerSelectedLayout.setVisibility(View.GONE);
                unitOwnerLayout.setVisibility(View.VISIBLE);

                hideParticipantErrors();
                hidePercentageErrors();

                unitOwnerSelected = false;
                selectedParticipants.remove("RESIDENTOWNER");

                updateRecipientList();

                // Adjust padding and text size of the unselected label for Spanish by screen density
                unitOwnerText.post(new Runnable() {
                    public void run() {

                        // Runs in a post so the label has been laid out and getLineCount reflects
                        // the wrapped text. Only a locale string that is exactly es, with no
                        // country part, changes anything; other locales keep the layout values.
                        int numLinesNotSelected = unitOwnerText.getLineCount();
                        String selectedLocale =
                                getResources().getConfiguration().locale.toString();
                        int dpi = getResources().getDisplayMetrics().densityDpi;

                        Log.d("PollSettingsNewFragment", "Unselected Tv Line Count"+numLinesNotSelected);
                        Log.d("PollSettingsNewFragment", "Language Detected Unselected: "+selectedLocale.toString());

                        // Ranges are tested in order and the first match wins. A two-line label at
                        // 395 dpi falls in 390 to 520 and gets padding 4,0,4,22 at size 7, not the
                        // later 290 to 400 branch. Padding is in pixels and text size in scaled
                        // pixels.
                        if(numLinesNotSelected == 2){
                            if(selectedLocale.equals("es") && (dpi >=620 && dpi <=740)){
                                unitOwnerText.setPadding(4, 0, 4, 25);
                                unitOwnerText.setTextSize(7);
                            }else if(selectedLocale.equalsIgnoreCase("es") && (dpi >=390 && dpi <=520)){
                                unitOwnerText.setPadding(4, 0, 4, 22);
                                unitOwnerText.setTextSize(7);
                            }else if(selectedLocale.equalsIgnoreCase("es") && (dpi < 400 && dpi > 290)){
                                unitOwnerText.setTextSize(6);
                                unitOwnerText.setPadding(4, 0, 4, 36);
                            }else if(selectedLocale.equalsIgnoreCase("es") && dpi <= 160){
                                unitOwnerText.setPadding(48, 0, 48, 12);
                                unitOwnerText.setTextSize(16);
                            }else if(selectedLocale.equalsIgnoreCase("es") && (dpi < 290 && dpi > 160)){
                                unitOwnerText.setPadding(48, 0, 48, 20);
                                unitOwnerText.setTextSize(16);
                            }

                        }else if(numLinesNotSelected == 1){
                            // For a one-line label, 600 dpi falls in the 590 to 690 range and gets
                            // side padding of 88 at size 7.5.
                            if(selectedLocale.equalsIgnoreCase("es") && (dpi >=390 && dpi <=520)){
                                unitOwnerText.setPadding(32, 0, 32, 16);
                                unitOwnerText.setTextSize(7.5F);
                            }else if(selectedLocale.equalsIgnoreCase("es") && (dpi >520 && dpi <=590)){
                                unitOwnerText.setPadding(32, 0, 32, 16);
                                unitOwnerText.setTextSize(8);
                            }else if(selectedLocale.equalsIgnoreCase("es") && (dpi >590 && dpi <=690)){
                                unitOwnerText.setPadding(88, 0, 88, 16);
                                unitOwnerText.setTextSize(7.5F);
                            }else if(selectedLocale.equalsIgnoreCase("es") && (dpi < 290 && dpi > 160)){
                                unitOwnerText.setPadding(48, 0, 48, 20);
                                unitOwnerText.setTextSize(16);
                            }else if(selectedLocale.equalsIgnoreCase("es") && dpi <=160){
                                unitOwnerText.setPadding(48, 0, 48, 12);
                                unitOwnerText.setTextSize(16);
                            }


                        }
                    }
                });
            }
        });

        // Adds RESIDENT and requests a new count, the same way as unit owners.
        residentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                residentLayout.setVisibility(View.GONE);
                residentSelectedLayout.setVisibility(View.VISIBLE);
                selectParticipantWarning.setVisibility(View.GONE);

                hideParticipantErrors();
                hidePercentageErrors();

                residentSelected = true;
                selectedParticipants.add("RESIDENT");

                updateRecipientList();
            }
        });

        // Removes RESIDENT and requests a new count.
        residentSelectedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                residentSelectedLayout.setVisibility(View.GONE);
                residentLayout.setVisibility(View.VISIBLE);

                hideParticipantErrors();
                hidePercentageErrors();

                residentSelected = false;
                selectedParticipants.remove("RESIDENT");

                updateRecipientList();
            }
        });

        // Tapping one numeric field clears the other field's errors and focus.
        minParticipantEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hidePercentageErrors();
            }
        });

        minPercentageEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideParticipantErrors();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Validates in a fixed order and stops at the first failure: expiry present, at least one
        // group, minimum not empty and not 0, minimum within the last recipient count, then a
        // percentage from 1 to 100. Only when all of these pass is the expiry converted and the
        // poll submitted.
        uploadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                boolean cancel = false;
                View focusView = null;

                // Reset the error of the edit texts
                expiryEditText.setError(null);
                minParticipantEdit.setError(null);
                minPercentageEdit.setError(null);

                hideParticipantErrors();
                hidePercentageErrors();

                // The values are copied into fields so the submitted ones are exactly those
                // validated. The percent sign is stripped, so 75% becomes 75.
                expiryDateTime = expiryEditText.getText().toString();
                minParticipant = minParticipantEdit.getText().toString();
                totalParticipants = totalParticipantEdit.getText().toString();
                minPercentage = minPercentageEdit.getText().toString();
                minPercentage = minPercentage.replace("%","");

                // Validate the input fields
                if (TextUtils.isEmpty(expiryDateTime)) {
                    expiryEmptyError.setVisibility(View.VISIBLE);

                    cancel = true;
                    focusView = expiryEditText;
                } else if(!adminSelected && !committeeSelected && !unitOwnerSelected && !residentSelected){
                    selectParticipantWarning.setVisibility(View.VISIBLE);

                    cancel = true;
                } else {
                    // A minimum of 0 counts as empty. The count check compares numbers, so 12
                    // against a count of 10 shows the exceeded error, while 10 against 10 passes.
                    if(TextUtils.isEmpty(minParticipant) || minParticipant.equals("0")){
                        participantEmptyError.setVisibility(View.VISIBLE);

                        cancel = true;
                        focusView = minParticipantEdit;
                    } else if(recipientCount == null || Integer.parseInt(minParticipant) > Integer.parseInt(recipientCount)){
                        participantExceededError.setVisibility(View.VISIBLE);

                        cancel = true;
                        focusView = minParticipantEdit;
                    } else {
                        // An empty percentage, including a field that held only the percent sign,
                        // clears the field and shows the empty error.
                        if(TextUtils.isEmpty(minPercentage)){
                            minPercentageEdit.setText("");
                            percentageEmptyError.setVisibility(View.VISIBLE);

                            cancel = true;
                            focusView = minPercentageEdit;
                        } else {
                            // The accepted range is 1 to 100 inclusive; 0 or 150 clears the field
                            // and shows the invalid error.
                            if(Long.parseLong(minPercentage) > 0 && Long.parseLong(minPercentage) <= 100){
                                cancel = false;
                            } else {
                                minPercentageEdit.setText("");
                                invalidPercentageError.setVisibility(View.VISIBLE);

                                cancel = true;
                                focusView = minPercentageEdit;
                            }
                        }
                    }
                }

                // focusView is null for the missing-group case, so only the warning text appears.
                if (cancel) {
                    if (focusView != null) {
                        focusView.requestFocus();
                    }
                } else {
                    // Converts the displayed expiry into the yyyy-MM-dd H:00:00 form sent to the
                    // server. A display ending in ", 7 PM" gives hour 19, and minutes and seconds
                    // are always written as 00.
                    SimpleDateFormat beforeDateFormat = new SimpleDateFormat("dd MMM yyyy, h a", Locale.ENGLISH);
                    SimpleDateFormat afterDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                    SimpleDateFormat amOrPM = new SimpleDateFormat("a", Locale.ENGLISH);
                    SimpleDateFormat getHour = new SimpleDateFormat("h", Locale.ENGLISH);
                    Date date;

                    try {
                        date = beforeDateFormat.parse(expiryDateTime);

                        String newDate = afterDateFormat.format(date).toUpperCase();
                        String newAmOrPM = amOrPM.format(date).toUpperCase();
                        int hour = Integer.parseInt(getHour.format(date));

                        Log.d("PollSettingsNewFragment", "expiry:" + expiryDateTime + " after parse:" + newDate + " " + newAmOrPM+ " " +hour );

                        // Convert the 12-hour value to a 24-hour value
                        int finalDate;

                        // Converts the 12-hour value to 24-hour. PM adds 12 except at 12 PM, which
                        // stays 12; 12 AM becomes 0, and other AM hours keep their value. The hour
                        // is not zero-padded, so 7 AM yields 7:00:00.
                        if(newAmOrPM.equalsIgnoreCase("PM")){
                            if(hour != 12){
                                finalDate = hour + 12;
                            } else {
                                finalDate = hour;
                            }
                        } else {
                            if(hour != 12){
                                finalDate = hour;
                            } else {
                                finalDate = 0;
                            }
                        }

                        String afterAgain = newDate + " " + finalDate + ":00:00";

                        Log.d("PollSettingsNewFragment", "afteragain: " + afterAgain);

                        expiryDateTime = afterAgain;
                    } catch (ParseException e) {
                        e.printStackTrace();
                        expiryEditText.setError(getString(R.string.error_field_required));
                        expiryEditText.requestFocus();
                        return;
                    }

                    // recipientList, the comma-joined group codes, is what the server receives as
                    // participants.
                    addPolling(pollTitle, pollDescription, recipientList, minParticipant, minPercentage, expiryDateTime, questionList, optionList, totalParticipants);
                }
            }
        });
    }

    /**
     * Shown after a successful upload. Create more trims the back stack to its first entry and
     * opens a fresh NewPoll2Fragment. Close empties the back stack and opens PollListingFragment.
     * Both pass FRAGMENT_FROM so the next screen knows where it came from.
     */
    private void showSuccessDialog(){

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View dialogView = inflater.inflate(R.layout.dialog_common_two_button, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);

        // Initialize Dialog Layout
        LinearLayout rootLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        Button buttonCancel = (Button) dialogView.findViewById(R.id.btn_negative);
        Button buttonAction = (Button) dialogView.findViewById(R.id.btn_positive);

        TextView messageText = (TextView) dialogView.findViewById(R.id.tv_msg);
        ImageView iconImage = (ImageView) dialogView.findViewById(R.id.img_icon);

        if(Build.VERSION.SDK_INT >= 21){
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            buttonCancel.setBackgroundResource(R.drawable.common_dialog_button_left);
            buttonAction.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        try{
            buttonAction.setText(getResources().getString(R.string.txt_create_more));
            buttonCancel.setText(getResources().getString(R.string.txt_close));

            messageText.setText(getResources().getString(R.string.txt_success_upload_poll_new));
            iconImage.setImageResource(R.drawable.dialog_icon_thick);
        } catch (Exception e){
            Log.e("PollSettingsNewFragment", "" + e.getMessage());
        }

        alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        buttonAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();

                Bundle args = new Bundle();
                args.putString( "FRAGMENT_FROM","PollSettingsNewFragment");

                Fragment fragment = new NewPoll2Fragment();
                fragment.setArguments(args);

                FragmentManager fm = getActivity().getSupportFragmentManager();
                // The pop is queued before the transaction is committed, so the replacement lands
                // on top of the trimmed stack.
                popBackStackFromSecondEntry();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.replace(R.id.frame_container, fragment);
                transaction.addToBackStack("PollListingFragment");
                transaction.commit();

            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();

                Bundle args = new Bundle();
                args.putString( "FRAGMENT_FROM","PollSettingsNewFragment");

                Fragment fragment = new PollListingFragment();
                fragment.setArguments(args);

                FragmentManager fm = getActivity().getSupportFragmentManager();
                clearBackStack();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.replace(R.id.frame_container, fragment);
                transaction.addToBackStack("PollSettingsNewFragment");
                transaction.commit();
            }
        });
    }

    /**
     * Pops entry 1 and everything above it, keeping only the first entry, so a stack of A, B, C
     * becomes A.
     */
    private void popBackStackFromSecondEntry() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            // 1 pops the given entry inclusive
            fm.popBackStack(fm.getBackStackEntryAt(1).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Pops from the first entry inclusive, which empties the back stack.
     */
    private void clearBackStack(){
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            // 1 pops the given entry inclusive
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Shows an hour wheel from 1 to 12 that wraps from 12 back to 1. Tapping AM or PM writes the
     * picked hour into the expiry text through setExpiryHour and closes the dialog. Closing it any
     * other way keeps the 12 AM set by the date callback.
     */
    private void showHourPickerDialog(){
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_number_picker);

        TextView amText = (TextView) dialog.findViewById(R.id.tv_am);
        TextView pmText = (TextView) dialog.findViewById(R.id.tv_pm);
        numberPicker = (NumberPicker) dialog.findViewById(R.id.numberPicker1);
        numberPicker.setMaxValue(12);
        numberPicker.setMinValue(1);
        numberPicker.setWrapSelectorWheel(true);
        numberPicker.setTextSize(getResources().getDimension(R.dimen.common_font_size));
        numberPicker.setDividerColor(getResources().getColor(R.color.common_text_color));
        numberPicker.setTextColor(getResources().getColor(R.color.common_text_color_new));
        numberPicker.setSelectedTextColor(getResources().getColor(R.color.common_text_color));

        amText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setExpiryHour(" AM");
                dialog.dismiss();
            }
        });

        pmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setExpiryHour(" PM");
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Clearing focus as well as the errors takes the cursor off the field. If the field had focus,
     * this also fires its focus listener, which hides the keyboard.
     */
    private void hideParticipantErrors(){
        participantExceededError.setVisibility(View.GONE);
        participantEmptyError.setVisibility(View.GONE);
        minParticipantEdit.clearFocus();
        minParticipantLayout.clearFocus();
    }

    /**
     * Hides only the empty-percentage error. Clearing focus from a focused percentage field also
     * fires its listener, which appends the percent sign.
     */
    private void hidePercentageErrors(){
        percentageEmptyError.setVisibility(View.GONE);
        minPercentageEdit.clearFocus();
        minPercentageLayout.clearFocus();
    }

    /**
     * Rebuilds the joined list from scratch and requests a new count on every call. Two groups
     * give RESIDENTOWNER,RESIDENT with no trailing comma; with no groups the list is a single
     * comma.
     */
    private void updateRecipientList(){
        recipientList = "";

        if(selectedParticipants.size() > 0){
            for (int i = 0; i < selectedParticipants.size(); i++) {

                String selectedRecipient = selectedParticipants.get(i);

                if(i == selectedParticipants.size()-1){
                    recipientList += selectedRecipient;
                } else {
                    recipientList += selectedRecipient + ",";
                }

            }
        } else {
            recipientList = ",";
        }

        countSelectedRecipient(recipientList);

        Log.d("PollSettingsNewFragment", "Selected Recipient: " + recipientList);
    }

    // Adjust padding and text size of the selected label for Spanish by screen density
    private void adjustSelectedUnitOwnerText(){
        // Applies the same posted, locale and density based fitting as the unselected label, once
        // after the view is created. Its two-line ranges split 390 to 460 from 470 to 520.
        unitOwnerSelectedText.post(new Runnable() {
            public void run() {
                int dpi = getResources().getDisplayMetrics().densityDpi;
                int numLinesSelected = unitOwnerSelectedText.getLineCount();
                String selectedLocale =
                        getResources().getConfiguration().locale.toString();

                Log.d("PollSettingsNewFragment", "what dpi"+dpi);
                Log.d("PollSettingsNewFragment", "Line Count Selected: "+numLinesSelected);
                Log.d("PollSettingsNewFragment", "Language Selected: "+selectedLocale);

                // A two-line selected label at 420 dpi lands in 390 to 460 and gets padding
                // 20,16,20,18 at size 7.3. A density between the listed ranges, such as 465,
                // leaves the label as laid out.
                if(numLinesSelected == 2){
                    if(selectedLocale.equals("es") && (dpi >=620 && dpi <=740)){
                        unitOwnerSelectedText.setPadding(2, 0, 2, 25);
                        unitOwnerSelectedText.setTextSize(7);
                    }else if(selectedLocale.equalsIgnoreCase("es") && (dpi >=390 && dpi <=460)){
                        unitOwnerSelectedText.setPadding(20, 16, 20, 18);
                        unitOwnerSelectedText.setTextSize(7.3F);
                    }else if(selectedLocale.equalsIgnoreCase("es") && (dpi >=470 && dpi <=520)){
                        unitOwnerSelectedText.setPadding(4, 0, 4, 22);
                        unitOwnerSelectedText.setTextSize(7);
                    }else if(selectedLocale.equalsIgnoreCase("es") && (dpi < 400 && dpi > 290)){
                        unitOwnerSelectedText.setTextSize(6);
                        unitOwnerSelectedText.setPadding(4, 0, 4, 36);
                    }else if(selectedLocale.equalsIgnoreCase("es") && dpi <= 160){
                        unitOwnerSelectedText.setPadding(48, 0, 48, 12);
                        unitOwnerSelectedText.setTextSize(16);
                    }else if(selectedLocale.equalsIgnoreCase("es") && (dpi < 290 && dpi > 160)){
                        unitOwnerSelectedText.setPadding(48, 0, 48, 20);
                        unitOwnerSelectedText.setTextSize(16);
                    }

                }else if(numLinesSelected == 1){
                    // One-line cases match the unselected label except at 390 to 520, where the
                    // side padding is 36 instead of 32.
                    if(selectedLocale.equalsIgnoreCase("es") && (dpi >=390 && dpi <=520)){
                        unitOwnerSelectedText.setPadding(36, 0, 36, 16);
                        unitOwnerSelectedText.setTextSize(7.5F);
                    }else if(selectedLocale.equalsIgnoreCase("es") && (dpi >520 && dpi <=590)){
                        unitOwnerSelectedText.setPadding(32, 0, 32, 16);
                        unitOwnerSelectedText.setTextSize(8);
                    }else if(selectedLocale.equalsIgnoreCase("es") && (dpi >590 && dpi <=690)){
                        unitOwnerSelectedText.setPadding(88, 0, 88, 16);
                        unitOwnerSelectedText.setTextSize(7.5F);
                    }else if(selectedLocale.equalsIgnoreCase("es") && (dpi < 290 && dpi > 160)){
                        unitOwnerSelectedText.setPadding(48, 0, 48, 20);
                        unitOwnerSelectedText.setTextSize(16);
                    }else if(selectedLocale.equalsIgnoreCase("es") && dpi <=160){
                        unitOwnerSelectedText.setPadding(48, 0, 48,12);
                        unitOwnerSelectedText.setTextSize(16);
                    }
                }
            }

        });
    }

    /**
     * Called when a date is picked. It stores the parts, builds the display text with the name of
     * the one-based month and adds a default hour of 12 AM so the text has the date-and-hour shape
     * that setExpiryHour and the upload handler parse. It then opens the hour dialog.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener =
            new DatePickerDialog.OnDateSetListener() {

                public void onDateSet(DatePicker view, int year, int month,
                                      int day) {
                    pickedYear = year;
                    pickedMonth = month;
                    pickedDay = day;

                    // DatePicker months are zero-based, hence the plus one before looking up the
                    // name.
                    pickedMonthName = CommonString.getMonthName(pickedMonth+1);

                    // The day is padded to two digits; the year already has four, so padding
                    // leaves it unchanged.
                    String textDisplay = padTwoDigits(pickedDay)+" "+pickedMonthName+" "+padTwoDigits(pickedYear);

                    Log.d("PollSettingsNewFragment", "datepicker: " + textDisplay);

                    expiryEditText.setText(textDisplay + ", 12 AM");
                    expiryEmptyError.setVisibility(View.GONE);

                    showHourPickerDialog();
                }
            };

    /**
     * Appends the picked hour in 12-hour form: 15 becomes 3 PM, 12 stays 12 PM and 9 becomes 9 AM.
     * It appends to the existing text rather than replacing an hour already there.
     */
    private TimePickerDialog.OnTimeSetListener timeSetListener =
            new TimePickerDialog.OnTimeSetListener() {

                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    pickedHour = hourOfDay;


                    if(pickedHour > 12){
                        pickedHour = pickedHour - 12;

                        String textDisplay = expiryEditText.getText().toString() + " " + pickedHour + " PM";

                        expiryEditText.setText(textDisplay);
                    } else if(pickedHour == 12) {
                        String textDisplay = expiryEditText.getText().toString() + " " + pickedHour + " PM";

                        expiryEditText.setText(textDisplay);
                    } else {
                        String textDisplay = expiryEditText.getText().toString() + " " + pickedHour + " AM";

                        expiryEditText.setText(textDisplay);
                    }

                    Log.d("PollSettingsNewFragment", "timepicker: " + pickedHour);
                }
            };

    /**
     * Id 1 builds the expiry date picker. Id 2 builds a 12-hour time picker that opens on the last
     * picked hour and minute. Any other id returns null.
     */
    protected Dialog createDialog(int id) {
        switch (id) {
            case 1:
                try{
                    // The earliest selectable day is three days from today and the latest is three
                    // months after that. Calendar rolls overflowing fields over, so day 30 plus 3
                    // moves into the next month.
                    Calendar calendar = Calendar.getInstance();

                    int year = calendar.get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH);
                    int day = calendar.get(Calendar.DAY_OF_MONTH) + 3;

                    DatePickerDialog dialog = new DatePickerDialog(getActivity(), dateSetListener, year, month, day);

                    DatePicker datePicker = dialog.getDatePicker();

                    calendar.set(year, month, day);
                    long currentTime = calendar.getTimeInMillis();
                    datePicker.setMinDate(currentTime);

                    Calendar oneMonthLaterCalendar = Calendar.getInstance();
                    oneMonthLaterCalendar.set(year, month + 3, day);

                    long oneMonthLaterTime = oneMonthLaterCalendar.getTimeInMillis();
                    datePicker.setMaxDate(oneMonthLaterTime);

                    return dialog;
                } catch (Exception e) {
                    // If building the bounded picker throws, a plain picker with no limits opens
                    // on the default date fields.
                    return new DatePickerDialog(getActivity(), dateSetListener, defaultYear, defaultMonth, defaultDay);
                }
            case 2:
                TimePickerDialog dialog2 = null;
                dialog2 = new TimePickerDialog(getActivity(), timeSetListener, pickedHour, pickedMinute, false);
                return dialog2;
        }
        return null;
    }

    /**
     * A SimpleAdapter given empty from and to arrays, so getView does all the binding itself. The
     * list passed in must be an ArrayList of HashMaps, because the constructor casts it.
     */
    public class CustomAdminCommitteeAdapter extends SimpleAdapter {
        private Context context;
        private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
        public LayoutInflater inflater = null;

        public CustomAdminCommitteeAdapter(Context context, List<? extends Map<String, ?>> items, int resource,
                                  String[] from, int[] to) {
            super(context, items, resource, from, to);
            this.context = context;
            this.items = (ArrayList<HashMap<String, Object>>) items;

            inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Reuses a recycled row through its ViewHolder tag, so findViewById runs only when a new
         * row is inflated. Rows are numbered from 1, so position 0 shows "1. " followed by the
         * name. An exception while binding is printed and the row is returned as it is.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            try {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_single_committee_name, null);

                    holder = new ViewHolder();
                    holder.nameText = (TextView) convertView.findViewById(R.id.tv_committee_name);

                    convertView.setTag(holder);
                }
                else {
                    holder = (ViewHolder) convertView.getTag();
                }

                HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);

                String name = (String) item.get("name");

                holder.nameText.setText((position + 1) + ". " + name);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }

        private class ViewHolder {
            TextView nameText;
        }
    }

    /**
     * Sends the complete poll in one request. The constructor encodes title, description,
     * questions and options with CommonUtilities.encodeText; the group list, numbers and expiry go
     * as given. The progress dialog covers the request, and only a successful response opens the
     * success dialog; a failure is only logged.
     */
    private class AddPollingTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action, token, pollTitle, pollDescription, participants, minParticpant, minPercentage,
                expiryDateTime, questionList, optionList, totalParticipants;

        AddPollingTask(String action, String token, String pollTitle, String pollDescription, String participants,
                       String minParticpant, String minPercentage, String expiryDateTime, String questionList,
                       String optionList, String totalParticipants) {
            this.action = action;
            this.token = token;
            this.participants = participants;
            this.minParticpant = minParticpant;
            this.minPercentage = minPercentage;
            this.expiryDateTime = expiryDateTime;
            this.totalParticipants = totalParticipants;
            this.pollTitle = CommonUtilities.encodeText(pollTitle);
            this.pollDescription = CommonUtilities.encodeText(pollDescription);
            this.questionList = CommonUtilities.encodeText(questionList);
            this.optionList = CommonUtilities.encodeText(optionList);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Uses the shared CommonUtilities dialog, which onPostExecute and the
            // connection-failure branches dismiss.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sTitle", pollTitle);
            requestParams.put("sDescription", pollDescription);
            requestParams.put("sParticipant", participants);
            // sResponse carries the minimum participant count. iMaxResponse carries the total
            // shown in the field, which came from the recipient count.
            requestParams.put("sResponse", minParticpant);
            requestParams.put("sWinPercentage", minPercentage);
            requestParams.put("sExpiryDate", expiryDateTime);
            requestParams.put("sQuestions", questionList);
            requestParams.put("sOptions", optionList);
            requestParams.put("iMaxResponse", totalParticipants);

            response = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if(!success){
                Log.e("PollSettingsNewFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();

            if(success){
                showSuccessDialog();
            }
        }
    }

    /**
     * Fetches admin and committee names. The data array may hold several objects, each with admin
     * and committee arrays whose names are appended to the lists; nothing is cleared first. A JSON
     * error keeps whatever was appended before it.
     */
    private class GetAdminsAndCommitteeTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action, token;

        GetAdminsAndCommitteeTask(String action, String token) {
            this.action = action;
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... args) {
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sRequestType", "GET");

            response = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if(success){
                try{
                    if(action.equals(action2)){
                        dataArray = new JSONArray(response.get("data").toString());

                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject result = dataArray.getJSONObject(i);
                            JSONArray adminArray = new JSONArray(result.get("admin").toString());
                            for (int j = 0; j < adminArray.length(); j++) {
                                JSONObject adminObj = adminArray.getJSONObject(j);

                                adminName = adminObj.getString("name");

                                HashMap<String, Object> admin = new HashMap<String, Object>();
                                admin.put("name", adminName);
                                adminList.add(admin);
                            }

                            JSONArray committeeArray = new JSONArray(result.get("committee").toString());
                            for (int j = 0; j < committeeArray.length(); j++) {
                                JSONObject committeeObj = committeeArray.getJSONObject(j);

                                committeeName = committeeObj.getString("name");

                                HashMap<String, Object> committee = new HashMap<String, Object>();
                                committee.put("name", committeeName);
                                committeeList.add(committee);
                            }
                        }

                        Log.d("PollSettingsNewFragment", "Admin List: " + adminList.toString());
                        Log.d("PollSettingsNewFragment", "Committe List: " + committeeList.toString());
                    }
                } catch (JSONException je) {
                    je.printStackTrace();

                    Log.d("PollSettingsNewFragment", "Fail to catch json data. " );
                }
            } else {
                Log.e("PollSettingsNewFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // isAdded checks that the fragment is still attached after the request. With no
            // committee members the committee option is hidden and the dummy layout takes its
            // place.
            if(isAdded() && success){
                try{
                    if(getActivity() != null){
                        if(committeeList.isEmpty()){
                            committeeLayout.setVisibility(View.GONE);
                            dummyLayout.setVisibility(View.VISIBLE);
                        } else {
                            committeeLayout.setVisibility(View.VISIBLE);
                            dummyLayout.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Counts the members of the chosen groups, using its own success field. When the data array
     * holds several objects, only the last object's count is kept.
     */
    private class CountSelectedRecipientTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action, token, recipientList;
        private Boolean success;

        CountSelectedRecipientTask(String action, String token, String recipientList) {
            this.action = action;
            this.token = token;
            this.recipientList = recipientList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is shown before its content is replaced with loading_indicator_view,
            // because a ProgressDialog builds its own layout when first shown and would overwrite
            // one set earlier.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected Void doInBackground(Void... args) {
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sGroupList", recipientList);
            requestParams.put("sRequestType", "GET");

            response = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if(success){
                try{
                    if(action.equals(action3)){
                        dataArray = new JSONArray(response.get("data").toString());

                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject result = dataArray.getJSONObject(i);

                            recipientCount = result.getString("count");
                        }
                    }
                } catch (JSONException je) {
                    je.printStackTrace();

                    Log.d("PollSettingsNewFragment", "Fail to catch json data. " );
                }
            } else {
                Log.e("PollSettingsNewFragment", "Fail to catch json data. " );
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The count becomes the total participants text and the cap used by the upload check.
            // If the request fails, the field and recipientCount keep their previous values.
            progressDialog.dismiss();

            if(isAdded() && success){
                totalParticipantEdit.setText(recipientCount);
            }
        }
    }
}
