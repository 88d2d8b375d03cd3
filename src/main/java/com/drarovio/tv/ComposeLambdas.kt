package com.drarovio.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.drarovio.tv.data.PortalBootstrap
import com.drarovio.tv.data.PortalRelease
import com.drarovio.tv.data.Vod
import com.drarovio.tv.data.VodCategory
import com.drarovio.tv.data.db.DrarovioDao
import com.drarovio.tv.data.db.PlaybackProgressEntity

// The bodies of the synthetic lambda classes: each composes its screen with the captured
// arguments on the Composer it is handed. The changed flags stay with the caller.

@Suppress("UNCHECKED_CAST")
private fun compose(composer: Composer, changed: Int, content: @Composable () -> Unit) {
    (content as (Composer, Int) -> Unit)(composer, changed or 1)
}

@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
fun composeLambda13(
    tab: String, apiUrl: String, adminApiUrl: String, onTabChange: (Any?) -> Unit, query: String, onQueryChange: (Any?) -> Unit,
    onSearch: () -> Unit, searchItems: List<Any>, favorites: List<Any>, history: List<Any>, continueWatching: List<Any>,
    loading: Boolean, error: String, categories: List<Any>, selectedCategoryId: Int, discoverMovies: List<Any>,
    portalData: PortalBootstrap, updateRelease: PortalRelease, portalError: String, hasMore: Boolean, homeTotal: Int,
    onSelectCategory: (Any?) -> Unit, onLoadMore: () -> Unit, onReload: () -> Unit, onClearHistoryAndProgress: () -> Unit,
    onVodClick: (Any?) -> Unit, onAccountClick: () -> Unit, accountLabel: String,
    changed: Int, changed1: Int, changed2: Int, composer: Composer, flags: Int
) = compose(composer, flags) {
    MainScreen(
        tab, apiUrl, adminApiUrl, onTabChange, query, onQueryChange, onSearch, searchItems as List<Vod>, favorites as List<Vod>,
        history as List<Vod>, continueWatching as List<ContinueWatchingItem>, loading, error, categories as List<VodCategory>,
        selectedCategoryId, discoverMovies as List<Vod>, portalData, updateRelease, portalError, hasMore, homeTotal,
        onSelectCategory, onLoadMore, onReload, onClearHistoryAndProgress, onVodClick, onAccountClick, accountLabel
    )
}

@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
fun composeLambda19(
    vod: Vod, apiUrl: String, isFavorite: Boolean, progress: List<Any>, similarMovies: List<Any>, similarLoading: Boolean,
    onVodSelected: (Any?) -> Unit, onFavoriteToggle: () -> Unit, onDismiss: () -> Unit, onPlay: (Any?) -> Unit,
    onPlayFromStart: (Any?) -> Unit, changed: Int, changed1: Int, composer: Composer, flags: Int
) = compose(composer, flags) {
    DetailScreen(
        vod, apiUrl, isFavorite, progress as List<PlaybackProgressEntity>, similarMovies as List<Vod>, similarLoading,
        onVodSelected, onFavoriteToggle, onDismiss, onPlay, onPlayFromStart
    )
}

@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
fun composeLambda36(
    session: PlaySession, dao: DrarovioDao, autoNext: Boolean, onDismiss: () -> Unit, onPlayNext: (Any?) -> Unit,
    onPlayEpisode: (Any?) -> Unit, similarMovies: List<Any>, imageBaseUrl: String, onVodSelected: (Any?) -> Unit,
    changed: Int, composer: Composer, flags: Int
) = compose(composer, flags) {
    PlayerScreen(session, dao, autoNext, onDismiss, onPlayNext, onPlayEpisode, similarMovies as List<Vod>, imageBaseUrl, onVodSelected)
}
