package com.melbetro.gnali;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.nio.ByteBuffer;

import app.attributes.PacketListener;
import app.attributes.PacketManager;
import media.AlimPlayer;

/**
 * Reports this phone's location (TR 4103) every INTERVAL minutes while an admin entry is enabled,
 * registers the push token (TR 4104) and plays the sound a push asked for. ACTIONTYPE: REPORT
 * (report now and go on), REPORTSTOP, REGFIREBASE (ETC = the token), SIREN or MUSIC (ETC = the
 * sound's path on the web server), SIRENSTOP, MUSICSTOP, TRACK (ETC = "SPEED,DURATION,ALARM": report
 * now and every SPEED seconds for DURATION minutes, then at the interval again; with ALARM 1 and the
 * track alert on, the tracking start and stop sounds play). 4103 and 4104 are this project's codes
 * (stubs/stubserver/ReportHandlers.java).
 */
public class ReportService extends Service implements PacketListener {
	ConfigStore config;
	PacketManager packetManager;
	AlimPlayer player;
	/** The ACTIONTYPE of the sound playing: SIREN or MUSIC. */
	String playing = "";
	final Handler handler = new Handler(Looper.getMainLooper());
	final Runnable reporter = new Runnable() {
		@Override
		public void run() {
			report();
		}
	};
	/** Reports left at the track pace (seconds) of a TRACK, and whether its end sounds. */
	int trackLeft, trackPace;
	boolean trackAlarm;

	@Override
	public void onCreate() {
		super.onCreate();
		config = new ConfigStore(this);
		packetManager = new PacketManager(this);
		packetManager.load();
		player = new AlimPlayer(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		config.loadAll();
		String action = intent.getStringExtra("ACTIONTYPE"), etc = intent.getStringExtra("ETC");
		if (action.equals("REGFIREBASE")) {
			if (etc.isEmpty()) etc = config.gcmId;
			config.upsertRows(new String[] {"GCMID"}, new String[] {etc});
			byte[] packet = new byte[250];
			PacketManager.putFixed(packet, 50, 200, etc);
			AppUtils.send(this, this, config, packetManager, packet, 4104);
		}
		else if (action.startsWith("REPORT")) {
			handler.removeCallbacks(reporter);
			if (action.equals("REPORT")) report();
		}
		else if (action.equals("SIREN") || action.equals("MUSIC")) {
			playing = action;
			player.play(config.baseUrl + etc, config.alimVolType, (byte) -1, null, null, false);
		}
		else if (action.equals("TRACK")) {
			String[] v = etc.split(",");
			trackPace = Math.max(1, ConfigStore.toInt(v[0], 1));
			trackLeft = ConfigStore.toInt(v[1], 0) * 60 / trackPace;
			trackAlarm = v[2].equals("1") && config.useTrackAlert.equals("Y");
			if (trackAlarm) player.play("audio/tracking_start.mp3", config.alimVolType, (byte) -1, null, null, false);
			handler.removeCallbacks(reporter);
			report();
		}
		else if (action.equals(playing + "STOP")) {
			player.stop();
		}
		return START_NOT_STICKY;
	}

	/** 4103. Body: longitude 50, latitude 58 (double), time 66 (epoch s), type 74 (1 GPS, 3 network). */
	void report() {
		if (!config.hasEnabledEntry(null)) return;
		Location l = AppUtils.getLastKnownLocation(this);
		if (l != null) {
			byte[] packet = new byte[75];
			ByteBuffer.wrap(packet).putDouble(50, l.getLongitude()).putDouble(58, l.getLatitude()).putLong(66, l.getTime() / 1000)
					.put(74, (byte) (LocationManager.GPS_PROVIDER.equals(l.getProvider()) ? 1 : 3));
			AppUtils.send(this, this, config, packetManager, packet, 4103);
		}
		boolean tracking = trackLeft > 0;
		if (tracking) trackLeft--;
		else if (trackAlarm) {
			trackAlarm = false;
			player.play("audio/tracking_stop.mp3", config.alimVolType, (byte) -1, null, null, false);
		}
		handler.postDelayed(reporter, tracking ? trackPace * 1000L : config.interval * 60000L);
	}

	@Override
	public void onPacketReceived(int rc, byte[] packet, String errMsg) {
		if (rc < 0) ((GNaliApplication) getApplicationContext()).writeLog("[REPORT] ERR(" + rc + ") " + errMsg);
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(reporter);
		player.release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
