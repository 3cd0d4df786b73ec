/*
 * Robolectric tests of the monitoring side: one signed-in account watches one reporter phone held
 * in the stub server's store, and the tests drive the list form's row buttons and dialogs. Each
 * check looks at the push strings the stub records for the reporter account or at the intent a
 * button starts. momAndKid seeds the store and the sign-in, so it runs before any screen is
 * launched. ask and await turn each tap into a wait for the toast that ends the background
 * request. Further tests cover the alarm popup's route into history on the map form, reporters
 * without an IMEI, and switching between the list and map forms through the stored display type.
 */
package com.melbetro.gnali;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import stubserver.Store;

public class MonitorTest extends AppTestBase {
	/**
	 * Set by momAndKid and read afterwards by the assertions and the lambdas inside each test.
	 */
	Store.Account mom, kid;

	/** mom monitors kid's phone (which has a push token and a last position); mom's app is signed in. */
	ConfigStore momAndKid() {
		mom = account();
		kid = account();
		// The stub records pushes for this account in kid.pushes, and the tests read that list by
		// index in request order.
		kid.gcmId = "kid-token";
		kid.settings.put("PROFILE", "p7_1.jpg");
		// Arguments are IMEI, number, nickname and model; the check-setup intent later reads the
		// model back together with os as "SM-A1 14".
		Store.Reporter p = new Store.Reporter("356938035643809", kid.min, "", "SM-A1");
		p.os = "14";
		mom.reporters.add(p);
		// Longitude comes before latitude here, as the map test reads 37.5 back as the marker's
		// latitude; the time is in epoch seconds.
		server.store.positions.add(new Store.Position(p.imei, kid.min, 127.0, 37.5, System.currentTimeMillis() / 1000, 1));
		// Returns the ConfigStore so a test can write extra rows before it launches a screen.
		return signedIn(mom);
	}

