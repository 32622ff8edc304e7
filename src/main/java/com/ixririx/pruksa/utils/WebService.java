/*
 * Sends one request to the server's webservice.php endpoint and turns the JSON reply into a shared
 * result map with the keys success, data, error and reason. sendRequest resets the map and reads
 * sRequestType and sAction from the request parameters. It then runs a blocking SyncHttpClient GET
 * or POST whose handler fills the map before the method returns. Replies come in two shapes, keyed
 * on "status" or on "message", and the action name decides whether "data" is kept as a plain
 * string or as serialized JSON array text. A DB_ERROR reply outside the splash and login screens
 * calls showMaintenanceDialog, whose OK button finishes the activity.
 */
package com.ixririx.pruksa.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.activity.PanicButtonNewActivity;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/******************************************************************************************
 * This is a Utility class, to be used as a Common Request module.
 * It sends the request to the server synchronously and parses the JSON response
 * into a result map ("success", "data", "error", "reason").
 *********************************************************************************************/
public class WebService {
    /**
     * Assigned only when the delayed runnable in showMaintenanceDialog runs; the OK listener
     * dismisses whatever dialog this field holds at click time.
     */
    private AlertDialog dialog;
    // Container for parsed data - Containing Data map
    HashMap<String, Object> result = new HashMap<>();
    // Container for session data
    HashMap<String, String> sessionData = new HashMap<>();
    // Name of the class from where webservice is called
    String callerName = "";
    // 'action' passed in request. e.g. "getCompanyWorkingDay"
    String action = "";
    // request type (GET or POST)
    String requestType = "GET";
    /**
     * Passed to setTimeout in milliseconds, so 120000 gives two minutes.
     */
    final int timeout = 120000;// 2 mins
    Context context;

    public WebService() {
        // Captured once at construction; showMaintenanceDialog builds its dialog on this context
        // and finishes it, not whichever activity is current later.
        context = CommonUtilities.getActivityContext();
    }

    /**
     * Removes inner classes suffix, e.g. MyFragment$1
     */
    private static String stripInnerClassSuffix(String className) {
        // Null and empty input both yield "".
        if (className == null || "".equals(className)) {
            return "";
        }
        int inner = className.lastIndexOf('$');
        if (inner < 0) {
            return className;
        } else {
            // Cuts at the last '$', so "Outer$Inner$1" becomes "Outer$Inner"; sendRequest applies
            // this after simpleName.
            return className.substring(0, inner);
        }
    }

    /**
     * Removes package of full className
     */
    private static String simpleName(String className) {
        if (className == null || "".equals(className)) {
            return "";
        }
        // For example, "com.ixririx.pruksa.activity.LoginActivity" becomes "LoginActivity".
        int start = className.lastIndexOf('.');
        // A name without a package is returned unchanged.
        if (start < 0) {
            return className;
        } else {
            return className.substring(start + 1);
        }
    }

