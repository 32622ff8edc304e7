/*
 * Runs the security guard's walk-in registration step: the guard picks drive-in or walk-in, types
 * a car plate or an ID number, and the fragment looks up that visitor's previous visit on the
 * server before moving on to RegisterWalkInVisitorNew2. When the account setting for available
 * passes is "Y", a visitor-pass request runs first, and its onPostExecute starts the
 * previous-visit lookup, so the two tasks run one after the other. Both tasks share the
 * requestParams, responseMap, success and dataArray fields. When opened from a QR scan fragment,
 * the arguments prefill the form and are forwarded in the next fragment's bundle.
 */
package com.ixririx.pruksa.fragment.Security;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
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
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.fragment.ScanQRcodeFragment;
import com.ixririx.pruksa.fragment.ScanQRcodeFragment2;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment state falls into three groups: view references bound in initViews, visitor and visit
 * values copied from arguments on the QR path, and results written by the two AsyncTasks and read
 * back on the main thread in their onPostExecute.
 */
public class RegisterWalkInVisitorNew1 extends Fragment {

    private Button nextButton;
    private TextView titleText;
    private ImageButton backButton;
    private LinearLayout registrationLayout;
    private LinearLayout driveInLayout;
    private LinearLayout walkInLayout;
    private ImageView driveInIcon;
    private ImageView walkInIcon;
    private TextView driveInLabel;
    private TextView walkInLabel;
    /**
     * Only one of carPlateLayout and idNoLayout is visible at a time; the toggle listener and the
     * QR prefill in loadVisitorArgs always switch the pair together.
     */
    private TextInputLayout carPlateLayout;
    private TextInputLayout idNoLayout;
    private EditText carPlateInput;
    private EditText idNoInput;

    /**
     * Set only by loadVisitorArgs, which runs only when fragmentFromRoot names a QR scan fragment;
     * on other paths they stay null and are not put in the next fragment's bundle.
     */
    String visitorId, visitorName, visitorGender, visitorPhoto, visitorIdPhoto,
            visitorMobile, visitorIdType, visitorToken, visitorExtraField;
    /**
     * drivingLicenseId and vehicleNo first come from the arguments, then submitInput overwrites
     * them with the text of the two input fields; withVehicle is only ever read from the
     * arguments.
     */
    private String drivingLicenseId, withVehicle, vehicleNo;

    /**
     * Resident identifiers from the QR arguments, forwarded as qrResidentId and qrUnitId.
     */
    String residentId, blockStreetId, unitId;

    /**
     * Of these visit values, only visitPurpose, totalVisitor and visitPass are forwarded to the
     * next fragment.
     */
    String visitType, totalVisitor, visitPurpose, visitStatus, visitPass, visitDate, visitTime, departDate, departTime,
            checkIn, checkOut, checkInDuration, blacklisted, recurring;

    /**
     * Read once from the session in onCreate; token is sent as sToken with each request.
     */
    String userId, companyName, condoId, companyId, token;
    /**
     * Boxed flag written by whichever task last ran doInBackground and read by that task's
     * onPostExecute.
     */
    Boolean success;

    SessionManager sessionManager;
    AccountSettingManager accountSettingManager;

    //pop up dialog box
    private AlertDialog dialog, successDialog;

    /*** Request parameters shared by both web service tasks ***/
    RequestParams requestParams = new RequestParams();
    /**
     * Holds the most recent response of either task; GetVisitorPassTask.onPostExecute reads its
     * "error" entry again after doInBackground has finished.
     */
    HashMap<String, Object> responseMap;

    /**
     * Parsed "data" array of the latest response, reused by both tasks.
     */
    JSONArray dataArray;

    /**
     * The two flags are kept opposite; drive-in is the default. submitInput and GetVisitorPassTask
     * branch on the pair, and if neither combination matches, no lookup is started.
     */
    private boolean driveInSelected = true;
    private boolean walkInSelected = false;

    /**
     * Results of the previous-visit lookup. They start empty and are reset at the start of each
     * lookup.
     */
    private String result = "";
    private String visitJson = "";
    /**
     * visitorInfo and visitationInfo are kept as raw JSON strings and forwarded unparsed as
     * visitor_info and visitation_info.
     */
    private String visitorInfo = "";
    private String visitationInfo = "";

    /**
     * Sent as sAction for the previous-visit lookup.
     */
    private String previousVisitAction = "getVisitorPreviousVisit2";

