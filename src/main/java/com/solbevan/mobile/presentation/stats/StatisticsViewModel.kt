/*
 * Drives a statistics screen by keeping one state flow of screen state and a buffered channel of
 * one-shot events such as navigation, toasts and session expiry. For the selected year, loadData
 * loads the user, then the BINSA export status for admins, then the overview, then the
 * per-database statistics. Each call cancels the load still in progress. initialize, reload and
 * changeYear start loads, and the end of export polling starts one too. Failures are sorted by
 * searching exception messages for status codes or keywords: unauthorized ones send
 * SessionExpired, forbidden ones show access denied, and others fall back to the local cache or to
 * the data already on screen. Admins can start a BINSA export, which is then polled until the
 * server reports it is no longer running.
 */
package com.solbevan.mobile.presentation.stats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solbevan.mobile.data.repository.AuthRepository
import com.solbevan.mobile.data.repository.StatisticsRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class StatisticsViewModel(
    private val authRepository: AuthRepository,
    private val repository: StatisticsRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(StatisticsUiState())
    val uiState: StateFlow<StatisticsUiState> = _uiState.asStateFlow()

    /**
     * With a buffered channel, send does not suspend while there is room in the buffer. With
     * receiveAsFlow, each event reaches a single collector and is not replayed to later
     * collectors.
     */
    private val _events = Channel<StatisticsUiEvent>(capacity = Channel.BUFFERED)
    val events = _events.receiveAsFlow()

    /**
     * Only initialize reads this flag, so later initialize calls are ignored; reload and
     * changeYear still start loads.
     */
    private var initialized = false
    /**
     * Set while pollBinsaExportStatusAndRefresh runs, so a second call returns at once instead of
     * starting a second polling loop.
     */
    private var isPollingExportStatus = false
    /**
     * Holds the current load so the next loadData can cancel it before starting its own.
     */
    private var loadJob: Job? = null

    fun initialize() {
        if (initialized) return
        initialized = true
        loadData(isRefresh = false)
    }

    fun reload() {
        loadData(isRefresh = true)
    }

    fun changeYear(year: Int) {
        _uiState.update {
            // Clamps the year, so 2015 becomes 2019 and 2150 becomes 2100. If the year changes,
            // the old overview and databases are cleared, so nothing from the previous year stays
            // visible or becomes the fallback in loadData. If it stays the same, the state is
            // unchanged, but the load below still runs.
            val newYear = year.coerceIn(2019, 2100)
            if (newYear == it.selectedYear) it
            else it.copy(selectedYear = newYear, overview = null, databases = emptyList())
        }
        loadData(isRefresh = false)
    }

    fun openDetails(folder: String, technician: String, category: StatisticsHourCategory) {
        // The year is read before launching, so the event carries the year selected when the user
        // tapped.
        val year = _uiState.value.selectedYear
        viewModelScope.launch {
            _events.send(
                StatisticsUiEvent.OpenDetails(
                    folder = folder,
                    technician = technician,
                    year = year,
                    category = category
                )
            )
        }
    }

    fun triggerBinsaExport() {
        val state = _uiState.value
        // canManageBinsaExport is set by loadData from user.isAdmin(). Until a load has finished
        // it keeps the state's default, and the call returns without feedback.
        if (!state.canManageBinsaExport) return
        // isExportBinsaLaunching covers the gap between the request and the first status poll, so
        // a double tap is also turned into a toast.
        if (state.exportBinsaRunning || state.isExportBinsaLaunching) {
            viewModelScope.launch {
                _events.send(StatisticsUiEvent.ToastMessage("Un export BINSA est deja en cours."))
            }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isExportBinsaLaunching = true, errorMessage = null) }
            try {
                val year = _uiState.value.selectedYear
                val triggered = repository.triggerBinsaExport(year = year)
                // A blank server message is replaced by the default text.
                val message = triggered.message.ifBlank { "Export BINSA demarre." }
                _uiState.update {
                    it.copy(
                        isExportBinsaLaunching = true,
                        exportBinsaRunning = true,
                        exportBinsaMessage = message
                    )
                }
                // Suspends this coroutine until polling stops, so the catch below also sees
                // failures that escape polling.
                pollBinsaExportStatusAndRefresh()
            } catch (exception: Exception) {
                val raw = exception.message.orEmpty()
                if (isUnauthorized(raw)) {
                    _uiState.update { it.copy(isExportBinsaLaunching = false) }
                    _events.send(StatisticsUiEvent.SessionExpired)
                    return@launch
                }
                _uiState.update {
                    it.copy(
                        isExportBinsaLaunching = false,
                        errorMessage = "Erreur export BINSA: ${raw.ifBlank { "-" }}"
                    )
                }
            }
        }
    }

    /**
     * Sets the loading or refreshing flag, then makes a series of calls; each failure point either
     * returns with a final state or falls back. Every catch rethrows CancellationException, so a
     * load cancelled by a newer one stops instead of writing stale state.
     */
    private fun loadData(isRefresh: Boolean) {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // Taken before any update. Its overview and databases are the last-resort fallback
            // when network and cache both fail.
            val previous = _uiState.value
            // A refresh uses isRefreshing and keeps accessDenied as it was. A full load uses
            // isLoading and clears accessDenied.
            if (isRefresh) {
                _uiState.update { it.copy(isRefreshing = true, errorMessage = null) }
            } else {
                _uiState.update { it.copy(isLoading = true, accessDenied = false, errorMessage = null) }
            }

            val user = try {
                // Prefers a fresh user from the server. It falls back to the stored user when the
                // refresh returns null or throws.
                authRepository.refreshCurrentUser() ?: authRepository.getCurrentUser()
            } catch (exception: Exception) {
                if (exception is CancellationException) throw exception
                authRepository.getCurrentUser()
            }
            // No user at all means no session: the flags are cleared and the screen is told the
            // session has expired.
            if (user == null) {
                _uiState.update { it.copy(isLoading = false, isRefreshing = false) }
                _events.send(StatisticsUiEvent.SessionExpired)
                return@launch
            }

            // Export status is fetched before the statistics access check, so an admin who is
            // denied statistics still gets the export state.
            val canManageBinsaExport = user.isAdmin()
            var exportRunning = false
            var exportStatus = ""
            if (canManageBinsaExport) {
                try {
                    val status = repository.getBinsaExportStatus()
                    exportRunning = status.running
                    exportStatus = status.message
                } catch (exception: Exception) {
                    if (exception is CancellationException) throw exception
                    val raw = exception.message.orEmpty()
                    if (isUnauthorized(raw)) {
                        _uiState.update { it.copy(isLoading = false, isRefreshing = false) }
                        _events.send(StatisticsUiEvent.SessionExpired)
                        return@launch
                    }
                    // A forbidden status leaves the export message blank and does not stop the
                    // statistics load.
                    if (isForbidden(raw)) {
                        // Non bloquant pour l'affichage des statistiques.
                    } else {
                        // Other failures go into the export message rather than errorMessage, so
                        // the statistics can still load.
                        exportStatus = "Etat export indisponible: ${raw.ifBlank { "-" }}"
                    }
                }
            }

            // Denied users get a cleared screen with accessDenied set, and no statistics request
            // is made.
            if (!user.canAccessStatistics()) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        accessDenied = true,
                        canManageBinsaExport = canManageBinsaExport,
                        exportBinsaRunning = exportRunning,
                        exportBinsaMessage = exportStatus,
                        isExportBinsaLaunching = false,
                        errorMessage = null,
                        emptyMessage = null,
                        overview = null,
                        databases = emptyList(),
                        isUsingOfflineCache = false
                    )
                }
                return@launch
            }

            // Read after changeYear has updated the state, so the new year is requested.
            val year = _uiState.value.selectedYear
            var overview = previous.overview
            var databases = previous.databases
            var fromCache = false

            try {
                val response = repository.getOverview(year = year)
                overview = response.data
                fromCache = response.fromCache
            } catch (exception: Exception) {
                if (exception is CancellationException) throw exception
                val error = exception.message.orEmpty()
                if (isUnauthorized(error)) {
                    _uiState.update { it.copy(isLoading = false, isRefreshing = false) }
                    _events.send(StatisticsUiEvent.SessionExpired)
                    return@launch
                }
                if (isForbidden(error)) {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            isRefreshing = false,
                            accessDenied = true,
                            canManageBinsaExport = canManageBinsaExport,
                            exportBinsaRunning = exportRunning,
                            exportBinsaMessage = exportStatus,
                            isExportBinsaLaunching = false,
                            errorMessage = null,
                            emptyMessage = null,
                            overview = null,
                            databases = emptyList(),
                            isUsingOfflineCache = false
                        )
                    }
                    return@launch
                }
                // Repli sur le cache local, sinon sur les donnees deja affichees.
                val cachedOverview = repository.getCachedOverview(year)
                // First fallback is the local cache. Failing that, the overview already shown is
                // kept and marked as cached. Otherwise there is no overview.
                if (cachedOverview != null) {
                    overview = cachedOverview.data
                    fromCache = true
                } else if (overview != null) {
                    fromCache = true
                } else {
                    overview = null
                }
            }

            try {
                val response = repository.getDatabases(year = year)
                databases = response.data
                // Either source being cached marks the screen as offline. For example, a live
                // overview with cached databases gives true.
                fromCache = fromCache || response.fromCache
                // On success, emptyMessage is set only when the database list is empty, even if an
                // overview exists.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        accessDenied = false,
                        canManageBinsaExport = canManageBinsaExport,
                        exportBinsaRunning = exportRunning,
                        exportBinsaMessage = exportStatus,
                        isExportBinsaLaunching = false,
                        errorMessage = null,
                        emptyMessage = if (databases.isEmpty()) "Aucune information." else null,
                        overview = overview,
                        databases = databases,
                        isUsingOfflineCache = fromCache
                    )
                }
            } catch (exception: Exception) {
                if (exception is CancellationException) throw exception
                val error = exception.message.orEmpty()
                if (isUnauthorized(error)) {
                    _uiState.update { it.copy(isLoading = false, isRefreshing = false) }
                    _events.send(StatisticsUiEvent.SessionExpired)
                    return@launch
                }
                if (isForbidden(error)) {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            isRefreshing = false,
                            accessDenied = true,
                            canManageBinsaExport = canManageBinsaExport,
                            exportBinsaRunning = exportRunning,
                            exportBinsaMessage = exportStatus,
                            isExportBinsaLaunching = false,
                            errorMessage = null,
                            emptyMessage = null,
                            overview = null,
                            databases = emptyList(),
                            isUsingOfflineCache = false
                        )
                    }
                    return@launch
                }
                val cachedDatabases = repository.getCachedDatabases(year)
                // Uses cached databases if present, otherwise the list already shown, which may be
                // empty.
                val data = cachedDatabases?.data ?: databases
                // Shows whatever exists. For example, with no cached or previous databases but an
                // overview, the screen shows the overview, an empty list and "Aucune
                // information.", with isUsingOfflineCache true.
                if (data.isNotEmpty() || overview != null) {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            isRefreshing = false,
                            accessDenied = false,
                            canManageBinsaExport = canManageBinsaExport,
                            exportBinsaRunning = exportRunning,
                            exportBinsaMessage = exportStatus,
                            isExportBinsaLaunching = false,
                            errorMessage = null,
                            emptyMessage = if (data.isEmpty()) "Aucune information." else null,
                            overview = overview,
                            databases = data,
                            isUsingOfflineCache = true
                        )
                    }
                    return@launch
                }
                // The 404 case and the generic error case clear the overview but leave databases
                // and emptyMessage as they already are in the state.
                if (isNotFound(error)) {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            isRefreshing = false,
                            canManageBinsaExport = canManageBinsaExport,
                            exportBinsaRunning = exportRunning,
                            exportBinsaMessage = exportStatus,
                            isExportBinsaLaunching = false,
                            errorMessage = "Aucune statistique disponible (404).",
                            overview = null,
                            isUsingOfflineCache = false
                        )
                    }
                    return@launch
                }
                // Generic failure: the raw exception text is shown, or "-" if it is blank.
                // accessDenied is not touched in this branch or the 404 branch.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        canManageBinsaExport = canManageBinsaExport,
                        exportBinsaRunning = exportRunning,
                        exportBinsaMessage = exportStatus,
                        isExportBinsaLaunching = false,
                        errorMessage = "Erreur stats: ${error.ifBlank { "-" }}",
                        overview = null,
                        isUsingOfflineCache = false
                    )
                }
            }
        }
    }

    /**
     * Polls at most 40 times, waiting 3000 ms after each running status, which is about two
     * minutes of waiting before giving up. Each poll copies the server's running flag into both
     * export flags. Once the export stops, a refresh load is launched separately in viewModelScope
     * and is not awaited.
     */
    private suspend fun pollBinsaExportStatusAndRefresh() {
        if (isPollingExportStatus) return
        isPollingExportStatus = true
        try {
            repeat(MAX_EXPORT_STATUS_POLLS) {
                try {
                    val status = repository.getBinsaExportStatus()
                    val message = status.message
                        .ifBlank { if (status.running) "Execution en cours." else "Inactif." }

                    _uiState.update {
                        it.copy(
                            isExportBinsaLaunching = status.running,
                            exportBinsaRunning = status.running,
                            exportBinsaMessage = message
                        )
                    }

                    // A finished export changes the statistics, so they are reloaded as a refresh,
                    // which keeps the current data visible.
                    if (!status.running) {
                        loadData(isRefresh = true)
                        return
                    }
                    delay(EXPORT_STATUS_POLL_DELAY_MS)
                } catch (exception: Exception) {
                    val raw = exception.message.orEmpty()
                    // Unauthorized ends polling with SessionExpired. Any other error ends polling
                    // with an error message, and exportBinsaRunning keeps its last polled value.
                    if (isUnauthorized(raw)) {
                        _uiState.update { it.copy(isExportBinsaLaunching = false) }
                        _events.send(StatisticsUiEvent.SessionExpired)
                        return
                    }
                    _uiState.update {
                        it.copy(
                            isExportBinsaLaunching = false,
                            exportBinsaMessage = "Etat export indisponible: ${raw.ifBlank { "-" }}"
                        )
                    }
                    return
                }
            }

            // Reached only when every poll reported running. The launching flag is cleared, but
            // exportBinsaRunning stays true, so triggerBinsaExport keeps refusing with a toast
            // until a later load reports otherwise.
            _uiState.update {
                it.copy(isExportBinsaLaunching = false)
            }
        } finally {
            // Runs on normal return and on exceptions, so a later export can poll again.
            isPollingExportStatus = false
        }
    }

    /**
     * Case-insensitive substring match on the exception message. For example, "HTTP 401
     * Unauthorized" matches, and so does any message that merely contains "401".
     */
    private fun isUnauthorized(message: String): Boolean {
        val lower = message.lowercase()
        return lower.contains("401") || lower.contains("unauthorized")
    }

    /**
     * Also matches "acces refuse" in any case. Callers check isUnauthorized first, so a message
     * containing both "401" and "403" is treated as unauthorized.
     */
    private fun isForbidden(message: String): Boolean {
        val lower = message.lowercase()
        return lower.contains("403") || lower.contains("forbidden") || lower.contains("acces refuse")
    }

    /**
     * Used only on the databases failure path, after the unauthorized, forbidden and cache
     * fallbacks have been ruled out.
     */
    private fun isNotFound(message: String): Boolean {
        val lower = message.lowercase()
        return lower.contains("404") || lower.contains("not found") || lower.contains("introuvable")
    }

    private companion object {
        /**
         * Forty polls at 3000 ms each give the total wait used by pollBinsaExportStatusAndRefresh.
         */
        private const val MAX_EXPORT_STATUS_POLLS = 40
        private const val EXPORT_STATUS_POLL_DELAY_MS = 3000L
    }
}
