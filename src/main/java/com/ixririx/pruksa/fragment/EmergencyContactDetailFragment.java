/*
 * Shows one emergency contact from values passed in the fragment arguments, lets the user call its
 * number and, for RESIDENT contacts, remove the link after a confirmation. onCreate reads the
 * session token and copies each argument into a string field, and onCreateView fills the views
 * from those fields and wires the buttons. Removal runs showConfirmDialog, then a network and host
 * check, then DeleteEmergencyLinkTask. The task's background step writes the shared response and
 * success fields, and its UI step reads them. On success it broadcasts a refresh and pops the back
 * stack, showing again the action bar that onCreateView hid.
 */
package com.ixririx.pruksa.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.HashMap;

/**
 * Shows one emergency contact picked in EmergencyContactFragment. Its details arrive in the
 * arguments, so nothing is fetched. Contacts of the user's own group (sType RESIDENT) can be
 * removed; the management, guard and committee groups are read only.
 */
public class EmergencyContactDetailFragment extends Fragment {

    private String logTag = "EmergencyContactDetail";
    /**
     * Sent as sAction so the server runs the delete operation instead of another action on the
     * same endpoint.
     */
    private String deleteAction = "deleteEmergencyLink";

    private SessionManager sessionManager;
    /**
     * Session token, sent to the server as sToken with the delete request.
     */
    private String token = "";
    /**
     * Every argument defaults to "" when its key is absent, so later equals calls never meet null;
     * a missing key and an empty value then look the same.
     */
    private String emergencyId = "", name = "", mobile = "", photo = "", status = "", gender = "",
            linkToken = "", addedFrom = "", unitNo = "", hasDevices = "", groupType = "";

    private ImageButton backButton, callButton;
    private TextView titleText, nameText, mobileText, unitNoText, statusText, noDeviceText;
    private ImageView photoImage;
    private Button removeButton;
    private AlertDialog confirmDialog;

    /**
     * Replaced with a new instance each time the delete task runs.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * Written by doInBackground on the worker thread and read in onPostExecute on the UI thread;
     * AsyncTask runs the two in that order, so the UI step sees the stored values.
     */
    HashMap<String, Object> response;
    boolean success;
    ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");

        Bundle args = getArguments();
        if (args != null) {
            emergencyId = args.getString("iEmergencyId", "");
            name = args.getString("sName", "");
            mobile = args.getString("sMobile", "");
            photo = args.getString("sPhoto", "");
            status = args.getString("sStatus", "");
            gender = args.getString("sGender", "");
            linkToken = args.getString("sLinkToken", "");
            addedFrom = args.getString("sAddedFrom", "");
            unitNo = args.getString("sUnitNo", "");
            hasDevices = args.getString("hasDevices", "");
            groupType = args.getString("sType", "");
            Log.d(logTag, "bundle: " + args);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_emergency_contact_detail, container, false);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        titleText = (TextView) view.findViewById(R.id.tv_ece_fragment_name);
        photoImage = (ImageView) view.findViewById(R.id.img_photo);
        nameText = (TextView) view.findViewById(R.id.tv_name);
        mobileText = (TextView) view.findViewById(R.id.tv_mobile);
        unitNoText = (TextView) view.findViewById(R.id.tv_unit_no);
        statusText = (TextView) view.findViewById(R.id.tv_status);
        noDeviceText = (TextView) view.findViewById(R.id.tv_no_device);
        callButton = (ImageButton) view.findViewById(R.id.ib_call);
        removeButton = (Button) view.findViewById(R.id.btn_remove);

        titleText.setText(getResources().getString(R.string.txt_emergency_contact));
        nameText.setText(name);

        // The literal text "null" counts as no number, like an empty string. For example, mobile
        // "null" shows "-" and leaves the call button disabled at half opacity.
        boolean hasMobile = !mobile.equals("") && !mobile.equals("null");
        mobileText.setText(hasMobile ? mobile : "-");
        callButton.setEnabled(hasMobile);
        callButton.setAlpha(hasMobile ? 1.0f : 0.5f);

        // The unit row uses the same rule: empty or "null" hides it completely instead of showing
        // a dash.
        if (!unitNo.equals("") && !unitNo.equals("null")) {
            unitNoText.setText(unitNo);
            unitNoText.setVisibility(View.VISIBLE);
        } else {
            unitNoText.setVisibility(View.GONE);
        }

        // "P" is a contact who has not accepted yet, as in the list rows.
        if (status.equalsIgnoreCase("P")) {
            statusText.setText(getResources().getString(R.string.txt_pending));
            statusText.setVisibility(View.VISIBLE);
        } else {
            statusText.setVisibility(View.GONE);
        }

