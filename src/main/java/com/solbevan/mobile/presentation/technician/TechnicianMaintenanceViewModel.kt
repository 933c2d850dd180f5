/*
 * Drives a technician maintenance screen that has a to-do tab and a done-history tab. The to-do
 * tab lists installations either from a locally loaded list or from an external search. All screen
 * data lives in one immutable state held in a MutableStateFlow, and one-shot actions such as
 * toasts, navigation and session expiry go through a buffered channel. initialize must run first
 * because it resolves the user, the permissions, the technician identifiers and the starting tab.
 * After that, each user action updates the state and then rebuilds the filtered visible lists
 * through TechnicianMaintenanceListLogic, while loads go through the repository and any 401 ends
 * in a SessionExpired event.
 */
package com.solbevan.mobile.presentation.technician

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.solbevan.mobile.data.repository.ApiHttpException
import com.solbevan.mobile.data.repository.AuthUserSource
import com.solbevan.mobile.data.repository.TechnicianMaintenanceRepository
import com.solbevan.mobile.domain.model.AppUser
import com.solbevan.mobile.domain.model.MaintenanceDateFilter
import com.solbevan.mobile.domain.model.MaintenanceListTab
import com.solbevan.mobile.domain.model.MaintenanceSearchMode

import java.io.IOException
import java.util.Locale

import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update

