/*
 * Two kinds of media source: the screen or the camera.
 */
package com.talmetec.client

enum class MediaSource {
    SCREEN,
    CAMERA
}
