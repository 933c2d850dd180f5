/*
 * Bundles the pending count, list rows and a fingerprint string.
 */
package com.solbevan.mobile.domain.model

data class TechnicianInterventionSummary(
    val pendingCount: Int = 0,
    val rows: List<TechnicianInterventionListItem> = emptyList(),
    val fingerprint: String = ""
)
