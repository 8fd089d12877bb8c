package com.belvetro.app.rtc

/**
 * User-selectable screen-share quality: long-edge limit, frame rate and bitrate.
 * Default is [HD].
 */
enum class ScreenQuality(
    val label: String,
    val hint: String,
    val longEdge: Int,
    val fps: Int,
    val bitrate: Int,
) {
    SMOOTH("流畅", "省流量，网速差也能用", 960, 15, 1_200_000),
    /**
     * longEdge above Meeting's MAX_LONG_EDGE is capped there; UHD sits exactly at that cap.
     */
    HD("高清", "推荐，看文档足够清楚", 1280, 20, 2_000_000),
    UHD("超清", "最清晰，需要好一点的网络", 1920, 24, 3_000_000),
    ;

    companion object {
        val DEFAULT = ScreenQuality.HD
    }
}
