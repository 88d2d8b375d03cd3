/*
 * Key function that ignores its argument and returns null for every item.
 */
package com.drarovio.tv

object ContinueWatchingRailNullKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
