/*
 * Keeps per-user, per-module sync bookkeeping (cursor, version, permission hash, item count and
 * refresh flag) in the offline database through its DAO. Every method first requires a positive
 * user id and a non-blank module key; otherwise get returns null and save and delete do nothing.
 */
package com.solbevan.mobile.data.repository.offline

import android.content.Context
import com.solbevan.mobile.data.local.offline.OfflineDatabase
import com.solbevan.mobile.data.local.offline.SyncStateEntity

class SyncStateRepository(context: Context) {
    private val dao = OfflineDatabase.getInstance(context.applicationContext).offlineDao()
    suspend fun get(ownerUserId: Long, moduleKey: String): SyncStateEntity? = if (ownerUserId > 0 && moduleKey.isNotBlank()) dao.getSyncState(ownerUserId, moduleKey) else null
    suspend fun save(ownerUserId: Long, moduleKey: String, cursor: String, version: String, permissionHash: String, itemCount: Int, requiresFullRefresh: Boolean = false) {
        // A negative itemCount is stored as 0, so -3 becomes 0. The saved timestamp is always the
        // current wall-clock time at the moment of saving.
        if (ownerUserId > 0 && moduleKey.isNotBlank()) dao.upsertSyncState(SyncStateEntity(ownerUserId, moduleKey, cursor, version, permissionHash, itemCount.coerceAtLeast(0), System.currentTimeMillis(), requiresFullRefresh))
    }
    suspend fun delete(ownerUserId: Long, moduleKey: String) { if (ownerUserId > 0 && moduleKey.isNotBlank()) dao.deleteSyncState(ownerUserId, moduleKey) }
}
