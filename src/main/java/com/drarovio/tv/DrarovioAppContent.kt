/*
 * Chooses which full screen of the TV app to show and wires each screen's callbacks to shared
 * state. Every piece of UI state arrives as a Compose state holder owned by the caller, so when a
 * callback writes to one, such as playing or selected, recomposition swaps the screen. The invoke
 * function checks four states in a fixed priority. An active play session shows the player;
 * otherwise a selected title shows its detail page; otherwise the account flag shows the account
 * screen; only when none of these holds does the main screen appear. Loading, playback, favorite
 * and search work goes to top-level helpers, which receive the relevant holders.
 */
package com.drarovio.tv

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.drarovio.tv.data.AppUser
import com.drarovio.tv.data.AppleCmsApi
import com.drarovio.tv.data.CloudSyncScheduler
import com.drarovio.tv.data.PortalBootstrap
import com.drarovio.tv.data.PortalRelease
import com.drarovio.tv.data.SecureTokenStore
import com.drarovio.tv.data.Vod
import com.drarovio.tv.data.VodCategory
import com.drarovio.tv.data.db.FavoriteEntity
import com.drarovio.tv.data.db.DrarovioDao
import com.drarovio.tv.data.db.PlaybackProgressEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements a composable function type, so an instance can be passed or called wherever a plain
 * composable lambda is expected. The instance keeps no state of its own. Plain values such as
 * favorites, history and the URLs are fixed for the instance. The MutableState and MutableIntState
 * holders are shared with the caller and written by the callbacks below.
 */
