// Stand-in for com.google.firebase.messaging.FirebaseMessagingService of Firebase Cloud Messaging
// (firebase-messaging), whose deliveries come from Google Play services, missing here. Written from
// the callers in this project: a Service whose two callbacks the app overrides. Nothing here
// delivers messages on its own; a test (or a stand-in delivery) calls onMessageReceived/onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
