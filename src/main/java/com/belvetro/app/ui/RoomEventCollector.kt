/*
 * Mirrors the LiveKit room's events into Compose state. Screen-share subscriptions drive the
 * renderer flags, chat data and join/leave notices are appended to chats, and a disconnect clears
 * connected. Whatever the event, refreshPeople and then syncMic run afterwards, including for
 * events the when ignores.
 */
package com.belvetro.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.belvetro.app.data.Prefs
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.SurfaceViewRenderer
import io.livekit.android.room.track.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal class RoomEventCollector(
    private val attached: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val chats: SnapshotStateList<ChatMsg>,
    private val renderer: SurfaceViewRenderer,
    private val remoteSharing: MutableState<Boolean>,
    private val connected: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val cfg: Cfg,
    private val prefs: Prefs,
    private val iAmMuted: Boolean,
    private val micOn: MutableState<Boolean>,
    private val muteUntil: MutableLongState,
    private val people: MutableIntState,
    private val micUsers: MutableIntState,
    private val seats: MutableState<List<Seat>>
) : FlowCollector<RoomEvent> {
    override suspend fun emit(e: RoomEvent) {
        when (e) {
            is RoomEvent.TrackSubscribed -> {
                if (e.publication.source == Track.Source.SCREEN_SHARE) reconcileScreenShare(attached, renderer, remoteSharing)
            }
            is RoomEvent.TrackUnsubscribed -> {
                // Losing the screen-share subscription clears both attached and remoteSharing.
                if (e.publications.source == Track.Source.SCREEN_SHARE) { attached.value = false; remoteSharing.value = false }
            }
            is RoomEvent.DataReceived -> if (e.topic == "chat") runCatching {
                // A chat payload is UTF-8 JSON whose t field holds the text. runCatching drops
                // payloads that are not valid JSON, and a blank or missing t adds nothing.
                val o = JSONObject(String(e.data, Charsets.UTF_8)); val t = o.optString("t")
                if (t.isNotBlank()) {
                    // A null or blank participant name falls back to the placeholder sender.
                    chats.add(ChatMsg(e.participant?.name?.ifBlank { null } ?: "某人", t, false))
                    // Chat messages are trimmed from the front, so adding a 201st removes the
                    // oldest.
                    if (chats.size > 200) chats.removeAt(0)
                }
            }
            is RoomEvent.ParticipantConnected -> chats.add(ChatMsg("", (e.participant.name ?: "有人") + " 进入房间", false, true))
            is RoomEvent.ParticipantDisconnected -> chats.add(ChatMsg("", (e.participant.name ?: "有人") + " 离开房间", false, true))
            is RoomEvent.Disconnected -> { connected.value = false; status.value = "连接已断开，请退出重进" }
            else -> {}
        }
        // 无论什么事件都刷新一次人员信息
        refreshPeople(cfg, prefs, iAmMuted, micOn, muteUntil, people, micUsers, seats)
        // 对账麦克风状态
        syncMic(micOn)
    }
}
