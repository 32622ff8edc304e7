/*
 * Displays the signed-in user's profile and lets the user open an edit screen or change the
 * password. onCreate reads the session values and, only when the network and host checks pass,
 * starts GetUser; onCreateView binds the views, sets up the toolbar and attaches the listeners.
 * GetUser fetches the profile on a background thread into this fragment's string fields, then on
 * the main thread fills the views and reveals the two action buttons. The password dialog checks
 * its input before starting updtUserPassword. That task writes the same requestParams, response
 * and success fields as GetUser and reports the result in an alert.
 */
package com.ixririx.pruksa.fragment.Security;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.fragment.MyAccount.UserEditProfileFragment;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the signed-in user's profile from the "getUser" web service and offers two actions:
 * opening the edit-profile screen and changing the password. Session values are read in onCreate; profile
 * values are filled in by GetUser.
 */
public class SecurityUserProfileNewFragment extends Fragment
{
    /**
     * The toolbar views belong to the hosting activity, not to this fragment's layout, so they are
     * looked up through getActivity().
     */
    private ImageButton toolbarIcon;
    private TextView toolbarTitle;

    /**
     * Both buttons are made visible only after GetUser reports success.
     */
    private ImageButton editProfileButton;
    private ImageButton changePasswordButton;

    private ProgressBar progressBar;
    /**
     * Kept as a field so the success alert of updtUserPassword can close it and the cancel button
     * can dismiss it.
     */
    private AlertDialog changePasswordDialog;
    /**
     * Replaced by the new dialog's button each time showChangePasswordDialog runs. It is disabled
     * while a password request is in flight and enabled again only from the failure alert.
     */
    private Button saveButton;
    /**
     * Their layout weights are raised to 6 for one exact screen size in onCreateView.
     */
    private Space spaceOne, spaceTwo;
    private ImageView logoImage, logoCircleImage;
    private TextView emailView, mobileView, nationalityView, idLicenseView;

    private SessionManager sessionManager;

    //User information
    private String companyId, companyName, companyType, companyPropertyType, companyLogo, condoId;
    /**
     * Only userType, userId, userPhoto and userGender among these come from the session. The rest
     * stay null until GetUser parses the response.
     */
    private String userId, userType, userName, userGender, userIdentityNo, userTelephone, userSex, userPhoto, userMobile, userNationality, userEmail,userPhotoUrl;

    /**
     * Action names sent as the sAction request parameter.
     */
    private String getUserAction = "getUser";
    private String updatePhotoAction = "updtUserPhoto";
    private String updatePasswordAction = "updtUserPassword";

    /**
     * Session token, sent as sToken with every request.
     */
    private String token;

    /**
     * A single parameter set shared by both tasks. Each task puts its keys into it before sending.
     */
    RequestParams requestParams = new RequestParams();

    /**
     * Last web service reply. doInBackground writes it and onPostExecute reads it.
     */
    HashMap<String, Object> response;

    /**
     * Parsed from the reply's "success" entry and read again in onPostExecute to choose the
     * branch.
     */
    Boolean success;
    JSONArray userData;

    private String myUsersAction = "myUsers";
    /**
     * Filled by GetUser in the background only when the photo URL is neither the text "null" nor
     * blank. It stays null otherwise, which selects the default logo.
     */
    private Bitmap photoBitmap = null;
    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Inflates the layout, reuses the activity's toolbar with a visible back button, binds the
     * views, adjusts spacing for one display size and wires up the buttons.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View rootView = inflater.inflate(R.layout.fragment_security_user_profile_new, container, false);

        ((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar().show();
        // The fragment lifecycle calls onCreate before onCreateView, so the session fields are
        // already set here.
        toolbarTitle = (TextView) getActivity().findViewById(R.id.toolbar_title);
        // companyName is one of the session values read in onCreate, not a value from the profile
        // response.
        toolbarTitle.setText(companyName);

        toolbarIcon = (ImageButton)getActivity().findViewById(R.id.toolbar_icon);
        toolbarIcon.setVisibility(View.INVISIBLE);
        // The back button undoes this screen and hides the action bar that was shown above.
        ImageButton backButton = (ImageButton)getActivity().findViewById(R.id.toolbar_back_btn);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
                ((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar().hide();

            }
        });

        bindViews(rootView);


        // Reads the physical display size in pixels. The values are logged and used for the
        // spacing check below.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int displaywidth=displayMetrics.widthPixels;
        int displayheight=displayMetrics.heightPixels;
        Log.d("UserProfileFragment","displaywidth: "+displaywidth+" "+
                "displayheight: "+displayheight+" "+
                displayMetrics.density+" "+
                displayMetrics.densityDpi);

        //Resize the Space height
        if(displaywidth == 1200 && displayheight == 1920)
        {
            // The cast assumes both Space views sit directly in a LinearLayout, because only
            // LinearLayout params carry a weight.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) spaceOne.getLayoutParams();
            params.weight = 6f;
            spaceOne.setLayoutParams(params);

            params = (LinearLayout.LayoutParams) spaceTwo.getLayoutParams();
            params.weight = 6f;
            spaceTwo.setLayoutParams(params);
        }

        setListeners();

        return rootView;
    }

