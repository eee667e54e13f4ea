/*
 * Connects a BaseStreamActivity to StreamService. bindToService starts and binds the service. The
 * ServiceConnection keeps the service instance and points its serviceHandler at this object's
 * handler, which relays messages to the activity held by a weak reference. Most other methods act
 * on the service only when isConnected reports both a live binding and an instance. Otherwise they
 * do nothing or return false, 0 or null. unbindFromService detaches the service's handler before
 * unbinding, so no messages arrive afterwards.
 */
package com.telsavia.screenstream;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.talmetec.client.AnalyticsEvent;
import com.telsavia.streamcore.Logger;
import com.telsavia.streamcore.PrefsHelper;
import com.telsavia.streamcore.StreamService;

import java.lang.ref.WeakReference;

public class StreamServiceConnector {
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast assumes the service runs in this process and hands out its LocalBinder.
            StreamService.LocalBinder binder = (StreamService.LocalBinder) service;
            StreamServiceConnector.this.service = binder.getService();
            if(StreamServiceConnector.this.service != null){
                StreamServiceConnector.this.service.setEventListener(ApplicationClass.Companion.getAnalyticsClient());
                StreamServiceConnector.this.service.serviceHandler = handler;
                // Posted rather than called directly, so the activity's onServiceBound runs on a
                // later pass of the looper, after this callback returns.
                handler.sendEmptyMessage(2);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // bound stays true, so isConnected reports false until the system reconnects and
            // onServiceConnected sets the instance again.
            StreamServiceConnector.this.service = null;
        }
    };

    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Message 2 reports the binding, and 10 passes a status pair in arg1 and arg2.
            // Messages 11 and 12 are copied with Message.obtain(msg), because the incoming message
            // is still in use by this dispatch, and forwarded only when the callback is a
            // HomeActivity. Unknown codes return false.
            switch(msg.what){
                case 2: //bound from home activity to the stream service
                    if(callbackRef != null && callbackRef.get() != null)
                        callbackRef.get().onServiceBound();
                    return true;
                case 10:
                    if(callbackRef != null && callbackRef.get() != null)
                        callbackRef.get().onServiceStatus(msg.arg1, msg.arg2);
                    return true;
                case 11: // purchase flow and purchase result go to the home screen's handler
                case 12:
                    if(callbackRef != null && callbackRef.get() instanceof HomeActivity)
                        ((HomeActivity) callbackRef.get()).handler.sendMessage(Message.obtain(msg));
                    return true;
            }
            return false;
        }
    });

    private StreamService service = null;
    private boolean bound = false;
    /**
     * Weak so the connector does not keep a finished activity alive. It is null after
     * clearCallback, and each handler case checks both the reference and its target.
     */
    private WeakReference <BaseStreamActivity> callbackRef;

    StreamServiceConnector(BaseStreamActivity callback) {
        callbackRef = new WeakReference<>(callback);
    }

    void launchPurchase(Activity activity, int streamTypeIndex, int reqId) {
        // The index selects the product code and billing type from parallel Logger arrays; only
        // the upper bound is checked. Otherwise an error is logged and no purchase starts.
        if (isConnected() && service.iabHelper != null && streamTypeIndex < Logger.productCodes.length) {
            service.iabHelper.launchPurchaseFlow(activity, Logger.productCodes[streamTypeIndex], Logger.billingTypes[streamTypeIndex], reqId, Logger.decodeKeyTwo());
        }
        else
            Logger.error("BUG: NULL in LPF");
    }

    /**
     * Every result goes to the Facebook callback manager first. Returns true only when the billing
     * helper consumed the result.
     */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        //Facebook SDK activity result
        com.facebook.CallbackManager.Factory.create().onActivityResult(requestCode, resultCode, data);
        //Continue with iab billing
        return isConnected() && service.iabHelper != null && service.iabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    void applyPurchase(int streamType) {
        if(isConnected()) {
            service.startBilling(streamType);
        }
    }

    void setCallback(BaseStreamActivity callback) {
        callbackRef = new WeakReference<>(callback);
    }

    void clearCallback() {
        this.callbackRef = null;
    }

    void sendServiceMessage(int what) {
        if(isConnected())
            service.mainHandler.sendEmptyMessage(what);
    }

    /**
     * startService comes first, so the service keeps running after unbinding. Bind flags are 0, so
     * binding alone does not create it. bound records whether bindService succeeded, and calls
     * made while bound are ignored.
     */
    void bindToService(Intent serviceIntent, Context c) {
        if (!bound) {
            c.startService(serviceIntent);
            bound = c.bindService(serviceIntent, serviceConnection, 0);
        }
    }

    /**
     * The service's handler is cleared even when not bound. The service reference is kept, but
     * isConnected turns false once bound is reset.
     */
    void unbindFromService(Context c) {
        if (service != null)
            service.serviceHandler = null;

        if (bound) {
            c.unbindService(serviceConnection);
            bound = false;
        }
    }

    long getStreamStartTime() {
        return isConnected() ? service.streamStartTime : 0;
    }

    /**
     * Unlike the other getters, this needs only a service instance, not a live binding, so it
     * still answers after unbindFromService.
     */
    long getRecordOffset() {
        return service != null ? service.premiumSince : 0;
    }

    void resetPurchases() {
        if(isConnected())
            service.premiumSince = 0L;
    }

    /**
     * Stores the purchase time as premiumSince and cancels the scheduled job with id 1.
     */
    void setPurchaseTime(long record_offset) {
        if(isConnected()) {
            service.premiumSince = record_offset;
            service.jobScheduler.cancel(1);
        }
    }

    boolean startStream(Logger.StreamSession session, int streamType) {
        return isConnected() && service.startStream(session, streamType);
    }

    void pressStop() {
        if(isConnected())
            service.onActionButton(R.id.id_button_stop);
    }

    boolean isConnected() {
        return bound && service != null;
    }

    /**
     * Returns false only when connected with both the overlay added and the face camera showing.
     * Without a connection it returns true.
     */
    boolean canStart() {
        return !isConnected() || !service.overlayController.overlayAdded || !service.faceCamController.isShowing();
    }

    void applyStreamProperties(AnalyticsEvent event, boolean changesOnly) {
        if(isConnected())
            service.applyStreamProperties(event, changesOnly);
    }

    boolean isDefaultMode() {
        return isConnected() && service.streamState.mode == 0;
    }

    boolean isPreviewing() {
        return isConnected() && service.streamState.isRunning();
    }

    boolean isDefaultState() {
        return isConnected() && service.streamState.state == 2;
    }

    /**
     * State values order the checks: isIdle covers state ≤ 2, isDefaultState exactly 2, and
     * isStreaming anything above 2. isRecordingMode also accepts phase 3.
     */
    boolean isIdle() {
        return isConnected() && service.streamState.state <= 2;
    }

    boolean isStreaming() {
        return isConnected() && service.streamState.state > 2;
    }

    /**
     * True with no connection or no encoder, or in mode 0 with an idle encoder. In mode 1 with an
     * encoder present it always returns false.
     */
    boolean isProjectionIdle() {
        return !isConnected() || service.encoder == null || (service.streamState.mode == 0 && service.encoder.isIdle());
    }

    void setMediaProjection(MediaProjection mp) {
        if(isConnected() && service.encoder != null)
            service.encoder.setMediaProjection(mp);
    }

    Logger.ScreenSize getResolution() {
        return isConnected() ? service.screenMetrics : null;
    }

    void destroyOverlays() {
        if(isConnected())
            service.overlayController.destroy();
    }

    void openControls() {
        if(isConnected())
            service.showControls();
    }

    void closeControls() {
        if(isConnected())
            service.overlayController.closeHotCorner();
    }

    boolean isRecordingMode() {
        return isConnected() && (service.streamState.state == 3 || service.streamState.phase == 3);
    }

    int getMirrorPort() {
        return isConnected() ? service.mirrorPort : 0;
    }

    boolean setStreamMode(Context context, boolean screen) {
        // Screen maps to mode 0, anything else to 1. Preference and service are updated only on a
        // change, and the return value reports whether one happened.
        int targetState = screen ? 0 : 1;
        if(isConnected() && service.streamState.mode != targetState) {
            PrefsHelper.putIntPref(context, "mode", targetState);
            service.streamState.mode = targetState;
            return true;
        }

        return false;
    }

    void hideChat() {
        if(isConnected())
            service.hideChat();
    }

    boolean hasCamera() {
        return isConnected() && service.faceCamController.hasVisiblePreview();
    }

    boolean isCameraActive() {
        return isConnected() && service.faceCamController.isShowing() && service.faceCamController.cameraHolder.isOpen();
    }

    void stopCamera() {
        if(isConnected())
            service.faceCamController.cameraHolder.stop();
    }

    void toggleCamera() {
        if(isConnected())
            service.onActionButton(R.id.id_button_camera_toggle);
    }

    boolean hasVideoSource() {
        return isConnected() && service.faceCamController != null && service.faceCamController.hasVisiblePreview();
    }

    boolean isWakeLockHeld() {
        return isConnected() && service.wakeLock.isHeld();
    }

    void setMuted(boolean is_muted) {
        // CameraController has no mute of its own (the camera carries no audio), so there is
        // nothing to apply.
    }

    /**
     * Only mutes and never unmutes. It toggles video mute through the service's action-button path
     * and then sets bit 2 of mutedFlags.
     */
    void toggleVideoMute() {
        if(isConnected() && !service.encoder.isVideoMuted()) {
            service.onActionButton(R.id.id_video_mute_toggle);
            service.mutedFlags |= 2;
        }
    }

    void restoreMuteStates() {
        if(isConnected())
            service.restoreMuteStates();
    }

    /**
     * Passes the target layer together with the overlay controller's current layer to the
     * face-camera controller.
     */
    void applyLayer(int targetLayerId) {
        if(isConnected())
            service.faceCamController.applyLayer(targetLayerId, service.overlayController.getCurrentLayer());
    }
}
