/*
 * Renders the save button for the room password; a click passes the scope, config, prefs and
 * shared states to saveRoomPw.
 */
package com.belvetro.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.belvetro.app.data.Prefs

import kotlinx.coroutines.CoroutineScope

// 保存房间密码的按钮,保存中禁用
class SavePwButton(
    private val scope: CoroutineScope,
    private val cfg: Cfg,
    private val prefs: Prefs,
    private val pwBusy: MutableState<Boolean>,
    private val pwDraft: MutableState<String>,
    private val showPw: MutableState<Boolean>,
    private val status: MutableState<String>,
) {
    @Composable
    fun Content() {
        TextButton(
            onClick = { saveRoomPw(scope, pwBusy, cfg, prefs, pwDraft, showPw, status) },
            enabled = !pwBusy.value,
            content = { Text("保存") },
        )
    }
}
