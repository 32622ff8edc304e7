package com.ixririx.pruksa.fragment;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.m;
import android.text.TextUtils;
import android.util.Log;

import b.h.a.a.v;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.doorAccessBt.BluetoothManagerBLE;
import com.ixririx.pruksa.doorAccessBt.ZKBluetoothDevice;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.WebService;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitorProfileFragment extends m {
    private String logTag = "VisitorProfileFragment";
    private String blacklistAction = "blacklistVisitor";
    private String checkInOutEntry = "checkInOutVisitorSecondEntry";
    private String gender;
    private String address;
    private String checkin;
    private String driver;
    private String visitorName;
    private String contactNumber;
    private String visitPurpose;
    private String firstName;
    private String lastName;
    private String passType;
    private String idType;
    private String departDate;
    private String departTime;
    private String hostName;
    private String companyName;
    private String mobile;
    private String totalVisitor;
    private String withVehicle;
    private String vehicleNo;
    private String passId;
    private String residentName;
    private String recurringStartDate;
    private String recurringEndDate;
    private String recurringSunday;
    private String recurringMonday;
    private String recurringTuesday;
    private String recurringWednesday;
    private String recurringThursday;
    private String recurringFriday;
    private String recurringSaturday;
    private String sundayTime;
    private String mondayTime;
    private String tuesdayTime;
    private String thursdayTime;
    private String fridayTime;
    private String saturdayTime;
    private String checkout2;
    private String blacklistedBy;
    private String blacklistedTime;
    private String blacklistRemark;
    private String checkedInDuration;
    private String checkOutRemark;
    private String checkin2Remark;
    private String eventTime;
    private String visitType;
    private String currentFieldId;
    private String currentFieldTitle;
    private String currentFieldValue;
    Boolean blacklisted;
    JSONArray accessArray;
    JSONArray contactList;
    public static ZKBluetoothDevice bluetoothDevice = null;
    private String extraFieldJson,photo,backupPhoto,recurringJson,blacklistedJson;
    private String[] extraFieldIdArray,extraFieldLabels,extraFieldValueArray;
    private List<String> extraFieldTitles = new ArrayList<>();
    private List<String> extraFieldValues = new ArrayList<>();
    private List<String> extraFieldIds = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> hardwareList = new ArrayList<>();
    HashMap<String, Object> params;

    private BluetoothManagerBLE bluetoothManager;
    v requestParams = new v();
    private String checkInFootage = "";
    private int sheduleMode;
    private String actionType, remarkMode;

    /**
     * Holds the fragment through a WeakReference so that a queued message does not keep a
     * destroyed fragment in memory. Messages that arrive after the fragment has been collected are
     * dropped.
     */
    private static class ControlFrgHandler extends Handler {
        private WeakReference<VisitorProfileFragment> fragmentRef;

        ControlFrgHandler(VisitorProfileFragment fragment) {
            super();
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final VisitorProfileFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            // Only -6688 and 8787 trigger any action. The codes grouped above them are received
            // and deliberately ignored.
            switch (msg.what) {
                case -10:
                case 16:
                case 200:
                case 888:
                case 6688:

                    break;
                case -6688:
                    fragment.handleControlError();
                    break;
                case 8787:
                    // Disconnects only when the static bluetoothDevice is set and the manager
                    // reports a live connection. Otherwise 8787 has no effect.
                    if (VisitorProfileFragment.bluetoothDevice!=null) {
                        if (fragment.bluetoothManager.isConnected()) {
                            fragment.bluetoothManager.disconnect(true);

                        }
                    }
                    break;
            }
        }
    }

    /**
     * Sends one check-in/out request. On success it either prompts for a remark or runs hardware
     * actions, depending on whether hardwareList has entries.
     */
    private class checkInOutTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action, token, visitorId, type, remark, visitorToken;

        checkInOutTask(String action, String token, String visitorId, String type, String remark, String visitorToken) {
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
            this.type = type;
            this.remark = remark;
            this.visitorToken = visitorToken;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(d(), u().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // A new v is created for each run so that keys set by an earlier request on the shared
            // requestParams are not sent with this one.
            requestParams = new v();
            requestParams.a("sAction", action);
            requestParams.a("sToken", token);
            requestParams.a("iVisitorId", visitorId);
            requestParams.a("sType", type);
            requestParams.a("sRemark", remark);
            requestParams.a("sVisitorToken", visitorToken);
            // params and blacklisted are fields shared with getVisitorTask. Run at most one of the
            // two tasks at a time, or one will overwrite the other's result before onPostExecute
            // reads it.
            params = webService.sendRequest(requestParams);
            // "success" must be present in the response, because calling toString on a missing
            // entry throws NullPointerException. Boolean.parseBoolean treats only "true" (in any
            // case) as true, so "TRUE" gives true while "1" or "yes" give false.
            blacklisted = Boolean.parseBoolean(params.get("success").toString());
            Log.d("RESPONSE", String.valueOf(params));



            Log.d(logTag, "status: " + blacklisted);

            if (blacklisted) {

                if (action.equals(checkInOutEntry)) {

                }
            }
            else {
                Log.e(logTag, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (VisitorProfileFragment.this.C()) {
                CommonUtilities.dismissProgressDialog();
                if (blacklisted) {
                    try {
                        if(d()!=null){

                            // With no hardware entries, actionType becomes "remark" and a dialog
                            // opens. It uses the check-out prompt when checkOutRemark has text,
                            // and the check-in prompt otherwise.
                            if(VisitorProfileFragment.this.hardwareList.size()==0) {
                                actionType = "remark";

                                if(checkOutRemark!=null && !TextUtils.isEmpty(checkOutRemark))
                                    showRemarkDialog(u().getString(R.string.txt_checkOut_remark));
                                else
                                    showRemarkDialog(d().getResources().getString(R.string.txt_checkIn_remark));
                            }
                            else{
                                remarkMode = "checkRemark";
                                processHardwareActions();
                            }

                            // Cleared once the response is handled. getVisitorTask assigns both
                            // again when the visitor is reloaded.
                            contactList = null;
                            extraFieldJson = null;
                        }
                    }catch (Exception ex){
                        Log.e(logTag, "onPostExecute Error:" + ex.getMessage());
                    }

                }
            }
        }
    }

    /**
     * Loads a single visitor record and copies its VISITOR and VISITATION values into this
     * fragment's fields.
     */
    private class getVisitorTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action, token, accessToken;

        getVisitorTask(String action, String token, String accessToken) {
            this.action = action;
            this.token = token;
            this.accessToken = accessToken;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            requestParams.a("sAction", action);
            requestParams.a("iVisitorId", accessToken);
            requestParams.a("sToken", token);
            params = webService.sendRequest(requestParams);
            blacklisted = Boolean.parseBoolean(params.get("success").toString());
            Log.d("RESPONSE", String.valueOf(params));

            if (blacklisted) {
                try {
                    // "data" must be a JSON array in text form, and only element 0 is read. An
                    // empty array throws JSONException, which is caught below and leaves the
                    // fields as they were.
                    accessArray = new JSONArray(params.get("data").toString());
                    JSONObject jsonObject = accessArray.getJSONObject(0);
                    // VISITOR and VISITATION arrive as JSON text inside the object, so each one is
                    // parsed a second time.
                    String sVisitor = jsonObject.getString("VISITOR");
                    String sVisitation = jsonObject.getString("VISITATION");

                    JSONObject visitor = new JSONObject(sVisitor);
                    // getString throws when a key is absent, and that abandons the rest of the
                    // parse. Fields assigned before the missing key hold the new visitor's values;
                    // fields after it keep the previous ones.
                    visitorName = visitor.getString("name");
                    gender = visitor.getString("gender");
                    photo = visitor.getString("photo");
                    backupPhoto = visitor.getString("IDphoto");
                    mobile = visitor.getString("mobile");
                    idType = visitor.getString("IDType");
                    contactNumber = visitor.getString("IDNo");
                    withVehicle = visitor.getString("withVehicle");
                    vehicleNo = visitor.getString("vehicleNo");
                    eventTime = visitor.getString("visitToken");
                    extraFieldJson = visitor.getString("EXTRA_FIELD");

                    // org.json returns the text "null" for a JSON null, so the literal "null" is
                    // tested along with real null and the empty string. In any of those cases, the
                    // extra-field lists keep their earlier contents.
                    if(extraFieldJson!=null && !extraFieldJson.equals("null") && !extraFieldJson.equals("")){
                        // Reset before parsing so that extra fields from a previously loaded
                        // visitor do not carry over.
                        extraFieldIds.clear();
                        extraFieldTitles.clear();
                        extraFieldValues.clear();
                        extraFieldLabels = null;
                        extraFieldValueArray= null;
                        extraFieldIdArray = null;

                        contactList = new JSONArray(extraFieldJson);
                        for(int i = 0; i<contactList.length(); i++){
                            JSONObject extraField = contactList.getJSONObject(i);
                            currentFieldId  = extraField.getString("id");
                            currentFieldTitle = extraField.getString("title");
                            currentFieldValue = extraField.getString("value");

                            extraFieldTitles.add(currentFieldTitle);
                            extraFieldValues.add(currentFieldValue);
                        }

                        // toArray fills the presized array and returns it. Labels and values stay
                        // index-aligned: entry i of each comes from element i of contactList.
                        extraFieldIdArray = new String[extraFieldIds.size()];
                        extraFieldIdArray = extraFieldIds.toArray(extraFieldIdArray);
                        extraFieldLabels = new String[extraFieldTitles.size()];
                        extraFieldLabels = extraFieldTitles.toArray(extraFieldLabels);
                        extraFieldValueArray = new String[extraFieldValues.size()];
                        extraFieldValueArray = extraFieldValues.toArray(extraFieldValueArray);

                        for(String id:extraFieldIdArray){
                            Log.d(logTag, "arrayId: " + id);
                        }
                        for(String title:extraFieldLabels){
                            Log.d(logTag, "arrayTitle: " + title);
                        }
                        for(String value:extraFieldValueArray){
                            Log.d(logTag, "arrayValue: " + value);
                        }
                    }

                    JSONObject visitation = new JSONObject(sVisitation);
                    residentName = visitation.getString("residentName");
                    companyName = visitation.getString("unit");
                    visitType = visitation.getString("visitType");
                    totalVisitor = visitation.getString("totalVisitor");
                    visitPurpose = visitation.getString("visitPurpose");
                    passType = visitation.getString("status");
                    hostName = visitation.getString("visitPass");
                    firstName = visitation.getString("visitDate");
                    lastName = visitation.getString("visitTime");
                    departDate = visitation.getString("departDate");
                    departTime = visitation.getString("departTime");
                    checkin = visitation.getString("checkin");
                    address = visitation.getString("checkout");
                    checkedInDuration = visitation.getString("checkedInDuration");
                    driver = visitation.getString("stayDuration");
                    checkInFootage = visitation.getString("checkInFootage");
                    blacklistedJson = visitation.getString("BLACKLISTED");
                    // Uses the same "null"/empty rule as EXTRA_FIELD. When BLACKLISTED is absent,
                    // blacklistedBy, blacklistedTime and blacklistRemark keep their previous
                    // values.
                    if (blacklistedJson != null && !blacklistedJson.equals("null") && !blacklistedJson.equals("")) {
                        // This local JSONObject shadows the Boolean field blacklisted inside this
                        // block only.
                        JSONObject blacklisted = new JSONObject(blacklistedJson);
                        blacklistedBy = blacklisted.getString("blacklistedby");
                        blacklistedTime = blacklisted.getString("blacklistedTime");
                        blacklistRemark = blacklisted.getString("remark");
                    }

                    recurringJson = visitation.getString("RECURRING");
                    // When RECURRING is absent, every recurring field keeps its earlier value.
                    if(recurringJson!=null && !recurringJson.equals("null") && !recurringJson.equals("")) {
                        JSONObject recurring = new JSONObject(recurringJson);
                        recurringStartDate = recurring.getString("StartDate");
                        recurringEndDate = recurring.getString("EndDate");
                        recurringSunday = recurring.getString("Sunday");
                        recurringMonday = recurring.getString("Monday");
                        recurringTuesday = recurring.getString("Tuesday");
                        recurringWednesday = recurring.getString("Wednesday");
                        recurringThursday = recurring.getString("Thursday");
                        recurringFriday = recurring.getString("Friday");
                        recurringSaturday = recurring.getString("Saturday");
                        sundayTime = recurring.getString("SundayTime");
                        mondayTime = recurring.getString("MondayTime");
                        tuesdayTime = recurring.getString("TuesdayTime");
                        passId = recurring.getString("WednesdayTime");
                        thursdayTime = recurring.getString("ThursdayTime");
                        fridayTime = recurring.getString("FridayTime");
                        saturdayTime = recurring.getString("SaturdayTime");
                    }
                    checkOutRemark = visitation.getString("checkin2");
                    checkout2= visitation.getString("checkout2");
                    checkin2Remark = visitation.getString("checkin2Remak");

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(logTag, "Fail to catch json data. ");
                }
            }
            else {
                Log.e(logTag, "Couldn't get any data from the url");
            }
            return null;
        }

    }
}
