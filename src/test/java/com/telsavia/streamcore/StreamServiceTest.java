package com.telsavia.streamcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.telsavia.streamcore.TestSupport.freePort;
import static com.telsavia.streamcore.TestSupport.runUntil;

import android.app.Notification;
import android.app.job.JobInfo;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.android.billing.PaidItemChecker;
import com.telsavia.screenstream.R;

import com.telsavia.streamcore.engine.StreamEncoderTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StreamServiceTest {
    private final List<String> ui = new ArrayList<>();
    private ServiceController<StreamService> controller;
    private StreamService service;

    @Before
    public void setUp() {
        ShadowSettings.setCanDrawOverlays(true);
        // Codecs the shadowed MediaCodec offers: an AVC encoder, and AAC with room for a capture block.
        StreamEncoderTest.addTestEncoders();
        // Started and bound as StreamServiceConnector does; the connector then attaches its handler.
        controller = Robolectric.buildService(StreamService.class).create().startCommand(0, 1).bind();
        service = controller.get();
        service.serviceHandler = new Handler(Looper.getMainLooper(), m -> ui.add(m.what + "/" + m.arg1));
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private boolean startCustomStream() {
        Logger.StreamSession session = new Logger.StreamSession();
        session.serverUrl = "rtmp://127.0.0.1:1935/live";
        session.streamKey = "key";
        return service.startStream(session, 2);
    }

    /** Camera-mode stream, reported live as the engine reports it (message 5, arg1 4). */
    private void goLiveWithCamera() throws Exception {
        service.streamState.mode = 1;
        assertTrue(startCustomStream());
        runUntil(() -> service.streamState.state == 3);
        Message.obtain(service.mainHandler, 5, 4, 0).sendToTarget();
        runUntil(() -> ui.contains("10/6"));
    }

    private String dialogText() {
        return ((TextView) service.overlayController.dialogView.findViewById(R.id.dlgText)).getText().toString();
    }

    @Test
    public void onCreatePostsTheIdleForegroundNotification() {
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("default", n.getChannelId());
        assertEquals(service.getString(R.string.n_stopped), n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, service.streamState.state);
    }

    @Test
    public void stopBroadcastStopsARunningStream() throws Exception {
        goLiveWithCamera();
        assertEquals(service.getString(R.string.n_live),
                shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));

        service.sendBroadcast(new Intent("com.telsavia.screenstream.STOP").setPackage(service.getPackageName()));
        runUntil(() -> ui.contains("10/7"));
        assertTrue(ui.contains("10/8"));
        assertEquals(2, service.streamState.state);
        assertFalse(service.encoder.isBusy());
        assertEquals(service.getString(R.string.n_stopped),
                shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void screenOffKeepsStreamingOnceStopOnScreenOffIsTurnedOffWhileLive() throws Exception {
        PrefsHelper.putBoolPref(service, "stscr", true);
        goLiveWithCamera();
        PrefsHelper.putBoolPref(service, "stscr", false);
        service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, service.streamState.state);
    }

    @Test
    public void customRtmpStreamPreparesTheEncoderAndReportsTheScreenCaptureFailure() throws Exception {
        assertTrue(startCustomStream());
        assertEquals("rtmp://127.0.0.1:1935/live/key", service.encoder.encoderUrl);
        assertEquals(3, service.streamState.state);

        // No screen capture here (no MediaProjection, no GPU): the error dialog and a release follow.
        runUntil(() -> ui.contains("10/7"));
        assertEquals(View.VISIBLE, service.overlayController.dialogView.getVisibility());
        assertEquals(service.getString(R.string.e_stream_fail), dialogText());
        assertEquals(2, service.streamState.state);
    }

    @Test
    public void message27StartsTheMirrorServerAndALocalClientStartsTheMirrorStream() throws Exception {
        int port = freePort();
        PrefsHelper.putStringPref(service, "pr673", Integer.toString(port));
        service.mainHandler.sendEmptyMessage(27);
        runUntil(() -> service.streamState.phase == 3);

        try (Socket client = new Socket("127.0.0.1", port)) {
            runUntil(() -> service.streamPlatform == 4);
            assertEquals("", service.encoder.encoderUrl);
        }
        service.encoder.stopMirrorServer();
    }

    @Test
    public void billingCheckEndsUnpaidAndKeepsTheWatermark() throws Exception {
        service.startBilling(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0L, service.premiumSince);
        assertEquals(0L, PrefsHelper.getLongPref(service, "P201"));
        JobInfo job = shadowOf(service.jobScheduler).getPendingJob(1);
        assertEquals(CheckItemsJob.class.getName(), job.getService().getClassName());

        Message.obtain(service.mainHandler, 5, 4, 0).sendToTarget();
        runUntil(() -> ui.contains("10/6"));
        assertNotNull(service.overlayController.watermark);
        assertEquals(View.VISIBLE, service.overlayController.watermark.getView().getVisibility());
    }

    @Test
    public void paidBillingStandInStoresTheCheckTime() {
        long before = System.currentTimeMillis() / 1000;
        service.iabHelper = new PaidItemChecker(service, service.mainHandler);
        service.iabHelper.start();
        shadowOf(Looper.getMainLooper()).idle();
        long checked = PrefsHelper.getLongPref(service, "P201");
        assertTrue(checked >= before);
        assertEquals(checked, service.premiumSince);
        assertNull(shadowOf(service.jobScheduler).getPendingJob(1));
        assertTrue(ui.contains("12/0"));
    }

    @Test
    public void ringingCallMutesTheMicAndItComesBackAfterTheCall() throws Exception {
        goLiveWithCamera();
        Intent call = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        service.sendBroadcast(call.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        runUntil(() -> service.encoder.isAudioMuted());
        service.sendBroadcast(call.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        runUntil(() -> !service.encoder.isAudioMuted());
    }

    @Test
    public void controlBarMicButtonTogglesTheAudioMute() throws Exception {
        goLiveWithCamera();
        View mic = service.overlayController.controlBar.getView().findViewById(R.id.id_button_mute_toggle);
        mic.performClick();
        assertTrue(service.encoder.isAudioMuted());
        mic.performClick();
        assertFalse(service.encoder.isAudioMuted());
    }
}
