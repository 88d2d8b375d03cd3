/*
 * Saves the trimmed profile name through UserApi and, on success, puts the returned user into
 * state and passes it to onUserChanged. Any failure, including a missing token, becomes message
 * text, and busy is cleared after either outcome.
 */
package com.drarovio.tv

import androidx.compose.runtime.MutableState

import com.drarovio.tv.data.AppUser
import com.drarovio.tv.data.UserApi

internal suspend fun saveProfile(
    apiEndpoint: String,
    token: MutableState<String?>,
    profileName: MutableState<String>,
    onUserChanged: (AppUser?) -> Unit,
    user: MutableState<AppUser?>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        val api = UserApi(apiEndpoint)
        val authToken = token.value!!
        api.updateProfile(authToken, profileName.value.trim())
    }.onSuccess { updated ->
        user.value = updated
        onUserChanged(updated)
        message.value = "账号资料已更新"
    }.onFailure {
        message.value = it.message ?: "资料修改失败"
    }
    busy.value = false
}
