/*
 * Runs a panic alert: a vibrating countdown starts an alarm of sound, flash or both, sends an SOS
 * with the device location to the web service, takes up to four back-camera photos, saves them to
 * the gallery and uploads them. Stages hand on through Handler-posted runnables that poll shared
 * fields: countdownRunnable, startAlert, the capture loop, showCapturedPhotos, the upload
 * countdown, UploadEmergencyPhotos, then showFinishedState. The SOS goes out only after startAlert
 * sets isCountingDown, and the panicId the server returns gates stop requests and GPS updates. The
 * turn-off dialog can end the flow at any stage, using alertState to decide what to interrupt.
 */
package com.ixririx.pruksa.fragment.Residence;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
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
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are shared between click listeners, Handler runnables, the location listener and
 * AsyncTask callbacks, which all run on the main thread except each task's doInBackground; those
 * background steps write shared fields such as requestParams and, for the SOS, panicId.
 */
public class PanicButtonNewFragment extends Fragment {

	/**
	 * Only some of these show at a time: timerLayout during the countdown and capture,
	 * previewLayout with cancelUploadLayout while the upload counts down, uploadSkipLayout once
	 * the user picks photos, and turnOffLayout at the end.
	 */
	private LinearLayout descriptionLayout, statusLayout, timerLayout, previewLayout, turnOffLayout, cancelUploadLayout, uploadSkipLayout;
	public View rootView;
	public FrameLayout helpLayout;
	public LinearLayout helpBackground, timerBackground;

	private ImageButton soundToggleButton, flashToggleButton;
	private ImageButton turnOffButton;
	private Button helpCancelButton, uploadButton, cancelUploadButton, skipButton;
	private TextView helpTimeText, alertStatusText, currentStatusText, loadingDotsText;
	private Vibrator vibrator;
	private MediaPlayer alarmPlayer;
	private Animation fadeInAnimation, fadeOutAnimation;
	private RelativeLayout currentStatusLayout, photoLayout1, photoLayout2, photoLayout3, photoLayout4, photoSelectedLayout1, photoSelectedLayout2, photoSelectedLayout3, photoSelectedLayout4;
	private ImageView photoImage1, photoImage2, photoImage3, photoImage4;
	private Context context;
	private Camera camera;
	private Camera.Parameters cameraParameters;
	private SessionManager sessionManager;
	private SharedPreferences loginPrefs, settingPrefs;
	/**
	 * isFlashOn is set when setFlash turns flash mode on and cleared by releaseCamera; setFlash
	 * checks it so a repeated on or off does nothing.
	 */
	private boolean isAlertVisible, isFlashOn;
	private AlertDialog confirmDialog, progressDialog;

	private int alertType = 0; // 0-sound,1-flash,2-sound & flash,3-off
	/**
	 * uploadCountdown counts the seconds before photos upload on their own; both counters are put
	 * back to their start values once they run out, so a later run starts fresh.
	 */
	private int countdownSeconds = 3, uploadCountdown = 10; // 3 seconds by default
	/**
	 * Stages as this code sets them: IDLE during the countdown and after turn-off, ARMED while a
	 * photo is being taken, ALERTING once photos are shown, CAPTURING while UploadEmergencyPhotos
	 * runs, FINISHED on the end screen. showTurnOffDialog and resumeAfterCancel branch on IDLE and
	 * ARMED.
	 */
	private final int STATE_IDLE = 0, STATE_ARMED = 1, STATE_ALERTING = 2, STATE_CAPTURING = 3, STATE_FINISHED = 4;
	private int alertState = STATE_IDLE;
	/**
	 * token is read from the session in initSession and sent with every web service request.
	 */
	private String token = "", pendingText = "";
	RequestParams requestParams = new RequestParams(); // Create request parameter
	/**
	 * Zero until a successful sendPushAlert stores the id from the server; stopAlert,
	 * gpsUpdateRunnable and the location listener wait for it to be non-zero.
	 */
	private int panicId = 0;

	/**
	 * Written by updateGPSLocation and stopPushAlert; sendPushAlert and UploadEmergencyPhotos
	 * declare their own response and success, so from the SOS send only responseData lands here.
	 */
	HashMap<String, Object> response;
	JSONArray responseData;
	Boolean success;
	/**
	 * isAlertSent marks that startAlert has run, which stops onResume from restarting the
	 * countdown; isCaptureCancelled halts the capture loop at its next step; isStopPending holds a
	 * stop request until panicId arrives.
	 */
	boolean isAlertSent = false, isPaused = false, isCaptureCancelled = false, isStopPending = false;
	// loading dots
	private String loadingDots = "...";

	// Photo capture
	private int photoCount;
	/**
	 * Filled in capture order, one per decoded picture; showCapturedPhotos puts item i into
	 * iv_photo(i+1).
	 */
	private ArrayList<Bitmap> photoBitmaps = new ArrayList<>();
	/**
	 * Gallery URIs of the saved photos in the same order; these are what gets uploaded.
	 */
	private ArrayList<Uri> photoUris = new ArrayList<>();
	
	/**
	 * Keys are 0-based indexes into photoUris. Filled only after Cancel upload; when empty, the
	 * upload takes every photo.
	 */
	private HashMap<Integer, Uri> selectedPhotos = new HashMap<>();

	/**
	 * isCountingDown is cleared at each countdown tick and set by startAlert, so sendAlertRunnable
	 * fires only after the countdown ends; isSendingAlert stays true from the start of an SOS send
	 * until one succeeds.
	 */
	boolean isCountingDown = false, isUploadCounting = false, isLocationSent = false, isSendingAlert = false;
	/**
	 * Each no-argument Handler binds to the looper of the thread that creates the fragment, and
	 * each pairs with the Runnable after it, built in initRunnables.
	 */
	Handler sendAlertHandler = new Handler();
	Runnable sendAlertRunnable = null;
	Handler countdownHandler = new Handler();
	Runnable countdownRunnable = null;
	Handler dotsHandler = new Handler();
	Runnable dotsRunnable = null;
	Handler uploadCountdownHandler = new Handler();
	Runnable uploadCountdownRunnable = null;
	Handler gpsUpdateHandler = new Handler();
	Runnable gpsUpdateRunnable = null;

	// Strings
	private String sosRequestSentMessage, takingPhotoMessage, photosSavedMessage, uploadPictureMessage, selectPhotoMessage, photosUploadedMessage;
	private String turnOffPanicMessage, passwordFailMessage;
	private String successMessage;

