/*
 * Renders a button that closes the microphone dialog and then asks the system for RECORD_AUDIO
 * through the given launcher, whose callback receives true when granted.
 */
package com.belvetro.app.ui

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun MicPermissionButton(
    micLauncher: ManagedActivityResultLauncher<String, Boolean>,
    showMicDialog: MutableState<Boolean>,
) {
    TextButton(onClick = {
        showMicDialog.value = false
        micLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }) { Text("Allow microphone") }
}
