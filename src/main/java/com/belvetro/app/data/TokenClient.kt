/*
 * Wraps the server's HTTP JSON API in suspend functions that move to the IO dispatcher, build a
 * path with URL-encoded query parameters or a JSON body, and turn the JSON reply into the app's
 * result types. Every call goes through runOnServer, which expands the user's server field into
 * base URLs with candidates and tries them in order: GET when there is no body, POST otherwise.
 * The only shared mutable state is cachedBase. It is written on each success and cleared when
 * every candidate fails, so a base that worked is tried first next time. Failures reach callers as
 * exceptions, except in pollCmds, which falls back to an empty CmdState.
 */
package com.belvetro.app.data

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 服务器 HTTP 接口客户端（OkHttp）：登录、房间列表、连房凭证与房间管理。
 * 所有请求都在 Dispatchers.IO 上执行，并按候选地址依次尝试。
 */
object TokenClient {

    /**
     * Each candidate attempt gets these timeouts separately, so one call that falls back through
     * three candidates can wait up to three times as long.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .build()

    /**
     * Content type used for every POST body that runOnServer sends.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /** 上次成功的服务器地址（进程内缓存）：后续请求优先尝试它。 */
    @Volatile private var cachedBase: String? = null

    /**
     * Matches four dot-separated groups of one to three digits and does not check their numeric
     * range.
     */
    private val ipv4 = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")
    /**
     * A colon followed only by digits at the very end, such as ":7888".
     */
    private val portSuffix = Regex(":\\d+$")

    /**
     * 把用户填的服务器字段展开成候选地址列表（按优先级），用于兜底。
     *
     * 探测顺序（无协议、无端口）：
     *  1. `http://host:7888`
     *  2. `https://host:8443`
     *  3. `https://host`
     * IPv4 地址只试 `http://IP:7888`。
     *
     * - `http://x.com`                          → `http://x.com:7888`
     * - `https://x.com`                         → `https://x.com:8443`、`https://x.com`
     * - `https://x.com:8443` 等带协议和端口       → 仅此一个候选
     * - `x.com:7888` 等无协议带端口              → 先 http 再 https
     */
    private fun candidates(server: String): List<String> {
        // Strips the scheme and remembers it, so that the port and host checks below see only
        // host[:port].
        var s = server.trim()
        var scheme: String? = null
        if (s.startsWith("https://", ignoreCase = true)) { s = s.substring(8); scheme = "https" }
        else if (s.startsWith("http://", ignoreCase = true)) { s = s.substring(7); scheme = "http" }
        s = s.trimEnd('/')
        // 没有 host 的无效输入
        if (s.isBlank()) return emptyList()

        // Only used for the IPv4 test. For "x.com:7888" it gives "x.com".
        val host = if (s.contains(portSuffix)) s.substringBeforeLast(":") else s
        val hasPort = portSuffix.containsMatchIn(s)

        // 指定了协议但没写端口：补上该协议的默认端口
        if (scheme == "http" && !hasPort) return listOf("http://$s:7888")
        // An explicit https with no port yields two candidates. The 8443 form is tried before the
        // bare host.
        if (scheme == "https" && !hasPort) return listOf("https://$s:8443", "https://$s")

        if (scheme != null) return listOf("$scheme://$s")  // 协议和端口都写明了，原样

        // 无协议：带端口先 http 后 https；IPv4 只走 7888；其余三个都试
        return when {
            hasPort -> listOf("http://$s", "https://$s")
            ipv4.matches(host) -> listOf("http://$s:7888")
            else -> listOf(
                "http://$s:7888",
                "https://$s:8443",
                "https://$s",
            )
        }
    }

    /**
     * 在 `server` 上 GET/POST `path`；上次成功的地址（cachedBase）若仍是 `server` 的候选则优先，失败再按候选地址兜底。
     * 连接失败或非 2xx 都换下一个地址；全部失败时抛出服务器的第一个应答错误，没有应答则抛出最后一个错误。
     */
    private fun runOnServer(server: String, path: String, body: String? = null): String {
        // The cached base is put first only if it belongs to this server's candidates, so a base
        // learned for another server field is not reused. distinct keeps its first position and
        // drops its later duplicate.
        val order = buildList {
            cachedBase?.takeIf { it in candidates(server) }?.let { add(it) }
            addAll(candidates(server))
        }.distinct()
        if (order.isEmpty()) throw IllegalStateException("服务器地址为空")
        var lastErr: Exception? = null
        for (base in order) {
            try {
                // body decides the method, so passing any non-null string, even an empty one,
                // turns the request into a POST.
                val req = Request.Builder().url("$base$path").apply {
                    if (body != null) post(body.toRequestBody(JSON)) else get()
                }.build()
                // use closes the response even when the status check throws. The return exits
                // runOnServer directly from the loop.
                http.newCall(req).execute().use { r ->
                    val text = r.body?.string().orEmpty()
                    // A non-2xx reply is turned into an exception carrying the server's message,
                    // so the catch below moves on to the next base.
                    if (!r.isSuccessful) throw IllegalStateException(extractMessage(text, r.code))
                    cachedBase = base
                    return text
                }
            } catch (e: Exception) {
                // The first error is kept unless it is an IOException; in that case the newest
                // error replaces it. A reply error from the server therefore outranks later
                // connection failures.
                if (lastErr == null || lastErr is IOException) lastErr = e
            }
        }
        // Clearing the cache on total failure makes the next call start from the plain candidate
        // order.
        cachedBase = null
        throw lastErr ?: IllegalStateException("连不上服务器")
    }

