package com.drarovio.tv

import androidx.compose.runtime.Composer
import com.drarovio.tv.data.db.DrarovioDao

class MainActivityKtExternalSyntheticLambda36(val session: PlaySession, val dao: DrarovioDao, val autoPlay: Boolean, val onExit: () -> Unit, val onNext: (Any?) -> Unit, val onPrevious: (Any?) -> Unit, val sources: List<Any>, val url: String, val onError: (Any?) -> Unit, val changed: Int) : (Any?, Any?) -> Any? {

    /**
     * Only the Composer and Int vary per call. Session, dao, url and the other captured values are
     * fixed at construction.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return composeLambda36(session, dao, autoPlay, onExit, onNext, onPrevious, sources, url, onError, changed, p1 as Composer, p2 as Int)
    }
}
