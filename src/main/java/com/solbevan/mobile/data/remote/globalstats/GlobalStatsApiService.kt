/*
 * Declares the Retrofit call that fetches global analytics for a year range and granularity.
 */
package com.solbevan.mobile.data.remote.globalstats

import retrofit2.http.GET
import retrofit2.http.Query

/**
 * GET stats/global-analytics, relative to the base URL.
 */
interface GlobalStatsApiService {

    /**
     * Retrofit drops null query parameters, so period and refresh are sent only when given.
     */
    @GET("stats/global-analytics")
    suspend fun getGlobalAnalytics(
        @Query("fromYear") fromYear: Int,
        @Query("toYear") toYear: Int,
        @Query("granularity") granularity: String,
        @Query("period") period: String? = null,
        @Query("refresh") refresh: Boolean? = null,
    ): GlobalAnalyticsResponseDto
}
