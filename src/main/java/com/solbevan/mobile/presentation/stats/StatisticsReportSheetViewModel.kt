/*
 * Loads one report sheet from the repository and exposes the outcome as a state flow plus one-shot
 * events. Each load call launches a coroutine that first marks loading and clears both messages.
 * It then either stores the sheet with an optional notice, or turns the exception message into an
 * error text or a session-expired event. Errors are sorted by substring checks on the message,
 * tried in the order unauthorized, forbidden, not found.
 */
package com.solbevan.mobile.presentation.stats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solbevan.mobile.data.repository.StatisticsRepository
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class StatisticsReportSheetViewModel(
    private val repository: StatisticsRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(StatisticsReportSheetUiState())
    val uiState: StateFlow<StatisticsReportSheetUiState> = _uiState.asStateFlow()

    /**
     * The buffered channel lets a session-expired event wait until it is collected, without
     * suspending the load, and receiveAsFlow hands each event to a single collector.
     */
    private val _events = Channel<StatisticsReportSheetUiEvent>(Channel.BUFFERED)
    val events: Flow<StatisticsReportSheetUiEvent> = _events.receiveAsFlow()

    fun load(
        folder: String,
        year: Int,
        reportId: String?,
        reportNumero: String?,
        reportDate: String?
    ) {
        viewModelScope.launch {
            // The previous sheet is not cleared here, so a reload keeps it in state until new data
            // replaces it.
            _uiState.update { it.copy(isLoading = true, errorMessage = null, emptyMessage = null) }
            try {
                val cached = repository.getReportSheet(
                    folder,
                    year,
                    reportId,
                    reportNumero,
                    reportDate
                )
                val sheet = cached.data
                // A blank resolution is checked before the cache flag. A blank cached sheet gets
                // the cache-specific empty text, a blank fresh sheet gets the generic one, and a
                // non-blank cached sheet gets only the offline notice.
                val emptyMessage = when {
                    sheet.resolution.trim().isEmpty() && cached.fromCache -> "Aucune fiche disponible dans le cache local."
                    sheet.resolution.trim().isEmpty() -> "Aucune resolucion."
                    cached.fromCache -> "Affichage hors ligne depuis le cache local."
                    else -> null
                }
                _uiState.update { it.copy(isLoading = false, sheet = sheet, emptyMessage = emptyMessage) }
            } catch (exception: Exception) {
                // A null message becomes empty, matches no check, and ends in the generic error
                // shown with a dash.
                val message = exception.message.orEmpty()
                when {
                    // No error text is set for a 401; only the SessionExpired event reports it.
                    isUnauthorized(message) -> {
                        _uiState.update { it.copy(isLoading = false) }
                        _events.send(StatisticsReportSheetUiEvent.SessionExpired)
                    }
                    isForbidden(message) -> {
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                errorMessage = "Acces refuse sur la fiche rapport (403)."
                            )
                        }
                    }
                    isNotFound(message) -> {
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                errorMessage = "Fiche rapport introuvable (404)."
                            )
                        }
                    }
                    else -> {
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                errorMessage = "Erreur fiche rapport: ${message.ifBlank { "-" }}"
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Lowercasing makes the check case-insensitive, so "HTTP 401 Unauthorized" and "UNAUTHORIZED"
     * both match.
     */
    private fun isUnauthorized(message: String): Boolean {
        val normalized = message.lowercase()
        return normalized.contains("401") || normalized.contains("unauthorized")
    }

    private fun isForbidden(message: String): Boolean {
        val normalized = message.lowercase()
        return normalized.contains("403") || normalized.contains("forbidden") || normalized.contains("acces refuse")
    }

    private fun isNotFound(message: String): Boolean {
        val normalized = message.lowercase()
        return normalized.contains("404") || normalized.contains("not found") || normalized.contains("introuvable")
    }
}
