/*
 * Shows one resident vehicle's car park access details, fetched by vehicle id from a web service,
 * and lets resident owners open an editor for it. onCreate reads the session and the fragment
 * arguments first; onCreateView then binds views, wires buttons and starts GetMyVehicleTask. The
 * task fills shared fields on a background thread, and onPostExecute copies them into the views on
 * the UI thread. The edit button forwards those same fields to VehicleEditFragment, so it only
 * carries real values once a load has finished.
 */
package com.ixririx.pruksa.fragment.Residence;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleDetailsFragment extends Fragment {
    /**
     * Passed into each GetMyVehicleTask and compared by reference inside doInBackground to pick
     * the parsing branch.
     */
    private String vehicleAction = "getMyVehicle";
    /**
     * A single params object held by the fragment and filled by every task, so a second load
     * overwrites the same keys rather than starting empty.
     */
    RequestParams requestParams = new RequestParams();
    private String token = "";
    private String userId = "";
    private String companyId = "";
    private String userType = "";
    /**
     * Mobile users and card sticker views sit inside layouts that start hidden and are only shown
     * when the vehicle uses BLE or RFID.
     */
    private TextView hostNameView, vehicleNoView, vehicleTypeView, parkingLotView, cardStickerView, mobileUsersView, statusView;
    private ImageButton backButton, editButton;
    private String vehicleId, vehicleNo, vehicleType, accessNo, parkingLot;
    private String usingLpr, usingRfid, rfidNo, usingBle, enabled;
    private LinearLayout rfidLayout, bleUsersLayout;
    ProgressDialog progressDialog;
    SessionManager sessionManager;
    /**
     * Written on the task's background thread in doInBackground and read on the UI thread in
     * onPostExecute, which AsyncTask runs after the background work returns.
     */
    HashMap<String, Object> responseData;
    Boolean requestSuccess;
    JSONArray vehicleArray;
    private String mobileUserJson;
    /**
     * Collects resident names from every vehicle in the response, and is cleared at the start of
     * each parse.
     */
    ArrayList<String> residentNames = new ArrayList<>();
    Boolean isLoaded = false;
    private String fragmentFrom = "";
    private String requestedVehicleId = "";
    private String totalMobileUser = "";

    /**
     * Runs after onCreate, so the token, vehicle id and userType that initViews and
     * loadVehicleDetails need are already set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_vehicle_details, container, false);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

        initViews(view);
        setListeners();

        loadVehicleDetails();

        return view;
    }

    public void initViews(View view) {
        hostNameView = view.findViewById(R.id.tv_host_name);
        backButton = view.findViewById(R.id.img_navigate_back);
        editButton = view.findViewById(R.id.img_edit);
        vehicleNoView = view.findViewById(R.id.tv_vehicle_no);
        vehicleTypeView = view.findViewById(R.id.tv_vehicle_type);
        parkingLotView = view.findViewById(R.id.tv_parking_lot_no);
        cardStickerView = view.findViewById(R.id.tv_card_sticker_id);
        mobileUsersView = view.findViewById(R.id.tv_mobile_app_users);
        statusView = view.findViewById(R.id.tv_status);
        rfidLayout = view.findViewById(R.id.ll_rfid);
        bleUsersLayout = view.findViewById(R.id.ll_ble_users);

        hostNameView.setText(getResources().getString(R.string.txt_car_park_access));

        // Depends on userType from onCreate; for any other user type the edit button keeps its
        // layout visibility.
        if (userType.equalsIgnoreCase("RESIDENTOWNER")) {
            editButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once here and shown or dismissed by each task, so the same dialog is reused
        // across loads.
        progressDialog = new ProgressDialog(getActivity());

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");

        // The fragment must be created with arguments; a missing bundle makes the following
        // getString calls throw.
        Bundle bundle = getArguments();
        fragmentFrom = bundle.getString("FRAGMENT_FROM");
        requestedVehicleId = bundle.getString("vehicleId");
        // Kept as a string and only parsed to an int when the edit screen is opened.
        totalMobileUser = bundle.getString("totalMobileUser");

        Log.d("VehicleDetailsFragment", "bundle: " + bundle);
    }

    /**
     * Starts a fetch only when both the network and the host checks pass; otherwise a shared
     * progress dialog is dismissed and a message dialog explains which check failed.
     */
    public void loadVehicleDetails() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                // The task is started with the vehicleAction field itself, so the reference check
                // inside doInBackground matches.
                new GetMyVehicleTask(vehicleAction, token, requestedVehicleId).execute();

                CommonUtilities.refreshPending = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);

                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);

            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }

    }

    public void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops this fragment off the back stack, then hides the action bar again for the
                // screen that comes back.
                getActivity().getSupportFragmentManager().popBackStack();
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }
        });

        // Sends the current vehicle fields to the editor; before a load finishes these are still
        // null.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment editFragment = new VehicleEditFragment();

                FragmentManager fm = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "VehicleDetailsFragment");
                bundle.putString("vehicleId", vehicleId);
                bundle.putString("parkingLot", parkingLot);
                bundle.putString("vehicleType", vehicleType);
                bundle.putString("vehicleNo", vehicleNo);
                bundle.putString("accessNo", accessNo);
                bundle.putString("usingLPR", usingLpr);
                bundle.putString("usingRFID", usingRfid);
                bundle.putString("usingBLE", usingBle);
                bundle.putString("rfidNo", rfidNo);
                bundle.putString("enable", enabled);
                bundle.putString("mobileUser", mobileUserJson);
                // totalMobileUser must hold a decimal integer here, because Integer.parseInt
                // throws on null or non-numeric text.
                bundle.putInt("totalMobileUser", Integer.parseInt(totalMobileUser));

                editFragment.setArguments(bundle);

                FragmentTransaction ft = fm.beginTransaction();
                // Hides this fragment instead of replacing it, so popping the transaction shows it
                // again with its existing view and without a new load.
                ft.hide(VehicleDetailsFragment.this);
                ft.add(R.id.frame_container, editFragment);
                ft.addToBackStack("VehicleDetailsFragment");
                ft.commit();
            }
        });
    }

    /**
     * Does the request and JSON parsing off the UI thread and writes the results straight into the
     * outer fragment's fields.
     */
    private class GetMyVehicleTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String vehicleId;

        GetMyVehicleTask (String action, String token, String vehicleId) {
            this.action = action;
            this.token = token;
            this.vehicleId = vehicleId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iVehicleId", vehicleId);
            requestParams.put("sRequestType", "GET");

            responseData = webService.sendRequest(requestParams);
            // The response map must contain a success entry; its text is read as a boolean, so
            // anything other than "true" in any case counts as failure.
            requestSuccess = Boolean.parseBoolean(responseData.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseData));

            if (requestSuccess) {
                try {
                    if (action == vehicleAction) {
                        // The data entry is parsed as a JSON array of vehicles; an empty array
                        // turns requestSuccess false so nothing is bound.
                        vehicleArray = new JSONArray(responseData.get("data").toString());
                        requestSuccess = vehicleArray.length() > 0;
                        JSONObject vehicleDataObject;
                        residentNames.clear();

                        // Each element overwrites the same vehicle fields, so with several
                        // vehicles the last one's values are shown, while residentNames gathers
                        // names from all of them.
                        for (int i = 0; i < vehicleArray.length(); i++) {
                            vehicleDataObject = vehicleArray.getJSONObject(i);

                            // Qualified with the outer class because the task has its own
                            // vehicleId field holding the requested id.
                            VehicleDetailsFragment.this.vehicleId = vehicleDataObject.getString("vehicleId");
                            parkingLot = vehicleDataObject.getString("parkingLot");
                            vehicleType = vehicleDataObject.getString("vehicleType");
                            vehicleNo = vehicleDataObject.getString("vehicleNo");
                            accessNo = vehicleDataObject.getString("accessNo");
                            usingLpr = vehicleDataObject.getString("usingLPR");
                            usingRfid = vehicleDataObject.getString("usingRFID");
                            usingBle = vehicleDataObject.getString("usingBLE");
                            rfidNo = vehicleDataObject.getString("rfidNo");
                            enabled = vehicleDataObject.getString("enable");

                            // getString turns a JSON null into the text "null", which this check
                            // skips; in that case mobileUserJson keeps any earlier value.
                            if (!vehicleDataObject.getString("mobileUser").equalsIgnoreCase("null")) {
                                mobileUserJson = vehicleDataObject.getString("mobileUser");

                                JSONArray mobileUserArray = new JSONArray(mobileUserJson);

                                JSONObject jsonObject;

                                for (int j = 0; j < mobileUserArray.length(); j++) {
                                    jsonObject = mobileUserArray.getJSONObject(j);

                                    String residentId = jsonObject.getString("residentId");
                                    String residentName = jsonObject.getString("residentName");

                                    residentNames.add(residentName);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Fields parsed before the failing key keep their values, but requestSuccess
                    // is cleared, so onPostExecute does not bind them.
                    requestSuccess = false;
                    e.printStackTrace();
                    Log.d("VehicleDetailsFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("VehicleDetailsFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The dialog is dismissed before the isAdded check so it does not stay on screen when
            // the fragment has been detached.
            progressDialog.dismiss();

            // Skips all view updates when the fragment is no longer attached, because getResources
            // and the views need a live host.
            if (isAdded()) {
                if (requestSuccess) {
                    vehicleNoView.setText(vehicleNo);

                    String strVehicleType = "";

                    // Only CAR, MOTORCYCLE, LORRY and VAN map to localized labels; any other type
                    // leaves the type view empty.
                    switch (vehicleType) {
                        case "CAR":
                            strVehicleType = getResources().getString(R.string.txt_car);
                            break;

                        case "MOTORCYCLE":
                            strVehicleType = getResources().getString(R.string.txt_motorcycle);
                            break;

                        case "LORRY":
                            strVehicleType = getResources().getString(R.string.txt_lorry);
                            break;

                        case "VAN":
                            strVehicleType = getResources().getString(R.string.txt_van);
                            break;
                    }

                    vehicleTypeView.setText(strVehicleType);
                    parkingLotView.setText(parkingLot);
                    String strStatus;

                    // Comparisons are case-insensitive, so "y" and "Y" both turn the RFID row on.
                    if (usingRfid.equalsIgnoreCase("Y")) {
                        rfidLayout.setVisibility(View.VISIBLE);
                        cardStickerView.setText(rfidNo);
                    }

                    if (usingBle.equalsIgnoreCase("Y")) {
                        bleUsersLayout.setVisibility(View.VISIBLE);
                        String residentName = "";
                        // Joins names with a newline between each pair and none at the end: for
                        // ["A", "B"] the first pass gives "A\n" and the second gives "A\nB".
                        if (residentNames.size() > 0) {
                            for (int i = 0; i < residentNames.size(); i++) {
                                residentName = residentName + residentNames.get(i);
                                if (i != residentNames.size() - 1) {
                                    residentName = residentName + "\n";
                                }
                            }
                            mobileUsersView.setText(residentName);
                        } else {
                            // A dash stands in when BLE is on but no mobile user names were
                            // parsed.
                            mobileUsersView.setText("-");
                        }
                    }

                    // Defaults to disabled, so any enable value other than Y, in any case, shows
                    // as disabled.
                    strStatus = getResources().getString(R.string.txt_disabled);

                    if (enabled.equalsIgnoreCase("Y")) {
                        strStatus = getResources().getString(R.string.txt_enabled);
                    }

                    statusView.setText(strStatus);


                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setCancelable(false);
            // Clears the window background so only the custom indicator layout is visible.
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            // Set after show so the loading layout replaces the default progress layout the dialog
            // builds when it is first shown.
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }
    }
}
