/*
 * Sends one request to the merchant web service endpoint and turns its JSON reply into a result
 * map. sendRequest resets the map and reads sRequestType and sAction from the parameters. It then
 * issues a blocking GET or POST whose callbacks fill in success, data and error before the map is
 * returned. resultMap, caller, action and requestType are instance fields, so successive calls on
 * one object share them.
 */
package com.ixririx.pruksa.utils;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class iMerchantWebService {
    /**
     * Every sendRequest call on this instance returns this same map object, so a caller holding an
     * earlier result sees it replaced by the next call.
     */
    HashMap<String, Object> resultMap = new HashMap<String, Object>();
    HashMap<String, String> paramMap = new HashMap<String, String>();
    /**
     * 2 * 60 * 1000 = 120000 ms, that is two minutes, passed to setTimeout.
     */
    final int timeoutMs = 2 * 60 * 1000;
    String caller = "";
    String action = "";
    /**
     * Starts as GET; only an sRequestType parameter changes it, and the new value then stays for
     * later calls on this instance.
     */
    String requestType = "GET";

    public iMerchantWebService() {

    }

    /**
     * Cuts at the last '$', so after getSimpleName the name "a.b.Foo$1" becomes "Foo$1" and then
     * "Foo"; a name with no '$' comes back unchanged, and null or empty gives an empty string.
     */
    private static String getOuterClassName(String fullClassName)
    {
        if (fullClassName == null || "".equals(fullClassName))
            return "";

        int len = fullClassName.lastIndexOf('$');
        if (len < 0)
            return fullClassName;
        else
            return fullClassName.substring(0, len);
    }

    private static String getSimpleName(String fullClassName)
    {
        if (fullClassName == null || "".equals(fullClassName))
            return "";

        int len = fullClassName.lastIndexOf('.');
        if (len < 0)
            return fullClassName;
        else
            return fullClassName.substring(len + 1);
    }

    public HashMap<String, Object> sendRequest(final RequestParams requestParams) {
        // success is stored as the strings "true" or "false", not as a Boolean, and stays "false"
        // unless a success branch below sets it, as when onFailure runs.
        resultMap.put("success", "false");
        resultMap.put("data", null);
        resultMap.put("error", "");

        // Simple name of the calling class, without any inner class suffix
        caller = getOuterClassName(getSimpleName(String.valueOf(Thread.currentThread().getStackTrace()[3].getClassName())));

        try {
            // Reads the parameters' text form as key=value pairs joined by '&':
            // "sAction=updateReview&sRequestType=POST" yields [sAction, updateReview] and
            // [sRequestType, POST]. A value containing '=' keeps only the part before it.
            String[] params = String.valueOf(requestParams).split("&");
            String[][] args = new String[params.length][];
            for (int i = 0, j = 0; i < params.length; i++, j++) {
                args[j] = params[i].split("=");
            }

            for (String[] arg : args) {
                // A piece without '=' gives a one-element array, and so does an empty value such
                // as "sAction=", because split drops trailing empty strings. If that lone key is
                // sRequestType or sAction, reading arg[1] throws, the catch below logs it and no
                // later pairs are read.
                String reqType = arg[0];
                if (reqType.equals("sRequestType")) {
                    requestType = arg[1];
                }

                String reqAction = arg[0];
                if (reqAction.equals("sAction")) {
                    action = arg[1];
                }
            }
        } catch (Exception e) {
            Log.e("iMerchantWebService", "error:" + e);
        }
        AsyncHttpClient client;
        // SyncHttpClient runs the request on the calling thread and calls the handler before get
        // or post returns, which is why resultMap is complete when it is returned at the end.
        client = new SyncHttpClient();
        client.setTimeout(timeoutMs);
        Log.d("iMerchantWebService", CommonUtilities.merchantBaseUrl + "/webService/ineighbour.php?" + requestParams);
        // The comparison is exact: any other value, including lowercase "get", sends a POST.
        if (requestType.equals("GET")) {
            client.get(CommonUtilities.merchantBaseUrl + "/webService/ineighbour.php?", requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] bodyResponse) {
                    try {
                        String result = new String(bodyResponse, "UTF-8");
                        JSONObject jsonObj = new JSONObject(result);
                        Log.i("iMerchantWebService", "caller:" + caller);
                        // A reply carrying "message" is judged by it alone; otherwise "status" is
                        // read. A reply with neither makes getString throw, which lands in the
                        // parse-error catch.
                        if (jsonObj.has("message")) {
                            if (jsonObj.getString("message").equals("Success")) {
                                // JSON Parsing success
                                resultMap.put("success", "true");

                                // Only the default case exists here, so data is the "data" array
                                // rendered as JSON text; a non-array "data" throws JSONException.
                                switch (action) {

                                    default:
                                        resultMap.put("data", String.valueOf(jsonObj.getJSONArray("data")));
                                        break;
                                }
                            } else {
                                resultMap.put("success", "false");
                                resultMap.put("error", jsonObj.getString("message"));
                                Log.e("iMerchantWebService", "JSON response:" + resultMap.get("error"));
                            }

                        } else if (jsonObj.getString("status").equals("Success")) {
                            // JSON Parsing success
                            resultMap.put("success", "true");

                            switch (action) {
                                // updateReview takes "data" as a plain string; every other action
                                // expects a JSON array and stores its text form.
                                case "updateReview":
                                    resultMap.put("data", jsonObj.getString("data"));
                                    break;

                                default:
                                    resultMap.put("data", String.valueOf(jsonObj.getJSONArray("data")));
                                    break;
                            }
                        } else {
                            // JSON parsed success, but Error occurred on Server side
                            resultMap.put("success", "false");
                            // With a non-Success status the error text comes from "data", whereas
                            // the POST handler takes it from "status".
                            resultMap.put("error", jsonObj.getString("data"));
                            Log.e("iMerchantWebService", "JSON response:" + resultMap.get("error"));
                        }
                    } catch (JSONException e) {
                        // Error occurred while parsing the JSON
                        resultMap.put("success", "false");
                        resultMap.put("error", "Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                        Log.e("iMerchantWebService", "" + resultMap.get("error"));
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                    // Only error is set; success is still "false" from the reset at the start of
                    // sendRequest, and data stays null.
                    if (statusCode == 404) {
                        resultMap.put("error", "Requested resource not found");
                    } else if (statusCode == 500) {
                        resultMap.put("error", "Something went wrong at server end");
                    } else {
                        resultMap.put("error", "Error(" + String.valueOf(statusCode) + ") : Unexpected Error occurred! [Most common Error: Device might not be connected to Internet or remote server is not up and running], check for other errors as well");
                    }
                    Log.e("iMerchantWebService", "" + resultMap.get("error"));
                }
            });
        } else {
            client.post(CommonUtilities.merchantBaseUrl + "/webService/ineighbour.php?", requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] bodyResponse) {
                    // Starting empty means a failed decode makes new JSONObject("") throw, so it
                    // is reported through the parse-error branch.
                    String result = "";
                    try {
                        result = new String(bodyResponse, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        if (jsonObj.has("message")) {
                            if (jsonObj.getString("message").equals("Success")) {
                                // POST replies never set data, so it stays null even on success.
                                resultMap.put("success", "true");
                            } else {
                                resultMap.put("success", "false");
                                resultMap.put("error", jsonObj.getString("message"));
                                Log.e("iMerchantWebService", "JSON response:" + resultMap.get("error"));
                            }
                        } else if (jsonObj.getString("status").equals("Success")) {
                            resultMap.put("success", "true");
                        } else {
                            resultMap.put("success", "false");
                            resultMap.put("error", jsonObj.getString("status"));
                            Log.e("iMerchantWebService", "JSON response:" + resultMap.get("error"));
                        }
                    } catch (JSONException e) {
                        // success is left as it is, already "false" from the reset.
                        resultMap.put("error", "Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                        Log.e("iMerchantWebService", resultMap.get("error") + " response=" + result);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                    if (statusCode == 404) {
                        resultMap.put("error", "Requested resource not found");
                    } else if (statusCode == 500) {
                        resultMap.put("error", "Something went wrong at server end");
                    } else {
                        resultMap.put("error", "Error(" + String.valueOf(statusCode) + ") : Unexpected Error occurred! [Most common Error: Device might not be connected to Internet or remote server is not up and running], check for other errors as well");
                    }
                    Log.e("iMerchantWebService", "" + resultMap.get("error"));
                }

                @Override
                public void onProgress(long bytesWritten, long totalSize) {
                }
            });
        }

        return resultMap;
    }

}
