package com.belvetro.app.ui

import com.belvetro.app.data.Prefs
import com.belvetro.app.data.RoomInfo

/**
 * 刷新房间列表：先置为加载中，再刷新房间与错误状态。
 */
internal suspend fun refreshRooms(
    loading: androidx.compose.runtime.MutableState<Boolean>,
    prefs: Prefs,
    rooms: androidx.compose.runtime.MutableState<List<RoomInfo>>,
    error: androidx.compose.runtime.MutableState<String>,
) {
    // Set first so loading shows while refresh runs; refresh also receives this flag.
    loading.value = true
    refresh(prefs, rooms, error, loading)
}
