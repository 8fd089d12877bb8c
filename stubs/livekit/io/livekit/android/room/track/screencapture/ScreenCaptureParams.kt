/* Stand-in for the LiveKit SDK's screen capture parameters (see README): holds the MediaProjection result. */
package io.livekit.android.room.track.screencapture

import android.content.Intent

class ScreenCaptureParams(val mediaProjectionPermissionResultData: Intent)
