/*
 * Immutable snapshot of the planning screen, combining load and error status, run and export
 * lists, the calendar window being viewed, its grid content and filter choices, and counts of what
 * is shown against what exists.
 */
package com.solbevan.mobile.presentation.planning

import com.solbevan.mobile.domain.model.PlanningExportItem
import com.solbevan.mobile.domain.model.PlanningRunItem
import java.time.LocalDate

/**
 * Defaults describe the first frame: loading is on, lists are empty, the mode is MONTHLY, and both
 * window timestamps are zero. focusDate takes the current date each time the constructor runs
 * without it, while copy keeps the existing value.
 */
data class PlanningUiState(
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val isLaunchingExport: Boolean = false,
    val moduleVisible: Boolean = false,
    val errorMessage: String? = null,
    val emptyMessage: String? = null,
    val canManageExports: Boolean = false,
    val lastRuns: List<PlanningRunItem> = emptyList(),
    val exports: List<PlanningExportItem> = emptyList(),
    val selectedMode: PlanningCalendarMode = PlanningCalendarMode.MONTHLY,
    val focusDate: LocalDate = LocalDate.now(),
    val windowStartTs: Long = 0,
    val windowEndTs: Long = 0,
    val headerSegments: List<PlanningHeaderSegmentUi> = emptyList(),
    val rows: List<PlanningRowUi> = emptyList(),
    val resourceFilters: List<PlanningResourceFilterUi> = emptyList(),
    val eventTypeFilters: List<PlanningEventTypeFilterUi> = emptyList(),
    val visibleRowCount: Int = 0,
    val visibleEventCount: Int = 0,
    val totalRowCount: Int = 0,
    val totalEventCount: Int = 0,
    val isUsingOfflineCache: Boolean = false
)
