/*
 * Streams live chat into an overlay: background threads read chat lines from an IRC socket or poll
 * a JSON chat API, write each message into a pooled ChatLine's CharBuffer and TextView, and hand
 * it on through readyLines while Handler messages report status, notifications and a stats line.
 * Callers set up the pools with initLineQueues, choose the service and tokens with startChat,
 * start the chat threads with startChatWorkers and set stats options with applyWorkerOptions.
 * ChatLines move between freeLines and readyLines: workers take from freeLines, the UI side takes
 * with pollReadyLine and returns views through recycleView. Volatile run flags end each worker
 * loop, and one shared emojiBuffer carries the viewer and follower stats text that workers send to
 * the handler.
 */
package com.telsavia.streamcore.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.SparseIntArray;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.telsavia.screenstream.R;
import com.telsavia.streamcore.HttpClient;
import com.telsavia.streamcore.Logger;
import com.telsavia.streamcore.PrefsHelper;

/**
 * Holds the pools, run flags and shared buffers used by all three worker threads; the workers are
 * inner, non-static classes, so they read and write these fields directly rather than through
 * copies.
 */
public class LiveChatManager {
    public Context context;
    /**
     * Every worker posts its messages here, using what codes 62, 63, 64, 65 and 67; for code 65
     * arg2 tells which kind of announcement obj carries.
     */
    public Handler handler;

    String channelName;

    /**
     * 1 selects the IRC reader with follower polling, 2 selects the polled chat API worker;
     * startChatWorkers and applyWorkerOptions do nothing for other values.
     */
    int chatMode;
    int hideDelay;
    /**
     * Length of the cache directory path that writeCacheDirPath put at the start of emoteBuffer;
     * each emote path is built after this prefix.
     */
    int emoteCacheLen;
    /**
     * Highest viewer count seen, read from the "max_viewers" preference in the constructor and
     * written back in stopThreads; the two stats workers raise it when they parse a larger count.
     */
    int maxViewers;
    /**
     * Volatile so that when startChat, stopThreads or resetYouTube clears a flag on the caller's
     * thread, the worker sees the change the next time its loop checks it.
     */
    volatile boolean youtubeRunning;
    volatile boolean chatRunning;
    volatile boolean followRunning;

    /**
     * Channel joined over IRC in mode 1, and the liveChatId query value in mode 2;
     * applyWorkerOptions does nothing while it is null or empty.
     */
    String chatTarget;
    /**
     * Donation polling is switched on only when this is non-empty and the caller allows donations.
     */
    String streamlabsToken;

    // stats line: emoji at [0..1], text from [2], second emoji kept at [30..31]
    char[] emojiBuffer;
    /**
     * Null turns emote images off; otherwise it holds the cache directory path and, for each
     * emote, the full file path built by writeShardedPath.
     */
    byte[] emoteBuffer;

    // objects
    Spannable.Factory spannableFactory;
    /**
     * A single StyleSpan instance, reused for the name range of every IRC line.
     */
    StyleSpan boldSpan;
    /**
     * A ChatLine moves from freeLines to readyLines once filled. It goes back when its view is
     * recycled, when readyLines is full, or when the message is not shown. When freeLines is
     * empty, incoming messages are dropped.
     */
    ArrayBlockingQueue<ChatLine> readyLines;
    ArrayBlockingQueue<ChatLine> freeLines;
    /**
     * Keys are hash codes of emote ids whose download is running; the map is handed to each
     * EmoteDownloader through pendingIds so the same id is not downloaded twice at once.
     */
    SparseIntArray pendingEmotes;

    // workers
    YouTubeChatWorker youtubeWorker;
    TwitchIrcWorker ircWorker;
    FollowWorker followWorker;


    /**
     * Fixed reply that the IRC worker writes as it stands whenever it reads a ping line, so no
     * reply buffer has to be built on each ping.
     */
    static final byte[] pongBytes = { 80, 79, 78, 71, 32, 58, 116, 109, 105, 46, 116, 119, 105, 116, 99, 104, 46, 116, 118, 10 };

    public LiveChatManager(Handler handler, Context context){
        this.youtubeRunning = false;
        this.chatRunning = false;
        this.followRunning = false;
        this.emoteBuffer = null;
        this.context = context;
        this.handler = handler;
        this.chatMode = 0;
        this.hideDelay = 0;
        // Restores the stored viewer high-water mark so it carries over from one instance to the
        // next.
        maxViewers = PrefsHelper.getIntPref(context, "max_viewers");
    }

    /**
     * Pairs a reusable text buffer with the view that shows it; the view's tag points back to the
     * ChatLine so recycleView can return it to the pool.
     */
    static class ChatLine {
        TextView view;
        CharBuffer text;

        public ChatLine(Context context, int fontSize) {
            // 1024 chars is the most any line can hold: the IRC path stops copying when the buffer
            // is full, and the API path caps the name at 30 and the message at 992, so 30 + 2 +
            // 992 = 1024 fits exactly.
            text = CharBuffer.allocate(1024);
            view = new TextView(context);
            view.setTextSize(fontSize);
            view.setTag(R.id.live_chat_view, this);
        }
    }

    /**
     * Scans backward from readLen, testing each end position for the five bytes space, ':', '>',
     * CR, LF, so the sequence is found anywhere within the first readLen bytes, not only at the
     * end. The readLen > 4 bound keeps readLen-5 at index 0 or above.
     */
    static boolean isLoginReplyEnd(byte[] readBuffer, int readLen){
        while (readLen > 4) {
            if (     readBuffer[readLen-1] == '\n'
                    && readBuffer[readLen-2] == '\r'
                    && readBuffer[readLen-3] == '>'
                    && readBuffer[readLen-4] == ':'
                    && readBuffer[readLen-5] == ' ') {
                return true;
            }
            readLen--;
        }
        return false;
    }

    /**
     * Uses the same backward scan as isLoginReplyEnd, but for the 17-byte end marker of the NAMES
     * reply; readLen > 16 keeps index readLen-17 within the buffer. Only one read's bytes are
     * checked.
     */
    static boolean isNamesListEnd(byte[] readBuffer, int readLen){
        while (readLen > 16) {
            if (     readBuffer[readLen-1] == '\n'
                    && readBuffer[readLen-2] == '\r'
                    && readBuffer[readLen-3] == 't'
                    && readBuffer[readLen-4] == 's'
                    && readBuffer[readLen-5] == 'i'
                    && readBuffer[readLen-6] == 'l'
                    && readBuffer[readLen-7] == ' '
                    && readBuffer[readLen-8] == 'S'
                    && readBuffer[readLen-9] == 'E'
                    && readBuffer[readLen-10] ==  'M'
                    && readBuffer[readLen-11] ==  'A'
                    && readBuffer[readLen-12] ==  'N'
                    && readBuffer[readLen-13] ==  '/'
                    && readBuffer[readLen-14] ==  ' '
                    && readBuffer[readLen-15] ==  'f'
                    && readBuffer[readLen-16] ==  'o'
                    && readBuffer[readLen-17] ==  ' '
                    ) {
                return true;
            }
            readLen--;
        }
        return false;
    }

    /**
     * Reads the digits right to left, multiplying each by a growing power of ten; for example
     * "345" at offset 2 with length 3 gives 5*1 + 4*10 + 3*100 = 345.
     */
    static int parseDigits(char[] buffer, int offset, int length) {
        int acc = 0;
        int mul = 1;
        for(int i = (offset + length) - 1; i >= offset; i--){
            acc += (buffer[i] - '0') * mul;
            mul *= 10;
        }
        return acc;
    }


