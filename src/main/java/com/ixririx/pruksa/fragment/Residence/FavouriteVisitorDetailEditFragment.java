/*
 * Shows a favourite visitor's details in a form that starts filled in, lets the user swap the
 * photo using the camera or the gallery, and posts the edited values to the web service. onCreate
 * reads the session and the argument Bundle into the visitor fields. onCreateView then calls
 * initViews, which fills the views and the four spinners, and setClickListeners. Pressing Save
 * copies the form into the save* fields and opens a confirm dialog, whose Yes button runs
 * submitEdit. submitEdit starts EditMyFavouriteListTask, and on success the task replaces this
 * screen with the detail fragment. The photo path depends on call order: takePhoto must set
 * photoTimestamp before the camera result arrives, and photoTaken decides whether photoPath is
 * uploaded.
 */
package com.ixririx.pruksa.fragment.Residence;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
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
import android.os.Handler;
import android.provider.DocumentsContract;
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

/**
 * State falls into three groups: values from the session and the Bundle (read in onCreate), view
 * references (bound in initViews), and save* values. Listeners fill the save* values and the task
 * sends them, so no field is written from more than one thread except responseMap and
 * requestSucceeded.
 */
public class FavouriteVisitorDetailEditFragment extends Fragment {

    /**
     * Sent as sAction with every request made by EditMyFavouriteListTask.
     */
    private String actionName = "editMyFavouriteList";
    /**
     * Filled from the session's user details in onCreate. Of these, token goes into each edit
     * request, as sToken.
     */
    private String token, userType, companyId, companyName, companyLogo, condoId, userId, cloudCompanyId, companyType, companyPropertyType;
    /**
     * Stays empty when the Bundle lacks neighbourhoodName, and initViews then shows "-" in the
     * neighbourhood field.
     */
    private String neighbourhoodName = "";
    private String userListKey = "myUsers";

    /**
     * Also filled from the session in onCreate. The empty-string defaults are replaced by whatever
     * the session map returns, which may be null.
     */
    private String userPhoto, userAccountCount, userAccountsInfo = "",
            unitNumber = "", unitId = "";

    private EditText nameEdit;
    private EditText mobileEdit;
    private EditText emailEdit;

    CountryCodePicker countryCodePicker;
    private EditText idTypeEdit;
    private EditText idNoEdit;
    private SearchableSpinner nationalitySpinner;
    private EditText carPlateEdit;
    private Spinner vehicleTypeSpinner;
    private Spinner vehicleColourSpinner;
    private EditText streetEdit;
    private EditText unitNoEdit;
    private EditText neighbourhoodEdit;
    private TextView neighbourhoodInfoText;
    private Spinner genderSpinner;
    private ImageView photoImage;
    private ImageView cameraImage;
    private ScrollView scrollView;
    private Button saveButton;
    private LinearLayout neighbourhoodLayout;

    /**
     * Built by the setup*Spinner methods. The array index equals the spinner position, and the
     * selection listeners turn that position into the code that gets saved.
     */
    private String[] genderOptions = null;
    private String[] vehicleTypeOptions = null;
    private String[] colourOptions = null;

    /**
     * saveName, saveMobile, saveEmail, saveNationality, saveIdType, saveIdNo and saveCarPlateNo
     * are written when Save is clicked. saveGender, saveVehicleType and saveVehicleColour are
     * written by the spinner listeners. The Save handler blanks the vehicle pair when their
     * spinners sit on the placeholder.
     */
    private String saveName;
    private String saveMobile;
    private String saveEmail;
    private String saveGender;
    private String saveNationality;
    private String saveIdType;
    private String saveIdNo;
    private String saveVehicleType;
    private String saveCarPlateNo;
    private String saveVehicleColour;

    /**
     * Absolute path of a newly chosen picture, uploaded as photo1. An empty string means nothing
     * is uploaded, and the Save handler resets it to empty unless photoTaken is set.
     */
    private String photoPath = "";
    /**
     * Set by onActivityResult for any RESULT_OK, even when decoding the picture failed, and never
     * cleared afterwards.
     */
    private boolean photoTaken = false;
    /**
     * yyyyMMddHHmmss text set by takePhoto. The camera file is named img_<timestamp>.jpg, and both
     * openImageSource and onActivityResult rebuild that same name. Because of this, takePhoto must
     * have run before either of them handles a camera shot.
     */
    private String photoTimestamp = "";
    /**
     * Holds the scaled bitmap only for camera results; the gallery branch updates the ImageView
     * but not this field.
     */
    private Bitmap visitorPhoto;

    private ProgressBar progressBar;
    private ImageButton backButton;

    /**
     * One instance for the fragment's whole life. Every EditMyFavouriteListTask fills it in
     * doInBackground rather than creating its own.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * Written on the task's background thread and read in onPostExecute. requestSucceeded starts
     * as null, and onPostExecute treats null the same as false.
     */
    HashMap<String, Object> responseMap;
    Boolean requestSucceeded;

    /**
     * Kept as a field so the button listeners created after show() can dismiss the same dialog.
     */
    private AlertDialog confirmDialog;

    private SessionManager sessionManager;

    /**
     * Preference file whose keys are permission names. A true value means this fragment has
     * already requested that permission once. takePhoto and pickFromGallery use it to tell a first
     * request apart from an earlier denial with no rationale.
     */
    private SharedPreferences permissionPrefs;

    /**
     * Set just before launching the app-settings screen from takePhoto. onResume reopens the
     * camera while it is true and camera permission is granted, and only the request-101 branch of
     * onActivityResult clears it.
     */
    private boolean openedAppSettings = false;

