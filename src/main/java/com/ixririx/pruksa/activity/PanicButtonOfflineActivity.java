/*
 * Runs a panic screen that counts down from 3 and then raises an SOS by opening an SMS composer
 * addressed to the stored emergency contacts, with an optional siren and torch. onCreate reads the
 * SIM and network state, the resident name and the contact list, binds the views, and starts a
 * Handler-driven countdown. That countdown ticks once a second and calls triggerPanic when it runs
 * out. panicStatus is shared by the lifecycle methods, the confirm dialog and toggleAlarm. It
 * decides whether the countdown is paused or resumed, and whether the sound and flash toggles act
 * on the hardware at once. After showSosSent, the turn-off controls stop the vibration, siren and
 * camera and close the screen.
 */
package com.ixririx.pruksa.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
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
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PanicButtonOfflineActivity extends AppCompatActivity {

    /**
     * Values for panicStatus. It starts at stateIdle and becomes stateSent in showSosSent. Several
     * checks compare it with the literal 0, which equals stateIdle.
     */
    private final int stateIdle = 0;
    private final int stateSoundOn = 1;
    private final int stateFlashOn = 2;
    private final int stateTimer = 3;
    private final int stateSent = 4;

    /**
     * Inserted into the SOS text as [emergency_type]. It starts as GENERAL and is changed by
     * typeClickListener until triggerPanic disables the type buttons.
     */
    private String emergencyType = "GENERAL";

    public LinearLayout helpBackground;
    private TextView timerText;
    public LinearLayout timerBackground;
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;
    private Button cancelButton;
    private ImageButton turnOffButton;
    private AlertDialog alertDialog;

    private ImageButton flashToggle;
    private ImageButton soundToggle;
    private ImageButton generalButton;
    private ImageButton burglaryButton;
    private ImageButton ambulanceButton;
    private ImageButton fireButton;

    public FrameLayout helpLayout;
    private LinearLayout turnOffLayout;
    private LinearLayout titleLayout;
    private TextView alertStatusText;
    private TextView descriptionText;
    private LinearLayout descriptionLayout;
    private RelativeLayout cancelPanicLayout;
    private LinearLayout timerLayout;
    private LinearLayout statusLayout;

    Handler handler = new Handler();
    Runnable countdownRunnable = null;
    private int panicStatus = 0;
    /**
     * Seconds left on the timer. The runnable decrements before it displays, so from 3 it shows 2,
     * 1 and 0, and fires on the fourth tick, about four seconds after startCountdown.
     */
    private int countdown = 3;
    private boolean isReady;
    private boolean panicActive = false;
    private boolean paused = false;
    private boolean tickPending = false;
    /**
     * Set by the toggles. The siren and torch follow them immediately only once panicStatus leaves
     * 0; before that, triggerPanic applies them when it fires.
     */
    private boolean soundOn = false;
    private boolean flashEnabled = false;

    private Context appContext;
    private Vibrator vibrator;
    private MediaPlayer alarmPlayer;
    private Camera.Parameters cameraParameters;
    private Camera camera;
    /**
     * Becomes true once torch mode has been applied. Turning the flash off releases the camera
     * only while this is true.
     */
    private boolean flashActive;
    private String residentName = "";

    private boolean hasSim = false;
    /**
     * canSendSms and hasContacts must both be true for triggerPanic to open an SMS composer.
     */
    private boolean canSendSms = false;
    private boolean hasContacts = false;

    private AccountSettingManager settingManager;
    private String emergencyContactsJson;

    private String contactId;
    private String contactName;
    private String contactMobile;

    /**
     * Each map holds the id, name and mobile strings of one contact entry, in the order of the
     * stored JSON array.
     */
    private ArrayList<HashMap<String, Object>> contactList = new ArrayList<>();

    private SessionManager sessionManager;

    @Override
    public void onBackPressed() {
        Log.d("PanicButtonOfflineActivity", "Cannot be close because is panic button");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_panic_button_offline);
        CommonUtilities.setOrientationByScreenSize(this);
        // initState runs first because it resets the SIM, SMS and contact flags that initialize
        // then fills in.
        initState();
        initialize();
    }

    private void initState() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        isReady = true;
        flashActive = false;

        hasSim = false;
        canSendSms = false;
        hasContacts = false;
    }

    private void initialize() {
        // The order matters here. The contacts and name must be loaded before the panic can fire.
        // Views, and the vibrator bound in bindViews, must exist before the listeners and the
        // first tick use them. The countdown is started last.
        initAppContext();
        checkSimAndNetwork();
        loadResidentName();
        loadEmergencyContacts();
        bindViews();
        setClickListeners();
        createCountdownTask();
        startCountdown();
    }

    private void initAppContext() {
        appContext = getApplicationContext();
    }

    private void checkSimAndNetwork() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Any SIM state other than ABSENT counts as present, including unknown or locked states.
        if (tm.getSimState() != TelephonyManager.SIM_STATE_ABSENT) {
            hasSim = true;
        } else {
            hasSim = false;
        }

        // SMS is allowed only with a SIM and a non-empty network operator code. Without a SIM,
        // canSendSms keeps the false set by initState.
        if (hasSim == true) {
            if (tm.getNetworkOperator() != null && !tm.getNetworkOperator().isEmpty()) {
                canSendSms = true;
            } else {
                canSendSms = false;
            }
        }
    }

    private void loadEmergencyContacts() {
        contactList = new ArrayList<>();
        settingManager = new AccountSettingManager(getApplicationContext());
        emergencyContactsJson = settingManager.getAvailabilityMap().get("emergency_contact");
        // A null value, an empty string, or the text null in any letter case means there are no
        // contacts.
        if (emergencyContactsJson != null && !emergencyContactsJson.isEmpty() && !emergencyContactsJson.equalsIgnoreCase("null")) {
            hasContacts = true;
        } else {
            hasContacts = false;
        }

        if (hasContacts == true) {
            // The code expects a JSON array of objects with id, name and mobile keys. A missing
            // key or malformed JSON throws, is caught, and leaves only the entries parsed before
            // it. hasContacts stays true in that case and for an empty array, so triggerPanic also
            // checks the list size.
            try {
                JSONArray contactsArr = new JSONArray(emergencyContactsJson);
                for (int i = 0; i < contactsArr.length(); i++) {
                    JSONObject obj = contactsArr.getJSONObject(i);

                    contactId = obj.getString("id");
                    contactName = obj.getString("name");
                    contactMobile = obj.getString("mobile");

                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("id", contactId);
                    map.put("name", contactName);
                    map.put("mobile", contactMobile);
                    contactList.add(map);
                }
                Log.d("PanicButtonOfflineActivity", "Emergency contact list [" + contactList.size() + "]: " + contactList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void loadResidentName() {
        sessionManager = new SessionManager(getApplicationContext());
        // The username from the session's user details fills [resident_name] in the SOS text.
        residentName = sessionManager.getUserDetails().get("username");
    }

    private void createCountdownTask() {
        // Each tick posts itself again one second later until the count runs out. onPause, the
        // dialog and triggerPanic stop the chain with removeCallbacks.
        countdownRunnable = new Runnable() {
            @Override
            public void run() {
                tickPending = false;
                // Every tick vibrates for 500 ms, so vibrator must already be bound when the first
                // post arrives.
                vibrator.vibrate(500);
                countdown--;
                if (countdown >= 0) {
                    timerText.setText(String.valueOf(countdown));
                    // Loads a drawable by name at run time, such as timer_2 for a count of 2. If
                    // no resource has that name, getIdentifier returns 0 and the timer background
                    // is cleared.
                    int countdownDrawableID = getResources().getIdentifier("timer_" + countdown, "drawable", getPackageName());
                    timerBackground.setBackgroundResource(countdownDrawableID);
                }
                // After the 0 frame, the next tick reaches -1. The count is reset to 3 for any
                // later run, and the panic fires instead of another post.
                if (countdown == -1) {
                    countdown = 3;
                    handler.removeCallbacks(countdownRunnable);
                    triggerPanic();
                } else {
                    handler.postDelayed(countdownRunnable, 1000);
                }
            }
        };
    }

    private void bindViews() {
        View isolatedHelpLayoutLayout = findViewById(R.id.layout_help);
        helpLayout = (FrameLayout) findViewById(R.id.layout_help);
        // An alpha of 128 out of 255 draws the help layout background at about half opacity.
        isolatedHelpLayoutLayout.getBackground().setAlpha(128);
        helpBackground = (LinearLayout) findViewById(R.id.v_help_bg);

        titleLayout = (LinearLayout) findViewById(R.id.ll_title);
        descriptionLayout = (LinearLayout) findViewById(R.id.ll_description);
        statusLayout = (LinearLayout) findViewById(R.id.ll_status);

        alertStatusText = (TextView) findViewById(R.id.tv_alert_status);
        descriptionText = (TextView) findViewById(R.id.tv_description);
        cancelPanicLayout = (RelativeLayout) findViewById(R.id.rl_cancel_panic);
        generalButton = (ImageButton) findViewById(R.id.img_panic_general);
        burglaryButton = (ImageButton) findViewById(R.id.img_panic_burglary);
        ambulanceButton = (ImageButton) findViewById(R.id.img_panic_ambulance);
        fireButton = (ImageButton) findViewById(R.id.img_panic_fire);
        timerLayout = (LinearLayout) findViewById(R.id.ll_timer);
        turnOffLayout = (LinearLayout) findViewById(R.id.ll_turn_off);

        fadeInAnimation = AnimationUtils.loadAnimation(appContext, R.anim.fadein);
        fadeOutAnimation = AnimationUtils.loadAnimation(appContext, R.anim.fadeout);

        timerBackground = (LinearLayout) findViewById(R.id.v_timer_bg);

        // The timer shows during the countdown. showSosSent later swaps it for the turn-off
        // layout.
        timerLayout.setVisibility(View.VISIBLE);
        turnOffLayout.setVisibility(View.GONE);
        timerText = (TextView) findViewById(R.id.tv_help_time);
        timerText.setTypeface(null, Typeface.BOLD);

        flashToggle = (ImageButton) findViewById(R.id.ib_toggle_flash);
        soundToggle = (ImageButton) findViewById(R.id.ib_toggle_sound);
        // This must run after both toggles are bound. Because panicStatus is still 0, it only sets
        // the off icons and clears both flags, without touching the siren or camera.
        toggleAlarm("Init");
        cancelButton = (Button) findViewById(R.id.btn_help_cancel);
        turnOffButton = (ImageButton) findViewById(R.id.ib_turn_off);

        vibrator = (Vibrator) appContext.getSystemService(VIBRATOR_SERVICE);
    }

    private void setClickListeners() {
        flashToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Devices without a camera flash keep flashEnabled unchanged and only get a toast.
                if (appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                    toggleAlarm("Flash");
                } else {
                    Toast.makeText(PanicButtonOfflineActivity.this, getResources().getString(R.string.txt_device_not_equipped_camera_flash),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        soundToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleAlarm("Sound");
            }
        });

        generalButton.setOnClickListener(typeClickListener);
        burglaryButton.setOnClickListener(typeClickListener);
        ambulanceButton.setOnClickListener(typeClickListener);
        fireButton.setOnClickListener(typeClickListener);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTurnOffDialog();
            }
        });
        turnOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes without confirmation. This button lives in turnOffLayout, which becomes
                // visible only in showSosSent.
                stopAlarm();
                finish();
            }
        });
    }

    /**
     * Shared by the four type buttons. It marks the tapped button as selected, resets the other
     * three to normal, and records the matching type string. Ids it does not list are ignored.
     */
    private View.OnClickListener typeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.img_panic_general:
                    generalButton.setBackgroundResource(R.drawable.icn_panic_general_selected);
                    burglaryButton.setBackgroundResource(R.drawable.icn_panic_burglary_normal);
                    ambulanceButton.setBackgroundResource(R.drawable.icn_panic_ambulance_normal);
                    fireButton.setBackgroundResource(R.drawable.icn_panic_fire_normal);

                    emergencyType = "GENERAL";
                    break;
                case R.id.img_panic_burglary:
                    generalButton.setBackgroundResource(R.drawable.icn_panic_general_normal);
                    burglaryButton.setBackgroundResource(R.drawable.icn_panic_burglary_selected);
                    ambulanceButton.setBackgroundResource(R.drawable.icn_panic_ambulance_normal);
                    fireButton.setBackgroundResource(R.drawable.icn_panic_fire_normal);

                    emergencyType = "BURGLARY";
                    break;
                case R.id.img_panic_ambulance:
                    generalButton.setBackgroundResource(R.drawable.icn_panic_general_normal);
                    burglaryButton.setBackgroundResource(R.drawable.icn_panic_burglary_normal);
                    ambulanceButton.setBackgroundResource(R.drawable.icn_panic_ambulance_selected);
                    fireButton.setBackgroundResource(R.drawable.icn_panic_fire_normal);
                    emergencyType = "AMBULANCE";
                    break;
                case R.id.img_panic_fire:
                    generalButton.setBackgroundResource(R.drawable.icn_panic_general_normal);
                    burglaryButton.setBackgroundResource(R.drawable.icn_panic_burglary_normal);
                    ambulanceButton.setBackgroundResource(R.drawable.icn_panic_ambulance_normal);
                    fireButton.setBackgroundResource(R.drawable.icn_panic_fire_selected);
                    emergencyType = "FIRE";
                    break;
            }
        }
    };

    /**
     * Resumes the countdown from its current value rather than from 3, because the count is not
     * reset while the dialog is open.
     */
    private void cancelConfirm() {
        if (panicStatus == stateIdle) {
            handler.postDelayed(countdownRunnable, 1000);
        }
        alertDialog.dismiss();
    }

    private void showTurnOffDialog() {
        Log.d("PanicButtonOfflineActivity", "status index: " + panicStatus);
        // While idle, the countdown is paused for as long as the dialog is open.
        if (panicStatus == stateIdle) {
            handler.removeCallbacks(countdownRunnable);
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogLayout = inflater.inflate(R.layout.dialog_common_confirm, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setView(dialogLayout);
        // A non-cancelable dialog ignores back presses and outside touches, so the user must pick
        // one of the two buttons.
        dialog.setCancelable(false);

        ImageView icon = (ImageView) dialogLayout.findViewById(R.id.img_icon);
        TextView description = (TextView) dialogLayout.findViewById(R.id.tv_confirm_desc);
        Button confirm = (Button) dialogLayout.findViewById(R.id.btn_positive);
        Button cancel = (Button) dialogLayout.findViewById(R.id.btn_negative);

        // On Lollipop and later, the dialog root and buttons get custom drawables. Older versions
        // keep the layout's own backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LinearLayout layRoot = (LinearLayout) dialogLayout.findViewById(R.id.ll_root);
            layRoot.setBackgroundResource(R.drawable.common_dialog);
            confirm.setBackgroundResource(R.drawable.common_dialog_button_right);
            cancel.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        icon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_alert));
        // The wording depends on the state: idle only turns off the panic, while any other state
        // also cancels the SOS.
        description.setText(getString(panicStatus == stateIdle ? R.string.proceed_turning_off_panic : R.string.proceed_turning_off_panic_and_cancel_sos));

        // Kept in a field so that onResume can tell whether the dialog is showing and avoid
        // restarting the countdown under it.
        alertDialog = dialog.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (panicStatus == stateIdle) {
                    handler.removeCallbacks(countdownRunnable);
                }
                // Resets the count, stops the siren, vibration and camera, then closes the screen.
                countdown = 3;
                stopAlarm();
                alertDialog.dismiss();
                finish();
                panicStatus = 0;
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelConfirm();
            }
        });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                cancelConfirm();
            }
        });
    }

    private void triggerPanic() {
        // Switches the screen to its sending state and locks the emergency type by disabling the
        // four type buttons.
        alertStatusText.setText(getResources().getString(R.string.txt_sending_sms));
        cancelPanicLayout.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);

        vibrator.vibrate(500);
        isReady = false;
        panicActive = true;
        tickPending = true;
        generalButton.setEnabled(false);
        burglaryButton.setEnabled(false);
        ambulanceButton.setEnabled(false);
        fireButton.setEnabled(false);
        try {
            // The camera is opened even when the flash is off. If opening fails, the exception is
            // caught and camera stays null; setFlashlight tries to open it again when needed.
            camera = Camera.open();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // Applies the choices made on the toggles during the countdown, because toggleAlarm does
        // not touch the hardware while panicStatus is 0.
        if (flashEnabled) {
            setFlashlight("on");
        }
        if (soundOn) {
            setSiren("on");
        }

        // With contacts flagged but an empty list, no composer opens, yet the sent screen still
        // follows after the one-second timer.
        if (canSendSms && hasContacts) {
            if (contactList.size() > 0) {
                if (contactList.size() == 1) {
                    // With one contact, the template's placeholders are filled with that contact's
                    // name, the resident name, the type and the current date and time.
                    String message = getResources().getString(R.string.txt_panic_sos_sms_message)
                            .replace("[emergency_contact_recipient]", contactList.get(0).get("name").toString())
                            .replace("[resident_name]", residentName)
                            .replace("[emergency_type]", emergencyType)
                            .replace("[date, time]", CommonUtilities.getCurrentDateTime());

                    try {
                        // ACTION_SENDTO with an smsto URI opens a messaging app through a chooser,
                        // with the text prefilled from the sms_body extra. The message is not sent
                        // by this code.
                        Uri uri = Uri.parse("smsto:" + contactList.get(0).get("mobile").toString());
                        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
                        smsIntent.putExtra("sms_body", message);
                        startActivity(Intent.createChooser(smsIntent, getResources().getString(R.string.txt_action_no_app)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    String mobileStr = "";
                    // Joins all the numbers with semicolons and no trailing separator. For
                    // example, three contacts 0811, 0822 and 0833 give 0811;0822;0833.
                    for (int i = 0; i < contactList.size(); i++) {
                        mobileStr = mobileStr + (String) contactList.get(i).get("mobile");
                        if ((contactList.size() - 1) != i) {
                            mobileStr = mobileStr + ";";
                        }
                    }

                    // With several recipients, the name placeholder gets the generic txt_all
                    // string instead of one contact's name.
                    String messageAll = getResources().getString(R.string.txt_panic_sos_sms_message)
                            .replace("[emergency_contact_recipient]", getResources().getString(R.string.txt_all))
                            .replace("[resident_name]", residentName)
                            .replace("[emergency_type]", emergencyType)
                            .replace("[date, time]", CommonUtilities.getCurrentDateTime());

                    try {
                        Log.d("PanicButtonOfflineActivity", "mobile string: " + mobileStr);
                        Uri uri = Uri.parse("smsto:" + mobileStr);
                        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
                        smsIntent.putExtra("sms_body", messageAll);
                        startActivity(Intent.createChooser(smsIntent, getResources().getString(R.string.txt_action_no_app)));
                    } catch (Exception e) {
                        Log.d("PanicButtonOfflineActivity", "error: " + e.getMessage());
                    }
                }
            }

            // Waits about one second, giving the chooser time to appear, before switching to the
            // sent screen.
            new CountDownTimer(1000, 500) {
                @Override
                public void onTick(long l) {

                }

                @Override
                public void onFinish() {
                    showSosSent();
                }
            }.start();
        } else {
            // Without SMS ability or contacts, no composer opens and the sent screen is shown at
            // once.
            showSosSent();
        }
    }

    /**
     * Cancels the vibration, stops the siren and torch if they were chosen, then releases the
     * camera in every case. That covers a camera opened by triggerPanic even when the flash was
     * never chosen.
     */
    private void stopAlarm() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        vibrator.cancel();
        if (soundOn) {
            setSiren("off");
        }
        if (flashEnabled) {
            setFlashlight("off");
        }
        releaseCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        Log.e("PanicButtonOfflineActivity", "onPause: " + paused);

        // Only the idle countdown is paused. After the SOS is sent there is no countdown left to
        // stop.
        if (paused == true && panicStatus == 0) {
            handler.removeCallbacks(countdownRunnable);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("PanicButtonOfflineActivity", "onResume: " + paused);
        // The countdown restarts one second after returning, and only if it was idle and the
        // confirm dialog is not open. Otherwise cancelConfirm resumes it when the dialog closes.
        if (paused == true) {
            paused = false;
            if (panicStatus == 0 && (alertDialog == null || !alertDialog.isShowing())) {
                handler.postDelayed(countdownRunnable, 1000);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("PanicButtonOfflineActivity", "ondestroy");
    }

    private void showSosSent() {
        // From here on, toggleAlarm drives the siren and torch directly, and the dialog uses the
        // cancel-SOS wording.
        panicStatus = stateSent;

        turnOffLayout.setVisibility(View.VISIBLE);
        titleLayout.setVisibility(View.INVISIBLE);
        timerLayout.setVisibility(View.GONE);
        descriptionText.setText(getResources().getString(R.string.txt_sos_sent_through_sms));
        alertStatusText.setText(getResources().getString(R.string.turn_off_panic));
    }

    private void startCountdown() {
        handler.postDelayed(countdownRunnable, 1000);
    }

    private void toggleAlarm(String type) {
        Log.d("PanicButtonOfflineActivity", "togglealarm type: " + type);
        // Flash and Sound flip their own flag, while Init forces both off. Any other value leaves
        // the flags as they are and only re-applies them below.
        switch (type) {
            case "Flash":
                if (flashEnabled) {
                    flashEnabled = false;
                } else {
                    flashEnabled = true;
                }
                break;
            case "Sound":
                if (!soundOn) {
                    soundOn = true;
                } else {
                    soundOn = false;
                }
                break;
            case "Init":
                flashEnabled = false;
                soundOn = false;
                break;
        }

        //SOUND
        if (!soundOn) {
            soundToggle.setBackgroundResource(R.drawable.sound_off);
            // Turn off the alarm
            if (panicStatus != 0) {
                // Both outputs are re-applied on every call. So when sound is off, toggling the
                // flash after the panic still calls setSiren off, which creates a player through
                // its probe and then releases it.
                setSiren("off");
            }
        } else {
            soundToggle.setBackgroundResource(R.drawable.sound_on);
            // Turn on the alarm
            if (panicStatus != 0) {
                setSiren("on");
            }
        }

        //FLASH
        if (flashEnabled) {
            flashToggle.setBackgroundResource(R.drawable.flash_on);

            // Before the panic, the flag only changes the icon. triggerPanic reads it later.
            if (panicStatus != 0) {
                setFlashlight("on");
            }
        } else {
            flashToggle.setBackgroundResource(R.drawable.flash_off);

            if (panicStatus != 0) {
                setFlashlight("off");
            }
        }
    }

    private void releaseCamera() {
        // Setting camera to null after release lets setFlashlight reopen the camera on a later
        // call.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void setSiren(String setAlarm) {
        try {
            // isPlaying acts as a probe. A NullPointerException on the first call, when there is
            // no player yet, or an IllegalStateException on a released player, leads to a fresh
            // player built from the raw alarm resource.
            alarmPlayer.isPlaying();
        } catch (NullPointerException | IllegalStateException e) {
            alarmPlayer = MediaPlayer.create(appContext, R.raw.alarm);
        }

        if (setAlarm.equals("on")) {
            AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
            // Raises the music stream to its maximum before playing. A flags value of 0 changes
            // the volume without showing the system volume UI.
            audioManager.setStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                    0
            );
            alarmPlayer.start();
            alarmPlayer.setLooping(true);
        } else if (setAlarm.equals("off")) {
            // A player that is not playing is released as it is; a playing one is stopped and
            // released, so the next call recreates it through the probe above.
            if (alarmPlayer.isPlaying()) {
                alarmPlayer.setLooping(false);
                alarmPlayer.stop();
                alarmPlayer.reset();
                alarmPlayer.release();
            } else {
                alarmPlayer.release();
            }
        }
    }

    /**
     * Turning on reopens the camera if it was released; any failure is caught and reported with
     * a toast. Turning off releases the whole camera, and only if torch mode was set at least
     * once.
     */
    private void setFlashlight(String setFlash) {
        Log.d("PanicButtonOfflineActivity", "alarmflash: " + setFlash);
        if (setFlash.equals("on")) {
            try {
                // A camera released by an earlier off call, or not opened in triggerPanic, is
                // opened again here before torch mode is set.
                if (camera == null) {
                    camera = Camera.open();
                }
                // Both branches set torch mode the same way. The first one also records that the
                // torch has been applied, which later enables the release on turning off.
                if (!flashActive) {
                    flashActive = true;
                    cameraParameters = camera.getParameters();
                    cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(cameraParameters);
                } else {
                    cameraParameters = camera.getParameters();
                    cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(cameraParameters);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(appContext, getResources().getString(R.string.txt_exception_flashlight),
                        Toast.LENGTH_SHORT).show();
            }
        } else if (setFlash.equals("off")) {

            if (flashActive) {
                releaseCamera();
            }
        }
    }
}
