package com.drarovio.tv

import androidx.compose.runtime.Composer
import com.drarovio.tv.data.db.DrarovioDao

class MainActivityKtExternalSyntheticLambda36(val session: PlaySession, val dao: DrarovioDao, val autoNext: Boolean, val onDismiss: () -> Unit, val onPlayNext: (Any?) -> Unit, val onPlayEpisode: (Any?) -> Unit, val similarMovies: List<Any>, val imageBaseUrl: String, val onVodSelected: (Any?) -> Unit, val changed: Int) : (Any?, Any?) -> Any? {

    /**
     * Only the Composer and Int vary per call. Session, dao, imageBaseUrl and the other captured
     * values are fixed at construction.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return composeLambda36(session, dao, autoNext, onDismiss, onPlayNext, onPlayEpisode, similarMovies, imageBaseUrl, onVodSelected, changed, p1 as Composer, p2 as Int)
    }
}
