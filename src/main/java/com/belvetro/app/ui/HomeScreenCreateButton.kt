/*
 * Confirm button of the create dialog. It checks the trimmed draft name, then creates the room
 * through TokenClient in a coroutine, adds it to the room list and enters it. The shared busy flag
 * disables the button and switches its label while the request runs.
 */
package com.belvetro.app.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.belvetro.app.data.Prefs
import com.belvetro.app.data.RoomInfo
import com.belvetro.app.data.TokenClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 创建对话框的确认按钮：在服务器上创建房间，并直接进去。创建中按钮锁住。 */
internal class HomeScreenCreateButton(
    private val scope: CoroutineScope,
    private val prefs: Prefs,
    private val onEnter: (RoomInfo, String) -> Unit,
    private val busy: MutableState<Boolean>,
    private val roomDraft: MutableState<String>,
    private val createErr: MutableState<String>,
    private val creating: MutableState<Boolean>,
    private val rooms: MutableState<List<RoomInfo>>
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                val name = roomDraft.value.trim()
                if (name.isEmpty()) {
                    createErr.value = "起个名字吧"
                } else {
                    // This is set before launching, so the button is disabled at once, before the
                    // coroutine starts.
                    busy.value = true
                    scope.launch {
                        try {
                            try {
                                val created =
                                    TokenClient.createRoom(
                                        prefs.server,
                                        prefs.passcode,
                                        name,
                                        prefs.authToken
                                    )
                                // The dialog closes only after success, so on failure it stays
                                // open with the error shown.
                                creating.value = false
                                // Appending builds a new list, so readers of rooms see the change.
                                rooms.value = rooms.value + created
                                onEnter(created, "")
                            } catch (e: Exception) {
                                createErr.value = e.message ?: "创建失败"
                            }
                        } finally {
                            // This runs on success and on failure alike, so the button always
                            // unlocks again.
                            busy.value = false
                        }
                    }
                }
            },
            enabled = !busy.value
        ) {
            HomeScreenCreateButtonLabel(busy)()
        }
    }
}