    // copy the value after one of three JSON keys (up to ',') into buffer, or a '-' placeholder
    static int extractJsonField(final char[] buffer, final byte[] sourceBuffer, int bufferOffset, final int length, final int tagIndex) {
        // Once a key and its colon match, parsing turns on; the skip puts sourceOffset on the
        // colon, and the loop increment moves it to the first value byte.
        boolean parsing = false;
        final int maxCopyLen = 10; // max number of characters copied
        final int maxOffset  = bufferOffset + maxCopyLen;
        final int initOffset = bufferOffset;
        for(int sourceOffset = 0; sourceOffset < length; sourceOffset++) {
            if (parsing) {
                if (sourceBuffer[sourceOffset] == ',') {
                    return (bufferOffset - initOffset);
                } else if (bufferOffset == maxOffset) {
                    buffer[initOffset] = '9';
                    buffer[initOffset+1] = '0';
                    buffer[initOffset+2] = '0';
                    buffer[initOffset+3] = '1';
                    return 4;
                } else {
                    buffer[bufferOffset++] = (char) sourceBuffer[sourceOffset];
                }
            } else if (tagIndex == 0
                    && sourceBuffer[sourceOffset] == 'v' && sourceBuffer[sourceOffset+2] == 'e' && sourceBuffer[sourceOffset+4] == 'e'
                    && sourceBuffer[sourceOffset+5] == 'r' && sourceBuffer[sourceOffset+6] == 's'
                    && sourceBuffer[sourceOffset+7] == '"' && sourceBuffer[sourceOffset+8] == ':') {
                parsing = true;
                sourceOffset += 8;
            } else if (tagIndex == 1
                    && sourceBuffer[sourceOffset] == '_' && sourceBuffer[sourceOffset+2] == 'o' && sourceBuffer[sourceOffset+4] == 'a'
                    && sourceBuffer[sourceOffset+5] == 'l' && sourceBuffer[sourceOffset+6] == '"'
                    && sourceBuffer[sourceOffset+7] == ':') {
                parsing = true;
                sourceOffset += 7;
            } else if (tagIndex == 2
                    && sourceBuffer[sourceOffset] == 't' && sourceBuffer[sourceOffset+2] == 't' && sourceBuffer[sourceOffset+5] == 'R'
                    && sourceBuffer[sourceOffset+8] == 'u' && sourceBuffer[sourceOffset+10] == 't' && sourceBuffer[sourceOffset+12] == '"'
                    && sourceBuffer[sourceOffset+13] == ':') {
                parsing = true;
                sourceOffset += 13;
            }
        }
        // invalid if tag was not found
        buffer[initOffset] = '-';
        return 1;
    }

    static void noteViewerCount(int viewerCount) {
    }

    /**
     * Both queues hold up to twice maxLines. This has to run before startChatWorkers,
     * pollReadyLine and recycleView, which use the queues without a null check.
     */
    void initLineQueues(int maxLines) {
        readyLines = new ArrayBlockingQueue<>(maxLines * 2);
        freeLines = new ArrayBlockingQueue<>(maxLines * 2);
    }

    /**
     * Clears all three run flags so old workers end their loops. A YouTube worker is started here
     * only when none is alive; an alive one is kept running. Twitch workers are started later in
     * startChatWorkers.
     */
    void startChat(int serviceType, String channel, String youtubeToken, String streamlabsToken, String channelName) {
        chatMode = serviceType;
        this.chatTarget= channel;
        this.streamlabsToken = streamlabsToken;
        this.channelName = channelName;

        Logger.info("lc: s=" + serviceType + ",ch=" + channel);
        // request all workers to stop
        chatRunning = false;
        youtubeRunning = false;
        followRunning = false;
        // Only mode 2 starts a thread here. The new worker starts with an empty page token and all
        // options false, so it fetches nothing from chat until startChatWorkers sets chatActive
        // and applyWorkerOptions sets its stats flags.
        if (serviceType == 2
                && (youtubeWorker == null || !youtubeWorker.isAlive())) {
            youtubeRunning = true;
            youtubeWorker = new YouTubeChatWorker();
            youtubeWorker.authToken = youtubeToken;
            youtubeWorker.nextPageToken = "";
            youtubeWorker.showViewers = false;
            youtubeWorker.chatActive = false;
            youtubeWorker.fetchSubs = false;
            youtubeWorker.showSubCount = false;
            youtubeWorker.start();
        } else if (serviceType == 2) {
            // A worker that is still alive keeps its thread and its old authToken, because the
            // youtubeToken passed in is not given to it; raising the flag again lets its loop
            // continue, since the loop only tests the flag at the top of each pass.
            youtubeRunning = true;
        }
    }

    void startChatWorkers() {
        // The pool is filled only when it is completely empty, with ChatLines at font size 14 up
        // to the remaining capacity; a pool that still holds some lines is not topped up.
        if (freeLines.isEmpty()) {
            while (freeLines.remainingCapacity() > 0) {
                freeLines.add(new ChatLine(context, 14));
            }
        }
        if (chatMode == 1) {
            if (PrefsHelper.getBoolPref(context, "lc_tw_emotes")) {
                emoteBuffer = new byte[512];
                // A returned length of 0 means no cache directory path was written, so emotes are
                // switched off for this session.
                emoteCacheLen = EmoteDownloader.writeCacheDirPath(context, emoteBuffer);
                if (emoteCacheLen == 0) {
                    emoteBuffer = null;
                }

                // Cleared on each start so keys left from earlier downloads cannot keep an emote
                // from being fetched again.
                if (pendingEmotes == null) {
                    pendingEmotes = new SparseIntArray(8);
                } else {
                    pendingEmotes.clear();
                }
            } else {
                emoteBuffer = null;
            }
            // Created once and kept across restarts; parseIrcLine uses both for every line it
            // shows.
            if (spannableFactory == null) {
                spannableFactory = Spannable.Factory.getInstance();
                boldSpan = new StyleSpan(Typeface.BOLD);
            }
        }
        // A new IRC thread is started only when none is alive; otherwise raising chatRunning lets
        // the running thread carry on with its loop.
        if (chatMode == 1 && (ircWorker == null || !ircWorker.isAlive())) {
            Logger.info("loading Twitch chat");
            chatRunning = true;
            ircWorker = new TwitchIrcWorker();
            ircWorker.start();
        } else if (chatMode == 1) {
            chatRunning = true;
        } else if (chatMode == 2 && youtubeWorker != null && youtubeWorker.isAlive()) {
            youtubeWorker.chatActive = true;
            handler.sendEmptyMessage(62);
        }
    }

