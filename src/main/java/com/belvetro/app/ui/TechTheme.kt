/*
 * Holds the shared look of the UI. A color palette object feeds the Material theme, the text-field
 * colors and the small composables: the bottom tab bar, a round avatar, the mute chip and a
 * seconds formatter. Avatar loads its image off the main thread and falls back to the first letter
 * of the name when there is no image. fmtLeft is used by both the mute chip and the room screen's
 * status text.
 */
package com.belvetro.app.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 配色：浅色 aurora 背景上的深色文字，青蓝强调，深蓝控制卡。 */
object Tech {
    val bg0 = Color(0xFFF2F6FC)
    val bg1 = Color(0xFFDCE6F5)
    val text = Color(0xFF14233D)
    val sub = Color(0xFF42526E)
    val muted = Color(0xFF7485A0)
    val line = Color(0xFFC5D2E5)
    val cyan = Color(0xFF1677D2)
    val gold = Color(0xFFE2B23C)
    val green = Color(0xFF1FA971)
    val red = Color(0xFFD93B3B)
    val navy1 = Color(0xFF102A52)
    val navy2 = Color(0xFF1D4C8C)
}

@Composable
fun AppTheme(content: @Composable () -> Unit) {
    // Maps four palette entries onto the Material light scheme. Everything else keeps the scheme
    // defaults.
    MaterialTheme(
        colorScheme = lightColorScheme(primary = Tech.cyan, onSurface = Tech.text, surface = Color.White, error = Tech.red),
        content = content,
    )
}

/** 底部导航：0=房间 1=我的。 */
@Composable
fun BottomNav(tab: Int, onSelect: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth().background(Color.White).navigationBarsPadding()) {
        // The list index doubles as the tab number passed to onSelect, so the order must stay 0
        // for rooms and 1 for mine.
        listOf("房间", "我的").forEachIndexed { i, label ->
            Box(
                Modifier.weight(1f).clickable { onSelect(i) }.padding(vertical = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label, fontSize = 14.sp,
                    color = if (i == tab) Tech.cyan else Tech.muted,
                    fontWeight = if (i == tab) FontWeight.Bold else FontWeight.Normal,
                )
            }
        }
    }
}

@Composable
fun techFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Tech.text, unfocusedTextColor = Tech.text,
    focusedBorderColor = Tech.cyan, unfocusedBorderColor = Tech.line,
    focusedLabelColor = Tech.cyan, unfocusedLabelColor = Tech.muted, cursorColor = Tech.cyan,
)

/** 头像：有 URL 时显示图片，否则显示名字首字。 */
@Composable
fun Avatar(url: String?, name: String, size: Dp) {
    // Keyed on url, so a new URL resets the image to null and the initial shows until the new
    // picture loads.
    var image by remember(url) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(url) {
        // The download runs on Dispatchers.IO. A failed fetch or a failed decode yields null,
        // which keeps the initial, and a null URL never starts a load.
        if (url != null) image = withContext(Dispatchers.IO) {
            runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it) }?.asImageBitmap() }.getOrNull()
        }
    }
    Box(Modifier.size(size).clip(CircleShape).background(Tech.cyan), contentAlignment = Alignment.Center) {
        val img = image
        if (img != null) Image(img, name, Modifier.size(size), contentScale = ContentScale.Crop)
        else Text(name.take(1).ifEmpty { "?" }, color = Color.White, fontSize = (size.value * 0.42f).sp, fontWeight = FontWeight.Bold)
    }
}

/** 踢人时长输入框的标签。 */
fun KickMinutesLabel(max: Int): @Composable () -> Unit = { Text("多少分钟后可再进（1-$max）") }

/** 禁麦剩余时间小标签。 */
@Composable
fun MuteChip(leftSecs: Long) {
    Box(Modifier.background(Tech.red.copy(alpha = 0.12f), RoundedCornerShape(10.dp)).padding(horizontal = 8.dp, vertical = 2.dp)) {
        Text("禁麦 " + fmtLeft(leftSecs), color = Tech.red, fontSize = 11.sp)
    }
}

/** 剩余秒数 → 「X分Y秒」。 */
fun fmtLeft(secs: Long): String {
    val s = secs.coerceAtLeast(0)
    // Negative values clamp to 0. For example, 125 gives "2分5秒", 59 gives "59秒" and -3 gives "0秒".
    return if (s >= 60) "${s / 60}分${s % 60}秒" else "${s}秒"
}
