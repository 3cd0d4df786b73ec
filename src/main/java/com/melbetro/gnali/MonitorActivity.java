package com.melbetro.gnali;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.attributes.PacketListener;
import app.attributes.PacketManager;
import ui.MessageDialog;

/**
 * The monitor: a row per reporter of this account (TR 4101) with the requests pushed to the
 * reporter phone (TR 4102) and the reporter's screens. 4101 and 4102 are codes of this app's own;
 * the stub server's MonitorHandlers answers them (stubs/stubserver/MonitorHandlers.java).
 */
public class MonitorActivity extends FragmentActivity implements View.OnClickListener, PacketListener {
	/** The kinds of a 4102 request. */
	static final int SIREN = 1, MUSIC = 2, TRACK = 3, POSITION = 4, CHECK = 5;
	/** Speed and duration of a track request (the track button's tag). */
	static final String TRACK_ARGS = ",10,30";

	ConfigStore config = new ConfigStore(this);
	PacketManager packetManager = new PacketManager(this);
	int sirenIndex, sirenState, musicIndex, musicState;
	String sirenCode = "", musicCode = "";
	final List<Row> rows = new ArrayList<>();
	/** The reporters (MIN) playing the siren or music this monitor started. */
	final Set<String> sirenOn = new HashSet<>(), musicOn = new HashSet<>();
	/** The 4102 request waiting for its reply: kind, row, state. */
	int[] pending = new int[3];
	String autoAct, autoEtc;

