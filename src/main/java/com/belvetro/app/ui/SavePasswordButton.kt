/*
 * Renders a button that submits the drafted host passcode by passing the shared states to
 * saveRoomPw.
 */
package com.belvetro.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.belvetro.app.data.Prefs
import kotlinx.coroutines.CoroutineScope

@Composable
fun SavePasswordButton(
    scope: CoroutineScope,
    cfg: Cfg,
    prefs: Prefs,
    pwBusy: MutableState<Boolean>,
    pwDraft: MutableState<String>,
    showPw: MutableState<Boolean>,
    status: MutableState<String>,
) {
    // Disabled while pwBusy is true, blocking repeat taps while that state holds.
    TextButton(
        onClick = { saveRoomPw(scope, pwBusy, cfg, prefs, pwDraft, showPw, status) },
        enabled = !pwBusy.value,
    ) { Text("Set") }
}
