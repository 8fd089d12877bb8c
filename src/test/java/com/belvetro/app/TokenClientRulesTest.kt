package com.belvetro.app

import com.belvetro.app.data.TokenClient
import com.belvetro.backend.Backend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The backend rules the room jobs rest on, through the app's own client. */
@RunWith(RobolectricTestRunner::class)
class TokenClientRulesTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own backend with fresh
     * sessions, rooms, bans and mutes on a free port.
     */
    private val backend = Backend.start()
    private val server = "http://127.0.0.1:${backend.port}"

    @After fun stop() = backend.stop()

    /**
     * Gives the thrown exception's message, or "no failure" when nothing is thrown or the message
     * is null.
     */
    private fun failure(block: suspend () -> Unit): String =
        runCatching { runBlocking { block() } }.exceptionOrNull()?.message ?: "no failure"

    @Test fun loginAndStaffOnlyCalls() = runBlocking {
        assertEquals("用户名或密码错误", failure { TokenClient.login(server, "user", "nope") })
        assertEquals("请先登录", failure { TokenClient.createRoom(server, "", "新房", "") })
        val user = TokenClient.login(server, "user", "user123")
        assertEquals("user", TokenClient.me(server, user.token).role)
        assertEquals("没有权限", failure { TokenClient.fetchMembers(server, "lobby", user.token) })
        assertEquals("没有权限", failure { TokenClient.kick(server, "lobby", "g-x", 1, user.token) })
        val patrol = TokenClient.login(server, "patrol", "patrol123")
        // A changed server setting is asked, not the last server that answered.
        assertTrue(failure { TokenClient.login("http://127.0.0.1:1", "user", "user123") } != "no failure")
        // Mute is allowed only for official, so a patrol token is refused.
        assertEquals("没有权限", failure { TokenClient.mute(server, "lobby", "g-x", 5, patrol.token) })
    }

    @Test fun lockedRoomAndKickBan() = runBlocking {
        val official = TokenClient.login(server, "official", "official123").token
        TokenClient.setRoomPassword(server, "lobby", "8888", official)
        // The backend starts with the lobby as its only room, so single() holds here.
        assertTrue(TokenClient.fetchRooms(server, "").single().locked)
        assertEquals("房间密码错误", failure { TokenClient.fetch(server, "lobby", "小王", "", "", "1") })
        val ticket = TokenClient.fetch(server, "lobby", "小王", "", "", "8888")
        assertEquals("g-小王", TokenClient.kick(server, "lobby", ticket.identity, 3, official))
        // The remaining ban time is rounded up to whole minutes, so just under 180000 ms still
        // reads as 3.
        assertTrue(failure { TokenClient.fetch(server, "lobby", "小王", "", "", "8888") }.startsWith("你已被移出房间，3 分钟"))
    }

    @Test fun muteDeadlineAndMicCommandReachTheMember() = runBlocking {
        val official = TokenClient.login(server, "official", "official123").token
        val identity = TokenClient.fetch(server, "lobby", "小张", "", "", "").identity
        val (until, minutes) = TokenClient.mute(server, "lobby", identity, 5, official)
        assertEquals(5, minutes)
        assertEquals(until, TokenClient.pollCmds(server, identity).muteUntil)
        // Five minutes from now is now + 300 seconds; the range allows for the time the calls
        // take.
        assertTrue(until - System.currentTimeMillis() / 1000 in 295..300)
        TokenClient.mute(server, "lobby", identity, 0, official)
        TokenClient.forceMic(server, "lobby", identity, official)
        assertEquals(listOf("unmute"), TokenClient.pollCmds(server, identity).cmds)
        // Polling empties the queue, and minutes 0 cleared the mute, so both parts are zero.
        assertEquals(0L, TokenClient.pollCmds(server, identity).let { it.cmds.size + it.muteUntil })
    }
}
