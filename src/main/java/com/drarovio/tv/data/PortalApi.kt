/*
 * Fetches a bootstrap payload from a configured HTTP endpoint and maps its JSON into portal
 * models. bootstrap() runs its blocking network work on Dispatchers.IO. It normalizes the
 * endpoint, appends an action=bootstrap query, sends a no-cache GET, then checks both the HTTP
 * status and an application-level code field before parsing. Nested arrays go through the
 * objects() helper, so absent arrays yield empty lists. The connection is disconnected whether
 * parsing succeeds or throws, and failures reach the caller as exceptions rather than partial
 * results.
 */
package com.drarovio.tv.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class PortalApi(
    private val endpoint: String
) {
    suspend fun bootstrap(): PortalBootstrap =
        withContext(Dispatchers.IO) {
            val base = endpoint.trim().trimEnd('/')
            require(
                base.startsWith("https://") ||
                    base.startsWith("http://")
            ) {
                "后台 API 地址必须以 http:// 或 https:// 开头"
            }
            val separator = if (base.contains('?')) {
                "&"
            } else {
                "?"
            }
            val url =
                URL("$base${separator}action=bootstrap")
            val connection =
                url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            // Both timeouts are in milliseconds: 10 s to connect and 12 s for each read.
            connection.connectTimeout = 10_000
            connection.readTimeout = 12_000
            connection.setRequestProperty(
                "Accept",
                "application/json"
            )
            // These headers ask servers and intermediaries not to answer with a cached bootstrap.
            connection.setRequestProperty(
                "Cache-Control",
                "no-cache, no-store"
            )
            connection.setRequestProperty(
                "Pragma",
                "no-cache"
            )
            connection.setRequestProperty(
                "User-Agent",
                "Drarovio-Android/1.13.0"
            )
            try {
                // Reading responseCode is what sends the request. Non-2xx bodies must come from
                // errorStream because inputStream throws for error statuses. errorStream can be
                // null, in which case the body becomes "".
                val code = connection.responseCode
                val body = (
                    if (code in 200..299) {
                        connection.inputStream
                    } else {
                        connection.errorStream
                    }
                )?.bufferedReader(Charsets.UTF_8)
                    ?.use { it.readText() }
                    .orEmpty()
                // Any non-2xx status ends here with IllegalStateException naming the code; the
                // body read above is discarded.
                if (code !in 200..299) {
                    error("后台接口 HTTP $code")
                }
                val root = JSONObject(body)
                // Success requires a code field equal to 1. A missing code defaults to 0 and also
                // fails, using the server's message or the fallback text as the exception message.
                if (root.optInt("code", 0) != 1) {
                    error(
                        root.optString(
                            "message",
                            "后台接口返回失败"
                        )
                    )
                }
                // A missing data or settings object becomes an empty object, so the steps below
                // produce empty collections instead of throwing.
                val data =
                    root.optJSONObject("data") ?: JSONObject()
                val settingsJson =
                    data.optJSONObject("settings") ?: JSONObject()
                // Every value is stored as a string via optString, so a JSON number 1 becomes "1",
                // matching how JsonParserConfig.from compares parser_enabled to "1".
                val settings = mutableMapOf<String, String>()
                val settingKeys = settingsJson.keys()
                while (settingKeys.hasNext()) {
                    val key = settingKeys.next()
                    settings[key] =
                        settingsJson.optString(key, "")
                }
                // Absent fields in each item become 0 or empty strings rather than errors.
                val banners =
                    data.optJSONArray("banners")
                        .objects().map { item ->
                            PortalBanner(
                                id =
                                    item.optLong("id"),
                                title =
                                    item.optString("title"),
                                imageUrl =
                                    item.optString("image_url"),
                                targetUrl =
                                    item.optString("target_url")
                            )
                        }
                val notices =
                    data.optJSONArray("notices")
                        .objects().map { item ->
                            PortalNotice(
                                id =
                                    item.optLong("id"),
                                title =
                                    item.optString("title"),
                                content =
                                    item.optString("content")
                            )
                        }
                val recommendations =
                    data.optJSONArray("recommendations")
                        .objects().map { item ->
                            PortalRecommendation(
                                id =
                                    item.optLong("id"),
                                vodId =
                                    item.optString("vod_id"),
                                name =
                                    item.optString("vod_name"),
                                poster =
                                    item.optString("vod_pic"),
                                label =
                                    item.optString("label")
                            )
                        }
                // Category ids are read as Int, while the other item ids above are Long.
                val categories =
                    data.optJSONArray("categories")
                        .objects().map { item ->
                            PortalCategory(
                                id =
                                    item.optInt("id"),
                                name =
                                    item.optString("name")
                            )
                        }
                // If latest_release is missing or not an object, the release is null.
                val releaseJson =
                    data.optJSONObject("latest_release")
                val release =
                    if (releaseJson == null) {
                        null
                    } else {
                        PortalRelease(
                            versionName =
                                releaseJson.optString(
                                    "version_name"
                                ),
                            versionCode =
                                releaseJson.optInt(
                                    "version_code"
                                ),
                            downloadUrl =
                                releaseJson.optString(
                                    "download_url"
                                ),
                            releaseNotes =
                                releaseJson.optString(
                                    "release_notes"
                                ),
                            forced =
                                releaseJson.optInt(
                                    "is_forced"
                                ) == 1
                        )
                    }
                PortalBootstrap(
                    settings = settings,
                    banners = banners,
                    notices = notices,
                    recommendations = recommendations,
                    categories = categories,
                    latestRelease = release
                )
            } finally {
                // Runs on every exit path, including the error() and require throws above.
                connection.disconnect()
            }
        }

    // Entries that are not JSON objects are skipped.
    private fun JSONArray?.objects():
        List<JSONObject> {
        // The receiver is nullable so calls can chain directly off optJSONArray, which returns
        // null for a missing key or a non-array value.
        if (this == null) return emptyList()
        // For example, [{...}, 5, {...}] yields two objects.
        return (0 until length()).mapNotNull { index ->
            optJSONObject(index)
        }
    }
}