    /********************************************************************************
     **********************************************************************************
     * This Method Sends Http Request to the server and returns the Response in JSON set
     **********************************************************************************
     *********************************************************************************/
    public HashMap<String, Object> sendRequest(RequestParams requestParams) {
        // Reset before every request because the map is shared; a path that never writes a key,
        // such as onFailure for success and data, leaves these defaults. The next statement takes
        // the class at stack frame 3 as the caller and reduces it, e.g.
        // "com.ixririx.pruksa.activity.HomeActivity$2" to "HomeActivity$2" to "HomeActivity"; it
        // is only used in a log line.
        result.put("success", "false");
        result.put("data", null);
        result.put("error", "");
        result.put("reason", "");
        // get caller class name
        callerName = stripInnerClassSuffix(simpleName(String.valueOf(Thread.currentThread().getStackTrace()[3].getClassName())));
        // find out the request type and the sAction being called
        try {
            // Reads the parameters as key=value pairs joined by '&'. Example:
            // "sAction=getIadv&sToken=t1&sType=2" gives three pairs and sets action to "getIadv",
            // while requestType keeps its earlier value because no sRequestType pair is present.
            String reqStr = String.valueOf(requestParams);// returns url-encoded string
            String[] reqArr = reqStr.split("&");
            String[][] reqVarArr = new String[reqArr.length][];
            int i = 0;
            for (String req : reqArr) {
                reqVarArr[i] = req.split("=");
                i++;
            }
            // A matching key with no value, such as "sAction=", splits into a one-element array,
            // so sa[1] throws; the catch below only logs it and the remaining pairs are not read.
            for (String[] sa : reqVarArr) {
                if (sa[0].equals("sRequestType")) {
                    requestType = sa[1];
                }
                if (sa[0].equals("sAction")) {
                    action = sa[1];
                }
            }
        } catch (Exception e) {
            Log.e("WebService", "error:" + e);
        }

        // SyncHttpClient runs the request and its handler callbacks on the calling thread, so
        // result is complete by the return at the end; this must therefore run off the Android
        // main thread, where network access is rejected.
        AsyncHttpClient client = new SyncHttpClient();
        client.setTimeout(timeout);
        // only the action is logged, the request parameters may contain the session token
        Log.d("WebService", CommonUtilities.appBaseUrlTest + "/webService/webservice.php?sAction=" + action);
        // Exact, case-sensitive comparison; "get" or any other value takes the POST branch.
        if (requestType.equals("GET")) {
            client.get(CommonUtilities.appBaseUrlTest + "/webService/webservice.php", requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] response) {
                    try {
                        // An UnsupportedEncodingException here is only printed, leaving the reset
                        // defaults in result.
                        String jsonStr = new String(response, "UTF-8"); //entire contents of JSON Response
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        Log.i("WebService", "caller:" + callerName);
                        /**
                         * Switch case to parse different JSON API Responses
                         */
                        if (!jsonObject.has("message")) {
                            // Replies without a "message" key must carry "status"; if it is
                            // absent, getString throws and the JSONException handler reports a
                            // parse failure.
                            if (jsonObject.getString("status").equals("Success")) {
                                result.put("success", "true");
                                // Listed actions keep "data" as a raw string; every other action
                                // needs "data" to be a JSON array, stored as its JSON text. If it
                                // is not an array, getJSONArray throws and the catch sets success
                                // back to "false". Matching is case-sensitive, so "Logout" here is
                                // a different case from "logout" in the message branch.
                                switch (action) {
                                    case "getVPCalendar":
                                    case "getVPSlot":
                                    case "addAnnouncement3":
                                    case "editAnnouncement3":
                                    case "addMyUnitResident":
                                    case "getNotificationCount2":
                                    case "completeSyncBLE2":
                                    case "syncBLE2UHFNo":
                                    case "addMyFavouriteList":
                                    case "editMyFavouriteList":
                                    case "updtMyFavouriteList":
                                    case "updtMyVehicle":
                                    case "setSelectedLogin":
                                    case "deleteUnitContact":
                                    case "addUnitContact":
                                    case "acknowledgePanicIncident":
                                    case "updtAnnouncementStatus2":
                                    case "deleteEventAttachment":
                                    case "updtPushNotification":
                                    case "validateActivationCode":
                                    case "getPendingUnitOwner":
                                    case "deleteMyFavouriteList":
                                    case "addPreRegVisitor":
                                    case "Logout":
                                    case "getNeighbourhoodInfo2":
                                    case "getActivationCode":
                                    case "getAssistanceNumbers2":
                                    case "validateEmail2":
                                    case "activateROWithExAcc":
                                    case "activateResidentOwnerAcc3":
                                    case "getCompanyImportantContacts2":
                                    case "getCompanyImportantDocuments2":
                                    case "checkOutVisitor2":
                                    case "getSecurityCompany2":
                                    case "getSecurityGuard2":
                                    case "checkInOutVisitorSecondEntry":
                                    case "getResident":
                                    case "addResidentEntry":
                                    case "addReport3":
                                    case "getMyKCAppointment":
                                    case "getKCAppointmentCount":
                                    case "getKeyCollectionSlot":
                                    case "addKCRating":
                                    case "updtKCBooking":
                                    case "editReport2":
                                    case "updtNotificationStatus2":
                                    case "deleteAllNotification":
                                    case "getKCBookingDetail":
                                    case "getKeyCollectionCalendar":
                                    case "getMyKCAppointmentHistory":
                                    case "addDefectRating":
                                    case "setDefectCompleted":
                                    case "updtVisitorStatus2":
                                    case "checkInVisitor2":
                                    case "deleteCommunityForm":
                                    case "getCommunityFormResponseDetails":
                                    case "shareResponseToGuard":
                                    case "addDefectSignature":
                                    case "addPolling2":
                                    case "addBookFacility2":
                                    case "updtDefectTicketStatus":
                                    case "getDefectReportDetail":
                                    case "updtDefectCase":
                                    case "reOpenUnsolvedCase":
                                    case "addDefectCase":
                                    case "addDefectTicket":
                                    case "getMyInvoicesSQL":
                                        result.put("data", jsonObject.getString("data"));
                                        break;
                                    default:
                                        result.put("data", String.valueOf(jsonObject.getJSONArray("data")));
                                        break;
                                }
                            } else {
                                // In this reply shape the error code travels in "data", and it
                                // becomes result's error.
                                result.put("success", "false");
                                result.put("error", jsonObject.getString("data"));
                                // NOT_BELONGS replies must include "reason"; this is the only
                                // place that fills result's reason key.
                                if (jsonObject.getString("data").equals("NOT_BELONGS")) {
                                    result.put("reason", jsonObject.getString("reason"));
                                } else if (jsonObject.getString("data").equals("DB_ERROR")) {
                                    //showing maintenance alert dialog
                                    if (!CommonUtilities.currentActivityName.equals("SplashScreen") &&
                                            !CommonUtilities.currentActivityName.equals("LoginActivity")) {
                                        // The maintenance dialog is suppressed while
                                        // currentActivityName is SplashScreen or LoginActivity.
                                        Log.d("WebService", "onHappen2: " + jsonObject.getString("data"));
                                        showMaintenanceDialog();
                                    }
                                }
                                // Logged for every failure reply, whatever its code.
                                Log.e("WebService", "JSON response:" + result.get("error"));
                            }
                        } else {
                            // In the "message" shape, only the literal "Success" marks success;
                            // any other message becomes the error text.
                            if (jsonObject.getString("message").equals("Success")) {
                                result.put("success", "true");
                                // Lower-case logout stores a fixed "Success" string instead of
                                // reading "data".
                                switch (action) {// check for "action" values
                                    case "logout":
                                        result.put("data", "Success");
                                        break;
                                    case "wsLogin":
                                        // Only the token is read here, so sessionData may still
                                        // hold Login keys from an earlier call on this instance.
                                        sessionData.put("token", jsonObject.getString("token"));
                                        result.put("data", sessionData);
                                        break;
                                    case "Login":
                                        // Each of these keys must be present; one missing key
                                        // throws, the catch reports a parse failure with data
                                        // null, and the keys already put stay in sessionData.
                                        sessionData.put("token", jsonObject.getString("token"));
                                        sessionData.put("userid", jsonObject.getString("userid"));
                                        sessionData.put("companyid", jsonObject.getString("companyid"));
                                        sessionData.put("companytype", jsonObject.getString("companytype"));
                                        sessionData.put("companypropertytype", jsonObject.getString("companypropertytype"));
                                        sessionData.put("usertype", jsonObject.getString("usertype"));
                                        sessionData.put("username", jsonObject.getString("username"));
                                        sessionData.put("usergender", jsonObject.getString("usergender"));
                                        sessionData.put("companyname", jsonObject.getString("companyname"));
                                        sessionData.put("condoid", jsonObject.getString("condoid"));
                                        sessionData.put("companylogo", jsonObject.getString("companylogo"));
                                        sessionData.put("userphoto", jsonObject.getString("userphoto"));
                                        sessionData.put("language", jsonObject.getString("language"));
                                        sessionData.put("profilenumber", jsonObject.getString("profilenumber"));
                                        result.put("data", sessionData);
                                        break;
                                    case "setActiveEmergencyContacts":
                                    case "updtUser":
                                    case "updtCompany":
                                    case "updtUnitStatus":
                                    case "updtVisitorStatus":
                                    case "updtSecurityCompanyInfo":
                                    case "sendEmailVisitorOneTime":
                                    case "sendEmailVisitorMultiple":
                                    case "sendEmailCheckInOut":
                                    case "sendEmailPreRegRegular":
                                    case "sendEmailVisitorRegular":
                                    case "sendEmailPreRegMultiple":
                                    case "sendEmailPreRegOneTime":
                                    case "createRegularVisitLog":
                                    case "addPreVisitor":
                                    case "addResident":
                                    case "addWalkInVisitor":
                                    case "addWalkInVisitor4":
                                    case "deleteResident":
                                    case "deletePendingResident":
                                    case "addDropOffVisitor":
                                    case "addExtraField":
                                    case "addVisitorPhoto":
                                    case "updtPushNotification":
                                    case "updtPersonalNotes":
                                    case "sendACSPushNotification":
                                    case "sendPushNotification":
                                    case "sendInvitationtoVisitor":
                                    case "stopPanicAlert":
                                    case "updtAndCheckinVisitor":
                                    case "checkinVisitor":
                                    case "deleteEmergencyLink":
                                    case "updtSecurityGuard":
                                    case "approveRejectVisitor":
                                    case "signupNeighbourhood":
                                    case "sendBuzzToManagement":
                                    case "updtGPSLocation":
                                    case "updtNotificationStatus":
                                    case "resetPassword":
                                    case "Logout":
                                    case "getNeighbourhoodInfo2":
                                    case "validateEmail2":
                                    case "activateROWithExAcc":
                                    case "activateResidentOwnerAcc3":
                                    case "getCompanyImportantDocuments2":
                                    case "getCompanyImportantContacts2":
                                    case "addReport3":
                                    case "deleteBooking":
                                    case "getCompanyPublicHoliday":
                                    case "getCompanyWorkingDay":
                                    case "updtUserPassword":
                                        result.put("data", jsonObject.getString("data"));
                                        break;
                                    default:
                                        result.put("data", String.valueOf(jsonObject.getJSONArray("data")));
                                        break;
                                }
                            } else {
                                result.put("success", "false");
                                result.put("error", jsonObject.getString("message"));
                                // Here the failure reply must also contain "data"; without it
                                // getString throws and the catch replaces the message with the
                                // parse-error text.
                                if (jsonObject.getString("data").equals("DB_ERROR")) {
                                    if (!CommonUtilities.currentActivityName.equals("SplashScreen") &&
                                            !CommonUtilities.currentActivityName.equals("LoginActivity")) {
                                        Log.d("WebService", "onHappen1: " + jsonObject.getString("data"));
                                        showMaintenanceDialog();
                                    }
                                }
                                Log.e("WebService", "JSON response:" + result.get("error"));
                            }
                        }
                    } catch (JSONException e) {
                        // Overrides an earlier "true", so a reply that set success and then
                        // failed, e.g. on a non-array data, still ends as a failure.
                        result.put("success", "false");
                        result.put("data", null);
                        result.put("error", "Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                        Log.e("WebService", result.get("error") + "");
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                // Only error is written here, so success stays "false" and data stays null from
                // the reset at the start of sendRequest.
                @Override
                public void onFailure(int statusCode, Header[] headers,
                              byte[] errorResponse, Throwable e) {
                    // called when the request fails
                    if (statusCode == 404) {
                        result.put("error", "Requested resource not found");
                    } else if (statusCode == 500) {
                        result.put("error", "Something went wrong at server end");
                        // For 500 only a debug line is logged outside splash and login; this path
                        // shows no maintenance dialog.
                        if (!CommonUtilities.currentActivityName.equals("SplashScreen") &&
                                !CommonUtilities.currentActivityName.equals("LoginActivity")) {
                            Log.d("WebService", "onHappen3");
                        }
                    } else {
                        // Any other status, e.g. 403, yields "Error(403) : Unexpected Error
                        // occurred! ..." as the error text.
                        result.put("error", "Error(" + String.valueOf(statusCode) +
                                ") : Unexpected Error occurred! [Most common Error: Device might not be connected to Internet or remote server is not up and running], check for other errors as well");
                    }
                    Log.e("WebService", result.get("error") + "");
                }
            });
        } else {
            // Same handling as the GET path, but with its own action lists, and it checks for
            // "message" before "status".
            client.post(CommonUtilities.appBaseUrlTest + "/webService/webservice.php", requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    // Declared outside the try so the parse-error log at the end can print the raw
                    // reply text.
                    String jsonResponseStr = "";
                    try {
                        jsonResponseStr = new String(bytes, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(jsonResponseStr);

                        /**
                         * Switch case to parse different JSON API Responses
                         */
                        if (jsonObject.has("message")) {
                            if (jsonObject.getString("message").equals("Success")) {
                                result.put("success", "true");
                                switch (action) {// check for "action" values
                                    // Only these two actions keep "data" as a string in the
                                    // message shape; all others need a JSON array.
                                    case "uploadEmergencyPhotos":
                                    case "activateResidentOwnerAcc":
                                        result.put("data", jsonObject.getString("data"));
                                        break;
                                    default:
                                        result.put("data", String.valueOf(jsonObject.getJSONArray("data")));
                                        break;
                                }
                            } else {
                                result.put("success", "false");
                                result.put("error", jsonObject.getString("message"));
                                // As on the GET path, a failure reply without "data" throws and is
                                // reported as a parse error instead.
                                if (jsonObject.getString("data").equals("DB_ERROR")) {
                                    if (!CommonUtilities.currentActivityName.equals("SplashScreen") &&
                                            !CommonUtilities.currentActivityName.equals("LoginActivity")) {
                                        Log.d("WebService", "onHappen4: " + jsonObject.getString("data"));
                                        showMaintenanceDialog();
                                    }
                                }
                                Log.e("WebService", "JSON response:" + result.get("error"));
                            }
                        } else {
                            // Without a "message" key the reply must have "status", or the
                            // parse-error handler runs.
                            if (jsonObject.getString("status").equals("Success")) {
                                result.put("success", "true");
                                switch (action) {// check for "action" values
                                    case "addAnnouncementAttachment":
                                    case "editAnnouncement3":
                                    case "addEventAttachment":
                                    case "updtUser2":
                                    case "updtNeighbourhoodInfo":
                                    case "editMyFavouriteList":
                                    case "addReportAttachment":
                                    case "activateResidentOwnerAcc":
                                    case "addMyNewFavouriteVisitor":
                                    case "addVisitor3":
                                    case "addWalkInVisitor4":
                                    case "editVisitor":
                                    case "uploadEmergencyPhotos":
                                    case "addReportAttachment2":
                                    case "updtSecurityGuard2":
                                    case "updtSecurityCompanyInfo2":
                                    case "addDefectAttachment":
                                        result.put("data", jsonObject.getString("data"));
                                        break;
                                    default:
                                        result.put("data", String.valueOf(jsonObject.getJSONArray("data")));
                                        break;
                                }
                            } else {
                                result.put("success", "false");
                                result.put("error", jsonObject.getString("data"));
                                // The debug log fires for any error outside splash and login,
                                // while the dialog also needs the code to be DB_ERROR.
                                if (!CommonUtilities.currentActivityName.equals("SplashScreen") &&
                                        !CommonUtilities.currentActivityName.equals("LoginActivity")) {
                                    Log.d("WebService", "onFail5: " + jsonObject.getString("data"));
                                    if (jsonObject.getString("data").equals("DB_ERROR")) {
                                        showMaintenanceDialog();
                                    }
                                }
                                Log.e("WebService", "JSON response:" + result.get("error"));
                            }
                        }
                    } catch (JSONException e) {
                        result.put("success", "false");
                        result.put("data", null);
                        result.put("error", "Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                        // This POST path also logs the raw reply, which helps when the server
                        // sends non-JSON text.
                        Log.e("WebService", result.get("error") + " response=" + jsonResponseStr);
                        e.printStackTrace();
                    }
                }

                // Same status-to-error mapping as the GET handler's onFailure.
                @Override
                public void onFailure(int statusCode, Header[] headers,
                              byte[] errorResponse, Throwable e) {
                    // called when the request fails
                    if (statusCode == 404) {
                        result.put("error", "Requested resource not found");
                    } else if (statusCode == 500) {
                        result.put("error", "Something went wrong at server end");
                        if (!CommonUtilities.currentActivityName.equals("SplashScreen") &&
                                !CommonUtilities.currentActivityName.equals("LoginActivity")) {
                            Log.d("WebService", "onHappen6");
                        }
                    } else {
                        result.put("error", "Error(" + String.valueOf(statusCode) +
                                ") : Unexpected Error occurred! [Most common Error: Device might not be connected to Internet or remote server is not up and running], check for other errors as well");
                    }
                    Log.e("WebService", result.get("error") + "");
                }

                // upload progress, shown while emergency photos are uploaded
                @Override
                public void onProgress(long bytesWritten, long totalSize) {
                    // Progress reaches the static bar in PanicButtonNewActivity only for emergency
                    // photo uploads; e.g. 512000 bytes written of 2048000 shows the bar a quarter
                    // full.
                    if (action.equals("uploadEmergencyPhotos")) {
                        PanicButtonNewActivity.uploadProgressBar.setMax((int) totalSize);
                        PanicButtonNewActivity.uploadProgressBar.setProgress((int) bytesWritten);
                    }
                }
            });
        }
        // Returns the shared map, already filled because the sync client finished its callbacks
        // before reaching this line.
        return result;
    }

