/*
 * Carries one installation's batch outcome: label, success flag, message and report number.
 */
package com.solbevan.mobile.presentation.technician

data class MaintenanceBatchProgressResultUi(
    val installationId: Long = 0L,
    val label: String = "",
    val success: Boolean = false,
    val message: String = "",
    val reportNumber: String = ""
)
