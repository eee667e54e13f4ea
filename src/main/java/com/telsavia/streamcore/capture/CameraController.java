/*
 * Drives the legacy android.hardware.Camera for a TextureView preview: opening a camera by index
 * with a fallback to the default camera, picking a preview size close to the screen, binding the
 * view's texture, and controlling zoom, focus, mirroring and display orientation. startPreview is
 * the entry point; it opens the camera if needed, chooses the size, binds the surface, sets the
 * recording hint, reads the zoom range and preview size, starts the preview and then calls
 * updateOrientation. Zoom, focus, orientation and restart do nothing while the previewing flag is
 * false. Failures in startPreview return a string resource id, and 0 means success.
 */
package com.telsavia.streamcore.capture;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;
import android.view.TextureView;

import com.telsavia.screenstream.R;
import com.telsavia.streamcore.Logger;
import com.telsavia.streamcore.PrefsHelper;

import java.util.List;

public class CameraController {
    /**
     * Index into the device's cameras; openCamera resets it to 0 once it reaches the camera count.
     */
    public int cameraId;
    private Camera.CameraInfo cameraInfo;
    private Camera camera = null;
    /**
     * Set only after Camera.startPreview succeeds and cleared by stopPreview or a failed restart.
     */
    public boolean previewing = false;
    
    /**
     * Holds the preview size as swapped by updateOrientation to match the display rotation.
     */
    public int previewWidth, previewHeight;
    /**
     * Zero means zoom is unsupported or the preview is stopped, which turns setZoomLevel into a
     * no-op.
     */
    public int maxZoom;
    private int zoomLevel;

    public CameraController(int cameraIdx) {
        previewing = false;
        cameraId = cameraIdx;
        cameraInfo = new Camera.CameraInfo();
    }

    private void openCamera() {
        // Releasing first ensures only one Camera object is held at a time.
        release();
        if (cameraId >= Camera.getNumberOfCameras()) cameraId = 0;
        Logger.error("open cam " + cameraId);
        try { camera = Camera.open(cameraId); } catch (Exception e) {
            camera = null;
            Logger.error("CameraOpen("+cameraId+") failed: "+e.toString());
        }
        // Camera.open() without an index opens the first back-facing camera, used when opening by
        // index failed.
        if (camera == null) {
            Logger.info("using default camera");
            try {
                camera = Camera.open();
            } catch (Exception e) {
                camera = null;
                Logger.error("CameraOpen(default) failed" + e.toString());
            }
        }
        // Facing and sensor orientation are read for cameraId; they drive mirroring and
        // updateOrientation.
        if (camera != null) try { Camera.getCameraInfo(cameraId, cameraInfo); }
            catch (Exception e) { }
    }

