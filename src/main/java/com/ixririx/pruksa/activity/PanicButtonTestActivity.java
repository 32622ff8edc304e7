/*
 * Runs a test of the panic flow: a tap on the timer starts a countdown of about three seconds,
 * then four photos are taken one after another with the back camera and inserted into the device
 * gallery. Control passes through Runnables posted on the main thread. countdownTask ticks once a
 * second; startCapture posts cameraTask, which shoots; photoCallback rotates and stores the frame;
 * and photoSequenceTask shows it, then either starts the next capture or saves all four. The
 * shared fields photoIndex and state tell each step where the sequence stands. soundOn and
 * flashOn, toggled on screen, decide whether the looping alarm and the camera flash join in once
 * the countdown ends, and cancelPanic undoes vibration, sound, pending tasks and the camera before
 * the screen closes.
 */
package com.ixririx.pruksa.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore.Images;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.gcm.WakeLocker;
import com.ixririx.pruksa.utils.CommonUtilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class PanicButtonTestActivity extends AppCompatActivity {

	
	private Context context;

	private TextView statusText, statusTitle, statusSubtitle;
	private ImageButton backButton, generalButton, burglaryButton, ambulanceButton, fireButton;
	public FrameLayout helpLayout;

	/**
	 * Both are opened in onCreate; settings supplies alertType under the key "PanicAlertType",
	 * with 0 as the default.
	 */
	private SharedPreferences loginPrefs, settings;
	

	public LinearLayout helpBackground, timerLayout, toggleBar, panicImages, imageTaken;
	RelativeLayout toggleLayout;
  private String logTag = "PanicButtonTestActivity";

  private String loginPassword, savedPhotoInfo;
	private String passwordFailMsg;
	private String takingPictureMsg;
	private String uploadPictureMsg;
	private String successMsg;

	private Bitmap currentBitmap;

	private ImageView photo1View, photo2View, photo3View, photo4View;

	private AlertDialog confirmDialog;

	/**
	 * Holds the JPEG bytes of the most recent capture, replaced on each photoCallback.
	 */
	private byte[] pictureData = null;

	private Button cancelButton;

	/**
	 * state starts at 0 (STATE_PANIC) and stays there through the countdown; cameraTask moves it
	 * to taking-picture, photoSequenceTask to uploading, and savePhotos to post-panic.
	 */
	private final int STATE_PANIC = 0, STATE_TAKINGPICTURE = 1, STATE_UPLOADINGPICTURE = 2,	STATE_POSTPANIC = 3;

	/**
	 * photoIndex is 1-based: 1 to 4 name the photo being taken, and 5 means all four are done.
	 * alertType non-zero makes each capture turn on the flash.
	 */
	private int photoIndex, state, alertType;

	private ImageButton soundToggle , flashToggle;

	private String panicType = "GENERAL";
	private String sourceTag, sourceName;
	private TextView timeText;

	/**
	 * Set only by toggleAlarm; while state is STATE_PANIC they record the choice, and
	 * onCountdownDone applies it.
	 */
	boolean soundOn = false;
	boolean flashOn = false;

	boolean pendingFlag = false;
	/**
	 * True from startPanic until the countdown reaches 0; onResume reposts the countdown only
	 * while it is set.
	 */
	private boolean panicActive;

	/**
	 * Starts at 4000 because each countdownTask run first subtracts 1000, so the first run shows 3
	 * and the run that reaches 0 starts the capture.
	 */
	private long countdownMillis = 4000;
	/**
	 * Set in onPause and cleared in onResume, so onResume can tell a return from the first start.
	 */
	boolean paused = false;

	private Vibrator vibrator;

	/**
	 * Cycles through ".", ".." and "..." in dotsTask and is appended to status texts.
	 */
	private String dotsText = "...";
	/**
	 * uiHandler carries the countdown, dots and camera tasks; cameraHandler is replaced by a
	 * main-looper Handler before photoSequenceTask is posted.
	 */
	private Handler uiHandler = new Handler(), cameraHandler = new Handler();
	private Runnable countdownTask, dotsTask, cameraTask;
	
	private Camera camera;
	private Parameters cameraParams;
	private ArrayList<Bitmap> capturedBitmaps = new ArrayList<Bitmap>();
	/**
	 * Slot k holds photo k+1, after rotation; savePhotos reads all four slots.
	 */
	private Bitmap[] photoBitmaps = new Bitmap[4];

	private ArrayList<Uri> savedUris = new ArrayList<Uri>();
	/**
	 * Filled by savePhotos with the gallery URI of each photo, in the same order as photoBitmaps.
	 */
	private Uri[] savedPhotoUris = new Uri[4];

	private MediaPlayer alarmPlayer;
	
	private Animation fadeInAnimation, fadeOutAnimation;
	/**
	 * flashUsed tells cancelPanic that a capture turned on the flash and the camera must be
	 * released; torchOn marks the torch as lit so setFlash does not set it twice.
	 */
	private boolean flashUsed, torchOn;

	/**
	 * On each broadcast it calls WakeLocker.acquire with the application context and then
	 * WakeLocker.release.
	 */
	private final BroadcastReceiver wakeReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Waking up mobile if it is sleeping
			WakeLocker.acquire(getApplicationContext());
			// Releasing WakeLock
			WakeLocker.release();

		}
	};

	/**
	 * Returns a new bitmap turned by angle degrees, with filtering; for angle 90 a 640x480 source
	 * gives a 480x640 result.
	 */
	public static Bitmap rotateBitmap(Bitmap source, int angle) {
		final int w = source.getWidth();
		final int h = source.getHeight();
		final Matrix m = new Matrix();
		m.postRotate(angle);
		return Bitmap.createBitmap(source, 0, 0, w, h, m, true);
	}

	/**
	 * Marks the tapped type as selected and the other three as normal, so exactly one icon shows
	 * as selected, and stores its name in panicType; other view ids leave both untouched.
	 */
	private OnClickListener panicButtonClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.img_panic_general:
				generalButton.setBackgroundResource(R.drawable.icn_panic_general_selected);
				burglaryButton.setBackgroundResource(R.drawable.icn_panic_burglary_normal);
				ambulanceButton.setBackgroundResource(R.drawable.icn_panic_ambulance_normal);
				fireButton.setBackgroundResource(R.drawable.icn_panic_fire_normal);
				panicType = "GENERAL";
				break;
			case R.id.img_panic_burglary:
				generalButton.setBackgroundResource(R.drawable.icn_panic_general_normal);
				burglaryButton.setBackgroundResource(R.drawable.icn_panic_burglary_selected);
				ambulanceButton.setBackgroundResource(R.drawable.icn_panic_ambulance_normal);
				fireButton.setBackgroundResource(R.drawable.icn_panic_fire_normal);
				panicType = "BURGLARY";
				break;
			case R.id.img_panic_ambulance:
				generalButton.setBackgroundResource(R.drawable.icn_panic_general_normal);
				burglaryButton.setBackgroundResource(R.drawable.icn_panic_burglary_normal);
				ambulanceButton.setBackgroundResource(R.drawable.icn_panic_ambulance_selected);
				fireButton.setBackgroundResource(R.drawable.icn_panic_fire_normal);
				panicType = "AMBULANCE";
				break;
			case R.id.img_panic_fire:
				generalButton.setBackgroundResource(R.drawable.icn_panic_general_normal);
				burglaryButton.setBackgroundResource(R.drawable.icn_panic_burglary_normal);
				ambulanceButton.setBackgroundResource(R.drawable.icn_panic_ambulance_normal);
				fireButton.setBackgroundResource(R.drawable.icn_panic_fire_selected);
				panicType = "FIRE";
				break;
			default:
				break;
			}
		}
	};

	// Inserts the bitmap into the device gallery and returns its content uri
	private Uri saveBitmapToGallery(Context context, Bitmap bm, String title) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bm.compress(CompressFormat.JPEG, 100, bytes);

		// Makes sure the public Pictures folder exists before the MediaStore insert.
		File dir = new File(Environment.getExternalStorageDirectory() + "/Pictures");
		if (!dir.exists()) {
			dir.mkdir();
		}
		ContentResolver cpr = context.getContentResolver();
		// insertImage stores the bitmap with the given title and returns its content URI as a
		// string, which is parsed into a Uri.
		String kitty_url = Images.Media.insertImage(cpr, bm, title, null);
		return Uri.parse(kitty_url);
	}
	
	Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		public void onShutter() {
		}
	};
	
	Camera.PictureCallback rawPictureCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
		}
	};

	/**
	 * Runs once per takePicture, with the JPEG data of one frame.
	 */
	Camera.PictureCallback photoCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {

			// A main-looper Handler so that photoSequenceTask, which touches views, runs on the UI
			// thread.
			cameraHandler = new Handler(Looper.getMainLooper());

			pictureData = data;

			Bitmap checkImage = BitmapFactory.decodeByteArray(pictureData, 0, pictureData.length);
			CameraInfo caminfo = new CameraInfo();
			Camera.getCameraInfo(0, caminfo);

			Bitmap adjustedImage;

			// Turns the frame by the sensor orientation of camera 0, so a sensor mounted at 90
			// degrees gives an upright portrait bitmap.
			adjustedImage = rotateBitmap(checkImage, caminfo.orientation);

			// photoIndex is 1-based, so photo 1 lands in slot 0.
			photoBitmaps[photoIndex - 1] = adjustedImage;

			// The camera must be released before the next startCapture, because each capture opens
			// it again with Camera.open(). Opening it while it is still held throws, and the catch
			// in cameraTask then ends the panic and closes the screen.
			releaseCamera();

			// Hands control to photoSequenceTask, which shows this photo and decides what comes
			// next.
			cameraHandler.post(photoSequenceTask);
		}
	};

	/**
	 * The null check lets onPause, onDestroy, photoCallback, setFlash and cancelPanic each call
	 * this in any order; later calls do nothing.
	 */
	private void releaseCamera(){
		// stop and release camera
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/**
	 * Called once per photo: by countdownTask for photo 1 and by photoSequenceTask for photos 2 to
	 * 4.
	 */
	private void startCapture() {
		statusSubtitle.setVisibility(View.VISIBLE);
		// Cancel is hidden and disabled while photos are taken.
		cancelButton.setEnabled(false);
		cancelButton.setVisibility(View.GONE);
		statusTitle.setText(getResources().getString(R.string.sos_request_sent));
		statusSubtitle.setText(getResources().getString(R.string.taking_photo)+" "+String.valueOf(photoIndex)+dotsText);

		// The panic type and the toggles are locked from the first capture onward.
		generalButton.setEnabled(false);
		burglaryButton.setEnabled(false);
		ambulanceButton.setEnabled(false);
		fireButton.setEnabled(false);

		flashToggle.setEnabled(false);
		soundToggle.setEnabled(false);

		// Rebuilt on each call, but it reads photoIndex when it runs, so the log shows the current
		// photo number.
		cameraTask = new Runnable() {
			public void run() {
				try {
					Log.d(logTag, "safe camera open: " + String.valueOf(photoIndex));

					// Leaving STATE_PANIC makes later toggles switch the alarm and flash at once,
					// and makes dotsTask show the taking-picture text.
					state = STATE_TAKINGPICTURE;

					camera = Camera.open();

					// Flash is used only when alertType is non-zero and the device reports a
					// camera flash.
					if (alertType != 0 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
						enableFlash();
					}

					// takePicture needs a running preview; an offscreen texture gives the preview
					// a target with no view on screen.
					SurfaceTexture surfaceTexture = new SurfaceTexture(0);
					camera.setPreviewTexture(surfaceTexture);
					camera.startPreview();
					camera.takePicture(null, null, photoCallback);
				} catch (Exception e) {
					Log.e(logTag, "failed to open Camera");

					e.printStackTrace();
					Toast.makeText(context, getResources().getString(R.string.txt_cant_connect_camera), Toast.LENGTH_SHORT).show();
					cancelPanic();
					finish();
				}
			}
		};

		// Posting runs the capture after the current UI work instead of inside this call.
		uiHandler.post(cameraTask);
	}

	/**
	 * Each run either saves (photoIndex 5) or shows photo photoIndex, then advances. For example,
	 * after photo 4 it shows it, sets photoIndex to 5 and posts itself again, and that second run
	 * calls savePhotos.
	 */
	private Runnable photoSequenceTask = new Runnable() {
		public void run() {
			if (photoIndex == 5) {
				savePhotos();
			} else {
				// set texture on the photo on the dashboard
				Bitmap bitmap = photoBitmaps[photoIndex - 1];
				
				if (photoIndex == 1) {
					photo1View.setImageBitmap(bitmap);
				} else if (photoIndex == 2) {
					photo2View.setImageBitmap(bitmap);
				} else if (photoIndex == 3) {
					photo3View.setImageBitmap(bitmap);
				} else if (photoIndex == 4) {
					photo4View.setImageBitmap(bitmap);
				}

				// Advancing here makes the next startCapture take the next photo, and reaching 5
				// ends the capture loop.
				photoIndex++;

				if (photoIndex == 5) {
					dotsText = "...";
					String message = uploadPictureMsg + " " + dotsText;
					statusText.setText(message);
					state = STATE_UPLOADINGPICTURE;
					// A fresh main-looper Handler posts the final run that saves the photos.
					cameraHandler = new Handler(Looper.getMainLooper());
					cameraHandler.post(photoSequenceTask);

				} else {
					startCapture();
				}
			}
		}
	};

	// Whenever you want to enable the flash
	private void enableFlash() {
		// flashUsed is set before the parameters are changed, so cancelPanic releases the camera
		// even when this attempt fails; a failure only shows a toast and the capture goes on.
		try {
			flashUsed = true;
			cameraParams = camera.getParameters();
			cameraParams.setFlashMode(Parameters.FLASH_MODE_ON);
			camera.setParameters(cameraParams);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, getResources().getString(R.string.txt_exception_flashlight), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Saves the four captured bitmaps to the gallery, each titled with the current time to the
	 * second. It then switches the screen to the post-panic layout. Any exception ends the panic
	 * and closes the screen through the catch below.
	 */
	private void savePhotos() {
		try {


			savedPhotoInfo = "";
			for (int k = 0; k < photoBitmaps.length; k++) {
				currentBitmap = photoBitmaps[k];
				String currentFileName = "";
				if (k == 0) {
					// All four branches use the same pattern down to the second, so photos saved
					// within the same second get the same title.
					currentFileName = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
				} else if (k == 1) {
					currentFileName = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
				} else if (k == 2) {
					currentFileName = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
				} else {
					currentFileName = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
				}

				Log.d(logTag, String.valueOf(k) + " > " + currentFileName);

				// A private app file with the same name is opened and closed in the finally block;
				// the photo itself is written only by the gallery insert inside the try.
				FileOutputStream fos = context.openFileOutput(currentFileName, Context.MODE_PRIVATE);

				try {
					savedPhotoUris[k] = saveBitmapToGallery(context, currentBitmap, currentFileName);
				} finally {
					fos.close();
				}

			}

			// From here the screen shows the post-panic view: the type icons and toggles are
			// hidden, and the thumbnail strip is shown.
			cancelButton.setAlpha(1.0f);

			state = STATE_POSTPANIC;

			panicImages.setVisibility(View.GONE);
			flashToggle.setVisibility(View.GONE);
			soundToggle.setVisibility(View.GONE);
			timerLayout.setVisibility(View.GONE);
			imageTaken.setVisibility(View.VISIBLE);
			timerLayout.setBackground(getResources().getDrawable(R.drawable.panic_button_testing));
			statusTitle.setText(getResources().getString(R.string.photos_saved_to_gallery));

			// Runs for 11 seconds, ticking once a second. Each tick shows the remaining time
			// truncated to whole seconds, so 9990 ms shows as 9.
			new CountDownTimer(11000, 1000) {

				public void onTick(long milliseconds) {
					statusSubtitle.setText(getResources().getString(R.string.proceed_photo_success)+" "+String.valueOf((int) (milliseconds * 0.001f))+dotsText);
				}

				// At the end the screen shows the success texts, and the timer turns into a button
				// that stops the panic and closes the screen.
				public void onFinish() {
					cancelButton.setVisibility(View.INVISIBLE);
					cancelButton.setEnabled(false);
					panicImages.setVisibility(View.INVISIBLE);
					panicImages.setEnabled(false);
					statusTitle.setText(getResources().getString(R.string.successful));
					statusSubtitle.setText(getResources().getString(R.string.turn_off_panic));
					imageTaken.setVisibility(View.GONE);
					timerLayout.setEnabled(true);
					timeText.setVisibility(View.GONE);
					setLayoutRule(toggleLayout, RelativeLayout.CENTER_IN_PARENT, true);
					timerLayout.setVisibility(View.VISIBLE);

					// Replaces the start-panic listener set in initViews, so a tap now ends the
					// test instead of starting a new countdown.
					timerLayout.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							cancelPanic();
							finish();
						}
					});
				}
			}.start();

			statusSubtitle.setText(getResources().getString(R.string.proceed_photo_success));
			// Setting successMsg here is what lets the cancel button open the confirm dialog
			// again.
			statusText.setText(successMsg);

			// Logs each stored gallery URI in order.
			for(int i = 0; i < savedPhotoUris.length; i++){
				Log.d(logTag, savedPhotoUris[i].toString());	
			}


		} catch (Exception e) {
			e.printStackTrace();
			cancelPanic();
			finish();
		}
	}

	/**
	 * Called once, when the countdown reaches 0, just before the first capture.
	 */
	private void onCountdownDone() {
		vibrator.cancel();
		vibrator.vibrate(500);

		// Clearing this keeps onResume from reposting the countdown once capture has begun.
		panicActive = false;

		// Running dotsTask once starts its own rescheduling, which continues once a second until
		// cancelPanic or onDestroy removes it.
		dotsTask.run();

		if (soundOn) {
			setAlarmSound("on");
		}

		// Setting alertType to 1 makes cameraTask turn on the flash for each of the four captures.
		if (flashOn) {
			alertType = 1;
		}
		
	}

	/**
	 * The view must sit in a RelativeLayout, because its layout params are cast to
	 * RelativeLayout.LayoutParams; setting them back asks for a new layout.
	 */
	private void setLayoutRule(View view, int rule, boolean value) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		if (value)
			params.addRule(rule);
		else
			params.removeRule(rule);
		view.setLayoutParams(params);
	}

	/**
	 * "on" lights the torch on the currently held camera once, and any exception there only shows
	 * a toast; "off" releases the camera if the torch was lit.
	 */
	private void setFlash(String status) {

		Log.d(logTag, "alarmflash: " + status);

		if (status.equals("on")) {
			if (!torchOn) {
				try {
					torchOn = true;
					cameraParams = camera.getParameters();
					cameraParams.setFlashMode(Parameters.FLASH_MODE_TORCH);
					camera.setParameters(cameraParams);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(context, getResources().getString(R.string.txt_exception_flashlight), Toast.LENGTH_SHORT).show();
				}
			}

		} else if (status.equals("off")) {
			if (torchOn) {
				releaseCamera();
			}
		}
	}

	/**
	 * Accepts "on" or "off"; any other value only makes sure a player exists.
	 */
	private void setAlarmSound(String status) {
		try {
			// Probes the player: isPlaying throws on a null or released player, and the catch then
			// creates a new one from the alarm resource.
			alarmPlayer.isPlaying();
		} catch (NullPointerException | IllegalStateException mPE) {
			alarmPlayer = MediaPlayer.create(context, R.raw.alarm);
		}

		// starts the resource
		if (status.equals("on")) {

			// set volume to max level
			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			// Raises the music stream to its maximum so the alarm is heard at full volume.
			int amStreamMusicMaxVol = am.getStreamMaxVolume(am.STREAM_MUSIC);
			am.setStreamVolume(am.STREAM_MUSIC, amStreamMusicMaxVol, 0);

			alarmPlayer.start();
			alarmPlayer.setLooping(true);
		} else if (status.equals("off")) {

			// The player is stopped only while it is playing, and is released in either case.
			if (alarmPlayer.isPlaying()) {
				alarmPlayer.setLooping(false);
				alarmPlayer.stop();
				alarmPlayer.reset();
			}
			// Released on every "off", so the next call makes a new player through the probe
			// above.
			alarmPlayer.release();
		}
	}

	/**
	 * "Init" clears both flags, while "Sound" and "Flash" each flip their own flag. The icons are
	 * then redrawn, and once state has left STATE_PANIC the sound and flash are switched right
	 * away.
	 */
	private void toggleAlarm(String type) {
		Log.d(logTag, "togglealarm type: " + type);
		switch (type) {
			case "Init":
				flashOn = false;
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
				if (flashOn) {
					flashOn = false;
				} else {
					flashOn = true;
				}
				break;
		}

		// During the countdown the flag is only recorded; onCountdownDone acts on it.
		if (soundOn) {
			soundToggle.setBackgroundResource(R.drawable.sound_on);
			if (state != STATE_PANIC) {
				setAlarmSound("on");
			}
		} else {
			soundToggle.setBackgroundResource(R.drawable.sound_off);
			if (state != STATE_PANIC) {
				setAlarmSound("off");
			}
		}

		if (flashOn) {
			flashToggle.setBackgroundResource(R.drawable.flash_on);
			if (state != STATE_PANIC) {
				setFlash("on");
			}
		} else {
			flashToggle.setBackgroundResource(R.drawable.flash_off);
			if (state != STATE_PANIC) {
				setFlash("off");
			}
		}
	}

	/**
	 * The dialog asks to turn off the panic. Yes stops the panic and closes the screen, and No
	 * resumes the countdown and re-enables cancel.
	 */
	private void showConfirmDialog() {

		int currentapiVersion = android.os.Build.VERSION.SDK_INT;

		final View confirmDialogView = LayoutInflater.from(PanicButtonTestActivity.this).inflate(R.layout.dialog_common_confirm, null);

		final AlertDialog.Builder builder = new AlertDialog.Builder(PanicButtonTestActivity.this);
		builder.setView(confirmDialogView);
		// Not cancelable, so back presses and outside taps do not dismiss it.
		builder.setCancelable(false);

		final ImageView ivIcon = (ImageView) confirmDialogView.findViewById(R.id.img_icon);
		final TextView tvMsg = (TextView) confirmDialogView.findViewById(R.id.tv_confirm_desc);
		final Button btnYes = (Button) confirmDialogView.findViewById(R.id.btn_positive);
		final Button btnNo = (Button) confirmDialogView.findViewById(R.id.btn_negative);
		
		final LinearLayout rootView = (LinearLayout) confirmDialogView.findViewById(R.id.ll_root);
		
		// Rounded backgrounds are applied only on API 21 and up.
		if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP) {
			rootView.setBackgroundResource(R.drawable.common_dialog);
			btnYes.setBackgroundResource(R.drawable.common_dialog_button_right);
			btnNo.setBackgroundResource(R.drawable.common_dialog_button_left);
		}
		
		ivIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_alert));
		
		String message = getString(R.string.txt_turn_off_panic_request_msg);
		tvMsg.setText(message);

		confirmDialog = builder.create();
		// A transparent window background lets the layout's own drawable show as the dialog shape.
		confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		confirmDialog.show();

		confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// The countdown is reposted unless the status text equals successMsg, ignoring
				// case.
				if (!statusText.getText().toString().equalsIgnoreCase(successMsg)
						&& (statusText.getText().length() > 0 || state != STATE_TAKINGPICTURE || state != STATE_UPLOADINGPICTURE)) {
					uiHandler.post(countdownTask);
				}
				cancelButton.setEnabled(true);
				confirmDialog.dismiss();
			}
		});

		btnNo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same rule as on cancel: unless the status text matches successMsg, ignoring
				// case, the countdown is reposted where it stopped, since countdownMillis was
				// kept.
				if (!statusText.getText().toString().equalsIgnoreCase(successMsg)
						&& (statusText.getText().length() > 0 || state != STATE_TAKINGPICTURE || state != STATE_UPLOADINGPICTURE)) {
					uiHandler.post(countdownTask);
				}
				cancelButton.setEnabled(true);
				confirmDialog.dismiss();
			}
		});

		btnYes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resetting the countdown here is what lets the next countdown start again from 3.
				countdownMillis = 4000;
				cancelPanic();
				confirmDialog.dismiss();
				finish();
			}
		});
	}

	/**
	 * The application context is used for toasts, system services and animations throughout the
	 * screen.
	 */
	private void initContext() {
		context = this.getApplicationContext();

		Log.d(logTag,"Here =>"+sourceTag);
		Log.d(logTag,"Here =>"+sourceName);
	}

	/**
	 * Builds the views in their idle state. The countdown, dots task, vibrator and alarm player
	 * are created only by the first tap on the timer, so anything that needs them runs after that
	 * tap.
	 */
	private void initViews() {
		View overlay = findViewById(R.id.layout_help);
		helpLayout = (FrameLayout) findViewById(R.id.layout_help);

		// 240 of 255 leaves the overlay slightly see-through.
		overlay.getBackground().setAlpha(240);

		statusText = (TextView) findViewById(R.id.tv_view_status);
		statusTitle = (TextView) findViewById(R.id.tv_sos_first);
		statusSubtitle = (TextView) findViewById(R.id.tv_sos_second);
		backButton = (ImageButton) findViewById(R.id.img_navigate_back);
		generalButton = (ImageButton) findViewById(R.id.img_panic_general);
		burglaryButton = (ImageButton) findViewById(R.id.img_panic_burglary);
		ambulanceButton = (ImageButton) findViewById(R.id.img_panic_ambulance);
		fireButton = (ImageButton) findViewById(R.id.img_panic_fire);

		panicImages = (LinearLayout) findViewById(R.id.ll_panic_images);
		panicImages.setVisibility(View.INVISIBLE);
		panicImages.setEnabled(false);

		helpBackground = (LinearLayout) findViewById(R.id.v_help_bg);

		fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fadein);
		fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fadeout);

		toggleBar = (LinearLayout) findViewById(R.id.ll_toggle_button);
		toggleLayout = (RelativeLayout) findViewById(R.id.rl_wrap_toggle);
		timerLayout = (LinearLayout) findViewById(R.id.v_timer_bg);
		// The toggle block starts centred and leaves the centre when the panic starts.
		setLayoutRule(toggleLayout, RelativeLayout.CENTER_IN_PARENT, true);

		// The first capture is photo 1.
		photoIndex = 1;

		photo1View = (ImageView) findViewById(R.id.iv_photo_panic1);
		photo2View = (ImageView) findViewById(R.id.iv_photo_panic2);
		photo3View = (ImageView) findViewById(R.id.iv_photo_panic3);
		photo4View = (ImageView) findViewById(R.id.iv_photo_panic4);

		soundToggle = (ImageButton) findViewById(R.id.ib_toggle_sound);

		imageTaken = (LinearLayout) findViewById(R.id.ll_image_taken);
		imageTaken.setVisibility(View.GONE);

		

		// Starts the panic: the type icons, toggles and top bar are shown, and the dots and
		// countdown tasks and the player are built before startPanic runs the first tick.
		timerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				timerLayout.setEnabled(false);
				statusSubtitle.setVisibility(View.GONE);
				soundToggle.setVisibility(View.VISIBLE);
				flashToggle.setVisibility(View.VISIBLE);

				LinearLayout toptoolbar = (LinearLayout) findViewById(R.id.linear_topbar);
				toptoolbar.setVisibility(View.VISIBLE);

				setLayoutRule(toggleLayout, RelativeLayout.CENTER_IN_PARENT, false);

				panicImages.setVisibility(View.VISIBLE);
				panicImages.setEnabled(true);

				generalButton.setOnClickListener(panicButtonClick);
				burglaryButton.setOnClickListener(panicButtonClick);
				ambulanceButton.setOnClickListener(panicButtonClick);
				fireButton.setOnClickListener(panicButtonClick);
				
				// animates the trailing dots of the status text once per second
				dotsTask = new Runnable() {
					public void run() {
						if (state == STATE_TAKINGPICTURE) {
							String takingPictureText = takingPictureMsg + " " + String.valueOf(photoIndex) + dotsText;
							statusText.setText(takingPictureText);
						} else if (state == STATE_UPLOADINGPICTURE) {
							String uploadPictureText = uploadPictureMsg + " " + dotsText;
							statusText.setText(uploadPictureText);
						}

						// Once three dots are shown the text restarts, so the display goes ".",
						// "..", "...", "." and so on.
						if (dotsText.length() == 3) {
							dotsText = "";
						}

						dotsText += ".";

						// Aligns the next run to the next whole second of uptime. For example, at
						// 12345 ms the remainder is 345, so the task runs again at 13000.
						long uptime = SystemClock.uptimeMillis();
						long antiDrift = 1000 - (uptime % 1000);

						uiHandler.postAtTime(dotsTask, uptime + antiDrift);
					}
				};

				timeText = (TextView) findViewById(R.id.tv_help_time);
				timeText.setTypeface(null, Typeface.BOLD);

				// Each run subtracts 1000 ms and shows the remaining whole seconds. At 3000, 2000
				// and 1000 it changes the timer image and reposts itself on the next whole second;
				// at 0 it starts the capture.
				countdownTask = new Runnable() {
					public void run() {
						vibrator.vibrate(500);
						countdownMillis = countdownMillis - 1000;
						timeText.setText(String.valueOf(countdownMillis / 1000));

						// countdownMillis is put back to 4000 and pending runs are removed, so a
						// later repost starts a new countdown from 3.
						if (countdownMillis == 0) {
							countdownMillis = 4000;
							uiHandler.removeCallbacks(countdownTask);
							timerLayout.setBackground(getResources().getDrawable(R.drawable.timer_0));
							onCountdownDone();
							// Dimmed from here on, as cancel is about to be hidden by
							// startCapture.
							cancelButton.setAlpha(0.5f);
							startCapture();
						} else if (countdownMillis == 1000) {
							timerLayout.setBackground(getResources().getDrawable(R.drawable.timer_1));
							cancelButton.setAlpha(1.0f);
							// Same alignment as dotsTask: the next tick lands on the next whole
							// second of uptime instead of 1000 ms after this one.
							long uptime = SystemClock.uptimeMillis();
							long antiDrift = 1000 - (uptime % 1000);

							uiHandler.postAtTime(countdownTask, uptime + antiDrift);
						} else if (countdownMillis == 2000) {
							timerLayout.setBackground(getResources().getDrawable(R.drawable.timer_2));
							cancelButton.setAlpha(1.0f);
							long uptime = SystemClock.uptimeMillis();
							long antiDrift = 1000 - (uptime % 1000);

							uiHandler.postAtTime(countdownTask, uptime + antiDrift);
						} else if (countdownMillis == 3000) {
							timerLayout.setBackground(getResources().getDrawable(R.drawable.timer_3));
							cancelButton.setAlpha(1.0f);
							long uptime = SystemClock.uptimeMillis();
							long antiDrift = 1000 - (uptime % 1000);

							uiHandler.postAtTime(countdownTask, uptime + antiDrift);
						} else {
							cancelButton.setAlpha(1.0f);
							long uptime = SystemClock.uptimeMillis();
							long antiDrift = 1000 - (uptime % 1000);

							uiHandler.postAtTime(countdownTask, uptime + antiDrift);
						}
					}
				};

				// Created here so that cancelPanic and setAlarmSound find a player from the start
				// of the panic on.
				alarmPlayer = MediaPlayer.create(context, R.raw.alarm);

				// Created on the tap, which is why the cancel handler checks it for null to tell
				// whether a panic has begun.
				vibrator = (Vibrator) context.getSystemService(VIBRATOR_SERVICE);
				vibrator.vibrate(500);

				startPanic();
			}
		});

		// Back on the toolbar closes the screen at once, with no cleanup before finish; onDestroy
		// does the release.
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});

		flashToggle = (ImageButton) findViewById(R.id.ib_toggle_flash);
		flashToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// On a device without a flash the toggle only shows a toast and the flag stays as
				// it was.
				if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
					Toast.makeText(PanicButtonTestActivity.this, getResources().getString(R.string.txt_device_not_equipped_camera_flash), Toast.LENGTH_SHORT).show();
				} else {
					toggleAlarm("Flash");
				}

			}
		});

		soundToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleAlarm("Sound");
			}
		});

		// Starts at half opacity; countdownTask shows it in full during the countdown.
		cancelButton = (Button) findViewById(R.id.btn_help_cancel);
		cancelButton.setAlpha(0.5f);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Before the first timer tap the vibrator is null and the button does nothing.
				if (vibrator != null) {
					cancelButton.setEnabled(false);
					// Any status text other than successMsg, such as the taking-picture or
					// uploading text, keeps the button from opening the dialog.
					if (statusText.getText().length() > 0) {
						if (!statusText.getText().toString().equalsIgnoreCase(successMsg)) {
							cancelButton.setEnabled(true);
							return;
						}
					}

					if (statusText.getText().toString().equalsIgnoreCase(successMsg)) {
					}

					// The countdown is paused while the dialog is up and reposted by No or by
					// cancel.
					uiHandler.removeCallbacks(countdownTask);
					showConfirmDialog();
				}
			}
		});
	}

	/**
	 * Must run before the capture starts, since dotsTask, photoSequenceTask and the cancel handler
	 * read these texts.
	 */
	private void loadStrings() {
		takingPictureMsg = getResources().getString(R.string.takingpicture);
		uploadPictureMsg = getResources().getString(R.string.uploadpicture);
		passwordFailMsg = getResources().getString(R.string.password_fail);
		successMsg = getResources().getString(R.string.success);
	}

	/**
	 * Also clears flashUsed, so only captures from this panic tell cancelPanic to release the
	 * camera.
	 */
	public void startPanic() {
		panicActive = true;
		flashUsed = false;
		Log.e(logTag, String.valueOf(alertType));
		// The first tick runs right away and shows 3; it schedules the following ticks itself.
		countdownTask.run();
	}
	
	/**
	 * Callers reach this only after the timer tap that creates the vibrator and the player.
	 */
	private void cancelPanic(){
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		vibrator.cancel();

		// Stops the looping alarm when the flash alert type is set or the player is playing.
		if (alertType == 1 || alarmPlayer.isPlaying()) {
			alarmPlayer.setLooping(false);
			alarmPlayer.stop();
		}

		// Removing these stops the dots animation and any pending step of the photo sequence.
		uiHandler.removeCallbacks(dotsTask);
		cameraHandler.removeCallbacks(photoSequenceTask);

		if (alertType != 0) {
			if (flashUsed) {
				releaseCamera();
			}
		}

		// setAlarmSound("off") also releases the player; setFlash("off") releases the camera if
		// the torch was lit.
		if (soundOn) {
			setAlarmSound("off");
		} 
		
				
		if (flashOn){
			setFlash("off");
		}
		
	}
	
	/**
	 * Order matters: initContext sets context, which initViews uses to load the animations.
	 */
	public void initAll() {
		initContext();
		initViews();
		loadStrings();
	}

	/**
	 * Back presses only log, so the system back button cannot close the panic screen.
	 */
	@Override
	public void onBackPressed() {
		Log.d(logTag, "Cannot be close because is panic button");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initAll, which looks up every view in it.
		setContentView(R.layout.fragment_panicbutton_test);

		CommonUtilities.setOrientationByScreenSize(this);

		initAll();
		
		loginPrefs = getSharedPreferences("loginPrefs", MODE_PRIVATE);
		loginPassword = loginPrefs.getString("password", "");

		settings = getSharedPreferences("SettingPrefs", Context.MODE_PRIVATE);
		// Read after initAll; the timer tap sets alertType to 1 if flash is on, which overrides
		// this value for the captures.
		alertType = settings.getInt("PanicAlertType", 0);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items.
		return true;
	}



	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes every pending post on uiHandler, including the countdown, dots and camera tasks;
		// cameraHandler is a separate Handler, so its sequence task is removed on its own.
		uiHandler.removeCallbacksAndMessages(null);
		cameraHandler.removeCallbacks(photoSequenceTask);
		if (vibrator != null) {
			vibrator.cancel();
		}
		if (alarmPlayer != null) {
			// The player is released if one exists, even if it was already released by
			// setAlarmSound.
			alarmPlayer.release();
		}
		releaseCamera();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// all keys are swallowed while the panic screen is shown
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {

			return true;
		}
		// Every key event is consumed, so neither back nor menu reach the system.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		paused = true;
		// The camera is released when the screen leaves the foreground, including in the middle of
		// a capture.
		releaseCamera();

		Log.e(logTag, "onPause: " + paused);
		if (paused) {
			Log.d(logTag, "what Word: " + statusTitle.getText().toString());
			// Outside capture and upload the countdown is paused; onResume reposts it.
			if (state != STATE_TAKINGPICTURE && state != STATE_UPLOADINGPICTURE) {
				uiHandler.removeCallbacks(countdownTask);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.e(logTag, "onResume: " + paused);

		// Only a return after onPause can resume the countdown.
		if (paused) {
			paused = false;
			// The countdown is resumed only while it is still running, before it reaches 0, and
			// not while the confirm dialog holds it.
			if (panicActive && (confirmDialog == null || !confirmDialog.isShowing())) {
				uiHandler.post(countdownTask);
			}
		}


	}
}
