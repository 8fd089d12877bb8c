/*
 * Stores app settings and login state in a private SharedPreferences file named "screenshare", one
 * string key per property. Each getter turns a missing value into a default, mostly an empty
 * string, so callers never see null. Each write goes through apply(), so it lands in memory at
 * once and reaches disk in the background. The token, user and role can be set one at a time or
 * saved and cleared together, and loggedIn depends only on the token.
 */
package com.belvetro.app.data

import android.content.Context
import android.content.SharedPreferences
import com.belvetro.app.BuildConfig

class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("screenshare", Context.MODE_PRIVATE)

    /**
     * A missing key falls back to the build's default server; the setter trims whitespace before
     * saving.
     */
    var server: String
        get() = sp.getString(KEY_SERVER, BuildConfig.DEFAULT_SERVER) ?: BuildConfig.DEFAULT_SERVER
        set(v) { sp.edit().putString(KEY_SERVER, v.trim()).apply() }

    var name: String
        get() {
            // An empty string and a whitespace-only string both count as unset and lead to a new
            // generated name.
            val v = sp.getString(KEY_NAME, "") ?: ""
            if (v.isNotBlank()) return v
            // 首次使用随机生成占位名，并持久化
            val gen = "用户" + (1000..9999).random()
            sp.edit().putString(KEY_NAME, gen).apply()
            return gen
        }
        set(v) { sp.edit().putString(KEY_NAME, v.trim()).apply() }

    /**
     * Unlike server, name and passcode, this value is stored untrimmed.
     */
    var lastRoom: String
        get() = sp.getString(KEY_LAST_ROOM, "") ?: ""
        set(v) { sp.edit().putString(KEY_LAST_ROOM, v).apply() }

    var myAvatarUrl: String
        get() = sp.getString(KEY_AVATAR, "") ?: ""
        set(v) { sp.edit().putString(KEY_AVATAR, v).apply() }

    // 会话口令
    var passcode: String
        get() = sp.getString(KEY_PASS, "") ?: ""
        set(v) { sp.edit().putString(KEY_PASS, v.trim()).apply() }

    // 登录信息：token + 账号 + 角色
    var authToken: String
        get() = sp.getString(KEY_AUTH, "") ?: ""
        set(v) { sp.edit().putString(KEY_AUTH, v).apply() }
    var authUser: String
        get() = sp.getString(KEY_USER, "") ?: ""
        set(v) { sp.edit().putString(KEY_USER, v).apply() }
    var authRole: String
        get() = sp.getString(KEY_ROLE, "") ?: ""
        set(v) { sp.edit().putString(KEY_ROLE, v).apply() }

    /**
     * A token that is empty or only whitespace counts as logged out.
     */
    val loggedIn: Boolean get() = authToken.isNotBlank()

    fun saveLogin(token: String, user: String, role: String) {
        // One editor writes all three keys, so they are applied together.
        sp.edit().putString(KEY_AUTH, token).putString(KEY_USER, user).putString(KEY_ROLE, role).apply()
    }
    fun clearLogin() {
        // Removing the keys makes the getters return empty strings, so loggedIn becomes false.
        sp.edit().remove(KEY_AUTH).remove(KEY_USER).remove(KEY_ROLE).apply()
    }

    private companion object {
        const val KEY_SERVER = "server"
        const val KEY_NAME = "name"
        const val KEY_LAST_ROOM = "last_room"
        const val KEY_AVATAR = "my_avatar"
        const val KEY_PASS = "passcode"
        const val KEY_AUTH = "auth_token"
        const val KEY_USER = "auth_user"
        const val KEY_ROLE = "auth_role"
    }
}
