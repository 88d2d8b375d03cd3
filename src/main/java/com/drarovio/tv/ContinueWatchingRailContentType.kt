/*
 * Maps a list index to contentType applied to that element of items.
 */
package com.drarovio.tv

class ContinueWatchingRailContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    /**
     * An index outside items throws before contentType is called.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
