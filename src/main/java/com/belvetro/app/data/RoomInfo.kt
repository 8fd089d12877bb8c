/*
 * Describes one room: its id, name and count, plus locked and fixed flags that default to false.
 */
package com.belvetro.app.data

data class RoomInfo(val id: String, val name: String, val count: Int, val locked: Boolean = false, val fixed: Boolean = false)
