/*
 * Owns and coordinates every floating overlay window of a live screen stream. The constructor
 * chooses the window type and attaches a hidden dialog at once. show builds the hot corner, panel,
 * snow, control bar and muted-text windows on the first call, and refreshBitmaps then updates the
 * overlays and re-adds several windows on each call. applyState syncs mute icons, the watermark,
 * chat controls and mode-dependent buttons. draw paints web overlays, the preview and, outside
 * mode 0, status, watermark and snow onto a frame canvas. destroy only hides the windows;
 * detachViews removes them from the WindowManager.
 */
package com.telsavia.streamcore.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.telsavia.screenstream.R;
import com.telsavia.streamcore.Logger;
import com.telsavia.streamcore.PrefsHelper;
import com.telsavia.streamcore.StreamState;

public class OverlayController {

    private WindowManager windowManager;
    private Handler handler;
    private Context context;
    private StreamState settings;
    /**
     * Holds the msgId of the dialog shown last; onDialogButton reads it and resets it to 0.
     */
    private int dialogMode;
    private SnowOverlay snowOverlay;

    public PanelOverlay panel;
    public ButtonOverlay hotCorner;
    public ControlBarOverlay controlBar;


    public ImageOverlay preview;
    public OverlayManager overlayState;
    public WebOverlayManager webOverlays;

    public TextOverlay mutedOverlay;
    public WatermarkOverlay watermark;

    public View dialogView;
    public int windowType;
    /**
     * Records whether the dialog window could be added; when false, the error has already been
     * logged.
     */
    public boolean overlayAdded;

    public OverlayController(Context context, WindowManager windowManager, Handler handler,
                             StreamState settings, View.OnClickListener clickDialog) {
        this.windowManager = windowManager;
        this.handler = handler;
        this.settings = settings;
        this.context = context;
        dialogMode = 0;

        if (Build.VERSION.SDK_INT >= 26) {
            windowType = 2038; // TYPE_APPLICATION_OVERLAY
        } else {
            windowType = 2002; // TYPE_PHONE
        }

        overlayState = new OverlayManager(context, windowManager, windowType);
        webOverlays = new WebOverlayManager(context);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        LayoutInflater inflater = LayoutInflater.from(context);

        dialogView = inflater.inflate(R.layout.dialog, null);
        dialogView.setVisibility(View.GONE);
        // Both dialog buttons share the caller's listener; this class only reacts to the dialog
        // through onBackPressed.
        dialogView.findViewById(R.id.dlgBtn1).setOnClickListener(clickDialog);
        dialogView.findViewById(R.id.dlgBtn2).setOnClickListener(clickDialog);

        try {
            windowManager.addView(dialogView, params);
            overlayAdded = true;
        } catch (Exception ignored) {
            Logger.error("Error adding overlay view. perms??");
            overlayAdded = false;
        }

    }

