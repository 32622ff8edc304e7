/*
 * Collects one visitor's details on the last pre-registration screen, checks them and submits
 * them, then turns the result into follow-up requests. onCreate() reads the visit context from the
 * fragment arguments and starts GetExtraField, plus getUserDetail when a session is logged in,
 * before onCreateView() builds the form that those tasks later fill. The submit button runs
 * submitForm(), which copies the form into fields and calls submitVisitor(). Its addVisitor task
 * posts the visitor; on success it uploads the photo and a QR code, posts each extra field value,
 * posts a schedule for REGULAR visits, registers the device, emails the host and shows the success
 * dialog. Camera and gallery access goes through permission requests 100 and 102, settings round
 * trips 101 and 103, and the permissionPrefs record of what was asked before. A request timeout
 * cancels the running task, and its onCancelled() opens a retry dialog that restarts that step.
 */
package com.ixririx.pruksa.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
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
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.WriterException;
import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.CCP.CountryCodePicker;
import com.ixririx.pruksa.SearchableSpinner.SearchableSpinner;
import com.ixririx.pruksa.bean.Country;
import com.ixririx.pruksa.fragment.Neighbourhood.SearchNeighbourhoodFragmentNew;
import com.ixririx.pruksa.fragment.Residence.FavouriteVisitorListingFragment;
import com.ixririx.pruksa.gcm.ServerUtilitiesVisitor;
import com.ixririx.pruksa.gcm.WakeLocker;
import com.ixririx.pruksa.helper.DatabaseHandler;
import com.ixririx.pruksa.helper.MultipartEntity;
import com.ixririx.pruksa.qrcode.QRCodeEncoder;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.DownloadProfilePhoto;
import com.ixririx.pruksa.utils.SendEmailWebservices;
import com.ixririx.pruksa.utils.SendPushNotification;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state lives in fields shared by the lifecycle methods, the form handlers and the AsyncTask
 * inner classes. The background tasks write server results into these fields off the main thread,
 * and their onPostExecute methods read them back on the main thread.
 */
public class PreRegistration3Fragment extends Fragment {

    /**
     * Static, so it reflects the most recent instance of this fragment: set true in onResume() and false
     * in onDestroy().
     */
    public static boolean isResumed;

    /**
     * Each task puts one of these values as its sAction parameter, and the WebService request is
     * routed by it.
     */
    private String getUserAction = "getUser";
    private String addPreVisitorAction = "addPreVisitor";
    private String addVisitorPhotoAction = "addVisitorPhoto";
    private String addExtraFieldAction = "addExtraField";
    private String getExtraFieldAction = "getExtraField";
    private String getDeviceTokenAction = "getDeviceToken";

    // Registration types sent with the email notification
    private String pendingOneIndvStatus = "PENDING_ONE_INDV_RESIDENT";
    private String pendingOneGroupStatus = "PENDING_ONE_GROUP_RESIDENT";
    private String pendingMultiStatus = "PENDING_MULTI_RESIDENT";
    private String pendingRecurringStatus = "PENDING_RECURRING_RESIDENT";

    /**
     * Set in addVisitor.onPostExecute to one of the four pending statuses, chosen from visitType
     * and, for ONE visits, checkInType. It is then passed as the first argument of the email call.
     */
    private String registrationType;
    /**
     * Read from the session when logged in. The requests in this class send visitCompanyId from
     * the arguments instead.
     */
    String companyId;
    private String identityNo;
    /**
     * Built as visitorCode + timeStamp + ".jpg" and sent by addVisitorPhoto. UploadTask names the
     * myVisitor part the same way, so the two names match only while visitorCode and timeStamp
     * stay unchanged between the two calls.
     */
    private String photoPath;
    /**
     * Whole seconds since the epoch as text, taken just before the visitor photo upload.
     * UploadTask reads it when it runs, not when it is created.
     */
    private String timeStamp;
    /**
     * Either "myVisitor" or "myQRCode". Each UploadTask copies it when constructed, so it must be
     * assigned before the matching new UploadTask().
     */
    private String photoType;

    // Store info in arrays to display in dropdown list
    private String[] groupNoItems = null;
    /**
     * Order matters: the gender listener maps position 0 to "M" and position 1 to "F", and
     * getUserDetail selects by those positions.
     */
    private String[] genderItems = null;

    // List & Map
    ArrayList<HashMap<String, String>> extraFields = new ArrayList<>();

    // Shared Preferences
    SessionManager sessionManager;

    // JSON Data
    JSONArray dataArray;

    // HashMap response
    HashMap<String, Object> response;
    /**
     * addVisitor, addVisitorPhoto, addExtraField and addRegularSchedule declare no response,
     * success or dataArray of their own, so they all write these fragment fields. getUserDetail
     * and GetExtraField use private copies instead.
     */
    Boolean success;

    /**
     * The same addVisitor, addVisitorPhoto, addExtraField and addRegularSchedule tasks put their
     * keys into this one RequestParams object, so each one's request is built on top of whatever
     * keys are already there.
     */
    RequestParams requestParams = new RequestParams();
    RequestParams extraParams = new RequestParams();

    ProgressDialog progressDialog;

    ArrayList<HashMap<String, String>> rowList = new ArrayList<>();

    // Declare variable
    String token;
    /**
     * Stays "" for a guest. For a logged-in user it holds the session "userid" and is copied into
     * hostUserId.
     */
    String userId = "";
    String companyType;
    String userType;
    private String androidId;
    /**
     * Set only for a logged-in user, in onCreate and again in getUserDetail, and null otherwise.
     * submitVisitor passes it into the visitorMemberId slot of addVisitor, so it is sent as
     * iVisitorMemberId.
     */
    private String hostUserId;
    private String photoUrl;
    private String visitBlock;
    private String userName;
    private String userGender;
    private String email;
    private String mobile;
    private String nationality;
    private String gender;
    /**
     * Day flags default to "N". onCreate replaces them from the arguments only when VISIT_TYPE is
     * "REGULAR".
     */
    private String recurringSunday = "N";
    private String recurringMonday = "N";
    private String recurringTuesday = "N";
    private String recurringWednesday = "N";
    private String recurringThursday = "N";
    private String recurringFriday = "N";
    private String recurringSaturday = "N";
    /**
     * Times default to "", so addVisitor skips formatTime for them. For REGULAR visits they come
     * from the arguments.
     */
    private String recurringSundayTime = "";
    private String recurringMondayTime = "";
    private String recurringTuesdayTime = "";
    private String recurringWednesdayTime = "";
    private String recurringThursdayTime = "";
    private String recurringFridayTime = "";
    private String recurringSaturdayTime = "";
    private String startDate;
    private String endDate;
    private String visitTime;
    private String departureTime;
    private String visitCompanyId;
    private String visitCompanyName;
    private String visitPersonId;
    private String visitPersonName;
    private String visitPersonEmail;
    private String visitUnitId;
    private String visitUnitNo;
    private String visitLevel;
    private String visitStreet;
    private String visitorId;
    /**
     * Returned by the addVisitor response and passed into each email call.
     */
    private String visitorToken;
    private String fieldId;
    private String fieldValue;
    /**
     * The visitor* values are copied from the form by submitForm. submitVisitor sends these
     * copies, so a retry resends what was validated last.
     */
    private String visitorName = "";
    private String visitorEmail = "";
    private String visitorMobile = "";
    private String visitorNationality = "";
    /**
     * Required by submitForm. Any non-empty text passes the check.
     */
    private String visitorIdentityNo = "";
    private String trackingNo;
    /**
     * Derived from visitorId by CommonUtilities.toFixedLength(…, 10) after a successful submit. It
     * is the prefix of both uploaded file names.
     */
    private String visitorCode;
    private String checkInBy;
    private String vehicleType;
    private String vehicleNo;
    /**
     * "ONE", "MULTIPLE" or "REGULAR" decide which email is sent. Only "REGULAR" loads the schedule
     * arguments and posts addRegularSchedule.
     */
    private String visitType;
    private String purposeVisit;
    /**
     * initViews compares "GROUP" ignoring case to show the group section. submitForm and the email
     * choice compare it exactly, so group validation and the group status run only for the exact
     * text "GROUP".
     */
    private String checkInType;
    private String visitDate;
    private String departureDate;
    /**
     * "0" hides the upload icon and sets the photo view not clickable in initViews. Any other
     * value leaves both as the layout defines them.
     */
    private String settingPhoto;
    /**
     * Set only in submitForm for GROUP visits, as the selected item id + 1. For example, position
     * 1, showing "2", gives 2. For individual visits it stays 0 and is sent as 0.
     */
    private int visitorTotal = 0;
    /**
     * A name stays "" unless its row was visible during some submitForm call.
     */
    private String visitor1NameText = "";
    private String visitor2NameText = "";
    private String visitor3NameText = "";
    private String visitor4NameText = "";
    private String visitor5NameText = "";

    private LinearLayout linearVisitorGroup;
    private LinearLayout linearExtra;

    private ImageButton btnNavigateBack;

    private ScrollView svContent;
    private LinearLayout linearRoot;
    private LinearLayout linearVisitor1;
    private LinearLayout linearVisitor2;
    private LinearLayout linearVisitor3;
    private LinearLayout linearVisitor4;
    private LinearLayout linearVisitor5;
    private EditText edtVisitorName1;
    private EditText edtVisitorName2;
    private EditText edtVisitorName3;
    private EditText edtVisitorName4;
    private EditText edtVisitorName5;
    private EditText extraFieldEdit;
    private TextView extraFieldLabel;

    /**
     * true when the session is logged in. A guest gets the default photo after a one-second
     * progress spinner in initViews.
     */
    Boolean loggedIn = false;
    Boolean isRegistering = false;
    /**
     * true once a camera or gallery result returns OK, or from the start for a logged-in user.
     * While false, gender changes swap the default placeholder. When true, addVisitor uploads
     * whatever bitmap imgPhoto shows.
     */
    Boolean photoSelected = false;
    /**
     * Number of extra fields from GetExtraField. Their EditTexts get view ids 0 to count-1, and
     * submitForm and addVisitor look them up with findViewById(i).
     */
    int visitorFieldCount = 0;

    //Photo & Camera
    private String fragmentFrom;
    /**
     * Back stack size when the view was built. Cancel treats 0 as this screen being the root.
     */
    private int backStackCount;
    /**
     * Set when the camera APP SETTINGS button opens the settings screen. onResume() then opens the camera
     * if camera access is now granted. Cleared only when request 101 returns with the permission.
     */
    private boolean returnedFromSettings = false;
    /**
     * Index 0 is camera and index 1 is storage. The checks, the requests and the permissionPrefs
     * keys all rely on this order.
     */
    String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Preferences file "permissionStatus", keyed by permission name. A key turns true after
     * takePhoto or pickPhotoFromGallery has asked for that permission once. With no rationale to
     * show, false means "request directly" and true means "send the user to App Settings".
     */
    private SharedPreferences permissionPrefs;

