package com.telsavia.streamcore;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class HttpClient {
    //api helper
    public static int fetch(String token, String addr, byte[] buffer, int ctype) throws Exception {
        return sendRequest(token, null, null, addr, buffer, ctype);
    }

    public static JSONObject fetchJson(String token, String addr, byte[] buffer, int ctype) throws Exception {
        return sendJsonRequest(token, null, null, addr, buffer, ctype);
    }

    public static int sendRequest(String token, String method, String input, String addr, byte[] buffer, int ctype) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(addr).openConnection();
        if (method != null) con.setRequestMethod(method);

        // ctype 1 adds the v5 accept header and client id, and sends authorization only for a
        // non-empty token. ctype 2 always sends authorization. Any other ctype adds no headers.
        if (ctype == 1) {
            con.addRequestProperty("accept", "application/vnd.twitchtv.v5+json");
            con.addRequestProperty("client-id", "YOUR_TWITCH_CLIENT_ID");

            if (input != null) con.addRequestProperty("content-type","application/json");
            if (token != null && token.length() > 0) con.addRequestProperty("authorization", token);
        } else if (ctype == 2) {
            con.addRequestProperty("accept", "application/json");
            con.addRequestProperty("authorization", token);
            if (input != null) con.addRequestProperty("content-type", "application/json");
        }
        // Connect and read each give up after 2048 ms and throw.
        con.setConnectTimeout(2048);
        con.setReadTimeout(2048);
        con.setUseCaches(false);
        con.setDefaultUseCaches(false);

        if (input != null) con.setDoOutput(true);
        if (input != null) con.getOutputStream().write(input.getBytes());
        int httpCode = con.getResponseCode();
        int len = 0;
        // Reads until the buffer is full or the stream ends, so a body longer than buffer is cut
        // off at buffer.length bytes.
        if (httpCode == 200) {
            do {
                int bytes = con.getInputStream().read(buffer, len,
                        buffer.length - len);
                if (bytes <= 0) {
                    break;
                }
                len += bytes;

            } while (len != buffer.length);

        } else {
            //error reporting
            Logger.error("HTTP Req: got "+httpCode+ " on " + ctype);
            int errLen = con.getErrorStream().read(buffer);
            if (errLen > 0) {
                Logger.error(new String(buffer, 0, errLen));
            }
        }
        // 0 for any non-200 reply or an empty body; error bodies are only logged, never counted.
        return len;
    }

    public static JSONObject sendJsonRequest(String token, String method, String data, String addr, byte[] buffer, int ctype) throws Exception {
        JSONObject done = null;
        int len = sendRequest(token, method, data, addr, buffer, ctype);
        // A 0 length gives null instead of parsing. A body cut off at the buffer size fails to
        // parse and throws.
        if (len > 0) {
            done = new JSONObject(new String(buffer, 0, len));
        }
        return done;
    }
}
