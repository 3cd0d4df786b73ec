/*
 * Handles Firebase Cloud Messaging callbacks. A data message's "cmd" value is rebroadcast through
 * LocalBroadcastManager to a ReportReceiver that this service registers on first use and
 * unregisters in onDestroy. A new registration token is stored in the CONFIG table with the
 * GCMREGYN row reset to "N", then passed to ReportService in a report request. Every outcome, good
 * or bad, is written to the application's log with a Firebase prefix.
 */
package com.melbetro.gnali;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class FcmService  extends FirebaseMessagingService {

    /**
     * Holds the service itself for the database helper, the intents and the log call below.
     */
    public Context              context         = this;			    // 현재의 context

    /**
     * Stays null until the first valid command arrives, then is kept for this service instance
     * until onDestroy.
     */
    private ReportReceiver      reportReceiver  = null;             // 서버 데이터 수신(리포트 수신) 구현


    /*******************************************************************************
    *  Function : onMessageReceived
    *  Desc     : Called when message is received
    *  Param    : final RemoteMessage message
    *  Return   : void
    *******************************************************************************/
    @Override
    public void onMessageReceived(final RemoteMessage message) {
        // Check if message contains a data payload.
        super.onMessageReceived(message);

        String cmd = null;

        // A message with an empty data map, such as one carrying only a notification part, is
        // logged and dropped.
        if (message == null || message.getData().size() <= 0) {

            logMessage("ERR!! New Message is null or blank.");

        } else {

            // data 타입 Message를 파싱함
            Map<String, String> data = message.getData();

            if(data == null) {
                logMessage("ERR!! New Message's data is null or blank.");

            } else {

                cmd = data.get("cmd");

                // Only a message with a non-empty "cmd" entry is forwarded.
                if (cmd == null || cmd.equals("")) {
                    logMessage("ERR!! New Message's cmd is null or blank.");

                } else {
                    logMessage("New Message has received!! CMD[" + cmd + "]");

                    // The receiver is registered once per service instance; later messages reuse
                    // it.
                    if (reportReceiver == null) {

                        IntentFilter filter = new IntentFilter();
                        filter.addAction("com.melbetro.gnali.action.FCM.RECEIVE");

                        reportReceiver = new ReportReceiver();
                        reportReceiver.rcvTag = "FS";

                        // Registering before the send below means this receiver is already
                        // listening for the broadcast.
                        LocalBroadcastManager.getInstance(this).registerReceiver(reportReceiver, filter);
                    }

                    // Broadcasting via reportReceiver
                    Intent intent = new Intent("com.melbetro.gnali.action.FCM.RECEIVE").setPackage(getPackageName());
                    // The receiver reads the command from the "GCMMSG" extra.
                    intent.putExtra("GCMMSG", cmd);
                    // LocalBroadcastManager returns false when no registered receiver matched the
                    // action.
                    if (!LocalBroadcastManager.getInstance(this).sendBroadcast(intent)) {
                        // 브로드캐스팅이 오류가 있는 상태라면..
                        logMessage("FcmService::onMessageReceived[" + cmd + "]:" + getString(R.string.comm_err_broadcast));
                    }
                }
            }
        }
    }


    /*******************************************************************************
     *  Function : onNewToken
     *  Desc     : Called when token is changed
     *  Param    : final String token
     *  Return   : void
     *******************************************************************************/
    @Override
    public void onNewToken(final String token) {
        super.onNewToken(token);

        // A null or empty token is logged and nothing is stored or reported.
        if (token == null || token.equals("")) {
            logMessage("ERR!! NewToken is null or blank.");
            return;
        } else {
            // Only the first 20 characters of a long token reach the log.
            if(token.length() > 20) {
                logMessage("NewToken has received!! TokenID[" + token.substring(0, 20)+"...]");
            } else {
                logMessage("NewToken has received!! TokenID[" + token+"]");
            }
        }

        ConfigDbHelper helper = null;
        try {
            helper = new ConfigDbHelper(context);
            SQLiteDatabase db = helper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("CVALUE", token);

            // An update followed by an insert when no row matched works as an upsert keyed on
            // CNAME.
            if (db.update("CONFIG", values,
                    "CNAME = ?", new String[]{"GCMID"}) == 0) {

                values.put("CNAME", "GCMID");
                db.insert("CONFIG", null, values);
            }

            // A fresh ContentValues is needed, otherwise the CNAME "GCMID" added above would carry
            // into the second update and insert.
            values = new ContentValues();
            values.put("CVALUE", "N");

            if (db.update("CONFIG", values,
                    "CNAME = ?", new String[]{"GCMREGYN"}) == 0) {

                values.put("CNAME", "GCMREGYN");
                db.insert("CONFIG", null, values);
            }

        } catch (Exception ex) {
        } finally {
            // Any database error is swallowed, but the helper is always closed and the report
            // below still runs.
            if (helper != null) helper.close();
        }

        try {
            // 앱에서 새로운 토큰 발생시.. Report 전송
            Date today = new Date(System.currentTimeMillis());
            // Only the time of day is sent; for example, 14:05:09 gives "140509".
            SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
            String msgTime = sdf.format(today);
            String strSvcId = "REGFIREBASE";

            Bundle bundle = new Bundle();
            bundle.putString("ACTIONTYPE", strSvcId);
            bundle.putInt("REQTYPE", 1);
            bundle.putString("ETC", token);
            bundle.putString("MSGTIME", msgTime);

            // The token goes out as the ETC extra of a REGFIREBASE request with REQTYPE 1.
            Intent intentReport = new Intent(context, ReportService.class);
            intentReport.putExtras(bundle);
            startService(intentReport);

        } catch (Exception ex) {

            logMessage("[Exception][onNewToken][ERR:" + ex.getMessage() + "]");

            // Failures whose message contains "app is in background" are only logged through
            // logMessage; all other failures are also recorded through AppUtils.log with their
            // stack trace.
            if (!ex.getMessage().contains("app is in background")) {
                AppUtils.log(context, "[E][FcmService][onNewToken]" + ex.getMessage(), AppUtils.stackTraceToString(ex.getStackTrace()));
            }
        }
    }


    /*******************************************************************************
    *  Function : logMessage
    *  Desc     : For logging function
    *  Param    :
    *      - message               String           : Log 메시지
    *  Return   : void
    *******************************************************************************/
    public void logMessage(String message) {

        ((GNaliApplication) context.getApplicationContext())
                .writeLog("[Firebase]" + message);
    }


    /*******************************************************************************
     *  Function : onDestroy
     *  Desc     : Called when this service is destroyed
     *  Param    : none
     *  Return   : void
     *******************************************************************************/
    @Override
    public void onDestroy() {

        // Registration happens only when a valid command arrives, so a service that never received
        // one has nothing to unregister.
        if (reportReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(reportReceiver);
        }

        super.onDestroy();
    }
}
