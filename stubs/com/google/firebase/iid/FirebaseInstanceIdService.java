// Stand-in for com.google.firebase.iid.FirebaseInstanceIdService of the old Firebase Instance ID API
// (firebase-iid, removed from current Firebase). Written from the callers in this project: a Service
// whose onTokenRefresh the app overrides; nothing here calls it on its own.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onTokenRefresh() {
    }
}
