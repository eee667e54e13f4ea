package com.telsavia.screenstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telsavia.streamcore.Logger;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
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
		try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			Thread rtmp = new Thread(() -> {
				try (Socket s = server.accept()) {
					DataInputStream in = new DataInputStream(s.getInputStream());
					OutputStream out = s.getOutputStream();
					byte[] c0c1 = new byte[1537];
					in.readFully(c0c1);
					byte[] s0s1 = new byte[1537];
					s0s1[0] = 3;
					out.write(s0s1);
					in.readFully(new byte[1536]); // C2
					out.write(c0c1, 1, 1536); // S2 echoes C1
					out.flush();
				} catch (Exception ignored) {
				}
			});
			rtmp.start();
			StreamKeyFetcher fetcher = customRtmp("127.0.0.1:" + server.getLocalPort());
			fetcher.run();
			rtmp.join(5000);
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
		int port;
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		customRtmp("127.0.0.1:" + port).run();
		shadowOf(Looper.getMainLooper()).idle();

		Message m = posted.get(0);
		assertEquals(21, m.what);
		assertEquals(1, m.arg1);
		assertEquals(0, m.arg2); // server error, not handshake
		assertEquals("127.0.0.1:" + port, m.obj);
	}
}
