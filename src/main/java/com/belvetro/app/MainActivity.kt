/*
 * Hosts the whole Compose UI: the activity turns on edge-to-edge, then renders AppRoot inside
 * AppTheme. AppRoot switches between a tabbed home and a room screen using a remembered route.
 * Joining a room from the home tab saves its id as lastRoom and builds a Cfg from the saved
 * server, name and passcode plus the chosen rp. The back key and RoomScreen's exit callback both
 * reset route to Home.
 */
package com.belvetro.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.belvetro.app.ui.AppTheme
import com.belvetro.app.ui.BottomNav
import com.belvetro.app.ui.Cfg
import com.belvetro.app.ui.HomeScreen
import com.belvetro.app.ui.MineScreen
import com.belvetro.app.ui.RoomScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-Edge：App 内容延伸到系统栏之后，在 setContent 之前开启。
        enableEdgeToEdge()
        setContent { AppTheme { AppRoot() } }
    }
}

@Composable
private fun AppRoot() {
    val prefs = App.prefs
    // route and tab use remember, not rememberSaveable, so activity recreation returns to Home on
    // tab 0.
    var route by remember { mutableStateOf<Route>(Route.Home) }
    var tab by remember { mutableStateOf(0) }  // 0=房间 1=我的（仅 Home 显示）

    when (val r = route) {
        Route.Home -> Column(Modifier.fillMaxSize()) {
            Box(Modifier.weight(1f)) {
                when (tab) {
                    // The third callback only switches to the Mine tab by setting tab to 1.
                    0 -> HomeScreen(prefs, { room, rp ->
                        prefs.lastRoom = room.id
                        route = Route.Room(Cfg(prefs.server, room.id, room.name, prefs.name, prefs.passcode, rp))
                    }, { tab = 1 })
                    else -> MineScreen(prefs)
                }
            }
            BottomNav(tab) { tab = it }
        }
        is Route.Room -> {
            // 返回键离开房间，回到首页。
            BackHandler(enabled = true) { route = Route.Home }
            RoomScreen(r.cfg) { route = Route.Home }
        }
    }
}
