package com.belvetro.app.ui

import android.content.Intent
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import io.livekit.android.room.Room
import io.livekit.android.room.track.screencapture.ScreenCaptureParams
import kotlinx.coroutines.CancellationException

private suspend fun roomScreenProjectionLauncher(
    status: MutableState<String>,
    room: Room,
    intent: Intent,
    selfSharing: MutableState<Boolean>,
    pagerState: PagerState,
) {
    status.value = "正在启动共享…"
    runCatching {
        // Any thrown failure lands in onFailure, which rethrows a cancellation and otherwise marks selfSharing false.
        room.localParticipant.setScreenShareEnabled(true, ScreenCaptureParams(intent))
    }.onSuccess {
        selfSharing.value = true
        status.value = "正在共享你的屏幕"
        // Wrapped separately so a failed scroll cannot escape after sharing has already started.
        runCatching { pagerState.animateScrollToPage(1) } // jump to page 1 once sharing starts
    }.onFailure { e ->
        if (e is CancellationException) throw e
        selfSharing.value = false
        // Falls back to the exception's class name when it has no message.
        status.value = "启动共享失败：" + (e.message ?: e.javaClass.simpleName)
    }
}
