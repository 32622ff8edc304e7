/*
 * Lets an admin edit one security guard record that arrives as a serialized SecurityGuard in the
 * fragment arguments. onCreate reads the session token and the guard, and onCreateView binds the
 * views, wires the listeners and fills the form from the guard. Tapping the photo offers camera or
 * gallery; each route goes through runtime permission checks, and onActivityResult stores the
 * chosen image file in photoPath. Save validates the form, builds the field values and runs an
 * AsyncTask that posts them, plus the photo file when photoPath is non-empty, through WebService.
 * On success a dialog clears the back stack and opens the company tab screen. Request codes tie
 * the flow together: 1 camera, 2 gallery, 100 and 102 permission requests, 101 and 103 returns
 * from the app settings screen.
 */
package com.ixririx.pruksa.fragment.Admin;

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
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.InputFilter;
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

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.CCP.CountryCodePicker;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.SearchableSpinner.SearchableSpinner;
import com.ixririx.pruksa.Tab_PageViewer.TabSecurityCompanyInfoFragment;
import com.ixririx.pruksa.bean.Country;
import com.ixririx.pruksa.entity.SecurityGuard;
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

public class EditSecurityGuardFragment extends Fragment {
    /**
     * Preferences file "permissionStatus", keyed by permission name. A true value means this
     * screen has already asked for that permission once, which lets takePhoto and pickFromGallery
     * tell a first request apart from a permanent denial.
     */
    private SharedPreferences prefs;
    /**
     * Written by doInBackground on the worker thread and read back by onPostExecute on the UI
     * thread after the request finishes.
     */
    HashMap<String, Object> response;
    Boolean success;
    private ImageView photoView, cameraIconView;
    private SearchableSpinner nationalitySpinner;
    private Button saveButton;
    private LinearLayout securityLayout;
    private ScrollView scrollView;
    private CountryCodePicker countryCodePicker;

    /**
     * Sent as the sAction parameter of every update request.
     */
    private String actionName = "updtSecurityGuard2";
    private String token = "", userId = "", userType = "";
    /**
     * Kept as a field and filled inside doInBackground, so a single instance is reused by every
     * save made from this fragment.
     */
    RequestParams params = new RequestParams();

    private TextInputLayout nameLayout, positionLayout,
            emailLayout, idNoLayout, workingPermitLayout;
    private EditText nameEdit, positionEdit, mobileEdit,
            emailEdit, idNoEdit, workingPermitEdit;
    private Spinner genderSpinner;
    /**
     * Filled by setupGenderSpinner. Index 0 maps to "M" and index 1 maps to "F" in the spinner
     * listener.
     */
    private String[] genders = null;
    /**
     * An empty photoPath means no new photo was chosen, and the update task then sends no photo
     * part. photoTimestamp is set by takePhoto and names the capture file img_<timestamp>.jpg,
     * which startPhotoIntent and onActivityResult must both rebuild the same way.
     */
    private String photoPath = "", photoTimestamp = "";

    /**
     * Snapshot of the form taken when Save is pressed. genderValue is the exception: the gender
     * spinner listener sets it whenever the selection changes.
     */
    private String nameValue = "", positionValue = "", genderValue = "", mobileValue = "",
            emailValue = "", nationalityValue = "", idNoValue = "",
            permitNoValue = "";

    private SessionManager session;
    private ProgressBar progressBar;
    private ImageButton backButton;
    private AlertDialog dialog;
    /**
     * Set only by the APP SETTINGS button in takePhoto and cleared only in the request-101 branch
     * of onActivityResult. onResume reads it to decide whether to open the camera.
     */
    private boolean returnedFromSettings = false;
    /**
     * Order matters throughout the class: index 0 is the camera permission and index 1 is storage.
     * Every check and every preference key refers to them by index.
     */
    String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Comes from the "securityGuardObj" argument. It must be present before onCreateView, because
     * loadGuardData, both spinner setups and Save read it without a null check.
     */
    private SecurityGuard guard;

