/*
 * Fetches the neighbourhood's company, management, operation-hour and handover details and shows
 * them, with an edit entry for permitted users. onCreate reads the session and works out canEdit
 * from the user type and, when system roles are in use, the NEIGHBOUR_PROFILE role. onCreateView
 * binds the views and calls loadNeighbourhoodInfo. GetNeighbourhoodInfoTask copies each INFO_KEYS
 * value into the info map and parses OPERATION_HOUR into operationHourList in the background;
 * onPostExecute then calls showInfo to render them and reveal the edit button. The edit click
 * bundles the same map and hour list for EditNeighbourhoodFragment, which is added over this
 * fragment while this one is hidden.
 */
package com.ixririx.pruksa.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.bean.OperationHour;
import com.ixririx.pruksa.fragment.Admin.EditNeighbourhoodFragment;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The neighbourhood profile (getNeighbourhoodInfo2): company and management details, operation
 * hours and handover dates. Owners and staff allowed to edit the profile open
 * EditNeighbourhoodFragment from the toolbar, which gets every value shown here.
 */
public class NeighbourhoodInformationFragmentNew extends Fragment {

    /**
     * The reply's keys, which are also the argument keys EditNeighbourhoodFragment reads.
     */
    private static final String[] INFO_KEYS = {"CompanyName", "CompanyAddress", "CompanyArea", "CompanyState", "CompanyPostcode",
            "CompanyCountry", "CompanyEmail", "CompanyTelephone", "CompanyWebsite", "CompanyFacebook", "CompanyLogo",
            "CompanyPropertyType", "CompanyTotalUnit", "timeZone", "hasFacility", "hasManagement", "ManagementName", "ManagementRegNo",
            "ManagementAddress", "ManagementArea", "ManagementState", "ManagementPostcode", "ManagementCountry", "ManagementEmail",
            "ManagementTelephone", "Contractor", "ContractorExpiry", "cpcDate", "dlpDate"};

    /**
     * Sent as sAction together with the session token.
     */
    private String infoAction = "getNeighbourhoodInfo2";

    /**
     * Written by the task's doInBackground; success is read again in onPostExecute to decide
     * whether to render.
     */
    RequestParams requestParams = new RequestParams();
    HashMap<String, Object> responseMap;
    Boolean success = false;
    SessionManager sessionManager;

    /**
     * token goes with the request and userType decides canEdit; caller is read from the arguments.
     */
    private String token = "", userType = "", caller = "";
    /**
     * Worked out once in onCreate but applied to the edit button only in showInfo, so the button
     * stays hidden until a load succeeds.
     */
    private boolean canEdit = false;
    /**
     * One string per INFO_KEYS entry, filled by the task; showInfo and the edit bundle both read
     * from it.
     */
    private HashMap<String, String> info = new HashMap<>();
    /**
     * OperationHour is Parcelable, since the list goes into the edit bundle through
     * putParcelableArrayList.
     */
    private ArrayList<OperationHour> operationHourList = new ArrayList<>();

    private ImageButton backButton, editButton;
    private ImageView logoView;
    private TextView companyNameView, propertyTypeView, totalUnitView, addressView, telephoneView, emailView, websiteView,
            facebookView, managementNameView, managementRegNoView, managementAddressView, managementTelephoneView,
            managementEmailView, contractorView, contractorExpiryView, cpcDateView, dlpDateView;
    private LinearLayout managementLayout, operationHoursLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");

        Bundle bundle = getArguments();
        if (bundle != null) {
            // getString without a default gives null when the key is absent.
            caller = bundle.getString("caller");
            Log.d("NeighbourhoodInformationFragmentNew", "bundle: " + bundle);
        }

