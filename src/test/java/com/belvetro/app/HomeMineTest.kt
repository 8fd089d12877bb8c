/*
 * UI tests for the room list and the "mine" tab, each driving the app through visible text. They
 * cover: list badges, an unreachable server with retry, renaming, creating a room when logged out
 * and when logged in, password rooms, login errors, and uploading an avatar. Server-side setup,
 * such as setting a room password, is done directly through TokenClient before launch.
 */
package com.belvetro.app

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.belvetro.app.data.TokenClient
import com.belvetro.backend.Backend
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeMineTest : AppTestBase() {
    @Test fun roomListShowsBadgesAndOpenRoomIsEnteredStraightAway() {
        launch()
        waitText("官方大厅")
        rule.onNodeWithText("官方认证").assertExists()
        rule.onNodeWithText("空闲").assertExists()
        click("官方大厅")
        waitText("已进入 官方大厅")
    }

    /**
     * The backend is stopped before launch so the first list fetch fails. A new backend is then
     * started on the same port, so the retry reaches the saved server address.
     */
    @Test fun unreachableServerShowsErrorAndRetry() {
        val port = backend.port
        backend.stop()
        launch()
        waitText("没拿到房间列表")
        val again = Backend.start(port)
        try {
            click("重试")
            waitText("官方大厅")
        } finally { again.stop() }
    }

    @Test fun nicknameIsChangedAndKept() {
        launch()
        click("改名 ›")
        waitText("修改名称")
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput("阿明")
        click("保存")
        waitText("阿明")
        assertEquals("阿明", prefs.name)
    }

    /**
     * A guest tapping create is sent to the login form. Switching back to the rooms tab shows the
     * list again.
     */
    @Test fun creatingRoomNeedsLoginThenAName() {
        launch()
        click("新建房间")
        click("去登录")
        waitText("用户名")
        rule.onNodeWithText("房间").performClick()
        rule.onNodeWithText("新建房间").assertExists()
    }

    @Test fun loggedInUserCreatesAndEntersRoom() {
        launch("user")
        click("新建房间")
        waitText("新建房间（无密码）")
        // The name field is emptied first, so the first tap must show the prompt to give a name.
        rule.onNode(hasSetTextAction()).performTextClearance()
        click("创建并进入")
        waitText("起个名字吧")
        rule.onNode(hasSetTextAction()).performTextInput("读书会")
        click("创建并进入")
        waitText("已进入 读书会")
    }

    @Test fun lockedRoomAsksForMaskedPasswordRefusesWrongOneAndEntersWithRightOne() {
        val official = runBlocking { TokenClient.login(server, "official", "official123") }.token
        runBlocking { TokenClient.setRoomPassword(server, "lobby", "8888", official) }
        launch()
        waitText("加密")
        click("官方大厅  🔒")
        waitText("「官方大厅」是密码房，请输入房间密码")
        // Confirms the password field is masked by checking for the Password semantics property.
        rule.onNode(hasSetTextAction()).assert(SemanticsMatcher.keyIsDefined(SemanticsProperties.Password))
        click("进入")
        waitText("请输入密码")
        rule.onNode(hasSetTextAction()).performTextInput("0000")
        click("进入")
        waitText("进不去房间：房间密码错误")
        click("离开")
        click("官方大厅  🔒")
        rule.onNode(hasSetTextAction()).performTextInput("8888")
        click("进入")
        waitText("已进入 官方大厅")
    }

    /**
     * Covers login with empty fields, then a wrong password, then a successful login. It then
     * uploads an avatar by answering the image picker with a file.
     */
    @Test fun loginErrorsThenSuccessWithRoleAndAvatarUpload() {
        launch()
        click("我的")
        click("登录")
        waitText("用户名和密码都要填")
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("user")
        fields[1].performTextInput("wrong")
        click("登录")
        waitText("用户名或密码错误")
        fields[1].performTextClearance()
        fields[1].performTextInput("user123")
        click("登录")
        waitText("换头像")
        rule.onNodeWithText("用户").assertExists()
        assertEquals("user", prefs.authRole)

        val picked = File(app.cacheDir, "pick.png")
        // Writes a 300×200 PNG into the cache directory to act as the picked image.
        picked.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        click("换头像")
        answerActivityResult(Intent().setData(Uri.fromFile(picked)))
        rule.waitUntil(15_000) { prefs.myAvatarUrl.isNotBlank() }
        // Waits for the uploaded URL to be saved in Prefs, then checks the path ends in the user's
        // avatar name with version 1.
        assertTrue(prefs.myAvatarUrl.endsWith("/avatar/user.jpg?v=1"))
    }
}
