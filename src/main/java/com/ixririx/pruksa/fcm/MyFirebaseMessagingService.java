/*
 * Handles incoming Firebase Cloud Messaging data messages by turning the payload into a JSONObject
 * and routing it on its "type" field. handlePushData reads the logged-in user from SessionManager
 * and checks whether the message's profile id list contains that profile. It stores the message
 * details through NotificationSettings, then passes the message to
 * CommonUtilities.broadcastNotification, hands an Intent to NotificationUtils for display, or (for
 * role and module updates) refetches the account settings. The refetch runs in
 * GetAccountSettingTask, which sends the request off the main thread, then saves the parsed values
 * through AccountSettingManager and broadcasts the message. Static flags on CommonUtilities,
 * chiefly pushForThisProfile, carry state between these steps and across messages.
 */
package com.ixririx.pruksa.fcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.RequestParams;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ixririx.pruksa.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.pruksa.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.pruksa.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.pruksa.BottomMenu.VisitorMemberHomeActivityBM;
import com.ixririx.pruksa.activity.NotificationDialogActivity;
import com.ixririx.pruksa.entity.NotificationSettings;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import org.apache.commons.lang.StringEscapeUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The messaging library calls this service for each event; the fields below are reused across
 * messages rather than created per message.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private final static String logTag = MyFirebaseMessagingService.class.getSimpleName();

    private NotificationUtils notificationUtils;
    SessionManager sessionManager;
    /**
     * One parameter set is shared by every GetAccountSettingTask, and put overwrites the same four
     * keys on each run.
     */
    RequestParams requestParams= new RequestParams();
    /**
     * responseData, success and dataArray are written in doInBackground and read back in
     * onPostExecute of the same task.
     */
    HashMap<String, Object> responseData;
    Boolean success;
    JSONArray dataArray;
    /**
     * The only action passed to GetAccountSettingTask here; doInBackground parses the response
     * only when its action is this same string.
     */
    private String accountSettingAction = "getAccountSetting";
    /**
     * profileId, userType and token are refilled from the session on every handlePushData call;
     * token is what fetchAccountSettings sends.
     */
    private String profileId = "";
    private String userType = "";
    private String token = "";
    /**
     * Name of the screen that NotificationSettings reports as current; the switch statements match
     * it to pick which home screen an Intent opens.
     */
    private String currentActivity;
    private NotificationSettings notificationSettings;
    private AccountSettingManager accountSettingManager;
    private SharedPreferences preferences;

    /**
     * These three callbacks only log after the superclass call; no app state changes on deleted,
     * failed or sent upstream messages.
     */
    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        Log.d(logTag, "onDeletedMessages");
    }

    @Override
    public void onSendError(String s, Exception e) {
        super.onSendError(s, e);
        Log.d(logTag, "onSendError: " + s + " " + e);
    }

    @Override
    public void onMessageSent(String s) {
        super.onMessageSent(s);
        Log.d(logTag, "onMessageSent: " + s);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e(logTag, "From: " + remoteMessage.getFrom());

        if (remoteMessage == null)
            return;

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.e(logTag, "Data Payload: " + remoteMessage.getData().toString());

            try {

                Map<String, String> params = remoteMessage.getData();

                // Every value in the map is a String, so every field later read with getString is
                // text, even ids that look numeric.
                JSONObject json = new JSONObject(params);

                // handlePushData catches its own exceptions, so this outer catch covers mainly the
                // JSONObject construction.
                handlePushData(json);

            } catch (Exception e) {
                Log.e(logTag, "Exception: " + e.getMessage());
            }
        }

    }

    private void showNotification(Context context, String title, String message, String imageUrl,
                                  Intent intent, String action, String actionValue, String senderName,
                                  boolean isCheckSession, String notiloggs){
        notificationUtils = new NotificationUtils(context);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationUtils.showNotification(title, message, imageUrl, intent, action, actionValue,
                senderName, isCheckSession, notiloggs);
    }

    /**
     * Builds a new NotificationUtils for each message and passes the Intent unchanged, so whatever
     * flags the caller set stay in effect.
     */
    private void showNotificationMsg(Context context, String title, String message, String timeStamp,
                                     Intent intent, String action, String actionValue,
                                     boolean isCheckSession, String notiloggs){
        Log.d(logTag, "shownotimsg: "+message);
        notificationUtils = new NotificationUtils(context);
        notificationUtils.showNotificationNoImage(title, message, timeStamp,
                intent, action, actionValue, isCheckSession, notiloggs);
    }

    /**
     * Handle push notification data
     */

    private void handlePushData(JSONObject json) {
        // A fresh NotificationSettings is built per message; its stored activity name decides
        // which home screen is opened later.
        notificationSettings = new NotificationSettings(getApplicationContext());
        currentActivity = notificationSettings.getActivityName();
        Log.d(logTag, "activity: " + currentActivity);
        // Defaults in case parsing stops early; if it does, the outer catch logs and nothing is
        // shown.
        String typeId = "", type = "", title = "", body = "";
        String profileIds = "";
        String notiloggs = "";
        Log.e(logTag, "push json: " + json.toString());

        try {
            // getString throws JSONException when a key is absent, so typeid, type, title, body,
            // notificationId and profileids must all be present or the message is dropped.
            typeId = json.getString("typeid");
            type = json.getString("type");
            // Double quotes are removed before unescaping, so a title of "\"Hi\"" becomes Hi.
            title = json.getString("title").replace("\"", "");
            body = json.getString("body").replace("\"", "");
            notiloggs = json.getString("notificationId");

            // An empty profileids becomes null, which later skips the membership check and the
            // settings refetch.
            if(!json.getString("profileids").isEmpty()){
                profileIds = json.getString("profileids");
            }else{
                profileIds = null;
            }

            // isBackground decides between opening a home screen and opening
            // NotificationDialogActivity, and changes how panic messages are handled.
            boolean isBackground = NotificationUtils.isAppInBackground(getApplicationContext());
            Log.d(logTag,"noti is in background: "+isBackground);

            Log.d(logTag, "getapplication: "+getApplication());

            // If StringEscapeUtils.unescapeJava throws, the values from before the failing call are kept and handling
            // continues.
            try{
                // unescapeJava turns Java-style escape sequences in the text into real characters;
                // for example, a body holding backslash-n becomes a real line break.
                title = StringEscapeUtils.unescapeJava(title);
                body = StringEscapeUtils.unescapeJava(body);
            }catch(Exception e){
                e.printStackTrace();
            }

            // isPanic is passed to NotificationUtils as its isCheckSession argument.
            boolean isPanic = false;

            if(type.equalsIgnoreCase("PANIC") || type.equalsIgnoreCase("PANIC_SIRENKIT")){
                isPanic = true;
            }

            // The session is reread on every message, so a login change between messages is picked
            // up.
            sessionManager = new SessionManager(getApplicationContext());
            HashMap<String,String> sessionDetails = sessionManager.getUserDetails();
            profileId = sessionDetails.get("profileid");
            userType = sessionDetails.get("usertype");
            token = sessionDetails.get("token");

            // profileids holds a JSON array of profile ids, and pushForThisProfile becomes true
            // only when the logged-in profileid is in it. Example: ["12","34"] with profileid "34"
            // gives true, while ["12"] gives false. An array that fails to parse leaves it false.
            // When profileids is empty this block is skipped, so the flag keeps its previous
            // value.
            if(profileIds != null){
                CommonUtilities.pushForThisProfile = false;
                try {
                    JSONArray senderProfileIds = new JSONArray(profileIds);
                    for(int i = 0; i < senderProfileIds.length(); i++){
                        String pid = senderProfileIds.getString(i);
                        if(profileId.equalsIgnoreCase(pid)){
                            CommonUtilities.pushForThisProfile = true;
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Saved before any routing, so every type is recorded; replace drops each ".0",
            // turning "15.0" into "15".
            notificationSettings.saveNotificationSettings(type, typeId.replace(".0", ""), notiloggs.replace(".0", ""), profileIds,
                    CommonUtilities.pushForThisProfile, isBackground);

            Intent intent = null;
            String from;

            // These four types are settings or prompt updates and never reach the general
            // notification path below; each branch returns.
            if(type.equalsIgnoreCase("SYSTEM_ROLE_UPDATE") || type.equalsIgnoreCase("MODULE_SETTING")
                    || type.equalsIgnoreCase("KEY_COLLECTION_RATING") || type.equalsIgnoreCase("DEFECT_REPORT_RATING")){
                if(type.equalsIgnoreCase("KEY_COLLECTION_RATING") || type.equalsIgnoreCase("DEFECT_REPORT_RATING")){
                    // typeId is stored as the ticket or booking id for the rating prompt, and the
                    // message is broadcast only when this profile is a target.
                    markRatingPrompt(type, typeId);
                    if(CommonUtilities.pushForThisProfile){
                        CommonUtilities.broadcastNotification(getApplicationContext(), title, body, type, typeId, profileIds, notiloggs);
                    }
                    return;
                }else {
                    // Only the first id in the list is used as the profile whose settings are
                    // fetched; with a null list nothing is fetched and the message ends here.
                    if(profileIds != null){
                        try {
                            JSONArray senderProfileIds = new JSONArray(profileIds);
                            // Argument order matters: the task's constructor receives the user
                            // type as its type, this first id as its profile, and the message type
                            // as its senderType.
                            fetchAccountSettings(userType, senderProfileIds.getString(0), type, profileIds, title, body, typeId, notiloggs);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    return;
                }
            }else if(type.equalsIgnoreCase("PANIC_SIRENKIT") || type.equalsIgnoreCase("PANIC")){
                // securityAlarmEnabled is reset to false only in the background case when the message
                // targets this profile.
                CommonUtilities.securityAlarmEnabled = true;
                // In the background, every panic message produces a notification that opens the
                // current home screen; a targeted one is also broadcast first.
                if(isBackground){
                    if(CommonUtilities.pushForThisProfile){
                        CommonUtilities.securityAlarmEnabled = false;
                        CommonUtilities.broadcastNotification(getApplicationContext(), title, body, type, typeId, profileIds, notiloggs);
                    }
                    // Only the resident, committee and security home screens are targets for panic
                    // messages; the visitor home is not listed here.
                    switch(currentActivity){
                        case "ResidenceHomeActivityBM": intent = new Intent(getApplicationContext(), ResidenceHomeActivityBM.class);
                            break;
                        case "CommitteeHomeActivityBM": intent = new Intent(getApplicationContext(), CommitteeHomeActivityBM.class);
                            break;
                        case "SecurityHomeActivityBM": intent = new Intent(getApplicationContext(), SecurityHomeActivityBM.class);
                            break;
                    }
                    // CLEAR_TOP means an existing instance of the home screen is brought forward
                    // with the activities above it removed.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The "NOTIFICATION_PANIC" tag in the from extra lets the opened screen tell
                    // panic messages apart from ordinary ones.
                    from = "NOTIFICATION_PANIC";
                    putExtrasAndNotify(intent, typeId, type, title, body, from, profileIds, "", "", isPanic, notiloggs);
                    return ;
                }else {
                    // In the foreground, a panic aimed at other profiles becomes a notification,
                    // while one aimed at this profile is only broadcast.
                    if(!CommonUtilities.pushForThisProfile){
                        switch(currentActivity){
                            case "ResidenceHomeActivityBM": intent = new Intent(getApplicationContext(), ResidenceHomeActivityBM.class);
                                break;
                            case "CommitteeHomeActivityBM": intent = new Intent(getApplicationContext(), CommitteeHomeActivityBM.class);
                                break;
                            case "SecurityHomeActivityBM": intent = new Intent(getApplicationContext(), SecurityHomeActivityBM.class);
                                break;
                        }
                        from = "NOTIFICATION_PANIC";
                        putExtrasAndNotify(intent, typeId, type, title, body, from, profileIds, "", "", isPanic, notiloggs);
                        return ;
                    }
                    CommonUtilities.broadcastNotification(getApplicationContext(), title, body, type, typeId, profileIds, notiloggs);
                    return;
                }
            }else if(type.equalsIgnoreCase("PANIC_CANCEL_SIRENKIT") || type.equalsIgnoreCase("PANIC_CANCEL")){
                // Cancel messages are broadcast here and then continue to the general path below,
                // so they also produce a notification.
                CommonUtilities.broadcastNotification(getApplicationContext(), title, body, type, typeId, profileIds, notiloggs);
            }
            // Routing for every other type: if targeted and in the background, the home screen
            // opens with CLEAR_TOP; if targeted and in the foreground, NotificationDialogActivity
            // opens; if not targeted, the home screen opens without extra flags.
            if(CommonUtilities.pushForThisProfile){
                if(isBackground){
                    switch(currentActivity){
                        case "VisitorMemberHomeActivityBM": intent = new Intent(getApplicationContext(), VisitorMemberHomeActivityBM.class);
                            break;
                        case "ResidenceHomeActivityBM": intent = new Intent(getApplicationContext(), ResidenceHomeActivityBM.class);
                            break;
                        case "CommitteeHomeActivityBM": intent = new Intent(getApplicationContext(), CommitteeHomeActivityBM.class);
                            break;
                        case "SecurityHomeActivityBM": intent = new Intent(getApplicationContext(), SecurityHomeActivityBM.class);
                            break;
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }else{
                    intent = new Intent(getApplicationContext(), NotificationDialogActivity.class);
                }
            }else{
                switch(currentActivity){
                    case "VisitorMemberHomeActivityBM": intent = new Intent(getApplicationContext(), VisitorMemberHomeActivityBM.class);
                        break;
                    case "ResidenceHomeActivityBM": intent = new Intent(getApplicationContext(), ResidenceHomeActivityBM.class);
                        break;
                    case "CommitteeHomeActivityBM": intent = new Intent(getApplicationContext(), CommitteeHomeActivityBM.class);
                        break;
                    case "SecurityHomeActivityBM": intent = new Intent(getApplicationContext(), SecurityHomeActivityBM.class);
                        break;
                }
            }
            from = "NOTIFICATION";
            // This check uses case-sensitive contains, unlike the equalsIgnoreCase checks above,
            // so any type holding the substring ANNOUNCEMENT passes its own name as from.
            if(type.contains("ANNOUNCEMENT")){
                from = type;
            }
            putExtrasAndNotify(intent, typeId, type, title, body, from, profileIds, "", "", isPanic, notiloggs);
         } catch (JSONException e) {
            Log.e(logTag, "Json Exception: " + e.getMessage());
        } catch (Exception e) {
            Log.e(logTag, "Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Sets isRateOpened, then the defect or key collection flag along with its id; neither flag is
     * cleared here, so a flag set by an earlier message stays true.
     */
    private void markRatingPrompt(String type, String sender){
        preferences = getApplicationContext().getSharedPreferences("iNeighbourAppPref", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("isRateOpened", true).apply();
        if(type.equalsIgnoreCase("DEFECT_REPORT_RATING")){
            preferences.edit().putBoolean("isDefect", true).apply();
            preferences.edit().putString("ticketId", sender).apply();
        }else{
            preferences.edit().putBoolean("isKeyCollect", true).apply();
            preferences.edit().putString("bookingId", sender).apply();
        }
    }

    /**
     * messageTitle is stored under the "from" extra; every caller in this class passes an empty
     * empName, so display goes through showNotificationMsg.
     */
    private void putExtrasAndNotify(Intent intent, String typeId, String type, String title, String body,
                                    String messageTitle, String profileIds, String empName, String message,
                                    boolean isPanic, String notiloggs){
        // The "caller" extra carries this class's simple name so the opened screen can tell the
        // Intent came from this service.
        intent.putExtra("caller", logTag);
        intent.putExtra("typeid", typeId);
        intent.putExtra("type", type);
        intent.putExtra("title", title);
        intent.putExtra("body", body);
        intent.putExtra("from", messageTitle);
        intent.putExtra("notificationid", notiloggs);
        intent.putExtra("profileids", profileIds);
        if(TextUtils.isEmpty(empName)) {
            showNotificationMsg(getApplicationContext(), title, body, message, intent,
                    type, typeId, isPanic, notiloggs);
        }else{
            showNotification(getApplicationContext(), title, body, message, intent,
                    empName, type, typeId, isPanic, notiloggs);
        }
    }

    /**
     * The fetch runs only when the network and host checks both pass; otherwise the progress
     * dialog is dismissed and the message is not shown or broadcast.
     */
    public void fetchAccountSettings(String userType, String senderName, String type, String senderProfileIds, String title, String body, String typeId, String notiloggs) {

        if (CommonUtilities.isNetworkAvailable(getApplicationContext()) && CommonUtilities.isHostReachable()) {
            // Both flags are reset before the task starts, so afterwards they are true only if the
            // response contained the matching section.
            CommonUtilities.hasModuleSetting = false;
            CommonUtilities.hasSystemRole = false;
            // execute returns at once, so loggedOutFlag is set while the request is still running.
            new GetAccountSettingTask(accountSettingAction, token, userType, senderName, type, senderProfileIds, title, body, typeId, notiloggs).execute();
            CommonUtilities.loggedOutFlag = false;
        }else {
            CommonUtilities.dismissProgressDialog();
        }

    }


    /**
     * Fetches account settings for one profile, parses each optional section, then saves them all
     * and broadcasts the triggering message.
     */
    private class GetAccountSettingTask extends AsyncTask<Void, Void, Void>{

        /**
         * Here type is the user type used to pick which sections are parsed, while senderType is
         * the push message type and senderFrom is its typeid.
         */
        private final String action, token, type, profile, senderType, senderProfileIds, senderTitle, senderMessage, senderFrom, notiloggs;

        /**
         * Every setting starts as an empty string, so a section that is absent or "null" is saved
         * as "".
         */
        private String defectReport = "", moduleList = "", facilityAvailable = "", facilityRequireBooking = "", smartLockAvailable = "", epiCameraAvailable = "",
                ble2Available = "", block = "", iadvEnable = "", iadvSuspended = "", iadvSetting = "", popupFullscreen = "", bottomBanner = "",
                scrollerAdv = "", bleLiftAvailable = "", emergencyContact = "", panicEnable = "", panicLatitude = "",
                panicLongitude = "", panicRadius = "", systemRole = "", blockLevel = "", moduleSetting = "",keyCollection = "",accounting = "";

        WebService webService = new WebService();

        GetAccountSettingTask(String action, String token, String type, String profile, String senderType, String senderProfileIds,
                              String senderTitle, String senderMessage, String senderFrom, String notiloggs){
            this.action = action;
            this.token = token;
            this.type = type;
            this.profile = profile;
            this.senderType = senderType;
            this.senderProfileIds = senderProfileIds;
            this.senderTitle = senderTitle;
            this.senderMessage = senderMessage;
            this.senderFrom = senderFrom;
            this.notiloggs = notiloggs;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Writes into the outer class's shared requestParams before sending it.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sType", type);
            requestParams.put("iProfileId", profile);

            responseData = webService.sendRequest(requestParams);
            // parseBoolean gives true only for the text "true" in any case; any other text means
            // failure, and nothing is parsed.
            success = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE",String.valueOf(responseData));
            if(success) {
                try {
                    if(action == accountSettingAction){
                        dataArray = new JSONArray(responseData.get("data").toString());
                        // Only the first object of the data array is read.
                        JSONObject tempObject = dataArray.getJSONObject(0);//Get the first Object of the array
                        // Each section is either a JSON text or the string "null"; a JSON null
                        // also reads back as "null" through getString. Nested arrays are parsed
                        // again from text, and only their first element is used.
                        if (!tempObject.getString("FACILITY").equalsIgnoreCase("null")) {
                            String tempFacility = tempObject.getString("FACILITY");
                            JSONArray arrFacility = new JSONArray(tempFacility);
                            JSONObject tempFacilityObject = arrFacility.getJSONObject(0);
                            facilityAvailable = tempFacilityObject.getString("available");
                            facilityRequireBooking = tempFacilityObject.getString("facilityRequireBooking");
                        }

                        if (!tempObject.getString("SMART_LOCK").equalsIgnoreCase("null")) {
                            String tempSmartLock = tempObject.getString("SMART_LOCK");
                            JSONArray arrSmartLock = new JSONArray(tempSmartLock);
                            JSONObject tempSmartLockObject = arrSmartLock.getJSONObject(0);
                            smartLockAvailable = tempSmartLockObject.getString("available");
                        }

                        if (!tempObject.getString("EPI_CAMERA").equalsIgnoreCase("null")) {
                            String tempEpiCamera = tempObject.getString("EPI_CAMERA");
                            JSONArray arrEpiCamera = new JSONArray(tempEpiCamera);
                            JSONObject tempEpiCameraObject = arrEpiCamera.getJSONObject(0);
                            epiCameraAvailable = tempEpiCameraObject.getString("available");
                        }

                        if (!tempObject.getString("BLE2").equalsIgnoreCase("null")) {
                            String tempBle2 = tempObject.getString("BLE2");
                            JSONArray arrBle2 = new JSONArray(tempBle2);
                            JSONObject tempBle2Object = arrBle2.getJSONObject(0);
                            ble2Available = tempBle2Object.getString("available");
                        }

                        if (!tempObject.getString("IADV").equalsIgnoreCase("null")) {
                            String tempIADV = tempObject.getString("IADV");
                            JSONArray arrIADV = new JSONArray(tempIADV);
                            JSONObject tempIADVObject = arrIADV.getJSONObject(0);
                            iadvEnable = tempIADVObject.getString("enable");
                            iadvSuspended = tempIADVObject.getString("suspended");
                            iadvSetting = tempIADVObject.getString("setting");
                            // setting is itself a JSON object in text form; its three banner
                            // fields are read only when it is not "null".
                            if (!tempIADVObject.getString("setting").equalsIgnoreCase("null")) {
                                iadvSetting = tempIADVObject.getString("setting");
                                JSONObject tempSettingObject = new JSONObject(iadvSetting);
                                popupFullscreen = tempSettingObject.getString("popup_fullscreen");
                                bottomBanner = tempSettingObject.getString("bottom_banner");
                                scrollerAdv = tempSettingObject.getString("scroller_adv");
                            }
                        }

                        if (!tempObject.getString("BLE_LIFT").equalsIgnoreCase("null")) {
                            String tempBleLift = tempObject.getString("BLE_LIFT");
                            JSONArray arrBleLift = new JSONArray(tempBleLift);
                            JSONObject tempBleLiftObject = arrBleLift.getJSONObject(0);
                            bleLiftAvailable = tempBleLiftObject.getString("available");
                        }

                        // Only resident user types get the emergency contact and the panic
                        // location and radius settings.
                        if(type.equalsIgnoreCase("RESIDENTOWNER") || type.equalsIgnoreCase("RESIDENT")){
                            if (!tempObject.getString("EMERGENCY_CONTACT").equalsIgnoreCase("null")) {
                                emergencyContact = tempObject.getString("EMERGENCY_CONTACT");
                            }

                            if (!tempObject.getString("PANIC").equalsIgnoreCase("null")) {
                                String tempPanic = tempObject.getString("PANIC");
                                JSONArray arrPanic = new JSONArray(tempPanic);
                                JSONObject tempPanicObject = arrPanic.getJSONObject(0);
                                panicEnable = tempPanicObject.getString("enablePanic");
                                panicLatitude = tempPanicObject.getString("latitude");
                                panicLongitude = tempPanicObject.getString("longitude");
                                panicRadius = tempPanicObject.getString("radius");
                            }
                        }

                        // For owner and staff users, moduleList comes from the system role when
                        // the message was SYSTEM_ROLE_UPDATE, and from the module setting
                        // otherwise; for example, a MODULE_SETTING message for a STAFF user uses
                        // moduleSetting.
                        if(type.equalsIgnoreCase("OWNER") || type.equalsIgnoreCase("STAFF")){
                            if (!tempObject.getString("BLOCK").equalsIgnoreCase("null")) {
                                block = tempObject.getString("BLOCK");
                            }

                            if (!tempObject.getString("SYSTEM_ROLE").equalsIgnoreCase("null")) {
                                systemRole = tempObject.getString("SYSTEM_ROLE");

                                CommonUtilities.hasSystemRole = true;
                            }
                            if (!tempObject.getString("MODULE_SETTING").equalsIgnoreCase("null")) {

                                moduleSetting = tempObject.getString("MODULE_SETTING");
                                CommonUtilities.hasModuleSetting = true;
                            }
                            if(senderType.equalsIgnoreCase("SYSTEM_ROLE_UPDATE")){
                                moduleList = systemRole;
                            }else{
                                moduleList = moduleSetting;
                            }

                            if (!tempObject.getString("BLOCK_LEVEL").equalsIgnoreCase("null")) {
                                blockLevel = tempObject.getString("BLOCK_LEVEL");
                            }
                        }else{
                            // All other user types only have module settings, which always become
                            // moduleList when present.
                            if (!tempObject.getString("MODULE_SETTING").equalsIgnoreCase("null")) {
                                moduleSetting = tempObject.getString("MODULE_SETTING");
                                moduleList = moduleSetting;
                                CommonUtilities.hasModuleSetting = true;
                            }
                        }

                        if (!tempObject.getString("DEFECT_REPORT").equalsIgnoreCase("null")) {
                            defectReport = tempObject.getString("DEFECT_REPORT");
                        }

                        if (!tempObject.getString("KEY_COLLECTION").equalsIgnoreCase("null")) {
                            keyCollection = tempObject.getString("KEY_COLLECTION");
                        }

                        if (!tempObject.getString("ACCOUNTING").equalsIgnoreCase("null")) {
                            accounting = tempObject.getString("ACCOUNTING");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(logTag, "Fail to catch json data. ");
                }
            }else {
                Log.e(logTag, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Row taps are allowed again whether or not the request succeeded.
            CommonUtilities.rowTapAllowed = true;
            if(success) {
                Log.d(logTag, "moduleList: "+moduleList);
                // Notifications are cancelled only when there is a non-empty module list to check
                // them against.
                if(!moduleList.equalsIgnoreCase("")){
                    notificationSettings.cancelDisabledNotifications(moduleList, senderType, senderProfileIds);
                }
                accountSettingManager = new AccountSettingManager(getApplicationContext());
                // Clearing first means every stored setting is replaced, and any section missing
                // from the response is stored as an empty string.
                accountSettingManager.clear();
                accountSettingManager.saveAccountSettings(facilityAvailable, facilityRequireBooking, smartLockAvailable,
                        epiCameraAvailable, ble2Available, block, iadvEnable, iadvSuspended, popupFullscreen,
                        bottomBanner, scrollerAdv, bleLiftAvailable, emergencyContact, panicEnable, panicLatitude,
                        panicLongitude, panicRadius, systemRole, blockLevel, moduleSetting, defectReport, keyCollection, accounting);
                // The loads run after the save so they read the values just stored.
                accountSettingManager.loadMenuAvailability();
                accountSettingManager.loadModuleSettings(getApplicationContext());
                accountSettingManager.loadSystemRoles(getApplicationContext());

                // The original message is broadcast only to a targeted profile, with its typeid
                // passed in the position that handlePushData uses for typeId.
                if(CommonUtilities.pushForThisProfile)
                    CommonUtilities.broadcastNotification(getApplicationContext(), senderTitle, senderMessage, senderType, senderFrom, senderProfileIds, notiloggs);
            }
        }
    }
}
