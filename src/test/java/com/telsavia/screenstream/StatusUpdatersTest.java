package com.telsavia.screenstream;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;

import com.telsavia.streamcore.Logger;
import com.telsavia.streamcore.TestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StatusUpdatersTest {

	final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	final List<Message> posted = new ArrayList<>();
	final Handler handler = new Handler(Looper.getMainLooper(), m -> posted.add(Message.obtain(m)));

	Logger.StreamSession twitchSession(String status, String game) {
		Logger.ChannelInfo info = new Logger.ChannelInfo();
		info.id = "44";
		info.status = status;
		info.game = game;
		Logger.StreamSession session = new Logger.StreamSession();
		session.authorization = "OAuth tok123";
		session.details = info;
		return session;
	}

	static AlertDialog pressOk(String status) {
		AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		if (status != null)
			((EditText) dlg.findViewById(R.id.channel_status)).setText(status);
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dlg;
	}

	@Test
	public void twitchEmptyStatusLeftAsIsKeepsItWithoutUpdate() {
		Logger.StreamSession session = twitchSession("", "Chess");
		TwitchStatusUpdater.showGameStatusDialog(activity, handler, null, new ProgressDialog(activity), session);
		pressOk(null);

		assertEquals(1, posted.size());
		assertEquals(23, posted.get(0).what);
		assertEquals(1, posted.get(0).arg1);
		assertEquals(0, posted.get(0).arg2);
		assertEquals("", ((Logger.ChannelInfo) session.details).status);
	}

	@Test
	public void twitchUpdateWithoutNetworkReportsFailure() throws Exception {
		LocalRoutes.unroute("api.twitch.tv"); // no route: the request fails like a lost network
		TwitchStatusUpdater.showGameStatusDialog(activity, handler, null, new ProgressDialog(activity),
				twitchSession("Old", "Chess"));
		pressOk("New status");
		TestSupport.runUntil(() -> !posted.isEmpty());

		assertEquals(23, posted.get(0).what);
		assertEquals(1, posted.get(0).arg2);
	}

	@Test
	public void twitchStatusWithAQuoteIsKeptAsTyped() throws Exception {
		LocalRoutes.unroute("api.twitch.tv");
		Logger.StreamSession session = twitchSession("Old", "Chess");
		TwitchStatusUpdater.showGameStatusDialog(activity, handler, null, new ProgressDialog(activity), session);
		pressOk("Say \"hi\"");
		TestSupport.runUntil(() -> !posted.isEmpty());

		assertEquals("Say \"hi\"", ((Logger.ChannelInfo) session.details).status);
	}

	@Test
	public void youtubeUpdateWithoutNetworkShowsNetworkError() throws Exception {
		LocalRoutes.unroute("www.googleapis.com");
		Logger.BroadcastInfo info = new Logger.BroadcastInfo();
		info.id = "b1";
		info.title = "Old";
		Logger.StreamSession session = new Logger.StreamSession();
		session.authorization = "Bearer tok";
		session.details = info;
		YoutubeStatusUpdater.showYoutubeStatusDialog(activity, handler, new ProgressDialog(activity), session);
		pressOk("New title");
		TestSupport.runUntil(() -> !posted.isEmpty());

		assertEquals(1, posted.get(0).arg2);
		assertEquals(activity.getString(R.string.e_network), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void youtubeTitleWithAQuoteIsKeptAsTyped() throws Exception {
		LocalRoutes.unroute("www.googleapis.com");
		Logger.BroadcastInfo info = new Logger.BroadcastInfo();
		info.title = "Old";
		Logger.StreamSession session = new Logger.StreamSession();
		session.details = info;
		YoutubeStatusUpdater.showYoutubeStatusDialog(activity, handler, new ProgressDialog(activity), session);
		pressOk("Say \"hi\"");
		TestSupport.runUntil(() -> !posted.isEmpty());

		assertEquals("Say \"hi\"", info.title);
	}
}
