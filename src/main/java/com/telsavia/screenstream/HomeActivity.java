/*
 * Runs the main screen of a live-streaming app. It binds to StreamService through a
 * StreamServiceConnector, shows a settings fragment for each streaming target, and switches to a
 * live view while a stream runs. Work is passed around as integer codes: handleMenuAction takes
 * view ids, handleEvent takes UI event codes (onServiceStatus also feeds it), the handler takes
 * message codes, and showMessageDialog and runDialogAction pair each dialog code with its button
 * action. Pressing the fab walks a fixed chain of permission, projection and URL checks, then
 * starts a StreamKeyFetcher. Its message 21 either opens a platform status dialog or falls into
 * 23, which calls service.startStream. The section and previousSection fields, awaitingResult and
 * authPending are shared by nearly every method.
 */
package com.telsavia.screenstream;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talmetec.client.AnalyticsEvent;
import com.talmetec.client.EventProperty;
import com.talmetec.client.EventType;
import com.talmetec.client.MediaSource;
import com.talmetec.client.StreamPlatform;
import com.talmetec.client.UserProperty;
import com.telsavia.streamcore.Logger;
import com.telsavia.streamcore.PrefsHelper;
import com.telsavia.streamcore.StreamService;
import com.google.android.gms.analytics.Tracker;

import java.util.Locale;

public class HomeActivity extends BaseStreamActivity implements ActivityCompat.OnRequestPermissionsResultCallback
{
    /**
     * updateNetworkState recomputes both from the active network, and onWifi is never true without
     * hasConnectivity. The mirror header lists a Wi-Fi address only when onWifi is set.
     */
    public boolean hasConnectivity = false;
    public boolean onWifi = false;

    /**
     * Section codes as this class uses them: 0 and 4 Twitch, 1 and 2 YouTube, 3 Facebook, 5 custom
     * RTMP, 6 mirror, 7 the live view, and 9 the start value before any fragment. previousSection
     * is the section shown before the live view; event 7 returns to it and teardown passes it to
     * the service.
     */
    int section, previousSection;

    TextView headerText;
    ImageView headerImage;
    TextView toastView;
    TextView signoutText;

    Context context;
    WifiManager wifiManager;
    WifiManager.WifiLock wifiLock;
    ImageButton fab;

    /**
     * Instance copy of the per-process tracker from getTracker, used in onCreate to send one
     * screen view.
     */
    Tracker tracker;    // google analytics tracker
    private static Tracker analyticsTracker; // cached per process

    NavigationDrawerFragment drawerFragment;
    /**
     * dialog holds the single general dialog that showMessageDialog, the mode picker and onPause
     * replace or cancel. mirrorDialog separately holds the dialog opened after a settings result
     * of 8, which message 12 dismisses.
     */
    AlertDialog dialog, mirrorDialog;

    /**
     * Set by setSection. Several branches cast it to LivePrefsFragment or LiveFragment according
     * to section, so it has to match the current section.
     */
    Fragment currentFragment;
    /**
     * One non-cancelable spinner shared by the start flow. validateStreamUrl and message 23 show
     * it; messages 21, 23, 26 and 27 and onServiceStatus dismiss it.
     */
    ProgressDialog progressDialog;
    MediaProjectionManager projectionManager;
    /**
     * Bound in onResume and unbound in teardown; most callers check isConnected before using it.
     */
    StreamServiceConnector service;

    /**
     * True between onResume and onPause. showMessageDialog returns at once while this is false, so
     * dialogs requested while paused are dropped.
     */
    boolean resumed = false;
    /**
     * Set in onCreate from the remote force_update value. When it is true, onResume only shows the
     * non-cancelable dialog 4, and neither onPause nor onDestroy calls teardown.
     */
    boolean tokenExpired = false;
    /**
     * Set in onServiceBound as the opposite of service.canStart(). When false, message 20 and
     * every fab start outside section 6 show the overlay-permission dialog instead of going on.
     */
    boolean canDrawOverlays = false;
    /**
     * Guards registerReceiver in onResume and unregisterReceiver in teardown so each happens once
     * per visit, even when onDestroy runs teardown again.
     */
    boolean receiverRegistered = false;
    /**
     * Set before launching a child activity, permission request, capture consent or purchase. The
     * next onPause consumes it and only clears the service callback instead of calling teardown,
     * so the binding and any running stream survive while the other screen is in front.
     */
    boolean awaitingResult = false;
    /**
     * Keeps message 20 from adding the rate prompt when another dialog or result has just claimed
     * the screen; teardown resets it.
     */
    boolean skipRatePrompt = false;

    /**
     * True when opening settings turned the camera off; the settings result (request code 4)
     * toggles the camera back on.
     */
    boolean restartAfterSettings = false;
    /**
     * Besides the login retry rule in message 21, it blocks the automatic mirror start in
     * handleEvent 29. setSection clears it on every section change.
     */
    boolean authPending = false;        // true after a login attempt
    boolean liveRebound = false;        // true while a running stream's live view is shown again

    /**
     * Host part of the last RTMP URL checked by validateStreamUrl; setSection passes it to the
     * live fragment as its status text.
     */
    String streamHost;

