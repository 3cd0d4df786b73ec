/*
 * Drives the hidden developer screens through Robolectric: the setup screen reached from
 * SeeMoreActivity, a failing config save, and the log viewer. Each test signs in a new account
 * from the server store, launches a screen through runner and taps views by id. Assertions read
 * the stored ConfigStore through config(), or read shown text, toasts and media player state.
 * Time-dependent steps use runner.until polling or idle the main looper, rather than assuming that
 * work finished inside the tap.
 */
package com.melbetro.gnali;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class DevelTest extends AppTestBase {
	@Test
	public void develSetupAfterTwentyTaps() throws Exception {
		// A one-element array, so the lambda can count every media source the shadow player
		// prepares.
		int[] plays = {0};
		// MediaInfo(1000, 0) gives each source a 1000 ms duration and no preparation delay, so the
		// 2 s idle further down outlasts every sound.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> { plays[0]++; return new ShadowMediaPlayer.MediaInfo(1000, 0); });
		signedIn(server.store.addAccount("devel1", "pw1", 1055505001L));
		SeeMoreActivity more = runner.launch(SeeMoreActivity.class, null);
		// Twenty taps on the version row make the developer setup row usable; the click below
		// depends on this.
		for (int i = 0; i < 20; i++) click(more, R.id.seemore_linear_version);
		click(more, R.id.seemore_linear_devel_setup);
		DevelSetupActivity d = runner.until(DevelSetupActivity.class);

		click(d, R.id.tgg_debug);
		// Each tap on this toggle flips the server between the two host and port pairs asserted
		// below, so the second tap further down restores the first pair.
		click(d, R.id.tgg_test_server);
		click(d, R.id.radio_paytype_2);
		click(d, R.id.txt_btn_model);
		ConfigStore c = config();
		assertEquals("Y", c.debugYn);
		assertEquals("lbs.server.example", c.svrIp);
		assertEquals(9700, c.svrPort);
		assertEquals(2, c.payType);
		click(d, R.id.tgg_test_server);
		assertEquals("test.server.example", config().svrIp);
		assertEquals(19700, config().svrPort);

		// Ringtone, media, media and alim each prepare one source, which is how plays reaches 4
		// after the step below.
		click(d, R.id.btn_play_start_ringtone);
		// media tapped again before its sound ends: each player plays through and is released
		List<ShadowMediaPlayer> media = new ArrayList<>();
		// Only the two media taps are captured, and the listener is emptied straight after, so
		// media holds exactly indices 0 and 1.
		ShadowMediaPlayer.setCreateListener((p, s) -> media.add(s));
		click(d, R.id.btn_play_start_media);
		click(d, R.id.btn_play_start_media);
		ShadowMediaPlayer.setCreateListener((p, s) -> {});
		click(d, R.id.btn_play_start_alim);
		runner.step();
		assertEquals(4, plays[0]);
		// Two seconds is longer than the 1000 ms duration, so both players complete; END shows
		// that each one was released after playing through.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(ShadowMediaPlayer.State.END, media.get(0).getState());
		assertEquals(ShadowMediaPlayer.State.END, media.get(1).getState());
		click(d, R.id.ico_back);
		// Back must return to the same SeeMoreActivity instance, and leaving the setup screen is
		// what saves the model chosen with the model button.
		runner.until(() -> runner.current() == more, 5000);
		assertEquals(Build.MODEL, config().model);
	}

	@Test
	public void develSetupClosesWhenModelSaveFails() throws Exception {
		signedIn(server.store.addAccount("devel2", "pw2", 1055505002L));
		DevelSetupActivity d = runner.launch(DevelSetupActivity.class, null);
		// The config is swapped after launch, so every save from later actions sees upsertRows
		// return -1.
		d.config = new ConfigStore(app) {
			@Override
			public long upsertRows(String[] names, String[] values) { return -1; }
		};
		((EditText) d.findViewById(R.id.edit_model)).setText("Other");
		click(d, R.id.ico_back);
		// Lets the pending finish run; the screen must close even though the model save failed.
		runner.step();
		assertTrue(d.isDestroyed());
		assertEquals(app.getString(R.string.comm_err_config_save), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void develLogListsShowsAndFollows() throws Exception {
		signedIn(server.store.addAccount("devel3", "pw3", 1055505003L));
		runner.launch(DevelLogActivity.class, null);
		File logs = new File(app.getExternalFilesDir(null), "Logs");
		// On the first launch the Logs folder does not exist yet, and the toast ends with its path
		// in brackets.
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(logs.getPath() + "]"));
		logs.mkdirs();
		Files.write(new File(logs, "20240101.log").toPath(), "old\n".getBytes());
		File today = new File(logs, "20240102.log");
		Files.write(today.toPath(), "first\n".getBytes());
		DevelLogActivity a = runner.launch(DevelLogActivity.class, null);
		Spinner files = a.findViewById(R.id.spinn_loglist);
		// Log files are listed from position 1 onward, with the later file name first.
		assertEquals("20240102.log", files.getItemAtPosition(1));
		assertEquals("20240101.log", files.getItemAtPosition(2));
		// Robolectric's setSelection(int) tells the listener once more than a phone does; (int, false) tells it once.
		files.setSelection(1, false);
		runner.until(() -> text(a, R.id.txt_log).equals("first\n"), 10000);
		// Play starts following the selected file, so the line appended next shows without
		// choosing the log again.
		click(a, R.id.btn_play);
		Files.write(today.toPath(), "second\n".getBytes(), StandardOpenOption.APPEND);
		runner.until(() -> text(a, R.id.txt_log).equals("first\nsecond\n"), 10000);
		// another log chosen while playing: the first one's reader stops and only the new log's lines show
		files.setSelection(2, false);
		runner.until(() -> text(a, R.id.txt_log).equals("old\n"), 10000);
		// The pause lets the switch to the other log settle before its file grows.
		Thread.sleep(1500);
		Files.write(new File(logs, "20240101.log").toPath(), "new\n".getBytes(), StandardOpenOption.APPEND);
		runner.until(() -> text(a, R.id.txt_log).equals("old\nnew\n"), 10000);
		// A second tap on play stops following before the test ends.
		click(a, R.id.btn_play);
	}
}
