/*
 * Loads a planning dashboard and a calendar view, then turns them into a filtered calendar state
 * shown through a StateFlow. One-shot toasts, session-expiry signals and download requests go out
 * through a buffered channel. initialize or reload runs loadModule, which checks the session and
 * access rights, fetches the data (plus runs and exports for admins) and falls back to offline
 * data on failure before calling renderCalendar. Every navigation and filter call also re-runs
 * renderCalendar over the last loaded data. Filter state lives in private mutable fields that are
 * restored once from SessionManager on the first render and saved back after each change.
 */
package com.solbevan.mobile.presentation.planning

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solbevan.mobile.data.repository.AuthRepository
import com.solbevan.mobile.data.repository.PlanningRepository
import com.solbevan.mobile.domain.model.PlanningDashboard
import com.solbevan.mobile.domain.model.PlanningViewData
import com.solbevan.mobile.presentation.shared.PlanningFilterSelection
import com.solbevan.mobile.presentation.shared.SessionManager
import java.time.LocalDate
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel du module planning.
 *
 * Responsabilités:
 * - charger dashboard planning + vue calendaire + historiques runs/exports
 * - exposer un état UI prêt à rendre (header segments, lignes, événements)
 * - gérer les interactions de navigation calendrier et les filtres multi-sélection
 */
