/*
 * Stand-in for the LiveKit Android SDK (see README): the real SDK needs Android's native WebRTC
 * and a LiveKit media server. This one keeps rooms in process (LiveKitServer) and carries no media.
 */
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.LocalVideoTrackOptions

object LiveKit {
    fun init(context: Context) {}

    fun create(appContext: Context, options: RoomOptions = RoomOptions()): Room = Room(options)
}

data class RoomOptions(
    val adaptiveStream: Boolean = false,
    val dynacast: Boolean = false,
    val screenShareTrackCaptureDefaults: LocalVideoTrackOptions? = null,
    val screenShareTrackPublishDefaults: VideoTrackPublishDefaults? = null,
)
