/*
 * A text button that hides the login prompt and then calls onGoMine.
 */
package com.belvetro.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 登录提示面板跳转按钮：关闭提示并调用 onGoMine。
 */
@Composable
internal fun GoMineButton(onGoMine: () -> Unit, needLogin: MutableState<Boolean>) {
    // The prompt flag is cleared before onGoMine runs, so it is already false when the callback
    // takes over.
    TextButton(
        onClick = {
            needLogin.value = false
            onGoMine()
        },
        content = { Text("去登录") },
    )
}