    @Override
    public void onResume() {
        super.onResume();
        // The fragment's onActivityResult runs before onResume. The 101 branch therefore clears
        // this flag first, so after a return from settings the camera is normally opened once,
        // from that branch. Only the camera permission is checked here, and startPhotoIntent
        // reuses the timestamp from the takePhoto call that started the flow.
        if (returnedFromSettings) {
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                startPhotoIntent(1);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_edit_security_user_profile, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        // The order is required. bindViews fills the view fields that setupListeners and
        // loadGuardData dereference, and loadGuardData also needs the guard read in onCreate.
        bindViews(rootView);
        setupListeners();
        loadGuardData();

        return rootView;
    }

    /**
     * Looks up every view once into fields. The hints are the string resources converted to upper
     * case with the default locale.
     */
    private void bindViews(View rootView) {
        // Main Layout
        securityLayout = (LinearLayout) rootView.findViewById(R.id.ll_security);
        scrollView = (ScrollView) rootView.findViewById(R.id.sv_security);

        // Navigation
        backButton = (ImageButton) rootView.findViewById(R.id.img_navigate_back);

        // ImageView
        photoView = (ImageView) rootView.findViewById(R.id.img_photo);
        cameraIconView = (ImageView) rootView.findViewById(R.id.camera_icon);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pBar);

        // TextInputLayout
        nameLayout = (TextInputLayout) rootView.findViewById(R.id.til_name);
        positionLayout = (TextInputLayout) rootView.findViewById(R.id.til_position);
        emailLayout = (TextInputLayout) rootView.findViewById(R.id.til_email);
        idNoLayout = (TextInputLayout) rootView.findViewById(R.id.til_id_no);
        workingPermitLayout = (TextInputLayout) rootView.findViewById(R.id.til_working_permit);

        // EditText
        nameEdit = (EditText) rootView.findViewById(R.id.edt_name);
        positionEdit = (EditText) rootView.findViewById(R.id.edt_position);
        mobileEdit = (EditText) rootView.findViewById(R.id.edt_mobile);
        emailEdit = (EditText) rootView.findViewById(R.id.edt_email);
        idNoEdit = (EditText) rootView.findViewById(R.id.edt_id_no);
        workingPermitEdit = (EditText) rootView.findViewById(R.id.edt_working_permit);

        // Country Code Picker
        countryCodePicker = (CountryCodePicker) rootView.findViewById(R.id.ccp);

        // Spinner
        genderSpinner = (Spinner) rootView.findViewById(R.id.spin_gender);
        nationalitySpinner = (SearchableSpinner) rootView.findViewById(R.id.spin_nationality);

        // Button
        saveButton = (Button) rootView.findViewById(R.id.btn_save);

        // Set Hint
        nameLayout.setHint(getResources().getString(R.string.txt_name).toUpperCase());
        positionLayout.setHint(getResources().getString(R.string.txt_position).toUpperCase());
        emailLayout.setHint(getResources().getString(R.string.txt_email).toUpperCase());
        idNoLayout.setHint(getResources().getString(R.string.txt_id_no).toUpperCase());
        workingPermitLayout.setHint(getResources().getString(R.string.txt_working_permit).toUpperCase());

        // Set EditText to UpperCase
        InputFilter[] AllCaps = {new InputFilter.AllCaps()};
        // TextView applies input filters to setText as well as to typing, so the passport number
        // loaded from the guard is shown in capitals too.
        idNoEdit.setFilters(AllCaps);
    }

    /**
     * Shows a progress dialog, copies the guard's fields into the form, starts the photo download
     * and builds both spinners. The progress dialog is dismissed after a fixed 1000 ms, whether or
     * not the download has finished.
     */
    private void loadGuardData() {
        String waitingString = getResources().getString(R.string.loading_progress);
        CommonUtilities.showProgressDialog(getActivity(), waitingString);

        nameEdit.setText(guard.getName());
        emailEdit.setText(guard.getEmail(true));
        // A stored number containing "+" is bound to the country code picker and handed over with
        // setFullNumber, so the picker can derive the country from it. A number without "+" is
        // placed in the field as it is, and the picker keeps its default country.
        if (guard.getMobile(true).contains("+")) {
            countryCodePicker.setMobileEditText(mobileEdit); // Bind the mobile field to the CCP
            mobileEdit.setText(guard.getMobile(true));
            countryCodePicker.setFullNumber(mobileEdit.getText().toString());
        } else {
            mobileEdit.setText(guard.getMobile(true));
        }
        positionEdit.setText(guard.getPosition());
        workingPermitEdit.setText(guard.getPermit(true));
        idNoEdit.setText(guard.getPassport(true));
        // Receives the stored photo, the gender, the progress bar, both image views and the
        // "SECGUARD" tag, and runs as its own task while the form finishes loading.
        new DownloadProfilePhoto(guard.getPhoto(), guard.getGender(), progressBar, photoView, cameraIconView, "SECGUARD").execute();
        setupGenderSpinner();
        setupNationalitySpinner();

        // The Handler is created on the UI thread inside onCreateView, so the dismissal runs on
        // that thread one second later.
        new android.os.Handler().postDelayed(new Runnable() {
            public void run() {
                CommonUtilities.dismissProgressDialog();
            }
        }, 1000);
    }

