/*
 * Turns a playback address into a playable http(s) URL by querying configured JSON parsing
 * endpoints. resolve runs on the IO dispatcher and tries the primary endpoint, then the fallbacks,
 * in order. For each one it builds the request with buildRequestUrl and reads the reply through
 * extract, which walks dotted field paths and cleans the result with normalizePlayUrl. The first
 * non-blank URL is returned; if every endpoint fails, only the last failure is reported.
 */
package com.drarovio.tv.data

import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class JsonParserApi {
    /**
     * 依次尝试主接口和备用接口解析播放地址；未启用解析时直接返回原地址，
     * Drarovio 播放令牌除外。
     */
    suspend fun resolve(sourceUrl: String, config: JsonParserConfig): String =
        withContext(Dispatchers.IO) {
            // When parsing is disabled, ordinary addresses pass through unchanged, but "drarovio-"
            // tokens cannot be played without an endpoint, so they fail here.
            if (!config.enabled) {
                if (sourceUrl.startsWith("drarovio-", ignoreCase = true)) {
                    throw IllegalStateException("后台尚未启用 JSON 解析接口，无法解析 Drarovio 播放令牌")
                }
                return@withContext sourceUrl
            }
            if (!sourceUrl.startsWith("http://", ignoreCase = true) &&
                !sourceUrl.startsWith("https://", ignoreCase = true) &&
                !sourceUrl.startsWith("drarovio-", ignoreCase = true)
            ) {
                throw IllegalArgumentException("播放地址格式不正确")
            }
            // A blank primary is dropped, and distinct removes a fallback equal to the primary, so
            // one endpoint is never requested twice.
            val sourceCandidates = (listOf(config.primaryUrl).filter { it.isNotBlank() } + config.fallbackUrls)
                .distinct()
            if (sourceCandidates.isEmpty()) {
                throw IllegalStateException("后台已开启解析，但尚未配置主接口或备用接口")
            }
            var lastError: Throwable? = null
            for (endpoint in sourceCandidates) {
                var conn: HttpURLConnection? = null
                try {
                    val target = buildRequestUrl(endpoint, sourceUrl)
                    conn = (URL(target).openConnection() as HttpURLConnection).apply {
                        requestMethod = "GET"
                        // Seconds become milliseconds: a timeout of 8 gives 8000 for both connect
                        // and read.
                        connectTimeout = config.timeoutSeconds * 1000
                        readTimeout = config.timeoutSeconds * 1000
                        setRequestProperty("Accept", "application/json,text/plain,*/*")
                        setRequestProperty("User-Agent", "Drarovio-Android/1.13.0")
                    }
                    val status = conn.responseCode
                    // A missing stream yields an empty body through orEmpty; a non-2xx status then
                    // throws with the status code as its message, which is recorded as lastError.
                    val body = (if (status in 200..299) conn.inputStream else conn.errorStream)
                        ?.bufferedReader()?.use { it.readText() }
                        .orEmpty()
                    if (status !in 200..299) error("$status")
                    return@withContext extract(body, config.responseFields).ifBlank {
                        throw IllegalStateException("解析接口未返回有效播放地址")
                    }
                } catch (t: CancellationException) {
                    throw t
                } catch (t: Exception) {
                    lastError = t
                } finally {
                    // Runs after a successful return as well as after a failure, so each attempt
                    // releases its connection.
                    conn?.disconnect()
                }
            }
            // Only the error from the last endpoint tried survives as the message and cause.
            throw IllegalStateException("所有 JSON 解析接口均失败：${lastError?.message.orEmpty()}", lastError)
        }

    @Throws(UnsupportedEncodingException::class)
    internal fun buildRequestUrl(
        template: String,
        source: String
    ): String {
        if (!template.startsWith("https://", ignoreCase = true) &&
            !template.startsWith("http://", ignoreCase = true)
        ) {
            throw IllegalArgumentException("解析接口地址必须使用 http:// 或 https://")
        }
        val encoded = URLEncoder.encode(source, "UTF-8")
        // The first placeholder found wins; all its occurrences are replaced, and any other
        // placeholders are left as they are.
        for (token in listOf("{url}", "{play_url}", "{input}")) {
            if (token in template) return template.replace(token, encoded)
        }
        if (template.endsWith("url=") || template.endsWith("play_url=")) {
            return "$template$encoded"
        }
        return "$template${if ('?' in template) "&" else "?"}url=$encoded"
    }

    private fun normalizePlayUrl(value: String): String {
        val clean = value.trim().trim(*charArrayOf())
        return when {
            clean.startsWith("//") -> "https:$clean"
            clean.startsWith("http://", ignoreCase = true) ||
                clean.startsWith("https://", ignoreCase = true) -> clean
            else -> ""
        }
    }

    internal fun extract(
        body: String,
        fields: List<String>
    ): String {
        val cleanBody = body.trim().removePrefix("").trim()
        // Unparseable text gives null and is then tried as a raw URL; a bare JSON string is
        // normalized directly.
        val parsed = runCatching { JSONTokener(cleanBody).nextValue() }.getOrNull()
        if (parsed is String) return normalizePlayUrl(parsed)
        if (parsed == null) return normalizePlayUrl(cleanBody)
        for (path in fields) {
            var current: Any? = parsed
            var value = ""
            // For "data.list.0.url", object parts are looked up by key and array parts by an
            // in-range index; any other step ends at null.
            for (part in path.split('.')) {
                current = when (val node = current) {
                    is JSONObject -> node.opt(part)
                    is JSONArray -> part.toIntOrNull()?.takeIf { it in 0 until node.length() }?.let(node::opt)
                    else -> null
                }
            }
            if (current is String) {
                value = current.trim()
            } else if (current is JSONObject) {
                value = listOf("url", "play_url", "")
                    .map(current::optString)
                    .firstOrNull { it.isNotBlank() }
                    .orEmpty()
            }
            normalizePlayUrl(value).takeIf { it.isNotBlank() }?.let { return it }
        }
        // When no configured path matched, the top-level object's own url fields are the last try.
        if (parsed is JSONObject) {
            return normalizePlayUrl(
                listOf("url", "play_url", "")
                    .map(parsed::optString)
                    .firstOrNull { it.isNotBlank() }
                    .orEmpty()
            )
        }
        return ""
    }
}
