/*
 * Launches the app against the local backend, waits for the room list, and prints every text node
 * on screen. It then tries to save a PNG of the activity window.
 */
package com.belvetro.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (not part of the test run): the backend stand-in on 127.0.0.1, the
 * "server" setting pointed at it, MainActivity launched; prints what the screen shows and saves
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppTestBase() {
    @Test fun start() {
        launch()
        waitText("官方大厅")
        rule.waitForIdle()
        println("---- screen (backend stand-in at $server) ----")
        // Walks each root's semantics tree depth-first, printing every text value, so nested
        // composables appear in layout order.
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root ->
            fun walk(n: androidx.compose.ui.semantics.SemanticsNode) {
                n.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
                n.children.forEach(::walk)
            }
            walk(root)
        }
        // Screenshot errors are caught and printed, so a failed capture does not fail the run.
        runCatching {
            scenario!!.onActivity { a ->
                val view = a.window.decorView
                // The bitmap takes its size from the decor view, so it covers the whole window,
                // including system bar areas.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("saved target/screen.png")
        }.onFailure { println("no screen.png: $it") }
    }
}
