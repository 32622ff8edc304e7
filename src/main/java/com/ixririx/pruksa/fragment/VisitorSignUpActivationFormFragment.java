/*
 * Drives an account-activation form. It fills in name, email, mobile and occupancy from the
 * fragment arguments, collects a password, gender and optional profile photo, checks them, and
 * posts them with device and app details through an AsyncTask to the web service. On success, the
 * OK button of the result dialog routes by profile count. With one profile it saves a full login
 * session, fetches account settings with a second AsyncTask and opens the home screen picked from
 * the profile role; with several it saves a shorter session and opens the profile chooser. Both
 * tasks parse into fragment fields that their onPostExecute and the dialog later read on the UI
 * thread.
 */
package com.ixririx.pruksa.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.pruksa.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.pruksa.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.pruksa.BottomMenu.VisitorMemberHomeActivityBM;
import com.ixririx.pruksa.CCP.CountryCodePicker;
import com.ixririx.pruksa.activity.ChooseLoginProfileActivityNew;
import com.ixririx.pruksa.helper.CircleImageView;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.ExifUtils;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs arguments that carry OCCUPANCY and OWNER_MOBILE before its view is built, because
 * onCreateView and setupOccupancySpinner call string methods on both values.
 */
public class VisitorSignUpActivationFormFragment extends Fragment{

    private ImageView cameraIcon;
    private LinearLayout extraFieldLayout, activationFormLayout, scrollChildLayout;
    private ImageButton backButton, helpButton;
    private Button nextButton;
    /**
     * extraFieldInputs is read by index in step with the children of extraFieldLayout and with
     * extraFieldDefs, so all three must have the same length whenever extraFieldDefs is non-empty.
     */
    private EditText nameInput, passwordInput, confirmPasswordInput, mobileInput, emailInput, extraFieldInputs[];
    private CountryCodePicker countryCodePicker;
    private TextView titleText;
    private Spinner occupancySpinner, genderSpinner;
    SessionManager sessionManager;
    /**
     * Holds the custom dialog shown most recently. The result, upload-failure and help dialogs
     * each store themselves here, and their OK handlers dismiss whatever this field holds when
     * they are clicked.
     */
    private android.app.AlertDialog dialog;
    private CircleImageView photoImage;
    /**
     * Keyed by permission name, with true stored once that permission has been asked for.
     * takePhoto and pickPhoto use it to tell a first request apart from a later refusal that needs
     * the system settings screen.
     */
    private SharedPreferences permissionPrefs;

    /**
     * Server action names sent as sAction. GetAccountSettingTask compares its action with
     * accountSettingAction using ==, so the check passes only when this same field object is
     * handed to the task, as loadAccountSettings does.
     */
    private String activateAction = "activateResidentOwnerAcc3", extraFieldAction = "getResidentExtraField", accountSettingAction = "getAccountSetting";
    /**
     * Apart from the form values, most of these fields receive session data parsed from the
     * activation response on the background thread. The success dialog reads them afterwards on
     * the UI thread when it saves the login session and starts the next screen.
     */
    private String emptyText = "", fullName, email, mobile, gender, password, confirmPassword, ownerName, ownerEmail, ownerMobile, occupancy, token, bundleCompanyId, userId, userType = "NEIGHBOUR", companyType, profileRole,
            unitId, profileId, userName, userGender, userIdentityNo, companyId, cloudCompanyId, userPhoto, userJson, profileJson, companyJson, unitJson, propertyId, fieldId, unitName = "", userLanguage, placeholderMobile = "0000000000", appVersion, deviceVersion, deviceModel, companyLogo, companyName;
    private String occupancyOptions[] = null;
    private String genderOptions[] = null;
    /**
     * Taken from the COUNT key of the activation response. It decides routing after success: 0
     * leaves the user here, 1 goes straight to a role home screen, and any larger value goes to
     * the profile chooser.
     */
    private int profileCount;

    /**
     * An empty string means no photo. The activation task attaches photo1 only when this is
     * non-empty, and onActivityResult sets it either to a newly written camera JPEG or to the
     * gallery file's own path.
     */
    private String photoPath = "";
    private Intent nextIntent = null;
    /**
     * Once a photo has been chosen, gender changes stop replacing the preview with the default
     * male or female avatar.
     */
    private Boolean photoSelected = false;
    /**
     * onActivityResult and the permission requests tell these codes apart by value. Codes 1 and 2
     * are for the camera and gallery pickers, 101 and 103 for returns from the app settings
     * screen, and 100 and 102 for runtime permission requests.
     */
    private static final int CAMERA_REQUEST = 1;
    private static final int PHOTO_REQUEST = 2;
    private static final int CAMERA_STATUS = 101;
    private static final int STORAGE_STATUS = 103;
    private static final int STORAGE_STATUS3 = 102;
    private static final int CAMERA_REQUEST_STATUS = 100;

    /**
     * Built as id,value pairs joined by ||; for example ids 3 and 5 with values A1 and Blue give
     * 3,A1||5,Blue.
     */
    private String extraFieldsPayload = "";

    private AccountSettingManager accountSettingManager;
    /**
     * settingsOpened becomes true when the user is sent to the app settings page for the camera,
     * and false again once onActivityResult finds the camera permission granted.
     */
    private boolean pendingPermission = false, imageRequested = false, settingsOpened = false;
    // permissions

    String[] permissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Shared by both AsyncTasks: doInBackground writes response and isSuccess off the UI thread,
     * and the matching onPostExecute reads isSuccess to choose its outcome.
     */
    HashMap<String,Object> response;
    Boolean isSuccess;
    RequestParams requestParams = new RequestParams();
    JSONArray dataArray;
    /**
     * Each entry is expected to hold an "id" key. The next-button handler pairs entry i with
     * extraFieldInputs[i] when it builds extraFieldValues.
     */
    ArrayList<HashMap<String,Object>> extraFieldDefs = new ArrayList<>();
    /**
     * Rebuilt on every next-button press as maps of "id" to the field definition's id and "value"
     * to the text entered for it.
     */
    ArrayList<HashMap<String,Object>> extraFieldValues = new ArrayList<>();

