/*
 * Runs a guard's scanning screen: frames from the device camera go to a ZBar ImageScanner, and a
 * decoded code, or one typed into the overlay box, is routed by its first character to a resident
 * lookup or a visitor lookup on the web service. Each lookup is an AsyncTask that writes the reply
 * into shared fields of the fragment, then in onPostExecute chooses a dialog: resident profile,
 * check-out, pending invite, a message, or a blacklist check that leads to walk-in registration.
 * The preview stops as soon as a code is decoded, and most dialog paths end in resumeScanning,
 * which restarts the preview and the focus loop. All four tasks share one RequestParams instance
 * and the responseData and requestSuccess fields, so only one request should be in flight at a
 * time.
 */
package com.ixririx.pruksa.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.pruksa.fragment.Security.EditVisitor1Fragment;
import com.ixririx.pruksa.fragment.Security.RegisterWalkInVisitorNew1;
import com.ixririx.pruksa.fragment.Security.SecurityHomeBottomMenuFragment;
import com.ixririx.pruksa.qrcode.CameraPreview;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.DownloadImageTask;
import com.ixririx.pruksa.utils.SendEmailWebservices;
import com.ixririx.pruksa.utils.SendPushNotification;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the camera, the scanner and every visitor and resident value as instance fields. The
 * AsyncTask inner classes fill these fields on a background thread and the dialog methods read
 * them later on the main thread, so any value a dialog shows is whatever the most recent task
 * stored.
 */
public class ScanQRcodeFragment extends Fragment {
    /**
     * Opened in onCreate and reopened in onResume after onPause released it; null when Camera.open
     * fails or after releaseCamera.
     */
    private Camera camera;
    private CameraPreview cameraPreview;
    /**
     * Configured in onCreate to scan every third pixel row and column, and reused for every
     * preview frame.
     */
    ImageScanner imageScanner;
    /**
     * Created on the main thread in onCreate so that autofocus can be rescheduled one second after
     * each focus attempt finishes.
     */
    private Handler handler;
    /**
     * qrCode holds the last decoded or typed code, including its one-character prefix; condoId
     * comes from the session and must match the company or neighbourhood id the server returns for
     * a code to be accepted.
     */
    private String qrCode, condoId;
    private static final String TAG = "ScanQRcodeFragment";
    private SendPushNotification pushNotifier;
    RequestParams tempParams = new RequestParams();
    ArrayList<HashMap<String, String>> resultRows = new ArrayList<>();
    private ImageButton backButton;
    /**
     * Values sent as sAction to select the server operation for each task.
     */
    private String updateStatusAction = "updtVisitorStatus", deviceTokenAction = "getDeviceToken";
    private String userAction = "getUser", blacklistAction = "checkVisitorBlacklist", visitorAction = "getVisitor2";
    private String checkInNotifyAction = "VISIT_NOTIFY_CHECKIN", checkOutAction = "CHECK_OUT";
    private SharedPreferences permissionPrefs;
    private int editTextWidth;
    /**
     * Kept as fields so that their button and cancel listeners can dismiss them after creation.
     */
    private AlertDialog residentProfileDialog, pendingVisitDialog, checkOutDialog, actionSuccessDialog,
            blacklistDialog;
    private SessionManager sessionManager;
    /**
     * Read from the session in onCreate; authToken goes out as sToken on every request, and userId
     * goes out as iCompanyUserId on status updates.
     */
    private String authToken, userId, userType;
    /**
     * Shared by every task. Each doInBackground puts its own keys into this same object, so keys
     * set by an earlier request stay in later requests unless they are overwritten.
     */
    RequestParams requestParams = new RequestParams();
    String resultMessage;
    private String pendingAction;
    /**
     * Set by doInBackground from the web service reply and read by the same task's onPostExecute.
     */
    HashMap<String, Object> responseData;
    JSONArray dataArray;
    ImageView photoView;
    /**
     * Parsed from the reply's success value; onPostExecute branches on it. UserTask also sets it
     * to false when the visitor JSON cannot be parsed.
     */
    Boolean requestSuccess;
    /**
     * previewStopped is true from a decode until resumeScanning restarts the preview.
     * autoFocusEnabled gates the repeating focus loop, and photoCaptured is set after any
     * successful image result.
     */
    private boolean previewStopped = false, visitorScan, autoFocusEnabled = true, photoCaptured = false;
    /**
     * flowStep 0 lets a camera decode start a visitor lookup and lets a clean blacklist result
     * open walk-in registration; it becomes 1 after that screen opens and is reset to 0 in
     * onCreateView and onResume. walkInPending is 1 while walk-in registration is on top, so
     * onPause keeps the camera.
     */
    private int flowStep = 0, walkInPending = 0;
    Fragment parentFragment = null;
    /**
     * When this flag is true and the camera permission is granted, onResume launches the photo
     * capture.
     */
    private boolean cameraPermissionPending = false;
    /**
     * Index 0 (camera) is checked before launching a capture and index 1 (storage) before opening
     * the gallery.
     */
    String[] requiredPermissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Filled from the JSON returned by GetResident and UserTask. Values come from
     * JSONObject.getString, so a JSON null arrives as the text "null"; that is why the photo
     * checks compare against that string.
     */
    private String blacklistCheckResult, stayDuration, checkInTime, checkOutTime, checkInDuration, visitType,
            visitTime, departTime, vehicleNo, residentName, residentId, residentUnitNo,
            residentUnit, residentPhoto, residentSex, residentCompanyId, visitorName, visitorId, neighbourhoodId, blockstreetId, unitId, savedImgPath = "",
            visitPurpose, visitorGender, visitorPhoto, visitorIdPhoto, visitorMobile, visitorIdType, visitorIdNo,
            withVehicle, visitToken, recurring, visitDate, departDate, visitorBlacklisted, visitorKey, visitorExtraField, visitStatus, visitPassNo, totalVisitors;
    private String visitorIdHint = "", defaultVisitorId = "";
    static {
        // Runs once when the class is initialised, so the native library is already loaded before
        // onCreate builds the ImageScanner.
        System.loadLibrary("iconv");
    }

    //Fragment stuff
    @Override
    public void onPause() {
        // Pausing normally frees the camera for other apps. While walk-in registration is showing,
        // the camera is kept, and onResume clears the flag when this screen comes back.
        super.onPause();
        if (walkInPending != 1)
            releaseCamera();
    }

