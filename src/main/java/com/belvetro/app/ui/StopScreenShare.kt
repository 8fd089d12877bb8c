/*
 * Stops this device's screen share on the current Meeting room.
 */
package com.belvetro.app.ui

import androidx.compose.runtime.MutableState
import com.belvetro.app.rtc.Meeting

/** 停止自己的屏幕共享（忽略失败），并清除 selfSharing 标记。 */
internal suspend fun stopScreenShare(
    selfSharing: MutableState<Boolean>,
    status: MutableState<String>,
) {
    val room = Meeting.current
    // If there is no current room the call is skipped, yet the flag and status still reset.
    runCatching { room?.localParticipant?.setScreenShareEnabled(false) }
    selfSharing.value = false
    status.value = "已停止共享"
}
