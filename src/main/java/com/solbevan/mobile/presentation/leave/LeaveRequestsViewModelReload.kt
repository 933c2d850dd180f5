/*
 * Reloads the leave and vehicle request screen: it resolves the signed-in user, works out which of
 * the two modules they may use, fetches data only for those modules and applies it in one combined
 * state update. Errors are sorted by their message text into session expiry, access denial or a
 * flash message, and expiry and denial are also sent once as events. The function extends
 * LeaveRequestsViewModel and works through its _uiState, _events, authSource and repository
 * members.
 */
package com.solbevan.mobile.presentation.leave

import com.solbevan.mobile.data.repository.CachedRepositoryResult
import com.solbevan.mobile.domain.model.LeaveRequestModuleData
import com.solbevan.mobile.domain.model.VehicleCatalogItem
import com.solbevan.mobile.domain.model.VehicleRequestModuleData
import kotlinx.coroutines.flow.update

/**
 * isRefresh only picks which spinner flag is raised; each exit below clears both isLoading and
 * isRefreshing.
 */
internal suspend fun LeaveRequestsViewModel.loadModules(isRefresh: Boolean) {
    if (isRefresh) {
        _uiState.update { it.copy(isRefreshing = true) }
    } else {
        _uiState.update { it.copy(isLoading = true) }
    }
    val currentUser = try {
        // A null from the refresh, or an exception it throws, falls back to the stored user rather
        // than aborting the load.
        authSource.refreshCurrentUser() ?: authSource.getCurrentUser()
    } catch (e: Exception) {
        authSource.getCurrentUser()
    }
    if (currentUser == null) {
        _uiState.update { it.copy(isLoading = false, isRefreshing = false) }
        _events.send(LeaveRequestsUiEvent.SessionExpired)
        return
    }

    val canAccessLeave = currentUser.canAccessLeaveRequest()
    val canAccessVehicle = currentUser.canAccessVehicleRequest()
    // Access is denied only when both modules are closed; a user with just one module still loads
    // that one.
    if (!canAccessLeave && !canAccessVehicle) {
        _uiState.update {
            it.copy(
                isLoading = false,
                isRefreshing = false,
                accessDenied = true,
                canAccessLeaveModule = false,
                canAccessVehicleModule = false
            )
        }
        _events.send(LeaveRequestsUiEvent.AccessDenied)
        return
    }

    val canManageLeaveConfig = currentUser.canManageLeaveRequestConfig()
    val canManageVehicleConfig = currentUser.canManageVehicleRequestConfig()
    // Reviewing counts only with vehicle access, so a reviewer without it gets no review list.
    val canReviewVehicles = canAccessVehicle && currentUser.canReviewVehicleRequests()

    try {
        val leaveResult = if (canAccessLeave) {
            repository.getModuleData()
        } else {
            // Placeholders use fromCache = false so an inaccessible module never marks the screen
            // as offline.
            CachedRepositoryResult(data = LeaveRequestModuleData(), fromCache = false)
        }

        // A failing vehicle module falls back to empty data unless the session has expired.
        val vehicleResult = if (!canAccessVehicle) {
            CachedRepositoryResult(data = VehicleRequestModuleData(), fromCache = false)
        } else {
            // Leave fetch errors go to the outer catch, but vehicle errors are handled here;
            // because getOrElse is inline, the return below exits loadModules itself.
            runCatching { repository.getVehicleModuleData() }
                .getOrElse { error ->
                    val message = error.message.orEmpty()
                    when {
                        isUnauthorized(message) -> {
                            _uiState.update { it.copy(isLoading = false, isRefreshing = false) }
                            _events.send(LeaveRequestsUiEvent.SessionExpired)
                            return
                        }
                        // A forbidden vehicle module shows as empty with no flash.
                        isForbidden(message) -> {
                            CachedRepositoryResult(data = VehicleRequestModuleData(), fromCache = false)
                        }
                        else -> {
                            emitFlash(
                                message = "Module vehicule indisponible: ${message.ifBlank { "-" }}",
                                type = LeaveRequestsFlashType.WARNING
                            )
                            CachedRepositoryResult(data = VehicleRequestModuleData(), fromCache = false)
                        }
                    }
                }
        }

        val leaveData = leaveResult.data
        val vehicleData = vehicleResult.data
        // Cached data from either module flags the whole screen, e.g. cached leave plus fresh
        // vehicle data gives true.
        val showingCachedData = leaveResult.fromCache || vehicleResult.fromCache
        // Called before the state update, so _uiState still holds the previous isUsingOfflineCache
        // here.
        handleOfflineCacheTransition(showingCachedData)

        // An empty vehicle list from the server is replaced by the default catalog.
        val catalog = vehicleData.vehicles.ifEmpty { VehicleCatalogItem.defaultCatalog() }
        val currentVehicleCode = _uiState.value.selectedVehicleCode
        // The earlier selection is kept if still present, matched ignoring case but stored in the
        // catalog's spelling (a saved "van" becomes "VAN"); otherwise the first code, or an empty
        // string for an empty catalog.
        val selectedVehicleCode = catalog
            .firstOrNull { it.code.equals(currentVehicleCode, ignoreCase = true) }
            ?.code
            ?: catalog.firstOrNull()?.code
            .orEmpty()

        _uiState.update { state ->
            state.copy(
                isLoading = false,
                isRefreshing = false,
                accessDenied = false,
                canAccessLeaveModule = canAccessLeave,
                canAccessVehicleModule = canAccessVehicle,
                canManageLeaveConfig = canManageLeaveConfig,
                canManageVehicleConfig = canManageVehicleConfig,
                canReviewVehicleRequests = canReviewVehicles,
                activeTab = resolveAccessibleTab(state.activeTab, canAccessLeave, canAccessVehicle),
                leaveRequests = if (canAccessLeave) leaveData.requests else emptyList(),
                leaveConfig = leaveData.config,
                vehicleConfig = vehicleData.config,
                vehicleCatalog = catalog,
                selectedVehicleCode = selectedVehicleCode,
                vehicleMyRequests = if (canAccessVehicle) vehicleData.myRequests else emptyList(),
                vehicleReviewRequests = if (canAccessVehicle && canReviewVehicles) vehicleData.reviewRequests else emptyList(),
                isUsingOfflineCache = showingCachedData
            )
        }
    } catch (error: Exception) {
        // Reached by leave fetch failures and any later step that throws.
        val rawMessage = error.message.orEmpty()
        if (isUnauthorized(rawMessage)) {
            _uiState.update { it.copy(isLoading = false, isRefreshing = false) }
            _events.send(LeaveRequestsUiEvent.SessionExpired)
            return
        }
        // Unlike the early denial, this keeps the module access flags from the previous state.
        if (isForbidden(rawMessage)) {
            _uiState.update {
                it.copy(
                    isLoading = false,
                    isRefreshing = false,
                    accessDenied = true
                )
            }
            _events.send(LeaveRequestsUiEvent.AccessDenied)
            return
        }
        // Other failures keep the previous data on screen and clear only the spinners.
        _uiState.update { it.copy(isLoading = false, isRefreshing = false) }
        emitFlash(
            message = "Chargement impossible: ${rawMessage.ifBlank { "-" }}",
            type = LeaveRequestsFlashType.ERROR
        )
    }
}
