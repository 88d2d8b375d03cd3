/*
 * Mirrors ExoPlayer events into Compose state for the playing flag, error text, ended flag and
 * control visibility. On an error it saves progress under progressKey in a coroutine, while on
 * reaching the end it deletes that saved progress instead.
 */
package com.drarovio.tv

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.drarovio.tv.data.db.DrarovioDao
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PlayerListener(
    private val isPlayingState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val playbackErrorState: MutableState<String>,
    private val player: ExoPlayer,
    private val dao: DrarovioDao,
    private val progressKey: String,
    private val session: PlaySession,
    private val playbackEndedState: MutableState<Boolean>,
    private val showControlsState: MutableState<Boolean>
) : Player.Listener {
    override fun onIsPlayingChanged(playing: Boolean) {
        isPlayingState.value = playing
    }

    override fun onPlayerError(error: PlaybackException) {
        // Both network failures share one message, a malformed container gets its own, and any
        // other code falls back to its error code name.
        playbackErrorState.value = when (error.errorCode) {
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "网络连接失败，请检查网络后重试"
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED -> "播放地址格式异常或视频流已损坏"
            else -> "播放失败：${error.errorCodeName}"
        }
        // runCatching drops any failure while saving, so it cannot escape the launched coroutine.
        scope.launch {
            runCatching { persistProgress(player, dao, progressKey, session, playbackEndedState) }
        }
        showControlsState.value = true
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Error text is cleared whenever the player becomes ready again.
        if (playbackState == Player.STATE_READY) {
            playbackErrorState.value = ""
        }
        if (playbackState == Player.STATE_ENDED) {
            playbackEndedState.value = true
            // Controls are shown only after the delete attempt finishes, whether or not it failed,
            // since runCatching absorbs its exception.
            scope.launch {
                runCatching { dao.deleteProgress(progressKey) }
                showControlsState.value = true
            }
        }
    }
}
