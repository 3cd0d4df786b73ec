package com.melbetro.gnali;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.util.List;

import app.attributes.PacketListener;
import app.attributes.PacketManager;

/**
 * This phone reports its location to its admins (ConfigStore's ADMIDLIST entries; ticked =
 * enabled) every INTERVAL minutes through ReportService. An admin is added by id (InputIdActivity
 * finds the ids of a phone number; a long tap replaces an entry) or by a push's ADDADMIN, and
 * registered with TR 4105, a code of this project (stubs/stubserver/ReportHandlers.java).
 */
public class ReportActivity extends Activity implements PacketListener {
	ConfigStore config = new ConfigStore(this);
	PacketManager packetManager = new PacketManager(this);
	/** Where the admin being registered goes in the list (InputIdActivity's EDITIDX). */
	int editIdx;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppUtils.init();
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(((GNaliApplication) getApplicationContext()).crashHandler);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_report);
		if (!MonitorActivity.enterMain(this, config, packetManager, 1)) return;
		findViewById(R.id.txt_btn_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inputId(config.entries().size());
			}
		});
		findViewById(R.id.txt_interval).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(ReportActivity.this, ReportIntervActivity.class), 2);
			}
		});
		showEntries();
		// ADDADMIN carries "id,min" of the admin a push asked to add.
		String[] admin = ("ADDADMIN".equals(getIntent().getStringExtra("AUTOACT")) ? getIntent().getStringExtra("AUTOETC") : "").split(",");
		if (admin.length == 2) register(admin[0], admin[1], config.entries().size());
	}

	void inputId(int index) {
		startActivityForResult(new Intent(this, InputIdActivity.class).putExtra("EDITIDX", index), 1);
	}

	void showEntries() {
		((TextView) findViewById(R.id.txt_interval)).setText(getString(R.string.report_txt_interval, config.interval));
		ViewGroup list = findViewById(R.id.report_list);
		list.removeAllViews();
		final List<String[]> entries = config.entries();
		for (int i = 0; i < entries.size(); i++) {
			final String[] e = entries.get(i);
			final int index = i;
			CheckBox box = new CheckBox(this);
			box.setText(AppUtils.formatPhoneNumber(this, config.countryCd, Long.parseLong(e[1]), true));
			box.setChecked(e[2].equals("Y"));
			box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton b, boolean checked) {
					e[2] = (checked ? "Y" : "N");
					save(entries);
				}
			});
			box.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					inputId(index);
					return true;
				}
			});
			list.addView(box);
		}
	}

	/** Saves the entries as ADMIDLIST, shows them, and starts (an entry enabled) or stops reporting. */
	void save(List<String[]> entries) {
		config.saveEntries(entries);
		showEntries();
		report();
	}

	void report() {
		ReportReceiver.start(this, config.hasEnabledEntry(null) ? "REPORT" : "REPORTSTOP", "");
	}

	/** 4105. Body: admin id 50(50), admin MIN 100 (0 = any), this phone's model 108(30) and OS 138(20). */
	void register(String id, String min, int index) {
		editIdx = index;
		byte[] packet = new byte[158];
		PacketManager.putFixed(packet, 50, 50, id);
		ByteBuffer.wrap(packet).putLong(100, ConfigStore.toLong(min, 0));
		PacketManager.putFixed(packet, 108, 30, config.model);
		PacketManager.putFixed(packet, 138, 20, Build.VERSION.RELEASE);
		AppUtils.send(this, this, config, packetManager, packet, 4105);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && data != null && data.getIntExtra("RESULTCODE", 0) == 1) {
			register(data.getStringExtra("INPUTID"), "0", data.getIntExtra("EDITIDX", 0));
		}
		else if (requestCode == 2 && resultCode == 10) {
			config.loadAll();
			showEntries();
			report();
		}
	}

	/** 4105: result 50 (1 registered), the admin's loginSeq 51 and MIN 55; it becomes an enabled entry. */
	@Override
	public void onPacketReceived(int rc, byte[] packet, String errMsg) {
		if (AppUtils.failed(this, rc, packet, errMsg)) return;
		ByteBuffer b = ByteBuffer.wrap(packet);
		if (b.get(50) != 1) {
			Toast.makeText(this, getString(R.string.report_alert_reg_fail), Toast.LENGTH_SHORT).show();
			return;
		}
		List<String[]> entries = config.entries();
		String[] e = {Integer.toString(b.getInt(51)), Long.toString(b.getLong(55)), "Y"};
		for (int i = 0; i < entries.size(); i++) if (entries.get(i)[0].equals(e[0])) editIdx = i;
		if (editIdx < entries.size()) entries.set(editIdx, e); else entries.add(e);
		save(entries);
	}
}
