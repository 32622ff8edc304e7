/*
 * Shows the signed-in user's login profiles as a two-column grid. When one is tapped, it registers
 * that choice with the server, rebuilds the saved session and account settings, and opens the home
 * screen for the profile's user type. The grid is filled first from the profile JSON kept in the
 * session, then refreshed from the server by GetUserLoginProfilesTask. A tap leads through
 * setSelectedLogin, SetSelectedLoginTask, loadAccountSettings and GetAccountSettingTask in that
 * order, each step starting the next only on success. The three tasks share the activity's
 * requestParams, responseMap, success and dataArray fields: they write them in doInBackground and
 * read success in onPostExecute.
 */
package com.ixririx.pruksa.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.pruksa.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.pruksa.BottomMenu.VisitorMemberHomeActivityBM;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseLoginProfileActivityNew extends AppCompatActivity {

    private String logTag = ChooseLoginProfileActivityNew.class.getSimpleName();

    /**
     * Action names sent as sAction. GetAccountSettingTask parses settings only when it was built
     * with getAccountSettingAction, which loadAccountSettings passes.
     */
    private String setSelectedLoginAction = "setSelectedLogin";
    private String getUserLoginProfilesAction = "getUserLoginProfiles";
    private String getAccountSettingAction = "getAccountSetting";

    /**
     * One RequestParams object is reused by all three tasks. Each task puts its own keys,
     * replacing same-named ones, and nothing in this class removes keys. A later request therefore
     * still carries keys an earlier one set, for example iCompanyId and iPropertyId from the
     * selection request travel with the settings request.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * Written on the background thread in each task's doInBackground and read in the same task's
     * onPostExecute, which picks between moving on and rebinding the grid.
     */
    Boolean success;
    HashMap<String, Object> responseMap;

    /**
     * Session values read in onCreate and forwarded by saveLoginSession. accountsInfo and
     * accountCount start from the session but are overwritten by each entry
     * GetUserLoginProfilesTask parses, so after a fetch they hold the last entry's values.
     */
    private String token, userId, username, userGender, userPhoto, userIdLicense, accountsInfo, accountCount;

    /**
     * Values of the tapped tile, set in its click handler and read by SetSelectedLoginTask when it
     * saves the session after the server accepts the selection.
     */
    private String selectedUserType;
    private String selectedCompanyId;
    private String selectedCloudCompanyId;
    private String selectedCompanyName;
    private String selectedCompanyType;
    private String selectedCompanyLogo;
    private String selectedCompanyProfileId;
    private String selectedUnitId;
    private String selectedUnitName;

    /**
     * Taken from the FRAGMENT_FROM extra and empty when no extras are passed. When it contains
     * More, the back button, swipe refresh and the hardware back key all work; otherwise all three
     * are off.
     */
    private String fragmentFrom = "";
    /**
     * Unit name of the key being parsed in parseProfileList. It is reset to empty for each key, so
     * a profile without a UNIT entry does not inherit the previous profile's unit text.
     */
    private String currentUnitName = "";

    private AccountSettingManager accountSettingManager;
    private SessionManager sessionManager;
    /**
     * Home screen picked from the selected user type and handed to GetAccountSettingTask, which
     * starts it once the settings are saved.
     */
    private Intent selectedIntent;
    JSONArray dataArray;

    /**
     * Grid rows, one map per user-type key found in the profile JSON, all with the same nine keys.
     * Both parsers only append to it, so callers replace it with a new list before refetching.
     */
    ArrayList<HashMap<String, Object>> profileList = new ArrayList<>();

    /*** Declaring views ***/
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView profilesRecyclerView;
    private RecyclerView.Adapter profileAdapter;
    private Toolbar toolbar;
    private ImageButton backButton, toolbarIcon;
    private TextView titleView;

    ImageLoader imageLoader = ImageLoader.getInstance();
    private int pendingIndex = 0;

    /**
     * Requests the chosen profile's account settings and saves them through AccountSettingManager.
     * On success it closes the task's activities and starts the intent it was given; on failure it
     * rebinds the grid so the tapped tile can be used again.
     */
    private class GetAccountSettingTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action, token, userType, profileId;
        private final Intent intent;

        /**
         * Every field starts empty, so a feature the response lacks, marks as the text null, or
         * that is withheld for the user type is saved as an empty string.
         */
        private String facilityAvailable = "", facilityRequireBooking = "", smartLockAvailable = "", epiCameraAvailable = "", ble2Available = "", block = "", iadvEnable = "", iadvSuspended = "",
                iadvSetting = "", iadvPopupFullscreen = "", iadvBottomBanner = "", iadvScrollerAdv = "", bleLiftAvailable = "", emergencyContact = "",
                panicEnabled = "", panicLatitude = "", panicLongitude = "", panicRadius = "", systemRole = "",
                blockLevel = "", moduleSetting = "", defectReport = "", keyCollection = "", accounting = "";

        /**
         * intent is the home screen to open after saving; profileId is sent as iProfileId and
         * userType as sType.
         */
        GetAccountSettingTask(String action, String token, String userType, Intent intent, String profileId) {
            this.action = action;
            this.token = token;
            this.userType = userType;
            this.intent = intent;
            this.profileId = profileId;
        }

        /**
         * Opens no progress dialog of its own; the one from the selection request has already been
         * dismissed, and onPostExecute dismisses again regardless.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // These keys are added to the shared requestParams beside whatever keys the profile
            // and selection requests left there.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sType", userType);
            requestParams.put("iProfileId", profileId);

            // sendRequest runs on this background thread, and its result map is kept in the shared
            // responseMap field.
            responseMap = webService.sendRequest(requestParams);
            // Boolean.parseBoolean gives true only for the text true in any letter case, so any
            // other success value counts as a failed request.
            success = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            if (success == true) {
                try {
                    // Settings are read only for the settings action; with any other action the
                    // fields stay empty, yet success alone still decides whether they are saved.
                    if (action == getAccountSettingAction) {
                        // The data entry is a JSON array string, and the settings live in its
                        // first element only.
                        dataArray = new JSONArray(responseMap.get("data").toString());

                        // Runs exactly once, for index 0. An empty array makes getJSONObject
                        // throw, which lands in the catch below with every field still empty.
                        for (int i = 0; i < 1; i++) {
                            JSONObject data = dataArray.getJSONObject(i);

                            // Each feature key holds either the text null or a JSON array string
                            // whose first object carries the values. For example, an array whose
                            // first object has available set to a and facilityRequireBooking set
                            // to b gives facilityAvailable a and facilityRequireBooking b. A
                            // missing key throws JSONException and stops parsing there: later
                            // fields stay empty, and because success is still true the partial set
                            // is saved.
                            if (!data.getString("FACILITY").equalsIgnoreCase("null")) {
                                String facility = data.getString("FACILITY");
                                JSONArray facilityArray = new JSONArray(facility);
                                JSONObject facilityObj = facilityArray.getJSONObject(0);

                                facilityAvailable = facilityObj.getString("available");
                                facilityRequireBooking = facilityObj.getString("facilityRequireBooking");
                            }
                            if (!data.getString("SMART_LOCK").equalsIgnoreCase("null")) {
                                String smartLock = data.getString("SMART_LOCK");
                                JSONArray smartLockArray = new JSONArray(smartLock);
                                JSONObject smartLockObj = smartLockArray.getJSONObject(0);

                                smartLockAvailable = smartLockObj.getString("available");
                            }
                            if (!data.getString("EPI_CAMERA").equalsIgnoreCase("null")) {
                                String epiCamera = data.getString("EPI_CAMERA");
                                JSONArray epiCameraArray = new JSONArray(epiCamera);
                                JSONObject epiCameraObj = epiCameraArray.getJSONObject(0);

                                epiCameraAvailable = epiCameraObj.getString("available");
                            }
                            if (!data.getString("BLE2").equalsIgnoreCase("null")) {
                                String ble2 = data.getString("BLE2");
                                JSONArray ble2Array = new JSONArray(ble2);
                                JSONObject ble2Obj = ble2Array.getJSONObject(0);

                                ble2Available = ble2Obj.getString("available");
                            }
                            // Unlike the other features, the setting inside IADV is a JSON object
                            // string rather than an array, and it is parsed for popup_fullscreen,
                            // bottom_banner and scroller_adv only when it is not the text null.
                            if (!data.getString("IADV").equalsIgnoreCase("null")) {
                                String iadv = data.getString("IADV");
                                JSONArray iadvArray = new JSONArray(iadv);
                                JSONObject iadvObj = iadvArray.getJSONObject(0);

                                iadvEnable = iadvObj.getString("enable");
                                iadvSuspended = iadvObj.getString("suspended");
                                // iadvSetting is set before the null check, so it holds the text
                                // null when no setting is present; it is not among the values
                                // passed to saveAccountSettings.
                                iadvSetting = iadvObj.getString("setting");

                                if (!iadvObj.getString("setting").equalsIgnoreCase("null")) {
                                    iadvSetting = iadvObj.getString("setting");
                                    JSONObject iadvSettingObj = new JSONObject(iadvSetting);

                                    iadvPopupFullscreen = iadvSettingObj.getString("popup_fullscreen");
                                    iadvBottomBanner = iadvSettingObj.getString("bottom_banner");
                                    iadvScrollerAdv = iadvSettingObj.getString("scroller_adv");
                                }
                            }
                            if (!data.getString("BLE_LIFT").equalsIgnoreCase("null")) {
                                String bleLift = data.getString("BLE_LIFT");
                                JSONArray bleLiftArray = new JSONArray(bleLift);
                                JSONObject bleLiftObj = bleLiftArray.getJSONObject(0);

                                bleLiftAvailable = bleLiftObj.getString("available");
                            }
                            // Emergency contact and panic values are read only for RESIDENTOWNER
                            // and RESIDENT; for other types they stay empty even if the response
                            // carries them. PANIC is an array string whose first object gives
                            // enablePanic, latitude, longitude and radius.
                            if (userType.equalsIgnoreCase("RESIDENTOWNER") || userType.equalsIgnoreCase("RESIDENT")) {
                                if (!data.getString("EMERGENCY_CONTACT").equalsIgnoreCase("null")) {
                                    emergencyContact = data.getString("EMERGENCY_CONTACT");
                                }
                                if (!data.getString("PANIC").equalsIgnoreCase("null")) {
                                    String panic = data.getString("PANIC");
                                    JSONArray panicArray = new JSONArray(panic);
                                    JSONObject panicObj = panicArray.getJSONObject(0);

                                    panicEnabled = panicObj.getString("enablePanic");
                                    panicLatitude = panicObj.getString("latitude");
                                    panicLongitude = panicObj.getString("longitude");
                                    panicRadius = panicObj.getString("radius");
                                }
                            }
                            // BLOCK, SYSTEM_ROLE and BLOCK_LEVEL are read only for OWNER and
                            // STAFF. A present SYSTEM_ROLE also sets
                            // CommonUtilities.systemRoleLoaded, which loadAccountSettings resets
                            // to false before starting this task.
                            if (userType.equalsIgnoreCase("OWNER") || userType.equalsIgnoreCase("STAFF")) {
                                if (!data.getString("BLOCK").equalsIgnoreCase("null")) {
                                    block = data.getString("BLOCK");
                                }
                                if (!data.getString("SYSTEM_ROLE").equalsIgnoreCase("null")) {
                                    systemRole = data.getString("SYSTEM_ROLE");
                                    CommonUtilities.systemRoleLoaded = true;
                                }
                                if (!data.getString("BLOCK_LEVEL").equalsIgnoreCase("null")) {
                                    blockLevel = data.getString("BLOCK_LEVEL");
                                }
                            }
                            // MODULE_SETTING, DEFECT_REPORT, KEY_COLLECTION and ACCOUNTING are
                            // stored as raw strings for every user type. Only MODULE_SETTING
                            // raises a loaded flag, matching the reset done in
                            // loadAccountSettings.
                            if (!data.getString("MODULE_SETTING").equalsIgnoreCase("null")) {
                                moduleSetting = data.getString("MODULE_SETTING");
                                CommonUtilities.moduleSettingLoaded = true;
                            }
                            if (!data.getString("DEFECT_REPORT").equalsIgnoreCase("null")) {
                                defectReport = data.getString("DEFECT_REPORT");
                            }
                            if (!data.getString("KEY_COLLECTION").equalsIgnoreCase("null")) {
                                keyCollection = data.getString("KEY_COLLECTION");
                            }
                            if (!data.getString("ACCOUNTING").equalsIgnoreCase("null")) {
                                accounting = data.getString("ACCOUNTING");
                            }

                        }
                    }
                } catch (JSONException e) {
                    // Parse errors are logged only. success is left as the server sent it, so
                    // onPostExecute still saves whatever fields were read before the failure.
                    e.printStackTrace();
                    Log.d(logTag, "Fail to catch json data. ");
                }

            } else {
                Log.e(logTag, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Releases any progress dialog and allows row taps again before either outcome is
            // handled.
            CommonUtilities.dismissProgressDialog();

            CommonUtilities.rowTapAllowed = true;

            if (success == true) {
                // The live-server flag is read before clearSettings so it can be written back
                // afterwards. It is restored only while serverChoiceEnabled is set, and only then
                // are the URLs switched to match it.
                boolean liveServerFlag = accountSettingManager.isLiveServer();
                accountSettingManager.clear();
                accountSettingManager.saveAccountSettings(facilityAvailable, facilityRequireBooking, smartLockAvailable, epiCameraAvailable, ble2Available, block, iadvEnable, iadvSuspended,
                        iadvPopupFullscreen, iadvBottomBanner, iadvScrollerAdv, bleLiftAvailable, emergencyContact, panicEnabled,
                        panicLatitude, panicLongitude, panicRadius, systemRole, blockLevel, moduleSetting, defectReport, keyCollection, accounting);

                if (CommonUtilities.serverChoiceEnabled) {
                    accountSettingManager.saveIsLiveServer(liveServerFlag);
                    if (liveServerFlag) {
                        CommonUtilities.setProductionUrls();
                    } else {
                        CommonUtilities.setTestUrls();
                    }
                }

                // finishAffinity closes this activity and those below it in the task that share
                // its affinity, so back from the home screen does not return to profile selection.
                // finish follows for this activity itself.
                finishAffinity();
                startActivity(intent);
                finish();
            } else {
                // On failure the grid is rebound. onBindViewHolder enables every container again,
                // which undoes the disabling done when the tile was tapped.
                profileAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Tells the server which company and unit the user logs in to. On success it saves the
     * session, picks the home screen for the user type, and hands over to loadAccountSettings.
     */
    private class SetSelectedLoginTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action, token, userType, companyId, propertyId, companyLogo;

        /**
         * propertyId is the selected unit id, sent as iPropertyId. companyLogo is only forwarded
         * to saveLoginSession, and userType only picks the screen and the settings request;
         * neither is sent here.
         */
        SetSelectedLoginTask(String action, String token, String companyId, String propertyId, String userType, String companyLogo) {
            this.action = action;
            this.token = token;
            this.companyId = companyId;
            this.propertyId = propertyId;
            this.userType = userType;
            this.companyLogo = companyLogo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog opened here is dismissed in this task's onPostExecute, before the
            // settings request begins.
            CommonUtilities.showProgressDialog(ChooseLoginProfileActivityNew.this, getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iCompanyId", companyId);
            requestParams.put("iPropertyId", propertyId);

            responseMap = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            if (success == false) {
                Log.e(logTag, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            if (success == true) {

                // Arguments map by position onto saveLoginSession's parameters. The selected user
                // type fills its first slot, the fixed text NEIGHBOUR its fourth, and
                // selectedCompanyId both its second and seventh.
                saveLoginSession(userType, selectedCompanyId, selectedCloudCompanyId, "NEIGHBOUR", selectedCompanyType, selectedCompanyName, selectedCompanyId, selectedCompanyLogo, companyLogo, propertyId, selectedCompanyProfileId);

                // selectedIntent is assigned only for these five user types. Any other type keeps
                // whatever intent an earlier selection left, which may be null.
                switch (userType) {
                    case "OWNER":
                        selectedIntent = new Intent(ChooseLoginProfileActivityNew.this, CommitteeHomeActivityBM.class);
                        break;
                    case "STAFF":
                        selectedIntent = new Intent(ChooseLoginProfileActivityNew.this, CommitteeHomeActivityBM.class);
                        break;
                    case "RESIDENTOWNER":
                        selectedIntent = new Intent(ChooseLoginProfileActivityNew.this, ResidenceHomeActivityBM.class);
                        break;
                    case "RESIDENT":
                        selectedIntent = new Intent(ChooseLoginProfileActivityNew.this, ResidenceHomeActivityBM.class);
                        break;
                    case "VISITOR":
                        selectedIntent = new Intent(ChooseLoginProfileActivityNew.this, VisitorMemberHomeActivityBM.class);
                        break;
                }

                // The session is saved before this call, so the new selection is already stored
                // when the settings request starts; selectedCompanyProfileId becomes its profile
                // id.
                loadAccountSettings(selectedIntent, userType, selectedCompanyProfileId);
            } else {
                // Rebinding re-enables the tapped tile so the user can pick again after a refused
                // selection.
                profileAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Fetches the login profiles from the server, appends them to profileList and installs a fresh
     * adapter over that list. The data is an array of entries, each with COUNT and PROFILE;
     * PROFILE is the text null or a JSON array string of objects keyed by user type.
     */
    private class GetUserLoginProfilesTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action, token;

        GetUserLoginProfilesTask(String action, String token) {
            this.action = action;
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(ChooseLoginProfileActivityNew.this, getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);

            responseMap = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            if (success == true) {
                try {
                    // Unlike the settings task, every element of the data array is read here.
                    dataArray = new JSONArray(responseMap.get("data").toString());

                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject data = dataArray.getJSONObject(i);

                        // Each entry overwrites accountsInfo and accountCount, so after the loop
                        // they hold the last entry's values, which saveLoginSession later stores
                        // in the session.
                        accountCount = data.getString("COUNT");
                        accountsInfo = data.getString("PROFILE");

                        if (!accountsInfo.equalsIgnoreCase("null")) {
                            // A malformed profile list only skips this entry
                            try {
                                JSONArray accountsArray = new JSONArray(accountsInfo);

                                // Each key of an account object is a user type whose value is a
                                // JSON object string, and each key becomes one grid row. For
                                // example, an object with keys OWNER and RESIDENT yields two rows,
                                // each with its own ProfileId, COMPANY and UNIT.
                                for (int j = 0; j < accountsArray.length(); j++) {
                                    JSONObject accountObj = accountsArray.getJSONObject(j);
                                    Iterator<String> it = accountObj.keys();

                                    while(it.hasNext()) {
                                        String userType = it.next();
                                        String profileValue = accountObj.getString(userType);

                                        // This local hides the accountsInfo field inside the loop,
                                        // so the field keeps the raw PROFILE string.
                                        JSONObject accountsInfo = new JSONObject(profileValue);
                                        // ProfileId must be present. When it is missing, the
                                        // exception drops the remaining rows of this PROFILE
                                        // entry, while rows already appended stay in profileList.
                                        String companyProfileId = accountsInfo.getString("ProfileId");
                                        String companyId = "";
                                        String cloudCompanyId = "";
                                        String companyType = "";
                                        String companyName = "";
                                        String companyLogo = "";
                                        String unitId = "";
                                        String unitName = "";

                                        // COMPANY and UNIT may be the text null, which leaves
                                        // their fields empty; otherwise each is a JSON object
                                        // string. An empty COMPANY string is not skipped here as
                                        // it is in parseProfileList, so it makes JSONObject throw
                                        // and drops the entry's remaining rows.
                                        if (!accountsInfo.getString("COMPANY").equalsIgnoreCase("null")) {
                                            String company = accountsInfo.getString("COMPANY");
                                            JSONObject companyObj = new JSONObject(company);

                                            companyId = companyObj.getString("companyId");
                                            cloudCompanyId = companyObj.getString("cloudCompanyId");
                                            companyType = companyObj.getString("companyType");
                                            companyName = companyObj.getString("companyName");
                                            companyLogo = companyObj.getString("companyLogo");
                                        }

                                        if (!accountsInfo.getString("UNIT").equalsIgnoreCase("null")) {
                                            String unit = accountsInfo.getString("UNIT");
                                            JSONObject unitObj = new JSONObject(unit);

                                            // unitId later becomes the propertyId sent by the
                                            // selection request, and the unit text is shown on
                                            // resident tiles.
                                            unitId = unitObj.getString("unitId");
                                            unitName = unitObj.getString("unit");
                                        }

                                        HashMap<String, Object> hm = new HashMap<>();
                                        hm.put("userType", userType);
                                        hm.put("companyProfileId", companyProfileId);
                                        hm.put("companyId", companyId);
                                        hm.put("cloudCompanyId", cloudCompanyId);
                                        hm.put("companyType", companyType);
                                        hm.put("companyName", companyName);
                                        hm.put("companyLogo", companyLogo);
                                        hm.put("unitId", unitId);
                                        hm.put("unitName", unitName);

                                        profileList.add(hm);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(logTag, "Fail to catch json data. ");
                }

            } else {
                Log.e(logTag, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            if (success == true) {
                // A new adapter is built instead of notifying the old one, because callers replace
                // profileList with a new object that the old adapter does not hold. On failure
                // nothing is installed, and the grid keeps showing the old adapter's list.
                Log.d(logTag, "2ProfileRolesList: " + profileList);
                profileAdapter = new ProfileAccountAdapter(profileList);
                profileAdapter.notifyDataSetChanged();
                profilesRecyclerView.setAdapter(profileAdapter);
            }
        }
    }

    /**
     * Resets the module-setting and system-role loaded flags, then starts GetAccountSettingTask
     * for the chosen profile. Without network or host it dismisses the dialog, shows a message and
     * rebinds the grid so the tapped tile is enabled again.
     */
    public void loadAccountSettings(Intent intent, String userType, String profileId) {
        if (CommonUtilities.isNetworkAvailable(this)) {
            if (CommonUtilities.isHostReachable()) {
                CommonUtilities.moduleSettingLoaded = false;
                CommonUtilities.systemRoleLoaded = false;
                new GetAccountSettingTask(getAccountSettingAction, token, userType, intent, profileId).execute();

                // loggedOutFlag is cleared only once a request has been started; the connectivity
                // branches leave it as it was.
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(ChooseLoginProfileActivityNew.this, getResources().getString(R.string.lost_connection_to_host), false);
                profileAdapter.notifyDataSetChanged();
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(ChooseLoginProfileActivityNew.this, getResources().getString(R.string.no_internet_connection), false);
            profileAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Starts the selection request for the tapped tile. On a connectivity failure it rebinds the
     * grid, and because that rebind runs in a later layout pass it undoes the disabling the click
     * handler applies right after this call.
     */
    public void setSelectedLogin(String companyId, String propertyId, String userType, String companyLogo) {
        if (CommonUtilities.isNetworkAvailable(this)) {
            if (CommonUtilities.isHostReachable()) {
                new SetSelectedLoginTask(setSelectedLoginAction, token, companyId, propertyId, userType, companyLogo).execute();

                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(ChooseLoginProfileActivityNew.this, getResources().getString(R.string.lost_connection_to_host), false);
                profileAdapter.notifyDataSetChanged();
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(ChooseLoginProfileActivityNew.this, getResources().getString(R.string.no_internet_connection), false);
            profileAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Starts the profile fetch without clearing profileList. Callers that want a fresh list
     * replace it first, as reloadProfiles and the refresh listener do.
     */
    public void fetchLoginProfiles() {
        if (CommonUtilities.isNetworkAvailable(this)) {
            if (CommonUtilities.isHostReachable()) {
                new GetUserLoginProfilesTask(getUserLoginProfilesAction, token).execute();

                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(ChooseLoginProfileActivityNew.this, getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(ChooseLoginProfileActivityNew.this, getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Refetches the profiles after onCreate has shown the session copy, using the same network and
     * host checks as fetchLoginProfiles.
     */
    public void reloadProfiles() {
        if (CommonUtilities.isNetworkAvailable(this)) {
            if (CommonUtilities.isHostReachable()) {
                // profileList is replaced first because the fetch appends to it. Without this,
                // the session-parsed entries from onCreate would be shown twice.
                profileList = new ArrayList<>();
                fetchLoginProfiles();

                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(ChooseLoginProfileActivityNew.this, getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(ChooseLoginProfileActivityNew.this, getResources().getString(R.string.no_internet_connection), false);
        }
    }

    private void setListeners() {
        // Acts like the hardware back key; the button is only visible when the screen came from
        // More, the same case in which onBackPressed lets back through.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(ChooseLoginProfileActivityNew.this)) {
                    if (CommonUtilities.isHostReachable()) {
                        refreshLayout.setRefreshing(true);
                        // Replacing the list before the fetch also matters here, since a refresh
                        // would otherwise duplicate every profile.
                        profileList = new ArrayList<>();
                        fetchLoginProfiles();

                        CommonUtilities.loggedOutFlag = false;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        CommonUtilities.showMessageDialog(ChooseLoginProfileActivityNew.this, getResources().getString(R.string.lost_connection_to_host), false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    CommonUtilities.showMessageDialog(ChooseLoginProfileActivityNew.this, getResources().getString(R.string.no_internet_connection), false);
                }
                // The spinner is turned off as soon as the fetch has been started, not when it
                // ends; the task's progress dialog covers the wait.
                refreshLayout.setRefreshing(false);
            }
        });

    }

    /**
     * Clears the stored session and writes a full one from the user fields read in onCreate plus
     * the selected profile's values. Parameters are forwarded by position to saveFullLoginSession,
     * and moduleSettingPending is cleared afterwards.
     */
    private void saveLoginSession(String companyType, String generalCompanyId, String cloudCompanyId, String generalCompanyType, String blockCompanyType, String companyName, String currentCompanyId, String companyLogo,String currentCompanyLogo, String propertyId, String profileID) {
        // A fresh SessionManager on this activity's context, separate from the application-context
        // one kept in sessionManager.
        SessionManager manager = new SessionManager(ChooseLoginProfileActivityNew.this);
        manager.clearSession();
        manager.saveFullLoginSession(token,userId,generalCompanyId,cloudCompanyId, generalCompanyType, blockCompanyType,
                companyType,username,userGender,userIdLicense,companyName,currentCompanyId,companyLogo, userPhoto, accountsInfo, accountCount, currentCompanyLogo, propertyId, profileID);

        CommonUtilities.moduleSettingPending = false;
    }

    /**
     * Builds the first grid from the profile JSON in the session, which has the same layout as the
     * server's PROFILE value. When accountsInfo is the text null no adapter is set, and the grid
     * stays empty until the fetch from reloadProfiles succeeds.
     */
    private void parseProfileList() {
        Iterator<String> it;
        if (!accountsInfo.equalsIgnoreCase("null")) {
            try {
                JSONArray accountsArray = new JSONArray(accountsInfo);

                for (int i = 0; i < accountsArray.length(); i++) {
                    JSONObject accountObj = accountsArray.getJSONObject(i);
                    it = accountObj.keys();

                    while(it.hasNext()) {
                        currentUnitName = "";
                        String userType = it.next();
                        String profileValue = accountObj.getString(userType);

                        // Hides the accountsInfo field, so the session string itself is left
                        // unchanged.
                        JSONObject accountsInfo = new JSONObject(profileValue);
                        String companyProfileId = accountsInfo.getString("ProfileId");
                        String companyId = "";
                        String cloudCompanyId = "";
                        String companyType = "";
                        String companyName = "";
                        String companyLogo = "";
                        String unitId = "";

                        // In this session-based parse, COMPANY is skipped when it is an empty
                        // string or null.
                        if (!accountsInfo.getString("COMPANY").equalsIgnoreCase("") && !accountsInfo.getString("COMPANY").equalsIgnoreCase("null")) {
                            String company = accountsInfo.getString("COMPANY");
                            JSONObject companyObj = new JSONObject(company);

                            companyId = companyObj.getString("companyId");
                            cloudCompanyId = companyObj.getString("cloudCompanyId");
                            companyType = companyObj.getString("companyType");
                            companyName = companyObj.getString("companyName");
                            companyLogo = companyObj.getString("companyLogo");
                        }

                        if (!accountsInfo.getString("UNIT").equalsIgnoreCase("null")) {
                            String unit = accountsInfo.getString("UNIT");
                            JSONObject unitObj = new JSONObject(unit);

                            unitId = unitObj.getString("unitId");
                            currentUnitName = unitObj.getString("unit");
                        }

                        HashMap<String, Object> hm = new HashMap<>();
                        hm.put("userType", userType);
                        hm.put("companyProfileId", companyProfileId);
                        hm.put("companyId", companyId);
                        hm.put("cloudCompanyId", cloudCompanyId);
                        hm.put("companyType", companyType);
                        hm.put("companyName", companyName);
                        hm.put("companyLogo", companyLogo);
                        hm.put("unitId", unitId);
                        hm.put("unitName", currentUnitName);

                        profileList.add(hm);
                    }
                }
            } catch (JSONException e) {
                // A parse failure stops at the failing key; rows appended before it are still
                // shown by the adapter installed below.
                e.printStackTrace();
            }

            Log.d(logTag, "ProfileRolesList: " + profileList);
            // Installing the adapter here lets the session's profiles appear before the server
            // fetch started in onCreate returns.
            profileAdapter = new ProfileAccountAdapter(profileList);
            profileAdapter.notifyDataSetChanged();
            profilesRecyclerView.setAdapter(profileAdapter);
        }
    }

    /**
     * Reads the launch extra and the session, sets up the toolbar and the two-column grid, shows
     * the session's profiles, wires the listeners and then starts a server refresh.
     * parseProfileList must come after the recycler view and its layout manager are set up,
     * because it attaches the adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_role_new);

        CommonUtilities.setOrientationByScreenSize(this);

        // fragmentFrom keeps its empty default when the activity is started without extras.
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            Log.d(logTag, "bundle: " + bundle);
        }

        /*** Mapping views from xml ***/
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.toolbar_title);
        backButton = (ImageButton) findViewById(R.id.toolbar_back_btn);
        toolbarIcon = (ImageButton) findViewById(R.id.toolbar_icon);
        toolbarIcon.setVisibility(View.GONE);

        /*** Set the toolbar title ***/
        titleView.setText(getResources().getString(R.string.txt_login_as));

        /*** Use the toolbar as the action bar ***/
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        if (android.os.Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy
                    = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        sessionManager = new SessionManager(getApplicationContext());
        // The session supplies the token sent with every request here and the profile JSON shown
        // before the first fetch.
        final HashMap<String, String> hashMap = sessionManager.getUserDetails();
        username = hashMap.get("username");
        userGender = hashMap.get("usergender");
        userIdLicense = hashMap.get("userIdLicense");
        token = hashMap.get("token");
        userId = hashMap.get("userid");
        userPhoto = hashMap.get("userphoto");
        accountsInfo = hashMap.get("useraccountsinfo");
        accountCount = hashMap.get("useraccountcount");

        accountSettingManager = new AccountSettingManager(getApplicationContext());

        /*** Register widgets in the layout xml ***/
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_refresh);
        profilesRecyclerView = (RecyclerView) findViewById(R.id.rv_profiles);
        profilesRecyclerView.setHasFixedSize(true);

        /*** Pass the instances to the respective layout managers ***/
        GridLayoutManager elevenClickedLayoutManager = new GridLayoutManager(ChooseLoginProfileActivityNew.this, 2);
        profilesRecyclerView.setLayoutManager(elevenClickedLayoutManager);

        // Opened from More, the screen can be left with back and refreshed by swiping; otherwise a
        // profile must be picked to leave it.
        if (fragmentFrom.contains("More")) {
            backButton.setVisibility(View.VISIBLE);
            refreshLayout.setEnabled(true);
        } else {
            backButton.setVisibility(View.GONE);
            refreshLayout.setEnabled(false);
        }

        /*** Display the list of profiles ***/
        parseProfileList();

        /*** Set listeners and overriding on views ***/
        setListeners();

        /*** Refresh profile accounts ***/
        reloadProfiles();
    }

    /**
     * Binds each profile map to a tile with role icon, unit, company name and role label, and
     * turns a tap into setSelectedLogin. It keeps the list passed in, so a list the activity
     * replaces later is shown only through a new adapter.
     */
    public class ProfileAccountAdapter extends RecyclerView.Adapter<ProfileAccountAdapter.ViewHolder> {

        private ArrayList<HashMap<String, Object>> profiles = new ArrayList<>();

        public class ViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout profileContainer;
            public ImageView photoView;
            public TextView unitNoView, neighbourhoodNameView, userRoleView;

            public ViewHolder(View itemView) {
                super(itemView);

                profileContainer = (LinearLayout) itemView.findViewById(R.id.ll_profile);
                photoView = (ImageView) itemView.findViewById(R.id.img_photo);
                unitNoView = (TextView) itemView.findViewById(R.id.tv_unit_no);
                neighbourhoodNameView = (TextView) itemView.findViewById(R.id.tv_neighbourhood_name);
                userRoleView = (TextView) itemView.findViewById(R.id.tv_user_role);
            }
        }

        public ProfileAccountAdapter(ArrayList<HashMap<String, Object>> profiles) {
            this.profiles = profiles;
        }

        @Override
        public ProfileAccountAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            /*** Inflate the custom layout ***/
            View profileView = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_user_account, parent, false);

            /*** Return a new holder instance ***/
            ProfileAccountAdapter.ViewHolder viewHolder = new ProfileAccountAdapter.ViewHolder(profileView);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Every value is read as a String, using the keys written by the two parsers.
            final String userType = (String) profiles.get(position).get("userType");
            final String companyProfileId = (String) profiles.get(position).get("companyProfileId");
            final String companyId = (String) profiles.get(position).get("companyId");
            final String cloudCompanyId = (String) profiles.get(position).get("cloudCompanyId");
            final String companyType = (String) profiles.get(position).get("companyType");
            final String companyName = (String) profiles.get(position).get("companyName");
            final String companyLogo = (String) profiles.get(position).get("companyLogo");
            final String unitId = (String) profiles.get(position).get("unitId");
            final String unitName = (String) profiles.get(position).get("unitName");

            String roleStr = "";

            // An empty user type sets no image, so a recycled holder keeps the icon of the row it
            // showed before.
            if (!userType.equalsIgnoreCase("")) {
                if (userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")) {
                    holder.photoView.setImageResource(R.drawable.icon_login_resident);
                } else {
                    holder.photoView.setImageResource(R.drawable.icon_login_admin);
                }
            }

            if (userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")) {
                holder.unitNoView.setText(unitName);
                holder.unitNoView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the unit text's space in the tile for
                // non-resident roles.
                holder.unitNoView.setVisibility(View.INVISIBLE);
            }

            holder.neighbourhoodNameView.setText(companyName);

            // VISITOR and any other type match no case, so roleStr stays empty and the role label
            // is blank.
            switch (userType) {
                case "OWNER":
                    roleStr = getResources().getString(R.string.txt_role_master_admin);
                    break;
                case "STAFF":
                    roleStr = getResources().getString(R.string.txt_role_admin);
                    break;
                case "RESIDENTOWNER":
                    roleStr = getResources().getString(R.string.txt_role_unit_owner);
                    break;
                case "RESIDENT":
                    roleStr = getResources().getString(R.string.txt_resident);
                    break;
            }

            holder.userRoleView.setText(roleStr);

            /*** Set the item background on API 21 and above ***/
            if (Build.VERSION.SDK_INT >= 21) {
                holder.profileContainer.setBackgroundResource(R.drawable.common_dialog2);
            }

            // Enabling on every bind is what lets notifyDataSetChanged undo the disabling done on
            // tap when a request fails or cannot start.
            holder.profileContainer.setEnabled(true);
            holder.profileContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped values go into activity fields because SetSelectedLoginTask reads
                    // them after the server answers.
                    selectedUserType = userType;
                    selectedCompanyProfileId = companyProfileId;
                    selectedCompanyId = companyId;
                    selectedCloudCompanyId = cloudCompanyId;
                    selectedCompanyType = companyType;
                    selectedCompanyName = companyName;
                    selectedCompanyLogo = companyLogo;
                    selectedUnitId = unitId;
                    selectedUnitName = unitName;
                    setSelectedLogin(selectedCompanyId, selectedUnitId, selectedUserType, selectedUnitName);
                    // Disabling the tile after starting the request blocks repeat taps on it until
                    // the grid is rebound.
                    holder.profileContainer.setEnabled(false);
                }
            });
        }

        @Override
        public int getItemCount() {
            return profiles.size();
        }
    }

    /**
     * The hardware back key does nothing unless fragmentFrom contains More, so a user arriving
     * from anywhere else must choose a profile to leave this screen.
     */
    @Override
    public void onBackPressed() {
        if (fragmentFrom.contains("More")) {
            super.onBackPressed();
        }
    }

}