    /**
     * Each view is detached in its own try so one failure cannot leave the later windows attached.
     */
    public void detachViews() {
        overlayState.destroy();
        webOverlays.removeAll(windowManager);

        try {
            // removeView on a view that is not attached throws, so the attachment check comes
            // first.
            if (dialogView != null && dialogView.isAttachedToWindow()) {
                windowManager.removeView(dialogView);
            }
        } catch (Exception ignored) { }

        if (panel != null) {
            try {
                panel.detach(windowManager);
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
        try {
            if (controlBar != null)
                controlBar.detach(windowManager);
        } catch (Exception e) {
            Logger.logException(e);
        }
        try {
            if (hotCorner != null)
                hotCorner.detach(windowManager);
        } catch (Exception e) {
            Logger.logException(e);
        }
        if (preview != null) {
            try {
                preview.detach(windowManager);
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        if (watermark != null) {
            try {
                watermark.detach(windowManager);
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
        if (mutedOverlay != null) {
            try {
                mutedOverlay.detach(windowManager);
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        try {
            if (snowOverlay != null) {
                snowOverlay.detach(windowManager);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /* Panel */
    public void toggle() {
        // Requires panel to exist, so call it only after show. The panel opens only while live,
        // and opening it hides the control bar.
        if (panel.isVisible()) {
            panel.hide();
        } else if (settings.isLive()) {
            panel.show();
            hideControls();
        }
    }

    public int getCurrentLayer() {
        return panel != null ? panel.getStrokeColor() : 0;
    }

    /**
     * Hides the overlays but keeps them attached, so a later show call only refreshes them because
     * panel is already set. controlBar must exist here.
     */
    public void destroy() {

        overlayState.stop();

        if (panel != null) {
            if (panel.isVisible())
                this.toggle();

            if (hotCorner != null)
                hotCorner.hide();

            hideControls();
        }
        if (preview != null)
            preview.hide();

        if (watermark != null) {
            watermark.hide();
        }
        if (mutedOverlay != null)
            mutedOverlay.hide();

        webOverlays.hideAll();

        this.controlBar.resetIcons();

        if (snowOverlay != null) {
            snowOverlay.hide();
        }
    }

    /**
     * Resets YouTube chat state and removes every web overlay window.
     */
    public void refresh() {
        overlayState.chatController.resetYouTube();
        webOverlays.removeAll(windowManager);
    }

    /**
     * Does nothing until show has created the hot corner. c ends up true when updateGravity
     * reports a change, or when the stream is live and the hot corner is hidden with its flag set.
     * Then message 24 is posted after 256 ms. Each later step has its own try so that one failure
     * does not skip the rest.
     */
    public void refreshBitmaps(int width, int height, long timeActive) {
        if (hotCorner != null) {
            boolean c = hotCorner.updateGravity(context, windowManager, timeActive);
            if (settings.isLive() && !hotCorner.isVisible() && hotCorner.isFlagSet()) {
                c = true;
            } else if (hotCorner.isVisible() && !hotCorner.isFlagSet()) {
                hotCorner.hide();
            }

            if (c) {
                handler.sendEmptyMessageDelayed(24, 256);
            }

            try {
                overlayState.show(this.settings, width, height, timeActive);
            } catch (Exception e) {
                Logger.logException(e);
            }

            try {
                webOverlays.update(this.settings, context, windowManager, windowType, width, height, timeActive);
            } catch (Exception e) {
                Logger.logException(e);
            }

            try {
                updatePreview(timeActive);
            } catch (Exception e) {
                Logger.logException(e);
            }
            try {
                reattachViews();
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    private void updatePreview(long timeActive) {
        // Runs only while live and once timeActive reaches 384. Null C1 settings remove the
        // preview; otherwise the preview is created and attached once, then updated on every call.
        if (settings.isLive() && timeActive >= 3 * 128) {
            int[] userSettings = PrefsHelper.getC1Settings(context);
            if (userSettings == null) {
                if (preview != null) {
                    preview.detach(windowManager);
                    preview = null;
                }
            } else {
                if (preview == null) {
                    preview = new ImageOverlay(context, windowType);
                    preview.attach(windowManager);
                }
                preview.updateImage(context, windowManager, userSettings);
            }
        }
    }

    /**
     * Removes and re-adds the watermark, control bar, viewer badge and muted overlay, in that
     * order, each in its own try. Only SecurityException and IllegalArgumentException are
     * swallowed; other exceptions reach the caller.
     */
    private void reattachViews() {
        try {
            if (watermark != null) {
                watermark.detach(windowManager);
                watermark.attach(windowManager);
            }
        } catch (SecurityException | IllegalArgumentException ignored) { }

        try {
            if (controlBar != null) {
                controlBar.detach(windowManager);
                controlBar.attach(windowManager);
            }
        } catch (SecurityException | IllegalArgumentException ignored) { }

        try {
            if (overlayState.viewerBadge != null) {
                overlayState.viewerBadge.detach(windowManager);
                overlayState.viewerBadge.attach(windowManager);
            }
        } catch (SecurityException | IllegalArgumentException ignored) { }

        try {
            if (mutedOverlay != null) {
                mutedOverlay.detach(windowManager);
                mutedOverlay.attach(windowManager);
            }
        } catch (SecurityException | IllegalArgumentException ignored) { }
    }

    public void show(
            Logger.ScreenSize currentSize,
            long timeActive,
            View.OnLongClickListener longLick,
            View.OnClickListener clickListener) {

        // panel marks whether the build below has run. If the panel constructor throws, panel
        // stays null and the next call builds every overlay again.
        if (this.panel != null) {
            this.refreshBitmaps(currentSize.width, currentSize.height, timeActive);
        } else {

            try {
                hotCorner = new ButtonOverlay(
                        context,
                        windowType,
                        R.id.id_button_hot_corner,
                        clickListener,
                        longLick);
                // If attach throws, the field still holds an overlay that is not attached.
                hotCorner.attach(windowManager);
            } catch (WindowManager.BadTokenException | SecurityException e) {
                Logger.error(e.getLocalizedMessage());
            }

            try {
                // The panel gets the dialog view so it can work with the shared dialog.
                panel = new PanelOverlay(context, windowType, currentSize.densityDpi, clickListener, dialogView);
                panel.attach(windowManager);
            } catch (WindowManager.BadTokenException | SecurityException e) {
                Logger.error(e.getLocalizedMessage());
            }

            try {
                snowOverlay = new SnowOverlay(context, windowType);
                snowOverlay.attach(windowManager);
            } catch (WindowManager.BadTokenException | SecurityException e) {
                Logger.error(e.getLocalizedMessage());
            }

            // Starts overlayState with the screen size between the snow and control bar windows
            // being added.
            overlayState.start(currentSize.width, currentSize.height);

            try {
                controlBar = new ControlBarOverlay(
                        context,
                        clickListener,
                        currentSize.densityDpi,
                        windowType);
                controlBar.attach(windowManager);
            } catch (WindowManager.BadTokenException | SecurityException e) {
                Logger.error(e.getLocalizedMessage());
            }

            try {
                mutedOverlay = new TextOverlay(context, windowType);
                mutedOverlay.attach(windowManager);
            } catch (WindowManager.BadTokenException | SecurityException e) {
                Logger.error(e.getLocalizedMessage());
            }

            this.refreshBitmaps(currentSize.width, currentSize.height, timeActive);
        }
    }

    public void applyState(boolean isMicMuted, boolean isVideoMuted,
                           Logger.ScreenSize cs, long timeActive) {
        // Only switches icons to their muted form; the unmuted icons are restored by resetIcons in
        // destroy.
        if (isMicMuted)
            this.controlBar.setMicIcon(R.drawable.ic_no_mic_white);

        if (isVideoMuted) {
            this.controlBar.setVideoIcon(R.drawable.ic_no_video);
            this.mutedOverlay.setMessage(R.string.v_muted);
            this.mutedOverlay.show();
        }

        // The watermark exists only while timeActive is below 968. For example, at 500 it is
        // created or shown, and at 1000 it is detached and dropped.
        if (timeActive < 968) {

            if (this.watermark == null) {
                try {
                    this.watermark = new WatermarkOverlay(context, windowType);
                    this.watermark.attach(windowManager);
                } catch (WindowManager.BadTokenException e) {
                    Logger.error(e.getLocalizedMessage());
                }
            } else {
                this.watermark.show();
            }

            // Mode 1 uses a 12 sp watermark and other modes use 18 sp.
            this.watermark.setFontSize(settings.mode == 1 ? 12 : 18);

        } else if (this.watermark != null) {
            this.watermark.detach(windowManager);
            this.watermark = null;
        }

        if (this.hotCorner.isFlagSet()) {
            handler.sendEmptyMessageDelayed(24, 256);
        } else {
            this.hotCorner.hide();
        }

        // The chat button is shown only while streaming. With the "lcstart" preference set, chat
        // is toggled on each call.
        if (overlayState.isStreaming()) {
            this.controlBar.setChatVisible(true);

            if (PrefsHelper.getBoolPref(context, "lcstart")) {
                overlayState.toggleChat();
            }

            this.overlayState.updateAlertFlags();
        } else {
            this.controlBar.setChatVisible(false);
        }

        this.overlayState.initAlerts();
        // The draw and camera buttons appear only in mode 0.
        this.controlBar.setDrawVisible(this.settings.mode == 0);

        this.controlBar.setCameraVisible(this.settings.mode == 0);
        updatePreview(timeActive);
        webOverlays.update(settings, context, windowManager, windowType,
                cs.width, cs.height, timeActive);

        this.reattachViews();
    }

    /**
     * Builds the overlays on the first call. showButton and show run every time, but only once the hot
     * corner exists.
     */
    public void showOrUpdate(Logger.ScreenSize cs, long timeActive, View.OnLongClickListener longLick, View.OnClickListener clickListener) {
        if (hotCorner == null) {
            this.show(cs, timeActive, longLick, clickListener);
        }

        // Checked again because show can leave hotCorner null when its constructor throws.
        if (hotCorner != null) {
            hotCorner.showButton();
            hotCorner.show();
        }
    }

    public void setStatus(int messageId, String str1, String str2, String str3, String str4) {
        // Alert flags are cleared before the new status message starts.
        overlayState.alertFlags = 0;
        overlayState.chatController.startChat(messageId, str1, str2, str3, str4);
    }

    public int getStatusMode() {
        return overlayState.chatController.chatMode;
    }

    public void closeHotCorner() {
        // Hides only the button part. The whole hot-corner overlay stays while live and is hidden
        // otherwise.
        if (hotCorner != null && hotCorner.isShowing()) {
            hotCorner.hideButton();
            if (!settings.isLive())
                hotCorner.hide();
        }
    }

    /**
     * The viewer badge follows the control bar, shown and hidden with it. controlBar must exist.
     */
    public void toggleControls() {
        if (!controlBar.isVisible()) {
            controlBar.show();
            overlayState.setBadgeVisible(true);
        } else
            hideControls();
    }

    public void hideControls() {
        if (controlBar != null) {
            controlBar.hide();
        }
        overlayState.setBadgeVisible(false);
    }

    public void showDialog(int msgId, String msg) {
            TextView title = dialogView.findViewById(R.id.dlgText);
            // Case 3 has no break, so it shows the second button and then falls into case 4 to set
            // the text. Other ids keep the previous text.
            switch (msgId) {
                case 3:
                    dialogView.findViewById(R.id.dlgBtn2)
                            .setVisibility(View.VISIBLE);
                case 4:
                    title.setText(msg);
                    break;
            }
            dialogView.setVisibility(View.VISIBLE);
            this.dialogMode = msgId;
    }

    /**
     * Only dialog mode 3 does anything. Pressing dlgBtn2 hides it and posts message 10 with arg1
     * 9; any other view just hides dlgBtn2. The mode is then reset to 0 either way.
     */
    private void onDialogButton(View view) {
        if (this.dialogMode == 3) {
            if (view.getId() == R.id.dlgBtn2) {
                view.setVisibility(View.GONE);

                Message dMsg = Message.obtain();
                dMsg.what = 10;
                dMsg.arg1 = 9;
                handler.sendMessage(dMsg);
            } else {
                dialogView.findViewById(R.id.dlgBtn2)
                        .setVisibility(View.GONE);
            }
        }
        this.dialogMode = 0;
    }

    /* PUBLIC INTERFACE */
    public boolean onBackPressed() {
        boolean consumed = true;

        if (dialogView.getVisibility() != View.GONE) {
            dialogView.setVisibility(View.GONE);
            this.onDialogButton(dialogView);
        } else if (panel != null && panel.dismissColorPicker()) {
            // consumed by the panel
        } else {
            consumed = false;
        }

        return consumed;
    }

    /**
     * Returns 1 when anything was drawn onto the frame canvas, and 0 otherwise. The watermark,
     * snow and overlayState status overlay are drawn into the frame only when mode is not 0.
     */
    public int draw(Canvas canvas) {
        int drawn = 0;
        // Web overlays are painted first, so anything drawn later in this method lands on top of
        // them.
        if (1 == webOverlays.draw(settings, canvas)) {
            drawn = 1;
        }

        try {
            // In mode 1 the preview is drawn even while it has its own window.
            if (preview != null && (preview.canvasOnly || settings.mode == 1)) {
                preview.draw(canvas);
                drawn = 1;
            }
        } catch (Exception e) {
            Logger.logException(e);
        }


        if (settings.mode != 0) {

            if (1 == overlayState.drawStatusOverlay(canvas)) {
                drawn = 1;
            }

            try {
                // Counts as drawn whenever the watermark exists, whether it is shown or hidden.
                if (watermark != null) {
                    watermark.draw(canvas);
                    drawn = 1;
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
            try {
                if (snowOverlay != null) {
                    snowOverlay.draw(canvas);
                    drawn = 1;
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        return drawn;
    }

    /**
     * Has no effect before show has created the snow overlay.
     */
    public void setSnowVisible(boolean isVisible) {
        if (snowOverlay != null)
            snowOverlay.setSnowing(isVisible);
    }
}
