/*
 * Loads one security guard by id from the web service and fills a profile page with call, SMS,
 * e-mail and edit actions. onCreate reads the token and user type from the session and the guard
 * id from the iUserID argument. onCreateView hides the activity's action bar, works out whether
 * the user may edit, binds listeners and starts GetGuardTask. The task's onPostExecute stores the
 * parsed guard in the guard field, fills the views, enables the contact buttons from the data and
 * only then shows the edit button. Back shows the action bar again and pops the back stack.
 */
package com.ixririx.pruksa.fragment;

import android.content.Intent;
import android.net.Uri;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.entity.SecurityGuard;
import com.ixririx.pruksa.fragment.Admin.EditSecurityGuardFragment;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.DownloadProfilePhoto;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile of one security guard ("iUserID"), with call, message and e-mail actions. OWNER and
 * STAFF who may edit the guards get the edit button, which opens EditSecurityGuardFragment.
 */
public class SecurityUserProfileFragment extends Fragment {

    private ImageButton editButton, callButton, messageButton, emailButton;
    private ImageView photoView;
    private ProgressBar progressBar;
    private TextView nameView, positionView, mobileView, emailView, nationalityView, idNoView, permitView;

    /**
     * Sent as sAction to select the single-guard lookup.
     */
    private String action = "getSecurityGuard2";
    /**
     * guardId stays empty when the fragment was created without arguments.
     */
    private String token = "", userType = "", guardId = "";
    private SecurityGuard guard;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        // The user type decides, together with the system roles, whether the edit button can
        // appear.
        userType = user.get("usertype");

