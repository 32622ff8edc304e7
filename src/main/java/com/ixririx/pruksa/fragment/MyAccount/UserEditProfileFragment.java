/*
 * Lets the signed-in user edit their profile and optionally replace their photo. onCreate copies
 * the session values and the profile fields passed as fragment arguments into fields, and
 * onCreateView then fills the form from them and sets up the gender and nationality spinners.
 * Tapping the photo offers camera or gallery; each path goes through runtime permission checks,
 * explanation dialogs or the app settings screen before onActivityResult decodes, rotates and
 * scales the image and records its file path. Save gathers the form and calls updateProfile, which
 * checks connectivity and runs UpdtUser2Task to post the values and optional photo file off the
 * main thread. On success the task rewrites the whole login session and shows a dialog whose OK
 * button opens the home screen for the user type.
 */
package com.ixririx.pruksa.fragment.MyAccount;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.pruksa.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.pruksa.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.pruksa.BottomMenu.VisitorMemberHomeActivityBM;
import com.ixririx.pruksa.CCP.CountryCodePicker;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.SearchableSpinner.SearchableSpinner;
import com.ixririx.pruksa.bean.Country;
import com.ixririx.pruksa.helper.DatabaseHandler;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.DownloadProfilePhoto;
import com.ixririx.pruksa.utils.ExifUtils;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Holds three kinds of state: the bound views, the session values read once in onCreate and
 * written back after a save, and the fields that UpdtUser2Task writes on its worker thread and
 * reads again in onPostExecute.
 */
public class UserEditProfileFragment extends Fragment {

    /**
     * All view fields are null until onCreateView runs bindViews, so the listeners and spinner
     * setup methods must not run earlier.
     */
    private EditText nameEdit;
    private EditText emailEdit;
    private EditText mobileEdit;
    private ImageView photoView;
    private ImageView cameraIcon;
    private ImageButton backButton;
    private Spinner genderSpinner;
    private SearchableSpinner nationalitySpinner;
    private EditText idLicenseEdit;
    private ProgressBar progressBar;

    /**
     * Sent as the sAction request value; the save listener passes this field to updateProfile
     * unchanged on every save.
     */
    private String actionName = "updtUser2";

    private Button saveButton;

    /**
     * Session token read in onCreate. It is sent as sToken and later written back into the session
     * through UserEditProfileFragment.this.token, because the task has its own field of the same
     * name.
     */
    private String token;
    /**
     * Written by doInBackground with the map returned by WebService.sendRequest. Its "success"
     * entry is always read, and its "data" entry only when success is true.
     */
    HashMap<String, Object> response;
    /**
     * Parsed from the response in doInBackground and read in onPostExecute, which runs after
     * doInBackground returns, so the value is set by then.
     */
    Boolean success;
    /**
     * The response's "data" entry as a JSON object; only its "photo" value is used, and it
     * replaces photoPath.
     */
    JSONObject data;
    /**
     * Snapshot of the form taken each time save is tapped, then handed to updateProfile as
     * arguments rather than read by the task directly.
     */
    private String name;
    private String emailInput;
    private String mobileInput;
    private String nationalityInput;
    private String idLicenseInput;
    private String genderCode;

    /**
     * Profile values from the fragment arguments. They stay null when a key is missing, and
     * bindViews, setupNationalitySpinner and setupGenderSpinner call methods on several of them,
     * so those keys are effectively required. userGender is also rewritten to "M" or "F" by the
     * gender spinner listener.
     */
    private String userName;
    private String userEmail;
    private String userMobile;
    private String userPhotoUrl;
    private String userGender;
    private String userNationality;
    private String userIdLicense;

    /**
     * Kept as a field so the OK button's listener, created after the dialog is built, can dismiss
     * it.
     */
    private AlertDialog dialog;

    /**
     * One instance for the life of the fragment; every UpdtUser2Task run puts its keys into this
     * same object before sending it.
     */
    RequestParams request = new RequestParams();

    // session
    private SessionManager sessionManager;
    /**
     * "permissionStatus" preferences holding one boolean per permission name, set true after
     * openCamera or openGallery has asked once. shouldShowRequestPermissionRationale returns false
     * both before the first request and after a permanent denial, and this flag tells those two
     * cases apart.
     */
    private SharedPreferences permissionPrefs;

    /**
     * Session values copied in onCreate. Apart from name, gender, identity number and photo, they
     * are written back unchanged by saveFullLoginSession after a successful save, so the session
     * must be read before the task can finish.
     */
    private String userType;
    private String userId;
    private String cloudCompanyId;
    private String companyId;
    private String companyName;
    private String condoId;
    private String companyLogo;
    private String sessionUserPhoto;

    private String companyType;
    private String companyPropertyType;
    /**
     * The empty-string initial values are replaced in onCreate by whatever the session map holds
     * for each key, which may be null.
     */
    private String accountsInfo = "";
    private String accountCount;
    private String unitNo = "";
    private String unitId = "";
    private String profileId;

    private String permissionsTag = "myUsers";

    /**
     * Index 0 is male and index 1 is female; the save listener maps spinner position 0 to "M" and
     * any other position to "F", so this order must match it.
     */
    private String[] genderOptions = null;

