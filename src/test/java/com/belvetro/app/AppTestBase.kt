/*
 * Shared setup for the Robolectric UI tests. Each test instance starts its own backend, writes its
 * address into Prefs, optionally logs in and grants the mic permission, and then launches
 * MainActivity. Helpers wait for text, click it, answer activity results and join extra LiveKit
 * participants. tearDown disconnects those participants, closes the activity and stops the
 * backend, in that order.
 */
package com.belvetro.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.printToLog
import org.robolectric.shadows.ShadowLog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belvetro.app.data.Prefs
import com.belvetro.app.data.TokenClient
import com.belvetro.backend.Backend
import io.livekit.android.LiveKit
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/** Starts the backend stand-in, points the "server" setting at it and launches MainActivity. */
abstract class AppTestBase {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Started when the instance is built. JUnit 4 creates a fresh instance per test method, so
     * each test gets its own backend and port.
     */
    val backend: Backend = Backend.start()
    val server = "http://127.0.0.1:${backend.port}"
    val app: App get() = ApplicationProvider.getApplicationContext()
    val prefs: Prefs get() = Prefs(app)
    var scenario: ActivityScenario<MainActivity>? = null
    private val peers = mutableListOf<Room>()

    /**
     * With an account, it logs in first using the password formed as account plus "123". Settings
     * are written before launch so MainActivity reads them at startup.
     */
    fun launch(account: String? = null, mic: Boolean = false) {
        ShadowLog.stream = System.out
        prefs.server = server
        prefs.name = "测试员"
        account?.let { val r = runBlocking { TokenClient.login(server, it, it + "123") }; prefs.saveLogin(r.token, r.username, r.role) }
        if (mic) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Peers are disconnected before the backend stops, so their connections close while the server
     * can still answer.
     */
    @After fun tearDown() {
        peers.forEach { it.disconnect() }
        scenario?.close()
        backend.stop()
    }

    /**
     * Waits up to 15 s for any node containing the text as a substring. On timeout it logs the
     * full tree and rethrows as an AssertionError naming the text.
     */
    fun waitText(text: String) = try {
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        rule.onAllNodes(isRoot()).printToLog("SCREEN", maxDepth = Int.MAX_VALUE)
        throw AssertionError("no \"$text\" on screen", e)
    }

    fun click(text: String) { waitText(text); rule.onNodeWithText(text).performClick() }

    /** Answers the activity's last startActivityForResult with [data]. */
    fun answerActivityResult(data: Intent) = scenario!!.onActivity {
        // Takes the next intent the activity started for a result and delivers RESULT_OK with the
        // given data back to it.
        val started = shadowOf(it).nextStartedActivityForResult
        shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, data)
    }

    /** A second participant in [roomId], joined the way the app joins, with the events it sees. */
    inner class Peer(name: String, roomId: String = "lobby") {
        val identity: String
        val room: Room = LiveKit.create(app)
        val events: MutableList<RoomEvent> = Collections.synchronizedList(mutableListOf())

        init {
            // UNDISPATCHED starts collecting before init goes on to connect, so events emitted
            // during the connection are recorded.
            CoroutineScope(Dispatchers.Default).launch(start = CoroutineStart.UNDISPATCHED) { room.events.events.collect { events.add(it) } }
            // Joins as a guest through the same token endpoint the app uses, passing blank values
            // for the last three arguments.
            val ticket = runBlocking { TokenClient.fetch(server, roomId, name, "", "", "") }
            identity = ticket.identity
            runBlocking { room.connect(ticket.url, ticket.token) }
            peers.add(room)
        }

        /**
         * Checks the recorded events under the list's own lock, because the collector appends from
         * a background thread.
         */
        fun waitFor(what: (RoomEvent) -> Boolean) = rule.waitUntil(15_000) { synchronized(events) { events.any(what) } }
    }
}
