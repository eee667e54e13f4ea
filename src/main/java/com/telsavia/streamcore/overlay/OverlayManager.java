/*
 * Coordinates the chat window, viewer-count badge and status overlay for a stream, and routes work
 * from LiveChatManager back to them through one Handler tied to the thread that creates this
 * object. Calls are expected in the order start, then show, with stop and destroy at the end; show
 * and the handler use chatView without null checks, so start must come first. alertFlags gathers
 * bits set by updateAlertFlags and initAlerts and is read by applyProperties for analytics; bits
 * are only ever added, never cleared.
 */
package com.telsavia.streamcore.overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.talmetec.client.AnalyticsEvent;
import com.talmetec.client.EventProperty;
import com.telsavia.screenstream.R;
import com.telsavia.streamcore.Logger;
import com.telsavia.streamcore.PrefsHelper;
import com.telsavia.streamcore.StreamService;
import com.telsavia.streamcore.StreamState;

public class OverlayManager {

    public ChatOverlay chatView;
    LiveChatManager chatController;

    private Context context;
    private WindowManager windowManager;
    private int overlayType;

    // bit set of enabled alerts and counters, reported by applyProperties
    public int alertFlags;

    private CameraPreviewOverlay statusOverlay;
    ViewerCountOverlay viewerBadge;

    /**
     * The low byte of the getWnFlags pref: 2 keeps the viewer badge always shown, 1 ties it to
     * setBadgeVisible, and 0 keeps it hidden.
     */
    private int displayMode;

    OverlayManager(Context ctx, WindowManager manager, int overlayType) {
        context = ctx;
        windowManager = manager;
        this.overlayType = overlayType;
        // Field initialisers run before the constructor body, so handler and dragListener already
        // exist when they are passed on here.
        chatController = new LiveChatManager(handler, ctx);
    }

