/*
 * Room database holding the payload cache, item cache and pending action tables, opened once per
 * process through getInstance. Upgrades run in order: version 1 to 2 creates the item table, and 2
 * to 3 adds its image list column. The declared version 3 has to match the target of the last
 * migration.
 */
package com.solbevan.mobile.data.local.stock

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [StockCacheEntryEntity::class, PendingStockActionEntity::class, StockItemCacheEntity::class],
    version = 3,
    exportSchema = false,
)
abstract class StockDatabase : RoomDatabase() {
    abstract fun stockDao(): StockDao

    companion object {
        /**
         * Creates the item table with a composite key so each article appears once per scope; IF
         * NOT EXISTS keeps a rerun from failing.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `stock_item_cache_entries` (
                        `scopeKey` TEXT NOT NULL,
                        `articleNumber` TEXT NOT NULL,
                        `name` TEXT NOT NULL,
                        `quantity` REAL NOT NULL,
                        `minimumQuantity` REAL,
                        `purchasePrice` REAL,
                        `salePrice` REAL,
                        `lastPrice` REAL,
                        `zone` TEXT NOT NULL,
                        `shelf` TEXT NOT NULL,
                        `family` TEXT NOT NULL,
                        `subFamily` TEXT NOT NULL,
                        `description` TEXT NOT NULL,
                        `referencesJson` TEXT NOT NULL,
                        `imageUrl` TEXT NOT NULL,
                        `storeId` TEXT,
                        `storeName` TEXT,
                        `discrepancy` REAL,
                        `updatedAt` INTEGER NOT NULL,
                        PRIMARY KEY(`scopeKey`, `articleNumber`)
                    )
                    """.trimIndent()
                )
            }
        }

        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // A NOT NULL column added to existing rows needs a default, so each of those rows
                // gets an empty JSON array.
                db.execSQL("ALTER TABLE `stock_item_cache_entries` ADD COLUMN `imageUrlsJson` TEXT NOT NULL DEFAULT '[]'")
            }
        }

        /**
         * Volatile lets a fully built instance be seen by other threads without taking the lock.
         */
        @Volatile
        private var instance: StockDatabase? = null

        /**
         * Double-checked: the unlocked read serves the usual case, and the second check inside
         * synchronized stops two threads building separate databases. Using applicationContext
         * keeps the singleton from holding an Activity. With no matching migration path, Room
         * throws on open instead of wiping data.
         */
        fun getInstance(context: Context): StockDatabase {
            return instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    StockDatabase::class.java,
                    "stock_module.db",
                ).addMigrations(MIGRATION_1_2, MIGRATION_2_3).build().also { instance = it }
            }
        }
    }
}
