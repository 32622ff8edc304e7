/*
 * Collects a new favourite visitor's name, mobile number with country code, email, licence and
 * plate numbers, gender, nationality and an optional photo, posts them to a web service, and then
 * shows a result dialog that closes the host activity. onCreate reads the session token and
 * optional prefill arguments, and onCreateView builds the views, spinners and listeners. The save
 * button runs submitForm, which starts AddMyNewFavouriteVisitorTask. A photo goes through a source
 * dialog, then permission checks and callbacks keyed by request codes 100 to 103, and then
 * onActivityResult codes 1 (camera) and 2 (gallery), which set the photoPath and photoSelected
 * that the task reads later. The permissionStatus preferences record whether a permission was
 * already asked for, which decides between a system prompt and a dialog that opens app settings.
 */
package com.ixririx.pruksa.fragment.Residence;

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
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
 * Form state lives in fields shared by the click handlers, the permission and activity-result
 * callbacks and the inner upload task. Everything runs on the main thread except doInBackground,
 * which reads requestParams, photoSelected and photoPath.
 */
public class FavouriteContactAddNewFragment extends Fragment {

    private ImageButton navigateBackButton;

    private LinearLayout actionBarLayout, topContainerLayout, bottomContainerLayout;

    private TextInputEditText nameEditText, mobileEditText, emailEditText, drivingLicenseEditText, carPlateEditText;

    private Spinner genderSpinner;

    private SearchableSpinner nationalitySpinner;

    private ImageView photoView, cameraIconView;

    private CountryCodePicker countryCodePicker;

    private Button saveButton;

    private AlertDialog dialog;

    private SessionManager sessionManager;

    /**
     * Preferences file named "permissionStatus", keyed by permission name. takePhotoWithPermission
     * and pickPhotoWithPermission set a key to true whenever their permission is not granted. A
     * true value then means the app has already asked once, so a later state with no rationale is
     * sent to the app settings screen instead of a system prompt.
     */
    private SharedPreferences permissionStatus;

    private TextInputLayout nameLayout, emailLayout;

    /**
     * Sent as the sAction parameter of the upload request.
     */
    private String actionName = "addMyNewFavouriteVisitor";

    /**
     * Filled by AddMyNewFavouriteVisitorTask.doInBackground and passed to WebService.sendRequest.
     * It is one instance for the fragment's lifetime, so a second save puts the same keys into it
     * again.
     */
    RequestParams requestParams = new RequestParams();

    /**
     * Fourteen-digit yyyyMMddHHmmss stamp that names the camera output file img_<stamp>.jpg.
     * onActivityResult rebuilds that name to find the file, so the value must not change between
     * starting the capture and receiving its result.
     */
    private String photoTimestamp;

    /**
     * Index 0 is the camera and index 1 is storage writing. The code refers to them by index
     * throughout, so the order matters, and the whole array is requested together under code 100.
     */
    String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Filled by setupGenderSpinner. Position 0 is male and 1 is female, which is the order
     * submitForm relies on when it maps the position to "M" or "F".
     */
    private String[] genderOptions = null;

    private String drivingLicenseNo;

    /**
     * Empty defaults let initViews test isEmpty without null checks. contactName and mobileNumber
     * may come from the arguments in onCreate and are overwritten from the form in submitForm.
     */
    private String token = "", contactName = "", gender = "", mobileNumber = "", email = "",
            nationality = "", carPlateNo = "", photoPath = "", fragmentFrom="";

    /**
     * photoSelected becomes true only after a camera or gallery image has been decoded and shown.
     * It controls whether photo1 is uploaded and stops a gender change from replacing the shown
     * photo. awaitingSettingsReturn is set when the camera permission dialog opens app settings
     * and is consumed in onResume.
     */
    private boolean photoSelected = false, awaitingSettingsReturn = false;

    /**
     * Appends AllCaps after the filters the field already has instead of replacing them, so limits
     * such as a length filter from the layout still apply. Example: one existing filter gives a
     * two-element array with AllCaps at index 1.
     */
    private void addAllCapsFilter(TextInputEditText textInputEditText) {
        InputFilter[] filters = textInputEditText.getFilters();
        InputFilter[] newFilters = new InputFilter[filters.length + 1];
        System.arraycopy(filters, 0, newFilters, 0, filters.length);
        newFilters[filters.length] = new InputFilter.AllCaps();
        textInputEditText.setFilters(newFilters);
    }

