/*
 * Lists the account's alarm zones. onCreate loads the config and packet settings, then requestList
 * sends TR 2900, and onPacketReceived rebuilds the list from the reply. Each row keeps a Bundle of
 * the zone's fields, which becomes the extras of the map or alarm screen; the Add button opens the
 * map with an empty Bundle. Each screen started here comes back through onActivityResult, which
 * requests the list again whatever the result.
 */
package com.melbetro.gnali;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.ByteBuffer;

import app.attributes.PacketListener;
import app.attributes.PacketManager;

/**
 * The account's alarm zones (on the smart-alarm screen's layout). A zone opens AlimZoneMapActivity
 * to change it, its Alarms button AlimSmartActivity, Add the map in add mode; the list reloads when
 * they return.
 */
public class AlimZoneActivity extends Activity implements View.OnClickListener, PacketListener {
	public ConfigStore config = new ConfigStore(this);
	public PacketManager packetManager = new PacketManager(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppUtils.init();
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(((GNaliApplication)getApplicationContext()).crashHandler);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_alim_smart);
		((TextView)findViewById(R.id.txt_title)).setText(getString(R.string.alimzone_txt_title));
		// When either load fails, no click listener is set and no request is sent, so the screen
		// shows only its title.
		if(config.loadAll() < 0 || packetManager.load() < 0) {
			Toast.makeText(this, getString(R.string.comm_err_config_load), Toast.LENGTH_SHORT).show();
			return;
		}
		findViewById(R.id.ico_back).setOnClickListener(this);
		findViewById(R.id.alim_smart_add).setOnClickListener(this);
		requestList();
	}

	/** The zone list: TR 2900, a code of this app's own (the stub's ZoneHandlers answers it); loginSeq at 50. */
	public void requestList() {
		// 50 header bytes plus the 4-byte loginSeq; AppUtils.send fills the header with the
		// array's length as the total size.
		byte[] buf = new byte[54];
		ByteBuffer.wrap(buf).putInt(50, config.loginSeq);
		AppUtils.send(this, this, config, packetManager, buf, 2900);
	}

	/** Reply: count at 50, 166-byte rows from 51: seq, name(50), lonE6, latE6, radius short, interval, transport, address(100). */
	@Override
	public void onPacketReceived(int result, byte[] data, String msg) {
		// On a transport error or an 'E'/'I' reply, failed has already shown a toast, and the list
		// is left as it was.
		if(AppUtils.failed(this, result, data, msg)) return;
		ByteBuffer bb = ByteBuffer.wrap(data);
		LinearLayout body = (LinearLayout)findViewById(R.id.bodycontainer);
		// Cleared first because every reply, including those after a screen returns, rebuilds the
		// whole list.
		body.removeAllViews();
		// The count is one unsigned byte, so there are at most 255 rows; row i starts at 51 +
		// 166·i, e.g. the third row at 383.
		for(int i = 0, p = 51; i < AppUtils.toUnsigned(data[50]); i++, p += 166) {
			final Bundle zone = new Bundle();
			zone.putInt("SEQ_ZONE", bb.getInt(p));
			// trim also drops the zero-byte padding, since it removes every char up to a space.
			zone.putString("NAME", new String(data, p + 4, 50).trim());
			zone.putInt("POSX", bb.getInt(p + 54));
			zone.putInt("POSY", bb.getInt(p + 58));
			zone.putShort("RADIUS", bb.getShort(p + 62));
			zone.putByte("INTERV", data[p + 64]);
			zone.putByte("TRANS", data[p + 65]);
			zone.putString("ADDR", new String(data, p + 66, 100).trim());

			LinearLayout row = new LinearLayout(this);
			TextView name = new TextView(this);
			name.setText(zone.getString("NAME") + "\n" + zone.getString("ADDR"));
			name.setPadding(24, 24, 24, 24);
			name.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					open(AlimZoneMapActivity.class, zone);
				}
			});
			Button smart = new Button(this);
			smart.setText(getString(R.string.alimzone_btn_smart));
			smart.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					open(AlimSmartActivity.class, zone);
				}
			});
			// Width 0 with weight 1 lets the name take all the space the button leaves.
			row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			row.addView(smart);
			body.addView(row);
		}
	}

	void open(Class<?> screen, Bundle extras) {
		// Every screen uses request code 0; onActivityResult does not check it.
		startActivityForResult(new Intent(this, screen).putExtras(extras), 0);
	}

	@Override @SuppressWarnings("deprecation")
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		requestList();
	}

	@Override
	public void onClick(View v) {
		// Only back and Add have this listener, so any other view is the Add button.
		if(v == findViewById(R.id.ico_back)) finish();
		else open(AlimZoneMapActivity.class, new Bundle());
	}
}