    /**
     * Shows the shared non-cancelable message dialog. "error", "success" and "passwordNotMatch"
     * each pick a text and icon, and any other value leaves the layout's default text. Only
     * "success" makes OK move on to the next screen; every other result just closes the dialog.
     */
    private void showResultDialog(final String result){
        LayoutInflater inflaterLayout = LayoutInflater.from(getActivity());
        View poppingLayout = inflaterLayout.inflate(R.layout.dialog_common, null);

        AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
        ab.setView(poppingLayout);
        ab.setCancelable(false);

        LinearLayout linearLayout = (LinearLayout) poppingLayout.findViewById(R.id.layout_root);
        Button okBtn = (Button)poppingLayout.findViewById(R.id.btn_ok);
        TextView msgText = (TextView)poppingLayout.findViewById(R.id.tv_msg);
        ImageView responseImg = (ImageView) poppingLayout.findViewById(R.id.img_icon);

        // The rounded background drawables are applied only from API 21 up; older devices keep the
        // layout's own backgrounds.
        if (Build.VERSION.SDK_INT >= 21) {

            linearLayout.setBackgroundResource(R.drawable.common_dialog);
            okBtn.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // A failed resource lookup here is only logged, so the dialog is still created and shown,
        // possibly without its message or icon.
        try {
            if (result.equalsIgnoreCase("error")) {
                msgText.setText(getResources().getString(R.string.error_retry));
                responseImg.setImageResource(R.drawable.icn_error);
            } else if (result.equalsIgnoreCase("success")) {
                msgText.setText(getResources().getString(R.string.txt_account_successful_activated));
                responseImg.setImageResource(R.drawable.dialog_icon_thick);
            } else if(result.equalsIgnoreCase("passwordNotMatch")){
                msgText.setText(getResources().getString(R.string.txt_password_and_confirm_password_not_match));
                responseImg.setImageResource(R.drawable.icon_alert);
            }
        }catch (Exception e){
            Log.e("VisitorSignUpActivationFormFragment", ""+e.getMessage());
        }
        dialog = ab.create();

        // The window background is made transparent so that the rounded dialog drawable shows
        // without the default rectangular frame behind it.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){

                if (result.equalsIgnoreCase("success")){
                    // Disabling next before leaving stops a second activation request while the
                    // session save and the settings fetch are under way.
                    nextButton.setEnabled(false);

                    dialog.dismiss();
                    CommonUtilities.accountActivated = true;

                    // profileCount was set by the activation task. When it is 0, the dialog simply
                    // closes and the user stays on this screen.
                    if(profileCount > 0){

                        if(profileCount == 1){
                            // profileRole holds the last role key parsed from the PROFILE array,
                            // which is the only one when COUNT is 1. A role that matches no case
                            // leaves nextIntent as it was.
                            switch (profileRole){
                                case "RESIDENTOWNER":
                                case "RESIDENT":
                                    nextIntent = new Intent(getActivity(), ResidenceHomeActivityBM.class);
                                    break;
                                case "COMMITTEE":
                                case "OWNER":
                                case "STAFF":
                                    // userType is initialised to NEIGHBOUR and never changed in
                                    // this class, so this branch builds the committee home intent.
                                    if(userType.equalsIgnoreCase("PARTNER")){

                                    }else{
                                        nextIntent = new Intent(getActivity(), CommitteeHomeActivityBM.class);
                                    }
                                    break;
                                case "SECGUARD":
                                case "SECGUARDHS":
                                    nextIntent = new Intent(getActivity(), SecurityHomeActivityBM.class);
                                    break;
                                case "VISITOR":
                                    nextIntent = new Intent(getActivity(), VisitorMemberHomeActivityBM.class);
                                    break;
                                default:
                                    break;
                            }

                            // The full session is written before the settings request so that it
                            // already exists when GetAccountSettingTask starts nextIntent.
                            sessionManager.saveFullLoginSession(token, userId, companyId, cloudCompanyId, userType, companyType, profileRole, userName, userGender, userIdentityNo, companyName, placeholderMobile, companyLogo, userPhoto, profileJson, String.valueOf(profileCount), unitName, unitId, profileId);
                            // Starting the activity is left to
                            // GetAccountSettingTask.onPostExecute, which only does so when the
                            // settings request succeeds.
                            loadAccountSettings(nextIntent);
                        }else{
                            // With several profiles, no role is chosen here. The shorter session
                            // stores the raw PROFILE JSON so the chooser screen can list the
                            // profiles.
                            nextIntent = new Intent(getActivity(), ChooseLoginProfileActivityNew.class);
                            sessionManager.saveLoginSession(token, userId, userName, userGender, userIdentityNo, userPhoto, profileJson, String.valueOf(profileCount));
                            startActivity(nextIntent);
                            getActivity().finish();
                        }
                    }
                }else{
                    dialog.dismiss();
                }

        }
        });
    }

    /**
     * Posts the activation form and parses the reply into the fragment's session fields. The
     * constructor takes a snapshot of every value, so edits to the form after execute() do not
     * affect the request that is in flight.
     */
    private class activateResidentOwnerAcc extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private Intent nextIntent = null;
        private final String action, propertyId, name, email, mobile, gender, password, occupancy, photoPath, appVersion, deviceVersion, deviceModel;

        activateResidentOwnerAcc(String action, String propertyId, String name, String email, String mobile, String gender, String password, String occupancy, String photoPath, String appVersion, String deviceVersion, String deviceModel){
            this.action = action;
            this.propertyId = propertyId;
            this.name = name;
            this.email = email;
            this.mobile = mobile;
            this.gender = gender;
            this.password = password;
            this.occupancy = occupancy;
            this.photoPath = photoPath;
            this.deviceModel = deviceModel;
            this.deviceVersion = deviceVersion;
            this.appVersion = appVersion;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog opened here is closed in onPostExecute in both the success and
            // the failure case.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {

            // A fresh RequestParams is assigned to the shared field for each request, so no
            // parameters carry over from an earlier call.
            requestParams = new RequestParams();
            requestParams.put("sRequestType", "POST");
            requestParams.put("sAction", action);
            requestParams.put("iPropertyId", propertyId);
            requestParams.put("sName", name);
            requestParams.put("sEmail", email);
            requestParams.put("sMobile", mobile);
            requestParams.put("sGender", gender);
            requestParams.put("sPassword", password);
            requestParams.put("sOccupancyStatus", occupancy);
            requestParams.put("sDeviceModel", deviceModel);
            requestParams.put("sDeviceVersion", deviceVersion);
            requestParams.put("sAppVersion", appVersion);

            // The photo file is attached only when a path was chosen. If the file cannot be
            // opened, the exception is printed and the request goes out without photo1.
            if(!photoPath.equals("")){
                try {
                    requestParams.put("photo1", new File(photoPath));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }


            response = webService.sendRequest(requestParams);
            // the response carries the session token, so only the status is logged
            Log.d("VisitorSignUpActivationFormFragment", "result: "+response.get("success"));
            // Boolean.parseBoolean returns true only for the text "true", ignoring case; anything
            // else, including a missing or malformed value, counts as failure.
            isSuccess = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(isSuccess));

            if(isSuccess) {
                try {

                    // data holds a JSON array. If it has several entries, each one overwrites the
                    // same fields, so the last entry wins.
                    dataArray = new JSONArray(response.get("data").toString());

                    for(int i = 0; i< dataArray.length(); i++){

                        JSONObject jsonObject = dataArray.getJSONObject(i);

                        token = jsonObject.getString("TOKEN");
                        profileCount = jsonObject.getInt("COUNT");
                        userJson = jsonObject.getString("USER");

                        // Android's org.json getString returns the text "null" for a JSON null,
                        // which is why these checks compare with that string instead of testing
                        // for a Java null.
                        if(!userJson.equalsIgnoreCase("null")){
                            JSONObject jsonObjectUserInfo = new JSONObject(userJson);

                            userId = jsonObjectUserInfo.getString("userId");
                            userName = jsonObjectUserInfo.getString("userName");
                            userGender = jsonObjectUserInfo.getString("userGender");
                            userIdentityNo = jsonObjectUserInfo.getString("userIdentityNo");
                            userPhoto = jsonObjectUserInfo.getString("userPhoto");
                            userLanguage = jsonObjectUserInfo.getString("userLanguage");
                        }


                        profileJson = jsonObject.getString("PROFILE");

                        if(!profileJson.equalsIgnoreCase("null")){
                            // each profile entry is keyed by its role
                            JSONArray profileArray = new JSONArray(profileJson);
                            // Each profile object is expected to map one role name to a nested
                            // JSON string. The loop leaves profileRole, profileId, company and
                            // unit fields holding the values of the last role it read.
                            String[] profilesList = new String[profileArray.length()];
                            JSONObject jsonObjectProfile = null;

                            for (int j = 0; j < profileArray.length(); j++) {

                                jsonObjectProfile = profileArray.getJSONObject(j);

                                Iterator<String> iterator = jsonObjectProfile.keys(); // profile role keys
                                while (iterator.hasNext()){
                                    profileRole = iterator.next();
                                    profilesList[j] = jsonObjectProfile.getString(profileRole);

                                    JSONObject jsonObjectProfileInfo = new JSONObject(profilesList[j]);
                                    profileId = jsonObjectProfileInfo.getString("ProfileId");

                                    // Company and unit sections are optional per profile. When one
                                    // is null, the fields it would fill keep their earlier values;
                                    // unitName starts as an empty string for this reason.
                                    if (!jsonObjectProfileInfo.getString("COMPANY").equalsIgnoreCase("null")) {
                                        companyJson = jsonObjectProfileInfo.getString("COMPANY");
                                        JSONObject jsonObjectCompanyInfo = new JSONObject(companyJson);
                                        companyId = jsonObjectCompanyInfo.getString("companyId");
                                        cloudCompanyId = jsonObjectCompanyInfo.getString("cloudCompanyId");
                                        companyType = jsonObjectCompanyInfo.getString("companyType");
                                        companyName = jsonObjectCompanyInfo.getString("companyName");
                                        companyLogo = jsonObjectCompanyInfo.getString("companyLogo");
                                    }

                                    if (!jsonObjectProfileInfo.getString("UNIT").equalsIgnoreCase("null")) {
                                        unitJson = jsonObjectProfileInfo.getString("UNIT");
                                        JSONObject jsonObjectUnitInfo = new JSONObject(unitJson);
                                        unitId = jsonObjectUnitInfo.getString("unitId");
                                        unitName = jsonObjectUnitInfo.getString("unit");
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A parse failure stops all further parsing but does not change isSuccess. A
                    // server success with malformed data still shows the success dialog with
                    // whatever fields were filled before the error.
                    e.printStackTrace();
                    Log.d("VisitorSignUpActivationFormFragment", "Fail to catch json data. ");
                }
            }else{
                Log.e("VisitorSignUpActivationFormFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // This runs on the UI thread after doInBackground returns, so the parsed fields are
            // already set before showResultDialog can read them.
            CommonUtilities.dismissProgressDialog();

            if(isSuccess) {
                showResultDialog("success");

            }else{
                showResultDialog("error");
            }

        }

    }


    /**
     * mkdir creates only the last path element, so callers create parent directories first. An
     * existing directory only makes mkdir return false, and that result is ignored.
     */
    private void createDirectory(String direc) {
        File dir = new File(direc);
        try {
            dir.mkdir();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reopens the camera or gallery once permission has been granted in settings. Any code other
     * than CAMERA_REQUEST or PHOTO_REQUEST returns without starting anything and without setting
     * pickerLaunched.
     */
    private void launchImagePicker(int reqCode){

        Intent intent;

        if(reqCode == CAMERA_REQUEST){
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File file = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
            // The authority passed to FileProvider.getUriForFile must match a provider declared in
            // the manifest, otherwise the call throws. The camera writes to temp.jpg in the
            // external storage root, and onActivityResult looks for it there.
            Uri uri = FileProvider.getUriForFile(getActivity(), "com.ixririx" + ".pruksa.provider", file);

            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(intent, CAMERA_REQUEST);
            CommonUtilities.cameraLaunched = true;
        }else if(reqCode == PHOTO_REQUEST){
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, PHOTO_REQUEST);
        }else{
            return;
        }

        CommonUtilities.pickerLaunched = true;
    }

    /**
     * Display the dialog
     */
    private void showUploadFailedDialog(){
        // Unlike the result dialog, this one can be cancelled with back or an outside tap. OK
        // closes it through the shared dialog field.
        LayoutInflater inflaterLayout = LayoutInflater.from(getActivity());
        View poppingLayout = inflaterLayout.inflate(R.layout.dialog_common, null);

        AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
        ab.setView(poppingLayout);
        ab.setCancelable(true);

        ImageView responseImg = (ImageView) poppingLayout.findViewById(R.id.img_icon);
        Button okBtn = (Button) poppingLayout.findViewById(R.id.btn_ok);
        TextView msgText = (TextView) poppingLayout.findViewById(R.id.tv_msg);
        LinearLayout linearLayout = (LinearLayout) poppingLayout.findViewById(R.id.layout_root);

        try{
            responseImg.setImageResource(R.drawable.icon_alert);
            msgText.setText(getResources().getString(R.string.txt_upload_attachment_failed_msg));
        }catch (Exception e){
            Log.e("VisitorSignUpActivationFormFragment", ""+e.getMessage());
        }

        if (Build.VERSION.SDK_INT >= 21) {

            linearLayout.setBackgroundResource(R.drawable.common_dialog);
            okBtn.setBackgroundResource(R.drawable.common_dialog_button);
        }

        dialog = ab.create();

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                dialog.dismiss();
            }
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The action bar hide, loadAppInfo and setup calls below all need the host activity. The
        // view lookups must run before setupListeners and the spinner setups, because these use
        // the widgets found here.
        View v = inflater.inflate(R.layout.fragment_activation_signup, container, false);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

        titleText = (TextView) v.findViewById(R.id.tv_sn_fragment_name);
        titleText.setText(getResources().getString(R.string.txt_account_activation));

        // Fills appVersion, deviceVersion and deviceModel, which the activation request sends with
        // the form.
        loadAppInfo();

        //initiate view
        backButton = (ImageButton) v.findViewById(R.id.img_navigate_back);
        occupancySpinner = (Spinner) v.findViewById(R.id.spin_occupancy);
        genderSpinner = (Spinner) v.findViewById(R.id.spin_gender);
        nameInput = (EditText) v.findViewById(R.id.edt_name);
        passwordInput = (EditText) v.findViewById(R.id.edt_password);
        confirmPasswordInput = (EditText) v.findViewById(R.id.edt_confirm_password);
        mobileInput = (EditText) v.findViewById(R.id.edt_mobile);
        emailInput = (EditText) v.findViewById(R.id.edt_email);
        countryCodePicker = (CountryCodePicker) v.findViewById(R.id.ccp);
        nextButton = (Button) v.findViewById(R.id.btn_next);
        helpButton = (ImageButton) v.findViewById(R.id.img_help);
        photoImage = (CircleImageView) v.findViewById(R.id.img_photo);
        extraFieldLayout = (LinearLayout) v.findViewById(R.id.ll_extra_field);
        activationFormLayout = (LinearLayout) v.findViewById(R.id.ll_activation_form);
        scrollChildLayout = (LinearLayout) v.findViewById(R.id.sv_child);
        cameraIcon = (ImageView) v.findViewById(R.id.icn_camera);

        setupListeners();
        // The occupancy spinner is set up before the gender spinner. Its fallback branch selects
        // gender position 0, and both spinners start with the first entry selected.
        setupOccupancySpinner();
        setupGenderSpinner();

        // Prefills come from the fragment arguments read in onCreate. Name and email can be null
        // without failing here.
        nameInput.setText(ownerName);

        // ownerMobile must not be null, or contains() throws, so the bundle needs an OWNER_MOBILE
        // value. For a number with "+", the picker's registerCarrierNumberEditText() call runs before the text is set and
        // before setFullNumber.
        if (ownerMobile.contains("+")) {
            countryCodePicker.registerCarrierNumberEditText(mobileInput);
            mobileInput.setText(ownerMobile);
            countryCodePicker.setFullNumber(mobileInput.getText().toString());
        } else {
            mobileInput.setText(ownerMobile);
        }

        // The email field is filled but not checked on submit, so an empty email is sent as it is.
        emailInput.setText(ownerEmail);

        return v;
    }


    /**
     * Fetches account settings only when the network is available and the host answers; otherwise
     * it closes any progress dialog and shows a message, leaving the user on this screen.
     */
    public void loadAccountSettings(final Intent intent) {
        if (!CommonUtilities.isNetworkAvailable(getActivity())) {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        } else {
            if (CommonUtilities.isHostReachable()) {
                // Both loaded flags are cleared before the request; GetAccountSettingTask sets
                // each back to true only if its section is present in the reply.
                CommonUtilities.moduleSettingLoaded = false;
                CommonUtilities.systemRoleLoaded = false;


                new GetAccountSettingTask(accountSettingAction, token, profileRole, intent, profileId).execute();
                CommonUtilities.networkFlag = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        }
    }


    /**
     * Requests the account settings for the chosen role and profile, stores them through
     * AccountSettingManager, then starts the intent it was given. Every setting defaults to an
     * empty string, so a section missing from the reply is saved as "".
     */
    private class GetAccountSettingTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action, token, profileType, profileId;
        private final Intent intent;

        GetAccountSettingTask(final String action, final String token, final String profileType, final Intent intent, final String profileId) {
            this.action = action;
            this.token = token;
            this.profileType = profileType;
            this.intent = intent;
            this.profileId = profileId;
        }
        /**
         * These instance fields are filled in doInBackground and read in onPostExecute. Values
         * from sections that are absent or null stay "".
         */
        private String facilityAvailable = "", facilityRequireBooking = "", smartLockAvailable = "", epiCameraAvailable = "",
                ble2Available = "", block = "", iadvEnable = "", iadvSuspended = "", iadvSetting = "", popupFullscreen = "", bottomBanner = "", scrollerAdv = "",
                bleLiftAvailable = "", emergencyContact = "", panicEnable = "", panicLatitude = "", panicLongitude = "", panicRadius = "", systemRole = "",
                blockLevel = "", moduleSetting = "", defectReport = "", keyCollection = "", accounting = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The token, the role (sent as sType) and the profile id identify whose settings are
            // requested.
            requestParams = new RequestParams();
            requestParams.put("sRequestType", "POST");
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sType", profileType);
            requestParams.put("iProfileId", profileId);

            response = webService.sendRequest(requestParams);
            // The full response is logged here. Like the activation task, a success value other
            // than "true" counts as failure.
            isSuccess = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if(isSuccess) {
                try {

                    // Parsing runs only for the settings action. Only the first element of the
                    // data array is read.
                    if (action == accountSettingAction) {
                        dataArray = new JSONArray(response.get("data").toString());

                        JSONObject jsonObject = dataArray.getJSONObject(0);

                        // Each module section is a JSON array string whose first object holds the
                        // flags. getString on a key that is missing throws JSONException, which
                        // ends parsing of all later sections.
                        if (!jsonObject.getString("FACILITY").equalsIgnoreCase("null")) {
                            String moduleFacility = jsonObject.getString("FACILITY");

                            JSONArray jsonArrayFacility = new JSONArray(moduleFacility);

                            JSONObject objectFacility = jsonArrayFacility.getJSONObject(0);
                            facilityAvailable = objectFacility.getString("available");
                            //facility booking
                            facilityRequireBooking = objectFacility.getString("facilityRequireBooking");
                        }

                        if (!jsonObject.getString("SMART_LOCK").equalsIgnoreCase("null")) {
                            String moduleSmartLock = jsonObject.getString("SMART_LOCK");

                            JSONArray jsonArraySmartLock = new JSONArray(moduleSmartLock);

                            JSONObject objectSmartLock = jsonArraySmartLock.getJSONObject(0);
                            smartLockAvailable = objectSmartLock.getString("available");
                        }

                        if (!jsonObject.getString("EPI_CAMERA").equalsIgnoreCase("null")) {
                            String moduleEpiCamera = jsonObject.getString("EPI_CAMERA");

                            JSONArray jsonArrayEpiCamera = new JSONArray(moduleEpiCamera);

                            JSONObject objectEpiCamera = jsonArrayEpiCamera.getJSONObject(0);
                            epiCameraAvailable = objectEpiCamera.getString("available");
                        }

                        if (!jsonObject.getString("BLE2").equalsIgnoreCase("null")) {
                            String moduleBle2 = jsonObject.getString("BLE2");

                            JSONArray jsonArrayBLE2 = new JSONArray(moduleBle2);

                            JSONObject objectBle2 = jsonArrayBLE2.getJSONObject(0);
                            ble2Available = objectBle2.getString("available");
                        }

                        //iadv
                        if (!jsonObject.getString("IADV").equalsIgnoreCase("null")) {
                            // The advertising section has an optional nested setting object. The
                            // three display flags are read only when setting is not null.
                            String moduleIadv = jsonObject.getString("IADV");

                            JSONArray jsonArrayIADV = new JSONArray(moduleIadv);

                            JSONObject objectIADV = jsonArrayIADV.getJSONObject(0);
                            iadvEnable = objectIADV.getString("enable");
                            iadvSuspended = objectIADV.getString("suspended");

                            // iadvSetting keeps the raw setting JSON, while popupFullscreen,
                            // bottomBanner and scrollerAdv hold its individual values.
                            if (!objectIADV.getString("setting").equalsIgnoreCase("null")) {
                                iadvSetting = objectIADV.getString("setting");
                                JSONObject objectSetting = new JSONObject(iadvSetting);
                                popupFullscreen = objectSetting.getString("popup_fullscreen");
                                bottomBanner = objectSetting.getString("bottom_banner");
                                scrollerAdv = objectSetting.getString("scroller_adv");
                            }
                        }

                        if (!jsonObject.getString("BLE_LIFT").equalsIgnoreCase("null")) {
                            String moduleBleLift = jsonObject.getString("BLE_LIFT");

                            JSONArray jsonArrayBLELift = new JSONArray(moduleBleLift);

                            JSONObject objectBleLift = jsonArrayBLELift.getJSONObject(0);
                            bleLiftAvailable = objectBleLift.getString("available");
                        }

                        // Emergency contact and panic data are read only for resident roles. For
                        // any other role these settings stay "".
                        if(this.profileType.equalsIgnoreCase("RESIDENTOWNER") || this.profileType.equalsIgnoreCase("RESIDENT")){
                            if (!jsonObject.getString("EMERGENCY_CONTACT").equalsIgnoreCase("null")) {
                                emergencyContact = jsonObject.getString("EMERGENCY_CONTACT");
                            }

                            if (!jsonObject.getString("PANIC").equalsIgnoreCase("null")) {
                                String panicArray = jsonObject.getString("PANIC");

                                JSONArray jsonArrayPanic = new JSONArray(panicArray);

                                JSONObject objectPanic = jsonArrayPanic.getJSONObject(0);
                                panicEnable = objectPanic.getString("enablePanic");
                                panicLatitude = objectPanic.getString("latitude");
                                panicLongitude = objectPanic.getString("longitude");
                                panicRadius = objectPanic.getString("radius");
                            }
                        }

                        // Block, system role and block level are read only for OWNER and STAFF.
                        // For other roles the system-role-loaded flag stays false.
                        if(this.profileType.equalsIgnoreCase("OWNER") || this.profileType.equalsIgnoreCase("STAFF")) {
                            if (!jsonObject.getString("BLOCK").equalsIgnoreCase("null")) {
                                block = jsonObject.getString("BLOCK");
                            }

                            if (!jsonObject.getString("SYSTEM_ROLE").equalsIgnoreCase("null")) {
                                systemRole = jsonObject.getString("SYSTEM_ROLE");
                                CommonUtilities.systemRoleLoaded = true;
                            }

                            if (!jsonObject.getString("BLOCK_LEVEL").equalsIgnoreCase("null")) {
                                blockLevel = jsonObject.getString("BLOCK_LEVEL");
                            }
                        }

                        // Module setting, defect report, key collection and accounting are read
                        // for every role and kept as raw JSON strings.
                        if (!jsonObject.getString("MODULE_SETTING").equalsIgnoreCase("null")) {
                            moduleSetting = jsonObject.getString("MODULE_SETTING");
                            CommonUtilities.moduleSettingLoaded = true;

						}
                        if (!jsonObject.getString("DEFECT_REPORT").equalsIgnoreCase("null")) {
                            defectReport = jsonObject.getString("DEFECT_REPORT");
                        }
                        if (!jsonObject.getString("KEY_COLLECTION").equalsIgnoreCase("null")) {
                            keyCollection = jsonObject.getString("KEY_COLLECTION");
                        }
                        if (!jsonObject.getString("ACCOUNTING").equalsIgnoreCase("null")) {
                            accounting = jsonObject.getString("ACCOUNTING");
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("VisitorSignUpActivationFormFragment", "Fail to catch json data. ");
                }
            }else{
                Log.e("VisitorSignUpActivationFormFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // accountSettingFetched is set whether or not the request succeeded. The settings are
            // saved and the next screen opens only on success; on failure the user stays here with
            // the success dialog already closed.
            CommonUtilities.dismissProgressDialog();

            CommonUtilities.accountSettingFetched = true;

            if(isSuccess) {

                accountSettingManager.saveAccountSettings(facilityAvailable, facilityRequireBooking, smartLockAvailable, epiCameraAvailable, ble2Available, block, iadvEnable,
                        iadvSuspended, popupFullscreen, bottomBanner, scrollerAdv, bleLiftAvailable, emergencyContact, panicEnable,
                        panicLatitude, panicLongitude, panicRadius, systemRole, blockLevel, moduleSetting, defectReport, keyCollection, accounting);


                // finish() removes the activation screen, so back from the home screen does not
                // return to this form.
                startActivity(intent);
                getActivity().finish();

            }
        }
    }


    /**
     * Uses the window token of the view that was passed in, which works for any view attached to
     * this fragment's window.
     */
    public void  hideKeyboard(View v){
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Shows the occupancy help layout as a non-cancelable dialog that only its OK button closes.
     * The type argument does not change what is shown.
     */
    public void showHelpDialog(String type){

        LayoutInflater inflaterLayout = LayoutInflater.from(getActivity());
        View poppingLayout = inflaterLayout.inflate(R.layout.dialog_occupancy, null);

        AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
        ab.setView(poppingLayout);
        ab.setCancelable(false);

        Button okBtn = (Button)poppingLayout.findViewById(R.id.btn_ok);
        LinearLayout layout = (LinearLayout) poppingLayout.findViewById(R.id.layout_root);

        if (Build.VERSION.SDK_INT >= 21) {

            layout.setBackgroundResource(R.drawable.common_dialog);
            okBtn.setBackgroundResource(R.drawable.common_dialog_button);
        }

        dialog = ab.create();

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){

                dialog.dismiss();

            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Private to the app and shared with any other code that opens the same preferences file
        // name.
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus",
                Context.MODE_PRIVATE);

        sessionManager = new SessionManager(getActivity());

        // Without arguments, occupancy and ownerMobile stay null, and setupOccupancySpinner and
        // onCreateView then throw when they call string methods on them.
        Bundle bundle = getArguments();
        if(bundle != null){
            bundleCompanyId = bundle.getString("COMPANY_ID");
            propertyId = bundle.getString("PROPERTY_ID");
            fieldId = bundle.getString("FIELD_ID");
            occupancy = bundle.getString("OCCUPANCY");
            ownerName = bundle.getString("OWNER_NAME");
            ownerEmail = bundle.getString("OWNER_EMAIL");
            ownerMobile = bundle.getString("OWNER_MOBILE");
        }
        Log.d("VisitorSignUpActivationFormFragment", "bundle: "+bundle);
        // The application context is used so the settings manager does not hold on to this
        // activity.
        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());
    }

    /**
     * Builds appVersion as v<versionName> (Build <versionCode>) and deviceVersion as the release
     * name followed by the SDK level in brackets. If the package lookup fails, appVersion keeps
     * its earlier value.
     */
    public void loadAppInfo(){
        PackageManager manager = getActivity().getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(getActivity().getPackageName(), 0);
            String versionName = info.versionName;
            int versionCode = info.versionCode;
            appVersion = "v" + versionName + " (Build " + versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        deviceVersion = Build.VERSION.RELEASE+" ("+Build.VERSION.SDK_INT+")";
        deviceModel = Build.MODEL;

    }

    /**
     * Opens the camera when both camera and storage permissions are granted. Otherwise it asks for
     * them, explains why, or sends the user to app settings, depending on the rationale flags and
     * whether the camera permission was asked for before.
     */
    public void takePhoto() {
        File file;
        //Create a new Intent object with MediaStore.ACTION_IMAGE_CAPTURE
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The capture intent is built before the permission check so that it is ready for the
        // granted branch. The other branches do not use it.
        file = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
        Uri uri = FileProvider.getUriForFile(getActivity(), "com.ixririx" + ".pruksa.provider", file);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        // check for permissions grant?
        if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), permissions[0]) != PackageManager.PERMISSION_GRANTED ||
                android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), permissions[1]) != PackageManager.PERMISSION_GRANTED ){
            // With neither rationale flag set, the permissions were either never requested or are
            // refused for good. The stored flag tells these two cases apart.
            if (!android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])
                    && !android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {

                //if not granted permission
                //Camera permission access
                if (permissionPrefs.getBoolean(permissions[0],
                        false) == false) {
                    //request for permission for granted
                    requestPermissions(permissions, CAMERA_REQUEST_STATUS);

                } else {
                    //Allow to go to permission page to provide allowance.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    // The custom title view replaces the default dialog title so that its colour,
                    // weight and size match the app's styling.
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(title);
                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of acmehome<br/><b>Storage</b><br/>This lets acmehome storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));
                            builder.setPositiveButton("APP SETTINGS",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    settingsOpened = true;

                                    Intent intent = new Intent(
                                            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(),
                                            null);
                                    intent.setData(uri);

                                    // CAMERA_STATUS brings the user back to onActivityResult,
                                    // which opens the camera if the permission is now granted.
                                    startActivityForResult(intent, CAMERA_STATUS);

                                    //open toast instruction
                                    Toast.makeText(getActivity(),"Go to Permissions to Grant Camera and Storage",
                                            Toast.LENGTH_SHORT).show();
                                }
                            });

                    builder.setNegativeButton("NOT NOW",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    //Not granted permission
                                    dialog.cancel();
                                    Toast.makeText(getActivity(), "You denied camera access",
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                    builder.show();
                }
            } else {
                // At least one permission can still be requested directly, so this dialog offers
                // ALLOW, which asks again, and DENY, which shows a toast. The message depends on
                // which permission lacks its rationale flag.
                String mes = null;
                //popup show storage or camera or storage and camera
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);

                if (!android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        permissions[0])) {
                    //storage access permission
                    builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets acmehome storage and access information like photos on your phone and its SD card."));
                    mes = "You denied storage access";
                } else if(!android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        permissions[1])) {
                    //camera access permission
                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of acmehome<br/>"));
                    mes = "You denied camera access";
                } else {
                    //permission access for storage and camera
                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of acmehome<br/><b>Storage</b><br/>This lets acmehome storage and access information like photos on your phone and its SD card."));
                    mes = "You denied camera and storage access";
                }
                final String message = mes;

                // The permission outcome arrives through the fragment's permission-result callback
                // with CAMERA_REQUEST_STATUS. Nothing here opens the camera after it is granted.
                builder.setPositiveButton("ALLOW",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                requestPermissions(permissions, CAMERA_REQUEST_STATUS);

                            }
                        });

                builder.setNegativeButton("DENY",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), message,
                                        Toast.LENGTH_SHORT).show();

                            }
                        });
                builder.show();
            }

            // Marks the camera permission as asked on every path that does not open the camera, so
            // the next refusal shows the settings dialog instead of a direct request.
            SharedPreferences.Editor editor = permissionPrefs
                    .edit();
            editor.putBoolean(permissions[0], true);
            editor.commit();
        } else{
            // Both flags are set when the camera opens; pickerLaunched is also set for the gallery
            // in pickPhoto and launchImagePicker.
            startActivityForResult(cameraIntent, CAMERA_REQUEST);
            CommonUtilities.cameraLaunched = true;
            CommonUtilities.pickerLaunched = true;
        }
    }


    /**
     * Same pattern as takePhoto, but only the storage permission is checked and requested, with
     * STORAGE_STATUS3 for requests and STORAGE_STATUS for returns from settings.
     */
    public void pickPhoto(){
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // check permission
        if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), permissions[1]) != PackageManager.PERMISSION_GRANTED) {

            // A true rationale flag means the user refused before without asking not to be asked
            // again, so an explanation with ALLOW and DENY comes first.
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    permissions[1])) {
                //storage access permission


            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            TextView title = new TextView(getActivity());
            title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
            title.setTextColor(getResources().getColor(R.color.common_text_color));
            title.setTypeface(null, Typeface.BOLD);
            title.setTextSize(18);
            title.setPadding(60, 50, 0, 0);
            builder.setCustomTitle(title);
            builder.setMessage(Html
                    .fromHtml("<b>Storage</b><br/>This lets acmehome storage and access information like photos on your phone and its SD card."));
            builder.setPositiveButton("ALLOW",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    STORAGE_STATUS3);
                        }
                    });

            builder.setNegativeButton("DENY",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access",
                                    Toast.LENGTH_SHORT).show();

                        }
                    });
            // The explanation dialog is shown here. The storage flag is recorded below on this
            // path as on the others.
            builder.show();
            } else {
                // if first time access;
                if (permissionPrefs.getBoolean(permissions[1],
                        false) == false) {
                    // request access storage
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            STORAGE_STATUS3);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(title);
                    builder.setMessage(Html
                            .fromHtml("<b>Storage</b><br/>This lets acmehome storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));
                    builder.setPositiveButton("APP SETTINGS",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();

                                    Intent intent = new Intent(
                                            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(),
                                            null);
                                    intent.setData(uri);

                                    // The return from settings lands in onActivityResult, which
                                    // opens the gallery only if storage has been granted there.
                                    startActivityForResult(intent, STORAGE_STATUS);

                                    Toast.makeText(getActivity(),
                                            "Go to Permissions to Grant Storage",
                                            Toast.LENGTH_SHORT).show();
                                }
                            });

                    builder.setNegativeButton("NOT NOW",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    //Not granted permission
                                    dialog.cancel();
                                    Toast.makeText(getActivity(), "You denied storage access",
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                    builder.show();
                }
            }

            // Marks storage as asked, so the next refusal with no rationale goes to the settings
            // dialog instead of a direct request.
            SharedPreferences.Editor editor = permissionPrefs
                    .edit();
            editor.putBoolean(permissions[1], true);
            editor.commit();
        } else {
            // already allowed, go for gallery
            startActivityForResult(photoPickerIntent, PHOTO_REQUEST);
            // onActivityResult handles the chosen image under PHOTO_REQUEST.
            CommonUtilities.pickerLaunched = true;
        }
    }

    /**
     * Wires every click, focus, touch and text listener on the form. It must run after
     * onCreateView has found the views, and the next handler at its end holds all the validation
     * and submission logic.
     */
    public void setupListeners(){

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // go back to the previous fragment
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Moving focus off a field hides the keyboard. The email field uses a click listener
        // instead, so it hides the keyboard when tapped.
        backButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // Taps on empty parts of the form or the scroll content close the keyboard.
        activationFormLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(view);
            }
        });

        scrollChildLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(view);
            }
        });

        nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        emailInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(view);
            }
        });

        mobileInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        confirmPasswordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // Returning false lets the EditText still handle the touch for focus and the cursor; the
        // listener only reacts to a release over the right-hand drawable.
        passwordInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Index 2 of getCompoundDrawables is the right-hand drawable, the order being
                // left, top, right, bottom. A touch counts as on the eye icon when its raw x is
                // within that drawable's width of the field's right edge.
                final int DRAWABLE_RIGHT = 2;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if(event.getRawX() >= (passwordInput.getRight() - passwordInput.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        // 129 is TYPE_CLASS_TEXT (1) plus TYPE_TEXT_VARIATION_PASSWORD (128), and
                        // 144 is TYPE_TEXT_VARIATION_VISIBLE_PASSWORD (0x90). Both fields switch
                        // together, but only the password field's icon changes.
                        if(passwordInput.getInputType() == 129){ //password is hidden, show it
                            passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            confirmPasswordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            passwordInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_openeye, 0);
                        }else if(passwordInput.getInputType() == 144){//password is visible, hide it
                            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            confirmPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            passwordInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_closeeye, 0);
                        }
                    }
                }
                return false;
            }
        });

        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                confirmPasswordInput.setCompoundDrawablesWithIntrinsicBounds(null, null,null, null);

                // The confirm field gets a green check only when both texts are equal and the
                // confirm text is non-empty. For example "abc" against "ab" shows gray.
                if((s.toString().equals(confirmPasswordInput.getText().toString())) && (!s.equals("")) && !confirmPasswordInput.getText().toString().equals("")){
                    confirmPasswordInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_checked_green, 0);
                }else{
                    confirmPasswordInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_checked_gray, 0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        confirmPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same check from the other side, so the indicator updates whichever of the two
                // fields is edited.
                confirmPasswordInput.setCompoundDrawablesWithIntrinsicBounds(null, null,null, null);

                if((s.toString().equals(passwordInput.getText().toString())) && (!s.equals("")) && !passwordInput.getText().toString().equals("")){
                    confirmPasswordInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_checked_green, 0);
                }else{
                    confirmPasswordInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_checked_gray, 0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelpDialog("help");
            }
        });

        // The photo and the camera icon both open the same take-photo, gallery or cancel chooser.
        photoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(view);

                //Handle upload photo
                //Show a dialog for user to choose from their camera/gallery
                showPhotoOptions();
            }
        });

        cameraIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(view);

                //Handle upload photo
                //Show a dialog for user to choose from their camera/gallery
                showPhotoOptions();
            }
        });

        // A view keeps a single click listener, so this replaces the back handler set at the top
        // of the method. The one that remains also hides the action bar before popping the back
        // stack.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

                // go back to the previous fragment
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Checks run in a fixed order and the first failure wins: name, mobile, occupancy,
        // password, confirm, match, strength, then extra fields. Only when all pass, and the
        // network and host are reachable, does the activation task start.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);

                // Reset errors.
                nameInput.setError(null);
                mobileInput.setError(null);
                passwordInput.setError(null);
                confirmPasswordInput.setError(null);

                // Store values at the time of the activation attempt.
                fullName = nameInput.getText().toString();
                email = emailInput.getText().toString();
                mobile = mobileInput.getText().toString();
                password = passwordInput.getText().toString();
                confirmPassword = confirmPasswordInput.getText().toString();

                boolean cancel = false;
                View focusView = null;
                // Position 0 is the hidden "please select" hint, so 0 means no occupancy has been
                // chosen.
                int pos = occupancySpinner.getSelectedItemPosition();

                if (TextUtils.isEmpty(fullName)) {
                    nameInput.setError(getString(R.string.error_field_required));
                    focusView = nameInput;
                    cancel = true;
                }else if (TextUtils.isEmpty(mobile)) {
                    mobileInput.setError(getString(R.string.error_field_required));
                    focusView = mobileInput;
                    cancel = true;
                } else if(pos == 0){
                    // no occupancy selected
                    focusView = occupancySpinner;
                } else if (TextUtils.isEmpty(password)) {
                    passwordInput.setError(getString(R.string.error_field_required));
                    focusView = passwordInput;
                    cancel = true;
                } else if(TextUtils.isEmpty(confirmPassword)){
                    confirmPasswordInput.setError(getString(R.string.error_field_required));
                    focusView = confirmPasswordInput;
                    cancel = true;
                }
                else if (!password.equals(confirmPassword)) {
                    showResultDialog("passwordNotMatch");
                    focusView = confirmPasswordInput;
                    cancel = true;

                } else if(!(CommonUtilities.isValidPassword(password)) || password.length() < 8){
                    confirmPasswordInput.setError(getString(R.string.txt_password_requirement));
                    focusView = confirmPasswordInput;
                    cancel = true;

                }else if (extraFieldDefs.size() > 0){
                    extraFieldValues.clear();

                    // Setting i to the child count ends the loop at the first empty field, so only
                    // that field gets an error and extraFieldValues stays partly filled.
                    for(int i = 0; i < extraFieldLayout.getChildCount(); i++){
                        if(TextUtils.isEmpty(extraFieldInputs[i].getText())){
                            extraFieldInputs[i].setError(getString(R.string.error_field_required));
                            focusView = extraFieldInputs[i];
                            cancel = true;
                            i = extraFieldLayout.getChildCount();
                        }else{
                            HashMap<String,Object> values = new HashMap<>();
                            values.put("id", extraFieldDefs.get(i).get("id"));
                            values.put("value", extraFieldInputs[i].getText());
                            extraFieldValues.add(values);
                            Log.d("VisitorSignUpActivationFormFragment", "Text: "+extraFieldInputs[i].getText());
                            Log.d("VisitorSignUpActivationFormFragment", "list: "+extraFieldDefs);
                        }
                    }
                }

                try{
                    // The selected country code with its plus sign is put in front of the typed
                    // number, for example "+66" and "812345678" give "+66812345678". The number is
                    // read again from the field on each press, so the prefix does not pile up.
                    String cc = countryCodePicker.getSelectedCountryCodeWithPlus();
                    Log.d("VisitorSignUpActivationFormFragment", "cc: "+cc);

                    mobile = cc + mobile;
                }catch (NullPointerException e){
                    e.printStackTrace();
                    // If the picker throws NullPointerException, the number gets the fixed "+60"
                    // prefix instead.
                    mobile = "+60"+mobile;
                }

                if (cancel) {
                    // There was an error; don't attempt activation and focus the first
                    // form field with an error.
                    focusView.requestFocus();
                } else if(pos == 0){
                    // focusView is the occupancy spinner here, because the chain stopped at the
                    // pos == 0 branch. Touch-mode focus is used so the spinner can take focus on a
                    // touch screen.
                    focusView.requestFocusFromTouch();
                    Toast.makeText(getActivity(),
                            getResources().getString(R.string.txt_please_select_required_data),
                            Toast.LENGTH_SHORT).show();
                } else {

                        // The request sends the output of CommonUtilities.md5Hex, not the typed
                        // password, as sPassword.
                        String passStr = CommonUtilities.md5Hex(password);
                        // try to activate account before login

                        if (!CommonUtilities.isNetworkAvailable(getActivity())) {
                            CommonUtilities.dismissProgressDialog();
                            String message = getResources().getString(R.string.no_internet_connection);
                            CommonUtilities.showMessageDialog(getActivity(), message, false);
                        } else {
                            if (CommonUtilities.isHostReachable()) {

                                /*********************Extra Field Value in String Format******************************/
                                if(extraFieldValues.size() > 0){
                                    // Entries are joined as id,value with || between them and no
                                    // trailing separator. The result is appended to whatever
                                    // extraFieldsPayload already holds.
                                    for(int i = 0; i < extraFieldValues.size(); i++){
                                        extraFieldsPayload = extraFieldsPayload+extraFieldValues.get(i).get("id").toString();
                                        extraFieldsPayload +=",";
                                        extraFieldsPayload += extraFieldValues.get(i).get("value").toString();
                                        if(!(i == extraFieldValues.size() - 1)){
                                            extraFieldsPayload += "||";
                                        }
                                    }
                                }

                                // The activation task then receives the hashed password, the
                                // country-prefixed mobile and the current gender, occupancy and
                                // photo path.
                                Log.d("VisitorSignUpActivationFormFragment", "String: "+extraFieldsPayload);

                                /*********************End: Extra Field Value in String Format******************************/

                                new activateResidentOwnerAcc(activateAction, propertyId, fullName, email, mobile, gender, passStr, occupancy, photoPath, appVersion, deviceVersion, deviceModel).execute();
                                // The network flag is cleared once the request has been started.
                                CommonUtilities.networkFlag = false;
                            } else {
                                CommonUtilities.dismissProgressDialog();
                                String message = getResources().getString(R.string.lost_connection_to_host);
                                CommonUtilities.showMessageDialog(getActivity(), message, false);
                            }
                        }
                    }
            }
        });
    }

    /**
     * Positions map to "M" and "F". gender is only set by this listener, so it keeps the code of
     * the last position the spinner reported.
     */
    public void setupGenderSpinner(){
        genderOptions = new String[2];
        genderOptions[0] = getResources().getString(R.string.txt_male);
        genderOptions[1] = getResources().getString(R.string.txt_female);

        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        gender = "M";
                        // The default avatar follows the gender only until a real photo is chosen.
                        if(!photoSelected){
                            photoImage.setImageResource(R.drawable.default_photo_male_user);
                        }
                        break;
                    case 1:
                        gender = "F";
                        if(!photoSelected){
                            photoImage.setImageResource(R.drawable.default_photo_female_user);
                        }
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change,genderOptions){
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Passing null as convertView makes each dropdown row be inflated fresh instead of
                // reusing an old row view.
                View mView = super.getDropDownView(position, null, parent);

                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(adapter);
    }

    /**
     * Position 0 is a hint that stays selectable in the closed spinner but is hidden in the
     * dropdown. The listener maps 1, 2 and 3 to "O", "R" and "V", and the initial selection comes
     * from the OCCUPANCY argument.
     */
    public void setupOccupancySpinner(){
        occupancyOptions = new String[4];
        occupancyOptions[0] = getResources().getString(R.string.txt_please_select);
        occupancyOptions[1] = getResources().getString(R.string.txt_owner);
        occupancyOptions[2] = getResources().getString(R.string.txt_rental);
        occupancyOptions[3] = getResources().getString(R.string.txt_vacant);

        occupancySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selecting position 0 leaves occupancy at its previous value; the next handler
                // blocks submission by checking the position.
                switch (position) {
                    case 1:
                        occupancy = "O";
                        break;
                    case 2:
                        occupancy = "R";
                        break;
                    case 3:
                        occupancy = "V";
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change,occupancyOptions){
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView;

                // The hint row is replaced by a zero-height, GONE TextView, so it takes no space
                // in the dropdown and cannot be tapped.
                if(position == 0){
                    // Disable the first item from Spinner
                    // First item will be use for hint
                    TextView hintView = new TextView(getContext());
                    mView = hintView;
                    hintView.setHeight(0);
                    hintView.setVisibility(View.GONE);
                }else {
                    mView = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        occupancySpinner.setAdapter(adapter);

        // The argument decides the starting row, for example "R" selects position 2. Any other
        // value leaves the spinner on the hint.
        if(occupancy.equalsIgnoreCase("O")){
            occupancySpinner.setSelection(1);
        }else if(occupancy.equalsIgnoreCase("R")){
            occupancySpinner.setSelection(2);
        }else if(occupancy.equalsIgnoreCase("V")){
            occupancySpinner.setSelection(3);
        }else{
            genderSpinner.setSelection(0);
        }
    }

    /**
     * Shows a three-item chooser. Each tap is matched by its label text rather than its index, so
     * the labels must stay distinct.
     */
    private void showPhotoOptions(){

        final CharSequence[] options = { getResources().getString(R.string.txt_take_photo), getResources().getString(R.string.txt_choose_from_gallery), getResources().getString(R.string.txt_action_cancel) };

        AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
        ab.setTitle(getResources().getString(R.string.txt_add_photo));
        ab.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (options[which].equals(getResources().getString(R.string.txt_take_photo))){
                    takePhoto();

                }else if (options[which].equals(getResources().getString(R.string.txt_choose_from_gallery))){
                    pickPhoto();

                }else if (options[which].equals(getResources().getString(R.string.txt_action_cancel))){
                    dialog.dismiss();
                }


            }
        });
        ab.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Picker results are handled only when the result is OK. The settings-return branches
        // below are reached only when it is not.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CAMERA_REQUEST) {
                //photo taken from camera

                Bitmap thumbnail = null;
                // The camera saved its image as temp.jpg in the external storage root. If no file
                // with that name is found, currentPath stays the directory, decoding fails and the
                // exception is caught below.
                File currentPath = new File(Environment.getExternalStorageDirectory().toString());
                // find the temp photo written by the camera
                File[] files = currentPath.listFiles();
                for (File file : files) {
                    if(file.getName().equals("temp.jpg")){
                        currentPath = file;
                    }
                }
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The decoded image is first rotated by ExifUtils using the file's EXIF data,
                    // then scaled to 20 percent, so a 4000x3000 photo becomes 800x600.
                    thumbnail = BitmapFactory.decodeFile(currentPath.getAbsolutePath(), options);

                    //rotate bitmap thumbnail
                    thumbnail = ExifUtils.rotateBitmap(currentPath.getAbsolutePath(), thumbnail);
                    //resize the thumbnail
                    thumbnail = Bitmap.createScaledBitmap(thumbnail, (int) (thumbnail.getWidth() * 0.2), (int) (thumbnail.getHeight() * 0.2), true);

                    photoImage.setImageBitmap(thumbnail);

                    // The preview is already set. The scaled copy is then stored in a default
                    // folder inside an app folder under external storage, with both levels created
                    // one at a time.
                    String imagesDir = Environment.getExternalStorageDirectory() + File.separator + "acmehome";
                    createDirectory(imagesDir);

                    imagesDir += File.separator+"default";
                    createDirectory(imagesDir);

                    // The current time in milliseconds is used as the file name, so each capture
                    // gets a new file.
                    long date = System.currentTimeMillis();
                    photoPath = imagesDir+File.separator+date+".jpg";
                    Log.d("VisitorSignUpActivationFormFragment", "Image Path: "+photoPath);

                    // Integer division by 1048576 rounds down to whole MiB, so a 25.9 MiB capture
                    // counts as 25 and passes, while 26 MiB or more shows the upload-failed
                    // dialog.
                    Long file_size = currentPath.length()/(1024 * 1024);

                    //delete temp
                    currentPath.delete();

                    //compress new Bitmap
                    File newFile = new File(photoPath);

                    if (file_size > 25){
                        showUploadFailedDialog();

                    }else {

                        try {
                            // The 20 percent bitmap is written as a JPEG at quality 85, and this
                            // new file is what the activation request uploads.
                            FileOutputStream fos = new FileOutputStream(newFile);
                            thumbnail.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                            fos.flush();
                            fos.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == PHOTO_REQUEST) {
                //photo selected from gallery
                //Get the photo result uri
                Uri selectedImage = data.getData();
                //From the uri to get the cursor and the file path
                String[] filePath = { MediaStore.Images.Media.DATA };

                // The DATA column of the media store gives a file-system path. The gallery photo
                // is uploaded from that original file, while the view only shows a copy rotated by
                // ExifUtils and scaled to 80 percent, for example 1000x800 becoming 800x640.
                Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                        filePath, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePath[0]);
                photoPath = cursor.getString(columnIndex);

                cursor.close();

                //Convert the image to bitmap and scale it for display
                Bitmap bm = BitmapFactory.decodeFile(photoPath);

                //rotate bitmap image
                bm = ExifUtils.rotateBitmap(photoPath, bm);

                //resize bitmap image
                bm = Bitmap.createScaledBitmap(bm, (int) (bm.getWidth() * 0.8),(int) (bm.getHeight() * 0.8), true);

                Log.w("jdoe","2-"+photoPath);
                //Set the bitmap to the photo view
                photoImage.setImageBitmap(bm);
            }

            // Set for any OK result. From now on, a gender change no longer swaps the preview back
            // to a default avatar.
            photoSelected = true;
        } else if (requestCode == CAMERA_STATUS) {
            // continue if permission was granted in settings
            if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                // The user returned from the settings page opened by takePhoto. If the camera is
                // now granted, the flag is cleared and the camera opens straight away.
                settingsOpened = false;
                launchImagePicker(CAMERA_REQUEST);
            }
        } else if (requestCode == STORAGE_STATUS) {
            // continue if permission was granted in settings; pick photo
            if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED) {
                // The user returned from the settings page opened by pickPhoto. If storage is now
                // granted, the gallery opens straight away.
                launchImagePicker(PHOTO_REQUEST);
            }
        }
    }

}