    /**
     * Binds the views, uppercases two hints, fills both spinners and prefills the name and mobile
     * number. It relies on onCreate having already read the arguments, which holds because
     * onCreate runs before onCreateView.
     */
    private void initViews(View view) {

        nameEditText = (TextInputEditText) view.findViewById(R.id.edt_name);

        mobileEditText = (TextInputEditText) view.findViewById(R.id.edt_mobile_no);

        emailEditText = (TextInputEditText) view.findViewById(R.id.edt_email);

        drivingLicenseEditText = (TextInputEditText) view.findViewById(R.id.edt_driving_license_no);

        carPlateEditText = (TextInputEditText) view.findViewById(R.id.edt_car_plate_no);

        addAllCapsFilter(carPlateEditText);

        addAllCapsFilter(drivingLicenseEditText);

        genderSpinner = (Spinner) view.findViewById(R.id.spin_gender);

        nationalitySpinner = (SearchableSpinner) view.findViewById(R.id.spin_nationality);

        photoView = (ImageView) view.findViewById(R.id.img_photo);

        cameraIconView = (ImageView) view.findViewById(R.id.camera_icon);

        saveButton = (Button) view.findViewById(R.id.btn_save);

        navigateBackButton = (ImageButton) view.findViewById(R.id.img_navigate_back);

        actionBarLayout = (LinearLayout) view.findViewById(R.id.ll_action_bar);

        topContainerLayout = (LinearLayout) view.findViewById(R.id.top_container);

        bottomContainerLayout = (LinearLayout) view.findViewById(R.id.bottom_container);

        countryCodePicker = (CountryCodePicker) view.findViewById(R.id.ccp);

        nameLayout = (TextInputLayout) view.findViewById(R.id.lyt_name);

        emailLayout = (TextInputLayout) view.findViewById(R.id.lyt_email);

        nameLayout.setHint(getResources().getString(R.string.txt_name).toUpperCase());

        emailLayout.setHint(getResources().getString(R.string.txt_email).toUpperCase());

        setupGenderSpinner();

        setupNationalitySpinner();

        // These values come from the arguments read in onCreate(). An empty value leaves the field
        // untouched.
        if (!contactName.isEmpty()) nameEditText.setText(contactName);

        // A prefilled number is handled in one of two ways, depending on whether it carries a plus
        // sign.
        if (!mobileNumber.isEmpty()) {

            // With a plus sign, the field is registered with the picker and the full text is then
            // passed to setFullNumber, so the picker gets the number only after the field holds
            // it.
            if (mobileNumber.contains("+")) {

                countryCodePicker.registerNumberEditText(mobileEditText);

                mobileEditText.setText(mobileNumber);

                countryCodePicker.setFullNumber(mobileEditText.getText().toString());

            } else {

                // Without a plus sign, the first character is dropped, so "0123456789" becomes
                // "123456789". A one-character number leaves the field empty.
                mobileEditText.setText(mobileNumber.substring(1));
            }
        }
    }

    /**
     * Starts the chosen photo source once its permission is already granted. Flag 1 opens the
     * camera with result code 1, flag 2 opens the gallery picker with code 2, and any other flag
     * returns before popupShownFlag is set. Callers are onResume, onActivityResult and
     * onRequestPermissionsResult.
     */
    private void launchPhotoSource(int flag) {

        switch (flag) {

            case 1:

                Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // A fresh stamp is made for each capture, which overwrites any stamp set earlier
                // by takePhotoWithPermission. The file is created at the root of external storage.
                photoTimestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(Calendar.getInstance().getTimeInMillis());
                File file = new File(Environment.getExternalStorageDirectory(), "img_" + photoTimestamp + ".jpg");
                // The file is handed to the camera app as a FileProvider content URI through
                // EXTRA_OUTPUT, so the camera app writes the full-size image there rather than
                // returning a thumbnail.
                Uri uriSavedImage = FileProvider.getUriForFile(getActivity(), "com.ixririx.pruksa.provider", file);
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage);
                startActivityForResult(takePhotoIntent, 1);

                // Only the camera branch sets keypadVisibleFlag, while both branches reach the
                // popupShownFlag assignment below.
                CommonUtilities.keypadVisibleFlag = true;
                break;
            case 2:
                Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(pickPhotoIntent, 2);
                break;
            default:
                return;

        }

