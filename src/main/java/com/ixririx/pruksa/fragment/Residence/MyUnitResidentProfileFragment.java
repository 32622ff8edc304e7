/*
 * Shows one resident's details and lets a unit owner or master tenant remove that resident.
 * onCreate reads the session token and user id, and the resident's details from the fragment
 * arguments. onCreateView fills the views and decides whether the activation panel and the remove
 * button are shown. Removing goes through a confirmation dialog, then through RemoveResidentTask.
 * The task sends the request on a background thread and leaves the reply in the fragment fields
 * response and success, which onPostExecute reads on the main thread. On success the back stack is
 * cleared and a new residents list replaces the container; on failure the server's error text is
 * shown.
 */
package com.ixririx.pruksa.fragment.Residence;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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
 * One resident of the user's unit, opened from the unit residents list. A resident still pending
 * activation shows the activation code, which can be shared. The unit's owner (or master tenant)
 * can remove another resident: an active one with deleteResident, a pending or rejected one with
 * deletePendingResident. After a removal the residents list is opened again.
 */
public class MyUnitResidentProfileFragment extends Fragment {

    private String tag = "MyUnitResidentProfileFragment";
    /**
     * Sent as sAction. The confirm handler picks deleteResident only for status "A"; every other
     * status, including an empty or unknown one, uses deletePendingResident.
     */
    private String deleteAction = "deleteResident", deletePendingAction = "deletePendingResident";

    /**
     * sessionUserId is compared with the resident's userId so the remove button stays hidden on
     * the user's own entry.
     */
    private String token = "", sessionUserId = "";
    /**
     * Bundle.getString with a default returns "" for a missing or null value, so these fields are
     * never null after onCreate. The literal text "null" is still possible, and is checked for
     * where it matters.
     */
    private String userId = "", userName = "", relation = "", ownerRelation = "", status = "",
            activationCode = "", unitId = "", profileId = "", email = "", photo = "";

    private ImageButton backButton;
    private TextView titleText, nameText, relationText, emailText, statusText, activationCodeText;
    private ImageView photoImage;
    private LinearLayout activationLayout;
    private Button shareButton, removeButton;
    private AlertDialog confirmDialog;