        Bundle bundle = getArguments();
        if (bundle != null) {
            // SecurityGuardInfoTabFragment fills this from the tapped row's UserId.
            guardId = bundle.getString("iUserID");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_security_user_profile, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        ImageButton backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        TextView hostNameView = (TextView) view.findViewById(R.id.tv_host_name);
        editButton = (ImageButton) view.findViewById(R.id.img_edit);
        photoView = (ImageView) view.findViewById(R.id.img_photo);
        progressBar = (ProgressBar) view.findViewById(R.id.pBar);
        nameView = (TextView) view.findViewById(R.id.tv_name);
        positionView = (TextView) view.findViewById(R.id.tv_position);
        mobileView = (TextView) view.findViewById(R.id.tv_mobile);
        emailView = (TextView) view.findViewById(R.id.tv_email);
        nationalityView = (TextView) view.findViewById(R.id.tv_nationality);
        idNoView = (TextView) view.findViewById(R.id.tv_id_no);
        permitView = (TextView) view.findViewById(R.id.tv_working_permit);
        callButton = (ImageButton) view.findViewById(R.id.img_call);
        messageButton = (ImageButton) view.findViewById(R.id.img_message);
        emailButton = (ImageButton) view.findViewById(R.id.img_email);

        // The header label is always the guards title, whichever screen opened the profile.
        hostNameView.setText(getResources().getString(R.string.txt_security_guards));

        // Editing is for the management, and only with the guards' edit permission where roles apply.
        boolean canEdit = userType.equals("OWNER") || userType.equals("STAFF");
        // The role check applies only when a system role is in force and the manager map has
        // entries, and then its answer replaces the OWNER/STAFF result. For example, a STAFF user
        // whose SECURITY_SECURITY_GUARDS manager cannot edit ends with canEdit false. Any other
        // user type is already false and skips the lookup.
        if (canEdit && CommonUtilities.hasSystemRole && !CommonUtilities.systemRoleManagers.isEmpty()) {
            canEdit = CommonUtilities.systemRoleManagers.get("SECURITY_SECURITY_GUARDS").canEdit();
        }
        // Kept hidden until a guard has loaded. The edit listener does not check for null, so this
        // hiding is what stops it opening the editor with no guard.
        editButton.setVisibility(View.GONE);
        // A final copy is needed to hand the result to the task, which applies it only after a
        // successful load.
        final boolean editable = canEdit;

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                // The action bar hidden in onCreateView is shown again here because nothing else
                // in this fragment restores it.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                // The editor receives the loaded guard as a Serializable under securityGuardObj.
                args.putSerializable("securityGuardObj", guard);
                Fragment fragment = new EditSecurityGuardFragment();
                fragment.setArguments(args);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // This fragment sits directly in frame_container, so it hides itself rather than a
                // parent, and Back from the editor shows it again.
                transaction.hide(SecurityUserProfileFragment.this);
                transaction.add(R.id.frame_container, fragment);
                transaction.addToBackStack("SecurityUserProfile");
                transaction.commit();
            }
        });

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (guard == null) return;
                // Opens the dialer with the mobile number filled in, without placing the call.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + guard.getMobile(true))));
            }
        });

        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (guard == null) return;
                // smsto: opens a messaging app addressed to the guard's mobile.
                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + guard.getMobile(true))));
            }
        });

        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (guard == null) return;
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + guard.getEmail(true)));
                // The chooser lets the user pick a mail app, titled with the txt_action_no_app
                // string.
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.txt_action_no_app)));
            }
        });

        if (CommonUtilities.isNetworkAvailable(getActivity()) && CommonUtilities.isHostReachable()) {
            // The edit decision is passed to the task so the button appears only once data is
            // loaded.
            new GetGuardTask(action, token, guardId, editable).execute();
            CommonUtilities.loggedOutFlag = false;
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
        return view;
    }

    private class GetGuardTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action, token, guardId;
        private final boolean editable;
        private Boolean success = false;
        private SecurityGuard loaded;

        GetGuardTask(String action, String token, String guardId, boolean editable) {
            this.action = action;
            this.token = token;
            this.guardId = guardId;
            this.editable = editable;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A progress dialog covers the screen while the guard loads and is dismissed in
            // onPostExecute.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            RequestParams requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            // The guard id is sent as iSecurityGuardId.
            requestParams.put("iSecurityGuardId", guardId);

            HashMap<String, Object> response = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (success) {
                try {
                    // The requested id is given to SecurityGuard together with the data object, so
                    // the record keeps the id that was asked for.
                    loaded = new SecurityGuard(guardId, new JSONObject(response.get("data").toString()));
                } catch (JSONException e) {
                    e.printStackTrace();
                    success = false;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismissed before the success check, so a failed load also closes the dialog.
            CommonUtilities.dismissProgressDialog();
            // The guard list blocks further taps until a screen it opens has loaded.
            CommonUtilities.rowTapAllowed = true;
            // A failed or orphaned load leaves guard null, the fields empty and the edit button
            // hidden.
            if (!success || !isAdded()) {
                return;
            }
            guard = loaded;
            // The name is decoded for display, while the position is shown as received.
            nameView.setText(CommonUtilities.decodeText(guard.getName()));
            positionView.setText(guard.getPosition());
            mobileView.setText(guard.getMobile(false));
            emailView.setText(guard.getEmail(false));
            nationalityView.setText(guard.getNationality(false));
            idNoView.setText(guard.getPassport(false));
            permitView.setText(guard.getPermit(false));
            // DownloadProfilePhoto gets the photo value, the gender, the progress bar, the image
            // view and the SECGUARD tag, and runs as its own task started by execute.
            new DownloadProfilePhoto(guard.getPhoto(), guard.getGender(), progressBar, photoView, "SECGUARD").execute();

            // Call and SMS share the mobile check, and e-mail has its own; each uses the true form
            // of its getter, the same form that builds the intent URI.
            boolean hasMobile = !guard.getMobile(true).equals("");
            callButton.setEnabled(hasMobile);
            messageButton.setEnabled(hasMobile);
            emailButton.setEnabled(!guard.getEmail(true).equals(""));
            // The edit button becomes visible only here, after a successful load and only for an
            // editable user.
            editButton.setVisibility(editable ? View.VISIBLE : View.GONE);
        }
    }
}
