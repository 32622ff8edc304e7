/*
 * Shows the residents of the signed-in user's unit and lets an owner switch the unit's occupancy
 * between owner, rental and vacant. onCreate reads session values, including the token and unit
 * id, and onCreateView starts GetMyUnitInfo. That task's background step fills fields and
 * residentList, and its onPostExecute sets the spinner, the owner-only controls and the list
 * adapter. Picking a spinner option sends UpdtUnitStatus, after a confirmation dialog when the
 * choice is vacant. Both tasks share requestParams, responseData, success and progressDialog, and
 * the spinner logic depends on spinnerChangeCount, previousStatus and vacantDialogEnabled as set
 * during loading.
 */
package com.ixririx.pruksa.fragment.Residence;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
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
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.adapter.MyUnitAdapter;
import com.ixririx.pruksa.utils.CommonString;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Many fields carry state between the background tasks, onPostExecute and the spinner listener, so
 * some, such as unitStatus, are written both from a worker thread and from the main thread.
 */
public class MyUnitResidentsListFragment extends Fragment {

    private ListView residentListView;
    private Spinner occupancySpinner;
    private ImageView addResidentImage, navigateBackButton;
    private SessionManager sessionManager;
    /**
     * Last server reply from either task; each request overwrites it.
     */
    HashMap<String, Object> responseData;
    /**
     * One dialog reused by both tasks: each shows it in onPreExecute and dismisses it in
     * onPostExecute.
     */
    ProgressDialog progressDialog;
    /**
     * Array parsed from the "data" value of the last unit-info reply; each element is a unit entry
     * with its own Resident array.
     */
    JSONArray residentsJson;
    private AlertDialog statusDialog;
    private SwipeRefreshLayout refreshLayout;
    Fragment currentFragment = null;
    private TextView unitNoView, hostNameView;
    /**
     * Action names sent to the web service as the sAction parameter.
     */
    String actionGetResidents = "getMyUnitResidents";
    String actionGetUnit = "getUnit";
    String actionUpdateStatus = "updtUnitStatus";
    String actionGetInfo = "getMyUnitInfo";
    /**
     * One RequestParams instance shared by both tasks; put replaces a key of the same name, and
     * keys set by one request stay present for the next.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * Rows for MyUnitAdapter, one map per resident with keys UserId, Name, profileId,
     * UnitRelationship, Sex, ActivationCode, Status and Photo; GetMyUnitInfo appends to it.
     */
    ArrayList<HashMap<String, Object>> residentList = new ArrayList<>();
    private MyUnitAdapter residentAdapter;
    private String[] occupancyOptions = null;
    /**
     * Result of the last request from either task; each onPostExecute reads it right after its own
     * doInBackground has set it.
     */
    Boolean success;
    /**
     * Session values come from onCreate; unitStatus, masterTenantExist and myRole come from the
     * unit-info reply; the resident fields and activationCode are per-row temporaries used while
     * parsing; selectedStatus and previousStatus hold the occupancy codes O, R or V.
     */
    private String token = "", companyId = "", userType = "", userId = "", unitStatus, unitId, unitNo, masterTenantExist, myRole, residentsData, residentId, profileId, residentName, residentGender, residentPhoto, residentRelation, residentStatus, activationCode, selectedStatus, previousStatus,companyPropertyType;
    private LinearLayout loadingLayout;
    /**
     * Number of onItemSelected calls seen; calls made while it is 0 or 1 count as setup selections
     * and do not mark a change.
     */
    private int spinnerChangeCount = 0;
    /**
     * statusChanged becomes true at the first counted selection and nothing in this class sets it
     * back. vacantDialogEnabled is cleared when a vacant unit is loaded, and while it is false a
     * vacant selection skips the confirmation dialog once.
     */
    private Boolean statusChanged = false, vacantDialogEnabled = true;
    ImageLoader sharedInstance = ImageLoader.getInstance();

