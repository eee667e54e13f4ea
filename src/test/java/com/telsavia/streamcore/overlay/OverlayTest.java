package com.telsavia.streamcore.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsavia.screenstream.R;
import com.telsavia.streamcore.Logger;
import com.telsavia.streamcore.StreamState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayTest {

    private Context context;
    private WindowManager wm;
    private StreamState state;
    private OverlayController oc;
    private final View.OnClickListener click = v -> { };
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() {
        ShadowSettings.setCanDrawOverlays(true);
        context = RuntimeEnvironment.getApplication();
        wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        state = ReflectionHelpers.callConstructor(StreamState.class);
        state.state = 4;
        state.mode = 1;
        oc = new OverlayController(context, wm, new Handler(Looper.getMainLooper()), state, click);
        Logger.ScreenSize size = screenSize();
        size.width = 1080;
        size.height = 1920;
        size.densityDpi = 240;
        oc.show(size, 0, v -> true, click);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void releaseWorkers() {
        release.countDown();
    }

    /** Body of a stand-in worker thread: stays alive until the test ends. */
    private void park() {
        try { release.await(); } catch (InterruptedException ignored) { }
    }

    private LiveChatManager newChat() {
        LiveChatManager lcm = new LiveChatManager(new Handler(Looper.getMainLooper()), context);
        lcm.initLineQueues(10);
        return lcm;
    }

    private static Logger.ScreenSize screenSize() {
        return ReflectionHelpers.callConstructor(Logger.ScreenSize.class);
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) shadowOf(wm)).getViews();
    }

    @Test
    public void showAttachesWindowsAndDrawPaintsTheFrame() {
        assertTrue(windows().contains(oc.hotCorner.getView()));
        assertTrue(windows().contains(oc.panel.getView()));
        assertTrue(windows().contains(oc.controlBar.getView()));
        assertTrue(windows().contains(oc.overlayState.chatView.getView()));

        oc.applyState(false, false, screenSize(), 0);
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap frame = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        assertEquals(1, oc.draw(new Canvas(frame)));
        boolean painted = false;
        for (int y = 0; y < 120 && !painted; y++)
            for (int x = 0; x < 400 && !painted; x++)
                painted = frame.getPixel(x, y) != 0;
        assertTrue(painted);
    }

    @Test
    public void watermarkShowsOnlyBelowThePremiumGate() {
        oc.applyState(false, false, screenSize(), 967);
        assertNotNull(oc.watermark);
        assertTrue(windows().contains(oc.watermark.getView()));
        View mark = oc.watermark.getView();
        oc.applyState(false, false, screenSize(), 968);
        assertNull(oc.watermark);
        assertFalse(windows().contains(mark));
    }

    private DrawCanvas drawCanvas() {
        for (View v : windows()) if (v instanceof DrawCanvas) return (DrawCanvas) v;
        throw new AssertionError("no drawing canvas window");
    }

    private void stroke(DrawCanvas canvas, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void drawingPanelRecordsStrokesUndoesAndPicksColour() {
        oc.toggle();
        assertTrue(oc.panel.isVisible());
        DrawCanvas canvas = drawCanvas();
        stroke(canvas, 10, 10, 100, 100);
        stroke(canvas, 200, 200, 300, 300);
        assertEquals(2, canvas.strokes.size());
        oc.panel.undo();
        assertEquals(1, canvas.strokes.size());

        oc.panel.cycleColor();
        ViewGroup grid = (ViewGroup) canvas.hiddenViews[0];
        assertEquals(View.VISIBLE, grid.getVisibility());
        int[] colors = context.getResources().getIntArray(R.array.default_colorset);
        grid.getChildAt(2).performClick();
        assertEquals(colors[2], oc.panel.getStrokeColor());
        assertEquals(View.GONE, grid.getVisibility());
        stroke(canvas, 10, 300, 100, 400);
        assertEquals(colors[2], canvas.strokes.getLast().color);
    }

    private ViewGroup chatLines(OverlayManager om) {
        return (ViewGroup) ((ViewGroup) ((ViewGroup) om.chatView.getView()).getChildAt(0)).getChildAt(0);
    }

    private void queueLine(LiveChatManager lcm, String text) {
        LiveChatManager.ChatLine line = lcm.freeLines.poll();
        line.view.setText(text);
        lcm.readyLines.offer(line);
    }

    @Test
    public void chatMessagesKeepTenLinesAndClearChatBlanksOneUser() {
        OverlayManager om = oc.overlayState;
        LiveChatManager lcm = om.chatController;
        lcm.startChatWorkers(); // chat mode 0: only fills the line pool
        ViewGroup lines = chatLines(om);
        lines.removeAllViews();
        for (int i = 0; i < 12; i++) {
            queueLine(lcm, (i % 2 == 0 ? "bob " : "ann ") + i);
            if (i == 5) {
                om.handler.sendEmptyMessage(64);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        om.handler.sendEmptyMessage(64);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, lines.getChildCount());
        assertEquals("ann 11", ((TextView) lines.getChildAt(0)).getText().toString());

        om.handler.sendMessage(Message.obtain(om.handler, 63, 0, 8, "bob"));
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < lines.getChildCount(); i++) {
            String t = ((TextView) lines.getChildAt(i)).getText().toString();
            assertTrue(t, t.isEmpty() || t.startsWith("ann"));
        }
        assertEquals("ann 11", ((TextView) lines.getChildAt(0)).getText().toString());
        assertEquals("", ((TextView) lines.getChildAt(1)).getText().toString());
    }

    @Test
    public void alertMessageShowsTheStatusCard() {
        OverlayManager om = oc.overlayState;
        om.chatController.chatMode = 1;
        om.initAlerts();
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        assertEquals(0, om.drawStatusOverlay(new Canvas(frame)));
        om.handler.sendMessage(Message.obtain(om.handler, 65, 1, 2, "Ann:great stream:5"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, om.drawStatusOverlay(new Canvas(frame)));
    }

    @Test
    public void twitchPrivmsgBecomesAChatLine() {
        LiveChatManager lcm = new LiveChatManager(new Handler(Looper.getMainLooper()), context);
        lcm.initLineQueues(10);
        lcm.startChatWorkers(); // chat mode 0: fills the pool, starts no IRC worker
        lcm.spannableFactory = android.text.Spannable.Factory.getInstance();
        lcm.boldSpan = new android.text.style.StyleSpan(android.graphics.Typeface.BOLD);
        byte[] raw = ("@badge-info=;color=#1E90FF;display-name=Ann;emotes=25:6-10;login=ann;mod=0 "
                + ":ann!ann@ann.tmi.twitch.tv PRIVMSG #chan :hello Kappa\r\n").getBytes(StandardCharsets.UTF_8);
        lcm.parseIrcLine(raw, 0, raw.length - 3);
        LiveChatManager.ChatLine line = lcm.pollReadyLine();
        assertNotNull(line);
        CharSequence text = line.view.getText();
        assertEquals("ann hello Kappa", text.toString());
        ForegroundColorSpan[] colours = ((Spanned) text).getSpans(0, 3, ForegroundColorSpan.class);
        assertEquals(0xff1e90ff, colours[0].getForegroundColor());
    }

    @Test
    public void dialogWindowAddedIsRecorded() {
        assertTrue(oc.overlayAdded);
    }

    @Test
    public void watermarkThatNeverAttachedIsDroppedAtTheGate() {
        oc.watermark = new WatermarkOverlay(context, oc.windowType);
        oc.applyState(false, false, screenSize(), 968);
        assertNull(oc.watermark);
    }

    @Test
    public void secondStartDetachesTheFirstChatAndBadgeWindows() {
        OverlayManager om = oc.overlayState;
        View chat = om.chatView.getView(), badge = om.viewerBadge.getView();
        om.start(1080, 1920);
        assertFalse(windows().contains(chat));
        assertFalse(windows().contains(badge));
    }

    @Test
    public void disabledResizeButtonStaysHiddenWithTheControls() {
        android.os.Bundle options = new android.os.Bundle();
        options.putBoolean("resize_button_enabled", false);
        CameraOverlay cam = new CameraOverlay(context, click, (v, e) -> false, null, options, oc.windowType);
        cam.setControlsVisibility(View.VISIBLE);
        assertEquals(View.GONE, cam.getView().findViewById(R.id.id_button_camera_size).getVisibility());
    }

    @Test
    public void alertTextWithAColonKeepsNameTextAndAmount() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("sldo_tt", "{name} gave {amount}").commit();
        CameraPreviewOverlay card = new CameraPreviewOverlay(context, oc.windowType);
        card.bind("Ann:note: thanks:$5", 2);
        ViewGroup l = (ViewGroup) card.getView();
        assertEquals("Ann gave $5", ((TextView) l.getChildAt(1)).getText().toString());
        assertEquals("note: thanks", ((TextView) l.getChildAt(2)).getText().toString());
    }

    @Test
    public void faceCamIsNotShowingAfterDestroy() {
        FaceCamController fc = new FaceCamController(context, new Handler(Looper.getMainLooper()), null, wm, state);
        fc.init(click, 240, oc.windowType);
        fc.destroy();
        assertFalse(fc.isShowing());
    }

    @Test
    public void imageThatDoesNotDecodeSkipsTheUpdate() throws Exception {
        File file = File.createTempFile("notimage", ".png");
        Files.write(file.toPath(), "not an image".getBytes(StandardCharsets.UTF_8));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("ci1", android.net.Uri.fromFile(file).toString()).commit();
        ImageOverlay image = new ImageOverlay(context, oc.windowType);
        image.updateImage(context, wm, new int[8]);
        assertNull(((ImageView) image.getView()).getDrawable());
    }

    @Test
    public void webPageLoadsWhenTheViewHasNoUrlYet() {
        WebViewOverlay web = new WebViewOverlay(context, oc.windowType, 1080, 1920);
        WebView wv = (WebView) web.getView();
        shadowOf(wv).pushEntryToHistory(null); // no current page, as before the first load commits
        web.loadUrl("https://example.com/");
        assertEquals("https://example.com/", shadowOf(wv).getLastLoadedUrl());
    }

    @Test
    public void chatRestartKeepsTheAliveIrcWorkerRunning() {
        LiveChatManager lcm = newChat();
        lcm.ircWorker = lcm.new TwitchIrcWorker() { @Override public void run() { park(); } };
        lcm.ircWorker.start();
        lcm.startChat(1, "chan", null, null, "chan");
        lcm.startChatWorkers();
        assertTrue(lcm.chatRunning);
    }

    @Test
    public void chatRestartKeepsTheAliveYouTubeWorkerRunning() {
        LiveChatManager lcm = newChat();
        lcm.youtubeWorker = lcm.new YouTubeChatWorker() { @Override public void run() { park(); } };
        lcm.youtubeWorker.start();
        lcm.startChat(2, "chat", "token", null, "video");
        assertTrue(lcm.youtubeRunning);
    }

    @Test
    public void workerOptionsAfterRestartKeepTheAliveFollowWorkerRunning() {
        LiveChatManager lcm = newChat();
        lcm.followWorker = lcm.new FollowWorker() { @Override public void run() { park(); } };
        lcm.followWorker.start();
        lcm.startChat(1, "chan", null, null, "chan");
        lcm.applyWorkerOptions(true, true, false, false);
        assertTrue(lcm.followRunning);
    }

    @Test
    public void emoteWithANonNumericIdDoesNotStopTheLine() {
        LiveChatManager lcm = newChat();
        lcm.startChatWorkers(); // chat mode 0: fills the pool only
        lcm.spannableFactory = android.text.Spannable.Factory.getInstance();
        lcm.boldSpan = new android.text.style.StyleSpan(android.graphics.Typeface.BOLD);
        lcm.emoteBuffer = new byte[512];
        lcm.emoteCacheLen = EmoteDownloader.writeCacheDirPath(context, lcm.emoteBuffer);
        assertTrue(lcm.emoteCacheLen > 0);
        lcm.pendingEmotes = new SparseIntArray(8);
        byte[] raw = ("@emotes=emotesv2_1a2b:6-9;login=ann :ann!ann@ann.tmi.twitch.tv PRIVMSG #chan :hello HeyGuys\r\n")
                .getBytes(StandardCharsets.UTF_8);
        lcm.parseIrcLine(raw, 0, raw.length - 3);
        assertEquals("ann hello HeyGuys", lcm.pollReadyLine().view.getText().toString());
    }
}