class DrarovioAppContent(
    private val dao: DrarovioDao,
    private val scope: CoroutineScope,
    private val api: AppleCmsApi,
    private val favorites: Set<Int>,
    private val userApiUrl: String,
    private val tokenStore: SecureTokenStore,
    private val context: Context,
    private val adminApiUrl: String,
    private val history: List<Vod>,
    private val continueWatching: List<ContinueWatchingItem>,
    private val playing: MutableState<PlaySession?>,
    private val autoNext: MutableState<Boolean>,
    private val portalLoading: MutableState<Boolean>,
    private val portalData: MutableState<PortalBootstrap?>,
    private val portalError: MutableState<String>,
    private val error: MutableState<String>,
    private val similarMovies: MutableState<List<Vod>>,
    private val apiUrl: MutableState<String>,
    private val selected: MutableState<Vod?>,
    private val selectedProgress: MutableState<List<PlaybackProgressEntity>>,
    private val similarLoading: MutableState<Boolean>,
    private val categories: MutableState<List<VodCategory>>,
    private val recommendations: MutableState<List<Vod>>,
    private val showAccount: MutableState<Boolean>,
    private val userToken: MutableState<String?>,
    private val appUser: MutableState<AppUser?>,
    private val tab: MutableState<String>,
    private val query: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val items: MutableState<List<Vod>>,
    private val favoriteEntities: State<List<FavoriteEntity>>,
    private val selectedCategoryId: MutableIntState,
    private val updateRelease: MutableState<PortalRelease?>,
    private val page: MutableIntState,
    private val pageCount: MutableIntState,
    private val totalCount: MutableIntState
) : @Composable () -> Unit {
    // Each branch ends in return, so only one screen is emitted per composition. The order of the
    // checks decides which screen wins when several states are set at once; for example, a
    // non-null playing hides a non-null selected.
    @Composable
    override fun invoke() {
        // Player branch. Because it is checked first, the detail, account and main screens stay
        // hidden for as long as playing holds a session.
        playing.value?.let { session ->
            val onDismiss = remember { { playing.value = null } }
            // Keyed on scope and dao, so the same lambda is reused across recompositions while
            // those two stay equal. The other values it captures, such as adminApiUrl and the
            // state holders, are not keys and do not cause it to be rebuilt.
            val onPlayNext = remember(scope, dao) {
                { next: PlaySession ->
                    startSession(
                        scope = scope,
                        adminApiUrl = adminApiUrl,
                        dao = dao,
                        portalLoading = portalLoading,
                        portalData = portalData,
                        portalError = portalError,
                        playing = playing,
                        error = error,
                        session = next,
                        forceFresh = false
                    )
                }
            }
            // Built the same way as onPlayNext and also passes forceFresh false; only the
            // parameter name differs.
            val onPlayEpisode = remember(scope, dao) {
                { episode: PlaySession ->
                    startSession(
                        scope = scope,
                        adminApiUrl = adminApiUrl,
                        dao = dao,
                        portalLoading = portalLoading,
                        portalData = portalData,
                        portalError = portalError,
                        playing = playing,
                        error = error,
                        session = episode,
                        forceFresh = false
                    )
                }
            }
            // Clears playing before opening details. The player branch is checked first, so if the
            // session were left in place the player would stay on screen and the newly chosen
            // title's detail page would not appear.
            val onVodSelected = remember(scope, dao, api) {
                { vod: Vod ->
                    playing.value = null
                    openVodDetails(
                        scope = scope,
                        selected = selected,
                        selectedProgress = selectedProgress,
                        similarMovies = similarMovies,
                        similarLoading = similarLoading,
                        dao = dao,
                        api = api,
                        categories = categories,
                        recommendations = recommendations,
                        error = error,
                        vod = vod
                    )
                }
            }
            // The similar titles the player offers are whatever similarMovies currently holds for
            // the selected title.
            PlayerScreen(
                session = session,
                dao = dao,
                autoNext = autoNext.value,
                onDismiss = onDismiss,
                onPlayNext = onPlayNext,
                onPlayEpisode = onPlayEpisode,
                similarMovies = similarMovies.value,
                imageBaseUrl = apiUrl.value,
                onVodSelected = onVodSelected
            )
            // Stops here so the player is the only screen composed in this pass.
            return
        }

        // Detail branch, reached only when nothing is playing. Favorite status is a membership
        // test of the title's id in the favorites set given to the constructor. onPlay and
        // onPlayFromStart call startSession with the same arguments except forceFresh, which is
        // false for onPlay and true for onPlayFromStart.
        selected.value?.let { vod ->
            DetailScreen(
                vod = vod,
                apiUrl = apiUrl.value,
                isFavorite = vod.id in favorites,
                progress = selectedProgress.value,
                similarMovies = similarMovies.value,
                similarLoading = similarLoading.value,
                onVodSelected = remember(scope, dao, api) {
                    { vod: Vod ->
                        openVodDetails(
                            scope = scope,
                            selected = selected,
                            selectedProgress = selectedProgress,
                            similarMovies = similarMovies,
                            similarLoading = similarLoading,
                            dao = dao,
                            api = api,
                            categories = categories,
                            recommendations = recommendations,
                            error = error,
                            vod = vod
                        )
                    }
                },
                onFavoriteToggle = remember(scope, favorites, dao) {
                    {
                        // The toggle runs as a coroutine on the shared scope rather than inside
                        // the click handler. toggleFavorite is given the selected holder, not the
                        // vod captured by this composition.
                        scope.launch {
                            toggleFavorite(favorites, dao, selected)
                        }
                    }
                },
                onDismiss = remember {
                    { selected.value = null }
                },
                onPlay = remember(scope, dao) {
                    { session: PlaySession ->
                        startSession(
                            scope = scope,
                            adminApiUrl = adminApiUrl,
                            dao = dao,
                            portalLoading = portalLoading,
                            portalData = portalData,
                            portalError = portalError,
                            playing = playing,
                            error = error,
                            session = session,
                            forceFresh = false
                        )
                    }
                },
                onPlayFromStart = remember(scope, dao) {
                    { session: PlaySession ->
                        startSession(
                            scope = scope,
                            adminApiUrl = adminApiUrl,
                            dao = dao,
                            portalLoading = portalLoading,
                            portalData = portalData,
                            portalError = portalError,
                            playing = playing,
                            error = error,
                            session = session,
                            forceFresh = true
                        )
                    }
                }
            )
            // Returning here keeps the account and main screens out of the detail view.
            return
        }

        // Reached only when neither a session nor a selected title is set. If either of those is
        // present, showAccount can still be true but has no visible effect.
        if (showAccount.value) {
            AccountScreen(
                userApiUrl = userApiUrl,
                token = userToken.value,
                user = appUser.value,
                onTokenChanged = remember(tokenStore, context) {
                    { token: String? ->
                        userToken.value = token
                        // A null, empty or whitespace-only token counts as signed out: the stored
                        // token is cleared and cloud sync is cancelled. For example, a token of
                        // three spaces takes this branch, even though userToken has already
                        // received that three-space string on the line above.
                        if (token.isNullOrBlank()) {
                            tokenStore.clear()
                            CloudSyncScheduler.cancel(context)
                        } else {
                            // Any other token is saved to the token store. If userApiUrl is not
                            // HTTPS, the token is still saved but no sync is scheduled, and this
                            // branch does not cancel a sync that was scheduled earlier.
                            tokenStore.save(token)
                            // Background cloud sync is only scheduled for HTTPS endpoints.
                            if (userApiUrl.startsWith("https://")) {
                                CloudSyncScheduler.schedule(context)
                            }
                        }
                    }
                },
                onUserChanged = remember { { user: AppUser? -> appUser.value = user } },
                onRefreshAccount = remember(context) {
                    // refreshAccount is called inside the remember block, and its return value
                    // becomes the callback. It therefore runs once and runs again only when
                    // context changes, because userApiUrl is not a key.
                    refreshAccount(context, userApiUrl)
                },
                onDismiss = remember { { showAccount.value = false } }
            )
            // Returning here keeps the main screen from being composed under the account screen.
            return
        }

        // Main screen, shown when no earlier branch returned. Favorites here come from
        // favoriteEntities, converted with toVod on every recomposition; the detail page's
        // isFavorite uses the separate favorites id set instead. hasMore compares page with
        // pageCount: on page 3 of 3 it is false, and on page 2 of 5 it is true. When the user has
        // no non-blank display name, the account label falls back to one of two fixed strings,
        // chosen by whether a non-blank token is present.
        MainScreen(
            tab = tab.value,
            apiUrl = apiUrl.value,
            adminApiUrl = adminApiUrl,
            onTabChange = remember { { text: String -> tab.value = text } },
            query = query.value,
            onQueryChange = remember { { text: String -> query.value = text } },
            onSearch = remember(scope, api) {
                {
                    search(
                        scope = scope,
                        query = query,
                        loading = loading,
                        error = error,
                        api = api,
                        items = items
                    )
                }
            },
            searchItems = items.value,
            favorites = favoriteEntities.value.map { it.toVod() },
            history = history,
            continueWatching = continueWatching,
            loading = loading.value,
            error = error.value,
            categories = categories.value,
            selectedCategoryId = selectedCategoryId.intValue,
            discoverMovies = recommendations.value,
            portalData = portalData.value,
            updateRelease = updateRelease.value,
            portalError = portalError.value,
            hasMore = page.intValue < pageCount.intValue,
            homeTotal = totalCount.intValue,
            onSelectCategory = remember(scope, api) {
                { categoryId: Int ->
                    selectedCategoryId.intValue = categoryId
                    // Changing category restarts paging at page 1 and empties the list and the
                    // total before loading, so the old category's items are not mixed with the new
                    // ones. selectedCategoryId is set above this line, so the holder already
                    // carries the new id when loadHome receives it.
                    page.intValue = 1
                    items.value = emptyList()
                    totalCount.intValue = 0
                    loadHome(
                        scope = scope,
                        loading = loading,
                        error = error,
                        selectedCategoryId = selectedCategoryId,
                        categories = categories,
                        api = api,
                        page = page,
                        items = items,
                        pageCount = pageCount,
                        totalCount = totalCount
                    )
                }
            },
            onLoadMore = remember(scope, api) {
                {
                    // Does nothing while a load is running or once the last page has been reached.
                    // For example, with page 2, pageCount 5 and no load running, page becomes 3
                    // before loadHome runs; at page 5 of 5 the call does nothing.
                    if (!loading.value && page.intValue < pageCount.intValue) {
                        page.intValue += 1
                        loadHome(
                            scope = scope,
                            loading = loading,
                            error = error,
                            selectedCategoryId = selectedCategoryId,
                            categories = categories,
                            api = api,
                            page = page,
                            items = items,
                            pageCount = pageCount,
                            totalCount = totalCount
                        )
                    }
                }
            },
            onReload = remember(scope, api) {
                {
                    // Unlike category selection, reload resets only the page here. items and
                    // totalCount keep their current values when loadHome is called.
                    page.intValue = 1
                    loadHome(
                        scope = scope,
                        loading = loading,
                        error = error,
                        selectedCategoryId = selectedCategoryId,
                        categories = categories,
                        api = api,
                        page = page,
                        items = items,
                        pageCount = pageCount,
                        totalCount = totalCount
                    )
                }
            },
            onClearHistoryAndProgress = remember(scope, dao) {
                {
                    // Clearing history and progress runs in a coroutine on the shared scope, so the
                    // click handler does not block.
                    scope.launch {
                        clearHistoryAndProgress(dao)
                    }
                }
            },
            onVodClick = remember(scope, dao, api) {
                { vod: Vod ->
                    openVodDetails(
                        scope = scope,
                        selected = selected,
                        selectedProgress = selectedProgress,
                        similarMovies = similarMovies,
                        similarLoading = similarLoading,
                        dao = dao,
                        api = api,
                        categories = categories,
                        recommendations = recommendations,
                        error = error,
                        vod = vod
                    )
                }
            },
            onAccountClick = remember { { showAccount.value = true } },
            accountLabel = appUser.value?.displayName?.takeIf { it.isNotBlank() }
                ?: if (userToken.value.isNullOrBlank()) "登录" else "账号"
        )
    }
}