	static final class Row {
		String imei, min, adminSeq, nickname, model, os, profile;
		double lon, lat;
		long time;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppUtils.init();
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(((GNaliApplication) getApplicationContext()).crashHandler);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_monitor);
		if (!enterMain(this, config, packetManager, 2)) return;
		final boolean map = this instanceof MonMapActivity;
		((TextView) findViewById(R.id.txt_btn_disp)).setText(map ? R.string.monitor_btn_list : R.string.monitor_btn_map);
		findViewById(R.id.txt_btn_disp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchForm(map ? 1 : 2);
			}
		});
		autoAct = getIntent().getStringExtra("AUTOACT");
		autoEtc = getIntent().getStringExtra("AUTOETC");
		loadRows();
	}

	/**
	 * What both main screens do first: load the config, save LASTACTIVITY (1 report, 2 monitor),
	 * show the ALERTMSG notice and join the more button. False when the config cannot be loaded.
	 */
	static boolean enterMain(Activity a, ConfigStore config, PacketManager pm, int lastActivity) {
		if (config.loadAll() < 0 || pm.load() < 0) {
			Toast.makeText(a, a.getString(R.string.comm_err_config_load), Toast.LENGTH_SHORT).show();
			return false;
		}
		config.lastActivity = (byte) lastActivity;
		config.upsertRows(new String[] {"LASTACTIVITY"}, new String[] {Integer.toString(lastActivity)});
		String alert = a.getIntent().getStringExtra("ALERTMSG");
		if (alert != null) a.startActivity(new Intent(a, AlertActivity.class).putExtra("ALERTMSG", alert));
		a.findViewById(R.id.txt_btn_more).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				a.startActivity(new Intent(a, SeeMoreActivity.class).putExtra("PREVACTIVITY", a.getClass().getSimpleName()));
				a.finish();
			}
		});
		return true;
	}

	/** The list/map switch: saves DISPTYPE (1 list, 2 map) and opens that form of the monitor. */
	void switchForm(int dispType) {
		if (config.upsertRows(new String[] {"DISPTYPE"}, new String[] {Integer.toString(dispType)}) <= 0) {
			Toast.makeText(this, getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
			return;
		}
		startActivity(new Intent(this, dispType == 2 ? MonMapActivity.class : MonitorActivity.class));
		finish();
	}

	void loadRows() {
		byte[] packet = new byte[54];
		ByteBuffer.wrap(packet).putInt(50, config.loginSeq);
		AppUtils.send(this, this, config, packetManager, packet, 4101);
	}

	/** 4102. Body: kind 50, state 51 (1 start, 2 track with alarm, 0 stop), speed 52, duration 56, reporter IMEI 60(15), MIN 75. */
	void request(int kind, int index, String imei, int state, int speed, int duration) {
		pending = new int[] {kind, index, state};
		byte[] packet = new byte[83];
		ByteBuffer.wrap(packet).put(50, (byte) kind).put(51, (byte) state).putInt(52, speed).putInt(56, duration).putLong(75, Long.parseLong(rows.get(index).min));
		PacketManager.putFixed(packet, 60, 15, imei);
		AppUtils.send(this, this, config, packetManager, packet, 4102);
	}

	@Override
	public void onPacketReceived(int rc, byte[] packet, String errMsg) {
		if (AppUtils.failed(this, rc, packet, errMsg)) return;
		ByteBuffer b = ByteBuffer.wrap(packet);
		if (b.getShort(9) == 4101) {
			rows.clear();
			for (int i = 0, k = 51; i < AppUtils.toUnsigned(b.get(50)); i++, k += 201) {
				Row r = new Row();
				r.imei = new String(packet, k, 15).trim();
				r.min = Long.toString(b.getLong(k + 15));
				r.adminSeq = Integer.toString(b.getInt(k + 23));
				r.nickname = new String(packet, k + 27, 50).trim();
				r.model = new String(packet, k + 77, 30).trim();
				r.os = new String(packet, k + 107, 20).trim();
				r.profile = new String(packet, k + 127, 50).trim();
				r.lon = b.getDouble(k + 177);
				r.lat = b.getDouble(k + 185);
				r.time = b.getLong(k + 193);
				rows.add(r);
				if (r.imei.equals(autoEtc) && "SHOWALIMHIS".equals(autoAct)) openAlimHis(r);
			}
			autoAct = null;
			showRows();
			return;
		}
		// 4102: result 50 is 1 when the request was pushed to the reporter phone.
		boolean sent = b.get(50) == 1;
		Toast.makeText(this, getString(sent ? R.string.monitor_alert_req_sent : R.string.monitor_alert_req_fail), Toast.LENGTH_SHORT).show();
		if (!sent) return;
		Row r = rows.get(pending[1]);
		if (pending[0] == SIREN || pending[0] == MUSIC) {
			Set<String> on = (pending[0] == SIREN ? sirenOn : musicOn);
			if (pending[2] == 0) on.remove(r.min); else on.add(r.min);
		}
		else if (pending[0] == POSITION) {
			Bundle bundle = new Bundle();
			bundle.putInt("VMODE", 1);
			bundle.putBoolean("TRACKAMIN", true);
			bundle.putString("REPOTERIMEI", r.imei);
			bundle.putString("REPOTERMIN", r.min);
			startActivity(new Intent(this, config.mapType == 1 ? NaverMapActivity.class : config.mapType == 2 ? DaumMapActivity.class : GoogleMapActivity.class).putExtras(bundle));
		}
		else if (pending[0] == CHECK) {
			startActivity(new Intent(this, CheckSetupActivity.class).putExtra("CHK_IMEI", r.imei).putExtra("CHK_MIN", Long.parseLong(r.min)).putExtra("CHK_MODEL", r.model).putExtra("CHK_OS", r.os));
		}
	}

	void showRows() {
		ViewGroup list = findViewById(R.id.monitor_list);
		list.removeAllViews();
		int[] ids = {R.id.row_siren, R.id.row_music, R.id.row_pos, R.id.row_check, R.id.row_track, R.id.row_setup, R.id.row_period, R.id.row_alimhis, R.id.row_profile};
		for (int i = 0; i < rows.size(); i++) {
			View row = getLayoutInflater().inflate(R.layout.activity_monitor_row, list, false);
			((TextView) row.findViewById(R.id.row_name)).setText(name(rows.get(i)));
			String tag = rows.get(i).imei + "," + rows.get(i).min + "," + i;
			View.OnClickListener[] listeners = {new SirenClickListener(this), new MusicRequestClickListener(this), new PositionRequestClickListener(this), new CheckRequestClickListener(this), new TrackRequestClickListener(this)};
			for (int j = 0; j < ids.length; j++) {
				View v = row.findViewById(ids[j]);
				v.setTag(j < 4 ? tag : j == 4 ? tag + TRACK_ARGS : (Object) i);
				v.setOnClickListener(j < 5 ? listeners[j] : this);
			}
			list.addView(row);
		}
	}

	String name(Row r) {
		return r.nickname.isEmpty() ? AppUtils.formatPhoneNumber(this, config.countryCd, Long.parseLong(r.min), true) : r.nickname;
	}

	/** A row's screens; ReporterActivity answers 1 when it saved, and the rows are reloaded. */
	@Override
	public void onClick(View v) {
		Row r = rows.get((Integer) v.getTag());
		if (v.getId() == R.id.row_alimhis) {
			openAlimHis(r);
			return;
		}
		Intent intent = new Intent(this, v.getId() == R.id.row_setup ? ReporterActivity.class : v.getId() == R.id.row_period ? PeriodActivity.class : ProfileImgActivity.class);
		if (v.getId() == R.id.row_profile) intent.putExtra("PROFILE", r.profile);
		else intent.putExtra("IMEI", r.imei).putExtra("MIN", r.min).putExtra("ADMINSEQ", r.adminSeq);
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == 1) loadRows();
	}

	void openAlimHis(Row r) {
		startActivity(new Intent(this, AlimHisActivity.class).putExtra("TGT_IMEI", r.imei).putExtra("TGT_MIN", Long.parseLong(r.min)).putExtra("TGT_NICKNAME", r.nickname));
	}

	/** A siren (or music, below) this monitor started on the reporter asks to stop; otherwise it is requested. */
	void startSiren() {
		if (sirenOn.contains(rows.get(sirenIndex).min)) askStop(SIREN, sirenIndex, sirenCode);
		else request(SIREN, sirenIndex, sirenCode, sirenState, 0, 0);
	}

	void startMusic() {
		if (musicOn.contains(rows.get(musicIndex).min)) askStop(MUSIC, musicIndex, musicCode);
		else request(MUSIC, musicIndex, musicCode, musicState, 0, 0);
	}

	void askStop(int kind, int index, String code) {
		MessageDialog dialog = new MessageDialog(this);
		dialog.setTitle(getString(kind == SIREN ? R.string.monitor_diag_siren_req_title : R.string.monitor_diag_music_req_title));
		dialog.setMessage(String.format(getString(R.string.monitor_diag_stop_content), name(rows.get(index))));
		dialog.setNegativeButton(getString(R.string.monitor_diag_cancel), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setPositiveButton(getString(R.string.monitor_diag_stop), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				request(kind, index, code, 0, 0, 0);
			}
		});
		dialog.setCancelable(true);
		dialog.show();
	}

	/** second: track with the alarm. */
	void requestTrack(String index, String code, String number, int speed, int duration, boolean second) {
		request(TRACK, Integer.parseInt(index), code, second ? 2 : 1, speed, duration);
	}

	/** Asks the reporter for its position, then shows the positions on the map screen of mapType. */
	void requestPosition(String index, String code, String number) {
		request(POSITION, Integer.parseInt(index), code, 1, 0, 0);
	}

	/** Asks the reporter phone for a check, then opens the check page. */
	void requestCheck(String index, String code, String number) {
		request(CHECK, Integer.parseInt(index), code, 1, 0, 0);
	}
}
