package com.telsavia.screenstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Camera;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telsavia.streamcore.AppResources.ChatIds;
import com.sun.net.httpserver.HttpServer;
import com.telsavia.streamcore.Logger;
import com.telsavia.streamcore.PrefsHelper;
import com.telsavia.streamcore.TestSupport;
import com.telsavia.streamcore.StreamService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    Application app;
    StreamService service;
    ActivityController<HomeActivity> homeController;

    @Before
    public void bindService() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(StreamService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StreamService.class), service.onBind(null));
    }

    HomeActivity launch() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        assertEquals(HomeActivity.class.getName(), app.getPackageManager().resolveActivity(launch, 0).activityInfo.name);
        homeController = Robolectric.buildActivity(HomeActivity.class, launch).setup();
        HomeActivity home = homeController.get();
        idle();
        return home;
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

    /** Answers the capture consent the start button asked for, with the token the system puts in the result. */
    static void allowCapture(HomeActivity home) {
        Binder token = new Binder();
        token.attachInterface(new IMediaProjection.Default(), IMediaProjection.Stub.DESCRIPTOR);
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        Intent consent = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(consent, Activity.RESULT_OK, new Intent().putExtras(extras));
    }

    @Test
    public void startFabWithCustomRtmpWalksTheChecksToStartStream() throws Exception {
        HomeActivity home = launch();
        home.findViewById(R.id.id_button_drawer_ot).performClick();
        idle();
        shadowOf(app).grantPermissions(Logger.STREAM_PERMISSIONS);
        try (RtmpTestServer server = new RtmpTestServer()) {
            String url = "rtmp://127.0.0.1:" + server.port() + "/app/live_0123456789abcdef";
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("rtmp_url", url).commit();
            home.findViewById(R.id.home_fab).performClick();
            idle();
            allowCapture(home);
            server.close();
            idle();
            assertEquals(url, service.encoder.encoderUrl);
        }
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
        service.faceCamController.previewWindow.getView().findViewById(ChatIds.id_button_camera_swap).performClick();
        idle();
        assertEquals("front", service.faceCamController.cameraHolder.getUsage());
        homeController.pause(); // leaving home

        StreamService next = Robolectric.buildService(StreamService.class).create().get();
        next.onActionButton(ChatIds.id_button_camera_toggle);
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
