/*
 * Turns the microphone on through Meeting, lets syncMic update micOn, refreshes people counts and
 * seats, and reports the result in status.
 */
package com.belvetro.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.belvetro.app.data.Prefs
import com.belvetro.app.rtc.Meeting

internal suspend fun roomScreenMicLauncher(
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
    runCatching { Meeting.setMic(true) }
    syncMic(micOn)
    refreshPeople(cfg, prefs, iAmMuted, micOn, muteUntil, people, micUsers, seats)
    // Chosen from micOn after syncMic rather than from the setMic call, so a swallowed failure
    // still shows the retry text.
    status.value = if (micOn.value) "麦克风已开" else "开麦失败，稍后再试"
}
