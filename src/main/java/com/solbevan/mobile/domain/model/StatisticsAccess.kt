/*
 * Describes who may view statistics: a mode string, a list of technician names and a flag for
 * managing totals adjustments. The normalizedMode getter rewrites the mode into canonical form,
 * and both canView and normalizedBySelection read it rather than the raw mode.
 */
package com.solbevan.mobile.domain.model

import java.util.Locale

data class StatisticsAccess(
    val mode: String = MODE_NONE,
    val allowedTechnicians: List<String> = emptyList(),
    val manageTotalsAdjustments: Boolean = false
) {
    /**
     * Only a blank or NONE mode (in any letter case) denies viewing; SELF, ALL and even
     * unrecognised text allow it.
     */
    fun canView(): Boolean = normalizedMode != MODE_NONE

    // Cleans the technician list (trimmed, non-blank, case-insensitively unique) and aligns the mode with it.
    fun normalizedBySelection(): StatisticsAccess {
        val cleaned = allowedTechnicians
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinctBy { it.lowercase(Locale.ROOT) }
        val modeNormalized = normalizedMode
        return when {
            // A custom selection that cleans down to nothing is dropped. For example, "custom"
            // with ["  ", ""] becomes NONE with an empty list.
            modeNormalized == MODE_CUSTOM && cleaned.isEmpty() -> {
                copy(mode = MODE_NONE, allowedTechnicians = emptyList())
            }
            // A non-empty selection under a blank or NONE mode switches the mode to CUSTOM.
            modeNormalized == MODE_NONE && cleaned.isNotEmpty() -> {
                copy(mode = MODE_CUSTOM, allowedTechnicians = cleaned)
            }
            else -> {
                // Other modes, including unrecognised ones, are stored upper-cased and keep the
                // cleaned list.
                copy(mode = modeNormalized, allowedTechnicians = cleaned)
            }
        }
    }

    // Upper-cased mode; blank becomes NONE and TECHNICIANS is treated as CUSTOM.
    val normalizedMode: String
        get() {
            val raw = mode.trim().uppercase(Locale.ROOT).ifBlank { MODE_NONE }
            return if (raw == MODE_TECHNICIANS) MODE_CUSTOM else raw
        }

    companion object {
        const val MODE_NONE = "NONE"
        const val MODE_SELF = "SELF"
        const val MODE_ALL = "ALL"
        const val MODE_TECHNICIANS = "TECHNICIANS"
        const val MODE_CUSTOM = "CUSTOM"

        fun fullAccess(): StatisticsAccess = StatisticsAccess(
            mode = MODE_ALL,
            allowedTechnicians = emptyList(),
            manageTotalsAdjustments = true
        )
    }
}
