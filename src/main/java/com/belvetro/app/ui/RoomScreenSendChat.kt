package com.belvetro.app.ui

import io.livekit.android.room.Room

/** Fire-and-forget chat bytes to the room (topic "chat"). Best-effort. */
internal suspend fun roomScreenSendChat(room: Room, payload: ByteArray) {
    // Failures are dropped, and nothing retries or reports them.
    runCatching { room.localParticipant.publishData(payload, topic = "chat") }
}
