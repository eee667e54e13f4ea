/*
 * Sets up process-wide services when the application starts: leak detection, crash reporting,
 * Firebase, the Facebook SDK, the stream analytics client, Google Analytics, Remote Config and the
 * Zendesk help center. onCreate drives the sequence, and Remote Config fetching and Zendesk work
 * run in GlobalScope coroutines, so onCreate returns without waiting on them. Trackers and clients
 * live in the companion object and are created lazily by synchronized getters. Help center
 * articles flow from fetchArticles into ArticlesCallback, which keeps the latest list that
 * getArticles returns.
 */
package com.telsavia.screenstream

import android.annotation.SuppressLint
import android.app.Application
import android.support.v7.app.AppCompatDelegate
import com.talmetec.client.AnalyticsEvent
import com.talmetec.client.EventType
import com.talmetec.client.StreamAnalytics
import com.crashlytics.android.Crashlytics
import com.telsavia.streamcore.Logger
import com.telsavia.streamcore.PrefsHelper
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.squareup.leakcanary.LeakCanary
import com.zendesk.sdk.model.access.AnonymousIdentity
import com.zendesk.sdk.model.helpcenter.Article
import com.zendesk.sdk.network.impl.ZendeskConfig
import com.zendesk.service.ErrorResponse
import com.zendesk.service.ZendeskCallback
import io.fabric.sdk.android.Fabric
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@SuppressLint("StaticFieldLeak")
class ApplicationClass : Application() {
    private val coroutineContext: CoroutineContext = Dispatchers.Default

    val articlesCallback = ArticlesCallback()

    /**
     * Process-wide state: analyticsClient can be read anywhere through a synchronized getter but
     * is only assigned inside this class.
     */
    companion object {
        private var googleAnalytics: GoogleAnalytics? = null
        private var tracker: Tracker? = null
        private var firebaseAnalytics: FirebaseRemoteConfig? = null
        var analyticsClient: StreamAnalytics? = null
            @Synchronized get
            private set
    }

    /**
     * Creates the tracker on the first call and reuses it afterwards; googleAnalytics must already
     * be set, as onCreate does just before calling this, or the !! throws.
     */
    @Synchronized
    fun getOrCreateTracker(): Tracker {
        return tracker ?: googleAnalytics!!.newTracker(R.xml.global_tracker).also {
            tracker = it
        }
    }

    @Synchronized
    fun getOrCreateFirebaseAnalytics(): FirebaseRemoteConfig {
        return firebaseAnalytics ?: FirebaseRemoteConfig.getInstance().also {
            firebaseAnalytics = it
        }
    }

    override fun onCreate() {
        super.onCreate()

        // Enable vector drawables from resources
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        // Returning here keeps the analyzer process from running any of the setup below.
        if (LeakCanary.isInAnalyzerProcess(this)) {
            // This process is dedicated to LeakCanary for heap analysis.
            // You should not init your app in this process.
            return
        }

        LeakCanary.install(this)

        Fabric.with(this, Crashlytics())
        FirebaseApp.initializeApp(this)

        FacebookSdk.setIsDebugEnabled(false)
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)

        // The client is built only when none exists; the app id, referrer, first-seen date,
        // identity and FIRST_SEEN event below are applied to whichever client is stored.
        if (analyticsClient == null) {
            analyticsClient = StreamAnalytics.Builder()
                .build()
        }
        analyticsClient!!.setAppId("YOUR_APP_ID")
        analyticsClient!!.setInitialReferrer(PrefsHelper.getStringPref(this, "inst_ref"))
        analyticsClient!!.setDateFirstSeen(PrefsHelper.getLongPref(this, "first_seen"))
        analyticsClient!!.identifyUser(InstallationId.getInstallationId(this), this)
        analyticsClient?.track(AnalyticsEvent(EventType.FIRST_SEEN))

        googleAnalytics = GoogleAnalytics.getInstance(this)
        getOrCreateTracker()
        tracker!!.enableExceptionReporting(true)
        tracker!!.enableAutoActivityTracking(true)
        tracker!!.enableAdvertisingIdCollection(true)
        tracker!!.enableAutoActivityTracking(true)

