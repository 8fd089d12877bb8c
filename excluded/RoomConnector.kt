/*
 * Joins a voice room and keeps it live: fetches a ticket, connects, binds the video renderer,
 * turns the mic on if allowed, loads the member count and seats, then collects room events until
 * the flow ends or the scope is cancelled. All UI state lives in the passed-in Compose holders,
 * which the two watcher coroutines and the event handler update side by side. Any failure other
 * than cancellation ends up as a status message.
 */
package com.belvetro.app.ui

import android.Manifest
import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.belvetro.app.data.Prefs
import com.belvetro.app.data.TokenClient
import com.belvetro.app.rtc.Meeting
import com.belvetro.app.service.RoomService

import io.livekit.android.renderer.SurfaceViewRenderer

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import livekit.org.webrtc.RendererCommon

// 连接房间并收集事件
internal suspend fun CoroutineScope.connectRoom(
    cfg: Cfg,
    prefs: Prefs,
    renderer: SurfaceViewRenderer,
    context: Context,
    micLauncher: ManagedActivityResultLauncher<String, Boolean>,
    chats: SnapshotStateList<ChatMsg>,
    connected: MutableState<Boolean>,
    status: MutableState<String>,
    micOn: MutableState<Boolean>,
    people: MutableIntState,
    micUsers: MutableIntState,
    seats: MutableState<List<Seat>>,
    attached: MutableState<Boolean>,
    remoteSharing: MutableState<Boolean>,
) {
    try {
        // The account token from prefs is sent together with the room's own passcode and password.
        val ticket = TokenClient.fetch(
            cfg.server, cfg.roomId, cfg.name, cfg.passcode, prefs.authToken, cfg.roomPassword
        )
        val room = Meeting.connect(ticket.url, ticket.token)
        room.initVideoRenderer(renderer)
        // 等比缩放并启用硬件缩放器，失败时忽略
        runCatching {
            renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
            renderer.setEnableHardwareScaler(true)
        }
        connected.value = true
        status.value = "已进入 ${cfg.roomName}"

        // 有麦克风权限就启动服务并开麦，否则先申请权限
        if (hasMicPermission(context)) {
            RoomService.start(context)
            runCatching { Meeting.setMic(true) }
            syncMic(micOn)
        } else {
            // Without permission the service is not started and the mic stays off here; only the
            // permission prompt is shown.
            micLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }

        // 自己进房后立刻拉一次状态：在线人数 + 座位列表
        refreshPeople(cfg, prefs, micOn, people, micUsers, seats)
        chats.add(ChatMsg("", "你已进入 ${cfg.roomName}", false, true))

        // 房内已有人在共享时，立刻接上渲染
        reconcileScreenShare(attached, renderer, remoteSharing)

        // Both watchers are children of this scope, so they run beside the event collect below and
        // stop when it is cancelled.
        launch { watchScreenShare(attached, renderer, remoteSharing) }
        val identity = ticket.identity
        launch { watchParticipant(cfg, identity, context, micOn, prefs, people, micUsers, seats, status) }

        // 持续收集房间事件
        room.events.events.collect { ev ->
            handleRoomEvent(
                ev, attached, this@connectRoom, chats, renderer, remoteSharing,
                connected, status, cfg, prefs, micOn, people, micUsers, seats
            )
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the scope is not reported as a failed join.
        throw e
    } catch (e: Exception) {
        // Falls back to the exception's class name when it has no message.
        status.value = "进不去房间：${e.message ?: e.javaClass.simpleName}"
    }
}