class PlanningViewModel(
    private val authRepository: AuthRepository,
    private val planningRepository: PlanningRepository,
    private val sessionManager: SessionManager
) : ViewModel() {

    /**
     * User-facing texts; renderCalendar picks one of the EMPTY_* values as emptyMessage, and the
     * others feed errors and toasts.
     */
    companion object {
        private const val EMPTY_DEFAULT = "Aucune donnee planning disponible."
        private const val EMPTY_FILTERED = "Aucun evenement pour les filtres selectionnes."
        private const val EMPTY_WINDOW = "Aucun evenement pour la periode selectionnee."
        private const val ACCESS_DENIED_MESSAGE = "Acces refuse"
        private const val ERROR_PREFIX = "Echec chargement planning: "
        private const val OFFLINE_CACHE_MESSAGE = "Mode hors reseau: affichage du planning depuis le cache local."
        private const val OFFLINE_RESYNC_MESSAGE = "Planning resynchronise avec le serveur."
    }

    /**
     * Computed once when the ViewModel is built, in the policy zone; goToToday reads the clock
     * again instead of reusing this value.
     */
    private val defaultFocusDate: LocalDate = LocalDate.now(PlanningCalendarPolicy.defaultZone)

    /**
     * The order of this list is the order of the event-type filter chips built in renderCalendar.
     */
    private val allEventTypes = listOf(
        PlanningEventFilterType.INTERVENTION,
        PlanningEventFilterType.UNAVAILABILITY,
        PlanningEventFilterType.ASSIGNMENT
    )
    /**
     * Starting value for both the selected and the available type keys; renderCalendar resets
     * availableEventTypeKeys to this set on every pass.
     */
    private val allEventTypeKeys = allEventTypes.map { it.key }.toSet()

    /**
     * Starts in monthly mode, focused on today's date in the policy zone.
     */
    private val _uiState = MutableStateFlow(
        PlanningUiState(
            selectedMode = PlanningCalendarMode.MONTHLY,
            focusDate = defaultFocusDate
        )
    )
    val uiState: StateFlow<PlanningUiState> = _uiState.asStateFlow()

    /**
     * receiveAsFlow hands each event to a single collector, so a toast is consumed once rather
     * than replayed; send suspends only when the buffer is full.
     */
    private val _events = Channel<PlanningUiEvent>(Channel.BUFFERED)
    val events: Flow<PlanningUiEvent> = _events.receiveAsFlow()

    /**
     * Last loaded data; a failed reload leaves these untouched, so tryUseOfflinePlanningFallback
     * can show them again.
     */
    private var dashboardData: PlanningDashboard? = null
    private var planningData: PlanningViewData? = null

    /**
     * Read together with resourcesAllSelected: while that flag is true, renderCalendar replaces
     * this set with every available key, so resources that appear after a reload are selected
     * automatically.
     */
    private var selectedResourceKeys: Set<String> = emptySet()
    private var selectedEventTypeKeys: Set<String> = allEventTypeKeys
    private var resourcesAllSelected: Boolean = true
    private var eventTypesAllSelected: Boolean = true
    private var availableResourceKeys: Set<String> = emptySet()
    private var availableEventTypeKeys: Set<String> = allEventTypeKeys
    /**
     * Set on the first renderCalendar pass so saved filters are applied once and never overwrite
     * later user choices.
     */
    private var filtersRestored: Boolean = false
    private var initialized: Boolean = false
    /**
     * Previous cache state, compared in handleOfflineCacheTransition so that toasts fire only when
     * the state changes.
     */
    private var wasUsingOfflineCache: Boolean = false

    /** Chargement initial unique. */
    fun initialize() {
        // Later calls, such as after the screen is recreated, do nothing; use reload to fetch
        // again.
        if (initialized) return
        initialized = true
        loadModule(showBlockingLoader = true)
    }

    /** Relance le chargement complet du module planning. */
    fun reload() {
        // Shows the refresh indicator (isRefreshing) instead of the blocking loader.
        loadModule(showBlockingLoader = false)
    }

    fun setMode(mode: PlanningCalendarMode) {
        // Skips the re-render when the mode is unchanged.
        if (_uiState.value.selectedMode == mode) return
        _uiState.update { it.copy(selectedMode = mode) }
        renderCalendar()
    }

    fun setFocusDate(date: LocalDate) {
        if (_uiState.value.focusDate == date) return
        _uiState.update { it.copy(focusDate = date) }
        renderCalendar()
    }

    fun goToToday() {
        // Unlike setFocusDate there is no equality guard, so this always re-renders.
        _uiState.update { it.copy(focusDate = LocalDate.now(PlanningCalendarPolicy.defaultZone)) }
        renderCalendar()
    }

    fun goToPreviousPeriod() {
        // java.time clamps to month end: in MONTHLY mode, going back from 31 March gives 28 or 29
        // February.
        _uiState.update { state ->
            val nextDate = when (state.selectedMode) {
                PlanningCalendarMode.DAILY -> state.focusDate.minusDays(1)
                PlanningCalendarMode.WEEKLY -> state.focusDate.minusWeeks(1)
                PlanningCalendarMode.MONTHLY -> state.focusDate.minusMonths(1)
                PlanningCalendarMode.ANNUAL -> state.focusDate.minusYears(1)
            }
            state.copy(focusDate = nextDate)
        }
        renderCalendar()
    }

    fun goToNextPeriod() {
        _uiState.update { state ->
            val nextDate = when (state.selectedMode) {
                // Month steps can drift: from 31 January, plusMonths gives the end of February,
                // and the next step lands on the 28th or 29th of March, not the 31st.
                PlanningCalendarMode.DAILY -> state.focusDate.plusDays(1)
                PlanningCalendarMode.WEEKLY -> state.focusDate.plusWeeks(1)
                PlanningCalendarMode.MONTHLY -> state.focusDate.plusMonths(1)
                PlanningCalendarMode.ANNUAL -> state.focusDate.plusYears(1)
            }
            state.copy(focusDate = nextDate)
        }
        renderCalendar()
    }

    fun setResourceFilterChecked(resourceKey: String, checked: Boolean) {
        // Keys are trimmed before use, and blank keys are ignored.
        val cleanKey = resourceKey.trim()
        if (cleanKey.isBlank()) return

        // While everything is selected, the implicit 'all' becomes an explicit set first, so
        // unchecking one key keeps the rest: with available {a,b,c}, unchecking b gives {a,c} and
        // the flag turns false.
        val next = if (resourcesAllSelected) {
            availableResourceKeys.toMutableSet()
        } else {
            selectedResourceKeys.toMutableSet()
        }
        if (checked) {
            next += cleanKey
        } else {
            next.remove(cleanKey)
        }
        selectedResourceKeys = next
        // Checking b again gives {a,b,c}, which contains every available key, so the flag turns
        // true again; with no available keys the flag stays false.
        resourcesAllSelected = availableResourceKeys.isNotEmpty() && next.containsAll(availableResourceKeys)
        persistResourceFilterSelection()
        renderCalendar()
    }

    fun selectAllResources() {
        resourcesAllSelected = true
        selectedResourceKeys = availableResourceKeys
        persistResourceFilterSelection()
        renderCalendar()
    }

    fun clearResourceFilters() {
        // An explicit empty selection with the flag false is what makes renderCalendar report
        // EMPTY_FILTERED.
        resourcesAllSelected = false
        selectedResourceKeys = emptySet()
        persistResourceFilterSelection()
        renderCalendar()
    }

    fun setEventTypeFilterChecked(type: PlanningEventFilterType, checked: Boolean) {
        val typeKey = type.key
        // Same toggling rules as for resources; after a render the available type keys are always
        // the three fixed keys.
        val next = if (eventTypesAllSelected) {
            availableEventTypeKeys.toMutableSet()
        } else {
            selectedEventTypeKeys.toMutableSet()
        }
        if (checked) {
            next += typeKey
        } else {
            next.remove(typeKey)
        }
        selectedEventTypeKeys = next
        eventTypesAllSelected = availableEventTypeKeys.isNotEmpty() && next.containsAll(availableEventTypeKeys)
        persistEventTypeFilterSelection()
        renderCalendar()
    }

    fun selectAllEventTypes() {
        eventTypesAllSelected = true
        selectedEventTypeKeys = availableEventTypeKeys
        persistEventTypeFilterSelection()
        renderCalendar()
    }

    fun clearEventTypeFilters() {
        eventTypesAllSelected = false
        selectedEventTypeKeys = emptySet()
        persistEventTypeFilterSelection()
        renderCalendar()
    }

    /** Déclenche un export planning (admin-only côté UI). */
    fun triggerManualExport() {
        val snapshot = _uiState.value
        // Does nothing unless the state allows export management and no export is already in
        // progress.
        if (!snapshot.canManageExports || snapshot.isLaunchingExport) return

        viewModelScope.launch {
            _uiState.update { it.copy(isLaunchingExport = true, errorMessage = null) }
            try {
                val result = planningRepository.triggerManualExport()
                // A blank repository response is replaced by a default confirmation text.
                val feedback = result.ifBlank { "Export planning declenche." }
                _events.send(PlanningUiEvent.ToastMessage(feedback))
                // Reloads without the blocking loader so the export lists pick up the new export.
                loadModule(showBlockingLoader = false)
            } catch (err: Exception) {
                val message = safeMessage(err.message)
                // Failures are classified by message text, and the forbidden check runs before the
                // unauthorized check.
                when {
                    isForbidden(message) -> _events.send(PlanningUiEvent.ToastMessage(ACCESS_DENIED_MESSAGE))
                    isUnauthorized(message) -> _events.send(PlanningUiEvent.SessionExpired)
                    else -> _events.send(PlanningUiEvent.ToastMessage("Echec export planning: $message"))
                }
            } finally {
                // Runs on success and on failure; loadModule starts its own coroutine, so the flag
                // is cleared without waiting for the reload.
                _uiState.update { it.copy(isLaunchingExport = false) }
            }
        }
    }

    fun downloadExport(fileName: String) {
        val cleanFileName = fileName.trim()
        // Blank file names are ignored.
        if (cleanFileName.isBlank()) return

        viewModelScope.launch {
            // The repository builds the URL; the event gives the UI both the URL and the trimmed
            // name so it can open the download.
            val url = planningRepository.exportDownloadUrl(cleanFileName)
            _events.send(
                PlanningUiEvent.OpenExportDownload(
                    url = url,
                    fileName = cleanFileName
                )
            )
        }
    }

    /**
     * Pipeline de chargement:
     * 1) vérif session/role,
     * 2) load dashboard + planning view (rows + events),
     * 3) runs/exports pour les admins,
     * 4) rendu calendar local + application filtres.
     */
    private fun loadModule(showBlockingLoader: Boolean) {
        viewModelScope.launch {
            if (showBlockingLoader) {
                // The blocking loader is used only for the first load; otherwise the refresh
                // indicator is shown. Both paths clear any old error.
                _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            } else {
                _uiState.update { it.copy(isRefreshing = true, errorMessage = null) }
            }

            // Tries to refresh the user from the server; a thrown error or a null result falls
            // back to the locally known user.
            val currentUser = try {
                authRepository.refreshCurrentUser()
            } catch (err: Exception) {
                null
            } ?: authRepository.getCurrentUser()
            // With no user at all, clears both loaders and tells the UI that the session has
            // expired.
            if (currentUser == null) {
                _uiState.update { it.copy(isLoading = false, isRefreshing = false) }
                _events.send(PlanningUiEvent.SessionExpired)
                return@launch
            }
            // Without planning access, the loaded data is dropped so the offline fallback cannot
            // show it later, and the whole state is blanked with an access-denied error.
            if (!currentUser.canAccessPlanning()) {
                dashboardData = null
                planningData = null
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        isLaunchingExport = false,
                        moduleVisible = false,
                        errorMessage = ACCESS_DENIED_MESSAGE,
                        emptyMessage = null,
                        canManageExports = false,
                        lastRuns = emptyList(),
                        exports = emptyList(),
                        headerSegments = emptyList(),
                        rows = emptyList(),
                        resourceFilters = emptyList(),
                        eventTypeFilters = emptyList(),
                        visibleRowCount = 0,
                        visibleEventCount = 0,
                        totalRowCount = 0,
                        totalEventCount = 0,
                        isUsingOfflineCache = false
                    )
                }
                return@launch
            }

            try {
                // Asks the repository for at most 5000 events together with the dashboard.
                val dashboardAndView = planningRepository.loadDashboardAndView(limitEvents = 5000)
                val (dashboard, view) = dashboardAndView.data
                // The repository may return cached data; this flag drives the offline toast and
                // isUsingOfflineCache.
                val usingCache = dashboardAndView.fromCache
                handleOfflineCacheTransition(usingCache = usingCache)

                var runs = dashboard.lastRuns
                var exports = dashboard.exports
                // Admins fetch fresh runs and exports. Each failure on its own falls back to the
                // dashboard's list with a toast and does not fail the load.
                if (currentUser.isAdmin()) {
                    runs = try {
                        planningRepository.getRuns()
                    } catch (error: Exception) {
                        _events.send(PlanningUiEvent.ToastMessage("Runs planning indisponibles: ${safeMessage(error.message)}"))
                        dashboard.lastRuns
                    }
                    exports = try {
                        planningRepository.getExports()
                    } catch (error: Exception) {
                        _events.send(PlanningUiEvent.ToastMessage("Exports planning indisponibles: ${safeMessage(error.message)}"))
                        dashboard.exports
                    }
                }

                // Stored before renderCalendar because the render reads these fields rather than
                // taking parameters.
                dashboardData = dashboard
                planningData = view
                // The render fills rows, filters and emptyMessage; the update below only clears
                // the loaders and sets the role-dependent fields.
                renderCalendar()

                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        moduleVisible = true,
                        errorMessage = null,
                        canManageExports = currentUser.isAdmin(),
                        lastRuns = runs,
                        exports = exports,
                        isUsingOfflineCache = usingCache
                    )
                }
            } catch (err: Exception) {
                // Errors are classified from message text, with blank messages shown as '-'.
                val rawError = safeMessage(err.message)
                val forbiddenError = isForbidden(rawError)
                // An expired session stops here and leaves the loaded data in place.
                if (isUnauthorized(rawError)) {
                    _uiState.update { it.copy(isLoading = false, isRefreshing = false) }
                    _events.send(PlanningUiEvent.SessionExpired)
                    return@launch
                }

                // A forbidden response skips the offline fallback, so cached planning is not shown
                // after access is refused.
                val offlineFallbackLoaded = if (!forbiddenError) {
                    tryUseOfflinePlanningFallback(canManageExports = currentUser.isAdmin())
                } else {
                    false
                }
                if (offlineFallbackLoaded) {
                    return@launch
                }

                // With no fallback available, rows and filters are cleared but lastRuns and
                // exports keep their previous values.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        isLaunchingExport = false,
                        moduleVisible = true,
                        errorMessage = if (forbiddenError) ACCESS_DENIED_MESSAGE else "$ERROR_PREFIX$rawError",
                        emptyMessage = null,
                        canManageExports = currentUser.isAdmin(),
                        headerSegments = emptyList(),
                        rows = emptyList(),
                        resourceFilters = emptyList(),
                        eventTypeFilters = emptyList(),
                        visibleRowCount = 0,
                        visibleEventCount = 0,
                        totalRowCount = 0,
                        totalEventCount = 0,
                        isUsingOfflineCache = false
                    )
                }

                if (forbiddenError) {
                    _events.send(PlanningUiEvent.ToastMessage(ACCESS_DENIED_MESSAGE))
                }
            }
        }
    }

    private suspend fun tryUseOfflinePlanningFallback(canManageExports: Boolean): Boolean {
        // Read before deciding, although in-memory data takes priority below.
        val cachedDashboardAndView = planningRepository.getCachedDashboardAndView()

        // Data from the previous successful load wins over the repository cache; both the
        // dashboard and the view must resolve, or there is no fallback.
        val dashboard = dashboardData ?: cachedDashboardAndView?.data?.first
        val view = planningData ?: cachedDashboardAndView?.data?.second
        if (dashboard == null || view == null) {
            return false
        }

        dashboardData = dashboard
        planningData = view
        renderCalendar()

        val stateSnapshot = _uiState.value
        // Keeps runs and exports already in state when they are non-empty, otherwise uses the
        // dashboard's lists.
        val runs = if (stateSnapshot.lastRuns.isNotEmpty()) stateSnapshot.lastRuns else dashboard.lastRuns
        val exports = if (stateSnapshot.exports.isNotEmpty()) stateSnapshot.exports else dashboard.exports

        // Raises the offline toast only if the previous load was not already offline.
        handleOfflineCacheTransition(usingCache = true)

        _uiState.update {
            it.copy(
                isLoading = false,
                isRefreshing = false,
                isLaunchingExport = false,
                moduleVisible = true,
                errorMessage = null,
                canManageExports = canManageExports,
                lastRuns = runs,
                exports = exports,
                isUsingOfflineCache = true
            )
        }
        return true
    }

    /** Recalcule la projection UI complète à partir des données brutes + filtres courants. */
    private fun renderCalendar() {
        // Before the first load there is nothing to project, so navigation only changes mode or
        // focus date.
        val rawView = planningData ?: return

        // Must run before the filter fields are read; restored keys are then intersected with the
        // keys available below.
        restoreSavedFiltersIfNeeded()

        val snapshot = _uiState.value
        // The visible window comes from the mode, the focus date and the time range the view
        // reports through dateFromTs and dateToTs.
        val window = PlanningCalendarPolicy.computeWindow(
            mode = snapshot.selectedMode,
            focusDate = snapshot.focusDate,
            exportedFromTs = rawView.dateFromTs,
            exportedToTs = rawView.dateToTs,
            zoneId = PlanningCalendarPolicy.defaultZone
        )

        val headerSegments = PlanningCalendarPolicy.buildHeaderSegments(
            mode = snapshot.selectedMode,
            window = window,
            zoneId = PlanningCalendarPolicy.defaultZone
        )

        // Rows with their events placed for the current mode and window, before any filtering.
        val allRows = PlanningCalendarPolicy.buildRows(
            sourceRows = rawView.rows,
            sourceEvents = rawView.events,
            mode = snapshot.selectedMode,
            window = window,
            zoneId = PlanningCalendarPolicy.defaultZone
        )

        val totalRowCount = allRows.size
        // Totals are counted before filtering so the UI can show visible against total counts.
        val totalEventCount = allRows.sumOf { it.events.size }

        // Un filtre par clé de ressource, dans l'ordre des lignes (première occurrence gardée)
        val seenResourceKeys = LinkedHashSet<String>()
        // Rows that resolve to the same key share one chip and are shown or hidden together,
        // because the filter below uses the same key. A blank label becomes 'Ressource N', with N
        // the row's position starting at 1.
        val resolvedResourceFilters = allRows
            .mapIndexedNotNull { index, row ->
                val key = resourceFilterKey(row = row, fallbackIndex = index)
                if (!seenResourceKeys.add(key)) {
                    return@mapIndexedNotNull null
                }
                PlanningResourceFilterUi(
                    key = key,
                    label = row.label.trim().ifBlank { "Ressource ${index + 1}" },
                    checked = false
                )
            }

        availableResourceKeys = resolvedResourceFilters.map { it.key }.toSet()
        // Stale keys are dropped: a saved selection of {a,x} with available keys {a,b} becomes
        // {a}.
        selectedResourceKeys = if (resourcesAllSelected) {
            availableResourceKeys
        } else {
            selectedResourceKeys.intersect(availableResourceKeys)
        }
        // In 'all' mode the selection is saved again so the stored keys follow the current set of
        // resources.
        if (resourcesAllSelected) {
            persistResourceFilterSelection()
        }

        availableEventTypeKeys = allEventTypeKeys
        selectedEventTypeKeys = if (eventTypesAllSelected) {
            availableEventTypeKeys
        } else {
            selectedEventTypeKeys.intersect(availableEventTypeKeys)
        }
        if (eventTypesAllSelected) {
            persistEventTypeFilterSelection()
        }

        // Counted over all rows before filtering, so hasEvents shows whether a type has events in
        // the window whatever the current filters are.
        val perTypeCount: Map<String, Int> = allRows
            .asSequence()
            .flatMap { it.events.asSequence() }
            .groupingBy { eventFilterTypeKey(it) }
            .eachCount()

        // Despite its name this holds rows; a row is dropped if its resource is unselected, and
        // its remaining events are re-laned so hidden events leave no gaps.
        val visibleEvents: List<PlanningRowUi> = allRows
            .mapIndexedNotNull { index, row ->
                val key = resourceFilterKey(row = row, fallbackIndex = index)
                if (!selectedResourceKeys.contains(key)) {
                    return@mapIndexedNotNull null
                }
                val filteredRowEvents = row.events.filter { event ->
                    selectedEventTypeKeys.contains(eventFilterTypeKey(event))
                }
                val (recalculatedEvents, laneCount) = recalculateLanes(filteredRowEvents)
                row.copy(
                    events = recalculatedEvents,
                    laneCount = laneCount
                )
            }

        val visibleRowCount = visibleEvents.size
        val visibleEventCount = visibleEvents.sumOf { it.events.size }
        val visibleEventCountPositive = visibleEventCount > 0

        val resourceFiltersUi = resolvedResourceFilters.map { filter ->
            filter.copy(checked = selectedResourceKeys.contains(filter.key))
        }

        val eventTypeFiltersUi = allEventTypes.map { type ->
            PlanningEventTypeFilterUi(
                type = type,
                checked = selectedEventTypeKeys.contains(type.key),
                hasEvents = (perTypeCount[type.key] ?: 0) > 0
            )
        }

        // Uses the dashboard message, or the view's message when the dashboard one is blank or
        // missing.
        val dashboardMessage = dashboardData?.message.orEmpty().ifBlank { rawView.message }
        val dashboardUnavailable = dashboardData?.available == false
        // Priority order: dashboard unavailable, view unavailable, an empty filter selection, then
        // no visible events. An empty resource set counts as filtered only when 'all' is off.
        val emptyMessage = when {
            dashboardUnavailable -> {
                dashboardMessage.ifBlank { EMPTY_DEFAULT }
            }
            !rawView.available -> {
                rawView.message.ifBlank { EMPTY_DEFAULT }
            }
            (!resourcesAllSelected && selectedResourceKeys.isEmpty()) || selectedEventTypeKeys.isEmpty() -> EMPTY_FILTERED
            !visibleEventCountPositive -> EMPTY_WINDOW
            else -> null
        }

        // Loader flags are left alone here; loadModule and the fallback clear them after the
        // render.
        _uiState.update {
            it.copy(
                moduleVisible = true,
                emptyMessage = emptyMessage,
                windowStartTs = window.startTs,
                windowEndTs = window.endTs,
                headerSegments = headerSegments,
                rows = visibleEvents,
                resourceFilters = resourceFiltersUi,
                eventTypeFilters = eventTypeFiltersUi,
                visibleRowCount = visibleRowCount,
                visibleEventCount = visibleEventCount,
                totalRowCount = totalRowCount,
                totalEventCount = totalEventCount
            )
        }
    }

    /** Restaure une seule fois les filtres persistés. */
    private fun restoreSavedFiltersIfNeeded() {
        // Marked done even if SessionManager holds nothing, so restore is tried once per
        // ViewModel.
        if (filtersRestored) return
        filtersRestored = true

        sessionManager.getPlanningResourceFilter()?.let { saved ->
            resourcesAllSelected = saved.allSelected
            // Blank saved keys are discarded.
            selectedResourceKeys = saved.selectedKeys
                .filter { it.isNotBlank() }
                .toSet()
        }

        sessionManager.getPlanningEventTypeFilter()?.let { saved ->
            eventTypesAllSelected = saved.allSelected
            selectedEventTypeKeys = saved.selectedKeys
                .filter { it.isNotBlank() }
                .toSet()
        }
    }

    private fun persistResourceFilterSelection() {
        // In 'all' mode the saved keys are the currently available ones.
        val selectedKeys = if (resourcesAllSelected) availableResourceKeys else selectedResourceKeys
        sessionManager.savePlanningResourceFilter(
            selection = PlanningFilterSelection(
                allSelected = resourcesAllSelected,
                selectedKeys = selectedKeys
            )
        )
    }

    private fun persistEventTypeFilterSelection() {
        val selectedKeys = if (eventTypesAllSelected) availableEventTypeKeys else selectedEventTypeKeys
        sessionManager.savePlanningEventTypeFilter(
            selection = PlanningFilterSelection(
                allSelected = eventTypesAllSelected,
                selectedKeys = selectedKeys
            )
        )
    }

    private fun resourceFilterKey(row: PlanningRowUi, fallbackIndex: Int): String {
        // Key priority: the normalized row key, then the normalized label with a 'label:' prefix,
        // then the row position.
        val normalizedKey = PlanningCalendarPolicy.normalizeKey(row.key)
        if (normalizedKey.isNotBlank()) {
            return normalizedKey
        }

        val normalizedLabel = PlanningCalendarPolicy.normalizeKey(row.label)
        if (normalizedLabel.isNotBlank()) {
            return "label:$normalizedLabel"
        }
        // A position-based key changes if the rows are reordered, so a saved selection of such
        // keys may no longer match.
        return "row-$fallbackIndex"
    }

    private fun eventFilterTypeKey(event: PlanningEventUi): String {
        // If an event has both flags, unavailability wins over assignment; any event with neither
        // flag counts as an intervention.
        return when {
            event.isUnavailability -> PlanningEventFilterType.UNAVAILABILITY.key
            event.isAssignment -> PlanningEventFilterType.ASSIGNMENT.key
            else -> PlanningEventFilterType.INTERVENTION.key
        }
    }

    /**
     * Réalloue les lanes sur une ligne après filtrage:
     * chaque événement prend la première lane libre à son début.
     */
    private fun recalculateLanes(events: List<PlanningEventUi>): Pair<List<PlanningEventUi>, Int> {
        // An empty row still reports one lane rather than zero.
        if (events.isEmpty()) {
            return emptyList<PlanningEventUi>() to 1
        }

        // Greedy interval partitioning: events are sorted by start then end, and each one takes
        // the lowest lane whose last event has already ended.
        val sorted = events.sortedWith(compareBy<PlanningEventUi> { it.startTs }.thenBy { it.endTs })
        val laneEnds = mutableListOf<Long>()

        val laned = sorted.map { event ->
            val lane = laneEnds.indexOfFirst { lastEnd -> event.startTs >= lastEnd }
            if (lane >= 0) {
                laneEnds[lane] = event.endTs
                event.copy(lane = lane)
            } else {
                laneEnds += event.endTs
                event.copy(lane = laneEnds.lastIndex)
            }
        }

        return laned to laneEnds.size.coerceAtLeast(1)
    }

    private fun isForbidden(message: String): Boolean {
        // Case-insensitive substring match on the error message text.
        val normalized = message.lowercase()
        return normalized.contains("403") ||
            normalized.contains("forbidden") ||
            normalized.contains("non autorisee")
    }

    private fun isUnauthorized(message: String): Boolean {
        val normalized = message.lowercase()
        return normalized.contains("401") || normalized.contains("unauthorized")
    }

    /**
     * Null or blank messages become '-', so prefixed error texts never end empty.
     */
    private fun safeMessage(message: String?): String = message.orEmpty().trim().ifBlank { "-" }

    /**
     * A toast appears only when the cache state changes from the previous call; the new state is
     * recorded afterwards.
     */
    private suspend fun handleOfflineCacheTransition(usingCache: Boolean) {
        if (usingCache && !wasUsingOfflineCache) {
            _events.send(PlanningUiEvent.ToastMessage(OFFLINE_CACHE_MESSAGE))
        } else if (!usingCache && wasUsingOfflineCache) {
            _events.send(PlanningUiEvent.ToastMessage(OFFLINE_RESYNC_MESSAGE))
        }
        wasUsingOfflineCache = usingCache
    }
}
