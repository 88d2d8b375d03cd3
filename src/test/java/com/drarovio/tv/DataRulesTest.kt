/*
 * Checks the rules of the data layer through its public calls. It covers endpoint normalising and
 * the CMS list, recommend and detail calls, play-token resolution by the JSON parser, same-type
 * ordering of titles, image URL resolution, and the error messages of the portal and user APIs.
 * Suspend calls run inside runBlocking, and failure turns a thrown exception into its message so
 * the exact text a user would see can be compared.
 */
package com.drarovio.tv

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.drarovio.tv.data.AppleCmsApi
import com.drarovio.tv.data.ImageUrlResolver
import com.drarovio.tv.data.JsonParserApi
import com.drarovio.tv.data.JsonParserConfig
import com.drarovio.tv.data.PortalApi
import com.drarovio.tv.data.UserApi
import com.drarovio.tv.data.Vod
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

/** The rules the jobs rest on, against the stubs. */
@RunWith(AndroidJUnit4::class)
class DataRulesTest {
    /**
     * Runs the block and returns the message of whatever it threw, or null when it finishes
     * normally.
     */
    private fun failure(block: suspend () -> Unit) = runBlocking { runCatching { block() }.exceptionOrNull()?.message }

    @Test fun appleCmsApiSpeaksTheProvideProtocol() = runBlocking {
        // Surrounding spaces are trimmed and the doubled trailing slash becomes one.
        assertEquals("https://h/api.php/provide/vod/", AppleCmsApi.normalizeEndpoint(" https://h/api.php/provide/vod// "))
        // The constructor itself throws when the endpoint lacks an http or https scheme.
        assertEquals("API 地址必须以 http:// 或 https:// 开头", failure { AppleCmsApi("sync.example/api.php") })
        val api = AppleCmsApi(CMS_API_URL)
        assertEquals("连接成功 · 返回 20", api.testConnection())
        // The repeated type id 3 counts once.
        assertEquals(30, api.listByTypeIds(1, listOf(3, 4, 3)).total) // two types, merged
        assertEquals(9, api.recommend().items.size)
        val detail = api.detail(1003)
        assertEquals("边陲小站的冬天，\n一封迟到二十年的信。", detail.content)
        // A relative picture path in the detail comes back as a full URL on the site root.
        assertEquals("https://sync.example/upload/vod/1003.jpg", detail.pic)
        // parseEpisodes gives one list per source, and each list opens with that source's first
        // episode.
        val sources = parseEpisodes(detail)
        assertEquals(listOf("高清线路", "备用线路"), sources.map { it.first().sourceName })
        assertEquals(EpisodeItem(1, "备用线路", 0, "正片", "drarovio-1003-1-1"), sources[1][0])
        assertEquals("没有找到影片详情", failure { api.detail(9999) })
    }

    @Test fun theJsonParserResolvesPlayTokensAndReportsFailures() = runBlocking {
        val parser = JsonParserApi()
        val on = JsonParserConfig.from(mapOf("parser_enabled" to "1", "parser_api_url" to "https://sync.example/parser.php?url="))
        assertEquals("https://sync.example/media/1039-1-3.wav", parser.resolve("drarovio-1039-1-3", on))
        // A token whose parse request answers 404 fails with the status in the message.
        assertEquals("所有 JSON 解析接口均失败：404", failure { parser.resolve("drarovio-9999-0-1", on) })
        val off = JsonParserConfig.from(emptyMap())
        assertEquals("https://a/b.m3u8", parser.resolve("https://a/b.m3u8", off))
        assertEquals("后台尚未启用 JSON 解析接口，无法解析 Drarovio 播放令牌", failure { parser.resolve("drarovio-1-0-1", off) })
        // extract reads the URL from the response fields of the default config and gives a
        // scheme-relative URL an https scheme.
        assertEquals("https://cdn/x.m3u8", parser.extract("""{"code":1,"data":{"url":"//cdn/x.m3u8"}}""", off.responseFields))
    }

    @Test fun similarTitlesOfTheSameTypeComeFirst() {
        val action = Vod(1, "a", typeName = "动作片")
        val drama = Vod(2, "b", typeName = "剧集")
        val action2 = Vod(3, "c", typeName = "动作片")
        // The comparator favours titles that share the reference title's typeName. sortedWith is
        // stable, so action stays ahead of action2 and drama keeps its place after them.
        assertEquals(listOf(action, action2, drama), listOf(drama, action, action2).sortedWith(SameTypeFirst(Vod(9, "d", typeName = "动作片"))))
    }

    @Test fun imageUrlsResolveAgainstTheSiteRoot() {
        assertEquals("https://h/upload/a.jpg", ImageUrlResolver.resolve("upload/a.jpg", "https://h/api.php/provide/vod/"))
        // A leading slash resolves against the host, dropping the base path.
        assertEquals("https://h/upload/a.jpg", ImageUrlResolver.resolve("/upload/a.jpg", "https://h/site/api.php"))
        // The path before index.php is kept, and the space is percent-encoded.
        assertEquals("https://h/site/b%20c.jpg", ImageUrlResolver.resolve("b c.jpg", "https://h/site/index.php/api.php/provide/vod"))
        // A scheme-relative URL gets https even when the base is not http.
        assertEquals("https://cdn/x.jpg", ImageUrlResolver.resolve("//cdn/x.jpg", "ftp://h"))
        assertNull(ImageUrlResolver.resolve("null", "https://h/"))
        // A relative path against a non-http base gives null.
        assertNull(ImageUrlResolver.resolve("a.jpg", "ftp://h/"))
    }

    @Test fun portalAndUserApisReportTheirFailures() {
        assertEquals("后台接口 HTTP 404", failure { PortalApi("https://sync.example/missing.php").bootstrap() })
        // A plain http account URL is refused with this message.
        assertEquals("账号 API 必须使用 HTTPS，避免密码和令牌明文传输", failure { UserApi("http://sync.example/user-api.php").me("t") })
        assertEquals("登录已失效，请重新登录", failure { UserApi(USER_API_URL).me("no-such-token") })
    }
}
