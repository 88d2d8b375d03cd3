package com.drarovio.tv

import androidx.compose.ui.test.performTextInput
import androidx.core.view.children
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ActivityScenario
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.drarovio.tv.data.db.DrarovioDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

// Shared by the UI tests: the app runs against the stubs (bash stubs/start.sh).

val appContext: Context get() = ApplicationProvider.getApplicationContext()

/** The Room singleton outlives a single test, so each test starts from empty tables. */
fun freshDao() = DrarovioDatabase.get(appContext).apply { runBlocking(Dispatchers.IO) { clearAllTables() } }.drarovioDao()

fun ComposeTestRule.waitForText(text: String, substring: Boolean = true, timeoutMs: Long = 20_000) = shown(text) {
    waitUntil(timeoutMs) { onAllNodes(hasText(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
}

/** A wait that fails with what the screen shows instead. */
fun ComposeTestRule.shown(text: String, wait: () -> Unit) =
    try { wait() } catch (e: ComposeTimeoutException) { throw AssertionError("waiting for '$text'; the screen shows:\n" + screenText(), e) }

fun ComposeTestRule.waitGone(text: String, timeoutMs: Long = 20_000) =
    waitUntil(timeoutMs) { onAllNodes(hasText(text, true), useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }

/** Scrolls the screen's list to the text when it is below, then clicks it. */
fun ComposeTestRule.click(text: String, substring: Boolean = false) {
    scrollTo(text, substring)
    onAllNodes(hasText(text, substring))[0].performClick()
    waitForIdle()
}

fun ComposeTestRule.scrollTo(text: String, substring: Boolean = true) {
    shown(text) {
        waitUntil(20_000) {
            runCatching { onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(text, substring)) }
            onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
        }
    }
}

/** Types into the text field with this label. */
fun ComposeTestRule.type(label: String, text: String) = onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

fun ComposeTestRule.screenText(): String {
    val lines = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.let { lines += it.joinToString(" ") { t -> t.text } }
        node.children.forEach(::walk)
    }
    walk(onRoot(useUnmergedTree = true).fetchSemanticsNode())
    return lines.joinToString("\n")
}

/** Opens a title's details through the search tab. */
fun ComposeTestRule.openTitle(name: String) {
    click("搜索")
    onNode(hasSetTextAction()).performTextInput(name)
    onAllNodes(hasText("搜索"))[1].performClick()
    click("$name ·", true)
}

/**
 * The player screen's ExoPlayer once told to play (its listener is the SurfaceView's callback; this$0 is the player).
 * Under Robolectric the audio is written at once and the position jumps ahead as the test idles the looper, so tests
 * pause or seek it to hold a position.
 */
fun ComposeTestRule.player(scenario: ActivityScenario<*>): ExoPlayer {
    var player: ExoPlayer? = null
    fun find(v: View): SurfaceView? = v as? SurfaceView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it) }
    waitUntil(20_000) {
        scenario.onActivity { a ->
            player = find(a.window.decorView)?.let { shadowOf(it).fakeSurfaceHolder.callbacks.singleOrNull() }
                ?.let { it.javaClass.getDeclaredField("this\$0").apply { isAccessible = true }.get(it) as ExoPlayer }
        }
        player?.playWhenReady == true
    }
    return player!!
}
