package com.telsavia.streamcore.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.telsavia.streamcore.TestSupport.freePort;
import static com.telsavia.streamcore.TestSupport.runUntil;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.robolectric.RuntimeEnvironment;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class StreamEncoderTest {
    private final List<Message> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper(), m -> messages.add(Message.obtain(m)));
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /** Takes the next message 29 (the accept thread posts from its own thread). */
    private Message awaitMirrorMessage() throws Exception {
        runUntil(() -> messages.stream().anyMatch(m -> m.what == 29));
        Message mirror = messages.stream().filter(m -> m.what == 29).findFirst().get();
        messages.remove(mirror);
        return mirror;
    }

    /** An AVC encoder with surface input for the shadowed MediaCodec. */
    public static void addTestAvcEncoder() {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("test.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setIsEncoder(true)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build());
    }

    /** An AVC encoder as above, and AAC with room for a capture block. */
    public static void addTestEncoders() {
        addTestAvcEncoder();
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
    }

    @Test
    public void prepareWithUrlStartsTheEngineCore() {
        addTestAvcEncoder();
        StreamEncoder encoder = new StreamEncoder(handler);
        StreamEncoder.EncoderOptions options = encoder.new EncoderOptions();
        options.width = 720;
        options.height = 1280;
        options.videoBitrate = 2000;
        options.audioBitrate = 128;
        options.sampleRate = 44100;

        assertTrue(encoder.prepare(context, options, "rtmp://127.0.0.1/live/key", 0, 320));
        assertTrue(encoder.isBusy());
        encoder.releaseAll(0);
    }

    @Test
    public void cameraWiderThanStreamAndPreviewFitsInsideBoth() {
        // Stream 1280x720; camera 640x240 is smaller but wider; preview 300x100 is wider still.
        EglCore core = new EglCore(1280, 720);
        core.setLayout(640, 240, 300, 100, 0, 0, 1);
        assertEquals("0,120 1280x480", core.viewportX + "," + core.viewportY + " " + core.viewportWidth + "x" + core.viewportHeight);
        assertEquals("17,0 266x100", core.pictureX + "," + core.pictureY + " " + core.pictureWidth + "x" + core.pictureHeight);
    }

    @Test
    public void mirrorServerAcceptsALocalClientAndReportsABusyPort() throws Exception {
        int port = freePort();
        StreamEncoder encoder = new StreamEncoder(handler);
        assertEquals(1, encoder.startMirror(context, port));
        Message ready = awaitMirrorMessage();
        assertNotNull(ready);
        assertEquals(0, ready.arg1);

        try (Socket client = new Socket("127.0.0.1", port)) {
            Message connection = awaitMirrorMessage();
            assertNotNull(connection);
            assertTrue(connection.arg1 > 0);
            assertEquals(0, connection.arg2);
            encoder.closeSocket(connection.arg1);
        }

        StreamEncoder second = new StreamEncoder(handler);
        second.startMirror(context, port);
        Message busy = awaitMirrorMessage();
        assertNotNull(busy);
        assertTrue(busy.arg1 < 0);
        assertEquals(98, busy.arg2);
        encoder.stopMirrorServer();
    }
}
