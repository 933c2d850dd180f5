/*
 * This is the top-level Moshi decoding target for the analytics payload, nesting the period,
 * totals, sector and failure records. Every field is nullable and defaults to null, so a partial
 * response still builds an instance.
 */
package com.solbevan.mobile.data.remote.globalstats

import com.squareup.moshi.Json

/**
 * One period type serves both the periods and yearly lists. Granularity values are plain strings
 * with no enum check, and generatedAt and cache stay unparsed.
 */
data class GlobalAnalyticsResponseDto(
    @Json(name = "generatedAt") val generatedAt: String? = null,
    @Json(name = "yearsAvailable") val yearsAvailable: List<Int>? = null,
    @Json(name = "fromYear") val fromYear: Int? = null,
    @Json(name = "toYear") val toYear: Int? = null,
    @Json(name = "periodGranularity") val periodGranularity: String? = null,
    @Json(name = "periods") val periods: List<GlobalAnalyticsPeriodDto>? = null,
    @Json(name = "yearly") val yearly: List<GlobalAnalyticsPeriodDto>? = null,
    @Json(name = "totals") val totals: GlobalAnalyticsTotalsDto? = null,
    @Json(name = "sectors") val sectors: List<GlobalAnalyticsSectorDto>? = null,
    @Json(name = "failures") val failures: List<GlobalAnalyticsFailureDto>? = null,
    @Json(name = "supportedGranularities") val supportedGranularities: List<String>? = null,
    @Json(name = "cache") val cache: String? = null,
)
