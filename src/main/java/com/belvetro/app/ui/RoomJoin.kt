/*
 * Takes one room session from token fetch to event collection and returns nothing. All results go
 * into Compose state holders passed in by the caller. The two child coroutines and the event
 * collector update those same holders, so UI flags, counts and seats can change from several
 * places while the room is live.
 */
package com.belvetro.app.ui

import android.Manifest
import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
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

/**
 * 进房流程：取 token → 连房间 → 挂渲染器 → 处理麦克风权限 → 启前台服务并开麦 → 刷新在线人数和座位 →
 * 起两个并行协程 → 记下自己的 identity → 收房间事件。
 *
 * 任何一步抛异常（取消除外，照常抛出），都把原因写进 [status]。
 */
internal suspend fun CoroutineScope.joinRoom(
    cfg: Cfg,
    prefs: Prefs,
    renderer: SurfaceViewRenderer,
    context: Context,
    micLauncher: ManagedActivityResultLauncher<String, Boolean>,
    chats: SnapshotStateList<ChatMsg>,
    connected: MutableState<Boolean>,
    status: MutableState<String>,
    micOn: MutableState<Boolean>,
    iAmMuted: Boolean,
    muteUntil: MutableLongState,
    people: MutableIntState,
    micUsers: MutableIntState,
    seats: MutableState<List<Seat>>,
    attached: MutableState<Boolean>,
    remoteSharing: MutableState<Boolean>,
    myIdentity: MutableState<String>,
) {
    try {
        // Apart from the auth token, which is read from prefs at call time, every input comes from
        // cfg. The returned ticket supplies the server URL, the join token and this client's
        // identity.
        val ticket = TokenClient.fetch(
            cfg.server,
            cfg.roomId,
            cfg.name,
            cfg.passcode,
            prefs.authToken,
            cfg.roomPassword,
        )
        val room = Meeting.connect(ticket.url, ticket.token)
        room.initVideoRenderer(renderer)
        // 按比例完整显示画面并启用硬件缩放；设置失败不影响进房。
        runCatching {
            renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
            renderer.setEnableHardwareScaler(true)
        }
        // Set only after connect and renderer binding succeed; a failure before this leaves it
        // false and jumps to the catch.
        connected.value = true
        status.value = "已进入 ${cfg.roomName}"
        // Without RECORD_AUDIO this only launches the permission prompt, so neither the foreground
        // service nor the microphone is started here.
        if (!hasMicPermission(context)) micLauncher.launch(Manifest.permission.RECORD_AUDIO)
        else {
            // 有录音权限：启前台服务并打开麦克风，不论开麦成败都同步一次麦克风状态。
            RoomService.start(context)
            runCatching { Meeting.setMic(true) }; syncMic(micOn)
        }
        // 进房后先刷新一次在线人数和座位。
        refreshPeople(cfg, prefs, iAmMuted, micOn, muteUntil, people, micUsers, seats)
        chats.add(ChatMsg("", "你已进入 ${cfg.roomName}", false, true))

        // 先按当前状态对一次屏幕共享画面，再另起协程持续对账。
        reconcileScreenShare(attached, renderer, remoteSharing)
        launch { screenShareLoop(attached, renderer, remoteSharing) }

        // The command loop below receives ticket.identity directly, so it does not wait on
        // this write.
        myIdentity.value = ticket.identity

        launch {
            roomScreenCmdLoop(
                cfg, ticket.identity, chats, muteUntil, micOn, prefs, iAmMuted,
                people, micUsers, seats, status, context,
            )
        }

        // 收房间事件，直到协程被取消。
        room.events.events.collect(
            RoomEventCollector(
                attached, this, chats, renderer, remoteSharing, connected, status,
                cfg, prefs, iAmMuted, micOn, muteUntil, people, micUsers, seats,
            ),
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Uses the class name when the exception has no message, so the status still names the
        // error.
        status.value = "进不去房间：${e.message ?: e.javaClass.simpleName}"
    }
}
