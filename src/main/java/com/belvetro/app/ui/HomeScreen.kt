/*
 * Renders the home screen: a room list fetched from the server and refreshed every ten seconds, a
 * nickname card, and a button for creating a room. Each state value lives in a remembered
 * MutableState inside HomeScreen. Several are kept as holder objects as well as delegated vars, so
 * the dialog button helpers can read and write the same values the screen shows. Picking a room
 * reports it through onEnter with a password, which is an empty string for unlocked rooms. Four
 * dialogs for renaming, creating, password entry and login sit after the scrolling column, and
 * each shows only while its own flag or nullable room is set.
 */
package com.belvetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belvetro.app.data.Prefs
import com.belvetro.app.data.RoomInfo
import com.belvetro.app.data.TokenClient

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * prefs supplies the saved name, server, passcode and login flag. onEnter gets the chosen room and
 * its password. onGoMine is handed only to the login dialog's confirm button.
 */
@Composable
fun HomeScreen(
    prefs: Prefs,
    onEnter: (RoomInfo, String) -> Unit,    // (room, password)
    onGoMine: () -> Unit,
) {
    // Used by the retry button and passed to the create helper, so work started there is tied to
    // this composable's lifetime.
    val scope = rememberCoroutineScope()

    // Seeded from prefs.name only on the first composition. remember keeps this value even if
    // prefs changes later, until the save helper writes through this holder.
    val nameState = remember { mutableStateOf(prefs.name) }
    var name by nameState
    // Replaced as a whole list by each successful fetch. The holder is also passed to the create
    // helper.
    val roomsState = remember { mutableStateOf(emptyList<RoomInfo>()) }
    var rooms by roomsState
    // Starts true so the spinner shows before the first fetch returns. refresh always clears it in
    // its finally block.
    var loading by remember { mutableStateOf(true) }
    // Holds the last fetch failure and is cleared by the next success. rooms is assigned only on
    // success, so the cards from the last good fetch stay visible while an error shows.
    var error by remember { mutableStateOf<String?>(null) }

    // 改名
    val editingNameState = remember { mutableStateOf(false) }
    var editingName by editingNameState
    // Tapping the name card copies name into this draft again, so reopening the dialog drops an
    // edit that was never saved.
    val nameDraftState = remember { mutableStateOf(name) }
    var nameDraft by nameDraftState
    // 建房 / 进密码房
    val creatingState = remember { mutableStateOf(false) }
    var creating by creatingState
    val roomDraftState = remember { mutableStateOf("") }
    var roomDraft by roomDraftState
    // Read-only here because nothing in this function writes busy; only the create helper changes
    // it through busyState. While it is true, tapping outside the create dialog does not close it.
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val createErrState = remember { mutableStateOf("") }
    var createErr by createErrState
    // A non-null room means the password dialog is open for that room, and null hides it.
    val askingPwState = remember { mutableStateOf<RoomInfo?>(null) }
    var askingPw by askingPwState
    val pwDraftState = remember { mutableStateOf("") }
    var pwDraft by pwDraftState
    val pwErrState = remember { mutableStateOf<String?>(null) }
    var pwErr by pwErrState
    val needLoginState = remember { mutableStateOf(false) }
    var needLogin by needLoginState

    // Fetches rooms with prefs.server and prefs.passcode. A failure without a message falls back
    // to the exception's class simple name, such as "IOException". The LaunchedEffect(Unit) loop
    // below calls this, then waits 10_000 ms, and repeats. It starts once when HomeScreen enters
    // composition and is cancelled when it leaves.
    suspend fun refresh() {
        try {
            rooms = TokenClient.fetchRooms(prefs.server, prefs.passcode)
            error = null
        } catch (e: Exception) {
            error = e.message ?: e.javaClass.simpleName
        } finally { loading = false }
    }

    // 房间列表每 10 秒轮询刷新
    LaunchedEffect(Unit) { while (true) { refresh(); delay(10_000) } }

    TechBackground {
        // statusBarsPadding and imePadding come before verticalScroll, so the scroll area shrinks
        // above the keyboard. The padding after verticalScroll applies to the content and scrolls
        // with it.
        Column(
            Modifier.fillMaxSize().statusBarsPadding().imePadding().verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp).padding(top = 14.dp, bottom = 26.dp)
        ) {
            // 大字标题
            Text("晴空小组", color = Tech.cyan, fontSize = 12.sp, fontWeight = FontWeight.Medium, letterSpacing = 4.sp)
            Spacer(Modifier.height(8.dp))
            Text("屏幕共享", color = Tech.text, fontSize = 34.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
            Spacer(Modifier.height(12.dp))
            Box(Modifier.width(46.dp).height(4.dp).background(Tech.text, RoundedCornerShape(2.dp)))

            Spacer(Modifier.height(26.dp))
            // Copies the current name into the draft before opening the dialog, so the field
            // always starts from the name now shown.
            Row(
                Modifier.fillMaxWidth().glassCard(22.dp)
                    .clickable { nameDraft = name; editingName = true }
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the label and name the spare width, which pushes the rename
                // hint to the right edge.
                Column(Modifier.weight(1f)) {
                    Box(
                        Modifier.background(Color(0xFFF1F5FB), RoundedCornerShape(8.dp))
                            .padding(horizontal = 8.dp, vertical = 3.dp)
                    ) {
                        Text("昵称", color = Tech.muted, fontSize = 10.sp, fontWeight = FontWeight.Medium, letterSpacing = 2.sp)
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(name, color = Tech.text, fontSize = 21.sp, fontWeight = FontWeight.SemiBold)
                }
                Text("改名 ›", color = Tech.cyan, fontSize = 15.sp)
            }

            Spacer(Modifier.height(30.dp))
            // A section label followed by a 1dp line that fills the rest of the row.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("房间", color = Tech.muted, fontSize = 13.sp, fontWeight = FontWeight.Medium, letterSpacing = 3.sp)
                Spacer(Modifier.width(12.dp))
                Box(Modifier.weight(1f).height(1.dp).background(Tech.line))
            }
            Spacer(Modifier.height(16.dp))

            // The spinner shows only while loading with no rooms yet, which means the first load
            // or a retry. Polls never set loading to true, so a filled list never flickers.
            if (loading && rooms.isEmpty()) {
                Box(Modifier.fillMaxWidth().height(150.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Tech.cyan, strokeWidth = 2.dp)
                }
            }
            // A locked room clears the previous password draft and error before the password
            // dialog opens. An unlocked room enters at once with "".
            rooms.forEach { room ->
                RoomCard(room, onClick = {
                    if (room.locked) { pwDraft = ""; pwErr = null; askingPw = room }
                    else onEnter(room, "")
                })
                // Spacing follows every card, including the last. The new-room button below opens
                // the login dialog when prefs.loggedIn is false. Otherwise it fills the room name
                // with the nickname plus a fixed suffix, clears createErr, and opens the create
                // dialog.
                Spacer(Modifier.height(14.dp))
            }

            // 新建房间（白底蓝字）
            NewRoomButton(onClick = {
                if (!prefs.loggedIn) { needLogin = true }
                else { roomDraft = "${name}的房间"; createErr = ""; creating = true }
            })

            // Shows only after a fetch has finished with no rooms, whether it succeeded empty or
            // failed before any success. Retry sets loading first, so the spinner replaces this
            // message. Its fetch runs beside the polling loop and does not reset the loop's timer.
            if (rooms.isEmpty() && !loading) {
                Spacer(Modifier.height(14.dp))
                Text("没拿到房间列表", color = Tech.red, fontSize = 12.sp)
                TextButton(onClick = { scope.launch { loading = true; refresh() } }) { Text("重试") }
            }
            // Shown below the list even when older rooms are still displayed.
            error?.let { Spacer(Modifier.height(12.dp)); Text(it, color = Tech.red, fontSize = 11.sp, lineHeight = 16.sp) }

            Spacer(Modifier.height(26.dp))
            Text(
                "进房后 → 点「麦克风」说话，点「共享屏幕」展示画面",
                Modifier.fillMaxWidth(), color = Tech.muted, fontSize = 12.sp, textAlign = TextAlign.Center,
            )
        }

        // ---- 改名 ----
        if (editingName) {
            // Save stores the trimmed draft in prefs and on the card; a blank draft changes nothing.
            // Dismissing keeps the old name.
            AlertDialog(
                onDismissRequest = { editingName = false },
                title = { Text("修改名称", color = Tech.text, fontWeight = FontWeight.Bold) },
                text = { HomeScreenNameField(nameDraftState)() },
                confirmButton = { SaveNameButton(prefs, nameDraftState, nameState, editingNameState) },
                dismissButton = { HomeScreenEndEditButton(editingNameState)() },
            )
        }

        // ---- 新建房间 ----
        if (creating) {
            // Ignoring outside taps while busy keeps the dialog open during a create. The confirm
            // helper gets the scope, prefs, onEnter and every holder it may change, including
            // rooms.
            AlertDialog(
                onDismissRequest = { if (!busy) creating = false },
                title = { Text("新建房间（无密码）", color = Tech.text, fontWeight = FontWeight.Bold) },
                text = {
                    Column {
                        OutlinedTextField(
                            value = roomDraft, onValueChange = { v -> roomDraft = v },
                            label = { Text("房间名") }, singleLine = true,
                            colors = techFieldColors(), modifier = Modifier.fillMaxWidth(),
                        )
                        // ifEmpty turns "" into null, so ?.let leaves out both the spacer and the
                        // text.
                        createErr.ifEmpty { null }?.let { Spacer(Modifier.height(8.dp)); Text(it, color = Tech.red, fontSize = 11.sp) }
                    }
                },
                confirmButton = { HomeScreenCreateButton(scope, prefs, onEnter, busyState, roomDraftState, createErrState, creatingState, roomsState)() },
                dismissButton = { HomeScreenCreatingResetButton(busyState, creatingState)() },
            )
        }

        // ---- 进密码房 ----
        askingPw?.let { room ->
            AlertDialog(
                onDismissRequest = { askingPw = null },
                title = { Text("密码房", color = Tech.text, fontWeight = FontWeight.Bold) },
                text = {
                    Column {
                        Text("「${room.name}」是密码房，请输入房间密码", color = Tech.sub, fontSize = 12.sp)
                        Spacer(Modifier.height(10.dp))
                        // The input is masked, and the keyboard is set to password type.
                        OutlinedTextField(
                            value = pwDraft, onValueChange = { pwDraft = it },
                            label = { Text("密码") }, singleLine = true,
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                            colors = techFieldColors(), modifier = Modifier.fillMaxWidth(),
                        )
                        // Reset to null each time a locked card opens this dialog, so an old error
                        // is never shown for a new room.
                        pwErr?.let { Spacer(Modifier.height(8.dp)); Text(it, color = Tech.red, fontSize = 11.sp) }
                    }
                },
                confirmButton = { PasswordEnterButton(onEnter, room, pwDraftState, pwErrState, askingPwState) },
                dismissButton = { CancelPasswordButton(askingPwState) },
            )
        }

        // ---- 未登录 ----
        if (needLogin) {
            // The confirm button gets onGoMine and the flag holder. The dismiss button gets only
            // the flag holder.
            AlertDialog(
                onDismissRequest = { needLogin = false },
                title = { Text("需要登录", color = Tech.text, fontWeight = FontWeight.Bold) },
                text = { Text("新建房间需要先登录。到「我的」页使用微信登录。", color = Tech.sub, fontSize = 12.sp) },
                confirmButton = { GoMineButton(onGoMine, needLoginState) },
                dismissButton = { DismissLoginButton(needLoginState) },
            )
        }
    }
}

