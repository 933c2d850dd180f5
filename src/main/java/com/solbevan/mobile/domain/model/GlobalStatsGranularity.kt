/*
 * Maps each statistics period size to its API string and display label.
 */
package com.solbevan.mobile.domain.model

enum class GlobalStatsGranularity(val apiValue: String, val label: String) {
    YEAR(apiValue = "year", label = "Annee / Annee"),
    MONTH(apiValue = "month", label = "Mois / Mois"),
    WEEK(apiValue = "week", label = "Semaine / Semaine");

    companion object {
        /**
         * Matching ignores case, so "Month" gives MONTH; null or unrecognised input falls back to
         * YEAR.
         */
        fun fromApiValue(value: String?): GlobalStatsGranularity {
            return entries.firstOrNull { it.apiValue.equals(value.orEmpty(), ignoreCase = true) } ?: YEAR
        }
    }
}
