/*
 * Shows the signed-in resident's profile and a QR code of "R" plus the user id with a circular
 * picture laid over it. onCreate reads the token, user id and user type from the session.
 * onCreateView then binds the views, attaches the listeners and starts GetUser, whose
 * onPostExecute fills the text views and either starts DownloadImageTask2 for the photo URL or
 * composes the QR with an app picture. The change-password dialog validates the input and runs
 * updtUserPassword, and the edit button opens UserEditProfileFragment with the loaded values. The
 * AsyncTasks share the fragment's requestParams, response and success fields and write their
 * results back into its fields and views.
 */
package com.ixririx.pruksa.fragment.MyAccount;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.qrcode.QRCodeEncoder;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileResidentFragment extends Fragment {
    private SessionManager sessionManager;
    private TextView toolbarTitle;
    private ImageButton toolbarIcon;

    private TextView nameText;
    private TextView emailText;
    private TextView mobileText;
    private TextView nationalityText;
    private TextView idLicenseText;
    private ImageView photoView;
    private ImageView genderView;
    private LinearLayout loadingLayout;
    private ImageButton changePasswordButton;
    private ImageButton editProfileButton;
    /**
     * Last composed QR image shown in photoView, set by the no-photo path of GetUser and by both
     * branches of DownloadImageTask2.
     */
    private Bitmap profileBitmap;

    private Button saveButton;
    /**
     * Change-password dialog currently built; updtUserPassword's success alert closes it through
     * this field, and the Cancel listener dismisses it the same way.
     */
    private AlertDialog dialog;

    // server
    HashMap<String, Object> response;
    /**
     * One RequestParams created in the constructor and reused by both tasks; put replaces a key of
     * the same name, and keys added by one request remain in the object for the next one.
     */
    RequestParams requestParams;
    /**
     * Boxed flag written in a task's doInBackground and read in the same task's onPostExecute; it
     * stays null until some request has completed.
     */
    Boolean success;
    JSONArray data;

    // variable
    private String getUserAction = "getUser";
    private String updatePasswordAction ="updtUserPassword";
    /**
     * Empty until onCreate replaces them from the session; onCreate runs before onCreateView, so
     * bindViews and GetUser see the session values.
     */
    private String token= "";
    private String userId= "";
    private String userType = "";
    /**
     * The profile fields below are filled by GetUser from the first record of the response and
     * stay null until it succeeds; the edit-profile button passes whatever they hold at the time
     * of the click.
     */
    private String userName;
    private String userMobile;
    private String userTelephone;
    private String userEmail;
    private String userGender;
    private String nationality;
    private String idLicense;
    private String photo;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; it only
     * creates the shared request parameters.
     */
    public UserProfileResidentFragment() {
        requestParams = new RequestParams();
    }

    /**
     * Looks up every view that the other methods touch, so it must run before setClickListeners
     * and before any task updates the views. It also shows a plain QR code at once, so the photo
     * area is not empty while GetUser is running.
     */
    private void bindViews(View view) {
        nameText = (TextView) view.findViewById(R.id.tv_name);
        emailText = (TextView) view.findViewById(R.id.tv_email);
        mobileText = (TextView) view.findViewById(R.id.tv_mobile);
        nationalityText = (TextView) view.findViewById(R.id.tv_nationality);
        idLicenseText = (TextView) view.findViewById(R.id.tv_id_license);
        photoView = (ImageView) view.findViewById(R.id.img_photo);
        genderView = (ImageView) view.findViewById(R.id.img_gender);
        changePasswordButton = (ImageButton) view.findViewById(R.id.btn_change_password);
        editProfileButton = (ImageButton) view.findViewById(R.id.btn_edit_profile);
        loadingLayout = (LinearLayout) view.findViewById(R.id.ll_loading);

        // For userId "42" the payload is "R42"; every later redraw builds the same string, so the
        // QR content does not depend on which path draws it.
        final String myBarCodeData = "R" + userId;
        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(myBarCodeData, null, "TEXT_TYPE", com.google.zxing.BarcodeFormat.QR_CODE.toString(), 500);
        try {
            Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
            photoView.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the change-password dialog from dialog_change_password. The Save listener checks the
     * three fields locally, hashes both passwords and starts updtUserPassword only after the
     * network and host checks pass.
     */
    private void showChangePasswordDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_change_password, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        // Back presses and outside touches do not close the dialog; only Cancel, or OK on the
        // success alert, closes it.
        dialogBuilder.setCancelable(false);

        saveButton = (Button)dialogView.findViewById(R.id.btn_save);
        Button cancelButton = (Button)dialogView.findViewById(R.id.btn_cancel);
        final EditText curPasswordText = (EditText)dialogView.findViewById(R.id.edt_cur_password);
        final EditText editPasswordText = (EditText)dialogView.findViewById(R.id.edt_new_password);
        final EditText retypePasswordText = (EditText)dialogView.findViewById(R.id.edt_retype_password);
        final LinearLayout errorLayout = (LinearLayout)dialogView.findViewById(R.id.linear_error);
        final TextView errorMessageText = (TextView) dialogView.findViewById(R.id.tv_error);
        final LinearLayout dialogLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);

        // The rounded dialog and button drawables are applied only from Lollipop on; older
        // versions keep the layout's own backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialogLayout.setBackgroundResource(R.drawable.common_dialog);
            saveButton.setBackgroundResource(R.drawable.common_dialog_button_right);
            cancelButton.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean cancel = false;
                View focusView = null;

                // Errors from an earlier attempt are cleared, so only the problems in the current
                // input are marked.
                curPasswordText.setError(null);
                editPasswordText.setError(null);
                retypePasswordText.setError(null);

                final String curPassword = curPasswordText.getText().toString();
                final String newPassword = editPasswordText.getText().toString();
                final String retypePassword = retypePasswordText.getText().toString();

                // The fields are checked bottom-up, so each empty field found later overwrites
                // focusView. With current and retype both empty, both are marked and focus lands
                // on current, the topmost field.
                if (TextUtils.isEmpty(retypePassword)) {
                    retypePasswordText.setError(getString(R.string.error_field_required));
                    focusView = retypePasswordText;
                    cancel = true;
                }
                if (TextUtils.isEmpty(newPassword)) {
                    editPasswordText.setError(getString(R.string.error_field_required));
                    focusView = editPasswordText;
                    cancel = true;
                }
                if (TextUtils.isEmpty(curPassword)) {
                    curPasswordText.setError(getString(R.string.error_field_required));
                    focusView = curPasswordText;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();
                } else {
                    // This runs only when all three fields are filled. A mismatch is reported
                    // before the strength rule. A new password must pass isValidPassword and have
                    // at least 8 characters, so a seven-character value fails on length even if
                    // the pattern accepts it.
                    if (!newPassword.equals(retypePassword)) {
                        errorLayout.setVisibility(LinearLayout.VISIBLE);
                        errorMessageText.setText(getResources().getString(R.string.txt_password_not_match));
                    } else if ((!CommonUtilities.isValidPassword(newPassword) || (newPassword.length() < 8))) {
                        errorLayout.setVisibility(LinearLayout.VISIBLE);
                        errorMessageText.setText(getResources().getString(R.string.txt_password_requirement));
                    } else {
                        errorLayout.setVisibility(LinearLayout.GONE);
                        errorMessageText.setText("");

                        // Both passwords are sent as md5Hex digests rather than the typed text.
                        final String curPass = CommonUtilities.md5Hex(curPassword);
                        final String newPass = CommonUtilities.md5Hex(newPassword);

                        // Disabled before the network checks so a second tap cannot start another
                        // update. Each branch that sends nothing re-enables it, and the task
                        // re-enables it only on failure.
                        saveButton.setEnabled(false);

                        if (CommonUtilities.isNetworkAvailable(getActivity())) {
                            if (CommonUtilities.isHostReachable()) {
                                // The fragment's own session token and user id go with the
                                // request, not values taken from the dialog.
                                new UserProfileResidentFragment.updtUserPassword(updatePasswordAction, token, userId, curPass, newPass).execute();
                                CommonUtilities.loggedOutFlag = false;
                            } else {
                                CommonUtilities.dismissProgressDialog();
                                String errorMessage = getResources().getString(R.string.lost_connection_to_host);
                                CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
                                saveButton.setEnabled(true);
                            }
                        } else {
                            String errorMessage = getResources().getString(R.string.no_internet_connection);
                            CommonUtilities.showMessageDialog(getActivity(), errorMessage, true);
                            saveButton.setEnabled(true);
                        }
                    }
                }
            }
        });

        // A transparent window background leaves only the layout's own drawable visible around the
        // content.
        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // The listener is attached after show, which works because it reads the dialog field
        // assigned just above when the click happens.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Draws an opaque circle on a transparent ARGB_8888 canvas, then draws the source with SRC_IN
     * so only the pixels inside the circle are kept. Centre and radius use integer division: a
     * 75x75 input gives centre (37, 37) and radius 37, and the output stays 75x75 with transparent
     * corners. The radius comes from the width, so for a taller image the circle does not reach
     * the top and bottom.
     */
    public Bitmap getCircleBitmap(Bitmap profileBitmap) {
        Bitmap output = Bitmap.createBitmap(profileBitmap.getWidth(), profileBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // With SRC_IN only this paint's alpha matters, so the circle's colour never shows in the
        // output.
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, profileBitmap.getWidth(), profileBitmap.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawCircle(profileBitmap.getWidth() / 2, profileBitmap.getHeight() / 2, profileBitmap.getWidth() / 2, paint);
        // SRC_IN keeps the bitmap's pixels only where the circle has already been drawn, scaled by
        // the circle's alpha.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(profileBitmap, rect, rect, paint);
        return output;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the profile layout, then binds views, attaches listeners and starts GetUser, in
        // that order, because the listeners and the task both use the bound views.
        View view = inflater.inflate(R.layout.fragment_user_profile_resident, container, false);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();

        toolbarTitle = (TextView) getActivity().findViewById(R.id.toolbar_title);
        toolbarIcon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        // INVISIBLE hides the toolbar icon but keeps its space in the toolbar layout.
        toolbarIcon.setVisibility(View.INVISIBLE);

        bindViews(view);
        setClickListeners();

        // A request is sent only when a network is available and the host answers. Otherwise any
        // progress dialog is dismissed, a message is shown and the profile keeps the initial QR
        // code from bindViews.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new UserProfileResidentFragment.GetUser(getUserAction, token, userId).execute();
                CommonUtilities.loggedOutFlag = false;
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

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the session values that every request in this fragment sends, using the keys
        // "token", "userid" and "usertype"; redirectToLogin is called before they are read.
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        HashMap<String, String> userInfo = sessionManager.getUserDetails();

        token = userInfo.get("token");
        userId = userInfo.get("userid");
        userType = userInfo.get("usertype");

    }

    /**
     * Attaches the three listeners; it needs bindViews to have run first, or the button fields are
     * still null.
     */
    public void setClickListeners() {
        changePasswordButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChangePasswordDialog();
            }
        });

        editProfileButton.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bundle carries the values GetUser loaded; if the edit button is tapped
                // before the task has succeeded, these keys hold null.
                UserEditProfileFragment editProfileFragment = new UserEditProfileFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("userName", userName);
                bundle.putString("userEmail", userEmail);
                bundle.putString("userMobile", userMobile);
                bundle.putString("userGender", userGender);
                bundle.putString("userPhoto", photo);
                bundle.putString("userNationality", nationality);
                bundle.putString("userIdLicense", idLicense);
                editProfileFragment.setArguments(bundle);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Using add and hide instead of replace keeps this fragment's views and loaded
                // fields alive. The back-stack entry lets Back remove the edit screen and show
                // this one again.
                fragmentTransaction.add(R.id.frame_container, editProfileFragment);
                fragmentTransaction.hide(UserProfileResidentFragment.this);
                fragmentTransaction.addToBackStack("UserProfile");
                fragmentTransaction.commit();
            }
        });

        photoView.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast needs photoView to hold a BitmapDrawable, which is what setImageBitmap
                // produces, the way this fragment sets every image it shows there.
                Bitmap bmap = ((BitmapDrawable)photoView.getDrawable()).getBitmap();
                // Full-screen translucent preview of the current QR image; Back, a touch outside
                // or the close button dismisses it.
                final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setContentView(R.layout.dialog_image_preview);
                Button close = (Button) dialog.findViewById(R.id.btnIvClose);
                ImageView preview = (ImageView) dialog.findViewById(R.id.iv_preview_image);
                preview.setImageBitmap(bmap);
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });
    }

    /**
     * Fetches the signed-in user's record. doInBackground only stores the data into the fragment's
     * fields, and every view update happens in onPostExecute on the UI thread. Its own token and
     * userId fields shadow the fragment's fields of the same names.
     */
    private class GetUser extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action, token, userId;

        GetUser(String action, String token, String personid) {
            this.action = action;
            this.token = token;
            this.userId = personid;
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iCompanyUserId", userId);
            response = webService.sendRequest(requestParams);
            // Boolean.parseBoolean accepts only "true", ignoring case, so any other success value,
            // such as "1", counts as a failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (success) {
                try {
                    // Only the first element of "data" is read. An empty array or a missing key
                    // throws JSONException, which is handled below.
                    data = new JSONArray(response.get("data").toString());
                    JSONObject jsonObject = data.getJSONObject(0);
                    userName = jsonObject.getString("Name");
                    userMobile = jsonObject.getString("Mobile");
                    userTelephone = jsonObject.getString("Telephone");
                    userEmail = jsonObject.getString("Email");
                    userGender = jsonObject.getString("Sex");
                    nationality = jsonObject.getString("Nationality");
                    idLicense  = jsonObject.getString("IdentityNo");
                    photo  = jsonObject.getString("Photo");
                } catch (JSONException e) {
                    // With success set to false, onPostExecute leaves the views as they are.
                    success = false;
                    e.printStackTrace();
                    Log.d("UserProfileResidentFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("UserProfileResidentFragment","Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The loading indicator is hidden whether or not the request succeeded.
            loadingLayout.setVisibility(View.GONE);
            if (success) {
                // org.json's getString returns the text "null" for a JSON null, so that literal is
                // rejected along with a real null and blank text.
                if (photo != null && !photo.equals("null") && !photo.trim().equals("")) {
                    new UserProfileResidentFragment.DownloadImageTask2(photoView).execute(photo);
                } else {
                    // The outer class is named explicitly because GetUser's own userId field
                    // shadows the fragment's; both hold the same value here.
                    final String qrBarcodeData = "R" + UserProfileResidentFragment.this.userId;
                    QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(qrBarcodeData, null, "TEXT_TYPE", com.google.zxing.BarcodeFormat.QR_CODE.toString(), 500);
                    try {
                        Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
                        // No-photo path: the dashboard icon is scaled to 75x75, cut into a circle
                        // by getCircleBitmap and laid on the QR by overlayBitmap, and the result
                        // is kept in profileBitmap.
                        Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icn_dashboard_pruksa);

                        int width = 160;
                        int height = 160;
                        Bitmap.createScaledBitmap(logoBitmap, width, height, true);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        logoBitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);

                        int photo_width = 75;
                        int photo_height = 75;
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(logoBitmap, photo_width, photo_height, true);
                        Bitmap circleBitmap = getCircleBitmap(scaledBitmap);
                        Bitmap qrBitmap= CommonUtilities.overlayBitmap(bitmap, circleBitmap);
                        profileBitmap = qrBitmap;
                        photoView.setImageBitmap(profileBitmap);
                    } catch (WriterException e) {
                        e.printStackTrace();
                    }
                }

                nameText.setText(userName);
                // Gender codes "M" and "F" are matched ignoring case; any other value hides the
                // gender icon.
                if (userGender.equalsIgnoreCase("M")) {
                    genderView.setImageResource(R.drawable.icon_gender_male);
                } else if (userGender.equalsIgnoreCase("F")) {
                    genderView.setImageResource(R.drawable.icon_gender_female);
                } else {
                    genderView.setVisibility(View.GONE);
                }
                emailText.setText(userEmail);
                mobileText.setText(userMobile);
                nationalityText.setText(nationality);
                idLicenseText.setText(idLicense);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the photo URL with Universal Image Loader synchronously on the background thread,
     * using the memory and disk caches and the EXIF orientation. onPostExecute then builds the QR
     * image: with the circular photo on top when loading worked, or with a default picture when it
     * failed.
     */
    public class DownloadImageTask2 extends AsyncTask<String, Void, Bitmap> {
        ImageView imageView;
        Bitmap bitmap = null;
        public DownloadImageTask2(ImageView bmImage) {
            this.imageView = bmImage;
        }
        @Override
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            ImageLoader imageLoader = ImageLoader.getInstance();
            DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
            options.cacheInMemory(true);
            options.cacheOnDisk(true);
            options.considerExifParams(true);
            // A null result sends onPostExecute into the default-picture branch.
            bitmap = imageLoader.loadImageSync(urldisplay, options.build());
            return bitmap;
        }
        @Override
        protected void onPostExecute(Bitmap result) {
            if (bitmap != null) {
                int photo_width = 160;
                int photo_height = 160;
                Bitmap.createScaledBitmap(result, photo_width, photo_height, true);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                result.compress(Bitmap.CompressFormat.JPEG, 60, stream);
                // The photo is scaled to exactly 75x75 whatever its shape, so a 300x200 image is
                // squeezed before getCircleBitmap cuts the circle.
                Bitmap image = Bitmap.createScaledBitmap(result, 75, 75, true);
                Bitmap circleBitmap = getCircleBitmap(image);

                final String myBarCodeData = "R" + userId;
                QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(myBarCodeData, null, "TEXT_TYPE", com.google.zxing.BarcodeFormat.QR_CODE.toString(), 500);
                try {
                    Bitmap qrCode = qrCodeEncoder.encodeAsBitmap();
                    Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo_pruksa);
                    // If encoding or overlaying throws, circleBitmap still holds the plain
                    // circular photo, and that photo is shown without the QR code.
                    if (circleBitmap != null) {
                        circleBitmap = CommonUtilities.overlayBitmap(qrCode, circleBitmap);
                    } else {
                        circleBitmap = CommonUtilities.overlayBitmap(qrCode, logoBitmap);
                    }
                } catch (WriterException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.d("UserProfileResidentFragment", "Error :" + e.getMessage());
                }
                profileBitmap = circleBitmap;
                imageView.setImageBitmap(circleBitmap);
            } else {
                // The default picture depends on userType and gender. "visitor" gets the female
                // visitor picture for "F" and the male one otherwise. "SECGUARDHS" and "SECGUARD"
                // get the security logo. Every other type gets the female user picture for "F" and
                // the male one otherwise.
                final String myBarCodeData = "R" + userId;
                QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(myBarCodeData, null, "TEXT_TYPE", com.google.zxing.BarcodeFormat.QR_CODE.toString(), 500);
                try {
                    Bitmap qrCode = qrCodeEncoder.encodeAsBitmap();
                    Bitmap logoBitmap = null;
                    if (userType.equals("visitor")) {
                        if (userGender.equalsIgnoreCase("M")) {
                            logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_photo_male_visitor);
                        } else if (userGender.equalsIgnoreCase("F")) {
                            logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_photo_female_visitor);
                        } else {
                            logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_photo_male_visitor);
                        }
                    } else if (userType.equals("SECGUARDHS") || userType.equals("SECGUARD")){
                        logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_security_logo);
                    } else {
                        try {
                            if (userGender.equalsIgnoreCase("M")) {
                                logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_photo_male_user);
                            } else if (userGender.equalsIgnoreCase("F")) {
                                logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_photo_female_user);
                            } else {
                                logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_photo_male_user);
                            }
                        } catch (Exception e) {
                            Log.e("UserProfileResidentFragment", "Error :" + e.getMessage());
                        }
                    }

                    int photo_width = 160;
                    int photo_height = 160;
                    Bitmap.createScaledBitmap(logoBitmap, photo_width, photo_height, true);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    logoBitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);
                    Bitmap image = Bitmap.createScaledBitmap(logoBitmap, 75, 75, true);
                    // Same composition as the photo path: a 75x75 circle of the chosen picture
                    // laid on the QR code, stored in profileBitmap and shown in photoView.
                    Bitmap circleBitmap = getCircleBitmap(image);
                    Bitmap qrBitmap= CommonUtilities.overlayBitmap(qrCode, circleBitmap);
                    profileBitmap = qrBitmap;
                    photoView.setImageBitmap(profileBitmap);

                } catch (WriterException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends the password change. onPreExecute shows the shared progress dialog, doInBackground
     * posts the action, the token, the user id and both digests, and onPostExecute dismisses the
     * progress dialog and reports the result in an alert.
     */
    private class updtUserPassword extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action, token, userId, password, newPassword;

        updtUserPassword(String action, String token, String userId, String password, String newPassword) {
            this.action = action;
            this.token = token;
            this.userId = userId;
            this.password = password;
            this.newPassword = newPassword;
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iCompanyUserId", userId);
            requestParams.put("sPassword", password);
            requestParams.put("sNewPassword", newPassword);
            response = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            AlertDialog alertDialog;
            CommonUtilities.dismissProgressDialog();
            if (success) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getResources().getString(R.string.txt_password_changed_success))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.txt_action_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // OK closes the change-password dialog through the fragment's
                                // field, not the alert passed in as the dialog parameter.
                                UserProfileResidentFragment.this.dialog.cancel();
                            }
                        });
                alertDialog = builder.create();
            } else {
                // On failure the server's "error" value is shown as it is. OK re-enables Save, so
                // the user can correct the input in the change-password dialog, which is still
                // open.
                String error = response.get("error").toString();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(error)
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.txt_action_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                saveButton.setEnabled(true);
                            }
                        });
                alertDialog = builder.create();
            }
            alertDialog.show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }
}
