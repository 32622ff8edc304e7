/*
 * Runs a test of the panic alarm. Tapping the timer starts a countdown that vibrates on each tick.
 * At zero it sounds the alarm according to the saved alert type, then takes four back-camera
 * photos one after another, shows them as thumbnails and inserts them into the media store.
 * Control passes through main-thread Handler posts: countdownTicker calls startAlarm and
 * openCameraAndCapture, jpegCallback posts showResultRunnable, and that runnable either starts the
 * next capture or, after the fourth, saves. The phase and pictureIndex fields and the status text
 * are the shared state that the cancel button and confirm dialog read to decide whether cancelling
 * is allowed.
 */
package com.ixririx.pruksa.fragment.Residence;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PanicButtonTestFragment extends Fragment {

    //View
    public View rootView;
    public FrameLayout helpLayout;
    public LinearLayout helpBackground, timerBackground;
    private TextView helpTimeText, statusText;
    private Button cancelButton;
    private Context context;
    private ImageView thumbnailView1, thumbnailView2, thumbnailView3, thumbnailView4;

    //Animation
    private Animation fadeInAnim, fadeOutAnim;

    //Runnable
    private Runnable helpTextUpdater, countdownTicker, cameraOpener;

    //String
    private String takingPictureText, uploadPictureText, passwordFailText, successText;
    private String debugTextA, debugTextB, password, savedNames;
    /**
     * Cycles through "...", ".", "..", "..." on successive helpTextUpdater runs, because the
     * runnable displays the dots before growing them and resets after three.
     */
    private String loadingDots = "...";
    private AlertDialog confirmDialog;

    //boolean
    private boolean flashEnabled, alarmActive;

    //SharedPreferences
    private SharedPreferences loginPrefs, settingPrefs;

    //Vibrator
    private Vibrator vibrator;

    //Handler
    private Handler uiHandler = new Handler();
    /**
     * jpegCallback and showResultRunnable replace this with a new main-looper Handler, so
     * stopAlarm and onDestroy remove callbacks from whichever instance was assigned last.
     */
    private Handler cameraHandler = new Handler();

    //Media player
    private MediaPlayer alarmPlayer;

    //Alert type
    private final int alertTypeNone = 0;
    private final int alertTypeSound = 1;
    private final int alertTypeVibrate = 2;
    private final int alertTypeBoth = 3;
    /**
     * startAlarm plays the alarm sound only for values 0 and 2, while openCameraAndCapture and
     * stopAlarm treat any value other than alertTypeNone (0) as flash-on.
     */
    private int alertType = alertTypeNone;

    //Integer
    private int phase, pictureIndex;
    /**
     * Each tick subtracts 1000 before showing the value, so a start of 4000 displays 3, 2, 1 and
     * then 0, and reaching 0 sets it back to 4000.
     */
    private long countdownMillis = 4000;

    //Picture
    private Bitmap currentBitmap;
    private byte[] jpegData = null;

    //Camera
    private Camera camera;
    private Camera.Parameters cameraParams;

    //Array
    private Bitmap[] capturedBitmaps= new Bitmap[4];
    /**
     * Indexed like capturedBitmaps: slot i holds the media store URI for picture i+1.
     */
    private Uri[] savedUris = new Uri[4];

    /**
     * The matrix rotates the bitmap about the origin, and createBitmap shifts the result back into
     * view, so a 4000x3000 source turned 90 degrees comes out 3000x4000.
     */
    public static Bitmap rotateBitmap(Bitmap source, int angle) {
        int x = source.getWidth(); int y = source.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, x, y, matrix, true);
    }

    /**
     * Inserts the bitmap into the MediaStore images collection, with imageName as its title and no
     * description, and returns the URI of the new entry.
     */
    private Uri insertBitmapToGallery(Context context,Bitmap bitmap,String imageName) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

        // Creates only the last directory level, the Pictures folder at the root of external
        // storage, if it is missing.
        String path =  Environment.getExternalStorageDirectory() +"/Pictures";
        File file = new File(path);
        if (!file.exists())file.mkdir();

        String url = MediaStore.Images.Media.insertImage(context.getContentResolver(),bitmap,imageName,null);
        return Uri.parse(url);
    }

    /**
     * Only the positive button leaves the test. The negative button returns to the running test
     * and, unless the run has finished, resumes the countdown.
     */
    private void showConfirmDialog() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_confirm, null);
        AlertDialog.Builder popBuilder = new AlertDialog.Builder(getActivity());
        popBuilder.setView(view);
        popBuilder.setCancelable(false);

        ImageView popIcon = (ImageView) view.findViewById(R.id.img_icon);
        TextView popTitle = (TextView) view.findViewById(R.id.tv_confirm_desc);
        Button popPositiveBtn = (Button) view.findViewById(R.id.btn_positive);
        Button popNegativeBtn = (Button) view.findViewById(R.id.btn_negative);
        LinearLayout llPopRoot = (LinearLayout) view.findViewById(R.id.ll_root);

        // On API 21 and above, the dialog root and its two buttons get their own background
        // drawables.
        if (Build.VERSION.SDK_INT >= 21) {
            llPopRoot.setBackgroundResource(R.drawable.common_dialog);
            popPositiveBtn.setBackgroundResource(R.drawable.common_dialog_button_right);
            popNegativeBtn.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        popIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_alert));

        popTitle.setText(getString(R.string.proceed_turning_off_panic));

        confirmDialog = popBuilder.create();
        // A transparent window background lets only the inflated layout's own background show
        // around the content.
        confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        confirmDialog.show();

        // Repeats the negative button's handling.
        confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (!statusText.getText().toString().equalsIgnoreCase(successText)) {
                    if (statusText.getText().length() > 0 || (phase != 1 || phase != 2)) {
                        uiHandler.post(countdownTicker);
                    }
                }
                cancelButton.setEnabled(true);
                confirmDialog.dismiss();
            }
        });

        popNegativeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Posting countdownTicker continues from the current countdownMillis. After a
                // failed capture that value is back at 4000 and the status is empty, so a full
                // countdown, alarm and capture run starts over.
                if (!statusText.getText().toString().equalsIgnoreCase(successText)) {
                    if (statusText.getText().length() > 0 || (phase != 1 || phase != 2)) {
                        uiHandler.post(countdownTicker);
                    }
                }
                // Re-enables the cancel button, which its own click handler disabled before
                // opening this dialog.
                cancelButton.setEnabled(true);
                confirmDialog.dismiss();
            }
        });

        popPositiveBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets the countdown and stops sound, vibration and the status loop before
                // moving to the first bottom-navigation item and its home menu fragment.
                countdownMillis = 4000;
                stopAlarm();
                confirmDialog.dismiss();
                CommonUtilities.bottomNavigation.setCurrentItem(0);
                Fragment fragment = new ResidenceHomeBottomMenuFragment();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.frame_container, fragment);
                transaction.commit();
            }
        });
    }

    /**
     * Stores the application context. initViews later uses it to load animations, and the timer
     * handler uses it for the media player and vibrator, so initAll must call this first.
     */
    private void initToolbar() {
        context = getActivity().getApplicationContext();
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        TextView tvTitle = (TextView) getActivity().findViewById(R.id.toolbar_title);
        tvTitle.setText(getResources().getString(R.string.txt_panic_button_testing_mode));

        ImageButton toolbarIcon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        toolbarIcon.setVisibility(View.GONE);

        Log.d("Robin", "Here =>" + debugTextA);
        Log.d("Robin", "Here =>" + debugTextB);
    }

    /**
     * The texts loaded here are read only after the countdown reaches zero, so loading them after
     * initViews is enough.
     */
    private void loadStrings() {
        takingPictureText = getActivity().getResources().getString(R.string.takingpicture);
        uploadPictureText = getActivity().getResources().getString(R.string.uploadpicture);
        passwordFailText = getActivity().getResources().getString(R.string.password_fail);
        successText = getActivity().getResources().getString(R.string.success);
    }

    private void initViews() {
        View topBar = rootView.findViewById(R.id.layout_help);
        helpLayout = (FrameLayout) rootView.findViewById(R.id.layout_help);
        // Alpha 240 out of 255 makes the help bar background slightly translucent.
        topBar.getBackground().setAlpha(240);
        statusText = (TextView) rootView.findViewById(R.id.tv_view_status);

        helpBackground = (LinearLayout) rootView.findViewById(R.id.v_help_bg);
        fadeInAnim = AnimationUtils.loadAnimation(context, R.anim.fadein);
        fadeOutAnim = AnimationUtils.loadAnimation(context, R.anim.fadeout);

        timerBackground = (LinearLayout) rootView.findViewById(R.id.v_timer_bg);
        // Starts the capture at the first thumbnail slot. Because initAll runs from onCreateView,
        // every view rebuild resets this.
        pictureIndex = 1;
        thumbnailView1 = (ImageView) rootView.findViewById(R.id.imageView1);
        thumbnailView2 = (ImageView) rootView.findViewById(R.id.imageView2);
        thumbnailView3 = (ImageView) rootView.findViewById(R.id.imageView3);
        thumbnailView4 = (ImageView) rootView.findViewById(R.id.imageView4);

        // Tapping the timer starts the whole test.
        timerBackground.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling the timer makes a second tap unable to start another countdown.
                timerBackground.setEnabled(false);
                ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
                LinearLayout topLinear = (LinearLayout) rootView.findViewById(R.id.linear_topbar);
                topLinear.setVisibility(View.VISIBLE);

                // Shows the capture count or upload text with animated dots, based on phase. In
                // phase 0 or 3 it changes nothing but still reschedules itself.
                helpTextUpdater = new Runnable() {
                    @Override
                    public void run() {
                        String helpTextRenderer;

                        if (phase == 1) {
                            helpTextRenderer = takingPictureText + " " + String.valueOf(pictureIndex) + loadingDots;
                            statusText.setText(helpTextRenderer);
                        } else if (phase == 2) {
                            helpTextRenderer = uploadPictureText + " " + loadingDots;
                            statusText.setText(helpTextRenderer);
                        }
                        if (loadingDots.length() == 3)loadingDots = "";
                        loadingDots = loadingDots + ".";

                        //post run every after one second
                        long now = SystemClock.uptimeMillis();
                        // Schedules the next run on the next whole second of uptime. For example,
                        // at now = 12345, 12345 % 1000 = 345, so next = 13000.
                        long next = now + (1000 - now % 1000);
                        uiHandler.postAtTime(helpTextUpdater,next);
                    }
                };

                helpTimeText = (TextView) rootView.findViewById(R.id.tv_help_time);
                helpTimeText.setTypeface(null, Typeface.BOLD);

                // Counts down once per second. At zero it switches from countdown to alarm and
                // capture.
                countdownTicker = new Runnable() {
                    @Override
                    public void run() {
                        vibrator.vibrate(500);
                        countdownMillis = countdownMillis - 1000;
                        String recordTime = String.valueOf(countdownMillis / 1000);
                        helpTimeText.setText(recordTime);

                        // The zero branch does not reschedule, so the countdown ends here. The
                        // alarm starts before the camera runnable is posted.
                        if (countdownMillis == 0) {
                            countdownMillis = 4000;
                            uiHandler.removeCallbacks(countdownTicker);
                            timerBackground.setBackground(getResources().getDrawable(R.drawable.timer_0));
                            startAlarm();
                            // Dims the cancel button while capture runs, because the cancel
                            // handler refuses to act while the status shows capture or upload
                            // text.
                            cancelButton.setAlpha(0.5f);
                            openCameraAndCapture();
                        } else {
                            // Picks the timer drawable that matches the seconds left. The 0
                            // drawable is set in the zero branch above.
                            if (countdownMillis == 1000) {
                                timerBackground.setBackground(getResources().getDrawable(R.drawable.timer_1));
                            } else if (countdownMillis == 2000) {
                                timerBackground.setBackground(getResources().getDrawable(R.drawable.timer_2));
                            } else if (countdownMillis == 3000) {
                                timerBackground.setBackground(getResources().getDrawable(R.drawable.timer_3));
                            }
                            cancelButton.setAlpha(1f);
                            long now = SystemClock.uptimeMillis();
                            long next = now + (1000 - now % 1000);
                            uiHandler.postAtTime(countdownTicker, next);
                        }
                    }
                };
                // The player and vibrator are created only on this tap. Until then vibrator is
                // null and the cancel button does nothing.
                alarmPlayer = MediaPlayer.create(context, R.raw.alarm);
                vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(500);
                startCountdown();
            }
        });

        cancelButton = (Button) rootView.findViewById(R.id.btn_help_cancel);
        // Starts dimmed. countdownTicker raises it to full opacity once ticks begin.
        cancelButton.setAlpha(0.5f);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null vibrator means the timer has not been tapped yet, so the click is
                // ignored.
                if (vibrator != null) {
                    cancelButton.setEnabled(false);

                    // Non-empty status text other than the success text means capture or upload is
                    // in progress, so the click is refused and the button re-enabled. Empty or
                    // success text falls through to the dialog.
                    if (statusText.getText().length() > 0 && !statusText.getText().toString().equalsIgnoreCase(successText)) {
                        cancelButton.setEnabled(true);
                        return;
                    }

                    if (statusText.getText().toString().equalsIgnoreCase(successText)) {

                    }
                    // Stopping the ticks before the dialog opens freezes the countdown while the
                    // user decides. The dialog's negative button posts the ticker again.
                    uiHandler.removeCallbacks(countdownTicker);

                    //confirmation dialog
                    showConfirmDialog();
                }
            }
        });
    }

    /**
     * The null check lets this run more than once without harm. It runs after every shot, on
     * pause, on capture failure and when stopping the alarm.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Opens the camera and takes one JPEG. It is called once per picture, because jpegCallback
     * releases the camera after each shot.
     */
    private void openCameraAndCapture() {
        cameraOpener = new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("safe camera open", String.valueOf(pictureIndex));
                    phase = 1;
                    // Camera.open() without an id opens the first back-facing camera. This matches
                    // the back-camera orientation that jpegCallback uses for rotation.
                    camera = Camera.open();

                    if (alertType != alertTypeNone) {
                        boolean isCameraFlashAvailable = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
                        if (isCameraFlashAvailable) {
                            enableFlash();
                        }
                    }
                    // takePicture needs a running preview. A SurfaceTexture gives the preview a
                    // target without a visible view.
                    SurfaceTexture surfaceTexture = new SurfaceTexture(0);
                    camera.setPreviewTexture(surfaceTexture);
                    camera.startPreview();
                    camera.takePicture(null, null, jpegCallback);
                } catch (Exception e) {
                    Log.e(getString(R.string.app_name), "failed to open Camera");
                    e.printStackTrace();
                    releaseCamera();
                    phase = 0;
                    statusText.setText("");
                    cancelButton.setAlpha(1f);
                }
            }
        };
        uiHandler.post(cameraOpener);
    }

    /**
     * Called once, when the countdown reaches zero and before cameraOpener runs.
     */
    private void startAlarm() {
        vibrator.vibrate(500);
        alarmActive = false;

        // Starts the status loop. The phase is still 0 at this point, so the first pass only
        // advances the dots and schedules the next run.
        helpTextUpdater.run();

        // PanicAlertType is written by PanicButtonNewFragment: 0 sound only, 1 flash only, 2 sound
        // and flash, 3 off. Only 0 and 2 sound the alarm.
        if (alertType == 0 || alertType == 2) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Raises the music stream to its maximum. A flags value of 0 shows no volume UI.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

            alarmPlayer.start();
            alarmPlayer.setLooping(true);
        }
    }

    /**
     * Called only from the confirm dialog's positive button.
     */
    private void stopAlarm() {
        // Keeps the soft keyboard hidden on the window this fragment's activity owns.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        vibrator.cancel();
        if (alertType == 0 || alertType == 2) {
            if (alarmPlayer.isPlaying()) {
                alarmPlayer.setLooping(false);
                alarmPlayer.stop();
            }
        }
        uiHandler.removeCallbacks(helpTextUpdater);
        cameraHandler.removeCallbacks(showResultRunnable);

        //turn off flashlight
        if (alertType != alertTypeNone) {
            // flashEnabled is set only by enableFlash. releaseCamera does nothing if the camera
            // was already released after the last shot.
            if (flashEnabled) {
                releaseCamera();
            }
        }
    }

    /**
     * flashEnabled becomes true before the parameters are applied, so it stays true even when
     * setParameters throws and only the toast appears.
     */
    private void enableFlash() {
        try {
            flashEnabled = true;
            cameraParams = camera.getParameters();
            cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            camera.setParameters(cameraParams);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, getResources().getString(R.string.txt_exception_flashlight), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs from showResultRunnable once pictureIndex reaches 5. Each name is the current time to
     * the second, so pictures saved within the same second share a name.
     */
    private void saveCapturedPictures() {
        try {
            savedNames = "";
            SimpleDateFormat s;
            String name;
            for (int pictureNumber = 0; pictureNumber < capturedBitmaps.length; pictureNumber++) {
                currentBitmap = capturedBitmaps[pictureNumber];

                if (pictureNumber == 0) {
                    s = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                    name = s.format(new Date());
                } else if (pictureNumber == 1) {
                    s = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                    name = s.format(new Date());
                } else if (pictureNumber == 2) {
                    s = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                    name = s.format(new Date());
                } else {
                    s = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                    name = s.format(new Date());
                }

                Log.d("Robin", String.valueOf(pictureNumber)+ " > " + name);

                // Opens an app-private file with the picture's name. It is closed in the finally
                // block even when the gallery insert throws.
                FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);

                try {
                    Uri uri = insertBitmapToGallery(context,currentBitmap,name);
                    savedUris[pictureNumber] = uri;
                } finally {
                    out.close();
                }
            }

            // Phase 3 and the success text mark the run as finished. The cancel button then goes
            // straight to the dialog, and the dialog's negative button no longer resumes the
            // countdown.
            cancelButton.setAlpha(1f);
            phase= 3;
            statusText.setText(successText);

            for (int i = 0; i < savedUris.length; i++) {
                Log.d("Robin", savedUris[i].toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            phase = 0;
            pictureIndex = 1;
            cancelButton.setAlpha(1f);
            statusText.setText("");
        }

    }

    /**
     * Removes pending runnables so none of them touches views after destruction, then frees the
     * media player.
     */
    @Override
    public void onDestroy() {
        uiHandler.removeCallbacks(countdownTicker);
        uiHandler.removeCallbacks(helpTextUpdater);
        uiHandler.removeCallbacks(cameraOpener);
        cameraHandler.removeCallbacks(showResultRunnable);
        if (vibrator != null) vibrator.cancel();
        if (alarmPlayer != null) {
            alarmPlayer.release();
            alarmPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * Frees the camera whenever the fragment leaves the foreground, including in the middle of a
     * capture.
     */
    @Override
    public void onPause() {
        super.onPause();
        releaseCamera();
        Log.e("onPause", "enter");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("onResume", "enter");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // The fragment object is kept across configuration changes, so its fields persist while
        // initAll rebuilds views and listeners here.
        setRetainInstance(true);
        rootView = inflater.inflate(R.layout.fragment_panicbutton_test, container,
                false);

        initAll();

        loginPrefs = getActivity().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        password = loginPrefs.getString("password", "");
        settingPrefs = getActivity().getSharedPreferences("SettingPrefs", Context.MODE_PRIVATE);
        // Read after the views are built; it is only used once the countdown runs. The default 0
        // is sound only, as PanicButtonNewFragment writes it.
        alertType = settingPrefs.getInt("PanicAlertType", 0);

        // Hides the toolbar back button, so the cancel button is the only exit shown here.
        ImageButton toolbarBackBtn = (ImageButton) getActivity().findViewById(R.id.toolbar_back_btn);
        toolbarBackBtn.setVisibility(View.GONE);

        return rootView;
    }

    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
        }
    };

    Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
        }
    };

    /**
     * Called for each JPEG that openCameraAndCapture requests.
     */
    Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // A main-looper Handler makes showResultRunnable update views on the main thread.
            cameraHandler = new Handler(Looper.getMainLooper());
            jpegData = data;
            Bitmap capturedBitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);

            Camera.CameraInfo info = new Camera.CameraInfo();
            // For the back camera, info.orientation is the clockwise angle by which the image must
            // turn to display upright in the device's natural orientation.
            Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);

            capturedBitmap = rotateBitmap(capturedBitmap,info.orientation);
            // Capture indices 1 to 4 map to array slots 0 to 3.
            capturedBitmaps[pictureIndex-1] = capturedBitmap;
            // The camera is released before the next shot, because openCameraAndCapture opens a
            // fresh one each time.
            releaseCamera();

            cameraHandler.post(showResultRunnable);
        }
    };

    /**
     * Shows the newest picture and advances the index. For example, with pictureIndex 4, thumbnail
     * 4 is filled and the index becomes 5; the runnable then posts itself, and that run saves the
     * pictures.
     */
    private Runnable showResultRunnable = new Runnable() {
        @Override
        public void run() {
            if (pictureIndex == 5) {
                saveCapturedPictures();
                return;
            }

            Bitmap img = capturedBitmaps[pictureIndex - 1];

            if (pictureIndex == 1) thumbnailView1.setImageBitmap(img);
            else if(pictureIndex == 2) thumbnailView2.setImageBitmap(img);
            else if (pictureIndex == 3) thumbnailView3.setImageBitmap(img);
            else if (pictureIndex == 4) thumbnailView4.setImageBitmap(img);

            pictureIndex++;

            // After the fourth picture, the status switches to upload text and phase 2 before
            // saving.
            if (pictureIndex == 5) {
                loadingDots = "...";
                String startUploadtext = uploadPictureText + " " + loadingDots;
                statusText.setText(startUploadtext);
                phase = 2;
                cameraHandler = new Handler(Looper.getMainLooper());
                cameraHandler.post(showResultRunnable);
            } else {
                openCameraAndCapture();
            }
        }
    };

    /**
     * Runs the ticker at once so 3 shows immediately. Later ticks land on whole-second boundaries,
     * so the first gap is under one second.
     */
    public void startCountdown() {
        alarmActive = true;
        flashEnabled = false;
        Log.e("robin", String.valueOf(alertType));
        countdownTicker.run();
    }

    /**
     * Order matters here. initToolbar sets the context that initViews uses to load animations.
     */
    public void initAll(){
        initToolbar();
        initViews();
        loadStrings();
    }
}
