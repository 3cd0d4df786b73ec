/*
 * Handles Firebase token refresh callbacks by reading the current token, logging a shortened form
 * and broadcasting it to receivers inside this app package.
 */
package com.melbetro.gnali;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * FCM IDの更新を受け取り、ブロードキャストする
 */
public class FcmIdService extends FirebaseInstanceIdService {
    public Context context = this;

    /**
     * Tokenの更新が必要になった場合コールされる。
     */
    @Override
    public void onTokenRefresh() {
        String fcmId = FirebaseInstanceId.getInstance().getToken();
        // A null or empty token is only logged, and nothing is broadcast.
        if (fcmId != null && !fcmId.equals("")) {
            // Tokens longer than five characters are logged as their first five only, so a
            // 152-character token shows five.
            if (fcmId.length() > 5) {
                log("FCMID has Registered successfully!! TokenID[" + fcmId.substring(0, 5) + "...]");
            } else {
                log("FCMID has Registered successfully!! TokenID[" + fcmId + "]");
            }

            Intent intent = new Intent("com.melbetro.gnali.action.FCMID.RECEIVE");
            intent.putExtra("FCMID", fcmId);
            // Restricts delivery to receivers in this app's own package.
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        } else {
            log("ERR!! FCMID is null or blank.");
        }
    }

    /**
     * ログを出力する
     *
     * @param msg ログメッセージ
     */
    public void log(String msg) {
        // The cast needs the application object to be a GNaliApplication.
        GNaliApplication gNaliApplication =
                (GNaliApplication) context.getApplicationContext();
        gNaliApplication.writeLog("[FCMID]" + msg);
    }
}
