/*
 * Tests PopupActivity built straight from intents shaped like pushes, using Robolectric's activity
 * controller instead of a delivered message. push builds the intent with a mode, a title "T
 * <mode>", a row 1 label and any further key/value extras, and show creates and resumes the
 * activity. assertLayout checks the title and that exactly the one expected action button among
 * BUTTONS is visible, together with the close button. The tests cover the button for each mode,
 * the intents the forwarding buttons start, the agree-child request answered by the stub server,
 * and a second intent replacing the popup on screen.
 */
package com.melbetro.gnali;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

public class PopupTest extends AppTestBase {
	/**
	 * MODES and BUTTONS are parallel: MODES[k] must show BUTTONS[k]. OTHER, the eighth mode, has
	 * no entry, so no action button is expected for it.
	 */
	private static final String[] MODES = {"NOTI", "REPLY", "AGREECHILD", "AGREE", "SIREN", "MUSIC", "ALIM", "OTHER"};
	private static final int[] BUTTONS = {R.id.txt_start_app, R.id.txt_go_reply, R.id.txt_agree_child, R.id.txt_add_admin,
			R.id.txt_siren_stop, R.id.txt_music_stop, R.id.txt_go_alimhis};

	private static Intent push(String mode, String... extras) {
		Intent i = new Intent().putExtra("MODE", mode).putExtra("TITLE", "T " + mode).putExtra("ROW1COL1", "From");
		// extras are read as key, value pairs, so their count must be even.
		for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
		return i;
	}

	private ActivityController<PopupActivity> show(Intent push) {
		// setClass points the intent at the popup because buildActivity uses the intent as given;
		// setup runs create, start and resume.
		return Robolectric.buildActivity(PopupActivity.class, push.setClass(app, PopupActivity.class)).setup();
	}

	private static int shown(PopupActivity p, int id) {
		return p.findViewById(id).getVisibility();
	}

	private static void assertLayout(PopupActivity p, String title, int button) {
		assertEquals(title, ((TextView) p.findViewById(R.id.txt_title)).getText().toString());
		// With button 0 no id matches, so every action button must be GONE.
		for (int id : BUTTONS) assertEquals(id == button ? View.VISIBLE : View.GONE, shown(p, id));
		assertEquals(View.VISIBLE, shown(p, R.id.txt_close));
	}

	@Test
	public void eachModeShowsItsTitleRowsAndOneButton() {
		for (int k = 0; k < MODES.length; k++) {
			PopupActivity p = show(push(MODES[k], "ROW2COL2", "Kim")).get();
			// For OTHER k is 7, which is not below BUTTONS.length, so 0 is passed.
			assertLayout(p, "T " + MODES[k], k < BUTTONS.length ? BUTTONS[k] : 0);
			// Row 1 has only its label and row 2 only its value, yet both show; row 3 has neither
			// and stays hidden.
			assertEquals(View.VISIBLE, shown(p, R.id.table_row1));
			assertEquals(View.VISIBLE, shown(p, R.id.table_row2));
			assertEquals(View.GONE, shown(p, R.id.table_row3));
			assertEquals("Kim", ((TextView) p.findViewById(R.id.txt_row2_col2)).getText().toString());
		}
	}

	@Test
	public void forwardingButtonsOpenTheirScreenAndClose() {
		// A unique account name from nanoTime keeps repeated runs against the same store apart.
		signedIn(server.store.addAccount("pop" + System.nanoTime(), "pw", 1033300000L));
		PopupActivity p = show(push("NOTI")).get();
		assertStarted(IntroActivity.class, tap(p, R.id.txt_start_app));
		assertTrue(p.isFinishing());
		Intent i = tap(show(push("REPLY")).get(), R.id.txt_go_reply);
		assertStarted(SeeMoreActivity.class, i);
		assertEquals("SHOWREPLY", i.getStringExtra("AUTOACT"));
		// ADMINID and ADMINMIN reach the report screen joined by a comma in AUTOETC.
		i = tap(show(push("AGREE", "ADMINID", "mom", "ADMINMIN", "1098765432")).get(), R.id.txt_add_admin);
		assertStarted(ReportActivity.class, i);
		assertEquals("ADDADMIN", i.getStringExtra("AUTOACT"));
		assertEquals("mom,1098765432", i.getStringExtra("AUTOETC"));
		// Before DISPTYPE is written, the history button opens the list form with the IMEI as
		// AUTOETC; after DISPTYPE 2 it opens the map form.
		i = tap(show(push("ALIM", "TGT_IMEI", "356938035643809")).get(), R.id.txt_go_alimhis);
		assertStarted(MonitorActivity.class, i);
		assertEquals("SHOWALIMHIS", i.getStringExtra("AUTOACT"));
		assertEquals("356938035643809", i.getStringExtra("AUTOETC"));
		new ConfigStore(app).upsertRows(new String[] {"DISPTYPE"}, new String[] {"2"});
		assertStarted(MonMapActivity.class, tap(show(push("ALIM")).get(), R.id.txt_go_alimhis));
	}

	@Test
	public void agreeChildClosesWhenTheServerAcceptsAndToastsWhenItRefuses() throws Exception {
		Store.Account kid = server.store.addAccount("kid" + System.nanoTime(), "pw", 1044400000L);
		Store.Account mom = server.store.addAccount("mom" + System.nanoTime(), "pw", 1055500000L);
		signedIn(kid);
		// ADMINID names no account, so the server refuses, the failure toast shows and the popup
		// stays open.
		PopupActivity p = show(push("AGREECHILD", "CHILDMIN", "1044400000", "ADMINID", "nobody")).get();
		p.findViewById(R.id.txt_agree_child).performClick();
		runner.until(() -> p.getString(R.string.popup_alert_agree_failed).equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertFalse(p.isFinishing());

		// With the real monitor's id the request succeeds: the popup finishes, the stub stores the
		// child's number on the monitor account, and its last 5901 request carries the signed-in
		// number.
		PopupActivity q = show(push("AGREECHILD", "CHILDMIN", "1044400000", "ADMINID", mom.id)).get();
		q.findViewById(R.id.txt_agree_child).performClick();
		runner.until(q::isFinishing, 10000);
		assertEquals(q.getString(R.string.popup_alert_agree_ok), ShadowToast.getTextOfLatestToast());
		assertEquals("1044400000", mom.childMin);
		assertEquals(kid.min, server.store.lastRequest(5901).min());
	}

	@Test
	public void aSecondPushReplacesTheShownOne() {
		ActivityController<PopupActivity> c = show(push("NOTI", "ROW2COL1", "Old"));
		// newIntent hands the second push to the same activity; it has no ROW1COL1 or ROW2COL1, so
		// rows 1 and 2 hiding shows that nothing from the first push is kept.
		c.newIntent(new Intent(app, PopupActivity.class).putExtra("MODE", "SIREN").putExtra("TITLE", "Siren").putExtra("ROW3COL1", "New"));
		PopupActivity p = c.get();
		assertLayout(p, "Siren", R.id.txt_siren_stop);
		assertEquals(View.GONE, shown(p, R.id.table_row1));
		assertEquals(View.GONE, shown(p, R.id.table_row2));
		assertEquals(View.VISIBLE, shown(p, R.id.table_row3));
	}
}
