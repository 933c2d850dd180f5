/*
 * Immutable maintenance settings holding email text and recipients, schedule fields and manual
 * rows; every value has a default, so a config can be built without arguments.
 */
package com.solbevan.mobile.domain.model

data class MaintenanceConfig(
    val emailBody: String = "",
    val emailSubject: String = "",
    val emailTo: String = "",
    val emailCc: String = "",
    val scheduleEnabled: Boolean = false,
    val scheduleCron: String = "",
    val scheduleTimezone: String = "",
    val nextRunAt: String = "",
    val updatedAt: String = "",
    val manualRows: List<MaintenanceManualRow> = emptyList(),
)
