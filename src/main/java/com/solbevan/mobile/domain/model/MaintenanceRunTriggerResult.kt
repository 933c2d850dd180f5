/*
 * Carries a triggered run's id, status and message; every field defaults to an empty string.
 */
package com.solbevan.mobile.domain.model

data class MaintenanceRunTriggerResult(
    val runId: String = "",
    val status: String = "",
    val message: String = "",
)
