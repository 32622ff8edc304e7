/*
 * Shows a scanned resident's photo, name and unit, taken from the fragment arguments, and lets the
 * guard record an entry or exit for them. The in and out buttons both call logEntry, which checks
 * connectivity and starts AddResidentEntryTask with type IN or OUT. The task posts the resident
 * and property ids to the web service; on success it shows a toast and returns to the scanner
 * through backToScanner. The toolbar back button uses that same return path.
 */
package com.ixririx.pruksa.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.HashMap;

/**
 * Profile of a resident whose QR code the guard scanned in ScanQRcodeFragment2. The guard logs
 * the resident in or out; either way the scanner is shown again and scanning resumes.
 */
public class ScanQRResidentFragment extends Fragment {

    private String logTag = "ScanQRResidentFragment";
    private String entryAction = "addResidentEntry";

    private SessionManager sessionManager;
    private String token = "";
    /**
     * Bundle values that are missing or null fall back to empty strings, so the later
     * equalsIgnoreCase and trim calls get a non-null value.
     */
    private String photo = "", name = "", gender = "", unit = "", residentId = "", propertyId = "", fragmentFromRoot = "";

    private ImageView photoImage;
    private TextView nameText, unitText;
    private Button inButton, outButton;

    /**
     * These are shared with AddResidentEntryTask: doInBackground writes the request, reply and
     * success flag, and onPostExecute reads them.
     */
    RequestParams requestParams = new RequestParams();
    HashMap<String, Object> response;
    boolean success;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");

        Bundle bundle = getArguments();
        if (bundle != null) {
            photo = bundle.getString("photo", "");
            name = bundle.getString("name", "");
            gender = bundle.getString("gender", "");
            unit = bundle.getString("unit", "");
            residentId = bundle.getString("residentId", "");
            propertyId = bundle.getString("propertyId", "");
            fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT", "");
            Log.d(logTag, "bundle: " + bundle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scan_qr_resident, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        TextView toolbarTitle = (TextView) getActivity().findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.txt_resident_profile));
        ImageButton toolbarIcon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        toolbarIcon.setVisibility(View.GONE);
        ImageButton backButton = (ImageButton) getActivity().findViewById(R.id.toolbar_back_btn);
        backButton.setVisibility(View.VISIBLE);
        // The back button belongs to the activity, so this replaces whatever click listener it had
        // before.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToScanner();
            }
        });

        photoImage = (ImageView) view.findViewById(R.id.img_photo);
        nameText = (TextView) view.findViewById(R.id.tv_name);
        unitText = (TextView) view.findViewById(R.id.tv_unit_no);
        inButton = (Button) view.findViewById(R.id.btn_in);
        outButton = (Button) view.findViewById(R.id.btn_out);

        nameText.setText(name);
        unitText.setText(unit);

        // The photo is used unless it is blank or the text "null"; otherwise the default follows
        // the gender, and anything but "F" gets the male picture.
        if (photo != null && !photo.equals("null") && !photo.trim().equals("")) {
            ImageLoader.getInstance().displayImage(photo, photoImage);
        } else if (gender.equalsIgnoreCase("F")) {
            photoImage.setImageResource(R.drawable.default_photo_female_user);
        } else {
            photoImage.setImageResource(R.drawable.default_photo_male_user);
        }

        inButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The type string sent here is also what onPostExecute compares to choose the
                // toast text.
                logEntry("IN");
            }
        });

        outButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEntry("OUT");
            }
        });

        return view;
    }

    /**
     * Checks the network first and then the host. On either failure it closes any progress dialog
     * and shows a message instead of sending.
     */
    private void logEntry(String type) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new AddResidentEntryTask(entryAction, token, residentId, propertyId, type).execute();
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
     * Returns to the scanner, which the caller put on the back stack, and restarts its preview.
     */
    private void backToScanner() {
        // popBackStack only queues the pop, so releaseCameraPreview on the next line runs before
        // the scanner is back on screen.
        getActivity().getSupportFragmentManager().popBackStack();
        ScanQRcodeFragment2.releaseCameraPreview();
    }

    private class AddResidentEntryTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action, token, residentId, propertyId, type;

        AddResidentEntryTask(String action, String token, String residentId, String propertyId, String type) {
            this.action = action;
            this.token = token;
            this.residentId = residentId;
            this.propertyId = propertyId;
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Each task builds a fresh params object and replaces the shared field, so no key from
            // an earlier send is left over.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iResidentId", residentId);
            requestParams.put("iPropertyId", propertyId);
            requestParams.put("sType", type);

            response = webService.sendRequest(requestParams);
            // Only a case-insensitive "true" in the reply's success entry counts as success.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            // The progress dialog is closed before the isAdded check, so it does not stay open
            // after the fragment has gone. Below the check, getActivity() has an attached
            // activity.
            if (!isAdded())
                return;
            if (success) {
                // Any type other than "IN" gets the checked-out text.
                String message = type.equals("IN") ? getResources().getString(R.string.txt_resident_checked_in)
                        : getResources().getString(R.string.txt_resident_checked_out);
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                // The screen returns to the scanner only on success, so after an error the guard
                // stays on this profile and can tap again.
                backToScanner();
            } else {
                // When success is false, the reply must carry an error entry for this message.
                CommonUtilities.showMessageDialog(getActivity(), response.get("error").toString(), false);
            }
        }
    }
}