    /**
     * Prefers "message", then "error", then "HTTP <code>". For example, {"error":"bad"} with a 403
     * gives "bad". A body that is not JSON falls to the catch.
     */
    private fun extractMessage(body: String, code: Int): String = try {
        val j = JSONObject(body)
        j.optString("message").ifBlank { j.optString("error") }.ifBlank { "HTTP $code" }
    } catch (_: Exception) {
        "连不上服务器（HTTP $code）"
    }

    /**
     * Form encoding, so spaces become '+'.
     */
    private fun urlEncode(s: String): String = URLEncoder.encode(s, "UTF-8")

    /** POST /login：用户名+密码换登录令牌。 */
    suspend fun login(server: String, username: String, password: String): AuthResult = withContext(Dispatchers.IO) {
        val body = runOnServer(
            server, "/login",
            JSONObject().put("username", username).put("password", password).toString(),
        )
        // getString throws if "token" is absent, so a 2xx reply without a token still fails the
        // login.
        val j = JSONObject(body)
        // A missing "user" object leaves the username empty and the role at its default of "user".
        val u = j.optJSONObject("user") ?: JSONObject()
        AuthResult(
            token = j.getString("token"), username = u.optString("username"),
            role = u.optString("role", "user"), roleLabel = u.optString("role_label", ""),
        )
    }

    /** GET /me：用登录令牌取账户。 */
    suspend fun me(server: String, token: String): AuthResult = withContext(Dispatchers.IO) {
        val body = runOnServer(server, "/me?token=${urlEncode(token)}")
        val j = JSONObject(body)
        val u = j.optJSONObject("user") ?: JSONObject()
        // Returns the same token it was given. Unlike login, role defaults to an empty string
        // here.
        AuthResult(
            token = token, username = u.optString("username"),
            role = u.optString("role", ""), roleLabel = u.optString("role_label", ""),
        )
    }

    /** POST /logout：作废登录令牌。 */
    suspend fun logout(server: String, token: String) {
        withContext(Dispatchers.IO) {
            // The reply body is ignored. Only failure to reach a 2xx on any candidate raises an
            // error.
            runOnServer(server, "/logout", JSONObject().put("token", token).toString())
        }
    }

