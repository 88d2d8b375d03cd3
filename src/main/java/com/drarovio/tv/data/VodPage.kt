/*
 * One page of items; page and pageCount default to 1, and total defaults to items.size.
 */
package com.drarovio.tv.data

data class VodPage(
    val items: List<Vod>,
    val page: Int = 1,
    val pageCount: Int = 1,
    val total: Int = items.size
)
