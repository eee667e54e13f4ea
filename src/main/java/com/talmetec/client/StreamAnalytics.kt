/*
 * Keeps an analytics user profile, saves it to an app-private file with a timestamp, and sends it
 * and single events as JSON over HTTP POST. When the class is built directly, identifyUser must
 * run first because it sets context and loads or creates user. After that, setters change the
 * profile and call checkUserTimeOutAndSave, which resends the profile if more than the timeout has
 * passed since the last save and then rewrites the file. Requests go through Fuel and their
 * responses are ignored. Most methods swallow exceptions, so a failure leaves the state as it was
 * without any signal.
 */
package com.talmetec.client

import android.content.Context
import android.text.TextUtils

import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.httpPost
import com.google.gson.Gson

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.InputStreamReader
import java.util.SortedMap
import java.util.UUID

/**
 * When built through this primary constructor, user stays uninitialised until identifyUser assigns
 * it.
 */
class StreamAnalytics(private var appId: String?) {

    lateinit var context: Context
    lateinit var user: UserProfile

    fun setAppId(appId: String?) {
        this.appId = appId
    }


    /**
     * Sets context first because both reads below open the session file through it.
     */
    fun identifyUser(identity: Any, context: Context) {
        this.context = context
        try {
            // getSavedTimeStamp catches its own errors, so a missing file only makes loadSavedUser
            // throw, which sends control to createNewUser.
            getSavedTimeStamp()
            user = loadSavedUser()
        } catch (e: Exception) {
            //File didn't exist yet
            createNewUser(identity)

        }
        // Runs after both branches, so a loaded or a new profile is persisted at once and the
        // session clock restarts.
        checkUserTimeOutAndSave()

    }

    private fun createNewUser(useridentity: Any) {

        // A rejected identity (not Int, Long or String) is replaced with a random UUID.
        val identity = validator.sanitizeIdentity(useridentity) ?: UUID.randomUUID().toString()

        // Assigning the identity throws if user was never initialised, so the catch builds a fresh
        // profile with that identity instead.
        try {
            user.identity = identity
        } catch (e: Exception) {
            // fall back to a fresh user with the identity
            var userIdentity = identity
            // sanitizeIdentity already cuts to 255 characters, so this cap never trims it.
            if (userIdentity.length > 255) {
                userIdentity = userIdentity.slice(0..254)
            }
            // The identity key is put directly in the map because the identity setter needs an
            // existing profile.
            user = UserProfile(mutableMapOf(Pair("identity", userIdentity)))
        }
        //Set System Properties
        user.usingAndroidApp = true
        user.platform = "Android " + android.os.Build.VERSION.RELEASE
        user.device = android.os.Build.MODEL

        // Runs asynchronously on the default dispatcher, so the HTTP posts may happen after this method
        // returns.
        linkProviderAccounts()
    }

    /**
     * Writes two lines: the current time in milliseconds, then the profile as Gson JSON.
     * MODE_PRIVATE replaces any earlier content.
     */
    private fun saveUserToStorage() {
        try {
            val fileOutputStream = context.openFileOutput(sessionFile, Context.MODE_PRIVATE)
            fileOutputStream.write(System.currentTimeMillis().toString().toByteArray())
            fileOutputStream.write(System.lineSeparator().toByteArray())
            fileOutputStream.write(Gson().toJson(user).toByteArray())
            fileOutputStream.write(System.lineSeparator().toByteArray())
            fileOutputStream.close()
        } catch (e: Exception) {
        }

    }

    /**
     * Any failure (no file, empty file, text that is not a number) returns the current time, so
     * callers see a session that has just started.
     */
    private fun getSavedTimeStamp(): Long {
        try {
            val fileInputStream = context.openFileInput(sessionFile)
            BufferedReader(InputStreamReader(fileInputStream)).use { reader ->
                val timeInMills = reader.readLine()
                return timeInMills.toLong()
            }
        } catch (e: Exception) {
        }

        return System.currentTimeMillis()

    }

    private fun loadSavedUser(): UserProfile {

        val fileInputStream = context.openFileInput(sessionFile)
        BufferedReader(InputStreamReader(fileInputStream)).use { reader ->

            /* The first line holds the saved timestamp */
            reader.readLine()

            // readText takes everything after the timestamp line, including the trailing line
            // separator, as the JSON body.
            return Gson().fromJson(reader.readText(), UserProfile::class.java)
        }
    }

    /**
     * Every save writes a fresh timestamp, so expiry is measured from the last save and not from
     * the first visit.
     */
    private fun checkUserTimeOutAndSave() {

        try {
            val startingTime = getSavedTimeStamp()
            if (isSessionExpired(startingTime)) {
                //Session is over, send the user properties again
                linkProviderAccounts()
            }
        } catch (e: FileNotFoundException) {
        }
        saveUserToStorage()
    }

