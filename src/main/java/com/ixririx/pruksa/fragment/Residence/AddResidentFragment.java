/*
 * Lets a signed-in user add a resident to one unit and then share or confirm the result. onCreate
 * reads session credentials and the unit arguments, and onCreateView wires the form. The form's
 * relationship dropdown hides options according to the unit status and the owner relation.
 * onCreateView also starts a background request for the account setting that decides whether
 * approval rules are shown. Pressing send checks the name and relationship, checks connectivity,
 * then posts the resident in a second background task; its result dialog differs by the approval
 * setting. Both tasks share the request parameters and the response, success and approval fields,
 * writing them off the UI thread and reading them in onPostExecute.
 */
package com.ixririx.pruksa.fragment.Residence;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form fragment for a new unit resident; it expects arguments with the unit keys read in onCreate.
 */
public class AddResidentFragment extends Fragment{

    // UI references.
    private EditText nameEdit, emailEdit;
    private Spinner relationshipSpinner;
    private ImageButton backButton;
    private Button sendButton, shareButton;
    private LinearLayout residentLayout, approvalRulesLayout;
    private AlertDialog dialog;
    /**
     * Six labels built in setupRelationshipSpinner; index 0 is a blank placeholder, and indexes 1
     * to 5 match the codes chosen in the send listener.
     */
    private String[] relationshipOptions = null;

    /**
     * Filled from the add-resident response and appended to the share message.
     */
    String activationLink;
    /**
     * Read from the fragment arguments in onCreate; status, master-tenant flag and owner relation
     * decide which dropdown options are visible.
     */
    private String unitId, unitStatus, masterTenantExist, ownerRelation;

    //Validated input values
    private String residentName, relationship;

    /**
     * Sent as sAction; the tasks compare their own action against these to decide how to parse the
     * data.
     */
    private String addResidentAction = "addMyUnitResident", getSettingAction = "getAccountSetting";
    /**
     * Session values are loaded in onCreate; userRole is derived in fetchAccountSetting,
     * approvalRequired comes from the account setting response, and email is read from its field
     * on send.
     */
    private String token = "", userId = "", userType = "", companyId = "", companyName = "", userRole, approvalRequired, email;

    JSONArray accountSettings;
    /**
     * Shared by both tasks; each puts its keys into this one instance before sending.
     */
    RequestParams requestParams = new RequestParams();
    private SessionManager sessionManager;
    /**
     * response, success and error are written in doInBackground and read back on the UI thread in
     * onPostExecute.
     */
    HashMap<String, Object> response;
    Boolean success;
    String error;

