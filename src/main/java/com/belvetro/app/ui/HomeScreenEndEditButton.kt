/*
 * Cancel button that only sets editingName to false. It has no busy check, so it can always be
 * clicked.
 */
package com.belvetro.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 结束编辑按钮。 */
internal class HomeScreenEndEditButton(private val editingName: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = { editingName.value = false }
        ) {
            Text("取消")
        }
    }
}
