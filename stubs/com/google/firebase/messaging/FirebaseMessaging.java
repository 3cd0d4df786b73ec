// Stand-in for com.google.firebase.messaging.FirebaseMessaging (firebase-messaging, push): this install's token; a new one reaches the app's messaging service.
package com.google.firebase.messaging;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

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
        SharedPreferences prefs = app.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            // Unlike the library, which gets the token from the messaging service, a random one is
            // made and kept on the device.
            token = "fcm-token-" + UUID.randomUUID();
            prefs.edit().putString("token", token).commit();
            app.startService(new Intent(FirebaseMessagingService.ACTION).setPackage(app.getPackageName()).putExtra("token", token));
        }
        return Tasks.forResult(token);
    }
}
