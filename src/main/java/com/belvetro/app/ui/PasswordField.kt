/*
 * Renders a single-line, full-width text field bound two-way to pwDraft, so every keystroke
 * replaces the shared draft that the save button later submits.
 */
package com.belvetro.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
fun PasswordField(pwDraft: MutableState<String>) {
    OutlinedTextField(
        value = pwDraft.value,
        onValueChange = { pwDraft.value = it },
        label = { Text("Host passcode") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}
