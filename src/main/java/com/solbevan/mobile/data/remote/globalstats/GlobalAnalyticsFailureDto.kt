/*
 * Moshi decodes one failure entry into this; any absent key stays null.
 */
package com.solbevan.mobile.data.remote.globalstats

import com.squareup.moshi.Json

data class GlobalAnalyticsFailureDto(
    @Json(name = "category") val category: String? = null,
    @Json(name = "label") val label: String? = null,
    @Json(name = "count") val count: Int? = null,
)
