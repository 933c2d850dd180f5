/*
 * Room data access for the stock module, covering a key-based payload cache, a per-scope item
 * cache and pending actions that keep a status and an attempt count. Items for a scope are read
 * sorted by name, and can be cleared by scope or upserted. Pending actions are inserted, fetched
 * by status oldest first, observed as a live list, and updated in place by id.
 */
package com.solbevan.mobile.data.local.stock

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface StockDao {
    /**
     * Exact-key lookup returns null when the key is absent; the prefix variant below matches with
     * LIKE and keeps only the row with the newest updatedAt.
     */
    @Query("SELECT * FROM stock_cache_entries WHERE cacheKey = :cacheKey LIMIT 1")
    suspend fun getCacheEntry(cacheKey: String): StockCacheEntryEntity?

    @Query("SELECT * FROM stock_cache_entries WHERE cacheKey LIKE :cacheKeyPrefix || '%' ORDER BY updatedAt DESC LIMIT 1")
    suspend fun getLatestCacheEntryByPrefix(cacheKeyPrefix: String): StockCacheEntryEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCacheEntry(entry: StockCacheEntryEntity)

    @Query("SELECT * FROM stock_item_cache_entries WHERE scopeKey = :scopeKey ORDER BY name COLLATE NOCASE ASC")
    suspend fun getItemsForScope(scopeKey: String): List<StockItemCacheEntity>

    /**
     * The item table's key is (scopeKey, articleNumber), so REPLACE overwrites one article within
     * a scope.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertItems(entries: List<StockItemCacheEntity>)

    @Query("DELETE FROM stock_item_cache_entries WHERE scopeKey = :scopeKey")
    suspend fun deleteItemsForScope(scopeKey: String)

    /**
     * Reads only the timestamp, which is null when the key was never cached, so the payload is not
     * loaded.
     */
    @Query("SELECT updatedAt FROM stock_cache_entries WHERE cacheKey = :cacheKey LIMIT 1")
    suspend fun getCacheUpdatedAt(cacheKey: String): Long?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPendingAction(action: PendingStockActionEntity): Long

    @Query("SELECT * FROM pending_stock_actions WHERE status = :status ORDER BY createdAt ASC")
    suspend fun getPendingActions(status: String): List<PendingStockActionEntity>

    /**
     * Newest first, and Room emits a new list whenever pending_stock_actions changes.
     */
    @Query("SELECT * FROM pending_stock_actions ORDER BY createdAt DESC")
    fun observeAllPendingActions(): Flow<List<PendingStockActionEntity>>

    /**
     * Sets all four fields at once, so callers must pass the attemptCount already incremented; an
     * unknown id updates no row.
     */
    @Query("UPDATE pending_stock_actions SET status = :status, updatedAt = :updatedAt, errorMessage = :errorMessage, attemptCount = :attemptCount WHERE id = :id")
    suspend fun updatePendingActionState(
        id: Long,
        status: String,
        updatedAt: Long,
        errorMessage: String,
        attemptCount: Int,
    )
}
