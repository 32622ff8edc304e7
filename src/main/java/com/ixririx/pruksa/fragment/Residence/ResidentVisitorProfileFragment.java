/*
 * Shows one visitor's registration to the signed-in resident and lets the resident act on it.
 * onCreate reads the session and the fragment arguments and starts getVisitorTask, which fetches
 * the record in the background into many fields. Its onPostExecute then fills the views and picks
 * which sections appear from visitType, visitStatus, regFormType, visitorType and the neighbour
 * detail. Buttons open dialogs that approve, reject or cancel the visit, save a remark or personal
 * notes, add the visitor to favourites or share an invitation link. The network actions each run
 * as an AsyncTask that writes the shared requestParams, responseMap and isSuccess2 fields, and the
 * OK button of showCommonDialog then either navigates away or, when needsRefetch is set, fetches
 * the record again.
 */
package com.ixririx.pruksa.fragment.Residence;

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
import android.support.v4.app.Fragment;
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
import android.view.inputmethod.InputMethodManager;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.Tab_PageViewer.TabResidentVisitorsFragment;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.DownloadProfilePhoto;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state lives in instance fields. The background tasks write the parsed server values into
 * these fields, and the main-thread callbacks, dialogs and click listeners read them later, so a
 * field is only meaningful after the fetch that fills it has finished.
 */
public class ResidentVisitorProfileFragment extends Fragment {

    private final int fragmentVersion;

    /**
     * Used both as the log tag and as the name of every back-stack entry this fragment adds with
     * addToBackStack.
     */
    private String logTag = "VisitorProfileFragment";

    private TextView visitorNameText;
    private TextView notesText;
    private TextView genderText;
    private TextView mobileText;
    private TextView emailText;
    private TextView idLicenseText;
    private TextView vehicleNoText;
    private TextView numVehicleText;
    private TextView visitDateText;
    private TextView visitTimeText;
    private TextView arrivalText;
    private TextView departureText;
    private TextView visitPurposeText;
    private TextView statusText;
    private TextView rejectReasonText;
    private TextView unitNoText;
    private TextView nationalityText;
    private TextView remarkInsertText;
    private TextView checkInText;
    private TextView checkOutText;
    private TextView sendInvitationText;
    private TextView visitationSchedule;
    private TextView sundayTimeText;
    private TextView mondayTimeText;
    private TextView tuesdayTimeText;
    private TextView wednesdayTimeText;
    private TextView thursdayTimeText;
    private TextView fridayTimeText;
    private TextView saturdayTimeText;

    private ImageButton backButton;
    private ImageButton addNotesButton;
    private ImageButton viewFootageButton;

    private LinearLayout checkInLayout;
    private LinearLayout checkOutLayout;
    private LinearLayout oneTimeVisitLayout;
    private LinearLayout cancelInvitationLayout;
    private LinearLayout multipleVisitLayout;
    private LinearLayout regularVisitLayout;
    private LinearLayout hostActionLayout;
    private LinearLayout hostApproveButton;
    private LinearLayout hostRejectButton;
    private LinearLayout rejectReasonLayout;
    private LinearLayout rejectReasonBarLayout;
    private LinearLayout inOutActivityLayout;
    private LinearLayout personalInfoLayout;
    private LinearLayout mobileLayout;
    private LinearLayout emailLayout;
    private LinearLayout idLicenseLayout;
    private LinearLayout nationalityLayout;
    private LinearLayout genderLayout;
    private LinearLayout unitNoLayout;
    private LinearLayout unitNoDetailLayout;
    private LinearLayout remarkContainerLayout;
    private LinearLayout sendInvitationButton;
    private LinearLayout invitationActionLayout;
    private LinearLayout remarkContentLayout;
    private LinearLayout personalNotesLayout;
    private LinearLayout personalNotesEditLayout;
    private LinearLayout spaceLayout;
    private LinearLayout vehicleNoLayout;
    private LinearLayout visitorDetailBar;
    private LinearLayout sundayLayout;
    private LinearLayout mondayLayout;
    private LinearLayout tuesdayLayout;
    private LinearLayout wednesdayLayout;
    private LinearLayout thursdayLayout;
    private LinearLayout fridayLayout;
    private LinearLayout saturdayLayout;

    private RelativeLayout statusLayout;

    private EditText personalNotesInput;

    /**
     * Built in onCreate from the application context. It supplies the token, user type and ids
     * that every request below sends.
     */
    private SessionManager sessionManager;
    private SharedPreferences settingsPrefs;
    private SharedPreferences permissionPrefs;

    private Boolean defaultFlag;
    private Boolean copyFlag;
    private Boolean nextFlag;

    /**
     * One RequestParams instance is shared by every task in this fragment. Each doInBackground
     * puts its own keys into it just before sending, so two tasks running at once would write into
     * the same object.
     */
    RequestParams requestParams = new RequestParams();

    /**
     * Filled from the session map in onCreate and sent as sToken with every request.
     */
    private String token = "";
    private String userType = "";
    private String userId = "";
    private String companyId;
    private String condoId;
    /**
     * Set from the "caller" argument. The back button tests it to decide whether to hand the press
     * to the activity, do nothing, or pop the back stack.
     */
    private String caller = "";
    /**
     * Holds the id returned inside the fetched VISITOR object. The status updates and the remark
     * save send this value, while the fetch, the personal notes, the favourites and the regular
     * visit log send passedVisitorId.
     */
    private String visitorId;
    private String toastMessage;
    /**
     * The visitor id from the "ID" argument. It is the id used to fetch the record in the first
     * place.
     */
    private String passedVisitorId;
    /**
     * Set from the "FRAGMENT_FROM_ROOT" argument. The OK button of showCommonDialog compares it to
     * choose where to navigate.
     */
    private String fragmentFrom = "";

    private String visitorName;
    private String gender;
    private String photoUrl;
    private String idPhotoUrl;
    private String mobile;
    private String email;
    private String nationality;
    private String idType;
    private String idNo;
    private String withVehicle;
    private String vehicleNo;
    private String personalNotes;
    private String checkInTime;
    private String checkOutTime;
    private String neighbourUnit;

    private String visitResidentId;
    private String visitResidentName;
    private String blockStreetId;
    private String unitId;
    private String unitName;
    private String regFormType;
    private String visitType;
    private String visitorType;
    private String totalVisitor;
    private String visitPurpose;
    private String visitStatus;
    private String visitPass;
    private String reasonText;
    private String invitationLink;
    private String visitDate;
    private String visitTime;
    private String departDate;
    private String departTime;
    private String remark;
    private String personalNote;

    /**
     * Starts as an empty string so it is non-null even before a fetch overwrites it.
     */
    private String checkInFootage = "";
    private String checkedInDuration;
    private String stayDuration;

    private String blacklistedInfo;
    private String blacklistedBy;
    private String blacklistedTime;
    private String blacklistedRemark;

    /**
     * Both values come from the arguments and are handed back unchanged when navigation returns to
     * MyCalendarDetailsFragment.
     */
    private String selectedDate = "";
    private String selectedDay = "";
    private String pendingText = "";
    private String remarkText;

    /**
     * The success flag of whichever task last finished its request. Each doInBackground writes it,
     * and the matching onPostExecute reads it on the main thread.
     */
    Boolean isSuccess2;
    JSONArray visitorDataArray;
    /**
     * Raw response of the latest request. Its "success" entry sets isSuccess2, and for the fetch
     * its "data" entry holds the visitor JSON.
     */
    HashMap<String, Object> responseMap;
    /**
     * Shared by the accept, cancel, reject, remark, capture and success dialogs. Each builder
     * overwrites it, and the button listeners dismiss whichever dialog was stored last.
     */
    private AlertDialog dialog;
    /**
     * Kept apart from dialog so the favourite-contact buttons dismiss their own dialog and not one
     * stored later.
     */
    private AlertDialog favContactDialog;
    /**
     * Index 0 is CALL_PHONE, which onActivityResult checks before dialling.
     */
    String[] permissions;

    private String recurringInfo;
    private String recurringStartDate;
    private String recurringEndDate;
    private String visitTypeLabel;
    private String sundayFlag;
    private String mondayFlag;
    private String tuesdayFlag;
    private String wednesdayFlag;
    private String thursdayFlag;
    private String fridayFlag;
    private String saturdayFlag;
    private String sundayTime;
    private String mondayTime;
    private String tuesdayTime;
    private String wednesdayTime;
    private String thursdayTime;
    private String fridayTime;
    private String saturdayTime;

    /**
     * Set to true after a successful status update or personal notes save. While it is true, the
     * back button clears the back stack and shows a new TabResidentVisitorsFragment instead of
     * popping this fragment.
     */
    private boolean hasChanged = false;
    /**
     * Set to true only by a successful remark save and reset in getVisitorTask.onPreExecute. While
     * it is true, the OK button of showCommonDialog refetches the visitor instead of navigating
     * away.
     */
    private boolean needsRefetch = false;

    /**
     * Each of these values is sent as the sAction parameter to select the server operation.
     */
    private String getVisitorAction = "getVisitor2";
    private String updtVisitorStatusAction = "updtVisitorStatus2";
    private String createRegularVisitLogAction = "createRegularVisitLog";
    private String addMyFavouriteListAction = "addMyFavouriteList";
    private String addVisitorPersonalNotesAction = "addVisitorPersonalNotes";

    JSONArray extraFieldArray;
    private String extraFieldJson;
    private String extraFieldId;
    private String extraFieldTitle;
    private String extraFieldValue;
    private String[] extraIdArray;
    private String[] extraTitleArray;
    private String[] extraValueArray;
    /**
     * Filled in order from the EXTRA_FIELD array, so index k in extraTitles and extraValues
     * belongs to the same extra field.
     */
    private List<String> extraTitles = new ArrayList<>();
    private List<String> extraValues = new ArrayList<>();
    private List<String> extraIds = new ArrayList<>();

    private String residentName;
    private String residentGender;
    /**
     * Starts as an empty string so the emptiness test in onPostExecute and the "tel:" URI in
     * dialPhone work on a non-null value.
     */
    private String residentMobile = "";
    private String residentEmail;
    private String residentPhoto;
    private String neighbourhoodName;
    private String residentUnit;
    /**
     * Raw NEIGHBOUR_DETAIL text. The literal "null" or an empty value means there is no neighbour
     * detail, which decides whether the send-invitation button is shown.
     */
    private String neighbourDetailJson;

    /**
     * Read from the fetched VISITOR object and sent as sVisitorToken with every status update.
     */
    private String visitToken;

    private ImageView notesEditIcon;
    private ImageView photoImage;
    private ProgressBar progressBar;

    ImageLoader imageLoader;
    DisplayImageOptions displayOptions;

