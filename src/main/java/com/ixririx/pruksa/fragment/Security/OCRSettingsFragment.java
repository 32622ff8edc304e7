/*
 * Runs a settings screen for reading identity documents by OCR. In onCreate it loads the session
 * user and makes sure the trained-data folders and files exist on external storage. The view holds
 * a switch whose state is kept in shared preferences, a document-type spinner, and three status
 * icons that reflect saved crop rectangles. The chooser dialog's type buttons either open the crop
 * activity (setting button) or launch the camera with a timestamp-named output file (capture
 * button). A camera result is decoded, rotated, and cut into card and head images using stored
 * rectangles; the card bitmap then goes to a background OCR task that fills the name and ID
 * fields. The fields selectedIdType, photoTimestamp, isCropMode, captureDialog and the bitmaps
 * carry state between these steps, so capturePhoto must set the timestamp before onActivityResult
 * reads it.
 */
package com.ixririx.pruksa.fragment.Security;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.theartofdev.edmodo.cropper.CropImageView;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.activity.OCRCropActivity;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.ExifUtils;
import com.ixririx.pruksa.utils.SessionManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import fenvevex.isenselib.OCRCardDetails;
import fenvevex.isenselib.OCRCardReader;
import fenvevex.isenselib.Result2;

/**
 * Lifecycle order matters here. onCreate reads the session and prepares storage. onCreateView must
 * assign appPrefs before bindViews reads it. onResume runs after onCreateView, so it can refresh
 * the last-updated label and icons using the bound views.
 */
public class OCRSettingsFragment extends Fragment
{
    private SessionManager sessionManager;
    private SharedPreferences permissionPrefs;
    private SharedPreferences appPrefs;
    /**
     * Index 0 is a placeholder label and indexes 1 to 3 are IC, driving license and passport.
     * These are the same positions that onItemSelected and the OCR timer use.
     */
    private String[] idTypeLabels = null;
    /**
     * Always one of "IC", "LICENSE" or "PASSPORT". The spinner and the chooser buttons set it. The
     * crop intent, the crop switch in onActivityResult and the OCR timer read it.
     */
    private String selectedIdType = "IC";
    /**
     * Written by recognizeCard on the background thread and read by onPostExecute on the main
     * thread after doInBackground returns.
     */
    private String ocrIc;
    private String ocrName;

    private LinearLayout rootLayout;
    private ScrollView scrollView;
    private ImageButton backButton;
    private ImageButton settingButton;
    private ImageView idCardImage;
    private Switch ocrEnableSwitch;
    private EditText nameEdit;
    private EditText idNoEdit;
    private Spinner idTypeSpinner;
    private Button testCaptureButton;
    private TextView lastUpdatedText;
    private ImageView idStatusIcon;
    private ImageView licenseStatusIcon;
    private ImageView passportStatusIcon;
    /**
     * One field is reused for the type chooser, the unsupported notice and the capturing dialog.
     * Each new dialog replaces the reference, so dismissCaptureDialog can close only the most
     * recent one.
     */
    private AlertDialog captureDialog;

    /**
     * These four hold the empty defaults only until onCreate overwrites them from the session map.
     */
    private String token = "";
    private String companyId = "";
    private String userType = "";
    private String userId = "";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Remembers, per permission name, whether the request flow has already run. capturePhoto
        // uses it to tell a first request apart from a permanent denial.
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();

        // HashMap.get returns null for an absent key, so a missing entry leaves the matching field
        // null rather than the empty default.
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        userId = user.get("userid");

        // Make sure the Tess folders and trained data exist on external storage
        initTessData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // base inflate
        View view = inflater.inflate(R.layout.fragment_ocr_settings, container, false);

