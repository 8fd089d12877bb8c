/*
 * Single-line outlined text field bound to nameDraft. Each edit is written straight back to the
 * draft state, which also supplies the value shown.
 */
package com.belvetro.app.ui

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 名字输入框。 */
internal class HomeScreenNameField(private val nameDraft: MutableState<String>) {
    @Composable
    operator fun invoke() {
        OutlinedTextField(
            value = nameDraft.value,
            onValueChange = { nameDraft.value = it },
            label = { Text("名字") },
            singleLine = true
        )
    }
}