	private String password;
	private final int REQUEST_CAMERA = 0, REQUEST_STORAGE = 1, REQUEST_LOCATION = 2;
	LocationManager locationManager;
	/**
	 * Coordinates as strings, "0" until the first fix; each task copies them when it is created.
	 */
	private String latitude = "0", longitude = "0";
	private boolean isGpsEnabled = false;
	/**
	 * Derived from alertType by cycleAlertOption; startAlert, openCameraAndCapture and stopAlert
	 * read them.
	 */
	boolean isSoundEnabled,isFlashEnabled;
	
	/**
	 * setRetainInstance keeps this instance, and with it the handlers, camera and stage fields,
	 * across activity re-creation. alertType is read before initialize because initViews hands it
	 * to cycleAlertOption to set the toggles and flags.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		setRetainInstance(true);

		rootView = inflater.inflate(R.layout.fragment_panicbutton_new, container, false);

		setupActionBar();
		loginPrefs = getActivity().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
		password = loginPrefs.getString("password", "");
		settingPrefs = getActivity().getSharedPreferences("SettingPrefs", Context.MODE_PRIVATE);
		alertType = settingPrefs.getInt("PanicAlertType", 0);
		initialize();
		return rootView;
	}
	
	/**
	 * Results only record the grant in the shared CommonUtilities flags and restart nothing; the
	 * next checkPermissionsAndStart, run from onResume, reads them. An empty result array counts
	 * as denied.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_CAMERA:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				CommonUtilities.isCameraPermissionGranted = true;
			} else {
				CommonUtilities.isCameraPermissionGranted = false;
			}
			break;
		case REQUEST_STORAGE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				CommonUtilities.isStoragePermissionGranted = true;
			} else {
				CommonUtilities.isStoragePermissionGranted = false;
			}
			break;
		case REQUEST_LOCATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				CommonUtilities.isLocationPermissionGranted = true;
			} else {
				CommonUtilities.isLocationPermissionGranted = false;
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Also resets isFlashOn, which setFlash reads before touching the camera.
	 */
	public void setupActionBar() {
		ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();

		if (actionBar != null) {
			actionBar.hide();
		}

		isAlertVisible = true;
		isFlashOn = false;
	}

	/**
	 * The first tick runs after one second. From countdownSeconds 3 the ticks show 2, 1 and 0, and
	 * the fourth calls startAlert, so the alarm begins about four seconds in.
	 */
	public void startCountdown() {
		countdownHandler.postDelayed(countdownRunnable, 1000);
	}

	/**
	 * Order matters: initSession sets context, which initViews needs for the animations and
	 * vibrator, and the runnables must exist before checkPermissionsAndStart may post
	 * countdownRunnable.
	 */
	public void initialize() {
		initSession();
		initViews();
		loadStrings();
		initRunnables();

		checkPermissionsAndStart();
	}
	
	/**
	 * alertType packs two switches: 0 sound only, 1 flash only, 2 both, 3 neither. The sound
	 * toggle swaps 0 with 3 and 1 with 2, flipping sound and keeping flash; the flash toggle swaps
	 * 0 with 2 and 1 with 3. For example, 0 with "flash" gives 2, both on. Any other source leaves
	 * the value unchanged, which initViews uses to apply the saved setting.
	 */
	private int cycleAlertOption(int potage, String alert_from) {

		switch (alert_from)
		{
		case "sound" :
			switch (potage){
			case 0:
				potage = 3;
				break;
			case 1:
				potage = 2;
				break;
			case 2:
				potage = 1;
				break;
			case 3:
				potage = 0;
				break;
			}
			break;

		case "flash" :

			switch (potage){
			case 0:
				potage = 2;
				break;
			case 1:
				potage = 3;
				break;
			case 2:
				potage = 0;
				break;
			case 3:
				potage = 1;
				break;
			}
			break;
		}

		// A value outside 0 to 3 leaves both flags as they were.
		switch(potage)
		{
		case 0:
			isSoundEnabled = true;
			isFlashEnabled = false;
			break;

		case 1:
			isSoundEnabled = false;
			isFlashEnabled = true;
			break;

		case 2:
			isSoundEnabled = true;
			isFlashEnabled = true;
			break;

		case 3:
			isSoundEnabled = false;
			isFlashEnabled = false;
			break;
		}

		// The alarm and flash switch live only past IDLE; during the countdown only the icons
		// change, and startAlert and openCameraAndCapture read the flags later.
		if(isSoundEnabled){
			soundToggleButton.setBackgroundResource(R.drawable.sound_on);
			if(alertState != STATE_IDLE)
				setAlarmSound("on");
		}else{
			soundToggleButton.setBackgroundResource(R.drawable.sound_off);
			if(alertState != STATE_IDLE)
				setAlarmSound("off");
		}
		if(isFlashEnabled){
			flashToggleButton.setBackgroundResource(R.drawable.flash_on);
			if(alertState != STATE_IDLE)
				setFlash("on");
		}else{
			flashToggleButton.setBackgroundResource(R.drawable.flash_off);
			if(alertState != STATE_IDLE)
				setFlash("off");
		}

		// Saved on every call, so the next panic screen starts with the same choice.
		settingPrefs.edit().putInt("PanicAlertType",potage).apply();
		return potage;
	}

	/**
	 * Rotates with filtering; createBitmap fits the output to the rotated bounds, so a 4000x3000
	 * source rotated by 90 comes back 3000x4000.
	 */
	public static Bitmap rotateBitmap(Bitmap source, int angle)
	{
		int w = source.getWidth();
		int h = source.getHeight();

		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(source, 0, 0, w, h, matrix, true);
	}

