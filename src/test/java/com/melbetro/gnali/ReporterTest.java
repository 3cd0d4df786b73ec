/*
 * Tests the reporter management screens against the stub server. ReporterActivity loads one
 * reporter's settings, applies changes, previews the battery sound, opens payment and refuses bad
 * input. The group list is reached from SeeMoreActivity and is added to, renamed and deleted from,
 * with the account's stored group list kept in step. A profile image is downloaded once and then
 * read from the cache. CheckSetupActivity's web page address and its JavaScript bridge are also
 * covered.
 */
package com.melbetro.gnali;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubserver.MemberHandlers;
import stubserver.ReporterHandlers;
import stubserver.Store;

public class ReporterTest extends AppTestBase {
	@Test
	public void reporterLoadsSavesPlaysAndPays() throws Exception {
		// The account starts with group 5 named Family on the stub.
		Store.Account acc = server.store.addAccount("rep1", "pw1", 1066601001L).group(5, "Family");
		Store.Reporter kid = new Store.Reporter("350000000000011", 1066601002L, "Kid", "SM-A");
		acc.reporters.add(kid);
		// 128 lines, as ReporterGroupActivity stores up to 255 groups
		signedIn(acc).upsertRows(new String[] {"GROUPLIST"}, new String[] {"5;Family" + "\n9;Other".repeat(127)});
		// MIN is passed as a string here, and IMEI must match a reporter of the signed-in account.
		ReporterActivity a = runner.launch(ReporterActivity.class, new Intent().putExtra("IMEI", kid.imei).putExtra("MIN", "1066601002").putExtra("ADMINSEQ", "1"));
		runner.until(() -> text(a, R.id.edit_nickname).equals("Kid"), 10000);
		assertEquals(AppUtils.formatPeriod(kid.settings.period), text(a, R.id.txt_svcperiod));
		// The interval field is filled from the reporter's settings on the stub.
		assertEquals("10", text(a, R.id.edit_interv));

		type(a, R.id.edit_nickname, "Kid's phone");
		type(a, R.id.edit_interv, "30");
		((Spinner) a.findViewById(R.id.spinn_group)).setSelection(1);
		click(a, R.id.btn_apply);
		runner.until(() -> toast(R.string.reporter_alert_apply_ok), 10000);
		// Applying returns result code 1 to the caller, and the stub's last 2603 request carries
		// the account's number.
		assertEquals(1, shadowOf(a).getResultCode());
		assertEquals("Kid's phone", kid.nickname);
		assertEquals(30, kid.settings.interval);
		assertEquals(5, kid.settings.group);
		assertEquals(acc.min, server.store.lastRequest(2603).min());

		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		click(a, R.id.btn_play_start_battalert);
		// The start and stop buttons take turns being visible.
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_play_stop_battalert).getVisibility());
		click(a, R.id.btn_play_stop_battalert);
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_play_start_battalert).getVisibility());

		Intent pay = tap(a, R.id.btn_gopay);
		assertStarted(GoogleBillActivity.class, pay);
		assertEquals(kid.imei, pay.getStringExtra("IMEI"));
		// The payment screen gets MIN as a long, although this screen received it as a string.
		assertEquals(1066601002L, pay.getLongExtra("MIN", 0));

		// Out of range: refused before sending; a phone that is not this account's reporter closes the screen.
		type(a, R.id.edit_interv, "181");
		click(a, R.id.btn_apply);
		assertTrue(toast(R.string.reporter_alert_interv_wrong));
		// An empty IMEI with a number that is not this account's reporter brings the noreg toast
		// and closes the screen.
		ReporterActivity b = runner.launch(ReporterActivity.class, new Intent().putExtra("IMEI", "").putExtra("MIN", "1066609999").putExtra("ADMINSEQ", "1"));
		runner.until(() -> b.isFinishing() && toast(R.string.reporter_alert_apply_noreg), 10000);
	}

	/**
	 * Counts the rows of bodycontainer; row finds a view inside the i-th one.
	 */
	static int rows(Activity a) { return ((LinearLayout) a.findViewById(R.id.bodycontainer)).getChildCount(); }
	static View row(Activity a, int i, int id) { return ((LinearLayout) a.findViewById(R.id.bodycontainer)).getChildAt(i).findViewById(id); }
	String groupList() { return config().groupList; }

	@Test
	public void groupsAddRenameDelete() throws Exception {
		Store.Account acc = server.store.addAccount("grp1", "pw1", 1066602001L).group(1, "Home");
		signedIn(acc);
		click(runner.launch(SeeMoreActivity.class, null), R.id.seemore_linear_group);
		ReporterGroupActivity g = runner.until(ReporterGroupActivity.class);
		// The group list screen loads the stub's single group into the stored list as "1;Home".
		runner.until(() -> rows(g) == 1 && groupList().equals("1;Home"), 10000);

		click(g, R.id.linear_btn_add);
		ReporterGroupAddActivity add = runner.until(ReporterGroupAddActivity.class);
		// An empty name gives the input toast and keeps the add screen open.
		click(add, R.id.btn_ok);
		assertTrue(toast(R.string.reportergroupadd_alert_input));
		type(add, R.id.edit_name, "School");
		click(add, R.id.btn_ok);
		// The stub gives the new group id 2, appended on a new line.
		runner.until(() -> runner.current() == g && rows(g) == 2 && groupList().equals("1;Home\n2;School"), 10000);

		row(g, 1, R.id.btn_mod).performClick();
		ReporterGroupAddActivity mod = runner.until(ReporterGroupAddActivity.class);
		assertEquals("School", text(mod, R.id.edit_name));
		type(mod, R.id.edit_name, "College");
		click(mod, R.id.btn_ok);
		runner.until(() -> runner.current() == g && groupList().equals("1;Home\n2;College"), 10000);

		// Deleting row 0 after confirming leaves only group 2, and the stub account keeps one
		// group.
		row(g, 0, R.id.btn_del).performClick();
		press();
		runner.until(() -> rows(g) == 1 && groupList().equals("2;College"), 10000);
		assertEquals("College", text(g, R.id.txt_name));
		assertEquals(1, acc.groups.size());
	}

	@Test
	public void profileImageDownloadedThenCached() throws Exception {
		signedIn(server.store.addAccount("pic1", "pw1", 1066603001L));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 64 by 48 PNG is served for the picture key the profile name maps to.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png);
		MemberHandlers.pictures.put("77/p4477_1.jpg", png.toByteArray());
		Intent show = new Intent().putExtra("PROFILE", "p4477_1.jpg");
		ProfileImgActivity a = runner.launch(ProfileImgActivity.class, show);
		ImageView img = a.findViewById(R.id.img_profile);
		runner.until(() -> img.getDrawable() instanceof BitmapDrawable, 10000);
		assertEquals(64, ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth());
		// The download is written under Profiles in the external cache directory.
		assertTrue(new File(a.getExternalCacheDir(), "Profiles/p4477_1.jpg").exists());

		// The second launch must show the image at once from the cache, adding no HTTP request.
		int fetched = server.store.httpLog.size();
		ProfileImgActivity again = runner.launch(ProfileImgActivity.class, show);
		assertEquals(48, ((BitmapDrawable) ((ImageView) again.findViewById(R.id.img_profile)).getDrawable()).getBitmap().getHeight());
		assertEquals(fetched, server.store.httpLog.size());
	}

	@Test
	public void checkSetupPageAndBridge() throws Exception {
		signedIn(server.store.addAccount("chk1", "pw1", 1066604001L));
		CheckSetupActivity a = runner.launch(CheckSetupActivity.class, new Intent().putExtra("CHK_IMEI", "350000000000044")
				.putExtra("CHK_MIN", 1066604002L).putExtra("CHK_MODEL", "SM-B").putExtra("CHK_OS", "14"));
		String url = shadowOf((WebView) a.findViewById(R.id.webview_checksetup)).getLastLoadedUrl();
		// The language segment is ko for Korean and en otherwise, and the intent extras become
		// query parameters in order.
		assertEquals("http://test.server.example:19780/" + (Locale.getDefault().getLanguage().equals("ko") ? "ko" : "en")
				+ "/activity/CheckSetupActivity.html?CHK_IMEI=350000000000044&CHK_MIN=1066604002&CHK_MODEL=SM-B&CHK_OS=14", url);
		CheckSetupActivity.JSInterface bridge = (CheckSetupActivity.JSInterface) shadowOf((WebView) a.findViewById(R.id.webview_checksetup)).getJavascriptInterface("JSInterface");
		// OpenActivity starts an intent with the given action string, and CloseView finishes the
		// screen.
		bridge.OpenActivity("android.settings.LOCATION_SOURCE_SETTINGS");
		assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", next().getAction());
		bridge.CloseView();
		assertTrue(a.isFinishing());
	}
}