    // UI References
    private EditText edtName;
    private EditText edtMobile;
    private EditText edtEmail;
    private EditText edtIdLicense;
    private Button btnCancel;
    private Button btnSubmit;
    private Spinner spinGender;
    private SearchableSpinner spinNationality;
    private ImageView imgPhoto;
    private ImageView imgUploadPhoto;
    private Spinner spinVisitorGroupNo;
    private ProgressBar progressBar;
    private CountryCodePicker countryCodePicker;
    /**
     * Holds the most recent retry or success dialog. The button handlers dismiss it through this
     * field, so a newer dialog replaces the reference to an older one.
     */
    private AlertDialog dialog;
    private SendPushNotification pushNotification;
    /**
     * Kept so onDestroy can cancel a device registration that is still running.
     */
    AsyncTask<Void, Void, Boolean> registerTask;
    /**
     * GCM registration id read in registerDevice. "" means the device has no id yet. It stays null
     * on an emulator because that branch is skipped.
     */
    private String regId;

    /**
     * Registered in registerDevice for DISPLAY_MESSAGE broadcasts and unregistered in onDestroy(). It
     * acquires a wake lock through WakeLocker and releases it at once.
     */
    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WakeLocker.acquire(getActivity());
            WakeLocker.release();
        }
    };

    // For resubmitting request when request timeout occurred
    // continue from where the process interrupted
    private void showRetryDialog(final String action) {

        // A null parent is passed because the AlertDialog supplies the window the view goes into.
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        final View promptView = layoutInflater.inflate(R.layout.dialog_common_two_button, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(promptView);
        // Not cancelable, so the dialog closes only through one of its two buttons, and each
        // button decides what happens next.
        alertDialogBuilder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) promptView.findViewById(R.id.layout_root);

        Button btnNegative = (Button) promptView.findViewById(R.id.btn_negative);
        Button btnPositive = (Button) promptView.findViewById(R.id.btn_positive);
        TextView tvMsg = (TextView) promptView.findViewById(R.id.tv_msg);
        ImageView imgIcon = (ImageView) promptView.findViewById(R.id.img_icon);

        // The rounded backgrounds are applied only on API 21 and above. Older versions keep the
        // layout's own backgrounds.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            // set background for dialog & buttons
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnNegative.setBackgroundResource(R.drawable.common_dialog_button_left);
            btnPositive.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        // If a resource lookup fails here, the error is only logged and the dialog still shows
        // with whatever text the layout has.
        try {
            btnNegative.setText(getResources().getString(R.string.txt_action_cancel));
            btnPositive.setText(getResources().getString(R.string.txt_action_ok).toUpperCase());
            tvMsg.setText(getResources().getString(R.string.txt_request_time_out));
            imgIcon.setImageResource(R.drawable.icn_dashboard_pruksa);
        }
        catch (Exception e) {
            Log.e("VisitorPreRegistration", "" + e.getMessage());
        }

        // create an alert dialog
        dialog = alertDialogBuilder.create();

        // make alert dialog background transparent so that the background shape show
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // The dialog is shown before the listeners are attached. Clicks are delivered on the same
        // main thread afterwards, so none can arrive in between.
        dialog.show();

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dimiss the alert dialog
                dialog.dismiss();

                // The action strings match the onCancelled handlers of getUserDetail,
                // GetExtraField and addVisitor. Each one restarts its whole step; "ADD_VISITOR"
                // resends the values stored by the last submitForm without validating again.
                if (action.equals("EXTRA_FIELD")) {
                    fetchExtraFields();
                }

                else if (action.equals("USER_DETAIL")) {
                    fetchUserDetail();
                }

                else if (action.equals("ADD_VISITOR")) {
                    submitVisitor();
                }
            }
        });

        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dimiss the alert dialog
                dialog.dismiss();

                // Cancelling after a failed load leaves the screen by popping one back stack
                // entry. After "ADD_VISITOR" it only closes the dialog, and the filled form stays
                // for another submit.
                if (action.equals("EXTRA_FIELD") || action.equals("USER_DETAIL")) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

    }

    /**
     * Opens the camera (flag 1) or the gallery (flag 2) without checking permissions again.
     * Callers use it only after a grant: onRequestPermissionsResult, the settings results 101 and
     * 103, and onResume. Any other flag returns before the static flags are set.
     */
    private void launchImagePicker(int imagePickerFlag) {
        if(imagePickerFlag == 1){
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File f = new File(android.os.Environment.getExternalStorageDirectory(), "temp.jpg");
            // The camera writes to temp.jpg in the external storage root through the FileProvider
            // authority. onActivityResult looks for the same file name.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "com.ixririx.pruksa.provider", f));

            startActivityForResult(intent, 1);

            // Static flags in CommonUtilities that record an outside activity is open. They are
            // read by code outside this class.
            CommonUtilities.isTakingPhoto = true;
        }else if(imagePickerFlag == 2){
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, 2);
        }else{
            return;
        }
        CommonUtilities.isPickingImage = true;
    }

    /**
     * Shown only from a successful addVisitor, after the follow-up tasks have been started. Those
     * tasks keep running in the background while the dialog is up.
     */
    private void showRegistrationSuccess() {

        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        final View promptView = layoutInflater.inflate(R.layout.dialog_action_success, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(promptView);
        // Not cancelable, so OK is the only way out and it always navigates away from the
        // registration flow.
        alertDialogBuilder.setCancelable(false);

        Button btnOk = (Button) promptView.findViewById(R.id.btn_ok);
        TextView tvMsg = (TextView) promptView.findViewById(R.id.tv_msg);
        LinearLayout layoutRoot = (LinearLayout) promptView.findViewById(R.id.layout_root);

        if (android.os.Build.VERSION.SDK_INT >= 21) {
            // set background for dialog & button
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            tvMsg.setText(getResources().getString(R.string.txt_pre_registration_success));
        }
        catch (Exception e) {
            Log.e("VisitorPreRegistration", "" + e.getMessage());
        }

        // create an alert dialog
        dialog = alertDialogBuilder.create();

        // make alert dialog background transparent so that the background shape show
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        dialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // fragmentFrom is never null here, because onCreate() sets it to "" when the argument is
                // missing.
                if(fragmentFrom.equalsIgnoreCase("FavouriteVisitorDetailFragment")){
                    // Visitors who came from the favourite detail screen return to the favourite
                    // listing. Everyone else lands on a new neighbourhood search screen.
                    dialog.dismiss();
                    Fragment fragment = new FavouriteVisitorListingFragment();
                    // Clearing first makes the new fragment the only screen, so Back cannot return
                    // into the finished registration steps.
                    clearBackStack();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    // Tells the listing which screen opened it, under the key FRAGMENT_FROM.
                    bundle.putString("FRAGMENT_FROM", "VisitorPreRegistration");
                    fragment.setArguments(bundle);
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, fragment);
                    fragmentTransaction.commit();
                }else{
                    dialog.dismiss();
                    // Unlike the favourite branch, this fragment gets no arguments.
                    Fragment fragment = new SearchNeighbourhoodFragmentNew();
                    clearBackStack();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, fragment);
                    fragmentTransaction.commit();
                }
            }
        });
    }

    /**
     * Runs after addVisitor succeeds, because the device key and the server call use the new
     * visitorId. On a real device it checks GCM, registers the DISPLAY_MESSAGE receiver and reads
     * regId, asking GCM to register when regId is "". The server post uses regId as read here, so
     * it happens only when an id already existed.
     */
    private void registerDevice(){
        // On an emulator all GCM calls are skipped and regId stays null. regId.equals then throws
        // in the background task, and the catch logs it as the emulator case.
        if (!CommonUtilities.isEmulator()) {
            com.google.android.gcm.GCMRegistrar.checkDevice(getActivity());

            com.google.android.gcm.GCMRegistrar.checkManifest(getActivity());

            // register receiver
            CommonUtilities.registerAppReceiver(getActivity(), messageReceiver, new IntentFilter("com.ixririx.pruksa.DISPLAY_MESSAGE"));

            // get the device's registration id, if there is one
            regId = com.google.android.gcm.GCMRegistrar.getRegistrationId(getActivity());

            // if the device has no registration id yet
            if (regId.equals("")) {

                // register the device with GCM
                com.google.android.gcm.GCMRegistrar.register(getActivity(), "YOUR_GCM_SENDER_ID");
            }

            // Logs only whether an id was already present. A registration started just above
            // completes later, outside this method.
            Log.i("VisitorPreRegistration", "Device registered: has regId = " + !regId.equals(""));
        }

        // The background step sets the static device fields in CommonUtilities and posts them with
        // regId and androidId to the server.
        registerTask = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                CommonUtilities.devicePlatform = "android";
                // For example, visitorId "42" gives the key "VISITOR_42".
                CommonUtilities.deviceUserKey = "VISITOR_" + visitorId;
                CommonUtilities.deviceActiveFlag = "Y";
                CommonUtilities.deviceModel = Build.MODEL;
                CommonUtilities.deviceId = androidId;

                try {
                    // Register on our server
                    if (!regId.equals("")) {
                        // Skipped when regId is "", so the server never receives an empty
                        // registration id from here.
                        ServerUtilitiesVisitor.registerVisitorDevice(getActivity(), visitorId, visitCompanyId, CommonUtilities.devicePlatform,
                                CommonUtilities.deviceUserKey, CommonUtilities.deviceActiveFlag, CommonUtilities.deviceModel, regId, androidId);
                    }
                }
                catch(NullPointerException e) {
                    // Tells the expected emulator case, where regId is null, apart from a
                    // NullPointerException raised in the server call itself.
                    if (regId == null) {
                        Log.i("VisitorPreRegistration", "No need to worry, regId is null because it's in emulator");
                    }
                    else {
                        Log.e("VisitorPreRegistration", "Please check this error:" + e);
                    }
                }

                // The Boolean result is never read. onPostExecute is not overridden.
                return null;
            }
        };

        // execute AsyncTask
        registerTask.execute(null, null, null);
    }

    /**
     * Pops back to the first entry, including it, which empties the back stack. Nothing happens
     * when the stack is already empty.
     */
    private void clearBackStack() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            // POP_BACK_STACK_INCLUSIVE also removes the entry with that id, not just the ones
            // above it.
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    private void showPhotoOptions() {
        // The three labels come from resources, and the click handler tells them apart by
        // comparing this same text, not by index.
        final CharSequence[] items = {getActivity().getResources().getString(R.string.txt_take_photo), getActivity().getResources().getString(R.string.txt_choose_from_gallery),
                getActivity().getResources().getString(R.string.txt_action_cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getResources().getString(R.string.txt_add_photo));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals(getActivity().getResources().getString(R.string.txt_take_photo))) {
                    takePhoto();
                }
                else if (items[item].equals(getActivity().getResources().getString(R.string.txt_choose_from_gallery))) {
                    pickPhotoFromGallery();
                }
                else if (items[item].equals(getActivity().getResources().getString(R.string.txt_action_cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    @Override
    public void onDestroy() {
        // isResumed is static, so this clears the flag for every reader, even when another
        // instance is still on screen.
        isResumed = false;
        // Cancel the device registration task
        if (registerTask != null) {
            // cancel(true) may interrupt the registration thread while its server call is running.
            registerTask.cancel(true);
        }

        // Unregister Receiver
        try {
            // unregisterReceiver throws when the receiver isn't registered with the activity, for
            // example when registerDevice never ran. The catch logs it so super.onDestroy() still
            // runs.
            getActivity().unregisterReceiver(messageReceiver);
            com.google.android.gcm.GCMRegistrar.onDestroy(getActivity());
        }
        catch(Exception e) {
            Log.e("UnRegister Receiver Err", "> " + e.getMessage());
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        // Only camera access is checked before opening the camera, even though the settings prompt
        // asked for storage too.
        if (returnedFromSettings && ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
            launchImagePicker(1);
        }
    }

    /**
     * initViews reads checkInType, settingPhoto and loggedIn. onCreate() fills these from the arguments
     * and the session, and they must be set before this view is built.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_pre_registration3, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        // initViews must come first, because setupTouchListeners attaches listeners to the views
        // it finds.
        initViews(rootView);
        setupTouchListeners();

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity activity = getActivity();
        // Camera (1) and gallery (2) results are handled only when OK. The settings requests 101
        // and 103 are handled outside this branch and check the permission again instead of
        // relying on the result code.
        if (resultCode == activity.RESULT_OK) {
            if (requestCode == 1) {
                // Take photo
                File mediaStorageDir = new File(android.os.Environment.getExternalStorageDirectory().toString());
                File f = mediaStorageDir;
                // The external storage root is listed and temp.jpg is found by name. If it is
                // missing, f stays the directory itself, decodeFile returns null, the scale call
                // throws, and the outer catch only logs it.
                File[] xx = mediaStorageDir.listFiles();
                for (File temp : xx) {
                    if (temp.getName().equals("temp.jpg")) {
                        f = temp;
                        break;
                    }
                }
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();

                    // The photo is stretched to exactly the imgview_img_width by
                    // imgview_img_height dimensions, so the source aspect ratio is not kept.
                    Bitmap resizedBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(f.getAbsolutePath(), options),
                            (int) getResources().getDimension(R.dimen.imgview_img_width),
                            (int) getResources().getDimension(R.dimen.imgview_img_height), true);
                    imgPhoto.setImageBitmap(resizedBitmap);
                    // The copy goes to a fixed default folder under external storage, named by the
                    // current millisecond time. If the folder doesn't exist, FileOutputStream
                    // throws and the photo is still shown but not copied.
                    String path = Environment.getExternalStorageDirectory() + File.separator + "pruksa" +
                            File.separator + "default";

                    // Delete existing photo
                    f.delete();

                    File file = new File(path, String.valueOf(System.currentTimeMillis()) + ".jpg");

                    try {
                        FileOutputStream out = new FileOutputStream(file);
                        // The copy is saved as JPEG at quality 85. The ImageView already holds the
                        // bitmap, so a failed write loses only the file copy.
                        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                        out.flush();
                        out.close();
                    }
                    catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                try {
                    if (requestCode == 2) {
                        // Gallery path: the DATA column of the picked image gives a file path,
                        // which is decoded and scaled to the same size as camera photos.
                        Uri selectedImage = data.getData();
                        String[] filePath = {MediaStore.Images.Media.DATA};
                        Cursor c = getActivity().getContentResolver().query(selectedImage, filePath, null, null, null);
                        try {
                            // With no rows, or no DATA column, the read throws and the outer catch
                            // logs it. The finally block still closes the cursor.
                            c.moveToFirst();
                            int columnIndex = c.getColumnIndex(filePath[0]);
                            String picturePath = c.getString(columnIndex);
                            int width = (int) getResources().getDimension(R.dimen.imgview_img_width);
                            int height = (int) getResources().getDimension(R.dimen.imgview_img_height);
                            Bitmap thumbnail = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(picturePath), width, height, true);
                            Log.w("VisitorPreRegistration", "" + picturePath);
                            imgPhoto.setImageBitmap(thumbnail);
                        } finally {
                            c.close();
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Set for any OK result, including one whose decode failed above. From now on gender
            // changes keep the image, and addVisitor uploads imgPhoto.
            photoSelected = true;
        }
        else if (requestCode == 101) {
            // The settings round trip has finished, so the flag is cleared before onResume can act
            // on it again.
            returnedFromSettings = false;
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                launchImagePicker(1);
            }
        }
        else if (requestCode == 103) {
            // Storage alone is enough for the gallery, so only permissions[1] is checked.
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED) {
                launchImagePicker(2);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request 100 asks for camera and storage together, or camera alone after the rationale
        // dialog. Request 102 asks for storage alone.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Toast toast;
        // Camera
        if (requestCode == 100) {

            // granted is true only when every result is 0, PERMISSION_GRANTED. For example, [0,
            // -1] breaks at the second entry with false. An empty array, from an interrupted
            // request, also leaves false.
            boolean granted = false;

            for (int i = 0; i < grantResults.length; i++) {
                // A non-zero entry means denied. The loop stops at the first one, so a later grant
                // cannot turn it back to true.
                if (grantResults[i] != 0) {
                    granted = false;
                    break;
                }
                else {
                    granted = true;
                }
            }

            if (granted) {
                // Camera and storage permissions granted.
                launchImagePicker(1);
            }
            else {
                // Check if we should show an explanation
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                    //Prompt the user once explanation has been shown
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    // Camera rationale is checked before storage, so when both could be explained
                    // the camera text wins.
                    final TextView titleTextView = new TextView(getActivity());
                    titleTextView.setText(getResources().getString(R.string.txt_allow_ineighbour_camera));
                    titleTextView.setTextColor(getResources().getColor(R.color.common_text_color));
                    titleTextView.setTypeface(null, Typeface.BOLD);
                    titleTextView.setTextSize(18);
                    titleTextView.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(titleTextView);

                    builder.setMessage("This lets you use your camera inside of Neighbourly");
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();

                                    // Request again the permission
                                    requestPermissions(new String[]{Manifest.permission.CAMERA},
                                            100);

                                }
                            })
                            .setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();

                                }
                            });
                    builder.show();
                }
                else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    //Prompt the user once explanation has been shown
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    final TextView titleTextView = new TextView(getActivity());
                    titleTextView.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                    titleTextView.setTextColor(getResources().getColor(R.color.common_text_color));
                    titleTextView.setTypeface(null, Typeface.BOLD);
                    titleTextView.setTextSize(18);
                    titleTextView.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(titleTextView);

                    builder.setMessage("This lets Neighbourly store and access information like photos on your phone and its SD card.");
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();

                                    // Request again the permission
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);

                                }
                            })
                            .setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();

                                }
                            });
                    builder.show();
                }
                else {
                    // Permission denied with "never ask again" checked, so no explanation can be shown.
                    toast = Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        }
        // Write storage
        else if (requestCode == 102) {
            // The length check covers an interrupted request, which returns empty arrays.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Storage permission granted.
                launchImagePicker(2);
            }

            else {
                // A rationale means the user denied access without choosing "don't ask again", so
                // an explanation may still be shown.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    //Prompt the user once explanation has been shown
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    final TextView titleTextView = new TextView(getActivity());
                    titleTextView.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                    titleTextView.setTextColor(getResources().getColor(R.color.common_text_color));
                    titleTextView.setTypeface(null, Typeface.BOLD);
                    titleTextView.setTextSize(18);
                    titleTextView.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(titleTextView);

                    builder.setMessage("This lets Neighbourly store and access information like photos on your phone and its SD card.");
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();

                                    // Request again the permission
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);

                                }
                            })
                            .setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();

                                }
                            });
                    builder.show();
                }
                else {
                    // WRITE_EXTERNAL_STORAGE permission denied with "never ask again" checked, so no explanation can be shown.
                    toast = Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG);
                    // This branch shows a long toast, while the camera branch uses a short one.
                    toast.show();
                }
            }
        }
    }

    /**
     * Runs once per view creation. It finds every view, applies the check-in, photo and login
     * visibility rules, fills the spinners and records the back stack size. The visitor-name rows
     * are shown later by the group spinner listener.
     */
    public void initViews(View view) {
        btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        btnSubmit = (Button) view.findViewById(R.id.btn_submit);
        btnNavigateBack = (ImageButton) view.findViewById(R.id.img_navigate_back);
        imgPhoto = (ImageView) view.findViewById(R.id.img_photo);
        imgUploadPhoto = (ImageView) view.findViewById(R.id.img_upload_photo);
        progressBar = (ProgressBar) view.findViewById(R.id.pBar);
        edtName = (EditText) view.findViewById(R.id.edt_name);
        spinNationality = (SearchableSpinner) view.findViewById(R.id.spin_nationality);
        spinGender = (Spinner) view.findViewById(R.id.spin_gender);
        edtMobile = (EditText) view.findViewById(R.id.edt_mobile);
        edtEmail = (EditText) view.findViewById(R.id.edt_email);
        edtIdLicense = (EditText) view.findViewById(R.id.edt_id_license);
        spinVisitorGroupNo = (Spinner) view.findViewById(R.id.spin_visitor_group_no);
        svContent = (ScrollView) view.findViewById(R.id.sv_content);
        linearRoot = (LinearLayout) view.findViewById(R.id.linear_root);
        linearVisitorGroup = (LinearLayout) view.findViewById(R.id.linear_visitor_group);
        linearVisitor1 = (LinearLayout) view.findViewById(R.id.linear_visitor1);
        linearVisitor2 = (LinearLayout) view.findViewById(R.id.linear_visitor2);
        linearVisitor3 = (LinearLayout) view.findViewById(R.id.linear_visitor3);
        linearVisitor4 = (LinearLayout) view.findViewById(R.id.linear_visitor4);
        linearVisitor5 = (LinearLayout) view.findViewById(R.id.linear_visitor5);
        edtVisitorName1 = (EditText) view.findViewById(R.id.edt_visitor_name1);
        edtVisitorName2 = (EditText) view.findViewById(R.id.edt_visitor_name2);
        edtVisitorName3 = (EditText) view.findViewById(R.id.edt_visitor_name3);
        edtVisitorName4 = (EditText) view.findViewById(R.id.edt_visitor_name4);
        edtVisitorName5 = (EditText) view.findViewById(R.id.edt_visitor_name5);
        linearExtra = (LinearLayout) view.findViewById(R.id.linear_extra);
        // The country code picker supplies the prefix submitForm adds to the mobile number.
        countryCodePicker = (CountryCodePicker) view.findViewById(R.id.ccp);

        // Show group options
        if (checkInType.equalsIgnoreCase("GROUP")) {
            // Only the section is shown here. The five name rows inside it follow the selected
            // group size.
            linearVisitorGroup.setVisibility(View.VISIBLE);
        }

        if (settingPhoto.equals("0")) {
            // With settingPhoto "0" the upload icon is hidden and the photo is set not clickable.
            imgUploadPhoto.setVisibility(View.GONE);
            imgPhoto.setClickable(false);
        }

        if (!loggedIn) {
            // Guests see a progress bar for one second before the male placeholder appears.
            // Logged-in users wait for getUserDetail to set their photo instead.
            progressBar.setVisibility(View.VISIBLE);
            imgPhoto.setVisibility(View.GONE);
            imgUploadPhoto.setVisibility(View.GONE);
            imgPhoto.setImageResource(R.drawable.default_photo_male_visitor);
            // A Handler created here uses the main thread's looper, so the delayed visibility
            // change runs on the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    imgPhoto.setVisibility(View.VISIBLE);
                    imgUploadPhoto.setVisibility(View.VISIBLE);
                }
            }, 1000);
        }

        // Set data to views
        setupGenderSpinner();
        // getUserDetail and GetExtraField are already running from onCreate(). Their onPostExecute fills
        // views built here and finds the nationality in the adapter built by loadNationalities.
        loadNationalities();
        // Position 0 of the group spinner is the blank item, so every visitor-name row starts
        // hidden.
        setupGroupSpinner();

        // Read after the transaction that added this fragment. Cancel compares it with 0.
        backStackCount = getActivity().getSupportFragmentManager().getBackStackEntryCount();
    }

    // Form validation before submit to server
    public void submitForm(String submitType) {
        // Only "Submit" does anything. Any other value returns without validating or sending.
        if (submitType.equals("Submit")) {
            // Reset errors.
            edtName.setError(null);
            edtMobile.setError(null);
            edtIdLicense.setError(null);
            edtVisitorName1.setError(null);
            edtVisitorName2.setError(null);
            edtVisitorName3.setError(null);
            edtVisitorName4.setError(null);
            edtVisitorName5.setError(null);

            // Errors are also cleared on the extra field views, found by the ids 0 to
            // visitorFieldCount-1 that GetExtraField gave them.
            if (visitorFieldCount != 0) {
                for (int i = 0; i < visitorFieldCount; i++) {
                    TextView pTextView;
                    // findViewById on the activity returns the first view in the whole hierarchy
                    // with that id.
                    pTextView = (TextView) getActivity().findViewById(i);
                    pTextView.setError(null);
                }
            }

            // cancel marks a failed text check. The checks run in a fixed order and each failure
            // overwrites focusView, so the last failure wins. For example, with both ID and name
            // empty, focus goes to the name field.
            boolean cancel = false;
            View focusView = null;

            // Set when the visitor group spinner has no selection
            int comboIndex = -1;

            // Validation 1: Check that every extra field is filled in.
            if (visitorFieldCount != 0) {
                for (int i = 0; i < visitorFieldCount; i++) {
                    // Store views and values
                    TextView pTextView = (TextView) getActivity().findViewById(i);
                    // fieldValue is overwritten on each pass. addVisitor reads the views again
                    // when it sends the values.
                    fieldValue = pTextView.getText().toString();

                    if (TextUtils.isEmpty(fieldValue)) {
                        pTextView.setError(getString(R.string.error_field_required));

                        focusView = pTextView;
                        cancel = true;
                    }
                }
            }

            // Validation 2: Spinner validation
            if (checkInType.equals("GROUP")) {
                // For an ArrayAdapter the item id equals the position, so position 1 ("2") gives 2
                // and position 4 ("5") gives 5.
                visitorTotal = (int) spinVisitorGroupNo.getSelectedItemId() + 1;

                // A blank count sets comboIndex without setting cancel. The final check blocks
                // submission on either one.
                if (spinVisitorGroupNo.getSelectedItemPosition() == 0) {
                    comboIndex = 0;
                    focusView = spinVisitorGroupNo;
                }

                // Check visitor 1 name.
                if (linearVisitor1.getVisibility() == View.VISIBLE) {
                    // Only visible rows are read, so a group of 2 reads names 1 and 2 and leaves
                    // names 3 to 5 as they were.
                    visitor1NameText = edtVisitorName1.getText().toString();

                    if (TextUtils.isEmpty(visitor1NameText)) {
                        edtVisitorName1.setError(getString(R.string.error_field_required));
                        focusView = edtVisitorName1;
                        cancel = true;
                    }
                }

                // Check visitor 2 name.
                if (linearVisitor2.getVisibility() == View.VISIBLE) {
                    visitor2NameText = edtVisitorName2.getText().toString();

                    if (TextUtils.isEmpty(visitor2NameText)) {
                        edtVisitorName2.setError(getString(R.string.error_field_required));
                        focusView = edtVisitorName2;
                        cancel = true;
                    }
                }

                // Check visitor 3 name.
                if (linearVisitor3.getVisibility() == View.VISIBLE) {
                    visitor3NameText = edtVisitorName3.getText().toString();

                    if (TextUtils.isEmpty(visitor3NameText)) {
                        edtVisitorName3.setError(getString(R.string.error_field_required));
                        focusView = edtVisitorName3;
                        cancel = true;
                    }
                }

                // Check visitor 4 name.
                if (linearVisitor4.getVisibility() == View.VISIBLE) {
                    visitor4NameText = edtVisitorName4.getText().toString();

                    if (TextUtils.isEmpty(visitor4NameText)) {
                        edtVisitorName4.setError(getString(R.string.error_field_required));
                        focusView = edtVisitorName4;
                        cancel = true;
                    }
                }

                // Check visitor 5 name.
                if (linearVisitor5.getVisibility() == View.VISIBLE) {
                    visitor5NameText = edtVisitorName5.getText().toString();

                    if (TextUtils.isEmpty(visitor5NameText)) {
                        edtVisitorName5.setError(getString(R.string.error_field_required));
                        focusView = edtVisitorName5;
                        cancel = true;
                    }
                }
            }

            // Check for an identity / license number.
            visitorIdentityNo = edtIdLicense.getText().toString();

            // Any non-empty text passes. No format is checked.
            if (TextUtils.isEmpty(visitorIdentityNo)) {
                edtIdLicense.setError(getString(R.string.error_field_required));
                focusView = edtIdLicense;
                cancel = true;
            }

            // Prefix the phone number with the selected country code.
            visitorMobile = edtMobile.getText().toString();
            // The mobile number is optional. When present it is prefixed, for example "+1" and
            // "5551234" become "+15551234". If the picker throws, the number is sent without a
            // prefix.
            try {
                if (!TextUtils.isEmpty(visitorMobile)) {
                    visitorMobile = countryCodePicker.getSelectedCountryCodeWithPlus() + visitorMobile;
                }

            }
            catch (Exception e) {
                Log.e("VisitorPreRegistration", "Error : " + e.getMessage());
            }

            // Logged-in users have the email field disabled but still visible, so their filled-in
            // address is read and checked too.
            if (edtEmail.getVisibility() == View.VISIBLE) {
                // Check for a valid email address.
                visitorEmail = edtEmail.getText().toString();
                if (TextUtils.isEmpty(visitorEmail)) {
                    edtEmail.setError(getString(R.string.error_field_required));
                    focusView = edtEmail;
                    cancel = true;
                }
                else if (!CommonUtilities.isValidEmail(visitorEmail)) {
                    edtEmail.setError(getString(R.string.error_invalid_email));
                    focusView = edtEmail;
                    cancel = true;
                }
            }

            // Check for a name.
            visitorName = edtName.getText().toString();

            // Name is checked last, so an empty name always takes the focus.
            if (TextUtils.isEmpty(visitorName)) {
                edtName.setError(getString(R.string.error_field_required));
                focusView = edtName;
                cancel = true;
            }

            // Get nationality value
            visitorNationality = spinNationality.getSelectedItem().toString();

            // Submits only when no text check failed and, for GROUP visits, a group size was
            // picked. For non-group visits comboIndex stays -1.
            if (!cancel && comboIndex == -1) {
                // Visitor Registration Process
                submitVisitor();
            }
            else {
                // There was an error; focus the form field with an error.
                if (cancel) {
                    // focusView is non-null here, because every check that sets cancel also sets
                    // it.
                    focusView.requestFocus();
                }
                // The generic required message is shown as a toast. Focus goes to the spinner only
                // if no later text check failed, because later checks overwrite focusView.
                if (comboIndex != -1) {
                    focusView.requestFocusFromTouch();
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.error_field_required), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened first, because takePhoto and pickPhotoFromGallery read it to pick between a
        // direct request and the settings prompt.
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);

        progressDialog = new ProgressDialog(getActivity());

        sessionManager = new SessionManager(getActivity());

        pushNotification = new SendPushNotification();

        // If user is logged in
        if (sessionManager.isLoggedIn()) {
            // The session values are read before fetchUserDetail, which sends token and userId in
            // its request.
            loggedIn = true;
            sessionManager.redirectToLogin();
            HashMap<String, String> user = sessionManager.getUserDetails();
            token = user.get("token");
            userId = user.get("userid");
            companyId = user.get("companyid");
            userType = user.get("usertype");
            companyType = user.get("companytype");

            Log.d("VisitorPreRegistration", "User is Logged In.");

            // Fetch the logged in user's details
            fetchUserDetail();
            // true from the start so the gender spinner never covers the user's downloaded photo,
            // and the shown image is uploaded on submit.
            photoSelected = true;
            hostUserId = userId;
        }

        // Sent as sDeviceId with the visitor and used as the device id when registering for push
        // messages.
        androidId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

        // Get bundle
        Bundle bundle = getArguments();
        // getArguments() must not be null. VISIT_TYPE and CHECK_IN_TYPE must be present too,
        // because equals is later called on them.
        visitCompanyId = bundle.getString("VISIT_COMPANY_ID");
        visitCompanyName = bundle.getString("VISIT_COMPANY_NAME");
        visitPersonId = bundle.getString("VISIT_PERSON_ID");
        visitPersonName = bundle.getString("VISIT_PERSON_NAME");
        visitPersonEmail = bundle.getString("VISIT_PERSON_EMAIL");
        visitUnitId = bundle.getString("VISIT_UNIT_ID");
        visitUnitNo = bundle.getString("VISIT_UNIT_NO");
        visitBlock = bundle.getString("VISIT_BLOCK");
        visitLevel = bundle.getString("VISIT_LEVEL");
        visitStreet = bundle.getString("VISIT_STREET");
        settingPhoto = bundle.getString("SETTING_PHOTO");
        visitType = bundle.getString("VISIT_TYPE");
        checkInType = bundle.getString("CHECK_IN_TYPE");
        purposeVisit = bundle.getString("PURPOSE_VISIT");
        checkInBy = bundle.getString("CHECK_IN_BY");
        vehicleType = bundle.getString("VEHICLE_TYPE");
        vehicleNo = bundle.getString("VEHICLE_NO");
        visitDate = bundle.getString("VISIT_DATE");
        visitTime = bundle.getString("VISIT_TIME");
        departureDate = bundle.getString("DEPARTURE_DATE");
        departureTime = bundle.getString("DEPARTURE_TIME");
        // The origin key is optional. "" keeps the later equalsIgnoreCase calls away from null.
        if (bundle.containsKey("fragment_from")) {
            fragmentFrom = bundle.getString("fragment_from");
        }else{
            fragmentFrom = "";
        }

        // Only REGULAR visits read dates and a weekly schedule. Other types keep the "N" and ""
        // defaults that the REGULAR-only code never uses.
        if (visitType.equals("REGULAR")) {
            startDate = bundle.getString("START_DATE");
            endDate = bundle.getString("END_DATE");
            recurringSunday = bundle.getString("RECURRING_SUNDAY");
            recurringMonday = bundle.getString("RECURRING_MONDAY");
            recurringTuesday = bundle.getString("RECURRING_TUESDAY");
            recurringWednesday = bundle.getString("RECURRING_WEDNESDAY");
            recurringThursday = bundle.getString("RECURRING_THURSDAY");
            recurringFriday = bundle.getString("RECURRING_FRIDAY");
            recurringSaturday = bundle.getString("RECURRING_SATURDAY");
            recurringSundayTime = bundle.getString("RECURRING_SUNDAY_TIME");
            recurringMondayTime = bundle.getString("RECURRING_MONDAY_TIME");
            recurringTuesdayTime = bundle.getString("RECURRING_TUESDAY_TIME");
            recurringWednesdayTime = bundle.getString("RECURRING_WEDNESDAY_TIME");
            recurringThursdayTime = bundle.getString("RECURRING_THURSDAY_TIME");
            recurringFridayTime = bundle.getString("RECURRING_FRIDAY_TIME");
            recurringSaturdayTime = bundle.getString("RECURRING_SATURDAY_TIME");
        }

        // Logs the whole arguments bundle.
        Log.d("VisitorPreRegistration", "bundle: " + bundle);

        // Fetch all extra fields
        fetchExtraFields();
    }

    public void hideKeyboard(View view) {
        // Hides the soft keyboard of the window the given view is attached to. The view's window
        // token selects that window.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // Connect to server and fetch the user's details
    public void fetchUserDetail() {
        // Three outcomes: start getUserDetail, report the host as unreachable, or report no
        // network. Only the first touches the server.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            // Internet is connected to host
            if (CommonUtilities.isHostReachable()) {
                getUserDetail gud = new getUserDetail(getUserAction, token, userId);
                gud.execute();
                // Cleared right after execute, before any response arrives.
                CommonUtilities.waitForResponse = false;
            }
            // Internet is not reachable
            else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        }
        else {
            // Internet is not connected
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, true);
        }
    }

    /**
     * Started from onCreate() with VISIT_COMPANY_ID for every visitor, and again from the retry dialog
     * after a timeout.
     */
    public void fetchExtraFields() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            // Internet is connected to host
            if (CommonUtilities.isHostReachable()) {
                // Uses visitCompanyId from the arguments, so guests get the company's fields too.
                GetExtraField GetExtraFields = new GetExtraField(getExtraFieldAction, visitCompanyId);
                GetExtraFields.execute();
                CommonUtilities.waitForResponse = false;
            }
            // Internet is not reachable
            else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        }
        else {
            // Internet is not connected
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, true);
        }
    }

    /**
     * Sends the fields that submitForm stored. The retry dialog calls it again with the same
     * values.
     */
    public void submitVisitor() {
        // Internet connection checking
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            // Internet is connected to host
            if (CommonUtilities.isHostReachable()) {
                // Several values go into differently named slots: visitPersonId as hostId,
                // visitUnitId as propertyId, hostUserId as visitorMemberId and checkInBy as
                // withVehicle. Each reaches the server under the key of its slot.
                addVisitor addPreVisitor = new addVisitor(addPreVisitorAction, visitCompanyId, visitPersonId,
                        visitUnitId, hostUserId, visitUnitNo, visitBlock, visitLevel, visitStreet, visitPersonName,
                        visitorName, visitorEmail, visitorMobile, gender, visitorNationality, visitorIdentityNo,
                        checkInBy, vehicleType, vehicleNo, visitType, purposeVisit, checkInType, visitDate, visitTime,
                        departureDate, departureTime, visitorTotal, visitor1NameText, visitor2NameText,
                        visitor3NameText, visitor4NameText, visitor5NameText);
                addPreVisitor.execute();
                // Set right after execute, as in the other fetch methods, without waiting for the
                // reply.
                CommonUtilities.waitForResponse = false;
            }
            // Internet is not reachable
            else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        }
        // Internet is not connected
        else {
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, true);
        }
    }

    /**
     * There are four paths. With both permissions granted, the camera opens. With a rationale, an
     * explanation offers to ask for both. If never asked, the request goes out directly. Otherwise
     * a prompt leads to App Settings. The intent built here is used only on the first path.
     */
    public void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File f = new File(android.os.Environment.getExternalStorageDirectory(), "temp.jpg");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "com.ixririx.pruksa.provider", f));

        // Both camera and storage must be granted, because the photo is written to and read from
        // external storage.
        if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED) {

            startActivityForResult(intent, 1);
            CommonUtilities.isTakingPhoto = true;
            CommonUtilities.isPickingImage = true;
        }
        else {
            // Either rationale leads to the explanation dialog, whose ALLOW button asks for both
            // permissions with request 100.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {

                //Prompt the user once explanation has been shown
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                final TextView titleTextView = new TextView(getActivity());
                titleTextView.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                titleTextView.setTextColor(getResources().getColor(R.color.common_text_color));
                titleTextView.setTypeface(null, Typeface.BOLD);
                titleTextView.setTextSize(18);
                titleTextView.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(titleTextView);

                String message = "";
                String toast = "";
                // If the camera has no rationale, only storage does, so only storage is explained.
                // The next branch is the reverse, and the last covers both.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
                    message = "<b>Storage</b><br/>This lets Neighbourly storage and access information like photos on your phone and its SD card.";
                    toast = "You denied storage access";
                }
                else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                    message = "<b>Camera</b><br/>This lets you use your camera inside of Neighbourly<br/>";
                    toast = "You denied camera access";
                }
                else {
                    message  = "<b>Camera</b><br/>This lets you use your camera inside of Neighbourly<br/>" +
                            "<b>Storage</b><br/>This lets Neighbourly storage and access information like photos on your phone and its SD card.";
                    toast = "You denied camera and storage access";
                }
                // Html.fromHtml renders the <b> and <br/> tags in the message.
                builder.setMessage(Html.fromHtml(message));
                // Copied into a final local so the DENY listener can use it.
                final String deniedMessage = toast;
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // Request again the permission
                                requestPermissions(permissions, 100);
                            }
                        })
                        .setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), deniedMessage, Toast.LENGTH_SHORT).show();
                            }
                        });
                builder.show();
            }
            else {
                // You can directly ask for the permission.
                if (!permissionPrefs.getBoolean(permissions[0], false)) {
                    // Camera and Storage permission have not been requested yet. Request them directly.
                    requestPermissions(permissions, 100);
                }
                else {
                    //Prompt the user once explanation has been shown
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    final TextView titleTextView = new TextView(getActivity());
                    titleTextView.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    titleTextView.setTextColor(getResources().getColor(R.color.common_text_color));
                    titleTextView.setTypeface(null, Typeface.BOLD);
                    titleTextView.setTextSize(18);
                    titleTextView.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(titleTextView);

                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of Neighbourly<br/>" +
                            "<b>Storage</b><br/>This lets Neighbourly storage and access information like photos on your phone and its SD card.<br/><br/>" +
                            "To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));
                    // Reached only when the camera was asked for before and has no rationale now,
                    // which is the "don't ask again" case.
                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    // Lets onResume() open the camera on return. onActivityResult does
                                    // the same for request 101 once camera access is granted.
                                    returnedFromSettings = true;
                                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                    intent.setData(uri);
                                    // Request 101 sends the result to onActivityResult, and
                                    // returnedFromSettings lets onResume act on it too.
                                    startActivityForResult(intent, 101);
                                    Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                                }
                            })
                            .setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                                }
                            });
                    builder.show();
                }
            }
            // Camera is marked as asked on every path that wasn't already granted, so the next
            // no-rationale case shows the settings prompt.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[0], true);
            editor.commit();
        }
    }

    /**
     * Same pattern as takePhoto, for storage only: request 102 for a direct or explained request,
     * settings request 103 after "don't ask again", and gallery request 2 when already granted.
     */
    public void pickPhotoFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        if (ContextCompat.checkSelfPermission(getActivity(), permissions[1]) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {

                //Prompt the user once explanation has been shown
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                final TextView titleTextView = new TextView(getActivity());
                titleTextView.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                titleTextView.setTextColor(getResources().getColor(R.color.common_text_color));
                titleTextView.setTypeface(null, Typeface.BOLD);
                titleTextView.setTextSize(18);
                titleTextView.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(titleTextView);

                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Neighbourly storage and access information like photos on your phone and its SD card."));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();

                                // Request again the permission
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        102);
                            }
                        })
                        .setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                            }
                        });
                builder.show();
            }
            else {
                // You can directly ask for the permission.
                if (!permissionPrefs.getBoolean(permissions[1], false)) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            102);
                }
                else {
                    //Prompt the user once explanation has been shown
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    final TextView titleTextView = new TextView(getActivity());
                    titleTextView.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    titleTextView.setTextColor(getResources().getColor(R.color.common_text_color));
                    titleTextView.setTypeface(null, Typeface.BOLD);
                    titleTextView.setTextSize(18);
                    titleTextView.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(titleTextView);

                    builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Neighbourly storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));
                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                    intent.setData(uri);
                                    startActivityForResult(intent, 103);
                                    Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                                }
                            })
                            .setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                                }
                            });
                    builder.show();
                }
            }
            // Storage is marked as asked after any non-granted path, which changes the next
            // no-rationale case to the settings prompt.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[1], true);
            editor.commit();
        }
        else {
            startActivityForResult(intent, 2);
            // Only the picking flag is set here. isTakingPhoto is left as it is.
            CommonUtilities.isPickingImage = true;
        }
    }

    // Fetch all country
    public void loadNationalities() {
        List<Country> listCountries;
        // Countries come from the local database, not from the server.
        DatabaseHandler dba = new DatabaseHandler(getActivity());
        listCountries = dba.getAllCountries();

        // All Nationality
        final List<String> nationalities = new ArrayList<>();

        // "Malaysian" is fixed at position 0. getUserDetail selects it as the default, and the
        // dropdown hides it.
        nationalities.add("Malaysian");

        String country;
        String phoneCountry;

        for (Country loop : listCountries) {
            country = loop.getNationality();
            phoneCountry = loop.getName();

            // A country with a blank nationality is listed by its name instead.
            if (country.trim().equals("")) {
                nationalities.add(phoneCountry);
            }
            else {
                nationalities.add(country);
            }
        }

        // Remove duplication in the list
        for (int i = 0; i < nationalities.size(); i++) {
            // Duplicates are removed, keeping the first occurrence. j-- makes the item that
            // shifted into index j get checked too. For example, [A, B, A, A] becomes [A, B]. This
            // also drops any database copy of "Malaysian", so it stays only at position 0.
            for (int j = i + 1; j < nationalities.size(); j++) {
                if (nationalities.get(i).equals(nationalities.get(j))) {
                    nationalities.remove(j);
                    j--;
                }
            }
        }

        ArrayAdapter<String> nationalityAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_with_front_change, nationalities){
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView;
                // Position 0 is replaced by a zero-height, gone view, so the default can't be
                // picked again from the list.
                if (position == 0){

                    // Hide the first item in the dropdown
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    mView = tv;
                }
                else {
                    // A null convertView makes the adapter build a new view each time, so a
                    // recycled hidden view never shows up at another position.
                    mView = super.getDropDownView(position, null, parent);
                }

                // Disable scrollbar for dropdown view
                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };
        // The closed spinner uses the custom layout, while the dropdown rows use the platform's
        // simple layout.
        nationalityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinNationality.setAdapter(nationalityAdapter);
        spinNationality.setTitle(getResources().getString(R.string.txt_nationality));
    }

    /**
     * Wires every listener. The touch listeners return false so the touch still reaches normal
     * handling after the keyboard is hidden.
     */
    public void setupTouchListeners() {
        linearRoot.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        svContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        // Each form field hides the keyboard when it loses focus.
        edtName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        edtMobile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        edtIdLicense.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        edtVisitorName1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        edtVisitorName2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        edtVisitorName3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        edtVisitorName4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        edtVisitorName5.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        spinGender.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        spinNationality.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        countryCodePicker.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                // With no back stack, this screen is the root, so a new search screen replaces it.
                if(backStackCount == 0){
                    Fragment fragment = new SearchNeighbourhoodFragmentNew();
                    clearBackStack();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, fragment);
                    fragmentTransaction.commit();
                }else if(fragmentFrom.equalsIgnoreCase("FavouriteVisitorDetailFragment")){
                    // From the favourite detail screen, one entry is popped. The action bar shown
                    // above is hidden again for that screen.
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
                    fragmentManager.popBackStack();
                }else{
                    // Pops up to and including the entry named "SearchNeighbourhoodFragmentNew".
                    // If no entry has that name, nothing is popped.
                    getActivity().getSupportFragmentManager().popBackStack("SearchNeighbourhoodFragmentNew", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            }
        });

        btnNavigateBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back pops one entry without showing the action bar again, unlike Cancel.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        imgPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hide keyboard
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                // The photo options open whether or not settingPhoto allowed photo changes.
                showPhotoOptions();
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception during validation or submit is only logged, and the form stays as
                // it was.
                try {
                    hideKeyboard(v);
                    submitForm("Submit");
                }
                catch (Exception e) {
                    Log.e("VisitorPreRegistration", "Error :" + e);
                }
            }
        });
    }
    /**
     * The listener is attached before the adapter, so the spinner's first selection, position 0,
     * sets gender to "M". Until then gender is null.
     */
    public void setupGenderSpinner(){
        genderItems = new String[2];
        genderItems[0] = getResources().getString(R.string.txt_male);
        genderItems[1] = getResources().getString(R.string.txt_female);
        spinGender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View spinner,
                                       int position, long id) {
                switch (position) {
                    case 0:
                        gender = "M";
                        // The default placeholder follows the gender only until a photo has been
                        // chosen or loaded.
                        if (!photoSelected) {
                            imgPhoto.setImageResource(R.drawable.default_photo_male_visitor);
                        }
                        break;
                    case 1:
                        gender = "F";
                        if (!photoSelected) {
                            imgPhoto.setImageResource(R.drawable.default_photo_female_visitor);
                        }
                        break;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Initialize array adapter for gender spinner
        ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_with_front_change, genderItems);
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinGender.setAdapter(genderAdapter);
    }

    public void setupGroupSpinner(){
        // Store all groups into the spinner list
        groupNoItems = new String[5];
        // Position 0 is blank and means no group size yet. Positions 1 to 4 show sizes 2 to 5.
        groupNoItems[0] = "";
        groupNoItems[1] = "2";
        groupNoItems[2] = "3";
        groupNoItems[3] = "4";
        groupNoItems[4] = "5";

        spinVisitorGroupNo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View spinner,
                                       int position, long id) {
                // Position p shows rows 1 to p+1 once p is 1 or more. For example, position 2
                // ("3") shows rows 1, 2 and 3. Rows 1 and 2 share a threshold because the smallest
                // group is two.
                linearVisitor1.setVisibility(position >= 1 ? View.VISIBLE : View.GONE);
                linearVisitor2.setVisibility(position >= 1 ? View.VISIBLE : View.GONE);
                linearVisitor3.setVisibility(position >= 2 ? View.VISIBLE : View.GONE);
                linearVisitor4.setVisibility(position >= 3 ? View.VISIBLE : View.GONE);
                linearVisitor5.setVisibility(position >= 4 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Create an array adapter to handle all elements in the spinner, so that user can choose
        ArrayAdapter<String> accountTypeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change,
                groupNoItems){
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView;
                // The blank position 0 is hidden in the dropdown in the same way as in the
                // nationality list.
                if (position == 0){

                    // Hide the first item in the dropdown
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    mView = tv;
                } else {
                    mView = super.getDropDownView(position, null, parent);
                }
                // Disable scrollbar for dropdown view
                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };

        // Drop down layout style - list view with radio button
        accountTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinVisitorGroupNo.setAdapter(accountTypeAdapter);
    }

    /**
     * Represents an asynchronous get user detail task used to configure the
     * data according to the webservices' data
     */
    private class getUserDetail extends AsyncTask<Void, Void, Void> {
        /**
         * Uses its own requestParams, response, success and dataArray. Only the user's values are
         * written to fragment fields for onPostExecute.
         */
        WebService ws = new WebService();

        private final String action;
        private final String token;
        private final String userId;
        private getUserDetail self;
        private HashMap<String, Object> response;
        private Boolean success;
        private JSONArray dataArray;
        private RequestParams requestParams = new RequestParams();

        // Constructor
        getUserDetail(String action, String token, String userId) {
            this.action = action;
            this.token = token;
            this.userId = userId;
            // self is what startRequestTimeout receives, so the timeout can cancel this task.
            self = this;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Async task cancelled when request timeout occurs
            CommonUtilities.startRequestTimeout(self);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iCompanyUserId", userId);
            response = ws.sendRequest(requestParams);
            // parseBoolean is true only for "true" in any case. For example, "1" or a missing flag
            // counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // Array data
                    dataArray = new JSONArray(response.get("data").toString());
                    // Only the first row is read. The values come back as text, and a JSON null
                    // becomes the string "null".
                    JSONObject row = dataArray.getJSONObject(0);
                    // Store returned data
                    userName = row.getString("Name");
                    nationality = row.getString("Nationality");
                    mobile = row.getString("Mobile");
                    email = row.getString("Email");
                    userGender = row.getString("Sex");
                    identityNo = row.getString("IdentityNo");
                    photoUrl = row.getString("Photo");
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("VisitorPreRegistration", "Fail to catch json data. ");
                }
            }
            else {
                Log.e("VisitorPreRegistration", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The timeout is cancelled first, even when the fragment is gone, so a late reply
            // doesn't trigger the retry dialog.
            CommonUtilities.cancelRequestTimeout();
            // isAdded() keeps a late reply from touching views after the fragment has been
            // removed.
            if (isAdded() && success) {
                // The host is the logged-in user, the same value onCreate() already set.
                hostUserId = PreRegistration3Fragment.this.userId;
                // Set gender selected
                if (userGender.equalsIgnoreCase("M")) {
                    // Changing the selection fires the gender listener. photoSelected is true for
                    // logged-in users, so the placeholder is not swapped.
                    spinGender.setSelection(0);
                }
                else if (userGender.equalsIgnoreCase("F")) {
                    spinGender.setSelection(1);
                }

                // Set all data retrieved from server
                if (userName.equals("null")) {
                    userName = "";
                }

                // The "null" text from JSON nulls is blanked for the name, email, mobile and
                // identity fields. Nationality and photo are not blanked.
                if (email.equals("null")) {
                    email = "";
                }

                if (mobile.equals("null")) {
                    mobile = "";
                }

                if (identityNo.equals("null")) {
                    identityNo = "";
                }

                // Set Data to UI components
                edtName.setText(userName);
                // The email is shown but disabled, so the account address is what gets validated
                // and sent.
                edtEmail.setEnabled(false);
                edtEmail.setText(email);

                // A number with "+" is handed to the country code picker, which shows the code and
                // the rest of the number separately. Other numbers go into the field as they are.
                if (mobile.contains("+")) {
                    countryCodePicker.setPhoneNumberEditText(edtMobile);
                    edtMobile.setText(mobile);
                    countryCodePicker.setFullNumber(edtMobile.getText().toString());
                }
                else {
                    edtMobile.setText(mobile);
                }
                edtIdLicense.setText(identityNo);
                Log.d("Robin", "here => " + nationality);
                if (!nationality.equals("")) {
                    // The server value "Malaysia" is mapped to the list entry "Malaysian". An
                    // empty nationality selects "Malaysian".
                    if (nationality.equals("Malaysia")) {
                        nationality = "Malaysian";
                    }
                    // getPosition returns -1 when the text isn't in the adapter's list.
                    spinNationality.setSelection(((ArrayAdapter) spinNationality.getAdapter()).getPosition(nationality));
                }
                else {
                    spinNationality.setSelection(((ArrayAdapter) spinNationality.getAdapter()).getPosition("Malaysian"));
                }
                Log.d("Robin", "here => " + nationality);
                if (!nationality.equals("")) {
                    if (nationality.equals("Malaysia")) {
                        nationality = "Malaysian";
                    }
                    spinNationality.setSelection(((ArrayAdapter) spinNationality.getAdapter()).getPosition(nationality));
                }
                else {
                    spinNationality.setSelection(((ArrayAdapter) spinNationality.getAdapter()).getPosition("Malaysian"));
                }

                // Download user's profile picture
                if (!"".equals(photoUrl)) {
                    // Declare a new instance
                    DownloadProfilePhoto dlProfilePhoto = new DownloadProfilePhoto(photoUrl,
                            userGender, progressBar, imgPhoto, imgUploadPhoto);
                    dlProfilePhoto.execute();
                }
                else {
                    // With no photo URL, the gender placeholder shows after the same one-second
                    // spinner used for guests. A JSON null photo arrives as "null", which is not
                    // empty and goes to the download branch.
                    progressBar.setVisibility(View.VISIBLE);
                    imgPhoto.setVisibility(View.GONE);
                    imgUploadPhoto.setVisibility(View.GONE);
                    if (userGender.equals("F")) {
                        imgPhoto.setImageResource(R.drawable.default_photo_female_visitor);
                    }
                    else {
                        imgPhoto.setImageResource(R.drawable.default_photo_male_visitor);
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            imgPhoto.setVisibility(View.VISIBLE);
                            imgUploadPhoto.setVisibility(View.VISIBLE);
                        }
                    }, 1000);
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Cancelled only by the request timeout. The retry dialog can run fetchUserDetail
            // again or leave the screen.
            showRetryDialog("USER_DETAIL");
        }

    }

    /**
     * Fetches the company's extra form fields. The background step stores their ids and names in
     * extraFields, and onPostExecute adds a label and an EditText to linearExtra for each one.
     */
    private class GetExtraField extends AsyncTask<Void, Void, Void> {
        WebService ws = new WebService();

        private final String action;
        private final String companyId;
        private GetExtraField self;
        private HashMap<String, Object> response;
        private Boolean success;
        private JSONArray dataArray;
        private RequestParams requestParams = new RequestParams();

        // Constructor
        GetExtraField(String action, String companyId) {
            this.action = action;
            this.companyId = companyId;
            self = this;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Async task cancelled when request timeout occurs
            CommonUtilities.startRequestTimeout(self);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams.put("sAction", action);
            requestParams.put("iCompanyId", companyId);
            response = ws.sendRequest(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // Array data
                    dataArray = new JSONArray(response.get("data").toString());
                    // Set from the array length before the rows are parsed.
                    visitorFieldCount = dataArray.length();
                    // each array record
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject row = dataArray.getJSONObject(i);

                        // Store returned data
                        String fieldId = row.getString("FieldId");
                        String fieldName = row.getString("FieldName");

                        // List object
                        HashMap<String, String> list = new HashMap<String, String>();
                        list.put("FieldId", fieldId);
                        list.put("FieldName", fieldName);
                        // Appended to the fragment's list, so index i in extraFields lines up with
                        // the EditText whose id is i.
                        extraFields.add(list);
                        Log.d("VisitorPreRegistration", String.valueOf(extraFields));

                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("VisitorPreRegistration", "Fail to catch json data. ");
                }
            }
            else {
                Log.e("VisitorPreRegistration", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.cancelRequestTimeout();
            if (isAdded() && success) {
                // The view id is the loop index, so the fields get ids 0 to visitorFieldCount-1 in
                // server order.
                for (int i = 0; i < visitorFieldCount; i++) {
                    // Initialize
                    extraFieldEdit = new EditText(getActivity());
                    String fieldName = extraFields.get(i).get("FieldName");
                    // Set properties of new edittext
                    extraFieldEdit.setId(i);
                    extraFieldEdit.setTextSize(12);
                    extraFieldEdit.setPadding(20, 0, 0, 0);

                    // Label
                    extraFieldLabel = new TextView(getActivity());
                    extraFieldLabel.setText(fieldName);
                    extraFieldLabel.setTextColor(getResources().getColor(R.color.txt_subtitle_color));
                    extraFieldLabel.setTextAppearance(getActivity().getApplicationContext(),
                            R.style.RobotoSan);
                    extraFieldLabel.setAllCaps(true);
                    extraFieldLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            getResources().getDimension(R.dimen.common_font_size_new));

                    // setBackground exists only from API 16, so older versions use the deprecated
                    // setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT < 16) {
                        extraFieldEdit.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_edittext));
                    }
                    else {
                        extraFieldEdit.setBackground(getResources().getDrawable(R.drawable.custom_edittext));
                    }

                    extraFieldEdit.setSingleLine(true);

                    // Layout parameter
                    LinearLayout.LayoutParams etParam = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.edt_form_height));
                    // A 20-pixel bottom margin separates each field from the next label.
                    etParam.setMargins(0, 0, 0, 20);
                    extraFieldEdit.setLayoutParams(etParam);
                    linearExtra.addView(extraFieldLabel);
                    linearExtra.addView(extraFieldEdit);
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Cancelled by the request timeout. The retry fetches the field list again.
            showRetryDialog("EXTRA_FIELD");
        }

    }

    /**
     * Posts the visitor. It uses the fragment's requestParams, response, success and dataArray
     * instead of fields of its own. On success, onPostExecute starts every follow-up request in
     * order and then shows the success dialog.
     */
    private class addVisitor extends AsyncTask<Void, Void, Void> {

        WebService ws = new WebService();
        private final addVisitor self;
        private final String action;
        private final String token;
        private final String companyId;
        private final String hostId;
        private final String propertyId;
        private final String visitorMemberId;
        private final String unitNo;
        private final String blockName;
        private final String levelNo;
        private final String streetName;
        private final String ownerName;
        private final String visitorName;
        private final String visitorEmail;
        private final String visitorContactNo;
        private final String sex;
        private final String nationality;
        private final String identityNo;
        private final String withVehicle;
        private final String vehicleType;
        private final String vehicleNo;
        private final String visitType;
        private final String visitPurpose;
        private final String checkinType;
        private final String visitDate;
        private final String visitTime;
        private final String departDate;
        private final String departTime;
        private final int totalVisitor;
        private final String visitor1;
        private final String visitor2;
        private final String visitor3;
        private final String visitor4;
        private final String visitor5;

        addVisitor(String action, String companyId, String hostId,
                   String propertyId, String visitorMemberId, String unitNo,
                   String blockName, String levelNo, String streetName, String ownerName,
                   String visitorName, String visitorEmail, String visitorContactNo,
                   String sex, String nationality, String identityNo,
                   String withVehicle, String vehicleType, String vehicleNo,
                   String visitType,  String visitPurpose,
                   String checkinType, String visitDate, String visitTime,
                   String departDate, String departTime, int totalVisitor,
                   String visitor1,  String visitor2,  String visitor3 ,String visitor4 ,String visitor5) {

            this.action = action;
            // Taken from the fragment, not from a constructor argument. It is null for guests.
            this.token = PreRegistration3Fragment.this.token;
            this.companyId = companyId;
            this.hostId = hostId;
            this.propertyId =  propertyId;
            this.visitorMemberId = visitorMemberId;
            this.unitNo = unitNo;
            this.blockName =  blockName;
            this.levelNo = levelNo;
            this.streetName = streetName;
            this.ownerName = ownerName;
            this.visitorName = visitorName;
            this.visitorEmail = visitorEmail;
            this.visitorContactNo = visitorContactNo;
            this.sex = sex;
            this.nationality =  nationality;
            this.identityNo = identityNo;
            this.withVehicle =  withVehicle;
            this.vehicleType =vehicleType;
            this.vehicleNo =  vehicleNo;
            this.visitType = visitType;
            this.visitPurpose = visitPurpose;
            this.checkinType =checkinType;
            this.visitDate =  visitDate;
            this.visitTime = visitTime;
            this.departDate = departDate;
            this.departTime = departTime;
            this.totalVisitor = totalVisitor;
            this.visitor1 = visitor1;
            this.visitor2 = visitor2;
            this.visitor3 = visitor3;
            this.visitor4 = visitor4;
            this.visitor5 = visitor5;

            // Pointer self to current class object
            self = this;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The progress dialog is dismissed in onPostExecute or onCancelled, whichever runs.
            CommonUtilities.showProgressDialog(getActivity(),getResources().getString(R.string.loading_progress));
            // The timeout may cancel this task, which leads to the "ADD_VISITOR" retry dialog.
            CommonUtilities.startRequestTimeout(self);

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iCompanyId", companyId);
            // The platform is sent as the fixed value "ANDROID".
            requestParams.put("sPlatform", "ANDROID");
            requestParams.put("sDeviceId", androidId);
            requestParams.put("iHostId", hostId);
            requestParams.put("iPropertyId", propertyId);
            requestParams.put("iVisitorMemberId", visitorMemberId);
            requestParams.put("sUnitNo", unitNo);
            requestParams.put("sBlockName", blockName);
            requestParams.put("sLevelNo", levelNo);
            requestParams.put("sStreetName", streetName);
            requestParams.put("sOwnerName", ownerName);
            requestParams.put("sVisitorName", visitorName);
            requestParams.put("sVisitorEmail", visitorEmail);
            requestParams.put("sVisitorContactNo", visitorContactNo);
            requestParams.put("sSex", sex);
            requestParams.put("sNationality", nationality);
            requestParams.put("sIdentityNo", identityNo);
            requestParams.put("sWithVehicle", withVehicle);
            requestParams.put("sVehicleNo", vehicleNo);
            requestParams.put("sVehicleType", vehicleType);
            requestParams.put("sVisitType", visitType);
            requestParams.put("sVisitPurpose", visitPurpose);
            requestParams.put("sCheckinType", checkinType);
            requestParams.put("sVisitDate", visitDate);
            requestParams.put("sVisitTime", visitTime);
            requestParams.put("sDepartDate", departDate);
            requestParams.put("sDepartTime", departTime);
            // Sent as an int: 0 for individual visits, 2 to 5 for groups.
            requestParams.put("sTotalVisitor", totalVisitor);
            requestParams.put("sVisitor1", visitor1);
            requestParams.put("sVisitor2", visitor2);
            requestParams.put("sVisitor3", visitor3);
            requestParams.put("sVisitor4", visitor4);
            requestParams.put("sVisitor5", visitor5);

            response = ws.sendRequest(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // Array data
                    dataArray = new JSONArray(response.get("data").toString());
                    // visitorId, trackingNo and visitorToken come from the first row. Every
                    // follow-up request and email depends on them.
                    JSONObject row = dataArray.getJSONObject(0);
                    // Store returned data
                    visitorId = row.getString("VisitorId");
                    trackingNo = row.getString("TrackingNo");
                    visitorToken = row.getString("VisitorToken");
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("VisitorPreRegistration", "Fail to catch json data. ");
                }
            }
            else {
                Log.e("VisitorPreRegistration", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The dialog and timeout are cleared before the follow-ups start, so their time
            // doesn't count toward this request's timeout.
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.cancelRequestTimeout();

            // Pre-registration
            if (success) {
                // Visitor code derived from the visitor id
                visitorCode = CommonUtilities.toFixedLength(visitorId,10);

                // Visitor Photo
                if (photoSelected){
                    try {
                        // Get visitor photo
                        Long tsLong = System.currentTimeMillis() / 1000;
                        // For example, 1700000000 ms / 1000 gives "1700000" when the clock reads
                        // that value; the division drops the milliseconds.
                        timeStamp = tsLong.toString();
                        // Must be set before new UploadTask(), because the task copies photoType
                        // in its constructor.
                        photoType = "myVisitor";
                        // The cast requires imgPhoto to hold a BitmapDrawable. If it fails, the
                        // catch skips both the upload and addVisitorPhoto.
                        Bitmap bitmap = ((BitmapDrawable)imgPhoto.getDrawable()).getBitmap();
                        new UploadTask().execute(bitmap);
                        // This name matches the "myVisitor" part name that the upload above builds
                        // from the same visitorCode and timeStamp.
                        photoPath = visitorCode + timeStamp + ".jpg";
                        addVisitorPhoto addVisitorPhoto = new addVisitorPhoto(addVisitorPhotoAction,visitorId,photoPath);
                        addVisitorPhoto.execute();
                    }
                    catch (Exception e) {
                        Log.e("VisitorPreRegistration","Fail to save photo. Error:"+e.getMessage());
                    }
                }

                // The QR code holds the tracking number at 200 pixels and is uploaded as
                // "myQRCode" under visitorCode + ".jpg".
                String qrCodeContent = trackingNo;
                String qrCodeType = com.google.zxing.BarcodeFormat.QR_CODE.toString();

                QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(qrCodeContent, null,
                        "TEXT_TYPE", qrCodeType,
                        200);
                try {
                    Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
                    photoType = "myQRCode";
                    new UploadTask().execute(bitmap);
                }
                catch (WriterException e) {
                    e.printStackTrace();
                }

                // extra field
                if (visitorFieldCount != 0) {
                    for (int i = 0; i < visitorFieldCount; i++) {
                        TextView pTextView;
                        // The view with id i is extra field i. Its FieldId comes from the same
                        // index in extraFields.
                        pTextView = (TextView) getActivity().findViewById(i);

                        fieldValue = pTextView.getText().toString();
                        fieldId = extraFields.get(i).get("FieldId");

                        // Add value to visitor
                        addExtraField addExtraFields = new addExtraField(addExtraFieldAction,fieldId,visitorId, fieldValue);
                        // One request per field, each filling the shared requestParams with its
                        // own keys.
                        addExtraFields.execute();
                    }
                }

                // Get the regular pre_registration details
                if (PreRegistration3Fragment.this.visitType.equals("REGULAR")) {
                    // Created before formatTime reformats the times below. The constructor copies
                    // the values, so the schedule gets the times as they came in the arguments.
                    addRegularSchedule addRegularSchedules = new addRegularSchedule("addRegularSchedule",
                            visitorId, recurringSunday, recurringMonday, recurringTuesday, recurringWednesday,
                            recurringThursday, recurringFriday, recurringSaturday, recurringSundayTime,
                            recurringMondayTime, recurringTuesdayTime, recurringWednesdayTime,
                            recurringThursdayTime, recurringFridayTime, recurringSaturdayTime, startDate, endDate);
                    addRegularSchedules.execute();
                }

                // register the device as GCM user.
                registerDevice();

                //Send email notification
                purposeVisit = CommonUtilities.capitalize(purposeVisit);

                SendEmailWebservices sendEmail = new SendEmailWebservices();
                // The three visit types are checked one after another. A visitType other than ONE,
                // MULTIPLE or REGULAR sends no email.
                if (PreRegistration3Fragment.this.visitType.equals("ONE")) {
                    // An exact "GROUP" gives the group status. Anything else gives the individual
                    // one.
                    if (checkInType.equals("GROUP")) {
                        registrationType = pendingOneGroupStatus;
                    }
                    else {
                        registrationType = pendingOneIndvStatus;
                    }
                    sendEmail.sendOneTimeVisitEmail(registrationType, visitPersonEmail, trackingNo, visitPersonName,
                            PreRegistration3Fragment.this.visitorName, purposeVisit,
                            PreRegistration3Fragment.this.visitDate, PreRegistration3Fragment.this.visitTime,
                            visitor1NameText, visitor2NameText, visitor3NameText, visitor4NameText, visitor5NameText,
                            visitorToken, visitCompanyName,String.valueOf(visitorTotal));
                }
                if (PreRegistration3Fragment.this.visitType.equals("MULTIPLE")) {
                    registrationType = pendingMultiStatus;
                    sendEmail.sendMultipleVisitEmail(registrationType, visitPersonEmail, trackingNo, visitPersonName,
                            PreRegistration3Fragment.this.visitorName, purposeVisit,
                            PreRegistration3Fragment.this.visitDate, PreRegistration3Fragment.this.visitTime,
                            departureDate, departureTime, visitorToken, visitCompanyName);
                }
                if (PreRegistration3Fragment.this.visitType.equals("REGULAR")) {
                    // Empty days are skipped, and non-empty times are reformatted in place for the
                    // email only.
                    if(!recurringSundayTime.equals("")) {
                        recurringSundayTime = CommonUtilities.formatTime(recurringSundayTime);
                    }
                    if(!recurringMondayTime.equals("")) {
                        recurringMondayTime = CommonUtilities.formatTime(recurringMondayTime);
                    }
                    if(!recurringTuesdayTime.equals("")) {
                        recurringTuesdayTime = CommonUtilities.formatTime(recurringTuesdayTime);
                    }
                    if(!recurringWednesdayTime.equals("")) {
                        recurringWednesdayTime = CommonUtilities.formatTime(recurringWednesdayTime);
                    }
                    if(!recurringThursdayTime.equals("")) {
                        recurringThursdayTime = CommonUtilities.formatTime(recurringThursdayTime);
                    }
                    if(!recurringFridayTime.equals("")) {
                        recurringFridayTime = CommonUtilities.formatTime(recurringFridayTime);
                    }
                    if(!recurringSaturdayTime.equals("")) {
                        recurringSaturdayTime = CommonUtilities.formatTime(recurringSaturdayTime);
                    }

                    registrationType = pendingRecurringStatus;
                    sendEmail.sendRecurringVisitEmail(registrationType, visitPersonEmail, trackingNo, visitPersonName,
                            PreRegistration3Fragment.this.visitorName, purposeVisit,
                            recurringSunday, recurringMonday, recurringTuesday, recurringWednesday, recurringThursday,
                            recurringFriday, recurringSaturday, recurringSundayTime, recurringMondayTime,
                            recurringTuesdayTime, recurringWednesdayTime, recurringThursdayTime, recurringFridayTime,
                            recurringSaturdayTime, startDate, endDate, visitorToken, visitCompanyName);
                }

                // Show dialog - registration successfully
                showRegistrationSuccess();
            }
            else {
                // The form stays filled so the user can submit again.
                String message = getResources().getString(R.string.txt_registration_unsuccessful);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }

        }

        @Override
        protected void onCancelled() {
            CommonUtilities.dismissProgressDialog();
            // A timeout after the request went out leads to a retry that posts the same visitor
            // again.
            showRetryDialog("ADD_VISITOR");
        }

    }



    /**
     * Records the uploaded photo's file name against visitorId. It writes to the fragment's shared
     * requestParams, response and success, and its result is not read.
     */
    private class addVisitorPhoto extends AsyncTask<Void, Void, Void> {

        WebService ws = new WebService();
        private final String action;
        private final String visitorId;
        private final String photo;

        addVisitorPhoto(String action, String visitorId, String photo) {

            this.action = action;
            this.visitorId = visitorId;
            this.photo =  photo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams.put("sAction", action);
            requestParams.put("iVisitorId", visitorId);
            requestParams.put("sPhoto", photo);
            response = ws.sendRequest(requestParams);
            // The result is stored but not checked.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

    }

    /**
     * Uploads one bitmap as a JPEG at quality 50 to upload_file.php in a multipart POST. The part
     * name comes from photoType as it stands when the task is created, and the file names from
     * visitorCode and timeStamp as they stand when the task runs. A null bitmap is skipped, and
     * network errors are only logged.
     */
    private class UploadTask extends AsyncTask<Bitmap, Void, Void> {

        private final String photoType = PreRegistration3Fragment.this.photoType;

        @Override
        protected Void doInBackground(Bitmap... bitmaps) {
            // A null bitmap ends the task with no request made.
            if (bitmaps[0]==null)
                return null;

            Bitmap bitmap = bitmaps[0];

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream); // convert Bitmap to ByteArrayOutputStream
            // The JPEG bytes are wrapped in a stream for the multipart part.
            ByteArrayInputStream in = new ByteArrayInputStream(stream.toByteArray()); // convert
            // ByteArrayOutputStream to
            // ByteArrayInputStream

            DefaultHttpClient httpclient = new DefaultHttpClient();
            // A new HttpClient is created for each upload and shut down once it finishes.
            HttpPost httppost = new HttpPost(CommonUtilities.serverUrl + "/upload_file.php");

            MultipartEntity reqEntity = new MultipartEntity();

            // "myVisitor" uses visitorCode + timeStamp + ".jpg", the same name addVisitorPhoto
            // sends. Any other type, the QR code, uses visitorCode + ".jpg".
            if (photoType.equals("myVisitor")) {
                reqEntity.addPart(photoType, visitorCode + timeStamp + ".jpg", in);
            }
            else {
                reqEntity.addPart(photoType, visitorCode+".jpg", in);
            }
            httppost.setEntity(reqEntity);

            Log.i("VisitorPreRegistration","request " + String.valueOf(httppost.getRequestLine()));
            HttpResponse response = null;
            try {
                // A network error leaves response null. Only the status line of a real response is
                // logged.
                response = httpclient.execute(httppost);
            }
            catch (ClientProtocolException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }

            if (response!=null)
                Log.i("VisitorPreRegistration", "response " + response.getStatusLine().toString());

            // The connection manager is shut down whether or not the request succeeded.
            httpclient.getConnectionManager().shutdown();

            try {
                // Closing these in-memory streams releases nothing, so any errors are only
                // printed.
                in.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            try {
                stream.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

    }

    /**
     * Posts one extra field value for visitorId. addVisitor creates one of these per field, and
     * they all share the fragment's requestParams, response and success.
     */
    private class addExtraField extends AsyncTask<Void, Void, Void> {

        WebService ws = new WebService();
        private final String action;
        private final String fieldId;
        private final String visitorId;
        private final String value;

        addExtraField(String action, String fieldId, String visitorId, String value) {

            this.action = action;
            this.fieldId = fieldId;
            this.visitorId = visitorId;
            this.value = value;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams.put("sAction", action);
            requestParams.put("iFieldId", fieldId);
            requestParams.put("iVisitorId", visitorId);
            requestParams.put("sValue", value);
            response = ws.sendRequest(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            // A failure is only logged. Nothing is retried and the screen isn't told.
            if (!success) {
                Log.e("VisitorPreRegistration", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

    }

    /**
     * Posts a REGULAR visit's weekly schedule: seven day flags, seven times, and the start and end
     * dates from the arguments. The times are the values from before the email formatting.
     */
    private class addRegularSchedule extends AsyncTask<Void, Void, Void> {

        WebService ws = new WebService();
        private final String action;
        private final String visitorId;
        private final String sunday;
        private final String monday;
        private final String tuesday;
        private final String wednesday;
        private final String thursday;
        private final String friday;
        private final String saturday;
        private final String startDate;
        private final String endDate;
        private final String sundayTime;
        private final String mondayTime;
        private final String tuesdayTime;
        private final String wednesdayTime;
        private final String thursdayTime;
        private final String fridayTime;
        private final String saturdayTime;

        addRegularSchedule(String action, String visitorId, String sunday, String monday,
                           String tuesday, String wednesday, String thursday, String friday, String saturday,
                           String sundayTime, String mondayTime, String tuesdayTime, String wednesdayTime,
                           String thursdayTime, String fridayTime, String saturdayTime, String startDate, String endDate) {

            this.action = action;
            this.visitorId = visitorId;
            this.sunday = sunday;
            this.monday = monday;
            this.tuesday = tuesday;
            this.wednesday = wednesday;
            this.thursday = thursday;
            this.friday = friday;
            this.saturday = saturday;
            this.sundayTime = sundayTime;
            this.mondayTime = mondayTime;
            this.tuesdayTime = tuesdayTime;
            this.wednesdayTime = wednesdayTime;
            this.thursdayTime = thursdayTime;
            this.fridayTime = fridayTime;
            this.saturdayTime = saturdayTime;
            this.startDate = startDate;
            this.endDate = endDate;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams.put("sAction", action);
            requestParams.put("iVisitorId", visitorId);
            requestParams.put("sSunday", sunday);
            requestParams.put("sMonday", monday);
            requestParams.put("sTuesday", tuesday);
            requestParams.put("sWednesday", wednesday);
            requestParams.put("sThursday", thursday);
            requestParams.put("sFriday", friday);
            requestParams.put("sSaturday", saturday);
            requestParams.put("sSundayTime", sundayTime);
            requestParams.put("sMondayTime", mondayTime);
            requestParams.put("sTuesdayTime", tuesdayTime);
            requestParams.put("sWednesdayTime", wednesdayTime);
            requestParams.put("sThursdayTime", thursdayTime);
            requestParams.put("sFridayTime", fridayTime);
            requestParams.put("sSaturdayTime", saturdayTime);
            requestParams.put("sStartDate", startDate);
            requestParams.put("sEndDate", endDate);
            response = ws.sendRequest(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            // isAdded() is checked on the background thread and affects only whether the failure
            // is logged.
            if (isAdded() && !success) {
                Log.e("VisitorPreRegistration", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

    }
}
