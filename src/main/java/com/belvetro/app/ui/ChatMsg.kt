/*
 * Holds one chat message's sender, text, own-message flag and system flag, which defaults to
 * false.
 */
package com.belvetro.app.ui

internal data class ChatMsg(val from: String, val text: String, val mine: Boolean, val system: Boolean = false)
