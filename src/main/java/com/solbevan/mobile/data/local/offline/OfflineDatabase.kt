/*
 * Room database over the offline cache, pending action and sync state tables, built once per
 * process through a double-checked singleton. Version 2 adds the sync state table by migrating
 * from version 1.
 */
package com.solbevan.mobile.data.local.offline

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [
        OfflineCacheEntryEntity::class,
        PendingOfflineActionEntity::class,
        SyncStateEntity::class,
    ],
    version = 2,
    exportSchema = false,
)
abstract class OfflineDatabase : RoomDatabase() {
    abstract fun offlineDao(): OfflineDao

    companion object {
        /**
         * Creates sync_state_entries by hand. Its columns and composite key must match
         * SyncStateEntity, with the Boolean requiresFullRefresh stored as INTEGER, or Room's
         * schema check fails when the database opens.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `sync_state_entries` (
                        `ownerUserId` INTEGER NOT NULL,
                        `moduleKey` TEXT NOT NULL,
                        `cursor` TEXT NOT NULL,
                        `version` TEXT NOT NULL,
                        `permissionHash` TEXT NOT NULL,
                        `itemCount` INTEGER NOT NULL,
                        `lastSuccessAt` INTEGER NOT NULL,
                        `requiresFullRefresh` INTEGER NOT NULL,
                        PRIMARY KEY(`ownerUserId`, `moduleKey`)
                    )
                    """.trimIndent(),
                )
            }
        }

        /**
         * Volatile makes a built instance visible to threads that read it outside the lock.
         */
        @Volatile
        private var INSTANCE: OfflineDatabase? = null

        /**
         * The second check inside the lock means that when two threads both pass the first check,
         * only one database gets built. applicationContext keeps the singleton from holding an
         * Activity.
         */
        fun getInstance(context: Context): OfflineDatabase = INSTANCE ?: synchronized(this) {
            INSTANCE ?: Room.databaseBuilder(
                context.applicationContext,
                OfflineDatabase::class.java,
                "offline_support.db",
            )
                .addMigrations(MIGRATION_1_2)
                .build()
                .also { INSTANCE = it }
        }
    }
}
