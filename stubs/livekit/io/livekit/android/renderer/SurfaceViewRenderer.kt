/* Stand-in for the LiveKit SDK's video renderer view (see README): it draws nothing. */
package io.livekit.android.renderer

import android.content.Context
import android.view.SurfaceView
import livekit.org.webrtc.RendererCommon

open class SurfaceViewRenderer(context: Context) : SurfaceView(context) {
    var scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT
        private set

    fun setScalingType(type: RendererCommon.ScalingType) { scalingType = type }

    fun setEnableHardwareScaler(enabled: Boolean) {}

    fun release() {}
}
