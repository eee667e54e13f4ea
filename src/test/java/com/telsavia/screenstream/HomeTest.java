package com.telsavia.screenstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.projection.IMediaProjection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.util.Base64;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.telsavia.streamcore.Logger;
import com.telsavia.streamcore.PrefsHelper;
import com.telsavia.streamcore.StreamService;
import com.telsavia.streamcore.TestSupport;
import com.telsavia.streamcore.engine.StreamEncoderTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    Application app;
    StreamService service;
    ActivityController<HomeActivity> controller;

    @Before
    public void bindService() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(StreamService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StreamService.class), service.onBind(null));
    }

    HomeActivity launch() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        assertEquals(HomeActivity.class.getName(), app.getPackageManager().resolveActivity(launch, 0).activityInfo.name);
        controller = Robolectric.buildActivity(HomeActivity.class, launch).setup();
        idle();
        return controller.get();
    }

    /** Answers the capture consent the start button asked for, with the token the system puts in the result. */
    static void allowCapture(HomeActivity home) {
        Binder token = new Binder();
        token.attachInterface(new IMediaProjection.Default(), IMediaProjection.Stub.DESCRIPTOR);
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        Intent consent = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(consent, Activity.RESULT_OK, new Intent().putExtras(extras));
    }

    /** The user opens Settings from home, changes something there and comes back. */
    void changeSettings(HomeActivity home, Consumer<SettingsActivity> change) throws Exception {
        home.findViewById(R.id.action_settings).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
        change.accept(settings);
        controller.pause();
        shadowOf(home).receiveResult(settings.getIntent(), Activity.RESULT_CANCELED, null);
        controller.resume();
        idle();
    }

    static void idle() throws Exception {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    @Test
    public void launcherShowsDrawerAndFirstRunPrompt() throws Exception {
        HomeActivity home = launch();
        LinearLayout drawer = home.findViewById(R.id.drawerList);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < drawer.getChildCount(); i++)
            if (drawer.getChildAt(i) instanceof Button) items.add(((Button) drawer.getChildAt(i)).getText().toString());
        assertEquals(List.of("Twitch", "YouTube", "Custom RTMP", "TCP/VLC mirror", "Settings", "Help & feedback", "Tutorial", "About"), items);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(home.getString(R.string.perms_hint), shadowOf(prompt).getMessage().toString());
    }

    @Test
    public void customRtmpShowsTheUrlRowAndKeepsTheTypedUrl() throws Exception {
        HomeActivity home = launch();
        home.findViewById(R.id.id_button_drawer_ot).performClick();
        idle();
        EditTextPreference url = (EditTextPreference) ((LivePrefsFragment) home.currentFragment).findPreference("rtmp_url");
        url.setText("rtmp://127.0.0.1:1935/live/key");
        assertEquals("rtmp://127.0.0.1:1935/live/key", url.getSummary());
        assertEquals("rtmp://127.0.0.1:1935/live/key", PreferenceManager.getDefaultSharedPreferences(app).getString("rtmp_url", ""));
    }

    @Test
    public void youtubeStreamKeyTypedOnTheLiveScreenIsNotShown() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("yfuk6", true).commit();
        HomeActivity home = launch();
        home.findViewById(R.id.id_button_drawer_yt).performClick();
        idle();
        EditTextPreference key = (EditTextPreference) ((LivePrefsFragment) home.currentFragment).findPreference("yt_key");
        key.setText("abcd-0123-efgh-4567");
        assertFalse(String.valueOf(key.getSummary()).contains("abcd-0123-efgh-4567"));
    }

    @Test
    public void startFabWithCustomRtmpWalksTheChecksToStartStream() throws Exception {
        HomeActivity home = launch();
        home.findViewById(R.id.id_button_drawer_ot).performClick();
        idle();
        try (RtmpTestServer server = new RtmpTestServer()) {
            String url = "rtmp://127.0.0.1:" + server.port() + "/app/live_0123456789abcdef";
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("rtmp_url", url).commit();
            home.findViewById(R.id.home_fab).performClick();
            // the start asks for the stream's permissions and the phone state (mute on calls)
            String[] asked = shadowOf(home).getLastRequestedPermission().requestedPermissions;
            assertTrue(List.of(asked).contains(Manifest.permission.READ_PHONE_STATE));
            shadowOf(app).grantPermissions(asked);
            home.onRequestPermissionsResult(4, asked, new int[asked.length]);
            idle();
            allowCapture(home);
            server.close();
            idle();
            assertEquals(url, service.encoder.encoderUrl);
        }
    }

    @Test
    public void twitchKeyTypedInSettingsPassesTheKeyCheckAndReachesTheEncoder() throws Exception {
        HomeActivity home = launch();
        home.findViewById(R.id.id_button_drawer_tw).performClick();
        idle();
        shadowOf(app).grantPermissions(Logger.requiredPermissions);
        changeSettings(home, settings -> ((SwitchPreference) settings.findPreference("twuk1")).setChecked(true));
        home.findViewById(R.id.home_fab).performClick();
        idle();
        allowCapture(home);
        idle();
        assertEquals(home.getString(R.string.e_no_app_key), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        try (RtmpTestServer server = new RtmpTestServer()) {
            String ingest = "rtmp://127.0.0.1:" + server.port() + "/app";
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("tw_url", ingest).commit();
            changeSettings(home, settings -> ((EditTextPreference) settings.findPreference("tw_key")).setText("live_0123456789abcdef"));
            home.findViewById(R.id.home_fab).performClick();
            server.close();
            idle();
            assertEquals(ingest + "/live_0123456789abcdef", service.encoder.encoderUrl);
        }
    }

    @Test
    public void mirrorSectionShowsTheWifiAddressOnTheSetPortAndStreamsToALocalClient() throws Exception {
        StreamEncoderTest.addTestEncoders();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.5"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        shadowOf(app).grantPermissions(Logger.STREAM_PERMISSIONS);
        HomeActivity home = launch();
        home.findViewById(R.id.id_button_drawer_m1).performClick();
        idle();
        allowCapture(home);
        idle();
        TextView header = home.findViewById(R.id.header_text);
        assertEquals("TCP/VLC Mirror:\n\u2022 tcp://192.168.1.5:2727 ", header.getText().toString());
        int port = TestSupport.freePort();
        changeSettings(home, settings -> ((EditTextPreference) settings.findPreference("pr673")).setText(Integer.toString(port)));
        assertEquals("TCP/VLC Mirror:\n\u2022 tcp://192.168.1.5:" + port + " ", header.getText().toString());
        ShadowLog.clear();
        try (Socket client = new Socket("127.0.0.1", port)) {
            TestSupport.runUntil(() -> service.streamState.state == 3);
            // The device's encoders: their first output is the codec config, audio's then video's.
            queueCodecConfig(ReflectionHelpers.getField(ReflectionHelpers.getField(service.encoder, "audioEncoder"), "encoder"));
            queueCodecConfig(ReflectionHelpers.getField(ReflectionHelpers.getField(service.encoder, "videoEncoder"), "encoder"));
            TestSupport.runUntil(() -> service.streamState.isLive());
            client.setSoTimeout(5000);
            assertEquals(42, client.getInputStream().read());
            home.findViewById(R.id.home_fab).performClick();
            TestSupport.runUntil(() -> service.streamState.state == 2);
            byte[] rest = new byte[4096];
            while (client.getInputStream().read(rest) > 0) ;
        }
        idle();
        idle();
        assertEquals(1, ShadowLog.getLogsForTag("GoogleAnalytics").stream().filter(l -> l.msg.contains("total_stream_time")).count());
    }

    static void queueCodecConfig(MediaCodec codec) {
        int index = codec.dequeueInputBuffer(1000000);
        codec.getInputBuffer(index).put(new byte[] {42, 1, 2, 3});
        codec.queueInputBuffer(index, 0, 4, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
    }

    @Test
    public void firstStartWithStreamlabsAlertsOpensItsSignInAndThenStreams() throws Exception {
        HttpServer streamlabs = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        streamlabs.createContext("/api/v1.0/", ex -> { // token, user and donations
            byte[] body = "{\"refresh_token\":\"rt1\",\"access_token\":\"at1\",\"data\":[]}".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        streamlabs.start();
        LocalRoutes.route("www.streamlabs.com", streamlabs.getAddress().getPort());
        try (RtmpTestServer server = new RtmpTestServer(2)) {
            String url = "rtmp://127.0.0.1:" + server.port() + "/live2";
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("yfuk6", true).putString("yt_url", url)
                    .putString("yt_key", "abcd-1234-efgh-5678").putBoolean("sldoen", true).commit();
            HomeActivity home = launch();
            home.findViewById(R.id.id_button_drawer_yt).performClick();
            idle();
            shadowOf(app).grantPermissions(Logger.STREAM_PERMISSIONS);
            home.findViewById(R.id.home_fab).performClick();
            idle();
            allowCapture(home);
            idle();
            Intent signIn = shadowOf(home).getNextStartedActivityForResult().intent;
            assertEquals(3, signIn.getIntExtra("com.telsavia.screenstream.mode", 0));
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class, signIn).setup().get();
            LoginActivityTest.redirect(login, "http://localhost:9999/?code=c1");
            TestSupport.runUntil(login::isFinishing);
            shadowOf(home).receiveResult(signIn, shadowOf(login).getResultCode(), null);
            server.close();
            idle();
            byte[] stored = Base64.decode(PrefsHelper.getStringPref(app, "vl2118"), Base64.DEFAULT);
            Logger.xorBytes(stored, 0, stored.length, Logger.xorKeys[5]);
            assertEquals("rt1", new String(stored));
            assertEquals(url + "/abcd-1234-efgh-5678", service.encoder.encoderUrl);
        }
        LocalRoutes.unroute("www.streamlabs.com");
        streamlabs.stop(0);
    }

    @Test
    public void frontCameraChosenForTheFaceCamIsOpenedOnTheNextStart() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        HomeActivity home = launch();
        ListView rows = home.currentFragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < rows.getCount(); i++)
            if (rows.getItemAtPosition(i) == ((LivePrefsFragment) home.currentFragment).facecamPreference)
                rows.performItemClick(null, i, 0);
        idle();
        service.faceCamController.previewWindow.getView().findViewById(R.id.id_button_camera_swap).performClick();
        idle();
        assertEquals("front", service.faceCamController.cameraHolder.getUsage());
        controller.pause(); // leaving home

        StreamService next = Robolectric.buildService(StreamService.class).create().get();
        next.onActionButton(R.id.id_button_camera_toggle);
        idle();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void hotCornerTapOpensTheControlBarAfterTheLiveControlsButton() throws Exception {
        HomeActivity home = launch();
        Message.obtain(service.mainHandler, 5, 4, 0).sendToTarget(); // the engine reports the stream live
        TestSupport.runUntil(() -> home.findViewById(R.id.b_open_controls) != null && !service.overlayController.hotCorner.isShowing());
        home.findViewById(R.id.b_open_controls).performClick();
        idle();
        idle(); // the corner shows, and closes about a second later
        service.overlayController.hotCorner.getView().performClick();
        idle();
        assertTrue(service.overlayController.controlBar.isVisible());
    }

    @Test
    public void unlockProBuysThroughBillingAndStaysUnpaid() throws Exception {
        HomeActivity home = launch();
        home.findViewById(R.id.action_about).performClick();
        idle();
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(about).getMessage().toString().startsWith("Version 1.5.3\n"));
        about.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        AlertDialog pro = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.pro_features), shadowOf(pro).getMessage().toString());
        pro.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ListView options = (ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        shadowOf(options).performItemClick(0);
        idle();
        assertNotNull(service.iabHelper);
        assertEquals(0L, service.premiumSince);
    }

    @Test
    public void tutorialNextWalksThePagesAndFinishes() throws Exception {
        TutActivity tut = Robolectric.buildActivity(TutActivity.class).setup().get();
        TextView page = tut.findViewById(R.id.txt_page);
        for (int i = 2; i <= 5; i++) {
            tut.findViewById(R.id.btn_next).performClick();
            idle();
            assertEquals(i + "/5", page.getText().toString());
        }
        tut.findViewById(R.id.btn_next).performClick();
        idle();
        tut.findViewById(R.id.btn_next).performClick();
        idle();
        assertTrue(tut.isFinishing());
    }
}
