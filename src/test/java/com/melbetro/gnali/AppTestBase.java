package com.melbetro.gnali;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;

import stubserver.Store;
import stubserver.StubServer;

/** What the app tests share: the app on the stub server, driven by AppRunner as Android would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected AppRunner runner;
	protected StubServer server;
	protected Application app;

	@Before
	public void startApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		runner = new AppRunner();
		server = AppRunner.server();
		AppRunner.useTestServer();
		// LocalBroadcastManager (FcmService's push path) keeps an earlier test's application in a static: each test gets its own.
		Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
		lbm.setAccessible(true);
		lbm.set(null, null);
	}

	/** The permissions PermActivity's basic row asks for, granted. */
	protected void grantBasicPermissions() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
	}

	/** Every permission and setting that IntroActivity checks before the login: location, battery optimisation off, overlay. */
	protected void grantAllPermissions() {
		grantBasicPermissions();
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
		ShadowSettings.setCanDrawOverlays(true);
	}

	/** The config, created first if the app has none yet. */
	protected ConfigStore newConfig() {
		ConfigStore config = new ConfigStore(app);
		if (config.loadAll() == -99) config.createConfig();
		return config;
	}

	/** The config as the app saved it. */
	protected ConfigStore config() {
		ConfigStore config = new ConfigStore(app);
		config.loadAll();
		return config;
	}

	/** CONFIG rows given as name, value pairs, written. */
	protected void setRows(String... kv) {
		String[] names = new String[kv.length / 2], values = new String[kv.length / 2];
		for (int k = 0; k < names.length; k++) { names[k] = kv[2 * k]; values[k] = kv[2 * k + 1]; }
		new ConfigStore(app).upsertRows(names, values);
	}

	/** A new account on the stub server. */
	protected Store.Account account() {
		long n = System.nanoTime() % 100000000L;
		return server.store.addAccount("u" + n, "pw1234", 1050000000L + n);
	}

	/** A config as the app leaves it after a login of the account (the rows LoginActivity saves), with all permissions granted. */
	protected ConfigStore signedIn(Store.Account account) {
		grantAllPermissions();
		ConfigStore config = newConfig();
		config.upsertRows(new String[] {"AGREEYN", "AUTOLOGIN", "LOGINID", "LOGINSEQ", "MINNO", "IMEI", "COUNTRYCD"},
				new String[] {"Y", "Y", account.id, Integer.toString(account.loginSeq), Long.toString(account.min), account.imei, account.country});
		config.loadAll();
		return config;
	}

	/** IntroActivity started on a device signed in to the account, with these CONFIG rows (name, value pairs) written. */
	protected IntroActivity start(Store.Account a, String... rows) {
		signedIn(a);
		setRows(rows);
		return runner.launch(IntroActivity.class, null);
	}

	/** A push message (FCM data "cmd") handed to the app's messaging service. */
	protected void deliver(String cmd) {
		Robolectric.buildService(FcmService.class).create().get().onMessageReceived(new RemoteMessage.Builder("gnali").addData("cmd", cmd).build());
	}

	static void click(Activity a, int id) { a.findViewById(id).performClick(); }
	static void type(Activity a, int id, String text) { ((EditText) a.findViewById(id)).setText(text); }
	static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
	static boolean shown(Activity a, int id) { return a.findViewById(id).getVisibility() == View.VISIBLE; }
	static String shown(AppRunner runner) { return AppRunner.describe(runner.current()); }
	boolean toast(int res) { return app.getString(res).equals(ShadowToast.getTextOfLatestToast()); }

	/** The positive button of the latest dialog, pressed. */
	static void press() { ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_positive).performClick(); }

	/** The next activity the app started. */
	Intent next() { return shadowOf(app).getNextStartedActivity(); }

	Intent tap(Activity a, int id) {
		a.findViewById(id).performClick();
		return next();
	}

	static void assertStarted(Class<?> cls, Intent i) { assertEquals(cls.getName(), i.getComponent().getClassName()); }

	static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) { return new String(in.readAllBytes(), "UTF-8"); }
	}
}