    /**
     * Parameters map to different worker flags by mode. In mode 1, countFollowers, followerLine
     * and lastSub become showFollowerCount, showFollowLine and showStreamInfo. In mode 2 they
     * become showSubCount, showViewers and fetchSubs. In both modes donations also need a
     * non-empty streamlabsToken.
     */
    void applyWorkerOptions(boolean countFollowers, boolean followerLine, boolean canShowDonation, boolean lastSub) {
        if (chatTarget != null && chatTarget.length() != 0 && channelName != null && channelName.length() != 0) {
            // Built once. Character.toChars returns a surrogate pair for each supplementary code
            // point, so each emoji takes two chars. The second pair sits at 30..31 as a source
            // that workers copy after a newline when building the stats line.
            if (emojiBuffer == null) {
                char[] intermediate = Character.toChars(0x1f464);
                emojiBuffer = new char[32];
                emojiBuffer[0] = intermediate[0];
                emojiBuffer[1] = intermediate[1];
                intermediate = Character.toChars(0x1f463);
                emojiBuffer[30] = intermediate[0];
                emojiBuffer[31] = intermediate[1];
            }
            if (chatMode == 1) {
                // The flag is raised before the thread starts, so the run loop sees true on its
                // first check; the options below are written after start, and the worker reads
                // them again on every pass.
                followRunning = true;
                if (followWorker == null || !followWorker.isAlive()) {
                    followWorker = new FollowWorker();
                    followWorker.start();
                }
                followWorker.showFollowerCount = countFollowers;
                followWorker.showFollowLine = followerLine;
                followWorker.showStreamInfo = lastSub;
                followWorker.fetchDonationsOn = canShowDonation && streamlabsToken != null && streamlabsToken.length() > 0;
            } else if (chatMode == 2 && youtubeWorker != null && youtubeWorker.isAlive()) {
                youtubeWorker.showSubCount = countFollowers;
                youtubeWorker.showViewers = followerLine;
                youtubeWorker.fetchSubs = lastSub;
                youtubeWorker.fetchDonationsFlag = canShowDonation && streamlabsToken != null && streamlabsToken.length() > 0;
            }
        }
    }

    /**
     * Stops the IRC and follower threads, not the API chat worker, which resetYouTube ends. The
     * interrupt wakes FollowWorker from its sleep, which ends its loop; the IRC loop ends on its
     * next chatRunning check.
     */
    void stopThreads() {
        hideDelay = 0;
        chatRunning = false;
        followRunning = false;

        PrefsHelper.putIntPref(context, "max_viewers", maxViewers);
        try {
            if(ircWorker != null) ircWorker.interrupt();
        } catch (Exception e) { Logger.error(e.getLocalizedMessage()); }
        try {
            if(followWorker != null) followWorker.interrupt();
        } catch (Exception e) { Logger.error(e.getLocalizedMessage()); }
    }

    /**
     * Stops the API chat worker, then moves every ready line back to the pool. The freeLines null
     * test skips the move when initLineQueues was never called, and the poll returning null ends
     * the loop once readyLines is empty.
     */
    void resetYouTube() {
        youtubeRunning = false;
        if (youtubeWorker != null) {
            youtubeWorker.interrupt();
            youtubeWorker = null;
        }
        while (freeLines != null) {
            ChatLine ptr = readyLines.poll();
            if (ptr == null)
                break;
            freeLines.offer(ptr);
        }
    }

    /**
     * Empties both queues after stopping, so the next startChatWorkers finds freeLines empty and
     * builds a fresh set of ChatLines.
     */
    void shutdown() {
        stopThreads();
        resetYouTube();

        if (freeLines != null) {
            freeLines.clear();
            readyLines.clear();
        }
    }

    /**
     * Does not block; returns null when no line is waiting.
     */
    public ChatLine pollReadyLine() {
        return readyLines.poll();
    }

    /**
     * The view has to be one created by a ChatLine, since the tag is cast back to ChatLine; if
     * freeLines is already full the offer fails and the line is dropped.
     */
    public void recycleView(TextView view) {
        ChatLine line = (ChatLine) view.getTag(R.id.live_chat_view);
        freeLines.offer(line);
    }

