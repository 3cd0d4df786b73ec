/*
 * Covers LoginActivity's ID login, its reply dialogs, the social sign-ins, logout, and the
 * LoginPopActivity login, all against accounts held in the server store. loginScreen reaches the
 * login screen through a logged-out intro, and type fills the two fields and taps login.
 * Assertions look at the last request of a given number, the account's server record, the started
 * intents and the stored ConfigStore. The test accounts of the three sign-in libraries are cleared
 * after each test, so no social login carries over.
 */
package com.melbetro.gnali;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.kakao.sdk.user.UserApiClient;
import com.nhn.android.naverlogin.OAuthLogin;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

/** LoginActivity (2004, social logins, logout) and LoginPopActivity (2003). */
public class LoginTest extends AppTestBase {
	@After
	public void noSocialAccounts() {
		// Null accounts leave each sign-in library with no signed-in user for the next test.
		GoogleSignIn.setTestAccount(null, null, null);
		OAuthLogin.setTestAccount(null, null, null);
		UserApiClient.setTestAccount(null, null, null);
	}

	/** A device logged out: Intro opens the login screen. */
	LoginActivity loginScreen() throws Exception {
		// AUTOLOGIN N in the reply makes the intro send the device to the login screen.
		start(account(), "AUTOLOGIN", "N");
		return runner.until(LoginActivity.class);
	}

	/**
	 * Taps login even when a field is blank; the empty-input test relies on this.
	 */
	static void type(android.app.Activity screen, String id, String pw) {
		((EditText) screen.findViewById(R.id.edit_id)).setText(id);
		((EditText) screen.findViewById(R.id.edit_pw)).setText(pw);
		screen.findViewById(R.id.txt_btn_login).performClick();
	}

	@Test
	public void idLoginStoresTheAccountAndOpensIntro() throws Exception {
		// The two groups must be stored as "id;name" lines joined by a newline, in the order they
		// were added.
		Store.Account a = account().group(11, "Family").group(13, "School");
		type(loginScreen(), a.id, "pw1234");
		runner.until(IntroActivity.class);
		ConfigStore c = config();
		// The fields are joined into one string, so a single failure message shows all of them.
		assertEquals(a.loginSeq + " " + a.min + " Y 11;Family\n13;School " + a.imei, c.loginSeq + " " + c.minNo + " " + c.autoLogin + " " + c.groupList + " " + c.imei);
		assertEquals(15, c.imei.length());
	}

	@Test
	public void loginRepliesShowTheirDialogsAndDeviceChangeRegistersThisPhone() throws Exception {
		// The social account gets a MIN one above the account's, so that the two accounts do not
		// share a MIN.
		Store.Account a = account(), sns = server.store.addSocialAccount(3, "k" + a.id, a.min + 1);
		LoginActivity login = loginScreen();
		// Each case gives the ID to send, the password or a flag name, and the resource name of
		// the expected dialog text.
		String[][] cases = {{"nobody" + a.loginSeq, "pw1234", "login_diag_fail_content_notexist"}, {a.id, "wrong99", "login_diag_fail_content_wrongpw"},
				{a.id, "stopped", "login_diag_fail_content_stopid"}, {a.id, "under14", "intro_diag_14agree_content"}, {sns.id, "pw1234", "login_diag_fail_content_wrongsns"}};
		for (String[] c : cases) {
			// "stopped" and "under14" are flag names: they set the flag and send the right
			// password, while other cases send c[1] as it stands, for example wrong99, which
			// expects the wrong-password text.
			a.stopped = c[1].equals("stopped");
			a.under14 = c[1].equals("under14");
			type(login, c[0], a.stopped || a.under14 ? "pw1234" : c[1]);
			// getIdentifier turns the resource name into an id, so the check follows the app's own
			// wording.
			String text = app.getString(app.getResources().getIdentifier(c[2], "string", app.getPackageName()));
			runner.until(() -> shown(runner).contains(text), 15000);
			press();
		}
		a.stopped = a.under14 = false;
		a.model = "OTHERPHONE";
		type(login, a.id, "pw1234");
		// A model mismatch shows the other phone's model; confirming it registers this phone and
		// continues to the intro.
		runner.until(() -> shown(runner).contains("OTHERPHONE"), 15000);
		press();
		runner.until(IntroActivity.class);
		// After the confirm, the byte read at offset 50 of the last 2004 request is 3, and the
		// login sequence is stored.
		assertEquals(3 + " " + a.loginSeq, server.store.lastRequest(2004).u8(50) + " " + config().loginSeq);
	}

