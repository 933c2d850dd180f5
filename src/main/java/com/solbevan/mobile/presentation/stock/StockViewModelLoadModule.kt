/*
 * Loads the stock module for StockViewModel in two phases: it resolves and checks the session
 * user, then (unless a server sync is forced) shows a cached snapshot chosen by the repository's
 * smart load plan, and finally syncs from the server through repository.syncModule. Every step
 * reports its progress by updating the shared _uiState flow, and a lost session is signalled
 * through _events. The user is refreshed at most once per call, either before the cache read or
 * after it. Failures become UI state: 401 ends the session, 403 marks access as forbidden, other
 * errors switch to local mode, and cancellation is rethrown.
 */
package com.solbevan.mobile.presentation.stock

import com.solbevan.mobile.data.repository.ApiHttpException
import com.solbevan.mobile.domain.model.StockSyncState
import com.solbevan.mobile.domain.model.StockSyncStatus
import com.solbevan.mobile.util.AppDebugLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update

/**
 * forceServerSync skips the cache phase entirely, alwaysRefreshAfterCache makes the server phase
 * run even when the plan reports a fresh cache, and fullOfflineResync is passed on to the warmup
 * and keeps the status at SYNCING after the load.
 */
internal suspend fun StockViewModel.loadModule(
    forceServerSync: Boolean = false,
    alwaysRefreshAfterCache: Boolean = true,
    fullOfflineResync: Boolean = false
) {
    val startedAt = AppDebugLogger.start(
        tag = "StockViewModel",
        action = "loadModule",
        details = "forceServerSync=$forceServerSync | alwaysRefreshAfterCache=$alwaysRefreshAfterCache | fullOfflineResync=$fullOfflineResync"
    )
    // Background work started by an earlier load is cancelled before this load replaces its
    // snapshot.
    imagePrefetchJob?.cancel()
    offlineWarmupJob?.cancel()
    // The cache phase is skipped on a forced sync, so existing content stays visible (isLoading
    // false) and only the syncing flag and status are raised.
    if (forceServerSync) {
        _uiState.update {
            it.copy(
                isLoading = false,
                isSyncing = true,
                isForbidden = false,
                errorMessage = null,
                syncStatus = StockSyncStatus(StockSyncState.SYNCING, "synchronisation en cours")
            )
        }
    }
    val sessionUser = authSource.getCurrentUser()
    // A forced sync or a missing session refreshes the user before the cache is read.
    val userRefreshed = forceServerSync || sessionUser == null
    val currentUser = if (userRefreshed) refreshUserWithFallback(sessionUser) else sessionUser
    // A null user here means there is no usable session, so the call stops before any repository
    // access.
    if (currentUser == null) {
        _uiState.update { it.copy(isLoading = false, isSyncing = false) }
        AppDebugLogger.i("StockViewModel", "loadModule | session expired")
        _events.send(StockUiEvent.SessionExpired)
        return
    }
    // Access is checked before the cache is read, so a user without stock access never gets a
    // cached snapshot applied.
    if (!currentUser.canAccessStock()) {
        _uiState.update {
            it.copy(
                isLoading = false,
                isSyncing = false,
                isForbidden = true,
                userPermissions = currentUser.permissions
            )
        }
        AppDebugLogger.w("StockViewModel", "loadModule forbidden | userId=${currentUser.id}")
        return
    }
    // This runs before _uiState is read below, so any filter change it writes is what the load
    // plan receives.
    applySessionMovementFiltersIfNeeded(currentUser)
    try {
        if (!forceServerSync) {
            val snapshot = _uiState.value
            // The selected tab is normalised against the user's permissions and written back
            // before the plan uses it.
            val selectedTab = normalizeSelectedTab(snapshot.selectedTab, currentUser.permissions)
            if (selectedTab != snapshot.selectedTab) {
                _uiState.update { it.copy(selectedTab = selectedTab) }
            }
            val plan = repository.prepareSmartLoadPlan(
                permissions = currentUser.permissions,
                scopeKey = snapshot.selectedScopeKey,
                movementFilters = snapshot.movementFilters,
                tab = selectedTab
            )
            val cachedSnapshot = plan.snapshot
            if (cachedSnapshot != null) {
                // With the default alwaysRefreshAfterCache=true the server phase always follows;
                // with false and plan.shouldRefresh=false the cache is shown as up to date and the
                // call returns below.
                val shouldRefreshNow = alwaysRefreshAfterCache || plan.shouldRefresh
                applySnapshot(
                    snapshot = cachedSnapshot,
                    preserveSelection = false,
                    isSyncing = shouldRefreshNow,
                    syncStatus = if (shouldRefreshNow) {
                        StockSyncStatus(StockSyncState.SYNCING, "synchronisation en cours")
                    } else {
                        StockSyncStatus(StockSyncState.UP_TO_DATE, "donnees a jour")
                    }
                )
                AppDebugLogger.i(
                    "StockViewModel",
                    "loadModule cache-first | shouldRefresh=${plan.shouldRefresh} | alwaysRefreshAfterCache=$alwaysRefreshAfterCache | reason=${plan.reason} | cacheAgeMs=${plan.cacheAgeMs ?: -1L}"
                )
                if (!shouldRefreshNow) {
                    AppDebugLogger.success(
                        "StockViewModel",
                        "loadModule",
                        startedAt,
                        "source=cache | refreshSkipped=true | reason=${plan.reason} | items=${cachedSnapshot.selectedItems.size} | movements=${cachedSnapshot.movements.size} | discrepancies=${cachedSnapshot.discrepancies.size}"
                    )
                    return
                }
            } else {
                // With no cached snapshot there is nothing to show, so the full loading indicator
                // is used instead of the syncing flag.
                _uiState.update {
                    it.copy(
                        isLoading = true,
                        isSyncing = false,
                        isForbidden = false,
                        errorMessage = null,
                        syncStatus = StockSyncStatus(StockSyncState.SYNCING, "synchronisation en cours")
                    )
                }
            }
        }

        // If the user was already refreshed before the cache read, it is reused; otherwise this is
        // the only refresh of the call, done after the cache is on screen, and access is checked
        // again.
        val refreshedUser = if (userRefreshed) currentUser else refreshUserWithFallback(currentUser)
        if (refreshedUser == null) {
            _uiState.update { it.copy(isLoading = false, isSyncing = false) }
            AppDebugLogger.i("StockViewModel", "loadModule | session expired after refresh")
            _events.send(StockUiEvent.SessionExpired)
            return
        }
        if (!refreshedUser.canAccessStock()) {
            _uiState.update {
                it.copy(
                    isLoading = false,
                    isSyncing = false,
                    isForbidden = true,
                    userPermissions = refreshedUser.permissions
                )
            }
            AppDebugLogger.w("StockViewModel", "loadModule forbidden after refresh | userId=${refreshedUser.id}")
            return
        }
        applySessionMovementFiltersIfNeeded(refreshedUser)
        // The state is read again rather than reused from earlier, because filters and tab may
        // have been rewritten since; the item list is requested from page 1.
        val snapshot = repository.syncModule(
            permissions = refreshedUser.permissions,
            scopeKey = _uiState.value.selectedScopeKey,
            movementFilters = _uiState.value.movementFilters,
            itemListRequest = buildItemListRequest(_uiState.value, 1),
            forceServerSync = forceServerSync
        )
        applySnapshot(
            snapshot = snapshot,
            preserveSelection = false,
            isSyncing = false
        )
        // For a full resync the status stays SYNCING after a server-backed snapshot, since the
        // warmup started next still has work to do; a cache-only result keeps the status set by
        // applySnapshot.
        if (fullOfflineResync && !snapshot.cacheOnly) {
            _uiState.update {
                it.copy(
                    syncStatus = StockSyncStatus(StockSyncState.SYNCING, "resynchronisation complete du stock en cours")
                )
            }
        }
        startPostLoadWarmup(snapshot, fullOfflineReload = fullOfflineResync, forceServerSync = forceServerSync)
        AppDebugLogger.success(
            "StockViewModel",
            "loadModule",
            startedAt,
            "cacheOnly=${snapshot.cacheOnly} | items=${snapshot.selectedItems.size} | movements=${snapshot.movements.size} | discrepancies=${snapshot.discrepancies.size}"
        )
    } catch (error: ApiHttpException) {
        // A 401 is treated as an expired session, not shown as an error message.
        if (error.statusCode == 401) {
            _uiState.update { it.copy(isLoading = false, isSyncing = false) }
            AppDebugLogger.failure("StockViewModel", "loadModule", startedAt, error)
            _events.send(StockUiEvent.SessionExpired)
            return
        }
        // Other HTTP errors keep the current sync status; only 403 sets the forbidden flag.
        _uiState.update {
            it.copy(
                isLoading = false,
                isSyncing = false,
                isForbidden = error.statusCode == 403,
                errorMessage = error.message
            )
        }
        AppDebugLogger.failure("StockViewModel", "loadModule", startedAt, error)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // Any other failure falls back to a default message when the message is null or blank and
        // switches the status to local mode, leaving any snapshot already applied on screen.
        _uiState.update {
            it.copy(
                isLoading = false,
                isSyncing = false,
                errorMessage = error.message.orEmpty().ifBlank { "Chargement du stock impossible." },
                syncStatus = StockSyncStatus(StockSyncState.OFFLINE_LOCAL, "connexion impossible, mode local actif")
            )
        }
        AppDebugLogger.failure("StockViewModel", "loadModule", startedAt, error)
    }
}
