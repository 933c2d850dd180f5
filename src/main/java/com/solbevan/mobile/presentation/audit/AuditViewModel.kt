/*
 * Runs an admin audit dashboard screen: screen state is kept in a StateFlow, and one-shot toasts
 * and session-expiry signals go out through a channel. initialize starts the first load once,
 * while reload and applyFilters start refresh loads. Each load cancels the previous one, so only
 * the latest request writes results. A load first re-checks the current user and stops with
 * SessionExpired if there is none, or with access denied if the user is not an admin. Otherwise it
 * fetches the dashboard for the selected days and limit, and sorts failures by their message text
 * into session expiry, access denial or a shown error.
 */
package com.solbevan.mobile.presentation.audit

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solbevan.mobile.data.repository.AuditRepository
import com.solbevan.mobile.data.repository.AuthRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AuditViewModel(
    private val authRepository: AuthRepository,
    private val repository: AuditRepository
) : ViewModel() {

    /**
     * Set by the first initialize call, so later calls return without loading again.
     */
    private var initialized = false

    /**
     * Holds the running load so that the next loadData can cancel it before it starts another.
     */
    private var loadJob: Job? = null

    private val _uiState = MutableStateFlow(AuditUiState())
    val uiState: StateFlow<AuditUiState> = _uiState.asStateFlow()

    /**
     * Each event reaches a single collector, and a send suspends only when the buffer is full.
     */
    private val _events = Channel<AuditUiEvent>(Channel.BUFFERED)
    val events: Flow<AuditUiEvent> = _events.receiveAsFlow()

    fun initialize() {
        if (initialized) {
            return
        }
        initialized = true
        loadData(isRefresh = false)
    }

    fun reload() {
        loadData(isRefresh = true)
    }

    fun applyFilters(
        daysInput: String,
        limitInput: String
    ) {
        // Blank or non-numeric input parses to null, and the current selection is then kept.
        val parsedDays = daysInput.trim().toIntOrNull()
        val parsedLimit = limitInput.trim().toIntOrNull()
        val current = _uiState.value
        // For example, days "120" becomes 90, "abc" keeps the current days, and limit "0" becomes
        // 1.
        val targetDays = (parsedDays ?: current.selectedDays).coerceIn(1, 90)
        val targetLimit = (parsedLimit ?: current.selectedLimit).coerceIn(1, 500)

        // A toast is sent only for non-blank input that fails to parse. Blank input keeps the
        // current value without a message.
        if (parsedDays == null && daysInput.isNotBlank()) {
            viewModelScope.launch {
                _events.send(
                    AuditUiEvent.ToastMessage(
                        "Valeur jours invalide, conservation de la valeur courante."
                    )
                )
            }
        }
        if (parsedLimit == null && limitInput.isNotBlank()) {
            viewModelScope.launch {
                _events.send(
                    AuditUiEvent.ToastMessage(
                        "Valeur limite invalide, conservation de la valeur courante."
                    )
                )
            }
        }

        _uiState.update {
            it.copy(
                selectedDays = targetDays,
                selectedLimit = targetLimit
            )
        }
        // Called after the state update, so loadData reads the new days and limit from _uiState.
        loadData(isRefresh = true)
    }

    private fun loadData(isRefresh: Boolean) {
        // Cancelling here makes the older coroutine throw CancellationException at its next
        // suspension point. The rethrows below keep that exception from being treated as a
        // failure.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _uiState.update {
                // A refresh keeps accessDenied and the shown data and only sets the refreshing
                // flag. A first load sets isLoading and clears accessDenied.
                if (isRefresh) {
                    it.copy(isRefreshing = true, errorMessage = null)
                } else {
                    it.copy(isLoading = true, accessDenied = false, errorMessage = null)
                }
            }

            // If the refresh fails with anything other than cancellation, or returns null, the
            // stored current user is used instead.
            val freshUser = try {
                authRepository.refreshCurrentUser()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                null
            } ?: authRepository.getCurrentUser()
            if (freshUser == null) {
                _uiState.update { it.copy(isLoading = false, isRefreshing = false) }
                _events.send(AuditUiEvent.SessionExpired)
                return@launch
            }
            // A non-admin gets every list and message cleared and the access-denied state set, and
            // no dashboard request is made.
            if (!freshUser.isAdmin()) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        accessDenied = true,
                        errorMessage = null,
                        kpis = emptyList(),
                        daily = emptyList(),
                        topActions = emptyList(),
                        topUsers = emptyList(),
                        recentEvents = emptyList(),
                        emptyMessage = null
                    )
                }
                return@launch
            }

            try {
                val dashboard = repository.getDashboard(
                    days = _uiState.value.selectedDays,
                    limit = _uiState.value.selectedLimit
                )
                // The screen counts as empty only when all five lists are empty.
                val isEmpty = dashboard.kpis.isEmpty() &&
                    dashboard.daily.isEmpty() &&
                    dashboard.topActions.isEmpty() &&
                    dashboard.topUsers.isEmpty() &&
                    dashboard.recentEvents.isEmpty()
                // The days and limit returned with the dashboard replace the selected values, so
                // the screen shows what was actually applied.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        accessDenied = false,
                        errorMessage = null,
                        selectedDays = dashboard.days,
                        selectedLimit = dashboard.limit,
                        kpis = dashboard.kpis,
                        daily = dashboard.daily,
                        topActions = dashboard.topActions,
                        topUsers = dashboard.topUsers,
                        recentEvents = dashboard.recentEvents,
                        emptyMessage = if (isEmpty) "Aucune donnee audit disponible." else null
                    )
                }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                // A missing message becomes empty. It then matches neither check, and the error
                // shows "-".
                val message = error.message.orEmpty()
                // Unauthorized is checked first, so a message that fits both checks leads to
                // session expiry.
                if (isUnauthorized(message)) {
                    _uiState.update { it.copy(isLoading = false, isRefreshing = false) }
                    _events.send(AuditUiEvent.SessionExpired)
                    return@launch
                }
                if (isForbidden(message)) {
                    _uiState.update {
                                it.copy(
                                    isLoading = false,
                                    isRefreshing = false,
                                accessDenied = true,
                                errorMessage = null,
                                kpis = emptyList(),
                                daily = emptyList(),
                                topActions = emptyList(),
                                topUsers = emptyList(),
                                recentEvents = emptyList(),
                                emptyMessage = null
                                )
                            }
                    return@launch
                }
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        errorMessage = "Erreur audit: ${message.ifBlank { "-" }}"
                    )
                }
            }
        }
    }

    /**
     * Case-insensitive substring match: "HTTP 401" and "Unauthorized" both match.
     */
    private fun isUnauthorized(message: String): Boolean {
        val normalized = message.lowercase()
        return "401" in normalized || "unauthorized" in normalized
    }

    /**
     * Case-insensitive substring match on "403", "forbidden" or "acces refuse".
     */
    private fun isForbidden(message: String): Boolean {
        val normalized = message.lowercase()
        return "403" in normalized ||
            "forbidden" in normalized ||
            "acces refuse" in normalized
    }
}
