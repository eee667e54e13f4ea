/*
 * Holds a user's analytics properties in one mutable map, with typed accessors that read and write
 * fixed keys. Getters use getValue and a cast, so a missing key throws NoSuchElementException and
 * a value of another type throws ClassCastException. The JSON output drops null values and
 * empty-text values, and equality and hashing depend only on the map.
 */
package com.talmetec.client

import com.google.gson.Gson

import java.io.Serializable

class UserProfile(map: MutableMap<String, Any?>) : Serializable {

    /**
     * The caller's map is kept by reference, so changes made through either side are visible to
     * both.
     */
    val properties: MutableMap<String, Any?> = map

    var identity: String
        get() {
            return properties.getValue("identity") as String
        }
        set(value) {
            properties.put("identity", value)
        }
    var userId: String
        get() {
            return properties.getValue("userId") as String
        }
        set(value) {
            properties.put("userId", value)
        }

    fun toJsonWithoutIdentity(): String {
        // The first filter removes values whose text is empty and the last removes nulls. For
        // example, {identity=u, a=, b=null, c=5} becomes {"c":5}.
        val toJsonString = properties.filterValues { it == null || it.toString().isNotEmpty() }.filterKeys { key -> key != "identity" }.filterValues { value -> value != null }
        return Gson().toJson(toJsonString)
    }

    /**
     * An absent key and a stored null both give the text null.
     */
    fun getPropertyAsString(key: String): String {
        return properties[key].toString()
    }

    var username: String
        get() {
            return properties.getValue("username") as String
        }
        set(value) {
            properties["username"] = value
        }


    var platform: String
        get() {
            return properties.getValue("platform") as String
        }
        set(value) {
            properties["platform"] = value
        }
    var initialReferrer: String
        get() {
            // The getter and setter use the same key, initalReferrer, so the saved and sent JSON
            // carry that name.
            return properties.getValue("initalReferrer") as String
        }
        set(value) {
            properties["initalReferrer"] = value
        }
    var device: String
        get() {
            return properties.getValue("device") as String
        }
        set(value) {
            properties["device"] = value
        }
    var usingAndroidApp: Boolean
        get() {
            return properties.getValue("usingAndroidApp") as Boolean
        }
        set(value) {
            properties["usingAndroidApp"] = value
        }
    var dateFirstSeen: Long
        get() {
            return properties.getValue("dateFirstSeen") as Long
        }
        set(value) {
            properties["dateFirstSeen"] = value
        }
    var followers: Long
        get() {
            return properties.getValue("followers") as Long
        }
        set(value) {
            properties["followers"] = value
        }
    var maxConcurrentViews: Long
        get() {
            return properties.getValue("maxConcurrentViews") as Long
        }
        set(value) {
            properties["maxConcurrentViews"] = value
        }


    override fun toString(): String {
        // Same filtering as toJsonWithoutIdentity, but identity is kept.
        val toJsonString = properties.filterValues { it == null || it.toString().isNotEmpty() }.filterValues { value -> value != null }
        return Gson().toJson(toJsonString)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UserProfile) return false

        // Map equality compares entries, so two profiles with equal properties are equal whatever
        // map classes hold them.
        if (properties != other.properties) return false

        return true
    }

    override fun hashCode(): Int {
        return properties.hashCode()
    }
}
