/*
 * Runs a foreground Android service that owns the screen-capture encoder, the overlay windows and
 * the face-cam window, and drives their whole lifecycle from one main-thread Handler whose message
 * codes carry encoder, camera, mirror-server and billing events. A stream starts through
 * startStream or startMirrorStream, which prepare the encoder and then begin capture either
 * directly or after the camera layout check of message 17. Stops and failures arrive as messages 3
 * and 4, which tear down, may restart once, and return to the idle notification. Notification
 * broadcasts, screen-off and phone-state changes and overlay clicks mostly end in onActionButton.
 * Bound clients reach the instance through LocalBinder and may attach serviceHandler, which
 * postToHandler feeds status messages; analytics go to an optional StreamAnalytics listener and a
 * shared Tracker.
 */
package com.telsavia.streamcore;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Icon;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.telsavia.screenstream.R;
import com.telsavia.streamcore.engine.MessageSender;
import com.telsavia.streamcore.engine.StreamEncoder;
import com.telsavia.streamcore.overlay.FaceCamController;
import com.telsavia.streamcore.overlay.RippleView;
import com.telsavia.streamcore.overlay.OverlayController;
import com.talmetec.client.AnalyticsEvent;
import com.talmetec.client.EventProperty;
import com.talmetec.client.EventType;
import com.talmetec.client.StreamAnalytics;
import com.talmetec.client.StreamPlatform;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.android.billing.ItemChecker;
import com.android.billing.ItemStore;

import java.util.Locale;

/**
 * Most fields are assigned in onCreate, and the handler cases and receivers dereference them
 * without null checks, so every message or broadcast handled here relies on onCreate having
 * completed first.
 */
public class StreamService extends Service {
    /**
     * Shared with both controllers. Its state is 2 at creation and after release, 3 once recording
     * starts, 4 when live and 5 after a live stop. Its phase follows the mirror server: 0 stopped,
     * 1 after an error, 3 listening, 4 a session connected. Its mode picks the camera path, and 2
     * only lasts while the camera starts before encoding.
     */
    public StreamState streamState;
    public StreamEncoder encoder;
    public OverlayController overlayController;
    public FaceCamController faceCamController;
    public ItemChecker iabHelper;
    /**
     * A SCREEN_DIM wake lock. It is acquired in message 25 only when the pref wklock is set
     * (default true). It is released in message 4 and in onDestroy.
     */
    public PowerManager.WakeLock wakeLock = null;
    /**
     * Real display size in pixels plus density. onConfigurationChanged rewrites width and height,
     * so after a rotation the two values are swapped.
     */
    public Logger.ScreenSize screenMetrics;
    /**
     * Listening port of the mirror server, taken from arg2 of message 29 when arg1 is 0.
     */
    public int mirrorPort;
    /**
     * Bit 0 marks audio and bit 1 marks video muted by an incoming call. Only those bits are
     * undone when the call ends; a manual toggle or a new live start clears them.
     */
    public int mutedFlags;
    /**
     * Set to 1 or 2 by startStream, 4 by startMirrorStream and 0 for other stream types;
     * reportStreamEnd maps these to a StreamPlatform and ignores any other value.
     */
    public int streamPlatform;
    /**
     * Attached from outside the service. While it is null, postToHandler drops messages and
     * returns 0, and several receiver and click paths fall back to opening the home activity.
     */
    public Handler serviceHandler;
    /**
     * Wall-clock start of capture in ms. It stays 0 until a capture first starts, which keeps
     * reportStreamEnd from running before any stream. Message 3 measures the failure lifetime from
     * this value.
     */
    public long streamStartTime;
    /**
     * Written only by message 1002. Its magnitude gates features here: it must exceed 96 for
     * hot-corner action labels, and a mirror connection with arg2 1 is refused below 127.
     */
    public long premiumSince;
    /**
     * Used to schedule CheckItemsJob when billing setup or purchase checks fail, and to cancel job
     * id 1 once a positive check time is saved.
     */
    public JobScheduler jobScheduler;

    /**
     * When null, dispatchEvent silently drops every AnalyticsEvent.
     */
    StreamAnalytics eventListener;
    // contains first catched event parameters
    AnalyticsEvent pendingEvent;
    WindowManager windowManager;
    /**
     * Always this service, so every call through it acts on the same instance.
     */
    StreamService appContext;
    /**
     * Stays null below API 26 or when no NotificationManager is available. On API 26 and later
     * showNotification then returns without calling startForeground.
     */
    NotificationChannel notificationChannel;
    final IBinder binder = new LocalBinder();
    /**
     * Each one is built on its first use and reused, so the text, icons and actions are fixed for
     * the life of the service.
     */
    Notification idleNotification,
            liveNotification;

