/*
 * Drives SeeMoreActivity under Robolectric: the header text, the screen each row starts, how the
 * track button picks a map from the last known fix, the withdrawal and logout flows that end at
 * LoginActivity, the developer rows unlocked by tapping the version, back navigation and the
 * auto-opened customer screen. Each test starts signed in to a new stub-server account, and rows
 * that a case needs are written into the config before the activity is opened. Every case works
 * from the intent that a tap or `next()` hands back, so it checks what the screen started rather
 * than any rendered page.
 */
package com.melbetro.gnali;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SeeMoreTest extends AppTestBase {
	/**
	 * Store returned by signedIn for this test's account; reloaded with loadAll where a test
	 * checks what the activity itself persisted.
	 */
	private ConfigStore config;

	@Before
	public void signIn() {
		// The nanoTime suffix gives each test its own login id on the shared stub store.
		config = signedIn(server.store.addAccount("more" + System.nanoTime(), "pw", 1012345678L));
	}

	/**
	 * Extras are read as key/value pairs, so an odd count throws on the last key;
	 * open("PREVACTIVITY", "MonitorActivity") puts one string extra. setup() runs the activity
	 * through create, start and resume so its views are live.
	 */
	private SeeMoreActivity open(String... extras) {
		Intent i = new Intent(app, SeeMoreActivity.class);
		for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
		return Robolectric.buildActivity(SeeMoreActivity.class, i).setup().get();
	}

	/**
	 * Defaults of 0 make a missing extra fail. LOGOUTTYPE tells the paths apart: 10 after a
	 * confirmed withdrawal and 9 after a confirmed logout in these tests.
	 */
	private static void assertLogout(Intent i, int type) {
		assertStarted(LoginActivity.class, i);
		assertEquals("LOGOUT", i.getStringExtra("ACTMODE"));
		assertEquals(type, i.getByteExtra("LOGOUTTYPE", (byte) 0));
		assertEquals(1, i.getByteExtra("LOGOUTCODE", (byte) 0));
	}

	@Test
	public void headerShowsTheAccountAndEachRowOpensItsScreen() {
		SeeMoreActivity s = open("PREVACTIVITY", "MonitorActivity");
		assertEquals(config.loginId, ((TextView) s.findViewById(R.id.seemore_txt_loginid)).getText().toString());
		assertEquals("Version 1.0", ((TextView) s.findViewById(R.id.seemore_txt_ver)).getText().toString());
		// Parallel arrays: row k must start screens[k]. The top Q&A button and the customer row
		// both lead to CustomerActivity.
		int[] rows = {R.id.seemore_linear_setup, R.id.seemore_linear_group, R.id.seemore_linear_modifypw, R.id.seemore_linear_customer,
				R.id.seemore_linear_alim_zone, R.id.seemore_linear_period, R.id.top_btn_qna};
		Class<?>[] screens = {SetupActivity.class, ReporterGroupActivity.class, ModifyPwActivity.class, CustomerActivity.class,
				AlimZoneActivity.class, ManagePeriodActivity.class, CustomerActivity.class};
		for (int k = 0; k < rows.length; k++) assertStarted(screens[k], tap(s, rows[k]));
		// The terms row opens a URL built from the configured server rather than a screen, so only
		// its data string is checked.
		assertEquals("http://test.server.example:19780/policy/terms_of_use.html", tap(s, R.id.seemore_linear_terms1).getDataString());
		// Every row above leaves this screen open underneath. Only the report button finishes it.
		assertFalse(s.isFinishing());
		assertStarted(ReportActivity.class, tap(s, R.id.top_linear_report));
		assertTrue(s.isFinishing());
	}

	/**
	 * Feeds a GPS fix stamped with the current time through the shadow LocationManager, so the
	 * activity's next location lookup sees these coordinates.
	 */
	private void locate(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	@Test
	public void trackOpensTheConfiguredMapInKoreaElseGoogleWithoutControls() {
		// MAPTYPE is set to 1, but with no fix yet the track button still opens GoogleMapActivity
		// with its controls hidden.
		setRows("MAPTYPE", "1");
		SeeMoreActivity s = open();
		Intent i = tap(s, R.id.top_btn_track);
		assertStarted(GoogleMapActivity.class, i);
		assertTrue(i.getBooleanExtra("HIDECONTROLBTN", false));
		// A fix inside Korea switches to NaverMapActivity with VMODE 1 and TRACKAMIN, and no
		// HIDECONTROLBTN extra at all. The later fix outside Korea falls back to Google with
		// hidden controls.
		locate(37.56, 126.97);
		i = tap(s, R.id.top_btn_track);
		assertStarted(NaverMapActivity.class, i);
		assertEquals(1, i.getIntExtra("VMODE", 0));
		assertTrue(i.getBooleanExtra("TRACKAMIN", false));
		assertFalse(i.hasExtra("HIDECONTROLBTN"));
		locate(48.85, 2.35);
		assertTrue(tap(s, R.id.top_btn_track).getBooleanExtra("HIDECONTROLBTN", false));
	}

	@Test
	public void withdrawalConfirmedLogsOutToLogin() {
		SeeMoreActivity s = open();
		Intent retire = tap(s, R.id.seemore_linear_retire);
		assertStarted(RetireActivity.class, retire);
		// The withdrawal screen is started for a result with request code 1, which receiveResult
		// answers below.
		assertEquals(1, shadowOf(s).getNextStartedActivityForResult().requestCode);
		// Both deliveries use RESULT_CANCELED, so only the RETIRE_YN extra decides: "N" starts
		// nothing, while "Y" logs out with type 10 and finishes the screen.
		shadowOf(s).receiveResult(retire, Activity.RESULT_CANCELED, new Intent().putExtra("RETIRE_YN", "N"));
		assertNull(next());
		shadowOf(s).receiveResult(retire, Activity.RESULT_CANCELED, new Intent().putExtra("RETIRE_YN", "Y"));
		assertLogout(next(), 10);
		assertTrue(s.isFinishing());
	}

	@Test
	public void logoutAsksWithTheTextForTheEntriesThenGoesToLogin() {
		SeeMoreActivity s = open();
		s.findViewById(R.id.seemore_linear_logout).performClick();
		// With no ADMIDLIST row the dialog shows the first logout text. The negative button
		// dismisses it and starts nothing.
		assertEquals(s.getString(R.string.seemore_logout_diag_content), ((TextView) s.dialog.findViewById(R.id.dialog_message)).getText().toString());
		s.dialog.findViewById(R.id.dialog_btn_negative).performClick();
		assertFalse(s.dialog.isShowing());
		assertNull(next());

		// With one ADMIDLIST entry the second logout text is shown. A new activity is opened so
		// the row is read when it is created.
		setRows("ADMIDLIST", "mom:1098765432:Y");
		s = open();
		s.findViewById(R.id.seemore_linear_logout).performClick();
		assertEquals(s.getString(R.string.seemore_logout_diag_content2), ((TextView) s.dialog.findViewById(R.id.dialog_message)).getText().toString());
		s.dialog.findViewById(R.id.dialog_btn_positive).performClick();
		assertLogout(next(), 9);
		assertTrue(s.isFinishing());
	}

	@Test
	public void twentyVersionTapsTurnOnTheDeveloperRows() {
		SeeMoreActivity s = open();
		View devel = s.findViewById(R.id.seemore_linear_devel_option);
		// Nineteen taps leave the developer rows gone while the counter view shows 19. The
		// twentieth shows them and stores DEVELYN = "Y", which the reload below confirms.
		for (int k = 0; k < 19; k++) s.findViewById(R.id.seemore_linear_version).performClick();
		assertEquals(View.GONE, devel.getVisibility());
		assertEquals("19", ((TextView) s.findViewById(R.id.cnt_press)).getText().toString());
		s.findViewById(R.id.seemore_linear_version).performClick();
		assertEquals(View.VISIBLE, devel.getVisibility());
		config.loadAll();
		assertEquals("Y", config.develYn);
		assertStarted(DevelSetupActivity.class, tap(s, R.id.seemore_linear_devel_setup));
		assertStarted(DevelLogActivity.class, tap(s, R.id.seemore_linear_devel_log));
	}

	/**
	 * Sends only the ACTION_DOWN of BACK. Finishing is asserted before reading the intent started
	 * on the way out.
	 */
	private Intent back(Activity s) {
		s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(s.isFinishing());
		return next();
	}

	@Test
	public void backReturnsToThePreviousScreenElseTheLastOne() {
		// With PREVACTIVITY set, back returns to that screen. Without it, the stored LASTACTIVITY
		// and DISPTYPE rows choose the target, and 2 and 2 lead to MonMapActivity.
		assertStarted(ReportActivity.class, back(open("PREVACTIVITY", "ReportActivity")));
		setRows("LASTACTIVITY", "2", "DISPTYPE", "2");
		assertStarted(MonMapActivity.class, back(open()));
	}

	@Test
	public void showReplyOpensTheCustomerScreenAtOnce() {
		// AUTOACT = SHOWREPLY makes setup start CustomerActivity immediately, while SeeMore itself
		// stays open.
		SeeMoreActivity s = open("AUTOACT", "SHOWREPLY", "AUTOETC", "");
		assertStarted(CustomerActivity.class, next());
		assertFalse(s.isFinishing());
	}
}
