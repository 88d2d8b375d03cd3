/*
 * Turns a per-item key function into an index lookup by applying key to items[index].
 */
package com.drarovio.tv

class ItemKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
