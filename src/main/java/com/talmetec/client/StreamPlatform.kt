/*
 * Destinations a stream can target.
 */
package com.talmetec.client

enum class StreamPlatform {
    TWITCH, YOUTUBE, OTHER, MIRROR, REMOTE
}
