/* Stand-in for the LiveKit SDK's room events (see README): the ones the app reacts to. */
package io.livekit.android.events

import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

sealed class RoomEvent(val room: Room) {
    class ParticipantConnected(room: Room, val participant: RemoteParticipant) : RoomEvent(room)
    class ParticipantDisconnected(room: Room, val participant: RemoteParticipant) : RoomEvent(room)
    class TrackSubscribed(room: Room, val track: Track, val publication: TrackPublication, val participant: RemoteParticipant) : RoomEvent(room)
    class TrackUnsubscribed(room: Room, val track: Track, val publications: TrackPublication, val participant: RemoteParticipant) : RoomEvent(room)
    class DataReceived(room: Room, val data: ByteArray, val participant: Participant?, val topic: String?) : RoomEvent(room)
    /**
     * The reason is a plain string here, such as "removed" or "duplicate identity", where the
     * LiveKit SDK uses a DisconnectReason value.
     */
    class Disconnected(room: Room, val reason: String?) : RoomEvent(room)
}

class EventListenable<T>(internal val flow: MutableSharedFlow<T> = MutableSharedFlow(extraBufferCapacity = 256)) {
    val events: SharedFlow<T> get() = flow
}
