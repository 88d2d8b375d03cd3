/*
 * A video item identified by id and name; every other field defaults to an empty string.
 */
package com.drarovio.tv.data

data class Vod(
    val id: Int,
    val name: String,
    val pic: String = "",
    val year: String = "",
    val remarks: String = "",
    val typeName: String = "",
    val content: String = "",
    val playFrom: String = "",
    val playUrl: String = "",
    val score: String = ""
)
