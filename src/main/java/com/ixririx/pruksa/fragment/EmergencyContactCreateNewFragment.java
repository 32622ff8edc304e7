/*
 * Lets a user type in an emergency contact, checks that the name and mobile are filled, joins the
 * chosen country code to the mobile number and posts it with the session token as
 * addEmergencyContact. The support action bar is hidden while the screen is open and shown again
 * on both ways out, the back button and a successful save. AddEmergencyContactTask sends the
 * request off the main thread and stores the outcome in the fragment's response and success
 * fields. Its onPostExecute reads them to either broadcast a reload and close, or show the
 * server's error.
 */
package com.ixririx.pruksa.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.CCP.CountryCodePicker;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.HashMap;

/**
 * Adds an emergency contact who is not picked from the unit or the neighbours: a name, a gender
 * and a mobile number typed in. After saving, the contact list is asked to reload and this screen
 * closes.
 */
public class EmergencyContactCreateNewFragment extends Fragment {

    private String logTag = "EmergencyContactCreateNew";
    private String addAction = "addEmergencyContact";

    private SessionManager sessionManager;
    private String token = "";

    private ImageButton backButton;
    private TextView titleText;
    private EditText nameEdit, mobileEdit;
    private Spinner genderSpinner;
    private CountryCodePicker countryCodePicker;
    private Button saveButton;

    RequestParams requestParams = new RequestParams();
    HashMap<String, Object> response;
    boolean success;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // redirectToLogin runs before the token is read; a session map with no "token" entry
        // yields null here rather than the empty default.
        sessionManager.redirectToLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_emergency_contact_create_new, container, false);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        titleText = (TextView) view.findViewById(R.id.tv_ece_fragment_name);
        nameEdit = (EditText) view.findViewById(R.id.edt_name);
        genderSpinner = (Spinner) view.findViewById(R.id.spin_gender);
        countryCodePicker = (CountryCodePicker) view.findViewById(R.id.ccp);
        mobileEdit = (EditText) view.findViewById(R.id.edt_mobile);
        saveButton = (Button) view.findViewById(R.id.btn_save);

        titleText.setText(getResources().getString(R.string.txt_emergency_contact));
        countryCodePicker.registerCarrierNumberEditText(mobileEdit);

        // Position 0 is "M" and position 1 is "F"; the save handler depends on this order.
        String[] genders = new String[]{getResources().getString(R.string.txt_male), getResources().getString(R.string.txt_female)};
        ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, genders);
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(genderAdapter);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                // Errors from an earlier attempt are cleared so only the current problem is
                // flagged.
                nameEdit.setError(null);
                mobileEdit.setError(null);

                String name = nameEdit.getText().toString().trim();
                String mobile = mobileEdit.getText().toString().trim();

                // Fields are checked in order, so when both are empty only the name gets an error
                // and focus.
                if (TextUtils.isEmpty(name)) {
                    nameEdit.setError(getString(R.string.error_field_required));
                    nameEdit.requestFocus();
                } else if (TextUtils.isEmpty(mobile)) {
                    mobileEdit.setError(getString(R.string.error_field_required));
                    mobileEdit.requestFocus();
                } else {
                    // Any position other than 1 is sent as "M", including the no-selection value
                    // -1.
                    String gender = genderSpinner.getSelectedItemPosition() == 1 ? "F" : "M";
                    // One leading zero is dropped before the country code is prepended: with +44
                    // picked and "0123456789" typed, sMobile becomes "+44123456789", while "00123"
                    // becomes "+440123" since only the first zero goes.
                    String fullMobile = countryCodePicker.getSelectedCountryCodeWithPlus() + mobile.replaceFirst("^0", "");

                    // The device network is checked before the host; either failure dismisses any
                    // open progress dialog and shows its message instead of starting the task.
                    if (CommonUtilities.isNetworkAvailable(getActivity())) {
                        if (CommonUtilities.isHostReachable()) {
                            new AddEmergencyContactTask(addAction, token, name, gender, fullMobile).execute();
                            // The logged-out flag is cleared only once a request has been started.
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
            }
        });

        return view;
    }

    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    private class AddEmergencyContactTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        /**
         * Copies of the values read at click time, so later edits to the form do not change what
         * this task sends.
         */
        private final String action, token, name, gender, mobile;

        AddEmergencyContactTask(String action, String token, String name, String gender, String mobile) {
            this.action = action;
            this.token = token;
            this.name = name;
            this.gender = gender;
            this.mobile = mobile;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The shared requestParams field is rebuilt for each request; response and success are
            // likewise fragment fields that this task overwrites.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sName", name);
            requestParams.put("sGender", gender);
            requestParams.put("sMobile", mobile);

            response = webService.sendRequest(requestParams);
            // The response map must hold a "success" entry; only a value whose text is "true",
            // ignoring case, counts as saved.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            // The dialog is dismissed first so it cannot outlive the fragment; after that, nothing
            // touches the activity once the fragment is detached.
            if (!isAdded())
                return;
            if (success) {
                // Tells the emergency contact list to reload so the new entry appears after this
                // screen pops.
                getActivity().sendBroadcast(new Intent("com.ixririx.pruksa.refresh_emergency_contact"));
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
                getActivity().getSupportFragmentManager().popBackStack();
            } else {
                Log.e(logTag, "Couldn't add the contact");
                // On failure the screen stays open with the entered values, and the response's
                // "error" entry is shown as the message.
                CommonUtilities.showMessageDialog(getActivity(), response.get("error").toString(), false);
            }
        }
    }
}
