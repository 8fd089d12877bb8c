package com.belvetro.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream

// Center-crops the picked image to a square, scales it to 160x160 and returns it as Base64 JPEG.
internal fun avatarBase64(context: Context, uri: Uri): String? = runCatching {
    // Null if the stream can't be opened or decoding fails; thrown exceptions also become null.
    val src = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return@runCatching null
    val size = minOf(src.width, src.height)
    // Example: 400x300 gives size 300, x 50, y 0.
    val x = (src.width - size) / 2
    val y = (src.height - size) / 2
    val cropped = Bitmap.createBitmap(src, x, y, size, size)
    val scaled = Bitmap.createScaledBitmap(cropped, 160, 160, true)
    val out = ByteArrayOutputStream()
    scaled.compress(Bitmap.CompressFormat.JPEG, 85, out)
    Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}.getOrNull()
