/*
 * Renders a Cancel button that sets showPw to false, leaving any drafted passcode as it is.
 */
package com.belvetro.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun HidePasswordButton(showPw: MutableState<Boolean>) {
    TextButton(onClick = { showPw.value = false }) {
        Text("Cancel")
    }
}
