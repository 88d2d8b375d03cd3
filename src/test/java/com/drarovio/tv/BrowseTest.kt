/*
 * Drives MainActivity against the stub servers to check browsing, paging, categories, search,
 * details with favourites, the continue-watching rail and history clearing, and portal
 * recommendations with the update offer. Each test starts from empty tables; some seed rows
 * through the dao or read the database directly.
 */
package com.drarovio.tv

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.drarovio.tv.data.db.DrarovioDatabase
import com.drarovio.tv.data.db.PlaybackProgressEntity
import com.drarovio.tv.data.db.PlaybackProgressPolicy
import com.drarovio.tv.data.db.WatchHistoryEntity
import com.drarovio.tv.data.Vod
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Jobs 2, 3, 4, 5, 7 and 10 from MainActivity against the stubs. */
@RunWith(AndroidJUnit4::class)
class BrowseTest {
    /**
     * An empty rule, because each test launches the activity through ActivityScenario.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Waits for the first home title so each test starts on a loaded home list.
     */
    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { compose.waitForText("星河远航 · 2021 · HD") }

    /**
     * Checks that paging stops at the last page and that a parent category's count includes its
     * children.
     */
    @Test fun browseLoadsMoreAndACategoryWithItsChildren() {
        freshDao()
        launch().use {
            compose.click("加载更多")
            compose.waitGone("加载更多") // page 2 of 2 is the last
            compose.click("小院春秋", substring = true) // a title of page 2, appended to page 1
            compose.waitForText("一座四合院的五十年。")
            compose.click("返回")
            compose.click("电影")
            compose.waitForText("共 38 部") // 电影 with its children 动作片 and 喜剧片
            compose.scrollTo("长夜将明") // a 动作片 title
            compose.click("刷新")
            compose.waitForText("共 38 部")
        }
    }

    /**
     * Checks that a search matches titles containing the keyword anywhere in the name.
     */
    @Test fun searchFindsTitlesByPartOfTheName() {
        freshDao()
        launch().use {
            compose.click("搜索")
            compose.onNode(hasSetTextAction()).performTextInput("星河")
            // The tab button also reads "搜索", so the second clickable match is the search button.
            compose.onAllNodes(hasText("搜索") and hasClickAction())[1].performClick()
            // A home title that does not match must disappear before the matches are checked.
            compose.waitGone("青石巷口")
            listOf("星河远航", "寻找星河", "星河往事").forEach(compose::waitForText)
        }
    }

    @Test fun detailsShowCleanTextEpisodesAndSimilarTitlesAndTheFavouriteToggles() {
        val dao = freshDao()
        launch().use {
            compose.click("雪落无声", substring = true)
            // An exact match, so the newline left after HTML cleaning must be present.
            compose.waitForText("边陲小站的冬天，\n一封迟到二十年的信。", substring = false) // HTML cleaned
            listOf("高清线路", "备用线路", "正片", "青石巷口").forEach(compose::waitForText) // 青石巷口: a similar 电影
            compose.click("收藏")
            compose.click("取消收藏")
            compose.click("收藏")
            compose.click("返回")
            compose.click("收藏")
            compose.click("雪落无声", substring = true)
            compose.click("取消收藏")
            // An exact match, so "取消收藏" no longer counts and the button must have turned back.
            compose.waitForText("收藏", substring = false)
            compose.click("返回")
            compose.waitForText("还没有收藏")
        }
        // Unfavouring is a soft delete: the row stays, flagged, so the deletion can sync.
        val flag = runBlocking(Dispatchers.IO) {
            // Reads the row directly, since favoriteExists below reports the flagged row as
            // absent.
            DrarovioDatabase.get(appContext).query("SELECT isDeleted FROM favorites WHERE vodId = ?", arrayOf(1003)).use { it.moveToFirst(); it.getInt(0) }
        }
        assertEquals(1, flag)
        assertEquals(0, runBlocking { dao.favoriteExists(1003) })
    }

    @Test fun continueWatchingOpensTheTitleAndClearingEmptiesHistoryAndTheRail() {
        val dao = freshDao()
        runBlocking {
            // Seeds one history entry and two progress rows: 45 s and 10 s, each out of 150 s.
            dao.saveHistory(WatchHistoryEntity.from(Vod(1039, "星河往事")))
            dao.saveProgress(PlaybackProgressEntity(PlaybackProgressPolicy.key(1039, 0, 1), 1039, "星河往事", 0, "高清线路", 1, "第2集", "u", 45_000, 150_000))
            dao.saveProgress(PlaybackProgressEntity(PlaybackProgressPolicy.key(1039, 0, 2), 1039, "星河往事", 0, "高清线路", 2, "第3集", "u", 10_000, 150_000))
        }
        launch().use {
            compose.waitForText("继续观看")
            compose.waitGone("第3集") // under 30 s: nothing to resume
            // The label is the name, the episode and formatTime(45_000).
            compose.click("星河往事 第2集 00:45")
            // Opening from the rail must show the saved source, episode and position on the
            // details page.
            compose.waitForText("上次看到 高清线路 第2集 00:45")
            compose.click("返回")
            compose.click("历史")
            compose.waitForText("星河往事")
            compose.click("清空历史与进度")
            compose.waitForText("还没有观看记录")
            // Clearing history also removes progress, so the rail and its heading go away.
            compose.waitGone("继续观看")
        }
    }

    /**
     * The update offer is dismissed first, so the recommendation can be reached and opened.
     */
    @Test fun aPortalRecommendationOpensItsTitleAndTheUpdateOfferCanBeDismissed() {
        freshDao()
        launch().use {
            compose.click("稍后再说")
            compose.waitGone("发现新版本")
            // The button reads name · label, since the label is passed as remarks.
            compose.click("南城旧事 · 高分剧集")
            compose.waitForText("第3集")
        }
    }
}
