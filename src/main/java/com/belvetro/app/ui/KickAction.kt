/*
 * Removes a member from the room through TokenClient for mins minutes. On success it updates
 * status, clears the kick target and appends a chat notice.
 */
package com.belvetro.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.belvetro.app.data.Member
import com.belvetro.app.data.Prefs
import com.belvetro.app.data.TokenClient

// 踢人:mins 分钟后可再进,并追加聊天提示
internal class KickAction(
    private val cfg: Cfg,
    private val member: Member,
    private val mins: Int,
    private val prefs: Prefs,
    private val chats: SnapshotStateList<ChatMsg>,
    private val status: MutableState<String>,
    private val kickTarget: MutableState<Member?>,
) {
    suspend operator fun invoke() {
        val result = runCatching {
            TokenClient.kick(cfg.server, cfg.roomId, member.identity, mins, prefs.authToken)
        }
        if (result.isSuccess) {
            status.value = "已把 " + member.name + " 移出房间，" + mins + " 分钟后可再进"
            // This is cleared only on success; after a failure, kickTarget still holds the member
            // and only status changes, to the error text.
            kickTarget.value = null
            chats.add(ChatMsg("", member.name + " 被移出房间", false, true))
        }
        result.exceptionOrNull()?.let { status.value = "踢人失败：" + it.message }
    }
}
