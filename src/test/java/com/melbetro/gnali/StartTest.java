/*
 * Exercises the app's start-up under Robolectric and the config and socket code beneath it.
 * ConfigStore is the shared state: loadAll returns -99 until createConfig has run and a positive
 * value afterwards, while upsertRows writes rows whether or not the config exists yet. Several
 * tests seed AGREEYN and permissions before launching IntroActivity, so Intro moves past the
 * stages they skip. The socket test builds a packet header with PacketManager from the same config
 * and checks which code SocketTask hands its listener.
 */
package com.melbetro.gnali;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import app.attributes.PacketListener;
import ui.MessageDialog;
import app.attributes.PacketManager;

/** The launch path: first start, agreement, permissions, login form, unsupported device; the config, screens opened without one, and the wire rules under them. */
public class StartTest extends AppTestBase {
	@Test
	public void firstLaunchCreatesConfigAndOpensAgreement() throws Exception {
		IntroActivity intro = runner.launch(IntroActivity.class, null);
		// The version label starts with v1.0.
		assertTrue(((TextView) intro.findViewById(R.id.txt_ver)).getText().toString().startsWith("v1.0"));
		Agree2Activity agree = runner.until(Agree2Activity.class);
		String privacy = shadowOf(agree.webView).getLastLoadedUrl();
		assertTrue(privacy, privacy.startsWith("http://test.server.example:19780/") && get(privacy).contains("privacy_policy"));
		ConfigStore config = new ConfigStore(app);
		// Intro created the config on first launch, with a positive install key and the test
		// server's host and port 19700.
		assertTrue(config.loadAll() > 0);
		assertTrue(config.instKey > 0);
		assertEquals("test.server.example", config.svrIp);
		assertEquals(19700, config.svrPort);
	}

	@Test
	public void agreementIsStoredOnlyWhenTicked() throws Exception {
		runner.launch(IntroActivity.class, null);
		Agree2Activity agree = runner.until(Agree2Activity.class);
		click(agree, R.id.txt_btn_agree);
		// Without the tick, the agree button only toasts, and AGREEYN stays "N".
		assertEquals(app.getString(R.string.agree_alert_needcheck1), ShadowToast.getTextOfLatestToast());
		assertEquals("N", config().agreeYn);
		((CheckBox) agree.findViewById(R.id.checkbox_agree)).setChecked(true);
		click(agree, R.id.txt_btn_agree);
		// After agreeing, Intro is shown a second time. This is counted by entries in runner.shown
		// that start with "IntroActivity", with up to 15 seconds allowed.
		runner.until(() -> runner.shown.stream().filter(screen -> screen.startsWith("IntroActivity")).count() == 2, 15000);
		assertEquals("Y", config().agreeYn);
	}

	@Test
	public void permissionsScreenUntilLocationIsGranted() throws Exception {
		// A created config with AGREEYN = "Y" sends Intro past the agreement to PermActivity,
		// because no permissions are granted yet.
		new ConfigStore(app).createConfig();
		new ConfigStore(app).upsertRows(new String[] {"AGREEYN"}, new String[] {"Y"});
		runner.launch(IntroActivity.class, null);
		PermActivity perm = runner.until(PermActivity.class);
		assertEquals(View.VISIBLE, perm.findViewById(R.id.linear_basic).getVisibility());

		// A denial offers the app's settings screen.
		perm.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
		// The denial dialog's positive button opens the app details settings screen.
		MessageDialog dialog = (MessageDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.dialog_btn_positive).performClick();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(perm).getNextStartedActivity().getAction());

