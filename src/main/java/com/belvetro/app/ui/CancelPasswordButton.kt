/*
 * A text button that closes the password panel by setting askingPw to null, without touching the
 * password draft or its error.
 */
package com.belvetro.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.belvetro.app.data.RoomInfo

/**
 * 密码面板取消按钮：关闭密码输入面板。
 */
@Composable
internal fun CancelPasswordButton(askingPw: MutableState<RoomInfo?>) {
    TextButton(
        onClick = { askingPw.value = null },
        content = { Text("取消") },
    )
}
