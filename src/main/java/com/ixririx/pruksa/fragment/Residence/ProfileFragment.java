/*
 * Shows the signed-in resident's profile screen: a QR code built from the user and unit ids with a
 * photo or default picture in its center, contact details fetched from the server, a company logo,
 * an optional bottom advertisement banner in a WebView, and buttons that open related screens.
 * onCreate reads the session and account settings, then starts getUser2Task. onCreateView sets up
 * the toolbar and views, decides whether to load the banner, and shows a plain QR code right away.
 * When the fetch completes, onPostExecute fills the text views and either overlays the app logo on
 * the QR or starts DownloadImageTask2 to fetch the photo and overlay it. The settings dialog leads
 * to profile editing or to a password dialog that runs updtUserPassword, and every task result
 * step checks isAdded() before touching views.
 */
package com.ixririx.pruksa.fragment.Residence;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.fragment.EmergencyContactFragment;
import com.ixririx.pruksa.fragment.ImportantContactTabFragment;
import com.ixririx.pruksa.fragment.ImportantDocumentTabFragment;
import com.ixririx.pruksa.fragment.MyAccount.UserEditProfileFragment;
import com.ixririx.pruksa.qrcode.QRCodeEncoder;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;
import com.ixririx.pruksa.utils.iAdWebService;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment {

    /**
     * Simple class name, used as the log tag, as the back-stack entry name for child screens, as
     * the caller value passed to them, and as the key for the advertisement bookkeeping calls in
     * CommonUtilities.
     */
    private String tag = ProfileFragment.class.getSimpleName();

    private ImageView logoImage,residentPhoto;
    private LinearLayout emptyLayout,advertisementLayout;

    /**
     * unitId is the second part of the QR text built in onCreateView and in both image-composing
     * tasks.
     */
    private String username, unitNo = "";
    private String userId;
    private String unitId = "";
    /**
     * Set from the image loader callback; stays null until the company logo has loaded, and is
     * null again when the load fails.
     */
    private Bitmap companyLogoBitmap = null;


    /**
     * Universal Image Loader singleton, used both for the asynchronous company logo load and for
     * the blocking photo load in DownloadImageTask2.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Holds the last composed QR image with the photo or default picture placed over its center.
     */
    private Bitmap qrBitmap;
    private Toolbar profileToolbar;
    private TextView toolbarTitle;

    // Get user information
    private String getUserAction = "getUser2";
    /**
     * response, requestParams and success are shared by getUser2Task and updtUserPassword: each
     * doInBackground puts its keys into the same requestParams and overwrites response and
     * success, which its onPostExecute then reads.
     */
    HashMap<String, Object> response;
    iAdWebService adService;
    RequestParams requestParams = new RequestParams();
    Boolean success;
    JSONArray userData;
    /**
     * photo is the photo URL from the fetched record and decides between the logo and the download
     * path; userPhoto is read from the session in onCreate.
     */
    private String photo, userPhoto;

    //change password
    private String updatePasswordAction = "updtUserPassword";

    private ImageButton settingsButton, backButton, cancelButton;
    private TextView residentNameView, emailView, mobileView, countryView, idNoView;
    private String userName, email, mobile, gender, nationality, idType, idNo, country;
    /**
     * Kept as fields so button listeners and updtUserPassword's success alert can dismiss or
     * cancel them after the builder method has returned.
     */
    private AlertDialog settingDialog, passwordDialog;

    private String accountsInfo = "", accountCount;

    Fragment currentFragment = null;
    /**
     * Set to true only when onCreate finds a logged-in session.
     */
    Boolean hasSession=false;

    private String fragmentFrom = "";

    // Session values
    private String companyId;
    private String cloudCompanyId;
    private String companyName;
    private String token;
    /**
     * userType is passed to prepareNavigation before every screen change and selects the default
     * picture in DownloadImageTask2.
     */
    private String userType;
    private String companyType;
    private String companyPropertyType;
    private String unit;
    private String companyLogo;
    private String condoId;
    private String profileId;

    /**
     * Raw availability flags read from AccountSettingManager in onCreate and compared
     * case-insensitively with Y and N there.
     */
    private String iadvEnable="";
    private String iadvSuspended = "";
    private String iadvBottomBanner = "";
    private AccountSettingManager accountSettingManager;
    /**
     * Result of CommonUtilities.isAdShown(tag) for this screen; it chooses between the first-visit
     * and repeat-visit banner paths in onCreateView.
     */
    private boolean adShown = false;
    /**
     * Raised by the three error callbacks of myWebViewClient.
     */
    private boolean webError = false;

    private WebView adWebView;

    /**
     * Hands a URL to whatever activity handles ACTION_VIEW; returning true tells the WebView not
     * to load it itself, so links tapped inside the banner open outside the app. A null Uri
     * returns false and leaves the WebView to load the URL.
     */
    private boolean openUri(Uri uri) {
        if (uri != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        }
        return false;
    }

    /**
     * Chrome client for the banner WebView; apart from onProgressChanged, its overrides only call
     * through to the default behavior.
     */
    private class MyWebChromeClient extends WebChromeClient {

        Context context;

        public MyWebChromeClient(Context activityContext) {
            context = activityContext;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }



        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress reaches 100 once the page has loaded; only then is the ad layout shown and
            // the placeholder hidden, so a partly loaded banner is not revealed.
            if (newProgress == 100) {
                advertisementLayout.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            super.onReceivedIcon(view, icon);
        }

        @Override
        public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
            super.onReceivedTouchIconUrl(view, url, precomposed);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        }

        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
        }

    }

    /**
     * WebView client for the banner: both shouldOverrideUrlLoading versions route navigation
     * through openUri, and the error callbacks only log and set webError.
     */
    public class myWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            return openUri(uri);
        }

        /**
         * The request-based overload exists from API 24 (N) and the string overload serves older
         * releases, so both must route to openUri for links to leave the app on every version.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return openUri(request.getUrl());
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            super.onFormResubmission(view, dontResend, resend);
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

            Log.d(tag, "onreceivederror");
            webError = true;

        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

            Log.d(tag, "onreceivedhttperror");
            webError = true;

        }


        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

            Log.d(tag, "onreceivedsslerror");
            webError = true;

        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            super.onScaleChanged(view, oldScale, newScale);
        }

        @Override
        public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
            super.onUnhandledKeyEvent(view, event);
        }

        @Override
        public void onPageFinished(final WebView view, String url) {

            Log.d(tag, "onpagefinished: " + url);

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

    }

    /**
     * Builds and shows a non-cancelable change-password dialog; Save validates the three fields
     * and starts updtUserPassword, while the dialog closes only through Cancel or the OK button of
     * the success alert.
     */
    private void showPasswordDialog() {

        LayoutInflater li = LayoutInflater.from(getActivity());
        final View changePasswordLayout = li.inflate(R.layout.dialog_change_password, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setView(changePasswordLayout);
        alertDialogBuilder.setCancelable(false);

        Button btnSave = (Button) changePasswordLayout.findViewById(R.id.btn_save);
        Button btnCancel = (Button) changePasswordLayout.findViewById(R.id.btn_cancel);
        final EditText edtCurPassword = (EditText) changePasswordLayout.findViewById(R.id.edt_cur_password);
        final EditText edtNewPassword = (EditText) changePasswordLayout.findViewById(R.id.edt_new_password);
        final EditText edtRetypePassword = (EditText) changePasswordLayout.findViewById(R.id.edt_retype_password);
        final LinearLayout linearError = (LinearLayout) changePasswordLayout.findViewById(R.id.linear_error);
        final TextView tvError = (TextView) changePasswordLayout.findViewById(R.id.tv_error);
        final LinearLayout layoutRoot = (LinearLayout) changePasswordLayout.findViewById(R.id.layout_root);

        // From Lollipop on, the rounded dialog background and the left and right button drawables
        // are applied; older releases keep the layout's own look.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnSave.setBackgroundResource(R.drawable.common_dialog_button_right);
            btnCancel.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reset errors.
                edtCurPassword.setError(null);
                edtNewPassword.setError(null);
                edtRetypePassword.setError(null);

                String curPassword = edtCurPassword.getText().toString();
                String newPassword = edtNewPassword.getText().toString();
                String retypePassword = edtRetypePassword.getText().toString();

                // Fields are checked bottom to top, so when several are empty focusView ends on
                // the topmost one: with all three empty, each shows its required error and focus
                // goes to the current-password field.
                boolean cancel = false;
                View focusView = null;
                // Check for a valid retypePassword
                if (TextUtils.isEmpty(retypePassword)) {
                    edtRetypePassword.setError(getString(R.string.error_field_required));
                    focusView = edtRetypePassword;
                    cancel = true;
                }

                if (TextUtils.isEmpty(newPassword)) {
                    edtNewPassword.setError(getString(R.string.error_field_required));
                    focusView = edtNewPassword;
                    cancel = true;
                }

                if(TextUtils.isEmpty(curPassword)) {
                    edtCurPassword.setError(getString(R.string.error_field_required));
                    focusView = edtCurPassword;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; focus the last checked form field with an error.
                    focusView.requestFocus();
                } else {
                    // password and retype password not match
                    if (!newPassword.equals(retypePassword)) {
                        // Mismatch and rule failures show a single message in the error strip
                        // rather than a per-field error, and no request is sent.
                        linearError.setVisibility(View.VISIBLE);
                        tvError.setText(getResources().getString(R.string.txt_password_not_match));
                    } else if (!CommonUtilities.isValidPassword(newPassword) || newPassword.length() < 8) {
                        // The new password must pass CommonUtilities.isValidPassword and be at
                        // least 8 characters long; a 7-character value fails here even if
                        // isValidPassword accepts it, while an 8-character one depends on
                        // isValidPassword alone.
                        linearError.setVisibility(View.VISIBLE);
                        tvError.setText(getResources().getString(R.string.txt_password_requirement));
                    } else {

                        // The error strip is cleared before the request, so a stale mismatch
                        // message does not stay visible after a valid entry.
                        linearError.setVisibility(View.GONE);
                        tvError.setText("");
                        // Both the current and new passwords are passed through md5Hex before the
                        // task is created, so the request carries the digests rather than the
                        // typed text.
                        curPassword = CommonUtilities.md5Hex(curPassword);
                        newPassword = CommonUtilities.md5Hex(newPassword);

                        // Without a network a message dialog is shown with exit set to true; with
                        // a network but an unreachable host, any progress dialog is dismissed and
                        // exit is false. In both cases no request is sent and the password dialog
                        // stays open.
                        if(CommonUtilities.isNetworkAvailable(getActivity())) {

                            if (CommonUtilities.isHostReachable()) {

                                new updtUserPassword(updatePasswordAction, token, userId, curPassword, newPassword).execute();
                                // loggedOutFlag is cleared as soon as the task is started, before
                                // its request has finished.
                                CommonUtilities.loggedOutFlag = false;

                            } else {
                                CommonUtilities.dismissProgressDialog();
                                String message = getResources().getString(R.string.lost_connection_to_host);
                                Boolean exit = false;
                                CommonUtilities.showMessageDialog(getActivity(), message, exit);
                            }
                        } else {
                            String message = getResources().getString(R.string.no_internet_connection);
                            Boolean exit = true;
                            CommonUtilities.showMessageDialog(getActivity(), message, exit);
                        }
                    }
                }
            }
        });


        // set up a dialog window
        passwordDialog = alertDialogBuilder.create();
        // ColorDrawable(0) is fully transparent, so only the layout's own rounded background shows
        // around the dialog content.
        passwordDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        // show dialog
        passwordDialog.show();


        // The Cancel listener is attached after show(); it reads the passwordDialog field, which
        // was assigned just above.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordDialog.dismiss();
            }
        });
    }

    /**
     * Shows the cancelable settings menu; both of its buttons first dismiss the menu, then either
     * open the edit-profile screen on top of this one or chain into showPasswordDialog.
     */
    private void showSettingOptions() {

        LayoutInflater li = LayoutInflater.from(getActivity());
        final View changePasswordLayout = li.inflate(R.layout.dialog_setting_option, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setView(changePasswordLayout);
        alertDialogBuilder.setCancelable(true);

        Button btnEditProfile = (Button) changePasswordLayout.findViewById(R.id.btn_edit_profile);
        Button btnChangePassword = (Button) changePasswordLayout.findViewById(R.id.btn_change_password);
        final LinearLayout layoutRoot = (LinearLayout) changePasswordLayout.findViewById(R.id.layout_root);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
        }


        // set up a dialog window
        settingDialog = alertDialogBuilder.create();
        settingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        // show dialog
        settingDialog.show();

        btnEditProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                settingDialog.dismiss();

                // prepareNavigation with the user type runs before the transaction in every
                // navigation handler of this screen.
                CommonUtilities.prepareNavigation(getActivity(), userType);

                Fragment fragment = new UserEditProfileFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();

                // The edit screen receives the values loaded by getUser2Task; if that fetch has
                // not finished or has failed, they are null. Gender comes from the session
                // instead, because the fetched record is not read for it.
                bundle.putString("userName", userName);
                bundle.putString("userEmail", email);
                bundle.putString("userMobile", mobile);
                bundle.putString("userGender", gender);
                bundle.putString("userNationality", nationality);
                bundle.putString("userIdLicense", idNo);
                bundle.putString("userPhoto",photo);

                fragment.setArguments(bundle);

                // hide plus add keeps this fragment and its state alive under the new screen;
                // addToBackStack(tag) lets the back action pop the edit screen and show this one
                // again.
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.hide(ProfileFragment.this);
                ft.add(R.id.frame_container, fragment);
                ft.addToBackStack(tag);
                ft.commit();

            }
        });

        btnChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                settingDialog.dismiss();
                showPasswordDialog();

            }
        });

    }

    /**
     * Makes a round crop: an opaque circle is drawn on a transparent ARGB_8888 canvas, then the
     * source is drawn with SRC_IN so only pixels inside the circle remain. Center and radius use
     * integer halves, so a 60x60 input gives a circle at (30,30) with radius 30 touching every
     * edge, and a 61-wide input still gets radius 30. The radius comes from the width alone.
     */
    public Bitmap toCircle(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        // Only this color's full alpha matters; with SRC_IN the visible colors come from the
        // source bitmap.
        paint.setColor(0xff424242);
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
                bitmap.getWidth() / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SessionManager session = new SessionManager(getActivity().getApplicationContext());

        // Everything below runs only with a logged-in session; without one the session fields stay
        // null and no fetch is started.
        if (session.isLoggedIn()) {
            hasSession = true;

            HashMap<String, String> user = session.getUserDetails();
            username = user.get("username");
            gender = user.get("usergender");
            companyId = user.get("companyid");
            cloudCompanyId = user.get("cloudcompanyid");
            companyName = user.get("companyname");
            userType = user.get("usertype");
            companyLogo = user.get("companylogo");
            userId = user.get("userid");
            token = user.get("token");
            companyType = user.get("companytype");
            companyPropertyType = user.get("companypropertytype");
            condoId = user.get("condoid");
            userPhoto = user.get("userphoto");
            accountsInfo = user.get("useraccountsinfo");
            accountCount = user.get("useraccountcount");
            unitNo = user.get("unitno");
            unitId = user.get("unitid");
            profileId = user.get("profileid");

            // FRAGMENT_FROM from the caller decides whether onCreateView shows the back button;
            // with no arguments fragmentFrom stays empty and the button is hidden.
            Bundle arguments = getArguments();
            if (arguments != null) {
                fragmentFrom = arguments.getString("FRAGMENT_FROM");
                Log.d(tag, "bundle: " + arguments);
            }

            accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());
            HashMap<String, String> settings = accountSettingManager.getAvailabilityMap();
            iadvEnable = settings.get("iadv_enable");
            iadvSuspended = settings.get("iadv_suspended");
            iadvBottomBanner = settings.get("iadv_bottom_banner");

            // Advertisement banner is shown only when enabled, not suspended and the bottom banner is on
            if (iadvEnable != null && !iadvEnable.isEmpty() && !iadvEnable.equalsIgnoreCase("null")
                    && iadvEnable.equalsIgnoreCase("Y") && iadvSuspended.equalsIgnoreCase("N")
                    && iadvBottomBanner.equalsIgnoreCase("Y")) {
                // The flag is static in CommonUtilities, so its value is shared with any other
                // screen that reads it, and this code only ever sets it to true.
                CommonUtilities.showsAdvertisements = true;
            }

            // fetchUser starts getUser2Task; its result reaches the views in onPostExecute, which
            // skips the updates if the fragment is no longer added.
            fetchUser(getUserAction, token);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_profile, container,
                false);


        /***
         *
         * Set the toolbar
         *
         * */
        android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity) getActivity();
        // The activity's own action bar is hidden and the profile toolbar becomes the support
        // action bar while this screen is shown; restoreToolbar reverses this when a child screen
        // is opened.
        activity.getSupportActionBar().hide();

        profileToolbar = (Toolbar) rootView.findViewById(R.id.toolbar_profile);
        activity.setSupportActionBar(profileToolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);



        activity.getSupportActionBar().setHomeButtonEnabled(false);
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);

        toolbarTitle = (TextView) rootView.findViewById(R.id.toolbar_profile_title);
        toolbarTitle.setText("");

        settingsButton = (ImageButton) rootView.findViewById(R.id.toolbar_profile_icon);
        settingsButton.setVisibility(View.VISIBLE);
        settingsButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_tab_settings));

        backButton = (ImageButton) rootView.findViewById(R.id.toolbar_back_btn);
        // The back button shows only when this screen was opened from MoreUserMenuFragment, and
        // pressing it pops the back stack to return there.
        if(fragmentFrom.equalsIgnoreCase("MoreUserMenuFragment")) {
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.GONE);
        }
        backButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.icon_action_navigation_previous_item));

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        logoImage = (ImageView) rootView.findViewById(R.id.img_logo);
        residentPhoto = (ImageView) rootView.findViewById(R.id.img_resident_photo);
        residentNameView = (TextView) rootView.findViewById(R.id.tv_resident_name);
        emailView = (TextView) rootView.findViewById(R.id.tv_email);
        mobileView = (TextView) rootView.findViewById(R.id.tv_mobile);
        countryView = (TextView) rootView.findViewById(R.id.tv_country);
        idNoView = (TextView) rootView.findViewById(R.id.tv_id_no);
        emptyLayout = (LinearLayout) rootView.findViewById(R.id.ll_empty_layout);
        advertisementLayout = (LinearLayout) rootView.findViewById(R.id.ll_advertisement);
        adWebView = (WebView) rootView.findViewById(R.id.webView);
        cancelButton = (ImageButton) rootView.findViewById(R.id.img_cancel);

        // A transparent background lets the layout behind show through until the banner page has
        // drawn.
        adWebView.setBackgroundColor(Color.TRANSPARENT);

        //check if advertisement user

        Log.d(tag,"isadvertised: " + CommonUtilities.showsAdvertisements);

        // showsAdvertisements is the ad gate set in onCreate when the account settings allow a bottom
        // banner; when it is false the placeholder layout is shown instead.
        if(CommonUtilities.showsAdvertisements==true) {
            // Allowance is computed first with the current timer flag. On the first visit
            // (isAdShown false) the banner loads, and if the timer flag was still false it is
            // raised, the allowance recomputed and the screen marked as shown. On later visits the
            // banner loads again only while the timer flag is still false and the allowance
            // computed above is true.
            CommonUtilities.advertisementAllowed = CommonUtilities.isAdvertisementAllowed(tag, "single", CommonUtilities.advertisementTimerDone);

            adShown = CommonUtilities.isAdShown(tag);

            if(adShown==false) {

                loadAdBanner();

                if (CommonUtilities.advertisementTimerDone == false) {
                    CommonUtilities.advertisementTimerDone = true;
                    CommonUtilities.advertisementAllowed = CommonUtilities.isAdvertisementAllowed(tag, "single", CommonUtilities.advertisementTimerDone);
                    CommonUtilities.markAdShown(tag);
                }
            } else {
                if(CommonUtilities.advertisementTimerDone==false) {
                    if(CommonUtilities.advertisementAllowed==true) {

                        loadAdBanner();
                        CommonUtilities.advertisementTimerDone = true;
                        CommonUtilities.advertisementAllowed = CommonUtilities.isAdvertisementAllowed(tag, "single", CommonUtilities.advertisementTimerDone);
                        CommonUtilities.markAdShown(tag);
                    }
                }
            }
        } else {
            advertisementLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }

        // A non-empty logo URL is loaded asynchronously with memory and disk caching and EXIF
        // orientation applied; an empty one picks a built-in icon for HIGHRISE or LANDED, else a
        // default background.
        if (!companyLogo.equals("")) {

                DisplayImageOptions.Builder builderAd = new DisplayImageOptions.Builder();
                builderAd.cacheInMemory(true);
                builderAd.cacheOnDisk(true);
                builderAd.considerExifParams(true);

                DisplayImageOptions optionsAd = builderAd.build();

                imageLoader.loadImage(companyLogo, optionsAd, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                companyLogoBitmap = loadedImage;

                // In the null branch, reached through onLoadingFailed, the image ends up as
                // default_background whatever the property type.
                if (companyLogoBitmap != null) {

                    try {

                        logoImage.setImageBitmap(companyLogoBitmap);

                    } catch (Exception e) {

                        Log.e(tag, "image loader Error :" + e.getMessage());
                    }

                } else {
                    logoImage.setVisibility(View.VISIBLE);
                    if (companyPropertyType.equals("HIGHRISE")) {
                        logoImage.setImageResource(R.drawable.default_background);
                    }

                    companyPropertyType.equals("LANDED");
                    logoImage.setImageResource(R.drawable.default_background);
                }
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // Failures reuse the completion path with a null bitmap, so failed and
                        // empty loads end in the same fallback.
                        onLoadingComplete(imageUri, view, null);
                    }
                });

        } else {
            logoImage.setVisibility(View.VISIBLE);
            if (companyPropertyType.equals("HIGHRISE")) {
                logoImage.setImageResource(R.drawable.icn_neighbourhood_highrise);
            } else if (companyPropertyType.equals("LANDED")) {
                logoImage.setImageResource(R.drawable.icn_neighbourhood_landed);
            } else {

                logoImage.setImageResource(R.drawable.default_background);
            }
        }

        // QR text is R, the user id, a dash and the unit id: user 15 on unit 7 gives R15-7. This
        // plain code is shown first and replaced once getUser2Task or DownloadImageTask2 composes
        // the version with an image in its center.
        String myFormat = "R" + userId + "-" + unitId;

        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(myFormat, null, "TEXT_TYPE", com.google.zxing.BarcodeFormat.QR_CODE.toString(), 500);
        try {
            Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
            residentPhoto.setImageBitmap(bitmap);

        } catch (WriterException e) {
            // On encoding failure the photo view keeps whatever image the layout gives it.
            e.printStackTrace();
        }

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showSettingOptions();

            }
        });


        // The four section buttons share one pattern: prepareNavigation, a new fragment given this
        // screen's tag under caller or FRAGMENT_FROM, hide this fragment, add the new one to
        // frame_container on the back stack, then restoreToolbar so the new screen gets the
        // activity toolbar.
        LinearLayout btnMyUnit = (LinearLayout) rootView.findViewById(R.id.btn_myunit);

        btnMyUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CommonUtilities.prepareNavigation(getActivity(), userType);

                currentFragment = new MyUnitResidentsListFragmentNew();

                if (currentFragment != null) {

                    Bundle bundle = new Bundle();
                    bundle.putString("caller", tag);

                    currentFragment.setArguments(bundle);

                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.hide(ProfileFragment.this);
                    ft.add(R.id.frame_container, currentFragment);
                    ft.addToBackStack(tag);
                    ft.commit();

                    restoreToolbar();
                }
            }
        });

        LinearLayout btnEmycontacts = (LinearLayout) rootView.findViewById(R.id.btn_emycontacts);

        btnEmycontacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CommonUtilities.prepareNavigation(getActivity(), userType);

                currentFragment = new EmergencyContactFragment();

                if (currentFragment != null) {

                    Bundle bundle = new Bundle();
                    bundle.putString("caller", tag);

                    currentFragment.setArguments(bundle);

                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.hide(ProfileFragment.this);
                    ft.add(R.id.frame_container, currentFragment);
                    ft.addToBackStack(tag);
                    ft.commit();

                    restoreToolbar();
                }
            }
        });

        // The documents and contacts screens receive the tag under FRAGMENT_FROM, while the unit
        // and emergency-contact screens receive it under caller.
        LinearLayout btnEdocuements = (LinearLayout) rootView.findViewById(R.id.btn_edocuments);

        btnEdocuements.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CommonUtilities.prepareNavigation(getActivity(), userType);

                currentFragment = new ImportantDocumentTabFragment();

                if (currentFragment != null) {

                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", tag);

                    currentFragment.setArguments(bundle);

                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.hide(ProfileFragment.this);
                    ft.add(R.id.frame_container, currentFragment);
                    ft.addToBackStack(tag);
                    ft.commit();

                    restoreToolbar();
                }
            }
        });

        LinearLayout btnContacts = (LinearLayout) rootView.findViewById(R.id.btn_contacts);

        btnContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CommonUtilities.prepareNavigation(getActivity(), userType);

                currentFragment = new ImportantContactTabFragment();

                if (currentFragment != null) {

                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", tag);

                    currentFragment.setArguments(bundle);

                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.hide(ProfileFragment.this);
                    ft.add(R.id.frame_container, currentFragment);
                    ft.addToBackStack(tag);
                    ft.commit();

                    restoreToolbar();
                }
            }
        });

        residentPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The cast relies on the view holding a BitmapDrawable; setImageBitmap, which
                // every image placed in this view goes through, wraps the bitmap in one.
                BitmapDrawable bitmapDrawable = ((BitmapDrawable) residentPhoto.getDrawable());
                Bitmap bitmap = bitmapDrawable.getBitmap();

                // Opens the current QR image full screen in a translucent, untitled dialog that
                // closes through its close button, the back key, or a tap outside.
                final Dialog photoDialog = new Dialog(getActivity(),
                        android.R.style.Theme_Translucent_NoTitleBar);
                photoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                photoDialog.setCancelable(true);
                photoDialog.setCanceledOnTouchOutside(true);
                photoDialog.setContentView(R.layout.dialog_image_preview);

                Button btnClose = (Button) photoDialog
                        .findViewById(R.id.btnIvClose);

                ImageView ivPreview = (ImageView) photoDialog.findViewById(R.id.iv_preview_image);

                ivPreview.setImageBitmap(bitmap);


                btnClose.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        photoDialog.dismiss();
                    }
                });

                photoDialog.show();

            }
        });

        // Closing the banner swaps back to the placeholder and records the dismissal under this
        // screen's tag.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                advertisementLayout.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
                CommonUtilities.dismissAdvertisement(tag);

            }
        });


        return rootView;
    }

    /**
     * Switches the support action bar back to the activity's R.id.toolbar, undoing the profile
     * toolbar set in onCreateView, and keeps up, home and title off; called right after each child
     * screen is added.
     */
    public void restoreToolbar() {

        Toolbar UserToolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);

        ((android.support.v7.app.AppCompatActivity) getActivity()).setSupportActionBar(UserToolbar);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * Starts getUser2Task only when the network is available and the host answers; otherwise it
     * dismisses any progress dialog and shows the matching message with exit false, and the
     * profile stays unfilled.
     */
    public void fetchUser(String getUserAction, String token) {
        String message;
        // Check for network connectivity
        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isHostReachable()) {

                new getUser2Task(getUserAction, token).execute();
                CommonUtilities.loggedOutFlag = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                message = getResources().getString(R.string.lost_connection_to_host);
                Boolean exit = false;
                CommonUtilities.showMessageDialog(getActivity(), message, exit);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            message = getResources().getString(R.string.no_internet_connection);
            Boolean exit = false;
            CommonUtilities.showMessageDialog(getActivity(), message, exit);
        }
    }

    /**
     * Loads the user's profile record: doInBackground sends the action and token and parses the
     * first data entry into the fragment's fields, then onPostExecute shows them and builds the QR
     * image.
     */
    private class getUser2Task extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action;
        private final String token;

        getUser2Task(String action, String token) {
            this.action = action;
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected Void doInBackground(Void... arg0) {

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);

            response = webService.sendRequest(requestParams);
            // success is the response's success value parsed as a boolean, so any text other than
            // true, ignoring case, counts as failure and leaves the views untouched.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {

                try {

                    // This compares references; it matches because fetchUser is called from
                    // onCreate with this same getUserAction field.
                    if (action == getUserAction) {

                        userData = new JSONArray(response.get("data").toString());

                        // Only the first record of data is used; getString throws on a missing
                        // key, and the catch below then marks the result as failed.
                        JSONObject dataObject = userData.getJSONObject(0);

                        // These fields are read later on the UI thread by onPostExecute and by the
                        // edit-profile handler in showSettingOptions.
                        userName = dataObject.getString("name");
                        unit = dataObject.getString("unit");
                        email = dataObject.getString("email");
                        mobile = dataObject.getString("mobile");
                        country = dataObject.getString("country");
                        nationality = dataObject.getString("nationality");
                        idType = dataObject.getString("idtype");
                        idNo = dataObject.getString("idno");
                        photo = dataObject.getString("photo");

                    }

                } catch (JSONException e) {
                    success = false;
                    e.printStackTrace();
                    Log.d(tag, "Fail to catch json data. ");
                }
            } else {
                Log.e(tag, "Couldn't get any data from the url");
            }
            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Set before the isAdded() check, so it is raised even when the UI updates below are
            // skipped.
            CommonUtilities.rowTapAllowed = true;

            // isAdded() keeps a detached fragment from calling getResources() or touching views
            // whose screen is gone.
            if (isAdded()) {
                if (success) {

                    // An empty photo value or the text null selects the app logo as the QR's
                    // center image; any other value is treated as a URL and handed to
                    // DownloadImageTask2.
                    if (photo.equals("null") || photo.trim().equals("") || photo == null) {

                        String myFormat = "R" + userId + "-" + unitId;

                        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(myFormat, null, "TEXT_TYPE", com.google.zxing.BarcodeFormat.QR_CODE.toString(), 500);
                        try {
                            Bitmap bitmapQR = qrCodeEncoder.encodeAsBitmap();


                            Bitmap photoImage = BitmapFactory.decodeResource(getResources(), R.drawable.ineighbourlogo);
                            Bitmap scaledLogImg = Bitmap.createScaledBitmap(photoImage, 160, 160, true);

                            ByteArrayOutputStream logImg = new ByteArrayOutputStream();

                            photoImage.compress(Bitmap.CompressFormat.JPEG, 60, logImg);

                            Bitmap btm = Bitmap.createScaledBitmap(photoImage, 60, 60, true);

                            // The logo is scaled to 60x60 and made round by toCircle before
                            // overlayBitmap places it on the freshly encoded QR.
                            Bitmap comImg = CommonUtilities.overlayBitmap(bitmapQR, toCircle(btm));

                            qrBitmap = comImg;
                            residentPhoto.setImageBitmap(qrBitmap);

                        } catch (WriterException e) {
                            e.printStackTrace();
                        }

                    } else {
                        new DownloadImageTask2(residentPhoto)
                                .execute(photo);

                    }


                    // Each contact field is shown only when non-empty, so no blank row appears;
                    // countryView is filled from nationality, and the fetched country value is not
                    // displayed.
                    residentNameView.setText(userName);

                    if (!email.equals("")) {
                        emailView.setVisibility(View.VISIBLE);
                        emailView.setText(email);
                    } else {
                        emailView.setVisibility(View.GONE);
                    }

                    if (!mobile.equals("")) {
                        mobileView.setVisibility(View.VISIBLE);
                        mobileView.setText(mobile);
                    } else {
                        mobileView.setVisibility(View.GONE);
                    }

                    if (!nationality.equals("")) {
                        countryView.setVisibility(View.VISIBLE);
                        countryView.setText(nationality);
                    } else {
                        countryView.setVisibility(View.GONE);
                    }

                    if (!idNo.equals("")) {
                        idNoView.setVisibility(View.VISIBLE);
                        idNoView.setText(idNo);
                    } else {
                        idNoView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

   /**
    * Fetches a photo by URL and puts a round 60x60 copy in the center of the QR image; when the
    * photo cannot be loaded it uses a default picture chosen by user type and gender.
    */
   public class DownloadImageTask2 extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        Bitmap result = null;

        public DownloadImageTask2(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];


            DisplayImageOptions.Builder builderAd = new DisplayImageOptions.Builder();
            builderAd.cacheInMemory(true);
            builderAd.cacheOnDisk(true);
            builderAd.considerExifParams(true);

            DisplayImageOptions optionsAd = builderAd.build();

            // loadImageSync blocks until the image is ready, which is why it runs in
            // doInBackground; a null result sends onPostExecute down the default-picture branch.
            result = imageLoader.loadImageSync(urldisplay, optionsAd);
            return result;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // The check stops a detached fragment from calling getResources() or setting images
            // after the download finishes late.
            if (isAdded()) {

                if (result != null) {
                    Bitmap.createScaledBitmap(result, 160, 160, true);

                    ByteArrayOutputStream logImg = new ByteArrayOutputStream();

                    result.compress(Bitmap.CompressFormat.JPEG, 60, logImg);

                    // The downloaded photo is scaled to 60x60 and rounded by toCircle, then
                    // overlayBitmap combines it with a freshly encoded QR for the same R user-unit
                    // text.
                    Bitmap btm = Bitmap.createScaledBitmap(result, 60, 60, true);
                    btm = toCircle(btm);

                    String myFormat = "R" + userId + "-" + unitId;

                    QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(myFormat, null, "TEXT_TYPE", com.google.zxing.BarcodeFormat.QR_CODE.toString(), 500);
                    try {
                        Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
                        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.logo_pruksa);

                        if (btm != null) {
                            btm = CommonUtilities.overlayBitmap(bitmap, btm);
                        } else {
                            btm = CommonUtilities.overlayBitmap(bitmap, logo);
                        }

                    } catch (WriterException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        Log.d(tag, "Error :" + e.getMessage());
                    }

                    // Without a QR code the round photo alone is shown
                    qrBitmap = btm;
                    bmImage.setImageBitmap(btm);

                } else {

                    String myFormat = "R" + userId + "-" + unitId;

                    QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(myFormat, null, "TEXT_TYPE", com.google.zxing.BarcodeFormat.QR_CODE.toString(), 500);

                    try {
                        Bitmap bitmapQR = qrCodeEncoder.encodeAsBitmap();

                        Bitmap photoImage = null;

                        // Default pictures: visitor gets the male or female visitor image,
                        // SECGUARDHS and SECGUARD get the security logo, and every other type gets
                        // the male or female user image. Any gender other than M or F, ignoring
                        // case, falls back to the male image.
                        if (userType.equals("visitor")) {
                            if (gender.equalsIgnoreCase("M")) {
                                photoImage = BitmapFactory.decodeResource(getResources(), R.drawable.default_photo_male_visitor);
                            } else if (gender.equalsIgnoreCase("F")) {
                                photoImage = BitmapFactory.decodeResource(getResources(), R.drawable.default_photo_female_visitor);
                            } else {
                                photoImage = BitmapFactory.decodeResource(getResources(), R.drawable.default_photo_male_visitor);
                            }
                        } else if (userType.equals("SECGUARDHS") || userType.equals("SECGUARD")) {
                            photoImage = BitmapFactory.decodeResource(getResources(), R.drawable.default_security_logo);
                        } else { //USER

                            try {
                                if (gender.equalsIgnoreCase("M")) {
                                    photoImage = BitmapFactory.decodeResource(getResources(), R.drawable.default_photo_male_user);
                                } else if (gender.equalsIgnoreCase("F")) {
                                    photoImage = BitmapFactory.decodeResource(getResources(), R.drawable.default_photo_female_user);
                                } else {
                                    photoImage = BitmapFactory.decodeResource(getResources(), R.drawable.default_photo_male_user);
                                }
                            } catch (Exception e) {
                                Log.e(tag, "Error :" + e.getMessage());
                            }
                        }

                        Bitmap scaledLogImg = Bitmap.createScaledBitmap(photoImage, 160, 160, true);

                        ByteArrayOutputStream logImg = new ByteArrayOutputStream();

                        photoImage.compress(Bitmap.CompressFormat.JPEG, 60, logImg);

                        // Same 60x60 rounding and overlay as the success branch, so both branches
                        // give a QR with a round picture of the same size in its center.
                        Bitmap btm = Bitmap.createScaledBitmap(photoImage, 60, 60, true);

                        Bitmap comImg = CommonUtilities.overlayBitmap(bitmapQR, toCircle(btm));

                        qrBitmap = comImg;
                        // This branch writes to residentPhoto directly rather than bmImage; both
                        // are the same view here because the task is only created with
                        // residentPhoto.
                        residentPhoto.setImageBitmap(qrBitmap);

                    } catch (WriterException e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }

    /**
     * Sends the hashed current and new passwords with the token and user id, then reports the
     * server's answer in an alert.
     */
    private class updtUserPassword extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String userId;
        private final String password;
        private final String newPassword;

        updtUserPassword(String action, String token, String userId, String password, String newPassword) {
            this.action = action;
            this.token = token;
            this.userId = userId;
            this.password = password;
            this.newPassword = newPassword;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Progress dialog stays up until onPostExecute dismisses it, before the isAdded() check, so
            // it closes even when the result dialog is not shown.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // These keys go into the shared requestParams object that getUser2Task also writes
            // sAction and sToken into; put replaces the earlier values for those two keys.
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

            CommonUtilities.dismissProgressDialog();

            if (isAdded()) {
                AlertDialog alert11 = null;

                // On success, OK also cancels the password dialog; on failure the server's error
                // text is shown and the password dialog stays open so the user can try again.
                if (success) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getResources().getString(R.string.txt_password_changed_success))
                            .setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.txt_action_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    passwordDialog.cancel();
                                }
                            });
                    alert11 = builder.create();

                } else {
                    String errorMessage = response.get("error").toString();

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(errorMessage)
                            .setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.txt_action_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    alert11 = builder.create();
                }

                //show alert dialog
                alert11.show();
            }
        }
    }

    /**
     * Creates the ad service for the MOBILEBOTTOMBANNER slot, configures the WebView, and loads
     * the display link once the shared iAdWebService.advTask has finished.
     */
    public void loadAdBanner() {

        adService = new iAdWebService(getActivity(), token, cloudCompanyId, "MOBILEBOTTOMBANNER");

        // JavaScript is on, and wide viewport with overview mode scales the page to fit the view
        // width; built-in zoom controls are off.
        adWebView.getSettings().setJavaScriptEnabled(true);
        adWebView.getSettings().setBuiltInZoomControls(false);
        adWebView.getSettings().setDisplayZoomControls(false);
        adWebView.getSettings().setSupportZoom(true);
        adWebView.getSettings().setUseWideViewPort(true);
        adWebView.getSettings().setLoadWithOverviewMode(true);

        Log.d(tag, "link: " + adService.getDisplayLink());

        adWebView.setWebChromeClient(new MyWebChromeClient(getActivity()));
        adWebView.setWebViewClient(new myWebViewClient());
        // Clearing the cache and history makes each call fetch the banner page again instead of
        // reusing a stored copy.
        adWebView.clearCache(true);
        adWebView.clearHistory();

        // Wait for the ad link task before loading the banner
        if (iAdWebService.advTask.getStatus() != AsyncTask.Status.FINISHED) {

            // Polls once a second: each one-second timer checks advTask when it finishes and
            // restarts the timer stored in CommonUtilities.advertisementTimer while the task is
            // still running, loading the display link only after it has finished. A task that ends
            // 2.5 seconds after this call leads to three timer runs, and the third loads the
            // banner.
            CommonUtilities.advertisementTimer = new CountDownTimer(1000L, 1000L) {

                @Override
                public void onTick(long millisUntilFinished) {
                    Log.d(tag, "seconds remaining: " + millisUntilFinished / 1000);
                }

                @Override
                public void onFinish() {
                    Log.d(tag, "Task status: " + iAdWebService.advTask.getStatus());

                    if (iAdWebService.advTask.getStatus() != AsyncTask.Status.FINISHED) {
                        Log.d(tag, "Task is finished.");

                        CommonUtilities.advertisementTimer.start();

                    } else {

                        adWebView.loadUrl(adService.getDisplayLink());

                        Log.d(tag, "end");
                    }
                }
            }.start();

        } else {
            // If advTask has already finished, the display link loads at once without the timer.
            adWebView.loadUrl(adService.getDisplayLink());
        }


    }
}
