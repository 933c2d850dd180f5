/*
 * Outcome of an isolated report submission: message, id, report number.
 */
package com.solbevan.mobile.domain.model

data class TechnicianIsolatedReportSubmitResult(
    val message: String = "",
    val id: Long = 0L,
    val reportNumber: String = ""
)
