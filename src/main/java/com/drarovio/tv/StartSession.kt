/*
 * Connects the UI's state holders to the data layer. startSession launches a coroutine that waits
 * for any portal load under way, loads the portal if it is still missing, resolves the episode URL
 * with the portal's parser settings, records history, optionally deletes saved progress and
 * publishes the session. loadPortal and persistProgress are the suspend steps it and the player
 * screen share.
 */
package com.drarovio.tv

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.drarovio.tv.data.JsonParserApi
import com.drarovio.tv.data.JsonParserConfig
import com.drarovio.tv.data.PortalApi
import com.drarovio.tv.data.PortalBootstrap
import com.drarovio.tv.data.db.DrarovioDao
import com.drarovio.tv.data.db.PlaybackProgressEntity
import com.drarovio.tv.data.db.PlaybackProgressPolicy
import com.drarovio.tv.data.db.WatchHistoryEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Resolves the episode's play URL with the portal's parser settings, records history and hands
 * the player a session on the resolved URL. forceFresh drops saved progress, so play starts at 0.
 */
fun startSession(
    scope: CoroutineScope,
    adminApiUrl: String,
    dao: DrarovioDao,
    portalLoading: MutableState<Boolean>,
    portalData: MutableState<PortalBootstrap?>,
    portalError: MutableState<String>,
    playing: MutableState<PlaySession?>,
    error: MutableState<String>,
    session: PlaySession,
    forceFresh: Boolean
) {
    scope.launch {
        runCatching {
            // Waits on portalLoading first, so a load already running is not started a second
            // time.
            awaitPortalLoaded(portalLoading)
            // With no data after waiting, the portal is loaded once more. If that fails too,
            // settings stay empty.
            if (portalData.value == null) loadPortal(adminApiUrl, portalLoading, portalData, portalError)
            // With no portal data, the parser config is built from an empty settings map.
            val config = JsonParserConfig.from(portalData.value?.settings.orEmpty())
            val url = JsonParserApi().resolve(session.episode.url, config)
            // History is saved only after the URL resolves, so a failed resolve records nothing.
            dao.saveHistory(WatchHistoryEntity.from(session.vod))
            if (forceFresh) {
                dao.deleteProgress(PlaybackProgressPolicy.key(session.vod.id, session.episode.sourceIndex, session.episode.episodeIndex))
            }
            // Only the URL changes; the indices stay, so the player's progress key matches the one
            // just cleared.
            session.copy(episode = session.episode.copy(url = url))
        }.onSuccess {
            // Success clears an earlier error before the player receives the session.
            error.value = ""
            playing.value = it
        }.onFailure { error.value = it.message ?: "播放失败" }
    }
}

/** Loads the portal bootstrap; a failure goes to portalError. */
suspend fun loadPortal(
    adminApiUrl: String,
    portalLoading: MutableState<Boolean>,
    portalData: MutableState<PortalBootstrap?>,
    portalError: MutableState<String>
) {
    // The flag drops after both outcomes, since runCatching catches the failure. A success does
    // not clear an earlier portalError.
    portalLoading.value = true
    runCatching { PortalApi(adminApiUrl).bootstrap() }
        .onSuccess { portalData.value = it }
        .onFailure { portalError.value = it.message ?: "后台接口加载失败" }
    portalLoading.value = false
}

/** Saves where the player is; nothing once the episode has ended (its progress was dropped). */
suspend fun persistProgress(
    player: ExoPlayer,
    dao: DrarovioDao,
    progressKey: String,
    session: PlaySession,
    playbackEndedState: MutableState<Boolean>
) {
    // Once the episode has ended, nothing is saved, so its dropped progress is not written back.
    if (playbackEndedState.value) return
    // An unknown (negative) duration is stored as 0.
    val duration = player.duration.coerceAtLeast(0L)
    val episode = session.episode
    dao.saveProgress(
        PlaybackProgressEntity(
            progressKey, session.vod.id, session.vod.name, episode.sourceIndex, episode.sourceName, episode.episodeIndex,
            episode.episodeName, episode.url, PlaybackProgressPolicy.normalizedPosition(player.currentPosition, duration), duration
        )
    )
}
