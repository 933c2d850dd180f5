/*
 * Drives a global statistics screen: one StateFlow holds the year range, granularity, series
 * toggles, sort settings and the loaded data. A separate channel carries one-off SessionExpired
 * events. Each filter change calls loadData, which cancels the previous load and starts a new one
 * in viewModelScope. A load first resolves the current user and checks access, then asks the data
 * source for stats. The result is clamped to the available years and supported granularities and
 * sorted before it is written. Network and unexpected failures try cached or already-shown data
 * before an error is shown, while HTTP failures are mapped by status code.
 */
package com.solbevan.mobile.presentation.globalstats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solbevan.mobile.data.repository.ApiHttpException
import com.solbevan.mobile.data.repository.AuthUserSource
import com.solbevan.mobile.data.repository.GlobalStatsDataSource
import com.solbevan.mobile.data.repository.GlobalStatsRepository
import com.solbevan.mobile.domain.model.GlobalStatsData
import com.solbevan.mobile.domain.model.GlobalStatsGranularity
import com.solbevan.mobile.domain.model.GlobalStatsPeriod
import java.io.IOException
import java.util.Calendar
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

/**
 * The repository is typed as the data-source interface, and only a GlobalStatsRepository instance
 * also provides the cached lookup used by tryUseOfflineFallback.
 */
