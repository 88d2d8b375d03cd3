/*
 * Wraps an AppleCMS-style JSON endpoint: each public suspend call builds query parameters, runs
 * the blocking `request` on the IO dispatcher, and maps the loosely shaped JSON into
 * `VodCategory`, `VodPage` or `Vod`. `parseVod` and `parsePage` share `pictureCache`, which maps a
 * video id to its cover URL. Listings whose items lack a cover fill it from the cache, or else
 * from a `detail` call per item. The endpoint is normalized once at construction, and `request`
 * relies on that shape to choose its query separator.
 */
package com.drarovio.tv.data

import android.net.Uri
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONArray
import org.json.JSONObject

class AppleCmsApi(baseUrl: String) {
    /**
     * Throws from `require` for any base URL that is not http or https, so construction itself can
     * fail.
     */
    private val endpoint = normalizeEndpoint(baseUrl)
    /**
     * Filled by every parsed item that has a cover and read by `parsePage`, so a cover found once
     * is reused across later pages and searches.
     */
    internal val pictureCache = ConcurrentHashMap<Int, String>()

    /**
     * Blocking; the suspend callers move it onto Dispatchers.IO. Only an IOException triggers the
     * second attempt, while HTTP status, non-JSON bodies and API error codes throw
     * IllegalStateException at once without a retry.
     */
    internal fun request(params: Map<String, String>): JSONObject {
        val query = params.entries.joinToString("&") { (key, value) -> Uri.encode(key) + "=" + Uri.encode(value) }
        val separator = if ('?' in endpoint) "&" else "?"
        var lastError: IOException? = null
        repeat(2) { attempt ->
            val connection = (URL(endpoint + separator + query).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 10000
                readTimeout = 16000
                instanceFollowRedirects = true
                setRequestProperty("Accept", "application/json,text/plain,*/*")
                setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) Drarovio/1.14.2")
                setRequestProperty("Cache-Control", "no-cache")
            }
            try {
                val code = connection.responseCode
                // On a non-2xx status the error body is still read, so its first 180 characters
                // can go into the message.
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val body = stream?.bufferedReader().use { it?.readText().orEmpty() }
                if (code !in 200..299) error("AppleCMS 返回 HTTP $code${body.take(180)}")
                val text = body.trimStart(*charArrayOf())
                if (!text.startsWith("{")) {
                    val hint = if (text.startsWith("<")) "接口返回了 HTML 页面，请检查 API 地址或防盗链设置" else "接口没有返回 JSON"
                    error("$hint${text.take(100)}")
                }
                val json = runCatching { JSONObject(text) }.getOrElse { throw IllegalStateException("${it.message}") }
                // A missing "code" counts as success (default 1); only 1 and 200 pass, and
                // otherwise the message comes from "msg", then "message", then the bare number.
                val okCode = json.optInt("code", 1)
                if (okCode != 1 && okCode != 200) error(json.optString("msg").ifBlank { json.optString("message") }.ifBlank { okCode.toString() })
                return json
            } catch (t: IOException) {
                lastError = t
                if (attempt == 1) throw IOException("${t.message}", t)
            } finally {
                // Runs after every attempt, including the successful return.
                connection.disconnect()
            }
        }
        throw IOException("${lastError?.message}", lastError)
    }

    suspend fun categories(): List<VodCategory> = withContext(Dispatchers.IO) {
        val root = request(mapOf("ac" to "list"))
        val data = root.optJSONObject("data")
        // Checks "class", "type" and "categories" at the top level first, then the same keys under
        // "data"; with none of them the result is empty rather than an error.
        val array = root.optJSONArray("class") ?: root.optJSONArray("type") ?: root.optJSONArray("categories")
            ?: data?.optJSONArray("class") ?: data?.optJSONArray("type") ?: data?.optJSONArray("categories") ?: return@withContext emptyList()
        buildList {
            for (i in 0 until array.length()) {
                val o = array.optJSONObject(i) ?: continue
                val id = o.optInt("type_id", o.optInt("id", 0))
                val name = first(o, "type_name", "name", "title")
                // Entries with an id of 0 or less or with a blank name are dropped, and a missing
                // parent id becomes 0.
                if (id > 0 && name.isNotBlank()) add(VodCategory(id, name, o.optInt("type_pid", o.optInt("parent_id", 0))))
            }
        }.distinctBy { it.id }
    }

    /**
     * Page numbers below 1 become 1, and a null or non-positive typeId lists all types.
     */
    suspend fun list(page: Int = 1, typeId: Int? = null): VodPage = withContext(Dispatchers.IO) {
        parsePage(request(buildMap {
            put("ac", "list")
            put("pg", page.coerceAtLeast(1).toString())
            put("pagesize", "50")
            if (typeId != null && typeId > 0) put("t", typeId.toString())
        }))
    }

    /**
     * Ids [3, 3, 0, 5] become [3, 5], and the two pages are fetched in parallel and merged. With
     * no valid id this falls back to an unfiltered list.
     */
    suspend fun listByTypeIds(page: Int = 1, typeIds: List<Int>): VodPage = withContext(Dispatchers.IO) {
        val ids = typeIds.filter { it > 0 }.distinct()
        when {
            ids.isEmpty() -> list(page)
            ids.size == 1 -> list(page, ids.first())
            else -> {
                val responses = coroutineScope { ids.map { id -> async { list(page, id) } }.awaitAll() }
                val items = responses.flatMap { it.items }.distinctBy { it.id }
                // Uses the largest page count, so paging continues while any type still has pages;
                // total is the sum, but never less than the merged item count.
                val pageCount = responses.maxOfOrNull { it.pageCount } ?: 1
                val total = responses.sumOf { it.total }.coerceAtLeast(items.size)
                VodPage(items, page.coerceAtLeast(1), pageCount, total)
            }
        }
    }

    suspend fun recommend(page: Int = 1): VodPage = withContext(Dispatchers.IO) {
        parsePage(request(mapOf("ac" to "list", "pg" to page.coerceAtLeast(1).toString(), "pagesize" to "50", "level" to "1")))
    }

    suspend fun search(keyword: String, page: Int = 1): VodPage = withContext(Dispatchers.IO) {
        parsePage(request(mapOf("ac" to "list", "wd" to keyword.trim(), "pg" to page.coerceAtLeast(1).toString(), "pagesize" to "50")))
    }

    suspend fun detail(id: Int): Vod = withContext(Dispatchers.IO) {
        val root = request(mapOf("ac" to "detail", "ids" to id.toString()))
        // Accepts "list[0]", a "data" object that is itself the video (it has "vod_id"), or
        // "data.list[0]", in that order.
        val first = root.optJSONArray("list")?.optJSONObject(0)
            ?: root.optJSONObject("data")?.let { data ->
                if (data.has("vod_id")) data else data.optJSONArray("list")?.optJSONObject(0)
            } ?: error("没有找到影片详情")
        parseVod(first)
    }

    suspend fun testConnection(): String = withContext(Dispatchers.IO) {
        // Reports how many "list" entries came back, 0 when the key is absent.
        val root = request(mapOf("ac" to "list", "pg" to "1"))
        "连接成功 · 返回 ${root.optJSONArray("list")?.length() ?: 0}"
    }

    /**
     * Items come from "list", "data.list" or a "data" array; a response with none of them yields
     * an empty page, not an error.
     */
    internal suspend fun parsePage(root: JSONObject): VodPage {
        val arr = root.optJSONArray("list") ?: root.optJSONObject("data")?.optJSONArray("list") ?: root.optJSONArray("data") ?: JSONArray()
        val baseItems = buildList { for (i in 0 until arr.length()) { val o = arr.optJSONObject(i) ?: continue; add(parseVod(o)) } }
            .distinctBy { it.id }
        // 有限并发补齐缺失封面，并缓存结果。
        val items = coroutineScope {
            // A fresh gate per page, so at most 4 `detail` calls from one page run at once, and
            // cache hits never take a permit.
            val gate = Semaphore(4)
            baseItems.map { item ->
                if (item.pic.isNotBlank() || item.id <= 0) return@map async { item }
                async {
                    val picture = pictureCache[item.id]
                        ?: gate.withPermit { runCatching { detail(item.id).pic }.getOrDefault("") }
                    if (picture.isNotBlank()) {
                        pictureCache[item.id] = picture
                        item.copy(pic = picture)
                    } else item
                }
            }.awaitAll()
        }
        return VodPage(
            items,
            root.optInt("page", root.optInt("pg", 1)).coerceAtLeast(1),
            root.optInt("pagecount", root.optInt("page_count", 1)).coerceAtLeast(1),
            root.optInt("total", root.optInt("count", items.size)).coerceAtLeast(items.size)
        )
    }

    /**
     * Each field takes the first non-blank value among several key spellings, and a found cover is
     * cached under its id.
     */
    private fun parseVod(o: JSONObject): Vod {
        val id = o.optInt("vod_id", o.optInt("id", 0))
        val cover = normalizeImage(first(o, "vod_pic", "pic", "cover", "vod_pic_thumb", "vod_pic_slide", "image", "img", "cover_url", "poster"))
        if (id > 0 && cover.isNotBlank()) pictureCache[id] = cover
        return Vod(
            id = id,
            name = first(o, "vod_name", "name", "title"),
            pic = cover,
            year = first(o, "vod_year", "year", "vod_pubdate"),
            remarks = first(o, "vod_remarks", "remarks", "vod_continu", "vod_total"),
            typeName = first(o, "type_name", "vod_class", "category"),
            content = cleanHtml(first(o, "vod_content", "content", "description", "vod_blurb")),
            playFrom = first(o, "vod_play_from", "play_from"),
            playUrl = first(o, "vod_play_url", "play_url"),
            score = first(o, "vod_score", "score")
        )
    }

    private fun normalizeImage(raw: String): String {
        val value = raw.trim()
        if (value.isBlank()) return ""
        // Relative image paths are resolved against the endpoint, and the trimmed raw value is
        // kept when the resolver returns null.
        return ImageUrlResolver.resolve(value, endpoint) ?: value
    }

    /**
     * Skips absent keys, JSON null, blank values and the literal text "null", and returns "" when
     * no key matches.
     */
    private fun first(o: JSONObject, vararg keys: String): String = keys.firstNotNullOfOrNull { key ->
        when (val v = o.opt(key)) { null, JSONObject.NULL -> null; else -> v.toString().trim().takeIf { it.isNotBlank() && it != "null" } }
    }.orEmpty()

    /**
     * Line breaks become newlines and other tags become spaces; only spaces and tabs are
     * collapsed, so the newlines survive.
     */
    private fun cleanHtml(value: String): String = value
        .replace(Regex("(?i)<br\\s*/?>"), "\n")
        .replace(Regex("<[^>]+>"), " ")
        .replace("&nbsp;", " ")
        .replace("&amp;", "&")
        .replace(Regex("[ \\t]+"), " ")
        .trim()

    companion object {
        fun normalizeEndpoint(input: String): String {
            val raw = input.trim()
            require(raw.startsWith("https://", true) || raw.startsWith("http://", true)) { "API 地址必须以 http:// 或 https:// 开头" }
            val q = raw.indexOf('?')
            val path = if (q >= 0) raw.substring(0, q).trimEnd('/') else raw.trimEnd('/')
            val query = if (q >= 0) raw.substring(q) else ""
            return "$path/$query"
        }
    }
}
