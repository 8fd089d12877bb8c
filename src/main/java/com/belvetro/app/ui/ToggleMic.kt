/*
 * Flips the microphone through Meeting and passes micOn to syncMic. It then refreshes people,
 * micUsers and seats. Only after that does it pick the status text, so the refresh and status
 * follow even a failed toggle.
 */
package com.belvetro.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.belvetro.app.data.Prefs
import com.belvetro.app.rtc.Meeting

/**
 * 切换麦克风，然后同步麦克风状态、刷新人数并更新状态文案。
 */
internal suspend fun toggleMic(
    micOn: MutableState<Boolean>,
    cfg: Cfg, prefs: Prefs, iAmMuted: Boolean,
    muteUntil: MutableLongState, people: MutableIntState, micUsers: MutableIntState,
    seats: MutableState<List<Seat>>, status: MutableState<String>,
) {
    // setMic 的异常在这里接住，后续的同步与刷新照常进行
    val micErr = runCatching { Meeting.setMic(!micOn.value) }.exceptionOrNull()
    // This runs even when setMic threw, so micOn is synced before it is read below.
    syncMic(micOn)
    refreshPeople(cfg, prefs, iAmMuted, micOn, muteUntil, people, micUsers, seats)
    // 文案以同步后的麦克风状态为准
    status.value = when {
        // A setMic error wins over the mic state, even if micOn ended up true.
        micErr != null -> "麦克风操作失败：${micErr.message}"
        micOn.value -> "麦克风已开"
        else -> "麦克风已关"
    }
}