    /**
     * Loads the session into fields and starts the profile fetch. When either connectivity check
     * fails, it shows a message dialog instead, and the profile views stay unfilled.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Called before the session values are read, so any redirect takes place first.
        sessionManager.redirectToLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();

        token = user.get("token");
        userType = user.get("usertype");
        companyId =  user.get("companyid");
        companyName = user.get("companyname");
        companyLogo = user.get("companylogo");
        condoId =  user.get("condoid");
        userId =  user.get("userid");
        companyType = user.get("companytype");
        companyPropertyType = user.get("companypropertytype");
        userPhoto = user.get("userphoto");
        userGender = user.get("usergender");

        if(CommonUtilities.isNetworkAvailable(getActivity())) {

            if(CommonUtilities.isHostReachable()){

                // The task's result arrives later on the main thread. At that point it fills views
                // that onCreateView has bound.
                new GetUser(getUserAction, token, userId).execute();
                CommonUtilities.isCheckingConnection = false;
            }
            else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }

        }
        else {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    /**
     * Must run after bindViews, since both buttons are dereferenced here.
     */
    public void setListeners()
    {

        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChangePasswordDialog();
            }
        });

        editProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The values passed here are whatever GetUser has stored so far. Before a
                // successful fetch they are null. This cannot normally happen, because the button
                // becomes visible only after success.
                Fragment fragment = new UserEditProfileFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle args = new Bundle();
                args.putString("userName", userName);
                args.putString("userEmail",userEmail);
                args.putString("userMobile", userMobile);
                // The "userGender" key carries the Sex value from the profile response, not the
                // session's usergender value.
                args.putString("userGender", userSex);
                args.putString("userNationality", userNationality);
                args.putString("userIdLicense", userIdentityNo);
                args.putString("userPhoto", userPhotoUrl);

                fragment.setArguments(args);

                // The edit screen is added on top while this fragment is hidden, not removed.
                // Popping the "UserProfile" back-stack entry shows this fragment again with its
                // views intact.
                FragmentTransaction mTransaction = fragmentManager.beginTransaction();
                mTransaction.add(R.id.frame_container, fragment);
                mTransaction.hide(SecurityUserProfileNewFragment.this);
                mTransaction.addToBackStack("UserProfile");
                mTransaction.commit();
            }
        });
    }

    private void bindViews(View rootView)
    {
        logoImage = (ImageView)rootView.findViewById(R.id.img_logo);
        logoCircleImage = (ImageView)rootView.findViewById(R.id.img_logo_circle);
        spaceOne = (Space)rootView.findViewById(R.id.space_1);
        spaceTwo = (Space)rootView.findViewById(R.id.space_2);
        editProfileButton = (ImageButton)rootView.findViewById(R.id.ib_edit_profile);
        changePasswordButton = (ImageButton)rootView.findViewById(R.id.ib_change_password);

        emailView = (TextView)rootView.findViewById(R.id.tv_email);
        mobileView = (TextView)rootView.findViewById(R.id.tv_mobile);
        nationalityView = (TextView)rootView.findViewById(R.id.tv_nationality);
        idLicenseView = (TextView)rootView.findViewById(R.id.tv_id_license);
        progressBar = (ProgressBar)rootView.findViewById(R.id.pBar);
    }

    /**
     * Builds a non-cancelable dialog with current, new and retype fields. Pressing save validates
     * the fields and, when they pass, sends the request through updtUserPassword.
     */
    private void showChangePasswordDialog(){

        LayoutInflater dialogLayout = LayoutInflater.from(getActivity());

        View changePasswordView = dialogLayout.inflate(R.layout.dialog_change_password, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(changePasswordView);
        builder.setCancelable(false);

        saveButton = (Button)changePasswordView.findViewById(R.id.btn_save);
        Button cancelButton = (Button)changePasswordView.findViewById(R.id.btn_cancel);
        final EditText currentPasswordEdit = (EditText) changePasswordView.findViewById(R.id.edt_cur_password);
        final EditText newPasswordEdit = (EditText) changePasswordView.findViewById(R.id.edt_new_password);
        final EditText retypePasswordEdit = (EditText) changePasswordView.findViewById(R.id.edt_retype_password);
        final LinearLayout errorLayout = (LinearLayout)changePasswordView.findViewById(R.id.linear_error);
        final TextView errorText = (TextView)changePasswordView.findViewById(R.id.tv_error);
        LinearLayout layoutRoot = (LinearLayout)changePasswordView.findViewById(R.id.layout_root);

        // The custom drawable backgrounds apply only on Lollipop and later. Older versions keep
        // the layout's defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            saveButton.setBackgroundResource(R.drawable.common_dialog_button_right);
            cancelButton.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Reset errors.
                currentPasswordEdit.setError(null);
                newPasswordEdit.setError(null);
                retypePasswordEdit.setError(null);

                // Store the entered values.
                String currentPassword = currentPasswordEdit.getText().toString();
                String newPassword = newPasswordEdit.getText().toString();
                String retypePassword = retypePasswordEdit.getText().toString();

                View focusView = null;
                boolean cancel = false;

                // The emptiness checks run from the bottom field up, and each one overwrites
                // focusView. Focus therefore lands on the topmost empty field. For example, with
                // new and retype both empty, focus goes to the new password field.
                if (TextUtils.isEmpty(retypePassword)) {
                    retypePasswordEdit.setError(getString(R.string.error_field_required));
                    focusView = retypePasswordEdit;
                    cancel = true;
                }

                if (TextUtils.isEmpty(newPassword)) {
                    newPasswordEdit.setError(getString(R.string.error_field_required));
                    focusView = newPasswordEdit;
                    cancel = true;
                }


                if (TextUtils.isEmpty(currentPassword)) {
                    currentPasswordEdit.setError(getString(R.string.error_field_required));
                    focusView = currentPasswordEdit;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; focus the first
                    // form field with an error.
                    focusView.requestFocus();
                }
                else {

                    // Reached only when all three fields are filled. A mismatch is shown in the
                    // inline error area rather than on a field.
                    if(!newPassword.equals(retypePassword)){
                        errorLayout.setVisibility(View.VISIBLE);
                        errorText.setText(getResources().getString(R.string.txt_password_not_match));
                    }
                    else {
                        // Both conditions must hold. A seven-character password fails whatever
                        // isValidPassword returns, and one of eight or more characters still needs
                        // isValidPassword to accept it.
                        if(CommonUtilities.isValidPassword(newPassword) && newPassword.length() >= 8){
                            errorLayout.setVisibility(View.GONE);
                            errorText.setText("");

                            // The current and new passwords go to the server only as the output of
                            // md5Hex, never as the typed text.
                            String hashPassword = CommonUtilities.md5Hex(currentPassword);
                            String hashNewPassword = CommonUtilities.md5Hex(newPassword);

                            //Check network connection
                            if(CommonUtilities.isNetworkAvailable(getActivity())) {

                                if(CommonUtilities.isHostReachable()){
                                    // Disabling save first prevents a second request from starting
                                    // while this one runs.
                                    saveButton.setEnabled(false);
                                    new updtUserPassword(updatePasswordAction, token, userId, hashPassword, hashNewPassword).execute();
                                    CommonUtilities.isCheckingConnection = false;
                                }
                                else {
                                    CommonUtilities.dismissProgressDialog();
                                    String message = getResources().getString(R.string.lost_connection_to_host);
                                    CommonUtilities.showMessageDialog(getActivity(), message, false);
                                }

                            }
                            else {
                                String message = getResources().getString(R.string.no_internet_connection);
                                CommonUtilities.showMessageDialog(getActivity(), message, true);
                            }
                        }
                        else {
                            errorLayout.setVisibility(View.VISIBLE);
                            errorText.setText(getResources().getString(R.string.txt_password_requirement));
                        }
                    }
                }

            }
        });

        // The transparent window background lets the layout's own dialog drawable show as the
        // visible shape.
        changePasswordDialog = builder.create();
        changePasswordDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        changePasswordDialog.show();

        // Attached after show(). This still works, because the click can only happen once the
        // dialog is on screen.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePasswordDialog.dismiss();
            }
        });
    }

    /**
     * Gets the user information.
     */
    private class GetUser extends AsyncTask<Void, Void, Void> {

        /**
         * Each task creates its own WebService. The request and reply, though, go through the
         * fragment's shared fields.
         */
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String companyUserId;

        GetUser(String action, String token, String companyUserId) {
            this.action = action;
            this.token = token;
            this.companyUserId = companyUserId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            requestParams.put("sAction", this.action);
            requestParams.put("sToken", this.token);
            requestParams.put("iCompanyUserId", this.companyUserId);

            response = webService.sendRequest(requestParams);
            // The whole reply is treated as failed unless its "success" entry reads as the text
            // "true", case ignored, as Boolean.parseBoolean requires.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    //get the JSON Array
                    userData = new JSONArray(response.get("data").toString());

                    //get the JSON Object
                    JSONObject userJsonObject = userData.getJSONObject(0);

                    // getString throws JSONException if a key is absent. That skips the remaining
                    // assignments, so the fields read before the missing key keep their values.
                    userName = userJsonObject.getString("Name");
                    userMobile = userJsonObject.getString("Mobile");
                    userTelephone = userJsonObject.getString("Telephone");
                    userEmail = userJsonObject.getString("Email");
                    userSex = userJsonObject.getString("Sex");
                    userNationality = userJsonObject.getString("Nationality");
                    userIdentityNo = userJsonObject.getString("IdentityNo");
                    userPhotoUrl = userJsonObject.getString("Photo");
                    // org.json's getString returns the text "null" for a JSON null, so that text
                    // is treated the same as a blank URL.
                    if(!userPhotoUrl.equals("null") && !userPhotoUrl.trim().equals(""))
                    {
                        photoBitmap = imageLoader.loadImageSync(userPhotoUrl);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("UserProfileFragment","Fail to catch json data. ");

                }

            } else {
                // Couldn't get any data from the url
                Log.e("UserProfileFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // On failure, nothing is updated. The progress bar stays visible and the two action
            // buttons stay hidden.
            if(success)
            {
                // Repeats the check from doInBackground and also covers a null URL. That happens
                // when parsing stopped before the Photo key.
                if(userPhotoUrl == null || userPhotoUrl.equals("null") || userPhotoUrl.trim().equals(""))
                {
                    progressBar.setVisibility(View.GONE);
                    logoImage.setVisibility(View.VISIBLE);
                    logoCircleImage.setVisibility(View.VISIBLE);
                    logoCircleImage.setImageResource(R.drawable.default_security_logo);
                    logoImage.setImageResource(R.drawable.default_security_logo);
                }
                else{
                    // If the background load returned no bitmap, the else branch below falls back
                    // to the default logo.
                    progressBar.setVisibility(View.GONE);
                    logoCircleImage.setVisibility(View.VISIBLE);

                    // A null bitmap means either the load returned nothing or the URL check in
                    // doInBackground did not pass.
                    if(photoBitmap != null)
                    {
                        try {
                            logoImage.setImageBitmap(photoBitmap);
                            logoCircleImage.setImageBitmap(photoBitmap);
                        }
                        catch (Exception e)
                        {
                            Log.e("UserProfileFragment","image loader Error :"+e.getMessage());
                        }
                    }
                    else {
                        logoImage.setVisibility(View.VISIBLE);
                        logoCircleImage.setVisibility(View.VISIBLE);
                        logoImage.setImageResource(R.drawable.default_security_logo);
                        logoCircleImage.setImageResource(R.drawable.default_security_logo);
                    }
                }

                // TextView shows a null value as empty, so fields that were not parsed appear
                // blank.
                emailView.setText(userEmail);
                mobileView.setText(userMobile);
                nationalityView.setText(userNationality);
                idLicenseView.setText(userIdentityNo);

                editProfileButton.setVisibility(View.VISIBLE);
                changePasswordButton.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * update user password
     */
    private class updtUserPassword extends AsyncTask<Void, Void, Void> {

        /**
         * Posts the password change for the current user. The current and new passwords arrive
         * already hashed by the dialog.
         */
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String companyUserId;
        private final String password;
        private final String newPassword;

        updtUserPassword(String action, String token, String companyUserId, String password, String newPassword) {
            this.action = action;
            this.token = token;
            this.companyUserId = companyUserId;
            this.password = password;
            this.newPassword = newPassword;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // The keys from any earlier GetUser call remain in the shared requestParams. These
            // puts replace sAction, sToken and iCompanyUserId and add the two password keys.
            requestParams.put("sAction", this.action);
            requestParams.put("sToken", this.token);
            requestParams.put("iCompanyUserId", this.companyUserId);
            requestParams.put("sPassword", this.password);
            requestParams.put("sNewPassword", this.newPassword);

            response = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            return null;
        }

        /**
         * Shows an alert in both cases. On success, its OK closes the password dialog. On failure,
         * it shows the server's "error" text, and OK enables save again so the user can retry.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            AlertDialog alert;

            if(success)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getResources().getString(R.string.txt_password_changed_success))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.txt_action_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        // Cancelling the password dialog leaves saveButton
                                        // disabled. That does no harm, because the next dialog
                                        // gets a fresh button.
                                        changePasswordDialog.cancel();
                                    }
                                });

                alert = builder.create();
                alert.show();
            }
            else {
                // The failure path expects the reply to contain an "error" entry.
                String errorMessage = response.get("error").toString();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(errorMessage)
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.txt_action_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        saveButton.setEnabled(true);
                                    }
                                });

                alert = builder.create();
                alert.show();
            }

        }
    }
}
