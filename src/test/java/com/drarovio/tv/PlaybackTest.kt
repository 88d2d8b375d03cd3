package com.drarovio.tv

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.drarovio.tv.data.PortalBootstrap
import com.drarovio.tv.data.Vod
import com.drarovio.tv.data.db.PlaybackProgressPolicy.shouldOfferResume
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 6: play an episode, save and resume progress, play from the start, end and auto-next. */
@RunWith(AndroidJUnit4::class)
class PlaybackTest {
    // v2 rule: effects run on a StandardTestDispatcher, so the player's effect resumes from Room on the main thread.
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun playLeaveResumeFromStartAndAutoNext() {
        val dao = freshDao()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.openTitle("星河往事")
            compose.click("第1集")
            compose.waitForText("星河往事 · 高清线路 第1集")
            val first = compose.player(it)
            assertEquals("https://sync.example/media/1039-0-1.wav", first.currentMediaItem?.localConfiguration?.uri.toString())
            first.pause()
            first.seekTo(40_000) // as if watched to 00:40
            compose.click("山海之间 ·", true) // a similar title: leaving the player opens its details
            compose.waitForText("山海之间", substring = false)
            compose.click("返回")
            compose.click("星河往事 ·", true)
            compose.waitForText("上次看到 高清线路 第1集 00:40")

            compose.click("从头播放")
            compose.waitForText("00:00 / ")
            compose.player(it).apply { pause(); seekTo(40_000) }
            compose.click("返回")
            compose.waitForText("上次看到 高清线路 第1集 00:40")

            compose.click("继续播放")
            compose.waitForText("00:40 / ")
            // Near the end: under Robolectric the rest of a file is written at once, but its tail can play out in real time.
            compose.player(it).seekTo(148_000)
            compose.waitForText("星河往事 · 高清线路 第2集") // ended, then auto-next
            compose.waitUntil { runBlocking { dao.getProgress("1039:0:0") } == null }
        }
    }

    @Test fun parserFailureSetsItsMessageAndPlaysNothing() {
        val error = mutableStateOf("")
        val playing = mutableStateOf<PlaySession?>(null)
        val episode = EpisodeItem(0, "高清线路", 8, "第9集", "drarovio-1039-0-9")
        runBlocking { // the portal is not loaded yet: startSession loads it for the parser settings
            startSession(
                this, ADMIN_API_URL, freshDao(), mutableStateOf(false), mutableStateOf<PortalBootstrap?>(null), mutableStateOf(""),
                playing, error, PlaySession(Vod(1039, "星河往事"), episode, listOf(episode)), false
            )
        }
        assertEquals("所有 JSON 解析接口均失败：404", error.value)
        assertNull(playing.value)
    }

    @Test fun episodeParsingAndResumeRules() {
        // No "$": named by its place; blank or missing source names: "线路N"; empty sources dropped, indexes kept.
        val sources = parseEpisodes(Vod(1, "片", playFrom = "高清线路\$\$\$", playUrl = "第1集\$ a #b\$\$\$\$\$\$c"))
        assertEquals(
            listOf(
                listOf(EpisodeItem(0, "高清线路", 0, "第1集", "a"), EpisodeItem(0, "高清线路", 1, "第2集", "b")),
                listOf(EpisodeItem(2, "线路3", 0, "第1集", "c"))
            ),
            sources
        )
        // Resume from 30 s on, unless 90 s or less remain (an unknown duration is 0).
        val cases = listOf(59_999L to 150_000L, 60_000L to 150_000L, 29_999L to 0L, 30_000L to 0L)
        assertEquals(listOf(true, false, false, true), cases.map { (position, duration) -> shouldOfferResume(position, duration) })
    }
}
