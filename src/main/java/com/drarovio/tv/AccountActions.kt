package com.drarovio.tv

import android.content.Context
import androidx.compose.runtime.MutableState
import com.drarovio.tv.data.AppDevice
import com.drarovio.tv.data.CloudSyncEngine
import com.drarovio.tv.data.UserApi

/** Reloads the account's signed-in devices; failures are thrown to the caller. */
suspend fun refreshDevices(apiEndpoint: String, token: MutableState<String?>, devices: MutableState<List<AppDevice>>) {
    devices.value = UserApi(apiEndpoint).devices(token.value!!)
}

/** The account screen's sync action: a cloud sync of this device's library for the given token. */
fun refreshAccount(context: Context, userApiUrl: String): suspend (String) -> Unit = { token ->
    CloudSyncEngine.sync(context.applicationContext, userApiUrl, token)
}
