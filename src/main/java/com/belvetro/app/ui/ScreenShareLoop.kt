/*
 * Calls reconcileScreenShare every 1.5 seconds with no exit condition, so it stops only when its
 * coroutine is cancelled.
 */
package com.belvetro.app.ui

import androidx.compose.runtime.MutableState
import io.livekit.android.renderer.SurfaceViewRenderer
import kotlinx.coroutines.delay

/** Re-checks the screen-share renderer binding every 1.5 seconds. */
suspend fun screenShareLoop(
    attached: MutableState<Boolean>,
    renderer: SurfaceViewRenderer,
    remoteSharing: MutableState<Boolean>,
) {
    while (true) {
        reconcileScreenShare(attached, renderer, remoteSharing)
        delay(1500)
    }
}
