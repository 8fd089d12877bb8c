/*
 * A text button that hides the login prompt by setting needLogin to false, without calling any
 * navigation callback.
 */
package com.belvetro.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 登录提示面板关闭按钮：仅关闭提示。
 */
@Composable
internal fun DismissLoginButton(needLogin: MutableState<Boolean>) {
    TextButton(
        onClick = { needLogin.value = false },
        content = { Text("取消") },
    )
}
