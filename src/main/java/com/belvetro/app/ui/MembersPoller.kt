/*
 * Polls members while the caller's dialog flag is set. The flag is checked only between 3-second
 * sleeps, so a close can take up to 3 seconds to end the loop.
 */
package com.belvetro.app.ui

import androidx.compose.runtime.MutableState

import com.belvetro.app.data.Member
import com.belvetro.app.data.Prefs
import com.belvetro.app.data.TokenClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * 成员弹窗开着时每 3 秒拉一次成员列表，弹窗关掉后循环结束；未登录时只等待、不请求。
 * 成功时更新成员列表并清空错误，失败时记下错误信息。
 */
suspend fun CoroutineScope.pollMembers(
    loggedIn: Boolean,
    showMembers: MutableState<Boolean>,
    cfg: Cfg,
    prefs: Prefs,
    members: MutableState<List<Member>>,
    membersErr: MutableState<String?>,
) {
    while (showMembers.value) {
        if (loggedIn) {
            // Each request is caught on its own, so a failure keeps the loop running and leaves
            // the previous member list beside the error.
            runCatching { TokenClient.fetchMembers(cfg.server, cfg.roomId, prefs.authToken) }
                .onSuccess { members.value = it; membersErr.value = null }
                .onFailure { membersErr.value = it.message ?: "读取失败" }
        }
        delay(3000)
    }
}
