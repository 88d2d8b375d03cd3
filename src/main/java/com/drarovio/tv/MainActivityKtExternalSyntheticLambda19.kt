/*
 * Captures a vod with its display values and callbacks, then forwards them with the invoke
 * arguments to composeLambda19.
 */
package com.drarovio.tv

import androidx.compose.runtime.Composer
import com.drarovio.tv.data.Vod

class MainActivityKtExternalSyntheticLambda19(val vod: Vod, val apiUrl: String, val isFavorite: Boolean, val progress: List<Any>, val similarMovies: List<Any>, val similarLoading: Boolean, val onVodSelected: (Any?) -> Unit, val onFavoriteToggle: () -> Unit, val onDismiss: () -> Unit, val onPlay: (Any?) -> Unit, val onPlayFromStart: (Any?) -> Unit, val changed: Int, val changed1: Int) : (Any?, Any?) -> Any? {

    /**
     * p1 must be a Composer and p2 a non-null Int; other values fail the cast before
     * composeLambda19 runs.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return composeLambda19(vod, apiUrl, isFavorite, progress, similarMovies, similarLoading, onVodSelected, onFavoriteToggle, onDismiss, onPlay, onPlayFromStart, changed, changed1, p1 as Composer, p2 as Int)
    }
}
