/*
 * Edits one vehicle's car-park access: its enable flag and, for BLE vehicles, which residents may
 * use it. onCreate copies the vehicle fields from the arguments and turns the mobileUser JSON into
 * the list of already-selected resident ids. onCreateView fills the form and, for BLE vehicles,
 * requests the unit info so that showResidents can build the check boxes. Both that load and the
 * save go through send and VehicleTask, which stores the reply in shared fields and then branches
 * on the action name. A successful save pops this screen and re-attaches the details screen
 * beneath it.
 */
package com.ixririx.pruksa.fragment.Residence;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits one car-park access entry of the unit, opened from VehicleDetailsFragment (resident
 * owners only). The owner turns the access on or off and, for a BLE vehicle, picks which active
 * residents of the unit may use it from the app, at most totalMobileUser of them. After saving, the
 * details screen is shown again and reloads.
 */
public class VehicleEditFragment extends Fragment {

    private String tag = "VehicleEditFragment";
    /**
     * Each action name is both the request value and the key VehicleTask uses to decide what to do
     * with the reply.
     */
    private String unitInfoAction = "getMyUnitInfo", updateAction = "updtMyVehicle";

    private String token = "";
    /**
     * Bundle.getString with a default returns the default for a missing or null value, so these
     * stay non-null and the equalsIgnoreCase calls in onCreateView always have a string to work
     * on.
     */
    private String vehicleId = "", parkingLot = "", vehicleType = "", vehicleNo = "", usingBle = "", enable = "", mobileUserJson = "";
    private int totalMobileUser = 0;

    private ImageButton backButton;
    private TextView titleText, vehicleNoText, vehicleTypeText, parkingLotText, userLimitText;
    private Switch enableSwitch;
    private LinearLayout bleUsersLayout, mobileUsersLayout;
    private Button saveButton;

    /** Residents already allowed, and every active resident that may be picked. */
    private List<String> selectedIds = new ArrayList<>();
    private ArrayList<HashMap<String, String>> residents = new ArrayList<>();

    /**
     * These are shared with VehicleTask: doInBackground stores the reply and its success flag
     * here, and onPostExecute reads them.
     */
    RequestParams requestParams = new RequestParams();
    HashMap<String, Object> response;
    boolean success;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SessionManager sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");

        Bundle bundle = getArguments();
        if (bundle != null) {
            vehicleId = bundle.getString("vehicleId", "");
            parkingLot = bundle.getString("parkingLot", "");
            vehicleType = bundle.getString("vehicleType", "");
            vehicleNo = bundle.getString("vehicleNo", "");
            usingBle = bundle.getString("usingBLE", "");
            enable = bundle.getString("enable", "");
            mobileUserJson = bundle.getString("mobileUser", "");
            // getInt returns 0 when the key is absent. With a limit of 0, every tick in
            // showResidents is refused.
            totalMobileUser = bundle.getInt("totalMobileUser");
            Log.d(tag, "bundle: " + bundle);
        }

