/*
 * Stores a Vod as a Room row in the watch_history table, keyed by vodId so each video has at most
 * one row; from builds a row and toVod rebuilds the Vod.
 */
package com.drarovio.tv.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.drarovio.tv.data.Vod

/**
 * The lastPlayedAt field is stored in a column named updatedAt, so SQL queries must use that name;
 * its default is taken when the row object is constructed.
 */
@Entity(tableName = "watch_history")
data class WatchHistoryEntity(
    @PrimaryKey val vodId: Int,
    val name: String,
    val pic: String,
    val year: String,
    val remarks: String,
    val typeName: String,
    val content: String,
    val playFrom: String,
    val playUrl: String,
    val score: String,
    @ColumnInfo(name = "updatedAt") val lastPlayedAt: Long = System.currentTimeMillis(),
) {
    /**
     * The timestamp is not copied into the Vod.
     */
    fun toVod(): Vod = Vod(
        id = vodId,
        name = name,
        pic = pic,
        year = year,
        remarks = remarks,
        typeName = typeName,
        content = content,
        playFrom = playFrom,
        playUrl = playUrl,
        score = score,
    )

    companion object {
        // The timestamp is left at its default, so every row built here is stamped with the
        // current time.
        fun from(vod: Vod): WatchHistoryEntity = WatchHistoryEntity(
            vodId = vod.id,
            name = vod.name,
            pic = vod.pic,
            year = vod.year,
            remarks = vod.remarks,
            typeName = vod.typeName,
            content = vod.content,
            playFrom = vod.playFrom,
            playUrl = vod.playUrl,
            score = vod.score,
        )
    }
}
