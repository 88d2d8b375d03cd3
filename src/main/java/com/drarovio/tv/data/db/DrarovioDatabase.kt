/*
 * Room database for the favorites, watch history and playback progress tables at schema version 2.
 * get hands out one shared instance per process, building it on the first call. Opening a version
 * 1 file runs MIGRATION_1_2, which adds the soft-delete column to favorites.
 */
package com.drarovio.tv.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [FavoriteEntity::class, WatchHistoryEntity::class, PlaybackProgressEntity::class],
    version = 2,
    exportSchema = false
)
abstract class DrarovioDatabase : RoomDatabase() {
    abstract fun drarovioDao(): DrarovioDao

    companion object {
        /**
         * Existing favorites get isDeleted 0, so all of them stay visible after the upgrade. NOT
         * NULL DEFAULT 0 fits the entity's non-null Boolean column.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE favorites ADD COLUMN isDeleted INTEGER NOT NULL DEFAULT 0")
            }
        }

        @Volatile
        private var INSTANCE: DrarovioDatabase? = null

        fun get(context: Context): DrarovioDatabase {
            // Double-checked locking: the volatile read skips the lock once the instance exists.
            // The second check inside synchronized stops two threads from each building a
            // database. applicationContext keeps the instance from holding the caller's Activity.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    DrarovioDatabase::class.java,
                    "drarovio-local.db"
                )
                    .addMigrations(MIGRATION_1_2)
                    .build()
                    .also { INSTANCE = it }
            }
        }
    }
}
