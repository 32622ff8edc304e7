// Stand-in for Firebase Instance ID (firebase-iid 17.x is not served on Maven Central). There is no
// push service here: the token is a fixed local string.
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return "local-instance-token";
    }
}