    /**
     * Sets the three Boolean flags to the same true value, prepares the phone permission list, and
     * builds image options that cache on disk and in memory and honour EXIF orientation.
     */
    public ResidentVisitorProfileFragment() {
        Boolean initialFlag = true;
        this.fragmentVersion = 1;
        this.defaultFlag = initialFlag;
        this.copyFlag = this.defaultFlag;
        this.nextFlag = this.copyFlag;
        permissions = new String[]{"android.permission.CALL_PHONE", "android.permission.READ_PHONE_STATE"};
        imageLoader = ImageLoader.getInstance();
        DisplayImageOptions.Builder cacheOptionBuilder = new DisplayImageOptions.Builder();
        cacheOptionBuilder.cacheOnDisk(true);
        cacheOptionBuilder.cacheInMemory(true);
        cacheOptionBuilder.considerExifParams(true);
        this.displayOptions = cacheOptionBuilder.build();
    }

    /**
     * initViews must run before setClickListeners, because the listeners are attached to the view
     * fields that initViews assigns. The support action bar is hidden while this screen is shown.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_resident_visitor_profile, container, false);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
        initViews(view);
        setClickListeners();
        return view;
    }

    /**
     * Binds every view field from the inflated layout. unitNoLayout and unitNoDetailLayout are
     * both bound to linear_unitno, so they refer to the same view and a visibility change through
     * either one affects that single layout.
     */
    private void initViews(View view) {
        backButton = view.findViewById(R.id.img_navigate_back);

        photoImage = view.findViewById(R.id.img_photo);
        visitorNameText = view.findViewById(R.id.tv_visitor_name);
        genderText = view.findViewById(R.id.tv_gender);
        mobileText = view.findViewById(R.id.tv_mobile);
        emailText = view.findViewById(R.id.tv_email);
        idLicenseText = view.findViewById(R.id.tv_id_license);
        vehicleNoText = view.findViewById(R.id.tv_vehicle_no);
        visitDateText = view.findViewById(R.id.tv_visit_date);
        visitTimeText = view.findViewById(R.id.tv_visit_time);
        arrivalText = view.findViewById(R.id.tv_arrival);
        departureText = view.findViewById(R.id.tv_departure);
        visitPurposeText = view.findViewById(R.id.tv_visit_purpose);
        progressBar = view.findViewById(R.id.pBar);

        statusText = view.findViewById(R.id.tv_status);
        numVehicleText = view.findViewById(R.id.tv_num_vehicle);
        unitNoText = view.findViewById(R.id.tv_unit_no);
        nationalityText = view.findViewById(R.id.tv_nationality);
        remarkContentLayout = view.findViewById(R.id.linear_remark_content);
        remarkInsertText = view.findViewById(R.id.tv_remark_insert);
        viewFootageButton = view.findViewById(R.id.ib_view_footage);

        rejectReasonText = view.findViewById(R.id.tv_reject_reason);
        rejectReasonLayout = view.findViewById(R.id.linear_reject_reason);

        rejectReasonBarLayout = view.findViewById(R.id.linear_bar_reject_reason);
        oneTimeVisitLayout = view.findViewById(R.id.linear_one_time_visit);
        multipleVisitLayout = view.findViewById(R.id.linear_multiple_visit);
        regularVisitLayout = view.findViewById(R.id.linear_regular_visit);
        unitNoLayout = view.findViewById(R.id.linear_unitno);
        visitorDetailBar = view.findViewById(R.id.bar_visitor_detail);

        inOutActivityLayout = view.findViewById(R.id.linear_in_out_activity);
        checkInText = view.findViewById(R.id.tv_check_in);
        checkOutText = view.findViewById(R.id.tv_check_out);
        checkInLayout = view.findViewById(R.id.linear_check_in);
        checkOutLayout = view.findViewById(R.id.linear_check_out);
        visitationSchedule = view.findViewById(R.id.tv_visitation_schedule);
        sundayTimeText = view.findViewById(R.id.tv_sunday_time);
        mondayTimeText = view.findViewById(R.id.tv_monday_time);
        tuesdayTimeText = view.findViewById(R.id.tv_tuesday_time);
        wednesdayTimeText = view.findViewById(R.id.tv_wednesday_time);
        thursdayTimeText = view.findViewById(R.id.tv_thursday_time);
        fridayTimeText = view.findViewById(R.id.tv_friday_time);
        saturdayTimeText = view.findViewById(R.id.tv_saturday_time);
        sundayLayout = view.findViewById(R.id.linear_sunday);
        mondayLayout = view.findViewById(R.id.linear_monday);
        tuesdayLayout = view.findViewById(R.id.linear_tuesday);
        wednesdayLayout = view.findViewById(R.id.linear_wednesday);
        thursdayLayout = view.findViewById(R.id.linear_thursday);
        fridayLayout = view.findViewById(R.id.linear_friday);
        saturdayLayout = view.findViewById(R.id.linear_saturday);

        personalInfoLayout = view.findViewById(R.id.ll_personal_info);
        statusLayout = view.findViewById(R.id.rl_status);

        hostActionLayout = view.findViewById(R.id.linear_host_action);
        hostApproveButton = view.findViewById(R.id.btn_host_approve);
        hostRejectButton = view.findViewById(R.id.btn_host_reject);
        cancelInvitationLayout = view.findViewById(R.id.linear_cancel_invitation);
        invitationActionLayout = view.findViewById(R.id.linear_invitation_action);
        sendInvitationText = view.findViewById(R.id.tv_send_invitation);
        sendInvitationButton = view.findViewById(R.id.btn_send_invitation);
        spaceLayout = view.findViewById(R.id.ll_space);

        mobileLayout = view.findViewById(R.id.linear_mobile);
        emailLayout = view.findViewById(R.id.linear_email);
        idLicenseLayout = view.findViewById(R.id.linear_id_license);
        nationalityLayout = view.findViewById(R.id.linear_nationality);
        genderLayout = view.findViewById(R.id.linear_gender);
        unitNoDetailLayout = view.findViewById(R.id.linear_unitno);
        vehicleNoLayout = view.findViewById(R.id.linear_vehicle_no);

        remarkContainerLayout = view.findViewById(R.id.ll_remark_container);

        notesEditIcon = view.findViewById(R.id.img_notes_edit);
        addNotesButton = view.findViewById(R.id.btn_add_notes);
        notesText = view.findViewById(R.id.tv_notes);
        personalNotesEditLayout = view.findViewById(R.id.linear_personal_notes_edit);
        personalNotesLayout = view.findViewById(R.id.linear_personal_notes);
        personalNotesInput = view.findViewById(R.id.edt_personal_notes);

        // On screens denser than 265 dpi the footage button is set to 24 dp square. applyDimension
        // converts dp to pixels, for example 24 dp at a density of 3.0 (480 dpi) gives 72 px, and
        // the cast to int truncates any fraction. requestLayout makes the new size take effect.
        if (getResources().getDisplayMetrics().densityDpi > 265) {
            viewFootageButton.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
            viewFootageButton.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
            viewFootageButton.requestLayout();
        }
    }

