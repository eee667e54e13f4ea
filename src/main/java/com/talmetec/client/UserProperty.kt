package com.talmetec.client

/**
 * Keys a caller may set; the validator maps each to a property name or null.
 */
enum class UserProperty {
    TWITCH_USER_ID, YOUTUBE_USER_ID, USERNAME, YOUTUBEUSERNAME, USINGANDROIDAPP, MAXCONCURRENTVIEWS, FOLLOWERS, PLATFORM, INITIALREFERRER, DEVICE, DATEFIRSTSEEN
}
