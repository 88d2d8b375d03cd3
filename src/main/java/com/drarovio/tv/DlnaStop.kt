/*
 * Ends a cast through the caller's Compose states. On success the device is cleared, the casting
 * flag dropped and the local ExoPlayer resumed. Unlike the play and pause helpers, it leaves any
 * earlier error text in place.
 */
package com.drarovio.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.media3.exoplayer.ExoPlayer

/** Stops casting on the TV and resumes local playback. */
internal suspend fun stopPlay(
    dlnaManager: DlnaManager,
    player: ExoPlayer,
    dlnaBusyState: MutableState<Boolean>,
    dlnaDeviceState: MutableState<DlnaDevice?>,
    dlnaCastingState: MutableState<Boolean>,
    dlnaErrorState: MutableState<String>,
) {
    var dlnaBusy by dlnaBusyState
    var dlnaDevice by dlnaDeviceState
    var dlnaCasting by dlnaCastingState
    var dlnaError by dlnaErrorState

    dlnaBusy = true
    try {
        // If stop throws, the device and casting flag stay set and local playback is not resumed,
        // so a retry can target the same device.
        dlnaManager.stop(dlnaDevice!!)
        dlnaDevice = null
        dlnaCasting = false
        player.play()
    } catch (e: Exception) {
        dlnaError = e.message ?: "停止失败"
    } finally {
        dlnaBusy = false
    }
}