    /**
     * Empty means no new image. onActivityResult sets it to the local file path, the task attaches
     * that file when it is non-empty, a successful response replaces it with the server's "photo"
     * value, and onPostExecute falls back to userPhotoUrl when no new image was chosen.
     */
    private String photoPath = "";

    private boolean isReady = false;
    /**
     * Set true after an image from either source has been decoded and shown; onPostExecute keeps
     * the original photo URL while it is false.
     */
    private boolean photoChanged = false;

    /**
     * Linked to the mobile field in bindViews; its selected code with a plus is put in front of
     * the typed number on save.
     */
    CountryCodePicker countryCodePicker;

    private boolean returnedFromSettings = false;

    /**
     * The code refers to these by index: 0 is the camera and 1 is storage, and both the permission
     * checks and the preference keys depend on that order.
     */
    String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Timestamp in yyyyMMddHHmmss form (14 digits) that names the capture file
     * img_<timestamp>.jpg. It is stored before the camera starts because onActivityResult rebuilds
     * the file name from it to find the photo.
     */
    private String photoTimestampValue = "";

    /**
     * Finds the views and fills them from the argument fields. It shows a progress dialog that the
     * delayed runnable below dismisses, and it requires onCreate to have run, since it reads
     * userMobile, userGender and userNationality and calls methods on them.
     */
    private void bindViews(View v) {
        nameEdit = v.findViewById(R.id.edt_name);
        emailEdit = v.findViewById(R.id.edt_email);
        mobileEdit = v.findViewById(R.id.edt_mobile);
        photoView = v.findViewById(R.id.img_photo);
        cameraIcon = v.findViewById(R.id.camera_icon);
        backButton = v.findViewById(R.id.img_navigate_back);
        genderSpinner = v.findViewById(R.id.spin_gender);
        saveButton = v.findViewById(R.id.btn_save);
        nationalitySpinner = v.findViewById(R.id.spin_nationality);
        idLicenseEdit = v.findViewById(R.id.edt_id_license);
        progressBar = v.findViewById(R.id.pBar);

        countryCodePicker = v.findViewById(R.id.ccp);
        // The picker is linked to the mobile field before any text is put in it; the branch below
        // links it again for international numbers.
        countryCodePicker.setMobileEditText(mobileEdit);

        //showLoadingDialog
        CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));

        // These fields are filled from the arguments in onCreate(Bundle), which must have run before this
        // point.
        nameEdit.setText(userName);
        emailEdit.setText(userEmail);
        mobileEdit.setText(userMobile);
        idLicenseEdit.setText(userIdLicense);

        // Starts the photo load asynchronously with the stored URL, gender and user type, handing
        // over the progress bar, photo view and camera icon it works on, so the form is usable
        // before the image arrives.
        new DownloadProfilePhoto(userPhotoUrl, userGender, progressBar, photoView, cameraIcon, userType).execute();

        // The gender spinner is set up before the nationality spinner; each reads its own argument
        // field and selects or places the current value.
        setupGenderSpinner();
        setupNationalitySpinner();

        // A number that contains '+' is treated as a full international number and passed to the
        // picker through setFullNumber. Any other value is put into the field as it stands,
        // leaving the picker on its current country.
        if (userMobile.contains("+")) {
            countryCodePicker.setMobileEditText(mobileEdit);
            mobileEdit.setText(userMobile);
            countryCodePicker.setFullNumber(mobileEdit.getText().toString());
        }else{
            mobileEdit.setText(userMobile);
        }

        // The progress dialog closes after a fixed 1000 ms whether or not the photo load or the
        // spinners have finished.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                CommonUtilities.dismissProgressDialog();
            }
        }, 1000);
    }

    /**
     * Offers take photo, choose from gallery or cancel. The tapped item is matched by comparing
     * its localized text, so the three strings must differ from each other.
     */
    private void showPhotoOptions() {
        // Define the options
        final CharSequence[] options = {
                getResources().getString(R.string.txt_take_photo),
                getResources().getString(R.string.txt_choose_from_gallery),
                getResources().getString(R.string.txt_action_cancel)
        };

        // Create the alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.txt_add_photo));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The camera choice goes through openCamera and the gallery choice through
                // openGallery, each of which checks permissions before launching anything.
                if (options[item].equals(getResources().getString(R.string.txt_take_photo))) {
                    openCamera();
                } else if (options[item].equals(getResources().getString(R.string.txt_choose_from_gallery))) {
                    openGallery();
                } else if (options[item].equals(getResources().getString(R.string.txt_action_cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Starts the camera (request code 1) or the gallery picker (request code 2) without checking
     * permissions. It is called only from permission results, from settings returns and from
     * onResume, once the needed grant has been confirmed. Any other code returns before the shared
     * flag is set.
     */
    private void launchPhotoSource(int requestCode){
        if(requestCode == 1){
            Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");

            // A fresh timestamp is made on every launch and overwrites the one openCamera stored,
            // so onActivityResult searches for the newest file name.
            String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(Long.valueOf(Calendar.getInstance().getTimeInMillis()));
            photoTimestampValue = timeStamp;

            // The photo goes to the root of external storage, the same directory onActivityResult
            // scans.
            File file = new File(Environment.getExternalStorageDirectory(), "img_" + timeStamp + ".jpg");
            // The FileProvider authority must match a provider declared for the app. With
            // EXTRA_OUTPUT the camera app writes the full-size image to this file instead of
            // returning it in the result Intent.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "com.ixririx.pruksa.provider", file));

            startActivityForResult(cameraIntent, requestCode);

            // Sets shared static flags in CommonUtilities before leaving for the other app, as
            // openCamera and openGallery do on their direct launch paths.
            CommonUtilities.keypadVisibleFlag = true;
        } else if(requestCode == 2){
            // Create intent to Open Image applications like Gallery, Google Photos
            Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // Start the Intent
            startActivityForResult(galleryIntent, requestCode);
        } else {
            return;
        }

        // Reached for both the camera and the gallery; the early return above skips it for unknown
        // codes.
        CommonUtilities.popupShownFlag = true;
    }

    /**
     * Shows the update-success message in a non-cancelable dialog, so the OK button is the only
     * way out, and OK always leads to navigateToHome.
     */
    private void showSuccessDialog() {

        // Inflate the dialog layout
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_action_success, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);

        Button ok = dialogView.findViewById(R.id.btn_ok);

        TextView msg = dialogView.findViewById(R.id.tv_msg);
        LinearLayout root = dialogView.findViewById(R.id.layout_root);

        // The rounded dialog and button drawables are applied only on API 21 and above; older
        // devices keep the layout's defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            root.setBackgroundResource(R.drawable.common_dialog);
            ok.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // A failure to set the message is logged and the dialog is still shown.
        try{
            msg.setText(getResources().getString(R.string.txt_update_successful));
        }catch(Exception e){
            Log.e("UserEditProfileFragment", ""+e.getMessage());
        }

        dialog = builder.create();
        // A transparent window background lets the layout's own background shape show instead of
        // the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        //ok btn onclick
        ok.setOnClickListener(new View.OnClickListener() {
            // The listener is attached after show(); this works because it only runs when OK is
            // tapped.
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                navigateToHome();
            }
        });
    }

    /**
     * Inflates the form and hides the activity's action bar, which the back button shows again.
     * bindViews must run before setClickListeners because the listeners are attached to the views
     * it finds.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View v = inflater.inflate(R.layout.fragment_my_profile_edit, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        bindViews(v);
        setClickListeners();

        return v;
    }

    /**
     * On RESULT_OK, code 1 is a camera capture and code 2 a gallery pick. Codes 101 and 103 are
     * returns from the app settings screen and are handled only when the result is not RESULT_OK.
     * Decoding failures in either image branch are caught and only printed, leaving the old photo
     * shown and photoPath unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Everything below this check needs RESULT_OK; a cancelled camera or picker falls to the
        // settings branches, which match only codes 101 and 103.
        if (resultCode == Activity.RESULT_OK) {

            if(requestCode == 1){

                // Starts as the storage root and is replaced by the entry named
                // img_<photoTimestampValue>.jpg. If no match is found it stays the directory
                // itself, and the decode that follows yields no bitmap.
                File imgFile = new File(Environment.getExternalStorageDirectory().toString());
                File[] files = imgFile.listFiles();
                // listFiles can return null, for example when the directory cannot be read, so an
                // empty array is used and the loop does nothing.
                for (File temp : files != null ? files : new File[0]) {
                    if (temp.getName().equals("img_" + photoTimestampValue + ".jpg")) {
                        imgFile = temp;
                        break;
                    }
                }

                try {
                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    Bitmap originalBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), bitmapOptions);

                    // Rotate the image based on the Exif metadata
                    Bitmap rotatedBitmap = ExifUtils.rotateBitmap(imgFile.getAbsolutePath(), originalBitmap);

                    // scale down the image
                    double scalingRatio = 0.2;
                    // Camera images are scaled to 20% for display, and the int cast truncates: a
                    // 4000x3000 capture becomes 800x600.
                    int newWidth = (int)(rotatedBitmap.getWidth() * scalingRatio);
                    int newHeight = (int)(rotatedBitmap.getHeight() * scalingRatio);
                    Bitmap resizedBitmap = Bitmap.createScaledBitmap(rotatedBitmap, newWidth, newHeight, true);

                    photoView.setImageBitmap(resizedBitmap);
                    // The recorded path is the full-size file, not the scaled bitmap, so the
                    // upload sends the original capture.
                    photoPath = imgFile.getAbsolutePath();
                    photoChanged = true;

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (requestCode == 2) {
                try{
                    // Get the Image from data
                    Uri selectedImage = data.getData();
                    // Asks MediaStore for the DATA column to turn the picked content Uri into a
                    // filesystem path that BitmapFactory and ExifUtils can read.
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    String imgDecodableString;
                    try {
                        // If the column is missing, getColumnIndex gives -1 and getString throws;
                        // the finally still closes the cursor and the outer catch absorbs the
                        // failure.
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        imgDecodableString = cursor.getString(columnIndex);
                    } finally {
                        cursor.close();
                    }

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap originalBitmap = BitmapFactory.decodeFile(imgDecodableString, options);
                    // Rotate the image based on the Exif metadata
                    Bitmap rotatedBitmap = ExifUtils.rotateBitmap(imgDecodableString, originalBitmap);
                    // scale down the image
                    double scalingRatio = 0.8;
                    // Gallery images are scaled to 80%: a 1000x750 image becomes 800x600.
                    int newWidth = (int)(rotatedBitmap.getWidth() * scalingRatio);
                    int newHeight = (int)(rotatedBitmap.getHeight() * scalingRatio);
                    Bitmap resizedBitmap = Bitmap.createScaledBitmap(rotatedBitmap, newWidth, newHeight, true);

                    photoView.setImageBitmap(resizedBitmap);
                    // As with the camera, the original file path is kept for upload rather than
                    // the scaled bitmap.
                    photoPath = imgDecodableString;
                    photoChanged = true;
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

        } else if(requestCode == 101){
            // Only the camera grant is checked before relaunching. Clearing the flag stops the
            // relaunch in onResume() from firing again.
            returnedFromSettings = false;
            // Only the camera grant is checked here even though openCamera asks for storage too;
            // if it is still missing, nothing is launched.
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                launchPhotoSource(1);
            }
        } else if(requestCode == 103){
            // Return from the settings screen opened by openGallery: the gallery opens only if
            // storage is now granted.
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED) {
                launchPhotoSource(2);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // returnedFromSettings is set when the settings screen is opened from openCamera and
        // cleared only by the 101 result. While it is true, every run of onResume() with the camera
        // granted opens the camera.
        if(returnedFromSettings){
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED){
                launchPhotoSource(1);
            }
        }
    }

    /**
     * Code 100 is the camera request (camera alone or camera with storage) and code 102 is storage
     * alone. A denial shows a rationale dialog whose ALLOW button asks again with the same code,
     * so the user can loop through this method until they grant or deny outright.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 100) {

            // All permissions count as granted only if there is at least one result and none is denied
            boolean allPermissionsGranted = grantResults.length > 0;

            // Check if the permissions are granted or not
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                }
            }

            // Both requested permissions granted: the camera starts through launchPhotoSource,
            // which makes a new file timestamp.
            if (allPermissionsGranted) {
                // If permissions are already available, launch photo source directly
                launchPhotoSource(1);

            } else {
                // If camera permission is denied
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                    // Camera denied but it can still be asked. ALLOW re-requests only CAMERA with
                    // code 100, so the next result has one entry and the all-granted check then
                    // depends on the camera alone.
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_camera));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    alert.setCustomTitle(title);

                    alert.setMessage("This lets you use your camera inside of Brightvale");
                    alert.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing the dialog before the request keeps it from staying behind
                            // the system permission prompt.
                            dialog.cancel();
                            // Request camera permission again
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
                        }
                    });
                    alert.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alert.show();

                } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // If storage permission is denied
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                    // Reached when the camera has no rationale to show but storage does; ALLOW
                    // asks for both again under code 100.
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    alert.setCustomTitle(title);

                    alert.setMessage("This lets Brightvale store and access information like photos on your phone and its SD card.");
                    alert.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // Request camera and storage permissions again
                            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                        }
                    });
                    alert.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alert.show();
                } else {
                    // Neither permission can be explained any more, which is the case after the
                    // user chose not to be asked again, so only a toast is shown.
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
                }
            }

        } else if (requestCode == 102) {
            // Storage is the only permission in a 102 request, so the first result decides whether
            // the gallery opens.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchPhotoSource(2);

            } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // If storage permission is denied
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                alert.setCustomTitle(title);

                alert.setMessage("This lets Brightvale store and access information like photos on your phone and its SD card.");
                alert.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Request storage permission again
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });
                alert.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                alert.show();
            } else {
                Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Starts the save only when a network is available and the host answers. Either failure
     * dismisses any progress dialog and shows a message dialog instead; the task's own
     * onPreExecute shows the progress dialog when the request goes ahead.
     */
    public void updateProfile(String actionName, String token, String name, String mobileInput, String genderCode, String nationalityInput, String idLicenseInput, String photoPath){

        boolean isConnectedToInternet = CommonUtilities.isNetworkAvailable(getActivity());
        String msg;

        if (isConnectedToInternet) {

            // check the connection to the host
            if (CommonUtilities.isHostReachable() == true) {

                // The arguments are copied into the task's final fields, so later edits to the
                // form or to this fragment's fields do not change what is sent.
                new UpdtUser2Task(actionName, token, name, mobileInput, genderCode, nationalityInput, idLicenseInput, photoPath).execute();

                // Cleared only when a request is actually started; the two failure paths leave the
                // shared flag as it was.
                CommonUtilities.loggedOutFlag = false;

            } else {
                CommonUtilities.dismissProgressDialog();

                msg = getResources().getString(R.string.lost_connection_to_host);

                //call dialog here
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();

            msg = getResources().getString(R.string.no_internet_connection);

            //call dialog here
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
    }

    /**
     * Posts the profile update on a worker thread and, on the UI thread afterwards, updates the
     * session and shows the result. It writes the outer response, success, data and photoPath
     * fields from doInBackground, so only one save should be in flight at a time.
     */
    private class UpdtUser2Task extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String name;
        private final String mobile;
        private final String gender;
        private final String nationality;
        private final String idLicense;
        private final String photoFilePath;

        UpdtUser2Task(String action, String token, String name, String mobile, String gender, String nationality, String idLicense, String photoFilePath){
            this.action = action;
            this.token = token;
            this.name = name;
            this.nationality = nationality;
            this.mobile = mobile;
            this.gender = gender;
            this.idLicense = idLicense;
            this.photoFilePath = photoFilePath;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //showLoadingDialogue();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        /**
         * Fills the shared RequestParams, sends it with a blocking call on the worker thread and
         * parses the outcome. The photo file is attached only when a path was given; a
         * FileNotFoundException is printed and the request is still sent without the photo.
         */
        @Override
        protected Void doInBackground(Void... params) {

            //prepare request
            request.put("sRequestType", "POST");
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("sName", name);
            request.put("sNationality", nationality);
            request.put("sMobile", mobile);
            request.put("sGender", gender);
            request.put("sIdentityNo", idLicense);

            if (!photoFilePath.equals("")) {
                try {
                    request.put("photo1", new File(photoFilePath));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            //send request
            response = webService.sendRequest(request);

            // The response must contain "success"; Boolean.parseBoolean gives true only for the
            // text "true" in any letter case, so anything else counts as a failure.
            success = Boolean.parseBoolean(response.get("success").toString());

            //log the response
            Log.d("RESPONSE", String.valueOf(response));

            //Check is success;
            if (success) {

                // A missing or malformed "data" or "photo" entry is caught and printed, which
                // leaves photoPath as the local file path even though the save succeeded.
                try {

                    //Parse the data object from the response
                    data = new JSONObject(response.get("data").toString());

                    // Access data
                    photoPath = data.get("photo").toString();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread after doInBackground returns. A failure shows a toast and leaves
         * the session untouched; success replaces the session and then shows the dialog.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();

            if (!success) {
                Toast.makeText(getActivity(), "Unable to update profile", Toast.LENGTH_SHORT).show();
                return;
            }

            // With no new image chosen, the session keeps the photo URL that came in the arguments
            // instead of the empty path.
            if (!photoChanged) {
                photoPath = userPhotoUrl;
                Log.d("save_photo", photoPath);
            }

            // The session is cleared and then rebuilt in full, so every value passed below becomes
            // the stored session, including the unchanged ones read in onCreate.
            sessionManager.clearSession();

            // Name, gender and identity number come from the task's own fields, the values just
            // sent. Mobile, nationality and email are not part of the saved session.
            sessionManager.saveFullLoginSession(UserEditProfileFragment.this.token, userId, companyId, cloudCompanyId, companyType,companyPropertyType, userType, name, gender, idLicense, companyName, condoId, companyLogo, photoPath, accountsInfo, accountCount, unitNo, unitId, profileId);

            //show success dialog
            showSuccessDialog();
        }
    }

    /**
     * Hides the soft keyboard attached to the window that holds the given view.
     */
    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Runs before onCreateView. It reads the session map and then the fragment arguments into
     * fields that bindViews and the spinner setup methods use.
     */
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Private preferences store that openCamera and openGallery use to remember that a
        // permission was asked for before.
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);

        //session manager
        sessionManager = new SessionManager(getActivity().getApplicationContext());

        // get user data from session
        sessionManager.redirectToLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();

        // Each session value may be null when its key is absent from the map; none is checked
        // here.
        token = user.get("token");
        userType = user.get("usertype");
        companyId = user.get("companyid");
        cloudCompanyId = user.get("cloudcompanyid");
        companyName = user.get("companyname");
        companyLogo = user.get("companylogo");
        condoId = user.get("condoid");
        userId = user.get("userid");
        companyType = user.get("companytype");
        companyPropertyType = user.get("companypropertytype");
        sessionUserPhoto = user.get("userphoto");
        accountsInfo = user.get("useraccountsinfo");
        accountCount = user.get("useraccountcount");
        unitNo = user.get("unitno");
        unitId = user.get("unitid");
        profileId = user.get("profileid");

        //get arguments
        Bundle bundleExtra = getArguments();

        // get profile data from arguments
        userName = bundleExtra.getString("userName", userName);
        // The arguments bundle must exist. Each default is the field's current value, null at this
        // point, so a missing key leaves the field null.
        userEmail = bundleExtra.getString("userEmail", userEmail);
        userMobile = bundleExtra.getString("userMobile", userMobile);
        userPhotoUrl = bundleExtra.getString("userPhoto", userPhotoUrl);
        userGender = bundleExtra.getString("userGender", userGender);
        userNationality = bundleExtra.getString("userNationality", userNationality);
        userIdLicense = bundleExtra.getString("userIdLicense", userIdLicense);
    }

    /**
     * Wires the photo, back and save buttons; it needs the views from bindViews.
     */
    public void setClickListeners() {
        photoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showPhotoOptions();
            }
        });

        // Shows the action bar hidden in onCreateView again before leaving, since popping the back
        // stack alone would leave it hidden for the previous screen.
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Reads the form into the input fields and starts the update. The typed mobile number gets
        // the picker's code in front of it, and the gender position is turned into a one-letter
        // code.
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                hideKeyboard(v);

                //get current input
                name = nameEdit.getText().toString();
                emailInput = emailEdit.getText().toString();
                mobileInput = mobileEdit.getText().toString();

                // For example, a selected code "+44" and typed "7700900123" give "+447700900123".
                // If the picker throws, the number is sent without a code.
                try{
                    String code = countryCodePicker.getSelectedCountryCodeWithPlus();
                    mobileInput = code + mobileInput;
                }catch(Exception e){
                    Log.e("UserEditProfileFragment", "Error :" + e.getMessage());
                }

                // Position 0 holds the user's current nationality and is hidden in the dropdown,
                // so leaving the spinner untouched sends the existing value back.
                nationalityInput = nationalitySpinner.getSelectedItem().toString();
                idLicenseInput = idLicenseEdit.getText().toString();

                //get selected gender
                if (genderSpinner.getSelectedItemPosition() == 0) {
                    // Position 0 is male in genderOptions; every other position is sent as "F".
                    genderCode = "M";
                } else {
                    genderCode = "F";
                }

                //get current photo
                Bitmap photoBitmap = ((BitmapDrawable) photoView.getDrawable()).getBitmap();

                // photoPath is still empty when no new image was chosen, so the task attaches no
                // file.
                updateProfile(actionName, token, name, mobileInput, genderCode, nationalityInput, idLicenseInput, photoPath);
            }
        });
    }

    /**
     * Opens the home activity that matches userType. A type not listed leaves the intent null and
     * nothing happens, and userType must be non-null because a switch on a null String throws a
     * NullPointerException.
     */
    public void navigateToHome() {
        // Check user type and create corresponding intent
        Log.d(UserEditProfileFragment.class.getSimpleName(), userType);

        Intent i = null;

        switch (userType) {
            case "SECGUARD":
            case "SECGUARDHS":
                i = new Intent(getActivity(), SecurityHomeActivityBM.class);
                break;
            case "RESIDENT":
            case "RESIDENTOWNER":
                i = new Intent(getActivity(), ResidenceHomeActivityBM.class);
                break;
            case "COMMITTEE":
            case "OWNER":
            case "STAFF":
                i = new Intent(getActivity(), CommitteeHomeActivityBM.class);
                break;
            case "VISITOR":
                i = new Intent(getActivity(), VisitorMemberHomeActivityBM.class);
                break;
        }

        // If intent is not null, start activity and add extra stuff to it
        if (i != null) {
            // With FLAG_ACTIVITY_CLEAR_TOP, when the home activity is already in the task the
            // activities above it are finished, so this screen is not left on the stack below the
            // new home screen.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle b = new Bundle();
            // The "caller" extra tells the home activity that it was opened from this screen.
            b.putString("caller", "EditProfileFragment");
            i.putExtras(b);
            startActivity(i);
            // Passing 0 for both animations switches off the transition animation.
            getActivity().overridePendingTransition(0, 0);
        }
    }

    /**
     * Launches the camera when camera and storage are both granted. Otherwise it chooses among
     * three paths: a first-time system request (code 100), a dialog that sends the user to app
     * settings (code 101) when both are permanently denied, or an explanation dialog whose ALLOW
     * button asks again. Every non-granted path marks the camera as asked in the preferences.
     */
    public void openCamera() {

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The file name is built even when permissions are missing, but it is used only on the
        // direct launch; later launches through launchPhotoSource make a new timestamp.
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(Long.valueOf(Calendar.getInstance().getTimeInMillis()));
        photoTimestampValue = timeStamp;

        File file = new File(Environment.getExternalStorageDirectory(), "img_" + timeStamp + ".jpg");
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "com.ixririx.pruksa.provider", file));

        if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(cameraIntent, 1);
            CommonUtilities.keypadVisibleFlag = true;
            CommonUtilities.popupShownFlag = true;
        } else {
            // If permissions are not granted, request permissions
            TextView title = new TextView(getActivity());
            AlertDialog.Builder alert = null;
            String negativeButtonValue = "";

            // Neither permission has a rationale to show, which happens both before the first
            // request and after a permanent denial; the stored flag tells the two apart.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]) && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                //first time
                if (!permissionPrefs.getBoolean(permissions[0], false)) {
                    //launch permission dialogs
                    requestPermissions(permissions, 100);
                } else {
                    // alert is still null from its declaration, so this block always runs on this
                    // path.
                    if (alert == null) {
                        // Prepare the alert dialog
                        alert = new AlertDialog.Builder(getActivity());

                        title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                        title.setTextColor(getResources().getColor(R.color.common_text_color));
                        title.setTypeface(null, Typeface.BOLD);
                        title.setTextSize(18);
                        title.setPadding(60, 50, 0, 0);
                        alert.setCustomTitle(title);

                        alert.setMessage(Html.fromHtml(
                                "<b>Camera</b>" + "<br/>" + "This lets you use your camera inside of Brightvale" +
                                        "<br/>" +
                                        "<b>Storage</b>" + "<br/>" + "This lets Brightvale storage and access information like photos on your phone and its SD card." +
                                        "<br/><br/>To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));

                        alert.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();

                                // Open the app settings directly
                                returnedFromSettings = true;
                                // returnedFromSettings is set before leaving, so onResume
                                // relaunches the camera on return once the camera permission has
                                // been granted.
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                intent.setData(uri);
                                // The result comes back to onActivityResult with code 101, where
                                // the flag is cleared.
                                startActivityForResult(intent, 101);
                                Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                            }
                        });
                        negativeButtonValue = "NOT NOW";
                        alert.setNegativeButton(negativeButtonValue, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                            }
                        });
                        alert.show();
                    }
                }
            } else {
                // If permissions are not granted, show a dialog explaining why the permissions are needed
                alert = new AlertDialog.Builder(getActivity());

                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                alert.setCustomTitle(title);

                String toastMessage = null;

                // In this branch at least one permission can still be explained. If the camera
                // cannot, storage is the one that can, so the storage text is shown; if only
                // storage cannot, the camera text is shown; if both can, both are described.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
                    alert.setMessage(Html.fromHtml(
                            "<b>Storage</b>" + "<br/>" + "This lets Brightvale storage and access information like photos on your phone and its SD card."));
                    toastMessage = "You denied storage access";

                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                    alert.setMessage(Html.fromHtml(
                            "<b>Camera</b>" + "<br/>" + "This lets you use your camera inside of Brightvale" +
                                    "<br/>"));
                    toastMessage = "You denied camera access";

                } else {
                    alert.setMessage(Html.fromHtml(
                            "<b>Camera</b>" + "<br/>" + "This lets you use your camera inside of Brightvale" +
                                    "<br/>" +
                                    "<b>Storage</b>" + "<br/>" + "This lets Brightvale storage and access information like photos on your phone and its SD card."));
                    toastMessage = "You denied camera and storage access";
                }

                alert.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                        // Request camera and storage permissions again
                        requestPermissions(permissions, 100);
                    }
                });

                // toastMessage is assigned in several branches, so it is not effectively final;
                // this copy is what the anonymous listener can capture.
                String finalToastMessage = toastMessage;

                alert.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), finalToastMessage, Toast.LENGTH_SHORT).show();
                    }
                });
                alert.show();
            }

            //mark down the perm had been request
            SharedPreferences.Editor editor = permissionPrefs.edit();
            // Written as soon as the request or dialog has been started, not after the user
            // answers, so any later call takes the non-first-time path; commit writes
            // synchronously.
            editor.putBoolean(permissions[0], true);
            editor.commit();
        }
    }

    /**
     * Mirrors openCamera for the storage permission alone, using code 102 for system requests and
     * 103 for the settings screen. Returning from settings is handled only through
     * onActivityResult, because returnedFromSettings is not set on this path.
     */
    public void openGallery() {
        // Create intent to Open Image applications like Gallery, Google Photos
        Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        // Check if WRITE_EXTERNAL_STORAGE permission is granted
        if (ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(galleryIntent, 2);
            CommonUtilities.popupShownFlag = true;
        } else {
            AlertDialog.Builder alert = null;
            TextView title = null;
            String negativeButtonValue = "";

            // Storage can still be explained, so an explanation dialog is shown whose ALLOW button
            // requests storage again with code 102.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {

                alert = new AlertDialog.Builder(getActivity());

                title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                alert.setCustomTitle(title);

                alert.setMessage(Html.fromHtml(
                        "<b>Storage</b>" + "<br/>" + "This lets Brightvale storage and access information like photos on your phone and its SD card."));

                alert.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                        // Request storage permission again
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);

                    }
                });
                negativeButtonValue = "DENY";
                alert.setNegativeButton(negativeButtonValue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                alert.show();

            } else {
                // No rationale and never asked before: the system prompt is shown directly, with
                // the answer arriving in onRequestPermissionsResult under code 102.
                if (!permissionPrefs.getBoolean(permissions[1], false)) {
                    //Request storage permission
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                } else {
                    // alert is still null here, so the settings dialog is always built on this
                    // path.
                    if (alert == null) {
                        // Prepare the alert dialog
                        alert = new AlertDialog.Builder(getActivity());

                        title = new TextView(getActivity());
                        title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                        title.setTextColor(getResources().getColor(R.color.common_text_color));
                        title.setTypeface(null, Typeface.BOLD);
                        title.setTextSize(18);
                        title.setPadding(60, 50, 0, 0);
                        alert.setCustomTitle(title);

                        alert.setMessage(Html.fromHtml(
                                "<b>Storage</b>" + "<br/>" + "This lets Brightvale storage and access information like photos on your phone and its SD card." +
                                        "<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));

                        alert.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                // Open the app settings directly
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                intent.setData(uri);
                                // The return from settings comes to onActivityResult with code
                                // 103, which opens the gallery only if storage is now granted.
                                startActivityForResult(intent, 103);
                                Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                            }
                        });

                        negativeButtonValue = "NOT NOW";
                        alert.setNegativeButton(negativeButtonValue, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                            }
                        });

                        alert.show();
                    }
                }
            }

            //mark down the perm had been request
            SharedPreferences.Editor editor = permissionPrefs.edit();
            // Marks storage as asked, so the next denial without a rationale is treated as
            // permanent and leads to the settings dialog.
            editor.putBoolean(permissions[1], true);
            editor.commit();
        }
    }

    /**
     * Builds the nationality list with the user's current value first, or "Malaysian" when it is
     * empty, followed by each stored country's nationality or, when that is blank, the country's
     * name. Duplicates are then removed keeping the first occurrence, so index 0 stays the current
     * value.
     */
    public void setupNationalitySpinner() {

        //get list of country, and add to the list
        DatabaseHandler db = new DatabaseHandler(getActivity());

        // Countries come from the local database; getNationality and getName must be non-null for
        // the loop below to run.
        List<Country> countries = db.getAllCountries();

        // create list to store country and add the summary based on array
        List<String> nationalities = new ArrayList<String>();

        // prevent null value
        if (!userNationality.equalsIgnoreCase("") && !userNationality.isEmpty()) {
            // userNationality must be non-null, or the check above throws.
            nationalities.add(userNationality);
        } else {
            nationalities.add("Malaysian");
        }

        //loop get summary and add to array list
        for (Country country : countries) {

            // get nationality
            String nationality = country.getNationality();
            String nation = country.getName();

            // set value to array list
            if (nationality.trim().equals("")) nationalities.add(nation);
            else nationalities.add(nationality);
        }

        // Duplicates are removed from a copy. For example ["Thai", "Malaysian", "Thai"] becomes
        // ["Thai", "Malaysian"], with later copies dropped and the order kept.
        List<String> uniqueNationalities = new ArrayList<String>(nationalities);

        //loop and remove duplicated value;
        for (int i = 0; i < uniqueNationalities.size(); i++) {
            for (int j = i + 1; j < uniqueNationalities.size(); j++) {
                if (uniqueNationalities.get(i).equals(uniqueNationalities.get(j))) {
                    uniqueNationalities.remove(j);
                    // The element after the removed one shifts down into position j, so j is
                    // stepped back to compare it too.
                    j--;
                }
            }
        }

        nationalitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View myView, int arg2, long myLong) {

                TextView t = (TextView) myView;
                // The selected item's text is set to a pixel size from dimension resources; the
                // null check covers calls made without a row view.
                float result = getResources().getDimension(R.dimen.common_font_size);

                if (t != null) t.setTextSize(TypedValue.COMPLEX_UNIT_PX, result);
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                getActivity(), android.R.layout.simple_spinner_item, uniqueNationalities) {
            //hide the first item in the dropdown
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                // Row 0, the current value, is replaced in the dropdown by a zero-height TextView
                // with visibility GONE. It stays visible in the closed spinner but cannot be
                // picked from the list; after deduplication it does not appear again further down.
                View v = null;
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    v = tv;

                } else {
                    // Passing null instead of convertView keeps the hidden row 0 view from being
                    // recycled into a visible row.
                    v = super.getDropDownView(position, null, parent);
                }

                // remove scroll below current item on dropdown
                parent.setVerticalScrollBarEnabled(false);
                // The dropdown's vertical scroll bar is switched off each time a row is built.
                return v;
            }
        };

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        nationalitySpinner.setAdapter(dataAdapter);
        // Title text given to the searchable spinner.
        String titleTxt = getResources().getString(R.string.txt_nationality);
        nationalitySpinner.setTitle(titleTxt);
    }

    /**
     * Fills the spinner with the two gender labels and selects the current gender. Its listener
     * keeps userGender in step with the selection as the letters "M" or "F".
     */
    public void setupGenderSpinner() {

        genderOptions = new String[2];
        genderOptions[0] = getString(R.string.txt_male);
        genderOptions[1] = getString(R.string.txt_female);

        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View myView, int arg2, long myLong) {

                TextView t = (TextView) myView;
                float result = getResources().getDimension(R.dimen.common_font_size);

                if (t != null) t.setTextSize(TypedValue.COMPLEX_UNIT_PX, result);

                // Position 0 sets "M" and position 1 sets "F", the same order as genderOptions.
                switch (arg2) {
                    case 0:
                        userGender = "M";
                        break;
                    case 1:
                        userGender = "F";
                        break;
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                getActivity(), android.R.layout.simple_spinner_item, genderOptions) {
        };

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        genderSpinner.setAdapter(dataAdapter);

        //handle current gender
        if (userGender.equalsIgnoreCase("M")) {

            // userGender must be non-null here. "M" or "F" in any letter case selects the matching
            // row; any other value leaves the adapter's default first row, which is male.
            genderSpinner.setSelection(0);

        } else if (userGender.equalsIgnoreCase("F")) {

            genderSpinner.setSelection(1);
        }
    }
}
