// Stand-in for com.google.firebase.iid.FirebaseInstanceId of the old Firebase Instance ID API
// (firebase-iid, removed from current Firebase). Written from the callers in this project: the
// instance's token, which is the same one FirebaseMessaging.getToken() gives.
package com.google.firebase.iid;

import com.google.firebase.messaging.FirebaseMessaging;

public final class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return FirebaseMessaging.getInstance().getToken().getResult();
    }
}
