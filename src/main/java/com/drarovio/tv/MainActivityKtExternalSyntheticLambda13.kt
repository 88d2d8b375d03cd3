package com.drarovio.tv

import androidx.compose.runtime.Composer
import com.drarovio.tv.data.PortalBootstrap
import com.drarovio.tv.data.PortalRelease

/**
 * Holds every argument for composeLambda13 so it can run later with only a Composer and an Int.
 * Each captured value, including changed, changed1 and changed2, is passed through unchanged.
 */
class MainActivityKtExternalSyntheticLambda13(val title: String, val subtitle: String, val description: String, val onSelect: (Any?) -> Unit, val selected: String, val onChange: (Any?) -> Unit, val onClose: () -> Unit, val genres: List<Any>, val items: List<Any>, val rows: List<Any>, val filters: List<Any>, val loading: Boolean, val query: String, val results: List<Any>, val page: Int, val history: List<Any>, val bootstrap: PortalBootstrap, val release: PortalRelease, val version: String, val enabled: Boolean, val count: Int, val onAction: (Any?) -> Unit, val onRetry: () -> Unit, val onBack: () -> Unit, val onRefresh: () -> Unit, val onOpen: (Any?) -> Unit, val onDismiss: () -> Unit, val token: String, val changed: Int, val changed1: Int, val changed2: Int) : (Any?, Any?) -> Any? {

    /**
     * p1 must be a Composer and p2 a non-null Int, or the casts throw.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return composeLambda13(title, subtitle, description, onSelect, selected, onChange, onClose, genres, items, rows, filters, loading, query, results, page, history, bootstrap, release, version, enabled, count, onAction, onRetry, onBack, onRefresh, onOpen, onDismiss, token, changed, changed1, changed2, p1 as Composer, p2 as Int)
    }
}
