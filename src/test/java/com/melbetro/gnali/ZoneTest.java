/*
 * Tests the alarm-zone screens against the stub server's zone handlers: the zone list, adding,
 * changing and removing a zone on the map, a zone's recipients and a reporter's alert history.
 * Each test starts with a new account holding two reporters; zones, recipients and alerts are
 * seeded straight into the store, and assertions read those same store objects after the app's
 * requests have changed them. The view helpers look up ids in runner.current(), so they follow
 * whichever screen is in front. `sent` counts recorded requests by transaction code, so a test can
 * tell when a list was reloaded.
 */
package com.melbetro.gnali;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import net.daum.mf.map.api.MapReverseGeoCoder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.function.BooleanSupplier;

import stubserver.Store;
import stubserver.ZoneHandlers;

public class ZoneTest extends AppTestBase {
	private Store.Account account;
	/**
	 * Two reporters: the first is the seeded recipient and the owner of the history, and the
	 * second is the one offered for adding.
	 */
	private final Store.Reporter mina = new Store.Reporter("350000000000001", 1011112222L, "Mina", "SM-A1");
	private final Store.Reporter joon = new Store.Reporter("350000000000002", 1033334444L, "Joon", "SM-B2");

	@Before
	public void signIn() {
		account = server.store.addAccount("zone" + System.nanoTime(), "pw", 1012345678L);
		account.reporters.add(mina);
		account.reporters.add(joon);
		signedIn(account);
	}

	/**
	 * Coordinates are stored as degrees × 1,000,000, so latE6 37566000 is 37.566°. The zone is
	 * added to the account, so the next list request returns it.
	 */
	private ZoneHandlers.Zone zone(String name) {
		ZoneHandlers.Zone z = new ZoneHandlers.Zone();
		z.name = name; z.lonE6 = 126978000; z.latE6 = 37566000; z.radius = 300; z.interv = 5; z.trans = 2; z.addr = "1 City Hall";
		account.zones.add(z);
		return z;
	}

	/** Addresses come from the Kakao address stand-in, shown with their kind. */
	private void kakaoAddress(String address) {
		new ConfigStore(app).upsertRows(new String[] {"USEKAKAOADDR", "SHOWUNIT"}, new String[] {"Y", "Y"});
		// The address set here later appears with "(K)" appended, so "2 Harbor Rd" is shown and
		// saved as "2 Harbor Rd(K)".
		MapReverseGeoCoder.setTestAddress(address);
	}

	private void waitFor(BooleanSupplier condition) throws InterruptedException { runner.until(condition, 10000); }
	/**
	 * Looks the id up in whichever screen is current, so after navigation the same id reaches the
	 * new screen's view.
	 */
	private View view(int id) { return runner.current().findViewById(id); }
	private void click(int id) { view(id).performClick(); }
	private String text(int id) { return ((TextView) view(id)).getText().toString(); }
	private ViewGroup body() { return (ViewGroup) view(R.id.bodycontainer); }
	private BooleanSupplier toast(String text) { return () -> text.equals(ShadowToast.getTextOfLatestToast()); }
	/**
	 * Counts across every request the store has recorded. Callers take a count first and then wait
	 * for it to grow by one.
	 */
	private long sent(int tr) { return server.store.requests().stream().filter(r -> r.trCode == tr).count(); }