		// Granting the basic permissions and exempting the app from battery optimization hides
		// both sections once refreshToggles runs.
		grantBasicPermissions();
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
		perm.refreshToggles();
		assertEquals(View.GONE, perm.findViewById(R.id.linear_basic).getVisibility());
		assertEquals(View.GONE, perm.findViewById(R.id.linear_batt).getVisibility());
		click(perm, R.id.tv_next);
		IntroActivity intro = runner.until(IntroActivity.class);
		// Next returns to Intro with SKIPCHKPERM = "Y".
		assertEquals("Y", intro.getIntent().getStringExtra("SKIPCHKPERM"));
	}

	@Test
	public void agreedAndPermittedOpensLoginForm() throws Exception {
		new ConfigStore(app).createConfig();
		new ConfigStore(app).upsertRows(new String[] {"AGREEYN"}, new String[] {"Y"});
		// With agreement stored and every permission granted, Intro goes straight to the login
		// form.
		grantAllPermissions();
		runner.launch(IntroActivity.class, null);
		LoginActivity login = runner.until(LoginActivity.class);
		assertTrue(login.findViewById(R.id.edit_id).isShown());
		assertTrue(login.findViewById(R.id.edit_pw).isShown());
	}

	@Test
	public void unsupportedDeviceGetsClosingDialog() throws Exception {
		// With the model set this way, Intro shows its unsupported-device dialog. Confirming
		// finishes it without writing a config, so loadAll stays -99.
		ShadowBuild.setModel("");
		IntroActivity intro = runner.launch(IntroActivity.class, null);
		MessageDialog dialog = (MessageDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.intro_diag_support_title), ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
		dialog.findViewById(R.id.dialog_btn_positive).performClick();
		assertTrue(intro.isFinishing());
		assertEquals(-99, new ConfigStore(app).loadAll());
	}

	@Test
	public void configCreateKeepsRowsWrittenBeforeAndUpsertInsertsOrUpdates() {
		ConfigStore config = new ConfigStore(app);
		// An upsert before createConfig returns a positive count, yet loadAll still reports -99.
		// createConfig then keeps that GCMID row and fills defaults such as the test host and
		// AGREEYN "N", and later upserts update existing rows.
		assertEquals(-99, config.loadAll());
		assertTrue(config.upsertRows(new String[] {"GCMID"}, new String[] {"token1"}) > 0);
		assertEquals(-99, config.loadAll());
		assertTrue(config.createConfig() > 0);
		assertTrue(config.loadAll() > 0);
		assertEquals("token1", config.gcmId);
		assertEquals("test.server.example", config.svrIp);
		assertEquals("N", config.agreeYn);
		config.upsertRows(new String[] {"AGREEYN", "LOGINID"}, new String[] {"Y", "kim"});
		config.loadAll();
		assertEquals("Y", config.agreeYn);
		assertEquals("kim", config.loginId);
	}

	@Test
	public void screensOpenedWithoutConfigCloseWithoutCrashing() {
		// Each screen is built with no config, and two full back presses (down and up) must leave
		// it finishing.
		for (Class<? extends Activity> cls : List.of(LoginActivity.class, RegisterActivity.class, PhoneNumberActivity.class, WelcomeActivity.class)) {
			Activity a = Robolectric.buildActivity(cls).setup().get();
			for (int i = 0; i < 2; i++) {
				a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			}
			assertTrue(cls.getSimpleName(), a.isFinishing());
		}
		// closed in onCreate, so Android never starts it (Robolectric's setup() would)
		assertTrue(Robolectric.buildActivity(ReporterActivity.class).create().get().isFinishing());
	}

	/**
	 * Points the config at the given port with RETRY 0, builds a 60-byte packet whose header
	 * carries its length and code 2004, and returns the code SocketTask reports.
	 */
	private int send(int port) throws Exception {
		ConfigStore config = new ConfigStore(app);
		config.createConfig();
		config.upsertRows(new String[] {"SVRPORT", "RETRY"}, new String[] {Integer.toString(port), "0"});
		config.loadAll();
		byte[] packet = new byte[60];
		PacketManager pm = new PacketManager(app);
		pm.load();
		pm.makeHeader(config, packet, (short) packet.length, (short) 2004, (byte) 0);
		// A one-element holder lets the anonymous listener write back. It starts at 1, which ends
		// the wait as soon as the listener reports anything else.
		int[] code = {1};
		new SocketTask(app, new PacketListener() {
			public void onPacketReceived(int c, byte[] p, String m) { code[0] = c; }
		}, false, config, pm, packet, config.minNo, false).execute();
		runner.until(() -> code[0] != 1, 15000);
		return code[0];
	}

	@Test
	public void socketTaskReportsConnectFailureAndBadSize() throws Exception {
		// Nothing listens on port 19799, so the connection fails and the listener gets -2.
		assertEquals(-2, send(19799));
		// This peer reads the 60-byte request and answers with a 10-byte reply, for which
		// SocketTask reports -4. Try-with-resources closes the server socket afterwards.
		try (ServerSocket bad = new ServerSocket(19798)) {
			Thread peer = new Thread(() -> {
				try (Socket s = bad.accept()) {
					s.getInputStream().read(new byte[60]);
					OutputStream out = s.getOutputStream();
					out.write(new byte[] {0, 10, 0, 0, 0, 0, 0, 0, 0, 0});
				}
				catch (Exception ignored) {
				}
			});
			// Started before send, so accept is already waiting when SocketTask connects.
			peer.start();
			assertEquals(-4, send(19798));
		}
	}
}
