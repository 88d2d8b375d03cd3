/*
 * Registers or logs in a user at the given endpoint with this device's id and name, then copies
 * the returned session token and user into the Compose state and passes them to the callbacks. A
 * thrown error becomes the message text instead.
 */
package com.drarovio.tv

import android.content.Context

import androidx.compose.runtime.MutableState

import com.drarovio.tv.data.AndroidDeviceInfo
import com.drarovio.tv.data.AppUser
import com.drarovio.tv.data.SyncStatusStore
import com.drarovio.tv.data.UserApi

suspend fun accountLogin(
    apiEndpoint: String,
    context: Context,
    registerMode: MutableState<Boolean>,
    username: MutableState<String>,
    password: MutableState<String>,
    displayName: MutableState<String>,
    onTokenChanged: (String) -> Unit,
    onUserChanged: (AppUser) -> Unit,
    token: MutableState<String?>,
    user: MutableState<AppUser?>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // Any exception from the API call or the device lookup lands in onFailure rather than escaping
    // to the caller.
    runCatching {
        val api = UserApi(apiEndpoint)
        val deviceId = AndroidDeviceInfo.id(context)
        val deviceName = AndroidDeviceInfo.name()
        if (registerMode.value) {
            // A blank display name falls back to the trimmed username.
            api.register(
                username.value.trim(),
                password.value,
                displayName.value.ifBlank { username.value.trim() },
                deviceId,
                deviceName,
            )
        } else {
            // Only the username is trimmed; the password is sent exactly as typed.
            api.login(username.value.trim(), password.value, deviceId, deviceName)
        }
    }.onSuccess { session ->
        token.value = session.token
        user.value = session.user
        SyncStatusStore.update(context, "idle", "已登录，等待首次云同步")
        onTokenChanged(session.token)
        onUserChanged(session.user)
        // The password is cleared only after a session arrives, so a failed attempt leaves it
        // filled in for a retry.
        password.value = ""
        message.value = "登录成功，欢迎回来"
    }.onFailure { error ->
        message.value = error.message ?: "操作失败"
    }
    // Runs after either branch, so busy is reset whether the request succeeded or failed.
    busy.value = false
}