    /**
     * Builds a plain-text send intent and wraps it in a chooser, so the user picks the app; the
     * whole message travels as EXTRA_TEXT.
     */
    private void shareLink(String link) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.putExtra(Intent.EXTRA_SUBJECT, "Share Link");
        share.putExtra(Intent.EXTRA_TEXT, link);
        startActivity(Intent.createChooser(share, "Share link"));
    }

    private void bindViews(View view) {
        backButton = view.findViewById(R.id.img_navigate_back);
        nameEdit = view.findViewById(R.id.edt_name);
        emailEdit = view.findViewById(R.id.edt_email);
        relationshipSpinner =  view.findViewById(R.id.spin_relationship);
        sendButton = view.findViewById(R.id.btn_send);
        residentLayout = view.findViewById(R.id.ll_resident);
        approvalRulesLayout = view.findViewById(R.id.ll_approval_rules);
        shareButton = view.findViewById(R.id.btn_share);
    }

    /**
     * Pops up to and including the first back-stack entry, emptying the stack; with three entries,
     * popping entry 0's id inclusively removes all three, and with none it does nothing.
     */
    private void popBackStack() {

        FragmentManager fm = getActivity().getSupportFragmentManager();
        int backStackCount = fm.getBackStackEntryCount();
        if (backStackCount > 0) {
            // 1 pops inclusive of the first entry
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Called from the add task after success; builds a non-cancelable dialog whose icon, text and
     * buttons depend on approvalRequired.
     */
    private void showResultDialog() {

        LayoutInflater li = LayoutInflater.from(getActivity());
        View promptsView = li.inflate(R.layout.dialog_add_resident, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(promptsView);
        builder.setCancelable(false);
        Button shareButton = promptsView.findViewById(R.id.btn_share);
        Button doneButton = promptsView.findViewById(R.id.btn_done);
        Button btnOk = promptsView.findViewById(R.id.btn_ok);
        TextView msg  = promptsView.findViewById(R.id.tv_msg);
        ImageView icon = promptsView.findViewById(R.id.img_icon);
        LinearLayout rootLayout = promptsView.findViewById(R.id.layout_root);
        // On API 21 and above the dialog and its buttons get rounded drawable backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            shareButton.setBackgroundResource(R.drawable.common_dialog_button_left);
            doneButton.setBackgroundResource(R.drawable.common_dialog_button_right);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }
        String addingString = getResources().getString(R.string.txt_new_resident_added);
        // residentName was captured from the name field on send, before the task ran, so the
        // placeholder gets the submitted name.
        addingString = addingString.replace("[resident_name]", residentName);

        String alertString = getResources().getString(R.string.txt_new_resident_added2);
        alertString = alertString.replace("[resident_name]", residentName);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Combines the session's company name with the activation link returned by the add
                // request.
                String shareTxt = "Hi there! I have added you as a resident for our unit at " +companyName +". " +
                        "Activate your account by clicking the link below. The Lakeview App will allow you to send and accept visitations in the future.  \n" +activationLink;
                shareLink(shareTxt);
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clearing the stack first means back from the residents list does not return to
                // this form.
                popBackStack();

                MyUnitResidentsListFragmentNew fragment = new MyUnitResidentsListFragmentNew();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container, fragment);
                fragmentTransaction.addToBackStack("UserEditProfileFragment");
                fragmentTransaction.commit();
                // dialog is assigned below before show, so it is set by the time a button is
                // clicked.
                dialog.dismiss();

            }
        });

        // OK is the only button in the approval branch and leads to the same residents list as
        // Done.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                popBackStack();

                MyUnitResidentsListFragmentNew fragment = new MyUnitResidentsListFragmentNew();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container, fragment);
                fragmentTransaction.addToBackStack("UserEditProfileFragment");
                fragmentTransaction.commit();
                dialog.dismiss();

            }
        });

        // A case-insensitive "Y" shows the alert icon, only the OK button and the approval text.
        // Any other value, including null when the setting never loaded, shows the tick icon,
        // Share and Done, and the added text.
        if("Y".equalsIgnoreCase(approvalRequired)){
            icon.setImageResource(R.drawable.icon_alert);
            shareButton.setVisibility(View.GONE);
            doneButton.setVisibility(View.GONE);
            btnOk.setVisibility(View.VISIBLE);
            msg.setText(alertString);
        }else {
            icon.setImageResource(R.drawable.dialog_icon_thick);
            shareButton.setVisibility(View.VISIBLE);
            doneButton.setVisibility(View.VISIBLE);
            btnOk.setVisibility(View.GONE);
            msg.setText(addingString);
        }
        dialog = builder.create();
        // A transparent window lets the rounded background drawable show its corners.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * bindViews must run first because setupListeners and setupRelationshipSpinner use the bound
     * view fields; the settings request then starts while the form is shown.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_resident, container, false);
        ((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar().hide();
        bindViews(view);
        setupListeners();
        setupRelationshipSpinner();
        fetchAccountSetting();
        return view;
    }

    /**
     * Hides the soft keyboard using the window token of the given view.
     */
    public void hideKeyboard(View v) {

        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Sends the user to login when the session requires it, then copies the session's user map
     * into fields and reads the unit arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        userType = user.get("usertype");
        companyId = user.get("companyid");
        companyName = user.get("companyname");


        Bundle bundle= this.getArguments();
        // getArguments must return a bundle here; each default passed is the field's current
        // value, which is null on a fresh instance.
        unitId = bundle.getString("UNIT_ID", unitId);
        unitStatus = bundle.getString("UNIT_STATUS", unitStatus);
        masterTenantExist = bundle.getString("MASTER_TENANT_EXIST", masterTenantExist);
        ownerRelation = bundle.getString("OWNER_RELATION", ownerRelation);
        Log.d("UserEditProfileFragment", "bundle: " +bundle);

    }

    public void setupListeners() {

        // Touching the form area while it has focus hides the keyboard; returning false lets the
        // touch continue to normal handling.
        residentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(v.hasFocus()){
                    hideKeyboard(v);
                }
                return false;
            }
        });

        // Both text fields hide the keyboard when they lose focus.
        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    hideKeyboard(v);
                }
            }
        });

        emailEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    hideKeyboard(v);
                }
            }
        });

        // Back removes only the top back-stack entry, unlike the result dialog, which clears the
        // whole stack.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Validates the form, then starts the add-resident task only when the network and host
        // checks pass.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                View focusView = null;
                boolean cancel = false;
                boolean nameMissing = false;

                residentName = nameEdit.getText().toString();
                email = emailEdit.getText().toString();

                // The position maps to a server code: 1 FAMILY, 2 FRIEND, 3 MAID, 4 MASTERTENANT,
                // 5 TENANT. For example, picking position 4 sends "MASTERTENANT", and position 0,
                // the blank placeholder, cancels the send.
                int index =  relationshipSpinner.getSelectedItemPosition();
                if (index == 0) {
                    focusView = relationshipSpinner;
                    cancel = true;
                }
                if (index == 1) {
                    relationship = "FAMILY";
                }
                if (index == 2) {
                    relationship = "FRIEND";
                }
                if (index == 3) {
                    relationship = "MAID";
                }
                if (index == 4) {
                    relationship = "MASTERTENANT";
                }
                if (index == 5) {
                    relationship = "TENANT";
                }

                // The name is checked after the relationship, so when both fail focusView ends on
                // the name field and the name branch below wins.
                residentName = nameEdit.getText().toString();
                if (TextUtils.isEmpty(residentName)) {
                    nameEdit.setError(getString(R.string.error_field_required));
                    focusView = nameEdit;
                    nameMissing = true;
                }

                // Both checks must pass; then an offline device or an unreachable host dismisses
                // any progress dialog and shows the matching message instead of sending.
                if (cancel == false && nameMissing == false) {

                    if(CommonUtilities.isNetworkAvailable(getActivity())){
                        if (CommonUtilities.isHostReachable()) {
                            new addMyUnitResident(addResidentAction, token, residentName, relationship).execute();
                            // Resets the shared connection flag once a request has been started.
                            CommonUtilities.connectionLost = false;
                        } else {
                            CommonUtilities.dismissProgressDialog();
                            String message = getResources().getString(R.string.lost_connection_to_host);
                            CommonUtilities.showMessageDialog(getActivity(), message, false);
                        }
                    }else {
                        CommonUtilities.dismissProgressDialog();
                        String message = getResources().getString(R.string.no_internet_connection);
                        CommonUtilities.showMessageDialog(getActivity(), message, false);
                    }

                } else if (nameMissing) {
                    focusView.requestFocus();
                } else {
                    // Reached only when the name is present but no relationship was picked; focus
                    // moves to the spinner and a toast repeats the required-field error.
                    focusView.requestFocusFromTouch();
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.error_field_required), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Posts one resident: onPreExecute shows progress, doInBackground sends and parses, and
     * onPostExecute dismisses progress and shows the result dialog or the server's error.
     */
    private class addMyUnitResident extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action, token, ownerRelationship, name;

        addMyUnitResident(String action, String token, String name, String ownerRelationship) {
            this.action = action;
            this.token = token;
            this.name = name;
            this.ownerRelationship = ownerRelationship;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The constructor takes name before relationship, the same order the send listener
            // passes them.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sName", name);
            requestParams.put("sOwnerRelationship", ownerRelationship);

            response = webService.sendRequest(requestParams);
            // Boolean.parseBoolean gives true only for the text "true" in any case; any other
            // value counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // Only the add action's data is parsed, as a JSON object holding
                    // activationLink.
                    if(action == addResidentAction) {
                        JSONObject jObject = new JSONObject(response.get("data").toString());
                        // If parsing fails, success stays true and activationLink keeps its
                        // earlier value, so the dialog still appears.
                        activationLink = jObject.getString("activationLink");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("UserEditProfileFragment", "Fail to catch json data. ");
                }
            }else {
                Log.e("UserEditProfileFragment", "Couldn't get any data from the url");

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            if (success) {
                showResultDialog();
            }else {
                // On failure the message shown comes from the response's "error" entry.
                String message = String.valueOf(response.get("error").toString());
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }

    /**
     * Maps the session user type to the role sent with the settings request; userType must be
     * non-null, since a switch on a null String throws. For example, COMMITTEE becomes ADMIN and
     * SECADMIN becomes SECGUARDHS, while an unlisted type leaves userRole as it was.
     */
    public void fetchAccountSetting() {

        switch (userType){
            case "RESIDENT":
            case "RESIDENTOWNER":{
                userRole = "RESIDENT";
                break;
            }
            case "OWNER":
            case "COMMITTEE":
            case "STAFF":{
                userRole = "ADMIN";
                break;
            }
            case "SECGUARD":
            case "SECGUARDHS":
            case "SECADMIN":{
                userRole = "SECGUARDHS";
                break;
            }
        }

        if(CommonUtilities.isNetworkAvailable(getActivity())){
            if (CommonUtilities.isHostReachable()) {
                new GetAccountSetting(getSettingAction, token, userRole).execute();
                CommonUtilities.connectionLost = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        }else {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }

    }

    /**
     * Loads the account settings for a role, sets approvalRequired, and shows or hides the
     * approval rules layout.
     */
    private class GetAccountSetting extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action, token, type;

        GetAccountSetting(String action, String token, String type) {
            this.action = action;
            this.token = token;
            this.type = type;
        }

        @Override
        protected Void doInBackground(Void... params) {

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sType", type);

            response = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            // The error text is read whether or not the request succeeded.
            error = response.get("error").toString();

            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    if(action == getSettingAction) {
                        accountSettings = new JSONArray(response.get("data").toString());
                        // Each entry's RESIDENT_SETTING is a JSON string parsed again;
                        // approvalRequired is overwritten on every pass, so the last entry wins.
                        // Entries of "N" then "Y" leave "Y".
                        for (int i = 0; i < accountSettings.length(); i++) {

                            String setting = accountSettings.getJSONObject(i).getString("RESIDENT_SETTING");
                            JSONObject objectListing = new JSONObject(setting);
                            approvalRequired = objectListing.getString("requiredApproval");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("UserEditProfileFragment", "Fail to catch json data. ");
                }
            }else {
                Log.e("UserEditProfileFragment", "Couldn't get any data from the url");

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            // With the same case-insensitive "Y" test as the result dialog, the rules shown here
            // match the dialog the user will later see.
            if("Y".equalsIgnoreCase(approvalRequired)){
                approvalRulesLayout.setVisibility(View.VISIBLE);
            }else {
                approvalRulesLayout.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }

    /**
     * Fills the six relationship labels and installs an adapter that filters the dropdown by unit
     * status and owner relation.
     */
    public void setupRelationshipSpinner() {

        relationshipOptions = new String[6];
        relationshipOptions[0] = "";
        relationshipOptions[1] = getResources().getString(R.string.txt_family);
        relationshipOptions[2] = getResources().getString(R.string.txt_friend);
        relationshipOptions[3] = getResources().getString(R.string.txt_maid);
        relationshipOptions[4] = getResources().getString(R.string.txt_master_tenant);
        relationshipOptions[5] = getResources().getString(R.string.txt_tenant);

        // Hidden options are returned as gone, zero-height TextViews, so they take no room in the
        // open list.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, relationshipOptions){

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView = null;

                // Status "O" hides the blank, master tenant and tenant rows, leaving family,
                // friend and maid.
                if(unitStatus.equalsIgnoreCase("O")) {
                    if (position == 0 ||position == 4 ||position == 5) {
                        //Hide the spinner item
                        TextView tv = new TextView(getContext());
                        tv.setVisibility(View.GONE);
                        mView = tv;
                        tv.setHeight(0);
                    } else {
                        // Return spinner list items at other positions as it is
                        mView = super.getDropDownView(position, null, parent);
                    }
                }

                // Status "R" with owner relation OWNER shows only tenant when a master tenant
                // exists ("Y"), otherwise only master tenant.
                if(unitStatus.equalsIgnoreCase("R")) {
                    if (ownerRelation.equalsIgnoreCase("OWNER")) {
                        if (masterTenantExist.equalsIgnoreCase("Y")) {
                            if (position == 0 || position == 1 || position == 2 || position == 3 || position == 4) {
                                //Hide the spinner item
                                TextView tv = new TextView(getContext());
                                tv.setVisibility(View.GONE);
                                mView = tv;
                                tv.setHeight(0);
                            } else {
                                // Return spinner list items at other positions as it is
                                mView = super.getDropDownView(position, null, parent);
                            }
                        } else {
                            if (position == 0 || position == 1 || position == 2 || position == 3 || position == 5) {
                                //Hide the spinner item
                                TextView tv = new TextView(getContext());
                                tv.setVisibility(View.GONE);
                                mView = tv;
                                tv.setHeight(0);
                            } else {
                                // Return spinner list items at other positions as it is
                                mView = super.getDropDownView(position, null, parent);
                            }
                        }
                    }
                    // A MASTERTENANT relation on a rented unit may add only tenants.
                    if (ownerRelation.equalsIgnoreCase("MASTERTENANT")) {
                        if (position == 0 || position == 1 || position == 2 || position == 3 || position == 4) {
                            //Hide the spinner item
                            TextView tv = new TextView(getContext());
                            tv.setVisibility(View.GONE);
                            mView = tv;
                            tv.setHeight(0);
                        } else {
                            // Return spinner list items at other positions as it is
                            mView = super.getDropDownView(position, null, parent);
                        }
                    }
                }

                // Any other status or relation combination leaves the row unset, so it falls back
                // to the normal view and all six rows show.
                if (mView == null) {
                    mView = super.getDropDownView(position, null, parent);
                }
                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };

        // The dropdown rows use the platform's dropdown item layout, while the closed spinner uses
        // the custom layout given to the adapter.
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        relationshipSpinner.setAdapter(dataAdapter);

    }

}
