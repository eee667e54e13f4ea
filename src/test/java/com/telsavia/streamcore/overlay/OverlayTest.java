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
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.telsavia.streamcore.Logger;
import com.telsavia.streamcore.StreamState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayTest {

    private Context context;
    private WindowManager wm;
    private StreamState state;
    private OverlayController oc;
    private final View.OnClickListener click = v -> { };

    @Before
    public void setUp() {
        ShadowSettings.setCanDrawOverlays(true);
        context = RuntimeEnvironment.getApplication();
        wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        state = new StreamState();
        state.state = 4;
        state.mode = 1;
        oc = new OverlayController(context, wm, new Handler(Looper.getMainLooper()), state, click);
        Logger.ScreenSize size = new Logger.ScreenSize();
        size.width = 1080;
        size.height = 1920;
        size.panelSize = 240;
        oc.show(size, 0, v -> true, click);
        shadowOf(Looper.getMainLooper()).idle();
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

        oc.applyState(false, false, new Logger.ScreenSize(), 0);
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
        oc.applyState(false, false, new Logger.ScreenSize(), 967);
        assertNotNull(oc.watermark);
        assertTrue(windows().contains(oc.watermark.getView()));
        View mark = oc.watermark.getView();
        oc.applyState(false, false, new Logger.ScreenSize(), 968);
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
        int[] colors = context.getResources().getIntArray(com.telsavia.streamcore.AppResources.ArrayIds.default_colorset);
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
        om.initPreview();
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        assertEquals(0, om.drawPreview(new Canvas(frame)));
        om.handler.sendMessage(Message.obtain(om.handler, 65, 1, 2, "Ann:great stream:5"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, om.drawPreview(new Canvas(frame)));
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
}
