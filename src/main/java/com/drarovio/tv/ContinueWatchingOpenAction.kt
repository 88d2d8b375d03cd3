/*
 * Zero-argument callback that hands the captured item's vod to onOpen each time it runs.
 */
package com.drarovio.tv

import com.drarovio.tv.data.Vod

internal class ContinueWatchingOpenAction(private val onOpen: (Vod) -> Unit, private val item: ContinueWatchingItem) : () -> Unit {
    override fun invoke() {
        onOpen(item.vod)
    }
}
