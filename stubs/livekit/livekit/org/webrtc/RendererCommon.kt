/* Stand-in for WebRTC's RendererCommon as the LiveKit SDK ships it (see README). */
package livekit.org.webrtc

object RendererCommon {
    enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }
}