    /**
     * Holds the check mode passed to startBilling. A billing service error shows a dialog only
     * while it is positive, and message 1001 forwards it to serviceHandler as message 11 before
     * resetting it to 0.
     */
    int pendingRetries = 0;
    // check if controlReceiver registered
    boolean receiverRegistered = false,
        // flag to restart stream
            restartPending = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same binder, so all clients share this one service instance.
        return binder;
    }

    public class LocalBinder extends Binder {
        /**
         * Returns the outer instance directly. This works only for clients in the same process,
         * which must cast the IBinder to LocalBinder.
         */
        public StreamService getService() {
            return StreamService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After the process is killed, START_STICKY makes the system recreate the service with a
        // null intent. In that case the queued work is discarded and message 1 stops the service
        // instead of leaving it running idle.
        if(intent == null) {
            Logger.info("started with null intent - bailing");
            mainHandler.removeCallbacksAndMessages(null);
            mainHandler.sendEmptyMessage(1);
        }

        // Run until explicitly stopped.
        return START_STICKY;
    }

    public void setEventListener(StreamAnalytics eventListener) {
        // Replaces any earlier listener. Passing null turns off event dispatch.
        this.eventListener = eventListener;
    }

    @Override
    public void onCreate() {
        // The order here matters. The encoder and both controllers need mainHandler, which as a
        // field initializer already exists when onCreate runs. The controllers need windowManager
        // and screenMetrics. The receiver is registered only after the controllers exist, because
        // its callbacks use them.
        super.onCreate();
        appContext = this;

        premiumSince = 0L;
        liveNotification = null;
        idleNotification = null;
        pendingEvent = null;

        PowerManager powerManager = (PowerManager) getSystemService(
                Context.POWER_SERVICE);
        // Wake locks are reference counted by default, which is why setWakeLockHeld acquires only
        // when the lock is not already held.
        wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK, "AceStreamWifiLock");

        streamState = new StreamState();
        // init encoder
        encoder = new StreamEncoder(mainHandler);

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        // get screen details
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        Point size = new Point();
        // getRealSize reports the full display including system bars. The encoder and the overlays
        // use this full size, while only the density comes from DisplayMetrics.
        windowManager.getDefaultDisplay().getRealSize(size);
        screenMetrics = new Logger.ScreenSize();
        screenMetrics.densityDpi = metrics.densityDpi;
        screenMetrics.width = size.x;
        screenMetrics.height = size.y;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)
                    appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationChannel = notificationManager.getNotificationChannel("default");

                // An existing channel with id default is reused. A new one is created at low
                // importance with no sound or vibration, because Android keeps a channel's
                // settings once it has been created.
                if (null == notificationChannel) {
                    notificationChannel = new NotificationChannel("default", "default",
                            NotificationManager.IMPORTANCE_LOW);
                    notificationChannel.setDescription("default");
                    notificationChannel.setSound(null, null);
                    notificationChannel.setVibrationPattern(null);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            } else
                notificationChannel = null;
        }

        // The overlay controller is built first because the face-cam init reads its overlayAdded
        // and windowType values.
        overlayController = new OverlayController(appContext, windowManager, mainHandler,
                streamState, clickListener);
        faceCamController = new FaceCamController(appContext, mainHandler, encoder, windowManager, streamState);
        // The face cam is set up here only when the overlay's dialog window was added.
        if (overlayController.overlayAdded) {
            faceCamController.init(clickListener, screenMetrics.densityDpi, overlayController.windowType);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.telsavia.screenstream.APP");
        filter.addAction("com.telsavia.screenstream.STOP");
        filter.addAction("com.telsavia.screenstream.CTRL");
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // On API 33 and later the receiver is not exported. The notification PendingIntents still
        // reach it because each intent sets this package explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(controlReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(controlReceiver, filter);
        receiverRegistered = true;

        // Enters the foreground at once with the idle notification, so the service keeps running
        // before any stream starts.
        showNotification(false);
        streamState.state = 2;  // default state
        // Mode comes from the int pref mode, and onEncoderPrepared and message 17 branch on it.
        streamState.mode = PrefsHelper.getIntPref(this, "mode");

        // The Tracker is shared through a static field, so every service instance reports to the
        // same tracker object.
        analytics = getAnalyticsTracker();
        if (analytics != null) {
            analytics.setScreenName("StreamService");
            analytics.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    Tracker analytics;

    public synchronized Tracker getAnalyticsTracker() {
        // Synchronized lazy creation: the first caller builds the tracker from the
        // R.xml.global_tracker config, and later calls return that same object.
        if (analyticsTracker == null) {
            analyticsTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        }
        return analyticsTracker;
    }

    static Tracker analyticsTracker;

    @Override
    public void onDestroy() {
        // Queued messages are cleared first so that no delayed work, such as release, restart or
        // the 996 ms mute restore, runs against controllers that are being torn down.
        super.onDestroy();
        Logger.info("service destroy");
        pendingEvent = null;

        mainHandler.removeCallbacksAndMessages(null);
        // The flag guards against a second unregisterReceiver, which Android rejects with
        // IllegalArgumentException.
        if(receiverRegistered) {
            unregisterReceiver(controlReceiver);
            receiverRegistered = false;
        }
        overlayController.detachViews();
        faceCamController.destroy();

        // The release runs with state code 0.
        encoder.releaseAll(0);

        if (iabHelper != null)
            iabHelper.stop();

        // Passing true also removes the ongoing notification.
        stopForeground(true);

        // The release happens only when the lock is held, because releasing an unheld
        // reference-counted wake lock throws.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    final BroadcastReceiver controlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Routes the notification actions (STOP and APP), the notification body tap (CTRL),
            // screen-off and phone-state broadcasts. The action string is compared against each
            // registered action in turn.
            if (intent.getAction().equals("com.telsavia.screenstream.STOP")) {
                onActionButton(R.id.id_button_stop);
            } else if (intent.getAction().equals("com.telsavia.screenstream.CTRL")) {
                // CTRL opens the home activity only when showHome stays 1. While live, that needs
                // no serviceHandler and a visible blackout. When not live, it needs only that no
                // serviceHandler is attached.
                int showHome = 1;
                if (streamState.isLive()) {
                    // toggle stream buttons
                    overlayController.toggleControls();
                    if (serviceHandler != null || !faceCamController.previewWindow.isBlackoutVisible())
                        showHome = 0;
                } else if (serviceHandler != null)
                    showHome = 0;

                if (showHome > 0)
                    openHomeActivity(0);
            } else if (intent.getAction().equals("com.telsavia.screenstream.APP")) {
                // The APP action opens the home activity only when no client handler is attached.
                if (serviceHandler == null)
                    openHomeActivity(0);
                // API 31 and later refuse this broadcast with a SecurityException.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                    context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            } else if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                // Screen off stops the stream only when live and the pref stscr is set now.
                if (streamState.isLive() && PrefsHelper.getBoolPref(context, "stscr")) {
                    onActionButton(R.id.id_button_stop);
                }
            } else if(intent.getAction().equals(
                    TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                // Auto-mute applies only while live and when the pref vcallmute is set (default
                // true). The call state comes from TelephonyManager.EXTRA_STATE.
                if(streamState.isLive() &&
                        PrefsHelper.getBoolPrefOrTrue(context, "vcallmute")) {
                    String tmp = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                    if (tmp.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                        // On ringing, each medium not already muted gets muted and its bit
                        // recorded. Media the user had muted before the call get no bit, so the
                        // call end leaves them muted.
                        if (!encoder.isAudioMuted()) {
                            onActionButton(R.id.id_button_mute_toggle);
                            // The bit is set after onActionButton, because the toggle itself
                            // clears that bit through its mask.
                            mutedFlags |= 0x01;
                        }
                        if (!encoder.isVideoMuted()) {
                            onActionButton(R.id.id_video_mute_toggle);
                            mutedFlags |= (0x01 << 1);
                        }
                    } else if (tmp.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                        // When the phone returns to idle, the restore runs after a 996 ms delay on
                        // the main thread.
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                restoreMuteStates();
                            }
                        }, 996);
                    }
                }
            }
        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // When the overlay handles the click as a back action, it returns true and the click
            // goes no further.
            if(!overlayController.onBackPressed())
                onButtonClicked(view.getId());
        }
    };

    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // When the overlay consumes the event, the long click counts as handled. Otherwise
            // only the hot-corner button handles it, and every other view returns false so that
            // normal click handling can follow.
            boolean handled = true;
            if(!overlayController.onBackPressed()) {
                if(view.getId() == R.id.id_button_hot_corner) {
                    // Action argument 0 selects the long-tap mapping, while 15 and 16 are the
                    // single- and double-tap message codes.
                    onHotCornerAction(0);
                } else {
                    handled = false;
                }
            }
            return handled;
        }
    };

    public void startBilling(int checkMode) {
        // Only one ItemChecker is created. Later calls reuse it and, when checkMode is positive,
        // ask serviceHandler for message 11 right away.
        if (iabHelper == null) {
            try {
                // Stored before construction so that the setup result messages 1000 and 1001 can
                // still see the requested check mode.
                pendingRetries = checkMode;
                iabHelper = new ItemChecker(appContext,
                        mainHandler, Logger.decodeKeyOne());
                iabHelper.start();
            } catch(Exception e) {
                Logger.logException(e);
                // When setup throws, the check is deferred to a scheduled job instead of being
                // retried here.
                CheckItemsJob.scheduleJob(appContext, jobScheduler);
            }
        } else {
            // already connected
            if (checkMode > 0)
                postToHandler(11, checkMode, 0, null);
        }
    }

    public static void putProperty(AnalyticsEvent event, EventProperty property, String value, AnalyticsEvent pendingEvent) {
        // Each property is guarded on its own, so one failing value does not stop
        // applyStreamProperties from adding the rest.
        try {
            event.addPropertyUnlessSame(property, value, pendingEvent);
        } catch(Exception e) {
            Logger.logException(e);
        }
    }

    void setWakeLockHeld(boolean shouldHold) {
        // Both branches report the new state to serviceHandler as message 10 with arg1 3 for held
        // and 4 for released, even when the lock was already in that state.
        if (shouldHold) {
            if (!wakeLock.isHeld())
                wakeLock.acquire();
            postToHandler(10, 3, 0, null);
        } else {
            if (wakeLock.isHeld())
                wakeLock.release();
            postToHandler(10, 4, 0, null);
        }
    }

    public boolean startStream(Logger.StreamSession session, int streamType) {
        // Reads the engine settings fresh from prefs for each start, builds the target URL,
        // prepares the encoder in push mode (port 0), then records the platform and hands off to
        // onEncoderPrepared.
        boolean prepareResult = true;

        StreamEncoder.EncoderOptions encoderOpts = encoder.new EncoderOptions();
        PrefsHelper.applyEngineSettings(appContext, encoderOpts);
        // A slash is inserted only when a key is present and the server URL lacks a trailing one.
        // For example, srv/app plus k1 gives srv/app/k1, srv/app/ plus k1 gives the same, and an
        // empty key leaves srv/app unchanged.
        StringBuilder streamUrl = new StringBuilder();
        streamUrl.append(session.serverUrl);
        if (session.streamKey.length() > 0) {
            if (!session.serverUrl.endsWith("/")) streamUrl.append("/");
            streamUrl.append(session.streamKey);
        }

        // On failure, dialog code 3 shows the encoder-init error and false is returned. Nothing is
        // started, and streamPlatform keeps its previous value.
        if(!encoder.prepare(appContext, encoderOpts, streamUrl.toString(), 0,
                screenMetrics.densityDpi)) {
            prepareResult = false;
            overlayController.showDialog(3,
                    appContext.getString(R.string.e_encoder_init));
        } else {
            // stream prepared - start capture
            int streamPlatform = 0;
            String channelId = null,
                    channelTitle = null;

            // Type 0 reads ChannelInfo details and becomes platform 1; type 1 reads BroadcastInfo
            // and becomes platform 2. Any other type shows platform 0 with no channel data. The
            // cast fails if details does not match the type.
            if (streamType == 0) {
                channelTitle = session.streamlabsToken;
                channelId = ((Logger.ChannelInfo) session.details).id;
                streamPlatform = 1;
            } else if (streamType == 1) {
                channelTitle = session.streamlabsToken;
                channelId = ((Logger.BroadcastInfo) session.details).id;
                streamPlatform = 2;
            }

            // Saved in the field so that reportStreamEnd can label the stream when it ends.
            this.streamPlatform = streamPlatform;
            overlayController.setStatus(streamPlatform,
                    session.username, session.authorization, channelTitle, channelId);
            onEncoderPrepared();
        }
        return prepareResult;
    }

    boolean startEncoderPipeline() {
        // Restarts capture after a failure, reusing the URL from the last prepare. Message 4 is
        // its only caller here. A false result makes message 4 send message 3 again.
        if(streamState.mode == 1 &&
                !faceCamController.cameraHolder.isOpen())
            // cannot do this when camera is shut off
            return false;

        // Resetting the start time means a further failure is measured from the restart, so
        // another automatic restart needs another full minute of streaming.
        streamStartTime = System.currentTimeMillis();

        StreamEncoder.EncoderOptions encoderOpts = encoder.new EncoderOptions();
        PrefsHelper.applyEngineSettings(appContext, encoderOpts);

        boolean prepareResult = true;
        // The restart reuses the previous encoder URL. prepare and startScreenRecord must succeed.
        if (!encoder.prepare(appContext, encoderOpts,
                encoder.encoderUrl, 0,
                screenMetrics.densityDpi)
                || !encoder.startScreenRecord(appContext))
            prepareResult = false;

        return prepareResult;
    }

    boolean startMirrorStream(int listenPort) {
        // Prepares the encoder with an empty URL and the accepted connection passed as listenPort,
        // so the encoded output goes to that mirror client instead of a server.
        StreamEncoder.EncoderOptions encoderOpts = encoder.new EncoderOptions();
        boolean result = false;
        PrefsHelper.applyEngineSettings(appContext, encoderOpts);

        Logger.info("mirror stream");

        if (!encoder.prepare(appContext, encoderOpts,
                "", listenPort,
                screenMetrics.densityDpi)) {
            overlayController.showDialog(3,
                    appContext.getString(R.string.e_encoder_init));
        } else {
            // Platform 4 is reported as OTHER at stream end, and the overlay status is cleared to
            // mode 0 with no account data.
            streamPlatform = 4;
            overlayController.setStatus(0, null, null, null, null);
            onEncoderPrepared();
            result = true;
        }
        return result;
    }

    void onEncoderPrepared() {
        // In mode 1, capture waits for the camera. Mode switches to 2 and encoding begins from
        // message 17, which sees mode 2, puts it back to 1 and calls startEncoderNow. A visible
        // preview is stopped and message 17 sent at once; otherwise the camera toggle path runs.
        // Any other mode starts capture immediately.
        if (streamState.mode == 1) {
            streamState.mode = 2;
            if (faceCamController.previewWindow.isVisible()) {
                faceCamController.cameraHolder.stop();
                mainHandler.sendEmptyMessage(17);
            } else {
                onButtonClicked(R.id.id_button_camera_toggle);
            }
        } else
            startEncoderNow();
    }

    void startEncoderNow() {
        // The start time is stamped here so that both the failure lifetime and the reported stream
        // duration count from when capture began.
        streamStartTime = System.currentTimeMillis();
        // State 3: recording started, not live yet (message 5 with arg1 4 sets 4).
        streamState.state = 3;
        // If screen recording cannot start, MessageSender.sendStopMessage is called with
        // mainHandler and 10.
        if(!encoder.startScreenRecord(appContext))
            MessageSender.sendStopMessage(mainHandler, 10);
    }

    void stopStreaming() {
        // Stops the encoder and closes the overlay but does not release the pipeline; that happens
        // in message 4. The analytics baseline is dropped so that the next stream reports every
        // property again.
        try {
            Logger.info("service: stop called");
            pendingEvent = null;
            encoder.stop();
            overlayController.destroy();

            // Only a live stream moves to state 5 and tells serviceHandler with message 10, arg1
            // 8. A stream still at state 3 keeps its state.
            if (streamState.isLive()) {
                streamState.state = 5;
                postToHandler(10, 8, 0, null);
            }
            // A stop that lands while the camera is starting (mode 2) puts mode back to 1, so the
            // next start waits for the camera again.
            if (streamState.mode == 2)
                streamState.mode = 1;
        } catch(NullPointerException ignore) {}
    }

    // get framework to show us a "notification"
    void showNotification(boolean live) {
        // Both PendingIntents below use request code 0 and differ only by action, so each action
        // string maps to one broadcast intent. API 26 and later builds need the channel; older
        // builds silence the notification on the builder instead.
        Notification.Builder builder;
        Notification.Action action0, actionOpenApp;
        // building notification is different for oreo+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // no channel means oreo errored
            if(null == notificationChannel)
                return;

            builder = new Notification.Builder(appContext, notificationChannel.getId());
            action0 = new Notification.Action.Builder(Icon.createWithResource(appContext,
                    R.drawable.ic_stop_white),
                    appContext.getString(R.string.stop),
                    PendingIntent.getBroadcast(appContext, 0,
                            new Intent("com.telsavia.screenstream.STOP")
                                    .setPackage(getPackageName()), PendingIntent.FLAG_IMMUTABLE)).build();
            actionOpenApp = new Notification.Action.Builder(Icon.createWithResource(appContext,
                    R.drawable.ic_up_square_w),
                    appContext.getString(R.string.open_app),
                    PendingIntent.getBroadcast(this, 0,
                            new Intent("com.telsavia.screenstream.APP")
                                    .setPackage(getPackageName()), PendingIntent.FLAG_IMMUTABLE)).build();
        } else {
            builder = new Notification.Builder(appContext);
            // we don't use the channel here
            builder.setSound(null).setVibrate(null);

            action0 = new Notification.Action.Builder(R.drawable.ic_stop_white,
                    appContext.getString(R.string.stop),
                    PendingIntent.getBroadcast(appContext, 0,
                            new Intent("com.telsavia.screenstream.STOP")
                                    .setPackage(getPackageName()), 0))
                    .build();
            actionOpenApp = new Notification.Action.Builder(R.drawable.ic_up_square_w,
                    appContext.getString(R.string.open_app),
                    PendingIntent.getBroadcast(this, 0,
                            new Intent("com.telsavia.screenstream.APP")
                                    .setPackage(getPackageName()), 0)).build();
        }

        // The live notification carries stop and open-app actions, while the idle one has none.
        // Both send CTRL when tapped. Building happens once, so the actions made on later calls go
        // unused.
        if (live) {
            if (null == liveNotification) {
                builder.setContentTitle(appContext.getString(R.string.app_name))
                        .setColor(appContext.getResources().getColor(R.color.colorPrimary))
                        .setContentIntent(PendingIntent.getBroadcast(this, 0,
                                new Intent("com.telsavia.screenstream.CTRL")
                                        .setPackage(getPackageName()), PendingIntent.FLAG_IMMUTABLE))
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setOngoing(true).setOnlyAlertOnce(true)
                        .addAction(action0).addAction(actionOpenApp)
                        .setContentText(appContext.getString(R.string.n_live))
                        .setSmallIcon(R.drawable.ic_online_w);
                liveNotification = builder.build();
            }
            // Both notifications use foreground id 1, so switching between live and idle replaces
            // the same ongoing notification.
            appContext.startForeground(1, liveNotification);
        } else {
            if (null == idleNotification) {
                builder.setContentTitle(appContext.getString(R.string.app_name))
                        .setSmallIcon(R.drawable.ic_notif_idle)
                        .setColor(appContext.getResources().getColor(R.color.colorPrimary))
                        .setContentIntent(PendingIntent.getBroadcast(this, 0,
                                new Intent("com.telsavia.screenstream.CTRL")
                                        .setPackage(getPackageName()), PendingIntent.FLAG_IMMUTABLE))
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setOngoing(true).setOnlyAlertOnce(true)
                        .setContentText(appContext.getString(R.string.n_stopped));
                idleNotification = builder.build();
            }

            appContext.startForeground(1, idleNotification);
        }
    }

    void openHomeActivity(int delayMS) {
        // Only a zero delay does anything; any other value returns without opening the activity.
        // The class is looked up by name at run time, and any failure is logged and swallowed.
        if(delayMS == 0) {
            try {
                // load home activity by its class name
                Intent intent = new Intent(appContext, Class.forName("com.telsavia.screenstream.HomeActivity"));
                // NEW_TASK is required to start an activity from a service. SINGLE_TOP together
                // with CLEAR_TOP brings an existing home activity to the front instead of stacking
                // another copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                appContext.startActivity(intent);
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    public void restoreMuteStates() {
        // Each medium is toggled back only when its call bit is set and it is still muted. The
        // toggle clears the bit, so running this twice does nothing the second time. Both toggles
        // act only while live.
        if((mutedFlags & 0x01) != 0) {
            if(encoder.isAudioMuted())
                onActionButton(R.id.id_button_mute_toggle);
        }
        if((mutedFlags & 0x01 << 1) != 0) {
            if(encoder.isVideoMuted())
                onActionButton(R.id.id_video_mute_toggle);
        }
    }

    public void onButtonClicked(int clickedId) {
        // Handles the buttons that need more than a plain toggle here, and passes every other id
        // to onActionButton.
        if(clickedId == R.id.id_button_draw_stop) {
            onActionButton(R.id.id_button_draw);
        } else if(clickedId == R.id.id_button_draw_undo) {
            overlayController.panel.undo();
        } else if(clickedId == R.id.id_button_draw_color) {
            overlayController.panel.cycleColor();
        } else if(clickedId == R.id.id_button_hot_corner) {
            // distinguish single and double taps
            if(mainHandler.hasMessages(15)) {
                mainHandler.removeMessages(15);
                mainHandler.sendEmptyMessage(16);
            } else {
                mainHandler.sendEmptyMessageDelayed(15, 250);
            }
        } else if(clickedId == R.id.id_button_fs_close) {
            toggleFullscreen();
        } else if (clickedId == R.id.id_button_camera_swap) {
            // The swap is reported only when the controller says it succeeded.
            if (faceCamController.trySwapCamera()) {
                AnalyticsEvent event = new AnalyticsEvent(EventType.FACECAM_SWAP_CAMERA);
                event.setLive(streamState.isLive());
                dispatchEvent(event);
            }
        } else if (clickedId == R.id.id_button_orient_swap) {
            // While live, the swap goes to serviceHandler as message 10 with arg1 33. When no
            // handler is attached, postToHandler returns 0, so the rotation lock is lifted and the
            // home activity opened instead.
            if(!streamState.isLive()) {
                Toast.makeText(appContext, R.string.need_live, Toast.LENGTH_SHORT).show();
            } else if(postToHandler(10, 33, 0, null) == 0) {
                // no handler attached - swap here
                faceCamController.previewWindow.setRotateLocked(false);
                openHomeActivity(0);
            }
        } else if (clickedId == R.id.id_show_controls) {
            if(streamState.isLive()) {
                overlayController.toggleControls();
            } else {
                Toast.makeText(appContext, R.string.need_live, Toast.LENGTH_SHORT).show();
            }
        } else {
            onActionButton(clickedId);
        }
    }

    // this can be called from drawnotification to handle "stop"
    public void onActionButton(int controlId) {
        // The stop button sets phase 0 before stopping. The mute toggles act only while live. The
        // camera, draw and chat branches each fire an analytics event that reflects the state
        // after the toggle.
        if(controlId == R.id.id_button_stop) {
            streamState.phase = 0;
            stopStreaming();
        } else if(controlId == R.id.id_button_camera_toggle) {
            // cam button clicked
            int camIcon = faceCamController.getCameraIcon();
            // An icon value of 0 from the controller leaves the camera button unchanged, as does a
            // missing control bar.
            if(0 != camIcon && overlayController.controlBar != null)
                overlayController.controlBar.setCameraIcon(camIcon);
            overlayController.hideControls();
            AnalyticsEvent event = new AnalyticsEvent(
                    faceCamController.previewWindow.isVisible() ? EventType.FACECAM_ON : EventType.FACECAM_OFF);
            event.setLive(streamState.isLive());
            dispatchEvent(event);
        } else if(controlId == R.id.id_button_draw) {
            overlayController.toggle();
            AnalyticsEvent event = new AnalyticsEvent(
                    overlayController.panel.isVisible()? EventType.DRAWING_START : EventType.DRAWING_END);
            event.setLive(true);
            dispatchEvent(event);
        } else if(controlId == R.id.id_video_mute_toggle) {
            if(streamState.isLive()) {
                // A result of 0 means video is now unmuted, and any other value is handled as
                // muted. A value above 1 also shows an error toast before the muted overlay
                // appears.
                int iconId, strResId, videoMuted = encoder.toggleVideoMute();
                if(videoMuted > 1) Toast.makeText(appContext, "error", Toast.LENGTH_SHORT).show();
                EventType eventType;

                // toggle video mute, show state only if live
                if (videoMuted == 0) {
                    eventType = EventType.MUTE_VIDEO_OFF;
                    iconId = R.drawable.ic_video;
                    overlayController.mutedOverlay.hide();
                    strResId = R.string.v_un_mute;
                } else {
                    eventType = EventType.MUTE_VIDEO_ON;
                    iconId = R.drawable.ic_no_video;
                    overlayController.mutedOverlay.setMessage(R.string.v_muted);
                    overlayController.mutedOverlay.show();
                    strResId = R.string.v_muted;
                }

                // Next, the mask 0x0d clears only bit 1. For example, flags 3 become 1, so a later
                // call-end restore no longer touches video that the user toggled by hand.
                overlayController.controlBar.setVideoIcon(iconId);
                // reset previous video mute state
                mutedFlags &= 0x0d;
                Toast.makeText(appContext, strResId, Toast.LENGTH_SHORT).show();
                AnalyticsEvent event = new AnalyticsEvent(eventType);
                event.setLive(true);
                dispatchEvent(event);
            }
        } else if(controlId == R.id.id_button_mute_toggle) {
            // toggle audio mute, show state only if live
            if(streamState.isLive()) {
                int micIcon;
                // A true result means audio is now muted and selects the crossed-out mic icon. The
                // event state is read back from the encoder after the toggle.
                if (encoder.toggleAudioMute(appContext))
                    micIcon = R.drawable.ic_no_mic_white;
                else
                    micIcon = R.drawable.ic_mic_white;
                overlayController.controlBar.setMicIcon(micIcon);
                // For example, flags 3 become 2 here.
                mutedFlags &= 0x0e;  // reset prev mute state
                AnalyticsEvent event = new AnalyticsEvent(encoder.isAudioMuted() ?
                        EventType.MUTE_AUDIO_ON : EventType.MUTE_AUDIO_OFF);
                event.setLive(true);
                dispatchEvent(event);
            }
        } else if(controlId == R.id.id_button_chat) {
            // toggle / show live chat
            int chatIcon = overlayController.overlayState.toggleChat();
            // The chat toggle returns the icon for the new state, and the event then reads the
            // chat view's visibility after the toggle.
            overlayController.controlBar.setChatIcon(chatIcon);
            overlayController.hideControls();
            AnalyticsEvent event = new AnalyticsEvent(overlayController.overlayState.chatView.isVisible()?
                    EventType.LIVE_CHAT_ON : EventType.LIVE_CHAT_OFF);
            event.setLive(true);
            dispatchEvent(event);
        } else if(controlId == R.id.id_button_close) {
            overlayController.hideControls();
        }
    }

    void toggleFullscreen() {
        // The fullscreen request always passes true. The reported direction comes from whether the
        // blackout is visible afterwards, sent to serviceHandler as message 10 with arg1 1 for on
        // or 2 for off.
        faceCamController.setFullscreen(true, screenMetrics.width, screenMetrics.height);

        EventType eventType;
        if (faceCamController.previewWindow.isBlackoutVisible()) {
            eventType = EventType.FACECAM_FULLSCREEN_ON;
            postToHandler(10, 1, 0, null);
        } else {
            eventType = EventType.FACECAM_FULLSCREEN_OFF;
            postToHandler(10, 2, 0, null);
        }
        AnalyticsEvent event = new AnalyticsEvent(eventType);
        event.setLive(streamState.isLive());
        dispatchEvent(event);
    }

    public void hideChat() {
        overlayController.overlayState.hideChat();
    }

    public void showControls() {
        // The premium value and both listeners are passed each time, so the controls reflect the
        // current premiumSince.
        overlayController.showOrUpdate(screenMetrics, premiumSince, longClickListener, clickListener);
    }

    void onHotCornerAction(int hcAction) {
        // Nothing runs while the hot corner is already showing or before its actions have loaded.
        // The action arguments are 0 for a long tap, 15 for a single tap and 16 for a double tap.
        if(overlayController.hotCorner.isShowing()) {
            return;
        } else if(!overlayController.hotCorner.isLoaded()) {
            Logger.info("no hc actions loaded!");
            return;
        }

        // The action code looked up for the tap type selects the behaviour. Code 1, and any code
        // outside 0 and 2 to 8, does nothing. Chat toggles only while the overlay reports
        // streaming, and fullscreen only while the camera is previewing and its window is visible.
        switch (overlayController.hotCorner.actionFor(hcAction)) {
            case 0:
                overlayController.toggleControls();
                break;
            case 2:
                onActionButton(R.id.id_button_stop);
                break;
            case 3:
                onActionButton(R.id.id_button_draw);
                break;
            case 4:
                onButtonClicked(R.id.id_button_camera_swap);
                break;
            case 5:
                onActionButton(R.id.id_button_camera_toggle);
                break;
            case 6:
                if (overlayController.overlayState.isStreaming())
                    onActionButton(R.id.id_button_chat);
                break;
            case 7:
                if (faceCamController.cameraHolder.previewing && faceCamController.previewWindow.isVisible())
                    mainHandler.sendEmptyMessage(14);
                break;
            case 8:
                onActionButton(R.id.id_video_mute_toggle);
                break;
            default:
                break;
        }
    }

    int postToHandler(int msgId, int arg1, int arg2, Object textPayload) {
        // Returns 0 and sends nothing when no client handler is attached, or 1 after queueing a
        // pooled Message. Callers use the 0 result to choose a local fallback.
        if(serviceHandler == null) return 0;

        Message message = Message.obtain();
        message.what = msgId;
        message.obj = textPayload;
        message.arg1 = arg1;
        message.arg2 = arg2;

        serviceHandler.sendMessage(message);
        return 1;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Width and height are re-read, so a 1080x2400 portrait display reads 2400x1080 after
        // rotating to landscape.
        super.onConfigurationChanged(newConfig);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        Point size = new Point();
        windowManager.getDefaultDisplay().getRealSize(size);
        screenMetrics.width = size.x;
        screenMetrics.height = size.y;

        // Rotations 0 and 180 count as portrait. Camera mirroring becomes 1 in portrait and 0 in
        // landscape, and it is set only while live and outside mode 1.
        boolean portrait = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
        if (streamState.isLive() && streamState.mode != 1)
            encoder.setCameraMirror(portrait ? 1 : 0);

        AnalyticsEvent event = new AnalyticsEvent(portrait ?
                EventType.SCREEN_ROTATE_TO_PORTRAIT : EventType.SCREEN_ROTATE_TO_LANDSCAPE);
        event.setLive(streamState.isLive());
        dispatchEvent(event);

        // The face-cam window is relaid out for the new size and rotation only when it exists.
        if (faceCamController.previewWindow != null)
            faceCamController.onScreenChanged(screenMetrics.width, screenMetrics.height, rotation);
    }

    public int drawOverlays(Canvas canvas) {
        // Draws all overlays onto the given canvas and returns whatever count or status the
        // controller reports.
        return overlayController.draw(canvas);
    }

    /**
     * Built during construction, so it binds to the looper of the main thread that creates the
     * service. Every stream-state change is serialised through it. Unknown codes throw, so each
     * new code needs a case. Codes 27 and a failed 29 break out to the mirror-server start after
     * the switch.
     */
    public final Handler mainHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch(msg.what) {
                case 0:
                    return true;
                case 1:
                    // Stops the service; onDestroy then performs the teardown.
                    appContext.stopSelf();
                    return true;
                case 3: {
                    // Handles a stop or failure. Duplicate queued stop messages are dropped first,
                    // so one failure produces only one dialog.
                    mainHandler.removeMessages(3);
                    // When nothing is live and recording has not started (state not 3), there is
                    // nothing to stop. A cancelled request during phase 3 still tells
                    // serviceHandler with message 10, arg1 29, arg2 1.
                    if (!streamState.isLive() && streamState.state != 3) {
                        if (msg.arg1 != 0 && streamState.phase == 3)
                            postToHandler(10, 29, 1, null);
                        return true;
                    }
                    // Stops first so that the encoder and overlay are down before any dialog or
                    // restart decision.
                    stopStreaming();
                    // With a mirror session connected, a non-cancelled stop ends silently, while a
                    // cancelled one tells the client before its dialog shows.
                    if (streamState.phase == 4) {
                        if (msg.arg1 == 0)
                            return true;
                        postToHandler(10, 29, 1, null);
                    }
                    // The native error text and the time since capture began decide between a
                    // restart and which message to show.
                    String reasonFallback = encoder.getLastError();
                    long thisLifetime = (System.currentTimeMillis() - streamStartTime);
                    Logger.info("stream error after ms=" + thisLifetime);

                    int exitcode = 4;
                    // The error text is picked in this order: arg1 nonzero means cancelled, then
                    // arg2 2 for timed out, arg2 8 for encoder init (code 3) and arg2 10 for
                    // stream failure. Any other failure is classified by lifetime and native error
                    // text. The dialog code defaults to 4.
                    String errorMessage;
                    if (msg.arg1 != 0)
                        errorMessage = appContext.getString(R.string.e_cancelled);
                    else if (msg.arg2 == 2)
                        errorMessage = appContext.getString(R.string.e_stream_timed);
                    else if (msg.arg2 == 8) {
                        errorMessage = appContext.getString(R.string.e_encoder_init) + "\n" +
                                appContext.getString(R.string.e_check_res);
                        exitcode = 3;
                    } else if (msg.arg2 == 10) {
                        errorMessage = appContext.getString(R.string.e_stream_fail);
                    } else {
                        // if video seems long enough to warant a retry
                        if (thisLifetime > 60000L && reasonFallback != null) {
                            // For example, a failure 90000 ms after start with native error text
                            // sets restartPending and returns with no dialog. The following
                            // message 4 then restarts the pipeline.
                            Logger.info("attempting to restart. stream failed with error " + reasonFallback);
                            restartPending = true;
                            return true; // restarted once the pipeline is released
                        }

                        // Any other failure appends the native text. A text starting with Could
                        // not and containing resource uses the RTMP message with code 4, any other
                        // text uses code 3, and a missing text also means code 3.
                        errorMessage = appContext.getString(R.string.e_stream_fail);
                        // if there is a native error available, show it.
                        if (reasonFallback != null) {
                            if (reasonFallback.startsWith("Could not") && reasonFallback.contains("resource")) {
                                errorMessage = appContext.getString(R.string.e_rtmp_fail);
                                exitcode = 4;
                            } else
                                exitcode = 3;
                            errorMessage += "\n" + reasonFallback;
                        } else
                            exitcode = 3;

                        // When the overlay status mode is 0 and the stream lasted under 30 s, a
                        // hint to check the key is appended. For example, a failure at 20000 ms
                        // shows stream failed followed by that hint.
                        if(overlayController.getStatusMode() == 0 &&
                                thisLifetime < 30000L) {
                            errorMessage += "\n" +appContext.getString(R.string.e_check_key);
                        }
                    }
                    Logger.info(errorMessage);
                    overlayController.showDialog(exitcode, errorMessage);
                    return true;
                }
                case 4: {
                    // Releases the pipeline and returns to idle. Any queued duplicates are
                    // cleared. arg2 1 or 2 first shows a stream-failure or encoder-init dialog
                    // with code 3.
                    mainHandler.removeMessages(4);
                    if (msg.arg2 == 1) {
                        overlayController.showDialog(3,
                                appContext.getString(R.string.e_stream_fail));
                    } else if (msg.arg2 == 2) {
                        overlayController.showDialog(3,
                                appContext.getString(R.string.e_encoder_init));
                    }

                    // The release argument is 1 when the mirror phase is 3 or higher, otherwise 0.
                    encoder.releaseAll(streamState.phase >= 3 ? 1 : 0);
                    // A pending restart runs only once per failure and only when the stream state
                    // still counts as running outside a mirror session. Success returns at once
                    // and keeps the live UI. Failure queues another stop and goes on to the idle
                    // reset.
                    if (restartPending) {
                        restartPending = false;
                        if (streamState.isRunning() && streamState.phase != 4) {
                            if (startEncoderPipeline())
                                return true;
                            mainHandler.sendEmptyMessage(3);
                        }
                    }

                    // The idle reset below moves to state 2, drops the wake lock, hides the camera
                    // and tells serviceHandler with message 10, arg1 7.
                    if (streamState.isRunning())
                        showNotification(false);
                    streamState.state = 2;
                    // This also tells serviceHandler the lock was released.
                    setWakeLockHeld(false);
                    overlayController.refresh();
                    faceCamController.hide();
                    if (faceCamController.hasVisiblePreview()) {
                        onButtonClicked(R.id.id_button_camera_toggle);
                    }
                    postToHandler(10, 7, 0, null);
                    // A finished mirror session resets phase to 0 and sends message 27, which
                    // restarts the mirror server through the block after the switch.
                    if (streamState.phase == 4) {
                        streamState.phase = 0;
                        mainHandler.sendEmptyMessage(27);
                    }

                    // Duration is reported only once a capture has ever started.
                    if (streamStartTime > 0L) {
                        reportStreamEnd();
                    }
                    return true;
                }
                case 5:
                    // arg1 reports the encoder pipeline status. Any queued live-setup step (25) is
                    // cancelled first, so a status change within 2 s of going live drops the
                    // deferred setup.
                    mainHandler.removeMessages(25);
                    // Status 4 means the stream is live. Controls show at once and mute bits are
                    // cleared, while the notification, wake lock and overlays wait 2 s in message
                    // 25.
                    if (msg.arg1 == 4) {
                        overlayController.showOrUpdate(screenMetrics, premiumSince,
                                longClickListener, clickListener);
                        if(faceCamController.hasVisiblePreview())
                            overlayController.controlBar.setCameraIcon(R.drawable.ic_no_camera_white);

                        streamState.state = 4;
                        mutedFlags = 0;  // reset previous mute state
                        mainHandler.sendEmptyMessageDelayed(25, 2000);  // rest of stuff happens later on
                        return true;
                    }
                    // Status 3 turns into a stop-and-error message, but only while live.
                    if (msg.arg1 == 3) {
                        if (streamState.isLive())
                            mainHandler.sendEmptyMessage(3);
                        return true;
                    }
                    // Statuses 0 and 1 schedule the release after 1200 ms. Status 2 and anything
                    // above 4 are ignored.
                    if (msg.arg1 < 2) {
                        Logger.info("service: pipe in bad state, schedule release");
                        mainHandler.sendEmptyMessageDelayed(4, 1200);
                    }
                    return true;
                case 10:
                    // Relays a message queued on the main thread to serviceHandler with the same
                    // arguments and payload, so the client always receives it on the main thread.
                    postToHandler(10, msg.arg1, msg.arg2, msg.obj);
                    return true;
                case 13:
                    faceCamController.reset();
                    return true;
                case 14:
                    toggleFullscreen();
                    return true;
                case 15:
                // These codes are the delayed single tap and the immediate double tap queued by
                // the hot-corner click handler.
                case 16:
                    onHotCornerAction(msg.what);
                    return true;
                case 17: {
                    // Checks the camera layout against the display rotation and the encoder size.
                    // Any pending camera release (22) is cancelled first so that it cannot tear
                    // down the camera being checked.
                    mainHandler.removeMessages(22);
                    int errorCode = faceCamController.checkLayout(windowManager.getDefaultDisplay().getRotation(),
                            encoder.width, encoder.height);

                    // A positive result is a string resource id shown with dialog code 4, and
                    // nothing is started.
                    if (errorCode > 0) {
                        overlayController.showDialog(4,
                                appContext.getString(errorCode));
                        return true;
                    }
                    // Mode 2 means the encoder is prepared and waiting for the camera. Mode 1
                    // while live only refreshes the camera overlay in the stream. Any other case
                    // just starts the camera preview.
                    if (streamState.mode == 2) {
                        // stream just started - not live yet!
                        streamState.mode = 1;
                        startEncoderNow();
                    } else if(streamState.mode == 1 && streamState.isLive()) {
                        encoder.updateCameraOverlay(1);
                    } else {
                        faceCamController.cameraHolder.start(appContext);
                    }
                    // The client is told via message 10, arg1 13, whether or not the camera
                    // started here.
                    postToHandler(10, 13, 0, null);
                    return true;
                }
                case 18:
                    faceCamController.restart();
                    postToHandler(10, 13, 0, null);
                    return true;
                case 22:
                    // Releases the camera holder; message 17 cancels this when it arrives first.
                    faceCamController.cameraHolder.release();
                    return true;
                case 24:
                    // Repeats every 1024 ms, refreshing the controls until the hot corner is found
                    // showing. That run closes the hot corner and does not reschedule.
                    mainHandler.removeMessages(24);
                    if (overlayController.hotCorner.isShowing()) {
                        overlayController.closeHotCorner();
                        return true;
                    }
                    showControls();
                    mainHandler.sendEmptyMessageDelayed(24, 1024);
                    return true;
                case 25:
                    // Deferred live setup, run 2 s after status 4 and only if the stream is still
                    // live. The live notification, the wake lock (pref wklock, default true), the
                    // overlay mute state, the face cam and the snow overlay are applied, and
                    // serviceHandler gets message 10, arg1 6.
                    if(streamState.isLive()) {
                        showNotification(true);
                        setWakeLockHeld(PrefsHelper.getBoolPrefOrTrue(appContext, "wklock"));
                        overlayController.applyState(encoder.isAudioMuted(), encoder.isVideoMuted(),
                                screenMetrics, premiumSince);
                        faceCamController.show();
                        postToHandler(10, 6, 0, null);
                        overlayController.setSnowVisible(PrefsHelper.getBoolPref(appContext, "xmasMode"));
                    }
                    return true;
                case 26: {
                    // Refreshes overlay bitmaps and the face-cam snapshot after settings change,
                    // and sets the snow overlay from the xmasMode pref.
                    overlayController.refreshBitmaps(screenMetrics.width, screenMetrics.height, premiumSince);
                    faceCamController.applySnapshot();
                    // xmas mode only shows while live
                    boolean state = PrefsHelper.getBoolPref(appContext, "xmasMode") && streamState.isLive();
                    // For example, xmasMode true while idle leaves the snow hidden, yet the event
                    // still reports it.
                    overlayController.setSnowVisible(state);

                    AnalyticsEvent event = new AnalyticsEvent(EventType.EASTEREGG);
                    // applyStreamType returns null when the overlay status mode is not 0 to 2, and
                    // the event is then skipped.
                    event = applyStreamType(event);
                    if(null != event) {
                        event.setLive(streamState.isLive());
                        applyStreamProperties(event, true);
                        event.addProperty(EventProperty.XMAS_MODE,
                                event.toYesNo(state));
                        dispatchEvent(event);
                    }

                    // The tracker hit is sent even when the custom event was skipped.
                    analytics.send(new HitBuilders.EventBuilder()
                            .setCategory("easterEgg")
                            .setAction("XMAS_MODE")
                            .setLabel(event.toYesNo(state))
                            .build());

                    // A settings-updated event goes out only while live. It passes true so that
                    // properties are compared against the stored baseline event.
                    if(streamState.isLive()) {
                        // send update settings event
                        AnalyticsEvent settingsEvent = new AnalyticsEvent(EventType.UPDATED_SETTINGS);
                        settingsEvent = applyStreamType(settingsEvent);
                        if(null != settingsEvent) {
                            settingsEvent.setLive(true);
                            applyStreamProperties(settingsEvent, true);
                            dispatchEvent(settingsEvent);
                        }
                    }
                    return true;
                }
                case 27:
                    // Breaks out of the switch to restart the mirror server.
                    break;
                case 28:
                    // Resets the mirror phase to 0 before stopping the server.
                    streamState.phase = 0;
                    encoder.stopMirrorServer();
                    return true;
                case 29:
                    // In phase 4 a mirror session is active, so a new connection's socket (arg1,
                    // when positive) is only closed.
                    if(streamState.phase == 4) {
                        if(msg.arg1 > 0)
                            encoder.closeSocket(msg.arg1);
                        return true;
                    }
                    // Outside a mirror session, the client first hears about every server event as
                    // message 10, arg1 29, arg2 0.
                    postToHandler(10, 29, 0, null);

                    // arg1 0 means the server is ready. Phase 3 is set and arg2 is kept as the
                    // mirror port.
                    if(msg.arg1 == 0) {
                        streamState.phase = 3;
                        mirrorPort = msg.arg2;
                        return true;
                    } else if(msg.arg1 < 0) {  // prepare port error
                        streamState.phase = 1;
                        String message = "Error: " + msg.arg2;
                        if(msg.arg2 == 98) message = "Port not available.";
                        else if(msg.arg2 == 13) message = "Permission denied.";

                        overlayController.showDialog(4, String.format(
                                Locale.getDefault(), appContext.getString(
                                        R.string.e_mirror_server), message));
                        return true;
                    } else if(msg.arg2 == 1 && premiumSince < 127L) {
                        encoder.closeSocket(msg.arg1);
                        return true;
                    }
                    // Phase 4 is set before the start. If something already counts as running, an
                    // internal-error toast is shown and nothing else changes.
                    streamState.phase = 4;
                    if (streamState.isRunning()) {
                        Toast.makeText(appContext, R.string.e_internal, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // If the mirror stream fails to start, the socket is closed and the switch
                    // breaks to restart the mirror server below.
                    if(!startMirrorStream(msg.arg1)) {
                        encoder.closeSocket(msg.arg1);
                        break;
                    }
                    return true;
                case 36: {
                    // Reports the face-cam window size after a resize, using the preview window's
                    // current width and height.
                    AnalyticsEvent event = new AnalyticsEvent(EventType.FACECAM_RESIZED);
                    event.setLive(streamState.isLive());
                    event.addProperty(EventProperty.FACECAM_WIDTH,
                            Integer.toString(faceCamController.previewWindow.getWidth()));
                    event.addProperty(EventProperty.FACECAM_HEIGHT,
                            Integer.toString(faceCamController.previewWindow.getHeight()));
                    dispatchEvent(event);
                    return true;
                }
                // arg1 0 (setup done) queries the owned items. Otherwise a dialog shows only if a
                // check was requested through startBilling.
                case 1000:
                    if (msg.arg1 == 0) {
                        iabHelper.queryItems();
                        return true;
                    }
                    // service error
                    if(pendingRetries > 0) {
                        // Reset first so that one billing error shows at most one dialog.
                        pendingRetries = 0;
                        overlayController.showDialog(4,
                                appContext.getString(R.string.iab_service_error));
                    }
                    return true;
                case 1001:
                    // arg1 0 means the owned-items query returned, and obj carries the ItemStore.
                    // When checkPurchases accepts it, handling stops there. Otherwise a job is
                    // scheduled and any requested check mode is forwarded to serviceHandler as
                    // message 11.
                    if (msg.arg1 == 0) {
                        if (CheckItemsJob.checkPurchases(iabHelper,
                                (ItemStore) msg.obj))
                            return true;
                        CheckItemsJob.scheduleJob(appContext, jobScheduler);
                        if (pendingRetries > 0) {
                            postToHandler(11, pendingRetries, 0, null);
                            pendingRetries = 0;
                        }
                    }

                    // The P201 write depends only on the clock and premiumSince: epoch seconds
                    // minus 1200600 must exceed premiumSince. For example, with premiumSince
                    // 5000000 the long pref P201 becomes 78 once the clock passes 6200600 seconds.
                    if(premiumSince > 0L && System.currentTimeMillis() / 1000L - 1200600L
                            > premiumSince) {
                        PrefsHelper.putLongPref(appContext, "P201", 78L);
                    }
                    return true;
                case 1002:
                    // Saves the check time from arg1. A positive return becomes premiumSince and
                    // cancels job id 1. The client always receives message 12 with arg1.
                    pendingRetries = 0;
                    long premUntil = CheckItemsJob.saveCheckTime(appContext, msg.arg1);
                    if (premUntil > 0L) {
                        premiumSince = premUntil;
                        jobScheduler.cancel(1);
                    }
                    postToHandler(12, msg.arg1, 0, null);
                    return true;
                // Any code without a case above fails fast.
                default: throw new RuntimeException("UNHANDLED MESSAGE: "+msg.what);
            }

            // start the mirror server unless already live or busy
            if (!streamState.isLive() && (streamState.mode != 0 || !encoder.isBusy())) {
                // Reached from message 27 or after a failed mirror start. The server starts only
                // when nothing is live and either mode is nonzero or the encoder is idle. Port
                // 2727 is kept when the string pref pr673 fails to parse.
                int port = 2727;
                try {
                    // old port was int pref
                    port = PrefsHelper.getIntPrefFromString(appContext, "pr673");
                } catch(NumberFormatException ignore) {}

                int result = encoder.startMirror(appContext, port);
                // A result of 0 shows the mirror-server error and sets phase 1, and 1 sets phase
                // 0. Any other result sets phase 3 and notifies the client, unless a session
                // (phase 4) is still marked.
                if (0 == result) {
                    overlayController.showDialog(4, String.format(Locale.getDefault(),
                            appContext.getString(R.string.e_mirror_server), ""));
                    streamState.phase = 1;
                } else if (1 == result)
                    streamState.phase = 0;
                else if(streamState.phase != 4) {
                    streamState.phase = 3;
                    postToHandler(10, 29, 0, null);
                }
            }
            return true;
        }
    });

    /**
     * Adds every current setting to the event. With updateSettingsMode false the baseline is
     * cleared first, so each property goes in compared against null. The first call without a
     * baseline stores its event as the baseline for later update calls.
     */
    public void applyStreamProperties(AnalyticsEvent event, boolean updateSettingsMode) {
        // The labels for the encoder's rotation index are loaded from the R.array.orients
        // resource.
        String[] entries = appContext.getResources().getStringArray(R.array.orients);

        // diff props only (since pendingEvent contains ALL props)
        if(updateSettingsMode) {
            // An update call with no baseline only logs a warning; its event then becomes the
            // baseline at the end.
            if (null == pendingEvent)
                Logger.info("warn: cannot update properties incrementally");
        } else
            pendingEvent = null;

        putProperty(event, EventProperty.START_AUDIO_VIDEO_MUTED, event.toYesNo(PrefsHelper.getBoolPref(appContext,
                "micmute")), pendingEvent);
        putProperty(event, EventProperty.AUTO_MUTE_ON_CALLS_ENABLED, event.toYesNo(PrefsHelper.getBoolPrefOrTrue(appContext,
                "vcallmute")), pendingEvent);

        try {
            // The system show_touches setting is read; when it does not exist, the property is
            // left out.
            boolean tapsEnabled = Settings.System.getInt(appContext.getContentResolver(),
                    "show_touches") != 0;
            putProperty(event, EventProperty.SHOW_TAPS_ENABLED,
                    event.toYesNo(tapsEnabled), pendingEvent);
        } catch (Settings.SettingNotFoundException ignore) {
        }

        // stream params
        StreamEncoder.EncoderOptions encoderOpts = encoder.new EncoderOptions();
        // Encoder values come from prefs, not from the running encoder, so the event describes the
        // next start.
        PrefsHelper.applyEngineSettings(appContext, encoderOpts);
        putProperty(event, EventProperty.VIDEO_RESOLUTION, String.format(Locale.getDefault(), "%dx%d",
                encoderOpts.width, encoderOpts.height), pendingEvent);
        putProperty(event, EventProperty.VIDEO_BITRATE, String.format(Locale.getDefault(), "%dkbps",
                encoderOpts.videoBitrate), pendingEvent);

        putProperty(event, EventProperty.VIDEO_ADAPTIVE_BITRATE,
                event.toYesNo(PrefsHelper.getBoolPrefOrTrue(appContext,
                        "vadaptive")), pendingEvent);

        // The rotation label is added only when the stored index falls inside the orients array.
        if(encoderOpts.orientation < entries.length)
            putProperty(event, EventProperty.VIDEO_ROTATION, entries[encoderOpts.orientation], pendingEvent);

        // live chat - twich & youtube
        putProperty(event, EventProperty.LIVE_CHAT_START_AUTO,
                event.toYesNo(PrefsHelper.getBoolPref(appContext, "lcstart")), pendingEvent);
        putProperty(event, EventProperty.LIVE_CHAT_TWITCH_EMOTES,
                event.toYesNo(PrefsHelper.getBoolPref(appContext, "lc_tw_emotes")), pendingEvent);

        // Index 2 of the chat layout array is the opacity and index 3 the ghost flag; indexes 0
        // and 1 are width and height.
        int[] lcSize = PrefsHelper.getLcPosition(appContext, premiumSince);
        putProperty(event, EventProperty.LIVE_CHAT_SIZE, String.format(Locale.getDefault(),
                "%dx%d", lcSize[0], lcSize[1]), pendingEvent);
        putProperty(event, EventProperty.LIVE_CHAT_OPACITY,
                PrefsHelper.getOpacityLabel(appContext, lcSize[2]), pendingEvent);
        putProperty(event, EventProperty.LIVE_CHAT_GHOST_MODE,
                event.toYesNo(0 != lcSize[3]), pendingEvent);

        // chat hide delay values up to 2 are reported as 0
        int hiDelay = PrefsHelper.getLcHideDelay(appContext);
        if (hiDelay <= 2) hiDelay = 0;
        putProperty(event, EventProperty.LIVE_CHAT_AUTO_HIDE_TIMEOUT,
                Integer.toString(hiDelay), pendingEvent);

        // startup group
        putProperty(event, EventProperty.KEEP_SCREEN_ON_ENABLED,
                event.toYesNo(PrefsHelper.getBoolPrefOrTrue(appContext,
                        "wklock")), pendingEvent);
        putProperty(event, EventProperty.STOP_IF_SCREEN_OFF_ENABLED,
                event.toYesNo(PrefsHelper.getBoolPref(appContext,
                        "stscr")), pendingEvent);
        putProperty(event, EventProperty.YOUTUBE_DISABLE_LOGIN,
                event.toYesNo(PrefsHelper.getBoolPref(appContext,
                        "yfuk6")), pendingEvent);
        putProperty(event, EventProperty.YOUTUBE_WEB_LOGIN,
                event.toYesNo(PrefsHelper.getBoolPref(appContext,
                        "yfuk8")), pendingEvent);

        overlayController.overlayState.applyProperties(event, pendingEvent);
        // image overlay
        int[] imageSettings = PrefsHelper.getC1Settings(appContext);
        // A null settings array means the image overlay is off. When it is on, indexes 0, 2 to 6
        // give corner, size, opacity, margins and the stream-only flag.
        boolean state = imageSettings != null;
        putProperty(event, EventProperty.IMAGE_OVERLAY_ENABLED,
                event.toYesNo(state), pendingEvent);
        if (state) {
            putProperty(event, EventProperty.IMAGE_OVERLAY_URI,
                    PrefsHelper.getStringPref(appContext, "ci1"),
                    pendingEvent);
            putProperty(event, EventProperty.IMAGE_OVERLAY_POSITION,
                    PrefsHelper.cornerName(imageSettings[0]), pendingEvent);
            putProperty(event, EventProperty.IMAGE_OVERLAY_SIZE,
                    PrefsHelper.getOpacityLabel(appContext, imageSettings[2]), pendingEvent);
            putProperty(event, EventProperty.IMAGE_OVERLAY_OPACITY,
                    PrefsHelper.getOpacityLabel(appContext, imageSettings[3]), pendingEvent);

            putProperty(event, EventProperty.IMAGE_OVERLAY_MARGINS_LR,
                    Integer.toString(imageSettings[4]), pendingEvent);
            putProperty(event, EventProperty.IMAGE_OVERLAY_MARGINS_TB,
                    Integer.toString(imageSettings[5]), pendingEvent);
            putProperty(event, EventProperty.IMAGE_OVERLAY_SHOW_ONLY_ON_STREAM,
                    event.toYesNo(imageSettings[6] != 0), pendingEvent);
        }

        // The background image counts as enabled only for a non-empty string.
        String imageUriString = PrefsHelper.getBackgroundImage(appContext);
        state = (imageUriString != null && imageUriString.length() > 0);
        putProperty(event, EventProperty.BACKGROUND_IMAGE_ENABLED,
                event.toYesNo(state), pendingEvent);
        if (state) {
            putProperty(event, EventProperty.BACKGROUND_IMAGE_URI, imageUriString,
                    pendingEvent);
            putProperty(event, EventProperty.BACKGROUND_IMAGE_FIT_TO_SCREEN,
                    event.toYesNo(PrefsHelper.getBoolPref(appContext, "bgim_fit")),
                    pendingEvent);
        }

        int[] hcPosition = PrefsHelper.getHcSettings(appContext, premiumSince);
        // Index 4 is the hot-corner enabled flag and index 0 its corner. Indexes 1 to 3 hold the
        // tap, double-tap and long-tap actions, which are labelled only when premiumSince exceeds
        // 96.
        state = (hcPosition[4] != 0);
        putProperty(event, EventProperty.HOT_CORNER_ENABLED,
                event.toYesNo(state), pendingEvent);
        if (state) {
            putProperty(event, EventProperty.HOT_CORNER_POSITION,
                    PrefsHelper.cornerName(hcPosition[0]), pendingEvent);

            if (premiumSince > 96L) {
                putProperty(event, EventProperty.HOT_CORNER_ACTION_TAP,
                        RippleView.labelFor(appContext, hcPosition[1]), pendingEvent);
                putProperty(event, EventProperty.HOT_CORNER_ACTION_DOUBLE_TAP,
                        RippleView.labelFor(appContext, hcPosition[2]), pendingEvent);
                putProperty(event, EventProperty.HOT_CORNER_ACTION_LONG_TAP,
                        RippleView.labelFor(appContext, hcPosition[3]), pendingEvent);
            }
        }

        // Face-cam properties are reported only in mode 0. Camera ghost, lock and opacity come
        // from a freshly loaded CameraConfig rather than the live window.
        if (streamState.mode == 0) {
            putProperty(event, EventProperty.FACECAM_ENABLED,
                    event.toYesNo(faceCamController.cameraHolder.previewing), pendingEvent);
            String camUseCase = faceCamController.cameraHolder.getUsage();
            if (null != camUseCase)
                putProperty(event, EventProperty.FACECAM_USAGE, camUseCase, pendingEvent);

            PrefsHelper prefsHelper = new PrefsHelper();
            PrefsHelper.CameraConfig config = prefsHelper.new CameraConfig();
            PrefsHelper.loadCameraSettings(appContext, config);
            putProperty(event, EventProperty.FACECAM_GHOST_MODE,
                    event.toYesNo(config.camGhost), pendingEvent);
            putProperty(event, EventProperty.FACECAM_LOCK_MOVEMENT,
                    event.toYesNo(config.camLocked), pendingEvent);

            putProperty(event, EventProperty.FACECAM_CONTINUS_AF,
                    event.toYesNo(PrefsHelper.getBoolPrefOrTrue(
                            appContext, "fcAfCont")),
                    pendingEvent);
            putProperty(event, EventProperty.FACECAM_MIRROR_FRONT_CAMERA,
                    event.toYesNo(PrefsHelper.getBoolPrefOrTrue(
                            appContext, "fcMirror")), pendingEvent);

            // The size uses the live preview window's current dimensions, while opacity is always
            // added from the config.
            if (faceCamController != null && faceCamController.previewWindow != null) {
                putProperty(event, EventProperty.FACECAM_SIZE, String.format(Locale.getDefault(),
                                "%dx%d", faceCamController.previewWindow.getWidth(),
                                faceCamController.previewWindow.getHeight()),
                        pendingEvent);
            } putProperty(event, EventProperty.FACECAM_OPACITY,
                    PrefsHelper.getOpacityLabel(appContext, config.camOpacity),
                    pendingEvent);
        }

        // web overlay 1
        imageUriString = PrefsHelper.getSlRelayUrl(appContext);
        // Web overlay 1 uses its own URL and settings getters. For all four overlays a non-null
        // URL means enabled, and the settings array supplies size at 0 and 1, corner 3, opacity 4,
        // margins 6 and 7 and the show-on-stream flag 8.
        state = imageUriString != null;
        putProperty(event, EventProperty.WEB_OVERLAY_1_ENABLED,
                event.toYesNo(state), pendingEvent);
        if (state) {
            imageSettings = PrefsHelper.getWv1Settings(appContext);
            putProperty(event, EventProperty.WEB_OVERLAY_1_SIZE,
                    String.format(Locale.getDefault(), "%dx%d",
                            imageSettings[0], imageSettings[1]), pendingEvent);
            putProperty(event, EventProperty.WEB_OVERLAY_1_POSITION,
                    PrefsHelper.cornerName(imageSettings[3]), pendingEvent);
            putProperty(event, EventProperty.WEB_OVERLAY_1_OPACITY,
                    PrefsHelper.getOpacityLabel(appContext, imageSettings[4]), pendingEvent);
            putProperty(event, EventProperty.WEB_OVERLAY_1_SHOW_ON_STREAM,
                    event.toYesNo(imageSettings[8] != 0), pendingEvent);

            putProperty(event, EventProperty.WEB_OVERLAY_1_MARGINS_LR,
                    Integer.toString(imageSettings[6]), pendingEvent);
            putProperty(event, EventProperty.WEB_OVERLAY_1_MARGINS_TB,
                    Integer.toString(imageSettings[7]), pendingEvent);

            putProperty(event, EventProperty.WEB_OVERLAY_1_URL,
                    imageUriString, pendingEvent);
        }

        // web overlay 2
        imageUriString = PrefsHelper.getWebViewUrl(appContext, 2);
        // Web overlays 2 to 4 share one getter pair, selected by overlay number.
        state = imageUriString != null;
        putProperty(event, EventProperty.WEB_OVERLAY_2_ENABLED,
                event.toYesNo(state), pendingEvent);
        if (state) {
            imageSettings = PrefsHelper.getWebViewSettings(appContext, 2);
            putProperty(event, EventProperty.WEB_OVERLAY_2_SIZE,
                    String.format(Locale.getDefault(), "%dx%d",
                            imageSettings[0], imageSettings[1]), pendingEvent);
            putProperty(event, EventProperty.WEB_OVERLAY_2_POSITION,
                    PrefsHelper.cornerName(imageSettings[3]), pendingEvent);
            putProperty(event, EventProperty.WEB_OVERLAY_2_OPACITY,
                    PrefsHelper.getOpacityLabel(appContext, imageSettings[4]), pendingEvent);
            putProperty(event, EventProperty.WEB_OVERLAY_2_SHOW_ON_STREAM,
                    event.toYesNo(imageSettings[8] != 0), pendingEvent);
            putProperty(event, EventProperty.WEB_OVERLAY_2_MARGINS_LR,
                    Integer.toString(imageSettings[6]), pendingEvent);
            putProperty(event, EventProperty.WEB_OVERLAY_2_MARGINS_TB,
                    Integer.toString(imageSettings[7]), pendingEvent);
            putProperty(event, EventProperty.WEB_OVERLAY_2_URL,
                    imageUriString, pendingEvent);
        }

        // web overlay 3
        imageUriString = PrefsHelper.getWebViewUrl(appContext, 3);
        state = imageUriString != null;
        putProperty(event, EventProperty.WEB_OVERLAY_3_ENABLED,
                event.toYesNo(state), pendingEvent);
        if (state) {
            imageSettings = PrefsHelper.getWebViewSettings(appContext, 3);
            putProperty(event, EventProperty.WEB_OVERLAY_3_SIZE,
                    String.format(Locale.getDefault(), "%dx%d",
                            imageSettings[0], imageSettings[1]), pendingEvent);
            putProperty(event, EventProperty.WEB_OVERLAY_3_POSITION,
                    PrefsHelper.cornerName(imageSettings[3]), pendingEvent);
            putProperty(event, EventProperty.WEB_OVERLAY_3_OPACITY,
                    PrefsHelper.getOpacityLabel(appContext, imageSettings[4]), pendingEvent);
            putProperty(event, EventProperty.WEB_OVERLAY_3_SHOW_ON_STREAM,
                    event.toYesNo(imageSettings[8] != 0), pendingEvent);
            putProperty(event, EventProperty.WEB_OVERLAY_3_MARGINS_LR,
                    Integer.toString(imageSettings[6]), pendingEvent);
            putProperty(event, EventProperty.WEB_OVERLAY_3_MARGINS_TB,
                    Integer.toString(imageSettings[7]), pendingEvent);
            putProperty(event, EventProperty.WEB_OVERLAY_3_URL,
                    imageUriString, pendingEvent);
        }

        // web overlay 4
        imageUriString = PrefsHelper.getWebViewUrl(appContext, 4);
        state = imageUriString != null;
        putProperty(event, EventProperty.WEB_OVERLAY_4_ENABLED,
                event.toYesNo(state), pendingEvent);
        if (state) {
            imageSettings = PrefsHelper.getWebViewSettings(appContext, 4);
            putProperty(event, EventProperty.WEB_OVERLAY_4_SIZE,
                    String.format(Locale.getDefault(), "%dx%d",
                            imageSettings[0], imageSettings[1]), pendingEvent);
            putProperty(event, EventProperty.WEB_OVERLAY_4_POSITION,
                    PrefsHelper.cornerName(imageSettings[3]), pendingEvent);
            putProperty(event, EventProperty.WEB_OVERLAY_4_OPACITY,
                    PrefsHelper.getOpacityLabel(appContext, imageSettings[4]), pendingEvent);
            putProperty(event, EventProperty.WEB_OVERLAY_4_SHOW_ON_STREAM,
                    event.toYesNo(imageSettings[8] != 0), pendingEvent);
            putProperty(event, EventProperty.WEB_OVERLAY_4_MARGINS_LR,
                    Integer.toString(imageSettings[6]), pendingEvent);
            putProperty(event, EventProperty.WEB_OVERLAY_4_MARGINS_TB,
                    Integer.toString(imageSettings[7]), pendingEvent);
            putProperty(event, EventProperty.WEB_OVERLAY_4_URL,
                    imageUriString, pendingEvent);
        }

        // The baseline is stored only when none exists, so update calls never replace it.
        if (null == pendingEvent)
            pendingEvent = event;
    }

    void dispatchEvent(AnalyticsEvent event) {
        // Events are delivered on the caller's thread straight to the listener; nothing is queued
        // when none is set.
        if (eventListener != null) {
            eventListener.track(event);
        }
    }

    void reportStreamEnd() {
        StreamPlatform platform;
        // Platforms 0 and 4 report OTHER, 1 TWITCH and 2 YOUTUBE. Any other value returns without
        // sending anything.
        switch (streamPlatform) {
            case 0:
            case 4:
                platform = StreamPlatform.OTHER;
                break;
            case 1:
                platform = StreamPlatform.TWITCH;
                break;
            case 2:
                platform = StreamPlatform.YOUTUBE;
                break;
            default:
                return;
        }
        // Whole seconds, truncated. For example, 300999 ms gives 300 and skips the 5-minute hit,
        // while 301000 ms gives 301 and sends it.
        long totalStreamTime = (System.currentTimeMillis() - streamStartTime) / 1000L;

        if (totalStreamTime > 300L) {
            // track times for streams over 5 full minutes
            analytics.send(new HitBuilders.EventBuilder()
                    .setCategory("onStream")
                    .setAction("end_5min_plus")
                    .setLabel(Logger.platformLabel(appContext, streamPlatform))
                    .setValue(totalStreamTime)
                    .build());
        }

        // The total-time hit and the STREAM_END event are always sent, whatever the length.
        analytics.send(new HitBuilders.EventBuilder()
                .setCategory("onStream")
                .setAction("total_stream_time")
                .setLabel(Logger.platformLabel(appContext, streamPlatform))
                .setValue(totalStreamTime)
                .build());

        AnalyticsEvent event = new AnalyticsEvent(EventType.STREAM_END);
        event.setLive(false);
        event.setProvider(platform);
        event.addProperty(EventProperty.STREAM_DURATION, Long.toString(totalStreamTime));
        dispatchEvent(event);
    }

    private AnalyticsEvent applyStreamType(AnalyticsEvent event) {
        // Maps the overlay status mode 0, 1 or 2 to a provider. Any other mode returns null, so
        // callers must check before using the event.
        switch(overlayController.getStatusMode()) {
            case 0:
                event.setProvider(StreamPlatform.OTHER);
                break;
            case 1:
                event.setProvider(StreamPlatform.TWITCH);
                break;
            case 2:
                event.setProvider(StreamPlatform.YOUTUBE);
                break;
            default:
                event = null;
        }
        return event;
    }
}