	@Test
	public void zoneListOpensTheZoneItsRecipientsAndAddAndReloadsOnReturn() throws Exception {
		ZoneHandlers.Zone home = zone("Home");
		runner.launch(AlimZoneActivity.class, null);
		waitFor(() -> body().getChildCount() == 1);
		ViewGroup row = (ViewGroup) body().getChildAt(0);
		// A row's first child shows the name and the address on two lines.
		assertEquals("Home\n1 City Hall", ((TextView) row.getChildAt(0)).getText().toString());
		// List requests (code 2900) are counted before leaving, so the reload on return can be
		// detected.
		long lists = sent(2900);
		row.getChildAt(0).performClick();
		Intent i = runner.until(AlimZoneMapActivity.class).getIntent();
		// The list passes the zone's seq and latitude as ints, the radius as a short and the
		// transport as a byte.
		assertEquals(home.seq, i.getIntExtra("SEQ_ZONE", 0));
		assertEquals(37566000, i.getIntExtra("POSY", 0));
		assertEquals(300, i.getShortExtra("RADIUS", (short) 0));
		assertEquals(2, i.getByteExtra("TRANS", (byte) 0));
		waitFor(() -> text(R.id.txt_title).equals("Change alarm zone"));
		assertEquals("Home", text(R.id.edit_name));
		click(R.id.ico_back);
		runner.until(AlimZoneActivity.class);
		// Returning from the map reloads the list, which means one more 2900 request.
		waitFor(() -> sent(2900) == lists + 1);
		((ViewGroup) body().getChildAt(0)).getChildAt(1).performClick();
		// The row's second child opens that zone's smart alarms, titled with the zone name in
		// brackets.
		runner.until(AlimSmartActivity.class);
		assertEquals("[Home] Smart alarms", text(R.id.txt_title));
		click(R.id.ico_back);
		runner.until(AlimZoneActivity.class);
		click(R.id.alim_smart_add);
		runner.until(AlimZoneMapActivity.class);
		waitFor(() -> text(R.id.txt_title).equals("Add alarm zone"));
	}

	@Test
	public void aNewZoneIsPlacedOnTheMapSizedAndSavedAfterConfirm() throws Exception {
		kakaoAddress("2 Harbor Rd");
		AlimZoneMapActivity a = runner.launch(AlimZoneMapActivity.class, null);
		waitFor(() -> text(R.id.txt_title).equals("Add alarm zone"));
		SupportMapFragment fragment = (SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.frgm_alimzonemap);
		GoogleMap[] map = new GoogleMap[1];
		// The map arrives through a callback, so it is held in a one-element array and awaited.
		fragment.getMapAsync(m -> map[0] = m);
		waitFor(() -> map[0] != null);
		LatLng placed = new LatLng(37.61, 127.12);
		// The camera moves to the chosen point at its current zoom, and the saved zone takes that
		// centre.
		map[0].moveCamera(CameraUpdateFactory.newLatLngZoom(placed, map[0].getCameraPosition().zoom));

		((SeekBar) view(R.id.seekbar_radius)).setProgress(500);
		assertEquals("500m", text(R.id.txt_radius));
		// The dong zoom button sets the zoom bar to 1700.
		click(R.id.btn_zoom_dong);
		assertEquals(1700, ((SeekBar) view(R.id.seekbar_zoom)).getProgress());
		click(R.id.radio_interv_10);
		click(R.id.radio_trans_car);
		// Choosing car sets the radius to 1000 m, which the label shows in km with one decimal:
		// 1000 → "1.0km".
		assertEquals("1.0km", text(R.id.txt_radius));
		// a click that leaves the radius as it is: the person's next step on the bar still counts
		click(R.id.radio_trans_car);
		((SeekBar) view(R.id.seekbar_radius)).setProgress(250);
		assertEquals("250m", text(R.id.txt_radius));

		// Adding with an empty name is refused with a toast.
		click(R.id.alim_zone_map_add);
		assertEquals("Please enter a zone name.", ShadowToast.getTextOfLatestToast());
		((EditText) view(R.id.edit_name)).setText("School");
		click(R.id.alim_zone_map_add);
		// Adding resolves the address first. The press confirms, and the screen finishes with the
		// registered toast.
		waitFor(() -> text(R.id.txt_address).equals("2 Harbor Rd(K)"));
		press();
		waitFor(a::isFinishing);
		assertEquals("The zone was registered.", ShadowToast.getTextOfLatestToast());
		ZoneHandlers.Zone z = account.zones.get(0);
		assertEquals("School", z.name);
		// The saved coordinates are the camera centre × 1,000,000, truncated by the same int cast
		// the test applies.
		assertEquals((int) (placed.longitude * 1000000), z.lonE6);
		assertEquals((int) (placed.latitude * 1000000), z.latE6);
		assertNotEquals(127895516, z.lonE6);
		assertEquals(250, z.radius);
		// The 10-minute radio saves interv 10, and car saves trans 4.
		assertEquals(10, z.interv);
		assertEquals(4, z.trans);
		assertEquals("2 Harbor Rd(K)", z.addr);
	}

