package com.melbetro.gnali;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReportReceiver extends BroadcastReceiver {
	public String rcvTag = "";

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
