// Stand-in for com.google.firebase.messaging.FirebaseMessagingService of Firebase Cloud Messaging
// (firebase-messaging), whose deliveries come from Google Play services, missing here. Written from
// the callers in this project: a Service whose two callbacks the app overrides. A new token that
// FirebaseMessaging makes arrives as a start of this service; messages come only when a test calls
// onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    static final String ACTION = "com.google.firebase.MESSAGING_EVENT";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("token")) onNewToken(intent.getStringExtra("token"));
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