        // A contact without the app on any device gets no alert, only a call.
        noDeviceText.setVisibility(hasDevices.equalsIgnoreCase("N") ? View.VISIBLE : View.GONE);

        // The checks run in order: a real photo URL wins, then GUARD contacts get the security
        // logo whatever their gender, then "F" gets the female default, and anything else,
        // including "", gets the male default.
        if (!photo.equals("") && !photo.equals("null")) {
            imageLoader.displayImage(photo, photoImage);
        } else if (groupType.equals("GUARD")) {
            photoImage.setImageResource(R.drawable.default_security_logo);
        } else if (gender.equals("F")) {
            photoImage.setImageResource(R.drawable.default_photo_female_user);
        } else {
            photoImage.setImageResource(R.drawable.default_photo_male_user);
        }

        // Only the user's own contacts can be removed.
        removeButton.setVisibility(groupType.equals("RESIDENT") ? View.VISIBLE : View.GONE);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_CALL places the call at once rather than only opening the dialer; the
                // chooser shows txt_action_no_app as its title.
                Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobile));
                startActivity(Intent.createChooser(dialIntent, getResources().getString(R.string.txt_action_no_app)));
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal is only reached through the confirmation dialog, never straight from the
                // button.
                showConfirmDialog();
            }
        });

        return view;
    }

    /**
     * Builds a yes/cancel dialog from the shared two-button layout. The dialog is kept in
     * confirmDialog so both button listeners can dismiss it.
     */
    private void showConfirmDialog() {
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout);
        builder.setCancelable(true);

        LinearLayout rootLayout = (LinearLayout) layout.findViewById(R.id.layout_root);
        Button yesButton = (Button) layout.findViewById(R.id.btn_positive);
        Button cancelButton = (Button) layout.findViewById(R.id.btn_negative);
        TextView msgText = (TextView) layout.findViewById(R.id.tv_msg);
        ImageView iconImage = (ImageView) layout.findViewById(R.id.img_icon);

        // The rounded backgrounds are applied only from Lollipop on; older versions keep the
        // layout's own backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            yesButton.setBackgroundResource(R.drawable.common_dialog_button_right);
            cancelButton.setBackgroundResource(R.drawable.common_dialog_button_left);
        }
        yesButton.setText(getResources().getString(R.string.txt_action_yes));
        cancelButton.setText(getResources().getString(R.string.txt_action_cancel));
        iconImage.setImageResource(R.drawable.icon_alert);
        msgText.setText(getResources().getString(R.string.txt_confirm_remove_emergency_contact));

        confirmDialog = builder.create();
        // A transparent window lets the layout's own background shape show instead of the default
        // dialog frame.
        confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        confirmDialog.show();

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the checks, so a connection error message does not
                // appear on top of it.
                confirmDialog.dismiss();
                // The network check comes first, then the host check; either failure shows a
                // message and sends no request.
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isHostReachable()) {
                        // The current field values are handed to the task's constructor, so the
                        // request uses the values held at the time of the click.
                        new DeleteEmergencyLinkTask(deleteAction, token, emergencyId, linkToken).execute();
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
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });
    }

    /**
     * Removes the link to this contact. On success the contact list is asked to reload and this
     * screen closes.
     */
    private class DeleteEmergencyLinkTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        /**
         * These are held in final fields for the life of the task, separate from the fragment
         * fields of the same names.
         */
        private final String action, token, emergencyId, linkToken;

        DeleteEmergencyLinkTask(String action, String token, String emergencyId, String linkToken) {
            this.action = action;
            this.token = token;
            this.emergencyId = emergencyId;
            this.linkToken = linkToken;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog opens on the UI thread before the request, and onPostExecute
            // always closes it, whatever the outcome.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A fresh RequestParams ensures that keys from an earlier run are not sent again.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iEmergencyId", emergencyId);
            requestParams.put("sLinkToken", linkToken);

            response = webService.sendRequest(requestParams);
            // Boolean.parseBoolean is true only for the text "true" in any letter case, so any
            // other value of "success" is handled as a failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is dismissed before the isAdded check, so it closes even when the
            // fragment has gone.
            CommonUtilities.dismissProgressDialog();
            // The fragment may have been removed while the request ran; returning here avoids
            // using getActivity when it may be null.
            if (!isAdded())
                return;
            if (success) {
                // The broadcast goes out before popBackStack, while the fragment is still attached
                // to its activity.
                getActivity().sendBroadcast(new Intent("com.ixririx.pruksa.refresh_emergency_contact"));
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
                getActivity().getSupportFragmentManager().popBackStack();
            } else {
                // The server's "error" value is shown to the user as it arrived.
                CommonUtilities.showMessageDialog(getActivity(), response.get("error").toString(), false);
            }
        }
    }
}
