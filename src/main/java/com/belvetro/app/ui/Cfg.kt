/*
 * Immutable data class bundling server, room, display name, passcode and optional room password
 * settings.
 */
package com.belvetro.app.ui

data class Cfg(
    val server: String,
    val roomId: String,
    val roomName: String,
    val name: String,
    val passcode: String,
    val roomPassword: String = "",
)
