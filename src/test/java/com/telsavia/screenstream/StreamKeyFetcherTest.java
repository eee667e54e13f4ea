package com.telsavia.screenstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telsavia.streamcore.Logger;
import com.telsavia.streamcore.TestSupport;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StreamKeyFetcherTest {

	final List<Message> posted = new ArrayList<>();

	StreamKeyFetcher customRtmp(String serverAddress) {
		StreamKeyFetcher fetcher = new StreamKeyFetcher();
		fetcher.context = RuntimeEnvironment.getApplication();
		fetcher.handler = new Handler(Looper.getMainLooper(), m -> posted.add(Message.obtain(m)));
		fetcher.mode = 5;
		fetcher.serverAddress = serverAddress;
		fetcher.streamInfo = new Logger.StreamSession();
		fetcher.streamInfo.streamKey = "live_0123456789abcdef";
		return fetcher;
	}

	@Test
	public void handshakeWithRtmpServerPostsSuccess() throws Exception {
		try (RtmpTestServer server = new RtmpTestServer()) {
			customRtmp("127.0.0.1:" + server.port()).run();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		assertEquals(1, posted.size());
		Message m = posted.get(0);
		assertEquals(21, m.what);
		assertEquals(0, m.arg1);
		assertSame(Logger.StreamSession.class, m.obj.getClass());
	}

	@Test
	public void nothingListeningPostsServerConnectionError() throws Exception {
		int port = TestSupport.freePort();
		customRtmp("127.0.0.1:" + port).run();
		shadowOf(Looper.getMainLooper()).idle();

		Message m = posted.get(0);
		assertEquals(21, m.what);
		assertEquals(1, m.arg1);
		assertEquals(0, m.arg2); // server error, not handshake
		assertEquals("127.0.0.1:" + port, m.obj);
	}

	@Test
	public void portAbove65535PostsServerConnectionError() {
		customRtmp("127.0.0.1:70000").run();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, posted.get(0).arg1);
		assertEquals("127.0.0.1:70000", posted.get(0).obj);
	}

	@Test
	public void youtubeBroadcastWithoutBoundStreamPostsMissingKey() throws Exception {
		StreamKeyFetcher fetcher = new StreamKeyFetcher() {
			@Override
			void queryYoutubeApi(byte[] buf) {
				streamInfo.username = "chat-1"; // a broadcast was found, but no stream is bound to it
			}
		};
		try (RtmpTestServer server = new RtmpTestServer()) {
			fetcher.context = RuntimeEnvironment.getApplication();
			fetcher.handler = new Handler(Looper.getMainLooper(), m -> posted.add(Message.obtain(m)));
			fetcher.mode = 1;
			fetcher.serverAddress = "127.0.0.1:" + server.port();
			fetcher.streamInfo = new Logger.StreamSession();
			fetcher.run();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		assertEquals(2, posted.get(0).arg2);
	}
}