	@Test
	public void anExistingZoneIsChangedThenRemoved() throws Exception {
		kakaoAddress("3 Hill St");
		ZoneHandlers.Zone z = zone("Home");
		// Extras mirror what the list passes for an existing zone, with matching types: seq, name,
		// coordinates, radius as a short, interval and transport as bytes, and the address.
		AlimZoneMapActivity a = runner.launch(AlimZoneMapActivity.class, new Intent().putExtra("SEQ_ZONE", z.seq).putExtra("NAME", "Home")
				.putExtra("POSX", z.lonE6).putExtra("POSY", z.latE6).putExtra("RADIUS", (short) 300).putExtra("INTERV", (byte) 5)
				.putExtra("TRANS", (byte) 2).putExtra("ADDR", z.addr));
		waitFor(() -> text(R.id.txt_title).equals("Change alarm zone"));
		// interv 5 and trans 2 preselect the 5-minute and bicycle radios.
		assertTrue(((RadioButton) view(R.id.radio_interv_5)).isChecked() && ((RadioButton) view(R.id.radio_trans_bicycle)).isChecked());
		assertEquals("300m", text(R.id.txt_radius));
		// The stored address is shown until a change resolves a new one.
		assertEquals("1 City Hall", text(R.id.txt_address));
		// a name longer than its 50-byte slot is refused, not sent
		((EditText) view(R.id.edit_name)).setText("Home".repeat(13));
		// "Home" × 13 is 52 ASCII bytes, two over the slot, so after the press only the too-long
		// toast appears.
		click(R.id.alim_zone_map_mod);
		press();
		assertEquals("The zone name is too long.", ShadowToast.getTextOfLatestToast());
		((EditText) view(R.id.edit_name)).setText("Home 2");
		click(R.id.alim_zone_map_mod);
		// The change resolves the address again, replacing "1 City Hall" with "3 Hill St(K)".
		waitFor(() -> text(R.id.txt_address).equals("3 Hill St(K)"));
		press();
		waitFor(toast("The zone was changed."));
		assertEquals("Home 2", z.name);
		assertEquals("3 Hill St(K)", z.addr);
		// Unlike adding, a change keeps the screen open. Deleting finishes it and empties the
		// account's zones.
		assertFalse(a.isFinishing());
		click(R.id.alim_zone_map_del);
		press();
		waitFor(a::isFinishing);
		assertTrue(account.zones.isEmpty());
	}

	private boolean checked(View row, int id) { return ((CheckBox) row.findViewById(id)).isChecked(); }

	@Test
	public void recipientsShowTheirFlagsAndAreChangedAddedAndRemoved() throws Exception {
		ZoneHandlers.Zone z = zone("Home");
		ZoneHandlers.Recipient r = new ZoneHandlers.Recipient(mina);
		// resident 1 shows leave ticked and arrive not; noti 2 shows sound ticked and notification
		// not.
		r.resident = 1;
		r.noti = 2;
		z.recipients.add(r);
		runner.launch(AlimSmartActivity.class, new Intent().putExtra("SEQ_ZONE", z.seq).putExtra("NAME", "Home"));
		waitFor(() -> body().getChildCount() == 1);
		View row = body().getChildAt(0);
		assertEquals("Mina", ((TextView) row.findViewById(R.id.txt_nickname)).getText().toString());
		assertEquals("Model: SM-A1", ((TextView) row.findViewById(R.id.txt_brand)).getText().toString());
		assertEquals("Check every 5 min", ((TextView) row.findViewById(R.id.txt_interv)).getText().toString());
		assertTrue(checked(row, R.id.checkbox_leave) && !checked(row, R.id.checkbox_arrive) && checked(row, R.id.checkbox_sound) && !checked(row, R.id.checkbox_noti));

		((CheckBox) row.findViewById(R.id.checkbox_arrive)).setChecked(true);
		row.findViewById(R.id.alim_smart_mod).performClick();
		press();
		waitFor(toast("The alarm was changed."));
		// Ticking arrive as well turns resident 1 into 3, while noti stays 2.
		assertEquals(3, r.resident);
		assertEquals(2, r.noti);

		click(R.id.alim_smart_add);
		// With the first reporter already a recipient, the add screen lists one row, whose text
		// starts with the other reporter's name.
		runner.until(AlimSmartAddActivity.class);
		waitFor(() -> body().getChildCount() == 1);
		assertTrue(((TextView) body().getChildAt(0)).getText().toString().startsWith("Joon "));
		body().getChildAt(0).performClick();
		runner.until(AlimSmartActivity.class);
		// Choosing that reporter adds it and returns to the zone's list, now two rows long.
		waitFor(() -> body().getChildCount() == 2);

		// Deleting the first row leaves only the second reporter. assertSame checks that the
		// remaining recipient wraps the very same Reporter object.
		body().getChildAt(0).findViewById(R.id.alim_smart_del).performClick();
		press();
		waitFor(toast("The alarm was removed."));
		assertEquals(1, body().getChildCount());
		assertSame(joon, z.recipients.get(0).reporter);
	}

