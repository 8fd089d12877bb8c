/*
 * Draws the kick dialog body: a line naming the member, and a numeric field bound to kickMinutes,
 * which the caller owns and reads back as text.
 */
package com.belvetro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belvetro.app.data.Member

// 踢人对话框分钟数输入,数字过滤 + 截两位
class KickMinutesContent(
    private val member: Member,
    private val kickMinutes: MutableState<String>,
    private val max: Int,
) {
    @Composable
    fun Content() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("把「" + member.name + "」移出房间", fontSize = 13.sp)
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = kickMinutes.value,
                onValueChange = { v -> kickMinutes.value = v.filter { it.isDigit() }.take(2) },
                modifier = Modifier.fillMaxWidth(),
                label = KickMinutesLabel(max),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
        }
    }
}