    // Shows the "server under maintenance" dialog; OK closes it and finishes the current activity
    public void showMaintenanceDialog() {
        // Inflates with the current activity context, while the builder below uses the context
        // captured in the constructor.
        LayoutInflater inflater = LayoutInflater.from(CommonUtilities.getActivityContext());
        View dialogView = inflater.inflate(R.layout.dialog_action_success, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogView);
        // Not cancelable, so the OK button is the only way to close it.
        builder.setCancelable(false);
        ImageView img_Photo = (ImageView) dialogView.findViewById(R.id.img_photo);
        Button btn_Ok = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView txt_message = (TextView) dialogView.findViewById(R.id.tv_msg);
        LinearLayout layout_root = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        // The custom dialog and button backgrounds are applied only on API 21 and newer; older
        // devices keep the layout's defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout_root.setBackgroundResource(R.drawable.common_dialog);
            btn_Ok.setBackgroundResource(R.drawable.common_dialog_button);
        }
        img_Photo.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_alert));
        // Creation and showing are posted to the main looper, so they run on the main thread one
        // second after this call; the message text and click listener below are set on the view
        // right away.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog = builder.create();
                // A transparent window background lets only the layout's own background show.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.show();
            }
        }, 1000);
        txt_message.setText(context.getResources().getString(R.string.txt_server_under_maintenance) + "\n" +
                context.getResources().getString(R.string.txt_under_maintenance_msg));
        btn_Ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dialog is set by the posted runnable, which has run once the button is visible.
                // finish() needs context to be an Activity for the cast to succeed.
                dialog.dismiss();
                ((Activity) context).finish();
            }
        });
    }
}
