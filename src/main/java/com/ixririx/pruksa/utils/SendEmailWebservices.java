/*
 * Builds a form-style parameter set for one of three visit e-mail kinds and sends it to the server
 * on a background task. The request carries its kind in the "sAction" key. Every kind starts from
 * the nine shared keys made by visitParams and then adds its own date, time or visitor keys. The
 * caller gets nothing back; the server's answer only reaches the debug log.
 */
package com.ixririx.pruksa.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.loopj.android.http.RequestParams;

import java.util.HashMap;

/**
 * Asks the server to e-mail the visit details of a new registration to the person visited. Each
 * request runs in the background and its result is only logged.
 */
public class SendEmailWebservices {

    /**
     * For a single visit, sends the date, time, up to five named companions and their total. Each
     * argument goes under its own fixed key whether or not it is filled.
     */
    public void sendOneTimeVisitEmail(String registrationType, String email, String trackingNo, String visitPersonName,
                                      String visitorName, String visitPurpose, String visitDate, String visitTime,
                                      String visitor1, String visitor2, String visitor3, String visitor4, String visitor5,
                                      String visitorToken, String companyName, String totalVisitor) {
        // The action name passed here is what the server keys on, so it must match the method's
        // e-mail kind.
        RequestParams requestParams = visitParams("sendOneTimeVisitEmail", registrationType, email, trackingNo,
                visitPersonName, visitorName, visitPurpose, visitorToken, companyName);
        requestParams.put("sVisitDate", visitDate);
        requestParams.put("sVisitTime", visitTime);
        requestParams.put("sVisitor1", visitor1);
        requestParams.put("sVisitor2", visitor2);
        requestParams.put("sVisitor3", visitor3);
        requestParams.put("sVisitor4", visitor4);
        requestParams.put("sVisitor5", visitor5);
        requestParams.put("sTotalVisitor", totalVisitor);
        // Queues the task and returns at once; the server has not answered yet when this method
        // ends.
        new SendEmailTask(requestParams).execute();
    }

    /**
     * For a visit spanning days, adds both the arrival and the departure date and time.
     */
    public void sendMultipleVisitEmail(String registrationType, String email, String trackingNo, String visitPersonName,
                                       String visitorName, String visitPurpose, String visitDate, String visitTime,
                                       String departDate, String departTime, String visitorToken, String companyName) {
        RequestParams requestParams = visitParams("sendMultipleVisitEmail", registrationType, email, trackingNo,
                visitPersonName, visitorName, visitPurpose, visitorToken, companyName);
        requestParams.put("sVisitDate", visitDate);
        requestParams.put("sVisitTime", visitTime);
        requestParams.put("sDepartDate", departDate);
        requestParams.put("sDepartTime", departTime);
        new SendEmailTask(requestParams).execute();
    }

    /**
     * The seven day flags and times run from Sunday to Saturday.
     */
    public void sendRecurringVisitEmail(String registrationType, String email, String trackingNo, String visitPersonName,
                                        String visitorName, String visitPurpose,
                                        String sunday, String monday, String tuesday, String wednesday, String thursday,
                                        String friday, String saturday,
                                        String sundayTime, String mondayTime, String tuesdayTime, String wednesdayTime,
                                        String thursdayTime, String fridayTime, String saturdayTime,
                                        String startDate, String endDate, String visitorToken, String companyName) {
        RequestParams requestParams = visitParams("sendRecurringVisitEmail", registrationType, email, trackingNo,
                visitPersonName, visitorName, visitPurpose, visitorToken, companyName);
        // The three arrays are read by the same index, so their orders must stay in step.
        String[] days = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
        String[] flags = {sunday, monday, tuesday, wednesday, thursday, friday, saturday};
        String[] times = {sundayTime, mondayTime, tuesdayTime, wednesdayTime, thursdayTime, fridayTime, saturdayTime};
        for (int i = 0; i < days.length; i++) {
            // For i = 0 this puts sunday under "sSunday" and sundayTime under "sSundayTime", and
            // so on through Saturday, giving 14 keys.
            requestParams.put("s" + days[i], flags[i]);
            requestParams.put("s" + days[i] + "Time", times[i]);
        }
        requestParams.put("sStartDate", startDate);
        requestParams.put("sEndDate", endDate);
        new SendEmailTask(requestParams).execute();
    }

    /**
     * Holds the keys every e-mail kind sends, so the three public methods differ only in what they
     * add afterwards.
     */
    private RequestParams visitParams(String action, String registrationType, String email, String trackingNo,
                                      String visitPersonName, String visitorName, String visitPurpose,
                                      String visitorToken, String companyName) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("sAction", action);
        requestParams.put("sRegistrationType", registrationType);
        requestParams.put("sEmail", email);
        requestParams.put("sTrackingNo", trackingNo);
        requestParams.put("sVisitPersonName", visitPersonName);
        requestParams.put("sVisitorName", visitorName);
        requestParams.put("sVisitPurpose", visitPurpose);
        requestParams.put("sVisitorToken", visitorToken);
        requestParams.put("sCompanyName", companyName);
        return requestParams;
    }

    /**
     * Being static, the task keeps no reference to the outer object. It only holds the parameters
     * it was given.
     */
    private static class SendEmailTask extends AsyncTask<Void, Void, HashMap<String, Object>> {
        private RequestParams requestParams;

        SendEmailTask(RequestParams requestParams) {
            this.requestParams = requestParams;
        }

        @Override
        protected HashMap<String, Object> doInBackground(Void... voids) {
            // Runs off the main thread, so the network request here does not block the UI.
            return new WebService().sendRequest(requestParams);
        }

        @Override
        protected void onPostExecute(HashMap<String, Object> response) {
            // Runs back on the main thread and only logs the "success" and "error" entries of the
            // answer map.
            Log.d("SendEmailWebservices", "email sent: " + response.get("success") + " " + response.get("error"));
        }
    }
}
