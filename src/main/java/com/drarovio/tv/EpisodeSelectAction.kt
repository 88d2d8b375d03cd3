/*
 * Hides the episode list, then, only when active is false, passes onSelectEpisode a new
 * PlaySession built from the same vod and episode list with this episode.
 */
package com.drarovio.tv

import androidx.compose.runtime.MutableState

class EpisodeSelectAction(
    private val active: Boolean,
    private val onSelectEpisode: (PlaySession) -> Unit,
    private val session: PlaySession,
    private val episode: EpisodeItem,
    private val showEpisodesState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showEpisodesState.value = false
        if (!active) onSelectEpisode(PlaySession(session.vod, episode, session.allEpisodes))
    }
}
