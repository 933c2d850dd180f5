/*
 * Refreshes the stock module for offline use and reports progress as a fraction from 0 to 1 with a
 * French status text. It first forces a module sync and stops there if that result came from cache
 * only. Otherwise it loads every item page for the selected scope, then for "__global__" and each
 * store. It then builds image candidates from all loaded items, warms them, logs counts and
 * returns the snapshot from the first sync.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.StockItem
import com.solbevan.mobile.domain.model.StockModuleSnapshot
import com.solbevan.mobile.domain.model.StockMovementFilters
import com.solbevan.mobile.domain.model.UserPermissions
import com.solbevan.mobile.util.AppDebugLogger

suspend fun StockRepository.syncModuleForGlobalOffline(
    selectedScopeKey: String,
    movementFilters: StockMovementFilters,
    permissions: UserPermissions,
    onProgress: (StockGlobalSyncProgress) -> Unit
): StockModuleSnapshot {
    val start = AppDebugLogger.start(
        tag = "StockRepository",
        action = "syncModuleForGlobalOffline",
        details = "scope=$selectedScopeKey | filters=${cacheMovementsKey(movementFilters)}"
    )
    // Progress bands are 0 before the sync, 0.2 after the selected scope, 0.2 to 0.45 across the
    // other scopes, and 0.45 to 1 across image warming.
    onProgress(StockGlobalSyncProgress(0f, "Chargement du stock principal"))
    val snapshot = syncModule(
        permissions = permissions,
        selectedScopeKey = selectedScopeKey,
        movementFilters = movementFilters,
        forceRefresh = true
    )
    // A cache-only snapshot jumps straight to 1 and returns without loading scopes or images.
    if (snapshot.cacheOnly) {
        onProgress(StockGlobalSyncProgress(1f, "Stock disponible depuis le cache local"))
        AppDebugLogger.success(
            tag = "StockRepository",
            action = "syncModuleForGlobalOffline",
            startedAt = start,
            details = "source=cache | selectedItems=${snapshot.selectedItems.size}"
        )
        return snapshot
    }

    // The selected scope is loaded first, the remaining scopes follow.
    val resolvedScopeKey = resolveScopeKey(selectedScopeKey, snapshot.overview)
    // The insertion-ordered map keeps the selected scope first when its values are flattened or
    // handed to the candidate builder.
    val itemsByScope = linkedMapOf<String, List<StockItem>>()
    itemsByScope[resolvedScopeKey] = loadAllItemsPagesForScope(
        resolvedScopeKey,
        snapshot.overview,
        false,
        true,
        false,
    )
    onProgress(
        StockGlobalSyncProgress(
            fraction = 0.2f,
            detail = "Chargement du stock ${describeScopeForSync(resolvedScopeKey, snapshot.overview)}",
        )
    )

    // Global comes first, then store ids in overview order; distinct drops repeated ids and the
    // filter removes the scope already loaded so it is not fetched twice.
    val orderedScopes = buildList {
        add("__global__")
        snapshot.overview.stores.forEach { add(it.id) }
    }.distinct().filter { it != resolvedScopeKey }

    orderedScopes.forEachIndexed { index, scopeKey ->
        itemsByScope[scopeKey] = loadAllItemsPagesForScope(
            scopeKey,
            snapshot.overview,
            false,
            true,
            false,
        )
        // Each finished scope adds an equal share of 0.25, so with 4 scopes the second gives 0.20
        // + 2/4 * 0.25 = 0.325.
        onProgress(
            StockGlobalSyncProgress(
                fraction = 0.20f + ((index + 1).toFloat() / orderedScopes.size.coerceAtLeast(1)) * 0.25f,
                detail = "Chargement du stock ${describeScopeForSync(scopeKey, snapshot.overview)} (${index + 1}/${orderedScopes.size})",
            )
        )
    }

    val allItems = itemsByScope.values.flatten()
    // Distinct non-blank article numbers, used only for the count in the final log.
    val articles = allItems
        .map { it.articleNumber }
        .filter { it.isNotBlank() }
        .distinct()

    val imageCandidates = buildImageWarmupCandidates(itemsByScope)
    onProgress(
        StockGlobalSyncProgress(
            fraction = 0.45f,
            detail = if (imageCandidates.isEmpty()) "Photos Stock deja a jour" else "Synchronisation des photos Stock 0/${imageCandidates.size}",
        )
    )
    // With no candidates the warmer is skipped and zero images count as warmed.
    val warmedImages = if (imageCandidates.isEmpty()) {
        0
    } else {
        // coerceAtLeast(1) keeps the fraction finite when total is 0; 3 of 10 done gives 0.45 +
        // 0.3 * 0.55 = 0.615.
        warmImageCandidates(
            imageCandidates = imageCandidates,
            onProgress = { completed, total ->
                onProgress(
                    StockGlobalSyncProgress(
                        fraction = 0.45f + (completed.toFloat() / total.coerceAtLeast(1)) * 0.55f,
                        detail = "Synchronisation des photos Stock $completed/$total",
                    )
                )
            },
        )
    }
    onProgress(
        StockGlobalSyncProgress(
            fraction = 1f,
            detail = if (imageCandidates.isEmpty()) {
                "Photos Stock deja a jour"
            } else {
                "Synchronisation des photos Stock terminee (${warmedImages}/${imageCandidates.size})"
            },
        )
    )

    AppDebugLogger.success(
        tag = "StockRepository",
        action = "syncModuleForGlobalOffline",
        startedAt = start,
        details = "source=server | scopes=${itemsByScope.size} | items=${itemsByScope.values.sumOf { it.size }} | articles=${articles.size} | imageCandidates=${imageCandidates.size} | cachedImages=$warmedImages",
    )
    // The snapshot from the forced sync is returned unchanged; the loaded scope items feed only
    // image warming and the log.
    return snapshot
}
