/*
 * Tests IntroActivity's session login request and each screen or dialog that its reply leads to,
 * using accounts from the server store. start (shared with the base class) launches the intro for
 * an account with optional key and value pairs, and runner.until waits for the expected next
 * screen. Server settings changed through set are recorded on first change and put back after each
 * test, so tests do not leak reply settings into one another. Other tests drive ReportSetActivity,
 * UpdateActivity, NotiActivity, the wizard, AgeActivity and WelcomeActivity directly and check the
 * intents they start.
 */
package com.melbetro.gnali;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;

import org.junit.After;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import stubserver.Store;

/** IntroActivity's session login (1001) and the screens it opens. */
public class IntroSessionTest extends AppTestBase {
	/**
	 * Maps each server key to the value it held before this test first changed it.
	 */
	private final Map<String, String> changed = new HashMap<>();

	@After
	public void restoreServer() {
		// Runs after every test and writes the saved values back into the server settings.
		server.store.server.putAll(changed);
	}

	void set(String key, String value) {
		// putIfAbsent keeps only the value from before the first change: set("VERSION","99")
		// followed by set("VERSION","100") still restores the original.
		changed.putIfAbsent(key, server.store.server.get(key));
		server.store.server.put(key, value);
	}

	@Test
	public void sessionLoginSavesServerSettingsAndOpensTheMainScreen() throws Exception {
		Store.Account a = account();
		start(a, "SHOWWIZARD", "Y");
		runner.until(ReportActivity.class);
		// The last 1001 request must carry the account's login sequence and MIN.
		assertEquals(a.loginSeq + "|" + a.min, server.store.lastRequest(1001).param("LoginSeq") + "|" + server.store.lastRequest(1001).min());
		// Reply settings are saved to config: retry becomes 3 and foreground becomes Y.
		assertEquals("3|Y", config().retry + "|" + config().foregroundYn);
		a.childMin = "01077776666";
		start(a, "DISPTYPE", "1");
		// With a child MIN and DISPTYPE 1 the monitor screen opens and receives that MIN.
		assertEquals(a.childMin, runner.until(MonitorActivity.class).getIntent().getStringExtra("CHILDMIN"));
		start(a, "DISPTYPE", "2");
		runner.until(MonMapActivity.class);
		a.childMin = "";
		// With an empty child MIN, DISPTYPE 1 and LASTACTIVITY 2 still lead to the monitor screen.
		start(a, "DISPTYPE", "1", "LASTACTIVITY", "2");
		runner.until(MonitorActivity.class);
	}

	@Test
	public void replyBranchesOpenWizardNoticeUpdateAndAlert() throws Exception {
		Store.Account a = account();
		start(a);
		// With no extra server settings, the reply opens the second wizard page.
		runner.until(WizardSecondActivity.class);
		set("NOTICEID", "5");
		// Settings pile up through this test, so each later branch must win over the ones already
		// set: the notice first, then the update, then the alert.
		start(a);
		assertEquals(5, runner.until(NotiActivity.class).getIntent().getShortExtra("NOTICEID", (short) 0));
		set("VERSION", "99");
		start(a);
		runner.until(UpdateActivity.class);
		set("NotiType", "1");
		set("NotiMsg", "Service check tonight");
		start(a);
		assertEquals("Service check tonight", runner.until(AlertActivity.class).getIntent().getStringExtra("ALERTMSG"));
	}