	/** Runs the looper (leaving started screens unstarted) until the condition holds. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// At most 1000 rounds of idling the main looper and sleeping 10 ms, roughly ten seconds,
		// so background requests get time to finish between rounds.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Checking once more after the loop makes a timeout fail the test instead of returning
		// quietly.
		assertTrue(condition.getAsBoolean());
	}

	/** Taps a row button, then the buttons of the dialogs it opens, and returns the outcome toast. */
	static String ask(MonitorActivity m, int button, int... dialogButtons) throws InterruptedException {
		// Counting toasts first matters because repeated requests end with the same text: the
		// second siren toast matches the first, so comparing text alone would pass at once.
		int toasts = ShadowToast.shownToastCount();
		m.findViewById(button).performClick();
		// Each button is clicked on whatever dialog is newest at that moment, so the order follows
		// the chain of dialogs; for a running siren, neutral and then positive answers the stop
		// prompt.
		for (int b : dialogButtons) ShadowDialog.getLatestDialog().findViewById(b).performClick();
		await(() -> ShadowToast.shownToastCount() > toasts);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void rowsRequestsAndScreens() throws Exception {
		momAndKid();
		runner.launch(IntroActivity.class, null);
		runner.until(WizardSecondActivity.class).findViewById(R.id.txt_btn_no).performClick();
		MonitorActivity m = runner.until(MonitorActivity.class);
		runner.until(() -> m.rows.size() == 1, 10000);
		assertEquals(AppUtils.formatPhoneNumber(app, "kr", kid.min, true), ((TextView) m.findViewById(R.id.row_name)).getText().toString());
		// The list form stores 2 as the last activity, while ReportTest sees 1 for the report
		// screen.
		assertEquals(2, m.config.lastActivity);

		// Every siren push ends with these popup fields, with ROW1COL2 carrying the monitor's id.
		String sent = app.getString(R.string.monitor_alert_req_sent), from = "&MODE=SIREN&TITLE=SIREN&ROW1COL1=From&ROW1COL2=" + mom.id;
		m.findViewById(R.id.row_siren).performClick();
		// Cancelling with the negative button sends nothing, which is why the next siren is push
		// 0.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_negative).performClick();
		assertEquals(sent, ask(m, R.id.row_siren, R.id.dialog_btn_neutral));
		assertEquals("CMD=SIREN&URL=/mp3/siren.mp3" + from, kid.pushes.get(0));
		// A siren this monitor started asks to stop.
		assertEquals(sent, ask(m, R.id.row_siren, R.id.dialog_btn_neutral, R.id.dialog_btn_positive));
		assertEquals("CMD=SIRENSTOP", kid.pushes.get(1));
		// Music needs a music file chosen in the settings.
		assertEquals(app.getString(R.string.monitor_alert_req_fail), ask(m, R.id.row_music, R.id.dialog_btn_positive));
		mom.settings.put("MUSIC", "song.mp3");
		assertEquals(sent, ask(m, R.id.row_music, R.id.dialog_btn_positive));
		assertTrue(kid.pushes.get(2).startsWith("CMD=MUSIC&URL=/mp3/uploads/"));
		// In the track dialog the negative button still sends a track, with speed 10, duration 30
		// and the alarm on.
		ask(m, R.id.row_track, R.id.dialog_btn_negative);
		assertEquals("CMD=TRACK&SPEED=10&DURATION=30&ALARM=1", kid.pushes.get(3));

		// A position request pushes REPORT and then opens the map screen in mode 1, with the
		// reporter's number as a string under REPOTERMIN.
		ask(m, R.id.row_pos, R.id.dialog_btn_positive);
		assertEquals("CMD=REPORT", kid.pushes.get(4));
		Intent i = next();
		assertStarted(GoogleMapActivity.class, i);
		assertEquals(1, i.getIntExtra("VMODE", 0));
		assertEquals(Long.toString(kid.min), i.getStringExtra("REPOTERMIN"));
		// A check request pushes CHECK and opens the setup check, passing the number, model and OS
		// stored for the reporter.
		ask(m, R.id.row_check, R.id.dialog_btn_positive);
		assertEquals("CMD=CHECK", kid.pushes.get(5));
		i = next();
		assertStarted(CheckSetupActivity.class, i);
		assertEquals(kid.min, i.getLongExtra("CHK_MIN", 0));
		assertEquals("SM-A1 14", i.getStringExtra("CHK_MODEL") + " " + i.getStringExtra("CHK_OS"));

		i = tap(m, R.id.row_setup);
		assertStarted(ReporterActivity.class, i);
		// ADMINSEQ is the monitor account's login sequence, and MIN travels as a string.
		assertEquals("356938035643809 " + kid.min + " " + mom.loginSeq, i.getStringExtra("IMEI") + " " + i.getStringExtra("MIN") + " " + i.getStringExtra("ADMINSEQ"));
		assertStarted(PeriodActivity.class, tap(m, R.id.row_period));
		assertEquals(kid.min, tap(m, R.id.row_alimhis).getLongExtra("TGT_MIN", 0));
		assertEquals("p7_1.jpg", tap(m, R.id.row_profile).getStringExtra("PROFILE"));
		// The more button names the list activity as the previous screen and finishes it.
		assertEquals("MonitorActivity", tap(m, R.id.txt_btn_more).getStringExtra("PREVACTIVITY"));
		assertTrue(m.isFinishing());
	}

	@Test
	public void alarmPopupOpensTheHistoryOnTheMapMonitor() throws Exception {
		// These rows are written before launch; with DISPTYPE 2, IntroActivity goes straight to
		// the map form instead of the list, skipping the wizard.
		momAndKid().upsertRows(new String[] {"DISPTYPE", "SHOWWIZARD", "LASTACTIVITY"}, new String[] {"2", "Y", "2"});
		runner.launch(IntroActivity.class, null);
		MonMapActivity map = runner.until(MonMapActivity.class);
		// One marker, for the single seeded position.
		runner.until(() -> map.markers.size() == 1, 10000);
		assertEquals(37.5, map.markers.get(0).getPosition().latitude, 1e-9);

		// The popup's history button goes back to the map form because DISPTYPE is 2, and the
		// history then opens for the number that matches the given IMEI.
		PopupActivity popup = runner.launch(PopupActivity.class, new Intent().putExtra("MODE", "ALIM").putExtra("TGT_IMEI", "356938035643809"));
		popup.findViewById(R.id.txt_go_alimhis).performClick();
		runner.until(MonMapActivity.class);
		assertEquals(kid.min, runner.until(AlimHisActivity.class).getIntent().getLongExtra("TGT_MIN", 0));
	}

	@Test
	public void reportersWithoutImeiHaveTheirOwnSiren() throws Exception {
		momAndKid();
		Store.Account kid2 = account();
		kid2.gcmId = "kid2-token";
		// With the first IMEI also cleared, neither row can be told apart by IMEI, yet each row's
		// siren must reach its own account.
		mom.reporters.get(0).imei = "";
		mom.reporters.add(new Store.Reporter("", kid2.min, "", ""));
		MonitorActivity m = runner.launch(MonitorActivity.class, null);
		runner.until(() -> m.rows.size() == 2, 10000);
		// The first row's siren goes through ask; the second row is child 1 of the list.
		ask(m, R.id.row_siren, R.id.dialog_btn_neutral);
		((ViewGroup) m.findViewById(R.id.monitor_list)).getChildAt(1).findViewById(R.id.row_siren).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_neutral).performClick();
		// Only kid2's pushes are checked, so a toast from the first request cannot satisfy this
		// wait.
		await(() -> kid2.pushes.size() == 1);
		assertTrue(kid2.pushes.get(0).startsWith("CMD=SIREN&"));
	}

	@Test
	public void theSwitchSavesDispTypeAndOpensTheOtherForm() throws Exception {
		signedIn(account());
		MonitorActivity list = runner.launch(MonitorActivity.class, null);
		list.findViewById(R.id.txt_btn_disp).performClick();
		MonMapActivity map = runner.until(MonMapActivity.class);
		// The list saves display type 2 and finishes; the map form's switch stores 1 again and
		// returns to the list.
		assertEquals(2, config().dispType);
		assertTrue(list.isFinishing());
		map.findViewById(R.id.txt_btn_disp).performClick();
		runner.until(() -> runner.current().getClass() == MonitorActivity.class, 10000);
		assertEquals(1, config().dispType);
	}
}