    /**
     * Visitor name from Visitor_Info, substituted for the [visitor_name] placeholder in the
     * checked-in and blacklisted dialogs; set to null before each lookup.
     */
    private String previewVisitorName;

    /**
     * Scratch values for the pass row being parsed; each row is also copied into its own map.
     */
    private String visitId, visitorPassCode, parkingLot;

    /**
     * Start empty and are replaced by RESIDENT_NAME and RESIDENT_UNIT_NO on the QR path; forwarded
     * as ownerName and qrUnitNo.
     */
    private String ownerNameText = "", unitNoText = "";

    /**
     * Sent as sAction for the visitor-pass request.
     */
    private String visitorPassAction = "getCompanyVisitorPass";
    /**
     * Filled by GetVisitorPassTask, which starts a new list for each lookup.
     */
    ArrayList<HashMap<String, Object>> visitorPassList = new ArrayList<>();
    /**
     * Map for the current pass row; a new one is created per row, so each list entry is distinct.
     */
    HashMap<String, Object> visitorPassMap;

    Fragment scanQrFragment = new ScanQRcodeFragment2();
    /**
     * Set from the FRAGMENT_FROM_ROOT argument in onCreate. It decides whether the form is
     * prefilled, whether the back button shows the action bar, and which extra keys go into the
     * next fragment's bundle. The empty default keeps the equals checks working when the fragment
     * has no arguments.
     */
    private String fragmentFromRoot = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Views must be bound by initViews before setListeners and loadVisitorArgs run, because
        // both write to those views.
        View rootView = inflater.inflate(R.layout.fragment_reg_walkin_visitor_new1, container, false);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

        initViews(rootView);
        setListeners();

        // onCreate has already run, so fragmentFromRoot holds the argument value here.
        if (fragmentFromRoot.equals("ScanQRcodeFragment") || fragmentFromRoot.equals("ScanQRcodeFragment2")) {
            loadVisitorArgs();
            // Records a static tag on the host activity for the QR path.
            SecurityHomeActivityBM.currentFragmentTag = "ScanQrcodeFragment";
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onCreate runs before onCreateView, so the session values and fragmentFromRoot are ready
        // when the view is built.
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());

        HashMap<String, String> users = sessionManager.getUserDetails();

