/*
 * Starts screen sharing on the room with the capture Intent and reports progress through status.
 * On success it sets selfSharing and scrolls the pager to page 1. On failure it clears
 * selfSharing; a cancellation is rethrown.
 */
package com.belvetro.app.ui

import android.content.Intent
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import io.livekit.android.room.Room
import io.livekit.android.room.track.screencapture.ScreenCaptureParams
import kotlinx.coroutines.CancellationException

/**
 * 用屏幕录制授权返回的 Intent 启动屏幕共享，成功后切到第二页。
 */
internal suspend fun startScreenShare(
    status: MutableState<String>,
    room: Room,
    data: Intent,
    selfSharing: MutableState<Boolean>,
    pagerState: PagerState,
) {
    // Set before the suspend call so the text shows while capture is starting.
    status.value = "正在启动共享…"
    runCatching {
        room.localParticipant.setScreenShareEnabled(true, ScreenCaptureParams(data))
    }.onSuccess {
        selfSharing.value = true
        status.value = "正在共享你的屏幕"
        // 切到第二页（索引 1），失败不影响共享
        runCatching { pagerState.animateScrollToPage(1) }
    }.onFailure { e ->
        if (e is CancellationException) throw e
        selfSharing.value = false
        // A null message falls back to the exception's simple class name.
        status.value = "启动共享失败：${e.message ?: e.javaClass.simpleName}"
    }
}