    // parses one IRC line from msgOffset up to lineEnd (the last byte before "\r\n")
    void parseIrcLine(final byte[] msgBuffer, int msgOffset, int lineEnd) {
        // -1 is opaque white as an ARGB int, which the name keeps when no color tag is present.
        int colorVal = -1;
        int nameLen = 0;
        int bitsStart = 0;
        int bitsEnd = 0;
        int emotePos = 0;
        int emoteEnd = 0;
        int loginStart = 0;
        int i = msgOffset;

        // Tags are read only when the line starts with '@' and has more than 13 bytes, enough for
        // the color check's lookahead.
        if (msgBuffer[i] == '@' && lineEnd - i > 13) {
            // tags: @key=value;key=value;... up to the first space
            for (; i < lineEnd; i++) {
                if (msgBuffer[i] == ' ') {
                    i++;
                    break;
                }
                // The first ';' after the login value ends it, which sets nameLen to its length.
                if (loginStart > 0 && nameLen == 0 && msgBuffer[i] == ';') { // login end
                    nameLen = i - loginStart;
                }
                // Matches the key "login=" by some of its letters and only when the value is not
                // empty.
                if (i + 6 < lineEnd && msgBuffer[i] == 'l' && msgBuffer[i + 2] == 'g' && msgBuffer[i + 4] == 'n' && msgBuffer[i + 5] == '=' && msgBuffer[i + 6] != ';') { // login=
                    loginStart = i + 6;
                }
                // Matches the key "emotes=" and records where its value starts; the next ';' sets
                // emoteEnd.
                if (i + 7 < lineEnd && msgBuffer[i] == 'e' && msgBuffer[i + 1] == 'm' && msgBuffer[i + 2] == 'o' && msgBuffer[i + 5] == 's' && msgBuffer[i + 6] == '=' && msgBuffer[i + 7] != ';') { // emotes=
                    emotePos = i + 7;
                }
                if (emotePos > 0 && emoteEnd == 0 && msgBuffer[i] == ';') { // emote end
                    emoteEnd = i;
                }
                // Matches the key "bits=" with a non-empty value; the ';' after it sets bitsEnd.
                if (i + 5 < lineEnd && msgBuffer[i] == 'b' && msgBuffer[i + 1] == 'i' && msgBuffer[i + 2] == 't' && msgBuffer[i + 4] == '=' && msgBuffer[i + 5] != ';') { // bits=
                    bitsStart = i + 5;
                }
                if (bitsStart > 0 && bitsEnd == 0 && msgBuffer[i] == ';') {
                    bitsEnd = i;
                }
                // Needs exactly "#RRGGBB" followed by ';' at i+13.
                if (i + 13 < lineEnd && msgBuffer[i] == 'c' && msgBuffer[i + 1] == 'o' && msgBuffer[i + 2] == 'l' && msgBuffer[i + 4] == 'r' && msgBuffer[i + 6] == '#' && msgBuffer[i + 13] == ';') { // color=#RRGGBB
                    for (int j = 7; j < 13; j++) {
                        byte v = msgBuffer[i + j];
                        int digit = 0;
                        // Digits and upper-case hex letters are mapped to 0..15. Since colorVal
                        // starts at -1, six 4-bit shifts leave 0xFF in the top byte; for "#1E90FF"
                        // the result is 0xFF1E90FF.
                        if (v <= '9') {
                            digit = v - '0';
                        } else if (v <= 'F') {
                            digit = v - 'A' + 10;
                        }
                        colorVal = (colorVal << 4) | (digit & 0xf);
                    }
                    colorVal = 0xff000000 | colorVal;
                }
            }
        }
        // After the tags, i must sit on the ':' that starts the prefix; any other line, including
        // one that ran out of bytes, is ignored.
        if (i >= lineEnd || msgBuffer[i] != ':') {
            return;
        }
        // pos walks the prefix whichever way the name is found; nameStart moves to the login value
        // only when the login tag gave a length.
        int nameStart = i + 1;
        int pos = nameStart;
        if (nameLen > 0) {
            // the name comes from the login tag
            nameStart = loginStart;
        }
        // skip the prefix; without a login tag the name ends at '!'
        for (; pos < lineEnd; pos++) {
            if (msgBuffer[pos] == ' ') {
                pos++;
                break;
            }
            // Without a login tag the name is the nick before '!' in nick!user@host.
            if (nameLen <= 0 && msgBuffer[pos] == '!') {
                nameLen = pos - nameStart;
            }
        }
        // 1 is PRIVMSG, 2 USERNOTICE, 3 NOTICE, 4 CLEARCHAT, each matched by some of its letters;
        // pos jumps past the matched word and stops after the space that ends the command.
        int msgType = 0;
        for (; pos < lineEnd; pos++) {
            if (msgBuffer[pos] == ' ') {
                pos++;
                break;
            }
            if (pos + 6 < lineEnd && msgBuffer[pos] == 'P' && msgBuffer[pos+1] == 'R' && msgBuffer[pos+2] == 'I' && msgBuffer[pos+4] == 'M' && msgBuffer[pos+6] == 'G') {
                msgType = 1;
                pos += 6;
            } else if (pos + 9 < lineEnd && msgBuffer[pos] == 'U' && msgBuffer[pos+1] == 'S' && msgBuffer[pos+2] == 'E' && msgBuffer[pos+4] == 'N' && msgBuffer[pos+6] == 'T' && msgBuffer[pos+8] == 'C' && msgBuffer[pos+9] == 'E') {
                msgType = 2;
                pos += 9;
            } else if (pos + 5 < lineEnd && msgBuffer[pos] == 'N' && msgBuffer[pos+1] == 'O' && msgBuffer[pos+2] == 'T' && msgBuffer[pos+4] == 'C' && msgBuffer[pos+5] == 'E') {
                msgType = 3;
                pos += 5;
            } else if (pos + 8 < lineEnd && msgBuffer[pos] == 'C' && msgBuffer[pos+1] == 'L' && msgBuffer[pos+4] == 'R' && msgBuffer[pos+5] == 'C' && msgBuffer[pos+6] == 'H' && msgBuffer[pos+7] == 'A' && msgBuffer[pos+8] == 'T') {
                msgType = 4;
                pos += 8;
            }
        }
        // Only lines with a '#channel' argument are handled; the channel itself is skipped up to
        // its trailing space.
        if (msgType == 0 || msgBuffer[pos] != '#') {
            return;
        }
        // skip the channel name
        for (; pos < lineEnd; pos++) {
            if (msgBuffer[pos] == ' ') {
                pos++;
                break;
            }
        }
        // With no free line the message is dropped and nothing is sent.
        ChatLine line = freeLines.poll();
        if (line == null)
            return;
        ((Buffer) line.text).clear();
        // pos = 0 marks a line that is not shown
        switch (msgType) {
            case 1: {
                // A chat message needs its ':' trailing text; text starting with byte 1 and 'A' is
                // an action line and is not shown.
                if (pos <= lineEnd && msgBuffer[pos] == ':') {
                    if (msgBuffer[pos+1] == 1 && msgBuffer[pos+2] == 'A') {
                        // CTCP ACTION
                        pos = 0;
                        break;
                    }
                    // copy username
                    while (line.text.position() < 32 && line.text.position() < nameLen) {
                        line.text.put((char) msgBuffer[nameStart]);
                        nameStart++;
                    }
                    nameLen = line.text.position();
                    line.text.put(' ');
                    pos++;
                    break;
                }
                pos = 0;
                break;
            }
            // The 6-char "*SUB* " prefix comes first, so nameLen is raised by 6 to make the copy
            // stop at the end of the name; a 5-char name gives nameLen 11 and fills positions
            // 6..10.
            case 2: {
                line.text.put('*');
                line.text.put('S');
                line.text.put('U');
                line.text.put('B');
                line.text.put('*');
                line.text.put(' ');
                nameLen += 6;
                // copy username
                while (line.text.position() < 64 && line.text.position() < nameLen) {
                    line.text.put((char) msgBuffer[nameStart]);
                    nameStart++;
                }
                nameLen = line.text.position();
                line.text.put(' ');
                pos++;
                break;
            }
            // nameLen 7 makes the bold and color spans cover "NOTICE " including its space.
            case 3: {
                if (pos <= lineEnd && msgBuffer[pos] == ':') {
                    line.text.put('N');
                    line.text.put('O');
                    line.text.put('T');
                    line.text.put('I');
                    line.text.put('C');
                    line.text.put('E');
                    line.text.put(' ');
                    pos++;
                    nameLen = 7;
                    break;
                }
                pos = 0;
                break;
            }
            // No line is shown. Message 63 with arg2 8 carries the text after ':' (bytes pos+1
            // through lineEnd inclusive), or null when there is no such text.
            case 4: {
                Message clearSet = Message.obtain();
                clearSet.arg2 = 8;
                clearSet.what = 63;
                if (pos <= lineEnd && msgBuffer[pos] == ':') {
                    clearSet.obj = new String(msgBuffer, pos+1, lineEnd - pos);
                } else {
                    clearSet.obj = null;
                }
                handler.sendMessage(clearSet);
                pos = 0;
                break;
            }
            default:
                break;
        }
        // Lines marked hidden go back to the pool right away.
        if (pos == 0) {
            freeLines.offer(line);
            return;
        }

        // lineEnd is inclusive, so the message text runs for lineEnd - pos + 1 bytes; the bytes
        // are decoded as UTF-8 so multibyte characters become single chars.
        CharBuffer bb = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(msgBuffer, pos, lineEnd - pos + 1));

        int textStart = line.text.position();
        // A CharBuffer's length() is its remaining space, so copying stops once the 1024-char
        // buffer is full and the rest is cut off.
        while (bb.hasRemaining() && line.text.length() > 0) {
            line.text.put(bb.get());
        }
        ((Buffer) line.text).limit(line.text.position());
        ((Buffer) line.text).rewind();