    /**
     * Shared with RemoveResidentTask: doInBackground writes response and success, and
     * onPostExecute reads them after the background step has finished.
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
        // Sent as sToken with the removal request.
        token = user.get("token");
        sessionUserId = user.get("userid");

        Bundle bundle = getArguments();
        if (bundle != null) {
            userId = bundle.getString("USER_ID", "");
            userName = bundle.getString("USER_NAME", "");
            relation = bundle.getString("USER_RELATION", "");
            ownerRelation = bundle.getString("UNIT_OWNER_RELATION", "");
            status = bundle.getString("USER_STATUS", "");
            activationCode = bundle.getString("USER_ACTIVATION_CODE", "");
            unitId = bundle.getString("UNIT_ID", "");
            profileId = bundle.getString("PROFILE_ID", "");
            email = bundle.getString("EMAIL", "");
            photo = bundle.getString("PHOTO", "");
            Log.d(tag, "bundle: " + bundle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_unit_resident_profile, container, false);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        titleText = (TextView) view.findViewById(R.id.tv_host_name);
        photoImage = (ImageView) view.findViewById(R.id.img_photo);
        nameText = (TextView) view.findViewById(R.id.tv_name);
        relationText = (TextView) view.findViewById(R.id.tv_relationship);
        emailText = (TextView) view.findViewById(R.id.tv_email);
        statusText = (TextView) view.findViewById(R.id.tv_status);
        activationLayout = (LinearLayout) view.findViewById(R.id.ll_activation);
        activationCodeText = (TextView) view.findViewById(R.id.tv_activation_code);
        shareButton = (Button) view.findViewById(R.id.btn_share);
        removeButton = (Button) view.findViewById(R.id.btn_remove);

        titleText.setText(getResources().getString(R.string.txt_resident));
        nameText.setText(userName);
        relationText.setText(relation);
        // An empty email and the literal "null" both display as "-".
        emailText.setText(email.equals("") || email.equals("null") ? "-" : email);

        // Any other photo value is handed to the image loader as its source. Empty or "null" shows
        // the default picture instead.
        if (!photo.equals("") && !photo.equals("null")) {
            ImageLoader.getInstance().displayImage(photo, photoImage);
        } else {
            photoImage.setImageResource(R.drawable.default_photo_male_user);
        }

        // Status codes as in the residents list: A active, P/PA pending activation, PR pending
        // approval, R rejected.
        boolean pendingActivation = status.equalsIgnoreCase("P") || status.equalsIgnoreCase("PA");
        if (status.equalsIgnoreCase("A")) {
            statusText.setText(getResources().getString(R.string.txt_active));
        } else if (pendingActivation) {
            statusText.setText(getResources().getString(R.string.txt_pending_activation));
        } else if (status.equalsIgnoreCase("PR")) {
            statusText.setText(getResources().getString(R.string.txt_pending_approval));
        } else if (status.equalsIgnoreCase("R")) {
            statusText.setText(getResources().getString(R.string.txt_pending_rejected));
        } else {
            statusText.setText("");
        }

        // The activation panel needs both a pending-activation status and a real code. For
        // example, status "A" with code "X1" keeps the panel hidden, and so does status "P" with
        // code "null".
        if (pendingActivation && !activationCode.equals("") && !activationCode.equals("null")) {
            activationLayout.setVisibility(View.VISIBLE);
            activationCodeText.setText(activationCode);
        } else {
            activationLayout.setVisibility(View.GONE);
        }

        // Worked case: ownerRelation "OWNER", userId "12" and sessionUserId "12" give false, so
        // the owner cannot remove themselves. ownerRelation "TENANT" gives false for any resident.
        boolean canManage = (ownerRelation.equalsIgnoreCase("OWNER") || ownerRelation.equalsIgnoreCase("MASTERTENANT"))
                && !userId.equals(sessionUserId);
        removeButton.setVisibility(canManage ? View.VISIBLE : View.GONE);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
                // Returns to the back stack entry beneath this one.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The shared text is the localized label, then ": ", then the code.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.txt_activation_code) + ": " + activationCode);
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.txt_action_no_app)));
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmDialog();
            }
        });

        return view;
    }

    /**
     * Builds a custom two-button dialog that asks whether to remove the resident, and wires its
     * buttons to start the removal or close the dialog.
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

        // The dialog drawables are applied only on API 21 and newer; older versions keep the
        // layout's own backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            yesButton.setBackgroundResource(R.drawable.common_dialog_button_right);
            cancelButton.setBackgroundResource(R.drawable.common_dialog_button_left);
        }
        yesButton.setText(getResources().getString(R.string.txt_action_yes));
        cancelButton.setText(getResources().getString(R.string.txt_action_cancel));
        iconImage.setImageResource(R.drawable.icon_alert);
        // The string resource holds the placeholder "[resident_name]", which is swapped for the
        // resident's name.
        msgText.setText(getResources().getString(R.string.txt_confirm_remove_resident).replace("[resident_name]", userName));

        confirmDialog = builder.create();
        // A transparent window background means only the layout's own background drawable is
        // visible.
        confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        confirmDialog.show();

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before the network checks, so a failed check leaves only
                // the message dialog on screen.
                confirmDialog.dismiss();
                // For example, status "PR" or "R" sends deletePendingResident, and "A" sends
                // deleteResident.
                String action = status.equalsIgnoreCase("A") ? deleteAction : deletePendingAction;
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isHostReachable()) {
                        // The current token, resident id, profile id and unit id are passed in, so
                        // the task keeps the values from the moment of the tap.
                        new RemoveResidentTask(action, token, userId, profileId, unitId).execute();
                        // Cleared each time a request is actually sent.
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

    private class RemoveResidentTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        /**
         * residentId carries the resident's userId and propertyId carries the unitId.
         */
        private final String action, token, residentId, profileId, propertyId;

        RemoveResidentTask(String action, String token, String residentId, String profileId, String propertyId) {
            this.action = action;
            this.token = token;
            this.residentId = residentId;
            this.profileId = profileId;
            this.propertyId = propertyId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This progress dialog stays up until onPostExecute dismisses it.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A new RequestParams object for each run, so no keys carry over from an earlier
            // request.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iResidentId", residentId);
            requestParams.put("iProfileId", profileId);
            requestParams.put("iPropertyId", propertyId);

            response = webService.sendRequest(requestParams);
            // The reply must hold a "success" entry. parseBoolean accepts only "true" in any
            // letter case, so a value such as "1" counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The progress dialog is dismissed before the isAdded check, so it does not stay on
            // screen if the fragment has been detached meanwhile.
            CommonUtilities.dismissProgressDialog();
            // Once detached, getActivity and getResources are no longer usable, so the result is
            // dropped.
            if (!isAdded())
                return;
            if (success) {
                // As after adding a resident: unwind to the first entry, then open a fresh list.
                FragmentManager fm = getActivity().getSupportFragmentManager();
                if (fm.getBackStackEntryCount() > 0) {
                    // Popping entry 0 inclusively removes it and every entry above it. For
                    // example, entries [list, profile] both go, which leaves the stack empty.
                    fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.replace(R.id.frame_container, new MyUnitResidentsListFragmentNew());
                // The new list becomes the only back stack entry, under the name given here.
                transaction.addToBackStack("UserEditProfileFragment");
                transaction.commit();
            } else {
                // The server's error text is shown exactly as received.
                CommonUtilities.showMessageDialog(getActivity(), response.get("error").toString(), false);
            }
        }
    }
}