    /**
     * Binds the layout views and sets the swipe-to-refresh handler; onCreateView calls it before
     * any load starts, because onPostExecute writes to these views.
     */
    private void initViews(View view) {
        occupancySpinner = (Spinner) view.findViewById(R.id.spin_occupancy);
        unitNoView = (TextView) view.findViewById(R.id.tv_unit_no);
        residentListView = (ListView) view.findViewById(R.id.listview_resident);
        addResidentImage = (ImageView) view.findViewById(R.id.img_add_resident);
        loadingLayout = (LinearLayout) view.findViewById(R.id.ll_loading);
        hostNameView = (TextView) view.findViewById(R.id.tv_host_name);
        navigateBackButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        hostNameView.setText(getResources().getString(R.string.txt_my_unit));
        refreshLayout= (SwipeRefreshLayout) view.findViewById(R.id.pullToRefresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The same two checks as in onCreateView: no network, or an unreachable host,
                // shows its own message and starts no request.
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isHostReachable()) {
                        refreshLayout.setRefreshing(true);
                        // GetMyUnitInfo appends to residentList, so a new empty list is used first to
                        // avoid listing residents twice.
                        residentList = new ArrayList<>();
                        // Uses the token read in onCreate; the progress dialog from onPreExecute
                        // covers the load.
                        new GetMyUnitInfo(actionGetInfo, token).execute();
                        CommonUtilities.requestAllowed = false;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        CommonUtilities.showMessageDialog(getActivity(),getResources().getString(R.string.lost_connection_to_host),false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    CommonUtilities.showMessageDialog(getActivity(),getResources().getString(R.string.no_internet_connection),false);
                }
                // Runs right after the task starts, so the swipe indicator is hidden at once and
                // the progress dialog is the only sign of the load.
                refreshLayout.setRefreshing(false);

            }
        });
    }

    private void setClickListeners() {
        addResidentImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the unit id and the last loaded unitStatus, masterTenantExist and myRole;
                // before the first load finishes, the last three are still null and are passed
                // that way.
                currentFragment = new AddResidentFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("UNIT_ID", unitId);
                bundle.putString("UNIT_STATUS", unitStatus);
                bundle.putString("MASTER_TENANT_EXIST", masterTenantExist);
                bundle.putString("OWNER_RELATION", myRole);
                currentFragment.setArguments(bundle);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // This fragment is hidden, not removed, and the transaction is on the back stack,
                // so back removes AddResidentFragment and shows this screen again with its list
                // intact.
                fragmentTransaction.hide(MyUnitResidentsListFragment.this);
                fragmentTransaction.add(R.id.frame_container, currentFragment);
                fragmentTransaction.addToBackStack("AddResidence");
                fragmentTransaction.commit();
            }
        });

        navigateBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces the container content without a back-stack entry, so back does not
                // reverse this step.
                ProfileFragment profileFragment = new ProfileFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container, profileFragment);
                fragmentTransaction.commit();
            }
        });

    }

    /**
     * Inflates the layout and hides the action bar, which requires the host to be an
     * AppCompatActivity for the cast. It then starts the unit-info load and installs the spinner
     * adapter and the click listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_my_unit_resident, container, false);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

        //Initialize  views from  layout
        initViews(view);

        // onPostExecute runs on the main thread, so it cannot run until onCreateView returns; by
        // then the spinner already has its adapter and listener.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new GetMyUnitInfo(actionGetInfo, token).execute();
                CommonUtilities.requestAllowed = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(),getResources().getString(R.string.lost_connection_to_host),false);
            }

        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(),getResources().getString(R.string.no_internet_connection),false);
        }

        //Set Spinner data
        setupOccupancySpinner();
        //Set on Click Listeners to views
        setClickListeners();
        return view;
    }

    /**
     * Runs before onCreateView, so token and unitId are set before the first request is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity());
        // Session Manager
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        // Get user details from session
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        userId = user.get("userid");
        // The session's unit id is the property id sent with status updates and passed to child
        // fragments.
        unitId = user.get("unitid");
        companyPropertyType = user.get("companypropertytype");
        unitNo = user.get("unitno");

    }

    /**
     * Fills the spinner with owner, rental and vacant in that order. Positions 0, 1 and 2 map to
     * O, R and V here, in the cancel handler and in GetMyUnitInfo.onPostExecute.
     */
    public void setupOccupancySpinner() {
        //Spinner array
        occupancyOptions = new String[]{getResources().getString(R.string.txt_owner), getResources().getString(R.string.txt_rental), getResources().getString(R.string.txt_vacant)};

        //Event trigger when user choose the option
        occupancySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Called for the first selection after the adapter is laid out and again on each
            // selection change, including changes made by setSelection in code.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       final int pos, long id) {


                //Set up spinner selected status
                selectedStatus = previousStatus;
                // Example: a unit loaded as R and the user then picks Vacant. selectedStatus and
                // previousStatus both become R, then selectedStatus becomes V, so cancel can later
                // restore position 1.
                if (spinnerChangeCount > 1) {
                    previousStatus = selectedStatus;
                    statusChanged = true;
                    if (pos == 0) {
                        selectedStatus = "O";
                    }
                    if (pos == 1) {
                        selectedStatus = "R";
                    }
                    if (pos == 2) {
                        selectedStatus = "V";

                    }}
                // Counted after the check, so the call that raises the count to 2 still changes no
                // status.
                spinnerChangeCount++;

                //if spinner item is changed
                if (statusChanged) {

                    //if selected status is vacant
                    if (selectedStatus.equalsIgnoreCase("V")) {
                        // When the flag is false, the vacant pick is taken without a dialog or a
                        // request, and the flag is turned back on.
                        if (vacantDialogEnabled) {
                            //Change unit status to vacant dismiss able dialog
                            final LayoutInflater confirmationInflater = LayoutInflater.from(getActivity());
                            final View vacantDialogView = confirmationInflater.inflate(R.layout.dialog_change_unit_to_vacant, null);
                            final AlertDialog.Builder vacantConfirmationDialogBuilder =
                                    new AlertDialog.Builder(getActivity());
                            vacantConfirmationDialogBuilder.setView(vacantDialogView);
                            // Not cancelable, so the dialog closes only through its continue or
                            // cancel button.
                            vacantConfirmationDialogBuilder.setCancelable(false);

                            //Initialize dialog view
                            Button continueButton     = (Button) vacantDialogView.findViewById(R.id.btn_continue);
                            Button cancelButton       = (Button) vacantDialogView.findViewById(R.id.btn_cancel);
                            LinearLayout layout_root  = (LinearLayout) vacantDialogView.findViewById(R.id.layout_root);

                            //Changing the dialog background for android 5 and onwrds
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                layout_root.setBackgroundResource(R.drawable.common_dialog);
                                continueButton.setBackgroundResource(R.drawable.common_dialog_button_right);
                                cancelButton.setBackgroundResource(R.drawable.common_dialog_button_left);
                            }

                            //Function to the button
                            continueButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (CommonUtilities.isNetworkAvailable(getActivity())) {
                                        if (CommonUtilities.isHostReachable()) {
                                            // selectedStatus is read when continue is clicked. The
                                            // dialog is dismissed only after the request starts,
                                            // and it stays open after a connection message.
                                            new UpdtUnitStatus(actionUpdateStatus, token, unitId, selectedStatus).execute();
                                            CommonUtilities.requestAllowed = false;
                                            statusDialog.dismiss();
                                        } else {
                                        CommonUtilities.dismissProgressDialog();
                                        CommonUtilities.showMessageDialog(getActivity(),getResources().getString(R.string.lost_connection_to_host),false); }
                                    } else {
                                        CommonUtilities.dismissProgressDialog();
                                        CommonUtilities.showMessageDialog(getActivity(),getResources().getString(R.string.no_internet_connection),false);
                                    }
                                }
                            });

                            // statusDialog must be assigned here, before either button's handler
                            // can call dismiss on it.
                            statusDialog = vacantConfirmationDialogBuilder.create();
                            statusDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            statusDialog.show();

                            cancelButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    statusDialog.dismiss();
                                    int updatePosition = 0;
                                        // Maps the status from before the vacant pick back to its
                                        // spinner position, and an unknown code leaves position 0.
                                        // Moving the spinner calls onItemSelected again, and that
                                        // non-vacant choice goes through the update branch below.
                                        if (previousStatus.equals("O")) {
                                            updatePosition = 0;
                                        } if (previousStatus.equals("R")) {
                                            updatePosition = 1;
                                        } if (previousStatus.equals("V")) {
                                            updatePosition = 2;
                                        }
                                    occupancySpinner.setSelection(updatePosition);
                                }
                            });

                        } else {
                            // Uses up the skip, so the next vacant pick shows the dialog.
                            vacantDialogEnabled = true;
                        }
                    } else {
                        //When the selected status is not vacant
                        vacantDialogEnabled = true;
                        if (CommonUtilities.isNetworkAvailable(getActivity())) {
                            if (CommonUtilities.isHostReachable()) {
                                // previousStatus takes the new code only once the request starts;
                                // after a connection error it keeps the old code.
                                previousStatus = selectedStatus;
                                new UpdtUnitStatus(actionUpdateStatus, token, unitId, selectedStatus).execute();
                                CommonUtilities.requestAllowed = false;
                            } else {
                                CommonUtilities.dismissProgressDialog();
                                CommonUtilities.showMessageDialog(getActivity(),getResources().getString(R.string.lost_connection_to_host),false); }
                        } else {
                            CommonUtilities.dismissProgressDialog();
                            CommonUtilities.showMessageDialog(getActivity(),getResources().getString(R.string.no_internet_connection),false);
                        }
                    }
                    //Assign the spinner selection
                    unitStatus = selectedStatus;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //Attach adapter
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_white_font, occupancyOptions) {
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        occupancySpinner.setAdapter(adapter);
    }


    /**
     * Loads the unit entry and its residents. The background step only fills fields and
     * residentList, and every view update happens in onPostExecute.
     */
    private class GetMyUnitInfo extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action;
        private final String token;

        GetMyUnitInfo(String action, String token) {
            this.action = action;
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setCancelable(false);
            // The transparent window background leaves only the loading_indicator_view content,
            // set after show(), visible.
            progressDialog.getWindow().setBackgroundDrawable(new
                    ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Writes into the shared requestParams, so any keys left by an earlier status update
            // are still sent.
            requestParams.put("sAction", this.action);
            requestParams.put("sToken", this.token);

            // The reply is read for a "success" value and, on success, a "data" string parsed as a
            // JSON array.
            responseData = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));

            if (success){
                try {
                    // Getting JSON Array node
                    residentsJson = new JSONArray(responseData.get("data").toString());

                    //loop through All the json object and get the value from json object
                    for (int j = 0; j < residentsJson.length(); j++){
                        JSONObject c  = residentsJson.getJSONObject(j);
                        unitStatus = c.getString("unitStatus");
                        masterTenantExist = c.getString("masterTenantExist");
                        myRole = c.getString("myRole");
                        residentsData = c.getString("Resident");

                        // Entries whose Resident value reads as the text "null" add no rows.
                        if (!residentsData.equalsIgnoreCase("null")){
                            JSONArray residentArray = new JSONArray(c.get("Resident").toString());

                            // Go through each index and retrieve the data under the Keys
                            for (int q = 0; q < residentArray.length();q++){
                                JSONObject residentJson  =  residentArray.getJSONObject(q);
                                residentId = residentJson.getString("residentId");
                                profileId = residentJson.getString("profileId");
                                residentName = residentJson.getString("name");
                                residentGender = residentJson.getString("gender");
                                residentPhoto = residentJson.getString("photo");
                                residentRelation = residentJson.getString("relation");
                                // UnitRelationship holds the value returned by
                                // CommonString.getRoleDisplayName, not the raw server relation.
                                String originalRelationship = residentRelation;
                                residentRelation = CommonString.getRoleDisplayName(originalRelationship);
                                residentStatus = residentJson.getString("status");
                                activationCode = residentJson.getString("activationCode");

                                // These keys are the ones the item click listener in onPostExecute
                                // reads back.
                                HashMap<String, Object> residentHashMap = new HashMap<>();
                                residentHashMap.put("UserId",residentId);
                                residentHashMap.put("Name",residentName);
                                residentHashMap.put("profileId",profileId);
                                residentHashMap.put("UnitRelationship",residentRelation);
                                residentHashMap.put("Sex",residentGender);
                                residentHashMap.put("ActivationCode",activationCode);
                                residentHashMap.put("Status",residentStatus);
                                residentHashMap.put("Photo",residentPhoto);

                                //Adding value HashMap key => value
                                residentList.add(residentHashMap);
                            }
                        }
                    }
                } catch (final JSONException e) {
                    e.printStackTrace();
                    Log.d("MyUnitResidentsListFragment","Fail to catch json data. ");
                }

            } else {
                Log.e("MyUnitResidentsListFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // Nothing on screen changes unless isAdded() holds and the load succeeded. On failure, only
            // the progress dialog is dismissed.
            if (isAdded() && success) {
                try {
                    // unitNo comes from the session, not from this reply.
                    if (unitNo!=null) {
                        unitNoView.setText(unitNo);
                    }
                    //Set Spinner data
                    previousStatus = unitStatus;
                    // On the first load position 0 is already selected, so setSelection(0)
                    // triggers no onItemSelected call. The manual increment gives
                    // spinnerChangeCount the same value as the R and V cases, whose setSelection
                    // does trigger a call.
                    if (unitStatus.equalsIgnoreCase("O")) {
                        occupancySpinner.setSelection(0);
                        spinnerChangeCount++;
                    }
                    if (unitStatus.equalsIgnoreCase("R")) {
                        occupancySpinner.setSelection(1);
                    }
                    if (unitStatus.equalsIgnoreCase("V")) {
                        occupancySpinner.setSelection(2);
                        // Cleared so the next counted vacant selection is accepted without the
                        // confirmation dialog.
                        vacantDialogEnabled = false;
                    }

                    // Only an owner gets an enabled spinner with an arrow. The add button is shown
                    // only for an owner of a non-vacant unit, and other roles leave it as the
                    // layout set it.
                    if (myRole.equalsIgnoreCase("OWNER")) {
                        //When user is owner
                        occupancySpinner.setEnabled(true);
                        occupancySpinner.setBackground((getResources().getDrawable(R.drawable.spinner_with_gradient)));
                        if (unitStatus.equalsIgnoreCase("V")) {
                            addResidentImage.setVisibility(View.GONE);
                        } else {
                            addResidentImage.setVisibility(View.VISIBLE);
                        }
                    } else {
                        occupancySpinner.setEnabled(false);
                        occupancySpinner.setBackground((getResources().getDrawable(R.drawable.spinner_with_gradient_no_arrow)));
                    }
                    // When the list is empty no adapter is set here, and the list view keeps any
                    // adapter it already had.
                    if (residentList.size() > 0) {
                        residentAdapter = new MyUnitAdapter(getActivity(), residentList, R.layout.list_my_unit_resident_item,
                                new String[]{}, new int[]{});
                        residentAdapter.notifyDataSetChanged();
                        residentListView.setAdapter(residentAdapter);
                        residentListView.setTextFilterEnabled(true);
                        residentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The shared flag is cleared before navigating, so more taps are
                                // ignored while it stays false.
                                if (CommonUtilities.itemClickAllowed){
                                    CommonUtilities.itemClickAllowed = false;
                                    // Reads back the keys stored in doInBackground; their values
                                    // come from getString, so the String casts hold.
                                    HashMap<String, Object> resultp = (HashMap<String,
                                            Object>)  residentAdapter.getItem(position);
                                    String userId = (String) resultp.get("UserId");
                                    String name = (String) resultp.get("Name");
                                    String unitRelationship = (String) resultp.get("UnitRelationship");
                                    String status = (String) resultp.get("Status");
                                    String activationCode = (String) resultp.get("ActivationCode");
                                    String ProfileId = (String) resultp.get("profileId");
                                    currentFragment = new MyUnitResidentProfileFragment();
                                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("USER_ID",userId);
                                    bundle.putString("USER_NAME",name);
                                    bundle.putString("USER_RELATION",unitRelationship);
                                    // myRole and unitId are read from this fragment's fields when
                                    // the row is tapped.
                                    bundle.putString("UNIT_OWNER_RELATION",myRole);
                                    bundle.putString("USER_STATUS",status);
                                    bundle.putString("USER_ACTIVATION_CODE", activationCode);
                                    bundle.putString("UNIT_ID", unitId);
                                    bundle.putString("PROFILE_ID", ProfileId);
                                    currentFragment.setArguments(bundle);
                                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                    // As with the add button, this fragment is hidden rather than
                                    // removed, so back returns to the same list.
                                    fragmentTransaction.add(R.id.frame_container, currentFragment);
                                    fragmentTransaction.hide(MyUnitResidentsListFragment.this);
                                    fragmentTransaction.addToBackStack("SearchVisitNeighbourhood");
                                    fragmentTransaction.commit();
                                }
                            }
                        });

                    }

                }catch (Exception e){e.printStackTrace();
                }
            }

        }

    }


    /**
     * Sends the chosen occupancy code for the unit and, when the reply reports success, adjusts
     * the add button and the list.
     */
    private class UpdtUnitStatus extends AsyncTask<Void, Void, Void> {

        private final String action;
        private final String token;
        /**
         * Shadows the fragment's unitStatus and holds the code that was sent, which onPostExecute
         * acts on.
         */
        private final String unitStatus;
        private final String propertyId;
        WebService webService = new WebService();

        /**
         * Argument order is action, token, property id, status; the callers pass unitId as the
         * property id.
         */
        UpdtUnitStatus(String action, String token, String propertyId, String unitStatus) {
            this.action = action;
            this.token = token;
            this.propertyId = propertyId;
            this.unitStatus = unitStatus;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new
                    ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Replaces sAction and sToken in the shared params and adds the property id and status
            // keys.
            requestParams.put("sAction", this.action);
            requestParams.put("sToken", this.token);
            requestParams.put("iPropertyId", this.propertyId);
            requestParams.put("sUnitStatus", this.unitStatus);

            responseData = webService.sendRequest(requestParams);
            // Sets the shared success field that onPostExecute checks.
            success = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            // This runs only when the server reported success, so the screen follows the result.
            if (!success) {
                return;
            }
            // Vacant: the add button is hidden and the rows are dropped from residentList and from
            // the screen.
            if (unitStatus.equalsIgnoreCase("V")) {
                addResidentImage.setVisibility(View.GONE);
                // residentList is cleared in place, so a later load that does not replace the list
                // appends to this same empty list.
                residentList.clear();
                //Set Blank List View
                residentListView.setAdapter(null);
            } else {
                // For O or R, the add button follows the role loaded by GetMyUnitInfo.
                if (myRole.equalsIgnoreCase("OWNER")) {
                    addResidentImage.setVisibility(View.VISIBLE);
                } else {
                    addResidentImage.setVisibility(View.GONE);
                }
            }
        }

    }

}
