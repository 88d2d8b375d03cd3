/*
 * Sends a password change for the token's account, refreshes the device list, and reports the
 * result through message. busy is reset afterwards either way.
 */
package com.drarovio.tv

import androidx.compose.runtime.MutableState

import com.drarovio.tv.data.AppDevice
import com.drarovio.tv.data.UserApi

internal suspend fun changePassword(
    apiEndpoint: String,
    token: MutableState<String?>,
    currentPassword: MutableState<String>,
    newPassword: MutableState<String>,
    devices: MutableState<List<AppDevice>>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        val api = UserApi(apiEndpoint)
        // A null token throws here, and runCatching turns that into the failure message instead of
        // a crash.
        val authToken = token.value!!
        api.changePassword(authToken, currentPassword.value, newPassword.value)
        // The change has already succeeded here, so a failed device-list refresh is not reported
        // as a failed change.
        runCatching { refreshDevices(apiEndpoint, token, devices) }
        Unit
    }.onSuccess {
        // The inputs are cleared only on success, so a failed attempt keeps what was typed.
        currentPassword.value = ""
        newPassword.value = ""
        message.value = "密码已修改，其他设备已退出登录"
    }.onFailure {
        message.value = it.message ?: "密码修改失败"
    }
    busy.value = false
}