	@Test
	public void errorNoticeAndRefusalDialogs() throws Exception {
		Store.Account a = account();
		// Each case gives a name, the text the dialog must show, and the expected logout type and
		// code, or null when no login screen follows.
		Object[][] cases = {{"notice", "Server check at 2am", null}, {"under14", app.getString(R.string.intro_diag_14agree_content), new byte[] {9, 3}},
				{"model", "OTHERPHONE", new byte[] {9, 2}}, {"stopped", "[-601]", new byte[] {10, 2}}};
		for (Object[] c : cases) {
			// All four account flags are reset on each pass, so only this case's condition is
			// active.
			a.notice = c[0].equals("notice") ? (String) c[1] : "";
			a.under14 = c[0].equals("under14");
			a.model = c[0].equals("model") ? "OTHERPHONE" : "";
			a.stopped = c[0].equals("stopped");
			IntroActivity intro = start(a);
			runner.until(() -> shown(runner).contains((String) c[1]), 15000);
			press();
			// The notice dialog only informs: after dismissing it, no logout happens.
			if (c[2] == null) continue;
			LoginActivity login = runner.until(LoginActivity.class);
			// Refusals finish the intro and open login with the case's bytes; for example under14
			// gives type 9 and code 3, and auto-login is turned off.
			assertTrue(intro.isFinishing());
			assertArrayEquals((byte[]) c[2], new byte[] {login.logoutType, login.logoutCode});
			assertEquals("N", config().autoLogin);
		}
		a.stopped = false;
		// With SVRPORT set to 1 the request fails, an ERR(- message shows, and confirming it
		// finishes the intro.
		IntroActivity intro = start(a, "SVRPORT", "1");
		runner.until(() -> shown(runner).contains("ERR(-"), 20000);
		press();
		assertTrue(intro.isFinishing());
	}

