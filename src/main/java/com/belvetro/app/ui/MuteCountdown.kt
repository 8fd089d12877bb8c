/*
 * Refreshes a shared clock state each second while a mute deadline lies ahead.
 */
package com.belvetro.app.ui

import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

/** Ticks the clock once a second until the mute expires. */
suspend fun muteCountdown(nowMs: MutableLongState, muteUntil: MutableLongState) {
    while (true) {
        nowMs.longValue = System.currentTimeMillis()
        val until = muteUntil.longValue
        // Zero or negative deadline means no mute; the loop ends immediately.
        if (until <= 0L || nowMs.longValue >= until) break
        delay(1000)
    }
    // Final refresh once the loop ends.
    nowMs.longValue = System.currentTimeMillis()
}
