/*
 * Runs one cast attempt through four Compose states owned by the caller. The busy flag covers the
 * whole call, and the error is cleared at the start. The device and casting flags change only
 * after both remote calls succeed.
 */
package com.drarovio.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.media3.exoplayer.ExoPlayer

import com.drarovio.tv.data.ImageUrlResolver

/** Sends the current episode to the given device, starts it there and pauses local playback. */
internal suspend fun castToDlna(
    session: PlaySession,
    imageBaseUrl: String,
    dlnaManager: DlnaManager,
    device: DlnaDevice,
    player: ExoPlayer,
    dlnaBusyState: MutableState<Boolean>,
    dlnaErrorState: MutableState<String>,
    dlnaDeviceState: MutableState<DlnaDevice?>,
    dlnaCastingState: MutableState<Boolean>,
) {
    var dlnaBusy by dlnaBusyState
    var dlnaError by dlnaErrorState
    var dlnaDevice by dlnaDeviceState
    var dlnaCasting by dlnaCastingState

    dlnaBusy = true
    dlnaError = ""
    try {
        val coverUrl = ImageUrlResolver.resolve(session.vod.pic, imageBaseUrl)
        val title = "${session.vod.name} - ${session.episode.episodeName}"
        // The URI is set before play so the device has the episode loaded when told to start. If
        // either call throws, the device, casting flag and local player are left untouched.
        dlnaManager.setUri(device, session.episode.url, title, coverUrl)
        dlnaManager.play(device)
        dlnaDevice = device
        dlnaCasting = true
        player.pause()
    } catch (e: Exception) {
        dlnaError = e.message ?: "连接电视失败"
    } finally {
        // Runs even on failure, so the UI is never left stuck in a busy state.
        dlnaBusy = false
    }
}