        // The ids in the saved mobile-user JSON become the initial ticks, e.g.
        // [{"residentId":"12"},{"residentId":"15"}] gives selectedIds [12, 15]. Each entry needs a
        // residentId; on a parse error the ids read before it are kept.
        if (mobileUserJson != null && !mobileUserJson.equals("") && !mobileUserJson.equals("null")) {
            try {
                JSONArray users = new JSONArray(mobileUserJson);
                for (int i = 0; i < users.length(); i++) {
                    selectedIds.add(users.getJSONObject(i).getString("residentId"));
                }
            } catch (JSONException e) {
                Log.e(tag, "mobileUser: " + e.getMessage());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vehicle_edit, container, false);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        titleText = (TextView) view.findViewById(R.id.tv_host_name);
        vehicleNoText = (TextView) view.findViewById(R.id.tv_vehicle_no);
        vehicleTypeText = (TextView) view.findViewById(R.id.tv_vehicle_type);
        parkingLotText = (TextView) view.findViewById(R.id.tv_parking_lot_no);
        enableSwitch = (Switch) view.findViewById(R.id.sw_enable);
        bleUsersLayout = (LinearLayout) view.findViewById(R.id.ll_ble_users);
        userLimitText = (TextView) view.findViewById(R.id.tv_mobile_user_limit);
        mobileUsersLayout = (LinearLayout) view.findViewById(R.id.ll_mobile_users);
        saveButton = (Button) view.findViewById(R.id.btn_save);

        titleText.setText(getResources().getString(R.string.txt_car_park_access));
        vehicleNoText.setText(vehicleNo);
        vehicleTypeText.setText(vehicleType);
        parkingLotText.setText(parkingLot);
        // Only "Y", in any case, turns the switch on; an empty or other value leaves it off.
        enableSwitch.setChecked(enable.equalsIgnoreCase("Y"));

        // Non-BLE vehicles never load residents, so selectedIds keeps only what came in the
        // arguments and is sent unchanged on save.
        if (usingBle.equalsIgnoreCase("Y")) {
            bleUsersLayout.setVisibility(View.VISIBLE);
            userLimitText.setText(getResources().getString(R.string.txt_max_mobile_users) + ": " + totalMobileUser);
            // The check boxes appear only after this unit-info call succeeds.
            send(unitInfoParams(), unitInfoAction);
        } else {
            bleUsersLayout.setVisibility(View.GONE);
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each save builds a fresh params object, so no key from the unit-info request
                // carries over.
                RequestParams params = new RequestParams();
                params.put("sAction", updateAction);
                params.put("sToken", token);
                params.put("iVehicleId", vehicleId);
                params.put("sEnable", enableSwitch.isChecked() ? "Y" : "N");
                // The selected ids go as one comma-separated string, e.g. [12, 15] becomes
                // "12,15". An empty selection sends an empty string.
                params.put("arrMobileUser", TextUtils.join(",", selectedIds));
                send(params, updateAction);
            }
        });

        return view;
    }

    private RequestParams unitInfoParams() {
        RequestParams params = new RequestParams();
        params.put("sAction", unitInfoAction);
        params.put("sToken", token);
        return params;
    }

    /**
     * Checks the network first and then the host. On either failure it closes any open progress
     * dialog, shows a message and starts no task.
     */
    private void send(RequestParams params, String action) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new VehicleTask(action, params).execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * One check box per active resident; ticking more than totalMobileUser is refused.
     */
    private void showResidents() {
        // Cleared first so that a repeated load does not stack a second set of boxes.
        mobileUsersLayout.removeAllViews();
        for (HashMap<String, String> resident : residents) {
            final String residentId = resident.get("residentId");
            CheckBox checkBox = new CheckBox(getActivity());
            checkBox.setText(resident.get("name"));
            // setChecked runs before the listener is attached, so the initial ticks from
            // selectedIds are not counted against the limit here.
            checkBox.setChecked(selectedIds.contains(residentId));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    // Unticking frees a slot. Ticking adds the id only while fewer than
                    // totalMobileUser are selected; with a limit of 2 and two already chosen, a
                    // third tick is undone and a toast shows the limit.
                    if (!checked) {
                        selectedIds.remove(residentId);
                    } else if (selectedIds.size() < totalMobileUser) {
                        selectedIds.add(residentId);
                    } else {
                        // This call fires the listener again with checked false, which tries to
                        // remove the id. That id was never added, so the list is unchanged.
                        button.setChecked(false);
                        Toast.makeText(getActivity(), getResources().getString(R.string.txt_max_mobile_users) + ": " + totalMobileUser, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            mobileUsersLayout.addView(checkBox);
        }
    }

    private class VehicleTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final RequestParams params;

        VehicleTask(String action, RequestParams params) {
            this.action = action;
            this.params = params;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The passed params replace the shared field before the request is sent.
            requestParams = params;
            response = webService.sendRequest(requestParams);
            // Only a case-insensitive "true" in the reply's success entry counts as success.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            // Only the unit-info reply is parsed; a save reply needs nothing but its success flag.
            if (success && action.equals(unitInfoAction)) {
                try {
                    // The unit is the first element of the data array. Its Resident entry is
                    // itself JSON text, or the word "null" when the unit has no residents.
                    JSONObject unit = new JSONArray(response.get("data").toString()).getJSONObject(0);
                    String residentJson = unit.getString("Resident");
                    // Cleared only after the unit entry has been read, so a reply without a usable
                    // Resident entry keeps the previous residents.
                    residents.clear();
                    if (!residentJson.equalsIgnoreCase("null")) {
                        JSONArray list = new JSONArray(residentJson);
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject residentData = list.getJSONObject(i);
                            // Only active residents can sign in to the app.
                            if (residentData.getString("status").equalsIgnoreCase("A")) {
                                HashMap<String, String> resident = new HashMap<>();
                                resident.put("residentId", residentData.getString("residentId"));
                                resident.put("name", residentData.getString("name"));
                                residents.add(resident);
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.d(tag, "Fail to catch json data. ");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            if (!isAdded())
                return;

            // A unit-info success builds the check boxes, a save success returns to the details
            // screen, and any failure shows the reply's error text.
            if (action.equals(unitInfoAction) && success) {
                showResidents();
            } else if (success) {
                // The details screen is under this one; rebuilding its view reloads the vehicle.
                FragmentManager fm = getActivity().getSupportFragmentManager();
                // The immediate pop removes this screen at once, so findFragmentById on the next
                // line finds whatever fragment is now in the container.
                fm.popBackStackImmediate();
                Fragment detailsFragment = fm.findFragmentById(R.id.frame_container);
                if (detailsFragment instanceof VehicleDetailsFragment) {
                    // This is done only when that fragment is a VehicleDetailsFragment; otherwise
                    // the pop alone is the result.
                    fm.beginTransaction().detach(detailsFragment).attach(detailsFragment).commit();
                }
            } else {
                // When success is false, the reply must carry an error entry for this message.
                CommonUtilities.showMessageDialog(getActivity(), response.get("error").toString(), false);
            }
        }
    }
}
