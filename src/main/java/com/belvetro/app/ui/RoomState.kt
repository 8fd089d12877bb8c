/*
 * Helpers that read the live room through Meeting.current and copy what they find into the room
 * screen's state holders: the mic flag, the people counts, the seats and the share flags. The
 * mute, force-mic and password actions launch coroutines on the scope they are given, and report
 * back through the status line and the member list. When there is no current room, the read-only
 * helpers return without touching state.
 */
package com.belvetro.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.content.ContextCompat
import com.belvetro.app.data.Member
import com.belvetro.app.data.Prefs
import com.belvetro.app.data.TokenClient
import com.belvetro.app.rtc.Meeting
import io.livekit.android.renderer.SurfaceViewRenderer
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun hasMicPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

/** 以房间里本地麦克风的实际状态为准。 */
internal fun syncMic(micOn: MutableState<Boolean>) {
    // A null room or a missing local participant reads as off.
    micOn.value = Meeting.current?.localParticipant?.isMicrophoneEnabled ?: false
}

/** 按房间参与者刷新在线人数、开麦人数和座位（自己排第一）。 */
internal fun refreshPeople(
    cfg: Cfg, prefs: Prefs, iAmMuted: Boolean, micOn: MutableState<Boolean>, muteUntil: MutableLongState,
    people: MutableIntState, micUsers: MutableIntState, seats: MutableState<List<Seat>>,
) {
    val room = Meeting.current ?: return
    // The user's own seat shows the mic as on only when it is on and the user is not muted. Index
    // 0 with isMe true keeps it first in the list.
    val me = Seat(0, cfg.name, micOn.value && !iAmMuted, true, mutedUntil = muteUntil.longValue)
    // Remote seats are numbered from 1 in map order. A null or blank name falls back to the
    // identity.
    val others = room.remoteParticipants.values.mapIndexed { i, p ->
        Seat(i + 1, p.name?.ifBlank { null } ?: p.identity, p.isMicrophoneEnabled, false)
    }
    seats.value = listOf(me) + others
    people.intValue = seats.value.size
    micUsers.intValue = seats.value.count { it.mic }
}

/** 把远端的屏幕共享接到渲染器上；没人共享时清掉标记。 */
internal fun reconcileScreenShare(
    attached: MutableState<Boolean>, renderer: SurfaceViewRenderer, remoteSharing: MutableState<Boolean>,
) {
    // Takes the first remote participant whose screen-share publication carries a video track.
    // Participants without one are skipped.
    val track = Meeting.current?.remoteParticipants?.values
        ?.firstNotNullOfOrNull { it.getTrackPublication(Track.Source.SCREEN_SHARE)?.track as? VideoTrack }
    if (track == null) { attached.value = false; remoteSharing.value = false; return }
    // The attached flag stops the renderer from being added to the track a second time on repeated
    // calls.
    if (!attached.value) { track.addRenderer(renderer); attached.value = true }
    remoteSharing.value = true
}

/** 限时禁麦（minutes 为 0 时解封），结果写入状态栏与成员列表。 */
internal fun doMute(
    sc: CoroutineScope, cfg: Cfg, prefs: Prefs, chats: SnapshotStateList<ChatMsg>,
    muteTarget: MutableState<Member?>, status: MutableState<String>,
    members: MutableState<List<Member>>, u: Member, minutes: Int,
) {
    sc.launch {
        // TokenClient.mute returns a pair, destructured below as the deadline and the applied
        // minutes. Any exception goes to onFailure.
        runCatching { TokenClient.mute(cfg.server, cfg.roomId, u.identity, minutes, prefs.authToken) }
            .onSuccess { (until, mins) ->
                muteTarget.value = null
                // Only the member with the same identity gets the new deadline, so the sheet
                // updates without reloading the list.
                members.value = members.value.map { if (it.identity == u.identity) it.copy(mutedUntil = until) else it }
                val text = if (mins > 0) "已禁言 ${u.name} $mins 分钟" else "已为 ${u.name} 解封"
                status.value = text
                // The result is also logged into the chat list as a line with an empty sender.
                chats.add(ChatMsg("", text, false, true))
            }
            .onFailure { status.value = "操作失败：" + it.message }
    }
}

internal fun doForce(sc: CoroutineScope, cfg: Cfg, prefs: Prefs, status: MutableState<String>, u: Member) {
    sc.launch { ForceMicAction(cfg, u, prefs, status)() }
}

internal fun saveRoomPw(
    scope: CoroutineScope, pwBusy: MutableState<Boolean>, cfg: Cfg, prefs: Prefs,
    pwDraft: MutableState<String>, showPw: MutableState<Boolean>, status: MutableState<String>,
) {
    // pwBusy is set before the coroutine launches and is passed on to saveRoomPassword along with
    // the other holders.
    pwBusy.value = true
    scope.launch { saveRoomPassword(cfg, prefs, pwDraft, showPw, status, pwBusy) }
}
