/*
 * Renders the login button label in a Row, showing the in-progress text while busy is true and the
 * plain label otherwise.
 */
package com.belvetro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.MineLoginButtonText(busy: MutableState<Boolean>) {
    Text(
        if (busy.value) "登录中…" else "登录",
        fontSize = 14.sp,
        letterSpacing = 1.sp
    )
}
