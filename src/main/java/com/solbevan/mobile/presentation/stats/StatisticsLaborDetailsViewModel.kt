/*
 * Loads the detail reports for one folder, year and category and publishes them as a single UI
 * state, with one-off events sent through a separate buffered channel. load sends the labor
 * categories to getLaborDetails and every other category to getReportDetails, then derives an
 * empty or offline notice from the result. Failures are sorted by matching text in the exception
 * message: an unauthorized failure sends SessionExpired instead of showing an error, forbidden and
 * not found get fixed messages, and anything else shows the raw message.
 */
package com.solbevan.mobile.presentation.stats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solbevan.mobile.data.repository.StatisticsRepository
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class StatisticsLaborDetailsViewModel(
    private val repository: StatisticsRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(StatisticsLaborDetailsUiState())
    val uiState: StateFlow<StatisticsLaborDetailsUiState> = _uiState.asStateFlow()

    /**
     * Each event goes to one collector once, and events sent while nobody is collecting wait in
     * the buffer; they are not replayed the way the state is.
     */
    private val _events = Channel<StatisticsLaborDetailsUiEvent>(Channel.BUFFERED)
    val events: Flow<StatisticsLaborDetailsUiEvent> = _events.receiveAsFlow()

    fun load(folder: String, year: Int, category: String) {
        viewModelScope.launch {
            // Old error and empty messages are cleared before the request so a retry shows no
            // stale text, while the previous details stay visible until new data arrives.
            _uiState.update { it.copy(isLoading = true, errorMessage = null, emptyMessage = null) }
            try {
                val result = if (isLaborCategory(category)) {
                    repository.getLaborDetails(folder = folder, year = year, category = category)
                } else {
                    repository.getReportDetails(folder = folder, year = year, category = category)
                }
                _uiState.update {
                    val details = result.data
                    it.copy(
                        isLoading = false,
                        details = details,
                        emptyMessage = when {
                            // The order of these checks matters: an empty result from the cache
                            // gets the cache-specific text, and a non-empty result from the cache
                            // gets the offline notice.
                            details.reports.isEmpty() && result.fromCache -> "Aucune information dans le cache local."
                            details.reports.isEmpty() -> "Aucune information."
                            result.fromCache -> "Affichage hors ligne depuis le cache local."
                            else -> null
                        }
                    )
                }
            } catch (exception: Exception) {
                // The status is detected only from the message text, so a null message becomes
                // empty, matches nothing and ends in the generic error shown as "-".
                val message = exception.message.orEmpty()
                when {
                    // This check runs first, so a message containing both "401" and "403" counts
                    // as unauthorized; no error message is set because the screen reacts to the
                    // event.
                    isUnauthorized(message) -> {
                        _uiState.update { it.copy(isLoading = false) }
                        _events.send(StatisticsLaborDetailsUiEvent.SessionExpired)
                    }
                    isForbidden(message) -> {
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                errorMessage = "Acces refuse sur ce detail (403)."
                            )
                        }
                    }
                    isNotFound(message) -> {
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                errorMessage = "Detail introuvable (404)."
                            )
                        }
                    }
                    else -> {
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                errorMessage = "Erreur detail: ${message.ifBlank { "-" }}"
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Case and surrounding spaces are ignored, so " Main " is treated as a labor category.
     */
    private fun isLaborCategory(category: String): Boolean {
        return when (category.trim().lowercase()) {
            "piquet", "main", "night" -> true
            else -> false
        }
    }

    private fun isUnauthorized(message: String): Boolean {
        val value = message.lowercase()
        // The codes are matched as substrings, so "401" anywhere in the message counts, even
        // inside a longer number.
        return value.contains("401") || value.contains("unauthorized")
    }

    private fun isForbidden(message: String): Boolean {
        val value = message.lowercase()
        return value.contains("403") || value.contains("forbidden") || value.contains("acces refuse")
    }

    private fun isNotFound(message: String): Boolean {
        val value = message.lowercase()
        return value.contains("404") || value.contains("not found") || value.contains("introuvable")
    }
}
