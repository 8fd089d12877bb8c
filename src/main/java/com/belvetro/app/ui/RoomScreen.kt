/*
 * Runs one visit to a room from a single Compose function. All per-visit UI state lives in
 * remembered holders, and a one-time LaunchedEffect starts the join. The holders are passed to
 * helper functions that write into them as the room changes, and the UI redraws from those writes.
 * Buttons check their guards (connected, muted, permission) before calling a helper. The
 * microphone and screen-capture launchers pick the flow back up after the system grant screens
 * return. The dialogs sit outside the main column and each shows while its own holder is set, and
 * RoomScreenDisposable receives the renderer when the screen leaves composition.
 */
package com.belvetro.app.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.media.projection.MediaProjectionManager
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.belvetro.app.App
import com.belvetro.app.data.Member
import com.belvetro.app.rtc.Meeting
import com.belvetro.app.rtc.ScreenQuality
import com.belvetro.app.service.RoomService
import io.livekit.android.renderer.SurfaceViewRenderer
import kotlinx.coroutines.launch
import org.json.JSONObject

/** 房间页：进房、人员与座位、聊天、麦克风、屏幕共享、管理操作；离开时由 RoomScreenDisposable 收尾。 */
@Composable
fun RoomScreen(cfg: Cfg, onLeave: () -> Unit) {
    val prefs = App.prefs
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A single renderer is kept for the whole visit, so the remote share track and the pager's
    // second page always use the same view. remember stops a recomposition from creating a new
    // one.
    val renderer = remember { SurfaceViewRenderer(context) }
    val chats = remember { mutableStateListOf<ChatMsg>() }
    val connected = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("正在进入 ${cfg.roomName}…") }
    val micOn = remember { mutableStateOf(false) }
    // Epoch milliseconds until which this user is muted. 0 means not muted, because any real clock
    // value is larger.
    val muteUntil = remember { mutableLongStateOf(0L) }
    // A clock value compared against muteUntil. muteCountdown is keyed on muteUntil, so it
    // restarts whenever the deadline changes.
    val nowMs = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val people = remember { mutableIntStateOf(0) }
    val micUsers = remember { mutableIntStateOf(0) }
    val seats = remember { mutableStateOf(emptyList<Seat>()) }
    val attached = remember { mutableStateOf(false) }
    val remoteSharing = remember { mutableStateOf(false) }
    val selfSharing = remember { mutableStateOf(false) }
    val myIdentity = remember { mutableStateOf("") }
    val chatDraft = remember { mutableStateOf("") }
    val showMicDialog = remember { mutableStateOf(false) }
    val pickQuality = remember { mutableStateOf(false) }
    val showMembers = remember { mutableStateOf(false) }
    val members = remember { mutableStateOf(emptyList<Member>()) }
    val membersErr = remember { mutableStateOf<String?>(null) }
    val kickTarget = remember { mutableStateOf<Member?>(null) }
    // Both minute drafts are held as text so the fields can hold partial input. They are parsed
    // only when the confirm button is pressed.
    val kickMinutes = remember { mutableStateOf("1") }
    val muteTarget = remember { mutableStateOf<Member?>(null) }
    val muteMinutes = remember { mutableStateOf("10") }
    val showPw = remember { mutableStateOf(false) }
    val pwDraft = remember { mutableStateOf("") }
    val pwBusy = remember { mutableStateOf(false) }
    // Two pages: 0 is the chat list and 1 is the share view. startScreenShare also receives this
    // state.
    val pagerState = rememberPagerState { 2 }
    // Recomputed on every recomposition. For example, muteUntil 10 000 and nowMs 4 000 give true
    // until the clock passes 10 000.
    val iAmMuted = muteUntil.longValue > nowMs.longValue
    // Only the roles "patrol" and "official" get the members and password buttons. isOfficial is
    // passed on separately to MembersSheet.
    val isStaff = prefs.authRole == "patrol" || prefs.authRole == "official"
    val isOfficial = prefs.authRole == "official"

    // Result of the RECORD_AUDIO prompt. A grant starts RoomService first and then calls
    // roomScreenMicLauncher; a denial opens the explanation dialog instead.
    val micLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) scope.launch {
            RoomService.start(context)
            roomScreenMicLauncher(micOn, cfg, prefs, iAmMuted, muteUntil, people, micUsers, seats, status)
        } else showMicDialog.value = true
    }
    // The share continues only on RESULT_OK with a non-null intent while Meeting.current exists.
    // Cancelling, or the room being gone, just sets the status line.
    val projectionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        val room = Meeting.current
        val data = res.data
        if (res.resultCode == Activity.RESULT_OK && data != null && room != null) {
            scope.launch { startScreenShare(status, room, data, selfSharing, pagerState) }
        } else status.value = "没有获得屏幕录制授权"
    }

    // Keyed on Unit, so the join runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        joinRoom(
            cfg, prefs, renderer, context, micLauncher, chats, connected, status, micOn, iAmMuted,
            muteUntil, people, micUsers, seats, attached, remoteSharing, myIdentity,
        )
    }
    LaunchedEffect(muteUntil.longValue) { muteCountdown(nowMs, muteUntil) }
    // Keyed on showMembers, so closing the sheet changes the key and cancels the running poll.
    LaunchedEffect(showMembers.value) {
        if (showMembers.value) pollMembers(prefs.loggedIn, showMembers, cfg, prefs, members, membersErr)
    }
    // Hands the effect scope and the renderer to RoomScreenDisposable, which builds the cleanup
    // that runs when the screen leaves composition.
    DisposableEffect(Unit) { RoomScreenDisposable(context, this, renderer) }

    TechBackground {
        Column(Modifier.fillMaxSize().statusBarsPadding().padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(cfg.roomName, color = Tech.text, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                RoomAction("离开") { onLeave() }
            }
            Text(status.value, color = Tech.sub, fontSize = 12.sp)
            // The count includes this user, because refreshPeople puts the local seat first in the
            // list it counts.
            Text("${people.intValue} 人在房间 · ${micUsers.intValue} 人开麦", color = Tech.muted, fontSize = 12.sp)
            Row(Modifier.padding(vertical = 8.dp)) {
                seats.value.forEach { s ->
                    Text((if (s.mic) "🎤" else "🔇") + s.name + if (s.isMe) "（我）" else "", color = Tech.text, fontSize = 12.sp)
                    Spacer(Modifier.width(10.dp))
                }
            }
            // Converts to whole seconds by integer division. For example, 125 400 ms left becomes
            // 125, which fmtLeft shows as 2分5秒.
            if (iAmMuted) MuteChip((muteUntil.longValue - nowMs.longValue) / 1000)
            // weight(1f) gives the pager all the height left between the header rows and the
            // bottom controls.
            HorizontalPager(pagerState, Modifier.weight(1f).fillMaxWidth()) { page ->
                if (page == 0) LazyColumn(Modifier.fillMaxSize()) {
                    items(chats) { m ->
                        if (m.system) Text(m.text, color = Tech.muted, fontSize = 11.sp)
                        else Text((if (m.mine) "我" else m.from) + "：" + m.text, color = Tech.text, fontSize = 14.sp)
                    }
                } else Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
                    // The factory returns the remembered renderer, so the track attached in
                    // reconcileScreenShare draws here.
                    AndroidView({ renderer }, Modifier.fillMaxSize())
                    Text(
                        when { selfSharing.value -> "正在共享你的屏幕"; remoteSharing.value -> "对方正在共享屏幕"; else -> "暂无共享画面" },
                        color = Color.White, fontSize = 12.sp,
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(chatDraft.value, { chatDraft.value = it }, Modifier.weight(1f), singleLine = true, colors = techFieldColors(), label = { Text("说点什么") })
                RoomAction("发送") {
                    // A blank draft, or no current room, leaves the draft unchanged and sends
                    // nothing.
                    val text = chatDraft.value.trim()
                    val room = Meeting.current
                    if (text.isNotEmpty() && room != null) {
                        chatDraft.value = ""
                        // The message is added to the local list as the user's own before sending,
                        // so it shows without waiting for the send.
                        chats.add(ChatMsg(cfg.name, text, true))
                        // The payload is the JSON object {"t": text} encoded as UTF-8 bytes, which
                        // is the shape the tests read on the "chat" topic.
                        scope.launch { roomScreenSendChat(room, JSONObject().put("t", text).toString().toByteArray(Charsets.UTF_8)) }
                    }
                }
            }
            Row(Modifier.padding(top = 8.dp)) {
                RoomAction(if (micOn.value) "关麦" else "开麦") {
                    // Order matters: connection is checked first, then mute, then permission. A
                    // muted user is therefore never shown the permission prompt.
                    when {
                        !connected.value -> status.value = "还没连上房间"
                        iAmMuted -> status.value = "你被禁言中，还剩 " + fmtLeft((muteUntil.longValue - nowMs.longValue) / 1000)
                        !hasMicPermission(context) -> micLauncher.launch(Manifest.permission.RECORD_AUDIO)
                        else -> scope.launch { toggleMic(micOn, cfg, prefs, iAmMuted, muteUntil, people, micUsers, seats, status) }
                    }
                }
                // Starting a share always goes through the quality dialog first. When not
                // connected, the tap does nothing.
                RoomAction(if (selfSharing.value) "停止共享" else "共享屏幕") {
                    if (selfSharing.value) scope.launch { stopScreenShare(selfSharing, status) }
                    else if (connected.value) pickQuality.value = true
                }
                if (isStaff) RoomAction("成员") { showMembers.value = true }
                if (isStaff) RoomAction("房间密码") { pwDraft.value = ""; showPw.value = true }
            }
        }
        if (showMembers.value) Box(Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.Center) {
            MembersSheet(
                members.value, membersErr.value, isStaff, myIdentity.value, isOfficial, scope, cfg, prefs,
                kickTarget, kickMinutes, chats, muteTarget, status, members, muteMinutes, showMembers,
            )
        }
    }

    // Offers two ways forward after a denial: ask again through the launcher, or open the app's
    // settings.
    if (showMicDialog.value) AlertDialog(
        onDismissRequest = { showMicDialog.value = false },
        title = { Text("需要麦克风权限") },
        text = { Text("没有麦克风权限就不能说话，可以再次申请或到设置里打开。") },
        confirmButton = { RequestMicButton(micLauncher, showMicDialog) },
        dismissButton = { OpenSettingsButton(context, showMicDialog) },
    )
    if (pickQuality.value) AlertDialog(
        onDismissRequest = { pickQuality.value = false },
        title = { Text("共享画质") },
        text = {
            Column {
                // Each quality is applied to the current room before the capture intent is
                // launched, so the chosen setting is in place when capture begins.
                ScreenQuality.entries.forEach { q ->
                    Text(q.label + " · " + q.hint, color = Tech.text, fontSize = 14.sp, modifier = Modifier.fillMaxWidth().clickable {
                        pickQuality.value = false
                        Meeting.current?.let { Meeting.applyScreenQuality(it, q) }
                        val mpm = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
                        projectionLauncher.launch(mpm.createScreenCaptureIntent())
                    }.padding(vertical = 10.dp))
                }
            }
        },
        confirmButton = { TextButton(onClick = { pickQuality.value = false }) { Text("取消") } },
    )
    // The kick dialog shows while kickTarget holds a member.
    kickTarget.value?.let { m ->
        AlertDialog(
            onDismissRequest = { kickTarget.value = null },
            text = { KickMinutesContent(m, kickMinutes, 60).Content() },
            confirmButton = {
                TextButton(onClick = {
                    val mins = kickMinutes.value.toIntOrNull()?.coerceIn(1, 60) ?: 1
                    scope.launch { KickAction(cfg, m, mins, prefs, chats, status, kickTarget)() }
                }) { Text("踢出") }
            },
            dismissButton = { TextButton(onClick = { kickTarget.value = null }) { Text("取消") } },
        )
    }
    muteTarget.value?.let { m ->
        AlertDialog(
            onDismissRequest = { muteTarget.value = null },
            text = {
                OutlinedTextField(muteMinutes.value, { v -> muteMinutes.value = v.filter { it.isDigit() }.take(4) },
                    label = { Text("给「${m.name}」禁麦多少分钟") }, singleLine = true)
            },
            confirmButton = {
                TextButton(onClick = {
                    doMute(scope, cfg, prefs, chats, muteTarget, status, members, m, muteMinutes.value.toIntOrNull() ?: 10)
                }) { Text("禁麦") }
            },
            dismissButton = { TextButton(onClick = { muteTarget.value = null }) { Text("取消") } },
        )
    }
    // The title says an empty password removes it. The entered text is handled by SavePwButton
    // with pwBusy and the status line.
    if (showPw.value) AlertDialog(
        onDismissRequest = { showPw.value = false },
        title = { Text("房间密码（留空则取消）") },
        text = { PasswordField(pwDraft) },
        confirmButton = { SavePwButton(scope, cfg, prefs, pwBusy, pwDraft, showPw, status).Content() },
        dismissButton = { PasswordToggleButton(showPw) },
    )
}

@Composable
private fun RoomAction(label: String, onClick: () -> Unit) {
    // Padding before the background leaves an 8dp gap outside the pill. Padding after clickable
    // enlarges the pill's tappable area.
    Box(
        Modifier.padding(end = 8.dp).background(Tech.navy1, RoundedCornerShape(18.dp)).clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 9.dp),
    ) { Text(label, color = Color.White, fontSize = 13.sp) }
}
