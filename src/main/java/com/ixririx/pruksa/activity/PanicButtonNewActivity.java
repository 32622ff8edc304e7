/*
 * Runs a full-screen panic alert. Once permissions and GPS are confirmed, it counts down from
 * three, then vibrates, starts a loading-dots animation and an optional alarm sound, and makes
 * four photo attempts with the device camera about a second apart. A one-second poll on
 * alertHandler sends the alert (type, INSIDE or OUTSIDE zone, coordinates) through WebService as
 * soon as the countdown sets alertReady. The panic id that request returns is what the GPS update,
 * stop and photo upload requests use. Saved photos are previewed and uploaded automatically after
 * ten seconds unless the user cancels to choose a subset or skip. statusIndex records the phase
 * and decides what the turn-off dialog, onPause and onResume halt or restart.
 */
package com.ixririx.pruksa.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.gcm.WakeLocker;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.AppLocationService;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PanicButtonNewActivity extends AppCompatActivity {
    /**
     * Phase values stored in statusIndex. The pause, resume and turn-off paths only tell idleState
     * and cameraState apart, and toggleAlarmOption treats any value other than 0 as a live alarm
     * whose sound and flash follow the buttons at once.
     */
    private final int idleState = 0, cameraState = 1, previewState = 2, uploadState = 3, doneState = 4;
    /**
     * countdownSeconds and uploadCountdownSeconds are the seconds left in the pre-alert and
     * auto-upload countdowns, and each runnable resets its own counter (to 3 and 10) when it
     * finishes. photoIndex is the 1-based number of the current photo attempt; bindViews sets it
     * to 1 and schedulePhotoCapture caps it at 4. panicId stays 0 until a successful send response
     * supplies one.
     */
    private int statusIndex = 0, panicId = 0, alertTypeIndex = 0, countdownSeconds = 3, uploadCountdownSeconds = 10, neighbourhoodRadius = 0, photoIndex;
    /**
     * alarmType is the sType sent with the alert and changes through typeSelectListener;
     * locationZone is the sCover value from computeLocationZone. latitude and longitude are sent
     * as strings and hold "0" until computeLocationZone or a location fix overwrites them.
     */
    private String alarmType = "GENERAL", locationZone = "INSIDE", neighbourhoodLatitude = "", neighbourhoodLongitude = "", latitude = "0", longitude = "0", token = "", userId = "", loadingDots = "...";
    private Bitmap timerBitmap, shotBitmap, currentPhoto;
    private boolean panicEnabled = false, helpShown, flashOn;
    /**
     * alertReady lets sendAlertRunnable send and is cleared on each countdown tick. alertSent
     * decides whether turning off sends a stop request. locationChecked makes the zone check and
     * the first fix's handling run once per startLocationUpdates. paused and photoFlowPaused hold
     * the countdown and photo steps while the screen is away or the turn-off dialog is up.
     */
    boolean soundOn, flashEnabled, alertReady, alertSent, locationChecked, uploadStarted, photoTimerRunning, paused, photoFlowPaused;
    /**
     * Volatile because the stop and upload tasks spin on it from background threads, while
     * sendPushAlert sets and clears it on the main thread.
     */
    volatile boolean requestInProgress;
    /**
     * Created when the activity is constructed on the main thread, so every runnable posted
     * through them runs on the main thread. Each runnable must be removed through the same handler
     * it was posted to.
     */
    Handler alertHandler = new Handler(), turnOffHandler = new Handler(), dotsHandler = new Handler(), uploadHandler = new Handler(), gpsHandler = new Handler();
    /**
     * Assigned in initRunnables, which has to run before anything posts them.
     */
    Runnable sendAlertRunnable = null, countdownRunnable = null, dotsRunnable = null, photoCountdownRunnable = null, gpsRetryRunnable = null;
    private Button helpCancelButton, cancelUploadButton, uploadButton, skipButton;
    private ImageButton flashButton, soundButton, generalButton, burglaryButton, ambulanceButton, fireButton, turnOffButton;
    private Animation fadeInAnimation, fadeOutAnimation;
    private MediaPlayer alarmPlayer;
    private Camera.Parameters cameraParams;
    public FrameLayout helpFrame;
    public LinearLayout helpBackground, timerBackground;
    private LinearLayout descriptionLayout, alertStatusLayout, timerLayout, previewLayout, cancelUploadLayout, uploadSkipLayout, turnOffLayout;
    private RelativeLayout currentStatusLayout, photoLayout1, photoLayout2, photoLayout3, photoLayout4, selectedLayout1, selectedLayout2, selectedLayout3, selectedLayout4;
    private String selectPhotoMsg, uploadPictureMsg, sosSentMsg, photosSentMsg, takingPhotoMsg, photosSavedMsg, turnOffPanicMsg, successMsg, passwordFailMsg, savedPassword;
    private SharedPreferences loginPrefs, settingPrefs, panicPrefs;
    private Vibrator vibrator;
    private AccountSettingManager accountSettings;
    private Context appContext;
    private Camera camera;
    private AlertDialog confirmDialog;
    private ImageView photoView1, photoView2, photoView3, photoView4;
    private SessionManager sessionManager;
    /**
     * Shared request builder; each task replaces it with a new instance at the start of its
     * doInBackground.
     */
    RequestParams apiRequest = new RequestParams();
    LocationManager locationManager;
    JSONArray panicDataArray;
    /**
     * responseMap and responseSuccess are written by whichever task finished its request last and
     * read in that task's onPostExecute.
     */
    HashMap<String, Object> responseMap;
    Boolean responseSuccess;
    private TextView alertStatusText, currentStatusText, loadingDotsText, timerText;
    /**
     * photos holds decoded bitmaps in capture order for the preview, photoUris holds the gallery
     * URIs of the saved copies, and selectedUris holds the user's upload choice keyed by
     * zero-based photo position.
     */
    private ArrayList<Bitmap> photos = new ArrayList<>();
    private ArrayList<Uri> photoUris = new ArrayList<>();
    private HashMap<Integer, Uri> selectedUris = new HashMap<>();
    private AppLocationService locationService;
    SharedPreferences.Editor panicEditor;
    /**
     * Request codes that onRequestPermissionsResult matches to the permission flag it updates.
     */
    private final int cameraRequestCode = 0, storageRequestCode = 1, locationRequestCode = 2;
    private String pendingMessage = "";
    /**
     * Static so that sendPushAlert's failure path can dismiss the upload dialog created by
     * UploadEmergencyPhotos.
     */
    public static ProgressBar uploadProgressBar;
    public static AlertDialog progressDialog;
    private boolean gpsEnabled = false;
    /**
     * True while a photo step is queued, so repeated schedulePhotoCapture calls never queue two
     * steps at once.
     */
    private boolean photoStepPending;
    /**
     * The listener registered last, kept so it can be unregistered before a new one replaces it
     * and in onDestroy.
     */
    private locationListener activeLocationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_panicbutton_new);
        CommonUtilities.setOrientationByScreenSize(this);
        hideActionBar();
        // The preferences are opened before initialize because the alert tasks started from it
        // later write panicPrefs.
        loginPrefs = getSharedPreferences("loginPrefs", MODE_PRIVATE);
        savedPassword = loginPrefs.getString("password", "");
        settingPrefs = getSharedPreferences("SettingPrefs", MODE_PRIVATE);
        alertTypeIndex = settingPrefs.getInt("PanicAlertType", 0);
        panicPrefs = getSharedPreferences("panicPrefs", MODE_PRIVATE);
        initialize();
    }

    /**
     * Order matters. loadAccountSettings sets appContext, which bindViews needs for the animations
     * and vibrator. initRunnables must run before checkPermissions, because that call may post
     * countdownRunnable through startCountdown and sendAlertRunnable through startLocationUpdates.
     */
    public void initialize() {
        loadAccountSettings();
        bindViews();
        loadStrings();
        initRunnables();
        checkPermissions();
    }

    /**
     * On any broadcast it acquires a wake lock through WakeLocker and releases it at once.
     */
    private final BroadcastReceiver wakeLockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WakeLocker.acquire(getApplicationContext());
            WakeLocker.release();
        }
    };

    private void showRetryDialog(String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(PanicButtonNewActivity.this)
                .setMessage(message).setPositiveButton("I'm sure", null)
                .setNegativeButton("Retry", listener)
                .create().show();
    }

    /**
     * On API 23 and above the three requests are asynchronous, so the flags read right after them
     * reflect only permissions granted earlier. The countdown starts here only when camera,
     * storage and GPS are all ready. Otherwise the permission dialog or the location settings
     * screen pauses this activity, and onResume starts the countdown on return while statusIndex
     * is still idle.
     */
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= 23) {
            requestCameraPermission();
            requestStoragePermission();
            requestLocationPermission();
            if (CommonUtilities.locationPermissionGranted) {
                // isGpsEnabled also registers location updates when GPS is on, or opens location
                // settings when it is off.
                gpsEnabled = isGpsEnabled();
            }
            if (CommonUtilities.cameraPermissionGranted && CommonUtilities.storagePermissionGranted && gpsEnabled) {
                startCountdown();
            }
        } else {
            // Below API 23 permissions are granted at install, so the GPS result is ignored here.
            // The call still starts location updates or opens settings.
            isGpsEnabled();
            startCountdown();
        }
    }

    /**
     * Marks the shared storage flag true only when the permission is already granted; otherwise
     * the answer arrives later in onRequestPermissionsResult.
     */
    private void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // True after an earlier denial, so the user sees the explanation dialog before being
            // asked again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showRetryDialog(getString(R.string.write_storage_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ActivityCompat.requestPermissions(PanicButtonNewActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storageRequestCode);
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storageRequestCode);
            }
        } else {
            // CommonUtilities flags are static and shared with the rest of the app, so a grant
            // recorded here persists across screens.
            CommonUtilities.storagePermissionGranted = true;
        }
    }

    /**
     * Same three-way flow as requestStoragePermission, applied to the camera.
     */
    private void requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                showRetryDialog(getString(R.string.camera_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ActivityCompat.requestPermissions(PanicButtonNewActivity.this, new String[]{Manifest.permission.CAMERA}, cameraRequestCode);
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, cameraRequestCode);
            }
        } else {
            CommonUtilities.cameraPermissionGranted = true;
        }
    }

    /**
     * Same flow for fine location, which startLocationUpdates also checks before registering a
     * listener.
     */
    private void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                showRetryDialog(getString(R.string.fine_location_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ActivityCompat.requestPermissions(PanicButtonNewActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, locationRequestCode);
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, locationRequestCode);
            }
        } else {
            CommonUtilities.locationPermissionGranted = true;
        }
    }

    /**
     * Each request asks for a single permission, so only the first result is read. An empty result
     * array, as after an interrupted request, counts as denied. Only the flags change here;
     * nothing in this method starts the countdown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case cameraRequestCode: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CommonUtilities.cameraPermissionGranted = true;
                } else {
                    CommonUtilities.cameraPermissionGranted = false;
                }
                return;
            }
            case storageRequestCode: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CommonUtilities.storagePermissionGranted = true;
                } else {
                    CommonUtilities.storagePermissionGranted = false;
                }
                return;
            }
            case locationRequestCode: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CommonUtilities.locationPermissionGranted = true;
                } else {
                    CommonUtilities.locationPermissionGranted = false;
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void takePhoto() {
        try {
            // Entering cameraState first means the turn-off dialog and onPause pause the photo
            // flow instead of the countdown.
            statusIndex = cameraState;
            Log.d("PanicButtonNewActivity", "safe camera open: " + photoIndex + " isflashenabled: " + flashEnabled);
            String statusMsg = takingPhotoMsg + " " + photoIndex;
            currentStatusText.setText(statusMsg);
            // Disabling the type buttons from the first shot on fixes alarmType for the send poll,
            // which reads it within a second of alertReady being set.
            generalButton.setEnabled(false);
            burglaryButton.setEnabled(false);
            ambulanceButton.setEnabled(false);
            fireButton.setEnabled(false);
            // Camera.open() with no argument opens the first back-facing camera. It throws when
            // there is none or it is in use, which lands in the catch below.
            camera = Camera.open();
            // The torch is applied before capture so that it is lit during the shot; toggleFlash
            // needs the camera opened above.
            if (flashEnabled) {
                toggleFlash("on");
            }
            configurePictureSize();
            // The old camera API needs a running preview before takePicture, and an off-screen
            // SurfaceTexture gives it a target without any visible view.
            SurfaceTexture surfaceTexture = new SurfaceTexture(0);
            camera.setPreviewTexture(surfaceTexture);
            camera.startPreview();
            // Only the JPEG callback is passed; decoding, release and the next step all happen in
            // pictureCallback.
            camera.takePicture(null, null, pictureCallback);
        } catch (Exception e) {
            releaseCamera();
            Toast.makeText(this, getResources().getString(R.string.txt_cant_connect_camera), Toast.LENGTH_SHORT).show();
            Log.e(getString(R.string.app_name), "failed to open Camera");
            e.printStackTrace();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    schedulePhotoCapture();
                }
            }, 1000);
        }
    }

    // Picks the first size of at least 1920x1080, else the largest supported size
    private void configurePictureSize() {
        // Continuous-picture focus is set on the same parameters object as the size, so both reach
        // the camera in one setParameters call.
        cameraParams = camera.getParameters();
        cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        List<Camera.Size> allPictureSize = cameraParams.getSupportedPictureSizes();
        // counter ends as the chosen index. The search stops at the first size in list order that
        // reaches 2,073,600 pixels, so for [640x480, 2592x1944, 1920x1080] it picks 2592x1944. For
        // [640x480, 1280x720] no size qualifies and the largest, 1280x720, wins. An empty list
        // makes get(0) throw, which takePhoto's catch turns into a skipped photo.
        int counter = 0, maxPixels = 0, nominalPixels = 1920 * 1080, i;
        for (i = 0; i < allPictureSize.size(); i++) {
            Camera.Size newSize = allPictureSize.get(i);
            int newPixelsCount = newSize.height * newSize.width;
            if (newPixelsCount >= nominalPixels) {
                counter = i;
                break;
            }
            if (newPixelsCount > maxPixels) {
                counter = i;
                maxPixels = newPixelsCount;
            }
        }
        cameraParams.setPictureSize(allPictureSize.get(counter).width, allPictureSize.get(counter).height);
        camera.setParameters(cameraParams);
    }

    /**
     * Does nothing when the shutter fires.
     */
    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
        }
    };

    /**
     * Ignores the picture data it receives.
     */
    Camera.PictureCallback emptyPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] bytes, Camera camera) {
        }
    };

    /**
     * Runs on the thread that opened the camera, here the main thread, once the JPEG is ready. It
     * decodes and rotates the image, adds it to photos, frees the camera, then hands off to
     * savePhotoFile, which schedules the next step. Any exception instead releases the camera and
     * schedules the next step directly.
     */
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            try {
                Camera.CameraInfo info = new Camera.CameraInfo();
                // The orientation is read from camera id 0 and is the mounting angle in degrees
                // that rotateBitmap applies.
                Camera.getCameraInfo(0, info);
                BitmapFactory.Options opt = new BitmapFactory.Options();
                // Gives the decoder a 16 KB scratch buffer.
                opt.inTempStorage = new byte[16 * 1024];
                Camera.Parameters params = camera.getParameters();
                Camera.Size size = params.getPictureSize();
                int height = size.height;
                int width = size.width;
                Log.d("Picture Size", "Height:" + Integer.toString(height) + ", Width:" + Integer.toString(width));
                // Rough megapixel count by integer division; for example, 2592x1944 = 5,038,848
                // gives 4.
                int mp = width * height / 1024000;
                // Images of at least 1920x1080 are decoded at half width and half height, a
                // quarter of the memory. At 4 bytes per pixel, a 1920x1080 frame drops from
                // 8,294,400 bytes to 2,073,600.
                if (size.height * size.width >= 1920 * 1080) {
                    opt.inSampleSize = 2;
                } else {
                    opt.inSampleSize = 1;
                }
                Bitmap realImage = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
                // Rotating by the mounting angle turns sensor-oriented frames upright; with 90
                // degrees, a 1296x972 decode becomes 972x1296.
                shotBitmap = rotateBitmap(realImage, info.orientation);
                photos.add(shotBitmap);
                // Released before saving so the camera is free for the next attempt, which
                // savePhotoFile schedules.
                releaseCamera();
                // photoIndex never exceeds 4 in the capture flow, so each decoded shot reaches
                // savePhotoFile.
                if (photoIndex <= 4) {
                    savePhotoFile(shotBitmap);
                }
            } catch (Exception e) {
                Log.e("PanicButtonNewActivity", "Error :" + e.getMessage());
                releaseCamera();
                schedulePhotoCapture();
            }
        }
    };

    /**
     * Builds a new bitmap rotated about its origin. createBitmap shifts the result back into
     * positive coordinates, and the true filter flag smooths the resampling. The input bitmap is
     * left as it is.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix mtx = new Matrix();
        mtx.postRotate(orientation);
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
    }

    /**
     * Writes the bitmap into MediaStore under the given title and returns the content URI it gives
     * back. insertImage returns null on failure, and Uri.parse then throws a NullPointerException
     * that escapes savePhotoFile to pictureCallback's catch.
     */
    private Uri saveBitmapToGallery(Context inContext, Bitmap inImage, String title) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        File path = new File(Environment.getExternalStorageDirectory() + "/Pictures");
        if (!path.exists()) {
            path.mkdir();
        }
        String imageFileName = title;
        String pathSavePic = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, imageFileName, null);
        Uri imgUri = Uri.parse(pathSavePic);
        return imgUri;
    }

    /**
     * Resolves a content URI to a file path through the MediaStore DATA column. It returns the
     * empty string when the query yields no cursor or the context is null, since only a
     * NullPointerException is caught; callers build a File from whatever comes back.
     */
    public static String getRealPathFromUri(Context context, Uri contentUri) {
        String result = "";
        String[] proj = {MediaStore.Images.Media.DATA};
        try {
            Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor != null) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                result = cursor.getString(column_index);
                cursor.close();
            }
        } catch (NullPointerException e) {
            Log.d("PanicButtonNewActivity", "context is null");
        }
        return result;
    }

    /**
     * Clears bitmaps and drawable callbacks throughout the given view tree, then asks the VM to
     * collect garbage; the turn-off path calls it just before finishing.
     */
    public void cleanUp(View view) {
        recycleViews(view);
        System.gc();
    }

    /**
     * Works depth-first, so children are cleared before their parent empties itself. Views are
     * detached from their background drawables, and image views drop their bitmaps.
     */
    private void recycleViews(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageBitmap(null);
        } else if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                recycleViews(vg.getChildAt(i));
            }
            // AdapterView throws UnsupportedOperationException from removeAllViews, so
            // adapter-backed groups keep their children.
            if (!(view instanceof AdapterView)) {
                vg.removeAllViews();
            }
        }
    }

    /**
     * Ends by scheduling the next photo step, including after a FileNotFoundException. Only an
     * unchecked exception skips that step, and pictureCallback's catch then schedules it instead.
     */
    private void savePhotoFile(Bitmap pic) {
        // The timestamp, to the second, becomes both the private file name and the gallery title.
        String fileName = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        Log.d("PanicButtonNewActivity", "what file name?: " + fileName);
        try {
            FileOutputStream fos = appContext.openFileOutput(fileName, appContext.MODE_PRIVATE);
            try {
                Uri photoUri = saveBitmapToGallery(appContext, pic, fileName);
                // photoUris gains one entry per successful insert, so it can hold fewer entries
                // than photos.
                photoUris.add(photoUri);
            } finally {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        schedulePhotoCapture();
    }

    /**
     * Decides whether the user is inside or outside their saved neighbourhood and, as a side
     * effect, stores the current coordinates in latitude and longitude. OUTSIDE needs panicEnabled
     * and a distance at or beyond the radius. For example, a 500 m radius is 0.5 km, and a point
     * 0.8 km away is OUTSIDE.
     */
    public String computeLocationZone() {
        locationService = new AppLocationService(this);
        double neighbourhood_radius = 0;
        // 500 meter is equal 0.5 km
        double neighbourhood_radius_km = neighbourhood_radius / 1000;
        double location_current_latitude = 0, location_current_longitude = 0;
        double location_neighbourhood_latitude = 0, location_neighbourhood_longitude = 0;
        String result_distance = "INSIDE";

        if (locationChecked || requestInProgress) {
            return result_distance;
        }
        // Setting locationChecked here also sends the listener's first fix down its retry path, so
        // that fix becomes a GPS update once a panic id exists.
        locationChecked = true;

        // When no location can be read, the result stays INSIDE and latitude and longitude keep
        // their earlier values.
        if (locationService.canGetLocation()) {
            location_current_latitude = locationService.getLatitude();
            location_current_longitude = locationService.getLongitude();
            locationService.getLocation();
            // With no saved neighbourhood, the centre stays 0,0 and the radius 0 km. Any distance
            // then satisfies the comparison below, so the zone is OUTSIDE whenever panicEnabled is
            // set.
            if (!TextUtils.isEmpty(neighbourhoodLatitude) && !TextUtils.isEmpty(neighbourhoodLongitude)) {
                location_neighbourhood_latitude = Double.parseDouble(neighbourhoodLatitude);
                location_neighbourhood_longitude = Double.parseDouble(neighbourhoodLongitude);
                neighbourhood_radius_km = neighbourhoodRadius / 1000.0;
            }
            Log.d("PanicButtonNewActivity", "location_current: " + location_current_latitude + " " + location_current_longitude);
            Log.d("PanicButtonNewActivity", "location_neighbourhoob: " + location_neighbourhood_latitude + " " + location_neighbourhood_longitude);
            latitude = String.valueOf(location_current_latitude);
            longitude = String.valueOf(location_current_longitude);
            // convert to meter
            float result[] = new float[1];
            // If distanceBetween throws, result[0] stays 0, which counts as inside only when the
            // radius is above 0.
            try {
                Location.distanceBetween(location_current_latitude, location_current_longitude, location_neighbourhood_latitude, location_neighbourhood_longitude, result);
            }catch (IllegalArgumentException e) {
                Log.e("Error",e.getMessage());
            }
            Log.d("PanicButtonNewActivity", "location result: " + result[0]);
            // convert meter to km
            float result_distance_km = result[0] / 1000;
            Log.d("PanicButtonNewActivity", "location_distance: " + result_distance_km);
            if (panicEnabled && result_distance_km >= neighbourhood_radius_km) {
                result_distance = "OUTSIDE";
            } else {
                result_distance = "INSIDE";
            }
        }
        return result_distance;
    }

    /**
     * Returns whether GPS is usable and acts on the answer. When it is usable, location updates
     * start. When it is not, a toast explains which setting to change and the location settings
     * screen opens. A missing LocationManager counts as enabled without starting updates.
     */
    private boolean isGpsEnabled() {
        boolean gpsStatus = true;
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return gpsStatus;
        }
        // The local gpsEnabled shadows the field; the field is set through this below and by
        // checkPermissions from the return value.
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // Only from KitKat on can a disabled GPS provider make the result false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (!gpsEnabled) {
                gpsStatus = false;
            }
        }
        if (!gpsStatus) {
            String message = "";
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Battery-saving and device-only modes get the high-accuracy hint, and mode
                    // off gets the turn-on hint; any other mode leaves the message empty.
                    int locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
                    Log.d("PanicButtonNewActivity", "loc mode: " + locationMode);
                    switch (locationMode) {
                        case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
                        case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
                            message = getResources().getString(R.string.txt_choose_high_accuracy_mode);
                            break;
                        case Settings.Secure.LOCATION_MODE_OFF:
                            message = getResources().getString(R.string.txt_turn_on_GPS);
                            break;
                        default:
                            break;
                    }
                } else {
                    String locationProviders =
                            Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                    if (!TextUtils.isEmpty(locationProviders)) {
                        gpsStatus = true;
                    }
                    message = getResources().getString(R.string.txt_turn_on_GPS_and_High_accuracy_mode);
                }
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                Log.d("PanicButtonNewActivity", "error: " + e);
            }
            // Opening settings pauses this activity, and on return onResume calls
            // startLocationUpdates, so updates begin then.
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(settingsIntent);
        } else {
            // Below KitKat the field is set here because checkPermissions ignores the return value
            // on those releases.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                this.gpsEnabled = true;
            }
            startLocationUpdates();
        }
        return gpsStatus;
    }

    /**
     * Sends the latest coordinates for an existing panic. The coordinates are fixed at
     * construction, and the panic id is read from the activity when the request is built; the
     * response only lands in the shared responseMap and responseSuccess.
     */
    private class updateGPSLocation extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String latitude;
        private final String longitude;

        updateGPSLocation(String lat, String lng) {
            this.latitude = lat;
            this.longitude = lng;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs only where a panic id is already known, because gpsRetryRunnable and the
            // location listener check panicId before starting it.
            apiRequest = new RequestParams();
            apiRequest.put("sAction", "updtGPSLocation");
            apiRequest.put("sToken", token);
            apiRequest.put("iPanicId", panicId);
            apiRequest.put("sLatitude", latitude);
            apiRequest.put("sLongitude", longitude);
                responseMap = webService.sendRequest(apiRequest);
                responseSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            return null;
        }

        @Override
        protected void onPostExecute(Void id) {
            super.onPostExecute(id);
        }
    }

    /**
     * Sends the alert itself and, on success, records the returned panic id that the later
     * requests need.
     */
    private class sendPushAlert extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String alertType;
        private final String action = "sendPanicAlert";
        private final String cover;
        private final String latitude;
        private final String longitude;

        sendPushAlert(String type, String cover, String latitude, String longitude) {
            this.alertType = type;
            this.cover = cover;
            this.latitude = latitude;
            this.longitude = longitude;
            Log.d("PanicButtonNewActivity", "mType: " + alertType);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the main thread before the background work begins, so any stop or upload task
            // created afterwards waits for this one.
            requestInProgress = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            apiRequest = new RequestParams();
            apiRequest.put("sAction", action);
            apiRequest.put("sToken", token);
            apiRequest.put("sType", alertType);
            apiRequest.put("sCover", cover);
            apiRequest.put("sLatitude", latitude);
            apiRequest.put("sLongitude", longitude);
            responseMap = webService.sendRequest(apiRequest);
            responseSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            if (responseSuccess) {
                try {
                    // The id comes from the first object of the data array. panicId is written
                    // here on the background thread and read by gpsRetryRunnable's polling.
                    panicDataArray = new JSONArray(responseMap.get("data").toString());
                    JSONObject jsonObj = (JSONObject) panicDataArray.getJSONObject(0);
                    panicId = jsonObj.getInt("iPanicId");
                    Log.d("PanicButtonNewActivity","panic id: "+panicId);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("PanicButtonNewActivity", "Fail to catch json data. ");
                }
            } else {
                Log.e("PanicButtonNewActivity", "Couldn't get any data from the url.Retrying");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void id) {
            super.onPostExecute(id);
            // The cooldown end is written whether or not the send succeeded. 15 × 60,000 ms puts
            // it 15 minutes ahead; for example, a send at 14:00:00 stores 14:15:00 under the user
            // id in PanicButtonCooldownPreference.
            Date panicEnd = new Date(System.currentTimeMillis() + 15 * 60000);
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            String panicEndTime = sdf.format(panicEnd);
            SharedPreferences preferences = PanicButtonNewActivity.this.getSharedPreferences("PanicButtonCooldownPreference", PanicButtonNewActivity.this.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            String userId = PanicButtonNewActivity.this.userId;
            editor.putString(userId, panicEndTime);
            editor.commit();
            // Cleared only after panicId is set and the cooldown saved, so waiting tasks resume
            // with the final id.
            requestInProgress = false;
            // A successful send persists stopPanic false, the id, the type and the start time in
            // panicPrefs, which stopPushAlert clears after a successful stop.
            if (responseSuccess) {
                String startPanic = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH).format(Calendar.getInstance().getTime());
                panicEditor = panicPrefs.edit();
                panicEditor.putBoolean("stopPanic", false);
                panicEditor.putInt("iPanicId", panicId);
                panicEditor.putString("emergencyType", alertType);
                panicEditor.putString("panicStart", startPanic);
                panicEditor.commit();
            } else {
                // Errors are shown only once an upload has begun, closing its progress dialog
                // first; before that, a failed send is only logged.
                if (uploadStarted) {
                    if (progressDialog != null)
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                    String error = String.valueOf(responseMap.get("error").toString());
                    CommonUtilities.showMessageDialog(PanicButtonNewActivity.this, error, false);
                }
            }
        }
    }

    /**
     * Ends the panic on the server and, on success, clears every key in panicPrefs.
     */
    private class stopPushAlert extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action = "stopPanicAlert";
        private int panicId;

        stopPushAlert(int panicId) {
            this.panicId = panicId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // wait until a pending send request has finished
            while (requestInProgress) ;
            // The id passed to the constructor is replaced with the current one, which picks up an
            // id that arrived while waiting.
            panicId = PanicButtonNewActivity.this.panicId;
            apiRequest = new RequestParams();
            apiRequest.put("sAction", action);
            apiRequest.put("sToken", token);
            apiRequest.put("iPanicId", panicId);
            responseMap = webService.sendRequest(apiRequest);
            responseSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));
            return null;
        }

        @Override
        protected void onPostExecute(Void id) {
            super.onPostExecute(id);
            if (responseSuccess) {
                panicEditor = panicPrefs.edit();
                panicEditor.clear();
                panicEditor.commit();
            }
        }
    }

    /**
     * Uploads the photos for the current panic behind a blocking progress dialog, then shows the
     * final screen or the server's error.
     */
    private class UploadEmergencyPhotos extends AsyncTask<Void, Integer, Void> {
        WebService webService = new WebService();
        int panicId = 0;
        ArrayList<Uri> photoUris = new ArrayList<Uri>();

        /**
         * The user's selection is used when there is one. Otherwise the activity's full photoUris
         * list is shared, which is the automatic-upload case after the ten-second countdown.
         */
        UploadEmergencyPhotos() {
            panicId = PanicButtonNewActivity.this.panicId;
            if (selectedUris.isEmpty()) {
                this.photoUris = PanicButtonNewActivity.this.photoUris;
            } else {
                this.photoUris.addAll(selectedUris.values());
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Entering uploadState makes the turn-off dialog mention cancelling the SOS. The
            // progress dialog built below cannot be dismissed by the user and closes in
            // onPostExecute.
            statusIndex = uploadState;
            View progressView = LayoutInflater.from(PanicButtonNewActivity.this).inflate(R.layout.dialog_common_progress, null);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(PanicButtonNewActivity.this);
            dialogBuilder.setView(progressView);
            dialogBuilder.setCancelable(false);
            TextView progressDesc = (TextView) progressView.findViewById(R.id.tv_progress_desc);
            progressDesc.setText(getString(R.string.photos_uploading_do_not_interrupt));
            LinearLayout confirmRoot = (LinearLayout) progressView.findViewById(R.id.ll_root);
            if (Build.VERSION.SDK_INT >= 21) {
                confirmRoot.setBackgroundResource(R.drawable.common_dialog);
            }
            uploadProgressBar = (ProgressBar) progressView.findViewById(R.id.pb_horizontal);
            uploadProgressBar.setMax(100);
            uploadProgressBar.setProgress(0);
            progressDialog = dialogBuilder.create();
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // wait until a pending send request has finished
            while (requestInProgress) ;
            // Read again after the wait, so the id reflects a send that completed meanwhile.
            panicId = PanicButtonNewActivity.this.panicId;
            apiRequest = new RequestParams();
            apiRequest.put("sRequestType", "POST");
            apiRequest.put("sAction", "uploadEmergencyPhotos");
            apiRequest.put("sToken", token);
            apiRequest.put("iPanicId", panicId);
            // Keys are numbered from 1 in list order. A photo whose file cannot be attached is
            // skipped while index still advances; for example, if the second fails, the request
            // carries emergencyPhoto1 and emergencyPhoto3.
            int index = 1;
            for (Uri uri : photoUris) {
                try {
                    String key = "emergencyPhoto" + index;
                    String path = getRealPathFromUri(PanicButtonNewActivity.this, uri);
                    File file = new File(path);
                    apiRequest.put(key, file);
                } catch (FileNotFoundException e) {
                    Log.d("PanicButtonNewActivity", "FileNotFoundException: ");
                    e.printStackTrace();
                }
                index++;
            }
            responseMap = webService.sendRequest(apiRequest);
            responseSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Logs any value passed through publishProgress.
            Log.d("PanicButtonNewActivity", "Progress=" + progress[0]);
        }

        @Override
        protected void onPostExecute(Void id) {
            // Success leads to the done screen with the photos-sent message. Failure shows the
            // server error and leaves statusIndex at uploadState with the preview controls still
            // on screen.
            if (responseSuccess) {
                progressDialog.dismiss();
                showFinalStatus(false);
            } else {
                progressDialog.dismiss();
                String error = String.valueOf(responseMap.get("error").toString());
                CommonUtilities.showMessageDialog(PanicButtonNewActivity.this, error, false);
            }
        }
    }

    /**
     * Does nothing when no camera is open, so a second call has no further effect. flashOn is
     * reset because releasing the camera turns the torch off.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
            flashOn = false;
        }
    }

    /**
     * Called when the countdown passes zero. alertReady lets the waiting send poll fire on its
     * next tick, alertSent makes turning off send a stop request, and the first photo attempt
     * begins at once.
     */
    private void startAlertSequence() {
        alertStatusText.setText(sosSentMsg);
        alertStatusLayout.setVisibility(View.VISIBLE);
        descriptionLayout.setVisibility(View.GONE);
        vibrator.vibrate(500);
        helpShown = false;
        alertSent = true;
        alertReady = true;
        dotsHandler.post(dotsRunnable);
        if (soundOn) {
            toggleAlarmSound("on");
        }
        takePhoto();
    }

    private void startLocationUpdates() {
        // Clearing locationChecked lets computeLocationZone and the next fix do their one-time
        // work again.
        locationChecked = false;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                showRetryDialog(getString(R.string.fine_location_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ActivityCompat.requestPermissions(PanicButtonNewActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                locationRequestCode);
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        locationRequestCode);
            }
            return;
        } else {
            CommonUtilities.locationPermissionGranted = true;
        }
        // Only one listener stays registered, because the previous one is removed before the new
        // one takes its place.
        if (activeLocationListener != null) {
            locationManager.removeUpdates(activeLocationListener);
        }
        locationListener locationListener = new locationListener();
        activeLocationListener = locationListener;
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
        // With enabledOnly true, getBestProvider picks only among enabled providers. The same
        // listener is also registered for GPS below, and removeUpdates in onLocationChanged drops
        // both registrations after the first fix.
        String provider = locationManager.getBestProvider(criteria, true);
        locationManager.requestLocationUpdates(provider, 5000, 10, locationListener);

        Log.d("PanicButtonNewActivity", "Location not available");

        // Computed from the location service before any fix can arrive. The send poll posted next
        // therefore already has a zone and, when the service could read a location, coordinates.
        locationZone = computeLocationZone();
        // Starts the send poll here unless the alert sequence has begun; it still waits for the
        // countdown through alertReady.
        if (!alertSent) {
            alertHandler.post(sendAlertRunnable);
        }

        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, locationListener);
    }

    /**
     * Asks for confirmation before leaving the panic screen. Before the alert it halts the
     * countdown; during photos it stops new photo steps from being queued, though a step already
     * queued still runs. cancelTurnOff undoes both. From the preview phase on, the text warns that
     * the SOS will be cancelled.
     */
    private void showTurnOffDialog() {
        Log.d("PanicButtonNewActivity", "status index: " + statusIndex);
        if (statusIndex == idleState) {
            turnOffHandler.removeCallbacks(countdownRunnable);
        }
        if (statusIndex == cameraState) {
            photoFlowPaused = true;
        }
        View confirmView = LayoutInflater.from(this).inflate(R.layout.dialog_common_confirm, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(confirmView);
        dialogBuilder.setCancelable(false);
        ImageView iconView = (ImageView) confirmView.findViewById(R.id.img_icon);
        TextView descTextView = (TextView) confirmView.findViewById(R.id.tv_confirm_desc);
        Button confirmButton = (Button) confirmView.findViewById(R.id.btn_positive);
        Button cancelButton = (Button) confirmView.findViewById(R.id.btn_negative);
        LinearLayout confirmRoot = (LinearLayout) confirmView.findViewById(R.id.ll_root);
        if (Build.VERSION.SDK_INT >= 21) {
            confirmRoot.setBackgroundResource(R.drawable.common_dialog);
            confirmButton.setBackgroundResource(R.drawable.common_dialog_button_right);
            cancelButton.setBackgroundResource(R.drawable.common_dialog_button_left);
        }
        iconView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_alert));
        String desc = getString(R.string.proceed_turning_off_panic);
        if (statusIndex != idleState && statusIndex != cameraState) {
            desc = getString(R.string.proceed_turning_off_panic_and_cancel_sos);
        }
        descTextView.setText(desc);
        confirmDialog = dialogBuilder.create();
        confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        confirmDialog.show();

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning off stops any countdown, alarm output and queued runnables, frees the
                // bitmaps and views, then finishes; stopAlerting sends a stop request only if the
                // alert was sent.
                if (statusIndex == idleState) {
                    turnOffHandler.removeCallbacks(countdownRunnable);
                }
                // Reset so the counter is back at its starting value.
                countdownSeconds = 3;
                stopAlerting();
                confirmDialog.dismiss();
                alertHandler.removeCallbacks(sendAlertRunnable);
                gpsHandler.removeCallbacks(gpsRetryRunnable);
                uploadHandler.removeCallbacks(photoCountdownRunnable);
                if (shotBitmap != null) {
                    shotBitmap.recycle();
                    shotBitmap = null;
                }
                if (timerBitmap != null) {
                    timerBitmap.recycle();
                    timerBitmap = null;
                }
                cleanUp(findViewById(R.id.v_help_bg));
                Runtime.getRuntime().gc();
                finish();
                // finish() only schedules the close, so this reset still runs afterwards.
                statusIndex = idleState;
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelTurnOff();
            }
        });
        confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                cancelTurnOff();
            }
        });
    }

    /**
     * Undoes what showTurnOffDialog paused. The countdown continues from its current value; for
     * example, a dialog opened while showing 2 resumes with 1 a second later. The photo flow
     * clears its pause and queues the next step.
     */
    private void cancelTurnOff() {
        if (statusIndex == idleState) {
            turnOffHandler.postDelayed(countdownRunnable, 1000);
        }
        if (statusIndex == cameraState) {
            photoFlowPaused = false;
            schedulePhotoCapture();
        }
        confirmDialog.dismiss();
    }

    /**
     * Quiets everything the alert started. Sound and flash are switched off only when their
     * buttons are on, and turning the flash off closes the camera.
     */
    private void stopAlerting() {
        PanicButtonNewActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        if (alertSent) {
            new stopPushAlert(panicId).execute();
        }
        vibrator.cancel();
        if (soundOn) {
            toggleAlarmSound("off");
        }
        if (flashEnabled) {
            toggleFlash("off");
        }
    }

    /**
     * Starts the upload only with a network and a reachable host; otherwise a message dialog says
     * which is missing. Setting uploadStarted lets a failed send report its error.
     */
    private void uploadPhotos() {
        if (CommonUtilities.isNetworkAvailable(PanicButtonNewActivity.this)) {
            if (CommonUtilities.isHostReachable()) {
                new UploadEmergencyPhotos().execute();
                uploadStarted = true;
                CommonUtilities.uploadPending = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(PanicButtonNewActivity.this, getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(PanicButtonNewActivity.this, getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Reads the session token and user id sent with each request, plus the panic settings that
     * computeLocationZone uses. Each setting is accepted only when present, non-empty and not the
     * text "null" in any case.
     */
    private void loadAccountSettings() {
        appContext = getApplicationContext();
        sessionManager = new SessionManager(getApplicationContext());
        sessionManager.redirectToLogin();
        HashMap<String, String> userDetails = sessionManager.getUserDetails();
        token = userDetails.get("token");
        userId = userDetails.get("userid");
        accountSettings = new AccountSettingManager(getApplicationContext());
        HashMap accountSettingData = accountSettings.getAvailabilityMap();
        Log.d("PanicButtonNewActivity", "accsetting: " + accountSettingData);
        if (accountSettingData.get("panic_enable") != null
                && !((String) accountSettingData.get("panic_enable")).isEmpty()
                && !((String) accountSettingData.get("panic_enable")).equalsIgnoreCase("null")) {
            // Only "Y", in any case, enables the inside/outside check; otherwise every zone stays
            // INSIDE.
            if (((String) accountSettingData.get("panic_enable")).equalsIgnoreCase("Y")) {
                panicEnabled = true;
            }
        }
        if (accountSettingData.get("panic_latitude") != null
                && !((String) accountSettingData.get("panic_latitude")).isEmpty()
                && !((String) accountSettingData.get("panic_latitude")).equalsIgnoreCase("null")) {
            neighbourhoodLatitude = (String) accountSettingData.get("panic_latitude");
        }
        if (accountSettingData.get("panic_longitude") != null
                && !((String) accountSettingData.get("panic_longitude")).isEmpty()
                && !((String) accountSettingData.get("panic_longitude")).equalsIgnoreCase("null")) {
            neighbourhoodLongitude = (String) accountSettingData.get("panic_longitude");
        }
        if (accountSettingData.get("panic_radius") != null
                && !((String) accountSettingData.get("panic_radius")).isEmpty()
                && !((String) accountSettingData.get("panic_radius")).equalsIgnoreCase("null")) {
            // The radius is read as whole metres, for example "500", and computeLocationZone
            // divides it by 1000.
            neighbourhoodRadius = Integer.parseInt((String) accountSettingData.get("panic_radius"));
        }
    }

    /**
     * Caches the localized status texts used by the alert, preview and final screens.
     */
    private void loadStrings() {
        sosSentMsg = getResources().getString(R.string.sos_request_sent);
        takingPhotoMsg = getResources().getString(R.string.taking_photo);
        photosSavedMsg = getResources().getString(R.string.photos_saved_to_gallery);
        uploadPictureMsg = getResources().getString(R.string.uploadpicture);
        selectPhotoMsg = getResources().getString(R.string.select_photo_to_upload);
        photosSentMsg = getResources().getString(R.string.photos_uploaded_and_sent);
        turnOffPanicMsg = getResources().getString(R.string.turn_off_panic);
        passwordFailMsg = getResources().getString(R.string.password_fail);
        successMsg = getResources().getString(R.string.success);
    }

    private void initRunnables() {
        // Cycles the dots text through one, two and three dots every 500 ms; because it starts as
        // "...", the first frame shows a single dot. It keeps posting itself until the
        // cancel-upload button, showFinalStatus or onDestroy removes it.
        dotsRunnable = new Runnable() {
            @Override
            public void run() {
                if (loadingDots.length() == 3) {
                    loadingDots = "";
                }
                loadingDots = loadingDots + ".";
                loadingDotsText.setText(loadingDots);
                dotsHandler.postDelayed(dotsRunnable, 500);
            }
        };

        // Ticks once a second from startCountdown. Starting at 3, the ticks show 2, 1 and 0 with
        // their timer drawables, and the fourth tick reaches -1, resets the counter to 3 and
        // starts the alert, about four seconds after the first post. Each tick vibrates for 500
        // ms.
        countdownRunnable = new Runnable() {
            @Override
            public void run() {
                // Cleared on every tick so the send poll keeps waiting until startAlertSequence
                // sets it.
                alertReady = false;
                vibrator.vibrate(500);
                countdownSeconds -= 1;
                if (countdownSeconds >= 0) {
                    timerText.setText(String.valueOf(countdownSeconds));
                    // The drawable is looked up by name, from timer_2 down to timer_0.
                    int timerResource = getResources().getIdentifier("timer_" + countdownSeconds, "drawable", getPackageName());
                    timerBitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), timerResource);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    timerBitmap.compress(Bitmap.CompressFormat.JPEG, 30, bos);
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), timerBitmap);
                    timerBackground.setBackgroundDrawable(drawable);
                }
                if (countdownSeconds == -1) {
                    countdownSeconds = 3;
                    turnOffHandler.removeCallbacks(countdownRunnable);
                    startAlertSequence();
                } else {
                    turnOffHandler.postDelayed(countdownRunnable, 1000);
                }
            }
        };

        // Polls once a second until alertReady is true, then sends with the type, zone and
        // coordinates current at that moment. removeCallbacks also drops any other queued copy
        // posted by startLocationUpdates or the location listener.
        sendAlertRunnable = new Runnable() {
            @Override
            public void run() {
                if (alertReady) {
                    new sendPushAlert(alarmType, locationZone, latitude, longitude).execute();
                    alertHandler.removeCallbacks(sendAlertRunnable);
                } else {
                    alertHandler.postDelayed(this, 1000);
                }
            }
        };

        // Polls once a second until a send has produced a panic id, then sends the latest
        // coordinates once as a GPS update.
        gpsRetryRunnable = new Runnable() {
            @Override
            public void run() {
                if (panicId == 0) {
                    gpsHandler.postDelayed(this, 1000);
                } else {
                    Log.d("PanicButtonNewActivity", "here panicIdCheckerUpdateRunnable");
                    Toast.makeText(PanicButtonNewActivity.this, getResources().getString(R.string.txt_update_gps_location), Toast.LENGTH_SHORT).show();
                    new updateGPSLocation(latitude, longitude).execute();
                    gpsHandler.removeCallbacks(gpsRetryRunnable);
                }
            }
        };

        // Counts down from 10 once a second, filling the [seconds] placeholder in the status text.
        // The first tick shows 9; the tenth shows 0, resets the counter and uploads every saved
        // photo.
        photoCountdownRunnable = new Runnable() {
            @Override
            public void run() {
                photoTimerRunning = false;
                uploadCountdownSeconds -= 1;
                currentStatusText.setText(getString(R.string.photo_will_be_uploaded_in).replace("[seconds]", String.valueOf(uploadCountdownSeconds)));
                if (uploadCountdownSeconds == 0) {
                    uploadCountdownSeconds = 10;
                    uploadHandler.removeCallbacks(photoCountdownRunnable);
                    uploadPhotos();
                } else {
                    uploadHandler.postDelayed(photoCountdownRunnable, 1000);
                }
            }
        };
    }

    /**
     * Binds every view and listener. It must follow loadAccountSettings, because appContext is
     * used for the animations, the flash check and the vibrator.
     */
    private void bindViews() {
        View helpLayout = findViewById(R.id.layout_help);
        helpFrame = (FrameLayout) findViewById(R.id.layout_help);
        // An alpha of 240 out of 255 leaves the help backdrop about 94% opaque.
        helpLayout.getBackground().setAlpha(240);
        helpBackground = (LinearLayout) findViewById(R.id.v_help_bg);
        descriptionLayout = (LinearLayout) findViewById(R.id.ll_description);
        alertStatusLayout = (LinearLayout) findViewById(R.id.ll_status);
        alertStatusText = (TextView) findViewById(R.id.tv_alert_status);
        currentStatusLayout = (RelativeLayout) findViewById(R.id.rl_current_status);
        currentStatusText = (TextView) findViewById(R.id.tv_current_status);
        loadingDotsText = (TextView) findViewById(R.id.tv_loading_dots);
        generalButton = (ImageButton) findViewById(R.id.img_panic_general);
        burglaryButton = (ImageButton) findViewById(R.id.img_panic_burglary);
        ambulanceButton = (ImageButton) findViewById(R.id.img_panic_ambulance);
        fireButton = (ImageButton) findViewById(R.id.img_panic_fire);
        timerLayout = (LinearLayout) findViewById(R.id.ll_timer);
        previewLayout = (LinearLayout) findViewById(R.id.ll_preview);
        turnOffLayout = (LinearLayout) findViewById(R.id.ll_turn_off);
        photoLayout1 = (RelativeLayout) findViewById(R.id.rl_photo1);
        photoLayout2 = (RelativeLayout) findViewById(R.id.rl_photo2);
        photoLayout3 = (RelativeLayout) findViewById(R.id.rl_photo3);
        photoLayout4 = (RelativeLayout) findViewById(R.id.rl_photo4);
        // Starting at 1 makes the first takePhoto the first of four attempts.
        photoIndex = 1;
        photoView1 = (ImageView) findViewById(R.id.iv_photo1);
        photoView2 = (ImageView) findViewById(R.id.iv_photo2);
        photoView3 = (ImageView) findViewById(R.id.iv_photo3);
        photoView4 = (ImageView) findViewById(R.id.iv_photo4);
        selectedLayout1 = (RelativeLayout) findViewById(R.id.rl_photo_selected1);
        selectedLayout2 = (RelativeLayout) findViewById(R.id.rl_photo_selected2);
        selectedLayout3 = (RelativeLayout) findViewById(R.id.rl_photo_selected3);
        selectedLayout4 = (RelativeLayout) findViewById(R.id.rl_photo_selected4);
        cancelUploadLayout = (LinearLayout) findViewById(R.id.ll_cancel_upload);
        uploadSkipLayout = (LinearLayout) findViewById(R.id.ll_upload_skip);
        fadeInAnimation = AnimationUtils.loadAnimation(appContext, R.anim.fadein);
        fadeOutAnimation = AnimationUtils.loadAnimation(appContext, R.anim.fadeout);
        timerBackground = (LinearLayout) findViewById(R.id.v_timer_bg);
        timerLayout.setVisibility(View.VISIBLE);
        previewLayout.setVisibility(View.GONE);
        turnOffLayout.setVisibility(View.GONE);
        timerText = (TextView) findViewById(R.id.tv_help_time);
        timerText.setTypeface(null, Typeface.BOLD);
        flashButton = (ImageButton) findViewById(R.id.ib_toggle_flash);
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On a device without a camera flash only a toast appears, and flashEnabled stays
                // unchanged.
                if (appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                    toggleAlarmOption("Flash");
                } else {
                    Toast.makeText(PanicButtonNewActivity.this, getResources().getString(R.string.txt_device_not_equipped_camera_flash), Toast.LENGTH_SHORT).show();
                }
            }
        });

        soundButton = (ImageButton) findViewById(R.id.ib_toggle_sound);
        soundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleAlarmOption("Sound");
            }
        });

        generalButton.setOnClickListener(typeSelectListener);
        burglaryButton.setOnClickListener(typeSelectListener);
        ambulanceButton.setOnClickListener(typeSelectListener);
        fireButton.setOnClickListener(typeSelectListener);
        // Starts with sound and flash off and sets their icons; statusIndex is still idle, so
        // nothing plays or lights.
        toggleAlarmOption("Init");
        helpCancelButton = (Button) findViewById(R.id.btn_help_cancel);
        helpCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTurnOffDialog();
            }
        });
        cancelUploadButton = (Button) findViewById(R.id.btn_cancel_upload);
        // Stops the automatic upload and switches to manual choice. Every saved photo starts out
        // selected, with its overlay shown and its URI in selectedUris, and each photo tile then
        // toggles its own selection.
        cancelUploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uploadHandler.removeCallbacks(photoCountdownRunnable);
                dotsHandler.removeCallbacks(dotsRunnable);
                loadingDotsText.setVisibility(View.GONE);
                uploadCountdownSeconds = 10;
                currentStatusText.setText(selectPhotoMsg);
                int totalPhoto = photoUris.size();
                for (int i = 1; i <= totalPhoto; i++) {
                    // A missing layout id gives 0, and that overlay is skipped while the URI is
                    // still selected.
                    int layoutId = getResources().getIdentifier("rl_photo_selected" + i, "id", getPackageName());
                    if (layoutId != 0) {
                        RelativeLayout selectedLayout = (RelativeLayout) findViewById(layoutId);
                        selectedLayout.setVisibility(View.VISIBLE);
                    }
                    // selectedUris keys are zero-based, while the view names are one-based.
                    selectedUris.put(i - 1, photoUris.get(i - 1));
                }
                for (int i = 1; i <= photoUris.size(); i++) {
                    int photoLayoutId = getResources().getIdentifier("rl_photo" + i, "id", getPackageName());
                    if (photoLayoutId != 0) {
                        RelativeLayout photoLayout = (RelativeLayout) findViewById(photoLayoutId);
                        // tag holds the photo number and the id of its selection overlay
                        photoLayout.setTag(new int[]{i, getResources().getIdentifier("rl_photo_selected" + i, "id", getPackageName())});
                        photoLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Tapping a selected photo removes it and tapping again restores
                                // it; for example, the third tile toggles key 2.
                                int[] indexes = (int[]) view.getTag();
                                int index = indexes[0] - 1;
                                int selectedId = indexes[1];
                                RelativeLayout selectedLayout = (RelativeLayout) findViewById(selectedId);
                                if (selectedUris.containsKey(index)) {
                                    selectedLayout.setVisibility(View.GONE);
                                    selectedUris.remove(index);
                                } else {
                                    selectedLayout.setVisibility(View.VISIBLE);
                                    selectedUris.put(index, photoUris.get(index));
                                }
                            }
                        });
                    }
                }
                uploadSkipLayout.setVisibility(View.VISIBLE);
                cancelUploadLayout.setVisibility(View.GONE);
            }
        });
        uploadButton = (Button) findViewById(R.id.btn_upload);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty selection is refused because UploadEmergencyPhotos would then send
                // every photo.
                if (selectedUris.isEmpty()) {
                    Toast.makeText(PanicButtonNewActivity.this, getResources().getString(R.string.txt_please_select_photo_upload), Toast.LENGTH_LONG).show();
                } else {
                    uploadPhotos();
                }
            }
        });
        skipButton = (Button) findViewById(R.id.btn_skip);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skipping ends the flow without uploading and shows only the turn-off prompt.
                showFinalStatus(true);
            }
        });
        turnOffButton = (ImageButton) findViewById(R.id.ib_turn_off);
        turnOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTurnOffDialog();
            }
        });

        vibrator = (Vibrator) appContext.getSystemService(VIBRATOR_SERVICE);
    }

    /**
     * Highlights the tapped type, resets the other three icons, and sets alarmType to the value
     * sent as sType. takePhoto disables these buttons when the first photo attempt starts.
     */
    private View.OnClickListener typeSelectListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.img_panic_general:
                    generalButton.setBackgroundResource(R.drawable.icn_panic_general_selected);
                    burglaryButton.setBackgroundResource(R.drawable.icn_panic_burglary_normal);
                    ambulanceButton.setBackgroundResource(R.drawable.icn_panic_ambulance_normal);
                    fireButton.setBackgroundResource(R.drawable.icn_panic_fire_normal);
                    alarmType = "GENERAL";
                    break;
                case R.id.img_panic_burglary:
                    generalButton.setBackgroundResource(R.drawable.icn_panic_general_normal);
                    burglaryButton.setBackgroundResource(R.drawable.icn_panic_burglary_selected);
                    ambulanceButton.setBackgroundResource(R.drawable.icn_panic_ambulance_normal);
                    fireButton.setBackgroundResource(R.drawable.icn_panic_fire_normal);
                    alarmType = "BURGLARY";
                    break;
                case R.id.img_panic_ambulance:
                    generalButton.setBackgroundResource(R.drawable.icn_panic_general_normal);
                    burglaryButton.setBackgroundResource(R.drawable.icn_panic_burglary_normal);
                    ambulanceButton.setBackgroundResource(R.drawable.icn_panic_ambulance_selected);
                    fireButton.setBackgroundResource(R.drawable.icn_panic_fire_normal);
                    alarmType = "AMBULANCE";
                    break;
                case R.id.img_panic_fire:
                    generalButton.setBackgroundResource(R.drawable.icn_panic_general_normal);
                    burglaryButton.setBackgroundResource(R.drawable.icn_panic_burglary_normal);
                    ambulanceButton.setBackgroundResource(R.drawable.icn_panic_ambulance_normal);
                    fireButton.setBackgroundResource(R.drawable.icn_panic_fire_selected);
                    alarmType = "FIRE";
                    break;
            }
        }
    };

    /**
     * Besides hiding the bar, sets helpShown and clears flashOn before any camera is opened.
     */
    public void hideActionBar() {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        helpShown = true;
        flashOn = false;
    }

    /**
     * Back is swallowed, so the screen can only be left through the turn-off dialog.
     */
    @Override
    public void onBackPressed() {
        Log.d("PanicButtonNewActivity", "Cannot be close because is panic button");
    }

    public void startCountdown() {
        // The first tick comes one second later, so 3 stays on screen for a full second.
        turnOffHandler.postDelayed(countdownRunnable, 1000);
    }

    /**
     * Acts only after an onPause; the first resume after onCreate does nothing because paused
     * starts false. It requests location updates again, then restarts whichever of the countdown
     * and the photo flow onPause held, unless the turn-off dialog is still open.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.e("PanicButtonNewActivity", "onResume: " + paused);
        if (paused) {
            paused = false;
            startLocationUpdates();
            // The turn-off dialog holds the countdown and the photo run until it is answered.
            if (confirmDialog != null && confirmDialog.isShowing()) {
                return;
            }
            if (statusIndex == idleState) {
                turnOffHandler.postDelayed(countdownRunnable, 1000);
            }
            if (statusIndex == cameraState) {
                photoFlowPaused = false;
                schedulePhotoCapture();
            }
        }
    }

    /**
     * Holds only the countdown and the photo flow. Later phases, including the upload countdown,
     * keep running, and location updates stay registered.
     */
    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        Log.e("PanicButtonNewActivity", "onPause: " + paused);
        if (paused) {
            if (statusIndex == idleState) {
                // Removing the callback keeps countdownSeconds, so resuming continues from the
                // same number.
                turnOffHandler.removeCallbacks(countdownRunnable);
            }
            if (statusIndex == cameraState) {
                photoFlowPaused = true;
            }
        }
    }

    /**
     * No menu is inflated, so the screen has no option items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Stops the dots, location updates and the send and GPS polls, and frees the timer bitmap.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("PanicButtonNewActivity", "ondestroy");
        dotsHandler.removeCallbacks(dotsRunnable);
        if (activeLocationListener != null) {
            locationManager.removeUpdates(activeLocationListener);
        }
        alertHandler.removeCallbacks(sendAlertRunnable);
        gpsHandler.removeCallbacks(gpsRetryRunnable);
        if (timerBitmap != null) {
            timerBitmap.recycle();
            timerBitmap = null;
        }

        Runtime.getRuntime().gc();
        finish();
    }

    /**
     * Puts the screen in doneState with the turn-off button visible. With cancelPhotos true only
     * the turn-off message shows; otherwise the photos-sent message appears and the status line
     * prompts the user to turn off.
     */
    private void showFinalStatus(boolean cancelPhotos) {
        statusIndex = doneState;
        dotsHandler.removeCallbacks(dotsRunnable);
        loadingDotsText.setVisibility(View.GONE);
        if (cancelPhotos) {
            alertStatusText.setText(turnOffPanicMsg);
            currentStatusText.setText("");
            currentStatusLayout.setVisibility(View.INVISIBLE);
        } else {
            alertStatusText.setText(photosSentMsg);
            currentStatusText.setText(turnOffPanicMsg);
            currentStatusLayout.setVisibility(View.VISIBLE);
        }
        turnOffLayout.setVisibility(View.VISIBLE);
        previewLayout.setVisibility(View.GONE);
        timerLayout.setVisibility(View.GONE);
    }

    /**
     * Fills the first photoCount preview tiles, iv_photo1 onward, from photos in capture order,
     * then starts the ten-second upload countdown and shows the cancel-upload control. A tile
     * without a matching id is left empty.
     */
    private void showPhotos(int photoCount) {
        statusIndex = previewState;
        for (int i = 0; i < photoCount; i++) {
            currentPhoto = photos.get(i);
            int imageResource = getResources().getIdentifier("iv_photo" + (i + 1), "id", getPackageName());
            if (imageResource != 0) {
                ImageView prevImage = (ImageView) findViewById(imageResource);
                prevImage.setImageBitmap(currentPhoto);
            }
        }
        alertStatusText.setText(photosSavedMsg);
        uploadHandler.postDelayed(photoCountdownRunnable, 1000);
        previewLayout.setVisibility(View.VISIBLE);
        timerLayout.setVisibility(View.GONE);
        turnOffLayout.setVisibility(View.GONE);
        cancelUploadLayout.setVisibility(View.VISIBLE);
        uploadSkipLayout.setVisibility(View.GONE);
    }

    /**
     * The parameter alarmType names the option (Init, Sound or Flash) and shadows the field of the
     * same name. Sound and Flash flip their flag, then both icons are refreshed, and once
     * statusIndex is no longer idle the new setting is applied at once.
     */
    private void toggleAlarmOption(String alarmType) {
        Log.d("PanicButtonNewActivity", "togglealarm type: " + alarmType);
        switch (alarmType) {
            case "Init":
                flashEnabled = false;
                soundOn = false;
                break;
            case "Sound":
                if (!soundOn) {
                    soundOn = true;
                } else {
                    soundOn = false;
                }
                break;
            case "Flash":
                if (flashEnabled) {
                    flashEnabled = false;
                } else {
                    flashEnabled = true;
                }
        }
        if (soundOn) {
            soundButton.setBackgroundResource(R.drawable.sound_on);
            // In idle only the flags and icons change; startAlertSequence and takePhoto apply them
            // later.
            if (statusIndex != 0) {
                toggleAlarmSound("on");
            }
        } else {
            soundButton.setBackgroundResource(R.drawable.sound_off);
            if (statusIndex != 0) {
                toggleAlarmSound("off");
            }
        }
        if (flashEnabled) {
            flashButton.setBackgroundResource(R.drawable.flash_on);
            if (statusIndex != 0) {
                toggleFlash("on");
            }
        } else {
            flashButton.setBackgroundResource(R.drawable.flash_off);
            if (statusIndex != 0) {
                toggleFlash("off");
            }
        }
    }

    /**
     * Queues the next photo step a second later unless the flow is paused or a step is already
     * queued; a call dropped while paused is reissued by cancelTurnOff or onResume. Below 4 the
     * step advances photoIndex and shoots; at 4 it shows the preview, or the final screen when no
     * shot succeeded. For example, if attempts 1 and 2 succeed and 3 and 4 fail, the preview shows
     * two photos.
     */
    private void schedulePhotoCapture() {
        Log.d("PanicButtonNewActivity", "anotherPhotoOrPreview: " + photoIndex);
        if (!photoFlowPaused && !photoStepPending) {
            photoStepPending = true;
            // A new Handler binds to the calling thread's looper, which is the main thread for
            // every caller here.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Cleared before acting, so the step it starts can queue the next one.
                    photoStepPending = false;
                    if (photoIndex < 4) {
                        photoIndex += 1;
                        takePhoto();
                    } else if (photoIndex == 4) {
                        int photoCount = photos.size();
                        if (photoCount > 0) {
                            showPhotos(photoCount);
                        } else {
                            showFinalStatus(true);
                        }
                    }
                }
            }, 1000);
        }
    }

    /**
     * "on" starts the alarm looping at full media volume, and "off" stops and releases the player.
     * Every "on" after an "off" therefore gets a fresh player from R.raw.alarm.
     */
    private void toggleAlarmSound(String alarm) {
        try {
            // Before the first creation the player is null, so isPlaying throws a
            // NullPointerException and the catch creates one.
            alarmPlayer.isPlaying();
        } catch (NullPointerException | IllegalStateException e) {
            alarmPlayer = MediaPlayer.create(appContext, R.raw.alarm);
        }
        if (alarm.equals("on")) {
            AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
            // The music stream is raised to its maximum with flags 0, so no volume panel appears.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
            alarmPlayer.start();
            alarmPlayer.setLooping(true);
        } else if (alarm.equals("off")) {
            if (alarmPlayer.isPlaying()) {
                alarmPlayer.setLooping(false);
                alarmPlayer.stop();
                alarmPlayer.reset();
            }
            // The player is released whether or not it played. The next "on" relies on the probe
            // above to create a new one.
            alarmPlayer.release();
        }
    }

    /**
     * "on" sets torch mode on the camera opened by takePhoto and is skipped while flashOn is set.
     * "off" closes the camera entirely, which is what turns the torch off.
     */
    private void toggleFlash(String flash) {
        Log.d("PanicButtonNewActivity", "alarmflash: " + flash);
        if (flash.equals("on")) {
            if (!flashOn) {
                try {
                    flashOn = true;
                    cameraParams = camera.getParameters();
                    cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(cameraParams);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(appContext, getResources().getString(R.string.txt_exception_flashlight), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (flash.equals("off")) {
            if (flashOn) {
                releaseCamera();
            }
        }
    }

    /**
     * Handles one fix per registration. It stores the coordinates, then does one of three things:
     * triggers the send poll, sends a GPS update for an existing panic id, or queues
     * gpsRetryRunnable when the zone was already checked or a send is in flight. It unregisters
     * itself afterwards, so further fixes need another startLocationUpdates.
     */
    private class locationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            latitude = "" + location.getLatitude();
            longitude = "" + location.getLongitude();
            Log.d("PanicButtonNewActivity", "Latitude=" + latitude + ",Longitude=" + longitude);

            if (locationChecked || requestInProgress) {
                gpsHandler.postDelayed(gpsRetryRunnable, 1000);
            } else {
                locationChecked = true;
                if (panicId == 0) {
                    // No panic exists yet, so the fix only supplies the coordinates that the send
                    // poll uses once alertReady is set.
                    alertHandler.post(sendAlertRunnable);
                } else {
                    Log.d("PanicButtonNewActivity", "here location listener");
                    Toast.makeText(PanicButtonNewActivity.this, getResources().getString(R.string.txt_update_gps_location), Toast.LENGTH_SHORT).show();
                    new updateGPSLocation(latitude, longitude).execute();
                }

            }
            locationManager.removeUpdates(this);
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Provider changes are only logged; updates are not requested again.
            Log.d("PanicButtonNewActivity", "Disabled provider " + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d("PanicButtonNewActivity", "Enabled provider " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
}
