/*
 * Composes the main, detail and player screens by calling MainActivityKtExternalSyntheticLambda13,
 * 19 and 36 with prepared arguments and showing each in turn in one content slot. Each value is
 * held as an (Any?, Any?) -> Any? and called with the current composer and 0. key makes each newly
 * held value compose as a new group, so no remembered state carries over between screens.
 */
package com.drarovio.tv

import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.drarovio.tv.data.PortalBootstrap
import com.drarovio.tv.data.PortalRelease
import com.drarovio.tv.data.Vod
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 12: the synthetic lambdas compose their screens with the captured arguments. */
@RunWith(AndroidJUnit4::class)
class SyntheticLambdaTest {
    /**
     * This rule hosts its own activity, so setContent places the screens without launching
     * MainActivity.
     */
    @get:Rule val compose = createComposeRule()

    @Test fun lambdas13And19And36ComposeTheMainDetailAndPlayerScreens() {
        val vod = Vod(1001, "星河远航", content = "货运飞船迷航", playFrom = "高清线路", playUrl = "正片\$drarovio-1001-0-1")
        // The forced release goes both into the bootstrap and into its own argument.
        val forced = PortalRelease("9.0.0", 90, "", "必须升级才能继续", forced = true)
        val portal = PortalBootstrap(emptyMap(), emptyList(), emptyList(), emptyList(), emptyList(), forced)
        val main = MainActivityKtExternalSyntheticLambda13(
            "首页", CMS_API_URL, ADMIN_API_URL, {}, "", {}, {}, listOf(vod), emptyList(), emptyList(), emptyList(), false, "",
            emptyList(), 0, emptyList(), portal, forced, "后台接口 HTTP 404", false, 1, {}, {}, {}, {}, {}, {}, "登录", 0, 0, 0
        )
        val detail = MainActivityKtExternalSyntheticLambda19(vod, CMS_API_URL, true, emptyList(), emptyList(), false, {}, {}, {}, {}, {}, 0, 0)
        val episodes = parseEpisodes(vod).first()
        // The session plays the first episode of the single source parsed from the vod's playFrom
        // and playUrl.
        val player = MainActivityKtExternalSyntheticLambda36(
            PlaySession(vod, episodes.first(), episodes), freshDao(), true, {}, {}, {}, emptyList(), CMS_API_URL, {}, 0
        )
        val screen = mutableStateOf<(Any?, Any?) -> Any?>(main)
        compose.setContent { key(screen.value) { screen.value(currentComposer, 0) } }
        // A failed bootstrap shows its error beside the titles; a forced release can't be put off.
        listOf("后台：后台接口 HTTP 404", "星河远航", "发现新版本 9.0.0（必须更新）", "登录").forEach(compose::waitForText)
        compose.waitGone("稍后再说")
        screen.value = detail
        // The content and the episode name come from the vod built above.
        listOf("取消收藏", "货运飞船迷航", "正片").forEach(compose::waitForText)
        screen.value = player
        // The player title joins the vod name, the source name and the episode name.
        compose.waitForText("星河远航 · 高清线路 正片")
    }
}
