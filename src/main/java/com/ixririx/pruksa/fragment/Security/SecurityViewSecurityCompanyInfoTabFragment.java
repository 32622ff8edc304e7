/*
 * Shows a security company's profile (name, phone, email, address, registration number and guard
 * count) loaded from a web service, and lets the user call the company or open its location on a
 * map. onCreate reads the session's user details and starts GetSecurity. Its background step fills
 * the company fields, and its onPostExecute writes them into the views that bindViews found, then
 * starts downloadCompanyLogo. The company fields are shared state: they are written on the
 * background thread and read later by the click listeners and the edit-screen arguments. Calling
 * goes through dialPhone, which checks CALL_PHONE and READ_PHONE_STATE. When they are missing, it
 * requests them with code 100 or opens app settings with code 101, and onRequestPermissionsResult
 * and onActivityResult pick up those codes and place the call through callCompany.
 */
package com.ixririx.pruksa.fragment.Security;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.fragment.Admin.EditSecurityCompanyFragment;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.DownloadImageTask;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecurityViewSecurityCompanyInfoTabFragment extends Fragment {
    /**
     * toolbarIcon belongs to the activity's toolbar, not to this fragment's layout, and must be
     * assigned in onCreateView before bindViews attaches its listener.
     */
    private ImageButton toolbarIcon;

    private ImageView logoImage;
    private TextView companyNameText, telephoneText, emailText, addressText, noSecurityText, regNoText;
    private ImageButton callButton, locationButton;
    private ProgressBar progressBar;

    private SessionManager sessionManager;

    /**
     * Preferences file "permissionStatus" holds one flag, keyed by the CALL_PHONE permission
     * string, which dialPhone sets once a call attempt has found permissions missing.
     */
    private SharedPreferences permissionPrefs;

    /**
     * action is the sAction value GetSecurity sends; token is replaced with the session value in
     * onCreate.
     */
    private String action = "getSecurityCompanyInfo",
            token = "";

    private String userId = "", companyId = "", condoId = "", userType = "";
    /**
     * These company fields are written by GetSecurity.doInBackground and read by onPostExecute,
     * the click listeners and the edit-screen arguments; they stay null until a successful
     * response assigns them.
     */
    private String companyName, companyTelephone, companyEmail, companyLogo;
    private String companyAddress, companyArea, companyPostcode, companyState, companyCountry;
    private String companyRegNo, companySecurityGuardNo;
    private String companyLatitude, companyLongitude;

    /**
     * Order matters: index 0 (CALL_PHONE) is also the preference key and the only permission
     * onActivityResult rechecks, while dialPhone requires both entries.
     */
    String[] callPermissions = {
            android.Manifest.permission.CALL_PHONE,
            android.Manifest.permission.READ_PHONE_STATE,
    };

    ImageLoader serviceInstance = ImageLoader.getInstance();

    /**
     * responseMap, success, dataArray and requestParams are outer fields shared with GetSecurity;
     * requestParams is reused, so each put replaces any earlier value for that key.
     */
    HashMap<String, Object> responseMap;
    Boolean success;
    JSONArray dataArray;
    RequestParams requestParams = new RequestParams();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_security_view_security_company, container, false);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();

        // The toolbar views live in the activity layout, so they are looked up through
        // getActivity(); the edit icon is hidden on this screen.
        toolbarIcon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        TextView toolbarTitle = (TextView) getActivity().findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.txt_security_company_profile2));
        toolbarIcon.setVisibility(View.GONE);

        ImageButton backBtn = (ImageButton) getActivity().findViewById(R.id.toolbar_back_btn);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Popping the back stack leaves this screen, and the action bar shown in
                // onCreateView is hidden again for the previous one.
                getActivity().getSupportFragmentManager().popBackStack();
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }
        });

        // Must run after toolbarIcon is assigned above, because bindViews attaches a listener to
        // it.
        bindViews(rootView);

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 101 is the return from the app settings screen opened in dialPhone. Only CALL_PHONE
        // is rechecked here, so the call goes ahead even if READ_PHONE_STATE is still not granted.
        if(requestCode == 101 && android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), callPermissions[0]) == PackageManager.PERMISSION_GRANTED){
            callCompany(companyTelephone);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 100 covers both the two-permission request from dialPhone and the single CALL_PHONE
        // request made from the dialog below.
        if (requestCode == 100) {
            // An empty result (cancelled request) counts as not granted
            boolean grantAll = grantResults.length > 0;
            for(int i = 0; i < grantResults.length; i++){
                if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                    grantAll = false;
                    break;
                }
            }

            // For example, results {GRANTED, DENIED} leave grantAll false, so no call is made and
            // the else branch decides between a toast and the dialog.
            if(grantAll){
                callCompany(companyTelephone);
            } else{
                // The toast is shown only when neither ActivityCompat.shouldShowRequestPermissionRationale check holds for either permission.
                // Otherwise the user gets an explanation dialog with another chance.
                if(!android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CALL_PHONE)
                        && !android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_PHONE_STATE)){
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
                } else{
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    alertDialog.setCustomTitle(title);
                    alertDialog.setMessage("Allow Residio make call and get contacts.");
                    alertDialog.setPositiveButton("ALLOW",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    // Only CALL_PHONE is requested again, so the next result array
                                    // has one entry and grantAll depends on that entry alone; the
                                    // answer returns to this method under code 100.
                                    requestPermissions(new String[]{android.Manifest.permission.CALL_PHONE},
                                            100);
                                }
                            });
                    alertDialog.setNegativeButton("DENY",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                                }
                            });
                    alertDialog.show();
                }
            }
        } else {
            return;
        }
    }

    /**
     * Looks up the layout's views and attaches the call, map and edit listeners. The listeners
     * read the company fields at click time, so they act on whatever GetSecurity has stored by
     * then.
     */
    public void bindViews(View view) {
        companyNameText = (TextView) view.findViewById(R.id.tv_company_name);
        telephoneText = (TextView) view.findViewById(R.id.tv_company_telephone);
        emailText = (TextView) view.findViewById(R.id.tv_company_email);
        addressText = (TextView) view.findViewById(R.id.tv_company_address);
        regNoText = (TextView) view.findViewById(R.id.tv_company_reg_no);
        noSecurityText = (TextView) view.findViewById(R.id.tv_company_no_security);
        logoImage = (ImageView) view.findViewById(R.id.img_logo);
        callButton = (ImageButton) view.findViewById(R.id.img_call);
        locationButton = (ImageButton) view.findViewById(R.id.img_location);
        progressBar = (ProgressBar) view.findViewById(R.id.pBar);

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dialPhone decides whether to call at once, ask for permissions or point the user
                // to app settings.
                dialPhone(companyTelephone);
            }
        });

        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onPostExecute disables this button when either coordinate is null or the text
                // "null", which keeps those values away from parseDouble; other non-numeric text
                // would throw NumberFormatException here.
                double cLatitude = Double.parseDouble(companyLatitude);
                double cLongitude = Double.parseDouble(companyLongitude);

                // Locale.ENGLISH keeps a dot as the decimal separator on any device locale, and %f
                // prints six decimals, so latitude "3.1" and longitude "101.7" give
                // "geo:3.100000,101.700000".
                String cLocationString = String.format(Locale.ENGLISH, "geo:%f,%f", cLatitude, cLongitude);

                Intent cIntent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(cLocationString));
                getActivity().startActivity(cIntent);
            }
        });

        // The icon is set GONE in onCreateView, so this listener fires only if the icon is made
        // visible again. It opens EditSecurityCompanyFragment with the company details loaded so
        // far.
        toolbarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment editSecurityCompanyFragment = new EditSecurityCompanyFragment();

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle arguments = new Bundle();
                arguments.putString("companyName", companyName);
                arguments.putString("companyTelephone", companyTelephone);
                arguments.putString("companyRegNo", companyRegNo);
                arguments.putString("companyNoSecGuard", companySecurityGuardNo);
                arguments.putString("companyLogo", companyLogo);
                // caller tells the receiving fragment which screen opened it.
                arguments.putString("caller", "SecurityViewSecurityCompanyInfo");
                editSecurityCompanyFragment.setArguments(arguments);

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // No back-stack entry is added for this replace, so this transaction cannot be
                // undone by popBackStack.
                fragmentTransaction.replace(R.id.frame_container, editSecurityCompanyFragment);
                fragmentTransaction.commit();
            }
        });
    }

    /**
     * Starts a chooser for an ACTION_CALL intent without checking permissions itself; it is
     * reached only after a grant is seen in onRequestPermissionsResult or onActivityResult, and
     * sets phoneCallStarted just as dialPhone does.
     */
    private void callCompany(String number){
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        startActivity(Intent.createChooser(callIntent, getActivity().getResources().getString(R.string.txt_action_no_app)));
        CommonUtilities.phoneCallStarted = true;
    }

    /**
     * Calls only when both permissions are held. Otherwise it takes one of three paths. It shows
     * an explanation dialog when a rationale should be shown for either permission, requests
     * directly when the stored flag is unset, and shows a settings dialog when the flag is set.
     * For example, a first tap with nothing granted and no rationale requests both permissions;
     * after a "don't ask again" denial, the next tap finds the flag set and offers App Settings.
     */
    public void dialPhone(String inputPhone){
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + inputPhone));
        if(android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), callPermissions[0])
                == PackageManager.PERMISSION_GRANTED &&
                android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), callPermissions[1])
                        == PackageManager.PERMISSION_GRANTED) {
            startActivity(Intent.createChooser(callIntent, getActivity().getResources().getString(R.string.txt_action_no_app)));
            CommonUtilities.phoneCallStarted = true;
        } else {
            if(android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), callPermissions[0])
                    || android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), callPermissions[1])){
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                alertDialog.setCustomTitle(title);
                alertDialog.setMessage(Html.fromHtml(
                        "<b>Phone</b><br/>" +
                                "Allow Residio make call and get contacts."));
                alertDialog.setPositiveButton("ALLOW",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                // Requests both permissions; the answer arrives in
                                // onRequestPermissionsResult under code 100.
                                requestPermissions(callPermissions, 100);
                            }
                        });
                alertDialog.setNegativeButton("DENY",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                            }
                        });
                alertDialog.show();
            } else{
                // When neither ActivityCompat.shouldShowRequestPermissionRationale check holds, the stored flag separates a first attempt from a
                // later one. Without the flag the request goes out directly; with it, the user is
                // pointed to app settings.
                if(!permissionPrefs.getBoolean(callPermissions[0], false)){
                    requestPermissions(callPermissions, 100);
                } else{
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    alertDialog.setCustomTitle(title);
                    alertDialog.setMessage(Html.fromHtml("<b>Phone</b><br/>" +
                            "Allow Residio make call and get contacts.<br/><br/>" +
                            "To enable this, click App Settings below and " +
                            "activate Phone under the Permissions menu."));
                    alertDialog.setPositiveButton("APP SETTINGS",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    Intent goToSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    goToSettings.setData(Uri.fromParts("package",
                                            getActivity().getPackageName(), null));
                                    // Code 101 brings control back to onActivityResult, which
                                    // places the call if CALL_PHONE has been granted in settings.
                                    startActivityForResult(goToSettings, 101);
                                    Toast.makeText(getActivity(), "Go to Permissions to Grant Phone", Toast.LENGTH_SHORT).show();
                                }
                            });
                    alertDialog.setNegativeButton("NOT NOW",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                                }
                            });
                    alertDialog.show();
                }
            }

            // Runs on every path where permissions were missing, including the rationale dialog,
            // so any later tap without a rationale reaches the settings dialog; commit writes the
            // flag synchronously.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(callPermissions[0], true);
            editor.commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // MODE_PRIVATE keeps the flag file readable only by this app.
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus",getActivity().MODE_PRIVATE);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();

        // The token and ids are read from this map by key; a key the map lacks gives null.
        HashMap<String, String> user = sessionManager.getUserDetails();

        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        condoId = user.get("condoid");
        userType = user.get("usertype");

        // Set data from api to the views
        if(CommonUtilities.isNetworkAvailable(getActivity()) && CommonUtilities.isHostReachable()) {
            // The load starts in onCreate, before onCreateView binds the views, and the task
            // touches views only in onPostExecute. The third argument, condoId, is what the task
            // sends as iCompanyId.
            new GetSecurity(action, token, condoId).execute();
            CommonUtilities.loggedOutFlag = false;
        } else{
            //To dismiss the dialog
            CommonUtilities.dismissProgressDialog();
            // No request is made on this path, so the company fields stay null and this fragment
            // never makes the call and location buttons visible.
            String connection_error_txt  = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), connection_error_txt, false);
        }
    }

    /**
     * Loads the company record in doInBackground and fills the views in onPostExecute on the main
     * thread; its companyId field holds whatever the constructor's third argument was.
     */
    private class GetSecurity extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String companyId;

        GetSecurity(String action, String sToken, String cId){
            this.action = action;
            this.token = sToken;
            this.companyId = cId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // These are the keys the web service reads; because requestParams is shared, put
            // replaces any values left by an earlier run.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iCompanyId", companyId);

            responseMap = webService.sendRequest(requestParams);
            // Boolean.parseBoolean yields true only for the text "true" in any letter case, so
            // values such as "1" or "yes" count as failure.
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            if(success){
                try{
                    dataArray = new JSONArray(responseMap.get("data").toString());

                    // Each entry overwrites the same fields, so with several entries the last one
                    // is shown; an empty array leaves them unchanged while success stays true.
                    for(int i=0; i<dataArray.length(); i++){

                        JSONObject companyObject = dataArray.getJSONObject(i);
                        // getString turns a JSON null into the text "null", which is why
                        // onPostExecute tests for that string; a missing key throws JSONException.
                        companyName = companyObject.getString("CompanyName");
                        companyTelephone = companyObject.getString("CompanyTelephone");
                        companyEmail = companyObject.getString("CompanyEmail");
                        companyLogo = companyObject.getString("Logo");
                        companyAddress = companyObject.getString("CompanyAddress");
                        companyArea = companyObject.getString("CompanyArea");
                        companyPostcode = companyObject.getString("CompanyPostcode");
                        companyState = companyObject.getString("CompanyState");
                        companyCountry = companyObject.getString("CompanyCountry");
                        companyLatitude = companyObject.getString("CompanyLatitude");
                        companyLongitude = companyObject.getString("CompanyLongitude");
                        companyRegNo = companyObject.getString("CompanyNo");
                        companySecurityGuardNo = companyObject.getString("CompanySecurityGuardNo");

                    }
                } catch (JSONException e){
                    // Fields assigned before the parse error keep their values and success stays
                    // true, so onPostExecute still fills the views with what was set.
                    e.printStackTrace();
                    Log.d("SecurityCompanyFragment", "Fail to catch json data. ");
                }
            }else{
                Log.e("SecurityCompanyFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // On failure nothing is written, and the views keep whatever the layout gave them.
            if(success){
                companyNameText.setText(companyName);
                telephoneText.setText(companyTelephone);
                emailText.setText(companyEmail);

                // For address "A", area "B", postcode "P", state "S" and country "C", this gives
                // "A, B" and "P S, C" on two lines; a null part prints as "null".
                String address = companyAddress + ", " + companyArea +
                        "\n" + companyPostcode + " " + companyState + ", " + companyCountry;
                addressText.setText(address);
                regNoText.setText(companyRegNo);
                noSecurityText.setText(companySecurityGuardNo);

                callButton.setVisibility(View.VISIBLE);
                locationButton.setVisibility(View.VISIBLE);

                // The logo load starts only after the text views are filled, and only on success.
                new SecurityViewSecurityCompanyInfoTabFragment.downloadCompanyLogo().execute();

                //disable call and location button
                try {
                    // A null or "null" telephone leaves the call button visible but disabled at
                    // half opacity; the location button gets the same treatment when either
                    // coordinate is missing.
                    if(companyTelephone == null || companyTelephone.equals("null")){
                        callButton.setEnabled(false);
                        callButton.setAlpha(.5f);
                    }

                    if(companyLatitude == null || companyLatitude.equals("null") ||
                            companyLongitude == null || companyLongitude.equals("null")){
                        locationButton.setEnabled(false);
                        locationButton.setAlpha(.5f);
                    }
                } catch (Exception e){
                    Log.e("SecurityCompanyFragment", "Error :" + e.getMessage());
                }
            }
        }
    }

    /**
     * Shows the spinner in onPreExecute and does its work in onPostExecute on the main thread;
     * doInBackground returns at once.
     */
    public class downloadCompanyLogo extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            logoImage.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // DownloadImageTask gets logoImage and the logo value, and the default drawable is set
            // right after on the main thread while that task runs.
            new DownloadImageTask(logoImage).execute(companyLogo);
            logoImage.setImageResource(R.drawable.default_security_logo);
            // After a fixed 1000 ms the spinner is hidden and the logo view shown, whether or not
            // DownloadImageTask has finished.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    logoImage.setVisibility(View.VISIBLE);
                }
            }, 1000L);
        }
    }
}
