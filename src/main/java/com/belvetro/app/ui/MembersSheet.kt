/*
 * Draws a card that lists the room's members, with a header showing the member count and a close
 * link, an optional error line, and a list that scrolls once it is 360 dp tall. Each row shows the
 * member's mic state or, if the member has a mute still running, the remaining seconds. Staff get
 * action buttons on rows for other members. Every action either writes into MutableState holders
 * owned by the caller or calls doMute or doForce with the caller's scope, config and prefs. The
 * sheet itself keeps only its scroll position.
 */
package com.belvetro.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belvetro.app.data.Member
import com.belvetro.app.data.Prefs

import kotlinx.coroutines.CoroutineScope

/**
 * The caller owns all the state here. Closing the sheet, picking a kick or mute target and the
 * default durations are written back through the passed MutableState values.
 */
@Composable
internal fun MembersSheet(
    members: List<Member>, err: String?, isStaff: Boolean, myIdentity: String, isOfficial: Boolean,
    sc: CoroutineScope, cfg: Cfg, prefs: Prefs,
    kickTarget: MutableState<Member?>, kickMinutes: MutableState<String>, chats: SnapshotStateList<ChatMsg>,
    muteTarget: MutableState<Member?>, status: MutableState<String>, membersState: MutableState<List<Member>>,
    muteMinutes: MutableState<String>, showMembers: MutableState<Boolean>
) {
    Column(
        Modifier.fillMaxWidth().glassCard(22.dp).padding(20.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("房间里 ${members.size} 个人", color = Tech.text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            // Closing only sets showMembers to false. Hiding the sheet is left to whoever reads
            // that flag.
            Text("关闭", color = Tech.cyan, fontSize = 13.sp, modifier = Modifier.clickable(onClick = { showMembers.value = false }))
        }
        Spacer(Modifier.height(12.dp))
        // The error is shown above the list but does not hide it, so stale members can appear next
        // to an error.
        if (err != null) { Text(err, color = Tech.red, fontSize = 11.sp); Spacer(Modifier.height(8.dp)) }
        // heightIn caps the list at 360 dp. verticalScroll lets longer lists scroll inside that
        // limit instead of stretching the card.
        Column(
            Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())
        ) {
            // An empty list shows the "nobody here" text instead of rows.
            if (members.isEmpty()) {
                Text("房间里没有人", color = Tech.muted, fontSize = 12.sp)
            }
            members.forEach { u ->
                val now = System.currentTimeMillis() / 1000
                // The clock is divided down to seconds, so mutedUntil is compared as epoch
                // seconds. For example, with mutedUntil 1000 and now 940 this gives 60; with now
                // 1200 it gives -200, which is clamped to 0.
                val leftSecs = (u.mutedUntil - now).coerceAtLeast(0)
                // The time is read during composition, so the remaining seconds only change when
                // the sheet recomposes.
                val isTimedMuted = leftSecs > 0
                Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The extra mark appears only when the role string is exactly "official".
                    if (u.role == "official") { OfficialMark(15.dp); Spacer(Modifier.width(6.dp)) }
                    Text(u.name, color = Tech.text, fontSize = 14.sp)
                    Spacer(Modifier.width(8.dp))
                    RoleBadge(u.role)
                    Spacer(Modifier.width(8.dp))
                    Text(u.province, color = Tech.muted, fontSize = 11.sp)
                    Spacer(Modifier.weight(1f))
                    // A running mute replaces the mic icon. After it expires, the u.mic flag
                    // decides the icon again.
                    if (isTimedMuted) { MuteChip(leftSecs) } else {
                        Text(if (u.mic) "🎤" else "🔇", fontSize = 12.sp)
                    }
                }
                // 管理员可踢人；官方还可限时禁麦/解封和接话筒
                if (isStaff && u.identity.isNotBlank() && u.identity != myIdentity) {
                    // These buttons appear only for staff, and only on rows whose identity is
                    // non-blank and differs from the viewer's own identity, so staff never get
                    // buttons on their own row.
                    Row(
                        Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 6.dp),
                        verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // Kicking sends nothing from here. It stores the target and a default of
                        // "1" for the caller to use.
                        Button(onClick = { kickTarget.value = u; kickMinutes.value = "1" },
                            modifier = Modifier.weight(1f).height(34.dp),
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Tech.red.copy(alpha = 0.10f), contentColor = Tech.red),
                            elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp)
                        ) { Text("踢出", fontSize = 11.sp, fontWeight = FontWeight.SemiBold) }
                        // Only official viewers get the mute and mic buttons; other staff get kick
                        // only.
                        if (isOfficial) {
                            // The same button does two jobs. During a mute it calls doMute
                            // immediately with 0, labelled as unban. Otherwise it only stores the
                            // target with a default of "10".
                            Button(onClick = {
                                    if (isTimedMuted) doMute(sc, cfg, prefs, chats, muteTarget, status, membersState, u, 0)
                                    else { muteTarget.value = u; muteMinutes.value = "10" }
                                },
                                modifier = Modifier.weight(1f).height(34.dp),
                                shape = RoundedCornerShape(10.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = if (isTimedMuted) Tech.green.copy(alpha=0.12f) else Color(0xFFFFE9E4),
                                    contentColor = if (isTimedMuted) Tech.green else Color(0xFFB23A1E)),
                                elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp)
                            ) { Text(if (isTimedMuted) "解封" else "限时禁麦", fontSize = 11.sp, fontWeight = FontWeight.SemiBold) }
                            // This calls doForce immediately, with no intermediate target state
                            // and no confirmation step here.
                            Button(onClick = { doForce(sc, cfg, prefs, status, u) },
                                modifier = Modifier.weight(1f).height(34.dp),
                                shape = RoundedCornerShape(10.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = Color(0xFFFFF4D6), contentColor = Color(0xFFB07C00)),
                                elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp)
                            ) { Text("接话筒", fontSize = 11.sp, fontWeight = FontWeight.SemiBold) }
                        }
                    }
                }
            }
        }
    }
}
