package com.belvetro.app.data

/** 成员 */
data class Member(
    val name: String,
    val province: String,
    val role: String,
    val roleLabel: String,
    val mic: Boolean,
    val identity: String,
    val mutedUntil: Long = 0,  // 禁麦截止时刻
)
