/*
 * Body of the password panel: it shows the target room's name, a single-line field bound to
 * pwDraft, and any message from pwErr beneath it. Typing clears pwErr, so an error set by the
 * confirm button goes away on the next edit.
 */
package com.belvetro.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetro.app.data.RoomInfo

/**
 * 密码面板内容：显示目标房间名与密码输入框 + 错误提示。
 */
@Composable
internal fun PasswordInputColumn(
    room: RoomInfo,
    pwDraft: MutableState<String>,
    pwErr: MutableState<String?>,
) {
    Column {
        Text(text = room.name, color = Tech.muted, fontSize = 12.sp)
        Spacer(Modifier.height(12.dp))
        // Each edit stores the new text and clears pwErr in the same callback, so a stale error
        // never sits next to changed input.
        OutlinedTextField(
            value = pwDraft.value,
            onValueChange = {
                pwDraft.value = it
                pwErr.value = null
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("密码") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
        )
        // The spacer and error text show only while pwErr holds a message, and the ?: fallback
        // covers the nullable read.
        if (pwErr.value != null) {
            Spacer(Modifier.height(8.dp))
            Text(text = pwErr.value ?: "", color = Tech.red, fontSize = 11.sp)
        }
    }
}
