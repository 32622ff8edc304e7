/*
 * Shows a resident up to two guard house phone numbers fetched from a web service and places a
 * call to either one, handling the Android runtime phone permissions along the way. onCreate reads
 * the session (including the request token) and optional arguments. onCreateView binds the views,
 * starts loadGuardNumbers and wires the click listeners. GetAssistanceTask fills guardHouseTel1
 * and guardHouseTel2 in the background and then toggles the layouts on the UI thread. A tap on a
 * call icon goes through call into callWithPermission, which saves the number in phoneNumber so
 * that onRequestPermissionsResult (code 100) or onActivityResult (code 101, after a visit to the
 * app settings screen) can dial it once permission arrives.
 */
package com.ixririx.pruksa.fragment.Residence;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResidentGuardHouseInfoFragment extends Fragment {

    Fragment parent = null;
    private SharedPreferences permissionPrefs;
    private TextView hostNameText;
    private ImageButton backButton;
    private LinearLayout fakeActionBar; 
    private LinearLayout contentLayout;
    private LinearLayout guardTel1Layout;
    private LinearLayout guardTel2Layout;
    private RelativeLayout noTelLayout;
    private TextView guardTel1Text;
    private TextView guardTel2Text;
    private ImageView call2Image;
    private ImageView call3Image;
    private ImageView noResultImage;
    private TextView noResultText;
    private View divider1;
    private View divider2;
    /**
     * Sent to the web service as the sAction parameter of each request.
     */
    private String assistanceAction = "getAssistanceNumbers";
    /**
     * The background task writes response, success and dataArray, and onPostExecute reads success
     * afterwards; AsyncTask makes writes in doInBackground visible to onPostExecute.
     */
    HashMap<String, Object> response;
    RequestParams requestParams = new RequestParams();
    Boolean success;
    JSONArray dataArray;
    ArrayList<HashMap<String, Object>> resultList = new ArrayList<>();
    private String companyId = "";
    private String userId = "";
    private String token;
    private String placeholder = "";
    private String userType = "";
    private String fromFragment = "";
    ImageLoader helper = ImageLoader.getInstance();
    /**
     * An empty string means the number is absent; both stay empty until a successful response
     * assigns them, so the call icons pass "" if tapped before then.
     */
    private String guardHouseTel1 = "";
    private String guardHouseTel2 = "";
    SessionManager sessionManager;
    /**
     * Index 0 is CALL_PHONE; it alone is rechecked in onActivityResult and it is the key in
     * permissionPrefs, while callWithPermission requires both entries to be granted.
     */
    String[] permissions= new String[]{android.Manifest.permission.CALL_PHONE, android.Manifest.permission.READ_PHONE_STATE};
    /**
     * Last number the user asked to call, kept so an asynchronous permission grant can still dial
     * it.
     */
    private String phoneNumber = "";

    /**
     * Starts an ACTION_CALL intent through a chooser and sets the shared phoneCallStarted flag; it
     * does no permission check, so callers check first.
     */
    private void dialNumber(String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
        startActivity(Intent.createChooser(intent, getActivity().getResources().getString(R.string.txt_action_no_app)));
        CommonUtilities.phoneCallStarted = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_call_for_assistance, container, false);

        // bindViews must run before the other two calls, because the click listeners and the
        // task's onPostExecute use the view fields it assigns.
        bindViews(rootView);
        loadGuardNumbers();
        setClickListeners();

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 101 is the request code used when the app settings screen is opened from
        // callWithPermission; on return only CALL_PHONE is rechecked before dialing the saved
        // number.
        if (requestCode == 101) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                dialNumber(phoneNumber);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Handles results of requests made with code 100, both from callWithPermission and from
        // the retry dialog below.
        if (requestCode == 100) {
            // Starting from "any results exist" makes an empty grantResults (an interrupted
            // request) count as a denial; e.g. [GRANTED, DENIED] gives false, [GRANTED, GRANTED]
            // gives true.
            boolean allowed = grantResults.length > 0;
            for (int res : grantResults) {
                allowed = allowed && (res == PackageManager.PERMISSION_GRANTED);
            }

            if (allowed) {
                dialNumber(phoneNumber);
            } else {

                // A rationale is available when the user has denied but not chosen never to be
                // asked again, so the dialog can offer another request.
                if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.CALL_PHONE) ||
                        android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.READ_PHONE_STATE)) {

                    AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
                    TextView textView = new TextView(getActivity());
                    textView.setText(getResources().getString(R.string.allow_ineighbour_access_contacts));
                    textView.setTextColor(getResources().getColor(R.color.common_text_color));
                    textView.setTypeface(null, Typeface.BOLD);
                    textView.setTextSize(18);
                    textView.setPadding(60, 50, 0, 0);
                    builderSingle.setCustomTitle(textView);
                    builderSingle.setMessage("Allow Pruksa make call and get contacts.");

                    builderSingle.setPositiveButton(
                            "ALLOW",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    // Requests only CALL_PHONE, again with code 100, so a grant
                                    // re-enters this method and dials phoneNumber.
                                    requestPermissions(new String[]{android.Manifest.permission.CALL_PHONE}, 100);
                                }
                            });
                    builderSingle.setNegativeButton(
                            "DENY",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();

                                    Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();

                                }
                            });
                    builderSingle.show();

                } else {
                    // No rationale after a denial here means the system will not show the prompt
                    // again, so only a toast is shown.
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Looks up every view this fragment uses, sets the header text and hides the layout's own
     * action bar row.
     */
    public void bindViews(View view) {
        hostNameText = (TextView) view.findViewById(R.id.tv_host_name);
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        fakeActionBar = (LinearLayout) view.findViewById(R.id.ll_fake_action_bar);
        contentLayout = (LinearLayout) view.findViewById(R.id.ll_cfa);
        guardTel1Layout = (LinearLayout) view.findViewById(R.id.ll_guard_tel1);
        guardTel2Layout = (LinearLayout) view.findViewById(R.id.ll_guard_tel2);
        noTelLayout = (RelativeLayout) view.findViewById(R.id.rl_no_tel_no);
        guardTel1Text = (TextView) view.findViewById(R.id.tv_guard_house_tel1);
        guardTel2Text = (TextView) view.findViewById(R.id.tv_guard_house_tel2);
        call2Image = (ImageView) view.findViewById(R.id.img_call2);
        call3Image = (ImageView) view.findViewById(R.id.img_call3);
        noResultImage = (ImageView) view.findViewById(R.id.img_no_result);
        noResultText = (TextView) view.findViewById(R.id.tv_no_result);
        divider1 = view.findViewById(R.id.vw2);
        divider2 = view.findViewById(R.id.vw3);

        hostNameText.setText(getResources().getString(R.string.txt_call_for_assistance));
        fakeActionBar.setVisibility(View.GONE);

    }

    /**
     * Public entry point used by the call icons; it only delegates to callWithPermission.
     */
    public void call(String phoneNumber){
        callWithPermission(phoneNumber);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Private preferences file holding one boolean per permission name that records whether
        // the permission has been asked for before.
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);

        sessionManager = new SessionManager(getActivity());
        // The user fields, including token, are filled only when the session reports a logged-in
        // user; otherwise token keeps its default null.
        if(sessionManager.isLoggedIn()) {
            sessionManager.redirectToLogin();
            HashMap<String, String> user = sessionManager.getUserDetails();
            companyId = user.get("companyid");
            userId = user.get("userid");
            token = user.get("token");
            userType = user.get("usertype");
        }

        // Arguments are optional; with none, fromFragment stays "".
        Bundle bundle = this.getArguments();
        if(bundle!=null) {
            fromFragment = bundle.getString("FRAGMENT_FROM");
            Log.d("ResidentGuardHouseInfoFragment", "bundle: " +bundle);
        }

    }

    /**
     * Picks one of four paths: both permissions granted dials at once; a rationale shows an
     * explanation whose ALLOW requests both with code 100; no rationale and never asked requests
     * directly; no rationale but asked before opens a dialog leading to app settings with code
     * 101. Example: first tap requests, the user denies, the next tap shows the rationale dialog;
     * after "don't ask again" the rationale is false and the saved flag is true, so the settings
     * dialog appears.
     */
    public void callWithPermission(String num){
        // Saved before any branch so the permission callbacks can dial the same number later.
        phoneNumber = num;
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+num));

        if(android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED
                && android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED ){
            startActivity(Intent.createChooser(callIntent, getActivity().getResources().getString(R.string.txt_action_no_app)));
            CommonUtilities.phoneCallStarted = true;
        }else{

            if((android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) || (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1]))){

                android.app.AlertDialog.Builder builderSingle = new android.app.AlertDialog.Builder(getActivity());
                TextView textView = new TextView(getActivity());
                textView.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                textView.setTextColor(getResources().getColor(R.color.common_text_color));
                textView.setTypeface(null, Typeface.BOLD);
                textView.setTextSize(18);
                textView.setPadding(60,50,0,0);
                builderSingle.setCustomTitle(textView);
                builderSingle.setMessage(Html.fromHtml("<b>Phone</b><br/>Allow Pruksa make call and get contacts."));

                builderSingle.setPositiveButton(
                        "ALLOW",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                requestPermissions(permissions, 100);
                            }
                        });
                builderSingle.setNegativeButton(
                        "DENY",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                            }
                        });

                builderSingle.show();


            }else{

                // Without the saved flag, a missing rationale cannot be told apart between "never
                // asked" and "denied permanently"; the flag resolves that.
                if (!permissionPrefs.getBoolean(permissions[0], false)) {
                    requestPermissions(permissions, 100);
                } else {

                    // asked before and no rationale shown: point the user to the app settings
                    android.app.AlertDialog.Builder builderSingle = new android.app.AlertDialog.Builder(getActivity());
                    TextView textView = new TextView(getActivity());
                    textView.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    textView.setTextColor(getResources().getColor(R.color.common_text_color));
                    textView.setTypeface(null, Typeface.BOLD);
                    textView.setTextSize(18);
                    textView.setPadding(60,50,0,0);
                    builderSingle.setCustomTitle(textView);
                    builderSingle.setMessage(Html.fromHtml("<b>Phone</b><br/>Allow Pruksa make call and get contacts.<br/><br/>To enable this, click App Settings below and activate Phone under the Permissions menu."));
                    builderSingle.setPositiveButton(
                            "APP SETTINGS",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    // Opens this app's details page in system settings;
                                    // onActivityResult then rechecks CALL_PHONE when the user
                                    // returns.
                                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                    intent.setData(uri);
                                    startActivityForResult(intent, 101);

                                    Toast.makeText(getActivity(), "Go to Permissions to Grant Phone", Toast.LENGTH_SHORT).show();

                                }
                            });
                    builderSingle.setNegativeButton(
                            "NOT NOW",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                                }
                            });
                    builderSingle.show();
                }

            }

            // Written on every path where the permissions are not both granted, including the
            // first direct request, so a later missing rationale is read as a permanent denial.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[0], true);
            editor.commit();



        }

    }

    /**
     * Checks network availability, then host reachability, and starts the task only if both pass;
     * either failure dismisses any progress dialog and shows the matching message instead.
     */
    public void loadGuardNumbers() {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            // onEmulator holds the result of isHostReachable; true is the only case that starts
            // the request.
            boolean onEmulator = CommonUtilities.isHostReachable();
            if (onEmulator) {
                GetAssistanceTask getAssistanceTask = new GetAssistanceTask(assistanceAction, token);
                getAssistanceTask.execute();

                // Reset right after the task is started, before the response arrives.
                CommonUtilities.loggedOutFlag=false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String msg=getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String msg=getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }

    }

    /**
     * onPreExecute shows a progress dialog on the UI thread, doInBackground sends the request and
     * parses it into the outer fragment's fields, and onPostExecute updates the views from those
     * fields.
     */
    private class GetAssistanceTask extends AsyncTask<Void, Void, Void> {

        WebService webService;
        private final String action;
        private final String token;

        GetAssistanceTask(String action,String token){
            webService = new WebService();
            this.action = action;
            this.token=token;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Parameters go into the fragment's shared requestParams object rather than a new one
            // per task.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);

            response = webService.sendRequest(requestParams);
            // Expects the response map to hold a success entry; parseBoolean yields true only for
            // the text "true" in any case, so any other value counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {

                try {
                    // The data entry is read as JSON array text; each element overwrites both
                    // fields, so with several elements the last one's numbers are kept.
                    dataArray = new JSONArray(response.get("data").toString());
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject tempObj = dataArray.getJSONObject(i);
                        guardHouseTel1 = tempObj.getString("GuardHouseTel1");
                        guardHouseTel2 = tempObj.getString("GuardHouseTel2");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("ResidentGuardHouseInfoFragment", "Fail to catch json data. ");
                }

            } else {
                Log.e("ResidentGuardHouseInfoFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();

            // Set before success is checked, so taps are re-enabled whether or not the request
            // succeeded.
            CommonUtilities.rowTapAllowed = true;

            // On failure, no layout visibility is changed, but the progress dialog is still
            // dismissed and rowTapAllowed is still set above.
            if (success) {

                    // Both empty shows the no-result panel with the guard icon and message; e.g.
                    // tel1 "" and tel2 non-empty goes to the else branch and reveals only the
                    // second row.
                    if (guardHouseTel1.equalsIgnoreCase("") && guardHouseTel2.equalsIgnoreCase("")) {
                        contentLayout.setVisibility(View.GONE);
                        noResultImage.setImageResource(R.drawable.icn_guard);
                        noResultText.setText(getResources().getString(R.string.txt_no_guard_tel));
                        noTelLayout.setVisibility(View.VISIBLE);
                    } else {
                        // at least one guard house number is available
                        contentLayout.setVisibility(View.VISIBLE);
                        noTelLayout.setVisibility(View.GONE);


                        try {
                            // Rows and dividers are only ever made visible here, never hidden, so
                            // a row for an empty number keeps whatever visibility the layout gives
                            // it.
                            if (!guardHouseTel1.equalsIgnoreCase("")) {
                                guardTel1Layout.setVisibility(View.VISIBLE);
                                divider1.setVisibility(View.VISIBLE);
                                guardTel1Text.setText(guardHouseTel1);
                            }

                            if (!guardHouseTel2.equalsIgnoreCase("")) {
                                guardTel2Layout.setVisibility(View.VISIBLE);
                                divider2.setVisibility(View.VISIBLE);
                                guardTel2Text.setText(guardHouseTel2);
                            }
                        } catch (Exception e) {
                            Log.e("ResidentGuardHouseInfoFragment", "Error :" + e.getMessage());
                        }
                    }



            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog shown here is dismissed in onPostExecute once the request finishes.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

    }

    public void setClickListeners(){

        // Going back re-shows the activity's support action bar, which requires the host to be an
        // AppCompatActivity, then replaces frame_container with the residence home fragment
        // without adding to the back stack.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // navigate back
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
                ResidenceHomeBottomMenuFragment fragob = new ResidenceHomeBottomMenuFragment();
                FragmentTransaction fragmentManager = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentManager.replace(R.id.frame_container, fragob);
                fragmentManager.commit();
            }
        });

        // Reads the field at tap time, so the number used is whatever the task last stored.
        call2Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call(guardHouseTel1);
            }
        });

        // Same as the first icon but for the second guard house number.
        call3Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call(guardHouseTel2);
            }
        });

    }
}
