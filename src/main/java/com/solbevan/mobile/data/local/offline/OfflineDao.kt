/*
 * Room access to three tables: cached payloads, queued offline actions and per-module sync state.
 * Cache entries and sync states are written with REPLACE, so writing an existing user and key pair
 * overwrites that row. Pending actions are read oldest first, and id breaks ties on equal
 * createdAt. Their status, error and attempt count are then changed in place by id.
 */
package com.solbevan.mobile.data.local.offline

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface OfflineDao {
    @Query("SELECT * FROM offline_cache_entries WHERE ownerUserId = :ownerUserId AND cacheKey = :cacheKey LIMIT 1")
    suspend fun getCacheEntry(ownerUserId: Long, cacheKey: String): OfflineCacheEntryEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCacheEntry(entity: OfflineCacheEntryEntity)

    @Query("DELETE FROM offline_cache_entries WHERE ownerUserId = :ownerUserId AND cacheKey = :cacheKey")
    suspend fun deleteCacheEntry(ownerUserId: Long, cacheKey: String)

    /**
     * Only rows whose status exactly equals the caller's string are returned.
     */
    @Query(
        """
        SELECT * FROM pending_offline_actions
        WHERE ownerUserId = :ownerUserId AND status = :status
        ORDER BY createdAt ASC, id ASC
        """,
    )
    suspend fun getPendingActions(ownerUserId: Long, status: String): List<PendingOfflineActionEntity>

    @Query(
        """
        SELECT * FROM pending_offline_actions
        WHERE ownerUserId = :ownerUserId
        ORDER BY createdAt ASC, id ASC
        """,
    )
    suspend fun getAllPendingActions(ownerUserId: Long): List<PendingOfflineActionEntity>

    /**
     * An entity with id 0 lets Room generate a new id, which is returned as the row id. A nonzero
     * id that already exists replaces that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPendingAction(entity: PendingOfflineActionEntity): Long

    /**
     * Sets all four fields at once, so callers must pass the current errorMessage and attemptCount
     * to keep them. An unknown id changes no row.
     */
    @Query(
        """
        UPDATE pending_offline_actions
        SET status = :status,
            updatedAt = :updatedAt,
            errorMessage = :errorMessage,
            attemptCount = :attemptCount
        WHERE id = :id
        """,
    )
    suspend fun updatePendingActionState(
        id: Long,
        status: String,
        updatedAt: Long,
        errorMessage: String,
        attemptCount: Int,
    )

    @Query("SELECT * FROM sync_state_entries WHERE ownerUserId = :ownerUserId AND moduleKey = :moduleKey LIMIT 1")
    suspend fun getSyncState(ownerUserId: Long, moduleKey: String): SyncStateEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSyncState(entity: SyncStateEntity)

    @Query("DELETE FROM sync_state_entries WHERE ownerUserId = :ownerUserId AND moduleKey = :moduleKey")
    suspend fun deleteSyncState(ownerUserId: Long, moduleKey: String)
}