	/**
	 * insertImage stores the bitmap in the MediaStore and returns its content URI as a string; the
	 * parsed Uri is later resolved back to a file path for the upload.
	 */
	private Uri saveBitmapToGallery(Context context, Bitmap b, String picName){
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		File sdDir = new File(Environment.getExternalStorageDirectory()+"/Pictures");
		if((!sdDir.exists())){
			sdDir.mkdir();
		}
		String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), b, picName, null);
		Uri selectedImage = Uri.parse(path);
		return selectedImage;
	}

	/**
	 * Resolves a MediaStore content URI to a file path through the DATA column of its first row.
	 * Returns an empty string when the query gives no cursor or when a null context makes the call
	 * throw NullPointerException.
	 */
	public static String getRealPathFromUri(Context context, Uri contentUri) {
		String path = "";
		String[] proj = { MediaStore.Images.Media.DATA };
		try {
			Cursor cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
			if (null != cursor) {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				path = cursor.getString(column_index);
				cursor.close();
			}
		} catch(NullPointerException e) {
			Log.d("PanicButtonNewFragment","context is null");
		}
		return path;
	}

	Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {

		@Override
		public void onShutter() {
		}
	};

	Camera.PictureCallback rawPictureCallback = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {

			// raw picture, this is not in jpeg
		}
	};

	/**
	 * The timestamp has one-second resolution and names the gallery entry. scheduleCapture runs
	 * after a FileNotFoundException too, so the loop carries on either way.
	 */
	private void saveCapturedPhoto(Bitmap bitmap) {
		String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
		FileOutputStream fos = null;
		try {
			fos = context.openFileOutput(timestamp, Context.MODE_PRIVATE);
			Uri selectedImage = saveBitmapToGallery(context, bitmap, timestamp);
			photoUris.add(selectedImage);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if (fos != null) {
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		scheduleCapture();
	}

	/**
	 * Decodes the JPEG bytes, rotates them by the back camera's sensor orientation and keeps the
	 * bitmap for the preview. The camera is released before saving because openCameraAndCapture
	 * opens it anew for each photo; releasing also clears isFlashOn.
	 */
	Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			try {
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
				bitmap = rotateBitmap(bitmap, info.orientation);
				photoBitmaps.add(bitmap);
				releaseCamera();
				if (photoCount <= 4) {
					saveCapturedPhoto(bitmap);
				}
			} catch (Exception e) {
				Log.e("PanicButtonNewFragment", "Error :" + e.getMessage());
			}
		}
	};
	
	private void showRetryDialog(String messageId, DialogInterface.OnClickListener listener){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setMessage(messageId)
				// Add action buttons
				.setPositiveButton("I'm sure", null)
				.setNegativeButton("Retry",listener);
		// Create the AlertDialog object and show it
		builder.create().show();
	}

	/**
	 * "on" sets FLASH_MODE_ON on the camera that openCameraAndCapture has opened, so the flash
	 * fires with the picture; "off" releases the camera itself rather than changing the mode.
	 */
	private void setFlash(String flagStatus){
		if (flagStatus.equals("on")) {
			if (!isFlashOn) {
				try {
					isFlashOn = true;
					cameraParameters = camera.getParameters();
					cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
					camera.setParameters(cameraParameters);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(context, getResources().getString(R.string.txt_exception_flashlight), Toast.LENGTH_SHORT).show();
				}
			}
		} else if (flagStatus.equals("off")) {
			if (isFlashOn) {
				releaseCamera();
			}
		}
	}

	/**
	 * The isPlaying probe throws when alarmPlayer is null or in a state that rejects the call; the
	 * catch then builds a new player from the alarm resource, so an "on" after an earlier "off"
	 * gets a fresh one.
	 */
	private void setAlarmSound(String soundStatus){
		try{
			alarmPlayer.isPlaying();
		}catch (NullPointerException | IllegalStateException e){
			alarmPlayer = MediaPlayer.create(context, R.raw.alarm);
		}

		if (soundStatus.equals("on")) {
			AudioManager audioManager =(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			// The music stream is raised to its maximum before the alarm starts looping.
			int maxAlarmVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxAlarmVolume, 0);
			alarmPlayer.start();
			alarmPlayer.setLooping(true);
		}else if(soundStatus.equals("off")){
			// Only a playing alarm is stopped and released; a player that is not playing is left
			// as is.
			if(alarmPlayer.isPlaying()) {
				alarmPlayer.setLooping(false);
				alarmPlayer.stop();
				alarmPlayer.reset();
				alarmPlayer.release();
			}
		}
	}

	/**
	 * Fills the preview slots, shows the saved message and starts the ten-second upload countdown,
	 * swapping the timer for the preview and its Cancel upload button.
	 */
	private void showCapturedPhotos(int photoCount){
		alertState = STATE_ALERTING;

		for (int i = 0; i < photoCount; i++) {
			if (getActivity() == null) continue;
			Bitmap bitmap = photoBitmaps.get(i);
			// Slots are looked up by name, iv_photo1 upward; a name with no matching id gives 0
			// and is skipped.
			int resId = getResources().getIdentifier("iv_photo" + (i + 1), "id", getActivity().getPackageName());
			if (resId != 0) {
				ImageView imageView = rootView.findViewById(resId);
				imageView.setImageBitmap(bitmap);
			}
		}

		alertStatusText.setText(photosSavedMessage);
		uploadCountdownHandler.postDelayed(uploadCountdownRunnable, 1000);
		previewLayout.setVisibility(View.VISIBLE);
		timerLayout.setVisibility(View.GONE);
		turnOffLayout.setVisibility(View.GONE);
		cancelUploadLayout.setVisibility(View.VISIBLE);
		uploadSkipLayout.setVisibility(View.GONE);
	}

	/**
	 * Each step waits one second. Below 4, photoCount is raised and another photo taken; at 4 the
	 * loop ends with the preview, or with the finished screen if no bitmap was kept. Trace: photos
	 * are taken at counts 1, 2, 3 and 4, and the step after the fourth sees 4. A failed camera
	 * open still uses up its count.
	 */
	private void scheduleCapture() {

		if (isCaptureCancelled) return; // Stop loop if cancelled

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (photoCount < 4) {
					photoCount++;
					openCameraAndCapture();
				}else if(photoCount == 4){
					int imageCount = photoBitmaps.size();
					if (imageCount > 0) {
						showCapturedPhotos(imageCount);
					} else {
						showFinishedState(true);
					}
				}
			}
		}, 1000);
	}

	/**
	 * Undoes what showTurnOffDialog paused: in IDLE the countdown resumes where it stopped, since
	 * countdownSeconds is kept; in ARMED the cancel flag is cleared and the capture loop
	 * restarted.
	 */
	private void resumeAfterCancel(){
		if (alertState == STATE_IDLE) {
			countdownHandler.postDelayed(countdownRunnable, 1000);
		}
		if (alertState == STATE_ARMED) {
			isCaptureCancelled = false;
			scheduleCapture();
		}
		confirmDialog.dismiss();
	}

	/**
	 * Returns false and opens the location settings when, on API 19 or newer, the GPS provider is
	 * off, with a toast chosen by the location mode. Otherwise it starts location updates and
	 * returns true, as it also does when there is no LocationManager.
	 */
	private boolean checkLocationEnabled(){

		boolean isLocationEnabled = true;

		locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
		if(locationManager != null)
		{
			boolean isGpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

			// Check if enabled and if not send user to the location settings
			if (Build.VERSION.SDK_INT >= 19 && !isGpsProviderEnabled) {
				String message = "";
				isLocationEnabled = false;
				try {
					if (Build.VERSION.SDK_INT >= 19) {
						int locationMode = Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Secure.LOCATION_MODE);
						switch (locationMode) {
							case Settings.Secure.LOCATION_MODE_OFF:
								message = getResources().getString(R.string.txt_turn_on_GPS);
								break;
							case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
							case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
								message = getResources().getString(R.string.txt_choose_high_accuracy_mode);
								break;
						}

					} else {
						String locationProviders = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
						isLocationEnabled = !TextUtils.isEmpty(locationProviders);
						message = getResources().getString(R.string.txt_turn_on_GPS_and_High_accuracy_mode);
					}

				} catch (Settings.SettingNotFoundException e) {
					e.printStackTrace();
				}

				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
				startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			} else {
				// Below API 19 the provider check is skipped, so GPS counts as on and updates
				// start.
				if (Build.VERSION.SDK_INT < 19) isGpsEnabled = true;
				requestLocationUpdates();
			}
		}

		return isLocationEnabled;
	}

	/**
	 * On API 23 and above, the countdown starts only when camera, storage and location permissions
	 * are granted and GPS is on. Otherwise this returns, and onResume() calls it again once onPause() has set
	 * isPaused. On older versions it starts regardless of GPS state.
	 */
	private void checkPermissionsAndStart() {

		if (Build.VERSION.SDK_INT >= 23) {
			checkCameraPermission();
			checkStoragePermission();
			checkLocationPermission();
			// isGpsEnabled changes only when location permission is granted, so without it the
			// check below returns.
			if(CommonUtilities.isLocationPermissionGranted) isGpsEnabled = checkLocationEnabled();
			if (!CommonUtilities.isCameraPermissionGranted || !CommonUtilities.isStoragePermissionGranted || !isGpsEnabled) {
				return; // wait until dialog responses
			}
		} else {
			checkLocationEnabled();
		}
		startCountdown();
	}

	/**
	 * Registers a listener on the best enabled fine-accuracy provider. A last known fix goes
	 * straight to the listener; with none, sendAlertRunnable is posted so the SOS still goes out
	 * with the current coordinates, and GPS updates are requested as well.
	 */
	private void requestLocationUpdates(){

		// Cleared so the next fix counts as the first one and sends or updates the alert.
		isLocationSent = false;

		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
				showRetryDialog(getString(R.string.fine_location_cancel),new DialogInterface.OnClickListener() {
					// Ask again when the user taps Retry
					@Override
					public void onClick(DialogInterface dialog, int which) {
						requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
					}
				});
			} else {
				requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
			}
		}else {
			// Permission has already been granted
			CommonUtilities.isLocationPermissionGranted = true;

			locationListener locationListenerGPS = new locationListener();
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setCostAllowed(true);
			criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
			String provider = locationManager.getBestProvider(criteria, true);
			// At most one update per 5000 ms or 10 m; the listener removes itself after its first
			// fix.
			locationManager.requestLocationUpdates(provider, 5000, 10, locationListenerGPS);
			Location location = locationManager.getLastKnownLocation(provider);

			if (location != null) {
				locationListenerGPS.onLocationChanged(location);
			} else {
				//trying to request updates for the GPS provider
				Log.d("PanicButtonNewFragment", "Location not available");
				sendAlertHandler.post(sendAlertRunnable);
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, locationListenerGPS);
			}
		}
	}

	/**
	 * isCancelled picks the text: true shows only the turn-off prompt, false reports the upload
	 * and keeps the status line. Either way the dots stop and only the turn-off button remains.
	 */
	private void showFinishedState(boolean isCancelled) {
		alertState = STATE_FINISHED;

		dotsHandler.removeCallbacks(dotsRunnable);
		loadingDotsText.setVisibility(View.GONE);

		if(isCancelled){
			alertStatusText.setText(turnOffPanicMessage);
			currentStatusText.setText("");
			currentStatusLayout.setVisibility(View.INVISIBLE);
		}else {
			alertStatusText.setText(photosUploadedMessage);
			currentStatusText.setText(turnOffPanicMessage);
			currentStatusLayout.setVisibility(View.VISIBLE);
		}
		turnOffLayout.setVisibility(View.VISIBLE);
		previewLayout.setVisibility(View.GONE);
		timerLayout.setVisibility(View.GONE);
	}

	/**
	 * Uses the application context for toasts, system services and the media player; token comes
	 * from the session's user details map.
	 */
	private void initSession() {
		// Initializing
		context = getActivity().getApplicationContext();

		sessionManager = new SessionManager(getActivity().getApplicationContext());
		sessionManager.redirectToLogin();

		token = (String) sessionManager.getUserDetails().get("token");
	}

	/**
	 * Texts are resolved once here and reused by the later stages.
	 */
	private void loadStrings(){
		sosRequestSentMessage = getActivity().getResources().getString(R.string.sos_request_sent);
		takingPhotoMessage = getActivity().getResources().getString(R.string.taking_photo);
		photosSavedMessage = getActivity().getResources().getString(R.string.photos_saved_to_gallery);
		uploadPictureMessage = getActivity().getResources().getString(R.string.uploadpicture);
		selectPhotoMessage = getActivity().getResources().getString(R.string.select_photo_to_upload);
		photosUploadedMessage = getActivity().getResources().getString(R.string.photos_uploaded_and_sent);
		turnOffPanicMessage = getActivity().getResources().getString(R.string.turn_off_panic);
		passwordFailMessage = getActivity().getResources().getString(R.string.password_fail);
		successMessage = getActivity().getResources().getString(R.string.success);
	}

	private void initRunnables(){
		// Runnables are only set up while the fragment is added
		if (!isAdded()) return;
		// Loading dots animation, every 500 ms
		dotsRunnable = new Runnable() {
			public void run() {
				// From the initial "..." the text cycles ".", "..", "..." every 500 ms until the
				// callback is removed.
				if (loadingDots.length() == 3) loadingDots = "";
				loadingDots += ".";
				loadingDotsText.setText(loadingDots);
				dotsHandler.postDelayed(dotsRunnable, 500);
			}
		};
		// Each tick vibrates for 500 ms and steps countdownSeconds down; 2, 1 and 0 update the
		// number and the timer_N background, and -1 resets to 3 and starts the alert instead of
		// posting again.
		countdownRunnable = new Runnable() {
			public void run() {
				isCountingDown = false;
				vibrator.vibrate(500);
				countdownSeconds--;

				// Countdown Logic
				if (countdownSeconds >= 0) {
					helpTimeText.setText(String.valueOf(countdownSeconds));
					int timerResId = getResources().getIdentifier("timer_" + countdownSeconds, "drawable", getActivity().getPackageName());
					timerBackground.setBackgroundResource(timerResId);
				}

				if (countdownSeconds == -1) {
					countdownSeconds = 3; // reset for next time
					countdownHandler.removeCallbacks(countdownRunnable);
					startAlert();
				} else {
					countdownHandler.postDelayed(countdownRunnable, 1000);
				}

			}
		};
		sendAlertRunnable = new Runnable() {
			@Override
			public void run() {
				// Polls every second until startAlert has set isCountingDown, then sends the SOS
				// with the coordinates known at that moment.
				if (isCountingDown) {
					// Send the alert once, then stop polling
					new sendPushAlert(latitude, longitude).execute();
					sendAlertHandler.removeCallbacks(sendAlertRunnable);
				} else {
					sendAlertHandler.postDelayed(this, 1000);
				}
			}
		};
		// Loop task for checking location result
		gpsUpdateRunnable = new Runnable() {
			// Waits for panicId from the SOS reply, then sends the latest coordinates once.
			public void run() {
				if(panicId == 0) gpsUpdateHandler.postDelayed(this,1000);
				else{
					Toast.makeText(getActivity(),getResources().getString(R.string.txt_update_gps_location),Toast.LENGTH_SHORT).show();
					new updateGPSLocation(latitude, longitude).execute();
					gpsUpdateHandler.removeCallbacks(gpsUpdateRunnable);
				}
			}
		};
		// From 10, the first tick shows 9 and the tenth shows 0 and starts the upload, about ten
		// seconds after showCapturedPhotos; the counter is reset to 10 first.
		uploadCountdownRunnable = new Runnable() {
			@Override
			public void run() {
				isUploadCounting = false;
				uploadCountdown--;
				currentStatusText.setText(getString(R.string.photo_will_be_uploaded_in).replace("[seconds]",String.valueOf(uploadCountdown)));
				if(uploadCountdown == 0){
					uploadCountdown = 10;
					uploadCountdownHandler.removeCallbacks(uploadCountdownRunnable);
					uploadPhotos();
				}
				else uploadCountdownHandler.postDelayed(uploadCountdownRunnable, 1000);
			}
		};
	}

	/**
	 * Binds views, sets the starting layout with the timer shown and preview and turn-off hidden,
	 * and wires the buttons. photoCount starts at 1 here because startAlert takes the first photo
	 * without going through scheduleCapture.
	 */
	private void initViews(){
		// Help View
		View mainView = rootView.findViewById(R.id.layout_help);
		helpLayout = rootView.findViewById(R.id.layout_help);
		// Alpha 240 of 255 leaves the help overlay slightly see-through.
		mainView.getBackground().setAlpha(240);
		helpBackground = rootView.findViewById(R.id.v_help_bg);
		descriptionLayout = rootView.findViewById(R.id.ll_description);
		statusLayout = rootView.findViewById(R.id.ll_status);
		alertStatusText = rootView.findViewById(R.id.tv_alert_status);
		currentStatusLayout = rootView.findViewById(R.id.rl_current_status);
		currentStatusText = rootView.findViewById(R.id.tv_current_status);
		loadingDotsText = rootView.findViewById(R.id.tv_loading_dots);
		timerLayout = rootView.findViewById(R.id.ll_timer);
		previewLayout = rootView.findViewById(R.id.ll_preview);
		turnOffLayout = rootView.findViewById(R.id.ll_turn_off);
		photoLayout1 = rootView.findViewById(R.id.rl_photo1);
		photoLayout2 = rootView.findViewById(R.id.rl_photo2);
		photoLayout3 = rootView.findViewById(R.id.rl_photo3);
		photoLayout4 = rootView.findViewById(R.id.rl_photo4);
		photoCount = 1;

		photoImage1 = rootView.findViewById(R.id.iv_photo1);
		photoImage2 = rootView.findViewById(R.id.iv_photo2);
		photoImage3 = rootView.findViewById(R.id.iv_photo3);
		photoImage4 = rootView.findViewById(R.id.iv_photo4);
		photoSelectedLayout1 = rootView.findViewById(R.id.rl_photo_selected1);
		photoSelectedLayout2 = rootView.findViewById(R.id.rl_photo_selected2);
		photoSelectedLayout3 = rootView.findViewById(R.id.rl_photo_selected3);
		photoSelectedLayout4 = rootView.findViewById(R.id.rl_photo_selected4);
		cancelUploadLayout = rootView.findViewById(R.id.ll_cancel_upload);
		uploadSkipLayout = rootView.findViewById(R.id.ll_upload_skip);

		fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fadein);
		fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fadeout);

		timerBackground = rootView.findViewById(R.id.v_timer_bg);
		timerLayout.setVisibility(View.VISIBLE);
		previewLayout.setVisibility(View.GONE);
		turnOffLayout.setVisibility(View.GONE);

		helpTimeText = rootView.findViewById(R.id.tv_help_time);
		helpTimeText.setTypeface(null, Typeface.BOLD);

		flashToggleButton = rootView.findViewById(R.id.ib_toggle_flash);
		flashToggleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Without a camera flash the flash toggle leaves alertType alone.
				if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
					alertType = cycleAlertOption(alertType,"flash");
				} else {
					Toast.makeText(getActivity(),getResources().getString(R.string.txt_device_not_equipped_camera_flash),Toast.LENGTH_SHORT).show();
				}
			}
		});

		soundToggleButton = rootView.findViewById(R.id.ib_toggle_sound);
		soundToggleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alertType = cycleAlertOption(alertType,"sound");
			}
		});
		// Passing the saved alertType with a source that matches neither toggle sets both flags
		// and buttons from it and writes it back to PanicAlertType. The return value is dropped,
		// so alertType keeps what was read from SettingPrefs.
		cycleAlertOption(alertType, "init");

		helpCancelButton = rootView.findViewById(R.id.btn_help_cancel);
		helpCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTurnOffDialog();
			}
		});

		// Stops the automatic upload and lets the user choose: every saved photo starts selected
		// with its overlay shown, and each photo slot toggles its index in selectedPhotos.
		cancelUploadButton = rootView.findViewById(R.id.btn_cancel_upload);
		cancelUploadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				uploadCountdownHandler.removeCallbacks(uploadCountdownRunnable);
				dotsHandler.removeCallbacks(dotsRunnable);
				loadingDotsText.setVisibility(View.GONE);
				uploadCountdown = 10;
				currentStatusText.setText(selectPhotoMessage);
				int photoSize = photoUris.size();

				for(int i = 1; i<=photoSize;i++) {
					int reId = getResources().getIdentifier("rl_photo_selected" + i, "id", getActivity().getPackageName());
					if (reId != 0) {
						RelativeLayout rootLayout = rootView.findViewById(reId);
						rootLayout.setVisibility(View.VISIBLE);
					}
				}

				for(int i = 0; i<photoUris.size();i++)
					selectedPhotos.put(i,photoUris.get(i));

				for(int i = 1; i<=photoUris.size();i++) {
					int reId = getResources().getIdentifier("rl_photo" + i, "id", getActivity().getPackageName());
					if (reId != 0) {
						RelativeLayout rootLayout = rootView.findViewById(reId);
						// The tag carries the 1-based slot number and the id of its selected
						// overlay, so the listener knows which photo it serves.
						rootLayout.setTag(new int[]{i, getResources().getIdentifier("rl_photo_selected" + i, "id",
								getActivity().getPackageName())});
						rootLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								int[] tagResIds = (int[])v.getTag();
								int index = tagResIds[0]-1;
								int rlSelectedResId = tagResIds[1];
								RelativeLayout rlSelectedLayout = rootView.findViewById(rlSelectedResId);

								// index is 0-based, matching photoUris; a tap removes a selected
								// photo or adds it back.
								if(selectedPhotos.containsKey(index)){
									rlSelectedLayout.setVisibility(View.GONE);
									selectedPhotos.remove(index);
								}else{
									rlSelectedLayout.setVisibility(View.VISIBLE);
									selectedPhotos.put(index,photoUris.get(index));
								}
							}
						});
					}
				}

				uploadSkipLayout.setVisibility(View.VISIBLE);
				cancelUploadLayout.setVisibility(View.GONE);
			}
		});

		uploadButton = rootView.findViewById(R.id.btn_upload);
		uploadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With nothing selected the upload is refused, since UploadEmergencyPhotos would
				// otherwise fall back to every photo.
				if(selectedPhotos.isEmpty()) Toast.makeText(getActivity(),getResources().getString(R.string.txt_please_select_photo_upload),Toast.LENGTH_LONG).show();
				else uploadPhotos();
			}
		});

		skipButton = rootView.findViewById(R.id.btn_skip);
		skipButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Skip ends on the finished screen without uploading.
				showFinishedState(true);
			}
		});

		turnOffButton = (ImageButton) rootView.findViewById(R.id.ib_turn_off);
		turnOffButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTurnOffDialog();
			}
		});

		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	private class locationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			// Coordinates are stored first so any send or retry picks them up.
			latitude  = ""+location.getLatitude();
			longitude = ""+location.getLongitude();
			Log.d("jdoe","Latitude="+latitude+",Longitude="+longitude);

			// The first fix sends the alert; later fixes update the GPS location
			if(isLocationSent||isSendingAlert){
				// A later fix, or one arriving while the SOS is in flight, goes through
				// gpsUpdateRunnable, which waits for panicId.
				gpsUpdateHandler.postDelayed(gpsUpdateRunnable, 1000);
			}else {
				isLocationSent = true;
				if(panicId == 0) sendAlertHandler.post(sendAlertRunnable);
				else{
					Toast.makeText(getActivity(),getResources().getString(R.string.txt_update_gps_location),Toast.LENGTH_SHORT).show();
					new updateGPSLocation(latitude, longitude).execute();
				}
			}

			locationManager.removeUpdates(this); // only a single location fix is needed

		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.d("PanicButtonNewFragment", "Disabled provider " + provider);
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.d("PanicButtonNewFragment", "Enabled provider " + provider);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	}

	/**
	 * Does nothing to a null camera but always clears isFlashOn.
	 */
	private void releaseCamera(){
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		isFlashOn = false;
	}

	/**
	 * The three permission checks share one pattern: granted sets the shared flag at once;
	 * otherwise a rationale dialog with Retry, or a direct request, whose answer arrives in
	 * onRequestPermissionsResult.
	 */
	private void checkCameraPermission(){
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
				showRetryDialog(getString(R.string.camera_cancel),new DialogInterface.OnClickListener() {
					// Ask again when the user taps Retry
					@Override
					public void onClick(DialogInterface dialog, int which) {
						requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
					}
				});
			} else {
				requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
			}
		}else {
			// Permission has already been granted
			CommonUtilities.isCameraPermissionGranted = true;
		}
	}

	private void checkLocationPermission(){
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
				showRetryDialog(getString(R.string.fine_location_cancel),new DialogInterface.OnClickListener() {
					// Ask again when the user taps Retry
					@Override
					public void onClick(DialogInterface dialog, int which) {
						requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
					}
				});
			} else {
				requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
			}
		}else {
			// Permission has already been granted
			CommonUtilities.isLocationPermissionGranted = true;
		}
	}

	private void checkStoragePermission(){
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showRetryDialog(getString(R.string.write_storage_cancel),new DialogInterface.OnClickListener() {
					// Ask again when the user taps Retry
					@Override
					public void onClick(DialogInterface dialog, int which) {
						requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
					}
				});
			} else {
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
			}
		}else {
			// Permission has already been granted
			CommonUtilities.isStoragePermissionGranted = true;
		}
	}

	/**
	 * Takes one photo: state ARMED, opens the default camera, sets the flash if chosen, starts a
	 * preview and calls takePicture; pictureCallback continues the loop.
	 */
	private void openCameraAndCapture() {
		try {
			alertState = STATE_ARMED;
			Log.d("safe camera open", String.valueOf(photoCount));
			String statusLabel = takingPhotoMessage + " " + String.valueOf(photoCount);
			currentStatusText.setText(statusLabel);
			// open the camera
			camera = Camera.open();
			if(isFlashEnabled) setFlash("on");
			// takePicture needs a running preview; an off-screen SurfaceTexture gives it a target
			// without any view.
			SurfaceTexture surfaceTexture = new SurfaceTexture(0);
			camera.setPreviewTexture(surfaceTexture);
			camera.startPreview();
			// take the picture
			camera.takePicture(null, null, pictureCallback);
		} catch (Exception e) {
			Toast.makeText(getActivity(),getResources().getString(R.string.txt_cant_connect_camera),Toast.LENGTH_SHORT).show();
			Log.e(getString(R.string.app_name), "failed to open Camera");
			e.printStackTrace();
			// The camera is released and scheduleCapture runs after a second, so the next attempt
			// comes about two seconds later with the next count.
			releaseCamera();
			// Can't open camera? Retry later
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					scheduleCapture();
				}
			}, 1000);
		}
	}

	/**
	 * Switches the screen to the sent status, starts the dots and, if chosen, the looping alarm,
	 * then takes the first photo. Setting isCountingDown lets a waiting sendAlertRunnable send the
	 * SOS.
	 */
	private void startAlert(){

		alertStatusText.setText(sosRequestSentMessage);
		statusLayout.setVisibility(View.VISIBLE);
		descriptionLayout.setVisibility(View.GONE);

		// Vibrate
		vibrator.vibrate(500);

		// Start visuals
		isAlertVisible = false;
		isAlertSent = true;
		isCountingDown = true;
		dotsHandler.post(dotsRunnable);
		if (isSoundEnabled) {
			setAlarmSound("on");
		}

		openCameraAndCapture();
	}

	/**
	 * isPaused marks that the screen left the foreground, for instance to the location settings,
	 * so onResume reruns the check.
	 */
	@Override
	public void onPause() {
		super.onPause();

		isPaused = true;
		Log.e("onPause", "enter");
	}

	/**
	 * Stops the two polling loops so they do not fire after the fragment is destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		sendAlertHandler.removeCallbacks(sendAlertRunnable);
		gpsUpdateHandler.removeCallbacks(gpsUpdateRunnable);
	}

	/**
	 * The check runs again only when onPause() has set isPaused since the last run.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (isPaused) {
			isPaused = false;

			if (!isAlertSent) checkPermissionsAndStart();
		}
		Log.e("onResume", "enter");
	}

	/**
	 * Turns off vibration, the alarm and the flash and stops the upload countdown; the server is
	 * told to stop once panicId is known.
	 */
	private void stopAlert() {

		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// isAlertSent is set only by startAlert, so a stop request goes out only after the
		// countdown has finished. Until the send has stored panicId, the request waits for it.
		if(isAlertSent) {
			if (panicId == 0) isStopPending = true;
			else new stopPushAlert(panicId).execute();
		}

		uploadCountdownHandler.removeCallbacks(uploadCountdownRunnable);
		vibrator.cancel();

		if (isSoundEnabled) setAlarmSound("off");
		if (isFlashEnabled) setFlash("off");

	}

	/**
	 * Pauses what is running before asking: in IDLE the countdown is removed, in ARMED the capture
	 * loop is flagged to stop at its next step. Back and outside taps do not close the dialog.
	 */
	private void showTurnOffDialog() {

		if (alertState == STATE_IDLE) {
			countdownHandler.removeCallbacks(countdownRunnable);
		}

		if (alertState == STATE_ARMED) {
			isCaptureCancelled = true;
		}

		LayoutInflater joinOrgInflater = LayoutInflater.from(getActivity());
		View commonViewConfirm = joinOrgInflater.inflate(R.layout.dialog_common_confirm, null);

		AlertDialog.Builder builderConfirm = new AlertDialog.Builder(getActivity());
		builderConfirm.setView(commonViewConfirm);
		builderConfirm.setCancelable(false);

		final ImageView imageViewIcon = (ImageView) commonViewConfirm.findViewById(R.id.img_icon);
		final TextView textViewConfirmDesc = (TextView) commonViewConfirm.findViewById(R.id.tv_confirm_desc);

		final Button buttonPositive = (Button) commonViewConfirm.findViewById(R.id.btn_positive);
		final Button buttonNegative = (Button) commonViewConfirm.findViewById(R.id.btn_negative);
		final LinearLayout linearLayoutRoot = (LinearLayout) commonViewConfirm.findViewById(R.id.ll_root);

		if (Build.VERSION.SDK_INT >= 21) {
			linearLayoutRoot.setBackgroundResource(R.drawable.common_dialog);
			buttonPositive.setBackgroundResource(R.drawable.common_dialog_button_right);
			buttonNegative.setBackgroundResource(R.drawable.common_dialog_button_left);
		}

		imageViewIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_alert));

		int joinMessage;
		// In IDLE and ARMED the text only turns off the panic; in later stages it also warns that
		// the SOS will be cancelled.
		if (alertState == STATE_IDLE || alertState == STATE_ARMED) {
			joinMessage = R.string.proceed_turning_off_panic;
		} else {
			joinMessage = R.string.proceed_turning_off_panic_and_cancel_sos;
		}

		textViewConfirmDesc.setText(getString(joinMessage));

		confirmDialog = builderConfirm.create();
		confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		confirmDialog.show();

		// Confirming stops everything, moves to the home tab and replaces this fragment;
		// alertState returns to IDLE.
		buttonPositive.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (alertState == STATE_IDLE) {
					countdownHandler.removeCallbacks(countdownRunnable);
				}
				countdownSeconds = 3; // reset for next time
				stopAlert();
				confirmDialog.dismiss();
				CommonUtilities.bottomNavigation.setCurrentItem(0);
				ResidenceHomeBottomMenuFragment residenceHomeBottomMenuFragment = new ResidenceHomeBottomMenuFragment();
				FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.frame_container, residenceHomeBottomMenuFragment);
				fragmentTransaction.commit();
				alertState = STATE_IDLE;
			}
		});

		buttonNegative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resumeAfterCancel();
			}
		});

		confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel( DialogInterface dialog) {
				resumeAfterCancel();
			}
		});
	}

	private void uploadPhotos(){new UploadEmergencyPhotos().execute();}

	/**
	 * Sends the coordinates given at creation for the current panicId; the outcome is stored in
	 * the fragment's response and success and not acted on.
	 */
	private class updateGPSLocation extends AsyncTask<Void, Void, Void> {
		// Create instance of WebService
		WebService webService = new WebService();
		private final String latitude;
		private final String longitude;

		updateGPSLocation(String latitude,String longitude)
		{
			this.latitude = latitude;
			this.longitude = longitude;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Each request builds a fresh parameter set in the shared requestParams field.
			requestParams = new RequestParams(); // Create request parameter

			requestParams.put("sAction", "updtGPSLocation");
			requestParams.put("sToken", token);
			requestParams.put("iPanicId", panicId);
			requestParams.put("sLatitude", latitude);
			requestParams.put("sLongitude", longitude);
			response = webService.sendRequest(requestParams);
			success = Boolean.parseBoolean(response.get("success").toString());

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Uploads the chosen photos for the current panicId behind a progress dialog that cannot be
	 * cancelled.
	 */
	private class UploadEmergencyPhotos extends AsyncTask<Void, Integer, Void> {

		WebService webService = new WebService();
		HashMap<String, Object> response;
		Boolean success;
		int panicId = 0;
		ArrayList<Uri> photoUris = new ArrayList<>();
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// panicId is copied when the task starts, so it is 0 if the SOS reply has not yet
			// arrived.
			panicId = PanicButtonNewFragment.this.panicId;
			alertState = STATE_CAPTURING;
			LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
			View progressView = layoutInflater.inflate(R.layout.dialog_common_progress, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setView(progressView);
			builder.setCancelable(false);

			final TextView textViewProgressDesc = (TextView) progressView.findViewById(R.id.tv_progress_desc);
			textViewProgressDesc.setText(getString(R.string.photos_uploading_do_not_interrupt));

			final LinearLayout linearLayoutRoot = (LinearLayout) progressView.findViewById(R.id.ll_root);
			if (Build.VERSION.SDK_INT >= 21) linearLayoutRoot.setBackgroundResource(R.drawable.common_dialog);

			uploadProgressBar = (ProgressBar) progressView.findViewById(R.id.pb_horizontal);
			uploadProgressBar.setMax(100); // Set the Maximum progress to 100
			uploadProgressBar.setProgress(0); // Set the Current progress to zero

			progressDialog = builder.create();
			progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			progressDialog.show();

			// With no selection every saved photo is sent, using the fragment's list itself rather
			// than a copy; otherwise the selected URIs are copied in the map's iteration order.
			if (selectedPhotos.isEmpty()) {
				photoUris = PanicButtonNewFragment.this.photoUris;
			} else {
				photoUris.addAll(selectedPhotos.values());
			}
		}

		@Override
		protected Void doInBackground(Void... params) {

			requestParams = new RequestParams(); // Create request parameter
			requestParams.put("sRequestType", "POST");
			requestParams.put("sAction", "uploadEmergencyPhotos");
			requestParams.put("sToken", token);
			requestParams.put("iPanicId", panicId);

			// Add each photo to the upload parameters
			int index = 1;
			// Photos are numbered emergencyPhoto1 upward by position; a file that put rejects is
			// logged and its number skipped.
			for (Uri photoUri : photoUris) {
				try {
					String realPath = getRealPathFromUri(getActivity(),photoUri);
					File photo = new File(realPath);
					requestParams.put("emergencyPhoto" + index, photo);
				} catch (FileNotFoundException e) {
					Log.d("PanicButtonNewFragment", "FileNotFoundException: ");
					e.printStackTrace();
				}
				index++;
			}
			response = webService.sendRequest(requestParams);
			success = Boolean.parseBoolean(response.get("success").toString());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Nothing is shown once the fragment is detached.
			if(isAdded()) {
				// Success shows the finished screen. On failure the server's error text is shown.
				if (success) {
					progressDialog.dismiss();
					showFinishedState(false);
				} else {
					progressDialog.dismiss();
					String errorMsg = String.valueOf(response.get("error").toString());
					CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
				}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			Log.d("jdoe","Progress="+values[0]);
		}
	}

	/**
	 * Static, set by each upload's onPreExecute.
	 */
	public static ProgressBar uploadProgressBar;

	/**
	 * The id is fixed at creation, so the one known then is sent.
	 */
	private class stopPushAlert extends AsyncTask<Void, Void, Void> {

		WebService webService = new WebService();
		private final String action;
		private final int panicId;

		stopPushAlert(int panicId){
			action = "stopPanicAlert";
			this.panicId = panicId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void... params) {
			requestParams = new RequestParams(); // Create request parameter
			requestParams.put("sAction", action);
			requestParams.put("sToken", token);
			requestParams.put("iPanicId", panicId);
			response = webService.sendRequest(requestParams);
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
	 * Sends the SOS and stores the server's iPanicId in the fragment's panicId. isSendingAlert is
	 * raised before the request; a failed send starts a new task with the latest coordinates,
	 * repeating until one succeeds or the fragment is detached.
	 */
	private class sendPushAlert extends AsyncTask<Void, Void, Void> {

		WebService webService = new WebService();
		HashMap<String, Object> response;
		Boolean success;
		private final String action;
		private final String latitude;
		private final String longitude;

		sendPushAlert(String latitude,String longitude){
			action = "sendPanicAlert";
			this.latitude = latitude;
			this.longitude = longitude;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isSendingAlert = true;
		}
		@Override
		protected Void doInBackground(Void... params) {
			requestParams = new RequestParams(); // Create request parameter
			requestParams.put("sAction", action);
			requestParams.put("sToken", token);
			requestParams.put("sLatitude", latitude);
			requestParams.put("sLongitude", longitude);
			response = webService.sendRequest(requestParams);
			success = Boolean.parseBoolean(response.get("success").toString());
			if (success) {
				try {
					// The id is read from the first object of the data array; a JSON error leaves
					// panicId at 0.
					responseData = new JSONArray(response.get("data").toString());
					JSONObject finalObject = responseData.getJSONObject(0);
					panicId = finalObject.getInt("iPanicId");
				} catch (JSONException e) {
					e.printStackTrace();
					Log.d("PanicButtonNewFragment", "Fail to catch json data. ");
				}
			} else Log.e("PanicButtonNewFragment", "Couldn't get any data from the url.Retrying");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// A stop asked for before the id was known is sent now, once.
			if (success && isStopPending && panicId != 0) {
				isStopPending = false;
				new stopPushAlert(panicId).execute();
			}

			if (isAdded()) {
				if (success) isSendingAlert = false;
				// Retry with the fragment's latest location
				else new sendPushAlert(PanicButtonNewFragment.this.latitude, PanicButtonNewFragment.this.longitude).execute();
			}
		}
	}
}
