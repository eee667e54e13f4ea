package com.telsavia.streamcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private HttpServer server;
    private String base;
    private volatile Headers lastHeaders;
    private volatile String lastMethod;
    private volatile String lastBody;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            lastHeaders = exchange.getRequestHeaders();
            lastMethod = exchange.getRequestMethod();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            lastBody = body.toString("UTF-8");
            boolean fail = exchange.getRequestURI().getPath().equals("/fail");
            byte[] reply = (fail ? "oops" : "{\"name\":\"chan\",\"n\":3}").getBytes("UTF-8");
            exchange.sendResponseHeaders(fail ? 500 : 200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void fetchJsonParsesTheBody() throws Exception {
        JSONObject json = HttpClient.fetchJson(null, base + "/channel", new byte[256], 0);
        assertEquals("chan", json.getString("name"));
        assertEquals(3, json.getInt("n"));
        assertEquals("GET", lastMethod);
        assertNull(lastHeaders.getFirst("authorization"));
    }

    @Test
    public void sendJsonRequestSendsBodyAndHeadersOfItsCtype() throws Exception {
        HttpClient.sendJsonRequest("Bearer t0k", "PUT", "{\"title\":\"x\"}", base + "/b", new byte[256], 2);
        assertEquals("PUT", lastMethod);
        assertEquals("{\"title\":\"x\"}", lastBody);
        assertEquals("Bearer t0k", lastHeaders.getFirst("authorization"));
        assertEquals("application/json", lastHeaders.getFirst("accept"));
        assertEquals("application/json", lastHeaders.getFirst("content-type"));

        // ctype 1: Twitch v5 headers, and no authorization for an empty token
        HttpClient.sendJsonRequest("", "POST", "{}", base + "/c", new byte[256], 1);
        assertEquals("application/vnd.twitchtv.v5+json", lastHeaders.getFirst("accept"));
        assertEquals("YOUR_TWITCH_CLIENT_ID", lastHeaders.getFirst("client-id"));
        assertNull(lastHeaders.getFirst("authorization"));
    }

    @Test
    public void httpErrorReachesTheCallerAsNoData() throws Exception {
        assertEquals(0, HttpClient.fetch(null, base + "/fail", new byte[256], 0));
        assertNull(HttpClient.fetchJson(null, base + "/fail", new byte[256], 0));
    }
}