	@Test
	public void emptyIdOrPasswordSendsNothing() throws Exception {
		LoginActivity login = loginScreen();
		int before = server.store.requests().size();
		type(login, "", "pw1234");
		// The expected toast comes from AppUtils.checkId itself, so the test follows its wording.
		assertEquals(AppUtils.checkId("", app), ShadowToast.getTextOfLatestToast());
		type(login, "someone1", "");
		assertEquals(app.getString(R.string.comm_alert_pw_input), ShadowToast.getTextOfLatestToast());
		runner.settle(500, 2000);
		// No request may reach the server while either field is empty.
		assertEquals(before, server.store.requests().size());
	}

	@Test
	public void socialLoginsAndSignOut() throws Exception {
		// The social IDs and MINs built from n differ from run to run.
		long n = System.nanoTime() % 100000000L;
		OAuthLogin.setTestAccount("n" + n + "@mail.example", "Naver Kim", "http://img.example/n.jpg");
		loginScreen().findViewById(R.id.linear_btn_naver).performClick();
		// A social account unknown to the server leads to PhoneNumberActivity with the provider
		// byte 2 and the profile values.
		Intent p = runner.until(PhoneNumberActivity.class).getIntent();
		assertEquals("2 n" + n + "@mail.example Naver Kim http://img.example/n.jpg",
				p.getByteExtra("SOCIAL", (byte) 0) + " " + p.getStringExtra("ID") + " " + p.getStringExtra("NAME") + " " + p.getStringExtra("PHOTOURL"));

		server.store.addSocialAccount(3, "k" + n + "@mail.example", 1060000000L + n);
		UserApiClient.setTestAccount("k" + n + "@mail.example", "Kakao Lee", null);
		runner.launch(LoginActivity.class, null).findViewById(R.id.linear_btn_kakao).performClick();
		// An account the server already knows logs straight in and stores social type 3.
		runner.until(IntroActivity.class);
		assertEquals(3, config().social);

		server.store.addSocialAccount(1, "g" + n + "@mail.example", 1070000000L + n);
		GoogleSignIn.setTestAccount("g" + n + "@mail.example", "Google Park", Uri.parse("http://img.example/g.jpg"));
		runner.launch(LoginActivity.class, null).findViewById(R.id.linear_btn_google).performClick();
		runner.until(IntroActivity.class);
		assertEquals("g" + n + "@mail.example", config().loginId);
		runner.launch(LoginActivity.class, new Intent().putExtra("ACTMODE", "LOGOUT").putExtra("LOGOUTTYPE", (byte) 9).putExtra("LOGOUTCODE", (byte) 1));
		// The logout mode clears the stored login ID.
		assertEquals("", config().loginId);
	}