	private String message(int row) { return ((TextView) body().getChildAt(row).findViewById(R.id.txt_msg)).getText().toString(); }

	@Test
	public void historyPagesByDateAndKindAndAnEmptyMessageShowsOnlyItsTime() throws Exception {
		// Today at 12:00 local time, in epoch seconds.
		long noon = LocalDate.now().atTime(12, 0).atZone(ZoneId.systemDefault()).toEpochSecond();
		// 101 alerts one minute apart going back from noon: i = 0 at 12:00 and i = 100 at 10:20.
		// Even i is kind 1, odd i is kind 2, and i = 1 has an empty message. The text before the
		// second colon is not shown.
		for (int i = 0; i <= 100; i++) {
			ZoneHandlers.recordAlert(account, mina.imei, mina.min, i % 2 == 0 ? 1 : 2, (int) noon - 60 * i, i == 1 ? "" : "7:1:Mina moved " + i);
		}
		// An older alert two days back and one for the other reporter at noon are both missing
		// from the default range for this reporter.
		ZoneHandlers.recordAlert(account, mina.imei, mina.min, 2, (int) noon - 2 * 86400, "7:2:Mina arrived");
		ZoneHandlers.recordAlert(account, joon.imei, joon.min, 2, (int) noon, "7:2:Joon arrived");
		runner.launch(AlimHisActivity.class, new Intent().putExtra("TGT_IMEI", mina.imei).putExtra("TGT_MIN", mina.min).putExtra("TGT_NICKNAME", "Mina"));
		assertEquals("[Mina] Alarm history", text(R.id.txt_title));
		// The first page holds 100 rows and shows the "more" link. The 101st row comes on tapping
		// it, and the link then hides.
		waitFor(() -> body().getChildCount() == 100);
		String day = new SimpleDateFormat("MM/dd").format(new Date(noon * 1000));
		assertEquals(day + " 12:00 - Mina moved 0\n", message(0));
		// The empty message at i = 1 leaves only the date, the time and the dash.
		assertEquals(day + " 11:59 - \n", message(1));
		assertEquals(View.VISIBLE, view(R.id.alim_his_txt_more).getVisibility());

		click(R.id.alim_his_txt_more);
		waitFor(() -> body().getChildCount() == 101);
		assertEquals(day + " 10:20 - Mina moved 100\n", message(100));
		assertEquals(View.GONE, view(R.id.alim_his_txt_more).getVisibility());

		((Spinner) view(R.id.spinn_date_start)).setSelection(0);
		// The first start date widens the range to two days back, and arrive keeps kind 2: the 50
		// odd i values plus the older alert make 51 rows, with the older one last.
		click(R.id.radio_arrive);
		click(R.id.alim_his_search);
		waitFor(() -> body().getChildCount() == 51);
		assertTrue(message(50).endsWith(" 12:00 - Mina arrived\n"));
	}
}
