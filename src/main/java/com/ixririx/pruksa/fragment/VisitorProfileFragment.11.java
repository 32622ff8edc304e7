package com.ixririx.pruksa.fragment;
import android.os.AsyncTask;
import android.support.v4.app.m;
import android.util.Log;
import android.widget.Toast;

import b.h.a.a.v;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.WebService;
import java.util.ArrayList;
import java.util.HashMap;

public class VisitorProfileFragment extends m {
    //The log tag object
    private String logTag = "VisitorProfileFragment";

    //check out visitor action
    private String checkOutAction = "checkOutVisitor2";
    private String blacklistAction = "blacklistVisitor";
    private String checkInAction = "checkInVisitor2";

    private int position;
    v requestParams = new v();
    private ArrayList<HashMap<String, Object>> hardwareList = new ArrayList<>();
    private String remarkMode;
    HashMap<String, Object> params;
    /**
     * Holds the parsed "success" flag of whichever task last finished its background step,
     * including check-in and check-out. Each task overwrites it before its onPostExecute reads it.
     */
    Boolean blacklisted;
    private String visitorName;
    /**
     * Starts empty rather than null so the equalsIgnoreCase check in blackListVisitorTask can run
     * before any note is set.
     */
    private String blacklistNote = "";
    private String adminRejectBlacklistKey = "ADMIN_REJECT_BLACKLIST";
    private String passType;
    private String actionType;

    //Execute getting visitor data
    private class getVisitorTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /*-----This part is to execute checking in visitor task-----*/

    private class checkInVisitorTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String visitorId;
        private final String visitorToken;
        private final String reference;

        /**
         * Callers must pass reference before visitorToken, which differs from the order of the
         * fields.
         */
        checkInVisitorTask(String action, String token, String visitorId, String reference, String visitorToken) {
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
            this.visitorToken = visitorToken;
            this.reference = reference;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(d(), u().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // A fresh v is built on each run so parameters added by an earlier task are not sent
            // again through the shared field.
            requestParams = new v();
            requestParams.a("sAction", action);
            requestParams.a("sToken", token);
            requestParams.a("iVisitorId", visitorId);
            requestParams.a("sReference", reference);
            requestParams.a("sVisitorToken", visitorToken);
            params = webService.sendRequest(requestParams);

            // parseBoolean gives true only for the text "true", in any case. Any other value is
            // treated as failure.
            blacklisted = Boolean.parseBoolean(params.get("success").toString());
            Log.d("RESPONSE", String.valueOf(params));
            Log.d(logTag, "status: " + blacklisted);
            if (blacklisted.equals(true)) {
                //nothing else to do on success
            } else {
                Log.e(logTag, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (C()) {
                //dismiss the progress dialog
                CommonUtilities.dismissProgressDialog();
                if (blacklisted.equals(true)) {
                    try {
                        if (d() != null) {
                            // The check-in string uses the "[visitor_name]" placeholder. If
                            // visitorName is null, replace throws and the catch below only logs
                            // it, so no message appears.
                            String message = u().getString(R.string.txt_visitor_checked_in).replace("[visitor_name]", visitorName);
                            // actionType is set before showActionMessage so that call can tell
                            // which action the message belongs to.
                            actionType = "checkIn";
                            showActionMessage(message);
                        }
                    } catch (Exception e) {
                        Log.e(logTag, "onPostExecute Error:" + e.getMessage());
                    }
                } else {
                    Toast.makeText(d(), "Something went wrong, Please try again", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    /*-----END-----*/

    /*-----This part is to execute checking out visitor task-----*/

    private class checkOutVisitorTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String visitorId;
        private final String visitorToken;


        checkOutVisitorTask(String action, String token, String visitorId, String visitorToken) {
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
            this.visitorToken = visitorToken;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(d(), u().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            requestParams = new v();
            requestParams.a("sAction", action);
            requestParams.a("sToken", token);
            requestParams.a("iVisitorId", visitorId);
            requestParams.a("sVisitorToken", visitorToken);
            params = webService.sendRequest(requestParams);

            blacklisted = Boolean.parseBoolean(params.get("success").toString());
            Log.d("RESPONSE", String.valueOf(params));
            Log.d(logTag, "status: " + blacklisted);
            if (blacklisted.equals(true)) {
                //nothing else to do on success
            } else {
                Log.e(logTag, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (C()) {
                CommonUtilities.dismissProgressDialog();
                // On failure the dialog is dismissed and nothing else is shown, unlike check-in,
                // which shows a toast.
                if (blacklisted.equals(true)) {
                    try {
                        if (d() != null) {
                            // With no hardware the check-out ends with the message. Otherwise
                            // hardware handling runs in place of the message.
                            if (hardwareList.size() == 0) {
                                // This string uses the "[name]" placeholder, not "[visitor_name]"
                                // like the check-in and blacklist strings.
                                String message = u().getString(R.string.txt_visitor_checkedout_msg).replace("[name]", visitorName);
                                actionType = "checkOut";
                                showActionMessage(message);
                            } else {
                                // remarkMode is set before the call so processHardwareActions can
                                // read it.
                                remarkMode = "checkOut";
                                processHardwareActions();
                            }
                        }
                    } catch (Exception e) {
                        Log.e(logTag, "onPostExecute Error:" + e.getMessage());
                    }
                }
            }
        }
    }
    /*-----END-----*/

    /*-----This part is to execute blacklisting task-----*/

    private class blackListVisitorTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String type;
        private final String visitorId;
        private final String visitorToken;
        private final String remark;

        blackListVisitorTask(String action, String token, String type, String visitorId, String visitorToken, String remark) {
            this.action = action;
            this.token = token;
            this.type = type;
            this.visitorId = visitorId;
            this.visitorToken = visitorToken;
            this.remark = remark;
        }

        @Override
        protected void onPreExecute() {
            // Unlike the other tasks, no progress dialog is shown here, and onPostExecute
            // dismisses none.
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            requestParams = new v();
            requestParams.a("sAction", action);
            requestParams.a("sToken", token);
            requestParams.a("sType", type);
            requestParams.a("iVisitorId", visitorId);
            requestParams.a("sVisitorToken", visitorToken);
            requestParams.a("sRemark", remark);
            params = webService.sendRequest(requestParams);

            blacklisted = Boolean.parseBoolean(params.get("success").toString());
            Log.d("RESPONSE", String.valueOf(params));
            Log.d(logTag, "status: " + blacklisted);
            if (blacklisted.equals(true)) {
                //nothing else to do on success
            } else {
                Log.e(logTag, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (C()) {
                if (blacklisted.equals(true)) {

                    try {
                        if (d() != null) {
                            // Either match suppresses the success popup. The note is compared
                            // ignoring case, while passType must equal "PB" exactly.
                            if (blacklistNote.equalsIgnoreCase(adminRejectBlacklistKey)) {
                                //do nothing, no more popup
                                Log.d(logTag, "no more popup for pb. Only 1 popup");
                            } else if (passType.equals("PB")) {
                                //do nothing, no more 2nd popup
                                Log.d(logTag, "no more popup for PB. Only 1 popup");
                            } else {
                                String message = u().getString(R.string.txt_blacklisted_successfully).replace("[visitor_name]", visitorName);
                                actionType = "blacklist";
                                showActionMessage(message);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(logTag, "onPostExecute Error:" + e.getMessage());
                    }
                }
            }
        }
    }
    /*-----END-----*/
}