	@Test
	public void logoutStopsReportingTellsTheServerAndResetsTheConfig() throws Exception {
		Store.Account a = account();
		a.settings.put("PROFILE", "p.jpg");
		// One admin entry is marked Y and the other N; the logout must report only enabled entries
		// and turn all of them off.
		signedIn(a).upsertRows(new String[] {"ADMIDLIST"}, new String[] {"7:01055550000:Y;8:01055550001:N"});
		runner.launch(LoginActivity.class, new Intent().putExtra("ACTMODE", "LOGOUT").putExtra("LOGOUTTYPE", (byte) 10).putExtra("LOGOUTCODE", (byte) 1));
		// The first service started is the report service with REPORTSTOP.
		Intent stop = shadowOf(app).getNextStartedService();
		assertEquals(ReportService.class.getName() + " REPORTSTOP", stop.getComponent().getClassName() + " " + stop.getStringExtra("ACTIONTYPE"));
		// Waits until the server has cleared the profile and recorded this account's logout.
		runner.until(() -> "".equals(a.settings.get("PROFILE")) && server.store.logouts.stream().anyMatch(o -> o.loginSeq == a.loginSeq), 15000);
		Store.Logout out = server.store.logouts.stream().filter(o -> o.loginSeq == a.loginSeq).findFirst().get();
		// The first enabled id sent is 7, which comes from the entry marked Y.
		assertArrayEquals(new int[] {10, 1, 7}, new int[] {out.type, out.code, out.enabledIds[0]});
		ConfigStore c = config();
		// After logout auto-login is N, the login sequence and MIN are 0, and every admin entry
		// ends in N.
		assertEquals("N|0|0|7:01055550000:N;8:01055550001:N", c.autoLogin + "|" + c.loginSeq + "|" + c.minNo + "|" + c.admIdList);
	}

	@Test
	public void registrationMailHiddenModelFindIdAndLostPassword() throws Exception {
		LoginActivity login = loginScreen();
		login.findViewById(R.id.txt_btn_newreg).performClick();
		ShadowActivity.IntentForResult reg = shadowOf(login).getNextStartedActivityForResult();
		// Registration is started for result with request code 11.
		assertEquals(RegisterActivity.class.getName() + ":11", reg.intent.getComponent().getClassName() + ":" + reg.requestCode);
		// The CREATEID in the result is written into the ID field.
		shadowOf(login).receiveResult(reg.intent, 1, new Intent().putExtra("CREATEID", "newbie01"));
		assertEquals("newbie01", ((EditText) login.findViewById(R.id.edit_id)).getText().toString());
		login.findViewById(R.id.txt_btn_email).performClick();
		Intent mail = next();
		assertEquals(Intent.ACTION_SENDTO + " mailto:help@mail.example", mail.getAction() + " " + mail.getDataString());
		// Twenty title taps and a confirmed dialog set the stored model.
		for (int i = 0; i < 20; i++) login.findViewById(R.id.txt_btn_title).performClick();
		press();
		assertEquals("87654321", config().model);
		webPage(login, R.id.txt_btn_findid, FindIdActivity.class);
		webPage(login, R.id.txt_btn_lostpw, LostPwActivity.class);
	}

	/**
	 * Opens the page screen for a button and checks that its URL ends with that screen's simple
	 * class name plus .html.
	 */
	void webPage(LoginActivity login, int button, Class<? extends WebPageActivity> cls) throws Exception {
		login.findViewById(button).performClick();
		assertTrue(shadowOf(runner.until(cls).webView).getLastLoadedUrl().endsWith("/activity/" + cls.getSimpleName() + ".html"));
	}

	@Test
	public void loginPopStoresTheLoginAndAsksToReload() throws Exception {
		Store.Account a = account();
		// The IMEI changes after sign-in, so the pop-up login sees a new device and asks about it.
		a.imei = "111111111111111";
		signedIn(a);
		a.imei = "222222222222222";
		LoginPopActivity pop = runner.launch(LoginPopActivity.class, null);
		type(pop, a.id, "wrong99");
		runner.until(() -> shown(runner).contains(app.getString(R.string.login_diag_fail_content_wrongpw)), 15000);
		press();
		((CheckBox) pop.findViewById(R.id.checkbox_autologin)).setChecked(true);
		type(pop, a.id, "pw1234");
		runner.until(() -> shown(runner).contains(app.getString(R.string.login_diag_device_title)), 15000);
		press();
		runner.until(pop::isFinishing, 15000);
		// The 2003 request also carries 3 at offset 50, and the screen finishes with RELOAD_YN set
		// to Y.
		assertEquals("3 Y " + a.loginSeq + " Y", server.store.lastRequest(2003).u8(50) + " " + shadowOf(pop).getResultIntent().getStringExtra("RELOAD_YN")
				+ " " + config().loginSeq + " " + config().autoLogin);
	}
}
