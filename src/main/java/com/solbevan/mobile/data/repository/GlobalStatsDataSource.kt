/*
 * Declares one suspending lookup of global statistics over a year span and granularity. The result
 * comes wrapped in CachedRepositoryResult, and forceRefresh is passed through to implementations.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.GlobalStatsData
import com.solbevan.mobile.domain.model.GlobalStatsGranularity

interface GlobalStatsDataSource {
    suspend fun getGlobalStats(
        fromYear: Int,
        toYear: Int,
        period: GlobalStatsGranularity,
        forceRefresh: Boolean,
    ): CachedRepositoryResult<GlobalStatsData>
}
