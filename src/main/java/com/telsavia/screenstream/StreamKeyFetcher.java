/*
 * Runs on its own thread to check that an RTMP server answers, then fills streamInfo with what
 * streaming needs and reports back through handler. run() first splits an optional port from
 * serverAddress, connects and performs the RTMP handshake. Next, when a stored flag is set and
 * mode is at most 2, it refreshes a Streamlabs token. Then mode 0 reads the Twitch channel and
 * key, while mode 1 makes two YouTube requests, one for the broadcast and one for its bound
 * stream, to get the chat ID and key. context, handler, mode, serverAddress and streamInfo are all
 * dereferenced in run(), so they must be set before start().
 */
package com.telsavia.screenstream;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/* Responsible for checking RTMP server connectivity, and retrieving:
 * - for mode 0 - Twitch Stream Key
 * - for mode 1 - Youtube Stream Key and Live Chat ID
 * - for other modes - nothing
 */
class StreamKeyFetcher extends Thread
{
    Context context;
    Handler handler;
    /**
     * Chooses the fetch path in run(); values up to 2 also allow the Streamlabs step, while any
     * value other than 0 or 1 skips key fetching.
     */
    int mode;
    String serverAddress; // server:port or just server

    /**
     * Filled in place by the fetch methods and sent to the handler as m.obj on the final message;
     * on the YouTube path, username also carries the marker values set on API errors.
     */
    com.telsavia.streamcore.Logger.StreamSession streamInfo;

