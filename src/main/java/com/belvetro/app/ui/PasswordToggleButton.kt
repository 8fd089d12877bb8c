/*
 * A text button that hides the password by setting showPw to false when pressed.
 */
package com.belvetro.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun PasswordToggleButton(showPw: MutableState<Boolean>) {
    TextButton(onClick = { showPw.value = false }) {
        Text("取消")
    }
}
