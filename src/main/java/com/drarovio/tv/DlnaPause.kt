/*
 * Pauses the remote device held in the caller's state. The busy flag covers the call, and the
 * error is cleared only when the pause returns without throwing.
 */
package com.drarovio.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal suspend fun pausePlay(
    dlnaManager: DlnaManager,
    dlnaBusyState: MutableState<Boolean>,
    dlnaDeviceState: MutableState<DlnaDevice?>,
    dlnaErrorState: MutableState<String>,
) {
    var dlnaBusy by dlnaBusyState
    val dlnaDevice by dlnaDeviceState
    var dlnaError by dlnaErrorState

    dlnaBusy = true
    try {
        // With no device set, the !! throws, and the catch records that exception's message or the
        // fallback text.
        dlnaManager.pause(dlnaDevice!!)
        dlnaError = ""
    } catch (e: Exception) {
        dlnaError = e.message ?: "暂停失败"
    } finally {
        dlnaBusy = false
    }
}
