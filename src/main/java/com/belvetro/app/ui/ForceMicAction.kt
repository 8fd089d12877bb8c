/*
 * Asks the server through TokenClient to turn on one member's mic, and writes the result into the
 * shared status text.
 */
package com.belvetro.app.ui

import androidx.compose.runtime.MutableState

import com.belvetro.app.data.Member
import com.belvetro.app.data.Prefs
import com.belvetro.app.data.TokenClient

// 通知成员开麦,结果写入状态栏
class ForceMicAction(
    private val cfg: Cfg,
    private val member: Member,
    private val prefs: Prefs,
    private val status: MutableState<String>,
) {
    suspend operator fun invoke() {
        val result = runCatching {
            TokenClient.forceMic(cfg.server, cfg.roomId, member.identity, prefs.authToken)
        }
        if (result.isSuccess) status.value = "已通知 " + member.name + " 开麦"
        // This runs only when the call threw, so status ends up holding either the success notice
        // or the error message, never both.
        result.exceptionOrNull()?.let { status.value = "操作失败：" + it.message }
    }
}