    /**
     * Wires every button of the screen. The back, approve, reject, cancel-invitation, send,
     * footage and photo listeners only open dialogs or navigate, while the notes button sends its
     * request directly.
     */
    public void setClickListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When opened from NotificationDialogActivity, the back press is handed straight
                // to the host activity. No back-stack work is done and rowTapAllowed is
                // left unchanged.
                if (!TextUtils.isEmpty(caller) && caller.equalsIgnoreCase("NotificationDialogActivity")) {
                    getActivity().onBackPressed();
                } else {
                    // After a change, popBackStackTo(0) removes every back-stack entry and a fresh
                    // TabResidentVisitorsFragment replaces the container, so the user does not
                    // return to the screens that were stacked before this profile.
                    if (hasChanged) {
                        Fragment tabRA = new TabResidentVisitorsFragment();
                        popBackStackTo(0);
                        android.support.v4.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.frame_container, tabRA);
                        fragmentTransaction.commit();
                    } else {
                        // With an empty caller the action bar is left as it is before the pop.
                        // MyCalendarDetails keeps it hidden, and any other caller shows it again.
                        if (!TextUtils.isEmpty(caller)) {
                            // From search the button does nothing: nothing is popped and
                            // rowTapAllowed stays as it is.
                            if (caller.equalsIgnoreCase("searchvisitors")) {
                                return;
                            } else if (caller.equalsIgnoreCase("MyCalendarDetails")) {
                                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
                            } else {
                                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
                            }
                        }
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                    // Runs after either navigation branch, so row taps are allowed again once the
                    // user leaves this profile.
                    CommonUtilities.rowTapAllowed = true;
                }
            }
        });

        viewFootageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCaptureDialog();
            }
        });


        hostApproveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAcceptDialog();
            }
        });

        hostRejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCancelVisitationDialog();
            }
        });

        cancelInvitationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCancelInvitationDialog();
            }
        });

        sendInvitationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label decides the action. onPostExecute sets the cancel-visitation label
                // only for approved PRE-REG visits, so a tap there opens the reject dialog, and
                // any other label shares the invitation link.
                if (sendInvitationText.getText().equals(getResources().getString(R.string.txt_cancel_visitation))) {
                    showCancelVisitationDialog();
                } else {
                    shareVisitorLink();
                }
            }
        });

        // Hides both personal notes layouts, makes the input focusable and preloads it with the
        // current personalNotes text so the user edits what was saved last.
        notesEditIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                personalNotesEditLayout.setVisibility(View.GONE);
                personalNotesLayout.setVisibility(View.GONE);
                personalNotesInput.setFocusable(true);
                personalNotesInput.setText(personalNotes);
            }
        });

        addNotesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message;
                // The typed text is stored in personalNotes before the request is sent, so
                // addPersonalNotes.onPostExecute can show it once the server confirms the save.
                personalNotes = personalNotesInput.getText().toString();

                // Same two-step check as the other requests: the network first, then whether the
                // host is reachable. On a failure any progress dialog is dismissed and a message
                // is shown, and loggedOutFlag is reset only when the request is actually sent.
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isHostReachable()) {
                        // The action name "updtPersonalNotes" is passed here as a literal and not
                        // through one of the action fields, and the request targets
                        // passedVisitorId.
                        new addPersonalNotes("updtPersonalNotes", token, passedVisitorId, personalNotes).execute();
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
        });

        // Opens the bitmap currently shown in photoImage in a full-screen translucent dialog. The
        // dialog closes on its close button, on back, or on a touch outside it.
        photoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast assumes the image view currently holds a BitmapDrawable, either the
                // downloaded photo or a default photo resource.
                BitmapDrawable bd = (BitmapDrawable) photoImage.getDrawable();

                final Bitmap bb = bd.getBitmap();
                final Dialog builder;

                builder = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
                builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
                builder.setCancelable(true);
                builder.setCanceledOnTouchOutside(true);
                builder.setContentView(R.layout.dialog_image_preview);

                Button btnClose = (Button) builder.findViewById(R.id.btnIvClose);

                ImageView ivPreview = (ImageView) builder.findViewById(R.id.iv_preview_image);
                ivPreview.setImageBitmap(bb);

                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        builder.dismiss();
                    }
                });

                builder.show();

            }
        });
    }

    /**
     * Reads the login session and the fragment arguments, then starts the visitor fetch. The fetch
     * is launched before any view exists, and all view updates wait for
     * getVisitorTask.onPostExecute on the main thread.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity rootActivity = getActivity();
        // Opens the "permissionStatus" preferences in private mode, so only this app can read
        // them.
        permissionPrefs = rootActivity.getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();

        // The session map is read by the keys "token", "usertype", "userid", "condoid" and
        // "companyid". A missing key gives null.
        this.token = user.get("token");
        this.userType = user.get("usertype");
        this.userId = user.get("userid");
        this.condoId = user.get("condoid");
        this.companyId = user.get("companyid");

        settingsPrefs = getActivity().getSharedPreferences("iNeighbourAccSettingsPref", Context.MODE_PRIVATE);

        // Without arguments, caller and fragmentFrom keep their empty defaults and passedVisitorId
        // stays null. Bundle.getString returns null for any key that is absent, which the later
        // TextUtils.isEmpty checks treat as empty.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            this.caller = bundle.getString("caller");
            this.passedVisitorId = bundle.getString("ID");
            this.fragmentFrom = bundle.getString("FRAGMENT_FROM_ROOT");
            this.selectedDate = bundle.getString("selectedDate");
            this.selectedDay = bundle.getString("selectedDay");
            Log.d(logTag, "bundle: " + bundle);
        }

        String message;

        // The fetch is only started when the device has a network and the host is reachable.
        // Otherwise the progress dialog is dismissed and a message dialog explains which of the
        // two checks failed.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new getVisitorTask(getVisitorAction, token, passedVisitorId).execute();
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
     * Fetches one visitor record with getVisitor2. doInBackground parses the VISITOR, VISITATION,
     * RESIDENT_DETAIL and NEIGHBOUR_DETAIL parts into fragment fields, and onPostExecute renders
     * them. It is started from onCreate and again from the OK button of showCommonDialog after a
     * remark is saved.
     */
    private class getVisitorTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String visitorId;

        getVisitorTask(String action, String token, String visitorId) {
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing the flag here means the next showCommonDialog OK tap navigates again,
            // unless another remark save sets the flag first.
            needsRefetch = false;
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams.put("sAction", action);
            requestParams.put("iVisitorId", visitorId);
            requestParams.put("sToken", token);

            responseMap = webService.sendRequest(requestParams);
            // Boolean.parseBoolean returns true only for the text "true" in any letter case, so
            // "TRUE" gives true while "1" or "yes" gives false.
            isSuccess2 = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            if (isSuccess2) {
                try {
                    // Only the first element of the returned data array is read. Its parts come
                    // back as JSON text through getString and are parsed again with new
                    // JSONObject.
                    visitorDataArray = new JSONArray(responseMap.get("data").toString());
                    JSONObject json = visitorDataArray.getJSONObject(0);

                    String visitorJson = json.getString("VISITOR");
                    String visitationJson = json.getString("VISITATION");
                    String residentJson = json.getString("RESIDENT_DETAIL");
                    neighbourDetailJson = json.getString("NEIGHBOUR_DETAIL");

                    JSONObject jObjVisitor = new JSONObject(visitorJson);

                    // The outer field is named explicitly, because this task has its own visitorId
                    // field holding the id that was requested.
                    ResidentVisitorProfileFragment.this.visitorId = jObjVisitor.getString("id");
                    visitorName = jObjVisitor.getString("name");
                    gender = jObjVisitor.getString("gender");
                    photoUrl = jObjVisitor.getString("photo");
                    idPhotoUrl = jObjVisitor.getString("IDphoto");
                    mobile = jObjVisitor.getString("mobile");
                    email = jObjVisitor.getString("email");
                    nationality = jObjVisitor.getString("nationality");
                    idType = jObjVisitor.getString("IDType");
                    idNo = jObjVisitor.getString("IDNo");
                    withVehicle = jObjVisitor.getString("withVehicle");
                    vehicleNo = jObjVisitor.getString("vehicleNo");
                    visitToken = jObjVisitor.getString("visitToken");

                    // For a JSON null, JSONObject.getString returns the text "null", which is why
                    // that literal is tested alongside null and empty before the array is parsed.
                    extraFieldJson = jObjVisitor.getString("EXTRA_FIELD");

                    if (extraFieldJson != null && !extraFieldJson.equals("null") && !extraFieldJson.equals("")) {
                        extraFieldArray = new JSONArray(extraFieldJson);

                        // Walks every extra field in order and appends its title and value, so the
                        // lists grow by one pair per element of the array.
                        for (int k = 0; k < extraFieldArray.length(); k++) {
                            JSONObject jsonExtraField = extraFieldArray.getJSONObject(k);

                            extraFieldId = jsonExtraField.getString("id");
                            extraFieldTitle = jsonExtraField.getString("title");
                            extraFieldValue = jsonExtraField.getString("value");

                            extraTitles.add(extraFieldTitle);
                            extraValues.add(extraFieldValue);
                        }

                        //---------------------Convert Arraylist to Array---------------------//
                        extraIdArray = new String[extraIds.size()];
                        // The target array is sized to the list, so toArray fills it and returns
                        // that same array instead of allocating a new one.
                        extraIdArray = extraIds.toArray(extraIdArray);

                        extraTitleArray = new String[extraTitles.size()];
                        extraTitleArray = extraTitles.toArray(extraTitleArray);

                        extraValueArray = new String[extraValues.size()];
                        extraValueArray = extraValues.toArray(extraValueArray);

                        for (String arrayId : extraIdArray) {
                            Log.d(logTag, "arrayId: " + arrayId);
                        }

                        for (String arrayTitle : extraTitleArray) {
                            Log.d(logTag, "arrayTitle: " + arrayTitle);
                        }

                        for (String arrayValue : extraValueArray) {
                            Log.d(logTag, "arrayValue: " + arrayValue);
                        }
                    }

                    // getString throws JSONException for a missing key. That exception jumps to
                    // the catch below, so fields read before the missing key keep their new values
                    // and the later ones keep whatever they held before.
                    JSONObject jObjVisitation = new JSONObject(visitationJson);

                    visitResidentId = jObjVisitation.getString("residentId");
                    visitResidentName = jObjVisitation.getString("residentName");
                    blockStreetId = jObjVisitation.getString("blockstreetId");
                    unitId = jObjVisitation.getString("unitId");
                    unitName = jObjVisitation.getString("unit");
                    regFormType = jObjVisitation.getString("regFormType");
                    visitType = jObjVisitation.getString("visitType");
                    visitorType = jObjVisitation.getString("visitorType");
                    totalVisitor = jObjVisitation.getString("totalVisitor");
                    visitPurpose = jObjVisitation.getString("visitPurpose");
                    visitStatus = jObjVisitation.getString("status");
                    visitPass = jObjVisitation.getString("visitPass");
                    invitationLink = jObjVisitation.getString("invitationLink");
                    visitDate = jObjVisitation.getString("visitDate");
                    visitTime = jObjVisitation.getString("visitTime");
                    departDate = jObjVisitation.getString("departDate");
                    departTime = jObjVisitation.getString("departTime");
                    checkInTime = jObjVisitation.getString("checkin");
                    checkOutTime = jObjVisitation.getString("checkout");
                    personalNote = jObjVisitation.getString("personalNote");
                    checkedInDuration = jObjVisitation.getString("checkedInDuration");
                    stayDuration = jObjVisitation.getString("stayDuration");
                    remark = jObjVisitation.getString("remark");
                    checkInFootage = jObjVisitation.getString("checkInFootage");
                    blacklistedInfo = jObjVisitation.getString("BLACKLISTED");

                    // The BLACKLISTED entry is parsed only when it is a real object, meaning not
                    // the literal "null" and not empty. Otherwise the three blacklist fields keep
                    // their earlier values.
                    if (blacklistedInfo != null && !blacklistedInfo.equals("null") && !blacklistedInfo.equals("")) {
                        JSONObject jObjBlacklisted = new JSONObject(blacklistedInfo);
                        blacklistedBy = jObjBlacklisted.getString("blacklistedby");
                        blacklistedTime = jObjBlacklisted.getString("blacklistedTime");
                        blacklistedRemark = jObjBlacklisted.getString("remark");
                    }

                    recurringInfo = jObjVisitation.getString("RECURRING");

                    // The RECURRING entry is parsed under the same rule. Its Sunday to Saturday
                    // flags and times drive the regular-visit schedule in onPostExecute.
                    if (recurringInfo != null && !recurringInfo.equals("null") && !recurringInfo.equals("")) {
                        JSONObject jObjRecurring = new JSONObject(recurringInfo);
                        recurringStartDate = jObjRecurring.getString("StartDate");
                        recurringEndDate = jObjRecurring.getString("EndDate");
                        sundayFlag = jObjRecurring.getString("Sunday");
                        mondayFlag = jObjRecurring.getString("Monday");
                        tuesdayFlag = jObjRecurring.getString("Tuesday");
                        wednesdayFlag = jObjRecurring.getString("Wednesday");
                        thursdayFlag = jObjRecurring.getString("Thursday");
                        fridayFlag = jObjRecurring.getString("Friday");
                        saturdayFlag = jObjRecurring.getString("Saturday");
                        sundayTime = jObjRecurring.getString("SundayTime");
                        mondayTime = jObjRecurring.getString("MondayTime");
                        tuesdayTime = jObjRecurring.getString("TuesdayTime");
                        wednesdayTime = jObjRecurring.getString("WednesdayTime");
                        thursdayTime = jObjRecurring.getString("ThursdayTime");
                        fridayTime = jObjRecurring.getString("FridayTime");
                        saturdayTime = jObjRecurring.getString("SaturdayTime");
                    }

                    JSONObject jObjResident = new JSONObject(residentJson);

                    residentName = jObjResident.getString("residentName");
                    residentGender = jObjResident.getString("residentGender");
                    residentMobile = jObjResident.getString("residentMobile");
                    residentEmail = jObjResident.getString("residentEmail");
                    residentPhoto = jObjResident.getString("residentPhoto");
                    neighbourhoodName = jObjResident.getString("neighbourhoodName");
                    residentUnit = jObjResident.getString("unit");

                    // A neighbour unit is read only when NEIGHBOUR_DETAIL holds an object. The
                    // same text is tested again in onPostExecute to decide whether the send button
                    // is shown.
                    if (!neighbourDetailJson.equals("null") && !TextUtils.isEmpty(neighbourDetailJson)) {
                        JSONObject jObjResident2 = new JSONObject(neighbourDetailJson);

                        neighbourUnit = jObjResident2.getString("unit");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(logTag, "Fail to catch json data. ");
                }
            } else {
                Log.e(logTag, "Couldn't get any data from the url");
            }
            return null;
        }

        /**
         * Runs on the main thread. It dismisses the progress dialog and fills every view from the
         * parsed fields. The status switch near the end then sets section visibility for each
         * combination of status, form type and visitor type, and the neighbour check after it has
         * the last word on the send button and the spacer.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            // Nothing is rendered unless isAdded() holds and the request succeeded.
            if (isAdded() && isSuccess2) {
                CommonUtilities.rowTapAllowed = true;

                // With a usable photo URL, DownloadProfilePhoto loads the image into photoImage.
                // Otherwise a default photo is picked by gender code, with "M" or any unknown code
                // giving the male image and "F" the female one.
                if (!photoUrl.equals("null") && !photoUrl.trim().equals("") && photoUrl != null) {
                    new DownloadProfilePhoto(photoUrl, gender, progressBar, photoImage, "visitor").execute();
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    photoImage.setVisibility(View.GONE);

                    if (gender.equalsIgnoreCase("M")) {
                        photoImage.setImageResource(R.drawable.default_photo_male_visitor);
                    } else if (gender.equalsIgnoreCase("F")) {
                        photoImage.setImageResource(R.drawable.default_photo_female_visitor);
                    } else {
                        photoImage.setImageResource(R.drawable.default_photo_male_visitor);
                    }

                    // The Handler is created in onPostExecute, which runs on the main thread, so
                    // the runnable also runs there. After 1000 ms it hides the progress bar and
                    // reveals the default photo.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            photoImage.setVisibility(View.VISIBLE);
                        }
                    }, 1000);
                }

                // From here on, gender holds the localized label instead of the one-letter code,
                // so the photo choice above must stay before this conversion. An unknown code
                // becomes an empty string, which is then shown as "-".
                if (gender.equalsIgnoreCase("M")) {
                    gender = getResources().getString(R.string.txt_male);
                } else if (gender.equalsIgnoreCase("F")) {
                    gender = getResources().getString(R.string.txt_female);
                } else {
                    gender = "";
                }

                if (!TextUtils.isEmpty(visitorName)) {
                    visitorNameText.setText(visitorName);
                } else {
                    visitorNameText.setText("-");
                }

                if (!TextUtils.isEmpty(gender)) {
                    genderText.setText(gender);
                } else {
                    genderText.setText("-");
                }

                if (!TextUtils.isEmpty(nationality) && !nationality.equals("null")) {
                    nationalityText.setText(nationality);
                } else {
                    nationalityText.setText("-");
                }

                if (!TextUtils.isEmpty(remark)) {
                    rejectReasonText.setText(remark);
                } else {
                    rejectReasonText.setText("-");
                }

                if (!TextUtils.isEmpty(unitName)) {
                    unitNoText.setText(unitName);
                } else {
                    unitNoText.setText("-");
                }

                if (!TextUtils.isEmpty(mobile) && !mobile.equals("null")) {
                    mobileText.setText(mobile);
                } else {
                    mobileText.setText("-");
                }

                if (!TextUtils.isEmpty(email) && !email.equals("null")) {
                    emailText.setText(email);
                } else {
                    emailText.setText("-");
                }

                if (!TextUtils.isEmpty(idNo) && !idNo.equals("null")) {
                    idLicenseText.setText(idNo);
                } else {
                    idLicenseText.setText("-");
                }

                if (!TextUtils.isEmpty(vehicleNo)) {
                    vehicleNoText.setText(vehicleNo);
                } else {
                    vehicleNoText.setText("-");
                }

                // The count text is set only when totalVisitor is a real value. A value of "0" is
                // then shown as "1", so "3" displays 3 and "0" displays 1.
                if (totalVisitor != null && !totalVisitor.equals("null") && !totalVisitor.trim().equals("")) {
                    numVehicleText.setText(totalVisitor);
                }

                if (totalVisitor.equals("0")) {
                    numVehicleText.setText("1");
                }

                // The stored personal note is revealed in the remark container only when it holds
                // text other than the literal "null". Otherwise the container keeps its layout
                // visibility.
                if (!TextUtils.isEmpty(personalNote) && !personalNote.equals("null")) {
                    remarkContainerLayout.setVisibility(View.VISIBLE);
                    remarkInsertText.setText(personalNote);
                }

                // Upper-casing here means any letters in the server's date and time text appear in
                // capitals, and visitDate keeps this form for the arrival text and the shared
                // message.
                visitDate = visitDate.toUpperCase();
                checkInTime = checkInTime.toUpperCase();
                checkOutTime = checkOutTime.toUpperCase();
                checkInText.setText(checkInTime);
                checkOutText.setText(checkOutTime);
                notesText.setText(personalNotes);

                // REGULAR shows the schedule, one-time shows its layout, and MULTIPLE swaps the
                // one-time layout for arrival and departure lines. Any other type code only
                // becomes visitTypeLabel unchanged.
                if (visitType.equals("REGULAR")) {
                    visitTypeLabel = getResources().getString(R.string.txt_recurring);
                    regularVisitLayout.setVisibility(View.VISIBLE);
                    recurringStartDate = recurringStartDate.toUpperCase();
                    recurringEndDate = recurringEndDate.toUpperCase();
                    visitationSchedule.setText(recurringStartDate + " - " + recurringEndDate);
                    // Each day row is revealed only when its flag is exactly "Y", showing that
                    // day's time. Rows for other flag values keep their layout visibility.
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
                    visitTypeLabel = getResources().getString(R.string.txt_multiple_inout);
                    oneTimeVisitLayout.setVisibility(View.GONE);
                    multipleVisitLayout.setVisibility(View.VISIBLE);
                    arrivalText.setText(visitDate + ", " + visitTime);
                    departDate = departDate.toUpperCase();
                    departureText.setText(departDate + ", " + departTime);
                } else {
                    visitTypeLabel = visitType;
                }

                // Set for every visit type, so the visit date line shows the upper-cased date
                // followed by the time.
                visitDateText.setText(visitDate + ", " + visitTime);

                // Known purpose codes are matched ignoring case and replaced by localized strings,
                // so "contractor" shows txt_contractor. Any other code is shown exactly as
                // received.
                String purposeText = visitPurpose;
                if (visitPurpose.equalsIgnoreCase("FAMILY_FRIEND")) {
                    purposeText = getResources().getString(R.string.txt_family_friend);
                } else if (visitPurpose.equalsIgnoreCase("CONTRACTOR")) {
                    purposeText = getResources().getString(R.string.txt_contractor);
                } else if (visitPurpose.equalsIgnoreCase("DROPOFF")) {
                    purposeText = getResources().getString(R.string.txt_drop_off_pick_up);
                } else if (visitPurpose.equalsIgnoreCase("OPENHOUSE")) {
                    purposeText = getResources().getString(R.string.txt_open_house_party);
                } else if (visitPurpose.equalsIgnoreCase("OTHERS")) {
                    purposeText = getResources().getString(R.string.txt_others);
                } else if (visitPurpose.equalsIgnoreCase("FAMILY")) {
                    purposeText = getResources().getString(R.string.txt_family);
                } else if (visitPurpose.equalsIgnoreCase("FRIEND")) {
                    purposeText = getResources().getString(R.string.txt_friend);
                } else if (visitPurpose.equalsIgnoreCase("FUNERAL")) {
                    purposeText = getResources().getString(R.string.txt_funeral);
                } else if (visitPurpose.equalsIgnoreCase("CARPENTER")) {
                    purposeText = getResources().getString(R.string.txt_carpenter);
                } else if (visitPurpose.equalsIgnoreCase("PARTY")) {
                    purposeText = getResources().getString(R.string.txt_party);
                } else if (visitPurpose.equalsIgnoreCase("GAS")) {
                    purposeText = getResources().getString(R.string.txt_gas);
                } else if (visitPurpose.equalsIgnoreCase("TUTOR")) {
                    purposeText = getResources().getString(R.string.txt_tutor);
                } else if (visitPurpose.equalsIgnoreCase("WIRINGMAN")) {
                    purposeText = getResources().getString(R.string.txt_wiringman);
                }
                visitPurposeText.setText(purposeText);

                // Each status case sets the colour and text of the status bar, then visibility by
                // regFormType (PRE-REG versus INVITE or WALK-IN), and then by visitorType. The
                // NEIGHBOUR and VISITOR branches run last inside each case, so their settings win.
                // A status matching no case leaves the layout defaults.
                switch (visitStatus) {
                    case "A":
                        statusLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.status_approve_color));
                        statusLayout.setVisibility(View.VISIBLE);
                        statusText.setText(getActivity().getResources().getString(R.string.txt_status_accept));
                        personalNotesLayout.setVisibility(View.GONE);
                        genderLayout.setVisibility(View.GONE);
                        hostActionLayout.setVisibility(View.GONE);
                        rejectReasonLayout.setVisibility(View.GONE);
                        rejectReasonBarLayout.setVisibility(View.GONE);
                        invitationActionLayout.setVisibility(View.VISIBLE);
                        // For an approved PRE-REG visit, the send button is stretched to full
                        // width and relabelled for cancelling the visitation, which is the label
                        // its click listener tests. The cancel-invitation layout and the spacer
                        // are hidden here.
                        if (regFormType.equals("PRE-REG")) {
                            idLicenseLayout.setVisibility(View.VISIBLE);
                            emailLayout.setVisibility(View.VISIBLE);
                            mobileLayout.setVisibility(View.VISIBLE);
                            nationalityLayout.setVisibility(View.VISIBLE);
                            unitNoDetailLayout.setVisibility(View.GONE);
                            sendInvitationText.setText(getResources().getString(R.string.txt_cancel_visitation));
                            sendInvitationButton.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
                            cancelInvitationLayout.setVisibility(View.GONE);
                            spaceLayout.setVisibility(View.GONE);
                            if (visitorType.equals("NEIGHBOUR")) {
                                unitNoDetailLayout.setVisibility(View.VISIBLE);
                                vehicleNoLayout.setVisibility(View.GONE);
                                idLicenseLayout.setVisibility(View.GONE);
                            } else if (visitorType.equals("VISITOR")) {
                                vehicleNoLayout.setVisibility(View.GONE);
                                idLicenseLayout.setVisibility(View.VISIBLE);
                                unitNoDetailLayout.setVisibility(View.GONE);
                            }
                        } else if (regFormType.equals("INVITE") || regFormType.equals("WALK-IN")) {
                            emailLayout.setVisibility(View.GONE);
                            mobileLayout.setVisibility(View.GONE);
                            nationalityLayout.setVisibility(View.GONE);
                            unitNoDetailLayout.setVisibility(View.GONE);
                            sendInvitationText.setText(getResources().getString(R.string.txt_send_invitation));

                            if (visitorType.equals("NEIGHBOUR")) {
                                unitNoDetailLayout.setVisibility(View.VISIBLE);
                                vehicleNoLayout.setVisibility(View.GONE);
                                idLicenseLayout.setVisibility(View.GONE);
                            } else if (visitorType.equals("VISITOR")) {
                                vehicleNoLayout.setVisibility(View.GONE);
                                idLicenseLayout.setVisibility(View.VISIBLE);
                                unitNoDetailLayout.setVisibility(View.GONE);
                            }
                        }
                        hostActionLayout.setVisibility(View.GONE);
                        break;
                    // For a pending PRE-REG visit the approve and reject buttons appear and the
                    // invitation actions are hidden. For INVITE or WALK-IN it is the reverse, with
                    // the send-invitation label.
                    case "P":
                        statusLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.status_pending_color));
                        statusLayout.setVisibility(View.VISIBLE);
                        statusText.setText(getActivity().getResources().getString(R.string.txt_pending_confirmation));
                        genderLayout.setVisibility(View.GONE);
                        rejectReasonLayout.setVisibility(View.GONE);
                        rejectReasonBarLayout.setVisibility(View.GONE);
                        if (regFormType.equals("PRE-REG")) {
                            vehicleNoLayout.setVisibility(View.VISIBLE);
                            idLicenseLayout.setVisibility(View.VISIBLE);
                            emailLayout.setVisibility(View.VISIBLE);
                            mobileLayout.setVisibility(View.VISIBLE);
                            nationalityLayout.setVisibility(View.VISIBLE);
                            unitNoDetailLayout.setVisibility(View.GONE);
                            invitationActionLayout.setVisibility(View.GONE);
                            hostActionLayout.setVisibility(View.VISIBLE);
                            if (visitorType.equals("NEIGHBOUR")) {
                                unitNoDetailLayout.setVisibility(View.VISIBLE);
                                vehicleNoLayout.setVisibility(View.GONE);
                                idLicenseLayout.setVisibility(View.GONE);
                            } else if (visitorType.equals("VISITOR")) {
                                vehicleNoLayout.setVisibility(View.GONE);
                                idLicenseLayout.setVisibility(View.VISIBLE);
                                unitNoDetailLayout.setVisibility(View.GONE);
                            }
                        } else if (regFormType.equals("INVITE") || regFormType.equals("WALK-IN")) {
                            emailLayout.setVisibility(View.GONE);
                            mobileLayout.setVisibility(View.GONE);
                            nationalityLayout.setVisibility(View.GONE);
                            hostActionLayout.setVisibility(View.GONE);
                            sendInvitationText.setText(getResources().getString(R.string.txt_send_invitation));
                            invitationActionLayout.setVisibility(View.VISIBLE);
                            if (visitorType.equals("NEIGHBOUR")) {
                                unitNoDetailLayout.setVisibility(View.VISIBLE);
                                vehicleNoLayout.setVisibility(View.GONE);
                                idLicenseLayout.setVisibility(View.GONE);
                            } else if (visitorType.equals("VISITOR")) {
                                vehicleNoLayout.setVisibility(View.VISIBLE);
                                idLicenseLayout.setVisibility(View.VISIBLE);
                                unitNoDetailLayout.setVisibility(View.GONE);
                            }
                        }
                        break;
                    // Both statuses share the reject colour, and the inner switch only picks the
                    // status text. The stored remark is shown as the reason, with "-" when it is
                    // empty.
                    case "R":
                    case "C":
                        statusLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.status_reject_color));
                        statusLayout.setVisibility(View.VISIBLE);
                        switch (visitStatus) {
                            case "R":
                                statusText.setText(getActivity().getResources().getString(R.string.txt_status_reject));
                                break;
                            case "C":
                                statusText.setText(getActivity().getResources().getString(R.string.txt_cancelled));
                                break;
                        }
                        genderLayout.setVisibility(View.GONE);
                        rejectReasonLayout.setVisibility(View.VISIBLE);
                        rejectReasonBarLayout.setVisibility(View.VISIBLE);
                        rejectReasonText.setVisibility(View.VISIBLE);
                        if (!TextUtils.isEmpty(remark)) {
                            rejectReasonText.setText(remark);
                        } else {
                            rejectReasonText.setText("-");
                        }
                        if (regFormType.equals("PRE-REG")) {
                            vehicleNoLayout.setVisibility(View.VISIBLE);
                            idLicenseLayout.setVisibility(View.VISIBLE);
                            emailLayout.setVisibility(View.VISIBLE);
                            mobileLayout.setVisibility(View.VISIBLE);
                            nationalityLayout.setVisibility(View.VISIBLE);
                            unitNoDetailLayout.setVisibility(View.GONE);
                            if (visitorType.equals("NEIGHBOUR")) {
                                unitNoDetailLayout.setVisibility(View.VISIBLE);
                                vehicleNoLayout.setVisibility(View.GONE);
                                idLicenseLayout.setVisibility(View.GONE);
                            } else if (visitorType.equals("VISITOR")) {
                                vehicleNoLayout.setVisibility(View.GONE);
                                idLicenseLayout.setVisibility(View.VISIBLE);
                                unitNoDetailLayout.setVisibility(View.GONE);
                            }
                        } else if (regFormType.equals("INVITE") || regFormType.equals("WALK-IN")) {
                            emailLayout.setVisibility(View.GONE);
                            mobileLayout.setVisibility(View.GONE);
                            nationalityLayout.setVisibility(View.GONE);
                            if (visitorType.equals("NEIGHBOUR")) {
                                unitNoDetailLayout.setVisibility(View.VISIBLE);
                                vehicleNoLayout.setVisibility(View.GONE);
                                idLicenseLayout.setVisibility(View.GONE);
                            } else if (visitorType.equals("VISITOR")) {
                                vehicleNoLayout.setVisibility(View.VISIBLE);
                                idLicenseLayout.setVisibility(View.VISIBLE);
                                unitNoDetailLayout.setVisibility(View.GONE);
                            }
                        }
                        hostActionLayout.setVisibility(View.GONE);
                        invitationActionLayout.setVisibility(View.GONE);
                        break;
                    // Checked-in shows the in/out activity with only the check-in row. Checked-out
                    // below shows both rows.
                    case "I":
                        statusLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.background_social_media_bar));
                        statusLayout.setVisibility(View.VISIBLE);
                        statusText.setText(getActivity().getResources().getString(R.string.txt_checked_in2));
                        inOutActivityLayout.setVisibility(View.VISIBLE);
                        checkInLayout.setVisibility(View.VISIBLE);
                        checkOutLayout.setVisibility(View.GONE);
                        genderLayout.setVisibility(View.GONE);
                        personalNotesLayout.setVisibility(View.GONE);
                        if (regFormType.equals("PRE-REG")) {
                            vehicleNoLayout.setVisibility(View.GONE);
                            idLicenseLayout.setVisibility(View.VISIBLE);
                            emailLayout.setVisibility(View.VISIBLE);
                            mobileLayout.setVisibility(View.VISIBLE);
                            nationalityLayout.setVisibility(View.VISIBLE);
                            unitNoDetailLayout.setVisibility(View.GONE);
                            if (visitorType.equals("NEIGHBOUR")) {
                                unitNoDetailLayout.setVisibility(View.VISIBLE);
                                vehicleNoLayout.setVisibility(View.GONE);
                                idLicenseLayout.setVisibility(View.VISIBLE);
                            } else if (visitorType.equals("VISITOR")) {
                                vehicleNoLayout.setVisibility(View.VISIBLE);
                                idLicenseLayout.setVisibility(View.VISIBLE);
                                unitNoDetailLayout.setVisibility(View.GONE);
                            }
                        } else if (regFormType.equals("INVITE") || regFormType.equals("WALK-IN")) {
                            emailLayout.setVisibility(View.GONE);
                            mobileLayout.setVisibility(View.GONE);
                            nationalityLayout.setVisibility(View.GONE);
                            if (visitorType.equals("NEIGHBOUR")) {
                                unitNoDetailLayout.setVisibility(View.VISIBLE);
                                vehicleNoLayout.setVisibility(View.GONE);
                                idLicenseLayout.setVisibility(View.VISIBLE);
                            } else if (visitorType.equals("VISITOR")) {
                                vehicleNoLayout.setVisibility(View.GONE);
                                idLicenseLayout.setVisibility(View.VISIBLE);
                                unitNoDetailLayout.setVisibility(View.GONE);
                                mobileLayout.setVisibility(View.VISIBLE);
                                emailLayout.setVisibility(View.VISIBLE);
                            }
                        }
                        hostActionLayout.setVisibility(View.GONE);
                        invitationActionLayout.setVisibility(View.GONE);
                        break;
                    case "O":
                        statusLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.background_social_media_bar));
                        statusLayout.setVisibility(View.VISIBLE);
                        statusText.setText(getActivity().getResources().getString(R.string.txt_checked_out2));
                        inOutActivityLayout.setVisibility(View.VISIBLE);
                        checkInLayout.setVisibility(View.VISIBLE);
                        checkOutLayout.setVisibility(View.VISIBLE);
                        genderLayout.setVisibility(View.GONE);
                        hostActionLayout.setVisibility(View.GONE);
                        personalNotesLayout.setVisibility(View.GONE);
                        if (regFormType.equals("PRE-REG")) {
                            vehicleNoLayout.setVisibility(View.VISIBLE);
                            idLicenseLayout.setVisibility(View.VISIBLE);
                            emailLayout.setVisibility(View.VISIBLE);
                            mobileLayout.setVisibility(View.VISIBLE);
                            nationalityLayout.setVisibility(View.VISIBLE);
                            unitNoDetailLayout.setVisibility(View.GONE);
                            if (visitorType.equals("NEIGHBOUR")) {
                                unitNoDetailLayout.setVisibility(View.VISIBLE);
                                vehicleNoLayout.setVisibility(View.GONE);
                                idLicenseLayout.setVisibility(View.GONE);
                            } else if (visitorType.equals("VISITOR")) {
                                vehicleNoLayout.setVisibility(View.VISIBLE);
                                idLicenseLayout.setVisibility(View.VISIBLE);
                                unitNoDetailLayout.setVisibility(View.GONE);
                            }
                        } else if (regFormType.equals("INVITE") || regFormType.equals("WALK-IN")) {
                            emailLayout.setVisibility(View.GONE);
                            mobileLayout.setVisibility(View.GONE);
                            nationalityLayout.setVisibility(View.GONE);
                            unitNoDetailLayout.setVisibility(View.GONE);
                            if (visitorType.equals("NEIGHBOUR")) {
                                unitNoDetailLayout.setVisibility(View.VISIBLE);
                                vehicleNoLayout.setVisibility(View.GONE);
                                idLicenseLayout.setVisibility(View.GONE);
                            } else if (visitorType.equals("VISITOR")) {
                                vehicleNoLayout.setVisibility(View.VISIBLE);
                                idLicenseLayout.setVisibility(View.VISIBLE);
                                unitNoDetailLayout.setVisibility(View.GONE);
                            }
                        }
                        rejectReasonLayout.setVisibility(View.GONE);
                        rejectReasonBarLayout.setVisibility(View.GONE);
                        break;
                    // Expired hides the in/out activity for every form type. For INVITE or
                    // WALK-IN, the unit row set VISIBLE first is set GONE a few lines later,
                    // unless the NEIGHBOUR branch turns it back on.
                    case "T":
                        statusLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.status_reject_color));
                        statusLayout.setVisibility(View.VISIBLE);
                        statusText.setText(getActivity().getResources().getString(R.string.txt_expired));

                        inOutActivityLayout.setVisibility(View.GONE);
                        checkInLayout.setVisibility(View.GONE);
                        checkOutLayout.setVisibility(View.GONE);
                        genderLayout.setVisibility(View.GONE);
                        hostActionLayout.setVisibility(View.GONE);
                        personalNotesLayout.setVisibility(View.GONE);
                        if (regFormType.equals("PRE-REG")) {
                            vehicleNoLayout.setVisibility(View.VISIBLE);
                            idLicenseLayout.setVisibility(View.VISIBLE);
                            emailLayout.setVisibility(View.VISIBLE);
                            mobileLayout.setVisibility(View.VISIBLE);
                            nationalityLayout.setVisibility(View.VISIBLE);
                            unitNoDetailLayout.setVisibility(View.GONE);
                            if (visitorType.equals("NEIGHBOUR")) {
                                unitNoDetailLayout.setVisibility(View.VISIBLE);
                                vehicleNoLayout.setVisibility(View.GONE);
                                idLicenseLayout.setVisibility(View.GONE);
                            } else if (visitorType.equals("VISITOR")) {
                                vehicleNoLayout.setVisibility(View.VISIBLE);
                                idLicenseLayout.setVisibility(View.VISIBLE);
                                unitNoDetailLayout.setVisibility(View.GONE);
                            }
                        } else if (regFormType.equals("INVITE") || regFormType.equals("WALK-IN")) {
                            unitNoDetailLayout.setVisibility(View.VISIBLE);
                            emailLayout.setVisibility(View.GONE);
                            mobileLayout.setVisibility(View.GONE);
                            nationalityLayout.setVisibility(View.GONE);
                            unitNoDetailLayout.setVisibility(View.GONE);
                            if (visitorType.equals("NEIGHBOUR")) {
                                unitNoDetailLayout.setVisibility(View.VISIBLE);
                                vehicleNoLayout.setVisibility(View.GONE);
                                idLicenseLayout.setVisibility(View.GONE);
                            } else if (visitorType.equals("VISITOR")) {
                                vehicleNoLayout.setVisibility(View.VISIBLE);
                                idLicenseLayout.setVisibility(View.VISIBLE);
                                unitNoDetailLayout.setVisibility(View.GONE);
                                inOutActivityLayout.setVisibility(View.GONE);
                                checkInLayout.setVisibility(View.GONE);
                                checkOutLayout.setVisibility(View.GONE);
                            }

                        }
                        rejectReasonLayout.setVisibility(View.GONE);
                        rejectReasonBarLayout.setVisibility(View.GONE);
                        break;
                }

                // A missing resident mobile, meaning empty or the literal "null", leaves the
                // mobile row disabled.
                if (residentMobile.equals("null") || residentMobile.equals("")) {
                    mobileLayout.setEnabled(false);
                }

                // Runs after the status switch and so overrides it. Without neighbour detail, the
                // send button and spacer are shown even where a status case hid the spacer, and
                // with neighbour detail both are hidden.
                if (neighbourDetailJson.equals("null") || TextUtils.isEmpty(neighbourDetailJson)) {

                    sendInvitationButton.setVisibility(View.VISIBLE);
                    spaceLayout.setVisibility(View.VISIBLE);
                } else {
                    spaceLayout.setVisibility(View.GONE);
                    sendInvitationButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Sends REJECT_VISITOR with the reason typed in the dialog and the fetched visitorId. Failures
     * here are shown through showCommonDialog, so tapping OK on the error message runs the same
     * navigation as a success would.
     */
    private void rejectVisitor() {
        String message;

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new updtVisitorStatus(updtVisitorStatusAction, token, visitorId, "REJECT_VISITOR", reasonText, visitToken).execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                message = getResources().getString(R.string.lost_connection_to_host);
                showCommonDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            message = getResources().getString(R.string.no_internet_connection);
            showCommonDialog(getActivity(), message, false);
        }
    }

    /**
     * Same as rejectVisitor but sends CANCEL_VISITOR. It is called from the cancel-invitation
     * dialog after that dialog has already checked the network.
     */
    private void cancelVisitor() {
        String message;

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new updtVisitorStatus(updtVisitorStatusAction, token, visitorId, "CANCEL_VISITOR", reasonText, visitToken).execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                message = getResources().getString(R.string.lost_connection_to_host);
                showCommonDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            message = getResources().getString(R.string.no_internet_connection);
            showCommonDialog(getActivity(), message, false);
        }
    }

    /**
     * Posts one status change (approve, reject or cancel) with the reason and visit token. On
     * success it updates the status bar in place and sets hasChanged, and in either case it
     * reports the result through showCommonDialog.
     */
    private class updtVisitorStatus extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String visitorId;
        private final String type;
        private final String reason;
        private final String visitorToken;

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
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iVisitorId", visitorId);
            requestParams.put("sType", type);
            requestParams.put("sReason", reason);
            requestParams.put("sVisitorToken", visitorToken);

            responseMap = webService.sendRequest(requestParams);
            isSuccess2 = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            if (isSuccess2) {
                // hasChanged makes the back button rebuild the visitor tab. The host action
                // buttons are hidden, so the same visit cannot be acted on twice from this screen.
                hasChanged = true;
                hostActionLayout.setVisibility(View.GONE);

                switch (type) {
                    case "APPROVE_VISITOR":
                        toastMessage = getResources().getString(R.string.txt_visitation_accepted);
                        statusLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.status_approve_color));
                        statusLayout.setVisibility(View.VISIBLE);
                        // An approved regular visit also triggers a regular visit log request. The
                        // outer token is named explicitly because this task's own token field
                        // hides it.
                        if ("REGULAR".equals(visitType)) {
                            new createRegularVisitLog(createRegularVisitLogAction, ResidentVisitorProfileFragment.this.token, passedVisitorId).execute();
                        }
                        break;
                    case "REJECT_VISITOR":
                        toastMessage = getResources().getString(R.string.txt_invitation_declined_successfully);
                        statusLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.status_reject_color));
                        rejectReasonLayout.setVisibility(View.VISIBLE);
                        rejectReasonText.setVisibility(View.VISIBLE);
                        // Shows the reason just typed.
                        if (TextUtils.isEmpty(reason)) {
                            rejectReasonText.setText("-");
                        } else {
                            rejectReasonText.setText(reason);
                        }
                        break;
                    case "CANCEL_VISITOR":
                        toastMessage = getResources().getString(R.string.txt_invitation_cancelled_successfully);
                        statusLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.status_reject_color));
                        rejectReasonLayout.setVisibility(View.VISIBLE);
                        rejectReasonText.setVisibility(View.VISIBLE);
                        if (TextUtils.isEmpty(reason)) {
                            rejectReasonText.setText("-");
                        } else {
                            rejectReasonText.setText(reason);
                        }
                        break;
                }

                // The message dialog's OK button decides what happens next: navigation, or a
                // refetch when needsRefetch is set.
                showCommonDialog(getActivity(), toastMessage, false);
            } else {
                showCommonDialog(getActivity(), getActivity().getResources().getString(R.string.error_retry), false);
            }
        }
    }

    /**
     * Fills the share template by replacing its bracketed placeholders with the visitor name,
     * resident unit, neighbourhood, arrival text and invitation link. String.replace throws
     * NullPointerException if any of these values is null.
     */
    private void shareVisitorLink() {
        String shareBodyText;
        shareBodyText = getResources().getString(R.string.txt_share_text_url).replace("[visitor name]", visitorName)
                .replace("[unit no., street name]", residentUnit)
                .replace("[neighbourhood name]", neighbourhoodName)
                // the arrival placeholder takes the fetched date and time text, as this screen shows it
                .replace("[arrival date, arrival time]", visitDate + ", " + visitTime)
                .replace("[formlink]", invitationLink);

        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.txt_share_link));
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareBodyText);
            // Request code 1 is not handled in onActivityResult, which reacts only to 101, so the
            // result of the chooser is ignored.
            startActivityForResult(Intent.createChooser(sendIntent, getResources().getString(R.string.txt_share_link)), 1);
        } catch (ActivityNotFoundException ex) {
            Log.d(logTag, "Activity Not found: " + ex.getMessage());
        }
    }

    /**
     * Asks the user to confirm approval. The Yes button sends APPROVE_VISITOR directly, without
     * the network checks used elsewhere, and passes the current reasonText, which only the reject
     * and cancel dialogs set.
     */
    public void showAcceptDialog() {
        LayoutInflater li = LayoutInflater.from(getActivity());
        View promptsView = li.inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setCancelable(false);

        LinearLayout llRoot = (LinearLayout) promptsView.findViewById(R.id.layout_root);

        Button btnCancel = (Button) promptsView.findViewById(R.id.btn_negative);
        Button btnAccept = (Button) promptsView.findViewById(R.id.btn_positive);
        TextView textViewMessage = (TextView) promptsView.findViewById(R.id.tv_msg);
        ImageView iconImage = (ImageView) promptsView.findViewById(R.id.img_icon);

        // On Lollipop and later, the rounded dialog and button backgrounds replace the layout
        // defaults. Older versions keep the layout's own backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            llRoot.setBackgroundResource(R.drawable.common_dialog);
            btnAccept.setBackgroundResource(R.drawable.common_dialog_button_right);
            btnCancel.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        try {
            btnAccept.setText(getResources().getString(R.string.txt_action_yes));
            iconImage.setImageResource(R.drawable.dialog_icon_thick);
            // Inserts the visitor name into the confirmation text. A failure while setting the
            // text is logged and the dialog is still shown.
            textViewMessage.setText(getResources().getString(R.string.txt_do_accepting_visitor).replace("[visitor_name]", visitorName));
        } catch (Exception e) {
            Log.e(logTag, "" + e.getMessage());
        }

        // The created dialog is stored in the shared field, so both button listeners dismiss this
        // dialog unless another dialog replaces the field first.
        dialog = alertDialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new updtVisitorStatus(updtVisitorStatusAction, token, visitorId, "APPROVE_VISITOR", reasonText, visitToken).execute();
                dialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Shows a one-button message. OK dismisses it, finishes the activity when activityFinish is
     * true, and then either navigates according to fragmentFrom or refetches when needsRefetch is
     * set. Every call in this fragment passes false.
     */
    public void showCommonDialog(final Activity activity, String message, boolean activityFinish) {
        LayoutInflater li = LayoutInflater.from(activity);
        View promptsView = li.inflate(R.layout.dialog_common, null);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setCancelable(false);

        LinearLayout llRoot = (LinearLayout) promptsView.findViewById(R.id.layout_root);

        Button btnOk = (Button) promptsView.findViewById(R.id.btn_ok);
        TextView textViewMessage = (TextView) promptsView.findViewById(R.id.tv_msg);
        ImageView iconImage = (ImageView) promptsView.findViewById(R.id.img_icon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            llRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            iconImage.setImageResource(R.drawable.dialog_icon_thick);
            textViewMessage.setText(message);
        } catch (Exception e) {
            Log.e("CommonUtilities", "" + e.getMessage());
        }

        final AlertDialog dialog = alertDialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();

        final boolean finish = activityFinish;

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                if (finish) {
                    activity.finish();
                }

                // From the visitor tab, the whole back stack is cleared and a new tab fragment is
                // added over this hidden one. Otherwise the action bar is shown for
                // NotificationFragment, hidden for any other source, and one entry is popped.
                if (!needsRefetch) {
                    if (!TextUtils.isEmpty(fragmentFrom) && fragmentFrom.equals("TabResidenceVisitorsFragment")) {
                        popBackStackTo(0);
                        Fragment tabRA = new TabResidentVisitorsFragment();
                        android.support.v4.app.FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        ft.hide(ResidentVisitorProfileFragment.this);
                        ft.add(R.id.frame_container, tabRA);
                        ft.addToBackStack(logTag);
                        ft.commit();
                    } else {
                        if (!TextUtils.isEmpty(fragmentFrom) && fragmentFrom.equals(
                                "NotificationFragment")) {
                            ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
                        } else {
                            ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
                        }
                        getActivity().getSupportFragmentManager().popBackStack();
                    }

                    // This test runs after the branch above, which for MyCalendarDetails has
                    // already queued one pop. Here the stack is popped to its first entry and a
                    // new MyCalendarDetailsFragment, given the original caller, date and day,
                    // replaces the container.
                    if (!TextUtils.isEmpty(fragmentFrom) && fragmentFrom
                            .equals("MyCalendarDetails")) {
                        popBackStackTo(0);
                        Fragment frag = new MyCalendarDetailsFragment();

                        android.support.v4.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        Bundle bundle = new Bundle();
                        bundle.putString("caller", caller);
                        bundle.putString("selectedDate", selectedDate);
                        bundle.putString("selectedDay", selectedDay);
                        frag.setArguments(bundle);

                        android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.frame_container, frag);
                        fragmentTransaction.addToBackStack(logTag);
                        fragmentTransaction.commit();
                    }
                } else {
                    // After a saved remark the record is fetched again, so the screen shows the
                    // new data, and the fetch clears needsRefetch.
                    new getVisitorTask(getVisitorAction, token, passedVisitorId).execute();
                }
            }
        });
    }

    /**
     * Collects a reason of up to 100 characters and cancels the visit. It shares the
     * dialog_prompt_two_btn layout with the reject and remark dialogs, only changing the title and
     * labels.
     */
    public void showCancelInvitationDialog() {
        LayoutInflater li = LayoutInflater.from(getActivity());
        View promptsView = li.inflate(R.layout.dialog_prompt_two_btn, null);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setCancelable(false);

        LinearLayout llRoot = (LinearLayout) promptsView.findViewById(R.id.ll_visitor_pass);

        Button btnCancel = (Button) promptsView.findViewById(R.id.btn_check_in_cancel);
        Button btnAccept = (Button) promptsView.findViewById(R.id.btn_check_in1);
        final EditText inputRemark = (EditText) promptsView.findViewById(R.id.edt_txt_dialog);
        // LengthFilter(100) stops input beyond 100 characters, so the reason sent never exceeds
        // 100 characters.
        inputRemark.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        final TextView textViewTitle = (TextView) promptsView.findViewById(R.id.tv_title_dialog);
        final ImageView close = (ImageView) promptsView.findViewById(R.id.img_exit2);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            llRoot.setBackgroundResource(R.drawable.common_dialog);
            btnAccept.setBackgroundResource(R.drawable.common_dialog_button_left);
            btnCancel.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        try {
            btnAccept.setText(getResources().getString(R.string.txt_action_yes));
            btnCancel.setText(getResources().getString(R.string.txt_action_cancel));
            textViewTitle.setText(getResources().getString(R.string.txt_reason_cancel_invitation));
        } catch (Exception e) {
            Log.e(logTag, "" + e.getMessage());
        }


        dialog = alertDialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();
        dialog.setCanceledOnTouchOutside(false);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only close the dialog once the request has been sent
                Boolean unitCount = false;

                // The text is not trimmed, so a reason made only of spaces passes the emptiness
                // check and is sent.
                reasonText = String.valueOf(inputRemark.getText());

                if (TextUtils.isEmpty(reasonText)) {
                    inputRemark.setError(getString(R.string.error_field_required));
                } else {
                    String message;

                    if (CommonUtilities.isNetworkAvailable(getActivity())) {
                        if (CommonUtilities.isHostReachable()) {
                            // The keyboard is hidden before the request so it does not stay open
                            // over the progress dialog.
                            hideKeyboard(view);
                            cancelVisitor();
                            unitCount = true;
                        } else {
                            CommonUtilities.dismissProgressDialog();
                            message = getResources().getString(R.string.lost_connection_to_host);
                            CommonUtilities.showMessageDialog(getActivity(), message, false);
                        }
                    } else {
                        message = getResources().getString(R.string.no_internet_connection);
                        CommonUtilities.showMessageDialog(getActivity(), message, false);
                    }
                }

                if (unitCount) {
                    dialog.dismiss();
                }

            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Collects a reason and sends REJECT_VISITOR through rejectVisitor. It is used by the host
     * reject button and by the send button when that button carries the cancel-visitation label.
     */
    public void showCancelVisitationDialog() {
        LayoutInflater li = LayoutInflater.from(getActivity());
        View promptsView = li.inflate(R.layout.dialog_prompt_two_btn, null);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setCancelable(false);

        LinearLayout llRoot = (LinearLayout) promptsView.findViewById(R.id.ll_visitor_pass);

        Button btnCancel = (Button) promptsView.findViewById(R.id.btn_check_in_cancel);
        Button btnAccept = (Button) promptsView.findViewById(R.id.btn_check_in1);
        final EditText inputRemark = (EditText) promptsView.findViewById(R.id.edt_txt_dialog);
        inputRemark.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        final TextView textViewTitle = (TextView) promptsView.findViewById(R.id.tv_title_dialog);
        final ImageView close = (ImageView) promptsView.findViewById(R.id.img_exit2);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            llRoot.setBackgroundResource(R.drawable.common_dialog);
            btnAccept.setBackgroundResource(R.drawable.common_dialog_button_left);
            btnCancel.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        try {
            btnAccept.setText(getResources().getString(R.string.txt_action_yes));
            btnCancel.setText(getResources().getString(R.string.txt_action_cancel));
            textViewTitle.setText(getResources().getString(R.string.txt_reason_cancel_visitation));
            // For approved visits the title depends on the form type. For pending visits this
            // block changes the screen's invitation action row, not the dialog, showing it for
            // PRE-REG and hiding it for INVITE or WALK-IN.
            switch (visitStatus) {
                case "A":
                    invitationActionLayout.setVisibility(View.VISIBLE);
                    if (regFormType.equals("PRE-REG")) {
                        textViewTitle.setText(getResources().getString(R.string.txt_reason_cancel_visitation));
                    } else if (regFormType.equals("INVITE") || regFormType.equals("WALK-IN")) {
                        textViewTitle.setText(getResources().getString(R.string.txt_reason_cancel_invitation));
                    }
                    break;
                case "P":
                    if (regFormType.equals("PRE-REG")) {
                        invitationActionLayout.setVisibility(View.VISIBLE);
                    } else if (regFormType.equals("INVITE") || regFormType.equals("WALK-IN")) {
                        invitationActionLayout.setVisibility(View.GONE);
                    }
                    break;
            }
        } catch (Exception e) {
            Log.e(logTag, "" + e.getMessage());
        }


        dialog = alertDialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();
        dialog.setCanceledOnTouchOutside(false);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only close the dialog once the request has been sent
                Boolean unitCount = false;

                reasonText = String.valueOf(inputRemark.getText());

                if (TextUtils.isEmpty(reasonText)) {
                    inputRemark.setError(getString(R.string.error_field_required));
                } else {
                    String message;

                    if (CommonUtilities.isNetworkAvailable(getActivity())) {
                        if (CommonUtilities.isHostReachable()) {
                            // Unlike the cancel-invitation dialog, this path does not hide the
                            // keyboard before sending.
                            rejectVisitor();
                            unitCount = true;
                        } else {
                            CommonUtilities.dismissProgressDialog();
                            message = getResources().getString(R.string.lost_connection_to_host);
                            CommonUtilities.showMessageDialog(getActivity(), message, false);
                        }
                    } else {
                        message = getResources().getString(R.string.no_internet_connection);
                        CommonUtilities.showMessageDialog(getActivity(), message, false);
                    }
                }

                if (unitCount) {
                    dialog.dismiss();
                }

            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Posts createRegularVisitLog for an approved regular visit. It shows no progress dialog of
     * its own, and its onPostExecute only dismisses whichever progress dialog is open.
     */
    private class createRegularVisitLog extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String visitorId;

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
        protected Void doInBackground(Void... arg0) {
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iVisitorId", visitorId);

            responseMap = webService.sendRequest(requestParams);
            isSuccess2 = Boolean.parseBoolean(responseMap.get("success").toString());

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
     * Adds the visitor to the favourite list, sending type as sType. Only a success is reported,
     * through showSuccessDialog, and a failure is just logged.
     */
    public class AddMyFavouriteListTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String type;
        private final String visitorId;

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
        protected Void doInBackground(Void... arg0) {
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sType", type);
            requestParams.put("iVisitorId", visitorId);

            responseMap = webService.sendRequest(requestParams);
            isSuccess2 = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            if (!isSuccess2) {
                Log.e(logTag, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            if (isSuccess2) {
                showSuccessDialog();
            }
        }
    }

    /**
     * Confirms the favourite was added, with the visitor name replacing "[visitor_name]" in the
     * message. It is stored in the shared dialog field, and its OK button only dismisses it.
     */
    private void showSuccessDialog() {
        LayoutInflater li = LayoutInflater.from(getActivity());
        View promptsView = li.inflate(R.layout.dialog_action_success, null);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setCancelable(false);

        final LinearLayout llRoot = (LinearLayout) promptsView.findViewById(R.id.layout_root);

        Button btnOK = (Button) promptsView.findViewById(R.id.btn_ok);
        TextView textViewMessage = (TextView) promptsView.findViewById(R.id.tv_msg);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            llRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOK.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            String message = getResources().getString(R.string.txt_add_fav_success_msg);
            message = message.replace("[visitor_name]", visitorName);
            textViewMessage.setText(message);
        } catch (Exception e) {
            Log.e(logTag, "" + e.getMessage());
        }


        dialog = alertDialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * The parameters hide the fields of the same name. Here fragmentFrom is the favourite type
     * sent as sType, not the navigation source, and the caller passes "VISITOR".
     */
    public void addToFavourites(String fragmentFrom, String passedVisitorId) {
        String message;

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new AddMyFavouriteListTask(addMyFavouriteListAction, token, fragmentFrom, passedVisitorId).execute();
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
     * Reuses the capture-option layout as a menu. Two buttons are relabelled to remark and
     * favourite visitor, and the third is relabelled to footage but hidden.
     */
    private void showCaptureDialog() {

        LayoutInflater li = LayoutInflater.from(getActivity());
        View promptsView = li.inflate(R.layout.dialog_capture_image_option, null);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setCancelable(true);

        Button btnRemark = (Button) promptsView.findViewById(R.id.btn_Ic);
        Button btnFootage = (Button) promptsView.findViewById(R.id.btn_license);
        Button btnFavourites = (Button) promptsView.findViewById(R.id.btn_passport);
        LinearLayout llRoot = (LinearLayout) promptsView.findViewById(R.id.layout_root);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            llRoot.setBackgroundResource(R.drawable.common_dialog);
        }

        try {
            btnRemark.setAllCaps(true);
            btnFavourites.setAllCaps(true);
            btnFavourites.setAllCaps(true);
            btnRemark.setText(getActivity().getResources().getString(R.string.txt_remark));
            btnFavourites.setText(getActivity().getResources().getString(R.string.txt_fav_visitor));
            btnFootage.setText(getActivity().getResources().getString(R.string.txt_cctv_footage));
            btnFootage.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }


        dialog = alertDialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        btnRemark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu is dismissed before the next dialog opens, because that dialog replaces
                // the shared dialog field.
                dialog.dismiss();
                showRemarkDialog();
            }
        });

        btnFavourites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                showFavContactDialog();
            }
        });
    }

    /**
     * Offers two ways to save the visitor as a favourite contact: add a new entry through
     * addToFavourites, or open the update-existing screen.
     */
    private void showFavContactDialog() {
        LayoutInflater li = LayoutInflater.from(getActivity());
        View promptsView = li.inflate(R.layout.dialog_add_fav_contact_option, null);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setCancelable(true);

        Button btnAddNew = (Button) promptsView.findViewById(R.id.btn_add_new);
        Button btnUpdateExisting = (Button) promptsView.findViewById(R.id.btn_update_existing);
        LinearLayout llRoot = (LinearLayout) promptsView.findViewById(R.id.ll_root);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            llRoot.setBackgroundResource(R.drawable.common_dialog);
            btnUpdateExisting.setBackgroundResource(R.drawable.common_dialog_button_white);
        }

        favContactDialog = alertDialogBuilder.create();
        favContactDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        favContactDialog.setCanceledOnTouchOutside(true);
        favContactDialog.show();

        btnAddNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addToFavourites("VISITOR", passedVisitorId);
                favContactDialog.dismiss();
            }
        });

        btnUpdateExisting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The update screen is added over this hidden fragment with a back-stack entry, so
                // going back returns to this profile as it was, without a refetch.
                Fragment frag = new FavouriteVisitorUpdateExistingFragment();

                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "VISITOR");
                bundle.putString("visitorId", passedVisitorId);
                frag.setArguments(bundle);

                android.support.v4.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.hide(ResidentVisitorProfileFragment.this);
                fragmentTransaction.add(R.id.frame_container, frag);
                fragmentTransaction.addToBackStack(logTag);
                fragmentTransaction.commit();

                favContactDialog.dismiss();
            }
        });
    }

    /**
     * Asks for a remark and saves it through saveRemark. The button roles are swapped against the
     * layout ids: btnCancel is labelled Save and saves, while btnAccept is labelled Cancel and
     * only dismisses.
     */
    private void showRemarkDialog() {
        LayoutInflater li = LayoutInflater.from(getActivity());
        View promptsView = li.inflate(R.layout.dialog_prompt_two_btn, null);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setCancelable(false);

        LinearLayout llRoot = (LinearLayout) promptsView.findViewById(R.id.ll_visitor_pass);

        Button btnCancel = (Button) promptsView.findViewById(R.id.btn_check_in_cancel);
        Button btnAccept = (Button) promptsView.findViewById(R.id.btn_check_in1);
        final EditText inputRemark = (EditText) promptsView.findViewById(R.id.edt_txt_dialog);
        inputRemark.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        final TextView textViewTitle = (TextView) promptsView.findViewById(R.id.tv_title_dialog);
        final ImageView close = (ImageView) promptsView.findViewById(R.id.img_exit2);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            llRoot.setBackgroundResource(R.drawable.common_dialog);
            btnAccept.setBackgroundResource(R.drawable.common_dialog_button_left);
            btnCancel.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        try {
            textViewTitle.setGravity(Gravity.CENTER);
            btnCancel.setText(getResources().getString(R.string.txt_save));
            btnAccept.setText(getResources().getString(R.string.txt_action_cancel));
            // Html.fromHtml renders the upper-cased remark label in bold, followed by the
            // description on the next line.
            textViewTitle.setText(Html.fromHtml("<b>" + getActivity().getResources().getString(
                    R.string.txt_remark).toUpperCase() + "</b><br/>" + getActivity().getResources().getString(
                    R.string.txt_add_remark_description) + "<br/>"));
        } catch (Exception e) {
            Log.e(logTag, "" + e.getMessage());
        }


        dialog = alertDialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();
        dialog.setCanceledOnTouchOutside(false);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The remark is trimmed first, so input made only of spaces counts as empty and
                // shows the required-field error instead of being saved.
                remarkText = String.valueOf(inputRemark.getText()).trim();

                if (TextUtils.isEmpty(remarkText)) {
                    inputRemark.setError(getString(R.string.error_field_required));
                } else {
                    dialog.dismiss();
                    saveRemark();
                }

            }
        });

        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Sends the remark under the addVisitorPersonalNotes action, using the fetched visitorId,
     * after the same network and host checks as the other requests.
     */
    private void saveRemark() {
        String message;

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new addRemarkTask(addVisitorPersonalNotesAction, token, visitorId, remarkText).execute();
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
     * Posts a remark as sNotes. On success it sets needsRefetch before showing the saved message,
     * so tapping OK reloads this profile instead of leaving it.
     */
    private class addRemarkTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String visitorId;
        private final String notes;

        addRemarkTask(String action, String token, String visitorId, String notes) {
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
            this.notes = notes;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iVisitorId", visitorId);
            requestParams.put("sNotes", notes);

            responseMap = webService.sendRequest(requestParams);
            isSuccess2 = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            if (isSuccess2) {
                needsRefetch = true;
                toastMessage = getActivity().getResources().getString(R.string.txt_remark_saved);
                showCommonDialog(getActivity(), toastMessage, false);
            } else {
                showCommonDialog(getActivity(), getActivity().getResources().getString(R.string.error_retry), false);
            }
        }
    }

    /**
     * Handles request code 100 for the phone permissions. The call goes ahead only if every
     * requested permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 100) {
            boolean allowed = false;
            // The loop stops at the first denial, so [GRANTED, DENIED] gives false. An empty
            // result array, as happens when the request is interrupted, leaves allowed false.
            for (int res : grantResults) {
                allowed = (res == PackageManager.PERMISSION_GRANTED);

                if (!allowed) {
                    break;
                }
            }
            if (allowed) {
                dialPhone(residentMobile);

            } else {
                // When neither ActivityCompat.shouldShowRequestPermissionRationale check passes for CALL_PHONE and READ_PHONE_STATE, only a
                // toast is shown. Otherwise an explanation dialog offers to ask again.
                if (!android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), "android.permission.CALL_PHONE")
                        && !android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), "android.permission.READ_PHONE_STATE")) {
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
                } else {
                    AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
                    TextView custom = new TextView(getActivity());
                    custom.setText(getResources().getString(R.string.txt_allow_ineighbour_access_contacts));
                    custom.setTextColor(getResources().getColor(R.color.common_text_color));
                    custom.setTypeface(null, Typeface.BOLD);
                    custom.setTextSize(18);
                    custom.setPadding(60, 50, 0, 0);
                    build.setCustomTitle(custom);
                    build.setMessage("Allow Residio make call and get contacts.");
                    build.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // The second request asks only for CALL_PHONE under code 100, so its
                            // result comes back to this same method.
                            requestPermissions(new String[]{"android.permission.CALL_PHONE"}, 100);
                        }
                    });
                    build.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    build.show();
                }
            }
        }
    }

    /**
     * Request code 101 is the only one handled here. Other results, including the share chooser's
     * code 1, are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 101 returns here. The call is placed only if the ContextCompat.checkSelfPermission check for permissions[0],
        // CALL_PHONE, returns PERMISSION_GRANTED.
        if (requestCode == 101) {

            if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), permissions[0])
                    == PackageManager.PERMISSION_GRANTED) {
                dialPhone(residentMobile);
            }
        }
    }

    /**
     * Builds a "tel:" URI from the number, for example "12345" gives tel:12345, and starts
     * ACTION_CALL through a chooser. It then sets phoneCallStarted so other code can tell a call
     * was started.
     */
    private void dialPhone(String number) {
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        Intent chooser = Intent.createChooser(callIntent, getActivity().getResources().getString(R.string.txt_action_no_app));
        startActivity(chooser);
        CommonUtilities.phoneCallStarted = true;
    }

    /**
     * Closes the soft keyboard attached to the window of the given view.
     */
    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Posts the edited personal notes. On success it hides the notes layouts and the keyboard,
     * shows the saved text, and sets hasChanged. A failure leaves the screen unchanged and shows
     * nothing.
     */
    private class addPersonalNotes extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String visitorId;
        private final String notes;

        addPersonalNotes(String action, String token, String visitorId, String notes) {
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
            this.notes = notes;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iVisitorId", visitorId);
            requestParams.put("sNotes", notes);

            responseMap = webService.sendRequest(requestParams);
            isSuccess2 = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            if (isSuccess2) {
                personalNotesEditLayout.setVisibility(View.GONE);
                personalNotesLayout.setVisibility(View.GONE);

                // getCurrentFocus may return null when no view has focus, and the keyboard is only
                // hidden when a focused view exists.
                View view = getActivity().getCurrentFocus();

                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                notesText.setText(personalNotes);
                hasChanged = true;
            }
        }
    }

    // Pops the back stack back to the entry at the given index.
    private void popBackStackTo(int index) {
        android.support.v4.app.FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            // POP_BACK_STACK_INCLUSIVE also removes the entry at the given index, so index 0
            // empties the whole stack. With no entries, nothing is popped.
            fm.popBackStack(fm.getBackStackEntryAt(index).getId(), android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

}