/**
 * A stateless card. The whole card is the click target, and it reports through onClick without
 * deciding anything itself.
 */
@Composable
private fun RoomCard(room: RoomInfo, onClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().navyCard(22.dp).clickable(onClick = onClick)
    ) {
        // matchParentSize sizes the gradient to the card without changing the card's size.
        // Declared first, it is drawn under the content.
        Box(Modifier.matchParentSize().background(Brush.linearGradient(listOf(Color.White.copy(alpha = 0.10f), Color.Transparent))))
        Column(Modifier.fillMaxWidth().padding(20.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                VerifyBadge(48.dp)
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    // A locked room shows a lock emoji after its name and also gets the badge on
                    // the right.
                    Text(room.name + if (room.locked) "  🔒" else "", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(6.dp).background(Tech.green, CircleShape))
                        Spacer(Modifier.width(6.dp))
                        // A count of 3 shows "3 人在线"; a count of 0 or less shows the idle label.
                        // The green dot shows in both cases.
                        Text(if (room.count > 0) "${room.count} 人在线" else "空闲", color = Color.White.copy(alpha = 0.75f), fontSize = 12.sp)
                    }
                }
                // The outer check skips an empty badge column. When a room is both fixed and
                // locked, both badges stack 6dp apart.
                if (room.fixed || room.locked) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.End) {
                        if (room.fixed) {
                            Box(
                                Modifier.border(1.dp, Tech.gold.copy(alpha = 0.75f), RoundedCornerShape(20.dp))
                                    .padding(horizontal = 12.dp, vertical = 4.dp)
                            ) { Text("官方认证", color = Color(0xFFF3D27A), fontSize = 11.sp, letterSpacing = 0.5.sp) }
                        }
                        if (room.locked) {
                            Box(
                                Modifier.background(Color.White.copy(alpha = 0.14f), RoundedCornerShape(20.dp))
                                    .padding(horizontal = 12.dp, vertical = 4.dp)
                            ) { Text("加密", color = Color.White, fontSize = 11.sp) }
                        }
                    }
                }
            }
            Spacer(Modifier.height(18.dp))
            // This pill has no click handler of its own, so a tap on it reaches the card's
            // clickable.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.background(Color.White, RoundedCornerShape(26.dp))
                        .padding(horizontal = 22.dp, vertical = 11.dp)
                ) { Text("进入 ›", color = Tech.navy1, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
            }
        }
    }
}

/**
 * A full-width 56dp button with a white container and cyan content. It passes onClick straight
 * through.
 */
@Composable
private fun NewRoomButton(onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(56.dp),
        shape = RoundedCornerShape(20.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Tech.cyan),
        elevation = ButtonDefaults.buttonElevation(defaultElevation = 6.dp),
    ) {
        // The plus sign and the label are laid out side by side in the Button's content row.
        Text("+", fontSize = 22.sp, fontWeight = FontWeight.Bold); Spacer(Modifier.width(10.dp))
        Text("新建房间", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}
