/*
 * Searches installations for the current create query, after a 250 ms debounce unless immediate,
 * and writes the loading flag, the results or an error into the UI state.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.data.repository.ApiHttpException
import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun TechnicianInterventionViewModel.scheduleCreateSearch(immediate: Boolean) {
    // Debounce typed queries unless the search is requested immediately.
    if (!immediate) delay(250)
    // Read after the delay, so text typed during the wait is what gets searched.
    val query = _uiState.value.createQuery
    _uiState.update { it.copy(isSearchingInstallations = true) }
    try {
        val items = repository.searchInstallations(query)
        _uiState.update { it.copy(isSearchingInstallations = false, searchResults = items) }
    } catch (error: ApiHttpException) {
        // This branch leaves clearing isSearchingInstallations to handleApiError.
        handleApiError(error)
    } catch (error: IOException) {
        _uiState.update {
            it.copy(
                isSearchingInstallations = false,
                searchError = error.message.orEmpty().ifBlank { "Recherche appareil impossible." },
            )
        }
    }
}
