/*
 * Binds one Vod to a callback, so calling it with no arguments runs onOpen(vod).
 */
package com.drarovio.tv

import com.drarovio.tv.data.Vod

class OpenVodAction(private val onOpen: (Vod) -> Unit, private val vod: Vod) :
    () -> Unit {
    override fun invoke() = onOpen(vod)
}
