/*
 * Undoes room state when the effect leaves composition: it stops RoomService, disconnects Meeting,
 * then releases the video renderer.
 */
package com.belvetro.app.ui

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import com.belvetro.app.rtc.Meeting
import com.belvetro.app.service.RoomService

import io.livekit.android.renderer.SurfaceViewRenderer

// 离开房间时的清理(DisposableEffect onDispose)
// dispose 停后台服务、断开会话、释放渲染器
class RoomScreenDisposable(
    private val context: Context,
    private val scope: DisposableEffectScope,
    private val renderer: SurfaceViewRenderer,
) : DisposableEffectResult {
    override fun dispose() {
        RoomService.stop(context)
        Meeting.disconnect()
        // Wrapped so that an exception from release is swallowed and dispose still returns
        // normally.
        runCatching { renderer.release() }
    }
}
