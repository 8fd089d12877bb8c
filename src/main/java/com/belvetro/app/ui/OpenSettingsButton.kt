/*
 * Renders a button that dismisses the microphone dialog and opens this app's system details
 * settings page.
 */
package com.belvetro.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun OpenSettingsButton(context: Context, showMicDialog: MutableState<Boolean>) {
    TextButton(onClick = {
        showMicDialog.value = false
        runCatching {
            context.startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.packageName, null),
                ),
            )
        }
    }) { Text("Open Settings") }
}
