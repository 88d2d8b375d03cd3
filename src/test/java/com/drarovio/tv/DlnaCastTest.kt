package com.drarovio.tv

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 11: cast the playing episode to the stand-in renderer and drive it from the player. */
@RunWith(AndroidJUnit4::class)
class DlnaCastTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** The renderer stand-in's state, written to stubs/run/ under the directory it was started in (the project root). */
    private fun tv() = JSONObject(File("stubs/run/renderer-state.json").readText())

    private fun tvState(state: String) = compose.waitUntil(10_000) { tv().getString("state") == state }

    @Test fun castPauseErrorPlayAndStop() {
        freshDao()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.openTitle("星河往事")
            compose.click("第4集") // the last episode of 高清线路, so no auto-next swaps the player
            compose.waitForText("星河往事 · 高清线路 第4集")
            val local = compose.player(it)
            val fault = "电视返回错误：Transition not available" // UPnP 701 from the renderer
            compose.click("投屏")
            compose.click("投屏到 客厅电视（模拟）")
            compose.waitForText("正在投屏到 客厅电视（模拟）")
            tvState("PLAYING")
            assertEquals("https://sync.example/media/1039-0-4.wav", tv().getString("uri"))
            assertEquals("星河往事 - 第4集", tv().getString("title"))
            assertFalse(local.playWhenReady)

            compose.click("电视暂停")
            tvState("PAUSED_PLAYBACK")
            compose.click("电视暂停") // a second pause
            compose.waitForText(fault)
            compose.click("电视播放")
            tvState("PLAYING")
            compose.waitGone(fault) // a success clears the fault
            compose.click("停止投屏")
            tvState("STOPPED")
            compose.waitGone("正在投屏到")
            assertTrue(local.playWhenReady)
        }
    }
}
