/*
 * Recomputes the create screen's filtered installation list from the current installations and
 * query, usually after a short pause.
 */
package com.solbevan.mobile.presentation.technician

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun TechnicianWorkOrderViewModel.scheduleCreateFilter(immediate: Boolean) {
    // Debounce the filtering unless an immediate refresh is requested
    if (!immediate) {
        delay(150)
    }

    // State is read after the pause, so a query typed during the wait is the one used.
    val current = _uiState.value
    _uiState.update {
        it.copy(
            filteredCreateInstallations = filterInstallations(current.createInstallations, current.createQuery),
        )
    }
}
