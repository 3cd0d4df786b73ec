/*
 * Tests the reporter phone: ReportActivity after sign-in, adding admins by number or by push,
 * periodic position reports while an admin is enabled, editing the interval, and track pushes.
 * locate plants a last known GPS position at 37.5, 127.0, and reports counts the stub positions
 * from this account at that latitude, so each count is the number of reports sent. Time moves
 * forward with the main looper's idleFor, and runServices runs the app's started services in
 * between. settle waits for quiet before a count is taken as final.
 */
package com.melbetro.gnali;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.Store;

public class ReportTest extends AppTestBase {
	/** A reporter phone signed in, on the report screen. */
	ReportActivity reporter(Store.Account me) throws Exception {
		start(me, "SHOWWIZARD", "Y");
		return runner.until(ReportActivity.class);
	}

	long reports(Store.Account me) {
		// Counting only latitude 37.5 isolates positions that came from locate.
		return server.store.positions.stream().filter(p -> p.min == me.min && p.lat == 37.5).count();
	}

	/** The phone's last known position: 37.5, 127.0 by GPS. */
	void locate() {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(37.5);
		here.setLongitude(127.0);
		here.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The provider is enabled as well as given a position, and the position carries the
		// current time.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	@Test
	public void adminsIntervalAndReporting() throws Exception {
		Store.Account dad = account(), mom = account(), me = account();
		ReportActivity report = reporter(me);
		// The report screen stores 1 as the last activity.
		assertEquals(1, report.config.lastActivity);

		// An admin found by phone number.
		report.findViewById(R.id.txt_btn_add).performClick();
		InputIdActivity input = runner.until(InputIdActivity.class);
		((EditText) input.findViewById(R.id.edit_min)).setText(Long.toString(dad.min));
		input.findViewById(R.id.inputid_btn_search).performClick();
		runner.until(() -> input.findViewById(R.id.inputid_item_data_id) != null, 10000);
		input.findViewById(R.id.inputid_item_data_id).performClick();
		// Admin entries are stored as loginSeq:number:flag, and the stub now lists this phone
		// among dad's reporters.
		runner.until(() -> report.config.admIdList.equals(dad.loginSeq + ":" + dad.min + ":Y"), 10000);
		assertEquals(me.min, dad.reporters.get(0).min);

		// Reporting every INTERVAL minutes while an admin is enabled.
		locate();
		runner.runServices();
		// The first report follows right after the services run; ten minutes of looper time give
		// the second.
		runner.until(() -> reports(me) == 1, 10000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		runner.until(() -> reports(me) == 2, 10000);
		((CheckBox) ((ViewGroup) report.findViewById(R.id.report_list)).getChildAt(0)).setChecked(false);
		assertEquals(dad.loginSeq + ":" + dad.min + ":N", report.config.admIdList);
		runner.runServices();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
		runner.settle(300, 2000);
		assertEquals(2, reports(me));

		// ADDADMIN from a push: the number must be the id's.
		ReportActivity pushed = runner.launch(ReportActivity.class, new Intent().putExtra("AUTOACT", "ADDADMIN").putExtra("AUTOETC", mom.id + "," + dad.min));
		runner.until(() -> app.getString(R.string.report_alert_reg_fail).equals(ShadowToast.getTextOfLatestToast()), 10000);
		// A matching pair adds mom enabled, beside dad's disabled entry, for two entries.
		pushed = runner.launch(ReportActivity.class, new Intent().putExtra("AUTOACT", "ADDADMIN").putExtra("AUTOETC", mom.id + "," + mom.min));
		ConfigStore config = pushed.config;
		runner.until(() -> config.hasEnabledEntry(Integer.toString(mom.loginSeq)), 10000);
		assertEquals(2, config.entries().size());

		pushed.findViewById(R.id.txt_interval).performClick();
		ReportIntervActivity interv = runner.until(ReportIntervActivity.class);
		// a number past a short's range gets the range warning
		((EditText) interv.findViewById(R.id.edit_interv)).setText("40000");
		interv.findViewById(R.id.txt_btn_ok).performClick();
		assertEquals(app.getString(R.string.reportinterv_alert_wrong), ShadowToast.getTextOfLatestToast());
		((EditText) interv.findViewById(R.id.edit_interv)).setText("5");
		interv.findViewById(R.id.txt_btn_ok).performClick();
		runner.until(ReportActivity.class);
		// Accepting 5 returns to the report screen, whose label now shows the new interval.
		assertEquals("Report every 5 minutes", ((TextView) pushed.findViewById(R.id.txt_interval)).getText().toString());
	}

	@Test
	public void trackPushReportsAtItsPaceWithItsSoundsThenAtTheInterval() throws Exception {
		Store.Account mom = account(), me = account();
		// One enabled admin and a 10-minute interval are set before any push arrives.
		signedIn(me).upsertRows(new String[] {"ADMIDLIST", "INTERVAL"}, new String[] {mom.loginSeq + ":" + mom.min + ":Y", "10"});
		locate();
		int[] sounds = {0};
		// Each data-source lookup stands for one sound started.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> { sounds[0]++; return new ShadowMediaPlayer.MediaInfo(1000, 0); });

		// A track with the alarm, as the stub pushes a monitor's request (MonitorTest): every 10 seconds for 1 minute.
		deliver("CMD=TRACK&SPEED=10&DURATION=1&ALARM=1");
		shadowOf(Looper.getMainLooper()).idle();
		runner.runServices();
		runner.until(() -> reports(me) == 1 && sounds[0] == 1, 10000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		runner.until(() -> reports(me) == 7 && sounds[0] == 2, 10000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		runner.until(() -> reports(me) == 8, 10000);
		// settle shows no further report arrives once the track is over.
		runner.settle(300, 2000);
		assertEquals(8, reports(me));
	}
}
