/*
 * Turns a picked image into Base64 on the IO dispatcher, uploads it with the stored auth token,
 * and keeps a non-blank returned URL in both state and Prefs.
 */
package com.belvetro.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.belvetro.app.data.Prefs
import com.belvetro.app.data.TokenClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun uploadPickedAvatar(
    context: Context,
    uri: Uri,
    uploading: MutableState<Boolean>,
    err: MutableState<String>,
    prefs: Prefs,
    avatarUrl: MutableState<String>
) {
    val b64 = withContext(Dispatchers.IO) { avatarBase64(context, uri) }
    if (b64 == null) { uploading.value = false; err.value = "读取图片失败"; return }
    runCatching {
        TokenClient.uploadAvatar(prefs.server, prefs.authToken, b64)
    }.onSuccess { url ->
        if (url.isNotBlank()) { avatarUrl.value = url; prefs.myAvatarUrl = url }
    }.onFailure { err.value = it.message ?: "上传失败" }
    // Reached after upload success or failure; the unreadable-image path clears uploading itself
    // because it returns early.
    uploading.value = false
}