    /**
     * The code refers to these by index: 0 is camera and 1 is storage.
     * requestPermissions(cameraStoragePermissions, 100) asks for both, in this order.
     */
    String cameraStoragePermissions[] = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Turns a picker Uri into a file path, or returns null. Document Uris are first rewritten:
     * primary external storage returns a path straight away, downloads become a public_downloads
     * content Uri, and media becomes the MediaStore collection plus an _id selection. Any
     * remaining content Uri is then queried for the DATA column, and a file Uri gives its path.
     */
    @SuppressLint("NewApi")
    public static String getFilePath(Context context, Uri uri) {

        // Stay null except in the media-document branch, so the query below is unfiltered for
        // every other Uri.
        String selection = null;
        String[] selectionArgs = null;
        // Uri is different in versions after KITKAT (Android 4.4), we need to
        // deal with different Uris.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context.getApplicationContext(), uri)) {
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // Document ids here take the form volume:relative-path. For example,
                // "primary:DCIM/a.jpg" splits into "primary" and "DCIM/a.jpg" and returns the
                // external storage directory plus "/DCIM/a.jpg". Volumes other than primary fall
                // through to the resolver query, where uri is still the document Uri.
                final String[] split = docId.split(":");
                // Other volumes fall through to the resolver query below.
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if (isDownloadsDocument(uri)) {
                final String id = DocumentsContract.getDocumentId(uri);
                // Long.valueOf needs a numeric document id; any other id throws
                // NumberFormatException, which is not caught here because it happens before the
                // try block.
                uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
            } else if (isMediaDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // For a media id like "image:42", type is "image" and the query below selects _id
                // = 42 from the images collection. For a type other than image, video or audio,
                // uri stays the document Uri but still gets the _id selection.
                final String[] split = docId.split(":");
                final String type = split[0];
                if ("image".equals(type)) {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                selection = "_id=?";
                selectionArgs = new String[]{
                        split[1]
                };
            }
        }
        // Only the first row's DATA value is returned. An empty cursor falls past the if and ends
        // at the final return null.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {
                    MediaStore.Images.Media.DATA
            };
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver()
                        .query(uri, projection, selection, selectionArgs, null);
                // If the resolver returns null, this line throws. The empty catch swallows that
                // and any other query error, so the method returns null.
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
            } finally {
                // Runs on every path, including the early return from inside the try.
                if (cursor != null) cursor.close();
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            // Non-document file Uris already carry a filesystem path.
            return uri.getPath();
        }
        // Reached for other schemes, empty results and swallowed query errors; callers must handle
        // null, as onActivityResult does by turning it into "".
        return null;
    }

    /**
     * Appends AllCaps to the filters the field already has instead of replacing them, so filters
     * set in the layout, such as a length limit, stay in force. With one existing filter the new
     * array has two entries, AllCaps last.
     */
    private void applyAllCapsFilter(EditText editText) {
        InputFilter[] currentFilters = editText.getFilters();
        InputFilter[] newFilters = new InputFilter[currentFilters.length + 1];
        System.arraycopy(currentFilters, 0, newFilters, 0, currentFilters.length);
        newFilters[currentFilters.length] = new InputFilter.AllCaps();
        editText.setFilters(newFilters);
    }

    public static boolean isDownloadsDocument(Uri uri) {
        // These three authority checks choose the branch in getFilePath; Uris from any other
        // provider skip the document rewriting.
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * Binds every view and fills it from the visitor fields, so it must run after onCreate has
     * read the Bundle. Empty values are shown as "-". The Save handler turns "-" back into "" for
     * email and car plate only, and sends a mobile of "-" unchanged. The progress dialog shown
     * here is closed by a fixed 1000 ms timer, whether or not the photo download has finished.
     */
    private void initViews(View view) {

        nameEdit = (EditText) view.findViewById(R.id.edt_name);
        mobileEdit = (EditText) view.findViewById(R.id.edt_mobile);
        emailEdit = (EditText) view.findViewById(R.id.edt_email);
        nationalitySpinner = (SearchableSpinner) view.findViewById(R.id.spin_nationality);
        idTypeEdit = (EditText) view.findViewById(R.id.edt_id_type);
        idNoEdit = (EditText) view.findViewById(R.id.edt_id_no);
        carPlateEdit = (EditText) view.findViewById(R.id.edt_car_plate_no);
        applyAllCapsFilter(carPlateEdit);
        streetEdit = (EditText) view.findViewById(R.id.edt_street);
        unitNoEdit = (EditText) view.findViewById(R.id.edt_unit_no);
        neighbourhoodEdit = (EditText) view.findViewById(R.id.edt_neighbourhood_name);
        neighbourhoodInfoText = (TextView) view.findViewById(R.id.tv_neighbourhood_information);
        neighbourhoodLayout = (LinearLayout) view.findViewById(R.id.ll_neighbourhood);
        photoImage = (ImageView) view.findViewById(R.id.img_photo);
        cameraImage = (ImageView) view.findViewById(R.id.img_camera);
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        genderSpinner = (Spinner) view.findViewById(R.id.spin_gender);
        vehicleTypeSpinner = (Spinner) view.findViewById(R.id.spin_vehicle_type);
        vehicleColourSpinner = (Spinner) view.findViewById(R.id.spin_vehicle_colour);
        saveButton = (Button) view.findViewById(R.id.btn_save);
        scrollView = (ScrollView) view.findViewById(R.id.sv_favourite);
        progressBar = (ProgressBar) view.findViewById(R.id.pBar);
        countryCodePicker = (CountryCodePicker) view.findViewById(R.id.ccp);
        CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));

        // Only the name goes through decodeText; every other field is shown exactly as it came in
        // the Bundle.
        nameEdit.setText(CommonUtilities.decodeText(visitorName));

        // The comparison ignores case, so any casing of MYVISIT keeps the neighbourhood views
        // visible.
        if (!visitType.equalsIgnoreCase("MYVISIT")) {
            neighbourhoodInfoText.setVisibility(View.GONE);
            neighbourhoodLayout.setVisibility(View.GONE);
        }
        if (!visitorEmail.equalsIgnoreCase(null) && !visitorEmail.equalsIgnoreCase("")) {
            emailEdit.setText(visitorEmail);
        } else {
            emailEdit.setText("-"); // just to show "no email"
        }

        if (!visitorMobile.equalsIgnoreCase(null) && !visitorMobile.equalsIgnoreCase("")) {
            // Only numbers containing '+' are handed to the picker, through registerNumberEditText
            // and setFullNumber. Numbers without it are shown as stored, with the picker left at
            // its own default.
            if (visitorMobile.contains("+")) {
                countryCodePicker.registerNumberEditText(mobileEdit);
                mobileEdit.setText(visitorMobile);
                countryCodePicker.setFullNumber(mobileEdit.getText().toString());
            } else {
                mobileEdit.setText(visitorMobile);
            }
        } else {
            mobileEdit.setText("-");
        }

        // The ID fields are display-only as far as saving goes: the Save handler sends the
        // original visitorIdType and visitorIdNo, not the text in these fields.
        if (!visitorIdType.equalsIgnoreCase(null) && !visitorIdType.equalsIgnoreCase("")) {
            idTypeEdit.setText(visitorIdType);
        } else {
            idTypeEdit.setText("-"); // just to show "no IC"
        }

        if (!visitorIdNo.equalsIgnoreCase(null) && !visitorIdNo.equalsIgnoreCase("")) {
            idNoEdit.setText(visitorIdNo);
        } else {
            idNoEdit.setText("-"); // just to show "no IC"
        }

        if (!visitorCarPlateNo.equalsIgnoreCase(null) && !visitorCarPlateNo.equalsIgnoreCase("")) {
            carPlateEdit.setText(visitorCarPlateNo);
        } else {
            carPlateEdit.setText("-");
        }

        if (neighbourhoodName != null && !neighbourhoodName.equalsIgnoreCase("")) {
            neighbourhoodEdit.setText(neighbourhoodName);
        } else {
            neighbourhoodEdit.setText("-");
        }

        if (visitorStreet != null && !visitorStreet.equalsIgnoreCase("")) {
            streetEdit.setText(visitorStreet);
        } else {
            streetEdit.setText("-");
        }

        if (visitorUnitNo != null && !visitorUnitNo.equalsIgnoreCase("")) {
            unitNoEdit.setText(visitorUnitNo);
        } else {
            unitNoEdit.setText("-");
        }

        (new DownloadProfilePhoto(photoUrl, visitorGender, progressBar, photoImage, cameraImage, "visitor")).execute();
        // Each setup method reads the visitor fields to choose its first selection. The spinner
        // listeners then fill saveGender and the vehicle values from that selection before the
        // user touches anything.
        setupGenderSpinner();
        setupVehicleTypeSpinner();
        setupColourSpinner();
        setupNationalitySpinner();
        // The timer is a fixed delay tied to neither the spinners nor the download; if the
        // fragment leaves within one second, the dismiss still runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                CommonUtilities.dismissProgressDialog();
            }
        }, 1000);
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Pops the entry at toIndex and every entry above it (POP_BACK_STACK_INCLUSIVE). For example,
     * with stack [A, B, C] and toIndex 1, it removes B and C and leaves A. An empty stack does
     * nothing, but a toIndex at or beyond the entry count throws.
     */
    private void popBackStackTo(int toIndex) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry myImageEntry = fm.getBackStackEntryAt(toIndex);
            fm.popBackStack(myImageEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * 1 opens the camera into takePhoto's file, 2 opens the gallery. Results come back under the
     * same request codes. Any other number returns before popupShownFlag is set.
     */
    private void openImageSource(int number) {
        if (number == 1) {
            Intent takePicture = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            // Must produce the same img_<photoTimestamp>.jpg name as takePhoto, because the camera
            // result branch of onActivityResult looks for that exact file name.
            File photo = new File(Environment.getExternalStorageDirectory(), "img_" + photoTimestamp + ".jpg");
            // The authority must match a FileProvider declared for the app, and getUriForFile
            // throws IllegalArgumentException for a file outside that provider's configured paths.
            takePicture.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "com.ixririx.pruksa.provider", photo));
            startActivityForResult(takePicture, 1);
            CommonUtilities.keypadVisibleFlag = true;
        } else if (number == 2) {
            Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(pickPhoto, 2);
        } else {
            return;
        }
        CommonUtilities.popupShownFlag = true;
    }

    /**
     * Builds a two-button confirm dialog from a shared layout. Yes runs submitEdit and then
     * dismisses; No only dismisses. setCancelable(false) means back or an outside tap cannot close
     * it, so one of the two buttons must be pressed.
     */
    private void showConfirmEditDialog() {
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getActivity());
        View view = layoutInflaterAndroid.inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(view);
        alertDialogBuilder.setCancelable(false);

        LinearLayout root = (LinearLayout) view.findViewById(R.id.layout_root);
        Button btnNegative = (Button) view.findViewById(R.id.btn_negative);
        Button btnPositive = (Button) view.findViewById(R.id.btn_positive);
        TextView tvMessage = (TextView) view.findViewById(R.id.tv_msg);
        ImageView imgIcon = (ImageView) view.findViewById(R.id.img_icon);

        // The rounded drawables are applied only on Lollipop and above; older versions keep the
        // layout's own backgrounds.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            root.setBackgroundResource(R.drawable.common_dialog);
            btnPositive.setBackgroundResource(R.drawable.common_dialog_button_right);
            btnNegative.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        // A failed resource lookup is only logged, and the dialog is still created and shown with
        // whatever text was set before the failure.
        try {
            btnPositive.setText(getResources().getString(R.string.txt_action_yes));

            imgIcon.setImageResource(R.drawable.icon_alert);

            // The [visitor_name] placeholder is filled with the name from the Bundle, not with the
            // possibly edited text in nameEdit.
            tvMessage.setText(getResources().getString(R.string.txt_alert_edit_fav_msg).replace("[visitor_name]", visitorName));
        } catch (Exception e) {
            Log.e("FavouriteVisitorDetailEditFragment", "" + e.getMessage());
        }

        confirmDialog = alertDialogBuilder.create();
        confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // To show round corner
        confirmDialog.show();

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // submitEdit shows its own message dialog when the network or host check fails, so
                // this dialog closes even when no request is sent.
                submitEdit();
                confirmDialog.dismiss();
            }
        });

        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });
    }

    /**
     * Offers camera, gallery or cancel. The clicked item is found by comparing its text with the
     * same resource strings, so the three labels must stay distinct for the right action to run.
     */
    private void showPhotoSourceDialog() {
        final CharSequence[] items = {
                getResources().getString(R.string.txt_take_photo),
                getResources().getString(R.string.txt_choose_from_gallery),
                getResources().getString(R.string.txt_action_cancel)
        };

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

    @Override
    public void onResume() {
        super.onResume();

        // Only the camera permission is checked here, not storage. Because openedAppSettings is
        // not cleared in this method, every resume with the permission granted opens the camera
        // again until the request-101 result clears the flag.
        if (openedAppSettings) {
            if (ContextCompat.checkSelfPermission(getActivity(), cameraStoragePermissions[0]) == PackageManager.PERMISSION_GRANTED) {
                openImageSource(1);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews must come before setClickListeners, because the listeners attach to the views
        // that initViews binds.
        View view = inflater.inflate(R.layout.fragment_favourite_visitor_detail_edit, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        initViews(view);
        setClickListeners();
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The camera (1) and gallery (2) results are handled only on RESULT_OK. The settings
        // returns (101, 103) are checked only when the result is not RESULT_OK, and they re-check
        // the permission instead of trusting the result code.
        if (resultCode == Activity.RESULT_OK) {
            Bitmap bitmap;
            if (requestCode == 1) {
                // Scans the external storage root for img_<photoTimestamp>.jpg. If no file
                // matches, f stays the directory itself, decoding yields null, and the next steps
                // throw into the catch.
                File f = new File(Environment.getExternalStorageDirectory().toString());
                File[] files = f.listFiles();
                // listFiles returns null when the directory cannot be read, and the loop then runs
                // over an empty array instead.
                for (File temp : files != null ? files : new File[0]) {
                    if (temp.getName().equals("img_" + photoTimestamp + ".jpg")) {
                        f = temp;
                        break;
                    }
                }
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
                    bitmap = ExifUtils.rotateBitmap(f.getAbsolutePath(), bitmap);
                    // Scales each side to 20%, with the int cast truncating: a 4000x3000 photo
                    // becomes 800x600, and a width of 1001 becomes 200. A side under 5 pixels
                    // becomes 0, which makes createScaledBitmap throw into the catch.
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.2), (int) (bitmap.getHeight() * 0.2), true);

                    photoImage.setImageBitmap(bitmap);
                    visitorPhoto = bitmap;
                    Log.d("FavouriteVisitorDetailEditFragment", "visitorPhoto " + visitorPhoto);

                    // Assigned only after decoding and scaling succeed, so a failed camera result
                    // leaves photoPath as it was before.
                    photoPath = f.getAbsolutePath();

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (requestCode == 2) {
                try {
                    Uri selectedImage = data.getData();
                    // Assigned before decoding, so photoPath holds the resolved gallery path even
                    // when decoding or scaling later throws. A null result becomes "", which the
                    // upload then skips.
                    photoPath = getFilePath(getActivity(), selectedImage);
                    if (photoPath == null) photoPath = "";

                    bitmap = BitmapFactory.decodeFile(photoPath);
                    bitmap = ExifUtils.rotateBitmap(photoPath, bitmap);
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.2), (int) (bitmap.getHeight() * 0.2), true);

                    photoImage.setImageBitmap(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Set for every RESULT_OK, whatever the request code and whether decoding succeeded.
            // It is what lets the Save handler keep photoPath.
            photoTaken = true;

        } else if (requestCode == 101) {
            // Return from the app-settings screen opened by takePhoto. Only the camera permission
            // is rechecked before opening the camera.
            openedAppSettings = false;
            if (ContextCompat.checkSelfPermission(getActivity(), cameraStoragePermissions[0]) == PackageManager.PERMISSION_GRANTED) {
                openImageSource(1);
            }
        } else if (requestCode == 103) {
            // Return from the settings screen opened by pickFromGallery; the gallery opens only if
            // storage is now granted.
            if (ContextCompat.checkSelfPermission(getActivity(), cameraStoragePermissions[1]) == PackageManager.PERMISSION_GRANTED) {
                openImageSource(2);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 100 is the camera request, which asks for camera and storage together. allowed
        // requires a non-empty result with every entry granted: [GRANTED, DENIED] gives false, and
        // so does an empty array from a cancelled request.
        if (requestCode == 100) {
            boolean allowed = grantResults.length > 0;
            for (int res : grantResults) {
                allowed = allowed && (res == PackageManager.PERMISSION_GRANTED);
            }

            if (allowed) {
                //user granted all permissions we can perform our task.
                openImageSource(1);

            } else {
                //we will give warning to user that they haven't granted permissions.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                    // Camera rationale comes first. ALLOW re-requests camera alone under code 100,
                    // so the next pass judges only that single result.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView textView = new TextView(getActivity());
                    textView.setText(getResources().getString(R.string.txt_allow_ineighbour_camera));
                    textView.setTextColor(getResources().getColor(R.color.common_text_color));
                    textView.setTypeface(null, Typeface.BOLD);
                    textView.setTextSize(18);
                    textView.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(textView);
                    builder.setMessage("This lets you use your camera inside of HomeGate");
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
                            Toast.makeText(getActivity(),"You denied camera access",Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();

                } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {//Show Information about why you need the permission
                    // Reached when camera needs no rationale but storage does. ALLOW re-requests
                    // both permissions under code 100.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView textView = new TextView(getActivity());
                    textView.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                    textView.setTextColor(getResources().getColor(R.color.common_text_color));
                    textView.setTypeface(null, Typeface.BOLD);
                    textView.setTextSize(18);
                    textView.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(textView);
                    builder.setMessage("This lets HomeGate store and access information like photos on your phone and its SD card.");
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                        }
                    });
                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(),"You denied storage access",Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                } else {
                    // Neither permission needs a rationale, which includes a denial with "don't
                    // ask again". Only a toast is shown, with no route to settings from this path.
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == 102) {
            // Code 102 is the gallery request and checks only the first result, which is storage
            // in every request made with this code.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //user granted all permissions we can perform our task.
                openImageSource(2);

            } else {
                //we will give warning to user that they haven't granted permissions.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    // ALLOW re-requests storage under the same code 102, so the result comes back
                    // through this same branch.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView textView = new TextView(getActivity());
                    textView.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                    textView.setTextColor(getResources().getColor(R.color.common_text_color));
                    textView.setTypeface(null, Typeface.BOLD);
                    textView.setTextSize(18);
                    textView.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(textView);
                    builder.setMessage("This lets HomeGate store and access information like photos on your phone and its SD card.");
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
                            Toast.makeText(getActivity(),"You denied storage access",Toast.LENGTH_SHORT).show();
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
     * The keyboard is hidden for whichever window the given view belongs to, so any view in this
     * fragment works as the argument.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().
                getSystemService(getActivity().INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * These start as "" but are overwritten in onCreate. Bundle.getString returns null for a
     * missing key, so keys read without a containsKey guard become null when absent. The guarded
     * ones, such as idType, street and photo, keep "".
     */
    private String visitorName="";
    private String visitorIdNo="";
    private String visitorIdType="";
    private String visitorMobile="";
    private String visitorEmail="";
    private String visitorCarPlateNo="";
    private String visitorVehicleType="";
    private String visitorVehicleColour="";
    private String visitorNationality="";
    private String visitorGender="";
    private String photoUrl="";
    private String favouriteId="";
    private String visitType="";
    private String visitorStreet="";
    private String visitorUnitNo="";
    private String unusedText="";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Private preference file read by takePhoto and pickFromGallery to remember which
        // permissions were already requested.
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();

        // get user data from session
        HashMap<String, String> user = sessionManager.getUserDetails();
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
        userPhoto = user.get("userphoto");
        userAccountsInfo = user.get("useraccountsinfo");
        userAccountCount = user.get("useraccountcount");
        unitNumber = user.get("unitno");
        unitId = user.get("unitid");

        // getArguments must not be null here, because every following read calls b directly.
        Bundle b = getArguments();

        favouriteId = b.getString("favId");
        visitType = b.getString("visitType");
        visitorName = b.getString("name");
        visitorEmail = b.getString("email");
        visitorMobile = b.getString("mobile");
        // The containsKey guards keep the "" defaults, which initViews then shows as "-"
        // placeholders.
        if (b.containsKey("idType"))
            visitorIdType = b.getString("idType");
        if (b.containsKey("idNo"))
            visitorIdNo = b.getString("idNo");
        visitorNationality = b.getString("nationality");
        visitorGender = b.getString("gender");
        visitorCarPlateNo = b.getString("carPlateNo");
        visitorVehicleType = b.getString("type");
        visitorVehicleColour = b.getString("colour");
        if (b.containsKey("neighbourhoodName"))
            neighbourhoodName = b.getString("neighbourhoodName");
        if (b.containsKey("street"))
            visitorStreet = b.getString("street");
        if (b.containsKey("unitNo"))
            visitorUnitNo = b.getString("unitNo");
        if (b.containsKey("photo"))
            photoUrl = b.getString("photo");

        Log.d("FavouriteVisitorDetailEditFragment", "bundle: " + b);
    }

    /**
     * Sends the edit request off the UI thread. Every value is copied into final fields when the
     * task is built, so later edits to the fragment's save* fields or photoPath do not change a
     * request already in flight.
     */
    private class EditMyFavouriteListTask extends AsyncTask<Void, Void, Void> {

        /**
         * Each task creates its own WebService.
         */
        WebService webService = new WebService();

        private final String action;
        private final String token;
        private final String favouriteId;
        private final String name;
        private final String mobile;
        private final String email;
        private final String gender;
        private final String nationality;
        private final String identityType;
        private final String identityNo;
        private final String vehicleType;
        private final String vehicleNo;
        private final String vehicleColour;
        private final String photoPath;

        EditMyFavouriteListTask(String action, String token, String favouriteId, String name, String mobile, String email, String gender, String nationality, String identityType, String identityNo, String vehicleType, String vehicleNo, String vehicleColour, String photoPath) {

            this.action = action;
            this.token = token;
            this.favouriteId = favouriteId;
            this.name = name;
            this.mobile = mobile;
            this.email = email;
            this.gender = gender;
            this.nationality = nationality;
            this.identityType = identityType;
            this.identityNo = identityNo;
            this.vehicleType = vehicleType;
            this.vehicleNo = vehicleNo;
            this.vehicleColour = vehicleColour;
            this.photoPath = photoPath;

        }

        /**
         * Runs on the UI thread before doInBackground; onPostExecute dismisses the dialog shown
         * here.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {

            // These keys and values go into the fragment's shared requestParams, not into a map
            // owned by the task.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iFavouriteId", favouriteId);
            requestParams.put("sName",name);
            requestParams.put("sMobile", mobile);
            requestParams.put("sEmail", email);
            requestParams.put("sGender", gender);
            requestParams.put("sNationality", nationality);
            requestParams.put("sIdentityType", identityType);
            requestParams.put("sIdentityNo", identityNo);
            requestParams.put("sVehicleType", vehicleType);
            requestParams.put("sVehicleNo", vehicleNo);
            requestParams.put("sVehicleColor", vehicleColour);
            requestParams.put("sRequestType", "POST");

            // The photo is attached only when a path was kept. If the file is missing, the
            // FileNotFoundException is logged and the request goes out without photo1.
            if(!photoPath.equals("")){
                try {
                    Log.d("FavouriteVisitorDetailEditFragment", "photo1:"+photoPath);
                    requestParams.put("photo1", new File(photoPath));
                }
                catch(FileNotFoundException e)
                {
                    e.printStackTrace();
                }
            }

            // A blocking call, which is why it runs in doInBackground.
            responseMap = webService.sendRequest(requestParams);

            // Needs a non-null success entry in the response. parseBoolean is true only for "true"
            // in any case, so "1" or "yes" counts as failure.
            requestSucceeded = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The screen returns to the detail view only when the server reports success.
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();

            // Boolean.TRUE.equals treats a null requestSucceeded as failure, so the form stays
            // open with a toast.
            if (!Boolean.TRUE.equals(requestSucceeded)) {
                Toast.makeText(getActivity(), "Unable to save changes", Toast.LENGTH_SHORT).show();
                return;
            }

            // Removes back-stack entry 1 and everything above it, then pushes a new detail
            // fragment. That fragment gets the outer class's favouriteId, qualified with
            // FavouriteVisitorDetailEditFragment.this because the task has its own favouriteId
            // field.
            popBackStackTo(1);
            Fragment fragment = new FavouriteVisitorDetailFragment();
            Bundle b = new Bundle();
            b.putString("favId", FavouriteVisitorDetailEditFragment.this.favouriteId);
            b.putString("FRAGMENT_FROM", "FavouriteVisitorDetailEditFragment");
            fragment.setArguments(b);

            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.frame_container, fragment);
            // Registered under this name, so the new detail screen can be popped with back like
            // any other entry.
            ft.addToBackStack("FavouriteVisitorDetailEditFragment");
            ft.commit();
        }
    }

    /**
     * Checks the network first and then whether the host is reachable, and starts the task only
     * when both pass. On either failure it dismisses any open progress dialog and shows the
     * matching message instead.
     */
    public void submitEdit(){
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                EditMyFavouriteListTask editMyFavouriteListTask = new EditMyFavouriteListTask(
                        actionName, token, favouriteId, saveName, saveMobile, saveEmail, saveGender, saveNationality, saveIdType, saveIdNo, saveVehicleType, saveCarPlateNo, saveVehicleColour, photoPath
                );
                editMyFavouriteListTask.execute();
                CommonUtilities.loggedOutFlag = false;
            }else {
                CommonUtilities.dismissProgressDialog();
                String errorMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
            }
        }else {
            CommonUtilities.dismissProgressDialog();
            String errorMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
        }
    }

    public void setClickListeners() {

        photoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoSourceDialog();
            }
        });

        // Returning false lets the ScrollView still handle the touch and scroll. The keyboard is
        // hidden only when the scroll view itself has focus.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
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
                ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
                // Pops only the top entry, returning to whatever screen opened this form.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Gathers the form into the save* fields, turns placeholders back into empty values, and
        // checks that the name is filled in. Only a valid form opens the confirm dialog, which is
        // what actually sends the request.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);

                View focusView = null;
                boolean cancel = false;

                nameEdit.setError(null);
                saveName = nameEdit.getText().toString();
                saveMobile = mobileEdit.getText().toString();
                saveEmail = emailEdit.getText().toString();
                // Position 0 holds the visitor's current nationality, or "Malaysian" when none was
                // given. The dropdown hides that row, but the spinner still starts on it.
                saveNationality = nationalitySpinner.getSelectedItem().toString();
                // The ID type and number are always sent as they arrived in the Bundle; edits in
                // those two fields are ignored.
                saveIdType = visitorIdType;
                saveIdNo = visitorIdNo;
                saveCarPlateNo = carPlateEdit.getText().toString();

                Log.d("FavouriteVisitorDetailEditFragment","save_mobile: "+saveMobile);

                // Prefixes the picker's code unless the field is empty or the "-" placeholder,
                // both of which are sent as they are. For example, "+44" and "7000" give
                // "+447000". If the picker throws, the number is sent without a prefix.
                if(!saveMobile.equalsIgnoreCase("") && !saveMobile.equalsIgnoreCase("-")){
                    try {
                        String fica = countryCodePicker.getSelectedCountryCodeWithPlus();
                        saveMobile = fica + saveMobile;
                    } catch (Exception e) {
                        Log.e("FavouriteVisitorDetailEditFragment", "Error :" + e.getMessage());
                    }
                }

                Log.d("FavouriteVisitorDetailEditFragment","2save_mobile: "+saveMobile);

                // Keeps a chosen photo's path only after a successful camera or gallery result;
                // otherwise nothing is uploaded.
                if(!photoTaken){
                    photoPath = "";
                }
                Log.d("FavouriteVisitorDetailEditFragment","savephoto: "+photoPath);

                if(saveEmail.equalsIgnoreCase("-")){
                    saveEmail = "";
                }

                if(saveCarPlateNo.equalsIgnoreCase("-")){
                    saveCarPlateNo = "";
                }

                Log.d("FavouriteVisitorDetailEditFragment","savevehicletype: "+saveVehicleType+" savevehiclecolor: "+saveVehicleColour);
                Log.d("FavouriteVisitorDetailEditFragment","vehicletype position: "+vehicleTypeSpinner.getSelectedItemPosition()+" vehiclecolor position: "+vehicleColourSpinner.getSelectedItemPosition());

                // Position 0 is the "select" placeholder, so a vehicle type or colour the user
                // never chose is sent as empty.
                if(vehicleTypeSpinner.getSelectedItemPosition() == 0){
                    saveVehicleType = "";
                }

                if(vehicleColourSpinner.getSelectedItemPosition() == 0){
                    saveVehicleColour = "";
                }



                // Check for a valid name.
                if (TextUtils.isEmpty(saveName)) {
                    nameEdit.setError(getString(R.string.error_field_required));
                    focusView = nameEdit;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; focus the form field with the error.
                    focusView.requestFocus();
                } else {
                    // Ask for confirmation before saving the changes.
                    showConfirmEditDialog();
                }
            }



        });

    }


    /**
     * Builds the camera file name and intent, then checks permissions. If both are granted, it
     * opens the camera. If any is missing, it shows a rationale, makes a first request, or shows a
     * settings dialog, depending on shouldShowRequestPermissionRationale and the asked-before flag
     * in permissionPrefs.
     */
    public void takePhoto() {

        Intent takePicture = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        // Locale.ENGLISH keeps the timestamp in ASCII digits, so the file name rebuilt later
        // matches exactly.
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        Long timeNow = Calendar.getInstance().getTimeInMillis();
        photoTimestamp = sdfDate.format(timeNow);
        Log.d("FavouriteVisitorDetailEditFragment", "photoTime : " + photoTimestamp);

        // The intent and file name are prepared on every call, but the intent is only started in
        // the already-granted branch. Otherwise openImageSource(1) rebuilds it after the grant,
        // reusing this photoTimestamp.
        File photo = new File(Environment.getExternalStorageDirectory(), "img_" + photoTimestamp + ".jpg");
        takePicture.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "com.ixririx.pruksa.provider", photo));

        // Either permission missing is enough to enter the request flow; the camera opens here
        // only when both are granted.
        if (ContextCompat.checkSelfPermission(getActivity(), cameraStoragePermissions[0]) !=
                PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getActivity(), cameraStoragePermissions[1]) !=
                PackageManager.PERMISSION_GRANTED) {

            // At least one permission needs a rationale. The message chosen below follows which
            // one needs none, and every ALLOW button asks for both permissions under code 100.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), cameraStoragePermissions[0])
                    || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), cameraStoragePermissions[1])) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView textView = new TextView(getActivity());
                textView.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                textView.setTextColor(getResources().getColor(R.color.common_text_color));
                textView.setTypeface(null, Typeface.BOLD);
                textView.setTextSize(18);
                textView.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(textView);

                // Camera needs no rationale here, so storage must be the one needing it, and only
                // the storage text is shown.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), cameraStoragePermissions[0])) {
                    // Show information about why you need the permission
                    builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets HomeGate storage and access information like photos on your phone and its SD card."));
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();

                            requestPermissions(cameraStoragePermissions, 100);

                        }
                    });
                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(),"You denied storage access",Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();

                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), cameraStoragePermissions[1])) {
                    // Show information about why you need the permission
                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of HomeGate<br/>"));
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(cameraStoragePermissions, 100);
                        }
                    });
                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(),"You denied camera access",Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();

                } else {
                    // Show information about why you need the permission
                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of HomeGate<br/><b>Storage</b><br/>This lets HomeGate storage and access information like photos on your phone and its SD card."));
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(cameraStoragePermissions, 100);
                        }
                    });
                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(),"You denied camera and storage access",Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                }

            } else if (!permissionPrefs.getBoolean(cameraStoragePermissions[0], false)) {
                //just request the permission
                requestPermissions(cameraStoragePermissions, 100);
            } else {
                //user has denied the permission previously and checked "Never ask again"
                //You can either inform them that they have to allow the permission to perform the task
                //Or you can open a dialog that will guide them to app settings to enable permission
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Reached when no rationale is needed yet the camera was requested before, which
                // this code treats as a permanent denial. It offers the app-settings screen
                // instead of a request.
                TextView textView = new TextView(getActivity());
                textView.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                textView.setTextColor(getResources().getColor(R.color.common_text_color));
                textView.setTypeface(null, Typeface.BOLD);
                textView.setTextSize(18);
                textView.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(textView);
                builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of HomeGate<br/><b>Storage</b><br/>This lets HomeGate storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));
                builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                        // Must be set before leaving. onResume then opens the camera on return if
                        // the camera permission was granted.
                        openedAppSettings = true;
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        // Its result is handled in onActivityResult under request code 101.
                        startActivityForResult(intent, 101);

                        Toast.makeText(getActivity(),"Go to Permissions to Grant Camera and Storage",Toast.LENGTH_SHORT).show();
                    }
                });
                builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(),"You denied camera access",Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();

            }

            // Remember that the camera permission has been asked for
            SharedPreferences.Editor editor = permissionPrefs.edit();
            // Written in every denied branch right after the dialog or request starts, before the
            // user answers. So the first visit makes a plain request, and a later visit with no
            // rationale goes to the settings dialog.
            editor.putBoolean(cameraStoragePermissions[0], true);
            editor.commit();

        } else {
            //You already have the permission, just go ahead.
            startActivityForResult(takePicture, 1);
            // Both permissions are already granted, so the camera opens straight away with the
            // intent built above.
            CommonUtilities.keypadVisibleFlag = true;
            CommonUtilities.popupShownFlag = true;
        }

    }


    /**
     * Gallery counterpart of takePhoto, needing only storage: it uses request code 102 for
     * requests and 103 for the settings screen. It does not set openedAppSettings, so the gallery
     * is retried only from onActivityResult.
     */
    public void pickFromGallery() {
        Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);


        if (ContextCompat.checkSelfPermission(getActivity(), cameraStoragePermissions[1]) !=
                PackageManager.PERMISSION_GRANTED) {

            // ALLOW here re-requests storage under 102, which sends the result through the 102
            // branch of onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), cameraStoragePermissions[1])) {
                //Show information about why you need the permission
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView textView = new TextView(getActivity());
                textView.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                textView.setTextColor(getResources().getColor(R.color.common_text_color));
                textView.setTypeface(null, Typeface.BOLD);
                textView.setTextSize(18);
                textView.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(textView);
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets HomeGate storage and access information like photos on your phone and its SD card."));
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
                        Toast.makeText(getActivity(),"You denied storage access",Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();

            }else if (!permissionPrefs.getBoolean(cameraStoragePermissions[1], false)) {
                //just request the permission
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
            } else {
                //user has denied the permission previously and checked "Never ask again"
                //You can either inform them that they have to allow the permission to perform the task
                //Or you can open a dialog that will guide them to app settings to enable permission
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Same asked-before test as takePhoto, but keyed on the storage permission name.
                TextView textView = new TextView(getActivity());
                textView.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                textView.setTextColor(getResources().getColor(R.color.common_text_color));
                textView.setTypeface(null, Typeface.BOLD);
                textView.setTextSize(18);
                textView.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(textView);
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets HomeGate storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));
                builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        // The settings return goes to the 103 branch of onActivityResult, which
                        // opens the gallery if storage is now granted.
                        startActivityForResult(intent, 103);

                        Toast.makeText(getActivity(),"Go to Permissions to Grant Storage",Toast.LENGTH_SHORT).show();
                    }
                });
                builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(),"You denied storage access",Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            }

            // Marks storage as asked once, which sends the next visit without a rationale into the
            // settings dialog.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(cameraStoragePermissions[1], true);
            editor.commit();

        } else {
            //You already have the permission, just go ahead.
            startActivityForResult(pickPhoto, 2);
            // Storage is already granted, so the gallery opens with the intent built at the top.
            CommonUtilities.popupShownFlag = true;
        }
    }

    /**
     * Fills the nationality list. Position 0 is the visitor's current nationality, or "Malaysian"
     * by default. Each country follows, using its nationality name or, if that is blank, its code,
     * and duplicates are then removed.
     */
    public void setupNationalitySpinner(){

        DatabaseHandler db = new DatabaseHandler(getActivity());
        List<Country> nationalityList = db.getAllCountries();
        List<String> list = new ArrayList<String>();
        // For example, if the visitor is "Thai" and a country also has "Thai", the later copy is
        // removed, so the current value appears only once, at position 0.
        String fiststring = "Malaysian";
        if(!visitorNationality.equalsIgnoreCase("") && !visitorNationality.isEmpty()){
            fiststring = visitorNationality;
            list.add(fiststring);
        } else
            list.add(fiststring);

        for (Country nationality : nationalityList) {
            String nationalityName = nationality.getNationality();
            String countryCode = nationality.getCode();
            // A country whose nationality is blank after trimming is listed by its code, so no
            // blank rows appear.
            if (nationalityName.trim().equals(""))
                list.add(countryCode);
            else
                list.add(nationalityName);
        }

        // Remove duplicate entries, keeping the first occurrence
        for(int i=0;i<list.size();i++){
            // Stepping j back after remove makes the element that shifted into slot j get compared
            // too; otherwise two duplicates in a row would leave one behind.
            for(int j=i+1;j<list.size();j++){
                if(list.get(i).equals(list.get(j))){
                    list.remove(j);
                    j--;
                }
            }
        }

        nationalitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected view can be null, for example while the spinner is being restored,
                // hence the null check before resizing.
                TextView selectedText = (TextView) view;
                float fontSize = FavouriteVisitorDetailEditFragment.this.getResources().
                        getDimension(R.dimen.common_font_size);
                if(selectedText != null)
                    selectedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Hides position 0 in the dropdown with a zero-height GONE view, so the current value
        // cannot be picked from the list while the closed spinner still shows it. convertView is
        // ignored and null is passed down, so that hidden view is never reused for a real row.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, list) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                View mView;

                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    mView = tv;
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                } else {
                    mView = super.getDropDownView(position, null, parent);
                }

                // Called on every row build, and turns the dropdown list's scrollbar off.
                parent.setVerticalScrollBarEnabled(false);

                return mView;
            }
        };

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        nationalitySpinner.setAdapter(dataAdapter);
        // setTitle gives the searchable picker the nationality label as its title.
        nationalitySpinner.setTitle(getResources().getString(R.string.txt_nationality));

    }

    /**
     * Two fixed options map positions to codes: 0 is "M" and 1 is "F". Because a spinner reports
     * its first selection, saveGender gets a value without any user action.
     */
    public void setupGenderSpinner() {

        genderOptions = new String[2];
        genderOptions[0] = getString(R.string.txt_male);
        genderOptions[1] = getString(R.string.txt_female);

        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                TextView selectedText = (TextView) view;
                float fontSize = FavouriteVisitorDetailEditFragment.this.getResources().
                        getDimension(R.dimen.common_font_size);
                if(selectedText != null)
                    selectedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

                // No other position can occur with two options; the final return just leaves
                // saveGender unchanged.
                if (position == 0)
                    saveGender = "M";
                else if (position == 1)
                    saveGender = "F";
                else return;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(
                getActivity(), android.R.layout.simple_spinner_item, genderOptions) {

        };

        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(genderAdapter);

        // A gender that is neither M nor F, in any case, leaves the spinner at position 0, so it
        // is saved as "M".
        if (visitorGender.equalsIgnoreCase("M")) {
            genderSpinner.setSelection(0);

        } else if (visitorGender.equalsIgnoreCase("F")) {
            genderSpinner.setSelection(1);

        }
    }

    /**
     * Fourteen entries: position 0 is a placeholder and positions 1 to 13 are colours. The
     * listener maps each position to a fixed upper-case English code, whatever the localized label
     * says.
     */
    public void setupColourSpinner() {

        colourOptions = new String[14];
        colourOptions[0] = getResources().getString(R.string.txt_please_select);
        colourOptions[1] = getResources().getString(R.string.txt_black);
        colourOptions[2] = getResources().getString(R.string.txt_blue);
        colourOptions[3] = getResources().getString(R.string.txt_brown);
        colourOptions[4] = getResources().getString(R.string.txt_gold);
        colourOptions[5] = getResources().getString(R.string.txt_green);
        colourOptions[6] = getResources().getString(R.string.txt_grey);
        colourOptions[7] = getResources().getString(R.string.txt_orange);
        colourOptions[8] = getResources().getString(R.string.txt_pink);
        colourOptions[9] = getResources().getString(R.string.txt_purple);
        colourOptions[10] = getResources().getString(R.string.txt_red);
        colourOptions[11] = getResources().getString(R.string.txt_silver);
        colourOptions[12] = getResources().getString(R.string.txt_white);
        colourOptions[13] = getResources().getString(R.string.txt_yellow);

        vehicleColourSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 makes the listener return without changing saveVehicleColour; the
                // Save handler then blanks it because the position is 0.
                if (position == 1)
                    saveVehicleColour = "BLACK";
                else if (position == 2)
                    saveVehicleColour = "BLUE";
                else if (position == 3)
                    saveVehicleColour = "BROWN";
                else if (position == 4)
                    saveVehicleColour = "GOLD";
                else if (position == 5)
                    saveVehicleColour = "GREEN";
                else if (position == 6)
                    saveVehicleColour = "GREY";
                else if (position == 7)
                    saveVehicleColour = "ORANGE";
                else if (position == 8)
                    saveVehicleColour = "PINK";
                else if (position == 9)
                    saveVehicleColour = "PURPLE";
                else if (position == 10)
                    saveVehicleColour = "RED";
                else if (position == 11)
                    saveVehicleColour = "SILVER";
                else if (position == 12)
                    saveVehicleColour = "WHITE";
                else if (position == 13)
                    saveVehicleColour = "YELLOW";
                else return;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<String> colourAdapter = new ArrayAdapter<String>(
                getActivity(), R.layout.spinner_with_front_change, colourOptions) {
            // Same hidden-first-row approach as the nationality spinner, so the placeholder shows
            // only while nothing is chosen.
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                View mView;

                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    mView = tv;
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                } else {
                    mView = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };

        colourAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vehicleColourSpinner.setAdapter(colourAdapter);

        // The stored colour is compared, ignoring case, with the localized labels, not with the
        // codes. With no match the spinner stays on the placeholder and the colour is saved as
        // empty.
        for (int x = 0; x < colourOptions.length; x++) {

            if (colourOptions[x].equalsIgnoreCase(visitorVehicleColour))
                vehicleColourSpinner.setSelection(x);
        }

    }

    /**
     * Five entries: position 0 is a placeholder and positions 1 to 4 map to CAR, LORRY, MOTORCYCLE
     * and VAN. It uses the same hidden-placeholder adapter and label-matching preselection as the
     * colour spinner.
     */
    public void setupVehicleTypeSpinner() {

        vehicleTypeOptions = new String[5];
        vehicleTypeOptions[0] = getResources().getString(R.string.txt_select_type);
        vehicleTypeOptions[1] = getResources().getString(R.string.txt_car);
        vehicleTypeOptions[2] = getResources().getString(R.string.txt_lorry);
        vehicleTypeOptions[3] = getResources().getString(R.string.txt_motorcycle);
        vehicleTypeOptions[4] = getResources().getString(R.string.txt_van);

        vehicleTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 leaves saveVehicleType unchanged; the Save handler clears it because
                // the position is 0.
                if (position == 1)
                    saveVehicleType = "CAR";
                else if (position == 2)
                    saveVehicleType = "LORRY";
                else if (position == 3)
                    saveVehicleType = "MOTORCYCLE";
                else if (position == 4)
                    saveVehicleType = "VAN";
                else return;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(
                getActivity(), R.layout.spinner_with_front_change, vehicleTypeOptions) {
            // Position 0 becomes an invisible zero-height row, so "select type" can be shown but
            // not picked again.
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView;

                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    mView = tv;
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                } else {
                    mView = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };

        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vehicleTypeSpinner.setAdapter(typeAdapter);

        // Selects the first label equal to the stored type ignoring case, and otherwise leaves the
        // placeholder, which saves an empty type.
        for (int x = 0; x < vehicleTypeOptions.length; x++) {

            if (vehicleTypeOptions[x].equalsIgnoreCase(visitorVehicleType))
                vehicleTypeSpinner.setSelection(x);
        }

    }

}
