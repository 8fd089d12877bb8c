/*
 * Save button for the name editor: a trimmed, non-empty draft updates both the name state and
 * prefs.name, and the editor closes either way.
 */
package com.belvetro.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.belvetro.app.data.Prefs

/**
 * 本机名称编辑面板保存按钮：名称草稿非空时保存并写入 prefs，随后关闭编辑面板。
 */
@Composable
internal fun SaveNameButton(
    prefs: Prefs,
    nameDraft: MutableState<String>,
    name: MutableState<String>,
    editingName: MutableState<Boolean>,
) {
    TextButton(
        onClick = {
            val n = nameDraft.value.trim()
            if (n.isNotEmpty()) {
                name.value = n
                prefs.name = n
            }
            editingName.value = false
        },
        content = { Text("保存") },
    )
}
