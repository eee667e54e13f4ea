/*
 * Builds one analytics event as a map of lowercase string properties and renders it as text naming
 * the event and its properties. Construction seeds the source, live flag and provider. addProperty
 * and the setters then fill the map, and toString serializes it with Gson. Names and values are
 * lowercased and cut to 1024 characters. An empty one sets errorMessage, which stays set and makes
 * later adds and lookups return early.
 */
package com.talmetec.client

import com.google.gson.Gson
import java.util.HashMap
import java.util.Locale

class AnalyticsEvent(private val eventName: EventType) {
    private val eventProps = HashMap<String, String>()
    private val providerKey = "provider"
    private val isLiveKey = "isLive"
    private val sourceKey = "source"
    private val mobileSourceValue = "mobile"
    private val streamModeKey = "streamMode"
    private val eventKey = "event"
    private val propertiesKey = "properties"

    /**
     * Non-empty after any empty name or value. Only init resets it, so from then on addProperty,
     * addPropertyUnlessSame and getProperty return early.
     */
    private var errorMessage = ""

    init {
        eventProps[sourceKey] = mobileSourceValue
        // Every event starts with isLive "false" and the provider taken from StreamPlatform.OTHER,
        // before any caller property is added.
        setLive(false)
        setProvider(StreamPlatform.OTHER)
        errorMessage = ""
    }

    fun addProperty(property: EventProperty, propValue: String): AnalyticsEvent {
        val key = property.toString()
        // Reserved keys are skipped silently, and this is still returned so chained calls keep
        // going.
        if (key != isLiveKey
            && key != providerKey
            && key != sourceKey
            && key != mobileSourceValue
            && key != eventKey
            && key != propertiesKey
        ) {
            // prevent use of default keys as property names
            val name = normalizePropertyName(key)
            if (errorMessage.isNotEmpty()) {
                return this
            }

            val value = normalizePropertyValue(propValue)

            if (errorMessage.isNotEmpty()) {
                return this
            }

            // Both are non-null here, because each null return from the normalizers also set
            // errorMessage, which was checked above.
            eventProps[name!!] = value!!
        }

        return this
    }

    /**
     * other gets the property only when its stored value differs from the normalized one; this
     * event always gets it. Passing "Yes" when other holds "yes" leaves other untouched.
     */
    fun addPropertyUnlessSame(
        property: EventProperty, propValue: String, other: AnalyticsEvent?
    ) {
        if (other != null) {
            val value = normalizePropertyValue(propValue)
            if (errorMessage.isNotEmpty()) {
                return
            }

            val otherValue = other.getProperty(property)
            if (otherValue == value) {
                return
            }

            other.addProperty(property, propValue)
        }

        this.addProperty(property, propValue)
    }

    fun getProperty(property: EventProperty): String? {
        val key = property.toString()

        val name = normalizePropertyName(key)
        if (errorMessage.isNotEmpty()) {
            return null
        }

        return eventProps[name!!]
    }

    fun setLive(isLive: Boolean) {
        eventProps[isLiveKey] = isLive.toString().lowercase(Locale.ROOT)
    }

    fun setProvider(provider: StreamPlatform) {
        eventProps[providerKey] = provider.toString().lowercase(Locale.ROOT)
    }

    fun setStreamMode(streamMode: MediaSource) {
        eventProps[streamModeKey] = streamMode.toString().lowercase(Locale.ROOT)
    }

    override fun toString(): String {
        // The whole Gson output is lowercased again, so any uppercase in the keys or values also
        // ends up lowercase.
        return "\"$eventKey\":\"${eventName.toString().lowercase(Locale.ROOT)}\"," +
                "\"$propertiesKey\":${Gson().toJson(eventProps).lowercase(Locale.ROOT)}}"
    }

    fun toYesNo(value: Boolean): String {
        return if (value) "yes" else "no"
    }

    private fun normalizePropertyName(name: String): String? {
        if (name.isEmpty()) {
            errorMessage = "Empty property name"
            return null
        }

        if (name.length > 1024) {
            // IntRange(0, 1023) keeps exactly 1024 characters, so a 1500-character name becomes
            // its first 1024 characters, lowercased.
            return name.lowercase(Locale.ROOT).slice(IntRange(0, 1023))
        }

        return name.lowercase(Locale.ROOT)
    }

    private fun normalizePropertyValue(value: String): String? {
        if (value.isEmpty()) {
            errorMessage = "Empty event property"
            return null
        }

        if (value.length > 1024) {
            return value.lowercase(Locale.ROOT).slice(IntRange(0, 1023))
        }

        return value.lowercase(Locale.ROOT)
    }
}
