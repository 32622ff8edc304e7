package com.ixririx.pruksa.utils;

import b.h.a.a.v;

/**
 * Each instance creates its own apiClient, and the two name strings are fixed.
 */
public class SendPushNotification {

    private String serviceName = "SendPushNotification";
    private String methodName = "sendACSPushNotification";
    v apiClient = new v();

}
