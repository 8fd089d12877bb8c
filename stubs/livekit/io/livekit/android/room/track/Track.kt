/* Stand-in for the LiveKit SDK's tracks and capture settings (see README): tracks carry no media. */
package io.livekit.android.room.track

import io.livekit.android.renderer.SurfaceViewRenderer

open class Track(val name: String, val source: Source) {
    enum class Source { CAMERA, MICROPHONE, SCREEN_SHARE, UNKNOWN }
}

/** A video track; renderers added here are the ones it would draw into. */
class VideoTrack(name: String, source: Source) : Track(name, source) {
    val renderers = mutableSetOf<SurfaceViewRenderer>()

    fun addRenderer(renderer: SurfaceViewRenderer) { renderers.add(renderer) }

    fun removeRenderer(renderer: SurfaceViewRenderer) { renderers.remove(renderer) }
}

class TrackPublication(val track: Track?) {
    val source: Track.Source get() = track?.source ?: Track.Source.UNKNOWN
}

data class VideoCaptureParameter(val width: Int, val height: Int, val maxFps: Int, val adaptOutputToDimensions: Boolean = true)

data class LocalVideoTrackOptions(
    val isScreencast: Boolean = false,
    val deviceId: String? = null,
    val position: Any? = null,
    val captureParams: VideoCaptureParameter = VideoCaptureParameter(1280, 720, 30),
)

data class VideoEncoding(val maxBitrate: Int, val maxFps: Int)