        // Only owners and staff edit the profile, and with system roles only those allowed to.
        canEdit = userType.equalsIgnoreCase("OWNER") || userType.equalsIgnoreCase("STAFF");
        // The role check can only keep or clear canEdit: a RESIDENT stays false because canEdit
        // short-circuits, while a STAFF user whose NEIGHBOUR_PROFILE role reports canEdit() false
        // loses the button; without system roles, owners and staff keep it.
        if (canEdit && CommonUtilities.hasSystemRole && !CommonUtilities.systemRoleManagers.isEmpty()
                && CommonUtilities.systemRoleManagers.containsKey("NEIGHBOUR_PROFILE")) {
            canEdit = CommonUtilities.systemRoleManagers.get("NEIGHBOUR_PROFILE").canEdit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        View rootView = inflater.inflate(R.layout.fragment_neighbourhood_information_new, container, false);

        View toolbar = rootView.findViewById(R.id.common_toolbar);
        backButton = (ImageButton) toolbar.findViewById(R.id.toolbar_back_btn);
        backButton.setBackgroundResource(R.drawable.icon_action_navigation_previous_item);
        editButton = (ImageButton) toolbar.findViewById(R.id.toolbar_icon);
        editButton.setBackgroundResource(R.drawable.icon_edit);
        // Hidden until showInfo has data and canEdit allows it.
        editButton.setVisibility(View.GONE);
        TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        title.setText(getResources().getString(R.string.txt_neighbourhood_profile));

        logoView = (ImageView) rootView.findViewById(R.id.img_logo);
        companyNameView = (TextView) rootView.findViewById(R.id.tv_company_name);
        propertyTypeView = (TextView) rootView.findViewById(R.id.tv_property_type);
        totalUnitView = (TextView) rootView.findViewById(R.id.tv_total_unit);
        addressView = (TextView) rootView.findViewById(R.id.tv_address);
        telephoneView = (TextView) rootView.findViewById(R.id.tv_telephone);
        emailView = (TextView) rootView.findViewById(R.id.tv_email);
        websiteView = (TextView) rootView.findViewById(R.id.tv_website);
        facebookView = (TextView) rootView.findViewById(R.id.tv_facebook);
        managementLayout = (LinearLayout) rootView.findViewById(R.id.ll_management);
        managementNameView = (TextView) rootView.findViewById(R.id.tv_management_name);
        managementRegNoView = (TextView) rootView.findViewById(R.id.tv_management_reg_no);
        managementAddressView = (TextView) rootView.findViewById(R.id.tv_management_address);
        managementTelephoneView = (TextView) rootView.findViewById(R.id.tv_management_telephone);
        managementEmailView = (TextView) rootView.findViewById(R.id.tv_management_email);
        operationHoursLayout = (LinearLayout) rootView.findViewById(R.id.ll_operation_hours);
        contractorView = (TextView) rootView.findViewById(R.id.tv_contractor);
        contractorExpiryView = (TextView) rootView.findViewById(R.id.tv_contractor_expiry);
        cpcDateView = (TextView) rootView.findViewById(R.id.tv_cpc_date);
        dlpDateView = (TextView) rootView.findViewById(R.id.tv_dlp_date);

        setListeners();
        loadNeighbourhoodInfo();

        return rootView;
    }

    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // Values come from the last load; a key not yet loaded goes into the bundle as
                // null.
                for (String key : INFO_KEYS) {
                    bundle.putString(key, info.get(key));
                }
                // The same list instance that showInfo renders, so the edit screen starts from the
                // hours on display.
                bundle.putParcelableArrayList("operationHourList", operationHourList);

