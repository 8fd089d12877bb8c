/*
 * Stand-in for the LiveKit SDK's Room and, as LiveKitServer, for the media server it talks to (see
 * README). connect reads identity, name and room from the token that the app's backend minted
 * (base64 of {"identity","name","room"}); Rooms connected to the same url and room see each
 * other's joins, leaves, data and mic and screen-share tracks as events. No media is carried.
 */
package io.livekit.android.room

import io.livekit.android.RoomOptions
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.SurfaceViewRenderer
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.TrackPublication
import org.json.JSONObject
import java.util.Base64

class Room(options: RoomOptions = RoomOptions()) {
    val events = EventListenable<RoomEvent>()
    var screenShareTrackCaptureDefaults: LocalVideoTrackOptions? = options.screenShareTrackCaptureDefaults
    var screenShareTrackPublishDefaults: VideoTrackPublishDefaults? = options.screenShareTrackPublishDefaults

    private var local: LocalParticipant? = null
    val localParticipant: LocalParticipant get() = local ?: error("not connected")
    internal val remotes = LinkedHashMap<String, RemoteParticipant>()
    val remoteParticipants: Map<String, RemoteParticipant> get() = synchronized(LiveKitServer) { LinkedHashMap(remotes) }
    internal var key: String? = null

    suspend fun connect(url: String, token: String) {
        val claims = runCatching { JSONObject(String(Base64.getUrlDecoder().decode(token), Charsets.UTF_8)) }
            .getOrElse { throw IllegalArgumentException("invalid token") }
        local = LocalParticipant(this, claims.getString("identity"), claims.optString("name"))
        LiveKitServer.join(this, "$url|${claims.getString("room")}")
    }

    fun initVideoRenderer(viewRenderer: SurfaceViewRenderer) {}

    fun disconnect() { LiveKitServer.leave(this, null) }

    fun release() {}

    internal fun emit(e: RoomEvent) { events.flow.tryEmit(e) }
}

/** The in-process media server: the rooms joined under each url|room key. */
object LiveKitServer {
    private val rooms = mutableMapOf<String, MutableList<Room>>()

    /** Participants present in [room] on the server at [url]. */
    @Synchronized fun participants(url: String, room: String): List<Participant> =
        rooms["$url|$room"].orEmpty().map { it.localParticipant }

    /** Drops [identity] from [room]; its client gets Disconnected, the others see it leave. */
    fun removeParticipant(url: String, room: String, identity: String) {
        val target = synchronized(this) { rooms["$url|$room"].orEmpty().filter { it.localParticipant.identity == identity } }
        target.forEach { leave(it, "removed") }
    }

    @Synchronized internal fun join(room: Room, key: String) {
        val peers = rooms.getOrPut(key) { mutableListOf() }
        val me = room.localParticipant
        // A second connection under the same identity replaces the first.
        peers.filter { it.localParticipant.identity == me.identity }.forEach { leave(it, "duplicate identity") }
        room.key = key
        for (p in peers) {
            val mine = RemoteParticipant(me)
            p.remotes[me.identity] = mine
            p.emit(RoomEvent.ParticipantConnected(p, mine))
            val theirs = RemoteParticipant(p.localParticipant)
            room.remotes[theirs.identity] = theirs
            p.localParticipant.trackPublications().forEach { subscribe(room, theirs, it, true) }
        }
        peers.add(room)
    }

    @Synchronized internal fun leave(room: Room, reason: String?) {
        val key = room.key ?: return
        val peers = rooms[key] ?: return
        peers.remove(room)
        room.key = null
        val id = room.localParticipant.identity
        for (p in peers) {
            val gone = p.remotes.remove(id) ?: continue
            gone.trackPublications().forEach { subscribe(p, gone, it, false) }
            p.emit(RoomEvent.ParticipantDisconnected(p, gone))
        }
        room.remotes.clear()
        room.emit(RoomEvent.Disconnected(room, reason))
    }

    @Synchronized internal fun trackChanged(room: Room, pub: TrackPublication, published: Boolean) {
        for (p in rooms[room.key].orEmpty()) {
            if (p === room) continue
            val remote = p.remotes[room.localParticipant.identity] ?: continue
            subscribe(p, remote, pub, published)
        }
    }

    @Synchronized internal fun data(room: Room, data: ByteArray, topic: String?) {
        for (p in rooms[room.key ?: error("not connected")].orEmpty()) {
            if (p === room) continue
            p.emit(RoomEvent.DataReceived(p, data.copyOf(), p.remotes[room.localParticipant.identity], topic))
        }
    }

    private fun subscribe(at: Room, remote: RemoteParticipant, pub: TrackPublication, on: Boolean) {
        val track = pub.track ?: return
        synchronized(remote.publications) { if (on) remote.publications[pub.source] = pub else remote.publications.remove(pub.source) }
        at.emit(if (on) RoomEvent.TrackSubscribed(at, track, pub, remote) else RoomEvent.TrackUnsubscribed(at, track, pub, remote))
    }
}
