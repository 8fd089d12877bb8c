/*
 * Confirm button for the password panel: a blank draft sets pwErr and leaves the panel open,
 * otherwise the panel closes and onEnter gets the room with the trimmed password.
 */
package com.belvetro.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.belvetro.app.data.RoomInfo

/**
 * 密码面板确认按钮：密码为空时提示，否则关闭面板并发起入房。
 */
@Composable
internal fun PasswordEnterButton(
    onEnter: (RoomInfo, String) -> Unit,
    room: RoomInfo,
    pwDraft: MutableState<String>,
    pwErr: MutableState<String?>,
    askingPw: MutableState<RoomInfo?>,
) {
    TextButton(
        onClick = {
            if (pwDraft.value.isBlank()) {
                pwErr.value = "请输入密码"
            } else {
                askingPw.value = null
                // Whitespace-only input never reaches this branch, and a draft of "  ab " is
                // passed as "ab".
                onEnter(room, pwDraft.value.trim())
            }
        },
        content = { Text("进入") },
    )
}