class GlobalStatsViewModel(
    private val authSource: AuthUserSource,
    private val repository: GlobalStatsDataSource,
) : ViewModel() {

    /**
     * Both ends of the range start at the current year, so the first load asks for a single year
     * until the response's available years widen the choices.
     */
    private val _uiState = MutableStateFlow(
        GlobalStatsUiState(
            selectedFromYear = currentYear(),
            selectedToYear = currentYear(),
        )
    )
    val uiState: StateFlow<GlobalStatsUiState> = _uiState.asStateFlow()

    /**
     * The buffered channel lets send return without waiting for a collector until the buffer
     * fills, and receiveAsFlow hands each event to one collector, so SessionExpired is consumed
     * once rather than replayed like state.
     */
    private val _events = Channel<GlobalStatsUiEvent>(Channel.BUFFERED)
    val events: Flow<GlobalStatsUiEvent> = _events.receiveAsFlow()

    /**
     * Only the first initialize call starts a load; later calls return at once.
     */
    private var initialized = false

    private var loadJob: Job? = null

    /**
     * This is the only caller that takes the non-refresh path, which sets isLoading and clears
     * isForbidden and isEmpty instead of setting isRefreshing.
     */
    fun initialize() {
        if (initialized) return
        initialized = true
        loadData(isRefresh = false, forceRefresh = false)
    }

    /**
     * This is the only caller passing forceRefresh = true to the repository; filter changes pass
     * false.
     */
    fun refresh() {
        loadData(isRefresh = true, forceRefresh = true)
    }

    /**
     * The other end is pushed along to keep from ≤ to: with to = 2020, setFromYear(2021) sets both
     * to 2021, and setFromYear(2015) becomes 2019.
     */
    fun setFromYear(year: Int) {
        val from = year.coerceAtLeast(MIN_YEAR)
        val state = _uiState.value
        _uiState.value = state.copy(
            selectedFromYear = from,
            selectedToYear = state.selectedToYear.coerceAtLeast(from),
        )
        loadData(isRefresh = true, forceRefresh = false)
    }

    /**
     * Mirror of setFromYear: with from = 2023, setToYear(2021) lowers from to 2021 as well.
     */
    fun setToYear(year: Int) {
        val to = year.coerceAtLeast(MIN_YEAR)
        val state = _uiState.value
        _uiState.value = state.copy(
            selectedToYear = to,
            selectedFromYear = state.selectedFromYear.coerceAtMost(to),
        )
        loadData(isRefresh = true, forceRefresh = false)
    }

    fun setGranularity(granularity: GlobalStatsGranularity) {
        // Picking the already-selected granularity neither changes state nor reloads.
        if (_uiState.value.selectedGranularity == granularity) return
        _uiState.update { it.copy(selectedGranularity = granularity) }
        loadData(isRefresh = true, forceRefresh = false)
    }

    /**
     * The series toggles only change visibility flags in state; they never trigger a load.
     */
    fun toggleReportsSeries(enabled: Boolean) {
        _uiState.update { it.copy(showReportsSeries = enabled) }
    }

    fun toggleInterventionsSeries(enabled: Boolean) {
        _uiState.update { it.copy(showInterventionsSeries = enabled) }
    }

    fun toggleInstallationsSeries(enabled: Boolean) {
        _uiState.update { it.copy(showInstallationsSeries = enabled) }
    }

    fun setSortBy(sortBy: GlobalStatsSortBy) {
        // The list is re-sorted inside update, so sortBy and sortedPeriods change together; with
        // no data loaded the list becomes empty.
        _uiState.update { state ->
            val sorted = sortRows(
                state.data?.periods ?: emptyList(),
                sortBy = sortBy,
                sortOrder = state.sortOrder,
            )
            state.copy(
                sortBy = sortBy,
                sortedPeriods = sorted,
            )
        }
    }

    fun setSortOrder(sortOrder: GlobalStatsSortOrder) {
        _uiState.update { state ->
            val sorted = sortRows(
                state.data?.periods ?: emptyList(),
                sortBy = state.sortBy,
                sortOrder = sortOrder,
            )
            state.copy(
                sortOrder = sortOrder,
                sortedPeriods = sorted,
            )
        }
    }

    /**
     * isRefresh chooses which spinner flag is set and whether shown data stays visible;
     * forceRefresh is passed to the repository on success and is not used for the fallback.
     */
    private fun loadData(
        isRefresh: Boolean,
        forceRefresh: Boolean,
    ) {
        // Each call starts a new coroutine and cancels the earlier load, so only the latest
        // load writes the state.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            if (isRefresh) {
                // On refresh the existing data stays in state while isRefreshing is true; only the
                // error message is cleared.
                _uiState.update { it.copy(isRefreshing = true, errorMessage = null) }
            } else {
                _uiState.update { it.copy(isLoading = true, isForbidden = false, isEmpty = false, errorMessage = null) }
            }

            val user = try {
                // A fresh user from refreshCurrentUser is preferred; if it returns null or throws,
                // the locally known user from getCurrentUser is used.
                authSource.refreshCurrentUser() ?: authSource.getCurrentUser()
            } catch (_: Exception) {
                authSource.getCurrentUser()
            }

            // Without a user, both spinners stop and SessionExpired is emitted; data and errors in
            // state are left as they were.
            if (user == null) {
                _uiState.update { it.copy(isLoading = false, isRefreshing = false) }
                _events.send(GlobalStatsUiEvent.SessionExpired)
                return@launch
            }
            // Lacking access wipes data and sorted rows so nothing from an earlier load stays
            // visible behind the forbidden state.
            if (!user.canAccessGlobalStats()) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        isForbidden = true,
                        isEmpty = false,
                        errorMessage = null,
                        data = null,
                        sortedPeriods = emptyList(),
                        isUsingOfflineCache = false,
                    )
                }
                return@launch
            }

            // Filters are read after the user lookup, so a change made meanwhile is picked up;
            // they are clamped again so from ≥ 2019 and to ≥ from.
            val state = _uiState.value
            val fromYear = state.selectedFromYear.coerceAtLeast(MIN_YEAR)
            val toYear = state.selectedToYear.coerceAtLeast(fromYear)

            try {
                val result = repository.getGlobalStats(
                    fromYear = fromYear,
                    toYear = toYear,
                    period = state.selectedGranularity,
                    forceRefresh = forceRefresh,
                )
                val payload = result.data
                // Years are normalized before clamping: [2022, 2018, 2022, 2020] becomes [2020,
                // 2022], so a request of 2019–2024 ends as safeFrom 2020 and safeTo 2022. An empty
                // list falls back to 2019 through the current year.
                val years = payload.yearsAvailable
                    .filter { it >= MIN_YEAR }
                    .distinct()
                    .sorted()
                    .ifEmpty { (MIN_YEAR..currentYear()).toList() }
                val safeFrom = fromYear.coerceIn(years.first(), years.last())
                val safeTo = toYear.coerceIn(safeFrom, years.last())
                // With no supported granularities reported, every enum value is allowed; an
                // unsupported selection falls back to the first allowed one.
                val granularities = payload.supportedGranularities.ifEmpty { GlobalStatsGranularity.entries }
                val granularity = if (state.selectedGranularity in granularities) {
                    state.selectedGranularity
                } else {
                    granularities.first()
                }
                val sortedRows = sortRows(payload.periods, state.sortBy, state.sortOrder)

                // The clamped years and granularity are written both into the data copy and into
                // the selections, so the pickers match what the data covers.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        isEmpty = payload.isEmpty,
                        data = payload.copy(
                            fromYear = safeFrom,
                            toYear = safeTo,
                            periodGranularity = granularity,
                        ),
                        yearsAvailable = years,
                        selectedFromYear = safeFrom,
                        selectedToYear = safeTo,
                        selectedGranularity = granularity,
                        supportedGranularities = granularities,
                        isForbidden = false,
                        errorMessage = null,
                        sortedPeriods = sortedRows,
                        isUsingOfflineCache = result.fromCache,
                    )
                }
            } catch (error: CancellationException) {
                // Rethrowing keeps a load cancelled by a newer loadData call from reaching the
                // generic Exception branch and overwriting state with an error.
                throw error
            } catch (error: ApiHttpException) {
                // HTTP failures go straight to status mapping and never use the offline fallback.
                handleApiError(error.statusCode)
            } catch (error: IOException) {
                // The fallback uses the unclamped requested years and the selected granularity; if
                // it applies data, the error branch below is skipped.
                if (tryUseOfflineFallback(
                        fromYear = fromYear,
                        toYear = toYear,
                        granularity = state.selectedGranularity,
                    )
                ) {
                    return@launch
                }
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        isForbidden = false,
                        isEmpty = false,
                        errorMessage = error.message?.ifBlank { "Erreur reseau." } ?: "Erreur reseau.",
                        data = null,
                        sortedPeriods = emptyList(),
                        isUsingOfflineCache = false,
                    )
                }
            } catch (_: Exception) {
                // Any other failure also tries the fallback first and otherwise shows a fixed
                // generic message.
                if (tryUseOfflineFallback(
                        fromYear = fromYear,
                        toYear = toYear,
                        granularity = state.selectedGranularity,
                    )
                ) {
                    return@launch
                }
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        isForbidden = false,
                        isEmpty = false,
                        errorMessage = "Erreur inattendue.",
                        data = null,
                        sortedPeriods = emptyList(),
                        isUsingOfflineCache = false,
                    )
                }
            }
        }
    }

    // Falls back to cached stats, or to the data already shown, when loading fails.
    private suspend fun tryUseOfflineFallback(
        fromYear: Int,
        toYear: Int,
        granularity: GlobalStatsGranularity,
    ): Boolean {
        // The cache is consulted only when the repository is a GlobalStatsRepository. When it is
        // not, or the cache yields nothing, the data already in state is reused, so false is
        // returned only when both are absent.
        val cached = (repository as? GlobalStatsRepository)
            ?.getCachedGlobalStats(
                fromYear = fromYear,
                toYear = toYear,
                period = granularity,
            )
            ?.data
            ?: _uiState.value.data
        if (cached == null) {
            return false
        }
        applyLoadedData(
            data = cached,
            fromCache = true,
            requestedFromYear = fromYear,
            requestedToYear = toYear,
            requestedGranularity = granularity,
        )
        return true
    }

    /**
     * This repeats the normalization of the success branch in loadData (years, clamping,
     * granularity, sorting), so a change to one should be made to the other as well.
     */
    private fun applyLoadedData(
        data: GlobalStatsData,
        fromCache: Boolean,
        requestedFromYear: Int,
        requestedToYear: Int,
        requestedGranularity: GlobalStatsGranularity,
    ) {
        val state = _uiState.value
        val years = data.yearsAvailable
            .filter { it >= MIN_YEAR }
            .distinct()
            .sorted()
            .ifEmpty { (MIN_YEAR..currentYear()).toList() }
        val safeFrom = requestedFromYear.coerceIn(years.first(), years.last())
        val safeTo = requestedToYear.coerceIn(safeFrom, years.last())
        val granularities = data.supportedGranularities.ifEmpty { GlobalStatsGranularity.entries }
        val granularity = if (requestedGranularity in granularities) {
            requestedGranularity
        } else {
            granularities.first()
        }
        val sortedRows = sortRows(data.periods, state.sortBy, state.sortOrder)
        _uiState.update {
            it.copy(
                isLoading = false,
                isRefreshing = false,
                isEmpty = data.isEmpty,
                data = data.copy(
                    fromYear = safeFrom,
                    toYear = safeTo,
                    periodGranularity = granularity,
                ),
                yearsAvailable = years,
                selectedFromYear = safeFrom,
                selectedToYear = safeTo,
                selectedGranularity = granularity,
                supportedGranularities = granularities,
                isForbidden = false,
                errorMessage = null,
                sortedPeriods = sortedRows,
                isUsingOfflineCache = fromCache,
            )
        }
    }

    /**
     * 403 and 404 clear the data and set isForbidden or isEmpty respectively without an error
     * message. 401 keeps the data and emits SessionExpired, and any other code shows the code in
     * the message.
     */
    private suspend fun handleApiError(code: Int) {
        when (code) {
            403 -> {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        isForbidden = true,
                        isEmpty = false,
                        errorMessage = null,
                        data = null,
                        sortedPeriods = emptyList(),
                        isUsingOfflineCache = false,
                    )
                }
            }
            404 -> {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        isForbidden = false,
                        isEmpty = true,
                        errorMessage = null,
                        data = null,
                        sortedPeriods = emptyList(),
                        isUsingOfflineCache = false,
                    )
                }
            }
            401 -> {
                _uiState.update { it.copy(isLoading = false, isRefreshing = false) }
                // send may suspend if the buffered channel is full, holding this load coroutine
                // until a collector takes events.
                _events.send(GlobalStatsUiEvent.SessionExpired)
            }
            else -> {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        isForbidden = false,
                        isEmpty = false,
                        errorMessage = "Erreur API ($code).",
                        data = null,
                        sortedPeriods = emptyList(),
                        isUsingOfflineCache = false,
                    )
                }
            }
        }
    }

    /**
     * The primary key alone follows sortOrder. Ties go newest period first in either order, then
     * original position. For example, with DESC on reports, A(5, 2023-01), B(5, 2023-03) and C(2)
     * sort to B, A, C.
     */
    private fun sortRows(
        rows: List<GlobalStatsPeriod>,
        sortBy: GlobalStatsSortBy,
        sortOrder: GlobalStatsSortOrder,
    ): List<GlobalStatsPeriod> {
        if (rows.isEmpty()) return emptyList()
        // Indexing the rows keeps the original position available as the last tie-breaker, giving
        // a stable order.
        val indexed = rows.withIndex()
        return indexed
            .sortedWith { a, b ->
                val primary = compareRows(a.value, b.value, sortBy)
                if (primary != 0) {
                    return@sortedWith if (sortOrder == GlobalStatsSortOrder.ASC) primary else -primary
                }

                // Ties: most recent period first, then original order.
                val secondary = compareRows(a.value, b.value, GlobalStatsSortBy.PERIOD)
                if (secondary != 0) {
                    return@sortedWith -secondary
                }
                a.index.compareTo(b.index)
            }
            .map { it.value }
    }

    /**
     * Numeric fields compare by value. PERIOD compares strings: startIso, else periodKey when
     * startIso is blank, else label. Plain string order is chronological only for keys in a
     * fixed-width form such as ISO dates.
     */
    private fun compareRows(
        left: GlobalStatsPeriod,
        right: GlobalStatsPeriod,
        sortBy: GlobalStatsSortBy,
    ): Int {
        return when (sortBy) {
            GlobalStatsSortBy.REPORTS -> left.reports.compareTo(right.reports)
            GlobalStatsSortBy.INTERVENTIONS -> left.interventionReports.compareTo(right.interventionReports)
            GlobalStatsSortBy.FAILURES -> left.failureSignals.compareTo(right.failureSignals)
            GlobalStatsSortBy.INSTALLATIONS -> left.installations.compareTo(right.installations)
            GlobalStatsSortBy.LABOR_HOURS -> left.totalLaborHours.compareTo(right.totalLaborHours)
            GlobalStatsSortBy.PERIOD -> {
                val leftKey = left.startIso.ifBlank { left.periodKey.ifBlank { left.label } }
                val rightKey = right.startIso.ifBlank { right.periodKey.ifBlank { right.label } }
                leftKey.compareTo(rightKey)
            }
        }
    }

    /**
     * The year comes from the device calendar in its default time zone and is never below
     * MIN_YEAR, so the fallback year range is never empty.
     */
    private fun currentYear(): Int {
        return Calendar.getInstance().get(Calendar.YEAR).coerceAtLeast(MIN_YEAR)
    }

    companion object {
        /**
         * Lower bound applied to every selected year and to the list of available years.
         */
        private const val MIN_YEAR = 2019
    }
}
