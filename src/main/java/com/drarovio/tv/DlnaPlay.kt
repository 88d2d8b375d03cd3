/*
 * Resumes playback on the remote device held in the caller's state. The busy flag covers the call,
 * and the error is cleared only after a successful play.
 */
package com.drarovio.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal suspend fun startPlay(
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
        // A null device makes the !! throw, which the catch below records as the error.
        dlnaManager.play(dlnaDevice!!)
        dlnaError = ""
    } catch (e: Exception) {
        dlnaError = e.message ?: "播放失败"
    } finally {
        dlnaBusy = false
    }
}
