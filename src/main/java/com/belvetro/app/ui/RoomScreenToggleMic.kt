/*
 * Flips the microphone relative to micOn's current value, then resyncs micOn, refreshes counts and
 * seats, and writes a status message.
 */
package com.belvetro.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.belvetro.app.data.Prefs
import com.belvetro.app.rtc.Meeting

private suspend fun roomScreenToggleMic(
    micOn: MutableState<Boolean>,
    cfg: Cfg,
    prefs: Prefs,
    iAmMuted: Boolean,
    muteUntil: MutableLongState,
    people: MutableIntState,
    micUsers: MutableIntState,
    seats: MutableState<List<Seat>>,
    status: MutableState<String>,
) {
    val wasOn = micOn.value
    // The failure is kept instead of rethrown so that syncMic and refreshPeople still run; in the
    // status text below, an error outranks the mic state.
    val error = runCatching { Meeting.setMic(!wasOn) }.exceptionOrNull()
    syncMic(micOn)
    refreshPeople(cfg, prefs, iAmMuted, micOn, muteUntil, people, micUsers, seats)
    status.value = when {
        error != null -> "麦克风操作失败：${error.message}"
        micOn.value -> "麦克风已开"
        else -> "麦克风已关"
    }
}