        token = users.get("token");
        userId = users.get("userid");
        companyId = users.get("companyid");
        condoId = users.get("condoid");
        companyName = users.get("companyname");

        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());

        Bundle bundle = getArguments();
        if (bundle != null) {
            fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
            Log.d("RegisterWalkInVisitorNew1", "bundle: " + bundle);
        }

    }

    /**
     * Copies the visitor, resident and visit values from the arguments, then puts the form in the
     * matching mode. With WITHVEHICLE "Y" and VEHICLE_NO "ABC1", the car plate field gets "ABC1"
     * and drive-in stays selected.
     */
    private void loadVisitorArgs() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            visitorId = bundle.getString("VISITOR_ID");
            visitorName = bundle.getString("VISITOR_NAME");
            visitorGender = bundle.getString("VISITOR_GENDER");
            visitorPhoto = bundle.getString("VISITOR_PHOTO");
            visitorIdPhoto = bundle.getString("VISITOR_IDENTITY_PHOTO");
            visitorMobile = bundle.getString("VISITOR_MOBILE");
            visitorIdType = bundle.getString("VISITOR_ID_TYPE");
            drivingLicenseId = bundle.getString("VISITOR_ID_LICENSE");
            withVehicle = bundle.getString("WITHVEHICLE");
            vehicleNo = bundle.getString("VEHICLE_NO");
            Log.d("RegisterWalkInVisitorNew1", "vehicalNo"+vehicleNo);
            visitorToken = bundle.getString("VISITOR_TOKEN");
            visitorExtraField = bundle.getString("VISITOR_EXTRA_FIELD");


            residentId = bundle.getString("RESIDENT_ID");
            ownerNameText = bundle.getString("RESIDENT_NAME");
            blockStreetId = bundle.getString("RESIDENT_BLOCKSTREET_ID");
            unitId = bundle.getString("RESIDENT_UNIT_ID");
            unitNoText = bundle.getString("RESIDENT_UNIT_NO");

            visitType = bundle.getString("VISIT_TYPE");
            totalVisitor = bundle.getString("TOTAL_VISITOR");
            visitPurpose = bundle.getString("VISIT_PURPOSE");
            visitStatus = bundle.getString("VISIT_STATUS");
            visitPass = bundle.getString("VISIT_PASS");
            visitDate = bundle.getString("VISIT_DATE");
            visitTime = bundle.getString("VISIT_TIME");
            departDate = bundle.getString("DEPART_DATE");
            departTime = bundle.getString("DEPART_TIME");
            checkIn = bundle.getString("CHECK_IN");
            checkOut = bundle.getString("CHECK_OUT");
            checkInDuration = bundle.getString("CHECK_IN_DURATION");
            blacklisted = bundle.getString("BLACKLISTED");
            recurring = bundle.getString("RECURRING");

            // The literal string "null" counts as missing. In the else-if, && binds tighter than
            // ||, so walk-in mode is chosen when (licence is non-empty, vehicle is empty and
            // licence is not "null") or (withVehicle is "N" and licence equals "null"). Example:
            // withVehicle "N", licence "A1", vehicle "" matches the first group, so the ID field
            // gets "A1".
            if (withVehicle.equals("Y") &&
                    !TextUtils.isEmpty(vehicleNo) && !vehicleNo.equalsIgnoreCase("null")) {

                carPlateInput.setText(vehicleNo);

            } else if (!TextUtils.isEmpty(drivingLicenseId) && TextUtils.isEmpty(vehicleNo) && !drivingLicenseId.equalsIgnoreCase("null") || withVehicle.equals("N") && drivingLicenseId.equalsIgnoreCase("null")) {

                // switch the form to walk-in mode
                idNoInput.setText(drivingLicenseId);
                // Same icons and colours the walk-in toggle sets, so the screen looks as if
                // walk-in had been tapped.
                driveInIcon.setImageResource(R.drawable.icn_register_car_white);
                driveInLabel.setTextColor(Color.parseColor("#999999"));
                walkInIcon.setImageResource(R.drawable.icn_register_walkin_blue);
                walkInLabel.setTextColor(Color.parseColor("#ffffff"));

                carPlateLayout.setVisibility(View.GONE);
                idNoLayout.setVisibility(View.VISIBLE);
                carPlateInput.setText("");

                // The flags must match the visible field so that submitInput validates and sends
                // the ID number rather than the plate.
                driveInSelected = false;
                walkInSelected = true;

            }

        }
        // Logged whether or not arguments exist, so a null bundle also appears in the log.
        Log.d("RegisterWalkInVisitorNew1", "what bundle: " + bundle);

    }

    /**
     * Each branch sets both icons and both labels, shows one input, and clears the hidden one.
     * When submitInput later reads both fields, the unselected one is therefore empty.
     */
    private View.OnClickListener toggleClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ll_drivein:
                    driveInIcon.setImageResource(R.drawable.icn_register_car_blue);
                    driveInLabel.setTextColor(Color.parseColor("#ffffff"));
                    walkInIcon.setImageResource(R.drawable.icn_register_walkin_white);
                    walkInLabel.setTextColor(Color.parseColor("#999999"));

                    carPlateLayout.setVisibility(View.VISIBLE);
                    idNoLayout.setVisibility(View.GONE);
                    idNoInput.setText("");

                    driveInSelected = true;
                    walkInSelected = false;
                    break;
                case R.id.ll_walkin:
                    driveInIcon.setImageResource(R.drawable.icn_register_car_white);
                    driveInLabel.setTextColor(Color.parseColor("#999999"));
                    walkInIcon.setImageResource(R.drawable.icn_register_walkin_blue);
                    walkInLabel.setTextColor(Color.parseColor("#ffffff"));

                    carPlateLayout.setVisibility(View.GONE);
                    idNoLayout.setVisibility(View.VISIBLE);
                    carPlateInput.setText("");

                    driveInSelected = false;
                    walkInSelected = true;
                    break;
            }
        }
    };

    /**
     * Shown when the lookup result is BLACKLISTED. The message is a bold title plus a body whose
     * [visitor_name] placeholder is replaced with previewVisitorName.
     */
    private void showBlacklistedDialog() {

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        View dialogView = inflater.inflate(R.layout.dialog_common, null);

        AlertDialog.Builder alertDialogBuilder;
        alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setCancelable(false);

        Button okButton = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView titleTextView = (TextView) dialogView.findViewById(R.id.tv_msg);
        ImageView imagView = (ImageView) dialogView.findViewById(R.id.img_icon);
        LinearLayout linearLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);

        try {
            imagView.setImageResource(R.drawable.icon_alert);
            // If previewVisitorName is null, String.replace throws; the catch logs it and the icon
            // set just before stays, while the message keeps the layout's text.
            titleTextView.setText(Html.fromHtml("<b>"+getResources().getString(R.string.txt_visitor_blacklisted)+"</b>"+"<br/><br/>"+getResources().getString(R.string.txt_visitor_blacklisted_msg).replace("[visitor_name]", previewVisitorName)));

        } catch (Exception ex) {
            Log.e("RegisterWalkInVisitorNew1", ""+ex.getMessage());
        }

        // On Lollipop and later the layout and button get the common dialog drawables; on older
        // devices they keep the layout's own backgrounds.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            linearLayout.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        dialog = alertDialogBuilder.create();
        // A transparent window background lets the layout's background replace the default dialog
        // frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // Dismisses through the shared dialog field, which refers to the most recently created
        // blacklisted or checked-in dialog.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Same build as showBlacklistedDialog but with the checked-in strings; used when the lookup
     * result is CHECKED_IN.
     */
    private void showCheckedInDialog() {

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        View dialogView = inflater.inflate(R.layout.dialog_common, null);

        AlertDialog.Builder alertDialogBuilder;
        alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setCancelable(false);

        Button okButton = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView titleTextView = (TextView) dialogView.findViewById(R.id.tv_msg);
        ImageView imagView = (ImageView) dialogView.findViewById(R.id.img_icon);
        LinearLayout linearLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);

        try {
            imagView.setImageResource(R.drawable.icon_alert);
            // A null previewVisitorName makes replace throw here too, which the catch only logs.
            titleTextView.setText(Html.fromHtml("<b>"+getResources().getString(R.string.txt_visitor_checkedin)+"</b>"+"<br/><br/>"+getResources().getString(R.string.txt_visitor_checked_in_msg).replace("[visitor_name]", previewVisitorName)));

        } catch (Exception ex) {
            Log.e("RegisterWalkInVisitorNew1", ""+ex.getMessage());
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            linearLayout.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        dialog = alertDialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Starts the previous-visit lookup only when the network is available and the host is
     * reachable. Otherwise it closes any progress dialog and shows the matching connection
     * message. idNoOrCarPlate and withVehicle are passed to the task and later forwarded to
     * RegisterWalkInVisitorNew2.
     */
    public void fetchPreviousVisit(String idNoOrCarPlate, String withVehicle) {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {

                // call asynctask
                GetVisitorPreviousVisitTask2 getVisitorPreviousVisitTask2 = new GetVisitorPreviousVisitTask2(previousVisitAction, token, idNoOrCarPlate, withVehicle);
                getVisitorPreviousVisitTask2.execute();

                // Cleared each time a request is actually started.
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
     * Binds every view used by the listeners and by loadVisitorArgs; it must run first.
     */
    public void initViews(View rootView) {

        nextButton = (Button) rootView.findViewById(R.id.btn_next);
        titleText = (TextView) rootView.findViewById(R.id.tv_walkin_fragment_name);
        backButton = (ImageButton) rootView.findViewById(R.id.img_navigate_back);
        registrationLayout = (LinearLayout) rootView.findViewById(R.id.ll_registration);
        driveInLayout = (LinearLayout) rootView.findViewById(R.id.ll_drivein);
        walkInLayout = (LinearLayout) rootView.findViewById(R.id.ll_walkin);
        driveInIcon = (ImageView) rootView.findViewById(R.id.iv_drivein);
        walkInIcon = (ImageView) rootView.findViewById(R.id.iv_walkin);
        driveInLabel = (TextView) rootView.findViewById(R.id.tv_drivein);
        walkInLabel = (TextView) rootView.findViewById(R.id.tv_walkin);
        carPlateLayout = (TextInputLayout) rootView.findViewById(R.id.input_layout_car_plate);
        idNoLayout = (TextInputLayout) rootView.findViewById(R.id.input_layout_id_no);
        carPlateInput = (EditText) rootView.findViewById(R.id.edt_car_plate_no);
        idNoInput = (EditText) rootView.findViewById(R.id.edt_id_no);

        // Letters typed into the plate field are uppercased as they are entered, so the plate
        // keyword is sent in capitals.
        carPlateInput.setFilters(new InputFilter[] {new InputFilter.AllCaps()});

        titleText.setText(getResources().getString(R.string.txt_walk_in_registration));

    }

    /**
     * Shown with the update-required text when a task's onPostExecute throws. OK hides this
     * fragment and adds UpdateDetailsFragment on the back stack, so going back returns to this
     * form.
     */
    public void showSuccessDialog(String strMessage) {

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        View dialogView = inflater.inflate(R.layout.dialog_action_success, null);
        AlertDialog.Builder alertDialogBuilder;
        alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setCancelable(false);

        ImageView imageView = (ImageView) dialogView.findViewById(R.id.img_photo);
        Button okButton = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView textView = (TextView) dialogView.findViewById(R.id.tv_msg);
        LinearLayout linearLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            linearLayout.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        imageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icon_alert));

        successDialog = alertDialogBuilder.create();
        successDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        successDialog.show();

        // The text is set after show(); the dialog's view is live, so the change still appears.
        textView.setText(strMessage);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                successDialog.dismiss();

                Fragment fragment = new UpdateDetailsFragment();

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.hide(RegisterWalkInVisitorNew1.this);
                fragmentTransaction.add(R.id.frame_container, fragment);
                fragmentTransaction.addToBackStack("RegisterWalkInVisitorNew1");
                fragmentTransaction.commit();
            }
        });

    }

    /**
     * Uses the window token of the given view, so any view in this window can be passed.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Same connectivity checks as fetchPreviousVisit, but starts GetVisitorPassTask, whose
     * onPostExecute goes on to the previous-visit lookup.
     */
    public void fetchVisitorPass() {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {

                // call asynctask
                GetVisitorPassTask getVisitorPassTask = new GetVisitorPassTask(visitorPassAction, token);
                getVisitorPassTask.execute();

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
     * Validates the field for the selected mode, then starts the lookup chain. Example: walk-in
     * selected, ID "A1", available pass "N" leads to fetchPreviousVisit("A1", "N"); with "Y",
     * fetchVisitorPass runs first and the same lookup follows from its onPostExecute.
     */
    public void submitInput() {

        boolean cancel = false;
        View focusView = null;

        // Clears errors from a previous attempt so only the current problem is shown.
        carPlateInput.setError(null);
        idNoInput.setError(null);

        // Both fields are read whatever the mode; these values overwrite any from the arguments
        // and are later forwarded as qrInputNo and qrDrivingLicenseId.
        vehicleNo = carPlateInput.getText().toString();
        drivingLicenseId = idNoInput.getText().toString();

        if (driveInSelected && !walkInSelected) {
            if (TextUtils.isEmpty(vehicleNo)) {

                carPlateInput.setError(getString(R.string.error_field_required));
                focusView = carPlateInput;
                cancel = true;

            }

        } else if (!driveInSelected && walkInSelected) {
            if (TextUtils.isEmpty(drivingLicenseId)) {

                idNoInput.setError(getString(R.string.error_field_required));
                focusView = idNoInput;
                cancel = true;

            }

        }

        if (cancel) {

            // focusView is always set together with cancel, so it is non-null here.
            focusView.requestFocus();

        } else {

            // A null setting means the pass option was never stored; the user is asked to update
            // rather than guessing a mode.
            if (accountSettingManager.getAvailablePass() != null) {

                String strIsPassAvailable = accountSettingManager.getAvailablePass();
                if (strIsPassAvailable.equals("Y")) {
                    fetchVisitorPass();
                } else {
                    //availablePass N

                    String keyword = "";
                    // Y marks a plate lookup and N an ID lookup; the same mapping is used in
                    // GetVisitorPassTask.onPostExecute.
                    String withVehicle = "Y";

                    if (driveInSelected && !walkInSelected) {
                        keyword = vehicleNo;
                        withVehicle = "Y";
                    } else if (!driveInSelected && walkInSelected) {
                        keyword = drivingLicenseId;
                        withVehicle = "N";
                    } else {
                        // Reached only if the flags are both true or both false; nothing is sent.
                        return;
                    }

                    fetchPreviousVisit(keyword, withVehicle);
                }
            } else {
                Toast.makeText(getActivity(), "System has been updated, please perform System Update", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void setListeners() {

        driveInLayout.setOnClickListener(toggleClickListener);
        walkInLayout.setOnClickListener(toggleClickListener);

        // Hides the keyboard when the background layout itself holds focus; returning false lets
        // the touch continue as normal.
        registrationLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // onCreateView hid the action bar, so on leaving it is shown again for the listed
                // roots or when the activity's previous tag is TabVisitorFragment, and kept hidden
                // otherwise.
                if (fragmentFromRoot.equalsIgnoreCase("Checked-OutVisitor") ||
                        fragmentFromRoot.equalsIgnoreCase("Checked-InVisitor") ||
                        fragmentFromRoot.equalsIgnoreCase("Pre-RegisterVisitor") ||
                        fragmentFromRoot.equalsIgnoreCase("SecurityHomeActivityBM") ||
                        SecurityHomeActivityBM.previousFragmentTag.equals("TabVisitorFragment")) {
                    ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
                } else {
                    ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
                }

                if (fragmentFromRoot.equalsIgnoreCase("ScanQRcodeFragment")) {
                    // Calls resumeScanning on a newly created ScanQRcodeFragment instance before
                    // the pop.
                    new ScanQRcodeFragment().resumeScanning();
                }
                // Pops the top back-stack entry, returning to the screen that added this form.
                getActivity().getSupportFragmentManager().popBackStack();

            }
        });

        // Hides the keyboard when the plate field loses focus.
        carPlateInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        idNoInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // Only ACTION_DOWN of Enter submits, so one press starts one lookup; returning true
        // consumes that key event.
        idNoInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            submitInput();
                            hideKeyboard(v);
                            return true;
                    }
                }
                return false;
            }
        });

        // Same Enter handling as the ID field, so either field can submit.
        carPlateInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            submitInput();
                            hideKeyboard(v);
                            return true;
                    }
                }
                return false;
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                submitInput();

            }
        });

    }

    /**
     * Fetches the company's visitor passes into visitorPassList, which is later put in the next
     * fragment's bundle as visitorPassValue. After it finishes, it starts the previous-visit
     * lookup for the selected mode.
     */
    private class GetVisitorPassTask extends AsyncTask < Void, Void, Void > {

        WebService webService = new WebService();
        private final String action;
        private final String token;

        GetVisitorPassTask(String action, String token) {
            this.action = action;
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A progress dialog is shown here and dismissed in onPostExecute. A new list is
            // created so a list already given to an earlier bundle is not changed.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
            visitorPassList = new ArrayList<>();
        }

        @Override
        protected Void doInBackground(Void...params) {

            // Writes into the shared requestParams used by both tasks.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);

            responseMap = webService.sendRequest(requestParams);

            // Boolean.parseBoolean yields true only for "true" in any case; any other text gives
            // false.
            success = Boolean.parseBoolean(responseMap.get("success").toString());

            String responseData = "";

            Log.d("RESPONSE", String.valueOf(responseMap));

            if (success) {

                try {

                    // Each row becomes one map with id, visitorPass and parkingLot. Example:
                    // [{"id":"7","visitorPass":"P1","parkingLot":"L2"}] gives a one-entry list. A
                    // JSONException ends the loop but keeps the rows already added.
                    dataArray = new JSONArray(responseMap.get("data").toString());

                    for (int i = 0; i < dataArray.length(); i++) {

                        JSONObject json = dataArray.getJSONObject(i);

                        visitId = json.getString("id");

                        visitorPassCode = json.getString("visitorPass");

                        parkingLot = json.getString("parkingLot");


                        visitorPassMap = new HashMap<>();
                        visitorPassMap.put("id", visitId);
                        visitorPassMap.put("visitorPass", visitorPassCode);
                        visitorPassMap.put("parkingLot", parkingLot);
                        visitorPassList.add(visitorPassMap);

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("RegisterWalkInVisitorNew1", "Fail to catch json data. ");
                }

            } else {

                // The error text is only logged here; onPostExecute reads it again from
                // responseMap.
                responseData = String.valueOf(responseMap.get("error"));


                if (responseData.equals("No visitor pass")) {
                    Log.d("RegisterWalkInVisitorNew1", "Visitor pass used up");
                }
                else {

                    Log.e("RegisterWalkInVisitorNew1", "Couldn't get any data from the url");

                }



            }

            return null;
        }

        /**
         * Runs on the main thread. It always closes the progress dialog, but does further work
         * only while the fragment is attached.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();

            if (isAdded()) {
                Log.d("RegisterWalkInVisitorNew1", "status: " + success);

                try{

                    // The lookup goes ahead after a successful fetch or after the "No visitor
                    // pass" error, which leaves the list empty. Any other failure stops here.
                    if(success || String.valueOf(responseMap.get("error")).equals("No visitor pass")){

                        // Picks the keyword with the same rules as submitInput, using the values
                        // submitInput stored.
                        String keyword = "";
                        String withVehicle = "Y";

                        if (driveInSelected && !walkInSelected) {
                            keyword = vehicleNo;
                            withVehicle = "Y";
                        } else if (!driveInSelected && walkInSelected) {
                            keyword = drivingLicenseId;
                            withVehicle = "N";
                        } else {
                            return;
                        }

                        fetchPreviousVisit(keyword, withVehicle);
                    }

                }
                catch(Exception ex)
                {

                    // Any exception while continuing falls back to the update-required dialog plus
                    // a toast.
                    showSuccessDialog(getResources().getString(R.string.txt_update_required));
                    Toast.makeText(getActivity(), "Display Error Dialog Box ", Toast.LENGTH_SHORT).show();

                }

            }

        }
    }

    /**
     * Looks up the visitor's previous visit by plate or ID. keyword and withVehicleValue are fixed
     * at construction, so the values forwarded are the ones that were searched.
     */
    private class GetVisitorPreviousVisitTask2 extends AsyncTask < Void, Void, Void > {

        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String keyword;
        private final String withVehicleValue;

        GetVisitorPreviousVisitTask2(String action, String token, String keyword, String withVehicleValue) {
            this.action = action;
            this.token = token;
            this.keyword = keyword;
            this.withVehicleValue = withVehicleValue;
        }

        @Override
        protected void onPreExecute() {
            // Resetting the results first means a failed or empty response leaves empty strings
            // and a null name, not data from an earlier lookup.
            super.onPreExecute();
            result = "";
            visitJson = "";
            visitorInfo = "";
            visitationInfo = "";
            previewVisitorName = null;
        }

        @Override
        protected Void doInBackground(Void...params) {

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            // Adds sKeyword to the shared params that already carry sAction and sToken.
            requestParams.put("sKeyword", keyword);

            responseMap = webService.sendRequest(requestParams);

            // Same parsing as the pass task: only the text "true" counts as success.
            success = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            if (success) {

                try {

                    dataArray = new JSONArray(responseMap.get("data").toString());

                    // Each row overwrites result and the info strings, so the last row wins. The
                    // inner loop reads the same two keys on every pass, so its result equals a
                    // single read.
                    for (int i = 0; i < dataArray.length(); i++) {

                        JSONObject json = dataArray.getJSONObject(i);

                        // Example: a row with RESULT "ALLOW_CHECKIN" makes onPostExecute open
                        // RegisterWalkInVisitorNew2 with has_previous_data "Y".
                        result = json.getString("RESULT");

                        visitJson = json.getString("VISIT");

                        JSONObject jsonObject = new JSONObject(visitJson);

                        for (int j = 0; j < jsonObject.length(); j++) {
                            visitorInfo = jsonObject.getString("Visitor_Info");
                            visitationInfo = jsonObject.getString("Visitation_Info");

                            JSONObject visitorJson = new JSONObject(visitorInfo);

                            previewVisitorName = visitorJson.getString("name");
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("RegisterWalkInVisitorNew1", "Fail to catch json data. ");
                }

            } else {

                Log.e("RegisterWalkInVisitorNew1", "Couldn't get any data from the url");

            }

            return null;

        }

        /**
         * Acts only while the fragment is attached. On success it branches on RESULT; a value
         * other than ALLOW_CHECKIN, CHECKED_IN or BLACKLISTED does nothing. A failed lookup still
         * opens the next form, with has_previous_data "N".
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

             if (isAdded()) {
                Log.d("RegisterWalkInVisitorNew1", "status: " + success);
                Log.d("RegisterWalkInVisitorNew1", "Visitor_Info: " + visitorInfo);
                Log.d("RegisterWalkInVisitorNew1", "Visitation_Info: " + visitationInfo);

                try{

                    if(success)
                    {
                        if(result.equalsIgnoreCase("ALLOW_CHECKIN"))
                        {
                            Fragment registerWalkInVisitor2 = new RegisterWalkInVisitorNew2();
                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                            Bundle bundle = new Bundle();

                            bundle.putString("withVehicle", withVehicleValue);
                            bundle.putString("idNoOrCarPlate", keyword);
                            bundle.putString("visitor_info", visitorInfo);
                            bundle.putString("visitation_info", visitationInfo);
                            bundle.putString("has_previous_data", "Y");
                            bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                            // visitorPassList is the last list built by GetVisitorPassTask, or the
                            // initial empty list if no pass fetch has run.
                            bundle.putSerializable("visitorPassValue", visitorPassList);


                            // On the QR path the prefilled visitor, resident and visit values are
                            // added under qr-prefixed keys.
                            if (fragmentFromRoot.equals("ScanQRcodeFragment") || fragmentFromRoot.equals("ScanQRcodeFragment2")) {

                                bundle.putString("ownerName", ownerNameText);
                                bundle.putString("qrUnitNo", unitNoText);
                                bundle.putString("qrVisitPurpose", visitPurpose);
                                bundle.putString("qrTotalVisitors", totalVisitor);
                                bundle.putString("qrVisitorId", visitorId);
                                bundle.putString("qrVisitorName", visitorName);
                                bundle.putString("qrResidentId" ,residentId);
                                bundle.putString("qrUnitId" , unitId);
                                bundle.putString("qrDrivingLicenseId", drivingLicenseId);
                                bundle.putString("qrVisitorGender", visitorGender);
                                bundle.putString("qrVisitorPhoto", visitorPhoto);
                                bundle.putString("qrVisitorIdPhoto", visitorIdPhoto);
                                bundle.putString("qrVisitorMobile", visitorMobile);
                                bundle.putString("qrVisitorIdType", visitorIdType);
                                bundle.putString("qrVisitorPass", visitPass);
                                bundle.putString("qrInputNo", vehicleNo);
                                bundle.putString("qrVisitorToken", visitorToken);


                            }

                            registerWalkInVisitor2.setArguments(bundle);

                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            // Hiding instead of replacing keeps this fragment and its inputs; the
                            // back-stack entry brings it back when the next screen is popped.
                            fragmentTransaction.hide(RegisterWalkInVisitorNew1.this);
                            fragmentTransaction.add(R.id.frame_container, registerWalkInVisitor2);
                            fragmentTransaction.addToBackStack("RegisterWalkInVisitorNew1");
                            fragmentTransaction.commit();

                        }
                        else if(result.equalsIgnoreCase("CHECKED_IN"))
                        {
                            showCheckedInDialog();
                        }
                        else if(result.equalsIgnoreCase("BLACKLISTED"))
                        {
                            showBlacklistedDialog();
                        }

                    }else
                    {
                        // Not-found path: visitor_info and visitation_info are the empty strings
                        // set in onPreExecute.
                        Fragment registerWalkInVisitor2 = new RegisterWalkInVisitorNew2();
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                        Bundle bundle = new Bundle();

                        bundle.putString("withVehicle", withVehicleValue);
                        bundle.putString("idNoOrCarPlate", keyword);
                        bundle.putString("visitor_info", visitorInfo);
                        bundle.putString("visitation_info", visitationInfo);
                        bundle.putString("has_previous_data","N");
                        bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                        bundle.putSerializable("visitorPassValue", visitorPassList);


                        // This branch forwards fewer QR keys than the success branch; the gender,
                        // photo, mobile, ID-type and pass values are not included.
                        if (fragmentFromRoot.equals("ScanQRcodeFragment") || fragmentFromRoot.equals("ScanQRcodeFragment2")) {
                            bundle.putString("ownerName", ownerNameText);
                            bundle.putString("qrUnitNo", unitNoText);
                            bundle.putString("qrVisitPurpose", visitPurpose);
                            bundle.putString("qrTotalVisitors", totalVisitor);
                            bundle.putString("qrVisitorId", visitorId);
                            bundle.putString("qrVisitorName", visitorName);
                            bundle.putString("qrResidentId" ,residentId);
                            bundle.putString("qrUnitId" , unitId);
                            bundle.putString("qrDrivingLicenseId", drivingLicenseId);
                            bundle.putString("qrVisitorToken", visitorToken);
                            bundle.putString("qrInputNo",vehicleNo);


                        }

                        // Same hide-and-add navigation as the ALLOW_CHECKIN branch.
                        registerWalkInVisitor2.setArguments(bundle);

                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.hide(RegisterWalkInVisitorNew1.this);
                        fragmentTransaction.add(R.id.frame_container, registerWalkInVisitor2);
                        fragmentTransaction.addToBackStack("RegisterWalkInVisitorNew1");
                        fragmentTransaction.commit();

                    }

                }
                catch(Exception ex)
                {

                    // Any exception while building the bundle or navigating falls back to the
                    // update-required dialog plus a toast.
                    showSuccessDialog(getResources().getString(R.string.txt_update_required));
                    Toast.makeText(getActivity(), "Display Error Dialog Box ", Toast.LENGTH_SHORT).show();

                }

            }

        }
    }

}
