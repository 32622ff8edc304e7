/*
 * Shows one visit record to the signed-in user and lets them act on it. onCreate reads the session
 * credentials and the record id from the arguments, then getMyVisitTask fetches the record off the
 * main thread and parses its VISITOR, VISITATION and RESIDENT_DETAIL objects into fields. Its
 * onPostExecute fills the views bound by initViews and picks which sections show from the visit
 * type, status code and registration type. The approve, reject, cancel, remark and favourite
 * dialogs each start a further AsyncTask. All of these tasks share one RequestParams, one response
 * map and one success flag held as fields, and showResultDialog uses refreshRequired to decide
 * whether to reload the record or leave the screen.
 */
package com.ixririx.pruksa.fragment.MyAccount;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.Tab_PageViewer.TabMyVisitsInfoFragment;
import com.ixririx.pruksa.activity.ShowQRActivity;
import com.ixririx.pruksa.fragment.LiftAccessListingFragment;
import com.ixririx.pruksa.fragment.Residence.FavouriteVisitorUpdateExistingFragment;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.DownloadProfilePhoto;
import com.ixririx.pruksa.utils.SendPushNotification;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyVisitDetail2 extends Fragment {

    private final int permissionRequestCode = 1;
    /**
     * Order matters here. Index 0, CALL_PHONE, is the permission the rationale dialog requests
     * again on its own, and it is the key for the "asked before" preference. dialPhone checks
     * index 1, READ_PHONE_STATE, together with index 0 before it places a call.
     */
    String[] requiredPermissions = {android.Manifest.permission.CALL_PHONE, android.Manifest.permission.READ_PHONE_STATE};
    /**
     * Private preferences file named permissionStatus. dialPhone writes true under the CALL_PHONE
     * permission string once a call attempt finds permission missing. It reads that value back to
     * choose between the system prompt and the app-settings dialog.
     */
    private SharedPreferences permissionPrefs;
    private Boolean initialFlag = true;
    private Boolean copiedFlag = initialFlag;
    private Boolean thirdFlag = copiedFlag;

    /**
     * Shared by every task in this class. Each doInBackground replaces it with the WebService
     * result and calls toString() on its 'success' entry without a check, so the map must always
     * contain that key.
     */
    HashMap<String, Object> responseMap;
    /**
     * One instance is reused by every request built here. Each put replaces the value stored under
     * that key in this shared object before WebService.sendRequest sends it.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * Each doInBackground sets this flag and the matching onPostExecute reads it. getMyVisitTask
     * also forces it to false when the JSON cannot be parsed, so the screen is then left unfilled.
     */
    Boolean requestSucceeded;
    /**
     * dataArray holds the response 'data' array, and only its element 0 is read. extraFieldArray
     * holds the parsed EXTRA_FIELD list of the visitor.
     */
    JSONArray dataArray, extraFieldArray;

    private ImageView photoImage, doorAccessIcon, liftAccessIcon, notesEditIcon;
    private ImageButton backButton, viewFootageButton, callButton, messageButton, emailButton, neighbourActionButton,
            addNotesButton, favouriteButton;
    private TextView visitorNameText, neighbourhoodNameText, unitNoText, statusText, mobileText, emailText, addressText,
            arrivalText, departureText, visitDateText, checkInTypeText, visitPurposeText, visitTimeText, vehicleTypeText,
            vehicleCountText, visitationScheduleText, checkInText, checkOutText, notesText, remarkText, rejectReasonText, cancelInvitationText;
    private TextView sundayTimeText, mondayTimeText, tuesdayTimeText, wednesdayTimeText, thursdayTimeText, fridayTimeText, saturdayTimeText;
    private SendPushNotification cancelVisit;
    private LinearLayout neighbourhoodLayout, unitNoLayout, emailLayout, mobileLayout, addressLayout,
            hostActionLayout, cancelInvitationLayout, invitationActionLayout, spaceLayout,
            oneTimeVisitLayout, multipleVisitLayout, regularVisitLayout, visitorDetailBar, remarkContainer,
            personalNotesLayout, personalNotesEditLayout, remarkContentLayout, rejectReasonLayout, rejectReasonBarLayout;
    private LinearLayout inOutActivityLayout, checkInLayout, checkOutLayout, sundayLayout, mondayLayout, tuesdayLayout, wednesdayLayout, thursdayLayout, fridayLayout, saturdayLayout;
    private LinearLayout hostApproveButton, hostRejectButton;
    private RelativeLayout statusLayout;
    private EditText personalNotesInput;
    private SessionManager session;
    private ProgressBar progressBar;
    private AlertDialog dialog;
    private AlertDialog favouriteDialog;

    /**
     * Set to true after any successful approve, reject or cancel. The back button then rebuilds
     * TabMyVisitsInfoFragment instead of simply popping the back stack.
     */
    private boolean updatedFlag = false;
    /**
     * Cleared at the start of every detail load and set to true after a remark is saved. When it
     * is true, the OK button in showResultDialog reloads the record; when it is false, OK
     * navigates away.
     */
    private boolean refreshRequired = false;
    /**
     * Comes from the 'caller' argument. The back button branches on NotificationDialogActivity,
     * searchvisitors and MyCalendarDetails, and it compares each one ignoring case.
     */
    private String callerSource;
    /**
     * Comes from FRAGMENT_FROM_ROOT and may become null when that key is absent. showResultDialog
     * guards it with TextUtils.isEmpty, which covers both null and empty, before comparing it
     * exactly with TabMyVisitsInfoFragment or NotificationFragment.
     */
    private String fragmentFromRoot = "";
    /**
     * Filled from the dialog input just before rejectVisitor or cancelVisitor runs.
     * showApproveDialog passes it as well, so an approval sends whatever reason was last typed, or
     * null if none was.
     */
    private String cancelReason;
    /**
     * Trimmed text taken from showRemarkDialog. submitRemark sends it only after that dialog has
     * rejected empty input.
     */
    private String remarkInput;
    private String emptyDetail = "";
    private String blankText = "";
    /**
     * The sAction value that addRemarkTask sends to save the remark for a visitor.
     */
    private String addNotesAction = "addVisitorPersonalNotes";

    // data fields
    private String fragmentTag = "MyVisitDetail2";
    /**
     * Set to ADMIN in onCreate for Owner or Staff users and left empty for everyone else. The
     * seven day flags hold 'Y' for each scheduled weekday of a REGULAR visit.
     */
    private String accessRole = "", recurrenceType, sundayFlag, mondayFlag, tuesdayFlag, wednesdayFlag, thursdayFlag, fridayFlag, saturdayFlag, idType, vehicleNo;
    /**
     * Per-weekday time strings from the RECURRING object. Each one is shown only when the flag for
     * the same day is 'Y'.
     */
    private String sundayTime, mondayTime, tuesdayTime, wednesdayTime, thursdayTime, fridayTime, saturdayTime;
    /**
     * Raw VISITATION strings. visitDate, checkInTime, checkOutTime and the recurring start and end
     * dates are upper-cased in place before display.
     */
    private String recurringStartDate, recurringEndDate, visitType, personalNote, visitPass, invitationLink, qrCode, visitDate, visitTime,
            departDate, departTime, checkInTime, checkOutTime, checkedInDuration, stayDuration;
    private String blockStreetId, residentId;
    private String remark;
    private String idNumber, idPhotoUrl, registrationType, status, resultMessage;
    /**
     * visitorRecordId identifies this visit record and is used to fetch it, to add it to
     * favourites and to open the lift listing. visitToken is sent as sVisitorToken with every
     * status update.
     */
    private String visitorRecordId, regularVisitorId, visitToken, neighbourhoodName, neighbourhoodAddress, neighbourhoodLatitude, neighbourhoodLongitude;
    private String userId = "";
    /**
     * The sAction values for the fetch, the status update, the regular-visit log and the favourite
     * requests. Each task receives its value through its constructor.
     */
    private String token = "", userType = "", condoId, companyUid, getVisitorAction = "getVisitor2", getVisitInfoAction = "getMyVisitInfo", createRegularLogAction
            = "createRegularVisitLog", updateStatusAction = "updtVisitorStatus2", addFavouriteAction = "addMyFavouriteList";
    /**
     * visitorUserId is the id of the VISITOR object, and it is what status updates and remarks
     * send as iVisitorId. The resident fields are what the header and the contact rows display.
     */
    private String visitorUserId, visitorName, visitorGender, visitorMobile, visitorType, visitorPhoto, residentPhoto,
            residentMobile, residentEmail, residentDisplayName, residentUnit;
    private String withVehicle;
    private String extraFieldId, extraFieldTitle, extraFieldValue, extraFieldJson, residentGender;

    // data fields for host action
    private String hostName, unit, visitPurpose, visitorRefId, unitId;

    // blacklist details
    private String blacklistedBy, blacklistedTime, blacklistRemark, blacklistedJson, visitTypeLabel;

    // extra fields of the visitor
    private List<String> extraFieldIds = new ArrayList<>();
    /**
     * getMyVisitTask fills this list and the values list in response order, adding one entry for
     * each EXTRA_FIELD element.
     */
    private List<String> extraFieldTitles = new ArrayList<>();
    private List<String> extraFieldValues = new ArrayList<>();
    /**
     * Array copies of the lists, rebuilt after each parse. They are only written to the log here.
     */
    private String[] extraFieldIdArray;
    private String[] extraFieldTitleArray;
    private String[] extraFieldValueArray;

    /**
     * Empty public constructor, because the framework recreates fragments through it. All inputs
     * arrive through setArguments.
     */
    public MyVisitDetail2() {
    }

    /**
     * Inflates the layout, hides the support action bar, binds the widgets and then attaches the
     * listeners. setupListeners must run after initViews because it dereferences the widgets that
     * initViews binds.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_my_visit_profile, container, false);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

        // common widgets
        initViews(rootView);

        // set listeners
        setupListeners();

        return rootView;
    }

    /**
     * Starts the fetch before the views exist. Its results are applied in onPostExecute, which
     * runs later on the main thread and fills the widgets that onCreateView has bound.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);

        // This helper object is stored here but is not called anywhere else in this class.
        cancelVisit = new SendPushNotification();

        // get stored data from active session
        session = new SessionManager(getActivity().getApplicationContext());
        // The session check runs before the stored user details are read below.
        session.redirectToLogin();
        HashMap<String, String> user = session.getUserDetails();

        // user credentials
        token = user.get("token");
        // userType must be non-null, because equalsIgnoreCase is called on it below.
        userType = user.get("usertype");
        userId = user.get("userid");
        condoId = user.get("condoid");
        companyUid = user.get("companyid");

        // get origin name
        Bundle arguments = getArguments();
        // All three values are optional bundle entries. getString returns null for any key that is
        // missing.
        if (arguments != null) {
            callerSource = arguments.getString("caller");
            visitorRecordId =  arguments.getString("ID");
            fragmentFromRoot = arguments.getString("FRAGMENT_FROM_ROOT");
            Log.d(fragmentTag, "bundle: " +arguments);
        }

        callerSource = arguments.getString("caller");
        visitorRecordId =  arguments.getString("ID");

        //define admin permission
        if (userType.equalsIgnoreCase("Owner") || userType.equalsIgnoreCase("Staff") ) {
            // Only Owner and Staff, compared ignoring case, receive ADMIN. Every other user type
            // keeps the empty default.
            accessRole = "ADMIN";
        }

        // Two checks run in order: device connectivity first, then whether the host can be
        // reached. Either failure dismisses any progress dialog and shows a message instead of
        // fetching, which leaves the screen unfilled.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                // The record id goes into the task's constructor parameter named userId, and the
                // task sends it as iVisitorId.
                new getMyVisitTask(getVisitorAction, token, visitorRecordId).execute();

                // The shared logged-out flag is cleared only when a request is actually started.
                CommonUtilities.loggedOutFlag = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
    }

    /**
     * Binds every widget the other methods use. callButton, messageButton, emailButton and
     * neighbourActionButton are not assigned here and stay null, which is why later code checks
     * them for null before use.
     */
    private void initViews(View view) {
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        photoImage = (ImageView) view.findViewById(R.id.img_photo);

        viewFootageButton = (ImageButton) view.findViewById(R.id.ib_view_footage);

        visitorNameText = (TextView) view.findViewById(R.id.tv_visitor_name);


        neighbourhoodNameText = (TextView) view.findViewById(R.id.tv_neighbourhood_name);
        addressText = (TextView) view.findViewById(R.id.tv_address);
        mobileText = (TextView) view.findViewById(R.id.tv_mobile);
        emailText = (TextView) view.findViewById(R.id.tv_email);
        unitNoText = (TextView) view.findViewById(R.id.tv_unit_no);

        // visitation details
        vehicleTypeText = (TextView) view.findViewById(R.id.tv_vehicle_type);
        visitDateText = (TextView) view.findViewById(R.id.tv_visit_date);
        visitTimeText = (TextView) view.findViewById(R.id.tv_visit_time);
        arrivalText = (TextView) view.findViewById(R.id.tv_arrival);
        departureText = (TextView) view.findViewById(R.id.tv_departure);
        checkInTypeText = (TextView) view.findViewById(R.id.tv_checkin_type);
        visitPurposeText = (TextView) view.findViewById(R.id.tv_visit_purpose);
        progressBar = (ProgressBar) view.findViewById(R.id.pBar);
        statusText = (TextView) view.findViewById(R.id.tv_status);
        doorAccessIcon = (ImageView) view.findViewById(R.id.iv_door_access);
        liftAccessIcon = (ImageView) view.findViewById(R.id.iv_lift_access);
        favouriteButton = (ImageButton) view.findViewById(R.id.img_favourite);

        vehicleCountText = (TextView) view.findViewById(R.id.tv_num_vehicle);

        // notes
        remarkText = (TextView) view.findViewById(R.id.tv_remark_insert);
        rejectReasonText = (TextView) view.findViewById(R.id.tv_reject_reason);

        // layout reject reason
        rejectReasonLayout = (LinearLayout) view.findViewById(R.id.linear_reject_reason);
        rejectReasonBarLayout = (LinearLayout) view.findViewById(R.id.linear_bar_reject_reason);

        // layouts
        oneTimeVisitLayout = (LinearLayout) view.findViewById(R.id.linear_one_time_visit);
        multipleVisitLayout = (LinearLayout) view.findViewById(R.id.linear_multiple_visit);
        regularVisitLayout = (LinearLayout) view.findViewById(R.id.linear_regular_visit);

        visitorDetailBar = (LinearLayout) view.findViewById(R.id.bar_visitor_detail);

        inOutActivityLayout = (LinearLayout)view.findViewById(R.id.linear_in_out_activity);
        checkInText = (TextView) view.findViewById(R.id.tv_check_in);
        checkOutText = (TextView) view.findViewById(R.id.tv_check_out);

        // checked in & out layout
        checkInLayout = (LinearLayout) view.findViewById(R.id.linear_check_in);
        checkOutLayout = (LinearLayout) view.findViewById(R.id.linear_check_out);

        visitationScheduleText = (TextView) view.findViewById(R.id.tv_visitation_schedule);
        sundayTimeText = (TextView) view.findViewById(R.id.tv_sunday_time);
        mondayTimeText = (TextView) view.findViewById(R.id.tv_monday_time);
        tuesdayTimeText = (TextView) view.findViewById(R.id.tv_tuesday_time);
        wednesdayTimeText = (TextView) view.findViewById(R.id.tv_wednesday_time);
        thursdayTimeText = (TextView) view.findViewById(R.id.tv_thursday_time);
        fridayTimeText = (TextView) view.findViewById(R.id.tv_friday_time);
        saturdayTimeText = (TextView) view.findViewById(R.id.tv_saturday_time);

        // recurring layout
        sundayLayout = (LinearLayout) view.findViewById(R.id.linear_sunday);
        mondayLayout = (LinearLayout) view.findViewById(R.id.linear_monday);
        tuesdayLayout = (LinearLayout) view.findViewById(R.id.linear_tuesday);
        wednesdayLayout = (LinearLayout) view.findViewById(R.id.linear_wednesday);
        thursdayLayout = (LinearLayout) view.findViewById(R.id.linear_thursday);
        fridayLayout = (LinearLayout) view.findViewById(R.id.linear_friday);
        saturdayLayout = (LinearLayout) view.findViewById(R.id.linear_saturday);
        statusLayout = (RelativeLayout) view.findViewById(R.id.rl_status);

        // host action layout
        hostActionLayout = (LinearLayout) view.findViewById(R.id.linear_host_action);
        hostApproveButton = (LinearLayout) view.findViewById(R.id.btn_host_approve);
        hostRejectButton = (LinearLayout) view.findViewById(R.id.btn_host_reject);

        // cancel invitation layout
        cancelInvitationLayout = (LinearLayout) view.findViewById(R.id.linear_cancel_invitation);
        cancelInvitationText = (TextView) view.findViewById(R.id.tv_cancel_invitation);
        invitationActionLayout = (LinearLayout) view.findViewById(R.id.linear_invitation_action);

        spaceLayout = (LinearLayout) view.findViewById(R.id.ll_space);
        neighbourhoodLayout = (LinearLayout) view.findViewById(R.id.linear_neighbourhood_name);
        addressLayout = (LinearLayout) view.findViewById(R.id.linear_address);
        unitNoLayout = (LinearLayout) view.findViewById(R.id.linear_unitno);
        emailLayout = (LinearLayout) view.findViewById(R.id.linear_email);
        mobileLayout = (LinearLayout) view.findViewById(R.id.linear_mobile);
        remarkContainer = (LinearLayout) view.findViewById(R.id.ll_remark_container);
        remarkContentLayout = (LinearLayout) view.findViewById(R.id.linear_remark_content);
        notesEditIcon = (ImageView) view.findViewById(R.id.img_notes_edit);
        addNotesButton = (ImageButton) view.findViewById(R.id.btn_add_notes);
        notesText = (TextView) view.findViewById(R.id.tv_notes);

        personalNotesEditLayout = (LinearLayout) view.findViewById(R.id.linear_personal_notes_edit);
        personalNotesLayout = (LinearLayout) view.findViewById(R.id.linear_personal_notes);
        personalNotesInput = (EditText) view.findViewById(R.id.edt_personal_notes);

        // set height and width according to density
        if (getResources().getDisplayMetrics().densityDpi > 265) {

            // On screens denser than 265 dpi, the footage button is forced to 24 by 24 dp.
            // applyDimension converts dp to pixels; for example, 24 dp at 320 dpi (density 2.0)
            // gives 48 px, and the int cast truncates any fraction.
            viewFootageButton.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
            viewFootageButton.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());


            // Needed because changing LayoutParams in place does not start a new layout pass by
            // itself.
            viewFootageButton.requestLayout();

        }
    }

    /**
     * Loads one visit record. Parsing in doInBackground only writes fields, and every view change
     * waits for onPostExecute on the main thread.
     */
    private class getMyVisitTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();

        /**
         * Here userId holds the visit record id passed in by onCreate or showResultDialog. It is
         * not the session userId field of the fragment.
         */
        private final String action, token, userId;

        getMyVisitTask(String action, String token, String userId) {
            this.action = action;
            this.token = token;
            this.userId = userId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Reset before each load, so the next result dialog leaves the screen unless another
            // remark is saved first.
            refreshRequired = false;

            // show loading progress
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {

            requestParams.put("sAction", action);
            requestParams.put("iVisitorId", userId);
            requestParams.put("sToken", token);

            // call webservice request
            responseMap = webService.sendRequest(requestParams);

            // Boolean.parseBoolean returns true only for the text 'true', ignoring case. Any other
            // text, such as '1' or 'yes', counts as failure.
            String success = responseMap.get("success").toString();
            requestSucceeded = Boolean.parseBoolean(success);

            Log.d("RESPONSE", String.valueOf(responseMap));

            if (requestSucceeded) {

                try {

                    // 'data' must be a JSON array whose first element holds three nested objects.
                    // getString returns each one's text, which is parsed again below. An empty
                    // array makes getJSONObject(0) throw JSONException, and the catch turns that
                    // into failure.
                    dataArray = new JSONArray(responseMap.get("data").toString());
                    JSONObject objs = dataArray.getJSONObject(0);
                    String visitorJson = objs.getString("VISITOR");
                    String visitationJson = objs.getString("VISITATION");
                    String residentJson = objs.getString("RESIDENT_DETAIL");

                    // visitor object
                    JSONObject subObj = new JSONObject(visitorJson);
                    // Every getString here throws JSONException when its key is missing, which
                    // aborts the whole parse. A JSON null comes back as the four-letter text
                    // 'null' rather than as a Java null.
                    visitorUserId = subObj.getString("id");
                    visitorName = subObj.getString("name");
                    visitorGender = subObj.getString("gender");
                    visitorPhoto = subObj.getString("photo");
                    idPhotoUrl = subObj.getString("IDphoto");
                    visitorMobile = subObj.getString("mobile");
                    idType = subObj.getString("IDType");
                    idNumber = subObj.getString("IDNo");
                    withVehicle = subObj.getString("withVehicle");
                    vehicleNo = subObj.getString("vehicleNo");
                    visitToken = subObj.getString("visitToken");
                    extraFieldJson = subObj.getString("EXTRA_FIELD");

                    // extra field json array
                    if (extraFieldJson != null && !extraFieldJson.equals("null") && !extraFieldJson.equals("")) {
                        // Entered only when EXTRA_FIELD is neither JSON null (read as the text
                        // 'null') nor empty text.
                        extraFieldArray = new JSONArray(extraFieldJson);

                        // Each element must carry id, title and value. A missing key throws and
                        // aborts the parse, which leaves requestSucceeded false.
                        for (int j = 0; j < extraFieldArray.length(); j++) {
                            JSONObject extraFieldObject = extraFieldArray.getJSONObject(j);
                            extraFieldId = extraFieldObject.getString("id");
                            extraFieldTitle = extraFieldObject.getString("title");
                            extraFieldValue = extraFieldObject.getString("value");

                            extraFieldTitles.add(extraFieldTitle);
                            extraFieldValues.add(extraFieldValue);
                        }

                        // toArray fills the presized array and returns it. A zero-length list
                        // simply produces an empty array.
                        extraFieldIdArray = new String[extraFieldIds.size()];
                        extraFieldIdArray = extraFieldIds.toArray(extraFieldIdArray);

                        extraFieldTitleArray = new String[extraFieldTitles.size()];
                        extraFieldTitleArray = extraFieldTitles.toArray(extraFieldTitleArray);

                        extraFieldValueArray = new String[extraFieldValues.size()];
                        extraFieldValueArray = extraFieldValues.toArray(extraFieldValueArray);

                        // These loops only write the extra fields to the debug log, one line per
                        // element.
                        for (String arrayId : extraFieldIdArray) {
                            Log.d(fragmentTag, "arrayId: " +arrayId);
                        }

                        for (String listTitle : extraFieldTitleArray) {
                            Log.d(fragmentTag, "arrayTitle: " +listTitle);
                        }

                        for (String listValue : extraFieldValueArray) {
                            Log.d(fragmentTag, "arrayValue: " +listValue);
                        }
                    }

                    // visitation object
                    JSONObject subObj2 = new JSONObject(visitationJson);
                    // Fields from VISITATION. status, visitType, registrationType and visitorType
                    // drive the layout choices in onPostExecute.
                    residentId = subObj2.getString("residentId");
                    hostName = subObj2.getString("residentName");
                    blockStreetId = subObj2.getString("blockstreetId");
                    unitId = subObj2.getString("unitId");
                    unit = subObj2.getString("unit");
                    registrationType = subObj2.getString("regFormType");
                    visitType = subObj2.getString("visitType");
                    visitorType = subObj2.getString("visitorType");
                    // The totalVisitor value is stored under visitorRefId and is later shown in
                    // the vehicle count text.
                    visitorRefId = subObj2.getString("totalVisitor");
                    visitPurpose = subObj2.getString("visitPurpose");
                    // status is a one-letter code that onPostExecute, showCancelVisitationDialog
                    // and showCaptureImageDialog all switch on.
                    status = subObj2.getString("status");
                    visitPass = subObj2.getString("visitPass");
                    invitationLink = subObj2.getString("invitationLink");
                    qrCode = subObj2.getString("qrCode");
                    visitDate = subObj2.getString("visitDate");
                    visitTime = subObj2.getString("visitTime");
                    departDate = subObj2.getString("departDate");
                    departTime = subObj2.getString("departTime");
                    checkInTime = subObj2.getString("checkin");
                    checkOutTime = subObj2.getString("checkout");
                    personalNote = subObj2.getString("personalNote");
                    checkedInDuration = subObj2.getString("checkedInDuration");
                    stayDuration = subObj2.getString("stayDuration");
                    remark = subObj2.getString("remark");

                    blacklistedJson = subObj2.getString("BLACKLISTED");

                    // The blacklist details are read only when BLACKLISTED holds an object rather
                    // than null or empty text.
                    if (blacklistedJson != null && !blacklistedJson.equals("null") && !blacklistedJson.equals("")) {
                        JSONObject subObj4 = new JSONObject(blacklistedJson);
                        blacklistedBy = subObj4.getString("blacklistedby");
                        blacklistedTime = subObj4.getString("blacklistedTime");
                        blacklistRemark = subObj4.getString("remark");
                    }

                    // recurrenceType receives the raw RECURRING text, not a type name. It is
                    // parsed as an object only when it is present.
                    recurrenceType = subObj2.getString("RECURRING");


                    // recurring json object
                    if (recurrenceType != null && !recurrenceType.equals("null") && !recurrenceType.equals("")) {
                        // When RECURRING is present, it must contain StartDate, EndDate, all seven
                        // day names and all seven day-name-plus-Time keys. When it is absent,
                        // those fields keep their previous values, which are null on a first load.
                        JSONObject subObj5 = new JSONObject(recurrenceType);
                        recurringStartDate = subObj5.getString("StartDate");
                        recurringEndDate = subObj5.getString("EndDate");
                        sundayFlag = subObj5.getString("Sunday");
                        mondayFlag = subObj5.getString("Monday");
                        tuesdayFlag = subObj5.getString("Tuesday");
                        wednesdayFlag = subObj5.getString("Wednesday");
                        thursdayFlag = subObj5.getString("Thursday");
                        fridayFlag = subObj5.getString("Friday");
                        saturdayFlag = subObj5.getString("Saturday");

                        sundayTime = subObj5.getString("SundayTime");
                        mondayTime = subObj5.getString("MondayTime");
                        tuesdayTime = subObj5.getString("TuesdayTime");
                        wednesdayTime = subObj5.getString("WednesdayTime");
                        thursdayTime = subObj5.getString("ThursdayTime");
                        fridayTime = subObj5.getString("FridayTime");
                        saturdayTime = subObj5.getString("SaturdayTime");
                    }


                    // resident object
                    JSONObject subObj3 = new JSONObject(residentJson);
                    // Resident details fill the header and contact rows. residentGender holds a
                    // code, M or F, until onPostExecute replaces it.
                    residentDisplayName = subObj3.getString("residentName");
                    residentGender = subObj3.getString("residentGender");
                    residentMobile = subObj3.getString("residentMobile");
                    residentEmail = subObj3.getString("residentEmail");
                    residentPhoto = subObj3.getString("residentPhoto");
                    neighbourhoodName = subObj3.getString("neighbourhoodName");
                    neighbourhoodAddress = subObj3.getString("neighbourhoodAddress");
                    neighbourhoodLatitude = subObj3.getString("neighbourhoodLatitude");
                    neighbourhoodLongitude = subObj3.getString("neighbourhoodLongitude");
                    residentUnit = subObj3.getString("unit");

                } catch (JSONException e) {
                    e.printStackTrace();
                    requestSucceeded = false;
                    Log.d(fragmentTag, "Fail to catch json data. ");
                }

            } else {
                // A failed request only writes to the log. The progress dialog is still dismissed
                // in onPostExecute.
                Log.e(fragmentTag, "Couldn't get any data from the url");
            }

            return null;
        }

        /**
         * Applies the parsed record to the views. It also picks which sections are visible from
         * visitType, status, registrationType and visitorType.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Dismissed before the isAdded check, so the progress dialog closes even when the
            // fragment has already been detached.
            CommonUtilities.dismissProgressDialog();

            // Skips all view work once the fragment is detached, because getResources and
            // getActivity need an attached fragment.
            if (isAdded()) {

                // if status ok
                if (requestSucceeded) {

                    // The shared row-tap flag is set back to true once a load succeeds. The back
                    // button also sets it.
                    CommonUtilities.rowTapAllowed = true;

                    // resident photo
                    if (!residentPhoto.equals("null") && !residentPhoto.trim().equals("") && residentPhoto != null) {
                        // With a usable photo URL, the download helper takes over the progress bar
                        // and the image view. Otherwise a default image chosen by gender is shown.
                        new DownloadProfilePhoto(residentPhoto, residentGender, progressBar, photoImage).execute();
                    } else {
                        // Without a photo, the progress bar is shown and the image hidden until
                        // the delayed runnable below swaps them.
                        progressBar.setVisibility(View.VISIBLE);
                        photoImage.setVisibility(View.GONE);

                        int resourceId;
                        // Any gender code other than M or F, including empty text, falls back to
                        // the male default image.
                        if (residentGender.equalsIgnoreCase("M")) {
                            resourceId = R.drawable.default_photo_male_user;
                        } else if (residentGender.equalsIgnoreCase("F")) {
                            resourceId = R.drawable.default_photo_female_user;
                        } else {
                            resourceId = R.drawable.default_photo_male_user;
                        }

                        photoImage.setImageResource(resourceId);

                        // The swap runs 1000 ms later through a Handler created on the main
                        // thread, so it touches the views on that thread.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                photoImage.setVisibility(View.VISIBLE);
                            }
                        }, 1000);
                    }

                    // From here on, residentGender holds a display string instead of M or F. Code
                    // that needs the code form must run before this block.
                    if (residentGender.equalsIgnoreCase("M")) {
                        residentGender = getResources().getString(R.string.txt_male);
                    } else if (residentGender.equalsIgnoreCase("F")) {
                        residentGender = getResources().getString(R.string.txt_female);
                    } else {
                        residentGender = "";
                    }

                    // Each detail shows '-' when its value is null or empty. The mobile row also
                    // treats the text 'null' as missing.
                    if (!TextUtils.isEmpty(residentDisplayName)) {
                        visitorNameText.setText(residentDisplayName);
                    } else {
                        visitorNameText.setText("-");
                    }

                    if (!TextUtils.isEmpty(neighbourhoodName)) {
                        neighbourhoodNameText.setText(neighbourhoodName);
                    } else {
                        neighbourhoodNameText.setText("-");
                    }

                    if (!TextUtils.isEmpty(neighbourhoodAddress)) {
                        addressText.setText(neighbourhoodAddress);
                    } else {
                        addressText.setText("-");
                    }

                    if (!TextUtils.isEmpty(residentMobile) && !residentMobile.equals("null") ) {
                        mobileText.setText(residentMobile);
                    } else {
                        mobileText.setText("-");
                    }

                    if (!TextUtils.isEmpty(residentEmail)) {
                        emailText.setText(residentEmail);
                    } else {
                        emailText.setText("-");
                    }

                    if (!TextUtils.isEmpty(unit)) {
                        unitNoText.setText(unit);
                    } else {
                        unitNoText.setText("-");
                    }

                    // totalVisitor fills the vehicle count, and a value of '0' is then shown as
                    // '1'. For example, '0' displays as 1 and '3' displays as 3.
                    if (!TextUtils.isEmpty(visitorRefId)) {
                        vehicleCountText.setText(visitorRefId);
                    } else {
                        vehicleCountText.setText("-");
                    }

                    if (visitorRefId.equals("0")) {
                        vehicleCountText.setText("1");
                    }


                    // The remark container is made visible only when a note is present. A note
                    // equal to the text 'null' counts as absent.
                    if (!TextUtils.isEmpty(personalNote)&& !personalNote.equals("null")) {
                        remarkContainer.setVisibility(View.VISIBLE);
                        remarkText.setText(personalNote);
                    }

                    // These calls need non-null fields. getString never returns null, so this
                    // holds whenever the keys were present.
                    visitDate = visitDate.toUpperCase();
                    checkInTime = checkInTime.toUpperCase();
                    checkOutTime = checkOutTime.toUpperCase();

                    // Both times are always written to the text views. Only the status branches
                    // below decide whether their rows are visible.
                    checkInText.setText(checkInTime);
                    checkOutText.setText(checkOutTime);

                    // REGULAR shows the date range and the flagged weekdays, while ONE and
                    // MULTIPLE each show their own layout. Any other visitType becomes the label
                    // text itself.
                    if (visitType.equals("REGULAR")) {

                        visitTypeLabel = getResources().getString(R.string.txt_recurring);
                        regularVisitLayout.setVisibility(View.VISIBLE);
                        // These calls assume the RECURRING block was present, because only that
                        // block fills the start and end dates.
                        recurringStartDate = recurringStartDate.toUpperCase();
                        recurringEndDate = recurringEndDate.toUpperCase();

                        visitationScheduleText.setText(recurringStartDate+" - "+recurringEndDate);

                        // A day row is only ever made visible and is never hidden here, so
                        // unflagged days keep the visibility their layout defines.
                        if (sundayFlag.equals("Y")) {
                            sundayLayout.setVisibility(View.VISIBLE);
                            sundayTimeText.setText(sundayTime);
                        }

                        if (mondayFlag.equals("Y")) {
                            mondayLayout.setVisibility(View.VISIBLE);
                            mondayTimeText.setText(mondayTime);
                        }

                        if (tuesdayFlag.equals("Y")) {
                            tuesdayLayout.setVisibility(View.VISIBLE);
                            tuesdayTimeText.setText(tuesdayTime);
                        }

                        if (wednesdayFlag.equals("Y")) {
                            wednesdayLayout.setVisibility(View.VISIBLE);
                            wednesdayTimeText.setText(wednesdayTime);
                        }

                        if (thursdayFlag.equals("Y")) {
                            thursdayLayout.setVisibility(View.VISIBLE);
                            thursdayTimeText.setText(thursdayTime);
                        }

                        if (fridayFlag.equals("Y")) {
                            fridayLayout.setVisibility(View.VISIBLE);
                            fridayTimeText.setText(fridayTime);
                        }

                        if (saturdayFlag.equals("Y")) {
                            saturdayLayout.setVisibility(View.VISIBLE);
                            saturdayTimeText.setText(saturdayTime);
                        }

                    } else if (visitType.equals("ONE")) {
                        visitTypeLabel = getResources().getString(R.string.txt_one_time);
                        oneTimeVisitLayout.setVisibility(View.VISIBLE);
                    } else if (visitType.equals("MULTIPLE")) {
                        // MULTIPLE shows arrival and departure as 'date, time'. For example, a
                        // visitDate of D and a visitTime of T give 'D, T', and departure is built
                        // the same way.
                        visitTypeLabel = getResources().getString(R.string.txt_multiple_inout);
                        // One-Time
                        oneTimeVisitLayout.setVisibility(View.GONE);
                        // Multiple
                        multipleVisitLayout.setVisibility(View.VISIBLE);
                        departDate = departDate.toUpperCase();
                        departureText.setText(departDate+", "+departTime);
                        arrivalText.setText(visitDate+", "+visitTime);
                    } else {
                        visitTypeLabel = visitType;
                    }
                    // Set visit date and time
                    visitDateText.setText(visitDate+", "+visitTime);



                    //Set Purpose
                    if (visitPurpose.equalsIgnoreCase("FAMILY_FRIEND")) {
                        // Known purpose codes, matched ignoring case, map to localized strings. An
                        // unknown code is shown exactly as received. Each test needs a
                        // whole-string match, so FAMILY_FRIEND never matches FAMILY or FRIEND.
                        visitPurposeText.setText(getResources().getString(R.string.txt_family_friend));
                    } else if (visitPurpose.equalsIgnoreCase("CONTRACTOR")) {
                        visitPurposeText.setText(getResources().getString(R.string.txt_contractor));
                    } else if (visitPurpose.equalsIgnoreCase("DROPOFF")) {
                        visitPurposeText.setText(getResources().getString(R.string.txt_drop_off_pick_up));
                    } else if (visitPurpose.equalsIgnoreCase("OPENHOUSE")) {
                        visitPurposeText.setText(getResources().getString(R.string.txt_open_house_party));
                    } else if (visitPurpose.equalsIgnoreCase("OTHERS")) {
                        visitPurposeText.setText(getResources().getString(R.string.txt_others));
                    } else if (visitPurpose.equalsIgnoreCase("FAMILY")) {
                        visitPurposeText.setText(getResources().getString(R.string.txt_family));
                    } else if (visitPurpose.equalsIgnoreCase("FRIEND")) {
                        visitPurposeText.setText(getResources().getString(R.string.txt_friend));
                    } else if (visitPurpose.equalsIgnoreCase("FUNERAL")) {
                        visitPurposeText.setText(getResources().getString(R.string.txt_funeral));
                    } else if (visitPurpose.equalsIgnoreCase("CARPENTER")) {
                        visitPurposeText.setText(getResources().getString(R.string.txt_carpenter));
                    } else if (visitPurpose.equalsIgnoreCase("PARTY")) {
                        visitPurposeText.setText(getResources().getString(R.string.txt_party));
                    } else if (visitPurpose.equalsIgnoreCase("GAS")) {
                        visitPurposeText.setText(getResources().getString(R.string.txt_gas));
                    } else if (visitPurpose.equalsIgnoreCase("TUTOR")) {
                        visitPurposeText.setText(getResources().getString(R.string.txt_tutor));
                    } else if (visitPurpose.equalsIgnoreCase("WIRINGMAN")) {
                        visitPurposeText.setText(getResources().getString(R.string.txt_wiringman));
                    } else {
                        visitPurposeText.setText(visitPurpose);
                    }

                    switch(status) {
                        case "A":
                            statusLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.status_approve_color));
                            statusLayout.setVisibility(View.VISIBLE);
                            statusText.setText(getActivity().getResources().getString(R.string.txt_status_accept));
                            rejectReasonLayout.setVisibility(View.GONE);
                            rejectReasonBarLayout.setVisibility(View.GONE);

                            // An accepted visit always offers the cancel section. Its label is
                            // then set only for PRE-REG, INVITE and WALK-IN.
                            cancelInvitationLayout.setVisibility(View.VISIBLE);

                            // PRE-REG shows every contact row. INVITE and WALK-IN first hide
                            // email, mobile and unit, then show them again for a NEIGHBOUR or
                            // VISITOR type, so those rows stay hidden only for any other
                            // visitorType.
                            if (registrationType.equals("PRE-REG")) {

                                neighbourhoodLayout.setVisibility(View.VISIBLE);
                                addressLayout.setVisibility(View.VISIBLE);
                                unitNoLayout.setVisibility(View.VISIBLE);
                                emailLayout.setVisibility(View.VISIBLE);
                                mobileLayout.setVisibility(View.VISIBLE);
                                cancelInvitationText.setText(getResources().getString(R.string.txt_cancel_visitation));

                                // check visitor type
                                if (visitorType.equals("NEIGHBOUR")) {

                                } else if (visitorType.equals("VISITOR")) {

                                }
                            } else if(registrationType.equals("INVITE") || registrationType.equals("WALK-IN")) {
                                emailLayout.setVisibility(View.GONE);
                                mobileLayout.setVisibility(View.GONE);
                                unitNoLayout.setVisibility(View.GONE);
                                cancelInvitationText.setText(getResources().getString(R.string.txt_cancel_visitation));

                                // check visitor type
                                if (visitorType.equals("NEIGHBOUR")) {
                                    neighbourhoodLayout.setVisibility(View.VISIBLE);
                                    addressLayout.setVisibility(View.VISIBLE);
                                    unitNoLayout.setVisibility(View.VISIBLE);
                                    emailLayout.setVisibility(View.VISIBLE);
                                    mobileLayout.setVisibility(View.VISIBLE);
                                } else if (visitorType.equals("VISITOR")) {
                                    neighbourhoodLayout.setVisibility(View.VISIBLE);
                                    addressLayout.setVisibility(View.VISIBLE);
                                    unitNoLayout.setVisibility(View.VISIBLE);
                                    emailLayout.setVisibility(View.VISIBLE);
                                    mobileLayout.setVisibility(View.VISIBLE);
                                }
                            }

                            // An accepted visit never offers the approve or reject buttons.
                            hostActionLayout.setVisibility(View.GONE);
                            break;

                        case "P":
                            statusLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.status_pending_color));
                            statusLayout.setVisibility(View.VISIBLE);
                            statusText.setText(getActivity().getResources().getString(R.string.txt_pending_confirmation));
                            rejectReasonLayout.setVisibility(View.GONE);
                            rejectReasonBarLayout.setVisibility(View.GONE);

                            // Only a pending INVITE or WALK-IN visit offers approve and reject
                            // through hostActionLayout. A pending PRE-REG visit offers cancel
                            // instead.
                            if (registrationType.equals("PRE-REG")) {
                                cancelInvitationText.setText(getResources().getString(R.string.txt_cancel_visitation));
                                cancelInvitationLayout.setVisibility(View.VISIBLE);
                                hostActionLayout.setVisibility(View.GONE);
                                neighbourhoodLayout.setVisibility(View.VISIBLE);
                                addressLayout.setVisibility(View.VISIBLE);
                                unitNoLayout.setVisibility(View.VISIBLE);
                                emailLayout.setVisibility(View.VISIBLE);
                                mobileLayout.setVisibility(View.VISIBLE);
                            } else if(registrationType.equals("INVITE") || registrationType.equals("WALK-IN")) {
                                // Email and mobile are hidden and then shown again a few lines
                                // later, so in this branch they end up visible.
                                emailLayout.setVisibility(View.GONE);
                                mobileLayout.setVisibility(View.GONE);
                                neighbourhoodLayout.setVisibility(View.VISIBLE);
                                addressLayout.setVisibility(View.VISIBLE);
                                unitNoLayout.setVisibility(View.VISIBLE);
                                emailLayout.setVisibility(View.VISIBLE);
                                mobileLayout.setVisibility(View.VISIBLE);
                                cancelInvitationLayout.setVisibility(View.GONE);
                                hostActionLayout.setVisibility(View.VISIBLE);
                            }
                            break;

                        // R and C share the red banner and the reason area, and the nested switch
                        // only picks the title. The server's remark fills the reason, or '-' when
                        // it is empty.
                        case "R":
                        case "C":
                            statusLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.status_reject_color));
                            statusLayout.setVisibility(View.VISIBLE);
                            switch (status) {
                                case "R":
                                    statusText.setText(getActivity().getResources().getString(R.string.txt_status_reject));
                                    break;
                                case "C":
                                    statusText.setText(getActivity().getResources().getString(R.string.txt_cancelled));
                                    break;
                                default:
                                    break;
                            }
                            rejectReasonLayout.setVisibility(View.VISIBLE);
                            rejectReasonBarLayout.setVisibility(View.VISIBLE);
                            rejectReasonText.setVisibility(View.VISIBLE);

                            if (!TextUtils.isEmpty(remark)) {
                                rejectReasonText.setText(remark);
                            } else {
                                rejectReasonText.setText("-");
                            }

                            // check visitor type
                            if (visitorType.equals("NEIGHBOUR")) {
                                // NEIGHBOUR and VISITOR show the same rows, and PRE-REG below
                                // shows them again, so for these types every contact row ends up
                                // visible.
                                neighbourhoodLayout.setVisibility(View.VISIBLE);
                                addressLayout.setVisibility(View.VISIBLE);
                                unitNoLayout.setVisibility(View.VISIBLE);
                                emailLayout.setVisibility(View.VISIBLE);
                                mobileLayout.setVisibility(View.VISIBLE);
                            } else if (visitorType.equals("VISITOR")) {
                                neighbourhoodLayout.setVisibility(View.VISIBLE);
                                addressLayout.setVisibility(View.VISIBLE);
                                unitNoLayout.setVisibility(View.VISIBLE);
                                emailLayout.setVisibility(View.VISIBLE);
                                mobileLayout.setVisibility(View.VISIBLE);
                            }

                            if (registrationType.equals("PRE-REG")) {
                                neighbourhoodLayout.setVisibility(View.VISIBLE);
                                addressLayout.setVisibility(View.VISIBLE);
                                unitNoLayout.setVisibility(View.VISIBLE);
                                emailLayout.setVisibility(View.VISIBLE);
                                mobileLayout.setVisibility(View.VISIBLE);
                            }

                            hostActionLayout.setVisibility(View.GONE);
                            cancelInvitationLayout.setVisibility(View.GONE);

                            break;

                        // Expired uses the reject colour but hides the reason area. It shows
                        // contact rows by visitorType or PRE-REG and hides both action sections.
                        case "T":

                            statusLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.status_reject_color));
                            statusLayout.setVisibility(View.VISIBLE);
                            statusText.setText(getActivity().getResources().getString(R.string.txt_expired));
                            rejectReasonLayout.setVisibility(View.GONE);
                            rejectReasonBarLayout.setVisibility(View.GONE);


                            if (visitorType.equals("NEIGHBOUR")) {
                                neighbourhoodLayout.setVisibility(View.VISIBLE);
                                addressLayout.setVisibility(View.VISIBLE);
                                unitNoLayout.setVisibility(View.VISIBLE);
                                emailLayout.setVisibility(View.VISIBLE);
                                mobileLayout.setVisibility(View.VISIBLE);

                            } else if (visitorType.equals("VISITOR")) {
                                neighbourhoodLayout.setVisibility(View.VISIBLE);
                                addressLayout.setVisibility(View.VISIBLE);
                                unitNoLayout.setVisibility(View.VISIBLE);
                                emailLayout.setVisibility(View.VISIBLE);
                                mobileLayout.setVisibility(View.VISIBLE);

                            }

                            if (registrationType.equals("PRE-REG")) {
                                neighbourhoodLayout.setVisibility(View.VISIBLE);
                                addressLayout.setVisibility(View.VISIBLE);
                                unitNoLayout.setVisibility(View.VISIBLE);
                                emailLayout.setVisibility(View.VISIBLE);
                                mobileLayout.setVisibility(View.VISIBLE);
                            }

                            hostActionLayout.setVisibility(View.GONE);
                            cancelInvitationLayout.setVisibility(View.GONE);
                            break;

                        // Checked in shows only the check-in row and leaves the cancel and
                        // host-action sections as they were.
                        case "I":
                            statusLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.background_social_media_bar));
                            statusLayout.setVisibility(View.VISIBLE);
                            statusText.setText(getActivity().getResources().getString(R.string.txt_checked_in2));
                            inOutActivityLayout.setVisibility(View.VISIBLE);
                            rejectReasonLayout.setVisibility(View.GONE);
                            rejectReasonBarLayout.setVisibility(View.GONE);
                            checkInLayout.setVisibility(View.VISIBLE);
                            checkOutLayout.setVisibility(View.GONE);
                            break;

                        // Checked out shows both the check-in and check-out rows. Contact rows are
                        // chosen as for an accepted visit, and both action sections are hidden.
                        case "O":
                            statusLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.background_social_media_bar));
                            statusLayout.setVisibility(View.VISIBLE);
                            inOutActivityLayout.setVisibility(View.VISIBLE);
                            statusText.setText(getActivity().getResources().getString(R.string.txt_checked_out2));
                            checkInLayout.setVisibility(View.VISIBLE);
                            checkOutLayout.setVisibility(View.VISIBLE);
                            rejectReasonLayout.setVisibility(View.GONE);
                            rejectReasonBarLayout.setVisibility(View.GONE);

                            if (registrationType.equals("PRE-REG")) {

                                neighbourhoodLayout.setVisibility(View.VISIBLE);
                                addressLayout.setVisibility(View.VISIBLE);
                                unitNoLayout.setVisibility(View.VISIBLE);
                                emailLayout.setVisibility(View.VISIBLE);
                                mobileLayout.setVisibility(View.VISIBLE);

                                // check visitor type
                                if (visitorType.equals("NEIGHBOUR")) {
                                    // neighbourActionButton is never bound in this class, so this
                                    // check guards against a null field.
                                    if (neighbourActionButton != null) {
                                        neighbourActionButton.setVisibility(View.VISIBLE);
                                    }
                                } else if (visitorType.equals("VISITOR")) {

                                }

                            } else if(registrationType.equals("INVITE") || registrationType.equals("WALK-IN")) {
                                // As in the accepted case, these rows are hidden first and then
                                // shown again when visitorType is NEIGHBOUR or VISITOR.
                                emailLayout.setVisibility(View.GONE);
                                mobileLayout.setVisibility(View.GONE);
                                unitNoLayout.setVisibility(View.GONE);

                                if (visitorType.equals("NEIGHBOUR")) {
                                    neighbourhoodLayout.setVisibility(View.VISIBLE);
                                    addressLayout.setVisibility(View.VISIBLE);
                                    unitNoLayout.setVisibility(View.VISIBLE);
                                    emailLayout.setVisibility(View.VISIBLE);
                                    mobileLayout.setVisibility(View.VISIBLE);
                                } else if (visitorType.equals("VISITOR")) {
                                    neighbourhoodLayout.setVisibility(View.VISIBLE);
                                    addressLayout.setVisibility(View.VISIBLE);
                                    unitNoLayout.setVisibility(View.VISIBLE);
                                    emailLayout.setVisibility(View.VISIBLE);
                                    mobileLayout.setVisibility(View.VISIBLE);
                                }
                            }
                            cancelInvitationLayout.setVisibility(View.GONE);
                            hostActionLayout.setVisibility(View.GONE);
                            break;

                        default:
                            break;

                    }

                    // callButton, messageButton and emailButton are not bound by initViews. While
                    // they remain null, these two blocks do nothing.
                    if (callButton != null && messageButton != null && (residentMobile.equals(null) || residentMobile.equals("null") || residentMobile.equals(""))) {
                        callButton.setVisibility(View.GONE);
                        messageButton.setVisibility(View.GONE);
                        callButton.setEnabled(false);
                        callButton.setAlpha(0.5f);
                        messageButton.setEnabled(false);
                        messageButton.setAlpha(0.5f);
                    }

                    if (emailButton != null && (residentEmail.equals(null) || residentEmail.equals("null") || residentEmail.equals(""))) {
                        emailButton.setVisibility(View.GONE);
                        emailButton.setEnabled(false);
                        emailButton.setAlpha(0.5f);
                    }

                }

            }
        }
    }


    /**
     * Uses the same connectivity gate as onCreate. showFavouriteOptionsDialog supplies type
     * 'MYVISIT' and the record id.
     */
    public void addToFavourites(String type, String visitorId) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new AddMyFavouriteListTask(addFavouriteAction, token, type, visitorId).execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
    }

    /**
     * Sends the favourite request. On success it shows a confirmation naming the resident; on
     * failure it only logs and dismisses the progress dialog.
     */
    public class AddMyFavouriteListTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action, token, type, visitorId;

        AddMyFavouriteListTask(String action, String token, String type, String visitorId) {
            this.action = action;
            this.token = token;
            this.type = type;
            this.visitorId = visitorId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {

            // sType and iVisitorId identify what to add. iVisitorId is the visit record id here,
            // not the VISITOR id used by status updates.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sType", type);
            requestParams.put("iVisitorId", visitorId);

            // call webservice request
            responseMap = webService.sendRequest(requestParams);

            String success = responseMap.get("success").toString();
            requestSucceeded = Boolean.parseBoolean(success);

            Log.d("RESPONSE", String.valueOf(responseMap));

            if (!requestSucceeded) {
                Log.e(fragmentTag, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();

            // if status ok
            if (requestSucceeded) {
                // No message is shown on failure, so the user sees the progress dialog close
                // without any result.
                showFavouriteAddedDialog();
            }

        }
    }

    /**
     * Builds a success dialog that cannot be cancelled, so OK is the only way out. The
     * [visitor_name] placeholder in the string resource is replaced with the resident's display
     * name.
     */
    private void showFavouriteAddedDialog() {

        View successView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_action_success, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(successView);
        builder.setCancelable(false);
        final LinearLayout rootLayout = (LinearLayout) successView.findViewById(R.id.layout_root);
        final Button okButton = (Button) successView.findViewById(R.id.btn_ok);
        final TextView msgText = (TextView) successView.findViewById(R.id.tv_msg);

        // Rounded drawables are applied only on API 21 and up. Older devices keep the layout's own
        // backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            // String.replace throws on a null replacement. A null display name is therefore caught
            // and logged, and the layout's default text stays.
            String msg = getResources().getString(R.string.txt_add_fav_success_msg).replace("[visitor_name]", residentDisplayName);
            msgText.setText(msg);
        } catch (Exception e) {
            Log.e(fragmentTag, ""+e.getMessage());
        }

        // Stored in the shared dialog field. The OK listener dismisses whatever that field holds
        // at the moment it is clicked.
        dialog = builder.create();
        // The transparent window background lets the layout's rounded drawable show without the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // set actions when click the buttons
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Shows a one-button message and decides what happens on OK. It finishes the activity if
     * asked, then either reloads the record when refreshRequired is set or navigates back
     * according to fragmentFromRoot.
     */
    public void showResultDialog(final Activity activity, String message, final boolean finishActivity) {

        // Custom Alert Dialog
        View resultView = LayoutInflater.from(activity).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(resultView);
        builder.setCancelable(false);
        final LinearLayout rootLayout = (LinearLayout) resultView.findViewById(R.id.layout_root);
        final Button okButton = (Button) resultView.findViewById(R.id.btn_ok);
        final TextView msgText = (TextView) resultView.findViewById(R.id.tv_msg);
        final ImageView imgIcon = (ImageView) resultView.findViewById(R.id.img_icon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            imgIcon.setImageResource(R.drawable.dialog_icon_thick);
            msgText.setText(message);
        } catch (Exception e) {
            Log.e("CommonUtilities", ""+e.getMessage());
        }

        // Kept in a local final variable rather than the dialog field, so its OK listener always
        // closes this dialog.
        final AlertDialog resultDialog = builder.create();
        resultDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        resultDialog.show();

        // set actions when click the buttons
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultDialog.dismiss();

                // finish() runs before the navigation below, and the navigation still uses
                // getActivity on the same activity.
                if (finishActivity) {
                    activity.finish();
                }

                // After a saved remark, refreshRequired is true, so OK runs getMyVisitTask again
                // with the same record id. After a status change it is normally false, so the
                // screen is left.
                if (!refreshRequired) {
                    if (!TextUtils.isEmpty(fragmentFromRoot) && fragmentFromRoot.equals("TabMyVisitsInfoFragment")) {
                        // Pops the whole back stack, down to and including its first entry, before
                        // showing TabMyVisitsInfoFragment over the frame container.
                        popBackStackEntry(0);
                        TabMyVisitsInfoFragment mFragment = new TabMyVisitsInfoFragment();

                        // switch tab
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        // The fragment is hidden rather than removed, and the transaction is added
                        // to the back stack under fragmentTag, so Back can reverse it.
                        transaction.hide(MyVisitDetail2.this);
                        transaction.add(R.id.frame_container, mFragment);
                        transaction.addToBackStack(fragmentTag);
                        transaction.commit();
                    } else {
                        // Coming from NotificationFragment restores the action bar. Every other
                        // origin keeps it hidden, as onCreateView left it.
                        if (!TextUtils.isEmpty(fragmentFromRoot) && fragmentFromRoot.equals("NotificationFragment")) {
                            ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
                        } else {
                            ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
                        }
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                } else {
                    // reload the visit details
                    new getMyVisitTask(getVisitorAction, token, visitorRecordId).execute();
                }
            }
        });
    }

    /**
     * Sends remarkInput for visitorUserId, which is the VISITOR id from the response and not the
     * record id. It uses the same two-step connectivity gate.
     */
    private void submitRemark() {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new addRemarkTask(addNotesAction, token, visitorUserId, remarkInput).execute();
                CommonUtilities.loggedOutFlag = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
    }

    /**
     * Saves the remark. On success it sets refreshRequired, so dismissing the result dialog
     * reloads the record and shows the new note.
     */
    private class addRemarkTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();

        private final String action, token, visitorId, notes;

        addRemarkTask(String action, String token, String visitorId, String notes) {
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
            this.notes = notes;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // show loading progress
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iVisitorId", visitorId);
            requestParams.put("sNotes", notes);

            // call webservice request
            responseMap = webService.sendRequest(requestParams);

            // Unlike getMyVisitTask, this task does not log separately on failure. onPostExecute
            // shows the retry message instead.
            String success = responseMap.get("success").toString();
            requestSucceeded = Boolean.parseBoolean(success);

            Log.d("RESPONSE", String.valueOf(responseMap));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();

            // if status ok
            if (requestSucceeded) {

                // Set before the dialog is shown, so the OK button reloads the record instead of
                // leaving the screen.
                refreshRequired = true;
                resultMessage = getActivity().getResources().getString(R.string.txt_remark_saved);
                showResultDialog(getActivity(), resultMessage, false);

            } else {
                String err = getActivity().getResources().getString(R.string.error_retry);
                showResultDialog(getActivity(), err, false);
            }
        }
    }

    /**
     * Sends REJECT_MY_VISIT with the typed reason and the visit token. The no-network messages go
     * through showResultDialog, whose OK then navigates just as it does after a result.
     */
    private void rejectVisitor() {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new updtVisitorStatus(updateStatusAction, token, visitorUserId, "REJECT_MY_VISIT", cancelReason, visitToken).execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                showResultDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            showResultDialog(getActivity(), msg, false);
        }
    }

    /**
     * Sends CANCEL_MY_VISIT with the typed reason. Apart from the type string, it matches
     * rejectVisitor.
     */
    private void cancelVisitor() {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new updtVisitorStatus(updateStatusAction, token, visitorUserId, "CANCEL_MY_VISIT", cancelReason, visitToken).execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                showResultDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            showResultDialog(getActivity(), msg, false);
        }
    }

    /**
     * One task handles approve, reject and cancel. The type string selects both the server action
     * sent as sType and the local UI update on success.
     */
    private class updtVisitorStatus extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();

        /**
         * visitorId is the VISITOR id and visitorToken is the visit token, both taken from the
         * last successful load.
         */
        private final String action, token, visitorId, type, reason, visitorToken;

        updtVisitorStatus(String action, String token, String visitorId, String type, String reason, String visitorToken) {
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
            this.type = type;
            this.reason = reason;
            this.visitorToken = visitorToken;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // show loading progress
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iVisitorId", visitorId);
            requestParams.put("sType", type);
            // For an approval, the reason is whatever cancelReason held at that moment.
            requestParams.put("sReason", reason);
            requestParams.put("sVisitorToken", visitorToken);

            // call webservice request
            responseMap = webService.sendRequest(requestParams);

            String success = responseMap.get("success").toString();
            requestSucceeded = Boolean.parseBoolean(success);

            Log.d("RESPONSE", String.valueOf(responseMap));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();

            // if status ok
            if (requestSucceeded) {

                // Marks the record as changed so the back button rebuilds the list tab. The host
                // buttons are hidden whatever the type.
                updatedFlag = true;
                hostActionLayout.setVisibility(View.GONE);

                switch (type) {

                    case "APPROVE_MY_VISIT":
                        resultMessage = getResources().getString(R.string.txt_visitation_accepted);
                        statusLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.status_approve_color));
                        statusLayout.setVisibility(View.VISIBLE);
                        // A follow-up request runs only on approval. Its result replaces the
                        // shared response fields.
                        // Only a REGULAR visit gets a log, for the visit id just approved.
                        if ("REGULAR".equals(visitType)) {
                            // Uses the fragment's session token. The task's own token copy came
                            // from the same field.
                            new createRegularVisitLog(createRegularLogAction, MyVisitDetail2.this.token, visitorId).execute();
                        }
                        break;

                    // The reason shown is the one just entered.
                    case "REJECT_MY_VISIT":
                        // Only the banner colour changes here. The status text keeps its old value
                        // until the record is loaded again.
                        resultMessage = getResources().getString(R.string.txt_invitation_declined_successfully);
                        statusLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.status_reject_color));
                        rejectReasonLayout.setVisibility(View.VISIBLE);
                        rejectReasonBarLayout.setVisibility(View.VISIBLE);
                        rejectReasonText.setVisibility(View.VISIBLE);

                        // reason is the trimmed-free text the user typed. It can be empty only if
                        // a caller skipped the dialog's empty check.
                        if (TextUtils.isEmpty(reason)) {
                            rejectReasonText.setText("-");
                        } else {
                            rejectReasonText.setText(reason);
                        }
                        break;

                    // The reason shown is the one just entered.
                    case "CANCEL_MY_VISIT":
                        resultMessage = getResources().getString(R.string.txt_invitation_cancelled_successfully);
                        statusLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.status_reject_color));
                        rejectReasonLayout.setVisibility(View.VISIBLE);
                        rejectReasonBarLayout.setVisibility(View.VISIBLE);
                        rejectReasonText.setVisibility(View.VISIBLE);

                        if (TextUtils.isEmpty(reason)) {
                            rejectReasonText.setText("-");
                        } else {
                            rejectReasonText.setText(reason);
                        }
                        break;
                }

                // resultMessage stays unchanged if type matches none of the three cases above.
                showResultDialog(getActivity(), resultMessage, false);

            } else {
                // Any failure shows a retry message. The screen is left as it was apart from the
                // dismissed progress dialog.
                String err = getActivity().getResources().getString(R.string.error_retry);
                showResultDialog(getActivity(), err, false);
            }
        }
    }


    /**
     * Follow-up request with no progress dialog of its own. onPostExecute only dismisses one and
     * does not read the success flag.
     */
    private class createRegularVisitLog extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();

        private final String action, token, visitorId;

        createRegularVisitLog(String action, String token, String visitorId) {
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iVisitorId", visitorId);

            // call webservice request
            responseMap = webService.sendRequest(requestParams);

            String success = responseMap.get("success").toString();
            requestSucceeded = Boolean.parseBoolean(success);

            Log.d("RESPONSE", String.valueOf(responseMap));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();
        }
    }

    /**
     * Wires every interactive widget. It must run after initViews, because it dereferences the
     * bound views directly.
     */
    public void setupListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A notification caller hands off to the activity's own back handling. Otherwise,
                // after a status change the list tab is rebuilt; without a change the back stack
                // is popped.
                if (!TextUtils.isEmpty(callerSource) && callerSource.equalsIgnoreCase("NotificationDialogActivity") ) {
                    getActivity().onBackPressed();
                } else {
                    if (updatedFlag) {
                        TabMyVisitsInfoFragment mFragment = new TabMyVisitsInfoFragment();
                        // The stack is cleared first, so replace leaves only the new list fragment
                        // in the container with nothing to go back to.
                        popBackStackEntry(0);

                        // reload my page
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.frame_container, mFragment);
                        transaction.commit();
                    } else {
                        if (!TextUtils.isEmpty(callerSource)) {
                            if (callerSource.equalsIgnoreCase("searchvisitors")) {
                                // For searchvisitors the handler returns early. It neither pops
                                // the stack nor resets rowTapAllowed.
                                return;
                            } else if (callerSource.equalsIgnoreCase("MyCalendarDetails")) {
                                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
                            } else {
                                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
                            }
                        }
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                    // Reset on every non-notification path that reaches here, after the fragment
                    // transaction has been queued.
                    CommonUtilities.rowTapAllowed = true;
                }
            }
        });

        // Opens the option sheet with the QR, remark and favourite actions.
        viewFootageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCaptureImageDialog();
            }
        });

        // Approve goes through a confirmation dialog before updtVisitorStatus runs.
        hostApproveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showApproveDialog();
            }
        });

        // Reject asks for a reason in showCancelVisitationDialog, which ends in rejectVisitor.
        hostRejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCancelVisitationDialog();
            }
        });

        // Cancel asks for a reason in showCancelInvitationDialog, which ends in cancelVisitor.
        cancelInvitationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCancelInvitationDialog();
            }
        });

        // The lift listing is added over this fragment, which is hidden rather than replaced, so
        // Back returns here with its views and fields intact.
        liftAccessIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment liftListingFragment = new LiftAccessListingFragment();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", fragmentTag);
                bundle.putString("visitorId", visitorRecordId);
                liftListingFragment.setArguments(bundle);

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.frame_container, liftListingFragment);
                transaction.hide(MyVisitDetail2.this);
                transaction.addToBackStack(fragmentTag);
                transaction.commit();
            }
        });


        // Dials the resident's mobile, even when the row shows '-' because no number was found.
        mobileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialPhone(residentMobile);
            }
        });

        // The message/rfc822 type limits the chooser to mail apps. If no app can handle it, the
        // toast reads its text from a string resource.
        emailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String noEmailClient = getResources().getString(R.string.txt_no_email);
                String[] recipient = new String[]{residentEmail};
                Intent sendMail = new Intent(Intent.ACTION_SEND);
                sendMail.setType("message/rfc822");
                sendMail.putExtra(Intent.EXTRA_EMAIL, recipient);

                try {
                    startActivity(Intent.createChooser(sendMail, getActivity().getResources().getString(R.string.txt_action_no_app)));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), noEmailClient, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Requires the image view to hold a BitmapDrawable. getDrawable returning null or another
        // drawable type would throw here.
        photoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BitmapDrawable drawable = (BitmapDrawable) photoImage.getDrawable();
                Bitmap imageId = drawable.getBitmap();
                // A translucent theme with no title gives a full-screen preview. Tapping outside
                // the image or pressing the close button dismisses it.
                final Dialog previewDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
                // full screen preview of the photo
                previewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                previewDialog.setCancelable(true);
                previewDialog.setCanceledOnTouchOutside(true);
                previewDialog.setContentView(R.layout.dialog_image_preview);

                Button closeButton = (Button) previewDialog.findViewById(R.id.btnIvClose);
                ImageView master = (ImageView) previewDialog.findViewById(R.id.iv_preview_image);
                master.setImageBitmap(imageId);

                // close the preview when the close button is clicked
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Close dialog
                        previewDialog.dismiss();
                    }
                });
                previewDialog.show();
            }
        });

    }

    /**
     * With both permissions granted, it places the call through a chooser. Otherwise it explains
     * and requests again when the system asks for a rationale, sends the user to app settings when
     * an earlier attempt was recorded, or requests directly on a first attempt.
     */
    public void dialPhone(String phone) {

        // ACTION_CALL dials immediately and needs CALL_PHONE, which is why the grant check below
        // must pass before startActivity.
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));

        if (ContextCompat.checkSelfPermission(getActivity(), requiredPermissions[0]) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), requiredPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
            String title = getActivity().getResources().getString(R.string.txt_action_no_app);
            startActivity(Intent.createChooser(callIntent, title));
            // The shared call-started flag is set after the chooser is launched.
            CommonUtilities.phoneCallStarted = true;

        }
        else
        {
            // shouldShowRequestPermissionRationale is true when the user has denied a permission
            // before without choosing not to be asked again.
            if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), requiredPermissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), requiredPermissions[1])){

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                // Hard-coded English message, unlike the localized title above it.
                builder.setMessage(Html.fromHtml("<b>Phone</b>" + "<br/>Allow i-Neighbour make call and get contacts." ));



                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                        // Request code 100 routes the outcome to onRequestPermissionsResult.
                        requestPermissions(requiredPermissions, 100);

                    }

                });

                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                    }
                });


                builder.show();
            }

            else {

                // No rationale plus an earlier recorded attempt usually means the system will not
                // show the prompt again, so the dialog points to app settings instead.
                if(permissionPrefs.getBoolean(requiredPermissions[0],false)){
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(title);
                    builder.setMessage(Html.fromHtml("<b>Phone</b><br/>Allow i-Neighbour make call and get contacts.<br/><br/>To enable this, click App Settings below and activate Phone under the Permissions menu."));

                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();

                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                            // Request code 101 routes the return from settings to
                            // onActivityResult, which checks the permission again.
                            startActivityForResult(intent,101);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Phone", Toast.LENGTH_SHORT).show();

                        }

                    });


                    builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                        }
                    });


                    builder.show();

                }
                else {
                    requestPermissions(requiredPermissions, 100);
                }

            }

            // Written on every path that lacks permission, after the branches above have read the
            // old value. A first attempt therefore sees false and later attempts see true.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(requiredPermissions[0],true);
            editor.commit();
        }

    }

    /**
     * On return from app settings (code 101), only CALL_PHONE is checked before the call goes
     * ahead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101) {
            if (ContextCompat.checkSelfPermission(getActivity(), requiredPermissions[0]) == PackageManager.PERMISSION_GRANTED) {
                makeCall(residentMobile);
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only code 100 is handled here. It comes from dialPhone or from the rationale dialog
        // below.
        if (requestCode == 100)
        {
            // True only if every result is granted; the first denial breaks out with false. For
            // example, GRANTED then DENIED gives false. An empty results array, as when the
            // request is interrupted, also leaves it false.
            boolean allGranted = false;
            for (int i = 0; i < grantResults.length; i++)
            {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                {
                    allGranted = true;
                }
                else
                {
                    allGranted = false;
                    break;
                }
            }

            if (allGranted)
            {
                makeCall(residentMobile);
            }
            else
            {
                // After a denial, the rationale dialog appears again only while the system still
                // allows prompting for either permission. Otherwise a toast reports the failure.
                if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),android.Manifest.permission.CALL_PHONE) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),android.Manifest.permission.READ_PHONE_STATE)) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_access_contacts));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(title);
                    builder.setMessage("Allow i-Neighbour make call and get contacts.");
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();

                            // This request asks for CALL_PHONE alone, so its result array has one
                            // entry, and granting that one permission is enough for makeCall.
                            requestPermissions(new String[]{requiredPermissions[0]}, 100);

                        }

                    });

                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                        }
                    });


                    builder.show();
                }else {

                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }



    /**
     * Confirms the approval using the VISITOR name, not the resident's. The dialog cannot be
     * cancelled, so only its two buttons close it.
     */
    public void showApproveDialog() {

        // Custom Alert Dialog
        View approveView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(approveView);
        builder.setCancelable(false);
        final LinearLayout rootLayout = (LinearLayout) approveView.findViewById(R.id.layout_root);
        final Button negativeButton = (Button) approveView.findViewById(R.id.btn_negative);
        final Button positiveButton = (Button) approveView.findViewById(R.id.btn_positive);
        final TextView msgText = (TextView) approveView.findViewById(R.id.tv_msg);
        final ImageView imgIcon = (ImageView) approveView.findViewById(R.id.img_icon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            positiveButton.setBackgroundResource(R.drawable.common_dialog_button_right);
            negativeButton.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        try {
            positiveButton.setText(getResources().getString(R.string.txt_action_yes));
            imgIcon.setImageResource(R.drawable.dialog_icon_thick);
            // A null visitorName makes replace throw. The catch logs it and leaves the layout's
            // default message.
            msgText.setText(getResources().getString(R.string.txt_do_accepting_visitor).replace("[visitor_name]", visitorName));
        } catch (Exception e) {
            Log.e(fragmentTag, ""+e.getMessage());
        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // set actions when click the buttons
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike reject and cancel, this path starts the request directly without the
                // network and host checks.
                new updtVisitorStatus(updateStatusAction, token, visitorUserId, "APPROVE_MY_VISIT", cancelReason, visitToken).execute();
                dialog.dismiss();
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Prompts for a cancellation reason. Yes with empty text shows an inline error and keeps the
     * dialog open. With text, it checks connectivity here and again inside cancelVisitor, and
     * closes only once the request has been started.
     */
    public void showCancelInvitationDialog() {

        // Custom Alert Dialog
        View promptView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_prompt_two_btn, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(promptView);
        builder.setCancelable(false);
        final LinearLayout rootLayout = (LinearLayout) promptView.findViewById(R.id.ll_visitor_pass);
        final Button negativeButton = (Button) promptView.findViewById(R.id.btn_check_in_cancel);
        final Button positiveButton = (Button) promptView.findViewById(R.id.btn_check_in1);
        final EditText input = (EditText) promptView.findViewById(R.id.edt_txt_dialog);
        // Caps the reason at 100 characters as it is typed.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        final TextView msgText = (TextView) promptView.findViewById(R.id.tv_title_dialog);
        final ImageView imgIcon = (ImageView) promptView.findViewById(R.id.img_exit2);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            positiveButton.setBackgroundResource(R.drawable.common_dialog_button_left);
            negativeButton.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        try {
            positiveButton.setText(getResources().getString(R.string.txt_action_yes));
            negativeButton.setText(getResources().getString(R.string.txt_action_cancel));
            msgText.setText(getResources().getString(R.string.txt_reason_cancel_invitation));
        } catch (Exception e) {
            Log.e(fragmentTag, ""+e.getMessage());
        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);

        // set actions when click the buttons
        imgIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // A one-element array, so the anonymous listener can write to it. It is reset on each
        // click, so a failed attempt never closes the dialog.
        final Boolean[] proceedFlag = {false};
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                proceedFlag[0] = false;
                // The text is not trimmed, so a reason made only of spaces passes the empty check
                // and is sent as typed.
                cancelReason = String.valueOf(input.getText());

                if (TextUtils.isEmpty(cancelReason)) {
                    input.setError(getString(R.string.error_field_required));
                } else {
                    String msg = "";
                    if (CommonUtilities.isNetworkAvailable(getActivity())) {
                        if (CommonUtilities.isHostReachable()) {
                            cancelVisitor();
                            proceedFlag[0] = true;
                        } else {
                            CommonUtilities.dismissProgressDialog();
                            msg = getResources().getString(R.string.lost_connection_to_host);
                            CommonUtilities.showMessageDialog(getActivity(), msg, false);
                        }
                    } else {
                        // Offline, the error dialog opens over this prompt, which stays open so
                        // the user can retry.
                        msg = getResources().getString(R.string.no_internet_connection);
                        CommonUtilities.showMessageDialog(getActivity(), msg, false);
                    }
                }

                if (proceedFlag[0]) {
                    dialog.dismiss();
                }
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Uses the same reason prompt as the cancel dialog but sends REJECT_MY_VISIT. Before showing,
     * it also adjusts the screen's cancel section for statuses A and P.
     */
    public void showCancelVisitationDialog() {

        // Custom Alert Dialog
        View promptView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_prompt_two_btn, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(promptView);
        builder.setCancelable(false);
        final LinearLayout rootLayout = (LinearLayout) promptView.findViewById(R.id.ll_visitor_pass);
        final Button negativeButton = (Button) promptView.findViewById(R.id.btn_check_in_cancel);
        final Button positiveButton = (Button) promptView.findViewById(R.id.btn_check_in1);
        final EditText input = (EditText) promptView.findViewById(R.id.edt_txt_dialog);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        final TextView msgText = (TextView) promptView.findViewById(R.id.tv_title_dialog);
        final ImageView imgIcon = (ImageView) promptView.findViewById(R.id.img_exit2);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            positiveButton.setBackgroundResource(R.drawable.common_dialog_button_left);
            negativeButton.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        try {
            positiveButton.setText(getResources().getString(R.string.txt_action_yes));
            negativeButton.setText(getResources().getString(R.string.txt_action_cancel));
            msgText.setText(getResources().getString(R.string.txt_reason_cancel_visitation));

            // For A, the cancel section is shown and both its label and the prompt title follow
            // PRE-REG versus INVITE or WALK-IN. For P, the section is shown for PRE-REG and hidden
            // for INVITE or WALK-IN. Other statuses change nothing. Any exception, such as a null
            // status, is logged by the catch below.
            switch (status) {
                case "A":
                    cancelInvitationLayout.setVisibility(View.VISIBLE);
                    invitationActionLayout.setVisibility(View.VISIBLE);

                    if (registrationType.equals("PRE-REG")) {
                        cancelInvitationText.setText(getResources().getString(R.string.txt_cancel_visitation));

                        // change text
                        msgText.setText(getResources().getString(R.string.txt_reason_cancel_visitation));
                    } else if(registrationType.equals("INVITE") || registrationType.equals("WALK-IN")) {
                        cancelInvitationText.setText(getResources().getString(R.string.txt_cancel_invitation));

                        // change text
                        msgText.setText(getResources().getString(R.string.txt_reason_cancel_invitation));

                    }
                    break;

                case "P":
                    if (registrationType.equals("PRE-REG")) {
                        cancelInvitationText.setText(getResources().getString(R.string.txt_cancel_visitation));
                        invitationActionLayout.setVisibility(View.VISIBLE);
                        cancelInvitationLayout.setVisibility(View.VISIBLE);
                    } else if(registrationType.equals("INVITE") || registrationType.equals("WALK-IN")) {
                        cancelInvitationLayout.setVisibility(View.GONE);
                        invitationActionLayout.setVisibility(View.GONE);
                    }
                    break;

            }

        } catch (Exception e) {
            Log.e(fragmentTag, ""+e.getMessage());
        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);

        // set actions when click the buttons
        imgIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Works the same way as in showCancelInvitationDialog: the dialog closes only after
        // rejectVisitor has been called.
        final Boolean[] proceedFlag = {false};
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                proceedFlag[0] = false;
                cancelReason = String.valueOf(input.getText());

                if (TextUtils.isEmpty(cancelReason)) {
                    input.setError(getString(R.string.error_field_required));
                } else {
                    String msg = "";
                    if (CommonUtilities.isNetworkAvailable(getActivity())) {
                        if (CommonUtilities.isHostReachable()) {
                            rejectVisitor();
                            proceedFlag[0] = true;
                        } else {
                            CommonUtilities.dismissProgressDialog();
                            msg = getResources().getString(R.string.lost_connection_to_host);
                            CommonUtilities.showMessageDialog(getActivity(), msg, false);
                        }
                    } else {
                        msg = getResources().getString(R.string.no_internet_connection);
                        CommonUtilities.showMessageDialog(getActivity(), msg, false);
                    }
                }

                if (proceedFlag[0]) {
                    dialog.dismiss();
                }
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * The caller must already hold CALL_PHONE, because ACTION_CALL dials without asking.
     */
    private void makeCall(String phoneNumber)
    {
        String title = getActivity().getResources().getString(R.string.txt_action_no_app);
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
        startActivity(Intent.createChooser(callIntent, title));
        CommonUtilities.phoneCallStarted = true;
    }


    /**
     * Pops back to and including the entry at index; for example, index 0 with three entries
     * empties the stack. It does nothing on an empty stack, and an index at or beyond the count
     * would throw.
     */
    private void popBackStackEntry(int index) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        if (fragmentManager.getBackStackEntryCount() > 0) {
            // 1 = pop inclusive of the given entry
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(index).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Option sheet opened from viewFootageButton. IcButton opens the visit QR screen, dlButton
     * opens the remark prompt and ppButton opens the favourite options.
     */
    private void showCaptureImageDialog() {

        // Custom Alert Dialog
        View optionView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_capture_image_option, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(optionView);
        builder.setCancelable(true);
        final Button IcButton = (Button) optionView.findViewById(R.id.btn_Ic);
        final Button dlButton = (Button) optionView.findViewById(R.id.btn_license);
        final Button ppButton = (Button) optionView.findViewById(R.id.btn_passport);
        final LinearLayout rootLayout = (LinearLayout) optionView.findViewById(R.id.layout_root);
        final View viewLine1 = optionView.findViewById(R.id.view_line1);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // IcButton is offered only for statuses A and I. These visibility changes sit inside
            // the API check, so on older devices all three buttons keep the visibility their
            // layout defines.
            if (status.equals("A") || status.equals("I")) {
                rootLayout.setBackgroundResource(R.drawable.common_dialog);
                IcButton.setVisibility(View.VISIBLE);
                ppButton.setBackgroundResource(R.drawable.common_dialog_button_white_top);
                dlButton.setBackgroundResource(R.color.white);
            } else {
                viewLine1.setVisibility(View.GONE);
                IcButton.setVisibility(View.GONE);
                dlButton.setBackgroundResource(R.drawable.common_dialog_button_white_top);
            }
            // This call overrides the top-rounded background set above for A or I, so on API 21
            // and up ppButton always ends with common_dialog_button_white.
            ppButton.setBackgroundResource(R.drawable.common_dialog_button_white);
        }

        try {
            IcButton.setAllCaps(true);
            dlButton.setAllCaps(true);
            ppButton.setAllCaps(true);
            // The labels are set on every API level, and the buttons show them in capitals because
            // of setAllCaps.
            IcButton.setText(getActivity().getResources().getString(R.string.txt_visitation_qr));
            dlButton.setText(getActivity().getResources().getString(R.string.txt_remark));
            ppButton.setText(getActivity().getResources().getString(R.string.txt_fav_visitor));

        } catch (Exception e){
            e.printStackTrace();
        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        // set actions when click the buttons
        IcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Passes qrCode as the TrackingNo extra. The sheet is not dismissed, so it is
                // still showing when the user returns.
                Intent intent = new Intent(getActivity(), ShowQRActivity.class);
                intent.putExtra("TrackingNo", qrCode);
                startActivity(intent);

            }
        });

        dlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet is closed first, so the shared dialog field can then hold the remark
                // prompt.
                dialog.dismiss();
                showRemarkDialog();
            }
        });

        ppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Closed before the favourite options open. Those options use favouriteDialog, not
                // the shared dialog field.
                dialog.dismiss();
                showFavouriteOptionsDialog();
            }
        });
    }

    /**
     * The two buttons swap roles here: negativeButton is labelled Save and submits, while
     * positiveButton is labelled Cancel and closes. The title is a bold, upper-case remark heading
     * followed by a description.
     */
    private void showRemarkDialog() {

        // Custom Alert Dialog
        View promptView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_prompt_two_btn, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(promptView);
        builder.setCancelable(false);
        final LinearLayout rootLayout = (LinearLayout) promptView.findViewById(R.id.ll_visitor_pass);
        final Button negativeButton = (Button) promptView.findViewById(R.id.btn_check_in_cancel);
        final Button positiveButton = (Button) promptView.findViewById(R.id.btn_check_in1);
        final EditText input = (EditText) promptView.findViewById(R.id.edt_txt_dialog);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        final TextView msgText = (TextView) promptView.findViewById(R.id.tv_title_dialog);
        final ImageView imgIcon = (ImageView) promptView.findViewById(R.id.img_exit2);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            positiveButton.setBackgroundResource(R.drawable.common_dialog_button_left);
            negativeButton.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        try {
            msgText.setGravity(Gravity.CENTER);
            negativeButton.setText(getResources().getString(R.string.txt_save));
            positiveButton.setText(getResources().getString(R.string.txt_action_cancel));
            msgText.setText(Html.fromHtml("<b>" + getActivity().getResources().getString(R.string.txt_remark).toUpperCase() + "</b>" + "<br/>" + getActivity().getResources().getString(R.string.txt_add_remark_description2) + "<br/>"));
        } catch (Exception e) {
            Log.e(fragmentTag, ""+e.getMessage());
        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);

        // set actions when click the buttons
        imgIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Trimmed here, unlike the cancel reason, so a remark made only of spaces is
                // rejected as empty.
                remarkInput  = String.valueOf(input.getText()).trim();

                // proceed submission if not empty
                if (TextUtils.isEmpty(remarkInput)) {
                    input.setError(getString(R.string.error_field_required));
                } else {
                    // The prompt closes before submitRemark runs its connectivity checks, so a
                    // failure message appears without the prompt behind it.
                    dialog.dismiss();
                    submitRemark();
                }
            }
        });

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Add new sends the favourite request for this record straight away. Update existing opens
     * FavouriteVisitorUpdateExistingFragment over this one with the record id.
     */
    private void showFavouriteOptionsDialog() {

        // Custom Alert Dialog
        View optionView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_add_fav_contact_option, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(optionView);
        builder.setCancelable(true);
        final Button newContact = (Button) optionView.findViewById(R.id.btn_add_new);
        final Button updateContact = (Button) optionView.findViewById(R.id.btn_update_existing);
        final LinearLayout rootLayout = (LinearLayout) optionView.findViewById(R.id.ll_root);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);

            updateContact.setBackgroundResource(R.drawable.common_dialog_button_white);
        }

        // Kept separate from the dialog field, because the favourite task's success popup is
        // stored in dialog.
        favouriteDialog = builder.create();
        favouriteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        favouriteDialog.show();

        newContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the request first and then closes this sheet. The task's progress and
                // success dialogs appear independently of it.
                addToFavourites("MYVISIT", visitorRecordId);
                favouriteDialog.dismiss();
            }

        });

        updateContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment mFragment = new FavouriteVisitorUpdateExistingFragment();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "MYVISIT");
                bundle.putString("visitorId", visitorRecordId);
                mFragment.setArguments(bundle);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // Hidden rather than replaced and added to the back stack under fragmentTag, so
                // Back returns to this detail screen.
                transaction.hide(MyVisitDetail2.this);
                transaction.add(R.id.frame_container, mFragment);
                transaction.addToBackStack(fragmentTag);
                transaction.commit();
                favouriteDialog.dismiss();
            }
        });

    }
}