    // Shows a network error toast on the handler's thread
    final Runnable networkErrorAction = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(context, R.string.e_network, Toast.LENGTH_SHORT).show();
        }
    };

    // StreamKeyFetcher mode 0
    void fetchTwitchChannel(byte[] buf)
    {
        JSONObject root;
        com.telsavia.streamcore.Logger.ChannelInfo channelInfo = new com.telsavia.streamcore.Logger.ChannelInfo();
        try
        {
            // Any exception from the request, or a missing name, stream_key or _id field, lands in
            // the catch. Fields assigned before that point stay set, so username can be filled
            // while streamKey stays null.
            root = com.telsavia.streamcore.HttpClient.fetchJson(streamInfo.authorization, "https://api.twitch.tv/kraken/channel", buf, 1);
            streamInfo.username = root.getString("name");
            streamInfo.streamKey = root.getString("stream_key");
            channelInfo.id = root.getString("_id");
            channelInfo.status = root.optString("status");
            channelInfo.game = root.optString("game");
            streamInfo.details = channelInfo;
            // Save channel name for offline displays
            com.telsavia.streamcore.PrefsHelper.putStringPref(context, "uu890", streamInfo.username);
        }
        catch (Exception e1)
        {
            handler.post(networkErrorAction);
            com.telsavia.streamcore.Logger.logException(e1);
        }
    }

    /**
     * Parses the error body of a 403 YouTube reply and looks only at the first entry of
     * error.errors, returning quietly at any missing level. A reason equal to
     * liveStreamingNotEnabled or containing Exceeded stores one of two marker values in username,
     * which run() turns into message 26 or 27.
     */
    void handleYoutubeError(byte[] buf, int len) throws Exception
    {
        String responseString = new String(buf, 0, len);
        JSONObject respObj = new JSONObject(responseString);
        respObj = respObj.optJSONObject("error");
        if (respObj != null)
        {
            JSONArray array = respObj.optJSONArray("errors");
            if (array != null)
            {
                respObj = array.optJSONObject(0);
                if (respObj != null)
                {
                    com.telsavia.streamcore.Logger.error("Reason: " + respObj.optString("reason"));
                    if (respObj.optString("reason").equals("liveStreamingNotEnabled"))
                    {
                        streamInfo.username = "#z807a55d54d";
                    }
                    else if (respObj.optString("reason").contains("Exceeded"))
                    {
                        streamInfo.username = "#z807q9q";
                    }
                }
            }
        }
    }

    // StreamKeyFetcher mode 1
    void readYoutubeStreamKey(byte[] buf, int len) throws Exception
    {
        // An empty body leaves streamKey null, which run() reports as the missing-key result.
        if (len == 0)
        {
            return;
        }
        String responseString = new String(buf, 0, len);
        final JSONObject respObj = new JSONObject(responseString);

        // Each failed check returns with streamKey still null; a missing cdn or ingestionInfo
        // object throws instead, and queryYoutubeApi turns that into the network error toast.
        String respKind = respObj.getString("kind");
        if (!respKind.equals("youtube#liveStreamListResponse"))
        {
            com.telsavia.streamcore.Logger.error("got " + respKind + ", expecting liveStreamListResponse");
            return;
        }
        JSONArray items = respObj.getJSONArray("items");
        if (items.length() <= 0)
        {
            return;
        }
        JSONObject item = items.getJSONObject(0);
        respKind = item.getString("kind");
        if (!respKind.equals("youtube#liveStream"))
        {
            com.telsavia.streamcore.Logger.error("got " + respKind + ", expecting liveStream");
            return;
        }
        JSONObject cdn = item.getJSONObject("cdn");
        JSONObject ingestionInfo = cdn.getJSONObject("ingestionInfo");
        streamInfo.streamKey = ingestionInfo.getString("streamName");
    }

    // StreamKeyFetcher mode 1
    // Returns Live Stream ID needed to continue getting Youtube Stream Key
    String readBroadcastStreamId(byte[] buf, int len) throws Exception
    {
        if (len == 0)
        {
            return null;
        }
        String responseString = new String(buf, 0, len);
        final JSONObject respObj = new JSONObject(responseString);

        String respKind = respObj.getString("kind");
        if (!respKind.equals("youtube#liveBroadcastListResponse"))
        {
            com.telsavia.streamcore.Logger.error("got " + respKind + ", expecting liveBroadcastListResponse");
            return null;
        }
        JSONArray items = respObj.getJSONArray("items");
        if (items.length() <= 0)
        {
            return null;
        }
        JSONObject item = items.getJSONObject(0);
        respKind = item.getString("kind");
        if (!respKind.equals("youtube#liveBroadcast"))
        {
            com.telsavia.streamcore.Logger.error("got " + respKind + ", expecting liveBroadcast");
            return null;
        }

        // A broadcast without a snippet gets the same marker as liveStreamingNotEnabled, so run()
        // sends message 26 for it too.
        if (!item.has("snippet"))
        {
            streamInfo.username = "#z807a55d54d";
            return null;
        }
        JSONObject snippet = item.getJSONObject("snippet");

        com.telsavia.streamcore.Logger.BroadcastInfo broadcastInfo = new com.telsavia.streamcore.Logger.BroadcastInfo();
        broadcastInfo.id = item.optString("id");
        broadcastInfo.title = snippet.optString("title");
        broadcastInfo.scheduledStartTime = snippet.optString("scheduledStartTime");
        // for mode 1 the username field holds the liveChatId
        streamInfo.username = snippet.optString("liveChatId");
        streamInfo.details = broadcastInfo;

        // getJSONObject throws if contentDetails is absent; optString returns an empty string for
        // a missing boundStreamId, which the caller treats like null.
        JSONObject contentDetails = item.getJSONObject("contentDetails");
        return contentDetails.optString("boundStreamId");
    }

    /**
     * Makes the first request directly on HttpsURLConnection with 2048 ms connect and read
     * timeouts. Only a 200 reply leads on to the liveStreams request, and only a 403 reply has its
     * error body inspected. Both responses share buf, so the second one overwrites the first after
     * its stream ID has been extracted.
     */
    void queryYoutubeApi(byte[] buf)
    {
        // setting mine=true ensures we get own channel broadcasts
        String liveStreamsUrl = "https://www.googleapis.com/youtube/";
        liveStreamsUrl += "v3/liveBroadcasts?part=id,snippet,contentDetails&mine=true&broadcastType=persistent";

        int readLen, readTotal;
        HttpsURLConnection conn = null;
        try
        {
            URL url = new URL(liveStreamsUrl);
            conn = (HttpsURLConnection) url.openConnection();
            conn.addRequestProperty("Accept", "application/json");
            conn.addRequestProperty("Authorization", streamInfo.authorization);
            conn.setConnectTimeout(2048);
            conn.setReadTimeout(2048);

            final int resp = conn.getResponseCode();
            if (resp == HttpsURLConnection.HTTP_OK)
            {
                readTotal = 0;
                // Reads until the stream ends or buf is full; once readTotal reaches buf.length,
                // the next read asks for zero bytes and the loop breaks, so a longer response is
                // cut off at 16384 bytes when called from run().
                while (true)
                {
                    readLen = conn.getInputStream().read(buf, readTotal, buf.length - readTotal);
                    if (readTotal == buf.length || readLen <= 0)
                        break;
                    readTotal += readLen;
                }
                com.telsavia.streamcore.Logger.info("got yt api response, len=" + readTotal);

                // The second request is made only for a non-empty boundStreamId; otherwise
                // streamKey stays null and run() reports a marker or the missing-key result.
                String streamId = readBroadcastStreamId(buf, readTotal);
                if (streamId != null && streamId.length() > 0)
                {
                    String liveStreamSnippetUrl = "https://www.googleapis.com/youtube/";
                    liveStreamSnippetUrl += "v3/liveStreams?part=id,snippet,cdn,status&id=" + streamId;
                    readTotal = com.telsavia.streamcore.HttpClient.fetch(streamInfo.authorization, liveStreamSnippetUrl, buf, 2);
                    readYoutubeStreamKey(buf, readTotal);
                }
            }
            else
            {
                com.telsavia.streamcore.Logger.error("got yt api response code #1: " + resp);
                if (resp == HttpsURLConnection.HTTP_FORBIDDEN)
                {
                    // Only one read is made, so handleYoutubeError parses whatever that single
                    // read returned.
                    readLen = conn.getErrorStream().read(buf);
                    if (readLen > 0)
                    {
                        handleYoutubeError(buf, readLen);
                    }
                }
            }
            conn.disconnect();
        }
        catch (Exception e1)
        {
            // conn is null if the URL or openConnection failed; any exception, including JSON
            // errors from the parsers above, ends here with the network toast.
            if (conn != null)
                conn.disconnect();
            handler.post(networkErrorAction);
            com.telsavia.streamcore.Logger.error("Youtube API Request Error:");
            com.telsavia.streamcore.Logger.logException(e1);
        }
    }

    /**
     * Exchanges the saved refresh token for an access token, then checks that the access token
     * works by asking for one donation. streamInfo.streamlabsToken is set only when both steps
     * pass. Each failure logs its own code and returns false; exceptions propagate to run(), which
     * reports them as arg2 3 instead of 4.
     */
    boolean refreshStreamlabsToken(byte[] buf, String savedToken) throws Exception
    {
        // The saved token is Base64 text; its decoded bytes are XORed in place with a key from
        // Logger before being sent as the refresh token.
        byte[] savedTokenBytes = android.util.Base64.decode(savedToken, android.util.Base64.DEFAULT);
        com.telsavia.streamcore.Logger.xorBytes(savedTokenBytes, 0, savedTokenBytes.length, com.telsavia.streamcore.Logger.xorKeys[5]);
        String requestStr = "grant_type=refresh_token&client_id=" + LoginActivity.STREAMLABS_CLIENT_ID + "&client_secret=" + com.telsavia.streamcore.Logger.decodeKeyThree();
        requestStr += "&refresh_token=" + new String(savedTokenBytes) + "&redirect_uri=http://localhost:9999";
        String strUrl = "https://www.streamlabs.com/api/v1.0/token";

        // Refresh token
        JSONObject root = com.telsavia.streamcore.HttpClient.sendJsonRequest(null, "POST", requestStr, strUrl, buf, 0);
        if (root == null)
        {
            com.telsavia.streamcore.Logger.error("e_sl_001");
            return false;
        }
        // Save potentially new refresh token
        requestStr = root.optString("refresh_token");
        // An empty refresh_token leaves the stored token unchanged, so the next run reuses the old
        // one.
        if (requestStr.length() > 0)
        {
            LoginActivity.saveStreamlabsToken(context, requestStr);
        }

        // Check received access token
        requestStr = root.optString("access_token");
        if (requestStr.length() == 0)
        {
            com.telsavia.streamcore.Logger.error("e_sl_002");
            return false;
        }

        strUrl = "https://www.streamlabs.com/api/v1.0/donations?access_token=";
        strUrl += requestStr + "&limit=1";
        root = com.telsavia.streamcore.HttpClient.fetchJson(null, strUrl, buf, 0);
        // Donations data is unset of this account
        if (root == null || !root.has("data"))
        {
            com.telsavia.streamcore.Logger.error("e_sl_00X");
            return false;
        }
        streamInfo.streamlabsToken = requestStr;
        return true;
    }

    /**
     * The client sends version byte 3 plus a 1536-byte block, reads the server's 1537 bytes,
     * echoes the server block back, then requires the server's second block to equal its own block
     * exactly. A short read at either stage or a mismatch throws IOException with message "/",
     * which run() maps to arg2 1; a wrong version byte in the first reply is only logged.
     */
    void performRtmpHandshake(Socket socket) throws IOException
    {
        // Initiate RTMP handshake
        final byte[] clientVersion = new byte[1537];
        final byte[] serverVersion = new byte[1537];
        // The block starts with the current time in seconds, most significant byte first; for
        // example, 0x12345678 fills bytes 1 to 4 with 0x12, 0x34, 0x56 and 0x78.
        long cur_time = System.currentTimeMillis()/1000;
        clientVersion[0] = 3;
        clientVersion[1] = (byte) ((cur_time>>24) & 0xFF);
        clientVersion[2] = (byte) ((cur_time>>16) & 0xFF);
        clientVersion[3] = (byte) ((cur_time>>8) & 0xFF);
        clientVersion[4] = (byte) ((cur_time>>0) & 0xFF);
        // Four zero bytes after the timestamp
        clientVersion[6] = clientVersion[5] = 0;
        clientVersion[8] = clientVersion[7] = 0;

        // Fill the rest with a fixed pattern
        for (int i = 9; i < 1536; ++i)
        {
            // Index 300, for example, holds 300 % 255 = 45; index 1536 is not filled by this loop
            // and stays 0.
            clientVersion[i] = (byte) (i % 255);
        }

        socket.getOutputStream().write(clientVersion);
        socket.getOutputStream().flush();

        int readTotal = 0;
        int readLen;
        while (readTotal < serverVersion.length)
        {
            readLen = socket.getInputStream().read(serverVersion, readTotal, serverVersion.length - readTotal);
            if (readLen <= 0)
                break;
            readTotal += readLen;
        }
        if (readTotal != serverVersion.length)
        {
            throw new IOException("/"); // short handshake!
        }
        if (serverVersion[0] != clientVersion[0])
        {
            com.telsavia.streamcore.Logger.error("Warn: Bad rtmp type from server: " + serverVersion[0]);
        }
        // Send back echo-handshake
        socket.getOutputStream().write(serverVersion, 1, 1536);
        socket.getOutputStream().flush();

        // Receive "their handshake"
        serverVersion[0] = 3;
        readTotal = 1;
        while (readTotal < serverVersion.length)
        {
            readLen = socket.getInputStream().read(serverVersion, readTotal, serverVersion.length - readTotal);
            if (readLen <= 0)
                break;
            readTotal += readLen;
        }
        if (readTotal != serverVersion.length)
        {
            throw new IOException("/"); // short handshake!
        }
        if (!Arrays.equals(clientVersion, serverVersion))
        {
            com.telsavia.streamcore.Logger.error("handshake signature mismatch!");
            throw new IOException("/");
        }
        com.telsavia.streamcore.Logger.info("handshake OK");
    }

    public void run()
    {
        // Every outcome except the two YouTube marker cases is reported through this message 21;
        // arg1 stays 0 for success and becomes 1 with an arg2 code on failure.
        Message m = Message.obtain();
        m.what = 21;
        m.arg1 = 0;
        m.obj = null;

        // Parse optional port from server address
        int port = 1935;
        // A colon after the first character splits host from port; for example, "host:1940" gives
        // host "host" and port 1940, and a port that fails to parse leaves 0. Without such a
        // colon, the whole string is the host and the port stays 1935.
        final int colon = serverAddress.indexOf(':');
        if (colon > 0)
        {
            port = 0;
            try
            {
                port = Integer.parseInt(serverAddress.substring(colon+1));
            }
            catch (Exception ignored)
            {
            }
            serverAddress = serverAddress.substring(0, colon);
        }
        // Check network connectivity
        final Socket socket = new Socket();
        try
        {
            // 1024 ms connect timeout; the failure path below closes the socket too.
            socket.connect(new InetSocketAddress(serverAddress, port), 1024);
            performRtmpHandshake(socket);
            socket.close();
        }
        catch (IOException | IllegalArgumentException e1)
        {
            try
            {
                socket.close();
            }
            catch (IOException ignored)
            {
            }
            com.telsavia.streamcore.Logger.error("connectivityCheck failed: " + e1.toString());
            m.arg1 = 1; // error code
            // arg2 is 1 for a handshake failure (message "/") and 0 for any other IO error or a
            // port above 65535.
            m.arg2 = "/".equals(e1.getMessage()) ? 1 : 0;
            m.obj = serverAddress + ":" + port;
            handler.sendMessage(m);
            return;
        }

        // rbuf is the response buffer for every HTTP call below, so each response is capped at
        // 16384 bytes.
        byte[] rbuf = new byte[16384];
        String savedToken = com.telsavia.streamcore.PrefsHelper.getStringPref(context, "vl2118");
        // The Streamlabs refresh runs only for modes 0 to 2 and only when the flag is set; with no
        // saved token it asks for the Streamlabs login, and any failure there stops run() before
        // the key fetch.
        if (mode <= 2 && com.telsavia.streamcore.PrefsHelper.getBoolPref(context, "sldoen"))
        {
            try
            {
                if (savedToken.length() == 0 || !refreshStreamlabsToken(rbuf, savedToken))
                {
                    m.arg1 = 1; // error code
                    m.arg2 = 4; // "code" for refreshStreamlabsToken
                    handler.sendMessage(m);
                    return;
                }
            } catch (Exception e1)
            {
                handler.post(networkErrorAction);
                com.telsavia.streamcore.Logger.error("StreamLabs API Request Error:");
                com.telsavia.streamcore.Logger.logException(e1);
                m.arg1 = 1; // error code
                m.arg2 = 3;
                handler.sendMessage(m);
                return;
            }
        }

        // Mode 0 is Twitch, ask server for Stream Key
        if (mode == 0)
        {
            fetchTwitchChannel(rbuf);
        }
        // Mode 1 is Youtube API, query stream ID
        else if (mode == 1)
        {
            queryYoutubeApi(rbuf);
            // When streamKey is null, the two marker values in username send message 26 or 27
            // instead of m; any other username falls through to the missing-key result below.
            if (streamInfo.streamKey == null && streamInfo.username != null)
            {
                if (streamInfo.username.equals("#z807a55d54d"))
                {
                    handler.sendEmptyMessage(26); // user needs to enable live streaming on the channel
                    return;
                }
                else if (streamInfo.username.equals("#z807q9q"))
                {
                    handler.sendEmptyMessage(27);
                    return;
                }
            }
        }
        else
        {
            // Other modes fetch no key; username becomes empty rather than null, so the readiness
            // check depends only on a streamKey already present in streamInfo.
            streamInfo.username = "";
        }

        // Decide if we can begin video streaming
        if (streamInfo.username != null && streamInfo.streamKey != null)
        {
            com.telsavia.streamcore.Logger.info("s=" + mode + ", kl=" + streamInfo.streamKey.length());
            com.telsavia.streamcore.Logger.info("username=" + streamInfo.username + ", server=" + streamInfo.serverUrl);
        }
        else
        {
            m.arg1 = 1; // error code
            m.arg2 = 2;
        }

        m.obj = streamInfo;
        // Both the success result and the missing-key result are delivered 512 ms later, each with
        // streamInfo as obj.
        handler.sendMessageDelayed(m, 512);
    }
}
