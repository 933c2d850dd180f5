/*
 * Syncs the stock module as a suspend function that takes a progress callback and returns true
 * only when the result was not served from cache alone. If the user's saved state matches the
 * manifest's stock version and permission hash, it reports completion and returns true without
 * fetching.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.data.repository.offline.SyncStateRepository
import com.solbevan.mobile.domain.model.AppSyncManifest
import com.solbevan.mobile.domain.model.AppUser

internal class StockSyncTask(private val stockRepository: StockRepository?, private val manifest: AppSyncManifest?, private val user: AppUser, private val syncStateRepository: SyncStateRepository) : suspend ((String, Float) -> Unit) -> Boolean {
  override suspend fun invoke(onProgress: (String, Float) -> Unit): Boolean {
    val stockRepo = requireNotNull(stockRepository)
    val module = manifest?.module("stock")
    val state = module?.let { syncStateRepository.get(user.id, it.key) }
    if (module != null && state != null && state.version == module.version && state.permissionHash == module.permissionHash) {
      onProgress("Stock deja a jour", 1f)
      return true
    }
    val preferences = stockRepo.getUiPreferences()
    val snapshot = stockRepo.syncModuleForGlobalOffline(preferences.selectedScopeKey, preferences.movementFilters, user.permissions, StockProgressSnapshot(onProgress))
    // Saving only after a non-cache result keeps a cache-only run from being recorded as current,
    // so the next run tries again.
    if (!snapshot.cacheOnly && module != null) {
      syncStateRepository.save(user.id, module.key, module.cursor, module.version, module.permissionHash, module.count, module.requiresFullRefresh)
    }
    return !snapshot.cacheOnly
  }
}
