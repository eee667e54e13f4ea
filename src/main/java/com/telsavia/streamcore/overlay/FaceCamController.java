/*
 * Runs a floating camera-preview window (CameraOverlay) and the CameraController behind it, and
 * links both to the stream state and encoder. Surface events and touch gestures do not start or
 * stop the camera directly; they post numbered messages to the shared Handler. The touch listener
 * drags the window, pinch-zooms while the blackout (fullscreen) layer is shown, resizes the window
 * from the size button at 16:9, and turns taps into single or double tap messages. init() must run
 * before most methods, which use previewWindow without a null check, and several also need
 * snapshot, which getCameraIcon creates when it is still null. When streamState.mode is 1 and the
 * stream is live, layout changes are also sent to the encoder through updateCameraOverlay(2).
 */
package com.telsavia.streamcore.overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;

import com.telsavia.screenstream.R;
import com.telsavia.streamcore.Logger;
import com.telsavia.streamcore.PrefsHelper;
import com.telsavia.streamcore.StreamState;
import com.telsavia.streamcore.capture.CameraController;
import com.telsavia.streamcore.engine.StreamEncoder;

public class FaceCamController {

    private StreamEncoder engine;
    private WindowManager windowManager;
    private StreamState streamState;
    private Context context;

    public CameraController cameraHolder;
    public CameraOverlay previewWindow;
    /**
     * Saved camera window settings. setFullscreen stores the pre-fullscreen bounds here, and
     * applyRotation reads them back to restore the window.
     */
    public PrefsHelper.CameraConfig snapshot;
    private Handler handler;

    public FaceCamController(Context ctx, Handler hnd, StreamEncoder liveEngine, WindowManager windowMgr, StreamState captureState) {
        context = ctx;
        engine = liveEngine;
        windowManager = windowMgr;
        streamState = captureState;
        handler = hnd;
        // The camera controller is built once, from the "camvn" preference. previewWindow stays
        // null until init(), and isShowing() is true only while its window is attached.
        cameraHolder = new CameraController(PrefsHelper.getIntPref(ctx, "camvn"));
        previewWindow = null;
    }

