/*
 * Shows a pre-registered visitor's details, lets the guard edit the visit fields, and on submit
 * saves the details and then checks the visitor in. onCreate copies the arguments into fields that
 * the view setup, submit() and UpdateAndCheckInTask all share. submit() validates the form and
 * writes the edited visit values back into those fields before it starts the task. The task first
 * writes any photos to JPEG files in the cache. It sends the edit request, sends the check-in
 * request only if the edit succeeded, and on success clears the whole back stack.
 */
package com.ixririx.pruksa.fragment.Security;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Second step of checking in a scanned, pre-registered visitor (after EditVisitor1Fragment): the
 * visit itself - purpose, number of visitors, vehicle - then the edited details and photos are
 * saved and the visitor is checked in.
 */
public class EditVisitor2Fragment extends Fragment {

    /**
     * Spinner position i is the label of PURPOSES[i], and submit() indexes this array with the
     * selected position, so the labels list built in onCreateView must stay in this order. These
     * raw values are what is sent as sVisitPurpose.
     */
    private static final String[] PURPOSES = {"FAMILY_FRIEND", "CONTRACTOR", "DROPOFF", "OPENHOUSE", "OTHERS"};

    private Spinner purposeSpinner;
    private EditText noOfVisitorEdit, vehicleNoEdit;
    private CheckBox withVehicleBox;

    /**
     * Sent as sAction: the first value for the save request, the second for the check-in request.
     */
    private String editAction = "editVisitor", checkInAction = "checkInVisitor2";
    private String token = "";
    private String visitorId, visitorName, gender, mobile, idLicenseNo, passportNo, passNo, visitorToken;
    /**
     * Initially taken from the arguments; submit() overwrites them with the validated form values
     * just before the task reads them.
     */
    private String visitPurpose, checkinType, noOfVisitor, withVehicle, vehicleNo;
    private Bitmap visitorPhoto, identityPhoto;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        token = sessionManager.getUserDetails().get("token");

        // The arguments are read without null checks or defaults, so a missing key leaves its
        // field null.
        Bundle args = getArguments();
        visitorId = args.getString("VISITOR_ID");
        visitorName = args.getString("VISITOR_NAME");
        gender = args.getString("VISITOR_GENDER");
        mobile = args.getString("VISITOR_MOBILE");
        visitorPhoto = args.getParcelable("VISITOR_PHOTO");
        idLicenseNo = args.getString("VISITOR_ID_LICENSE");
        passportNo = args.getString("VISITOR_PASSPORT");
        identityPhoto = args.getParcelable("VISITOR_IDENTITY_PHOTO");
        passNo = args.getString("VISITOR_PASS_NO");
        visitorToken = args.getString("VISITOR_TOKEN");
        visitPurpose = args.getString("VISIT_PURPOSE");
        checkinType = args.getString("CHECKIN_TYPE");
        noOfVisitor = args.getString("NO_OF_VISITOR");
        withVehicle = args.getString("WITHVEHICLE");
        vehicleNo = args.getString("VEHICLE_NO");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_visitor_2, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        ImageButton backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        TextView hostNameView = (TextView) view.findViewById(R.id.tv_host_name);
        ImageView photoView = (ImageView) view.findViewById(R.id.img_photo);
        TextView nameView = (TextView) view.findViewById(R.id.tv_visitor_name);
        TextView idNoView = (TextView) view.findViewById(R.id.tv_id_no);
        TextView checkinTypeView = (TextView) view.findViewById(R.id.tv_checkin_type);
        purposeSpinner = (Spinner) view.findViewById(R.id.spin_purpose_of_visit);
        noOfVisitorEdit = (EditText) view.findViewById(R.id.edt_no_of_visitor);
        withVehicleBox = (CheckBox) view.findViewById(R.id.cb_with_vehicle);
        vehicleNoEdit = (EditText) view.findViewById(R.id.edt_vehicle_no);
        Button checkInButton = (Button) view.findViewById(R.id.btn_check_in);

