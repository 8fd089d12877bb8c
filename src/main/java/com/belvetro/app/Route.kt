/*
 * Navigation targets for AppRoot: Home, or Room carrying RoomScreen's Cfg.
 */
package com.belvetro.app

import com.belvetro.app.ui.Cfg

internal sealed interface Route {
    data object Home : Route
    data class Room(val cfg: Cfg) : Route
}
