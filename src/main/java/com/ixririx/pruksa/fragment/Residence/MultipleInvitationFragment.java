/*
 * Builds the invitation form where a resident picks a visit type, a purpose and arrival and
 * departure date-times, then invites a neighbour, a guest or a saved favourite visitor. onCreate
 * reads the session and the fragment arguments and starts GetUnits2Task, which fills the block and
 * unit data for the neighbour dialog. onCreateView binds the views, pre-fills the dates and wires
 * the listeners. Every invite button goes through validateAndInvite, which checks the time range
 * and then opens the neighbour dialog, posts a favourite invitation through
 * SendGuestInvitation3Task, or hands the form to InviteGuestFragment. The background tasks write
 * shared fields (requestParams, response, success, errorMessage, dataArray) that their
 * onPostExecute callbacks read back. A successful invite ends by clearing the back stack and
 * showing the calendar or favourite listing screen.
 */
package com.ixririx.pruksa.fragment.Residence;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonString;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultipleInvitationFragment extends Fragment {
    /**
     * These are the values sent as sAction: the favourite and guest invitation call, the neighbour
     * invitation call, and the block and unit listing requested from onCreate.
     */
    private String visitorInvitationAction = "sendInvitationToVisitor3";
    private String neighbourInvitationAction = "sendInvitationToNeighbour";
    private String unitsAction = "getUnits2";
    SessionManager sessionManager;
    /**
     * These are filled from the session only when it reports a login. Otherwise they stay null and
     * are still passed on as the token, unit number and company name used in requests and in the
     * share text.
     */
    private String userId, companyName, unitNo, token, lastUserId;
    private Spinner visitTypeSpinner, purposeSpinner;
    private Button inviteNeighbourButton, inviteGuestButton, inviteFavouriteButton, inviteGuestButton2;
    /**
     * The date and time listeners and initDateTime share these fields. After a time listener runs,
     * hour holds the 12-hour display value (1 to 12), not the 24-hour one. The fallback pickers in
     * createDialog's catch branches open with these values.
     */
    private int hour, minute, second;
    private TextView titleText;
    private EditText arrivalEdit, departureEdit;
    private ImageButton backButton;
    /**
     * visitType holds "ONE" or "MULTIPLE" from the visit type spinner, and visitPurpose holds the
     * purpose code. The two date-time strings are copied from the edit texts in validateAndInvite
     * and reused later by the neighbour request, the favourite request and the share message.
     */
    private String visitType, visitPurpose, arrivalDateTime, departDateTime;
    /**
     * The unit spinner listener sets this and the neighbour request sends it as iPropertyId. It
     * stays 0 until a unit has been picked in the dialog.
     */
    private int propertyId;
    private LinearLayout buttonsLayout, guestButtonLayout, buttonsLayout2, invitationLayout, inviteLayout, departureLayout;
    /**
     * These default to empty so that the equalsIgnoreCase checks on them work when an argument key
     * is absent.
     */
    private String fromFragment = "", invitationType = "";
    private String rootFavourite = "", favouriteName = "", favouritePhoto = "", favouriteGender = "", favouriteIdentityNo = "", favouriteVehicleNo = "", favouriteTotalVisitor = "";
    /**
     * Every request in this fragment fills this single instance. Keys written by an earlier
     * request are still present when a later request is sent, unless that later request overwrites
     * them.
     */
    RequestParams requestParams = new RequestParams();
    HashMap<String, Object> response;
    private String[] visitTypeLabels = null, visitPurposeLabels = null;
    ArrayAdapter<String> blockAdapter;
    ArrayAdapter<String> unitAdapter;
    /**
     * GetUnits2Task appends one map per block or street, holding "BlockStreet" (the name) and
     * "ChildUnit" (the unit array as JSON text). Entry i appears at street spinner position i + 1
     * because position 0 is the hint.
     */
    ArrayList<HashMap<String, String>> blockStreetList = new ArrayList<HashMap<String, String>>();
    AlertDialog dialog;
    Boolean success;
    String errorMessage;
    /**
     * unitArray is rebuilt each time a street is chosen, with the resident's own unit removed.
     * Unit spinner position p is read back as unitArray index p - 1.
     */
    private JSONArray dataArray, unitArray;
    private String shareLink, qrCode, visitorName, visitorPhoto, visitorGender;

    /**
     * This is only set when the screen is opened from VisitorListingDailyFragment or
     * MyCalendarDetails. It is expected in "dd-MMM-yyyy" form, because createDialog parses it with
     * that pattern to set the earliest selectable arrival day.
     */
    private String selectedDate;
    private String monthName;
    /**
     * Months here are zero-based, as the Calendar and DatePicker values are, so the month-name
     * lookups add 1. The departure fields also seed the fallback date pickers.
     */
    private int departureYear, departureDay, departureMonth;
    private int arrivalYear, arrivalDay, arrivalMonth;

    private String unitId = "";
    private String companyId = "";
    private String placeholderText1 = "";
    private String placeholderText2 = "";
    private String placeholderText3 = "";
    private String placeholderText4 = "";

    private boolean validDateTime = true;

    /**
     * This is the request code passed to the share chooser. onActivityResult compares against the
     * literal 1, so the two must stay equal.
     */
    private final int requestCode = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_multiple_invitation, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        // initViews must run before setListeners because the listeners are attached to the views
        // it binds. initViews also reads invitationType and fromFragment, which onCreate has
        // already filled, since onCreate runs before onCreateView.
        initViews(view);
        setListeners();

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity());
        // The user fields are read only for a logged-in session. Without one, companyId and unitId
        // keep their empty defaults and the other values stay null.
        if (sessionManager.isLoggedIn()) {
            sessionManager.redirectToLogin();
            HashMap<String, String> user = sessionManager.getUserDetails();

            companyId = user.get("companyid");
            companyName = user.get("companyname");
            unitId = user.get("unitid");
            token = user.get("token");
            userId = user.get("userid");
            unitNo = user.get("unitno");
            lastUserId = userId;
        }

        // Each argument is copied only when its key exists, so missing keys leave the empty-string
        // defaults in place.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            if (bundle.containsKey("FRAGMENT_FROM")) {
                fromFragment = bundle.getString("FRAGMENT_FROM");
            }
            if (bundle.containsKey("FRAGMENT_ROOT_FAV")) {
                rootFavourite = bundle.getString("FRAGMENT_ROOT_FAV");
            }
            if (bundle.containsKey("favourite_name")) {
                favouriteName = bundle.getString("favourite_name");
            }
            if (bundle.containsKey("favourite_photo")) {
                favouritePhoto = bundle.getString("favourite_photo");
            }
            if (bundle.containsKey("favourite_gender")) {
                favouriteGender = bundle.getString("favourite_gender");
            }
            if (bundle.containsKey("favourite_identity_no")) {
                favouriteIdentityNo = bundle.getString("favourite_identity_no");
            }
            if (bundle.containsKey("favourite_vehicle_no")) {
                favouriteVehicleNo = bundle.getString("favourite_vehicle_no");
            }
            if (bundle.containsKey("favourite_total_visitor")) {
                favouriteTotalVisitor = bundle.getString("favourite_total_visitor");
            }
            if (bundle.containsKey("invitation_type")) {
                invitationType = bundle.getString("invitation_type");
            }
            // Only these two source screens pass a day. That day pre-fills both date fields in
            // initDateTime and becomes the minimum date of the arrival picker.
            if (fromFragment.equalsIgnoreCase("VisitorListingDailyFragment") || fromFragment.equalsIgnoreCase("MyCalendarDetails")) {
                selectedDate = bundle.getString("SELECTED_DATE");
            }
        }

        Log.d("MultipleInvitationFragment", "bundle: " + bundle);

        // Units are loaded as soon as the fragment is created, so the street adapter can be ready
        // before the neighbour dialog is opened. blockAdapter stays null until GetUnits2Task
        // succeeds.
        loadUnits();
    }

    // Restore the activity toolbar as the action bar.
    public void resetToolbar() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * The task starts only when both the network and the host checks pass. Otherwise an error
     * message dialog is shown, and on a lost host any open progress dialog is dismissed first.
     */
    public void loadUnits() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isHostReachable()) {

                // call AsynTask to perform network operation on separate thread
                new GetUnits2Task(unitsAction, token).execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String error_msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), error_msg, false);
            }
        } else {
            String error_msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), error_msg, true);
        }
    }

    /**
     * key selects the action once the dates are valid. "NEIGHBOUR" opens the neighbour dialog,
     * "FAV" posts the favourite invitation, and any other key opens InviteGuestFragment with the
     * form values. Required-field errors focus the offending field instead.
     */
    public void validateAndInvite(View v, String key) {

        boolean cancel = false;
        View focusView = null;

        hideKeyboard(v);

        // These copies are stored in fields, not locals, because the neighbour request, the
        // favourite request and the share dialog read them after this method returns.
        arrivalDateTime = arrivalEdit.getText().toString();
        departDateTime = departureEdit.getText().toString();
        // This local int shadows the visitType field. Position 0 is one-time and 1 is multiple
        // entry, and only multiple entry requires a departure time.
        int visitType = visitTypeSpinner.getSelectedItemPosition();

        // Check if enter arrival date and time, and depart date and time
        // if Multiple is chosen.
        if (TextUtils.isEmpty(arrivalDateTime)) {
            arrivalEdit.setError(getString(R.string.error_field_required));
            focusView = arrivalEdit;
            cancel = true;
        } else if (TextUtils.isEmpty(departDateTime) && visitType == 1) {
            departureEdit.setError(getString(R.string.error_field_required));
            focusView = departureEdit;
            cancel = true;
        }

        if (!cancel) {

            // The 12-hour pattern matches the text the pickers write. The 24-hour pattern is a
            // fallback. Today is formatted and parsed back so it loses its seconds: at 14:05:37 it
            // becomes 14:05:00, so an arrival chosen for the current minute still counts as not
            // before now.
            SimpleDateFormat arrivalDateFormat = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);
            SimpleDateFormat departDateFormat = new SimpleDateFormat("dd-MMM-yyyy, HH:mm", Locale.ENGLISH);
            String todayDateTime = arrivalDateFormat.format(Calendar.getInstance().getTime());
            Date dateTimeToday = null, dateTimeArrival = null, dateTimeDepart = null;

            Log.d("MultipleInvitationFragment", "arrival date:" + arrivalDateTime + " today date: " + todayDateTime + " depart date: " + departDateTime);

            // If any of the three parses fails with the 12-hour pattern, all three are retried
            // with the 24-hour pattern. A second failure only prints the trace, so each variable
            // keeps whatever it was assigned before that point.
            try {

                dateTimeToday = arrivalDateFormat.parse(todayDateTime);
                dateTimeArrival = arrivalDateFormat.parse(arrivalDateTime);
                if (visitType == 1 && !TextUtils.isEmpty(departDateTime)) {
                    dateTimeDepart = arrivalDateFormat.parse(departDateTime);
                }

            } catch (ParseException e) {
                try {
                    dateTimeToday = departDateFormat.parse(todayDateTime);
                    dateTimeArrival = departDateFormat.parse(arrivalDateTime);
                    if (visitType == 1 && !TextUtils.isEmpty(departDateTime)) {
                        dateTimeDepart = departDateFormat.parse(departDateTime);
                    }
                } catch (ParseException e2) {
                    e2.printStackTrace();
                }

            }

            // check if arrival date and time is greater than today
            // and departure date and time is after arrival date and time
            if (!dateTimeToday.after(dateTimeArrival)) {
                validDateTime = true;

                if (visitType == 0 && TextUtils.isEmpty(departDateTime) == false) {
                    departDateTime = "";
                }

                if (visitType == 1 && !TextUtils.isEmpty(departDateTime)) {
                    if (dateTimeArrival.after(dateTimeDepart))
                        validDateTime = false;
                    else
                        validDateTime = true;
                }

            } else {
                validDateTime = false;
            }

            if (validDateTime) {
                if (key.equalsIgnoreCase("NEIGHBOUR")) {
                    showInviteNeighbourDialog();
                } else if (key.equalsIgnoreCase("FAV")) {
                    sendFavouriteInvitation();
                } else {
                    // The guest path does not send anything here. It passes the validated values
                    // to InviteGuestFragment and records this screen on the back stack, so that
                    // pressing back returns to the form.
                    Fragment inviteGuestFragment = new InviteGuestFragment();
                    FragmentManager fragmentManager = this.getActivity().getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "MultipleInvitationFragment");
                    bundle.putString("FRAGMENT_ROOT_FAV", rootFavourite);
                    // this.visitType is the "ONE" or "MULTIPLE" string field, not the local int
                    // position above.
                    bundle.putString("visit_type", this.visitType);
                    bundle.putString("visit_purpose", this.visitPurpose);
                    bundle.putString("arrival_datetime", this.arrivalDateTime);
                    bundle.putString("departure_datetime", this.departDateTime);
                    bundle.putString("invitation_type", this.invitationType);
                    inviteGuestFragment.setArguments(bundle);
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.frame_container, inviteGuestFragment);
                    transaction.addToBackStack("MultipleInvitationFragment");
                    transaction.commit();


                    // The toolbar is restored because this fragment hid the activity's action bar
                    // in onCreateView.
                    resetToolbar();
                }
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.txt_request_time_invalid), Toast.LENGTH_SHORT).show();
            }

        } else if (focusView != null) {
            // form field with an error.
            focusView.requestFocus();
        }

    }

    /**
     * The first parameter is sent as sAction, not as an invitation kind. The network and host
     * checks mirror loadUnits, except that the no-network path also dismisses any progress dialog.
     */
    public void sendGuestInvitation(String invitationType, String token, String platform, String visitType, String purposeOfVisit,
                  String arrivalDatetime, String departDatetime, String name, String identityNo, String vehicleNo, String totalVisitor) {

        String error_msg;
        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isHostReachable()) {
                new SendGuestInvitation3Task(invitationType, token, platform, visitType, purposeOfVisit, arrivalDatetime, departDatetime, name, identityNo, vehicleNo, totalVisitor).execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                error_msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), error_msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            error_msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), error_msg, false);
        }
    }

    /**
     * This uses the favourite visitor details copied from the arguments, together with the visit
     * fields that validateAndInvite has just filled.
     */
    private void sendFavouriteInvitation() {
        sendGuestInvitation(visitorInvitationAction, token, "ANDROID", visitType, visitPurpose,
                arrivalDateTime, departDateTime, favouriteName, favouriteIdentityNo, favouriteVehicleNo, favouriteTotalVisitor);
    }

    /**
     * Builds and shows the neighbour dialog. The street spinner uses the blockAdapter made by
     * GetUnits2Task. Choosing a street rebuilds the unit list, choosing a unit sets propertyId,
     * and submit validates the selections and name before posting the neighbour invitation.
     */
    private void showInviteNeighbourDialog() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_invite_neighbour, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(true);
        ImageButton exitImg = (ImageButton) view.findViewById(R.id.img_exit1);
        final Spinner streetSpinner = (Spinner) view.findViewById(R.id.spin_street_name),
                unitSpinner = (Spinner) view.findViewById(R.id.spin_unit_no);
        final EditText neighbourNameEdit = (EditText) view.findViewById(R.id.edt_residence_name);
        final LinearLayout notMatchLayout = (LinearLayout) view.findViewById(R.id.ll_error_not_match);
        final TextView notMatchErrorTxt = (TextView) view.findViewById(R.id.tv_error_not_match);
        Button submitButton = (Button) view.findViewById(R.id.btn_submit);
        LinearLayout inviteNeighbourLayout = (LinearLayout) view.findViewById(R.id.ll_invite_neighbour);

        // The dialog background drawables are applied only on API 21 and later.
        if (Build.VERSION.SDK_INT >= 21) {
            inviteNeighbourLayout.setBackgroundResource(R.drawable.common_dialog);
            submitButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            streetSpinner.setAdapter(blockAdapter);

            neighbourNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        hideKeyboard(v);
                    }
                }
            });

        } catch (Exception e) {
            Log.e("MultipleInvitationFragment", "" + e.getMessage());
        }

        // The dialog is kept in a field so that the exit button and the request callback can
        // dismiss it. The window background is made transparent so that only the layout's own
        // background shows.
        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();

        // Spinner's listener.
        streetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Position 0 is the street hint, so picking i = 3 reads blockStreetList entry 2.
                if (i > 0) {
                    int position = i - 1;
                    List<String> unitList = new ArrayList<String>();

                    try {
                        // The unit array is parsed fresh from the stored JSON text on every
                        // selection, so the removal below never changes blockStreetList.
                        unitArray = new JSONArray(blockStreetList.get(position).get("ChildUnit"));

                        if (unitArray.length() > 0) {
                            // Only the first unit whose PropertyId matches the resident's unitId
                            // is removed, so that unit is not offered as a neighbour.
                            boolean duplicateElement = false;
                            int e = 0;
                            for (int k = 0; k < unitArray.length(); k++) {

                                if (unitArray.getJSONObject(k).getString("PropertyId").equalsIgnoreCase(unitId)) {
                                    duplicateElement = true;
                                    e = k;
                                    break;
                                }
                            }
                            if (duplicateElement) {
                                unitArray.remove(e);
                            }
                        }

                        // Position 0 is the "Unit No" hint. The else-if branch applies only when
                        // an entry still carries the resident's PropertyId and is the sole entry,
                        // which happens only if that id appeared more than once.
                        if (unitArray.length() > 0) {
                            unitList.add("Unit No");
                            // Add data into spinner.
                            for (int j = 0; j < unitArray.length(); j++) {
                                JSONObject unitObj = unitArray.getJSONObject(j);
                                String unitNo = unitObj.getString("UnitNo");
                                String propertyId = unitObj.getString("PropertyId");
                                if (!propertyId.equalsIgnoreCase(unitId)) {
                                    unitList.add(String.valueOf(unitNo));
                                } else if (propertyId.equalsIgnoreCase(unitId) && unitArray.length() == 1) {
                                    unitList.add("No unit found.");
                                }
                            }

                            unitSpinner.setClickable(true);
                            unitSpinner.setEnabled(true);

                        } else {
                            unitList.add("No unit found.");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // In the drop-down, position 0 is replaced by a zero-height, GONE TextView so
                    // the hint never appears. super gets a null convertView, so a recycled hidden
                    // view is never reused for a visible row.
                    unitAdapter = new
                            ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, unitList) {
                                @Override
                                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                                    View mView;

                                    if (position == 0) {
                                        // Hide the hint item.
                                        mView = new TextView(getContext());

                                        ((TextView) mView).setHeight(0);
                                        mView.setVisibility(View.GONE);

                                    } else {
                                        mView = super.getDropDownView(position, null, parent);
                                    }

                                    parent.setVerticalScrollBarEnabled(false);
                                    return mView;
                                }
                            };
                    unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    unitSpinner.setAdapter(unitAdapter);
                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Spinner's listener.
        unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                if (i > 0) {
                    int position = i - 1;

                    try {

                        // Unit position p reads unitArray index p - 1. A PropertyId that is not an
                        // integer throws NumberFormatException, which this JSONException catch
                        // does not cover.
                        if (unitArray.length() > 0) {
                            JSONObject unitObj = unitArray.getJSONObject(position);
                            propertyId = Integer.parseInt(unitObj.getString("PropertyId"));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        exitImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                dialog.dismiss();
            }
        });

        // The checks run in order: street, then unit, then name. A missing spinner selection shows
        // a toast and takes focus from touch. An empty name sets an error on the field, and no
        // request is made.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                neighbourNameEdit.setError(null);
                String neighbourName = neighbourNameEdit.getText().toString();

                View focusView = null;
                boolean cancel = false;
                boolean cancelSelection = false;
                int streetSpinnerPos = streetSpinner.getSelectedItemPosition();
                int unitSpinnerPos = unitSpinner.getSelectedItemPosition();

                if (streetSpinnerPos == 0) {
                    focusView = streetSpinner;
                    cancelSelection = true;
                } else if (unitSpinnerPos == 0) {
                    focusView = unitSpinner;
                    cancelSelection = true;
                } else if (TextUtils.isEmpty(neighbourName)) {
                    neighbourNameEdit.setError(getString(R.string.error_field_required));
                    focusView = neighbourNameEdit;
                    cancel = true;
                }

                if (cancel == false && cancelSelection == false) {

                    notMatchLayout.setVisibility(View.GONE);
                    final String visitName = neighbourName;

                    if (CommonUtilities.isNetworkAvailable(getActivity())) {

                        if (CommonUtilities.isHostReachable()) {

                            // This request sends the visit fields saved by the latest
                            // validateAndInvite, plus the chosen property and name, through the
                            // shared requestParams.
                            new AsyncTask<Void, Void, Void>() {

                                WebService webService = new WebService();

                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();
                                    String loadingStr = getResources().getString(R.string.loading_progress);
                                    CommonUtilities.showProgressDialog(getActivity(), loadingStr);
                                }

                                @Override
                                protected Void doInBackground(Void... params) {

                                    requestParams.put("sAction", neighbourInvitationAction);
                                    requestParams.put("sToken", token);
                                    requestParams.put("sPlatform", "ANDROID");
                                    requestParams.put("sVisitType", visitType);
                                    requestParams.put("sVisitPurpose", visitPurpose);
                                    requestParams.put("sVisitDateTime", arrivalDateTime);
                                    requestParams.put("sDepartDateTime", departDateTime);
                                    requestParams.put("sName", visitName);
                                    requestParams.put("iPropertyId", propertyId);

                                    response = webService.sendRequest(requestParams);
                                    // The response map is expected to hold "success" and "error"
                                    // entries, because both are dereferenced unconditionally. On
                                    // success, "data" must be JSON array text whose first object
                                    // has name, gender and Photo.
                                    success = Boolean.parseBoolean(response.get("success").toString());
                                    errorMessage = response.get("error").toString();

                                    Log.d("RESPONSE", String.valueOf(response));

                                    if (success) {

                                        try {
                                            dataArray = new JSONArray(response.get("data").toString());

                                            JSONObject dataObj = dataArray.getJSONObject(0);
                                            visitorName = dataObj.getString("name");
                                            visitorGender = dataObj.getString("gender");
                                            visitorPhoto = dataObj.getString("Photo");

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            Log.d("MultipleInvitationFragment", "Fail to catch json data. ");
                                        }

                                    } else {
                                        Log.e("MultipleInvitationFragment", "Couldn't get any data from the url");
                                        errorMessage = response.get("error").toString();
                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    super.onPostExecute(result);
                                    CommonUtilities.dismissProgressDialog();

                                    // isAdded guards the UI work because the fragment may have
                                    // been detached while the request ran. getResources and the
                                    // dialogs need an attached fragment.
                                    if (isAdded()) {
                                        if (success) {
                                            // Dismiss the previous dialog.
                                            dialog.dismiss();

                                            // Show the success dialog.
                                            try {
                                                showSuccessDialog();
                                            } catch (Exception e) {
                                                Log.e("MultipleInvitationFragment", e.getMessage());
                                            }


                                        } else {
                                            notMatchLayout.setVisibility(View.VISIBLE);

                                            String notMatchErrorStr = "";
                                            // Only this exact server message is mapped to a
                                            // localized string. Any other error shows the error
                                            // layout with empty text.
                                            if (errorMessage.equalsIgnoreCase("Unit no and resident name do not match.")) {
                                                notMatchErrorStr = getResources().getString(R.string.txt_unit_resident_not_match);
                                            }

                                            notMatchErrorTxt.setText(notMatchErrorStr);
                                        }
                                    }
                                }
                            }.execute();

                            CommonUtilities.loggedOutFlag = false;
                        } else {
                            CommonUtilities.dismissProgressDialog();
                            String error_msg = getResources().getString(R.string.lost_connection_to_host);
                            CommonUtilities.showMessageDialog(getActivity(), error_msg, false);
                        }
                    } else {
                        String error_msg = getResources().getString(R.string.no_internet_connection);
                        CommonUtilities.showMessageDialog(getActivity(), error_msg, true);
                    }

                } else if (cancel == true) {
                    focusView.requestFocus();
                } else if (cancelSelection == true) {
                    focusView.requestFocusFromTouch();
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_please_select_required_data), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Shows the confirmation after a neighbour invite. Cancelling it goes to the favourite listing
     * or the calendar depending on rootFavourite. The OK button always goes to the calendar. Both
     * paths clear the back stack first.
     */
    private void showSuccessDialog() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_action_success, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(true);
        Button okButton = (Button) view.findViewById(R.id.btn_ok);
        TextView messageTxt = (TextView) view.findViewById(R.id.tv_msg);
        LinearLayout layoutRoot = (LinearLayout) view.findViewById(R.id.layout_root);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            okButton.setAllCaps(false);
            okButton.setText(getResources().getString(R.string.txt_done));
            messageTxt.setText(getResources().getString(R.string.txt_success_invitation));
        } catch (Exception e) {
            Log.e("MultipleInvitationFragment", "" + e.getMessage());
        }

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // The dialog field refers to this success dialog, because it is reassigned below
                // before the dialog can be shown or cancelled.
                dialog.dismiss();

                if (rootFavourite.equalsIgnoreCase("FavouriteVisitor")) {
                    // clearBackStack(0) pops every entry. The new screen is then committed without
                    // addToBackStack, so back does not return into the invitation flow.
                    clearBackStack(0);
                    Fragment fragment = new FavouriteVisitorListingFragment();
                    FragmentManager fm = getActivity().getSupportFragmentManager();

                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "MultipleInvitationFragment");
                    fragment.setArguments(bundle);
                    FragmentTransaction fragmentTransaction = fm
                            .beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container,
                            fragment);
                    fragmentTransaction.commit();
                } else {
                    Fragment myCalendarFragment = new MyCalendarFragment();
                    clearBackStack(0);
                    FragmentManager fm = getActivity().getSupportFragmentManager();

                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "MultipleInvitationFragment");
                    myCalendarFragment.setArguments(bundle);
                    FragmentTransaction fragmentTransaction = fm
                            .beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container,
                            myCalendarFragment);
                    fragmentTransaction.commit();
                    resetToolbar();
                }

            }

        });

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

                clearBackStack(0);

                Fragment myCalendarFragment = new MyCalendarFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.frame_container, myCalendarFragment);
                transaction.commit();
                resetToolbar();
            }
        });
    }

    /**
     * id 1 builds the arrival date picker, 2 the arrival time, 3 the departure date and 4 the
     * departure time. Any other id returns null. Each case falls back to a plain picker seeded
     * from the shared fields if anything in it throws.
     */
    protected Dialog createDialog(int id, String enteredDatetime) {
        switch (id) {
            case 1:

                // Arrival date field.
                try {

                    SimpleDateFormat arrivalDateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
                    Calendar arrivalDateTime = Calendar.getInstance();
                    // Parsing a null selectedDate throws, which sends this case to the fallback
                    // picker opened on the departure fields, which hold today from initDateTime or
                    // the last departure pick.
                    arrivalDateTime.setTime(arrivalDateFormat.parse(selectedDate));
                    int arrivalDateTimeYear = arrivalDateTime.get(Calendar.YEAR);
                    int arrivalDateTimeMonth = arrivalDateTime.get(Calendar.MONTH);
                    int arrivalDateTimeDay = arrivalDateTime.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog dialog = new DatePickerDialog(this.getActivity(),
                            arrivalDateListener, arrivalDateTimeYear, arrivalDateTimeMonth,
                            arrivalDateTimeDay);

                    DatePicker datePicker = dialog.getDatePicker();
                    datePicker.setMinDate(arrivalDateTime.getTimeInMillis());

                    arrivalDateTime = Calendar.getInstance();
                    // The maximum is twelve months after the minimum day. Adding 12 to a month
                    // index such as 3 gives 15, which the lenient Calendar rolls over to index 3
                    // of the following year.
                    arrivalDateTime.set(arrivalDateTimeYear, arrivalDateTimeMonth + 12, arrivalDateTimeDay);

                    datePicker.setMaxDate(arrivalDateTime.getTimeInMillis());

                    return dialog;
                } catch (Exception e) {
                    return new DatePickerDialog(this.getActivity(),
                            arrivalDateListener, departureYear, departureMonth, departureDay);
                }

            // Arrival time field.
            case 2:

                try {
                    SimpleDateFormat arrivalDateFormat = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);
                    Calendar calendar = Calendar.getInstance();
                    // The arrival click passes null, so the time picker starts at the current
                    // time, in 12-hour mode.
                    if (enteredDatetime != null) {
                        calendar.setTime(arrivalDateFormat.parse(enteredDatetime));
                    }
                    int hour = calendar.get(Calendar.HOUR_OF_DAY);
                    int minute = calendar.get(Calendar.MINUTE);
                    calendar.set(Calendar.HOUR_OF_DAY, hour);

                    TimePickerDialog timePickerDialog = new TimePickerDialog(this.getActivity(), arrivalTimeListener,
                            hour, minute, false);

                    return timePickerDialog;

                } catch (Exception e) {
                    return new TimePickerDialog(this.getActivity(), arrivalTimeListener,
                            hour, minute, false);
                }

            // Departure date field.
            case 3:

                try {

                    // The minimum date is the arrival date-time passed in. The maximum is one year
                    // from now. The picker opens on the date currently in the departure field, and
                    // if either text fails to parse the fallback picker is used.
                    SimpleDateFormat departDateFormat = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);
                    Calendar selectedDateTime = Calendar.getInstance();
                    Calendar arrivalDateTime = Calendar.getInstance();
                    Calendar departureDateTime = Calendar.getInstance();

                    if (enteredDatetime != null) {
                        selectedDateTime.setTime(departDateFormat.parse(enteredDatetime));
                    }
                    int selectedDateTimeYear = selectedDateTime.get(Calendar.YEAR);
                    int selectedDateTimeMonth = selectedDateTime.get(Calendar.MONTH);
                    int selectedDateTimeDay = selectedDateTime.get(Calendar.DAY_OF_MONTH);

                    int arrivalDateTimeYear = arrivalDateTime.get(Calendar.YEAR);
                    int arrivalDateTimeMonth = arrivalDateTime.get(Calendar.MONTH);
                    int arrivalDateTimeDay = arrivalDateTime.get(Calendar.DAY_OF_MONTH);

                    departureDateTime.setTime(departDateFormat.parse(departureEdit.getText().toString()));
                    int departureDateTimeYear = departureDateTime.get(Calendar.YEAR);
                    int departureDateTimeMonth = departureDateTime.get(Calendar.MONTH);
                    int departureDateTimeDay = departureDateTime.get(Calendar.DAY_OF_MONTH);

                    arrivalDateTime.set(arrivalDateTimeYear + 1, arrivalDateTimeMonth, arrivalDateTimeDay);

                    DatePickerDialog dialog = new DatePickerDialog(this.getActivity(),
                            departureDateListener, departureDateTimeYear, departureDateTimeMonth,
                            departureDateTimeDay);

                    DatePicker datePicker = dialog.getDatePicker();
                    datePicker.setMinDate(selectedDateTime.getTimeInMillis());
                    datePicker.setMaxDate(arrivalDateTime.getTimeInMillis());
                    return dialog;

                } catch (Exception e) {
                    return new DatePickerDialog(this.getActivity(),
                            departureDateListener, departureYear, departureMonth, departureDay);
                }

            // Departure time field.
            case 4:

                try {
                    SimpleDateFormat departTimeFormat = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);
                    Calendar calendar = Calendar.getInstance();
                    if (enteredDatetime != null) {
                        calendar.setTime(departTimeFormat.parse(enteredDatetime));
                    }
                    int hour = calendar.get(Calendar.HOUR_OF_DAY);
                    int minute = calendar.get(Calendar.MINUTE);
                    calendar.set(Calendar.HOUR_OF_DAY, hour);

                    // The picker opens five minutes after the arrival time, with carry and wrap.
                    // For 23:58, (58 + 5) / 60 = 1 gives hour (23 + 1) % 24 = 0, and (58 + 5) % 60
                    // = 3, so it opens at 00:03.
                    RangeTimePickerDialog rangeTimePickerDialog = new RangeTimePickerDialog(getActivity(),
                            departureTimeListener, (hour + (minute + 5) / 60) % 24, (minute + 5) % 60, false);

                    // Get the current arrival time.
                    String arrivalTime = arrivalEdit.getText().toString();

                    // check if arrival and departure time are same.
                    if (departureEdit.getText().toString().equals(arrivalTime)) {
                        rangeTimePickerDialog.setMin(hour, minute);
                    }

                    return rangeTimePickerDialog;

                } catch (Exception e) {
                    return new TimePickerDialog(getActivity(),
                            departureTimeListener, hour, minute, false);
                }

            default:
                break;
        }

        return null;
    }

    private DatePickerDialog.OnDateSetListener arrivalDateListener = new DatePickerDialog.OnDateSetListener() {

        // when dialog box is closed,
        // below method will be called.

        @Override
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth,
                              int selectedDay) {

            arrivalYear = selectedYear;
            arrivalMonth = selectedMonth;
            arrivalDay = selectedDay;

            // The text must stay parseable by the "dd-MMM-yyyy, hh:mm a" pattern used elsewhere.
            // The time part is reset to 00:00 AM until the time picker fills it in.
            monthName = CommonString.getMonthName(arrivalMonth + 1);
            String formatedDate = padZero(arrivalDay) + "-" + monthName +
                    "-" + padZero(arrivalYear);
            arrivalEdit.setText(formatedDate + ", 00:00 AM");
        }
    };

    private TimePickerDialog.OnTimeSetListener arrivalTimeListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
            // This converts the 24-hour picker value to 12-hour display: 0 becomes 12 AM, 9 stays
            // 9 AM, 12 is 12 PM and 15 becomes 3 PM. The shared hour and minute fields are
            // overwritten.
            hour = selectedHour;
            minute = selectedMinute;
            second = 0;
            String amPmStr = " AM";

            if (hour > 12) {
                hour -= 12;
                amPmStr = " PM";
            } else if (hour == 12) {
                amPmStr = " PM";
            } else {
                Log.d("Sam", "1 : " + hour);
                if (hour == 0) {
                    hour = 12;
                }
                amPmStr = " AM";
            }

            SimpleDateFormat arrivalDateFormat = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);
            SimpleDateFormat arrivalDepartDateFormat = new SimpleDateFormat("dd-MMM-yyyy, HH:mm", Locale.ENGLISH);
            SimpleDateFormat departDateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
            Date date1 = null, date2 = null;
            String enteredArrivalTime;
            String enteredDepartTime;

            // The current arrival text is parsed, first as 12-hour and then as 24-hour, only to
            // keep its date part. Upper-casing the month is harmless because SimpleDateFormat
            // matches month names regardless of case.
            enteredArrivalTime = arrivalEdit.getText().toString();
            try {

                date1 = arrivalDateFormat.parse(enteredArrivalTime);

            } catch (ParseException e) {
                try {

                    date1 = arrivalDepartDateFormat.parse(enteredArrivalTime);

                } catch (ParseException e2) {
                    e2.printStackTrace();
                }

                e.printStackTrace();
            }

            String enteredDate = departDateFormat.format(date1).toUpperCase();
            enteredDepartTime = departureEdit.getText().toString();
            try {
                date2 = arrivalDateFormat.parse(enteredDepartTime);
            } catch (ParseException e) {
                try {

                    date2 = arrivalDepartDateFormat.parse(enteredDepartTime);

                } catch (ParseException e2) {
                    e2.printStackTrace();
                }

                e.printStackTrace();
            }

            // Once the new arrival is written, a departure that is now earlier is moved up to the
            // same text, so multiple-entry departures never start before arrival.
            arrivalEdit.setText(enteredDate + ", " + padZero(hour) + ":" + padZero(minute) + amPmStr);
            String changedText = arrivalEdit.getText().toString();

            // date1 is parsed again from the new arrival text. If that arrival is after the
            // departure, the departure is set to the new arrival text.
            try {
                date1 = arrivalDateFormat.parse(changedText);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (date1.after(date2)) {
                departureEdit.setText(changedText);
            }
        }
    };

    private DatePickerDialog.OnDateSetListener departureDateListener = new DatePickerDialog.OnDateSetListener() {

        // when dialog box is closed,
        // below method will be called.

        @Override
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth,
                              int selectedDay) {

            // The departure day is rebuilt the same way as the arrival day, with the time reset to
            // 00:00 AM. A same-day departure can then fall before the arrival until a time is
            // picked, and validateAndInvite rejects it if it is left that way.
            departureYear = selectedYear;
            departureMonth = selectedMonth;
            departureDay = selectedDay;

            monthName = CommonString.getMonthName(departureMonth + 1);
            String formatedDate = padZero(departureDay) + "-" + monthName +
                    "-" + padZero(departureYear);
            departureEdit.setText(formatedDate + ", 00:00 AM");
        }
    };

    private TimePickerDialog.OnTimeSetListener departureTimeListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
            hour = selectedHour;
            minute = selectedMinute;
            second = 0;
            String amPmStr = " AM";

            if (hour > 12) {
                hour -= 12;
                amPmStr = " PM";
            } else if (hour == 12) {
                amPmStr = " PM";
            } else {
                Log.d("Sam", "1 : " + hour);
                if (hour == 0) {
                    hour = 12;
                }
                amPmStr = " AM";
            }

            SimpleDateFormat arrivalDateFormat = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);
            SimpleDateFormat arrivalDepartDateFormat = new SimpleDateFormat("dd-MMM-yyyy, HH:mm", Locale.ENGLISH);
            SimpleDateFormat departDateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
            Date date1 = null, date2 = null;
            String enteredArrivalTime;
            String enteredDepartTime;

            // Only the date part of the existing departure text is kept, and the new hour and
            // minute are placed on it. The arrival text is parsed for the comparison below.
            enteredDepartTime = departureEdit.getText().toString();
            try {

                date1 = arrivalDateFormat.parse(enteredDepartTime);

            } catch (ParseException e) {
                try {

                    date1 = arrivalDepartDateFormat.parse(enteredDepartTime);

                } catch (ParseException e2) {
                    e2.printStackTrace();
                }

                e.printStackTrace();
            }

            String enteredDate = departDateFormat.format(date1).toUpperCase();
            enteredArrivalTime = arrivalEdit.getText().toString();
            try {

                date2 = arrivalDateFormat.parse(enteredArrivalTime);

            } catch (ParseException e) {
                try {

                    date2 = arrivalDepartDateFormat.parse(enteredArrivalTime);

                } catch (ParseException e2) {
                    e2.printStackTrace();
                }

                e.printStackTrace();
            }

            departureEdit.setText(enteredDate + ", " + padZero(hour) + ":" + padZero(minute) + amPmStr);
            String changedText = departureEdit.getText().toString();

            date1 = null;
            try {

                date1 = arrivalDateFormat.parse(changedText);

            } catch (ParseException e) {
                try {

                    date1 = arrivalDepartDateFormat.parse(changedText);

                } catch (ParseException e2) {
                    e2.printStackTrace();
                }

                e.printStackTrace();
            }

            // If the arrival is still after the new departure, the departure text reverts to the
            // arrival text and a short toast is shown.
            if (date2.after(date1)) {
                departureEdit.setText(enteredArrivalTime);
                Toast.makeText(MultipleInvitationFragment.this.getActivity(), "error!", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * A time picker dialog that can enforce a minimum time. The constructor reaches the
     * superclass's private mTimePicker field by reflection and listens to it. If that field is
     * absent the exceptions are swallowed and no clamping takes place. minHour -1 means no lower
     * bound, and maxHour 25 is never exceeded by a 0 to 23 hour.
     */
    public class RangeTimePickerDialog extends TimePickerDialog {
        private int minHour = -1;
        private int minMinute = -1;

        private int maxHour = 25;
        private int maxMinute = 25;

        private int currentHour = 0;
        private int currentMinute = 0;

        private Calendar calendar = Calendar.getInstance();
        private DateFormat timeFormat;

        public RangeTimePickerDialog(Context context, OnTimeSetListener callBack,
                                     int hourOfDay, int minute, boolean is24HourView) {
            super(context, callBack, hourOfDay, minute, is24HourView);
            currentHour = hourOfDay;
            currentMinute = minute;

            timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

            // Listen to the inner picker so the selected time can be clamped.
            try {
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

        private void updateDialogTitle(TimePicker view, int hourOfDay, int minute) {
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            setTitle(timeFormat.format(calendar.getTime()));
        }

        public void setMin(int minHour, int minMinute) {
            this.minHour = minHour;
            this.minMinute = minMinute;
        }

        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

            boolean validTime = true;
            // For example, with a minimum of 14:30, scrolling to 14:10 fails the check, and the
            // picker is set back to the last valid time.
            if (hourOfDay < minHour || (hourOfDay == minHour && minute < minMinute))
                validTime = false;

            if (hourOfDay > maxHour || (hourOfDay == maxHour && minute > maxMinute))
                validTime = false;

            if (validTime) {
                currentHour = hourOfDay;
                currentMinute = minute;
            }

            // Re-applying the last accepted time pulls the picker back whenever the new value was
            // rejected. The title shows that time in the device's short time format.
            updateTime(currentHour, currentMinute);
            updateDialogTitle(view, currentHour, currentMinute);
        }
    }

    // Action : getUnits2
    private class GetUnits2Task extends AsyncTask<Void, Void, Void> {

        private final String action;
        private final String token;
        WebService webService = new WebService();

        GetUnits2Task(String action, String token) {
            this.action = action;
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            String loadingStr = getResources().getString(R.string.loading_progress);
            CommonUtilities.showProgressDialog(getActivity(), loadingStr);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Only the action and token are added here, on top of anything already in the shared
            // requestParams.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            response = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (success) {

                try {
                    dataArray = new JSONArray(response.get("data").toString());

                    // Each block's ChildUnit string is parsed to check that it is an array and
                    // then stored re-serialized. The list is only appended to, so each run of this
                    // task adds entries.
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject dataObject = dataArray.getJSONObject(i);
                        String blockStreetName = dataObject.getString("BlockStreet");
                        String childUnitArrayStr = dataObject.getString("ChildUnit");
                        JSONArray unitArray = new JSONArray(childUnitArrayStr);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("BlockStreet", blockStreetName);
                        map.put("ChildUnit", unitArray.toString());
                        blockStreetList.add(map);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("MultipleInvitationFragment", "Fail to catch json data. ");
                }

            } else {
                Log.e("MultipleInvitationFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            if (isAdded()) {
                if (success) {
                    // The street hint goes at position 0, then one name per data entry. The loop
                    // is bounded by dataArray, so it relies on blockStreetList holding at least
                    // that many entries. blockAdapter is built only on success.
                    final List<String> streetList = new ArrayList<String>();

                    // Add default text into spinner.
                    String defaultStreetName = getResources().getString(R.string.txt_block_street);
                    streetList.add(defaultStreetName);

                    // Add data into spinner.
                    for (int i = 0; i < dataArray.length(); i++) {
                        String streetNameStr = String.valueOf(blockStreetList.get(i).get("BlockStreet"));
                        streetList.add(streetNameStr);
                    }

                    blockAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, streetList) {

                        @Override
                        public View getDropDownView(int position, View convertView, ViewGroup parent) {
                            View mView;

                            if (position == 0) {
                                // Hide the hint item.
                                mView = new TextView(getContext());

                                ((TextView) mView).setHeight(0);
                                mView.setVisibility(View.GONE);

                            } else {
                                mView = super.getDropDownView(position, null, parent);
                            }

                            parent.setVerticalScrollBarEnabled(false);
                            return mView;
                        }
                    };
                    blockAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                }
            }
        }
    }

    // Action : sendInvitationToVisitor3
    private class SendGuestInvitation3Task extends AsyncTask<Void, Void, Void> {

        private final String action;
        private final String token;
        private final String platform;
        private final String visitType;
        private final String visitPurpose;
        private final String visitDateTime;
        private final String departDateTime;
        private final String visitorName;
        private final String identityNo;
        private final String vehicleNo;
        private final String totalVisitor;
        WebService webService = new WebService();

        /**
         * All values are copied into final fields at construction, so the request uses the values
         * from when it was started even if the fragment's fields change later.
         */
        SendGuestInvitation3Task(String action, String token, String platform, String visitType, String visitPurpose,
                                 String visitDateTime, String departDateTime, String visitorName, String identityNo, String vehicleNo, String totalVisitor) {
            this.action = action;
            this.token = token;
            this.platform = platform;
            this.visitType = visitType;
            this.visitPurpose = visitPurpose;
            this.visitDateTime = visitDateTime;
            this.departDateTime = departDateTime;
            this.visitorName = visitorName;
            this.identityNo = identityNo;
            this.vehicleNo = vehicleNo;
            this.totalVisitor = totalVisitor;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            String loadingStr = getResources().getString(R.string.loading_progress);
            CommonUtilities.showProgressDialog(getActivity(), loadingStr);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The "sRequestType" key is set to "POST" alongside the favourite visitor's identity,
            // vehicle and visitor count.
            requestParams.put("sRequestType", "POST");
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sPlatform", platform);
            requestParams.put("sVisitType", visitType);
            requestParams.put("sVisitPurpose", visitPurpose);
            requestParams.put("sVisitDateTime", visitDateTime);
            requestParams.put("sDepartDateTime", departDateTime);
            requestParams.put("sName", visitorName);
            requestParams.put("sIdentityNo", identityNo);
            requestParams.put("sVehicleNo", vehicleNo);
            requestParams.put("sTotalVisitor", totalVisitor);

            response = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));
            if (success) {

                try {
                    // Only the first data object is read. Its sharelink is later placed into the
                    // share message, and the QR code is stored in qrCode.
                    dataArray = new JSONArray(response.get("data").toString());
                    JSONObject dataObj = dataArray.getJSONObject(0);
                    qrCode = dataObj.getString("qrcode");
                    shareLink = dataObj.getString("sharelink");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("MultipleInvitationFragment", "Fail to catch json data. ");
                }

            } else {
                Log.e("MultipleInvitationFragment", "Couldn't get any data from the url");
                errorMessage = response.get("error").toString();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            if (isAdded()) {
                if (success) {
                    try {
                        // visitorName here is the task's own copy of the favourite name, so the
                        // share text names the invited favourite.
                        showShareDialog(visitorName);
                    } catch (Exception e) {
                        Log.e("MultipleInvitationFragment", e.getMessage());
                    }
                } else {
                    CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
                }
            }
        }
    }

    /**
     * Shown after a successful favourite invitation. Its button fills the share-text template from
     * resources and opens the system share chooser, and the chooser's result is handled in
     * onActivityResult.
     */
    private void showShareDialog(final String name) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(true);
        LinearLayout layoutRoot = (LinearLayout) view.findViewById(R.id.layout_root);
        Button okButton = (Button) view.findViewById(R.id.btn_ok);
        TextView messageTxt = (TextView) view.findViewById(R.id.tv_msg);
        ImageView iconImg = (ImageView) view.findViewById(R.id.img_icon);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            okButton.setAllCaps(false);
            okButton.setText(getResources().getString(R.string.txt_invite));
            messageTxt.setText(getResources().getString(R.string.txt_success_invitation_share_qr));
            iconImg.setImageResource(R.drawable.dialog_icon_thick);
        } catch (Exception e) {
            Log.e("MultipleInvitationFragment", "" + e.getMessage());
        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String messageToShare = "";

                SimpleDateFormat arrivalDateFormat = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
                SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                Date arrivalDate = null;
                String date = "";
                String time = "";

                try {
                    // Only the 12-hour pattern is tried here. If it fails, date and time stay
                    // empty and the message reads ", " in their place.
                    arrivalDate = arrivalDateFormat.parse(arrivalDateTime);

                    date = dateFormat.format(arrivalDate);
                    time = timeFormat.format(arrivalDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // String.replace needs non-null replacements, so name, unitNo, companyName and
                // shareLink must all be set by this point, or this line throws.
                messageToShare = getResources().getString(R.string.txt_share_text_url).replace("[visitor name]", name).
                        replace("[unit no., street name]", unitNo).replace("[neighbourhood name]", companyName)
                        .replace("[arrival date, arrival time]", date + ", " + time).replace("[formlink]", shareLink);

                shareText(messageToShare);

            }
        });
    }

    /**
     * The chooser is started for a result so that onActivityResult can close the share dialog and
     * leave this screen once the share reports success.
     */
    private void shareText(String messageToShare) {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.txt_invite_visitor2));
            sendIntent.putExtra(Intent.EXTRA_TEXT, messageToShare);
            startActivityForResult(Intent.createChooser(sendIntent, getResources().getString(R.string.txt_invite_visitor2)), requestCode);

        } catch (ActivityNotFoundException e) {
            Log.d("MultipleInvitationFragment", "Activity Not found: " + e.getMessage());
        }
    }

    /**
     * The dialog field holds the share dialog at this point. Only RESULT_OK navigates away. Any
     * other result leaves the dialog open so the user can share again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("MultipleInvitationFragment", "request code: " + requestCode + " resultcode: " + resultCode + " data: " + data);
        if (requestCode == 1) {

            if (resultCode == Activity.RESULT_OK) {

                // Close the dialog.
                dialog.dismiss();

                // Go back to the previous screen.
                if (rootFavourite.equalsIgnoreCase("FavouriteVisitor")) {
                    clearBackStack(0);
                    Fragment fragment = new FavouriteVisitorListingFragment();
                    FragmentManager fm = getActivity().getSupportFragmentManager();

                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "MultipleInvitationFragment");
                    fragment.setArguments(bundle);
                    FragmentTransaction fragmentTransaction = fm.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, fragment);
                    fragmentTransaction.commit();
                } else {
                    Fragment myCalendarFragment = new MyCalendarFragment();
                    clearBackStack(0);
                    FragmentManager fm = getActivity().getSupportFragmentManager();

                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "MultipleInvitationFragment");
                    myCalendarFragment.setArguments(bundle);
                    FragmentTransaction fragmentTransaction = fm.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, myCalendarFragment);
                    fragmentTransaction.commit();
                    resetToolbar();
                }
            }
        }
    }

    /**
     * type is a back stack index. Popping that entry inclusively also removes every entry above
     * it, so index 0 empties the whole stack. An empty stack is left as it is.
     */
    private void clearBackStack(int type) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(type).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Pads only single-digit values: 7 gives "07", while 10 and a four-digit year are returned
     * unchanged.
     */
    private static String padZero(int n) {
        if (n >= 10) {
            return String.valueOf(n);
        } else {
            return "0" + String.valueOf(n);
        }
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Both fields are filled with the current date and time, in the same text shape the pickers
     * produce. Unlike the time listeners, an hour of 0 is kept, so just after midnight the text
     * reads 00:mm AM.
     */
    public void initDateTime() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, 0);

        departureYear = c.get(Calendar.YEAR);
        departureMonth = c.get(Calendar.MONTH);
        departureDay = c.get(Calendar.DAY_OF_MONTH);

        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);
        second = c.get(Calendar.SECOND);

        monthName = CommonString.getMonthName(departureMonth + 1);
        String amPmStr = " AM";

        if (hour > 12) {
            hour -= 12;
            amPmStr = " PM";
        } else if (hour == 12) {
            amPmStr = " PM";
        } else {
            amPmStr = " AM";
        }

        // When a day was passed in, that day is combined with the current time. Otherwise today's
        // date is used.
        if (fromFragment.equalsIgnoreCase("VisitorListingDailyFragment") || fromFragment.equalsIgnoreCase("MyCalendarDetails")) {
            arrivalEdit.setText(selectedDate + ", " + padZero(hour) + ":" + padZero(minute) + amPmStr);
            departureEdit.setText(selectedDate + ", " + padZero(hour) + ":" + padZero(minute) + amPmStr);
        } else {
            arrivalEdit.setText(padZero(departureDay) + "-" + monthName +
                    "-" + padZero(departureYear) + ", " + padZero(hour) + ":" + padZero(minute) + amPmStr);
            departureEdit.setText(padZero(departureDay) + "-" + monthName +
                    "-" + padZero(departureYear) + ", " + padZero(hour) + ":" + padZero(minute) + amPmStr);
        }

    }

    public void setListeners() {
        invitationLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        inviteLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        arrivalEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        departureEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The action bar is shown again only when returning to one of these three screens,
                // and hidden for any other source, before the back stack is popped.
                if (!fromFragment.equalsIgnoreCase("InvitationFragment") && !fromFragment.equalsIgnoreCase("MyCalendarFragment") &&
                        !fromFragment.equalsIgnoreCase("HomeFragment")) {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
                } else {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                }

                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        arrivalEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The date picker is shown second, so it sits above the time picker and is
                // answered first. Its listener writes the day with 00:00 AM, and the time picker
                // underneath then applies the hour and minute to that day.
                createDialog(2, null).show();
                createDialog(1, null).show();
            }
        });

        departureEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrival text is passed in so the departure pickers can bound their minimum
                // date and start time from it.
                createDialog(4, arrivalEdit.getText().toString()).show();
                createDialog(3, arrivalEdit.getText().toString()).show();
            }
        });

        inviteNeighbourButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndInvite(v, "NEIGHBOUR");
            }
        });

        inviteGuestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndInvite(v, "GUEST");
            }
        });

        inviteFavouriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndInvite(v, "FAV");
            }
        });

        inviteGuestButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndInvite(v, "GUEST");
            }
        });
    }

    public void initViews(View view) {
        // Bind the views.
        titleText = view.findViewById(R.id.tv_fragment_name);
        backButton = view.findViewById(R.id.img_navigate_back);

        visitTypeSpinner = view.findViewById(R.id.spin_visit_type);
        purposeSpinner = view.findViewById(R.id.spin_purpose_of_visit);
        inviteNeighbourButton = view.findViewById(R.id.btn_invite_neighbour);
        inviteGuestButton = view.findViewById(R.id.btn_invite_guest);
        inviteFavouriteButton = view.findViewById(R.id.btn_invite_neighbour2);
        arrivalEdit = view.findViewById(R.id.edt_arrival);
        departureEdit = view.findViewById(R.id.edt_departure);
        invitationLayout = view.findViewById(R.id.ll_invitation);
        departureLayout = view.findViewById(R.id.linear_departure_date_time);
        buttonsLayout = view.findViewById(R.id.ll_buttons);
        guestButtonLayout = view.findViewById(R.id.ll_btn_invite_guest);
        inviteGuestButton2 = view.findViewById(R.id.btn_invite_guest2);
        inviteLayout = view.findViewById(R.id.ll_invite);
        buttonsLayout2 = view.findViewById(R.id.ll_buttons2);

        // A "Multiple" invitation or a favourite detail source shows the invite-visitor title,
        // "One" shows the one-time title, and anything else falls back to the invite-visitor
        // title.
        if (invitationType.equalsIgnoreCase("Multiple") || fromFragment.equalsIgnoreCase("FavouriteVisitorDetailFragment")) {
            titleText.setText(getResources().getString(R.string.txt_invite_visitor));
        } else if (invitationType.equalsIgnoreCase("One")) {
            titleText.setText(getResources().getString(R.string.txt_one_invitation));
        } else {
            titleText.setText(getResources().getString(R.string.txt_invite_visitor));
        }

        // A favourite detail source swaps in the second button row, and the purpose listener then
        // leaves the main row alone.
        if (fromFragment.equalsIgnoreCase("FavouriteVisitorDetailFragment")) {
            buttonsLayout2.setVisibility(View.VISIBLE);
            buttonsLayout.setVisibility(View.GONE);
        }
        initDateTime();
        setupVisitTypeSpinner();
        setupPurposeSpinner();
    }

    /**
     * Spinner index maps to a purpose code: 0 FAMILY_FRIEND, 1 CONTRACTOR, 2 DROPOFF, 3 OPENHOUSE,
     * 4 OTHERS. The label order here must match that mapping.
     */
    public void setupPurposeSpinner() {
        visitPurposeLabels = new String[5];
        visitPurposeLabels[0] = getResources().getString(R.string.txt_family_friend);
        visitPurposeLabels[1] = getResources().getString(R.string.txt_contractor);
        visitPurposeLabels[2] = getResources().getString(R.string.txt_drop_off_pick_up);
        visitPurposeLabels[3] = getResources().getString(R.string.txt_open_house_party);
        visitPurposeLabels[4] = getResources().getString(R.string.txt_others);

        purposeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                if (!fromFragment.equalsIgnoreCase("FavouriteVisitorDetailFragment"))
                    buttonsLayout.setVisibility(View.VISIBLE);

                guestButtonLayout.setVisibility(View.GONE);

                // Contractor is the only purpose that hides the main buttons and shows the
                // guest-only button layout. Every other index restores the main buttons, unless
                // the source was the favourite detail screen.
                if (i == 0) {
                    visitPurpose = "FAMILY_FRIEND";
                } else if (i == 1) {
                    if (!fromFragment.equalsIgnoreCase("FavouriteVisitorDetailFragment"))
                        buttonsLayout.setVisibility(View.GONE);
                    guestButtonLayout.setVisibility(View.VISIBLE);
                    visitPurpose = "CONTRACTOR";
                } else if (i == 2) {
                    visitPurpose = "DROPOFF";
                } else if (i == 3) {
                    visitPurpose = "OPENHOUSE";
                } else if (i == 4) {
                    visitPurpose = "OTHERS";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        ArrayAdapter<String> visitPurposeAdapter = new ArrayAdapter<String>(this.getActivity(), R.layout
                .spinner_with_front_change, visitPurposeLabels) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView = super.getDropDownView(position, null, parent);

                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };
        visitPurposeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        purposeSpinner.setAdapter(visitPurposeAdapter);
    }

    /**
     * Index 0 sets "ONE" and hides the departure row. Index 1 sets "MULTIPLE" and shows it.
     * validateAndInvite relies on the same two positions when deciding whether departure is
     * required.
     */
    public void setupVisitTypeSpinner() {
        visitTypeLabels = new String[2];
        visitTypeLabels[0] = getResources().getString(R.string.txt_one_time);
        visitTypeLabels[1] = getResources().getString(R.string.txt_multiple_inout);

        visitTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                if (i == 0) {
                    visitType = "ONE";
                    departureLayout.setVisibility(View.GONE);
                } else if (i == 1) {
                    visitType = "MULTIPLE";
                    departureLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(this.getActivity(), R.layout
                .spinner_with_front_change, visitTypeLabels) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView = super.getDropDownView(position, null, parent);

                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        visitTypeSpinner.setAdapter(genderAdapter);
    }
}