    void destroy() {

        if (chatController != null) chatController.shutdown();

        // Each overlay is detached in its own try, so a failure on one does not leave the others
        // attached.
        try {
            if (chatView != null) {
                chatView.saveOpacityAndClear(context);
                chatView.detach(windowManager);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        try {
            if (viewerBadge != null) viewerBadge.detach(windowManager);
        } catch (Exception e) {
            Logger.logException(e);
        }
        try {
            if (statusOverlay != null) statusOverlay.detach(windowManager);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public void hideChat() {
        if (chatView != null && chatView.isVisible())
            chatView.hide();
    }

    void stop() {
        chatController.stopThreads();
        if (chatView != null) {
            updateStatusText(1);
            chatView.hide();
        }
        if (viewerBadge != null) viewerBadge.hide();
        if (statusOverlay != null) statusOverlay.hide();

        // Drops every pending message, including auto-hide timers, status retries and queued
        // chat-line notices, so none of them fire after stop.
        handler.removeCallbacksAndMessages(null);
    }

    void start(int screenWidth, int screenHeight) {
        // The value 10 matches the trimMessages limit in the chat-lines handler.
        chatController.initLineQueues(10);
        // A second start replaces the windows, so the previous ones are detached first.
        if (chatView != null) chatView.detach(windowManager);
        if (viewerBadge != null) viewerBadge.detach(windowManager);
        chatView = new ChatOverlay(context, overlayType, null, screenWidth, screenHeight);
        // Window-token and security errors are logged as info, and start carries on with the next
        // window.
        try { chatView.attach(windowManager); } catch (WindowManager.BadTokenException | SecurityException e) { Logger.info(e.getLocalizedMessage()); }
        viewerBadge = new ViewerCountOverlay(context, overlayType);
        try { viewerBadge.attach(windowManager); } catch (WindowManager.BadTokenException | SecurityException e) { Logger.info(e.getLocalizedMessage()); }
    }

    public boolean isStreaming() {
        return chatController.chatMode == 1 || chatController.chatMode == 2;
    }

    /**
     * Acts only in chat mode 1: each of the two prefs adds its alert bit, 0x10 or 0x20, and either
     * one starts the chat workers.
     */
    void updateAlertFlags() {
        boolean ts = PrefsHelper.getBoolPref(context, "twsben");
        boolean tb = PrefsHelper.getBoolPref(context, "twbitsen");
        if (this.chatController.chatMode == 1) {
            if (ts) alertFlags |= 0x10;
            if (tb) alertFlags |= 0x20;
            if (ts||tb) this.chatController.startChatWorkers();
        }
    }

    public int toggleChat() {
        int cid;
        // Hides when the window is visible or an auto-hide delay is still set, and cancels the
        // pending hide so it cannot fire later.
        if (chatController.hideDelay > 0 || chatView.isVisible()) {
            handler.removeMessages(61);
            chatView.hide();
            chatController.hideDelay = 0;
            cid = R.drawable.ic_chat_white;
        } else {
            chatController.startChatWorkers();
            chatView.show();
            // hideDelay is the auto-hide delay in milliseconds; while it is above 0 the
            // chat counts as shown, so a second toggle hides it.
            chatController.hideDelay = PrefsHelper.getLcHideDelay(context);
            // Delays of 2 ms or less mean no auto-hide timer; a delay of 5000 hides the chat after
            // 5 s.
            if (chatController.hideDelay > 2)
                handler.sendEmptyMessageDelayed(61, chatController.hideDelay);
            cid = R.drawable.ic_no_chat_white;
        }
        // The returned drawable is the icon for the next action: the chat icon after hiding, the
        // no-chat icon after showing.
        return cid;
    }

    void updateStatusText(int action) {
        String status = action == 0? context.getString(R.string.lc_started) : context.getString(R.string.lc_stopped);
        // Reuses a line from the free pool and inserts it at index 0; when the pool is empty, the
        // status text is dropped.
        LiveChatManager.ChatLine l = chatController.freeLines.poll();
        if (l != null) {
            l.view.setText(status);
            l.view.setTextColor(0xffffffff);
            chatView.addChatView(l.view, 0);
        }
    }

    void show(StreamState ss, int screenWidth, int screenHeight, long time) {
        int[] lcpos = PrefsHelper.getLcPosition(context, time);
        chatView.applyLayout(windowManager, dragListener, screenWidth, screenHeight, lcpos);
        updateStatusText(0);
        if (ss.isLive()) initAlerts();
        // Restores the chat after a restart only if it was showing before (hideDelay still set)
        // and the stream is live.
        if (ss.isLive() && chatController.hideDelay > 0) {
            if (!chatView.isVisible())
                chatView.show();
            chatController.hideDelay = PrefsHelper.getLcHideDelay(context);
            if (chatController.hideDelay > 2)
                handler.sendEmptyMessageDelayed(61, chatController.hideDelay);
            else
                handler.removeMessages(61);
        }
    }

    void initAlerts() {

        if (chatController.chatMode == 1 || chatController.chatMode == 2) {
            // Bit 0x100 of the pref flags donations, and the low byte is the display mode.
            // Example: 0x102 gives donations on and mode 2, so the badge is always shown and bits
            // 0x200 and 0x400 are set.
            displayMode = PrefsHelper.getWnFlags(context, chatController.chatMode);
            boolean donations = (displayMode & 0x100) != 0;
            displayMode &= 0xff;
            boolean labsAlerts = PrefsHelper.getBoolPref(context, "sldoen");
            boolean flAlerts = PrefsHelper.getBoolPref(context, chatController.chatMode == 1? "twflen" : "ytflen");
            chatController.applyWorkerOptions(flAlerts, displayMode > 0, labsAlerts, donations);

            if (displayMode == 2)
                viewerBadge.show();
            else
                viewerBadge.hide();
            // Alert bits: 8 follower (mode 1), 0x40 subscriber (mode 2), 0x200 counter on, 0x400
            // donations; applyProperties reads them back.
            if (flAlerts && chatController.chatMode == 1)
                alertFlags |= 8;
            if (flAlerts && chatController.chatMode == 2)
                alertFlags |= 0x40;
            if (displayMode > 0)
                alertFlags |= 0x200;
            if (donations)
                alertFlags |= 0x400;

            // The status overlay is created and attached once, on the first live show, and reused
            // after that; stop only hides it.
            if (statusOverlay == null) {
                statusOverlay = new CameraPreviewOverlay(context, overlayType);
                statusOverlay.attach(windowManager);
            }
        }

    }

    /**
     * Only display mode 1 lets callers show or hide the badge; mode 2 keeps it shown and mode 0
     * keeps it hidden.
     */
    void setBadgeVisible(boolean visible) {
        if (viewerBadge != null) {
            if (displayMode == 1) {
                if (visible)
                    viewerBadge.show();
                else
                    viewerBadge.hide();
            }
        }
    }

    /**
     * Returns 1 when the status overlay was visible and drawn onto the canvas, and 0 when it was
     * absent, hidden or drawing threw.
     */
    int drawStatusOverlay(Canvas canvas) {
        int rv = 0;
        try {
            if (statusOverlay != null && statusOverlay.isVisible()) {
                statusOverlay.draw(canvas);
                rv = 1;
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        return rv;
    }

    /**
     * Moves the chat window by finger drag using raw screen coordinates, which do not shift as the
     * window moves under the finger.
     */
    private View.OnTouchListener dragListener = new View.OnTouchListener() {
        float downRawX;
        float downRawY;
        int startViewX;
        int startViewY;
        int moved;

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            int action = ev.getAction() & MotionEvent.ACTION_MASK;

            if (action == MotionEvent.ACTION_DOWN) {

                downRawX = ev.getRawX();
                downRawY = ev.getRawY();
                startViewX = chatView.getX();
                startViewY = chatView.getY();
                moved = 0;

            } else if (action == MotionEvent.ACTION_MOVE) {
                int x = (int)(ev.getRawX() - downRawX);
                int y = (int)(ev.getRawY() - downRawY);

                // Dragging starts only after a move of 26 px or more on either axis, then follows
                // every move. Example: a touch down at (100, 200) with the window at (50, 50),
                // followed by a move to (130, 205), gives dx 30, so the window goes to (80, 55).
                if (moved != 0 || Math.abs(x) >= 26 || Math.abs(y) >= 26) {
                    moved = 1;
                    try {
                        chatView.setPosition(x + startViewX, y + startViewY);
                        chatView.updateLayout(windowManager);
                    } catch (Exception e) {
                        Logger.info(e.getLocalizedMessage());
                        Logger.logException(e);
                    }
                }

            } else if (action == MotionEvent.ACTION_UP) {

                if (moved == 0) {
                    // onClick
                    chatController.startChatWorkers();
                }
            }
            // Returns false, so the touch is not consumed here and the view's own handling still
            // runs.
            return false;
        }
    };

    /**
     * Only the message codes below are accepted, and any other what value throws; returning true
     * marks each message as handled.
     */
    public final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 64: { // chat lines ready
                    LiveChatManager.ChatLine line;
                    // Each ready line goes in at index 0 after trimming to 10, so the count stays
                    // bounded.
                    while ((line = chatController.pollReadyLine()) != null) {
                        chatView.trimMessages(10, chatController);
                        chatView.addChatView(line.view, 0);
                    }
                    // Re-arms the auto-hide by replacing the pending hide, so the chat stays up
                    // for hideDelay ms after the last line.
                    if (chatController.hideDelay > 2) {
                        chatView.show();
                        handler.removeMessages(61);
                        handler.sendEmptyMessageDelayed(61, chatController.hideDelay);
                    }
                } break;

                case 63: { // chat status
                    // arg2 picks the action: 8 removes the messages matching the string in obj, 2
                    // does nothing, 1 restarts the workers, and any other value resets and shows
                    // the stopped line.
                    switch (msg.arg2) {
                        case 8:
                            chatView.removeMessagesFrom((String) msg.obj, chatController);
                            break;
                        case 2:
                            break;
                        case 1:
                            chatController.startChatWorkers();
                            break;
                        default:
                            chatController.resetYouTube();
                            chatView.clearMessages(chatController);
                            updateStatusText(1);
                            break;
                    }
                } break;

                case 65: { // show status overlay, retried while it is still visible
                    if (msg.arg1 == 1 && statusOverlay != null) {
                        // While a status is still showing, a copy of the message is posted again
                        // after 1024 ms, because the handler recycles the original once this call
                        // returns. Otherwise the new status shows and a hide follows 9999 ms
                        // later.
                        if (statusOverlay.isVisible()) {
                            Message m = Message.obtain();
                            m.copyFrom(msg);
                            handler.sendMessageDelayed(m, 1024);
                        } else {
                            statusOverlay.bind((String) msg.obj, msg.arg2);
                            statusOverlay.show();
                            handler.sendEmptyMessageDelayed(66, 9999);
                        }
                    }
                } break;

                case 66: { // hide status overlay
                    // Clears any other queued hide so a stale one cannot cut the next status
                    // short.
                    handler.removeMessages(66);
                    statusOverlay.clearIcon();
                    statusOverlay.hide();
                } break;

                case 61: { // hide chat
                    handler.removeMessages(61);
                    chatView.hide();
                } break;

                case 62: { // "started" status line
                    updateStatusText(0);
                } break;

                case 67: { // viewer badge text
                    // obj carries a char array, and arg1 is the number of characters to show from
                    // index 0.
                    viewerBadge.setText((char[]) msg.obj, 0, msg.arg1);
                } break;

                default: throw new RuntimeException("UNHANDLED MESSAGE: " + msg.what);
            }
            return true;
        }
    });

    public void applyProperties(AnalyticsEvent event, AnalyticsEvent twitchEvent){
        // Bit 0x200 gates the two count-related properties, which are left out when the counter is
        // off.
        final boolean viewerCountEnabled = (alertFlags & 0x200) != 0;
        StreamService.putProperty(event, EventProperty.VIEWER_COUNT_ENABLED, event.toYesNo(viewerCountEnabled), twitchEvent);
        if (viewerCountEnabled) {
            StreamService.putProperty(event, EventProperty.FOLLOWER_COUNT_ENABLED,
                    event.toYesNo((alertFlags & 0x400) != 0), twitchEvent);
            final String displayMode = this.displayMode == 2 ? "always" : "with_controls";
            StreamService.putProperty(event, EventProperty.VIEWER_FOLLOWER_COUNT_DISPLAY_MODE, displayMode, twitchEvent);
        }
        StreamService.putProperty(event, EventProperty.TWITCH_FOLLOWER_ALERTS_ENABLED, event.toYesNo((alertFlags & 8) != 0), twitchEvent);
        StreamService.putProperty(event, EventProperty.TWITCH_BITS_ALERTS_ENABLED, event.toYesNo((alertFlags & 0x20) != 0), twitchEvent);
        StreamService.putProperty(event, EventProperty.TWITCH_SUBSCRIBER_ALERTS_ENABLED, event.toYesNo((alertFlags & 0x10) != 0),twitchEvent);
        StreamService.putProperty(event, EventProperty.YOUTUBE_SUBSCRIBER_ALERTS_ENABLED, event.toYesNo((alertFlags & 0x40) != 0), twitchEvent);
        // The account counts as connected when the stored string pref is non-empty.
        final boolean labsConnected = PrefsHelper.getStringPref(context, "vl2118").length() > 0;
        StreamService.putProperty(event, EventProperty.STREAM_LABS_ACCOUNT_IS_CONNECTED, event.toYesNo(labsConnected), twitchEvent);
    }
}
