package com.belvetro.app.data

/** 房间命令状态 */
data class CmdState(
    val cmds: List<String> = emptyList(),
    val muteUntil: Long = 0,
)
