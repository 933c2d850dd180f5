/*
 * Immutable record for one work-order line; every string defaults to empty and finalized to false.
 */
package com.solbevan.mobile.domain.model

data class TechnicianWorkOrderLine(
    val title: String = "",
    val type: String = "",
    val startedAt: String = "",
    val finishedAt: String = "",
    val operatorName: String = "",
    val operatorCode: String = "",
    val resolution: String = "",
    val observations: String = "",
    val duration: String = "",
    val finalized: Boolean = false
) {
    /**
     * A blank title falls back to the type, then to a fixed label.
     */
    val displayTitle: String
        get() = title.ifBlank { type.ifBlank { "Ligne de travail" } }
}
