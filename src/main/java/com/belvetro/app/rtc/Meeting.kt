/*
 * Holds the app's single current LiveKit Room and builds its screen-share capture and publish
 * settings from a ScreenQuality preset. connect first tears down any earlier room, creates a new
 * one from the default preset's options, and stores it only once connecting succeeds. disconnect
 * clears the stored reference before disconnecting and releasing, so current returns null from
 * then on. The room field is volatile, so current and setMic read the latest assignment from any
 * thread. applyScreenQuality rebuilds the same two settings for a room that already exists.
 */
package com.belvetro.app.rtc

import android.util.DisplayMetrics
import com.belvetro.app.App
import io.livekit.android.LiveKit
import io.livekit.android.RoomOptions
import io.livekit.android.room.Room
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.VideoCaptureParameter
import io.livekit.android.room.track.VideoEncoding

/**
 * The (at most one) active Room + screen-share capture configuration.
 */
object Meeting {
    private const val MAX_LONG_EDGE = 1920

    @Volatile
    private var room: Room? = null

    val current: Room?
        get() = room

    private val displayMetrics: DisplayMetrics
        get() = App.instance.resources.displayMetrics

    // Scales the display down so its long edge fits the quality's limit (capped at
    // MAX_LONG_EDGE), keeping the aspect ratio and even dimensions.
    private fun captureParamsFor(q: ScreenQuality): VideoCaptureParameter {
        val dm = displayMetrics
        val w = dm.widthPixels.coerceAtLeast(2)
        val h = dm.heightPixels.coerceAtLeast(2)
        val longEdge = maxOf(w, h)
        val procEdge = q.longEdge.coerceAtMost(MAX_LONG_EDGE)
        // Example: a 1080x2400 display with HD (1280) gives scale 1280/2400, so the output is
        // 576x1280; a display already within the limit keeps scale 1.
        val scale = if (longEdge > procEdge) procEdge.toFloat() / longEdge else 1f
        // Dividing by 2 and multiplying by 2 rounds down to an even size; coerceAtLeast keeps tiny
        // results at 2 or more.
        val outW = ((w * scale).toInt() / 2 * 2).coerceAtLeast(2)
        val outH = ((h * scale).toInt() / 2 * 2).coerceAtLeast(2)
        return VideoCaptureParameter(outW, outH, q.fps, true)
    }

    private fun roomOptions(q: ScreenQuality = ScreenQuality.DEFAULT): RoomOptions {
        val capture = LocalVideoTrackOptions(
            true, null, null, captureParamsFor(q),
        )
        val publish = VideoTrackPublishDefaults(
            videoEncoding = VideoEncoding(maxBitrate = q.bitrate, maxFps = q.fps),
            simulcast = false,
        )
        return RoomOptions(
            adaptiveStream = true,
            dynacast = true,
            screenShareTrackCaptureDefaults = capture,
            screenShareTrackPublishDefaults = publish,
        )
    }

    /** Applies a quality preset to the screen-share defaults of [target]; failures are ignored. */
    fun applyScreenQuality(target: Room, q: ScreenQuality) {
        runCatching {
            // Uses the same capture and publish rules as roomOptions, so a preset changed later
            // matches one applied at connect.
            target.screenShareTrackCaptureDefaults = LocalVideoTrackOptions(
                true, null, null, captureParamsFor(q),
            )
            target.screenShareTrackPublishDefaults = VideoTrackPublishDefaults(
                videoEncoding = VideoEncoding(maxBitrate = q.bitrate, maxFps = q.fps),
                simulcast = false,
            )
        }
    }

    suspend fun connect(url: String, token: String): Room {
        // Releases any earlier room first, so only one room is held at a time.
        disconnect()
        val r = LiveKit.create(App.instance, roomOptions())
        // On failure the new room is released and the error rethrown; room stays null because
        // disconnect already cleared it.
        try { r.connect(url, token) } catch (e: Throwable) { runCatching { r.release() }; throw e }
        room = r
        return r
    }

    /** Toggle the local microphone (publishes the audio track on first enable). */
    suspend fun setMic(on: Boolean): Boolean {
        val r = room ?: return false
        // Any exception from enabling the microphone is reported as false.
        return runCatching { r.localParticipant.setMicrophoneEnabled(on) }.getOrDefault(false)
    }

    fun disconnect() {
        val r = room ?: return
        // Cleared before teardown, so callers stop seeing this room even if disconnect or release
        // throws.
        room = null
        runCatching { r.disconnect() }
        runCatching { r.release() }
    }
}
