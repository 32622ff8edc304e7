/*
 * Shows a home screen whose header is filled from a company record fetched in the background.
 * onCreate reads the session first, then onCreateView sets up the shared toolbar and drawer and,
 * if the network and host are reachable, starts GetCompanyDetail. That task writes its results
 * into fragment fields on a worker thread, and onPostExecute reads them on the UI thread to set
 * the toolbar title and either download the logo or choose a fallback icon. Three buttons replace
 * the content frame, while the QR button adds a scanner above this fragment on the back stack.
 */
package com.ixririx.pruksa.fragment.Security;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.Tab_PageViewer.TabVisitorFragment;
import com.ixririx.pruksa.fragment.ScanQRcodeFragment;
import com.ixririx.pruksa.fragment.ScanQRcodeFragment2;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.DownloadImageTask;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecurityHomeFragment extends Fragment {

    String getCompanyAction = "getCompany";
    /**
     * Filled from the session in onCreate, which the fragment lifecycle runs before onCreateView,
     * so token and condoId are set before the request starts.
     */
    private String token, condoId, userType;
    /**
     * One parameter set for the whole fragment; each request puts the same three keys, overwriting
     * earlier values.
     */
    RequestParams apiParams = new RequestParams();
    /**
     * These fields are written in doInBackground and read in onPostExecute, relying on AsyncTask
     * to hand results from the worker thread to the UI thread.
     */
    HashMap<String, Object> responseMap;
    Boolean success;
    JSONArray dataArray;
    private TextView toolbarTitle, companyNameView, propertyTypeView;
    private ImageView toolbarIcon, logoView;
    Fragment currentFragment = null;
    /**
     * Taken from the first element of the response's data array; an empty logoUrl selects a
     * built-in icon instead of a download.
     */
    private String companyName, propertyType, logoUrl;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_security_home, container, false);

        // The cast needs the host to be an AppCompatActivity, or it throws ClassCastException.
        android.support.v7.app.AppCompatActivity actionBar = ((android.support.v7.app.AppCompatActivity) getActivity());


        actionBar.getSupportActionBar().show();
        toolbarTitle = (TextView) getActivity().findViewById(R.id.toolbar_title);
        // Cleared here and set to the company name only when the request succeeds.
        toolbarTitle.setText("");
        toolbarIcon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        toolbarIcon.setVisibility(View.GONE);

        DrawerLayout drawerLayout= (DrawerLayout)getActivity().findViewById(R.id.drawer_layout);
        // Unlocked so the navigation drawer can be opened from this screen.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        companyNameView = (TextView) view.findViewById(R.id.tv_company_name);
        propertyTypeView = (TextView) view.findViewById(R.id.tv_company_property_type);
        logoView = (ImageView) view.findViewById(R.id.img_logo);
        progressBar = (ProgressBar) view.findViewById(R.id.pBar);

        // Network is checked first, then host reachability; either failure dismisses any open
        // progress dialog and shows a matching message instead of starting the request.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new GetCompanyDetail(getCompanyAction, token, condoId).execute();
                // Reset as soon as the request is started, not when it completes.
                CommonUtilities.needRefresh = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }

        LinearLayout btnVisitor = (LinearLayout) view.findViewById(R.id.btn_visitor);
        btnVisitor.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Replaced without addToBackStack, so pressing back does not return to this
                // screen.
                currentFragment = new TabVisitorFragment();
                if (currentFragment != null) {
                    FragmentTransaction fragmentManager = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentManager.replace(R.id.frame_container, currentFragment);
                    fragmentManager.commit();
                }
            }
        });

        LinearLayout btnDirectory = (LinearLayout) view.findViewById(R.id.btn_directory);
        btnDirectory.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                currentFragment = new NeighbourhoodDirectoryFragment();
                if (currentFragment != null) {

                    Bundle bundle = new Bundle();
                    // Lets the directory screen know which screen opened it.
                    bundle.putString("FRAGMENT_FROM", "SecurityHomeFragment");
                    currentFragment.setArguments(bundle);

                    FragmentTransaction fragmentManager = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentManager.replace(R.id.frame_container, currentFragment);
                    fragmentManager.commit();
                }
            }
        });

        LinearLayout btnWalkin = (LinearLayout) view.findViewById(R.id.btn_walkin);
        btnWalkin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                currentFragment = new RegisterWalkInVisitorNew1();
                if (currentFragment != null) {

                    FragmentTransaction fragmentManager = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentManager.replace(R.id.frame_container, currentFragment);
                    fragmentManager.commit();
                }
            }
        });

        LinearLayout btnSwitch = (LinearLayout) view.findViewById(R.id.btn_switch);
        btnSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment;

                // Devices on API 23 or later get ScanQRcodeFragment2; older ones get
                // ScanQRcodeFragment.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    fragment = new ScanQRcodeFragment2();
                }else{
                    fragment = new ScanQRcodeFragment();
                }
                String tag = "ScanQrCode";

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // Hiding instead of replacing keeps this fragment and its views alive, and the
                // back-stack entry tagged ScanQrCode lets back remove the scanner and show this
                // fragment again.
                transaction.hide(SecurityHomeFragment.this);
                transaction.add(R.id.frame_container, fragment);
                transaction.addToBackStack(tag);
                transaction.commit();
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SessionManager session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        condoId = user.get("condoid");
        userType = user.get("usertype");
    }

    private class GetCompanyDetail extends AsyncTask<Void, Void, Void> {

        /**
         * These shadow the outer fields of the same names; the request uses the values passed to
         * the constructor.
         */
        private final String action, token, condoId;
        WebService webService = new WebService();

        GetCompanyDetail(String action, String token, String condoId) {
            this.action = action;
            this.token = token;
            this.condoId = condoId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner stays visible and the logo hidden until onPostExecute or its delayed
            // swap changes them.
            progressBar.setVisibility(View.VISIBLE);
            logoView.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            apiParams.put("sAction", action);
            apiParams.put("sToken", token);
            apiParams.put("iCompanyId", condoId);

            responseMap = webService.sendRequest(apiParams);
            // parseBoolean yields true only for the text "true" in any letter case; for example
            // "1" or "yes" gives false and skips the parsing below.
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (success) {

                try {
                    dataArray = new JSONArray(responseMap.get("data").toString());
                    // Only index 0 is read; an empty array throws JSONException, which is caught
                    // below.
                    JSONObject jsonObject = dataArray.getJSONObject(0);

                    companyName = jsonObject.getString("CompanyName");
                    propertyType = jsonObject.getString("PropertyType");
                    logoUrl = jsonObject.getString("Logo");

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("NeighbourInformation", "Fail to catch json data. ");
                    // Clearing success makes onPostExecute skip every UI update, as with a failed
                    // response.
                    success = false;
                }
            } else {
                Log.e("NeighbourInformation", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // When success is false nothing here runs, so the spinner stays shown and the logo
            // hidden.
            if (success) {
                    // For example, a first data element with CompanyName "Acme" shows "Acme" in
                    // the toolbar.
                    toolbarTitle.setText(companyName);

                if (!logoUrl.equals("")) {
                    // The download runs on its own task; the fixed 1000 ms delay below does not
                    // wait for it to finish before showing the logo view.
                    new DownloadImageTask(logoView).execute(logoUrl);
                    // Swap the progress bar for the logo after a short delay
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The Handler was created on the UI thread in onPostExecute, so this
                            // runs on the main looper and may touch views.
                            progressBar.setVisibility(View.GONE);
                            logoView.setVisibility(View.VISIBLE);
                        }
                    }, 1000);
                } else {
                    progressBar.setVisibility(View.GONE);
                    logoView.setVisibility(View.VISIBLE);
                    // For "HIGHRISE" the icon is set here and then set to the same drawable again
                    // by the else below, so the final image depends only on the LANDED check.
                    if (propertyType.equals("HIGHRISE")) {
                        logoView.setImageResource(R.drawable.icn_neighbourhood_highrise);

                    }
                    // Any property type other than LANDED falls back to the highrise icon
                    if (propertyType.equals("LANDED")) {
                        logoView.setImageResource(R.drawable.icn_neighbourhood_landed);
                    } else {
                        logoView.setImageResource(R.drawable.icn_neighbourhood_highrise);
                    }
                }
            }
        }
    }
}
