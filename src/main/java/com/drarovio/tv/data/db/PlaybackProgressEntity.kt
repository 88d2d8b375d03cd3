/*
 * One playback progress row, keyed by progressKey, with its position and duration and the names
 * and URL needed to resume. updatedAt defaults to construction time, and the DAO progress lists
 * sort by it.
 */
package com.drarovio.tv.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "playback_progress")
data class PlaybackProgressEntity(
    @PrimaryKey val progressKey: String,
    val vodId: Int,
    val vodName: String,
    val sourceIndex: Int,
    val sourceName: String,
    val episodeIndex: Int,
    val episodeName: String,
    val playUrl: String,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAt: Long = System.currentTimeMillis()
)