        // Must be assigned before bindViews, which reads the OCR flags and last-updated time from
        // it.
        appPrefs = getActivity().getApplicationContext().getSharedPreferences("iNeighbourAppPref", Context.MODE_PRIVATE);
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        // setListeners needs the views that bindViews assigns. setupIdTypeSpinner comes after
        // setListeners, so its setSelection(1) is handled by the item-selected listener and sets
        // selectedIdType to IC.
        bindViews(view);
        setListeners();
        setupIdTypeSpinner();
        updateStatusIcons();
        return view;
    }

    private void bindViews(View view)
    {
        rootLayout = (LinearLayout) view.findViewById(R.id.ll_root);
        scrollView = (ScrollView) view.findViewById(R.id.sv_ocr);
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        settingButton = (ImageButton) view.findViewById(R.id.img_setting);
        idCardImage = (ImageView) view.findViewById(R.id.iv_id_license);
        ocrEnableSwitch = (Switch) view.findViewById(R.id.sw_enable_ocr);
        nameEdit = (EditText) view.findViewById(R.id.edt_name);
        idNoEdit = (EditText) view.findViewById(R.id.edt_id_no);
        idTypeSpinner = (Spinner) view.findViewById(R.id.spin_id_type);
        testCaptureButton = (Button) view.findViewById(R.id.btn_test_capture);
        cropImageView = (CropImageView) view.findViewById(R.id.cropImageView);
        headPhoto = (ImageView) view.findViewById(R.id.iv_head_photo);
        lastUpdatedText = (TextView) view.findViewById(R.id.tv_last_updated_ocr_crop_setting);
        idStatusIcon = (ImageView) view.findViewById(R.id.iv_id_status);
        licenseStatusIcon = (ImageView) view.findViewById(R.id.iv_license_status);
        passportStatusIcon = (ImageView) view.findViewById(R.id.iv_passport_status);

        // Each flag is read as a string. An absent key gives "", which matches neither "Y" nor
        // "N", so the switch stays off and support is treated as not refused.
        ocrSupported = appPrefs.getString("ocrIsSupported", "");
        ocrEnabled = appPrefs.getString("ocrIsEnabled", "");
        cropSettingUpdated = appPrefs.getString("ocrCropSettingIsUpdated", "");
        lastUpdatedDateTime = appPrefs.getString("ocrLastUpdatedDateTime", "");

        // The switch is checked here, before setListeners attaches its change listener, so
        // restoring the saved state does not write the preference back.
        if(ocrEnabled.equalsIgnoreCase("Y"))
            ocrEnableSwitch.setChecked(true);

        // The template's "[date]" placeholder is replaced with the stored text as it is. With no
        // stored value, the label keeps the visibility set in the layout.
        if(!lastUpdatedDateTime.equalsIgnoreCase(""))
        {
            String template = getResources().getString(R.string.txt_last_updated_on);
            String lastUpdate = template.replace("[date]", lastUpdatedDateTime);
            lastUpdatedText.setText(lastUpdate);
            lastUpdatedText.setVisibility(View.VISIBLE);
        }
    }

    private void setListeners()
    {
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Pops this fragment first and then shows the action bar that onCreateView hid.
                getActivity().getSupportFragmentManager().popBackStack();
                ((AppCompatActivity)getActivity()).getSupportActionBar().show();
            }
        });

        // Both container touch listeners return false, so the touch still reaches children and
        // scrolling. They only close the keyboard when the touched container itself holds focus.
        rootLayout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                if (view.hasFocus())
                    hideKeyboard(view);
                return false;
            }
        });

        scrollView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                if (view.hasFocus())
                    hideKeyboard(view);
                return false;
            }
        });

        // Each of these three focus listeners closes the keyboard when its view loses focus.
        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                if (!hasFocus)
                    hideKeyboard(view);
            }
        });

        idNoEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                if (!hasFocus)
                    hideKeyboard(view);
            }
        });

        idTypeSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                if (!hasFocus)
                    hideKeyboard(view);
            }
        });

        idTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
            {
                // Any selection, including the hidden placeholder, makes the ID number field
                // visible.
                idNoEdit.setVisibility(View.VISIBLE);

                // Position 0 is the placeholder and leaves selectedIdType unchanged. Positions 1
                // to 3 follow the label order built in setupIdTypeSpinner.
                if (position == 1)
                    selectedIdType = "IC";
                else if (position == 2)
                    selectedIdType = "LICENSE";
                else if (position == 3)
                    selectedIdType = "PASSPORT";
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });

        testCaptureButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // isCropMode must be set before the chooser opens, because capturePhoto branches
                // on it after the user picks a type.
                isCropMode = false;
                showCaptureOptionDialog();
            }
        });

        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The setting button takes the crop path: the chosen type opens the crop activity
                // instead of the camera.
                isCropMode = true;
                showCaptureOptionDialog();
            }
        });

        ocrEnableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                if(isChecked)
                {
                    // Enabling is refused only when support was stored as "N"; an unset value
                    // counts as supported. The setChecked(false) call re-enters this listener with
                    // isChecked false, which stores "N".
                    if(ocrSupported.equalsIgnoreCase("N"))
                    {
                        showOcrUnsupportedDialog();
                        ocrEnableSwitch.setChecked(false);
                    }
                    else
                        appPrefs.edit().putString("ocrIsEnabled", "Y").apply();
                }
                else
                    appPrefs.edit().putString("ocrIsEnabled", "N").apply();
            }
        });
    }

    /**
     * Shows a notice that cannot be cancelled; only its OK button closes it, through the shared
     * captureDialog field.
     */
    private void showOcrUnsupportedDialog()
    {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);

        LinearLayout layout = dialogView.findViewById(R.id.layout_root);
        Button dialogOK = dialogView.findViewById(R.id.btn_ok);
        TextView statusMsg = dialogView.findViewById(R.id.tv_msg);
        ImageView icon = dialogView.findViewById(R.id.img_icon);

        // IF current build version support backdrop drawable
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            layout.setBackgroundResource(R.drawable.common_dialog);
            dialogOK.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // If setting the icon or message fails, the error is only logged and the dialog still
        // shows.
        try
        {
            icon.setImageResource(R.drawable.icon_alert);
            statusMsg.setText(getResources().getString(R.string.txt_ocr_unsupported_msg));

        } catch (Exception ex)
        {
            Log.e("OCRSettingsFragment", ex.getMessage() + "");
        }

        captureDialog = builder.create();
        // The transparent window background leaves the layout's own drawable as the dialog's
        // visible shape.
        captureDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        captureDialog.show();

        dialogOK.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                captureDialog.dismiss();
            }
        });
    }

    /**
     * Builds the four-entry label list. Its indexes are the positions used by onItemSelected and
     * by the OCR timer's setSelection calls.
     */
    private void setupIdTypeSpinner()
    {
        idTypeLabels = new String[4];
        idTypeLabels[0] = getResources().getString(R.string.txt_select_type);
        idTypeLabels[1] = getResources().getString(R.string.txt_ic);
        idTypeLabels[2] = getResources().getString(R.string.txt_driving_license);
        idTypeLabels[3] = getResources().getString(R.string.txt_passport);

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, idTypeLabels) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view;

                // Returning a zero-height, GONE view for row 0 keeps the placeholder out of the
                // dropdown, while position 0 still exists in the adapter.
                if (position == 0) {
                    // Hide first row
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    view = tv;
                } else {
                    // Don't reuse convertView
                    view = super.getDropDownView(position, null, parent);
                }

                // Hide the scroll bar
                parent.setVerticalScrollBarEnabled(false);

                return view;
            }
        };
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.idTypeSpinner.setAdapter(arrayAdapter);
        // getPosition returns the first entry equal to the IC label, which is index 1 unless the
        // placeholder text is identical. Selecting it starts the screen on IC.
        int index = arrayAdapter.getPosition(idTypeLabels[1]);
        this.idTypeSpinner.setSelection(index);
    }

    /**
     * Each chooser button sets selectedIdType, calls capturePhoto with request code 1, and closes
     * the dialog. The path capturePhoto then takes depends on the isCropMode value set by
     * whichever button opened the chooser.
     */
    private void showCaptureOptionDialog()
    {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_capture_image_option, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(true);

        Button btnIC = (Button) dialogView.findViewById(R.id.btn_Ic);
        Button btnLicense = (Button) dialogView.findViewById(R.id.btn_license);
        Button btnPassport = (Button) dialogView.findViewById(R.id.btn_passport);

        LinearLayout layout =  dialogView.findViewById(R.id.layout_root);

        // IF current build version support backdrop drawable
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            layout.setBackgroundResource(R.drawable.common_dialog);

        captureDialog = builder.create();
        captureDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        captureDialog.setCanceledOnTouchOutside(true);
        captureDialog.show();

        btnIC.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The type is stored before capturePhoto runs, so the crop intent or the later
                // onActivityResult sees it.
                selectedIdType = "IC";
                capturePhoto(1);
                captureDialog.dismiss();
            }
        });

        btnLicense.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                selectedIdType = "LICENSE";
                capturePhoto(1);
                captureDialog.dismiss();
            }
        });

        btnPassport.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                selectedIdType = "PASSPORT";
                capturePhoto(1);
                captureDialog.dismiss();
            }
        });
    }

    /**
     * Names the camera output after a timestamp with one-second resolution, kept in
     * photoTimestamp. onActivityResult and startCameraCapture rebuild the same file name from that
     * field, so it must not change between launch and result. Two launches within the same second
     * share one file name.
     */
    public void capturePhoto(int requestCode) {
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        photoTimestamp = timeStampFormat.format(cal.getTimeInMillis());
        Log.d(TAG, "photoTime : " + photoTimestamp);
        File file = new File(Environment.getExternalStorageDirectory(), "img_" + photoTimestamp +".jpg");
        // The file is passed as a FileProvider content URI under the standard output extra of the
        // image-capture intent, so the camera writes the photo there.
        intent.putExtra("output", FileProvider.getUriForFile(getActivity(), "com.ixririx.pruksa.provider", file));

        // Nothing is launched unless both listed permissions are granted; otherwise the permission
        // dialogs below run instead.
        if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED)
        {
            CommonUtilities.keypadVisibleFlag = true;
            CommonUtilities.popupShownFlag = true;
            // In crop mode the crop activity is started with no result expected. Status icons and
            // the last-updated text are refreshed in onResume() when this fragment shows again.
            if(isCropMode)
            {
                Intent ocrCrop = new Intent(getActivity(), OCRCropActivity.class);
                ocrCrop.putExtra("selectIDType", selectedIdType.toString());
                startActivity(ocrCrop);
            }
            else
            {
                // Request code 1 is the code onActivityResult checks before processing the photo.
                startActivityForResult(intent, requestCode);
            }
        } else

        {
            // Neither permission offers a rationale both on a first request and after a permanent
            // denial. The stored flag in permissionPrefs tells these two cases apart.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]) && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1]))
            {
                if (!permissionPrefs.getBoolean(permissions[0], false))
                {
                    // The flag is not set yet, so this is the first attempt and the system prompt
                    // is requested directly with code 100.
                    requestPermissions(permissions, 100);
                } else
                {
                    // The flag is set and no rationale is offered, so the system will not prompt
                    // again. The user is pointed to the app's settings page instead.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    alertDialog.setCustomTitle(title);
                    alertDialog.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-Neighbour<br/>" +
                            "<b>Storage</b><br/>This lets i-Neighbour storage and access information like photos on your phone and its SD card.<br/><br/>" +
                            "To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));

                    alertDialog.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.cancel();
                            // The settings page is opened with code 101, and its return is handled
                            // in onActivityResult.
                            pendingSettingsPermission = true;
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, 101);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                        }
                    });

                    alertDialog.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertDialog.show();
                }
            } else
            {
                // At least one permission still offers a rationale. The dialog explains the
                // request, and ALLOW repeats the system prompt with code 100.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                alertDialog.setCustomTitle(title);
                String message = "";
                // The message text depends on which permission has no rationale; the third text is
                // used when both still offer one.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]))
                {
                    message = "You denied storage access";
                    alertDialog.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-Neighbour storage and access information " +
                            "like photos on your phone and its SD card."));
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1]))
                {
                    message = "You denied camera access";
                    alertDialog.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-Neighbour<br/>"));
                } else
                {
                    message = "You denied camera and storage access";
                    alertDialog.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-Neighbour<br/>" +
                            "<b>Storage</b><br/>This lets i-Neighbour storage and access information like photos on your phone and its SD card."));
                }

                // Copied to a final local so the DENY listener can read it.
                final String finalMessage = message;
                alertDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                        requestPermissions(permissions, 100);
                    }
                });

                alertDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                        Toast.makeText(getActivity(), finalMessage, Toast.LENGTH_SHORT).show();
                    }
                });
                alertDialog.show();
            }

            // This runs after every attempt where permissions are missing, whichever dialog was
            // shown. The next attempt with no rationale is therefore treated as a permanent
            // denial. commit writes synchronously.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[0], true);
            editor.commit();
        }
    }

    /**
     * Handles two request codes. Code 1 is the camera photo, processed only on RESULT_OK. Code 101
     * is the return from the settings page; because of how the if/else is arranged, that branch is
     * reached only when the result is not RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        getActivity();
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == 1)
            {
                // Scans the external storage root for img_<photoTimestamp>.jpg. With no match,
                // imgFile stays the directory, no bitmap decodes, and at the latest rotateBitmap90
                // fails on the null bitmap, which ends in the outer catch with a toast.
                File imgFile = new File(Environment.getExternalStorageDirectory().toString());
                File[] files = imgFile.listFiles();
                // A null listing, such as from an unreadable directory, is treated as an empty
                // one.
                for (File temp : files != null ? files : new File[0])
                {
                    if (temp.getName().equals("img_" + photoTimestamp + ".jpg"))
                    {
                        imgFile = temp;   break;
                    }
                }

                try
                {
                    // fullBitmap and orientedBitmap hold a full-size decode with EXIF rotation
                    // applied. The crops below use rotatedBitmap instead.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    fullBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
                    orientedBitmap = ExifUtils.rotateBitmap(imgFile.getAbsolutePath(), fullBitmap);

                    // The crop source is a density-sampled decode turned 90 degrees. Stored crop
                    // coordinates are therefore pixels of this bitmap, and its size depends on the
                    // device's sample size.
                    rotatedBitmap = decodeSampledBitmap(imgFile.getAbsolutePath());
                    rotatedBitmap = rotateBitmap90(rotatedBitmap);

                    // Each branch reads two rectangles from preference files. The first cuts the
                    // card out of rotatedBitmap; the second cuts the head photo out of that card.
                    switch (selectedIdType){

                        //start: license
                        case "LICENSE":
                            SharedPreferences sharedPrefLicense = getContext()
                                    .getSharedPreferences("sharedPrefLicense", Context.MODE_PRIVATE);
                            // Eight floats are read per rectangle and rounded to ints. When a key
                            // is absent, its default is 0 through 7 in key order.
                            float licenceTxt = sharedPrefLicense.getFloat("image_license", 0);
                            float heightLicTxt = sharedPrefLicense.getFloat("image_license1", 1f);
                            float lastX = sharedPrefLicense.getFloat("image_license2", 2f);
                            float lastY = sharedPrefLicense.getFloat("image_license3", 3f);
                            float scaleWidth = sharedPrefLicense.getFloat("image_license4", 4f);
                            float rotateDegree = sharedPrefLicense.getFloat("image_license5", 5f);
                            float cropWidth = sharedPrefLicense.getFloat("image_license6", 6f);
                            float cropHeight = sharedPrefLicense.getFloat("image_license7", 7f);

                            int licX1 = Math.round(licenceTxt);
                            int licY1 = Math.round(heightLicTxt);
                            int licX2 = Math.round(lastX);
                            int licY2 = Math.round(lastY);
                            int licX3 = Math.round(scaleWidth);
                            int licY3 = Math.round(rotateDegree);
                            int licX4 = Math.round(cropWidth);
                            int licY4 = Math.round(cropHeight);
                            // The rectangle is x = licX1, y = licY1, width = licX2 - licX1 and
                            // height = licY3 - licY2. For example, 100, 200, 900, 250 with licY3 =
                            // 750 gives an 800 by 500 card at (100, 200). With nothing stored, the
                            // defaults give a 2 by 2 cut at (0, 1). A rectangle outside the
                            // bitmap, or one with width or height below 1, makes createBitmap
                            // throw into the outer catch.
                            cardBitmap = Bitmap.createBitmap(rotatedBitmap, licX1, licY1, licX2-licX1, licY3-licY2);

                            // FIT_XY stretches the card to the view's bounds whatever its aspect
                            // ratio.
                            idCardImage.setScaleType(ImageView.ScaleType.FIT_XY);
                            idCardImage.setImageBitmap(cardBitmap);
                            //end:  license

                            // start: kecilkan
                            SharedPreferences sharedPrefHeadLicense = getContext()
                                    .getSharedPreferences("shareCropPrefLicense", Context.MODE_PRIVATE);
                            float licenceTxt1 = sharedPrefHeadLicense.getFloat("image_head_license", 0);
                            float heightLicTxt2 = sharedPrefHeadLicense.getFloat("image_head_license1", 1f);
                            float lastX2 = sharedPrefHeadLicense.getFloat("image_head_license2", 2f);
                            float lastY3 = sharedPrefHeadLicense.getFloat("image_head_license3", 3f);
                            float scaleWidth4 = sharedPrefHeadLicense.getFloat("image_head_license4", 4f);
                            float rotateDegree5 = sharedPrefHeadLicense.getFloat("image_head_license5", 5f);
                            float cropWidth6 = sharedPrefHeadLicense.getFloat("image_head_license6", 6f);
                            float cropHeight7 = sharedPrefHeadLicense.getFloat("image_head_license7", 7f);

                            int licHeadX1 = Math.round(licenceTxt1);
                            int licHeadY1 = Math.round(heightLicTxt2);
                            int licHeadX2 = Math.round(lastX2);
                            int licHeadY2 = Math.round(lastY3);
                            int licHeadX3 = Math.round(scaleWidth4);
                            int licHeadY3 = Math.round(rotateDegree5);
                            int licHeadX4 = Math.round(cropWidth6);
                            int licHeadY4 = Math.round(cropHeight7);
                            // Head coordinates are relative to cardBitmap, not to the photo, and
                            // use the same formula. For example, 20, 40, 220, 60 with licHeadY3 =
                            // 340 cuts 200 by 280 at (20, 40).
                            headBitmap = Bitmap.createBitmap(cardBitmap,licHeadX1,licHeadY1,licHeadX2-licHeadX1,licHeadY3-licHeadY2);

                            // Scales to 60% with truncation, so 200 by 280 becomes 120 by 168. A
                            // head only 1 pixel wide or high would scale to 0 and throw.
                            Bitmap licenseHeadScaled = Bitmap.createScaledBitmap(headBitmap,
                                    (int) (headBitmap.getWidth() * 0.6),
                                    (int) (headBitmap.getHeight() * 0.6), true);

                            headPhoto.setScaleType(ImageView.ScaleType.FIT_XY);
                            headPhoto.setImageBitmap(licenseHeadScaled);
                            // end: kecilkan bitmap

                            break;
                            //end: Driving Lisence

                            //start: Ic
                        case "IC":
                            // Same two-step cut as the license branch, reading the IC preference
                            // files.
                            SharedPreferences sharedPrefIc = getContext()
                                    .getSharedPreferences("sharedPrefIc", Context.MODE_PRIVATE);
                            float icTxt = sharedPrefIc.getFloat("image_ic", 0);
                            float heightIcTxt = sharedPrefIc.getFloat("image_ic1", 1f);
                            float last2X = sharedPrefIc.getFloat("image_ic2", 2f);
                            float last2Y = sharedPrefIc.getFloat("image_ic3", 3f);
                            float scaleIcWidth = sharedPrefIc.getFloat("image_ic4", 4f);
                            float rotateIcDegree = sharedPrefIc.getFloat("image_ic5", 5f);
                            float cropIcWidth = sharedPrefIc.getFloat("image_ic6", 6f);
                            float cropDrHeight = sharedPrefIc.getFloat("image_ic7", 7f);


                            int icX1 = Math.round(icTxt);
                            int icY1 = Math.round(heightIcTxt);
                            int icX2 = Math.round(last2X);
                            int icY2 = Math.round(last2Y);
                            int icX3 = Math.round(scaleIcWidth);
                            int icY3 = Math.round(rotateIcDegree);
                            int icX4 = Math.round(cropIcWidth);
                            int icY4 = Math.round(cropDrHeight);

                            // Width is icX2 - icX1 and height is icY3 - icY2, in pixels of
                            // rotatedBitmap.
                            cardBitmap = Bitmap.createBitmap(rotatedBitmap, icX1, icY1, icX2-icX1, icY3-icY2);

                            idCardImage.setScaleType(ImageView.ScaleType.FIT_XY);
                            idCardImage.setImageBitmap(cardBitmap);

                            // start: kecilkan

                            SharedPreferences sharedPrefHeadIc = getContext()
                                    .getSharedPreferences("shareCropPrefIc", Context.MODE_PRIVATE);
                            float icTxt1 = sharedPrefHeadIc.getFloat("image_head_ic", 0);
                            float heightIcTxt2 = sharedPrefHeadIc.getFloat("image_head_ic1", 1f);
                            float last2X3 = sharedPrefHeadIc.getFloat("image_head_ic2", 2f);
                            float last2Y4 = sharedPrefHeadIc.getFloat("image_head_ic3", 3f);
                            float scaleIcWidth5 = sharedPrefHeadIc.getFloat("image_head_ic4", 4f);
                            float rotateIcDegree6 = sharedPrefHeadIc.getFloat("image_head_ic5", 5f);
                            float cropIcWidth7 = sharedPrefHeadIc.getFloat("image_head_ic6", 6f);
                            float cropDrHeight8 = sharedPrefHeadIc.getFloat("image_head_ic7", 7f);


                            int icHeadX1 = Math.round(icTxt1);
                            int icHeadY1 = Math.round(heightIcTxt2);
                            int icHeadX2 = Math.round(last2X3);
                            int icHeadY2 = Math.round(last2Y4);
                            int icHeadX3 = Math.round(scaleIcWidth5);
                            int icHeadY3 = Math.round(rotateIcDegree6);
                            int icHeadX4 = Math.round(cropIcWidth7);
                            int icHeadY4 = Math.round(cropDrHeight8);

                            // The head rectangle is taken inside the IC card bitmap just cut, not
                            // inside the photo.
                            headBitmap = Bitmap.createBitmap(cardBitmap, icHeadX1, icHeadY1, icHeadX2-icHeadX1, icHeadY3-icHeadY2);

                            Bitmap icHeadScaled = Bitmap.createScaledBitmap(headBitmap,
                                    (int) (headBitmap.getWidth() * 0.6),
                                    (int) (headBitmap.getHeight() * 0.6), true);

                            headPhoto.setScaleType(ImageView.ScaleType.FIT_XY);
                            headPhoto.setImageBitmap(icHeadScaled);
                            // end: kecilkan
                            break;
                            //end: Ic

                            //start: Passport
                        case "PASSPORT":

                            // Same two-step cut again, reading the passport preference files.
                            SharedPreferences sharedPrefPassport = getContext()
                                    .getSharedPreferences("sharedPrefPassport", Context.MODE_PRIVATE);
                            float passportText = sharedPrefPassport.getFloat("image_passport", 0);
                            float heightPassportTxt = sharedPrefPassport.getFloat("image_passport1", 1f);
                            float last3X = sharedPrefPassport.getFloat("image_passport2", 2f);
                            float last3Y = sharedPrefPassport.getFloat("image_passport3", 3f);
                            float scalePWidth = sharedPrefPassport.getFloat("image_passport4", 4f);
                            float rotatePDegree = sharedPrefPassport.getFloat("image_passport5", 5f);
                            float cropPWidth = sharedPrefPassport.getFloat("image_passport6", 6f);
                            float cropPHeight = sharedPrefPassport.getFloat("image_passport7", 7f);


                            int passX1 = Math.round(passportText);
                            int passY1 = Math.round(heightPassportTxt);
                            int passX2 = Math.round(last3X);
                            int passY2 = Math.round(last3Y);
                            int passX3 = Math.round(scalePWidth);
                            int passY3 = Math.round(rotatePDegree);
                            int passX4 = Math.round(cropPWidth);
                            int passY4 = Math.round(cropPHeight);

                            // Width is passX2 - passX1 and height is passY3 - passY2.
                            cardBitmap = Bitmap.createBitmap(rotatedBitmap, passX1, passY1, passX2-passX1, passY3-passY2);

                            idCardImage.setScaleType(ImageView.ScaleType.FIT_XY);
                            idCardImage.setImageBitmap(cardBitmap);

                            //start: kecilkan bitmap
                            SharedPreferences sharedPrefPassTxt = getContext()
                                    .getSharedPreferences("shareCropPrefPassport", Context.MODE_PRIVATE);
                            float passporText = sharedPrefPassTxt.getFloat("image_head_passport", 0);
                            float heightPassporTxt = sharedPrefPassTxt.getFloat("image_head_passport1", 1f);
                            float lastPX = sharedPrefPassTxt.getFloat("image_head_passport2", 2f);
                            float lastPY = sharedPrefPassTxt.getFloat("image_head_passport3", 3f);
                            float scalePassWidth = sharedPrefPassTxt.getFloat("image_head_passport4", 4f);
                            float rotatePassDegree = sharedPrefPassTxt.getFloat("image_head_passport5", 5f);
                            float cropPassWidth = sharedPrefPassTxt.getFloat("image_head_passport6", 6f);
                            float cropPassHeight = sharedPrefPassTxt.getFloat("image_head_passport7", 7f);

                            int passHeadX1 = Math.round(passporText);
                            int passHeadY1 = Math.round(heightPassporTxt);
                            int passHeadX2 = Math.round(lastPX);
                            int passHeadY2 = Math.round(lastPY);
                            int passHeadX3 = Math.round(scalePassWidth);
                            int passHeadY3 = Math.round(rotatePassDegree);
                            int passHeadX4 = Math.round(cropPassWidth);
                            int passHeadY4 = Math.round(cropPassHeight);

                            // The head rectangle is relative to the passport card bitmap.
                            headBitmap = Bitmap.createBitmap(cardBitmap, passHeadX1,passHeadY1,passHeadX2-passHeadX1,passHeadY3-passHeadY2);

                            Bitmap passportHeadScaled = Bitmap.createScaledBitmap(headBitmap,
                                    (int) (headBitmap.getWidth() * 0.6),
                                    (int) (headBitmap.getHeight() * 0.6), true);

                            headPhoto.setScaleType(ImageView.ScaleType.FIT_XY);
                            headPhoto.setImageBitmap(passportHeadScaled);
                            //end: kecilkan bitmap
                            break;
                            //end: Passport
                    }

                    // Reached only after every crop succeeded. The dialog it shows becomes
                    // captureDialog, which the OCR task's onPostExecute later dismisses.
                    showCapturingDialog();

                           // A one-shot 10 ms timer. OCR starts from onFinish on the main thread
                           // after this method has returned, and it reads cardBitmap and
                           // selectedIdType at that moment rather than now.
                           new CountDownTimer(10, 10) {
                               public void onTick(long millisUntilFinished) {

                               }

                               public void onFinish() {

                                   Log.d(TAG, "selected id  type: " + selectedIdType);

                                   // useCroppedArea is false as declared and is never reassigned
                                   // in this class. Moving the spinner to match runs
                                   // onItemSelected, which sets the same type again.
                                   switch (selectedIdType) {
                                       case "IC":

                                           new getOCRTask(cardBitmap, useCroppedArea, CommonUtilities.IC_CARD_TYPE).execute();
                                           idTypeSpinner.setSelection(1);
                                           break;

                                       case "LICENSE":

                                           new getOCRTask(cardBitmap, useCroppedArea, CommonUtilities.LICENSE_CARD_TYPE).execute();
                                           idTypeSpinner.setSelection(2);
                                           break;

                                       case "PASSPORT":

                                           new getOCRTask(cardBitmap, useCroppedArea, CommonUtilities.PASSPORT_CARD_TYPE).execute();
                                           idTypeSpinner.setSelection(3);
                                           break;
                                   }
                               }

                           }.start();

                    /* delete the photo and create an empty file in the app folder */
                    String defaultFolderPath =
                            Environment.getExternalStorageDirectory() +
                                    File.separator + "pruksa" + File.separator + "default";

                    // The photo is deleted right after the timer starts; OCR works from cardBitmap
                    // in memory.
                    imgFile.delete();

                    FileOutputStream out = null;

                    // Creates a zero-length file named by the current milliseconds in the default
                    // folder. If that folder does not exist, the FileNotFoundException is caught
                    // and only printed.
                    File root = new File(defaultFolderPath, String.valueOf(System.currentTimeMillis()) +".jpg" );

                    try
                    {
                        out = new FileOutputStream(root);
                        out.flush();
                        out.close();
                    } catch (FileNotFoundException e)
                    {
                        e.printStackTrace();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }


                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Any failure while decoding, cropping or scaling lands here. Those steps run
                    // before showCapturingDialog, so no capturing dialog is left open.
                    Toast.makeText(getActivity(), "Could not read the card from the photo", Toast.LENGTH_SHORT).show();
                }
            }

        } else if (requestCode == 101)
        {
            // Only the first permission is rechecked before the camera is relaunched through
            // startCameraCapture, which reuses the stored photoTimestamp.
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED)
            {
                pendingSettingsPermission = false;
                startCameraCapture(1);
            }
        }
    }

    /**
     * The dialog cannot be cancelled and has no button, so it stays open until
     * dismissCaptureDialog closes it.
     */
    private void showCapturingDialog()
    {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_no_button,null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);

        LinearLayout layout =  dialogView.findViewById(R.id.layout_root);
        ImageView dialogIcon = dialogView.findViewById(R.id.img_icon);
        TextView statusMsg = dialogView.findViewById(R.id.tv_msg);

        // IF current build version support backdrop drawable
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            layout.setBackgroundResource(R.drawable.common_dialog);

        try
        {
            dialogIcon.setImageResource(R.drawable.icon_alert);
            statusMsg.setText(getResources().getString(R.string.txt_capturing_data));
        }
        catch (Exception ex)
        {
            Log.e("OCRSettingsFragment", ex.getMessage() + "");
        }

        captureDialog = builder.create();
        captureDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        captureDialog.show();
    }

    /**
     * Runs recognition off the main thread and then writes the results into the two edit fields.
     * Each instance keeps the bitmap reference it was built with, so a later reassignment of
     * cardBitmap does not affect a running task.
     */
    private class getOCRTask extends AsyncTask<Void, Void, Void>
    {

        Bitmap bitmap;
        /**
         * Passed through unchanged to the card reader as its detailed flag.
         */
        boolean detailed;
        int cardType;

        getOCRTask(Bitmap bitmap, boolean detailed, int cardType)
        {
            this.bitmap = bitmap;
            this.detailed = detailed;
            this.cardType = cardType;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Made here, on the main thread: the reader is an Activity and needs a Looper.
            cardReader = new OCRCardReader();
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            // The recognition runs here on the background thread. onPostExecute, which reads
            // ocrName and ocrIc, is delivered only after doInBackground returns.
            recognizeCard(bitmap, cardDetails, detailed, cardType);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);

            // Dismisses whatever dialog captureDialog holds at this moment, normally the capturing
            // dialog shown before the timer started.
            dismissCaptureDialog();

            // A null or empty name clears the field, so text from an earlier scan does not remain.
            // Otherwise dots, backslashes and slashes are removed: "A. B/C" becomes "A BC".
            if(ocrName == null || ocrName.isEmpty())
                nameEdit.getText().clear();
            else
                nameEdit.setText(ocrName.replace(".","").replace("\\","").replace("/",""));

            // Spaces are removed from the number, so "123 456 789" becomes "123456789".
            if(ocrIc == null || ocrIc.isEmpty())
                idNoEdit.getText().clear();
            else
                idNoEdit.setText(ocrIc.replace(" ",""));
        }
    }

    /**
     * Fills a new details object through the reader and copies five of its fields. Only name and
     * IC leave the method, through ocrName and ocrIc; doInBackground discards the returned status
     * after it is logged here.
     */
    private Result2 recognizeCard(Bitmap valueBitmap, OCRCardDetails cardDetails, boolean detailed, int cardType)
    {
        OCRCardDetails recognized = new OCRCardDetails();
        OCRCardDetails details = new OCRCardDetails();
        // cardReader must already exist. onPreExecute creates it on the main thread before
        // doInBackground calls this.
        Result2 result2 = cardReader.getOCRCardDetails(valueBitmap, details, detailed, cardType);

        Log.d(TAG, "OCR status: " + result2.status);

        recognized.name = details.name;
        recognized.ic = details.ic;
        recognized.address = details.address;
        recognized.nationality = details.nationality;
        recognized.type = details.type;

        ocrName = recognized.name;
        ocrIc = recognized.ic;

        Log.d(TAG, "name: " + ocrName + "; ic: " + ocrIc);
        return result2;
    }

    /**
     * postRotate(90) turns the image clockwise, so width and height swap: a 1000 by 750 bitmap
     * becomes 750 by 1000. The final true enables filtering while resampling.
     */
    private Bitmap rotateBitmap90(Bitmap source)
    {

        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        Bitmap bmRotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        return bmRotated; }

    /**
     * Builds the Tess, tessdata and imgs paths under external storage. It creates missing folders
     * and copies a bundled raw resource whenever the checked file is absent. Runs once per
     * onCreate on the main thread, before any OCR task starts.
     */
    private void initTessData()
    {
        // Check for path Tess in external storage
        File filepathStorage = new File(Environment.getExternalStorageDirectory(), "Tess");
        File filepathStorageTessDir = new File(Environment.getExternalStorageDirectory() + "/Tess", "tessdata");
        File filepathStorageImgsDir = new File(Environment.getExternalStorageDirectory() + "/Tess", "imgs");
        File filepathStorageTessData = new File(Environment.getExternalStorageDirectory() + "/Tess/tessdata", "eng.traineddata");
        File filepathStorageTessDataNum = new File(Environment.getExternalStorageDirectory() + "/Tess/tessdata", "num.traineddata");
        File filepathStorageTessDataOcr = new File(Environment.getExternalStorageDirectory() + "/Tess/tessdata", "ocrimg.traineddata");
        File filepathStorageTessDataOcrb = new File(Environment.getExternalStorageDirectory() + "/Tess/tessdata", "ocrb.traineddata");
        File filepathStorageTessDataTha = new File(Environment.getExternalStorageDirectory() + "/Tess/tessdata", "tha.traineddata");
        File filepathStorageImgsOcr = new File(Environment.getExternalStorageDirectory() + "/Tess/imgs", "ocrimgimg.jpg");

        // mkdirs also creates missing parent folders. Its result is ignored, so if creation fails,
        // the later copies fail and are only printed.
        if (!filepathStorage.exists()){filepathStorage.mkdirs();}
        if (!filepathStorageTessDir.exists()){
            filepathStorageTessDir.mkdirs();
        }
        if (!filepathStorageImgsDir.exists()){filepathStorageImgsDir.mkdirs();}

        //check if eng.trained exist in tessdata, if not exist then copy raw file
        if (!filepathStorageTessData.exists()) {
            copyRawToStorage(R.raw.eng ,"eng.traineddata");
        }
        if (!filepathStorageTessDataNum.exists()) {
            copyRawToStorage(R.raw.num ,"num.traineddata");
        }
        if (!filepathStorageTessDataOcr.exists()) {
            copyRawToStorage(R.raw.ocr ,"ocr.traineddata");
        }
        if (!filepathStorageTessDataOcrb.exists()) {
            copyRawToStorage(R.raw.ocr ,"ocrb.traineddata");
        }
        if (!filepathStorageTessDataTha.exists()) {
            copyRawToStorage(R.raw.ocr ,"tha.traineddata");
        }
        if(!filepathStorageImgsOcr.exists()){
            copyRawToStorage(R.raw.ocrimg,"ocr.jpg");
        }
    }

    /**
     * The destination folder is chosen by name. A name containing "data" goes to Tess/tessdata and
     * any other name goes to Tess/imgs, so "eng.traineddata" lands in tessdata and "ocr.jpg" in
     * imgs.
     */
    private void copyRawToStorage(int id, String filename) {
        String newFileCopy;
        if (filename.contains("data")) {
            newFileCopy = Environment.getExternalStorageDirectory() + "/Tess/tessdata/" + filename;
        } else {
            newFileCopy = Environment.getExternalStorageDirectory() + "/Tess/imgs/" + filename;
        }

        InputStream in;
        try {
            // The output is opened first. If it cannot be created, the raw resource is never
            // opened and the FileNotFoundException is printed.
            FileOutputStream out = new FileOutputStream(newFileCopy);
            in = getResources().openRawResource(id);
            //Transfer bytes from in to out
            byte[] buff = new byte[1024];
            int len;
            // read returns -1 at the end of the stream. Each chunk of up to 1024 bytes is written
            // with its actual length.
            try { while ((len = in.read(buff)) > 0) {
                out.write(buff, 0, len);
            }
            } finally {
                // Both streams are closed in finally even when a read or write throws; that
                // exception then reaches the IOException handler.
                in.close();
                out.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks inSampleSize from the screen density: up to 265 dpi gives 1, 266 to 340 gives 4, and
     * above 340 gives 2. Each dimension is divided by the sample size, so a 4000 by 3000 photo
     * decodes to 1000 by 750 at 320 dpi and to 2000 by 1500 at 480 dpi. Returns null when the file
     * cannot be decoded.
     */
    private Bitmap decodeSampledBitmap(String pathName) {
        Bitmap image = null;
        try {
            BitmapFactory.Options sBmOptions = new BitmapFactory.Options();
            int anInt = getResources().getDisplayMetrics().densityDpi;
            if(anInt <= 265){
                sBmOptions.inSampleSize = 1;
            }else if(anInt >= 265 && anInt <= 340){
                sBmOptions.inSampleSize = 4;
            }else{
                sBmOptions.inSampleSize = 2;
            }
            image = BitmapFactory.decodeFile(pathName,sBmOptions);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Re-read on every resume because the crop activity is started without a result. The label
        // is replaced only when the flag is "Y"; otherwise the text set by bindViews stays.
        cropSettingUpdated = appPrefs.getString("ocrCropSettingIsUpdated", "");
        lastUpdatedDateTime = appPrefs.getString("ocrLastUpdatedDateTime", "");

        if(cropSettingUpdated.equalsIgnoreCase("Y"))
        {
            String template = getResources().getString(R.string.txt_last_updated_on);
            String lastUpdate = template.replace("[date]", lastUpdatedDateTime);
            lastUpdatedText.setText(lastUpdate);
            lastUpdatedText.setVisibility(View.VISIBLE);
        }

        updateStatusIcons();
    }

    /**
     * A type shows the green check when any of its head-rectangle values 5, 6 and 7 differs from
     * the default passed here. The license and passport checks use defaults 5, 6, 7; the IC check
     * uses 1, 2, 3. A type shows the decline icon when its three keys are absent or when the
     * stored values equal those defaults exactly.
     */
    private void updateStatusIcons()
    {
        //license
        SharedPreferences sharedPreferencesType = getContext().getSharedPreferences("shareCropPrefLicense", Context.MODE_PRIVATE);
        float getHeadLicTxt5 = sharedPreferencesType.getFloat("image_head_license5",5);
        float getHeadLicTxt6 = sharedPreferencesType.getFloat("image_head_license6",6);
        float getHeadLicTxt7 = sharedPreferencesType.getFloat("image_head_license7",7);


        //ic
        SharedPreferences sharedPreferencesIcType = getContext()
                .getSharedPreferences("shareCropPrefIc", Context.MODE_PRIVATE);
        float retrieveByIcIdHerd5 = sharedPreferencesIcType.getFloat("image_head_ic5",1f);
        float retrieveByIcHeadX = sharedPreferencesIcType.getFloat("image_head_ic6",2f);
        float retrieveByIcHeadY = sharedPreferencesIcType.getFloat("image_head_ic7",3f);


        //passport
        SharedPreferences sharedPassTxtType = getContext()
                .getSharedPreferences("shareCropPrefPassport", Context.MODE_PRIVATE);
        float retrieveByPassIdHerd5 = sharedPassTxtType.getFloat("image_head_passport5",5);
        float retrieveByPassHeadX = sharedPassTxtType.getFloat("image_head_passport6",6);
        float retrieveByPassHeadY = sharedPassTxtType.getFloat("image_head_passport7",7);

        // Exact float comparison works here because an absent key returns the literal default
        // unchanged.
        if(getHeadLicTxt5 == 5 && getHeadLicTxt6 == 6 && getHeadLicTxt7 == 7){
            licenseStatusIcon.setImageResource(R.drawable.icn_decline1);

        }else{
            licenseStatusIcon.setImageResource(R.drawable.icn_checked_green);
        }

        if(retrieveByIcIdHerd5 == 1f && retrieveByIcHeadX == 2f && retrieveByIcHeadY == 3f){
            idStatusIcon.setImageResource(R.drawable.icn_decline1);

        }else{
            idStatusIcon.setImageResource(R.drawable.icn_checked_green);
        }

        if(retrieveByPassIdHerd5 == 5 && retrieveByPassHeadX == 6 && retrieveByPassHeadY == 7){
            passportStatusIcon.setImageResource(R.drawable.icn_decline1);

        }else{
            passportStatusIcon.setImageResource(R.drawable.icn_checked_green);
        }
    }

    private void hideKeyboard(View view)
    {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the view's window token, so any view attached to the window can be passed in.
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void dismissCaptureDialog()
    {
        // The guard makes a call with no dialog, or with one already closed, do nothing.
        if(captureDialog != null && captureDialog.isShowing())
            captureDialog.dismiss();
    }

    /**
     * For request code 1 outside crop mode, relaunches the camera with the file name from the last
     * capturePhoto call, so onActivityResult looks for the same file. The flags for code 1 are set
     * even in crop mode, and other codes do nothing.
     */
    private void startCameraCapture(int requestCode)
    {
        switch (requestCode)
        {
            case 1:
                CommonUtilities.keypadVisibleFlag = true;
                CommonUtilities.popupShownFlag = true;
                if(!isCropMode)
                {
                    Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                    File file = new File(Environment.getExternalStorageDirectory(), "img_" + photoTimestamp + ".jpg");
                    intent.putExtra("output", FileProvider.getUriForFile(getActivity(), "com.ixririx.pruksa.provider", file));
                    startActivityForResult(intent, requestCode);
                }
                break;

            default:break;
        }
    }

    CropImageView cropImageView;
    private Bitmap orientedBitmap;
    Bitmap rotatedBitmap;
    /**
     * The last card cut in onActivityResult. The OCR timer hands it to the task when it fires.
     */
    Bitmap cardBitmap;
    Bitmap fullBitmap;
    Bitmap headBitmap;
    ImageView headPhoto;
    /**
     * Passed to every OCR task as its detailed flag.
     */
    private boolean useCroppedArea = false;
    private OCRCardDetails cardDetails;
    /**
     * Replaced by a new reader in onPreExecute for every OCR task.
     */
    private OCRCardReader cardReader;
    /**
     * Set by capturePhoto and read when matching the photo file name, both in onActivityResult and
     * in startCameraCapture.
     */
    private String photoTimestamp = "";

    /**
     * Chooses the crop activity (true) or the camera (false) when a type is picked in the chooser.
     */
    private boolean isCropMode = false;

    private static final String TAG = "OCRSettingsFragment";

    /**
     * Index 0 is camera and index 1 is storage write. Index 0's name is also the key stored in
     * permissionPrefs.
     */
    String[] permissions = {"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"};
    /**
     * Set when the user is sent to the settings page and cleared when the camera permission is
     * found granted on return.
     */
    private boolean pendingSettingsPermission = false;

    /**
     * Strings read from appPrefs; only "Y" and "N" are compared against.
     */
    private String ocrSupported = "";
    private String ocrEnabled = "";
    private String cropSettingUpdated = "";
    private String lastUpdatedDateTime = "";
}