    /**
     * Registered in onResume for screen-off and connectivity broadcasts; only connectivity changes
     * lead to any work.
     */
    final BroadcastReceiver connectivityReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
                updateNetworkState();
        }
    };

    /**
     * Shared by the sign-out text, the fab and the mode picker dialog. Every click goes to
     * handleMenuAction with the view id, and a fab press in section 0 is logged as an analytics
     * event first.
     */
    final View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if(view.getId() == R.id.home_fab && section == 0)
                postEvent(new AnalyticsEvent(EventType.CLICK_CONNECT_WITH_TWITCH));
            handleMenuAction(view.getId());
        }
    };

    /**
     * Message hub for this activity. Dialogs, status updaters and the stream key fetcher are
     * handed it, and the activity posts to it itself. Unknown codes return false. Being built in a
     * field initializer, it uses the looper of the thread that constructs the activity.
     */
    public final Handler handler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message message)
        {
            switch(message.what)
            {
                // Closes the activity. It is posted after the overlay permission page opens and
                // when message 23 cannot start a stream.
                case 1:
                    ((HomeActivity) context).finish();
                    return true;

                // Message 11 starts a purchase flow; arg1 selects the item. arg2 equal to
                // Dialogs.unlockSource (the Pro dialog) first starts billing in the service, which
                // posts 11 back with arg2 0 to launch the purchase.
                case 11:
                    if(service.isConnected())
                    {
                        if(message.arg2 == Dialogs.unlockSource)
                        {
                            service.applyPurchase(message.arg1);
                            return true;
                        }
                        // The purchase screen covers this activity. awaitingResult stops onPause
                        // from tearing down, and request code 8 routes the result back to the
                        // service in onActivityResult.
                        awaitingResult = true;
                        service.launchPurchase((Activity) context, message.arg1, 8);
                    }
                    else
                    {
                        Logger.error("service gone? (2)");
                        Toast.makeText(context, "Fatal: no service connection", Toast.LENGTH_SHORT).show();
                    }
                    return true;

                // An arg1 of 1 is ignored. Otherwise mirrorDialog is closed and a short toast
                // chosen by the service's record offset is shown.
                case 12:
                    if(message.arg1 == 1)
                        return true;
                    if(mirrorDialog != null)
                    {
                        try
                        {
                            mirrorDialog.dismiss();
                        }
                        catch (Exception ex)
                        {
                            Logger.logException(ex);
                        }
                        mirrorDialog = null;
                    }
                    Toast.makeText(context, service.getRecordOffset() < 98 ? "error" : "ok", Toast.LENGTH_SHORT).show();
                    return true;

                case 20:
                {
                    // Startup checks, posted 512 ms after each bind. Removing queued copies keeps
                    // repeated binds from running the checks twice.
                    handler.removeMessages(20);
                    // arg2 2 only shows the show-taps hint, whose OK opens developer options
                    // through runDialogAction(2).
                    if(message.arg2 == 2)
                    {
                        showMessageDialog(2, R.string.show_taps_hint, null);
                        return true;
                    }
                    int launchState = PrefsHelper.getLaunchState(context);
                    // Launch state 1 restores text alert defaults, zeroes P201 and resets
                    // purchases. If storage permissions are missing, the non-cancelable dialog 10
                    // asks for them and the rest of this round is skipped.
                    if(launchState == 1)
                    {
                        TextAlertCustomizer.saveDefaults(context);
                        PrefsHelper.putLongPref(context, "P201", 0L);
                        service.resetPurchases();
                        service.applyPurchase(0);
                        if(!Logger.hasPermissions(context, Logger.STORAGE_PERMISSIONS))
                        {
                            showMessageDialog(10, R.string.perms_hint, null);
                            return true;
                        }
                    }
                    else
                    {
                        // Otherwise a stored P201 above 96 is passed to the service as the
                        // purchase time. If it lies more than 604800 seconds before now, item 0 is
                        // also applied. Example: now 1000000 s and P201 300000 gives 395200 >
                        // 300000, so it applies.
                        long purchaseTime = PrefsHelper.getLongPref(context, "P201");
                        if(purchaseTime > 96L && service.isConnected())
                        {
                            service.setPurchaseTime(purchaseTime);
                            // older than one week
                            if(System.currentTimeMillis() / 1000L - 604800L > purchaseTime)
                                service.applyPurchase(0);
                        }
                    }
                    // Launch state 2 shows release notes with a rate button and consumes fttut1,
                    // so the tutorial offer below is not stacked on top.
                    if(launchState == 2)
                    {
                        PrefsHelper.consumeBoolPref(context, "fttut1");
                        skipRatePrompt = true;
                        showMessageDialog(9, 0,
                                "Version 1.5.3\n\n* Image and Web overlays can now be set to 'show on stream only'.\n* Pro users can use up to 4 web overlays.\n* Fixed some bugs, possibly added some.\n\n\nLike the app? Be sure to give 5 STARS on the Play Store. Use the button below, it takes 10s!");
                    }
                    // If no connectivity has been recorded yet, a direct check fills the flags,
                    // the banner and the fab.
                    if(!hasConnectivity)
                        updateNetworkState();

                    // At most one of these three is shown. showMessageDialog also cancels a dialog
                    // still on screen, so the overlay hint or the tutorial offer replaces the
                    // launch state 2 notes.
                    if(!canDrawOverlays)
                    {
                        skipRatePrompt = true;
                        showMessageDialog(1, R.string.draw_perms_hint, null);
                    }
                    else if(PrefsHelper.consumeBoolPref(context, "fttut1"))
                    {
                        skipRatePrompt = true;
                        showMessageDialog(11, R.string.tut_offer, null);
                    }
                    else if(!skipRatePrompt && PrefsHelper.getRatePromptAge(context) > PrefsHelper.CACHE_MAX_AGE)
                    {
                        // The remote value recommend_update only picks the wording of the same
                        // prompt: update or rate.
                        if(52L < ((ApplicationClass) getApplication()).getOrCreateFirebaseAnalytics().getLong("recommend_update"))
                            Dialogs.showRatePrompt(context, R.string.update_prompt);
                        else
                            Dialogs.showRatePrompt(context, R.string.rate_prompt);
                    }
                    // On API 23 and above without phone-state permission, the vcallmute pref is
                    // forced off.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
                    {
                        PrefsHelper.putBoolPref(context, "vcallmute", false);
                    }
                    return true;
                }

                // Outcome of a key fetch, or a login failure posted by this class. The fab is
                // re-enabled first. A non-zero arg1 is a failure whose kind is arg2: 0 server
                // connection (obj adds detail), 1 handshake, 3 a connect failure, 2 login for
                // sections 0 and 1, and 4 login in mode 3.
                case 21:
                    fab.setEnabled(true);
                    try
                    {
                        progressDialog.dismiss();
                    }
                    catch (Exception ex)
                    {
                        Logger.error(ex.getLocalizedMessage());
                    }
                    if(message.arg1 != 0)
                    {
                        if(message.arg2 == 0)
                        {
                            showMessageDialog(0, 0, context.getString(R.string.e_server_conn) + " (" + message.obj + ")");
                        }
                        else if(message.arg2 == 1)
                        {
                            showMessageDialog(0, R.string.e_handshake, null);
                        }
                        else if(message.arg2 == 3)
                        {
                            showMessageDialog(0, 0, "StreamLabs connect fail");
                        }
                        else if(message.arg2 == 2)
                        {
                            // The first failure in section 0 or 1 opens LoginActivity in mode 1 or
                            // 2 and sets authPending. If a login was already tried, authPending is
                            // cleared and the error dialog shows instead, so a rejected login
                            // never reopens itself in a loop. Example: login cancelled in section
                            // 0 leads onActivityResult to post 21/1/2 with authPending set, which
                            // shows e_login.
                            int loginMode;
                            if(section == 0)
                            {
                                if(authPending)
                                {
                                    authPending = false;
                                    loginMode = 0;
                                }
                                else
                                    loginMode = 1;
                            }
                            else if(section == 1)
                            {
                                if(authPending)
                                {
                                    authPending = false;
                                    loginMode = 0;
                                }
                                else
                                    loginMode = 2;
                            }
                            else
                                loginMode = 0;

                            if(loginMode == 0)
                            {
                                showMessageDialog(0, R.string.e_login, null);
                                return true;
                            }
                            awaitingResult = true;
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.putExtra("com.telsavia.screenstream.mode", loginMode);
                            startActivityForResult(intent, 3);
                            authPending = true;
                        }
                        else if(message.arg2 == 4)
                        {
                            // Mode 3 login opens only once; while authPending is still set, an
                            // info dialog is shown instead.
                            if(authPending)
                            {
                                showMessageDialog(0, R.string.e_sl_info, null);
                                return true;
                            }
                            awaitingResult = true;
                            authPending = true;
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.putExtra("com.telsavia.screenstream.mode", 3);
                            startActivityForResult(intent, 3);
                        }
                        return true;
                    }
                    // Success: obj carries the session. Sections 0 and 1 hand it, with the handler
                    // and spinner, to the platform status dialog. The other sections fall through
                    // into 23 and start at once.
                    if(section == 0)
                    {
                        TwitchStatusUpdater.showGameStatusDialog(context, handler, analytics, progressDialog, (Logger.StreamSession) message.obj);
                        return true;
                    }
                    if(section == 1)
                    {
                        YoutubeStatusUpdater.showYoutubeStatusDialog(context, handler, progressDialog, (Logger.StreamSession) message.obj);
                        return true;
                    }
                    // other sections start the stream right away

                case 23:
                    // The check on what is needed because 21 falls into this case, and there a
                    // non-zero arg2 is not a channel status error.
                    if(message.arg2 != 0 && message.what == 23)
                        Toast.makeText(context, "Error updating Channel status!", Toast.LENGTH_LONG).show();

                    // Starting needs a bound service whose projection is not idle. Otherwise an
                    // internal error is shown and message 1 closes the activity.
                    if(service.isConnected() && !service.isProjectionIdle())
                    {
                        Logger.StreamSession session = (Logger.StreamSession) message.obj;
                        // On success the spinner stays up; onServiceStatus dismisses it when the
                        // service reports back.
                        if(service.startStream(session, section))
                        {
                            try
                            {
                                progressDialog.show();
                            }
                            catch (WindowManager.BadTokenException ex)
                            {
                                Logger.error(ex.getLocalizedMessage());
                            }
                            authPending = false;
                        }
                        else
                        {
                            try
                            {
                                progressDialog.dismiss();
                            }
                            catch (Exception ex)
                            {
                                Logger.logException(ex);
                            }
                        }
                    }
                    else
                    {
                        Toast.makeText(context, R.string.e_internal, Toast.LENGTH_LONG).show();
                        try
                        {
                            progressDialog.dismiss();
                        }
                        catch (Exception ex)
                        {
                            Logger.logException(ex);
                        }
                        handler.sendEmptyMessage(1);
                    }
                    return true;

                // YouTube reports no usable stream. The same two YouTube prefs and cookies that
                // sign-out clears in section 1 are wiped, and an error is shown.
                case 26:
                    fab.setEnabled(true);
                    authPending = false;
                    PrefsHelper.putStringPref(context, "uy230", "");
                    PrefsHelper.putStringPref(context, "vo7726", "");
                    LoginActivity.clearCookies("https://.youtube.com");
                    LoginActivity.clearCookies("https://.google.com");
                    try
                    {
                        progressDialog.dismiss();
                    }
                    catch (Exception ex)
                    {
                        Logger.logException(ex);
                    }
                    showMessageDialog(0, R.string.e_yt_no_stream, null);
                    return true;

                // Quota error: the fab hides and authPending is set, which also stops the mirror
                // auto-start in handleEvent 29.
                case 27:
                    setFabVisible(false);
                    authPending = true;
                    try
                    {
                        progressDialog.dismiss();
                    }
                    catch (Exception ex)
                    {
                        Logger.logException(ex);
                    }
                    showMessageDialog(0, R.string.e_yt_quota, null);
                    return true;

                case 32:
                    // live stream timer
                    if(section == 7 && service.isConnected())
                    {
                        // Recomputed from the service start time on every tick, so a late tick
                        // does not drift the display. Example: 3725 s gives hours 1, leaving 125
                        // s, which gives minutes 2 and seconds 5, shown as 1:02:05. 65 s shows
                        // 01:05. switchSection, handleEvent 1 and teardown stop the chain.
                        int seconds = (int) ((System.currentTimeMillis() - service.getStreamStartTime()) / 1000L);
                        // A one-time tip appears at the sixth second, gated by consumeBoolPref on
                        // ftlve1.
                        if(seconds == 6 && PrefsHelper.consumeBoolPref(context, "ftlve1"))
                            showMessageDialog(0, R.string.idle_screen_tip, null);

                        int hours;
                        if(seconds >= 3600)
                        {
                            hours = seconds / 3600;
                            seconds %= 3600;
                        }
                        else
                            hours = 0;

                        int minutes = 0;
                        if(seconds >= 60)
                        {
                            minutes = seconds / 60;
                            seconds %= 60;
                        }
                        StringBuilder builder = new StringBuilder();
                        if(hours > 0)
                        {
                            builder.append(hours);
                            builder.append(":");
                        }
                        if(minutes < 10)
                            builder.append("0");
                        builder.append(minutes);
                        builder.append(":");
                        if(seconds < 10)
                            builder.append("0");
                        builder.append(seconds);
                        ((LiveFragment) currentFragment).streamTimeText.setText(builder.toString());
                        // Each run schedules the next, so the timer continues only while section 7
                        // is shown and the service is connected.
                        handler.sendEmptyMessageDelayed(32, 996L);
                    }
                    return true;

                // Mode picker: a dialog still showing is dismissed, and the picker's buttons reach
                // the mode_sel branch of handleMenuAction through clickListener.
                case 92:
                    if(dialog != null && dialog.isShowing())
                    {
                        try
                        {
                            dialog.dismiss();
                        }
                        catch (Exception ex)
                        {
                            Logger.logException(ex);
                        }
                    }
                    dialog = Dialogs.showModePickerDialog(context, service, clickListener);
                    return true;

                default:
                    return false;
            }
        }
    });

    /**
     * Runs once the bind completes, and directly from onResume when the binding survived a pause.
     * A running preview restores the live view without a second start event. Otherwise the normal
     * layout returns and the section's state is refreshed. Startup checks (message 20) are queued
     * unless a stream already runs with overlays allowed.
     */
    @Override
    public void onServiceBound()
    {
        if(!service.isConnected())
        {
            Logger.error("service gone?");
            Toast.makeText(context, "Fatal: no service connection", Toast.LENGTH_SHORT).show();
            finish();
        }
        else
        {
            Logger.info("bound to service");
            if (service.isPreviewing())
            {
                // The stream's start was counted when it began, so no start event is sent again.
                liveRebound = true;
                handleEvent(6);
                liveRebound = false;
                // A camera stream gets immersive fullscreen (code 1), and a screen stream keeps
                // the bars visible (code 2).
                if(service.isCameraActive())
                    setFullscreen(1);
                else
                    setFullscreen(2);

                // Keep-screen-on is reapplied when the service holds its wake lock, because
                // teardown cleared the window flag.
                if(service.isWakeLockHeld())
                    handleEvent(3);

                service.setMuted(true);
            }
            else
            {
                // Event 2 leaves fullscreen and restores portrait. A leftover section 7 returns to
                // its previous section through event 7, and mirror refreshes its header through
                // event 29.
                handleEvent(2);
                if(section == 7) handleEvent(7);
                else if(section == 6) handleEvent(29);

                if(currentFragment instanceof LivePrefsFragment)
                    ((LivePrefsFragment)currentFragment).setFacecamAvailable(service.isDefaultMode());
            }

            if(service.canStart())
                canDrawOverlays = false;
            else
                canDrawOverlays = true;

            if(!service.isPreviewing() || !canDrawOverlays)
                handler.sendEmptyMessageDelayed(20, 512);
        }
    }

    /**
     * Service status callback, forwarded to handleEvent after the spinner is dismissed. A mirror
     * failure (29 with arg2 1) instead sets authPending so handleEvent 29 will not auto-start
     * again. It stops mirroring with message 28, restores the fab, and about a second later calls
     * itself with arg2 0 to redraw the mirror header.
     */
    @Override
    public void onServiceStatus(int what, int arg2)
    {
        progressDialog.dismiss();
        if(section == 6 && what == 29 && arg2 == 1)
        {
            authPending = true;
            if(service.isConnected())
                service.sendServiceMessage(28);
            if(hasConnectivity)
                setFabVisible(true);
            fab.setEnabled(true);
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    onServiceStatus(29, 0);
                }
            }, 998);
        }
        else
            handleEvent(what);
    }

    /**
     * Synchronized lazy cache in a static field, so all instances in the process share one tracker
     * from the application. A null result is fetched again on the next call.
     */
    public synchronized Tracker getTracker()
    {
        if(analyticsTracker == null)
        {
            analyticsTracker = ((ApplicationClass)getApplication()).getOrCreateTracker();
        }

       return analyticsTracker;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // If super.onCreate, the layout or the drawer setup throws, the error is logged and the
        // activity is finished.
        try
        {
            super.onCreate(savedInstanceState);
        }
        catch(Throwable ex)
        {
            Logger.logException(ex);
            finish();
        }
        context = this;
        // Settings' defaults, the mirror port among them, hold before the settings screen is opened.
        PreferenceManager.setDefaultValues(context, R.xml.settings_main, true);
        // Both start at 9 so that switchSection accepts whichever section is restored below.
        previousSection = section = 9;

        wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Created here but taken only by updateNetworkState once the network becomes Wi-Fi;
        // teardown releases it when the service is idle.
        wifiLock = wifiManager.createWifiLock("AceStreamWifiLock");

        service = new StreamServiceConnector(this);

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.working));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        try
        {
            setContentView(R.layout.activity_home);
        }
        catch (Exception ex)
        {
            Logger.logException(ex);
            finish();
        }
        signoutText = findViewById(R.id.signout_text);
        headerText = findViewById(R.id.header_text);
        headerImage = findViewById(R.id.header_image);
        toastView = findViewById(R.id.home_toast);
        fab = findViewById(R.id.home_fab);

        try
        {
            drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
            drawerFragment.setUp(findViewById(R.id.navigation_drawer), this, getSupportActionBar(), (DrawerLayout) findViewById(R.id.drawer_layout));
        }
        catch(Exception ex)
        {
            Logger.logException(ex);
            finish();
        }
        signoutText.setOnClickListener(clickListener);
        fab.setOnClickListener(clickListener);

        // A saved value of 7 or more maps to 0, so the screen never reopens on the live view or
        // the start value.
        int savedSection = PrefsHelper.getIntPref(context, "section");
        if(savedSection >= 7) savedSection = 0;
        switchSection(savedSection);

        tracker = getTracker();
        if(tracker != null)
        {
            tracker.setScreenName("HomeActivity");
            tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        }
        // A remote force_update value above 52 sets tokenExpired, and onResume then shows only
        // dialog 4.
        if (52L < ((ApplicationClass) getApplication()).getOrCreateFirebaseAnalytics().getLong("force_update"))
        {
            tokenExpired = true;
        }
        syncUserInfo();
    }

    /**
     * Animates only on a real change of visibility, so repeated calls with the same value do
     * nothing.
     */
    void setFabVisible(boolean visible)
    {
        if(visible && fab.getVisibility() != View.VISIBLE)
        {
            Animation a = AnimationUtils.loadAnimation(context,R.anim.slide_in_right);
            a.setStartOffset(100);
            fab.startAnimation(a);
            fab.setVisibility(View.VISIBLE);
        }
        else if(!visible && fab.getVisibility() == View.VISIBLE)
        {
            Animation a = AnimationUtils.loadAnimation(context,R.anim.slide_out_right);
            fab.startAnimation(a);
            fab.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the active network, then updates the section UI and the banner. Section 6 redraws its
     * mirror state through event 29, sections 0 to 5 show the fab only when a network exists, and
     * the live view's fab is left alone.
     */
    void updateNetworkState()
    {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();

        hasConnectivity = info != null && info.isConnected();
        onWifi = hasConnectivity && info.getType() == ConnectivityManager.TYPE_WIFI;
        Logger.info("haveConnectivity=" + hasConnectivity + ", isWifi=" + onWifi);

        if(section == 6)
        {
            if(service.isConnected())
                handleEvent(29);
        }
        else if(section <= 5)
            setFabVisible(hasConnectivity);

        // The banner shows either no network or no Wi-Fi. It is hidden on Wi-Fi, and only that
        // hiding step takes the Wi-Fi lock.
        if(!hasConnectivity)
        {
            toastView.setText(R.string.e_no_network);
            toastView.setVisibility(View.VISIBLE);
        }
        else if(!onWifi)
        {
            toastView.setText(R.string.w_no_wifi);
            toastView.setVisibility(View.VISIBLE);
        }
        else if(toastView.getVisibility() == View.VISIBLE)
        {
            toastView.setVisibility(View.GONE);
            if(wifiLock != null)
            {
                // A WifiLock is reference-counted by default, so releasing a held lock before
                // acquiring keeps the count at one. The single release in teardown then frees it.
                if(wifiLock.isHeld()) wifiLock.release();
                wifiLock.acquire();
            }
        }
        // Logs the version name; a failed lookup is ignored because the value is only logged.
        try
        {
            String vName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            Logger.info(vName);
        }
        catch (Exception ex) {}
    }

    /**
     * Request code 3 comes from the camera permission and code 4 from the stream permissions;
     * skipRatePrompt suppresses the rate prompt after the dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Any permission answer suppresses the rate prompt on the next startup checks.
        skipRatePrompt = true;
        switch(requestCode)
        {
            case 3:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                {
                    service.toggleCamera();
                    break;
                }
                // Camera refused: event 13 resets the camera icon to the service's actual video
                // source.
                handleEvent(13);
                break;

            case 4:
                // Granted stream permissions press the fab again so the start flow continues. A
                // refusal in mirror mode sets authPending, so handleEvent 29 does not trigger the
                // request again by itself.
                if(Logger.hasPermissions(context, Logger.STREAM_PERMISSIONS))
                    handleMenuAction(R.id.home_fab);
                else
                {
                    if(section == 6) authPending = true;
                    Toast.makeText(context, R.string.no_perm, Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                break;
        }
    }

    /**
     * If tokenExpired is set, only dialog 4 is shown. Otherwise the receiver is registered once,
     * and the service is either reused when still bound (onPause skipped teardown for a child
     * activity) or bound anew. onServiceBound follows in both cases.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        resumed = true;

        if(tokenExpired)
            showMessageDialog(4, R.string.e_expired, null);
        else
        {
            if(!receiverRegistered)
            {
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                registerReceiver(connectivityReceiver, filter);
                receiverRegistered = true;
            }

            if(service.isConnected())
            {
                service.setCallback(this);
                service.sendServiceMessage(26);
                // Settings may have changed yfuk6 or twuk1, so each platform moves to the variant
                // its flag selects. yfuk6 set moves section 1 to 2, and cleared moves 2 to 1;
                // twuk1 does the same between 0 and 4.
                if(PrefsHelper.getBoolPref(context, "yfuk6"))
                {
                    if(section == 1) switchSection(2);
                }
                else
                {
                    if(section == 2) switchSection(1);
                }

                if(PrefsHelper.getBoolPref(context, "twuk1"))
                {
                    if(section == 0) switchSection(4);
                }
                else
                {
                    if(section == 4) switchSection(0);
                }
                if(section == 6)
                    service.sendServiceMessage(27);

                // No bind callback will come for a binding that survived the pause, so
                // onServiceBound is called here directly.
                onServiceBound();
            }
            else
            {
                service.bindToService(new Intent(this, StreamService.class), context);
            }
            initMediaProjection();
        }
    }

    /**
     * Fetches the projection manager only when it is null. onPause drops it, so each path that
     * needs it calls this first.
     */
    private void initMediaProjection()
    {
        try
        {
            if(projectionManager == null)
                projectionManager = (MediaProjectionManager) getApplicationContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        }
        catch (Exception ex)
        {
            Logger.logException(ex);
        }
    }

    /**
     * Undoes what onResume set up: it stops an idle service, gives the service the current
     * platform section, unbinds, drops all queued handler work, unregisters the receiver and
     * resets per-visit flags. Called from onPause unless a child activity is pending, and from
     * onDestroy.
     */
    void teardown()
    {
        if (service.isConnected())
        {
            boolean videoSource = false;
            // Only while idle is the service told to stop, and then the Wi-Fi lock is released
            // with it.
            if(service.isIdle())
            {
                service.sendServiceMessage(1);
                if(wifiLock != null && wifiLock.isHeld())
                    wifiLock.release();
            }
            else
            {
                // The stream keeps running in the service, and its video source state is copied to
                // the facecam checkbox.
                videoSource = service.hasVideoSource();
            }
            if(currentFragment instanceof LivePrefsFragment)
            {
                ((LivePrefsFragment) currentFragment).setFacecamChecked(videoSource);
            }

            // The live view (7 or above) is not a platform, so the service gets the section shown
            // before it.
            if (section >= 7) service.applyLayer(previousSection);
            else service.applyLayer(section);
        }
        service.unbindFromService(context);

        // null removes every message and posted runnable, including timer 32, startup checks 20
        // and the delayed mirror recheck from onServiceStatus.
        handler.removeCallbacksAndMessages(null);
        if(receiverRegistered)
        {
            unregisterReceiver(connectivityReceiver);
            receiverRegistered = false;
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        skipRatePrompt = false;
        restartAfterSettings = false;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        resumed = false;

        // A showing dialog is cancelled here and the reference dropped, since the paused activity
        // cannot show or track it.
        if(dialog != null && dialog.isShowing())
        {
            dialog.cancel();
            dialog = null;
        }

        if(!tokenExpired)
        {
            try
            {
                // The manager is dropped; initMediaProjection obtains it again on the next use.
                if (projectionManager != null) projectionManager = null;
            }
            catch (Exception ex)
            {
                Logger.logException(ex);
            }

            if (awaitingResult)
            {
                awaitingResult = false;
                service.clearCallback();
            }
            else
                teardown();
        }
    }

    @Override
    protected void onDestroy()
    {
        // teardown may run a second time after onPause; receiverRegistered keeps the receiver from
        // being unregistered twice.
        super.onDestroy();
        if(!tokenExpired)
            teardown();
    }

    /**
     * Back closes an open navigation drawer before it can leave the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && drawerFragment.isDrawerOpen())
        {
            drawerFragment.closeDrawer();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Swaps only the fragment; section, currentFragment and the header change in setSection.
     * Requests for the current section or for 9 are ignored. The live view hides the drawer items.
     * Any other section stops the timer and is refused while the service previews, so a running
     * stream stays on the live view.
     */
    void switchSection(int section)
    {
        if (section != this.section && section != 9)
        {
            if(section == 7)
                drawerFragment.setItemsVisibility(View.GONE);

            else
            {
                // stop the live stream timer
                handler.removeMessages(32);
                drawerFragment.setItemsVisibility(View.VISIBLE);

                if(service.isPreviewing())
                {
                    Logger.info("invalid re-fresh to non streaming section "+section);
                    return;
                }
            }
            showSectionFragment(section);
        }
    }

    /**
     * Sections below 7 get a settings fragment. The live fragment gets a flag that is true when
     * the record offset is above 220. A commit that throws, as after the state was saved, finishes
     * the activity.
     */
    void showSectionFragment(int section)
    {
        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragment;
        if(section < 7)
            fragment = LivePrefsFragment.newInstance(section);
        else
            fragment = LiveFragment.newInstance(section, this.service.getRecordOffset() > 220);

        try
        {
            fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
        }
        catch (Exception ex)
        {
            Logger.error("ERROR updating fragment, app closed?");
            finish();
        }
    }

    /**
     * A non-empty user turns signoutText into a sign-out link without an icon and shows up to 20
     * characters of the name; a 25-character name shows its first 20. An empty user shows the
     * platform name.
     */
    void setSignedInHeader(String user, int platformNameId)
    {
        if(user.length() > 0)
        {
            signoutText.setCompoundDrawablesRelative(null, null, null, null);
            signoutText.setText(R.string.signout);
            signoutText.setVisibility(View.VISIBLE);
            if(platformNameId == R.string.youtube) PrefsHelper.getStringPref(context, "uy230");
            else PrefsHelper.getStringPref(context, "uu890");

            if(user.length() > 20) headerText.setText(user.substring(0, 20));
            else headerText.setText(user);
        }
        else
            headerText.setText(platformNameId);
    }

    /**
     * Records the shown fragment and its section, keeping the old section in previousSection, then
     * sets the header, sign-out text and camera icon. Returns early if the header view has not
     * been found yet. authPending is cleared on every call.
     */
    public void setSection(Fragment fragment, int section)
    {
        if (headerText == null) return;

        // Leaving mirror for a platform section stops mirroring with message 28, then shows the
        // fab or fades in the no-network banner.
        if(this.section == 6 && section < 6)
        {
            service.sendServiceMessage(28);
            if(hasConnectivity)
                setFabVisible(true);
            else
                toastView.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
        }

        previousSection = this.section;
        this.section = section;
        currentFragment = fragment;
        boolean syncFacecam = false;

        signoutText.setVisibility(View.GONE);
        authPending = false;

        switch(section)
        {
            // Both Twitch variants share this case; only section 0 shows the signed-in user. Both
            // refresh the fragment's ingest server list.
            case 0:
            case 4:
                if(section == 0)
                    setSignedInHeader(PrefsHelper.getStringPref(context, "uu890"), R.string.twitch);
                else
                    headerText.setText(R.string.twitch);
                headerImage.setImageResource(R.drawable.ic_twitch_col);
                syncFacecam = true;

                ((LivePrefsFragment)currentFragment).updateIngestList(section);
                break;
            case 1:
                setSignedInHeader(PrefsHelper.getStringPref(context, "uy230"), R.string.youtube);
                headerImage.setImageResource(R.drawable.ic_yt_col);
                syncFacecam = true;
                break;
            case 2:
                headerText.setText(R.string.youtube);
                headerImage.setImageResource(R.drawable.ic_yt_col);
                syncFacecam = true;
                break;
            case 3:
                headerText.setText(R.string.facebook);
                headerImage.setImageResource(R.drawable.ic_fb_col);
                syncFacecam = true;
                break;
            case 5:
                headerText.setText(R.string.custom);
                headerImage.setImageBitmap(null);
                syncFacecam = true;
                break;
            case 6:
                headerImage.setImageResource(R.drawable.ic_vlc);
                // Mirror gets its header from handleEvent 29, which may also start mirroring on
                // its own.
                handleEvent(29);
                syncFacecam = true;

                break;
            case 7:
                // In the live view signoutText becomes a live label with a record icon;
                // handleMenuAction ignores clicks on it in section 7.
                signoutText.setText(R.string.live);
                signoutText.setVisibility(View.VISIBLE);
                signoutText.setCompoundDrawablesRelativeWithIntrinsicBounds( context.getDrawable(R.drawable.ic_record_red), null, null, null);
                ((LiveFragment)currentFragment).statusText = streamHost;

                break;
            default:
                headerText.setText("");
                headerImage.setImageBitmap(null);
                break;
        }

        // CAMERA ICON MGMT
        if(service.isConnected() && currentFragment instanceof LivePrefsFragment)
        {
            // Facecam is offered only in the service's default mode. Sections 0 to 6 also sync the
            // checkbox to the actual video source; other section values leave it as it is.
            boolean enable = service.isDefaultMode();
            LivePrefsFragment lpf = ((LivePrefsFragment)currentFragment);

            lpf.setFacecamAvailable(enable);
            if(syncFacecam)
                lpf.setFacecamChecked(service.hasVideoSource());
        }
    }

    /**
     * Reads two names and two ids from the analytics user properties, keyed by the lowercase enum
     * names, and passes them to the application's setZendeskIdentity. If reading them throws, the
     * identity is set to all nulls.
     */
    private void syncUserInfo()
    {
        try
        {
            String twitchId = (String) analytics.getUserProperties().get(UserProperty.TWITCH_USER_ID.toString().toLowerCase());
            String youtubeId = (String) analytics.getUserProperties().get(UserProperty.YOUTUBE_USER_ID.toString().toLowerCase());
            String youtubeUsername = (String) analytics.getUserProperties().get(UserProperty.YOUTUBEUSERNAME.toString().toLowerCase());
            String userName = (String) analytics.getUserProperties().get(UserProperty.USERNAME.toString().toLowerCase());

            ((ApplicationClass)getApplication()).setZendeskIdentity(userName, youtubeUsername, twitchId, youtubeId);
        }
        catch(Exception ex)
        {
            ((ApplicationClass)getApplication()).setZendeskIdentity(null, null, null, null);
        }
    }

    /**
     * Event codes: 1 and 2 enter and leave fullscreen, 33 flips orientation, 3 and 4 set and clear
     * keep-screen-on, 6 stream started, 7 stream stopped, 9 share logs, 12 open settings, 13 sync
     * the camera icon, and 29 refresh mirror state. Other codes do nothing.
     */
    void handleEvent(int eventCode)
    {
        switch(eventCode)
        {
            // Fall-through chain: 1 stops the live timer, enters fullscreen and breaks. 2 leaves
            // fullscreen and restarts the timer in the live view. Outside it, 2 falls into 33 only
            // when the screen is landscape, which turns it back to portrait.
            case 1:
                if(section == 7)
                    handler.removeMessages(32);
            case 2:
                setFullscreen(eventCode);

                if(eventCode == 1) break;
                if(section == 7)
                {
                    handler.sendEmptyMessage(32);
                    break;
                }
                if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                    break;
                // back to portrait
            case 33:
                // Toggles the orientation: landscape becomes portrait, and anything else becomes
                // landscape.
                setRequestedOrientation(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case 3:
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            case 4:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;

            // Event 6 means the stream started: it logs analytics for known platforms, where
            // sections 2, 3 and 4 send none (nor does a rebind to a running stream), then shows
            // the live view and the stop button and starts the timer.
            case 6:
            {
                // STREAM STARTED
                AnalyticsEvent event = new AnalyticsEvent(EventType.STREAM_START);
                switch(section)
                {
                    case 0:
                        event.setProvider(StreamPlatform.TWITCH);
                        break;
                    case 1:
                        event.setProvider(StreamPlatform.YOUTUBE);
                        break;
                    case 5:
                        event.setProvider(StreamPlatform.OTHER);
                        break;
                    case 6:
                        event.setProvider(StreamPlatform.MIRROR);
                        break;
                    default:
                        event = null;
                        break;
                }
                if(event != null && !liveRebound)
                {
                    // The stream mode is screen in the service's default mode and camera
                    // otherwise. Width and height are added only when the service reports a
                    // resolution.
                    event.setLive(true);
                    event.setStreamMode(service.isDefaultMode() ? MediaSource.SCREEN : MediaSource.CAMERA);
                    Logger.ScreenSize resolution = service.getResolution();
                    if(resolution != null)
                    {
                        event.addProperty(EventProperty.SCREEN_WIDTH, Integer.toString(resolution.width));
                        event.addProperty(EventProperty.SCREEN_HEIGHT, Integer.toString(resolution.height));
                    }
                    service.applyStreamProperties(event, false);
                    postEvent(event);
                }
                // The live view replaces the section and the fab becomes a red stop button. The
                // timer's first tick follows about a second later.
                switchSection(7);
                fab.setImageResource(R.drawable.ic_stop_white);
                fab.setBackgroundResource(R.drawable.circle_red);
                fab.setEnabled(true);
                setFabVisible(true);

                toastView.setVisibility(View.GONE);
                handler.sendEmptyMessageDelayed(32, 996);
                break;
            }

            // Stream stopped: returns to the section shown before the live view, restores the
            // start button, leaves fullscreen and forces portrait.
            case 7:
                if(section == 7)
                    switchSection(previousSection);
                fab.setEnabled(true);
                fab.setImageResource(R.drawable.ic_online_w);
                fab.setBackgroundResource(R.drawable.circle_navy);
                setFullscreen(2);

                // restore portrait orientation:
                if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;

            case 9:
            {
                // No email is sent when captureLogcat gives null.
                String url = HelpActivity.captureLogcat(context);
                if(url != null)
                    HelpActivity.sendIssueEmail(context, url);
                break;
            }

            case 12:
                handleMenuAction(R.id.action_settings);
                break;

            case 13:
                // Updates whichever fragment is shown to the service's actual video source; the
                // settings fragment branch stops after its checkbox.
                if(service != null)
                {
                    boolean videoSource = service.hasVideoSource();
                    if(currentFragment instanceof LivePrefsFragment)
                    {
                        ((LivePrefsFragment)currentFragment).setFacecamChecked(videoSource);
                        break;
                    }
                    if(currentFragment instanceof LiveFragment)
                        ((LiveFragment)currentFragment).updateCameraIcon(videoSource);
                }
                break;

            // While the service records, the header lists where to connect and the fab hides.
            // Otherwise the header shows the mirror label. On Wi-Fi, or with a record offset of at
            // least 196, the fab is then pressed automatically unless authPending blocks a retry.
            case 29:
                fab.setEnabled(true);
                if(service.isConnected())
                {
                    if (service.isRecordingMode())
                    {
                        // Mirror mode
                        String text, addr;
                        int ip, port;
                        if(onWifi)
                        {
                            // getIpAddress packs the IPv4 address lowest byte first, so masking
                            // from the bottom byte upward prints the four parts in order. The
                            // USB/ADB line is added when the record offset exceeds 255.
                            ip = wifiManager.getConnectionInfo().getIpAddress();
                            port = service.getMirrorPort();
                            text = service.getRecordOffset() > 255 ? "\n\u2022 USB/ADB" : "";
                            addr = String.format(Locale.getDefault(), "%s:\n\u2022 tcp://%d.%d.%d.%d:%d %s",
                                    context.getString(R.string.mirror), (ip & 0xFF), (ip >> 8 & 0xFF), (ip >> 16 & 0xFF), (ip >> 24 & 0xFF), port, text);
                        }
                        else
                        {
                            // Without Wi-Fi only the USB/ADB route is listed.
                            addr = String.format(Locale.getDefault(), "%s:\n\u2022 USB/ADB", context.getString(R.string.mirror));
                        }
                        headerText.setText(addr);
                        setFabVisible(false);
                        break;
                    }

                    headerText.setText(R.string.mirror);

                    if(onWifi || service.getRecordOffset() >= 196)
                    {
                        if(!authPending)
                            handleMenuAction(R.id.home_fab);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Code 1 hides the action bar and enters sticky immersive fullscreen with hidden navigation.
     * Any other code clears the fullscreen flag and shows the bars again. A null support action
     * bar throws inside the try blocks, and that is only logged.
     */
    void setFullscreen(int eventCode)
    {
        View decorView = getWindow().getDecorView();
        final Window window = getWindow();

        if(eventCode == 1)
        {
            try
            {
                getSupportActionBar().hide();
            }
            catch (Exception ex)
            {
                Logger.error(ex.getLocalizedMessage());
            }
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        else
        {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

            try
            {
                getSupportActionBar().show();
            }
            catch (Exception ex)
            {
                Logger.error(ex.getLocalizedMessage());
            }
        }
    }

    /**
     * On API 23 and above without camera permission, it asks with request code 3 and sets
     * awaitingResult so the permission dialog's pause does not tear down. Otherwise the camera is
     * toggled at once. The answer arrives in onRequestPermissionsResult.
     */
    void requestCameraPermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 3);
            awaitingResult = true;
        }
        else
            service.toggleCamera();
    }
    /**
     * Runs the action behind a dialog code from showMessageDialog; the codes handled here must
     * match the buttons offered there.
     */
    void runDialogAction(int dialogCode)
    {
        if(dialogCode == 1)
        {
            try
            {
                // Opens the overlay permission page, then message 1 closes this activity;
                // canDrawOverlays is read again on the next bind.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
                startActivity(intent);
            }
            catch (Exception ex)
            {
                Toast.makeText(context, "Error opening Permission Page", Toast.LENGTH_LONG).show();
            }
            handler.sendEmptyMessage(1);
        }
        else if(dialogCode == 2)
        {
            try
            {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                startActivity(intent);
                awaitingResult = true;
            }
            catch (Exception ex)
            {
                Toast.makeText(context, "Error opening Developer Options in Settings", Toast.LENGTH_LONG).show();
            }
        }
        else if(dialogCode == 3)
        {
            // awaitingResult is set before the capture consent screen pauses this activity and is
            // reset if the intent fails. The answer comes back as request code 1.
            awaitingResult = true;
            initMediaProjection();
            try
            {
                startActivityForResult(projectionManager.createScreenCaptureIntent(), 1);
            }
            catch (Exception ex)
            {
                Toast.makeText(context, R.string.e_cap_intent, Toast.LENGTH_LONG).show();
                awaitingResult = false;
            }
        }
        else if(dialogCode == 4)
        {
            Dialogs.openPlayStore(context, 0);
        }
        else if(dialogCode == 5)
        {
            handleEvent(9);
        }
        else if(dialogCode == 6)
        {
            handleMenuAction(R.id.home_fab);
        }
        else if(dialogCode == 7)
        {
            handleMenuAction(R.id.action_help);
        }
        else if (dialogCode == 8)
        {
            // In section 1 or 0, sign-out clears the YouTube or Twitch prefs and cookies and
            // resets the header. In other sections only the event, without a provider, is posted.
            AnalyticsEvent event = new AnalyticsEvent(EventType.LOGGED_OUT);

            Logger.info("sign out");
            Logger.info(Integer.toString(section));
            signoutText.setVisibility(View.GONE);
            if (section == 1)
            {
                event.setProvider(StreamPlatform.YOUTUBE);
                PrefsHelper.putStringPref(context, "uy230", "");
                PrefsHelper.putStringPref(context, "vo7726", "");
                setSignedInHeader("", R.string.youtube);
                LoginActivity.clearCookies("https://.youtube.com");
                LoginActivity.clearCookies("https://.google.com");
            }
            else if (section == 0)
            {
                event.setProvider(StreamPlatform.TWITCH);
                PrefsHelper.putStringPref(context, "uu890", "");
                PrefsHelper.putStringPref(context, "vh7435", "");
                setSignedInHeader("", R.string.twitch);

                LoginActivity.clearCookies("https://.twitch.tv");
            }
            postEvent(event);
        }
        else if(dialogCode == 9)
        {
            // Rating resets the rate prompt time to 0 before opening the store page.
            PrefsHelper.setRatePromptTime(context, 0L);
            Dialogs.openPlayStore(context, 0);
        }
        else if(dialogCode == 10)
        {
            // Storage permissions use request code 0, which onRequestPermissionsResult passes to
            // its default case.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                ((HomeActivity)context).requestPermissions(Logger.STORAGE_PERMISSIONS, 0);
            }
        }
        else if(dialogCode == 11)
        {
            // The tutorial result arrives as request code 2, which opens the mode picker.
            // Declining the offer posts 92 directly, so the picker follows either way.
            postEvent(new AnalyticsEvent(EventType.PREFLIGHT_ACTION_TUTORIAL));

            Intent intent = new Intent(context, TutActivity.class);
            intent.putExtra(":", 1);
            startActivityForResult(intent, 2);
        }
    }

    /**
     * Shows at most one dialog, kept in the dialog field, and only while resumed. A non-zero
     * stringId wins over string. dialogCode picks the buttons: 0 plain OK; 5, 7 and 9 add a
     * share-logs, help or rate button; 8 and 11 ask yes or no; any other code runs its action on
     * OK. Codes 1, 4 and 10 cannot be dismissed without a button.
     */
    void showMessageDialog(int dialogCode, int stringId, String string)
    {
        if(!resumed) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if(stringId != 0)
            builder.setMessage(stringId);
        else
            builder.setMessage(string);

        if(dialogCode == 0)
        {
            builder.setPositiveButton("OK", null);
        }
        // allow users to quickly share/view logs when needed
        else if(dialogCode == 5)
        {
            builder.setPositiveButton("OK", null);
            builder.setNegativeButton(R.string.sharelogs, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    runDialogAction(dialogCode);
                }
            });
        }
        else if(dialogCode == 7)
        {
            builder.setPositiveButton("OK", null);
            builder.setNegativeButton(R.string.help, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    runDialogAction(dialogCode);
                }
            });
        }
        else if(dialogCode == 9)
        {
            builder.setPositiveButton("OK", null);
            builder.setNeutralButton(R.string.rate_app, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    runDialogAction(dialogCode);
                }
            });
        }
        else if(dialogCode == 8 || dialogCode == 11)
        {
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    if(dialogCode == 11)
                        handler.sendEmptyMessage(92);
                }
            });
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    runDialogAction(dialogCode);
                }
            });
        }
        // explicit positive action:
        else
        {
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    runDialogAction(dialogCode);
                }
            });
        }
        if(dialogCode == 4 || dialogCode == 1 || dialogCode == 10) builder.setCancelable(false);

        // A dialog still showing is cancelled so the new one takes its place. show() can throw
        // once the window is gone, and that is only logged.
        if (dialog != null && dialog.isShowing()) dialog.cancel();
        try
        {
            dialog = builder.create();
            dialog.show();
        }
        catch (Exception ex)
        {
            Logger.logException(ex);
        }
    }

    /**
     * Routes results by request code: 8 purchase, 5 custom RTMP URL, 4 settings, 3 login, 2
     * tutorial, 1 screen capture consent. Every result suppresses the rate prompt and fetches the
     * projection manager again, because onPause dropped it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        skipRatePrompt = true;
        initMediaProjection();

        if(requestCode == 8)
        {
            if(!service.handleActivityResult(requestCode, resultCode, data))
                Toast.makeText(context, "Fatal: no service connection", Toast.LENGTH_SHORT).show();
        }
        else if(requestCode == 5)
        {
            // The returned URL is applied only while the custom section (5) is still shown.
            if(resultCode == RESULT_OK && section == 5 && data != null && data.hasExtra("OK"))
            {
                LivePrefsFragment fragment = (LivePrefsFragment) currentFragment;
                fragment.setRtmpUrl(data.getStringExtra("OK"));
            }
        }
        else if(requestCode == 4)
        {
            // Result 8 from settings opens the pro dialog; any other result restores the mute states.
            if(resultCode == 8)
            {
                skipRatePrompt = true;
                if(mirrorDialog != null)
                    mirrorDialog.dismiss();
                mirrorDialog = Dialogs.showProDialog(context, handler, 1);
            }
            else
                service.restoreMuteStates();

            // The camera that was turned off when settings opened is turned back on.
            if(restartAfterSettings)
                service.toggleCamera();
        }
        // RESULT FROM LOGIN VIEW
        else if(requestCode == 3)
        {
            if(resultCode == RESULT_OK)
            {
                handleMenuAction(R.id.home_fab);
            }
            else
            {
                // A failed or cancelled login becomes message 21 with a login failure. authPending
                // was set when login opened, so this shows the error dialog rather than another
                // login.
                Message msg = Message.obtain();
                msg.what = 21;
                msg.arg1 = 1;               // failed auth check
                msg.arg2 = 2;               // open login again
                handler.sendMessage(msg);
            }
        }
        else if(requestCode == 2)
        {
            handler.sendEmptyMessage(92);
        }
        // screen capture approved, auto-toggle preview
        else if(requestCode == 1)
        {
            // A refused capture in mirror mode is treated as a mirror failure through
            // onServiceStatus, which blocks the auto-start retry.
            if(resultCode != RESULT_OK)
            {
                if(section == 6)
                    onServiceStatus(29, 1);
            }
            else if(!service.isConnected())
                Toast.makeText(context, "Fatal: no service connection", Toast.LENGTH_SHORT).show();
            else
            {
                // Once the projection is handed to the service, the fab is pressed again to resume
                // the start flow.
                service.setMediaProjection(projectionManager.getMediaProjection(resultCode, data));
                handleMenuAction(R.id.home_fab);
            }
        }
    }

    /**
     * Checks the current section's ingest URL and key. If they pass, it starts a StreamKeyFetcher
     * with the session and this handler. Returns 0 to go on, or a string resource id for the
     * caller's error dialog. Sections 0 and 1 hold an encoded token instead of a key; a missing
     * one posts message 21 as a login failure and still returns 0.
     */
    int validateStreamUrl()
    {
        int retVal=0;
        String[] urls = LivePrefsFragment.getIngestUrlAndKey(context, section);
        String url = urls[0];
        String key = urls[1];
        byte[] k=null;

        if(url == null || url.length() < 8 || !url.startsWith("rtmp://") || url.contains(" "))
            return R.string.e_server_url;

        int idx = url.indexOf('/', 7);
        streamHost = url.substring(7, idx>0 ? idx : url.length());

        if(streamHost.length() == 0)
            return R.string.e_server_host;
        // The custom section refuses a YouTube ingest host.
        if(section == 5 && streamHost.toLowerCase().endsWith("rtmp.youtube.com"))
            return R.string.e_yt_other;

        // Keys shorter than 16 characters skip these checks and fail the length test below.
        if(key != null && key.length() >= 16)
        {
            if (section == 0 || section == 1)
            {
                // stored token is encoded
                try
                {
                    // A Base64 decode failure leaves no token, so the empty-key path below posts a
                    // login failure.
                    k = android.util.Base64.decode(key, android.util.Base64.DEFAULT);
                }
                catch (IllegalArgumentException ex)
                {
                    Logger.error("error extracting token");
                    k = null;
                    key = null;
                }
                if(k == null)
                    key = null;
            }
            else if(section == 2 || section == 4 || section == 3)
            {
                // key may include newline
                if(key.contains("\n"))
                    key = key.replace("\n", "");
                // A slash, space, parenthesis or hash rejects the key. So do fewer than two
                // characters counted by the ranges below, or any @. Section 2 also needs a dash.
                boolean dash = false;
                boolean asset = false;
                int letters = 0;

                for(int i=0; i<key.length(); i++)
                {
                    char c = key.charAt(i);
                    // keys must be free from these:
                    if(c == '/' || c == ' ' || c == '(' || c == ')' || c == '#')
                    {
                        key = null;
                        break;
                    }
                    else if(c == '-')
                        dash = true;
                    else if(c >= '0' && c <= '9')
                        letters++;
                    else if(c >= 'a' && c <= 'b')
                        letters++;
                    else if(c == '@')
                        asset = true;
                }
                if(letters < 2 || asset == true)
                    key = null;
                if(section == 2 && !dash)
                    key = null;
            }
        }

        // empty or invalid:
        if(key == null || key.length() < 16)
        {
            // Sections 0 and 1 ask for login through message 21 and return 0, so the caller shows
            // no dialog. Sections 2 to 4 report a missing key. Other sections go on with the key
            // as it is.
            if(section == 0 || section == 1)
            {
                Message msg = Message.obtain();
                msg.what = 21;
                msg.arg1 = 1;
                msg.arg2 = 2;
                handler.sendMessage(msg);
                return retVal;
            }
            else if (section == 2 || section == 4 || section == 3)
                return R.string.e_no_app_key;
        }

        // The spinner stays up until the handler's message 21 dismisses it.
        progressDialog.show();
        StreamKeyFetcher fetcher = new StreamKeyFetcher();
        fetcher.streamInfo = new Logger.StreamSession();
        fetcher.streamInfo.serverUrl = url;
        fetcher.serverAddress = streamHost;
        fetcher.context = context;
        fetcher.handler = handler;
        fetcher.mode = section;
        // Twitch and YouTube tokens are decoded bytes, transformed with Logger.xorBytes and stored
        // as the session's authorization. Other sections send the key itself.
        if (section == 0)
        {
            Logger.xorBytes(k, 0, k.length, Logger.xorKeys[1]);
            fetcher.streamInfo.authorization = new String(k);
        }
        else if (section == 1)
        {
            Logger.xorBytes(k, 0, k.length, Logger.xorKeys[4]);
            fetcher.streamInfo.authorization = new String(k);
        }
        else
            fetcher.streamInfo.streamKey = key;
        fetcher.start();
        return retVal;
    }

    /**
     * Single entry for drawer items, the sign-out text, the fab and the mode picker, keyed by view
     * id; the drawer is closed before anything else.
     */
    void handleMenuAction(int action)
    {
        // called after menu press OR stream fab button press
        drawerFragment.closeDrawer();
        if (action == R.id.action_settings)
        {
            AnalyticsEvent event = new AnalyticsEvent(EventType.OPENED_SETTINGS);
            event.setLive(section == 7);
            postEvent(event);

            Intent settings = new Intent(context, SettingsActivity.class);
            // Settings receive the record offset and whether a preview runs. A camera in use is
            // turned off until the settings result (request code 4) turns it back on.
            if(service.isConnected())
            {
                settings.putExtra("com.telsavia.screenstream.CTRL", service.getRecordOffset());
                settings.putExtra("com.telsavia.screenstream.STOP", service.isPreviewing());

                // While previewing, the chat is hidden and the camera turned off so settings
                // can change them; restartAfterSettings brings the camera back on return.
                if (service.isPreviewing())
                {
                    service.hideChat();
                    if (service.isDefaultMode())
                        service.toggleVideoMute();
                }

                if(service.hasCamera())
                {
                    service.toggleCamera();
                    restartAfterSettings = true;
                }
                else
                    restartAfterSettings = false;
            }

            startActivityForResult(settings, 4);
            awaitingResult = true;
        }
        else if (action == R.id.action_tutorial)
        {
            AnalyticsEvent event = new AnalyticsEvent(EventType.OPENED_TUTORIAL);
            event.setLive(section == 7);
            postEvent(event);

            Intent intent = new Intent(context, TutActivity.class);
            startActivity(intent);
            awaitingResult = true;
        }
        // HANDLE FORWARDED DRAWER ACTIONS
        else if (action == R.id.id_button_drawer_fb)
            switchSection(3);
        else if (action == R.id.id_button_drawer_m1)
            switchSection(6);
        else if (action == R.id.id_button_drawer_ot)
        {
            AnalyticsEvent event = new AnalyticsEvent(EventType.LOGGED_IN);
            event.setProvider(StreamPlatform.OTHER);
            postEvent(event);

            switchSection(5);
        }
        else if (action == R.id.id_button_drawer_yt)
        {
            // The YouTube and Twitch buttons open the variant chosen by yfuk6 and twuk1, matching
            // the swap onResume makes.
            if(PrefsHelper.getBoolPref(context, "yfuk6"))
                switchSection(2);
            else
                switchSection(1);
        }
        else if (action == R.id.id_button_drawer_tw)
        {
            if(PrefsHelper.getBoolPref(context, "twuk1"))
                switchSection(4);
            else
                switchSection(0);
        }
        else if (action == R.id.action_about)
        {
            AnalyticsEvent event = new AnalyticsEvent(EventType.OPENED_ABOUT);
            event.setLive(section == 7);
            postEvent(event);

            skipRatePrompt = true;
            // The about dialog gets a flag that is true only outside the live view with a record
            // offset of 0.
            Dialogs.showAboutDialog(context, handler, section != 7 && service.getRecordOffset() == 0);
        }
        else if (action == R.id.action_help)
        {
            AnalyticsEvent event = new AnalyticsEvent(EventType.OPENED_HELP);
            event.setLive(section == 7);
            postEvent(event);

            syncUserInfo();
            startActivity(new Intent(context, HelpActivity.class));
            awaitingResult = true;
        }
        else if (action == R.id.signout_text)
        {
            if(section != 7)
                showMessageDialog(8, R.string.prompt_sure, null);
        }
        else if (action == R.id.home_fab)
        {
            // Start flow, in order: a running stream is stopped. Then come the overlay permission
            // (not for mirror), a one-time YouTube info box, runtime permissions and the screen
            // capture consent. Mirror then sends message 27; every other section has its URL
            // checked. Each step that opens a dialog or screen returns, and its outcome presses
            // the fab again.
            if(!service.isConnected())
            {
                Toast.makeText(context, "Fatal: no service connection", Toast.LENGTH_SHORT).show();
                return;
            }

            // TOGGLE STREAMING: running session found
            if (service.isStreaming())
            {
                // The fab stays disabled until a later event, such as 7, enables it.
                fab.setEnabled(false);
                service.pressStop();
                return;
            }

            if(section != 6 && !canDrawOverlays)
            {
                Logger.info("Cant start stream - !canDrawOverlays");
                skipRatePrompt = true;
                showMessageDialog(1, R.string.draw_perms_hint, null);
                return;
            }

            if(section == 1 && PrefsHelper.consumeBoolPref(context, "ftwl3"))
            {
                showMessageDialog(6, R.string.yt_info_box_1, null);
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Logger.hasPermissions(context, Logger.STREAM_PERMISSIONS))
            {
                awaitingResult = true;
                requestPermissions(Logger.requiredPermissions, 4);
                return;
            }

            if (service.isProjectionIdle())
            {
                // On API level 21 a hint dialog (code 3) comes first, and its OK runs the same
                // capture request.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP)
                    showMessageDialog(3, R.string.and51_hint, null);
                else
                    runDialogAction(3);
                return;
            }

            if(section == 6)
            {
                // mirror mode
                service.sendServiceMessage(27);
                fab.setEnabled(false);
                return;
            }

            int resultCode = validateStreamUrl();
            // A bad URL in sections 0 to 2 opens the fragment's first item instead of a dialog. A
            // missing app key shows dialog 7 with a Help button; other errors show a plain dialog.
            if(resultCode > 0)
            {
                if(resultCode == R.string.e_server_url && (section == 0 || section == 1 || section == 2))
                {
                    ((LivePrefsFragment)currentFragment).triggerFirstItemClick();
                }
                else
                    showMessageDialog(resultCode != R.string.e_no_app_key ? 0 : 7, resultCode, null);
                return;
            }
            // The fab stays disabled until the handler's message 21 enables it again.
            fab.setEnabled(false);
        }
        else if (action == R.id.mode_sel_screen || action == R.id.mode_sel_camera)
        {
            // Picked from the mode picker, which closes first. Outside the live view, and only
            // when no preview runs, a successful mode change rebuilds the section fragment. In
            // mirror with the default mode, the fab is then pressed at once.
            if(dialog != null && dialog.isShowing())
            {
                dialog.cancel();
                dialog = null;
            }

            if(section < 7 && !service.isPreviewing() && service.setStreamMode(context, action == R.id.mode_sel_screen))
            {
                showSectionFragment(section);
                if(service.isDefaultMode() && section == 6)
                    handleMenuAction(R.id.home_fab);
            }
        }
    }

}
