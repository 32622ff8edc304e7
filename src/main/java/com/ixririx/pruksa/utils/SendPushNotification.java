package com.ixririx.pruksa.utils;

import com.loopj.android.http.RequestParams;

/**
 * Each instance creates its own requestParams, and the two name strings are fixed.
 */
public class SendPushNotification {

    private String serviceName = "SendPushNotification";
    private String methodName = "sendACSPushNotification";
    RequestParams requestParams = new RequestParams();

}
