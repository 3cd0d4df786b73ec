// Stand-in for com.google.firebase.messaging.FirebaseMessaging of Firebase Cloud Messaging
// (firebase-messaging), whose registration and delivery run in Google Play services and Google's
// servers, missing here. Written from the callers in this project: this app install's
// registration token, made on first use and kept with the app's data, in the usual
// "<instance id>:APA91b<random>" form; a new token reaches the app's messaging service
// (onNewToken), as Play services delivers it.
package com.google.firebase.messaging;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        Application app;
        try {
            app = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        }
        catch (ReflectiveOperationException e) {
            return Tasks.forException(e);
        }
        SharedPreferences prefs = app.getSharedPreferences("firebase_messaging", 0);
        String token = prefs.getString("token", null);
        if (token == null) {
            SecureRandom random = new SecureRandom();
            byte[] instance = new byte[16];
            byte[] body = new byte[104];
            random.nextBytes(instance);
            random.nextBytes(body);
            int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
            token = Base64.encodeToString(instance, flags).substring(0, 22) + ":APA91b" + Base64.encodeToString(body, flags);
            prefs.edit().putString("token", token).commit();
            app.startService(new Intent(FirebaseMessagingService.ACTION).setPackage(app.getPackageName()).putExtra("token", token));
        }
        return Tasks.forResult(token);
    }
}
