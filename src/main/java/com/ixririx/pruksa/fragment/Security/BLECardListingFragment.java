/*
 * Scans for nearby Bluetooth Low Energy devices for five seconds and lists them so the user can
 * pick one to configure. onCreateView binds the views, wires the listeners and calls
 * checkBluetoothAndScan, which either starts a scan through startScan or shows a failure dialog
 * and the empty layout. Scan callbacks, chosen by API level, post each hit to the UI thread, where
 * NearbyLeDeviceAdapter keeps its device list aligned by index with the fragment's rssiList and
 * with either scanRecords or scanResults. A delayed runnable stops the scan, shows the list or the
 * empty layout, and dismisses the progress dialog, while onDestroyView stops any running scan and
 * cancels that runnable.
 */
package com.ixririx.pruksa.fragment.Security;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BLECardListingFragment extends Fragment {

    /**
     * Filled from the session's user details in onCreate; each stays empty until then, or becomes
     * null if the map lacks the key.
     */
    private String token = "";
    private String companyId = "";
    private String userType = "";
    private String userId = "";

    private SessionManager sessionManager;

    private ImageButton navigateBackButton;

    private SwipeRefreshLayout refreshLayout;
    private ListView bleCardListView;
    private TextView noBleCardText;
    private Button rescanButton;

    private RelativeLayout noBleCardLayout;

    private BluetoothManager bluetoothManager;
    private AlertDialog alertDialog;
    private BluetoothAdapter bluetoothAdapter;
    private NearbyLeDeviceAdapter nearbyDeviceAdapter;
    private BluetoothLeScanner bluetoothLeScanner;
    private ScanSettings scanSettings;
    private List<ScanFilter> scanFilters;

    /**
     * True from the start of a scan until the timeout runnable or scanLeDevice(false) clears it;
     * onDestroyView reads it to decide whether the progress dialog is still showing.
     */
    private boolean scanning;
    /**
     * Parallel to the adapter's device list: index i holds the last RSSI seen for device i. It is
     * recreated on every scan.
     */
    private List<Integer> rssiList;
    /**
     * Only one of scanRecords and scanResults is allocated, matching the API level, so only the
     * addOrUpdateDevice overload for that level may be called.
     */
    private List<byte[]> scanRecords;
    private List<ScanResult> scanResults;
    /**
     * Created anew by each startScan and holds the pending five-second stop runnable, which
     * onDestroyView removes.
     */
    private Handler handler;

    private ScanCallback scanCallback;
    private BluetoothAdapter.LeScanCallback leScanCallback;

    /**
     * Must run before setListeners and checkBluetoothAndScan, because both dereference these view
     * fields.
     */
    private void bindViews(View view) {
        navigateBackButton = (ImageButton) view.findViewById(R.id.img_navigate_back);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);
        bleCardListView = (ListView) view.findViewById(R.id.lv_ble_card);
        noBleCardLayout = (RelativeLayout) view.findViewById(R.id.rl_no_ble_card);
        noBleCardText = (TextView) view.findViewById(R.id.tv_no_ble_card_nearby);
        rescanButton = (Button) view.findViewById(R.id.btn_rescan);
     }

    private void showConnectionFailedDialog() {
        LayoutInflater li = LayoutInflater.from(getActivity());
        View promptsView = li.inflate(R.layout.dialog_common2, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(promptsView);
        builder.setCancelable(false);
        final LinearLayout layout_root = (LinearLayout) promptsView.findViewById(R.id.layout_root);
        final ImageView img_icon = (ImageView) promptsView.findViewById(R.id.img_icon);
        final Button btn_ok = (Button) promptsView.findViewById(R.id.btn_ok);
        final TextView tv_title = (TextView) promptsView.findViewById(R.id.tv_title);
        final TextView tv_msg = (TextView) promptsView.findViewById(R.id.tv_msg);
        btn_ok.setAllCaps(false);

        // Below API 21 the dialog keeps the layout's default backgrounds.
        if (Build.VERSION.SDK_INT >= 21) {
            layout_root.setBackgroundResource(R.drawable.common_dialog);
            btn_ok.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
                img_icon.setImageResource(R.drawable.icn_error);
                tv_title.setTypeface(Typeface.DEFAULT_BOLD);
                tv_title.setText(getResources().getString(R.string.txt_connection_failed));
                tv_msg.setText(getResources().getString(R.string.txt_make_sure_bt_on));
                btn_ok.setText(getResources().getString(R.string.txt_try_again));
        } catch (Exception e) {
            Log.e("BLECardListingFragment", "" + e.getMessage());
        }

        // Held in a field so the OK listener can dismiss it. Each call overwrites the
        // previous dialog.
        alertDialog = builder.create();
        // A transparent window background lets only layout_root's own drawable show, not the
        // default dialog frame.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Looks the adapter up again on every call, so turning Bluetooth on and then refreshing or
     * pressing rescan picks up the new state.
     */
    private void checkBluetoothAndScan() {
        bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Is Bluetooth Support
        if (bluetoothAdapter == null)
            Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_support_bluetooth), Toast.LENGTH_SHORT).show();
        else {
            // A disabled adapter starts no scan; the user sees the failure dialog and the empty
            // layout instead of the list.
            if (bluetoothAdapter.isEnabled()) {

                /** Start Scan */
                startScan();
            } else {
                showConnectionFailedDialog();
                refreshLayout.setVisibility(View.GONE);
                noBleCardLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each call builds a fresh adapter and fresh parallel lists, so a rescan starts empty. The
     * list view keeps the previous adapter until the timeout attaches this new one.
     */
    private void startScan() {
        handler = new Handler();
        nearbyDeviceAdapter = new NearbyLeDeviceAdapter(getActivity());
        rssiList = new ArrayList<Integer>();

        // Allocates only the list that the chosen callback type fills, so the other one stays
        // null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            scanRecords = new ArrayList<byte[]>();
        else
            scanResults = new ArrayList<ScanResult>();

        CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));

        // Both the callbacks and the scanner settings must exist before scanLeDevice(true) hands
        // them to the start call.
        createScanCallbacks();
        initScanFilters();

        scanning = true;
        scanLeDevice(true);
    }

    /**
     * On API 21 and above it uses a low-latency scan with a single service-UUID filter, so only
     * advertisers of that service are reported. Below 21 no filter applies and bluetoothLeScanner
     * stays null.
     */
    private void initScanFilters() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // This can be null when Bluetooth is off, which is why every start and stop call
            // checks it.
            bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            scanFilters = new ArrayList<>();
            ScanFilter scanFilter = new ScanFilter.Builder()
                    .setServiceUuid(ParcelUuid.fromString("0000fee9-0000-1000-8000-00805f9b34fb"))
                    .build();
            scanFilters.add(scanFilter);
        }
    }

    /**
     * Builds only the callback for the running API level; the other field stays null.
     */
    private void createScanCallbacks() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    Log.i("Result + RSSI", scanRecord.toString() + rssi);
                    // Adapter updates run on the UI thread, so every change to the device list and
                    // its parallel lists happens on one thread and in step with
                    // notifyDataSetChanged.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            nearbyDeviceAdapter.addOrUpdateDevice(device, rssi, scanRecord);
                            nearbyDeviceAdapter.notifyDataSetChanged();
                        }
                    });
                }
            };
        } else {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, final ScanResult result) {
                    Log.i("Result + RSSI", result.toString() + result.getRssi());
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The ScanResult overload stores the whole result, which already
                            // carries the raw record.
                            nearbyDeviceAdapter.addOrUpdateDevice(result.getDevice(), result.getRssi(), result);
                            nearbyDeviceAdapter.notifyDataSetChanged();
                        }
                    });
                }

                // Batched results come only when the scan settings set a report delay, and the
                // settings built here set none.
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                }

                @Override
                public void onScanFailed(int errorCode) {
                    Log.d("BLECardListingFragment", "Scan fail" + String.valueOf(errorCode));
                }
            };
        }
    }

    private void setListeners() {
        navigateBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Popping the back stack returns to the previous fragment, and the action bar is
                // hidden again for that screen.
                getActivity().getSupportFragmentManager().popBackStack();
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
                checkBluetoothAndScan();
                refreshLayout.setRefreshing(false);
            }
        });

        rescanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBluetoothAndScan();
            }
        });
    }

    /** @param enable → Bluetooth Low Energy scan */
    private void scanLeDevice(boolean enable) {
        // Schedules the stop first and then starts scanning, so every scan ends after 5000 ms. A
        // scan started at t=0 is stopped at t=5000, and only then is the list or the empty layout
        // shown.
        if (enable) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanning = false;

                    // The stop calls run only while the adapter is enabled.
                    if (bluetoothAdapter.isEnabled()) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                            bluetoothAdapter.stopLeScan(leScanCallback);
                        else if (bluetoothLeScanner != null)
                            bluetoothLeScanner.stopScan(scanCallback);
                    }

                    // BaseAdapter.isEmpty is true when getCount() is 0, meaning no device reported
                    // during the window.
                    if (nearbyDeviceAdapter.isEmpty()) {
                        refreshLayout.setVisibility(View.GONE);
                        noBleCardLayout.setVisibility(View.VISIBLE);
                    } else {
                        noBleCardLayout.setVisibility(View.GONE);
                        refreshLayout.setVisibility(View.VISIBLE);
                        // The adapter is attached only here, so the devices found appear all at
                        // once when the window closes rather than one by one.
                        bleCardListView.setAdapter(nearbyDeviceAdapter);
                        nearbyDeviceAdapter.notifyDataSetChanged();
                    }

                    // Pairs with the showProgressDialog call in startScan.
                    CommonUtilities.dismissProgressDialog();
                }
            }, 5000);

            scanning = true;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                bluetoothAdapter.startLeScan(leScanCallback);
            else if (bluetoothLeScanner != null)
                bluetoothLeScanner.startScan(scanFilters, scanSettings, scanCallback);
        } else {
            // Does nothing unless a scan is marked running, so onDestroyView after a finished scan
            // makes no stop calls.
            if (scanning) {
                Log.d("BLECardListingFragment", "stop scanning");
                scanning = false;

                if (bluetoothAdapter.isEnabled()) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                        bluetoothAdapter.stopLeScan(leScanCallback);
                    else if (bluetoothLeScanner != null)
                        bluetoothLeScanner.stopScan(scanCallback);
                }
            }
        }
    }

    /**
     * Holds the devices in first-seen order. RSSI and record data for device i sit at index i of
     * the fragment's lists, so every add or update must touch all of them at the same index.
     */
    private class NearbyLeDeviceAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<BluetoothDevice> devices;
        private LayoutInflater inflater = null;

        public NearbyLeDeviceAdapter(Context context) {
            super();
            this.context = context;
            devices = new ArrayList<>();

            inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * The pre-Lollipop path pairs each device with its raw scan record bytes.
         */
        public void addOrUpdateDevice(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            if (!devices.contains(bluetoothDevice)) {
                devices.add(bluetoothDevice);
                rssiList.add(rssi);
                scanRecords.add(scanRecord);
            } else {
                // Passing an int picks List.remove(int index), not remove(Object). With devices
                // [A,B], rssiList [-60,-70] and B seen again at -55, index 1 is removed and -55 is
                // inserted at index 1, giving [-60,-55]. The order stays intact because devices
                // itself is unchanged.
                rssiList.remove(devices.indexOf(bluetoothDevice));
                rssiList.add(devices.indexOf(bluetoothDevice), rssi);

                scanRecords.remove(devices.indexOf(bluetoothDevice));
                scanRecords.add(devices.indexOf(bluetoothDevice), scanRecord);
            }
        }

        /**
         * Same as the overload above, but it stores the API 21 ScanResult in scanResults.
         */
        public void addOrUpdateDevice(BluetoothDevice bluetoothDevice, int rssi, ScanResult result) {
            if (!devices.contains(bluetoothDevice)) {
                devices.add(bluetoothDevice);
                rssiList.add(rssi);
                scanResults.add(result);
            } else {
                rssiList.remove(devices.indexOf(bluetoothDevice));
                rssiList.add(devices.indexOf(bluetoothDevice), rssi);

                scanResults.remove(devices.indexOf(bluetoothDevice));
                scanResults.add(devices.indexOf(bluetoothDevice), result);
            }
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        /**
         * Positions serve as ids because the list only appends or updates in place and never
         * reorders.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                final ViewHolder viewHolder;
                // Inflates and caches the child views only for a new row; a recycled row reuses
                // its ViewHolder from the tag.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_single_ble_card, null);

                    viewHolder = new ViewHolder();
                    viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_device_name);
                    viewHolder.addressView = (TextView) convertView.findViewById(R.id.tv_device_address);
                    viewHolder.iconView = (ImageView) convertView.findViewById(R.id.iv_connect);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                BluetoothDevice device = devices.get(position);
                final String deviceName = device.getName();
                final String deviceAddress = device.getAddress();

                // A device that advertises no name, or an empty one, is shown with the
                // unknown-device string.
                if (deviceName != null && !deviceName.isEmpty()) {
                    viewHolder.nameView.setText(deviceName);
                } else {
                    viewHolder.nameView.setText(getResources().getString(R.string.txt_unknown_device));
                }

                viewHolder.addressView.setText(deviceAddress);

                // The listener is set again on every bind, so a recycled row opens the device now
                // at this position, using the captured name and address.
                viewHolder.iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Fragment fragment = new ConfigureBLECardFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("FRAGMENT_FROM", "BLECardListingFragment");
                        bundle.putString("device_name", deviceName);
                        bundle.putString("device_address", deviceAddress);
                        fragment.setArguments(bundle);

                        // Adds the configure screen over this fragment and hides it, rather than
                        // replacing it, and records it on the back stack so that back shows this
                        // list again with its devices intact.
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.add(R.id.frame_container, fragment);
                        transaction.hide(BLECardListingFragment.this);
                        transaction.addToBackStack("BLECardListingFragment");
                        transaction.commit();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        private class ViewHolder {
            TextView nameView, addressView;
            ImageView iconView;
        }
    }

    /**
     * Hides the action bar, then binds views, sets listeners and starts the first scan. That order
     * is needed because the last two use the bound views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ble_card_listing, container, false);
        ((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar().hide();

        bindViews(view);
        setListeners();
        checkBluetoothAndScan();

        return view;
    }

    @Override
    public void onDestroyView() {
        // Captured before scanLeDevice(false) clears the flag. A scan still running means the
        // progress dialog is still up, and the removed timeout runnable will no longer dismiss it.
        boolean wasScanning = scanning;
        scanLeDevice(false);
        // Removing the pending stop runnable keeps it from touching views that no longer exist
        // after this fragment's view is destroyed.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        if (wasScanning)
            CommonUtilities.dismissProgressDialog();
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // SessionManager
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Called before the user details are read into the fields below.
        sessionManager.redirectToLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        userId = user.get("userid");


    }
}
