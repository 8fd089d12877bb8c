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

    internal fun trackPublications(): List<TrackPublication> = synchronized(publications) { publications.values.toList() }
}

class LocalParticipant internal constructor(private val room: Room, identity: String, name: String?) : Participant(identity, name) {
    @Volatile override var isMicrophoneEnabled = false
        private set

    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        isMicrophoneEnabled = enabled
        return setPublished(Track.Source.MICROPHONE, enabled) { Track("$identity-mic", it) }
    }

    suspend fun setScreenShareEnabled(enabled: Boolean, screenCaptureParams: ScreenCaptureParams? = null): Boolean =
        setPublished(Track.Source.SCREEN_SHARE, enabled) {
            requireNotNull(screenCaptureParams) { "screen capture needs the MediaProjection result" }
            VideoTrack("$identity-screen", it)
        }

    /** Publishes or unpublishes the [source] track under one lock; the other rooms get the track event. */
    private fun setPublished(source: Track.Source, enabled: Boolean, track: (Track.Source) -> Track): Boolean {
        val pub = synchronized(publications) {
            if (enabled == (source in publications)) return true
            if (!enabled) publications.remove(source)!!
            else TrackPublication(track(source)).also { publications[source] = it }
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
