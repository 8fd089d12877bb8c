/*
 * Sets the loading flag, then hands prefs and the rooms, error and loading states to refresh.
 */
package com.belvetro.app.ui

import androidx.compose.runtime.MutableState
import com.belvetro.app.data.Prefs
import com.belvetro.app.data.RoomInfo

/**
 * 刷新房间列表：先置为加载中，再刷新房间与错误状态。
 */
internal suspend fun refreshRooms(
    loading: MutableState<Boolean>,
    prefs: Prefs,
    rooms: MutableState<List<RoomInfo>>,
    error: MutableState<String>,
) {
    // The flag is set before the call, so it is already true while refresh runs.
    loading.value = true
    refresh(prefs, rooms, error, loading)
}
