/*
 * Room row for one favorite video, keyed by vodId, with a copy of the Vod's display and play
 * fields. savedAt and isDeleted exist only here and carry the save or deletion time and the
 * soft-delete flag.
 */
package com.drarovio.tv.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.drarovio.tv.data.Vod

@Entity(tableName = "favorites")
data class FavoriteEntity(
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
    val savedAt: Long = System.currentTimeMillis(),
    val isDeleted: Boolean = false
) {
    /**
     * savedAt and isDeleted are dropped, so a Vod does not show whether its row was soft-deleted.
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
        score = score
    )

    companion object {
        // savedAt defaults to now and isDeleted to false, so saving the result always stores a
        // live favorite stamped with the current time.
        fun from(vod: Vod): FavoriteEntity = FavoriteEntity(
            vodId = vod.id,
            name = vod.name,
            pic = vod.pic,
            year = vod.year,
            remarks = vod.remarks,
            typeName = vod.typeName,
            content = vod.content,
            playFrom = vod.playFrom,
            playUrl = vod.playUrl,
            score = vod.score
        )
    }
}
