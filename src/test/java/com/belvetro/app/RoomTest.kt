/*
 * End-to-end room tests against a live backend. A second LiveKit Peer joins the same room to send
 * and observe chat, mic, screen-share, kick and disconnect events. The tests also cover staff
 * actions by role: official versus patrol. A final test mutes and unmutes the app's own user
 * through TokenClient and checks the countdown and notices it shows.
 */
package com.belvetro.app

import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.belvetro.app.data.TokenClient
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.screencapture.ScreenCaptureParams
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoomTest : AppTestBase() {
    private fun enterLobby() { click("官方大厅"); waitText("已进入 官方大厅") }

    @Test fun joinChatMicShareAndLeave() {
        launch(mic = true)
        enterLobby()
        val other = Peer("小李")
        waitText("小李 进入房间")
        waitText("2 人在房间")

        rule.onNode(hasSetTextAction()).performTextInput("你好")
        click("发送")
        // The peer must receive data on the "chat" topic whose text includes the sent message,
        // which shows the app's JSON payload arrives intact.
        other.waitFor { it is RoomEvent.DataReceived && it.topic == "chat" && String(it.data).contains("你好") }
        runBlocking { other.room.localParticipant.publishData("{\"t\":\"欢迎\"}".toByteArray(), "chat") }
        waitText("小李：欢迎")

        click("关麦")
        waitText("麦克风已关")
        click("开麦")
        waitText("麦克风已开")
        runBlocking { other.room.localParticipant.setMicrophoneEnabled(true) }
        // The counts include the app's own seat, so one peer turning its mic on moves the count
        // from 1 to 2.
        waitText("🎤小李"); waitText("2 人开麦")
        runBlocking { other.room.localParticipant.setMicrophoneEnabled(false) }
        waitText("🔇小李"); waitText("1 人开麦")

        runBlocking { other.room.localParticipant.setScreenShareEnabled(true, ScreenCaptureParams(Intent())) }
        // Swipes the pager to page 1, where the share overlay text appears.
        rule.onRoot().performTouchInput { swipeLeft() }
        waitText("对方正在共享屏幕")
        runBlocking { other.room.localParticipant.setScreenShareEnabled(false) }
        waitText("暂无共享画面")

        click("共享屏幕")
        click("高清 · 推荐，看文档足够清楚")
        // An empty intent stands in for the screen-capture grant, and answerActivityResult returns
        // it with RESULT_OK.
        answerActivityResult(Intent())
        waitText("正在共享你的屏幕")
        other.waitFor { it is RoomEvent.TrackSubscribed && it.publication.source == Track.Source.SCREEN_SHARE }
        click("停止共享")
        waitText("已停止共享")
        other.waitFor { it is RoomEvent.TrackUnsubscribed && it.publications.source == Track.Source.SCREEN_SHARE }

        click("离开")
        waitText("新建房间")
        other.waitFor { it is RoomEvent.ParticipantDisconnected }
    }

    @Test fun officialHandsMicMutesUnbansSetsPasswordAndKicks() {
        launch("official")
        enterLobby()
        val other = Peer("小李")
        click("成员")
        waitText("小李")

        click("接话筒")
        waitText("已通知 小李 开麦")
        // The handed-mic command must be queued for the peer as exactly one "unmute".
        assertEquals(listOf("unmute"), runBlocking { TokenClient.pollCmds(server, other.identity) }.cmds)

        click("限时禁麦")
        click("禁麦")
        waitText("已禁言 小李 10 分钟")
        click("解封")
        waitText("已为 小李 解封")

        // The first "踢出" opens a member's kick dialog. The last match is the dialog's own confirm
        // button.
        rule.onAllNodesWithText("踢出")[0].performClick()
        waitText("移出房间")
        rule.onAllNodesWithText("踢出").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        waitText("已把 小李 移出房间")
        other.waitFor { it is RoomEvent.Disconnected }

        click("关闭")
        click("房间密码")
        waitText("留空则取消")
        // Restricts the match to the text field inside the dialog, since the chat field also
        // accepts text.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("9999")
        click("保存")
        waitText("已设置房间密码")
        assertTrue(runBlocking { TokenClient.fetchRooms(server, "") }.single().locked)
    }

    @Test fun patrolMayKickButNotMute() {
        launch("patrol")
        enterLobby()
        // A patrol can see kick but not timed mute in the member sheet.
        Peer("小李")
        click("成员")
        waitText("踢出")
        assertTrue(rule.onAllNodesWithText("限时禁麦").fetchSemanticsNodes().isEmpty())
    }

    @Test fun memberSeesMuteNoticeCountdownAndIsHandedTheMic() {
        launch(mic = true)
        enterLobby()
        val official = runBlocking { TokenClient.login(server, "official", "official123") }.token
        // Mutes the app's guest identity for 5 minutes. Once a few seconds pass, the chip shows
        // "禁麦 4分…".
        runBlocking { TokenClient.mute(server, "lobby", "g-测试员", 5, official) }
        waitText("官方已禁言你")
        waitText("禁麦 4分")
        click("开麦")
        waitText("你被禁言中")
        // Zero minutes lifts the mute, matching doMute's unmute case.
        runBlocking { TokenClient.mute(server, "lobby", "g-测试员", 0, official) }
        waitText("禁言已解除")
        runBlocking { TokenClient.forceMic(server, "lobby", "g-测试员", official) }
        waitText("管理员已为你开麦")
        waitText("关麦")
    }
}
