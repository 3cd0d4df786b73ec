package com.melbetro.gnali;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.PowerManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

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

	/** A config as the app leaves it after a login of the account (the rows LoginActivity saves), with all permissions granted. */
	protected ConfigStore signedIn(Store.Account account) {
		grantAllPermissions();
		ConfigStore config = new ConfigStore(app);
		if (config.loadAll() == -99) config.createConfig();
		config.upsertRows(new String[] {"AGREEYN", "AUTOLOGIN", "LOGINID", "LOGINSEQ", "MINNO", "IMEI", "COUNTRYCD"},
				new String[] {"Y", "Y", account.id, Integer.toString(account.loginSeq), Long.toString(account.min), account.imei, account.country});
		config.loadAll();
		return config;
	}
}