    private final TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            // Removing before sending keeps at most one pending message 17 for each new surface.
            handler.removeMessages(17);
            handler.sendEmptyMessage(17);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // Message 18 is sent only while the camera is previewing. Returning false tells the
            // TextureView not to release the texture itself.
            if (cameraHolder.previewing) {
                handler.sendEmptyMessage(18);
            }
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        // Gesture state shared across events: the raw down point and the window position at down.
        // beginScale reuses previewX/previewY for the starting width and height, and during a
        // pinch touchRawX holds the last finger span.
        float touchRawX, touchRawY, previewX, previewY, scaledWidth, scaledHeight;
        int touchMode; // 0 - none, 1 - drag, 2 - pinch/zoom, 3 - other

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent event) {
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            if (action == MotionEvent.ACTION_DOWN) {
                touchRawX = event.getRawX();
                touchRawY = event.getRawY();
                // The size button runs its own resize gesture and consumes all of its events.
                if (view.getId() == R.id.id_button_camera_size) {
                    beginScale();
                    return true;
                }

                // track finger movement (drag) or zoom
                touchMode = 0;
                // A locked camera window cannot be moved while live; returning false leaves the
                // event unconsumed.
                if (snapshot.camLocked && streamState.isLive()) {
                    return false;
                }

                previewX = previewWindow.getX();
                previewY = previewWindow.getY();
            } else if (action == MotionEvent.ACTION_MOVE) {
                if (view.getId() == R.id.id_button_camera_size) {
                    scaleWindow(event);
                    return true;
                }
                if (touchMode == 2) {
                    // pinch/zoom
                    float span = (float) pointerSpan(event);
                    // Each 8 px of span change is one zoom step; e.g. a span growing from 200 to
                    // 240 calls zoomIn(5). The span is stored so the next step counts from this
                    // event.
                    if (span > touchRawX) {
                        cameraHolder.zoomIn((int) (span - touchRawX) / 8);
                    } else if (span < touchRawX) {
                        cameraHolder.zoomOut((int) (touchRawX - span) / 8);
                    }
                    touchRawX = span;
                    return false;
                } else if (touchMode == 3) {
                    // other action
                    return false;
                }

                // detect move
                int xDiff = (int) (event.getRawX() - touchRawX);
                int yDiff = (int) (event.getRawY() - touchRawY);
                // A drag starts only after the finger moves 26 px or more on an axis from the down
                // point. After that touchMode is 1 and every move repositions the window, even a
                // small one.
                if (touchMode == 0 && Math.abs(xDiff) < 26 && Math.abs(yDiff) < 26) {
                    return false;
                }
                touchMode = 1;
                if (snapshot.camLocked && streamState.isLive()) {
                    return false;
                }

                if (previewWindow.isBlackoutVisible()) {
                    // camera fullscreen cannot be dragged
                    return false;
                }

                try {
                    // New position is the window origin at down plus the total finger offset, so
                    // the window follows the finger without drift.
                    previewWindow.setPosition(((int) previewX) + xDiff, ((int) previewY) + yDiff);
                    previewWindow.updateLayout(windowManager);
                } catch (Exception ex) {
                    Logger.logException(ex);
                }

            } else if (action == MotionEvent.ACTION_UP) {
                if (view.getId() == R.id.id_button_camera_size) {
                    finishGesture();
                    return true;
                }

                if (touchMode != 0) {
                    // not just a tap
                    return false;
                }

                // single or double tap
                if (handler.hasMessages(13)) {
                    // double tap
                    handler.removeMessages(13);
                    handler.sendEmptyMessage(14);
                } else {
                    handler.sendEmptyMessageDelayed(13, 256);
                }
            } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
                // A second finger starts a pinch only when the camera reports zoom and the
                // blackout layer is shown. Otherwise touchMode 3 makes later moves do nothing; a
                // span of 8 px or less leaves touchMode unchanged.
                if (cameraHolder.maxZoom == 0 || !previewWindow.isBlackoutVisible()) {
                    // no zoom
                    touchMode = 3;
                } else {
                    float span = (float) pointerSpan(event);
                    if (span > 8) {
                        touchMode = 2;
                        touchRawX = span;
                    }
                }
            } else if (action == MotionEvent.ACTION_POINTER_UP) {
                // Lifting one finger ends the pinch, and moves are ignored until the next
                // ACTION_DOWN.
                touchMode = 3;
            }

            return false;
        }

        // previewX/previewY hold the starting size here, not a position. Controls are hidden and
        // the pivot moved to the top-left so that scaling grows the frame from that corner.
        void beginScale() {
            previewX = previewWindow.getWidth();
            previewY = previewWindow.getHeight();
            scaledWidth = previewX;
            scaledHeight = previewY;
            previewWindow.setControlsVisibility(View.GONE);
            previewWindow.previewFrame.setPivotX(0);
            previewWindow.previewFrame.setPivotY(0);
        }

        void scaleWindow(MotionEvent event) {
            float xDiff = event.getRawX() - touchRawX;
            float yDiff = event.getRawY() - touchRawY;

            // Finger movement under 8 px on both axes from the down point is ignored.
            if (Math.abs(xDiff) < 8 && Math.abs(yDiff) < 8) {
                return;
            }

            float newWidth = previewX + xDiff;
            float newHeight = previewY + yDiff;
            // Keeps 16:9 in the window's current orientation, and the larger new side drives the
            // other; e.g. landscape 480x270 dragged by (+100,+20) gives 580x290, so the height
            // becomes 580*9/16 = 326.25.
            if (previewX < previewY) {
                // portrait - width lesser
                if (newWidth > newHeight) {
                    newHeight = newWidth * 16 / 9;
                } else {
                    newWidth = newHeight * 9 / 16;
                }
            } else {
                // landscape - height lesser
                if (newWidth > newHeight) {
                    newHeight = newWidth * 9 / 16;
                } else {
                    newWidth = newHeight * 16 / 9;
                }
            }

            // A result below 240 on either side is rejected, and the last scaled size stays.
            if (newWidth < 240 || newHeight < 240) {
                return;
            }

            // Changes under 8 px on both sides are skipped to avoid layout updates for tiny moves.
            if (Logger.absDifference(newWidth, scaledWidth) < 8 &&
                    Logger.absDifference(newHeight, scaledHeight) < 8) {
                return;
            }

            scaledWidth = newWidth;
            scaledHeight = newHeight;

            // Only growth on both sides resizes the real window at once. Anything else just scales
            // the preview frame visually, and finishGesture sets the real size when the finger
            // lifts.
            if (scaledWidth > previewX && scaledHeight > previewY) {
                // update to new dimensions
                commitScale();
                if (streamState.mode == 1 && streamState.isLive()) {
                    engine.updateCameraOverlay(2);
                }

            } else {
                // do not apply dimensions
                // scale preview only
                float xScale = newWidth / previewX;
                float yScale = newHeight / previewY;
                previewWindow.previewFrame.setScaleX(xScale);
                previewWindow.previewFrame.setScaleY(yScale);
            }

        }

        // Visual scale goes back to 1 before the window takes the rounded scaled size, so the
        // frame does not end up scaled twice.
        void commitScale() {
            previewWindow.previewFrame.setScaleX(1);
            previewWindow.previewFrame.setScaleY(1);
            previewWindow.setSize(Math.round(scaledWidth), Math.round(scaledHeight));
            previewWindow.updateLayout(windowManager);
        }

        // On release the size is committed. When not live in mode 1 and the camera preview is
        // smaller than the new window on either side, the preview is stopped and message 17 posted
        // after 50 ms. Message 36 is then re-posted once.
        void finishGesture() {
            commitScale();
            if (streamState.mode == 1 && streamState.isLive()) {
                engine.updateCameraOverlay(2);
            } else if (cameraHolder.previewWidth < previewWindow.getWidth() || cameraHolder.previewHeight < previewWindow.getHeight()) {
                cameraHolder.stopPreview();
                handler.sendEmptyMessageDelayed(17, 50);
            }
            previewWindow.setControlsVisibility(View.VISIBLE);
            handler.removeMessages(36);
            handler.sendEmptyMessage(36);
        }

    };

    /**
     * Distance between the first two pointers; e.g. pointers at (0,0) and (30,40) give 50.
     */
    private static double pointerSpan(MotionEvent event) {
        try {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return Math.sqrt(x * x + y * y);
        } catch (Exception ex) {
            Logger.logException(ex);
            float x = event.getX();
            float y = event.getY();
            return Math.sqrt(x * x + y * y);
        }
    }

    /**
     * Creates the overlay with both listeners, adds it to the window manager, then applies the
     * saved settings if a snapshot exists.
     */
    public void init(View.OnClickListener buttonListener, int densityDpi, int windowType) {
        previewWindow = new CameraOverlay(context, buttonListener, touchListener, surfaceListener, null, windowType);
        previewWindow.attach(windowManager);
        applySnapshot();
    }

    public boolean isShowing() {
        return previewWindow != null && previewWindow.attached;
    }

    public void hide() {
        previewWindow.setRotateLocked(false);
        applySnapshot();
    }

    public void show() {
        if (previewWindow != null) {
            previewWindow.makeNotFocusable();
            previewWindow.setRotateLocked(true);
        }
    }

    public void destroy() {
        cameraHolder.release();
        try {
            if (previewWindow != null) {
                previewWindow.detach(windowManager);
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    public boolean isCameraOpen() {
        return cameraHolder.previewing;
    }

    public boolean hasVisiblePreview() {
        // A width of 2 or less is the collapsed state set by getCameraIcon, so it counts as not
        // visible.
        return previewWindow != null && previewWindow.isVisible() && previewWindow.getWidth() > 2;
    }

    public void restart() {
        if (previewWindow.isBlackoutVisible()) {
            // setFullscreen also stops the preview. The 2,2 size is only used when entering
            // fullscreen, so it is ignored here.
            setFullscreen(false, 2, 2); // leaves fullscreen
        } else {
            cameraHolder.stopPreview();
        }
        // Message 22 is posted after 8192 ms in both branches.
        handler.sendEmptyMessageDelayed(22, 8192);
    }

    public int getCameraIcon()
    {
        // Returns 0 when live in mode 1, where the window is collapsed or restored rather than
        // hidden. Otherwise it toggles visibility and returns the icon for the new state: the
        // camera icon after hiding, the no-camera icon after showing.
        int icon = 0;
        if (streamState.isLive() && streamState.mode == 1) {
            if (previewWindow.getWidth() > 2) {
                // Collapse to an untouchable 2x2 window at (-1,-1). The negative x makes
                // applyRotation, called from applySnapshot on the next toggle, restore the saved
                // size and position.
                previewWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                previewWindow.setSize(2, 2);
                previewWindow.setPosition(-1, -1);
                previewWindow.updateLayout(windowManager);
                previewWindow.setControlsVisibility(View.GONE);
            } else {
                previewWindow.setControlsVisibility(View.VISIBLE);
                previewWindow.makeNotFocusable();
                applySnapshot();
            }
        } else {
            previewWindow.setControlsVisibility(View.VISIBLE);
            // On first use outside live mode 1, a new snapshot is created and loaded with the
            // saved camera size.
            if (snapshot == null) {
                snapshot = (new PrefsHelper()).new CameraConfig();
                PrefsHelper.loadCameraSize(context, snapshot);
                applySnapshot();
            }

            if (previewWindow.isVisible()) {
                // Hiding sends message 18 at once; showing posts message 17 after 256 ms.
                handler.sendEmptyMessage(18);
                previewWindow.hide();
                icon = R.drawable.ic_camera_white;
            } else {
                handler.sendEmptyMessageDelayed(17, 256);
                previewWindow.show();
                previewWindow.setControlsVisibility(View.VISIBLE);
                icon = R.drawable.ic_no_camera_white;
            }

        }

        return icon;
    }

    public void reset() {
        if (previewWindow.isResizable()) {
            // cam auto-focus
            cameraHolder.restartAutoFocus();
        } else {
            previewWindow.setControlsVisibility(View.VISIBLE);
        }
    }

    public boolean trySwapCamera() {
        // Switching only happens while previewing. Mirroring is reapplied for the new camera, the
        // preview is flipped, and message 17 is posted after 100 ms.
        if (cameraHolder.previewing) {
            cameraHolder.switchCamera();
            cameraHolder.applyMirror(context, previewWindow.getPreviewView(), streamState.mode);
            previewWindow.flipPreview();
            handler.sendEmptyMessageDelayed(17, 100);
            return true;
        }
        return false;
    }

    /**
     * Reloads the camera settings into the existing snapshot on every call, so preference changes
     * take effect; nothing happens when snapshot is null. A ghosted camera window is made
     * untouchable only while live.
     */
    public void applySnapshot() {
        if (snapshot != null) {
            PrefsHelper.loadCameraSettings(context, snapshot);
            applyRotation();
            if (snapshot.camGhost && streamState.isLive()) {
                previewWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            } else {
                previewWindow.makeNotFocusable();
            }
            previewWindow.updateLayout(windowManager);
            cameraHolder.applyFocusMode(context);

            if (streamState.mode == 1 && streamState.isLive()) {
                engine.updateCameraOverlay(2);
            }
        }
    }

    /**
     * Applies opacity and mirroring to the window; when live in mode 1 the encoder also gets the
     * mirror flag as 1 or 0.
     */
    public void applyRotation() {
        float alpha = PrefsHelper.opacityFactor(snapshot.camOpacity);
        previewWindow.setAlpha(alpha);
        boolean mirrored = cameraHolder.applyMirror(context, previewWindow.getPreviewView(), streamState.mode);

        if (streamState.isLive() && streamState.mode == 1) {
            engine.setCameraMirror(mirrored ? 1 : 0);
        }

        // x < 0 - position and size are restored from the snapshot
        // size for fullscreen must not be overwritten
        if (!previewWindow.isBlackoutVisible() && previewWindow.getX() < 0) {
            previewWindow.setSize(snapshot.camWidth, snapshot.camHeight);
            previewWindow.setPosition(snapshot.camX, snapshot.camY);
            // for landscape width is always larger than height
            int rotation = windowManager.getDefaultDisplay().getRotation();
            // Portrait rotations force width <= height and the others width >= height; e.g. a
            // saved 480x270 under ROTATION_0 becomes 270x480.
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                if (previewWindow.getWidth() > previewWindow.getHeight())
                    previewWindow.swapDimensions();
            } else {
                if (previewWindow.getWidth() < previewWindow.getHeight())
                    previewWindow.swapDimensions();
            }
        }
    }

    /**
     * Toggles fullscreen. Leaving sets x to -1 so applyRotation restores the saved bounds.
     * Entering first saves the current bounds into snapshot, then fills the client area at full
     * opacity. The camera is stopped either way, and message 17 is posted after 64 ms only when
     * autofocusAfter is true.
     */
    public void setFullscreen(boolean autofocusAfter, int clientWidth, int clientHeight) {
        cameraHolder.stopPreview();
        boolean blackout = false;
        if (previewWindow.isBlackoutVisible()) {
            previewWindow.setBlackoutVisibility(View.GONE);
            previewWindow.setResizeVisibility(View.VISIBLE);
            previewWindow.setPosition(-1, 0);
            applyRotation(); // restore size
        } else {
            snapshot.camX = previewWindow.getX();
            snapshot.camY = previewWindow.getY();
            snapshot.camWidth = previewWindow.getWidth();
            snapshot.camHeight = previewWindow.getHeight();
            // fullscreen
            previewWindow.setPosition(0, 0);
            previewWindow.setSize(clientWidth, clientHeight);
            previewWindow.setAlpha(1);
            previewWindow.setBlackoutVisibility(View.VISIBLE);
            previewWindow.setResizeVisibility(View.GONE);
            blackout = true;
        }

        previewWindow.updateLayout(windowManager);
        previewWindow.setFullscreenIcon(blackout);

        if (autofocusAfter) {
            handler.sendEmptyMessageDelayed(17, 64);
        }
    }

    public void applyLayer(int resolutionPref, int mirrorMode) {

        try {

            // Position stays 0,0 unless both the window and the snapshot exist. Any exception ends
            // the method quietly, which also skips the size save below.
            int camX = 0;
            int camY = 0;
            if (previewWindow != null && snapshot != null) {
                camX = previewWindow.getX();
                camY = previewWindow.getY();
            }
            PrefsHelper.saveSectionSettings(context, resolutionPref, mirrorMode, cameraHolder.cameraId, camX, camY);

        } catch (Exception ex) {
            return;
        }

        try {
            int w, h;
            w = previewWindow.getWidth();
            h = previewWindow.getHeight();
            // Size is saved only outside fullscreen, at 240 or more on both sides, and in
            // landscape order; e.g. 270x480 is stored as 480x270.
            if (previewWindow.isBlackoutVisible() || w < 240 || h < 240) {
                // larger previously saved size not changed in special states
            } else {
                // make w >= h
                if (w < h) {
                    int temp = w;
                    w = h;
                    h = temp;
                }

                // save landscape resolution
                PrefsHelper.saveCameraSize(context, w, h);
            }
        } catch (Exception ex) {
            return;
        }

    }

    public void onScreenChanged(int screenWidth, int screenHeight, int displayRotation) {
        // keep the preview inside the screen and match its orientation to the display rotation
        boolean layoutModified = false;
        // A window past the right or bottom edge is moved to (screenWidth, screenHeight). The
        // layout is pushed only when something changed, but the camera orientation is always
        // updated.
        if (previewWindow.getX() > screenWidth || previewWindow.getY() > screenHeight) {
            previewWindow.setPosition(screenWidth, screenHeight);
            layoutModified = true;
        }

        if (displayRotation == Surface.ROTATION_0 || displayRotation == Surface.ROTATION_180) {
            if (previewWindow.getWidth() > previewWindow.getHeight()) {
                previewWindow.swapDimensions();
                layoutModified = true;
            }
        } else {
            if (previewWindow.getWidth() < previewWindow.getHeight()) {
                previewWindow.swapDimensions();
                layoutModified = true;
            }
        }

        if (layoutModified) {
            previewWindow.updateLayout(windowManager);
        }

        cameraHolder.updateOrientation(displayRotation);

        if (streamState.mode == 1 && streamState.isLive()) {
            engine.updateCameraOverlay(2);
        }
    }

    public int checkLayout(int pref, int streamWidth, int streamHeight) {
        int previewWidth;
        // In mode 2, or live in mode 1, the preview has no view and uses the stream size. For
        // streams under 720 px high, a window larger than the stream supplies the size instead;
        // e.g. stream 640x360 with window 800x450 starts at 800x450. Otherwise the preview draws
        // into the window's view at the window's size.
        if (streamState.mode == 2 || (streamState.mode == 1 && streamState.isLive())) {
            if (streamHeight < 720) {
                if (previewWindow.getWidth() > streamWidth || previewWindow.getHeight() > streamHeight) {
                    streamWidth = previewWindow.getWidth();
                    streamHeight = previewWindow.getHeight();
                }
            }
            previewWidth = cameraHolder.startPreview(context, null, pref, streamWidth, streamHeight);
        } else {
            previewWidth = cameraHolder.startPreview(context, previewWindow.getPreviewView(), pref, previewWindow.getWidth(), previewWindow.getHeight());
        }

        return previewWidth;
    }

}
