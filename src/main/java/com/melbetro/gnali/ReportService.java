package com.melbetro.gnali;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ReportService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
