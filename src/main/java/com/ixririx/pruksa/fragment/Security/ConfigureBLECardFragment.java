/*
 * Connects to a Bluetooth LE lift controller whose name and address arrive in the fragment
 * arguments, finds one fixed GATT characteristic on it, then loads block, level and board data
 * from the web service so the user can assign a level to one of four card buttons. Control runs
 * from onCreateView through checkBluetooth and bindBleService to serviceConnection, which connects
 * and opens a five-second window. When gattReceiver sees the services discovered and finds the
 * characteristic, it calls fetchConfigData, whose ConfigBleCardTask fills blockList and reveals
 * the buttons. Each button opens showConfigDialog, which writes commands through liftService. The
 * receiverRegistered and serviceBound flags keep registering and unregistering, and binding and
 * unbinding, paired across the timeout, disconnect and lifecycle paths.
 */
package com.ixririx.pruksa.fragment.Security;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.BLE_lift.BLELiftService;
import com.ixririx.pruksa.BLE_lift.BLELiftUtils;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.SearchableSpinner.SearchableSpinner;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigureBLECardFragment extends Fragment {

    private ImageButton navigateBackButton;
    private TextView hostNameView;
    private RelativeLayout configurationButtonsLayout;
    private RelativeLayout button1Layout;
    private RelativeLayout button2Layout;
    private RelativeLayout button3Layout;
    private RelativeLayout button4Layout;
    private RelativeLayout connectionFailLayout;
    private Button retryButton;
    /**
     * Static, so it is shared by the configuration dialog and the connection-failed dialog; each
     * teardown path dismisses whichever of them it currently refers to.
     */
    static AlertDialog dialog;

    private SessionManager sessionManager;
    private AccountSettingManager accountSettingManager;
    /**
     * Sent as sAction by ConfigBleCardTask to select the server operation.
     */
    private String actionName = "configBleCard";
    private String token = "";
    private String companyId = "";
    private String userType = "";
    private String userId = "";
    private String fragmentFrom = "";
    private String deviceName = "";
    private String deviceAddress = "";
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Scratch values written by ConfigBleCardTask while it parses each JSON element; they hold
     * only the last parsed item and are not read elsewhere.
     */
    private String blockId, blockName, level, levelId, levelNo, board, channel, startId, endId;
    /**
     * The request and response fields are written in doInBackground and read in onPostExecute,
     * which AsyncTask runs on the main thread after the background work.
     */
    RequestParams requestParams = new RequestParams();
    HashMap<String, Object> responseMap;
    Boolean success;
    String errorMessage;
    JSONArray dataArray;

    /**
     * Each entry has "blockId" and "block", and a "levelList" only when the server sent levels;
     * each level map has "levelId", "levelNo" and an optional "boardList" of "channel", "startId"
     * and "endId" maps.
     */
    private ArrayList<HashMap<String, Object>> blockList = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> levelList = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> boardList = new ArrayList<>();
    /**
     * Index 0 holds the clear-level placeholder, so spinner position p names the block at
     * blockList index p - 1.
     */
    private ArrayList<String> blockNames = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> levelMaps = new ArrayList<>();
    /**
     * One flattened entry per level that has boards, rebuilt each time a block is picked; the
     * level spinner positions index straight into it.
     */
    private ArrayList<HashMap<String, String>> levelItems = new ArrayList<>();
    /**
     * The value "0" marks the clear action in the positive button handler; any other value is a
     * level number to assign.
     */
    String selectedLevelNo = "";
    private String selectedBlock = "";
    String selectedChannel = "";
    String selectedStartId = "";
    String selectedEndId = "";
    /**
     * Set only when the lift characteristic is found; the positive button writes nothing while it
     * is null.
     */
    private List<BluetoothGattCharacteristic> characteristics;
    BluetoothGattCharacteristic selectedCharacteristic = null;

    /**
     * The connect-window timer, kept so the services-discovered and disconnect branches can cancel
     * it.
     */
    private CountDownTimer countDownTimer = null;
    /**
     * True between the timer's first tick and onFinish, letting the disconnect branch tell a drop
     * inside the connect window from a later one.
     */
    private boolean timerRunning = false;
    private boolean gattConnected = false;
    private boolean receiverRegistered = false;
    private boolean serviceBound = false;

    /**
     * Set from the binder in onServiceConnected and cleared on disconnect or in onStop; the dialog
     * handlers check it before writing.
     */
    BLELiftService liftService;

    @Override
    public void onDestroy() {
        Log.d("ConfigureBLECardFragment", "DESTROY");
        super.onDestroy();

        // The flag guards the call because unregisterReceiver throws IllegalArgumentException for
        // a receiver that is not registered, which happens after the timeout or disconnect paths
        // have already removed it.
        if (receiverRegistered) {
            getActivity().unregisterReceiver(gattReceiver);
            receiverRegistered = false;
        }
        // Drops the static reference only when the dialog is not showing, so a showing one is left
        // alone.
        if (dialog != null && !dialog.isShowing()) {
            dialog = null;
        }
    }

    @Override
    public void onStop() {
        Log.d("ConfigureBLECardFragment", "STOP");
        super.onStop();

        // Unbinds before closing so the flag stays accurate, then closes the service's connection
        // and clears the reference, which stops any pending delayed write in showConfigDialog.
        if (liftService != null) {
            if (serviceBound) {
                getActivity().unbindService(serviceConnection);
                serviceBound = false;
            }

            liftService.close();
            liftService = null;
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        //change ui
        configurationButtonsLayout.setVisibility(View.GONE);
        connectionFailLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Puts the clear-level string at position 0 ahead of the block names, then hides that row in
     * the dropdown so it can be reached only as the default selection. Example: blocks A and B
     * give names [clear, A, B], a dropdown showing A and B, and position 0 as the starting
     * selection, which the block listener treats as clear.
     */
    private void populateBlockSpinner(SearchableSpinner spinner) {
        blockNames = new ArrayList<>();
        blockNames.add(getResources().getString(R.string.txt_clear_level));

        for (int i = 0; i < blockList.size(); i++) {
            String block = (String) blockList.get(i).get("block");
            blockNames.add(block);
        }

        ArrayAdapter<String> blockAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change,
                blockNames) {
            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View mView;
                // A zero-height, gone TextView occupies row 0 so the placeholder takes no space in
                // the list.
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    mView = tv;
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                } else {
                    // Passing null instead of convertView stops the recycled zero-height row view
                    // from being reused for a real row.
                    mView = super.getDropDownView(position, null, parent);
                }
                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };

        spinner.setEnabled(true);
        blockAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(blockAdapter);

        //set title
        spinner.setTitle(getResources().getString(R.string.txt_block));
        //SET DEFAULT INDEX
        spinner.setSelection(0);
    }

    private void bindViews(View rootView) {
        navigateBackButton = rootView.findViewById(R.id.img_navigate_back);
        hostNameView = rootView.findViewById(R.id.tv_host_name);
        configurationButtonsLayout = rootView.findViewById(R.id.rl_configuration_button);
        button1Layout = rootView.findViewById(R.id.rl_button1);
        button2Layout = rootView.findViewById(R.id.rl_button2);
        button3Layout = rootView.findViewById(R.id.rl_button3);
        button4Layout = rootView.findViewById(R.id.rl_button4);
        connectionFailLayout = rootView.findViewById(R.id.rl_connection_fail);
        retryButton = rootView.findViewById(R.id.btn_retry);

        // Falls back to the unknown-device string when no name was passed; otherwise the name and
        // address are joined with a space.
        String deviceTitle = getResources().getString(R.string.txt_unknown_device);
        if(!(null == deviceName || deviceName.isEmpty())) {
            deviceTitle = deviceName + " " + deviceAddress;
        }
        hostNameView.setText(deviceTitle);
    }

    /**
     * First looks up the levels of the block named in selectedBlock, then flattens every level
     * that has a board list into levelItems, keeping only the first board's channel and ID range.
     * Example: a block with level "3" whose first board is channel "2", IDs "100" to "199", and a
     * level "4" without boards yields one item {levelNo 3, channel 2, startId 100, endId 199}. The
     * block listener resets levelMaps and levelItems before calling this, so items are not
     * appended twice.
     */
    private void populateLevelSpinner(SearchableSpinner spinner) {
        for (int i = 0; i < blockList.size(); i++) {
            HashMap<String, Object> blockMap = blockList.get(i);
            String block = (String) blockMap.get("block");
            if(block.equals(selectedBlock)) {
                levelMaps = (ArrayList<HashMap<String, Object>>) blockMap.get("levelList");
                // A block parsed without a "level" array has no levelList entry, so it gets an
                // empty list and the spinner ends up with no rows.
                if (levelMaps == null) {
                    levelMaps = new ArrayList<>();
                }
                break;
            }
        }

        for(int i=0; i<levelMaps.size(); i++) {
            HashMap<String, Object> levelMap = levelMaps.get(i);
            String levelId = (String)levelMap.get("levelId");
            String levelNo = (String)levelMap.get("levelNo");
            ArrayList<HashMap<String, Object>> boardMaps = (ArrayList<HashMap<String, Object>>)levelMap.get("boardList");
            // Levels without a board list are skipped, because the commands need a channel and an
            // ID range.
            if(boardMaps != null) {
                HashMap<String, Object> boardMap = boardMaps.get(0);
                String channel = (String)boardMap.get("channel");
                String startId = (String)boardMap.get("startId");
                String endId = (String)boardMap.get("endId");

                HashMap<String, String> levelItem = new HashMap<>();
                levelItem.put("levelId", levelId);
                levelItem.put("levelNo", levelNo);
                levelItem.put("channel", channel);
                levelItem.put("startId", startId);
                levelItem.put("endId", endId);

                levelItems.add(levelItem);
            }
        }

        //add level names
        List<String> strings = new ArrayList<>();
        for(int i=0; i<levelItems.size(); i++) {
            HashMap<String, String> levelItem = levelItems.get(i);
            String levelNo = levelItem.get("levelNo");
            strings.add(levelNo);
        }

        ArrayAdapter<String> levelAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change,
                strings) {
            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View mView;
                // As in the block adapter, row 0 gets a hidden zero-height view, while
                // setSelection(0) below still makes it the default.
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

        spinner.setEnabled(true);
        levelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(levelAdapter);

        //set title
        spinner.setTitle(getResources().getString(R.string.txt_level));
        //SET DEFAULT INDEX
        spinner.setSelection(0);
    }

    /**
     * The button code is "01" to "04". Both spinners start disabled and are enabled only once an
     * adapter is set. The block choice decides the action: position 0 means clear and enables OK
     * at once, while a real block dims OK to 0.7 until a level is chosen. The level listener
     * copies that level's number, channel and ID range into the selected fields, which the
     * positive handler reads.
     */
    private void showConfigDialog(final String buttonCode) {
        View mView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_ble_card_configuration, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(mView);
        builder.setCancelable(false);

        LinearLayout layout = mView.findViewById(R.id.layout_root);
        TextView buttonNoView = mView.findViewById(R.id.tv_button);
        SearchableSpinner blockSpinner = mView.findViewById(R.id.spin_block);
        SearchableSpinner levelSpinner = mView.findViewById(R.id.spin_level);
        Button positiveButton = mView.findViewById(R.id.btn_positive);
        Button negativeButton = mView.findViewById(R.id.btn_negative);

        blockSpinner.setEnabled(false);
        levelSpinner.setEnabled(false);

        blockSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Resets the level data and spinner on every block change, so a level from the
                // previous block can never be sent.
                levelMaps = new ArrayList<>();
                levelItems = new ArrayList<>();
                levelSpinner.setAdapter(null);
                levelSpinner.setEnabled(false);

                if(position == 0) {
                    selectedLevelNo = "0";
                    selectedBlock = "";
                    selectedChannel = "";
                    selectedStartId = "";
                    selectedEndId = "";
                    positiveButton.setEnabled(true);
                    positiveButton.setAlpha((float) 1.0);
                } else {
                    selectedBlock = blockNames.get(position);
                    positiveButton.setEnabled(false);
                    positiveButton.setAlpha((float) 0.7);
                    populateLevelSpinner(levelSpinner);
                }
                Log.d("ConfigureBLECardFragment", "Selected block: " + selectedBlock);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        levelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                //get data
                selectedLevelNo = levelItems.get(position).get("levelNo");
                selectedChannel = levelItems.get(position).get("channel");
                selectedStartId = levelItems.get(position).get("startId");
                selectedEndId = levelItems.get(position).get("endId");

                positiveButton.setEnabled(true);
                positiveButton.setAlpha((float) 1.0);

                Log.d("ConfigureBLECardFragment", "Selected level: " + selectedLevelNo + "\nSelected channel: " + selectedChannel
                        + "\nSelected startId: " + selectedStartId + "\nSelected endId: " + selectedEndId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //change dialog theme for API >= 21
        if (Build.VERSION.SDK_INT >= 21) {
            layout.setBackgroundResource(R.drawable.common_dialog);
            positiveButton.setBackgroundResource(R.drawable.common_dialog_button_right);
            negativeButton.setBackgroundResource(R.drawable.common_dialog_button_left);

        }

        try {
            //set texts and size
            buttonNoView.setText(buttonCode.replace("0", ""));
            populateBlockSpinner(blockSpinner);

        } catch (Exception e) {
            Log.e("ConfigureBLECardFragment", "" + e.getMessage());
        }

        //show dialog
        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a bound service or a discovered characteristic the click does nothing
                // and the dialog stays open.
                if(liftService != null && selectedCharacteristic != null) {

                    if(selectedLevelNo.equals("0")) {
                        // Clearing sends one command for the button and replaces "[button]" in the
                        // confirmation text with the button number.
                        liftService.writeCharacteristic(selectedCharacteristic, BLELiftUtils.buildD102Command(buttonCode));

                        String msg = getResources().getString(R.string.txt_button_cleared);
                        msg = msg.replace("[button]", buttonCode.replace("0", ""));

                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();

                        dialog.dismiss();

                    } else {
                        // Adding a level takes two writes: the floor command with the level's
                        // channel now, and the random-ID command with its ID range one second
                        // later through a one-tick timer.
                        liftService.writeCharacteristic(selectedCharacteristic, BLELiftUtils.buildFloorCommand(buttonCode, selectedChannel));

                        new CountDownTimer(1000, 1000) {
                            @Override
                            public void onTick(long l) {

                            }

                            @Override
                            public void onFinish() {
                                // By the time the timer fires, the fragment may be detached or
                                // onStop may have cleared the service; getResources would throw
                                // IllegalStateException when detached, so the write and the toast
                                // are both skipped.
                                if (liftService == null || !isAdded()) {
                                    return;
                                }
                                liftService.writeCharacteristic(selectedCharacteristic, BLELiftUtils.buildRandomIdCommand(buttonCode, selectedStartId, selectedEndId));

                                String msg = getResources().getString(R.string.txt_level_added);
                                msg = msg.replace("[level]", selectedLevelNo);
                                msg = msg.replace("[button]", buttonCode.replace("0", ""));

                                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();

                                dialog.dismiss();
                            }
                        }.start();
                    }
                }
            }
        });

        //set click listeners
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the selections so the next dialog does not start from this one's values;
                // note it leaves selectedLevelNo empty rather than "0".
                selectedBlock = "";
                selectedLevelNo = "";
                selectedChannel = "";
                selectedStartId = "";
                selectedEndId = "";

                dialog.dismiss();
            }
        });
    }

    /**
     * Reuses the static dialog field, replacing the reference to any earlier dialog. OK only
     * dismisses it; reconnecting is left to the retry button.
     */
    private void showConnectionFailedDialog() {
        View mView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common2, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(mView);
        builder.setCancelable(false);

        LinearLayout layout = mView.findViewById(R.id.layout_root);
        ImageView iconView = mView.findViewById(R.id.img_icon);
        Button okButton = mView.findViewById(R.id.btn_ok);
        TextView titleView = mView.findViewById(R.id.tv_title);
        TextView messageView = mView.findViewById(R.id.tv_msg);

        //set textAllCaps to false
        okButton.setAllCaps(false);

        //change dialog theme for API >= 21
        if (Build.VERSION.SDK_INT >= 21) {
            layout.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            //set texts and size
            iconView.setImageResource(R.drawable.icn_error);

            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setText(getResources().getString(R.string.txt_connection_failed));

            messageView.setText(getResources().getString(R.string.txt_make_sure_bt_on));

            okButton.setText(getResources().getString(R.string.txt_try_again));

        } catch (Exception e) {
            Log.e("ConfigureBLECardFragment", "" + e.getMessage());
        }

        //show dialog
        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();

        //set click listeners
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Has three outcomes: without an adapter it only shows a toast and leaves the layout
     * unchanged, with Bluetooth on it starts the service binding, and with Bluetooth off it shows
     * the failure dialog and layout.
     */
    private void checkBluetooth() {
        bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_support_bluetooth), Toast.LENGTH_SHORT).show();

        } else if(bluetoothAdapter.isEnabled()){
            //bluetooth is enabled, proceed
            bindBleService();

        } else {
            showConnectionFailedDialog();

            //change ui
            configurationButtonsLayout.setVisibility(View.GONE);
            connectionFailLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs only after the characteristic is found. blockList is emptied before each request so a
     * repeated call does not append the same blocks twice. With no network the retry button is
     * hidden as well, while an unreachable host only shows the message and leaves the layout as it
     * is.
     */
    private void fetchConfigData() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                //...Start Communication with server
                blockList = new ArrayList<>();
                new ConfigBleCardTask(actionName, token).execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String errorMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String errorMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);

            //change ui
            configurationButtonsLayout.setVisibility(View.GONE);
            connectionFailLayout.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.GONE);
        }
    }

    /**
     * These four actions must match the strings the service broadcasts; gattReceiver compares
     * against the same literals.
     */
    private static IntentFilter createGattIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    private void setClickListeners() {
        navigateBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves by popping the back stack and hides the action bar again.
                getActivity().getSupportFragmentManager().popBackStack();
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }
        });

        button1Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each of the four layouts opens the dialog with its own two-digit code.
                showConfigDialog("01");
            }
        });

        button2Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfigDialog("02");
            }
        });

        button3Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfigDialog("03");
            }
        });

        button4Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfigDialog("04");
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry restarts the whole path from the Bluetooth check, including a new binding
                // and a new connect window.
                checkBluetooth();
            }
        });
    }

    /**
     * Clears all connection state first, so both the receiver registration and the service bind
     * below run on every call, including retries. The receiver is registered before binding so it
     * is in place for the broadcasts that follow the connect call in onServiceConnected.
     */
    private void bindBleService() {
        CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));

        countDownTimer = null;
        gattConnected = false;
        timerRunning = false;
        serviceBound = false;
        receiverRegistered = false;
        selectedCharacteristic = null;
        characteristics = null;

        Log.d("ConfigureBLECardFragment", "trying to connect");

        if (!receiverRegistered) {
            Log.d("ConfigureBLECardFragment", "register gatt");
            CommonUtilities.registerAppReceiver(getActivity(), gattReceiver, createGattIntentFilter());
            receiverRegistered = true;
        }

        if (!serviceBound) {
            Log.d("ConfigureBLECardFragment", "bind service");
            Intent gattServiceIntent = new Intent(getActivity(), BLELiftService.class);
            // BIND_AUTO_CREATE creates the service if needed; the flag is set at once, although
            // the service reference only arrives later in onServiceConnected.
            getActivity().bindService(gattServiceIntent, serviceConnection, getActivity().BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    /**
     * The cast to LocalBinder works only because the service runs in this process. If initialize
     * fails, the failure dialog appears; otherwise the connect window starts.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // This is called when the connection with the service has been
            // established; the service object is taken from its local binder.
            liftService = ((BLELiftService.LocalBinder) service).getService();

            // Show the connection failed dialog if the service cannot be initialized.
            if (!liftService.initialize()) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                CommonUtilities.dismissProgressDialog();
                showConnectionFailedDialog();
                return;
            }
            //connect
            liftService.connect(deviceAddress);
            // This is a five-second connect window. Finding the lift characteristic
            // cancels it, and otherwise onFinish tears down the receiver and the binding and shows
            // the failure layout.
            countDownTimer = new CountDownTimer(5000, 1000) {

                @Override
                public void onTick(long arg0) {
                    // CountDownTimer calls onTick right after start and then about once a second,
                    // so the flag becomes true as the window opens.
                    timerRunning = true;
                }

                // The timeout path dismisses dialogs, shows the failure layout and releases the
                // receiver and binding; liftService itself is not closed here.
                public void onFinish() {
                    timerRunning = false;
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    CommonUtilities.dismissProgressDialog();

                    //change ui
                    configurationButtonsLayout.setVisibility(View.GONE);
                    connectionFailLayout.setVisibility(View.VISIBLE);

                    // The flags may already be false if the disconnect branch unregistered and
                    // unbound during the window.
                    if (receiverRegistered) {
                        Log.d("ConfigureBLECardFragment", "unregister gatt");
                        getActivity().unregisterReceiver(gattReceiver);
                        receiverRegistered = false;
                    }
                    if (serviceBound) {
                        Log.d("ConfigureBLECardFragment", "unbind service");
                        getActivity().unbindService(serviceConnection);
                        serviceBound = false;
                    }
                }
            }.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            liftService = null;
        }
    };

    /**
     * Handles the service's broadcasts. "Connected" only records the flag. "Disconnected" shows
     * the failure layout and, inside the connect window, also releases the receiver and binding
     * while the timer keeps running, so onFinish finds the flags already cleared; outside the
     * window it cancels the timer. "Services discovered" scans for the fixed service UUID and then
     * the characteristic UUID.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED")) {
                Log.d("ConfigureBLECardFragment", "connected");
                gattConnected = true;

            } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED")) {

                // Within the window the teardown happens here; after it, the timer is cancelled
                // only as a precaution, since it has already finished or been cancelled by
                // discovery.
                if (timerRunning) {
                    if (liftService != null) {
                        Log.d("ConfigureBLECardFragment", "disconnected");
                        if (receiverRegistered) {
                            Log.d("ConfigureBLECardFragment", "unregister gatt");
                            getActivity().unregisterReceiver(gattReceiver);
                            receiverRegistered = false;
                        }
                        if (serviceBound) {
                            Log.d("ConfigureBLECardFragment", "unbind service");
                            getActivity().unbindService(serviceConnection);
                            serviceBound = false;
                        }
                    }
                } else {
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                    gattConnected = false;
                }

                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                //change ui
                configurationButtonsLayout.setVisibility(View.GONE);
                connectionFailLayout.setVisibility(View.VISIBLE);

            } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED")) {
                // Look up the lift service and its characteristic.

                for(BluetoothGattService service : liftService.getServices()) {
                    // Only the first matching service is checked; the outer break ends the scan
                    // whether or not the characteristic was found in it.
                    if(service.getUuid().toString().equals("0000fee9-0000-1000-8000-00805f9b34fb")) {
                        characteristics = service.getCharacteristics();

                        for(BluetoothGattCharacteristic characteristic : characteristics) {
                            if(characteristic.getUuid().toString().equals("d44bc439-abfd-45a2-b575-925416129600")) {

                                Log.d("ConfigureBLECardFragment", "gatt discovered");
                                // Cancelling here stops onFinish from tearing down the connection
                                // that just succeeded.
                                countDownTimer.cancel();
                                selectedCharacteristic = characteristic;
                                CommonUtilities.dismissProgressDialog();
                                //call api
                                fetchConfigData();

                                break;
                            }
                        }
                        break;
                    }
                }
            }
        }
    };

    /**
     * Starts the Bluetooth check as soon as the view exists; it relies on onCreate having already
     * read the device name and address, which the fragment lifecycle guarantees.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_configure_ble_card, container, false);
        ((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar().hide();

        bindViews(view);

        setClickListeners();

        //check bluetooth
        checkBluetooth();

        return view;
    }

    /**
     * Reads the token used by the web request, the company, the user type and the user ID from the
     * session. "RESIDENTOWNER" is mapped to "RESIDENT". The arguments supply the name shown in the
     * header and the address passed to connect.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        if (userType.equalsIgnoreCase("RESIDENTOWNER")) {
            userType = "RESIDENT";
        }
        Log.d("ConfigureBLECardFragment", "Usertype: " + userType);
        userId = user.get("userid");

        Bundle args = getArguments();
        if (args != null) {
            fragmentFrom = args.getString("FRAGMENT_FROM");
            deviceName = args.getString("device_name");
            deviceAddress = args.getString("device_address");

        }
        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());

    }

    /**
     * doInBackground posts sAction and sToken and turns the JSON "data" array into blockList.
     * Example:
     * [{"blockId":"5","block":"A","level":[{"levelId":"9","levelNo":"3","board":[{"channel":"2","startId":"100","endId":"199"}]}]}]
     * gives one block map for A with a levelList holding level 3, whose boardList has channel 2
     * and IDs 100 to 199. onPostExecute then picks the layout.
     */
    private class ConfigBleCardTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action;
        private final String token;

        ConfigBleCardTask(String action, String token) {
            this.action = action;
            this.token = token;
        }

        @Override
        protected Void doInBackground(Void... params) {
            //prepare params
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);

            //send request
            responseMap = webService.sendRequest(requestParams);

            //parse result
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            errorMessage = responseMap.get("error").toString();
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (success) {
                try {
                    dataArray = new JSONArray(responseMap.get("data").toString());

                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject dataObj = dataArray.getJSONObject(i);
                        blockId = dataObj.getString("blockId");
                        blockName = dataObj.getString("block");
                        level = dataObj.getString("level");
                        HashMap<String, Object> blockMap = new HashMap<>();
                        blockMap.put("blockId", blockId);
                        blockMap.put("block", blockName);

                        // org.json's getString returns the text "null" for a JSON null, so this
                        // test skips blocks without levels.
                        if (!level.equalsIgnoreCase("null")) {
                            JSONArray levelArray = new JSONArray(dataObj.get("level").toString());
                            // levelList is replaced for every block that has levels, so once
                            // parsing ends it holds the list of the last such block, and
                            // onPostExecute tests that list.
                            levelList = new ArrayList<>();
                            for (int j = 0; j < levelArray.length(); j++) {
                                JSONObject levelObj = levelArray.getJSONObject(j);
                                levelId = levelObj.getString("levelId");
                                levelNo = levelObj.getString("levelNo");
                                board = levelObj.getString("board");
                                HashMap<String, Object> levelMap = new HashMap<>();
                                levelMap.put("levelId", levelId);
                                levelMap.put("levelNo", levelNo);

                                // Levels with a null board are still added, just without a
                                // boardList, and populateLevelSpinner later skips them.
                                if (!board.equalsIgnoreCase("null")) {
                                    JSONArray boardArray = new JSONArray(levelObj.get("board").toString());
                                    boardList = new ArrayList<>();
                                    for (int k = 0; k < boardArray.length(); k++) {
                                        JSONObject boardObj = boardArray.getJSONObject(k);
                                        channel = boardObj.getString("channel");
                                        startId = boardObj.getString("startId");
                                        endId = boardObj.getString("endId");
                                        HashMap<String, Object> boardMap = new HashMap<>();
                                        boardMap.put("channel", channel);
                                        boardMap.put("startId", startId);
                                        boardMap.put("endId", endId);
                                        boardList.add(boardMap);
                                    }
                                    Log.d("ConfigureBLECardFragment", "Board list[" + boardList.size() + "]: " + String.valueOf(boardList));

                                    levelMap.put("boardList", boardList);
                                }
                                levelList.add(levelMap);
                            }
                            Log.d("ConfigureBLECardFragment", "Level list[" + levelList.size() + "]: " + String.valueOf(levelList));

                            blockMap.put("levelList", levelList);
                        }
                        blockList.add(blockMap);
                    }
                    Log.d("ConfigureBLECardFragment", "Block list[" + blockList.size() + "]: " + String.valueOf(blockList));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("ConfigureBLECardFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("ConfigureBLECardFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            Log.d("ConfigureBLECardFragment", "status: " + success);

            // The layout is changed only when isAdded() returns true.
            if (isAdded())
                if (success && !blockList.isEmpty() && !levelList.isEmpty()) {
                    //change ui
                    connectionFailLayout.setVisibility(View.GONE);
                    configurationButtonsLayout.setVisibility(View.VISIBLE);
                } else {
                    //change ui
                    configurationButtonsLayout.setVisibility(View.GONE);
                    connectionFailLayout.setVisibility(View.VISIBLE);
                    retryButton.setVisibility(View.GONE);
                }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This progress dialog is dismissed in onPostExecute.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }

}
