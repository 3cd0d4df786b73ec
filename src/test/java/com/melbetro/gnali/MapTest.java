/*
 * Tests the map screens against positions placed in the server store: a period view that opens
 * GoogleMapActivity with street view, and live NaverMapActivity and DaumMapActivity views that
 * open the road view. admin signs in an account that watches one reporter, report adds positions
 * for any MIN, and tap clicks a marker as a user would. The tests wait for marker counts with
 * runner.until because positions load after launch. Each check compares marker coordinates, intent
 * extras or loaded URLs with the reported values.
 */
package com.melbetro.gnali;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;


import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

public class MapTest extends AppTestBase {
	/**
	 * MIN of the single reporter that admin attaches; positions for other MINs must not show.
	 */
	static final long R_MIN = 1077700002L;

	/**
	 * Creates an account with one reporter (IMEI and R_MIN) and signs it in, returning its config.
	 */
	ConfigStore admin(String id, long min) throws Exception {
		Store.Account acc = server.store.addAccount(id, "pw1", min);
		acc.reporters.add(new Store.Reporter("350000000000077", R_MIN, "Kid", "SM-C"));
		return signedIn(acc);
	}

	/**
	 * Time is in seconds, and type is the position type that the maps filter on.
	 */
	void report(long min, double lon, double lat, long time, int type) {
		server.store.positions.add(new Store.Position("", min, lon, lat, time, type));
	}

	/** A person's tap on the map's i-th marker. */
	static void tap(GoogleMapActivity a, int i) {
		a.map.clickMarker(a.markers.get(i));
	}

	@Test
	public void periodOutsideKoreaOpensGoogleMapAndStreetView() throws Exception {
		// Country code us makes the period view open the Google map screen.
		admin("map1", 1077700001L).upsertRows(new String[] {"COUNTRYCD"}, new String[] {"us"});
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, -1);
		day.set(Calendar.HOUR_OF_DAY, 10);
		day.set(Calendar.MINUTE, 0);
		// Ten o'clock yesterday, in seconds, to match report().
		long ten = day.getTimeInMillis() / 1000;
		// Of these four points only the first can show in a 9 to 12 window with type 1: the second
		// is type 3, the third is at 13:00, and the fourth belongs to another MIN.
		report(R_MIN, -0.1276, 51.5072, ten, 1);
		report(R_MIN, -0.13, 51.51, ten + 1800, 3);
		report(R_MIN, -0.14, 51.52, ten + 3 * 3600, 1);
		report(1077700009L, -0.15, 51.53, ten, 1);

		PeriodActivity p = runner.launch(PeriodActivity.class, new Intent().putExtra("IMEI", "350000000000077").putExtra("MIN", Long.toString(R_MIN)).putExtra("ADMINSEQ", "3"));
		Spinner start = p.findViewById(R.id.period_spinn_starttime), end = p.findViewById(R.id.period_spinn_endtime);
		start.setSelection(9);
		// The end spinner is one hour ahead of its index (index 11 gives ENDHOUR 12 below), so
		// index 8 means 9, which is not after the start at 9, and the toast shows.
		end.setSelection(8);
		p.findViewById(R.id.btn_period_ok).performClick();
		assertEquals(app.getString(R.string.period_wrong_time), ShadowToast.getTextOfLatestToast());
		end.setSelection(11);
		Calendar from = (Calendar) day.clone();
		from.add(Calendar.DATE, -1);
		// The calendar spans from two days ago until now, with yesterday selected.
		p.calendarView.init(from.getTime(), Calendar.getInstance().getTime()).withSelectedDate(day.getTime());
		p.findViewById(R.id.btn_period_ok).performClick();

		GoogleMapActivity m = runner.until(GoogleMapActivity.class);
		// The exact class is checked, not just an instance of it.
		assertEquals(GoogleMapActivity.class, m.getClass());
		Intent i = m.getIntent();
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(day.getTime()), i.getStringExtra("SELECTDATE"));
		assertEquals(9, i.getIntExtra("STARTHOUR", 0));
		assertEquals(12, i.getIntExtra("ENDHOUR", 0));
		assertEquals(1, i.getIntExtra("POSTYPE", 0));
		assertTrue(i.getBooleanExtra("HIDECONTROLBTN", false));
		// A period view hides the control buttons, so refresh is gone.
		assertEquals(View.GONE, m.findViewById(R.id.btn_refresh).getVisibility());
		runner.until(() -> m.markers.size() == 1, 10000);
		assertEquals(51.5072, m.markers.get(0).getPosition().latitude, 1e-9);
		assertEquals(-0.1276, m.markers.get(0).getPosition().longitude, 1e-9);

		tap(m, 0);
		GoogleStreetActivity s = runner.until(GoogleStreetActivity.class);
		// Street view receives the tapped marker's latitude as POSY and longitude as POSX.
		assertEquals(51.5072, s.getIntent().getDoubleExtra("POSY", 0), 1e-9);
		assertEquals(-0.1276, s.getIntent().getDoubleExtra("POSX", 0), 1e-9);
		s.findViewById(R.id.top_btn_back).performClick();
		runner.until(() -> runner.current() == m, 5000);
		m.findViewById(R.id.ico_back).performClick();
		// Back on the street view returns to the same map, and the map's back button finishes it.
		assertTrue(m.isFinishing());
	}

	@Test
	public void liveNaverAndDaumMapsOpenRoadView() throws Exception {
		// No country code is set, which the Naver and Daum screens are used with here.
		admin("map2", 1077700011L);
		long now = System.currentTimeMillis() / 1000;
		report(R_MIN, 127.0276, 37.4979, now - 1, 1);
		report(R_MIN, 127.1, 37.5, now, 3);
		// The point from two days ago falls outside the live view, so two markers remain.
		report(R_MIN, 127.2, 37.6, now - 2 * 86400, 1);
		Intent live = new Intent().putExtra("VMODE", 1).putExtra("TRACKAMIN", true);
		NaverMapActivity n = runner.launch(NaverMapActivity.class, live);
		runner.until(() -> n.markers.size() == 2, 10000);
		assertEquals(View.VISIBLE, n.findViewById(R.id.btn_refresh).getVisibility());

		tap(n, 1);
		// On the Naver map a marker tap asks first; negative closes the dialog and positive opens
		// the road view.
		assertTrue(n.dialog.isShowing());
		n.dialog.findViewById(R.id.dialog_btn_negative).performClick();
		assertFalse(n.dialog.isShowing());
		tap(n, 1);
		n.dialog.findViewById(R.id.dialog_btn_positive).performClick();
		DaumRoadActivity d = runner.until(DaumRoadActivity.class);
		WebView web = d.findViewById(R.id.webview_roadview);
		// The road view URL carries marker 1's longitude and latitude as POSX and POSY.
		assertEquals("http://test.server.example:19780/activity/DaumRoadActivity.html?POSX=127.1&POSY=37.5", shadowOf(web).getLastLoadedUrl());
		((DaumRoadActivity.JSInterface) shadowOf(web).getJavascriptInterface("JSInterface")).CloseView();
		// CloseView from the page returns to the same Naver map.
		runner.until(() -> runner.current() == n, 5000);

		DaumMapActivity m = runner.launch(DaumMapActivity.class, live);
		runner.until(() -> m.markers.size() == 2, 10000);
		tap(m, 1);
		// On the Daum map a marker tap opens the road view directly, with no dialog.
		assertEquals(127.1, runner.until(DaumRoadActivity.class).getIntent().getDoubleExtra("POSX", 0), 1e-9);
	}
}
