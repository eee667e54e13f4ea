package com.telsavia.screenstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;
import com.telsavia.streamcore.Logger;
import com.telsavia.streamcore.PrefsHelper;
import com.telsavia.streamcore.TestSupport;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	HttpServer twitchApi;

	LoginActivity twitchLogin() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
				.putExtra("com.telsavia.screenstream.mode", 1);
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	// Hands the redirect to the activity's WebViewClient as the sign-in page would.
	static void redirect(LoginActivity activity, String url) {
		shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, url);
	}

	@After
	public void stop() {
		LocalRoutes.unroute("api.twitch.tv");
		if (twitchApi != null) twitchApi.stop(0);
	}

	@Test
	public void twitchTokenRedirectStoresEncodedTokenAndFinishesOk() throws Exception {
		twitchApi = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		twitchApi.createContext("/kraken/channel", ex -> {
			assertEquals("OAuth tok123", ex.getRequestHeaders().getFirst("authorization"));
			byte[] body = "{\"_id\":\"44\",\"name\":\"tester\",\"followers\":3}".getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		twitchApi.start();
		LocalRoutes.route("api.twitch.tv", twitchApi.getAddress().getPort());

		LoginActivity activity = twitchLogin();
		redirect(activity, "http://localhost:4747/#access_token=tok123&scope=channel_read+channel_editor&token_type=bearer");
		TestSupport.runUntil(activity::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("tester", activity.twitchUsername);
		byte[] stored = Base64.decode(PrefsHelper.getStringPref(activity, "vh7435"), Base64.DEFAULT);
		Logger.xorBytes(stored, 0, stored.length, Logger.xorKeys[1]);
		assertEquals("OAuth tok123", new String(stored));
	}

	@Test
	public void errorRedirectFinishesCanceled() throws Exception {
		LoginActivity activity = twitchLogin();
		redirect(activity, "http://localhost:4747/?error=access_denied&error_description=The+user+denied+you+access");
		TestSupport.runUntil(activity::isFinishing);

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}
}
