/*
 * Stand-in for the LiveKit SDK's participants (see README). A local participant's mic, screen
 * share and data go through LiveKitServer to the other rooms joined to the same room; a remote
 * participant mirrors one of those local participants.
 */
package io.livekit.android.room.participant

import io.livekit.android.room.LiveKitServer
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoTrack
import io.livekit.android.room.track.screencapture.ScreenCaptureParams

abstract class Participant(val identity: String, val name: String?) {
    abstract val isMicrophoneEnabled: Boolean
    internal val publications = mutableMapOf<Track.Source, TrackPublication>()

    fun getTrackPublication(source: Track.Source): TrackPublication? = synchronized(publications) { publications[source] }
}

class LocalParticipant internal constructor(private val room: Room, identity: String, name: String?) : Participant(identity, name) {
    @Volatile override var isMicrophoneEnabled = false
        private set

    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        isMicrophoneEnabled = enabled
        return true
    }

    suspend fun setScreenShareEnabled(enabled: Boolean, screenCaptureParams: ScreenCaptureParams? = null): Boolean {
        val pub = synchronized(publications) {
            if (enabled == (Track.Source.SCREEN_SHARE in publications)) return true
            if (!enabled) publications.remove(Track.Source.SCREEN_SHARE)!!
            else {
                requireNotNull(screenCaptureParams) { "screen capture needs the MediaProjection result" }
                TrackPublication(VideoTrack("$identity-screen", Track.Source.SCREEN_SHARE)).also { publications[it.source] = it }
            }
        }
        LiveKitServer.trackChanged(room, pub, enabled)
        return true
    }

    suspend fun publishData(data: ByteArray, topic: String? = null) {
        LiveKitServer.data(room, data, topic)
    }
}

class RemoteParticipant internal constructor(internal val source: LocalParticipant) : Participant(source.identity, source.name) {
    override val isMicrophoneEnabled: Boolean get() = source.isMicrophoneEnabled
}

data class VideoTrackPublishDefaults(
    val videoEncoding: io.livekit.android.room.track.VideoEncoding? = null,
    val simulcast: Boolean = true,
)