    /** GET /rooms：房间列表。 */
    suspend fun fetchRooms(server: String, passcode: String): List<RoomInfo> = withContext(Dispatchers.IO) {
        // A blank passcode leaves out the pass parameter entirely.
        val body = runOnServer(server, if (passcode.isBlank()) "/rooms" else "/rooms?pass=${urlEncode(passcode)}")
        val arr = JSONObject(body).optJSONArray("rooms") ?: return@withContext emptyList()
        val out = mutableListOf<RoomInfo>()
        for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped rather than failing the whole list.
            val o = arr.optJSONObject(i) ?: continue
            out.add(RoomInfo(o.optString("id"), o.optString("name"), o.optInt("participants"), o.optBoolean("has_password", false), o.optBoolean("fixed", false)))
        }
        out
    }

    /** POST /roommgr create：创建房间，已登录身份为创建者。 */
    suspend fun createRoom(server: String, passcode: String, name: String, authToken: String): RoomInfo = withContext(Dispatchers.IO) {
        val body = runOnServer(
            server, "/roommgr",
            JSONObject().put("action", "create").put("name", name).put("pass", passcode)
                .put("token", authToken).toString(),
        )
        // A reply without "room" still yields a RoomInfo with empty id and name, 0 participants
        // and both flags false.
        val r = JSONObject(body).optJSONObject("room") ?: JSONObject()
        RoomInfo(r.optString("id"), r.optString("name"), r.optInt("participants"), r.optBoolean("has_password", false), r.optBoolean("fixed", false))
    }

    /** POST /token：换连房凭证。 */
    suspend fun fetch(server: String, room: String, name: String, passcode: String, authToken: String, roomPassword: String): JoinTicket = withContext(Dispatchers.IO) {
        val text = runOnServer(
            server, "/token",
            JSONObject().put("room", room).put("name", name).put("pass", passcode)
                .put("token", authToken).put("roomPass", roomPassword).toString(),
        )
        val obj = JSONObject(text)
        // getJSONObject and getString throw when a field is missing, so an incomplete ticket fails
        // instead of producing empty values. The URL comes from "addr".
        val livekit = obj.getJSONObject("livekit")
        JoinTicket(
            token = livekit.getString("token"),
            url = livekit.getString("addr"),
            identity = obj.getString("identity"),
        )
    }

    /** 轮询 /cmd：取本席位待执行管理指令与最新禁言截止。 */
    suspend fun pollCmds(server: String, identity: String): CmdState = withContext(Dispatchers.IO) {
        // A blank identity returns the empty state without any network request.
        if (identity.isBlank()) return@withContext CmdState()
        runCatching {
            val j = JSONObject(runOnServer(server, "/cmd?identity=${urlEncode(identity)}"))
            val arr = j.optJSONArray("cmds")
            val acts = mutableListOf<String>()
            if (arr != null) for (i in 0 until arr.length()) {
                // Commands with a missing or blank "a" field are dropped.
                arr.optJSONObject(i)?.optString("a")?.takeIf { it.isNotBlank() }?.let { acts.add(it) }
            }
            // A missing mute_until becomes 0.
            CmdState(acts, j.optLong("mute_until", 0L))
        }.getOrDefault(CmdState()) // 轮询容错：失败不影响房间
    }

    /** 拉房间人员（管理用，需管理令牌） */
    suspend fun fetchMembers(server: String, roomId: String, authToken: String): List<Member> = withContext(Dispatchers.IO) {
        val body = runOnServer(server, "/who?room=${urlEncode(roomId)}&token=${urlEncode(authToken)}")
        val arr = JSONObject(body).optJSONArray("people") ?: return@withContext emptyList()
        val out = mutableListOf<Member>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Absent fields fall back to "?", "未知", "guest", "游客", no mic, an empty identity and
            // 0.
            out.add(Member(
                o.optString("name", "?"),
                o.optString("province", "未知"),
                o.optString("role", "guest"),
                o.optString("role_label", "游客"),
                o.optBoolean("mic", false),
                o.optString("identity", ""),
                o.optLong("muted_until", 0L),
            ))
        }
        out
    }

    /** 禁言（管理用）：返回 (until, minutes) */
    suspend fun mute(server: String, roomId: String, identity: String, minutes: Int, authToken: String): Pair<Long, Int> =
        withContext(Dispatchers.IO) {
            val j = JSONObject(runOnServer(server, "/mute?room=${urlEncode(roomId)}&identity=${urlEncode(identity)}&minutes=$minutes&token=${urlEncode(authToken)}"))
            // Missing fields give the pair (0, 0).
            j.optLong("until", 0L) to j.optInt("minutes", 0)
        }

    /** 踢出（管理用） */
    suspend fun kick(server: String, roomId: String, identity: String, minutes: Int, authToken: String): String = withContext(Dispatchers.IO) {
        val j = JSONObject(runOnServer(server, "/kick?room=${urlEncode(roomId)}&identity=${urlEncode(identity)}&minutes=$minutes&token=${urlEncode(authToken)}"))
        // Returns an empty string when the reply has no "banned" field.
        j.optString("banned", "")
    }

    /** 强制静麦（管理用） */
    suspend fun forceMic(server: String, roomId: String, identity: String, authToken: String) {
        withContext(Dispatchers.IO) {
            // on is always sent as 0, so this call can only turn a microphone off.
            runOnServer(server, "/mic?room=${urlEncode(roomId)}&identity=${urlEncode(identity)}&on=0&token=${urlEncode(authToken)}")
        }
    }

    /** 设置房间密码（管理用） */
    suspend fun setRoomPassword(server: String, roomId: String, pw: String, authToken: String) {
        withContext(Dispatchers.IO) {
            // pw is URL-encoded, and an empty pw is sent as an empty pass value.
            runOnServer(server, "/setpass?room=${urlEncode(roomId)}&pass=${urlEncode(pw)}&token=${urlEncode(authToken)}")
        }
    }

    /** 上传用户头像（base64 JPEG，需登录令牌），返回头像 URL */
    suspend fun uploadAvatar(server: String, authToken: String, b64Jpeg: String): String = withContext(Dispatchers.IO) {
        // Same path as me, but the JSON body makes this a POST instead of a GET.
        val text = runOnServer(
            server, "/me",
            JSONObject().put("token", authToken).put("avatar_b64", b64Jpeg).toString(),
        )
        // Returns an empty string if the reply lacks the user object or its avatar_url.
        JSONObject(text).optJSONObject("user")?.optString("avatar_url").orEmpty()
    }

    /** 角色→中文标签 */
    private fun roleLabelOf(role: String) = when (role) {
        "user" -> "用户"
        "patrol" -> "巡查"
        "official" -> "官方"
        else -> "游客"
    }
}
