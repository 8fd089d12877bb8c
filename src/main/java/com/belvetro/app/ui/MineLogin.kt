/*
 * Logs in with TokenClient, saves the returned token, name and role to Prefs, then mirrors them
 * into the caller's states; any exception's message goes to err.
 */
package com.belvetro.app.ui

import androidx.compose.runtime.MutableState
import com.belvetro.app.data.Prefs
import com.belvetro.app.data.TokenClient

internal suspend fun loginAndStore(
    prefs: Prefs,
    username: String,
    password: MutableState<String>,
    loggedIn: MutableState<Boolean>,
    userName: MutableState<String>,
    role: MutableState<String>,
    err: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        val r = TokenClient.login(prefs.server, username, password.value)
        prefs.saveLogin(r.token, r.username, r.role)
        loggedIn.value = true
        userName.value = r.username
        role.value = r.role
        password.value = ""
    } catch (e: Exception) {
        err.value = e.message ?: "登录失败"
    } finally {
        // Runs whether login succeeds or throws, so busy never stays set.
        busy.value = false
    }
}
