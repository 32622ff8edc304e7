/*
 * Runs a screen where a user writes an inquiry about one event and sends it. The submit button
 * checks that the text is not empty, then fetchEventStatus starts GetEventStatusTask to load the
 * event's status, type, dates and times. When that task finishes, it either shows a blocking
 * status dialog (expired, cancelled or already started) or calls submitInquiry. submitInquiry runs
 * AddEventInquiryTask, and on success showInquirySentDialog appears. The tasks share the response,
 * success and requestParams fields: doInBackground writes them and onPostExecute reads them.
 * eventId, fragmentFromRoot, authToken and userRole are set in onCreate before any request can
 * start.
 */
package com.ixririx.pruksa.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventDetailAddInquiryFragment extends Fragment {
    private int eventId;
    private TextView hostNameView;
    private ImageButton backButton;
    private Button submitButton;
    private LinearLayout inquiryLayout;
    private EditText inquiryInput;
    private TextView charCountView;
    private ScrollView scrollView;
    /**
     * Sent as sAction by AddEventInquiryTask when the inquiry itself is posted.
     */
    private String actionAddInquiry = "addEventInquiry";

    /**
     * response, success, eventData and errorMessage are written on the background thread in
     * doInBackground and read afterwards in onPostExecute on the UI thread.
     */
    HashMap<String, Object> response;
    Boolean success;
    JSONArray eventData;
    /**
     * fetchEventStatus passes this exact String object into GetEventStatusTask, and doInBackground
     * compares it by reference, so the detail-parsing branch runs for that call.
     */
    String actionGetEventDetail = "getEventDetail";
    String errorMessage;
    /**
     * GetEventStatusTask adds its keys to whatever instance is current here, while
     * AddEventInquiryTask swaps in a new instance before adding its own keys.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * Raw strings from the event detail response. Dates are expected as day, three-letter English
     * month and four-digit year, and times in 12-hour form with an AM/PM marker, matching the
     * parse patterns in onPostExecute.
     */
    private String eventStatus, eventType, eventStartDate, eventStartTime, eventEndDate, eventEndTime, requiresRegistration, registrationStart, registrationEnd;
    private boolean isRecurring = false, isEventLocked = false, isEventHappening = false, isEventClosed = false, isEventActive = false, isEventExpired = false, isEventCancelled = false;
    private SharedPreferences permissionPrefs;
    private boolean isPermissionDenied;
    String[] requiredPermissions = new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Filled from the session and the fragment arguments in onCreate. userRole stays null when
     * userType matches neither the resident nor the admin group.
     */
    private String authToken = "", userId = "", companyId = "", userType = "", userRole, accessLevel = "", fragmentFrom = "", fragmentFromRoot = "", inquiryMessage = "";
    SessionManager sessionManager;
    /**
     * Holds the dialog shown most recently, so the button listener dismisses the dialog it belongs
     * to.
     */
    private AlertDialog dialog;

    /**
     * Shows a dialog that cannot be cancelled, explaining why the inquiry cannot be sent. Its OK
     * button is the only way out, and it returns the user to a fresh EventDetailsFragment for the
     * same event.
     */
    private void showEventStatusDialog(final String status) {
        //start dialog configuration
        LayoutInflater dialogInflate = LayoutInflater.from(getActivity());
        View dialogView = dialogInflate.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        //assign dialog material to the variable
        LinearLayout dialogRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        ImageView dialogIcon = (ImageView) dialogView.findViewById(R.id.img_icon);
        Button dialogButton = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView dialogText = (TextView) dialogView.findViewById(R.id.tv_msg);

        // The custom drawables are applied only from API 21 upward. Older devices keep the
        // layout's default backgrounds.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //set Icon background
            dialogRoot.setBackgroundResource(R.drawable.common_dialog);
            dialogButton.setBackgroundResource(R.drawable.common_dialog_button);
        }
        //set Icon
        try {
            dialogIcon.setImageResource(R.drawable.icon_alert);

            String statusMsg = "";

            // A status other than these three leaves statusMsg empty, so the text starts with a
            // space followed by the contact-the-team sentence.
            switch (status){
                case "EXPIRED":
                    statusMsg = getResources().getString(R.string.txt_unable_to_response_event_expired);
                    break;
                case "CANCELLED":
                    statusMsg = getResources().getString(R.string.txt_unable_to_response_event_cancelled);
                    break;
                case "STARTED":
                    statusMsg = getResources().getString(R.string.txt_unable_to_response_event_started);
                    break;
            }

            dialogText.setText(statusMsg + " " + getResources().getString(R.string.txt_contact_management_team_for_further_assistancce));
        } catch (Exception e) {
            Log.e("EventDetailAddInquiryFragment", "" + e.getMessage());
        }

        //create dialog
        dialog = dialogBuilder.create();
        // A transparent window background leaves only the layout's own background visible around
        // the content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        //assign button function
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Fragment fragment = new EventDetailsFragment();

                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "EventDetailAddInquiryFragment");
                bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                // EventId is passed on as a String, unlike the int this fragment reads from its
                // own arguments.
                bundle.putString("EventId", String.valueOf(eventId));
                fragment.setArguments(bundle);

                // For these two roots, the back stack is cleared from entry 0 inclusive, leaving
                // nothing. Otherwise popping starts at entry 1, which keeps the first entry.
                // EventDetailsFragment is then pushed on top under this fragment's tag.
                if(fragmentFromRoot.equalsIgnoreCase("ResidenceHomeBottomMenuFragment") || fragmentFromRoot.equalsIgnoreCase("NotificationFragment")){
                    popFragmentsTo(0);
                }else{
                    popFragmentsTo(1);
                }

                FragmentManager manager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.replace(R.id.frame_container, fragment);
                transaction.addToBackStack("EventDetailAddInquiryFragment");
                transaction.commit();
            }
        });
    }

    /**
     * Pops the entry at indexTo and every entry above it. For example, with stack [A, B, C], index
     * 1 leaves [A] and index 0 leaves []. The guard only skips empty stacks, so index 1 still
     * needs at least two entries for getBackStackEntryAt to find one.
     */
    private void popFragmentsTo(int indexTo) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            // 1 pops inclusively
            fm.popBackStack(fm.getBackStackEntryAt(indexTo).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Confirms that the inquiry was sent. The dialog is cancelable, so closing it with back or an
     * outside tap skips the navigation in the button listener.
     */
    private void showInquirySentDialog() {
        //start dialog configuration
        LayoutInflater dialogInflate = LayoutInflater.from(getActivity());
        View dialogView = dialogInflate.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(true);

        //assign dialog material to the variable
        LinearLayout dialogRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        ImageView dialogIcon = (ImageView) dialogView.findViewById(R.id.img_icon);
        Button dialogButton = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView dialogText = (TextView) dialogView.findViewById(R.id.tv_msg);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //set Icon background
            dialogRoot.setBackgroundResource(R.drawable.common_dialog);
            dialogButton.setBackgroundResource(R.drawable.common_dialog_button);
        }
        //set Icon
        try {
            dialogIcon.setImageResource(R.drawable.icon_alert);
            // This replaces the icon set on the line above; the later call is the one shown.
            dialogIcon.setImageResource(R.drawable.dialog_icon_thick);
            dialogText.setText(getResources().getString(R.string.txt_send_inquiry_success_msg));
        } catch (Exception e) {
            Log.e("EventDetailAddInquiryFragment", "" + e.getMessage());
        }

        //create dialog
        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        //assign button function
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // When the screen was reached from NotificationDialogActivity, the activity's own
                // back handling is used instead of rebuilding the event details stack.
                if (fragmentFromRoot.equalsIgnoreCase("NotificationDialogActivity")) {
                    getActivity().onBackPressed();
                } else {
                    Fragment fragment = new EventDetailsFragment();

                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "EventDetailAddInquiryFragment");
                    bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                    bundle.putString("EventId", String.valueOf(eventId));
                    fragment.setArguments(bundle);

                    if(fragmentFromRoot.equalsIgnoreCase("ResidenceHomeBottomMenuFragment") || fragmentFromRoot.equalsIgnoreCase("NotificationFragment")){
                        popFragmentsTo(0);
                    }else{
                        popFragmentsTo(1);
                    }

                    FragmentManager manager = getActivity().getSupportFragmentManager();
                    FragmentTransaction transaction = manager.beginTransaction();
                    transaction.replace(R.id.frame_container, fragment);
                    transaction.addToBackStack("EventDetailAddInquiryFragment");
                    transaction.commit();
                }
            }
        });
    }

    /**
     * Loads the event's detail on a background thread, then decides in onPostExecute whether an
     * inquiry may still be sent. The constructor arguments are copied into final fields, so later
     * changes to the fragment's fields do not affect a running task.
     */
    private class GetEventStatusTask extends AsyncTask<Void, Void, Void> {
        private final String action, token, statusType;
        private final int eventId;
        WebService webService = new WebService();

        GetEventStatusTask(String actionName, String tokenName, int eventName, String type) {
            this.action = actionName;
            this.token = tokenName;
            this.eventId = eventName;
            this.statusType = type;
        }

        /**
         * The progress dialog shown here is dismissed at the start of onPostExecute, whichever way
         * the request turns out.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iEventId", eventId);
            requestParams.put("sType", statusType);

            // sendRequest runs on the background thread. The result map must contain "success" and
            // "error" entries, because both are read with toString at once.
            response = webService.sendRequest(requestParams);

            success = Boolean.parseBoolean(response.get("success").toString());
            errorMessage = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // Each data entry carries its "Detail" array as a JSON-encoded string, so it
                    // is parsed a second time. Every detail entry overwrites the same fields, so
                    // the last one parsed is the one used.
                    if (action == actionGetEventDetail) {
                        eventData = new JSONArray(response.get("data").toString());
                        for (int i = 0; i < eventData.length(); i++) {
                            JSONObject jsonObject = eventData.getJSONObject(i);
                            JSONArray jsonArray = new JSONArray(jsonObject.get("Detail").toString());

                            for (int j = 0; j < jsonArray.length(); j++) {
                                JSONObject jsonObject2 = jsonArray.getJSONObject(j);
                                eventStatus = jsonObject2.getString("eventStatus");
                                eventType = jsonObject2.getString("eventType");
                                eventStartDate = jsonObject2.getString("eventStartDate");
                                eventStartTime = jsonObject2.getString("eventStartTime");
                                eventEndDate = jsonObject2.getString("eventEndDate");
                                eventEndTime = jsonObject2.getString("eventEndTime");
                                requiresRegistration = jsonObject2.getString("requiredReg");
                                registrationStart = jsonObject2.getString("regStart");
                                registrationEnd = jsonObject2.getString("regEnd");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    success = false;
                    Log.d("EventDetailAddInquiryFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("EventDetailAddInquiryFragment", "Couldn't get any data from the url");
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            Log.d("EventDetailAddInquiryFragment", "status: " + success);

            // When the request fails, no message appears and the inquiry is not sent.
            if (success) {
                try {
                    SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
                    SimpleDateFormat sdfDateTime = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);

                    // Every Date starts as the current time, so a field that is empty or not
                    // parsed compares as "now" in the checks below.
                    Date startDate_ = new Date();
                    Date endDate_ = new Date();
                    Date regStartDate_ = new Date();
                    Date regEndDate_ = new Date();
                    Date startDateTime_ = new Date();
                    Date endDateTime_ = new Date();

                    // Both moments join eventStartDate with a time, so the end moment falls on the
                    // start day.
                    String stringStartDateTime = eventStartDate + ", " + eventStartTime;
                    String stringEndDateTime = eventStartDate + ", " + eventEndTime;

                    // A ParseException stops the remaining parses, and those values keep the "now"
                    // default.
                    try {
                        startDate_ = sdfDate.parse(eventStartDate);

                        if(!eventEndDate.isEmpty()) endDate_ = sdfDate.parse(eventEndDate);
                        if(!registrationStart.isEmpty()) regStartDate_ = sdfDate.parse(registrationStart);
                        if(!registrationEnd.isEmpty()) regEndDate_ = sdfDate.parse(registrationEnd);

                        if(!eventStartTime.isEmpty()) startDateTime_ = sdfDateTime.parse(stringStartDateTime);
                        if(!eventEndTime.isEmpty()) endDateTime_ = sdfDateTime.parse(stringEndDateTime);

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if(eventType.equalsIgnoreCase("RECURRING")){
                        isRecurring = true;
                    }else{
                        isRecurring = false;
                    }

                    Date currentDate = new Date();

                    if(eventStatus.equalsIgnoreCase("A")){
                        isEventActive = true;
                        isEventExpired = false;
                        isEventCancelled = false;
                    }else if(eventStatus.equalsIgnoreCase("I")){
                        isEventExpired = true;
                        isEventActive = false;
                        isEventCancelled = false;
                    }else if(eventStatus.equalsIgnoreCase("C")){
                        isEventCancelled = true;
                        isEventActive = false;
                        isEventExpired = false;
                    }

                    // isEventHappening is recalculated only for active events. For example, a
                    // one-off event running from 10:00 AM to 12:00 PM on the start day, checked at
                    // 11:00 AM, counts as happening. A recurring event is checked by day: from the
                    // start date's midnight up to, but not past, the end date's midnight.
                    if(isEventActive){
                        if(isRecurring){
                            if( ((currentDate.compareTo(startDate_) > 0 || currentDate.compareTo(startDate_) == 0 )  && currentDate.compareTo(endDate_) < 0) || (currentDate.compareTo(endDate_) == 0) ){
                                isEventHappening = true;
                            }else{
                                isEventHappening = false;
                            }
                        }else{
                            if( (currentDate.compareTo(startDateTime_) > 0 || currentDate.compareTo(startDateTime_) == 0 ) && (currentDate.compareTo(endDateTime_) < 0 || currentDate.compareTo(endDateTime_) == 0 )){
                                isEventHappening = true;
                            }else{
                                isEventHappening = false;
                            }
                        }
                    }
                    Log.d("EventDetailAddInquiryFragment", "Response click: \nisEventExpired["+isEventExpired+"]\nisEventCancelled["+isEventCancelled+"]\nisEventHappening["+isEventHappening+"]");

                    // Priority runs expired, then cancelled, then started. Only when none applies
                    // is the inquiry posted, and the early return skips the dialog.
                    String status = "";
                    if (isEventExpired) {
                        status = "EXPIRED";
                    } else if (isEventCancelled) {
                        status = "CANCELLED";
                    } else if (isEventHappening) {
                        status = "STARTED";
                    }else{
                        submitInquiry();
                        return;
                    }
                    showEventStatusDialog(status);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends the inquiryMessage captured by the submit click. It checks network availability first
     * and host reachability second, and on either failure shows a message dialog instead of
     * starting the task.
     */
    public void submitInquiry(){
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                AddEventInquiryTask addEventInquiryTask = new AddEventInquiryTask(actionAddInquiry, authToken, eventId, inquiryMessage);
                addEventInquiryTask.execute();
                CommonUtilities.isRetryingConnection = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Posts the inquiry text for the event. The message is passed through
     * CommonUtilities.encodeText in the constructor, so the field holds the encoded form that is
     * sent.
     */
    private class AddEventInquiryTask extends AsyncTask<Void, Void, Void> {
        private final String action, token, encryptedMessage;
        private final int eventId;

        WebService webService = new WebService();

        AddEventInquiryTask(String actionName, String tokenName, int eventId, String message) {
            this.action = actionName;
            this.token = tokenName;
            this.eventId = eventId;
            this.encryptedMessage = CommonUtilities.encodeText(message);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // A fresh RequestParams keeps the sType key from the earlier status request out of
            // this call.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iEventId", eventId);
            requestParams.put("sMessage", encryptedMessage);

            response = webService.sendRequest(requestParams);

            // Only the success flag is read here; this request does not use an "error" entry.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (!success) {
                Log.e("EventDetailAddInquiryFragment", "Couldn't get any data from the url");
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            // The success dialog appears only when isAdded() holds and the request succeeded. A failed
            // send shows no message.
            if (isAdded()) {
                if (success) {
                    showInquirySentDialog();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it to the container, as a Fragment's
        // onCreateView requires.
        View v = inflater.inflate(R.layout.fragment_event_detail_add_inquiry, container, false);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

        // bindViews must run before setListeners, because the listeners are attached to the fields
        // it fills.
        bindViews(v);
        setListeners();

        return v;
    }

    public void bindViews(View v) {
        hostNameView = (TextView) v.findViewById(R.id.tv_host_name);
        backButton = (ImageButton) v.findViewById(R.id.img_navigate_back);
        inquiryLayout = (LinearLayout) v.findViewById(R.id.ll_add_inquiry);
        inquiryInput = (EditText) v.findViewById(R.id.edt_inquiry);
        charCountView = (TextView) v.findViewById(R.id.tv_count_inquiry_char);
        scrollView = (ScrollView) v.findViewById(R.id.sv_add_inquiry);
        submitButton = (Button) v.findViewById(R.id.btn_submit);

        hostNameView.setText(getResources().getString(R.string.txt_inquiry));
        // The counter text replaces the "[count]" placeholder; it starts at 0 and is updated by
        // the TextWatcher.
        charCountView.setText(getResources().getString(R.string.txt_count_event_description_and_detail_characters).replace("[count]", "0"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        // These session keys supply the token sent with each request and the user type used to
        // derive userRole and accessLevel.
        authToken = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");

        // Owners and staff get accessLevel ADMIN; every other type keeps the empty default.
        boolean isOwner = userType.equalsIgnoreCase("Owner");
        boolean isStaff = userType.equalsIgnoreCase("Staff");

        if(isOwner || isStaff){
            accessLevel = "ADMIN";
        }

        // userRole is later sent as sType with the status request. RESIDENT and RESIDENTOWNER map
        // to RESIDENT, STAFF and OWNER map to ADMIN, and any other value stays null.
        if(userType != null && !userType.isEmpty()) {
            if (userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")) {
                userRole = "RESIDENT";
            } else if (userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")) {
                userRole = "ADMIN";
            }
        }

        Bundle data = getArguments();
        if (data != null) {
            //retrieving value from arguments
            fragmentFrom = data.getString("FRAGMENT_FROM");
            fragmentFromRoot = data.getString("FRAGMENT_FROM_ROOT");
            // getInt returns 0 when EventId is missing or not stored as an int, and 0 is then sent
            // as iEventId.
            eventId = data.getInt("EventId");

            Log.d("EventDetailAddInquiryFragment", "bundle: " + data);
        }
    }

    /**
     * Hides the soft keyboard using the window token of whichever view triggered the call.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void setListeners() {
        inquiryInput.addTextChangedListener(new TextWatcher() {
            // Called on every edit. For example, typing "Hello" sets the counter placeholder to 5.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //update character count
                charCountView.setText(getResources().getString(R.string.txt_count_event_description_and_detail_characters).replace("[count]", String.valueOf(s.length())));
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        // Both touch listeners return false, so the touch still reaches normal handling such as
        // scrolling. The keyboard is hidden only when the touched view holds focus.
        inquiryLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        // Losing focus on the input closes the keyboard.
        inquiryInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasfocus) {
                if (!hasfocus) {
                    hideKeyboard(v);
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops only the top entry, returning to the previous screen, and keeps the action
                // bar hidden.
                getActivity().getSupportFragmentManager().popBackStack();
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);

                // Clears any earlier error so that a fixed input no longer shows the old message.
                inquiryInput.setError(null);

                inquiryMessage = inquiryInput.getText().toString();

                boolean cancel = false;
                View focusView = null;

                // TextUtils.isEmpty is true only for null or zero length, so text made only of
                // spaces passes and goes on to the status check.
                if (TextUtils.isEmpty(inquiryMessage)) {
                    inquiryInput.setError(getString(R.string.error_field_required));
                    focusView = inquiryInput;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();
                } else {
                    fetchEventStatus(eventId);
                }

            }
        });
    }

    /**
     * The first step of submission: runs the same connectivity checks as submitInquiry, then
     * starts GetEventStatusTask with the session token and userRole as the type.
     */
    private void fetchEventStatus(int eventId) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                GetEventStatusTask getEventStatusTask = new GetEventStatusTask(actionGetEventDetail, authToken, eventId, userRole);
                getEventStatusTask.execute();
                CommonUtilities.isRetryingConnection = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
    }
}