    /**
     * Launches the camera (1) or the gallery (2) without checking permissions. Callers reach it
     * only after their own checks: onResume, the settings returns in onActivityResult, and a grant
     * in onRequestPermissionsResult. Any other value returns before the opened flag is set. The
     * camera writes to img_<photoTimestamp>.jpg, using the timestamp the last takePhoto call set.
     */
    private void startPhotoIntent(int sourceType) {
        // Camera
        if (sourceType == 1) {
            Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            File file = new File(Environment.getExternalStorageDirectory(), "img_" + photoTimestamp + ".jpg");

            // FileProvider turns the file into a content Uri that the camera app is allowed to
            // write to. The authority string must match a provider declared for this app, or
            // getUriForFile throws.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(),
                    "com.ixririx.pruksa.provider",
                    file));

            startActivityForResult(intent, sourceType);
            CommonUtilities.isCameraOpened = true;
        } else if (sourceType == 2) {
            // Gallery
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), sourceType);
        } else {
            return;
        }

        CommonUtilities.isPhotoIntentOpened = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Settings returns (101, 103) are handled only in the branches where resultCode is not
        // RESULT_OK. A cancelled camera or gallery result falls through without any effect.
        if (resultCode == FragmentActivity.RESULT_OK) {
            // Get image capture from Camera
            if (requestCode == 1) {
                // Starts with the storage root and scans it for the exact capture file name. If
                // the file is not found, f still points at the directory and decoding it yields no
                // bitmap. photoPath is assigned only after the preview is set, so any exception
                // caught below leaves the earlier path in place.
                File f = new File(Environment.getExternalStorageDirectory().toString());
                File[] files = f.listFiles();
                if (files != null) {
                    for (File temp : files) {
                        if (temp.getName().equals("img_" + photoTimestamp + ".jpg")) {
                            f = temp;
                            break;
                        }
                    }
                }
                try {
                    // Default options decode the image at full resolution. Only the preview is
                    // scaled down afterwards.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
                    Bitmap bitmapRotated = ExifUtils.rotateBitmap(f.getAbsolutePath(), bitmap);

                    // The preview is 80% of the rotated size; for example, 4000×3000 becomes
                    // 3200×2400, with the int cast truncating any fraction. The upload uses the
                    // original file at photoPath, not this scaled bitmap.
                    int newWidth = (int) (bitmapRotated.getWidth() * 0.8);
                    int newHeight = (int) (bitmapRotated.getHeight() * 0.8);

                    Bitmap output = Bitmap.createScaledBitmap(bitmapRotated, newWidth, newHeight, true);

                    photoView.setImageBitmap(output);
                    photoPath = f.getAbsolutePath();

                    Log.d("EditSecurityGuardFragment", "path: " + photoPath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } // Get image capture from Gallery
            else if (requestCode == 2) {
                try {
                    // ACTION_PICK on the external images collection returns a content Uri for the
                    // chosen row.
                    Uri selectedImage = data.getData();
                    // The upload needs a real file path, so the DATA column is read instead of
                    // using the content Uri. photoPath is set before decoding, so a decode failure
                    // still leaves the new path in place for upload. A picture with no file path
                    // (its data column is null) keeps the earlier path.
                    String[] filePath = {MediaStore.Images.Media.DATA};
                    Cursor c = getActivity().getContentResolver().query(selectedImage, filePath, null, null, null);
                    try {
                        c.moveToFirst();
                        int columnIndex = c.getColumnIndex(filePath[0]);
                        String galleryPath = c.getString(columnIndex);
                        if (galleryPath != null) {
                            photoPath = galleryPath;
                        }
                    } finally {
                        // The cursor is closed in finally, so it is released even when reading the
                        // column throws.
                        c.close();
                    }

                    // Decoding from photoPath rather than the Uri means the preview shows the same
                    // file that Save will upload.
                    Bitmap bitmap = BitmapFactory.decodeFile(photoPath);
                    Bitmap bitmapRotated = ExifUtils.rotateBitmap(photoPath, bitmap);

                    // The same 80% preview scaling as the camera branch.
                    int newWidth = (int) (bitmapRotated.getWidth() * 0.8);
                    int newHeight = (int) (bitmapRotated.getHeight() * 0.8);

                    Bitmap output = Bitmap.createScaledBitmap(bitmapRotated, newWidth, newHeight, true);

                    Log.d("EditSecurityGuardFragment", "path gallery: " + photoPath);
                    photoView.setImageBitmap(output);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 101) { // Get camera result back from Mobile Settings Activity (Correspond to first permission)
            // Flag to avoid always redo the permission check when resume
            returnedFromSettings = false;
            // Only the camera permission is rechecked here, even though takePhoto asks for storage
            // as well. The photo timestamp set before the trip to settings is reused.
            if ((ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED)) {
                // Start Camera to capture image
                startPhotoIntent(1);
            }
        } else if (requestCode == 103) { // Get gallery result back from Mobile Settings Activity (Correspond to second permission)
            // Reached from the APP SETTINGS button in pickFromGallery. That path never sets
            // returnedFromSettings, so this branch is the only place the gallery is reopened after
            // settings.
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED) {
                startPhotoIntent(2);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        // Request 100 covers the camera flow, which asks for camera alone or camera plus storage.
        // Request 102 covers the gallery flow, which asks for storage only.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // For Camera Permission
        if (requestCode == 100) {
            // A grant needs a non-empty result and every entry granted. A cancelled request
            // returns an empty array and counts as denied. For example, [GRANTED, DENIED] gives
            // false at the second entry.
            boolean permissionGranted = grantResults.length > 0;

            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = false;
                    break;
                }
            }

            // A full grant opens the camera with the file name built by the takePhoto call that
            // began this request.
            if (permissionGranted) {
                // Permission granted
                startPhotoIntent(1);
            } else {
                // No permission
                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                    // Show an explanation to the user *asynchronously* -- don't block this thread waiting for the user's response! After the user sees the explanation, try again to request the permission.
                    // A Simple AlertDialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // Shown when the camera permission still has a rationale, meaning it was
                    // denied without "don't ask again". ALLOW asks for the camera alone under 100,
                    // so the next result has a single entry.
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_camera));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(title);
                    builder.setMessage("This lets you use your camera inside of Pruksa");

                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
                        }
                    });
                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // It's the second time for permission dialog, show a dialog again to make user understand the second option for storage permission
                    // AlertDialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // Reached when the camera has no rationale but storage does, typically with
                    // the camera already granted. ALLOW asks for both permissions again, and
                    // already-granted entries come back granted at once.
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(title);
                    builder.setMessage("This lets Pruksa store and access information like photos on your phone and its SD card.");

                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // Both permissions are asked again under code 100, so a grant here
                            // leads back to the camera flow.
                            requestPermissions(EditSecurityGuardFragment.this.permissions, 100);
                        }
                    });
                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                } else {
                    // Neither permission has a rationale, so no explanation dialog is offered and
                    // the user only sees a toast.
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
                }
            }
        } // For Storage Permission
        else if (requestCode == 102) {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // Only storage is requested under 102, so the first entry is the whole answer.
                startPhotoIntent(2);
            } else {
                // Permission is denied
                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Show an explanation to the user *asynchronously* -- don't block this thread waiting for the user's response! After the user sees the explanation, try again to request the permission.
                    // AlertDialog again
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // Storage was denied without "don't ask again". ALLOW asks for storage again
                    // under 102, which brings the result back to this branch.
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(title);
                    builder.setMessage("This lets Pruksa store and access information like photos on your phone and its SD card.");

                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                        }
                    });
                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                } else {
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Uses the window token of whatever view is passed in, so any view attached to this window can
     * close the soft keyboard.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);

        // The session is built from the application context. The token read from it is sent as
        // sToken with every update.
        session = new SessionManager(getActivity().getApplicationContext());
        session.redirectToLogin();

        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        userType = user.get("usertype");

        Bundle bundle = getArguments();

        // Without arguments guard stays null, and the later setup code that reads it would fail.
        if (bundle != null) {
            guard = (SecurityGuard) bundle.getSerializable("securityGuardObj");
            Log.d("EditSecurityGuardFragment", "bundle: " + bundle);
        }
    }

    public void takePhoto() {
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

        // Fourteen digits, from year down to second, so two calls within the same second produce
        // the same file name. The timestamp is stored before any permission check, so every later
        // route to the camera writes to the file onActivityResult looks for.
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(Calendar.getInstance().getTimeInMillis());
        photoTimestamp = timeStamp;
        File file = new File(Environment.getExternalStorageDirectory(), "img_" + timeStamp + ".jpg");

        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(),
                "com.ixririx.pruksa.provider",
                file));


        // Check again if user has granted all the permissions
        if ((ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED)) {
            // Both permissions are held, so the camera opens directly under request code 1.
            startActivityForResult(intent, 1);
            CommonUtilities.isCameraOpened = true;
            CommonUtilities.isPhotoIntentOpened = true;
        }
        // Don't have all the permissions that required (Camera, Storage)... So request the permissions
        else {
            // Should we show an explanation?
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                // Show an explanation to the user *asynchronously* -- don't block this thread waiting for the user's response! After the user sees the explanation, try again to request the permission.
                // Check if is the first time getting permission
                if (prefs.getBoolean(permissions[0], false)) {
                    // shouldShowRequestPermissionRationale returns false both before the first
                    // request and after "don't ask again". The stored flag separates the two
                    // cases: true means the app has asked before, so only the system settings
                    // screen can grant the permissions now.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(title);
                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of Pruksa<br/><b>Storage</b><br/>This lets i-Neighbour storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));

                    // Go to Settings so that user can grant permission to the App
                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // User go Mobile Settings first. Flag up the boolean when get back from Mobile Settings
                            returnedFromSettings = true;
                            dialog.cancel();

                            // Go Mobile Settings
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            // Returns under 101. By then returnedFromSettings is set, so both
                            // onActivityResult and onResume check the camera permission on the way
                            // back.
                            startActivityForResult(intent, 101);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                    // No need to go to Settings, simply request the permission (A system dialog pop out)
                } else {
                    // First request on this device: the system dialog asks for both permissions
                    // under 100.
                    requestPermissions(permissions, 100);
                }

            } else {
                // At least one permission was denied once without "don't ask again", so an
                // explanation is shown before asking again.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                // User has reject one permission, or both of the permissions
                // Specified the permission explicitly
                final String deniedRequest;
                // A permission with no rationale here is usually the one already granted, so the
                // message names the other one. For example, camera granted and storage denied once
                // picks the storage text and "You denied storage access".
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
                    builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Pruksa storage and access information like photos on your phone and its SD card."));
                    deniedRequest = "You denied storage access";

                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of Pruksa<br/>"));
                    deniedRequest = "You denied camera access";

                } else {
                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of Pruksa<br/><b>Storage</b><br/>This lets Pruksa storage and access information like photos on your phone and its SD card."));
                    deniedRequest = "You denied camera and storage access";
                }

                // User resume enabling permission now
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // ALLOW asks for both permissions whatever message was shown. Any
                        // permission already granted is returned as granted without a prompt.
                        requestPermissions(permissions, 100);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), deniedRequest, Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            }

            // Marks the camera key on every path that lacked a permission, after the dialog or
            // request has been started. For example, the first call requests permissions and sets
            // the flag; if the user then picks "don't ask again", the next call finds both
            // rationales false and the flag true and shows the settings dialog.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(permissions[0], true);
            editor.commit();
        }
    }

    /**
     * Follows the same decision tree as takePhoto but for storage only: it asks under 102, returns
     * from settings under 103, and uses the storage key in the preferences.
     */
    public void pickFromGallery() {
        final Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        // Check again if user has granted the storage permission
        if (ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED) {
            // If granted, Open the gallery
            startActivityForResult(intent, 2);
            // Only the opened flag is set here. The camera flag stays unchanged on the gallery
            // route.
            CommonUtilities.isPhotoIntentOpened = true;
        } // If no, check if the user reject for the first time or not
        else {
            // Should we show an explanation?
            // Check to see if the user reject for the first time
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                // Show an explanation to the user *asynchronously* -- don't block this thread waiting for the user's response! After the user sees the explanation, try again to request the permission.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Storage was denied once without "don't ask again". ALLOW asks again through the
                // system dialog under 102.
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Pruksa storage and access information like photos on your phone and its SD card."));

                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            } else {
                // Check if is the first time getting permission
                if (prefs.getBoolean(permissions[1], false)) {
                    // No rationale and the storage key is already set, meaning the user has
                    // blocked the prompt, so only the app settings screen can grant storage.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(title);
                    builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Pruksa storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));

                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();

                            // Go Mobile Settings
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            // Returns under 103, and the matching branch in onActivityResult
                            // reopens the gallery if storage is now granted.
                            startActivityForResult(intent, 103);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                    // No need to go to Settings, simply request the permission (A system dialog pop out)
                } else {
                    // First storage request: no rationale yet and no stored flag.
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                }
            }

            // Set after the request or dialog starts, so the next denial with no rationale leads
            // to the settings dialog instead of another system prompt.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(permissions[1], true);
            editor.commit();
        }
    }

    /**
     * Builds the list in a fixed order: the placeholder at index 0, the guard's own nationality at
     * index 1 when it has one, then every country from the local database. Duplicates are then
     * removed keeping the first copy, so the guard's nationality stays at index 1 even though the
     * database also lists it.
     */
    public void setupNationalitySpinner() {
        DatabaseHandler db = new DatabaseHandler(getActivity());

        List<Country> countries = db.getAllCountries();

        List<String> list = new ArrayList<String>();
        list.add(getResources().getString(R.string.txt_select_nationality));
        // An empty value, or the text "null" in any case, counts as no nationality, and then
        // nothing is inserted at index 1.
        if (!guard.getNationality(true).isEmpty()
                && !guard.getNationality(true).equalsIgnoreCase("null")) {
            list.add(guard.getNationality(true));
        }

        for (Country country : countries) {
            String name = country.getName();
            String code = country.getCode();
            // A country with a blank name is listed by its code instead.
            if (name.trim().equals("")) {
                list.add(code);
            } else {
                list.add(name);
            }
        }

        // Remove duplicate entries
        for (int i = 0; i < list.size(); i++) {
            // A name is removed only when it equals an earlier entry exactly, case included.
            String name = list.get(i);
            for (int j = i + 1; j < list.size(); j++) {
                if (name.equals(list.get(j))) {
                    // After a removal, j-- makes the element that shifted into slot j get checked
                    // next. For example, [A, B, A, A] loses both later A entries and becomes [A,
                    // B].
                    list.remove(j--);
                }
            }
        }

        // The selected view can be null, so the resize is guarded. The shown text is set to the
        // common font size in pixels.
        nationalitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView myText = (TextView) view;
                float size = getResources().getDimension(R.dimen.common_font_size);
                if (myText != null)
                    myText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Row 0 of the drop-down is replaced by a zero-height, GONE TextView, so the placeholder
        // can't be picked from the open list but still shows as the closed selection. Passing null
        // instead of convertView to super stops a recycled placeholder view from being reused for
        // a real row.
        ArrayAdapter nationalityAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, list) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view;
                // Hide the placeholder entry in the drop-down
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    view = tv;
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                } else {
                    view = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return view;
            }
        };

        nationalityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        nationalitySpinner.setAdapter(nationalityAdapter);
        nationalitySpinner.setTitle(getResources().getString(R.string.txt_nationality));

        // Index 1 is the guard's nationality, because the insertion above put it there and
        // duplicate removal kept the first copy.
        if (!guard.getNationality(true).isEmpty()
                && !guard.getNationality(true).equalsIgnoreCase("null")) {
            nationalitySpinner.setSelection(1);
        }
    }

    /**
     * Touch listeners return false so scrolling and clicks still proceed after the keyboard is
     * hidden. They hide the keyboard only when the touched container itself holds focus.
     */
    public void setupListeners() {
        securityLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        // Each of the following focus listeners hides the keyboard when its view loses focus, so
        // moving between fields or onto buttons closes it.
        backButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    hideKeyboard(v);
            }
        });

        photoView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    hideKeyboard(v);
            }
        });

        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    hideKeyboard(v);
            }
        });

        positionEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    hideKeyboard(v);
            }
        });

        mobileEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    hideKeyboard(v);
            }
        });

        emailEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    hideKeyboard(v);
            }
        });

        idNoEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    hideKeyboard(v);
            }
        });

        workingPermitEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    hideKeyboard(v);
            }
        });

        // Back to previous page
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pop out the security guard edit fragment from back stack
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // The photo view is the only entry point to the camera and gallery flows.
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoOptions();
            }
        });

        // Reads every field and checks name, then position, then email. Because of the else-if
        // chain only the first failing field is marked; an empty email also fails. The mobile
        // prefix and the nationality cleanup run even when an error is found, but nothing is sent
        // in that case.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);

                nameValue = nameEdit.getText().toString();
                emailValue = emailEdit.getText().toString();
                mobileValue = mobileEdit.getText().toString();
                positionValue = positionEdit.getText().toString();
                idNoValue = idNoEdit.getText().toString();
                permitNoValue = workingPermitEdit.getText().toString();
                // getSelectedItem is never null here, because the list always holds at least the
                // placeholder.
                nationalityValue = nationalitySpinner.getSelectedItem().toString();

                boolean isErrorFound = false;
                View focusView = null;

                if (TextUtils.isEmpty(nameValue)) {
                    nameEdit.setError(getString(R.string.txt_please_fill_in) + " " +
                            getString(R.string.txt_name).toLowerCase());
                    focusView = nameEdit;
                    isErrorFound = true;
                } else if (TextUtils.isEmpty(positionValue)) {
                    positionEdit.setError(getString(R.string.txt_please_fill_in) + " " +
                            getString(R.string.txt_position).toLowerCase());
                    focusView = positionEdit;
                    isErrorFound = true;
                } else if (!isValidEmail(emailValue)) {
                    emailEdit.setError(getString(R.string.txt_invalid_email_address2));
                    focusView = emailEdit;
                    isErrorFound = true;
                }

                // An entered number gets the picker's code in front of it. For example, code +44
                // with typed 7700 gives +447700. An empty field is sent as empty.
                if (!TextUtils.isEmpty(mobileValue)) {
                    String cc = countryCodePicker.getSelectedCountryCodeWithPlus();

                    Log.d("EditSecurityGuardFragment", "cc: " + cc);

                    mobileValue = cc + mobileValue;
                }

                // The placeholder text means no nationality, so it is sent as an empty string.
                if (nationalityValue.equalsIgnoreCase(getResources().getString(R.string.txt_select_nationality))) {
                    nationalityValue = "";
                }

                // Every branch that sets isErrorFound also sets focusView, so it is non-null here.
                if (isErrorFound) {
                    focusView.requestFocus();
                } else {
                    // photoPath is still empty when no new picture was taken or picked, and the
                    // task then leaves out the photo part.
                    updateGuard(guard.getId(), nameValue, genderValue, permitNoValue, mobileValue,
                            emailValue, nationalityValue, idNoValue, positionValue, photoPath);
                }
            }
        });
    }

    // For Security Guard
    public void setupGenderSpinner() {
        // Two fixed entries. The listener maps index 0 to "M" and index 1 to "F", which is the
        // form the server receives as sGender.
        genders = new String[2];
        genders[0] = getResources().getString(R.string.txt_male);
        genders[1] = getResources().getString(R.string.txt_female);

        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Child 0 of the spinner is the view showing the current selection, and it is
                // resized to the common font size.
                TextView myText = (TextView) parent.getChildAt(0);
                float size = getResources().getDimension(R.dimen.common_font_size);
                myText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

                if (position == 0) {
                    genderValue = "M";
                } else if (position == 1) {
                    genderValue = "F";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Initializing an ArrayAdapter
        ArrayAdapter spinnerArrayAdapter = new ArrayAdapter<String>(
                getActivity(), android.R.layout.simple_spinner_item, genders) {
        };

        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(spinnerArrayAdapter);

        // A stored gender other than M or F, in any case, leaves the adapter's default first
        // entry, Male, selected.
        if (!guard.getGender().isEmpty()) {
            if (guard.getGender().equalsIgnoreCase("M")) {
                genderSpinner.setSelection(0);
            } else if (guard.getGender().equalsIgnoreCase("F")) {
                genderSpinner.setSelection(1);
            }
        }
    }

    /**
     * Checks the network first, then whether the host can be reached, and starts the task only
     * when both pass. Each failure dismisses any progress dialog and shows its own message.
     */
    private void updateGuard(final String guardId, final String name, final String gender,
                             final String permitNo, final String mobile, final String email,
                             final String nationality, final String passportNo,
                             final String position, final String photoFilePath) {
        String errorMsg;
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new UpdtSecurityGuard2Task(actionName, token, guardId, name, gender, permitNo,
                        mobile, email, nationality, passportNo, position, photoFilePath).execute();
                CommonUtilities.connectionFlag = false;
                return;
            } else {
                CommonUtilities.dismissProgressDialog();
                errorMsg = getResources().getString(R.string.lost_connection_to_host);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            errorMsg = getResources().getString(R.string.no_internet_connection);
        }

        CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
    }

    /**
     * Takes copies of every value at construction, so later edits to the form do not change a
     * request that is already running.
     */
    private class UpdtSecurityGuard2Task extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action, token, guardId, name, gender, permitNo, mobile,
                email, nationality, passportNo, position, photoFilePath;

        UpdtSecurityGuard2Task(String action, String token, String guardId, String name, String gender,
                               String permitNo, String mobile, String email, String nationality,
                               String passportNo, String position, String photoFilePath) {
            this.action = action;
            this.token = token;
            this.guardId = guardId;
            this.name = name;
            this.gender = gender;
            this.permitNo = permitNo;
            this.mobile = mobile;
            this.email = email;
            this.nationality = nationality;
            this.passportNo = passportNo;
            this.position = position;
            this.photoFilePath = photoFilePath;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Display progress dialog
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // The parameter keys are the names the update action reads. The gender value is the
            // "M" or "F" set by the spinner listener.
            params.put("sRequestType", "POST");
            params.put("sAction", action);
            params.put("sToken", token);
            params.put("iSecurityGuardId", guardId);
            params.put("sName", name);
            params.put("sGender", gender);
            params.put("sPermitNo", permitNo);
            params.put("sMobile", mobile);
            params.put("sEmail", email);
            params.put("sNationality", nationality);
            params.put("sPassportNo", passportNo);
            params.put("sPosition", position);

            // A missing file throws FileNotFoundException, which is caught, so the request is
            // still sent, just without photo1.
            if (!photoFilePath.equals("")) {
                try {
                    params.put("photo1", new File(photoFilePath));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // Blocks the worker thread until the reply arrives. The "success" value is parsed with
            // Boolean.parseBoolean, so only the text "true", in any case, counts as success.
            response = webService.sendRequest(params);
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The progress dialog is always dismissed. A failed update shows nothing further, and
            // the form stays open for another try.
            CommonUtilities.dismissProgressDialog();

            // Display success dialog
            if (success)
                showSuccessDialog();
        }
    }

    /*=============================================================================
                                        Dialog
    *=============================================================================*/

    private void showPhotoOptions() {
        // Options are matched by their text rather than their position, so reordering the array
        // does not change which action runs.
        final CharSequence[] items = {getResources().getString(R.string.txt_take_photo), getResources().getString(R.string.txt_choose_from_gallery),
                getResources().getString(R.string.txt_action_cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.txt_add_photo));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals(getResources().getString(R.string.txt_take_photo))) {
                    takePhoto();
                } else if (items[item].equals(getResources().getString(R.string.txt_choose_from_gallery))) {
                    pickFromGallery();
                } else if (items[item].equals(getResources().getString(R.string.txt_action_cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Builds a non-cancelable confirmation from the shared dialog layout. It is stored in the
     * dialog field so the OK listener can dismiss it.
     */
    private void showSuccessDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        ImageView icon = (ImageView) dialogView.findViewById(R.id.img_icon);
        Button okButton = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView msgTxt = (TextView) dialogView.findViewById(R.id.tv_msg);
        LinearLayout rootLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);

        // The custom background drawables are applied only on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            icon.setImageResource(R.drawable.dialog_icon_thick);
            msgTxt.setText(getResources().getString(R.string.txt_security_guard_updated_successfully_msg));
        } catch (Exception e) {
            Log.e("EditSecurityGuardFragment", "" + e.getMessage());
        }

        dialog = dialogBuilder.create();
        // A transparent window background lets only the layout's own background show around the
        // content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Pop out the security guard edit fragment from back stack
                returnToTabs();

                // After the back stack is emptied, a fresh tab screen replaces the container with
                // "PERVIOUS_TAB" set to 2, and this transaction is added as a new back stack
                // entry.
                Bundle bundle = new Bundle();
                bundle.putInt("PERVIOUS_TAB", 2);
                Fragment fragment = new TabSecurityCompanyInfoFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragment.setArguments(bundle);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container, fragment);
                fragmentTransaction.addToBackStack("EditSecurityGuardFragment");
                fragmentTransaction.commit();
            }
        });
    }

    /**
     * Popping the first entry with POP_BACK_STACK_INCLUSIVE removes every entry. For example,
     * entries [A, B, edit] leave an empty stack. With no entries nothing happens.
     */
    private void returnToTabs() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        if (count > 0) {
            int id = fm.getBackStackEntryAt(0).getId();
            fm.popBackStack(id, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Null or empty input returns false, and the pattern must match the whole string.
     */
    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
}