        CommonUtilities.popupShownFlag = true;
    }

    /**
     * Flag 1 inflates the success layout and any other value inflates the failure layout. Both
     * messages replace the "[name]" placeholder with contactName. The dialog cannot be cancelled,
     * so OK is the only way out, and it reports RESULT_OK and finishes the activity for failure as
     * well as success.
     */
    private void showResultDialog(int flag) {

        View dialogView;

        if (flag == 1) dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_action_success, null);
        else dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_action_fail, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(dialogView);

        builder.setCancelable(false);

        Button okButton = (Button) dialogView.findViewById(R.id.btn_ok);

        TextView messageTextView = (TextView) dialogView.findViewById(R.id.tv_msg);

        LinearLayout layout_root = (LinearLayout) dialogView.findViewById(R.id.layout_root);

        // The rounded drawables are applied only from Lollipop on. Older versions keep the
        // backgrounds defined in the layouts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            layout_root.setBackgroundResource(R.drawable.common_dialog);

            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // contactName here is the value submitForm read from the field, not the prefilled
        // argument.
        final String message = (flag == 1) ? getResources().getString(R.string.txt_visitor_added_successfully).replace("[name]", contactName) :
                getResources().getString(R.string.txt_visitor_add_fail).replace("[name]", contactName);

        try {
            messageTextView.setText(message);

        } catch (Exception ex) {

            Log.e("FavouriteContactAddNewFragment", "" + ex.getMessage());
        }

        dialog = builder.create();

        // Makes the window frame transparent, so the root layout's own background is the visible
        // dialog shape.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        dialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                dialog.dismiss();
                
                // getActivity is called at click time, so it relies on the fragment still being
                // attached while the dialog is open.
                getActivity().setResult(Activity.RESULT_OK);

                getActivity().finish();
            }
        });
    }

    /**
     * Reads every field into the shared state, normalises the mobile number and gender, and checks
     * the one required field before starting the upload.
     */
    private void submitForm() {

        contactName = nameEditText.getText().toString();

        mobileNumber = mobileEditText.getText().toString();

        email = emailEditText.getText().toString();

        drivingLicenseNo  = drivingLicenseEditText.getText().toString();

        gender = drivingLicenseEditText.getText().toString();

        nationality = nationalitySpinner.getSelectedItem().toString();

        carPlateNo = carPlateEditText.getText().toString();

        // An empty number stays empty. Otherwise the selected code is prefixed, so a code of "+65"
        // and a typed "91234567" give "+6591234567".
        if (!TextUtils.isEmpty(mobileNumber))
            mobileNumber = countryCodePicker.getSelectedCountryCodeWithPlus() + mobileNumber;

        // Position 0 maps to "M" and every other position maps to "F". This replaces the gender
        // assignment made a few lines above.
        gender = genderSpinner.getSelectedItemPosition() == 0 ? "M" : "F";

        // Only the name is required. If it is empty, an error is shown on the field and no task
        // starts.
        if (contactName.isEmpty()) nameEditText.setError(getResources().getString(R.string.error_field_required));

        else new AddMyNewFavouriteVisitorTask(actionName, token, contactName, gender, mobileNumber, email, drivingLicenseNo,
                    nationality, carPlateNo, photoPath).execute();

    }

    /**
     * Builds a three-item list of localised labels. The click handler matches the tapped label
     * against the same resources, so the three strings must stay distinct.
     */
    private void showPhotoSourceDialog() {

        final CharSequence[] options = {getResources().getString(R.string.txt_take_photo), getResources().getString(R.string.txt_choose_from_gallery), getResources().getString(R.string.txt_action_cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getResources().getString(R.string.txt_add_photo));

        builder.setItems(options, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {

                // Each choice goes through its permission path first rather than calling
                // launchPhotoSource directly.
                if (options[item].equals(getResources().getString(R.string.txt_take_photo))) takePhotoWithPermission();

                else if (options[item].equals(getResources().getString(R.string.txt_choose_from_gallery))) pickPhotoWithPermission();

                else if (options[item].equals(getResources().getString(R.string.txt_action_cancel))) dialog.dismiss();

            }
        });

        builder.show();
    }

    /**
     * Tapping the action bar or either container hides the keyboard, and both the photo and the
     * camera icon open the photo source dialog. Save hides the keyboard before submitting. Back
     * finishes the activity without setting a result.
     */
    private void setClickListeners() {

        actionBarLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                hideKeyboard(view);
            }
        });

        topContainerLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                hideKeyboard(view);
            }
        });

        bottomContainerLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                hideKeyboard(view);
            }
        });

        photoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                showPhotoSourceDialog();
            }
        });

        cameraIconView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                showPhotoSourceDialog();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                hideKeyboard(view);

                submitForm();
            }
        });

        navigateBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                hideKeyboard(view);

                getActivity().finish();
            }
        });
    }

    /**
     * Handles the return from the app settings screen that the camera permission dialog opened.
     */
    @Override
    public void onResume() {

        super.onResume();

        // The flag is cleared on the first run after the settings screen, so only that run can
        // start a capture.
        if (awaitingSettingsReturn) {

            // On return from settings, onActivityResult with code 101 normally runs first and
            // clears this flag itself when the camera is granted, so the capture is not started
            // twice.
            awaitingSettingsReturn = false;

            // Only the camera permission is checked here, not storage.
            int multiPermissionResult = android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), permissions[0]);

            if (multiPermissionResult == PackageManager.PERMISSION_GRANTED) launchPhotoSource(1);
        }
    }

    /**
     * initViews must run before setClickListeners because the listeners are attached to the views
     * that initViews finds.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_favourite_contact_add_new, container, false);

        initViews(view);

        setClickListeners();

        return view;
    }

    /**
     * Codes 1 and 2 are only handled when the result is RESULT_OK. Codes 101 and 103, which are
     * returns from the settings screen, are only reached when it is not.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == 1) {

                // Look up the captured photo by the name it was saved under
                File f = new File(Environment.getExternalStorageDirectory().toString());
                // Scans the storage root for the file named with photoTimestamp, and a null
                // listing is treated as empty. If nothing matches, f remains the directory,
                // decoding yields null and the exception thrown by getWidth is caught below,
                // leaving photoSelected unchanged.
                File[] files = f.listFiles();
                for (File temp : files != null ? files : new File[0]) {
                    if (temp.getName().equals("img_" + photoTimestamp + ".jpg")) {
                        f = temp;
                        break;
                    }
                }

                try {

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decodes at full resolution with default options, then replaces the bitmap
                    // with the one that ExifUtils.rotateBitmap returns for the same path.
                    Bitmap rotatedBitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
                    rotatedBitmap = ExifUtils.rotateBitmap(f.getAbsolutePath(),rotatedBitmap);


                    // The camera preview is scaled to a fifth, so 4000x3000 becomes 800x600, with
                    // the int cast truncating. A side of 4 pixels or less truncates to 0, and
                    // createScaledBitmap then throws into the catch.
                    double rescaleFactor = 0.2;
                    int rescaleWidth = (int)(rotatedBitmap.getWidth() * rescaleFactor);
                    int rescaleHeight = (int)(rotatedBitmap.getHeight() * rescaleFactor);
                    Bitmap resized = Bitmap.createScaledBitmap(rotatedBitmap, rescaleWidth, rescaleHeight, true);

                    photoView.setImageBitmap(resized);

                    // Stores the full-size file's path rather than the scaled bitmap, so the
                    // upload sends the original image.
                    photoPath = f.getAbsolutePath();

                    photoSelected = true;

                } catch (Exception ex) {

                    ex.printStackTrace();
                }

            } else if (requestCode == 2) {

                try {

                    // Resolves the picked URI to a file path through the DATA column. If the
                    // intent has no data, or the query returns no cursor, the exception ends in
                    // the outer catch and no photo is set.
                    Uri selectedImage = data.getData();

                    String[] filePath = { MediaStore.Images.Media.DATA };

                    Cursor cursor = getActivity().getContentResolver().query(selectedImage,filePath, null, null, null);

                    String picturePath;

                    try {

                        // If the cursor has no rows, moveToFirst returns false and getString
                        // throws. The finally block still closes the cursor before the outer catch
                        // runs.
                        cursor.moveToFirst();

                        int columnIndex = cursor.getColumnIndex(filePath[0]);

                        picturePath = cursor.getString(columnIndex);

                    } finally {

                        cursor.close();
                    }

                    Bitmap rotatedBitmap = BitmapFactory.decodeFile(picturePath, new BitmapFactory.Options());
                    rotatedBitmap = ExifUtils.rotateBitmap(picturePath,rotatedBitmap);

                    // Gallery previews keep 80 percent of each side, so 1000x750 becomes 800x600.
                    double rescaleFactor = 0.8;
                    int rescaleWidth = (int)(rotatedBitmap.getWidth() * rescaleFactor);
                    int rescaleHeight = (int)(rotatedBitmap.getHeight() * rescaleFactor);
                    Bitmap rescaledBitmap = Bitmap.createScaledBitmap(rotatedBitmap, rescaleWidth, rescaleHeight, true);

                    photoView.setImageBitmap(rescaledBitmap);

                    // As with the camera, the picked file's own path is what gets uploaded later.
                    photoPath = picturePath;

                    photoSelected = true;

                } catch (Exception ex) {

                    ex.printStackTrace();
                }
            }

        } else if (requestCode == 101) {

            // Return from settings after the camera dialog. Only the camera permission is checked
            // before the capture starts, and clearing the flag stops onResume from starting a
            // second capture.
            int multiPermissionResult = android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), permissions[0]);

            if (multiPermissionResult == PackageManager.PERMISSION_GRANTED) {

                awaitingSettingsReturn = false;

                launchPhotoSource(1);
            }

        } else if (requestCode == 103) {

            // Return from settings after the storage dialog. A granted storage permission opens
            // the gallery.
            int multiPermissionResult = android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), permissions[1]);

            if (multiPermissionResult == PackageManager.PERMISSION_GRANTED) launchPhotoSource(2);

        }
    }

    public void hideKeyboard(View view) {

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Code 100 covers the camera request and code 102 the storage request. A denial either shows a
     * rationale dialog that asks again with the same code, or shows a toast when the system no
     * longer offers a rationale.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 100 comes from takePhotoWithPermission and from the dialogs that ask again for the
        // camera.
        if (requestCode == 100) {

            // An empty result array, as from an interrupted request, counts as denied. Otherwise
            // every entry must be granted.
            Boolean allowed = grantResults.length > 0;

            for (int result : grantResults) {

                if (result != PackageManager.PERMISSION_GRANTED) {

                    // Permission Denied
                    allowed = false;

                    break;
                }
            }

            if (allowed) {

                // Permission Granted
                launchPhotoSource(1);

            } else {

                // The camera rationale is checked before the storage rationale, so when both
                // apply, only the camera dialog is shown.
                if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    TextView title = new TextView(getActivity());

                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_camera));

                    title.setTextColor(getResources().getColor(R.color.common_text_color));

                    title.setTypeface(null, Typeface.BOLD);

                    title.setTextSize(18);

                    title.setPadding(60, 50, 0, 0);

                    builder.setCustomTitle(title);

                    builder.setMessage("This lets you use your camera inside of i-Neighbour");

                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.cancel();

                            // Only the camera is asked for here. If it is granted, the one-entry
                            // result passes the all-granted check above and the capture starts.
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

                } else if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    // Reached when the camera no longer needs a rationale but storage does.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    TextView title = new TextView(getActivity());

                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));

                    title.setTextColor(getResources().getColor(R.color.common_text_color));

                    title.setTypeface(null, Typeface.BOLD);

                    title.setTextSize(18);

                    title.setPadding(60, 50, 0, 0);

                    builder.setCustomTitle(title);

                    builder.setMessage("This lets i-Neighbour store and access information like photos on your phone and its SD card.");

                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.cancel();

                            // Both permissions are asked again under code 100, so a grant here
                            // leads back to the camera flow.
                            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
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

                    // Neither permission offers a rationale, so the system will not prompt again.
                    // Only a toast is shown.
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
                }
            }

        } else if (requestCode == 102) {

            // Code 102 asks for storage alone, so only the first result is checked, and an empty
            // array counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Permission Granted
                launchPhotoSource(2);

            } else {

                // ALLOW asks again under 102, which brings the result back to this branch.
                if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    TextView title = new TextView(getActivity());

                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));

                    title.setTextColor(getResources().getColor(R.color.common_text_color));

                    title.setTypeface(null, Typeface.BOLD);

                    title.setTextSize(18);

                    title.setPadding(60, 50, 0, 0);

                    builder.setCustomTitle(title);

                    builder.setMessage("This lets i-Neighbour store and access information like photos on your phone and its SD card.");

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
     * Runs before onCreateView, so the token and prefill values are ready when initViews reads
     * them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The preferences recording which permissions were already asked for, which the two
        // permission methods read.
        permissionStatus = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);

        sessionManager = new SessionManager(getActivity().getApplicationContext());

        sessionManager.redirectToLogin();

        // The token is taken from the user details map and cast to String. It is copied into each
        // upload task.
        token = (String) sessionManager.getUserDetails().get("token");

        // getString with the current value as default keeps "" for any missing key, so initViews
        // leaves those fields blank.
        Bundle extras = getArguments();

        if (extras != null) {

            contactName = extras.getString("contactName", contactName);

            mobileNumber = extras.getString("contactMobileNumber", mobileNumber);

            fragmentFrom = extras.getString("FRAGMENT_FROM", fragmentFrom);
        }
    }

    /**
     * Starts a capture when both permissions are granted. Otherwise it chooses between a system
     * request, a rationale dialog and a dialog that opens app settings, using the rationale flags
     * and the stored permissionStatus value.
     */
    public void takePhotoWithPermission() {

        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The intent and stamp are prepared before the permission check. When permissions are
        // missing, the capture is started later by launchPhotoSource, which makes its own stamp.
        photoTimestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(Calendar.getInstance().getTimeInMillis());

        File file = new File(Environment.getExternalStorageDirectory(), "img_" + photoTimestamp + ".jpg");

        Uri uriSavedImage = FileProvider.getUriForFile(getActivity(), "com.ixririx.pruksa.provider", file);

        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage);

        // Both permissions must be granted to capture, since the image is written to external
        // storage.
        int multiPermissionResult = android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), permissions[0]);

        int multiPermissionResult1 = android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), permissions[1]);

        // Check if all permissions granted
        if (multiPermissionResult == PackageManager.PERMISSION_GRANTED && multiPermissionResult1 == PackageManager.PERMISSION_GRANTED) {

            // Result code 1 returns to onActivityResult, which looks the file up by
            // photoTimestamp.
            startActivityForResult(takePhotoIntent, 1);

            CommonUtilities.keypadVisibleFlag = true;

            CommonUtilities.popupShownFlag = true;

        } else {

            // Check whether no rationale is needed for either permission
            if (!android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]) &&
                    !android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {

                // Request for Permission
                if (!permissionStatus.getBoolean(permissions[0], false)) {

                    // No rationale is shown before the first request, so the stored flag is what
                    // marks the first time. While it is false, the system prompt is used under
                    // code 100.
                    requestPermissions(permissions, 100);

                } else {

                    // Display dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    // The flag is true and neither permission shows a rationale, so the system
                    // will not prompt again and the dialog leads to app settings.
                    TextView title = new TextView(getActivity());

                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));

                    title.setTextColor(getResources().getColor(R.color.common_text_color));

                    title.setTypeface(null, Typeface.BOLD);

                    title.setTextSize(18);

                    title.setPadding(60, 50, 0, 0);

                    builder.setCustomTitle(title);

                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-Neighbour" +
                            "<br/><b>Storage</b><br/>This lets i-Neighbour storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));

                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.cancel();

                            // Set before opening settings so that onResume, or the code-101
                            // result, can start the capture on return.
                            awaitingSettingsReturn = true;

                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);

                            intent.setData(uri);

                            // Code 101 brings the settings return to onActivityResult.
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
                }

            } else {

                // Display Alert
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                // At least one permission still shows a rationale, so the dialog explains and
                // ALLOW asks again.
                TextView title = new TextView(getActivity());

                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));

                title.setTextColor(getResources().getColor(R.color.common_text_color));

                title.setTypeface(null, Typeface.BOLD);

                title.setTextSize(18);

                title.setPadding(60, 50, 0, 0);

                builder.setCustomTitle(title);

                final String message;

                // If the camera shows no rationale, storage must be the one that does, so the
                // storage text is used. If storage shows none, the camera text is used. If both
                // show one, both texts are used. The denial toast follows the same choice.
                if (!android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {

                    builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-Neighbour storage and access information like photos on your phone and its SD card."));

                    message = "You denied storage access";

                } else if (!android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {

                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-Neighbour<br/>"));

                    message = "You denied camera access";

                } else {

                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-Neighbour" +
                            "<br/><b>Storage</b><br/>This lets i-Neighbour storage and access information like photos on your phone and its SD card."));

                    message = "You denied camera and storage access";
                }

                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();

                        // Requests both permissions under code 100, whichever one triggered the
                        // dialog.
                        requestPermissions(permissions, 100);
                    }
                });

                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();

                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

                    }
                });

                builder.show();
            }

            // Written on every path where the permissions are missing, so any later call that
            // finds no rationale goes to the settings dialog instead of the system prompt.
            SharedPreferences.Editor editor = permissionStatus.edit();

            editor.putBoolean(permissions[0], true);

            editor.commit();
        }
    }

    /**
     * Gallery counterpart of takePhotoWithPermission, needing only the storage permission. Here
     * the rationale is tested before the stored flag, and settings returns use code 103.
     */
    public void pickPhotoWithPermission() {

        Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        // Only storage is checked, because picking from the gallery reads an existing file.
        int multiPermissionResult = android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), permissions[1]);

        if (multiPermissionResult == PackageManager.PERMISSION_GRANTED) {

            // Result code 2 returns to onActivityResult, which resolves the picked URI.
            startActivityForResult(pickPhotoIntent, 2);

            CommonUtilities.popupShownFlag = true;

        } else {

            // A rationale is due, so the dialog explains and ALLOW asks again under code 102.
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                TextView title = new TextView(getActivity());

                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));

                title.setTextColor(getResources().getColor(R.color.common_text_color));

                title.setTypeface(null, Typeface.BOLD);

                title.setTextSize(18);

                title.setPadding(60, 50, 0, 0);

                builder.setCustomTitle(title);

                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-Neighbour storage and access information like photos on your phone and its SD card."));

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

            } else if (!permissionStatus.getBoolean(permissions[1], false)) {

                // No rationale and not asked before, so this is the first system prompt.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);

            } else {

                // No rationale and already asked before, so the system will not prompt again and
                // the dialog sends the user to app settings.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                TextView title = new TextView(getActivity());

                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));

                title.setTextColor(getResources().getColor(R.color.common_text_color));

                title.setTypeface(null, Typeface.BOLD);

                title.setTextSize(18);

                title.setPadding(60, 50, 0, 0);

                builder.setCustomTitle(title);

                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-Neighbour storage and access information like photos on your phone and its SD card." +
                        "<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));

                builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();

                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);

                        intent.setData(uri);

                        // Code 103 brings the settings return to onActivityResult. Unlike the
                        // camera path, no flag is set, so onResume does not react to it.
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
            }

            // Marks storage as asked on every path where it is missing, which makes later calls
            // reach the settings dialog.
            SharedPreferences.Editor editor = permissionStatus.edit();

            editor.putBoolean(permissions[1], true);

            editor.commit();
        }
    }

    /**
     * Shows a progress dialog, sends the visitor to the web service off the main thread, then
     * dismisses the progress dialog and shows the result dialog. The form values are copied in
     * when the task is built, but photoSelected and requestParams are read from the fragment when
     * the task runs.
     */
    private class AddMyNewFavouriteVisitorTask extends AsyncTask<Void, Void, Void> {

        /**
         * The driving licence number travels as identityNo and the car plate as vehicleNo.
         */
        private final String token, name, gender, mobile, email, identityNo, nationality, vehicleNo, photoPath, action;

        HashMap<String, Object> response;

        /**
         * Set in doInBackground and read in onPostExecute. The onPostExecute parameter of the same
         * name shadows it, hence this.success there.
         */
        Boolean success;

        AddMyNewFavouriteVisitorTask(String action, String token, String name, String gender, String mobile, String email, String identityNo, String nationality, String vehicleNo, String photoPath) {

            this.action = action;

            this.token = token;

            this.name = name;

            this.gender = gender;

            this.mobile = mobile;

            this.email = email;

            this.identityNo = identityNo;

            this.nationality = nationality;

            this.vehicleNo = vehicleNo;

            this.photoPath  = photoPath;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Each put replaces any earlier value under the same key in the shared requestParams.
            requestParams.put("sRequestType", "POST");

            requestParams.put("sAction", action);

            requestParams.put("sToken", token);

            requestParams.put("sName", name);

            requestParams.put("sMobile", mobile);

            requestParams.put("sEmail", email);

            requestParams.put("sIdentityNo", identityNo);

            requestParams.put("sGender", gender);

            requestParams.put("sNationality", nationality);

            requestParams.put("sVehicleNo", vehicleNo);

            // photoSelected is read when the task runs, not when it was built. A missing file is
            // logged and the request is sent without photo1.
            if (photoSelected) {

                try {

                    requestParams.put("photo1", new File(photoPath));

                } catch (FileNotFoundException ex) {

                    ex.printStackTrace();
                }
            }

            WebService webService = new WebService();

            // A blocking call, which is why it sits in doInBackground.
            response = webService.sendRequest(requestParams);

            // parseBoolean is true only for the text "true" in any letter case, so any other value
            // of the "success" entry shows the failure dialog.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            return null;
        }

        /**
         * Runs on the main thread after doInBackground returns, which makes it a safe place to
         * touch dialogs.
         */
        @Override
        protected void onPostExecute(final Void success) {

            super.onPostExecute(success);

            CommonUtilities.dismissProgressDialog();

            // Maps the parsed result to showResultDialog's flag, 1 for success and 0 for failure.
            showResultDialog((this.success) ? 1 : 0);
        }

        /**
         * Shows the progress dialog on the main thread before the background work starts.
         * onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }

    /**
     * Builds a nationality list from the countries table, with "Malaysian" first and duplicates
     * removed, then attaches it to the searchable spinner. Entry 0 is hidden in the drop-down but
     * stays the default selection, so an untouched spinner submits "Malaysian".
     */
    public void setupNationalitySpinner() {

        DatabaseHandler handler = new DatabaseHandler(getActivity());

        List<Country> countryList = handler.getAllCountries();

        List<String> nationalityList = new ArrayList<>();

        // Add Malaysian
        nationalityList.add("Malaysian");

        // For each country, the nationality is used, or the country name when the nationality is
        // blank.
        for (Country country : countryList) {

            String nationality = country.getNationality();

            String countryName = country.getName();

            if (nationality.trim().equals("")) {

                nationalityList.add(countryName);

            } else {

                nationalityList.add(nationality);
            }
        }

        // Remove Duplicate
        for (int i = 0; i < nationalityList.size(); ++i) {

            // Keeps the first occurrence of each value. Example: ["Malaysian", "Thai",
            // "Malaysian"] loses index 2 when i is 0.
            for (int j = i + 1; j < nationalityList.size(); ++j) {

                if (nationalityList.get(i).equals(nationalityList.get(j))) {

                    nationalityList.remove(j);

                    // Removing shifts the next item into index j, so j steps back and that item is
                    // compared too.
                    j--;
                }
            }
        }

        // Applies the shared font size to the selected view. The view can be null, hence the
        // check.
        nationalitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int pos, long id) {

                TextView spinnerTextView = (TextView) selectedItemView;

                float textSize = getResources().getDimension(R.dimen.common_font_size);

                if (spinnerTextView != null) spinnerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });

        // The adapter hides position 0 from the drop-down but still shows it as the selected
        // value.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, nationalityList) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                View view;

                // The first entry is hidden from the drop-down list
                if (position == 0) {

                    // A zero-height view that is gone takes no space in the list.
                    TextView tv = new TextView(getContext());

                    tv.setHeight(0);

                    tv.setVisibility(View.GONE);

                    view = tv;

                } else {

                    // Passes null instead of convertView so the hidden zero-height view from
                    // position 0 is never reused for a real row.
                    view = super.getDropDownView(position, null, parent);
                }

                // Hides the drop-down list's scroll bar each time a row is built.
                parent.setVerticalScrollBarEnabled(false);

                return view;
            }
        };

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        nationalitySpinner.setAdapter(dataAdapter);

        nationalitySpinner.setTitle(getResources().getString(R.string.txt_nationality));
    }

    /**
     * Fills the two gender options, updates the gender and default photo on each selection, and
     * starts on male.
     */
    public void setupGenderSpinner() {

        genderOptions = new String[2];

        genderOptions[0] = getString(R.string.txt_male);

        genderOptions[1] = getString(R.string.txt_female);


        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int pos, long id) {

                TextView spinnerTextView = (TextView) selectedItemView;

                float textSize = getResources().getDimension(R.dimen.common_font_size);

                if (spinnerTextView != null) spinnerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                // Position 0 gives "M" and position 1 gives "F", the same mapping submitForm
                // applies.
                if (pos == 0) {

                    gender = "M";

                    // The default picture follows the gender only until a real photo has been
                    // chosen.
                    if (!photoSelected) photoView.setImageResource(R.drawable.default_photo_male_visitor);

                } else if (pos == 1) {

                    gender = "F";

                    if (!photoSelected) photoView.setImageResource(R.drawable.default_photo_female_visitor);

                }
            }

            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, genderOptions) {
        };

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        genderSpinner.setAdapter(dataAdapter);

        // Makes male the starting choice. The listener then applies the male default picture once
        // the spinner reports its selection.
        genderSpinner.setSelection(0);
    }
}
