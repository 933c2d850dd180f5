/*
 * Immutable value for one indexed visit date, with its label, source, manual date parts and
 * history data; text defaults to empty and counts to zero.
 */
package com.solbevan.mobile.domain.model

/**
 * Manual day and month default to null rather than zero.
 */
data class InstallationMaintenanceTheoreticalDate(
    val visitIndex: Int = 0,
    val theoreticalDate: String = "",
    val theoreticalDateLabel: String = "",
    val source: String = "",
    val manualDate: String = "",
    val manualDay: Int? = null,
    val manualMonth: Int? = null,
    val manualDayMonth: String = "",
    val historySampleCount: Int = 0,
    val historyYears: List<String> = emptyList()
)