class TechnicianMaintenanceViewModel(
    private val authSource: AuthUserSource,
    private val repository: TechnicianMaintenanceRepository
) : ViewModel() {
    /**
     * Every change goes through update with a lambda that reads the current state, so quick
     * changes made in a row do not overwrite each other's fields.
     */
    private val _uiState = MutableStateFlow(TechnicianMaintenanceUiState())
    val uiState = _uiState.asStateFlow()
    /**
     * receiveAsFlow hands each event to exactly one collector, once, so a toast or navigation is
     * not replayed when the screen collects again; the buffer lets senders continue without
     * waiting for the collector until it fills.
     */
    private val _events = Channel<TechnicianMaintenanceUiEvent>(Channel.BUFFERED)
    val events = _events.receiveAsFlow()
    /**
     * The flag is set before the coroutine starts, so a second call returns at once even while the
     * first load is still running.
     */
    private var initialized = false
    /**
     * Holds the pending debounced or external search so that a newer query can cancel it and only
     * the latest one reaches the repository.
     */
    private var searchJob: Job? = null

    fun initialize() {
        if (initialized) {
            return
        }
        initialized = true
        viewModelScope.launch {
            // A null user from both the refresh and the cached lookup is treated as an expired
            // session, and nothing else is loaded.
            val currentUser = refreshUserWithFallback()
            if (currentUser == null) {
                _events.send(TechnicianMaintenanceUiEvent.SessionExpired)
                return@launch
            }
            val options = currentUser.technicianMenuOptions()
            // Without menu access the screen is only marked forbidden; the options are still
            // stored so the UI can read them, and no list is loaded.
            if (!currentUser.canAccessTechnicianMenu()) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        isForbidden = true,
                        technicianMenuOptions = options
                    )
                }
                return@launch
            }
            val todoEnabled = options.maintenance.access && options.maintenance.todo
            val historyEnabled = options.maintenance.access && options.maintenance.history
            _uiState.update { state ->
                val identifiers = currentUser.technicianIdentifiersFor(options.allowedSectors)
                state.copy(
                    isForbidden = false,
                    technicianMenuOptions = options,
                    technicianIdentifiers = identifiers,
                    selectedTab = if (!todoEnabled && historyEnabled) {
                        MaintenanceListTab.DONE
                    } else {
                        state.selectedTab
                    }
                )
            }
            // Reads the value after the update on purpose, because the tab may just have been
            // switched to DONE above.
            if (_uiState.value.selectedTab == MaintenanceListTab.DONE) {
                loadDoneMaintenances(isRefreshing = false)
            } else {
                loadLocalInstallations(isRefreshing = false)
            }
        }
    }

    /**
     * Order of choice: the history tab reloads the done list, and otherwise the search mode picks
     * the local reload or a forced external search that skips the same-query shortcut.
     */
    fun refresh() {
        viewModelScope.launch {
            if (_uiState.value.selectedTab == MaintenanceListTab.DONE) {
                loadDoneMaintenances(isRefreshing = true)
                return@launch
            }
            if (_uiState.value.searchMode == MaintenanceSearchMode.LOCAL) {
                loadLocalInstallations(isRefreshing = true)
            } else {
                runExternalSearch(_uiState.value.searchQuery, isRefreshing = true, force = true)
            }
        }
    }

    /**
     * The search mode only applies to the to-do tab, so changes made on DONE are ignored;
     * switching mode clears the multi-selection because selected ids belong to the list that was
     * shown before.
     */
    fun updateSearchMode(mode: MaintenanceSearchMode) {
        if (_uiState.value.selectedTab == MaintenanceListTab.DONE) {
            return
        }
        _uiState.update {
            it.copy(
                searchMode = mode,
                selectedInstallationIds = emptySet(),
                isMultiSelectionMode = false,
                errorMessage = null
            )
        }
        if (mode == MaintenanceSearchMode.LOCAL) {
            recomputeVisibleInstallations()
        } else {
            // Runs at once with no debounce; runExternalSearch still skips the network when the
            // current query already equals the last successful external query.
            scheduleSearch(immediate = true)
        }
    }

    /**
     * Checks permissions before any state changes, so a denied tab leaves the current tab, filter
     * and selection as they were and only shows a toast.
     */
    fun selectTab(tab: MaintenanceListTab) {
        val state = _uiState.value
        if (tab == MaintenanceListTab.DONE && !state.canViewHistory) {
            viewModelScope.launch {
                _events.send(TechnicianMaintenanceUiEvent.ToastMessage("Historique maintenance non autorise."))
            }
            return
        }
        if (tab == MaintenanceListTab.TODO && !state.canViewTodo) {
            viewModelScope.launch {
                _events.send(TechnicianMaintenanceUiEvent.ToastMessage("Saisie maintenance non autorisee."))
            }
            return
        }
        _uiState.update {
            it.copy(
                selectedTab = tab,
                selectedDateFilter = if (tab == MaintenanceListTab.DONE && it.selectedDateFilter == MaintenanceDateFilter.OVERDUE) {
                    MaintenanceDateFilter.ALL
                } else {
                    it.selectedDateFilter
                },
                isMultiSelectionMode = false,
                selectedInstallationIds = emptySet()
            )
        }
        if (tab == MaintenanceListTab.DONE) {
            // Starts a load only if none is running, so switching tabs back and forth never stacks
            // history requests; while a load is in flight, the items already held are filtered
            // again.
            if (!_uiState.value.doneMaintenancesLoading) {
                viewModelScope.launch {
                    loadDoneMaintenances(isRefreshing = false)
                }
            } else {
                recomputeVisibleDoneMaintenances()
            }
        } else {
            recomputeVisibleInstallations()
        }
    }

    /**
     * The selection is cleared because the new filter can hide installations that are still
     * selected.
     */
    fun selectDateFilter(filter: MaintenanceDateFilter) {
        _uiState.update {
            it.copy(
                selectedDateFilter = filter,
                selectedInstallationIds = emptySet()
            )
        }
        if (_uiState.value.selectedTab == MaintenanceListTab.DONE) {
            recomputeVisibleDoneMaintenances()
        } else {
            recomputeVisibleInstallations()
        }
    }

    /**
     * The query is stored first so every branch reads it. Local and history filtering run
     * synchronously and cancel any pending external search, while external mode is debounced.
     */
    fun updateSearchQuery(query: String) {
        _uiState.update {
            it.copy(
                searchQuery = query
            )
        }
        if (_uiState.value.selectedTab == MaintenanceListTab.DONE) {
            searchJob?.cancel()
            recomputeVisibleDoneMaintenances()
        } else if (_uiState.value.searchMode == MaintenanceSearchMode.LOCAL) {
            searchJob?.cancel()
            recomputeVisibleInstallations()
        } else {
            scheduleSearch(immediate = false)
        }
    }

    /**
     * When multi-maintenance is not allowed, the mode is forced off and the selection emptied.
     * Otherwise turning the mode off clears the selection and turning it on keeps whatever was
     * there.
     */
    fun toggleMultiSelectionMode() {
        _uiState.update { state ->
            if (!state.canUseMultiMaintenance) {
                state.copy(isMultiSelectionMode = false, selectedInstallationIds = emptySet())
            } else {
                val enabled = !state.isMultiSelectionMode
                state.copy(
                    isMultiSelectionMode = enabled,
                    selectedInstallationIds = if (state.isMultiSelectionMode) emptySet() else state.selectedInstallationIds
                )
            }
        }
    }

    /**
     * Ignored outside multi-selection mode. add returns false when the id is already present, so a
     * second tap on an installation removes it again.
     */
    fun toggleInstallationSelection(installationId: Long) {
        _uiState.update { state ->
            if (!state.canUseMultiMaintenance || !state.isMultiSelectionMode) {
                state
            } else {
                val next = state.selectedInstallationIds.toMutableSet()
                if (!next.add(installationId)) {
                    next.remove(installationId)
                }
                state.copy(selectedInstallationIds = next)
            }
        }
    }

    /**
     * The same permission pair as selectTab is checked against the current tab. Reports opened
     * from the DONE tab are read-only, and the source tag follows the search mode, not the tab.
     */
    fun openInstallation(installationId: Long) {
        val state = _uiState.value
        val isDoneTab = state.selectedTab == MaintenanceListTab.DONE
        if (isDoneTab && !state.canViewHistory) {
            viewModelScope.launch {
                _events.send(TechnicianMaintenanceUiEvent.ToastMessage("Historique maintenance non autorise."))
            }
            return
        }
        if (!isDoneTab && !state.canViewTodo) {
            viewModelScope.launch {
                _events.send(TechnicianMaintenanceUiEvent.ToastMessage("Saisie maintenance non autorisee."))
            }
            return
        }
        val external = state.searchMode == MaintenanceSearchMode.EXTERNAL
        viewModelScope.launch {
            _events.send(
                TechnicianMaintenanceUiEvent.OpenReport(
                    installationId = installationId,
                    source = if (external) "external_search" else "local",
                    externalAccess = external,
                    readOnly = isDoneTab
                )
            )
        }
    }

    /**
     * At least one history reference is required; either id alone is passed on as it is, and the
     * other may be blank.
     */
    fun openDoneMaintenance(eventId: String, reportId: String, installationId: Long) {
        if (!_uiState.value.canViewHistory) {
            viewModelScope.launch {
                _events.send(TechnicianMaintenanceUiEvent.ToastMessage("Historique maintenance non autorise."))
            }
            return
        }
        if (eventId.isBlank() && reportId.isBlank()) {
            viewModelScope.launch {
                _events.send(TechnicianMaintenanceUiEvent.ToastMessage("Reference historique maintenance manquante."))
            }
            return
        }
        viewModelScope.launch {
            _events.send(
                TechnicianMaintenanceUiEvent.OpenReport(
                    installationId = installationId,
                    source = "history",
                    externalAccess = false,
                    readOnly = true,
                    historyEventId = eventId,
                    historyReportId = reportId
                )
            )
        }
    }

    /**
     * Always shows the refreshing indicator, unlike the first load from selectTab.
     */
    fun retryDoneMaintenances() {
        viewModelScope.launch {
            loadDoneMaintenances(isRefreshing = true)
        }
    }

    /**
     * canOpenBatch is checked on a snapshot, and the template id and the batch ids both come from
     * that same snapshot so they match each other.
     */
    fun openBatchReport() {
        val snapshot = _uiState.value
        if (!snapshot.canOpenBatch) {
            return
        }
        val templateId = TechnicianMaintenanceListLogic.computeTemplateInstallationId(
            visibleInstallations = snapshot.visibleInstallations,
            selectedInstallationIds = snapshot.selectedInstallationIds
        )
        // A non-positive id from the list logic means no usable template could be chosen from the
        // selection, so nothing is opened.
        if (templateId <= 0L) {
            viewModelScope.launch { _events.send(TechnicianMaintenanceUiEvent.ToastMessage("Selection batch invalide.")) }
            return
        }
        val external = snapshot.searchMode == MaintenanceSearchMode.EXTERNAL
        viewModelScope.launch {
            _events.send(
                TechnicianMaintenanceUiEvent.OpenReport(
                    installationId = templateId,
                    source = if (external) "external_search" else "local",
                    externalAccess = external,
                    readOnly = false,
                    batchInstallationIds = snapshot.selectedInstallationIds.toList(),
                    templateInstallationId = templateId
                )
            )
        }
    }

    /**
     * A blank or null message leaves any existing success message in place. In local mode the
     * to-do list is reloaded from the repository; in external mode only the visible list is
     * rebuilt, without querying again.
     */
    fun handleReportResult(message: String?) {
        val normalized = message.orEmpty().trim()
        if (normalized.isNotBlank()) {
            _uiState.update { it.copy(successMessage = normalized) }
        }
        if (_uiState.value.searchMode == MaintenanceSearchMode.LOCAL) {
            viewModelScope.launch {
                loadLocalInstallations(isRefreshing = false)
            }
        } else {
            recomputeVisibleInstallations()
        }
    }

    fun dismissSuccessMessage() {
        _uiState.update { it.copy(successMessage = null) }
    }

    fun dismissErrorMessage() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    /**
     * The 250 ms delay can be cancelled, so while the user keeps typing each keystroke cancels the
     * previous job and only the last query, after a pause, is searched.
     */
    private fun scheduleSearch(immediate: Boolean) {
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            if (!immediate) {
                delay(250)
            }
            // The mode is checked again after the delay because the user may have switched to
            // LOCAL in the meantime.
            if (_uiState.value.searchMode == MaintenanceSearchMode.LOCAL) {
                recomputeVisibleInstallations()
            } else {
                runExternalSearch(_uiState.value.searchQuery, isRefreshing = false, force = false)
            }
        }
    }

    /**
     * isLoading is the full-screen spinner and isRefreshing is the pull-to-refresh indicator;
     * exactly one of them is set, depending on the caller.
     */
    private suspend fun loadLocalInstallations(isRefreshing: Boolean) {
        _uiState.update {
            it.copy(
                isLoading = !isRefreshing,
                isRefreshing = isRefreshing,
                errorMessage = null
            )
        }
        try {
            // At most 300 to-do installations are loaded. The visible list is rebuilt only on
            // success, so after a failure the previous items stay on screen together with the
            // error.
            val result = repository.loadTodoInstallations(limit = 300)
            _uiState.update {
                it.copy(
                    isLoading = false,
                    isRefreshing = false,
                    localInstallations = result.data
                )
            }
            recomputeVisibleInstallations()
        } catch (error: ApiHttpException) {
            handleApiError(error)
        } catch (error: IOException) {
            _uiState.update {
                it.copy(
                    isLoading = false,
                    isRefreshing = false,
                    errorMessage = error.message.orEmpty().ifBlank { "Chargement maintenance impossible." }
                )
            }
        }
    }

    /**
     * History uses its own loading and error fields and never touches isLoading, so a history
     * failure does not replace the error shown on the to-do list.
     */
    private suspend fun loadDoneMaintenances(isRefreshing: Boolean) {
        _uiState.update {
            it.copy(
                isRefreshing = isRefreshing,
                errorMessage = null,
                doneMaintenancesLoading = true,
                doneMaintenancesError = null
            )
        }
        try {
            val doneItems = repository.getDoneMaintenances(limit = 300)
            _uiState.update {
                it.copy(
                    doneMaintenancesLoading = false,
                    doneMaintenancesLoaded = true,
                    isRefreshing = false,
                    doneMaintenances = doneItems
                )
            }
            recomputeVisibleDoneMaintenances()
        } catch (error: ApiHttpException) {
            // On 401 no error text is set, because the session-expiry event takes over.
            if (error.statusCode == 401) {
                _events.send(TechnicianMaintenanceUiEvent.SessionExpired)
                return
            }
            _uiState.update {
                it.copy(
                    doneMaintenancesLoading = false,
                    isRefreshing = false,
                    doneMaintenancesError = error.message.orEmpty().ifBlank { "Historique maintenance indisponible." }
                )
            }
        } catch (error: TimeoutCancellationException) {
            _uiState.update {
                it.copy(
                    doneMaintenancesLoading = false,
                    isRefreshing = false,
                    doneMaintenancesError = "Historique maintenance indisponible."
                )
            }
        } catch (error: Exception) {
            _uiState.update {
                it.copy(
                    doneMaintenancesLoading = false,
                    isRefreshing = false,
                    doneMaintenancesError = error.message.orEmpty().ifBlank { "Historique maintenance indisponible." }
                )
            }
        }
    }

    /**
     * The query is used as it is, with no trimming. With force false and a query equal to
     * lastExternalQuery, the stored results are only filtered again, so for example "abc" searched
     * twice makes a single request.
     */
    private suspend fun runExternalSearch(query: String, isRefreshing: Boolean, force: Boolean) {
        val normalized = query
        if (!force && _uiState.value.lastExternalQuery == normalized) {
            recomputeVisibleInstallations()
            return
        }
        _uiState.update {
            it.copy(
                isLoading = !isRefreshing,
                isRefreshing = isRefreshing,
                errorMessage = null
            )
        }
        try {
            // lastExternalQuery is updated only together with successful results, so a query that
            // failed is sent again on the next attempt.
            val result = repository.searchExternalInstallations(normalized)
            _uiState.update {
                it.copy(
                    isLoading = false,
                    isRefreshing = false,
                    externalInstallations = result,
                    lastExternalQuery = normalized
                )
            }
            recomputeVisibleInstallations()
        } catch (error: ApiHttpException) {
            handleApiError(error)
        } catch (error: IOException) {
            _uiState.update {
                it.copy(
                    isLoading = false,
                    isRefreshing = false,
                    errorMessage = error.message.orEmpty().ifBlank { "Recherche externe impossible." }
                )
            }
        }
    }

    /**
     * The search text filters locally only in LOCAL mode; in EXTERNAL mode an empty query is
     * passed, so results from the repository search are not filtered again by text.
     */
    private fun recomputeVisibleInstallations() {
        _uiState.update { state ->
            val source = if (state.searchMode == MaintenanceSearchMode.LOCAL) {
                state.localInstallations
            } else {
                state.externalInstallations
            }
            val visible = TechnicianMaintenanceListLogic.filterInstallations(
                installations = source,
                allowedSectors = state.technicianMenuOptions.allowedSectors,
                currentTechnicianIdentifiers = state.technicianIdentifiers,
                searchMode = state.searchMode,
                tab = state.selectedTab,
                query = if (state.searchMode == MaintenanceSearchMode.LOCAL) state.searchQuery else "",
                dateFilter = state.selectedDateFilter
            )
            // The to-do count always comes from the local list with sector and identifier rules,
            // whatever the current mode or filters, so the badge stays the same while searching
            // externally.
            val todoCount = TechnicianMaintenanceListLogic.countTodoInstallations(
                installations = state.localInstallations,
                allowedSectors = state.technicianMenuOptions.allowedSectors,
                currentTechnicianIdentifiers = state.technicianIdentifiers
            )
            state.copy(
                visibleInstallations = visible,
                todoCount = todoCount
            )
        }
    }

    private fun recomputeVisibleDoneMaintenances() {
        _uiState.update { state ->
            state.copy(
                visibleDoneMaintenances = TechnicianMaintenanceListLogic.filterDoneMaintenances(
                    items = state.doneMaintenances,
                    query = state.searchQuery,
                    dateFilter = state.selectedDateFilter
                )
            )
        }
    }

    /**
     * Any exception from the refresh, and a null refresh result, both fall back to the cached
     * current user.
     */
    private suspend fun refreshUserWithFallback(): AppUser? {
        return try {
            authSource.refreshCurrentUser() ?: authSource.getCurrentUser()
        } catch (error: Exception) {
            authSource.getCurrentUser()
        }
    }

    /**
     * Runs outside a coroutine, so the 401 event is sent from a new launch. In that case the
     * loading flags are left as they are, and for other statuses the exception message, which may
     * be null, becomes the error.
     */
    private fun handleApiError(error: ApiHttpException) {
        if (error.statusCode == 401) {
            viewModelScope.launch {
                _events.send(TechnicianMaintenanceUiEvent.SessionExpired)
            }
            return
        }
        _uiState.update {
            it.copy(
                isLoading = false,
                isRefreshing = false,
                errorMessage = error.message
            )
        }
    }

    /**
     * Values are trimmed, blanks dropped and duplicates removed ignoring case, keeping the first
     * seen; for example username "tech1 ", an empty fullName and sectors ["TECH1", "North"] give
     * ["tech1", "North"].
     */
    private fun AppUser.technicianIdentifiersFor(allowedSectors: List<String>): List<String> {
        return buildList {
            add(username)
            add(fullName)
            addAll(allowedSectors)
        }
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinctBy { it.lowercase(Locale.ROOT) }
    }
}
