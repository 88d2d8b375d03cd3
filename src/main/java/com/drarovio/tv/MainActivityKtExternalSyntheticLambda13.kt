/*
 * Holds every argument composeLambda13 needs except the Composer and Int, which arrive at invoke
 * time. Invoke casts those two and forwards the captured fields unchanged, in constructor order,
 * with the casts appended last.
 */
package com.drarovio.tv

import androidx.compose.runtime.Composer
import com.drarovio.tv.data.PortalBootstrap
import com.drarovio.tv.data.PortalRelease

/**
 * Fields are read-only and set once, so repeated invokes pass the same tab, lists and callbacks;
 * changed, changed1 and changed2 go through as given.
 */
class MainActivityKtExternalSyntheticLambda13(val tab: String, val apiUrl: String, val adminApiUrl: String, val onTabChange: (Any?) -> Unit, val query: String, val onQueryChange: (Any?) -> Unit, val onSearch: () -> Unit, val searchItems: List<Any>, val favorites: List<Any>, val history: List<Any>, val continueWatching: List<Any>, val loading: Boolean, val error: String, val categories: List<Any>, val selectedCategoryId: Int, val discoverMovies: List<Any>, val portalData: PortalBootstrap, val updateRelease: PortalRelease, val portalError: String, val hasMore: Boolean, val homeTotal: Int, val onSelectCategory: (Any?) -> Unit, val onLoadMore: () -> Unit, val onReload: () -> Unit, val onClearHistoryAndProgress: () -> Unit, val onVodClick: (Any?) -> Unit, val onAccountClick: () -> Unit, val accountLabel: String, val changed: Int, val changed1: Int, val changed2: Int) : (Any?, Any?) -> Any? {

    /**
     * p1 must be a Composer and p2 a non-null Int; anything else fails the cast before
     * composeLambda13 runs.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return composeLambda13(tab, apiUrl, adminApiUrl, onTabChange, query, onQueryChange, onSearch, searchItems, favorites, history, continueWatching, loading, error, categories, selectedCategoryId, discoverMovies, portalData, updateRelease, portalError, hasMore, homeTotal, onSelectCategory, onLoadMore, onReload, onClearHistoryAndProgress, onVodClick, onAccountClick, accountLabel, changed, changed1, changed2, p1 as Composer, p2 as Int)
    }
}
