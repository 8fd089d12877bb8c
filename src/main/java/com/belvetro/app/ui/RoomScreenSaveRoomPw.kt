/*
 * Sends the trimmed draft as the password for cfg.roomId on cfg.server, using the stored auth
 * token, then reports success or failure in status.
 */
package com.belvetro.app.ui

import androidx.compose.runtime.MutableState
import com.belvetro.app.data.Prefs
import com.belvetro.app.data.TokenClient

/**
 * Save (set) or clear the room join password. A blank draft clears it.
 */
private suspend fun roomScreenSaveRoomPw(
    cfg: Cfg,
    prefs: Prefs,
    pwDraft: MutableState<String>,
    showPw: MutableState<Boolean>,
    status: MutableState<String>,
    pwBusy: MutableState<Boolean>,
) {
    runCatching {
        TokenClient.setRoomPassword(cfg.server, cfg.roomId, pwDraft.value.trim(), prefs.authToken)
    }.onSuccess {
        showPw.value = false
        status.value = if (pwDraft.value.isBlank()) "已取消房间密码" else "已设置房间密码"
    }.onFailure { e ->
        status.value = "设置失败：${e.message}"
    }
    // Runs after either branch, so pwBusy is cleared whether the server call succeeds or fails.
    pwBusy.value = false
}