    private fun isSessionExpired(startingTime: Long): Boolean {
        try {
            val endingTime = System.currentTimeMillis()
            // With timeout 900000, a save at 1,000,000 ms and a check at 1,900,001 ms gives
            // 1,900,001 > 1,900,000, so the session counts as expired.
            return endingTime > startingTime + timeout
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * A null or empty referrer is stored as DIRECT. Errors such as an uninitialised user are
     * swallowed.
     */
    fun setInitialReferrer(userInitialReferrer: String?) {
        /*checks if string is empty, if so sets to direct else sets to passed in string */
        try {
            var referrer = userInitialReferrer
            if (TextUtils.isEmpty(userInitialReferrer)) {
                referrer = defaultSource
            }
            user.initialReferrer = referrer!!
        } catch (e: Exception) {
        }

    }

    fun setDateFirstSeen(dateFirstSeen: Long) {
        // if the date is positive set it, otherwise set to now
        try {
            var time: Long = dateFirstSeen
            // Zero or a negative value is replaced with now. For example, 0 becomes
            // System.currentTimeMillis().
            if (dateFirstSeen <= 0) {
                time = System.currentTimeMillis()
            }
            user.dateFirstSeen = time
        } catch (e: Exception) {
        }

    }

    fun track(newEvent: AnalyticsEvent) {

        try {
            // The request is fire-and-forget. The empty callback drops the result.
            trackUrl.httpPost().body(buildEventPayload(newEvent)).response { request, response, result -> }
        } catch (e: Exception) {
        }
    }

    private fun buildEventPayload(newEvent: AnalyticsEvent): String {
        // The header leaves the JSON object open, so the event's toString must supply the rest of
        // the object. A null appId is sent as the text null.
        return StringBuilder().append(String.format(payloadHeader, appId.toString(), user.identity)).append(newEvent.toString()).toString()
    }

    fun linkProviderAccounts() {
        // The launch runs on the shared default dispatcher with no owning scope, so it outlives
        // callers and is never awaited.
        GlobalScope.launch(Dispatchers.Default) {
            val payload = buildPayloadFor(user)
            if (payload == null) {
                // A null payload means buildPayloadFor failed, so nothing is sent.
                coroutineContext.cancel()
            } else {
                userPropertiesUrl.httpPost().body(payload).response { request, response, result -> }
                // The validator maps these enum keys to property names. A null result skips that
                // provider.
                var youtubeName = validator.sanitizeUserProperty(UserProperty.YOUTUBE_USER_ID)
                var twitchName = validator.sanitizeUserProperty(UserProperty.TWITCH_USER_ID)
                if (youtubeName != null) {
                    var youTubeUsername = user.getPropertyAsString(youtubeName)
                    // getPropertyAsString returns the text null for an absent key, so that
                    // comparison skips providers the user has no id for.
                    if (youTubeUsername != "null") {


                        // Gson.toJson quotes and escapes the id, so it can be put straight into
                        // the hand-built body.
                        aloomaUrl.httpPost().header(mapOf(Pair("Content-Type", "application/json"))).body("{ \"providerId\" : ${Gson().toJson(youTubeUsername)} ,\"provider\" : \"youtube\"}").response { request, response, result -> }
                    }
                }
                if (twitchName != null) {
                    var twitchUsername = user.getPropertyAsString(twitchName)
                    if (twitchUsername != "null") {


                        aloomaUrl.httpPost().header(mapOf(Pair("Content-Type", "application/json"))).body("{ \"providerId\" : ${Gson().toJson(twitchUsername)} ,\"provider\" : \"twitch\"}").response { request, response, result -> }
                    }
                }
            }
        }
    }

    fun setUserProperty(userprop: UserProperty, userPropValue: String?) {
        //checks property, checks value. If both are valid inserts into properties dict in user
        try {
            var prop = validator.sanitizeUserProperty(userprop)
            if (prop != null) {
                var value = validator.sanitizeValue(userPropValue)
                if (value != null) {
                    // Replaces any earlier value for the same sanitised name.
                    user.properties.put(prop, value)

                    // Saving here may also resend all properties if the session has expired.
                    checkUserTimeOutAndSave()
                }
            }
        } catch (e: Exception) {
        }
    }

    private fun buildPayloadFor(user: UserProfile): String? {
        val builder = StringBuilder()
        var payload: String? = null
        try {
            // For appId abc and identity u1 this builds {"app_id": "abc",\n"identity":
            // "u1","properties":{…}}, with identity left out of the properties object.
            payload = builder.append(String.format(payloadHeader, appId.toString(), user.identity)).append("\"properties\"").append(":").append(user.toJsonWithoutIdentity()).append("}").toString()
        } catch (e: Exception) {
        }
        return payload
    }

    fun getUserProperties(): SortedMap<String, Any?> {
        // Returns a separate TreeMap ordered by key, so changing it does not change the profile.
        return user.properties.toSortedMap()
    }

    class Builder {

        var appId: String? = null
            private set

        /**
         * Calls the private constructor, which sets the Fuel headers and the starting user.
         */
        fun build() = StreamAnalytics(this)

    }

    val validator = AnalyticsValidator.get(null)
    private val defaultSource = "DIRECT"
    private val trackUrl = "https://heapanalytics.com/api/track"
    private val userPropertiesUrl = "https://heapanalytics.com/api/add_user_properties"
    private val aloomaUrl = "https://inputs.alooma.com/rest/ALOOMA_INPUT_TOKEN"
    /**
     * The %s slots take appId then identity. The trailing comma expects more fields to be
     * appended.
     */
    private val payloadHeader = "{\"app_id\": \"%s\",\n\"identity\": \"%s\","
    private val userAgentLabel = "User-Agent"
    private val userAgent = "stream-analytics-android"
    /**
     * Session length in milliseconds: 15 × 60 × 1000 = 900000.
     */
    private val timeout = 15 * 60 * 1000
    /**
     * A file in app-private storage. Its first line is a timestamp and its second is the profile
     * JSON.
     */
    private val sessionFile = ".heapFile"


    /**
     * Delegating to the primary constructor runs the property initialisers above before this body.
     */
    private constructor(builder: StreamAnalytics.Builder) : this(builder.appId) {
        // These base headers apply to every request made through the shared FuelManager instance,
        // not only those from this object.
        FuelManager.instance.baseHeaders = mapOf(Pair("Content-Type", "application/json"), Pair(userAgentLabel, userAgent))
        // With user already set, createNewUser's first branch succeeds and only replaces this
        // profile's identity.
        user = UserProfile(mutableMapOf("identity" to "1234567AAAA"))
    }

}