        Spannable text = spannableFactory.newSpannable(line.text);
        text.setSpan(boldSpan, 0, nameLen, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        text.setSpan(new ForegroundColorSpan(colorVal), 0, nameLen, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // Emote ranges are counted from the start of the message text, so textStart, the length of
        // the name part, is passed as the base.
        if (emoteBuffer != null && emotePos > 0 && emoteEnd > emotePos) {
            applyEmotes(text, msgBuffer, textStart, emotePos, emoteEnd);
        }
        line.view.setText(text, TextView.BufferType.SPANNABLE);
        line.view.setTextColor(-1);
        // When readyLines is full the line goes back to the pool and is not shown, but the
        // notifications below are still sent from its text.
        if (!readyLines.offer(line)) {
            freeLines.offer(line);
        }
        // The subscription note carries "name:message": the name starts at index 6, after "*SUB*
        // ", and has nameLen - 6 chars. The return skips the bits check for these lines.
        if (msgType == 2 && PrefsHelper.getBoolPref(context, "twsben")) {
            char[] subText = line.text.array();
            Message twitchNote = Message.obtain();
            twitchNote.what = 65;
            twitchNote.arg1 = 1;
            twitchNote.obj = new String(subText, 6, nameLen - 6) + ":"
                    + new String(subText, textStart, line.text.limit() - textStart);
            twitchNote.arg2 = 3;
            handler.sendMessage(twitchNote);
            return;
        }
        // Bits are parsed as decimal digits and announced only when strictly above the minimum, so
        // bits=100 with a minimum of 100 is not announced; the note carries name, text and the raw
        // bits value.
        if (bitsStart > 0 && bitsEnd > bitsStart && PrefsHelper.getBoolPref(context, "twbitsen")) {
            int minBits = PrefsHelper.getMinBits(context);
            int bitCount = 0;
            for (int p = bitsStart; p < bitsEnd; p++) {
                bitCount = (bitCount * 10) + (msgBuffer[p] - '0');
            }
            if (bitCount > minBits) {
                char[] subText = line.text.array();
                Message twitchNote = Message.obtain();
                twitchNote.what = 65;
                twitchNote.arg1 = 1;
                twitchNote.obj = new String(subText, 0, nameLen) + ":"
                        + new String(subText, textStart, line.text.limit() - textStart) + ":"
                        + new String(msgBuffer, bitsStart, bitsEnd - bitsStart);
                twitchNote.arg2 = 4;
                handler.sendMessage(twitchNote);
            }
        }
    }

    // emotes tag format: id:start-end,start-end/id:start-end
    void applyEmotes(final Spannable text, final byte[] msgBuffer, final int textStart, int emotePos, int emoteEnd) {
        while (true) {
            int idEnd;
            for (idEnd = emotePos; idEnd < emoteEnd && msgBuffer[idEnd] != ':'; idEnd++) { }
            if (emotePos == idEnd) {
                return;
            }
            int p = idEnd + 1;
            while (true) {
                // Digits up to '-' give the start; digits up to ',' (another range for the same
                // id), '/' (next id) or the end give the end.
                int rangeStart = 0;
                while (p < emoteEnd) {
                    int ch = msgBuffer[p++];
                    if (ch == '-') {
                        break;
                    }
                    rangeStart = rangeStart * 10 + (ch - '0');
                }
                int rangeEnd = 0;
                boolean moreRanges = false;
                while (p < emoteEnd) {
                    int ch = msgBuffer[p++];
                    if (ch == ',') {
                        moreRanges = true;
                        break;
                    }
                    if (ch == '/') {
                        break;
                    }
                    rangeEnd = rangeEnd * 10 + (ch - '0');
                }

                // Writes this id's cache path after the directory prefix in emoteBuffer and
                // returns the full path length.
                int pathLen = EmoteDownloader.writeShardedPath(emoteBuffer, msgBuffer, emoteCacheLen, emotePos, idEnd);
                File emote = new File(new String(emoteBuffer, 0, pathLen));
                // An emote that is not cached yet starts a download and is left as plain text in
                // this line.
                if (!emote.isFile()) {
                    // not cached yet: download in the background, once per emote id
                    EmoteDownloader downloader = new EmoteDownloader();
                    downloader.filePath = emote.getAbsolutePath();
                    downloader.emoteId = new String(msgBuffer, emotePos, idEnd - emotePos);
                    // The key is the id's hash, as ids need not be numeric. The pendingEmotes map
                    // keeps the same id from being downloaded twice while one download is running.
                    downloader.key = downloader.emoteId.hashCode();
                    if (pendingEmotes.indexOfKey(downloader.key) < 0) {
                        downloader.pendingIds = pendingEmotes;
                        pendingEmotes.put(downloader.key, 0);
                        downloader.start();
                    }
                } else {
                    Bitmap bm;
                    try {
                        // submit().get() blocks the calling thread until the bitmap is decoded, so
                        // each cached emote is loaded on the IRC worker thread while it parses the
                        // line.
                        bm = Glide.with(context)
                                .asBitmap()
                                .load(emote)
                                .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                                .get();
                    } catch (Exception e) {
                        Logger.error("Error loading emote: "+e.getMessage());
                        // A file that fails to decode is deleted, so the next message using this
                        // emote downloads it again.
                        emote.delete();
                        bm = null;
                    }

                    // Tag ranges are inclusive, so the span ends at rangeEnd + 1; with textStart
                    // 12 and range 0-4 the image covers chars 12 to 17 (end exclusive), but only
                    // if that fits inside the text.
                    if (bm != null && rangeStart >= 0 && rangeStart <= rangeEnd
                            && textStart + rangeEnd + 1 <= text.length()) {
                        text.setSpan(new ImageSpan(context, bm),
                                textStart + rangeStart,
                                rangeEnd + textStart + 1,
                                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                }
                if (!moreRanges) {
                    break;
                }
            }
            // p is already past the '/' that ended the last range, so it marks where the next id
            // begins.
            emotePos = p;
        }
    }

    /**
     * Used when a response filled the buffer, so JSON could not be parsed. Matches
     * `"nextPageToken": "` by some of its letters, with one byte between the colon and the opening
     * quote, and returns the chars up to the next quote. Returns null when no closing quote or no
     * key is found. The length - 64 bound keeps the i + 16 lookahead inside the data.
     */
    String extractNextPageToken(byte[] buffer, int length) {
        for (int i = 0; i < length - 64; i++) {
            if (buffer[i] == 'n' && buffer[i + 2] == 'x' && buffer[i + 4] == 'P' && buffer[i + 6] == 'g' && buffer[i + 8] == 'T'
                    && buffer[i + 9] == 'o' && buffer[i + 10] == 'k' && buffer[i + 12] == 'n' && buffer[i + 14] == ':' && buffer[i + 16] == '\"') {
                int start = i + 17;
                i = start;
                while (i < length) {
                    if (buffer[i] == '\"') {
                        return new String(buffer, start, i - start);
                    }
                    i++;
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Posts 63 with arg2 set to newState, delivered 8 ms later.
     */
    void postDelayedStatus(int newState) {
        Message status = Message.obtain();
        status.what = 63;
        status.arg2 = newState;
        handler.sendMessageDelayed(status, 8);
    }

    /**
     * Reads donations newest first, three per page, announcing each one newer than
     * timeOfLastDonation until it reaches one already seen. Older pages are requested with
     * "before" set to the last donation_id, until a page is empty. Returns the newest created_at
     * announced; on any error the input value is returned unchanged.
     */
    long fetchDonations(long timeOfLastDonation, byte[] buffer) {
        String baseUrl = "https://www.streamlabs.com/api/v1.0/donations?access_token=" + streamlabsToken + "&currency=USD&limit=3";
        try {
            long newestDonation = timeOfLastDonation + 1;
            JSONObject donations = HttpClient.fetchJson(null, baseUrl, buffer, 0);
            do {
                JSONArray lst = donations.getJSONArray("data");
                for(int i = 0; i < lst.length(); i++) {
                    JSONObject d = lst.getJSONObject(i);
                    long createdAt = Long.parseLong(d.getString("created_at"));
                    // On the first call the newest donation's timestamp becomes the baseline, so
                    // donations made before start-up are not announced.
                    if (timeOfLastDonation == 1) {
                        // 1 is reserved as first startup flag
                        return createdAt;
                    } else if (createdAt <= timeOfLastDonation) {
                        return newestDonation;
                    }
                    // only amounts with a decimal point are announced, as whole dollars
                    String amt = d.optString("amount");
                    int x = amt.indexOf('.');
                    // "5.00" is announced as "$5"; amounts without a '.' after at least one digit
                    // are not announced, but they still advance newestDonation.
                    if (x > 0) {
                        Message twitchNote = Message.obtain();
                        twitchNote.what = 65;
                        twitchNote.arg1 = 1;
                        twitchNote.obj = d.optString("name") + ":"
                                + d.optString("message") + ":$"
                                + amt.substring(0, x);
                        twitchNote.arg2 = 2;
                        handler.sendMessage(twitchNote);
                    }
                    if (createdAt > newestDonation) {
                        newestDonation = createdAt;
                    }
                }
                if (lst.length() > 0) {
                    donations = HttpClient.fetchJson(null, baseUrl
                            + "&before=" + lst.getJSONObject(lst.length()-1).getString("donation_id"), buffer, 0);
                } else {
                    donations = null;
                }
            } while (donations != null);
            return newestDonation;
        } catch (Exception e){
            Logger.error("slDonationsLoop error:");
            Logger.error(e.toString());
            return timeOfLastDonation;
        }
    }

    /**
     * Each pass fetches a chat page when chatActive and hasChatData are both true, then sleeps
     * about 10 s. statsCount is set to 2 after each stats pass, so two passes that only sleep
     * follow each stats pass and stats run on every third pass. During a stats pass statsCount is
     * also the write index into emojiBuffer.
     */
    class YouTubeChatWorker extends Thread {
        String authToken;
        String nextPageToken;
        String chatUrl;
        String subsUrl;
        String statsUrl;
        byte[] responseBuffer;

        /**
         * Set once live_stats gives a first char above '0', and never cleared, so chat polling
         * waits until the stream reports viewers.
         */
        boolean hasChatData;
        boolean chatActive;
        boolean showViewers;
        boolean fetchSubs;
        boolean fetchDonationsFlag;
        boolean showSubCount;

        @Override
        public void run() {
            boolean chatError = false;
            int chatFailCount = 0;
            int statsCount = 0;
            // Starts so high that the first real count fails the small-increase test and is
            // adopted without any announcements.
            int subCount = 999999999;
            // 1 tells fetchDonations this is the first call, which only sets a baseline.
            long timeOfLastDonation = 1;
            hasChatData = false;
            chatUrl = "https://www.googleapis.com/youtube/v3/liveChat/messages?part=snippet,authorDetails&liveChatId=" + chatTarget + "&pageToken=";
            subsUrl = "https://www.googleapis.com/youtube/v3/subscriptions?part=id&myRecentSubscribers=true&maxResults=3";
            statsUrl = "https://www.youtube.com/live_stats?v=" + channelName;
            // A response that fills all 32768 bytes is treated by fetchChatPage as too large to
            // parse.
            responseBuffer = new byte[32768];
            Logger.info("YT Worker Started");
            while (youtubeRunning) {
                if (chatError) {
                    chatError = false;
                    chatFailCount++;
                    // The error count only resets when it reaches 16, so status 2 is posted on the
                    // 2nd and 8th error of each run of 16.
                    if (chatFailCount == 2 || chatFailCount == 8) {
                        postDelayedStatus(2);
                    } else if (chatFailCount >= 16) {
                        chatFailCount = 0;
                    }
                }
                if (chatActive && hasChatData) {
                    try {
                        fetchChatPage();
                    } catch (Exception e) {
                        Logger.error("YouTube Chat Error:");
                        Logger.error(e.toString());
                        chatError = true;
                    }
                }
                if (statsCount > 0) {
                    try {
                        sleep(9998);
                    } catch (Exception e) {
                        break;
                    }
                    statsCount--;
                    continue; // stats are only refreshed every third pass
                }

                // A returned 0 turns donation polling off for the rest of this worker's life.
                if (fetchDonationsFlag) {
                    timeOfLastDonation = fetchDonations(timeOfLastDonation, responseBuffer);
                    if (timeOfLastDonation == 0) {
                        fetchDonationsFlag = false;
                    }
                }

                // live_stats call
                JSONObject subCountJson = null;
                // The live_stats body is copied after the emoji, up to 13 bytes (indexes 0..12); a
                // body of "1234" fills chars 2..5 and leaves statsCount at 4.
                if (emojiBuffer != null) {
                    try {
                        int viewerLen = HttpClient.fetch(null, statsUrl, responseBuffer, 0);
                        while (statsCount < viewerLen && statsCount <= 12) {
                            emojiBuffer[2 + statsCount] = (char)responseBuffer[statsCount];
                            statsCount++;
                        }
                        // An empty body becomes a one-char '-' placeholder, which the '0' test
                        // below then skips.
                        if (statsCount == 0) {
                            statsCount=1;
                            emojiBuffer[2] = '-';
                        }
                        // When the first char is above '0' the copied chars are read as the viewer
                        // count, which also enables chat polling.
                        if (emojiBuffer[2] > '0') {
                            hasChatData = true;
                            int viewerCount = parseDigits(emojiBuffer, 2, statsCount);
                            if (viewerCount > maxViewers) {
                                noteViewerCount(viewerCount);
                                maxViewers = viewerCount;
                            }
                        }
                        // Adding the 2 emoji chars turns the count into the end of the stats text;
                        // "1234" ends at 6, covering chars 0..5.
                        statsCount += 2;

                        // Appends a newline, the second emoji and the subscriber total read from
                        // the raw response; with an end of 6 the emoji takes 7..8, the value
                        // starts at 9, and a 3-char value gives a new end of 12.
                        if (fetchSubs) {
                            subCountJson = HttpClient.fetchJson(authToken, subsUrl, responseBuffer, 2);
                            emojiBuffer[statsCount] = '\n';
                            emojiBuffer[statsCount + 1] = emojiBuffer[30];
                            emojiBuffer[statsCount + 2] = emojiBuffer[31];
                            statsCount = 3+statsCount +extractJsonField(emojiBuffer, responseBuffer, statsCount +3, 256, 2);
                        }

                        // Message 67 carries emojiBuffer itself, not a copy, with arg1 as the
                        // number of valid chars.
                        if (showViewers) {
                            Message subCountMsg = Message.obtain();
                            subCountMsg.what = 67;
                            subCountMsg.arg1 = statsCount;
                            subCountMsg.obj = emojiBuffer;
                            handler.sendMessage(subCountMsg);
                        }

                    } catch (Exception e) {
                        Logger.error("YouTube API (1) Error:");
                        Logger.error(e.toString());
                        chatError = true;
                    }
                }

                // Reuses the subscriptions response already fetched for the stats line when there
                // is one, saving a request.
                if (showSubCount) {
                    try {
                        if (subCountJson == null) {
                            subCountJson = HttpClient.fetchJson(authToken, subsUrl, responseBuffer, 2);
                        }
                        int nSubs = subCountJson.getJSONObject("pageInfo").getInt("totalResults");
                        // Increases of up to 8 are announced one by one; a first count, a drop or
                        // a larger jump is taken silently as the new baseline.
                        if (subCount <= nSubs && nSubs - subCount <= 8) {
                            // normal addition
                        } else {
                            subCount = nSubs;
                        }

                        // At most one announcement per returned item, and each needs an extra
                        // request for the subscriber's title; with three items per page, a gain of
                        // 5 is announced as 3 now and the remaining 2 on the next stats pass.
                        if (subCount < nSubs) {
                            JSONArray items = subCountJson.getJSONArray("items");
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject subscriber = HttpClient.fetchJson(authToken, "https://www.googleapis.com/youtube/v3/subscriptions?part=subscriberSnippet&id=" +items.getJSONObject(i).optString("id"), responseBuffer, 2);
                                Message followNote = Message.obtain();
                                followNote.what = 65;
                                followNote.arg1 = 1;
                                followNote.arg2 = 1;
                                if (subscriber != null) {
                                    followNote.obj = subscriber.getJSONArray("items").getJSONObject(0).getJSONObject("subscriberSnippet").getString("title");
                                } else {
                                    followNote.obj = "";
                                }
                                handler.sendMessage(followNote);
                                subCount++;
                                if (subCount == nSubs) {
                                    break;
                                }
                            }
                        }

                    } catch (Exception e) {
                        Logger.error("YouTube API (2) Error:");
                        Logger.error(e.toString());
                        chatError = true;
                    }
                }
                // Two sleep-only passes follow before the next stats pass, about 30 s between
                // stats pass starts.
                statsCount=2;
                try {
                    sleep(9998);
                } catch (Exception e) {
                    break;
                }
            }
            Logger.info("YT Worker End");
        }

        /**
         * An empty response stops chat polling and sends 63. A full buffer keeps only the page
         * token. Anything else is parsed, turned into lines and followed by message 64.
         */
        void fetchChatPage() throws Exception {
            int responseLen = HttpClient.fetch(authToken, (chatUrl + nextPageToken), responseBuffer, 2);
            if (responseLen == 0) {
                Logger.error("warn: yt lc EMPTY response");
                handler.sendEmptyMessage(63);
                chatActive = false;
            } else if (responseLen != responseBuffer.length) {
                JSONObject json = new JSONObject(new String(responseBuffer, 0, responseLen));
                nextPageToken = json.optString("nextPageToken");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject chatItem = items.getJSONObject(i);
                    JSONObject messageSnippet = chatItem.getJSONObject("snippet");
                    if (!messageSnippet.getString("type").equals("textMessageEvent")) {
                        continue; // only plain text messages are shown
                    }
                    // With no free line the rest of the page is skipped; nextPageToken has already
                    // moved on, so those items are not fetched again.
                    ChatLine line = freeLines.poll();
                    if (line == null) {
                        break;
                    } else {
                        ((Buffer) line.text).clear();
                    }
                    String name = chatItem.getJSONObject("authorDetails").getString("displayName");
                    // 30 name chars, ": " and up to 992 message chars add up to exactly the
                    // 1024-char capacity.
                    line.text.put(name, 0, name.length() > 30 ? 30 : name.length());
                    line.text.put(':');
                    line.text.put(' ');
                    String message = messageSnippet.getString("displayMessage");
                    line.text.put(message, 0, message.length() > 992 ? 992 : message.length());
                    // These lines are set from the char array as plain text, with no spans.
                    line.view.setText(line.text.array(), 0, line.text.position());
                    line.view.setTextColor(-1);
                    if (!readyLines.offer(line)) {
                        freeLines.offer(line);
                        break;
                    }
                }
                // Sent after every parsed page, even when no line was added.
                handler.sendEmptyMessage(64);
            } else {
                // buffer full: keep only the page token and skip these messages
                Logger.error("warn: yt lc response TOO LARGE");
                nextPageToken = extractNextPageToken(responseBuffer, responseLen);
                if (nextPageToken == null) {
                    Logger.error("unable to extract nextPageToken.. abort chat");
                    handler.sendEmptyMessage(63);
                    // Without a page token the next request cannot continue the stream, so chat
                    // polling stops until startChatWorkers sets chatActive again.
                    chatActive = false;
                }
            }
        }

    }

    /**
     * Runs a pass about every 32.8 s: polls donations if on, reads the viewer count into
     * emojiBuffer, may add the follower total and send the stats line, then announces new
     * followers. Any failure in a pass is logged and the next pass tries again.
     */
    class FollowWorker extends Thread {
        boolean showFollowerCount;
        boolean showFollowLine;
        boolean showStreamInfo;
        boolean fetchDonationsOn;

        @Override
        public void run() {
            byte[] buf = new byte[4096];
            Logger.info("TW Worker Started");
            String followUrl = "https://api.twitch.tv/kraken/channels/"+ channelName + "/follows?limit=3";
            String showUrl = "https://api.twitch.tv/kraken/streams/"+ channelName;
            long timeOfLastDonation = 1;
            // Starts too high to pass the small-increase test, so the first count read becomes the
            // baseline without announcements.
            int followerCount = 999999999;
            // The newest follower seen; its name must change before a new batch is announced.
            String lastFollower = null;
            while (followRunning) {
                try {
                    JSONObject jso = null;
                    if (fetchDonationsOn) {
                        timeOfLastDonation = fetchDonations(timeOfLastDonation, buf);
                    }

                    // The viewer count is written at emojiBuffer[2] onward; numPos becomes the end
                    // of the stats text, such as 6 for a 4-digit count.
                    int viewerLen = HttpClient.fetch(null, showUrl, buf, 1);
                    int numPos = 2 + extractJsonField(emojiBuffer, buf, 2, viewerLen, 0);
                    // A '-' placeholder or a leading '0' leaves maxViewers alone.
                    if (emojiBuffer[2] > '0') {
                        int viewCount = parseDigits(emojiBuffer, 2, (numPos-2));
                        if (viewCount > maxViewers) {
                            noteViewerCount(viewCount);
                            maxViewers = viewCount;
                        }
                    }

                    if (showFollowLine) {
                        // Adds a newline, the second emoji and the follower total after the viewer
                        // count; this also keeps the follows response for the follower check
                        // below.
                        if (showStreamInfo) {
                            emojiBuffer[numPos] = '\n';
                            emojiBuffer[numPos + 1] = emojiBuffer[30];
                            emojiBuffer[numPos + 2] = emojiBuffer[31];
                            jso = HttpClient.fetchJson(null, followUrl, buf, 1);
                            numPos = numPos + 3+extractJsonField(emojiBuffer, buf, numPos + 3, 64, 1);

                        }
                        Message followLine = Message.obtain();
                        followLine.what = 67;
                        followLine.arg1 = numPos;
                        followLine.obj = emojiBuffer;
                        handler.sendMessage(followLine);
                    }
                    if (showFollowerCount) {
                        if (jso == null) {
                            jso = HttpClient.fetchJson(null, followUrl, buf, 1);
                        }
                        int latestCount = jso.getInt("_total");
                        // Increases of up to 8 are announced. Otherwise the count is reset, and on
                        // the first reset the newest follower is kept as lastFollower.
                        if (followerCount <= latestCount && latestCount - followerCount <= 8) {
                            // normal addition
                        } else if (lastFollower == null) {
                            followerCount = latestCount;
                            JSONArray follows = jso.getJSONArray("follows");
                            if (follows.length() > 0) {
                                lastFollower = follows.getJSONObject(0).getJSONObject("user").getString("display_name");
                            }
                        } else {
                            followerCount = latestCount;
                        }
                        boolean capFlag = false;
                        // Pages through follows newest first, announcing each name with arg2 0
                        // until followerCount reaches latestCount, and fetching the next page with
                        // the _cursor value when a page runs out first.
                        while (followerCount < latestCount) {
                            JSONArray follows = jso.getJSONArray("follows");
                            for (int i = 0; i < follows.length(); i++) {
                                JSONObject followInfo = follows.getJSONObject(i);

                                Message followNote = Message.obtain();
                                followNote.what = 65;
                                followNote.arg1 = 1;
                                followNote.arg2 = 0;
                                followNote.obj = followInfo.getJSONObject("user").getString("display_name");
                                // Only the first name of the batch is compared; if it matches
                                // lastFollower the exception skips the rest of the pass,
                                // followerCount stays unchanged, and the whole batch is tried
                                // again next pass.
                                if (!capFlag) {
                                    // the newest follower must differ from the one seen last time
                                    if (lastFollower != null && lastFollower.equals(followNote.obj)) {
                                        followNote.recycle();
                                        throw new Exception("follow list did not update");
                                    } else {
                                        lastFollower = (String) followNote.obj;
                                    }
                                    capFlag = true;
                                }
                                handler.sendMessage(followNote);

                                followerCount++;
                                if (followerCount == latestCount) {
                                    break;
                                }
                            }
                            if (followerCount == latestCount) {
                                // follow list complete
                                break;
                            } else {
                                jso = HttpClient.fetchJson(null, followUrl+"&cursor=" +jso.getString("_cursor"), buf, 1);
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.error("follower loop(2) error:");
                    Logger.error(e.toString());
                }
                try {
                    // Sleep ends early when stopThreads interrupts, which ends the loop.
                    sleep(32768);
                } catch (InterruptedException e) {
                    break;
                }
            }
            Logger.info("Twitch Follow Watch End");
        }
    }

    /**
     * Runs the chat connection in order: connect, send the nickname, wait for the login reply,
     * request tags and commands, join the channel, wait for the end of the name list, then read
     * lines until chatRunning is cleared. Any failure before the message loop sends 63 and ends
     * the thread.
     */
    class TwitchIrcWorker extends Thread {
        @Override
        public void run() {
            byte[] readBuffer = new byte[1024];
            Socket net = new Socket();
            try {
                // Connect times out after 1024 ms; during the setup steps a read times out after
                // 4096 ms, and the setup loops treat a timeout as failure.
                net.connect(new InetSocketAddress("irc.twitch.tv", 6667), 1024);
                net.setSoTimeout(1024*4);
                net.setKeepAlive(true);
                net.setTcpNoDelay(true);
            } catch (IOException e) {
                Logger.error("Twitch Chat: Error connecting");
                Logger.error(e.toString());
                handler.sendEmptyMessage(63);
                return;
            }
            // anonymous login: NICK justinfan followed by five random digits
            readBuffer[0] = 'N';
            readBuffer[1] = 'I';
            readBuffer[2] = 'C';
            readBuffer[3] = 'K';
            readBuffer[4] = ' ';
            readBuffer[5] = 'j';
            readBuffer[6] = 'u';
            readBuffer[7] = 's';
            readBuffer[8] = 't';
            readBuffer[9] = 'i';
            readBuffer[10] = 'n';
            readBuffer[11] = 'f';
            readBuffer[12] = 'a';
            readBuffer[13] = 'n';
            for(int i = 14; i < 19; i++){
                // Each of the five bytes is a random ASCII digit, 48 being '0', so the nickname is
                // 14 fixed bytes plus 5 digits.
                readBuffer[i] = (byte) (Math.floor(Math.random() * 10) + 48);
            }
            readBuffer[19] = '\n';

            try {
                // Sends 20 bytes: the 14-byte prefix, 5 digits and the newline at index 19.
                net.getOutputStream().write(readBuffer, 0, 20);
            } catch (IOException e) {
                Logger.error("Twitch Chat: Error with nickname");
                Logger.error(e.toString());
                handler.sendEmptyMessage(63);
                return;
            }
            while(chatRunning) {
                try {
                    // A read of -1 means the server closed the connection, reported as an error.
                    int readLen = net.getInputStream().read(readBuffer);
                    if (readLen < 0) throw new IOException("connection closed");
                    if (isLoginReplyEnd(readBuffer, readLen)) {
                        break;
                    }
                } catch (IOException e) {
                    Logger.error("Twitch Chat: Error with nickname confirm");
                    Logger.error(e.toString());
                    handler.sendEmptyMessage(63);
                    return;
                }
            }
            try {
                // Each request is followed by one read whose content is discarded, to take in its
                // acknowledgement.
                net.getOutputStream().write("CAP REQ :twitch.tv/tags\n".getBytes());
                net.getInputStream().read(readBuffer);
                net.getOutputStream().write("CAP REQ :twitch.tv/commands\n".getBytes());
                net.getInputStream().read(readBuffer);
            } catch (IOException e) {
                Logger.error("Twitch Chat: Error with cap req");
                Logger.error(e.toString());
                handler.sendEmptyMessage(63);
                return;
            }
            try {
                net.getOutputStream().write("JOIN #".getBytes());
                // The channel name is lower-cased before it is sent.
                net.getOutputStream().write(chatTarget.toLowerCase().getBytes());
                net.getOutputStream().write('\n');
                net.getOutputStream().flush();
            } catch (IOException e) {
                Logger.error("Twitch Chat: Error with channel");
                Logger.error(e.toString());
                handler.sendEmptyMessage(63);
                return;
            }

            while(chatRunning) {
                try {
                    int readLen = net.getInputStream().read(readBuffer);
                    if (readLen < 0) throw new IOException("connection closed");
                    // Reaching the end of the name list means the join completed; only then does
                    // the message loop start.
                    if (isNamesListEnd(readBuffer, readLen)) {
                        break;
                    }
                } catch (IOException e) {
                    Logger.error("Twitch Chat: Error with channel confirm");
                    Logger.error(e.toString());
                    handler.sendEmptyMessage(63);
                    return;
                }
            }
            try {
                // A 64 ms timeout makes the read return often, so the loop rechecks chatRunning
                // quickly; a timeout counts as 0 bytes read.
                net.setSoTimeout(64);
            } catch (IOException e) {
                // keep the previous timeout
            }
            Logger.info("Twitch Chat: enter message loop");
            handler.sendEmptyMessage(62);
            int msgOffset = 0;
            while(chatRunning) {
                boolean hasMessages = false;
                int bytesRead = 0;

                // When 1024 bytes gather without a complete line, the buffer is discarded and
                // reading starts over at index 0.
                if(msgOffset >= 1024){
                    Logger.error("Message too large");
                    msgOffset = 0;
                }
                try {
                    bytesRead = net.getInputStream().read(readBuffer, msgOffset, (1024-msgOffset));
                } catch (SocketTimeoutException e) {
                    // no data yet
                } catch (IOException e) {
                    Logger.error("Twitch Chat: Read Error");
                    Logger.error(e.toString());
                    postDelayedStatus(1);
                    break;
                }
                if(bytesRead < 0) {
                    Logger.error("Twitch Chat: Read Error (-1)");
                    postDelayedStatus(1);
                    break;
                }
                if (bytesRead != 0) {
                    // Index 0 holds the start of a line because leftover bytes are moved to the
                    // front after each read; only data starting with '@' or ':' is split into
                    // lines.
                    if(readBuffer[0] == '@' || readBuffer[0] == ':'){
                        msgOffset += bytesRead;
                        int messageStart = 0;
                        int messageEnd;
                        // Looks for CR LF at i+1 and i+2, so i is the last byte of the line and
                        // the next line starts at i + 3; in "a\r\nb" the line is byte 0 and 'b' at
                        // 3 is left as a partial line.
                        for (int i = 0; i<msgOffset-2; i++) {
                            if (readBuffer[i+1] == '\r' && readBuffer[i+2] == '\n') {
                                messageEnd = i;
                                parseIrcLine(readBuffer, messageStart, messageEnd);
                                messageStart = i+3;
                                i += 2;
                                hasMessages = true;
                            }
                        }
                        if (hasMessages) {
                            handler.sendEmptyMessage(64);
                        }
                        // keep an incomplete trailing line for the next read
                        if (messageStart > 0) {
                            // Moves the unfinished tail to the front so the next read appends to
                            // it.
                            msgOffset-=messageStart;
                            System.arraycopy(readBuffer, messageStart, readBuffer, 0, msgOffset);
                        }
                    } else if (readBuffer[0] == 'P' && readBuffer[2] == 'N' && readBuffer[3] == 'G') {
                        // A reply is sent only when the read is longer than 19 bytes and byte 19
                        // is CR; the buffer is then reset either way.
                        if (bytesRead > 19 && readBuffer[19] == '\r') {
                            try {
                                net.getOutputStream().write(pongBytes);
                            } catch (IOException ignored) { }
                        }
                        msgOffset = 0;
                    } else {
                        msgOffset = 0;
                    }
                }
            }
            Logger.info("Twitch Chat: closing");
            try {
                // Reached when chatRunning is cleared or a read fails; the socket is closed here.
                net.close();
            } catch (IOException ignored) {}
        }
    }
}