    @Override
    public void onResume() {
        // The steps below rebuild what onPause took down: they reopen the camera and rearm the
        // preview, retry a capture that was waiting on permission, and reset flowStep.
        super.onResume();

        if (walkInPending == 1)   // back from the walk-in registration
            walkInPending = 0;

        // The camera released in onPause is opened again and handed to the preview, which
        // restarts it with the focus loop.
        if (camera == null) {
            camera = openCamera();
            // releaseCamera cleared this flag, so it is switched back on here; otherwise
            // autoFocusRunnable would not restart the focus loop on the reopened camera.
            autoFocusEnabled = true;
            cameraPreview.setCamera(camera);
        }

        // A capture that was waiting for camera permission is launched here once the permission
        // check passes on return to the screen.
        if (cameraPermissionPending) {
            if (ContextCompat.checkSelfPermission(getActivity(), requiredPermissions[0])
                    == PackageManager.PERMISSION_GRANTED) {
                launchImageSource(1);
            }
        }

        // Resetting to 0 lets the next camera decode start a visitor lookup again after returning
        // from walk-in registration or edit screens.
        this.flowStep=0;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout supplies the preview frame and the back button; the manual-entry controls are
        // built in code by addManualEntry.
        View rootView = inflater.inflate(R.layout.activity_scan_qrcode, container, false);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
        this.flowStep = 0; //initialise.
        // camera is the one opened in onCreate(); it is null here if opening failed.
        cameraPreview = new CameraPreview(getActivity(), camera, previewCallback, autoFocusCallback);
        // The CameraPreview is added first and addManualEntry adds its overlay afterwards; a
        // FrameLayout draws later children on top, so this order keeps the input box visible over
        // the camera image.
        FrameLayout preview = (FrameLayout) rootView.findViewById(R.id.cameraPreview);
        preview.addView(cameraPreview);
        addManualEntry(preview);
        backButton = (ImageButton) rootView.findViewById(R.id.img_navigate_back);

        // Back reinstalls the activity toolbar, then pops one back-stack entry. With exactly one
        // entry, the action bar is shown only if the previous screen tag is TabVisitorFragment;
        // otherwise it stays hidden.
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                setupToolbar();

                if (getActivity().getSupportFragmentManager().getBackStackEntryCount() == 1) {
                    // previousFragmentTag is a static field that the invite-pending and walk-in
                    // flows set to ScanQRcodeFragment before navigating.
                    if (SecurityHomeActivityBM.previousFragmentTag.equals("TabVisitorFragment"))
                        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
                    else
                        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    getActivity().getSupportFragmentManager().popBackStack();
                    ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

                }

            }
        });


        return rootView;
    }


    //onActivityResult
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Image results are handled only for RESULT_OK with request code 1 (camera) or 2
        // (gallery). For other results, codes 101 and 103 recheck the camera or storage permission
        // and launch the matching image source if it is now granted.
        super.onActivityResult(requestCode, resultCode, data);
        File imgFile = null;
        Activity thisActivity = getActivity();

        if (resultCode == thisActivity.RESULT_OK) {
            if (requestCode == 1) {
                // The capture intent wrote to temp.jpg at the root of external storage (see
                // launchImageSource), so the root listing is searched for that exact name. A null
                // listing is treated as empty.
                File folder = new File(Environment.getExternalStorageDirectory().toString());

                File[] files = folder.listFiles();
                for (File file : files != null ? files : new File[0]) {
                    if (file.getName().equals("temp.jpg")) {
                        imgFile = file;
                    }
                }

                // resize the bitmap
                try {

                    // Default options, so the full-resolution image is decoded before it is scaled
                    // down.
                    BitmapFactory.Options options = new BitmapFactory.Options();


                    // If temp.jpg was not found, imgFile stays null, and the exception from this
                    // call is caught by the outer catch, which leaves the photo view unchanged.
                    Bitmap originalUserImgBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
                    // Both sides come from fixed dimension resources, so the bitmap is stretched
                    // to that box without keeping its aspect ratio.
                    int targetWidth = (int) getResources().getDimension(R.dimen.imgview_img_width);
                    int targetHeight = (int) getResources().getDimension(R.dimen.imgview_img_height);

                    Bitmap resizedUserImgBitmap = Bitmap.createScaledBitmap(
                            originalUserImgBitmap, targetWidth, targetHeight, true);

                    // put image to view
                    photoView.setImageBitmap(resizedUserImgBitmap);

                    // save photo to somewhere as permanent storage
                    String rootDir = Environment.getExternalStorageDirectory() + File.separator + "pruksa";
                    // The permanent copy goes into the default subfolder, after the temporary
                    // capture file is deleted.
                    String userAvatarDir = rootDir + File.separator + "default";

                    // delete temporary camera file
                    imgFile.delete();

                    // Named by System.currentTimeMillis(), so saves made at different milliseconds
                    // get distinct names.
                    File userImgFile = new File(userAvatarDir, String.valueOf(System.currentTimeMillis()) + ".jpg");

                    // Write errors are only printed. The resized bitmap is already in photoView,
                    // so the screen shows the photo even if saving fails.
                    try {
                        FileOutputStream fOut = new FileOutputStream(userImgFile);
                        // JPEG quality 85 of 100 trades some detail for a smaller file.
                        resizedUserImgBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
                        fOut.flush();
                        fOut.close();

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

            } else if (requestCode == 2) {
                // The picked content Uri is resolved to a file path through the MediaStore DATA
                // column, and that path is decoded directly.
                Uri selectedImageUri = data.getData();
                String[] projection = {MediaStore.Images.Media.DATA};
                Cursor cursor = getActivity().getContentResolver().query(selectedImageUri, projection, null, null, null);
                cursor.moveToFirst();
                String tempPath = cursor.getString(cursor.getColumnIndex(projection[0]));
                cursor.close();

                // The gallery image is scaled to the same fixed box as the camera image but is not
                // saved anywhere.
                Bitmap bitmapPreview = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(tempPath),
                        (int) getResources().getDimension(R.dimen.imgview_img_width),
                        (int) getResources().getDimension(R.dimen.imgview_img_height), true);

                Log.w(TAG, tempPath + "");
                photoView.setImageBitmap(bitmapPreview);

            }

            // Set after any RESULT_OK, whatever the request code.
            photoCaptured = true;
        } else if (requestCode == 101) {
            if (ContextCompat.checkSelfPermission(getActivity(), requiredPermissions[0])
                    == PackageManager.PERMISSION_GRANTED) {
                cameraPermissionPending = false;
                launchImageSource(1);
            }
        } else if (requestCode == 103) {
            if (ContextCompat.checkSelfPermission(getActivity(), requiredPermissions[1])
                    == PackageManager.PERMISSION_GRANTED) {
                launchImageSource(2);
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 100 comes from the camera re-request in the rationale dialog below; code
        // 102 comes from the storage re-request.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Activity thisActivity = getActivity();

        if (requestCode == 100) {

            // Ends true only if every entry is granted; for example, [GRANTED, DENIED] stops at
            // the second entry with false. An empty result, as when the request is interrupted,
            // stays false.
            boolean allkPermissionGranted = false;
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    allkPermissionGranted = true;
                } else {
                    allkPermissionGranted = false;
                    break;
                }
            }

            // All Permission are OK

            if (allkPermissionGranted) {
                // do the task related to the permission

                launchImageSource(1);


            } else {

                // When a rationale is due, the camera dialog wins over the storage dialog. If
                // neither permission wants a rationale, the user chose not to be asked again and
                // only a toast is shown.
                if (ActivityCompat.shouldShowRequestPermissionRationale(thisActivity, Manifest.permission.CAMERA)) {

                    AlertDialog.Builder permissionDialogBuilder = new AlertDialog.Builder(thisActivity);

                    TextView permissionDialogTitle = new TextView(thisActivity);

                    permissionDialogTitle.setText(getResources().getString(R.string.txt_allow_ineighbour_camera));

                    permissionDialogTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                    permissionDialogTitle.setTypeface(null, Typeface.BOLD);
                    permissionDialogTitle.setTextSize(18);
                    permissionDialogTitle.setPadding(60, 50, 0, 0);

                    permissionDialogBuilder.setCustomTitle(permissionDialogTitle);

                    permissionDialogBuilder.setMessage("This lets you use your camera inside of Parkside");

                    permissionDialogBuilder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.cancel();
                            // ALLOW asks again for the camera alone under code 100, which reenters
                            // this method.
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
                        }
                    });

                    permissionDialogBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                        }
                    });

                    permissionDialogBuilder.show();

                } else if (ActivityCompat.shouldShowRequestPermissionRationale(thisActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    AlertDialog.Builder permissionDialogBuilder = new AlertDialog.Builder(thisActivity);

                    TextView permissionDialogTitle = new TextView(thisActivity);

                    permissionDialogTitle.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                    permissionDialogTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                    permissionDialogTitle.setTypeface(null, Typeface.BOLD);
                    permissionDialogTitle.setTextSize(18);
                    permissionDialogTitle.setPadding(60, 50, 0, 0);

                    permissionDialogBuilder.setCustomTitle(permissionDialogTitle);

                    permissionDialogBuilder.setMessage("This lets Parkside store and access information like photos on your phone and its SD card.");

                    permissionDialogBuilder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.cancel();
                            // Storage is requested under code 102, so the answer reaches the
                            // branch below that opens the gallery.
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                        }
                    });

                    permissionDialogBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });

                    permissionDialogBuilder.show();

                } else {

                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();

                }

            }


        } else if (requestCode == 102) {

            // Only the first result is checked, since code 102 is always requested here with a
            // single permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                launchImageSource(2);

            } else {

                if (ActivityCompat.shouldShowRequestPermissionRationale(thisActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    AlertDialog.Builder permissionDialogBuilder = new AlertDialog.Builder(thisActivity);

                    TextView permissionDialogTitle = new TextView(thisActivity);

                    permissionDialogTitle.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                    permissionDialogTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                    permissionDialogTitle.setTypeface(null, Typeface.BOLD);
                    permissionDialogTitle.setTextSize(18);
                    permissionDialogTitle.setPadding(60, 50, 0, 0);

                    permissionDialogBuilder.setCustomTitle(permissionDialogTitle);

                    permissionDialogBuilder.setMessage("This lets Parkside store and access information like photos on your phone and its SD card.");

                    permissionDialogBuilder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.cancel();
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                        }
                    });

                    permissionDialogBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });

                    permissionDialogBuilder.show();

                } else {

                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();

                }
            }

        }
    }

    // 1 takes a photo with the camera, 2 picks an image from the gallery
    private void launchImageSource(int requestOption) {

        switch (requestOption) {
            case 1:
                // The capture app writes to the FileProvider Uri of temp.jpg, which is the same
                // file onActivityResult looks for by name.
                Intent action = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                File OUT_JPEG = new File(Environment
                        .getExternalStorageDirectory(), "temp.jpg");

                action.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(),
                        "com.ixririx.pruksa.provider", OUT_JPEG));
                startActivityForResult(action, 1);
                CommonUtilities.cameraLaunched = true;
                break;
            case 2:

                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 2);

                break;
            default:
                return;
        }
        // Reached only from cases 1 and 2, because default returns before the break.
        CommonUtilities.mediaPickerLaunched = true;


    }

    /**
     * Runs for every preview frame until a code is found. ZBar's Y800 format reads the leading
     * width×height luminance bytes of the preview buffer as a greyscale image, so the frame is
     * passed as-is, with no conversion.
     */
    Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();

            Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(data);

            // Returns how many symbols were decoded; 0 means nothing was found and the frame is
            // dropped.
            int result = imageScanner.scanImage(barcode);

            if (result != 0) {
                // Clearing the callback and stopping the preview keeps later frames from starting
                // more lookups while this one is being handled. resumeScanning undoes all three
                // steps.
                autoFocusEnabled = false;
                ScanQRcodeFragment.this.camera.setPreviewCallback(null);
                ScanQRcodeFragment.this.camera.stopPreview();

                // If a frame holds several symbols, the last one's data is kept.
                for (Symbol sym : imageScanner.getResults()) {
                    qrCode = sym.getData();

                }

                // Stamps a local check-in time. A visitor lookup later overwrites it with the
                // server's checkin value.
                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                Calendar c = Calendar.getInstance();
                String checkInDateTime = sdf.format(c.getTime());
                checkInTime = checkInDateTime;
                previewStopped = true;

                // Posts an alert with a sound on every successful decode. It uses notification id
                // 0, so each scan replaces the previous alert. The sound is addressed as a raw
                // resource by its numeric id.
                NotificationManager notification = (NotificationManager) getActivity().
                        getSystemService(Context.NOTIFICATION_SERVICE);
                Uri path3 = Uri.parse("android.resource://" + getActivity().getPackageName() + "/2131689474");
                NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity().getApplicationContext());
                builder.setSound(path3);
                builder.setSmallIcon(R.drawable.icon_alert);
                notification.notify(0, builder.build());
                // Splits off the first character; for example, "R123" gives prefix "R" and "123",
                // which is sent as the resident id. Visitor codes are sent whole, prefix included.
                String prefix = qrCode.substring(0, 1);
                String getQrCode = qrCode.substring(1, qrCode.length());

                // codes starting with "R" belong to residents, all others to visitors
                if (prefix.equalsIgnoreCase("R")) {
                    new GetResident(userAction, authToken, getQrCode).execute();
                } else {
                    visitorScan = true;
                    // Only a camera decode with flowStep 0 starts a visitor lookup; with flowStep
                    // 1 the preview stays stopped until something calls resumeScanning.
                    if (flowStep == 0) {
                        new UserTask(visitorAction, authToken,visitorIdHint, qrCode).execute();
                    }
                }
            }
        }
    };


    /**
     * Forms a loop: autoFocus finishes, the runnable is posted one second later, and the runnable
     * calls autoFocus again. Clearing autoFocusEnabled breaks the loop at the next run.
     */
    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            //callback after auto focus triggerred.
            handler.postDelayed(autoFocusRunnable, 1000);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The camera is opened here, before onCreateView, because the CameraPreview is built with
        // it there.
        super.onCreate(savedInstanceState);

        permissionPrefs = getActivity().getSharedPreferences("permissionStatus",
                Context.MODE_PRIVATE);

        pushNotifier = new SendPushNotification();
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        // The token, user id, company id and user type are read once; each task later sends
        // authToken, and company ids are compared against condoId.
        HashMap<String, String> user = sessionManager.getUserDetails();
        authToken = user.get("token");
        userId = user.get("userid");
        condoId = user.get("condoid");
        userType = user.get("usertype");

        // Locks this screen to portrait.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Must exist before the preview starts focusing, because autoFocusCallback posts to it.
        handler = new Handler();
        camera = openCamera();
        imageScanner = new ImageScanner();
        // A density of 3 on both axes scans every third line, which makes each frame cheaper to
        // process.
        imageScanner.setConfig(0, Config.X_DENSITY, 3);
        imageScanner.setConfig(0, Config.Y_DENSITY, 3);
    }

    //Private methods
    private void addManualEntry(FrameLayout preview) {
        RelativeLayout rlToolbar = new RelativeLayout(getActivity());
        RelativeLayout rlQRcode = new RelativeLayout(getActivity());
        LinearLayout llEditText = new LinearLayout(getActivity());

        rlToolbar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        preview.addView(rlToolbar);

        RelativeLayout.LayoutParams rlLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams layoutParamsQR = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        rlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        int topMargin = (int) getResources().getDimension(R.dimen.activity_login_form_margin_size);
        int buttonMargin = (int) getResources().getDimension(R.dimen.activity_login_button_margin_size);
        rlLayoutParams.setMargins(0, 0, 0, topMargin);
        rlQRcode.setLayoutParams(layoutParamsQR);
        llEditText.setLayoutParams(rlLayoutParams);
        llEditText.setOrientation(LinearLayout.HORIZONTAL);
        rlToolbar.addView(llEditText);
        llEditText.addView(rlQRcode);


        // Chooses the box width by screen density; for example, a 240 dpi screen uses
        // drawer_slider_width, while a 320 dpi screen uses profile_height.
        if (getResources().getDisplayMetrics().densityDpi <= 265)
            editTextWidth = (int) (getResources().getDimension(R.dimen.drawer_slider_width));
        else {
            editTextWidth = (int) (getResources().getDimension(R.dimen.profile_height));

        }

        int scaleValueEditText = (int) getResources().getDimension(R.dimen.login_banner_logo_width);

        final EditText etQR = new EditText(getActivity());

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(editTextWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.setMargins(0, 0, 0, topMargin);
        etQR.setLayoutParams(layoutParams);
        // The EditText needs an id so that the arrow's END_OF, ALIGN_TOP and ALIGN_BOTTOM rules
        // can refer to it.
        int id = etQR.generateViewId();
        etQR.setId(id);
        etQR.setBackground(getResources().getDrawable(R.drawable.custom_qr_code_edittext));
        etQR.setHint(getResources().getString(R.string.txt_enter_qrcode));
        etQR.setGravity(Gravity.BOTTOM);

        ImageView ivNext = new ImageView(getActivity());

        RelativeLayout.LayoutParams ivNextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Places the arrow right after the text box and stretches it to the box's top and bottom
        // edges, so both line up.
        ivNextParams.addRule(RelativeLayout.END_OF, id);
        ivNextParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ivNextParams.addRule(RelativeLayout.ALIGN_TOP, id);
        ivNextParams.addRule(RelativeLayout.ALIGN_BOTTOM, id);
        ivNextParams.setMargins(0, 0, buttonMargin, topMargin);
        ivNext.setLayoutParams(ivNextParams);
        ivNext.setBackground(getResources().getDrawable(R.drawable.icn_blue_arrow_next));


        rlQRcode.addView(etQR);
        rlQRcode.addView(ivNext);

        ivNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same prefix routing as the camera path but skips the flowStep check.
                // The preview is not stopped here and previewStopped stays false, so a later
                // resumeScanning call changes nothing.
                qrCode = etQR.getText().toString();
                if (TextUtils.isEmpty(qrCode))
                    Toast.makeText(getActivity(), "Please enter the QR code number", Toast.LENGTH_SHORT).show();
                else {
                    qrCode = etQR.getText().toString();
                    String prefix = qrCode.substring(0, 1);
                    String getQrCode = qrCode.substring(1, qrCode.length());

                    if (prefix.equalsIgnoreCase("R")) {
                        new GetResident(userAction, authToken, getQrCode).execute();
                    } else {
                        visitorScan = true;
                        new UserTask(visitorAction, authToken,visitorIdHint, qrCode).execute();
                    }
                }
            }
        });

        // Hides the keyboard on any focus change, whether focus is gained or lost.
        etQR.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                hideKeyboard(v);
            }
        });

    }

    public void hideKeyboard(View view) {
        // Uses the view's window token, so the keyboard of the window holding that view is the one
        // hidden.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Checks the flag on every run, because a focus callback can still arrive after a decode or a
     * release has stopped scanning.
     */
    private Runnable autoFocusRunnable = new Runnable() {
        @Override
        public void run() {
            if (autoFocusEnabled)
                camera.autoFocus(autoFocusCallback);
        }
    };

    /**
     * Camera.open() opens the first back-facing camera. Any failure, such as the camera being in
     * use or permission being missing, is swallowed, and null is returned.
     */
    public static Camera openCamera() {
        Camera camera = null;

        try {
            camera = Camera.open();
        } catch (Exception e) {

        }

        return camera;
    }

    /**
     * Used for errors as well as confirmations. The dialog cannot be cancelled, so OK is the only
     * way out, and OK restarts scanning.
     */
    public void showSuccessDialog(String msg) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_action_success, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(view);
        builder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) view.findViewById(R.id.layout_root);
        ImageView imgPhoto = (ImageView) view.findViewById(R.id.img_photo);
        Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        TextView tvMsg = (TextView) view.findViewById(R.id.tv_msg);

        imgPhoto.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icon_alert));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);

            btnOk.setBackgroundResource(R.drawable.common_dialog_button);

        }

        actionSuccessDialog = builder.create();
        actionSuccessDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The dialog is shown before its text is set. This still works because tvMsg belongs to
        // the view the dialog already holds.
        actionSuccessDialog.show();
        //set text message to the alert
        tvMsg.setText(msg);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionSuccessDialog.dismiss();
                resumeScanning();
            }
        });

    }

    /**
     * Shows the resident found by GetResident. In and Out both just dismiss the dialog and resume
     * scanning; neither sends anything to the server.
     */
    private void showResidentProfileDialog() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_resident_profile, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(view);
        builder.setCancelable(false);

        Button btnIn = (Button) view.findViewById(R.id.btn_in);
        Button btnOut = (Button) view.findViewById(R.id.btn_out);
        TextView tvName = (TextView) view.findViewById(R.id.tv_name);
        TextView tvUnitNo = (TextView) view.findViewById(R.id.tv_unit_no);
        ImageView imgPhoto = (ImageView) view.findViewById(R.id.img_photo);
        LinearLayout layoutRoot = (LinearLayout) view.findViewById(R.id.layout_root);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);

            btnIn.setBackgroundResource(R.drawable.common_dialog_button_left);

            btnOut.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        tvName.setText(residentName);
        tvUnitNo.setText(residentUnitNo);
        // A downloadable photo needs a value that is neither the text "null" nor blank. Otherwise
        // a default image is chosen by sex, and any value other than F gets the male image.
        if (!residentPhoto.equals("null") && !residentPhoto.trim().equals("") && residentPhoto != null) {
            new DownloadImageTask(imgPhoto)
                    .execute(residentPhoto);
        } else {

            if (residentSex.equalsIgnoreCase("M"))
                imgPhoto.setImageResource(R.drawable.default_photo_male_user);
            else if (residentSex.equalsIgnoreCase("F"))
                imgPhoto.setImageResource(R.drawable.default_photo_female_user);
            else
                imgPhoto.setImageResource(R.drawable.default_photo_male_user);
        }

        residentProfileDialog = builder.create();
        residentProfileDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        residentProfileDialog.show();

        btnIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                residentProfileDialog.dismiss();
                resumeScanning();
            }
        });

        btnOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                residentProfileDialog.dismiss();
                resumeScanning();
            }
        });

    }

    /**
     * Pops back to and including the first entry, which leaves the back stack empty.
     */
    private void clearBackStack() {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            int first = manager.getBackStackEntryAt(0).getId();
            manager.popBackStack(first, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * The preview callback is cleared before release so no frame reaches a released camera. The
     * field is nulled so that onResume knows to reopen it.
     */
    private void releaseCamera() {
        if (camera != null) {
            autoFocusEnabled = false;
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    /**
     * Shown when the blacklist check answers Y. OK does not resume scanning: it empties the back
     * stack and puts SecurityHomeBottomMenuFragment into the container.
     */
    private void showBlacklistDialog() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(view);
        builder.setCancelable(false);

        Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        TextView tvMsg = (TextView) view.findViewById(R.id.tv_msg);
        ImageView imgIcon = (ImageView) view.findViewById(R.id.img_icon);
        LinearLayout layoutRoot = (LinearLayout) view.findViewById(R.id.layout_root);

        try {
            imgIcon.setImageResource(R.drawable.icon_alert);
            String blacklistTitle = getResources().getString(R.string.txt_visitor_blacklisted);
            // Fills the [visitor_name] placeholder in the template. If visitorName is null,
            // replace throws, and the catch below only logs it, so the message stays empty.
            String msg = getResources().getString(R.string.txt_visitor_blacklisted_msg).replace("[visitor_name]", visitorName);
            tvMsg.setText(Html.fromHtml("<b>" + blacklistTitle + "</b><br/><br/>" + msg));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);

            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        blacklistDialog = builder.create();
        blacklistDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        blacklistDialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                blacklistDialog.dismiss();

                clearBackStack();

                Fragment fragment = new SecurityHomeBottomMenuFragment();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                transaction.replace(R.id.frame_container, fragment);
                transaction.commit();


            }
        });
    }

    /**
     * Looks up a resident with the getUser action, using the code without its R prefix as
     * iCompanyUserId, and stores the first returned record in the resident fields.
     */
    private class GetResident extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action, token, companyUserId;

        //AsyncTask doInBackground 1st parameter , onProgressupdate 2nd parameter, onPostExecute 3rd paramter : doInBackground return type
        GetResident(String action, String token, String companyUserId) {
            this.action = action;
            this.token = token;
            this.companyUserId = companyUserId;

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iCompanyUserId", companyUserId);

            responseData = webService.sendRequest(requestParams);
            // Boolean.parseBoolean gives true only for the text "true" in any letter case; any
            // other value counts as failure.
            requestSuccess = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));
            if (requestSuccess) {
                try {
                    dataArray = new JSONArray(responseData.get("data").toString());

                    // Only the first element of the data array is read.
                    JSONObject jsonObject = dataArray.getJSONObject(0);

                    residentName = jsonObject.getString("Name");
                    residentCompanyId = jsonObject.getString("CompanyId");
                    residentUnitNo = jsonObject.getString("UnitNo");
                    residentSex = jsonObject.getString("Sex");
                    residentPhoto = jsonObject.getString("Photo");

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }

            } else {

                Log.e(TAG, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();

            // A resident is accepted only when the server's CompanyId equals this session's
            // condoId. A mismatch shows the invalid-code dialog, and a failed request resumes
            // scanning silently.
            if(requestSuccess) {
                if(residentCompanyId.equals(condoId)) {
                    showResidentProfileDialog();
                } else {

                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setView(view);
                    builder.setCancelable(false);

                    LinearLayout layoutRoot = (LinearLayout) view.findViewById(R.id.layout_root);
                    Button btnOk = (Button) view.findViewById(R.id.btn_ok);
                    TextView tvMsg = (TextView) view.findViewById(R.id.tv_msg);
                    ImageView imgIcon = (ImageView) view.findViewById(R.id.img_icon);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        layoutRoot.setBackgroundResource(R.drawable.common_dialog);

                        btnOk.setBackgroundResource(R.drawable.common_dialog_button);
                    }

                    try {
                        imgIcon.setImageResource(R.drawable.icn_dashboard_pruksa);
                        tvMsg.setText(getResources().getString(R.string.txt_invalid_resident_qrcode));
                    } catch (Exception e) {
                        Log.e("AlertDialogManager", e.getMessage() + "");
                    }


                    final AlertDialog dialog = builder.create();
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.show();

                    btnOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            resumeScanning();
                        }
                    });

                }

            } else {
                resumeScanning();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog opened here is closed at the start of onPostExecute, on success
            // and failure alike.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }


    /**
     * Fetches a visitor and visitation record with getVisitor2, sending the full scanned code as
     * sQRCode, and copies both nested objects into the fragment's visitor, resident and visit
     * fields.
     */
    private class UserTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action, token,visitorId, qrCode;

        //AsyncTask doInBackground 1st parameter , onProgressupdate 2nd parameter, onPostExecute 3rd paramter : doInBackground return type
        UserTask(String action, String token, String visitorId, String qrCode) {
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
            this.qrCode = qrCode;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iVisitorId", visitorId);
            requestParams.put("sQRCode", qrCode);

            responseData = webService.sendRequest(requestParams);
            requestSuccess = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));
            if (requestSuccess) {
                try {
                    dataArray = new JSONArray(responseData.get("data").toString());

                    JSONObject jsonObject = dataArray.getJSONObject(0);

                    // VISITOR and VISITATION are read as strings and parsed again as objects.
                    // getString returns the JSON text of a nested object, so this works whether
                    // the server sends objects or encoded strings.
                    String visitorObj = jsonObject.getString("VISITOR");
                    String visitationObj = jsonObject.getString("VISITATION");

                    JSONObject visitorJson = new JSONObject(visitorObj);

                    // Written through ScanQRcodeFragment.this because the task's own final
                    // visitorId field has the same name and would otherwise hide the outer field.
                    ScanQRcodeFragment.this.visitorId = visitorJson.getString("id");
                    visitorName = visitorJson.getString("name");
                    visitorGender = visitorJson.getString("gender");
                    visitorPhoto = visitorJson.getString("photo");
                    visitorIdPhoto = visitorJson.getString("IDphoto");
                    visitorMobile = visitorJson.getString("mobile");
                    visitorIdType = visitorJson.getString("IDType");
                    visitorIdNo = visitorJson.getString("IDNo");
                    withVehicle = visitorJson.getString("withVehicle");
                    vehicleNo = visitorJson.getString("vehicleNo");
                    visitToken = visitorJson.getString("visitToken");
                    visitorExtraField = visitorJson.getString("EXTRA_FIELD");

                    JSONObject visitationJson = new JSONObject(visitationObj);
                    neighbourhoodId = visitationJson.getString("neighbourhoodId");
                    residentId = visitationJson.getString("residentId");
                    residentName = visitationJson.getString("residentName");
                    blockstreetId = visitationJson.getString("blockstreetId");
                    unitId = visitationJson.getString("unitId");
                    residentUnit = visitationJson.getString("unit");
                    visitType = visitationJson.getString("visitType");
                    totalVisitors = visitationJson.getString("totalVisitor");
                    visitPurpose = visitationJson.getString("visitPurpose");
                    visitStatus = visitationJson.getString("status");
                    visitPassNo = visitationJson.getString("visitPass");
                    visitDate = visitationJson.getString("visitDate");
                    visitTime = visitationJson.getString("visitTime");
                    departDate = visitationJson.getString("departDate");
                    departTime = visitationJson.getString("departTime");
                    checkInTime = visitationJson.getString("checkin");
                    checkOutTime = visitationJson.getString("checkout");
                    checkInDuration = visitationJson.getString("checkedInDuration");
                    stayDuration = visitationJson.getString("stayDuration");
                    visitorBlacklisted = visitationJson.getString("BLACKLISTED");
                    recurring = visitationJson.getString("RECURRING");

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse failure is turned into a request failure, so onPostExecute shows the
                    // invalid-code message instead of reading fields that were never filled.
                    requestSuccess = false;
                    Log.d(TAG, "Fail to catch json data. ");
                }

            } else {

                Log.e(TAG, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();
            String errorMsg;


            if (requestSuccess && neighbourhoodId.equals(condoId)) {
                if (visitStatus.equals("A") || visitStatus.equals("P")) {

                    // Formatting today as dd MMM yyyy and parsing it back removes the time, so
                    // both dates are midnight values and can be compared as whole days. visitDate
                    // must be in this same format or the QR-invalid message is shown.
                    final java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);

                    Date currentDate = null;
                    Date finalDate = null;
                    String getDateTime = sdf.format(Calendar.getInstance().getTime());

                    try {
                        currentDate = sdf.parse(getDateTime);
                        finalDate = sdf.parse(visitDate);

                        Log.d(TAG, "getDate: " + currentDate);
                        Log.d(TAG, "getDate: " + finalDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        showSuccessDialog(getResources().getString(R.string.txt_qrcode_invalid));
                        return;
                    }

                    // A visit day before today gives the expired message, and a later day gives
                    // the check-in window message. Only same-day visits go on.
                    if (finalDate.before(currentDate)) {
                        errorMsg = getResources().getString(R.string.txt_qrcode_expired);
                        showSuccessDialog(errorMsg);

                    } else if (finalDate.after(currentDate)) {

                        errorMsg = "Visitors are only allowed to check-in an hour before and after the arrival time register.";

                        showSuccessDialog(errorMsg);
                    } else if (finalDate.equals(currentDate)) {

                        // On the visit day, status P opens the pending-invite dialog, and any
                        // other status here (only A reaches this point) goes through the time
                        // check.
                        if(visitStatus.equals("P")) {

                            showInvitePendingDialog();

                        } else {
                            // All three times are parsed as hh:mm a, so they fall on the same
                            // epoch day and compare by time of day alone.
                            final java.text.SimpleDateFormat time = new java.text.SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                            String timeNow = time.format(Calendar.getInstance().getTime());

                            try {
                                Date visitDate = time.parse("11:59 PM");
                                Date now = time.parse(timeNow);
                                Date arrivalTime = time.parse(visitTime);

                                // Minus one hour in milliseconds, -3,600,000.
                                long hours = TimeUnit.HOURS.toMillis(-1);

                                // Check-in is allowed from one hour before arrival until 11:59 PM.
                                // For example, with visitTime 02:30 PM the window opens at 01:30
                                // PM, so 01:45 PM passes and 01:00 PM gets the message.
                                Date gpTime = new Date(arrivalTime.getTime() + hours);

                                if (now.after(gpTime) && now.before(visitDate)) {
                                    checkBlacklistIfOnline();

                                } else {
                                    errorMsg = "Visitors are only allowed to check-in an hour before and after the arrival time register.";
                                    showSuccessDialog(errorMsg);

                                }

                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                } else if (visitStatus.equals("I")) {

                    showCheckOutDialog();

                } else if (visitStatus.equals("T")) {

                    errorMsg = getResources().getString(R.string.txt_qrcode_expired);
                    showSuccessDialog(errorMsg);
                } else if (visitStatus.equals("O")) {

                    // Only MULTIPLE visits with status O may enter again, and only up to the
                    // departure date and time.
                    if (visitType.equals("MULTIPLE") ) {

                        final java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
                        Date currentDate = null;
                        Date finalDate = null;

                        String getDateTime = sdf.format(Calendar.getInstance().getTime());
                        try {
                            currentDate = sdf.parse(getDateTime);
                            finalDate = sdf.parse(departDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            showSuccessDialog(getResources().getString(R.string.txt_qrcode_invalid));
                            return;
                        }

                        //check for time //set current time
                        final java.text.SimpleDateFormat time = new java.text.SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                        // Times are compared as time of day, like the arrival check above.
                        // departTime must parse as hh:mm a, or the invalid-code message is shown.
                        String getTimeNow = time.format(Calendar.getInstance().getTime());
                        Date now = null;
                        Date arrivalTime = null;
                        try {
                            now = time.parse(getTimeNow);
                            arrivalTime = time.parse(departTime);
                            Log.d(TAG, "getTime: " + now);
                            Log.d(TAG, "getTime: " + arrivalTime);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            showSuccessDialog(getResources().getString(R.string.txt_qrcode_invalid));
                            return;
                        }

                        // On the departure day, entry is allowed only while departTime is still
                        // later than now; for example, with departTime 06:00 PM, a scan at 05:00
                        // PM goes on to the blacklist check and a scan at 07:00 PM is refused. Any
                        // day before the departure date is always allowed.
                        if(currentDate.equals(finalDate)){ //if is same day

                            if (arrivalTime.after(now)) { // departure time not yet reached
                                checkBlacklistIfOnline();
                            } else {
                                errorMsg = getResources().getString(R.string.txt_qrcode_used);
                                showSuccessDialog(errorMsg);
                            }
                        } else if (currentDate.before(finalDate)) { // departure date still ahead
                            checkBlacklistIfOnline();
                        }
                        else {
                            // show qr code used
                            errorMsg = getResources().getString(R.string.txt_qrcode_used);
                            showSuccessDialog(errorMsg);
                        }

                    } else { //if visit type not multiple
                        // show error qrcode used
                        errorMsg = getResources().getString(R.string.txt_qrcode_used);
                        showSuccessDialog(errorMsg);
                    }

                } else {
                    errorMsg = getResources().getString(R.string.txt_visitor_wait_approval);
                    showSuccessDialog(errorMsg);
                }


            } else {
                // Covers a failed request, an unparsable reply, and a record from another
                // neighbourhood.
                errorMsg = getResources().getString(R.string.txt_qrcode_invalid);
                showSuccessDialog(errorMsg);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }

    /**
     * Sends updtVisitorStatus with the given status, remark, reference and visit token. It then
     * shows a non-cancellable result dialog whose OK restarts scanning.
     */
    private class updtVisitorStatus extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action, token, visitorId, companyUserId, status, remark, reference, visitorToken;

        //AsyncTask doInBackground 1st parameter , onProgressupdate 2nd parameter, onPostExecute 3rd paramter : doInBackground return type
        updtVisitorStatus(String action, String token, String visitorId, String companyUserId,
                          String status, String remark, String reference, String visitorToken) {

            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
            this.companyUserId = companyUserId;
            this.status = status;
            this.remark = remark;
            this.reference = reference;
            this.visitorToken = visitorToken;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iVisitorId", visitorId);
            requestParams.put("iCompanyUserId", companyUserId);
            requestParams.put("sStatus", status);
            requestParams.put("sRemark", remark);
            requestParams.put("sReference", reference);
            requestParams.put("sVisitorToken", visitorToken);

            responseData = webService.sendRequest(requestParams);

            // Only the success value is read from this reply; no data array is parsed.
            requestSuccess = Boolean.parseBoolean(responseData.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseData));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();

            if (requestSuccess) {
                new SendEmailWebservices();
                if(status.equals("I")) {
                    resultMessage = getResources().getString(R.string.txt_visitor_checked_in);
                    resultMessage = resultMessage.replace("[visitor_name]",visitorName);
                    pendingAction = checkInNotifyAction;
                } else if (status.equals("O")){
                    resultMessage = getResources().getString(R.string.txt_visitor_checked_out);
                    resultMessage = resultMessage.replace("[visitor_name]",visitorName);
                    pendingAction = checkOutAction;
                }

            } else {
                // Any failure shows this fixed text, with no server detail.
                resultMessage = "Please try again.";
            }

            View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_action_success, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setView(view);
            builder.setCancelable(false);

            Button btnOk = (Button) view.findViewById(R.id.btn_ok);
            TextView tvMsg = (TextView) view.findViewById(R.id.tv_msg);
            LinearLayout layoutRoot = (LinearLayout) view.findViewById(R.id.layout_root);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                layoutRoot.setBackgroundResource(R.drawable.common_dialog);

                btnOk.setBackgroundResource(R.drawable.common_dialog_button);

            }

            actionSuccessDialog = builder.create();
            actionSuccessDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            actionSuccessDialog.show();
            //set text message to the alert
            tvMsg.setText(resultMessage);

            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionSuccessDialog.dismiss();
                    resumeScanning();

                }
            });
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }

    /**
     * Built from the fields of the last UserTask. Back only resumes scanning. Check Out first
     * checks the network and the host, and only then sends status O and closes the dialog;
     * otherwise it shows a message and the dialog stays open.
     */
    public void showCheckOutDialog() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_visitor_check_out, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(view);
        builder.setCancelable(false);

        Button btnBack = (Button) view.findViewById(R.id.btn_back);
        Button btnCheckOut = (Button) view.findViewById(R.id.btn_check_out);
        ImageView imageView = (ImageView) view.findViewById(R.id.img_photo);
        TextView tvName = (TextView) view.findViewById(R.id.tv_name);
        TextView tvIdLicense = (TextView) view.findViewById(R.id.tv_id_license);
        TextView tvVehicleNo = (TextView) view.findViewById(R.id.tv_vehicle_no);
        TextView tvCheckinType = (TextView) view.findViewById(R.id.tv_checkin_type);
        TextView tvPassNo = (TextView) view.findViewById(R.id.tv_pass_no);
        TextView tvResidentName = (TextView) view.findViewById(R.id.tv_resident_name);
        TextView tvUnitNo = (TextView) view.findViewById(R.id.tv_unit_no);
        LinearLayout layoutRoot = (LinearLayout) view.findViewById(R.id.layout_root);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);

            btnBack.setBackgroundResource(R.drawable.common_dialog_button_left);

            btnCheckOut.setBackgroundResource(R.drawable.common_dialog_button_right);

        }


        // Uses the same photo rule as the resident dialog: a non-blank value that is not "null" is
        // downloaded; otherwise a default image is chosen by gender, with male for anything other
        // than F.
        if (!visitorPhoto.equals("null") && !visitorPhoto.trim().equals("") && visitorPhoto != null) {
            new DownloadImageTask(imageView)
                    .execute(visitorPhoto);
        } else {

            if (visitorGender.equalsIgnoreCase("M"))
                imageView.setImageResource(R.drawable.default_photo_male_visitor);
            else if (visitorGender.equalsIgnoreCase("F"))
                imageView.setImageResource(R.drawable.default_photo_female_visitor);
            else
                imageView.setImageResource(R.drawable.default_photo_male_visitor);
        }

        tvName.setText(visitorName);
        tvIdLicense.setText(visitorIdNo);
        tvVehicleNo.setText(vehicleNo);

        // An empty vehicle number is shown as a dash.
        if (vehicleNo == null || vehicleNo.equals("") || vehicleNo.equals(null)) {
            tvVehicleNo.setText("-");
        }

        // A total of exactly "1" shows the individual label; any other value shows the group label
        // with the count, for example the group text followed by "(3)".
        String checkInType = getResources().getString(R.string.txt_individual);
        if (!totalVisitors.equalsIgnoreCase("1"))
            checkInType = getResources().getString(R.string.txt_group) + "(" + totalVisitors + ")";

        tvCheckinType.setText(checkInType);
        tvPassNo.setText(visitPassNo);
        tvResidentName.setText(residentName);
        tvUnitNo.setText(residentUnit);

        checkOutDialog = builder.create();
        checkOutDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        checkOutDialog.show();

        btnCheckOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String status = "O";
                String remark = null;

                if(CommonUtilities.isNetworkAvailable(getActivity())){

                    if(CommonUtilities.isHostReachable()){
                        // mark the visitor as checked out
                        new updtVisitorStatus(updateStatusAction, authToken, visitorId, userId, status, remark, null, visitToken).execute();
                        CommonUtilities.connectionChecked = false;

                        checkOutDialog.dismiss();

                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String lostHostMsg = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), lostHostMsg, false);
                    }

                } else {
                    CommonUtilities.dismissProgressDialog();
                    String connError = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), connError, false);
                }


            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkOutDialog.dismiss();
                resumeScanning();
            }
        });
    }

    /**
     * Shown for a same-day visit with status P. Cancelling, by tapping outside or pressing back,
     * resumes scanning. OK hides this fragment and opens EditVisitor1Fragment with the visitor's
     * details, leaving the preview stopped.
     */
    public void showInvitePendingDialog() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_visitor_check_in_invite_pending, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(view);
        builder.setCancelable(true);

        Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        TextView textResidentName = (TextView) view.findViewById(R.id.tv_resident_name);
        TextView textUnitNo = (TextView) view.findViewById(R.id.tv_unit_no);
        ScrollView layoutRoot = (ScrollView) view.findViewById(R.id.layout_root);

        String detailsResidentName = residentName;
        String getUnitNo = residentUnit;

        // Uses the same individual or group rule as the check-out dialog. It is final so the OK
        // listener can pass it on as CHECKIN_TYPE.
        final String checkInType = !totalVisitors.equalsIgnoreCase("1")
                ? getResources().getString(R.string.txt_group) + "(" + totalVisitors + ")"
                : getResources().getString(R.string.txt_individual);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);

            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        textResidentName.setText(detailsResidentName);
        textUnitNo.setText(getUnitNo);

        pendingVisitDialog = builder.create();
        pendingVisitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pendingVisitDialog.show();

        pendingVisitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingVisitDialog.dismiss();
                resumeScanning();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                pendingVisitDialog.dismiss();
                // Tells the activity which screen to return to after the edit flow.
                SecurityHomeActivityBM.previousFragmentTag = "ScanQRcodeFragment";

                try {
                    Fragment editVisitor = new EditVisitor1Fragment();
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    Bundle args = new Bundle();

                    args.putString("VISITOR_ID", visitorId);
                    args.putString("VISITOR_NAME", visitorName);
                    args.putString("VISITOR_GENDER", visitorGender);
                    args.putString("VISITOR_MOBILE", visitorMobile);
                    args.putString("VISITOR_PHOTO", visitorPhoto);
                    args.putString("VISITOR_ID_LICENSE", visitorIdNo);
                    args.putString("VISITOR_IDENTITY_PHOTO", visitorIdPhoto);
                    args.putString("VISITOR_PASS_NO", visitPassNo);
                    args.putString("VISITOR_TOKEN", visitToken);
                    args.putString("VISIT_PURPOSE", visitPurpose);
                    args.putString("CHECKIN_TYPE", checkInType);
                    args.putString("NO_OF_VISITOR", totalVisitors);
                    args.putString("WITHVEHICLE", withVehicle);
                    args.putString("VEHICLE_NO", vehicleNo);

                    editVisitor.setArguments(args);
                    FragmentTransaction transaction = fm.beginTransaction();
                    // Hide plus add keeps this fragment instance alive under the new one, and the
                    // named back-stack entry lets back undo both steps.
                    transaction.hide(ScanQRcodeFragment.this);
                    transaction.add(R.id.frame_container, editVisitor);
                    transaction.addToBackStack("ScanQRcodeFragment");
                    transaction.commit();
                } catch (Exception e) {
                    Log.e(TAG, "Error :" + e.getMessage());
                }
            }
        });

    }

    public void openWalkInRegistration() {
        SecurityHomeActivityBM.previousFragmentTag = "ScanQRcodeFragment";
        // This is set before the transaction below, so the walkInPending check in onPause() sees it and
        // keeps the camera.
        walkInPending = 1;

        // Every field of the scanned visit is passed as an argument, so the registration screen
        // can start from the server's record.
        Fragment walkIn = new RegisterWalkInVisitorNew1();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Bundle args = new Bundle();
        args.putString("VISITOR_ID", visitorId);
        args.putString("VISITOR_NAME", visitorName);
        args.putString("VISITOR_GENDER", visitorGender);
        args.putString("VISITOR_PHOTO", visitorPhoto);
        args.putString("VISITOR_IDENTITY_PHOTO", visitorIdPhoto);
        args.putString("VISITOR_MOBILE", visitorMobile);
        args.putString("VISITOR_ID_TYPE", visitorIdType);
        args.putString("VISITOR_ID_LICENSE", visitorIdNo);
        args.putString("WITHVEHICLE", withVehicle);
        args.putString("VEHICLE_NO", vehicleNo);
        args.putString("VISITOR_TOKEN", visitToken);
        args.putString("VISITOR_PASS_NO", visitPassNo);
        args.putString("VISITOR_EXTRA_FIELD", visitorExtraField);
        args.putString("RESIDENT_ID", residentId);
        args.putString("RESIDENT_NAME", residentName);
        args.putString("RESIDENT_BLOCKSTREET_ID", blockstreetId);
        args.putString("RESIDENT_UNIT_ID", unitId);
        args.putString("RESIDENT_UNIT_NO", residentUnit);
        args.putString("VISIT_TYPE", visitType);
        args.putString("TOTAL_VISITOR", totalVisitors);
        args.putString("VISIT_PURPOSE", visitPurpose);
        args.putString("VISIT_STATUS", visitStatus);
        args.putString("VISIT_PASS", visitPassNo);
        args.putString("VISIT_DATE", visitDate);
        args.putString("VISIT_TIME", visitTime);
        args.putString("DEPART_DATE", departDate);
        args.putString("DEPART_TIME", departTime);
        args.putString("CHECK_IN", checkInTime);
        args.putString("CHECK_OUT", checkOutTime);
        args.putString("CHECK_IN_DURATION", checkInDuration);
        args.putString("BLACKLISTED", visitorBlacklisted);
        args.putString("RECURRING", recurring);

        args.putString("FRAGMENT_FROM_ROOT", "ScanQRcodeFragment");
        walkIn.setArguments(args);
        int count = getActivity().getSupportFragmentManager().getBackStackEntryCount();

        FragmentTransaction transaction = fm.beginTransaction();
        // replace removes what is in frame_container, and addToBackStack lets a pop bring this
        // fragment back. onResume then clears walkInPending.
        transaction.hide(this);
        transaction.replace(R.id.frame_container, walkIn);

        transaction.addToBackStack("ScanQRcodeFragment");
        transaction.commit();
    }

    /**
     * Reinstalls the activity's toolbar as the support action bar with home, up and title turned
     * off, so the screen returned to by the back button finds that setup.
     */
    public void setupToolbar() {
        android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) getActivity().findViewById(R.id.toolbar);
        ((android.support.v7.app.AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * Runs the blacklist check only when the network is up and the host answers. Otherwise it
     * closes any progress dialog, shows the matching connection message and resumes scanning.
     */
    public void checkBlacklistIfOnline() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new checkVisitorBlacklistTask(blacklistAction, authToken, visitorName, visitorIdNo).execute();
                CommonUtilities.connectionChecked = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                String lostHostMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), lostHostMsg, false);
                resumeScanning();
            }

        } else {
            CommonUtilities.dismissProgressDialog();
            String connError = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), connError, false);
            resumeScanning();
        }
    }

    /**
     * Asks the server whether a visitor name and identity number are blacklisted, and stores the
     * first record's blacklisted value. Unlike the other tasks, it opens no progress dialog, but
     * onPostExecute still closes one.
     */
    private class checkVisitorBlacklistTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();

        private final String action, token, visitorName, identityNo;

        //AsyncTask doInBackground 1st parameter , onProgressupdate 2nd parameter, onPostExecute 3rd paramter : doInBackground return type
        checkVisitorBlacklistTask(String action, String token, String visitorName, String identityNo) {
            this.action = action;
            this.token = token;
            this.visitorName = visitorName;
            this.identityNo = identityNo;

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sVisitorName", visitorName);
            requestParams.put("sIdentityNo", identityNo);

            responseData = webService.sendRequest(requestParams);
            requestSuccess = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));
            if (requestSuccess) {
                try {
                    dataArray = new JSONArray(responseData.get("data").toString());

                    JSONObject jsonObject = dataArray.getJSONObject(0);

                    blacklistCheckResult = jsonObject.getString("blacklisted");

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }

            } else {

                Log.e(TAG, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();

            if (requestSuccess) {

                // Y in any case shows the blacklist dialog. Otherwise, with flowStep 0, walk-in
                // registration opens and flowStep becomes 1, so a second clean result cannot open
                // it again. Scanning resumes either way.
                if (blacklistCheckResult.equalsIgnoreCase("Y"))
                    showBlacklistDialog();
                else {

                    if (flowStep == 0) {
                        openWalkInRegistration();
                        flowStep = 1;
                    }

                    resumeScanning();
                }

            } else {
                // A failed check resumes scanning without showing a message.
                resumeScanning();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
    }

    /**
     * Acts only after a camera decode has stopped the preview, so calling it repeatedly or after a
     * typed lookup does nothing. It reattaches the frame callback, restarts the preview and
     * restarts the focus loop.
     */
    public void resumeScanning() {
        if (previewStopped) {
            previewStopped = false;
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
            autoFocusEnabled = true;
            camera.autoFocus(autoFocusCallback);
        }
    }
}