	@Test
	public void reportingEntriesArmTheAlarmAndReportSetRowsOpenTheirSettings() throws Exception {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
		// Network location off and power save on make the location and battery rows of the report
		// settings visible.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		shadowOf(pm).setIsPowerSaveMode(true);
		// With an ADMIDLIST entry in the reply, the intro leads to ReportSetActivity and schedules
		// the reconnect alarm.
		start(account(), "SHOWWIZARD", "Y", "ADMIDLIST", "7:01055550000:Y");
		ReportSetActivity set = runner.until(ReportSetActivity.class);
		PendingIntent operation = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation;
		Intent alarm = shadowOf(operation).getSavedIntent();
		assertEquals("com.melbetro.gnali.action.PUSH_RECONN " + ReportReceiver.class.getName(), alarm.getAction() + " " + alarm.getComponent().getClassName());
		// The alarm reaches ReportReceiver, which registers the token again and goes on reporting.
		operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		// Both the token registration and the report action must be among the started services, in
		// any order.
		assertTrue(shadowOf(app).getAllStartedServices().stream().map(i -> i.getStringExtra("ACTIONTYPE")).collect(Collectors.toList()).containsAll(Arrays.asList("REGFIREBASE", "REPORT")));
		for (int row : new int[] {R.id.linear_pos, R.id.linear_battsave, R.id.linear_posperm, R.id.linear_backdata})
			assertEquals(row == R.id.linear_backdata ? View.GONE : View.VISIBLE, set.findViewById(row).getVisibility());
		set.findViewById(R.id.linear_battsave).performClick();
		// The battery row asks first; confirming the dialog opens the battery saver settings.
		press();
		assertEquals(Settings.ACTION_BATTERY_SAVER_SETTINGS, next().getAction());
		set.findViewById(R.id.linear_pos).performClick();
		// The location row opens location settings straight away, with no dialog.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next().getAction());
		set.findViewById(R.id.linear_posperm).performClick();
		press();
		// The permission row asks first, then requests background location.
		assertEquals("android.permission.ACCESS_BACKGROUND_LOCATION", shadowOf(set).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(pm).setIsPowerSaveMode(false);
		shadowOf(app).grantPermissions("android.permission.ACCESS_BACKGROUND_LOCATION");
		// With every condition now met, onActivityResult runs the row check again and the location
		// row hides.
		set.onActivityResult(4, 0, null);
		assertEquals(View.GONE, set.findViewById(R.id.linear_pos).getVisibility());
		set.findViewById(R.id.tv_next).performClick();
		// Next closes the screen with result 11, and the report screen follows.
		assertEquals(11, shadowOf(set).getResultCode());
		runner.until(ReportActivity.class);
	}

	@Test
	public void reportSetClosesWithTenWhenAllIsOnAndTwelveOnBack() throws Exception {
		signedIn(account());
		ReportSetActivity back = runner.launch(ReportSetActivity.class, null);
		back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back closes the screen with result 12.
		assertEquals(12, shadowOf(back).getResultCode());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(app).grantPermissions("android.permission.ACCESS_BACKGROUND_LOCATION");
		shadowOf(app.getPackageManager()).setAutoRevokeWhitelisted(true);
		// With location on, background permission granted and the app exempt from auto-revoke, the
		// screen finishes at once with result 10.
		ReportSetActivity all = runner.launch(ReportSetActivity.class, null);
		assertTrue(all.isFinishing());
		assertEquals(10, shadowOf(all).getResultCode());
	}

	@Test
	public void updateNoticeAndWizardButtons() throws Exception {
		runner.launch(UpdateActivity.class, null).findViewById(R.id.linear_btn_playstore).performClick();
		// With no install source set, the store button opens a market details URI for the package.
		assertEquals("market://details?id=com.melbetro.gnali", next().getDataString());
		// Once an install source is set, the other store's button opens its own URI scheme.
		shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "com.skt.skaf.A000Z00040", null);
		runner.launch(UpdateActivity.class, null).findViewById(R.id.linear_btn_onestore).performClick();
		assertTrue(next().getDataString().startsWith("onestore://"));

		signedIn(account());
		NotiActivity noti = runner.launch(NotiActivity.class, new Intent().putExtra("NOTICEID", (short) 7));
		// The notice id is sent to the page as the nid query value.
		assertTrue(shadowOf(noti.webView).getLastLoadedUrl().endsWith("/activity/NotiActivity.html?nid=7"));
		NotiActivity.JSInterface js = (NotiActivity.JSInterface) shadowOf(noti.webView).getJavascriptInterface("JSInterface");
		js.OpenActivity(Settings.ACTION_SETTINGS);
		assertEquals(Settings.ACTION_SETTINGS, next().getAction());
		js.ReloadView();
		// CloseView finishes the screen, yet AcceptClose afterward still saves the notice id and
		// starts the report screen.
		js.CloseView();
		assertTrue(noti.isFinishing());
		js.AcceptClose((byte) 1);
		assertEquals(7, config().noticeId);
		assertStarted(ReportActivity.class, next());

		runner.launch(WizardSecondActivity.class, null).findViewById(R.id.txt_btn_yes).performClick();
		// Yes on the wizard leads to registration, and no leads to the monitor screen.
		assertStarted(RegisterActivity.class, next());
		runner.launch(WizardSecondActivity.class, null).findViewById(R.id.txt_btn_no).performClick();
		assertStarted(MonitorActivity.class, next());
	}

	@Test
	public void ageAndWelcomeButtons() throws Exception {
		signedIn(account());
		AgeActivity age = runner.launch(AgeActivity.class, null);
		((DatePicker) age.findViewById(R.id.datePicker)).updateDate(2000, 0, 1);
		age.findViewById(R.id.btn_ok).performClick();
		// The picked day is saved as BIRTHDATE with a zero time, and the next intent asks for
		// REQTYPE AGE.
		assertEquals("2000-01-01 00:00:00.000 AGE", config().readValue("BIRTHDATE") + " " + next().getStringExtra("REQTYPE"));
		WelcomeActivity welcome = runner.launch(WelcomeActivity.class, null);
		// Twenty taps on the card image and a confirmed dialog switch the stored server address.
		for (int i = 0; i < 20; i++) welcome.findViewById(R.id.card_img).performClick();
		press();
		assertEquals("lbs.server.example", config().svrIp);
		// Three taps on the action button step through the welcome cards to the ready message and
		// the agreement screen.
		for (int i = 0; i < 3; i++) welcome.findViewById(R.id.btn_act).performClick();
		assertTrue(shown(runner).contains("You are ready."));
		assertStarted(Agree2Activity.class, next());
	}
}
