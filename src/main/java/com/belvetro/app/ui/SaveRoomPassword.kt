/*
 * Sends the trimmed password draft for cfg's server and room with the stored auth token, then
 * reports the result in status.
 */
package com.belvetro.app.ui

import androidx.compose.runtime.MutableState
import com.belvetro.app.data.Prefs
import com.belvetro.app.data.TokenClient

/** 设置/清除房间密码，成功后隐藏密码输入。 */
internal suspend fun saveRoomPassword(
    cfg: Cfg, prefs: Prefs, pwDraft: MutableState<String>,
    showPw: MutableState<Boolean>, status: MutableState<String>,
    pwBusy: MutableState<Boolean>,
) {
    runCatching {
        TokenClient.setRoomPassword(cfg.server, cfg.roomId, pwDraft.value.trim(), prefs.authToken)
    }.onSuccess {
        showPw.value = false
        // A draft of only spaces is sent as an empty string after trim, so it reads as cancelling.
        status.value = if (pwDraft.value.isBlank()) "已取消房间密码" else "已设置房间密码"
    }.onFailure { status.value = "设置失败：${it.message}" }
    // Reached after success or failure, so the busy flag is released either way.
    pwBusy.value = false
}
