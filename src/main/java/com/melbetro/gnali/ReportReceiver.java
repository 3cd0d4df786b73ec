package com.melbetro.gnali;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * FCM.RECEIVE (from FcmService, GCMMSG = the pushed command), PUSH_RECONN (IntroActivity's alarm:
 * register the token again and go on reporting) and FCMID.RECEIVE (FcmIdService's token).
 * The command is a query string (stubs/stubserver/MonitorHandlers.java writes it): CMD is the
 * ACTIONTYPE for ReportService with URL as its ETC (TRACK: "SPEED,DURATION,ALARM"), and MODE with
 * PopupActivity's other extras (TITLE, ROWnCOLm, NOTISEQ, ADMINID, ADMINMIN, TGT_IMEI, CHILDMIN)
 * opens the popup.
 */
public class ReportReceiver extends BroadcastReceiver {
	public String rcvTag = "";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!"com.melbetro.gnali.action.FCM.RECEIVE".equals(intent.getAction())) {
			String token = intent.getStringExtra("FCMID");
			start(context, "REGFIREBASE", token);
			if (token == null) start(context, "REPORT", "");
			return;
		}
		Uri cmd = new Uri.Builder().encodedQuery(intent.getStringExtra("GCMMSG")).build();
		if (cmd.getQueryParameter("MODE") != null) {
			Intent popup = new Intent(context, PopupActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			for (String name : cmd.getQueryParameterNames()) popup.putExtra(name, cmd.getQueryParameter(name));
			context.startActivity(popup.putExtra("NOTISEQ", ConfigStore.toInt(cmd.getQueryParameter("NOTISEQ"), 0)));
		}
		String action = cmd.getQueryParameter("CMD");
		if (action != null) start(context, action, action.equals("TRACK")
				? cmd.getQueryParameter("SPEED") + "," + cmd.getQueryParameter("DURATION") + "," + cmd.getQueryParameter("ALARM") : cmd.getQueryParameter("URL"));
	}

	static void start(Context context, String action, String etc) {
		context.startService(new Intent(context, ReportService.class).putExtra("ACTIONTYPE", action).putExtra("REQTYPE", 1).putExtra("ETC", etc == null ? "" : etc));
	}
}
