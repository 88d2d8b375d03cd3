/*
 * Room data-access interface over three tables: favorites, watch history and playback progress.
 * Each read comes either as a Flow, which re-emits whenever its table changes, or as a one-shot
 * suspend call. Every insert uses REPLACE, so saving a row whose key already exists overwrites it.
 * Favorites are never removed: deleteFavorite only flags the row through markFavoriteDeleted, and
 * saving the same vodId again revives it.
 */
package com.drarovio.tv.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface DrarovioDao {
    /**
     * Soft-deleted rows stay in the table but are filtered out here and in every favorites read
     * but cloud sync's.
     */
    @Query("SELECT * FROM favorites WHERE isDeleted = 0 ORDER BY savedAt DESC")
    fun observeFavorites(): Flow<List<FavoriteEntity>>

    @Query("SELECT * FROM favorites WHERE isDeleted = 0 ORDER BY savedAt DESC")
    suspend fun getAllFavorites(): List<FavoriteEntity>

    /** Cloud sync uploads deletions too, so it reads the soft-deleted rows as well. */
    @Query("SELECT * FROM favorites")
    suspend fun getAllFavoritesWithDeleted(): List<FavoriteEntity>

    /**
     * Returns a count rather than a Boolean; because vodId is the primary key of favorites, the
     * result is only 0 or 1.
     */
    @Query("SELECT COUNT(1) FROM favorites WHERE vodId = :vodId AND isDeleted = 0")
    suspend fun favoriteExists(vodId: Int): Int

    @Query("SELECT EXISTS(SELECT 1 FROM favorites WHERE vodId = :vodId AND isDeleted = 0)")
    fun observeIsFavorite(vodId: Int): Flow<Boolean>

    /**
     * Because of REPLACE, saving a soft-deleted vodId overwrites the whole row, so it comes back
     * with the entity's default isDeleted false and a new savedAt.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveFavorite(item: FavoriteEntity)

    /**
     * The deletion time is written into savedAt, so savedAt holds the time of the row's latest
     * save or delete. The match is on vodId alone, so a row that is already deleted would also be
     * updated.
     */
    @Query("UPDATE favorites SET isDeleted = 1, savedAt = :deletedAt WHERE vodId = :vodId")
    suspend fun markFavoriteDeleted(vodId: Int, deletedAt: Long)

    // Soft delete: only existing favorites get marked as deleted
    @Transaction
    suspend fun deleteFavorite(vodId: Int) {
        // Only a live row passes this check, so deleting a missing or already-deleted favorite
        // changes nothing and an earlier deletion time is kept.
        if (favoriteExists(vodId) > 0) {
            markFavoriteDeleted(vodId, System.currentTimeMillis())
        }
    }

    @Query("SELECT * FROM watch_history ORDER BY updatedAt DESC")
    fun observeHistory(): Flow<List<WatchHistoryEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveHistory(item: WatchHistoryEntity)

    @Query("DELETE FROM watch_history")
    suspend fun clearHistory()

    @Query("DELETE FROM watch_history WHERE vodId = :vodId")
    suspend fun deleteHistory(vodId: Int)

    @Query("SELECT * FROM playback_progress ORDER BY updatedAt DESC")
    suspend fun getAllProgress(): List<PlaybackProgressEntity>

    /**
     * Returns null when no row has that key.
     */
    @Query("SELECT * FROM playback_progress WHERE progressKey = :key")
    suspend fun getProgress(key: String): PlaybackProgressEntity?

    @Query("SELECT * FROM playback_progress WHERE vodId = :vodId")
    suspend fun getProgressForVod(vodId: Int): List<PlaybackProgressEntity>

    @Query("SELECT * FROM playback_progress WHERE vodId = :vodId ORDER BY updatedAt DESC")
    fun observeProgressForVod(vodId: Int): Flow<List<PlaybackProgressEntity>>

    @Query("SELECT * FROM playback_progress ORDER BY updatedAt DESC")
    fun observeAllProgress(): Flow<List<PlaybackProgressEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveProgress(item: PlaybackProgressEntity)

    @Query("DELETE FROM playback_progress WHERE progressKey = :key")
    suspend fun deleteProgress(key: String)

    /**
     * Removes the rows of every source and episode stored under this vodId.
     */
    @Query("DELETE FROM playback_progress WHERE vodId = :vodId")
    suspend fun clearProgressForVod(vodId: Int)

    @Query("DELETE FROM playback_progress")
    suspend fun clearAllProgress()
}
