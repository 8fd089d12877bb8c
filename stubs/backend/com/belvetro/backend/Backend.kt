/*
 * Stand-in for the app's HTTP backend (see README): the server data/TokenClient.kt talks to, kept in
 * memory on 127.0.0.1. Accounts are seeded (user/user123, patrol/patrol123, official/official123)
 * with one fixed room. Room presence, mic state and kicks go through the LiveKit stand-in's
 * in-process server, as a real backend would use the LiveKit server API.
 */
package com.belvetro.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.livekit.android.room.LiveKitServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class Backend private constructor(private val server: HttpServer) {
    private class Account(val username: String, val password: String, val role: String) { var avatar: ByteArray? = null; var avatarVersion = 0 }
    private class RoomRec(val id: String, val name: String, var password: String, val fixed: Boolean)
    private class Failure(val code: Int, message: String) : Exception(message)

    val port: Int get() = server.address.port
    private val base get() = "http://127.0.0.1:$port"
    private val rtcAddr get() = "ws://127.0.0.1:$port/rtc"
    private val accounts = listOf(Account("user", "user123", "user"), Account("patrol", "patrol123", "patrol"), Account("official", "official123", "official"))
        .associateBy { it.username }
    private val sessions = mutableMapOf<String, Account>()
    private val rooms = linkedMapOf("lobby" to RoomRec("lobby", "官方大厅", "", true))
    private val bans = mutableMapOf<String, Long>()       // room|identity → epoch ms
    private val mutes = mutableMapOf<String, Long>()      // identity → epoch ms
    private val queued = mutableMapOf<String, MutableList<String>>()
    private val roles = mutableMapOf<String, String>()    // identity → role

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val (code, reply) = try {
            synchronized(this) { 200 to route(ex.requestURI.path, query(ex), body(ex)) }
        } catch (f: Failure) {
            f.code to JSONObject().put("message", f.message)
        } catch (e: Exception) {
            400 to JSONObject().put("message", "请求有误：${e.message}")
        }
        val bytes = if (reply is ByteArray) reply else reply.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", if (reply is ByteArray) "image/jpeg" else "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(path: String, q: Map<String, String>, b: JSONObject): Any = when (path) {
        "/login" -> {
            val acc = accounts[b.optString("username")]?.takeIf { it.password == b.optString("password") }
                ?: throw Failure(401, "用户名或密码错误")
            val token = UUID.randomUUID().toString()
            sessions[token] = acc
            JSONObject().put("token", token).put("user", userJson(acc))
        }
        "/me" -> {
            val acc = account(q["token"] ?: b.optString("token"))
            b.optString("avatar_b64").takeIf { it.isNotEmpty() }?.let { acc.avatar = Base64.getDecoder().decode(it); acc.avatarVersion++ }
            JSONObject().put("user", userJson(acc))
        }
        "/logout" -> { sessions.remove(b.optString("token")); JSONObject() }
        "/rooms" -> JSONObject().put("rooms", JSONArray(rooms.values.map { roomJson(it) }))
        "/roommgr" -> {
            account(b.optString("token"))
            if (b.optString("action") != "create") throw Failure(400, "不支持的操作")
            val name = b.optString("name").trim().ifEmpty { throw Failure(400, "房间名不能为空") }
            val room = RoomRec("r" + (rooms.size + 1), name, "", false)
            rooms[room.id] = room
            JSONObject().put("room", roomJson(room))
        }
        "/token" -> {
            val room = rooms[b.optString("room")] ?: throw Failure(404, "房间不存在")
            if (room.password.isNotEmpty() && b.optString("roomPass") != room.password) throw Failure(403, "房间密码错误")
            val acc = sessions[b.optString("token")]
            val name = b.optString("name").ifBlank { acc?.username ?: "游客" }
            val identity = acc?.let { "u-" + it.username } ?: "g-$name"
            val left = (bans["${room.id}|$identity"] ?: 0L) - System.currentTimeMillis()
            if (left > 0) throw Failure(403, "你已被移出房间，${(left + 59_999) / 60_000} 分钟后可再进")
            roles[identity] = acc?.role ?: "guest"
            val claims = JSONObject().put("identity", identity).put("name", name).put("room", room.id).toString()
            // The token is URL-safe base64 of plain JSON claims with no signature, and the stub
            // Room.connect decodes it as is; LiveKit's server SDKs issue signed JWT access tokens
            // instead.
            JSONObject().put("room", room.id).put("identity", identity).put("livekit", JSONObject()
                .put("addr", rtcAddr).put("token", Base64.getUrlEncoder().encodeToString(claims.toByteArray(Charsets.UTF_8))))
        }
        "/cmd" -> {
            val identity = q["identity"].orEmpty()
            val cmds = queued.remove(identity).orEmpty().map { JSONObject().put("a", it) }
            JSONObject().put("cmds", JSONArray(cmds)).put("mute_until", muteSecs(identity))
        }
        "/who" -> {
            staff(q, "patrol", "official")
            val people = LiveKitServer.participants(rtcAddr, q["room"].orEmpty()).map {
                val role = roles[it.identity] ?: "guest"
                JSONObject().put("name", it.name).put("role", role).put("role_label", roleLabel(role))
                    .put("mic", it.isMicrophoneEnabled).put("identity", it.identity).put("muted_until", muteSecs(it.identity))
            }
            JSONObject().put("people", JSONArray(people))
        }
        "/mute" -> {
            staff(q, "official")
            val identity = q["identity"].orEmpty()
            val minutes = q["minutes"]?.toIntOrNull() ?: 0
            if (minutes > 0) mutes[identity] = System.currentTimeMillis() + minutes * 60_000L else mutes.remove(identity)
            JSONObject().put("until", muteSecs(identity)).put("minutes", minutes.coerceAtLeast(0))
        }
        "/kick" -> {
            staff(q, "patrol", "official")
            val identity = q["identity"].orEmpty()
            val minutes = (q["minutes"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
            bans["${q["room"]}|$identity"] = System.currentTimeMillis() + minutes * 60_000L
            LiveKitServer.removeParticipant(rtcAddr, q["room"].orEmpty(), identity)
            JSONObject().put("banned", identity)
        }
        "/mic" -> {
            staff(q, "official")
            queued.getOrPut(q["identity"].orEmpty()) { mutableListOf() }.add("unmute")
            JSONObject()
        }
        "/setpass" -> {
            staff(q, "patrol", "official")
            (rooms[q["room"]] ?: throw Failure(404, "房间不存在")).password = q["pass"].orEmpty().trim()
            JSONObject()
        }
        else -> if (path.startsWith("/avatar/")) accounts[path.removePrefix("/avatar/").substringBefore(".")]?.avatar
            ?: throw Failure(404, "没有头像") else throw Failure(404, "没有这个接口")
    }

    private fun account(token: String) = sessions[token] ?: throw Failure(401, "请先登录")

    private fun staff(q: Map<String, String>, vararg allowed: String) {
        if (account(q["token"].orEmpty()).role !in allowed) throw Failure(403, "没有权限")
    }

    private fun muteSecs(identity: String): Long =
        (mutes[identity] ?: 0L).takeIf { it > System.currentTimeMillis() }?.let { it / 1000 } ?: 0L

    private fun userJson(a: Account) = JSONObject().put("username", a.username).put("role", a.role)
        .put("role_label", roleLabel(a.role)).put("avatar_url", a.avatar?.let { "$base/avatar/${a.username}.jpg?v=${a.avatarVersion}" } ?: "")

    private fun roomJson(r: RoomRec) = JSONObject().put("id", r.id).put("name", r.name)
        .put("has_password", r.password.isNotEmpty()).put("fixed", r.fixed)
        .put("participants", LiveKitServer.participants(rtcAddr, r.id).size)

    private fun roleLabel(role: String) = mapOf("user" to "用户", "patrol" to "巡查", "official" to "官方")[role] ?: "游客"

    private fun query(ex: HttpExchange): Map<String, String> = ex.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun body(ex: HttpExchange): JSONObject {
        val text = ex.requestBody.use { String(it.readBytes(), Charsets.UTF_8) }
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    companion object {
        /** Starts the stand-in on 127.0.0.1 at [port] (0 picks a free one). */
        fun start(port: Int = 0): Backend {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val backend = Backend(http)
            http.createContext("/") { backend.handle(it) }
            http.executor = java.util.concurrent.Executors.newCachedThreadPool()
            http.start()
            return backend
        }
    }
}
