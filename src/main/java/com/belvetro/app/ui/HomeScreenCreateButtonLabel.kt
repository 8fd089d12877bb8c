/*
 * Label of the create button. It reads the shared busy flag, so it shows progress while a create
 * request runs.
 */
package com.belvetro.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 创建按钮的文字：创建中显示「创建中…」，否则显示「创建并进入」。 */
internal class HomeScreenCreateButtonLabel(private val busy: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        Text(
            text = if (busy.value) "创建中…" else "创建并进入"
        )
    }
}
