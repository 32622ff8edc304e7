/*
 * Drives a single unlock attempt for a nearby boom gate over Bluetooth LE, asked for by a spoken
 * reply, a watch reply or a button. Once text-to-speech is ready it speaks a prompt and starts
 * speech recognition a second later. A confirming word or the unlock button seeds encryptUtils
 * with the device MAC, registers gattReceiver and binds BLELiftService, then connects. On service
 * discovery it writes one encrypted command to a matching characteristic and reads the
 * writeSucceeded flag one second later. The gattReceiverRegistered and serviceBound flags let
 * several teardown paths each unregister and unbind at most once. The destroyed flag stops timer
 * callbacks after onDestroy.
 */
package com.ixririx.pruksa.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.RemoteInput;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixririx.pruksa.BLE_lift.BLELiftService;
import com.ixririx.pruksa.BLE_lift.BleEncryptUtils;
import com.ixririx.pruksa.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BoomGateNearbyActivity extends AppCompatActivity implements TextToSpeech.OnInitListener
{

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;
    /**
     * Tag for the speech recognizer launch, checked in onActivityResult so other results are
     * ignored.
     */
    private final int requestCode = 100;
    private Button backButton,unlockButton;
    private ImageButton navigateBackButton;
    private ImageView micImage;
    private EditText speechInput;
    private TextToSpeech tts;
    private TextView deviceNameView;
    /**
     * One-second delay between the spoken prompt and launching the recognizer, created in onInit
     * and cancelled by the unlock button and onDestroy.
     */
    private CountDownTimer promptTimer = null;

    private BleEncryptUtils encryptUtils;
    /**
     * Sets writeSucceeded when the service reports a finished write, registered for the whole
     * activity lifetime in onCreate.
     */
    public WriteSuccessBroadcastReceiver writeStatusReceiver = new WriteSuccessBroadcastReceiver();
    WatchNotificationBroadcast watchNotificationReceiver = new WatchNotificationBroadcast();

    private String deviceAddress;
    private String deviceName;
    private AlertDialog alertDialog;
    /**
     * promptTimerRunning is true while the prompt timer ticks, destroyed is set first in
     * onDestroy, unlockRequested blocks later recognizer launches, and writeSucceeded is read one
     * second after the command is written.
     */
    private boolean promptTimerRunning = false , destroyed = false , unlockRequested = false , writeSucceeded = false;
    private List<BluetoothGattCharacteristic> gattCharacteristics;
    /**
     * Characteristic found on service discovery that receives the encrypted command; cleared at
     * the start of each attempt.
     */
    private BluetoothGattCharacteristic writeCharacteristic = null;
    private BLELiftService liftService;
    private CountDownTimer connectTimer = null;
    /**
     * connectTimerTicked is true from the connect timer's ticks until its onFinish, which is how
     * gattReceiver tells a disconnect during the five-second wait apart from one outside it.
     */
    private boolean connectTimerTicked = false, gattConnected = false, gattReceiverRegistered = false, serviceBound = false;


    /**
     * Builds a non-cancelable dialog for status "UNLOCKING" (progress text with a cancel button)
     * or "UNLOCK_FAIL" (alert with OK), comparing without regard to case. Any other status keeps
     * the layout's defaults. The dialog is kept in alertDialog so later steps can dismiss it.
     */
    private  void  showStatusDialog(final String status)
    {
        final View promptView = LayoutInflater.from(this).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptView);
        alertDialogBuilder.setCancelable(false);
        final LinearLayout layout =(LinearLayout) promptView.findViewById(R.id.layout_root);
        ImageView icon = (ImageView)promptView.findViewById(R.id.img_icon);
        Button ok = (Button)promptView.findViewById(R.id.btn_ok);
        TextView text = (TextView)promptView.findViewById(R.id.tv_msg);

        // The rounded backgrounds are applied only on API 21 and above; older versions keep the
        // layout's own backgrounds.
        if( Build.VERSION.SDK_INT >= 21)
        {
            layout.setBackgroundResource(R.drawable.common_dialog);
            ok.setBackgroundResource(R.drawable.common_dialog_button);
        }
        try
        {
            if(status.equalsIgnoreCase("UNLOCKING"))
            {
                icon.setImageResource(R.drawable.icn_more_door_access);
                text.setText(getResources().getString(R.string.txt_unlocking_gate));
                ok.setText(getResources().getString(R.string.txt_action_cancel));
            }
            else if(status.equalsIgnoreCase("UNLOCK_FAIL"))
            {
                icon.setImageResource(R.drawable.icon_alert);
                text.setText(getResources().getString(R.string.txt_connection_failed_please_try_again));
                ok.setText(getResources().getString(R.string.txt_action_ok).toUpperCase());
            }
        }
        catch(Exception e)
        {
            Log.e("BoomGateNearbyActivity","" + e.getMessage());
        }

        alertDialog = alertDialogBuilder.create();
        // A transparent window background lets the layout's own rounded background show instead of
        // the default dialog frame.
        alertDialog.getWindow().setBackgroundDrawable (new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();


        ok.setOnClickListener (new View.OnClickListener()
        {
            public void onClick (View v)
            {
                alertDialog.dismiss();

                // Cancelling while unlocking tears the attempt down in order: disconnect GATT,
                // unregister the receiver, unbind the service, then stop the connect timer so its
                // onFinish cannot later show UNLOCK_FAIL.
                if(status.equalsIgnoreCase("UNLOCKING"))
                {
                    if(gattConnected || gattReceiverRegistered || serviceBound)
                    {
                        if(gattConnected) liftService.disconnect();

                        if(gattReceiverRegistered)
                        {
                            Log.d("BoomGateNearbyActivity", "unregister gatt");
                            unregisterReceiver(gattReceiver);
                            gattReceiverRegistered = false;
                        }

                        if(serviceBound)
                        {
                            Log.d("BoomGateNearbyActivity", "unbind service");
                            unbindService(serviceConnection);
                            serviceBound = false;
                        }

                        if(connectTimer != null) connectTimer.cancel();
                    }

                    // Also stops a connect timer that is still ticking when none of the connection
                    // flags is set.
                    if(connectTimerTicked)
                        if(connectTimer != null) connectTimer.cancel();
                }
            }
        });
    }
    private void speak(String text)
    {
        // QUEUE_FLUSH drops any speech still queued or playing, so a failure message interrupts
        // the prompt instead of waiting behind it.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
    }
    /**
     * Shown when Bluetooth is off or the service fails to initialize. The "try again" button only
     * dismisses it; the user starts a new attempt with the unlock button or a spoken confirmation.
     */
    private void showBluetoothErrorDialog()
    {
        final View promptView = LayoutInflater.from(this).inflate(R.layout.dialog_common2, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptView);
        alertDialogBuilder.setCancelable(false);
        final LinearLayout layout =(LinearLayout) promptView.findViewById(R.id.layout_root);
        ImageView icon = (ImageView)promptView.findViewById(R.id.img_icon);
        Button ok = (Button)promptView.findViewById(R.id.btn_ok);
        TextView title = (TextView)promptView.findViewById(R.id.tv_title);
        TextView content = (TextView)promptView.findViewById(R.id.tv_msg);

        ok.setAllCaps(false);

        if( Build.VERSION.SDK_INT >= 21)
        {
            layout.setBackgroundResource(R.drawable.common_dialog);
            ok.setBackgroundResource(R.drawable.common_dialog_button);
        }
        try
        {

            icon.setImageResource(R.drawable.icn_error);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setText(getResources().getString(R.string.txt_connection_failed));
            content.setText(getResources().getString(R.string.txt_make_sure_bt_on));
            ok.setText(getResources().getString(R.string.txt_try_again));
        }
        catch(Exception e)
        {
            Log.e("BoomGateNearbyActivity","" + e.getMessage());

        }

        alertDialog = alertDialogBuilder.create();
        alertDialog.getWindow().setBackgroundDrawable (new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();


        ok.setOnClickListener (new View.OnClickListener()
        {
            public void onClick (View v)
            {
                alertDialog.dismiss();
            }
        });
    }
    /**
     * Has three outcomes: no adapter shows a toast and stops, an enabled adapter starts the
     * connection, and a disabled adapter shows the Bluetooth error dialog without trying to turn
     * it on.
     */
    private  void initBluetooth()
    {
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null)
        {
            Toast.makeText(this, getResources().getString(R.string.txt_no_support_bluetooth), Toast.LENGTH_SHORT).show();
        }
        else if(bluetoothAdapter.isEnabled())
        {
            startConnection();
        }
        else
        {
            showBluetoothErrorDialog();
            Log.d("BoomGateNearbyActivity", "initialized but failed2 ");
        }
    }
    private void processSpeechResult()
    {
        // The whole utterance is lower-cased and compared for exact equality with each lower-cased
        // string resource, so a reply with extra words around a confirm word matches neither list
        // and is ignored.
        String inputText = speechInput.getText().toString().toLowerCase();
        String txtAtionYes = getResources().getString(R.string.txt_action_yes).toLowerCase();
        String txtActionOk = getResources().getString(R.string.txt_action_ok).toLowerCase();
        String txtSure = getResources().getString(R.string.txt_sure).toLowerCase();
        String txtAlright = getResources().getString(R.string.txt_alright).toLowerCase();
        String txtUnlock = getResources().getString(R.string.txt_unlock).toLowerCase();
        String txtOpen = getResources().getString(R.string.txt_open).toLowerCase();

        String txtAtionNo = getResources().getString(R.string.txt_action_no).toLowerCase();
        String txtActionCancel = getResources().getString(R.string.txt_action_cancel).toLowerCase();
        String txtClose = getResources().getString(R.string.txt_close).toLowerCase();
        String txtQuit = getResources().getString(R.string.txt_quit).toLowerCase();

        // Empty input and words in neither list do nothing, and the screen stays open for the mic
        // button.
        if ( ! inputText.isEmpty() )
        {
            if(inputText.equals(txtAtionYes) || inputText.equals(txtActionOk) || inputText.equals(txtSure) || inputText.equals(txtAlright)  || inputText.equals(txtUnlock) || inputText.equals(txtOpen))
            {
                // The MAC is upper-cased before seeding the encryption, exactly as the unlock
                // button does, so both paths seed encryptUtils with the same text.
                String addressUpper=deviceAddress.toUpperCase();
                encryptUtils.initWithMac(addressUpper);
                initBluetooth();
            }
            else if(inputText.equals(txtAtionNo) || inputText.equals(txtActionCancel) || inputText.equals(txtQuit) || inputText.equals(txtClose))
            {
                // A refusal closes the screen through finish() directly, so unlike onBackPressed
                // it leaves CommonUtilities.boomGateNearbyShown unchanged.
                finish();
            }
        }
    }
    private void bindViews()
    {
        micImage = (ImageView) findViewById(R.id.iv_mic);
        deviceNameView = (TextView) findViewById(R.id.tv_device_name);
        navigateBackButton = (ImageButton) findViewById(R.id.img_navigate_back);
        speechInput = (EditText) findViewById(R.id.edt_speak_input);
        backButton = (Button) findViewById(R.id.btn_back);
        unlockButton = (Button) findViewById(R.id.btn_unlock);

        // The mic stays disabled until onInit has spoken the prompt successfully.
        micImage.setEnabled(false);

        // The device name label is shown only when the "device_name" extra is present and
        // non-empty.
        if(!TextUtils.isEmpty(deviceName))
        {
            deviceNameView.setText(deviceName);
            deviceNameView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Launches the system speech recognizer for free-form speech in the default locale; its answer
     * arrives in onActivityResult under requestCode.
     */
    private void startVoiceRecognition()
    {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getResources().getString(R.string.txt_say_something));
        // Passes 10,000,000 ms as the recognizer's minimum input length hint.
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 10000000);

        try
        {
            // The prompt timer or mic may fire after the screen closed or after the unlock button
            // was pressed; this guard keeps the recognizer from opening over either.
            if(!destroyed && !unlockRequested)
                startActivityForResult(intent, requestCode);
        }
        catch (ActivityNotFoundException e)
        {
            // Devices without a speech recognition activity get a toast instead of a crash.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.txt_speech_input_not_supported), Toast.LENGTH_SHORT).show();
        }
    }

    private void setListeners()
    {
        micImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startVoiceRecognition();
            }
        });
        navigateBackButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
        unlockButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Set before anything else so a prompt timer finishing during this click cannot
                // still open the recognizer.
                unlockRequested = true;

                // Cancels the pending automatic recognizer launch only while the prompt timer is
                // still counting.
                if(promptTimerRunning)
                    if(promptTimer != null) promptTimer.cancel();

                String addressUpper=deviceAddress.toUpperCase();
                encryptUtils.initWithMac(addressUpper);
                initBluetooth();
            }
        });
    }

    /**
     * Starts one connection attempt: dismisses any dialog, shows UNLOCKING and resets the
     * per-attempt state so a retry starts clean. Binding is asynchronous; the attempt continues in
     * serviceConnection.onServiceConnected.
     */
    private void startConnection()
    {
        if(alertDialog != null && alertDialog.isShowing()) alertDialog.dismiss();
        showStatusDialog("UNLOCKING");

        connectTimer = null;
        // Chained assignment clears all four flags to false in one statement.
        gattConnected = connectTimerTicked = serviceBound = gattReceiverRegistered = false;
        writeCharacteristic = null;
        gattCharacteristics = null;

        Log.d("BoomGateNearbyActivity", "trying to connect");

        if(!gattReceiverRegistered)
        {
            Log.d("BoomGateNearbyActivity", "register gatt");
            // The GATT receiver is registered before binding so that broadcasts sent once the
            // service connects are not missed.
            CommonUtilities.registerAppReceiver(this, gattReceiver, createGattIntentFilter());
            gattReceiverRegistered = true;
        }

        if(!serviceBound)
        {
            Log.d("BoomGateNearbyActivity", "bind service");
            Intent gattServiceIntent = new Intent(this, BLELiftService.class);
            bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    /**
     * Lists the four GATT actions the service broadcasts. ACTION_DATA_AVAILABLE is registered but
     * has no branch in gattReceiver, so it is ignored.
     */
    private static IntentFilter createGattIntentFilter()
    {
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_DATA_AVAILABLE");

        return intentFilter;
    }

    /**
     * Writes the command built from "1" and closes the UNLOCKING dialog. One second later a timer
     * reads writeSucceeded, which WriteSuccessBroadcastReceiver sets when the service broadcasts
     * "Write Success". On success it releases the receiver and service and closes the screen;
     * otherwise it shows UNLOCK_FAIL.
     */
    private void writeInitialSeed()
    {
        liftService.writeCharacteristic(writeCharacteristic, encryptUtils.buildEncryptedCommand("1"));

        Log.d("BoomGateNearbyActivity", "initialized & seed generated & written: ");

        if(alertDialog != null && alertDialog.isShowing()) alertDialog.dismiss();

        new CountDownTimer(1000, 500)
        {
            @Override
            public void onTick(long l) {}

            @Override
            public void onFinish()
            {
                // onDestroy has already unregistered and unbound, so a timer that finishes after
                // the screen closed does nothing.
                if(destroyed) return;

                if(writeSucceeded) // unlock success...
                {
                    if(gattReceiverRegistered)
                    {
                        Log.d("BoomGateNearbyActivity", "unregister gatt");
                        unregisterReceiver(gattReceiver);
                        gattReceiverRegistered = false;
                    }

                    if(serviceBound)
                    {
                        Log.d("BoomGateNearbyActivity", "unbind service");
                        unbindService(serviceConnection);
                        serviceBound = false;
                    }

                    finish();
                }
                else
                {
                    showStatusDialog("UNLOCK_FAIL");
                }
            }
        }.start();
    }

    /**
     * Receives the service binding started in startConnection and arms the five-second connect
     * timer. Discovery or an early disconnect in gattReceiver cancels it. If it runs out, the
     * attempt counts as failed.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // The binder is cast to BLELiftService.LocalBinder, so this connection expects the
            // local service in this app's process.
            liftService = ((BLELiftService.LocalBinder) service).getService();

            // If the service cannot initialize, the attempt ends here with the error dialog, and
            // no connect timer is started.
            if (!liftService.initialize())
            {
                if(alertDialog != null && alertDialog.isShowing()) alertDialog.dismiss();
                CommonUtilities.dismissProgressDialog();
                showBluetoothErrorDialog();
                Log.d("BoomGateNearbyActivity", "initialized but failed1 ");
                return;
            }

            // Without an "address" extra no connect call is made, and the connect timer below then
            // reports failure after five seconds.
            if(deviceAddress != null)
                liftService.connect(deviceAddress);

            // 5000 ms total with 500 ms ticks; each tick sets connectTimerTicked, which stays true
            // until onFinish clears it.
            connectTimer = new CountDownTimer(5000, 500)
            {
                @Override
                public void onTick(long l)
                {
                    connectTimerTicked = true;
                }

                @Override
                public void onFinish()
                {
                    // The activity may have been destroyed during the five seconds; its receiver
                    // and binding are already released.
                    if(destroyed) return;

                    connectTimerTicked = false;

                    // The UNLOCKING dialog and any shared progress dialog are closed before the
                    // failure dialog, so only one dialog is showing.
                    if(alertDialog != null && alertDialog.isShowing()) alertDialog.dismiss();
                    CommonUtilities.dismissProgressDialog();
                    showStatusDialog("UNLOCK_FAIL");
                    speak(getResources().getString(R.string.txt_connection_failed_please_try_again));

                    if(gattReceiverRegistered)
                    {
                        Log.d("BoomGateNearbyActivity", "unregister gatt");
                        unregisterReceiver(gattReceiver);
                        gattReceiverRegistered = false;
                    }

                    if(serviceBound)
                    {
                        Log.d("BoomGateNearbyActivity", "unbind service");
                        unbindService(serviceConnection);
                        serviceBound = false;
                    }
                }
            }.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            liftService = null;
        }
    };

    /**
     * Handles GATT broadcasts from BLELiftService and moves the attempt from connection to the
     * write. CONNECTED only records the state. SERVICES_DISCOVERED looks for the target service
     * and characteristic and starts the write.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED"))
            {
                Log.d("BoomGateNearbyActivity", "connected");
                gattConnected = true;
            }
            else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED"))
            {
                // A disconnect while the connect timer is running releases the receiver and
                // service but leaves the timer running, so its onFinish still shows UNLOCK_FAIL
                // and speaks the message.
                if(connectTimerTicked)
                {
                    if(liftService != null)
                    {
                        Log.d("BoomGateNearbyActivity", "disconnected");

                        if(gattReceiverRegistered)
                        {
                            Log.d("BoomGateNearbyActivity", "unregister gatt");
                            unregisterReceiver(gattReceiver);
                            gattReceiverRegistered = false;
                        }

                        if (serviceBound)
                        {
                            Log.d("BoomGateNearbyActivity", "unbind service");
                            unbindService(serviceConnection);
                            serviceBound = false;
                        }
                    }
                }
                else
                {
                    // A disconnect outside the timer window stops any timer and clears the
                    // connected flag.
                    if(connectTimer != null) connectTimer.cancel();
                    gattConnected = false;
                }
            }
            else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED"))
            {
                // Discovery means the connection worked, so the timeout is cancelled before the
                // services are searched.
                if(connectTimerTicked)
                    if(connectTimer != null) connectTimer.cancel();

                for (BluetoothGattService gattService : liftService.getServices())
                {
                    // UUID.toString() gives lower-case hex, so the lower-case literals compare
                    // equal to the device's UUIDs.
                    if (gattService.getUuid().toString().equals("ad11cf40-063f-11e5-be3e-0002a5d5c51b"))
                    {
                        gattCharacteristics = gattService.getCharacteristics();

                        for (BluetoothGattCharacteristic characteristic : gattCharacteristics)
                        {
                            if (characteristic.getUuid().toString().equals("bf3fbd80-063f-11e5-9e69-0002a5d5c503"))
                            {
                                Log.d("BoomGateNearbyActivity", "gatt discovered");
                                writeCharacteristic = characteristic;

                                // Only the first matching characteristic is written to. If the
                                // service lacks it, nothing is written, and because the timer is
                                // already cancelled the UNLOCKING dialog stays until the user
                                // cancels.
                                writeInitialSeed();
                                break;
                            }
                        }

                        // Stops after the first matching service, whether or not the
                        // characteristic was found in it.
                        break;
                    }
                }
            }
        }
    };

    /**
     * Sets writeSucceeded only when the WRITE_STATUS broadcast carries exactly "Write Success".
     * Any other text leaves the flag as it was.
     */
    public class WriteSuccessBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.ixririx.pruksa.WRITE_STATUS".equals(action))
            {
                String writeText = intent.getStringExtra("com.ixririx.pruksa.WRITE_TEXT");
                if(writeText.equals("Write Success"))
                {
                    writeSucceeded = true;
                }
            }
        }

    }

    /**
     * Takes a voice reply sent back from a watch notification and handles it like a phone
     * recognizer result, by filling speechInput and calling processSpeechResult.
     */
    public class WatchNotificationBroadcast extends BroadcastReceiver
    {
        String replyText;

        @Override
        public void onReceive( Context context, Intent intent)
        {
            if("com.pruksa.REPLY_ACTION".equals(intent.getAction()))
            {
                // String.valueOf turns a missing reply into the text "null", which is then matched
                // like any other word.
                replyText = String.valueOf(RemoteInput.getResultsFromIntent(intent).getCharSequence("extra_voice_reply"));
                Log.d("BoomGateNearbyActivity" , "receiveResultInput: " + replyText);

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Removes the prompt notification, whose id is one less than
                // ResidenceHomeActivityBM.notificationId.
                notificationManager.cancel(ResidenceHomeActivityBM.notificationId - 1);

                speechInput.setText(replyText);
                processSpeechResult();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestcode, int resultcode, Intent data)
    {
        super.onActivityResult(requestcode, resultcode, data);

        // Only a successful result for this screen's recognizer request with data is used; a
        // cancelled recognizer leaves the screen waiting.
        if (requestcode == requestCode && resultcode == RESULT_OK && null != data)
        {
            ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Only the first (best) recognition candidate is checked; the others are ignored.
            speechInput.setText(result.get(0));
            processSpeechResult();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Clears the shared shown flag before closing; super is not called, so closing goes
        // through finish() alone.
        CommonUtilities.boomGateNearbyShown = false;
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The target MAC and label come from the launching intent; a missing address skips the
        // connect call in onServiceConnected.
        deviceAddress = getIntent().getStringExtra("address");
        deviceName = getIntent().getStringExtra("device_name");
        Log.d("BoomGateNearbyActivity", "target address: " + deviceAddress + ", device name: " + deviceName);

        setContentView(R.layout.activity_boom_gate_nearby);
        CommonUtilities.setOrientationByScreenSize(this);

        // Passing this as the listener makes onInit the point where the prompt is spoken and the
        // mic enabled.
        tts = new TextToSpeech(this, this);
        encryptUtils = new BleEncryptUtils();

        bindViews();
        setListeners();

        // Both of these receivers live for the whole activity and are unregistered in onDestroy,
        // unlike gattReceiver, which exists only for one attempt.
        IntentFilter intentFilter = new IntentFilter("com.ixririx.pruksa.WRITE_STATUS");
        CommonUtilities.registerAppReceiver(this, writeStatusReceiver, intentFilter);

        IntentFilter wearfilter = new IntentFilter("com.pruksa.REPLY_ACTION");
        CommonUtilities.registerAppReceiver(this, watchNotificationReceiver, wearfilter);
    }

    @Override
    public void onDestroy()
    {
        Log.d("BoomGateNearbyActivity", "DESTROY");

        CommonUtilities.boomGateNearbyShown = false;
        // Set before any cleanup so pending timers and the recognizer launch see the screen as
        // closed.
        destroyed = true;

        if(promptTimerRunning)
            if(promptTimer != null) promptTimer.cancel();

        // Broadcasts the start-scan action as the screen closes.
        Intent scanIntent = new Intent("com.ixririx.pruksa.boomgate.start_scan");
        sendBroadcast(scanIntent);

        // Only unregisters and unbinds what the flags show is still held, since a success, cancel,
        // disconnect or timeout may have released them already.
        if(gattReceiverRegistered)
        {
            Log.d("BoomGateNearbyActivity", "unregister gatt");
            unregisterReceiver(gattReceiver);
            gattReceiverRegistered = false;
        }

        if(serviceBound)
        {
            Log.d("BoomGateNearbyActivity", "unbind service");
            unbindService(serviceConnection);
            serviceBound = false;
        }

        tts.shutdown();

        unregisterReceiver(writeStatusReceiver);
        unregisterReceiver(watchNotificationReceiver);
        super.onDestroy();
    }

    /*
    * TTS initialization
    * */
    @Override
    public void onInit(int status)
    {
        // On success the voice is set to US English at pitch 0.8 and normal rate. If that language
        // is unavailable, no prompt is spoken, no recognizer is scheduled and the mic stays
        // disabled.
        if (status == TextToSpeech.SUCCESS)
        {
            int result = tts.setLanguage(Locale.US);
            tts.setPitch(0.8f);
            tts.setSpeechRate(1.0f);

            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED)
                Log.e("TTS", "This Language is not supported");
            else
            {
                // Waits one second (500 ms ticks) before opening the recognizer. When
                // ResidenceHomeActivityBM.wearConnected is true it skips the recognizer, and the
                // reply is expected from WatchNotificationBroadcast.
                promptTimer = new CountDownTimer(1000, 500)
                {
                    @Override
                    public void onTick(long l)
                    {
                        promptTimerRunning = true;

                    }

                    @Override
                    public void onFinish()
                    {
                        promptTimerRunning = false;

                        if(!ResidenceHomeActivityBM.wearConnected)
                            startVoiceRecognition();

                    }
                }.start();

                // Speaks the prompt right after the timer starts, so the recognizer opens about
                // one second after the prompt begins; the mic button becomes usable at the same
                // time.
                speak(getResources().getString(R.string.txt_boom_gate_unlock));
                micImage.setEnabled(true);
            }
        }
        else
            Log.e("TTS", "Initilization Failed!");
    }
}
