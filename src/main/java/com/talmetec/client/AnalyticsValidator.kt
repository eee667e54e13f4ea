package com.talmetec.client

import android.content.Context
import java.util.UUID

class AnalyticsValidator private constructor(private val context: Context?) {

    private var errorMessage = ""

    /* Converts the identity to a string id; an empty one becomes a random UUID and long ones are cut to 255 characters */
    fun sanitizeIdentity(identity: Any): String? {
        return when (identity) {
            is Int -> identity.toString()
            is Long -> identity.toString()
            is String -> {
                when {
                    identity.isEmpty() -> {
                        val id = UUID.randomUUID().toString()
                        // A random UUID string is 36 characters, so this cut never applies to it;
                        // the same rule is kept as for supplied strings.
                        if (id.length > 255) id.slice(IntRange(0, 254)) else id
                    }
                    // Keeps indices 0 through 254, so a 300-character id becomes its first 255
                    // characters.
                    identity.length > 255 -> identity.slice(IntRange(0, 254))
                    else -> identity
                }
            }
            else -> {
                // Any type other than Int, Long or String is rejected; the reason stays in
                // errorMessage for the caller to read.
                errorMessage = "Invalid identity: $identity"
                null
            }
        }
    }

    /* Returns the lower-cased property name, or null if it is longer than 1024 characters */
    fun sanitizeUserProperty(userprop: UserProperty): String? {
        // The limit is checked after lower-casing, which can change the length of some characters,
        // so the same form is measured and returned.
        return if (userprop.toString().lowercase().length > 1024) {
            errorMessage = "Property name is above the 1024-character limit"
            null
        } else {
            userprop.toString().lowercase()
        }
    }

    /* Returns the value, or null if it is missing or longer than 1024 characters */
    fun sanitizeValue(value: String?): String? {
        // A null value is rejected with the same length message as an over-long one.
        return if (value != null && value.length <= 1024) {
            value
        } else {
            errorMessage = "Property value is above the 1024-character limit"
            null
        }
    }

    /**
     * One validator per process, built lazily from the first Context passed in.
     */
    companion object : MemoizedValue<AnalyticsValidator, Context?>({ AnalyticsValidator(it) })

}