        hostNameView.setText(getResources().getString(R.string.txt_edit_visitor));
        nameView.setText(visitorName);
        // The licence number is shown when present, otherwise the passport number. The request's
        // sIdentityNo and sIdentityType make the same choice.
        idNoView.setText(TextUtils.isEmpty(idLicenseNo) ? passportNo : idLicenseNo);
        checkinTypeView.setText(checkinType);
        if (visitorPhoto != null) {
            photoView.setImageBitmap(visitorPhoto);
        } else {
            // Any gender other than "F" (case-insensitive), including null, gets the male
            // placeholder.
            photoView.setImageResource("F".equalsIgnoreCase(gender) ? R.drawable.default_photo_female_visitor : R.drawable.default_photo_male_visitor);
        }

        ArrayList<String> purposeLabels = new ArrayList<>();
        // Stays 0 (the first purpose) when visitPurpose is null or matches nothing. For example,
        // "contractor" matches CONTRACTOR and selects index 1.
        int selected = 0;
        for (int i = 0; i < PURPOSES.length; i++) {
            purposeLabels.add(CommonUtilities.capitalize(PURPOSES[i]));
            if (PURPOSES[i].equalsIgnoreCase(visitPurpose)) {
                selected = i;
            }
        }
        ArrayAdapter<String> purposeAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, purposeLabels);
        purposeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        purposeSpinner.setAdapter(purposeAdapter);
        purposeSpinner.setSelection(selected);

        // A visitor count is always pre-filled, defaulting to 1 when the argument is empty or
        // absent.
        noOfVisitorEdit.setText(TextUtils.isEmpty(noOfVisitor) ? "1" : noOfVisitor);
        // The listener is attached before setChecked so that an initial change to checked shows
        // the vehicle field.
        withVehicleBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                vehicleNoEdit.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        withVehicleBox.setChecked("Y".equalsIgnoreCase(withVehicle));
        // Still needed because setChecked does not call the listener when the state does not
        // change, for example when the box stays unchecked.
        vehicleNoEdit.setVisibility(withVehicleBox.isChecked() ? View.VISIBLE : View.GONE);
        // Filled even when hidden; submit() ignores this text unless the box is checked.
        vehicleNoEdit.setText(vehicleNo);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        checkInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        return view;
    }

    private void submit() {
        String total = noOfVisitorEdit.getText().toString().trim();
        int count;
        // Empty input and numbers too large for an int both become 0 here, and the check below
        // rejects them.
        try {
            count = total.equals("") ? 0 : Integer.parseInt(total);
        } catch (NumberFormatException e) {
            count = 0;
        }
        // TextUtils.isDigitsOnly("") is true, so the empty case needs its own check. For example,
        // "0" gives count 0 and is rejected, "2a" fails the digit check, and "99999999999" passes
        // it but overflowed to 0 and is rejected.
        if (!TextUtils.isDigitsOnly(total) || total.equals("") || count < 1) {
            noOfVisitorEdit.setError(getString(R.string.error_field_required));
            noOfVisitorEdit.requestFocus();
            return;
        }
        String vehicle = vehicleNoEdit.getText().toString().trim();
        if (withVehicleBox.isChecked() && vehicle.equals("")) {
            vehicleNoEdit.setError(getString(R.string.error_field_required));
            vehicleNoEdit.requestFocus();
            return;
        }
        // Only values that passed validation reach the fields the task sends. vehicleNo is cleared
        // when the box is unchecked so stale text is not submitted.
        noOfVisitor = total;
        withVehicle = withVehicleBox.isChecked() ? "Y" : "N";
        vehicleNo = withVehicleBox.isChecked() ? vehicle : "";
        visitPurpose = PURPOSES[purposeSpinner.getSelectedItemPosition()];

        // The task starts only when both the network and the host are reachable. Otherwise any
        // open progress dialog is closed and the matching message is shown.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new UpdateAndCheckInTask().execute();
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
     * Writes a photo to the cache for the multipart upload; null when there is none.
     */
    private File toFile(Bitmap bitmap, String name) {
        if (bitmap == null) {
            return null;
        }
        // The file name depends only on visitorId, so each submit overwrites the previous file for
        // that visitor.
        File file = new File(getActivity().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 80. A failed compress returns null just like an IO error, and
            // try-with-resources closes the stream in both cases.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out) ? file : null;
        } catch (IOException e) {
            Log.e("EditVisitor2Fragment", "Error :" + e.getMessage());
            return null;
        }
    }

    /**
     * Saves the visitor's details and photos (editVisitor), then checks the visitor in
     * (checkInVisitor2) with the visitor pass number as the reference.
     */
    private class UpdateAndCheckInTask extends AsyncTask<Void, Void, Void> {
        /**
         * success and error are written in doInBackground and read in onPostExecute; success stays
         * false unless a response says otherwise.
         */
        WebService webService = new WebService();
        private File photoFile, identityFile;
        private Boolean success = false;
        private String error = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the files exist before the request
            // is built.
            photoFile = toFile(visitorPhoto, "visitor_" + visitorId + ".jpg");
            identityFile = toFile(identityPhoto, "identity_" + visitorId + ".jpg");
            // A photo that exists but could not be written sets error. doInBackground then sends
            // nothing, and onPostExecute shows this message because success is still false.
            if ((visitorPhoto != null && photoFile == null) || (identityPhoto != null && identityFile == null)) {
                error = "Unable to save the photo. Please try again.";
            }
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (!error.isEmpty()) {
                return null;
            }
            RequestParams requestParams = new RequestParams();
            requestParams.put("sRequestType", "POST");
            requestParams.put("sAction", editAction);
            requestParams.put("sToken", token);
            requestParams.put("iVisitorId", visitorId);
            requestParams.put("sVisitorName", visitorName);
            // "IC" when a licence number exists, otherwise "PASSPORT", matching the number sent
            // just below.
            requestParams.put("sIdentityType", TextUtils.isEmpty(idLicenseNo) ? "PASSPORT" : "IC");
            requestParams.put("sIdentityNo", TextUtils.isEmpty(idLicenseNo) ? passportNo : idLicenseNo);
            requestParams.put("sGender", gender);
            requestParams.put("sMobile", mobile);
            requestParams.put("sVehicleNo", vehicleNo);
            requestParams.put("iTotalVisitor", noOfVisitor);
            requestParams.put("sVisitPurpose", visitPurpose);
            requestParams.put("sReference", passNo);
            // If a file cannot be attached, the FileNotFoundException is logged and the request
            // goes out without that photo.
            try {
                if (photoFile != null) {
                    requestParams.put("visitorPhoto1", photoFile);
                }
                if (identityFile != null) {
                    requestParams.put("identityPhoto1", identityFile);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            HashMap<String, Object> response = webService.sendRequest(requestParams);
            // The response must contain "success". parseBoolean is true only for the text "true"
            // in any case. error becomes "null" when the key is absent.
            success = Boolean.parseBoolean(response.get("success").toString());
            error = String.valueOf(response.get("error"));
            Log.d("RESPONSE", String.valueOf(response));
            // The check-in is sent only after the save succeeded; otherwise the save's error is
            // what gets shown.
            if (!success) {
                return null;
            }

            // A fresh RequestParams keeps the save fields and photo files out of the check-in
            // request.
            requestParams = new RequestParams();
            requestParams.put("sRequestType", "GET");
            requestParams.put("sAction", checkInAction);
            requestParams.put("sToken", token);
            requestParams.put("iVisitorId", visitorId);
            requestParams.put("sReference", passNo);
            requestParams.put("sVisitorToken", visitorToken);
            response = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            error = String.valueOf(response.get("error"));
            Log.d("RESPONSE", String.valueOf(response));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is dismissed before the isAdded check, so it closes even if the fragment
            // has been detached.
            CommonUtilities.dismissProgressDialog();
            // Once detached, getActivity() would be null, so nothing further is shown.
            if (!isAdded()) {
                return;
            }
            if (success) {
                // Back to the guard's home screen, where the check-in is confirmed.
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack.
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                // The "[visitor_name]" placeholder in the string resource is replaced with the
                // visitor's name.
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.txt_visitor_checked_in).replace("[visitor_name]", visitorName), false);
            } else {
                CommonUtilities.showMessageDialog(getActivity(), error, false);
            }
        }
    }
}