    /**
     * Only changes cameraId to the first front-facing camera and does not reopen; with no front
     * camera cameraId is unchanged.
     */
    public void selectFrontCamera() {
        try {
            Camera.CameraInfo ci = new Camera.CameraInfo();
            for (int i=0; i<Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, ci);
                if (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    Logger.info("using camera " + i);
                    cameraId = i;
                    return;
                }
            }
        } catch (Exception e) {
        }
    }

    public String getUsage()
    {
        if (camera == null || cameraInfo == null)
            return null;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            return "front";
        return "main";
    }

    public void switchCamera()
    {
        // Example with two cameras: id 1 becomes 2, which openCamera wraps to 0.
        cameraId++; openCamera();
    }

    public void restartAutoFocus()
    {
        if (!previewing) return;
        try {
            camera.cancelAutoFocus();
            // Cancels the running focus and starts a new one-shot focus without a callback.
            camera.autoFocus(null);
        } catch (Exception e) { }
    }

    public void applyFocusMode(Context context)
    {
        if (!previewing) return;
        // The preference defaults to true; continuous video focus is used only if supported,
        // otherwise auto focus.
        boolean doFocus = PrefsHelper.getBoolPrefOrTrue(context, "fcAfCont");
        try {
        Camera.Parameters p = camera.getParameters();
            List<String> supportedAF = p.getSupportedFocusModes();
            if (doFocus && supportedAF.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            else
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            camera.setParameters(p);
        } catch (Exception e) { }
    }

    public boolean applyMirror(Context context, TextureView view, int rotationMode)
    {
        boolean isFlipped = false;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            boolean useMirror = PrefsHelper.getBoolPrefOrTrue(context, "fcMirror");
            if (useMirror) isFlipped = true;
        }
        // The view is flipped only at rotation 0, though the return value still reports whether
        // mirroring applies.
        view.setScaleX((isFlipped) && (rotationMode == 0) ? -1.0f : 1.0f);
        return isFlipped;
    }

    /**
     * zoomIn and zoomOut update zoomLevel even when this call does nothing.
     */
    private void setZoomLevel(int z)
    {
        if (maxZoom == 0 || !previewing) return;
        try {
        if (camera != null) {
            Camera.Parameters p = camera.getParameters();
            p.setZoom(z);
            camera.setParameters(p);
        }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public void zoomIn(int delta)
    {
        zoomLevel += delta;
        // Example: maxZoom 30, zoomLevel 28, delta 5 gives 33, clamped to 30.
        if (zoomLevel > maxZoom) zoomLevel = maxZoom;
        setZoomLevel(zoomLevel);
    }

    public void zoomOut(int delta)
    {
        zoomLevel -= delta;
        if (zoomLevel < 0) zoomLevel = 0;
        setZoomLevel(zoomLevel);
    }

    public int startPreview(Context context, TextureView view, int rotationMode, int screenW, int screenH)
    {
        // An already running preview is left as is and reported as success.
        if (previewing) return 0;
        if (camera == null)
            openCamera();
        if (camera == null) {
            return R.string.e_ini_camera;
        }
        // A failed size choice is only logged; the preview continues at the camera's current size.
        try { choosePreviewSize(screenW, screenH); }
        catch (Exception e) { Logger.error("warn: setPreviewResolution on camera failed: "+e.toString()); }
        if (view == null) {
            Logger.info("Camera starting with null surface");
            try {
                camera.setPreviewTexture(null);
            } catch (Exception e) {
                Logger.error("Camera.setPreviewTexture(NULL) failed");
                Logger.error(e.toString());
                return R.string.e_conf_camera;
            }
        } else {
            try {
                SurfaceTexture tex = view.getSurfaceTexture();
                camera.setPreviewTexture(tex);
            } catch (Exception e) {
                Logger.error("Camera.setPreviewTexture failed: " + e.toString());
                return R.string.e_conf_camera;
            }
            applyMirror(context, view, 0);
        }
        
        try {
            Camera.Parameters p = camera.getParameters();
            p.setRecordingHint(true);
            camera.setParameters(p);
        } catch (Exception e) {
        }
        try {
        Camera.Parameters p = camera.getParameters();
        if (p.isZoomSupported()) {
            // Every start resets zoom to 0 and reloads the zoom range.
            zoomLevel = 0;
            maxZoom = p.getMaxZoom();
            // reset zoom
            p.setZoom(0);
            camera.setParameters(p);
        } else {
            maxZoom = 0;
        }
        // Read in sensor orientation here; updateOrientation swaps them afterwards.
        previewWidth = p.getPreviewSize().width;
        previewHeight = p.getPreviewSize().height;
        } catch (Exception e) { }

        try {
            camera.startPreview(); previewing = true;
        } catch (Exception e) {
            Logger.error("Camera.Start failed: " + e.toString());
            return R.string.e_start_camera;
        }
        updateOrientation(rotationMode);
        Logger.info("camera running (supposedly)");
        return 0;
    }

    public boolean restartPreview()
    {
        if (!previewing) return true;

        // Detaches the preview from any texture and restarts it; on failure the flag is cleared
        // and false is returned.
        camera.stopPreview();
        try {
            camera.setPreviewTexture(null);
            camera.startPreview();
        } catch (Exception e) {
            previewing = false;
            return false;
        }
        return true;
    }

    public void stopPreview()
    {
        if (previewing) {
            Logger.info("stop camera");
            camera.stopPreview();
            previewing = false;
            // Clearing maxZoom makes later zoom calls no-ops until the next start.
            maxZoom = 0;
        }
    }

    public boolean isOpen()
    {
        return camera != null;
    }

    /**
     * Applies the focus mode to a preview that FaceCamController.checkLayout has already started.
     */
    public void start(Context context)
    {
        applyFocusMode(context);
    }

    public void stop()
    {
        stopPreview();
    }

    public void release()
    {
        if (camera != null) {
            stopPreview();
            Logger.info("release camera");
            camera.release();
            camera = null;
        }
    }

    /**
     * Attaches a texture after the preview has been configured; returns false if the camera
     * rejects it.
     */
    public boolean setPreviewSurface(SurfaceTexture local)
    {
        boolean res = false;
        try {
            camera.setPreviewTexture(local);
            res = true;
        } catch (Exception e) {
            Logger.error("Camera.setPreviewSurface(LATE) failed");
            Logger.error(e.toString());
        }
        return res;
    }
    
    public void updateOrientation(int rotationMode) {
        if (camera == null || !previewing) return;
        int rotation = 0;
        // Surface rotation constants become degrees; any other value counts as 0.
        switch (rotationMode) {
        case Surface.ROTATION_90: rotation = 90; break;
        case Surface.ROTATION_180: rotation = 180; break;
        case Surface.ROTATION_270: rotation = 270; break;
        }
        
        int orientation;
        // Example: a front sensor at 270 with rotation 90 gives (270+90)%360=0, then
        // (360-0)%360=0; a back sensor at 90 with rotation 270 gives (90-270+360)%360=180.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            { orientation = (cameraInfo.orientation + rotation) % 360; orientation = (360 - orientation) % 360; }
        else orientation = (cameraInfo.orientation - rotation + 360) % 360;
        try { camera.setDisplayOrientation(orientation); }
        catch (Exception e) { Logger.error("Camera.setDisplayOrientation failed: " + e.toString()); }
        
        int ww = previewWidth, hh = previewHeight;
        // Makes the size portrait for rotations 0 and 180 and landscape for 90 and 270; for
        // example 1280x720 at rotation 0 becomes 720x1280, and a second call with the same
        // rotation leaves it unchanged.
        if (((rotation == 0 || rotation == 180) && ww > hh) || ((rotation == 90 || rotation == 270) && ww < hh)) {
            ww = previewHeight;
            hh = previewWidth;
        }
        previewWidth = ww;
        previewHeight = hh;
        Logger.info("Preview: " + ww + "x" + hh + ", Deg: " + rotation + ", Zoom: " + maxZoom);
    }
    
    private void choosePreviewSize(int wantWidth, int wantHeight)
    {
        Camera.Parameters parms = camera.getParameters();
        List<Camera.Size> sizes = parms.getSupportedPreviewSizes();
        // 2048 marks that no size was chosen, and as the starting difference it also excludes
        // sizes whose width differs by 2048 or more.
        int index = 2048;
        int minDiff = 2048;
        int minDiffH = 2048;
        
        // The request is made landscape to match the camera's size list; example: 1080x1920
        // becomes 1920x1080 with ratio about 1.778.
        if (wantWidth < wantHeight) { int ch = wantWidth; wantWidth = wantHeight; wantHeight = ch; }
        float reqRatio = (float)wantWidth / wantHeight;
        Logger.info("requested size: "+wantWidth+"x"+wantHeight);
        // first try sizes with the same aspect ratio, then any size
        for (int i = 0; i < sizes.size(); i++) {
            Camera.Size s = sizes.get(i);
            if (Math.abs((float)s.width / s.height - reqRatio) > 0.001f) continue;
            int dw = sizeDistance(s.width, wantWidth);
            int dh = sizeDistance(s.height, wantHeight);
            // Picks the smallest width difference, breaking ties by height difference; for
            // 1920x1080 a listed 1920x1080 (dw 0) beats 1280x720 (dw 640).
            if (dw < minDiff || (dw == minDiff && dh < minDiffH)) {
                minDiff = dw; minDiffH = dh; index = i;
            }
        }
        if (index < sizes.size()) {
            parms.setPreviewSize(sizes.get(index).width, sizes.get(index).height);
            camera.setParameters(parms);
            return;
        }
        // No size matched the aspect ratio, so the same search runs over all sizes.
        minDiff = 2048; minDiffH = 2048; index = 2048;
        for (int i = 0; i < sizes.size(); i++) {
            Camera.Size s = sizes.get(i);
            int dw = sizeDistance(s.width, wantWidth);
            int dh = sizeDistance(s.height, wantHeight);
            if (dw < minDiff || (dw == minDiff && dh < minDiffH)) {
                minDiff = dw; minDiffH = dh; index = i;
            }
        }
        if (index < sizes.size()) {
            parms.setPreviewSize(sizes.get(index).width, sizes.get(index).height);
            camera.setParameters(parms);
            return;
        }
    }
    static int sizeDistance(int a, int b) { return (a > b)?(a - b):(b - a); }
}
