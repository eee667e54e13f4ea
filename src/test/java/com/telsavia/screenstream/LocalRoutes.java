package com.telsavia.screenstream;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The code names its API hosts in fixed https URLs. In tests an https request goes to
 * http://127.0.0.1:PORT when system property "route.HOST" holds PORT, and fails with no route
 * otherwise, so no test reaches a real host.
 */
final class LocalRoutes {
	static {
		try {
			URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL u) throws IOException {
					String port = System.getProperty("route." + u.getHost());
					if (port == null)
						throw new IOException("no route to " + u.getHost() + " in tests");
					return new URL("http", "127.0.0.1", Integer.parseInt(port), u.getFile()).openConnection();
				}
			});
		} catch (Error alreadySet) {
			// set by an earlier sandbox; it reads the same system properties
		}
	}

	static void route(String host, int port) {
		System.setProperty("route." + host, Integer.toString(port));
	}

	static void unroute(String host) {
		System.clearProperty("route." + host);
	}
}
