package com.telsavia.screenstream;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** An RTMP server on 127.0.0.1 that answers the handshake (S0S1, then S2 echoing C1) of one client, or of that many in turn. */
final class RtmpTestServer implements AutoCloseable {
	final ServerSocket server;
	final Thread thread;

	RtmpTestServer() throws IOException {
		this(1);
	}

	RtmpTestServer(int clients) throws IOException {
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		thread = new Thread(() -> {
			for (int i = 0; i < clients; i++) try (Socket s = server.accept()) {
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
		thread.start();
	}

	int port() {
		return server.getLocalPort();
	}

	@Override
	public void close() throws Exception {
		thread.join(5000);
		server.close();
	}
}
