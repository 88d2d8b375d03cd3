/*
 * Progress-key format and the position rules for resuming and for clamping positions.
 */
package com.drarovio.tv.data.db

object PlaybackProgressPolicy {
    const val MIN_RESUME_POSITION_MS = 30_000L
    const val FINISHED_REMAINING_MS = 90_000L

    /**
     * For example, key(12, 0, 3) gives "12:0:3". The separators keep (1, 23, 4) and (12, 3, 4)
     * apart.
     */
    fun key(vodId: Int, sourceIndex: Int, episodeIndex: Int): String =
        "$vodId:$sourceIndex:$episodeIndex"

    fun shouldOfferResume(positionMs: Long, durationMs: Long): Boolean {
        if (positionMs < MIN_RESUME_POSITION_MS) return false
        // An unknown duration (0 or less) still offers resume. Position 60000 with duration 120000
        // leaves 60000, which is not over 90000, so the result is false.
        return durationMs <= 0L || durationMs - positionMs > FINISHED_REMAINING_MS
    }

    fun normalizedPosition(positionMs: Long, durationMs: Long): Long {
        val safePosition = positionMs.coerceAtLeast(0L)
        // For example, -5 becomes 0, and 130000 with duration 120000 becomes 120000.
        return if (durationMs > 0L) safePosition.coerceAtMost(durationMs) else safePosition
    }
}
