/*
 * Holds the state for a lift overview screen and its selected lift as a StateFlow, and sends
 * one-off session-expired events through a buffered channel. initialize runs the first load only
 * once, refresh reloads, and selecting a lift fetches that lift's details. Each load checks the
 * current user and their access, fetches the overview, keeps or replaces the selection, and then
 * launches a separate detail load for the selected lift. A failure whose message mentions 401 or
 * unauthorized becomes a session event, and any other failure becomes an error message in the
 * state.
 */
package com.solbevan.mobile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solbevan.mobile.data.repository.AuthRepository
import com.solbevan.mobile.data.repository.Sigma4LiftsRepository
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class Sigma4LiftsViewModel(
    private val authRepository: AuthRepository,
    private val repository: Sigma4LiftsRepository
) : ViewModel() {
    private val _uiState = MutableStateFlow(Sigma4LiftsUiState())
    val uiState: StateFlow<Sigma4LiftsUiState> = _uiState.asStateFlow()

    private val _events = Channel<Sigma4LiftsEvent>(Channel.BUFFERED)
    val events: Flow<Sigma4LiftsEvent> = _events.receiveAsFlow()

    /**
     * Only the first call to initialize starts a load, and refresh bypasses this flag.
     */
    private var initialized = false

    fun initialize() {
        if (initialized) return
        initialized = true
        load(isRefresh = false)
    }

    fun refresh() {
        load(isRefresh = true)
    }

    fun selectTab(tab: Sigma4Tab) {
        _uiState.update { it.copy(selectedTab = tab) }
    }

    fun selectLift(liftId: String) {
        if (liftId.isBlank()) return
        _uiState.update { it.copy(selectedLiftId = liftId) }
        loadLiftDetails(liftId = liftId, force = false)
    }

    private fun load(isRefresh: Boolean) {
        viewModelScope.launch {
            // A first load sets the full loading flag and a refresh sets only the refreshing flag,
            // and any earlier error is cleared before the new attempt.
            _uiState.update { it.copy(isLoading = !isRefresh, isRefreshing = isRefresh, errorMessage = null) }
            // Falls back to the stored user when the refresh returns null or throws, so the user
            // is null only when neither source has one.
            val user = try {
                authRepository.refreshCurrentUser() ?: authRepository.getCurrentUser()
            } catch (e: Exception) {
                authRepository.getCurrentUser()
            }
            // The loading flags set above are not cleared here, so the event is the only outcome.
            if (user == null) {
                _events.send(Sigma4LiftsEvent.SessionExpired)
                return@launch
            }
            if (!user.canAccessSigma4Lifts()) {
                _uiState.update { it.copy(isLoading = false, isRefreshing = false, errorMessage = "Acces refuse (403).") }
                return@launch
            }
            try {
                val overview = repository.getOverview(isRefresh)
                val currentSelected = _uiState.value.selectedLiftId
                // Keep the current selection if it is still listed, otherwise fall back to the first lift.
                val selected = currentSelected.takeIf { id -> overview.lifts.any { it.id == id } }
                    ?: overview.lifts.firstOrNull()?.id
                    ?: ""
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        errorMessage = null,
                        overview = overview,
                        selectedLiftId = selected
                    )
                }
                // An empty id means the overview listed no lifts, so no detail load starts;
                // isRefresh is passed on as force.
                if (selected.isNotBlank()) {
                    loadLiftDetails(liftId = selected, force = isRefresh)
                }
            } catch (throwable: Exception) {
                val message = throwable.message.orEmpty()
                if (message.isUnauthorizedMessage()) {
                    _events.send(Sigma4LiftsEvent.SessionExpired)
                } else {
                    _uiState.update { it.copy(isLoading = false, isRefreshing = false, errorMessage = message.ifBlank { "-" }) }
                }
            }
        }
    }

    private fun loadLiftDetails(liftId: String, force: Boolean) {
        viewModelScope.launch {
            try {
                // The two calls run one after the other, so if either throws, neither result is
                // stored.
                val readOnly = repository.getLiftReadOnly(liftId, 100)
                val status = repository.getLiftStatus(liftId, force)
                // Discards the result if another lift was selected in the meantime; for example,
                // selecting B while A's details load leaves A's response unused.
                _uiState.update { if (it.selectedLiftId != liftId) it else it.copy(errorMessage = null, readOnly = readOnly, status = status) }
            } catch (throwable: Exception) {
                val message = throwable.message.orEmpty()
                if (message.isUnauthorizedMessage()) {
                    _events.send(Sigma4LiftsEvent.SessionExpired)
                } else {
                    _uiState.update { if (it.selectedLiftId != liftId) it else it.copy(errorMessage = message.ifBlank { "-" }) }
                }
            }
        }
    }

    /**
     * The check is case-insensitive and matches anywhere in the text, so a message that merely
     * contains "401" inside another number also counts.
     */
    private fun String.isUnauthorizedMessage(): Boolean {
        val lower = lowercase()
        return lower.contains("401") || lower.contains("unauthorized")
    }
}