                Fragment fragment = new EditNeighbourhoodFragment();
                fragment.setArguments(bundle);
                // add plus hide keeps this fragment and its view alive; back pops the edit screen
                // and shows this one again without recreating its view.
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.frame_container, fragment);
                transaction.hide(NeighbourhoodInformationFragmentNew.this);
                transaction.addToBackStack("NeighbourhoodInformationFragmentNew");
                transaction.commit();
            }
        });
    }

    /**
     * Starts a load only when both the network and host checks pass; otherwise it dismisses any
     * open progress dialog and shows the matching message, leaving the screen as it was.
     */
    public void loadNeighbourhoodInfo() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new GetNeighbourhoodInfoTask(infoAction, token).execute();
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
     * Treats null, "" and the text "null" (what getString yields for a JSON null) as missing,
     * showing "-" instead.
     */
    private static String orDash(String value) {
        return value == null || value.isEmpty() || value.equals("null") ? "-" : value;
    }

    private void showInfo() {
        // The logo is loaded only for a usable URL string; otherwise the ImageView keeps whatever
        // it already shows.
        String logo = info.get("CompanyLogo");
        if (logo != null && !logo.isEmpty() && !logo.equals("null")) {
            ImageLoader.getInstance().displayImage(logo, logoView);
        }
        companyNameView.setText(orDash(info.get("CompanyName")));
        propertyTypeView.setText(orDash(CommonUtilities.capitalize(info.get("CompanyPropertyType"))));
        totalUnitView.setText(orDash(info.get("CompanyTotalUnit")));
        // Each part is dashed on its own, so an address of "1 Road" with no area or postcode and
        // state "S" and country "C" reads "1 Road, - -, S, C".
        addressView.setText(orDash(info.get("CompanyAddress")) + ", " + orDash(info.get("CompanyArea")) + " " + orDash(info.get("CompanyPostcode")) + ", "
                + orDash(info.get("CompanyState")) + ", " + orDash(info.get("CompanyCountry")));
        telephoneView.setText(orDash(info.get("CompanyTelephone")));
        emailView.setText(orDash(info.get("CompanyEmail")));
        websiteView.setText(orDash(info.get("CompanyWebsite")));
        facebookView.setText(orDash(info.get("CompanyFacebook")));

        // The management block appears only for "Y" in either case; any other value, null
        // included, hides it.
        if ("Y".equalsIgnoreCase(info.get("hasManagement"))) {
            managementLayout.setVisibility(View.VISIBLE);
            managementNameView.setText(orDash(info.get("ManagementName")));
            managementRegNoView.setText(orDash(info.get("ManagementRegNo")));
            managementAddressView.setText(orDash(info.get("ManagementAddress")) + ", " + orDash(info.get("ManagementArea")) + " "
                    + orDash(info.get("ManagementPostcode")) + ", " + orDash(info.get("ManagementState")) + ", " + orDash(info.get("ManagementCountry")));
            managementTelephoneView.setText(orDash(info.get("ManagementTelephone")));
            managementEmailView.setText(orDash(info.get("ManagementEmail")));
        } else {
            managementLayout.setVisibility(View.GONE);
        }

        // Cleared first so a second showInfo call does not add the hours twice.
        operationHoursLayout.removeAllViews();
        for (OperationHour hour : operationHourList) {
            TextView hourView = new TextView(getActivity());
            // For a day "Mon" from "09:00" to "18:00" the row reads "Mon  09:00 - 18:00", with two
            // spaces after the day.
            hourView.setText(hour.getDayName() + "  " + hour.getStartTime() + " - " + hour.getEndTime());
            operationHoursLayout.addView(hourView);
        }

        contractorView.setText(orDash(info.get("Contractor")));
        contractorExpiryView.setText(orDash(info.get("ContractorExpiry")));
        cpcDateView.setText(orDash(info.get("cpcDate")));
        dlpDateView.setText(orDash(info.get("dlpDate")));

        // Revealed only after the fields are filled, so the edit screen opens with loaded values.
        editButton.setVisibility(canEdit ? View.VISIBLE : View.GONE);
    }

    private class GetNeighbourhoodInfoTask extends AsyncTask<Void, Void, Void> {
        /**
         * These copies hide the fragment's fields of the same name; the task sends the values it
         * was built with.
         */
        private final String action, token;
        WebService webService = new WebService();

        GetNeighbourhoodInfoTask(String action, String token) {
            this.action = action;
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Keys are put on the shared requestParams field; putting the same key again replaces
            // its value.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);

            responseMap = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (success) {
                try {
                    JSONObject data = new JSONObject(responseMap.get("data").toString());
                    // getString throws at the first missing key, which skips the remaining keys
                    // and the hours; success stays true, so showInfo still runs and shows what was
                    // copied before the failure.
                    for (String key : INFO_KEYS) {
                        info.put(key, data.getString(key));
                    }
                    // Cleared before parsing so a reload does not append to the previous hours.
                    operationHourList.clear();
                    // A JSON null comes back as the text "null", and in that case the list stays
                    // empty and no hour rows are drawn.
                    if (!data.getString("OPERATION_HOUR").equals("null")) {
                        JSONArray hours = new JSONArray(data.getString("OPERATION_HOUR"));
                        for (int i = 0; i < hours.length(); i++) {
                            JSONObject hour = hours.getJSONObject(i);
                            // Each hour object must have all four keys; a missing one throws and
                            // ends parsing, keeping the hours added before it.
                            operationHourList.add(new OperationHour(hour.getString("id"), hour.getString("day"),
                                    hour.getString("startTime"), hour.getString("endTime")));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("NeighbourhoodInformationFragmentNew", "Fail to catch json data. ");
                }
            } else {
                Log.e("NeighbourhoodInformationFragmentNew", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            // Renders only while attached and after a successful reply; otherwise the views keep
            // their layout defaults and the edit button stays hidden.
            if (isAdded() && success) {
                showInfo();
            }
        }
    }
}
