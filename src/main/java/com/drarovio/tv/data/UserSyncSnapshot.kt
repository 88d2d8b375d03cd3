/*
 * Holds favorites and progress as raw JSON arrays with the server time string.
 */
package com.drarovio.tv.data

import org.json.JSONArray

data class UserSyncSnapshot(
    val favorites: JSONArray,
    val progress: JSONArray,
    val serverTime: String
)
