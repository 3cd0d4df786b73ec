/*
 * Push handling on the reporter phone, run end to end. After sign-in, the Firebase token reaches
 * FcmService and then the stub account. A siren message passed to FcmService opens the popup and
 * starts playback through Robolectric's media player shadows. The popup's stop button ends the
 * player. A second test sends raw data through deliver and checks the popup text.
 */
package com.melbetro.gnali;

import static org.junit.Assert.*;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import stubserver.Store;

public class PushTest extends AppTestBase {
	@Test
	public void tokenSirenPopupAndStop() throws Exception {
		Store.Account mom = account(), me = account();
		// SHOWWIZARD Y sends this sign-in to the report screen.
		start(me, "SHOWWIZARD", "Y");
		runner.until(ReportActivity.class);

		// The session login's token refresh: the new token reaches FcmService, then the stub.
		String token = FirebaseMessaging.getInstance().getToken().getResult();
		// Waits until a runServices call returns false and the stub holds the same token as this
		// account's gcmId.
		runner.until(() -> !runner.runServices() && me.gcmId.equals(token), 10000);
		FcmService fcm = runner.service(FcmService.class);

		// mom's siren request (4102, see MonitorTest) as the stub pushes it to this phone.
		String siren = "CMD=SIREN&URL=/mp3/siren.mp3&MODE=SIREN&TITLE=SIREN&ROW1COL1=From&ROW1COL2=" + mom.id;
		List<ShadowMediaPlayer> players = new ArrayList<>();
		List<DataSource> sources = new ArrayList<>();
		// Each requested source is recorded and reported as 60 s long with no preparation delay,
		// so the player can start.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sources.add(source);
			return new ShadowMediaPlayer.MediaInfo(60000, 0);
		});
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// The whole command string travels under the single data key "cmd".
		fcm.onMessageReceived(new RemoteMessage.Builder("gnali").addData("cmd", siren).build());
		PopupActivity popup = runner.until(PopupActivity.class);
		assertEquals(mom.id, popup.getIntent().getStringExtra("ROW1COL2"));
		// Running services lets the popup's sound start on the player created here, which is
		// players.get(0).
		runner.runServices();
		runner.until(() -> players.get(0).getState() == ShadowMediaPlayer.State.STARTED, 5000);
		// The relative path in the push is played from the test server's base address.
		assertEquals(DataSource.toDataSource("http://test.server.example:19780/mp3/siren.mp3"), sources.get(0));

		popup.findViewById(R.id.txt_siren_stop).performClick();
		runner.runServices();
		// The stop button takes the player to END, not just to paused.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
	}

	@Test
	public void aValueWithAColonOpensItsPopup() throws Exception {
		// The value 15:42 contains a colon, and the popup must still open and show it in brackets.
		deliver("MODE=ALIM&TITLE=Zone&ROW1COL1=At&ROW1COL2=15:42");
		runner.until(PopupActivity.class);
		assertTrue(shown(runner).contains("[15:42]"));
	}
}
