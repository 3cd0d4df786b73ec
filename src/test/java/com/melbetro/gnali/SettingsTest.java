/*
 * Runs the settings-side screens end to end against the stub server through `runner`:
 * SetupActivity's alarm sounds and music upload, CheckSetupActivity's JavaScript bridge,
 * CustomerActivity inquiries with an attached image, ManagePeriodActivity's web page,
 * CustomerExActivity's hidden debug switch and ReviewActivity submissions. Playback is observed
 * through ShadowMediaPlayer: the provider set before each test records each data source it is
 * asked about into `played`, so a test reads the last entry to learn which URL was played. Server
 * replies arrive asynchronously, so most steps wait with runner.until on a toast or view state
 * under a 10-second bound.
 */
package com.melbetro.gnali;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import core.CloseableView;
import stubserver.Store;

public class SettingsTest extends AppTestBase {
	/**
	 * Filled in call order by the media info provider, so the last element is the most recent
	 * source played.
	 */
	final List<DataSource> played = new ArrayList<>();

	@Before
	public void media() {
		// MediaInfo(1000, 0) gives every source a 1000 ms duration and no preparation delay, so
		// any URL the screen plays can be prepared at once.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> { played.add(ds); return new ShadowMediaPlayer.MediaInfo(1000, 0); });
	}

