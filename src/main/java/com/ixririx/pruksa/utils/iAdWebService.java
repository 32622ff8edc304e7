/*
 * Fetches one advert through WebService and derives the link used to display it. The constructor
 * calls loadAd at once, which checks connectivity and host reachability and shows a message dialog
 * if either fails, or else runs getIadvTask. The task sends a getIadv request in the background
 * and keeps the first advert's id and type, then composes displayLink on the main thread.
 * getDisplayLink returns null until that task has finished successfully.
 */
package com.ixririx.pruksa.utils;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads an advertisement from the server and builds its display link.
 */
public class iAdWebService {
    /**
     * Static, so it refers to the task of the most recently constructed instance, replacing any
     * earlier one.
     */
    public static getIadvTask advTask;
    private final String token;
    private final String companyId;
    private final String adType;
    Boolean success;
    private String advId;
    private String advType;
    private String advAction = "getIadv";
    private String displayLink;
    private Activity activity;
    HashMap<String, Object> response;
    JSONArray advArray;

    public iAdWebService(Activity activity, String token, String companyid, String adType) {
        this.activity = activity;
        this.token = token;
        this.companyId = companyid;
        this.adType = adType;
        loadAd();
    }

    public String getAdvType() {
        return advType;
    }

    public String getDisplayLink() {
        return displayLink;
    }

    /**
     * Field initializers run before the constructor body, so this exists when the constructor
     * calls loadAd; the task adds its parameters to this shared object.
     */
    RequestParams requestParams = new RequestParams();

    public void loadAd() {
        //check internet connection
        if (CommonUtilities.isNetworkAvailable((Context) activity)) {
            //check ping
            if (CommonUtilities.isHostReachable()) {
                advTask = new getIadvTask(advAction, token, adType);
                advTask.execute();
                // Cleared as soon as the task starts, not when it completes.
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String msg = activity.getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(activity, msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String msg = activity.getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(activity, msg, false);
        }


    }

    public class getIadvTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String adType;
        private final String token;


        getIadvTask(String action, String token, String adType) {
            this.action = action;
            this.token = token;
            this.adType = adType;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // fill in the other required data and make the request
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sType", adType);
            response = webService.sendRequest(requestParams);
            // "success" is always present, because sendRequest resets it to "false" before each
            // request.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                //parse JSON data (response.get("data"))
                try {

                    if (action == advAction) {
                        advArray = new JSONArray(response.get("data").toString());
                        // Only the first advert is used. An empty array throws JSONException,
                        // which is logged and clears success.
                        JSONObject anAdv = advArray.getJSONObject(0);
                        advId = anAdv.getString("advId");
                        advType = anAdv.getString("advType");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("iAdWebService", "Fail to catch json data. ");
                    success = false;
                }

            } else {
                Log.e("iAdWebService", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (success) {
                // Runs on the main thread after doInBackground. Example: company 12 and advert 7
                // give adHubBaseUrl + "/app/ad.php?iCompany=12&iAdId=7".
                displayLink = CommonUtilities.adHubBaseUrl + "/app/ad.php?iCompany=" + companyId + "&iAdId=" + advId;
                Log.d("frag", "diplaylink: " + displayLink + " advtype: " + advType);
            }

        }
    }


}
