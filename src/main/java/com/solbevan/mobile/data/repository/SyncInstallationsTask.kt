/*
 * Brings the cached installation list up to date against a sync manifest. It skips the sync when
 * the stored state matches, otherwise tries a cursor-based delta, and otherwise falls back to a
 * full reload. Per-user sync state is read first and saved after a network sync. Report caches are
 * warmed only when the result is true.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.data.repository.offline.SyncStateRepository
import com.solbevan.mobile.domain.model.AppSyncManifest
import com.solbevan.mobile.domain.model.AppUser
import com.solbevan.mobile.domain.model.InstallationSortOption
import com.solbevan.mobile.util.AppDebugLogger

/**
 * SyncAllTask's installations step: [syncInstallationsTask] with the step's progress reporter.
 */
internal fun InstallationSync(
    manifest: AppSyncManifest?,
    repository: AppSyncRepository,
    installationsRepository: InstallationRepository,
    syncTasks: List<AppSyncRepository.SyncTask>,
    syncStateRepository: SyncStateRepository,
    user: AppUser,
    currentYear: Int
): suspend ((String, Float) -> Unit) -> Boolean = {
    syncInstallationsTask(manifest, repository, installationsRepository, syncTasks, syncStateRepository, user, currentYear, it)
}

private suspend fun syncInstallationsTask(
    manifest: AppSyncManifest?,
    repository: AppSyncRepository,
    installationsRepository: InstallationRepository,
    syncTasks: List<AppSyncRepository.SyncTask>,
    syncStateRepository: SyncStateRepository,
    user: AppUser,
    currentYear: Int,
    reportProgress: (String, Float) -> Unit,
): Boolean {
    val module = manifest?.module("installations")
    // Without a manifest module the counter total defaults to 1.
    reportProgress(repository.syncCounter("Installations", 0, module?.count ?: 1), 0f)
    val local = module?.let { syncStateRepository.get(user.id, it.key) }
    // The list counts as current only if the version, the permission hash and the cached row count
    // all match; for example, a manifest count of 120 against 118 cached rows forces a sync.
    val synced = if (module != null && local != null && local.version == module.version && local.permissionHash == module.permissionHash && installationsRepository.cachedInstallationCount() == module.count) {
        reportProgress("Installations deja a jour", 0.05f)
        true
    } else {
        // Try an incremental delta first; any failure falls back to a full reload.
        val deltaApplied = if (module != null && local != null && local.permissionHash == module.permissionHash && !module.requiresFullRefresh && local.cursor.isNotBlank()) {
            // This branch is reached only with a stored cursor, an unchanged permission hash and
            // no full refresh demanded by the manifest.
            try {
                val delta = installationsRepository.syncInstallationsDelta(local.cursor, count = 2000)
                // A delta that flags a full refresh, or whose reported count disagrees with the
                // cache afterwards, is rejected and the full reload runs.
                if (delta.requiresFullRefresh || installationsRepository.cachedInstallationCount() != delta.currentCount) {
                    false
                } else {
                    // A blank cursor or version from the delta is replaced by the manifest's value
                    // before saving.
                    syncStateRepository.save(
                        ownerUserId = user.id,
                        moduleKey = module.key,
                        cursor = delta.cursor.ifBlank { module.cursor },
                        version = delta.version.ifBlank { module.version },
                        permissionHash = module.permissionHash,
                        itemCount = delta.currentCount,
                    )
                    reportProgress(repository.syncCounter("Installations", delta.items.size, delta.currentCount), 0.05f)
                    true
                }
            } catch (deltaError: Throwable) {
                AppDebugLogger.w("AppSyncRepository", "installations delta failed, falling back to full sync | ${AppDebugLogger.describe(deltaError)}", deltaError)
                false
            }
        } else {
            false
        }
        if (deltaApplied) {
            true
        } else {
            // The full reload uses an empty query sorted by code.
            val result = installationsRepository.getInstallations("", InstallationSortOption.CODE)
            // State is saved only for a network result with a manifest module present; a cache
            // result leaves the old state so the next run tries again.
            if (!result.fromCache && module != null) {
                syncStateRepository.save(
                    ownerUserId = user.id,
                    moduleKey = module.key,
                    cursor = module.cursor,
                    version = module.version,
                    permissionHash = module.permissionHash,
                    itemCount = module.count,
                    requiresFullRefresh = module.requiresFullRefresh,
                )
            }
            !result.fromCache
        }
    }
    if (synced) {
        // Installations use the first 5% of the bar, and the warm-up's progress is scaled into the
        // remaining 95%, so 0.5 becomes 0.525.
        reportProgress(repository.syncCounter("Installations", module?.count ?: 1, module?.count ?: 1), 0.05f)
        repository.warmInstallationReportCaches(
            repository = installationsRepository,
            currentYear = currentYear,
            manifest = manifest,
            syncStateRepository = syncStateRepository,
            ownerUserId = user.id,
            reportProgress = { detail, progress ->
                reportProgress(detail, 0.05f + progress * 0.95f)
            },
        )
    } else {
        // When nothing synced, the bar jumps to complete and report caches stay cold.
        reportProgress(repository.syncCounter("Installations", 1, 1), 1f)
    }
    return synced
}
