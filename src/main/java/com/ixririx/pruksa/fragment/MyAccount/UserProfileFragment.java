/*
 * Shows the signed-in user's profile from the server and lets the user change the password or
 * replace the profile photo. onCreate reads the session, then starts GetUser, whose onPostExecute
 * fills the views that onCreateView bound and reveals the edit and password buttons. A photo
 * change runs from a camera-or-gallery chooser, through runtime permission handling (request codes
 * 100 and 102, with settings round trips 101 and 103), into onActivityResult, which decodes the
 * image. onActivityResult then queues UploadTask to post the JPEG and UpdtUser to record its file
 * name, rebuild the session and start the home activity for the user type. The request tasks share
 * the fragment's responseMap, requestSuccess and requestParams fields, so each task's
 * onPostExecute reads what its own doInBackground just wrote.
 */
package com.ixririx.pruksa.fragment.MyAccount;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.TextUtils;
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
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.pruksa.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.pruksa.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.pruksa.BottomMenu.VisitorMemberHomeActivityBM;
import com.ixririx.pruksa.helper.MultipartEntity;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.DownloadProfilePhoto;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileFragment extends Fragment {

    /**
     * Code reaches these by position: index 0 is the camera and index 1 is storage. The same
     * strings also serve as keys in permissionPrefs, where true marks a permission that has
     * already been through a request path.
     */
    String[] permissions = { android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE };

    /**
     * These three action names go into the request as sAction and select the server operation that
     * WebService.sendRequest performs.
     */
    private String actionGetUser = "getUser";
    private String actionUpdatePhoto = "updtUserPhoto";
    private String actionUpdatePassword = "updtUserPassword";
    /**
     * onCreate fills most of these from the session. GetUser later overwrites the name, contact,
     * gender, nationality, identity and photo fields with the server's values.
     */
    private String token, userType, companyId, cloudCompanyId, companyName, companyLogo, condoId, userId, userName, userMobile, userTelephone;
    private String userEmail, userGender, userNationality, userIdentityNo, userPhotoUrl, photoFileName, sessionGender;
    /**
     * The empty-string defaults last only until onCreate, which replaces them with whatever the
     * session map holds for each key.
     */
    private String accountsInfo = "", accountCount, companyType, companyPropertyType, sessionIdLicense;
    private String unitNo = "", unitId = "", profileId;
    /**
     * fileTimestamp holds seconds since the epoch, set in onActivityResult. UploadTask and
     * photoFileName both build the same userId + fileTimestamp + ".jpg" name from it, so the
     * uploaded file and the recorded name match.
     */
    private String userPhoto, fileTimestamp;
    /**
     * Unlike the other actions, this one is never sent as sAction. UploadTask uses it as the name
     * of the multipart file part.
     */
    private String actionMyUsers = "myUsers";
    private TextView nameText, emailText, mobileText, nationalityText, idLicenseText;
    private ImageView profileImage, genderIcon;
    private ImageButton editProfileButton, changePasswordButton;
    private Button saveButton;
    private ProgressBar progressBar;
    private SessionManager sessionManager;
    private SharedPreferences permissionPrefs;

    /**
     * Set when the user leaves for the app settings screen to grant the camera. onResume reads it
     * to reopen the camera, and the code-101 result clears it.
     */
    private boolean waitingForSettings = false;

    /**
     * Holds the last image that onActivityResult decoded, and onActivityResult passes it to
     * UploadTask. When decoding fails it keeps its earlier value, and it is null if nothing was
     * ever decoded.
     */
    private Bitmap selectedBitmap;

    /**
     * Set by UploadTask: true only when the server answered the photo upload with 200. UpdtUser
     * records the file name only then.
     */
    private volatile boolean photoUploaded;

    /**
     * GetUser, UpdtUser and updtUserPassword all write these shared fields in doInBackground and
     * read them back in onPostExecute. Each put on requestParams replaces any value an earlier
     * task left under that key.
     */
    HashMap<String, Object> responseMap;
    Boolean requestSuccess;
    JSONArray dataArray = null;
    RequestParams requestParams = new RequestParams();
    /**
     * Kept as a field so that the success dialog of updtUserPassword can close the password dialog
     * after the server accepts the change.
     */
    private AlertDialog passwordDialog;
    private TextView toolbarTitle;
    private ImageButton toolbarIcon;

    private String fragmentFrom = "";

    /**
     * Finds the toolbar views through getActivity(), so the host must be an AppCompatActivity
     * whose layout holds toolbar_title, toolbar_icon and toolbar_back_btn. The toolbar icon is
     * hidden while this screen shows.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_user_profile, container, false);

        ( (android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();            // to show the actionbar
        toolbarTitle = (TextView) getActivity().findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.txt_my_profile));

        toolbarIcon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        toolbarIcon.setVisibility(View.INVISIBLE);

        ImageButton backButton = (ImageButton) getActivity().findViewById(R.id.toolbar_back_btn);
        // fragmentFrom comes from the FRAGMENT_FROM argument read in onCreate(). Its default "" keeps the
        // back button visible.
        backButton.setVisibility(fragmentFrom.equalsIgnoreCase("VisitorMemberHomeActivityBM")?View.GONE:View.VISIBLE);

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Pops this screen and hides the action bar again, undoing the show() call at the
                // top of onCreateView.
                getActivity().getSupportFragmentManager().popBackStack();
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }
        });

        // Must run before setClickListeners, because the listeners attach to the button and image
        // fields that bindViews assigns.
        bindViews(v);

        // Click Listeners
        setClickListeners();

        return v;
    }

    // Bind all views to the UI
    private void bindViews(View v) {

        // The views are cached in fields because GetUser's onPostExecute fills them after the
        // request returns. progressBar and profileImage are also handed to DownloadProfilePhoto,
        // which swaps them while the photo loads.
        nameText = (TextView) v.findViewById(R.id.tv_name);
        emailText = (TextView) v.findViewById(R.id.tv_email);
        mobileText = (TextView) v.findViewById(R.id.tv_mobile);
        nationalityText = (TextView) v.findViewById(R.id.tv_nationality);
        idLicenseText = (TextView) v.findViewById(R.id.tv_id_license);
        profileImage = (ImageView) v.findViewById(R.id.img_photo);
        changePasswordButton = (ImageButton) v.findViewById(R.id.btn_change_password);
        editProfileButton = (ImageButton) v.findViewById(R.id.btn_edit_profile);
        genderIcon = (ImageView) v.findViewById(R.id.img_gender);
        progressBar = (ProgressBar) v.findViewById(R.id.pBar);
    }


    /**
     * Loads the profile for the session's user id and token. onPreExecute shows a progress dialog.
     * doInBackground copies the first element of the response's data array into fragment fields,
     * and onPostExecute pushes those fields into the views.
     */
    private class GetUser extends AsyncTask<Void, Void, Void> {

        /**
         * Each task creates its own WebService. Only requestParams and the response fields are
         * shared with the other tasks.
         */
        WebService webService = new WebService();
        private final String token, userId, action;

        GetUser(String action, String token, String userId) {

            this.action = action;
            this.token = token;
            this.userId = userId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // These three keys replace whatever an earlier task left under the same names in the
            // shared requestParams.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iCompanyUserId", userId);

            responseMap = webService.sendRequest(requestParams);
            // The success value is read through its string form. Boolean.parseBoolean yields true
            // only for "true" in any letter case, so "1" or "yes" counts as a failure.
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            if (requestSuccess) {
                try {

                    // The data value is JSON array text. Only element 0 is read, and an empty
                    // array makes getJSONObject(0) throw JSONException, which the catch below
                    // handles.
                    dataArray = new JSONArray(responseMap.get("data").toString());
                    JSONObject jsonObject = dataArray.getJSONObject(0);
                    userName = jsonObject.getString("Name");
                    userMobile = jsonObject.getString("Mobile");
                    userTelephone = jsonObject.getString("Telephone");
                    userEmail = jsonObject.getString("Email");
                    userGender = jsonObject.getString("Sex");
                    userNationality = jsonObject.getString("Nationality");
                    userIdentityNo = jsonObject.getString("IdentityNo");
                    // If a key is missing, the JSONException leaves this and later fields
                    // unchanged, and the catch below counts the request as failed.
                    userPhotoUrl = jsonObject.getString("Photo");

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("UserProfileFragment", "Fail to catch json data. ");
                    // An empty data array or a missing key leaves the profile unread, so
                    // onPostExecute must not fill the screen from it.
                    requestSuccess = false;
                }
            }
            else {
                Log.e("UserProfileFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is dismissed before the isAdded check, so it does not stay on screen when
            // the fragment has already been detached.
            CommonUtilities.dismissProgressDialog();

            // if activity has been finished by dismissing it,
            // the method will stop running the rest of the operation
            if ( !isAdded() ) {
                return;
            }

            // Load user photo based on user's type (residence, komiti, security, visitor)
            if (requestSuccess) {

                // A photo is treated as absent when the field is null, blank, or the literal text
                // "null". The org.json getString call returns that literal text for a JSON null.
                if (userPhotoUrl != null && !userPhotoUrl.equals("null") && !userPhotoUrl.trim().equals("")) {
                    // With a URL present, DownloadProfilePhoto receives the spinner and the image
                    // view so that it can swap them itself. It also gets the gender and user type.
                    DownloadProfilePhoto downloadProfilePhoto = new DownloadProfilePhoto(userPhotoUrl, userGender, progressBar, profileImage, userType);
                    downloadProfilePhoto.execute();
                }
                else {
                    // Even the local default image is shown behind the spinner for 1000 ms,
                    // matching the spinner step of the download path.
                    progressBar.setVisibility(View.VISIBLE);
                    profileImage.setVisibility(View.GONE);

                    // Both guard types get the security default whatever their gender. Other users
                    // get the picture for "M" or "F", and any other value falls back to the male
                    // picture.
                    if (userType.equals("SECGUARDHS") || userType.equals("SECGUARD"))
                        profileImage.setImageResource(R.drawable.default_security_logo);

                    else {
                        if (userGender.equalsIgnoreCase("M"))
                            profileImage.setImageResource(R.drawable.default_photo_male_user);
                        else if (userGender.equalsIgnoreCase("F"))
                            profileImage.setImageResource(R.drawable.default_photo_female_user);
                        else
                            profileImage.setImageResource(R.drawable.default_photo_male_user);
                    }

                    // onPostExecute runs on the main thread, so this Handler posts the swap back
                    // to the main thread one second later.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            profileImage.setVisibility(View.VISIBLE);
                        }

                    }, 1000);
                }

                nameText.setText(userName);

                // Any gender value other than M or F, compared without regard to case, hides the
                // gender icon instead of showing a default.
                if (userGender.equalsIgnoreCase("M"))
                    genderIcon.setImageResource(R.drawable.icon_gender_male);
                else if (userGender.equalsIgnoreCase("F"))
                    genderIcon.setImageResource(R.drawable.icon_gender_female);
                else
                    genderIcon.setVisibility(View.GONE);

                emailText.setText(userEmail);
                mobileText.setText(userMobile);
                nationalityText.setText(userNationality);
                idLicenseText.setText(userIdentityNo);

                // Both buttons are made visible only here, after a successful load, so their
                // listeners run with fields that GetUser has filled.
                editProfileButton.setVisibility(View.VISIBLE);
                changePasswordButton.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setClickListeners() {

        changePasswordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showChangePasswordDialog();
            }
        });

        editProfileButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CommonUtilities.prepareNavigation(getActivity(), userType);
                // The edit screen receives the values GetUser last stored, including the raw photo
                // URL. If no load has succeeded, these values are whatever the fields held before,
                // possibly null.
                Fragment fragment = new UserEditProfileFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("userName", userName);
                bundle.putString("userEmail", userEmail);
                bundle.putString("userMobile", userMobile);
                bundle.putString("userGender", userGender);
                bundle.putString("userNationality", userNationality);
                bundle.putString("userIdLicense", userIdentityNo);
                bundle.putString("userPhoto", userPhotoUrl);

                fragment.setArguments(bundle);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Adding the edit screen and hiding this one, instead of replacing it, keeps this
                // instance and its loaded fields alive. Popping the "UserProfile" back stack entry
                // reverses both steps and shows this screen again.
                fragmentTransaction.add(R.id.frame_container, fragment);
                fragmentTransaction.hide(UserProfileFragment.this);
                fragmentTransaction.addToBackStack("UserProfile");
                fragmentTransaction.commit();
            }
        });

        // Tapping the photo is the only entry point to the camera and gallery flows below.
        profileImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showPhotoOptionsDialog();
            }
        });
    }

    private void showChangePasswordDialog() {

        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View passwordDialogLayout = layoutInflater.inflate(R.layout.dialog_change_password, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(passwordDialogLayout);
        // Because the dialog is not cancelable, only the Cancel button or the success dialog's OK
        // closes it. Back presses and outside taps have no effect.
        alertDialogBuilder.setCancelable(false);

        // saveButton is a field rather than a local so that updtUserPassword's failure dialog can
        // re-enable it after the user reads the error.
        saveButton = (Button) passwordDialogLayout.findViewById(R.id.btn_save);
        Button cancelButton = (Button) passwordDialogLayout.findViewById(R.id.btn_cancel);

        final EditText edtCurPassword = (EditText) passwordDialogLayout.findViewById(R.id.edt_cur_password);
        final EditText edtNewPassword = (EditText) passwordDialogLayout.findViewById(R.id.edt_new_password);
        final EditText edtRetypePassword = (EditText) passwordDialogLayout.findViewById(R.id.edt_retype_password);
        final LinearLayout errorLayout = (LinearLayout) passwordDialogLayout.findViewById(R.id.linear_error);
        final TextView errorMsgText = (TextView) passwordDialogLayout.findViewById(R.id.tv_error);

        LinearLayout layoutRoot = (LinearLayout) passwordDialogLayout.findViewById(R.id.layout_root);

        // The rounded dialog and button backgrounds are applied only on API 21 and above. Older
        // versions keep the layout's own backgrounds.
        if (Build.VERSION.SDK_INT >= 21) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            saveButton.setBackgroundResource(R.drawable.common_dialog_button_right);
            cancelButton.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                View focusView = null;
                boolean cancel = false;

                // Reset errors
                edtCurPassword.setError(null);
                edtNewPassword.setError(null);
                edtRetypePassword.setError(null);

                String curPassword = edtCurPassword.getText().toString();
                String newPassword = edtNewPassword.getText().toString();
                String retypePassword = edtRetypePassword.getText().toString();

                // Check that all password fields are filled in
                if (TextUtils.isEmpty(retypePassword)) {
                    // The checks run from the last field upward, so focusView ends on the topmost
                    // empty field. For example, with new and retype both empty, both show errors
                    // and focus lands on the new-password field.
                    edtRetypePassword.setError(getString(R.string.error_field_required));
                    focusView = edtRetypePassword;
                    cancel = true;
                }

                if (TextUtils.isEmpty(newPassword)) {
                    edtNewPassword.setError(getString(R.string.error_field_required));
                    focusView = edtNewPassword;
                    cancel = true;
                }

                if (TextUtils.isEmpty(curPassword)) {
                    edtCurPassword.setError(getString(R.string.error_field_required));
                    focusView = edtCurPassword;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();
                }

                else {
                    // The match check runs only once all three fields are filled. A mismatch is
                    // shown in the error strip inside the dialog rather than as a field error.
                    if (!newPassword.equals(retypePassword)) {
                        errorMsgText.setText(getResources().getString(R.string.txt_password_not_match));
                        errorLayout.setVisibility(View.VISIBLE);
                    }
                    else {
                        // The new password must pass CommonUtilities.isValidPassword and also be
                        // at least 8 characters long. A 7-character password that passes
                        // isValidPassword is still rejected here.
                        if (!CommonUtilities.isValidPassword(newPassword) || newPassword.length() < 8) {
                            errorMsgText.setText(getResources().getString(R.string.txt_password_requirement));
                            errorLayout.setVisibility(View.VISIBLE);
                        }
                        else {
                            // passwords are same and follow the format
                            errorLayout.setVisibility(View.GONE);
                            errorMsgText.setText("");
                            // Both the current and the new password go through
                            // CommonUtilities.md5Hex before they are sent. The typed text itself
                            // is never placed in the request.
                            String curPasswordHashed = CommonUtilities.md5Hex(curPassword);
                            String newPasswordHashed = CommonUtilities.md5Hex(newPassword);

                            // to prevent spamming of button
                            saveButton.setEnabled(false);   // disable button

                            // update password to server
                            if (CommonUtilities.isNetworkAvailable(getActivity())) {    // network available
                                // cn test the url is reachable
                                if (CommonUtilities.isHostReachable()) {

                                    // The save button stays disabled while this task runs. It is
                                    // enabled again only by the OK button of the failure dialog,
                                    // or by the offline and unreachable branches below.
                                    updtUserPassword updtUserPassword = new updtUserPassword(actionUpdatePassword, token, userId, curPasswordHashed, newPasswordHashed);
                                    updtUserPassword.execute();
                                    // The shared isConnectionLost flag is cleared once a request
                                    // has been started.
                                    CommonUtilities.isConnectionLost = false;
                                }
                                else {

                                    CommonUtilities.dismissProgressDialog();
                                    String lostConnectionMsg = getResources().getString(R.string.lost_connection_to_host);
                                    CommonUtilities.showMessageDialog(getActivity(), lostConnectionMsg, false);
                                    // Save is enabled again here because no request was sent, so
                                    // the user can retry once the connection returns.
                                    saveButton.setEnabled(true);
                                }
                            }
                            else {

                                String noInternetMsg = getResources().getString(R.string.no_internet_connection);
                                CommonUtilities.showMessageDialog(getActivity(), noInternetMsg, true);
                                saveButton.setEnabled(true);
                            }
                        }
                    }
                }
            }
        });

        // The dialog is built only after the save listener is attached. A transparent window
        // background lets the layout's own rounded drawable show instead of the default dialog
        // frame.
        passwordDialog = alertDialogBuilder.create();
        passwordDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        passwordDialog.show();

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // passwordDialog is assigned each time the dialog opens, so Cancel always
                // dismisses the dialog currently showing.
                passwordDialog.dismiss();
            }
        });
    }

    //When permissions are completely denied Don't ask again
    // the user must enable camera and storage in settings menu by themselves, giving the guidance to the user
    @Override
    public void onResume() {	//onResume
        super.onResume();
        // Only the camera permission, permissions[0], is checked before opening the camera.
        // openImageSource itself checks no permissions.
        if(waitingForSettings) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                openImageSource(1);
            }
        }
    }

    /**
     * Records the uploaded photo's file name for the user. On success it rewrites the session and
     * returns to the home screen for the user's type.
     * A photo that UploadTask could not upload is not recorded, and the request counts as failed.
     */
    private class UpdtUser extends AsyncTask<Void, Void, Void> {

        /**
         * Its own fields shadow the fragment's token and userId, which is why onPostExecute
         * qualifies them with UserProfileFragment.this.
         */
        WebService webService = new WebService();
        private final String action, token, userId, photo;

        UpdtUser(String action, String token, String userId, String photo) {

            this.action = action;
            this.token = token;
            this.userId = userId;
            this.photo = photo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // photoUploaded is read on the background thread. With execute(), AsyncTask's default
            // serial executor finishes UploadTask's doInBackground before this one starts, so the
            // flag reflects the upload queued just before this task.
            if (!photoUploaded) {
                requestSuccess = false;
                return null;
            }
            // The request sends the bare file name under sPhoto. The full URL is built only later,
            // for the session.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iCompanyUserId", userId);
            requestParams.put("sPhoto", photo);

            responseMap = webService.sendRequest(requestParams);
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // On failure nothing is shown, and the preview that onActivityResult already placed in
            // profileImage stays on screen.
            if (requestSuccess) {

                // Turns the bare name into a full URL. For example, userId "7" and fileTimestamp
                // "1500" give baseUrl + "/uploads/Users/71500.jpg".
                photoFileName = CommonUtilities.baseUrl + "/uploads/Users/" + photoFileName;

                // update to session
                sessionManager.clearSession();
                // The session is rebuilt from the values read in onCreate, plus the new photo URL
                // and the userName loaded by GetUser. Gender and the id license still come from
                // the session copies, not from the server values.
                sessionManager.saveFullLoginSession(UserProfileFragment.this.token, UserProfileFragment.this.userId, companyId, cloudCompanyId, companyType, companyPropertyType, userType, userName, sessionGender, sessionIdLicense, companyName, condoId, companyLogo, photoFileName, accountsInfo, accountCount, unitNo, unitId, profileId);

                navigateToHome();
            }
        }
    }

    /**
     * Picks the home activity for the user type: the two guard types, the two resident types,
     * owner, committee and staff, or visitor. Any other value starts nothing.
     * FLAG_ACTIVITY_CLEAR_TOP drops activities above an existing instance, the caller extra names
     * the edit-profile screen, and overridePendingTransition(0, 0) turns off the animation.
     */
    public void navigateToHome() {

        Log.d("UserProfileFragment", userType);
        Intent intent = null;

        // A switch on a String calls hashCode on it, so userType must not be null here.
        switch (userType) {
            case "SECGUARD":
            case "SECGUARDHS":
                intent = new Intent(getActivity(), SecurityHomeActivityBM.class);
                break;
            case "RESIDENT":
            case "RESIDENTOWNER":
                intent = new Intent(getActivity(), ResidenceHomeActivityBM.class);
                break;
            case "OWNER":
            case "COMMITTEE":
            case "STAFF":
                intent = new Intent(getActivity(), CommitteeHomeActivityBM.class);
                break;
            case "VISITOR":
                intent = new Intent(getActivity(), VisitorMemberHomeActivityBM.class);
                break;
            default:
                break;
        }

        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle extras = new Bundle();
            extras.putString("caller", "EditProfileFragment");
            intent.putExtras(extras);
            startActivity(intent);
            getActivity().overridePendingTransition(0, 0);
        }
    }

    /**
     * Sends the hashed current and new passwords for the session user. Its onPostExecute either
     * closes the password dialog on success or shows the server's error and lets the user try
     * again.
     */
    private class updtUserPassword extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action, token, userId, oldPassword, newPassword;

        updtUserPassword(String action, String token, String userId, String oldPassword, String newPassword) {

            this.action = action;
            this.token = token;
            this.userId = userId;
            this.oldPassword = oldPassword;
            this.newPassword = newPassword;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iCompanyUserId", userId);
            requestParams.put("sPassword", oldPassword);
            requestParams.put("sNewPassword", newPassword);

            responseMap = webService.sendRequest(requestParams);
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            AlertDialog alert11;

            // On success the OK button closes the whole password dialog. Save stays disabled, but
            // that dialog is gone, and the next open inflates a fresh button.
            if (requestSuccess) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getResources().getString(R.string.txt_password_changed_success))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.txt_action_ok), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {

                                passwordDialog.cancel();
                            }
                        });
                alert11 = builder.create();
            }
            else {

                // On failure the dialog shows the text of the response's "error" entry, and the
                // password dialog stays open with its fields intact.
                String errorMsg = responseMap.get("error").toString();

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(errorMsg)
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.txt_action_ok), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {

                                saveButton.setEnabled(true);   // enable button
                            }
                        });
                alert11 = builder.create();
            }

            alert11.show();
        }
    }

    /**
     * Shows three choices: camera, gallery and cancel. Camera and gallery each go through their
     * own permission check before any picker opens.
     */
    private void showPhotoOptionsDialog() {

        final CharSequence[] options = {getResources().getString(R.string.txt_take_photo), getResources().getString(R.string.txt_choose_from_gallery), getResources().getString(R.string.txt_action_cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getResources().getString(R.string.txt_add_photo));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                // The tapped item is matched by comparing its label with the string resources
                // rather than by its index, so reordering the options array keeps each action.
                if (options[item].equals(getResources().getString(R.string.txt_take_photo))) {
                    launchCameraWithPermission();
                }
                else if (options[item].equals(getResources().getString(R.string.txt_choose_from_gallery))) {
                    launchGalleryWithPermission();
                }
                else if (options[item].equals(getResources().getString(R.string.txt_action_cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Builds a capture intent that writes to temp.jpg at the root of external storage. It opens
     * the camera directly only when both the camera and storage permissions are granted. Otherwise
     * it asks for them, explains why, or points the user to the app settings screen.
     */
    public void launchCameraWithPermission() {

        final Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        // This file name must match the one that onActivityResult searches for under the same
        // directory.
        File photo = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
        // The authority must match a FileProvider declared by the app whose paths cover this file,
        // or getUriForFile throws IllegalArgumentException.
        Uri photoUri = FileProvider.getUriForFile(getActivity(), "com.ixririx.pruksa.provider", photo);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

        if ( (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) &&
                (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED) ) {
            // Request code 1 is handled in onActivityResult as the camera result. The two flags in
            // CommonUtilities mark that an external picker is in front.
            startActivityForResult(intent, 1);
            // define flag that activity is open
            CommonUtilities.isCameraOpen = true;
            CommonUtilities.isImagePickerOpen = true;
        }
        else {
            // if camera and storage permission are not granted
            if ( !android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]) && !android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1]) ) {

                //if user is asking first time, get the permission
                if (!permissionPrefs.getBoolean(permissions[0], false)) {
                    // Neither permission shows a rationale here. That happens both before the
                    // first request and after a permanent denial, so the stored camera flag tells
                    // them apart: false means the user has not been asked yet.
                    requestPermissions(permissions, 100);
                }

                // permission denied permanently
                else {
                    // A permanent denial cannot be undone from inside the app, so this dialog only
                    // offers the app settings screen or a refusal.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50,0, 0);
                    builder.setCustomTitle(title);

                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of ResiHub<br/>" +
                            "<b>Storage</b><br/>This lets ResiHub storage and access information like photos on your phone " +
                            "and its SD card.<br/><br/>To enable this, click App Settings below and activate Camera, " +
                            "Storage under the Permissions menu."));
                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                            // This is set before leaving for settings so that onResume() can reopen the
                            // camera on return. onResume() checks only the camera permission.
                            // waitingForSettings is cleared only by the 101 result.
                            waitingForSettings = true;
                            Intent appSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            appSettings.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                            // Request code 101 returns through onActivityResult, which clears
                            // waitingForSettings and opens the camera if the camera permission is
                            // now granted.
                            startActivityForResult(appSettings, 101);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();

                            Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                }
            }

            else {
                // At least one permission shows a rationale here, meaning it was denied once
                // without being blocked permanently. The dialog explains before asking again.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50,0, 0);
                builder.setCustomTitle(title);
                final String message;
                // If the camera shows no rationale, storage must be the one that does, so only
                // storage is described. Likewise a storage without rationale means only the camera
                // is described. If both show one, both are described.
                if ( (!android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) ) {
                    builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets ResiHub storage and access information like photos on your phone " +
                            "and its SD card."));
                    message = "You denied storage access";
                }
                else if ( (!android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) ) {
                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of ResiHub<br/>"));
                    message = "You denied camera access";
                }
                else {
                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of ResiHub<br/>" +
                            "<b>Storage</b><br/>This lets ResiHub storage and access information like photos on your phone " +
                            "and its SD card."));
                    message = "You denied camera and storage access";
                }
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                        // requesting permission
                        requestPermissions(permissions, 100);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();

                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            }

            // The camera key is set on every path that did not open the camera, including the
            // first request. After a first system prompt that ends in "don't ask again", the next
            // tap therefore finds no rationale and a true flag and shows the settings dialog.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[0],true);
            editor.commit();
        }

    }

    /**
     * Opens the picker without checking permissions, so callers must have confirmed them first. A
     * type other than 1 or 2 returns before any flag is set.
     */
    private void openImageSource(int type) {		// 1= camera, 2=gallery

        if (type == 1) {
            Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
            // The camera writes to the same temp.jpg and provider authority as
            // launchCameraWithPermission, because onActivityResult looks only for that name.
            File photo = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
            Uri photoUri = FileProvider.getUriForFile(getActivity(), "com.ixririx.pruksa.provider", photo);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // isCameraOpen is set only for the camera. The shared isImagePickerOpen flag below is
            // set for both sources.
            startActivityForResult(cameraIntent, 1);
            // define flag that activity is open
            CommonUtilities.isCameraOpen = true;
        }

        else if (type == 2) {
            // Request code 2 is handled in onActivityResult as the gallery result. The image path
            // is read from the MediaStore DATA column.
            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, 2);
        }
        else {
            return;
        }
        // flag for onActivityResult() method to recognize where the request is coming from
        CommonUtilities.isImagePickerOpen = true;
    }

    /**
     * Posts the selected bitmap as a JPEG multipart upload. The result, kept in photoUploaded, never
     * reaches the UI.
     */
    private class UploadTask extends AsyncTask<Bitmap, Void, Void> {

        @Override
        protected Void doInBackground(Bitmap... params) {
            // A null bitmap sends nothing; onActivityResult then starts no UpdtUser.
            if (params[0] == null)
                return null;
            // The bitmap is compressed in memory to JPEG at quality 50 and streamed from that byte
            // array as a multipart POST to baseUrl + "/upload_file.php".
            Bitmap bitmap = params[0];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bytes);
            ByteArrayInputStream fileStream = new ByteArrayInputStream(bytes.toByteArray());
            HttpResponse response = null;
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(CommonUtilities.baseUrl + "/upload_file.php");
            MultipartEntity entity = new MultipartEntity();
            // The file part is named after actionMyUsers, and its file name, userId +
            // fileTimestamp + ".jpg", is the same name that onActivityResult passes to UpdtUser.
            // fileTimestamp is read here on the background thread after onActivityResult set it.
            entity.addPart(actionMyUsers, userId + fileTimestamp + ".jpg", fileStream);
            httpPost.setEntity(entity);
            Log.i("UserProfileFragment", "request " + httpPost.getRequestLine());
            // Transport failures are logged. A null response just skips the status log, and
            // the task still returns normally.
            try {
                response = httpClient.execute(httpPost);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (response != null)
                Log.i("UserProfileFragment", "response " + response.getStatusLine().toString());
            // A transport failure or a server error leaves the photo not uploaded.
            photoUploaded = response != null && response.getStatusLine().getStatusCode() == 200;

            // Both streams are closed separately, so a failure closing one still lets the other
            // close.
            try {
                fileStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                bytes.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate (Void... values){
            super.onProgressUpdate(values);
        }

        /**
         * Nothing happens on the UI thread after the upload. UpdtUser learns the outcome only
         * through photoUploaded.
         */
        @Override
        protected void onPostExecute (Void result){
            super.onPostExecute(result);

        }
    }

    // Handles the results of the camera and storage permission requests
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles request code 100 for the camera flow and request code 102 for the gallery flow.
        // Any other request code is ignored.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 100) {
            // Starting from the array length makes an empty result, as from an interrupted
            // request, count as denied. For example, [GRANTED, DENIED] gives false and [GRANTED,
            // GRANTED] gives true.
            boolean allAllowed = grantResults.length > 0;
            for (int res : grantResults ) {
                allAllowed = allAllowed && (res == PackageManager.PERMISSION_GRANTED);
            }
            // A denial picks its explanation by which permission still shows a rationale, the
            // camera first and then storage. When neither does, the code treats the denial as
            // permanent and shows a toast.
            if(allAllowed)
            {
                //Camera and storage Permissions Granted
                openImageSource(1);
            }
            else
            {
                //when users tap on the deny button we will
                //Show User About Deny
                //Check whether an explanation should be shown for the denied permission
                if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.CAMERA)) {
                    // Now user should be Asked for Don't Ask Again Permission
                    // when user Deny the permission for the first time without checking checkbox
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // This branch explains only the camera, and its ALLOW button asks for the
                    // camera alone.
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_camera));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50,0, 0);
                    builder.setCustomTitle(title);
                    builder.setMessage("This lets you use your camera inside of ResiHub");
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                            //requesting camera permission
                            requestPermissions(new String[]{ android.Manifest.permission.CAMERA }, 100);
                        }
                    });
                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();

                            Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                } else if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Now user should be Asked for Don't Ask Again Permission
                    // when user Deny the permission for the first time without checking checkbox
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50,0, 0);
                    builder.setCustomTitle(title);
                    builder.setMessage("This lets ResiHub store and access information like photos on your phone " +
                            "and its SD card.");
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                            //requesting storage permission
                            requestPermissions(new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                        }
                    });
                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();

                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                } else {
                    //Permission Denied
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
                }
            }
        }
        else if ( requestCode == 102 ) { //for gallery
            // gallery permission
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //Storage Permissions Granted
                openImageSource(2);
            }
            else {
                //when users tap on the deny button we will
                //Show User About Deny
                //Check whether an explanation should be shown for the denied permission
                if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Now user should be Asked for Don't Ask Again Permission
                    // when user Deny the permission for the first time without checking checkbox
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // The code-102 flow always requests storage alone, which is why only
                    // grantResults[0] is checked above. The ALLOW button stays on code 102, so a
                    // later grant opens the gallery.
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50,0, 0);
                    builder.setCustomTitle(title);
                    builder.setMessage("This lets ResiHub store and access information like photos on your phone " +
                            "and its SD card.");
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                            //requesting storage permission
                            requestPermissions(new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 102);
                        }
                    });
                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();

                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                } else {
                    //Permission Denied
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Runs before onCreateView. It loads the permission flags and the session fields, reads the
     * optional FRAGMENT_FROM argument, and starts GetUser only when the network is available and
     * the host is reachable. GetUser's onPostExecute writes into views that onCreateView binds.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize preferences
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);

        // Session class instance
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();

        // get user data from session
        HashMap<String, String> user = sessionManager.getUserDetails();

        // get user data from session
        token = user.get("token");
        // Each value is looked up by its session key, and any key the map lacks yields null for
        // that field.
        userType = user.get("usertype");
        companyId = user.get("companyid");
        cloudCompanyId = user.get("cloudcompanyid");
        companyName = user.get("companyname");
        companyLogo = user.get("companylogo");
        condoId = user.get("condoid");
        userId = user.get("userid");
        companyType = user.get("companytype");
        companyPropertyType = user.get("companypropertytype");
        userPhoto = user.get("userphoto");
        sessionGender = user.get("usergender");
        sessionIdLicense = user.get("userIdLicense");
        accountsInfo = user.get("useraccountsinfo");
        accountCount = user.get("useraccountcount");
        unitNo = user.get("unitno");
        unitId = user.get("unitid");
        profileId = user.get("profileid");

        Bundle b = getArguments();
        if (b != null) {
            // Without arguments, fragmentFrom keeps its default "", and the back button stays
            // visible.
            fragmentFrom = b.getString("FRAGMENT_FROM");
            Log.d("UserProfileFragment", "bundle: "+b + fragmentFrom);
        }

        // load data to UI by webservice
        if (CommonUtilities.isNetworkAvailable(getActivity())) {    // network available
            // cn test the url is reachable
            if (CommonUtilities.isHostReachable()) {

                // load user data from server
                GetUser getUser = new GetUser(actionGetUser, token, userId);
                // When GetUser is not started, the profile fields stay empty and the edit and
                // password buttons are never revealed by GetUser.
                getUser.execute();
                CommonUtilities.isConnectionLost = false;
            }
            else {

                // A message dialog tells the user why the profile did not load, and no request is
                // sent.
                CommonUtilities.dismissProgressDialog();
                String lostConnectionMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), lostConnectionMsg, false);
            }
        }
        else {

            CommonUtilities.dismissProgressDialog();
            String noInternetMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), noInternetMsg, false);
        }
    }


    /**
     * Opens the gallery when storage is granted. Otherwise it explains and asks again if a
     * rationale is due, asks directly the first time, or after a permanent denial offers the app
     * settings screen with request code 103.
     */
    public void launchGalleryWithPermission() {

        final Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        // Only storage, permissions[1], is needed for the gallery. The camera permission plays no
        // part in this flow.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(intent, 2);
            // define flag that activity is open
            CommonUtilities.isImagePickerOpen = true;
        }
        else {
            // if storage permission is not granted
            if ( android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1]) ){
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50,0, 0);
                builder.setCustomTitle(title);
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets ResiHub storage and access information like photos on your phone " +
                        "and its SD card."));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                        //requesting storage permission
                        requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();

                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            }
            else {
                //if user is asking first time, get the permission
                if (!permissionPrefs.getBoolean(permissions[1], false)) {
                    // The storage flag is still false, so this is the first request. Its answer
                    // returns through onRequestPermissionsResult under code 102.
                    requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50,0, 0);
                    builder.setCustomTitle(title);
                    //when permanent deny
                    builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets ResiHub storage and access information like photos on your phone " +
                            "and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the " +
                            "Permissions menu."));
                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                            Intent appSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            appSettings.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                            // No waitingForSettings flag is set here. Only the 103 result reopens
                            // the gallery, not onResume().
                            startActivityForResult(appSettings, 103);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();

                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();

                }
            }

            // As in the camera flow, the storage flag is set on every path that did not open the
            // gallery. The next call with no rationale is then treated as a permanent denial.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[1],true);
            editor.commit();
        }

    }

    /**
     * Only a RESULT_OK result decodes an image and starts the upload, and it does so for both
     * picker codes. The settings codes 101 and 103 are handled only when the result is not
     * RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == getActivity().RESULT_OK) {

            if (requestCode == 1) {    // PICK_FROM_CAMERA

                // f starts as the external storage root and is replaced only if temp.jpg is found
                // there. If it is not found, decodeFile gets the directory path and returns null,
                // createScaledBitmap then throws, and the outer catch logs it.
                File f = new File(Environment.getExternalStorageDirectory().toString());
                File[] files = f.listFiles();
                // listFiles returns null when the directory cannot be listed, so an empty array
                // stands in and the loop is skipped.
                for (File temp : files != null ? files : new File[0]) {
                    if (temp.getName().equals("temp.jpg")) {
                        f = temp;
                        break;
                    }
                }
                try {
                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), bitmapOptions);
                    // The camera image is halved in each dimension, with the cast truncating. For
                    // example, 4000x3000 becomes 2000x1500, and a width of 1001 becomes 500.
                    Bitmap bitmapScaled = Bitmap.createScaledBitmap(
                            bitmap,
                            (int) (bitmap.getWidth() * 0.5),
                            (int) (bitmap.getHeight() * 0.5),
                            true
                    );
                    profileImage.setImageBitmap(bitmapScaled);
                    selectedBitmap = bitmapScaled;

                    // save file to device
                    String path = Environment.getExternalStorageDirectory() + File.separator + "pruksa" + File.separator + "default";
                    // The temp file is deleted once the bitmap is in memory, so the next capture
                    // starts without a leftover temp.jpg.
                    f.delete();
                    OutputStream outFile = null;
                    // A copy is saved under a name in milliseconds inside a subfolder of external
                    // storage. No folder is created here, so if it does not exist FileOutputStream
                    // throws FileNotFoundException, which is logged, and the upload below still
                    // goes ahead.
                    File file = new File(path, String.valueOf(System.currentTimeMillis()) + ".jpg");
                    try {
                        outFile = new FileOutputStream(file);
                        // The local copy uses JPEG quality 60, while UploadTask compresses the
                        // same bitmap at 50 for the server.
                        bitmapScaled.compress(Bitmap.CompressFormat.JPEG, 60, outFile);
                        outFile.flush();
                        outFile.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if (requestCode == 2) {    // PICK_FROM_FILE

                try {
                    // The picked Uri is resolved to a file path through the MediaStore DATA
                    // column. The cursor is closed in finally even when reading the column throws.
                    Uri selectedImage = data.getData();
                    String filePath = null;

                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    try {
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        filePath = cursor.getString(columnIndex);
                    } finally {
                        cursor.close();
                    }

                    // Unlike the camera path, the gallery image is decoded at full size and not
                    // scaled before preview and upload.
                    Bitmap photo = BitmapFactory.decodeFile(filePath);
                    Log.w("UserProfileFragment", ""+filePath);
                    profileImage.setImageBitmap(photo);
                    selectedBitmap = photo;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // customize the timestamp to the filename
            Long timestampLong = System.currentTimeMillis() / 1000;
            // Seconds rather than milliseconds. For example, 1500999 ms gives "1500". The value is
            // stored once, so UploadTask and photoFileName use the same text.
            fileTimestamp = timestampLong.toString();

            // update file to server (file location, file name)
            if (CommonUtilities.isNetworkAvailable(getActivity())) {    // network available
                // cn test the url is reachable
                if (CommonUtilities.isHostReachable()) {

                    // upload photo to server
                    UploadTask uploadTask = new UploadTask();
                    // The upload is queued even with a null bitmap. UploadTask's null guard then
                    // sends nothing and leaves photoUploaded unchanged.
                    uploadTask.execute(selectedBitmap);

                    // update the user
                    // A picture that could not be read was not uploaded, so no file name is
                    // recorded for it.
                    if (selectedBitmap != null)
                        photoFileName = userId + fileTimestamp + ".jpg";
                    else
                        return;
                    // UpdtUser is queued right behind UploadTask without waiting for it. The
                    // serial order of execute() lets its doInBackground see the upload's
                    // photoUploaded result.
                    UpdtUser updtUser = new UpdtUser(actionUpdatePhoto, token, userId, photoFileName);
                    updtUser.execute();
                    CommonUtilities.isConnectionLost = false;
                }
                else {

                    CommonUtilities.dismissProgressDialog();
                    String lostConnectionMsg = getResources().getString(R.string.lost_connection_to_host);
                    CommonUtilities.showMessageDialog(getActivity(), lostConnectionMsg, false);
                }
            }
            else {

                CommonUtilities.dismissProgressDialog();
                String noInternetMsg = getResources().getString(R.string.no_internet_connection);
                CommonUtilities.showMessageDialog(getActivity(), noInternetMsg, false);
            }
        }
        else if (requestCode == 101) {
            // Returning from settings clears the flag here, so onResume stops trying to reopen the
            // camera.
            waitingForSettings = false;
            if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                openImageSource(1);
            }
        }
        else if (requestCode == 103) {
            // After the gallery settings trip, only storage is checked, and the gallery opens
            // directly through openImageSource.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED) {
                openImageSource(2);
            }
        }
    }
}
