package com.melbetro.gnali;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.ByteBuffer;

import app.attributes.PacketListener;
import app.attributes.PacketManager;

/**
 * Picks one of the account's phones that does not yet get the zone's (SEQ_ZONE) alarms and adds it
 * (on the smart-alarm screen's layout); AlimSmartActivity reloads its list on return.
 */
public class AlimSmartAddActivity extends Activity implements PacketListener {
	public ConfigStore config = new ConfigStore(this);
	public PacketManager packetManager = new PacketManager(this);
	private int zoneSeq = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppUtils.init();
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(((GNaliApplication)getApplicationContext()).crashHandler);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_alim_smart);
		((TextView)findViewById(R.id.txt_title)).setText(getString(R.string.alimsmartadd_txt_title));
		findViewById(R.id.alim_smart_add).setVisibility(View.GONE);
		findViewById(R.id.ico_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		if(config.loadAll() < 0 || packetManager.load() < 0) {
			Toast.makeText(this, getString(R.string.comm_err_config_load), Toast.LENGTH_SHORT).show();
			return;
		}
		zoneSeq = getIntent().getIntExtra("SEQ_ZONE", 0);
		send((byte)5, "", 0);
	}

	/**
	 * TR 2920 in AlimSmartActivity's 89-byte form with the commands it does not send (the stub's
	 * ZoneHandlers answers them): 5 lists the phones that can be added, 2 adds one (IMEI, number).
	 */
	void send(byte cmd, String imei, long min) {
		byte[] buf = new byte[89];
		ByteBuffer.wrap(buf).put(50, cmd).putInt(51, config.loginSeq).putInt(55, zoneSeq).putLong(74, min);
		PacketManager.putFixed(buf, 59, 15, imei);
		AppUtils.send(this, this, config, packetManager, buf, 2920);
	}

	/** Reply: command 50, result 51, count 52, 100-byte rows from 53: IMEI(15), number, model at 30(30), nickname at 61(30). */
	@Override
	public void onPacketReceived(int result, byte[] data, String msg) {
		if(AppUtils.failed(this, result, data, msg)) return;
		if(data[50] == 2) {
			Toast.makeText(this, getString(data[51] == 1 ? R.string.alimsmartadd_result_ok : R.string.alimsmartadd_result_fail), Toast.LENGTH_SHORT).show();
			if(data[51] == 1) finish();
			return;
		}
		ByteBuffer bb = ByteBuffer.wrap(data);
		LinearLayout body = (LinearLayout)findViewById(R.id.bodycontainer);
		for(int i = 0, p = 53; i < AppUtils.toUnsigned(data[52]); i++, p += 100) {
			final String imei = new String(data, p, 15).trim();
			final long min = bb.getLong(p + 15);
			TextView row = new TextView(this);
			row.setPadding(24, 24, 24, 24);
			row.setText(new String(data, p + 61, 30).trim() + " " + AppUtils.formatPhoneNumber(this, config.countryCd, min, true)
					+ "\n" + new String(data, p + 30, 30).trim());
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					send((byte)2, imei, min);
				}
			});
			body.addView(row);
		}
	}
}
