/*
 * Lets a signed-in user whose account holds both resident and committee roles pick which one to
 * enter. onCreate copies the stored session into fields and, when the network and host checks
 * pass, starts GetProfileRole. GetProfileRole posts the request in the background, parses the
 * returned roles into roleList and roleCount, and then fills and shows the resident and committee
 * panels on the UI thread. The click listeners read the same roleList, so while roleCount is still
 * zero a tap does nothing. A chosen role is written into a fresh session by saveSession before the
 * matching home screen starts and this one finishes.
 */
package com.ixririx.pruksa.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.pruksa.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseLoginProfileActivity extends AppCompatActivity {

    private LinearLayout residentLayout, committeeLayout;
    private TextView residentText, committeeText, residentCompanyName, committeeCompanyName;
    private ImageView residentImage, committeeImage;
    /**
     * These session values are read once in onCreate and passed back unchanged to saveSession, so
     * the new session differs from the old one only where saveSession says so.
     */
    private String token = "", userId = "", companyId = "", companyName = "", companyType = "";
    private String companyPropertyType = "", username = "", userType = "";
    private String userGender = "", userIdLicense = "", condoId = "", companyLogo = "";
    private String userPhoto = "", profileId = "";
    private String userAccountsInfo = "", userAccountCount = "";
    private String logTag = "VisitorHomeActivity";
    /**
     * rolesArray, responseData and requestSuccess are written in GetProfileRole.doInBackground and
     * read in its onPostExecute, which AsyncTask runs after the background work completes.
     */
    JSONArray rolesArray;
    HashMap<String, Object> responseData;
    /**
     * One RequestParams is shared by the activity; each put in GetProfileRole overwrites the same
     * three keys, so a repeated request sends the same fields.
     */
    RequestParams requestParams = new RequestParams();
    Boolean requestSuccess;
    /**
     * Sent to the web service as the sAction value.
     */
    private String actionName = "getLoginProfileRoles";
    private SessionManager sessionManager;
    private Intent selectedIntent;
    private String roleCompanyName, roleLogo;
    /**
     * Both start empty and nothing in this class assigns them, so saveSession always stores empty
     * strings for them.
     */
    private String sessionDataA = "", sessionDataB = "";
    /**
     * Incremented beside each roleList.add, so it equals roleList.size(); both loops over roles
     * use it as their bound.
     */
    private int roleCount = 0;

    ArrayList<HashMap<String, String>> roleList = new ArrayList<>();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_role);
        CommonUtilities.setOrientationByScreenSize(this);

        sessionManager = new SessionManager(getApplicationContext());
        // get user data from session
        HashMap<String, String> user = sessionManager.getUserDetails();
        // get username
        username = user.get("username");
        // get user gender
        userGender = user.get("usergender");
        // get user identity number
        userIdLicense = user.get("userIdLicense");
        // get token
        token = user.get("token");
        // get company id
        companyId = user.get("companyid");
        // get company name
        companyName = user.get("companyname");
        // get user type
        userType = user.get("usertype");
        // get company logo
        companyLogo = user.get("companylogo");
        // get condo id
        condoId = user.get("condoid");
        // get user id
        userId = user.get("userid");
        // get company type
        companyType = user.get("companytype");
        // get company property type
        companyPropertyType = user.get("companypropertytype");
        // get user profile photo
        userPhoto = user.get("userphoto");
        // get user accounts info
        userAccountsInfo = user.get("useraccountsinfo");
        // get user account count
        userAccountCount = user.get("useraccountcount");
        // get profile id
        profileId = user.get("profileid");

        residentLayout = (LinearLayout) findViewById(R.id.linear_resident);
        committeeLayout = (LinearLayout) findViewById(R.id.linear_committee);
        residentText = (TextView) findViewById(R.id.tv_resident);
        committeeText = (TextView) findViewById(R.id.tv_committee);
        residentImage = (ImageView) findViewById(R.id.img_resident);
        committeeImage = (ImageView) findViewById(R.id.img_committee);
        residentCompanyName = (TextView) findViewById(R.id.tv_company_name_resident);
        committeeCompanyName = (TextView) findViewById(R.id.tv_company_name_committee);

        // Check network connection
        if (CommonUtilities.isNetworkAvailable(this)) {
            if (CommonUtilities.isHostReachable()) {
                new GetProfileRole(actionName, token, userId).execute();
                CommonUtilities.loggedOutFlag = false;

            }
            else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(this, getResources().getString(R.string.lost_connection_to_host), false);
            }
        }
        else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(this, getResources().getString(R.string.no_internet_connection), false);
        }

        // Listeners are attached on every path, including the offline ones, because each one loops
        // only over roles that have already loaded.
        setupClickListeners();
    }

    /**
     * The empty body means the back key does nothing here, so the user leaves only by tapping a
     * panel.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Runs in three steps: onPreExecute shows a progress dialog, doInBackground sends the request
     * and fills roleList, and onPostExecute hides the dialog and sets up the panels.
     */
    private class GetProfileRole extends AsyncTask<Void, Void, Void> {

        private final String actionName;
        private final String token;
        private final String companyUserId;
        WebService webService = new WebService();

        GetProfileRole(String actionName, String token, String companyUserId) {
            this.actionName = actionName;
            this.token = token;
            this.companyUserId = companyUserId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams.put("sAction", actionName);
            requestParams.put("sToken", token);
            requestParams.put("iCompanyUserId", companyUserId);

            responseData = webService.sendRequest(requestParams);

            // parseBoolean gives true only for the text "true", in any letter case; any other
            // value counts as failure, and the roles are not parsed.
            requestSuccess = Boolean.parseBoolean(responseData.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseData));

            if (requestSuccess) {
                try {

                    // Each element must have UserRole, CompanyName and Logo string fields, or
                    // getString throws; entries parsed before the bad element stay in roleList and
                    // roleCount.
                    rolesArray = new JSONArray(responseData.get("data").toString());

                    for (int i = 0; i < rolesArray.length(); i++) {
                        JSONObject jsonObj = rolesArray.getJSONObject(i);

                        String role = jsonObj.getString("UserRole");
                        // These are single fields, so after the loop they hold the last role's
                        // values; each entry below keeps its own copy for the panels.
                        roleCompanyName = jsonObj.getString("CompanyName");
                        roleLogo = jsonObj.getString("Logo");

                        HashMap<String, String> singleRolesData = new HashMap<>();
                        // The role name, company name and logo are kept per entry. The click
                        // handlers and onPostExecute match on the role name.
                        singleRolesData.put("UserRole", role);
                        singleRolesData.put("CompanyName", roleCompanyName);
                        singleRolesData.put("Logo", roleLogo);

                        roleList.add(singleRolesData);

                        roleCount++;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(logTag, "Fail to catch json data. ");
                }
            } else {
                // On failure roleList stays empty and onPostExecute skips all panel setup.
                Log.e(logTag, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(ChooseLoginProfileActivity.this, getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            // Each role lands in one of two panels; if two roles map to the same panel, the later
            // entry overwrites its name, label and image. For example, [RESIDENTOWNER, RESIDENT]
            // leaves the resident panel labelled for RESIDENT.
            if (requestSuccess){
                int inScope = 1;

                // The step is always one, so every loaded role is visited once in server order;
                // roles other than the four named cases match no case and change nothing.
                for (int i = 0; i < roleCount; i+=inScope) {
                    String role = roleList.get(i).get("UserRole");
                    
                    switch (role) {
                        case "RESIDENT":
                        case "RESIDENTOWNER":
                            residentCompanyName.setText(roleList.get(i).get("CompanyName"));

                            // Whether to download depends on the session's companyLogo being
                            // non-empty, but the URL comes from this role's Logo entry.
                            if (!companyLogo.equals("")) new DownloadProfilePhotoTask(residentImage).execute(roleList.get(i).get("Logo"));
                            else {
                                // The else pairs only with the LANDED test, so LANDED shows the
                                // landed icon and every other property type, HIGHRISE included,
                                // ends with the high-rise icon.
                                if (companyPropertyType.equals("HIGHRISE")) residentImage.setImageResource(R.drawable.icn_neighbourhood_highrise);
                                if (companyPropertyType.equals("LANDED")) residentImage.setImageResource(R.drawable.icn_neighbourhood_landed);
                                else residentImage.setImageResource(R.drawable.icn_neighbourhood_highrise);
                            }

                            // RESIDENT gets the resident label and RESIDENTOWNER, the only other
                            // value that reaches this case, gets the unit-owner label.
                            if (role.equals("RESIDENT")) residentText.setText(getResources().getString(R.string.txt_role_resident));
                            else residentText.setText(getResources().getString(R.string.txt_role_unit_owner));

                            residentLayout.setVisibility(View.VISIBLE);
                            break;

                        case "STAFF":
                        case "OWNER":
                            committeeCompanyName.setText(roleList.get(i).get("CompanyName"));

                            // Same image rule as the resident panel, applied to the committee
                            // image.
                            if (!companyLogo.equals("")) new DownloadProfilePhotoTask(committeeImage).execute(roleList.get(i).get("Logo"));
                            else {
                                if (companyPropertyType.equals("HIGHRISE")) committeeImage.setImageResource(R.drawable.icn_neighbourhood_highrise);
                                if (companyPropertyType.equals("LANDED")) committeeImage.setImageResource(R.drawable.icn_neighbourhood_landed);
                                else committeeImage.setImageResource(R.drawable.icn_neighbourhood_highrise);
                            }

                            // STAFF shows the admin label and OWNER the master-admin label.
                            if (role.equals("STAFF")) committeeText.setText(getResources().getString(R.string.txt_role_admin));
                            if (role.equals("OWNER")) committeeText.setText(getResources().getString(R.string.txt_role_master_admin));

                            committeeLayout.setVisibility(View.VISIBLE);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Loads an image URL into the given ImageView; loadImageSync blocks, so it runs in
     * doInBackground and the view is set in onPostExecute.
     */
    public class DownloadProfilePhotoTask extends AsyncTask<String, Void, Bitmap> {

        Bitmap downloadedBitmap = null;
        ImageView imageView;

        public DownloadProfilePhotoTask(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... url) {
            String urlDisplay = url[0];

            ImageLoader imageLoader = ImageLoader.getInstance();
            // The image is cached in memory and on disk, and its EXIF data is considered during
            // decoding.
            DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
            options.cacheInMemory(true);
            options.cacheOnDisk(true);
            options.considerExifParams(true);

            downloadedBitmap = imageLoader.loadImageSync(urlDisplay, options.build());

            return downloadedBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (downloadedBitmap != null) {
                // The image is scaled to exactly 1000 by 1000 pixels, so the aspect ratio of a
                // non-square logo is not kept.
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(result, 1000, 1000, true);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 50, bytes);
                imageView.setImageBitmap(scaledBitmap);
            }
            else imageView.setImageResource(R.drawable.default_background);
        }
    }

    /**
     * Clears the stored session, then saves it again with the tapped role in the role position and
     * the other values read in onCreate. The fourth argument is an empty string.
     */
    private void saveSession(String role) {
        SessionManager session = new SessionManager(ChooseLoginProfileActivity.this);
        session.clearSession();
        session.saveFullLoginSession(token, userId, companyId,"", companyType, companyPropertyType, role,
                username, userGender, userIdLicense, companyName, condoId, companyLogo, userPhoto,
                userAccountsInfo, userAccountCount, sessionDataA, sessionDataB, profileId);
    }

    private void setupClickListeners() {
        residentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first RESIDENT or RESIDENTOWNER entry saves the session and starts the resident
                // home. Other roles hit continue and start nothing.
                for (int i = 0; i < roleCount; i++) {
                    String role = roleList.get(i).get("UserRole");

                    switch (role){
                        case "RESIDENT":
                            saveSession(role);
                            selectedIntent = new Intent(ChooseLoginProfileActivity.this, ResidenceHomeActivityBM.class);
                            break;

                        case "RESIDENTOWNER":
                            saveSession(role);
                            selectedIntent = new Intent(ChooseLoginProfileActivity.this, ResidenceHomeActivityBM.class);
                            break;

                        default:
                            continue;
                    }

                    // Reached only after a RESIDENT or RESIDENTOWNER case breaks out of the
                    // switch, because the default case skips to the next role.
                    startActivity(selectedIntent);
                    finish();
                    return;
                }
            }
        });

        committeeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first STAFF or OWNER entry wins. For a company type of PARTNER (any letter
                // case), OWNER entries are passed over, so [OWNER, STAFF] opens the committee home
                // as STAFF, and [OWNER] alone starts nothing.
                for (int i = 0; i < roleCount; i++) {
                    String role = roleList.get(i).get("UserRole");

                    switch (role){
                        case "OWNER":
                            // Owner role is skipped for partner companies
                            if (companyType.equalsIgnoreCase("PARTNER")) {
                                continue;
                            }
                            saveSession(role);
                            selectedIntent = new Intent(ChooseLoginProfileActivity.this, CommitteeHomeActivityBM.class);
                            break;

                        case "STAFF":
                            saveSession(role);
                            selectedIntent = new Intent(ChooseLoginProfileActivity.this, CommitteeHomeActivityBM.class);
                            break;

                        default:
                            continue;
                    }

                    // A role has been saved before this point, so the committee home starts with
                    // the new session and this screen closes.
                    startActivity(selectedIntent);
                    finish();
                    return;
                }
            }
        });
    }
}
