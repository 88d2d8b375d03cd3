/*
 * Wraps an HTTPS JSON service for accounts, devices and sync, where one endpoint serves every
 * operation and an action query parameter selects which. Each public suspend method moves to the
 * IO dispatcher and calls the private request helper. That helper sends an optional JSON body and
 * bearer token, then returns the response's data object or throws IllegalStateException. Results
 * become UserSession, AppUser, AppDevice or UserSyncSnapshot values, and missing fields fall back
 * to opt-getter defaults. Calls other than register and login take the token a session returned.
 */
package com.drarovio.tv.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class UserApi(
    private val endpoint: String
) {
    private fun request(action: String, method: String = "GET", token: String? = null, body: JSONObject? = null): JSONObject {
        val clean = endpoint.trim().trimEnd('/')
        // This check runs before any connection is opened, so a non-HTTPS endpoint fails with
        // IllegalArgumentException and credentials are never sent.
        require(clean.startsWith("https://")) { "账号 API 必须使用 HTTPS，避免密码和令牌明文传输" }
        val url = URL("$clean${if (clean.contains('?')) "&" else "?"}action=$action")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 12_000
            readTimeout = 15_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "Drarovio-Android/1.10.0")
            // The bearer header is added only when a token is given; register and login send none.
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                // doOutput must be set here, before outputStream is first used in the try block.
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        try {
            if (body != null) {
                connection.outputStream.use { output ->
                    output.write(body.toString().toByteArray(Charsets.UTF_8))
                }
            }
            val code = connection.responseCode
            // Non-2xx replies are read from errorStream, which can be null. In that case the text
            // is empty, JSON parsing fails, and the caller gets the invalid-data error with the
            // HTTP code.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            val json = try {
                JSONObject(text)
            } catch (e: Throwable) {
                throw IllegalStateException("用户 API 返回了无效数据（HTTP $code）")
            }
            // Success needs both a 2xx status and a body field code equal to 1. An HTTP 200 with
            // code 0 still throws, using the server's message or else a fallback naming the
            // status.
            if (code !in 200..299 || json.optInt("code") != 1) {
                throw IllegalStateException(json.optString("message").ifBlank { "请求失败（HTTP $code）" })
            }
            // A missing data object becomes an empty one, so callers' opt reads return defaults
            // instead of failing.
            return json.optJSONObject("data") ?: JSONObject()
        } finally {
            // The connection is released on every path, including thrown errors.
            connection.disconnect()
        }
    }

    /**
     * Unless given, displayName is the username.
     */
    suspend fun register(username: String, password: String, displayName: String = username, deviceId: String, deviceName: String): UserSession = withContext(Dispatchers.IO) {
        auth("register", username, password, displayName, deviceId, deviceName)
    }

    suspend fun login(username: String, password: String, deviceId: String, deviceName: String): UserSession = withContext(Dispatchers.IO) {
        // Login sends the username as display_name, since auth always posts that field.
        auth("login", username, password, username, deviceId, deviceName)
    }

    private fun auth(action: String, username: String, password: String, displayName: String, deviceId: String, deviceName: String): UserSession {
        val data = request(action, "POST", body = JSONObject()
            .put("username", username)
            .put("password", password)
            .put("display_name", displayName)
            .put("device_id", deviceId)
            .put("device_name", deviceName))
        // The token is not validated here. It is an empty string if the server omits it, and
        // expiresIn is 0.
        return UserSession(
            token = data.optString("token"),
            expiresIn = data.optLong("expires_in"),
            user = parseUser(data.optJSONObject("user") ?: JSONObject())
        )
    }

    suspend fun me(token: String): AppUser = withContext(Dispatchers.IO) {
        parseUser(request("me", token = token).optJSONObject("user") ?: JSONObject())
    }

    suspend fun updateProfile(token: String, displayName: String): AppUser = withContext(Dispatchers.IO) {
        val data = request("profile_update", "POST", token, JSONObject().put("display_name", displayName))
        parseUser(data.optJSONObject("user") ?: JSONObject())
    }

    suspend fun changePassword(token: String, currentPassword: String, newPassword: String) = withContext(Dispatchers.IO) {
        request("password_change", "POST", token, JSONObject()
            .put("current_password", currentPassword)
            .put("new_password", newPassword))
        // The data object is discarded; success is signalled only by not throwing.
        Unit
    }

    suspend fun logout(token: String) = withContext(Dispatchers.IO) {
        request("logout", "POST", token, JSONObject())
        Unit
    }

    suspend fun devices(token: String): List<AppDevice> = withContext(Dispatchers.IO) {
        val rows = request("devices", token = token).optJSONArray("devices") ?: JSONArray()
        buildList {
            for (i in 0 until rows.length()) {
                // Entries that are not JSON objects are skipped, so the list can be shorter than
                // the array.
                val row = rows.optJSONObject(i) ?: continue
                add(
                    AppDevice(
                        tokenId = row.optLong("token_id"),
                        deviceId = row.optString("device_id"),
                        deviceName = row.optString("device_name"),
                        createdAt = row.optString("created_at"),
                        lastUsedAt = row.optString("last_used_at"),
                        expiresAt = row.optString("expires_at"),
                        current = row.optBoolean("is_current")
                    )
                )
            }
        }
    }

    suspend fun revokeDevice(token: String, tokenId: Long) = withContext(Dispatchers.IO) {
        request("device_revoke", "POST", token, JSONObject().put("token_id", tokenId))
        Unit
    }

    suspend fun revokeOtherDevices(token: String) = withContext(Dispatchers.IO) {
        request("devices_revoke_others", "POST", token, JSONObject())
        Unit
    }

    suspend fun pull(token: String): UserSyncSnapshot = withContext(Dispatchers.IO) {
        val data = request("sync_pull", token = token)
        // The favorites and progress arrays are passed through unparsed, and are empty when
        // absent.
        UserSyncSnapshot(
            favorites = data.optJSONArray("favorites") ?: JSONArray(),
            progress = data.optJSONArray("progress") ?: JSONArray(),
            serverTime = data.optString("server_time")
        )
    }

    suspend fun push(token: String, favorites: JSONArray, progress: JSONArray): JSONObject = withContext(Dispatchers.IO) {
        request("sync_push", "POST", token, JSONObject()
            .put("favorites", favorites)
            .put("progress", progress))
    }

    /**
     * Missing fields give 0, empty string or false, except role, which defaults to "user".
     */
    private fun parseUser(value: JSONObject): AppUser = AppUser(
        id = value.optLong("id"),
        username = value.optString("username"),
        displayName = value.optString("display_name"),
        role = value.optString("role", "user"),
        isVip = value.optBoolean("is_vip")
    )
}
