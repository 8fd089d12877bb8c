package com.belvetro.app.ui

/** 麦位 */
internal data class Seat(
    val index: Int,
    val name: String,
    val mic: Boolean,
    val isMe: Boolean,
    val empty: Boolean = false,
    val avatarUrl: String? = null,
    val role: String = "guest",
    /** 禁麦截止时刻 */
    val mutedUntil: Long = 0L,
)
