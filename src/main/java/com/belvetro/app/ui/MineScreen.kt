/*
 * Builds the account screen as one Compose function that shows either a profile card or a login
 * form, chosen by a loggedIn flag seeded from Prefs. Each piece of screen state is created once
 * from Prefs with remember. The login and avatar-upload work goes to suspend helpers launched on
 * the composition's coroutine scope, which receive the MutableState holders themselves rather than
 * their current values, so they can read and set screen state after suspending. The busy and
 * uploading flags are set before each launch and gate the matching controls, and RoleBadge turns a
 * role string into a coloured label on the profile card.
 */
package com.belvetro.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetro.app.data.Prefs
import kotlinx.coroutines.launch

@Composable
fun MineScreen(prefs: Prefs) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // remember has no key, so these Prefs values are read only on the first composition; later
    // changes to Prefs do not reach the screen unless something sets these holders.
    val loggedInState = remember { mutableStateOf(prefs.loggedIn) }
    var loggedIn by loggedInState
    val userState = remember { mutableStateOf(prefs.authUser) }
    var user by userState
    val roleState = remember { mutableStateOf(prefs.authRole) }
    var role by roleState
    val avatarUrlState = remember { mutableStateOf(prefs.myAvatarUrl) }
    var avatarUrl by avatarUrlState
    val uploadingState = remember { mutableStateOf(false) }
    var uploading by uploadingState
    // Only the username is a plain delegated var with no holder; login receives its trimmed value,
    // while the password is handed over as its holder.
    var username by remember { mutableStateOf("") }
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf("") }
    var errorMsg by errorState

    // 相册选图 → 上传头像
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // A null uri, as when the picker is dismissed, has already returned above. Setting
        // uploading before the launch disables the change-avatar chip and shows the in-progress
        // label, so no second pick can start from this screen while the flag stays true.
        uploading = true
        // Clears any earlier error so the card shows no stale message during a new upload.
        errorMsg = ""
        // This scope belongs to the composition, so leaving the screen cancels the upload.
        scope.launch { uploadPickedAvatar(context, uri, uploadingState, errorState, prefs, avatarUrlState) }
    }

    TechBackground {
        // Modifier order matters here: status-bar and IME insets are applied outside
        // verticalScroll, so the scrolling region stops above the keyboard, while the padding
        // after it is applied inside the scrolled content.
        Column(
            Modifier.fillMaxSize().statusBarsPadding().imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 14.dp)
        ) {
            Text("账号", color = Tech.cyan.copy(alpha = 0.85f), fontSize = 12.sp,
                fontWeight = FontWeight.Medium, letterSpacing = 4.sp)
            Spacer(Modifier.height(4.dp))
            Text("我的", color = Tech.text, fontSize = 30.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
            Spacer(Modifier.height(10.dp))
            // A 56dp by 2dp accent bar whose horizontal gradient fades from cyan on the left to
            // transparent on the right.
            Box(Modifier.width(56.dp).height(2.dp)
                .background(Brush.horizontalGradient(listOf(Tech.cyan, Color.Transparent))))
            Spacer(Modifier.height(24.dp))

            // The whole card switches on loggedIn, so writing this state recomposes the screen
            // into the other branch.
            if (loggedIn) {
                // 已登录：用户信息 + 退出
                Column(
                    Modifier.fillMaxWidth().glassCard(18.dp).padding(20.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A blank stored URL is passed to Avatar as null rather than as an empty
                        // or whitespace string.
                        Avatar(avatarUrl.ifBlank { null }, user, 58.dp)
                        Spacer(Modifier.width(14.dp))
                        Column(Modifier.weight(1f)) {
                            Text(user, color = Tech.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                            Spacer(Modifier.height(6.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // RoleBadge draws nothing for an unknown role, in which case the
                                // uploading label sits directly under the name.
                                RoleBadge(role)
                                if (uploading) {
                                    Spacer(Modifier.width(8.dp))
                                    Text("上传中…", color = Tech.muted, fontSize = 10.sp)
                                }
                            }
                        }
                        // 换头像入口（相册选图）
                        Box(
                            Modifier.clip(RoundedCornerShape(20.dp))
                                .background(Tech.cyan.copy(alpha = 0.12f))
                                .clickable(enabled = !uploading) { picker.launch("image/*") }
                                .padding(horizontal = 14.dp, vertical = 7.dp)
                        ) {
                            Text("换头像", color = Tech.cyan, fontSize = 12.sp)
                        }
                    }
                    // ifEmpty maps an empty message to null, so the spacer and error text appear
                    // only when there is a message; a message of only spaces would still be shown.
                    errorMsg.ifEmpty { null }?.let {
                        Spacer(Modifier.height(10.dp))
                        Text(it, color = Tech.red, fontSize = 11.sp)
                    }
                }
                Spacer(Modifier.height(20.dp))
                Button(
                    onClick = {
                        val tok = prefs.authToken
                        prefs.clearLogin()
                        loggedIn = false; user = ""; role = ""
                        // 后台通知退出（不等结果）
                        if (tok.isNotBlank()) scope.launch { try { logoutSession(prefs, tok) } catch (_: Exception) {} }
                    },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(26.dp), enabled = false,
                    colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Tech.muted)
                ) { Text("退出登录（敬请期待）") }
            } else {
                // 未登录：登录框
                Column(
                    Modifier.fillMaxWidth().glassCard(18.dp).padding(18.dp)
                ) {
                    // Every edit clears errorMsg, so a validation or login error disappears as
                    // soon as the user changes either field.
                    OutlinedTextField(
                        value = username,
                        onValueChange = { username = it; errorMsg = "" },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("用户名") },
                        singleLine = true
                    )
                    Spacer(Modifier.height(12.dp))
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it; errorMsg = "" },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("密码") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
                    )
                    errorMsg.ifEmpty { null }?.let {
                        Spacer(Modifier.height(10.dp))
                        Text(it, color = Tech.red, fontSize = 12.sp)
                    }
                    Spacer(Modifier.height(18.dp))
                    // The username is trimmed but the password is not: "  alice " is sent as
                    // "alice", while "   " trims to empty and stops with the fill-in message
                    // before anything launches. Setting busy before the launch disables this
                    // button, which blocks a second submission for as long as busy stays true.
                    Button(
                        onClick = {
                            val u = username.trim()
                            if (u.isEmpty() || password.isEmpty()) { errorMsg = "用户名和密码都要填"; return@Button }
                            busy = true
                            scope.launch { loginAndStore(prefs, u, passwordState, loggedInState, userState, roleState, errorState, busyState) }
                        },
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        enabled = !busy,
                        shape = RoundedCornerShape(26.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Tech.cyan, contentColor = Color.White)
                    ) { MineLoginButtonText(busyState) }
                }
            }
        }
    }
}

@Composable
fun RoleBadge(role: String) {
    // Matching is exact and case-sensitive. Only "user", "official" and "patrol" get a badge; any
    // other value, such as "User" or an empty string, returns from the function before the Box, so
    // nothing is drawn.
    val (label, col) = when (role) {
        "user" -> "用户" to Tech.cyan
        "official" -> "官方" to Color(0xFFFFD166)
        "patrol" -> "巡查" to Color(0xFFA78BFA)
        else -> return
    }
    // The pill background uses the role colour at 18% alpha, while the label text uses the same
    // colour at full strength.
    Box(
        Modifier.background(col.copy(alpha = 0.18f), RoundedCornerShape(9.dp))
            .padding(horizontal = 8.dp, vertical = 2.dp)
    ) { Text(label, color = col, fontSize = 10.sp, letterSpacing = 1.sp) }
}