        // The Remote Config fetch takes seconds: a package name containing debug gives 0, so every
        // fetch asks the server, while other builds reuse cached values for up to 43200 s, which
        // is 12 hours.
        val cacheExpiration: Long = if (packageName.contains("debug")) {
            0
        } else {
            43200
        }

        // Defaults are loaded before the fetch so values exist before any network result; a
        // failure here is ignored.
        try {
            getOrCreateFirebaseAnalytics().setDefaults(R.xml.remote_config_defaults)
        } catch (ignored: Exception) {
        }

        // Fetched values are activated only when the fetch succeeds, so a failed fetch leaves the
        // defaults or earlier active values in place.
        GlobalScope.launch(coroutineContext) {
            try {
                getOrCreateFirebaseAnalytics().fetch(cacheExpiration)
                    .addOnCompleteListener { if (it.isSuccessful) getOrCreateFirebaseAnalytics().activate() }
            } catch (ignored: Exception) {
            }
        }

        initZendeskSdk()
    }

    private fun initZendeskSdk() {
        // Zendesk init runs in the background; the articles are fetched once it has returned.
        GlobalScope.launch(Dispatchers.Default) {
            try {
                ZendeskConfig.INSTANCE.init(applicationContext,
                    getString(R.string.com_zendesk_sdk_url),
                    getString(R.string.com_zendesk_sdk_identifier),
                    getString(R.string.com_zendesk_sdk_clientIdentifier))
            } catch (e: Exception) {
                // A failed init is only logged, and fetchArticles still runs.
                Logger.logException(e)
            }
            fetchArticles()
        }
    }

    /**
     * Takes the first non-null value for each field: with userName null and youtubeId "abc", the
     * name is "abc"; the email falls back through youtubeUsername, twitchId, then youtubeId.
     * Articles are requested again even if setting the identity failed.
     */
    fun setZendeskIdentity(userName: String?, youtubeUsername: String?, twitchId: String?, youtubeId: String?) {
        try {
            val id = AnonymousIdentity.Builder()
                .withNameIdentifier(userName ?: youtubeId ?: "Mobile User")
                .withEmailIdentifier(youtubeUsername ?: twitchId ?: youtubeId ?: "No Known Email or Twitch/YouTube ID")
                .build()
            ZendeskConfig.INSTANCE.setIdentity(id)
        } catch (e: Exception) {
            Logger.logException(e)
        }
        fetchArticles()
    }

    // Sets an anonymous identity if none is stored, then requests the help center articles
    fun fetchArticles() {
        GlobalScope.launch(Dispatchers.Default) {
            try {
                // An anonymous identity is set only when none is stored, so one set by
                // setZendeskIdentity is kept.
                if (ZendeskConfig.INSTANCE.storage().identityStorage().identity == null) {
                    val id = AnonymousIdentity.Builder()
                        .withNameIdentifier("Mobile User")
                        .build()
                    ZendeskConfig.INSTANCE.setIdentity(id)
                }
                // The result arrives later on articlesCallback, not here.
                ZendeskConfig.INSTANCE.provider().helpCenterProvider().getArticles(115000866932L, articlesCallback)
            } catch (e: Exception) {
                Logger.logException(e)
            }
        }
    }

    /**
     * Returns the list from the latest successful request; reading it before any success throws,
     * because articlesList is lateinit.
     */
    fun getArticles(): List<Article> {
        return articlesCallback.articlesList
    }

    /**
     * Keeps only the latest successful result; an error is logged and leaves any earlier list
     * unchanged.
     */
    class ArticlesCallback : ZendeskCallback<List<Article>>() {
        lateinit var articlesList: List<Article>

        override fun onSuccess(articles: List<Article>) {
            this.articlesList = articles
        }

        override fun onError(error: ErrorResponse) {
            Logger.error(error.toString())
        }
    }
}