	@Test
	public void setupLoadsAppliesUploadsAndPlays() throws Exception {
		Store.Account acc = server.store.addAccount("setup1", "pw1", 1055501001L);
		// The server starts with siren off, track alert on and volume type 1. The test later flips
		// the siren and chooses media volume, expecting 1 and 2 on the server and "Y" and 2
		// locally.
		signedIn(acc).upsertRows(new String[] {"USESIREN", "USETRACKALERT", "ALIMVOLTYPE"}, new String[] {"N", "Y", "1"});
		click(runner.launch(SeeMoreActivity.class, null), R.id.seemore_linear_setup);
		SetupActivity a = runner.until(SetupActivity.class);
		// Before any button is touched, waits until the music label shows the "nothing sent" text
		// for this fresh account.
		runner.until(() -> text(a, R.id.txt_music_file).equals(app.getString(R.string.setup_music_send_txt_nothing)), 10000);

		click(a, R.id.btn_play_start_alim_arrive);
		// One runner step lets playback start, so the start and stop buttons swap visibility.
		runner.step();
		assertTrue(shown(a, R.id.btn_play_stop_alim_arrive));
		assertFalse(shown(a, R.id.btn_play_start_alim_arrive));
		click(a, R.id.btn_play_stop_alim_arrive);
		assertTrue(shown(a, R.id.btn_play_start_alim_arrive));
		click(a, R.id.btn_play_start_siren);
		assertEquals(DataSource.toDataSource("http://test.server.example:19780/mp3/siren.mp3"), played.get(played.size() - 1));

		// Nothing has been uploaded yet, so playing the music gives the not-exist toast instead of
		// playing.
		click(a, R.id.btn_play_start_music);
		assertTrue(toast(R.string.setup_alert_music_notexist));

		// A small file in the cache is returned as the ACTION_PICK result, and Apply uploads it.
		File tune = new File(app.getCacheDir(), "tune.mp3");
		Files.write(tune.toPath(), "ID3 tune bytes".getBytes());
		click(a, R.id.btn_music_choose);
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(tune)));
		click(a, R.id.tgg_use_siren);
		click(a, R.id.radio_alim_vol_type_media);
		click(a, R.id.btn_apply);
		runner.until(() -> toast(R.string.setup_alert_apply_ok), 10000);
		// The server account keeps the siren as a number (1), while the local config keeps it as
		// "Y".
		assertEquals(1, acc.useSiren);
		assertEquals(2, acc.alimVolType);
		ConfigStore saved = config();
		assertEquals("Y", saved.useSiren);
		assertEquals(2, saved.alimVolType);

		click(a, R.id.btn_play_start_music);
		// The upload path is the loginSeq modulo 100, zero-padded to two digits, then
		// loginSeq.mp3. For example, loginSeq 1234 gives 34/1234.mp3 and loginSeq 7 gives
		// 07/7.mp3.
		String url = "http://test.server.example:19780/mp3/uploads/" + String.format("%02d/", acc.loginSeq % 100) + acc.loginSeq + ".mp3";
		assertEquals(DataSource.toDataSource(url), played.get(played.size() - 1));
		// Fetching the played URL returns exactly the bytes written, so the file went up
		// unchanged.
		assertEquals("ID3 tune bytes", get(url));
	}

	@Test
	public void setupSendsALongFileNameCutToItsField() throws Exception {
		signedIn(server.store.addAccount("setup2", "pw1", 1055501002L));
		SetupActivity a = runner.launch(SetupActivity.class, null);
		runner.until(() -> text(a, R.id.txt_music_file).equals(app.getString(R.string.setup_music_send_txt_nothing)), 10000);
		// 210 ASCII letters plus ".mp3" make 214 bytes, so a 200-byte cut keeps only letters and
		// drops the extension.
		File tune = new File(app.getCacheDir(), "n".repeat(210) + ".mp3");
		Files.write(tune.toPath(), "ID3".getBytes());
		click(a, R.id.btn_music_choose);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(tune)));
		click(a, R.id.btn_apply);
		// The field holds the name's first 200 bytes, under which the stub finds no upload.
		runner.until(() -> toast(R.string.setup_alert_apply_fail), 10000);
	}

	@Test
	public void checkSetupOnItsOwnPhoneSaysWhenASettingsScreenWontOpen() throws Exception {
		signedIn(account());
		CheckSetupActivity a = runner.launch(CheckSetupActivity.class, null);
		// The bridge object the activity registered on its WebView under the name "JSInterface".
		CheckSetupActivity.JSInterface js = (CheckSetupActivity.JSInterface) shadowOf(a.webView).getJavascriptInterface("JSInterface");
		// checkActivities(true) makes startActivity throw ActivityNotFoundException when nothing
		// resolves the intent, so opening the location settings fails here.
		shadowOf(app).checkActivities(true);
		// WebView bridge methods are called off the main thread, so the call runs on its own
		// thread. After the join, one runner step lets the toast it posted appear.
		Thread bridge = new Thread(() -> js.OpenActivity("android.settings.LOCATION_SOURCE_SETTINGS"));
		bridge.start();
		bridge.join();
		runner.step();
		assertEquals("실행하지 못하였습니다.\n수동으로 실행해주세요.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void customerInquiryWithRotatedImageAndBridge() throws Exception {
		signedIn(server.store.addAccount("cust1", "pw1", 1055502001L));
		// INITTEXT prefills the inquiry text box.
		CustomerActivity a = runner.launch(CustomerActivity.class, new Intent().putExtra("INITTEXT", "My phone is lost"));
		assertEquals("My phone is lost", text(a, R.id.edit_content));
		WebView web = a.findViewById(R.id.webview_customer);
		String list = shadowOf(web).getLastLoadedUrl();
		assertTrue(list, list.startsWith("http://test.server.example:19780/activity/CustomerActivity.html?MODE=LIST&IMEI="));

		File jpg = new File(app.getCacheDir(), "shot.jpg");
		// A 40×20 JPEG tagged with EXIF orientation 6, which means rotate 90° clockwise. The
		// preview bitmap must be rotated 90, and the stored inquiry must report orientation 90.
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
		ExifInterface exif = new ExifInterface(jpg.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
		exif.saveAttributes();
		Uri picked = Uri.parse("content://gallery.example/images/shot.jpg");
		// The shadow content resolver serves the content Uri from the file, so the activity reads
		// it as it would a gallery pick.
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> { try { return new FileInputStream(jpg); } catch (Exception e) { throw new RuntimeException(e); } });
		click(a, R.id.customer_btn_file);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
		Bitmap preview = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.alert_mark)).getDrawable()).getBitmap();
		assertTrue(shadowOf(preview).getDescription().contains("rotate 90"));
		click(a, R.id.customer_btn_send);
		press();
		// The thumbnail row hides once sending completes. Afterwards the list page holds the text
		// with the image name, its byte size and the orientation.
		runner.until(() -> !shown(a, R.id.customer_linear_thumnail), 10000);
		assertTrue(get(list).contains("My phone is lost [image shot.jpg, " + jpg.length() + " bytes, orientation 90]"));

		CustomerActivity.JSInterface js = (CustomerActivity.JSInterface) shadowOf(web).getJavascriptInterface("JSInterface");
		// An action string passed to the bridge becomes an intent restricted to this app's
		// package.
		js.OpenActivity("com.melbetro.gnali.action.NOTICE");
		Intent open = next();
		assertEquals("com.melbetro.gnali.action.NOTICE", open.getAction());
		assertEquals(app.getPackageName(), open.getPackage());
		js.CloseView();
		assertTrue(a.isFinishing());
	}

	@Test
	public void managePeriodPageListsReportersAndCloses() throws Exception {
		Store.Account acc = server.store.addAccount("period1", "pw1", 1055503001L);
		// A fixed IMEI and one reporter are set before signing in, so the period page has a row to
		// list.
		acc.imei = "350000000000031";
		acc.reporters.add(new Store.Reporter("350000000000032", 1055503002L, "Kid", "SM-A"));
		signedIn(acc);
		SeeMoreActivity more = runner.launch(SeeMoreActivity.class, null);
		click(more, R.id.seemore_linear_period);
		ManagePeriodActivity m = runner.until(ManagePeriodActivity.class);
		String page = get(shadowOf(m.webView).getLastLoadedUrl());
		// (?s) lets . match newlines, so the row may sit anywhere in the page. The period is two
		// 8-digit values joined by " ~ ".
		assertTrue(page, page.matches("(?s).*<tr><td>Kid</td><td>1055503002</td><td>\\d{8} ~ \\d{8}</td></tr>.*"));
		((CloseableView) shadowOf(m.webView).getJavascriptInterface("JSInterface")).CloseView();
		// Closing through the bridge returns the runner to the same SeeMore instance.
		runner.until(() -> runner.current() == more, 5000);
	}

	@Test
	public void customerExPageAndReviewSend() throws Exception {
		signedIn(server.store.addAccount("review1", "pw1", 1055504001L));
		// A second account exists so that its number can be entered on the review screen.
		server.store.addAccount("review2", "pw2", 1055504002L);
		CustomerExActivity ex = runner.launch(CustomerExActivity.class, null);
		String url = shadowOf(ex.webView).getLastLoadedUrl();
		// The path's language segment is ko or en. MIN is the signed-in account's number, and VER
		// starts with v.
		assertTrue(url, url.matches("http://test.server.example:19780/(ko|en)/activity/CustomerExActivity.html\\?IMEI=.*&MIN=1055504001&VER=v.*"));
		// Twenty-five taps on the title turn on the debug flag and store a different server host
		// and port, checked right after.
		for (int i = 0; i < 25; i++) click(ex, R.id.com_title_customer);
		ConfigStore c = config();
		assertEquals("Y", c.debugYn);
		assertEquals("live.server.example", c.svrIp);
		assertEquals(9700, c.svrPort);

		// Called after the debug switch changed the stored server and before ReviewActivity is
		// launched against the stub.
		AppRunner.useTestServer();
		ReviewActivity r = runner.launch(ReviewActivity.class, null);
		type(r, R.id.edit_name, "Kim");
		type(r, R.id.edit_min, "1055504002");
		// The same name and number are submitted twice, each time waiting for the next expected
		// title to appear in the described screen.
		for (String title : new String[] {"접수완료", "중복접수"}) {
			click(r, R.id.btn_submit);
			press();
			runner.until(() -> AppRunner.describe(r).contains(title), 10000);
		}
		type(r, R.id.edit_name, "Lee");
		// A number that belongs to no account yields the third title.
		type(r, R.id.edit_min, "1055509999");
		click(r, R.id.btn_submit);
		press();
		runner.until(() -> AppRunner.describe(r).contains("전송자 번호 오류"), 10000);
	}
}
