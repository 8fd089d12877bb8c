/*
 * A text button that closes the mic dialog and asks the user again for the record-audio
 * permission.
 */
package com.belvetro.app.ui

import android.Manifest

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RequestMicButton(
    micLauncher: ManagedActivityResultLauncher<String, Boolean>,
    showMicDialog: MutableState<Boolean>
) {
    // The grant result goes to the launcher's own callback; nothing here reads it.
    TextButton(onClick = {
        showMicDialog.value = false
        micLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }) { Text("再次申请") }
}
