/*
 * A category with an id and name; parentId defaults to 0 when none is given.
 */
package com.drarovio.tv.data

data class VodCategory(
    val id: Int,
    val name: String,
    val parentId: Int = 0
)
