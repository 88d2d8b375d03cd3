/*
 * Reads and writes the latest sync state, message and attempt/success times in private shared
 * preferences; before any update, read returns "idle", a default message and zero times.
 */
package com.drarovio.tv.data

import android.content.Context

object SyncStatusStore {
    private const val PREFS = "drarovio_sync_status"

    fun read(context: Context): SyncStatus {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return SyncStatus(
            prefs.getString("state", "idle") ?: "idle",
            prefs.getString("message", "尚未同步") ?: "尚未同步",
            prefs.getLong("last_success", 0L),
            prefs.getLong("last_attempt", 0L)
        )
    }

    fun update(context: Context, state: String, message: String, success: Boolean = false) {
        val now = System.currentTimeMillis()
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString("state", state)
            .putString("message", message)
            .putLong("last_attempt", now)
            .apply {
                if (success) putLong("last_success", now)
            }
            .apply()
    }
}
