package com.melbetro.gnali;

import static org.junit.Assert.*;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import stubserver.Framing;
import stubserver.Store;

public class PushTest extends AppTestBase {
	@Test
	public void tokenSirenPopupAndStop() throws Exception {
		Store.Account mom = account(), me = account();
		mom.reporters.add(new Store.Reporter("356938035643809", me.min, "", ""));
		signedIn(me).upsertRows(new String[] {"SHOWWIZARD"}, new String[] {"Y"});
		runner.launch(IntroActivity.class, null);
		runner.until(ReportActivity.class);

		// The session login's token refresh: the new token reaches FcmService, then the stub.
		String token = FirebaseMessaging.getInstance().getToken().getResult();
		runner.until(() -> !runner.runServices() && me.gcmId.equals(token), 10000);
		FcmService fcm = runner.service(FcmService.class);

		// mom's monitor asks for the siren (4102 from her phone); the stub's push reaches this phone.
		ByteBuffer b = Framing.binary((short) 4102, 33).putLong(26, mom.min).put(50, (byte) 1).put(51, (byte) 1).putLong(75, me.min);
		assertEquals(1, Framing.exchange("test.server.example", 19700, b.array(), false)[50]);
		List<ShadowMediaPlayer> players = new ArrayList<>();
		List<DataSource> sources = new ArrayList<>();
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sources.add(source);
			return new ShadowMediaPlayer.MediaInfo(60000, 0);
		});
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		fcm.onMessageReceived(new RemoteMessage.Builder("gnali").addData("cmd", me.pushes.get(0)).build());
		PopupActivity popup = runner.until(PopupActivity.class);
		assertEquals(mom.id, popup.getIntent().getStringExtra("ROW1COL2"));
		runner.runServices();
		runner.until(() -> players.get(0).getState() == ShadowMediaPlayer.State.STARTED, 5000);
		assertEquals(DataSource.toDataSource("http://test.server.example:19780/mp3/siren.mp3"), sources.get(0));

		popup.findViewById(R.id.txt_siren_stop).performClick();
		runner.runServices();
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
	}

	@Test
	public void aValueWithAColonOpensItsPopup() throws Exception {
		Robolectric.buildService(FcmService.class).create().get()
				.onMessageReceived(new RemoteMessage.Builder("gnali").addData("cmd", "MODE=ALIM&TITLE=Zone&ROW1COL1=At&ROW1COL2=15:42").build());
		runner.until(PopupActivity.class);
		assertTrue(shown(runner).contains("[15:42]"));
	}
}
