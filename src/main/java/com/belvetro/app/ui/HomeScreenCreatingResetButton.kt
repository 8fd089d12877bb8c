/*
 * Cancel button of the create dialog. It only clears the creating flag, and it is disabled while
 * busy so the dialog can't be closed mid-request.
 */
package com.belvetro.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 创建对话框的取消按钮：关闭对话框，创建中不可点。 */
internal class HomeScreenCreatingResetButton(
    private val busy: MutableState<Boolean>,
    private val creating: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = { creating.value = false },
            enabled = !busy.value
        ) {
            Text("取消")
        }
    }
}
