/*
 * Plays one episode of a session with ExoPlayer. On start it restores any saved position; while
 * playing it saves progress once a second, and it saves again when the screen leaves. It can move
 * on to the next episode of the same source, shows an episode picker, and lets the user find DLNA
 * devices and cast to them through DlnaManager and the helpers startPlay, pausePlay, stopPlay and
 * castToDlna. The per-episode state and the player itself are keyed on session, so switching
 * episodes disposes the old player, which saves its position and releases it. The casting state is
 * not keyed and survives that switch.
 */
package com.drarovio.tv

import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.drarovio.tv.data.Vod
import com.drarovio.tv.data.db.DrarovioDao
import com.drarovio.tv.data.db.PlaybackProgressPolicy
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun PlayerScreen(
    session: PlaySession,
    dao: DrarovioDao,
    autoNext: Boolean,
    onDismiss: () -> Unit,
    onPlayNext: (PlaySession) -> Unit,
    onPlayEpisode: (PlaySession) -> Unit,
    similarMovies: List<Vod>,
    imageBaseUrl: String,
    onVodSelected: (Vod) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val episode = session.episode
    // Built from the title id, source index and episode index, so every episode of every source
    // has its own saved progress.
    val progressKey = PlaybackProgressPolicy.key(session.vod.id, episode.sourceIndex, episode.episodeIndex)
    // These holders are remembered per session, so they reset for each new episode. showControls
    // and showEpisodes below are not, so they carry over.
    val isPlaying = remember(session) { mutableStateOf(false) }
    val playbackError = remember(session) { mutableStateOf("") }
    val playbackEnded = remember(session) { mutableStateOf(false) }
    val showControls = remember { mutableStateOf(true) }
    val showEpisodes = remember { mutableStateOf(false) }
    val position = remember(session) { mutableStateOf("") }
    // The DLNA manager, device list and connection are not keyed to session, so a cast connection
    // survives a change of episode.
    val dlnaManager = remember { DlnaManager() }
    val dlnaDevices = remember { mutableStateOf(emptyList<DlnaDevice>()) }
    val dlnaBusy = remember { mutableStateOf(false) }
    val dlnaError = remember { mutableStateOf("") }
    val dlnaDevice = remember { mutableStateOf<DlnaDevice?>(null) }
    val dlnaCasting = remember { mutableStateOf(false) }
    // A new player is built for every session; the DisposableEffect keyed on it releases the
    // previous one.
    val player = remember(session) { ExoPlayer.Builder(context).build() }
    // Looks for the episode whose index is one higher within the same source's list. For the last
    // episode it finds null, which hides the next button and stops auto-play.
    val next = session.allEpisodes.firstOrNull { it.episodeIndex == episode.episodeIndex + 1 }

    DisposableEffect(player) {
        // PlayerListener is handed the same state holders this screen reads, together with the dao
        // and progress key.
        val listener = PlayerListener(isPlaying, scope, playbackError, player, dao, progressKey, session, playbackEnded, showControls)
        player.addListener(listener)
        onDispose {
            // Leaving (back, another episode or title) saves where playback stopped; the position
            // is read at once, before the player is released; a player never started keeps saved progress.
            if (player.currentMediaItem != null) scope.launch(NonCancellable, CoroutineStart.UNDISPATCHED) {
                // NonCancellable lets this save finish even though leaving the composition cancels
                // scope.
                runCatching { persistProgress(player, dao, progressKey, session, playbackEnded) }
            }
            // The listener is removed before release, so nothing reaches it from a player that is
            // shutting down.
            player.removeListener(listener)
            player.release()
        }
    }
    LaunchedEffect(player) {
        // The saved progress is read before the media item is set, so the seek below happens
        // before prepare.
        val saved = dao.getProgress(progressKey)
        player.setMediaItem(MediaItem.fromUri(episode.url))
        // The saved position is resumed only when shouldOfferResume accepts it with its duration;
        // otherwise playback starts from 0.
        if (saved != null && PlaybackProgressPolicy.shouldOfferResume(saved.positionMs, saved.durationMs)) player.seekTo(saved.positionMs)
        player.prepare()
        player.playWhenReady = true
        // Runs until the effect is cancelled, which happens when the player changes or the screen
        // leaves. It refreshes the position text each second and saves progress only while the
        // player is actually playing.
        while (true) {
            // ExoPlayer reports a negative duration until it is known, so the total shows as 00:00
            // until then.
            position.value = formatTime(player.currentPosition) + " / " + formatTime(player.duration.coerceAtLeast(0L))
            if (player.isPlaying) runCatching { persistProgress(player, dao, progressKey, session, playbackEnded) }
            delay(1000)
        }
    }
    LaunchedEffect(playbackEnded.value) {
        // Fires when playbackEnded turns true, and only when auto-play is on and there is a next
        // episode.
        if (playbackEnded.value && autoNext && next != null) onPlayNext(PlaySession(session.vod, next, session.allEpisodes))
    }
    // Back goes through onDismiss; the dispose above then saves progress and releases the player.
    BackHandler(onBack = onDismiss)

    Column(Modifier.padding(24.dp).verticalScroll(rememberScrollState()), verticalArrangement = GAP) {
        AndroidView(
            factory = { SurfaceView(it) },
            update = { player.setVideoSurfaceView(it) },
            modifier = Modifier.fillMaxWidth().height(240.dp).clickable { showControls.value = !showControls.value }
        )
        Text("${session.vod.name} · ${episode.sourceName} ${episode.episodeName}", style = MaterialTheme.typography.titleLarge)
        // An ended episode reads as ended even if isPlaying has not been cleared.
        Text(
            (if (playbackEnded.value) "已播完" else if (isPlaying.value) "播放中" else "已暂停") + " " + position.value +
                if (autoNext) " · 自动连播" else ""
        )
        if (playbackError.value.isNotBlank()) Text(playbackError.value, color = MaterialTheme.colorScheme.error)
        if (showControls.value) {
            Row(horizontalArrangement = GAP) {
                OutlinedButton(onClick = onDismiss) { Text("返回") }
                // The action checks the player itself, while the label follows the isPlaying
                // state.
                Button(onClick = { if (player.isPlaying) player.pause() else player.play() }) { Text(if (isPlaying.value) "暂停" else "播放") }
                // The manual next button works whether or not auto-play is on.
                if (next != null) Button(onClick = { onPlayNext(PlaySession(session.vod, next, session.allEpisodes)) }) { Text("下一集") }
                OutlinedButton(onClick = { showEpisodes.value = !showEpisodes.value }) { Text("选集") }
                OutlinedButton(onClick = {
                    scope.launch {
                        // While busy, the "connecting" line shows. An earlier error is cleared
                        // before a new search.
                        dlnaBusy.value = true
                        dlnaError.value = ""
                        // A failed search leaves the device list empty and shows the exception's
                        // message, or a fallback text.
                        dlnaDevices.value = runCatching { dlnaManager.discover() }
                            .onFailure { dlnaError.value = it.message ?: "搜索电视失败" }.getOrDefault(emptyList())
                        // An empty result with no error gets its own "no TV found" message.
                        if (dlnaDevices.value.isEmpty() && dlnaError.value.isBlank()) dlnaError.value = "没有找到可投屏的电视"
                        dlnaBusy.value = false
                    }
                }) { Text("投屏") }
            }
        }
        if (showEpisodes.value) {
            LazyRow(horizontalArrangement = GAP) {
                items(session.allEpisodes.size) { index ->
                    val item = session.allEpisodes[index]
                    // An episode is marked active by its index alone, which is enough because
                    // allEpisodes holds the episodes of one source.
                    val active = item.episodeIndex == episode.episodeIndex
                    val action = EpisodeSelectAction(active, onPlayEpisode, session, item, showEpisodes)
                    if (active) Button(onClick = action) { Text(item.episodeName) } else OutlinedButton(onClick = action) { Text(item.episodeName) }
                }
            }
        }
        if (dlnaBusy.value) Text("正在连接电视…")
        if (dlnaError.value.isNotBlank()) Text(dlnaError.value, color = MaterialTheme.colorScheme.error)
        // Copied to a local value so the null check below smart-casts.
        val castDevice = dlnaDevice.value
        // Once a device is connected, its controls replace the list of discovered devices.
        if (castDevice != null) {
            Text((if (dlnaCasting.value) "正在投屏到 " else "已连接 ") + castDevice.name)
            Row(horizontalArrangement = GAP) {
                Button(onClick = { scope.launch { startPlay(dlnaManager, dlnaBusy, dlnaDevice, dlnaError) } }) { Text("电视播放") }
                Button(onClick = { scope.launch { pausePlay(dlnaManager, dlnaBusy, dlnaDevice, dlnaError) } }) { Text("电视暂停") }
                OutlinedButton(onClick = {
                    scope.launch { stopPlay(dlnaManager, player, dlnaBusy, dlnaDevice, dlnaCasting, dlnaError) }
                }) { Text("停止投屏") }
            }
        } else {
            // Each discovered device gets a cast button; castToDlna receives the session and
            // imageBaseUrl along with the state holders it may set.
            dlnaDevices.value.forEach { device ->
                OutlinedButton(onClick = {
                    scope.launch { castToDlna(session, imageBaseUrl, dlnaManager, device, player, dlnaBusy, dlnaError, dlnaDevice, dlnaCasting) }
                }) { Text("投屏到 ${device.name}") }
            }
        }
        // The similar-titles row reuses VodRow, and a pick goes to onVodSelected.
        if (similarMovies.isNotEmpty()) {
            Text("相关推荐")
            VodRow(similarMovies, onVodSelected)
        }
    }
}
