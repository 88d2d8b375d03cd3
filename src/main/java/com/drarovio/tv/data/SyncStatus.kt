package com.drarovio.tv.data

/** The last cloud sync's state ("idle", "running", "success", "error", "auth_required") and times. */
data class SyncStatus(
    val state: String,
    val message: String,
    val lastSuccess: Long,
    val lastAttempt: Long
)
