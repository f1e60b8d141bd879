/*
 * Launches MainActivity once through `AppRule` and writes the text of every semantics node to
 * `target/start/screen.txt`, one line each. When Robolectric runs in native graphics mode it also
 * draws the window's decor view into a bitmap and saves it as `screen.png`.
 */
package com.example.myvpn

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (scripts/start), not a test: starts the panel stand-in, launches MainActivity and writes
 * what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule val rule = AppRule()
    private val app get() = rule.compose

    @Test fun start() {
        app.waitForIdle()
        val out = File("target/start").apply { mkdirs() }
        // A node's Text property is a list, so it is flattened into one line per string.
        val texts = app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        File(out, "screen.txt").writeText(texts.joinToString("\n", postfix = "\n"))
        // Only native graphics mode draws real pixels, so the PNG is written just there.
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            val view = app.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
