/*
 * Fetches one security company record from the web service and fills a profile page with it,
 * adding dial, map and edit actions. onCreate reads the token and condo id from the session.
 * onCreateView binds the views and listeners, then starts GetSecurityCompanyTask when a network
 * and the host are both reachable. The task's onPostExecute stores the parsed company in the
 * securityCompany field and fills the views. Every click listener returns early while that field
 * is still null, so no action does anything before a successful load.
 */
package com.ixririx.pruksa.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.entity.SecurityCompany;
import com.ixririx.pruksa.fragment.Admin.EditSecurityCompanyFragment;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Company page of TabSecurityCompanyInfoFragment: the neighbourhood's security company profile,
 * with call and map actions. The toolbar's edit icon, which the tab screen shows to OWNER and
 * STAFF, opens EditSecurityCompanyFragment with the loaded SecurityCompany.
 */
public class SecurityCompanyInfoTabFragment extends Fragment {

    private ImageView logoImage;
    private ProgressBar progressBar;
    private TextView companyNameText, regNoText, telephoneText, guardTel1Text, guardTel2Text, addressText;
    private ImageButton callButton, locationButton;

    /**
     * Sent as sAction, so it selects which server operation answers the request.
     */
    private String action = "getSecurityCompany2";
    /**
     * Both stay empty until onCreate copies them from the session; they reach the server only
     * through the task's constructor.
     */
    private String token = "", condoId = "";
    /**
     * Null until a load succeeds, and only assigned in onPostExecute on the UI thread; the three
     * click listeners use it as their gate.
     */
    private SecurityCompany securityCompany;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // redirectToLogin runs before the user details are read, and the token and condo id taken
        // here are what onCreateView passes to the task.
        SessionManager sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        condoId = user.get("condoid");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_security_company_info_tab, container, false);

        logoImage = (ImageView) view.findViewById(R.id.img_logo);
        progressBar = (ProgressBar) view.findViewById(R.id.pBar);
        companyNameText = (TextView) view.findViewById(R.id.tv_company_name);
        regNoText = (TextView) view.findViewById(R.id.tv_company_reg_no);
        telephoneText = (TextView) view.findViewById(R.id.tv_company_telephone);
        guardTel1Text = (TextView) view.findViewById(R.id.tv_guard_house_tel);
        guardTel2Text = (TextView) view.findViewById(R.id.tv_guard_house_tel2);
        addressText = (TextView) view.findViewById(R.id.tv_company_address);
        callButton = (ImageButton) view.findViewById(R.id.img_call);
        locationButton = (ImageButton) view.findViewById(R.id.img_location);

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no company loaded there is no number to dial, so the tap is ignored.
                if (securityCompany == null) {
                    return;
                }
                // ACTION_DIAL only opens the dialer with the number filled in and does not place
                // the call. The true form of getCompanyTelephone is used both here and for the
                // empty check that enables this button.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + securityCompany.getCompanyTelephone(true))));
            }
        });

        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (securityCompany == null) {
                    return;
                }
                // Builds a URI of the form geo:lat,lng, for example geo:1.5,2.5, for whichever map
                // app handles ACTION_VIEW. onPostExecute disables this button when either
                // coordinate is empty or null.
                Uri location = Uri.parse("geo:" + securityCompany.getLatitude() + "," + securityCompany.getLongitude());
                startActivity(new Intent(Intent.ACTION_VIEW, location));
            }
        });

        // The edit icon belongs to the host's toolbar; the tab screen decides whether it shows.
        ImageButton toolbarIcon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        toolbarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (securityCompany == null) {
                    return;
                }
                Bundle args = new Bundle();
                // The editor receives the company as a Serializable under securityCompanyObj, so
                // SecurityCompany has to stay Serializable for this tap to work.
                args.putSerializable("securityCompanyObj", securityCompany);
                Fragment fragment = new EditSecurityCompanyFragment();
                fragment.setArguments(args);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // This page sits inside the tab screen's pager, so the parent tab fragment is
                // hidden and the editor is added over it in frame_container. The back-stack entry
                // lets Back remove the editor and show the tab screen again.
                transaction.hide(getParentFragment());
                transaction.add(R.id.frame_container, fragment);
                transaction.addToBackStack("TabSecurityCompanyInfoFragment");
                transaction.commit();
            }
        });

        // The fetch needs both a network and a reachable host. Otherwise any open progress dialog
        // is dismissed and the no-internet dialog is shown, which leaves the page blank with
        // securityCompany still null.
        if (CommonUtilities.isNetworkAvailable(getActivity()) && CommonUtilities.isHostReachable()) {
            new GetSecurityCompanyTask(action, token, condoId).execute();
            // Cleared each time a fetch is started.
            CommonUtilities.loggedOutFlag = false;
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
        return view;
    }

    private class GetSecurityCompanyTask extends AsyncTask<Void, Void, Void> {
        /**
         * Each task makes its own WebService. company is written on the background thread and only
         * handed to the fragment in onPostExecute.
         */
        WebService webService = new WebService();
        private final String action, token, companyId;
        private Boolean success = false;
        private SecurityCompany company;

        GetSecurityCompanyTask(String action, String token, String companyId) {
            this.action = action;
            this.token = token;
            this.companyId = companyId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            RequestParams requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            // The session's condo id, passed in as companyId, is the value sent as iCompanyId.
            requestParams.put("iCompanyId", companyId);

            HashMap<String, Object> response = webService.sendRequest(requestParams);
            // The success value is parsed from its text, so only "true" in any letter case counts.
            // Any other text, such as "1", is treated as failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (success) {
                try {
                    // data is turned back into a string and parsed as a JSONObject. A
                    // JSONException flips success to false, so onPostExecute leaves the page
                    // unfilled.
                    company = new SecurityCompany(new JSONObject(response.get("data").toString()));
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
            // The progress bar is hidden before the success check, so it also goes away when the
            // load fails.
            progressBar.setVisibility(View.GONE);
            // isAdded stops the views from being filled after the fragment was detached while the
            // request ran.
            if (!success || !isAdded()) {
                return;
            }
            // Publishing the company here is what enables the call, map and edit taps.
            securityCompany = company;
            companyNameText.setText(company.getCompanyName());
            // The false form of each getter supplies the displayed text, while the true form feeds
            // the dial URI and the button checks.
            regNoText.setText(company.getCompanyRegNo(false));
            telephoneText.setText(company.getCompanyTelephone(false));
            guardTel1Text.setText(company.getGuardHouseTel(false));
            guardTel2Text.setText(company.getGuardHouseTel2(false));
            addressText.setText(company.getFullAddress());

            String logo = company.getCompanyLogo();
            // A logo of null, an empty string or the literal text null all fall back to the
            // bundled default logo. Anything else is treated as an image address for ImageLoader.
            if (logo == null || logo.equals("") || logo.equals("null")) {
                logoImage.setImageResource(R.drawable.default_security_logo);
            } else {
                ImageLoader.getInstance().displayImage(logo, logoImage);
            }

            // With no telephone the call button is disabled and drawn at half opacity.
            boolean hasPhone = !company.getCompanyTelephone(true).equals("");
            callButton.setEnabled(hasPhone);
            callButton.setAlpha(hasPhone ? 1f : .5f);
            // The regex |null matches only an empty string or the exact text null. String.valueOf
            // of a null coordinate gives "null", so a missing coordinate also disables the map
            // button. For example, latitude "" with longitude "100" disables it.
            boolean hasLocation = !String.valueOf(company.getLatitude()).matches("|null")
                    && !String.valueOf(company.getLongitude()).matches("|null");
            locationButton.setEnabled(hasLocation);
            locationButton.setAlpha(hasLocation ? 1f : .5f);
        }
    }
}
