/*
 * Holds one global statistics snapshot: the year range, period granularity, per-period rows,
 * totals, sector and failure breakdowns, and cache metadata. Every field has a default, so an
 * empty instance can be built.
 */
package com.solbevan.mobile.domain.model

import java.util.Calendar

data class GlobalStatsData(
    val generatedAt: String = "",
    val fromYear: Int = DEFAULT_MIN_YEAR,
    val toYear: Int = Calendar.getInstance().get(Calendar.YEAR),
    val periodGranularity: GlobalStatsGranularity = GlobalStatsGranularity.YEAR,
    val yearsAvailable: List<Int> = emptyList(),
    val supportedGranularities: List<GlobalStatsGranularity> = GlobalStatsGranularity.entries,
    val periods: List<GlobalStatsPeriod> = emptyList(),
    val totals: GlobalStatsTotals = GlobalStatsTotals(),
    val sectors: List<GlobalStatsSector> = emptyList(),
    val failures: List<GlobalStatsFailure> = emptyList(),
    val cacheStatus: String = "",
) {
    /**
     * True only when periods, sectors and failures are all empty; totals and yearsAvailable are
     * not checked.
     */
    val isEmpty: Boolean
        get() = periods.isEmpty() && sectors.isEmpty() && failures.isEmpty()

    companion object {
        const val DEFAULT_MIN_YEAR = 2019
    }
}
