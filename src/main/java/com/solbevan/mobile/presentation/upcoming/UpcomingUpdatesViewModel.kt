/*
 * Shows and edits a shared text of upcoming additions, loading it from a recent cache or the
 * network and saving edits through the repository. onSheetOpened starts loading once, and each
 * successful load or save passes through publishSuccess, which rebuilds the UI state in one
 * update. Screen state lives in one StateFlow, while one-off toasts go through a buffered channel
 * read as a flow. Text is compared after normalizing, so edits to line endings or outer whitespace
 * alone never count as unsaved.
 */
package com.solbevan.mobile.presentation.upcoming

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solbevan.mobile.data.repository.UpcomingUpdatesRepository
import com.solbevan.mobile.domain.model.UpcomingUpdatesInfo
import com.solbevan.mobile.presentation.shared.DateFormatter
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update

class UpcomingUpdatesViewModel(
    private val repository: UpcomingUpdatesRepository
) : ViewModel() {

    /**
     * Starts as loading, so the UI shows progress before onSheetOpened triggers any fetch.
     */
    private val _uiState = MutableStateFlow(UpcomingUpdatesUiState(isLoading = true))
    val uiState: StateFlow<UpcomingUpdatesUiState> = _uiState.asStateFlow()

    /**
     * Each event reaches one collector, and events sent while nobody collects wait in the buffer.
     */
    private val _events = Channel<UpcomingUpdatesUiEvent>(Channel.BUFFERED)
    val events: Flow<UpcomingUpdatesUiEvent> = _events.receiveAsFlow()

    private var initialized = false

    fun onSheetOpened() {
        // Repeat calls do nothing. retry is the way to fetch again.
        if (initialized) return
        initialized = true
        loadInitial()
    }

    fun retry() {
        fetchFromNetwork(showLoading = true)
    }

    fun onDraftChanged(value: String) {
        // Content "abc" with draft "abc  \r\n" normalizes to equal text, so hasUnsavedChanges
        // stays false.
        val normalized = normalizeContent(value)
        _uiState.update {
            val normalizedContent = normalizeContent(it.content)
            it.copy(
                editableContent = value,
                hasUnsavedChanges = normalized != normalizedContent
            )
        }
    }

    fun saveChanges() {
        val current = _uiState.value
        if (!current.canManage || current.isSaving) return

        val normalized = normalizeContent(current.editableContent)
        // Stops only when the normalized texts match and no unsaved flag is set.
        if (normalized == normalizeContent(current.content) && !current.hasUnsavedChanges) return

        viewModelScope.launch {
            _uiState.update { it.copy(isSaving = true) }

            try {
                // The normalized draft is sent, not the raw text.
                val updated = repository.updateUpcomingUpdates(normalized)
                // publishSuccess keeps the draft, then rechecks it against the returned content,
                // so the unsaved flag clears when the server stores the text as sent.
                publishSuccess(updated, fromCache = false, isRefreshing = false)
                _events.send(UpcomingUpdatesUiEvent.ToastMessage("Ajouts a venir enregistres."))
            } catch (e: Exception) {
                // Only the saving flag resets. The draft and the unsaved flag stay, so the user
                // can save again.
                _uiState.update { it.copy(isSaving = false) }
                val errorMessage = e.message?.takeIf { it.isNotBlank() } ?: DEFAULT_ERROR
                _events.send(UpcomingUpdatesUiEvent.ToastMessage("Echec sauvegarde: $errorMessage"))
            }
        }
    }

    private fun loadInitial() {
        // Accepts a cache no older than CACHE_MAX_AGE_MS, which is 600000 ms.
        val cache = repository.getFreshCache(CACHE_MAX_AGE_MS)
        if (cache != null) {
            // Cached data shows at once as refreshing while the network fetch runs in the
            // background.
            publishSuccess(cache, fromCache = false, isRefreshing = true)
            fetchFromNetwork(showLoading = false, silentOnError = true)
        } else {
            fetchFromNetwork(showLoading = true)
        }
    }

    private fun fetchFromNetwork(showLoading: Boolean, silentOnError: Boolean = false) {
        viewModelScope.launch {
            // A full load clears any offline or error state. A background refresh only sets the
            // refreshing flag.
            if (showLoading) {
                _uiState.update {
                    it.copy(
                        isLoading = true,
                        isRefreshing = false,
                        isSaving = false,
                        isOffline = false,
                        errorMessage = null
                    )
                }
            } else if (silentOnError) {
                _uiState.update { it.copy(isRefreshing = true, errorMessage = null) }
            }

            try {
                val fresh = repository.getUpcomingUpdates()
                publishSuccess(fresh, fromCache = false, isRefreshing = false)
            } catch (e: Exception) {
                // Fall back to any cached copy, shown as offline
                val fallback = repository.getAnyCache()
                if (fallback != null) {
                    publishSuccess(fallback, fromCache = true, isRefreshing = false)
                } else {
                    // With no cache, everything is cleared and canManage turns false, so the error
                    // state offers no editing.
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            isRefreshing = false,
                            isSaving = false,
                            isOffline = false,
                            canManage = false,
                            updatedAtLabel = "-",
                            content = "",
                            editableContent = "",
                            hasUnsavedChanges = false,
                            isEmpty = false,
                            errorMessage = e.message?.takeIf { msg -> msg.isNotBlank() } ?: DEFAULT_ERROR
                        )
                    }
                }
            }
        }
    }

    private fun publishSuccess(data: UpcomingUpdatesInfo, fromCache: Boolean, isRefreshing: Boolean) {
        val normalizedRemote = normalizeContent(data.content)
        // Prefers the formatted timestamp, then the raw string, then "-".
        val updatedAtLabel = when {
            data.updatedAtTs != null -> DateFormatter.format(data.updatedAtTs)
            data.updatedAtRaw.isNotBlank() -> data.updatedAtRaw
            else -> "-"
        }

        // Keep the user's unsaved draft when editing is still allowed
        val current = _uiState.value
        // The draft survives only if both the old and new data allow managing and it has unsaved
        // changes. Otherwise remote content replaces it.
        val nextEditable = if (data.canManage && current.canManage && current.hasUnsavedChanges) {
            current.editableContent
        } else {
            normalizedRemote
        }

        _uiState.update {
            it.copy(
                isLoading = false,
                isRefreshing = isRefreshing,
                isSaving = false,
                isOffline = fromCache,
                canManage = data.canManage,
                updatedAtLabel = updatedAtLabel,
                content = normalizedRemote,
                editableContent = nextEditable,
                hasUnsavedChanges = data.canManage && normalizeContent(nextEditable) != normalizedRemote,
                isEmpty = normalizedRemote.isBlank(),
                errorMessage = null
            )
        }
    }

    private fun normalizeContent(raw: String): String {
        // For example, " a\r\nb \n" becomes "a\nb".
        return raw.replace("\r\n", "\n").trim()
    }

    private companion object {
        private const val CACHE_MAX_AGE_MS = 10 * 60 * 1000L
        private const val DEFAULT_ERROR = "Erreur reseau/API"
    }
}
